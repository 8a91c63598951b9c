/*
 * Wraps any int code in a status object: series() buckets the code by its hundreds digit, and
 * toString() gives the reason phrase, falling back to "Status <code>" for codes with no listed
 * phrase.
 */
package arc.http;

/**
 * An HTTP status code with its reason and class. Any code gives a status, listed or not.
 */
public final class HttpStatus {

    /**
     * The classes of status; UNKNOWN covers every code outside 100 to 599.
     */
    public enum Series {
        INFORMATIONAL, SUCCESSFUL, REDIRECTION, CLIENT_ERROR, SERVER_ERROR, UNKNOWN
    }

    private final int _code;

    private HttpStatus(int code) {
        _code = code;
    }

    /**
     * No cache and no range check: each call builds a new instance, and equals is not overridden,
     * so two statuses for the same code are different objects.
     */
    public static HttpStatus valueOf(int code) {
        return new HttpStatus(code);
    }

    public Series series() {
        // Integer division takes the hundreds digit: 404 / 100 = 4 gives CLIENT_ERROR; 99 gives 0
        // and 600 gives 6, both UNKNOWN; -404 gives -4, also UNKNOWN.
        switch (_code / 100) {
            case 1: return Series.INFORMATIONAL;
            case 2: return Series.SUCCESSFUL;
            case 3: return Series.REDIRECTION;
            case 4: return Series.CLIENT_ERROR;
            case 5: return Series.SERVER_ERROR;
            default: return Series.UNKNOWN;
        }
    }

    public String toIntegerString() {
        return Integer.toString(_code);
    }

    /**
     * Gives the reason phrase, not the number: 404 gives "Not found" here and "404" from
     * toIntegerString().
     */
    public String toString() {
        switch (_code) {
            case 100: return "Continue";
            case 101: return "Switching protocols";
            case 200: return "OK";
            case 201: return "Created";
            case 202: return "Accepted";
            case 203: return "Non-authoritative information";
            case 204: return "No content";
            case 205: return "Reset content";
            case 206: return "Partial content";
            case 207: return "Multi-Status";
            case 300: return "Multiple choices";
            case 301: return "Moved permanently";
            case 302: return "Found";
            case 303: return "See other";
            case 304: return "Not modified";
            case 305: return "Use proxy";
            case 307: return "Temporary redirect";
            case 308: return "Permanent redirect";
            case 400: return "Bad request";
            case 401: return "Unauthorized";
            case 402: return "Payment required";
            case 403: return "Forbidden";
            case 404: return "Not found";
            case 405: return "Method not allowed";
            case 406: return "Not acceptable";
            case 407: return "Proxy authentication required";
            case 408: return "Request timeout";
            case 409: return "Conflict";
            case 410: return "Gone";
            case 411: return "Length required";
            case 412: return "Precondition failed";
            case 413: return "Payload too large";
            case 414: return "URI too long";
            case 415: return "Unsupported media type";
            case 416: return "Range not satisfiable";
            case 417: return "Expectation failed";
            case 423: return "Locked";
            case 429: return "Too many requests";
            case 500: return "Internal server error";
            case 501: return "Not implemented";
            case 502: return "Bad gateway";
            case 503: return "Service unavailable";
            case 504: return "Gateway timeout";
            case 505: return "HTTP version not supported";
            // Codes with no listed phrase still get text, e.g. 418 gives "Status 418".
            default: return "Status " + _code;
        }
    }
}
