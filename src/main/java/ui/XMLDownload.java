/*
 * Runs a Pivot window that imports a transferring student's exchange XML record and manages the
 * XCA card used to sign requests. initialize binds the components, keeps the tabs and lower inputs
 * disabled, registers the listeners, and starts two async tasks: one opens the local database and
 * one checks the card reader. setPara must run after initialize, because it writes into the bound
 * labels, and before any query, because the tasks read the student fields it parses. Choosing a
 * school through the city, district, type and school list buttons enables the PIN input, typing
 * enables the query, a successful query enables import, and import posts the decrypted XML to
 * targetpage. The listeners share state through fields, chiefly _exchangedata, out_school_eduno
 * and pincode.
 */
package ui;

import certutil.Utils;

import java.net.URL;
import java.security.cert.X509Certificate;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.List;

import key.ExchangeDataTypes;

import org.apache.log4j.Logger;
import org.apache.pivot.beans.Bindable;
import org.apache.pivot.collections.ArrayList;
import org.apache.pivot.collections.Map;
import org.apache.pivot.util.Resources;
import org.apache.pivot.util.concurrent.Task;
import org.apache.pivot.util.concurrent.TaskListener;
import org.apache.pivot.wtk.ActivityIndicator;
import org.apache.pivot.wtk.Alert;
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
import org.apache.pivot.wtk.content.ButtonDataRenderer;

import sfs3.exchangedata;

import tasks.CheckCardTask;
import tasks.PHPEncryptedTask;
import tasks.QueryXCAInfoTask;
import tasks.ReadCardTask;
import tasks.SFS3DecryptedAutoPullBackTask;
import tasks.regXCATask;

import tw.com.chttl.CertUtil;
import tw.com.chttl.Token;

/**
 * Pivot calls initialize once the markup is loaded, and every component field below stays null
 * until then.
 */
public class XMLDownload extends Window implements Bindable {

    private static final Logger logger = Logger.getLogger(XMLDownload.class);
    private ActivityIndicator activityIndicator = null;
    private TabPane tabPane = null;
    private Label lblstud_id = null;
    private Label lblstud_name = null;
    private Label lblstud_pid = null;
    private Label lblstud_birthday = null;
    private Label lblstud_in_class = null;
    private Label lblin_school_eduno = null;
    private Label lblout_school_info = null;
    private ListButton lbCity = null;
    private ListButton lbDistrict = null;
    private ListButton lbType = null;
    private ListButton lbSchool = null;
    private PushButton btnQueryXML = null;
    private TextInput txtPIN = null;
    private PushButton btnImport = null;
    /**
     * Updated from txtPIN on each text insert and again when the query button is pressed, so it
     * holds the PIN sent with the last query.
     */
    private String pincode;
    private List<exchangedata> aryExchangeData;
    /**
     * Result of the last query. Import reads its decrypted XML, and the import button is enabled
     * only in the success branch after this field is assigned.
     */
    private exchangedata _exchangedata;
    private exchangedata coorespondExchangeData;
    /**
     * Import counts as successful when this text appears anywhere in the response body.
     */
    private final String importSuccess = "Applet Import Success!";
    /**
     * sessionid, useragent and targetpage are set from outside through the setters and are handed
     * unchanged to PHPEncryptedTask on import.
     */
    private String sessionid;
    private String useragent;
    private String targetpage;
    /**
     * The student fields from here on are filled by setPara from one semicolon-separated record.
     */
    private String stud_id;
    private String stud_name;
    private String stud_pid;
    private String stud_birthday;
    private String stud_in_class;
    private String out_school_info;
    private String stud_out_school;
    private String stud_out_city;
    private String out_school_eduno;
    /**
     * First dash-separated part of out_school_info at first. It is replaced by the code of the
     * school picked in lbSchool, and that replaced value is what the query sends.
     */
    private String in_school_eduno;
    private String in_school_name;
    /**
     * Null until the connectDerby task finishes. The list queries run only from that callback or
     * from listeners it registers, so they see the connection set.
     */
    private Connection derbyConnection = null;
    private PushButton btnReadXCA = null;
    private PushButton btnEnroll = null;
    private PushButton btnViewRegXCA = null;

