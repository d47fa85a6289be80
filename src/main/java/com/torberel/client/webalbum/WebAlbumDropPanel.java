/*
 * Drop handler that keeps the given DropTarget and, on macOS, also registers itself through
 * DragDropHandler.registerSource.
 */
package com.torberel.client.webalbum;

import com.torberel.client.ImageDropHandler;
import com.torberel.utils.SystemPreferences;

import java.awt.dnd.DropTarget;

@SuppressWarnings("serial")
public class WebAlbumDropPanel extends ImageDropHandler {

	public WebAlbumDropPanel(DnDListener listener) {
		super(listener);
	}
	
	public void setDropTarget(DropTarget dropTarget) {
		this.dropTarget = dropTarget;
		if (SystemPreferences.isMacOs) {
			DragDropHandler.registerSource(this);
		}
	}

}
