/*
 * Returns true for a null argument or a collection with no elements, and false for anything else,
 * including empty strings. Exactly one argument is accepted.
 */
package arc.function.functions;

import arc.function.Function;
import arc.function.FunctionFactory;
import arc.function.NamedFunction;
import arc.utils.ListUtil;

import java.util.Collection;
import java.util.List;

public class IsNullFunction extends NamedFunction {
	public static final String NAME = "isnull";

	public static final String DEFAULT_FORMAT = "dd-MMM-yyyy HH:mm:ss";

	public static final FunctionFactory FACTORY = new FunctionFactory() {

		@Override
		public Function create(List<Function> args) throws Throwable {
			return new IsNullFunction(args);
		}

		@Override
		public String name() {
			return NAME;
		}

		@Override
		public String description() {
			return "Returns 'true' if the supplied object is null or empty if a collection. Example: " + NAME + "(value)";
		}
	};

	public IsNullFunction(List<Function> args) throws Throwable {
		super(FACTORY, args);
		checkNumberOfArgs(1, 1);
	}

	/**
	 * Direct constructor for a single argument; no count check runs here.
	 */
	public IsNullFunction(Function a) {
		super(FACTORY, ListUtil.list(a));
	}

	@Override
	public Object execute() throws Throwable {
		// Only null and Collection get special handling. An empty list gives true, a list holding
		// one null gives false because its size is 1, and "" gives false.
		Object o = argument(0);
		if (o == null)
			return true;
		if (o instanceof Collection) {
			Collection<Object> c = (Collection<Object>) o;
			return (c.size() == 0);
		}

		return false;
	}
}
