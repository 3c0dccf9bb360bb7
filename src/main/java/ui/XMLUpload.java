/*
 * A Pivot window that sends one transferring student's encrypted record XML to the school the
 * student moves into. setPara loads the student and the out-school from a semicolon string.
 * initialize binds the widgets, then starts two background tasks: one opens an embedded Derby
 * database, and one checks the card reader; the tabs unlock only when the card check returns 2.
 * The city, district, type and school list buttons cascade from Derby, and the chosen school must
 * match the in-school name before the PIN field opens. On upload, a task chain fetches the
 * encrypted XML and AES key, re-encrypts the student fields, wraps the key for the in-school,
 * signs the XML with the card, and calls the exchange web service, with shared fields carrying the
 * state between steps.
 */
package ui;

import certutil.AESUtil;
import certutil.CertFromWeb;
import certutil.DecryptFromXCA;
import certutil.SignFromXCA;

import java.io.StringReader;
import java.net.URL;
import java.security.AccessController;
import java.security.cert.X509Certificate;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;

import key.ExchangeKey;
import key.ExchangeKeyTypes;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.configuration.XMLConfiguration;
import org.apache.log4j.Logger;
import org.apache.pivot.beans.Bindable;
import org.apache.pivot.collections.ArrayList;
import org.apache.pivot.collections.List;
import org.apache.pivot.collections.Map;
import org.apache.pivot.util.Resources;
import org.apache.pivot.util.concurrent.Task;
import org.apache.pivot.util.concurrent.TaskListener;
import org.apache.pivot.wtk.ActivityIndicator;
import org.apache.pivot.wtk.Alert;
import org.apache.pivot.wtk.BoxPane;
import org.apache.pivot.wtk.Button;
import org.apache.pivot.wtk.ButtonPressListener;
import org.apache.pivot.wtk.Container;
import org.apache.pivot.wtk.Label;
import org.apache.pivot.wtk.ListButton;
import org.apache.pivot.wtk.ListButtonSelectionListener;
import org.apache.pivot.wtk.MessageType;
import org.apache.pivot.wtk.PushButton;
import org.apache.pivot.wtk.TabPane;
import org.apache.pivot.wtk.TaskAdapter;
import org.apache.pivot.wtk.TextInput;
import org.apache.pivot.wtk.TextInputContentListener;
import org.apache.pivot.wtk.Window;
import org.tcedu.Xcaexchange;
import org.tcedu.Xcaexchange_Service;

import sfs3.XMLParser;

import tasks.CheckCardTask;
import tasks.QueryXCAInfoTask;
import tasks.ReadCardTask;
import tasks.SFS3EncryptedTask;
import tasks.connectDerby;
import tasks.regXCATask;

import tw.com.chttl.CertUtil;
import tw.com.chttl.CryptoUtil;
import tw.com.chttl.Token;

public class XMLUpload extends Window implements Bindable {

	private BoxPane cornerBoxPane = null;

	private TabPane tabPane = null;

	private PushButton btnUpload = null;

	private PushButton btnCrypt = null;

	private TextInput txtPIN = null;

	/**
	 * Copied from the PIN field when upload is pressed. It is used for card signing and later for
	 * the debug decrypt test in showCertInfo, where it is still null if no upload has been
	 * pressed.
	 */
	private String pinpass;

	private ActivityIndicator activityIndicator = null;

	private ActivityIndicator signIndicator = null;

	private ActivityIndicator cryptIndicator = null;

	private ListButton lbCity = null;

	private ListButton lbDistrict = null;

	private ListButton lbType = null;

	private ListButton lbSchool = null;

	/**
	 * Set only in connectDerby's success callback. The list queries use it, and they are reached
	 * only through listeners registered after it is set.
	 */
	private Connection derbyConnection = null;
	private final String derbyDriver = "org.apache.derby.jdbc.EmbeddedDriver";

	/**
	 * A "classpath:" subprotocol makes Derby open the database bundled on the classpath, which
	 * Derby opens read-only.
	 */
	private final String connectionString = "jdbc:derby:classpath:xcaexchange;user=xca;password=PASSWORD_PLACEHOLDER";

	private String sessionid;

	private String useragent;

	private String targetpage;

	private String currseme;

	private String studentsn;

	private String stud_id;

	private String stud_name;

	private String stud_class;

	private String stud_new_school;

	private String stud_ori_school;

	private Label lblstud_id = null;

	private Label lblstud_name = null;

	private Label lblstud_class = null;

	private Label lblstud_new_school = null;

	private Label lblstud_ori_school = null;

	private PushButton btnReadXCA = null;

	private PushButton btnEnroll = null;

	private PushButton btnViewRegXCA = null;

	private String out_school_name;

	private static final Logger logger = Logger.getLogger(XMLUpload.class);

