/*
 * Base for titled preference panels; it holds the controller that receives their events and the
 * PrefsNode they display.
 */
package com.torberel.client.album.flush.prefs;

import javax.swing.JPanel;
import javax.swing.border.EtchedBorder;
import javax.swing.border.TitledBorder;

public abstract class PrefsPanel extends JPanel {

	private PrefsController listener = null;
	private PrefsNode prefs = null;
	
	public PrefsPanel(PrefsController controller, PrefsNode prefs) {
		this.listener = controller;
		this.prefs = prefs;
		// getTitle runs here before the subclass constructor body, so it must not depend on
		// subclass fields.
		this.setBorder(new TitledBorder(new EtchedBorder(), getTitle()));
	}
		
	protected PrefsController getListener() {
		return listener;
	}
	
	protected PrefsNode getPrefs() {
		return prefs;
	}
	
	public abstract void loadValues();
	
	public abstract String toString();
	
	public abstract String getTitle();
}
