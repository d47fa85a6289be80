package com.torberel.client.album.flush;

import static com.torberel.client.ShellFixture.*;
import static com.torberel.client.album.flush.DesignerFixture.*;
import static org.junit.jupiter.api.Assertions.*;

import com.torberel.utils.SystemPreferences;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.geom.Rectangle2D;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JList;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

/** Manage Templates - a template exported to a file and imported again. */
class TemplateManagerTest {

	@Test
	void templateExportedFromManageTemplatesIsImportedAgain() throws Exception {
		open();
		TemplatePanel2 composite = newComposite("7", "5");
		imageLayer(composite, new Rectangle2D.Double(0.2, 0.2, 0.6, 0.6), images.get(1));
		save();
		command("savetemplateas");
		answer("Enter Name", "Centered", "OK");
		waitFor(() -> count("Centered") == 1, 20000);

		// Templates > Manage Templates: a new group (+), the template added to it (>>), and
		// Export Selected Templates of the group into a folder.
		File folder = Files.createTempDirectory("exported").toFile();
		command("managetemplates");
		Dialog manager = waitForDialog("Manage Templates");
		List<JList> lists = lists(manager);
		select(lists.get(0), "Centered");
		click(button(manager, "addgroup"));
		answer("Enter Group Name", "Portraits", "OK");
		waitFor(() -> SystemPreferences.getDigitalTemplatesDir().toPath().resolve("Groups").toFile().list() != null, 10000);
		clickIn(manager, ">>");
		waitFor(() -> lists.get(1).getModel().getSize() == 1, 10000);
		select(lists.get(1), "Centered");
		clickIn(manager, "Export Selected Templates");
		choose("Select Folder To Export Into", folder);
		clickIn(waitForDialog("Complete"), "OK");
		File exported = new File(folder, "Centered.lpt");
		assertTrue(exported.isFile());

		// Import Templates brings it back as a second template of that name.
		clickIn(manager, "Import Templates");
		choose("Import", exported);
		clickIn(waitForDialog("Import Complete"), "OK");
		assertEquals(2, count("Centered"));
		// Delete Group? closed with the window's close button keeps the group.
		click(button(manager, "removegroup"));
		Dialog ask = waitForDialog("Delete Group?");
		SwingUtilities.invokeLater(() -> ask.dispatchEvent(new java.awt.event.WindowEvent(ask, java.awt.event.WindowEvent.WINDOW_CLOSING)));
		waitFor(() -> !ask.isShowing(), 5000);
		SwingUtilities.invokeAndWait(() -> { });
		assertEquals("Portraits", String.valueOf(find(manager, javax.swing.JComboBox.class, "usertemplates").getSelectedItem()));
		clickIn(manager, "Close");
		waitFor(() -> !manager.isShowing(), 5000);
	}

	private static void select(JList list, String name) throws Exception {
		SwingUtilities.invokeAndWait(() -> {
			for (int i = 0; i < list.getModel().getSize(); i++)
				if (name.equals(String.valueOf(list.getModel().getElementAt(i))))
					list.setSelectedIndex(i);
		});
	}

	private static List<JList> lists(Container c) {
		List<JList> found = new ArrayList<JList>();
		for (Component child : c.getComponents()) {
			if (child instanceof JList)
				found.add((JList) child);
			else if (child instanceof Container)
				found.addAll(lists((Container) child));
		}
		return found;
	}

	private static AbstractButton button(Container c, String actionCommand) {
		for (Component child : c.getComponents()) {
			if (child instanceof AbstractButton && actionCommand.equals(((AbstractButton) child).getActionCommand()))
				return (AbstractButton) child;
			if (child instanceof Container) {
				AbstractButton b = button((Container) child, actionCommand);
				if (b != null)
					return b;
			}
		}
		return null;
	}

	private static int count(String name) {
		int n = 0;
		File[] dirs = SystemPreferences.getDigitalTemplatesDir().listFiles();
		if (dirs != null)
			for (File d : dirs)
				if (name.equals(TemplateFlusher.readDescription(d)))
					n++;
		return n;
	}
}