	/**
	 * The shared AES key returned by the SFS task. It decrypts the fetched XML, encrypts the name,
	 * birthday and ID fields, and is wrapped with the in-school certificate for upload.
	 */
	private String aeskey;

	private String encStudName;

	private String encStudPid;

	private String encStudBirthday;

	private String signCert;

	private String cryptCert;

	private String signSN;

	private String cryptSN;

	private String uploadOutEduNo;

	private String uploadInEduNo;

	private String InSchoolName;

	private String uploadEncStName;

	private String uploadEncStBirthday;

	private String uploadEncStPID;

	private String uploadEncAesKey;

	/**
	 * The XML exactly as the SFS task returned it, still encrypted. The same string is signed and
	 * uploaded.
	 */
	private String uploadXML;

	/**
	 * Holds the card signature over uploadXML; it is set only when SignFromXCA returns non-null.
	 */
	private String uploadSigXML;

	public void setInSchoolName(String name) {
		this.InSchoolName = name;
	}

	public String getInSchoolName() {
		return this.InSchoolName;
	}

	public void setUploadOutEduNo(String outno) {
		this.uploadOutEduNo = outno;
	}

	public String getUploadOutEduNo() {
		return this.uploadOutEduNo;
	}

	public void setUploadInEduNo(String inno) {
		this.uploadInEduNo = inno;
	}

	public String getUploadInEduNo() {
		return this.uploadInEduNo;
	}

	public void setUploadEncAesKey(String encaeskey) {
		this.uploadEncAesKey = encaeskey;
	}

	public String getUploadEncAesKey() {
		return this.uploadEncAesKey;
	}

	public void setUploadEncStName(String name) {
		this.uploadEncStName = name;
	}

	public String getUploadEncStName() {
		return this.uploadEncStName;
	}

	public void setUploadEncStBirthday(String birthday) {
		this.uploadEncStBirthday = birthday;
	}

	public String getUploadEncStBirthday() {
		return this.uploadEncStBirthday;
	}

	public void setUploadEncStPID(String pid) {
		this.uploadEncStPID = pid;
	}

	public String getUploadEncStPID() {
		return this.uploadEncStPID;
	}

	public void setSigncert(X509Certificate cert) {

	}

	public void setUploadSigXml(String sigxml) {
		this.uploadSigXML = sigxml;
	}

	public String getUploadSigXml() {
		return this.uploadSigXML;
	}

	public void setAeskey(String aes) {
		this.aeskey = aes;
	}

	public String getAeskey() {
		return this.aeskey;
	}

	public String getUploadXml() {
		return this.uploadXML;
	}

	public void setUploadXml(String xml) {
		this.uploadXML = xml;
	}

	// Expects "sn;semester;id;name;class;in-school;out-school(code)"
	public void setPara(String sn) {
		// Example: "1001;1022;S01;Name;601;甲乙國民小學;丙丁國小(654321)" gives code "654321" and short name
		// "丙丁國小". Fewer than seven parts throws ArrayIndexOutOfBoundsException, and a seventh part
		// without "(" throws StringIndexOutOfBoundsException.
		final String[] s = sn.split(";");

		this.studentsn = s[0];
		this.currseme = s[1];
		this.stud_id = s[2];
		this.stud_name = s[3];
		this.stud_class = s[4];
		this.InSchoolName = s[5];
		// lastIndexOf keeps any earlier parentheses in the school name, so only the final bracket
		// pair is taken as the code.
		this.uploadOutEduNo = s[6].substring(s[6].lastIndexOf("(") + 1,
				s[6].lastIndexOf(")"));
		this.out_school_name = s[6].substring(0, s[6].lastIndexOf("("));

		logger.debug("轉出校短稱:" + this.out_school_name + ";代碼:"
				+ this.uploadOutEduNo);

		// The labels are bound in initialize, so setPara must run after initialize, or these
		// setText calls hit null labels.
		initReview();

	}

	private void initReview() {
		lblstud_id.setText(getStudid());
		lblstud_name.setText(getStudname());
		lblstud_class.setText(getStudclass());
		lblstud_new_school.setText(getInSchoolName());
		// The original-school label shows the out-school code, not its name.
		lblstud_ori_school.setText(getUploadOutEduNo());
	}

	public String getOut_school_name() {
		return out_school_name;
	}

	public void setOut_school_name(String out_school_name) {
		this.out_school_name = out_school_name;
	}

	public String getStudorischool() {
		return stud_ori_school;
	}

	public String getStudnewschool() {
		return stud_new_school;
	}

	public String getStudid() {
		return stud_id;
	}

	public String getStudname() {
		return stud_name;
	}

	public String getStudclass() {
		return stud_class;
	}

	public String getSeme() {
		return currseme;
	}

	public String getStudentsn() {
		return studentsn;
	}

	public void setTargetpage(String page) {
		this.targetpage = page;
	}

