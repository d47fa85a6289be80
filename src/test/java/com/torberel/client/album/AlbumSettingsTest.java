package com.torberel.client.album;

import static com.torberel.client.album.AlbumTestSupport.*;
import static org.junit.jupiter.api.Assertions.*;

import com.torberel.utils.ImageData;
import com.torberel.utils.PrintSize;
import com.torberel.utils.SystemPreferences;

import java.awt.Component;
import java.awt.Point;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.JComboBox;
import javax.swing.JDialog;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** J34: default mats, a size correlation for a slot that is no print size, info above pages. */
class AlbumSettingsTest {

	@BeforeAll
	static void startProgram() throws Exception {
		AlbumTestSupport.start();
	}

	@Test
	void defaultMatAndSizeCorrelationDecideWhatIsOrdered() throws Exception {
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
		JDialog refused = dialogWith("Please select an Order Size");
		onEdt(() -> refused.dispose());
		JComboBox sizes = (JComboBox) find(correlate, c -> c instanceof JComboBox);
		onEdt(() -> sizes.setSelectedItem("4x6"));
		press(correlate, "OK");
		press(dialogWith("Remember your selection"), "Yes");

		PrintSize fourBySix = (PrintSize) album.getImageMap().get("4x6");
		waitFor(() -> project.getCurrentOrder().getQuantity(image, fourBySix) == 1, 20);
		assertFalse(album.getCorrelations().isEmpty());
		onEdt(() -> main.getAlbumPanel().closeAlbum());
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
