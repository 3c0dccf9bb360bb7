package certutil;

import java.security.PrivilegedAction;

import tw.com.chttl.Token;

/**
 * Reads the XCA card's serial.
 */
public class serialFromXCA implements PrivilegedAction<String> {

	@Override
	public String run() {
		return new Token().getSerial();
	}
}