    @Override
    public void initialize(Map<String, Object> namespace, URL location, Resources resources) {
        activityIndicator = (ActivityIndicator) namespace.get("activityIndicator");
        tabPane = (TabPane) namespace.get("tabPane");
        // The tabs stay disabled until checkCard receives result 2.
        tabPane.setEnabled(false);
        lblstud_id = (Label) namespace.get("stud_id");
        lblstud_name = (Label) namespace.get("stud_name");
        lblstud_pid = (Label) namespace.get("stud_pid");
        lblstud_birthday = (Label) namespace.get("stud_birthday");
        lblstud_in_class = (Label) namespace.get("stud_in_class");
        lblin_school_eduno = (Label) namespace.get("in_school_eduno");
        lblout_school_info = (Label) namespace.get("out_school_info");
        lbCity = (ListButton) namespace.get("lbCity");
        lbDistrict = (ListButton) namespace.get("lbDistrict");
        lbType = (ListButton) namespace.get("lbType");
        lbSchool = (ListButton) namespace.get("lbSchool");
        // Each lower list button is enabled only once the one above it has a non-null selection.
        lbDistrict.setEnabled(false);
        lbType.setEnabled(false);
        lbSchool.setEnabled(false);
        btnReadXCA = (PushButton) namespace.get("btnReadXCA");
        btnEnroll = (PushButton) namespace.get("btnEnroll");
        btnViewRegXCA = (PushButton) namespace.get("btnViewRegXCA");
        class buttonDataWrap extends ButtonDataRenderer {

            public buttonDataWrap() {
                label.getStyles().put("wrapText", Boolean.TRUE);
            }
            // use this renderer to wrap the text in button
        }
        // The wrapping renderer lets long button captions break across lines.
        btnQueryXML = (PushButton) namespace.get("btnQueryXML");
        btnQueryXML.setDataRenderer(new buttonDataWrap());
        // Enabled by the first text inserted into txtPIN.
        btnQueryXML.setEnabled(false);
        txtPIN = (TextInput) namespace.get("txtPIN");
        txtPIN.setPassword(true);
        // The PIN input is masked, and it is enabled only after a school is chosen in lbSchool.
        txtPIN.setEnabled(false);
        btnImport = (PushButton) namespace.get("btnImport");
        btnImport.setDataRenderer(new buttonDataWrap());
        // Enabled only when a query returns a value outside the three failure texts.
        btnImport.setEnabled(false);
        
        btnQueryXML.getButtonPressListeners().add(new ButtonPressListener() {

            @Override
            public void buttonPressed(Button button) {
                // An empty PIN starts no task, shows a warning and returns focus to the input.
                if (!txtPIN.getText().isEmpty()) {
                    // Disabled while the query runs, so a second press cannot start another task.
                    // Each failure path turns it back on, and success enables import instead.
                    btnQueryXML.setEnabled(false);
                    activityIndicator.setActive(true);
                    pincode = txtPIN.getText();
                    // Both school codes and the student identity come from setPara, except that
                    // out_school_eduno may have been replaced by the lbSchool selection.
                    SFS3DecryptedAutoPullBackTask task = new SFS3DecryptedAutoPullBackTask(in_school_eduno, out_school_eduno, pincode, stud_name, stud_pid, stud_birthday);
                    TaskListener<exchangedata> tasklistener = new TaskListener<exchangedata>() {

                        @Override
                        public void taskExecuted(Task<exchangedata> task) {
                            // Stored before the status is inspected, so a later import uses this
                            // result.
                            _exchangedata = task.getResult();
                            String aes = _exchangedata.getDecryptedData().get(ExchangeDataTypes.AESKEY);
                            // The AESKEY entry doubles as a status. The three Utils texts below mean
                            // failure, and any other value counts as success and enables import.
                            switch(aes){
                                case Utils.PIN_ERROR:
                                     Alert.alert(MessageType.ERROR, "PIN碼輸入錯誤！\r\n您輸入的是[" + pincode + "]", XMLDownload.this);
                                     btnQueryXML.setEnabled(true);
                                     txtPIN.requestFocus();
                                break;
                                case Utils.EMPTY_RECORD:
                                     Alert.alert(MessageType.ERROR, "轉出校尚未上傳\r\n學籍交換XML檔案", XMLDownload.this);
                                     btnQueryXML.setEnabled(true);
                                break;
                                case Utils.AES_KEY_ERROR:
                                     Alert.alert(MessageType.WARNING, "您註記的轉學資料和學籍\r\n交換XML檔案內容不同", XMLDownload.this);
                                     btnQueryXML.setEnabled(true);
                                break;
                                default:
                                     Alert.alert(MessageType.INFO, "學籍交換XML檔案查詢成功", XMLDownload.this);
                                     btnImport.setEnabled(true);
                            }
                            // Reached after any of the four branches, so the indicator stops
                            // whatever the status.
                            activityIndicator.setActive(false);
                        }

                        @Override
                        public void executeFailed(Task<exchangedata> task) {
                            activityIndicator.setActive(false);
                            btnQueryXML.setEnabled(true);
                            Alert.alert(MessageType.ERROR, "學籍交換XML檔案查詢失敗", XMLDownload.this);
                        }
                    };

                    task.execute(new TaskAdapter(tasklistener));
                } else {
                    Alert.alert(MessageType.WARNING, "請輸入PIN碼", XMLDownload.this);
                    txtPIN.requestFocus();
                }
            }
        });
        // Only insertions are handled. Deleting text leaves the button enabled, but the press
        // handler rereads the text and rejects an empty PIN.
        txtPIN.getTextInputContentListeners().add(new TextInputContentListener.Adapter() {

            @Override
            public void textInserted(TextInput textInput, int index, int count) {
                btnQueryXML.setEnabled(true);
                pincode = txtPIN.getText();
                // Only the PIN length is logged, not the PIN itself.
                logger.debug("PIN CODE length : " + pincode.length());
            }
        });
        btnImport.getButtonPressListeners().add(new ButtonPressListener() {

            @Override
            public void buttonPressed(Button button) {
                activityIndicator.setActive(true);
                logger.debug("從SOAP取得並解密的XML :\n" + _exchangedata.getDescryptedXML());
                // The three setter values must be set before import. The XML comes from the last
                // successful query.
                PHPEncryptedTask task = new PHPEncryptedTask(getTargetpage(), getSessionid(), getUseragent(), _exchangedata.getDescryptedXML());
                TaskListener<String> tasklistener = new TaskListener<String>() {

                    @Override
                    public void taskExecuted(Task<String> task) {
                        String result = task.getResult();
                        logger.debug("上傳XML至SFS3結果 :\n" + result);
                        // Any response without importSuccess, including an error page, gives the
                        // failure alert.
                        if (result.contains(importSuccess)) {
                            Alert.alert(MessageType.INFO, "成功匯入學籍交換XML檔案", XMLDownload.this);

                        } else {
                            Alert.alert(MessageType.ERROR, "無法匯入學籍交換XML檔案", XMLDownload.this);
                        }
                        activityIndicator.setActive(false);
                    }

                    @Override
                    public void executeFailed(Task<String> task) {
                        activityIndicator.setActive(false);
                        Alert.alert(MessageType.ERROR, "無法正確將XML檔匯入至SFS3", XMLDownload.this);
                    }
                };
                // The import button stays enabled afterwards, so the same XML can be posted again.
                task.execute(new TaskAdapter(tasklistener));
            }
        });
        btnReadXCA.getButtonPressListeners().add(new ButtonPressListener() {

            @Override
            public void buttonPressed(Button button) {
                activityIndicator.setActive(true);
                // The resulting map is keyed by Token ids. showCertInfo reads only the
                // Token.ID_SIGN entry.
                ReadCardTask task = new ReadCardTask();
                TaskListener<Map<Integer, X509Certificate>> tasklistener = new TaskListener<Map<Integer, X509Certificate>>() {

                    @Override
                    public void taskExecuted(Task<Map<Integer, X509Certificate>> task) {
                        activityIndicator.setActive(false);
                        Map<Integer, X509Certificate> result = task.getResult();
                        Alert.alert(MessageType.INFO, showCertInfo(result), XMLDownload.this);
                    }

                    @Override
                    public void executeFailed(Task<Map<Integer, X509Certificate>> task) {
                        // A failed read only stops the indicator and shows no alert.
                        activityIndicator.setActive(false);
                    }
                };
                task.execute(new TaskAdapter(tasklistener));
            }
        });
        btnEnroll.getButtonPressListeners().add(new ButtonPressListener() {

            @Override
            public void buttonPressed(Button button) {
                activityIndicator.setActive(true);
                logger.debug("註冊XCA憑證卡片序號 : " + in_school_eduno);
                // Enrollment uses in_school_eduno, which setPara parses out of the parentheses in
                // its seventh field.
                regXCATask task = new regXCATask(in_school_eduno);
                TaskListener<Boolean> tasklistener = new TaskListener<Boolean>() {

                    @Override
                    public void taskExecuted(Task<Boolean> task) {
                        activityIndicator.setActive(false);
                        Boolean result = task.getResult();
                        // The result is unboxed here, so a null result would throw a
                        // NullPointerException.
                        if (result) {
                            Alert.alert(MessageType.INFO, "註冊XCA憑證成功", XMLDownload.this);
                        } else {
                            Alert.alert(MessageType.INFO, "註冊XCA憑證失敗", XMLDownload.this);
                        }
                    }

                    @Override
                    public void executeFailed(Task<Boolean> task) {
                        activityIndicator.setActive(false);
                    }
                };
                task.execute(new TaskAdapter(tasklistener));
            }
        });
        btnViewRegXCA.getButtonPressListeners().add(new ButtonPressListener() {

            @Override
            public void buttonPressed(Button button) {
                activityIndicator.setActive(true);
                // Both values come from the seventh setPara field: the code inside the last
                // parentheses and the text before them.
                QueryXCAInfoTask task = new QueryXCAInfoTask(in_school_eduno, in_school_name);
                TaskListener tasklistener = new TaskListener<String>() {

                    @Override
                    public void taskExecuted(Task<String> task) {
                        String result = task.getResult();
                        Alert.alert(MessageType.INFO, result, XMLDownload.this);
                        activityIndicator.setActive(false);
                    }

                    @Override
                    public void executeFailed(Task<String> task) {
                        activityIndicator.setActive(false);
                        Alert.alert(MessageType.ERROR, "線上查詢XCA憑證資訊失敗", XMLDownload.this);
                    }
                };
                task.execute(new TaskAdapter(tasklistener));
            }
        });
        // Turns off Pivot's check that components are touched only on the UI thread; connectDerby
        // passes its listener to execute through a TaskAdapter, so its callback fills and wires the
        // list buttons on the UI thread.
        Container.setEventDispatchThreadChecker(null);
        // Both tasks run asynchronously and share activityIndicator. Which one finishes first is
        // not fixed by this code.
        connectDerby();
        checkCard();
    }

