package org.tcedu;

import java.util.List;

import javax.jws.WebParam;
import javax.jws.WebService;

/**
 * The exchange platform's web service: registration of the schools' XCA cards and the encrypted
 * records sent from one school to another.
 */
@WebService(name = "Xcaexchange", targetNamespace = "http://tcedu.org/")
public interface Xcaexchange {

	String doQueryXCAInfo(@WebParam(name = "schoolid") String schoolid, @WebParam(name = "schoolname") String schoolname);

	/** 1 when the card is registered for the school. */
	int doRegXCA(@WebParam(name = "schoolid") String schoolid, @WebParam(name = "schoolname") String schoolname,
			@WebParam(name = "xcaSerial") String xcaSerial, @WebParam(name = "xcaSignserial") String xcaSignserial,
			@WebParam(name = "xcaSigncert") String xcaSigncert, @WebParam(name = "xcaCryptserial") String xcaCryptserial,
			@WebParam(name = "xcaCryptcert") String xcaCryptcert);

	/** The school's registered card serial, or "". */
	String doQueryXCASerial(@WebParam(name = "schoolid") String schoolid, @WebParam(name = "schoolname") String schoolname);

	/** The serial of the school's registered encryption certificate, or "". */
	String doQueryCryptCertSerial(@WebParam(name = "schoolid") String schoolid, @WebParam(name = "schoolname") String schoolname);

	/** 1 when the record is stored for the receiving school's card toschoolxcasn. */
	int doUploadEncXML(@WebParam(name = "fromschoolid") String fromschoolid, @WebParam(name = "toschoolid") String toschoolid,
			@WebParam(name = "encstname") String encstname, @WebParam(name = "encstpid") String encstpid,
			@WebParam(name = "encstbirthday") String encstbirthday, @WebParam(name = "encaeskey") String encaeskey,
			@WebParam(name = "encxml") String encxml, @WebParam(name = "encsignxml") String encsignxml,
			@WebParam(name = "toschoolxcasn") String toschoolxcasn);

	/**
	 * The records sent from one school to another, each its encstname, encstpid, encstbirthday,
	 * encaeskey and encxml joined by ";".
	 */
	List<String> doPullBackEncXML(@WebParam(name = "fromschoolid") String fromschoolid, @WebParam(name = "toschoolid") String toschoolid);
}
