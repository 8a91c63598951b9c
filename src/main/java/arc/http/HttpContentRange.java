package arc.http;

import arc.utils.ListUtil;

import java.util.List;
import java.util.StringTokenizer;

/**
 * This is easy - this is a simple class that contains the from and the length. These
 * two reflect the data that is stored in the range of data for the HTTP Content-Range
 * in and out.
 *
 * Note that HTTP allows this to be 
 * -499
 * 9499-500
 * etc - so you should use ranges(request) to pass in the request and get back
 * back a list of ranges. Hopefully there's only one, but....
 *
 */
public class HttpContentRange
{
	//
	// Constructor
	//
	protected HttpContentRange(long from,long length) 
	{
		_from = from;
		_length = length;
	}
	/**
	 *
	 */
	public long from() { return _from; }
	/**
	 *
	 */
	public long length() { return _length; }
	/**
	 *
	 */
	public static List<HttpContentRange> ranges(HttpRequest request)
	{ return ranges(request.controlValue("Range")); }
	/**
	 *
	 */
	public static List<HttpContentRange> ranges(String ranges)
	{
		// No header, or one without '=', gives null rather than an empty list.
		if(ranges == null) return null;

		int idx = ranges.indexOf('=');
		if(idx == -1) return null;
		ranges = ranges.substring(idx+1);

		StringTokenizer st = new StringTokenizer(ranges,",");
		List<HttpContentRange> crs = null;
		while(st.hasMoreTokens())
		{
			//
			//	okay - let's do this
			String r = st.nextToken().trim();
			idx = r.indexOf('-');
			// A single malformed token voids the whole list, not just that range.
			if(idx == -1) return null;
			String fs = (idx == 0) ? null : r.substring(0,idx);
			// A missing side stays null: "-499" has no start, "4095-" has no end.
			String ts = (idx == (r.length() - 1)) ? null : r.substring(idx+1);
			long from = 0, to = Long.MAX_VALUE;
			if(fs != null)
			{
				try { from = Long.parseLong(fs); }
				catch(Throwable t) { return null; }

				if(ts != null)
				{
					try { to = Long.parseLong(ts); }
					catch(Throwable t) { return null; }
				}
			}
			else
			{
				// A bare "-" has neither side and is skipped.
				if(ts == null) continue; // keep going - this is really junk ... 
				try { to = Long.parseLong(ts); }
				catch(Throwable t) { return null; }

				// Form: -499 : Means the last 499 bytes
				crs = ListUtil.addTo(crs,new HttpContentRange(-to,to));
				continue;
			}

			//
			//	WACK this is the *SILLIEST* API to deal with - no thinks about TCP 
			//	and REALLY messy with the to/from/length in curation of this.
			//	argggggggggg
			if((from == 0) && (to == Long.MAX_VALUE)) return null; // weird!
			if(to == Long.MAX_VALUE) // Form: 4095- : Means the 4k to the end
			{
				// Open-ended ranges keep Long.MAX_VALUE as their length: "4095-" gives from 4095,
				// length Long.MAX_VALUE.
				crs = ListUtil.addTo(crs,new HttpContentRange(from,to));
				continue;
			}
			else
			{
				// Both ends are inclusive: "0-499" gives from 0, length 500.
				HttpContentRange cr = new HttpContentRange(from,(to - from)+1);
				crs = ListUtil.addTo(crs,cr);
			}
		}

		// Null when no token produced a range.
		return crs;
	}
	//
	// Data members
	//
	private long _from;
	private long _length;
}
