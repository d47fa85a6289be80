package com.torberel.ui;

import java.awt.BorderLayout;
import java.awt.Window;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.WindowConstants;

/**
 * A small non-modal "please wait" window: an icon beside a message. It does not block, so the
 * caller goes on working and disposes it when done.
 */
public class MessageDialog extends JDialog {

	/** Builds the window centred on the owner and shows it at once. */
	public MessageDialog(Window owner, String title, String message, Icon icon) {
		this(owner, title, message, icon, true);
	}

	/** Builds the window centred on the owner; it is shown at once only when show is set. */
	public MessageDialog(Window owner, String title, String message, Icon icon, boolean show) {
		super(owner, title, ModalityType.MODELESS);
		setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
		JLabel label = new JLabel("<html>" + message, icon, JLabel.LEFT);
		label.setIconTextGap(12);
		label.setBorder(BorderFactory.createEmptyBorder(15, 20, 15, 20));
		getContentPane().add(label, BorderLayout.CENTER);
		setResizable(false);
		pack();
		setLocationRelativeTo(owner);
		if (show) {
			setVisible(true);
			// Painted now, since the caller usually keeps the event thread busy next.
			label.paintImmediately(label.getBounds());
		}
	}
}
