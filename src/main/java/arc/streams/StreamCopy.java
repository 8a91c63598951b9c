package arc.streams;

import arc.clock.SystemClock;
import arc.exception.AbortedException;
import arc.file.sync.FileChannelAsyncForce;
import arc.io.IoInstrumentation;
import arc.utils.Duration;
import arc.utils.FileUtil;

import java.io.EOFException;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.Writer;
import java.nio.channels.FileChannel;
import java.util.LinkedList;
import java.util.List;
import java.util.zip.Checksum;

/**
 * Class with methods and interfaces to allow for different levels of stream
 * copying and fundamental primitives.
 */
public class StreamCopy {

	/**
	 * Kept in descending order: allocate() and bufferSize() scan for the first entry not larger
	 * than the request, and that index also selects the pool in _bpools. A request of 100,000
	 * bytes stops at 64 * 1024 = 65,536.
	 */
	public static int[] BUFFER_SIZES = new int[] { 1024 * 1024, 512 * 1024,
			256 * 1024, 128 * 1024, 64 * 1024, 16 * 1024, 8 * 1024, 4 * 1024,
			1024 };

	/**
	 * What actions (if any) need to be taken to ensure data is in fact written
	 * to disk (flushed)?
	 */
	public static enum ForceToStorage {
		/**
		 * No action intended to ensure that data is written to disk; rely on
		 * OS to perform these actions at whatever intervals it normally does.
		 */
		NONE,
		/**
		 * Only write file data
		 */
		DATA,
		/**
		 * Write the file metadata including file size
		 */
		META_AND_DATA;

		/**
		 * Is this the implementation that writes metadata and data?
		 * 
		 * @return True if it is META_AND_DATA
		 */
		public boolean metadata() {
			// Only META_AND_DATA reports true. This value is handed to FileChannelAsyncForce so
			// background forces match the final force mode.
			switch (this) {
			case META_AND_DATA:
				return true;
			default:
			}
			return false;
		}

		/**
		 * Force the stream to storage based on this implementation
		 * 
		 * @param os
		 *            The stream to force
		 * @throws IOException
		 *             If fails to force to storage
		 */
		public void force(FileOutputStream os) throws IOException {
			// force(true) also writes metadata such as the file size, while force(false) writes
			// content only. NONE does nothing, and callers skip a null mode before getting here.
			switch (this) {
			case META_AND_DATA:
				os.getChannel().force(true);
				break;
			case DATA:
				os.getChannel().force(false);
				break;
			case NONE:
			default:
				break;
			}
		}

		/**
		 * Force the stream to storage based on this implementation
		 * 
		 * @param fc
		 *            The stream's channel to force
		 * @throws IOException
		 *             If fails to force to storage
		 */
		public void force(FileChannel fc, IoInstrumentation ioi)
				throws IOException {
			switch (this) {
			case META_AND_DATA:
				FileUtil.forceToStorage(fc, true, ioi);
				break;
			case DATA:
				FileUtil.forceToStorage(fc, false, ioi);
				break;
			case NONE:
			default:
				break;
			}
		}
	}

	/**
	 * One lazily created list per BUFFER_SIZES entry, at the same index. It is only touched inside
	 * the synchronized allocate() and deallocate(), so the class lock guards it.
	 */
	private static List[] _bpools = new List[BUFFER_SIZES.length];
	/**
	 * Volatile because one thread may set it while another is copying. -1 turns double buffering
	 * off unless performance hints supply a threshold.
	 */
	private static volatile long _doubleBufferedThreshold = -1;

	/**
	 * Copies <code>length</code> bytes from input streamto byte array.
	 * 
	 * @param is
	 *            Stream to read from
	 * @param data
	 *            Byte array to write to
	 * @param length
	 *            Number of bytes to transfer
	 * @throws IOException
	 *             if copy/transfer cannot be completed successfully.
	 */
	public static void copy(InputStream is, byte data[], int length)
			throws IOException {
		copy(is, data, 0, length);
	}

	/**
	 * Copies <code>length</code> bytes from input streamto byte array at a
	 * particular offset.
	 * 
	 * @param is
	 *            Stream to read from
	 * @param data
	 *            Byte array to write to
	 * @param offset
	 *            Offset within the byte array
	 * @param length
	 *            Number of bytes to transfer
	 * @throws IOException
	 *             if copy/transfer cannot be completed successfully.
	 */
	public static void copy(InputStream is, byte data[], int offset, int length)
			throws IOException {
		// read() may return fewer bytes than asked for, so the loop keeps going until exactly
		// length bytes are in data. End of stream before that is an error. A zero or negative
		// length reads nothing.
		int remain = length;
		while (remain > 0) {
			int nb = is.read(data, offset, remain);
			if (nb == -1) {
				throw new java.io.IOException("Unexpected end of stream");
			}
			remain -= nb;
			offset += nb;
		}
	}

	/**
	 * Copies data from input stream to output stream.
	 * 
	 * @param in
	 *            Input stream to transfer from.
	 * @param out
	 *            Output stream to transfer to.
	 * @param length
	 *            Number of bytes to transfer.
	 * @throws IOException
	 *             If copy/transfer cannot be completed successfully.
	 */
	public static void copy(InputStream in, OutputStream out, int length)
			throws IOException {
		// The int is widened to long. A length of -1 selects the read-until-end path in
		// bufferCopy.
		doCopy(in, out, length, null, null);
	}

	/**
	 * Copies data from input stream to output stream.
	 * 
	 * @param in
	 *            Input stream to transfer from.
	 * @param out
	 *            Output stream to transfer to.
	 * @param length
	 *            Number of bytes to transfer.
	 * @return The number of bytes copied
	 * @throws IOException
	 *             If copy/transfer cannot be completed successfully.
	 */
	public static long copy(InputStream in, OutputStream out, long length)
			throws IOException {
		return doCopy(in, out, length, null, null);
	}

	/**
	 * Copies data from input stream to output stream.
	 * 
	 * @param in
	 *            Input stream to transfer from.
	 * @param out
	 *            Output stream to transfer to.
	 * @return The number of bytes copied
	 * @throws IOException
	 *             If copy/transfer cannot be completed successfully.
	 */
	public static long copy(LongInputStream in, OutputStream out)
			throws IOException {
		// Copies only what is left from the stream's current position, not its whole length.
		return doCopy(in, out, in.remaining(), null, null);
	}

