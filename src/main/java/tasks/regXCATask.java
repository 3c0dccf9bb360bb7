/*
 * Registers a school's XCA certificates with a remote service as an Apache Pivot background task.
 * execute reads the token serial and the encryption and signing certificates through privileged
 * actions. It turns each certificate's serial number into upper-case hex and its encoding into
 * Base64, and takes a school name from the encryption certificate's subject. It then sends these
 * with the stored school id through doRegXCA, and only a reply of 1 counts as success.
 */
package tasks;

import certutil.CertFromXCA;
import certutil.serialFromXCA;

import java.security.AccessController;
import java.security.PrivilegedAction;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;

import org.apache.commons.codec.binary.Base64;
import org.apache.log4j.Logger;
import org.apache.pivot.util.concurrent.Task;
import org.apache.pivot.util.concurrent.TaskExecutionException;
import org.tcedu.Xcaexchange;
import org.tcedu.Xcaexchange_Service;

import tw.com.chttl.Token;

public class regXCATask extends Task<Boolean> {

	private final static Logger logger = Logger.getLogger(regXCATask.class);
	
	private final String schoolid;
	
	public regXCATask(String schoolid){
		this.schoolid = schoolid;
	}
	
	@Override
	public Boolean execute() throws TaskExecutionException {
		
		// Stays false on any other reply and when a certificate cannot be encoded.
		Boolean success = false;
		String schoolname = ""; // DN中school name

		try {
			String serial = AccessController.doPrivileged(new serialFromXCA());
			logger.debug("XCA憑證序號 : " + serial);

			X509Certificate cryptcert = AccessController.doPrivileged(new CertFromXCA(Token.ID_ENCRYPT));
			X509Certificate signcert = AccessController.doPrivileged(new CertFromXCA(Token.ID_SIGN));
			
			// toString(16) drops leading zeros, so serial 255 becomes "FF".
			String signcertsn = signcert.getSerialNumber().toString(16).toUpperCase();
			String cryptcertsn = cryptcert.getSerialNumber().toString(16).toUpperCase();
			// getEncoded is the source of the CertificateEncodingException caught below.
			String b64cryptcert = Base64.encodeBase64String(cryptcert.getEncoded());
			String b64signcert = Base64.encodeBase64String(signcert.getEncoded());
			
			logger.debug("==簽章憑證 ==\n" + signcertsn + "\n" + b64signcert);
			logger.debug("==加解密憑證 ==\n" + cryptcertsn + "\n" + b64cryptcert);
			/* 取得學校名 */
			String dn = cryptcert.getSubjectDN().toString().split(",")[0];
			logger.debug("DN : " + dn);
			
			// Keeps the text between the first "=" and the first "國", or up to the end when there is
			// none: "CN=Abc國中" gives "Abc", "CN=Abc高中" gives "Abc高中".
			schoolname = dn.substring(dn.indexOf("=") + 1, dn.indexOf("國") < 0 ? dn.length() : dn.indexOf("國"));
			logger.debug("憑證中的DN : " + schoolname);
			
			// The anonymous action can capture only final or effectively final locals, and
			// schoolname is reassigned, so it needs a final copy.
			final String name = schoolname;
			final String xcaSerial = serial;
			final String xcasignsn = signcertsn;
			final String xcasignCert = b64signcert;
			final String xcacryptsn = cryptcertsn;
			final String xcacryptCert = b64cryptcert;
			int upload = AccessController.doPrivileged(new PrivilegedAction<Integer>(){
				@Override
				public Integer run() {
					return doRegXCA(schoolid,name,xcaSerial,xcasignsn,xcasignCert,xcacryptsn,xcacryptCert);
				}
			});
			
			if(upload == 1)
				success = true;
		} catch (CertificateEncodingException ex) {
			// The error is only logged, so execute returns false instead of throwing
			// TaskExecutionException.
			logger.error(ex);
		}
		return success;
	}
	
	/**
	 * Creates a new service client and port per call and returns the service's integer reply
	 * unchanged.
	 */
	private static int doRegXCA(java.lang.String schoolid, java.lang.String schoolname, 
								java.lang.String xcaSerial, java.lang.String xcaSignserial, 
								java.lang.String xcaSigncert, java.lang.String xcaCryptserial, 
								java.lang.String xcaCryptcert) {
		Xcaexchange_Service service = new Xcaexchange_Service();
		Xcaexchange port = service.getXcaexchangePort();
		return port.doRegXCA(schoolid, schoolname, xcaSerial, xcaSignserial, xcaSigncert, xcaCryptserial, xcaCryptcert);
	}
}
