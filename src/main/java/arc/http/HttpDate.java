/*
 * Formats a Date for HTTP headers with one shared UTC formatter, converting the Date to an Instant
 * first.
 */
package arc.http;

import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.Date;
import java.util.Locale;

/**
 * HTTP (RFC 1123) dates, always in GMT.
 */
public class HttpDate
{
	/**
	 * Locale.US keeps day and month names in English whatever the default locale.
	 */
	private final static DateTimeFormatter FORMAT =
		DateTimeFormatter.ofPattern("EEE, dd MMM yyyy HH:mm:ss 'GMT'",Locale.US).withZone(ZoneOffset.UTC);

	public static String toString(Date d) { return FORMAT.format(d.toInstant()); }
}
