/*
 * Answers true when its single argument yields no collection or an empty one.
 * ContainsAllFunction.deriveCollection first turns the raw argument into a collection, so how it
 * treats non-collection values decides the outcome for them.
 */
package arc.function.functions;

import arc.function.Function;
import arc.function.FunctionFactory;
import arc.function.NamedFunction;
import arc.utils.CollectionUtil;
import arc.utils.ListUtil;

import java.util.Collection;
import java.util.List;

public class IsEmptyFunction extends NamedFunction {
	public static final String NAME = "isempty";

	public static final FunctionFactory FACTORY = new FunctionFactory() {

		@Override
		public Function create(List<Function> args) throws Throwable {
			return new IsEmptyFunction(args);
		}

		@Override
		public String name() {
			return NAME;
		}

		@Override
		public String description() {
			return "Tests if the response is null or an empty collection. Example: "+NAME+"(values)";
		}
	};

	public IsEmptyFunction(List<Function> args) throws Throwable {
		super(FACTORY, args);
		checkNumberOfArgs(1, 1);
	}

	public IsEmptyFunction(Function a) {
		super(FACTORY, ListUtil.list(a));
	}

	@Override
	public Object execute() throws Throwable {
		// A null from deriveCollection counts as empty.
		Collection<Object> source = ContainsAllFunction.deriveCollection(argument(0));
		if (source == null)
			return true;
		// Emptiness is decided by CollectionUtil.isEmpty; a collection with elements falls through
		// to false.
		if ((source instanceof Collection) && (CollectionUtil.isEmpty(source)))
			return true;
		return false;
	}

}
