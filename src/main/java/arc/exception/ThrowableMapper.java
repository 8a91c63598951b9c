package arc.exception;

/**
 * Turns a throwable into a failure that can be shown to a user.
 */
public interface ThrowableMapper {

	FailureInfo mapThrowable(Throwable t) throws Throwable;

}
