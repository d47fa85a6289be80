package com.torberel.client.album.flush.prefs;

import javax.swing.JPanel;
import javax.swing.border.EtchedBorder;
import javax.swing.border.TitledBorder;

/**
 * Base class for control groups
 */
public abstract class TitledPrefsPanel extends JPanel implements PreferencePage {

	public TitledPrefsPanel() {
		super();
		// getTitle is called from this constructor, before subclass fields are initialized, so
		// implementations must return a constant.
		setBorder(new TitledBorder(new EtchedBorder(), getTitle()));
	}

    /** Returns this panel as the page's component. */
    public JPanel getPanel() {
        return this;
    }

	/**
	 * @see java.lang.Object#toString()
	 */
	public abstract String toString();

	public abstract String getTitle();
}
