package sfs3;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/**
 * Posts the record XML to the school system's import page, in the user's session, and keeps its
 * answer.
 */
public class PHPEncryptedXML {

	private final String phpresponse;

	public PHPEncryptedXML(String url, String sessionid, String useragent, String encxml) {
		this.phpresponse = post(url, sessionid, useragent, "xml=" + URLEncoder.encode(encxml, StandardCharsets.UTF_8));
	}

	public String getPhpresponse() {
		return phpresponse;
	}

	/**
	 * Posts a form to a school system page with the session id as its session cookie and the
	 * browser's user agent, and returns the answer; a failed post throws UncheckedIOException.
	 */
	static String post(String url, String sessionid, String useragent, String form) {
		try {
			final HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
			conn.setRequestProperty("Cookie", "PHPSESSID=" + sessionid);
			conn.setRequestProperty("User-Agent", useragent);
			try (OutputStream out = conn.getOutputStream()) {
				out.write(form.getBytes(StandardCharsets.UTF_8));
			}
			try (InputStream in = conn.getInputStream()) {
				return new String(in.readAllBytes(), StandardCharsets.UTF_8);
			}
		} catch (IOException ex) {
			throw new UncheckedIOException(ex);
		}
	}
}
