/*
 * Registers both services as needing no session; each copies matching settings elements into the
 * reply, skipping absent children, and a domain not in the settings makes the provider listing
 * fail.
 */
package standin;

import arc.xml.XmlDoc;
import arc.xml.XmlWriter;

/**
 * The stand-in server's two log-on look-ups, which need no logon: the login methods the server
 * offers (the settings' login-method elements) and the identity providers of a domain (the
 * provider elements of the settings' domain).
 */
class LoginServices {

	private StandInServer _server;

	LoginServices(StandInServer server) {
		_server = server;
	}

	void register() {
		_server.addService("authentication.login.method.describe", false, this::describeMethods);
		_server.addService("authentication.domain.provider.list", false, this::listProviders);
	}

	private void describeMethods(StandInServer.Call call, XmlDoc.Element args, XmlWriter w) throws Throwable {
		for (XmlDoc.Element m : _server.settings().elements()) {
			if (m.name().equals("login-method")) {
				w.push("method", new String[] { "enabled", m.stringValue("@enabled", "true") }, m.value("@name"));
				add(w, m, "identity-type");
				add(w, m, "label");
				add(w, m, "requires-domain");
				add(w, m, "description");
				w.pop();
			}
		}
	}

	private void listProviders(StandInServer.Call call, XmlDoc.Element args, XmlWriter w) throws Throwable {
		String domain = args.value("domain");
		for (XmlDoc.Element d : _server.settings().elements()) {
			if (d.name().equals("domain") && d.value("@name").equals(domain)) {
				for (XmlDoc.Element p : d.elements()) {
					if (p.name().equals("provider")) {
						w.push("provider", p.value("@route") == null ? new String[] { "id", p.value("@id") }
								: new String[] { "id", p.value("@id"), "route", p.value("@route") });
						add(w, p, "label");
						add(w, p, "description");
						add(w, p, "shortname");
						add(w, p, "externally-unique-identities");
						w.pop();
					}
				}
				return;
			}
		}
		throw new StandInServer.ExService("Domain '" + domain + "' does not exist");
	}

	private static void add(XmlWriter w, XmlDoc.Element e, String name) throws Throwable {
		String v = e.value(name);
		if (v != null) {
			w.add(name, v);
		}
	}

}
