/*
 * Ties a preferences node to the panel that shows it and passes panel events on to subclasses. The
 * node is made once in the constructor by createPrefs and the panel in buildUI by createPanel.
 * load and refresh copy node values into the panel, and save writes the node into an XML document.
 * refresh raises an updating flag while the panel fills its widgets, so the events that
 * programmatic update fires are not treated as user edits.
 */
package com.torberel.client.album.flush.prefs;

import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JPanel;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Wrapper class that manages a preferences panel.
 */
public abstract class PrefsController implements PreferencePage, ActionListener, DocumentListener
{
  private PrefsPanel panel = null;
  private PrefsNode prefs = null;
  /**
   * This is true only inside refresh. While it is set, handleAction and handleDocumentChange are
   * skipped so loaded values are not written back into the node.
   */
  private boolean updating = false;

  public PrefsController()
  {
    // createPrefs is abstract and runs in this constructor, before any subclass field initializers
    // have run.
    prefs = createPrefs();
  }

  public void buildUI(Window owner)
  {
    panel = createPanel(prefs);

    refresh();
  }

  public void loadValues()
  {
    // remove reference to allow garbage collection (but not actually set the prefs to null)

    panel = null;
  }

  public void load(Element root)
  {
    prefs.load(root);

    refresh();
  }

  public void save(Document doc, Element root)
  {
    prefs.save(doc, root);
  }

  /**
   * Synchronizes the preferences object with the display. 
   */
  public void refresh()
  {
    updating = true;

    // The panel is null before buildUI and after loadValues, so a load at those times updates only
    // the node.
    if (panel != null)
    {
      panel.loadValues();
    }

    updating = false;
  }

  public JPanel getPanel()
  {
    return panel;
  }

  public PrefsNode getPrefs()
  {
    return prefs;
  }

  protected abstract PrefsNode createPrefs();

  protected abstract PrefsPanel createPanel(PrefsNode prefs);

  public void actionPerformed(ActionEvent e)
  {
    if (!updating)
    {
      handleAction(e);
    }
  }

  protected abstract void handleAction(ActionEvent e);

  public void changedUpdate(DocumentEvent e)
  {
    notifyDocumentChange(e);
  }

  public void insertUpdate(DocumentEvent e)
  {
    notifyDocumentChange(e);
  }

  public void removeUpdate(DocumentEvent e)
  {
    notifyDocumentChange(e);
  }

  private void notifyDocumentChange(DocumentEvent e)
  {
    if (!updating)
    {
      handleDocumentChange(e);
    }
  }

  protected abstract void handleDocumentChange(DocumentEvent e);
}
