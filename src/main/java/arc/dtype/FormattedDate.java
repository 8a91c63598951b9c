package arc.dtype;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

/**
 * A date that knows its time zone and which parts it shows: toString() gives the date
 * (dd-MMM-yyyy), the time (HH:mm:ss) and the milliseconds (.SSS), each when asked for.
 */
public class FormattedDate extends Date {

    private boolean _hasDate;
    private boolean _hasTime;
    private boolean _hasMillis;
    private TimeZone _tz;

    public FormattedDate(long millis, boolean hasDate, boolean hasTime, boolean hasMillis, TimeZone tz) {
        super(millis);
        _hasDate = hasDate;
        _hasTime = hasTime;
        _hasMillis = hasMillis;
        _tz = (tz == null) ? TimeZone.getDefault() : tz;
    }

    public TimeZone timeZone() {
        return _tz;
    }

    @Override
    public String toString() {
        StringBuilder format = new StringBuilder();
        if (_hasDate) {
            format.append("dd-MMM-yyyy");
        }
        if (_hasTime) {
            format.append(_hasDate ? " " : "").append(_hasMillis ? "HH:mm:ss.SSS" : "HH:mm:ss");
        }
        SimpleDateFormat sdf = new SimpleDateFormat(format.toString());
        sdf.setTimeZone(_tz);
        return sdf.format(this);
    }
}
