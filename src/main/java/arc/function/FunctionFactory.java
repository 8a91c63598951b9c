package arc.function;

import java.util.List;

/**
 * Creates a named function from its argument functions.
 */
public interface FunctionFactory {
	Function create(List<Function> args) throws Throwable;

	String name();

	String description();
}
