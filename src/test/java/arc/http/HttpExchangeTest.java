/*
 * Drives the HTTP parser and response classes over a real loop-back TCP connection, with one side
 * acting as server on its own thread and the other as client on the test thread. exchange accepts
 * one connection, gives each side an HttpInputStream and HttpOutputStream over its socket, waits
 * for the server to finish and rethrows a failure, preferring the server's. Tests write raw
 * request text and check how HttpParser reads it, write the response classes and check how a
 * client-side parse reads them, and route a multipart service call through HttpXmlInputMessage.
 */
package arc.http;

import arc.http.message.HttpXmlInputMessage;
import arc.http.response.HttpContentResponse;
import arc.http.response.HttpErrorResponse;
import arc.http.response.HttpNotFoundResponse;
import arc.http.response.HttpOptionsResponse;
import arc.http.response.HttpRedirectResponse;
import arc.http.response.HttpStatusResponse;
import arc.http.response.HttpTemporaryRedirectResponse;
import arc.message.Packet;
import arc.streams.StringInputStream;
import arc.streams.generator.OutputStreamGenerator;
import org.junit.jupiter.api.Test;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import static org.junit.jupiter.api.Assertions.*;

/**
 * Requests and responses exchanged over real loop-back sockets.
 */
class HttpExchangeTest {

    /**
     * One end of an exchange; the socket is passed so a side can half-close it.
     */
    interface Side {
        void run(HttpInputStream in, HttpOutputStream out, Socket s) throws Throwable;
    }

    /**
     * Runs the server side on an accepted loop-back connection while the client side runs here.
     */
    static void exchange(Side server, Side client) throws Throwable {
        // Port 0 lets the system pick a free port, and a backlog of one is enough for the single
        // connection.
        try (ServerSocket ss = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            // Completes with null on success or with the server's throwable, carrying the server
            // thread's outcome back to the test thread.
            CompletableFuture<Throwable> done = new CompletableFuture<>();
            new Thread(() -> {
                // Closing the accepted socket when the server side returns lets the client reach
                // end of stream.
                try (Socket s = ss.accept()) {
                    server.run(new HttpInputStream(s.getInputStream()), new HttpOutputStream(s.getOutputStream()), s);
                    done.complete(null);
                } catch (Throwable t) {
                    done.complete(t);
                }
            }).start();
            Throwable ct = null;
            try (Socket c = new Socket(InetAddress.getLoopbackAddress(), ss.getLocalPort())) {
                client.run(new HttpInputStream(c.getInputStream()), new HttpOutputStream(c.getOutputStream()), c);
            } catch (Throwable t) {
                // The client failure is held rather than thrown so the server's outcome is still
                // collected first.
                ct = t;
            }
            // a failure of the server side explains the client's
            Throwable t = done.get(20, TimeUnit.SECONDS);
            if (t != null || ct != null) throw (t != null) ? t : ct;
        }
    }

    /**
     * Reads the whole remaining body of a parsed request or response as UTF-8 text.
     */
    static String text(HttpRequest m) throws Throwable {
        return new String(m.content().readAllBytes(), StandardCharsets.UTF_8);
    }

