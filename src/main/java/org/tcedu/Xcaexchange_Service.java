/*
 * Builds the JAX-WS client for the platform. The WSDL address is read from the xcaexchange.url
 * property each time a service is constructed, with ?wsdl appended. getXcaexchangePort returns a
 * proxy implementing the Xcaexchange interface.
 */
package org.tcedu;

import java.net.MalformedURLException;
import java.net.URL;

import javax.xml.namespace.QName;
import javax.xml.ws.Service;
import javax.xml.ws.WebServiceClient;
import javax.xml.ws.WebServiceException;

/**
 * Client of the exchange platform's web service, whose address is the setting (system property)
 * "xcaexchange.url".
 */
@WebServiceClient(name = "Xcaexchange", targetNamespace = "http://tcedu.org/")
public class Xcaexchange_Service extends Service {

	private static final String NAMESPACE = "http://tcedu.org/";

	public Xcaexchange_Service() {
		super(wsdl(), new QName(NAMESPACE, "Xcaexchange"));
	}

	public Xcaexchange getXcaexchangePort() {
		return super.getPort(new QName(NAMESPACE, "XcaexchangePort"), Xcaexchange.class);
	}

	private static URL wsdl() {
		try {
			// Setting the property before constructing a new service is enough to retarget it; a
			// malformed address becomes an unchecked WebServiceException.
			return new URL(System.getProperty("xcaexchange.url", "http://localhost:8080/xcaexchange") + "?wsdl");
		} catch (MalformedURLException ex) {
			throw new WebServiceException(ex);
		}
	}
}
