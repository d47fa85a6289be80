/*
 * Holds the outline of one album image's area as an AWT shape, together with a type string that
 * selects how the outline is resized, and turns it into three JPEG files (frame, frame mask and
 * mask) for the host image. The shape can come from a caller, from a default built from the XML
 * ShapeType text, or from the host's text outline. fitShape changes the shared shape field in
 * place. Saving checks needsRendering, then renders either in saveRenderedImages or in
 * saveRenderedImagesAlt. Each renderer fits the shape to output pixel size, snapshots it into
 * GeneralPath copies, paints RGB buffers, copies them into a cropped buffer and writes them. Both
 * renderers stop at checkpoints when the shared CompositeFinalizer reports the thread is waiting,
 * and both always refit the shape to the layer's screen bounds before returning.
 */
package com.torberel.client.album.flush;

import com.torberel.utils.CropSet;
import com.torberel.utils.ImageData;
import com.torberel.utils.ImageUtils;
import com.torberel.utils.XmlUtils;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Area;
import java.awt.geom.Ellipse2D;
import java.awt.geom.GeneralPath;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.awt.image.ByteLookupTable;
import java.awt.image.LookupOp;
import java.awt.image.RescaleOp;
import java.io.File;
import java.io.IOException;
import java.util.Arrays;

