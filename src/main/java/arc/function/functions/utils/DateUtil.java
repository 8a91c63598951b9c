package arc.function.functions.utils;

import arc.dtype.FormattedDate;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class DateUtil {

	/**
	 * The format of date text: dd-MMM-yyyy HH:mm:ss.
	 */
	private static final String DEFAULT_FORMAT = "dd-MMM-yyyy HH:mm:ss";

	/**
	 * The text of a Calendar field (e.g. Calendar.HOUR_OF_DAY) of a date, a calendar, a number of
	 * milliseconds since 1970 or date text. Null gives null. A FormattedDate is read in its own
	 * time zone.
	 */
	public static Object calendarField(Object value, int calendarField) throws Throwable {
		if (value == null)
			return null;
		Calendar c;
		if (value instanceof Calendar) {
			c = (Calendar) value;
		} else {
			c = Calendar.getInstance();
			if (value instanceof FormattedDate)
				c.setTimeZone(((FormattedDate) value).timeZone());
			if (value instanceof Date)
				c.setTime((Date) value);
			else if (value instanceof Number)
				c.setTimeInMillis(((Number) value).longValue());
			else
				c.setTime(new SimpleDateFormat(DEFAULT_FORMAT).parse(value.toString()));
		}
		return String.valueOf(c.get(calendarField));
	}
}
