package arc.utils;

public class CompareUtil {

    /**
     * Compares two values of mutually comparable types; Integer.MIN_VALUE when they cannot be
     * compared.
     */
    @SuppressWarnings({ "unchecked", "rawtypes" })
    public static int compare(Object a, Object b) {
        if (!(a instanceof Comparable) || b == null) {
            return Integer.MIN_VALUE;
        }
        if (!a.getClass().isInstance(b) && !b.getClass().isInstance(a)) {
            return Integer.MIN_VALUE;
        }
        try {
            return Integer.signum(((Comparable) a).compareTo(b));
        } catch (ClassCastException e) {
            return Integer.MIN_VALUE;
        }
    }

    /**
     * Compares the values' text; Integer.MIN_VALUE when either is null.
     */
    public static int compareCastToString(Object a, Object b) {
        if (a == null || b == null) {
            return Integer.MIN_VALUE;
        }
        return Integer.signum(a.toString().compareTo(b.toString()));
    }
}
