/*
 * Keeps one crop of an image as a rectangle in fractions (0.0–1.0) of the image width and height,
 * together with an id, type, parent id, order number, rotation and two flags, and turns it into
 * pixel rectangles, rotated outlines, print layouts and cropped BufferedImages. Rotation is held
 * in units where value*100 is degrees, so 0.35 is 35 degrees, and each rotated calculation
 * converts it with Math.toRadians(rotation*100). In toPercentLayout and cropImage, TYPE_CROP picks
 * computeCoverRect, which folds the aspect to 1 or more, and other types pick computeFitRect,
 * which folds it to 1 or less; fitAspect sends only TYPE_ALBUM to the fit variant. The sizing
 * methods replace or mutate the shared cropRect, so their order matters: fitToSize resizes first
 * and then hands fitAspect a basis read from the resized rectangle. Crop sets round-trip through a
 * space-separated string and two XML element layouts, and registered listeners receive text
 * through notifyListeners.
 */
package com.torberel.utils;

import com.torberel.client.ImageMain;
import com.torberel.client.PrintPackage;

import java.awt.Dimension;
import java.awt.Polygon;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.awt.image.AffineTransformOp;
import java.awt.image.BufferedImage;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * A single crop of an image. Each crop is completely defined by its own id,
 * its rectangle (as fractions of the image size), its type, rotation and order number.
 */

public class CropSet {
	/**
	 * INTERFACE CropSetSavedNotify - callback for anyone who wants to be told when a
	 * 		crop set has been saved.  Anyone can register on these notifies.
	 */
	public interface CropSetSavedNotify {
		/**
		 * Receives the given text together with the crop set that sent it; notifyListeners calls
		 * it once per registration.
		 */
		void setTextStyle(String text, CropSet cs);
	}
	
	
	//  CONSTANTS:
	public static final int TYPE_CROP = 1;	  //album, batch, crop
	/**
	 * Together with TYPE_CROP, these effect types choose cover versus fit geometry and how
	 * fitAspect folds the requested aspect ratio.
	 */
	public static final int TYPE_ALBUM = 2;
	public static final int TYPE_BATCH = 3;
	public static final int TYPE_WEB = 4;
	
	/**
	 * Labels chosen by toString, which compares them against parentId rather than type; MASK_CROP
	 * is also the fallback for any parent id without a case.
	 */
	public static final int MASK_CROP = 1;
    public static final int MASK_ALBUM = 2;
    public static final int MASK_BATCH = 3;
	public static final int MASK_WEB = 4;
	public static final int MASK_COMP = 5;
	
	
	public static final double UNIT_ZOOM = 1.0;
	public static final double MAX_ZOOM = 1.25;
	
	public static final int DEFAULT_TYPE = TYPE_CROP;
	/**
	 * Sentinel for an unset id or order number; any negative cropSetId makes getCropSetId generate
	 * a fresh one on first read.
	 */
	public static final int NO_VALUE = -1;
	public static final double NO_ROTATION = 0.0;
	
    /**
     * Child element names used by toXmlNode, fromXmlNode and fromElement; the template methods use
     * their own fixed names instead.
     */
    public static final String XML_CROP_SET_TYPE    = "crop-set-type";
	public static final String XML_CROP_SET_ID      = "crop-set-id";
    public static final String XML_CROP_SET_IMAGE_SIZE_ID      = "crop-set-image-size-id";
	public static final String XML_CROP_SET_ROTATION      = "crop-set-rotation";
	public static final String XML_CROP_SET         = "crop-set";
	// The rectangle values are encoded as fractional values of the printable area.
	public static final String XML_CROP_SET_X0      = "crop-set-x0";
	public static final String XML_CROP_SET_Y0      = "crop-set-y0";
	public static final String XML_CROP_SET_WIDTH   = "crop-set-width";
	public static final String XML_CROP_SET_HEIGHT  = "crop-set-height";
	public static final String XML_CROP_SET_PARENT  = "crop-set-parent";
	public static final String XML_ORDER_NUMBER = "order-number";
	public static final String XML_RESOLUTION_CHECKED = "resolution-checked";
    
	/**
	 * Limits in the same units as rotation, so ±0.35 means ±35 degrees; canRotateForward and
	 * canRotateBackward test them strictly, while rotateBy allows up to 0.01 beyond.
	 */
	private static final double MIN_ROTATION = -0.35;
	private static final double MAX_ROTATION = 0.35;
	
	
	//  PRIVATE DATA MEMBERS:
	private long cropSetId = NO_VALUE;		// Unique crop set identifier.  -1 means that
											// a unique ID is generated dynamically.
	private int parentId = NO_VALUE;		// Id of the cropset for nested crop sets.
	private int orderNumber = NO_VALUE;		// order number of cropset 
	private Rectangle2D cropRect = null;	// the cropping mask values 0.0 - 1.0
	/**
	 * Stored so that rotation*100 is the angle in degrees; 0.05 is 5 degrees, and with y pointing
	 * down a positive value turns the outline clockwise.
	 */
	private double rotation = NO_ROTATION;
	/**
	 * TYPE_CROP selects cover geometry in toPercentLayout and cropImage; any other value,
	 * including the -1 fromElement uses for a missing type, selects fit geometry there.
	 */
	private int type = DEFAULT_TYPE;		// what's the effect type of this crop?? crop, album, batch, etc.
    /**
     * Both flags are copied by copyWithBounds but left out of serialize and both XML writers, so
     * they are not kept across a string or XML round trip.
     */
    private boolean resolutionChecked = false;
    private boolean locked = false;
    /**
     * Key handed to the project's getSizeLayout by hasImage and getImage; null means no layout is
     * linked.
     */
    private String imageSizeId = null;
    private String storageKey = null;		// storage key of the image this crop set belongs to
	
    /* 
     * Constructor(s).
     */
    public CropSet( Rectangle2D rectangle, int type, int parentId ) {
        // Delegates with NO_VALUE as the order number, so the crop gets a freshly generated id and
        // no rotation.
        this( rectangle, type, parentId, NO_VALUE );
    }
    /**
     * Generates a new id through generateId, so each crop built this way advances the shared
     * counter; rotation starts at NO_ROTATION.
     */
    public CropSet( Rectangle2D rectangle, int type, int parentId, int orderNumber ) {
        this(generateId(), rectangle, type, parentId, NO_ROTATION, orderNumber);
    }
    /**
     * The rectangle is stored by reference, so later setFrame calls through rotateBy also change
     * the caller's object; a negative id is kept here and only replaced when getCropSetId is first
     * called.
     */
    public CropSet(long id, Rectangle2D rectangle, int type, int parentId, double rotation, int orderNumber) {
        this.parentId = parentId;
        this.rotation = rotation;
        this.orderNumber = orderNumber;
        setCropSetId( id );
        setCropRect( rectangle );
        setType( type );
    }
	
	
	//  DATA OBSERVABLE AND NOTIFYING METHODS: for listening to the save and saveall events.
	private List listeners = new ArrayList();
   	/**
   	 * Duplicates are allowed, so a listener added twice is notified twice for each call to
   	 * notifyListeners.
   	 */
   	public void addListener( CropSetSavedNotify l ) {
		listeners.add( l );
	}
   	/**
   	 * Removes only the first matching registration, as ArrayList.remove(Object) does.
   	 */
   	public void removeListener( CropSetSavedNotify l ) {
		listeners.remove( l );
	}
	/**
	 * Calls listeners in registration order on the caller's thread; adding or removing a listener
	 * from inside setTextStyle makes the fail-fast iterator throw ConcurrentModificationException.
	 */
	public void notifyListeners(String text) {
		Iterator it = listeners.iterator();
		while(it.hasNext()) {
			CropSetSavedNotify l = (CropSetSavedNotify)it.next();
			l.setTextStyle(text, this);
		}
	}
	
	
	/**
	 * Sets the id as given; a negative value defers generation to the next getCropSetId call.
	 */
	public void setCropSetId(long id) {
		cropSetId = id;
	}
	
	
	/**
	 * Generate a crops set id that's unique AND before the next generation.
	 */
	private static long nextId = 0;
	/**
	 * Concatenates the pre-incremented static counter and the current milliseconds as decimal text
	 * and parses the result, e.g. a counter reaching 12 at 5000 ms gives 125000; the counter is
	 * shared by all instances and starts at 1. Long.parseLong throws NumberFormatException once
	 * the combined digits exceed the long range.
	 */
	public static long generateId() {
		return Long.parseLong(""+(++nextId)+""+System.currentTimeMillis());
	}
	/**
	 * getCropSetId() - Get this cropsets unique, probably timestamped long integer identifier.
	 * 					If no id has been set yet, one is generated.
	 */
	public long getCropSetId() {
		// Generates and stores an id the first time it is read while negative, so serialize and
		// the XML writers can assign an id as a side effect.
		if(cropSetId < 0)
			cropSetId = generateId();
		return cropSetId;
	}
	/**
	 * Returns the text "null" when unset, which toXmlNode then writes as the element value.
	 */
	public String getImageSizeId() {
		return (imageSizeId == null) ? "null" : imageSizeId;
	}
	
	/**
	 * jitterId - A function to make a new crop id from an existing one.
	 */
	public void jitterId() {	
		// Subtracts a random whole number from 0 to 999998, because Math.random() stays below 1,
		// so the new id is at most the old one; a small id can turn negative, which makes
		// getCropSetId replace it.
		cropSetId -= (int)(Math.random()*999999);
	}
	/**
	 * Replaces the id with the current milliseconds, without the counter prefix generateId adds.
	 */
	public void resetIdToTime() {
		cropSetId = System.currentTimeMillis();
	}
	
	
	/**
	 * Accepts any int; values other than the TYPE_ constants take the non-crop branches of the
	 * geometry methods.
	 */
	public void setType( int type ) {
		this.type = type;
	}
    
    public int getType() {
		return type;
    }
	
	public int getOrderNumber() {
		return orderNumber;
	}
	public void setOrderNumber(int i) {
		orderNumber = i;
	}
	
	/**
	 * Pixel aspect of the crop: image width times width fraction over image height times height
	 * fraction, e.g. a 0.5 by 0.5 crop of 4000x3000 gives 2000/1500 = 1.333. Needs a non-null
	 * cropRect and a non-zero height.
	 */
	public double computeAspectRatio( Dimension d ) {
		double aspect = d.getWidth()*cropRect.getWidth()/(d.getHeight()*cropRect.getHeight());
		return aspect;
	}
	
