package arc.network.transport;

/**
 * A listening end point that accepts incoming NetworkConnections.
 */
public interface DestinationEndPoint {

    /**
     * Waits for the next incoming connection.
     */
    public NetworkConnection accept() throws Throwable;

    /**
     * The local port listened on (the one picked when 0 was asked for).
     */
    public int port();

    /**
     * Stops listening. A blocked accept() then throws.
     */
    public void close() throws Throwable;
}
