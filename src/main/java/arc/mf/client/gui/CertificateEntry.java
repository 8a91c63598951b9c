package arc.mf.client.gui;

import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Set;

/**
 * A client key with its certificate chain that the user can choose to present to the server.
 */
public class CertificateEntry {

	private String _alias;
	private String _label;
	private KeyStore.PrivateKeyEntry _entry;

	/**
	 * @param keyStoreType
	 *            the type of the operating system key store the key comes from, or null for an
	 *            identity of the identity repository; the entry's key already carries its
	 *            provider, so it is not kept.
	 */
	public CertificateEntry(String alias, String label, String keyStoreType, KeyStore.PrivateKeyEntry entry) {
		_alias = alias;
		_label = label;
		_entry = entry;
	}

	public String alias() {
		return _alias;
	}

	public KeyStore.PrivateKeyEntry entry() {
		return _entry;
	}

	/**
	 * True when the certificate is an X.509 version 3 certificate with extensions, as certificate
	 * login needs.
	 */
	public boolean isX509V3() {
		Certificate c = _entry.getCertificate();
		if (!(c instanceof X509Certificate)) {
			return false;
		}
		X509Certificate xc = (X509Certificate) c;
		if (xc.getVersion() != 3) {
			return false;
		}
		return !isEmpty(xc.getCriticalExtensionOIDs()) || !isEmpty(xc.getNonCriticalExtensionOIDs());
	}

	private static boolean isEmpty(Set<String> s) {
		return s == null || s.isEmpty();
	}

	@Override
	public String toString() {
		return _label;
	}

}
