package com.torberel.client.album;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.AffineTransform;
import java.util.Iterator;
import java.util.Map;

/**
 * The view class for the thumbnail-specific album page object.
 * 
 */
public class AlbumPageComponent extends AlbumPage {

	public ThumbnailHandler handler;

	private boolean customSize = false;

	private Rectangle clipBounds = null;

	/**
	 * Instantiates the component with the given section, style map, values, preferred
	 * original size, and whether or not the page is clickable.
	 * @param h
	 * @param view
	 * @param model
	 * @param oldSize
	 * @param smallSize
	 * @param clickable
	 * @param offset
	 */
	public AlbumPageComponent(ThumbnailHandler h, Map view, String model, Dimension oldSize, Dimension smallSize, boolean clickable, Dimension offset) {
		super(view, model, oldSize, new Dimension(0, 0), smallSize, offset);
		handler = h;
		if (clickable) {
			addMouseListener(new MouseAdapter() {
				public void mouseClicked(MouseEvent e) {
					// Clickable pages report themselves to the handler.
					handler.selectThumb(asPage());
				}
			});
		}
		// The tooltip shows the catalog's ID attribute for the model, and only on titled pages.
		if (getTitle() != null){
			setToolTipText(h.getCatalog().findSuffixValue(model, "ID"));	
		}
		// Any offset other than 100 by 100 marks the page as custom sized.
		if (offset.width != 100 || offset.height != 100) {
			customSize = true;
			clipBounds = new Rectangle(oldSize.width, oldSize.height);
		}
		repaint();
	}

	public AlbumPageComponent asPage() {
		return this;
	}
	
	/**
	 * Draws the shapes for all layers of this album page.
	 * @param g
	 */
	public void drawShapes(Graphics2D g) {
		if (shapes == null) return;
		Shape shape = null;
		g.setColor(Color.white);
		for (Iterator iter = shapes.entrySet().iterator(); iter.hasNext();) {
			AffineTransform at;
			Map.Entry entry = (Map.Entry)iter.next();
			shape = (Shape) entry.getValue();
			// A non-null transform from applyRotation is set back after the fill.
			at = applyRotation((String) entry.getKey(), shape.getBounds(), g);
			g.fill(shape);
			if(at != null) {
				g.setTransform(at);
			}
		}
		// Only the last shape iterated decides whether the border is drawn.
		if (shape != null) {
    	Rectangle rr = shape.getBounds();
    	if(customSize || (rr.width == preferredSize.width || rr.height == preferredSize.height)) {
    		g.setColor(Color.black); // draw border outline for thumbnails
    		// The minus one keeps the outline inside the component, since drawRect covers width
    		// plus one pixels.
    		g.drawRect(0,0,preferredSize.width-1, preferredSize.height-1);
    	} 
    }
	}

}
