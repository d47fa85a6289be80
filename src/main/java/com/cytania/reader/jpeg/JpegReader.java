package com.cytania.reader.jpeg;

import com.cytania.reader.AbstractImageReader;
import com.cytania.reader.ImageProducerAdapter;
import com.cytania.reader.marker.JpegMetadataReader;
import com.cytania.uio.RandomAccessFactory;
import com.cytania.uio.RandomAccessRO;

import java.awt.Rectangle;
import java.awt.image.ImageProducer;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads JPEG images. The markers up to the start of scan are parsed here; the pixels are decoded by
 * javax.imageio. A stream whose start-of-image marker was cut off is read as if it were there.
 */
public class JpegReader extends AbstractImageReader {

	private static final byte[] SOI = { (byte) 0xFF, (byte) 0xD8 };

	private final boolean hasSOI;
	private int type = -1;
	private int width;
	private int height;
	private int components;
	private final List<long[]> segments = new ArrayList<>(); // {marker, offset, length}
	private JpegMetadataReader metadataReader;

	public JpegReader(byte[] bytes) throws IOException {
		this(RandomAccessFactory.createRO(bytes));
	}

	public JpegReader(RandomAccessRO ro) throws IOException {
		this.ro = ro;
		byte[] head = new byte[2];
		ro.seek(0);
		ro.readFully(head);
		hasSOI = (head[0] & 0xFF) == 0xFF && (head[1] & 0xFF) == 0xD8;
		readMarkers(hasSOI ? 2 : 0);
	}

	/**
	 * Reads first bytes from stream to identify if this reader can parse it
	 */
	public static boolean canRead(byte[] firstBytes) {
		return firstBytes.length >= 3 && (firstBytes[0] & 0xFF) == 0xFF
				&& (firstBytes[1] & 0xFF) == 0xD8 && (firstBytes[2] & 0xFF) == 0xFF;
	}

	/** Walks the marker segments up to the start of scan (SOS) or the end of image. */
	private void readMarkers(long pos) throws IOException {
		long length = ro.length();
		while (pos + 4 <= length) {
			ro.seek(pos);
			if (ro.read() != 0xFF)
				throw new IOException("JPEG marker expected at " + pos);
			int marker = ro.read();
			while (marker == 0xFF)
				marker = ro.read();
			if (marker == 0xD9 || marker < 0)
				break;
			if (marker == 0x01 || (marker >= 0xD0 && marker <= 0xD7)) {
				pos = ro.getFilePointer();
				continue;
			}
			int segLength = (ro.read() << 8) | ro.read();
			if (segLength < 2)
				throw new IOException("Bad JPEG segment length at " + pos);
			long segStart = ro.getFilePointer() - 4; // at the marker
			segments.add(new long[] { marker, segStart, segLength + 2 });
			if (marker >= 0xC0 && marker <= 0xCF && marker != 0xC4 && marker != 0xC8
					&& marker != 0xCC && type < 0) {
				type = marker;
				ro.read(); // precision
				height = (ro.read() << 8) | ro.read();
				width = (ro.read() << 8) | ro.read();
				components = ro.read();
			}
			if (marker == 0xDA)
				break;
			pos = segStart + 2 + segLength;
		}
		if (type < 0)
			throw new IOException("No JPEG frame header found");
	}

	/** The start-of-frame marker of the image (0xC0 baseline, 0xC2 progressive, 0xC3 lossless, ...). */
	public int getType() {
		return type;
	}

	public JpegMetadataReader getJpegMetadataReader() throws IOException {
		if (metadataReader == null)
			metadataReader = new JpegMetadataReader(ro, segments);
		return metadataReader;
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

	public ImageProducer getProducer(int imageIndex, int subsampling) {
		Rectangle roi = getROI(imageIndex);
		return ImageProducerAdapter.createDecodingProducer(ro, 0, hasSOI ? null : SOI, 0,
				subsampling, roi);
	}

	public long getOriginalChannels(int imageIndex) {
		return components == 1 ? 1 : components == 4 ? 15 : 7;
	}
}