    private void connectDerby() {
        tasks.connectDerby task = new tasks.connectDerby();
        activityIndicator.setActive(true);
        TaskListener<Connection> tasklistener = new TaskListener<Connection>() {

            @Override
            public void taskExecuted(Task<Connection> task) {
                // Stored before getCityList runs, because every list query reads this field.
                derbyConnection = task.getResult();
                // The city list is loaded once. The cascade listeners are attached only after
                // that.
                lbCity.setListData(getCityList());
                lbCity.getListButtonSelectionListeners().add(new ListButtonSelectionListener() {

                    @Override
                    public void selectedItemChanged(ListButton lb, Object ps) {
                        Object selectedItem = lb.getSelectedItem();
                        // A null selection changes nothing, so the lower lists keep their previous
                        // data.
                        if (selectedItem != null) {
                            lbDistrict.setEnabled(true);
                            // District items have the form "district(zipcode)", and getCode later
                            // takes the zipcode from them.
                            lbDistrict.setListData(getDistrictList((String) selectedItem));
                        }
                    }

                    @Override
                    public void selectedIndexChanged(ListButton lb, int i) {

                    }
                });
                lbDistrict.getListButtonSelectionListeners().add(new ListButtonSelectionListener() {

                    @Override
                    public void selectedItemChanged(ListButton lb, Object ps) {
                        Object selectedItem = lb.getSelectedItem();
                        if (selectedItem != null) {
                            lbType.setEnabled(true);
                            logger.debug(selectedItem);
                            // The district item's zipcode is the zip key: a district item "D(100)"
                            // gives "100" to getTypeList.
                            lbType.setListData(getTypeList((String) lbCity.getSelectedItem(), getCode((String) selectedItem)));
                        }
                    }

                    @Override
                    public void selectedIndexChanged(ListButton lb, int i) {
                    }
                });
                lbType.getListButtonSelectionListeners().add(new ListButtonSelectionListener() {

                    @Override
                    public void selectedItemChanged(ListButton lb, Object ps) {
                        Object selectedItem = lb.getSelectedItem();
                        if (selectedItem != null) {
                            lbSchool.setEnabled(true);
                            // The school query is keyed by city, the chosen type and the district
                            // zipcode, all read from the current selections.
                            lbSchool.setListData(getSchoolList(
                                    (String) lbCity.getSelectedItem(), (String) selectedItem, getCode((String) lbDistrict.getSelectedItem())));
                        }
                    }

                    @Override
                    public void selectedIndexChanged(ListButton lb, int i) {
                    }
                });
                lbSchool.getListButtonSelectionListeners().add(new ListButtonSelectionListener() {

                    @Override
                    public void selectedItemChanged(ListButton lb, Object ps) {
                        if (lb.getSelectedItem() != null) {
                            // Both selection callbacks run the same check on the current item.
                            checkOutSchoolName((String) lb.getSelectedItem());
                        }
                    }

                    @Override
                    public void selectedIndexChanged(ListButton lb, int i) {
                        if (lb.getSelectedItem() != null) {
                            checkOutSchoolName((String) lb.getSelectedItem());
                        }
                    }

                    // Compares the chosen school's code with the first dash part of
                    // out_school_info. A mismatch only warns, and the choice is accepted either
                    // way. For example, "A(123456)" against "654321-C-B" warns, then sets
                    // out_school_eduno to "123456" and enables the PIN input.
                    private void checkOutSchoolName(String in) {
                        logger.debug("SFS傳來之原就讀學校名稱 : " + stud_out_school);
                        logger.debug("SFS傳來之原就讀學校縣市 : " + stud_out_city);
                        logger.debug("SFS傳來之原就讀學校代碼 : " + out_school_eduno);
                        // School items always come from getSchoolList as "name(id)", so
                        // indexOf("(") finds a parenthesis here.
                        logger.debug("Applet選擇之學校名稱 : " + in.substring(0, in.indexOf("(")));
                        logger.debug("Applet選擇之學校代碼 : " + getCode(in));
                        // out_school_info is set only by setPara. Without that call it is null and
                        // this line throws.
                        if (!getCode(in).equals(out_school_info.split("-")[0].trim())) {
                            Alert.alert(MessageType.WARNING, "學務系統中註記之原就讀學校代碼\n和交換平台的記錄不同，您可以繼\n續匯入並且後續再進行修正！", XMLDownload.this);
                        }
                        out_school_eduno = getCode(in);
                        txtPIN.setEnabled(true);
                    }
                });
            }

            @Override
            public void executeFailed(Task<Connection> task) {
                activityIndicator.setActive(false);
                // Thrown on the UI thread after initialize has returned, so it does not reach
                // initialize's caller.
                throw new RuntimeException("無法載入Derby Database");
            }
        };
        // Passed through a TaskAdapter, so taskExecuted and executeFailed run on the UI thread.
        task.execute(new TaskAdapter(tasklistener));
    }