	/**
	 * Copies data from input stream to output stream.
	 * 
	 * @param in
	 *            Input stream to transfer from.
	 * @param out
	 *            Output stream to transfer to.
	 * @param ac
	 *            The abort check implementation
	 * @return The number of bytes copied
	 * @throws IOException
	 *             If copy/transfer cannot be completed successfully.
	 */
	public static long copy(LongInputStream in, OutputStream out, AbortCheck ac)
			throws IOException {
		return doCopy(in, out, in.remaining(), null, ac);
	}

	/**
	 * Copies data from input stream to output stream.
	 * 
	 * @param in
	 *            Input stream to transfer from.
	 * @param out
	 *            Output stream to transfer to.
	 * @param phs
	 *            Performance hints to help improve transfer.
	 * @return The number of bytes copied
	 * @throws IOException
	 *             If copy/transfer cannot be completed successfully.
	 */
	public static long copy(InputStream in, OutputStream out,
			IoPerformanceHints phs) throws IOException {
		// -1 means the length is unknown, so bytes are copied until the source reports end of
		// stream.
		return doCopy(in, out, -1, phs, null);
	}

	/**
	 * Copies data from input stream to output stream.
	 * 
	 * @param in
	 *            Input stream to transfer from.
	 * @param out
	 *            Output stream to transfer to.
	 * @param length
	 *            Number of bytes to transfer.
	 * @param phs
	 *            Performance hints to help improve transfer.
	 * @return The number of bytes copied
	 * @throws IOException
	 *             If copy/transfer cannot be completed successfully.
	 */
	public static long copy(InputStream in, OutputStream out, long length,
			IoPerformanceHints phs) throws IOException {
		return doCopy(in, out, length, phs, null);
	}

	/**
	 * Copies data from input stream to output stream.
	 * 
	 * @param in
	 *            Input stream to transfer from.
	 * @param out
	 *            Output stream to transfer to.
	 * @param phs
	 *            Performance hints to help improve transfer.
	 * @return The number of bytes copied
	 * @throws IOException
	 *             If copy/transfer cannot be completed successfully.
	 */
	public static long copy(LongInputStream in, OutputStream out,
			IoPerformanceHints phs) throws IOException {
		return doCopy(in, out, in.remaining(), phs, null);
	}

	/**
	 * Copies data from input stream to output stream.
	 * 
	 * @param in
	 *            Input stream to transfer from.
	 * @param out
	 *            Output stream to transfer to.
	 * @return The number of bytes copied
	 * @throws IOException
	 *             If copy/transfer cannot be completed successfully.
	 */
	public static long copy(InputStream in, OutputStream out)
			throws IOException {
		return doCopy(in, out, -1, null, null);
	}

	/**
	 * Copies data from input stream to output stream.
	 * 
	 * @param in
	 *            Input stream to transfer from.
	 * @param out
	 *            Output stream to transfer to.
	 * @param ac
	 *            The abort check implementation
	 * @return The number of bytes copied
	 * @throws IOException
	 *             If copy/transfer cannot be completed successfully.
	 */
	public static long copy(InputStream in, OutputStream out, AbortCheck ac)
			throws IOException {
		return doCopy(in, out, -1, null, ac);
	}

	/**
	 * Copies data from a long-input stream to output stream.
	 * 
	 * @param in
	 *            Input stream to transfer from.
	 * @param out
	 *            Output stream to transfer to.
	 * @param length
	 *            Number of bytes to transfer.
	 * @return The number of bytes copied
	 * @throws IOException
	 *             If copy/transfer cannot be completed successfully.
	 */
	public static long copy(LongInputStream in, OutputStream out, long length)
			throws IOException {
		return doCopy(in, out, length, null, null);
	}

	/**
	 * Copies data from a long-input stream to output stream.
	 * 
	 * @param in
	 *            Input stream to transfer from.
	 * @param out
	 *            Output stream to transfer to.
	 * @param length
	 *            Number of bytes to transfer.
	 * @param csum
	 *            The checksum to write bytes to
	 * @return The number of bytes copied
	 * @throws IOException
	 *             If copy/transfer cannot be completed successfully.
	 */
	public static long copy(LongInputStream in, OutputStream out, long length,
			Checksum csum) throws IOException {
		return doCopy(in, out, length, null, null, null, csum);
	}

	/**
	 * Copies data from input stream to output stream.
	 * 
	 * @param in
	 *            Input stream to transfer from.
	 * @param out
	 *            Output stream to transfer to.
	 * @param length
	 *            Number of bytes to transfer.
	 * @param ac
	 *            The abort check implementation
	 * @return The number of bytes copied
	 * @throws IOException
	 *             If copy/transfer cannot be completed successfully.
	 */
	public static long copy(LongInputStream in, OutputStream out, long length,
			AbortCheck ac) throws IOException {
		return doCopy(in, out, length, null, ac);
	}

	/**
	 * Copies data from input stream to output file.
	 * 
	 * @param in
	 *            Input stream to transfer from.
	 * @param out
	 *            Output file to transfer to.
	 * @return The number of bytes copied
	 * @throws IOException
	 *             If copy/transfer cannot be completed successfully.
	 */
	public static long copy(InputStream in, File out) throws IOException {
		return copy(in, out, null);
	}

	/**
	 * Copies data from a file to an output stream
	 * 
	 * @param in
	 *            The file to copy from
	 * @param out
	 *            The output stream to copy to
	 * @return The number of bytes copied
	 * @throws IOException
	 *             If copy/transfer cannot be complete successfully
	 */
	public static long copy(File in, OutputStream out) throws IOException {
		// The source is closed in finally, so it is released even when the copy throws.
		LongInputStream is = new LongFileInputStream(in);
		try {
			return copy(is, out);
		} finally {
			is.close();
		}
	}

	/**
	 * Copies data from input stream to output file.
	 * 
	 * @param in
	 *            Input stream to transfer from.
	 * @param out
	 *            Output file to transfer to.
	 * @param force
	 *            What should be done to sync file with storage
	 * @return The number of bytes copied
	 * @throws IOException
	 *             If copy/transfer cannot be completed successfully.
	 */
	public static long copy(InputStream in, File out, ForceToStorage force)
			throws IOException {
		return copy(in, out, -1, force);
	}

