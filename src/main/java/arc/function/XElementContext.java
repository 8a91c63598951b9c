package arc.function;

import arc.xml.XmlDoc;

/**
 * The element that path-only XML functions evaluate against, held per thread.
 */
public class XElementContext {
	private static final ThreadLocal<XElementContext> _context = new ThreadLocal<XElementContext>();

	private XmlDoc.Element _xe;

	public XElementContext(XmlDoc.Element xe) {
		_xe = xe;
	}

	public XmlDoc.Element element() {
		return _xe;
	}

	public static void set(XElementContext ec) {
		_context.set(ec);
	}

	public static void clear() {
		_context.remove();
	}

	/**
	 * The current thread's context, or null.
	 */
	public static XElementContext context() {
		return _context.get();
	}
}
