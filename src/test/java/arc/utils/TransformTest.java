/*
 * Checks Transform's mapping, filtering and finding over lists, including that a result with no
 * elements comes back as null rather than an empty list. It also checks how exceptions thrown by
 * the supplied function reach the caller.
 */
package arc.utils;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

class TransformTest {

    @Test
    void transformAndFilter() throws Throwable {
        List<Integer> in = Arrays.asList(1, 2, 3, 4);
        // null results are dropped
        assertEquals(Arrays.asList("2", "4"), Transform.transform(in, i -> i % 2 == 0 ? String.valueOf(i) : null));
        // An empty input gives null, not an empty list. A filter that keeps nothing, further down,
        // gives null too.
        assertNull(Transform.transform(Arrays.<Integer>asList(), i -> i));

        Predicate<Integer> odd = i -> i % 2 == 1;
        assertEquals(Arrays.asList(1, 3), Transform.filter(in, odd));
        assertEquals(Integer.valueOf(3), Transform.find(in, i -> i > 2));
        assertNull(Transform.filter(in, i -> i > 9));
        // The three-argument form filters first and then maps: 1 and 3 pass the odd test and
        // become 10 and 30.
        assertEquals(Arrays.asList(10, 30), Transform.transform(in, odd, i -> i * 10));
    }

    @Test
    void predicateFailuresRethrowUnchecked() {
        Exception cause = new Exception("bad value");
        RuntimeException e = assertThrows(RuntimeException.class,
                () -> Transform.find(Arrays.asList(1), i -> { throw cause; }));
        // A checked exception from the function comes back wrapped in a RuntimeException whose
        // cause is the very same object. transformNE lets an unchecked exception through as the
        // same instance.
        assertSame(cause, e.getCause());
        IllegalStateException ise = new IllegalStateException();
        assertSame(ise, assertThrows(IllegalStateException.class,
                () -> Transform.transformNE(Arrays.asList(1), i -> { throw ise; })));
    }
}
