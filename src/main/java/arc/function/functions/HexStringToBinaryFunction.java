/*
 * Converts hex text into a byte array through ByteUtil.convertHexToBytes. It is built from a list
 * of exactly one argument, and a null input yields null.
 */
package arc.function.functions;

import arc.function.Function;
import arc.function.FunctionFactory;
import arc.function.NamedFunction;
import arc.utils.ByteUtil;

import java.util.List;

public class HexStringToBinaryFunction extends NamedFunction {
	public static final String NAME = "hex.string.to.bytes";

	public static final FunctionFactory FACTORY = new FunctionFactory() {

		@Override
		public Function create(List<Function> args) throws Throwable {
			return new HexStringToBinaryFunction(args);
		}

		@Override
		public String name() {
			return NAME;
		}

		@Override
		public String description() {
			return "Converts a hex string (pairs of hex bytes) to a binary array. Example: "+NAME+"('aaf01')";
		}
	};

	public HexStringToBinaryFunction(List<Function> args) throws Throwable {
		super(FACTORY, args);
		checkNumberOfArgs(1, 1);
	}

	@Override
	public Object execute() throws Throwable {
		Object value = argument(0);
		if (value == null)
			return null;

		// Any non-null value is converted with toString first, so the number 10 is read from the
		// text "10". How malformed or odd-length text is handled is up to ByteUtil.
		return ByteUtil.convertHexToBytes(value.toString());
	}
}
