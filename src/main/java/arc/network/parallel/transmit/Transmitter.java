/*
 * Builds a set of transmitting channels toward one host and port: a control channel plus the
 * configured number of data channels, all connecting through the shared connector. When a sender
 * terminates with an error and the adaptor itself is not terminated, the data channels are topped
 * up again to the requested number.
 */
package arc.network.parallel.transmit;

import arc.network.parallel.HostAndPort;
import arc.network.parallel.NetworkConfiguration;
import arc.network.parallel.NetworkConnector;
import arc.network.parallel.channel.NetworkChannel;
import arc.network.parallel.channel.NetworkChannelAdaptor;
import arc.network.parallel.channel.NetworkChannelSender;
import arc.network.parallel.packet.NetworkPacketReceiver;

import java.io.IOException;

public class Transmitter extends NetworkChannelAdaptor {

	private NetworkConnector _nc;
	private HostAndPort _hp;
	private int _numberOfChannels;
	
	public Transmitter(NetworkConnector nc, HostAndPort hp, NetworkConfiguration cfg, NetworkPacketReceiver r) throws IOException {
		super(cfg,r);
		
		_nc = nc;
		_hp = hp;
		
		addControlChannel();
		
		setNumberOfDataChannels(cfg.numberOfChannels());
	}
	
	private void addControlChannel() throws IOException {
		NetworkChannel tc = new TransmitNetworkChannel(_nc,_hp);
		
		setControlChannel(tc);		
	}
	
	public synchronized void setNumberOfDataChannels(int numberOfChannels) throws IOException {
		_numberOfChannels = numberOfChannels;
		configureRequiredNumberOfDataChannels();
	}
	
	private synchronized void configureRequiredNumberOfDataChannels() throws IOException {
		
		// Only ever adds channels: for example, wanting 4 with 3 present adds one, while wanting 2
		// with 3 present removes none.
		int numberToAdd = _numberOfChannels - super.numberOfChannels();
		if (numberToAdd == 0) {
			return;
		} else if (numberToAdd > 0) {
			for(int i  = 0; i < numberToAdd; i++) {
				NetworkChannel tc = new TransmitNetworkChannel(_nc,_hp);
				addDataChannel(tc);
			}
		}
	}
	
	@Override
	public synchronized void terminated(NetworkChannelSender tt, Throwable error) {
		super.terminated(tt, error);
		
		// A clean end or a terminated adaptor needs no replacement, and failures while replacing
		// channels are ignored.
		if ((error == null) || (terminated() == true)) { return;}
		
		try {
			configureRequiredNumberOfDataChannels();
		} catch(Throwable t) { }
	}
	
}
