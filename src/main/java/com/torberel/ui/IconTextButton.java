package com.torberel.ui;

import java.awt.Dimension;
import java.awt.Graphics;

import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JLabel;

/** A replacement for JButton that draws text and images over solid background color.
    This button fills a rectangle with the background color, then renders the icon and
    title text of the button in a JLabel.
	*/
public class IconTextButton extends JButton {
	
	public IconTextButton() {
		super();
	}
	
	public IconTextButton(String s) {
		super(s);
	}
	
	public IconTextButton(Icon i) {
		super(i);
	}
	
	public IconTextButton(String s, Icon i) {
		super(s,i);
	}
	
	/**
	 * Paints the normal button first, then covers it entirely with the background colour, so only
	 * the label shows. A new transparent, centred JLabel of the same size and colours is painted
	 * on each call.
	 */
	public void paint(Graphics g) {
		super.paint(g);
		Dimension c = getSize();
		g.setColor(getBackground());
		g.fillRect(0,0,c.width,c.height);
		if(getIcon() != null || getText() != null) {
			JLabel l = new JLabel(getText(),getIcon(),JLabel.CENTER);
			l.setBackground(getBackground());
			l.setForeground(getForeground());
			l.setOpaque(false);
			l.setSize(getSize());
			l.paint(g);
		}
	}
}
