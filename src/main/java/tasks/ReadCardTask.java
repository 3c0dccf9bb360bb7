/*
 * A Pivot task that reads both certificates from the card, each read run through
 * AccessController.doPrivileged with a CertFromXCA action. It returns them in a Pivot HashMap
 * keyed by the card's certificate id.
 */
package tasks;

import certutil.CertFromXCA;

import java.security.AccessController;
import java.security.cert.X509Certificate;

import org.apache.pivot.collections.HashMap;
import org.apache.pivot.collections.Map;
import org.apache.pivot.util.concurrent.Task;
import org.apache.pivot.util.concurrent.TaskExecutionException;

import tw.com.chttl.Token;

/**
 * Reads the card's signing and encryption certificates, keyed by Token.ID_SIGN and
 * Token.ID_ENCRYPT.
 */
public class ReadCardTask extends Task<Map<Integer, X509Certificate>> {

	@Override
	public Map<Integer, X509Certificate> execute() throws TaskExecutionException {
		final Map<Integer, X509Certificate> certs = new HashMap<Integer, X509Certificate>();
		// The two reads run one after the other, each with its own Token.
		certs.put(Token.ID_SIGN, AccessController.doPrivileged(new CertFromXCA(Token.ID_SIGN)));
		certs.put(Token.ID_ENCRYPT, AccessController.doPrivileged(new CertFromXCA(Token.ID_ENCRYPT)));
		return certs;
	}
}
