/*
 * Rotation listener that copies a log file that has stopped being current into a directory,
 * optionally compressed. Each copy gets a timestamped name so successive rotations of the same
 * file do not overwrite each other. The copy is written in full before the method returns, so the
 * caller waits for it.
 */
package arc.streams.log;

import arc.clock.SystemClock;
import arc.streams.StreamCopy;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Copies each rotated file into _dir, compressed as ZIP or GZIP according to
 * compressType.
 */
public class LogFileRotateCopyToAnotherLocation implements LogFileRotateListener {
    public static final String TYPE = "copy-to-another-location";

    public static final int COMPRESS_ZIP = 1;
    public static final int COMPRESS_GZIP = 2;

    public LogFileRotateCopyToAnotherLocation(File dir, int compressType, int compressionLevel) {
	_dir = dir;
    	_compressType = compressType;
    	_compressionLevel = compressionLevel;
    }

    public String type() {
	return TYPE;
    }

    public String description() {
	String desc = "Copy log file to directory " + _dir;

	switch (_compressType) {
	case COMPRESS_ZIP:
	    desc += " compressed to ZIP, level=" + _compressionLevel;
	    break;
	case COMPRESS_GZIP:
	    desc += " compressed to GZIP, level=" + _compressionLevel;
	    break;
	}

	return desc;
    }

    /**
     * Copies lastFile into _dir as NAME.yyyyMMdd-HHmmss-SSS (a -N suffix when that exists), with
     * .zip or .gz added when compressed.
     */
    public void rotatedAndNoLongCurrent(String name, File lastFile) throws IOException {
	_dir.mkdirs();
	// Any compressType other than the two constants gives an uncompressed copy with no extra
	// extension.
	String ext = _compressType == COMPRESS_ZIP ? ".zip" : _compressType == COMPRESS_GZIP ? ".gz" : "";
	String base = lastFile.getName() + "." + new SimpleDateFormat("yyyyMMdd-HHmmss-SSS").format(SystemClock.currentDateAndTime());
	File copy = new File(_dir, base + ext);
	// Counts up from 1 until a free name is found, trying base-1 then base-2 and so on, with the
	// extension kept last.
	for (int i = 1; copy.exists(); i++)
	    copy = new File(_dir, base + "-" + i + ext);

	final int level = _compressionLevel;
	try (OutputStream os = new FileOutputStream(copy)) {
	    OutputStream out = os;
	    if (_compressType == COMPRESS_ZIP) {
		ZipOutputStream zos = new ZipOutputStream(os);
		zos.setLevel(level);
		zos.putNextEntry(new ZipEntry(lastFile.getName()));
		out = zos;
	    } else if (_compressType == COMPRESS_GZIP) {
		// The anonymous subclass sets the level on GZIPOutputStream's protected Deflater, which
		// has no public setter.
		out = new GZIPOutputStream(os) {
		    {
			def.setLevel(level);
		    }
		};
	    }
	    StreamCopy.copy(lastFile, out);
	    // Closing the wrapper first finishes the ZIP entry or GZIP trailer and closes the file
	    // stream; try-with-resources then closes os a second time.
	    out.close();
	}
    }

    private File _dir;
    private int _compressType;
    private int _compressionLevel;
}
