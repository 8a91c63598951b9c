package arc.utils;

import java.util.HexFormat;

public class ByteUtil {

    /**
     * The bytes as lower-case hexadecimal text, two digits a byte.
     */
    public static String convertToHexString(byte[] bytes) {
        return HexFormat.of().formatHex(bytes);
    }

    /**
     * The bytes that hexadecimal text (either case, an even number of digits) encodes.
     */
    public static byte[] convertHexToBytes(String hex) {
        return HexFormat.of().parseHex(hex);
    }
}
