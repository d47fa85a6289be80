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

	static void type(java.awt.Component c, char key, int modifiers) throws Exception {
		java.awt.Toolkit.getDefaultToolkit().getSystemEventQueue().postEvent(new java.awt.event.KeyEvent(c,
				java.awt.event.KeyEvent.KEY_TYPED, System.currentTimeMillis(), modifiers, java.awt.event.KeyEvent.VK_UNDEFINED, key));
		onEdt(() -> null);
	}

	@Test
	void plusAndMinusChangeTheSlideshowSpeed() throws Exception {
		AlbumPanel album = createAlbum("Speed");
		AlbumSlideShow show = onEdt(() -> new AlbumSlideShow(new ArrayList(album.getPages()), album.getPageSize()));
		java.lang.reflect.Field delay = AlbumSlideShow.class.getDeclaredField("delay");
		delay.setAccessible(true);
		int start = delay.getInt(show);
		// - slows the show by a second; + speeds it up again, typed with shift or without.
		type(show, '-', 0);
		assertEquals(start + 1000, delay.getInt(show));
		type(show, '+', 0);
		type(show, '-', 0);
		type(show, '+', java.awt.event.InputEvent.SHIFT_DOWN_MASK);
		assertEquals(start, delay.getInt(show));
		onEdt(() -> show.dispose());
		onEdt(() -> main.getAlbumPanel().closeAlbum());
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