	public String getTargetpage() {
		return this.targetpage;
	}

	public void setUseragent(String useragent) {
		this.useragent = useragent;
	}

	public String getUseragent() {
		return this.useragent;
	}

	public void setSessionid(String sessionid) {
		this.sessionid = sessionid;
	}

	public String getSessionid() {
		return this.sessionid;
	}

	private void connectDerby() {
		// TaskAdapter hands the callbacks to the UI thread, so the list buttons are filled and
		// wired there once the connection arrives.
		final connectDerby task = new connectDerby();

		activityIndicator.setActive(true);

		final TaskListener<Connection> tasklistener = new TaskListener<Connection>() {

			public void executeFailed(Task<Connection> task) {
				activityIndicator.setActive(false);
				throw new RuntimeException("無法載入Derby Database");
			}

			public void taskExecuted(Task<Connection> task) {
				derbyConnection = task.getResult();
				// The listeners are added only after the city list is filled and the connection is
				// stored, so every query below has a connection to use.
				lbCity.setListData(getCityList());

				lbCity.getListButtonSelectionListeners().add(
						new ListButtonSelectionListener() {
							public void selectedIndexChanged(ListButton lb,
									int i) {
							}

							public void selectedItemChanged(ListButton lb,
									Object o) {
								Object selectedItem = lb.getSelectedItem();
								if (selectedItem != null) {
									lbDistrict.setEnabled(true);
									// A city choice loads "district(zip)" entries; the type and
									// school buttons stay disabled until their own parent is
									// chosen.
									lbDistrict
											.setListData(getDistrictList((String) selectedItem));
								}
							}
						});

				lbDistrict.getListButtonSelectionListeners().add(
						new ListButtonSelectionListener() {

							@Override
							public void selectedIndexChanged(ListButton lb,
									int i) {
							}

							@Override
							public void selectedItemChanged(ListButton lb,
									Object o) {
								Object selectedItem = lb.getSelectedItem();
								if (selectedItem != null) {
									lbType.setEnabled(true);
									logger.debug(selectedItem);
									// The district entry is reduced to its zip by getCode, e.g.
									// "北區(404)" gives "404", because the school table is keyed by
									// city and zip.
									lbType.setListData(getTypeList(
											(String) lbCity.getSelectedItem(),
											getCode((String) selectedItem)));
								}
							}
						});

				lbType.getListButtonSelectionListeners().add(
						new ListButtonSelectionListener() {

							@Override
							public void selectedIndexChanged(ListButton lb,
									int i) {
							}

							@Override
							public void selectedItemChanged(ListButton lb,
									Object o) {
								Object selectedItem = lb.getSelectedItem();
								if (selectedItem != null) {
									lbSchool.setEnabled(true);
									// The school query repeats the city and the zip from the
									// current district selection, plus the chosen type.
									lbSchool.setListData(getSchoolList(
											(String) lbCity.getSelectedItem(),
											(String) selectedItem,
											getCode((String) lbDistrict
													.getSelectedItem())));
								}
							}
						});

				lbSchool.getListButtonSelectionListeners().add(
						new ListButtonSelectionListener() {

							@Override
							public void selectedIndexChanged(ListButton lb,
									int i) {
								// An index change and an item change both run the same name check,
								// so the PIN field opens on whichever event Pivot fires.
								if (lb.getSelectedItem() != null) {
									checkInSchoolName((String) lb
											.getSelectedItem());
								}
							}

							@Override
							public void selectedItemChanged(ListButton lb,
									Object o) {
								if (lb.getSelectedItem() != null) {
									checkInSchoolName((String) lb
											.getSelectedItem());
								}
							}

							// Passes only when the selected item's name, cut before its last "(",
							// contains the SFS in-school name cut before its first "國". Example:
							// "甲乙國民小學" gives "甲乙", which "甲乙國小(123456)" contains, so the PIN field
							// unlocks. An SFS name without "國", e.g. a senior high school's, is
							// taken whole.
							private void checkInSchoolName(final String in) {
								final int cut = getInSchoolName().indexOf("國") < 0
										? getInSchoolName().length()
										: getInSchoolName().indexOf("國");
								logger.debug("SFS傳來之轉入學校名稱 : "
										+ getInSchoolName().substring(
												0,
												cut));
								logger.debug("Applet選擇之學校名稱 : "
										+ in.substring(0, in.lastIndexOf("(")));
								if (in.substring(0, in.lastIndexOf("("))
										.contains(
												getInSchoolName().substring(0,
														cut))) {
									txtPIN.setEnabled(true);
								} else {
									Alert.alert(MessageType.ERROR,
											"轉入學校不符，請重新檢查！", XMLUpload.this);
								}
							}
						});
			}

		};

		task.execute(new TaskAdapter(tasklistener));
	}

