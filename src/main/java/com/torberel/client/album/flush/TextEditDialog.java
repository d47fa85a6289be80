/*
 * Shows a modal dialog where the user edits a text layer's font family, size, bold and italic
 * style, antialiasing, color, alignment and text. Choices are held in fields as the controls
 * change, through itemStateChanged for the combo boxes and actionPerformed for buttons, and
 * nothing reaches the layer until OK. OK calls applyText, which writes every field to the
 * TextLayer2 and marks the canvas dirty, then rebuilds any drop shadow from the new text shape.
 * Cancel or closing the window turns the editor's text toggle off and disposes without applying
 * anything.
 */
package com.torberel.client.album.flush;

import com.torberel.ui.ColorPickerDialog;
import com.torberel.utils.MonthNames;
import com.torberel.utils.ResourceLoader;
import com.torberel.utils.SwingUtils;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Font;
import java.awt.GraphicsEnvironment;
import java.awt.Shape;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.StringTokenizer;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.border.LineBorder;

import info.clearthought.layout.TableLayout;

/**
 * Dialog for allowing the user to choose text options for a text layer.
 */
public class TextEditDialog implements ItemListener, ActionListener, WindowListener {
	/**
	 * Color applied to the text through setTextColor in applyText, and shown as colorButton's
	 * background.
	 */
	private Color shadowColor = Color.black;
	private String fontName = null;
	/**
	 * Bit mask of Font.BOLD and Font.ITALIC, PLAIN when neither is set; the bold and italic
	 * toggles move it among the four combinations.
	 */
	private int style = Font.PLAIN;
	private boolean antialias = true;
	private float fontSize = 12;
	private JDialog dialog = null;
	private TextLayer2 editor = null;
	private JTextField textField = null;
	private String defaultText = "Enter text here";
	private JTextArea textArea = null;
	private JButton colorButton = new JButton();
	private Window owner = null;
	/**
	 * 0 is left, 1 center and 2 right, matching the alignment toggle commands and the initial
	 * selection in buildUi.
	 */
	private int alignment = 0;

	/**
	 * Create a dialog for editing text layers.
	 *
	 * @param shadowColor the shadow color
	 *
	 * @param fontName the font name
	 *
	 * @param style the font style
	 *
	 * @param antialias the antialising flag
	 *
	 * @param fontSize the font size
	 *
	 * @param defaultText the default text string
	 *
	 * @param owner the parent window
	 */
	public TextEditDialog(Window owner, TextLayer2 editor, Color shadowColor, String fontName, int style, boolean antialias, float fontSize, String defaultText, int alignment) {
		this.editor = editor;
		this.owner = owner;
		this.shadowColor = shadowColor;
		this.fontName = fontName;
		this.style = style;
		this.antialias = antialias;
		this.fontSize = fontSize;
		this.defaultText = defaultText;
		this.alignment = alignment;
		buildUi();
	}

