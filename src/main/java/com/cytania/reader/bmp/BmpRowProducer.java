/*
 * Turns raw BMP pixel rows into packed ARGB ints and hands them to the image consumer one row at a
 * time. loadImage asks the subclass for row bytes through getByteRow, passes them to decodeRow,
 * which picks a decoder by bit count, and each decoder except the grayscale one ends in finishRow,
 * which can narrow the result to one channel. A single byte buffer and a single int row are
 * allocated up front and reused for every row.
 */
package com.cytania.reader.bmp;

import com.cytania.reader.ImageProducerAdapter;
import com.cytania.uio.RandomAccessRO;
import com.cytania.uio.io.BitInputStream;
import com.cytania.uio.io.IOutils;

import java.awt.event.ActionListener;
import java.io.ByteArrayInputStream;
import java.io.IOException;

abstract class BmpRowProducer extends ImageProducerAdapter {
	/**
	 * Prefix strings for error text: index 1 goes before the message of a decoding IOException,
	 * index 0 before an unsupported bit count.
	 */
	static private String[] messages;
	static {
		String[] strings = new String[2];
		char[] chars = "".toCharArray();
		for(int i = 0; i < chars.length; i++) {
			int keyIndex = i % 5;
			int key = keyIndex != 0?(keyIndex != 1?(keyIndex != 2?(keyIndex != 3?25:62):76):117):11;
			chars[i] = (char)(chars[i] ^ key);
		}
		strings[0] = (new String(chars)).intern();

		chars = "".toCharArray();
		for(int i = 0; i < chars.length; i++) {
			int keyIndex = i % 5;
			int key = keyIndex != 0?(keyIndex != 1?(keyIndex != 2?(keyIndex != 3?25:62):76):117):11;
			chars[i] = (char)(chars[i] ^ key);
		}
		strings[1] = (new String(chars)).intern();
		messages = strings;
	}

	BmpReader reader;
	byte[] buffer;
	RandomAccessRO source;
	/**
	 * Masks with the low 1 to 7 bits set, each equal to 2^n − 1.
	 */
	int[] bitMasks = new int[]{1, 3, 7, 15, 31, 63, 127};


	public BmpRowProducer(BmpReader reader, RandomAccessRO source, ActionListener l) {
		this.source = source;
		this.reader = reader;
		this.setListener(l);
	}

	public int getWidth() {
		return reader.infoHeader.getWidth();
	}

	public int getHeight() {
		return reader.infoHeader.getHeight();
	}

	public short getBitCount() {
		return reader.infoHeader.getBitCount();
	}

	int[] decodeRow(int[] pixels, int yOffset, byte[] byteRow) {
		short bits = this.getBitCount();
		int width = getWidth();
		// The caller's array is reused only when its length is exactly the image width; otherwise
		// a fresh one is made.
		if(pixels == null || pixels.length != width) {
			pixels = new int[width];
		}

		switch(bits) {
			case 1:
			case 4:
				// A failed packed decode is reported on stderr and the partly filled array is
				// returned, so one bad row does not stop the whole load.
				try {
					return this.decodePackedRow(pixels, yOffset, byteRow, width, bits);
				} catch (IOException e) {
					System.err.println(new StringBuffer(messages[1]).append(e.getMessage()).toString());
					return pixels;
				}
			case 8:
				if(reader.palette != null) {
					try {
						return this.decodeIndexed8Row(pixels, yOffset, byteRow, width);
					} catch (IOException e) {
						System.err.println(new StringBuffer(messages[1]).append(e.getMessage()).toString());
						return pixels;
					}
				}
				// Without a palette, 8-bit data is grayscale: the byte is copied into red, green
				// and blue, so 0x80 becomes 0xFF808080.
				return this.decodeGrayRow(pixels, yOffset, byteRow, width);
			case 16:
				return this.decode16Row(pixels, yOffset, byteRow, width);
			case 24:
				return this.decode24Row(pixels, yOffset, byteRow, width);
			case 32:
				// Without alpha the fourth byte is ignored and every pixel is opaque; with alpha
				// the value goes through ccModel32.
				return reader.hasAlpha?this.decodeArgb32Row(pixels, yOffset, byteRow, width):this.decode32Row(pixels, yOffset, byteRow, width);
			default:
				// Any other count, for example 2, throws IllegalArgumentException.
				throw new IllegalArgumentException(new StringBuffer(messages[0]).append(bits).toString());
		}
	}

	int[] decodeGrayRow(int[] pixels, int yOffset, byte[] byteRow, int width) {
		for(int x = 0; x < width; x++) {
			int rgb = (byteRow[x] & 255) << 16;
			rgb += (byteRow[x] & 255) << 8;
			rgb += byteRow[x] & 255;
			pixels[x + yOffset] = 0xff000000 | rgb;
		}
		return pixels;
	}

