/*
 * Implements TransportLayer over plain or SSL TCP sockets and keeps no state, so the shared
 * INSTANCE serves every caller. createDestination builds a listening server socket and wraps it in
 * TcpDestinationEndPoint. Both public createSource overloads funnel into a private one. That
 * method connects either directly or through an HTTP CONNECT proxy, optionally layers SSL, sets
 * socket options and wraps the result in TcpNetworkConnection.
 */
package arc.network.transport.tcp;

import arc.http.HttpInputStream;
import arc.http.HttpOutputStream;
import arc.http.HttpParser;
import arc.network.transport.DestinationEndPoint;
import arc.network.transport.NetworkConnection;
import arc.network.transport.TransportLayer;
import arc.utils.Base64;

import java.net.ConnectException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLServerSocketFactory;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

public class TcpTransportLayer implements TransportLayer {
    public static final int DEFAULT_BACKLOG = 50;

    public static final String TRANSPORT_TYPE = "tcpip";
    public static final TcpTransportLayer INSTANCE = new TcpTransportLayer();

    @Override
    public String transportType() {
	return TRANSPORT_TYPE;
    }

    @Override
    public void initialize() throws Throwable {
    }

    @Override
    public DestinationEndPoint createDestination(InetAddress laddr, int port,
	    boolean enableSSL, int backlog,
	    SSLContext sctx) throws Throwable {

	// A backlog of -1 selects DEFAULT_BACKLOG (50); any other value passes straight to the server
	// socket.
	if (backlog == -1) {
	    backlog = DEFAULT_BACKLOG;
	}

	ServerSocket ss = null;

	if (enableSSL) {
	    //
	    // SSL mode
	    //
	    SSLServerSocketFactory sslFact = sctx.getServerSocketFactory();
	    if (laddr == null) {
		ss = (SSLServerSocket) sslFact.createServerSocket(port, backlog);
	    } else {
		ss = (SSLServerSocket) sslFact.createServerSocket(port, backlog,
			laddr);
	    }
	} else {
	    //
	    // Standard TCP mode
	    //
	    if (laddr == null) {
		ss = new ServerSocket(port, backlog);
	    } else {
		ss = new ServerSocket(port, backlog, laddr);
	    }
	}

	ss.setReuseAddress(true);

	return new TcpDestinationEndPoint(ss);
    }

    @Override
    public NetworkConnection createSource(InetAddress laddr, int lport,
	    InetAddress raddr, int rport, boolean enableSSL,
	    SSLContext sctx, long timeout) throws Throwable {
	// Passing a null tunnel address selects the direct path; rhost is null and never used, because
	// raddr is already given.
	return createSource(laddr, lport, raddr, null, rport, null, -1, null,
		null, enableSSL, sctx, timeout);
    }

    /**
     * Passing raddr as null makes the private method resolve targetHost itself.
     */
    @Override
    public NetworkConnection createSource(InetAddress laddr, int lport,
	    String targetHost, int targetPort, InetAddress tunnelHost,
	    int tunnelPort, String tunnelUser, String tunnelPassword,
	    boolean enableSSL, SSLContext sctx, long timeout)
	    throws Throwable {
	// Connect to tunnel to this target
	return createSource(laddr, lport, null, targetHost, targetPort,
		tunnelHost, tunnelPort, tunnelUser, tunnelPassword, enableSSL,
		sctx, timeout);
    }

