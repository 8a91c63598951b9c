package arc.mf.client.transmit.active;

/**
 * One transmit session with a destination, implemented by the caller: the session the server
 * issued (tid), which every connection presents in its hello.
 */
public interface TransmitSession {

    /**
     * The session's id, for thread names and messages.
     */
    String id();

    String destinationName();

    /**
     * The time, in milliseconds, the server waits for data on a connection.
     */
    int readTimeout();

    /**
     * The server's id of the session, sent in each connection's hello.
     */
    String tid();
}
