package com.torberel.client.album.flush;

import static com.torberel.client.ShellFixture.*;
import static com.torberel.client.album.flush.DesignerFixture.*;
import static org.junit.jupiter.api.Assertions.*;

import com.torberel.utils.ImageData;

import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;
import javax.swing.JComponent;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

/** The Composite Designer window - new, save, close, open again, undo and redo. */
class CompositeEditorTest {

	@Test
	void compositeWithImageTextAndShadowIsSavedClosedAndOpenedAgain() throws Exception {
		CompositeDesignerFrame frame = open();
		TemplatePanel2 composite = newComposite("10", "8");
		ImageLayer photo = imageLayer(composite, new Rectangle2D.Double(0.1, 0.1, 0.5, 0.5), images.get(0));
		TextLayer text = textLayer(composite, "Class of 2026");
		ShadowSettingsDialog shadows = shadow(photo);
		SwingUtilities.invokeAndWait(() -> editor().toggleShadowWindow(false));
		assertFalse(shadows.isDisplayable());
		save();

		File dir = composite.getDirectory();
		assertTrue(new File(dir, "template.xml").isFile());
		BufferedImage lowRes = ImageIO.read(new File(dir, "lowRes.jpg"));
		assertEquals(10.0 / 8.0, (double) lowRes.getWidth() / lowRes.getHeight(), 0.02);
		// High-res renders of the text and of the shadow are finalized with the save.
		assertTrue(text.getTextEditor().getMaskFile2().isFile());
		assertTrue(text.getTextEditor().getMaskCopyFile().isFile());
		assertTrue(photo.getShadow().getHighResFile().isFile());
		// The composite is an image of the project now, in its composite group.
		ImageData image = project.getImageById(composite.getImageDataId());
		assertNotNull(image);
		assertTrue(project.getCompositeGroup().getImages().contains(image));

		command("close");
		waitFor(() -> !frame.isShowing(), 10000);
		assertNull(editor().getComposite());

		// View > Composite Designer again, and a double-click on the composite in the Saved tab.
		CompositeDesignerFrame again = open();
		TemplateListPanel saved = again.getTemplateList();
		int index = project.getCompositeGroup().getImages().indexOf(image);
		waitFor(() -> saved.getThumbnailCount() > index, 20000);
		doubleClick((JComponent) saved.thumbnails.get(index));
		waitFor(() -> editor().getComposite() != null, 20000);
		TemplatePanel2 reopened = editor().getComposite();
		assertEquals(dir, reopened.getDirectory());
		assertEquals(3, reopened.getLayers().size());
		ImageLayer photoAgain = (ImageLayer) reopened.getLayers().get(1);
		assertSame(images.get(0), photoAgain.getFirstArea().getSourceImage());
		assertNotNull(photoAgain.getShadow());
		assertEquals("Class of 2026", ((TextLayer) reopened.getLayers().get(2)).getTextEditor().getText());
	}

	@Test
	void undoAndRedoStepThroughTheEditsOfTheComposite() throws Exception {
		open();
		TemplatePanel2 composite = newComposite("8", "10");
		CompositeEditor editor = editor();
		java.awt.Color red = java.awt.Color.red;
		SwingUtilities.invokeAndWait(() -> composite.addRectangleLayer(new Rectangle2D.Double(0.2, 0.2, 0.3, 0.3), red));
		SwingUtilities.invokeAndWait(() -> composite.addRectangleLayer(new Rectangle2D.Double(0.5, 0.5, 0.3, 0.3), red));
		assertEquals(3, composite.getLayers().size());

		assertTrue(onEdt(editor::undo));
		assertEquals(2, composite.getLayers().size());
		assertTrue(onEdt(editor::undo));
		assertEquals(1, composite.getLayers().size());
		assertTrue(onEdt(editor::redo));
		assertEquals(2, composite.getLayers().size());
		// A new edit after an undo drops what could have been redone.
		SwingUtilities.invokeAndWait(() -> composite.addRectangleLayer(new Rectangle2D.Double(0, 0, 0.1, 0.1), red));
		assertFalse(onEdt(editor::redo));
		assertEquals(3, composite.getLayers().size());
	}

	@Test
	void aSizeAppliedWhileZoomedInGivesTheLayerThatSize() throws Exception {
		open();
		TemplatePanel2 composite = newComposite("10", "8");
		CompositeEditor editor = editor();
		ImageLayer layer = onEdt(() -> {
			composite.addRectangleLayer(new Rectangle2D.Double(0.1, 0.1, 0.2, 0.2), java.awt.Color.red);
			return (ImageLayer) composite.getLayers().get(composite.getLayers().size() - 1);
		});
		int width = composite.getWidth();
		SwingUtilities.invokeAndWait(editor::zoomIn);
		waitFor(() -> composite.getWidth() > width * 3 / 2, 10000);
		// The fields show the layer at zoom 1; applying the width as shown keeps the layer's size.
		javax.swing.JTextField w = find(editor, javax.swing.JTextField.class, "sizew");
		SwingUtilities.invokeAndWait(() -> {
			composite.clearSelection();
			composite.selectLayer(layer);
			editor.refreshFieldsFromFirstLayer();
			w.postActionEvent();
		});
		assertEquals(0.2, layer.getNormalizedBounds().getWidth(), 0.01);
	}

	@Test
	void aShadowSettingChangedAfterASaveIsSavedToTheComposite() throws Exception {
		open();
		TemplatePanel2 composite = newComposite("10", "8");
		ImageLayer photo = imageLayer(composite, new Rectangle2D.Double(0.1, 0.1, 0.5, 0.5), images.get(0));
		ShadowSettingsDialog shadows = shadow(photo);
		save();
		// The first field of Effects > Shadows... is the blur radius.
		com.torberel.core.ui.common.SliderTextField radius = find(shadows, com.torberel.core.ui.common.SliderTextField.class, null);
		File xml = composite.getTemplateFile();
		String saved = new String(java.nio.file.Files.readAllBytes(xml.toPath()));
		SwingUtilities.invokeAndWait(() -> radius.setText("12"));
		assertNotEquals(saved, new String(java.nio.file.Files.readAllBytes(xml.toPath())));
	}

	@Test
	void newCompositeRefusesABlankNameOrTheNameOfAnImageInTheProject() throws Exception {
		open();
		TemplatePanel2 before = editor().getComposite();
		command("newcomposite");
		java.awt.Dialog d = waitForDialog("New Composite");
		java.util.List<javax.swing.JTextField> fields = fields(d);
		SwingUtilities.invokeAndWait(() -> fields.get(0).setText("  "));
		clickIn(d, "Create Composite");
		clickIn(waitForDialog("Enter Name"), "OK");
		// IMG_1.jpg is in the project, so "img_1" is taken whatever the case.
		SwingUtilities.invokeAndWait(() -> fields.get(0).setText("img_1"));
		clickIn(d, "Create Composite");
		clickIn(waitForDialog("Choose Different Name"), "OK");
		assertTrue(d.isShowing());
		clickIn(d, "Cancel");
		waitFor(() -> !d.isShowing(), 5000);
		assertSame(before, editor().getComposite());
	}
}
