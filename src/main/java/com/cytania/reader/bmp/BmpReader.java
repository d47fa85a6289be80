package com.cytania.reader.bmp;

import com.cytania.reader.AbstractImageReader;
import com.cytania.reader.ImageProducerAdapter;
import com.cytania.uio.RandomAccessRO;

import java.awt.Rectangle;
import java.awt.image.DirectColorModel;
import java.awt.image.ImageProducer;
import java.io.IOException;

/**
 * Reads Windows BMP files. Run-length encoded (RLE8, RLE4) images are decoded here, row by row;
 * the others by javax.imageio.
 */
public class BmpReader extends AbstractImageReader {

	/** BITMAPFILEHEADER */
	static class FileHeader {
		int fileSize;
		/** Position of the pixel data in the file. */
		int dataOffset;
	}

	/** BITMAPINFOHEADER (or the older BITMAPCOREHEADER) */
	static class InfoHeader {
		int size;
		int width;
		int height;
		short bitCount;
		int compression;
		int colorsUsed;

		int getWidth() {
			return width;
		}

		int getHeight() {
			return height;
		}

		short getBitCount() {
			return bitCount;
		}

		/** Bytes of one uncompressed row, padded to 4 bytes. */
		int getZeilenLaenge() {
			return ((width * bitCount + 31) / 32) * 4;
		}
	}

	FileHeader fileHeader = new FileHeader();
	InfoHeader infoHeader = new InfoHeader();
	/** Colour table, four bytes (blue, green, red, unused) an entry; null without one. */
	byte[] palette;
	boolean hasAlpha;
	DirectColorModel ccModel16 = new DirectColorModel(16, 0x7C00, 0x03E0, 0x001F);
	DirectColorModel ccModel32 = new DirectColorModel(32, 0xFF0000, 0xFF00, 0xFF, 0xFF000000);

	public BmpReader(RandomAccessRO ro) throws IOException {
		this.ro = ro;
		byte[] head = new byte[18];
		ro.seek(0);
		ro.readFully(head);
		if (!canRead(head))
			throw new IOException("Not a BMP file");
		fileHeader.fileSize = le(head, 2, 4);
		fileHeader.dataOffset = le(head, 10, 4);
		InfoHeader ih = infoHeader;
		ih.size = le(head, 14, 4);
		if (ih.size < 12)
			throw new IOException("Bad BMP header");
		byte[] info = new byte[ih.size];
		ro.seek(14);
		ro.readFully(info);
		int entrySize;
		if (ih.size == 12) { // BITMAPCOREHEADER
			ih.width = le(info, 4, 2);
			ih.height = le(info, 6, 2);
			ih.bitCount = (short) le(info, 10, 2);
			entrySize = 3;
		} else {
			ih.width = le(info, 4, 4);
			ih.height = Math.abs(le(info, 8, 4));
			ih.bitCount = (short) le(info, 14, 2);
			ih.compression = le(info, 16, 4);
			ih.colorsUsed = le(info, 32, 4);
			entrySize = 4;
			if (ih.size >= 56 || ih.compression == 3) {
				// bit fields follow the 40-byte header or stand in the larger ones
				byte[] masks = new byte[16];
				ro.seek(14 + 40);
				ro.readFully(masks, 0, ih.size >= 56 ? 16 : 12);
				int r = le(masks, 0, 4), g = le(masks, 4, 4), b = le(masks, 8, 4), a = le(masks, 12, 4);
				if (ih.compression == 3 && ih.bitCount == 16)
					ccModel16 = new DirectColorModel(16, r, g, b);
				if (ih.compression == 3 && ih.bitCount == 32) {
					hasAlpha = a != 0;
					ccModel32 = new DirectColorModel(32, r, g, b, a);
				}
			}
		}
		if (ih.bitCount <= 8) {
			int colours = ih.colorsUsed > 0 ? ih.colorsUsed : 1 << ih.bitCount;
			byte[] table = new byte[colours * entrySize];
			ro.seek(14 + ih.size + (ih.compression == 3 && ih.size == 40 ? 12 : 0));
			ro.readFully(table);
			palette = new byte[4 << ih.bitCount]; // indices beyond the table give black
			for (int i = 0; i < colours && i < 1 << ih.bitCount; i++)
				System.arraycopy(table, i * entrySize, palette, i * 4, 3);
		}
	}

	public static boolean canRead(byte[] firstBytes) {
		return firstBytes.length >= 2 && firstBytes[0] == 'B' && firstBytes[1] == 'M';
	}

	private static int le(byte[] b, int pos, int size) {
		int v = 0;
		for (int i = size - 1; i >= 0; i--)
			v = (v << 8) | (b[pos + i] & 0xFF);
		return v;
	}

	public int getImageCount() {
		return 1;
	}

	public int getWidth(int imageIndex) {
		return infoHeader.getWidth();
	}

	public int getHeight(int imageIndex) {
		return infoHeader.getHeight();
	}

	/**
	 * Subsampling applies to images that javax.imageio decodes; RLE images come whole.
	 */
	public ImageProducer getProducer(int imageIndex, int subsampling) {
		Rectangle roi = getROI(imageIndex);
		if (infoHeader.compression == 1 || infoHeader.compression == 2) {
			RleBmpRowProducer producer = new RleBmpRowProducer(ro, null, this);
			producer.setROI(roi);
			return producer;
		}
		return ImageProducerAdapter.createDecodingProducer(ro, 0, null, 0, subsampling, roi);
	}

	public long getOriginalChannels(int imageIndex) {
		return hasAlpha ? 15 : 7;
	}
}
