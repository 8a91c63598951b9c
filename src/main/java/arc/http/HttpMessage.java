/*
 * Holds a protocol version and an ordered list of header controls used for HTTP requests and
 * responses. Controls are matched by key ignoring case; haveControlKey, controlValue and
 * controlValueEquals take the first match, and addControl merges a repeated key into one entry by
 * replacing or comma-appending its value. The list is either created on first add or taken from
 * the caller. controlKeys and controlValues copy it, while controls returns a read-only live view.
 * The cookie set is parsed from the Cookie control on the first cookie() call and cached, and
 * displayControls prints the controls for debugging.
 */
package arc.http;

import arc.utils.KeyValuePair;
import arc.utils.ListUtil;
import arc.utils.StringUtil;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * This class is responsible for managing HTTP/1.1 request or response flows
 */
public class HttpMessage
{
	/**
	 * In seconds (30 * 60 = 1800); HttpCookie uses it as its default Max-Age.
	 */
	public final static int MAX_COOKIE_AGE 			= (30 * 60); // 30 mins
	
	public final static char ARG_DELIMITER 			= '?';
	public final static char ARG_PAIR_DELIMITER 	= '&';
	public final static char FORM_URL_ARG_DELIMITER	= '&';
	
	public final static String CONTROL_ACCEPT 			= "Accept";
	public final static String CONTROL_ACCEPT_ENCODING	= "Accept-Encoding";
	public final static String CONTROL_CONTENT_TYPE		= "Content-Type";
	public final static String CONTROL_CONTENT_LOCATION	= "Content-Location";
	public final static String CONTROL_CONTENT_LENGTH	= "Content-Length";
	public final static String CONTROL_CONTENT_ENCODING	= "Content-Encoding";
	public final static String CONTROL_LOCATION 			= "Location";
	public final static String CONTROL_SET_COOKIE		= "Set-Cookie";
	public final static String CONTROL_COOKIE			= "Cookie";
	public final static String CONTROL_REFERRER			= "Referer";
	public final static String CONTROL_RETRY_AFTER		= "Retry-After";
	public final static String CONTROL_CACHE_CONTROL		= "Cache-Control";
	public final static String CONTROL_TRANSFER_ENCODING	= "Transfer-Encoding";
	public final static String CONTROL_CONNECTION		= "Connection";
	public final static String CONTROL_HOST				= "Host";
	public final static String CONTROL_EXPIRES			= "Expires";
	public final static String CONTROL_EXPECT			= "Expect";
	public final static String CONTROL_AUTHENTICATE 		= "WWW-Authenticate";
	public final static String CONTROL_AUTHORIZATION		= "Authorization";
	public final static String CONTROL_LAST_MODIFIED		= "Last-Modified";
	public final static String CONTROL_ETAG				= "ETag";
	public final static String CONTROL_VIA				= "Via";
	public final static String CONTROL_X_FORWARDED_FOR	= "X-Forwarded-For";
	public final static String CONTROL_KEEP_ALIVE		= "Keep-Alive";
	public final static String CONTROL_SERVER			= "Server";
	public final static String CONTROL_DATE				= "Date";
	public final static String CONTROL_NONCE				= "Nonce";
	public final static String CONTROL_OPAQUE			= "Opaque";
	public final static String CONTROL_PRAGMA 			= "Pragma";
	public final static String CONTROL_USER_AGENT			= "User-Agent";
	public final static String CONTROL_IF_MODIFIED_SINCE	= "If-Modified-Since";
	public final static String CONTROL_ORIGIN			= "Origin";

