/*
 * Scrolls the viewport in steps of autoscrollMargin pixels when a drag cursor comes near an edge
 * of the visible area. The Autoscroll callback and the drop handler's moveTo both lead into
 * autoscroll. It maps the cursor into view coordinates, picks a step for each edge and hands the
 * shifted view rectangle to the viewport.
 */
package com.torberel.client;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.dnd.Autoscroll;
import java.util.ArrayList;

import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

public class AutoScrollPane extends JScrollPane implements  ImageDropHandler.DnDListener, Autoscroll {
          
    public AutoScrollPane() {
        super();
    }
    public AutoScrollPane(Component view) { 
      super(view);
    }
    public AutoScrollPane(Component view, int v, int h) {
      super(view, v, h);
    }
    public AutoScrollPane(int v, int h) {
      super(v, h);
    }
          
    public void moveTo(Point where){
      autoscroll(where);
    }
    public void itemsDropped(ArrayList fileList, Point where){}
    public void clearContents(){}
    
    /**
     * Static, so every instance shares it; it sets both the width of the trigger band and the
     * distance moved per call.
     */
    static int autoscrollMargin = 20;
    /**
     * The same object is overwritten and returned by every getAutoscrollInsets call.
     */
    Insets scrollInsets = new Insets(0, 0, 0, 0);

    // scrolls by the margin when the cursor is within the margin of a visible edge
    public void autoscroll(Point cursorLocn) {
    
        int dx = 0, lx = 0, dy = 0, ly = 0;
        Dimension size = getViewport().getViewSize();
        Rectangle outer = getViewport().getViewRect();
        // The cursor arrives in this pane's coordinates; converting it to the viewport and adding
        // the view origin puts it in the same space as outer.
        cursorLocn = SwingUtilities.convertPoint(this, cursorLocn, getViewport());
        cursorLocn.translate(outer.x, outer.y);
        int bx2 = outer.y + outer.height;
        int bx = outer.x + outer.width;

        // Each edge test also requires room to move; with outer.y 100 and cursor y 110, 10 <= 20
        // gives dy 20, while outer.y 0 gives no step.
        if (((cursorLocn.y - outer.y) <= autoscrollMargin) && (outer.y > 0))
          dy = autoscrollMargin;
        
        if (((cursorLocn.x - outer.x) <= autoscrollMargin)
                      && (outer.x > 0)) {
            lx = autoscrollMargin;
        } 

        if ((bx2 - cursorLocn.y) <= autoscrollMargin){          
            if (bx2 < size.height)
              ly = autoscrollMargin ;
        }
        
        if ((bx - cursorLocn.x) <= autoscrollMargin     
                      && bx < size.width) {
            dx = autoscrollMargin;
        }
        
        outer.x += dx - lx;
        outer.y += ly - dy;
        // The viewport takes the rectangle relative to its view position, so the example's outer.y
        // 80 becomes -20, a 20-pixel scroll up.
        outer.translate(-getViewport().getViewPosition().x, -getViewport().getViewPosition().y);
        getViewport().scrollRectToVisible(outer);
          
    }
        
    public Insets getAutoscrollInsets() {
        Dimension size = getSize();
        Rectangle outer = getVisibleRect();
        scrollInsets.top = outer.y + autoscrollMargin;
        scrollInsets.left = outer.x + autoscrollMargin;
        scrollInsets.bottom = size.height - (outer.y + outer.height)  + autoscrollMargin;
        scrollInsets.right  = size.width - (outer.x + outer.width) + autoscrollMargin  ;
        return scrollInsets;                  
  }
}
