/*
 * Preference page for the Photoshop export DPI. It supplies a PhotoshopPreferences node and a
 * PhotoshopPanel, is enabled only in the studio product, and copies every edit of the DPI field
 * into the node's DefaultDPI value.
 */
package com.torberel.client.album.flush.prefs;

import java.awt.event.ActionEvent;

import javax.swing.event.DocumentEvent;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;

/**
 * Preference page for the DPI used when exporting Photoshop files.
 */
public class DesignerPreferences extends PrefsController {

	protected PrefsNode createPrefs() {
		return new PhotoshopPreferences();
	}

	protected PrefsPanel createPanel(PrefsNode node) {
		return new PhotoshopPanel(this, node);
	}

	public boolean isEnabled(boolean isMac, boolean isStudio, boolean isProjector, 
			boolean loggedIn, boolean online) {
		return isStudio;
	}

	public void handleAction(ActionEvent e) {
	}

	/**
	 * Integer.decode also accepts hex and octal forms, so typing 010 stores 8. Text that is not a
	 * number, including an empty field, is logged and leaves the stored DPI unchanged.
	 */
	protected void handleDocumentChange(DocumentEvent e) {
		Document doc = e.getDocument();
		PrefsNode prefs = getPrefs();
		
		try {
			String str = doc.getText(0, doc.getLength());
			Integer i = Integer.decode(str);
			prefs.setValue("DefaultDPI", i);
		} catch (BadLocationException ex) {
			System.err.println("Attempting to access invalid location in document");
			ex.printStackTrace();
		} catch (NumberFormatException ex) {
			System.err.println("Bad number entered for snap to grid tolerance in Designer Preferences");
		}	
	}
}
