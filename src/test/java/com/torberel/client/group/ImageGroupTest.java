package com.torberel.client.group;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torberel.client.GroupPanel;
import com.torberel.client.ImageMain;
import com.torberel.client.ImageProject;
import com.torberel.client.ShellFixture;
import com.torberel.client.ViewFixture;
import com.torberel.utils.ImageData;

import java.util.ArrayList;
import java.util.List;

import javax.swing.JMenuItem;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.tree.TreePath;

import org.junit.jupiter.api.Test;

/** Trash and restore, and sort by name and by EXIF date, on a project of JPEGs. */
class ImageGroupTest {

	private static List<String> names(ImageGroup group) {
		List<String> names = new ArrayList<>();
		for (Object o : group.getImages())
			names.add(((ImageData) o).getName3());
		return names;
	}

	@Test
	void sortsByExifDateShotAndByName() throws Exception {
		ImageProject project = ViewFixture.project("2021:06:03 09:00:00", "2019:01:01 12:00:00",
				"2020:12:31 23:59:59");
		ImageGroup all = project.getAllImagesGroup();
		assertEquals("2019:01:01 12:00:00", ((ImageData) all.getImages().get(1)).getExifValue("DateTimeOriginal"));

		all.sortImages(1, ImageData.SORT_ASCENDING);
		assertEquals(List.of("IMG_2.jpg", "IMG_3.jpg", "IMG_1.jpg"), names(all));
		all.sortImages(1, ImageData.SORT_DESCENDING);
		assertEquals(List.of("IMG_1.jpg", "IMG_3.jpg", "IMG_2.jpg"), names(all));
		all.sortImages(0, ImageData.SORT_ASCENDING);
		assertEquals(List.of("IMG_1.jpg", "IMG_2.jpg", "IMG_3.jpg"), names(all));
	}

	@Test
	void trashTakesImagesOutOfTheGroupsAndRestoreBringsThemBack() throws Exception {
		ImageProject project = ViewFixture.project(null, null, null);
		ImageData first = (ImageData) project.getAllImagesGroup().getImages().get(0);
		TrashGroup trash = (TrashGroup) project.getTrashGroup();

		trash.addImages(new ImageData[] {first});
		ShellFixture.waitFor(() -> !project.getAllImagesGroup().containsImage(first), 10000);
		assertTrue(first.isTrash());
		assertFalse(project.getAllImagesGroup().containsImage(first));
		assertEquals(2, project.getAllImagesGroup().getImages().size());

		// Empty Trash closed with the window's close button purges nothing.
		SwingUtilities.invokeLater(trash::emptyTrash);
		java.awt.Dialog ask = ShellFixture.waitForDialog("Empty Trash?");
		SwingUtilities.invokeLater(() -> ask.dispatchEvent(new java.awt.event.WindowEvent(ask, java.awt.event.WindowEvent.WINDOW_CLOSING)));
		ShellFixture.waitFor(() -> !ask.isShowing(), 10000);
		SwingUtilities.invokeAndWait(() -> { });
		assertTrue(trash.containsImage(first));

		trash.restoreAll();
		assertFalse(trash.containsImage(first));
		assertFalse(first.isTrash());
		assertTrue(project.getAllImagesGroup().containsImage(first));
	}

	@Test
	void filingTreeShowsAnImageTrashedFromTheLightTable() throws Exception {
		ImageProject project = ViewFixture.project(null, null);
		ImageData first = (ImageData) project.getAllImagesGroup().getImages().get(0);
		GroupPanel lightTable = ImageMain.instance.getLightTablePanel();
		JTree tree = ShellFixture.find(ImageMain.instance.getCanvasPanel(), JTree.class, null);
		TreePath trash = new TreePath(new Object[] {project, project.getTrashGroup()});
		// Opened while empty: the tree keeps the children it read until the group tells it of a change.
		SwingUtilities.invokeAndWait(() -> {
			tree.expandPath(trash);
			lightTable.selectGroup(project.getAllImagesGroup());
			lightTable.getLightTable().selectImage(first);
		});
		ShellFixture.click(ShellFixture.find(lightTable.getGroupMenu(), JMenuItem.class, "Trash"));
		ShellFixture.waitFor(() -> tree.getRowForPath(trash.pathByAddingChild(first)) >= 0, 10000);
	}
}
