/*
 * Base for SAX-driven readers. parseStream builds a MetadataParser that tracks open element names
 * on a stack, gathers character data, and forwards element starts and each element's trimmed text
 * to the subclass's handleElementStart and handleText. Text for an element is delivered before its
 * name is popped, so currentElement() then names that element. A reader built with a parent shares
 * the parent's parser and takes its events until delegateText hands them back. Static helpers read
 * typed attributes with defaults.
 */
package com.torberel.core.metadata;

import java.awt.Color;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.Stack;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.InputSource;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.XMLReaderFactory;

public abstract class MetadataReader {

	protected static final int DEFAULT_INDEX = 0x0000;
	protected static final int DEFAULT_COUNT = 0;	

	protected static final int ERROR_STATE = -1;

	class MetadataParser implements ContentHandler {
		
		/**
		 * Collects all character data since the last element end, so text before a child goes to
		 * the child: in <a>x<b>y</b>z</a>, b receives xy and a receives z.
		 */
		StringBuffer text = new StringBuffer();
		Stack elementStack = null;
		MetadataReader handler = null;

		protected final String currentElement()  {
			return (String)(elementStack.peek());
		}

		public void setHandler(MetadataReader handler) {
			this.handler = handler;
		}

		private MetadataParser(MetadataReader handler) {

			if (handler == null) {
				throw new NullPointerException("MetadataHandler requires a metadta-reader");
			}
			
			initialize(handler);
		}
		
		private void initialize(MetadataReader handler) {

			this.handler = handler;
			this.elementStack = new Stack();
		}

		public void setDocumentLocator(Locator locator) {
		}

		public void startDocument() throws SAXException {
		}

		/**
		 * The stack is dropped here, so currentElement() works only while a parse is running.
		 */
		public void endDocument() throws SAXException {
			elementStack.clear(); 
			elementStack = null;
		}

		public void startPrefixMapping(String arg0, String arg1) throws SAXException {
		}

		public void endPrefixMapping(String arg0) throws SAXException {
		}

		public void startElement(String uri, String localName, String qName,
				Attributes attributes) throws SAXException {
			elementStack.push(localName);
			handler.handleElementStart(localName, attributes);
		}

		public void endElement(String uri, String localName, String qName) throws SAXException {
			
			handler.handleText(localName, text.toString().trim());			
			text.setLength(0);
			elementStack.pop();
		}
		
		public void characters(char[] ch, int start, int length) throws SAXException {
			 text.append(ch, start, length);
		}

		public void ignorableWhitespace(char[] ch, int start, int length) throws SAXException {
		}

		public void processingInstruction(String target, String data) throws SAXException {
		}

		public void skippedEntity(String name) throws SAXException {
		}
	}
	
	protected int elementDepth = 0;
	protected int status = 0;

	private MetadataParser parser;
	private MetadataReader parent;
	
	protected MetadataReader() {} 

	/**
	 * Takes over the parent's parser and becomes its event handler, so the parent must already be
	 * parsing; events come here until delegateText switches them back.
	 */
	protected MetadataReader(MetadataReader parent)	{
		
		this.parent = parent;
		parent.attachTo(this);
	}
	
	protected MetadataParser getParser() {
		return parser;
	}
	
	/**
	 * Passes the text to the parent and makes the parent the parser's handler again for the rest
	 * of the document. Without a parent the text is dropped.
	 */
	protected void delegateText(String elementName, String elementText) {
		
		if (parent != null) {
			getParser().setHandler(parent);
			parent.handleText(elementName, elementText);
		}
	}
	
	void attachTo(MetadataReader reader) {
		reader.setParser(getParser());
		getParser().setHandler(reader);
	}
	
	void setParser(MetadataParser parser) {
		this.parser = parser;
	}

	public final boolean isOk() { return (status == 0)?true:false; }
	
	public final boolean isFailed() { return (status != 0)?true:false; }

	protected final void markOk() {
		this.status = 0;
	}
	
	protected final void markFailed() {
		this.status = ERROR_STATE;
	}
	
	protected final void resetDepth() {
		this.elementDepth = 0;
	}