	/**
	 * Copies data from input stream to output file.
	 * 
	 * @param in
	 *            Input stream to transfer from.
	 * @param out
	 *            Output file to transfer to.
	 * @param length
	 *            Number of bytes to transfer.
	 * @param force
	 *            What should be done to sync file with storage
	 * @return The number of bytes copied
	 * @throws IOException
	 *             If copy/transfer cannot be completed successfully.
	 */
	public static long copy(InputStream in, File out, long length,
			ForceToStorage force) throws IOException {
		return copy(in, out, length, null, force);
	}

	/**
	 * Copies data from input stream to output file.
	 * 
	 * @param in
	 *            Input stream to transfer from.
	 * @param out
	 *            Output file to transfer to.
	 * @param phs
	 *            Performance hints to help improve transfer.
	 * @param force
	 *            What should be done to sync file with storage
	 * @return The number of bytes copied
	 * @throws IOException
	 *             If copy/transfer cannot be completed successfully.
	 */
	public static long copy(InputStream in, File out, IoPerformanceHints phs,
			ForceToStorage force) throws IOException {
		return copy(in, out, -1, phs, force);
	}

	/**
	 * Copies data from input stream to output file.
	 * 
	 * @param in
	 *            Input stream to transfer from.
	 * @param out
	 *            Output file to transfer to.
	 * @param phs
	 *            Performance hints to help improve transfer.
	 * @param force
	 *            What should be done to sync file with storage
	 * @param ioi
	 *            The io instrumentation implementation
	 * @return The number of bytes copied
	 * @throws IOException
	 *             If copy/transfer cannot be completed successfully.
	 */
	public static long copy(InputStream in, File out, IoPerformanceHints phs,
			ForceToStorage force, IoInstrumentation ioi) throws IOException {
		return copy(in, out, -1, phs, force, ioi);
	}

	/**
	 * Copies data from input stream to output file.
	 * 
	 * @param in
	 *            Input stream to transfer from.
	 * @param out
	 *            Output file to transfer to.
	 * @param length
	 *            Number of bytes to transfer.
	 * @param phs
	 *            Performance hints to help improve transfer.
	 * @param force
	 *            What should be done to sync file with storage
	 * @return The number of bytes copied
	 * @throws IOException
	 *             If copy/transfer cannot be completed successfully.
	 */
	public static long copy(InputStream in, File out, long length,
			IoPerformanceHints phs, ForceToStorage force) throws IOException {
		return copy(in, out, length, phs, force, null);
	}

	/**
	 * Copies data from input stream to output file.
	 * 
	 * @param in
	 *            Input stream to transfer from.
	 * @param out
	 *            Output file to transfer to.
	 * @param length
	 *            Number of bytes to transfer.
	 * @param phs
	 *            Performance hints to help improve transfer.
	 * @param force
	 *            What should be done to sync file with storage
	 * @param ioi
	 *            The io instrumentation implementation
	 * @return The number of bytes copied
	 * @throws IOException
	 *             If copy/transfer cannot be completed successfully.
	 */
	public static long copy(InputStream in, File out, long length,
			IoPerformanceHints phs, ForceToStorage force, IoInstrumentation ioi)
			throws IOException {
		FileOutputStream os = null;
		if (ioi == null) {
			os = new FileOutputStream(out);
		} else {
			os = new FileOutputStream(out) {

				public void write(int b) throws IOException {
					super.write(b);
				}

				public void write(byte[] b, int off, int len)
						throws IOException {
					super.write(b, off, len);
				}
			};
		}
		try {
			long size = copy(in, os, length, phs);
			// Forcing happens only when a mode is given. The flush comes first so that no bytes
			// held above the channel are missed by the force.
			if (force != null) {
				os.flush();
				long t1 = 0;
				if (ioi != null) {
					// Timing is only taken when instrumented, so t1 stays 0 otherwise and is never
					// used.
					t1 = SystemClock.nanoTime();
					ioi.beginForceToStorage();
				}
				try {
					force.force(os);
				} finally {
					if (ioi != null) {
						ioi.endForceToStorage(SystemClock.nanoTime() - t1);
					}
				}
			}
			return size;
		} finally {
			// The file is closed on success and on failure. Unlike the LongInputStream variant, a
			// partly written file is left in place here.
			os.close();
		}
	}

	/**
	 * Copies data from input stream to output file.
	 * 
	 * @param in
	 *            Input stream to transfer from.
	 * @param out
	 *            Output file to transfer to.
	 * @return The number of bytes copied
	 * @throws IOException
	 *             If copy/transfer cannot be completed successfully.
	 */
	public static long copy(LongInputStream in, File out) throws IOException {
		return copy(in, out, in.remaining());
	}

	/**
	 * Copies data from input stream to output file.
	 * 
	 * @param in
	 *            Input stream to transfer from.
	 * @param out
	 *            Output file to transfer to.
	 * @param length
	 *            Number of bytes to transfer.
	 * @return The number of bytes copied
	 * @throws IOException
	 *             If copy/transfer cannot be completed successfully.
	 */
	public static long copy(LongInputStream in, File out, long length)
			throws IOException {
		return copy(in, out, length, null);
	}

	/**
	 * Copies data from input stream to output file.
	 * 
	 * @param in
	 *            Input stream to transfer from.
	 * @param out
	 *            Output file to transfer to.
	 * @param length
	 *            Number of bytes to transfer.
	 * @param force
	 *            What should be done to sync file with storage
	 * @return The number of bytes copied
	 * @throws IOException
	 *             If copy/transfer cannot be completed successfully.
	 */
	public static long copy(LongInputStream in, File out, long length,
			ForceToStorage force) throws IOException {
		// The cast picks the overload taking performance hints for this null argument.
		return copy(in, out, length, (IoPerformanceHints) null, force);
	}

	/**
	 * Copies data from input stream to output file.
	 * 
	 * @param in
	 *            Input stream to transfer from.
	 * @param out
	 *            Output file to transfer to.
	 * @param length
	 *            Number of bytes to transfer.
	 * @param force
	 *            What should be done to sync file with storage
	 */
	public static void copy(LongInputStream in, File out, long length,
			ForceToStorage force, Long autoForceAfter) throws IOException {
		// The cast picks the overload taking an OutputStreamWrapper. That overload returns the
		// count, which is dropped here.
		copy(in, out, length, (OutputStreamWrapper) null, force, autoForceAfter);
	}

