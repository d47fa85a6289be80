/*
 * A button that, while enabled and bound to a modified line style, replaces its label with a
 * 3-pixel horizontal line in the style's foreground colour. In any other case it shows its
 * original text in its original foreground. setStyle must be called before the first paint,
 * because paintComponent reads style without a null check.
 */
package com.torberel.core.ui.common;

import com.torberel.core.design.common.LineStyle;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;

import javax.swing.JButton;

public class LineStyleButton extends JButton
{
	private static final long serialVersionUID = 0L;

	static final int MARGIN = 20;
	
	private LineStyle style = null;
	private String text;
	private BasicStroke stroke;
	private Color normalColor;
	private Color activeColor;

	public LineStyleButton(String aValue)
	{
		super(aValue);

		this.text = aValue;
		// Remembers the foreground from construction so it can be put back when the style is not
		// modified.
		this.normalColor = getForeground();
	}

	public void paintComponent(Graphics g)
	{
		// The text is cleared before the super call, so the standard painting does not draw the
		// label under the line.
		setText((this.isEnabled() && this.style.isModified()) ? "" : this.text);
		
		super.paintComponent(g);

		if (this.isEnabled() && this.style.isModified())
		{
			this.setForeground(this.activeColor);

			Graphics2D g2d = (Graphics2D) g;
			g2d.setStroke(this.stroke);
			// The line is inset by MARGIN on each side at mid-height: on a 100-pixel-wide button
			// it runs from x=20 to x=80.
			g2d.drawLine(MARGIN, this.getHeight() / 2, this.getWidth() - MARGIN, this.getHeight() / 2);
		}
		else
		{
			this.setForeground(this.normalColor);
		}
	}

	/**
	 * The active colour is taken from the style at this moment. A later change to the style's
	 * foreground is not seen until setStyle is called again.
	 */
	public void setStyle(LineStyle aStyle)
	{
		this.style = aStyle;
		this.activeColor = this.style.getForeground();
		this.stroke = new BasicStroke(3);
	}

}
