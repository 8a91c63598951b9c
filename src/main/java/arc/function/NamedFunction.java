package arc.function;

import java.util.ArrayList;
import java.util.List;

import arc.function.parser.ExError;

/**
 * A function made by a factory, whose name it carries, from a list of argument functions.
 */
public abstract class NamedFunction implements Function {
	private FunctionFactory _factory;
	protected List<Function> _args;

	protected NamedFunction(FunctionFactory f, List<Function> args) {
		_factory = f;
		_args = (args == null) ? null : new ArrayList<Function>(args);
	}

	public String name() {
		return _factory.name();
	}

	public int numberOfArgs() {
		return (_args == null) ? 0 : _args.size();
	}

	protected void checkNumberOfArgs(int min, int max) throws Throwable {
		int n = numberOfArgs();
		if (n < min || n > max) {
			String expected = (min == max) ? String.valueOf(min) : (max == Integer.MAX_VALUE) ? ("at least " + min) : (min + " to " + max);
			throw new ExError(name() + ": expected " + expected + " argument(s), got " + n);
		}
	}

	/**
	 * Evaluates argument i; null when there is no such argument.
	 */
	public Object argument(int i) throws Throwable {
		if (i >= numberOfArgs()) {
			return null;
		}
		Function f = _args.get(i);
		return (f == null) ? null : f.execute();
	}

	/**
	 * The evaluated values of all the arguments.
	 */
	public List<Object> arguments() throws Throwable {
		List<Object> values = new ArrayList<Object>(numberOfArgs());
		for (int i = 0; i < numberOfArgs(); i++) {
			values.add(argument(i));
		}
		return values;
	}

	/**
	 * Binds the argument functions, replacing each by the specialised form it offers. Returns the
	 * function that replaces this one, or null for none.
	 */
	protected Function bind() throws Throwable {
		for (int i = 0; i < numberOfArgs(); i++) {
			if (_args.get(i) instanceof NamedFunction) {
				Function b = ((NamedFunction) _args.get(i)).bind();
				if (b != null) {
					_args.set(i, b);
				}
			}
		}
		return null;
	}

	/**
	 * Comparison hooks: a function may offer a specialised form of "this OP other". Null means none.
	 */
	public Function lessThanFunction(NamedFunction other) throws Throwable {
		return null;
	}

	public Function lessThanOrEqualsFunction(NamedFunction other) throws Throwable {
		return null;
	}

	public Function greaterThanFunction(NamedFunction other) throws Throwable {
		return null;
	}

	public Function greaterThanOrEqualsFunction(NamedFunction other) throws Throwable {
		return null;
	}

	@Override
	public abstract Object execute() throws Throwable;

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder(name()).append('(');
		for (int i = 0; i < numberOfArgs(); i++) {
			if (i > 0) {
				sb.append(',');
			}
			sb.append(_args.get(i));
		}
		return sb.append(')').toString();
	}
}
