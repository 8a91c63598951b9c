package arc.utils;

/**
 * Turns a value of one type into a value of another.
 */
public interface Transformer<I, O> {
    O transform(I value) throws Throwable;
}
