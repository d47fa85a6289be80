/*
 * Turns a table of template IDs and versions into an XML file. writeTemplates builds a DOM
 * document under the root name from TemplatePaths, appendTemplateElement adds one TEMPLATE node
 * per entry, and saveDocument writes the result to disk. The constructor that takes arguments does
 * the whole write at once, while the empty one lets callers run the steps themselves.
 */
package com.torberel.utils.templatesUpdate;

import java.io.File;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Text;

/**
	This class creates a Dom document with templates
**/

public class TemplateXmlWriter{

        public TemplateXmlWriter(String targetXmlPath, Hashtable updateTemplates){

			writeTemplates(targetXmlPath, updateTemplates);

		}

        public TemplateXmlWriter(){

		}

		/**
		 * A null path or table returns without writing anything. Entries are written in the
		 * Hashtable's key order, which is unspecified, and each key and value is written through
		 * toString.
		 */
		public void writeTemplates(String targetXmlPath, Hashtable updateTemplates){

			if (targetXmlPath == null || updateTemplates == null)
				return;

			String rootElemName = TemplatePaths.rootElementName;

			//1. Creating Dom document
			// The JDK's own DOM: the JDK's Transformer below can't write Crimson's older DOM.
			DocumentBuilderFactory factory =  DocumentBuilderFactory.newDefaultInstance();
			Document xmlDoc = null;

			try {
				DocumentBuilder builder = factory.newDocumentBuilder();
 				xmlDoc = builder.newDocument();
			}
				catch (ParserConfigurationException e) {}

			//2. Adding root XML element
			Element root = xmlDoc.createElement(rootElemName);
 			xmlDoc.appendChild(root);

				//iterating existing hashtable
				Enumeration iHash = updateTemplates.keys();

					while(iHash.hasMoreElements()){

						Object nextElement = iHash.nextElement();
						Object tmpVersion = updateTemplates.get(nextElement);

					//3. appending child tags to XML root tag
						appendTemplateElement(xmlDoc, root, nextElement.toString(), tmpVersion.toString());

					}

		//4.saving XML document		
		saveDocument(targetXmlPath, xmlDoc);

		}


	/**
	 * Builds a TEMPLATE node holding ID and then VER as text children, e.g. ID "12" and VER "2.0",
	 * and appends it under the given parent. The tag names come from TemplatePaths, the same
	 * constants TemplateUpdater hands to MaskFileParser.
	 */
	public void appendTemplateElement(Document domDoc, Element domElement, String tmpId, String tmpVersion){

		String idTagName = TemplatePaths.idTagName;
	   	String versionTagName = TemplatePaths.versionTagName;
		String templateTagName = TemplatePaths.templateTagName;

		Element nodeId = null;


		Element templateNode = domDoc.createElement(templateTagName);

		//id
			nodeId = domDoc.createElement(idTagName);
			Text nodeIdValue = domDoc.createTextNode(tmpId);

		nodeId.appendChild(nodeIdValue);
		templateNode.appendChild(nodeId);

		//version
			Element nodeVersion = domDoc.createElement(versionTagName);
			Text nodeVersionValue = domDoc.createTextNode(tmpVersion);

		nodeVersion.appendChild(nodeVersionValue);
		templateNode.appendChild(nodeVersion);


		domElement.appendChild(templateNode);


	}

	/**
	 * Uses a default Transformer to write the document to the file unchanged. Configuration and
	 * transform errors are printed and not rethrown, so the caller cannot tell when the file was
	 * not written.
	 */
	public void saveDocument(String targetXmlPath, Document xmlDoc){

		try {
			DOMSource domSource = new DOMSource(xmlDoc);

			File destination = new File(targetXmlPath);
			StreamResult result = new StreamResult(destination);

			Transformer transformer =
				TransformerFactory.newInstance().newTransformer();

				transformer.transform(domSource, result);

			} catch (javax.xml.transform.TransformerConfigurationException e) {
				System.out.println("TransformerConfigurationException: " + e);
			} catch (javax.xml.transform.TransformerException e) {
  				System.out.println("TransformerException: " + e);
			}

	}



}
