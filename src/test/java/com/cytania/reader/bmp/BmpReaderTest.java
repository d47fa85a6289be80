package com.cytania.reader.bmp;

import static org.junit.jupiter.api.Assertions.*;

import com.cytania.uio.RandomAccessFactory;

import java.awt.image.BufferedImage;
import java.awt.image.ImageProducer;
import java.awt.image.IndexColorModel;
import java.awt.image.PixelGrabber;
import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;

import org.junit.jupiter.api.Test;

/** Rows of run-length encoded BMP files. */
class BmpReaderTest {

	private static int[] grab(ImageProducer p, int w, int h) throws Exception {
		int[] pixels = new int[w * h];
		PixelGrabber g = new PixelGrabber(p, 0, 0, w, h, pixels, 0, w);
		assertTrue(g.grabPixels(5000));
		return pixels;
	}

	private static byte[] write(BufferedImage img, String compression) throws Exception {
		ImageWriter w = ImageIO.getImageWritersByFormatName("bmp").next();
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		try (ImageOutputStream out = ImageIO.createImageOutputStream(bos)) {
			w.setOutput(out);
			ImageWriteParam p = w.getDefaultWriteParam();
			p.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
			p.setCompressionType(compression);
			w.write(null, new IIOImage(img, null, null), p);
		}
		return bos.toByteArray();
	}

	/** Runs and single pixels of an indexed image, odd width, read back from RLE8 and RLE4. */
	@Test
	void rleRowsMatchTheImage() throws Exception {
		// a full palette, or ImageIO writes RLE8 data with a bit count of 4
		byte[] r = new byte[256], g = new byte[256], b = new byte[256];
		for (int i = 0; i < 256; i++) {
			r[i] = (byte) (i * 16);
			g[i] = (byte) (255 - i * 16);
			b[i] = (byte) (i * 5);
		}
		for (int bits : new int[] { 8, 4 }) {
			// even absolute runs for RLE4: ImageIO's writer pads odd ones against the format
			int w = bits == 8 ? 13 : 14;
			BufferedImage img = new BufferedImage(w, 7, bits == 8 ? BufferedImage.TYPE_BYTE_INDEXED
					: BufferedImage.TYPE_BYTE_BINARY, new IndexColorModel(bits, 1 << bits, r, g, b));
			for (int y = 0; y < 7; y++)
				for (int x = 0; x < w; x++)
					img.getRaster().setSample(x, y, 0, x < 6 ? y : (x * 7 + y) % 16);
			BmpReader reader = new BmpReader(RandomAccessFactory.createRO(write(img, bits == 8 ? "BI_RLE8" : "BI_RLE4")));
			assertEquals(bits == 8 ? 1 : 2, reader.infoHeader.compression);
			int[] pixels = grab(reader.getProducer(0), w, 7);
			for (int y = 0; y < 7; y++)
				for (int x = 0; x < w; x++)
					assertEquals(img.getRGB(x, y), pixels[y * w + x], bits + " bits at " + x + "," + y);
		}
	}

	/** Delta records move the next pixels right and up (rows are stored bottom-up). */
	@Test
	void deltaSkipsPixels() throws Exception {
		byte[] rle = { 4, 1, 0, 2, 1, 2, 2, 3, 0, 0, 2, 4, 0, 2, 2, 0, 2, 4, 0, 1 };
		// row 0: four of colour 1, then dx 1, dy 2; row 2 from x 5: two of colour 3;
		// row 3: two of colour 4, dx 2, dy 0, two of colour 4
		ByteBuffer bmp = ByteBuffer.allocate(14 + 40 + 5 * 4 + rle.length).order(ByteOrder.LITTLE_ENDIAN);
		bmp.put((byte) 'B').put((byte) 'M').putInt(bmp.capacity()).putInt(0).putInt(14 + 40 + 20);
		bmp.putInt(40).putInt(8).putInt(4).putShort((short) 1).putShort((short) 8).putInt(1)
				.putInt(rle.length).putInt(0).putInt(0).putInt(5).putInt(0);
		for (int i = 0; i < 5; i++)
			bmp.putInt(i * 0x101010);
		bmp.put(rle);
		BmpReader reader = new BmpReader(RandomAccessFactory.createRO(bmp.array()));
		int[] p = grab(reader.getProducer(0), 8, 4);
		int[] expected = { // top-down
				4, 4, 0, 0, 4, 4, 0, 0, //
				0, 0, 0, 0, 0, 3, 3, 0, //
				0, 0, 0, 0, 0, 0, 0, 0, //
				1, 1, 1, 1, 0, 0, 0, 0 };
		for (int i = 0; i < p.length; i++)
			assertEquals(0xFF000000 | expected[i] * 0x101010, p[i], "pixel " + i);
	}
}
