package com.cytania.reader;

import com.cytania.reader.bmp.BmpReader;
import com.cytania.reader.jpeg.JpegReader;
import com.cytania.reader.ps6.PsdMetadataReader;
import com.cytania.reader.tiff.TiffReader;
import com.cytania.uio.RandomAccessFactory;
import com.cytania.uio.RandomAccessRO;

import java.io.File;
import java.io.IOException;

/**
 * Finds the reader for a file by its first bytes.
 */
public class ReaderFactory {

	/**
	 * @return a JpegReader, TiffReader, PsdMetadataReader or BmpReader, or null for other formats
	 */
	public static ImageReader createReader(String fileName) throws IOException {
		RandomAccessRO ro = RandomAccessFactory.createRO(fileName);
		String format = identify(ro);
		switch (format) {
		case "JPEG":
			return new JpegReader(ro);
		case "TIFF":
			return new TiffReader(ro);
		case "PSD":
			return new PsdMetadataReader(ro);
		case "BMP":
			return new BmpReader(ro);
		default:
			ro.close();
			return null;
		}
	}

	/**
	 * @return "JPEG", "TIFF", "PSD", "BMP", or "UNKNOWN"
	 */
	public static String identify(File file) throws IOException {
		RandomAccessRO ro = RandomAccessFactory.createRO(file);
		try {
			return identify(ro);
		} finally {
			ro.close();
		}
	}

	private static String identify(RandomAccessRO ro) throws IOException {
		byte[] head = new byte[(int) Math.min(8, ro.length())];
		ro.seek(0);
		ro.readFully(head);
		if (JpegReader.canRead(head))
			return "JPEG";
		if (TiffReader.canRead(head))
			return "TIFF";
		if (PsdMetadataReader.canRead(head))
			return "PSD";
		if (BmpReader.canRead(head))
			return "BMP";
		return "UNKNOWN";
	}
}
