/*
 * Runs RestClient against a JDK HttpServer on the loop-back address, whose single handler records
 * the method, headers and body of each request in static fields and answers according to the path.
 * Each test makes calls and then checks both what the server saw, through those fields, and what
 * the client reports: status, failure flag, parsed response element and headers. The path chooses
 * the reply: /xml echoes into an XML element, /json and /array answer in JSON, /raw in plain text,
 * /auth checks Basic credentials, /gone answers 522 and anything else 404.
 */
package arc.http.rest;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import arc.http.HttpAuthType;
import arc.http.HttpStatus;
import arc.http.HttpVerb;
import arc.xml.XmlDoc;

/**
 * Calls a local JDK HTTP server that records each request and answers from what it received.
 */
class RestClientTest {

    /**
     * Started once for the class on port 0 so the system picks a free port, which url reads back.
     */
    private static HttpServer _server;
    /**
     * Written on the server's thread and read on the test thread after each call returns; each
     * request overwrites the previous values.
     */
    private static volatile String _method;
    private static volatile Headers _headers;
    private static volatile byte[] _body;
    /**
     * Counts handled requests so a test can check that a call never reached the server.
     */
    private static volatile int _count;

    @BeforeAll
    static void start() throws Exception {
        _server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        _server.createContext("/", RestClientTest::handle);
        _server.start();
    }

    @AfterAll
    static void stop() {
        _server.stop(0);
    }

    private static void handle(HttpExchange ex) throws java.io.IOException {
        _headers = ex.getRequestHeaders();
        _body = ex.getRequestBody().readAllBytes();
        _count++;
        // The effective method honours X-HTTP-Method-Override, while _method records the verb
        // actually sent, so a PATCH sent as POST is answered as PATCH but recorded as POST.
        String override = _headers.getFirst("X-HTTP-Method-Override");
        String method = override != null ? override : ex.getRequestMethod();
        _method = ex.getRequestMethod();
        String text = new String(_body, UTF_8);
        int status = 200;
        String reply;
        // HEAD, DELETE and OPTIONS on /xml answer with no body, the -1 telling sendResponseHeaders
        // there is none; every other request falls through to the path switch.
        switch (method + " " + ex.getRequestURI().getPath()) {
            case "HEAD /xml": ex.sendResponseHeaders(200, -1); ex.close(); return;
            case "DELETE /xml": ex.sendResponseHeaders(204, -1); ex.close(); return;
            case "OPTIONS /xml":
                ex.getResponseHeaders().add("Allow", "GET, HEAD, OPTIONS, DELETE, POST, PUT, PATCH");
                ex.sendResponseHeaders(200, -1);
                ex.close();
                return;
            default:
        }
        switch (ex.getRequestURI().getPath()) {
            case "/xml":
                XmlDoc.Element e = new XmlDoc.Element("echo");
                e.setAttribute("method", method);
                e.add(new XmlDoc.Element("body", text));
                reply = e.toString();
                break;
            // The JSON replies report the effective method and the byte length of the request
            // body.
            case "/json": reply = "{\"method\":\"" + method + "\",\"length\":" + _body.length + "}"; break;
            // The leading space and newline make the client skip white space before the array.
            case "/array": reply = " \n[{\"method\":\"" + method + "\"},{\"length\":" + _body.length + "}]"; break;
            case "/raw": reply = method + " " + text; break;
            case "/auth":
                // The expected value is built from the UTF-8 bytes of the credentials, so the
                // non-ASCII password only matches if the client encodes it as UTF-8.
                String expected = "Basic " + Base64.getEncoder().encodeToString("anne:pässword".getBytes(UTF_8));
                boolean ok = expected.equals(_headers.getFirst("Authorization"));
                status = ok ? 200 : 401;
                reply = ok ? "<user>anne</user>" : "<error>bad credentials</error>";
                break;
            // 522 lies in the 5xx range, which the client classifies as a server error.
            case "/gone": status = 522; reply = "gone away"; break;
            default: status = 404; reply = "<error>no resource " + ex.getRequestURI().getPath() + "</error>";
        }
        byte[] b = reply.getBytes(UTF_8);
        // The length given is that of the UTF-8 bytes, not of the string.
        ex.sendResponseHeaders(status, b.length);
        ex.getResponseBody().write(b);
        ex.close();
    }

    private static URL url(String path) throws Exception {
        return new URL("http://127.0.0.1:" + _server.getAddress().getPort() + path);
    }

    /**
     * Builds a payload element from name, value pairs, each pair becoming one child element with
     * that text.
     */
    private static XmlDoc.Element payload(String... nameValues) {
        XmlDoc.Element p = new XmlDoc.Element("payload");
        for (int i = 0; i < nameValues.length; i += 2) {
            p.add(new XmlDoc.Element(nameValues[i], nameValues[i + 1]));
        }
        return p;
    }

