package com.cytania.reader;

import static org.junit.jupiter.api.Assertions.*;

import com.cytania.reader.exif.ExifParser;
import com.cytania.reader.jpeg.JpegReader;
import com.cytania.reader.tiff.IFDEntry;
import com.cytania.reader.tiff.ImageFileDirectory;
import com.cytania.reader.tiff.TiffReader;
import com.torberel.client.SwingReflectionHelper;
import com.torberel.utils.ImageUtils;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.color.ColorSpace;
import java.awt.color.ICC_Profile;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.plugins.tiff.BaselineTIFFTagSet;
import javax.imageio.plugins.tiff.TIFFDirectory;
import javax.imageio.plugins.tiff.TIFFField;
import javax.imageio.plugins.tiff.TIFFTag;
import javax.imageio.stream.ImageOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Thumbnails and ICC data of JPEG and TIFF files through ImageUtils, and their EXIF entries
 * read with the calls ImageData.readExif makes (it runs only inside an import).
 */
class ReaderFactoryTest {

	static final byte[] SRGB = ICC_Profile.getInstance(ColorSpace.CS_sRGB).getData();

	@TempDir
	Path dir;

	/** The EXIF entries by name, collected the way ImageData.readExif does. */
	static Map<String, String> exifOf(File f) throws Exception {
		Map<String, String> exif = new HashMap<>();
		if (ReaderFactory.identify(f).equals("JPEG")) {
			ImageReader reader = ReaderFactory.createReader(f.getAbsolutePath());
			ExifParser parser = ((JpegReader) reader).getJpegMetadataReader().getExif()[0].getExifParser();
			for (int i = 0; i < parser.getIfdCount(); i++)
				collect(parser.getIFD(i), exif);
		} else if (ReaderFactory.identify(f).equals("TIFF")) {
			TiffReader tiffReader = new TiffReader(new File(f.getAbsolutePath()));
			for (int i = 0; i < tiffReader.getImageCount(); i++)
				collect(tiffReader.getIFD(i), exif);
		}
		return exif;
	}

	private static void collect(ImageFileDirectory ifd, Map<String, String> exif) {
		for (int j = 0; j < ifd.getEntryCount(); j++) {
			IFDEntry e = ifd.getEntryAt(j);
			exif.put(e.getEntryMeta().getName(), e.toString());
		}
	}

	private static byte[] iccApp2(int seq, int count, byte[] data, int from, int to) {
		ByteBuffer b = ByteBuffer.allocate(4 + 14 + to - from);
		b.put((byte) 0xFF).put((byte) 0xE2).putShort((short) (2 + 14 + to - from));
		b.put("ICC_PROFILE\0".getBytes()).put((byte) seq).put((byte) count);
		b.put(data, from, to - from);
		return b.array();
	}

	private static void assertColor(Color expected, int rgb) {
		Color c = new Color(rgb);
		assertTrue(Math.abs(c.getRed() - expected.getRed()) < 40
				&& Math.abs(c.getGreen() - expected.getGreen()) < 40
				&& Math.abs(c.getBlue() - expected.getBlue()) < 40, "colour " + c);
	}

	@Test
	void jpegThumbnailExifAndIcc() throws Exception {
		byte[] thumb = TestImages.jpeg(TestImages.filled(16, 12, Color.RED));
		byte[] main = TestImages.jpeg(TestImages.filled(64, 48, Color.BLUE));
		int half = SRGB.length / 2;
		// the profile's chunks stand in reverse order; their sequence numbers put them right
		byte[] file = TestImages.insertSegments(main,
				TestImages.exifApp1("2024:05:06 07:08:09", thumb),
				iccApp2(2, 2, SRGB, half, SRGB.length), iccApp2(1, 2, SRGB, 0, half));
		File f = dir.resolve("photo.jpg").toFile();
		Files.write(f.toPath(), file);

		BufferedImage t = ImageUtils.createThumbnail(f);
		assertEquals(16, t.getWidth());
		assertEquals(12, t.getHeight());
		assertColor(Color.RED, t.getRGB(8, 6));

		Map<String, String> exif = exifOf(f);
		assertEquals("2024:05:06 07:08:09", exif.get("DateTimeOriginal"));
		assertEquals("TestCam", exif.get("Make"));
		assertEquals("right-top", exif.get("Orientation"));

		assertArrayEquals(SRGB, ImageUtils.readIccProfile(f).getData());
	}

	@Test
	void tiffThumbnailExifAndIcc() throws Exception {
		// IFD0: a thumbnail with the date and a Photoshop resource block 1039 (ICC); IFD1: the image
		ByteBuffer irb = ByteBuffer.allocate(12 + SRGB.length + (SRGB.length & 1));
		irb.put("8BIM".getBytes()).putShort((short) 1039).putShort((short) 0).putInt(SRGB.length).put(SRGB);
		File f = dir.resolve("scan.tif").toFile();
		ImageWriter w = ImageIO.getImageWritersByFormatName("tiff").next();
		try (ImageOutputStream out = ImageIO.createImageOutputStream(f)) {
			w.setOutput(out);
			w.prepareWriteSequence(null);
			BufferedImage thumb = TestImages.filled(16, 12, Color.RED);
			ImageWriteParam p = w.getDefaultWriteParam();
			TIFFDirectory d = TIFFDirectory.createFromMetadata(
					w.getDefaultImageMetadata(new javax.imageio.ImageTypeSpecifier(thumb), p));
			d.addTIFFField(new TIFFField(BaselineTIFFTagSet.getInstance().getTag(254), TIFFTag.TIFF_LONG, 1, new long[] { 1 }));
			d.addTIFFField(new TIFFField(BaselineTIFFTagSet.getInstance().getTag(306), TIFFTag.TIFF_ASCII, 1,
					new String[] { "2023:01:02 03:04:05" }));
			d.addTIFFField(new TIFFField(new TIFFTag("Photoshop", 34377, 1 << TIFFTag.TIFF_UNDEFINED),
					TIFFTag.TIFF_UNDEFINED, irb.capacity(), irb.array()));
			w.writeToSequence(new IIOImage(thumb, null, d.getAsMetadata()), p);
			w.writeToSequence(new IIOImage(TestImages.filled(64, 48, Color.BLUE), null, null), p);
			w.endWriteSequence();
		} finally {
			w.dispose();
		}

		assertEquals("TIFF", ReaderFactory.identify(f));
		BufferedImage t = ImageUtils.createThumbnail(f);
		assertEquals(16, t.getWidth());
		assertColor(Color.RED, t.getRGB(8, 6));
		// the first image is the one that isn't a thumbnail
		assertEquals(new Dimension(64, 48), SwingReflectionHelper.getImageDimensions(f));
		assertEquals("2023:01:02 03:04:05", exifOf(f).get("DateTime"));
		assertArrayEquals(SRGB, ImageUtils.readIccProfile(f).getData());
	}

	@Test
	void otherFormatsGiveNoReader() throws Exception {
		File f = dir.resolve("plain.png").toFile();
		ImageIO.write(TestImages.filled(8, 8, Color.GREEN), "png", f);
		assertEquals("UNKNOWN", ReaderFactory.identify(f));
		assertNull(ImageUtils.createThumbnail(f));
		assertNull(ImageUtils.readIccProfile(f));
		assertTrue(exifOf(f).isEmpty());
	}
}
