/*
 * Emulates drag and drop with plain mouse events: components registered through registerComponent
 * send their drag and release events to one shared instance, which tracks the pointer over the
 * frame and drives registered ImageDropHandler targets. On the first drag event of a gesture the
 * source, if it is a DnDSource, supplies a Transferable. Each later drag event maps the pointer to
 * frame coordinates, finds the component under it and sends dragEnter, dragOver or dragExit to the
 * handler mapped to that exact component. On release the handler under the pointer receives the
 * data through handleTransfer, and the cursors and per-gesture state (dragging, lastTarget,
 * dragData) are reset.
 */
package com.torberel.client.webalbum;

import com.torberel.client.ImageDropHandler;
import com.torberel.client.ImageMain;
import com.torberel.utils.DragDropHandler.DnDSource;
import com.torberel.utils.ResourceLoader;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.Frame;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTargetContext;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.util.HashMap;

import javax.swing.ImageIcon;

public class DragDropHandler implements MouseListener, MouseMotionListener {
    /**
     * Read when the shared instance is built in the static initializer, so
     * AlbumHostingPanel.instance must already be set before this class is first used, or class
     * initialization fails with a NullPointerException.
     */
    protected java.awt.Frame frame = AlbumHostingPanel.instance.getImageMain();
    private boolean dragging = false;
    /**
     * Maps a component to the ImageDropHandler that answers drops over it; lookups use the exact
     * component returned by findComponentAt, so a child of a registered component does not match.
     */
    protected static HashMap dropTargets = new HashMap();
    private Component lastTarget = null;
    protected static DragDropHandler instance = null;
    private Transferable dragData = null;
    
    private static Cursor dragCursor = null;
    static {
        // If the icon loads, its image becomes a custom cursor with the hotspot at its top-left
        // corner; otherwise the hand cursor is used.
        ImageIcon ico = ResourceLoader.loadImageIcon("win32_MoveDrop32x32.gif");
        if(ico != null) {
            dragCursor = Toolkit.getDefaultToolkit().createCustomCursor(ico.getImage(), new Point(0,0),"DragCursor");
        } else {
            dragCursor = new Cursor(Cursor.HAND_CURSOR);
        }
        // Created after dragCursor so that the shared listener exists before any component
        // registers.
        instance = new DragDropHandler();
    }
    
    
    public DragDropHandler() {
    }
    
    
    
    /**
     * Only components registered here start drags; if they implement DnDSource they supply the
     * dragged data.
     */
    public static void registerComponent(Component c) {
        c.addMouseListener(instance);
        c.addMouseMotionListener(instance);
    }
    
    public static void registerSource(ImageDropHandler target) {
        // A handler that has no drop target yet is stored under a null key; handleDrag never
        // matches it, and handleDrop skips it because it checks that the component is not null.
        Component c = target.getDropTarget() ==  null ? null : target.getDropTarget().getComponent();
        dropTargets.put(c, target);
    }
    
    /**
     * Lets one handler also answer for other components, such as a scroll pane and its viewport.
     */
    public static void registerSourceAt(ImageDropHandler target, Component c ) {
        dropTargets.put(c, target);
    }
    