    private NetworkConnection createSource(InetAddress laddr, int lport,
	    InetAddress raddr, String rhost, int rport, InetAddress tunneladdr,
	    int tunnelport, String user, String password, boolean enableSSL,
	    SSLContext sctx, long timeout) throws Throwable {
	Socket s = null;
	boolean tunnel = false;
	Socket tunnelSock = null;

	// A non-null tunnel address selects the proxy path; the tunnel port, user and password are
	// used only then.
	if (tunneladdr != null) {
	    tunnel = true;
	}

	// When tunnelling, the target name is resolved locally, and the result is what the connection
	// reports as its other party.
	if (raddr == null) {
	    raddr = InetAddress.getByName(rhost);
	}

	if (enableSSL) {
	    //
	    // SSL mode
	    //
	    SSLSocketFactory sslFact = sctx.getSocketFactory();
	    SSLSocket ss = null;

	    if (tunnel) {
		//
		// Set up tunnel and override socket to SSL
		//
		tunnelSock = new Socket();
		bindToLocalAddress(tunnelSock, laddr, lport);
		tunnelSock.connect(new InetSocketAddress(tunneladdr, tunnelport),
			(int) timeout);

		try {
		    // On a failed CONNECT exchange the plain socket is closed before rethrowing, since
		    // nothing else holds it.
		    doTunnelHandshake(tunnelSock, rhost, rport, user, password);
		} catch (Throwable t) {
		    tunnelSock.close();
		    throw t;
		}

		// Layers TLS over the proxied socket, using the target host and port for the handshake;
		// true closes the proxy socket along with the SSL one.
		ss = (SSLSocket) sslFact.createSocket(tunnelSock, rhost, rport,
			true);
	    } else {
		//
		// Direct SSL socket
		//
		ss = (SSLSocket) sslFact.createSocket();
		bindToLocalAddress(ss, laddr, lport);
		ss.connect(new InetSocketAddress(raddr, rport), (int) timeout);
	    }

	    // The connect timeout also bounds the TLS handshake, for example 120000 allows two
	    // minutes. The earlier read timeout is restored afterwards, so later reads are unaffected.
	    int pt = ss.getSoTimeout();
	    ss.setSoTimeout((int) timeout);
	    try {
		ss.startHandshake();
	    } catch (Throwable t) {
		try {
		    ss.close();
		} catch (Throwable e) {
		    // Ignore
		}
		throw t;
	    }
	    ss.setSoTimeout(pt);
	    s = ss;
	} else {
	    //
	    // Standard TCP mode
	    //
	    s = new Socket();
	    InetSocketAddress sa = null;
	    if (tunnel) {
		// Plain TCP connects to the proxy when tunnelling, otherwise straight to the target.
		sa = new InetSocketAddress(tunneladdr, tunnelport);

	    } else {
		sa = new InetSocketAddress(raddr, rport);
	    }
	    try {
		bindToLocalAddress(s, laddr, lport);
		s.connect(sa, (int) timeout);
	    } catch (ConnectException ce) {
		throw new TransportLayer.ExConnect(raddr, rport, ce);
	    }
	    if (tunnel) {
		try {
		    doTunnelHandshake(s, rhost, rport, user, password);
		} catch (Throwable t) {
		    s.close();
		    throw t;
		}
	    }
	}

	//
	// Configure the socket
	//
	s.setPerformancePreferences(0, 1, 2);
	// These options are set after connecting and apply to both plain and SSL sockets. No-delay
	// sends small writes at once, and keep-alive probes an idle peer.
	s.setReuseAddress(true);
	s.setKeepAlive(true);
	s.setTcpNoDelay(true);

	return new TcpNetworkConnection(s, raddr, rport);
    }

    private void bindToLocalAddress(Socket s, InetAddress laddr, int lport)
	    throws Throwable {
	// Binds only when a local address or a nonzero port is requested; otherwise connect picks
	// both. For example, laddr null with lport 5000 binds the wildcard address on port 5000.
	if (laddr != null || lport != 0) {
	    InetSocketAddress ba = null;
	    if (laddr == null) {
		ba = new InetSocketAddress(lport);
	    } else {
		ba = new InetSocketAddress(laddr, lport);
	    }

	    s.bind(ba);
	}
    }

    private void doTunnelHandshake(Socket tunnel, String rhost, int rport,
	    String user, String password) throws Throwable {
	//
	// Connect to tunnel to this target
	//
	HttpOutputStream out = new HttpOutputStream(tunnel.getOutputStream());

	//
	// credential
	//
	String credential = null;
	// Credentials are sent only for a non-empty user. A null password becomes empty, giving
	// "user:" before Base64 encoding for Basic proxy authorization.
	if (user != null && !user.isEmpty()) {
	    credential = user + ":" + (password != null ? password : "");
	    credential = Base64.encodeString(credential);
	}

	String msg = "CONNECT " + rhost + ":" + rport + " HTTP/1.0\r\n";
	if (credential != null) {
	    msg += ("Proxy-Authorization: Basic " + credential + "\r\n");
	}
	msg += ("User-Agent: example-client" + "\r\n");
	msg += "\r\n";
	out.write(msg);
	out.flush();

	// The reply is read by HttpParser.nextResponse once the request is flushed, and its result is
	// discarded here.
	HttpInputStream in = new HttpInputStream(tunnel.getInputStream());

	//
	// Read the reply
	//
	HttpParser.nextResponse(in);
    }
}
