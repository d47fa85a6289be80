package com.torberel.client;

import static com.torberel.client.ShellFixture.*;
import static org.junit.jupiter.api.Assertions.*;

import com.torberel.utils.SystemPreferences;

import java.awt.Dialog;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JTable;
import javax.swing.JTabbedPane;

import org.junit.jupiter.api.Test;

/** Start, open/close project and its lock, Help menu. */
class ImageMainTest {

	@Test
	void startShowsMainWindowWithTabsDefaultLabAndRegistration() throws Exception {
		ImageMain main = start();
		assertTrue(main.isShowing());
		JTabbedPane tabs = main.getTabbedPane();
		List<String> titles = new ArrayList<>();
		for (int i = 0; i < tabs.getTabCount(); i++)
			titles.add(tabs.getTitleAt(i).replaceAll("<[^>]*>", ""));
		assertEquals(List.of("Light Table", "Edit/Order", "Digital Products", "Invoicing", "Storefront"), titles);
		assertEquals("2", main.getLab().getLabId());
		assertNotNull(main.labInfo.getCatalog());
		// Unregistered (the licence stand-in refuses), the start waits in the registration wizard.
		assertNotNull(dialog("Photographer Registration"));
		File[] logs = new File(SystemPreferences.getLabsDir(), "logs").listFiles();
		assertTrue(logs.length >= 1);
		assertTrue(Files.readString(logs[0].toPath()).contains("Version: 5.7"));
	}

	@Test
	void openProjectTakesTheLockAndCloseReleasesIt() throws Exception {
		ImageMain main = start();
		assertTrue(main.closeProject());
		ImageProject created = ImageProject.createProject("Lock Test");
		created.saveProjectAsync();
		waitFor(() -> !created.isSaving(), 10000);
		File dir = created.getProjectDir();

		// File > Open Project: pick the project in the list and open it.
		menu("openproject");
		Dialog open = waitForDialog("Welcome To " + ImageMain.appName);
		JTable table = find(open, ProjectListPanel.class, null).getTable();
		javax.swing.SwingUtilities.invokeAndWait(() -> {
			for (int row = 0; row < table.getRowCount(); row++)
				if ("Lock Test".equals(String.valueOf(table.getValueAt(row, 0))))
					table.setRowSelectionInterval(row, row);
		});
		clickIn(open, "Open");
		waitFor(() -> main.getProject() != null && "Lock Test".equals(main.getProject().getProjectName()), 30000);
		// While open, the project's lock file is held.
		File lockFile = new File(new File(dir.getParentFile(), "locks"), dir.getName() + ".lock");
		try (java.io.FileOutputStream os = new java.io.FileOutputStream(lockFile, true)) {
			assertThrows(java.nio.channels.OverlappingFileLockException.class, () -> os.getChannel().tryLock());
		}

		// The recent-projects items of the File menu list it.
		main.rebuildMenuBar();
		JMenu file = main.getMainMenuBar().getMenu(0);
		List<String> items = new ArrayList<>();
		for (int i = 0; i < file.getItemCount(); i++)
			if (file.getItem(i) != null)
				items.add(file.getItem(i).getText());
		assertTrue(items.stream().anyMatch(t -> t.matches("[1-5] Lock Test")), items.toString());

		assertTrue(main.closeProject());
		assertNull(main.getProject());
		// Closed, the lock is free again.
		try (java.io.FileOutputStream os = new java.io.FileOutputStream(lockFile, true)) {
			assertNotNull(os.getChannel().tryLock());
		}

		// Refused while another process holds it, then opened again once it is free, the lock
		// outlasts the collection of the first open's and the refused attempt's streams, whose
		// closed descriptors would drop this process's lock on the file; Close Project frees it.
		Process holder = lockElsewhere(lockFile, true);
		assertEquals("true", new java.io.BufferedReader(new java.io.InputStreamReader(holder.getInputStream())).readLine());
		assertEquals(java.net.InetAddress.getLocalHost().getHostName(), main.lockProject(created));
		holder.getOutputStream().close();
		assertEquals(0, holder.waitFor());
		assertNull(main.lockProject(created));
		waitFor(() -> {
			System.gc();
			return descriptorsOn(lockFile) == 1;
		}, 30000);
		assertFalse(freeElsewhere(lockFile));
		assertTrue(main.closeProject());
		assertTrue(freeElsewhere(lockFile));
	}

	@Test
	void aProjectOpenedWithoutAnIdIsSavedWithOne() throws Exception {
		ImageMain main = start();
		assertTrue(main.closeProject());
		ImageProject created = ImageProject.createProject("No Id");
		created.saveProjectAsync();
		waitFor(() -> !created.isSaving(), 10000);
		File xml = SystemPreferences.getProjectXmlFile(created.getProjectDir());
		Files.writeString(xml.toPath(), Files.readString(xml.toPath()).replaceAll("<project-id>[^<]*</project-id>", ""));

		ImageProject opened = ImageProject.openProject(created.getProjectDir(), null, main);
		opened.saveProjectAsync();
		waitFor(() -> !opened.isSaving(), 10000);
		assertTrue(Files.readString(xml.toPath()).contains("<project-id>" + opened.getProjectId() + "</project-id>"));
	}

	@Test
	void helpMenuShowsAboutAndOpensTheHelpPage() throws Exception {
		start();
		menu("about");
		Dialog about = waitForDialog("About");
		assertTrue(textOf(about).contains("Version: " + SystemPreferences.version));
		clickIn(about, "OK");
		waitFor(() -> !about.isShowing(), 5000);

		// The help host is reachable (stand-in), so the browser is asked without a connect prompt.
		menu("onlinedocumentation");
		Thread.sleep(1500);
		assertNull(dialog("Please connect to the Internet"));
	}

	/** How many descriptors of this JVM are open on f. */
	private static long descriptorsOn(File f) {
		return java.util.Arrays.stream(new File("/proc/self/fd").listFiles()).filter(fd -> {
			try {
				return fd.getCanonicalFile().equals(f.getCanonicalFile());
			} catch (java.io.IOException e) {
				return false;
			}
		}).count();
	}

	/** Whether another process can take the lock on f (inside this JVM tryLock throws instead). */
	private static boolean freeElsewhere(File f) throws Exception {
		return lockElsewhere(f, false).waitFor() == 0;
	}

	/**
	 * Another process that tries the lock on f. When holding, it prints whether it took it and
	 * keeps it until its input is closed.
	 */
	private static Process lockElsewhere(File f, boolean hold) throws Exception {
		File src = File.createTempFile("TryLock", ".java");
		src.deleteOnExit();
		Files.writeString(src.toPath(), "class TryLock { public static void main(String[] a) throws Exception {"
				+ " var l = new java.io.FileOutputStream(a[0], true).getChannel().tryLock();"
				+ " if (a.length > 1) { System.out.println(l != null); System.in.read(); }"
				+ " System.exit(l == null ? 1 : 0); } }");
		ProcessBuilder pb = new ProcessBuilder(ProcessHandle.current().info().command().orElse("java"), src.getPath(),
				f.getPath());
		if (hold)
			pb.command().add("hold");
		return (hold ? pb.redirectError(ProcessBuilder.Redirect.INHERIT) : pb.inheritIO()).start();
	}

	private static String textOf(java.awt.Container c) {
		StringBuilder sb = new StringBuilder();
		for (java.awt.Component child : c.getComponents()) {
			if (child instanceof JLabel)
				sb.append(((JLabel) child).getText()).append('\n');
			if (child instanceof java.awt.Container)
				sb.append(textOf((java.awt.Container) child));
		}
		return sb.toString();
	}
}
