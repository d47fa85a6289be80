package com.torberel.core.utils;

import com.torberel.client.webalbum.WebAlbumApi;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Calls the web site's XML web services. The request document is posted as text/xml to
 * web_services.php?method=<name>; the reply is a document whose ResponseAttribute elements
 * carry one key attribute and one text value each.
 */
public class XmlWebServices {

	private static final String SERVICE_PAGE = "web_services.php";
	private final boolean secure;

	/**
	 * @param secure true to call the services over https
	 */
	public XmlWebServices(boolean secure) {
		this.secure = secure;
	}

	/**
	 * Posts the request document to the named service and returns the reply document.
	 */
	public Document callFunction(String function, Document request) throws IOException {
		String base = secure ? WebAlbumApi.httpsBaseUrl : WebAlbumApi.httpBaseUrl;
		URL url = new URL(base + SERVICE_PAGE + "?method=" + URLEncoder.encode(function, "UTF-8"));
		HttpURLConnection connection = (HttpURLConnection) url.openConnection();
		connection.setDoOutput(true);
		connection.setRequestMethod("POST");
		connection.setRequestProperty("Content-Type", "text/xml; charset=UTF-8");
		OutputStream out = connection.getOutputStream();
		try {
			StringBuffer xml = new StringBuffer("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
			write(request.getDocumentElement(), xml);
			out.write(xml.toString().getBytes("UTF-8"));
		} finally {
			out.close();
		}
		InputStream in = connection.getInputStream();
		try {
			ByteArrayOutputStream reply = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			for (int n; (n = in.read(buffer)) != -1; ) {
				reply.write(buffer, 0, n);
			}
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setExpandEntityReferences(false);
			return factory.newDocumentBuilder().parse(new java.io.ByteArrayInputStream(reply.toByteArray()));
		} catch (IOException e) {
			throw e;
		} catch (Exception e) {
			throw new IOException("Could not read the reply of " + function + ": " + e);
		} finally {
			in.close();
		}
	}

	/** Writes an element with its attributes, text and child elements. */
	private static void write(Element element, StringBuffer xml) {
		xml.append('<').append(element.getTagName());
		NamedNodeMap attributes = element.getAttributes();
		for (int i = 0; i < attributes.getLength(); i++) {
			Node attribute = attributes.item(i);
			xml.append(' ').append(attribute.getNodeName()).append("=\"").append(escape(attribute.getNodeValue())).append('"');
		}
		xml.append('>');
		for (Node child = element.getFirstChild(); child != null; child = child.getNextSibling()) {
			if (child instanceof Element) {
				write((Element) child, xml);
			} else if (child.getNodeType() == Node.TEXT_NODE || child.getNodeType() == Node.CDATA_SECTION_NODE) {
				xml.append(escape(child.getNodeValue()));
			}
		}
		xml.append("</").append(element.getTagName()).append('>');
	}

	private static String escape(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	/**
	 * Returns the reply's ResponseAttribute values by key.
	 */
	public HashMap toPropertyMap(Document response) {
		HashMap map = new HashMap();
		if (response == null) {
			return map;
		}
		NodeList items = response.getElementsByTagName("ResponseAttribute");
		for (int i = 0; i < items.getLength(); i++) {
			Element item = (Element) items.item(i);
			map.put(item.getAttribute("key"), item.getFirstChild() == null ? "" : item.getFirstChild().getNodeValue());
		}
		return map;
	}

	public Document callMethod(String method, Document request) throws IOException {
		return callFunction(method, request);
	}

	public HashMap parseResponse(Document response) {
		return toPropertyMap(response);
	}
}
