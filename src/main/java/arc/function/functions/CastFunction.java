package arc.function.functions;

import arc.dtype.BooleanType;

/**
 * Casts between value types.
 */
public class CastFunction {

	/**
	 * Null is false, a Boolean is itself; any other value is true when its text is "true".
	 */
	public static boolean castToBoolean(Object o) throws Throwable {
		if (o == null)
			return false;
		if (o instanceof Boolean)
			return (Boolean) o;
		return BooleanType.booleanValue(o.toString().trim());
	}
}
