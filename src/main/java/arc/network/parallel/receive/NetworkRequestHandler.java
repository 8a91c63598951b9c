/*
 * Callback that takes a packet together with the address it came from.
 */
package arc.network.parallel.receive;

import arc.network.parallel.packet.NetworkPacket;

import java.net.InetAddress;

public interface NetworkRequestHandler {
	
	void receive(InetAddress ia, NetworkPacket p);
}