	private void buildUi() {
		// Owner must be a JFrame, because it is cast for the modal dialog's constructor.
		dialog = new JDialog((JFrame)owner, "Edit Text", true);

		// Rows hold a 25-pixel font row, a 23-pixel color and style row, the text area taking
		// FILL, and 28 pixels of buttons, with gaps of 10 or 5 pixels between them.
		double mainSpec[][] =
			{
				{
					10, TableLayout.FILL, 10
				},
				{
					10,
					25, 10,
					23, 5, TableLayout.FILL, 5,
					28, 10
				}
			};
		Container contentPane = dialog.getContentPane();
		contentPane.setLayout(new TableLayout(mainSpec));

		double fontSpec[][] =
			{
				{
					TableLayout.FILL, 10, 65, 10, 35, 5, 35, 5, 35
				},
				{
					TableLayout.FILL
				}
			};
		JPanel fontPanel = new JPanel(new TableLayout(fontSpec));

		GraphicsEnvironment ge = GraphicsEnvironment.getLocalGraphicsEnvironment();
		String s[] = ge.getAvailableFontFamilyNames();
		ArrayList list = new ArrayList();
		ArrayList monthList = new ArrayList(Arrays.asList(MonthNames.getNames()));
		for(int k = 0; k < s.length; k++) {
			list.add(s[k]);
		}
		JComboBox fontBox = new JComboBox(list.toArray());
		// If the requested family is not installed, setSelectedItem leaves no selection, so index
		// 0, the first installed family, is shown instead.
		fontBox.setSelectedItem(fontName);
		if(fontBox.getSelectedIndex() < 0)
			fontBox.setSelectedIndex(0);
		fontBox.setName("font");
		fontBox.addItemListener(this);
		fontPanel.add(fontBox, "0,0");

		// Offers sizes 8 through 107, one per entry, as strings; the current size is rounded for
		// display, so 12.6 shows as "13", and the box is editable so other values can be typed.
		Object sizes[] = new Object[100];
		int size = 8;
		String sizeText = String.valueOf(Math.round(fontSize));
		for(int k = 0; k < sizes.length; k++) {
			sizes[k] = String.valueOf(size);
			size++;
		}
		JComboBox sizeBox = new JComboBox(sizes);
		sizeBox.setEditable(true);
		sizeBox.setSelectedItem(sizeText);
		sizeBox.setName("size");
		sizeBox.addItemListener(this);
		fontPanel.add(sizeBox, "2,0");

		contentPane.add(fontPanel, "1,1");
		
		ButtonGroup alignGroup = new ButtonGroup();
		JToggleButton leftButton = new JToggleButton(ResourceLoader.loadImageIcon("text_left.gif"));
		leftButton.addActionListener(this);
		leftButton.setActionCommand("alignleft");
		// Only the toggle matching alignment starts selected; the ButtonGroup then keeps at most
		// one of the three selected.
		if(alignment == 0)
			leftButton.setSelected(true);
		fontPanel.add(leftButton, "4,0");
		alignGroup.add(leftButton);
		
		JToggleButton middleButton = new JToggleButton(ResourceLoader.loadImageIcon("text_center.gif"));
		middleButton.addActionListener(this);
		middleButton.setActionCommand("aligncenter");
		if(alignment == 1)
			middleButton.setSelected(true);
		fontPanel.add(middleButton, "6,0");
		alignGroup.add(middleButton);
		
		JToggleButton rightButton = new JToggleButton(ResourceLoader.loadImageIcon("text_right.gif"));
		rightButton.addActionListener(this);
		rightButton.setActionCommand("alignright");
		if(alignment == 2)
			rightButton.setSelected(true);
		fontPanel.add(rightButton, "8,0");		
		alignGroup.add(rightButton);
		
		double styleSpec[][] =
			{
				{
					50, 28, 20, 70, 2, 70, 15, TableLayout.FILL
				},
				{
					TableLayout.FILL
				}
			};
		JPanel colorPanel = new JPanel(new TableLayout(styleSpec));
		colorPanel.add(new JLabel("Color:  ", JLabel.RIGHT), "0,0");

		colorButton = new JButton();
		colorButton.setContentAreaFilled(false);
		colorButton.setOpaque(true);
		colorButton.setBorder(new LineBorder(Color.black));
		colorButton.setBackground(shadowColor);
		colorButton.addActionListener(this);
		colorButton.setActionCommand("color");
		colorPanel.add(colorButton, "1,0");

		final JToggleButton boldButton = new JToggleButton("<html><b>Bold");
		boldButton.addActionListener(this);
		boldButton.setActionCommand("bold");
		// Bold starts pressed for BOLD or BOLD|ITALIC and italic for ITALIC or BOLD|ITALIC, so the
		// toggles mirror the incoming style mask.
		boldButton.setSelected(
			style == Font.BOLD ||
			style == (Font.BOLD | Font.ITALIC));
		colorPanel.add(boldButton, "3,0");

		final JToggleButton italicButton = new JToggleButton("<html><i>Italic");
		italicButton.addActionListener(this);
		italicButton.setActionCommand("italic");
		italicButton.setSelected(
			style == Font.ITALIC ||
			style == (Font.BOLD | Font.ITALIC));
		colorPanel.add(italicButton, "5,0");

		final JCheckBox antialiasBox = new JCheckBox("Antialias");
		antialiasBox.addActionListener(this);
		antialiasBox.setActionCommand("antialias");
		antialiasBox.setSelected(antialias);
		colorPanel.add(antialiasBox, "7,0");

		contentPane.add(colorPanel, "1,3");

		textArea = new JTextArea(defaultText);
		contentPane.add(new JScrollPane(textArea), "1,5");

		double buttonSpec[][] =
			{
				{
					.5, 100, 25, 90, .5
				},
				{
					TableLayout.FILL
				}
			};
		JPanel buttonPanel = new JPanel(new TableLayout(buttonSpec));
		final JButton cancel = new JButton("Cancel");
		cancel.addActionListener(this);
		cancel.setActionCommand("cancel");
		buttonPanel.add(cancel, "3,0");

		final JButton ok = new JButton("OK");
		ok.addActionListener(this);
		ok.setActionCommand("ok");
		// OK sits in column 1, left of Cancel in column 3, and the .5 columns center the pair.
		buttonPanel.add(ok, "1,0");

		contentPane.add(buttonPanel, "1,7");

		dialog.setSize(400, 300);
		dialog.setLocation(SwingUtils.getLocationRelativeTo(dialog, owner));
		dialog.setResizable(false);
		// The window listener makes the close box behave like Cancel and puts focus on the text
		// when the dialog is activated.
		dialog.addWindowListener(this);
		dialog.setVisible(true);
	}

