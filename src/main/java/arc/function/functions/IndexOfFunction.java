/*
 * Finds where one value's text occurs within another's, using String.indexOf on the toString forms
 * of both arguments. Exactly two arguments are required, and a null on either side returns -1.
 */
package arc.function.functions;

import arc.function.Function;
import arc.function.FunctionFactory;
import arc.function.NamedFunction;
import arc.utils.ListUtil;

import java.util.List;

public class IndexOfFunction extends NamedFunction {
	public static final String NAME = "index-of";

	public static final FunctionFactory FACTORY = new FunctionFactory() {

		@Override
		public Function create(List<Function> args) throws Throwable {
			return new IndexOfFunction(args);
		}

		@Override
		public String name() {
			return NAME;
		}

		@Override
		public String description() {
			return "Returns the index of a given string within the supplied value. Returns -1 if not found. Example: index-of(value,'/')";
		}
	};

	public IndexOfFunction(List<Function> args) throws Throwable {
		super(FACTORY, args);
		checkNumberOfArgs(2, 2);
	}

	public IndexOfFunction(Function a, Function b) {
		super(FACTORY, ListUtil.list(a, b));
	}

	@Override
	public Object execute() throws Throwable {
		// Null in either position is treated as not found rather than as an error.
		Object o = argument(0);
		if (o == null)
			return -1;

		Object ss = argument(1);
		if (ss == null)
			return -1;

		// The result is zero-based: index-of('a/b','/') returns 1, and an empty search string
		// returns 0.
		return o.toString().indexOf(ss.toString());
	}
}