	/**
	 * Copies data from input stream to output file.
	 * 
	 * @param in
	 *            Input stream to transfer from.
	 * @param out
	 *            Output file to transfer to.
	 * @param length
	 *            Number of bytes to transfer.
	 * @param wf
	 *            Wrap the FileOutputStream in a wrapper before writing anything
	 *            to it
	 * @param force
	 *            What should be done to sync file with storage
	 * @param autoForceAfter
	 *            Null for no auto force Zero or negative then wait for CPU to
	 *            be idle Positive whenever that threshold has been crossed
	 * @return The number of bytes copied
	 * 
	 * @throws IOException
	 *             If copy/transfer cannot be completed successfully.
	 */
	public static long copy(LongInputStream in, File out, long length,
			OutputStreamWrapper wf, ForceToStorage force, Long autoForceAfter)
			throws IOException {
		return copy(in, out, length, wf, force, null, autoForceAfter);
	}

	/**
	 * Copies data from input stream to output file.
	 * 
	 * @param in
	 *            Input stream to transfer from.
	 * @param out
	 *            Output file to transfer to.
	 * @param length
	 *            Number of bytes to transfer.
	 * @param wf
	 *            Wrap the FileOutputStream in a wrapper before writing anything
	 *            to it
	 * @param force
	 *            What should be done to sync file with storage
	 * @param ioi
	 *            the io instrumentation implementation
	 * @param autoForceAfter
	 *            Null for no auto force Zero or negative then wait for CPU to
	 *            be idle Positive whenever that threshold has been crossed
	 * @return The number of bytes copied
	 * @throws IOException
	 *             If copy/transfer cannot be completed successfully.
	 */
	public static long copy(LongInputStream in, File out, long length,
			OutputStreamWrapper wf, ForceToStorage force, IoInstrumentation ioi,
			Long autoForceAfter) throws IOException {
		LongFileOutputStream fos = new LongFileOutputStream(out, ioi);
		OutputStream os = fos;
		try {
			if (wf != null) {
				// Bytes are written through the wrapper, but channel access and forcing always go
				// through fos underneath it.
				os = wf.wrap(fos);
			}
			FileChannelAsyncForce af = null;
			// Background forcing only happens when both a mode and autoForceAfter are given.
			// Otherwise there is a single force after the copy.
			if (force != null && autoForceAfter != null) {
				af = new FileChannelAsyncForce(fos.channel(), autoForceAfter,
						force.metadata(), ioi);
			}
			// af is told about every chunk written, so it can force the channel while the copy is
			// still running.
			long copied = doCopy(in, os, length, null, null, af, null);
			// The wrapper may hold bytes. Flushing it before the force makes sure they have
			// reached fos.
			os.flush();
			if (force != null) {
				if (af == null) {
					force.force(fos.channel(), ioi);
				} else {
					// Wait for async to finish
					af.sync();
				}
			}
			return copied;
		} catch (Throwable t) {
			os.close();
			os = null;
			FileUtil.delete(out);
			throw new java.io.IOException(
					"Copying input stream to file: " + out, t);
		} finally {
			if (fos != null) {
				fos.close();
			}
		}
	}

	/**
	 * Copies data from input stream to output stream.
	 * 
	 * @param in
	 *            Input stream to transfer from.
	 * @param out
	 *            Output stream to transfer to.
	 * @param length
	 *            Number of bytes to transfer.
	 * @throws IOException
	 *             If copy/transfer cannot be completed successfully.
	 */
	public static void copy(LongDataInputStream in, OutputStream out,
			long length) throws IOException {
		doCopy(in, out, length, null, null);
	}

	/**
	 * Copies data from input reader to output writer.
	 * 
	 * @param in
	 *            Reader to transfer from.
	 * @param out
	 *            Writer to transfer to.
	 * @throws IOException
	 *             If copy/transfer cannot be completed successfully.
	 */
	public static void copy(Reader in, Writer out) throws IOException {
		doCopy(in, out);
	}

	/**
	 * Copies file from source to destination.
	 * 
	 * @param src
	 *            Copy from this source file.
	 * @param dst
	 *            Copy to the destination file.
	 * @throws IOException
	 *             If copy/transfer cannot be completed successfully.
	 */
	public static void copy(File src, File dst) throws IOException {
		copy(src, dst, null, false, null, null);
	}

	/**
	 * Copies file from source to destination.
	 * 
	 * @param src
	 *            Copy from this source file.
	 * @param dst
	 *            Copy to the destination file.
	 * @param phs
	 *            Optional performance hints to help with copying.
	 * @throws IOException
	 *             If copy/transfer cannot be completed successfully.
	 */
	public static void copy(File src, File dst, IoPerformanceHints phs)
			throws IOException {
		copy(src, dst, (Checksum) null, phs);
	}

	/**
	 * Copies file from source to destination.
	 * 
	 * @param src
	 *            Copy from this source file.
	 * @param dst
	 *            Copy to the destination file.
	 * @param csum
	 *            Compute checksum on contents copied. Input stream will be
	 *            wrapped with a CsumInputStream that will be updated.
	 * @throws IOException
	 *             If copy/transfer cannot be completed successfully.
	 */
	public static void copy(File src, File dst, Checksum csum)
			throws IOException {
		copy(src, dst, csum, false, null, null);
	}

	/**
	 * Copies file from source to destination.
	 * 
	 * @param src
	 *            Copy from this source file.
	 * @param dst
	 *            Copy to the destination file.
	 * @param csum
	 *            Compute checksum on contents copied. Input stream will be
	 *            wrapped with a CsumInputStream that will be updated.
	 * @param dataSync
	 *            Ensure that the data is synced (<code>force(false)</code>
	 *            called the destination file.
	 * @param pm
	 *            Take note of the activity (monitor activity). Optional.
	 * @throws IOException
	 *             If copy/transfer cannot be completed successfully.
	 */
	public static void copy(File src, File dst, Checksum csum,
			boolean dataSync, ActivityMonitor pm) throws IOException {
		copy(src, dst, csum, dataSync, null, pm);
	}

	/**
	 * Copies file from source to destination.
	 * 
	 * @param src
	 *            Copy from this source file.
	 * @param dst
	 *            Copy to the destination file.
	 * @param csum
	 *            Compute checksum on contents copied. Input stream will be
	 *            wrapped with a CsumInputStream that will be updated.
	 * @param phs
	 *            Optional performance hints to help with copying.
	 * @throws IOException
	 *             If copy/transfer cannot be completed successfully.
	 */
	public static void copy(File src, File dst, Checksum csum,
			IoPerformanceHints phs) throws IOException {
		copy(src, dst, csum, false, phs, null);
	}

