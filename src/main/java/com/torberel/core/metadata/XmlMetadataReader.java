/*
 * SAX base that hands text to the subclass as it arrives, not once per element. The inner handler
 * keeps the element stack and any pending text on the outer reader. It calls handleStartElement at
 * each start and handleText for each piece of character data, including whitespace between
 * elements. A piece that runs to the end of the parser's buffer is held and joined with the next
 * piece, or flushed when the element ends.
 */
package com.torberel.core.metadata;

import java.io.IOException;
import java.io.InputStream;
import java.util.Stack;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.InputSource;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.XMLReaderFactory;

public abstract class XmlMetadataReader {
	
	Stack elementStack = null;
	String text = null;
	/**
	 * True while text that reached the end of the parser's character array waits to be joined or
	 * flushed.
	 */
	boolean textPending = false;
	InputSource source = null;

	class MetadataHandler implements ContentHandler {
		
		final XmlMetadataReader reader;
		
		MetadataHandler() {
			reader = XmlMetadataReader.this;
		}
		
		public void setDocumentLocator(Locator locator) {
		}

		public void startDocument() throws SAXException {
			 reader.elementStack = new Stack();
		}

		public void endDocument() throws SAXException {
			reader.elementStack.clear(); 
			reader.elementStack = null;
		}

		public void startPrefixMapping(String arg0, String arg1) throws SAXException {
		}

		public void endPrefixMapping(String arg0) throws SAXException {
		}

		public void startElement(String uri, String localName, String qName,
				Attributes attributes) throws SAXException {
			reader.elementStack.push(localName);
			reader.handleStartElement(localName, attributes);
		}

		/**
		 * Held text is flushed before the pop, so currentElement() still names this element during
		 * handleText.
		 */
		public void endElement(String uri, String localName, String qName) throws SAXException {
			if (reader.textPending) {
				reader.textPending = false;
				reader.handleText(reader.text);
			}
			reader.elementStack.pop();
			reader.text = null;
		}
		
		public void characters(char[] ch, int start, int length) throws SAXException {
			// a chunk that fills the parser's buffer is held back and joined with the next one
			if (reader.textPending) {
				reader.textPending = false;
				reader.text = reader.text.concat(new String(ch,start,length));
			}
			else {
				reader.textPending = (ch.length == start+length);
				reader.text = new String(ch,start,length);
			}
		
			if (!reader.textPending) {
				reader.handleText(reader.text);
			}
		}

		public void ignorableWhitespace(char[] ch, int start, int length) throws SAXException {
		}

		public void processingInstruction(String target, String data) throws SAXException {
		}

		public void skippedEntity(String name) throws SAXException {
		}
	}
	
	MetadataHandler handler = new MetadataHandler();

	/**
	 * Parses on the calling thread; on failure the source is cleared and false is returned, with
	 * the error already printed.
	 */
	public boolean parseStream(InputStream stream) {
		source = new InputSource(stream);
		
		if (!parseSource(source)) {
			source = null;
			return false;
		}
		
		return true;
	}
	
	private boolean parseSource(InputSource source) {
		
		boolean result = false;
		
		if (source == null) return true;
		
		try {
		
			XMLReader xr = XMLReaderFactory.createXMLReader();
			
			// external entities are never resolved
			try {
				xr.setFeature("http://xml.org/sax/features/external-general-entities", false);
				xr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			} catch (SAXException e) {
				// the parser does not offer these features
			}
	
			// Clears any text left pending by a parse that ended early.
			textPending = false;
			
			xr.setContentHandler(this.handler);
			xr.parse(this.source);
			
			result = true;
		
		} catch (IOException e) {
			e.printStackTrace(System.err);
		} catch (SAXException e) {
			e.printStackTrace(System.err);
		}
				
		return result;
	}
	
	protected String currentElement()  {
		return (String)(elementStack.peek());
	}

	protected abstract void handleStartElement(String name, Attributes attributes);
	protected abstract void handleText(String text);
}
