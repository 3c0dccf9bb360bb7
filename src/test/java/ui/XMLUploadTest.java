/*
 * Drives the XMLUpload window against servers that start once in setUp and stop in tearDown, so a
 * registration or upload made by one test is still there for later ones. Before each window opens,
 * useCard chooses the card file the reader sees. Each test opens the window with UPLOAD_PARA and
 * the /export page, waits until it is ready, and works its controls through the WindowTestSupport
 * helpers. It then checks the labels, control states and alert texts that result.
 */
package ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static ui.WindowTestSupport.*;

import java.io.IOException;
import java.security.AccessController;
import java.util.List;

import org.apache.pivot.wtk.Label;
import org.apache.pivot.wtk.ListButton;
import org.apache.pivot.wtk.TabPane;
import org.apache.pivot.wtk.TextInput;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.tcedu.Xcaexchange_Service;

import certutil.AESUtil;
import certutil.CertFromWeb;
import certutil.CertFromXCA;
import certutil.DecryptFromXCA;
import tasks.regXCATask;
import tw.com.chttl.Token;

public class XMLUploadTest {

	@BeforeClass
	public static void setUp() throws Exception {
		startServers();
	}

	@AfterClass
	public static void tearDown() {
		stopServers();
	}

	@Test
	public void startShowsStudentAndCardCheckUnlocksTabs() {
		// With outCard the card is ready, so the student labels fill from UPLOAD_PARA; the
		// receiving-school label follows that text, as the name replaced further down shows.
		useCard(outCard);
		XMLUpload window = open("XMLUpload", UPLOAD_PARA, "/export");
		awaitReady(window);
		assertEquals("S001", ((Label) get(window, "lblstud_id")).getText());
		assertEquals("王小明", ((Label) get(window, "lblstud_name")).getText());
		assertEquals("701", ((Label) get(window, "lblstud_class")).getText());
		assertEquals("丙丁國民中學", ((Label) get(window, "lblstud_new_school")).getText());
		assertEquals("100001", ((Label) get(window, "lblstud_ori_school")).getText());
		close(window);

		// A file named none.p12 beside the card must give the reader-error alert and leave the tab
		// pane disabled.
		useCard(outCard.resolveSibling("none.p12"));
		window = open("XMLUpload", UPLOAD_PARA, "/export");
		awaitAlert("讀卡機讀取錯誤，請確定已插入XCA卡片");
		assertFalse(((TabPane) get(window, "tabPane")).isEnabled());
		close(window);

		// With no card setting at all, a different alert appears: the one saying no reader was
		// found.
		useCard(null);
		window = open("XMLUpload", UPLOAD_PARA, "/export");
		awaitAlert("無法找到讀卡機");
		close(window);
	}

	@Test
	public void schoolPickerChecksTheReceivingSchoolName() {
		useCard(outCard);
		final XMLUpload window = open("XMLUpload", UPLOAD_PARA, "/export");
		try {
			awaitReady(window);
			// Only the tail of the list is compared, so entries ahead of the two cities don't
			// affect the check.
			assertTrue(((ListButton) get(window, "lbCity")).getListData().toString().endsWith("[新北市, 臺北市]"));
			pick(window, "臺北市");
			assertTrue(((ListButton) get(window, "lbDistrict")).getListData().toString().endsWith("[中正區(100), 大安區(106)]"));
			// 100001 is the student's original school, not the receiving school in
			// lblstud_new_school, so picking it raises the mismatch alert and PIN entry stays off.
			pick(window, "臺北市", "中正區(100)", "國小", "甲乙國民小學(100001)");
			awaitAlert("轉入學校不符，請重新檢查！");
			assertFalse(((TextInput) get(window, "txtPIN")).isEnabled());

			// The school matching lblstud_new_school enables the PIN field. closeAlerts returning
			// 0 shows that this pick raised no alert.
			pick(window, "臺北市", "中正區(100)", "國中", "丙丁國民中學(100002)");
			assertTrue(((TextInput) get(window, "txtPIN")).isEnabled());
			assertEquals(0, closeAlerts());
		} finally {
			close(window);
		}

		// a receiving school whose name has no "國"
		final XMLUpload high = open("XMLUpload", UPLOAD_PARA.replace("丙丁國民中學", "市立中正高級中學"), "/export");
		try {
			awaitReady(high);
			pick(high, "臺北市", "中正區(100)", "高中", "市立中正高級中學(100003)");
			assertTrue(((TextInput) get(high, "txtPIN")).isEnabled());
		} finally {
			close(high);
		}
	}

