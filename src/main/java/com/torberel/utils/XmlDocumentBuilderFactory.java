package com.torberel.utils;

import java.io.StringReader;
import java.util.HashMap;
import java.util.Map;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.InputSource;

/**
 * The DOM builder factory that the program gets from DocumentBuilderFactory.newInstance() once
 * XmlUtils has loaded (it names this class in the JAXP system property). It is Crimson's factory, whose documents are the
 * org.apache.crimson.tree.XmlDocument that the settings and project writers cast to, with the
 * setFeature/getFeature that the parsers call: turning off external general entities,
 * external parameter entities or external DTD loading makes the builders read every external
 * entity and DTD as empty.
 */
public class XmlDocumentBuilderFactory extends org.apache.crimson.jaxp.DocumentBuilderFactoryImpl {

	private static final String GENERAL = "http://xml.org/sax/features/external-general-entities";
	private static final String PARAMETER = "http://xml.org/sax/features/external-parameter-entities";
	private static final String LOAD_DTD = "http://apache.org/xml/features/nonvalidating/load-external-dtd";

	private final Map features = new HashMap();

	public XmlDocumentBuilderFactory() {
		features.put(GENERAL, Boolean.TRUE);
		features.put(PARAMETER, Boolean.TRUE);
		features.put(LOAD_DTD, Boolean.TRUE);
		features.put(XMLConstants.FEATURE_SECURE_PROCESSING, Boolean.FALSE);
	}

	public void setFeature(String name, boolean value) throws ParserConfigurationException {
		if (!features.containsKey(name)) throw new ParserConfigurationException("Feature not supported: " + name);
		features.put(name, Boolean.valueOf(value));
	}

	public boolean getFeature(String name) throws ParserConfigurationException {
		if (!features.containsKey(name)) throw new ParserConfigurationException("Feature not supported: " + name);
		return ((Boolean) features.get(name)).booleanValue();
	}

	public DocumentBuilder newDocumentBuilder() throws ParserConfigurationException {
		DocumentBuilder builder = super.newDocumentBuilder();
		if (!getFeature(GENERAL) || !getFeature(PARAMETER) || !getFeature(LOAD_DTD)) {
			builder.setEntityResolver((publicId, systemId) -> new InputSource(new StringReader("")));
		}
		return builder;
	}
}