	/**
	 * Reacts only to SELECTED events, so each combo change is handled once and not again for the
	 * deselected item. The combos are told apart by the names set in buildUi; a typed size such as
	 * "10.5" becomes 10.5f, and text parseFloat cannot read throws out of this listener.
	 */
	public void itemStateChanged(ItemEvent e) {
		if(e.getStateChange() != ItemEvent.SELECTED) {
			return;
		}
		String name = ((Component)e.getSource()).getName();
		if(name == null)
			return;
		if(name.equals("font")) {
			fontName = (String)e.getItem();
		} else if(name.equals("size")) {
			fontSize = Float.parseFloat((String)e.getItem());
		}
	}

	public void actionPerformed(ActionEvent e) {
		String cmd = e.getActionCommand();
		if(cmd == null)
			return;
		// Bold and italic each switch one bit: with style ITALIC, pressing bold gives BOLD|ITALIC
		// and releasing it returns ITALIC. A value outside the four cases is left as it is.
		if(cmd.equals("bold")) {
			if(((JToggleButton)e.getSource()).isSelected()) {
				switch(style) {
					case Font.PLAIN:
						style = Font.BOLD;
						break;
					case Font.ITALIC:
						style = Font.BOLD | Font.ITALIC;
						break;
				}
			} else {
				switch(style) {
					case Font.BOLD:
						style = Font.PLAIN;
						break;
					case Font.BOLD | Font.ITALIC:
						style = Font.ITALIC;
						break;
				}
			}
		} else if(cmd.equals("italic")) {
			if(((JToggleButton)e.getSource()).isSelected()) {
				switch(style) {
					case Font.PLAIN:
						style = Font.ITALIC;
						break;
					case Font.BOLD:
						style = Font.BOLD | Font.ITALIC;
						break;
				}
			} else {
				switch(style) {
					case Font.ITALIC:
						style = Font.PLAIN;
						break;
					case Font.BOLD | Font.ITALIC:
						style = Font.BOLD;
						break;
				}
			}
		} else if(cmd.equals("cancel")) {
			// Cancel turns the editor's text toggle off and closes without calling applyText, so
			// the layer keeps its earlier text and attributes.
			editor.getImageLayer().getCanvas().getEditor().setTextToggle(false);
			dialog.dispose();
		} else if(cmd.equals("ok")) {
			// When applyText rejects blank text, the dialog stays open.
			if(applyText()) {
				dialog.dispose();
				ImageLayer canvas = editor.getImageLayer();
				DropShadowLayer oldShadow = canvas.getShadow();
				// A layer with a shadow gets a new DropShadowItem built from the updated text
				// shape, copying radius, color, opacity and offsets from the old one, so the
				// shadow follows the new outline; this path casts the layer to TextLayer.
				if(oldShadow != null) {
					Rectangle2D.Double dst = new Rectangle2D.Double(0, 0, 1, 1);
					Shape shape = ((TextLayer)canvas).getShape();
					DropShadowLayer shadow = new DropShadowItem(dst, shape, (TextLayer)canvas);
					shadow.setRadiusPixels(oldShadow.getRadiusPixels());
					shadow.setShadowColor(oldShadow.getShadowColor());
					shadow.setShadowOpacity(oldShadow.getShadowOpacity());
					shadow.setOffsetXPixels(oldShadow.getOffsetXPixels());
					shadow.setOffsetYPixels(oldShadow.getOffsetYPixels());
					shadow.regenerateImage();
					canvas.setShadow(shadow);					
				}
				owner.repaint();
			}
		} else if(cmd.equals("antialias")) {
			antialias = ((JCheckBox)e.getSource()).isSelected();
		} else if(cmd.equals("color")) {
			openColorChooser();
		} else if (cmd.equals("alignleft")) {
			alignment = 0;
		} else if (cmd.equals("aligncenter")) {
			alignment = 1;
		} else if (cmd.equals("alignright")) {
			alignment = 2;
		} else if(cmd.equals("OK")) {
			applyChosenColor();
		}
	}

