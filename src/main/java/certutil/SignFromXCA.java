package certutil;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.PrivateKey;
import java.security.PrivilegedAction;
import java.security.Signature;

import org.apache.commons.codec.binary.Base64;

import tw.com.chttl.Token;

/**
 * Signs the (encrypted) XML text with the card's signing key, unlocked by the PIN: the result is
 * the base64 SHA256withRSA signature, or null when the card refuses the PIN.
 */
public class SignFromXCA implements PrivilegedAction<String> {

	private final String pin;
	private final String xml;

	public SignFromXCA(String pin, String xml) {
		this.pin = pin;
		this.xml = xml;
	}

	@Override
	public String run() {
		final PrivateKey key = new Token().getPrivateKey(Token.ID_SIGN, pin);
		if (key == null)
			return null;
		try {
			final Signature signature = Signature.getInstance("SHA256withRSA");
			signature.initSign(key);
			signature.update(xml.getBytes(StandardCharsets.UTF_8));
			return Base64.encodeBase64String(signature.sign());
		} catch (GeneralSecurityException ex) {
			throw new IllegalStateException(ex);
		}
	}
}
