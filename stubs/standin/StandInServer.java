package standin;

import arc.dtype.IntegerType;
import arc.dtype.StringType;
import arc.http.HttpCompression;
import arc.http.HttpInputStream;
import arc.http.HttpOutputStream;
import arc.http.HttpParser;
import arc.http.HttpRequest;
import arc.http.message.HttpXmlInputMessage;
import arc.http.response.HttpContentResponse;
import arc.http.response.HttpNotFoundResponse;
import arc.io.NetworkDataBuffer;
import arc.mf.client.NetworkProtocolHandler;
import arc.network.protocol.ProtocolDemuxer;
import arc.network.protocol.ProtocolHandler;
import arc.network.protocol.ProtocolRegistry;
import arc.network.protocol.ProtocolStatisticsMonitor;
import arc.network.transport.DestinationEndPoint;
import arc.network.transport.NetworkConnection;
import arc.network.transport.tcp.TcpDestinationEndPoint;
import arc.network.transport.tcp.TcpNetworkConnection;
import arc.network.transport.tcp.TcpTransportLayer;
import arc.streams.LongInputStream;
import arc.streams.SizedInputStream;
import arc.utils.CommandLineArguments;
import arc.xml.XmlDoc;
import arc.xml.XmlStringWriter;
import arc.xml.XmlWriter;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.Principal;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;
import javax.security.auth.x500.X500Principal;

/**
 * A plain stand-in for the server that the client (arc.mf.client) talks to; it is not part of the
 * product. It listens on the loopback address over HTTP, HTTPS and TCP/IP, speaks the client's wire
 * format (see ServerClient), and computes every answer from its data folder, its settings file
 * (stubs/stand-in-settings.xml) and the request. Services are added with addService.
 */
public class StandInServer {

	/**
	 * A service: reads its arguments (the children of the request's service element) and writes
	 * the children of the reply's result element.
	 */
	public interface Service {
		void execute(Call call, XmlDoc.Element args, XmlWriter w) throws Throwable;
	}

	/**
	 * A failed service; the client receives the message.
	 */
	public static class ExService extends Exception {
		public ExService(String message) {
			super(message);
		}
	}

	/**
	 * One service call: the logged-on user, if any, and, after the reply, the protocol the
	 * connection switches to.
	 */
	public static class Call {
		private Session _session;
		private SSLSocket _tls;
		private NetworkProtocolHandler _protocol;

		public String domain() {
			return _session.domain;
		}

		public XmlDoc.Element user() {
			return _session.user;
		}

		/**
		 * After the reply, the connection's streams go to the handler, and the connection ends
		 * when it returns.
		 */
		public void setProtocol(NetworkProtocolHandler protocol) {
			_protocol = protocol;
		}
	}

	private static class Session {
		String domain;
		XmlDoc.Element user;
	}

	/**
	 * TCP/IP protocol ids of a service request (plain and gzipped), as the client sends them.
	 */
	private static final int PROTOCOL_SERVICE = 1;
	private static final int PROTOCOL_SERVICE_GZIP = 2;

	private File _data;
	private XmlDoc.Element _settings;
	private Map<String, Service> _services = new ConcurrentHashMap<String, Service>();
	private Set<String> _noLogon = new HashSet<String>();
	private Map<String, Session> _sessions = new ConcurrentHashMap<String, Session>();
	private List<DestinationEndPoint> _endPoints = new ArrayList<DestinationEndPoint>();
	private Map<NetworkConnection, SSLSocket> _tls = new ConcurrentHashMap<NetworkConnection, SSLSocket>();
	private ProtocolRegistry _protocols = new ProtocolRegistry();
	private ProtocolStatisticsMonitor _stats;
	private SecureRandom _random = new SecureRandom();

