package sfs3;

import java.util.EnumMap;
import java.util.Map;

import key.ExchangeDataTypes;

/**
 * A record pulled back from the platform: its AES key (or a certutil.Utils text telling why there
 * is none) and the record XML opened with it.
 */
public class exchangedata {

	private final Map<ExchangeDataTypes, String> decryptedData = new EnumMap<ExchangeDataTypes, String>(ExchangeDataTypes.class);
	private final String descryptedXML;

	public exchangedata(String aeskey, String descryptedXML) {
		this.decryptedData.put(ExchangeDataTypes.AESKEY, aeskey);
		this.descryptedXML = descryptedXML;
	}

	public Map<ExchangeDataTypes, String> getDecryptedData() {
		return decryptedData;
	}

	public String getDescryptedXML() {
		return descryptedXML;
	}
}
