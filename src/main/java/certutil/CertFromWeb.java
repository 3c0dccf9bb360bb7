package certutil;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

/**
 * Fetches a registered XCA certificate from the platform's certificate repository, whose address
 * is the setting (system property) "xcaexchange.certs".
 */
public class CertFromWeb {

	/**
	 * serial is the certificate's serial as upper-case hex; an unknown serial throws.
	 */
	public static X509Certificate getX509Certificate(String serial) throws IOException, CertificateException {
		final URL url = new URL(System.getProperty("xcaexchange.certs", "http://localhost:8080/cert/") + serial);
		try (InputStream in = url.openStream()) {
			return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(in);
		}
	}
}
