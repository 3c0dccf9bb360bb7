package tw.com.chttl;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.X509Certificate;

/**
 * Stand-in for the XCA card reader and card, a device that can't be had here. The reader is the
 * setting (system property) "xca.card"; the card in it is the PKCS12 keystore file it names, made
 * by stubs/make-card.sh: a "sign" and an "encrypt" key pair whose certificates are readable without
 * the PIN, the PIN being the keystore password, and the card's serial in the file FILE.serial.
 */
public class Token {

	public static final int ID_SIGN = 1;
	public static final int ID_ENCRYPT = 2;

	/** Card states given by getStatus: none in the reader, ready, unreadable. */
	public static final int CARD_ABSENT = 0;
	public static final int CARD_READY = 2;
	public static final int CARD_ERROR = 3;

	private final File card;

	/** Throws IllegalStateException when there is no reader. */
	public Token() {
		final String path = System.getProperty("xca.card");
		if (path == null)
			throw new IllegalStateException("no XCA card reader (setting xca.card)");
		this.card = new File(path);
	}

	public int getStatus() {
		if (!card.isFile())
			return CARD_ABSENT;
		try {
			load(null);
			return CARD_READY;
		} catch (IOException | GeneralSecurityException ex) {
			return CARD_ERROR;
		}
	}

	public String getSerial() {
		try {
			return Files.readString(new File(card.getPath() + ".serial").toPath(), StandardCharsets.UTF_8).trim();
		} catch (IOException ex) {
			throw new UncheckedIOException(ex);
		}
	}

	public X509Certificate getCertificate(int id) {
		try {
			return (X509Certificate) load(null).getCertificate(alias(id));
		} catch (IOException ex) {
			throw new UncheckedIOException(ex);
		} catch (GeneralSecurityException ex) {
			throw new IllegalStateException(ex);
		}
	}

	/** Returns null when the card refuses the PIN. */
	public PrivateKey getPrivateKey(int id, String pin) {
		try {
			return (PrivateKey) load(pin.toCharArray()).getKey(alias(id), pin.toCharArray());
		} catch (UnrecoverableKeyException ex) {
			return null;
		} catch (IOException ex) {
			if (ex.getCause() instanceof UnrecoverableKeyException)
				return null;
			throw new UncheckedIOException(ex);
		} catch (GeneralSecurityException ex) {
			throw new IllegalStateException(ex);
		}
	}

	private static String alias(int id) {
		return id == ID_SIGN ? "sign" : "encrypt";
	}

	private KeyStore load(char[] pin) throws IOException, GeneralSecurityException {
		final KeyStore store = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(card)) {
			store.load(in, pin);
		}
		return store;
	}
}