    @Test
    void readRequestsThenAnswer() throws Throwable {
        exchange((in, out, s) -> {
            HttpRequest rq = HttpParser.nextRequest(1, 80, in);
            assertEquals("POST", rq.method());
            // uri keeps the query and the escaped form's decoded space, while path drops the
            // query.
            assertEquals("/svc/a b?x=1&y=two", rq.uri());
            assertEquals("/svc/a b", rq.path());
            assertEquals("two", rq.variableValue("y"));
            // Header names are matched without regard to case.
            assertEquals("127.0.0.1", rq.controlValue("host"));
            // The charset parameter of Content-Type becomes the content encoding.
            assertEquals("ISO-8859-1", rq.contentEncoding());
            assertTrue(rq.hasChunkedInput());
            // The chunked body joins the 5-byte and 7-byte chunks, dropping the chunk extension
            // and the trailer line.
            assertEquals("hello, world", text(rq));

            // HTTP/1.0 allows a request with no header lines
            HttpRequest rq2 = HttpParser.nextRequest(1, 80, in);
            assertEquals("/next", rq2.uri());
            assertTrue(rq2.controlKeys().isEmpty());
            assertTrue(rq2.controls().isEmpty());
            assertEquals(0, rq2.content().length());
            // After the client has shut down its output, a further read returns null instead of
            // throwing.
            assertNull(HttpParser.nextRequest(1, 80, in));

            new HttpContentResponse("got it \u00e9", "text/plain").write(out);
        }, (in, out, s) -> {
            out.writeLine("POST /svc/a%20b?x=1&y=two HTTP/1.1");
            out.writeLine("Host: 127.0.0.1");
            out.writeLine("Transfer-Encoding: chunked");
            out.writeLine("Content-Type: text/plain; charset=ISO-8859-1");
            // A null line writes the blank line that ends the header block.
            out.writeLine(null);
            out.write("5\r\nhello\r\n7;ext=1\r\n, world\r\n0\r\nTrailer: x\r\n\r\n");
            // The CRLF before the second request checks that blank lines between requests are
            // skipped.
            out.write("\r\nGET /next HTTP/1.0\r\n\r\n");
            out.flush();
            // Half-closing lets the server reach end of input while the client can still read the
            // reply.
            s.shutdownOutput();

            HttpRequest rs = HttpParser.nextResponse(in);
            assertEquals("UTF-8", rs.contentEncoding());
            // "got it " is 7 bytes and the é takes 2 in UTF-8, giving a length of 9.
            assertEquals("9", rs.controlValue("Content-Length"));
            assertEquals("got it \u00e9", text(rs));
        });
    }

    @Test
    void responsesAsReadByAClient() throws Throwable {
        exchange((in, out, s) -> {
            HttpRequest rq = HttpParser.nextRequest(1, 80, in);
            // Called on the class, so the identity is not tied to one response; it shows up as
            // Server: test/1.
            HttpResponse.setServerIdentity("test", "1");

            // A generator of length -1 makes the response go out chunked with no Content-Length,
            // and its checksum 0xabc is sent in the x-arc-content-csum header as upper-case hex,
            // ABC.
            HttpContentResponse chunked = new HttpContentResponse(new OutputStreamGenerator() {
                public long length() { return -1; }
                public Long checkSum() { return 0xabcL; }
                public String type() { return "text/plain"; }
                public void output(OutputStream o) throws Throwable {
                    o.write("first,".getBytes());
                    o.write("second".getBytes());
                }
                public void close() {}
            }, "text/plain");
            chunked.setCacheable(false);
            HttpCookie c = new HttpCookie(HttpCookie.MY_COOKIE_NAME);
            c.add("user", "ann");
            chunked.cookie().add(c);
            chunked.write(out);

            // The error body escapes markup in the path, and the client parse turns the 500 into
            // an Http.ExError whose message holds status, escaped path and exception text.
            new HttpErrorResponse(HttpResponse.STATUS_INTERNAL_SERVER_ERROR, "/x<y>", new IllegalStateException("boom")).write(out);
            new HttpNotFoundResponse("/missing").write(out);
            // A 407 is raised on the client as its own exception class.
            new HttpStatusResponse(HttpResponse.STATUS_PROXY_AUTHENTICATION_REQUIRED).write(out);
            new HttpRedirectResponse("/moved").write(out);
            new HttpTemporaryRedirectResponse("/elsewhere").write(out);
            // The options reply is built from the request read above, so its Allow-Origin echoes
            // that request's Origin.
            new HttpOptionsResponse(rq, null, new String[] {"X-A"}).write(out);
        }, (in, out, s) -> {
            out.write("OPTIONS /svc HTTP/1.1\r\nOrigin: http://a.test\r\nAccess-Control-Request-Headers: X-A, X-B\r\n\r\n");
            out.flush();

            HttpRequest rs = HttpParser.nextResponse(in);
            assertTrue(rs.hasChunkedInput());
            assertNull(rs.controlValue("Content-Length"));
            assertEquals("ABC", rs.controlValue("x-arc-content-csum"));
            assertEquals("no-cache", rs.controlValue("Pragma"));
            assertEquals("test/1", rs.controlValue("Server"));
            assertTrue(rs.controlValue("Date").endsWith(" GMT"));
            assertTrue(rs.controlValue("Set-Cookie").startsWith(HttpCookie.MY_COOKIE_NAME + "=user_007cann; Version=1"));
            assertEquals("first,second", text(rs));

            // Each nextResponse call reads the next response on the same stream, in the order the
            // server wrote them.
            Http.ExError e = assertThrows(Http.ExError.class, () -> HttpParser.nextResponse(in));
            assertTrue(e.getMessage().startsWith("HTTP 500 "), e.getMessage());
            assertTrue(e.getMessage().contains("/x&lt;y&gt;"));
            assertTrue(e.getMessage().contains("java.lang.IllegalStateException: boom"));
            assertTrue(assertThrows(Http.ExError.class, () -> HttpParser.nextResponse(in)).getMessage().startsWith("HTTP 404 "));
            assertThrows(Http.ExProxyAuthenticationRequired.class, () -> HttpParser.nextResponse(in));

            // Redirects and the options reply are read with head, which checks the status line
            // itself.
            assertEquals("/moved", head(in, "301").controlValue("Location"));
            assertEquals("/elsewhere", head(in, "307").controlValue("Location"));
            HttpRequest opt = head(in, "200");
            assertEquals("http://a.test", opt.controlValue("Access-Control-Allow-Origin"));
            assertEquals("X-A, X-B", opt.controlValue("Access-Control-Allow-Headers"));
            assertTrue(opt.controlValue("Allow").contains("OPTIONS"));
            assertEquals("0", opt.controlValue("Content-Length"));
        });
    }