	/**
	 * Any exception is logged, and the return in finally hands back the rows read so far, so a
	 * failed query yields an empty or partial list instead of throwing.
	 */
	private List<String> getCityList() {
		List<String> list = new ArrayList<String>();
		try {
			final Statement stmt = this.derbyConnection.createStatement();
			final String sql = "select distinct city from school";

			ResultSet result = stmt.executeQuery(sql);

			while (result.next()) {
				list.add(result.getString(1));
			}
			stmt.close();

		} catch (Exception ex) {
			logger.error(ex);
		} finally {
			return list;
		}
	}

	/**
	 * Builds entries as "district(zip)" with the zip trimmed. Example: district "北區" and zipcode
	 * "404 " give "北區(404)", which getCode turns back into "404".
	 */
	private List<String> getDistrictList(final String city) {
		List<String> list = new ArrayList<String>();
		try {
			final String sql = "select district,zipcode from zip where city = ?";
			PreparedStatement stmt = this.derbyConnection.prepareStatement(sql);
			stmt.setString(1, city);

			ResultSet result = stmt.executeQuery();

			while (result.next()) {
				final String d = result.getString(1);
				final String z = result.getString(2).trim();
				list.add(d.concat("(").concat(z).concat(")"));
			}
			stmt.close();

		} catch (Exception ex) {
			logger.error(ex);
		} finally {
			return list;
		}
	}

	/**
	 * Empty school types are skipped so they never appear as choices. A null type makes isEmpty
	 * throw, and the catch then returns the types gathered so far.
	 */
	private List<String> getTypeList(final String city, final String zip) {
		List<String> list = new ArrayList<String>();
		try {
			final String sql = "select distinct schooltype from school where city = ? and zip = ?";
			PreparedStatement stmt = derbyConnection.prepareStatement(sql);
			stmt.setString(1, city);
			stmt.setString(2, zip);

			ResultSet result = stmt.executeQuery();

			while (result.next()) {
				final String s = result.getString(1);
				if (!s.isEmpty()) {
					list.add(s);
				}
			}
			stmt.close();

		} catch (Exception ex) {
			logger.error(ex);
		} finally {
			return list;
		}
	}

	/**
	 * Each entry is "name(id)". The upload handler later splits it back: getCode gives the id used
	 * as the in-school edu code, and the text before "(" gives the school name.
	 */
	private List<String> getSchoolList(final String city, final String type,
			final String zip) {
		List<String> list = new ArrayList<String>();
		try {

			final String sql = "select id,name from school where city = ? and schooltype = ? and zip = ?";
			PreparedStatement stmt = this.derbyConnection.prepareStatement(sql);
			stmt.setString(1, city);
			stmt.setString(2, type);
			stmt.setString(3, zip);

			ResultSet result = stmt.executeQuery();

			while (result.next()) {
				final String id = result.getString(1);
				final String name = result.getString(2);
				list.add(name.concat("(").concat(id).concat(")"));
			}
			stmt.close();

		} catch (Exception ex) {
			logger.error(ex);
		} finally {
			return list;
		}
	}