	/**
	 * Each write is paired with the duration of the most recent read only. If several reads fill
	 * one buffer before a write, the earlier read durations are overwritten.
	 */
	private static class CopyProgressMonitor {

		private ActivityMonitor _pm;
		private long _readTime;

		public CopyProgressMonitor(ActivityMonitor pm) {
			_pm = pm;
		}

		public void read(long amount, long nanoTime) {
			_readTime = nanoTime;
		}

		public void wrote(long amount, long nanoTime) {
			_pm.copied(amount, _readTime, nanoTime);
		}
	}

	/**
	 * Copies file from source to destination.
	 * 
	 * @param src
	 *            Copy from this source file.
	 * @param dst
	 *            Copy to the destination file.
	 * @param csum
	 *            Compute checksum on contents copied. Input stream will be
	 *            wrapped with a CsumInputStream that will be updated.
	 * @param dataSync
	 *            Ensure that the data is synced (<code>force(false)</code>
	 *            called the destination file.
	 * @param pm
	 *            Take note of the activity (monitor activity). Optional.
	 * @param phs
	 *            Optional performance hints to help with copying.
	 * @throws IOException
	 *             If copy/transfer cannot be completed successfully.
	 */
	public static void copy(File src, File dst, Checksum csum,
			boolean dataSync, IoPerformanceHints phs, ActivityMonitor pm)
			throws IOException {
		// A null monitor means no timing and no callbacks in any of the wrappers below.
		final CopyProgressMonitor cpm = pm == null ? null
				: new CopyProgressMonitor(pm);
		long t1 = 0;
		if (pm != null) {
			t1 = SystemClock.nanoTime();
		}
		LongInputStream is = null;
		try {
			is = new LongFileInputStream(src) {

				public int read() throws IOException {
					// When a checksum is requested, reads are timed by the CsumInputStream wrapper
					// in doCopy instead. Skipping them here keeps them from being reported twice.
					if (cpm == null || csum != null) {
						return super.read();
					}
					long t1 = SystemClock.nanoTime();
					int r = super.read();
					if (r >= 0) {
						cpm.read(1, SystemClock.nanoTime() - t1);
					}
					return r;
				}

				public int read(byte[] data, int off, int length)
						throws IOException {
					if (cpm == null || csum != null) {
						return super.read(data, off, length);
					}
					long t1 = SystemClock.nanoTime();
					int r = super.read(data, off, length);
					if (r > 0) {
						cpm.read(r, SystemClock.nanoTime() - t1);
					}
					return r;
				}
			};
		} catch (Throwable t) {
			// A failure to open the source is reported with its absolute path, and the copy never
			// starts.
			throw new java.io.IOException(
					"Failed to open (for read): " + src.getAbsolutePath(), t);
		}
		if (pm != null) {
			// Reports the nanoseconds spent opening the source.
			pm.openedSource(SystemClock.nanoTime() - t1);
		}
		try {
			doCopy(is, dst, csum, dataSync, phs, t1, pm, cpm);
		} catch (Throwable e) {
			// The source is closed before the copy failure is propagated. If that close also
			// fails, the close error is thrown and the copy error survives only as nothing.
			try {
				is.close();
			} catch (Throwable t) {
				throw new java.io.IOException(
						"Failed to close (source): " + src.getAbsolutePath(),
						t);
			}
			// Propagate original exception
			throw e;
		}
		try {
			// On success, close errors are still reported, with the source path.
			is.close();
		} catch (Throwable t) {
			throw new java.io.IOException(
					"Failed to close (source): " + src.getAbsolutePath(), t);
		}
	}

	/**
	 * Copies data from input stream to the destination file.
	 * 
	 * @param is
	 *            The input stream.
	 * @param dst
	 *            The destination file.
	 * @param csum
	 *            Compute checksum on contents copied. Input stream will be
	 *            wrapped with a CsumInputStream that will be updated.
	 * @param dataSync
	 *            Ensure that the data is synced (<code>force(false)</code>
	 *            called the destination file.
	 * @param phs
	 *            Optional performance hints to help with copying.
	 * @param pm
	 *            Take note of the activity (monitor activity). Optional.
	 * 
	 * @throws IOException
	 *             If copy/transfer cannot be completed successfully.
	 */
	public static void copy(LongInputStream is, File dst, Checksum csum,
			boolean dataSync, IoPerformanceHints phs, ActivityMonitor pm)
			throws IOException {
		final CopyProgressMonitor cpm = pm == null ? null
				: new CopyProgressMonitor(pm);
		long t1 = 0;
		if (pm != null) {
			t1 = SystemClock.nanoTime();
		}
		is = new SizedInputStream(is, is.length()) {

			public int read() throws IOException {
				if (cpm == null || csum != null) {
					return super.read();
				}
				long t1 = SystemClock.nanoTime();
				int r = super.read();
				if (r >= 0) {
					cpm.read(1, SystemClock.nanoTime() - t1);
				}
				return r;
			}

			public int read(byte[] data, int off, int length) throws IOException {
				if (cpm == null || csum != null) {
					return super.read(data, off, length);
				}
				long t1 = SystemClock.nanoTime();
				int r = super.read(data, off, length);
				if (r > 0) {
					cpm.read(r, SystemClock.nanoTime() - t1);
				}
				return r;
			}
		};
		doCopy(is, dst, csum, dataSync, phs, t1, pm, cpm);
	}

