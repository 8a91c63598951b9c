/*
 * Null-tolerant helpers over collections and maps: a null collection or map counts as empty and
 * contains nothing.
 */
package arc.utils;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class CollectionUtil {

    public static boolean isEmpty(Map<?, ?> m) {
        return m == null || m.isEmpty();
    }

    public static boolean isEmpty(Collection<?> c) {
        return c == null || c.isEmpty();
    }

    /**
     * The last element in iteration order, or null when the collection is empty or null.
     */
    public static <T> T last(Collection<T> c) {
        if (isEmpty(c)) {
            return null;
        }
        // A List gives its last element by index; other collections are walked to the end, so the
        // cost is linear and, for unordered sets, the result follows their iteration order.
        if (c instanceof List) {
            return ((List<T>) c).get(c.size() - 1);
        }
        T last = null;
        for (Iterator<T> it = c.iterator(); it.hasNext();) {
            last = it.next();
        }
        return last;
    }

    public static boolean isNotEmpty(Collection<?> c) {
        return !isEmpty(c);
    }

    public static boolean contains(Collection<?> c, Object o) {
        return c != null && c.contains(o);
    }
}
