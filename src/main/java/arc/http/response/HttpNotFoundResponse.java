package arc.http.response;

import arc.streams.StringInputStream;

public class HttpNotFoundResponse extends HttpContentResponse {

    /**
     * Constructs a response that will indicate that the <code>url</code> was not found.
     *
     * @param url A string containing the URL that was not found.
     */
    public HttpNotFoundResponse(String url) {
        super(STATUS_NOT_FOUND, new StringInputStream(bodyFor(url)), "text/html;charset=UTF-8");
    }


    private static String bodyFor(String url) {
        String body = "<html><head><title>HTTP 404 - Not Found</title><link rel=\"stylesheet\" type=\"text/css\" href=\"/Arcitecta.css\"></head>" +
                "<body><h1>404 - Not Found</h1><p>We're sorry, the URL you have supplied is invalid.</p><p>Please contact the system administrator if you believe it is correct.</p></body></html>";
        return body;
    }
}
