package arc.streams;

import arc.clock.SystemClock;

import java.io.BufferedInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

/**
 * Utility methods for reading and skipping streams with synchronous semantics.
 * 
 */
public class StreamUtil {
    /**
     * Read counts and byte totals accumulate over every call that shares this instance. totalTime
     * is overwritten by each begin/end pair, so it covers only the most recent call.
     */
    public static class Statistics {
	public void incNbReads(int nb) {
	    ++_nbReads;
	    _total += nb;
	}

	public void begin() {
	    _startTime = SystemClock.nanoTime();
	}

	public void end() {
	    _totalTime = SystemClock.nanoTime() - _startTime;
	}

	public int numberOfReads() {
	    return _nbReads;
	}

	public long totalAmountRead() {
	    return _total;
	}

	public long totalTime() {
	    return _totalTime;
	}

	private int _nbReads;
	private long _total;
	private long _startTime;
	private long _totalTime;
    };

    public static void readFully(InputStream is, byte[] data) throws IOException {
	readFully(is, data, 0, data.length);
    }

    public static void readFully(InputStream is, byte[] data, int off, int len) throws IOException {
	readFully(is, data, off, len, true);
    }

    /**
     * Read bytes synchronously from the given input stream.
     * 
     * This method repeatedly calls the provided input stream's read() method until
     * the indicated number of bytes have been read, or an actual exception has
     * been thrown. It might throw an IOException if we could not read the expected
     * number of bytes before reaching the end of the stream.
     * 
     * @param is                 The stream from which to read input.
     * @param data               The array into which to place the input.
     * @param len                The number of bytes to read to the array.
     * @param throwEOFException  <code>true</code> to throw an EOFException when an end of stream event occurs before len bytes have been read, otherwise false will be returned in this case.
     * 
     * @exception IOException If there is a problem during reading.
     */
    public static boolean readFully(InputStream is, byte[] data, int off, int len, boolean throwEOFException) throws IOException {
	int bytesRead = 0;

	// A single read may return fewer bytes than asked for, so keep reading until len bytes have
	// arrived. When len is 0 this returns true without calling read.
	while (bytesRead < len) {
	    int actuallyRead = is.read(data, off + bytesRead, len - bytesRead);

	    // A negative count means end of stream. Bytes already read stay in data even when false is
	    // returned.
	    if (actuallyRead < 0) {
		if (throwEOFException)
		    throw new EOFException("Read " + bytesRead + " byte(s), when expected to read: " + len + " byte(s).");
		else
		    return false;
	    }

	    bytesRead += actuallyRead;
	}

	return true;
    }

    public static void readFully(InputStream is, byte[] data, int off, int len, Statistics stats) throws IOException {
	readFully(is, data, off, len, true, stats);
    }

    /**
     * Read bytes synchronously from the given input stream, with given
     * statistics.
     * 
     * This method repeatedly calls the provided input stream's read() method until
     * the indicated number of bytes have been read, or an actual exception has
     * been thrown. It might throw an IOException if we could not read the expected
     * number of bytes before reaching the end of the stream.
     * 
     * @param is                 The stream from which to read input.
     * @param data               The array into which to place the input.
     * @param off                The start offset into the array where we should
     *                           start copying bytes.
     * @param len                The number of bytes to read to the array.
     * @param throwEOFException  <code>true</code> to throw an EOFException when an end of stream event occurs before len bytes have been read, otherwise false will be returned in this case.
     * @param stats              Statistics instance (may be null). Gets data on
     *                           every read from the input stream.
     * 
     * @exception IOException If there is a problem during reading.
     */
    public static boolean readFully(InputStream is, byte[] data, int off, int len, boolean throwEOFException, Statistics stats) throws IOException {
	// begin runs before the try so that end in the finally always pairs with it, whether the read
	// throws or returns false.
	if (stats != null)
	    stats.begin();

	try {
	    int bytesRead = 0;

	    while (bytesRead < len) {
		int actuallyRead = is.read(data, off + bytesRead, len - bytesRead);

		if (actuallyRead < 0) {
		    if (throwEOFException)
			throw new EOFException();
		    else
			return false;
		}

		bytesRead += actuallyRead;

		// Every read call that did not hit end of stream is counted, including one that returned 0
		// bytes.
		if (stats != null)
		    stats.incNbReads(actuallyRead);
	    }

	    return true;
	} finally {
	    if (stats != null)
		stats.end();
	}
    }

