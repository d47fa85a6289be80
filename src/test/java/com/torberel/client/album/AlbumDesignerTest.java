package com.torberel.client.album;

import static com.torberel.client.album.AlbumTestSupport.*;
import static org.junit.jupiter.api.Assertions.*;

import com.torberel.utils.ImageData;

import java.util.ArrayList;

import javax.swing.JMenuItem;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Album slideshow, album summary, full-screen designer with the crop tool. */
class AlbumDesignerTest {

	@BeforeAll
	static void startProgram() throws Exception {
		AlbumTestSupport.start();
	}

	@Test
	void slideshowSummaryAndFullScreenDesigner() throws Exception {
		AlbumPanel album = createAlbum("Designer");
		AlbumBuilderFrame frame = main.getAlbumPanel();
		MatPage page = (MatPage) album.getPages().get(1);
		ImageData image = images.get(2);
		drop(page, image);

		// View > Album Slideshow: a full-screen frame of the spreads.
		AlbumSlideShow show = onEdt(() -> new AlbumSlideShow(new ArrayList(album.getPages()), album.getPageSize()));
		waitFor(() -> show.isShowing(), 10);
		onEdt(() -> show.dispose());

		// View > Album Summary lists the album, its company and the design.
		String summary = String.join("\n", frame.buildSummaryLines(false));
		assertTrue(summary.contains("Designer"), summary);
		assertTrue(summary.contains("Generic Albums"), summary);
		assertTrue(summary.contains("Classic"), summary);

		// View > Full Screen Designer, then a double-click's crop tool on the placed image.
		onEdt(() -> frame.enterFullScreen(new JMenuItem()));
		AlbumDesigner designer = frame.getDesignerFrame();
		assertTrue(frame.isFullScreen());
		waitFor(() -> designer.isShowing(), 10);
		String location = (String) page.imagesByLocation.keySet().iterator().next();
		onEdt(() -> designer.startDesign(image, page.getCropSetAt(location), page));
		waitFor(() -> designer.isDesignReady(), 10);
		assertNotNull(button(designer, "Black & White"));
		onEdt(() -> designer.endDesign());
		onEdt(() -> frame.exitFullScreen());
		assertFalse(frame.isFullScreen());
		onEdt(() -> frame.closeAlbum());
	}
}
