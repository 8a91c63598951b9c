/*
 * Lays out a temporary data folder that also holds the client's settings. It points the settings
 * property there and writes a trust store holding the server's certificate. Then it starts the
 * server on three ports picked by the system. The server key store is made once per JVM by the
 * JDK's keytool and shared by every fixture. stop() must be called to stop the server, delete the
 * folder and put the settings property back as it was.
 */
package arc.mf.client;

import arc.mf.client.gui.LocalProperties;

import standin.StandInServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.Comparator;
import java.util.stream.Stream;

/**
 * Test helper: the stand-in server on free loopback ports (HTTP, HTTPS, TCP/IP) over a data folder
 * with the mount "projects" (data/x/f1 16384 bytes, data/x/f2 1024 bytes, data/x/zero empty), and
 * a per-user settings folder (LocalProperties.PROPERTY_DIRECTORY) whose trust store holds the
 * server's certificate.
 */
public class StandInFixture {
	public final Path dir;
	public final StandInServer server;
	public final int http;
	public final int https;
	public final int tcp;
	/**
	 * The settings property's earlier value, null when it was unset; stop() restores it.
	 */
	private final String _settingsDir;
	/**
	 * Shared by all instances and only touched inside the synchronized serverKeyStore().
	 */
	private static File _serverKeyStore;

	public StandInFixture() throws Throwable {
		dir = Files.createTempDirectory("stand-in");
		Path x = Files.createDirectories(dir.resolve("data/projects/data/x"));
		Files.write(x.resolve("f1"), new byte[16384]);
		Files.write(x.resolve("f2"), new byte[1024]);
		Files.write(x.resolve("zero"), new byte[0]);
		File ks = serverKeyStore();
		_settingsDir = System.getProperty(LocalProperties.PROPERTY_DIRECTORY);
		// Set before the trust store is written, so SecurityRepositories.trustStoreFile() is asked
		// while the property points at this folder.
		System.setProperty(LocalProperties.PROPERTY_DIRECTORY, dir.toString());
		KeyStore sks = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(ks)) {
			sks.load(in, "secret".toCharArray());
		}
		KeyStore trust = KeyStore.getInstance("PKCS12");
		// Loading from null makes an empty store.
		trust.load(null, null);
		trust.setCertificateEntry("stand-in", sks.getCertificate("stand-in"));
		try (OutputStream out = new FileOutputStream(SecurityRepositories.trustStoreFile())) {
			trust.store(out, SecurityRepositories.TRUST_STORE_PASSWORD.toCharArray());
		}
		server = new StandInServer(dir.resolve("data").toFile(), new File("stubs/stand-in-settings.xml"));
		// Port 0 lets the system pick a free port, and the real port is kept; a null SSL context
		// gives plain HTTP.
		http = server.listenHttp(0, null);
		https = server.listenHttp(0, StandInServer.sslContext(ks, "secret"));
		tcp = server.listenTcp(0);
	}

	/**
	 * The server's key and certificate, made by keytool once per run.
	 */
	private static synchronized File serverKeyStore() throws Throwable {
		// Checked under the class lock, so fixtures made at the same time run keytool only once.
		if (_serverKeyStore == null) {
			File ks = Files.createTempDirectory("stand-in-key").resolve("server.p12").toFile();
			keytool("-genkeypair", "-alias", "stand-in", "-keyalg", "EC", "-dname", "CN=localhost", "-validity", "2",
					"-keystore", ks.getPath(), "-storepass", "secret", "-storetype", "PKCS12");
			// The folder is registered before the file; deleteOnExit works in reverse order, so
			// the file goes first and the folder is empty when deleted.
			ks.getParentFile().deleteOnExit();
			ks.deleteOnExit();
			_serverKeyStore = ks;
		}
		return _serverKeyStore;
	}

	public static void keytool(String... args) throws Throwable {
		String[] cmd = new String[args.length + 1];
		cmd[0] = System.getProperty("java.home") + "/bin/keytool";
		System.arraycopy(args, 0, cmd, 1, args.length);
		// Output is merged and read to the end before waitFor, so the child cannot block on a full
		// pipe; it then goes into the failure message.
		Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
		String out = new String(p.getInputStream().readAllBytes());
		if (p.waitFor() != 0) {
			throw new Exception("keytool failed: " + out);
		}
	}

	public void stop() throws Throwable {
		server.stop();
		try (Stream<Path> s = Files.walk(dir)) {
			// Reverse order puts each child before its parent, so every folder is empty by the
			// time it is deleted.
			s.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
		}
		if (_settingsDir == null) {
			System.clearProperty(LocalProperties.PROPERTY_DIRECTORY);
		} else {
			System.setProperty(LocalProperties.PROPERTY_DIRECTORY, _settingsDir);
		}
	}
}
