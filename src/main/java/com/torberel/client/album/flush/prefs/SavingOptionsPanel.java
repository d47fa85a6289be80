/*
 * Preference panel with a description and one checkbox that turns alignment verification on or
 * off.
 */
package com.torberel.client.album.flush.prefs;

import javax.swing.JCheckBox;
import javax.swing.JLabel;

import info.clearthought.layout.TableLayout;

public class SavingOptionsPanel extends PrefsPanel {

	private JCheckBox alignmentBox = null;
	
	public SavingOptionsPanel(PrefsController controller, PrefsNode prefs) {
		super(controller, prefs);
		buildLayout();
	}
	
	private void buildLayout() {
		// The 60 pixel row holds the multi-line description label and the 30 pixel row holds the
		// checkbox, each framed by 10 pixel margins.
		double p[][] = { 
			{ 
				10, 
				TableLayout.FILL, 
				10
			},
			{ 
				10, 
				60,
				30,
				10
			}
		};
		
		this.setLayout(new TableLayout(p));
		this.add(
			new JLabel("<html><b>Alignment Verification</b><p>When activated, alignment verification will " +
					"check to make sure that any layers that appear to have one or more of their " +
					"edges lined up with each other are in fact aligned, and not just very close."), "1,1");
	
		alignmentBox = new JCheckBox("Enable Alignment Verification");
		// The action command is the same key that loadValues reads, so the controller receives the
		// preference key from the event.
		alignmentBox.setActionCommand("EnableAlignmentVerification");
		alignmentBox.addActionListener(getListener());
		this.add(alignmentBox, "1,2");
	}
	
	public String toString() {
		return "Saving Options";
	}
	
	public String getTitle() {
		return "Saving Preferences";
	}
	
	public void loadValues() {
		// Requires a Boolean under EnableAlignmentVerification; another type throws a
		// ClassCastException.
		alignmentBox.setSelected(((Boolean)getPrefs().getValue("EnableAlignmentVerification")).booleanValue());
	}
}
