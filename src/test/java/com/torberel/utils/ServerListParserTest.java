package com.torberel.utils;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;

/** The order-server entries of a lab file, which the order uploaders try in turn. */
class ServerListParserTest {

	private static Document lab(String body) throws Exception {
		return DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(new ByteArrayInputStream(("<lab><lab-id>9</lab-id>" + body + "</lab>").getBytes()));
	}

	@Test
	void entriesAreTrimmedKeptInOrderAndBlanksSkipped() throws Exception {
		Object[] servers = ServerListParser.parseServerList(lab(
				"<order-server> first.example_9400_main </order-server><order-server></order-server>"
				+ "<order-server>second.example-9500-backup</order-server>"));
		assertArrayEquals(new Object[] { "first.example_9400_main", "second.example-9500-backup" }, servers);
	}

	@Test
	void aLabWithoutServersCannotUpload() {
		assertThrows(IOException.class, () -> ServerListParser.parseServerList(lab("<lab-name>x</lab-name>")));
	}

	@Test
	void theLabIsFoundInTheLabCatalogById() throws Exception {
		com.torberel.client.ShellFixture.start();
		File file = new File(SystemPreferences.getLabCatalogDir(), "77.lab");
		file.getParentFile().mkdirs();
		Files.writeString(file.toPath(), "<lab><lab-id>77</lab-id><order-server>orders.example_1_a</order-server></lab>");
		try {
			assertArrayEquals(new Object[] { "orders.example_1_a" }, ServerListParser.getServers("77"));
		} finally {
			file.delete();
		}
	}
}
