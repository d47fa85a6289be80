package com.torberel.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;

import org.apache.crimson.tree.XmlDocument;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Document;
import org.xml.sax.helpers.AttributesImpl;

class XmlUtilsTest {

	@TempDir
	File tmp;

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
	void theSaxWriterWritesTextAndAttributesThatReadBackAsGiven() throws Exception {
		File f = new File(tmp, "orders.xml");
		XmlUtils.SaxOut out = new XmlUtils.SaxOut(f);
		out.writeHeader();
		out.startElement("UnCorrelatedOrders", null);
		AttributesImpl size = new AttributesImpl();
		size.addAttribute("", "size", "size", "", "5x7 \"Bride & Groom\" <A>");
		out.writeElement("image", size, "Smith & Jones <1>.jpg");
		out.endElement("UnCorrelatedOrders");
		out.close();

		Document doc = XmlUtils.parseFile(f);
		assertEquals("Smith & Jones <1>.jpg", XmlUtils.getRootChildText(doc, "image"));
		assertEquals("5x7 \"Bride & Groom\" <A>",
				((org.w3c.dom.Element) doc.getElementsByTagName("image").item(0)).getAttribute("size"));
	}

	@Test
	void anExternalDtdIsNotFetched() throws Exception {
		Document doc = XmlUtils.parseStream(new ByteArrayInputStream(
				"<!DOCTYPE lab SYSTEM \"http://www.photo-service.example/missing/lab.dtd\"><lab><lab-id>3</lab-id></lab>"
						.getBytes(StandardCharsets.UTF_8)));
		assertEquals("3", XmlUtils.getChildText(doc.getDocumentElement(), "lab-id"));
	}
}
