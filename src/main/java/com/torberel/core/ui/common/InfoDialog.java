/*
 * Shows a fixed text message in a modal, non-resizable dialog built on ConfirmDialog. The
 * constructor stores the message. populateContent lays out a three-by-three grid with the message
 * label in the centre cell, and onDispose drops the label and text.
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

public class InfoDialog extends ConfirmDialog
{
	private static final long serialVersionUID = 1L;

	String message = null;
	JLabel messageLabel = null;

	public InfoDialog(PaneHandler aPaneHandler, HelpFrame aHelpFrame, String aMessage, String aTitle)
	{
		// The trailing 1 is passed through to ConfirmDialog unchanged.
		super(aPaneHandler, aHelpFrame, aTitle, 1);
		initMessage(aMessage);
	}

	private void initMessage(String aMessage)
	{
		this.message = aMessage;
		setModal(true);
		setResizable(false);
	}

	protected void populateContent(FormPanel refForm)
	{
		// Gap-sized outer columns and rows surround one FILL cell, so the message takes all
		// remaining space.
		refForm.setColumnSize(0, FormPanel.hgap);
		refForm.setColumnSize(1, TableLayout.FILL);
		refForm.setColumnSize(2, FormPanel.hgap);
		refForm.setRowSize(0, FormPanel.hgap);
		refForm.setRowSize(1, TableLayout.FILL);
		refForm.setRowSize(2, FormPanel.hgap);

		// The label is created without caption text, and the stored message is then set on it.
		this.messageLabel = refForm.addFlaggedLabel(null, "1,1", 0);
		this.messageLabel.setText(this.message);

		confirm();
	}

	/**
	 * Drops the references so the label and message are not held after the dialog is disposed.
	 */
	protected void onDispose()
	{
		this.messageLabel = null;
		this.message = null;
	}

	/**
	 * The dialog has no edit controls, so the action, change and confirm hooks are empty.
	 */
	protected void handleAction(ActionEvent aEvent)
	{
	}

	protected void handleChange(ChangeEvent ae)
	{
	}

	protected void onConfirm()
	{
	}

}
