package com.torberel.client.album.flush;

import com.torberel.client.ImageDropHandler;

import java.awt.dnd.DropTarget;

/**
 * Drop handler whose drop target can be set after construction.
 */
public class DropTargetComponent extends ImageDropHandler{
	
	public DropTargetComponent(DnDListener l){
		super(l);
	}
	
	public void setDropTarget(DropTarget target){
		// Only the inherited field is assigned; nothing else is told about the change.
		this.dropTarget = target;	
	}
	

}
