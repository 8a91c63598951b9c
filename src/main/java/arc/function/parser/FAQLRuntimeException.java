/*
 * Unchecked base exception for the parser package, built from either a message or a wrapped cause.
 */
package arc.function.parser;

public class FAQLRuntimeException extends RuntimeException
{
	public FAQLRuntimeException(String message)
	{
		super(message);
	}
	public FAQLRuntimeException(Throwable cause)
	{
		super(cause);
	}
}
