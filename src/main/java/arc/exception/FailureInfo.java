package arc.exception;

/**
 * A failure in a form that can be presented to a user: a one-line summary, an optional full
 * description and how severe it is.
 */
public class FailureInfo {

	public enum Severity {
		/**
		 * An unexpected fault in the program.
		 */
		FATAL,
		/**
		 * The operation failed, for example the server could not be reached.
		 */
		ERROR,
		/**
		 * The input was not usable, for example a port that is not a number.
		 */
		WARNING
	}

	private Severity _severity;
	private String _summary;
	private String _fullDescription;

	public FailureInfo(String summary) {
		this(summary, null);
	}

	public FailureInfo(String summary, String fullDescription) {
		this(Severity.ERROR, summary, fullDescription);
	}

	public FailureInfo(Severity severity, String summary, String fullDescription) {
		_severity = severity;
		_summary = summary;
		_fullDescription = fullDescription;
	}

	public Severity severity() {
		return _severity;
	}

	public String summary() {
		return _summary;
	}

	public String fullDescription() {
		return _fullDescription;
	}

}
