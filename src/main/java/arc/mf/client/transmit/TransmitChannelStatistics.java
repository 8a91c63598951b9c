package arc.mf.client.transmit;

/**
 * The counts of one connection: requests sent and their bytes.
 */
public class TransmitChannelStatistics {

    private long _nbExecutions;
    private long _nbBytes;

    public TransmitChannelStatistics(long nbExecutions, long nbBytes) {

        _nbExecutions = nbExecutions;
        _nbBytes = nbBytes;
    }

    @Override
    public String toString() {

        return _nbExecutions + " requests, " + _nbBytes + " bytes";
    }
}