	/**
	 * Pivot's serializer calls this with the namespace map. Each key must match an id in the
	 * markup, since a missing one gives null and the calls below then fail.
	 */
	public void initialize(Map<String, Object> map, URL url, Resources rs) {

		tabPane = (TabPane) map.get("tabPane");
		tabPane.setEnabled(false);

		txtPIN = (TextInput) map.get("txtPIN");

		activityIndicator = (ActivityIndicator) map.get("activityIndicator");

		cornerBoxPane = (BoxPane) map.get("cornerBoxPane");

		btnUpload = (PushButton) map.get("btnUpload");

		lbCity = (ListButton) map.get("lbCity");
		lbDistrict = (ListButton) map.get("lbDistrict");
		lbType = (ListButton) map.get("lbType");
		lbSchool = (ListButton) map.get("lbSchool");

		// These stay disabled until the cascade reaches them. The PIN opens only after the school
		// name check passes, and upload opens only after PIN text is typed.
		lbDistrict.setEnabled(false);
		lbType.setEnabled(false);
		lbSchool.setEnabled(false);

		txtPIN.setEnabled(false);
		txtPIN.setPassword(true);

		btnUpload.setEnabled(false);

		lblstud_id = (Label) map.get("stud_id");
		lblstud_class = (Label) map.get("stud_class");
		lblstud_name = (Label) map.get("stud_name");
		lblstud_new_school = (Label) map.get("stud_new_school");
		lblstud_ori_school = (Label) map.get("stud_ori_school");

		btnReadXCA = (PushButton) map.get("btnReadXCA");
		btnEnroll = (PushButton) map.get("btnEnroll");
		btnViewRegXCA = (PushButton) map.get("btnViewRegXCA");

		// Pivot normally rejects UI changes made off the event thread; this turns that check off.
		// connectDerby's callbacks fill and wire the list buttons on the event thread, through a
		// TaskAdapter.
		Container.setEventDispatchThreadChecker(null);

		// Both calls start background tasks at once, sharing activityIndicator. Only a card check
		// result of 2 turns the indicator off and unlocks the tabs.
		connectDerby();

		checkCard();

		txtPIN.getTextInputContentListeners().add(
				new TextInputContentListener.Adapter() {
					@Override
					public void textInserted(TextInput textInput, int index,
							int count) {
						// Deleting text never disables the button again, which is why the press
						// handler checks for an empty PIN itself.
						btnUpload.setEnabled(true);
					}
				});

		btnUpload.getButtonPressListeners().add(new ButtonPressListener() {

			@Override
			public void buttonPressed(Button button) {
				if (!txtPIN.getText().isEmpty()) {
					activityIndicator.setActive(true);

					// The PIN is locked while the upload runs. The failure paths below make it
					// editable again so the user can retry.
					txtPIN.setEditable(false);

					pinpass = txtPIN.getText();
					logger.debug("輸入的XCA憑證密碼是 : ******");

					final String selectedSchool = (String) lbSchool
							.getSelectedItem();

					// A school is always selected here, because the PIN field is enabled only by a
					// passing school check. Example: "甲乙國小(123456)" gives code "123456" and name
					// "甲乙國小".
					setUploadInEduNo(getCode(selectedSchool));
					logger.debug("轉入校 Edu Code : " + getUploadInEduNo());

					setInSchoolName(selectedSchool.substring(0,
							selectedSchool.indexOf("(")));
					logger.debug("轉入校校名 : " + getInSchoolName());

					// The task takes a list, but this window sends one student, identified by the
					// serial from setPara.
					java.util.List<String> sts = new java.util.ArrayList<String>();
					sts.add(getStudentsn());
					// The SFS task reuses the page, session id, user agent and semester from the
					// setters and setPara to fetch that student's encrypted record.
					final SFS3EncryptedTask task = new SFS3EncryptedTask(
							getTargetpage(), sessionid, useragent, currseme,
							sts);

					final TaskListener<java.util.Map<ExchangeKeyTypes, String>> tasklistener = new TaskListener<java.util.Map<ExchangeKeyTypes, String>>() {

						@Override
						public void executeFailed(
								Task<java.util.Map<ExchangeKeyTypes, String>> task) {
							activityIndicator.setActive(false);
							txtPIN.setEditable(true);
							Alert.alert(MessageType.WARNING, "程式無法正常執行",
									XMLUpload.this);
						}

						@Override
						public void taskExecuted(
								Task<java.util.Map<ExchangeKeyTypes, String>> task) {

							final java.util.Map<ExchangeKeyTypes, String> result = task
									.getResult();

							// The result map carries both the shared AES key and the encrypted
							// XML; every later step reads them through these fields.
							setAeskey(result.get(ExchangeKeyTypes.ShareAESKey));
							logger.debug("AES Key : ******");

							setUploadXml(result
									.get(ExchangeKeyTypes.EncryptedXML));
							logger.debug("EncryptedXML : " + getUploadXml());
							try {
								// The AES key from the SFS task decrypts the XML locally. Name,
								// birthday and ID are then re-encrypted one by one with that same
								// key for the separate upload fields. A failure here ends the
								// upload as a failed task does.
								final String output = ExchangeKey
										.generateDecryptedXML(getUploadXml(),
												getAeskey().getBytes());
								final XMLParser xmlparser = new XMLParser(
										new StringReader(output),
										new XMLConfiguration());

								setUploadEncStName(AESUtil.encrypt(
										xmlparser.getName(), getAeskey()));
								setUploadEncStBirthday(AESUtil.encrypt(
										xmlparser.getBirthday(), getAeskey()));
								setUploadEncStPID(AESUtil.encrypt(
										xmlparser.getPid(), getAeskey()));

								logger.debug("學生姓名 : " + getUploadEncStName()
										+ " - 解密後 : "
										+ AESUtil.decrypt(getUploadEncStName(),
												getAeskey()));
								logger.debug("學生性別 : " + xmlparser.getSex());
								logger.debug("學生生日 : "
										+ getUploadEncStBirthday()
										+ " - 解密後 : "
										+ AESUtil.decrypt(
												getUploadEncStBirthday(),
												getAeskey()));
								logger.debug("學生身份證 : " + getUploadEncStPID()
										+ " - 解密後 : "
										+ AESUtil.decrypt(getUploadEncStPID(),
												getAeskey()));

							} catch (Exception ex) {
								logger.error(ex);
								executeFailed(task);
								return;
							}

							try {
								// The web service returns an empty string when the in-school has
								// no encryption certificate registered, and that case is handled
								// by the else branch below.
								final String inXCACryptSerial = doQueryCryptCertSerial(
										getUploadInEduNo(), getInSchoolName());

								if (!inXCACryptSerial.isEmpty()) {
									logger.debug("轉入校加解密憑證序號 : "
											+ inXCACryptSerial);

									final X509Certificate x509 = CertFromWeb
											.getX509Certificate(inXCACryptSerial);

									logger.debug("原始AES Key : ******");
									// The AES key is wrapped with the public key of the
									// in-school's certificate, fetched by serial, and
									// Base64-encoded for the service.
									final byte[] aesenc = CryptoUtil.wrap(x509,
											getAeskey().getBytes());
									setUploadEncAesKey(Base64
											.encodeBase64String(aesenc));

									logger.debug("加密後AES Key : "
											+ getUploadEncAesKey());
								} else {
									Alert.alert(MessageType.ERROR,
											getInSchoolName()
													+ "沒有上傳XCA憑證",
											XMLUpload.this);
									// This throw is caught just below, so after the alert the
									// indicator stops, the PIN is unlocked and the upload ends.
									throw new RuntimeException(
											getInSchoolName()
													+ "沒有上傳XCA憑證");
								}
							} catch (Exception ex) {
								logger.error(ex);
								activityIndicator.setActive(false);
								txtPIN.setEditable(true);
								return;
							}

							// The card signs the still-encrypted XML under the PIN. A null result
							// is taken as a wrong PIN, so the UI is reset and upload disabled
							// until new PIN text is typed.
							final String sigXML = AccessController
									.doPrivileged(new SignFromXCA(pinpass,
											getUploadXml()));
							if (sigXML != null) {
								setUploadSigXml(sigXML);
								logger.debug("加簽後XML : " + getUploadSigXml());
							} else {
								Alert.alert(MessageType.ERROR,
										"PIN碼輸入錯誤！", XMLUpload.this);
								activityIndicator.setActive(false);
								btnUpload.setEnabled(false);
								txtPIN.setEditable(true);
								txtPIN.requestFocus();
								throw new RuntimeException(getInSchoolName()
										+ "PIN碼輸入錯誤!");
							}

							// Web Service Upload
							final String inXCASN = doQueryXCASerial(
									getUploadInEduNo(), getInSchoolName());
							if (!inXCASN.isEmpty()) {
								final int uploaded = doUploadEncXML(
										getUploadOutEduNo(),
										getUploadInEduNo(),
										getUploadEncStName(),
										getUploadEncStPID(),
										getUploadEncStBirthday(),
										getUploadEncAesKey(), getUploadXml(),
										getUploadSigXml(), inXCASN);
								// The service's integer result counts as success only when it is
								// exactly 1; any other value shows the failure alert.
								if (uploaded == 1) {
									Alert.alert(MessageType.INFO, "學籍XML檔案加密上傳成功",
											XMLUpload.this);
								} else {
									Alert.alert(MessageType.ERROR,
											"學籍XML檔案加密上傳失敗", XMLUpload.this);
								}
							} else {
								Alert.alert(MessageType.ERROR,
										getInSchoolName() + "沒有上傳XCA憑證",
										XMLUpload.this);
								activityIndicator.setActive(false);
								btnUpload.setEnabled(false);
								txtPIN.setEditable(true);
								txtPIN.requestFocus();
								throw new RuntimeException(getInSchoolName()
										+ "沒有上傳XCA憑證");
							}

							// Reached only after a success or failure alert. Each earlier exit has
							// already stopped the indicator itself.
							activityIndicator.setActive(false);
						}

					};

					task.execute(new TaskAdapter(tasklistener));
				} else {
					Alert.alert(MessageType.WARNING, "請輸入PIN碼", XMLUpload.this);
					txtPIN.requestFocus();
				}
			}
		});

		btnReadXCA.getButtonPressListeners().add(new ButtonPressListener() {

			@Override
			public void buttonPressed(Button button) {
				activityIndicator.setActive(true);

				// The task result maps Token ids to the card's certificates, and showCertInfo
				// reads the signing and encryption entries from it.
				final ReadCardTask task = new ReadCardTask();

				final TaskListener<Map<Integer, X509Certificate>> tasklistener = new TaskListener<Map<Integer, X509Certificate>>() {

					@Override
					public void executeFailed(
							Task<Map<Integer, X509Certificate>> task) {
						activityIndicator.setActive(false);

					}

					@Override
					public void taskExecuted(
							Task<Map<Integer, X509Certificate>> task) {
						activityIndicator.setActive(false);

						final Map<Integer, X509Certificate> result = task
								.getResult();
						Alert.alert(MessageType.INFO, showCertInfo(result),
								XMLUpload.this);
					}

				};

				task.execute(new TaskAdapter(tasklistener));
			}
		});

		btnEnroll.getButtonPressListeners().add(new ButtonPressListener() {
			@Override
			public void buttonPressed(Button button) {
				activityIndicator.setActive(true);

				logger.debug("註冊XCA憑證卡片序號 : " + getUploadOutEduNo());

				// Registration is keyed by the out-school edu code taken from setPara.
				final regXCATask task = new regXCATask(getUploadOutEduNo());

				final TaskListener<Boolean> tasklistener = new TaskListener<Boolean>() {

					@Override
					public void executeFailed(Task<Boolean> task) {
						activityIndicator.setActive(false);
					}

					@Override
					public void taskExecuted(Task<Boolean> task) {
						activityIndicator.setActive(false);

						// Unboxing in the if makes a null result throw NullPointerException, and
						// no alert is shown.
						final Boolean result = task.getResult();
						if (result) {
							Alert.alert(MessageType.INFO, "註冊XCA憑證成功",
									XMLUpload.this);
						} else {
							Alert.alert(MessageType.INFO, "註冊XCA憑證失敗",
									XMLUpload.this);
						}
					}
				};

				task.execute(new TaskAdapter(tasklistener));
			}
		});

		btnViewRegXCA.getButtonPressListeners().add(new ButtonPressListener() {

			@Override
			public void buttonPressed(Button button) {
				activityIndicator.setActive(true);
				// Both arguments come from setPara's last field: the code inside the brackets and
				// the short name before it.
				final QueryXCAInfoTask task = new QueryXCAInfoTask(
						getUploadOutEduNo(), getOut_school_name());
				final TaskListener tasklistener = new TaskListener<String>() {
					@Override
					public void executeFailed(Task<String> task) {
						activityIndicator.setActive(false);
						Alert.alert(MessageType.ERROR, "線上查詢XCA憑證資訊失敗",
								XMLUpload.this);
					}

					@Override
					public void taskExecuted(Task<String> task) {
						final String result = task.getResult();
						Alert.alert(MessageType.INFO, result, XMLUpload.this);
						activityIndicator.setActive(false);
					}
				};

				task.execute(new TaskAdapter(tasklistener));
			}
		});

	}

