/*
 * Drives the OnlineRecall command-line program in this JVM against a server fixture over HTTPS,
 * capturing what it prints by swapping System.out and System.err. Tests start a migration
 * preparation, read its status back by the returned id, and check the error text for bad arguments
 * and bad authentication files. Help and version are run in child JVMs so that the exit status and
 * the manifest of a built jar can be checked.
 */
package arc.mf.mcri.recall;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import arc.mf.client.StandInFixture;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class OnlineRecallTest {

	static StandInFixture si;
	static Path alice;

	@BeforeAll
	static void start() throws Throwable {
		si = new StandInFixture();
		alice = si.dir.resolve("alice.cfg");
		// Holds a comment line and a blank line besides the key=value entries, so the program must
		// accept both.
		Files.writeString(alice, "# alice\ndomain=users\n\nusername=alice\npassword=alice-pw\n");
	}

	@AfterAll
	static void stop() throws Throwable {
		si.stop();
	}

	/**
	 * Runs the command against the stand-in's HTTPS port and returns what it printed (standard
	 * output, then standard error).
	 */
	static String run(String... args) throws Throwable {
		// Connection flags come first; each test's own arguments are appended after them.
		List<String> a = new ArrayList<String>(Arrays.asList("-host=127.0.0.1", "-port=" + si.https, "-ssl=true"));
		a.addAll(Arrays.asList(args));
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		PrintStream out = System.out;
		PrintStream err = System.err;
		// Both streams write to one autoflushing buffer, so everything printed ends up in one
		// string.
		PrintStream ps = new PrintStream(bos, true);
		System.setOut(ps);
		System.setErr(ps);
		try {
			OnlineRecall.main(a.toArray(new String[0]));
		} finally {
			System.setOut(out);
			System.setErr(err);
		}
		return bos.toString();
	}

	/**
	 * Takes the id from the printed line "migrate-preparation-id: <id>"; trim drops the trailing
	 * newline.
	 */
	static String start(String... args) throws Throwable {
		String out = run(args);
		assertTrue(out.startsWith("migrate-preparation-id: "), out);
		return out.substring("migrate-preparation-id: ".length()).trim();
	}

	@Test
	void startAndStatus() throws Throwable {
		// A folder: its files with content (f1, f2; not the empty one), 17408 bytes at 4096 bytes a
		// second. The unknown destination store fails each of them.
		String id = start("-mode=start", "-auth-cfg=" + alice, "-mount=projects", "-path=data/x", "-store=tape",
				"-destination-store=nowhere");
		String status = run("-mode=status", "-id=" + id, "-auth-cfg=" + alice);
		// The job is still running while its failures are already listed, each as a failure
		// element.
		assertTrue(status.startsWith("status: running\n<failures>\n  <failure id="), status);
		assertTrue(status.contains("path=\"/projects/data/x/f1\"") && status.contains("/projects/data/x/f2"), status);
		assertTrue(!status.contains("zero"), status);
		// A file, by token: 1024 bytes, done within a second.
		id = start("-mode=start", "-auth-method=token", "-token=a1b2c3d4e5f60718", "-mount=projects", "-path=/data/x/f2",
				"-destination-store=disk", "-processing-batch-size=2", "-processing-batch-content-size=1MB");
		// The pause lets that one-second job end before its status is asked for.
		Thread.sleep(1000);
		assertEquals("status: not-running\n", run("-mode=status", "-id=" + id, "-auth-cfg=" + alice));
		// An id that was never started reports not-found, followed by a note.
		assertTrue(run("-mode=status", "-id=4242", "-auth-cfg=" + alice).startsWith("status: not-found\n(NOTE:"));
	}

	@Test
	void startErrors() throws Throwable {
		// Flattened pairs: each even entry is a list of arguments and the next holds the expected
		// error text, so the loop steps by two; for example, a mount without a path must print
		// "Must provide 'path' argument".
		String[][] cases = { { "-mount=projects" }, { "Must provide 'path' argument" }, { "-path=x" },
				{ "Must provide 'mount' argument" }, { "-mount=projects", "-path=/" }, { "must not be equal to '/'" },
				{ "-mount=nomount", "-path=x" }, { "Failed to retrieve asset ID of the root collection asset" },
				{ "-mount=projects", "-path=data/y" }, { "'/projects/data/y' does not exist" },
				{ "-mount=projects", "-path=data/x", "-store=nowhere" }, { "Store 'nowhere' does not exist" } };
		for (int i = 0; i < cases.length; i += 2) {
			List<String> a = new ArrayList<String>(Arrays.asList("-mode=start", "-auth-cfg=" + alice));
			a.addAll(Arrays.asList(cases[i]));
			String out = run(a.toArray(new String[0]));
			assertTrue(out.contains(cases[i + 1][0]), out);
		}
		Path bad = si.dir.resolve("bad.cfg");
		// A wrong password must give an authentication failure.
		Files.writeString(bad, "domain=users\nuser=alice\npassword=wrong\n");
		assertTrue(run("-mode=status", "-id=1", "-auth-cfg=" + bad).contains("Authentication failure"));
		// A line with no '=' is rejected, and the message quotes the line itself.
		Files.writeString(bad, "domain=users\nuser alice\n");
		assertTrue(run("-mode=status", "-id=1", "-auth-cfg=" + bad).contains("Unexpected authentication configuration entry: user alice"));
	}

	@Test
	void helpAndVersionAskForNothingElse() throws Throwable {
		// Child JVM on the test classpath; help output must end with exit status 1.
		String out = jdk("java", "-cp", System.getProperty("java.class.path"), OnlineRecall.class.getName(), "-help");
		assertTrue(out.startsWith("Usage: online-recall") && out.contains("-auth-cfg=<") && out.endsWith("exit 1"), out);
		// The version is read from the manifest of the program's jar: here one made from the classes.
		Path mf = Files.writeString(si.dir.resolve("manifest"), "Implementation-Title: Back end\n");
		String jar = si.dir.resolve("back-end.jar").toString();
		// cfm takes the jar name and then the manifest; -C target/classes . puts the compiled
		// classes at the jar's root.
		jdk("jar", "cfm", jar, mf.toString(), "-C", "target/classes", ".");
		out = jdk("java", "-cp", jar, OnlineRecall.class.getName(), "-version");
		// Version output pads each manifest attribute name to a column before its value.
		assertTrue(out.contains("\nImplementation-Title            Back end\n"), out);
	}

	/**
	 * Runs the JDK's tool; returns what it printed, then "exit " and its status.
	 */
	static String jdk(String tool, String... args) throws Throwable {
		List<String> cmd = new ArrayList<String>(Arrays.asList(args));
		// The tool is taken from the running JDK's java.home, so it matches the JVM running the
		// tests.
		cmd.add(0, System.getProperty("java.home") + "/bin/" + tool);
		// Standard error is merged into standard output so one read gets both, and reading to the
		// end before waitFor keeps the child from blocking on a full pipe.
		Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
		String out = new String(p.getInputStream().readAllBytes());
		return out + "exit " + p.waitFor();
	}
}
