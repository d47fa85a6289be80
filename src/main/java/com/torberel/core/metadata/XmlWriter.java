/*
 * Writes indented XML text as UTF-8 to a file or stream. startElement raises the indent level and
 * endElement lowers it, so their calls must nest. writeElement and writeEmptyElement each write
 * one line at the current level. Text and attribute values are written verbatim. writeNode
 * serializes a DOM node straight to the underlying stream, bypassing the writer.
 */
package com.torberel.core.metadata;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Node;
import org.xml.sax.Attributes;

public class XmlWriter {
	/**
	 * Platform line separator, so the output line endings depend on the system.
	 */
	private static final String LINE_SEPARATOR = System.getProperty("line.separator");

	private OutputStream out;
	private OutputStreamWriter writer;
	/**
	 * Number of tabs that writeIndent emits before each tag.
	 */
	private int indentLevel = 0;

	/**
	 * Constructs an XML writer. Characters are encoded as UTF-8.
	 *
	 * @param file the file to write the XML.
	 */
	public XmlWriter(File file) throws IOException
	{	out = new FileOutputStream(file);
		writer = new OutputStreamWriter(out, java.nio.charset.Charset.forName("UTF-8"));
	}

	/**
	 * Constructs an XML writer.  Characters are encoded as UTF-8.
	 *
	 * @param output the output stream in which to write XML.
	 */
	public XmlWriter(OutputStream output)
	{	out = output;
		writer = new OutputStreamWriter(out, java.nio.charset.Charset.forName("UTF-8"));
	}

	public XmlWriter()
	{
	}

	public boolean copyStream(InputStream input)
	{	try { java.io.InputStreamReader reader = new java.io.InputStreamReader(input);
			java.io.BufferedReader buffer = new java.io.BufferedReader(reader);

			for (String line = buffer.readLine(); line != null; line = buffer.readLine())
				{	writer.write(line); newLine(); }

			writer.flush();
			buffer.close(); reader.close();

			return true; }

		catch (IOException e) { e.printStackTrace(System.err); }

		finally { try { input.close(); } catch (IOException e) { e.printStackTrace(System.err); } }

		return false;
	}

	/**
	 * Written with no indent; the newline follows directly.
	 */
	public void writeXmlDeclaration() throws IOException { writeText("<?xml version='1.0' encoding='UTF-8'?>"); newLine(); }

	public void flushWriter() throws IOException
	{	newLine(); writer.flush(); }

	public void close() throws IOException
	{	writer.close(); }

	public void writeElement(String qName, String text, Attributes atts) throws IOException
			{	if (text != null) { writeStartTag(qName.trim(), atts); writeText(">"); writeText(text.trim()); writeEndTag(qName); newLine(); }

		else { writeEmptyElement(qName, atts); }}

	public void writeEmptyElement(String qName, Attributes atts) throws IOException
	{	writeStartTag(qName.trim(), atts);
		writeText("/>"); newLine();
	}

	public void startElement(String qName, Attributes atts) throws IOException
	{	writeStartTag(qName.trim(), atts);
		writeText(">");
		newLine();
		// Incremented after the newline, so child lines get one more tab than this start tag.
		indentLevel++;
	}

	public void endElement(String qName) throws IOException
	{	indentLevel--; writeIndent(); writeEndTag(qName); newLine(); }

	/**
	 * Leaves the tag open; callers append ">" or "/>". An attribute without a local name falls
	 * back to its qualified name.
	 */
	private void writeStartTag(String qName, Attributes atts)
			throws IOException
	{	writeIndent();
		writeText("<" + qName);

		if (atts != null)
			{	for (int i = 0; i < atts.getLength(); i++)
				{	String name = atts.getLocalName(i);

					if ("".equals(name)) { name = atts.getQName(i); }

					writeText(" ");
					writeText(name + "=" + '"' + atts.getValue(i) + '"'); }}}

	private void writeEndTag(String qName) throws IOException
	{	writeText("</" + qName.trim() + ">"); }

	/**
	 * Writes text within the body of an element.
	 *
	 * @param text the text to write to the XML.
	 */
	public void writeText(String text) throws IOException
	{	if (text != null)
		{	writer.write(text); writer.flush(); }}

	/**
	 * Does not flush, unlike writeText.
	 */
	public void newLine() throws IOException
	{	writer.write(LINE_SEPARATOR); }

	public void writeIndent() throws IOException
	{	for (int i = 0; i < indentLevel; i++)
		{	writer.write('\t'); }}

	public void writeNode(Node node) throws javax.xml.transform.TransformerException
	{	Transformer trans = TransformerFactory.newInstance().newTransformer();
		trans.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");

		trans.transform(new DOMSource(node), new StreamResult(out));

		trans = null;
       }
	
	   public String urlEncode(String s) {
		

		// Example: "a b&c" becomes "a+b%26c". If encoding fails, the input is returned unchanged.
		try {s = java.net.URLEncoder.encode(s, "UTF-8"); }
		catch (UnsupportedEncodingException e) { e.printStackTrace(System.err); }
		return s;
	   }
	 }
