package arc.http;

/**
 * Common base of the streams that carry HTTP messages: HttpInputStream and HttpOutputStream.
 */
public abstract class HttpStream
{
}
