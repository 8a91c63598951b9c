/*
 * Computes the natural logarithm of one numeric argument as a double.
 */
package arc.function.functions;

import arc.function.Function;
import arc.function.FunctionFactory;
import arc.function.NamedFunction;
import arc.utils.ListUtil;

import java.util.List;

public class LogFunction extends NamedFunction {

    public static final String NAME = "log";
    public static final FunctionFactory FACTORY = new FunctionFactory() {
        public Function create(List<Function> args) throws Throwable {
            return new LogFunction(args);
        }
        public String name() {
            return NAME;
        }
        public String description() {
            return "Returns the natural logarithm (base e) of a double value. Example: log(23.2)";
        }
    };

    public LogFunction(List<Function> args) throws Throwable {
        super(FACTORY, args);
        checkNumberOfArgs(1, 1);
    }

    /**
     * Constructor which passes the value to return log for.
     */
    public LogFunction(Function a) {
        super(FACTORY, ListUtil.list(a));
    }

    public Object execute() throws Throwable {
        Object a = argument(0);
        // Null input yields null.
        if (a == null) return null;
        // The Integer, Long and Short cases widen to double before Math.log, so their results
        // match the Number branch. log(1) gives 0.0, zero gives negative infinity and a negative
        // value gives NaN.
        if (a instanceof Integer) return Math.log(((Integer) a).intValue());
        if (a instanceof Long) return Math.log(((Long) a).longValue());
        if (a instanceof Short) return Math.log(((Short) a).shortValue());
        if (a instanceof Number) return Math.log(((Number) a).doubleValue());
        // Anything that is not a Number, numeric text included, yields NaN.
        return Double.NaN;
    }
}
