/*
 * Edits a line style in a modal dialog with a size combo, a tint button that opens a colour
 * picker, and a live preview. Callers hand in a style with setStyle; the dialog keeps that object
 * as initialStyle and edits only a working copy, which getStyle returns. Each control event in
 * handleAction changes the working copy and calls confirm. onConfirm writes the working copy back
 * into the size combo, tint button and preview. present rebuilds the working copy from
 * initialStyle before showing, so edits from an earlier showing are dropped.
 */
package com.torberel.core.ui.common;

import com.torberel.core.design.common.LineStyle;
import com.torberel.core.ui.ConfirmDialog;
import com.torberel.core.ui.FormPanel;
import com.torberel.core.ui.HelpFrame;
import com.torberel.core.ui.PaneHandler;
import com.torberel.ui.ColorPickerDialog;

import info.clearthought.layout.TableLayout;

import java.awt.Color;
import java.awt.event.ActionEvent;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.SwingConstants;
import javax.swing.event.ChangeEvent;

public class LineStyleDialog extends ConfirmDialog
{
	private static final long serialVersionUID = 1L;

	private static String TITLE = "Line Style Editor";
	private static String COLOR_TITLE = "Line Color Editor";

	private static String SIZE_LABEL = "Size:";
	private static String TINT_LABEL = "Tint:";
	private static String PREVIEW_LABEL = "Line Preview:";

	/**
	 * Action commands of the size combo and tint button, matched in handleAction.
	 */
	private static String SIZE_COMMAND = "set-line-size";
	private static String TINT_COMMAND = "set-line-tint";

	/**
	 * handleAction reads these as the colour picker's outcome: OK applies the picked colour and
	 * cancel discards it.
	 */
	private static String OK_COMMAND = "OK";
	private static String CANCEL_COMMAND = "cancel";

	/**
	 * style is the working copy that every control edits. initialStyle is the caller's object,
	 * kept so present can start again from it.
	 */
	private LineStyle style;
	private LineStyle initialStyle;

	private JComboBox sizeCombo = null;
	private ColorButton tintButton = null;
	private ColorPickerDialog colorChooser = null;
	private JLabel previewLabel = null;
	private LinePreview linePreview = null;

	/**
	 * Number of entries in the size combo, which holds 1.0 up to this value.
	 */
	private int maxSize = 30;

	public LineStyleDialog(PaneHandler aPaneHandler, HelpFrame aHelpFrame, String okCommand)
	{
		super(aPaneHandler, aHelpFrame, TITLE);
		initDialog(maxSize, okCommand);
	}

	/**
	 * The limit is only ever raised. The constructor passes the current 30, so the combo holds 30
	 * sizes.
	 */
	private void initDialog(int aMaxSize, String okCommand)
	{
		if (aMaxSize > maxSize)
			maxSize = aMaxSize;

		setOkCommand(okCommand);

		setResizable(false);
		setModal(true);
	}

	/**
	 * Builds a 9-column, 5-row grid. Rows 1 and 3 each take half of the height left after the
	 * fixed rows: the preview caption goes in row 1 and the preview in row 3, spanning columns 1
	 * to 3, with the size and tint controls beside them. The method reads style for the tint
	 * button's colour, so setStyle or present must already have set it.
	 */
	protected void populateContent(FormPanel refForm)
	{

		refForm.setColumnSize(0, FormPanel.hgap);
		refForm.setColumnSize(1, TableLayout.PREFERRED);
		refForm.setColumnSize(2, FormPanel.borderWidth);
		refForm.setColumnSize(3, 80);
		refForm.setColumnSize(4, FormPanel.lineHeight);
		refForm.setColumnSize(5, TableLayout.PREFERRED);
		refForm.setColumnSize(6, FormPanel.lineHeight);
		refForm.setColumnSize(7, TableLayout.PREFERRED);
		refForm.setColumnSize(8, FormPanel.hgap);

		refForm.setRowSize(0, FormPanel.hgap);
		refForm.setRowSize(1, 0.5);
		refForm.setRowSize(2, FormPanel.lineHeight);
		refForm.setRowSize(3, 0.5);
		refForm.setRowSize(4, FormPanel.hgap);

		this.sizeCombo = refForm.addComboBox(SIZE_LABEL, SIZE_COMMAND, "1,7", "1,5", 1);
		// Items are added after the combo exists, because fillSizeOptions writes into sizeCombo.
		fillSizeOptions();

		this.tintButton = refForm.addCustomComponent(TINT_LABEL, TINT_COMMAND, "3,7", "3,5", 1);
		this.tintButton.setColor(style.getForeground());

		this.previewLabel = refForm.addFlaggedLabel(PREVIEW_LABEL, "1,1,3,1", 0);
		this.previewLabel.setText(PREVIEW_LABEL);
		this.linePreview = refForm.addPanel("", "1,3,3,3", 2);
		this.linePreview.setBackground(Color.white);
		this.linePreview.setForeground(Color.black);
		this.linePreview.setOpaque(true);
		this.linePreview.setHorizontalAlignment(SwingConstants.CENTER);
		// Pins the preview's minimum and maximum size to its size at this moment.
		this.linePreview.setMaximumSize(this.linePreview.getSize());
		this.linePreview.setMinimumSize(this.linePreview.getSize());

		System.out.println("LineStyleDialog.loadDialogPane()");
	}

