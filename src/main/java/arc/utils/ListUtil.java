package arc.utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

/**
 * List helpers. A null list counts as empty.
 */
public class ListUtil {

    public static boolean isEmpty(List<?> l) {
        return l == null || l.isEmpty();
    }

    public static boolean isNotEmpty(List<?> l) {
        return !isEmpty(l);
    }

    public static int size(List<?> l) {
        return l == null ? 0 : l.size();
    }

    /**
     * Add the value to the list, creating the list when it is null.
     */
    public static <T> List<T> addTo(List<T> l, T v) {
        if (l == null) {
            l = new ArrayList<T>();
        }
        l.add(v);
        return l;
    }

    public static <T> List<T> addAllTo(List<T> l, Collection<? extends T> vs) {
        if (l == null) {
            l = new ArrayList<T>();
        }
        l.addAll(vs);
        return l;
    }

    @SafeVarargs
    public static <T> List<T> list(T... vs) {
        return new ArrayList<T>(Arrays.asList(vs));
    }
}
