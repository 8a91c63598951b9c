/*
 * Turns a numeric argument into a FormattedDate built from its long value. It uses the JVM default
 * time zone unless a second argument names one.
 */
package arc.function.functions;

import arc.dtype.FormattedDate;
import arc.function.Function;
import arc.function.FunctionFactory;
import arc.function.NamedFunction;

import java.util.List;
import java.util.TimeZone;

public class NumberToDateFunction extends NamedFunction {

    public static final String NAME = "numbertodate";
    public static final String DESCRIPTION =
            "Convert a long integer into a date. Example: numbertodate(99999999). "
            + "The timezone can be specified as a second argument.";
    public static final FunctionFactory FACTORY = new FunctionFactory() {
        public Function create(List<Function> args) throws Throwable {
            return new NumberToDateFunction(args);
        }
        public String name() {
            return NAME;
        }
        public String description() {
            return DESCRIPTION;
        }
    };
    
    public NumberToDateFunction(List<Function> args) throws Throwable {
        super(FACTORY, args);
        checkNumberOfArgs(1, 2);
    }
    
    @Override
    public Object execute() throws Throwable {
        Object o = argument(0);
        if (o == null) {
            return null;
        }
        TimeZone tz = TimeZone.getDefault();
        // The zone is resolved from the second argument's string form before the first argument's
        // type is checked. TimeZone.getTimeZone falls back to GMT for an ID it does not recognise.
        if (numberOfArgs() > 1) {
            tz = TimeZone.getTimeZone(argument(1).toString());
        }
        if (o instanceof Number) {
            // longValue() truncates any fraction, so 1500.9 is taken as 1500.
            Number n = (Number) o;
            return new FormattedDate(n.longValue(), true, true, false, tz);
        }
        return null;    // Unknown type, return null
    }
}
