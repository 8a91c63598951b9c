package arc.function.functions;

import arc.function.Function;
import arc.function.FunctionFactory;
import arc.function.NamedFunction;
import arc.utils.ListUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class LowerCaseFunction extends NamedFunction {

    public static final String NAME = "lowercase";
    public static final FunctionFactory FACTORY = new FunctionFactory() {
        public Function create(List<Function> args) throws Throwable {
            return new LowerCaseFunction(args);
        }
        public String name() {
            return NAME;
        }
        public String description() {
            return "Returns the supplied value converted to lowercase. Example: lowercase(value)";
        }
    };

    public LowerCaseFunction(List<Function> args) throws Throwable {
        super(FACTORY, args);
        checkNumberOfArgs(1, 1);
    }

    /**
     * Constructor which passes the value to convert to lower case.
     */
    public LowerCaseFunction(Function a) {
        super(FACTORY, ListUtil.list(a));
    }

    public Object execute() throws Throwable {
        Object o = argument(0);
        if (o == null) return null;
        // A collection becomes a new list of the same size and iteration order, holding each
        // element's string form in lowercase; a null element stays null.
        if (o instanceof Collection) {
            Collection c = (Collection) o;
            List<String> rs = new ArrayList<String>(c.size());
            for (Object oo : c) {
                // toLowerCase() follows the JVM default locale, so results for some letters vary
                // with that setting.
                rs.add((oo == null) ? null : oo.toString().toLowerCase());
            }
            return rs;
        }
        // Values that are not strings are converted through toString first. Example: lowercase(12)
        // gives "12".
        return (o.toString().toLowerCase());
    }
}
