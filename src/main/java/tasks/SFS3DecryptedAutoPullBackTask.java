package tasks;

import certutil.AESUtil;
import certutil.DecryptFromXCA;
import certutil.Utils;

import java.security.AccessController;
import java.security.GeneralSecurityException;
import java.util.List;

import key.ExchangeKey;

import org.apache.log4j.Logger;
import org.apache.pivot.util.concurrent.Task;
import org.apache.pivot.util.concurrent.TaskExecutionException;
import org.tcedu.Xcaexchange;
import org.tcedu.Xcaexchange_Service;

import sfs3.exchangedata;

/**
 * Pulls back the records that the out-school sent to the in-school and opens, with this card, the
 * one whose name, pid and birthday are the student's. Where none can be opened, the AES key of the
 * result is the certutil.Utils text telling why.
 */
public class SFS3DecryptedAutoPullBackTask extends Task<exchangedata> {

	private static final Logger logger = Logger.getLogger(SFS3DecryptedAutoPullBackTask.class);

	private final String inschoolid;
	private final String outschoolid;
	private final String pin;
	private final String name;
	private final String pid;
	private final String birthday;

	public SFS3DecryptedAutoPullBackTask(String inschoolid, String outschoolid, String pin, String name, String pid, String birthday) {
		this.inschoolid = inschoolid;
		this.outschoolid = outschoolid;
		this.pin = pin;
		this.name = name;
		this.pid = pid;
		this.birthday = birthday;
	}

	@Override
	public exchangedata execute() throws TaskExecutionException {
		final Xcaexchange port = new Xcaexchange_Service().getXcaexchangePort();
		final List<String> records = port.doPullBackEncXML(outschoolid, inschoolid);
		logger.debug("轉出校上傳筆數 : " + records.size());
		if (records.isEmpty())
			return new exchangedata(Utils.EMPTY_RECORD, null);

		try {
			for (String record : records) {
				// encstname;encstpid;encstbirthday;encaeskey;encxml
				final String[] f = record.split(";");
				final String aeskey = AccessController.doPrivileged(new DecryptFromXCA(pin, f[3]));
				if (aeskey == null)
					return new exchangedata(Utils.PIN_ERROR, null);
				if (name.equals(AESUtil.decrypt(f[0], aeskey)) && pid.equals(AESUtil.decrypt(f[1], aeskey))
						&& birthday.equals(AESUtil.decrypt(f[2], aeskey)))
					return new exchangedata(aeskey, ExchangeKey.generateDecryptedXML(f[4], aeskey.getBytes()));
			}
		} catch (GeneralSecurityException ex) {
			throw new TaskExecutionException(ex);
		}
		return new exchangedata(Utils.AES_KEY_ERROR, null);
	}
}