    /**
     * Finds the longest common substring, ignoring case, with a dynamic table, and returns it in
     * lower case. It returns "" if either input is null or empty. For a tie in length, the first
     * run found is kept, because only a strictly longer run replaces it.
     */
    private String longestSubstring(String s1, String s2) {
        StringBuilder sb = new StringBuilder();
        if (s1 == null || s1.isEmpty() || s2 == null || s2.isEmpty()) {
            return "";
        }

        s1 = s1.toLowerCase();
        s2 = s2.toLowerCase();
        // num[i][j] is the length of the common run ending at s1[i] and s2[j]. Memory grows with
        // the product of the two lengths.
        int[][] num = new int[s1.length()][s2.length()];
        int maxlen = 0;
        int lastSubsBegin = 0;

        for (int i = 0; i < s1.length(); i++) {
            for (int j = 0; j < s2.length(); j++) {
                if (s1.charAt(i) == s2.charAt(j)) {
                    // The first row and column have no diagonal cell before them, so a match there
                    // starts a run of 1.
                    if ((i == 0) || (j == 0)) {
                        num[i][j] = 1;
                    } else {
                        num[i][j] = 1 + num[i - 1][j - 1];
                    }
                    if (num[i][j] > maxlen) {
                        maxlen = num[i][j];
                        // For s1 "Abcd" and s2 "xbcy", the match at i=1 starts a run at 1 and sb
                        // becomes "b". At i=2 the run still starts at 1, so 'c' is appended and
                        // the result is "bc".
                        int thisSubsBegin = i - num[i][j] + 1;
                        if (lastSubsBegin == thisSubsBegin) {//if the current LCS is the same as the last time this block ran
                            sb.append(s1.charAt(i));
                        } else //this block resets the string builder if a different LCS is found
                        {
                            lastSubsBegin = thisSubsBegin;
                            sb = new StringBuilder();
                            sb.append(s1.substring(lastSubsBegin, i + 1));
                        }
                    }
                }
            }
        }
        return sb.toString();
    }

