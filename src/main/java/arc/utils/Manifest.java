package arc.utils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.jar.Attributes;
import java.util.jar.JarFile;

/**
 * The main entries of the manifest of the program's jar. Empty when the program does not run from
 * a jar.
 */
public class Manifest {

	private static Manifest _manifest;

	private Attributes _entries;

	private Manifest(Attributes entries) {
		_entries = entries;
	}

	public static synchronized Manifest manifest() {
		if (_manifest == null) {
			Attributes entries = new Attributes();
			try {
				File f = new File(Manifest.class.getProtectionDomain().getCodeSource().getLocation().toURI());
				if (f.isFile()) {
					try (JarFile jf = new JarFile(f)) {
						java.util.jar.Manifest mf = jf.getManifest();
						if (mf != null) {
							entries = mf.getMainAttributes();
						}
					}
				}
			} catch (Exception e) {
				throw new RuntimeException("Failed to read the manifest of the program's jar: " + e.getMessage(), e);
			}
			_manifest = new Manifest(entries);
		}
		return _manifest;
	}

	/**
	 * The entry names, in the manifest's order.
	 */
	public Collection<String> keys() {
		Collection<String> keys = new ArrayList<String>();
		for (Object k : _entries.keySet()) {
			keys.add(k.toString());
		}
		return keys;
	}

	public String get(String key) {
		return _entries.getValue(key);
	}
}
