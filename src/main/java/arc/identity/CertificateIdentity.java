package arc.identity;

import arc.xml.XmlDocDefinition;

/**
 * A login identity proven by the client certificate presented when the secure connection is made.
 */
public abstract class CertificateIdentity implements LoginIdentity {

	private static final XmlDocDefinition DEFINITION = new XmlDocDefinition();

	public static XmlDocDefinition definition() {
		return DEFINITION;
	}

	public static String description() {
		return "An identity proven by the client certificate of a mutually trusted HTTPS connection.";
	}

}
