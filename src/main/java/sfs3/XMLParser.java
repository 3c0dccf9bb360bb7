/*
 * Loads one record XML from the reader into the given XMLConfiguration, in the constructor, and
 * then answers each getter with a dotted key lookup.
 */
package sfs3;

import java.io.Reader;

import org.apache.commons.configuration.ConfigurationException;
import org.apache.commons.configuration.XMLConfiguration;

/**
 * Reads the student of a record XML: &lt;record&gt;&lt;student&gt; with name, pid, birthday and
 * sex.
 */
public class XMLParser {

	private final XMLConfiguration config;

	public XMLParser(Reader reader, XMLConfiguration config) throws ConfigurationException {
		this.config = config;
		this.config.load(reader);
	}

	public String getName() {
		// Keys are relative to the root element, so record is not part of the key; a missing
		// element gives null.
		return config.getString("student.name");
	}

	public String getPid() {
		return config.getString("student.pid");
	}

	public String getBirthday() {
		return config.getString("student.birthday");
	}

	public String getSex() {
		return config.getString("student.sex");
	}
}
