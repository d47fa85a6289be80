package com.cytania.reader;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

import javax.imageio.ImageIO;

/** Builds image files for the reader tests. */
public class TestImages {

	public static BufferedImage filled(int w, int h, Color c) {
		BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		g.setColor(c);
		g.fillRect(0, 0, w, h);
		g.dispose();
		return img;
	}

	public static byte[] jpeg(BufferedImage img) throws Exception {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		ImageIO.write(img, "jpeg", bos);
		return bos.toByteArray();
	}

	/**
	 * An EXIF APP1 segment (big-endian TIFF data): IFD0 with Make and Orientation 6, an EXIF
	 * directory with DateTimeOriginal, and IFD1 pointing to a JPEG thumbnail.
	 */
	public static byte[] exifApp1(String dateTimeOriginal, byte[] thumbnail) {
		ByteBuffer t = ByteBuffer.allocate(126 + thumbnail.length);
		t.put(new byte[] { 'M', 'M', 0, 42 }).putInt(8);
		t.position(8).putShort((short) 3);
		entry(t, 271, 2, 8, 50); // Make
		entry(t, 274, 3, 1, 6 << 16); // Orientation, a SHORT stands in the upper half
		entry(t, 34665, 4, 1, 58); // EXIF directory
		t.putInt(96); // next: IFD1
		t.put("TestCam\0".getBytes(StandardCharsets.US_ASCII));
		t.putShort((short) 1);
		entry(t, 36867, 2, 20, 76);
		t.putInt(0);
		t.put((dateTimeOriginal + "\0").getBytes(StandardCharsets.US_ASCII));
		t.putShort((short) 2);
		entry(t, 513, 4, 1, 126);
		entry(t, 514, 4, 1, thumbnail.length);
		t.putInt(0);
		t.put(thumbnail);
		byte[] tiff = t.array();
		ByteBuffer app1 = ByteBuffer.allocate(10 + tiff.length);
		app1.put((byte) 0xFF).put((byte) 0xE1).putShort((short) (8 + tiff.length));
		app1.put(new byte[] { 'E', 'x', 'i', 'f', 0, 0 }).put(tiff);
		return app1.array();
	}

	private static void entry(ByteBuffer t, int tag, int type, int count, int value) {
		t.putShort((short) tag).putShort((short) type).putInt(count).putInt(value);
	}

	/** jpeg with the segments inserted right after its start-of-image marker. */
	public static byte[] insertSegments(byte[] jpeg, byte[]... segments) {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		bos.write(jpeg, 0, 2);
		for (byte[] s : segments)
			bos.write(s, 0, s.length);
		bos.write(jpeg, 2, jpeg.length - 2);
		return bos.toByteArray();
	}
}