	int[] decodePackedRow(int[] pixels, int yOffset, byte[] byteRow, int width, int bits) throws IOException {
		// BitInputStream yields one bits-wide palette index per read, for 1- or 4-bit pixels.
		BitInputStream in = new BitInputStream(new ByteArrayInputStream(byteRow));
		in.setBitsToRead(bits);
		for(int x = 0; x < width; x++) {
			int colorIndex = in.read();
			// Palette entries are 4 bytes wide, with blue at offset 0, green at 1 and red at 2;
			// index 5 reads palette[20..22].
			pixels[x + yOffset] = reader.palette[colorIndex * 4] & 255 | ((reader.palette[colorIndex * 4 + 1] & 255) << 8) | ((reader.palette[colorIndex * 4 + 2] & 255) << 16) | 0xff000000;
		}
		return finishRow(pixels, yOffset);
	}

	int[] decodeIndexed8Row(int[] pixels, int yOffset, byte[] byteRow, int width) throws IOException {
		for(int x = 0; x < width; x++) {
			int colorIndex = (byteRow[x] & 255) * 4;
			pixels[x + yOffset] = reader.palette[colorIndex] & 255 | ((reader.palette[colorIndex + 1] & 255) << 8) | ((reader.palette[colorIndex + 2] & 255) << 16) | 0xff000000;
		}
		return finishRow(pixels, yOffset);
	}

	int[] decode16Row(int[] pixels, int yOffset, byte[] byteRow, int width) {
		for(int x = 0; x < width; x++) {
			// two bytes per pixel, little endian
			int index = x << 1;
			// Bytes 0x34, 0x12 give 0x1234, which ccModel16 turns into ARGB.
			int color = ((byteRow[index + 1] & 255) << 8) + (byteRow[index] & 255);
			pixels[x + yOffset] = reader.ccModel16.getRGB(color);
		}
		return finishRow(pixels, yOffset);
	}

	int[] decode24Row(int[] pixels, int yOffset, byte[] byteRow, int width) {
		for(int x = 0; x < width; x++) {
			int index = x * 3;
			// Bytes are stored blue, green, red, so 0x10, 0x20, 0x30 becomes 0xFF302010.
			int color = (byteRow[index + 2] & 255) << 16;
			color += (byteRow[index + 1] & 255) << 8;
			color += byteRow[index] & 255;
			pixels[x + yOffset] = 0xff000000 | color;
		}
		return finishRow(pixels, yOffset);
	}

	int[] decode32Row(int[] pixels, int yOffset, byte[] byteRow, int width) {
		for(int x = 0; x < width; x++) {
			// Four bytes per pixel; the fourth is skipped here.
			int index = x * 4;
			int color = (byteRow[index + 2] & 255) << 16;
			color += (byteRow[index + 1] & 255) << 8;
			color += byteRow[index] & 255;
			pixels[x + yOffset] = 0xff000000 | color;
		}
		return finishRow(pixels, yOffset);
	}

	int[] decodeArgb32Row(int[] pixels, int yOffset, byte[] byteRow, int width) {
		for(int x = 0; x < width; x++) {
			int index = x * 4;
			// The fourth byte becomes the top 8 bits, ahead of red, green and blue.
			int alpha = (byteRow[index + 3] & 255) << 24;
			int color = ((byteRow[index + 2] & 255) << 16) + ((byteRow[index + 1] & 255) << 8) + (byteRow[index] & 255);
			pixels[x + yOffset] = reader.ccModel32.getRGB(alpha | color);
		}
		return finishRow(pixels, yOffset);
	}

	// extracts a single channel if one was requested
	private int[] finishRow(int[] pixels, int yOffset) {
		// A channel index of -1 means no single channel was requested, so the full ARGB row is
		// kept.
		if(this.getChannelToRead() != -1) {
			return this.extractChannel(pixels, yOffset);
		}
		return pixels;
	}

	protected void loadImage() throws IOException {
		int width = this.getWidth();
		int height = this.getHeight();
		// Reading row 0 first sizes the byte buffer and allocates the int row, and both are reused
		// in the loops below.
		byte[] data = this.getByteRow(0);
		int[] row = this.decodeRow(null, 0, data);
		if(this.roi == null) {
			for(int y = 0; y < height; y++) {
				// Output row y comes from stored row height − (y + 1); with height 100, y = 0
				// reads row 99.
				data = this.getByteRow(height - (y + 1), data);
				this.setPixels(0, y, width, 1, this.colorModel, this.decodeRow(row, 0, data), 0, width);
			}
			return;
		}

		// Only rows inside the region are decoded, and each delivery starts at column roi.x of the
		// decoded row, roi.width pixels wide.
		for(int y = this.roi.y; y < this.roi.y + this.roi.height; y++) {
			data = this.getByteRow(height - (y + 1), data);
			this.setPixels(0, y, this.roi.width, 1, this.colorModel, this.decodeRow(row, 0, data), this.roi.x, this.roi.width);
		}
	}

	protected abstract byte[] getByteRow(int y) throws IOException;

	protected abstract byte[] getByteRow(int y, byte[] dataBuffer) throws IOException;

	/**
	 * Closes the source when the producer is garbage collected.
	 */
	public void finalize() {
		IOutils.closeStream(this.source);
	}
}
