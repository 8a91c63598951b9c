package arc.io;

import arc.clock.SystemClock;
import arc.dtype.IntegerType;
import arc.dtype.LongType;
import arc.file.FileIoPerformanceSystem;
import arc.file.sync.FileChannelAsyncForce;
import arc.file.sync.FileChannelForceRequestQueue;
import arc.lock.Gate;
import arc.utils.CommandLineArguments;
import arc.utils.DataSize;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Measures I/O throughput of an IoSystem, either as single-endpoint sequential and interleaved
 * passes or as groups of concurrent tasks. main separately measures the cost of writing, and
 * optionally syncing, blocks to a temporary file.
 */
public class IoPerformance {

    /**
     * Constant for converting nanosecs to millisecs.
     */
    public static final long NANO_TO_MILLISECS = 1000000;

    /**
     * Constant for converting nanosecs to secs.
     */
    public static final long NANO_TO_SECS = 1000000000;

    /**
     * Interface to support I/O via endpoints.
     */
    public interface IoSystem {

        /**
         * Return an I/O endpoint against which reading and writing can be performed.
         *
         * @param size The amount of storage to acquire in the end point.
         */
        EndPoint create(long size) throws Throwable;
    }

    /**
     * Interface to support I/O performance testing.
     */
    public interface EndPoint {

        /**
         * Called before writing is to commence. This must set up for both reading and writing.
         *
         * @param offset The offset to start from.
         * @param size   The size to write.
         * @param sync   Whether data is to be synchronized with permanent storage after it is written.
         */
        void prepareToWrite(long offset, long size, boolean sync) throws Throwable;

        /**
         * Called to write data to the end point.
         *
         * @param offset The offset at which to write.
         * @param size   The amount of data to write. An implementer chooses whether to fill the data with anything.
         */
        void write(long offset, long size) throws Throwable;

        /**
         * Called before reading is to commence. This must set up for reading.
         *
         * @param offset The offset to start from.
         * @param size   The size to read.
         */
        void prepareToRead(long offset, long size) throws Throwable;

        /**
         * Called to read amount of data from the end point.
         *
         * @param offset The offset at which to read.
         * @param size   The number of units to read.
         */
        void read(long offset, long size) throws Throwable;

        /**
         * Called to discard the endpoint. Called after any completing or terminating performance testing.
         */
        void discard() throws Throwable;
    }

    /**
     * Return performance statistics when an I/O system is examined.
     *
     * @param s               The I/O system.
     * @param size            The maximum amount of data to be written.
     * @param blockSize       The I/O buffer size.
     * @param minConcurrent   The minimum number of writers/readers to test.
     * @param maxConcurrent   The maximum (inclusive) number of writers/readers to test.
     * @param sync            Whether writes are to be synchronized with permanent storage.
     * @throws Throwable Thrown on I/O failure.
     */
    public static IoPerformanceStatistics statistics(IoSystem s, long size, int blockSize, int minConcurrent, int maxConcurrent, boolean sync) throws Throwable {
        // When maxConcurrent exceeds 1, minConcurrent must be at least 1, because each task count
        // divides the total size and a count of zero throws ArithmeticException. A blockSize of
        // zero or less skips the single-endpoint passes, so their fields stay zero.
        long totalSize = size;
        // maxConcurrent only sets the initial list capacity; one entry is added for each count
        // from minConcurrent to maxConcurrent.
        IoPerformanceStatistics ps = new IoPerformanceStatistics(maxConcurrent);
        if (blockSize > 0) {
            createWriteReadStatistics(s, ps, size, blockSize, sync);
        }
        // A maxConcurrent of 1 produces no concurrent entries, so a single task is never timed
        // here.
        if (maxConcurrent > 1) {
            for (int i = minConcurrent; i <= maxConcurrent; i++) {
                Gate wg = new Gate();
                Gate rg = new Gate();
                // The total is split evenly and the remainder is dropped: 1000 bytes over 3 tasks
                // gives 333 bytes each, 999 in all.
                long tsize = totalSize / i;
                List<IoPerformanceTask> pts = new ArrayList<IoPerformanceTask>(i);
                for (int t = 0; t < i; t++) {
                    IoPerformanceTask pt = new IoPerformanceTask(s.create(tsize), tsize, sync, wg, rg);
                    Thread tt = new Thread(pt, "I/O Performance Task");
                    tt.start();
                    pts.add(pt);
                }
                // Every task must report ready before the write gate opens. This keeps thread
                // start-up out of the timed window and lets all writers begin together.
                for (IoPerformanceTask pt : pts) {
                    pt.waitUntilReady();
                }
                long wt1 = SystemClock.currentTimeMillis();
                wg.open();
                for (IoPerformanceTask pt : pts) {
                    pt.waitUntilCompleteWriting();
                }
                long wt2 = SystemClock.currentTimeMillis();
                // Reading is released only after every task has finished writing, so the write and
                // read timings never overlap.
                long rt1 = SystemClock.currentTimeMillis();
                rg.open();
                for (IoPerformanceTask pt : pts) {
                    pt.waitUntilCompleteReading();
                }
                long rt2 = SystemClock.currentTimeMillis();
                // Both times are wall-clock milliseconds for the whole group, from the gate
                // opening to the last task finishing.
                long writeTime = wt2 - wt1;
                long readTime = rt2 - rt1;
                IoConcurrentPerformanceStatistics ss = new IoConcurrentPerformanceStatistics();
                ss.setWritePerformance(totalSize, writeTime, i);
                ss.setReadPerformance(totalSize, readTime, i);
                ps.add(ss);
            }
        }
        return ps;
    }