	/**
	 * getRotation() - rotational value of the image of this cropset.
	 */
	public double getRotation() {
		return rotation;
	}
	/**
	 * Shows rotation*100 as whole degrees with a degree sign; rotation 0.123 gives 12.3 and prints
	 * "12°".
	 */
	public String getRotationText() {
		DecimalFormat nf = new DecimalFormat("0");
		double rot = rotation*100.0;
		// Avoid displaying a negative zero.
		if(rot < 0 && rot > -0.5)
			rot = 0;
		return nf.format(rot)+"\u00B0";
	}
	/**
	 * Rejects the step when the result would pass MAX_ROTATION by more than 0.01 in either
	 * direction, e.g. 0.30+0.05 passes but 0.35+0.05 is ignored. Otherwise the rotation is applied
	 * first, keepInBounds moves the crop in pixels of rotDim and may step rotation back by 0.01,
	 * and the result is written into the existing cropRect object, so copies sharing it change
	 * too.
	 */
	public void rotateBy(double delt, Dimension rotDim) {
		if(Math.abs(rotation+delt) > MAX_ROTATION+0.01)
			return;
		rotation += delt;
		
		Rectangle2D rect = new Rectangle2D.Double(cropRect.getX()*rotDim.getWidth(),cropRect.getY()*rotDim.getHeight(),cropRect.getWidth()*rotDim.getWidth(),cropRect.getHeight()*rotDim.getHeight());
		rect = keepInBounds(rect, rotation, rotDim);
		this.cropRect.setFrame(rect.getX()/rotDim.getWidth(),rect.getY()/rotDim.getHeight(),rect.getWidth()/rotDim.getWidth(),rect.getHeight()/rotDim.getHeight());
	}
    public void setRotation(double r) {
		rotation = r;
    }
	public boolean isRotated() {
		// Rotations under 0.0005 in magnitude, that is under 0.05 degrees, count as none, so the
		// unrotated paths run for them.
		if(Math.abs(rotation) < 0.0005)
			return false;
		else
			return true;
	}
  	/**
  	 * Strictly below MAX_ROTATION, so at exactly 0.35 forward rotation is reported as unavailable.
  	 */
  	public boolean canRotateForward() {
		return (rotation < MAX_ROTATION) ? true : false;
    }
	public boolean canRotateBackward() {
		
		return (rotation > MIN_ROTATION) ? true : false;
    }
  
	/**
    * setCropRect() - set the crop rectangle, given as fractions (0.0 - 1.0) of the image size.
    */
	public void setCropRect(Rectangle2D rect) {
		// Stores the reference as is; fromElement passes null here when a coordinate is missing.
		this.cropRect = rect;
	}
  
	
	public int getParentId() {
		return parentId;
	}
  
	
	/**
	* function setResolutionChecked() 		- sets the flag to inform the program if the user has been 
	* 											warned about the cropsets resolution.
	* function isResolutionChecked() 		- returns the flag telling if the user has been 
	* 										  warned about the cropsets resolution.
	*/
	public boolean isResolutionChecked() {
		return resolutionChecked;
	}
	/**
	 * True only when an image size id is set, a project is open and the project returns a layout
	 * for that id.
	 */
	public boolean hasImage() {
		if(imageSizeId == null || ImageMain.instance.getProject() == null)
			return false;
		else
			return ImageMain.instance.getProject().getSizeLayout(imageSizeId) != null;
	}
	/**
	 * Returns null when no image size id is set; otherwise it returns whatever the current
	 * project's getSizeLayout gives for that id, which may itself be null.
	 */
	public PrintPackage getImage() {
		if(imageSizeId != null)
			return ImageMain.instance.getProject().getSizeLayout(imageSizeId);
		else
			return null;
	}
	
	public void setResolutionChecked(boolean b) {
		resolutionChecked = b;
	}
    public boolean isLocked() {
		return locked;
    }
    public void setLocked(boolean b) {
		locked = b;
    }
  	/**
  	 * function setImageSizeId() - Store the imageSizeId to allow census and matching to the image the
	 *								crop should be made with.
	 */
	public void setStorageKey(String key) {
		storageKey = key;
	}
	/**
	 * Changes what hasImage and getImage look up in the project.
	 */
	public void setImageSizeId(String id) {
		imageSizeId = id;
	}
	public void setParentId(int id) {
		parentId = id;
	}
  
	
	/**
	 * Labels by parentId, not type; parent id 2 gives "Album Mask", while 1, -1 or any value
	 * without a case falls to "Crop Mask".
	 */
	public String toString() {
		switch (parentId)
		{
			case MASK_ALBUM:
				return "Album Mask";
			case MASK_BATCH:
				return "Batch Mask";
			case MASK_WEB:
				return "Web Mask";
			case MASK_COMP:
				return "Comp Mask";
			default:
			case MASK_CROP:
				return "Crop Mask";
		}
	}
	
  
	// The crop rectangle in pixels of the given image size.
	// Used for printing and zoom/view of image.
	public Rectangle2D toPixelRect(Dimension imageSize) {
		// Scales each fraction by the matching image side, e.g. (0.1, 0.2, 0.5, 0.5) on 4000x3000
		// gives (400, 600, 2000, 1500).
		return new Rectangle2D.Double(cropRect.getX()*imageSize.getWidth(),cropRect.getY()*imageSize.getHeight(),cropRect.getWidth()*imageSize.getWidth(),cropRect.getHeight()*imageSize.getHeight());
	}
  
	
	public static Rectangle2D toUnitRect(Rectangle2D rect, Dimension imageSize) {
		// Inverse of toPixelRect: divides by the image sides, so (400, 600, 2000, 1500) on
		// 4000x3000 gives back (0.1, 0.2, 0.5, 0.5).
		return new Rectangle2D.Double(rect.getX()/imageSize.getWidth(),rect.getY()/imageSize.getHeight(),rect.getWidth()/imageSize.getWidth(),rect.getHeight()/imageSize.getHeight());
	}
	
  
	// The crop size in pixels of the given image size.
	public Dimension toPixelSize(Dimension imageDim) {
		// The casts truncate toward zero, so a 0.333 width on a 1000-pixel image gives 333.
		return new Dimension((int)(cropRect.getWidth()*imageDim.getWidth()) ,(int)(cropRect.getHeight()*imageDim.getHeight()));
	}
	/**
	* function getCropRect() - get the crop set's rectangular cropping area.
	* function getCropWidth() - get the crop set's width as a fraction of the image width.
	* function getCropHeight() - get the crop set's height as a fraction of the image height.
	* function getCropX() - get the starting x position of the crop as a fraction of the image width.
	* function getCropY() - get the starting y position of the crop as a fraction of the image height.
	*/
	public Rectangle2D getCropRect() {
		// Returns the stored object itself, so changes made through it reach this crop set and any
		// copy that shares it.
		return cropRect;
	}
  	
	public double getCropHeight() {
		return cropRect.getHeight();
	}
	
	public double getCropWidth() {
		return cropRect.getWidth();
	}
	