	public StandInServer(File data, File settings) throws Throwable {
		_data = data;
		XmlDoc doc = new XmlDoc();
		doc.setIgnoreWhiteSpace(true);
		_settings = doc.parse(Files.readString(settings.toPath()));
		addService("logon", false, this::logon);
		addService("logoff", true, (call, args, w) -> _sessions.values().remove(call._session));
		new AssetServices(this).register();
		new LoginServices(this).register();
		new TransmitService(this).register();
		_protocols.addProtocol(PROTOCOL_SERVICE, new ServiceProtocol(false));
		_protocols.addProtocol(PROTOCOL_SERVICE_GZIP, new ServiceProtocol(true));
		_stats = new ProtocolStatisticsMonitor(_protocols);
	}

	public File data() {
		return _data;
	}

	public XmlDoc.Element settings() {
		return _settings;
	}

	/**
	 * Adds a service; one that needs a logon fails without a valid session.
	 */
	public void addService(String name, boolean needsLogon, Service s) {
		_services.put(name, s);
		if (!needsLogon) {
			_noLogon.add(name);
		}
	}

	/**
	 * Listens for HTTP, or HTTPS when a TLS context is given; port 0 picks a free port. Returns
	 * the port.
	 */
	public int listenHttp(int port, SSLContext sctx) throws Throwable {
		return listen(port, sctx, true);
	}

	/**
	 * Listens for service documents framed on TCP/IP. Returns the port.
	 */
	public int listenTcp(int port) throws Throwable {
		return listen(port, null, false);
	}

	public synchronized void stop() throws Throwable {
		for (DestinationEndPoint ep : _endPoints) {
			ep.close();
		}
		_endPoints.clear();
	}

	private synchronized int listen(int port, SSLContext sctx, boolean http) throws Throwable {
		DestinationEndPoint ep;
		if (sctx == null) {
			ep = TcpTransportLayer.INSTANCE.createDestination(InetAddress.getLoopbackAddress(), port, false, -1, null);
		} else {
			// HTTPS asks for, but does not need, a client certificate; certificate logon reads it.
			SSLServerSocket ss = (SSLServerSocket) sctx.getServerSocketFactory().createServerSocket(port,
					TcpTransportLayer.DEFAULT_BACKLOG, InetAddress.getLoopbackAddress());
			ss.setReuseAddress(true);
			ss.setWantClientAuth(true);
			ep = new TcpDestinationEndPoint(ss) {
				public NetworkConnection accept() throws Throwable {
					Socket s = ss.accept();
					NetworkConnection nc = new TcpNetworkConnection(s, s.getInetAddress(), s.getPort());
					_tls.put(nc, (SSLSocket) s);
					return nc;
				}
			};
		}
		_endPoints.add(ep);
		Thread t = new Thread(() -> {
			while (true) {
				NetworkConnection nc;
				try {
					nc = ep.accept();
				} catch (Throwable e) {
					return; // Stopped.
				}
				Thread ct = new Thread(() -> serve(nc, ep.port(), http), "stand-in connection");
				ct.setDaemon(true);
				ct.start();
			}
		}, "stand-in listener " + ep.port());
		t.setDaemon(true);
		t.start();
		return ep.port();
	}

	private void serve(NetworkConnection nc, int port, boolean http) {
		try {
			if (http) {
				serveHttp(nc, port);
			} else {
				ProtocolDemuxer pd = new ProtocolDemuxer(nc.input(), nc.output(-1), _protocols, _stats);
				while (pd.readNextMessage()) {
				}
			}
		} catch (Throwable t) {
			// The client went away or spoke something else: the connection ends.
		} finally {
			_tls.remove(nc);
			try {
				nc.close();
			} catch (Throwable t) {
			}
		}
	}

