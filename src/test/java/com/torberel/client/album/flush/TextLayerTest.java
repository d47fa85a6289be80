package com.torberel.client.album.flush;

import static com.torberel.client.ShellFixture.*;
import static com.torberel.client.album.flush.DesignerFixture.*;
import static org.junit.jupiter.api.Assertions.*;

import java.awt.Dialog;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.List;

import javax.imageio.ImageIO;
import javax.swing.AbstractButton;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

/** Text layers, shadows and masks. */
class TextLayerTest {

	@Test
	void textLayerWithShadowAndImageLayerWithMask() throws Exception {
		maskFile();
		open();
		TemplatePanel2 composite = newComposite("10", "8");
		TextLayer text = textLayer(composite, "Smith Family");
		assertEquals("Smith Family", text.getTextEditor().getText());

		// Shadows... on the text layer; the note about older versions is acknowledged.
		CompositeEditor editor = editor();
		SwingUtilities.invokeAndWait(() -> {
			composite.clearSelection();
			composite.selectLayer(text);
			editor.toggleShadowWindow(true);
		});
		click(find(editor.getShadowWindow(), AbstractButton.class, "<html><font size=2>Show drop shadow"));
		waitFor(() -> {
			Dialog note = dialog("Warning about opening with v3.x");
			if (note != null)
				clickIn(note, "Ok");
			return text.getShadow() instanceof DropShadowItem;
		}, 10000);
		SwingUtilities.invokeAndWait(() -> editor.toggleShadowWindow(false));

		// Masks... on an image layer: Apply Mask copies the mask into the composite's Masks folder.
		ImageLayer photo = imageLayer(composite, new Rectangle2D.Double(0.2, 0.3, 0.5, 0.5), images.get(0));
		applyMask(composite, photo);
		waitFor(() -> photo.getFirstArea().getUserMaskFile() != null, 10000);
		File applied = photo.getFirstArea().getUserMaskFile();
		assertEquals(new File(composite.getDirectory(), "Masks"), applied.getParentFile());
		assertTrue(applied.isFile());
		SwingUtilities.invokeAndWait(() -> editor.toggleMaskWindow(false));

		save();
		assertTrue(text.getTextEditor().getMaskFile2().isFile());
		assertTrue(text.getShadow().getHighResFile().isFile());
	}

	@Test
	void aMaskIsNotAppliedToATextLayer() throws Exception {
		maskFile();
		open();
		TemplatePanel2 composite = newComposite("10", "8");
		TextLayer text = textLayer(composite, "Caption");
		CompositeEditor editor = editor();
		applyMask(composite, text);
		Dialog refused = waitForDialog("Cannot apply mask");
		clickIn(refused, "OK");
		assertNull(text.getTextEditor().getUserMaskFile());
		SwingUtilities.invokeAndWait(() -> editor.toggleMaskWindow(false));
	}

	@Test
	void openingMasksOnAMaskedLayerKeepsItsMask() throws Exception {
		maskFile();
		open();
		TemplatePanel2 composite = newComposite("10", "8");
		ImageLayer photo = imageLayer(composite, new Rectangle2D.Double(0.2, 0.3, 0.5, 0.5), images.get(1));
		applyMask(composite, photo);
		waitFor(() -> photo.getFirstArea().getUserMaskFile() != null, 10000);
		File applied = photo.getFirstArea().getUserMaskFile();
		CompositeEditor editor = editor();
		SwingUtilities.invokeAndWait(() -> editor.toggleMaskWindow(false));

		// The mask leaves the mask library and another takes its place in the list.
		new File(MaskSettingsDialog.getMaskDir(), "Oval.jpg").renameTo(new File(MaskSettingsDialog.getMaskDir(), "Heart.jpg"));
		SwingUtilities.invokeAndWait(() -> editor.toggleMaskWindow(true));
		SwingUtilities.invokeAndWait(() -> editor.toggleMaskWindow(false));
		assertEquals(applied, photo.getFirstArea().getUserMaskFile());
	}

	@Test
	void clickingTheFirstMaskWhenOpenedOnAnotherAppliesIt() throws Exception {
		maskFile();
		open();
		TemplatePanel2 composite = newComposite("10", "8");
		ImageLayer photo = imageLayer(composite, new Rectangle2D.Double(0.2, 0.3, 0.5, 0.5), images.get(2));
		applyMask(composite, photo);
		waitFor(() -> photo.getFirstArea().getUserMaskFile() != null, 10000);
		CompositeEditor editor = editor();
		SwingUtilities.invokeAndWait(() -> editor.toggleMaskWindow(false));

		// A mask listed before the applied one: Masks... opens on the applied mask, then the first row is clicked.
		jpeg(MaskSettingsDialog.getMaskDir(), "Arc.jpg", 150, 200);
		SwingUtilities.invokeAndWait(() -> editor.toggleMaskWindow(true));
		javax.swing.JList list = ((MaskSettingsDialog) editor.getMaskWindow()).getMaskList();
		SwingUtilities.invokeAndWait(() -> {
			list.setSelectedIndex(0);
			list.dispatchEvent(new java.awt.event.MouseEvent(list, java.awt.event.MouseEvent.MOUSE_CLICKED, 0, 0, 5, 5, 1, false,
					java.awt.event.MouseEvent.BUTTON1));
		});
		assertEquals("Arc.jpg", photo.getFirstArea().getUserMaskFile().getName());
		SwingUtilities.invokeAndWait(() -> editor.toggleMaskWindow(false));
	}

