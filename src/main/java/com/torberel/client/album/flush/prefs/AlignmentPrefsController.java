/*
 * Connects the alignment verification preference to the generic controller. The base class builds
 * a SavePreferences node and a SavingOptionsPanel for it, and an action whose command is
 * EnableAlignmentVerification copies the checkbox state into that node.
 */
package com.torberel.client.album.flush.prefs;

import java.awt.event.ActionEvent;

import javax.swing.JCheckBox;
import javax.swing.event.DocumentEvent;

public class AlignmentPrefsController extends PrefsController
{
  protected PrefsNode createPrefs()
  {
    return new SavePreferences();
  }

  protected PrefsPanel createPanel(PrefsNode prefs)
  {
    return new SavingOptionsPanel(this, prefs);
  }

  public boolean isEnabled(boolean serverDB, boolean partialClient, boolean fullClient, boolean online, boolean isWindows)
  {
    // The page is offered in every environment, whatever flags are passed.
    return true;
  }

  public void handleAction(ActionEvent e)
  {
    Object source = e.getSource();

    if (("EnableAlignmentVerification").equals(e.getActionCommand()))
    {
      // The event source is cast to JCheckBox, so only a checkbox should send this command.
      getPrefs().setValue("EnableAlignmentVerification", new Boolean(((JCheckBox) source).isSelected()));
    }
  }

  protected void handleDocumentChange(DocumentEvent e)
  {
  }
}
