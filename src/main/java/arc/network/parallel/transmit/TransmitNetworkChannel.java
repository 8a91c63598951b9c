/*
 * A channel that connects lazily: the first open() asks the connector for a connection to the
 * fixed host and port and reports it through opened(). Later calls reuse that connection until
 * close() drops it.
 */
package arc.network.parallel.transmit;

import arc.network.parallel.HostAndPort;
import arc.network.parallel.NetworkConnection;
import arc.network.parallel.NetworkConnector;
import arc.network.parallel.channel.NetworkChannel;

import java.io.IOException;

public class TransmitNetworkChannel extends NetworkChannel {

	private NetworkConnector _ncc;
	private HostAndPort _hp;
	private NetworkConnection _nc;

	public TransmitNetworkChannel(NetworkConnector ncc, HostAndPort hp) {
		_ncc = ncc;
		_hp = hp;
	}
	
	@Override
	protected synchronized NetworkConnection open() throws IOException {
		if (_nc == null) {
			if (_ncc == null) {
				// With no connector, no connection is made and null is returned.
				return null;
			}
			_nc = _ncc.open(_hp);
			opened(_nc);
		}
		
		return _nc;
	}
		
	@Override
	protected void close() throws IOException {
		super.close();
		
		if (_nc != null) {
			_nc.close();
			_nc = null;
		}
	}
}
