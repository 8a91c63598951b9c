package arc.xml;

/**
 * The definition of the structure of an XML document.
 */
public class XmlDocDefinition {
}
