/*
 * Extracts the hour of day (Calendar.HOUR_OF_DAY) from a date, from the current time when called
 * with no argument, or from each element of a collection. DateUtil.calendarField does the work for
 * each value.
 */
package arc.function.functions;

import arc.function.Function;
import arc.function.FunctionFactory;
import arc.function.NamedFunction;
import arc.function.functions.utils.DateUtil;
import arc.utils.ListUtil;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.List;

public class HourFunction extends NamedFunction {
	public static final String NAME = "hour";

	public static final FunctionFactory FACTORY = new FunctionFactory() {

		@Override
		public Function create(List<Function> args) throws Throwable {
			return new HourFunction(args);
		}

		@Override
		public String name() {
			return NAME;
		}

		@Override
		public String description() {
			return "Returns a string representation of the hour of the supplied date object or the current datetime. Example: hour(), hour(date)";
		}
	};

	/**
	 * Zero or one argument is allowed; zero means the current time.
	 */
	public HourFunction(List<Function> args) throws Throwable {
		super(FACTORY, args);
		checkNumberOfArgs(0, 1);
	}

	/**
	 * Constructs the one-argument form directly.
	 */
	public HourFunction(Function a) {
		super(FACTORY, ListUtil.list(a));
	}

	@Override
	public Object execute() throws Throwable {
		Object o = null;
		// The argument count, not a null check, selects the current time, so an explicit null
		// argument is handed on to DateUtil as it is.
		if (numberOfArgs() == 0)
			o = new Date();
		else
			o = argument(0);

		// A collection maps element by element, in iteration order, to a new list with one result
		// per element; dates at 09:15 and 17:40 give results for hours 9 and 17.
		if (o instanceof Collection) {
			Collection c = (Collection) o;
			List<Object> rs = new ArrayList(c.size());
			for (Object oo : c) {
				rs.add(DateUtil.calendarField(oo, Calendar.HOUR_OF_DAY));
			}
			return rs;
		}

		return DateUtil.calendarField(o, Calendar.HOUR_OF_DAY);
	}
}
