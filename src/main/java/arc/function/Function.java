package arc.function;

/**
 * One node of an expression: evaluates to a value.
 */
public interface Function {
	Object execute() throws Throwable;
}
