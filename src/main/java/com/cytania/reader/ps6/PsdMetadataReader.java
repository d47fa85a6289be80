package com.cytania.reader.ps6;

import com.cytania.reader.AbstractImageReader;
import com.cytania.uio.RandomAccessRO;

import java.awt.image.ImageProducer;
import java.io.IOException;

/**
 * Reads the header and the image resources of a Photoshop (PSD) file. It gives no pixels.
 */
public class PsdMetadataReader extends AbstractImageReader {

	private final int channels;
	private final int width;
	private final int height;
	private final int mode;
	private final ImageResourceBlock[] irbs;

	public PsdMetadataReader(RandomAccessRO ro) throws IOException {
		this.ro = ro;
		byte[] head = new byte[26];
		ro.seek(0);
		ro.readFully(head);
		if (!canRead(head))
			throw new IOException("Not a PSD file");
		channels = u16(head, 12);
		height = u32(head, 14);
		width = u32(head, 18);
		mode = u16(head, 24);
		byte[] len = new byte[4];
		ro.readFully(len);
		long resources = 26 + 4 + (u32(len, 0) & 0xFFFFFFFFL);
		ro.seek(resources);
		ro.readFully(len);
		int size = u32(len, 0);
		if (size < 0 || resources + 4 + size > ro.length())
			throw new IOException("PSD image resources out of file bounds");
		byte[] data = new byte[size];
		ro.readFully(data);
		irbs = PSDutils.parseIRBs(data);
	}

	public static boolean canRead(byte[] firstBytes) {
		return firstBytes.length >= 4 && firstBytes[0] == '8' && firstBytes[1] == 'B'
				&& firstBytes[2] == 'P' && firstBytes[3] == 'S';
	}

	private static int u16(byte[] b, int pos) {
		return ((b[pos] & 0xFF) << 8) | (b[pos + 1] & 0xFF);
	}

	private static int u32(byte[] b, int pos) {
		return (u16(b, pos) << 16) | u16(b, pos + 2);
	}

	/** All image resource blocks of the file. */
	public ImageResourceBlock[] getIRBs() {
		return irbs;
	}

	public int getImageCount() {
		return 1;
	}

	public int getWidth(int imageIndex) {
		return width;
	}

	public int getHeight(int imageIndex) {
		return height;
	}

	/** None: this reader reads metadata only. */
	public ImageProducer getProducer(int imageIndex, int subsampling) {
		return null;
	}

	public long getOriginalChannels(int imageIndex) {
		// bitmap, gray, indexed and duotone have one colour channel
		int colour = mode == 0 || mode == 1 || mode == 2 || mode == 8 ? 1 : mode == 4 ? 4 : 3;
		long mask = (1L << colour) - 1;
		return channels > colour ? mask | 8 : mask;
	}
}
