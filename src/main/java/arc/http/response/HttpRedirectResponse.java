package arc.http.response;

import arc.streams.LongInputStream;
import arc.streams.StringInputStream;
import arc.utils.XssSanitizer;

/**
 * <p>
 * The general format of a HTTP 301 header is:
 * <pre>
 * 	HTTP/1.1 301 Moved Permanently
 *  Location: http://www.iana.org/domains/*example/
 * </pre>
 * </p>
 */
public class HttpRedirectResponse extends HttpContentResponse {

    /**
     * Constructs a redirect response to a new location.
     *
     * @param url A string containing the URL to redirect to.
     */
    public HttpRedirectResponse(String url) {
        super(STATUS_MOVED_PERMANENTLY, content(url), "text/html;charset=UTF-8");
        addControl("Location", url);
    }


    private static LongInputStream content(String url) {
        url = XssSanitizer.sanitize(url);
        String html = "<HTML><BODY>Please redirect to the url " + url + "</BODY></HTML>";
        return new StringInputStream(html);
    }
}
