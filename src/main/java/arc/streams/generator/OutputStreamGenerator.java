package arc.streams.generator;

import java.io.OutputStream;

/**
 * Content that writes itself to an output stream, such as the body of an HTTP response.
 */
public interface OutputStreamGenerator
{
	/**
	 * The number of bytes output() writes, or -1 when it is not known beforehand.
	 */
	long length();
	/**
	 * The checksum of the content, or null when there is none.
	 */
	Long checkSum() throws Throwable;
	/**
	 * The MIME type of the content, or null.
	 */
	String type();
	/**
	 * Writes the content to the stream.
	 */
	void output(OutputStream out) throws Throwable;
	/**
	 * Releases the content.
	 */
	void close() throws Throwable;
}
