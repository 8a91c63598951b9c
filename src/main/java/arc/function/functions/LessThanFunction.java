package arc.function.functions;

import arc.function.Function;
import arc.function.FunctionFactory;
import arc.function.NamedFunction;
import arc.utils.CompareUtil;
import arc.utils.ListUtil;

import java.util.List;

public class LessThanFunction extends EqualityFunction {

    public static final String NAME = "lt";
    public static final FunctionFactory FACTORY = new FunctionFactory() {
        public Function create(List<Function> args) throws Throwable {
            return new LessThanFunction(args);
        }
        public String name() {
            return NAME;
        }
        public String description() {
            return "Returns the true if the first value is less than the second. Example: lt(object,object)";
        }
    };

    public LessThanFunction(List<Function> args) throws Throwable {
        super(FACTORY, args);
        checkNumberOfArgs(2, 2);
    }

    /**
     * Constructor which passes the two values to compare.
     */
    public LessThanFunction(Function a, Function b) {
        super(FACTORY, ListUtil.list(a, b));
    }

    /**
     * Tries the operation on the first operand, then the second operand's form with the arguments
     * swapped. Null means neither offered one.
     */
    protected Function bind(NamedFunction fa, NamedFunction fb) throws Throwable {
        // Look for the operation on the first function
        Function f = fa.lessThanFunction(fb);
        if (f != null) return f;
        // Otherwise look for the inverse operation on the second function
        f = fb.greaterThanFunction(fa);
        if (f != null) return f;

        return null;
    }

    public Object execute() throws Throwable {
        Object a = argument(0);
        Object b = argument(1);
        // Two nulls compare equal, so neither is less than the other. A null against a value is
        // false in either order.
        if (a == null || b == null) return false;

        // Integer.MIN_VALUE means "could not compare". Each comparer is tried in turn (numeric,
        // then general, then as strings), and if none applies the result is false.
        int c = NumericEquality.compare(a, b);
        if (c == Integer.MIN_VALUE) {
            c = CompareUtil.compare(a, b);
            if (c == Integer.MIN_VALUE) {
                c = CompareUtil.compareCastToString(a, b);
                if (c == Integer.MIN_VALUE) return false;
            }
        }
        if (c < 0) return true;
        return false;
    }
}
