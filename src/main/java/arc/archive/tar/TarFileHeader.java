package arc.archive.tar;

import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Date;

/**
 * One 512-byte tar header (ustar layout): name and prefix, mode, uid, gid, size, mtime, checksum
 * and type flag. PAX records may override the path and size.
 */
public class TarFileHeader {
  public static final Charset DEFAULT_DECODING_CHARSET = StandardCharsets.UTF_8;
  public static final Charset DEFAULT_ENCODING_CHARSET = StandardCharsets.UTF_8;

  public static final int BLOCK_SIZE = 512;
  public static final int NAME_SIZE = 100;

  private byte _typeFlag;
  private String _path;
  private Integer _mode;
  private Long _uid;
  private Long _gid;
  private long _size;

  private TarFileHeader() {
  }

  /**
   * Parses a header block. A checksum that does not match (unsigned or, as old tars wrote it,
   * signed) means the bytes are not a header.
   */
  static TarFileHeader parse(byte[] b) throws IOException {
    Long stored = TarDataIo.parseOctalLong(b, 148, 8);
    long sum = 0;
    long ssum = 0;
    for (int i = 0; i < BLOCK_SIZE; i++) {
      byte v = (i >= 148 && i < 156) ? (byte) ' ' : b[i];
      sum += v & 0xff;
      ssum += v;
    }
    if (stored == null || (stored != sum && stored != ssum)) {
      throw new IOException("Invalid tar header: bad checksum");
    }
    TarFileHeader h = new TarFileHeader();
    h._typeFlag = b[156];
    h._path = TarDataIo.parseNullTerminatedString(b, 0, NAME_SIZE);
    String prefix = "ustar".equals(TarDataIo.parseNullTerminatedString(b, 257, 5))
        ? TarDataIo.parseNullTerminatedString(b, 345, 155) : null;
    if (prefix != null) {
      h._path = prefix + "/" + h._path;
    }
    h._mode = TarDataIo.parseOctalInteger(b, 100, 8);
    h._uid = b[108] == 0 ? null : TarDataIo.parseOctalOrBinaryLong(b, 108, 8);
    h._gid = b[116] == 0 ? null : TarDataIo.parseOctalOrBinaryLong(b, 116, 8);
    h._size = TarDataIo.parseOctalOrBinaryLong(b, 124, 12);
    return h;
  }

  /**
   * Builds a header block for a file ('0'), directory ('5') or PAX ('x') entry owned by uid and
   * gid 0. The name must fit in 100 bytes; longer paths go in a PAX record.
   */
  static byte[] build(char typeFlag, String name, int mode, long size, Date mtime) {
    byte[] b = new byte[BLOCK_SIZE];
    TarDataIo.writeNullTerminatedString(name, b, 0, NAME_SIZE);
    TarDataIo.writeOctalInteger(mode, b, 100, 8);
    TarDataIo.writeOctalInteger(0, b, 108, 8);
    TarDataIo.writeOctalInteger(0, b, 116, 8);
    TarDataIo.writeLongOctalOrBinaryBytes(size, b, 124, 12);
    TarDataIo.writeLongOctalOrBinaryBytes(mtime.getTime() / 1000L, b, 136, 12);
    b[156] = (byte) typeFlag;
    TarDataIo.writeNullTerminatedString("ustar", b, 257, 6);
    b[263] = '0';
    b[264] = '0';
    Arrays.fill(b, 148, 156, (byte) ' ');
    long sum = 0;
    for (byte v : b) {
      sum += v & 0xff;
    }
    TarDataIo.writeUnsignedIntegerOctal(sum, b, 148, 8);
    return b;
  }

  void apply(PaxHeader ph) {
    if (ph.path() != null) {
      _path = ph.path();
    }
    if (ph.size() != null) {
      _size = ph.size();
    }
  }

  void setPath(String path) {
    _path = path;
  }

  /**
   * The raw type flag, for the kinds TarEntryType does not name (such as GNU 'L' long names).
   */
  byte typeFlag() {
    return _typeFlag;
  }

  public TarEntryType type() {
    switch (_typeFlag) {
    case 0:
    case '0':
    case '7':
      return TarEntryType.FILE;
    case '2':
      return TarEntryType.SYMLINK;
    case '3':
      return TarEntryType.CHAR_SPECIAL;
    case '4':
      return TarEntryType.BLOCK_SPECIAL;
    case '5':
      return TarEntryType.DIRECTORY;
    case '6':
      return TarEntryType.FIFO;
    case 'x':
      return TarEntryType.FILE_PAX;
    case 'g':
      return TarEntryType.FILE_GLOBAL_PAX;
    default:
      return TarEntryType.OTHER;
    }
  }

  public String path() {
    return _path;
  }

  public Integer mode() {
    return _mode;
  }

  public Long uid() {
    return _uid;
  }

  public Long gid() {
    return _gid;
  }

  public long size() {
    return _size;
  }
}
