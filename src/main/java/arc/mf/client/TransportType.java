package arc.mf.client;

/**
 * The transport of a connection to the server: HTTP, HTTP over TLS, or service documents framed
 * directly on a TCP/IP socket.
 */
public enum TransportType {
	HTTP, HTTPS, TCPIP
}
