package arc.utils;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

/**
 * URL percent-encoding.
 */
public class UrlEncode
{
	/**
	 * Decodes %hh escapes as UTF-8; a '+' stays a '+' (it is a space only in form data).
	 */
	public static String decodeUTF8(String s)
	{
		return URLDecoder.decode(s.replace("+","%2B"),StandardCharsets.UTF_8);
	}
}
