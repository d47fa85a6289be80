package com.cytania.reader.iptc;

import static org.junit.jupiter.api.Assertions.*;

import com.cytania.util.HashBag;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

/** IPTC datasets written by a collection and parsed back. */
class IPTCEntryCollectionTest {

	private static String text(HashBag bag, String key, int i) throws Exception {
		return new String(((IPTCEntry) bag.get(key, i)).getValue(), "ISO-8859-1");
	}

	@Test
	void writtenDatasetsParseBack() throws Exception {
		IPTCEntryCollection c = new IPTCEntryCollection();
		c.addEntry(2, 0, 4L); // record version
		c.addEntry(2, 25, "wedding".getBytes());
		c.addEntry(2, 25, "church".getBytes()); // keywords repeat
		c.addEntry(2, 5, "draft".getBytes());
		c.addEntry(2, 5, "Smith Wedding".getBytes()); // an object name replaces the last
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		c.writeFields(bos);

		HashBag bag = IPTCParser.parseIPTC(bos.toByteArray());
		assertArrayEquals(new byte[] { 0, 4 }, ((IPTCEntry) bag.get("20", 0)).getValue());
		assertEquals(2, bag.getCount("225"));
		assertEquals("wedding", text(bag, "225", 0));
		assertEquals("church", text(bag, "225", 1));
		assertEquals(1, bag.getCount("25"));
		assertEquals("Smith Wedding", text(bag, "25", 0));

		assertEquals(2, c.remove(2, 25).length);
		assertThrows(IllegalArgumentException.class, () -> c.addEntry(5, 1, 1L));
	}

	@Test
	void extendedLengthParsesBack() throws Exception {
		byte[] preview = new byte[40000];
		Arrays.fill(preview, (byte) 'x');
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		new IPTCEntry(2, 202, preview).writeEntry(bos); // 32768 bytes and more: extended length
		new IPTCEntry(2, 5, "Smith Wedding".getBytes()).writeEntry(bos);

		HashBag bag = IPTCParser.parseIPTC(bos.toByteArray());
		assertArrayEquals(preview, ((IPTCEntry) bag.get("2202", 0)).getValue());
		assertEquals("Smith Wedding", text(bag, "25", 0));
	}
}
