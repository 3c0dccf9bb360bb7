package key;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;

import certutil.AESUtil;

/**
 * Opens a student's record XML with the AES key it was encrypted with.
 */
public class ExchangeKey {

	public static String generateDecryptedXML(String encxml, byte[] aeskey) throws GeneralSecurityException {
		return AESUtil.decrypt(encxml, new String(aeskey, StandardCharsets.UTF_8));
	}
}
