package arc.streams;

import arc.io.IoInstrumentation;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;

/**
 * Writes a file and exposes its channel so that callers can force it to storage. Those callers
 * hold the instrumentation and time the forces; the stream itself writes plainly.
 */
public class LongFileOutputStream extends FileOutputStream {

	public LongFileOutputStream(File file) throws IOException {
		this(file, null);
	}

	public LongFileOutputStream(File file, IoInstrumentation ioi) throws IOException {
		super(file);
	}

	public FileChannel channel() {
		return getChannel();
	}
}
