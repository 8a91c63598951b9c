package arc.function.functions;

/**
 * Numeric comparison of numbers or numeric text.
 */
public class NumericEquality {

	/**
	 * Negative, zero or positive as a is less than, equal to or greater than b; Integer.MIN_VALUE
	 * when either is not numeric.
	 */
	public static int compare(Object a, Object b) {
		Double da = number(a);
		Double db = number(b);
		if (da == null || db == null)
			return Integer.MIN_VALUE;
		return Double.compare(da, db);
	}

	private static Double number(Object o) {
		if (o instanceof Number)
			return ((Number) o).doubleValue();
		if (o instanceof String) {
			try {
				return Double.valueOf(((String) o).trim());
			} catch (NumberFormatException e) {
				return null;
			}
		}
		return null;
	}
}
