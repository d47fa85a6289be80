package com.cytania.reader;

import com.cytania.uio.RandomAccessRO;

import java.awt.Rectangle;
import java.awt.image.ImageProducer;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Base of the readers: holds the source and the regions of interest.
 */
public abstract class AbstractImageReader implements ImageReader {

	protected RandomAccessRO ro;

	private final Map<Integer, Rectangle> rois = new HashMap<>();

	public ImageProducer getProducer(int imageIndex) {
		return getProducer(imageIndex, -1);
	}

	public ImageProducer getThumbnail() throws IOException {
		return null;
	}

	public boolean saveImage(int imageIndex, String fileName) throws IOException {
		return false;
	}

	public boolean saveThumbnail(String fileName) throws IOException {
		return false;
	}

	public void setROI(int imageIndex, Rectangle roi) {
		if (roi == null)
			rois.remove(imageIndex);
		else
			rois.put(imageIndex, new Rectangle(roi));
	}

	protected Rectangle getROI(int imageIndex) {
		return rois.get(imageIndex);
	}

	public int getChannelCount(int imageIndex) {
		return Long.bitCount(getOriginalChannels(imageIndex));
	}

	public long getAvailableChannels(int imageIndex) {
		return getOriginalChannels(imageIndex);
	}

	public long getOriginalChannels(int imageIndex) {
		return 7;
	}
}
