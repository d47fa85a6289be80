package com.cytania.reader.eps;

import static org.junit.jupiter.api.Assertions.*;

import com.cytania.reader.tiff.PixelConverter;

import org.junit.jupiter.api.Test;

/** EPS preview samples of both byte orders turned into RGB pixels. */
class PixelConverterTest {

	static final int II = 18761, MM = 19789;

	@Test
	void byteOrdersGiveTheSamePixels() {
		// CMYK: one byte a sample, C M Y K in both orders
		int[] out = new int[1];
		new CmykPixelConverter(4, II).convert(out, 0, new byte[] { 10, 20, 30, 40 }, 1);
		assertEquals(0xFF000000 | (255 - 50) << 16 | (255 - 60) << 8 | (255 - 70), out[0]);
		new CmykPixelConverter(4, MM).convert(out, 0, new byte[] { 10, 20, 30, 40 }, 1);
		assertEquals(0xFF000000 | (255 - 50) << 16 | (255 - 60) << 8 | (255 - 70), out[0]);

		// 16-bit RGB: the square root brings 0..65535 to 0..255
		PixelConverter c16 = new Short16PixelConverter(6, MM);
		c16.convert(out, 0, new byte[] { (byte) 0xFF, (byte) 0xFF, 0x01, 0x00, 0, 0 }, 1);
		assertEquals(0xFFFF1000, out[0]);
		short[] green = c16.getChannel(new short[1], 0, new byte[] { 0, 0, 0x12, 0x34, 0, 0 }, 1, 1);
		assertEquals(0x1234, green[0]);

		// scaled to a maximum sample value
		new ScaledPixelConverter(6, II, 1000).convert(out, 0, new byte[] { (byte) 0xE8, 0x03, (byte) 0xF4, 0x01, 0, 0 }, 1);
		assertEquals(0xFFFF7F00, out[0]);

		assertThrows(RuntimeException.class, () -> new RgbPixelConverter(3, 0).convert(new int[1], 0, new byte[3], 1));
	}
}
