/*
 * Reads Canon CR2 files by wrapping a TiffReader over a read-only random-access source, and serves
 * the JPEG data embedded in the file as image producers or writes it to disk. The constructors
 * accept the source only if the first IFD holds a text entry whose lowercased value starts with an
 * expected prefix. An IFD with strip offsets is read from its first strip, and only when that
 * strip looks like JPEG. An IFD without strip offsets is read through its JpegSOI offset and
 * JpegDataLength. Thumbnail methods use the first IFD without strips, and index-based methods use
 * getImageIFD.
 */
package com.cytania.reader.crw;

import com.cytania.reader.AbstractImageReader;
import com.cytania.reader.jpeg.JpegReader;
import com.cytania.reader.tiff.IFDEntry;
import com.cytania.reader.tiff.ImageFileDirectory;
import com.cytania.reader.tiff.TiffReader;
import com.cytania.uio.RandomAccessBufferRO;
import com.cytania.uio.RandomAccessFactory;
import com.cytania.uio.RandomAccessRO;

import java.awt.Rectangle;
import java.awt.image.ImageProducer;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Reads Canon CR2 image files
 */
public class CR2Reader extends AbstractImageReader {

	/**
	 * Created once in the constructor; every image, size and channel query delegates to it.
	 */
	TiffReader tiffReader;

	/**
	 * Index 0 is the exception message, index 1 the IFD entry name looked up in the constructor,
	 * and index 2 the lowercase prefix its value must start with.
	 */
	private static String[] strings;

	// decodes the XOR-encoded string constants
	static {
		String[] encoded = { "", "", "" };
		strings = new String[encoded.length];
		for (int k = 0; k < encoded.length; k++) {
			char[] chars = encoded[k].toCharArray();
			for (int j = 0; j < chars.length; j++) {
				int key;
				// The key is chosen by character position modulo 5, so position 7 uses the case 2
				// key.
				switch (j % 5) {
				case 0:
					key = 47;
					break;
				case 1:
					key = 127;
					break;
				case 2:
					key = 89;
					break;
				case 3:
					key = 66;
					break;
				default:
					key = 24;
					break;
				}
				chars[j] = (char) (chars[j] ^ key);
			}
			strings[k] = new String(chars).intern();
		}
	}

	public CR2Reader(String name) throws IOException {
		this(RandomAccessFactory.createRO(name));
	}

	public CR2Reader(File file) throws IOException {
		this(RandomAccessFactory.createRO(file));
	}

	public CR2Reader(byte[] bytes) throws IOException {
		this(RandomAccessFactory.createRO(bytes));
	}

	public CR2Reader(RandomAccessRO ro) throws IOException {
		// Must be set before any read, because checkDataRange and the buffered readers all use ro.
		this.ro = ro;

		this.tiffReader = new TiffReader(ro);

		IFDEntry entry = tiffReader.getIFD(0).getEntryByName(strings[1]);
		if(entry == null)
			throw new IOException(strings[0]);
		// The cast assumes the entry holds a String; any other value type throws
		// ClassCastException.
		String value = (String) entry.getValue();
		// Only the file value is lowercased, so the stored prefix has to be lowercase for the
		// match to succeed.
		if(value.toLowerCase().startsWith(strings[2]) == false)
			throw new IOException(strings[0]);

	}

	/**
	 * Reads first bytes from stream to identify if this reader can parse it
	 * 
	 * @param firstBytes
	 *            first bytes from stream
	 * @return true if this Image Reader can parse this stream
	 */
	public static boolean canRead(byte[] firstBytes) {
		// Only the TIFF signature is checked here, so any TIFF passes; the constructor rejects
		// TIFFs that are not CR2.
		return TiffReader.canRead(firstBytes);
	}

	public ImageProducer getThumbnail() throws IOException {
		int ifdCount = tiffReader.getIFDCount();
		for (int i = 0; i < ifdCount; i++) {
			ImageFileDirectory ifd = tiffReader.getIFD(i);
			// Returns on the first IFD without strips, even if its JpegSOI is 0, which yields
			// null.
			if (ifd.getStripOffsets() == null) {
				return getJpegProducer(ifd, -1);
			}
		}
		return null;
	}

	private void checkDataRange(long offset, int length) throws IOException {
		// The sum is computed as a long, so a large length cannot overflow; for example offset
		// 1000 and length 500 in a 1200-byte file gives 1500 > 1200 and throws.
		if (offset < 0 || length < 0 || offset + length > ro.length()) {
			throw new IOException("Image data out of file bounds");
		}
	}

