package com.torberel.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torberel.utils.ImageData;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

/** Batch renaming with a base name and a zero-padded sequence, originals included. */
class RenamePanelTest {

	private static void collect(Container c, Class<?> type, List<Component> out) {
		for (Component child : c.getComponents()) {
			if (type.isInstance(child))
				out.add(child);
			if (child instanceof Container)
				collect((Container) child, type, out);
		}
	}

	/** Selects item so that the box fires its action, as a user's choice does. */
	private static void choose(JComboBox<?> box, String item) {
		if (item.equals(box.getSelectedItem()))
			box.setSelectedItem("-".equals(item) ? "3" : "-");
		box.setSelectedItem(item);
	}

	/** Opens the batch dialog as the light table's menu does, fills it in and presses OK. */
	private static Dialog rename(ImageProject project, ImageData[] images, String base, String start,
			boolean originals) throws Exception {
		SwingUtilities.invokeLater(() -> RenamePanel.showBatchRenameDialog(ImageMain.instance, images, project));
		Dialog dialog = ShellFixture.waitForDialog("Rename Images");
		SwingUtilities.invokeAndWait(() -> {
			List<Component> boxes = new ArrayList<>();
			collect(dialog, JComboBox.class, boxes);
			choose((JComboBox<?>) boxes.get(2), "-"); // old name left out
			choose((JComboBox<?>) boxes.get(0), "1"); // base name first
			choose((JComboBox<?>) boxes.get(1), "2"); // then the number
			List<Component> fields = new ArrayList<>();
			collect(dialog, JTextField.class, fields);
			for (Component f : fields) {
				JTextField field = (JTextField) f;
				if ("Image".equals(field.getText()))
					field.setText(base);
				else if ("1".equals(field.getText()))
					field.setText(start);
			}
			ShellFixture.find(dialog, JCheckBox.class, "Rename Original High-Res Files").setSelected(originals);
		});
		ShellFixture.clickIn(dialog, "OK");
		return dialog;
	}

	@Test
	void batchRenameNumbersTheImagesAndTheirOriginals() throws Exception {
		ImageProject project = ViewFixture.project(null, null, null);
		ImageData[] images = (ImageData[]) project.getAllImagesGroup().getImages().toArray(new ImageData[0]);
		File folder = images[0].getOriginalFile().getParentFile();

		Dialog dialog = rename(project, images, "Wedding", "007", true);
		ShellFixture.waitFor(() -> !dialog.isShowing(), 10000);

		assertEquals("Wedding007.jpg", images[0].getName3());
		assertEquals("Wedding008.jpg", images[1].getName3());
		assertEquals("Wedding009.jpg", images[2].getName3());
		assertEquals(new File(folder, "Wedding009.jpg"), images[2].getOriginalFile());
		assertTrue(images[2].getOriginalFile().exists());
		assertFalse(new File(folder, "IMG_3.jpg").exists());
	}

	@Test
	void aNameTakenByAnotherImageStopsTheWholeRename() throws Exception {
		ImageProject project = ViewFixture.project(null, null, null);
		ImageData[] all = (ImageData[]) project.getAllImagesGroup().getImages().toArray(new ImageData[0]);
		ImageData[] firstTwo = {all[0], all[1]};

		Dialog dialog = rename(project, firstTwo, "IMG_", "3", false);
		Dialog refused = ShellFixture.waitForDialog("Can't rename images");
		SwingUtilities.invokeAndWait(() -> {
			refused.dispose();
			dialog.dispose();
		});
		assertEquals("IMG_1.jpg", all[0].getName3());
		assertEquals("IMG_2.jpg", all[1].getName3());
	}
}
