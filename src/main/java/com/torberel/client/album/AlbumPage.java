package com.torberel.client.album;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Ellipse2D;
import java.awt.geom.GeneralPath;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.swing.JPanel;

/**
 * The AlbumPage Class is the super class for the pages of the album. 
 * This class contains the methods needed to load the shapes from their definitions as well as methods
 * for painting the shapes on the panel.
 */


public class AlbumPage extends JPanel {
	
	// a map of the shapes on the page
	protected Map			shapes = null;
	
	/**
	 * Shape key mapped to the raw "Width x Height" text from the definition, for example "3x2".
	 */
	protected Map			sizeLabels = null;
	// template size of album
	protected Dimension		baseSize = null;
	
	// name of the page
	protected String		title = null;
	
	// the offset of the rectangular area in the center that is true to the photo size.
	protected Dimension		offset = null;
	
	// page size 
	protected Dimension		preferredSize = null;
	
	/**
	 * Shape key mapped to a Double angle in degrees, read by applyRotation.
	 */
	protected Map			rotations = new HashMap();

	protected ArrayList		bordered = new ArrayList(4);
	
	/**
	 * Shape keys in the order loadShapes visited them. Rebuilt on every non-null load, emptied by a
	 * null one.
	 */
	protected ArrayList		keys = null;
	
	/**
	 * Percentage scale applied on top of the template scaling. 100x100 means unscaled.
	 */
	protected Dimension		referenceSize = null;
	
	/**
	 * main constructor for AlbumPage
	 * 
	 * @param shapes A map to a HashMap filled with shape definitions
	 * @param title String containing the name of the page
	 * @param offset Dimension containing the size of the offset for this page
	 */
	public AlbumPage(Map shapes, String title, Dimension size, Dimension offset, Dimension baseSize) {
		
		this.shapes = shapes;
		this.baseSize = baseSize;
		this.offset = offset;
		this.preferredSize = size;
		setPreferredSize(preferredSize);
		setBackground(Color.black);
		this.sizeLabels = new HashMap();
		referenceSize = new Dimension (100,100);
		
		setTitle(title);
		// load the shapes
		loadShapes(shapes);
	}
	
	
	public AlbumPage(Map shapes, String title, Dimension size, Dimension offset, Dimension baseSize, Dimension referenceSize) {
		
		this.shapes = shapes;
		this.baseSize = baseSize;
		this.offset = offset;
		this.preferredSize = size;
		setPreferredSize(preferredSize);
		setBackground(Color.black);
		this.sizeLabels = new HashMap();
		this.referenceSize = referenceSize;
		setTitle(title);
		// load the shapes
		loadShapes(shapes);	
			
	}
	
	
	/**
	 * Loads the rectangles from the shapes HashMap
	 * @param newShapes a Hash Map containing the shape definitions
	 */
	public void loadShapes(Map newShapes) {
		
		if (newShapes != null ) {
			
			this.sizeLabels.clear();
			Map shapes = new HashMap();
			// Scale in pixels per template unit, corrected by referenceSize as a percentage. An
			// 800 px page on an 8-unit template gives 100 px per unit at reference 100, and 50 px
			// per unit at reference 50.
			double baseWidth = preferredSize.getWidth() / baseSize.getWidth() * referenceSize.getWidth()/100;
			double baseHeight = preferredSize.getHeight()/ baseSize.getHeight() * referenceSize.getHeight()/100;
			
			double photoW = 0;		// width of photo to be placed
			double photoH = 0;		// height of photo  to be placed
			double photoX = 0; 		// x position of photo within shape
			double photoY = 0;			// y position of photo within shape
			double xPadding = 0;
			double yPadding = 0;
			// Shape positions are measured from the page centre plus the offset, and each shape is
			// centred on its point. On an 800 px wide page at 100 px per unit, OffsetX 1 and Width
			// 2 put the centre at 500 and the left edge at 400.
			double _x = preferredSize.getWidth()/2 + offset.getWidth(); 
			double _y = preferredSize.getHeight()/2 + offset.getHeight();
			
			keys = new ArrayList();
			String shapeType = null;
			Shape currShape = null;
			
			// Iterate over the defined shapes
			for ( Iterator iter = newShapes.entrySet().iterator(); iter.hasNext(); ) {
				
				Map.Entry mapEntry = (Map.Entry) iter.next();							// Get map entry for current shape
				Map shape 		 = (Map)(mapEntry.getValue());							// Retrieve subMap for current shape
				String width 	 = (String)(shape.get("Width"));						// Retrieve width of shape
				String height	 = (String)(shape.get("Height"));	
				sizeLabels.put(mapEntry.getKey(), width+"x"+height);			// Store shape with key and size label (e.g. sml - 3x2)
				keys.add(mapEntry.getKey());
				photoW = baseWidth * parseNumber(width);
				photoH = baseHeight * parseNumber(height);
				
				// Cal to create the Shape with the parameters needed and store the returned obj 'currShape'.
				currShape = createShape ( _x + baseWidth*parseNumber((String)shape.get("OffsetX")) - photoW/2 , _y + baseHeight*parseNumber((String)shape.get("OffsetY"))-photoH/2, photoW, photoH, (String)shape.get("Shape"), shape);
				
				// Retrieve bounds of the shape
				Rectangle2D currBounds = currShape.getBounds2D();
								
				// Add the shape in hashMap to be returned, key -> shapes[i], value -> shape object		
				shapes.put(mapEntry.getKey(), currShape);																			
				String rotation = (String)shape.get("Rotation");
					if (rotation != null) {
						try {
							rotations.put(mapEntry.getKey(), new Double(rotation));
						} catch (Exception e) {
							System.err.println( " ERROR TRYING TO READ ROTATION IN ALBUMMAT " + e  );
							e.printStackTrace();
						}
					}
					if ("true".equals((String)shape.get("DrawLayoutBorder"))) {
						this.bordered.add(mapEntry.getKey());
					}
					
				}
			
			
			// Replaces the map passed in with a new map of built shapes, keyed the same way.
			this.shapes = shapes;												// Since shapes are not empty, save values obtain in 'shapes'
			
		} else if ( shapes != null ) {	
			
			// Clean the shapes and sizeLabels Maps, allows for any form inheriting this object to
			// call super.loadShapes(null) and clear the mutable lists.
			
			shapes.clear();													// Clear current shapes Map
			keys.clear();
			// Here shapes is the field. A null argument clears the current shapes, keys and labels, but
			// leaves rotations and borders as they are.
			this.sizeLabels.clear();										// Clear the sizeLabels Map
			
		}
		
	}
	
	
	/*
	 * Function to parse numeric string into valid double value. First attempts to parse double, then tries to parse int direct. 
	 */
	public double parseNumber (String number) {
		
		// Non-finite values are never returned. Text such as "NaN" or "1e400" falls through to
		// Integer.parseInt, which throws NumberFormatException. Width, Height, OffsetX and OffsetY
		// must therefore all be present and numeric.
		double retValue = Double.valueOf (number).doubleValue();
		if ((Double.isNaN(retValue)) || (Double.isInfinite(retValue))) {
			retValue = Integer.parseInt (number);
		} 
		
		return retValue;
		
	}
	
	
	/**
	 * Sets the title of this AlbumPage 
	 * @param title
	 */
	public void setTitle(String title) {
		
		this.title = title;
	}
	
