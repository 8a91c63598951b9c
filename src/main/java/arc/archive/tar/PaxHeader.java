/*
 * Parses a PAX extended header body, made of "length key=value" lines, into the path, size, mtime
 * and charset fields. Fields missing from the input stay null, and unknown keys are ignored.
 */
package arc.archive.tar;

import arc.streams.LongInputStream;
import arc.utils.StringUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.Date;

public class PaxHeader {
  
  private String _path = null;
  private Long _size = null;
  private Date _mtime = null;
  private String _charset;
  
  public String path() {
    return _path;
  }
  
  private void setPath(String path) {
    _path = path;
  }
  
  public Long size() {
    return _size;
  }
  
  private void setSize(Long size) {
    _size = size;
  }
  
  public Date modifyTime() {
    return _mtime;
  }
  
  protected void setModifyTime(Date mtime) {
    _mtime = mtime;
  }
  
  /**
   * Charset.forName throws if the stored name is not a supported charset.
   */
  public Charset charSet() {
    if (_charset == null) {
      return null;
    }
    
    return Charset.forName(_charset);
  }
  
  public String charSetName() {
    return _charset;
  }
  
  protected void setCharSetName(String cs) {
    _charset = cs;
  }
  
  /**
   * Reads UTF-8 lines until the first empty or whitespace-only line, or the end of the stream. The
   * decimal length before the first space is dropped unchecked, and the rest is split at the first
   * '=', so a value may itself contain '='. Example: "14 mtime=12.5" gives a Date of 12500 ms.
   */
  public static PaxHeader parse(LongInputStream is) throws IOException {
    PaxHeader ph = new PaxHeader(); 
    BufferedReader br = new BufferedReader(new InputStreamReader(is,"UTF-8")); 
    String line = br.readLine();
    while(!StringUtil.isEmptyOrNullOrWhitespace(line)) {
      int idx = line.indexOf(' ');
      if (idx!=-1) {
        line = line.substring(idx+1);
        idx = line.indexOf('=');
        if (idx!=-1) {
          String field = line.substring(0, idx);
          String value = line.substring(idx+1);
          switch(field) {
            case "size":
              // A malformed number here or in mtime throws NumberFormatException out of parse.
              ph.setSize(Long.parseLong(value));
              break;
            case "path":
              ph.setPath(value);
              break;
            case "mtime":
              Double secs = Double.parseDouble(value);
              ph.setModifyTime(new Date((long)(secs * 1000.0)));
              break;
            case "charset":
              ph.setCharSetName(value);
              break;
          }
        }
      }
      line = br.readLine();
    }
    return ph;
  }
}
