package arc.http.response;

import arc.streams.StringInputStream;
import arc.utils.XssSanitizer;
import arc.xml.XmlStringWriter;

import java.io.PrintWriter;
import java.io.StringWriter;

public class HttpErrorResponse extends HttpContentResponse {

    /**
     * Creates an error response for the URL <code>url</code> and the throwable <code>t</code> with the supplied status code.
     * <p>
     * It will automatically provide information for the <code>t</code>, including the cause stack trace.
     */
    public HttpErrorResponse(Status status, String url, Throwable t) {
        super(status, new StringInputStream(bodyFor(url, t.getClass().getName(), exceptionCause(t))), "text/html;charset=UTF-8");
    }

    /**
     * Creates an error response for the URL <code>url</code> and the <code>details</code> with the supplied status code.
     */
    public HttpErrorResponse(Status status, String url, String details) {
        super(status, new StringInputStream(bodyFor(url, details, null)), "text/html;charset=UTF-8");
    }

    /**
     * Creates an error response for the <code>details</code> with the supplied status code.
     */
    public HttpErrorResponse(Status status, String details) {
        super(status, new StringInputStream(bodyFor(null, details, null)), "text/html;charset=UTF-8");
    }


    private static String exceptionCause(Throwable t) {
        final StringWriter exOut = new StringWriter();
        t.printStackTrace(new PrintWriter(exOut));
        return exOut.toString();
    }


    private static String bodyFor(String url, String error, String cause) {
        url = XssSanitizer.sanitize(url);
        error = XssSanitizer.sanitize(error);
        String doc = "<html><head><style> p { font-family: sans-serif; } " +
                "td { font-family: sans-serif; font-size: 14 } " +
                "pre { font-family: sans-serif; font-size: 14 } " +
                "</style></head><body>";
        doc += "<table border=\"0\" style=\"width: 100%\"><tr>" +
                "<td style=\"border: 4px solid #444444; width: 40; height: 40; font-size: 36; color: red; background: #aaaaaa; text-align: center\"><b>!</b></td><td style=\"font-size: 24; padding-left: 16; color: #666666\">Server Error</td></tr></table>";
        doc += "<br/>";
        doc += "<table border=\"0\" style=\"width: 100%; border: 1px solid grey;\">";
        if (url != null) {
            doc += "<tr><td valign=\"top\"><b>URL:</b></td><td>" + url + "</td></tr>";
        }
        doc += "<tr><td valign=\"top\"><b>Error:</b></td><td>" + error + "</td></tr>";
        if (cause != null) {
            try {
                cause = XmlStringWriter.safeValue(cause);
            } catch (Throwable t) {// Do nothing
            }
            doc += "<tr><td valign=\"top\"><b>Cause:</b></td><td><pre>" + cause + "</pre></td></tr>";
        }
        doc += "</table>";
        doc += "</body></html>";
        return doc;
    }

}
