/*
 * Writes a log to one of two files, switching to the other file once the current one reaches a
 * size limit. The constructor picks the more recently modified file and appends to it, or starts
 * the other file fresh if the chosen one is already full. Writes only count bytes; the size check
 * and the switch happen in flush, so a file can grow past the limit by whatever was written since
 * the last flush. On each switch the old file is closed and reported to StreamMonitor. It is then
 * handed to the rotate listener for this log's name, or to the global one, before the other file
 * is truncated and opened.
 */
package arc.streams.log;

import arc.streams.StreamMonitor;
import arc.utils.FileUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class LogFileOutputStream extends OutputStream {
    public LogFileOutputStream(File fileA, File fileB, long maxLength) throws IOException {
	this(null, fileA, fileB, maxLength);
    }

    public LogFileOutputStream(String name, File fileA, File fileB, long maxLength) throws IOException {
	_name = name;
	_fileA = fileA;
	_fileB = fileB;
	_maxlen = maxLength;
	_os = null;

	setInitialFile();
    }

    public synchronized void setMaxLength(long maxLength) {
	_maxlen = maxLength;
    }

    public synchronized void close() throws IOException {
	StreamMonitor.close(_sid, this, _current);
	_os.close();
    }

    public synchronized void flush() throws IOException {
	_os.flush();

	if (_length >= _maxlen)
	    swapFiles();
    }

    public synchronized void write(byte[] b) throws IOException {
	_os.write(b);
	_length += b.length;
    }

    public synchronized void write(byte[] b, int boff, int bsize) throws IOException {
	_os.write(b, boff, bsize);
	_length += bsize;
    }

    public synchronized void write(int b) throws IOException {
	_os.write(b);
	++_length;
    }

    /**
     * If both files exist the newer one is chosen, and equal timestamps pick file B; if B does not
     * exist, A is used whether or not it exists yet.
     */
    private void setInitialFile() throws IOException {
	if (FileUtil.exists(_fileB)) {
	    if (FileUtil.lastModified(_fileA) > FileUtil.lastModified(_fileB))
		_current = _fileA;
	    else
		_current = _fileB;
	} else {
	    _current = _fileA;
	}

	long length = FileUtil.length(_current);
	// A file that is already full is not reopened: swapFiles moves to the other file, truncating
	// it, and also passes this full file to the listener.
	if (length >= _maxlen) {
	    swapFiles();
	} else {
	    _length = length;
	    _os = new FileOutputStream(_current.getAbsolutePath(), true);
	    _sid = StreamMonitor.open(this, _current);
	}
    }

    private void swapFiles() throws IOException {
	// _os is null only when called from setInitialFile, where nothing has been opened yet.
	if (_os != null) {
	    StreamMonitor.close(_sid, this, _current);
	    _os.close();
	}

	// Let the listener handle the file that is no longer current.
	LogFileRotateListener lfl = effectiveLogFileRotateListenerForLogName(_name);
	if (lfl != null)
	    lfl.rotatedAndNoLongCurrent(_name, _current);

	if (_current == _fileA)
	    _current = _fileB;
	else
	    _current = _fileA;

	_length = 0;
	// false truncates the file, so whatever the newly current file held from the rotation before
	// last is discarded.
	_os = new FileOutputStream(_current.getAbsolutePath(), false);
	_sid = StreamMonitor.open(this, _current);
    }

    public static LogFileRotateListener logFileRotateListener() {
	return _lfl;
    }

    public static void setLogFileRotateListener(LogFileRotateListener lfl) {
	_lfl = lfl;
    }

    public static LogFileRotateListener logFileRotateListener(String name) {
	return _nlfls.get(name);
    }

    public static void setLogFileRotateListener(String name, LogFileRotateListener lfl) {
	// A null listener removes the name's entry, since ConcurrentHashMap does not accept null
	// values.
	if (lfl == null)
	    _nlfls.remove(name);
	else
	    _nlfls.put(name, lfl);
    }

    /**
     * A listener registered for this name takes precedence over the global one. A log without a
     * name has only the global one.
     */
    public static LogFileRotateListener effectiveLogFileRotateListenerForLogName(String name) {
	LogFileRotateListener lfl = name == null ? null : _nlfls.get(name);
	if (lfl == null)
	    lfl = _lfl;

	return lfl;
    }

    private String _name;
    private File _fileA;
    private File _fileB;
    private long _maxlen;
    private File _current;
    private long _length;
    private OutputStream _os;
    private long _sid;

    /**
     * Global listener used when no name-specific one is registered; volatile so a value set by one
     * thread is seen by writers on others.
     */
    private static volatile LogFileRotateListener _lfl = null;
    private static Map<String, LogFileRotateListener> _nlfls = new ConcurrentHashMap<String, LogFileRotateListener>();
}