	private void parseSchoolName() {

	}

	/**
	 * Builds the alert text as two blocks, signing certificate then encryption certificate, each
	 * with the serial in uppercase hex (255 shows as "FF"), type, OCSP, subject DN, org OID and
	 * the parseDN line. A missing certificate entry throws NullPointerException.
	 */
	private String showCertInfo(Map<Integer, X509Certificate> certs) {
		final StringBuilder sb = new StringBuilder();

		final X509Certificate signcert = certs.get(Token.ID_SIGN);

		sb.append("== 簽章XCA憑證 ==");
		sb.append("\r\n");

		sb.append("序號 : "
				+ signcert.getSerialNumber().toString(16).toUpperCase());
		sb.append("\r\n");
		sb.append("本憑證型式 : " + CertUtil.getSubjectType(signcert));
		sb.append("\r\n");
		sb.append("OCSP : " + CertUtil.getOCSP(signcert));
		sb.append("\r\n");
		sb.append("全銜 : " + signcert.getSubjectDN());
		sb.append("\r\n");
		sb.append("組織OID : " + CertUtil.getOrgOID(signcert));
		sb.append("\r\n");
		sb.append(parseDN(signcert.getSubjectDN().getName()));
		sb.append("\r\n");

		final X509Certificate cryptcert = certs.get(Token.ID_ENCRYPT);

		// Round-trip self test of the card's encryption certificate
		if (logger.isDebugEnabled()) {
			try {
				final String test = "This is a test!";
				final X509Certificate x509 = CertFromWeb
						.getX509Certificate(cryptcert.getSerialNumber()
								.toString(16).toUpperCase());
				final byte[] enc = CryptoUtil.wrap(x509, test.getBytes());
				logger.info("以網路擷取之XCA憑證進行加密 : "
						+ Base64.encodeBase64String(enc));

				logger.info("以XCA解密測試 : "
						+ AccessController.doPrivileged(new DecryptFromXCA(
								pinpass, Base64.encodeBase64String(enc))));

				logger.info("原始AES Key : ******");

				byte[] aesenc = CryptoUtil.wrap(x509, getAeskey().getBytes());

				logger.info("加密後AES Key : " + Base64.encodeBase64String(aesenc));
				final String aesdec = AccessController
						.doPrivileged(new DecryptFromXCA(pinpass, Base64
								.encodeBase64String(aesenc)));

				logger.info("以XCA解密後的AES Key : ******");

				logger.info("學生姓名 : " + getUploadEncStName() + " - 解密後 : "
						+ AESUtil.decrypt(getUploadEncStName(), aesdec));

			} catch (Exception ex) {
				logger.error(ex);
			}
		}

		sb.append("== XCA加解密憑證 ==");
		sb.append("\r\n");
		sb.append("序號 : "
				+ cryptcert.getSerialNumber().toString(16).toUpperCase());
		sb.append("\r\n");
		sb.append("本憑證型式 : " + CertUtil.getSubjectType(cryptcert));
		sb.append("\r\n");
		sb.append("OCSP : " + CertUtil.getOCSP(cryptcert));
		sb.append("\r\n");
		sb.append("全銜 : " + cryptcert.getSubjectDN());
		sb.append("\r\n");
		sb.append("組織OID : " + CertUtil.getOrgOID(cryptcert));
		sb.append("\r\n");

		sb.append(parseDN(cryptcert.getSubjectDN().getName()));

		return sb.toString();
	}

