package com.cytania.reader.marker;

import com.cytania.reader.exif.ExifParser;
import com.cytania.reader.ps6.ImageResourceBlock;
import com.cytania.reader.ps6.PSDutils;
import com.cytania.reader.tiff.ImageFileDirectory;
import com.cytania.uio.RandomAccessFactory;
import com.cytania.uio.RandomAccessRO;

import java.awt.Image;
import java.awt.Toolkit;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

/**
 * The metadata segments of a JPEG file: EXIF (APP1), ICC profile (APP2) and Photoshop image
 * resources (APP13).
 */
public class JpegMetadataReader {

	private static final String ICC_ID = "ICC_PROFILE\0";
	private static final String PHOTOSHOP_ID = "Photoshop 3.0\0";

	private final List<ExifApp1> exif = new ArrayList<>();
	private final TreeMap<Integer, byte[]> iccChunks = new TreeMap<>();
	private final ByteArrayOutputStream photoshop = new ByteArrayOutputStream();

	/**
	 * @param segments the marker segments as {marker, offset of the marker, length with the marker}
	 */
	public JpegMetadataReader(RandomAccessRO ro, List<long[]> segments) throws IOException {
		for (long[] seg : segments) {
			int marker = (int) seg[0];
			if (marker != 0xE1 && marker != 0xE2 && marker != 0xED)
				continue;
			byte[] bytes = new byte[(int) seg[2]];
			ro.seek(seg[1]);
			ro.readFully(bytes);
			if (marker == 0xE1 && ExifApp1.isExif(bytes, 4)) {
				exif.add(new ExifApp1(RandomAccessFactory.createRO(bytes)));
			} else if (marker == 0xE2 && startsWith(bytes, 4, ICC_ID) && bytes.length > 18) {
				// sequence number (from 1) and count follow the identifier
				int seq = bytes[4 + ICC_ID.length()] & 0xFF;
				int from = 6 + ICC_ID.length();
				byte[] chunk = new byte[bytes.length - from];
				System.arraycopy(bytes, from, chunk, 0, chunk.length);
				iccChunks.put(seq, chunk);
			} else if (marker == 0xED && startsWith(bytes, 4, PHOTOSHOP_ID)) {
				// large resource data is split over several segments
				int from = 4 + PHOTOSHOP_ID.length();
				photoshop.write(bytes, from, bytes.length - from);
			}
		}
	}

	private static boolean startsWith(byte[] bytes, int off, String id) {
		if (bytes.length < off + id.length())
			return false;
		for (int i = 0; i < id.length(); i++)
			if (bytes[off + i] != (byte) id.charAt(i))
				return false;
		return true;
	}

	public boolean hasExif() {
		return !exif.isEmpty();
	}

	public ExifApp1[] getExif() {
		return exif.toArray(new ExifApp1[0]);
	}

	/**
	 * The embedded ICC profiles, joined from their APP2 chunks; empty if there is none.
	 */
	public byte[][] getICCProfile() {
		if (iccChunks.isEmpty())
			return new byte[0][];
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		for (byte[] chunk : iccChunks.values())
			bos.write(chunk, 0, chunk.length);
		return new byte[][] { bos.toByteArray() };
	}

	/**
	 * The Photoshop image resources of the file (where Photoshop keeps the ICC profile, id 1039),
	 * joined from all APP13 segments into one element; it holds no blocks if there are none.
	 */
	public PhotoshopResources[] getPhotoshopResources() {
		return new PhotoshopResources[] { new PhotoshopResources(
				PSDutils.parseIRBs(photoshop.toByteArray())) };
	}

	/**
	 * The thumbnail stored in the first EXIF segment, or null.
	 */
	public Image getThumbnail() throws IOException {
		if (exif.isEmpty())
			return null;
		ExifParser parser = exif.get(0).getExifParser();
		for (int i = 0; i < parser.getIfdCount(); i++) {
			ImageFileDirectory ifd = parser.getIFD(i);
			int offset = ifd.getJpegSOI();
			int length = ifd.getJpegDataLength();
			if (offset != 0 && length > 0) {
				RandomAccessRO in = parser.getIn();
				if (offset + (long) length > in.length())
					throw new IOException("EXIF thumbnail out of bounds");
				byte[] bytes = new byte[length];
				in.seek(offset);
				in.readFully(bytes);
				return Toolkit.getDefaultToolkit().createImage(bytes);
			}
		}
		return null;
	}

	/** The Photoshop image resource blocks of a JPEG file. */
	public static class PhotoshopResources {
		private final ImageResourceBlock[] blocks;

		PhotoshopResources(ImageResourceBlock[] blocks) {
			this.blocks = blocks;
		}

		/** The blocks with the given resource id. */
		public ImageResourceBlock[] getIRBs(int id) {
			return PSDutils.getIRBs(blocks, new int[] { id });
		}
	}
}
