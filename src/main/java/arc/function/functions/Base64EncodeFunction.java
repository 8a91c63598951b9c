/*
 * Base64-encodes its one argument, choosing byte or string encoding by the runtime type of the
 * value. FACTORY supplies the name and description, and a null input gives a null output.
 */
package arc.function.functions;

import arc.function.Function;
import arc.function.FunctionFactory;
import arc.function.NamedFunction;
import arc.utils.Base64;
import arc.utils.ListUtil;

import java.util.List;

public class Base64EncodeFunction extends NamedFunction {
	public static final String NAME = "base64.encode";

	public static final FunctionFactory FACTORY = new FunctionFactory() {

		@Override
		public Function create(List<Function> args) throws Throwable {
			return new Base64EncodeFunction(args);
		}

		@Override
		public String name() {
			return NAME;
		}

		@Override
		public String description() {
			return "Base64 encode a string or byte array. For example, "+NAME+"('a string')";
		}
	};

	/**
	 * Enforces exactly one argument.
	 */
	public Base64EncodeFunction(List<Function> args) throws Throwable {
		super(FACTORY, args);
		checkNumberOfArgs(1, 1);
	}

	public Base64EncodeFunction(Function a) {
		super(FACTORY, ListUtil.list(a));
	}

	@Override
	public Object execute() throws Throwable {
		Object o = argument(0);
		if (o == null)
			return null;

		// Byte arrays are encoded from their contents, since toString on a byte[] would give an
		// identity string rather than the data.
		if(o instanceof byte[]) {
			return Base64.encodeBytes((byte[])o);
		}
		else {
			// Every other type is encoded from its toString text, so 42 gives the encoding of
			// "42".
			return Base64.encodeString(o.toString());
		}
	}

}
