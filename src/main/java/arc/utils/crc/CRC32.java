package arc.utils.crc;

import java.util.zip.Checksum;

public class CRC32 implements Checksum {

    private static final int[] CRC_TABLE = makeCRCTable();

    /**
     * Builds the byte-wise lookup table for the reflected CRC-32 polynomial 0xedb88320. Each entry
     * is the byte value after eight shift-and-xor steps.
     */
    private static int[] makeCRCTable() {
        int[] table = new int[256];
        for (int n = 0; n < 256; n++) {
            int c = n;
            int k = 8;
            while (--k >= 0) {
                if ((c & 1) != 0) {
                    c = 0xedb88320 ^ (c >>> 1);
                } else {
                    c = c >>> 1;
                }
            }
            table[n] = c;
        }
        return table;
    }


    /**
     * Holds the finished, already inverted checksum. This makes 0 the start state, and a stored
     * value can be passed back in to resume.
     */
    private int _crc;

    public CRC32() {
    }

    public CRC32(long value) {
        this((int)value);
    }

    public CRC32(int computedValue) {
        _crc = computedValue;
    }

    /**
     * Resets CRC32 to initial value.
     */
    public void reset() {
        _crc = 0;
    }

    public void reset(long value) {
        _crc = (int) value;
    }

    public long getValue() {
        // Masked to read as unsigned, so a _crc of -1 reads as 4294967295.
        return _crc & 0xffffffffL;
    }

    public int computedValue() {
        return _crc;
    }

    public void setComputedValue(int v) {
        _crc = v;
    }

    /**
     * Adds the byte b to the checksum.
     *
     * @param b the byte
     */
    public void update(int b) {
        // Undo the final inversion to get the working register, then apply it again afterwards.
        // Only the low 8 bits of b are used.
        int c = ~_crc;
        c = CRC_TABLE[(c ^ b) & 0xff] ^ (c >>> 8);
        _crc = ~c;
    }

    /**
     * Adds the byte array to the data checksum.
     *
     * @param buf the buffer which contains the data
     * @param off the offset in the buffer where the data starts
     * @param len the length of the data
     */
    public void update(byte[] buf, int off, int len) {
        int c = ~_crc;
        while (--len >= 0) {
            c = CRC_TABLE[(c ^ buf[off++]) & 0xff] ^ (c >>> 8);
        }
        _crc = ~c;
    }

    public void update(byte[] buf) {
        update(buf, 0, buf.length);
    }
}
