package com.torberel.client.album;

import static com.torberel.client.album.AlbumTestSupport.*;
import static org.junit.jupiter.api.Assertions.*;

import com.torberel.utils.ImageData;
import com.torberel.utils.SystemPreferences;

import java.awt.Component;
import java.awt.Point;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.JDialog;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Default mats, the size correlation asked for a slot that is no print size, info above pages. */
class AlbumSettingsTest {

	@BeforeAll
	static void startProgram() throws Exception {
		AlbumTestSupport.start();
	}

	@Test
	void defaultMatIsUsedAndASlotOfNoPrintSizeAsksForOne() throws Exception {
		AlbumPanel album = createAlbum("Settings");

		// Settings > Set Default Mats: the 3.5x5 mat becomes the default for one image.
		later(() -> album.openMatEditor());
		JDialog mats = dialogWith("Choose Default Mats");
		Component thumb = find(mats, c -> c instanceof AlbumPageComponent
				&& "GEN_CL_10x8_M4".equals(((AlbumPageComponent) c).getTitle()));
		onEdt(() -> thumb.dispatchEvent(new MouseEvent(thumb, MouseEvent.MOUSE_CLICKED,
				System.currentTimeMillis(), 0, 5, 5, 1, false)));
		press(mats, "<html><align=center>Save and<p>Close");
		assertTrue(album.getSizeFile().isFile());
		assertEquals("GEN_CL_10x8_M4", ((List) album.getMatDefaults().get(Integer.valueOf(1))).get(0));

		// A 3.5x5 slot is no lab print size, so placing an image asks for one; OK without a
		// choice is refused.
		MatPage page = (MatPage) album.getPages().get(1);
		ImageData image = images.get(0);
		later(() -> page.itemsDropped(new ArrayList(Arrays.asList(image)), new Point(1, 1)));
		JDialog correlate = dialogWith("Correlate Print Sizes");
		assertEquals("GEN_CL_10x8_M4", page.getTitle());
		press(correlate, "OK");
		JDialog refused = dialogWith("Please Select");
		onEdt(() -> refused.dispose());
		// Cancelled, the image is not placed.
		press(correlate, "Cancel");
		assertFalse(correlate.isShowing());
		assertFalse(page.imagesByLocation.containsValue(image));
		onEdt(() -> main.getAlbumPanel().closeAlbum());
		// The default mats are kept for every album of this size; the catalog's come back.
		assertTrue(album.getSizeFile().delete());
	}

	@Test
	void infoAbovePagesMakesRoomForTheLabels() throws Exception {
		AlbumPanel album = createAlbum("Labels");
		boolean before = SystemPreferences.getInfoAboveAlbumPages();
		try {
			SystemPreferences.setInfoAboveAlbumPages(false);
			onEdt(() -> album.refreshLayout());
			int without = album.getPreferredSize().height;
			SystemPreferences.setInfoAboveAlbumPages(true);
			onEdt(() -> album.refreshLayout());
			assertTrue(album.getPreferredSize().height > without);
		} finally {
			SystemPreferences.setInfoAboveAlbumPages(before);
			onEdt(() -> main.getAlbumPanel().closeAlbum());
		}
	}
}