    /**
     * Loops until len bytes are gone. A len of 0 or less skips nothing.
     */
    public static void skipFully(InputStream is, long len) throws IOException {
	if (is == null)
	    throw new IOException("Attempt to skip bytes on null input stream");

	// Keeps the requested count so the exception can report how far skipping got.
	long requested = len;
	while (len > 0) {
	    long sk = is.skip(len);

	    // skip may return 0 without being at end of stream. A single read tells the two cases
	    // apart, and a byte it consumes counts toward len.
	    if (sk > 0) {
		len -= sk;
	    } else {
		// Called to show what type of end of stream condition has
		// been reached.
		int ch = is.read();

		if (ch == -1) {
		    throw new EOFException("Expected to skip " + requested + " byte(s), but only skipped " + (requested - len) + " byte(s) before end of stream encountered");
		} else {
		    --len;
		}
	    }
	}
    }

    /**
     * A length of -1 means the stream cannot report it. The original position is restored only
     * when the stream can seek.
     */
    public static long length(LongInputStream is) throws IOException {
	long len = is.length();
	if (len == -1) {
	    long pos = is.position();
	    try {
		// Read to the end of the stream, counting, to find its length. An unknown position counts
		// from zero.
		byte[] buf = new byte[8192];
		len = Math.max(pos, 0);
		for (int n; (n = is.read(buf, 0, buf.length)) != -1;) {
		    len += n;
		}
	    } finally {
		if (is.canSeek())
		    is.seek(pos);
	    }
	}

	return len;
    }

    /**
     * Returns the new position. A seekable stream may move backwards but not past its length. A
     * non-seekable stream can only move forward, by skipping.
     */
    public static long seekToOrSkip(LongInputStream is, long pos) throws IOException {
	// If already at the requested position, return without seeking or
	// skipping.
	long cpos = is.position();
	if (cpos == pos)
	    return pos;

	if (is.canSeek()) {
	    long len = is.length();
	    if (pos > len)
		throw new IOException("Attempt to seek past end of stream. Seeking to: " + pos + ", when length is " + len);
	    return is.seek(pos);
	} else {
	    if (pos < cpos)
		throw new IOException("Cannot seek backwards in non-seekable stream. Attempting to seek to " + pos + ", when at " + cpos);

	    skipFully(is, pos - cpos);

	    return pos;
	}
    }

    /**
     * Returns the offset of the first byte of seq, counted from the current position, or -1. For
     * seq {3,4} in a stream 1,2,3,4, offset is 4 at the match and the result is 4 - 2 = 2. The
     * buffer may consume up to 4096 bytes of the underlying stream past that point.
     */
    public static long offsetOf(InputStream is, byte[] seq, long before) throws IOException {
	long offset = 0;
	int seqIndex = 0;
	byte[] oneByte = new byte[1];
	is = new BufferedInputStream(is, 4096);

	boolean streaming = true;
	while (streaming) {
	    int nb = is.read(oneByte, 0, 1);
	    if (nb == -1)
		return -1;

	    ++offset;
	    if (seq[seqIndex] == oneByte[0]) {
		++seqIndex;
		if (seqIndex == seq.length)
		    return offset - seq.length;
	    } else if (seqIndex > 0) {
		// Fall back to the longest match that ends with this byte: the last k bytes matched
		// must equal the first k of seq, and this byte seq[k].
		int k = seqIndex - 1;
		while (k >= 0 && (seq[k] != oneByte[0] || !Arrays.equals(seq, seqIndex - k, seqIndex, seq, 0, k)))
		    --k;
		seqIndex = k + 1;
	    }

	    // At most `before` bytes are examined. A match ending exactly at byte `before` is still
	    // found, because the match test comes first.
	    if (offset >= before)
		return -1;
	}

	return -1;
    }

    /**
     * Returns the number of bytes read. That is less than length only at end of stream, and -1 if
     * the stream ended before any byte. A length of 0 returns 0.
     */
    public static int readToLength(InputStream is, byte[] buf, int off, int length) throws IOException {
	int r, n;
	for (r = 0; r < length; r += n) {
	    n = is.read(buf, off + r, length - r);
	    if (n < 0) {
		if (r == 0)
		    return n;
		else
		    return r;
	    }
	}

	return r;
    }
}
