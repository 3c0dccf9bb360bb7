/*
 * Runs SFS3EncryptedXML as an Apache Pivot background task and returns its result, a map keyed by
 * ExchangeKeyTypes. The constructor stores the URL, session id, user agent, currseme and the sts
 * list, and execute hands them all to that action.
 */
package tasks;

import java.security.AccessController;
import java.util.List;
import java.util.Map;

import key.ExchangeKeyTypes;

import org.apache.pivot.util.concurrent.Task;
import org.apache.pivot.util.concurrent.TaskExecutionException;

import sfs3.SFS3EncryptedXML;

public class SFS3EncryptedTask extends Task<Map<ExchangeKeyTypes,String>> {

	private List<String> sts;
	private String sessionid;
	private String currseme;
	private String useragent;
	private final String postUrl;
	
	public SFS3EncryptedTask(String url, String sessionid, String useragent, String currseme, List<String> sts){
		this.postUrl = url;
		this.sessionid = sessionid;
		this.currseme = currseme;
		this.sts = sts;
		this.useragent = useragent;
	}

	@Override
	public Map<ExchangeKeyTypes,String> execute() throws TaskExecutionException {

		// doPrivileged runs the action's run method with this code's own permissions, not those of
		// less-privileged callers on the stack, and returns its map directly.
		return AccessController.doPrivileged(new SFS3EncryptedXML(postUrl,sessionid,useragent,currseme,sts));
	}
}
