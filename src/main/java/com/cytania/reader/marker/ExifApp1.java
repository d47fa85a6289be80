package com.cytania.reader.marker;

import com.cytania.reader.exif.ExifParser;
import com.cytania.uio.RandomAccessFactory;
import com.cytania.uio.RandomAccessRO;

import java.io.File;
import java.io.IOException;

/**
 * The APP1 segment of a JPEG file that holds EXIF data. Its source (getExifParser().getIn())
 * starts at the segment's marker.
 */
public class ExifApp1 {

	/**
	 * getLength() - OFFSET is the position right after the segment in the source: the length
	 * field doesn't count the two marker bytes.
	 */
	public static final int OFFSET = -2;

	private static final byte[] EXIF_ID = { 'E', 'x', 'i', 'f', 0, 0 };

	private final int length;
	private final ExifParser exifParser;

	/**
	 * Reads the first EXIF APP1 segment of a JPEG file. The source runs from the segment to the
	 * end of the file.
	 */
	public ExifApp1(File file) throws IOException {
		this(fromSegment(file));
	}

	/**
	 * @param in a source whose position 0 is the APP1 marker
	 */
	public ExifApp1(RandomAccessRO in) throws IOException {
		byte[] head = new byte[10];
		in.seek(0);
		in.readFully(head);
		if ((head[0] & 0xFF) != 0xFF || (head[1] & 0xFF) != 0xE1)
			throw new IOException("Not an APP1 segment");
		length = ((head[2] & 0xFF) << 8) | (head[3] & 0xFF);
		if (!isExif(head, 4))
			throw new IOException("APP1 segment without EXIF data");
		exifParser = new ExifParser(in, 10);
	}

	static boolean isExif(byte[] bytes, int off) {
		if (bytes.length < off + EXIF_ID.length)
			return false;
		for (int i = 0; i < EXIF_ID.length; i++)
			if (bytes[off + i] != EXIF_ID[i])
				return false;
		return true;
	}

	private static RandomAccessRO fromSegment(File file) throws IOException {
		RandomAccessRO ro = RandomAccessFactory.createRO(file);
		try {
			long fileLength = ro.length();
			long pos = 2;
			byte[] head = new byte[10];
			while (pos + head.length <= fileLength) {
				ro.seek(pos);
				ro.readFully(head);
				int marker = head[1] & 0xFF;
				if ((head[0] & 0xFF) != 0xFF || marker == 0xDA || marker == 0xD9)
					break;
				if (marker == 0xE1 && isExif(head, 4))
					return RandomAccessFactory.createBufferedRO(ro, pos, (int) (fileLength - pos));
				pos += 2 + (((head[2] & 0xFF) << 8) | (head[3] & 0xFF));
			}
		} finally {
			ro.close();
		}
		throw new IOException("No EXIF segment in " + file);
	}

	/** The value of the segment's length field. */
	public int getLength() {
		return length;
	}

	public ExifParser getExifParser() throws IOException {
		return exifParser;
	}

	public String getName() {
		return "APP1 Exif";
	}
}
