/*
 * Turns a byte array argument into hex text through ByteUtil.convertToHexString. The factory
 * builds instances from a list of exactly one argument. A null passes through as null, and any
 * other type raises an exception instead of being coerced.
 */
package arc.function.functions;

import arc.function.Function;
import arc.function.FunctionFactory;
import arc.function.NamedFunction;
import arc.utils.ByteUtil;

import java.util.List;

public class HexBinaryToStringFunction extends NamedFunction {
	public static final String NAME = "hex.bytes.to.string";

	public static final FunctionFactory FACTORY = new FunctionFactory() {

		@Override
		public Function create(List<Function> args) throws Throwable {
			return new HexBinaryToStringFunction(args);
		}

		@Override
		public String name() {
			return NAME;
		}

		@Override
		public String description() {
			return "Converts a binary array to a hex string (pairs of hex bytes). Example: "+NAME+"(value)";
		}
	};

	/**
	 * Only list construction exists here, with exactly one argument.
	 */
	public HexBinaryToStringFunction(List<Function> args) throws Throwable {
		super(FACTORY, args);
		checkNumberOfArgs(1, 1);
	}

	@Override
	public Object execute() throws Throwable {
		Object value = argument(0);
		if (value == null)
			return null;

		// Strings and other objects are rejected rather than converted, unlike
		// hex.string.to.bytes, which accepts any value.
		if (value instanceof byte[]) {
			return ByteUtil.convertToHexString((byte[]) value);
		} else
			throw new Exception("Input is not a byte array.");

	}
}