	/**
	 * Static, so every instance shares it; openColorChooser must run before applyChosenColor reads
	 * it.
	 */
	private static ColorPickerDialog colorChooser = null;

	private void openColorChooser() {
	// This instance is passed as listener, so the picker's actions come back through
	// actionPerformed; the button's current background is the starting color.
	colorChooser = new ColorPickerDialog(colorButton, "Choose Shadow Color", true, this, this, colorButton.getBackground(), dialog, true, false, true);
	}

	/**
	 * A null selection leaves both the button and the stored color unchanged.
	 */
	private void applyChosenColor() {
		Color c = colorChooser.getSelectedColor();
  	 if(c == null)
  		 return;
  	 colorButton.setOpaque(true);
  	 colorButton.setContentAreaFilled(false);
  	 colorButton.setBackground(c);
	   colorButton.setOpaque(true);
	   colorButton.setContentAreaFilled(false);
  	 shadowColor = c;
	}

	/**
	 * Returns false and leaves the layer untouched when the text is empty or only whitespace.
	 */
	private boolean applyText() {
		String text = textArea.getText();
		if("".equals(text.trim())) {
			SwingUtils.showMessageLater(dialog,
				"<html>Please enter in some text. "
					+ "<p><p>If you would like to remove the text layer "
					+ "<p>please use the \"-\" button on the layers panel.",
				"Enter Text",
				JOptionPane.WARNING_MESSAGE);
			return false;
		}

		// Delimiters come back as tokens, so line breaks survive while trailing spaces are cut
		// from each line: "Hi  \nYo " becomes "Hi\nYo". Leading spaces and trailing tabs are kept.
		StringTokenizer st = new StringTokenizer(text, "\n", true);
		String s = "";
		text = "";
		while(st.hasMoreTokens()) {
			s = st.nextToken();
			// Strip any trailing spaces
			int k = s.length() - 1;
			while(k >= 0 && s.substring(k, k + 1).equals(" ")) {
				s = s.substring(0, k);
				k--;
			}
			if(s.length() == 0)
				s = "";
			text += s;
		}

		// Every attribute is set before resetAttributes and updateBounds run; after that the
		// canvas is repainted and marked dirty.
		editor.setAntialias(antialias);
		editor.setTextColor(shadowColor);
		editor.setFontSize(fontSize);
		editor.setStyle(style);
		editor.setText(text);
		editor.setFontFamily(fontName);
		editor.setAlignment(alignment);
		editor.resetAttributes();
		editor.updateBounds();
		editor.getImageLayer().getCanvas().repaint();
		editor.getImageLayer().getCanvas().setDirty(true);
		return true;
	}

	// WINDOW LISTENER METHODS
	public void windowClosing(WindowEvent e) {
		// Closing the window acts like Cancel: the text toggle goes off and no text is applied.
		editor.getImageLayer().getCanvas().getEditor().setTextToggle(false);
		dialog.dispose();
	}

	public void windowOpened(WindowEvent e) {
	}

	public void windowIconified(WindowEvent e) {
	}

	public void windowDeiconified(WindowEvent e) {
	}

	public void windowDeactivated(WindowEvent e) {
	}

	public void windowClosed(WindowEvent e) {
	}

	/**
	 * Focusing the text area and selecting all of it lets typing replace the initial text at once.
	 */
	public void windowActivated(WindowEvent e) {
		textArea.requestFocusInWindow();
		textArea.selectAll();
	}
}
