package platform;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.jws.WebService;
import javax.xml.ws.Endpoint;

import org.tcedu.Xcaexchange;

import com.sun.net.httpserver.HttpServer;

/**
 * Stand-in for the exchange platform and its certificate repository, which can't be had here. It
 * publishes the org.tcedu.Xcaexchange web service with JAX-WS at /xcaexchange and serves each
 * registered certificate (DER) by its upper-case hex serial at /cert/SERIAL. Registrations and
 * uploaded records are kept in memory. Run: java platform.PlatformServer [port], port 8080 by
 * default.
 */
@WebService(serviceName = "Xcaexchange", portName = "XcaexchangePort", targetNamespace = "http://tcedu.org/",
		endpointInterface = "org.tcedu.Xcaexchange")
public class PlatformServer implements Xcaexchange {

	/** A school's registered card. */
	private static final class Registration {
		final String schoolname, serial, signserial, cryptserial;

		Registration(String schoolname, String serial, String signserial, String cryptserial) {
			this.schoolname = schoolname;
			this.serial = serial;
			this.signserial = signserial;
			this.cryptserial = cryptserial;
		}
	}

	/** An uploaded record: from, to, and its fields joined as doPullBackEncXML answers them. */
	private static final class Record {
		final String from, to, fields;

		Record(String from, String to, String fields) {
			this.from = from;
			this.to = to;
			this.fields = fields;
		}
	}

	private final Map<String, Registration> registrations = new ConcurrentHashMap<String, Registration>();
	private final Map<String, byte[]> certs = new ConcurrentHashMap<String, byte[]>();
	private final List<Record> records = new CopyOnWriteArrayList<Record>();

	public final HttpServer server;

	private PlatformServer(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		Endpoint.create(this).publish(server.createContext("/xcaexchange"));
		server.createContext("/cert/", exchange -> {
			final byte[] cert = certs.get(exchange.getRequestURI().getPath().substring("/cert/".length()));
			exchange.sendResponseHeaders(cert == null ? 404 : 200, cert == null ? -1 : cert.length);
			if (cert != null)
				exchange.getResponseBody().write(cert);
			exchange.close();
		});
		server.start();
	}

	public static PlatformServer start(int port) throws IOException {
		return new PlatformServer(port);
	}

	public static void main(String[] args) throws IOException {
		final PlatformServer platform = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
		System.out.println("exchange platform on http://localhost:" + platform.server.getAddress().getPort() + "/xcaexchange");
	}

	@Override
	public String doQueryXCAInfo(String schoolid, String schoolname) {
		final Registration reg = registrations.get(schoolid);
		if (reg == null)
			return schoolid + " 尚未註冊XCA憑證";
		return "學校代碼 : " + schoolid + "\n學校名稱 : " + reg.schoolname + "\nXCA卡片序號 : " + reg.serial
				+ "\n簽章憑證序號 : " + reg.signserial + "\n加解密憑證序號 : " + reg.cryptserial;
	}

	/** Registers the card only when both certificates decode and carry the serials given. */
	@Override
	public int doRegXCA(String schoolid, String schoolname, String xcaSerial, String xcaSignserial, String xcaSigncert,
			String xcaCryptserial, String xcaCryptcert) {
		try {
			final byte[] sign = Base64.getDecoder().decode(xcaSigncert);
			final byte[] crypt = Base64.getDecoder().decode(xcaCryptcert);
			if (xcaSerial.isEmpty() || !serial(sign).equals(xcaSignserial) || !serial(crypt).equals(xcaCryptserial))
				return 0;
			certs.put(xcaSignserial, sign);
			certs.put(xcaCryptserial, crypt);
		} catch (Exception ex) {
			return 0;
		}
		registrations.put(schoolid, new Registration(schoolname, xcaSerial, xcaSignserial, xcaCryptserial));
		return 1;
	}

	private static String serial(byte[] der) throws Exception {
		final X509Certificate cert = (X509Certificate) CertificateFactory.getInstance("X.509")
				.generateCertificate(new ByteArrayInputStream(der));
		return cert.getSerialNumber().toString(16).toUpperCase();
	}

	@Override
	public String doQueryXCASerial(String schoolid, String schoolname) {
		final Registration reg = registrations.get(schoolid);
		return reg == null ? "" : reg.serial;
	}

	@Override
	public String doQueryCryptCertSerial(String schoolid, String schoolname) {
		final Registration reg = registrations.get(schoolid);
		return reg == null ? "" : reg.cryptserial;
	}

	/** Keeps the record only when toschoolxcasn is the receiving school's registered card. */
	@Override
	public int doUploadEncXML(String fromschoolid, String toschoolid, String encstname, String encstpid,
			String encstbirthday, String encaeskey, String encxml, String encsignxml, String toschoolxcasn) {
		final Registration reg = registrations.get(toschoolid);
		if (reg == null || !reg.serial.equals(toschoolxcasn))
			return 0;
		records.add(new Record(fromschoolid, toschoolid,
				String.join(";", encstname, encstpid, encstbirthday, encaeskey, encxml)));
		return 1;
	}

	@Override
	public List<String> doPullBackEncXML(String fromschoolid, String toschoolid) {
		final List<String> result = new ArrayList<String>();
		for (Record record : records) {
			if (record.from.equals(fromschoolid) && record.to.equals(toschoolid))
				result.add(record.fields);
		}
		return result;
	}
}
