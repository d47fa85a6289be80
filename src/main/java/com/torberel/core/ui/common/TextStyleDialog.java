/*
 * Edits a text style in a modal dialog with a font family combo, a size combo, a tint button that
 * opens a colour picker, bold and italic check boxes, and a preview label. setStyle keeps the
 * caller's object as initialStyle and edits a working copy. Each control event in handleAction
 * changes that copy and calls confirm, and onConfirm pushes the copy back into every control and
 * the preview. createContentPanel rebuilds the copy from initialStyle and shows the dialog, and
 * createButtonPanel returns the working copy.
 */
package com.torberel.core.ui.common;

import com.torberel.core.design.common.TextStyle;
import com.torberel.core.ui.ConfirmDialog;
import com.torberel.core.ui.FormPanel;
import com.torberel.core.ui.HelpFrame;
import com.torberel.core.ui.PaneHandler;
import com.torberel.ui.ColorPickerDialog;

import info.clearthought.layout.TableLayout;

import java.awt.Color;
import java.awt.Font;
import java.awt.GraphicsEnvironment;
import java.awt.event.ActionEvent;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.SwingConstants;
import javax.swing.event.ChangeEvent;

public class TextStyleDialog extends ConfirmDialog
{
	private static final long serialVersionUID = 0L;

	private static String TITLE = "Text Style Editor";
	private static String COLOR_TITLE = "Text Color Editor";

	private static String FONT_LABEL = "Font:";
	private static String SIZE_LABEL = "Size:";
	private static String TINT_LABEL = "Tint:";
	private static String BOLD_LABEL = "Bold";
	private static String ITALIC_LABEL = "Italic";

	/**
	 * Action commands of the five controls, matched in handleAction.
	 */
	private static String FONT_COMMAND = "set-font-name";
	private static String SIZE_COMMAND = "set-font-size";
	private static String TINT_COMMAND = "set-font-tint";
	private static String BOLD_COMMAND = "set-bold-face";
	private static String ITALIC_COMMAND = "set-itlc-face";

	/**
	 * handleAction reads these as the colour picker's outcome: OK applies the picked colour and
	 * cancel discards it.
	 */
	private static String OK_COMMAND = "OK";
	private static String CANCEL_COMMAND = "cancel";

	private static String PREVIEW_LABEL = "Line Preview:";

	/**
	 * style is the working copy every control edits. initialStyle is the caller's object, kept so
	 * createContentPanel can start again from it.
	 */
	private TextStyle style;
	private TextStyle initialStyle;

	private JComboBox fontCombo = null;
	private JComboBox sizeCombo = null;
	private ColorButton tintButton = null;
	private JCheckBox boldBox = null;
	private JCheckBox italicBox = null;
	private ColorPickerDialog colorChooser = null;
	private JLabel previewLabel = null;

	/**
	 * Largest entry in the size combo. The combo starts at 8, so 24 gives 17 entries.
	 */
	private int maxSize = 24;

	public TextStyleDialog(PaneHandler aPaneHandler, HelpFrame aHelpFrame, String okCommand)
	{
		super(aPaneHandler, aHelpFrame, TITLE);
		setupDialog(null, this.maxSize, okCommand);
	}

	/**
	 * The constructor passes null, so the working style starts as a default TextStyle. This lets
	 * populateContent read it even when setStyle has not been called.
	 */
	private void setupDialog(TextStyle aStyle, int aMaxSize, String okCommand)
	{

		if (aMaxSize > this.maxSize)
			this.maxSize = aMaxSize;

		this.style = aStyle;

		if (aStyle == null)
			this.style = new TextStyle();

		setOkCommand(okCommand);

		setResizable(false);
		setModal(true);
	}

