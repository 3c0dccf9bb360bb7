/*
 * Shared helpers for the window tests. startServers starts a Pivot desktop host once, to capture
 * its Display and make both card files, and then for each test class starts the platform and
 * school-system servers on free ports. Tests pick a card with useCard, open a window through
 * ExchangeApplication, and drive its private fields by reflection, with every UI step run on the
 * event thread through onEdt.
 */
package ui;

import static org.junit.Assert.fail;

import java.awt.EventQueue;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.FutureTask;
import java.util.function.BooleanSupplier;

import org.apache.pivot.collections.HashMap;
import org.apache.pivot.collections.Map;
import org.apache.pivot.wtk.Alert;
import org.apache.pivot.wtk.Application;
import org.apache.pivot.wtk.Component;
import org.apache.pivot.wtk.DesktopApplicationContext;
import org.apache.pivot.wtk.Display;
import org.apache.pivot.wtk.ListButton;
import org.apache.pivot.wtk.ListButtonSelectionListener;
import org.apache.pivot.wtk.PushButton;
import org.apache.pivot.wtk.TabPane;
import org.apache.pivot.wtk.TextInput;
import org.apache.pivot.wtk.Window;

import platform.PlatformServer;
import schoolsystem.SchoolSystemServer;

/**
 * Runs the windows as the program does, on one Pivot desktop display (a screen is needed: xvfb-run),
 * against fresh stand-in servers, with test cards made by stubs/make-card.sh.
 */
public class WindowTestSupport {

	/**
	 * Each PIN is passed to make-card.sh when its card file is made.
	 */
	public static final String OUT_PIN = "123456";
	public static final String IN_PIN = "654321";
	/** The out-school 甲乙國民小學(100001) and the receiving school 丙丁國民中學(100002). */
	public static Path outCard;
	public static Path inCard;
	public static PlatformServer platform;
	public static SchoolSystemServer sfs;

	/**
	 * Set once by Host.startup; while it is null, startServers still has to make the cards and
	 * start the host.
	 */
	private static Display display;

	/** Captures the desktop display that Pivot hands its application. */
	public static class Host extends Application.Adapter {
		static final CountDownLatch started = new CountDownLatch(1);

		@Override
		public void startup(Display d, Map<String, String> properties) {
			display = d;
			started.countDown();
		}
	}

	/** Fresh servers for each test class; the display and the cards once. */
	public static void startServers() throws Exception {
		if (display == null) {
			Files.createDirectories(Paths.get("target/test-cards"));
			outCard = makeCard("out.p12", OUT_PIN, "甲乙國民小學");
			inCard = makeCard("in.p12", IN_PIN, "丙丁國民中學");
			// The latch keeps this thread waiting until Host.startup has stored the display.
			DesktopApplicationContext.main(new String[] { Host.class.getName() });
			Host.started.await();
		}
		// Port 0 lets each server take a free port, which is read back below.
		platform = PlatformServer.start(0);
		sfs = SchoolSystemServer.start(0, Paths.get("stubs/students.txt"));
		// Xcaexchange_Service and CertFromWeb read these properties when used, so later windows
		// reach these fresh servers.
		System.setProperty("xcaexchange.url", "http://localhost:" + platform.server.getAddress().getPort() + "/xcaexchange");
		System.setProperty("xcaexchange.certs", "http://localhost:" + platform.server.getAddress().getPort() + "/cert/");
	}

	public static void stopServers() {
		platform.server.stop(0);
		sfs.server.stop(0);
	}

	private static Path makeCard(String name, String pin, String school) throws IOException, InterruptedException {
		final Path card = Paths.get("target/test-cards", name).toAbsolutePath();
		// Output is discarded; only the exit status is checked, and a non-zero status fails the
		// test.
		final Process p = new ProcessBuilder("bash", "stubs/make-card.sh", card.toString(), pin, school, "中正區", "臺北市")
				.redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
		if (p.waitFor() != 0)
			fail("make-card.sh failed");
		return card;
	}

	public static String cardSerial(Path card) throws IOException {
		// make-card.sh leaves the serial beside the card file, at the card path plus .serial.
		return Files.readString(Paths.get(card + ".serial")).trim();
	}

	public static void useCard(Path card) {
		// Null clears the xca.card property instead of setting it.
		if (card == null)
			System.clearProperty("xca.card");
		else
			System.setProperty("xca.card", card.toString());
	}

	/** Starts a window through ui.ExchangeApplication, as the desktop host does; no alert is left open. */
	@SuppressWarnings("unchecked")
	public static <T extends Window> T open(String window, String para, String targetpage) {
		closeAlerts();
		final HashMap<String, String> properties = new HashMap<String, String>();
		properties.put("window", window);
		properties.put("para", para);
		properties.put("sessionid", "test-session");
		properties.put("useragent", "Mozilla/5.0 (test)");
		properties.put("targetpage", "http://localhost:" + sfs.server.getAddress().getPort() + targetpage);
		return (T) onEdt(() -> {
			new ExchangeApplication().startup(display, properties);
			// Alerts the window raised while taking para may sit above it, so the search walks
			// down from the topmost child past every Alert.
			int i = display.getLength() - 1;
			while (display.get(i) instanceof Alert)
				i--;
			return display.get(i);
		});
	}

