package arc.function.functions;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;

/**
 * Turns a value into a collection for the contains-all test.
 */
public class ContainsAllFunction {

	/**
	 * Null gives null, a collection itself, an array a list of its elements, and any other value a
	 * collection of that one value.
	 */
	@SuppressWarnings("unchecked")
	public static Collection<Object> deriveCollection(Object o) throws Throwable {
		if (o == null)
			return null;
		if (o instanceof Collection)
			return (Collection<Object>) o;
		if (o.getClass().isArray()) {
			int n = Array.getLength(o);
			Collection<Object> c = new ArrayList<Object>(n);
			for (int i = 0; i < n; i++)
				c.add(Array.get(o, i));
			return c;
		}
		return Collections.singletonList(o);
	}
}
