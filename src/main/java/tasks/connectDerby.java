package tasks;

import java.sql.Connection;
import java.sql.DriverManager;

import org.apache.pivot.util.concurrent.Task;
import org.apache.pivot.util.concurrent.TaskExecutionException;

/**
 * Opens the embedded school database that ships on the classpath (tables school and zip of user
 * xca). Fails when it can't be opened.
 */
public class connectDerby extends Task<Connection> {

	private static final String derbyDriver = "org.apache.derby.jdbc.EmbeddedDriver";

	private static final String connectionString = "jdbc:derby:classpath:xcaexchange;user=xca";

	@Override
	public Connection execute() throws TaskExecutionException {
		try {
			Class.forName(derbyDriver);
			return DriverManager.getConnection(connectionString);
		} catch (Exception ex) {
			throw new TaskExecutionException(ex);
		}
	}
}
