/*
 * Runs drag and drop between Swing components from raw mouse events instead of the AWT drag
 * machinery. One shared listener is attached through registerComponent. On the first mouse-drag
 * event it asks a DnDSource for a Transferable. It then tracks which registered ImageDropHandler
 * lies under the pointer in the main frame and sends that handler enter, over and exit events. On
 * release, the handler under the pointer gets the Transferable through handleTransfer and the
 * source gets endDrag; the dragging flag, current target and Transferable live on the single
 * shared instance.
 */
package com.torberel.utils;

import com.torberel.client.ImageDropHandler;
import com.torberel.client.ImageMain;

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


private static Cursor dragCursor = null;
private boolean dragging = false;
/**
 * Maps each target component to its handler. Lookups use the exact component that findComponentAt
 * returns, so a child inside a registered component does not count as that target.
 */
private static HashMap dropTargets = new HashMap();
/**
 * Registered component the pointer was last over, or null; it decides between dragEnter, dragOver
 * and dragExit.
 */
private Component currentTarget = null;
private static DragDropHandler instance = null;
private Transferable transferable = null;
/**
 * Read once when the class is initialized, so it keeps whatever ImageMain.instance held at that
 * moment.
 */
protected static Frame frame = ImageMain.instance;

	static {
		// Falls back to the standard hand cursor when the image can't be loaded; the custom
		// cursor's hot spot is the image's top-left corner.
		ImageIcon dragCursorImage = ResourceLoader.loadImageIcon("win32_MoveDrop32x32.gif");
	
	    if (dragCursorImage != null) {
				dragCursor = Toolkit.getDefaultToolkit().createCustomCursor(dragCursorImage.getImage(),new Point(0,0),"DragCursor");
	  }else{
				dragCursor = new Cursor(Cursor.HAND_CURSOR);
	  }
	
		instance = new DragDropHandler();
	}


protected DragDropHandler() { }


public static void registerComponent(Component source) {
	source.addMouseListener(instance);    	
	source.addMouseMotionListener(instance);

}


/**
 * Keys the handler by its drop target's component, or by null when it has no drop target.
 * Registering another handler for the same component replaces the earlier one.
 */
public static void registerDropTarget(ImageDropHandler dropHandler) {
	Component dropTarget = (dropHandler.getDropTarget() == null) ? null : dropHandler.getDropTarget().getComponent(); 			
	dropTargets.put(dropTarget,dropHandler);	
}




private void handleDrag(MouseEvent evt) {
	
	Point mouseFramePoint = evt.getPoint();

	// Only the first drag event of a gesture starts the drag. If the source is not a DnDSource or
	// returns no Transferable, the method returns and the next drag event tries again.
	if (!dragging) {
		Object dragSource = evt.getSource();
		
		if (dragSource instanceof DnDSource) {
			DnDSource source = (DnDSource)dragSource;		
			transferable = source.beginDrag(evt.getPoint());
		}
	
		if (transferable == null){
			return;
		}
	
		frame.setCursor(dragCursor);
		
		if (frame instanceof ImageMain) {
			ImageMain.instance.getAlbumPanel().setCursor(dragCursor);
		}
		
		dragging = true;
	}

	// Mouse points are relative to the source component, but findComponentAt needs frame
	// coordinates.
	if (evt.getSource() instanceof Component) {	
		mouseFramePoint = toFramePoint((Component)(evt.getSource()),mouseFramePoint);
	}

	// findComponentAt returns the deepest component at the point, and that component must itself
	// be registered to count as a target.
	Component composite = frame.findComponentAt(mouseFramePoint);

	if (composite != null && dropTargets.containsKey(composite)) {

		ImageDropHandler dropHandler = (ImageDropHandler)dropTargets.get(composite);

		// On moving onto a different target, the new one gets dragEnter before the previous one
		// gets dragExit, and then it becomes current.
		if (!composite.equals(currentTarget)) {		
			DropTargetDragEvent dragEnter = createDragEvent(dropHandler.getDropTarget().getDropTargetContext(),toComponentPoint(mouseFramePoint,dropHandler.getDropTarget().getComponent()));
			dropHandler.dragEnter(dragEnter);

			if (currentTarget != null) {
				ImageDropHandler dropTarget = (ImageDropHandler)dropTargets.get(currentTarget);
				dropTarget.dragExit(new DropTargetEvent(dropTarget.getDropTarget().getDropTargetContext()));				
			}

			currentTarget = composite;
		}else{
			toComponentPoint(mouseFramePoint,dropHandler.getDropTarget().getComponent());
						
			// Still over the same target: sends dragOver with the point in that target's own
			// coordinates.
			dropHandler.dragOver(createDragEvent(dropHandler.getDropTarget().getDropTargetContext(),toComponentPoint(mouseFramePoint,dropHandler.getDropTarget().getComponent())));
		}

	}else{
		// The pointer has left every target, so the last one, if any, gets a single dragExit and
		// tracking resets.
		if (currentTarget != null) {
			ImageDropHandler dropTarget = (ImageDropHandler)dropTargets.get(currentTarget);
			if (dropTarget != null){
				dropTarget.dragExit(new DropTargetEvent(dropTarget.getDropTarget().getDropTargetContext()));
			}
			currentTarget = null;
		}
	}			

}