    private void handleDrag(MouseEvent e) {
        
        Point pt = e.getPoint();
        // Starts a gesture only when the source returns data; if it returns null, nothing is set
        // and the next drag event asks again.
        if(!dragging) {
            Object s = e.getSource();
            if(s instanceof DnDSource) {
                dragData = ((DnDSource)s).beginDrag(e.getPoint());
            }
            if(dragData == null) return;
            
            frame.setCursor(dragCursor);
            if(frame instanceof ImageMain) {
                ImageMain.instance.getAlbumPanel().setCursor(dragCursor);
            }
            dragging = true;
        }
        
        if(e.getSource() instanceof Component) {
            pt = toFramePoint((Component)e.getSource(), pt);
        }
        // The pointer is in frame coordinates here, which is what findComponentAt expects.
        Component c =  frame.findComponentAt(pt);
        
        if(c != null && dropTargets.containsKey(c)) {
            ImageDropHandler target = (ImageDropHandler)dropTargets.get(c);
            // On moving to a new target, the new handler gets dragEnter first; the previous
            // component's handler is then looked up and gets dragExit.
            if(!c.equals(lastTarget)) {
                target.dragEnter(createDragEvent(target.getDropTarget().getDropTargetContext(), toComponentPoint(pt, target.getDropTarget().getComponent())));
                if(lastTarget!=null) {
                    target = (ImageDropHandler) dropTargets.get(lastTarget);
                    target.dragExit(new DropTargetEvent(target.getDropTarget().getDropTargetContext()));
                }
                lastTarget = c;
            } else {
                Point ptComp = toComponentPoint(pt, target.getDropTarget().getComponent());
                target.dragOver(createDragEvent(target.getDropTarget().getDropTargetContext(),toComponentPoint(pt, target.getDropTarget().getComponent())));
            }
        } else if(lastTarget!=null) {
            ImageDropHandler target = (ImageDropHandler) dropTargets.get(lastTarget);
            if(target != null) target.dragExit(new DropTargetEvent(target.getDropTarget().getDropTargetContext()));
            lastTarget = null;
        }
    }
    
    
    /**
     * Example: frame on screen at (100,50), component at (130,90), frame point (40,60) gives
     * screen (140,110) and component point (10,20). Both components must be showing on screen.
     */
    private Point toComponentPoint(Point framePt, Component c) {
        
        Point compOnScreen = c.getLocationOnScreen();
        Point compOnFrame = frame.getLocationOnScreen();
        int ptOnScreenX = framePt.x + compOnFrame.x;
        int ptOnScreenY = framePt.y + compOnFrame.y;
        
        return new Point(ptOnScreenX - compOnScreen.x, ptOnScreenY - compOnScreen.y);
        
    }
    
    /**
     * Inverse of toComponentPoint: component at (130,90) and point (10,20) give screen (140,110),
     * and with the frame at (100,50) the frame point is (40,60).
     */
    private Point toFramePoint(Component c, Point compPt) {
        
        Point compOnScreen = c.getLocationOnScreen();
        Point compOnFrame = frame.getLocationOnScreen();
        Point pointOnScr = new Point( (compOnScreen.x+compPt.x ), (compOnScreen.y+compPt.y) );
        return new Point(pointOnScr.x - compOnFrame.x, pointOnScr.y - compOnFrame.y);
        
    }
    
    
    private void handleDrop(MouseEvent e) {
        
        // A release that did not follow a started drag is ignored.
        if(dragging==false) return;
        dragging = false;
        
        Point pt = toFramePoint((Component)e.getSource(), e.getPoint());
        
        Component c =  frame.findComponentAt(pt);
        
        // Releasing outside the last entered target sends it dragExit; releasing inside it sends
        // no exit, only the transfer below.
        if(lastTarget!=null && !lastTarget.equals(c)) {
            ImageDropHandler target = (ImageDropHandler)dropTargets.get(lastTarget);
            if(target!=null) target.dragExit(new DropTargetEvent(target.getDropTarget().getDropTargetContext()));
        }
        
        
        // The drop goes to whatever registered component is under the pointer at release, not to
        // lastTarget.
        ImageDropHandler target = (ImageDropHandler)dropTargets.get(c);
        if(target != null && c != null) {
            target.handleTransfer(toComponentPoint(pt, c), dragData);
        }
        Object s = e.getSource();
        // endDrag runs even when nothing received the drop.
        if(s instanceof DnDSource) {
            ((DnDSource)s).endDrag(e.getPoint());
        }
        frame.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
        if(frame instanceof ImageMain) {
            ImageMain.instance.getAlbumPanel().setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
        }
        // Cleared so the next gesture begins with no target and no data.
        lastTarget = null;
        dragData = null;
    }
    
    
    private DropTargetDragEvent createDragEvent(DropTargetContext context, Point pt) {
        // Both the drop action and the source actions are always MOVE.
        return new DropTargetDragEvent(context, pt, DnDConstants.ACTION_MOVE, DnDConstants.ACTION_MOVE);
    }
    
    private DropTargetDropEvent createDropEvent(DropTargetContext context, Point pt) {
        return new DropTargetDropEvent(context, pt, DnDConstants.ACTION_MOVE, DnDConstants.ACTION_MOVE);
    }
    
    // //////////////////////// BEGIN IMPLEMENTATION OF MOUSE LISTENER METHODS
    
    public void mouseDragged(MouseEvent e) {
        handleDrag(e);
    }
    
    public void mouseReleased(MouseEvent e) {
        handleDrop(e);
    }
    
    public void mousePressed(MouseEvent e) {}
    public void mouseClicked(MouseEvent e) {}
    
    public void mouseMoved(MouseEvent e) {}
    public void mouseEntered(MouseEvent e) {}
    public void mouseExited(MouseEvent e) {}
    
}