import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class ImageAreaShape {
	/**
	 * These strings are written to and read back from the XML ShapeType element, and they choose
	 * the branch taken in fitShape, needsRendering and the save methods.
	 */
	public static final String 
		RECTANGLE_TYPE = "rectangle",
		ELLIPSE_TYPE = "ellipse",
		GENERAL_PATH_TYPE = "general-path";
	
	/**
	 * Multiplies the template width or height to give output pixel sizes: a template width of 2
	 * with a normalized width of 0.5 gives 2 * 250 * 0.5 = 250 pixels.
	 */
	public static final double SCALE_FACTOR=250d;
	
	/**
	 * Usually matches the class of shape, but createShape with an unknown type and the XML
	 * general-path constructor set it without changing shape.
	 */
	protected String shapeType = null;
	/**
	 * Changed in place by fitShape, so any caller holding the returned reference sees each later
	 * refit.
	 */
	protected Shape shape = null;
	/**
	 * Supplies the image layer, border settings, crop set, source image and target files that the
	 * save methods use.
	 */
	protected AlbumImage host = null;
	
	/**
	 * The type is taken from the class of shp through setShape, not from any argument.
	 */
	public ImageAreaShape(Shape shp, AlbumImage host){
		this.host = host;
		this.setShape(shp);
	}
	
	/**
	 * Reads the shape type from the given element.
	 */
	public ImageAreaShape(Element ele, AlbumImage host) throws Exception {
		// Set before any shape is built, because later calls such as fitShape read it.
		this.host = host;
		// With no element the shape becomes the default rectangle.
		if (ele == null){
			this.setDefaultRectangle();
		} else {
			// Any result other than the ellipse or general-path string falls through to the
			// default rectangle, and that includes a missing value.
			shapeType = XmlUtils.getChildText(ele, "ShapeType");
			if (ELLIPSE_TYPE.equals(shapeType)) {
				this.setDefaultEllipse();
			} else if (GENERAL_PATH_TYPE.equals(shapeType)) {
				// Only the type is set here, so shape stays null; in fitShape a TextLayer2 host
				// supplies the outline before it is scaled.
				this.setGeneralPathType(ele);
			} else
				this.setDefaultRectangle();
		}
	}
	
	/**
	 * The type comes from instanceof checks. Anything that is neither a Rectangle2D nor an
	 * Ellipse2D becomes general-path, so an Area does too, and so does null.
	 */
	public void setShape(Shape s){
		shape = s;
		if (shape instanceof Rectangle2D)
			shapeType = RECTANGLE_TYPE;
		else if (shape instanceof Ellipse2D)
			shapeType = ELLIPSE_TYPE;
		else
			shapeType = GENERAL_PATH_TYPE;
	}
	
	/**
	 * Builds separate geometry of the same kind, so later in-place fitShape calls on this object
	 * do not move the copy. An ellipse is copied through its bounding frame. Any other shape
	 * becomes a GeneralPath, so an Area comes back as a path.
	 */
	public Shape copyShape() {
		if (shape instanceof Rectangle2D) {
			// Case: Rectangle
			Rectangle2D copy = new Rectangle2D.Double();
			copy.setRect((Rectangle2D) shape);
			return copy;
		} else if (shape instanceof Ellipse2D) {
			// Case: Ellipse
			Ellipse2D copy = new Ellipse2D.Double();
			copy.setFrame(((Ellipse2D) shape).getBounds2D());
			return copy;
		} else
			// Case: Other
			return new GeneralPath(shape);
	}
	
	private void setDefaultRectangle() {
		// A 1x1 placeholder at (1,1). fitShape later sets the real frame, and a frame set directly
		// needs no scaling from this size.
		shape = new Rectangle2D.Double(1,1,1,1);
		shapeType = RECTANGLE_TYPE;
	}
	
	private void setDefaultEllipse() {
		shape = new Ellipse2D.Double(1,1,1,1);
		shapeType = ELLIPSE_TYPE;
	}
	
	private void setGeneralPathType(Element ele){
		shapeType = GENERAL_PATH_TYPE;
	}
	
	public Shape getShape(){
		return shape;
	}
	
	/**
	 * For ellipse or rectangle the held shape is replaced by a new default. For any other string
	 * only the type changes, and the shape already held is returned unchanged.
	 */
	public Shape createShape(String type) {
		if (ELLIPSE_TYPE.equals(type))
			// Case: Ellipse
			this.setDefaultEllipse();
		else if (RECTANGLE_TYPE.equals(type))
			// Case: Rectangle
			this.setDefaultRectangle();
		else
			// Case: Other
			// May not be a rectangle or an ellipse.
			shapeType = GENERAL_PATH_TYPE;
		
		return shape;
	}
	
	/**
	 * Rectangles and ellipses simply take r as their frame. The casts depend on shape's class
	 * matching shapeType, which setShape and the default setters keep in step.
	 */
	public Shape fitShape(Rectangle2D r){
		if (RECTANGLE_TYPE.equals(shapeType)){
			// Case: Type Rectangle
			((Rectangle2D)shape).setRect(r.getX(), r.getY(), r.getWidth(), r.getHeight());
		} else if (ELLIPSE_TYPE.equals(shapeType)){
			// Case: Type Ellipse
			((Ellipse2D)shape).setFrame(r.getX(), r.getY(), r.getWidth(), r.getHeight());
		} else {
			// For a TextLayer2 host each fit starts again from the host's current text outline
			// rather than from the result of an earlier fit.
			if(host instanceof TextLayer2)
				this.shape=((TextLayer2) host).getTextShape();
			// Case: Other type
			// Create a transform that scales the shape to the destination size
			Rectangle2D ogSize = shape.getBounds2D();
			AffineTransform scale = new AffineTransform();
			// A bounds width or height of zero makes the factor infinite.
			double xScaleFactor = r.getWidth() / ogSize.getWidth();
			double yScaleFactor = r.getHeight() / ogSize.getHeight();
			scale.scale(xScaleFactor, yScaleFactor);
			
			// Perform the scaling
			if (shape instanceof GeneralPath)
				((GeneralPath)shape).transform(scale);
			else if (shape instanceof Area)
				((Area)shape).transform(scale);
			
			// Now create a translation transform that shifts the shape
			// to the right location
			AffineTransform position = new AffineTransform();
			// The origin is multiplied by the scale because the shape has already been scaled,
			// which also scaled its offset from the origin.
			position.translate(r.getX() - ogSize.getX() * xScaleFactor, r.getY() - ogSize.getY() * yScaleFactor);
			
			// Perform the translation
			if (shape instanceof Area)
				((Area)shape).transform(position);
			else
				((GeneralPath)shape).transform(position);
		}
		return shape;
	}
	
	/**
	 * Renders and writes the frame and mask images for this shape when needed.
	 * @throws Exception
	 */
	public void save() throws Exception {
		// Nothing is written for an unrotated rectangle without a user mask, so any existing files
		// are left as they are.
		if (this.needsRendering())
			this.saveRenderedImages();
	}
	
	/**
	 * Determines whether to render these Shapes.
	 * False only for an unrotated rectangle without a user mask, otherwise true.
	 */
	public boolean needsRendering() {
		// Each check returns as soon as rendering is found to be needed; a rotation of 0 is
		// required before the rectangle case can return false.
		if(!RECTANGLE_TYPE.equals(shapeType)){
			return true;
		}
		if(!(host.getImageLayer().getRotation()==0)){
			return true;
		}
		if(host.getUserMaskFile() != null){
			return true;
		}
		return false;	
	}
	
	private void configureHints(Graphics2D g) {
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g.setRenderingHint(RenderingHints.KEY_ALPHA_INTERPOLATION, RenderingHints.VALUE_ALPHA_INTERPOLATION_QUALITY);
		g.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_ON);
	}
	
	/**
	 * Returns at once if the shared finalizer says the current thread is waiting, before any
	 * buffers are made.
	 */
	private void saveRenderedImages() throws Exception{
		host.getImageLayer().getCanvas().getEditor();
		CompositeFinalizer state = CompositeEditor.getSharedState();
		if (state.isCurrentThreadWaiting()) return;
		// This method renders only when there is no user mask and the shape is not an unrotated
		// ellipse; every other case goes to saveRenderedImagesAlt. The == test works when
		// shapeType holds the ELLIPSE_TYPE constant, because equal string literals are the same
		// interned object. Example: a rotated rectangle without a mask stays here, while an
		// unrotated ellipse goes to the alternative.
		if (host.getUserMaskFile()==null && !(shapeType=="ellipse" && host.getImageLayer().getRotation() ==0)){
		BufferedImage bi = null, big = null;
		Graphics2D g2 = null, big_g2 = null;

		ImageLayer imgLayer = host.getImageLayer();
		try {
			float rotation = imgLayer.getRotation();
			boolean hasSourceImage = host.getSourceImage() != null;
			
			// Output size and position are template size times SCALE_FACTOR times the layer's
			// normalized bounds.
			double w = imgLayer.getCanvas().getTemplateWidth() * SCALE_FACTOR* imgLayer.getNormalizedBounds().getWidth();
			double h  = imgLayer.getCanvas().getTemplateHeight()*SCALE_FACTOR * imgLayer.getNormalizedBounds().getHeight();
			double x = imgLayer.getCanvas().getTemplateWidth() * SCALE_FACTOR*imgLayer.getNormalizedBounds().getX();
			double y = imgLayer.getCanvas().getTemplateHeight() * SCALE_FACTOR*imgLayer.getNormalizedBounds().getY();
			float borderWPixels =  host.getBorderWidth();
			// The border width is scaled by the canvas and divided by the canvas screen width,
			// which gives a fraction of the width. Example: if scaleToHeight gives 10 on a canvas
			// 500 wide, that is 0.02, and a template width of 2 gives 2 * 250 * 0.02 = 10 output
			// pixels.
			double scale = (imgLayer.getCanvas().scaleToHeight(borderWPixels)/imgLayer.getCanvas().getSize().getWidth());
			float strokeW = (float)(imgLayer.getCanvas().getTemplateWidth()*SCALE_FACTOR*scale);
			BasicStroke stroke = new BasicStroke(strokeW);
			// The stroke is centered on the path, so half of it lies outside the shape; this half
			// width offsets and pads the geometry below.
			double shapeStrokeDeflation = (strokeW / 2f);
			// Compute the crop bounds of the rotated shape
			Rectangle2D croppedRect = this.computeFitBounds(new Rectangle2D.Double(x, y, w, h),
					shapeStrokeDeflation, host.getCropSet(), host.getSourceImage(), rotation);
			
			// The path is fitted at the origin and snapshotted twice: temp is used for the border
			// stroke and p for the fill. The GeneralPath copies keep these fixed when the shape is
			// refitted in finally.
			fitShape(new Rectangle2D.Double(0, 0, w, h));
			GeneralPath temp = new GeneralPath(shape);
			
			Rectangle2D shapeBounds = new Rectangle2D.Double(0, 0, w+strokeW, h+strokeW);
			ImageUtils.rotatedBounds(shapeBounds, rotation);
			// convBounds is the box around the rotated shape plus its full stroke, and it drives
			// the centering offsets.
			Rectangle2D convBounds = ImageUtils.rotatedBounds(shapeBounds, rotation);
			
			Rectangle2D lastNonRotatedBounds = new Rectangle2D.Double(0, 0, w, h);
			fitShape(lastNonRotatedBounds);

			GeneralPath p = new GeneralPath(shape);
			Rectangle2D rotatedShapeBounds = ImageUtils.rotatedBounds(lastNonRotatedBounds, rotation);
			Rectangle2D transformedBounds = ImageUtils.rotatedBounds(new Rectangle2D.Double(0,0,w+strokeW, h+strokeW), rotation);
			
			if (state.isCurrentThreadWaiting()) throw(this.new SaveInterruptedException());
			// bi must hold the rotated shape with its border. big is the cropped view, and it is
			// written only when a source image exists.
			bi = new BufferedImage((int)Math.round(transformedBounds.getWidth()), (int)Math.round(transformedBounds.getHeight()), 
					BufferedImage.TYPE_INT_RGB);
			big = new BufferedImage((int)Math.round(croppedRect.getWidth()), (int)Math.round(croppedRect.getHeight()), 
					BufferedImage.TYPE_INT_RGB);
			big_g2 = big.createGraphics();
			g2 = bi.createGraphics();
			
			configureHints(g2);
			configureHints(big_g2);

			if (state.isCurrentThreadWaiting()) throw(this.new SaveInterruptedException());
			
			// The rotation, positioning of the shape, etc... is done here.
			AffineTransform base = g2.getTransform(); 

			Rectangle2D frameRect = new Rectangle2D.Double(0,0,w+strokeW, h+strokeW);
			// The first term centers the unrotated frame inside the rotated box, and half the
			// stroke moves the path origin inside the border. Example: w=100, h=50, stroke 10,
			// rotation 0 gives a box of 110x60 and transX = 0 + 5 = 5.
			double transX = (convBounds.getWidth()-frameRect.getWidth())/2+shapeStrokeDeflation;
			double transY = (convBounds.getHeight()-frameRect.getHeight())/2+shapeStrokeDeflation;
			Rectangle2D boundsLessBorder = new Rectangle2D.Double(0 ,0,w, h);
			
			//Paint the border on and fill it in with the border Color
			g2.setColor(host.getBorderColor());
			// The whole buffer, corners included, starts in the border color, so areas outside the
			// rotated shape read as border.
			g2.fillRect(0, 0, bi.getWidth(), bi.getHeight());
			
			g2.translate(transX, transY);
			// The rotation pivots on the shape's center in the translated space, so the translate
			// has to come before it.
			g2.rotate(Math.toRadians(rotation), boundsLessBorder.getWidth()/2.0,
					boundsLessBorder.getHeight()/2.0);
			
			//Fill the shape, then draw the border over it
			if((imgLayer.getOpacity()==1.0f && hasSourceImage))
				g2.setColor(host.getBorderColor());
			else 
				g2.setColor(imgLayer.getColor());
			
			g2.fill(p);
			
			g2.setStroke(stroke);
			g2.setColor(host.getBorderColor());
			g2.draw(temp);
			
			if (state.isCurrentThreadWaiting()) throw(this.new SaveInterruptedException());
			
			// The frame file is created only when the host has none yet.
			File frameTemp = host.getFrameFile();
			if(frameTemp == null)
				frameTemp = host.createFrameFile();
			big_g2.setColor(host.getBorderColor());
			big_g2.fillRect(0,	0,big.getWidth(),big.getHeight());
			// The translate is undone straight after drawing so that the next pass starts big_g2
			// from untranslated coordinates.
			big_g2.translate(croppedRect.getX(), croppedRect.getY());
			big_g2.drawImage(bi,  0,  0, null);
			big_g2.translate(-croppedRect.getX(), -croppedRect.getY());
			writeImage(hasSourceImage? big: bi, frameTemp);
			// Progress advances once for each of the three written images.
			state.incrementProgress();
			
			if (state.isCurrentThreadWaiting()) throw(this.new SaveInterruptedException());
			
			// Undoes the rotate and then the translate, in reverse order, so the clear covers the
			// whole buffer in device space, and then applies both again for the next pass.
			g2.rotate(Math.toRadians(-rotation), boundsLessBorder.getWidth()/2.0,
					boundsLessBorder.getHeight()/2.0);
			g2.translate(-transX, -transY);
			g2.setColor(Color.white);
			g2.fillRect(0,	0,bi.getWidth(),bi.getHeight());
			g2.translate(transX, transY);
			g2.rotate(Math.toRadians(rotation), boundsLessBorder.getWidth()/2.0,
					boundsLessBorder.getHeight()/2.0);
			
			if (state.isCurrentThreadWaiting()) throw(this.new SaveInterruptedException());
	        
	        //If the color's alpha is 0 (undefined) paint the shape white 
			Color col = Color.white;
			// A fully transparent layer color gives white whatever the opacity. Otherwise,
			// example: opacity 0.25 with a source image gives round(63.75) = 64 per channel, and
			// without one gives round(191.25) = 191.
			if (imgLayer.getColor().getAlpha() == 0)
				col = Color.white;
			//If there is an opacity paint it in a shade of grey
			else if (imgLayer.getOpacity() != 1.0) {
				int alpha = Math.round(255f * imgLayer.getOpacity());
				if (!hasSourceImage) {
					int grey = Math.round(255f * (1f - imgLayer.getOpacity()));
					col = new Color(grey, grey, grey);
				} else 
					col = new Color(alpha, alpha, alpha);
			}
			//Without a source image paint the shape black
			else if (!hasSourceImage)
				col = Color.black;
			g2.setColor(col);
			
			g2.fill(p);
			// In the frame mask the border is always black.
			g2.setColor(Color.black);
			g2.draw(temp);
			
			big_g2.setColor(Color.white);
			big_g2.fillRect(0,	0,big.getWidth(),big.getHeight());
			big_g2.translate(croppedRect.getX(), croppedRect.getY());
			big_g2.drawImage(bi,  0,  0, null);
			big_g2.translate(-croppedRect.getX(), -croppedRect.getY());
			// Unlike the frame and the mask, the frame mask file is taken from the host without
			// being created here.
			writeImage(hasSourceImage? big: bi, host.getFrameMaskFile());
			state.incrementProgress();
			
			if (state.isCurrentThreadWaiting()) throw(this.new SaveInterruptedException());
			
			g2.rotate(Math.toRadians(-rotation), boundsLessBorder.getWidth()/2.0,
					boundsLessBorder.getHeight()/2.0);
			g2.translate(-transX, -transY);
			g2.setColor(Color.white);
			g2.fillRect(0,	0,bi.getWidth(),bi.getHeight());
			g2.translate(transX, transY);
			g2.rotate(Math.toRadians(rotation), boundsLessBorder.getWidth()/2.0,
					boundsLessBorder.getHeight()/2.0);
			
			// The mask fill is black unless the layer color is fully transparent; then it is a
			// grey from the opacity, for example 0.5 gives round(127.5) = 128.
			Color shadeOfGrey = Color.black;
			
			//A transparent color gives a shade of grey by the opacity
			if (imgLayer.getColor().getAlpha() == 0){
				int grey = Math.round(255f * (1f - imgLayer.getOpacity()));
				shadeOfGrey = new Color(grey, grey, grey);
			}

			g2.setColor(shadeOfGrey);
			g2.fill(p);
			g2.setColor(Color.black);
			
			if (state.isCurrentThreadWaiting()) throw(this.new SaveInterruptedException());
			// The mask file is created lazily, in the same way as the frame file.
			File maskFile = host.getMaskFile();
			if (maskFile == null) {
				maskFile = host.createTempMaskFile();
			}
			big_g2.setColor(Color.white);
			big_g2.fillRect(0,	0,big.getWidth(),big.getHeight());
			big_g2.translate(croppedRect.getX(),croppedRect.getY());
			big_g2.drawImage(bi, 0, 0, null);
			big_g2.translate(-croppedRect.getX(),-croppedRect.getY());
			writeImage(hasSourceImage? big : bi, maskFile);
			state.incrementProgress();
		} catch(SaveInterruptedException ex) {
			return;
		} finally{
			// Runs on every exit: releases graphics and buffers, then puts the shared shape back
			// to the layer's screen geometry, which the fits above had replaced with output pixel
			// geometry.
			if (g2 != null) { g2.dispose(); g2 = null; }
			if (big_g2 != null) { big_g2.dispose(); big_g2 = null; }
			if (bi != null) { bi.flush(); bi = null; }
			if (big != null) { big.flush(); big = null; }
			fitShape(imgLayer.getScreenBounds());
		}
		} else 
			saveRenderedImagesAlt();
		
	}
	
	/**
	 * Covers user-masked shapes and unrotated ellipses. It writes the same three files, but it
	 * paints the mask work in an extra blockColor buffer that is padded by half the stroke on each
	 * side and then composited onto the rotated buffer.
	 */
	private void saveRenderedImagesAlt() throws Exception{
		host.getImageLayer().getCanvas().getEditor();
		CompositeFinalizer state = CompositeEditor.getSharedState();
		
		File temp = null;
		Graphics2D g2 = null, big_g2 = null, blockCol_g2 = null;
		BufferedImage andFrame = null, notFrame = null;
		BufferedImage blockColor = null;
		
		ImageLayer imgLayer = host.getImageLayer();
		
		try {
			float rotation = imgLayer.getRotation();
			boolean hasSourceImage = host.getSourceImage() != null;
			boolean hasRotation = !(rotation == 0f);
			double w = imgLayer.getCanvas().getTemplateWidth() * SCALE_FACTOR* imgLayer.getNormalizedBounds().getWidth();
			double h  = imgLayer.getCanvas().getTemplateHeight()*SCALE_FACTOR * imgLayer.getNormalizedBounds().getHeight();
			double x = imgLayer.getCanvas().getTemplateWidth() * SCALE_FACTOR*imgLayer.getNormalizedBounds().getX();
			double y = imgLayer.getCanvas().getTemplateHeight() * SCALE_FACTOR*imgLayer.getNormalizedBounds().getY();
			float borderWPixels =  host.getBorderWidth();
			TemplatePanel2 cnv = imgLayer.getCanvas();
			double scale = (cnv.scaleToHeight(borderWPixels) / imgLayer.getCanvas().getSize().getWidth());
			float strokeW = (float)(imgLayer.getCanvas().getTemplateWidth()*SCALE_FACTOR*scale);
			BasicStroke stroke = new BasicStroke(strokeW);
			double shapeStrokeDeflation = (strokeW / 2f);
			Rectangle2D shapeBounds = new Rectangle2D.Double(x, y, w, h);
			// The fill and stroke paths are both built from rounded sizes, so they match the
			// rounded blockColor size used later.
			Rectangle2D figBounds = new Rectangle2D.Double(0, 0, Math.round(w), Math.round(h));
			Rectangle2D croppedRect = null;
			// Without rotation the crop is simply the shape plus its stroke at the origin; only
			// rotated shapes need computeFitBounds.
			if (rotation != 0f) {
				croppedRect = this.computeFitBounds(shapeBounds, shapeStrokeDeflation, host.getCropSet(), host.getSourceImage(), rotation);
			}
			else {
				croppedRect = new Rectangle2D.Double(0,0, w+shapeStrokeDeflation*2, h+shapeStrokeDeflation*2);
			}
			//Set the shape's position and fill up the path
			fitShape(figBounds);
			GeneralPath smpath = new GeneralPath(shape); 
			Rectangle2D transformedBounds = new Rectangle2D.Double(0,0,w+strokeW, h+strokeW);
			transformedBounds = ImageUtils.rotatedBounds(transformedBounds, rotation);
			
			Rectangle2D lastNonRotatedBounds = new Rectangle2D.Double(0, 0, Math.round(w), Math.round(h));
			fitShape(lastNonRotatedBounds);
			
			GeneralPath path = new GeneralPath(shape);
			Rectangle2D rotatedShapeBounds = ImageUtils.rotatedBounds(lastNonRotatedBounds, rotation);
			Rectangle2D convBounds = ImageUtils.rotatedBounds(new Rectangle2D.Double(0,0,w+strokeW, h+strokeW), rotation);
			
			if (state.isCurrentThreadWaiting()) throw(this.new SaveInterruptedException());
			final int bufferType = BufferedImage.TYPE_INT_RGB;
			// andFrame holds the rotated rendering and notFrame the cropped copy; which of the two
			// is written depends on whether a source image exists.
			andFrame = new BufferedImage((int)Math.round(convBounds.getWidth()), (int)Math.round(convBounds.getHeight()), 
					bufferType);
			notFrame = new BufferedImage((int)Math.round(croppedRect.getWidth()), (int)Math.round(croppedRect.getHeight()), 
					bufferType);
			big_g2 = notFrame.createGraphics();
			g2 = andFrame.createGraphics();
			
			configureHints(g2);
			configureHints(big_g2);

			if (state.isCurrentThreadWaiting()) throw(this.new SaveInterruptedException());
			
			// Antialiasing is turned off for a rotated, borderless, user-masked shape, and the
			// same test is repeated for blockColor below.
			if (hasRotation && host.getBorderWidth() == 0 && host.getUserMaskFile() != null) {
				// Disable Anti aliasing
				g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);
				big_g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);
			}
			
			// The rotation, positioning of the shape, etc... is done here.
			AffineTransform base = g2.getTransform(); 

			Rectangle2D frameRect = new Rectangle2D.Double(0,0,w+strokeW, h+strokeW);
			double transX = (transformedBounds.getWidth()-frameRect.getWidth())/2+shapeStrokeDeflation;
			double transY = (transformedBounds.getHeight()-frameRect.getHeight())/2+shapeStrokeDeflation;
			Rectangle2D boundsLessBorder = new Rectangle2D.Double(0, 0, w, h);

			if (state.isCurrentThreadWaiting()) throw(this.new SaveInterruptedException());
			g2.setColor(host.getBorderColor());
			g2.fillRect(0, 0, andFrame.getWidth(), andFrame.getHeight());
			
			// Move to the appropriate location and rotate around the center
			g2.translate(transX, transY);
			g2.rotate(Math.toRadians(rotation), boundsLessBorder.getWidth()/2.0, boundsLessBorder.getHeight()/2.0);

			// The border color fills the inside only when the layer is opaque, has no user mask
			// and has a source image.
			g2.setColor(imgLayer.getOpacity() == 1.0f && host.getUserMaskFile()==null && hasSourceImage? host.getBorderColor() : imgLayer.getColor());
			g2.fill(path);
			
			if (state.isCurrentThreadWaiting()) throw(this.new SaveInterruptedException());
			
			// With no border, a rotated user-masked shape with a visible color still gets an
			// outline. Its width is computed like strokeW but for 1 pixel, and it is drawn in the
			// fill color still set on g2.
			if (host.getBorderWidth() > 0) {
				g2.setStroke(stroke);
				g2.setColor(host.getBorderColor());
				g2.draw(smpath);
			}
			else if (hasRotation && host.getUserMaskFile() != null && imgLayer.getColor().getAlpha() != 0) {
				// Without a border, draw a one pixel outline
				double outlineScale = (cnv.scaleToHeight(1f) / imgLayer.getCanvas().getSize().getWidth());
				float outlineW = (float)(imgLayer.getCanvas().getTemplateWidth()*SCALE_FACTOR*outlineScale);
				g2.setStroke(new BasicStroke(outlineW));
				g2.draw(smpath);
			}
			
			File frameTemp = host.getFrameFile();
			if(frameTemp == null)
				frameTemp = host.createFrameFile();
			
			if (state.isCurrentThreadWaiting()) throw(this.new SaveInterruptedException());
			big_g2.setColor(host.getBorderColor());
			big_g2.fillRect(0,	0,notFrame.getWidth(),notFrame.getHeight());
			big_g2.translate(croppedRect.getX(),croppedRect.getY());
			big_g2.drawImage(andFrame,0,0,null);
			big_g2.translate(-croppedRect.getX(), -croppedRect.getY());
			
			if (state.isCurrentThreadWaiting()) throw(this.new SaveInterruptedException());
			// Progress advances after each of the three writes, as in the other renderer.
			writeImage(hasSourceImage? notFrame : andFrame, frameTemp); // Save Frame as jpg file
			state.incrementProgress();
			
			if (state.isCurrentThreadWaiting()) throw(this.new SaveInterruptedException());
			// Rotate back
			g2.rotate(Math.toRadians(-rotation), boundsLessBorder.getWidth()/2.0, boundsLessBorder.getHeight()/2.0);
			g2.translate(-transX, -transY);
			
			// Clear the whole image to white
			g2.setColor(Color.white);
			g2.fillRect(0,	0,andFrame.getWidth(),andFrame.getHeight());
			// Move to the appropriate location and rotate around the center
			g2.translate(transX - shapeStrokeDeflation, transY - shapeStrokeDeflation);
			g2.rotate(Math.toRadians(rotation), boundsLessBorder.getWidth()/2.0 + shapeStrokeDeflation, 
					boundsLessBorder.getHeight()/2.0 + shapeStrokeDeflation);
			
			if (state.isCurrentThreadWaiting()) throw(this.new SaveInterruptedException());
			// The padding is added after rounding, and the int cast then truncates any fractional
			// half stroke.
			blockColor = new BufferedImage(
				(int) (Math.round(boundsLessBorder.getWidth()) + shapeStrokeDeflation * 2), 
				(int) (Math.round(boundsLessBorder.getHeight()) + shapeStrokeDeflation * 2), 
				bufferType);
			blockCol_g2 = blockColor.createGraphics();
			configureHints(blockCol_g2);
			// With no rotation, a black block the size of blockColor is laid under it on andFrame.
			if (!hasRotation) {
			g2.setColor(Color.black);
			g2.fillRect(0,	0,blockColor.getWidth(),blockColor.getHeight());
			}

			if (state.isCurrentThreadWaiting()) throw(this.new SaveInterruptedException());
			
			if (hasRotation && host.getBorderWidth() == 0 && host.getUserMaskFile() != null) {
				// Disable Anti aliasing
				blockCol_g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);
			}
			
			// Moves the path into the padded area so that the stroke drawn later is not clipped at
			// the edges.
			blockCol_g2.translate(shapeStrokeDeflation, shapeStrokeDeflation);
			
			// The same shade rules as the first renderer, but without the transparent-color case:
			// opacity 0.5 gives 128 with or without a source image, and an opaque layer gives
			// white with a source image or black without one.
			Color col = Color.white;
			//If there is an opacity paint it in a shade of grey
			if (imgLayer.getOpacity() != 1.0) {
				int alpha = Math.round(255f * imgLayer.getOpacity());
				if (!hasSourceImage) {
					int grey = Math.round(255f * (1f - imgLayer.getOpacity()));
					col = new Color(grey, grey, grey);
				} else 
					col = new Color(alpha, alpha, alpha);
			}
			//Without a source image paint the shape black
			else if (!hasSourceImage)
				col = Color.black;

			if (state.isCurrentThreadWaiting()) throw(this.new SaveInterruptedException());
			blockCol_g2.setColor(col);
			
			blockCol_g2.fill(path);
			
			if (state.isCurrentThreadWaiting()) throw(this.new SaveInterruptedException());
			// Now depending on opacity and user mask, apply one fill method or the other.
			if (imgLayer.getColor().getAlpha() > 0 && host.getUserMaskFile() != null) {

				Rectangle2D bounds= path.getBounds2D();
				bounds.setRect(bounds.getX() + shapeStrokeDeflation, bounds.getY() + shapeStrokeDeflation, bounds.getWidth(), bounds.getHeight());
				blockColor = host.renderWithMask(blockColor, bounds, true, true);
				// Copy the mask onto an opaque RGB image
				BufferedImage b2 = new BufferedImage(blockColor.getWidth(), blockColor.getHeight(), bufferType);
				Graphics2D g3= (Graphics2D)b2.getGraphics();
				configureHints(g3);
				g3.drawImage(blockColor, 0, 0, null);
				g3.dispose();
				blockColor.flush();
				blockColor= null;
				blockColor = b2;
			}
			else if (host.getUserMaskFile() != null) {
				blockCol_g2.setColor(Color.white);
				blockCol_g2.fill(path.getBounds2D());
			}
			else if (host.getUserMaskFile()== null) {
				blockCol_g2.setColor(Color.white);
				// Ellipses also cover the border area
				Rectangle2D bounds = path.getBounds2D();
				if (this.shapeType.equals("ellipse"))
					bounds.setRect(bounds.getX() - shapeStrokeDeflation, bounds.getY() - shapeStrokeDeflation, 
							bounds.getWidth() + strokeW, bounds.getHeight() + strokeW);
				blockCol_g2.fill(bounds);
				if (imgLayer.getColor().getAlpha() > 0) {
					blockCol_g2.setColor(col);
					blockCol_g2.fill(path);
				}
			}
			if (state.isCurrentThreadWaiting()) throw(this.new SaveInterruptedException());
			// blockColor may now be a new image, so the graphics is created again from it, and its
			// hints and antialiasing setting have to be applied again.
			blockCol_g2.dispose();
			blockCol_g2 = (Graphics2D)blockColor.getGraphics();
			
			configureHints(blockCol_g2);

			if (hasRotation && host.getBorderWidth() == 0 && host.getUserMaskFile() != null) {
				// Disable Anti aliasing
				blockCol_g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);
			}

			blockCol_g2.setStroke(stroke);
			blockCol_g2.translate(shapeStrokeDeflation, shapeStrokeDeflation);
			
			// The stroke over blockColor is black when there is a border and white otherwise.
			if(host.getBorderWidth() > 0)
				blockCol_g2.setColor(Color.black);
			else 
				blockCol_g2.setColor(Color.white);
			
			blockCol_g2.draw(smpath);
			// g2 still carries the half-stroke-shifted transform, so blockColor lines up with the
			// rotated shape.
			g2.drawImage(blockColor, 0, 0, null);
			
			if (state.isCurrentThreadWaiting()) throw(this.new SaveInterruptedException());
			big_g2.setColor(Color.white);
			big_g2.fillRect(0,	0,notFrame.getWidth(),notFrame.getHeight());
			big_g2.translate(croppedRect.getX(),croppedRect.getY());
			big_g2.drawImage(andFrame, 0, 0, null);
			big_g2.translate(-croppedRect.getX(), -croppedRect.getY());
			
			if (state.isCurrentThreadWaiting()) throw(this.new SaveInterruptedException());
			writeImage(hasSourceImage? notFrame : andFrame, host.getFrameMaskFile()); // Save the frame mask
			state.incrementProgress();
			
			// This fill happens after the frame mask is written and only changes blockColor, ready
			// for the mask pass.
			blockCol_g2.setColor(col);
			blockCol_g2.fill(path);
			
			blockCol_g2.dispose();
			
			if (state.isCurrentThreadWaiting()) throw(this.new SaveInterruptedException());
			// Rotate back
			g2.rotate(Math.toRadians(-rotation), boundsLessBorder.getWidth()/2.0+shapeStrokeDeflation, 
					boundsLessBorder.getHeight()/2.0+shapeStrokeDeflation);
			g2.translate(-transX+shapeStrokeDeflation, -transY+shapeStrokeDeflation);
			
			//Paint the background
			if (hasRotation && host.getUserMaskFile() != null) {
				g2.setColor(Color.white);
			}
			else g2.setColor(Color.black);
			g2.fillRect(0,	0,andFrame.getWidth(),andFrame.getHeight());
			
			if (state.isCurrentThreadWaiting()) throw(this.new SaveInterruptedException());
			// Goes back to the plain, unshifted transform used for path and smpath.
			g2.translate(transX, transY);
			g2.rotate(Math.toRadians(rotation), boundsLessBorder.getWidth()/2.0, boundsLessBorder.getHeight()/2.0);
			if (imgLayer.getColor().getAlpha() > 0) {
				g2.setColor(col);
				g2.fill(path);
			}
			
			if (state.isCurrentThreadWaiting()) throw(this.new SaveInterruptedException());
			// These branches pick the mask inside by the same user-mask and color-alpha cases used
			// for the frame mask.
			if (imgLayer.getColor().getAlpha() == 0 && host.getUserMaskFile() != null) {
				Rectangle2D bounds= path.getBounds2D();
				bounds.setRect(bounds.getX() + shapeStrokeDeflation, bounds.getY() + shapeStrokeDeflation, bounds.getWidth(), bounds.getHeight());
				blockColor = host.renderWithMask(blockColor, bounds, true, true);
				// Copy the mask onto an opaque RGB image
				BufferedImage b2 = new BufferedImage(blockColor.getWidth(), blockColor.getHeight(), bufferType);
				Graphics2D g3= (Graphics2D)b2.getGraphics();
				configureHints(g3);
				g3.drawImage(blockColor, 0, 0, null);
				g3.dispose();
				blockColor.flush();
				blockColor= null;
				blockColor = b2;
			}
			else if (host.getUserMaskFile() != null){
				if (!hasRotation) {
					blockCol_g2.setColor(Color.black);
					blockCol_g2.fill(path.getBounds2D());
					// Fill with the shade
					g2.setColor(col);
					g2.fill(path);
				}
				else {
					blockCol_g2.setColor(Color.black);
					blockCol_g2.fill(path.getBounds2D());
					
					// Fill White Area
					g2.setColor(Color.white);
					g2.fill(path);
				}

			}
			else if (host.getUserMaskFile() == null) {
				g2.setColor(Color.black);
				g2.fill(path.getBounds2D());
				if (imgLayer.getColor().getAlpha() > 0)
					g2.setColor(Color.white);
				else
					g2.setColor(col);
				g2.fill(path);
			}

			if (state.isCurrentThreadWaiting()) throw(this.new SaveInterruptedException());
			// The last composite is black over a rotated, user-masked, visibly colored shape, or
			// else an inverted blockColor or andFrame drawn back onto andFrame.
			if (host.getUserMaskFile() != null && hasRotation && imgLayer.getColor().getAlpha() != 0) {
				g2.setColor(Color.black);
				g2.fill(path);
			}
			else if (host.getUserMaskFile() != null) {
				blockColor = invertImage(blockColor);
				g2.drawImage(blockColor, 0, 0, null);
			}
			else {
				andFrame = invertImage(andFrame);
				g2.drawImage(andFrame, 0, 0, null);
			}

			if (state.isCurrentThreadWaiting()) throw(this.new SaveInterruptedException());
			// The outline uses the same one-pixel width rule as the frame pass.
			if (hasRotation && host.getUserMaskFile() != null && imgLayer.getColor().getAlpha() != 0) {
				double outlineScale = (cnv.scaleToHeight(1f) / imgLayer.getCanvas().getSize().getWidth());
				float outlineW = (float)(imgLayer.getCanvas().getTemplateWidth()*SCALE_FACTOR*outlineScale);
				g2.setStroke(new BasicStroke(outlineW));
				g2.setColor(Color.white);
			}
			else if(host.getBorderWidth() > 0)
				g2.setColor(Color.black);
			else
				g2.setColor(Color.white);
			
			g2.draw(smpath);
			
			// The mask file is created lazily, as in the other renderer.
			temp = host.getMaskFile();
			if (temp==null) 
				temp=host.createTempMaskFile();
			if (state.isCurrentThreadWaiting()) throw(this.new SaveInterruptedException());
			
			big_g2.setColor(Color.white);
			big_g2.fillRect(0,	0,notFrame.getWidth(),notFrame.getHeight());
			big_g2.translate(croppedRect.getX(),croppedRect.getY());
			big_g2.drawImage(andFrame, 0, 0, null);
			big_g2.translate(-croppedRect.getX(), -croppedRect.getY());

			if (state.isCurrentThreadWaiting()) throw(this.new SaveInterruptedException());
			writeImage(hasSourceImage? notFrame : andFrame, temp);
			state.incrementProgress();
			
		}catch(SaveInterruptedException ex) {
			return;
		} finally {
			if (g2 != null) { g2.dispose(); g2 = null; }
			if (big_g2 != null) { big_g2.dispose(); big_g2 = null; }
			if (blockCol_g2 != null) { blockCol_g2.dispose(); blockCol_g2 = null; }
			if (andFrame != null) { andFrame.flush(); andFrame = null; }
			if (notFrame != null) { notFrame.flush(); notFrame = null; }
			if (blockColor != null) { blockColor.flush(); blockColor = null; }
			
			// The shape is refitted to the screen bounds on every exit; a garbage collection is
			// then requested after the large buffers are released.
			fitShape(imgLayer.getScreenBounds());
			
			System.gc();
		}
	}
	
	/**
	 * Without a source image the result is just the size of the rotated border at the origin.
	 * Otherwise the crop area is fitted to the border in source-pixel proportions, its corners are
	 * rotated by the crop rotation and then by the layer rotation, and the minimum corner places a
	 * box the size of the rotated frame.
	 */
	private Rectangle2D computeFitBounds(Rectangle2D border, 
			double shapeStrokeDeflation, CropSet cropSet, 
			ImageData sImage, float rotation) {
		if (sImage== null)
		{
			Rectangle2D target = ImageUtils.rotatedBounds(border, rotation);
			return new Rectangle2D.Double(0,0,target.getWidth(),target.getHeight());
		}
		Dimension size = sImage.getSize();
		double sX = size.getWidth();
		double sY = size.getHeight();
		double w = border.getWidth();
		double h = border.getHeight();
		double x = border.getX();
		double y = border.getY();
		
		double left = -1;
		double top = -1;
		
		Rectangle2D cbounds = cropSet.getCropRect();
		double croppedH = cbounds.getHeight();
		double croppedW = cbounds.getWidth();
		
		// Fit the crop area to the border keeping its aspect ratio
		double fitW, fitH;
		// Compares aspect ratios in source pixels. Example: a 400x300 source with a 0.5x0.5 crop
		// has ratio 200/150 = 1.33, which is not below 1 for a 100x100 border, so fitH = 100 and
		// fitW = 133.3.
		if (croppedW * sX / (croppedH * sY) < w / h) {
			fitW = w;
			fitH = w * (croppedH * sY / (croppedW * sX));
		} else {
			fitW = h * (croppedW * sX / (croppedH * sY));
			fitH = h;
		}
		// Pixels per crop unit: fitW 133.3 over croppedW 0.5 gives 266.7.
		double scaleX = fitW / croppedW;
		double scaleY = fitH / croppedH;
		
		// Corners of Rectangle to Rotate
		Rectangle2D ogRect = new Rectangle2D.Double(cbounds.getX() * scaleX + shapeStrokeDeflation,
				cbounds.getY() * scaleY + shapeStrokeDeflation, cbounds.getWidth() * scaleX,
				cbounds.getHeight() * scaleY);
		double fullW = scaleX + shapeStrokeDeflation * 2d;
		double fullH = scaleY + shapeStrokeDeflation * 2d;
		Rectangle2D rotated = ImageUtils.rotatedBounds(new Rectangle2D.Double(0, 0, fullW, fullH), rotation);
		Point2D[] corners = ImageUtils.rotateRectCorners(ogRect, cropSet.getRotation() * 100d);

		// The rotation point is the center of the rectangle containing the photo
		double rotPointX = fullW / 2d;
		double rotPointY = fullH / 2d;
		AffineTransform invRotation = new AffineTransform();
		// The layer rotation pivots on the center of the stroke-padded full rectangle.
		invRotation.rotate(Math.toRadians(rotation), rotPointX, rotPointY);
		
		// Apply
		Point2D[] transCorners = new Point2D[8];
		invRotation.transform(corners, 0, transCorners, 0, 4);
		
		double[] xPoints = {transCorners[0].getX(), transCorners[1].getX(), transCorners[2].getX(), transCorners[3].getX()};
		double[] yPoints = {transCorners[0].getY(), transCorners[1].getY(), transCorners[2].getY(), transCorners[3].getY()};
		// Sorting gives the minimum corner at index 0 and the maximum at index 3.
		Arrays.sort(xPoints);
		Arrays.sort(yPoints);
		double minX = xPoints[0];
		double minY = yPoints[0];
		double spanX = Math.abs(xPoints[3] - xPoints[0]);
		double spanY = Math.abs(yPoints[3] - yPoints[0]);
		
		double xDef = minX - fullW / 2d;
		double yDef = minY - fullH / 2d;
		double fx = xDef + rotated.getWidth() / 2d;
		double fy = yDef + rotated.getHeight() / 2d;
		
		// Moved back by half the stroke so the box is relative to the unpadded shape.
		return new Rectangle2D.Double(fx - shapeStrokeDeflation, fy - shapeStrokeDeflation,
				rotated.getWidth(), rotated.getHeight());
	}
	
	/**
	 * Like computeFitBounds, except that the border is first grown by the stroke and the scaled
	 * crop is centered in it. Without a source image it returns the rotated size, offset by half
	 * the difference between the rotated and unrotated sizes.
	 */
	private Rectangle2D computeCenteredBounds(Rectangle2D border, 
			double shapeStrokeDeflation, CropSet cropSet, 
			ImageData sImage, float rotation) {
		if (sImage== null) {
			Rectangle2D r = ImageUtils.rotatedBounds(border, rotation);
			return new Rectangle2D.Double(r.getWidth() / 2d - border.getWidth() / 2d, 
					r.getHeight() / 2d - border.getHeight()/2d, r.getWidth(),r.getHeight());
		}
		Dimension size = sImage.getSize();
		double sX = size.getWidth();
		double sY = size.getHeight();
		double w = border.getWidth() + shapeStrokeDeflation * 2d;
		double h = border.getHeight() + shapeStrokeDeflation * 2d;
		double x = border.getX() - shapeStrokeDeflation;
		double y = border.getY() - shapeStrokeDeflation;
		
		double left = -1;
		double right = -1;
		double top = -1;
		double bot = -1;
		
		Rectangle2D cbounds = cropSet.getCropRect();
		double croppedH = cbounds.getHeight();
		double croppedW = cbounds.getWidth();
		
		// Fit the crop area to the border keeping its aspect ratio
		double fitW, fitH;
		if (croppedW * sX / (croppedH * sY) < w / h) {
			fitW = w;
			fitH = w * (croppedH * sY / (croppedW * sX));
		} else {
			fitW = h * (croppedW * sX / (croppedH * sY));
			fitH = h;
		}
		double scaleX = fitW / croppedW;
		double scaleY = fitH / croppedH;
		// Puts the center of the scaled crop at the center of the grown border.
		double originX = x + w / 2d - (scaleX * cbounds.getX() + scaleX * croppedW / 2d);
		double originY = y + h / 2d - (scaleY * cbounds.getY() + scaleY * croppedH / 2d);
		Rectangle2D rotated = ImageUtils.rotatedBounds(new Rectangle2D.Double(originX, originY, scaleX, scaleY), rotation);
		
		// Corners of Rectangle to Rotate
		Point2D[] corners = ImageUtils.rotateRectCorners(new Rectangle2D.Double(cbounds.getX() * scaleX,
				cbounds.getY() * scaleY, cbounds.getWidth() * scaleX, cbounds.getHeight() * scaleY),
				cropSet.getRotation() * 100d);

		// The rotation point is the center of the rectangle containing the photo
		double rotPointX = scaleX / 2d;
		double rotPointY = scaleY / 2d;
		AffineTransform invRotation = new AffineTransform();
		invRotation.rotate(Math.toRadians(rotation), rotPointX, rotPointY);
		
		// Apply
		Point2D[] transCorners = new Point2D[8];
		invRotation.transform(corners, 0, transCorners, 0, 4);
		
		double[] xPoints = {transCorners[0].getX(), transCorners[1].getX(), transCorners[2].getX(), transCorners[3].getX()};
		double[] yPoints = {transCorners[0].getY(), transCorners[1].getY(), transCorners[2].getY(), transCorners[3].getY()};
		Arrays.sort(xPoints);
		Arrays.sort(yPoints);
		double minX = xPoints[0];
		double minY = yPoints[0];
		double spanX = Math.abs(xPoints[3] - xPoints[0]);
		double spanY = Math.abs(yPoints[3] - yPoints[0]);
		
		double xDef = minX - scaleX / 2d;
		double yDef = minY - scaleY / 2d;
		double fx = xDef + rotated.getWidth() / 2d;
		double fy = yDef + rotated.getHeight() / 2d;
		
		return new Rectangle2D.Double(fx, fy, rotated.getWidth(), rotated.getHeight());
	}
	
	/**
	 * mkdir creates only the last directory level. The image is written through
	 * ImageUtils.writeJpegFile.
	 */
	private void writeImage(BufferedImage bi, File f) throws IOException{
		if (!f.getParentFile().exists()) {
			f.getParentFile().mkdir();
		}
		ImageUtils.writeJpegFile(bi, f, 0.95f);				
	}
	
	/**
	 * Maps each sample v to 255 - v into a new image, so 200 becomes 55 and black and white swap.
	 */
	private BufferedImage invertImage(BufferedImage bi) {
		RescaleOp inverter = new RescaleOp(-1.0f, 255f, null);
		return inverter.filter(bi, null);		
	}
	
	/**
	 * Keeps only fully white samples; every lower value becomes 0.
	 */
	private BufferedImage maskImage (BufferedImage bi) {
		// With offset 0 the table covers every byte value. The 255 entry is stored as a signed
		// byte but is looked up as an unsigned sample.
		final int BIT255 = 255;
		
		byte[] mask = new byte[256];
		for (int i = 0; i < 256; i++) {
			mask[i] = (byte) (i < BIT255 ? 0 : i);
		}
		ByteLookupTable lut = new ByteLookupTable(0, mask);
		LookupOp lo = new LookupOp(lut, null);

		BufferedImage blurdest = lo.filter(bi, null);		

		return blurdest;
		
	}	
	
	/**
	 * Only the type is written. A general-path shape adds an empty ShapePath element, and the XML
	 * constructor reads back only ShapeType.
	 */
	public void toXml(Document doc, Element ele) throws ParserConfigurationException, IOException {
		Element e = doc.createElement("ImageAreaShape");
		ele.appendChild(e);
		e.appendChild(XmlUtils.createTextElement(doc, "ShapeType", shapeType));
		if (shapeType.equals("general-path")){
			e.appendChild(doc.createElement("ShapePath"));
		}
	}
	
	/**
	 * An inner class, created with this.new at each checkpoint; both save methods catch it, so it
	 * never leaves them.
	 */
	private class SaveInterruptedException extends Exception {
        public SaveInterruptedException() {
            super("Save interrupted");
        }
	}
}
