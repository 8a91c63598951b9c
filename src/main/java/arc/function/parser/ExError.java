package arc.function.parser;

/**
 *
 * Any errors thrown because of evaluating an expression are ExError or descendants
 */
public class ExError extends FAQLRuntimeException
{
	/**
	 * Raised while evaluating an expression; catching FAQLRuntimeException also catches this.
	 */
	public ExError(String message)
	{
		super(message);
	}
	public ExError(Throwable cause)
	{
		super(cause);
	}
}
