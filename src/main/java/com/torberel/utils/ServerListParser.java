package com.torberel.utils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Reads the order servers of a lab from its lab file: each &lt;order-server&gt; element holds one
 * "host_port_alias" entry (the uploaders split it on '_' or '-'). Entries keep the order of the
 * file, which is the order they are tried in.
 */
public class ServerListParser {

	public static final String SERVER_TAG = "order-server";

	/**
	 * The servers of lab labId: from its file in the lab catalog, else from the default lab file.
	 */
	public static Object[] parseServerList(String labId) throws Exception {
		File labFile = new File(SystemPreferences.getLabCatalogDir(), labId + ".lab");
		Document doc = labFile.exists() ? XmlUtils.parseFile(labFile) : Lab.loadLabDocument(labId);
		if (doc == null) {
			throw new IOException("No lab file for lab " + labId);
		}
		return parseServerList(doc);
	}

	/** Same as parseServerList(labId). */
	public static Object[] getServers(String labId) throws Exception {
		return parseServerList(labId);
	}

	/** The trimmed, non-empty order-server entries of a lab document; at least one is required. */
	public static Object[] parseServerList(Document doc) throws IOException {
		ArrayList servers = new ArrayList();
		NodeList nodes = doc.getElementsByTagName(SERVER_TAG);
		for (int i = 0; i < nodes.getLength(); i++) {
			String entry = XmlUtils.getText((Element) nodes.item(i));
			if (entry != null && entry.trim().length() > 0) {
				servers.add(entry.trim());
			}
		}
		if (servers.isEmpty()) {
			throw new IOException("The lab file lists no order server");
		}
		return servers.toArray();
	}
}
