package com.torberel.client.labtemplates;

import static org.junit.jupiter.api.Assertions.*;

import com.torberel.client.ImageMain;
import com.torberel.client.album.flush.TemplatePanel2;
import com.torberel.utils.ImageData;

import java.awt.Component;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.AbstractButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JDialog;
import javax.swing.JMenu;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** J38: View > Lab's Digital Products, a new composite product, saved and added to the order. */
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

	@Test
	void newCompositeProductIsSavedAndOrdered() throws Exception {
		JCheckBoxMenuItem item = viewItem("Lab's Digital Products");
		assertNotNull(item);
		if (!item.isSelected())
			SwingUtilities.invokeAndWait(() -> item.doClick());
		AtomicReference<TemplatesPanel> tab = new AtomicReference<TemplatesPanel>();
		for (Component c : main.getTabbedPane().getComponents())
			if (c instanceof TemplatesPanel)
				tab.set((TemplatesPanel) c);
		assertNotNull(tab.get(), "the Digital Products tab is shown");
		CompositeEditorPanel editor = (CompositeEditorPanel) tab.get().getLayerList();

		// The New Composite dialog refuses an empty name.
		SwingUtilities.invokeLater(() -> editor.openNewComposite("8", "10"));
		JDialog dialog = com.torberel.client.album.AlbumTestAccess.dialogWith("New Composite");
		JTextField name = (JTextField) com.torberel.client.album.AlbumTestAccess.find(dialog,
				c -> c instanceof JTextField);
		SwingUtilities.invokeAndWait(() -> name.setText(""));
		com.torberel.client.album.AlbumTestAccess.press(dialog, "Create Composite");
		JDialog refused = com.torberel.client.album.AlbumTestAccess.dialogWith("Enter Name");
		SwingUtilities.invokeAndWait(() -> refused.dispose());

		SwingUtilities.invokeAndWait(() -> name.setText("Greeting Card"));
		com.torberel.client.album.AlbumTestAccess.press(dialog, "Create Composite");
		com.torberel.client.album.AlbumTestAccess.waitFor(() -> editor.getComposite() != null, 20);
		com.torberel.client.album.AlbumTestAccess.closeDialogs();
		TemplatePanel2 composite = editor.getComposite();
		assertEquals("Greeting Card", composite.getDescription());

		// Add to Order saves the composite into the project and orders the quantity typed in.
		JTextField quantity = (JTextField) com.torberel.client.album.AlbumTestAccess.find(editor,
				c -> c instanceof JTextField && "0".equals(((JTextField) c).getText()));
		SwingUtilities.invokeAndWait(() -> quantity.setText("2"));
		AbstractButton order = (AbstractButton) com.torberel.client.album.AlbumTestAccess.find(editor,
				c -> c instanceof AbstractButton && "Add to Order".equals(((AbstractButton) c).getText()));
		assertTrue(order.isEnabled());
		SwingUtilities.invokeAndWait(() -> order.doClick());
		AtomicReference<ImageData> saved = new AtomicReference<ImageData>();
		com.torberel.client.album.AlbumTestAccess.waitFor(() -> {
			for (Object o : main.getProject().getCompositeGroup().getImages())
				if (((ImageData) o).getName3().startsWith("Greeting Card"))
					saved.set((ImageData) o);
			return saved.get() != null
					&& main.getProject().getCurrentOrder().getQuantity(saved.get(), composite.getPrintSize()) == 2;
		}, 30);
		com.torberel.client.album.AlbumTestAccess.closeDialogs();
	}
}