    @Test
    void readDeleteAndProbe() throws Throwable {
        RestClient rc = new RestClient(url("/xml"));
        // Custom headers are sent along with the request.
        rc.setCustomHeaders(Map.of("X-Trace", "7"));
        rc.get();
        assertEquals("GET", _method);
        // With the default formats the client asks for XML in UTF-8.
        assertEquals("application/xml", _headers.getFirst("Accept"));
        assertEquals("UTF-8", _headers.getFirst("Accept-Charset"));
        assertEquals("7", _headers.getFirst("X-Trace"));
        assertFalse(rc.failed());
        assertEquals("200", rc.status().toIntegerString());
        assertEquals("GET", rc.response().value("@method"));

        // A 204 reply leaves no response element.
        rc.delete();
        assertEquals("DELETE", _method);
        assertEquals("204", rc.status().toIntegerString());
        assertNull(rc.response());

        // A null URL falls back to the one the client was built with, which is why HEAD reaches
        // /xml and succeeds.
        rc.head(null);
        assertEquals("HEAD", _method);
        assertFalse(rc.failed());
        assertNull(rc.response());

        // OPTIONS exposes the reply headers as lists of values per name.
        rc.options(url("/xml"));
        assertEquals("OPTIONS", _method);
        assertTrue(rc.responseHeaders().get("Allow").get(0).contains("PATCH"));
    }

    @Test
    void sendDocuments() throws Throwable {
        // XML: a payload with one child sends only that child, as UTF-8 whatever the platform charset.
        RestClient rc = new RestClient(url("/xml"));
        rc.setPayload(payload("name", "café"));
        rc.post();
        assertEquals("POST", _method);
        assertEquals("application/xml; charset=utf-8", _headers.getFirst("Content-Type"));
        assertArrayEquals("<name>café</name>".getBytes(UTF_8), _body);
        // The server wraps the received text in a body element, which the client parses back.
        assertEquals("<name>café</name>", rc.response().value("body"));

        // JSON: PATCH goes out as POST with the override header.
        rc = new RestClient(url("/json")).setTransmitResponseFormat(RestCallFormat.JSON).setJsonResponseElement("result");
        // Two children become fields of one JSON object rather than a single child being sent
        // alone.
        rc.setPayload(payload("a", "1", "name", "é"));
        rc.patch();
        assertEquals("POST", _method);
        assertEquals("PATCH", _headers.getFirst("X-HTTP-Method-Override"));
        assertEquals("application/json", _headers.getFirst("Accept"));
        JSONObject sent = new JSONObject(new String(_body, UTF_8));
        assertEquals(1, sent.getInt("a"));
        assertEquals("é", sent.getString("name"));
        // The reply object is wrapped in an element named by setJsonResponseElement, its fields
        // becoming child elements.
        assertEquals("result", rc.response().name());
        assertEquals("PATCH", rc.response().value("method"));
        assertEquals(Integer.toString(_body.length), rc.response().value("length"));

        // RAW: a string, then a stream; the reply comes back in CDATA with any markup intact.
        rc = new RestClient(url("/raw")).setTransmitResponseFormat(RestCallFormat.RAW);
        rc.setPayloadValue("x<y & é").put();
        assertEquals("*/*; charset=utf-8", _headers.getFirst("Content-Type"));
        assertEquals("*/*", _headers.getFirst("Accept"));
        // A raw reply is marked with raw="true" and its text kept as the element value.
        assertEquals("true", rc.response().value("@raw"));
        assertEquals("PUT x<y & é", rc.response().value());
        // Clearing the value and setting a stream sends the stream's bytes instead.
        rc.setPayloadValue(null).setPayloadInputStream(new ByteArrayInputStream("streamed".getBytes(UTF_8))).post();
        assertEquals("POST streamed", rc.response().value());
    }

    @Test
    void submitForms() throws Throwable {
        // FORM sends multipart/form-data: each payload child becomes a field and the stream
        // becomes a file part named file with the filename from setPayloadFilename.
        RestClient rc = new RestClient(url("/xml")).setTransmitFormat(RestCallFormat.FORM);
        rc.setPayload(payload("title", "Été", "n", "2"));
        rc.setPayloadFilename("notes.txt").setPayloadInputStream(new ByteArrayInputStream("line 1\r\nline 2".getBytes(UTF_8)));
        rc.post();
        assertFalse(rc.failed());
        Map<String, String> parts = multipart();
        assertEquals(Map.of("title", "Été", "n", "2", "file:notes.txt", "line 1\r\nline 2"), parts);

        // XFORM sends the children URL-encoded, with & and = escaped and é as its UTF-8 bytes
        // %C3%A9.
        rc = new RestClient(url("/xml")).setTransmitFormat(RestCallFormat.XFORM);
        rc.setPayload(payload("q", "a&b=c", "who", "é"));
        rc.put();
        assertEquals("PUT", _method);
        assertEquals("application/x-www-form-urlencoded; charset=utf-8", _headers.getFirst("Content-Type"));
        String body = new String(_body, UTF_8);
        assertEquals("q=a%26b%3Dc&who=%C3%A9", body);
    }

