package com.cytania.reader;

import java.awt.Rectangle;
import java.awt.image.ImageProducer;
import java.io.IOException;

/**
 * A reader of one image file format. Get one from {@link ReaderFactory#createReader(String)}.
 */
public interface ImageReader {

	int getImageCount();

	int getWidth(int imageIndex);

	int getHeight(int imageIndex);

	/** The pixels of an image; null if the reader can't give them. */
	ImageProducer getProducer(int imageIndex);

	/**
	 * @param subsampling keep every n-th pixel of each row and column; -1 or 1 for all
	 */
	ImageProducer getProducer(int imageIndex, int subsampling);

	/** The embedded thumbnail, or null. */
	ImageProducer getThumbnail() throws IOException;

	/** Writes an image in its stored (compressed) form; false if it can't. */
	boolean saveImage(int imageIndex, String fileName) throws IOException;

	/** Writes the embedded thumbnail in its stored form; false if there is none. */
	boolean saveThumbnail(String fileName) throws IOException;

	/** Limits the pixels that later producers give to a region; null for the whole image. */
	void setROI(int imageIndex, Rectangle roi);

	int getChannelCount(int imageIndex);

	/** The channels the producers can give: bit n for channel n (0 red or gray, 1 green, 2 blue, 3 alpha). */
	long getAvailableChannels(int imageIndex);

	/** The channels stored in the file, as in {@link #getAvailableChannels(int)}. */
	long getOriginalChannels(int imageIndex);
}
