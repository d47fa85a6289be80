package com.torberel.client.album.flush;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;

import com.torberel.utils.XmlUtils;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * An unbounded guide line drawn across the page, used to align
 * image edges.
 */
public class GuideLine {
	/**
	 * For HORIZONTAL, the position is measured along the page height.
	 */
	public static final int HORIZONTAL = 0;
	/**
	 * @see #orientation
	 */
	public static final int VERTICAL = 1;
	/**
	 * Normal state of the guide line
	 */
	public static final int STATE_NORMAL = 0;
	/**
	 * Selected state of the guide line; such a line is drawn in red
	 */
	public static final int STATE_SELECTED = 1;
	
	public static final String TAG_GUIDELINE = "GuideLine";
	public static final String TAG_ORIENTATION = "Orientation";
	public static final String TAG_POSITION = "Position";
	public static final String TAG_GUIDELINE_TYPE = "GuideLineType";
	
	/**
	 * One of the constants VERTICAL or HORIZONTAL
	 */
	private int orientation = HORIZONTAL;
	/**
	 * The type describes the state of the guide line.  It will either be a value
	 * of STATE_NORMAL or STATE_SELECTED
	 */
	private int type = STATE_NORMAL;
	/**
	 * Page that holds the template that contains the guide line
	 */
	private TemplatePanel2 page;
	/**
	 * Position as a fraction of the page height or width
	 */
	private double position = 0.0f;
	
	
    /**
     * Orientation must be set before setPosition, which reads it to choose the height or width
     * divisor.
     */
    public GuideLine(TemplatePanel2 page, int orient, int pixpos, int type) {
    	this.page = page;
    	setOrientation(orient);
    	setPosition(pixpos);
    	setType(type);
    }
    /**
     * Draws an unbounded line that passes through the desired position
     * @see #orientation
     * @see #position
     * @param g2 graphics
     */
    public void draw(Graphics2D g2) {
    	// Colour priority: the selected state draws red, the page's selected guide draws green,
    	// and anything else draws orange.
    	if (type == STATE_SELECTED)
    		g2.setColor(Color.red);
    	else if (this == page.getSelectedGuide())
    		g2.setColor(Color.green);
    	else g2.setColor(Color.orange);
    	
    	Dimension d = page.getSize();
    	
    	if (orientation == HORIZONTAL) {
    		// For example, position 0.25 on a 400 px high page draws at y = 100, across the full
    		// width.
    		int h = Math.round((float)(position * page.getHeight()));
    		g2.drawLine(0,h,d.width,h);
    	} else {
    		int w = Math.round((float)(position * page.getWidth()));
    		g2.drawLine(w,0,w,d.height);
    	}
    }
    public void setOrientation(int i) {
    	orientation = i;
    }
    public void setPosition(int pos) {
    	// The pixel value is stored as a fraction, so the line keeps its relative place when the
    	// page is resized. A page height or width of zero gives an infinite or NaN position.
    	position = (orientation == GuideLine.HORIZONTAL)	?
	    		((double)pos / (double)page.getHeight()) :
	    		((double)pos / (double)page.getWidth());
    }
    
    public void setType(int type) {
    	this.type = type;
    }
    
    public int getType() {
    	return type;
    }
    
    public int getOrientation() {
    	return orientation;
    }
  
    /**
     *	Get the pixel position of the guide line
     * @return int pixel position.
     */
    public int getPixelPosition() {
    	// This truncates while draw rounds, so the two can differ by one pixel. For example,
    	// 0.2549 × 400 = 101.96 gives 101 here but 102 when drawn.
    	return (orientation == GuideLine.HORIZONTAL) ?
    			(int)(position * page.getHeight()) :
    			(int) (position * page.getWidth());
    }
    
    /**
     * Determines if the line is in the normal state.
     * @return boolean true if it is a normal line.
     */
    public boolean isNormal() {
    	if (type == STATE_NORMAL) return true;
    	return false;
    }
    /**
     * Create a GuideLine form an Xml element
     * @param e Element 
     * @param page the page 
     */
    public static GuideLine fromXml(Element e, TemplatePanel2 page) {
    	int orientation = Integer.valueOf(XmlUtils.getChildText(e, TAG_ORIENTATION)).intValue();
		double position = Double.valueOf(XmlUtils.getChildText(e, TAG_POSITION)).doubleValue();
		String typeStr = XmlUtils.getChildText(e, TAG_GUIDELINE_TYPE);
		// A missing type defaults to STATE_NORMAL. A missing orientation or position throws.
		int type = (typeStr == null) ? STATE_NORMAL : Integer.parseInt(typeStr);
		// The stored fraction is turned back into pixels because the constructor takes pixels. The
		// truncation can move the line by less than one pixel.
		int pixelRelativePosition = (orientation == GuideLine.HORIZONTAL) ?
				(int)(position * page.getHeight()) :
				(int)(position * page.getWidth());
		return new GuideLine(page,orientation,pixelRelativePosition,type);
    }
    
    
    public void appendXml(Document doc, Element e) {
    	Element ge = doc.createElement(GuideLine.TAG_GUIDELINE);
    	ge.appendChild(XmlUtils.createTextElement(doc, TAG_ORIENTATION, String.valueOf(orientation)));
    	ge.appendChild(XmlUtils.createTextElement(doc, TAG_POSITION, String.valueOf(position)));
    	ge.appendChild(XmlUtils.createTextElement(doc, TAG_GUIDELINE_TYPE, String.valueOf(type)));
    	e.appendChild(ge);
    }
    
    /**
     * Equality ignores the type and the page, and compares positions exactly.
     */
    public boolean equals(Object o) {
    	boolean result = false;
    	if (o instanceof GuideLine) {
    		GuideLine gl = (GuideLine)o;
    		result = ((this.orientation == gl.orientation) && (this.position == gl.position));
    	}
    	return result;
    }
}
