package com.torberel.client.album;

import static com.torberel.client.album.AlbumTestSupport.*;
import static org.junit.jupiter.api.Assertions.*;

import com.torberel.client.OrderProcessor;
import com.torberel.utils.ImageData;
import com.torberel.utils.PrintSize;

import java.awt.Point;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.event.MouseEvent;

import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JMenuItem;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Images dropped on the mats of two pages, saved and opened again; the order follows; the page menu. */
class AlbumPanelTest {

	@BeforeAll
	static void startProgram() throws Exception {
		AlbumTestSupport.start();
	}

	static int quantity(ImageData image, PrintSize size) {
		OrderProcessor order = project.getCurrentOrder();
		return order.getQuantity(image, size);
	}

	@Test
	void placeImagesOnTwoPagesSaveAndReopen() throws Exception {
		AlbumPanel album = createAlbum("Pages");
		MatPage first = (MatPage) album.getPages().get(1);
		MatPage second = (MatPage) album.getPages().get(2);
		ImageData a = images.get(0), b = images.get(1), c = images.get(2);
		PrintSize fiveBySeven = (PrintSize) album.getImageMap().get("5x7");
		PrintSize fourBySix = (PrintSize) album.getImageMap().get("4x6");

		// A blank page takes the default mat for one image (one 5x7 slot), then for two (4x6).
		drop(first, a);
		drop(second, b);
		drop(second, c);
		assertEquals("GEN_CL_10x8_M1", first.getTitle());
		assertEquals("GEN_CL_10x8_M2", second.getTitle());
		assertTrue(first.imagesByLocation.containsValue(a));
		assertTrue(second.imagesByLocation.containsValue(b) && second.imagesByLocation.containsValue(c));
		waitFor(() -> quantity(a, fiveBySeven) == 1 && quantity(b, fourBySix) == 1
				&& quantity(c, fourBySix) == 1, 20);

		// The pages are saved to <n>.ap and come back with their images when the album is opened.
		waitFor(() -> album.pageFile(first).isFile() && album.pageFile(second).isFile(), 20);
		AlbumBuilderFrame frame = main.getAlbumPanel();
		onEdt(() -> frame.openAlbumFile(AlbumStorage.albumFile(project, album.getAlbumProperty("AlbumID"))));
		AlbumPanel reopened = frame.getAlbum();
		assertNotSame(album, reopened);
		MatPage again = (MatPage) reopened.getPages().get(2);
		assertEquals("GEN_CL_10x8_M2", again.getTitle());
		assertEquals(2, again.imagesByLocation.size());
		assertTrue(((MatPage) reopened.getPages().get(1)).imagesByLocation.containsValue(a));
		onEdt(() -> frame.closeAlbum());
	}

	@Test
	void albumOpensFromOneOfItsPageFiles() throws Exception {
		AlbumPanel album = createAlbum("From Page");
		MatPage first = (MatPage) album.getPages().get(1);
		drop(first, images.get(1));
		waitFor(() -> album.pageFile(first).isFile(), 20);
		onEdt(() -> main.getAlbumPanel().closeAlbum());
		AlbumPanel opened = onEdt(() -> new AlbumPanel(main, album.pageFile(first)));
		assertEquals(album.getAlbumProperty("AlbumID"), opened.getAlbumProperty("AlbumID"));
		assertTrue(((MatPage) opened.getPages().get(1)).imagesByLocation.containsValue(images.get(1)));
		onEdt(() -> ((MatPage) opened.getPages().get(1)).clearAllImages(true));
	}

