/*
 * Decodes a base64 argument and returns the result as a string rather than bytes, delegating to
 * Base64.decodeToString. FACTORY creates instances and reports the name and description, and a
 * null argument yields null.
 */
package arc.function.functions;

import arc.function.Function;
import arc.function.FunctionFactory;
import arc.function.NamedFunction;
import arc.utils.Base64;
import arc.utils.ListUtil;

import java.util.List;

public class Base64DecodeToStringFunction extends NamedFunction {
	public static final String NAME = "base64.decode.to.string";

	public static final FunctionFactory FACTORY = new FunctionFactory() {

		@Override
		public Function create(List<Function> args) throws Throwable {
			return new Base64DecodeToStringFunction(args);
		}

		@Override
		public String name() {
			return NAME;
		}

		@Override
		public String description() {
			return "Decode a base64 string to a string. For example, "+NAME+"(value)";
		}
	};

	/**
	 * Exactly one argument is required when built from a list.
	 */
	public Base64DecodeToStringFunction(List<Function> args) throws Throwable {
		super(FACTORY, args);
		checkNumberOfArgs(1, 1);
	}

	/**
	 * Convenience constructor wrapping a single function; no arity check runs here.
	 */
	public Base64DecodeToStringFunction(Function a) {
		super(FACTORY, ListUtil.list(a));
	}

	@Override
	public Object execute() throws Throwable {
		Object o = argument(0);
		if (o == null)
			return null;

		// Any non-null value is converted with toString first, so numbers or other objects are
		// decoded from their text form.
		return Base64.decodeToString(o.toString());
	}

}