    /** Parses the last multipart body: field name to value, file parts as name:filename. */
    private static Map<String, String> multipart() {
        String ct = _headers.getFirst("Content-Type");
        assertTrue(ct.startsWith("multipart/form-data; boundary="));
        // 9 is the length of "boundary=", so the rest of the header is taken as the boundary.
        String boundary = ct.substring(ct.indexOf("boundary=") + 9);
        Map<String, String> parts = new LinkedHashMap<>();
        // Splitting on the delimiter also yields the empty text before the first part and the
        // closing "--" piece; neither has a blank line after headers, so both are skipped.
        for (String part : new String(_body, UTF_8).split(Pattern.quote("--" + boundary))) {
            int i = part.indexOf("\r\n\r\n");
            if (i < 0) {
                continue;
            }
            Matcher m = Pattern.compile("name=\"([^\"]*)\"(; filename=\"([^\"]*)\")?").matcher(part.substring(0, i));
            assertTrue(m.find());
            // Content runs from after the blank line to two characters before the end, dropping
            // the CRLF that precedes the next delimiter.
            parts.put(m.group(3) == null ? m.group(1) : m.group(1) + ":" + m.group(3), part.substring(i + 4, part.length() - 2));
        }
        return parts;
    }

    @Test
    void authenticate() throws Throwable {
        RestClient rc = new RestClient(url("/auth")).setAuthType(HttpAuthType.BASIC).setAuthUsername("anne").setAuthPassword("pässword");
        rc.get();
        assertFalse(rc.failed());
        assertEquals("anne", rc.response().value());

        // Wrong credentials give 401 and a failed call, yet the error body is still parsed as the
        // response.
        rc.setAuthPassword("wrong").get();
        assertTrue(rc.failed());
        assertEquals("401", rc.status().toIntegerString());
        assertEquals("bad credentials", rc.response().value());

        // OAUTH is refused before any request is sent, as the unchanged count shows.
        int count = _count;
        rc.setAuthType(HttpAuthType.OAUTH);
        Exception e = assertThrows(Exception.class, rc::get);
        assertEquals("OAuth not currently implemented.", e.getMessage());
        assertEquals(count, _count);
    }

    @Test
    void jsonReplies() throws Throwable {
        // An array with white space before the '['.
        RestClient rc = new RestClient(url("/array")).setResponseFormat(RestCallFormat.JSON).setJsonArrayElement("item");
        rc.get();
        assertEquals("response", rc.response().name());
        List<XmlDoc.Element> items = rc.response().elements("item");
        assertEquals(2, items.size());
        assertEquals("GET", items.get(0).value("method"));
        // The GET sent no body, so the server reports a length of 0.
        assertEquals("0", items.get(1).value("length"));
    }

    @Test
    void nullResponseFormatTakesAnything() throws Throwable {
        RestClient rc = new RestClient(url("/raw")).setResponseFormat(null);
        rc.get();
        assertEquals("*/*", _headers.getFirst("Accept"));
        assertEquals("GET", rc.response().value());
    }

    @Test
    void failures() throws Throwable {
        RestClient rc = new RestClient(url("/missing"));
        rc.get();
        assertTrue(rc.failed());
        assertEquals("404", rc.status().toIntegerString());
        assertEquals(HttpStatus.Series.CLIENT_ERROR, rc.status().series());
        assertEquals("no resource /missing", rc.response().value());
        // With the default error action raiseExceptions does not throw even though the call
        // failed.
        rc.raiseExceptions(HttpVerb.GET);

        rc.setOnErrorAction(RestClient.OnErrorAction.EXCEPTION);
        RestHostException e = assertThrows(RestHostException.class, () -> rc.raiseExceptions(HttpVerb.GET));
        // The message names protocol, verb, status text with code, and series.
        assertTrue(e.getMessage().contains("Protocol HTTP, Verb GET, Response Not found(404) [CLIENT_ERROR]"), e.getMessage());

        // A code that no table lists still classifies.
        rc.setResponseFormat(RestCallFormat.RAW).get(url("/gone"));
        assertTrue(rc.failed());
        assertEquals(HttpStatus.Series.SERVER_ERROR, rc.status().series());
        assertEquals("gone away", rc.response().value());
        // A later successful call clears the failed state, so raiseExceptions no longer throws.
        rc.get(url("/raw"));
        assertFalse(rc.failed());
        rc.raiseExceptions(HttpVerb.GET);

        // Each of these is refused before any request: no URL, FORM with no payload, and XFORM
        // with both a payload and a stream.
        int count = _count;
        assertThrows(RestClientException.class, () -> new RestClient().get());
        assertThrows(RestClientException.class, () -> new RestClient(url("/xml")).setTransmitFormat(RestCallFormat.FORM).post());
        assertThrows(RestClientException.class, () -> new RestClient(url("/xml")).setTransmitFormat(RestCallFormat.XFORM)
                .setPayload(payload("a", "b")).setPayloadInputStream(new ByteArrayInputStream(new byte[1])).post());
        assertEquals(count, _count);
    }

    @Test
    void formatNames() {
        // fromString ignores case and returns null for an unknown name.
        assertEquals(RestCallFormat.JSON, RestCallFormat.fromString("Json"));
        assertEquals(RestCallFormat.XFORM, RestCallFormat.fromString("XFORM"));
        assertNull(RestCallFormat.fromString("csv"));
    }
}