	private static void doCopy(LongInputStream is, File dst, Checksum csum,
			boolean dataSync, IoPerformanceHints phs, long t1, ActivityMonitor pm,
			final CopyProgressMonitor cpm) throws IOException {
		// Wrapping at this point makes the checksum see every byte read. It also carries the read
		// timing when a checksum is used, matching the skip in the outer wrappers.
		if (csum != null) {
			is = new CsumInputStream(is, csum) {

				public int read() throws java.io.IOException {
					if (cpm == null) {
						return super.read();
					}
					long t1 = SystemClock.nanoTime();
					int r = super.read();
					if (r >= 0) {
						cpm.read(1, SystemClock.nanoTime() - t1);
					}
					return r;
				}

				public int read(byte[] data, int off, int length)
						throws java.io.IOException {
					if (cpm == null) {
						return super.read(data, off, length);
					}
					long t1 = SystemClock.nanoTime();
					int r = super.read(data, off, length);
					if (r > 0) {
						cpm.read(r, SystemClock.nanoTime() - t1);
					}
					return r;
				}
			};
		}
		if (cpm != null) {
			// t1 is restarted so that openedDestination reports only the time spent opening the
			// destination.
			t1 = SystemClock.nanoTime();
		}
		FileOutputStream os = null;
		try {
			// Every write is timed and reported through cpm together with the last read time.
			os = new FileOutputStream(dst) {

				public void write(int b) throws java.io.IOException {
					if (cpm == null) {
						super.write(b);
						return;
					}
					long t1 = SystemClock.nanoTime();
					super.write(b);
					cpm.wrote(1, SystemClock.nanoTime() - t1);
				}

				public void write(byte[] data, int off, int length)
						throws IOException {
					if (cpm == null) {
						super.write(data, off, length);
						return;
					}
					long t1 = SystemClock.nanoTime();
					super.write(data, off, length);
					cpm.wrote(length, SystemClock.nanoTime() - t1);
				}
			};
		} catch (Throwable t) {
			// A failure to open the destination is reported with its absolute path.
			throw new java.io.IOException(
					"Failed to open (for write): " + dst.getAbsolutePath(), t);
		}
		if (pm != null) {
			pm.openedDestination(SystemClock.nanoTime() - t1);
		}
		try {
			// The copy uses is.length(): a known length is exact, so a source that ends early
			// fails with EOFException; -1 copies to the end.
			long length = doCopy(is, os, is.length(), phs, null);
			if (dataSync) {
				if (pm != null) {
					t1 = SystemClock.nanoTime();
				}
				// With dataSync, file content is forced but metadata is not. synced receives the
				// copied byte count.
				os.flush();
				os.getChannel().force(false);
				if (pm != null) {
					pm.synced(length, SystemClock.nanoTime() - t1);
				}
			}
		} catch (Throwable e) {
			// The destination is closed before the failure is rethrown, and the partial file is
			// not deleted. A failing close replaces the original exception.
			try {
				os.close();
			} catch (Throwable t) {
				throw new java.io.IOException(
						"Failed to close (destination): " + dst.getAbsolutePath(), t);
			}
			throw e;
		}
		try {
			os.close();
		} catch (Throwable t) {
			throw new java.io.IOException(
					"Failed to close (destination): " + dst.getAbsolutePath(), t);
		}
	}

	/**
	 * Internal use only
	 */
	private static long doCopy(InputStream in, OutputStream out, long length,
			IoPerformanceHints phs, AbortCheck ac) throws IOException {
		// No background force and no checksum on this path.
		return doCopy(in, out, length, phs, ac, null, null);
	}

	/*
	 * Calculate the actual bytes given out (to out stream and to the checksum)
	 */
	private static long doCopy(InputStream in, OutputStream out, long length,
			IoPerformanceHints phs, AbortCheck ac, FileChannelAsyncForce af,
			Checksum csum) throws IOException {
		// A zero length returns before either stream is touched, including the direct-copy paths
		// below.
		if (length == 0) {
			return 0L;
		}
		// Streams that copy themselves take over completely. Length, hints, abort check,
		// background force and checksum are all not applied on this path.
		if (in instanceof DirectCopyTo) {
			DirectCopyTo dc = (DirectCopyTo) in;
			return dc.copyTo(out);
		} else if (out instanceof DirectCopyFrom) {
			DirectCopyFrom dc = (DirectCopyFrom) out;
			return dc.copyFrom(in);
		}
		// The volatile field is read once, so one copy sees a single consistent threshold.
		long dbth = _doubleBufferedThreshold;
		long blockSize = 512; // default to disk block size
		long maxIoSize = Long.MAX_VALUE;
		if (phs != null) {
			// Hints that say not to use async IO disable double buffering even when a global
			// threshold is set. Async hints without their own threshold keep the global value.
			if (phs.asyncIO) {
				if (phs.haveDoubleBufferedThreshold()) {
					dbth = phs.doubleBufferThreshold;
				}
			} else {
				dbth = -1;
			}
			// When hints are present, they always replace the 512-byte default and the unlimited
			// IO size.
			blockSize = phs.preferredIoMultiple;
			maxIoSize = phs.maxIoSize;
		}
		// If there is a threshold set and the length is larger than the
		// threshold then create a double-buffered copy stream otherwise
		// use a standard non-threaded copy.
		boolean doubleBuffer = false;
		// The length must be strictly above the threshold. For example, a 1 MiB threshold
		// double-buffers a 4 MiB copy but not an exact 1 MiB copy. An unknown length of -1 never
		// exceeds a non-negative threshold, so it stays single-buffered.
		if (dbth != -1 && length > dbth) {
			doubleBuffer = true;
		}
		if (doubleBuffer) {
			return doubleBufferedCopy(in, out, length, blockSize, maxIoSize, ac,
					af, csum);
		} else {
			return singleBufferCopy(in, out, length, blockSize, maxIoSize, ac,
					af, csum);
		}
	}

	private static long singleBufferCopy(InputStream in, OutputStream out,
			long length, long blockSize, long maxIoSize, AbortCheck ac,
			FileChannelAsyncForce af, Checksum csum) throws IOException {
		return bufferCopy(in, out, length, blockSize, maxIoSize, ac, false, af,
				csum);
	}