	/**
	 * Overrides the paint method of a standard JPanel. 
	 * Passes a Graphics2D object to drawShapes();
	 */
	public void paint(Graphics g) {
		super.paint(g);
		drawShapes((Graphics2D)g);
	}
	
	/**
	 * Draws the shapes onto the specified Graphics2D object
	 * @param g Graphics2D object that all the shapes should be drawn on to.
	 */
	public void drawShapes(Graphics2D g) {
		
		if (shapes != null ) {	
			Rectangle mBounds = null; 
			g.setColor(Color.white);
						
			for (Iterator iter = shapes.values().iterator(); iter.hasNext(); ) {
										
				Shape shape = (Shape) iter.next();
				g.fill(shape);
								
			}
		
		}
		
	}
	
	/**
	 * Takes the coordinates and size of the shape to be created and the sub Map of the shape with specific parameters,
	 * constructs the shape and returns it. A custom shape is copied from the path stored under "File",
	 * scaled to the given size and moved by the given position.
	 * 
	 * @param _x X coord	
	 * @param _y Y coord
	 * @param _w	width
	 * @param _h	height
	 * @param shapeType		shape type
	 * @return The new shape that was constructed, or null if the shape type is unknown
	 */
	protected Shape createShape (double _x, double _y, double _w, double _h, String shapeType, Map shapeInfo) {
		
		// If shape is custom, copy the stored path and transform before returning the GeneralPath
		if (shapeType.equalsIgnoreCase("Custom"))  {
			Shape gp = new GeneralPath((Shape)(shapeInfo.get("File")));
			Rectangle2D bounds = ((GeneralPath)gp).getBounds2D();
			
			AffineTransform trans =  new AffineTransform();
			// Scales the stored path's bounds to the requested size. Bounds of 20x40 drawn at
			// 100x100 give factors 5 and 2.5.
			trans.scale( _w/(bounds.getWidth()), _h/(bounds.getHeight()) );
			((GeneralPath)gp).transform(trans);
			
			AffineTransform trans2 =  new AffineTransform();
			trans2.translate( _x - bounds.getX()*_w/bounds.getWidth(), _y - bounds.getY()*_h/bounds.getHeight() );
			((GeneralPath)gp).transform(trans2);			

			return gp;
	
		}
		
		// These names are case-sensitive, unlike "Custom". An unknown type returns null, which
		// loadShapes dereferences at once, so every definition needs a known Shape value.
		if ((shapeType.equals("Rectangle")) || (shapeType.equals("Square"))) {
			return new Rectangle2D.Double(_x, _y, _w, _h);
		} else if ((shapeType.equals("Ellipse")) || (shapeType.equals("Circle")) || (shapeType.equals("Oval"))) {
			return new Ellipse2D.Double(_x, _y, _w, _h);
		}
		
		return null;
		
	}
	
	/**
	 * Returns the title of the page
	 * @return title
	 */
	public String getTitle() {
		return title;
	}
	
	public Dimension getPageSize () {
		return this.preferredSize;
	}
	
	public Dimension getBaseSize () {
		return this.baseSize;
	}
	
	/**
	 * Empty hook. The slide show calls it after drawing each page view.
	 */
	public void initialize() {
		
	}

	public Map getShapes() {
		return shapes;
	}

	public Map getSizeLabels() {
		return sizeLabels;
	}

	public Dimension getOffset() {
		return offset;
	}
	
	/**
	 * 
	 * @param uid
	 * @param rect
	 * @param g2d
	 * @return working copy of the transform before rotation is applied as specified.
	 */
	protected AffineTransform applyRotation(String uid, Rectangle rect, final Graphics2D g2d) {
		// Returns null when the shape has no rotation. Otherwise it rotates about the centre of
		// rect and returns the earlier transform, which the caller restores.
		if (!this.rotations.containsKey(uid)) return null;
		final double radians = Math.toRadians((Double)this.rotations.get(uid));
		final double x = rect.x + rect.getWidth()/2;
		final double y = rect.y + rect.getHeight()/2;
		AffineTransform backup = g2d.getTransform();
		g2d.rotate(radians, x, y);		
		return backup;
	}

}
