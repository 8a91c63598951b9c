package arc.streams;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * Makes a non-seekable stream seekable by first copying what remains of it to a temporary file,
 * in the given directory (null: the default temporary directory). The file is deleted, and the
 * source closed, when this stream is closed.
 */
public class FileCacheSeekableStream extends LongFileInputStream {

	private LongInputStream _src;

	public FileCacheSeekableStream(File dir, LongInputStream in) throws IOException {
		super(cache(dir, in));
		setDeleteOnClose(true);
		_src = in;
	}

	private static File cache(File dir, LongInputStream in) throws IOException {
		File f = File.createTempFile("cache", ".tmp", dir);
		try {
			Files.copy(in, f.toPath(), StandardCopyOption.REPLACE_EXISTING);
		} catch (IOException e) {
			f.delete();
			throw e;
		}
		return f;
	}

	public void close() throws IOException {
		try {
			super.close();
		} finally {
			_src.close();
		}
	}
}
