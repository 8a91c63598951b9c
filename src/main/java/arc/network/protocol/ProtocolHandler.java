/*
 * Handles one protocol, named by protocolName(), reading one message from the input on each
 * readNextMessage() call.
 */
package arc.network.protocol;

import arc.io.NetworkDataBuffer;

import java.io.InputStream;
import java.io.OutputStream;

public interface ProtocolHandler {

	String protocolName();
	
	boolean readNextMessage(InputStream is, OutputStream os, NetworkDataBuffer buffer) throws Throwable;
	
}
