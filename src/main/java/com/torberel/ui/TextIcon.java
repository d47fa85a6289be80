package com.torberel.ui;

import java.awt.Component;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;

import javax.swing.Icon;

/**
 * An icon that draws a line of text in the component's font, either level or turned a quarter
 * turn (for narrow column headings).
 */
public class TextIcon implements Icon {

	/** Level text. */
	public static final int NONE = 0;
	/** Turned clockwise: read from top to bottom. */
	public static final int ROTATE_RIGHT = 1;
	/** Turned counter-clockwise: read from bottom to top. */
	public static final int ROTATE_LEFT = 2;

	private final Component component;
	private final String text;
	private final int rotation;

	public TextIcon(Component component, String text, int rotation) {
		this.component = component;
		this.text = text == null ? "" : text;
		this.rotation = rotation;
	}

	private FontMetrics metrics() {
		return component.getFontMetrics(component.getFont());
	}

	private int textWidth() {
		return metrics().stringWidth(text);
	}

	private int textHeight() {
		return metrics().getHeight();
	}

	public int getIconWidth() {
		return rotation == NONE ? textWidth() : textHeight();
	}

	public int getIconHeight() {
		return rotation == NONE ? textHeight() : textWidth();
	}

	public void paintIcon(Component c, Graphics g, int x, int y) {
		Graphics2D g2 = (Graphics2D) g.create();
		g2.setFont(component.getFont());
		g2.setColor(component.getForeground());
		int ascent = metrics().getAscent();
		if (rotation == ROTATE_LEFT) {
			g2.translate(x, y + getIconHeight());
			g2.rotate(-Math.PI / 2);
		} else if (rotation == ROTATE_RIGHT) {
			g2.translate(x + getIconWidth(), y);
			g2.rotate(Math.PI / 2);
		} else {
			g2.translate(x, y);
		}
		g2.drawString(text, 0, ascent);
		g2.dispose();
	}
}
