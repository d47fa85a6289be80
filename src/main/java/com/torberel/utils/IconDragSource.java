/*
 * Swaps whatever drag image a caller passes for one move-drop image loaded for each instance, so
 * every drag started here shows the same icon. The overload that takes a flavor map catches a
 * failed start, resets the recognizer given at construction and tries once more; a second failure
 * is only printed. No retry happens when the recognizer is null.
 */
package com.torberel.utils;

import java.awt.Cursor;
import java.awt.Image;
import java.awt.Point;
import java.awt.datatransfer.FlavorMap;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DragGestureEvent;
import java.awt.dnd.DragGestureRecognizer;
import java.awt.dnd.DragSource;
import java.awt.dnd.DragSourceListener;
import java.awt.dnd.InvalidDnDOperationException;

/**
 * a drag source that always drags with the move-drop image, and retries a failed drag once after resetting the recognizer
 */
public class IconDragSource extends DragSource {
	private DragGestureRecognizer recognizer = null;

	public IconDragSource(DragGestureRecognizer recognizer) {
		this.recognizer = recognizer;
	}

	/**
	 * Loaded during field initialisation, before the constructor body runs, so every overload can
	 * use it.
	 */
	private Image moveDropImage = ResourceLoader.loadImageIcon("win32_MoveDrop32x32.gif").getImage();

	public void startDrag(DragGestureEvent event, Cursor cursor, Image dragImage, Point offset, Transferable transferable, DragSourceListener listener) throws InvalidDnDOperationException {
		super.startDrag(event, cursor, moveDropImage, offset, transferable, listener);
	}

	public void startDrag(DragGestureEvent event, Cursor cursor, Image dragImage, Point offset, Transferable transferable, DragSourceListener listener, FlavorMap flavorMap) throws InvalidDnDOperationException {

		try {
			// The dragImage argument is ignored here; cursor, offset and the rest pass through
			// unchanged.
			super.startDrag(event, cursor, moveDropImage, offset, transferable, listener, flavorMap);
		} catch (InvalidDnDOperationException ex) {
			System.err.println("Caught the DND error, trying to reset " + ex);
			if (recognizer != null) {
				recognizer.resetRecognizer();
				try {
					super.startDrag(event, cursor, moveDropImage, offset, transferable, listener, flavorMap);
				} catch (InvalidDnDOperationException exi) {
					System.err.println("TRYING TO CATCH THE DND ERROR THE 2nd TIME DIDN't work " + exi);
				}
			}
		}

	}

	public void startDrag(DragGestureEvent event, Cursor cursor, Transferable transferable, DragSourceListener listener) {
		// With no offset supplied, a zero offset is used.
		super.startDrag(event, cursor, moveDropImage, new Point(0, 0), transferable, listener);
	}

}// end of IconDragSource class