    /**
     * Runs a sequential pass and then an interleaved pass. Each pass writes and then reads the
     * whole size on its own endpoint, which is discarded even if the pass throws. Times are in
     * milliseconds.
     */
    private static void createWriteReadStatistics(IoSystem s, IoPerformanceStatistics ps, long size, int blockSize, boolean sync) throws Throwable {
        long totalSeqWTime;
        long totalSeqRTime;
        long totalIntWTime;
        long totalIntRTime;
        {
            EndPoint ep = s.create(size);
            try {
                {
                    ep.prepareToWrite(0, size, sync);
                    long t1 = SystemClock.currentTimeMillis();
                    // The last block may run past size: 1000 bytes with 512-byte blocks writes at
                    // 0 and 512, covering 1024 bytes. A size below blockSize still writes one
                    // block.
                    for (long offset = 0; offset < size; offset += blockSize) {
                        ep.write(offset, blockSize);
                    }
                    long t2 = SystemClock.currentTimeMillis();
                    totalSeqWTime = t2 - t1;
                }
                {
                    ep.prepareToRead(0, size);
                    long t1 = SystemClock.currentTimeMillis();
                    for (long offset = 0; offset < size; offset += blockSize) {
                        ep.read(offset, blockSize);
                    }
                    long t2 = SystemClock.currentTimeMillis();
                    totalSeqRTime = t2 - t1;
                }
            } finally {
                ep.discard();
            }
        }
        {
            // This pass gets a new endpoint, so it does not start on storage that the sequential
            // pass already wrote.
            EndPoint ep = s.create(size);
            try {
                {
                    ep.prepareToWrite(0, size, sync);
                    long t1 = SystemClock.currentTimeMillis();
                    // Blocks are visited in swapped pairs, the second block before the first: with
                    // 512-byte blocks the order is 512, 0, 1536, 1024. With an odd number of
                    // blocks the last one is skipped, so 1536 bytes writes only 512 and 0. A size
                    // up to blockSize writes nothing.
                    for (long offset = blockSize; offset < size; offset += (2 * blockSize)) {
                        ep.write(offset, blockSize);
                        ep.write(offset - blockSize, blockSize);
                    }
                    long t2 = SystemClock.currentTimeMillis();
                    totalIntWTime = t2 - t1;
                }
                {
                    ep.prepareToRead(0, size);
                    long t1 = SystemClock.currentTimeMillis();
                    // Reads follow the same swapped-pair order as the interleaved writes.
                    for (long offset = blockSize; offset < size; offset += (2 * blockSize)) {
                        ep.read(offset, blockSize);
                        ep.read(offset - blockSize, blockSize);
                    }
                    long t2 = SystemClock.currentTimeMillis();
                    totalIntRTime = t2 - t1;
                }
            } finally {
                ep.discard();
            }
        }
        // Both passes are recorded against the full size, whatever bytes the loops actually
        // covered.
        ps.setWriteStatistics(size, blockSize, totalSeqWTime, totalIntWTime);
        ps.setReadStatistics(size, blockSize, totalSeqRTime, totalIntRTime);
    }

