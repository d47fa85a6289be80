package com.torberel.client.album;

import static com.torberel.client.album.AlbumTestSupport.*;
import static org.junit.jupiter.api.Assertions.*;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.awt.print.PageFormat;
import java.awt.print.Printable;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Print Album renders the album's pages through the job's Printable pages. */
class AlbumPrintJobTest {

	@BeforeAll
	static void startProgram() throws Exception {
		AlbumTestSupport.start();
	}

	@Test
	void printedPageShowsThePlacedImage() throws Exception {
		AlbumPanel album = createAlbum("Print");
		MatPage page = (MatPage) album.getPages().get(1);
		drop(page, images.get(1));

		// As the dialog's Print Preview makes it: standard layout, white mats, names, 72 dpi.
		AlbumPrintJob job = new AlbumPrintJob(album, AlbumPrintJob.LAYOUT_STANDARD, false, false, true, 72, null);
		assertTrue(job.getNumberOfPages() >= 1);
		PageFormat format = job.getPageFormat(0);
		BufferedImage sheet = new BufferedImage((int) format.getWidth(), (int) format.getHeight(),
				BufferedImage.TYPE_INT_RGB);
		Graphics2D g = sheet.createGraphics();
		g.setColor(Color.white);
		g.fillRect(0, 0, sheet.getWidth(), sheet.getHeight());
		assertEquals(Printable.PAGE_EXISTS, job.getPrintable(0).print(g, format, 0));
		g.dispose();

		// The image made for the test is blue-green (40, 120, 160) with a white oval.
		boolean found = false;
		for (int y = 0; y < sheet.getHeight() && !found; y++)
			for (int x = 0; x < sheet.getWidth() && !found; x++) {
				Color c = new Color(sheet.getRGB(x, y));
				found = c.getBlue() > c.getRed() + 60 && c.getGreen() > c.getRed() + 40;
			}
		assertTrue(found, "the placed image is drawn on the printed page");
		assertEquals(Printable.NO_SUCH_PAGE, job.getPrintable(0).print(g, format, job.getNumberOfPages()));
		onEdt(() -> main.getAlbumPanel().closeAlbum());
	}

	@Test
	void albumWithOnlyItsCoverCanBePrinted() throws Exception {
		AlbumPanel album = createAlbum("Cover Only");
		// Remove Side on every side leaves the cover alone.
		for (int i = album.getPages().size(); i > 1; i--)
			onEdt(() -> album.removePage((MatPage) album.getPages().get(1), true));
		assertEquals(1, album.getPages().size());

		AlbumPrintJob job = new AlbumPrintJob(album, AlbumPrintJob.LAYOUT_STANDARD, false, false, true, 72, null);
		assertTrue(job.getNumberOfPages() >= 1);
		onEdt(() -> main.getAlbumPanel().closeAlbum());
	}
}