	public double getCropX() {
		return cropRect.getX();
	}
	
	
	public double getCropY() {
		return cropRect.getY();
	}

	
	/* 
	* function toPercentLayout() - center, alignment and scale of the crop, all in percent.
	*/
	public double [] toPercentLayout(Dimension imageSize, double over)
	{
		// over is the target aspect ratio handed to the cover or fit calculation; cropRect itself
		// is not changed.
		Rectangle2D centerRect = null;
		if(getType() == TYPE_CROP)
		{
			centerRect = computeCoverRect(cropRect, over, imageSize);
		}
		else
		{
			centerRect = computeFitRect(cropRect, over, imageSize);
		}

		// For a rotated crop the rectangle is moved into the frame of the rotated image, and
		// imageSize is replaced by that image's bounding size so the conversion below uses the
		// same frame.
		if(isRotated())
		{
			centerRect = rotateRectangle(imageSize, centerRect, getRotation());
			imageSize = getRotatedDimension(imageSize, getRotation());
		}

		// do it all over again after I adjust the cover rect
		Rectangle2D newRect = new Rectangle2D.Double(
							centerRect.getX()*imageSize.getWidth(),
							centerRect.getY()*imageSize.getHeight(), 
							centerRect.getWidth()*imageSize.getWidth(), 
							centerRect.getHeight()*imageSize.getHeight());			
		
		
		// Scaling to pixels and back cancels, so the center percent equals the unit center, e.g.
		// centerRect (0.25, 0.1, 0.5, 0.8) gives 50 and 50.
		double centerX = newRect.getX() + newRect.getWidth()/2;
		double centerY = newRect.getY() + newRect.getHeight()/2;
		
		// Six values in order: center x and y, a fixed alignment of 50 and 50, then width and
		// height, all in percent; the example above yields [50, 50, 50, 50, 50, 80].
		return new double[] 
		{
			centerX/imageSize.getWidth()*100,
			centerY/imageSize.getHeight()*100,
			0.5*100,
			0.5*100,
			centerRect.getWidth()*100,
			centerRect.getHeight()*100
		};
	}
  
	
	public void fitToSize(Dimension imageSize, Dimension printDim) {

		// sizes captures the image size before printDim is reoriented, and aspect is the current
		// crop's pixel aspect, which the resize below keeps.
		double [] sizes = {imageSize.getWidth(), imageSize.getHeight()};
			
	    double aspect = computeAspectRatio(imageSize);
	
	   	// TYPE_CROP turns printDim landscape with the long side as width; one side is set to the
	   	// print size in pixels and the other follows the crop aspect. Example: 4000x3000 image,
	   	// 0.5 by 0.5 crop (aspect 1.333), print 600x400: 1.5 > 1.333, so width 600/4000 = 0.15 and
	   	// height 600/1.333/3000 = 0.15.
	   	if(getType() == TYPE_CROP) {
			printDim = new Dimension( Math.max(printDim.width, printDim.height), Math.min(printDim.height, printDim.width));
			double newW = printDim.getWidth();	
			double newH = printDim.getHeight();
			double printAspect = printDim.getWidth()/printDim.getHeight();
		
	
			if(printAspect > aspect) {
				newW = printDim.getWidth()/imageSize.getWidth();
				newH = printDim.getWidth()/aspect/imageSize.getHeight();
			}
			else {
				newH = printDim.getHeight()/imageSize.getHeight();
				newW = printDim.getHeight()*aspect/imageSize.getWidth();
			}
			
		
	  		// The resized rectangle keeps the old crop's center.
	  		Rectangle2D rect = getCropRect();
	    		double newX = rect.getMinX() + (rect.getWidth()/2) - (newW/2);
	  		double newY = rect.getMinY() + (rect.getHeight()/2) - (newH/2);
	   		setCropRect(new Rectangle2D.Double(newX, newY, newW, newH));
		}
	    	else {
	   		// Other types turn printDim portrait and mirror the choice: when the print is narrower
	   		// than the crop, the print height drives the size.
	   		printDim = new Dimension( Math.min(printDim.width, printDim.height), Math.max(printDim.height, printDim.width));	
	     		double newW = printDim.getWidth();
	      	double newH = printDim.getHeight();
			double printAspect = printDim.getWidth()/printDim.getHeight();
			
			if(printAspect < aspect) {
				newH = printDim.getHeight()/imageSize.getHeight();
				newW = printDim.getHeight()*aspect/imageSize.getWidth();
			}
			else {
				newW = printDim.getWidth()/imageSize.getWidth();
				newH = printDim.getWidth()/aspect/imageSize.getHeight();
			}
	
			Rectangle2D rect = getCropRect();
	     	double newX = rect.getMinX() + (rect.getWidth()/2) - (newW/2);
			double newY = rect.getMinY() + (rect.getHeight()/2) - (newH/2);
	     		setCropRect(new Rectangle2D.Double(newX, newY, newW, newH));
	 	}
	
		// getScaleBasis runs after the resize above, so fitAspect receives the resized limiting
		// side as its scale and re-centers on the same center.
		fitAspect( aspect, getScaleBasis(imageSize), sizes, this, false);

	  }
	  
	  
	/**
	 * Returns the crop's limiting side relative to the image: the width fraction when the crop is
	 * wider in aspect than the image, else the height fraction. Example: a 4000x3000 image (1.333)
	 * and a 0.5 by 0.25 crop (2000/750 = 2.667) return 0.5.
	 */
	public double getScaleBasis(Dimension imageSize) {
	    double newBaseSize = -1;
	    double imageAspectRatio = imageSize.getWidth()/imageSize.getHeight();
	    double cropAspectRatio = computeAspectRatio(imageSize);
	   	
	    if(imageAspectRatio < cropAspectRatio) {
			newBaseSize = getCropRect().getWidth();
	    }
	    else {
	   		newBaseSize = getCropRect().getHeight();
	    }
	    
	    return newBaseSize;
	}
  
  
	/**
	 * Reshapes the crop to pixel aspect aRt around its current center: for aRt above 1 it keeps
	 * the pixel height and sets the width to height*aRt, otherwise it keeps the pixel width.
	 * Example: 4000x3000 image, 0.5 by 0.5 crop, aRt 1.5: base 0.5/1.333 = 0.375, width 0.5625 and
	 * height 0.5, i.e. 2250x1500 pixels.
	 */
	public void adjustForSize(double aRt, double[] sizes, Dimension imageSize) {
	    double newBaseSize = -1;
	    double cropAspectRatio = computeAspectRatio(imageSize);
	
	    double base;
	    // The sizes factors cancel: base is the crop's pixel height divided by the image width for
	    // aRt above 1, and its pixel width divided by the image height otherwise.
	    if(aRt > 1){
	     base = sizes[0]*getCropRect().getWidth()/cropAspectRatio/sizes[0];
			}
	    else{
	     base = sizes[1]*getCropRect().getHeight()*cropAspectRatio/sizes[1];
			}

	    double nw,nh;
	    if(aRt > 1){
	     nw = sizes[0]*base*aRt/sizes[0];
	     nh = sizes[0]*base/sizes[1];
			}
	    else{
	     nw = sizes[1]*base/sizes[0];
	     nh = sizes[1]*base/aRt/sizes[1];
			}
	
		
	    Rectangle2D rect = getCropRect();
	    double newX = rect.getMinX() + (rect.getWidth()/2) - (nw/2);
	    double newY = rect.getMinY() + (rect.getHeight()/2) - (nh/2);
	    if(getType() == TYPE_ALBUM) {
			setCropRect(new Rectangle2D.Double(newX, newY, nw,nh));
	    }
	    else {
			setCropRect(new Rectangle2D.Double(newX, newY, nw,nh));
	    }
	}
   
  
   
	/**
	 * Sets c's rectangle to pixel aspect aRt with one side equal to over as a fraction of the
	 * image, placed at the image center when isPrint is true or at the crop's current center
	 * otherwise, then kept inside the image.
	 */
	public static void fitAspect(double aRt, double over, double[] sizes, CropSet c, boolean isPrint) {
		double alignX= 1;
		double alignY= 1;
		double ar = sizes[0]/sizes[1];
		// the layout choice below compares against the aspect ratio as passed in
		double requestedAspect = aRt;

		// Folds the aspect by type: TYPE_CROP to 1 or more, TYPE_ALBUM to 1 or less, TYPE_BATCH to
		// exactly 1 (1/1 is integer division giving 1); TYPE_WEB or any other type keeps it as
		// given.
		switch(c.getType())
		{
			case TYPE_CROP:
		        if (aRt < 1) {
		            aRt = 1 / aRt;
		          
		        }
			break;
			case TYPE_ALBUM:
				if (aRt > 1) {
					aRt = 1 / aRt;
				}
			break;
			case TYPE_BATCH:
				aRt=1/1;
			break;
		}

		double h,w;
		// over becomes the width fraction when the image is narrower than the requested aspect,
		// else the height fraction, and the other side follows the folded aRt. Example: 4000x3000
		// (1.333), TYPE_CROP, aRt 1.5, over 0.8: width 0.8 and height 4000/1.5*0.8/3000 = 0.711,
		// i.e. 3200x2133 pixels.
		if(ar < requestedAspect) {
		    w = sizes[0]*over/sizes[0];
		    h = sizes[0]/aRt*over/sizes[1];
		}
		else {
		    h = sizes[1]*over/sizes[1];
		    w = sizes[1]*aRt*over/sizes[0];
		}

		double newX = -1.0;
		double newY = -1.0;
		
		
		if(isPrint) {
		  newX = 0.5 - w/2;
		  newY = 0.5 - h/2;
		}
		else {
		  Rectangle2D rect = c.getCropRect();
		  newX = rect.getMinX() + (rect.getWidth()/2) - (w/2);
		  newY = rect.getMinY() + (rect.getHeight()/2) - (h/2);
		}
			
				
		// For a rotated crop the rotated bounding box of the pixel rectangle is measured; if it is
		// wider or taller than the image, both sides are scaled by one factor so the box fits the
		// limiting side, e.g. a box 1.25 times the image height is scaled by 0.8 when the image is
		// relatively wider.
		if(c.isRotated()) {
			Rectangle2D baseRect = new Rectangle2D.Double(0, 0, w*sizes[0], h*sizes[1]);
			double[] sizez = getRotatedSize(baseRect, c.getRotation());
			if(sizez[0] > sizes[0] || sizez[1] > sizes[1]) {	// NEED TO RESCALE THE CROPRECT
				double sa = sizez[0]/sizez[1];
				double ia = sizes[0]/sizes[1];
				double scale = 1.0;
				if(ia > sa) {
					scale = sizes[1]/sizez[1];
				}
				else {
					scale = sizes[0]/sizez[0];
				}
				w = (baseRect.getWidth()*scale)/sizes[0];
				h = (baseRect.getHeight()*scale)/sizes[1];
			}

			// Placement is repeated after any rescale so the shrunken rectangle is centered again
			// on the same point.
			if(isPrint) {
			  newX = 0.5 - w/2;
			  newY = 0.5 - h/2;
			}
			else {
			  Rectangle2D rect = c.getCropRect();
			  newX = rect.getMinX() + (rect.getWidth()/2) - (w/2);
			  newY = rect.getMinY() + (rect.getHeight()/2) - (h/2);
			}

			// baseRect is passed as both the rectangle and the fallback, so clampRotatedToBounds
			// can only move it before the result is converted back to fractions.
			baseRect.setFrame(newX*sizes[0], newY*sizes[1], w*sizes[0], h*sizes[1]);
			Rectangle2D newRect = clampRotatedToBounds(baseRect, baseRect, c.getRotation(), sizes);
			w = newRect.getWidth()/sizes[0];
			h = newRect.getHeight()/sizes[1];
			newX = newRect.getX()/sizes[0];
			newY = newRect.getY()/sizes[1];
			
			
			c.setCropRect(new Rectangle2D.Double(newX, newY, w, h));
		}
		else {
			// Unrotated crops finish in the fit or cover calculation with the folded aspect; the
			// image size is truncated to int for the Dimension.
			if(c.getType() == TYPE_ALBUM) {
				c.setCropRect(computeFitRect(new Rectangle2D.Double(newX, newY, w, h), aRt, new Dimension((int)sizes[0], (int)sizes[1])));
			}
			else {
				Rectangle2D rect = new Rectangle2D.Double(newX, newY, w, h);
				c.setCropRect(computeCoverRect(rect, aRt, new Dimension((int)sizes[0], (int)sizes[1])));
			}
		}
	}
  
  
	/**
	 * Same steps and sizes as fitAspect; only the unrotated end differs, using
	 * computeFitRectChecked and computeCoverRectChecked, which compare in full double precision
	 * and test the second overflow only after the first one fired.
	 */
	public static void fitAspectAlternate(double aRt, double over, double[] sizes, CropSet c, boolean isPrint) {
		double alignX= 1;
		double alignY= 1;
		double ar = sizes[0]/sizes[1];
		// the layout choice below compares against the aspect ratio as passed in
		double requestedAspect = aRt;

		switch(c.getType())
		{
			case TYPE_CROP:
		        if (aRt < 1) {
		            aRt = 1 / aRt;
		          
		        }
			break;
			case TYPE_ALBUM:
				if (aRt > 1) {
					aRt = 1 / aRt;
				}
			break;
			case TYPE_BATCH:
				aRt=1/1;
			break;
		}

		double h,w;
		if(ar < requestedAspect) {
		    w = sizes[0]*over/sizes[0];
		    h = sizes[0]/aRt*over/sizes[1];
		}
		else {
		    h = sizes[1]*over/sizes[1];
		    w = sizes[1]*aRt*over/sizes[0];
		}

		double newX = -1.0;
		double newY = -1.0;
		
		
		if(isPrint) {
		  newX = 0.5 - w/2;
		  newY = 0.5 - h/2;
		}
		else {
		  Rectangle2D rect = c.getCropRect();
		  newX = rect.getMinX() + (rect.getWidth()/2) - (w/2);
		  newY = rect.getMinY() + (rect.getHeight()/2) - (h/2);
		}
			
				
		if(c.isRotated()) {
			Rectangle2D baseRect = new Rectangle2D.Double(0, 0, w*sizes[0], h*sizes[1]);
			double[] sizez = getRotatedSize(baseRect, c.getRotation());
			if(sizez[0] > sizes[0] || sizez[1] > sizes[1]) {	// NEED TO RESCALE THE CROPRECT
				double sa = sizez[0]/sizez[1];
				double ia = sizes[0]/sizes[1];
				double scale = 1.0;
				if(ia > sa) {
					scale = sizes[1]/sizez[1];
				}
				else {
					scale = sizes[0]/sizez[0];
				}
				w = (baseRect.getWidth()*scale)/sizes[0];
				h = (baseRect.getHeight()*scale)/sizes[1];
			}

			if(isPrint) {
			  newX = 0.5 - w/2;
			  newY = 0.5 - h/2;
			}
			else {
			  Rectangle2D rect = c.getCropRect();
			  newX = rect.getMinX() + (rect.getWidth()/2) - (w/2);
			  newY = rect.getMinY() + (rect.getHeight()/2) - (h/2);
			}

			baseRect.setFrame(newX*sizes[0], newY*sizes[1], w*sizes[0], h*sizes[1]);
			Rectangle2D newRect = clampRotatedToBounds(baseRect, baseRect, c.getRotation(), sizes);
			w = newRect.getWidth()/sizes[0];
			h = newRect.getHeight()/sizes[1];
			newX = newRect.getX()/sizes[0];
			newY = newRect.getY()/sizes[1];
			
			
			c.setCropRect(new Rectangle2D.Double(newX, newY, w, h));
		}
		else {
			if(c.getType() == TYPE_ALBUM) {
				c.setCropRect(computeFitRectChecked(new Rectangle2D.Double(newX, newY, w, h), aRt, new Dimension((int)sizes[0], (int)sizes[1])));
			}
			else {
				c.setCropRect(computeCoverRectChecked(new Rectangle2D.Double(newX, newY, w, h), aRt, new Dimension((int)sizes[0], (int)sizes[1])));
			}
		}
	}


