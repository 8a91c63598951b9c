package arc.utils;

import arc.exception.ThrowableUtil;

/**
 * A test of a value. doEval calls eval and rethrows whatever it throws as unchecked.
 */
public interface Predicate<T> {

    boolean eval(T value) throws Throwable;

    default boolean doEval(T value) {
        try {
            return eval(value);
        } catch (Throwable t) {
            ThrowableUtil.rethrowAsUnchecked(t);
            return false;
        }
    }
}
