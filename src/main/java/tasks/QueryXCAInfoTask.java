/*
 * Queries XCA certificate information for one school as an Apache Pivot background task. execute
 * passes the school id and name given to the constructor to doQueryXCAInfo, logs the returned text
 * at debug level and returns it unchanged.
 */
package tasks;

import org.apache.log4j.Logger;
import org.apache.pivot.util.concurrent.Task;
import org.apache.pivot.util.concurrent.TaskExecutionException;
import org.tcedu.Xcaexchange;
import org.tcedu.Xcaexchange_Service;

public class QueryXCAInfoTask extends Task<String> {

	private static final Logger logger = Logger.getLogger(QueryXCAInfoTask.class);
	
	private final String schoolid;
	private final String schoolname;
	
	public QueryXCAInfoTask(String schoolid, String schoolname){
		this.schoolid = schoolid;
		this.schoolname = schoolname;
	}

	@Override
	public String execute() throws TaskExecutionException {

		String result = doQueryXCAInfo(schoolid, schoolname);
		logger.debug("線上查詢XCA憑證資訊結果\n" + result);
		return result;
	}

	/**
	 * Creates a new Xcaexchange_Service and port on each call, so no client is kept between runs,
	 * and returns the port's reply as is.
	 */
	private static String doQueryXCAInfo(java.lang.String schoolid, java.lang.String schoolname) {
		Xcaexchange_Service service = new Xcaexchange_Service();
		Xcaexchange port = service.getXcaexchangePort();
		return port.doQueryXCAInfo(schoolid, schoolname);
	}
}
