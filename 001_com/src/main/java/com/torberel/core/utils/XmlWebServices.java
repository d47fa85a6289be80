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
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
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
			Transformer transformer = TransformerFactory.newInstance().newTransformer();
			transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
			transformer.transform(new DOMSource(request), new StreamResult(out));
		} catch (Exception e) {
			throw new IOException("Could not write the request: " + e);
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
			map.put(item.getAttribute("key"), item.getTextContent());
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