	protected void populateContent(FormPanel refForm)
	{

		// Column 1 is 80 pixels wide, and columns 3, 5 and 7 take their content's preferred width,
		// separated by line-height spacers.
		refForm.setColumnSize(0, FormPanel.hgap);
		refForm.setColumnSize(1, 80);
		refForm.setColumnSize(2, FormPanel.lineHeight);
		refForm.setColumnSize(3, TableLayout.PREFERRED);
		refForm.setColumnSize(4, FormPanel.lineHeight);
		refForm.setColumnSize(5, TableLayout.PREFERRED);
		refForm.setColumnSize(6, FormPanel.lineHeight);
		refForm.setColumnSize(7, TableLayout.PREFERRED);
		refForm.setColumnSize(8, FormPanel.hgap);

		// Rows 1, 3 and 5 shrink to their content's minimum height, with line-height spacers
		// between them and gap rows at top and bottom.
		refForm.setRowSize(0, FormPanel.hgap);
		refForm.setRowSize(1, TableLayout.MINIMUM);
		refForm.setRowSize(2, FormPanel.lineHeight);
		refForm.setRowSize(3, TableLayout.MINIMUM);
		refForm.setRowSize(4, FormPanel.lineHeight);
		refForm.setRowSize(5, TableLayout.MINIMUM);
		refForm.setRowSize(6, FormPanel.hgap);

		this.fontCombo = refForm.addComboBox(FONT_LABEL, FONT_COMMAND, "1,5", "1,3", 1);
		fillFontOptions();

		this.sizeCombo = refForm.addComboBox(SIZE_LABEL, SIZE_COMMAND, "3,5", "3,3", 1);
		fillSizeOptions();

		this.tintButton = refForm.addCustomComponent(TINT_LABEL, TINT_COMMAND, "5,5", "5,3", 1);
		this.tintButton.setColor(this.style.getForeground());

		// The bold and italic boxes sit in a child panel that spans columns 1 to 5 of the main
		// grid.
		FormPanel child = createChild();

		child.setColumnSize(0, TableLayout.PREFERRED);
		child.setColumnSize(1, TableLayout.PREFERRED);
		child.setRowSize(0, 0.4);
		child.setRowSize(1, 0.2);
		child.setRowSize(2, 0.4);

		// The "c,c" constraints centre the boxes in their cells. Each box's label is drawn in the
		// face it toggles.
		this.boldBox = child.addCheckBox(BOLD_LABEL, BOLD_COMMAND, "0,0,c,c", 0);
		this.boldBox.setFont(this.boldBox.getFont().deriveFont(Font.BOLD));
		this.italicBox = child.addCheckBox(ITALIC_LABEL, ITALIC_COMMAND, "2,0,c,c", 0);
		this.italicBox.setFont(this.italicBox.getFont().deriveFont(Font.ITALIC));

		refForm.add(child, "1,7,5,7");

		this.previewLabel = refForm.addFlaggedLabel(PREVIEW_LABEL, "1,1,5,1", 1);
		this.previewLabel.setBackground(Color.white);
		this.previewLabel.setForeground(Color.black);
		this.previewLabel.setOpaque(true);
		this.previewLabel.setHorizontalAlignment(SwingConstants.CENTER);
		// Pins the preview's minimum and maximum size to its size at this moment.
		this.previewLabel.setMaximumSize(this.previewLabel.getSize());
		this.previewLabel.setMinimumSize(this.previewLabel.getSize());

		// Syncs all controls and the preview with the working style once they exist.
		confirm();
	}

	protected void onDispose()
	{
	}

	/**
	 * Copies initialStyle, or a default style when none was given, so each showing starts from the
	 * caller's value. It syncs the controls and then calls super.present to show the dialog.
	 */
	protected void createContentPanel()
	{
		if (this.initialStyle != null)
			this.style = new TextStyle(this.initialStyle);
		else
			this.style = new TextStyle();

		onConfirm();
		super.present();
	}

	/**
	 * Dispatches on the command string, and the first match wins. Each branch reads the current
	 * state of its own control.
	 */
	public void handleAction(ActionEvent ae)
	{
		if (FONT_COMMAND.equals(ae.getActionCommand()))
			applyFontName((String) this.fontCombo.getSelectedItem());
		else if (SIZE_COMMAND.equals(ae.getActionCommand()))
			applySize(((Float) this.sizeCombo.getSelectedItem()).floatValue());
		else if (TINT_COMMAND.equals(ae.getActionCommand()))
			openTintChooser();
		else if (BOLD_COMMAND.equals(ae.getActionCommand()))
			applyBold(this.boldBox.isSelected());
		else if (ITALIC_COMMAND.equals(ae.getActionCommand()))
			applyItalic(this.italicBox.isSelected());
		else if (OK_COMMAND.equals(ae.getActionCommand()))
			finishTint(true);
		else if (CANCEL_COMMAND.equals(ae.getActionCommand()))
			finishTint(false);
	}

	public void handleChange(ChangeEvent ae)
	{
	}

	/**
	 * Returns the working copy itself, so later edits in the dialog show up in the object the
	 * caller holds.
	 */
	public TextStyle createButtonPanel()
	{
		return this.style;
	}