	/**
	 * Outline of the crop in pixels of imageDim, turned by the crop's rotation about its own
	 * center.
	 */
	public Polygon toPolygon(Dimension imageDim) {
		return rotatedPolygon(this.toPixelRect(imageDim), getRotation());
	}

	
	/**
	 * Rotates the four corners about the rectangle's center by r*100 degrees with the standard
	 * rotation matrix and truncates to int; with y pointing down a positive r turns the outline
	 * clockwise. Before rotation the corners run (-w/2, +h/2), (+w/2, +h/2), (+w/2, -h/2), (-w/2,
	 * -h/2) relative to the center.
	 */
	public static Polygon rotatedPolygon(Rectangle2D rect, double r) {
		double nRotatedDegrees = Math.toRadians(r*100);
		
		double size = rect.getWidth();	// Remember this is w/ type doubles, an imperfect precision.
		double size2 = rect.getHeight();
		double rctx = (rect.getX())+(rect.getWidth()/2);
		double rcty = (rect.getY())+(rect.getHeight()/2);

		double cosi = Math.cos(nRotatedDegrees);
		double sini = Math.sin(nRotatedDegrees);

		int[] x = new int[4];
		int[] y = new int[4];
		x[0] = (int)(rctx+(cosi*(-size/2)-sini*(size2/2)));
		y[0] = (int)(rcty+(sini*(-size/2)+cosi*(size2/2)));
		x[1] = (int)(rctx+(cosi*(size/2)-sini*(size2/2)));
		y[1] = (int)(rcty+(sini*(size/2)+cosi*(size2/2)));
		x[2] = (int)(rctx+(cosi*(size/2)-sini*(-size2/2)));
		y[2] = (int)(rcty+(sini*(size/2)+cosi*(-size2/2)));
		x[3] = (int)(rctx+(cosi*(-size/2)-sini*(-size2/2)));
		y[3] = (int)(rcty+(sini*(-size/2)+cosi*(-size2/2)));

		return new Polygon(x, y, 4);
	}
	
	
	/**
	 * Same corners as rotatedPolygon but relative to the center and kept as doubles, returned as
	 * {xs, ys}; getBoundingSize sorts these arrays in place, which breaks the pairing of each x
	 * with its y.
	 */
	public static double[][] rotatedCorners(Rectangle2D rect, double r) {
		double nRotatedDegrees = Math.toRadians(r*100);
		
		double size = rect.getWidth()/2;	// Remember this is w/ type doubles, an imperfect precision.
		double size2 = rect.getHeight()/2;

		double cosi = Math.cos(nRotatedDegrees);
		double sini = Math.sin(nRotatedDegrees);

		double[] x = new double[4];
		double[] y = new double[4];
		x[0] = (cosi*(-size)-sini*(size2));
		y[0] = (sini*(-size)+cosi*(size2));
		x[1] = (cosi*(size)-sini*(size2));
		y[1] = (sini*(size)+cosi*(size2));
		x[2] = (cosi*(size)-sini*(-size2));
		y[2] = (sini*(size)+cosi*(-size2));
		x[3] = (cosi*(-size)-sini*(-size2));
		y[3] = (sini*(-size)+cosi*(-size2));

		double[][] corners = { x, y };
		return corners;
	}
	
	
	/**
	 * Adapts a Dimension to the double[] form clampRotatedToBounds takes; the values pass through
	 * unchanged.
	 */
	public static Rectangle2D rotatedBoundsRounded(Rectangle2D rect, Rectangle2D clipped, double r, Dimension dim) {
		return clampRotatedToBounds(rect, clipped, r, new double[] { dim.getWidth(),  dim.getHeight() });
	}
	
	
	/**
	 * Moves r so its rotated bounding box lies inside imageDim while keeping its size; if the box
	 * is larger than the image, clipped's size and position are used instead. The edge tests below
	 * still read r's own position after that switch.
	 */
	public static Rectangle2D clampRotatedToBounds(Rectangle2D r, Rectangle2D clipped, double rotation, double[] imageDim) {
		double ry = r.getY();
		double rx = r.getX();
		double rw = r.getWidth();
		double rh = r.getHeight();
		double[] rwh = getRotatedSize(r, rotation);
		
		if(rwh[0] > imageDim[0] || rwh[1] > imageDim[1]) {
			rw = clipped.getWidth();
			rh = clipped.getHeight();
			rx = clipped.getX();
			ry = clipped.getY();
			rwh = getRotatedSize(new Rectangle2D.Double(rx, ry, rw, rh), rotation);
		}
		
		// Change the y, it's out the top of the imageData frame or lower than bottom.
		if((r.getY()+rwh[1])-((rwh[1]-r.getHeight())/2.0) > imageDim[1]) {
			// The box bottom is the center plus half the box height, and this puts it on the image
			// bottom. Example: no rotation, 1000x800 image, y 750 and height 100: bottom 850 >
			// 800, so y becomes 800-100 = 700.
			ry = (imageDim[1]-rwh[1])+((rwh[1]-rh)/2.0);
		}
		
		// Runs after the bottom test, so when the box is taller than the image the top rule wins
		// and the box top is set to 0.
		if((r.getY()+(r.getHeight()/2))-rwh[1]/2.0 < 0) {
			ry = (rwh[1]/2.0)-rh/2.0;
		}
		
		// Change the x, it's out the left or the right of the imageData frame.
		if((r.getX()+rwh[0])-((rwh[0]-r.getWidth())/2.0) > imageDim[0]) {
			rx = (imageDim[0]-rwh[0])+((rwh[0]-rw)/2.0);
		}
		// As for y, the left test runs last and wins when the box is wider than the image.
		if((r.getX()+(r.getWidth()/2))-rwh[0]/2.0 < 0) {
			rx = (rwh[0]/2.0)-rw/2.0;
		}

		r = new Rectangle2D.Double(rx, ry, rw, rh);
	
		
		return r;
	}
	
	/**
	 * Same clamp as clampRotatedToBounds but for this crop's own rotation; instead of a fallback
	 * rectangle it changes this.rotation when the box does not fit.
	 */
	public Rectangle2D keepInBounds(Rectangle2D r, double rotation, Dimension imageDim) {
		double ry = r.getY();
		double rx = r.getX();
		double rw = r.getWidth();
		double rh = r.getHeight();
		double[] rwh = getRotatedSize(r, rotation);
		
		// Rotated crop no longer fits: step the rotation back and keep the old rectangle.
		if(rwh[0] > imageDim.getWidth() || rwh[1] > imageDim.getHeight()) {
			// Positive rotations step 0.01 toward zero and zero or negative ones are raised by
			// 0.01; the unchanged rect is returned, so rotateBy writes back the old position.
			this.rotation += ((this.rotation > 0) ? -0.01 : 0.01);
			return r;
		}
		
		// Change the y, it's out the top of the imageData frame or lower than bottom.
		if((r.getY()+rwh[1])-((rwh[1]-r.getHeight())/2.0) > imageDim.getHeight()) {
			// Puts the box bottom on the image bottom; the top test after it wins if both apply.
			ry = (imageDim.getHeight()-rwh[1])+((rwh[1]-rh)/2.0);
		}
		
		if((r.getY()+(r.getHeight()/2))-rwh[1]/2.0 < 0) {
			ry = (rwh[1]/2.0)-rh/2.0;
		}
		
		// Change the x, it's out the left or the right of the imageData frame.
		if((r.getX()+rwh[0])-((rwh[0]-r.getWidth())/2.0) > imageDim.getWidth()) {
			rx = (imageDim.getWidth()-rwh[0])+((rwh[0]-rw)/2.0);
		}
		if((r.getX()+(r.getWidth()/2))-rwh[0]/2.0 < 0) {
			rx = (rwh[0]/2.0)-rw/2.0;
		}

		r = new Rectangle2D.Double(rx, ry, rw, rh);
	
		
		return r;
	}
	
	
	/**
	 * Bounding width and height of rect turned by r*100 degrees about its center. Example: 200x100
	 * at r 0.30 (30 degrees) gives about 223.2 by 186.6.
	 */
	private static double[] getRotatedSize(Rectangle2D rect, double r) {
		double[][] corn = rotatedCorners(rect, r);

		return getBoundingSize(corn);
	}
	
	
	/**
	 * Sorts the corner arrays in place and adds the magnitudes of the smallest and largest
	 * coordinate; corners centered on the origin are symmetric, so this is the full extent, twice
	 * the largest value.
	 */
	private static double[] getBoundingSize(double[][] corn) {
		double[] xx = corn[0];
		double[] yy = corn[1];

		Arrays.sort(xx);
		Arrays.sort(yy);

		double ww1 = Math.abs(xx[0]);
		double ww2 = Math.abs(xx[3]);
		double hh1 = Math.abs(yy[0]);
		double hh2 = Math.abs(yy[3]);		

		// Change the width and height
		double w = (ww1 + ww2);
		double h = (hh1 + hh2);
		
		return new double[] { w, h };
	}
	
	
	/**
	 * An over of 1 or more selects cover geometry and a smaller one fit geometry, e.g. 1.5 covers
	 * and 0.667 fits.
	 */
	public void applyCrop(Rectangle2D rect, double over, Dimension imageDim) {
		
		applyCropFit(rect, over, imageDim, (over >= 1));
	}
	
