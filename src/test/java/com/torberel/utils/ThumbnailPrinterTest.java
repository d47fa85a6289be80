package com.torberel.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torberel.client.ImageMain;
import com.torberel.client.ImageProject;
import com.torberel.client.ViewFixture;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.awt.print.Printable;

import org.junit.jupiter.api.Test;

/**
 * The Tool Box's reference thumbnails, 4x4 captioned images a page. The pages are rendered to
 * an image in place of a printer.
 */
class ThumbnailPrinterTest {

	private static BufferedImage page(ThumbnailPrinter printer, int index, int[] result) {
		BufferedImage img = new BufferedImage(612, 792, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		g.setColor(Color.white);
		g.fillRect(0, 0, 612, 792);
		result[0] = printer.print(g, printer.getPageFormat(0), index);
		g.dispose();
		return img;
	}

	private static int inked(BufferedImage img, int x0, int y0, int x1, int y1) {
		int n = 0;
		for (int y = y0; y < y1; y++)
			for (int x = x0; x < x1; x++)
				if ((img.getRGB(x, y) & 0xFFFFFF) != 0xFFFFFF)
					n++;
		return n;
	}

	@Test
	void seventeenImagesPrintOnTwoPages() throws Exception {
		ImageProject project = ViewFixture.project(new String[17]);
		ThumbnailPrinter printer = new ThumbnailPrinter(project.getAllImagesGroup(), project, ImageMain.instance);
		assertEquals(2, printer.getNumberOfPages());

		int[] rc = new int[1];
		BufferedImage first = page(printer, 0, rc);
		assertEquals(Printable.PAGE_EXISTS, rc[0]);
		// A full page: images in the first and in the last row.
		assertTrue(inked(first, 36, 54, 160, 180) > 1000);
		assertTrue(inked(first, 450, 560, 576, 740) > 1000);

		// The second page holds the seventeenth image alone, in the first cell.
		BufferedImage second = page(printer, 1, rc);
		assertEquals(Printable.PAGE_EXISTS, rc[0]);
		assertTrue(inked(second, 36, 54, 160, 180) > 1000);
		assertEquals(0, inked(second, 170, 54, 612, 792));

		page(printer, 2, rc);
		assertEquals(Printable.NO_SUCH_PAGE, rc[0]);
		assertThrows(IndexOutOfBoundsException.class, () -> printer.getPrintable(2));
	}
}