	private static long bufferCopy(InputStream in, OutputStream out,
			long length, long blockSize, long maxIoSize, AbortCheck ac,
			boolean doubleBuffered, FileChannelAsyncForce af, Checksum csum)
			throws IOException {
		boolean knownLength = false;
		long bsize;
		IsBlockingStream ib = null;
		// With an unknown length, the buffer size comes from the stream's preferred IO multiple.
		// If the stream has none, available() is used when it exceeds the block size.
		if (length == -1) {
			knownLength = false;
			bsize = blockSize;
			if (in instanceof HasPreferredIoMultiple) {
				HasPreferredIoMultiple pim = (HasPreferredIoMultiple) in;
				bsize = pim.preferredIoMultiple();
			} else {
				int avail = in.available();
				if (avail > bsize) {
					bsize = avail;
				}
			}
			if (in instanceof IsBlockingStream) {
				ib = (IsBlockingStream) in;
			}
		} else {
			knownLength = true;
			// With a known length, the buffer is sized from the length, then clamped by maxIoSize
			// and rounded down to a pooled size. A 10,000-byte copy gets an 8 KiB buffer and is
			// done in chunks of 8,192 and 1,808 bytes.
			bsize = length;
		}
		byte[] buffer1 = allocate(bsize, maxIoSize);
		byte[] buffer2 = null;
		AsynchronousOutputStream aos = null;
		if (doubleBuffered) {
			buffer2 = allocate(bsize, maxIoSize);
			// Two buffers take turns: one is filled while the asynchronous stream may still be
			// writing the other. Every write goes through aos from here on.
			aos = new AsynchronousOutputStream(out, false);
			out = aos;
		}
		try {
			long total;
			long startTime = System.currentTimeMillis();
			// Only consult the abort check after this many bytes have been
			// copied
			long abortCheckSize = ac == null
					? Long.MAX_VALUE
					: ac.bytesToCopyBeforeChecking();
			long copiedBeforeAbortCheck = 0;
			if (knownLength) {
				total = length;
				byte[] buffer = null;
				while (length > 0) {
					if (buffer == null) {
						buffer = buffer1;
					} else if (doubleBuffered) {
						// A single-buffered copy keeps reusing buffer1.
						if (buffer == buffer1) {
							buffer = buffer2;
						} else {
							buffer = buffer1;
						}
					}
					long size = length;
					if (size > buffer.length) {
						size = buffer.length;
					}
					int off = 0;
					long readStartTime = System.currentTimeMillis();
					int rsize = (int) size;
					while (rsize > 0) {
						// The abort check is consulted only after abortCheckSize bytes have been
						// read since the last check. For example, a 1 MiB check size with 64 KiB
						// reads checks once every 16 reads. The counter resets only when no abort
						// is found.
						if (ac != null && copiedBeforeAbortCheck >= abortCheckSize) {
							// It is possible that abort ends the input stream,
							// if
							// so this will result in an EOFException.
							// Otherwise,
							// throw an AbortedException.
							if (ac.hasBeenAborted()) {
								throw new AbortedException();
							} else {
								copiedBeforeAbortCheck = 0;
							}
						}
						int read;
						try {
							// An AbortedException passes through unchanged. Any other read failure
							// is wrapped with its message.
							read = in.read(buffer, off, rsize);
						} catch (AbortedException ae) {
							throw ae;
						} catch (Throwable t) {
							throw new java.io.IOException(
									"Failed to read from source: " + t.getMessage(), t);
						}
						// Zero or -1 while bytes are still owed means the source is shorter than
						// the declared length.
						if (read <= 0) {
							throw new java.io.EOFException();
						}
						// Account for the read just now!
						off += read;
						rsize -= read;
						copiedBeforeAbortCheck += read;
					}
					long readEndStartWriteTime = System.currentTimeMillis();
					try {
						writeToOutput(buffer, 0, off, out, af, csum);
						// length is reduced only after the write succeeds, so the error message's
						// "Written" count covers completed writes only.
						length = length - size;
					} catch (AbortedException ae) {
						throw ae;
					} catch (Throwable t) {
						long failTime = System.currentTimeMillis();
						long totalTime = failTime - startTime;
						long lastReadTime = readEndStartWriteTime - readStartTime;
						long writeTime = failTime - readEndStartWriteTime;
						throw new java.io.IOException(
								"Failed to write to destination (attempting to write "
										+ off + " byte(s). Written " + (total - length) + " out of "
										+ total + "). Total read/write time: " + Duration.duration(totalTime)
										+ " [" + totalTime + " ms], last read time: "
										+ Duration.duration(lastReadTime) + " [" + lastReadTime + " ms]"
										+ ", last write time: " + Duration.duration(writeTime) + " [" + writeTime
										+ " ms]: " + t.getMessage(),
								t);
					}
				}
				return total;
			} else {
				total = 0;
				boolean reading = true;
				byte[] buffer = null;
				while (reading) {
					if (buffer == null) {
						buffer = buffer1;
					} else if (doubleBuffered) {
						if (buffer == buffer1) {
							buffer = buffer2;
						} else {
							buffer = buffer1;
						}
					}
					int off = 0;
					int rsize = buffer.length;
					// A snapshot of the total before this buffer is filled. It shows whether this
					// pass read anything new.
					long ctotal = total;
					// This is set back to true only after a full or partial buffer has been
					// written, and the loop then reads again.
					reading = false;
					while (rsize > 0) {
						if (ac != null && copiedBeforeAbortCheck >= abortCheckSize) {
							if (ac.hasBeenAborted()) {
								throw new AbortedException();
							}
							copiedBeforeAbortCheck = 0;
						}
						int read = in.read(buffer, off, rsize);
						if (read > 0) {
							off += read;
							rsize -= read;
							total += read;
							copiedBeforeAbortCheck += read;
							// If we have a blocking stream and none available
							// then break from reading.
							if (ib != null && !ib.hasDataAvailable()) {
								break;
							}
						} else {
							// No more data read, so write out what is buffered
							// and return the amount of data copied.
							int avail = in.available();
							if (avail > 0) {
								// The last read did not return any data
								// but more is reported as available.
								// We must have some data to be able to check for more.
								if (total == 0) {
									throw new java.io.EOFException();
								}
								if (total != ctotal && off > 0) {
									writeToOutput(buffer, 0, off, out, af, csum);
								}
							} else {
								if (off > 0) {
									writeToOutput(buffer, 0, off, out, af, csum);
								}
							}
							// The total counts bytes read, and every one of them has been written
							// at this point.
							return total;
						}
					}
					writeToOutput(buffer, 0, off, out, af, csum);
					reading = true;
				}

				return total;
			}
		} catch (AbortedException e) {
			// AbortedException is caught first so it keeps its own type. Other IOExceptions pass
			// through as is, and anything else is wrapped.
			throw e;
		} catch (java.io.IOException e) {
			throw e;
		} catch (java.lang.Throwable e) {
			throw new java.io.IOException(e);
		} finally {
			// The asynchronous stream is closed first, so its last write has ended before the
			// buffers go back to the pool.
			if (aos != null) {
				aos.close(false);
			}
			deallocate(buffer1);
			if (buffer2 != null) {
				deallocate(buffer2);
			}
		}
	}

