package arc.streams.log;

import java.io.File;
import java.io.IOException;

/**
 * Describes copying each rotated file into _dir, compressed as ZIP or GZIP according to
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

	// Any other compressType adds nothing, so the description reads as an uncompressed copy.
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

    public void rotatedAndNoLongCurrent(String name, File lastFile) throws IOException {
    }

    private File _dir;
    private int _compressType;
    private int _compressionLevel;
}
