/*
 * Concatenates the elements of a collection into one string through StringUtil.join. An optional
 * separator and an optional flag control the join, the flag deciding whether null elements are
 * dropped. Input that is not a collection yields null.
 */
package arc.function.functions;

import arc.function.Function;
import arc.function.FunctionFactory;
import arc.function.NamedFunction;
import arc.utils.StringUtil;

import java.util.Collection;
import java.util.List;

public class JoinFunction extends NamedFunction {

	public static final String NAME = "join";

	public static final FunctionFactory FACTORY = new FunctionFactory() {

		@Override
		public Function create(List<Function> args) throws Throwable {
			return new JoinFunction(args);
		}

		@Override
		public String name() {
			return NAME;
		}

		@Override
		public String description() {
			return "Returns a string with the concatenated values from the list provided. If a seperator if provided it is inserted between each value. If a seperator is provided then an optional boolean "
					+ "is provided to determine if null values in the list should be excluded (default to true). Example: join(values[,separator[,exclude-nulls]])";
		}
	};

	/**
	 * Takes one to three arguments: the values, a separator and an exclude-nulls flag.
	 */
	public JoinFunction(List<Function> args) throws Throwable {
		super(FACTORY, args);
		checkNumberOfArgs(1, 3);
	}

	@Override
	public Object execute() throws Throwable {
		String separator = null;
		// Nulls are excluded unless the third argument says otherwise.
		boolean excludeNulls = true;

		Object obj = argument(0);

		// Anything that is not a Collection, including null or a single string, returns null
		// rather than a one-element join.
		if (!(obj instanceof Collection))
			return null;

		Collection<Object> values = (Collection<Object>) obj;

		// With only one argument, or a null second one, the separator stays null and is passed as
		// such to StringUtil.join.
		if (numberOfArgs() > 1) {
			Object so = argument(1);
			if (so != null)
				separator = so.toString();
		}
		if (numberOfArgs() > 2) {
			// The third argument goes through CastFunction.castToBoolean, so non-boolean values
			// are coerced rather than rejected.
			excludeNulls = CastFunction.castToBoolean(argument(2));
		}

		// Only an iterator is passed, so the output follows the collection's iteration order.
		return StringUtil.join(values.iterator(), separator, excludeNulls);
	}

}
