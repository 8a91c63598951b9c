package arc.mf.client;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.cert.X509Certificate;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import arc.mf.client.gui.LocalProperties;
import arc.network.secure.IdentityRepository;

/**
 * The client's trust: either the program's own trust store, a key store file in the per-user
 * settings folder (the default), or Java's system trust store.
 */
public class SecurityRepositories {

	/**
	 * The password of the program's own trust store. A trust store holds only public certificates;
	 * the password guards their integrity, like the one of Java's own "cacerts".
	 */
	public static final String TRUST_STORE_PASSWORD = "changeit";

	/**
	 * True when Java's system trust store is in use rather than the program's own.
	 */
	private static boolean _javaTrust;

	/**
	 * The program's own trust store file: "trust.p12" in the settings folder (LocalProperties).
	 */
	public static File trustStoreFile() {
		return new File(LocalProperties.directory(), "trust.p12");
	}

	/**
	 * The password of the program's identity repository, the key store "identity.p12" in the
	 * settings folder that holds the user's client keys and their certificates.
	 */
	public static final String IDENTITY_STORE_PASSWORD = "changeit";

	/**
	 * The program's identity repository, as the file holds it now. A missing file holds no identity.
	 */
	public static IdentityRepository identityRepository() {
		File f = new File(LocalProperties.directory(), "identity.p12");
		try {
			return new IdentityRepository(f, IDENTITY_STORE_PASSWORD.toCharArray());
		} catch (Throwable t) {
			throw new IllegalStateException("Cannot read the identity repository " + f + ": " + t.getMessage(), t);
		}
	}

	/**
	 * Uses the program's own trust store from now on.
	 */
	public static synchronized void loadAtermTrustRepository() {
		_javaTrust = false;
	}

	/**
	 * Uses Java's system trust store from now on.
	 */
	public static synchronized void loadJavaSystemTrustRepository() {
		_javaTrust = true;
	}

	/**
	 * The program's own trust store as the file holds it now. A missing file is an empty store.
	 */
	private static KeyStore ownTrust() throws Throwable {
		KeyStore ks = KeyStore.getInstance("PKCS12");
		File f = trustStoreFile();
		if (f.exists()) {
			try (InputStream in = new FileInputStream(f)) {
				ks.load(in, TRUST_STORE_PASSWORD.toCharArray());
			}
		} else {
			ks.load(null, null);
		}
		return ks;
	}

	/**
	 * A TLS context with the current trust, or trusting any server when untrusted servers are
	 * allowed, and with the client key, if any, as the client's identity.
	 */
	static synchronized SSLContext sslContext(boolean allowUntrusted, KeyStore.PrivateKeyEntry clientKey) throws Throwable {
		KeyManager[] kms = null;
		if (clientKey != null) {
			KeyStore ks = KeyStore.getInstance("PKCS12");
			ks.load(null, null);
			char[] pw = new char[0];
			ks.setEntry("client", clientKey, new KeyStore.PasswordProtection(pw));
			KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			kmf.init(ks, pw);
			kms = kmf.getKeyManagers();
		}
		TrustManager[] tms;
		if (allowUntrusted) {
			tms = new TrustManager[] { new X509TrustManager() {
				public void checkClientTrusted(X509Certificate[] chain, String authType) {
				}

				public void checkServerTrusted(X509Certificate[] chain, String authType) {
				}

				public X509Certificate[] getAcceptedIssuers() {
					return new X509Certificate[0];
				}
			} };
		} else {
			KeyStore trust = _javaTrust ? null : ownTrust();
			if (trust != null && trust.size() == 0) {
				throw new ExNoTrust();
			}
			TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			tmf.init(trust);
			tms = tmf.getTrustManagers();
		}
		SSLContext sc = SSLContext.getInstance("TLS");
		sc.init(kms, tms, null);
		return sc;
	}

	/**
	 * The program's own trust store, which is in use, holds no certificate.
	 */
	public static class ExNoTrust extends Exception {
		public ExNoTrust() {
			super("No local trust certificates installed. Add the server's certificate to " + trustStoreFile()
					+ " (key store password: " + TRUST_STORE_PASSWORD + "), or use Java's system trust store.");
		}
	}
}
