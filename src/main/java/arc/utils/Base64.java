package arc.utils;

public class Base64 {

    /**
     * Encodes to Base64; with breakLines, the MIME form with lines of 76 characters, else one line.
     */
    public static String encodeBytes(byte[] data, boolean breakLines) {
        return (breakLines ? java.util.Base64.getMimeEncoder() : java.util.Base64.getEncoder()).encodeToString(data);
    }

    public static String encodeBytes(byte[] data) {
        return encodeBytes(data, false);
    }

    /**
     * Encodes the UTF-8 bytes of the string.
     */
    public static String encodeString(String s) {
        return encodeBytes(s.getBytes(java.nio.charset.StandardCharsets.UTF_8));
    }

    /**
     * Decodes Base64 text; line breaks are ignored.
     */
    public static byte[] decode(String s) {
        return java.util.Base64.getMimeDecoder().decode(s);
    }

    /**
     * Decodes Base64 text to the UTF-8 string it encodes.
     */
    public static String decodeToString(String s) {
        return new String(decode(s), java.nio.charset.StandardCharsets.UTF_8);
    }

    /**
     * Decodes Base64 while reading; line breaks are ignored.
     */
    public static class InputStream extends java.io.FilterInputStream {
        public InputStream(java.io.InputStream in) {
            super(java.util.Base64.getMimeDecoder().wrap(in));
        }
    }
}
