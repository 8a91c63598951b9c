package arc.mf.client.transmit;

import arc.io.NetworkDataBuffer;

/**
 * Attributes of one transmitted entry (owner, mode, times...), in an encoding named by its type.
 */
public interface TransmitObjectAttributes {

    /**
     * The encoding's type, an unsigned short.
     */
    int type();

    void save(NetworkDataBuffer db);
}