	@Test
	public void uploadEncryptsSignsAndSendsTheRecord() throws Exception {
		useCard(outCard);
		XMLUpload window = open("XMLUpload", UPLOAD_PARA, "/export");
		awaitReady(window);
		pick(window, "臺北市", "中正區(100)", "國中", "丙丁國民中學(100002)");
		// Typing and then clearing the PIN makes the upload see an empty field.
		typePIN(window, OUT_PIN);
		typePIN(window, "");
		press(window, "btnUpload");
		awaitAlert("請輸入PIN碼");

		typePIN(window, OUT_PIN);
		press(window, "btnUpload");
		// 100002 has no registration yet, so the upload stops at this alert, and the PIN field
		// must stay editable for a retry.
		awaitAlert("丙丁國民中學沒有上傳XCA憑證");
		assertTrue("a new PIN can be typed", ((TextInput) get(window, "txtPIN")).isEditable());

		// Registering 100002 with inCard lets later uploads reach the platform. Once outCard is
		// back in the reader, 000000 is a wrong PIN for it.
		useCard(inCard);
		assertTrue(new regXCATask("100002").execute());
		useCard(outCard);
		typePIN(window, "000000");
		press(window, "btnUpload");
		awaitAlert("PIN碼輸入錯誤！");
		assertTrue("a new PIN can be typed", ((TextInput) get(window, "txtPIN")).isEditable());
		close(window);

		// a student the school system doesn't know
		window = open("XMLUpload", "9" + UPLOAD_PARA.substring(1), "/export");
		awaitReady(window);
		pick(window, "臺北市", "中正區(100)", "國中", "丙丁國民中學(100002)");
		typePIN(window, OUT_PIN);
		press(window, "btnUpload");
		awaitAlert("程式無法正常執行");
		close(window);

		// After upload() exactly one record from 100001 to 100002 must exist, so none of the
		// failed attempts above may have stored one.
		upload();
		final List<String> records = new Xcaexchange_Service().getXcaexchangePort().doPullBackEncXML("100001", "100002");
		assertEquals(1, records.size());
		// The fields come in the order doUploadEncXML joins them: name, pid, birthday, encrypted
		// AES key, then XML. The signed XML is not among them.
		final String[] record = records.get(0).split(";");
		useCard(inCard);
		// The receiving card, opened with IN_PIN, decrypts the AES key in field 3. That key then
		// decrypts the other four fields.
		final String aeskey = AccessController.doPrivileged(new DecryptFromXCA(IN_PIN, record[3]));
		assertEquals("王小明", AESUtil.decrypt(record[0], aeskey));
		assertEquals("A123456789", AESUtil.decrypt(record[1], aeskey));
		assertEquals("2010-05-01", AESUtil.decrypt(record[2], aeskey));
		assertTrue(AESUtil.decrypt(record[4], aeskey).contains("<name>王小明</name>"));
	}

	@Test
	public void readCardShowsItsCertificates() {
		useCard(outCard);
		final XMLUpload window = open("XMLUpload", UPLOAD_PARA, "/export");
		try {
			awaitReady(window);
			press(window, "btnReadXCA");
			final String info = awaitAlert("== XCA加解密憑證 ==");
			// The signing certificate's serial, read directly from the card, must appear in
			// upper-case hex followed by a CRLF.
			final String serial = new CertFromXCA(Token.ID_SIGN).run().getSerialNumber().toString(16).toUpperCase();
			assertTrue(info, info.contains("序號 : " + serial + "\r\n"));
			assertTrue(info, info.contains("本憑證型式 : 簽章") && info.contains("本憑證型式 : 加解密"));
			assertTrue(info, info.contains("學校全銜 : 甲乙國民小學;中正區;臺北市;國民小學"));
		} finally {
			close(window);
		}
	}

	@Test
	public void registerCardThenShowRegistration() throws Exception {
		useCard(outCard);
		final XMLUpload window = open("XMLUpload", UPLOAD_PARA, "/export");
		try {
			awaitReady(window);
			press(window, "btnViewRegXCA");
			// This alert needs 100001 to be unregistered at this point, so no test that runs
			// earlier may register the sending school.
			awaitAlert("100001 尚未註冊XCA憑證");
			press(window, "btnEnroll");
			awaitAlert("註冊XCA憑證成功");
			press(window, "btnViewRegXCA");
			final String info = awaitAlert("學校代碼 : 100001");
			assertTrue(info, info.contains("XCA卡片序號 : " + cardSerial(outCard)) && info.contains("學校名稱 : 甲乙"));
		} finally {
			close(window);
		}

		// The crypt serial from the enrolment must fetch a certificate carrying that same serial.
		// An unknown serial has to fail with an IOException.
		final String cryptSerial = new Xcaexchange_Service().getXcaexchangePort().doQueryCryptCertSerial("100001", "");
		assertEquals(cryptSerial, CertFromWeb.getX509Certificate(cryptSerial).getSerialNumber().toString(16).toUpperCase());
		try {
			CertFromWeb.getX509Certificate("ABCDEF");
			fail("an unknown serial gives no certificate");
		} catch (IOException expected) {
		}
	}
}