    /**
     * Returns the text between the first "(" and the first ")": "X(100)" gives "100". With no ")"
     * the end index is -1 and substring throws StringIndexOutOfBoundsException.
     */
    private String getCode(String school) {
        int prefix = school.indexOf("(");
        int postfix = school.indexOf(")");
        return school.substring(prefix + 1, postfix);
    }

    /**
     * Lists the distinct cities found in the school table. A failure is logged, and whatever rows
     * were read before it are returned.
     */
    private org.apache.pivot.collections.List<String> getCityList() {
        org.apache.pivot.collections.List<String> list = new ArrayList<String>();
        try {
            Statement stmt = derbyConnection.createStatement();
            ResultSet result = stmt.executeQuery("select distinct city from school");
            while (result.next()) {
                list.add(result.getString(1));
            }
            stmt.close();
        } catch (Exception ex) {
            logger.error(ex);
        } finally {
            // A return inside finally discards any exception from try or catch, so callers always
            // receive a list, possibly empty.
            return list;
        }
    }

    private org.apache.pivot.collections.List<String> getDistrictList(String city) {
        org.apache.pivot.collections.List<String> list = new ArrayList<String>();
        try {
            String sql = "select district,zipcode from zip where city = ?";
            PreparedStatement stmt = derbyConnection.prepareStatement(sql);
            stmt.setString(1, city);
            ResultSet result = stmt.executeQuery();
            while (result.next()) {
                String d = result.getString(1);
                // The zipcode is trimmed before it is wrapped, so getCode later yields it without
                // surrounding spaces.
                String z = result.getString(2).trim();
                // Row ("D", "100") becomes "D(100)".
                list.add(d.concat("(").concat(z).concat(")"));
            }
            stmt.close();
        } catch (Exception ex) {
            logger.error(ex);
        } finally {
            return list;
        }
    }

