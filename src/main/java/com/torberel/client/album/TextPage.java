package com.torberel.client.album;

import com.torberel.utils.SystemPreferences;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.util.Map;

/**
 * Draws a single line of text centred on its page instead of filling shapes; the slide show uses
 * it for the cover and the end page. Each constructor passes a zero offset to AlbumPage, so shape
 * loading still runs on the given map.
 */
public class TextPage extends AlbumPage {

	private Color textColor = Color.white;
	private int fontSize = -1;
	private String text = "Cover";
	private TextPage next = null;
	
	public TextPage(Map shapes, String title, Dimension size, Dimension baseSize, Color background, Color textColor) {
		
		super(shapes, title,  size, new Dimension (0,0), baseSize);
		super.setBackground(background);
		this.textColor = textColor;
		// Default point size when none is given.
		this.fontSize = 24;
	}
	
	public TextPage(Map shapes, String title, Dimension size, Dimension baseSize, Color background, Color textColor, int fontSize) {
				
		super(shapes, title,  size, new Dimension (0,0), baseSize);
		super.setBackground(background);
		this.textColor = textColor;
		this.fontSize = fontSize;
		
	}
	
	public TextPage(Map shapes, String title, Dimension size, Dimension baseSize, Color background, Color textColor, int fontSize, TextPage nextPage) {
		
		super(shapes, title,  size, new Dimension (0,0), baseSize);
		super.setBackground(background);
		this.textColor = textColor;
		this.fontSize = fontSize;
		this.next = nextPage;
		
	}
	
	public void drawShapes(Graphics2D g2D) {

		// Prefers one script font, and swaps it for another on macOS.
		Font tmpFont  = new Font ("Monotype Corsiva", Font.BOLD,  fontSize);
		if (SystemPreferences.isMacOs) {
			tmpFont  = new Font ("Apple Chancery", Font.BOLD,  fontSize);
		}

		g2D.setFont(tmpFont);
		g2D.setColor(this.textColor);
		g2D.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		 
		FontMetrics ftm = g2D.getFontMetrics();
		
		if (text != null) {
			// Centres the text horizontally by half its measured width; the baseline, not the
			// middle of the glyphs, sits at half the page height. Null text draws nothing.
			g2D.drawString(text, (int)(this.getPageSize().getWidth()/2-ftm.stringWidth(text)/2), (int) (this.getPageSize().getHeight()/2) );
		}
		
	}
	
	public TextPage resized (Dimension newSize, int newFontSize) {
		// The copy keeps the shapes, title, colours and base size, but starts with the default
		// text "Cover" and no next page, so callers set the text afterwards.
		return new TextPage(this.shapes, this.title, newSize, this.baseSize, this.getBackground(), this.textColor, newFontSize);
	}

	
	public void setText (String text) {
		this.text = text;		
	}
	
	public void setTextColor (Color color) {
		this.textColor = color;
	}
	
	public Color getTextColor () {
		return this.textColor;
	}
	
	public TextPage getNext () {
		return this.next;
	}
	
}
