package arc.identity;

import arc.xml.XmlDoc;
import arc.xml.XmlDocDefinition;

/**
 * A way of logging on to a server, and the identities it accepts.
 */
public interface LoginMethod {

	LoginIdentity.Type identityType();

	String name();

	String label();

	void setLabel(String label);

	String description();

	boolean requiresDomain();

	LoginIdentityProperties validate(LoginIdentity li, XmlDoc.Element config) throws Throwable;

	XmlDocDefinition configurationDefinition();

	XmlDocDefinition identityDefinition();

	String identityDescription();

	LoginIdentity instantiateIdentity(XmlDoc.Element liDef) throws Throwable;

}
