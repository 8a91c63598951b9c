/*
 * Implements a greater-than-or-equal comparison. execute tries three strategies in order: numeric,
 * then object comparison, then comparison of string forms. A result of Integer.MIN_VALUE from any
 * of them means "cannot compare". bind gives the two operand functions a chance to supply a
 * specialised function instead.
 */
package arc.function.functions;

import arc.function.Function;
import arc.function.FunctionFactory;
import arc.function.NamedFunction;
import arc.utils.CompareUtil;
import arc.utils.ListUtil;

import java.util.List;

public class GreaterThanOrEqualFunction extends EqualityFunction {
	public static final String NAME = "gte";

	public static final FunctionFactory FACTORY = new FunctionFactory() {

		@Override
		public Function create(List<Function> args) throws Throwable {
			return new GreaterThanOrEqualFunction(args);
		}

		@Override
		public String name() {
			return NAME;
		}

		@Override
		public String description() {
			return "Returns the true if the first value is greater or equal to the second. Example: "+NAME+"(object,object)";
		}
	};

	public GreaterThanOrEqualFunction(List<Function> args) throws Throwable {
		super(FACTORY, args);
		checkNumberOfArgs(2, 2);
	}

	public GreaterThanOrEqualFunction(Function a, Function b) {
		super(FACTORY, ListUtil.list(a, b));
	}

	/**
	 * Asks the first operand for a gte function against the second, then asks the second for the
	 * mirror lte function against the first. A null result means neither operand can help.
	 */
	@Override
	protected Function bind(NamedFunction fa, NamedFunction fb) throws Throwable {
		Function f = fa.greaterThanOrEqualsFunction(fb);
		if (f != null)
			return f;
		f = fb.lessThanOrEqualsFunction(fa);
		if (f != null)
			return f;
		return null;
	}

	public Object execute() throws Throwable {
		Object a = argument(0);
		Object b = argument(1);
		// Two nulls count as equal, so gte(null,null) is true; null against a value gives false
		// either way round.
		if (a == null)
			return b == null;
		if (b == null)
			return false;

		// try Numeric
		int c = NumericEquality.compare(a, b);
		if (c == Integer.MIN_VALUE) {
			// Try Object
			c = CompareUtil.compare(a, b);
			if (c == Integer.MIN_VALUE) {
				// Try String
				c = CompareUtil.compareCastToString(a, b);
				// give up
				if (c == Integer.MIN_VALUE) {
					return false;
				}
			}
		}

		// Any non-negative result, meaning equal or greater, returns true; comparing 5 and 3
		// numerically gives a positive result.
		if (c >= 0)
			return true;
		else
			return false;
	}
}
