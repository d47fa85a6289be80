package com.torberel.client;

import static com.torberel.client.ShellFixture.*;
import static org.junit.jupiter.api.Assertions.*;

import com.torberel.utils.SystemPreferences;

import java.awt.Dialog;
import java.io.File;
import java.io.IOException;
import java.net.Socket;
import java.nio.file.Files;

import javax.swing.DefaultButtonModel;
import javax.swing.JCheckBox;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.JTree;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

/** Setup > Preferences shows every page and saves; Networking turns the file server on and off. */
class PreferencesPanelTest {
	private static final String SERVER_BOX = "Allow my computer to be used as a Acme Photo server";

	@Test
	void everyPageOpensAndTheNetworkingPageTurnsTheServerOnAndOff() throws Exception {
		ImageMain main = start();
		// Setup is enabled while a project is open.
		assertTrue(main.closeProject());
		main.lockProject(ImageProject.createProject("Preferences Test"));
		setServer(true);
		File prefs = new File(SystemPreferences.systemPreferencesDir, "Preferences.xml");
		assertTrue(Files.readString(prefs.toPath()).contains("<enable-server>true</enable-server>"));
		waitFor(() -> canConnect(), 5000);

		setServer(false);
		assertFalse(canConnect());
	}

	@Test
	void aNonNumericPhotoshopDpiKeepsTheStoredDpiOnSave() throws Exception {
		PreferencesPanel panel = openPreferences("Preferences DPI");
		Object photoshop = field(panel, "photoshopPrefs");
		SystemPreferences.setDefaultDpi(300);
		JTextField dpi = (JTextField) field(photoshop, "dpiField");
		SwingUtilities.invokeAndWait(() -> dpi.setText("abc"));
		java.lang.reflect.Method save = photoshop.getClass().getDeclaredMethod("saveSettings");
		save.setAccessible(true);
		try {
			SwingUtilities.invokeAndWait(() -> assertDoesNotThrow(() -> save.invoke(photoshop)));
			assertEquals(300, SystemPreferences.getDefaultDpi());
		} finally {
			clickIn(SwingUtilities.getWindowAncestor(panel), "Cancel");
		}
	}

	@Test
	void okInTheDisplayScreenDialogWithNoScreenSelectedClosesIt() throws Exception {
		PreferencesPanel panel = openPreferences("Preferences Screen");
		Class<?> type = Class.forName("com.torberel.client.PreferencesPanel$ProjectionPrefs");
		java.lang.reflect.Constructor<?> make = type.getDeclaredConstructor(PreferencesPanel.class);
		java.lang.reflect.Method show = type.getDeclaredMethod("showScreenDialog", int.class);
		make.setAccessible(true);
		show.setAccessible(true);
		java.util.concurrent.CompletableFuture<Object> shown = new java.util.concurrent.CompletableFuture<>();
		SwingUtilities.invokeLater(() -> {
			try {
				shown.complete(show.invoke(make.newInstance(panel), 0));
			} catch (Throwable t) {
				shown.completeExceptionally(t);
			}
		});
		try {
			Dialog screens = waitForDialog("Set Display Screen");
			JToggleButton screen = find(screens, JToggleButton.class, null);
			SwingUtilities.invokeAndWait(() -> ((DefaultButtonModel) screen.getModel()).getGroup().clearSelection());
			clickIn(screens, "OK");
			shown.get(10, java.util.concurrent.TimeUnit.SECONDS);
		} finally {
			clickIn(SwingUtilities.getWindowAncestor(panel), "Cancel");
		}
	}

	private static PreferencesPanel openPreferences(String project) throws Exception {
		ImageMain main = start();
		assertTrue(main.closeProject());
		main.lockProject(ImageProject.createProject(project));
		menu("setuppreferences");
		return find(waitForDialog("Preferences"), PreferencesPanel.class, null);
	}

	private static Object field(Object owner, String name) throws Exception {
		java.lang.reflect.Field f = owner.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(owner);
	}

	private static void setServer(boolean on) throws Exception {
		menu("setuppreferences");
		Dialog prefs = waitForDialog("Preferences");
		JTree pages = find(prefs, JTree.class, null);
		int networking = -1;
		for (int row = 0; row < pages.getRowCount(); row++) {
			int r = row;
			SwingUtilities.invokeAndWait(() -> pages.setSelectionRow(r));
			if (find(prefs, JCheckBox.class, SERVER_BOX) != null)
				networking = row;
		}
		int r = networking;
		SwingUtilities.invokeAndWait(() -> pages.setSelectionRow(r));
		JCheckBox box = find(prefs, JCheckBox.class, SERVER_BOX);
		SwingUtilities.invokeAndWait(() -> box.setSelected(on));
		clickIn(prefs, "Save & Close");
		waitFor(() -> !prefs.isShowing(), 10000);
		Thread.sleep(500);
	}

	private static boolean canConnect() {
		try (Socket s = new Socket("127.0.0.1", 16752)) {
			return true;
		} catch (IOException e) {
			return false;
		}
	}
}
