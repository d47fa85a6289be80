package com.cytania.reader;

import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.ColorModel;
import java.awt.image.ImageConsumer;
import java.awt.image.ImageProducer;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.imageio.ImageIO;
import javax.imageio.ImageReadParam;
import javax.imageio.stream.ImageInputStream;
import javax.imageio.stream.ImageInputStreamImpl;

import com.cytania.uio.RandomAccessRO;

/**
 * An ImageProducer that loads its pixels when production starts. Subclasses implement
 * {@link #loadImage()} and hand rows on with {@link #setPixels}. With a region of interest, the
 * consumers get an image of the region's size; rows are passed in image coordinates and columns
 * already relative to the region.
 */
public abstract class ImageProducerAdapter implements ImageProducer {

	/** Region of interest; null for the whole image. */
	protected Rectangle roi;

	protected ColorModel colorModel = ColorModel.getRGBdefault();

	private final List<ImageConsumer> consumers = new ArrayList<>();
	private ActionListener listener;
	/** The one channel to give as gray (0 red, 1 green, 2 blue, 3 alpha); -1 for all. */
	protected int channelToRead = -1;

	public abstract int getWidth();

	public abstract int getHeight();

	/** Reads the image and passes its pixels to {@link #setPixels}. */
	protected abstract void loadImage() throws IOException;

	/** Told with the command "done" or "error" when a production ends. */
	public void setListener(ActionListener l) {
		this.listener = l;
	}

	/** Limits the pixels given to a region of the image; null for all. */
	public void setROI(Rectangle roi) {
		this.roi = roi;
	}

	/** The one channel to give as gray (0 red, 1 green, 2 blue, 3 alpha); -1 for all. */
	public int getChannelToRead() {
		return channelToRead;
	}

	/** Turns the pixels from offset on into gray values of the channel to read. */
	public int[] extractChannel(int[] pixels, int offset) {
		int shift = channelToRead == 3 ? 24 : 16 - 8 * channelToRead;
		for (int i = offset; i < pixels.length; i++) {
			int v = (pixels[i] >> shift) & 0xFF;
			pixels[i] = 0xFF000000 | v << 16 | v << 8 | v;
		}
		return pixels;
	}

	protected void setPixels(int x, int y, int w, int h, ColorModel model, int[] pixels, int off,
			int scansize) {
		if (roi != null)
			y -= roi.y;
		for (ImageConsumer ic : currentConsumers())
			ic.setPixels(x, y, w, h, model, pixels, off, scansize);
	}

	private synchronized List<ImageConsumer> currentConsumers() {
		return new ArrayList<>(consumers);
	}

	public synchronized void addConsumer(ImageConsumer ic) {
		if (!consumers.contains(ic))
			consumers.add(ic);
	}

	public synchronized boolean isConsumer(ImageConsumer ic) {
		return consumers.contains(ic);
	}

	public synchronized void removeConsumer(ImageConsumer ic) {
		consumers.remove(ic);
	}

	public void startProduction(ImageConsumer ic) {
		addConsumer(ic);
		List<ImageConsumer> list = currentConsumers();
		int w = roi == null ? getWidth() : roi.width;
		int h = roi == null ? getHeight() : roi.height;
		for (ImageConsumer c : list) {
			c.setDimensions(w, h);
			c.setColorModel(colorModel);
			c.setHints(ImageConsumer.TOPDOWNLEFTRIGHT | ImageConsumer.COMPLETESCANLINES
					| ImageConsumer.SINGLEPASS | ImageConsumer.SINGLEFRAME);
		}
		int status = ImageConsumer.STATICIMAGEDONE;
		try {
			loadImage();
		} catch (IOException | RuntimeException e) {
			e.printStackTrace();
			status = ImageConsumer.IMAGEERROR;
		}
		for (ImageConsumer c : list) {
			c.imageComplete(status);
			removeConsumer(c);
		}
		if (listener != null)
			listener.actionPerformed(new ActionEvent(this, ActionEvent.ACTION_PERFORMED,
					status == ImageConsumer.STATICIMAGEDONE ? "done" : "error"));
	}

	public void requestTopDownLeftRightResend(ImageConsumer ic) {
	}

	/**
	 * A producer whose pixels javax.imageio decodes from a stream made of prefix followed by the
	 * bytes of ro from start on. The decoding happens when production starts.
	 * 
	 * @param subsampling keep every n-th pixel; -1 or 1 for all
	 * @param region the part of the image to give (before subsampling); null for all
	 */
	public static ImageProducerAdapter createDecodingProducer(final RandomAccessRO ro,
			final long start, final byte[] prefix, final int imageIndex, final int subsampling,
			final Rectangle region) {
		return new ImageProducerAdapter() {
			private BufferedImage image;

			private BufferedImage decode() throws IOException {
				if (image == null) {
					ImageInputStream iis = new ROImageInputStream(ro, start, prefix);
					Iterator<javax.imageio.ImageReader> it = ImageIO.getImageReaders(iis);
					if (!it.hasNext())
						throw new IOException("No decoder for the image data");
					javax.imageio.ImageReader reader = it.next();
					try {
						reader.setInput(iis, false, true);
						ImageReadParam param = reader.getDefaultReadParam();
						if (subsampling > 1)
							param.setSourceSubsampling(subsampling, subsampling, 0, 0);
						if (region != null)
							param.setSourceRegion(region);
						image = reader.read(imageIndex, param);
					} finally {
						reader.dispose();
					}
				}
				return image;
			}

			public int getWidth() {
				try {
					return decode().getWidth();
				} catch (IOException e) {
					return -1;
				}
			}

			public int getHeight() {
				try {
					return decode().getHeight();
				} catch (IOException e) {
					return -1;
				}
			}

			protected void loadImage() throws IOException {
				BufferedImage img = decode();
				int w = img.getWidth();
				int[] row = new int[w];
				for (int y = 0; y < img.getHeight(); y++) {
					img.getRGB(0, y, w, 1, row, 0, w);
					if (getChannelToRead() != -1)
						extractChannel(row, 0);
					setPixels(0, y, w, 1, colorModel, row, 0, w);
				}
				image = null;
			}
		};
	}

	/** An ImageInputStream over prefix followed by the bytes of a RandomAccessRO from start on. */
	private static class ROImageInputStream extends ImageInputStreamImpl {
		private final RandomAccessRO ro;
		private final long start;
		private final byte[] prefix;

		ROImageInputStream(RandomAccessRO ro, long start, byte[] prefix) {
			this.ro = ro;
			this.start = start;
			this.prefix = prefix == null ? new byte[0] : prefix;
		}

		public int read() throws IOException {
			byte[] b = new byte[1];
			return read(b, 0, 1) == 1 ? b[0] & 0xFF : -1;
		}

		public int read(byte[] b, int off, int len) throws IOException {
			bitOffset = 0;
			if (len == 0)
				return 0;
			int n;
			if (streamPos < prefix.length) {
				n = (int) Math.min(len, prefix.length - streamPos);
				System.arraycopy(prefix, (int) streamPos, b, off, n);
			} else {
				ro.seek(start + streamPos - prefix.length);
				n = ro.read(b, off, len);
			}
			if (n > 0)
				streamPos += n;
			return n;
		}

		public long length() {
			try {
				return prefix.length + ro.length() - start;
			} catch (IOException e) {
				return -1;
			}
		}
	}
}
