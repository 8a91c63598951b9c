/*
 * Returns a value unchanged, in one of two modes. Either it wraps an argument function and returns
 * that function's result, or it holds a constant object set at construction with no arguments. The
 * static helpers let other code detect and unwrap such constants.
 */
package arc.function.functions;

import arc.function.Function;
import arc.function.FunctionFactory;
import arc.function.NamedFunction;
import arc.utils.ListUtil;

import java.util.List;

public class IdentityFunction extends NamedFunction {
	public static final String NAME = "identity";

	public static final FunctionFactory FACTORY = new FunctionFactory() {

		@Override
		public Function create(List<Function> args) throws Throwable {
			return new IdentityFunction(args);
		}

		@Override
		public String name() {
			return NAME;
		}

		@Override
		public String description() {
			return "Returns the supplied value without transformation. Example: " + NAME + "(value)";
		}
	};

	/**
	 * Holds the constant in no-argument mode; it stays null in argument mode.
	 */
	private Object _o;

	public IdentityFunction(List<Function> args) throws Throwable {
		super(FACTORY, args);
		checkNumberOfArgs(1, 1);
	}

	public IdentityFunction(Function a) {
		super(FACTORY, ListUtil.list(a));
	}

	/**
	 * Constant mode: passes null as the argument list and stores the value itself.
	 */
	public IdentityFunction(Object o) {
		super(FACTORY, null);
		_o = o;
	}

	public Object value() {
		return _o;
	}

	/**
	 * A non-null constant binds to itself; otherwise, including when the held value is null,
	 * binding is left to NamedFunction.
	 */
	protected Function bind() throws Throwable {
		if (_o != null)
			return this;
		return super.bind();
	}

	@Override
	public Object execute() throws Throwable {
		// A null _o selects argument mode, returning the first argument's value.
		if (_o == null)
			return argument(0);

		return _o;
	}

	public static boolean is(Function f) {
		if (f instanceof IdentityFunction)
			return true;
		return false;
	}

	/**
	 * Returns the held constant for identity functions and null for anything else. An
	 * IdentityFunction in argument mode also returns null here, because _o is never set in that
	 * mode.
	 */
	public static Object value(Function f) {
		if (f instanceof IdentityFunction)
			return ((IdentityFunction) f).value();
		return null;
	}

	/**
	 * With no arguments it prints the constant itself, or "null", instead of the
	 * name-and-arguments form.
	 */
	public String toString() {
		if (this.numberOfArgs() == 0) {
			if (_o == null)
				return "null";
			else
				return _o.toString();
		} else
			return super.toString();
	}
}
