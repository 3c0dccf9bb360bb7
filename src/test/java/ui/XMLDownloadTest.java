/*
 * Drives the download window end to end. Once per class, the receiving school registers its card
 * on the platform and the out-school uploads a record to it. Each test then opens the window with
 * the receiving card and a para line, and checks labels, alerts and what the school system
 * imported.
 */
package ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static ui.WindowTestSupport.*;

import org.apache.pivot.wtk.Label;
import org.apache.pivot.wtk.PushButton;
import org.apache.pivot.wtk.TextInput;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import tasks.regXCATask;

public class XMLDownloadTest {

	/**
	 * Fields are student id, name, pid, birthday, class, the out-school as code-city-name, and the
	 * receiving school with its code, matching the labels checked below.
	 */
	private static final String PARA = "S001;王小明;A123456789;2010-05-01;801;100001-臺北市-甲乙國民小學;丙丁國民中學(100002)";

	/** 丙丁國民中學 registers its card, and 甲乙國民小學 uploads 王小明 to it. */
	@BeforeClass
	public static void setUp() throws Exception {
		startServers();
		useCard(inCard);
		// The task is run directly, off the event thread, with the receiving card selected.
		assertTrue(new regXCATask("100002").execute());
		upload();
	}

	@AfterClass
	public static void tearDown() {
		stopServers();
	}

	@Test
	public void startShowsStudentAndCardCheckUnlocksTabs() {
		useCard(inCard);
		final XMLDownload window = open("XMLDownload", PARA, "/import");
		try {
			awaitReady(window);
			assertEquals("S001", ((Label) get(window, "lblstud_id")).getText());
			assertEquals("王小明", ((Label) get(window, "lblstud_name")).getText());
			assertEquals("A123456789", ((Label) get(window, "lblstud_pid")).getText());
			assertEquals("2010-05-01", ((Label) get(window, "lblstud_birthday")).getText());
			assertEquals("801", ((Label) get(window, "lblstud_in_class")).getText());
			assertEquals("100002", ((Label) get(window, "lblin_school_eduno")).getText());
			assertEquals("100001-臺北市-甲乙國民小學", ((Label) get(window, "lblout_school_info")).getText());
			// A complete para leaves no alert behind.
			assertEquals(0, closeAlerts());
		} finally {
			close(window);
		}

		// out-school info without city and name: a warning for each
		final XMLDownload incomplete = open("XMLDownload", PARA.replace("100001-臺北市-甲乙國民小學", "100001"), "/import");
		awaitAlert("原就讀學校所屬縣市沒有填");
		close(incomplete);
	}

	@Test
	public void schoolPickerWarnsOnAnotherOutSchoolButGoesOn() {
		useCard(inCard);
		final XMLDownload window = open("XMLDownload", PARA, "/import");
		try {
			awaitReady(window);
			pick(window, "臺北市", "中正區(100)", "國小", "甲乙國民小學(100001)");
			assertEquals(0, closeAlerts());
			assertTrue(((TextInput) get(window, "txtPIN")).isEnabled());

			pick(window, "臺北市", "大安區(106)", "國小", "戊己國民小學(106001)");
			awaitAlert("學務系統中註記之原就讀學校代碼");
			// Another out-school only warns; its code is still taken.
			assertEquals("106001", get(window, "out_school_eduno"));
		} finally {
			close(window);
		}
	}

	@Test
	public void queryOpensTheRecordAndImportSendsIt() {
		useCard(inCard);
		XMLDownload window = open("XMLDownload", PARA, "/import");
		awaitReady(window);
		pick(window, "臺北市", "大安區(106)", "國小", "戊己國民小學(106001)");
		closeAlerts();
		typePIN(window, IN_PIN);
		press(window, "btnQueryXML");
		// The chosen school has uploaded nothing to this one.
		awaitAlert("轉出校尚未上傳");

		pick(window, "臺北市", "中正區(100)", "國小", "甲乙國民小學(100001)");
		typePIN(window, "000000");
		press(window, "btnQueryXML");
		// A wrong PIN brings the PIN error alert and leaves import disabled.
		awaitAlert("PIN碼輸入錯誤！");
		assertFalse(((PushButton) get(window, "btnImport")).isEnabled());

		typePIN(window, IN_PIN);
		press(window, "btnQueryXML");
		awaitAlert("學籍交換XML檔案查詢成功");
		press(window, "btnImport");
		awaitAlert("成功匯入學籍交換XML檔案");
		// The school system records each imported student as name;pid;birthday.
		assertEquals("[王小明;A123456789;2010-05-01]", sfs.imported.toString());
		close(window);

		// A birthday one day off means no pulled record matches the student, so the window reports
		// the mismatch.
		window = open("XMLDownload", PARA.replace("2010-05-01", "2010-05-02"), "/import");
		awaitReady(window);
		pick(window, "臺北市", "中正區(100)", "國小", "甲乙國民小學(100001)");
		typePIN(window, IN_PIN);
		press(window, "btnQueryXML");
		awaitAlert("您註記的轉學資料和學籍");
		close(window);
	}

	@Test
	public void cardButtonsUseTheInSchoolCode() throws Exception {
		useCard(inCard);
		final XMLDownload window = open("XMLDownload", PARA, "/import");
		try {
			awaitReady(window);
			press(window, "btnReadXCA");
			// The card's signing certificate names the receiving school, and enrolling and viewing
			// then work under its code and the card's serial.
			assertTrue(awaitAlert("== 簽章XCA憑證 ==").contains("學校全銜 : 丙丁國民中學;中正區;臺北市;國民中學"));
			press(window, "btnEnroll");
			awaitAlert("註冊XCA憑證成功");
			press(window, "btnViewRegXCA");
			assertTrue(awaitAlert("學校代碼 : 100002").contains("XCA卡片序號 : " + cardSerial(inCard)));
		} finally {
			close(window);
		}
	}
}