/**
 * Converts a frame-relative point to the target's coordinates by way of screen positions. Example:
 * frame at screen (100,50), target at (300,200) and frame point (250,180) give screen (350,230)
 * and result (50,30). getLocationOnScreen needs both components to be showing.
 */
private Point toComponentPoint(Point framePoint, Component componentTarget) {
	
	Point componentOffset = componentTarget.getLocationOnScreen();

	Point frameOrigin = frame.getLocationOnScreen();

	int x = framePoint.x+frameOrigin.x;
	int y = framePoint.y+frameOrigin.y;

	return new Point(x-componentOffset.x,y-componentOffset.y);
}

/**
 * Inverse of toComponentPoint. A component at screen (300,200), a drag point (10,5) and the frame
 * at (100,50) give screen (310,205) and frame point (210,155).
 */
private Point toFramePoint(Component componentSource, Point dragPoint) {

	Point componentOffset = componentSource.getLocationOnScreen();
	Point frameOrigin = frame.getLocationOnScreen();

	Point screenPoint = new Point(componentOffset.x+dragPoint.x,componentOffset.y+dragPoint.y);

	return new Point(screenPoint.x - frameOrigin.x ,screenPoint.y - frameOrigin.y);
}

private void handleDrop(MouseEvent evt) {

	// A release with no drag in progress, such as the end of a plain click, does nothing.
	if (dragging) {	
		dragging = false;

		// Assumes the event source is a Component.
		Point framePoint = toFramePoint((Component)(evt.getSource()),evt.getPoint());

		Component composite = frame.findComponentAt(framePoint);

		// If the release lands on something other than the tracked target, that target is told the
		// pointer left before the drop is delivered.
		if (currentTarget != null && !currentTarget.equals(composite)) { 
			ImageDropHandler dropTarget = (ImageDropHandler)dropTargets.get(currentTarget);
			if (dropTarget != null){
				dropTarget.dragExit(new DropTargetEvent(dropTarget.getDropTarget().getDropTargetContext()));
			}}

		// The handler registered for the component under the release point gets the Transferable,
		// with the point in its own coordinates. With no handler there is no transfer, but the
		// source still gets endDrag.
		ImageDropHandler dropHandler = (ImageDropHandler)dropTargets.get(composite);

		if (dropHandler != null){
				    dropHandler.handleTransfer(toComponentPoint(framePoint,composite),transferable);
		}

		Object dragSource = evt.getSource();
		if (dragSource instanceof DnDSource) {
			DnDSource source = (DnDSource)dragSource;
			source.endDrag(evt.getPoint());
		}

		// Restores default cursors and clears per-drag state so the next drag starts fresh.
		frame.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
		if (frame instanceof ImageMain) { 
			ImageMain.instance.getAlbumPanel().setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
		}
		currentTarget = null;
	  transferable = null;
	}
}

/**
 * Both the drop action and the source action are always move.
 */
private DropTargetDragEvent createDragEvent(DropTargetContext dc,Point loc) {
				int dragAction;
        dragAction = DnDConstants.ACTION_MOVE;
				int sourceAction = DnDConstants.ACTION_MOVE;
        
        return new DropTargetDragEvent(dc,loc,dragAction,sourceAction);
}


private DropTargetDropEvent createDropEvent(DropTargetContext dc,Point loc) {
				int dropAction;
        dropAction = DnDConstants.ACTION_MOVE;
				int sourceAction = DnDConstants.ACTION_MOVE;
        
        return new DropTargetDropEvent(dc,loc,dropAction,sourceAction);
}






/**
 * Drag steps and the release drive the whole exchange; the other mouse events are not used.
 */
public void mouseDragged(MouseEvent evt) { handleDrag(evt); };

public void mouseReleased(MouseEvent evt) { handleDrop(evt); };

public void mousePressed(MouseEvent evt) {};

public void mouseClicked(MouseEvent evt) { }

public void mouseMoved(MouseEvent evt) { }

public void mouseEntered(MouseEvent evt) {}

public void mouseExited(MouseEvent evt) {}

/**
 * Drag source contract: beginDrag supplies the data, and a null return means no drag starts.
 * endDrag is called on release with the point in source coordinates. The two listener methods
 * match Component's, so a Component subclass already has them.
 */
public static interface DnDSource{

		public Transferable beginDrag(Point location);

		public void endDrag(Point location);

		public void addMouseListener(MouseListener listener);

		public void addMouseMotionListener(MouseMotionListener listener);


}//end DnD source


}// end DragDropHandler
