package arc.exception;

/**
 * Helpers for throwables.
 */
public class ThrowableUtil {

	/**
	 * Throws t: unchanged when it is a RuntimeException or an Error, otherwise wrapped in a
	 * RuntimeException.
	 */
	public static void rethrowAsUnchecked(Throwable t) {
		if (t instanceof RuntimeException) {
			throw (RuntimeException) t;
		}
		if (t instanceof Error) {
			throw (Error) t;
		}
		throw new RuntimeException(t);
	}
}
