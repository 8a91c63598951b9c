/*
 * Measures file I/O by giving each endpoint its own temporary file in a directory, written and
 * read at given offsets in fixed-size blocks of 0x1 bytes, and deleted on discard. Each endpoint
 * makes its block buffer once and reuses it for every write and read. The sync flag set by
 * prepareToWrite decides whether write then forces the data to storage.
 */
package arc.file;

import arc.io.IoPerformance;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.Arrays;

/**
 * An I/O system whose endpoints are temporary files in a directory, written and read in blocks.
 */
public class FileIoPerformanceSystem implements IoPerformance.IoSystem {

    /**
     * The block size used when none is given.
     */
    private static final int DEFAULT_BLOCK_SIZE = 65536;

    private File _dir;
    private int _blockSize;

    /**
     * @param blockSize The size of each read and write. Zero or less uses 64 KB.
     */
    public FileIoPerformanceSystem(File dir, int blockSize) {
        _dir = dir;
        _blockSize = blockSize > 0 ? blockSize : DEFAULT_BLOCK_SIZE;
    }

    /**
     * The size is not used; each call makes a new empty file named performance*.dat.
     */
    public IoPerformance.EndPoint create(long size) throws Throwable {
        return new FileEndPoint(File.createTempFile("performance", ".dat", _dir), _blockSize);
    }

    private static class FileEndPoint implements IoPerformance.EndPoint {

        private File _file;
        private RandomAccessFile _raf;
        private FileChannel _fc;
        private ByteBuffer _buffer;
        private boolean _sync;

        FileEndPoint(File file, int blockSize) throws Throwable {
            _file = file;
            _raf = new RandomAccessFile(file, "rw");
            _fc = _raf.getChannel();
            byte[] block = new byte[blockSize];
            Arrays.fill(block, (byte) 0x1);
            _buffer = ByteBuffer.wrap(block);
        }

        public void prepareToWrite(long offset, long size, boolean sync) {
            _sync = sync;
        }

        public void write(long offset, long size) throws Throwable {
            for (long done = 0; done < size; ) {
                // Each pass sends one block or the remainder: 150000 bytes with 64 KB blocks go as
                // 65536, 65536 and 18928.
                _buffer.clear().limit((int) Math.min(_buffer.capacity(), size - done));
                // A positional write may take fewer bytes than asked, so it loops until the block
                // is written; it leaves the channel's own position unchanged.
                while (_buffer.hasRemaining()) {
                    done += _fc.write(_buffer, offset + done);
                }
            }
            if (_sync) {
                // One force after the whole range, for the data only, not the file's metadata.
                _fc.force(false);
            }
        }

        public void prepareToRead(long offset, long size) {
        }

        public void read(long offset, long size) throws Throwable {
            for (long done = 0; done < size; ) {
                _buffer.clear().limit((int) Math.min(_buffer.capacity(), size - done));
                int n = _fc.read(_buffer, offset + done);
                // Stops at end of file, so a read past what was written ends early without an
                // error.
                if (n < 0) {
                    break;
                }
                done += n;
            }
        }

        public void discard() throws Throwable {
            // Closes the file before deleting it; the endpoint cannot be used after this.
            _raf.close();
            _file.delete();
        }
    }
}
