import arc.mf.client.RemoteServer;
import arc.mf.client.ServerClient;
import arc.mf.client.gui.ConnectionFailureMapper;
import arc.mf.client.gui.LoginDialog;

/**
 * The caller's part of a log-on with the login dialog: show it, connect and log on with what it
 * gathers, keep its settings, and on a failure show the dialog again with the failure.
 */
public class LoginDialogExample {

	public static void main(String[] args) throws Throwable {
		LoginDialog ld = new LoginDialog(LoginDialog.TYPE_DOMAIN_USER, null, "Login", null,
				"<html>Log on to the server</html>");
		LoginDialog.setDefaultDialog(ld);
		ld.loadSettings();
		while (true) {
			ld.setVisible(true);
			if (ld.cancelled()) {
				System.out.println("Cancelled.");
				System.exit(0);
			}
			try {
				RemoteServer rs = new RemoteServer(ld.connectionDetails());
				rs.setProxy(ld.proxyDetails());
				ServerClient.Connection cxn = rs.open();
				cxn.setCompression(ld.compressXML());
				cxn.connect(ld.authenticationDetails());
				System.out.println("Logged on to " + ld.server() + " as " + cxn.execute("user.self.describe").value("user/@user")
						+ " in domain " + ld.domain() + ".");
				ld.saveSettings();
				cxn.close();
				// Saving lays the dialog out again, which keeps the window system alive.
				System.exit(0);
			} catch (Throwable t) {
				ld.displayFailure(new ConnectionFailureMapper(ld).mapThrowable(t));
			}
		}
	}

}
