package com.cytania.reader.crw;

import static org.junit.jupiter.api.Assertions.*;

import com.cytania.reader.TestImages;

import java.awt.Color;
import java.awt.image.ImageProducer;
import java.awt.image.PixelGrabber;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The image of a camera THM file (a JPEG led by an EXIF segment). */
class ThmMetadataReaderTest {

	@Test
	void thumbnailIsTheImageAfterTheExifSegment(@TempDir Path dir) throws Exception {
		byte[] jpeg = TestImages.jpeg(TestImages.filled(40, 30, Color.GREEN));
		byte[] app1 = TestImages.exifApp1("2024:05:06 07:08:09", TestImages.jpeg(TestImages.filled(8, 6, Color.RED)));
		File thm = dir.resolve("IMG_0001.THM").toFile();
		Files.write(thm.toPath(), TestImages.insertSegments(jpeg, app1));

		ThmMetadataReader reader = new ThmMetadataReader(thm);
		assertTrue(reader.hasThumbnail());
		assertArrayEquals(Arrays.copyOfRange(jpeg, 2, jpeg.length), reader.extractThumbnail());

		ImageProducer producer = reader.getThumbnailSource();
		int[] pixels = new int[40 * 30];
		PixelGrabber grabber = new PixelGrabber(producer, 0, 0, 40, 30, pixels, 0, 40);
		assertTrue(grabber.grabPixels(5000));
		assertEquals(40, grabber.getWidth());
		Color c = new Color(pixels[15 * 40 + 20]);
		assertTrue(c.getGreen() > 200 && c.getRed() < 60, "colour " + c);
	}
}
