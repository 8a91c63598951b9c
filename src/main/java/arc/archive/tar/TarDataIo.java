/*
 * Reads and writes the fixed-width string and numeric fields of tar headers inside byte arrays.
 * Numbers are normally octal ASCII padded with spaces or NULs. Values too large for octal use a
 * binary form in which the first byte has its high bit set and is 0xff for negatives. Strings are
 * NUL-terminated within a field unless they fill it exactly.
 */
package arc.archive.tar;

import java.math.BigInteger;
import java.nio.charset.Charset;
import java.util.Date;

public class TarDataIo {
  public static Integer parseOctalInteger(byte[] data, int off, int size) {
    String s = parseNullTerminatedString(data, off, size);
    if (s == null) {
      return null;
    }
    return Integer.parseInt(s.trim(), 8);
  }

  /**
   * The field holds seconds, which are scaled to milliseconds.
   */
  public static Date parseUnixDate(byte[] data, int off, int size) {
    Long n = parseOctalLong(data, off, size);
    if (n == null) {
      return null;
    }
    return new Date(n * 1000L);
  }

  public static String parseNullTerminatedString(byte data[], int off, int size) {
    return parseNullTerminatedString(data, off, size, TarFileHeader.DEFAULT_DECODING_CHARSET);
  }

  /**
   * Returns null when the first byte is NUL, so an empty field reads as null rather than "". A
   * field with no NUL decodes all size bytes.
   */
  public static String parseNullTerminatedString(byte data[], int off, int size, Charset cs) {
    if (cs == null) {
      cs = TarFileHeader.DEFAULT_DECODING_CHARSET;
    }
    int end = off + size;
    for (int i = off; i < end; i++) {
      if (data[i] == 0) {
        if (i == off) {
          return null;
        } else {
          return new String(data, off, i - off, cs);
        }
      }
    }
    return new String(data, off, size, cs);
  }

  /**
   * Leading spaces and trailing NULs or spaces are dropped, then each octal digit adds three bits.
   * Example: "0000755 " followed by NUL gives 493. An all-space field yields 0.
   */
  public static Long parseOctalLong(byte[] data, int idx, int size) {
    if (size < 2) {
      throw new IllegalArgumentException("Size " + size + " must be at least 2 byte(s)");
    }
    if (data[idx] == 0) {
      return null;
    }
    int start = idx;
    int end = idx + size;
    while (start < end) {
      if (data[start] == 32) {
        start++;
      } else {
        break;
      }
    }
    byte last = data[end - 1];
    while (start < end) {
      if (last == 0 || last == 32) {
        end--;
        last = data[end - 1];
      } else {
        break;
      }
    }
    long result = 0;
    for (int i = start; i < end; i++) {
      byte b = data[i];
      if (b < '0' || b > '7') {
        throw new IllegalArgumentException(convertBytesToStringForError(data, idx, size, i, b));
      }
      result = (result << 3) + (b - '0');
    }
    return result;
  }

  private static String convertBytesToStringForError(byte[] data, int idx, int size, int cidx,
      byte b) {
    String s = new String(data, idx, size);
    s = s.replaceAll("\0", "<NUL>");
    return "Invalid byte " + b + " at offset " + (cidx - idx) + " in '" + s;
  }

  /**
   * The binary form is chosen by the high bit of the first byte. Fields shorter than 9 bytes are
   * decoded as a long, longer ones through BigInteger.
   */
  public static long parseOctalOrBinaryLong(byte[] data, int off, int size) {
    if ((data[off] & 0x80) == 0) {
      return parseOctalLong(data, off, size);
    }
    boolean negative = (data[off] == (byte) 0xff); // '1111 1111'
    if (size < 9) {
      return parseBinaryLong(data, off, size, negative);
    }
    return parseBinaryBigInteger(data, off, size, negative);
  }

  /**
   * Skips the marker byte and accumulates the rest big-endian. For negatives, subtracting one and
   * flipping the low (size-1)*8 bits yields the magnitude, which is then negated. Example: size 2
   * with bytes ff ff gives 255, then 254, then 254^255=1, so the result is -1.
   */
  private static long parseBinaryLong(byte[] buffer, int idx, int size, boolean negative) {
    if (size > 8) {
      throw new IllegalArgumentException("Field at offset " + idx + " of length (" + size
          + ") is too large to reprsent as a long integer");
    }
    long val = 0;
    for (int i = 1; i < size; i++) {
      val = (val << 8) + (buffer[idx + i] & 0xff);
    }
    if (negative) {
      // 2's complement
      val--;
      val ^= ((long) Math.pow(2, (size - 1) * 8) - 1);
    }
    return negative ? -val : val;
  }

  /**
   * BigInteger reads the remainder as signed two's complement; for negatives, add(-1).not() turns
   * it into the magnitude before the 63-bit range check.
   */
  private static long parseBinaryBigInteger(byte[] buffer, int idx, int size, boolean negative) {
    byte[] remainder = new byte[size - 1];
    System.arraycopy(buffer, idx + 1, remainder, 0, size - 1);
    BigInteger val = new BigInteger(remainder);
    if (negative) {
      // 2's complement
      val = val.add(BigInteger.valueOf(-1)).not();
    }
    if (val.bitLength() > 63) {
      throw new IllegalArgumentException("Field at offset " + idx + " of length (" + val.bitLength()
          + ") is too large to reprsent as a long integer");
    }
    return negative ? -val.longValue() : val.longValue();
  }

