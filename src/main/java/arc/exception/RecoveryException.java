package arc.exception;

/**
 * Recovering from an error failed: the original error is the cause, the recovery's error is
 * suppressed.
 */
public class RecoveryException extends Exception {

	public RecoveryException(Throwable recoveryError, Throwable originalError) {
		super("Recovery failed (" + recoveryError + ") after: " + originalError, originalError);
		addSuppressed(recoveryError);
	}
}