	public final static String CONTROL_ACCESS_CONTROL_REQUEST_METHOD     = "Access-Control-Request-Method";
	public final static String CONTROL_ACCESS_CONTROL_REQUEST_HEADERS    = "Access-Control-Request-Headers";
	public final static String CONTROL_ACCESS_CONTROL_ALLOW_METHODS      = "Access-Control-Allow-Methods";
	public final static String CONTROL_ACCESS_CONTROL_ALLOW_HEADERS      = "Access-Control-Allow-Headers";
	public final static String CONTROL_ACCESS_CONTROL_ALLOW_ORIGIN       = "Access-Control-Allow-Origin";
	public final static String CONTROL_ACCESS_CONTROL_ALLOW_CREDENTIALS  = "Access-Control-Allow-Credentials";
	public final static String CONTROL_ACCESS_CONTROL_MAX_AGE            = "Access-Control-Max-Age";
	public final static String CONTROL_STRICT_TRANSPORT_SECURITY = "Strict-Transport-Security";

	/**
	 * Same text as CONTROL_X_FORWARDED_FOR; since lookup ignores case, either constant finds the
	 * same control.
	 */
	public final static String X_FORWARDED_FOR = "X-Forwarded-For";
	public final static String X_FORWARDED_HOST = "X-Forwarded-Host";
	public final static String X_FORWARDED_PROTO = "X-Forwarded-Proto";
	public final static String X_FORWARDED_PORT = "X-Forwarded-Port";
	public final static String X_FORWARDED_SERVER = "X-Forwarded-Server";

	/**
	 * Holds the requested HTTP version
	 */
	public static class Version { int major,minor; public Version(int maj,int min) { major = maj; minor = min; } }