    private org.apache.pivot.collections.List<String> getTypeList(String city, String zip) {
        org.apache.pivot.collections.List<String> list = new ArrayList<String>();
        try {
            String sql = "select distinct schooltype from school where city = ? and zip = ?";
            PreparedStatement stmt = derbyConnection.prepareStatement(sql);
            stmt.setString(1, city);
            stmt.setString(2, zip);
            ResultSet result = stmt.executeQuery();
            while (result.next()) {
                String s = result.getString(1);
                // Empty school types are left out. A null value would throw, be logged, and end
                // the list early.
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

    private org.apache.pivot.collections.List<String> getSchoolList(String city, String type, String zip) {
        org.apache.pivot.collections.List<String> list = new ArrayList<String>();
        try {
            String sql = "select id,name from school where city = ? and schooltype = ? and zip = ?";
            PreparedStatement stmt = derbyConnection.prepareStatement(sql);
            stmt.setString(1, city);
            stmt.setString(2, type);
            stmt.setString(3, zip);
            ResultSet result = stmt.executeQuery();
            while (result.next()) {
                String id = result.getString(1);
                String name = result.getString(2);
                // Row ("123456", "A") becomes "A(123456)". getCode takes the id from it, and
                // checkOutSchoolName takes the name.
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
     * Only result 2 stops the indicator and enables the tabs. Results 0, 1 and 3 show the same
     * reader error, and any other value does nothing.
     */
    private void checkCard() {
        activityIndicator.setActive(true);
        CheckCardTask task = new CheckCardTask();
        TaskListener<Integer> tasklistener = new TaskListener<Integer>() {

            @Override
            public void taskExecuted(Task<Integer> task) {
                int result = task.getResult();
                switch (result) {
                    case 1:
                        Alert.alert(MessageType.ERROR, "讀卡機讀取錯誤，請確定已插入XCA卡片", XMLDownload.this);
                        break;
                    case 2:
                        activityIndicator.setActive(false);
                        tabPane.setEnabled(true);
                        break;
                    case 3:
                        Alert.alert(MessageType.ERROR, "讀卡機讀取錯誤，請確定已插入XCA卡片", XMLDownload.this);
                        break;
                    case 0:
                        Alert.alert(MessageType.ERROR, "讀卡機讀取錯誤，請確定已插入XCA卡片", XMLDownload.this);
                        break;
                }
            }

            @Override
            public void executeFailed(Task<Integer> task) {
                // A failed check shows an alert and leaves the tabs disabled.
                Alert.alert(MessageType.ERROR, "無法找到讀卡機", XMLDownload.this);

            }
        };

        task.execute(new TaskAdapter(tasklistener));
    }

    /**
     * True only when all three arguments equal the stored student fields. A null argument throws,
     * because equals is called on the argument.
     */
    private boolean checkDataEqual(String name, String pid, String birthday) {
        return (name.equals(stud_name) && pid.equals(stud_pid) && birthday.equals(stud_birthday));
    }

    /**
     * Each empty or null part raises its own warning, so up to three alerts can appear. Nothing
     * else is blocked.
     */
    private void checkInFormComplete() {
        if (out_school_eduno == null || out_school_eduno.isEmpty()) {
            Alert.alert(MessageType.WARNING, "原就讀學校教育部代碼沒有填", XMLDownload.this);
        }
        if (stud_out_city == null || stud_out_city.isEmpty()) {
            Alert.alert(MessageType.WARNING, "原就讀學校所屬縣市沒有填", XMLDownload.this);
        }
        if (stud_out_school == null || stud_out_school.isEmpty()) {
            Alert.alert(MessageType.WARNING, "原就讀學校名稱沒有填", XMLDownload.this);
        }
    }

    public String getSessionid() {
        return sessionid;
    }

    public void setSessionid(String sessionid) {
        this.sessionid = sessionid;
    }

    public String getUseragent() {
        return useragent;
    }

    public void setUseragent(String useragent) {
        this.useragent = useragent;
    }

    public String getTargetpage() {
        return targetpage;
    }

    public void setTargetpage(String targetpage) {
        this.targetpage = targetpage;
    }

    /**
     * Expects at least seven parts: "id;name;pid;birthday;class;eduno-city-school;name(code)".
     * Fewer parts throw ArrayIndexOutOfBoundsException. For example, "S;N;P;B;C;123-T-K;H(456)"
     * sets out_school_eduno "123", stud_out_city "T", stud_out_school "K", in_school_eduno "456"
     * and in_school_name "H".
     */
    public void setPara(String sn) {
        String[] s = sn.split(";");
        stud_id = s[0];
        stud_name = s[1];
        stud_pid = s[2];
        stud_birthday = s[3];
        stud_in_class = s[4];
        // Missing dash parts fall back to "" through the catches below, and checkInFormComplete
        // then warns about each one.
        String[] ary_out_school_info = s[5].split("-");
        out_school_info = s[5];
        try {
            out_school_eduno = ary_out_school_info[0].trim();
        } catch (ArrayIndexOutOfBoundsException e) {
            out_school_eduno = "";
        }
        try {
            stud_out_city = ary_out_school_info[1].trim();
        } catch (ArrayIndexOutOfBoundsException e) {
            stud_out_city = "";
        }
        try {
            stud_out_school = ary_out_school_info[2].trim();
        } catch (ArrayIndexOutOfBoundsException e) {
            stud_out_school = "";
        }
        // lastIndexOf lets the name itself contain parentheses: "A(B)(789)" gives code "789" and
        // name "A(B)".
        in_school_eduno = s[6].substring(s[6].lastIndexOf("(") + 1, s[6].lastIndexOf(")"));
        in_school_name = s[6].substring(0, s[6].lastIndexOf("("));
        logger.debug("轉出校短稱:" + in_school_name + ";代碼:" + in_school_eduno);
        initReview();
        checkInFormComplete();
    }

    /**
     * Writes the fields parsed by setPara into the bound labels, so initialize must have run
     * first.
     */
    private void initReview() {
        lblstud_name.setText(stud_name);
        lblstud_id.setText(stud_id);
        lblstud_pid.setText(stud_pid);
        lblstud_birthday.setText(stud_birthday);
        lblstud_in_class.setText(stud_in_class);
        lblin_school_eduno.setText(in_school_eduno);
        lblout_school_info.setText(out_school_info);
    }

    /**
     * Builds the alert text from the signing certificate only. The serial number is shown in
     * upper-case hex, so 255 appears as "FF". A map without a Token.ID_SIGN entry makes signcert
     * null, and the first call on it throws.
     */
    private String showCertInfo(Map<Integer, X509Certificate> certs) {
        StringBuilder sb = new StringBuilder();
        X509Certificate signcert = certs.get(Token.ID_SIGN);
        sb.append("== 簽章XCA憑證 ==");
        sb.append("\r\n");
        sb.append("序號 : " + signcert.getSerialNumber().toString(16).toUpperCase());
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
        return sb.toString();
    }

    /**
     * Takes the first three comma-separated DN parts as school name, district and city, keeping
     * the text after "=". "CN=X國小,OU=D,O=C" gives "學校全銜 : X國小;D;C;國小", and a school name without
     * "國" an empty last field. Fewer than three parts throw. Commas inside a value shift the fields.
     */
    private String parseDN(String dn) {
        String[] dns = dn.split(",");
        String schoolname = dns[0];
        String district = dns[1];
        String city = dns[2];
        String s = "學校全銜 : " + schoolname.substring(schoolname.indexOf("=") + 1) + ";"
                + district.substring(district.indexOf("=") + 1) + ";"
                + city.substring(city.indexOf("=") + 1) + ";"
                + schoolname.substring(schoolname.indexOf("國") < 0 ? schoolname.length() : schoolname.indexOf("國"));
        logger.debug(s);
        return s;
    }
}
