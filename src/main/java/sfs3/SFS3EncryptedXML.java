package sfs3;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.PrivilegedAction;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import key.ExchangeKeyTypes;

/**
 * Asks the school system's export page for the students' record XML of a semester. Its answer is
 * two lines: the shared AES key, then the record XML encrypted with it (AESUtil).
 */
public class SFS3EncryptedXML implements PrivilegedAction<Map<ExchangeKeyTypes, String>> {

	private final String url;
	private final String sessionid;
	private final String useragent;
	private final String currseme;
	private final List<String> sts;

	public SFS3EncryptedXML(String url, String sessionid, String useragent, String currseme, List<String> sts) {
		this.url = url;
		this.sessionid = sessionid;
		this.useragent = useragent;
		this.currseme = currseme;
		this.sts = sts;
	}

	@Override
	public Map<ExchangeKeyTypes, String> run() {
		final StringBuilder form = new StringBuilder("currseme=").append(URLEncoder.encode(currseme, StandardCharsets.UTF_8));
		for (String st : sts) {
			form.append("&sts=").append(URLEncoder.encode(st, StandardCharsets.UTF_8));
		}
		final String[] answer = PHPEncryptedXML.post(url, sessionid, useragent, form.toString()).trim().split("\r?\n");
		if (answer.length != 2)
			throw new IllegalStateException("學務系統回應格式錯誤");
		final Map<ExchangeKeyTypes, String> result = new EnumMap<ExchangeKeyTypes, String>(ExchangeKeyTypes.class);
		result.put(ExchangeKeyTypes.ShareAESKey, answer[0]);
		result.put(ExchangeKeyTypes.EncryptedXML, answer[1]);
		return result;
	}
}