	private ImageProducer getJpegProducer(ImageFileDirectory ifd, int subsampling)
			throws IOException {
		int offset = ifd.getJpegSOI();
		int length = ifd.getJpegDataLength();
		// A JpegSOI of 0 means there is no JPEG, so the method returns null.
		if (offset != 0) {
			checkDataRange(offset, length);
			byte[] jpegData = new byte[length];

			RandomAccessBufferRO jpegBuff = RandomAccessFactory
					.createBufferedRO(ro, offset, length);
			jpegBuff.readFully(jpegData);
			return new JpegReader(jpegData).getProducer(0, subsampling);

		}
		return null;
	}

	public boolean saveImage(int imageIndex, String fileName)
			throws IOException {
		ImageFileDirectory ifd = tiffReader.getImageIFD(imageIndex);
		int[] ofs = ifd.getStripOffsets();
		if (ofs == null) {
			return saveJpeg(ifd, fileName);
		}
		// Only the first strip is used, even when the IFD lists several.
		long offset = ofs[0];
		int length = ifd.getStripByteCount()[0];
		checkDataRange(offset, length);
		RandomAccessBufferRO ro2 = RandomAccessFactory.createBufferedRO(ro,
				offset, length);
		// These 50 bytes are only for checking whether the strip is JPEG.
		byte[] bytes = new byte[50];
		ro2.readFully(bytes);
		if (JpegReader.canRead(bytes)) {
			byte[] jpegData = new byte[length];
			// Rewinds so the written file starts at the strip's first byte, including the sniffed
			// header.
			ro2.seek(0);
			ro2.readFully(jpegData);
			FileOutputStream fos = new FileOutputStream(new File(fileName));
			fos.write(jpegData);
			fos.close();
			return true;
		}
		// A strip that is not JPEG is not saved.
		return false;
	}

	public boolean saveThumbnail(String fileName) throws IOException {
		int ifdCount = tiffReader.getIFDCount();
		for (int i = 0; i < ifdCount; i++) {
			ImageFileDirectory ifd = tiffReader.getIFD(i);
			if (ifd.getStripOffsets() == null) {
				return saveJpeg(ifd, fileName);
			}
		}
		return false;
	}

	private boolean saveJpeg(ImageFileDirectory ifd, String fileName)
			throws IOException {
		int offset = ifd.getJpegSOI();
		int length = ifd.getJpegDataLength();
		if (offset != 0) {
			checkDataRange(offset, length);
			byte[] jpegData = new byte[length];

			RandomAccessBufferRO jpegBuff = RandomAccessFactory
					.createBufferedRO(ro, offset, length);
			jpegBuff.readFully(jpegData);
			FileOutputStream fos = new FileOutputStream(new File(fileName));
			fos.write(jpegData);
			fos.close();
			return true;
		}
		return false;
	}

	public int getImageCount() {
		return tiffReader.getImageCount();
	}

	public ImageProducer getProducer(int imageIndex) {
		return getProducer(imageIndex, -1);
	}

	public ImageProducer getProducer(int imageIndex, int subsampling) {
		ImageFileDirectory ifd = this.tiffReader.getImageIFD(imageIndex);
		int[] ofs = ifd.getStripOffsets();
		if (ofs == null) {
			try {
				// IOExceptions are printed and turned into null, so callers get null and not an
				// exception.
				return getJpegProducer(ifd, subsampling);
			} catch (IOException e) {
				e.printStackTrace();
				return null;
			}
		}

		try {
			long offset = ofs[0];
			int length = ifd.getStripByteCount()[0];
			RandomAccessBufferRO jpegBuff = RandomAccessFactory
					.createBufferedRO(ro, offset, length);
			JpegReader jpegReader = null;
			{
				byte[] bytes = new byte[50];
				jpegBuff.readFully(bytes);
				if (JpegReader.canRead(bytes)) {
					jpegBuff.seek(0);
					jpegReader = new JpegReader(jpegBuff);
					// Only JPEGs whose getType is below 0xC3 get a producer; all others fall
					// through to null.
					if (jpegReader.getType() < 0xC3) {
						return jpegReader.getProducer(0, subsampling);
					}
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
		return null;
	}

	public int getWidth(int imageIndex) {
		return tiffReader.getWidth(imageIndex);
	}

	public int getHeight(int imageIndex) {
		return tiffReader.getHeight(imageIndex);
	}

	public void setROI(int imageIndex, Rectangle roi) {
		tiffReader.setROI(imageIndex, roi);
	}

	public int getChannelCount(int imageIndex) {
		// Always 3, whatever the image index or what the TIFF channels report.
		return 3;
	}

	public long getAvailableChannels(int imageIndex) {
		return tiffReader.getAvailableChannels(imageIndex);
	}

	public long getOriginalChannels(int imageIndex) {
		return tiffReader.getOriginalChannels(imageIndex);
	}

}