	@Test
	void masksInASubfolderAreListedTheSameAtEachOpening() throws Exception {
		maskFile();
		File borders = new File(MaskSettingsDialog.getMaskDir(), "Borders");
		// A subfolder of masks, which sorts before them and is no mask itself.
		jpeg(borders, "Star.jpg", 200, 200);
		open();
		newComposite("10", "8");
		CompositeEditor editor = editor();
		List<Integer> listed = new java.util.ArrayList<Integer>();
		for (int i = 0; i < 3; i++) {
			SwingUtilities.invokeAndWait(() -> editor.toggleMaskWindow(true));
			listed.add(((MaskSettingsDialog) editor.getMaskWindow()).getMaskList().getModel().getSize());
			SwingUtilities.invokeAndWait(() -> editor.toggleMaskWindow(false));
		}
		assertEquals(listed.get(0), listed.get(2));
		assertTrue(new File(borders, "Star.jpg").isFile());
	}

	@Test
	void masksAddedThroughTheChooserAreListedOnTheEventThread() throws Exception {
		maskFile();
		open();
		newComposite("10", "8");
		CompositeEditor editor = editor();
		SwingUtilities.invokeAndWait(() -> editor.toggleMaskWindow(true));
		MaskSettingsDialog masks = (MaskSettingsDialog) editor.getMaskWindow();
		waitFor(() -> masks.getMaskList().getModel().getSize() > 0, 10000);
		List<Boolean> onEventThread = new java.util.concurrent.CopyOnWriteArrayList<Boolean>();
		masks.getMaskList().getModel().addListDataListener(new javax.swing.event.ListDataListener() {
			public void intervalAdded(javax.swing.event.ListDataEvent e) {
				onEventThread.add(SwingUtilities.isEventDispatchThread());
			}
			public void intervalRemoved(javax.swing.event.ListDataEvent e) {
			}
			public void contentsChanged(javax.swing.event.ListDataEvent e) {
			}
		});

		// The add-file button under the list, and a mask from outside the mask library.
		File arch = jpeg(new File(home(), "Mask originals"), "Arch.jpg", 200, 150);
		click(button(masks, "addfile"));
		choose("Open", arch);
		waitFor(() -> !onEventThread.isEmpty(), 10000);
		assertEquals(List.of(true), onEventThread);
		SwingUtilities.invokeAndWait(() -> editor.toggleMaskWindow(false));
	}

	/** Selects the layer, opens Masks... and presses Apply Mask once the masks are listed. */
	private static void applyMask(TemplatePanel2 composite, ImageLayer layer) throws Exception {
		CompositeEditor editor = editor();
		SwingUtilities.invokeAndWait(() -> {
			composite.clearSelection();
			composite.selectLayer(layer);
			editor.toggleMaskWindow(true);
		});
		MaskSettingsDialog masks = (MaskSettingsDialog) editor.getMaskWindow();
		waitFor(() -> masks.getMaskList().getModel().getSize() > 0, 10000);
		click(find(masks, AbstractButton.class, "Apply Mask"));
	}

	/** The button in c with the given action command. */
	private static AbstractButton button(java.awt.Container c, String command) {
		for (java.awt.Component child : c.getComponents()) {
			if (child instanceof AbstractButton && command.equals(((AbstractButton) child).getActionCommand()))
				return (AbstractButton) child;
			if (child instanceof java.awt.Container && button((java.awt.Container) child, command) != null)
				return button((java.awt.Container) child, command);
		}
		return null;
	}

	/** A mask as the lab ships them, in the data root's Mask Files folder. */
	private static void maskFile() throws Exception {
		File maskDir = MaskSettingsDialog.getMaskDir();
		maskDir.mkdirs();
		BufferedImage oval = new BufferedImage(200, 150, BufferedImage.TYPE_INT_RGB);
		java.awt.Graphics2D g = oval.createGraphics();
		g.fillOval(20, 20, 160, 110);
		g.dispose();
		ImageIO.write(oval, "jpg", new File(maskDir, "Oval.jpg"));
	}
}
