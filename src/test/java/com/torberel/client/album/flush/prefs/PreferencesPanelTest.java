package com.torberel.client.album.flush.prefs;

import static com.torberel.client.ShellFixture.*;
import static org.junit.jupiter.api.Assertions.*;

import com.torberel.client.album.flush.CompositeDesignerFrame;
import com.torberel.client.album.flush.DesignerFixture;
import com.torberel.utils.KeyboardShortcutQueue;

import java.awt.Dialog;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.Action;
import javax.swing.JMenuItem;
import javax.swing.JPasswordField;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.tree.TreeModel;

import org.junit.jupiter.api.Test;

/** The designer preferences and their lab-only login pages. */
class PreferencesPanelTest {

	@Test
	void labOnlyLoginAddsTheWrapSetupAndDefaultSizePages() throws Exception {
		CompositeDesignerFrame frame = DesignerFixture.open();

		// Setup > Preferences
		click(find(frame.getJMenuBar(), JMenuItem.class, "Preferences"));
		Dialog prefs = waitForDialog("Preferences");
		assertTrue(pages(prefs).contains("Ruler & Guide Lines"));
		assertFalse(pages(prefs).contains("Gallery Wrap Setup"));

		// A wrong password leaves the pages hidden.
		login(prefs, "wrong");
		assertFalse(pages(prefs).contains("Gallery Wrap Setup"));

		// Ctrl+Shift+L, Lab-Only Login.
		login(prefs, "torberel");
		waitFor(() -> pages(prefs).contains("Gallery Wrap Setup") && pages(prefs).contains("Default Size Setup"), 10000);
		clickIn(prefs, "Cancel");
		waitFor(() -> !prefs.isShowing(), 5000);
	}

	private static void login(Dialog prefs, String password) throws Exception {
		// The shortcut works in the active preferences window (clicked on again after a dialog).
		SwingUtilities.invokeAndWait(() -> {
			prefs.toFront();
			prefs.requestFocus();
		});
		waitFor(prefs::isActive, 10000);
		Action shortcut = KeyboardShortcutQueue.getInstance().getActionMap(prefs).get("CHECK_LOGIN");
		SwingUtilities.invokeLater(() -> shortcut.actionPerformed(new ActionEvent(prefs, 0, "CHECK_LOGIN")));
		Dialog login = waitForDialog("Lab-Only Login");
		JPasswordField field = find(login, JPasswordField.class, null);
		SwingUtilities.invokeAndWait(() -> field.setText(password));
		clickIn(login, "OK");
		if (!"torberel".equals(password)) {
			clickIn(waitForDialog("Invalid Login"), "OK");
			clickIn(login, "Cancel");
		}
		waitFor(() -> !login.isShowing(), 5000);
	}

	private static List<String> pages(Dialog prefs) {
		List<String> names = new ArrayList<String>();
		JTree tree = find(prefs, JTree.class, null);
		if (tree != null) {
			TreeModel model = tree.getModel();
			Object root = model.getRoot();
			for (int i = 0; i < model.getChildCount(root); i++)
				names.add(String.valueOf(model.getChild(root, i)));
		}
		return names;
	}
}
