/*
 * Holds the totals of one concurrent write phase and one read phase, each set in a single call,
 * and derives Duration values and byte-per-second rates from them.
 */
package arc.io;

import arc.utils.Duration;

/**
 * The result of one run of concurrent writers and readers. Times are in milliseconds.
 */
public class IoConcurrentPerformanceStatistics {

    private long _totalBytesWritten;
    private long _writeTime;
    private int _nbWriters;
    private long _totalBytesRead;
    private long _readTime;
    private int _nbReaders;

    public void setWritePerformance(long totalBytes, long time, int nb) {
        _totalBytesWritten = totalBytes;
        _writeTime = time;
        _nbWriters = nb;
    }

    public void setReadPerformance(long totalBytes, long time, int nb) {
        _totalBytesRead = totalBytes;
        _readTime = time;
        _nbReaders = nb;
    }

    public long totalBytesWritten() {
        return _totalBytesWritten;
    }

    public Duration writeTime() {
        return Duration.duration(_writeTime);
    }

    public int nbConcurrentWriters() {
        return _nbWriters;
    }

    /**
     * Bytes per second, as IoPerformanceStatistics computes its rates.
     */
    public double writeRate() {
        // Milliseconds become seconds before dividing: 10,000,000 bytes in 2,000 ms gives
        // 5,000,000 bytes per second. This is double division, so a zero time gives Infinity, or
        // NaN when no bytes were written.
        return (_totalBytesWritten / (((double) _writeTime / 1000.0)));
    }

    public long totalBytesRead() {
        return _totalBytesRead;
    }

    public Duration readTime() {
        return Duration.duration(_readTime);
    }

    public int nbConcurrentReaders() {
        return _nbReaders;
    }

    public double readRate() {
        // Same arithmetic as writeRate, over the read totals.
        return (_totalBytesRead / (((double) _readTime / 1000.0)));
    }
}