	/**
	 */
	public HttpMessage(Version version) 
	{
		_version = version;
		_controls = null; // no performance penalty if not used
	}
	/**
	 */
	public HttpMessage(Version version,List<KeyValuePair> ctrls) 
	{
		_version = version;
		// The caller's list is kept by reference, not copied, so addControl and clearControls
		// change it in place, and it must accept additions if controls are added later.
		_controls = ctrls;
	}
	/**
	 */
	public Version version() { return _version; }
	/**
	 */
	public boolean haveControlKey(String key)
	{
		if(_controls == null) return false;

		for(int i=0;i<_controls.size();i++)
		{
			KeyValuePair kvp = _controls.get(i);
			if(kvp.key().equalsIgnoreCase(key)) return true;
		}
		return false;
	}
	/**
	 */
	public boolean hasChunkedInput()
	{
		// The Transfer-Encoding value as a whole is compared with "chunked", ignoring case.
		String te = controlValue(HttpMessage.CONTROL_TRANSFER_ENCODING);
		if(StringUtil.equalsIgnoreCase(te,"chunked")) return true;
		return false;
	}
	/**
	 */
	public String controlValue(String key)
	{
		// Linear scan with equalsIgnoreCase that returns the first match, e.g. a stored
		// "Content-Type" is found by "content-type". null means no controls, no match, or a
		// control whose value is null.
		if(_controls == null) return null;

		for(int i=0;i<_controls.size();i++)
		{
			KeyValuePair kvp = _controls.get(i);
			if(kvp.key().equalsIgnoreCase(key)) return kvp.value();
		}
		return null;
	}
	/**
	 */
	public Map<String,String> controlValues()
	{
		// Returns null rather than an empty map when there are no controls. Keys keep the case
		// they were stored with, so lookups in the returned map are case-sensitive, unlike
		// controlValue.
		if(ListUtil.isEmpty(_controls)) return null;

		Map<String,String> headers = new HashMap<String,String>(_controls.size());
		for(int i=0;i<_controls.size();i++)
		{
			KeyValuePair kvp = _controls.get(i);
			headers.put(kvp.key(),kvp.value());
		}
		return headers;
	}
	/**
	 * The value is APPENDED to any existing value of the control
	 */
	public void addControl(String key,String value)
	{ addControl(key,value,false); }
	/**
	 * If you want the control to be APPENDED 
	 * (replace = FALSE)) then replace should be set to FALSE,
	 * if you want the control to be set to the latest value (replace = TRUE)), 
	 * you pass in TRUE
	 */
	public void addControl(String key,String value,boolean replace)
	{
		// Created on the first add, with room for eight controls.
		if(_controls == null) _controls = new ArrayList<KeyValuePair>(8);
		KeyValuePair kvp = null;
		for(int i=0;i<_controls.size();i++)
		{
			KeyValuePair kv = _controls.get(i);
			// The match ignores case, and the stored key keeps the spelling from its first add.
			if(kv.key().equalsIgnoreCase(key)) { kvp = kv; break; }
		}
		
		// Example: addControl("Accept","text/html") then addControl("accept","application/json")
		// leaves one control, Accept, with value "text/html,application/json"; with replace true
		// the value would be "application/json".
		if(kvp == null)
		{
			kvp = new KeyValuePair(key,value);
			_controls.add(kvp);
		}
		else if(replace) kvp.setValue(value);
		else kvp.setValue(kvp.value() + "," + value);	
	}
	/**
	 */
	protected void clearControls() { if(_controls != null) _controls.clear(); }
	/**
	 */
	public Collection<String> controlKeys()
	{
		// Builds a new list of keys in insertion order, so changing it leaves the controls
		// untouched; with no controls it returns Collections.emptyList(), which cannot be
		// modified.
		if(_controls == null) return Collections.emptyList();
		List<String> controls = new ArrayList<String>(_controls.size());
		for(int i=0;i<_controls.size();i++)
		{
			KeyValuePair kvp = _controls.get(i);
			controls.add(kvp.key());
		}
	
		return controls;
	}
	/**
	 */
	public Collection<KeyValuePair> controls()
	{
		// Unlike controlKeys, this is a read-only view of the live list, so later addControl or
		// clearControls calls show through it.
		if(_controls == null) return Collections.emptyList();
		return Collections.unmodifiableCollection(_controls);
	}
	/**
	 */
	public boolean controlValueEquals(String key,String value)
	{
		// A missing control matches only a null value; a present control never equals null, and
		// any other value is compared ignoring case.
		String cval = controlValue(key);
		if(cval == null)
		{
			if(value == null) return true;
			else return false;
		}
		return cval.equalsIgnoreCase(value); 
	}
	//
	//	Methods related to debugging...
	//
	/**
	 * Displays all of the control flow variables
	 */
	public void displayControls(PrintStream ps)
	{ displayControls(ps,this); } 
	/**
	 * Displays the controls ONLY - NOT the cookie : We want to explicitly control that...
	 */
	public synchronized static void displayControls(PrintStream ps,HttpMessage msg)
	{
		// Being static synchronized, the method locks HttpMessage.class, so two dumps, even for
		// different messages, cannot interleave their lines; null values print as empty after the
		// colon.
		ps.println(" -- HTTP Controls -- ");
		
		if(msg._controls != null) 
		{
			for(int i=0;i<msg._controls.size();i++) 
			{
				KeyValuePair kvp = msg._controls.get(i);
				String key = kvp.key();
				String value = kvp.value();
				if(value == null) value = "";
				ps.println("  " + key + ": " + value);
			}
		}
		ps.println(" ------------------- ");
	}
	/**
	 */
	public boolean haveCookie()
	{
		// Reads only the cached field, so the result stays false until cookie() has parsed the
		// Cookie control, and also when the parsed set is empty.
		if((_cookie == null) || (_cookie.size() == 0)) return false;
		return true;
	}
	/**
	 */
	public HttpCookieSet cookie()
	{
		// Parsed from the Cookie control once and then cached; Cookie controls added or changed
		// afterwards are not parsed again.
		if(_cookie == null) _cookie = HttpCookieSet.createFrom(controlValue(CONTROL_COOKIE));
		return _cookie;
	}
	/**
	 * Cleanup hook - does nothing here
	 */
	public void discard() throws Throwable {}
	//
	// Data members
	//
	private Version _version;
	private HttpCookieSet _cookie;
	private List<KeyValuePair> _controls;
}
