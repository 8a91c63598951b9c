/*
 * Reports whether a value is a date or can be parsed as one. Date objects pass at once. Other
 * values are parsed from their toString form by SimpleDateFormat, using either a supplied pattern
 * or DEFAULT_FORMAT.
 */
package arc.function.functions;

import arc.function.Function;
import arc.function.FunctionFactory;
import arc.function.NamedFunction;
import arc.utils.ListUtil;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class IsDateFunction extends NamedFunction {
	public static final String NAME = "isdate";

	public static final String DEFAULT_FORMAT = "dd-MMM-yyyy HH:mm:ss";

	public static final FunctionFactory FACTORY = new FunctionFactory() {

		@Override
		public Function create(List<Function> args) throws Throwable {
			return new IsDateFunction(args);
		}

		@Override
		public String name() {
			return NAME;
		}

		@Override
		public String description() {
			return "Similar to dateparse this function returns true is the provided value can be parsed as a Date, optionally using the supplied date format string. "
				+ "Returns false if unable to parse. If no format is supplied the default date format is used ('" + DEFAULT_FORMAT + "'). Example: " + NAME + "(value[,format])";
		}
	};

	/**
	 * Takes one or two arguments: the value and an optional pattern.
	 */
	public IsDateFunction(List<Function> args) throws Throwable {
		super(FACTORY, args);
		checkNumberOfArgs(1, 2);
	}

	public IsDateFunction(Function a, Function b) {
		super(FACTORY, ListUtil.list(a, b));
	}

	@Override
	public Object execute() throws Throwable {
		Object o = argument(0);
		// Null yields null, not false.
		if (o == null)
			return null;

		String format = DEFAULT_FORMAT;
		if(o instanceof Date)
			return true;
		
		// A null second argument keeps the default pattern.
		if (numberOfArgs() > 1) {
			Object fo = argument(1);
			if (fo != null)
				format = fo.toString();
		}

		// A new formatter is made on each call, so no formatter state is shared between
		// evaluations. An invalid pattern throws here, outside the try, so the error propagates
		// instead of returning false.
		SimpleDateFormat sdf = new SimpleDateFormat(format);
		try {
			// Lenient parsing accepts out-of-range fields, so a day of 32 in January rolls into
			// February. DateFormat.parse(String) also succeeds when only the start of the text
			// matches, because trailing text is ignored.
			sdf.setLenient(true);
			sdf.parse(o.toString());
			return true;
		} catch (Throwable t) {
			// Any failure, including a ParseException, gives false.
			return false;
		}
	}
}
