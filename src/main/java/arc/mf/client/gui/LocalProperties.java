package arc.mf.client.gui;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import arc.xml.XmlDoc;

/**
 * The user's local settings: one XML document, kept in the file properties.xml of the settings
 * folder. The folder is .arc in the user's home folder, or the folder the system property
 * arc.settings.dir names.
 */
public class LocalProperties {

	public static final String PROPERTY_DIRECTORY = "arc.settings.dir";

	private static final String FILE_NAME = "properties.xml";

	private static File _file;
	private static XmlDoc.Element _properties;

	public static File directory() {
		String dir = System.getProperty(PROPERTY_DIRECTORY);
		return dir != null ? new File(dir) : new File(System.getProperty("user.home"), ".arc");
	}

	/**
	 * The settings, read from the file when first asked for (or when the folder has changed); an
	 * empty document when the file does not exist.
	 */
	public static synchronized XmlDoc.Element properties() throws Throwable {
		File file = new File(directory(), FILE_NAME);
		if (_properties == null || !file.equals(_file)) {
			_file = file;
			if (file.exists()) {
				_properties = new XmlDoc().parse(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
			} else {
				_properties = new XmlDoc.Element("properties");
			}
		}
		return _properties;
	}

	/**
	 * Writes the settings to the file.
	 */
	public static synchronized void save() throws Throwable {
		XmlDoc.Element properties = properties();
		_file.getParentFile().mkdirs();
		Files.write(_file.toPath(), properties.toString().getBytes(StandardCharsets.UTF_8));
	}

}
