/*
 * Holds the results of an I/O benchmark: the byte count, block size and elapsed times of a
 * sequential and an interleaved pass of writing and of reading, plus a list of results measured at
 * different concurrency levels. Each setter fills all four figures of one direction in a single
 * call. The accessors turn stored times into Duration values and into byte-per-second rates,
 * dividing each time by 1000 to get seconds. The maximum methods scan the concurrent list for the
 * best rate or the shortest time. describe writes everything as nested XML elements, omitting any
 * part that holds no data.
 */
package arc.io;

import arc.utils.DataSize;
import arc.utils.Duration;
import arc.utils.ListUtil;
import arc.xml.XmlWriter;

import java.util.ArrayList;
import java.util.List;

public class IoPerformanceStatistics {

    /**
     * Total amount of data written.
     */
    private long _totalBytesWritten;

    /**
     * The write block size.
     */
    private int _writeBlockSize;

    /**
     * Total time sequentially writing data.
     */
    private long _totalSequentialWriteTime;

    /**
     * Total time interleave writing data.
     */
    private long _totalInterleavedWriteTime;

    /**
     * Total amount of data read.
     */
    private long _totalBytesRead;

    /**
     * The read block size.
     */
    private int _readBlockSize;

    /**
     * Total time for sequential reads.
     */
    private long _totalSequentialReadTime;

    /**
     * Total time for interleaved reads.
     */
    private long _totalInterleavedReadTime;

    /**
     * Concurrent stats.
     */
    private List<IoConcurrentPerformanceStatistics> _stats;

    /**
     * Create initially empty statistics.
     */
    public IoPerformanceStatistics(int nb) {
        // nb only sizes the list's initial capacity; it does not limit how many concurrent results
        // add can append.
        _stats = new ArrayList<IoConcurrentPerformanceStatistics>(nb);
    }

    /**
     * Set the aggregated statistics.
     */
    public void setWriteStatistics(long total, int blockSize, long totalSeqTime, long totalIntTime) {
        // All four write figures are replaced together, so a second call overwrites the earlier
        // pass rather than adding to it.
        _totalBytesWritten = total;
        _writeBlockSize = blockSize;
        _totalSequentialWriteTime = totalSeqTime;
        _totalInterleavedWriteTime = totalIntTime;
    }

    /**
     * Set the aggregated statistics.
     */
    public void setReadStatistics(long total, int blockSize, long totalSeqTime, long totalIntTime) {
        // Same replace-not-accumulate rule as the write setter; read figures are independent of
        // the write figures.
        _totalBytesRead = total;
        _readBlockSize = blockSize;
        _totalSequentialReadTime = totalSeqTime;
        _totalInterleavedReadTime = totalIntTime;
    }

    public long totalBytesWritten() {
        return _totalBytesWritten;
    }

    public int writeBlockSize() {
        return _writeBlockSize;
    }

    public Duration totalSequentialWriteTime() {
        return Duration.duration(_totalSequentialWriteTime);
    }

    public Duration totalInterleavedWriteTime() {
        return Duration.duration(_totalInterleavedWriteTime);
    }

    public double sequentialWriteRate() {
        // Bytes per second: the time is divided by 1000 to give seconds. For example, 1,048,576
        // bytes over a time of 500 gives 1,048,576 / 0.5 = 2,097,152. A zero time gives Infinity,
        // or NaN when the byte count is also zero, because this is double division.
        return (_totalBytesWritten / (((double) _totalSequentialWriteTime / 1000.0)));
    }

    public double interleavedWriteRate() {
        // Same conversion as the sequential rate, but over the interleaved pass time with the same
        // byte total.
        return (_totalBytesWritten / (((double) _totalInterleavedWriteTime / 1000.0)));
    }

    public long totalBytesRead() {
        return _totalBytesRead;
    }

    public int readBlockSize() {
        return _readBlockSize;
    }

    public Duration totalSequentialReadTime() {
        return Duration.duration(_totalSequentialReadTime);
    }

    public Duration totalInterleavedReadTime() {
        return Duration.duration(_totalInterleavedReadTime);
    }

