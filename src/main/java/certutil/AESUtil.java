package certutil;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Base64;

/**
 * AES as the school system uses it: the key is a text whose UTF-8 bytes are the AES key, and a
 * ciphertext travels as base64 of a random 16-byte IV followed by the AES/CBC/PKCS5 output.
 */
public class AESUtil {

	public static String encrypt(String text, String key) throws GeneralSecurityException {
		final byte[] iv = new byte[16];
		new SecureRandom().nextBytes(iv);
		final byte[] enc = cipher(Cipher.ENCRYPT_MODE, key, iv).doFinal(text.getBytes(StandardCharsets.UTF_8));
		final byte[] out = Arrays.copyOf(iv, iv.length + enc.length);
		System.arraycopy(enc, 0, out, iv.length, enc.length);
		return Base64.encodeBase64String(out);
	}

	public static String decrypt(String text, String key) throws GeneralSecurityException {
		final byte[] in = Base64.decodeBase64(text);
		final byte[] dec = cipher(Cipher.DECRYPT_MODE, key, Arrays.copyOf(in, 16)).doFinal(in, 16, in.length - 16);
		return new String(dec, StandardCharsets.UTF_8);
	}

	private static Cipher cipher(int mode, String key, byte[] iv) throws GeneralSecurityException {
		final Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		cipher.init(mode, new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "AES"), new IvParameterSpec(iv));
		return cipher;
	}
}
