package arc.exception;

import java.io.IOException;

/**
 * Thrown when an operation (such as a stream copy) stops because it was asked to abort.
 */
public class AbortedException extends IOException {

	public AbortedException() {
		super("Aborted");
	}
}
