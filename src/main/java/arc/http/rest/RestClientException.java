package arc.http.rest;

/**
 * Exception returned to the calling Mediaflux server app when some error occurred
 * in the operation of REST client code running in a Mediaflux server app.
 *
 */
public class RestClientException extends Exception {

    private static final long serialVersionUID = 4332173057296082806L;

    /**
     * Raised for problems found on the client side, such as no URL or missing payload.
     */
    public RestClientException(String message) {
        super(message);
    }

}
