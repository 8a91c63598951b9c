package arc.http.rest;

/**
 * Exception returned to the calling Mediaflux server app when some error occurred
 * in the operation of REST client code running in a Mediaflux server app.
 *
 */
public class RestHostException extends Exception {

    private static final long serialVersionUID = 4332173057296082806L;

    /**
     * Raised by raiseExceptions when the server answered with a status outside 2xx.
     */
    public RestHostException(String message) {
        super(message);
    }

}
