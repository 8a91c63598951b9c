package arc.mf.client.gui;

import java.io.File;

import arc.xml.XmlDoc;

/**
 * The client's logging folder and whether logging is enabled, kept in the local properties as
 * &lt;logging&gt;&lt;directory/&gt;&lt;enabled/&gt;&lt;/logging&gt;.
 */
public class LoggingSettings {

	public static File directory() throws Throwable {
		String dir = LocalProperties.properties().value("logging/directory");
		return dir == null ? null : new File(dir);
	}

	public static boolean enabled() throws Throwable {
		return LocalProperties.properties().booleanValue("logging/enabled", false);
	}

	/**
	 * Sets the folder (null for none) and whether logging is enabled, and saves them.
	 */
	public static void setDirectory(File dir, boolean enabled) throws Throwable {
		XmlDoc.Element properties = LocalProperties.properties();
		XmlDoc.Element le = properties.element("logging");
		if (le == null) {
			le = new XmlDoc.Element("logging");
			properties.add(le);
		}
		le.clear();
		if (dir != null) {
			le.add(new XmlDoc.Element("directory", dir.getAbsolutePath()));
		}
		le.add(new XmlDoc.Element("enabled", Boolean.toString(enabled)));
		LocalProperties.save();
	}

}
