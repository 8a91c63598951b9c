/*
 * Declares no methods, so any class may implement it.
 */
package arc.network.parallel.transmit;

public interface TransmitterClient {

	
	
}
