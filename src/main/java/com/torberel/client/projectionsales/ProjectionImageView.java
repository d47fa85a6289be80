/*
 * Shows the projection canvas on a black background and passes user actions to the enclosing
 * ProjectionSalesWindow rather than editing layers itself. Dropped images go to the window's
 * showSource. A popup-trigger press or release opens a context menu built from the window's state.
 * Its choices either go to the template browser panel, to remove a frame, or come back to
 * actionPerformed here, which sets the window orientation. Every mouse press also returns keyboard
 * focus to the window.
 */
package com.torberel.client.projectionsales;

import com.torberel.client.ImageDropHandler;
import com.torberel.client.album.flush.AlbumImage2;
import com.torberel.client.album.flush.DropTargetComponent;
import com.torberel.client.album.flush.FrameLayer;
import com.torberel.client.album.flush.ImageLayer;
import com.torberel.client.album.flush.TemplatePanel2;
import com.torberel.client.ImageProject;
import com.torberel.utils.ImageData;

import java.awt.Point;
import java.awt.dnd.DropTarget;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;

import javax.swing.JCheckBoxMenuItem;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

public class ProjectionImageView extends TemplatePanel2 {

	public ProjectionImageView(ImageProject project, ProjectionSalesView editor) {
		super(project, editor);
	}
	
	public ProjectionImageView(ProjectionSalesView editor, ImageProject project, File templateFile) throws Exception {
		super(editor, project, templateFile, true);
	}

	public ProjectionImageView(ProjectionSalesView editor, ImageProject project, File templateFile, int initialOrientation) throws Exception {
		super(editor, project, templateFile, initialOrientation, true);
	}
	
	@Override
	protected void init() {
		super.init();
		setOpaque(true);
		this.setBackground(ProjectionSalesWindow.BLACK_COLOR);
		this.setOpaque(true);
	}
	
	protected void setupDragDrop() {
		// The handler and the AWT DropTarget each hold a reference to the other, and the handler
		// reports to this view as its album listener.
		ImageDropHandler drop = new DropTargetComponent(this);
		DropTarget target = new DropTarget(this, drop);
		this.setDropTarget(target);
		drop.setDropTarget(target);
		drop.setAlbumListener(this);	
	}
	
	public void rotateImages(int rotation) {
		double ratio = getTemplateWidth()/getTemplateHeight();
		// Rotation code 0 maps to +90, 1 to -90 and any other value to 0. For example, rotation 1
		// sets each frame's scale to its fit-bounds value minus 90.
		int direction;
		switch(rotation) {
		case 0:
			direction = 90;
			break;
		case 1:
			direction = -90;
			break;
		default:
			direction = 0;
		}
			
		Iterator<ImageLayer> itr = this.layers.iterator();
		while(itr.hasNext()) {
			ImageLayer layer = itr.next();
			
			// Only frame layers change. Their first area is cast to AlbumImage2, so any other area
			// type throws ClassCastException.
			if(layer instanceof FrameLayer) {
				AlbumImage2 frame = (AlbumImage2)layer.getFirstArea();
				frame.setScale(frame.getFitBounds()+direction);
			}
		}
	}
	
	/**
	 * No layer ever reports as selected in this view.
	 */
	public boolean isLayerSelected(ImageLayer image) {
		return false;
	}
	
	public void itemsDropped(ArrayList data, Point location) {
		// Only the first dropped item is used, and it must be ImageData. An empty list throws
		// IndexOutOfBoundsException.
		ImageData drop = (ImageData)data.get(0);
		((ProjectionSalesWindow)editor.getFrame()).showSource(drop);
	}	
	
	public void mousePressed(MouseEvent e) {
		// The popup trigger is checked on both press and release because Swing reports it on
		// different events depending on the platform.
		if(e.isPopupTrigger()) {
			Point location = e.getPoint();
			findHandleUnder(location);
		}
		
		((ProjectionSalesWindow)editor.getFrame()).requestFocusInWindow();
	}
	
	public void mouseReleased(MouseEvent e) {		
		if(e.isPopupTrigger()) {
			Point location = e.getPoint();
			findHandleUnder(location);
		}
	}

	/**
	 * Shows the context menu at the given location.
	 */
	protected void findHandleUnder(Point location) {
		// Despite its name, this method builds and shows the context menu. It offers either frame
		// removal or the orientation choices, depending on whether the template browser has an
		// active template.
		ProjectionSalesWindow parent = ((ProjectionSalesWindow)editor.getFrame());
		
		JPopupMenu menu = new JPopupMenu();
		if(((TemplateOptionsPanel)parent.getTemplateBrowser()).hasActiveTemplate()) {
			JMenuItem removeFrame = new JMenuItem("Remove Frame");
			// TemplateOptionsPanel handles this command: its removetemplate branch rebuilds the
			// window document and clears the active template.
			removeFrame.addActionListener((TemplateOptionsPanel)((ProjectionSalesWindow)editor.getFrame()).getTemplateBrowser());
			removeFrame.setActionCommand("removetemplate");
			menu.add(removeFrame);
		}
		else {
			// Each orientation item starts checked when it matches the window's current
			// orientation, and both route back to actionPerformed below.
			JMenuItem hori = new JCheckBoxMenuItem("Horizontal Orientation", parent.getOrientation() == ProjectionSalesWindow.ORIENTATION_LANDSCAPE);
			hori.setActionCommand("horOrientation");
			hori.addActionListener(this);
			menu.add(hori);
			
			JMenuItem vert = new JCheckBoxMenuItem("Vertical Orientation", parent.getOrientation() == ProjectionSalesWindow.ORIENTATION_PORTRAIT);
			vert.setActionCommand("vertOrientation");
			vert.addActionListener(this);
			menu.add(vert);
		}
			
		menu.show(this, location.x, location.y);
	}
	
	/*
	 * Handles the events from the popup menu.
	 */
	public void actionPerformed(ActionEvent ev) {
		String command = ev.getActionCommand();

		if(command != null) {
			ProjectionSalesWindow window = (ProjectionSalesWindow)editor.getFrame();
			if("horOrientation".equals(command)) {
				window.setOrientation(ProjectionSalesWindow.ORIENTATION_LANDSCAPE);
			}
			else if("vertOrientation".equals(command)) {
				window.setOrientation(ProjectionSalesWindow.ORIENTATION_PORTRAIT);
			}
		}
	}
	
}
