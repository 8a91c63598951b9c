package arc.utils;

import arc.io.IoInstrumentation;

import java.io.File;
import java.io.IOException;
import java.nio.channels.FileChannel;

/**
 * File system helpers.
 */
public class FileUtil
{
	/**
	 * Deletes the file if there is one; null is ignored. Returns true when it is gone.
	 */
	public static boolean delete(File f)
	{
		if(f == null) return true;
		return f.delete() || !f.exists();
	}

	/**
	 * Forces the channel's data (and metadata when asked) to storage, telling the instrumentation
	 * (which may be null) how long it took.
	 */
	public static void forceToStorage(FileChannel fc,boolean metadata,IoInstrumentation ioi) throws IOException
	{
		long t1 = System.nanoTime();
		if(ioi != null) ioi.beginForceToStorage();
		try { fc.force(metadata); }
		finally { if(ioi != null) ioi.endForceToStorage(System.nanoTime() - t1); }
	}

	public static boolean exists(File f)
	{
		return f.exists();
	}

	/**
	 * 0 for a missing file.
	 */
	public static long lastModified(File f)
	{
		return f.lastModified();
	}

	/**
	 * 0 for a missing file.
	 */
	public static long length(File f)
	{
		return f.length();
	}
}