	/**
	 * Expects at least three comma-separated parts in the order school, district, city, each read
	 * after its "=". The last field repeats the school name from its first "國", and is empty for a
	 * name without "國". Example: "A=XY國小,B=D1,C=C1" gives "學校全銜 : XY國小;D1;C1;國小".
	 */
	private String parseDN(final String dn) {
		final String[] dns = dn.split(",");
		final String schoolname = dns[0];
		final String district = dns[1];
		final String city = dns[2];
		// A part without "=" is kept whole, since indexOf gives -1 and the substring starts at 0.
		// Fewer than three comma parts throws ArrayIndexOutOfBoundsException.
		final String s = "學校全銜 : "
				+ schoolname.substring(schoolname.indexOf("=") + 1)
				+ ";"
				+ district.substring(district.indexOf("=") + 1)
				+ ";"
				+ city.substring(city.indexOf("=") + 1)
				+ ";"
				+ schoolname.substring(schoolname.indexOf("國") < 0 ? schoolname
						.length() : schoolname.indexOf("國"));

		logger.debug(s);
		return s;
	}

	/**
	 * Takes the text between the first "(" and the first ")", e.g. "北區(404)" gives "404". A string
	 * without ")" throws StringIndexOutOfBoundsException.
	 */
	private String getCode(String item) {
		final int prefix = item.indexOf("(");
		final int postfix = item.indexOf(")");
		return item.substring(prefix + 1, postfix);
	}