    public double sequentialReadRate() {
        // Same bytes-per-second conversion as the write rates, applied to the bytes read.
        return (_totalBytesRead / (((double) _totalSequentialReadTime / 1000.0)));
    }

    public double interleavedReadRate() {
        return (_totalBytesRead / (((double) _totalInterleavedReadTime / 1000.0)));
    }

    public void add(IoConcurrentPerformanceStatistics ps) {
        _stats.add(ps);
    }

    public boolean haveConcurrent() {
        // describe relies on this to decide whether to emit the concurrent section at all.
        if (ListUtil.isEmpty(_stats)) return false;
        return true;
    }

    public List<IoConcurrentPerformanceStatistics> all() {
        return _stats;
    }

    /**
     * Picks the writer count of the entry with the strictly highest write rate. Ties keep the
     * earlier entry. The result is 0 when the list is empty or no rate exceeds 0.0. Example: rates
     * 10, 30, 30 for 1, 2 and 3 writers give 2.
     */
    public int maxNbConcurrentWriters() {
        double rate = 0.0;
        int max = 0;
        for (IoConcurrentPerformanceStatistics ps : _stats) {
            if (ps.writeRate() > rate) {
                rate = ps.writeRate();
                max = ps.nbConcurrentWriters();
            }
        }
        return max;
    }

    /**
     * Returns 0.0 for an empty list, since only rates above the starting value replace it.
     */
    public double maxConcurrentWriteRate() {
        double rate = 0.0;
        for (IoConcurrentPerformanceStatistics ps : _stats) {
            if (ps.writeRate() > rate) {
                rate = ps.writeRate();
            }
        }
        return rate;
    }

    /**
     * Keeps the smallest write time in seconds across all entries. Double.MAX_VALUE comes back
     * unchanged when the list is empty, so callers should check haveConcurrent first.
     */
    public double maxConcurrentWriteTimeInSecs() {
        double time = Double.MAX_VALUE;
        for (IoConcurrentPerformanceStatistics ps : _stats) {
            if (ps.writeTime().convertToSeconds() < time) {
                time = ps.writeTime().convertToSeconds();
            }
        }
        return time;
    }

    public String maxConcurrentWriteRateToString() {
        double rate = maxConcurrentWriteRate();
        // Both parts come from the same rate: DataSize supplies the scaled number and its unit
        // name, and "/S" is appended.
        return DataSize.bytesToUnitSize(rate) + " " + DataSize.bytesToUnits(rate) + "/S";
    }

    /**
     * Mirrors maxNbConcurrentWriters using read rates: strictly greater wins, and 0 is returned
     * when nothing qualifies.
     */
    public int maxNbConcurrentReaders() {
        double rate = 0.0;
        int max = 0;
        for (IoConcurrentPerformanceStatistics ps : _stats) {
            if (ps.readRate() > rate) {
                rate = ps.readRate();
                max = ps.nbConcurrentReaders();
            }
        }
        return max;
    }

    public double maxConcurrentReadRate() {
        double rate = 0.0;
        for (IoConcurrentPerformanceStatistics ps : _stats) {
            if (ps.readRate() > rate) {
                rate = ps.readRate();
            }
        }
        return rate;
    }

    public double maxConcurrentReadTimeInSecs() {
        // Like the write variant, this yields the shortest read time or Double.MAX_VALUE for an
        // empty list.
        double time = Double.MAX_VALUE;
        for (IoConcurrentPerformanceStatistics ps : _stats) {
            if (ps.readTime().convertToSeconds() < time) {
                time = ps.readTime().convertToSeconds();
            }
        }
        return time;
    }

    public String maxConcurrentReadRateToString() {
        double rate = maxConcurrentReadRate();
        return DataSize.bytesToUnitSize(rate) + " " + DataSize.bytesToUnits(rate) + "/S";
    }

    public void describe(XmlWriter w) throws Throwable {
        // Instance form of the static describe below.
        describe(w, this);
    }

