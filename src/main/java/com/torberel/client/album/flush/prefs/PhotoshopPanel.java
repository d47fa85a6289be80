/*
 * Swing form with a single DPI text field for the Photoshop preference page. Edits reach the
 * controller through the document listener, and loadValues fills the field from the node's
 * DefaultDPI value.
 */
package com.torberel.client.album.flush.prefs;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import info.clearthought.layout.TableLayout;

/**
 * Panel to hold the Photoshop export preferences
 */
public class PhotoshopPanel extends PrefsPanel {

	private JTextField dpiField = null;

	public PhotoshopPanel(PrefsController ctrl, PrefsNode node) {
		super(ctrl, node);
		buildUi();
	}

	private void buildUi() {
		double x = 10, x2 = 100;
		double y = .4, y1 = .15, l = TableLayout.FILL, si = .3;
		double[][] tHardStyle = { { 10, l, 10 }, { 10, y, 20, si, l, 10 } };
		setLayout(new TableLayout(tHardStyle));

		double[][] tHTableStyle = { { x2, x, x2, l }, { y1, 15, TableLayout.PREFERRED, 5, l, 5, l, 5, l, 5, l } };
		JPanel panel = new JPanel(new TableLayout(tHTableStyle));

		String check = "<html><b>When exporting Photoshop files, use the following DPI";
		panel.add(new JLabel(check + ":"), "0,0,3,0");

		panel.add(new JLabel("Export DPI: "), "0,2");
		dpiField = new JTextField();
		// The listener from getListener receives every insert and removal in the field's text.
		dpiField.getDocument().addDocumentListener(getListener());
		panel.add(dpiField, "2,2");

		add(panel, "1,1");
	}

	public String toString() {
		return "Photoshop Preferences";
	}

	public String getTitle() {
		return "Photoshop Preferences";
	}

	public void loadValues() {
		PrefsNode prefs = getPrefs();
		// Casts the stored value to Integer, so the node must hold an Integer under DefaultDPI, as
		// the PhotoshopPreferences default of 250 does. Setting the text fires the document
		// listener, so loading also passes the value back through the change handler.
		String dpi = ((Integer) prefs.getValue("DefaultDPI")).toString();
		dpiField.setText(dpi);
	}
}
