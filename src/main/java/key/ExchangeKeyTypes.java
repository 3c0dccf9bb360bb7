package key;

/**
 * The parts of the school system's export: the shared AES key and the XML encrypted with it.
 */
public enum ExchangeKeyTypes {
	ShareAESKey, EncryptedXML
}
