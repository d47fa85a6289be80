/*
 * Specializes TemplatePanel2 for lab template composites: every constructor passes its arguments
 * straight to the superclass, while layer selection, handle lookup and action handling are
 * overridden to do nothing.
 */
package com.torberel.client.labtemplates;

import com.torberel.client.ImageProject;
import com.torberel.client.album.flush.CompositeEditor;
import com.torberel.client.album.flush.ImageLayer;
import com.torberel.client.album.flush.TemplatePanel2;

import java.awt.Point;
import java.awt.event.ActionEvent;
import java.io.File;

public class TemplateDocument extends TemplatePanel2 {
	
	public TemplateDocument(ImageProject project, CompositeEditor frame) {
		super(project, frame);
	}
	
	public TemplateDocument(CompositeEditor frame, ImageProject frame2, File imageDir) throws Exception {
		super(frame, frame2, imageDir);
	}
	
	public TemplateDocument(CompositeEditor frame, ImageProject frame2, File dir, int preWidth) throws Exception {
		super(frame, frame2, dir, preWidth);
	}
	
	/**
	 * Reports no layer as selected, whatever layer is passed.
	 */
	public boolean isLayerSelected(ImageLayer layer) {
		return false;
	}

	protected void findHandleUnder(Point point) {
		// intentionally empty
	}
	
	/**
	 * Reads the command and discards it, so actions reaching this panel have no effect.
	 */
	public void actionPerformed(ActionEvent e) {
		e.getActionCommand();
	}
	
}
