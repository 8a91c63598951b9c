package arc.utils;

import java.io.File;

/**
 * Process-wide settings of the application.
 */
public class Application
{
	/**
	 * The directory for temporary files: the java.io.tmpdir of the process.
	 */
	public static File tmpDirectory() { return new File(System.getProperty("java.io.tmpdir")); }
}
