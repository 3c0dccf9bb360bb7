package certutil;

import java.security.PrivilegedAction;
import java.security.cert.X509Certificate;

import tw.com.chttl.Token;

/**
 * Reads one certificate from the XCA card: Token.ID_SIGN or Token.ID_ENCRYPT.
 */
public class CertFromXCA implements PrivilegedAction<X509Certificate> {

	private final int id;

	public CertFromXCA(int id) {
		this.id = id;
	}

	@Override
	public X509Certificate run() {
		return new Token().getCertificate(id);
	}
}
