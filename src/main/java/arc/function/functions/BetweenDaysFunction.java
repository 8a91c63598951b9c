/*
 * Tests whether a day-of-week number lies within an inclusive range of days, where the range may
 * wrap past the end of the week. All three arguments must be numbers from 1 to 7, or the result is
 * false.
 */
package arc.function.functions;

import arc.function.Function;
import arc.function.FunctionFactory;
import arc.function.NamedFunction;
import arc.utils.ListUtil;

import java.util.List;

public class BetweenDaysFunction extends NamedFunction {
	public static final String NAME = "between.days";

	public static final FunctionFactory FACTORY = new FunctionFactory() {

		@Override
		public Function create(List<Function> args) throws Throwable {
			return new BetweenDaysFunction(args);
		}

		@Override
		public String name() {
			return NAME;
		}

		@Override
		public String description() {
			return "Tests if a supplied day of week numeric value (1-7) is inclusively between two other day of week numeric values. Example: " + NAME + "(4,2,6)";
		}
	};

	public BetweenDaysFunction(List<Function> args) throws Throwable {
		super(FACTORY, args);
		checkNumberOfArgs(3, 3);
	}

	public BetweenDaysFunction(Function a, Function b, Function c) {
		super(FACTORY, ListUtil.list(a, b, c));
	}

	@Override
	public Object execute() throws Throwable {
		Object v = argument(0);
		Object a = argument(1);
		Object b = argument(2);

		// Non-numeric or null arguments are answered with false instead of an error.
		if (!(v instanceof Number))
			return false;
		if (!(a instanceof Number))
			return false;
		if (!(b instanceof Number))
			return false;
		double vd = ((Number) v).doubleValue();
		double ad = ((Number) a).doubleValue();
		double bd = ((Number) b).doubleValue();

		// Out-of-range values give false; fractional values inside 1..7 still pass this check.
		if ((vd < 1) || (vd > 7))
			return false;
		if ((ad < 1) || (ad > 7))
			return false;
		if ((bd < 1) || (bd > 7))
			return false;

		// Ordinary range: (4,2,6) gives true because 4 lies between 2 and 6.
		if (ad < bd) {
			if ((vd >= ad) && (vd <= bd))
				return true;
		} else if (ad > bd) {
			// Wrapping range: start 6 and end 2 covers 6, 7, 1 and 2. For 7, 7>=6 and 7-7=0<=2, so
			// true. For 1, 1>=6-7=-1 and 1<=2, so true. For 4, 4>=-1 but 4>2, so false.
			if (vd >= ad) {
				if (vd - 7 <= bd)
					return true;
			} else if ((vd >= ad - 7) && (vd <= bd)) {
				return true;
			}
		} else if (vd == ad) {
			// When start equals end, only that exact day matches.
			return true;
		}

		return false;
	}
}
