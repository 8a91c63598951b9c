package arc.mf.client.transmit.active;

import java.io.IOException;

/**
 * The server answered a transmit with an error.
 */
public class ExTransmitRemoteError extends IOException {

    public ExTransmitRemoteError(String error) {
        super("Transmit failed on the server: " + error);
    }
}
