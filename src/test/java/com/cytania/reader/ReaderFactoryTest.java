package com.cytania.reader;

import static org.junit.jupiter.api.Assertions.*;

import com.cytania.reader.exif.ExifParser;
import com.cytania.reader.jpeg.JpegReader;
import com.cytania.reader.tiff.IFDEntry;
import com.cytania.reader.tiff.ImageFileDirectory;
import com.cytania.reader.tiff.TiffReader;
import com.cytania.reader.ps6.ImageResourceBlock;
import com.cytania.reader.ps6.PSDutils;

import java.awt.Color;
import java.awt.Frame;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Toolkit;
import java.awt.color.ColorSpace;
import java.awt.color.ICC_Profile;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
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
 * J21: thumbnails, EXIF and ICC data of JPEG and TIFF files, read through the calls that
 * ImageUtils.createThumbnail / readIccProfile and ImageData.readExif make (those classes don't
 * compile with the rest of the program yet).
 */
class ReaderFactoryTest {

	static final byte[] SRGB = ICC_Profile.getInstance(ColorSpace.CS_sRGB).getData();

	@TempDir
	Path dir;

	/** As ImageUtils.createThumbnail: the embedded thumbnail only. */
	static BufferedImage thumbnailOf(File file) throws Exception {
		ImageReader imReader = ReaderFactory.createReader(file.toString());
		Image thumb = null;
		if (imReader instanceof JpegReader) {
			thumb = ((JpegReader) imReader).getJpegMetadataReader().getThumbnail();
		} else if (imReader instanceof TiffReader) {
			TiffReader tiffRead = (TiffReader) imReader;
			if (tiffRead.getImageCount() <= 0)
				return null;
			ImageFileDirectory ifd = tiffRead.getIFD(0);
			if (!ifd.hasThumbnail())
				return null;
			if (ifd.isThumbnail())
				thumb = Toolkit.getDefaultToolkit().createImage(ifd.getThumbnail());
			else if (ifd.getChildCount() > 0 && ifd.getChildAt(0) instanceof ImageFileDirectory)
				thumb = Toolkit.getDefaultToolkit().createImage(((ImageFileDirectory) ifd.getChildAt(0)).getThumbnail());
		}
		if (thumb == null)
			return null;
		MediaTracker mt = new MediaTracker(new Frame());
		mt.addImage(thumb, 0);
		mt.waitForID(0);
		if (thumb.getWidth(null) <= 0)
			return null;
		BufferedImage b = new BufferedImage(thumb.getWidth(null), thumb.getHeight(null), BufferedImage.TYPE_INT_RGB);
		b.getGraphics().drawImage(thumb, 0, 0, null);
		return b;
	}

	/** As ImageUtils.readIccProfile (JPEG APP2 profile, TIFF Photoshop resource 1039). */
	static ICC_Profile iccOf(File f) throws Exception {
		ImageReader imReader = ReaderFactory.createReader(f.getAbsolutePath());
		if (imReader instanceof JpegReader)
			return ICC_Profile.getInstance(((JpegReader) imReader).getJpegMetadataReader().getICCProfile()[0]);
		if (imReader instanceof TiffReader) {
			ImageResourceBlock[] profils = PSDutils.getIRBs(((TiffReader) imReader).getIFD(0).getIRBs(), new int[] { 1039 });
			return profils.length > 0 ? ICC_Profile.getInstance(profils[0].getData()) : null;
		}
		return null;
	}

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

		BufferedImage t = thumbnailOf(f);
		assertEquals(16, t.getWidth());
		assertEquals(12, t.getHeight());
		assertColor(Color.RED, t.getRGB(8, 6));

		Map<String, String> exif = exifOf(f);
		assertEquals("2024:05:06 07:08:09", exif.get("DateTimeOriginal"));
		assertEquals("TestCam", exif.get("Make"));
		assertEquals("right-top", exif.get("Orientation"));

		assertArrayEquals(SRGB, iccOf(f).getData());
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
		BufferedImage t = thumbnailOf(f);
		assertEquals(16, t.getWidth());
		assertColor(Color.RED, t.getRGB(8, 6));
		// as SwingReflectionHelper.getImageDimensions: the first image is the one that isn't a thumbnail
		TiffReader tif = new TiffReader(f);
		assertEquals(64, tif.getWidth(0));
		assertEquals(48, tif.getHeight(0));
		assertEquals("2023:01:02 03:04:05", exifOf(f).get("DateTime"));
		assertArrayEquals(SRGB, iccOf(f).getData());
	}

	@Test
	void otherFormatsGiveNoReader() throws Exception {
		File f = dir.resolve("plain.png").toFile();
		ImageIO.write(TestImages.filled(8, 8, Color.GREEN), "png", f);
		assertEquals("UNKNOWN", ReaderFactory.identify(f));
		assertNull(thumbnailOf(f));
		assertNull(iccOf(f));
		assertTrue(exifOf(f).isEmpty());
	}
}
