package arc.http;

/**
 * The content codings a response body may be sent with.
 */
public enum HttpCompression
{
	DEFLATE, GZIP
}