	public void dispatchStart(String elementName, Attributes attrs)	{
		handleElementStart(elementName, attrs);
	}
	
	/**
	 * Resets the status, parses on the calling thread, and reports success; the result also stays
	 * readable through isOk and isFailed.
	 */
	public boolean parseStream(InputStream stream) {
		
		markOk();
		
		InputSource source = new InputSource(stream);
		if (source == null) {
			markFailed();
		} else {
			source.setEncoding("UTF-8");
			if (!parseSource(source)) {
				markFailed();
			}
			source = null;
		}
		return isOk();
	}
	
	private boolean parseSource(InputSource source) {
		
		boolean result = true;
		if (source == null) return result;
		
		parser = new MetadataParser(this);
		if (parser == null) return result;
		
		try {
			
			XMLReader xr = null;
			try {
				xr = XMLReaderFactory.createXMLReader();
			} catch (SAXException e) {
				// If the default SAX driver cannot be created, a Crimson reader is loaded by name,
				// and a failure there is caught below as a failed parse.
				xr = (XMLReader)Class.forName("org.apache.crimson.parser.XMLReaderImpl").newInstance();
			}

			// external entities are never resolved
			try {
				xr.setFeature("http://xml.org/sax/features/external-general-entities", false);
				xr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			} catch (SAXException e) {
				// the parser does not offer these features
			}

			xr.setContentHandler(parser);
			// Any parse or setup error is printed to standard error and becomes a false result
			// instead of being thrown.
			xr.parse(source);
			
		} catch (IOException e) {
			result = false;
			e.printStackTrace(System.err);
		} catch (SAXException e) {
			result = false;
			e.printStackTrace(System.err);
		} catch (InstantiationException e) {
			result = false;
			e.printStackTrace(System.err);
		} catch (IllegalAccessException e) {
			result = false;
			e.printStackTrace(System.err);
		} catch (ClassNotFoundException e) {
			result = false;
			e.printStackTrace(System.err);
		}
				
		return result;

	}
	
	protected final String currentElement()  {
		return (String)(parser.elementStack.peek());
	}
	
	public abstract void handleElementStart(String elementName, Attributes attributes);
	public abstract void handleText(String elementName, String elementText);
	
	/**
	 * The attribute is read as a decimal RGB integer: 16711680 (0xFF0000) gives red 255. A missing
	 * or malformed value yields the default.
	 */
	public static final Color getColorAttr(Attributes attrs, String name, Color value) {
		
		try {
			String valueStr = attrs.getValue(name);
			return (valueStr == null)?value:new Color(Integer.parseInt(valueStr));
		}
		catch(NumberFormatException e) {
		}
		return value;
	}

	public String urlDecode(String encoded) {
		try {
			return URLDecoder.decode(encoded, "UTF-8");
			
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace(System.err);
		}
		return encoded;
	}

	/**
	 * URL-decodes the attribute as UTF-8, so a%20b and a+b both become "a b". A missing attribute
	 * yields the default, while a malformed escape throws IllegalArgumentException.
	 */
	public static final String getStringAttr(Attributes attrs, String name, String value) {
		String result;
		try {
			String encoded = attrs.getValue(name);
			if (encoded == null) return value;
			result = URLDecoder.decode(encoded, "UTF-8");
			return result == null?value:result;
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return value;
	}

	/**
	 * Unlike getColorAttr, this helper and the next two throw NumberFormatException on a malformed
	 * value; only a missing value falls back to the default.
	 */
	public static final double getDoubleAttr(Attributes attrs, String name, double defValue) {
		String valueStr = attrs.getValue(name);
		return valueStr == null?defValue:Double.parseDouble(valueStr);
	}
	
	public static final long getLongAttr(Attributes attrs, String name, long defValue) {
		String valueStr = attrs.getValue(name);
		return valueStr == null?defValue:Long.parseLong(valueStr);
	}

	public static final int getIntAttr(Attributes attrs, String name, int defValue) {
		String valueStr = attrs.getValue(name);
		return valueStr == null?defValue:Integer.parseInt(valueStr);
	}
}