    public static void describe(XmlWriter w, IoPerformanceStatistics ss) throws Throwable {
        // Fields default to zero, so a zero block size means setWriteStatistics was never called
        // with a real block, and the whole write element is skipped.
        if (ss.writeBlockSize() > 0) {
            w.push("write");
            w.add("total", ss.totalBytesWritten());
            w.add("block-size", ss.writeBlockSize());
            {
                double secs = ss.totalSequentialWriteTime().convertToSeconds();
                w.push("sequential");
                w.add("time", secs);
                // The rate element carries the unit name plus "/s" as its "units" attribute and
                // the scaled number as its value.
                w.add("rate", new String[]{"units", DataSize.bytesToUnits(ss.sequentialWriteRate()) + "/s"}, DataSize.bytesToUnitSize(ss.sequentialWriteRate()));
                w.pop();
            }
            {
                w.push("interleaved");
                double secs = ss.totalInterleavedWriteTime().convertToSeconds();
                w.add("time", secs);
                w.add("rate", new String[]{"units", DataSize.bytesToUnits(ss.interleavedWriteRate()) + "/s"}, DataSize.bytesToUnitSize(ss.interleavedWriteRate()));
                w.pop();
            }
            w.pop();
        }
        // The read section is skipped on the same zero-block-size rule as the write section.
        if (ss.readBlockSize() > 0) {
            w.push("read");
            w.add("total", ss.totalBytesRead());
            w.add("block-size", ss.readBlockSize());
            {
                w.push("sequential");
                double secs = ss.totalSequentialReadTime().convertToSeconds();
                w.add("time", secs);
                w.add("rate", new String[]{"units", DataSize.bytesToUnits(ss.sequentialReadRate()) + "/s"}, DataSize.bytesToUnitSize(ss.sequentialReadRate()));
                w.pop();
            }
            {
                w.push("interleaved");
                double secs = ss.totalInterleavedReadTime().convertToSeconds();
                w.add("time", secs);
                w.add("rate", new String[]{"units", DataSize.bytesToUnits(ss.interleavedReadRate()) + "/s"}, DataSize.bytesToUnitSize(ss.interleavedReadRate()));
                w.pop();
            }
            w.pop();
        }
        if (ss.haveConcurrent()) {
            w.push("concurrent");
            {
                w.push("all");
                List<IoConcurrentPerformanceStatistics> css = ss.all();
                for (IoConcurrentPerformanceStatistics cs : css) {
                    // The nb attribute is taken from the reader count of each entry, and the same
                    // entry supplies both its write and its read children.
                    w.push("concurrent", new String[]{"nb", String.valueOf(cs.nbConcurrentReaders())});
                    {
                        w.push("write");
                        double secs = cs.writeTime().convertToSeconds();
                        w.add("total", cs.totalBytesWritten());
                        w.add("time", secs);
                        w.add("rate", new String[]{"units", DataSize.bytesToUnits(cs.writeRate()) + "/s"}, DataSize.bytesToUnitSize(cs.writeRate()));
                        w.pop();
                    }
                    {
                        w.push("read");
                        w.add("total", cs.totalBytesRead());
                        double secs = cs.readTime().convertToSeconds();
                        w.add("time", secs);
                        w.add("rate", new String[]{"units", DataSize.bytesToUnits(cs.readRate()) + "/s"}, DataSize.bytesToUnitSize(cs.readRate()));
                        w.pop();
                    }
                    w.pop();
                }
                w.pop();
            }
            {
                // The maximum element summarises the best write and read rates, each tagged with
                // the concurrency count that reached it, using the scans above.
                w.push("maximum");
                {
                    w.add("write", new String[]{"nb", String.valueOf(ss.maxNbConcurrentWriters()), "units", DataSize.bytesToUnits(ss.maxConcurrentWriteRate()) + "/s"}, DataSize.bytesToUnitSize(ss.maxConcurrentWriteRate()));
                    w.add("read", new String[]{"nb", String.valueOf(ss.maxNbConcurrentReaders()), "units", DataSize.bytesToUnits(ss.maxConcurrentReadRate()) + "/s"}, DataSize.bytesToUnitSize(ss.maxConcurrentReadRate()));
                }
                w.pop();
            }
            w.pop();
        }
    }
}
