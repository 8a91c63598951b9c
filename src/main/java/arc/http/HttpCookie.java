/*
 * Models one named cookie that holds an ordered list of name/value entries and renders it as a
 * cookie header value. add keeps each entry name unique, either overwriting or keeping an existing
 * value. entry, value and remove find entries by a linear scan. toString joins entries that have
 * non-null values as name|value pairs, and escapes them with encode only for the cookie named
 * MY_COOKIE_NAME; decode reverses that escaping. The list is created on the first add, so size,
 * entry and remove treat an unfilled cookie as empty, while entries returns null.
 */
package arc.http;

import arc.utils.CollectionUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

/**
 *
 */
public class HttpCookie
{
	public static final String MY_COOKIE_NAME = "mflux";
	//
	//	Class: Entry
	//
	/**
	 */
	public static class Entry
	{
		public Entry(String name,String value)
		{ _name = name; _value = value; }
		public String name() { return _name; }
		public String value() { return _value; }
		public void setValue(String value) { _value = value; }
		//
		//	Data members
		//
		private String _name, _value;
	}
	//
	//	Constructor
	//
	/**
	 */
	public HttpCookie(String name) 
	{ 
		_name = name; 
		// Left null until the first add, so an unused cookie allocates no list; every reader
		// checks for null first.
		_entries = null; 
		_maxAge = HttpMessage.MAX_COOKIE_AGE; // 30 minutes
		// These defaults are what toString writes unless setMaxAge or setPath change them.
		_path = "/";
	}
	/**
	 */
	public String name() { return _name; }
	/**
	 */
	public void setMaxAge(int age) { _maxAge = age; }
	/**
	 */
	public void setPath(String path) { _path = path; }
	/**
	 */
	public int size() 
	{
		if(_entries == null) return 0;
		return _entries.size();
	}
	/**
	 */
	public void add(String key,String value) { add(new Entry(key,value),true); }
	/**
	 */
	public void add(Entry entry) { add(entry,true); }
	/**
	 */
	public void add(Entry entry,boolean set)
	{
		// Names match exactly and case-sensitively, and at most one entry per name is kept; with
		// set false an existing value wins, with set true the new value replaces it.
		if(_entries == null) 
			_entries = new ArrayList<Entry>();

		boolean found = false;
		Iterator it = _entries.iterator();
		while(it.hasNext())
		{
			Entry e = (Entry)it.next();
			if(e.name().equals(entry.name())) 
			{ 
				if(set) e.setValue(entry.value()); 
				found = true; 
				break; 
			}
		}
		// A new name stores the given Entry object itself, not a copy, so its owner (possibly
		// another cookie merged in below) shares it and sees later setValue calls.
		if(!found) _entries.add(entry);
	}
	/**
	 */
	public void add(HttpCookie oc,boolean set)
	{
		// Merges each entry of oc, in order, through add(Entry,boolean); a null or empty cookie
		// leaves this one unchanged.
		if(oc == null) return;
		Collection<Entry> es = oc.entries();
		if(CollectionUtil.isEmpty(es)) return;

		Iterator it = es.iterator();
		while(it.hasNext()) { Entry e = (Entry)it.next(); add(e,set); }
	}
	/**
	 */
	public void remove(String name)
	{
		if(_entries == null) return;
		Iterator it = _entries.iterator();
		while(it.hasNext())
		{
			Entry e = (Entry)it.next();
			// Stops at the first match; because add keeps names unique, there is at most one entry
			// to remove.
			if(e.name().equals(name)) { it.remove(); break; }
		}
	}
	/**
	 */
	public Collection<Entry> entries() { return _entries; }
	/**
	 */
	public Entry entry(String name)
	{
		if(_entries == null) return null;

		Iterator it = _entries.iterator();
		while(it.hasNext())
		{
			Entry e = (Entry)it.next();
			if(e.name().equals(name)) return e;
		}
		return null;
	}
	/**
	 */
	public String value(String name)
	{
		Entry e = entry(name);
		if(e == null) return null;
		return e.value();
	}
	/**
	 */
	public void erase()
	{ if(_entries != null) _entries.clear(); }
	/**
	 */
	public String toString()
	{
		// Example: entries (user,bob) and (id,7) build "user|bob|id|7"; an entry whose value is
		// null is skipped, name included.
		String value = "";

		if(_entries != null)
		{
			boolean first = true;
			Iterator it = _entries.iterator();
			while(it.hasNext())
			{
				Entry e = (Entry)it.next();
				if(e.value() != null) 
				{	
					if(first) first = false;
					else value += "|";
					value += e.name() + "|" + e.value();
				}
			}
		}

		String val = name() + "=";
		// Only MY_COOKIE_NAME receives the entry data; any other cookie renders as "name=" with no
		// value, because value is appended only here.
		if(_name.equals(MY_COOKIE_NAME))
			val += encode(value);
		// With the defaults this appends "; Version=1 ; Max-Age=1800 ; Path=/".
		val += "; Version=1 ; Max-Age=" + _maxAge + " ; Path=" + _path;
		return val;
	}
	/**
	 */
	protected static String encode(String val)
	{
		//
		//	Each character is to be escaped as: _nnnn where nnnn is the hex of that value
		//	only letters and digits are kept as they are
		StringBuilder sb = new StringBuilder(val.length() * 2);
		// Character.isLetterOrDigit also accepts non-ASCII letters, so those pass through
		// unescaped. '_' itself becomes "_005f", so every '_' in the output starts an escape.
		for(int i=0;i<val.length();i++)
		{
			char ch = val.charAt(i);
			if(Character.isLetterOrDigit(ch)) sb.append(ch);
			else
			{
				sb.append("_");
				// Four hex digits, so decode reads them back: '|' (0x7c) becomes "_007c".
				sb.append(String.format("%04x",(int)ch));
			}
		}
		return sb.toString();
	}
	/**
	 */
	protected static String decode(String val)
	{
		StringBuilder sb = new StringBuilder(val.length() * 2);
		for(int i=0;i<val.length();i++)	
		{
			char ch = val.charAt(i);
			// Reverses encode: in "a_0020b", '_' makes the code parse "0020" as 0x20 and skip
			// those four digits, which yields "a b"; every other character is copied as is.
			switch(ch)
			{
			case '_': 
				// Exactly four hex digits are read after each '_'; non-hex digits throw
				// NumberFormatException, and fewer than four characters left throws
				// StringIndexOutOfBoundsException.
				ch = (char)Integer.parseInt(val.substring(i+1,i+5),16); i += 4; 
				break;
			}
			sb.append(ch);
		}
		return sb.toString();
	}
	//
	//	Data members
	//
	private Collection<Entry> _entries;
	private int _maxAge;
	private String _name;
	private String _path;
}
