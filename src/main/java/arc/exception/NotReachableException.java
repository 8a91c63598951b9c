package arc.exception;

/**
 * Thrown when a remote party cannot be reached.
 */
public class NotReachableException extends Exception {

	public NotReachableException(String message, Throwable cause) {
		super(message, cause);
	}
}