	/** Waits until the school picker is wired and the card check has unlocked the tabs. */
	public static void awaitReady(Window window) {
		// More than one listener on lbSchool is taken as the sign that the window has added its
		// own.
		await(() -> selectionListeners(get(window, "lbSchool")) > 1 && ((TabPane) get(window, "tabPane")).isEnabled());
	}

	private static int selectionListeners(ListButton lb) {
		int n = 0;
		for (@SuppressWarnings("unused") ListButtonSelectionListener l : lb.getListButtonSelectionListeners())
			n++;
		return n;
	}

	@SuppressWarnings("unchecked")
	public static <T> T get(Window window, String field) {
		try {
			final Field f = window.getClass().getDeclaredField(field);
			f.setAccessible(true);
			return (T) f.get(window);
		} catch (ReflectiveOperationException ex) {
			throw new AssertionError(ex);
		}
	}

	/** Picks city, district, type and school in turn. */
	public static void pick(Window window, String... items) {
		// Items fill these lists in order, so two items set only city and district.
		final String[] lists = { "lbCity", "lbDistrict", "lbType", "lbSchool" };
		onEdt(() -> {
			for (int i = 0; i < items.length; i++)
				((ListButton) get(window, lists[i])).setSelectedItem(items[i]);
			return null;
		});
	}

	public static void typePIN(Window window, String pin) {
		onEdt(() -> {
			((TextInput) get(window, "txtPIN")).setText(pin);
			return null;
		});
	}

	public static void press(Window window, String button) {
		onEdt(() -> {
			((PushButton) get(window, button)).press();
			return null;
		});
	}

	/** Waits for an alert holding the text, closes all alerts and returns its message. */
	public static String awaitAlert(String text) {
		final String[] message = new String[1];
		// The match found on the event thread is kept in the one-element array so it can be
		// returned after the wait.
		await(() -> (message[0] = onEdt(() -> {
			for (Component c : display)
				if (c instanceof Alert && ((Alert) c).getMessage().contains(text))
					return ((Alert) c).getMessage();
			return null;
		})) != null);
		closeAlerts();
		return message[0];
	}

	/** Closes the open alerts and tells how many there were. */
	public static int closeAlerts() {
		return onEdt(() -> {
			int n = 0;
			// Counts down from the top so that closing an alert does not shift the children still
			// to be checked.
			for (int i = display.getLength() - 1; i >= 0; i--)
				if (display.get(i) instanceof Alert) {
					((Alert) display.get(i)).close();
					n++;
				}
			return n;
		});
	}

	public static void close(Window window) {
		closeAlerts();
		onEdt(() -> {
			window.close();
			return null;
		});
	}

	public static void await(BooleanSupplier condition) {
		// Thirty seconds from now; a timeout failure lists the text of every open alert.
		final long end = System.currentTimeMillis() + 30000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end)
				fail("timed out; alerts: " + onEdt(() -> {
					final StringBuilder sb = new StringBuilder();
					for (Component c : display)
						if (c instanceof Alert)
							sb.append('[').append(((Alert) c).getMessage()).append(']');
					return sb.toString();
				}));
			try {
				Thread.sleep(50);
			} catch (InterruptedException ex) {
				throw new AssertionError(ex);
			}
		}
	}

	public static <T> T onEdt(Callable<T> call) {
		final FutureTask<T> task = new FutureTask<T>(call);
		try {
			// invokeAndWait blocks until the call has run; get returns its value or rethrows, and
			// any failure becomes an AssertionError.
			EventQueue.invokeAndWait(task);
			return task.get();
		} catch (Exception ex) {
			throw new AssertionError(ex);
		}
	}

	/**
	 * Semicolon-separated fields handed to the upload window as its para property.
	 */
	public static final String UPLOAD_PARA = "1;1131;S001;王小明;701;丙丁國民中學;甲乙國小(100001)";

	/** Uploads 王小明 from the out-school to 丙丁國民中學, which must be registered. */
	public static void upload() {
		useCard(outCard);
		final XMLUpload window = open("XMLUpload", UPLOAD_PARA, "/export");
		try {
			awaitReady(window);
			pick(window, "臺北市", "中正區(100)", "國中", "丙丁國民中學(100002)");
			typePIN(window, OUT_PIN);
			press(window, "btnUpload");
			// Any outcome other than the success alert ends in a timeout in await.
			awaitAlert("學籍XML檔案加密上傳成功");
		} finally {
			close(window);
		}
	}
}
