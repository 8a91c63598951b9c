/*
 * Checks, on in-memory streams, the parsing rules the HTTP classes apply: request-line syntax,
 * header lookup and merging, cookie encoding, Range headers and multipart forms. Each test feeds
 * literal text to one class and asserts the result, with no sockets involved.
 */
package arc.http;

import arc.streams.LongInputStream;
import arc.streams.StringInputStream;
import org.junit.jupiter.api.Test;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

/**
 * The parsing rules the HTTP jobs rest on.
 */
class HttpRulesTest {

    /**
     * Wraps a string as an HttpInputStream over its UTF-8 bytes.
     */
    static HttpInputStream in(String s) {
        return new HttpInputStream(new ByteArrayInputStream(s.getBytes(StandardCharsets.UTF_8)));
    }

    @Test
    void malformedRequestLines() {
        // A request line needs method, target and an HTTP/ version; a missing part or a version
        // without the slash fails with HttpProtocolError.
        assertThrows(HttpProtocolError.class, () -> HttpParser.nextRequest(0, 0, in("BROKEN\r\n\r\n")));
        assertThrows(HttpProtocolError.class, () -> HttpParser.nextRequest(0, 0, in("GET /x\r\n\r\n")));
        assertThrows(HttpProtocolError.class, () -> HttpParser.nextRequest(0, 0, in("GET /x HTTP1.1\r\n\r\n")));
    }

    @Test
    void controlsIgnoreCaseAndAppend() {
        HttpMessage m = new HttpMessage(HttpResponse.VERSION);
        m.addControl("Accept", "a");
        // Adding a header again under any case joins the values with a comma under the first
        // spelling; the three-argument form with true replaces them, and controlValueEquals
        // ignores the case of the value as well.
        m.addControl("ACCEPT", "b");
        assertEquals("a,b", m.controlValue("accept"));
        m.addControl("accept", "c", true);
        assertEquals("c", m.controlValue("Accept"));
        assertTrue(m.controlValueEquals("Accept", "C"));
        assertEquals(List.of("Accept"), new ArrayList<>(m.controlKeys()));
    }

    @Test
    void cookieValuesRoundTrip() {
        String value = "a\tb c \u20ac_d";
        HttpCookie c = new HttpCookie(HttpCookie.MY_COOKIE_NAME);
        c.add("user", value);
        c.add("k", "v");
        String set = c.toString();
        // Only the name=value part before the first semicolon is fed back, after another cookie,
        // and the tab, spaces and euro sign survive the round trip.
        HttpCookieSet cs = HttpCookieSet.createFrom("other=1; " + set.substring(0, set.indexOf(';')));
        assertEquals(2, cs.size());
        assertEquals("1", cs.cookies().get(0).value("other"));
        assertEquals(value, cs.cookies().get(1).value("user"));
        assertEquals("v", cs.cookies().get(1).value("k"));
        // A null header gives an empty set.
        assertEquals(0, HttpCookieSet.createFrom(null).size());
    }

    @Test
    void rangesOfARangeHeader() {
        // 0-499 is 500 bytes from 0, -500 is the last 500 bytes with a negative from, and 9500-
        // runs to the end with length Long.MAX_VALUE.
        List<HttpContentRange> rs = HttpContentRange.ranges("bytes=0-499,-500,9500-");
        assertEquals(3, rs.size());
        assertEquals(0, rs.get(0).from());
        assertEquals(500, rs.get(0).length());
        assertEquals(-500, rs.get(1).from());
        assertEquals(500, rs.get(1).length());
        assertEquals(9500, rs.get(2).from());
        assertEquals(Long.MAX_VALUE, rs.get(2).length());
        // A range without a dash, or no header at all, gives null.
        assertNull(HttpContentRange.ranges("bytes=12"));
        assertNull(HttpContentRange.ranges((String) null));
    }

    @Test
    void multipartFormWithVariableFileAndBase64Parts() throws Throwable {
        String body = "--B0\r\n"
                + "Content-Disposition: form-data; name=\"v\"\r\n\r\nhello there\r\n"
                + "--B0\r\n"
                + "Content-Disposition: form-data; name=\"f\"; filename=\"a.txt\"\r\n"
                + "Content-Type: text/plain\r\n\r\nline1\r\nline2\r\n"
                + "--B0\r\n"
                + "Content-Disposition: form-data; name=\"data_base64_1\"\r\n"
                + "Content-Type: application/octet-stream\r\n\r\nSGVsbG8g\r\nd29ybGQ=\r\n"
                + "--B0\r\n"
                + "Content-Disposition: form-data; name=\"w\"\r\n\r\nlast\r\n"
                + "--B0--\r\n";
        MultipartFormInputStream f = new MultipartFormInputStream(-1);
        List<String> seen = new ArrayList<>();
        // The callback receives only plain fields; file and base64 parts become attachments, in
        // the order they appear.
        f.parse(new StringInputStream(body), "B0", body.length(), (form, n, v) -> seen.add(n + "=" + v));

        assertEquals(List.of("v=hello there", "w=last"), seen);
        assertEquals(2, f.numberOfAttachments());
        LongInputStream file = f.attachment(0);
        assertEquals("text/plain", file.type());
        // Content stops before the CRLF that precedes the boundary, so inner line breaks remain.
        assertEquals("line1\r\nline2", new String(file.readAllBytes(), StandardCharsets.UTF_8));
        // The part named data_base64_1 is decoded as base64, its two lines joined into one value.
        assertEquals("Hello world", new String(f.attachment(1).readAllBytes(), StandardCharsets.UTF_8));
        // Closes the attachment streams the parse created.
        f.closeAllAttachments();
    }

    @Test
    void truncatedFormIsRefused() {
        String body = "--B0\r\nContent-Disposition: form-data; name=\"v\"\r\n\r\nno end";
        // A body that ends before any closing boundary raises ExSyntax.
        assertThrows(MultipartFormInputStream.ExSyntax.class,
                () -> new MultipartFormInputStream(-1).parse(new StringInputStream(body), "B0", body.length(), null));
    }
}