	/**
	 * Replaces cropRect with a new rectangle computed from rect; rect itself is not modified.
	 */
	public void applyCropFit(Rectangle2D rect, double over, Dimension imageDim, boolean cover) {
		Rectangle2D ret = null;
		if(cover) {
			ret = computeCoverRect(rect, over, imageDim);
		}
		else {
			ret = computeFitRect(rect, over, imageDim);
		}
		setCropRect(ret);
	}
	
	
	/**
	 * computeFitRect() - keeps the crop constrained to the image bounds.
	 */
	public static Rectangle2D computeFitRect(Rectangle2D rect, double over, Dimension imageDim) {
		// Shapes rect to pixel aspect over2 inside the unit square, where over2 is over folded to
		// 1 or less.
		double ox = -1;
		double oy = -1;
		double ow = -1;
		double oh = -1;
		
		double over2 = over;
		// over and its reciprocal give the same shape here, so 1.5 and 0.667 both become 0.667.
		if(over2 > 1) {
			over2 = 1/over2;
		}
		
		// If the height needed for rect's pixel width reaches the full image height, the height is
		// pinned to 1 and the width derived and centered on rect's horizontal center; should that
		// width exceed 1, the width is pinned instead.
		if(((rect.getWidth()*imageDim.getWidth()/over2)/imageDim.getHeight()) >= 1) {
			oh = 1;
			oy = 0;
			ow = imageDim.getHeight()*over2/imageDim.getWidth();
			ox = rect.getMinX() + (rect.getWidth()/2) - ow/2;
			if(((float)ow) > 1) {	// compared as float to absorb double precision noise
				ow = 1;
				ox = 0;
				oh = (imageDim.getWidth()/over2)/imageDim.height;
				oy = rect.getMinY() + (rect.getHeight()/2) - oh/2;
			}
		}
		else {
			// Otherwise rect's width and left edge are kept and the height derived around rect's
			// vertical center. Example: 4000x3000, rect (0.2, 0.1, 0.3, 0.5), over 1.5: height
			// 1200/0.667/3000 = 0.6 and y 0.1+0.25-0.3 = 0.05, giving 1200x1800 pixels.
			ow = rect.getWidth();
			ox = rect.getMinX();
			oh = (ow*imageDim.getWidth()/over2)/imageDim.getHeight();
			oy = rect.getMinY() + (rect.getHeight()/2) - oh/2;
			if(((float)oh) > 1) {
				oh = 1;
				oy = 0;
				ow = imageDim.getHeight()*over2/imageDim.getWidth();
				ox = rect.getMinX() + (rect.getWidth()/2) - ow/2;
			}
			// Tested independently of the height check above, so a width pushed past 1 there is
			// pinned back here.
			if(((float)ow) > 1) {
				ow = 1;
				ox = 0;
				oh = imageDim.getWidth()/over2/imageDim.getHeight();
				oy = rect.getMinY() + (rect.getHeight()/2) - oh/2;
			}
		}

		// The shifts keep the rectangle inside 0..1 without resizing it; the lower bound is
		// applied last, so a side longer than 1 starts at 0.
		if(oy + oh > 1) oy = 1 - oh;
		if(oy < 0) oy = 0;
		if(ox + ow > 1) ox = 1 - ow;
		if(ox < 0) ox = 0;
		
		return new Rectangle2D.Double(ox, oy, ow, oh);
	}
	
	
	public static Rectangle2D computeCoverRect(Rectangle2D rect, double over, Dimension imageDim) {

		// Shapes rect to pixel aspect over2, where over is folded to 1 or more, so 0.667 and 1.5
		// both give 1.5.
		double rx = -1;
		double ry = -1;
		double rw = -1;
		double rh = -1;
		
		double over2 = over;
		if(over2 < 1) {
			over2 = 1/over2;
		}
		
		// Note: here rx/rh hold the y position and height, ry/rw the x position and width.
		if(((rect.getHeight()*imageDim.getHeight()*over2)/imageDim.getWidth()) >= 1) {
			// When the width needed for rect's pixel height reaches the image width, the width is
			// pinned to 1 and the height derived and centered on rect's vertical center; if that
			// height exceeds 1 the height is pinned instead.
			rw = 1;
			ry = 0;
			rh = imageDim.getWidth()/over2/imageDim.getHeight();
			rx = rect.getMinY() + (rect.getHeight()/2) - rh/2;
			if(((float)rh) > 1) {	// compared as float to absorb double precision noise
				rh = 1;
				rx = 0;
				rw = (imageDim.getHeight()*over2)/imageDim.getWidth();
				ry = rect.getMinX() + (rect.getWidth()/2) - rw/2;
			}
		}
		else {
			// Otherwise rect's height and top are kept and the width derived around rect's
			// horizontal center. Example: 4000x3000, rect (0.1, 0.2, 0.5, 0.4), over 1.5: width
			// 0.4*3000*1.5/4000 = 0.45 and x 0.1+0.25-0.225 = 0.125, giving 1800x1200 pixels.
			rh = rect.getHeight();
			rx = rect.getMinY();
			rw = (rh*imageDim.getHeight()*over2)/imageDim.getWidth();
			ry = rect.getMinX() + (rect.getWidth()/2) - rw/2;
			if(((float)rw) > 1) {
				rw = 1;
				ry = 0;
				rh = imageDim.getWidth()/over2/imageDim.getHeight();
				rx = rect.getMinY() + (rect.getHeight()/2) - rh/2;
			}
			// Independent of the width test above, as in computeFitRect.
			if(((float)rh) > 1) {
				rh = 1;
				rx = 0;
				rw = (imageDim.getHeight()*over2)/imageDim.getWidth();
				ry = rect.getMinX() + (rect.getWidth()/2) - rw/2;
			}
		}
		if(rx + rh > 1) rx = 1 - rh;
		if(rx < 0) rx = 0;
		if(ry + rw > 1) ry = 1 - rw;
		if(ry < 0) ry = 0;
	
		// Unswaps on return: ry is the x position and rw the width, rx the y position and rh the
		// height.
		return new Rectangle2D.Double(ry, rx, rw, rh);
	}
	
	
	public static Rectangle2D computeCoverRectChecked(Rectangle2D rect, double over, Dimension imageDim) {

		// Same as computeCoverRect except that comparisons use full double precision and the
		// height is tested only after the width has been pinned, so a kept original height is
		// never compared with 1.
		double rx = -1;
		double ry = -1;
		double rw = -1;
		double rh = -1;
		
		double over2 = over;
		if(over2 < 1) {
			over2 = 1/over2;
		}
		
		// Note: here rx/rh hold the y position and height, ry/rw the x position and width.
		if(((rect.getHeight()*imageDim.getHeight()*over2)/imageDim.getWidth()) >= 1) {
			rw = 1;
			ry = 0;
			rh = imageDim.getWidth()/over2/imageDim.getHeight();
			rx = rect.getMinY() + (rect.getHeight()/2) - rh/2;
			if(rh > 1) {
				rh = 1;
				rx = 0;
				rw = (imageDim.getHeight()*over2)/imageDim.getWidth();
				ry = rect.getMinX() + (rect.getWidth()/2) - rw/2;
			}
		}
		else {	// about same as crop
			rh = rect.getHeight();
			rx = rect.getMinY();
			rw = (rh*imageDim.getHeight()*over2)/imageDim.getWidth();
			ry = rect.getMinX() + (rect.getWidth()/2) - rw/2;
			if(rw > 1) {
				rw = 1;
				ry = 0;
				rh = imageDim.getWidth()/over2/imageDim.getHeight();
				rx = rect.getMinY() + (rect.getHeight()/2) - rh/2;
				if(rh > 1) {
					rh = 1;
					rx = 0;
					rw = (imageDim.getHeight()*over2)/imageDim.getWidth();
					ry = rect.getMinX() + (rect.getWidth()/2) - rw/2;
				}
			}
		}
		if(rx + rh > 1) rx = 1 - rh;
		if(rx < 0) rx = 0;
		if(ry + rw > 1) ry = 1 - rw;
		if(ry < 0) ry = 0;
	
		return new Rectangle2D.Double(ry, rx, rw, rh);
	}
	
	
	public static Rectangle2D computeFitRectChecked(Rectangle2D rect, double over, Dimension imageDim) {
		// Same as computeFitRect with swapped names, double comparisons, and the second width test
		// nested inside the height overflow.
		double ox = -1;
		double oy = -1;
		double ow = -1;
		double oh = -1;
		
		double over2 = over;
		if(over2 > 1) {
			over2 = 1/over2;
		}
		
		// Note: here oh holds the width and ow the height.
		if(((rect.getWidth()*imageDim.getWidth()/over2)/imageDim.getHeight()) >= 1) {
			ow = 1;
			oy = 0;
			oh = imageDim.getHeight()*over2/imageDim.getWidth();
			ox = rect.getMinX() + (rect.getWidth()/2) - oh/2;
			if(oh > 1) {
				oh = 1;
				ox = 0;
				ow = (imageDim.getWidth()/over2)/imageDim.height;
				oy = rect.getMinY() + (rect.getHeight()/2) - ow/2;
			}
		}
		else {
			oh = rect.getWidth();
			ox = rect.getMinX();
			ow = (oh*imageDim.getWidth()/over2)/imageDim.getHeight();
			oy = rect.getMinY() + (rect.getHeight()/2) - ow/2;
			if(ow > 1) {
				ow = 1;
				oy = 0;
				oh = imageDim.getHeight()*over2/imageDim.getWidth();
				ox = rect.getMinX() + (rect.getWidth()/2) - oh/2;
				if(oh > 1) {
					oh = 1;
					ox = 0;
					ow = imageDim.getWidth()/over2/imageDim.getHeight();
					oy = rect.getMinY() + (rect.getHeight()/2) - ow/2;
				}
			}
		}
		// oy with ow clamps the vertical extent, ox with oh the horizontal one.
		if(oy + ow > 1) oy = 1 - ow;
		if(oy < 0) oy = 0;
		if(ox + oh > 1) ox = 1 - oh;
		if(ox < 0) ox = 0;
	
		// Returned as x, y, width, height, which in this method's names are ox, oy, oh, ow.
		return new Rectangle2D.Double(ox, oy, oh, ow);
	}
	
	
	/**
	 * Integer bounding size of a d-sized image turned by rotation*100 degrees, floored; the sign
	 * of the angle does not change the size. Example: 4000x3000 at 0.30 gives 4964.1 by 4598.1,
	 * returned as 4964x4598.
	 */
	public static Dimension getRotatedDimension(Dimension d, double rotation) {
		double w2 = d.getWidth()/2;
		double h2 = d.getHeight()/2;

		// Rotate the corners of the image around its center.
		double[] pntsx = new double[4];
		double[] pntsy = new double[4];
		
		double nRotatedDegrees = Math.toRadians(-rotation*100);
		double cosi = Math.cos(nRotatedDegrees);
		double sini = Math.sin(nRotatedDegrees);

		pntsx[0] = (cosi*(-w2)-sini*(h2));
		pntsy[0] = (sini*(-w2)+cosi*(h2));
		pntsx[1] = (cosi*(w2)-sini*(h2));
		pntsy[1] = (sini*(w2)+cosi*(h2));
		pntsx[2] = (cosi*(w2)-sini*(-h2));
		pntsy[2] = (sini*(w2)+cosi*(-h2));
		pntsx[3] = (cosi*(-w2)-sini*(-h2));
		pntsy[3] = (sini*(-w2)+cosi*(-h2));

		// Sorting breaks the x/y pairing, but only the extremes are needed for the size.
		Arrays.sort(pntsx);
		Arrays.sort(pntsy);

		double tw = pntsx[3]-pntsx[0];
		double th = pntsy[3]-pntsy[0];

		return new Dimension((int)Math.floor(tw), (int)Math.floor(th));
	}
	
	
	/**
	 * Maps a unit crop on a dim-sized image into unit coordinates of the rotated canvas whose size
	 * getRotatedDimension gives, the frame cropImage cuts from. The corners are turned by +angle
	 * about the crop center, then by -angle about the image center into a canvas centered at tw/2,
	 * th/2; the two turns cancel, so they form an axis-aligned rectangle of the crop's pixel size.
	 */
	public static Rectangle2D rotateRectangle(Dimension dim, Rectangle2D rect, double rotation) {
		rect = new Rectangle2D.Double(rect.getX()*dim.getWidth(), rect.getY()*dim.getHeight(),
							rect.getWidth()*dim.getWidth(), rect.getHeight()*dim.getHeight());

        Dimension goodbyeDim = getRotatedDimension(dim, rotation);
		double tw = goodbyeDim.getWidth();
		double th = goodbyeDim.getHeight();
		double w2 = rect.getWidth()/2;
		double h2 = rect.getHeight()/2;
		double rectX = (rect.getX())+(rect.getWidth()/2);
		double rectY = (rect.getY())+(rect.getHeight()/2);

		double nRotatedDegrees = Math.toRadians(rotation*100);
		double cosi = Math.cos(nRotatedDegrees);
		double sini = Math.sin(nRotatedDegrees);

		double[] pntsx = new double[4];
		double[] pntsy = new double[4];
		pntsx[0] = (rectX+(cosi*(-w2)-sini*(h2)));
		pntsy[0] = (rectY+(sini*(-w2)+cosi*(h2)));
		pntsx[1] = (rectX+(cosi*(w2)-sini*(h2)));
		pntsy[1] = (rectY+(sini*(w2)+cosi*(h2)));
		pntsx[2] = (rectX+(cosi*(w2)-sini*(-h2)));
		pntsy[2] = (rectY+(sini*(w2)+cosi*(-h2)));
		pntsx[3] = (rectX+(cosi*(-w2)-sini*(-h2)));
		pntsy[3] = (rectY+(sini*(-w2)+cosi*(-h2)));

		double[] pntsx1 = new double[4];
		double[] pntsy1 = new double[4];
		double mw2 = dim.getWidth()/2;
		double mh2 = dim.getHeight()/2;
		double reCtX = tw/2;
		double reCtY = th/2;
		double reguess = Math.toRadians(-rotation*100);
		// The indices are reversed so entry 0 is the top-left corner, 1 top-right, 2 bottom-right
		// and 3 bottom-left, which the extraction below relies on.
		pntsx1[0] = ((pntsx[3]-mw2)*Math.cos(reguess) - (pntsy[3]-mh2)*Math.sin(reguess))+reCtX;
		pntsy1[0] = ((pntsy[3]-mh2)*Math.cos(reguess) + (pntsx[3]-mw2)*Math.sin(reguess))+reCtY;
		pntsx1[1] = ((pntsx[2]-mw2)*Math.cos(reguess) - (pntsy[2]-mh2)*Math.sin(reguess))+reCtX;
		pntsy1[1] = ((pntsy[2]-mh2)*Math.cos(reguess) + (pntsx[2]-mw2)*Math.sin(reguess))+reCtY;
		pntsx1[2] = ((pntsx[1]-mw2)*Math.cos(reguess) - (pntsy[1]-mh2)*Math.sin(reguess))+reCtX;
		pntsy1[2] = ((pntsy[1]-mh2)*Math.cos(reguess) + (pntsx[1]-mw2)*Math.sin(reguess))+reCtY;
		pntsx1[3] = ((pntsx[0]-mw2)*Math.cos(reguess) - (pntsy[0]-mh2)*Math.sin(reguess))+reCtX;
		pntsy1[3] = ((pntsy[0]-mh2)*Math.cos(reguess) + (pntsx[0]-mw2)*Math.sin(reguess))+reCtY;

		double x4 = pntsx1[0];
		double y4 = pntsy1[0];
		double w4 = pntsx1[2]-pntsx1[3];
		double h4 = pntsy1[2]-pntsy1[1];

		// Divides by the floored canvas size, matching the floored imageSize that toPercentLayout
		// switches to.
		return new Rectangle2D.Double(x4/tw, y4/th, w4/tw, h4/th);
	}
    
    
    public BufferedImage cropImage(BufferedImage img, double over) {
		Dimension imageDim = new Dimension(img.getWidth(), img.getHeight());

        Rectangle2D rect = null;
		// The stored rectangle is reshaped with cover geometry for TYPE_CROP and fit geometry
		// otherwise, using over as the aspect; cropRect itself is not changed.
		if(type == TYPE_CROP) {
			rect = computeCoverRect(cropRect, over, imageDim);
		}
		else {
			rect = computeFitRect(cropRect, over, imageDim);
		}
		Rectangle2D rectEcstasy = new Rectangle2D.Double(rect.getX()*imageDim.getWidth(),rect.getY()*imageDim.getHeight(),rect.getWidth()*imageDim.getWidth(),rect.getHeight()*imageDim.getHeight());

		if(isRotated()) {
			// Size of the image once rotated.
			double w2 = img.getWidth()/2;
			// Both halves divide ints before widening, so an odd side such as 1001 gives 500.
			double h2 = img.getHeight()/2;
			double[] pntsx = new double[4];
			double[] pntsy = new double[4];
			double nRotatedDegrees = Math.toRadians(-rotation*100);
			double cosi = Math.cos(nRotatedDegrees);
			double sini = Math.sin(nRotatedDegrees);

			pntsx[0] = (cosi*(-w2)-sini*(h2));
			pntsy[0] = (sini*(-w2)+cosi*(h2));
			pntsx[1] = (cosi*(w2)-sini*(h2));
			pntsy[1] = (sini*(w2)+cosi*(h2));
			pntsx[2] = (cosi*(w2)-sini*(-h2));
			pntsy[2] = (sini*(w2)+cosi*(-h2));
			pntsx[3] = (cosi*(-w2)-sini*(-h2));
			pntsy[3] = (sini*(-w2)+cosi*(-h2));

			Arrays.sort(pntsx);
			Arrays.sort(pntsy);

			double tw = pntsx[3]-pntsx[0];
			double th = pntsy[3]-pntsy[0];

			// Rotate the image into a buffer big enough to hold all of it.
			BufferedImage imageNew = new BufferedImage( (int)tw, (int)th, img.getType() );
			// The translate applies to points before the rotate, so the image is first centered on
			// the canvas and then turned by -angle about its center; the canvas size comes from
			// int casts, and new BufferedImage throws IllegalArgumentException when img is
			// TYPE_CUSTOM.
			double offx = (tw-img.getWidth())/2.0;
			double offy = (th-img.getHeight())/2.0;
			double centerX = tw/2.0;
			double centerY = th/2.0;
			AffineTransform tx = new AffineTransform();
			tx.rotate(Math.toRadians(-rotation*100), centerX, centerY);
			tx.translate(offx, offy);
			// Bilinear interpolation; filter draws into imageNew and returns it.
			BufferedImage rotated = new AffineTransformOp( tx, AffineTransformOp.TYPE_BILINEAR ).filter( img, imageNew);

			// Corners of the rotated crop in the original image.
			double cw2 = rectEcstasy.getWidth()/2;
			double ch2 = rectEcstasy.getHeight()/2;
			double rectX = rectEcstasy.getX()+rectEcstasy.getWidth()/2;
			double rectY = rectEcstasy.getY()+rectEcstasy.getHeight()/2;
			double cropRadians = Math.toRadians(rotation*100);
			double cosc = Math.cos(cropRadians);
			double sinc = Math.sin(cropRadians);
			double[] cornx = new double[4];
			double[] corny = new double[4];
			cornx[0] = (rectX+(cosc*(-cw2)-sinc*(ch2)));
			corny[0] = (rectY+(sinc*(-cw2)+cosc*(ch2)));
			cornx[1] = (rectX+(cosc*(cw2)-sinc*(ch2)));
			corny[1] = (rectY+(sinc*(cw2)+cosc*(ch2)));
			cornx[2] = (rectX+(cosc*(cw2)-sinc*(-ch2)));
			corny[2] = (rectY+(sinc*(cw2)+cosc*(-ch2)));
			cornx[3] = (rectX+(cosc*(-cw2)-sinc*(-ch2)));
			corny[3] = (rectY+(sinc*(-cw2)+cosc*(-ch2)));

			// Same corners in the rotated image.
			double[] pntsx1 = new double[4];
			double[] pntsy1 = new double[4];
			double mw2 = imageDim.getWidth()/2;
			double mh2 = imageDim.getHeight()/2;
			double reCtX = tw/2;
			double reCtY = th/2;
			double reguess = Math.toRadians(-rotation*100);
			// Same mapping and reversed corner order as rotateRectangle, but into the unfloored
			// canvas tw by th.
			pntsx1[0] = ((cornx[3]-mw2)*Math.cos(reguess) - (corny[3]-mh2)*Math.sin(reguess))+reCtX;
			pntsy1[0] = ((corny[3]-mh2)*Math.cos(reguess) + (cornx[3]-mw2)*Math.sin(reguess))+reCtY;
			pntsx1[1] = ((cornx[2]-mw2)*Math.cos(reguess) - (corny[2]-mh2)*Math.sin(reguess))+reCtX;
			pntsy1[1] = ((corny[2]-mh2)*Math.cos(reguess) + (cornx[2]-mw2)*Math.sin(reguess))+reCtY;
			pntsx1[2] = ((cornx[1]-mw2)*Math.cos(reguess) - (corny[1]-mh2)*Math.sin(reguess))+reCtX;
			pntsy1[2] = ((corny[1]-mh2)*Math.cos(reguess) + (cornx[1]-mw2)*Math.sin(reguess))+reCtY;
			pntsx1[3] = ((cornx[0]-mw2)*Math.cos(reguess) - (corny[0]-mh2)*Math.sin(reguess))+reCtX;
			pntsy1[3] = ((corny[0]-mh2)*Math.cos(reguess) + (cornx[0]-mw2)*Math.sin(reguess))+reCtY;
			
			// Top-left corner plus widths from bottom-right minus bottom-left and bottom-right
			// minus top-right; since the two turns cancel, these equal the crop's pixel size.
			rectEcstasy.setRect(pntsx1[0], pntsy1[0], pntsx1[2]-pntsx1[3], pntsy1[2]-pntsy1[1]);
            // getSubimage shares the rotated image's data and throws RasterFormatException if the
            // truncated rectangle reaches outside it.
            return rotated.getSubimage((int)rectEcstasy.getX(), (int)rectEcstasy.getY(), (int)rectEcstasy.getWidth(), (int)rectEcstasy.getHeight());
		}
		else {
			// Unrotated crops are cut straight from img; the int casts truncate positions and
			// sizes, e.g. 1999.7 becomes 1999.
			return img.getSubimage((int)rectEcstasy.getX(), (int)rectEcstasy.getY(), (int)rectEcstasy.getWidth(), (int)rectEcstasy.getHeight());
		}
   }
	
	
	/**
	 * fitToImageSize() - make sure that the image's mask is fit to the size/ratio of the print size
	 * 				      (width/height), centered on the current crop and kept inside the image.
	 */
	// The crop rectangle, turned by its rotation, moved back inside an image of the given pixel
	// size; as fractions.
	public Rectangle2D fitToImageSize(Dimension imageSize) {
		// Works on a pixel copy, so cropRect is left unchanged; the same rectangle also serves as
		// the fallback for clampRotatedToBounds.
		Rectangle2D pixels = toPixelRect(imageSize);
		return toUnitRect(rotatedBoundsRounded(pixels, pixels, rotation, imageSize), imageSize);
	}

