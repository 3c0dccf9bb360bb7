package certutil;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.PrivateKey;
import java.security.PrivilegedAction;

import javax.crypto.Cipher;

import org.apache.commons.codec.binary.Base64;

import tw.com.chttl.Token;

/**
 * Opens, with the card's encryption key unlocked by the PIN, a base64 text that CryptoUtil.wrap
 * encrypted for the card's encryption certificate; null when the card refuses the PIN.
 */
public class DecryptFromXCA implements PrivilegedAction<String> {

	private final String pin;
	private final String base64;

	public DecryptFromXCA(String pin, String base64) {
		this.pin = pin;
		this.base64 = base64;
	}

	@Override
	public String run() {
		final PrivateKey key = new Token().getPrivateKey(Token.ID_ENCRYPT, pin);
		if (key == null)
			return null;
		try {
			final Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
			cipher.init(Cipher.DECRYPT_MODE, key);
			return new String(cipher.doFinal(Base64.decodeBase64(base64)), StandardCharsets.UTF_8);
		} catch (GeneralSecurityException ex) {
			throw new IllegalStateException(ex);
		}
	}
}
