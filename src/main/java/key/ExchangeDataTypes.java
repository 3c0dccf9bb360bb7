package key;

/**
 * The parts of a record pulled back from the platform: AESKEY holds its AES key, or one of the
 * certutil.Utils texts when it could not be opened.
 */
public enum ExchangeDataTypes {
	AESKEY
}
