/*
 * Modal, non-resizable dialog that shows one message and records in state whether the user
 * accepted or cancelled it. The message is stored at construction, copied into a label by
 * populateContent, and both are cleared on dispose.
 */
package com.torberel.core.ui.common;

import com.torberel.core.ui.ConfirmDialog;
import com.torberel.core.ui.FormPanel;
import com.torberel.core.ui.HelpFrame;
import com.torberel.core.ui.PaneHandler;

import info.clearthought.layout.TableLayout;

import java.awt.event.ActionEvent;

import javax.swing.JLabel;
import javax.swing.event.ChangeEvent;

public class WarningDialog extends ConfirmDialog
{
	private static final long serialVersionUID = 1L;

	/**
	 * Held only until populateContent copies it into the label. It is null after onDispose.
	 */
	String message = null;
	JLabel messageLabel = null;

	public WarningDialog(PaneHandler aPaneHandler, HelpFrame aHelpFrame, String aMessage, String aTitle)
	{
		// A title "Save" becomes "WARNING - Save !".
		super(aPaneHandler, aHelpFrame, "WARNING - " + aTitle + " !", 2);
		initMessage(aMessage);
	}

	private void initMessage(String aMessage)
	{
		this.message = aMessage;
		setResizable(false);
		setModal(true);
	}

	/**
	 * Same single-cell layout as InfoDialog, with the message filling the middle cell.
	 */
	protected void populateContent(FormPanel refForm)
	{
		refForm.setColumnSize(0, FormPanel.hgap);
		refForm.setColumnSize(1, TableLayout.FILL);
		refForm.setColumnSize(2, FormPanel.hgap);
		refForm.setRowSize(0, FormPanel.hgap);
		refForm.setRowSize(1, TableLayout.FILL);
		refForm.setRowSize(2, FormPanel.hgap);

		this.messageLabel = refForm.addFlaggedLabel("", "1,1", 0);
		this.messageLabel.setText(this.message);

		// Runs last, once the label already holds the message.
		confirm();
	}

	protected void onDispose()
	{
		// After this, populating again would set a null text and show an empty label.
		this.messageLabel = null;
		this.message = null;
	}

	/**
	 * State is 1 (accepted) for okCommand and 2 (cancelled) for cancelCommand. Any other command leaves it
	 * unchanged.
	 */
	protected void handleAction(ActionEvent aEvent)
	{
		// okCommand is tested first, so if both commands were the same string, state would become
		// 1.
		if (aEvent.getActionCommand().equals(this.okCommand))
			this.state = 1;
		else if (aEvent.getActionCommand().equals(this.cancelCommand))
			this.state = 2;
	}

	protected void handleChange(ChangeEvent ae)
	{
	}

	protected void onConfirm()
	{
	}

}
