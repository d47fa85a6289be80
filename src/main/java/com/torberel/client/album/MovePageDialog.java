/*
 * Modal, non-resizable dialog that lets the user pick a target page position from 1 to pageCount
 * and returns it as a zero-based index. The combo box is filled in populateContent from pageCount,
 * and getIndex reads its current selection.
 */
package com.torberel.client.album;

import com.torberel.client.ImageMain;
import com.torberel.core.ui.ConfirmDialog;
import com.torberel.core.ui.FormPanel;

import java.awt.event.ActionEvent;

import javax.swing.JComboBox;

public class MovePageDialog extends ConfirmDialog {

	private static final long serialVersionUID = 0L;
	
	private static final String PAGE_COMBO_NAME = "move-page";

	JComboBox pageCombo;

	int pageCount;
	int selectedPage;

	public MovePageDialog(int pageCount) {
		super(ImageMain.instance, "Move Page To", 0);
		this.setPageCount(pageCount);
	}

	private void setPageCount(int pageCount) {
		this.pageCount = pageCount;
		this.setResizable(false);
		this.setModal(true);
	}

	protected void populateContent(FormPanel container) {
		
		container.setColumnSize(0, FormPanel.hgap);
		container.setColumnSize(1, -1.0);
		container.setColumnSize(2, FormPanel.hgap);

		container.setRowSize(0, FormPanel.hgap);
		container.setRowSize(1, -1.0);
		container.setRowSize(2, FormPanel.hgap);

		// The combo sits in the centre cell, with fixed gap rows and columns around it.
		pageCombo = container.addComboBox((String) null, PAGE_COMBO_NAME, "1,1", (String) null, 32);

		// Example: a pageCount of 4 gives the choices 1, 2, 3 and 4, and zero adds none.
		for (int i = 0; i < pageCount; ++i)
			pageCombo.addItem(new Integer(i+1));
	}

	protected void onDispose() {
		pageCombo = null;	
	}

	protected void handleAction(ActionEvent e) {
		if ("fore-action".equals(e.getActionCommand()))
			accept();
	}

	/** Returns the zero-based index of the chosen page. */
	public final int getIndex() {
		// Subtracts one to turn the shown page number into an index, so choosing 3 returns 2.
		return ((Integer) pageCombo.getSelectedItem()).intValue() - 1;
	}
}