    /**
     * Builds a new rectangle with the print size's aspect in fraction units rather than pixels,
     * keeps the crop's center, shifts it inside the unit square and shrinks it if a side still
     * exceeds 1; cropRect itself is not changed.
     */
    public Rectangle2D fitToImageSize(PrintSize psize) {
		Rectangle2D rect2 = null;
	   	// A landscape print keeps the crop height and derives the width, while a portrait or
	   	// square one keeps the width. Example: crop (0.2, 0.2, 0.4, 0.3) and print 6 by 4 give
	   	// width 0.45 and height 0.3.
	   	if(psize.getWidth() > psize.getHeight())
			rect2 = new Rectangle2D.Double(cropRect.getX(), cropRect.getY(), 
				cropRect.getHeight() * psize.getWidth()/psize.getHeight(), cropRect.getHeight());				
	   	else
			rect2 = new Rectangle2D.Double(cropRect.getX(), cropRect.getY(), 
				cropRect.getWidth(), cropRect.getWidth() * psize.getHeight()/psize.getWidth());
		
		// Handle the centering of the rectangle
		rect2.setRect(rect2.getX()+cropRect.getWidth()/2.0, rect2.getY()+cropRect.getHeight()/2.0, rect2.getWidth(), rect2.getHeight());
		// Together with the previous step this puts the new center on the old one; in the example
		// x becomes 0.4-0.225 = 0.175 and y stays 0.2.
		rect2.setRect(rect2.getX()-1.0*rect2.getWidth()/2.0, rect2.getY()-1.0*rect2.getHeight()/2.0, rect2.getWidth(), rect2.getHeight());
		// Recenter if far off the image left or right side
		if(rect2.getMinX() < 0) {
			// Only one side is corrected per axis, so a rectangle wider than 1 ends flush with the
			// left edge and is handled by the refit below.
			rect2.setRect(rect2.getX()-1.0*rect2.getMinX(), rect2.getY(), rect2.getWidth(), rect2.getHeight());		
		}
		else if(rect2.getMaxX() > 1) {
			rect2.setRect(rect2.getX()+(1-rect2.getMaxX()), rect2.getY(), rect2.getWidth(), rect2.getHeight());					
		}
		
		// Recenter if far off the image top or bottom.
		if(rect2.getMinY() < 0) {
			rect2.setRect(rect2.getX(), rect2.getY()-1.0*rect2.getMinY(), rect2.getWidth(), rect2.getHeight());		
		}
		else if(rect2.getMaxY() > 1) {
			rect2.setRect(rect2.getX(), rect2.getY()+(1-rect2.getMaxY()), rect2.getWidth(), rect2.getHeight());					
		}
		
		// Refit if has stuck up outside the bounds of the image
		if(rect2.getWidth() > 1) {
			// oldWidth holds the height; dividing the height by the width keeps the ratio, and y
			// moves by half the loss to keep the vertical center, e.g. 1.2 by 0.6 becomes 1 by 0.5
			// with y increased by 0.05.
			double oldWidth = rect2.getHeight();
			rect2.setRect(0, rect2.getY() + (oldWidth - rect2.getHeight()/rect2.getWidth())/2, 1, rect2.getHeight()/rect2.getWidth());
		}
		if(rect2.getHeight() > 1) {
			// Same refit for the height, dividing the width by the height and keeping the
			// horizontal center.
			double oldHeight = rect2.getWidth();
			rect2.setRect(rect2.getX() + (oldHeight - rect2.getWidth()/rect2.getHeight())/2, 0, rect2.getWidth()/rect2.getHeight(), 1);
		}
		
        return rect2;
    }
	
