package arc.utils;

/**
 * Makes text safe to place in an HTML page.
 */
public class XssSanitizer
{
	/**
	 * Escapes the HTML special characters; null gives null.
	 */
	public static String sanitize(String s)
	{
		if(s == null) return null;
		StringBuilder sb = new StringBuilder(s.length() + 16);
		for(int i=0;i<s.length();i++)
		{
			char c = s.charAt(i);
			switch(c)
			{
			case '<': sb.append("&lt;"); break;
			case '>': sb.append("&gt;"); break;
			case '&': sb.append("&amp;"); break;
			case '"': sb.append("&quot;"); break;
			case '\'': sb.append("&#39;"); break;
			default: sb.append(c);
			}
		}
		return sb.toString();
	}
}
