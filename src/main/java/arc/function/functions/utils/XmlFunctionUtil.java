/*
 * Runs a Function with an XML element installed as the XElementContext, and can read the result as
 * a boolean.
 */
package arc.function.functions.utils;

import arc.dtype.BooleanType;
import arc.function.Function;
import arc.function.XElementContext;
import arc.xml.XmlDoc;

public class XmlFunctionUtil {
    public static Object object(XmlDoc.Element xe, Function f) throws Throwable {
        XElementContext.set(new XElementContext(xe));
        try {
            return f.execute();
        } finally {
            // Sits in finally so the context is cleared even when execute throws.
            XElementContext.clear();
        }
    }

    public static boolean castToBoolean(XmlDoc.Element xe, Function f) throws Throwable {
        Object o = object(xe, f);
        // A null result is false; any other result is judged by BooleanType on its string form.
        if (o == null) return false;
        return BooleanType.booleanValue(o.toString());
    }

    public static boolean isTrue(XmlDoc.Element xe, Function f) throws Throwable {
        return castToBoolean(xe, f);
    }
}
