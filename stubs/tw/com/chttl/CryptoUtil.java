package tw.com.chttl;

import java.security.GeneralSecurityException;
import java.security.cert.X509Certificate;

import javax.crypto.Cipher;

/**
 * Small working replacement for the card vendor's crypto helper: RSA encryption for the holder of
 * a certificate.
 */
public class CryptoUtil {

	/** Encrypts data with the certificate's RSA public key, so only its card can open it. */
	public static byte[] wrap(X509Certificate cert, byte[] data) throws GeneralSecurityException {
		final Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
		cipher.init(Cipher.ENCRYPT_MODE, cert.getPublicKey());
		return cipher.doFinal(data);
	}
}
