package arc.network.transport;

import arc.exception.NotReachableException;

import java.net.InetAddress;

import javax.net.ssl.SSLContext;

/**
 * Describes the mechanisms used by NetworkConnection instances when
 * communicating with the other end of the connection.
 * 
 */
public interface TransportLayer {

    /**
     * Gets a String that should be used to identify this instance in
     * configuration files etc.
     * 
     * @return A string identifying the transport type.
     */
    public String transportType();

    /**
     * Initialize this layer.
     */
    public void initialize() throws Throwable;

    /**
     * Creates an EndPoint that can listen for incoming NetworkConnections.
     * 
     * @param localIP
     *                      The local address or null to use the default
     * @param port
     *                      The port that will be used for listening.
     * @param enableSSL
     *                      True if SSL is to be used.
     * @param backlog
     *                      The listen backlog, or -1 for the default.
     * @param sctx
     *                      SSL context used when SSL is enabled.
     * 
     * @return An EndPoint for this implementation.
     * 
     * @throws Throwable
     */
    public DestinationEndPoint createDestination(InetAddress localIP,
	    int port, boolean enableSSL, int backlog,
	    SSLContext sctx) throws Throwable;

    /**
     * Creates a source {@link NetworkConnection} instance.
     * 
     * @param laddr
     *                  Local Internet address to connect from or null if the
     *                  default address is to be used.
     * @param lport
     *                  Local port number to connect from or zero if the default
     *                  port number is to be used.
     * @param raddr
     *                  Remote Internet address to connect to.
     * @param rport
     *                  Remote port number to connect to.
     * @param enableSSL
     *                  True if SSL is to be used.
     * @param sctx
     *                  SSL context used when SSL is enabled.
     * @param timeout
     *                  The time to wait for the connection to sucessfully
     *                  establish.
     * 
     * @return The source NetworkConnection.
     */
    public NetworkConnection createSource(InetAddress laddr, int lport,
	    InetAddress raddr, int rport, boolean enableSSL,
	    SSLContext sctx, long timeout) throws Throwable;

    /**
     * Creates a source {@link NetworkConnection} instance that attaches to a
     * remote service via a tunnel.
     * 
     * @param laddr
     *                              Local Internet address to connect from or
     *                              null if the default address is to be used.
     * @param lport
     *                              Local port number to connect from or zero if
     *                              the default port number is to be used.
     * @param targetHost
     *                              The hostname/ip address of the host the
     *                              tunnel is going to connect to.
     * @param targetPort
     *                              The port of the host the tunnel is going to
     *                              connect to.
     * @param tunnelHost
     *                              The address of the host being used to tunnel
     *                              outgoing traffic to the target host.
     * @param tunnelPort
     *                              The port of the tunnel host.
     * @param tunnelUser
     *                              The user on the tunnel host. May be null if
     *                              not required by the tunnel.
     * @param tunnelPassword
     *                              The password of the user on the tunnel host.
     *                              May be null if not required by the tunnel.
     * @param enableSSL
     *                              True if SSL is to be used.
     * @param sctx
     *                              SSL context used when SSL is enabled.
     * @param timeout
     *                              The time to wait for the connection to
     *                              successfully establish.
     * 
     * @return The source NetworkConnection.
     */
    public NetworkConnection createSource(InetAddress laddr, int lport,
	    String targetHost, int targetPort, InetAddress tunnelHost,
	    int tunnelPort, String tunnelUser, String tunnelPassword,
	    boolean enableSSL, SSLContext sctx, long timeout)
	    throws Throwable;

    /**
     * Exception thrown if the client cannot reach the server at the specified
     * address and port.
     * 
     *
     */
    public class ExConnect extends NotReachableException {
	/**
	 * Thrown by TcpTransportLayer only when a plain TCP connect fails with ConnectException.
	 * Timeouts and SSL failures are not wrapped and reach the caller unchanged. The cause is kept
	 * as the chained exception, so callers can still inspect the original error.
	 */
	public ExConnect(InetAddress ia, int port, Throwable t) {
	    super("Failed to connect to " + ia + ", port " + port + ": "
		    + t.getMessage(), t);
	}
    }
}
