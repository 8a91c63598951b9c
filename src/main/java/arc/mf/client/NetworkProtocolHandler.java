package arc.mf.client;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * Receives the raw streams of a connection once a service call has switched it to another protocol
 * (see ServerClient.Connection.executeWithProtocol).
 */
public interface NetworkProtocolHandler {

	void handle(OutputStream os, InputStream is) throws Throwable;
}
