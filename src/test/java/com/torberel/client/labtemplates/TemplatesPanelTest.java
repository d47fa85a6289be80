package com.torberel.client.labtemplates;

import static org.junit.jupiter.api.Assertions.*;

import com.torberel.client.ImageMain;
import com.torberel.client.album.flush.TemplatePanel2;
import com.torberel.utils.ImageData;

import java.awt.Component;
import java.io.File;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.AbstractButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JDialog;
import javax.swing.JMenu;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/** View > Lab's Digital Products, a new composite product and its save; the order quantity rule. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class TemplatesPanelTest {

	static ImageMain main;

	@BeforeAll
	static void startProgram() throws Exception {
		main = com.torberel.client.album.AlbumTestAccess.start();
	}

	static JCheckBoxMenuItem viewItem(String text) {
		for (int i = 0; i < main.getMainMenuBar().getMenuCount(); i++) {
			JMenu menu = main.getMainMenuBar().getMenu(i);
			for (Component c : menu.getMenuComponents())
				if (c instanceof JCheckBoxMenuItem && text.equals(((JCheckBoxMenuItem) c).getText()))
					return (JCheckBoxMenuItem) c;
		}
		return null;
	}

	/** Waits for the New Composite dialog, leaving a modified composite unsaved when asked. */
	static JDialog newCompositeDialog() throws Exception {
		AtomicReference<JDialog> found = new AtomicReference<JDialog>();
		com.torberel.client.album.AlbumTestAccess.waitFor(() -> {
			for (java.awt.Window w : java.awt.Window.getWindows())
				if (w instanceof JDialog && w.isShowing()) {
					String title = ((JDialog) w).getTitle();
					if ("Save Composite?".equals(title)) {
						AbstractButton dontSave = (AbstractButton) com.torberel.client.album.AlbumTestAccess.find(
								(JDialog) w, c -> c instanceof AbstractButton && "Don't Save".equals(((AbstractButton) c).getText()));
						if (dontSave != null)
							SwingUtilities.invokeLater(dontSave::doClick);
					}
					if ("New Composite".equals(title))
						found.set((JDialog) w);
				}
			return found.get() != null;
		}, 20);
		return found.get();
	}

	/** Names the composite in the New Composite dialog and presses Create Composite. */
	static void createComposite(JDialog dialog, String name) throws Exception {
		JTextField field = (JTextField) com.torberel.client.album.AlbumTestAccess.find(dialog,
				c -> c instanceof JTextField);
		SwingUtilities.invokeAndWait(() -> field.setText(name));
		com.torberel.client.album.AlbumTestAccess.press(dialog, "Create Composite");
	}

	/** View > Lab's Digital Products shows the tab; returns its composite editor. */
	static CompositeEditorPanel digitalProducts() throws Exception {
		JCheckBoxMenuItem item = viewItem("Lab's Digital Products");
		assertNotNull(item);
		if (!item.isSelected())
			SwingUtilities.invokeAndWait(() -> item.doClick());
		AtomicReference<TemplatesPanel> tab = new AtomicReference<TemplatesPanel>();
		for (Component c : main.getTabbedPane().getComponents())
			if (c instanceof TemplatesPanel)
				tab.set((TemplatesPanel) c);
		assertNotNull(tab.get(), "the Digital Products tab is shown");
		return (CompositeEditorPanel) tab.get().getCompositeEditor();
	}

	@Test
	@Order(1)
	void newCompositeProductIsSaved() throws Exception {
		CompositeEditorPanel editor = digitalProducts();

		// The New Composite dialog refuses an empty name.
		SwingUtilities.invokeLater(() -> editor.openNewComposite("8", "10"));
		JDialog dialog = newCompositeDialog();
		createComposite(dialog, "");
		JDialog refused = com.torberel.client.album.AlbumTestAccess.dialogWith("Enter Name");
		SwingUtilities.invokeAndWait(() -> refused.dispose());

		createComposite(dialog, "Greeting Card");
		com.torberel.client.album.AlbumTestAccess.waitFor(() -> editor.getComposite() != null, 20);
		com.torberel.client.album.AlbumTestAccess.closeDialogs();
		TemplatePanel2 composite = editor.getComposite();
		assertEquals("Greeting Card", composite.getDescription());

		// Save (the editor's Save button) adds the composite's image to the project.
		SwingUtilities.invokeLater(() -> editor.saveIfModified(false));
		com.torberel.client.album.AlbumTestAccess.waitFor(() -> {
			for (Object o : main.getProject().getCompositeGroup().getImages())
				if (((ImageData) o).getName3().startsWith("Greeting Card"))
					return true;
			return false;
		}, 30);

		// Add to Order takes only a positive whole quantity.
		JTextField quantity = (JTextField) com.torberel.client.album.AlbumTestAccess.find(editor,
				c -> c instanceof JTextField && "0".equals(((JTextField) c).getText()));
		SwingUtilities.invokeAndWait(() -> quantity.setText("two"));
		AbstractButton order = (AbstractButton) com.torberel.client.album.AlbumTestAccess.find(editor,
				c -> c instanceof AbstractButton && "Add to Order".equals(((AbstractButton) c).getText()));
		SwingUtilities.invokeAndWait(() -> order.doClick());
		JDialog invalid = com.torberel.client.album.AlbumTestAccess.dialogWith("Invalid Quantity");
		SwingUtilities.invokeAndWait(() -> invalid.dispose());
		com.torberel.client.album.AlbumTestAccess.closeDialogs();
	}

	/**
	 * A lab template as the template updates install it: template.xml (a composite's document
	 * with the lab product's DefaultPrintSize) and description.txt (name, ratio, images, lab id).
	 */
	static File labTemplate(TemplatePanel2 from, String product) throws Exception {
		File dir = new File(com.torberel.utils.SystemPreferences.getDigitalTemplatesDir(), "Card4x6");
		dir.mkdirs();
		org.w3c.dom.Document doc = from.toDocument(false, false);
		org.w3c.dom.Element size = doc.createElement("DefaultPrintSize");
		size.appendChild(doc.createTextNode(product));
		doc.getDocumentElement().appendChild(size);
		try (java.io.OutputStream out = new java.io.FileOutputStream(new File(dir, "template.xml"))) {
			((org.apache.crimson.tree.XmlDocument) doc).write(out);
		}
		java.nio.file.Files.write(new File(dir, "description.txt").toPath(),
				java.util.Arrays.asList("Card 4x6", "*", "*", main.getLab().getLabId()));
		return new File(dir, "template.xml");
	}

	@Test
	@Order(2)
	void loadedLabTemplateIsAddedToTheOrder() throws Exception {
		CompositeEditorPanel editor = digitalProducts();
		if (editor.getComposite() == null) {
			SwingUtilities.invokeLater(() -> editor.openNewComposite("6", "4"));
			JDialog first = newCompositeDialog();
			com.torberel.client.album.AlbumTestAccess.press(first, "Create Composite");
			com.torberel.client.album.AlbumTestAccess.waitFor(() -> editor.getComposite() != null, 20);
			com.torberel.client.album.AlbumTestAccess.closeDialogs();
		}
		com.torberel.utils.PrintSize fourBySix = main.getLab().getProductByCode("1");
		SwingUtilities.invokeAndWait(() -> editor.getComposite().addRectangleLayer(
				new java.awt.geom.Rectangle2D.Double(0.1, 0.1, 0.5, 0.5), java.awt.Color.red));
		int layers = editor.getComposite().getLayers().size();
		File template = labTemplate(editor.getComposite(), "1");

		// Load Template makes a new composite of the lab product; Add to Order orders it.
		SwingUtilities.invokeLater(() -> editor.loadTemplateFile(template, true));
		createComposite(newCompositeDialog(), "Card For Ann");
		JDialog reminder = com.torberel.client.album.AlbumTestAccess.dialogWith("Save when finished");
		com.torberel.client.album.AlbumTestAccess.press(reminder, "OK");
		com.torberel.client.album.AlbumTestAccess.waitFor(() -> editor.getComposite() != null
				&& editor.getComposite().getPrintSize() == fourBySix, 20);
		// The template's layers come into the new composite.
		SwingUtilities.invokeAndWait(() -> { });
		assertEquals(layers, editor.getComposite().getLayers().size());
		String product = editor.getComposite().getDescription();
		com.torberel.client.album.AlbumTestAccess.closeDialogs();

		JTextField quantity = (JTextField) com.torberel.client.album.AlbumTestAccess.find(editor,
				c -> c instanceof JTextField && "0".equals(((JTextField) c).getText()));
		SwingUtilities.invokeAndWait(() -> quantity.setText("2"));
		AbstractButton order = (AbstractButton) com.torberel.client.album.AlbumTestAccess.find(editor,
				c -> c instanceof AbstractButton && "Add to Order".equals(((AbstractButton) c).getText()));
		SwingUtilities.invokeAndWait(() -> order.doClick());
		AtomicReference<ImageData> saved = new AtomicReference<ImageData>();
		com.torberel.client.album.AlbumTestAccess.waitFor(() -> {
			// The order asks to save the modified composite, then tells once how products are
			// ordered.
			for (java.awt.Window w : java.awt.Window.getWindows())
				if (w instanceof JDialog && w.isShowing()) {
					String title = ((JDialog) w).getTitle();
					String answer = "Save Composite?".equals(title) ? "Save" : "Place Order".equals(title) ? "OK" : null;
					AbstractButton b = answer == null ? null : (AbstractButton) com.torberel.client.album.AlbumTestAccess
							.find((JDialog) w, c -> c instanceof AbstractButton && answer.equals(((AbstractButton) c).getText()));
					if (b != null)
						SwingUtilities.invokeLater(b::doClick);
				}
			for (Object o : main.getProject().getCompositeGroup().getImages())
				if (((ImageData) o).getName3().startsWith(product))
					saved.set((ImageData) o);
			return saved.get() != null
					&& main.getProject().getCurrentOrder().getQuantity(saved.get(), fourBySix) == 2;
		}, 30);
		com.torberel.client.album.AlbumTestAccess.closeDialogs();
	}

	@Test
	@Order(3)
	void addToOrderSavesTheModifiedProduct() throws Exception {
		// The product ordered above, now given a blue layer over the whole page.
		CompositeEditorPanel editor = digitalProducts();
		TemplatePanel2 composite = editor.getComposite();
		ImageData ordered = main.getProject().getImageById(composite.getImageDataId());
		assertNotNull(ordered);
		SwingUtilities.invokeAndWait(() -> composite.addRectangleLayer(
				new java.awt.geom.Rectangle2D.Double(0, 0, 1, 1), java.awt.Color.blue));
		assertTrue(composite.getDirty());

		JTextField quantity = (JTextField) com.torberel.client.album.AlbumTestAccess.find(editor,
				c -> c instanceof JTextField && "2".equals(((JTextField) c).getText()));
		SwingUtilities.invokeAndWait(() -> quantity.setText("1"));
		AbstractButton order = (AbstractButton) com.torberel.client.album.AlbumTestAccess.find(editor,
				c -> c instanceof AbstractButton && "Add to Order".equals(((AbstractButton) c).getText()));
		SwingUtilities.invokeAndWait(() -> order.doClick());
		com.torberel.client.album.AlbumTestAccess.press(com.torberel.client.album.AlbumTestAccess.dialogWith(
				"You must save it before you can order"), "Save");
		com.torberel.client.album.AlbumTestAccess.waitFor(() -> main.getProject().getCurrentOrder()
				.getQuantity(ordered, composite.getPrintSize()) != 2, 30);
		// The ordered image is the saved one, blue at its centre.
		java.awt.image.BufferedImage image = ordered.getThumbnail();
		java.awt.Color centre = new java.awt.Color(image.getRGB(image.getWidth() / 2, image.getHeight() / 2));
		assertTrue(centre.getBlue() > 200 && centre.getRed() < 60, centre.toString());
		com.torberel.client.album.AlbumTestAccess.closeDialogs();
	}
}
