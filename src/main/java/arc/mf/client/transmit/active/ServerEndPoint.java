package arc.mf.client.transmit.active;

import arc.mf.client.ServerClient;

/**
 * The server that a transmitter sends to, implemented by the caller.
 */
public interface ServerEndPoint {

    String address();

    /**
     * The number of connections to transmit on at once; at least one.
     */
    int maxNumberOfConnections();

    /**
     * The requested send buffer size, -1 for the system's default.
     */
    int sendBufferSize();

    /**
     * The round trip time to the server, in milliseconds.
     */
    long ping() throws Throwable;

    /**
     * Opens a new connection, already logged on.
     */
    ServerClient.Connection connect() throws Throwable;
}