	private void serveHttp(NetworkConnection nc, int port) throws Throwable {
		HttpInputStream hs = new HttpInputStream(nc.input());
		HttpOutputStream out = new HttpOutputStream(nc.output(-1));
		HttpRequest r;
		while ((r = HttpParser.nextRequest(0, port, hs)) != null) {
			if (!"POST".equals(r.method()) || !r.path().endsWith("/service")) {
				r.discard();
				new HttpNotFoundResponse(r.uri()).write(out);
				continue;
			}
			boolean gzip = "gzip".equalsIgnoreCase(r.controlValue("Content-Encoding"));
			byte[] body = r.content().readAllBytes();
			if (gzip) {
				body = new GZIPInputStream(new ByteArrayInputStream(body)).readAllBytes();
			}
			HttpXmlInputMessage msg = new HttpXmlInputMessage(
					new SizedInputStream(new ByteArrayInputStream(body), body.length), r, r.contentEncoding());
			String enc = r.contentEncoding() == null ? "UTF-8" : r.contentEncoding();
			Call call = new Call();
			call._tls = _tls.get(nc);
			byte[] reply = execute(new String(msg.next().stream().readAllBytes(), enc), call).getBytes(StandardCharsets.UTF_8);
			if (gzip) {
				reply = gzip(reply);
			}
			LongInputStream content = new SizedInputStream(new ByteArrayInputStream(reply), reply.length);
			HttpContentResponse resp = new HttpContentResponse(content, "text/xml; charset=UTF-8");
			if (gzip) {
				resp.setCompression(HttpCompression.GZIP);
			}
			resp.write(out);
			if (call._protocol != null) {
				call._protocol.handle(nc.output(-1), hs.stream());
				return;
			}
		}
	}

	/**
	 * A service request framed on TCP/IP: a 32-bit length and the document, after the protocol id
	 * that the demultiplexer has read. The reply is a 32-bit length and the document.
	 */
	private class ServiceProtocol implements ProtocolHandler {
		private boolean _gzip;

		ServiceProtocol(boolean gzip) {
			_gzip = gzip;
		}

		public String protocolName() {
			return _gzip ? "service-gzip" : "service";
		}

		public boolean readNextMessage(InputStream is, OutputStream os, NetworkDataBuffer buffer) throws Throwable {
			byte[] body = new byte[new DataInputStream(is).readInt()];
			new DataInputStream(is).readFully(body);
			if (_gzip) {
				body = new GZIPInputStream(new ByteArrayInputStream(body)).readAllBytes();
			}
			Call call = new Call();
			byte[] reply = execute(new String(body, StandardCharsets.UTF_8), call).getBytes(StandardCharsets.UTF_8);
			if (_gzip) {
				reply = gzip(reply);
			}
			DataOutputStream out = new DataOutputStream(os);
			out.writeInt(reply.length);
			out.write(reply);
			out.flush();
			if (call._protocol != null) {
				call._protocol.handle(os, is);
				return false;
			}
			return true;
		}
	}

	/**
	 * Runs the request document's service and returns the reply document.
	 */
	String execute(String request, Call call) throws Throwable {
		XmlStringWriter w = new XmlStringWriter("response");
		try {
			XmlDoc.Element se = new XmlDoc().parse(request).element("service");
			String name = se.value("@name");
			Service s = _services.get(name);
			if (s == null) {
				throw new ExService("Service '" + name + "' does not exist");
			}
			if (!_noLogon.contains(name)) {
				call._session = _sessions.get(String.valueOf(se.value("@session")));
				if (call._session == null) {
					throw new ExService("Not logged on: the session is missing or has ended");
				}
			}
			XmlStringWriter rw = new XmlStringWriter("result");
			s.execute(call, se, rw);
			return "<response>" + rw.document() + "</response>";
		} catch (Throwable t) {
			w.add("error", t instanceof ExService ? t.getMessage() : t.toString());
			return w.document();
		}
	}

