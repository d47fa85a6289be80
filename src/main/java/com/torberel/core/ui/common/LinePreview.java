/*
 * Paints a preview of a line style as a label. The area is filled with the style's background, and
 * a horizontal line is drawn at mid-height in the style's foreground, with a stroke whose width is
 * the style's size. The stroke is cached and rebuilt whenever the style changes.
 */
package com.torberel.core.ui.common;

import com.torberel.core.design.common.LineStyle;

import java.awt.BasicStroke;
import java.awt.Graphics;
import java.awt.Graphics2D;

import javax.swing.JLabel;

public class LinePreview extends JLabel
{
	private static final long serialVersionUID = 0L;

	LineStyle style = null;
	BasicStroke stroke = null;

	/**
	 * Inset from each side: on a 200-pixel-wide preview the line runs from x=15 to x=185.
	 */
	static final int MARGIN = 15;

	public LinePreview()
	{
		this.style = new LineStyle();
		this.stroke = new BasicStroke(this.style.getSize());
	}

	public void paint(Graphics g)
	{
		super.paint(g);

		Graphics2D g2d = (Graphics2D) g;

		g2d.setColor(this.style.getBackground());
		g2d.fillRect(0, 0, this.getWidth(), this.getHeight());

		g2d.setColor(this.style.getForeground());
		g2d.setStroke(this.stroke);
		g2d.drawLine(MARGIN, this.getHeight() / 2, this.getWidth() - MARGIN, this.getHeight() / 2);
	}

	/**
	 * The stroke must be rebuilt here because paint reuses the cached one. Calling repaint shows
	 * the new style at once.
	 */
	public void setStyle(LineStyle aStyle)
	{
		this.style = aStyle;
		this.stroke = new BasicStroke(this.style.getSize());
		repaint();
	}

}
