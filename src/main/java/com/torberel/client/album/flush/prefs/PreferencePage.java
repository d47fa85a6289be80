/*
 * Contract for a preferences page: build its UI for a window, load values, supply its panel and
 * report whether it is enabled.
 */
package com.torberel.client.album.flush.prefs;

import java.awt.Window;

import javax.swing.JPanel;

public interface PreferencePage {

	public void buildUI(Window window);
	public void loadValues();
	public JPanel getPanel();
	public boolean isEnabled(boolean noProjectOpen, boolean projectOpen, 
		boolean projectModified, boolean projectDir, boolean okayToProceed);
}