	/**
	 * Checks a domain, user and password, or a token, against the settings' users and opens a
	 * session. With neither user nor token, the user is the one of the domain whose certificate
	 * names the subject of the client certificate of the HTTPS connection.
	 */
	private void logon(Call call, XmlDoc.Element args, XmlWriter w) throws Throwable {
		String token = args.value("token");
		Principal peer = null;
		if (token == null && args.value("user") == null && call._tls != null) {
			try {
				peer = call._tls.getSession().getPeerPrincipal();
			} catch (SSLPeerUnverifiedException e) {
				// No client certificate.
			}
		}
		Session s = null;
		for (XmlDoc.Element d : _settings.elements()) {
			if (!d.name().equals("domain")) {
				continue;
			}
			for (XmlDoc.Element u : d.elements()) {
				if (!u.name().equals("user")) {
					continue;
				}
				boolean match = token != null ? token.equals(u.value("@token"))
						: d.value("@name").equals(args.value("domain")) && (peer != null
								? u.value("@certificate") != null && peer.equals(new X500Principal(u.value("@certificate")))
								: u.value("@name").equals(args.value("user")) && u.value("@password").equals(args.value("password")));
				if (match) {
					s = new Session();
					s.domain = d.value("@name");
					s.user = u;
				}
			}
		}
		if (s == null) {
			throw new ExService("Authentication failure: " + (token != null ? "invalid token" : "invalid domain, user or password"));
		}
		byte[] id = new byte[16];
		_random.nextBytes(id);
		String sid = new java.math.BigInteger(1, id).toString(16);
		_sessions.put(sid, s);
		w.add("session", sid);
	}

	private static byte[] gzip(byte[] b) throws Throwable {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		try (GZIPOutputStream gz = new GZIPOutputStream(bos)) {
			gz.write(b);
		}
		return bos.toByteArray();
	}

	/**
	 * A TLS context whose identity is the first key of the key store file. It accepts any client
	 * certificate: logon decides who it names.
	 */
	public static SSLContext sslContext(File keyStore, String password) throws Throwable {
		KeyStore ks = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(keyStore)) {
			ks.load(in, password.toCharArray());
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(ks, password.toCharArray());
		SSLContext sc = SSLContext.getInstance("TLS");
		sc.init(kmf.getKeyManagers(), new TrustManager[] { new X509TrustManager() {
			public void checkClientTrusted(X509Certificate[] chain, String authType) {
			}

			public void checkServerTrusted(X509Certificate[] chain, String authType) {
			}

			public X509Certificate[] getAcceptedIssuers() {
				return new X509Certificate[0];
			}
		} }, null);
		return sc;
	}

	public static void main(String[] args) throws Throwable {
		CommandLineArguments cas = new CommandLineArguments();
		cas.declareHelpSwitch("help", "Display command help");
		cas.declareOption("data", StringType.DEFAULT, "The data folder: each top-level folder is a mount.", true);
		cas.declareOption("settings", StringType.DEFAULT, "The settings file (users, stores, recall rate).", true);
		cas.declareOption("http-port", IntegerType.POSITIVE, "HTTP port (0 picks a free one).");
		cas.declareOption("https-port", IntegerType.POSITIVE, "HTTPS port (0 picks a free one); needs -keystore.");
		cas.declareOption("tcp-port", IntegerType.POSITIVE, "TCP/IP port (0 picks a free one).");
		cas.declareOption("keystore", StringType.DEFAULT, "PKCS12 key store holding the HTTPS key and certificate.");
		cas.declareOption("keystore-password", StringType.DEFAULT, "Password of the key store.");
		cas.load(args);
		if (cas.hasSwitch("help")) {
			cas.displayUsage("stand-in-server", System.out);
			return;
		}
		StandInServer s = new StandInServer(new File(cas.optionValue("data")), new File(cas.optionValue("settings")));
		if (cas.optionValue("http-port") != null) {
			System.out.println("http: " + s.listenHttp(cas.optionIntValue("http-port", 0), null));
		}
		if (cas.optionValue("https-port") != null) {
			SSLContext sc = sslContext(new File(cas.optionValue("keystore")), cas.optionValue("keystore-password"));
			System.out.println("https: " + s.listenHttp(cas.optionIntValue("https-port", 0), sc));
		}
		if (cas.optionValue("tcp-port") != null) {
			System.out.println("tcpip: " + s.listenTcp(cas.optionIntValue("tcp-port", 0)));
		}
		Thread.currentThread().join();
	}
}
