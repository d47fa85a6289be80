package com.torberel.ui;

import com.torberel.client.SelectionListener;

import java.awt.Window;

import javax.swing.JDialog;
import javax.swing.WindowConstants;

/**
 * A JDialog that registers itself with a SelectionListener (the main window) while it exists, so
 * the main window can hide and show it again through setHidden.
 */
public class CustomDialog extends JDialog {

	private SelectionListener listener;
	private boolean hiddenByOwner = false;

	public CustomDialog(SelectionListener listener, Window owner, String title, boolean modal) {
		super(owner, title, modal ? DEFAULT_MODALITY_TYPE : ModalityType.MODELESS);
		this.listener = listener;
		if (listener != null) listener.onItemAdded(this);
	}

	/** With hideCloseBox set, the title bar's close box does nothing. */
	public CustomDialog(SelectionListener listener, Window owner, String title, boolean modal, boolean hideCloseBox) {
		this(listener, owner, title, modal);
		if (hideCloseBox) setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
	}

	/**
	 * Hides the dialog if it is showing, or shows it again if an earlier setHidden(true) hid it.
	 */
	public void setHidden(boolean hidden) {
		if (hidden && isVisible()) {
			hiddenByOwner = true;
			setVisible(false);
		} else if (!hidden && hiddenByOwner) {
			hiddenByOwner = false;
			setVisible(true);
		}
	}

	public void dispose() {
		if (listener != null) listener.onItemRemoved(this);
		super.dispose();
	}
}
