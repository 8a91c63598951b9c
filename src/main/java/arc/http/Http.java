package arc.http;

/**
 * Errors of an HTTP reply read by a client (HttpParser.nextResponse).
 */
public class Http
{
	/**
	 * The reply was 407: the proxy wants credentials.
	 */
	public static class ExProxyAuthenticationRequired extends Exception
	{
		public ExProxyAuthenticationRequired(String statusText)
		{ super("HTTP 407 " + statusText); }
	}
	/**
	 * The reply had a status other than 200.
	 */
	public static class ExError extends Exception
	{
		public ExError(int code,String statusText,String info)
		{
			super("HTTP " + code + " " + statusText + ((info == null) ? "" : ": " + info));
		}
	}
}