	private static void writeToOutput(byte[] buffer, int off, int len,
			OutputStream out, FileChannelAsyncForce af, Checksum csum)
			throws IOException {
		// The write comes first. Background-force accounting and the checksum are updated only for
		// bytes the output accepted, and neither is touched if the write throws.
		out.write(buffer, off, len);
		if (af != null) {
			af.wrote(len);
		}
		if (csum != null) {
			csum.update(buffer, off, len);
		}
	}

	private static long doubleBufferedCopy(InputStream in, OutputStream out,
			long length, long blockSize, long maxIoSize, AbortCheck ac,
			FileChannelAsyncForce af, Checksum csum) throws IOException {
		return bufferCopy(in, out, length, blockSize, maxIoSize, ac, true, af,
				csum);
	}

	private static void doCopy(Reader in, Writer out) throws IOException {
		// Reads of zero characters are skipped. The loop ends only at -1.
		char[] buf = new char[512];
		int nb = in.read(buf);
		while (nb != -1) {
			if (nb > 0) {
				out.write(buf, 0, nb);
			}
			nb = in.read(buf);
		}
	}

	/**
	 * Returns the largest pooled size not above size, with 1024 as the floor. A size of 3,000
	 * gives 1,024 because there is no 2 KiB entry. Zero or a negative size also gives 1,024.
	 */
	public static int bufferSize(long size) {
		/*
		 * In Java math, when comparing long and int, int is promoted to long
		 */
		int idx;
		for (idx = 0; idx < BUFFER_SIZES.length
				&& size < BUFFER_SIZES[idx]; idx++) {
			;
		}
		if (idx == BUFFER_SIZES.length) {
			idx--;
		}
		return BUFFER_SIZES[idx];
	}

	/**
	 * Allocates a byte array with the size specified. This class cached byte
	 * arrays which sacrifices some runtime memory in order to improve
	 * performance.
	 * 
	 * @param size
	 *            Size of the byte array.
	 * 
	 * @return New byte array or a byte array previously allocated.
	 */
	public static byte[] allocate(long size) {
		// Passing size as the limit means no extra clamp is applied.
		return allocate(size, size);
	}

	/**
	 * A maxIoSize of zero or less means no limit. The array returned is never larger than 1 MiB.
	 * It is at least 1,024 bytes even for smaller requests, so callers must bound their reads by
	 * their own length.
	 */
	public static synchronized byte[] allocate(long size, long maxIoSize) {
		if (maxIoSize > 0 && size > maxIoSize) {
			size = maxIoSize;
		}
		/*
		 * In Java math, when comparing long and int, int is promoted to long
		 */
		int idx;
		for (idx = 0; idx < BUFFER_SIZES.length
				&& size < BUFFER_SIZES[idx]; idx++) {
			;
		}
		if (idx == BUFFER_SIZES.length) {
			idx--;
		}
		int bsize = BUFFER_SIZES[idx];
		List buffers = _bpools[idx];
		if (buffers == null) {
			buffers = new LinkedList();
			_bpools[idx] = buffers;
		}
		// An empty pool grows by one array. Removing it from the list means no two callers hold
		// the same array until it is returned.
		if (buffers.size() == 0) {
			buffers.add(new byte[bsize]);
		}
		return (byte[]) buffers.remove(0);
	}

	/**
	 * Returns a byte array into the pool to be used at a later time
	 * 
	 * @param buffer
	 *            The byte array to return to the pool
	 */
	public static synchronized void deallocate(byte[] buffer) {
		// The pool is found by exact array length. Only arrays obtained from allocate() should be
		// passed here, and each only once.
		int idx;
		for (idx = 0; idx < BUFFER_SIZES.length
				&& buffer.length != BUFFER_SIZES[idx]; idx++) {
			;
		}
		List buffers = _bpools[idx];
		buffers.add(buffer);
	}

	/**
	 * The double-buffered threshold. If the input stream is larger than this
	 * threshold, then an asynchronous write stream is used for copying. This
	 * value can be overriden if provided by the devices performance hints
	 * class. A value of <code>-1</code> means do not use asynchronous writing.
	 * 
	 * @return The thresold in bytes.
	 */
	public static long doubleBufferedThreshold() {
		return _doubleBufferedThreshold;
	}

	/**
	 * Set the default double-buffer threshold to use (bytes).
	 * 
	 * @param threshold
	 *            The new threshold in bytes.
	 */
	public static void setDoubleBufferedThreshold(long threshold) {
		// This affects copies that start afterwards. -1 disables double buffering when no hints
		// are given.
		_doubleBufferedThreshold = threshold;
	}

	/**
	 * Returns the maximum buffer size the library has been configured for
	 * 
	 * @return The largest pooled buffer size in bytes
	 */
	public static int maxBufferSize() {
		// The first entry is the largest because BUFFER_SIZES is descending.
		return BUFFER_SIZES[0];
	}

	/**
	 * Abort check for streams. You can use this to implement a mechanism to
	 * cancel reading and/or writing to and from a stream. This is to avoid
	 * blocking forever.
	 */
	public static interface AbortCheck {

		/**
		 * The number of bytes to copy before checking for an abort.
		 */
		public long bytesToCopyBeforeChecking();

		/**
		 * Check for an abort. If this returns true an AbortedException is
		 * thrown
		 * 
		 * @return True if an abort check has been raised
		 */
		public boolean hasBeenAborted();
	}

	/**
	 * Activity monitor
	 */
	public static interface ActivityMonitor {

		/**
		 * Takes note of opening the source file stream.
		 * 
		 * @param nanos
		 *            Elapsed nano-time spent opening the source file.
		 */
		public void openedSource(long nanos);

		/**
		 * Takes note of opening the destination file stream.
		 * 
		 * @param nanos
		 *            Elapsed nano-time spent opening the destination file.
		 */
		public void openedDestination(long nanos);

		/**
		 * Takes note of the actual copy/data transfer function.
		 * 
		 * @param bytesCopied
		 *            Number of bytes copied.
		 * @param readNanos
		 *            Elapsed nano-time spent reading from source file.
		 * @param writeNanos
		 *            Elapsed nano-time spent writing to destination file.
		 */
		public void copied(long bytesCopied, long readNanos, long writeNanos);

		/**
		 * Takes note of the syncing of the data to the physical media.
		 * 
		 * @param dataSynced
		 *            How much data is being flushed/synced.
		 * @param nanos
		 *            Elapsed nano-time spent syncing destination file.
		 */
		public void synced(long dataSynced, long nanos);
	}
}
