/*
 * Declares the operations an album page view offers: page sizing and layout, adding and replacing
 * images by mat key, index or point, reading back its style, layer, property and shape maps,
 * drawing, and drag and autoscroll callbacks. The interface holds no state, so any required order
 * of calls is left to implementations and their callers. Many parameters are raw Maps, ArrayLists
 * or Object arrays, so the compiler does not check their element types.
 */
package com.torberel.client.album;

import com.torberel.utils.CropSet;
import com.torberel.utils.ImageData;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Point;
import java.awt.dnd.DragGestureEvent;
import java.awt.dnd.DragSourceDragEvent;
import java.awt.dnd.DragSourceDropEvent;
import java.awt.dnd.DragSourceEvent;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Map;

/**
 * Pages of an album view, covering layout, images, drawing and drag feedback.
 */
public interface AlbumPageView {

	public void drawShapes(Graphics2D g2d);

	public void applyProperties(Map properties);

	public void setSelected(boolean selected);

	public void initialize();

	public void setPageSize(Dimension dimension);

	public void loadStyles(Map styles, Map sizes, Map coverMap);

	public void moveTo(Point point);

	public void clearContents();

	public MatPage getModel();

	public void handleMouse(MouseEvent e);

	public void addElement(Map descriptor, String id);

	public void layoutPage();

	public void reset();

	/**
	 * Places an image by view index, where addImageAt below takes a Point and setImageAt takes a
	 * plain index; all of them identify the target by mat key.
	 */
	public void addImage(ImageData image, String matKey, int viewIndex, String label);

	public void updateView();

	public AlbumPanel getController();

	public String getLabel();

	/**
	 * The drag methods match java.awt.dnd.DragSourceListener, so an implementation that also
	 * declares that interface satisfies it with these methods.
	 */
	public void dragDropEnd(DragSourceDropEvent e);

	public void dragEnter(DragSourceDragEvent e);

	public void dragExit(DragSourceEvent e);

	public void dragOver(DragSourceDragEvent e);

	public void dropActionChanged(DragSourceDragEvent e);

	/**
	 * This signature matches java.awt.dnd.DragGestureListener.
	 */
	public void dragGestureRecognized(DragGestureEvent e);

	/**
	 * Same signature as java.awt.Component.paint, as getBackground below matches
	 * Component.getBackground, so a Component subclass satisfies both through its inherited
	 * methods.
	 */
	public void paint(Graphics g);

	public void setTitle(String string);

	public void setIndex(int index);

	public void validateLayout();

	public void repaintAll();

	public void setColors(Map colors);

	/**
	 * Returns a page view, so callers should use the returned view for the given size rather than
	 * assume this one changed.
	 */
	public AlbumPageView resize(Dimension size, Dimension baseSize, boolean forceAutoSize);

	public void updateSubPanels(AlbumPageView av);

	public void setZoom(int zoom);
	
	public void addImageAt(ImageData image, Point loc, String matKey, String label);

	public void setImage(ImageData image, String matKey);

	public void setImageFlipped(ImageData image, String matKey, boolean flipped);

	public void setTextStyle(String id, CropSet crop);

	public void setItems(ArrayList items, ArrayList itemStyles);

	public void setValues(Object [] subviews);

	public void setAllLists(ArrayList items, ArrayList values, ArrayList styles,
			ArrayList seams, ArrayList mats);

	public void putImage(String ref, ImageData image);

	public Color getBackground();

	public void setChoices(Object [] subViews);

	public void addPage(String model, ImageData image, MatPage mat, String id,
			boolean top, boolean bottom);

	public void addPageWith(String model, ImageData image, MatPage seam, String id, ImageData indexImage);

	public void setOptions(Object [] subViews);

	public void setFlags(Object [] seams, boolean hasSpread, boolean hasLeft, boolean hasRight,
			boolean forceAutoSize);

	/**
	 * Takes the parameters of addPageWith together with the flags of setFlags, except for the
	 * seams array.
	 */
	public void addPageFull(String model, ImageData image, MatPage seam, String id, ImageData indexImage,
			boolean hasSpread, boolean hasLeft, boolean hasRight,
			boolean forceAutoSize);

	public void releaseCropSet(String key, ImageData image);

	public void clearAll();

	public void setImageAt(ImageData image, int index, String matKey);

	public void finish();

	public Map getStyles();

	public Map getLayers();

	public Map getProperties();

	public MatPage getPage();

	/**
	 * getAutoscrollInsets and autoscroll match java.awt.dnd.Autoscroll.
	 */
	public Insets getAutoscrollInsets();
	public void autoscroll(Point p);
	public void loadShapes(Map newShapes);
	public String getTitle();
	public Dimension getPageSize();
	public Dimension getBaseSize();
	public Map getShapes();
	public Map getSizeLabels();
	public Dimension getOffset();

	/**
	 * Written without public, but interface methods are implicitly public, so every implementation
	 * must still declare it public.
	 */
	void evictCachedImage(String location);

}
