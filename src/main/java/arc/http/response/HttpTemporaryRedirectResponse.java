package arc.http.response;

import arc.streams.LongInputStream;
import arc.streams.StringInputStream;
import arc.utils.XssSanitizer;

/**
 * <p>
 * The HTTP 307 Temporary Redirect header is similar to a 301 Moved Permanently header.
 *
 * <pre>
 *     HTTP/1.1 307 Temporary Redirect
 *     Location: http://www.w3.org/pub/WWW/People.html
 * </pre>
 */
public class HttpTemporaryRedirectResponse extends HttpContentResponse {

    public static final String LOCATION_CONTROL = "Location";

    public HttpTemporaryRedirectResponse(String url) {
        super(STATUS_TEMPORARY_REDIRECT, content(url), "text/html;charset=UTF-8");
        addControl(LOCATION_CONTROL, url);
    }


    private static LongInputStream content(String url) {
        url = XssSanitizer.sanitize(url);
        String html = "<HTML><BODY>Please redirect to the url " + url + "</BODY></HTML>";
        return new StringInputStream(html);
    }

}