    /**
     * copy() - copy similar to Clone; the copy shares this crop set's rectangle.
     */
    public CropSet copy() {
		return copyWithBounds(true);
    }
    /**
     * true shares this crop's rectangle object, so in-place changes such as rotateBy's setFrame
     * show in both, while setCropRect on either replaces only its own; false gives an independent
     * copy.
     */
    public CropSet copyWithBounds(boolean bounds) {
        Rectangle2D rect = null;
		if(bounds)
			rect = this.cropRect;
		else
			rect = new Rectangle2D.Double(cropRect.getX(), cropRect.getY(), cropRect.getWidth(), cropRect.getHeight());
			
        // The constructor assigns a newly generated id, so a copy never carries this crop set's
        // id, and the getCropSetId call returns that id unchanged. Listeners and storageKey are
        // not copied.
        CropSet ret = new CropSet(rect, this.getType(), this.getParentId(), this.getOrderNumber());
        ret.getCropSetId();
        ret.setRotation(this.getRotation());
        ret.setResolutionChecked(this.isResolutionChecked());
        ret.setLocked(this.isLocked());
        ret.setImageSizeId(this.imageSizeId);
        return ret;
    }
	
    public String serialize() {
		// Ten space-separated fields in the order fromString reads them: id, x, y, width, height,
		// type, parent id, rotation, order number, image size id. getCropSetId may assign an id
		// first, and a null image size id is written as the text "null".
		StringBuffer out = new StringBuffer();
		String delim = " ";
		out.append(getCropSetId());
		out.append(delim);
		out.append(cropRect.getX());
		out.append(delim);
		out.append(cropRect.getY());
		out.append(delim);
		out.append(cropRect.getWidth());
		out.append(delim);
		out.append(cropRect.getHeight());
		out.append(delim);
		out.append(this.getType());
		out.append(delim);
		out.append(this.getParentId());
		out.append(delim);
		out.append(this.getRotation());
		out.append(delim);
        out.append(this.getOrderNumber());
		out.append(delim);
        out.append(this.imageSizeId);
		return out.toString();
    }
    /**
     * Recreate a crop set from its string representation.
     */
    public static CropSet fromString(String in)
		throws Exception
    {
		// Splits on spaces only, so an image size id containing a space keeps just its first word
		// and any further tokens are ignored.
		StringTokenizer tok = new StringTokenizer(in," ");
		// Each missing field reads as "-1" through nextToken, so a short string yields -1 values
		// and an image size id of "-1"; a malformed number throws NumberFormatException to the
		// caller.
		long id = Long.parseLong( nextToken( tok ) );
		double dx = Double.parseDouble( nextToken( tok ) );
		double dy = Double.parseDouble( nextToken( tok ) );
		double dw = Double.parseDouble( nextToken( tok ) );
		double dh = Double.parseDouble( nextToken( tok ) );
		int type = Integer.parseInt( nextToken( tok ) );
		int parentId = Integer.parseInt( nextToken( tok ) );
		double rotation = Double.parseDouble( nextToken( tok ) );
        int orderNumber = Integer.parseInt( nextToken( tok ) );
        String imageSizeId = nextToken( tok );
		Rectangle2D rect = new Rectangle2D.Double(dx, dy, dw, dh);
		// Values go straight into the full constructor, so a negative id is replaced on the first
		// getCropSetId call and both flags start false.
		CropSet cs = new CropSet(id, rect, type, parentId, rotation, orderNumber);
		cs.setImageSizeId(imageSizeId);
		return cs;
    }
	
