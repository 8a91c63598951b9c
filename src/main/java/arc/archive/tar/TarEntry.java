/*
 * Holds one archive member: its header, read through delegating accessors, and a sized stream over
 * its data. discard consumes any unread data plus the padding up to the next BLOCK_SIZE boundary
 * from the underlying stream _uis.
 */
package arc.archive.tar;

import arc.streams.LongInputStream;
import arc.streams.SizedInputStream;
import arc.streams.StreamUtil;

import java.io.IOException;
import java.io.InputStream;

public class TarEntry {
  
    private TarFileHeader _header;
    private SizedInputStream _is;
    private InputStream _uis;
    
    protected TarEntry(TarFileHeader header, SizedInputStream is, InputStream uis) throws IOException {
      _header = header;
      _is = is;
      _uis = uis;
    }
    
    public TarEntryType type() {
      return _header.type();
    }
    
    public String path() {
      return _header.path();
    }
    
    public boolean isDirectory() {
      return type().equals(TarEntryType.DIRECTORY);
    }
    
    public Integer mode() {
      return _header.mode();
    }
     
    public Long uid() {
      return _header.uid();
    }
    
    public Long gid() {
      return _header.gid();
    }
       
    public long size() {
      return _header.size();
    }
         
    public LongInputStream stream() {
      return _is;
    } 
    
    /**
     * The padding comes from the entry's full length, not from how much was read, and a length
     * that is an exact multiple of BLOCK_SIZE needs none. _is is then set to null, so a second
     * call does nothing and stream() returns null.
     */
    public void discard() throws IOException {
      if(_is!=null) {
        long remain = _is.remaining();
        StreamUtil.skipFully(_is, remain);
        
        long length = _is.length();
        remain = length % TarFileHeader.BLOCK_SIZE;
        if(remain>0) {
          long padding = TarFileHeader.BLOCK_SIZE - remain;
          if(padding>0) {
            StreamUtil.skipFully(_uis, padding);
          }
        }
        _is = null;
      }
    }
}
