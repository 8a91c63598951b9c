package arc.function.functions;

import arc.function.Function;
import arc.function.FunctionFactory;
import arc.function.NamedFunction;

import java.util.List;

/**
 * A comparison of two arguments, which either operand may replace by a specialised form.
 */
public abstract class EqualityFunction extends NamedFunction {

	protected EqualityFunction(FunctionFactory f, List<Function> args) {
		super(f, args);
	}

	@Override
	protected Function bind() throws Throwable {
		Function f = super.bind();
		if (f != null)
			return f;
		if ((_args.get(0) instanceof NamedFunction) && (_args.get(1) instanceof NamedFunction))
			return bind((NamedFunction) _args.get(0), (NamedFunction) _args.get(1));
		return null;
	}

	/**
	 * The specialised comparison that the operands offer, or null.
	 */
	protected abstract Function bind(NamedFunction fa, NamedFunction fb) throws Throwable;
}
