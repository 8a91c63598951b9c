package arc.function.functions;

import arc.function.Function;
import arc.function.FunctionFactory;
import arc.function.NamedFunction;
import arc.utils.ListUtil;

import java.util.List;

public class IfFunction extends NamedFunction {
	public static final String NAME = "if";

	public static final FunctionFactory FACTORY = new FunctionFactory() {

		@Override
		public Function create(List<Function> args) throws Throwable {
			return new IfFunction(args);
		}

		@Override
		public String name() {
			return NAME;
		}

		@Override
		public String description() {
			return "Returns the corresponding function to the result of the test. Example: " + NAME+"(test,true-function,false-function)";
		}
	};

	private Object _test;

	private Object _trueValue;

	private Object _falseValue;

	public IfFunction(List<Function> args) throws Throwable {
		super(FACTORY, args);
		checkNumberOfArgs(3, 3);
	}

	public IfFunction(Function a, Function b, Function c) {
		super(FACTORY, ListUtil.list(a, b, c));
	}

	/**
	 * Holds the test and both results as fixed values rather than argument functions.
	 */
	public IfFunction(Object test, Object trueValue, Object falseValue) {
		super(FACTORY, null);
		_test = test;
		_trueValue = trueValue;
		_falseValue = falseValue;
	}

	protected Function bind() throws Throwable {
		if( _test != null)
			return null;
		
		return super.bind();
	}
	
	@Override
	public Object execute() throws Throwable {
		// The test comes from the first argument if there are arguments, else from the held constant.
		// Either way it goes through CastFunction.castToBoolean.
		boolean test = (numberOfArgs() > 0) ? CastFunction.castToBoolean(argument(0)) : CastFunction.castToBoolean(_test);
		// No arguments selects constant mode, where both results are held values.
		// Otherwise the second or third argument is returned.
		if (numberOfArgs() == 0)
			return test ? _trueValue : _falseValue;
		else
			return test ? argument(1) : argument(2);
	}

	public String toString() {
		if (this.numberOfArgs() == 0) {
			return name() + "(" + _test + "," + _trueValue + "," + _falseValue + ")";
		} else
			return super.toString();
	}
}
