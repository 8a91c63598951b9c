package arc.function;

import arc.function.parser.ExError;

/**
 * A path-only XML function was evaluated with no element context.
 */
public class MissingElementContextException extends ExError {
	public MissingElementContextException() {
		super("No element context for the XML path");
	}
}
