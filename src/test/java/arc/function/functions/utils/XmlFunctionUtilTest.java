/*
 * Tests how XmlFunctionUtil evaluates a function against an XML element by making that element the
 * context for the duration of the call. The local XValue function reads a path value through
 * XmlUtil.elementAndPath, which uses an element argument when one is given and otherwise the
 * context element, and throws when there is neither. The tests check values, boolean conversion,
 * and that the context is null again afterwards, including when the function throws.
 */
package arc.function.functions.utils;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;

import org.junit.jupiter.api.Test;

import arc.function.Function;
import arc.function.FunctionFactory;
import arc.function.MissingElementContextException;
import arc.function.NamedFunction;
import arc.function.XElementContext;
import arc.function.functions.IdentityFunction;
import arc.utils.ListUtil;
import arc.xml.XmlDoc;

class XmlFunctionUtilTest {

    /** A path function: the value at the path, below the element argument or the context element. */
    private static class XValue extends NamedFunction {
        static final FunctionFactory FACTORY = new FunctionFactory() {
            public Function create(List<Function> args) {
                return new XValue(args);
            }

            public String name() {
                return "xvalue";
            }

            public String description() {
                return "xvalue(path[,element])";
            }
        };

        XValue(List<Function> args) {
            super(FACTORY, args);
        }

        /**
         * When elementAndPath gives nothing to read, the value is null rather than an error.
         */
        public Object execute() throws Throwable {
            XmlUtil.ElementAndPath ep = XmlUtil.elementAndPath(this);
            return ep == null ? null : ep.element().value(ep.path());
        }
    }

    /**
     * Each argument becomes a constant, so an element can be passed either as an XmlDoc.Element or
     * as XML text.
     */
    private static Function xvalue(Object... args) {
        List<Function> fs = ListUtil.list();
        for (Object a : args) {
            fs.add(new IdentityFunction(a));
        }
        return new XValue(fs);
    }

    @Test
    void evaluateAgainstAnElement() throws Throwable {
        XmlDoc doc = new XmlDoc();
        doc.parse("<a><b>1</b><ok>TRUE</ok><no>yes</no></a>");
        XmlDoc.Element root = doc.root();
        assertEquals("1", XmlFunctionUtil.object(root, xvalue("b")));
        // isTrue accepts TRUE in upper case, castToBoolean does not treat yes as true, and a
        // missing path gives false rather than an error.
        assertTrue(XmlFunctionUtil.isTrue(root, xvalue("ok")));
        assertFalse(XmlFunctionUtil.castToBoolean(root, xvalue("no")));
        assertFalse(XmlFunctionUtil.isTrue(root, xvalue("missing")));
        // Evaluation leaves no context element behind.
        assertNull(XElementContext.context());
        // The element may be given as an argument, as an element or as XML text.
        assertEquals("2", xvalue("c", "<x><c>2</c></x>").execute());
        // The path may come before or after the element argument, as these two calls show.
        assertEquals("1", xvalue(root, "b").execute());
        assertNull(xvalue(root).execute());
    }

    @Test
    void pathOnlyFunctionNeedsAContext() {
        // With neither an element argument nor a context, the path alone cannot be evaluated.
        assertThrows(MissingElementContextException.class, () -> xvalue("b").execute());
        XmlDoc.Element root = new XmlDoc.Element("a");
        // The context is cleared even when the function throws.
        assertThrows(IllegalStateException.class, () -> XmlFunctionUtil.object(root, () -> {
            throw new IllegalStateException();
        }));
        assertNull(XElementContext.context());
    }
}
