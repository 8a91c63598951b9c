/*
 * Returns the value of the final argument. When that value is a Collection, it returns the result
 * of CollectionUtil.last on it instead. At least one argument is required.
 */
package arc.function.functions;

import arc.function.Function;
import arc.function.FunctionFactory;
import arc.function.NamedFunction;
import arc.utils.CollectionUtil;

import java.util.Collection;
import java.util.List;

public class LastFunction extends NamedFunction {

    public static final String NAME = "last";
    public static final FunctionFactory FACTORY = new FunctionFactory() {
        public Function create(List<Function> args) throws Throwable {
            return new LastFunction(args);
        }
        public String name() {
            return NAME;
        }
        public String description() {
            return "Returns the last value in a collection. Example: last(values)";
        }
    };

    public LastFunction(List<Function> args) throws Throwable {
        super(FACTORY, args);
        checkNumberOfArgs(1, Integer.MAX_VALUE);
    }

    public Object execute() throws Throwable {
        List<Object> values = arguments();
        // Returns null when CollectionUtil.isEmpty reports no argument values.
        if (CollectionUtil.isEmpty(values)) return null;
        // Only the last argument is examined and earlier ones are ignored, so last(1, 2, 3) yields
        // 3.
        Object o = values.get(values.size() - 1);
        if (o instanceof Collection) return CollectionUtil.last((Collection) o);
        return o;
    }
}
