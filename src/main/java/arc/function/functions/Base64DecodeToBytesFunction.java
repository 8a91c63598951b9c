/*
 * Decodes a base64 text argument into a byte array through arc.utils.Base64. FACTORY builds
 * instances from a parsed argument list and supplies the name and help text, and execute reads the
 * single argument, passing null straight through.
 */
package arc.function.functions;

import arc.function.Function;
import arc.function.FunctionFactory;
import arc.function.NamedFunction;
import arc.utils.Base64;
import arc.utils.ListUtil;

import java.util.List;

public class Base64DecodeToBytesFunction extends NamedFunction {
	public static final String NAME = "base64.decode.to.bytes";

	public static final FunctionFactory FACTORY = new FunctionFactory() {

		@Override
		public Function create(List<Function> args) throws Throwable {
			return new Base64DecodeToBytesFunction(args);
		}

		@Override
		public String name() {
			return NAME;
		}

		@Override
		public String description() {
			return "Decode a base64 string to a byte array. For example, "+NAME+"(value)";
		}
	};

	/**
	 * Builds from parsed arguments and rejects any count other than exactly one.
	 */
	public Base64DecodeToBytesFunction(List<Function> args) throws Throwable {
		super(FACTORY, args);
		checkNumberOfArgs(1, 1);
	}

	/**
	 * Direct constructor for one argument; unlike the list form it runs no count check.
	 */
	public Base64DecodeToBytesFunction(Function a) {
		super(FACTORY, ListUtil.list(a));
	}

	@Override
	public Object execute() throws Throwable {
		Object o = argument(0);
		if (o == null)
			return null;

		// A non-string argument is turned to text with toString before it is decoded.
		return Base64.decode(o.toString());
	}

}
