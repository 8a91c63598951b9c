package arc.utils;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Where failures that nothing else handles are reported: the "arc" log.
 */
public class ExceptionReporter {

	private static final Logger LOG = Logger.getLogger("arc");

	public static void unhandledException(Throwable t) {
		LOG.log(Level.SEVERE, "Unhandled exception: " + t, t);
	}

}
