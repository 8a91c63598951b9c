package arc.mf.client;

import arc.http.HttpInputStream;
import arc.http.HttpOutputStream;
import arc.http.HttpParser;
import arc.http.HttpRequest;
import arc.network.transport.NetworkConnection;
import arc.streams.StreamUtil;
import arc.xml.XmlDoc;
import arc.xml.XmlStringWriter;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/**
 * The client of the server's services. Each service call sends the document
 * &lt;request&gt;&lt;service name="NAME" session="ID"&gt;ARGS&lt;/service&gt;&lt;/request&gt; and reads
 * &lt;response&gt;&lt;result&gt;...&lt;/result&gt;&lt;/response&gt;, or &lt;response&gt;&lt;error&gt;MESSAGE&lt;/error&gt;&lt;/response&gt;
 * when the service fails. Over HTTP and HTTPS each call is a "POST /service"; over TCP/IP each
 * request is framed by a protocol id (16 bits) and a length (32 bits), each reply by a length.
 */
public class ServerClient {

	/**
	 * The TCP/IP protocol ids of a service request: plain, or gzipped (when compressed).
	 */
	private static final int PROTOCOL_SERVICE = 1;
	private static final int PROTOCOL_SERVICE_GZIP = 2;

	/**
	 * The server answered a service call with an error.
	 */
	public static class ExServer extends Exception {
		private String _message;

		public ExServer(String service, String message) {
			super("Service '" + service + "' failed: " + message);
			_message = message;
		}

		/**
		 * The server's message.
		 */
		public String message() {
			return _message;
		}
	}

	/**
	 * One connection to the server, logged on with connect().
	 */
	public static class Connection {
		private static final Pattern ARGS = Pattern.compile("\\s*<args\\s*(/>|>(.*)</args>)\\s*", Pattern.DOTALL);

		private NetworkConnection _nc;
		private TransportType _transport;
		private String _host;
		private HttpInputStream _hin;
		private InputStream _in;
		private OutputStream _out;
		private boolean _compress;
		private String _session;

		Connection(NetworkConnection nc, TransportType transport, String host) throws Throwable {
			_nc = nc;
			_transport = transport;
			_host = host;
			_out = nc.output(-1);
			if (transport == TransportType.TCPIP) {
				_in = nc.input();
			} else {
				_hin = new HttpInputStream(nc.input());
				// The HTTP stream reads ahead, so what follows a reply is read through it.
				_in = _hin.stream();
			}
		}

		/**
		 * When set, requests (and so replies) are sent gzipped.
		 */
		public void setCompression(boolean compress) {
			_compress = compress;
		}

		/**
		 * Logs on, with a domain, user and password, or with a token.
		 */
		public void connect(AuthenticationDetails ad) throws Throwable {
			XmlStringWriter w = new XmlStringWriter();
			if (ad.token() != null) {
				w.add("token", ad.token());
			} else {
				w.add("domain", ad.domain());
				w.add("user", ad.userName());
				w.add("password", ad.password());
			}
			if (ad.application() != null) {
				w.add("app", ad.application());
			}
			_session = execute("logon", w.document()).value("session");
		}

		public XmlDoc.Element execute(String service) throws Throwable {
			return execute(service, null);
		}

		/**
		 * Calls the service with the arguments, a document rooted at &lt;args&gt; or a sequence of
		 * elements, and returns the &lt;result&gt; element of the reply.
		 */
		public XmlDoc.Element execute(String service, String args) throws Throwable {
			XmlStringWriter w = new XmlStringWriter("request");
			w.push("service", new String[] { "name", service, "session", _session });
			String request = w.document().replace("</service>", argsContent(args) + "</service>");
			XmlDoc.Element re = new XmlDoc().parse(call(request));
			XmlDoc.Element error = re.element("error");
			if (error != null) {
				throw new ExServer(service, error.value());
			}
			return re.element("result");
		}

		/**
		 * Calls the service and, after its reply, hands the connection's streams to the handler for
		 * the protocol the service switched to. The connection is finished when the handler
		 * returns.
		 */
		public void executeWithProtocol(String service, String args, NetworkProtocolHandler handler) throws Throwable {
			execute(service, args);
			try {
				handler.handle(_out, _in);
			} finally {
				close(true);
			}
		}

		/**
		 * The size of the socket's send buffer, -1 when unknown.
		 */
		public int sendBufferSize() throws Throwable {
			return _nc.sendBufferSize();
		}

		/**
		 * Logs off and closes.
		 */
		public void close() throws Throwable {
			close(false);
		}

		/**
		 * Closes; when forced, without logging off first.
		 */
		public void close(boolean force) throws Throwable {
			if (_nc == null) {
				return;
			}
			try {
				if (!force && _session != null) {
					execute("logoff");
				}
			} finally {
				_session = null;
				_nc.close();
				_nc = null;
			}
		}

		private static String argsContent(String args) {
			if (args == null) {
				return "";
			}
			Matcher m = ARGS.matcher(args);
			if (!m.matches()) {
				return args;
			}
			return m.group(2) == null ? "" : m.group(2);
		}

		/**
		 * Sends the request document and returns the reply document.
		 */
		private String call(String request) throws Throwable {
			byte[] body = request.getBytes(StandardCharsets.UTF_8);
			if (_compress) {
				body = gzip(body);
			}
			if (_transport == TransportType.TCPIP) {
				DataOutputStream out = new DataOutputStream(_out);
				out.writeShort(_compress ? PROTOCOL_SERVICE_GZIP : PROTOCOL_SERVICE);
				out.writeInt(body.length);
				out.write(body);
				out.flush();
				byte[] reply = new byte[new DataInputStream(_in).readInt()];
				StreamUtil.readFully(_in, reply, 0, reply.length);
				return text(reply, _compress);
			}
			HttpOutputStream out = new HttpOutputStream(_out);
			out.writeLine("POST /service HTTP/1.1");
			out.writeLine("Host: " + _host);
			out.writeLine("Content-Type: text/xml; charset=UTF-8");
			out.writeLine("Content-Length: " + body.length);
			if (_compress) {
				out.writeLine("Content-Encoding: gzip");
			}
			out.writeLine(null);
			out.flush();
			_out.write(body);
			_out.flush();
			HttpRequest reply = HttpParser.nextResponse(_hin);
			byte[] content = new byte[(int) reply.contentLength()];
			StreamUtil.readFully(_in, content, 0, content.length);
			return text(content, "gzip".equalsIgnoreCase(reply.controlValue("Content-Encoding")));
		}

		private static byte[] gzip(byte[] b) throws Throwable {
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			try (GZIPOutputStream gz = new GZIPOutputStream(bos)) {
				gz.write(b);
			}
			return bos.toByteArray();
		}

		private static String text(byte[] b, boolean gzipped) throws Throwable {
			if (gzipped) {
				try (InputStream in = new GZIPInputStream(new ByteArrayInputStream(b))) {
					b = in.readAllBytes();
				}
			}
			return new String(b, StandardCharsets.UTF_8);
		}
	}
}
