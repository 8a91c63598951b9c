package arc.rest;

import arc.xml.XmlDoc;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

/**
 * Writes a form as a multipart/form-data body: each child of the payload element is one field,
 * named after the element, with the element's value; the stream, if any, is one file part named
 * "file".
 */
public class MultiPartForm {

    private static final String CRLF = "\r\n";

    /**
     * Either the payload or the stream may be null. The stream is closed.
     */
    public static void addPayload(HttpURLConnection conn, XmlDoc.Element payload, String filename, InputStream is) throws Throwable {
        String boundary = "----" + UUID.randomUUID().toString().replace("-", "");
        conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
        conn.setChunkedStreamingMode(0);
        try (OutputStream os = conn.getOutputStream()) {
            if (payload != null) {
                for (XmlDoc.Element e : payload.elements()) {
                    write(os, "--" + boundary + CRLF + "Content-Disposition: form-data; name=\"" + quote(e.name()) + "\"" + CRLF
                            + "Content-Type: text/plain; charset=utf-8" + CRLF + CRLF + (e.value() == null ? "" : e.value()) + CRLF);
                }
            }
            if (is != null) {
                try {
                    String fn = (filename == null || filename.isEmpty()) ? "file" : filename;
                    write(os, "--" + boundary + CRLF + "Content-Disposition: form-data; name=\"file\"; filename=\"" + quote(fn) + "\"" + CRLF
                            + "Content-Type: application/octet-stream" + CRLF + CRLF);
                    is.transferTo(os);
                    write(os, CRLF);
                } finally {
                    is.close();
                }
            }
            write(os, "--" + boundary + "--" + CRLF);
        }
    }

    private static String quote(String s) {
        return s.replace("\"", "%22").replace("\r", "%0D").replace("\n", "%0A");
    }

    private static void write(OutputStream os, String s) throws Throwable {
        os.write(s.getBytes(StandardCharsets.UTF_8));
    }
}
