/*
 * Holds three shared string constants for pin, AES key and empty-record messages.
 */
package certutil;

public class Utils {
	
	public static final String PIN_ERROR = "pin error";
	public static final String AES_KEY_ERROR = "no aes key";
	public static final String EMPTY_RECORD = "empty record";
}
