/*
 * Checks CRC32 against the standard check value 0xcbf43926 for the ASCII digits "123456789". It
 * also checks that a CRC started from an earlier value continues that computation: four bytes,
 * then the other five, give the same result.
 */
package arc.utils.crc;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

class CRC32Test {

    @Test
    void standardValueAndResume() {
        byte[] b = "123456789".getBytes(StandardCharsets.US_ASCII);
        CRC32 c = new CRC32();
        c.update(b, 0, b.length);
        assertEquals(0xcbf43926L, c.getValue());

        CRC32 first = new CRC32();
        first.update(b, 0, 4);
        CRC32 resumed = new CRC32(first.getValue());
        resumed.update(b, 4, b.length - 4);
        assertEquals(0xcbf43926L, resumed.getValue());
    }
}
