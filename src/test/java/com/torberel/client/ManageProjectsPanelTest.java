package com.torberel.client;

import static com.torberel.client.ShellFixture.*;
import static org.junit.jupiter.api.Assertions.*;

import com.torberel.utils.SystemPreferences;

import java.awt.Dialog;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import javax.swing.JFileChooser;
import javax.swing.JTable;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

/** File > Manage Projects backs a project up, deletes it and restores it. */
class ManageProjectsPanelTest {

	@Test
	void backupDeleteAndRestoreAProject() throws Exception {
		ImageMain main = start();
		assertTrue(main.closeProject());
		ImageProject project = ImageProject.createProject("Backup Test");
		project.saveProjectAsync();
		waitFor(() -> !project.isSaving(), 10000);
		File record = new File(SystemPreferences.getProjectNameFilesDir(), project.getProjectDir().getName());
		File backups = Files.createTempDirectory("backups").toFile();

		menu("manageprojects");
		Dialog manage = waitForDialog("Manage Projects");
		select(manage, "Backup Test");
		clickIn(manage, "<html>Backup Project");
		choose("Select a folder to place the backup into.", backups);
		clickIn(waitForDialog("Backup Successful"), "OK");
		File backup = new File(backups, "Backup Test.backup");
		assertTrue(backup.length() > 0);

		select(manage, "Backup Test");
		clickIn(manage, "<html>Delete Project");
		clickIn(waitForDialog("Are you sure?"), "Delete Project");
		waitFor(() -> !record.exists(), 10000);
		assertFalse(project.getProjectDir().exists());

		clickIn(manage, "<html><align=center>Restore A Backed-up <p>Project");
		choose("Locate backup file to restore.", backup);
		String restored = waitFor(() -> {
			for (File f : SystemPreferences.getProjectNameFilesDir().listFiles())
				try {
					if (Files.readString(f.toPath()).startsWith("Backup Test|-|-|"))
						return f.getName();
				} catch (Exception e) {
				}
			return null;
		}, 20000);
		assertTrue(new File(SystemPreferences.getProjectsDir(), restored).isDirectory());
		clickIn(manage, "Close");
	}

	@Test
	void restoringAFileThatIsNoBackupSaysSoAndKeepsNoFolder() throws Exception {
		start();
		File broken = new File(Files.createTempDirectory("backups").toFile(), "Broken.backup");
		Files.writeString(broken.toPath(), "not an archive");
		List<String> projects = Arrays.asList(SystemPreferences.getProjectsDir().list());

		menu("manageprojects");
		Dialog manage = waitForDialog("Manage Projects");
		clickIn(manage, "<html><align=center>Restore A Backed-up <p>Project");
		choose("Locate backup file to restore.", broken);
		clickIn(waitForDialog("Error Restoring Backup"), "OK");
		waitFor(() -> Arrays.asList(SystemPreferences.getProjectsDir().list()).containsAll(projects)
				&& SystemPreferences.getProjectsDir().list().length == projects.size(), 10000);
		clickIn(manage, "Close");
		waitFor(() -> !manage.isShowing(), 10000);
	}

	private static void select(Dialog manage, String title) throws Exception {
		JTable table = waitFor(() -> find(manage, JTable.class, null), 5000);
		SwingUtilities.invokeAndWait(() -> {
			for (int row = 0; row < table.getRowCount(); row++)
				if (title.equals(String.valueOf(table.getValueAt(row, 0))))
					table.setRowSelectionInterval(row, row);
		});
	}

	private static void choose(String title, File file) throws Exception {
		Dialog chooserDialog = waitForDialog(title);
		JFileChooser chooser = find(chooserDialog, JFileChooser.class, null);
		SwingUtilities.invokeLater(() -> {
			chooser.setSelectedFile(file);
			chooser.approveSelection();
		});
	}
}
