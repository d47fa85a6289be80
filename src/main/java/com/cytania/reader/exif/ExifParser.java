package com.cytania.reader.exif;

import com.cytania.reader.tiff.ImageFileDirectory;
import com.cytania.uio.RandomAccessRO;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Parses the TIFF structure of EXIF data. The directories are listed in reading order: each one of
 * the chain (IFD0, IFD1) followed by those it points to (EXIF, GPS, interoperability).
 */
public class ExifParser {

	private final RandomAccessRO in;
	private final List<ImageFileDirectory> ifds = new ArrayList<>();

	/**
	 * @param tiffOffset position of the TIFF header ("II" or "MM") in the source
	 */
	public ExifParser(RandomAccessRO in, long tiffOffset) throws IOException {
		this.in = in;
		byte[] head = new byte[8];
		in.seek(tiffOffset);
		in.readFully(head);
		boolean motorola;
		if (head[0] == 'M' && head[1] == 'M')
			motorola = true;
		else if (head[0] == 'I' && head[1] == 'I')
			motorola = false;
		else
			throw new IOException("Bad EXIF byte order mark");
		long next = motorola
				? ((head[4] & 0xFFL) << 24) | ((head[5] & 0xFF) << 16) | ((head[6] & 0xFF) << 8) | (head[7] & 0xFF)
				: ((head[7] & 0xFFL) << 24) | ((head[6] & 0xFF) << 16) | ((head[5] & 0xFF) << 8) | (head[4] & 0xFF);
		Set<Long> visited = new HashSet<>();
		while (next > 0 && !visited.contains(next)) {
			ImageFileDirectory ifd = new ImageFileDirectory(in, tiffOffset, next, motorola, visited);
			add(ifd);
			next = ifd.getNextOffset();
		}
	}

	private void add(ImageFileDirectory ifd) {
		ifds.add(ifd);
		for (int i = 0; i < ifd.getChildCount(); i++)
			if (ifd.getChildAt(i) instanceof ImageFileDirectory)
				add((ImageFileDirectory) ifd.getChildAt(i));
	}

	/** The source the EXIF data is read from. */
	public RandomAccessRO getIn() {
		return in;
	}

	public int getIfdCount() {
		return ifds.size();
	}

	public ImageFileDirectory getIFD(int index) {
		return ifds.get(index);
	}
}