    /**
     * Convert a node in the XML Document to a CropSet object.
     */
    public static CropSet fromXmlNode(Node node)
		throws Exception
    {
		CropSet cs = null;
		// The cast throws ClassCastException for a node that is not an Element.
		Element e = (Element)node;
		String val, id, x0, y0, dw, dh, rotation, orderNum, isn;

		try {

			id		= XmlUtils.getChildText(e, XML_CROP_SET_ID);
			x0		= XmlUtils.getChildText(e, XML_CROP_SET_X0);
			y0		= XmlUtils.getChildText(e, XML_CROP_SET_Y0);
			dw		= XmlUtils.getChildText(e, XML_CROP_SET_WIDTH);
			dh		= XmlUtils.getChildText(e, XML_CROP_SET_HEIGHT);
            val     = XmlUtils.getChildText(e, XML_CROP_SET_TYPE);
            isn     = XmlUtils.getChildText(e, XML_CROP_SET_IMAGE_SIZE_ID);
            rotation= XmlUtils.getChildText(e, XML_CROP_SET_ROTATION);
            orderNum= XmlUtils.getChildText(e, XML_ORDER_NUMBER);

            // A NumberFormatException from these parses, which Long.parseLong and Integer.parseInt
            // also throw for null text, is caught below; the method then prints to standard error
            // and returns null.
            long idl = Long.parseLong( id );
            double dx = Double.parseDouble( x0 );
            double dy = Double.parseDouble( y0 );
            double dwidth = Double.parseDouble( dw );
            double dheight = Double.parseDouble( dh );
            Rectangle2D rect = new Rectangle2D.Double(dx, dy, dwidth, dheight);

            int type = Integer.parseInt( val );
            int parentId = Integer.parseInt( XmlUtils.getChildText(e, XML_CROP_SET_PARENT) );
			CropSet cs2 = new CropSet(idl, rect, type, parentId, Double.parseDouble(rotation), Integer.parseInt(orderNum));
			cs2.setImageSizeId(isn);
			return cs2;
		}
		catch ( NumberFormatException x ) {
			System.err.println( "CANNOT READ CROPSET FROM IMAGEDATA XML FILE! BAD cSET VALUE!" );
		}
		return cs;
    }
	
    /**
     * Returns "-1" once tokens run out, which fromString parses as -1 for numbers and keeps as
     * text for the image size id.
     */
    private static String nextToken(StringTokenizer tok)
		throws Exception
    {
		if ( tok.hasMoreTokens() ) {
			return tok.nextToken();
		} else {
			return "-1";
		}
    }
	
	
    /**
     * With a null rectangle only the empty crop-set element is returned. Otherwise it writes id,
     * rectangle, rotation, type, parent, order number and image size id, where getImageSizeId
     * turns an unset id into the text "null"; the resolution and lock flags are not written.
     */
    public static Node toXmlNode(CropSet cs, Document doc) {
		Element e = doc.createElement( XML_CROP_SET );
		Rectangle2D rect = cs.getCropRect();
		if ( rect != null ) {
			e.appendChild( XmlUtils.createTextElement(doc, XML_CROP_SET_ID, new Long(cs.getCropSetId())) );
			e.appendChild( XmlUtils.createTextElement(doc, XML_CROP_SET_X0, new Double(rect.getX())) );
			e.appendChild( XmlUtils.createTextElement(doc, XML_CROP_SET_Y0, new Double(rect.getY())) );
			e.appendChild( XmlUtils.createTextElement(doc, XML_CROP_SET_WIDTH, new Double(rect.getWidth())) );
			e.appendChild( XmlUtils.createTextElement(doc, XML_CROP_SET_HEIGHT, new Double(rect.getHeight())) );
			e.appendChild( XmlUtils.createTextElement(doc, XML_CROP_SET_ROTATION, new Double(cs.getRotation())) );
			e.appendChild( XmlUtils.createTextElement(doc, XML_CROP_SET_TYPE, new Integer(cs.getType())) );
			e.appendChild( XmlUtils.createTextElement(doc, XML_CROP_SET_PARENT, new Integer(cs.getParentId())) );
			e.appendChild( XmlUtils.createTextElement(doc, XML_ORDER_NUMBER, new Integer(cs.getOrderNumber())) );
			e.appendChild( XmlUtils.createTextElement(doc, XML_CROP_SET_IMAGE_SIZE_ID, cs.getImageSizeId()));
		}
		return e;
    }
	
	
	/**
	 * A missing rectangle coordinate leaves cropRect null; missing id, parent, rotation or order
	 * number default to 0, and a missing type to -1, which takes the non-crop branches.
	 */
	public static CropSet fromElement(Element e) {

		String x0 = XmlUtils.getChildText(e, XML_CROP_SET_X0);
		String y0 = XmlUtils.getChildText(e, XML_CROP_SET_Y0);
		String w = XmlUtils.getChildText(e, XML_CROP_SET_WIDTH);
		String h = XmlUtils.getChildText(e, XML_CROP_SET_HEIGHT);
		String rotation = XmlUtils.getChildText(e, XML_CROP_SET_ROTATION);
		String parent = XmlUtils.getChildText(e, XML_CROP_SET_PARENT);
		String id = XmlUtils.getChildText(e, XML_CROP_SET_ID);
		String type = XmlUtils.getChildText(e, XML_CROP_SET_TYPE);
		String orderNum = XmlUtils.getChildText(e, XML_ORDER_NUMBER);
		String isn = XmlUtils.getChildText(e, XML_CROP_SET_IMAGE_SIZE_ID);
		
		Rectangle2D cropRect = null;
		if(x0 != null && y0 != null && w != null && h != null)
			cropRect = new Rectangle2D.Double(Double.parseDouble(x0), Double.parseDouble(y0), Double.parseDouble(w), Double.parseDouble(h));

		// An id of 0 is not negative, so getCropSetId keeps it rather than generating one.
		CropSet cset = new CropSet(
							(id == null) ? 0 : Long.parseLong(id),
							cropRect,
							(type == null) ? -1 : Integer.parseInt(type),
							(parent == null) ? 0 : Integer.parseInt(parent),
							(rotation == null) ? 0 : Double.parseDouble(rotation),
							(orderNum == null) ? 0 : Integer.parseInt(orderNum)
							);
		
		cset.setImageSizeId(isn);
            
		return cset;
	}
	
	/**
	 * Same defaults as fromElement, read from the Template child names that toTemplateXmlNode
	 * writes.
	 */
	public static CropSet fromTemplateElement(Element e) {

		String x0 = XmlUtils.getChildText(e, "TemplateCropX");
		String y0 = XmlUtils.getChildText(e, "TemplateCropY");
		String w = XmlUtils.getChildText(e, "TemplateCropW");
		String h = XmlUtils.getChildText(e, "TemplateCropH");
		String rotation = XmlUtils.getChildText(e, "TemplateCropRotation");
		String parent = XmlUtils.getChildText(e, "TemplateCropParent");
		String id = XmlUtils.getChildText(e, "TemplateCropSetID");
		String type = XmlUtils.getChildText(e, "TemplateCropType");
		String orderNum = XmlUtils.getChildText(e, "TemplateCropOrderNum");
		String isn = XmlUtils.getChildText(e, "TemplateCropImageSizeID");
		
		Rectangle2D cropRect = null;
		if(x0 != null && y0 != null && w != null && h != null)
			cropRect = new Rectangle2D.Double(Double.parseDouble(x0), Double.parseDouble(y0), Double.parseDouble(w), Double.parseDouble(h));

		CropSet cset = new CropSet(
							(id == null) ? 0 : Long.parseLong(id),
							cropRect,
							(type == null) ? -1 : Integer.parseInt(type),
							(parent == null) ? 0 : Integer.parseInt(parent),
							(rotation == null) ? 0 : Double.parseDouble(rotation),
							(orderNum == null) ? 0 : Integer.parseInt(orderNum)
							);
		
		cset.setImageSizeId(isn);
            
		return cset;
	}
	
	/**
	 * Mirrors toXmlNode with the Template names, so fromTemplateElement can read the result back;
	 * a null rectangle gives an empty element.
	 */
	public static Node toTemplateXmlNode(CropSet cs, Document doc) {
		Element e = doc.createElement( "TemplateCropSet" );
		Rectangle2D rect = cs.getCropRect();
		if ( rect != null ) {
			e.appendChild( XmlUtils.createTextElement(doc, "TemplateCropSetID", new Long(cs.getCropSetId())) );
			e.appendChild( XmlUtils.createTextElement(doc, "TemplateCropX", new Double(rect.getX())) );
			e.appendChild( XmlUtils.createTextElement(doc, "TemplateCropY", new Double(rect.getY())) );
			e.appendChild( XmlUtils.createTextElement(doc, "TemplateCropW", new Double(rect.getWidth())) );
			e.appendChild( XmlUtils.createTextElement(doc, "TemplateCropH", new Double(rect.getHeight())) );
			e.appendChild( XmlUtils.createTextElement(doc, "TemplateCropRotation", new Double(cs.getRotation())) );
			e.appendChild( XmlUtils.createTextElement(doc, "TemplateCropType", new Integer(cs.getType())) );
			e.appendChild( XmlUtils.createTextElement(doc, "TemplateCropParent", new Integer(cs.getParentId())) );
			e.appendChild( XmlUtils.createTextElement(doc, "TemplateCropOrderNum", new Integer(cs.getOrderNumber())) );
			e.appendChild( XmlUtils.createTextElement(doc, "TemplateCropImageSizeID", cs.getImageSizeId()));
		}
		return e;
    }
}
