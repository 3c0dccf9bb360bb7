package tasks;

import org.apache.pivot.util.concurrent.Task;
import org.apache.pivot.util.concurrent.TaskExecutionException;

import tw.com.chttl.Token;

/**
 * Checks the card reader: 2 when a readable card is in it, 0 when none is, 3 when the card can't
 * be read. Fails when there is no reader.
 */
public class CheckCardTask extends Task<Integer> {

	@Override
	public Integer execute() throws TaskExecutionException {
		try {
			return new Token().getStatus();
		} catch (IllegalStateException ex) {
			throw new TaskExecutionException(ex);
		}
	}
}
