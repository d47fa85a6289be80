/*
 * A button that, while enabled and bound to a modified text style, shows the style's family name
 * in that style's font and colour at the button's own point size. In any other case it shows its
 * original text, font and foreground. The properties are switched just before each paint, and
 * setStyle must be called before the first paint.
 */
package com.torberel.core.ui.common;

import com.torberel.core.design.common.TextStyle;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;

import javax.swing.JButton;

public class TextStyleButton extends JButton
{
	private static final long serialVersionUID = 1L;

	TextStyle style;

	private String text;
	private String activeText;
	private Color normalColor;
	private Font normalFont;
	private Font activeFont;
	private Color activeColor;

	public TextStyleButton(String aValue)
	{
		super(aValue);

		this.text = aValue;

		// The constructor's font and colour are kept so the button can return to them when the
		// style is not modified.
		this.normalFont = getFont();
		this.normalColor = getForeground();
	}

	public void paintComponent(Graphics g)
	{
		// Text, font and colour are set before the super call so that this paint already uses
		// them.
		if (this.isEnabled() && this.style.isModified())
		{
			setText(this.activeText);
			setFont(this.activeFont);
			setForeground(this.activeColor);
		}
		else
		{
			setText(this.text);
			setFont(this.normalFont);
			setForeground(this.normalColor);
		}

		super.paintComponent(g);
	}

	public void setStyle(TextStyle aStyle)
	{
		this.style = aStyle;

		this.activeText = this.style.getFamily();
		// Only the style font's family and style carry over. The size is replaced by the button's
		// current font size, so the label keeps its height.
		this.activeFont = this.style.getFont().deriveFont((float) getFont().getSize());
		this.activeColor = this.style.getForeground();
	}

}
