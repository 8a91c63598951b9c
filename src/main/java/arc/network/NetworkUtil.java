/*
 * Gives the loopback address without any name lookup.
 */
package arc.network;

import java.net.InetAddress;

/**
 * Network helpers.
 */
public class NetworkUtil {

	public static InetAddress loopbackAddress() {
		return InetAddress.getLoopbackAddress();
	}

}
