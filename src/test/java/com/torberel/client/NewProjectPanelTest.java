package com.torberel.client;

import static com.torberel.client.ShellFixture.*;
import static org.junit.jupiter.api.Assertions.*;

import com.torberel.utils.Lab;
import com.torberel.utils.SystemPreferences;

import java.awt.Dialog;
import java.io.File;
import java.nio.file.Files;

import javax.swing.JComboBox;
import javax.swing.JTable;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

/** File > New Project on a fresh home, refusing an empty name, then the lab choice and Add Images; File > Open Project after a restart. */
class NewProjectPanelTest {

	@Test
	void newProjectRefusesAnEmptyNameThenCreatesAndOpensTheProject() throws Exception {
		// On a fresh home: the first start's update brings the lab's settings into the lab catalog.
		ImageMain main = start(true);

		menu("newproject");
		Dialog panel = waitForDialog("New Project");
		clickIn(panel, "next");
		Dialog refused = waitForDialog("Project Name");
		assertTrue(message(refused).contains("enter a name"));
		clickIn(refused, "OK");
		assertTrue(panel.isShowing());

		setText(panel, "projectname", "Smith Wedding");
		clickIn(panel, "next");
		Dialog labs = waitForDialog("Choose A Lab");
		assertEquals("Northwind Photo Lab", String.valueOf(find(labs, JComboBox.class, null).getSelectedItem()));
		clickIn(labs, "Add Images >");
		Dialog addImages = waitForDialog("Add Images");
		clickIn(addImages, "close");

		waitFor(() -> main.getProject() != null, 10000);
		assertEquals("Smith Wedding", main.getProject().getProjectName());
		String record = Files.readString(new File(SystemPreferences.getProjectNameFilesDir(),
				main.getProject().getProjectDir().getName()).toPath());
		assertTrue(record.startsWith("Smith Wedding|-|-|2|-|-|"));

		// After a restart the program's lab is the default lab again; File > Open Project lists the project.
		assertTrue(main.closeProject());
		main.setLab(Lab.loadDefaultLab());
		menu("openproject");
		Dialog open = waitForDialog("Welcome To " + ImageMain.appName);
		JTable table = find(open, ProjectListPanel.class, null).getTable();
		waitFor(() -> table.getRowCount() > 0 && "Smith Wedding".equals(String.valueOf(table.getValueAt(0, 0))), 10000);
		SwingUtilities.invokeAndWait(() -> table.setRowSelectionInterval(0, 0));
		clickIn(open, "Open");
		waitFor(() -> main.getProject() != null && "Smith Wedding".equals(main.getProject().getProjectName()), 30000);
	}
}
