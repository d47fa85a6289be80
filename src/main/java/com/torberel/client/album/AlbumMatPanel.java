/*
 * Shows one mat as a clickable preview. Paintable shapes are filled in white and bordered shapes
 * outlined in black. The panel is framed when it is scaled, holds a shape as large as itself, or
 * is selected. Clicks go to the owning MatChooser, and the tooltip is the ID field that the
 * chooser's catalog finds for the mat's id.
 */
package com.torberel.client.album;

import java.awt.BasicStroke;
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

public class AlbumMatPanel extends AlbumPage {
    private MatChooser view;
    private boolean scaled = false;
    private Rectangle sizeRect = null;
    private boolean selected = false;

    public AlbumMatPanel(MatChooser c, Map shapeMap, String id, Dimension originalSize, Dimension thumbSize, Dimension preferredSize, boolean selectedMat) {
        super(shapeMap, id, originalSize, new Dimension(0, 0), thumbSize, preferredSize);
        view = c;
        addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent e) {
                // Swing reports a double click as a click count of 1 and then 2, so a double click
                // first highlights the mat and then selects it by title.
                if (e.getClickCount() == 2) {
                    getView().selectMat(getTitle());
                } else {
                    getView().highlightMat(getMat());
                }
            }
        });

        //figure whether to scale the image
        if (preferredSize.width != 100 || preferredSize.height != 100) {
            // Any preferred size other than 100 by 100 counts as scaled and gets a frame in
            // drawShapes.
            scaled = true;
            sizeRect = new Rectangle(originalSize.width, originalSize.height);
        }
        String matName = c.getCatalog().findSuffixValue(id, "ID");
        setToolTipText(matName);
        selected = selectedMat;
        setBackground(Color.black);//default color
        setOpaque(true);
    }
    public void drawShapes(Graphics2D g2) {
		if (shapes != null) {
			AffineTransform at = null;
			Rectangle bounds;
			String cmd;
			boolean resize = false;
			g2.setColor(Color.white);//drawing the areas that can be painted on
			for (Iterator i = shapes.entrySet().iterator(); i.hasNext(); ) {
				Map.Entry e = (Map.Entry) i.next();
				cmd=(String)e.getKey();
				
				Shape s = (Shape) e.getValue();
				at = applyRotation(cmd, s.getBounds(), g2);
				
				g2.fill(s);// s is the area that can be painted.
		
				bounds = s.getBounds();
				//a shape as large as the mat preview needs a border
				if (bounds.width >= preferredSize.width || bounds.height >= preferredSize.height) {
					resize = true;
				}
				if (at != null) {
					// The transform from applyRotation is set after the fill, so it governs what
					// is drawn after this shape.
					g2.setTransform(at);
				}
			}
			drawMarks(g2);
			if (scaled || resize || selected) {
				// Selection wins with a 2-pixel red frame; otherwise the frame is blue when the
				// background is blue, else black. The rectangle is one pixel short because
				// drawRect covers width+1 pixels, so a 100x100 preview gets 0,0,99,99.
				if (selected) {
					g2.setColor(Color.red);
					g2.setStroke(new BasicStroke(2f));
				} else {
					if (getBackground().equals(Color.blue)) {
						g2.setColor(Color.blue);
					} else {
						g2.setColor(Color.black);
					}
				}
				g2.drawRect(0, 0, preferredSize.width - 1, preferredSize.height - 1);
			} 
		}
	}
    protected void drawMarks(Graphics2D g2d) {
		g2d.setColor(Color.black);
		if (bordered.size() > 0) {
			for (Iterator i = bordered.iterator(); i.hasNext(); ) {
				g2d.draw((Shape)getShapes().get(i.next()));
			}
		}
	}

    public MatChooser getView() {
        return view;
    }

    public AlbumMatPanel getMat() {
        return this;
    }


}
