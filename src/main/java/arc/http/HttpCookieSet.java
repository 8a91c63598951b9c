package arc.http;

import java.util.ArrayList;
import java.util.List;

/**
 * The cookies of a message: those of a request's Cookie control, or those a response sets.
 */
public class HttpCookieSet
{
	/**
	 * Parses a Cookie control ("a=b; c=d"); null gives an empty set. The MY_COOKIE_NAME cookie is
	 * decoded into its name|value entries; any other cookie holds one entry named after itself.
	 */
	public static HttpCookieSet createFrom(String header)
	{
		HttpCookieSet cs = new HttpCookieSet();
		if(header == null) return cs;

		for(String part : header.split(";"))
		{
			int idx = part.indexOf('=');
			if(idx == -1) continue;
			String name = part.substring(0,idx).trim();
			String value = part.substring(idx+1).trim();
			HttpCookie c = new HttpCookie(name);
			if(name.equals(HttpCookie.MY_COOKIE_NAME))
			{
				String[] nv = HttpCookie.decode(value).split("\\|",-1);
				for(int i=0;i+1<nv.length;i+=2) c.add(nv[i],nv[i+1]);
			}
			else c.add(name,value);
			cs.add(c);
		}
		return cs;
	}
	/**
	 */
	public void add(HttpCookie c) { _cookies.add(c); }
	/**
	 */
	public List<HttpCookie> cookies() { return _cookies; }
	/**
	 */
	public int size() { return _cookies.size(); }

	private List<HttpCookie> _cookies = new ArrayList<HttpCookie>();
}