    /**
     * Reads a reply head of the expected status and skips its body.
     */
    static HttpRequest head(HttpInputStream in, String code) throws Throwable {
        // Skips blank lines, then reads the status line's version and code as the first two
        // tokens; the rest of the head is parsed as headers.
        in.skipEmptyLines();
        assertTrue(in.moveToNextLine());
        assertEquals("HTTP/1.1", in.nextToken());
        assertEquals(code, in.nextToken());
        HttpRequest h = new HttpRequest(0, 0, null, null, HttpResponse.VERSION, HttpParser.parseControls(in), in);
        // Reading the body moves the stream past it to the next response.
        text(h);
        return h;
    }

    @Test
    void serviceCallAsMessage() throws Throwable {
        // Two parts framed by boundary XyZ; the file part's content keeps its inner CRLF.
        String body = "--XyZ\r\n"
                + "Content-Disposition: form-data; name=\"attachment\"\r\n\r\nnote text\r\n"
                + "--XyZ\r\n"
                + "Content-Disposition: form-data; name=\"file\"; filename=\"a.bin\"\r\n"
                + "Content-Type: application/octet-stream\r\n\r\nFILE\r\nDATA\r\n"
                + "--XyZ--\r\n";
        exchange((in, out, s) -> {
            HttpRequest rq = HttpParser.nextRequest(1, 80, in);
            // The message counts three packets: the XML given here first, then the form field and
            // the file, in that order.
            HttpXmlInputMessage m = new HttpXmlInputMessage(new StringInputStream("<request/>"), rq, "UTF-8");
            assertEquals(3, m.nbOfPackets());
            StringBuilder sb = new StringBuilder();
            while (m.hasNext()) {
                Packet p = m.next();
                sb.append(new String(p.stream().readAllBytes(), StandardCharsets.UTF_8)).append(';');
                p.stream().close();
            }
            assertEquals("<request/>;note text;FILE\r\nDATA;", sb.toString());
            // The request is discarded before the reply is written.
            rq.discard();
            new HttpContentResponse("done", "text/plain").write(out);
        }, (in, out, s) -> {
            out.write("POST /service HTTP/1.1\r\nContent-Type: multipart/form-data; boundary=\"XyZ\"\r\n");
            // Content-Length is the character count, which equals the byte count because the body
            // is ASCII.
            out.write("Content-Length: " + body.length() + "\r\n\r\n" + body);
            out.flush();
            assertEquals("done", text(HttpParser.nextResponse(in)));
        });
    }
}