	/**
	 * Keeps the caller's object as initialStyle and edits a copy. Controls are refreshed only
	 * after the content has been built.
	 */
	public void setStyle(TextStyle aValue)
	{
		this.initialStyle = aValue;

		this.style = new TextStyle(aValue);

		if (isBuilt())
			confirm();
	}

	private void fillFontOptions()
	{
		int v = 0;
		// The list comes from the fonts installed on the running system, so it varies between
		// machines.
		String[] fonts = GraphicsEnvironment.getLocalGraphicsEnvironment().getAvailableFontFamilyNames();

		for (v = 0; v < fonts.length; v++)
		{
			this.fontCombo.addItem(fonts[v]);
			// Selects the entry matching the style's family while the items are being added.
			if (fonts[v].equals(this.style.getFamily()))
			{
				this.fontCombo.setSelectedIndex(v);
			}
		}
	}

	private void fillSizeOptions()
	{
		int v = 0;
		// Holds maxSize-7 entries, with size v stored at index v-8: for 24 that is 8.0 to 24.0 in
		// 17 slots.
		Float[] sizes = new Float[this.maxSize - 7];

		for (v = 8; v <= this.maxSize; v++)
			sizes[v - 8] = new Float(v);

		for (v = 0; v < sizes.length; v++)
		{
			this.sizeCombo.addItem(sizes[v]);
			// Matches on the integer part of the style size, so 12.5 selects 12.0 here. onConfirm
			// compares the exact float value.
			if (sizes[v].floatValue() == this.style.getSize().intValue())
			{
				this.sizeCombo.setSelectedIndex(v);
			}
		}
	}

	private void openTintChooser()
	{
		// A picker is created only when none exists. It starts from the tint button's background
		// colour and reports back through listener.
		if (this.colorChooser == null)
		{
			this.colorChooser = new ColorPickerDialog( this.tintButton, COLOR_TITLE, false, this.listener, this.listener,
														this.tintButton.getBackground(), this, true, false, true);
		}
	}

	private void applyTintColor()
	{
		// Reached only from finishTint(true), while colorChooser is still set.
		this.style.setForeground(this.colorChooser.getSelectedColor());
		confirm();
	}

	private void finishTint(boolean tUpdate)
	{
		if (tUpdate)
			applyTintColor();

		// Clears the picker reference whether or not the colour was applied, so the next tint
		// click opens a new picker.
		this.colorChooser = null;
	}

	private void applyFontName(String aFontName)
	{
		this.style.setFamily(aFontName);
		confirm();
	}

	private void applySize(float aSize)
	{
		this.style.setSizeValue(aSize);
		confirm();
	}

	/**
	 * Bold and italic are switched independently, so clearing one leaves the other as it was.
	 */
	private void applyBold(boolean aBold)
	{
		if (aBold)
			this.style.makeBold();
		else
			this.style.unBold();

		confirm();
	}

	private void applyItalic(boolean aItalic)
	{
		if (aItalic)
			this.style.makeItalic();
		else
			this.style.unItalic();

		confirm();
	}

	protected void onConfirm()
	{
		// The preview shows the family name drawn in the style's own font. Its colours come from
		// the style, replacing the white and black set at build time.
		this.previewLabel.setText(this.style.getFamily());
		this.previewLabel.setFont(this.style.getFont());
		this.previewLabel.setBackground(this.style.getBackground());
		this.previewLabel.setForeground(this.style.getForeground());

		// Each combo is set to the first entry equal to the style's value. With no match, the
		// previous selection stays.
		for (int v = 0; v < this.fontCombo.getItemCount(); v++)
		{
			if (this.fontCombo.getItemAt(v).equals(this.style.getFamily()))
			{
				this.fontCombo.setSelectedIndex(v);
				break;
			}
		}

		for (int v = 0; v < this.sizeCombo.getItemCount(); v++)
		{
			if (((Float) this.sizeCombo.getItemAt(v)).floatValue() == this.style.getSize().floatValue())
			{
				this.sizeCombo.setSelectedIndex(v);
				break;
			}
		}

		this.tintButton.setColor(this.style.getForeground());

		// The check boxes follow the style's flags, so they also reflect styles set through
		// setStyle, not only clicks.
		this.boldBox.setSelected(this.style.isBold());
		this.italicBox.setSelected(this.style.isItalic());

		invalidate();
	}

}