	@Test
	void imageMovedToAnotherPageStaysMarkedWhileItIsOnAThird() throws Exception {
		AlbumPanel album = createAlbum("Moves");
		MatPage first = (MatPage) album.getPages().get(1);
		MatPage second = (MatPage) album.getPages().get(2);
		MatPage third = (MatPage) album.getPages().get(3);
		ImageData a = images.get(3);
		drop(first, a);
		drop(third, a);
		press(dialogWith("Duplicate Image"), "OK");
		assertTrue(third.imagesByLocation.containsValue(a));
		drop(second, images.get(1));
		drop(second, images.get(2));
		String free = (String) second.imagesByLocation.keySet().iterator().next();
		onEdt(() -> second.removeImage(free));

		// Moving the image from the first page to the free place on the second and taking it off
		// there leaves it on the third page, still marked as used.
		String from = (String) first.imagesByLocation.keySet().iterator().next();
		onEdt(() -> second.addPage(free, a, first, from, true, false));
		assertTrue(second.imagesByLocation.containsValue(a) && first.imagesByLocation.isEmpty());
		onEdt(() -> second.removeImage(free));
		assertTrue(a.isMarked());
		// The other tests count the prints of these images from zero.
		onEdt(() -> {
			second.clearAllImages(true);
			third.clearAllImages(true);
		});
		onEdt(() -> main.getAlbumPanel().closeAlbum());
	}

	@Test
	void duplicateImageOnAPageIsOnlyAddedWhenConfirmed() throws Exception {
		AlbumPanel album = createAlbum("Duplicates");
		MatPage page = (MatPage) album.getPages().get(1);
		ImageData d = images.get(3);
		drop(page, d);
		assertEquals(1, page.imagesByLocation.size());

		drop(page, d);
		JDialog warning = dialogWith("Duplicate Image");
		press(warning, "Cancel");
		assertEquals(1, page.imagesByLocation.size());
		assertEquals("GEN_CL_10x8_M1", page.getTitle());
		onEdt(() -> main.getAlbumPanel().closeAlbum());
	}

	static void menu(MatPage page, String item) throws Exception {
		onEdt(() -> page.buildContextMenu(new MouseEvent(page, MouseEvent.MOUSE_PRESSED,
				System.currentTimeMillis(), 0, 0, 0, 1, true)));
		for (java.awt.Component c : page.contextMenu.getComponents())
			if (c instanceof JMenuItem && item.equals(((JMenuItem) c).getText())) {
				later(() -> ((JMenuItem) c).doClick());
				onEdt(() -> null);
				return;
			}
		throw new AssertionError("no menu item " + item);
	}

	@Test
	void selectPageLayoutOnABlankSideListsTheSizesMatsAndPutsTheChosenOneOn() throws Exception {
		AlbumPanel album = createAlbum("Layout");
		MatPage page = (MatPage) album.getPages().get(1);
		menu(page, "Select Page Layout");
		JDialog chooser = album.settings.dialog;
		java.awt.Component first = find(chooser, c -> c instanceof AlbumMatPanel);
		java.awt.Container all = first.getParent();
		int mats = all.getComponentCount();
		// The refill a second later lists the same mats again, as new panels.
		waitFor(() -> all.getComponentCount() == mats && all.getComponent(0) != first, 20);
		AlbumMatPanel two = (AlbumMatPanel) find(all,
				c -> c instanceof AlbumMatPanel && "GEN_CL_10x8_M2".equals(((AlbumMatPanel) c).getTitle()));
		onEdt(() -> two.dispatchEvent(new MouseEvent(two, MouseEvent.MOUSE_CLICKED,
				System.currentTimeMillis(), 0, 5, 5, 1, false)));
		press(chooser, "Select");
		assertEquals("GEN_CL_10x8_M2", page.getTitle());

		// After View > Full Screen Designer the chooser is built anew on the designer, and again
		// back in the builder; a blank side still lists those mats under "All number of images".
		AlbumBuilderFrame frame = main.getAlbumPanel();
		onEdt(() -> frame.enterFullScreen(new JMenuItem()));
		for (boolean designer : new boolean[] { true, false }) {
			menu((MatPage) album.getPages().get(2), "Select Page Layout");
			JDialog rebuilt = album.settings.dialog;
			assertSame(designer ? frame.getDesignerFrame() : main, rebuilt.getOwner());
			JComboBox count = (JComboBox) find(rebuilt, c -> c instanceof JComboBox);
			assertEquals("All number of images", count.getSelectedItem());
			java.awt.Component listed = find(rebuilt, c -> c instanceof AlbumMatPanel);
			assertEquals(mats, listed == null ? 0 : listed.getParent().getComponentCount());
			press(rebuilt, "Cancel");
			if (designer)
				onEdt(() -> frame.exitFullScreen());
		}
		onEdt(() -> frame.closeAlbum());
	}

