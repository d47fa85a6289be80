/*
 * Draws a button whose face is filled with a chosen colour, leaving a 2-pixel border of the normal
 * button on each side; the colour starts as black and is changed through setColor.
 */
package com.torberel.core.ui.common;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;

import javax.swing.JButton;

public class ColorButton extends JButton
{
	private static final long serialVersionUID = 1L;

	private Color color = null;

	public ColorButton()
	{
		resetColor();
	}

	private void resetColor()
	{
		setColor(new Color(0, 0, 0));
	}

	public Color getColor()
	{
		return this.color;
	}

	public void setColor(Color newColor)
	{
		this.color = newColor;
		invalidate();
	}

	/**
	 * Paints the standard button first and then fills the inset rectangle over it, so the colour
	 * covers the label. For a 40x20 button the fill is drawn at (2,2) with size 36x16.
	 */
	public void paint(Graphics g)
	{
		Dimension ds = this.getSize();
		super.paint(g);
		g.setColor(this.color);
		g.fillRect(2, 2, ds.width - 4, ds.height - 4);
	}
}
