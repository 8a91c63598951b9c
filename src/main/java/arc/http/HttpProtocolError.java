package arc.http;

/**
 * Simple exception thrown when detecting a syntax error while
 * processing a request.
 */
public class HttpProtocolError
    extends Throwable
{
    /**
     * The class extends Throwable rather than Exception, so catch (Exception) blocks do not
     * intercept it.
     */
    private static final String MESSAGE = "Malformed HTTP request";

    public HttpProtocolError()
    {
	super(MESSAGE);
    }

    public HttpProtocolError(String msg)
    {
	super(msg);
    }

    public HttpProtocolError(Throwable t)
    {
	super(MESSAGE, t);
    }
}