	@Test
	void pageMenuClearsInsertsAndRemovesSides() throws Exception {
		AlbumPanel album = createAlbum("Sides");
		MatPage page = (MatPage) album.getPages().get(1);
		ImageData image = images.get(1);
		drop(page, image);
		PrintSize fiveBySeven = (PrintSize) album.getImageMap().get("5x7");
		waitFor(() -> quantity(image, fiveBySeven) >= 1, 20);
		int ordered = quantity(image, fiveBySeven);
		int sides = album.getPages().size();

		// Clear Side takes the images and the layout off, and their prints off the order.
		menu(page, "Clear Side");
		assertTrue(page.imagesByLocation.isEmpty());
		assertTrue(page.getShapes().isEmpty());
		waitFor(() -> quantity(image, fiveBySeven) == ordered - 1, 20);

		// Insert Side puts a blank side after this one; Remove Side takes a side out again.
		menu(page, "Insert Side");
		assertEquals(sides + 1, album.getPages().size());
		menu((MatPage) album.getPages().get(2), "Remove Side");
		assertEquals(sides, album.getPages().size());
		onEdt(() -> main.getAlbumPanel().closeAlbum());
	}

	@Test
	void closingTheCloseAlbumPromptOfAnOrderSwitchKeepsTheAlbumAndTheOrder() throws Exception {
		OrderProcessor first = project.getCurrentOrder();
		onEdt(() -> {
			project.createOrder("Second");
			project.setCurrentOrder(first);
		});
		AlbumPanel album = createAlbum("Switch");
		onEdt(() -> main.getInvoicingPanel().buildToolBar());
		later(() -> main.getInvoicingPanel().orderCombo.setSelectedIndex(1));
		JDialog prompt = dialogWith("Close Album?");
		onEdt(() -> prompt.dispatchEvent(new java.awt.event.WindowEvent(prompt, java.awt.event.WindowEvent.WINDOW_CLOSING)));
		waitFor(() -> !prompt.isShowing(), 20);
		onEdt(() -> null);
		onEdt(() -> null);
		assertSame(album, main.getAlbumPanel().getAlbum());
		assertSame(first, project.getCurrentOrder());
		onEdt(() -> main.getAlbumPanel().closeAlbum());
	}

	@Test
	void panoramaCanBeInsertedOnTheLastSide() throws Exception {
		AlbumPanel album = createAlbum("Panorama");
		int last = album.getPages().size() - 1;
		assertEquals(0, last % 2); // the last side starts a spread of its own
		MatPage page = (MatPage) album.getPages().get(last);
		onEdt(() -> album.insertPanorama(page, "GEN_CL_10x8_M1", album.lookupMat("GEN_CL_10x8_M1"), images.get(2)));
		assertTrue(album.getPages().get(last) instanceof AlbumMatPage);
		assertTrue(((MatPage) album.getPages().get(last)).imagesByLocation.containsValue(images.get(2)));
		onEdt(() -> main.getAlbumPanel().closeAlbum());
	}

	@Test
	void imageDraggedFromAPageWithoutTransferDataMovesToTheDropPage() throws Exception {
		AlbumPanel album = createAlbum("Fallback");
		MatPage first = (MatPage) album.getPages().get(1);
		MatPage second = (MatPage) album.getPages().get(2);
		ImageData a = images.get(0);
		drop(first, a);
		// As a drag off a page starts on macOS, where the drop then brings no transfer data.
		onEdt(() -> album.setOrderInfo(true, first.matKey, a.getStorageKey()));
		onEdt(() -> second.getDropTarget().drop(new DropTargetDropEvent(second.getDropTarget().getDropTargetContext(),
				new Point(1, 1), DnDConstants.ACTION_MOVE, DnDConstants.ACTION_MOVE) {
			public Transferable getTransferable() {
				return null;
			}

			public boolean isDataFlavorSupported(DataFlavor flavor) {
				return false;
			}

			public void rejectDrop() {
			}
		}));
		onEdt(() -> null);
		assertTrue(second.imagesByLocation.containsValue(a));
		assertTrue(first.imagesByLocation.isEmpty());
		onEdt(() -> second.clearAllImages(true));
		onEdt(() -> main.getAlbumPanel().closeAlbum());
	}
}
