package com.torberel.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

import org.apache.crimson.tree.XmlDocument;
import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;

class XmlUtilsTest {

	@Test
	void aParsedDocumentTakesNewElementsAndIsWrittenBackAsTheSettingsWritersDo() throws Exception {
		Document doc = XmlUtils.parseStream(new ByteArrayInputStream(
				"<preferences><lab-id>7</lab-id></preferences>".getBytes(StandardCharsets.UTF_8)));
		assertEquals("7", XmlUtils.getRootChildText(doc, "lab-id"));
		doc.getDocumentElement().appendChild(XmlUtils.createTextElement(doc, "check-resolution", "false"));

		// The preference and project writers cast the parsed document to the Crimson type.
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		((XmlDocument) doc).write(out);
		Document again = XmlUtils.parseStream(new ByteArrayInputStream(out.toByteArray()));
		assertEquals("false", XmlUtils.getRootChildText(again, "check-resolution"));
	}

	@Test
	void anExternalDtdIsNotFetched() throws Exception {
		Document doc = XmlUtils.parseStream(new ByteArrayInputStream(
				"<!DOCTYPE lab SYSTEM \"http://www.photo-service.example/missing/lab.dtd\"><lab><lab-id>3</lab-id></lab>"
						.getBytes(StandardCharsets.UTF_8)));
		assertEquals("3", XmlUtils.getChildText(doc.getDocumentElement(), "lab-id"));
	}
}
