package com.cytania.reader.jng;

import static org.junit.jupiter.api.Assertions.*;

import com.cytania.uio.RandomAccessFactory;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.zip.CRC32;

import org.junit.jupiter.api.Test;

/** A JNG header chunk read from a file's bytes, with its CRC checked. */
class JHDRchunkTest {

	@Test
	void headerIsParsedAndCrcChecked() throws Exception {
		ByteBuffer b = ByteBuffer.allocate(8 + 8 + 16 + 4);
		b.put(new byte[] { (byte) 0x8B, 'J', 'N', 'G', 13, 10, 26, 10 });
		b.putInt(16).put("JHDR".getBytes());
		b.putInt(640).putInt(480).put(new byte[] { 10, 8, 8, 0, 8, 8, 0, 0 });
		CRC32 crc = new CRC32();
		crc.update(b.array(), 12, 20);
		b.putInt((int) crc.getValue());
		byte[] file = b.array();

		JHDRchunk h = new JHDRchunk(16, RandomAccessFactory.createRO(file), 16, 1);
		assertEquals(640, h.getWidth());
		assertEquals(480, h.getHeight());
		assertEquals(10, h.getColorType());
		assertEquals(8, h.getAlphaDepth());

		file[20] ^= 1; // a damaged width
		assertThrows(IOException.class, () -> new JHDRchunk(16, RandomAccessFactory.createRO(file), 16, 1));
	}
}
