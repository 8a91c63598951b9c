package arc.rest;

import arc.xml.XmlDoc;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/**
 * Writes a form as an application/x-www-form-urlencoded body: each child of the payload element is
 * one field, named after the element, with the element's value.
 */
public class UrlEncodedForm {

    /**
     * The filename and stream are not used: this encoding carries no files.
     */
    public static void addPayload(HttpURLConnection conn, XmlDoc.Element payload, String filename, InputStream is) throws Throwable {
        StringBuilder sb = new StringBuilder();
        for (XmlDoc.Element e : payload.elements()) {
            if (sb.length() > 0) {
                sb.append('&');
            }
            sb.append(URLEncoder.encode(e.name(), StandardCharsets.UTF_8));
            sb.append('=');
            sb.append(URLEncoder.encode(e.value() == null ? "" : e.value(), StandardCharsets.UTF_8));
        }
        byte[] bytes = sb.toString().getBytes(StandardCharsets.UTF_8);
        conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=utf-8");
        conn.setFixedLengthStreamingMode(bytes.length);
        try (OutputStream os = conn.getOutputStream()) {
            os.write(bytes);
        }
    }
}
