/*
 * Preference page for rulers and guides. It pairs a RulerPrefs node with a RulerGuidePanel, is
 * always enabled, and writes button and text field changes straight into the node. Text fields
 * identify their setting through the document's XMLKey property, while buttons use their action
 * command as the key.
 */
package com.torberel.client.album.flush.prefs;

import java.awt.event.ActionEvent;

import javax.swing.JCheckBox;
import javax.swing.JRadioButton;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;

public class RulerPreferences extends PrefsController implements DocumentListener {

	protected PrefsNode createPrefs() {
		return new RulerPrefs();
	}

	protected PrefsPanel createPanel(PrefsNode node) {
		return new RulerGuidePanel(this, (RulerPrefs)node);
	}

	public boolean isEnabled(boolean isMac, boolean isStudio, boolean isProjector, boolean loggedIn, boolean online) {
		return true;
	}

	/**
	 * A command of the form InchesSelected,true is split at the comma into the key InchesSelected
	 * and the value true, and the guide value is stored again after the units switch. Any other
	 * command stores the check box or radio button's selected state under the command itself, or
	 * null for other sources.
	 */
	public void handleAction(ActionEvent e) {
		Object src = e.getSource();
		String actionCommand = e.getActionCommand();
		Boolean value = null;
		RulerGuidePanel panel = (RulerGuidePanel)getPanel();
		
		if (actionCommand == null) {
			return;
		}
		
		if (src instanceof JCheckBox) {
			value = new Boolean(((JCheckBox) src).isSelected());
		} else if (src instanceof JRadioButton) {
			value = new Boolean(((JRadioButton) src).isSelected());
		}
				
		if (actionCommand.equals("DefaultGuides")) {
			panel.setGuidesEnabled(((JCheckBox)src).isSelected());			
		} else if (actionCommand.startsWith("InchesSelected")) {
			
			int comma = actionCommand.indexOf(",");
			String boolStr= actionCommand.substring(comma+1, actionCommand.length());
			actionCommand = actionCommand.substring(0, comma);
			
			Boolean booleanVal = new Boolean(boolStr.equals("true"));
			panel.setInchesEnabled(booleanVal.booleanValue());
			
			// set the value back to update the doubles
			getPrefs().setValue("Value", new Double(panel.getGuideValue()));
			
			value = booleanVal;
		}
		
		getPrefs().setValue(actionCommand, value);
	}
	

	protected void handleDocumentChange(DocumentEvent e) {
		String xmlKey = (String) e.getDocument().getProperty("XMLKey");
		Document doc = e.getDocument();
		PrefsNode prefs = getPrefs();
		
		try {
			String str = doc.getText(0, doc.getLength());
			// An empty field counts as 0. Negative or unparsable numbers are logged and leave the
			// stored value unchanged.
			if (str.length() == 0) {
				str = "0";
			}
			if ("SnapToGridDefaultValue".equals(xmlKey)) {
				int val = Integer.parseInt(str);
				if (val < 0) {
					throw new NumberFormatException("Entered value < 0");
				} else {
					prefs.setValue(xmlKey, new Integer(val));
				}
			} else if ("Value".equals(xmlKey)) {
				double val = Double.parseDouble(str);
				if (val < 0) {
					throw new NumberFormatException("Entered value < 0");
				} else {
					Boolean result = (Boolean) prefs.getValue("InchesSelected");
					// When inches are not selected, the entered value is divided by 100, so typing
					// 250 stores 2.5.
					if(!result.booleanValue()) {
						val /= 100;
					}
					prefs.setValue(xmlKey, new Double(val));
				}
			}
			System.out.println("doc event value = "+str);
		} catch (BadLocationException ex) {
			System.err.println("Attempting to access invalid location in document");
			ex.printStackTrace();
		} catch (NumberFormatException ex) {
			System.err.println("Bad number entered for a field under Ruler Preferences in Template Designer Preferences");
			System.err.println(ex);
			ex.printStackTrace();
		}	
	}
}
