package com.cytania.reader.tiff;

import com.cytania.reader.AbstractImageReader;
import com.cytania.reader.ImageProducerAdapter;
import com.cytania.uio.RandomAccessFactory;
import com.cytania.uio.RandomAccessRO;

import java.awt.image.ImageProducer;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Reads TIFF files: the chain of image file directories is parsed here, the pixels are decoded by
 * javax.imageio. The images are the directories that aren't thumbnails.
 */
public class TiffReader extends AbstractImageReader {

	private final boolean motorola;
	private final List<ImageFileDirectory> ifds = new ArrayList<>();
	private final List<Integer> images = new ArrayList<>(); // chain index of each image

	public TiffReader(File file) throws IOException {
		this(RandomAccessFactory.createRO(file));
	}

	public TiffReader(RandomAccessRO ro) throws IOException {
		this.ro = ro;
		byte[] head = new byte[8];
		ro.seek(0);
		ro.readFully(head);
		if (!canRead(head))
			throw new IOException("Not a TIFF file");
		motorola = head[0] == 'M';
		long next = motorola
				? ((head[4] & 0xFFL) << 24) | ((head[5] & 0xFF) << 16) | ((head[6] & 0xFF) << 8) | (head[7] & 0xFF)
				: ((head[7] & 0xFFL) << 24) | ((head[6] & 0xFF) << 16) | ((head[5] & 0xFF) << 8) | (head[4] & 0xFF);
		Set<Long> visited = new HashSet<>();
		while (next > 0 && !visited.contains(next)) {
			ImageFileDirectory ifd = new ImageFileDirectory(ro, 0, next, motorola, visited);
			if (!ifd.isThumbnail())
				images.add(ifds.size());
			ifds.add(ifd);
			next = ifd.getNextOffset();
		}
	}

	/**
	 * Reads first bytes from stream to identify if this reader can parse it
	 */
	public static boolean canRead(byte[] firstBytes) {
		if (firstBytes.length < 4)
			return false;
		return (firstBytes[0] == 'I' && firstBytes[1] == 'I' && firstBytes[2] == 42 && firstBytes[3] == 0)
				|| (firstBytes[0] == 'M' && firstBytes[1] == 'M' && firstBytes[2] == 0 && firstBytes[3] == 42);
	}

	public int getIFDCount() {
		return ifds.size();
	}

	public ImageFileDirectory getIFD(int index) {
		return ifds.get(index);
	}

	public ImageFileDirectory getImageIFD(int imageIndex) {
		return ifds.get(images.get(imageIndex));
	}

	public int getImageCount() {
		return images.size();
	}

	public int getWidth(int imageIndex) {
		return getImageIFD(imageIndex).getInt(256);
	}

	public int getHeight(int imageIndex) {
		return getImageIFD(imageIndex).getInt(257);
	}

	public ImageProducer getProducer(int imageIndex, int subsampling) {
		return ImageProducerAdapter.createDecodingProducer(ro, 0, null, images.get(imageIndex),
				subsampling, getROI(imageIndex));
	}

	public long getOriginalChannels(int imageIndex) {
		ImageFileDirectory ifd = getImageIFD(imageIndex);
		int samples = ifd.getInt(277);
		if (samples == 0)
			samples = 1;
		int photometric = ifd.getInt(262);
		if (photometric <= 1 || photometric == 3) // gray or palette
			return samples > 1 ? 1 | 8 : 1;
		return (1L << Math.min(samples, 4)) - 1;
	}

	public long getAvailableChannels(int imageIndex) {
		// palette images come out as RGB
		return getImageIFD(imageIndex).getInt(262) == 3 ? 7 : getOriginalChannels(imageIndex);
	}
}