    /**
     * Generate file i/o performance statistics.
     *
     * @param f               The destination directory where a test file will occur.
     * @param size            The size of the data that will be read/written.
     * @param blockSize       The block size which will be used when reading/writing.
     * @param minConcurrent   The minimum number of writers/readers to test.
     * @param maxConcurrent   The maximum (inclusive) number of writers/readers to test.
     * @param sync            Whether writes are to be synchronized with permanent storage.
     * @throws Throwable Thrown on I/O failure.
     */
    public static IoPerformanceStatistics generate(File f, long size, int blockSize, int minConcurrent, int maxConcurrent, boolean sync) throws Throwable {
        // Only a directory is accepted; anything else throws before any I/O.
        if (!f.isDirectory()) throw new Exception("The I/O performance file must be directory. Found: " + f.getAbsolutePath());
        FileIoPerformanceSystem fs = new FileIoPerformanceSystem(f, blockSize);
        return statistics(fs, size, blockSize, minConcurrent, maxConcurrent, sync);
    }

    /**
     * Launch as a command line.
     * <pre><code>
     * io [options] dst
     * where dst is the destination directory where to perform the tests.
     * The options are:
     *  -block-size=n         I/O data block size in bytes (Default=512bytes)
     *  -block-spacing=n      Number of blocks between I/O (Default=1)
     *  -nb-blocks=n          Number of blocks to write before terminating.
     *  -nb-blocks-before-sync=n  If syncing, then the number of blocks to write before syncing.
     *  -max-file-size=n      Maximum size of file to test (If omitted, then file may grow to any size)
     *  -fdatasync            Perform fdatasync() after writing blocks
     *  -fsync                Perform fsync() after writing blocks
     *  -async-sync           Request asynchronous synchronisation
     * </code></pre>
     * Note that a temporary file will be created in the given directory. This file will be deleted on termination.
     */
    public static void main(String[] args) {
        // Writes nbBlocks copies of one block to a temporary file, optionally syncing every
        // nbBlocksBeforeSync blocks, then prints write, sync and overall timings. Exits with
        // status 1 on help, bad syntax or any failure.
        CommandLineArguments cas = new CommandLineArguments();
        cas.declareHelpSwitch("help", "Display command help");
        cas.declareSwitch("fsync", "Synchronize after writes");
        cas.declareSwitch("fdatasync", "Synchronize (data only) after writes");
        cas.declareSwitch("async-sync", "Request asynchronous synchronisation after each write.");
        cas.declareOption("block-size", IntegerType.POSITIVE_ONE, "The I/O block size. Defaults to 512.");
        cas.declareOption("block-spacing", IntegerType.POSITIVE, "The number of blocks (spacing) between each block written.");
        cas.declareOption("nb-blocks", IntegerType.POSITIVE_ONE, "Number of blocks to perform I/O");
        cas.declareOption("nb-blocks-before-sync", IntegerType.POSITIVE_ONE, "If synchronizing, then then number of writes/blocks to perform before synchronizing.");
        cas.declareOption("max-file-size", LongType.POSITIVE, "Maximum file size before wrapping to beginning. Not set by default.");
        cas.declareArgument("dst", "The destination directory where the test is to be performed.");
        try {
            cas.load(args);
            if (cas.hasSwitch("help")) {
                displayUsage(cas);
                // Help also exits with status 1, after printing usage.
                System.exit(1);
            }
            int blockSize = cas.optionIntValue("block-size", 512);
            int blockSpacing = cas.optionIntValue("block-spacing", 1);
            int nbBlocks = cas.optionIntValue("nb-blocks", 1);
            int nbBlocksBeforeSync = cas.optionIntValue("nb-blocks-before-sync", 1);
            // Without max-file-size the offset effectively never wraps.
            long maxFileSize = cas.optionLongValue("max-file-size", Long.MAX_VALUE);
            boolean fsync = cas.hasSwitch("fsync");
            boolean fdatasync = cas.hasSwitch("fdatasync");
            boolean asyncSync = cas.hasSwitch("async-sync");
            String dst = cas.argument(0);
            File dir = new File(dst);
            if (!dir.exists()) throw new Exception("Destination directory does not exist: " + dir);
            File f = File.createTempFile("performance", ".dat", dir);
            try {
                RandomAccessFile raf = new RandomAccessFile(f, "rw");
                try {
                    FileChannel fc = raf.getChannel();
                    FileChannelAsyncForce af = null;
                    if (asyncSync) af = new FileChannelAsyncForce(fc, 0L, fsync, null);
                    byte[] block = new byte[blockSize];
                    // Every block holds the same bytes, so the content never varies between
                    // writes.
                    Arrays.fill(block, (byte) 0x1);
                    ByteBuffer bb = ByteBuffer.wrap(block);
                    long wt = 0;
                    long st = 0;
                    long nbWrites = 0;
                    long bytesWritten = 0;
                    long nbSyncs = 0;
                    long bytesSynced = 0;
                    long start = System.nanoTime();
                    long nbbs = 0;
                    long offset = 0;
                    for (int i = 0; i < nbBlocks; i++) {
                        // FileChannel.write advances the buffer position. Without this reset,
                        // every write after the first would send zero bytes.
                        bb.position(0);
                        long t1 = SystemClock.nanoTime();
                        fc.write(bb, offset);
                        // Only the write call is timed, so wt excludes syncing and loop overhead,
                        // unlike totalTime.
                        wt += (SystemClock.nanoTime() - t1);
                        nbWrites++;
                        bytesWritten += block.length;
                        // nbbs counts blocks since the last sync and is advanced only when
                        // syncing. With nbBlocksBeforeSync of 4, a sync follows blocks 4, 8 and so
                        // on.
                        if ((fsync || fdatasync) && ((++nbbs) == nbBlocksBeforeSync)) {
                            t1 = SystemClock.nanoTime();
                            // force(true) also flushes metadata, as fsync does; force(false)
                            // flushes content only, as fdatasync does. When both switches are
                            // given, fsync wins.
                            if (af == null) {
                                if (fsync) {
                                    fc.force(true);
                                } else if (fdatasync) {
                                    fc.force(false);
                                }
                            } else {
                                // In asynchronous mode only the enqueue call is timed here.
                                af.enqueue();
                            }
                            st += (SystemClock.nanoTime() - t1);
                            nbSyncs++;
                            bytesSynced += (nbbs * ((long) block.length));
                            nbbs = 0;
                        }
                        // blockSpacing * blockSize is computed in int before it is added, so the
                        // product must stay within int range. Spacing 1 gives contiguous blocks
                        // (0, 512, 1024 for 512 bytes); spacing 2 leaves a one-block gap (0, 1024,
                        // 2048).
                        offset += (blockSpacing * blockSize);
                        // The test is strictly greater, so a block may start exactly at
                        // maxFileSize. With a 1024-byte maximum and 512-byte blocks, offsets run
                        // 0, 512, 1024 and then back to 0, and the file reaches 1536 bytes.
                        if (offset > maxFileSize) offset = 0;
                    }
                    long nbSyncsIssued;
                    if (af == null) {
                        // Blocks left over after the last periodic sync get one final sync. Ten
                        // blocks synced every 4 gives syncs after blocks 4, 8 and 10, so nbSyncs
                        // is 3 and bytesSynced covers all 10 blocks.
                        if ((fsync || fdatasync) && (nbbs > 0)) {
                            long t1 = SystemClock.nanoTime();
                            if (fsync) {
                                fc.force(true);
                            } else if (fdatasync) {
                                fc.force(false);
                            }
                            st += (SystemClock.nanoTime() - t1);
                            nbSyncs++;
                            bytesSynced += (nbbs * ((long) block.length));
                        }
                        nbSyncsIssued = nbSyncs;
                    } else {
                        long t1 = SystemClock.nanoTime();
                        // In asynchronous mode the leftover blocks are counted in neither nbSyncs
                        // nor bytesSynced. The issued count comes from sync(), and the time spent
                        // in it is added to the sync time.
                        nbSyncsIssued = af.sync();
                        st += (SystemClock.nanoTime() - t1);
                    }
                    long end = System.nanoTime();
                    long totalTime = (end - start);
                    // Averages and rates are doubles, so zero counts or zero times give NaN or
                    // Infinity rather than an exception.
                    double totalTimeInSecs = (totalTime / (double) NANO_TO_SECS);
                    double totalWriteTimeInSecs = (wt / (double) NANO_TO_SECS);
                    double avgWriteTime = ((double) wt / (double) nbWrites);
                    System.out.println("Writes:");
                    System.out.println("  Total:       " + nbWrites);
                    System.out.println("  Total Size:  bytes=" + bytesWritten + " [" + DataSize.bytesToString(bytesWritten) + "]");
                    System.out.println("  Total Time:  " + wt + " nanosecs, " + (totalWriteTimeInSecs) + " secs");
                    System.out.println("  Avg Time:    " + avgWriteTime + " nanosecs, " + (totalWriteTimeInSecs / nbWrites) + " secs");
                    System.out.println("  Rate (Size): " + DataSize.bytesToUnitSizePerSecond(bytesWritten, totalWriteTimeInSecs) + " " + DataSize.bytesToUnitsPerSecond(bytesWritten, totalWriteTimeInSecs));
                    System.out.println("  Rate (IO):   " + (nbWrites / totalWriteTimeInSecs) + " per second");
                    System.out.println();
                    System.out.println();
                    if (fsync || fdatasync) {
                        double totalSyncTimeInSecs = (st / (double) NANO_TO_SECS);
                        double avgSyncTime = ((double) st / (double) nbSyncs);
                        System.out.println("Syncs:");
                        System.out.println("  Total:       " + nbSyncs + " [issued=" + nbSyncsIssued + "]");
                        System.out.println("  Total Size:  bytes=" + bytesSynced + " [" + DataSize.bytesToString(bytesSynced) + "]");
                        System.out.println("  Total Time:  " + st + " nanosecs, " + (totalSyncTimeInSecs) + " secs");
                        System.out.println("  Avg Time:    " + avgSyncTime + " nanosecs, " + (totalSyncTimeInSecs / nbSyncs) + " secs");
                        System.out.println("  Rate (Size): " + DataSize.bytesToUnitSizePerSecond(bytesSynced, totalSyncTimeInSecs) + " " + DataSize.bytesToUnitsPerSecond(bytesSynced, totalSyncTimeInSecs));
                        System.out.println("  Rate (IO):   " + (nbSyncs / totalSyncTimeInSecs) + " per second");
                        System.out.println();
                        System.out.println();
                    }
                    long nbUnits = nbWrites;
                    String units = "blocks";
                    // When syncing, the overall figures are per sync rather than per block; with
                    // 10 blocks synced every 4 in synchronous mode, that is 3 units.
                    if (fsync || fdatasync) {
                        nbUnits = nbSyncs;
                        units = "syncs [of " + nbBlocksBeforeSync + " block(s)]";
                    }
                    double avgTime = ((double) totalTime / (double) nbUnits);
                    System.out.println("Overall:");
                    System.out.println("  Total:       " + nbUnits + " " + units);
                    System.out.println("  Total Time:  " + totalTime + " nanosecs, " + (totalTimeInSecs) + " secs");
                    System.out.println("  Avg Time:    " + avgTime + " nanosecs, " + (totalTimeInSecs / nbUnits) + " secs");
                    System.out.println("  Rate (Size): " + DataSize.bytesToUnitSizePerSecond(bytesWritten, totalTimeInSecs) + " " + DataSize.bytesToUnitsPerSecond(bytesWritten, totalTimeInSecs));
                    System.out.println("  Rate (IO):   " + (nbUnits / totalTimeInSecs) + " per second");
                    // This is reached only when nothing above threw; the file is closed and
                    // deleted either way.
                    FileChannelForceRequestQueue.terminate();
                } finally {
                    // The file is closed before the outer finally deletes it.
                    raf.close();
                }
            } finally {
                f.delete();
            }
        } catch (CommandLineArguments.ExSyntax se) {
            System.out.println(se.getMessage());
            System.out.println();
            displayUsage(cas);
            System.exit(1);
        } catch (Throwable t) {
            t.printStackTrace();
            System.exit(1);
        }
    }

    private static void displayUsage(CommandLineArguments args) {
        args.displayUsage("io", System.out);
    }
}
