package com.torberel.utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.util.Iterator;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class XmlUtils {

    static {
        // DOM builders made from here on come from XmlDocumentBuilderFactory (Crimson, whose
        // documents the writers cast to XmlDocument, with the features the parsers set).
        if (System.getProperty("javax.xml.parsers.DocumentBuilderFactory") == null)
            System.setProperty("javax.xml.parsers.DocumentBuilderFactory", XmlDocumentBuilderFactory.class.getName());
    }

    /**
     * The separator is read once when the class loads and is used for every newline written.
     */
    private static final String lineSeparator = System.getProperty("line.separator");

    /**
     * Creates an element holding the text of the given object.
     * A null object gives an empty text.
     */
    public static Element createTextElement(Document doc, String elem,
    		Object text) {
        Element row;

        // A null value still gets one empty text child, so getChildText later finds a node.
        if (text == null) {
            text = "";
        }

        row = doc.createElement(elem);
        row.appendChild(doc.createTextNode(text.toString()));
        return row;
    }

    /**
     * Set the text of the single child element with the given tag.
     *
     * @param e    the root node
     * @param tag  the tag of the element
     * @param text the text value of the element.
     */
    public static void setChildText(Element e, String tag, String text) {
        NodeList nl = e.getElementsByTagName(tag);

        // This only updates when exactly one descendant matches and it has a child. Zero or
        // several matches, or an empty element, leave the document unchanged.
        if ((nl.getLength() == 1) &&
                (nl.item(0).hasChildNodes())) {

        	// This assumes the first child is the text node. If it is an element, setting its
        	// value has no effect.
        	nl.item(0).getFirstChild().setNodeValue(text);
        }
    }

    /**
     * Set the "key" attribute of the element.
     *
     * @param e    the element
     * @param tag  not used
     * @param text the value of the attribute.
     */
    public static void setKeyAttribute(Element e, String tag, String text) {
        e.setAttribute("key", text);
    }

    /**
     * Searches the whole subtree, not only direct children. Returns null unless exactly one
     * element matches and it has a child.
     */
    public static String getChildText(Element e, String tag) {
        String resultStr = null;
        NodeList nl = e.getElementsByTagName(tag);

        if (nl == null) {
            return null;
        }

        if ((nl.getLength() == 1) &&
                (nl.item(0).hasChildNodes())) {

            resultStr = nl.item(0).getFirstChild().getNodeValue();
        }

        return resultStr;
    }

    public static String getText(Element e) {
        String resultStr = null;

        if (e.hasChildNodes()) {
            // This is null when the first child is an element rather than text.
            resultStr = e.getFirstChild().getNodeValue();
        }

        return resultStr;
    }

    public static String getRootChildText(Document doc, String str) {
        if (doc == null) {
            return null;
        }
        // The search starts at the root element, whatever nodes come before it.
        return (getChildText(doc.getDocumentElement(), str));
    }

    /**
     * Creates a factory that does not resolve external entities or DTDs.
     */
    private static DocumentBuilderFactory newFactory() throws ParserConfigurationException {
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
        dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        // This feature is parser-specific, and setFeature throws ParserConfigurationException when
        // the factory does not support it.
        dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        return dbf;
    }

    /**
     * Parses an XML file into a DOM document.
     */
	public static Document parseFile(File f)
	throws IOException, ParserConfigurationException, SAXException {
		Document doc;
		DocumentBuilder dbuild;
		DocumentBuilderFactory dbf = newFactory();
	
		// Each call gets a new builder, so no builder is shared between callers.
		dbuild = dbf.newDocumentBuilder();
	
		doc = dbuild.parse(f);
		return doc;
	}

	/**
	 * Parses an XML stream into a DOM document.
	 */
	public static Document parseStream(InputStream is)
	throws IOException, ParserConfigurationException, SAXException {
		Document doc;
		DocumentBuilder dbuild;
		DocumentBuilderFactory dbf = newFactory();

		dbuild = dbf.newDocumentBuilder();

		doc = dbuild.parse(is);
		return doc;
	}
	
	/**
	 * Each entry becomes a child element named by the key's text, in the map's iteration order.
	 * Keys must be valid XML names, and null values give empty elements.
	 */
	public static void appendMap(Document xmldoc, Element el, Map map) {
		Iterator it = map.entrySet().iterator();

		while (it.hasNext()) {
			Map.Entry mtry = (Map.Entry) it.next();
			el.appendChild(createTextElement(xmldoc, mtry.getKey().toString(),
					mtry.getValue()));
		}
	}

    public static class SaxOut {
        public OutputStreamWriter writer;

        public SaxOut(File f) throws IOException {
            // Creates the file or truncates an existing one.
            writer = new OutputStreamWriter(new FileOutputStream(f), "UTF-8");
        }

        public void writeHeader() throws SAXException {
            write("<?xml version='1.0' encoding='UTF-8'?>");
            writeNewline();
        }

        public void close() throws SAXException {
            try {
                try {
                    // A final line separator is written before the file is closed.
                    writeNewline();
                    writer.flush();
                } finally {
                    writer.close();
                }
            } catch (IOException io) {
                throw new SAXException("I/O error", io);
            }
    	}

    	/**
         * Handle the start of an element.
         */
        public void startElement(String qName, Attributes attrs) throws SAXException {
            // A null attribute list is treated as having no attributes.
            int len = (attrs != null) ? attrs.getLength() : 0;

            // Print the beginning of an XML tag
            write("<" + qName );

            // Print the attributes that belong to this element
            for (int i = 0; i < len; i++) {
                String name = attrs.getLocalName(i);
                // The local name is empty when namespace processing is off, so the qualified name
                // is used instead.
                if ("".equals(name)) {
                    name = attrs.getQName(i);
                }
                write(" ");
                write(name + '=' + '"' + String.valueOf(attrs.getValue(i)).replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;") +'"');
            }
            write(">");
        }

        /**
         * Handle the end of an element.
         */
        public void endElement(String qName) throws SAXException {
            write("</" + qName + ">");
        }

        /**
         * Handle character data. '&', '<' and '>' are escaped; null writes nothing.
         */
        private void writeText(String data) throws SAXException {
            if (data == null) {
                return;
            }
            write(data.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;"));
        }

        /**
         * The write method is provided to perform character writes to the stream.
         * It wraps the writer's write method in a try-catch that transforms
         * the IOException into a SAXException.
         */
        private void write(String str) throws SAXException {
            try {
                writer.write(str);
                // Flushing after every write puts each fragment in the file at once.
                writer.flush();
            } catch (IOException io) {
                throw new SAXException("I/O error", io);
            }
        }

        public void writeNewline() throws SAXException {
            try {
                // This does not flush, so the separator reaches the file on the next write or on
                // close.
                writer.write(getLineSeparator());
            } catch (IOException io) {
                throw new SAXException("I/O error", io);
            }

        }

        /**
         * Writes one element per line. For example, ("id", null, "7") writes <id>7</id> followed
         * by the line separator.
         */
        public void writeElement(String elemName, Attributes attsIn, String text)throws SAXException {
            this.startElement(elemName, attsIn);
            this.writeText(text);
            this.endElement(elemName);
            writeNewline();
        }

    }

    static String getLineSeparator() {
        return lineSeparator;
    }

}