  /**
   * A null string writes only a NUL at off. The length check counts encoded bytes, not characters.
   */
  public static boolean writeNullTerminatedString(String s, byte[] data, int off, int size) {
    if (s == null) {
      data[off] = 0;
      return true;
    }
    byte[] sbs = s.getBytes(TarFileHeader.DEFAULT_ENCODING_CHARSET);
    if (sbs.length > size) {
      throw new IllegalArgumentException("Cannot write tar field: " + s
          + " exceeds maximum length of: " + size + " bytes(s)");
    }
    System.arraycopy(sbs, 0, data, off, sbs.length);
    if (sbs.length < size) {
      data[off + sbs.length] = 0;
    }
    return true;
  }

  /**
   * Appends a space when there is room, then left-pads with zeros to size-1 characters, so the
   * final byte gets the NUL. Example: 493 with size 8 becomes "755 ", then "000755 ", then the
   * NUL.
   */
  public static void writeUnsignedIntegerOctal(long value, byte[] data, int off, int size) {
    String s = Long.toOctalString(value);
    if (s.length() < size) {
      s = s + " ";
    }
    while (s.length() < size - 1) {
      s = '0' + s;
    }
    writeNullTerminatedString(s, data, off, size);
  }

  /**
   * Octal is used only for non-negative values within the field's limit: 0x1fffff (7 octal digits)
   * for 8-byte fields, else 0x1ffffffff (11 digits). Otherwise binary is written and the first
   * byte is overwritten with the 0x80 or 0xff marker.
   */
  public static void writeLongOctalOrBinaryBytes(long value, byte[] buf, int offset, int length) {
    long maxOctalStringValue = (length == 8) ? 0x1fffffL : 0x1ffffffffL;
    boolean negative = value < 0;
    if (!negative && (value <= maxOctalStringValue)) {
      writeUnsignedIntegerOctal(value, buf, offset, length);
    } else {
      if (length < 9) {
        writeLongBinary(value, buf, offset, length, negative);
      } else {
        writeBigIntegerBinary(value, buf, offset, length, negative);
      }
      buf[offset] = (byte) (negative ? 0xff : 0x80);
    }
  }

  /**
   * The magnitude must fit in (size-1)*8 bits, and Long.MIN_VALUE is rejected by the val<0 test.
   * Negatives are flipped, incremented and given an 0xff top byte, then written big-endian.
   * Example: -1 with size 8 gives 2^56-2, then 2^56-1, so every byte is ff.
   */
  private static void writeLongBinary(long value, byte[] data, int idx, int size,
      boolean negative) {
    int bits = (size - 1) * 8;
    long max = 1L << bits;
    long val = Math.abs(value); // Long.MIN_VALUE stays Long.MIN_VALUE
    if (val < 0 || val >= max) {
      throw new IllegalArgumentException(
          "Value " + value + " is too large for a " + size + " byte field.");
    }

    if (negative) {
      // 2's complement
      val ^= max - 1;
      val += 1;
      val |= 0xffL << bits;
    }
    for (int i = idx + size - 1; i >= idx; i--) {
      data[i] = (byte) val;
      val >>= 8;
    }
  }

  private static void writeBigIntegerBinary(long value, byte[] buf, int offset, int length,
      boolean negative) {
    BigInteger val = BigInteger.valueOf(value);
    // Check that we have at least one leading sign bit:
    byte[] b = val.toByteArray();
    int len = b.length;
    if (len > length - 1) {
      throw new IllegalArgumentException(
          "Value " + value + " is too large for " + length + " byte field.");
    }
    // Right-aligns the minimal two's-complement bytes and sign-extends the gap after the marker
    // byte with 0xff or 0.
    int off = offset + length - len;
    System.arraycopy(b, 0, buf, off, len);
    byte fill = (byte) (negative ? 0xff : 0);
    for (int i = offset + 1; i < off; i++) {
      buf[i] = fill;
    }
  }

  /**
   * Adds at most one leading zero and no trailing space.
   */
  public static void writeOctalIntegerNoTrailingSpace(int n, byte[] data, int off, int size) {
    String s = Integer.toOctalString(n);
    if (s.length() < size - 1) {
      s = '0' + s;
    }
    writeNullTerminatedString(s, data, off, size);
  }

  /**
   * Unlike writeUnsignedIntegerOctal, the space is added only when the digits are shorter than
   * size-1.
   */
  public static void writeOctalInteger(int n, byte[] data, int off, int size) {
    String s = Integer.toOctalString(n);
    if (s.length() < size - 1) {
      s = s + " ";
    }
    while (s.length() < size - 1) {
      s = '0' + s;
    }
    writeNullTerminatedString(s, data, off, size);
  }

}