	protected void onDispose()
	{
		this.linePreview = null;
		this.tintButton = null;
		this.sizeCombo = null;
	}

	public void dismiss()
	{
		super.dismiss();
	}

	/**
	 * Copies initialStyle, or a default style when none was given, so each showing starts from the
	 * caller's value. onConfirm then syncs the controls before the dialog is shown.
	 */
	public void present()
	{
		this.style = (this.initialStyle != null) ? new LineStyle(this.initialStyle) : new LineStyle();

		onConfirm();
		super.present();
	}

	/**
	 * Dispatches on the command string, and the first match wins. The inherited okCommand and
	 * cancelCommand are only logged here.
	 */
	public void handleAction(ActionEvent ae)
	{
		if (SIZE_COMMAND.equals(ae.getActionCommand()))
			applySize((Float) this.sizeCombo.getSelectedItem());
		else if (TINT_COMMAND.equals(ae.getActionCommand()))
			openTintChooser();
		else if (OK_COMMAND.equals(ae.getActionCommand()))
			finishTint(true);
		else if (CANCEL_COMMAND.equals(ae.getActionCommand()))
			finishTint(false);
		else if (this.okCommand.equals(ae.getActionCommand()))
			System.out.println("mDialogForeCTag");
		else if (this.cancelCommand.equals(ae.getActionCommand()))
			System.out.println("mDialogBackCTag");
	}

	/**
	 * The combo holds Float items, so the selected item is passed on directly.
	 */
	private void applySize(Float fSize)
	{
		this.style.setSizeValue(fSize);
		confirm();
	}

	/**
	 * Copies the picker's selected colour into the working style's foreground and refreshes. It
	 * runs only from finishTint(true), while colorChooser is still set.
	 */
	private void createButtonPanel()
	{
		this.style.setForeground(this.colorChooser.getSelectedColor());
		confirm();
	}

	protected void onConfirm()
	{
		// Selects the combo entry whose value equals the style size exactly. A size with no entry,
		// such as 2.5 or anything above 30, leaves the current selection in place.
		for (int v = 0; v < this.sizeCombo.getItemCount(); v++)
		{
			if (((Float) this.sizeCombo.getItemAt(v)).floatValue() == this.style.getSize())
			{
				this.sizeCombo.setSelectedIndex(v);
				break;
			}
		}

		// The preview and tint button are updated after the combo, from the same working style.
		this.linePreview.setStyle(this.style);
		this.tintButton.setColor(this.style.getForeground());

		invalidate();
	}

	public void handleChange(ChangeEvent ae)
	{
	}

	/**
	 * Fills the combo with v+1 at index v: with maxSize 30 that is 1.0 to 30.0.
	 */
	private void fillSizeOptions()
	{
		int v = 0;
		Float[] sizes = new Float[this.maxSize];

		for (v = 0; v < this.maxSize; v++)
			sizes[v] = new Float(v + 1);

		for (v = 0; v < sizes.length; v++)
			this.sizeCombo.addItem(sizes[v]);
	}

	/**
	 * A picker is created only when none exists. A second click before finishTint clears the
	 * reference does nothing. The picker starts from the tint button's background colour and
	 * reports back through listener.
	 */
	private void openTintChooser()
	{
		if (this.colorChooser == null)
		{
			this.colorChooser = new ColorPickerDialog(	this.tintButton, COLOR_TITLE, true, listener, listener,
														this.tintButton.getBackground(), this, true, false, true);
		}
	}

	/**
	 * Clears the picker reference whether or not the colour was applied, so the next tint click
	 * opens a new picker.
	 */
	private void finishTint(boolean tUpdate)
	{
		if (tUpdate)
			createButtonPanel();

		this.colorChooser = null;
	}

	public LineStyle getStyle()
	{
		return this.style;
	}

	/**
	 * Keeps the caller's object as initialStyle and edits a copy, so the caller's object is not
	 * changed by this dialog. Controls are refreshed only after the content has been built.
	 */
	public void setStyle(LineStyle aValue)
	{
		this.initialStyle = aValue;

		this.style = new LineStyle(aValue);

		if (isBuilt())
			confirm();

	}

}
