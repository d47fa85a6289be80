package com.cytania.reader.tiff;

import com.cytania.reader.ImageProducerAdapter;
import com.cytania.reader.ps6.ImageResourceBlock;
import com.cytania.reader.ps6.PSDutils;
import com.cytania.uio.RandomAccessRO;

import java.awt.image.ImageProducer;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * An image file directory (IFD) of a TIFF structure, as in TIFF files and EXIF data. Its children
 * are the directories it points to (SubIFDs, EXIF, GPS and interoperability directories).
 */
public class ImageFileDirectory {

	private static final int[] CHILD_TAGS = { 330, 34665, 34853, 40965 };

	private final RandomAccessRO in;
	private final long base;
	private final long offset;
	private final boolean motorola;
	private final List<IFDEntry> entries = new ArrayList<>();
	private final List<Object> children = new ArrayList<>();
	private final long nextOffset;

	/**
	 * Reads the directory at offset and the directories it points to.
	 * 
	 * @param base position of the TIFF header in the source; offsets count from there
	 * @param motorola true for big-endian ("MM") data
	 * @param visited offsets of the directories read so far, to stop at loops
	 */
	public ImageFileDirectory(RandomAccessRO in, long base, long offset, boolean motorola,
			Set<Long> visited) throws IOException {
		this.in = in;
		this.base = base;
		this.offset = offset;
		this.motorola = motorola;
		visited.add(offset);
		long pos = base + offset;
		byte[] b = new byte[12];
		if (pos + 2 > in.length())
			throw new IOException("TIFF directory out of file bounds");
		in.seek(pos);
		in.readFully(b, 0, 2);
		int count = (int) get(b, 0, 2);
		if (pos + 2 + 12L * count + 4 > in.length())
			throw new IOException("TIFF directory out of file bounds");
		for (int i = 0; i < count; i++) {
			in.seek(pos + 2 + 12L * i);
			in.readFully(b);
			int tag = (int) get(b, 0, 2);
			int type = (int) get(b, 2, 2);
			int n = (int) get(b, 4, 4);
			int size = type > 0 && type < IFDEntry.TYPE_SIZES.length ? IFDEntry.TYPE_SIZES[type] : 1;
			// values of up to four bytes stand in the entry itself
			long valuePos = (long) size * n <= 4 ? pos + 2 + 12L * i + 8 : base + get(b, 8, 4);
			entries.add(new IFDEntry(in, tag, type, n, valuePos, motorola));
		}
		in.seek(pos + 2 + 12L * count);
		in.readFully(b, 0, 4);
		nextOffset = get(b, 0, 4);

		for (int childTag : CHILD_TAGS) {
			IFDEntry entry = getEntry(childTag);
			if (entry == null)
				continue;
			for (int childOffset : entry.ints()) {
				if (childOffset > 0 && !visited.contains((long) childOffset)) {
					try {
						children.add(new ImageFileDirectory(in, base, childOffset, motorola, visited));
					} catch (IOException e) {
						// a broken sub-directory leaves the rest readable
					}
				}
			}
		}
	}

	private long get(byte[] b, int pos, int size) {
		long v = 0;
		for (int i = 0; i < size; i++)
			v = (v << 8) | (b[pos + (motorola ? i : size - 1 - i)] & 0xFF);
		return v;
	}

	/** Offset of the next directory in the chain; 0 at the end. */
	public long getNextOffset() {
		return nextOffset;
	}

	IFDEntry getEntry(int tag) {
		for (IFDEntry e : entries)
			if (e.tag == tag)
				return e;
		return null;
	}

	private int getInt(int tag, int def) throws IOException {
		IFDEntry e = getEntry(tag);
		return e == null || e.count < 1 ? def : (int) e.number(0);
	}

	int getInt(int tag) {
		try {
			return getInt(tag, 0);
		} catch (IOException e) {
			return 0;
		}
	}

	/** The entry with this tag name (such as "Make" or "DateTimeOriginal"), or null. */
	public IFDEntry getEntryByName(String name) {
		Integer tag = IFDEntry.tagOf(name);
		if (tag == null && name.startsWith("Tag")) {
			try {
				tag = Integer.valueOf(name.substring(3));
			} catch (NumberFormatException e) {
				return null;
			}
		}
		return tag == null ? null : getEntry(tag);
	}

	public int getEntryCount() {
		return entries.size();
	}

	public IFDEntry getEntryAt(int index) {
		return entries.get(index);
	}

	private int[] getInts(int tag) {
		IFDEntry e = getEntry(tag);
		if (e == null)
			return null;
		try {
			return e.ints();
		} catch (IOException ex) {
			return null;
		}
	}

	/** Positions of the strips in the source; null if the directory has none. */
	public int[] getStripOffsets() {
		int[] offsets = getInts(273);
		if (offsets != null)
			for (int i = 0; i < offsets.length; i++)
				offsets[i] += base;
		return offsets;
	}

	public int[] getStripByteCount() {
		return getInts(279);
	}

	/** Position in the source of the JPEG stream this directory points to; 0 if none. */
	public int getJpegSOI() {
		int soi = getInt(513);
		return soi == 0 ? 0 : (int) (soi + base);
	}

	public int getJpegDataLength() {
		return getInt(514);
	}

	/** True if this directory holds a reduced-resolution copy of an image. */
	public boolean isThumbnail() {
		return (getInt(254) & 1) != 0 || getInt(255) == 2;
	}

	/** True if this directory or one of its children is a thumbnail. */
	public boolean hasThumbnail() {
		if (isThumbnail())
			return true;
		for (Object child : children)
			if (child instanceof ImageFileDirectory && ((ImageFileDirectory) child).isThumbnail())
				return true;
		return false;
	}

	/**
	 * The pixels of this directory's image: the JPEG stream it points to if there is one, else
	 * its strips or tiles, decoded by javax.imageio.
	 */
	public ImageProducer getThumbnail() {
		int soi = getJpegSOI();
		if (soi != 0)
			return ImageProducerAdapter.createDecodingProducer(in, soi, null, 0, -1, null);
		// a TIFF header pointing at this directory, followed by the original data
		long o = offset;
		byte[] header = motorola
				? new byte[] { 'M', 'M', 0, 42, (byte) (o >> 24), (byte) (o >> 16), (byte) (o >> 8), (byte) o }
				: new byte[] { 'I', 'I', 42, 0, (byte) o, (byte) (o >> 8), (byte) (o >> 16), (byte) (o >> 24) };
		return ImageProducerAdapter.createDecodingProducer(in, base + 8, header, 0, -1, null);
	}

	public int getChildCount() {
		return children.size();
	}

	public Object getChildAt(int index) {
		return children.get(index);
	}

	/** The Photoshop image resource blocks stored in this directory (tag 34377). */
	public ImageResourceBlock[] getIRBs() {
		IFDEntry e = getEntry(34377);
		if (e == null)
			return new ImageResourceBlock[0];
		try {
			return PSDutils.parseIRBs(e.getRaw());
		} catch (IOException ex) {
			return new ImageResourceBlock[0];
		}
	}
}
