/*
 * Returns the number of characters in the string form of its single argument.
 */
package arc.function.functions;

import arc.function.Function;
import arc.function.FunctionFactory;
import arc.function.NamedFunction;
import arc.utils.ListUtil;

import java.util.List;

public class LengthFunction extends NamedFunction {

    public static final String NAME = "length";
    public static final FunctionFactory FACTORY = new FunctionFactory() {
        public Function create(List<Function> args) throws Throwable {
            return new LengthFunction(args);
        }
        public String name() {
            return NAME;
        }
        public String description() {
            return "Returns the string length of the supplied value. Example: length(value)";
        }
    };

    public LengthFunction(List<Function> args) throws Throwable {
        super(FACTORY, args);
        checkNumberOfArgs(1, 1);
    }

    /**
     * Constructor which passes the value to return the length for.
     */
    public LengthFunction(Function a) {
        // This constructor skips checkNumberOfArgs because it always builds exactly one argument.
        super(FACTORY, ListUtil.list(a));
    }

    public Object execute() throws Throwable {
        Object o = argument(0);
        // A null argument gives 0 rather than null, so the result is always an Integer.
        if (o == null) return 0;
        // Any type is accepted through toString(): the Integer 1234 becomes "1234" and so gives 4.
        return o.toString().length();
    }
}
