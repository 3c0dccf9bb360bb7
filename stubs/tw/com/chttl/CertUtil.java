package tw.com.chttl;

import java.nio.charset.StandardCharsets;
import java.security.cert.X509Certificate;

/**
 * Small working replacement for the card vendor's certificate reader: each reading comes from the
 * certificate's own fields or extensions, and is "" where the certificate has none.
 */
public class CertUtil {

	/** The certificate's use, read from its key usage: signing or encryption. */
	public static String getSubjectType(X509Certificate cert) {
		final boolean[] usage = cert.getKeyUsage();
		if (usage == null)
			return "";
		if (usage[0])
			return "簽章";
		return usage[2] ? "加解密" : "";
	}

	/** The OCSP address in the Authority Information Access extension. */
	public static String getOCSP(X509Certificate cert) {
		final byte[] ext = cert.getExtensionValue("1.3.6.1.5.5.7.1.1");
		// id-ad-ocsp as DER, followed by the URI of its access location ([6] IA5String)
		final byte[] ocsp = { 0x06, 0x08, 0x2B, 0x06, 0x01, 0x05, 0x05, 0x07, 0x30, 0x01 };
		for (int i = 0; ext != null && i + ocsp.length + 1 < ext.length; i++) {
			int j = 0;
			while (j < ocsp.length && ext[i + j] == ocsp[j])
				j++;
			if (j == ocsp.length && ext[i + j] == (byte) 0x86)
				return new String(ext, i + j + 2, ext[i + j + 1], StandardCharsets.US_ASCII);
		}
		return "";
	}

	/** The organisation's OID: the first policy of the Certificate Policies extension. */
	public static String getOrgOID(X509Certificate cert) {
		final byte[] ext = cert.getExtensionValue("2.5.29.32");
		if (ext == null)
			return "";
		// OCTET STRING { SEQUENCE OF { SEQUENCE { OID, ... } } }: the OID is the first one inside
		int i = 0;
		while (i < ext.length && ext[i] != 0x06)
			i += ext[i] == 0x04 || ext[i] == 0x30 ? 2 + (ext[i + 1] < 0 ? ext[i + 1] & 0x7F : 0) : ext.length;
		if (i >= ext.length)
			return "";
		final StringBuilder oid = new StringBuilder();
		oid.append(ext[i + 2] / 40).append('.').append(ext[i + 2] % 40);
		long arc = 0;
		for (int k = i + 3; k < i + 2 + ext[i + 1]; k++) {
			arc = (arc << 7) | (ext[k] & 0x7F);
			if ((ext[k] & 0x80) == 0) {
				oid.append('.').append(arc);
				arc = 0;
			}
		}
		return oid.toString();
	}
}
