package arc.network.secure;

import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;

/**
 * A private key with its certificate chain, the first certificate being its own.
 */
public class SecureIdentity {

	private String _id;
	private PrivateKey _key;
	private Certificate[] _chain;

	public SecureIdentity(String id, PrivateKey key, Certificate[] chain) {
		_id = id;
		_key = key;
		_chain = chain;
	}

	public String id() {
		return _id;
	}

	public PrivateKey key() {
		return _key;
	}

	public Certificate[] certificateChain() {
		return _chain;
	}

	public X509Certificate certificate() {
		return (X509Certificate) _chain[0];
	}

}
