/*
 * Static helpers that map, filter and search collections through caller-supplied Transformer and
 * Predicate objects. The mapping methods pass each element through the transformer and keep only
 * non-null results, so a transformer can also filter by returning null. Most entry points that
 * return a collection give back null rather than an empty one when CollectionUtil.isEmpty reports
 * the input empty. The NE variants run the same work but hand any Throwable to
 * ThrowableUtil.rethrowAsUnchecked, so callers need not declare it.
 */
package arc.utils;

import arc.exception.ThrowableUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class Transform {

    public static <I, O> List<O> transform(Collection<I> input, Transformer<I, O> transformer) throws Throwable {
        return transformToList(input, transformer);
    }

    public static <I, O> List<O> transform(Collection<I> input, Predicate<I> predicate, Transformer<I, O> transformer)
            throws Throwable {
        return transformToList(input, predicate, transformer);
    }

    /**
     * Same result as transform, but a failure from the transformer goes to
     * ThrowableUtil.rethrowAsUnchecked instead of being declared.
     */
    public static <I, O> List<O> transformNE(Collection<I> input, Transformer<I, O> transformer) {
        try {
            return transformToList(input, transformer);
        } catch (Throwable t) {
            ThrowableUtil.rethrowAsUnchecked(t);
            // Needed because the compiler treats the rethrow call as one that may return, so the
            // catch block must still yield a value.
            return null;
        }
    }

    public static <I, O> List<O> transformNE(Collection<I> input, Predicate<I> predicate, Transformer<I, O> transformer) {
        try {
            return transformToList(input, predicate, transformer);
        } catch (Throwable t) {
            ThrowableUtil.rethrowAsUnchecked(t);
            return null;
        }
    }

    /**
     * An empty or null input gives null, not an empty list; the list is sized to the input because
     * at most one output is added per element.
     */
    public static <I, O> List<O> transformToList(Collection<I> input, Transformer<I, O> transformer) throws Throwable {
        if (CollectionUtil.isEmpty(input)) {
            return null;
        }
        List<O> output = new ArrayList<O>(input.size());
        Transform.transform(input, transformer, output);
        return output;
    }

    /**
     * Unlike the overload without a predicate, only a null input gives null; an empty input, or
     * one where nothing passes, gives an empty list.
     */
    public static <I, O> List<O> transformToList(Collection<I> input, Predicate<I> predicate, Transformer<I, O> transformer)
            throws Throwable {
        if (input == null) {
            return null;
        }
        List<O> output = new ArrayList<O>();
        for (I i : input) {
            if (predicate.eval(i)) {
                O o = transformer.transform(i);
                if (o != null) {
                    output.add(o);
                }
            }
        }
        return output;
    }

    /**
     * Java picks this overload over the Collection one when the argument's static type is Set;
     * results that are equal collapse into one entry.
     */
    public static <I, O> Set<O> transform(Set<I> input, Transformer<I, O> transformer) throws Throwable {
        if (CollectionUtil.isEmpty(input)) {
            return null;
        }
        Set<O> output = new HashSet<O>(input.size());
        Transform.transform(input, transformer, output);
        return output;
    }

    /**
     * Appends to the caller's output in iteration order and drops null results; input must not be
     * null.
     */
    public static <I, O> void transform(Collection<I> input, Transformer<I, O> transformer, Collection<O> output) throws Throwable {
        Iterator<I> iterator = input.iterator();
        while (iterator.hasNext()) {
            O o = transformer.transform(iterator.next());
            if (o != null) {
                output.add(o);
            }
        }
    }

    /**
     * Resolves to the Collection overload, so an empty input gives a null nested list, which is
     * handled below; the result is never null. Example: sublists [a], null, [b, c] flatten to [a,
     * b, c].
     */
    public static <I, O> List<O> transformAndFlatten(List<I> input, Transformer<I, List<O>> transformer) throws Throwable {
        List<List<O>> nestedList = Transform.transform(input, transformer);
        ArrayList<O> result = new ArrayList<O>();
        if (nestedList != null) {
            for (List<O> oneResult : nestedList) {
                if (oneResult != null) {
                    result.addAll(oneResult);
                }
            }
        }
        return result;
    }

    public static <I> List<I> filter(Collection<? extends I> input, Predicate<I> predicate) {
        if (CollectionUtil.isEmpty(input)) {
            return null;
        }
        List<I> output = null;
        Iterator<? extends I> iterator = input.iterator();
        while (iterator.hasNext()) {
            I value = iterator.next();
            if (predicate.doEval(value)) {
                // The list is created only on the first match, so an input where nothing passes
                // returns null rather than an empty list.
                if (output == null) {
                    output = new ArrayList<I>(input.size());
                }
                output.add(value);
            }
        }
        return output;
    }

    // NOTA: modifica el map recibido, eliminando las entradas que no cumplen el predicate
    public static <K,V> Map<K,V> filter(Map<K,V> map, Predicate<V> predicate) {
        if (CollectionUtil.isEmpty(map)) {
            return null;
        }
        Iterator<Map.Entry<K,V>> entries = map.entrySet().iterator();
        while (entries.hasNext()) {
            Map.Entry<K,V> entry = entries.next();
            if (!predicate.doEval(entry.getValue())) {
                entries.remove();
            }
        }
        return map;
    }


    /**
     * Keeps elements whose runtime class is type or a subclass of it; others yield null and are
     * dropped by transform. Example: with type Number, an Integer and a String give a list holding
     * just the Integer.
     */
    public static <O, T> List<T> filter(Collection<O> os, final Class<T> type) {
       return transformNE(os, new Transformer<O, T>() {
           @Override
           public T transform(O o) throws Throwable {
               if (isAssignableTo(type, o.getClass())) {
                  return (T)o;
               }
               return null;
           }
       });
    }

    // Recorre la cadena de superclases de actual; no tiene en cuenta las interfaces.
    public static boolean isAssignableTo(Class expected, Class actual) {
        // Example: expected Number, actual Integer: not equal, so it recurses with Number and
        // returns true; the walk ends with false after Object, whose superclass is null.
        if (expected.equals(actual)) {
            return true;
        }
        Class superClass = actual.getSuperclass();
        if (superClass == null) {
            return false;
        }
        return isAssignableTo(expected, superClass);
    }


    /**
     * Returns the first match in the collection's iteration order, or null when the input is empty
     * or nothing matches.
     */
    public static <I> I find(Collection<I> input, Predicate<I> predicate) {
        if (CollectionUtil.isEmpty(input)) {
            return null;
        }
        Iterator<I> iterator = input.iterator();
        while (iterator.hasNext()) {
            I value = iterator.next();
            if (predicate.doEval(value)) {
                return value;
            }
        }
        return null;
    }

}
