/*
 * Tests whether a numeric value lies inclusively between two bounds, accepting the bounds in
 * either order. All comparisons use doubleValue, and any non-numeric or null argument yields false
 * rather than an error.
 */
package arc.function.functions;

import arc.function.Function;
import arc.function.FunctionFactory;
import arc.function.NamedFunction;
import arc.utils.ListUtil;

import java.util.List;

public class BetweenFunction extends NamedFunction {
	public static final String NAME = "between";

	public static final FunctionFactory FACTORY = new FunctionFactory() {

		@Override
		public Function create(List<Function> args) throws Throwable {
			return new BetweenFunction(args);
		}

		@Override
		public String name() {
			return NAME;
		}

		@Override
		public String description() {
			return "Tests if a supplied numeric value is inclusively between two other numeric values. Example: " + NAME + "(value,low,high)";
		}
	};

	public BetweenFunction(List<Function> args) throws Throwable {
		super(FACTORY, args);
		checkNumberOfArgs(3, 3);
	}

	public BetweenFunction(Function a, Function b, Function c) {
		super(FACTORY, ListUtil.list(a, b, c));
	}

	@Override
	public Object execute() throws Throwable {
		Object v = argument(0);
		Object a = argument(1);
		Object b = argument(2);

		// Non-number arguments, including null, short-circuit to false.
		if (!(v instanceof Number))
			return false;
		if (!(a instanceof Number))
			return false;
		if (!(b instanceof Number))
			return false;
		Number vn = (Number) v;
		Number an = (Number) a;
		Number bn = (Number) b;
		// Bounds given low then high: (5,1,10) gives 5>=1 and 5<=10, so true.
		if ((vn.doubleValue() >= an.doubleValue()) && (vn.doubleValue() <= bn.doubleValue())) {
			return true;
		} else if ((vn.doubleValue() >= bn.doubleValue()) && (vn.doubleValue() <= an.doubleValue())) {
			// Bounds given high then low: (5,10,1) fails the first test because 5<10, but 5>=1 and
			// 5<=10, so true. Equal bounds match only that one value.
			return true;
		} else
			return false;
	}
}