	// Enables the tabs once a card is found in the reader
	private void checkCard() {
		activityIndicator.setActive(true);

		final CheckCardTask task = new CheckCardTask();

		final TaskListener<Integer> tasklistener = new TaskListener<Integer>() {

			@Override
			public void executeFailed(Task<Integer> task) {
				// On failure, only the alert is shown, and the tabs stay disabled.
				Alert.alert(MessageType.ERROR, "無法找到讀卡機", XMLUpload.this);
			}

			@Override
			public void taskExecuted(Task<Integer> task) {
				final int result = task.getResult();
				// Only 2 stops the indicator and unlocks the tabs. Results 0, 1 and 3 show the
				// reader alert, and any other value does nothing.
				switch (result) {
				case 0:
				case 1:
				case 3:
					Alert.alert(MessageType.ERROR, "讀卡機讀取錯誤，請確定已插入XCA卡片",
							XMLUpload.this);
					break;
				case 2:
					activityIndicator.setActive(false);
					tabPane.setEnabled(true);
				}
			}

		};
		task.execute(new TaskAdapter(tasklistener));
	}

	private static String doQueryXCASerial(String schoolid, String schoolname) {
		// Each call builds a new service and port and blocks until the SOAP reply. From the upload
		// callback this runs on the UI thread, so the window waits for the reply.
		org.tcedu.Xcaexchange_Service service = new org.tcedu.Xcaexchange_Service();
		org.tcedu.Xcaexchange port = service.getXcaexchangePort();
		return port.doQueryXCASerial(schoolid, schoolname);
	}

	/**
	 * Sends the six encrypted or signed values with both school codes and the target XCA serial in
	 * one call. The returned int is read by the caller, where 1 means success.
	 */
	private static int doUploadEncXML(String fromschoolid, String toschoolid,
			String encstname, String encstpid, String encstbirthday,
			String encaeskey, String encxml, String encsignxml,
			String toschoolxcasn) {
		org.tcedu.Xcaexchange_Service service = new org.tcedu.Xcaexchange_Service();
		org.tcedu.Xcaexchange port = service.getXcaexchangePort();
		return port.doUploadEncXML(fromschoolid, toschoolid, encstname,
				encstpid, encstbirthday, encaeskey, encxml, encsignxml,
				toschoolxcasn);
	}

	/**
	 * Returns the in-school's encryption certificate serial. The caller treats an empty string as
	 * "no certificate uploaded", and CertFromWeb fetches the certificate by this serial.
	 */
	private static String doQueryCryptCertSerial(String schoolid,
			String schoolname) {
		org.tcedu.Xcaexchange_Service service = new org.tcedu.Xcaexchange_Service();
		org.tcedu.Xcaexchange port = service.getXcaexchangePort();
		return port.doQueryCryptCertSerial(schoolid, schoolname);
	}

}
