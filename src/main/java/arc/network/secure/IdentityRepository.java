package arc.network.secure;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

/**
 * The client identities (private keys with X.509 certificates) held in a key store file. A file
 * that does not exist holds none.
 */
public class IdentityRepository {

	private static String _defaultAlias;

	private List<SecureIdentity> _identities = new ArrayList<SecureIdentity>();

	public IdentityRepository(File file, char[] password) throws Throwable {
		if (!file.exists()) {
			return;
		}
		KeyStore ks = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(file)) {
			ks.load(in, password);
		}
		Enumeration<String> aliases = ks.aliases();
		while (aliases.hasMoreElements()) {
			String alias = aliases.nextElement();
			if (ks.isKeyEntry(alias) && ks.getCertificate(alias) instanceof X509Certificate) {
				Certificate[] chain = ks.getCertificateChain(alias);
				_identities.add(new SecureIdentity(alias, (PrivateKey) ks.getKey(alias, password), chain));
			}
		}
	}

	public boolean isEmpty() {
		return _identities.isEmpty();
	}

	public List<SecureIdentity> identities() {
		return Collections.unmodifiableList(_identities);
	}

	/**
	 * Sets the alias of the identity to present, by default, for certificate authentication.
	 */
	public static synchronized void setDefaultCertificateIdentityAlias(String alias) {
		_defaultAlias = alias;
	}

}
