/*
 * Computes the base 10 logarithm of one numeric argument as a double.
 */
package arc.function.functions;

import arc.function.Function;
import arc.function.FunctionFactory;
import arc.function.NamedFunction;
import arc.utils.ListUtil;

import java.util.List;

public class Log10Function extends NamedFunction {

    public static final String NAME = "log10";
    public static final FunctionFactory FACTORY = new FunctionFactory() {
        public Function create(List<Function> args) throws Throwable {
            return new Log10Function(args);
        }
        public String name() {
            return NAME;
        }
        public String description() {
            return "Returns the base 10 logarithm of a double value. Example: log10(23.2)";
        }
    };

    public Log10Function(List<Function> args) throws Throwable {
        super(FACTORY, args);
        checkNumberOfArgs(1, 1);
    }

    /**
     * Constructor which passes the value to return log10 for.
     */
    public Log10Function(Function a) {
        super(FACTORY, ListUtil.list(a));
    }

    public Object execute() throws Throwable {
        Object a = argument(0);
        // A null argument passes through as null.
        if (a == null) return null;
        // Integer, Long and Short each widen to double for Math.log10 just as the generic Number
        // branch does, so log10(100) gives 2.0 on any path. Zero gives negative infinity and a
        // negative value gives NaN.
        if (a instanceof Integer) return Math.log10(((Integer) a).intValue());
        if (a instanceof Long) return Math.log10(((Long) a).longValue());
        if (a instanceof Short) return Math.log10(((Short) a).shortValue());
        if (a instanceof Number) return Math.log10(((Number) a).doubleValue());
        // A non-numeric argument, such as a String holding digits, yields NaN rather than an
        // error.
        return Double.NaN;
    }
}
