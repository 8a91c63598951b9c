package arc.mf.client.gui;

import java.net.ConnectException;
import java.net.NoRouteToHostException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.security.cert.CertPathBuilderException;
import java.security.cert.CertPathValidatorException;
import java.security.cert.CertificateException;

import javax.net.ssl.SSLException;

import arc.exception.FailureInfo;
import arc.exception.ThrowableMapper;
import arc.mf.client.RemoteServer;
import arc.mf.client.SecurityRepositories;
import arc.mf.client.ServerClient;

/**
 * Turns the failures of connecting and talking to a server into failures to show in a login
 * dialog. Connection and TLS failures get a summary that starts with one of the dialog's texts.
 */
public class ConnectionFailureMapper implements ThrowableMapper {

	private LoginDialog _ld;

	public ConnectionFailureMapper(LoginDialog ld) {
		_ld = ld;
	}

	@Override
	public FailureInfo mapThrowable(Throwable t) {
		for (Throwable c = t; c != null; c = c.getCause()) {
			if (c instanceof SecurityRepositories.ExNoTrust) {
				return new FailureInfo(LoginDialog.ERR_CERT_NO_LOCAL_TRUST_INSTALLED, c.getMessage());
			}
			if (c instanceof SSLException) {
				return mapTls((SSLException) c);
			}
			if (c instanceof RemoteServer.ExConnect || c instanceof ConnectException || c instanceof NoRouteToHostException
					|| c instanceof UnknownHostException || c instanceof SocketTimeoutException) {
				return new FailureInfo(LoginDialog.ERR_CANNOT_ESTABLISH_CONNECTION_TO_SERVER, c.getMessage());
			}
			if (c instanceof ServerClient.ExServer) {
				return new FailureInfo(((ServerClient.ExServer) c).message(), c.getMessage());
			}
		}
		if (t instanceof IllegalArgumentException) {
			// For example a port that is not a number.
			return new FailureInfo(FailureInfo.Severity.WARNING, "Invalid value: " + t.getMessage(), null);
		}
		if (t instanceof RuntimeException || t instanceof Error) {
			return new FailureInfo(FailureInfo.Severity.FATAL, "Unexpected failure: " + t, null);
		}
		return new FailureInfo(String.valueOf(t.getMessage() != null ? t.getMessage() : t), null);
	}

	/**
	 * The server's certificate was not trusted when a certificate failure lies below the TLS
	 * failure; the server refused the client's certificate when it sent a certificate alert;
	 * anything else (for example a server that does not speak TLS) means no connection.
	 */
	private FailureInfo mapTls(SSLException e) {
		for (Throwable c = e; c != null; c = c.getCause()) {
			if (c instanceof CertificateException || c instanceof CertPathBuilderException
					|| c instanceof CertPathValidatorException) {
				return new FailureInfo(LoginDialog.ERR_CERT_FAILED_TO_VALIDATE_SERVER, e.getMessage());
			}
		}
		String msg = String.valueOf(e.getMessage());
		if (msg.contains("fatal alert") && (msg.contains("certificate") || msg.contains("unknown_ca"))) {
			String alias = _ld.certificateAlias();
			return new FailureInfo(LoginDialog.ERR_CERT_FAILED_TO_VALIDATE_CLIENT,
					alias == null ? msg : "'" + alias + "' certificate is not accepted by the server: " + msg);
		}
		return new FailureInfo(LoginDialog.ERR_CANNOT_ESTABLISH_CONNECTION_TO_SERVER, msg);
	}

}
