/*
 * Runs an encrypted XML post as an Apache Pivot background task. The constructor stores the URL,
 * session id, user agent and payload. execute passes them to a new PHPEncryptedXML, reads back its
 * response string, logs it at debug level and returns it.
 */
package tasks;

import org.apache.log4j.Logger;
import org.apache.pivot.util.concurrent.Task;
import org.apache.pivot.util.concurrent.TaskExecutionException;

import sfs3.PHPEncryptedXML;

public class PHPEncryptedTask extends Task<String> {

	private static final Logger logger = Logger.getLogger(PHPEncryptedTask.class);
	private final String sessionid;
	private final String useragent;
	private final String postUrl;
	private final String encxml;
	
	public PHPEncryptedTask(String url, String sessionid, String useragent, String encxml){
		this.postUrl = url;
		this.sessionid = sessionid;
		this.useragent = useragent;
		this.encxml = encxml;
	}

	@Override
	public String execute() throws TaskExecutionException {

		// The fields are final, so every execute call rebuilds the request from the same values.
		PHPEncryptedXML php = new PHPEncryptedXML(postUrl,sessionid,useragent,encxml);
		String phpresponse = php.getPhpresponse();
		logger.debug("非同步作業中 : "+ phpresponse);
		return phpresponse;
	}

}
