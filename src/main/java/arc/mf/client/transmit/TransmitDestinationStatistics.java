/*
 * Holds one destination's transmit settings and its per-connection counts, all set once by the
 * constructor, and renders them as a text report of one line per heading and one line per
 * connection.
 */
package arc.mf.client.transmit;

import java.util.List;

/**
 * A snapshot of a transmitter's state for one destination.
 */
public class TransmitDestinationStatistics {

    private String _destinationName;
    private String _host;
    private int _requestedSendBufferSize;
    private int _actualSendBufferSize;
    private boolean _checkSum;
    private int _queued;
    /**
     * One entry per connection, reported in list order.
     */
    private List<TransmitChannelStatistics> _channels;

    public TransmitDestinationStatistics(String destinationName, String host,
            int requestedSendBufferSize, int actualSendBufferSize, boolean checkSum, int queued,
            List<TransmitChannelStatistics> channels) {

        _destinationName = destinationName;
        _host = host;
        _requestedSendBufferSize = requestedSendBufferSize;
        _actualSendBufferSize = actualSendBufferSize;
        _checkSum = checkSum;
        _queued = queued;
        _channels = channels;
    }

    @Override
    public String toString() {

        StringBuilder sb = new StringBuilder();
        // Produces a first line such as "destination: d (h)", with the host in brackets.
        sb.append("destination: ").append(_destinationName).append(" (").append(_host).append(")\n");
        sb.append("send buffer size: requested ").append(_requestedSendBufferSize).append(", actual ")
                .append(_actualSendBufferSize).append('\n');
        sb.append("checksum: ").append(_checkSum).append(", queued: ").append(_queued).append('\n');
        // Numbers connections from 1. For example, two entries give "connection 1: 5 requests,
        // 1024 bytes" and then "connection 2: ...", each taken from
        // TransmitChannelStatistics.toString.
        for (int i = 0; i < _channels.size(); i++) {
            sb.append("connection ").append(i + 1).append(": ").append(_channels.get(i)).append('\n');
        }
        return sb.toString();
    }
}
