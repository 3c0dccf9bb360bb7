package schoolsystem;

import certutil.AESUtil;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Stand-in for the school system's pages (a PHP web site that can't be had here), the windows'
 * targetpage. Both pages take a form post and want the session cookie PHPSESSID.
 * POST /export (currseme, sts): builds the record XML of the asked students from the data file
 * (lines "sn;name;pid;birthday;sex"), encrypts it with a fresh AES key (AESUtil) and answers the
 * key and the encrypted XML on two lines; an unknown student gets 404.
 * POST /import (xml): parses the XML; one that holds a student is kept and answered "Applet Import
 * Success!", anything else an error text.
 * Run: java schoolsystem.SchoolSystemServer [port [datafile]], 8082 and stubs/students.txt by default.
 */
public class SchoolSystemServer {

	private final Map<String, String[]> students = new HashMap<String, String[]>();

	/** The imported students, "name;pid;birthday" each. */
	public final List<String> imported = new CopyOnWriteArrayList<String>();

	public final HttpServer server;

	private SchoolSystemServer(int port, Path data) throws IOException {
		for (String line : Files.readAllLines(data, StandardCharsets.UTF_8)) {
			final String[] st = line.split(";");
			if (!line.isBlank() && !line.startsWith("#"))
				students.put(st[0], st);
		}
		server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		server.createContext("/export", exchange -> answer(exchange, export(form(exchange))));
		server.createContext("/import", exchange -> answer(exchange, importXML(form(exchange))));
		server.start();
	}

	public static SchoolSystemServer start(int port, Path data) throws IOException {
		return new SchoolSystemServer(port, data);
	}

	public static void main(String[] args) throws IOException {
		final SchoolSystemServer sfs = start(args.length > 0 ? Integer.parseInt(args[0]) : 8082,
				Paths.get(args.length > 1 ? args[1] : "stubs/students.txt"));
		System.out.println("school system on http://localhost:" + sfs.server.getAddress().getPort() + "/export and /import");
	}

	/** The posted form, or null when the post has no session. */
	private static Map<String, List<String>> form(HttpExchange exchange) throws IOException {
		final String cookie = exchange.getRequestHeaders().getFirst("Cookie");
		if (cookie == null || !cookie.matches(".*PHPSESSID=[^;]+.*"))
			return null;
		final Map<String, List<String>> form = new HashMap<String, List<String>>();
		final String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		for (String pair : body.split("&")) {
			final String[] kv = pair.split("=", 2);
			form.computeIfAbsent(kv[0], k -> new ArrayList<String>())
					.add(URLDecoder.decode(kv.length > 1 ? kv[1] : "", StandardCharsets.UTF_8));
		}
		return form;
	}

	private String export(Map<String, List<String>> form) {
		if (form == null)
			return null;
		final StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<record semester=\"")
				.append(escape(form.get("currseme").get(0))).append("\">\n");
		for (String sn : form.getOrDefault("sts", List.of())) {
			final String[] st = students.get(sn);
			if (st == null)
				return "";
			xml.append("<student><sn>").append(escape(st[0])).append("</sn><name>").append(escape(st[1]))
					.append("</name><pid>").append(escape(st[2])).append("</pid><birthday>").append(escape(st[3]))
					.append("</birthday><sex>").append(escape(st[4])).append("</sex></student>\n");
		}
		final byte[] key = new byte[16];
		new SecureRandom().nextBytes(key);
		final String hex = HexFormat.of().formatHex(key);
		try {
			return hex + "\n" + AESUtil.encrypt(xml.append("</record>\n").toString(), hex);
		} catch (Exception ex) {
			throw new IllegalStateException(ex);
		}
	}

	private String importXML(Map<String, List<String>> form) {
		if (form == null)
			return null;
		try {
			final NodeList list = DocumentBuilderFactory.newInstance().newDocumentBuilder()
					.parse(new ByteArrayInputStream(form.get("xml").get(0).getBytes(StandardCharsets.UTF_8)))
					.getElementsByTagName("student");
			final List<String> found = new ArrayList<String>();
			for (int i = 0; i < list.getLength(); i++) {
				final Element st = (Element) list.item(i);
				if (text(st, "name").isBlank())
					return "匯入失敗：學生沒有姓名";
				found.add(text(st, "name") + ";" + text(st, "pid") + ";" + text(st, "birthday"));
			}
			if (found.isEmpty())
				return "匯入失敗：XML中沒有學生";
			imported.addAll(found);
			return "Applet Import Success!";
		} catch (Exception ex) {
			return "匯入失敗：" + ex;
		}
	}

	private static String text(Element parent, String tag) {
		final NodeList list = parent.getElementsByTagName(tag);
		return list.getLength() > 0 ? list.item(0).getTextContent() : "";
	}

	/** 403 without a session, 404 for an export of an unknown student, else 200 and the text. */
	private static void answer(HttpExchange exchange, String text) throws IOException {
		final byte[] body = text == null || text.isEmpty() ? new byte[0] : text.getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(text == null ? 403 : text.isEmpty() ? 404 : 200, body.length == 0 ? -1 : body.length);
		if (body.length > 0)
			exchange.getResponseBody().write(body);
		exchange.close();
	}

	private static String escape(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
}

