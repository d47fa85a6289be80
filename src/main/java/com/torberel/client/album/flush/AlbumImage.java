/*
 * Models one image slot on an album page layer: the source image, its crop set, the clip shape,
 * the border and the mask and frame file paths. It draws a cached scaled copy of the image into
 * that page. Both constructors, the direct one and the XML one, set bounds, crop set and shape,
 * then call rescaleImage. rescaleImage caches an unscaled low-resolution variant at once and
 * starts a MyScaleThread. That thread scales, tints, masks and rotates a fresh copy, swaps it into
 * cachedImage under the instance lock and repaints. paintImage, which shares that lock, draws the
 * cache clipped to the shape, and paintOverlay adds highlight and border. writeXml emits the same
 * elements the XML constructor reads.
 */
package com.torberel.client.album.flush;

import com.torberel.client.ImageProject;
import com.torberel.client.FeatureFlags;
import com.torberel.client.projectionsales.ProjectionSalesView;
import com.torberel.utils.CropSet;
import com.torberel.utils.ImageData;
import com.torberel.utils.ImageUtils;
import com.torberel.utils.Lab;
import com.torberel.utils.PrintSize;
import com.torberel.utils.XmlUtils;
import com.torberel.utils.order.OrderOption;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.awt.image.IndexColorModel;
import java.awt.image.WritableRaster;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;

import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Registers itself as a listener on whichever crop set it holds, in the constructors,
 * rescaleImage, ensureCropSetAdded and rotateCropSet, and unregisters in releaseImage,
 * rotateCropSet and release.
 */
public class AlbumImage implements CropSet.CropSetSavedNotify {


	public static final Color grayColor = Color.gray;
	public static final Color darkGrayColor = Color.darkGray;
	
	/**
	 * Path of a temporary file named HR_ plus a unique id; while non-null the scale thread runs at
	 * maximum priority.
	 */
	protected File maskFile = null;
	protected File frameFile = null;
	/**
	 * Grayscale image whose levels become alpha in renderWithMask; on load it is forced into a
	 * Masks subdirectory.
	 */
	protected File userMaskFile = null;
	protected float userMaskRotation = 0;
	protected Shape imageShape = null;
	/**
	 * Replaced only through setCachedImage, which flushes the old image; the scale thread swaps it
	 * while holding this instance's lock.
	 */
	protected BufferedImage cachedImage = null;
	protected ImageData sourceImage = null;
	protected CropSet cropSet = null;
	/**
	 * Most recent background scaler; rescaleImage cancels it before starting another, so a stale
	 * thread cannot overwrite a newer result.
	 */
	protected Thread scaleThread = null;
	/**
	 * Screen rectangle the cached image is drawn at; paintImage and rescaleImage recompute it, and
	 * the scale thread resizes it to the finished image.
	 */
	protected Rectangle2D displayBounds = null;
	protected ImageProject project = null;
	protected Rectangle2D imageBounds = null;
	protected boolean highlighted = false;
	protected ImageLayer imageLayer = null;
	protected float borderWidth = 1f;
	protected Color borderColor = Color.black;
	protected boolean templateBased = false;
	protected String imageName = null;
	protected boolean holdsImage = true;
	/**
	 * Raw lists of OrderOption, written back as CropService and ImageService elements by writeXml.
	 */
	protected ArrayList cropServices = null;
	protected ArrayList imageServices = null;
	protected ImageAreaShape imageArea = null;
	/**
	 * True from a source, crop or mask change until the scale thread installs the new image;
	 * meanwhile paintImage stretches the stale cache into the unrotated fit bounds.
	 */
	private boolean needsRescale = false;
	protected String borderValue = null;
	/**
	 * Previous displayBounds, kept as a separate rectangle so that a size change of more than 2
	 * pixels in both dimensions can be detected between paints.
	 */
	private Rectangle2D lastBounds = new Rectangle2D.Double(0,0,1,1);
	/**
	 * Padding added around the user mask, in display pixels, before it is scaled and rotated.
	 */
	private static final int MARGIN = 5;
	
	/**
	 * imageArea must exist before updateShape and imageLayer before rescaleImage, which is why the
	 * steps run in this order.
	 */
	public AlbumImage(Rectangle2D imageBounds, Shape imageShape, ImageLayer canvas, ImageData sourceImage, CropSet cropSet, ImageProject project) {
		this.imageBounds = imageBounds;
		this.imageShape = imageShape;
		this.imageArea = new ImageAreaShape(imageShape, this);
		this.imageLayer = canvas;
		this.sourceImage = sourceImage;
		this.cropSet = cropSet;
		this.project = project;
		this.borderWidth = 1;
		if (cropSet != null) {
			cropSet.addListener(this);
		}
		// Only a mask or frame path that is already set gets a fresh unique path; nothing is
		// written to disk.
		ensureTempFiles();
		updateShape();
		rescaleImage();
	}
	
	/**
	 * Rebuilds a slot from a saved element. With templateBased false the image is looked up in the
	 * project by its Image id; with true it is constructed from the node itself. Number parsing
	 * failures in the required elements propagate out of the constructor.
	 */
	public AlbumImage(final ImageProject project, final Element node, final ImageLayer canvas, boolean templateBased) throws Exception {
		this.project = project;
		this.imageLayer = canvas;
		this.templateBased = templateBased;

		imageName = XmlUtils.getChildText(node, "Image");
		
		// Normal load: the crop set is found by numeric id on the image, falling back to the
		// TemplateCropSet element when the id is not known there.
		if (imageName != null && !templateBased) {
			sourceImage = project.getImageById(imageName);
			
			String test = XmlUtils.getChildText(node, "CropSetID");
			if (test != null && sourceImage != null) {
				// A CropSetID that is not a decimal long throws NumberFormatException here.
				cropSet = sourceImage.getCropSetById(new Long(test));
				if (cropSet == null) { 
					cropSet = CropSet.fromTemplateElement((Element)node.getElementsByTagName("TemplateCropSet").item(0));
				}
				if (cropSet != null) {
					cropSet.addListener(this);
				}
			}
			
		} else if (templateBased && XmlUtils.getChildText(node, "TemplateImageName") != null) { // loading a template
			
			// Template load: the node itself describes the image, and its storage key becomes
			// imageName.
			sourceImage = new ImageData(node, project);
			this.imageName = sourceImage.getStorageKey();
			cropSet = CropSet.fromTemplateElement((Element)node.getElementsByTagName("TemplateCropSet").item(0));
			if (cropSet != null) {
				cropSet.addListener(this);
			}
		}
		
		// Create a list of Image Services
		if (imageName != null) {
			NodeList imageServiceNodeList = node.getElementsByTagName("ImageService");
			if (imageServiceNodeList != null & imageServiceNodeList.getLength() > 0) {
				imageServices = new ArrayList();
				
				int imageServiceCount = imageServiceNodeList.getLength();

				for (int i = 0; i < imageServiceCount; i++) {
					OrderOption io = 
						new OrderOption( XmlUtils.getChildText((Element)imageServiceNodeList.item(i), "description"),
								XmlUtils.getChildText((Element)imageServiceNodeList.item(i), "id"));
					imageServices.add(io);
				}	
			}
			
			NodeList cropServiceNodeList = node.getElementsByTagName("CropService");
			
			// The editor's project settings supply the ids of the black-and-white and sepia
			// services; without settings both stay null and neither match below can succeed.
			Lab l = canvas.getCanvas().getEditor().getProjectSettings();
			
			String bwId = null;
			String sepiaId = null;
			
			if (l != null) {
				bwId = l.getBwId();
				sepiaId = l.getSepiaId();
			}
			
			if (cropServiceNodeList != null && cropServiceNodeList.getLength() > 0) {
				cropServices = new ArrayList();
				
				int cropServiceCount = cropServiceNodeList.getLength();
				
				for (int i = 0; i < cropServiceCount; i++)
				{
					OrderOption oc = 
							new OrderOption( XmlUtils.getChildText((Element)cropServiceNodeList.item(i), "description"),
									XmlUtils.getChildText((Element)cropServiceNodeList.item(i), "id"));
						
					// A black-and-white service sets resolutionChecked and a sepia one sets locked
					// on the crop set. selectSourceImage reads the first flag to pick an image
					// variant, and the scale thread reads the second to apply a lookup table.
					if (oc.getId().equals(bwId) && cropSet != null) 
					{ 
						cropSet.setResolutionChecked(true); 
					} else if (oc.getId().equals(sepiaId) && cropSet != null) 
					{ 
						cropSet.setLocked(true); 
					}
					
					cropServices.add(oc); 
				}
			}
		}
		
		// All four bounds elements are required; a missing or non-numeric one aborts loading.
		double x = Double.parseDouble(XmlUtils.getChildText(node, "ImageX"));
		double y = Double.parseDouble(XmlUtils.getChildText(node, "ImageY"));
		double w = Double.parseDouble(XmlUtils.getChildText(node, "ImageWidth"));
		double h = Double.parseDouble(XmlUtils.getChildText(node, "ImageHeight"));
		imageBounds = new Rectangle2D.Double(x,y,w,h);
		
		String test = XmlUtils.getChildText(node, "ImageMaskFile");
		if (test != null && !"".equals(test)) {
			maskFile = canvas.getCanvas().resolveFile(test);
		}
		
		test = XmlUtils.getChildText(node, "ImageFrameFile");
		if (test != null && !"".equals(test)) {
			frameFile = canvas.getCanvas().resolveFile(test);
		}
		
		test = XmlUtils.getChildText(node, "UserMaskFile");
		if (test != null && !"".equals(test)) {
			userMaskFile = canvas.getCanvas().resolveFile(test);
			// Example: /p/a.png becomes /p/Masks/a.png, while /p/Masks/a.png stays as it is.
			if (!userMaskFile.getParentFile().getName().equals("Masks")) {
				userMaskFile = new File(new File(userMaskFile.getParentFile(),"Masks"), userMaskFile.getName());
			}
		}
		
		test = XmlUtils.getChildText(node, "UserMaskRotation");
		if (test != null) {
			userMaskRotation = Float.parseFloat(test);
		}
		
		// The raw text is kept in borderValue even when it was scaled into a pixel width below.
		test = XmlUtils.getChildText(node, "Border");
		borderValue = test;
		Element borderElement = (Element)node.getElementsByTagName("Border").item(0);
		if (borderElement != null) {
			float tmp = Float.parseFloat(test);
			// Example: 0.01 on an 800x600 page gives 0.01 × 600 = 6.0. Zero, negatives and values
			// of 0.05 or more are used unchanged.
			if (tmp < 0.05 && tmp > 0) { // small values are a fraction of the shorter page side
				Rectangle2D r = getPageBounds();
				double side = Math.min(r.getWidth(), r.getHeight());
				tmp *= side;
				borderWidth = tmp;
			} else {
				borderWidth = tmp;
			}
			// All three colour attributes must be integers; an empty attribute throws
			// NumberFormatException.
			int r = Integer.parseInt(borderElement.getAttribute("ColorR"));
			int g = Integer.parseInt(borderElement.getAttribute("ColorG"));
			int b = Integer.parseInt(borderElement.getAttribute("ColorB"));
			borderColor = new Color(r,g,b);
			if (templateBased || canvas.getCanvas().getFixedSize() > 0) {
				String percentStr = borderElement.getAttribute("BorderPercent");
				if (percentStr != null && !"".equals(percentStr)) {
				}
			}
		}
		
		test = XmlUtils.getChildText(node, "HoldsImage");
		// An absent element or any text other than false leaves the slot holding an image.
		holdsImage = !"false".equals(test); // default is true
		
		// The shape comes from the ImageAreaShape element and is then fitted to the current page
		// bounds.
		imageArea = new ImageAreaShape((Element)node.getElementsByTagName("ImageAreaShape").item(0), this);
		imageShape = imageArea.getShape();
		updateShape();		
		
		// A template slot gets no cached image until something later calls rescaleImage.
		if (!templateBased) { rescaleImage(); }
	}

	/**
	 * Leaves every field at its default; callers must set imageArea and imageLayer before using
	 * methods that reach them.
	 */
	protected AlbumImage() { }

	/**
	 * Replaces an existing mask or frame path with a new unused one in the canvas directory.
	 */
	public void ensureTempFiles() {
		if (frameFile != null) {
			createFrameFile();
		}
		if (maskFile != null) {
			createTempMaskFile();
		}
	}
	
	/**
	 * Called before painting and hit testing, so the shape always follows the layer's current
	 * screen bounds.
	 */
	public void updateShape() {
		imageShape = imageArea.fitShape(getPageBounds());
	}
	
	/**
	 * The assigned shape lasts only until the next updateShape, which replaces it with imageArea's
	 * fitted shape.
	 */
	public void applyShapeName(String name) {
		imageShape = imageArea.createShape(name);
	}
	
	public Shape getShape() {
		return imageShape;
	}
	
	public Shape getAreaShape() {
		return imageArea.copyShape();
	}
	
	/**
	 * Stores the shape in the area first, then refits, so imageShape reflects the new shape at
	 * page size.
	 */
	public void setShape(Shape shape) {
		imageArea.setShape(shape);
		updateShape();
	}
	
	public Shape getClipShape() {
		return imageShape;
	}
	
	/**
	 * The layer's screen rectangle serves as the coordinate frame for crop fitting and shape
	 * fitting.
	 */
	public Rectangle2D getPageBounds() {
		return imageLayer.getScreenBounds();
	}
	
	/**
	 * Synchronized with the scale thread's swap, so cachedImage cannot be flushed or replaced
	 * mid-draw. It returns without drawing while a layer handle is active or the layer is locked.
	 */
	public synchronized void paintImage(Graphics2D g2d)  {
		try{
			Shape existingClip = g2d.getClip();
			
			if (cachedImage == null || imageShape == null || displayBounds == null || cropSet == null) { return; }
			
			updateShape();
			
			if (imageLayer.getActiveHandle() > 0) { return; }
			
			if(imageLayer.isLocked()) { return; }
			
			g2d.clip(imageShape);
			
			// While the cache is current, the bounds include rotation so they enclose the rotated
			// image; while stale, the unrotated bounds are used.
			displayBounds = computeFitBounds(!needsRescale);
			// Example: last 400x300, now 405x304; both differ by more than 2, so the crop is
			// refitted and a rescale starts. A width-only change does not trigger this, nor does
			// any change during a rescale or a canvas render.
			if (	(Math.abs(lastBounds.getWidth() - displayBounds.getWidth()) > 2) 
				&& 	(Math.abs(lastBounds.getHeight() - displayBounds.getHeight()) > 2) 
				&&	!needsRescale && !imageLayer.getCanvas().getRendering()
				) 
			{
				refreshCropSet();
			}
			// Copies the values, so lastBounds never aliases displayBounds.
			lastBounds.setFrame(displayBounds);
			
			float angle = imageLayer.getRotation();
			AffineTransform transform = null;
			
			// Rotates the graphics about the layer centre by the negative layer rotation; the
			// returned prior transform is restored after drawing.
			if (angle != 0 && !needsRescale) {
				transform = rotateGraphics(g2d, -imageLayer.getRotation());
			}
			
			if (imageLayer.getRotation() != 0) { g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON); }
			
			// A stale cache is stretched to the target bounds, while a finished cache is drawn at
			// its own pixel size from the bounds' origin.
			if (needsRescale) {
				displayBounds = computeFitBounds(!needsRescale);
				g2d.drawImage(cachedImage, 
							Math.round((float)displayBounds.getX()), 
							Math.round((float)displayBounds.getY()), 
							Math.round((float)displayBounds.getWidth()), 
							Math.round((float)displayBounds.getHeight()), 
							null);
			} else {
					g2d.drawImage(cachedImage, 
							Math.round((float)displayBounds.getX()), 
							Math.round((float)displayBounds.getY()), 
							Math.round(cachedImage.getWidth()), 
							Math.round(cachedImage.getHeight()), 
							null);

			}

			if (transform != null) {
				g2d.setTransform(transform);
			}
			
			// Restores the caller's clip, which the earlier clip call narrowed to the slot shape.
			g2d.setClip(existingClip);
		}
		catch(OutOfMemoryError e)
		{
			// Out-of-memory is delegated to the editor instead of being propagated to the painting
			// code.
			imageLayer.getCanvas().getEditor().handleOutOfMemory();
		}
	}
	
	/**
	 * Angle in degrees, pivoting on the layer's centre. Example: bounds (100,50,200,100) pivot at
	 * (200,100). Returns the transform from before the rotation.
	 */
	protected AffineTransform rotateGraphics(Graphics2D g2d, float angle) {
    	Rectangle2D rect = imageLayer.getScreenBounds();

    	double rotateRad = Math.toRadians(angle);
    	double rotateX = rect.getX() + rect.getWidth()/2.0;
    	double rotateY = rect.getY() + rect.getHeight()/2.0;
    	AffineTransform origTransform = g2d.getTransform();
    	g2d.rotate(rotateRad, rotateX, rotateY);
    	return origTransform;
	}
	
	/**
	 * Draws a red X across the shape's bounding box for a slot that should hold an image but has
	 * no cache yet.
	 */
	public void paintPlaceholder(Graphics2D g2d) {
		if (cachedImage == null && holdsImage) {
			g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			g2d.setColor(Color.red);
			g2d.setStroke(new BasicStroke(1f));
			Rectangle r = imageShape.getBounds();
			g2d.drawLine(r.x,  r.y,  r.x + r.width, r.y + r.height);
			g2d.drawLine(r.x + r.width,  r.y,  r.x, r.y + r.height);
		}
	}
	
	/**
	 * Skips both highlight and border while a layer handle is active.
	 */
	public void paintOverlay(Graphics2D g2d) {
		updateShape();
		
		if (imageLayer.getActiveHandle() > 0) { return; }
		
		if(highlighted) {
			g2d.setColor(darkGrayColor);
			g2d.fill(imageShape);
			g2d.setColor(grayColor);
		}		
		
		drawBorder(g2d);
	}
	
	private void drawBorder(final Graphics2D g2d) {
		final TemplatePanel2 canvas = this.imageLayer.getCanvas();

		// Borders of 0.5 or less are not drawn; the width is converted with the canvas's
		// scaleToHeight before becoming a stroke width.
		if (borderWidth > 0.5) {
			Stroke oldStroke = g2d.getStroke();
			g2d.setStroke(new BasicStroke(canvas.scaleToHeight(borderWidth)));
			g2d.setColor(borderColor);
			Shape r = getClipShape();
			g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			g2d.draw(r);
			g2d.setStroke(oldStroke);
		}
	}
	
	/**
	 * Passing the current image only clears the highlight. Otherwise the old crop set is detached
	 * and services are dropped. Because cropSet is then null, rescaleImage builds and saves a new
	 * crop set; with a null imageData, rescaleImage returns at once.
	 */
	public void setSourceImage(ImageData imageData) {
		highlighted = false;
		if (imageData != sourceImage) {
			if (sourceImage != null) releaseImage();
			sourceImage = imageData;
			needsRescale = true;
			rescaleImage();
			imageLayer.updateMask(imageData);
		}
	}
	
	public ImageData getSourceImage() {
		return sourceImage;
	}
	
	public CropSet getCropSet() {
		return cropSet;
	}
	
	public boolean hasSourceImage() {
		return (sourceImage != null);
	}
	
	/**
	 * Detaches the crop set from the image and from this listener, then clears the cache under the
	 * instance lock shared with painting.
	 */
	public void releaseImage() {
		if(cropSet != null && sourceImage != null)
		{
			sourceImage.removeCropSet(cropSet);
			cropSet.removeListener(this);
			
		}
		cropSet = null;
		sourceImage = null;
		synchronized (this) {
			setCachedImage(null);
		}
		imageServices = null;
		cropServices = null;
	}
	
	public ImageLayer getImageLayer() {
		return imageLayer;
	}
	
	/**
	 * Puts the crop set back on the image only when the image's list lacks it, re-registering this
	 * listener at the same time.
	 */
	public void ensureCropSetAdded() {
		if (cropSet == null || sourceImage == null) return;
		if (!sourceImage.getCropSets().contains(cropSet)) {
			sourceImage.addCropSetNow(cropSet);
			cropSet.addListener(this);
		}
	}
	
	/**
	 * Swaps the crop set for a copy, moving both image registration and listener to the copy.
	 * resolutionChecked wins over locked; each branch reapplies its service with a single
	 * PrintSize.EMPTY. One service is picked by key, at image or order level according to
	 * isBwCropLevel for both branches. No rescale happens here.
	 */
	public void rotateCropSet() {
		if (cropSet != null && sourceImage != null) {
			sourceImage.removeCropSet(cropSet);
			cropSet.removeListener(this);
			cropSet = cropSet.copy();
			sourceImage.addCropSetNow(cropSet);
			cropSet.addListener(this);
			if (cropSet.isResolutionChecked()) {
				ArrayList print = new ArrayList();
				print.add(PrintSize.EMPTY); 
				project.getLab().applyBwService(sourceImage, cropSet, print, project.getCurrentOrder(), true);

				ArrayList cropService = new ArrayList();
				String key = project.getLab().getBwId();
				if (project.getLab().isBwCropLevel()) {
					cropService.add(project.getLab().getImageServiceByKey(key));
				} else {
					cropService.add(project.getLab().getOrderServiceByKey(key));					
				}
				setCropServices(cropService);
			} else if (cropSet.isLocked()) {
				ArrayList print = new ArrayList();
				print.add(PrintSize.EMPTY); 
				project.getLab().applySepiaService(sourceImage, cropSet, print, project.getCurrentOrder(), true);	
				
				ArrayList cropService = new ArrayList();
				String key = project.getLab().getSepiaId();
				if (project.getLab().isBwCropLevel()) {
					cropService.add(project.getLab().getImageServiceByKey(key));
				} else {
					cropService.add(project.getLab().getOrderServiceByKey(key));					
				}
				setCropServices(cropService);
			}
		}
	}
	
	public void setHighlighted(boolean value) {
		highlighted = value;
	}
	
	public void setHoldsImage(boolean value) {
		holdsImage = value;
		// A slot that stops holding an image also drops its image, crop set and services.
		if (!holdsImage) {
			releaseImage();
		}
	}
	
	public boolean isHoldsImage() { 
		return holdsImage;
	}
	
	public boolean containsPoint(Point p) {
		updateShape();
		
		return imageShape.contains(p);
	}
	
	public boolean hitTest(Point p) {
		return hitTestChecked(p, true);
	}
	
	/**
	 * With requireImage true and holdsImage false it returns false without consulting the layer;
	 * otherwise the layer decides.
	 */
	public boolean hitTestChecked(Point p, boolean requireImage) {
		boolean isHit = false;
		
		if (!requireImage || holdsImage) {
			updateShape();
			
			isHit =  imageLayer.isHit(p);
		}
		
		return isHit;
	}
	
	/**
	 * The order matters: the running scaler is cancelled first, a missing crop set is created and
	 * saved, and the bounds are computed before the thread starts, since the thread reads
	 * displayBounds and cropSet.
	 */
	protected void rescaleImage() {
		if (sourceImage == null) return;
		cancelScaling();
		
		if (cropSet == null) {
			cropSet = createCropSet();
			cropSet.addListener(this);
		}
		
		displayBounds = getFitBounds();
		
		// The flag passed is true only when the editor is a ProjectionSalesView and
		// FeatureFlags.isProduct13Registered returns false.
		BufferedImage use = selectSourceImage(
			imageLayer.getCanvas().getEditor() instanceof ProjectionSalesView 
			&& !FeatureFlags.isProduct13Registered());
				
		// The unscaled variant is shown right away as a placeholder; paintImage stretches it while
		// needsRescale is true.
		setCachedImage(use);
		scaleThread = new MyScaleThread(use);
		scaleThread.setPriority(maskFile == null ? Thread.MIN_PRIORITY : Thread.MAX_PRIORITY);
		scaleThread.start();
	}
	
	public void markDirtyAndRescale()
	{
		needsRescale = true;
		rescaleImage();
	}
	
	/**
	 * Picks one of four variants: checked with use12 gives getLowResTurned; checked alone gives
	 * getLowResMirrored; use12 alone gives getLowResFlipped; neither gives getImage3.
	 */
	protected BufferedImage selectSourceImage(boolean use12) {
		BufferedImage use = null;
		if (cropSet != null && cropSet.isResolutionChecked()) {
			if (use12) {
				use = sourceImage.getLowResTurned();
			} else {
				use = sourceImage.getLowResMirrored();
			}
		} else {
			if (use12) {
				use = sourceImage.getLowResFlipped();
			} else {
				use = sourceImage.getImage3();
			}
		}
		
		if (maskFile != null) {
			// Any exception from converting the crop rectangle is printed and ignored; the chosen
			// variant is returned either way.
			try {
				Rectangle2D r = cropSet.toPixelRect(new Dimension(use.getWidth(), use.getHeight()));
				r.setRect(r.getX(), r.getY(), r.getWidth(), r.getHeight());
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return use;
	}
	
	public File getMaskFile() {
		return maskFile;
	}
	
	/**
	 * Tries HR_ plus a unique id in the canvas directory; each collision retries with a new id in
	 * that directory's parent. Only a path is produced.
	 */
	public File createTempMaskFile() {
		File parentDir = imageLayer.getCanvas().getDirectory();
		maskFile = new File(parentDir, "HR_"+TemplateFlusher.nextUniqueId());
		while (maskFile.exists()) {
			maskFile = new File(parentDir.getParentFile(), "HR_"+TemplateFlusher.nextUniqueId());
		}
		return maskFile;
	}
	
	public void setMaskFile(File maskFile) {
		this.maskFile = maskFile;
	}
	
	public void setUserMaskFile(File maskFile) {
		setUserMaskFileAndRefresh(maskFile, true);
	}
	
	/**
	 * The field is written under the lock because the scale thread reads it. With propagate false
	 * there is no rescale. The shadow layer receives the same file with propagate false, and its
	 * own instanceof check stops further forwarding.
	 */
	public void setUserMaskFileAndRefresh(File maskFile, boolean propagate) {
		synchronized (this) {
			this.userMaskFile = maskFile;
		}
		if (propagate) {
			needsRescale = true;
			rescaleImage();
		}
		if (imageLayer.getShadow() != null && !(this instanceof DropShadowLayer)) {
			imageLayer.getShadow().setUserMaskFileAndRefresh(maskFile, false);
		}
	}
	
	/**
	 * Unlike setUserMaskFile, this does not pass the change to the shadow layer.
	 */
	public void clearUserMaskFile() {
		userMaskFile = null;
		needsRescale = true;
		rescaleImage();
	}

	/**
	 * Sets the user mask rotation, not the layer rotation used for drawing.
	 */
	public void setRotation(float value) {
		userMaskRotation = value;
	}
	
	public float getRotation() {
		return userMaskRotation;
	}
	
	public File getUserMaskFile() {
		return userMaskFile;
	}

	/**
	 * Returns the low-resolution companion that MaskSettingsDialog.lrFileFor maps the mask to.
	 * When it is absent, loadPreview is called and its image discarded, so only loadPreview's side
	 * effects count. An IOException yields null; no user mask also yields null.
	 */
	public File getUserMaskFileOrCreate(){
		File mask = getUserMaskFile();
		
		if (mask == null) return null;
		
		File newFile = MaskSettingsDialog.lrFileFor(mask);
		try {
			if (newFile == null || !newFile.exists()) {
				BufferedImage img = MaskSettingsDialog.loadPreview((BufferedImage)null, mask);
				img.flush();
				img = null;
			}
		} catch (IOException e) {
			System.err.println("Can't apply mask file " + newFile);
			System.err.println("IOException: " + e.getMessage());
			newFile = null;
		}
		return newFile;
	}
	
	public File getFrameFile() {
		return frameFile;
	}
	
	/**
	 * Same naming and collision rule as createTempMaskFile.
	 */
	public File createFrameFile() {
		File parentDir = imageLayer.getCanvas().getDirectory();
		frameFile = new File(parentDir, "HR_"+TemplateFlusher.nextUniqueId());
		while (frameFile.exists()) {
			frameFile = new File(parentDir.getParentFile(), "HR_"+TemplateFlusher.nextUniqueId());
		}
		return frameFile;
	}
	
	/**
	 * Example: HR_42 gives HR_42_mask in the same directory; a frame path is created first if none
	 * exists.
	 */
	public File getFrameMaskFile() {
		File file = getFrameFile();
		if (file == null) {
			file = createFrameFile();
		}
		return new File(file.getParentFile(), file.getName() + "_mask");
	}
	
	/**
	 * When the area needs rendering it is saved; otherwise both temporary paths are cleared.
	 */
	public void resetFiles() throws Exception {
		if (imageArea.needsRendering()) {
			imageArea.save();
		} else {
			maskFile = null;
			frameFile = null;
		}
	}
	
	public Dimension getImageDimension() {
		if (sourceImage != null) {
			return sourceImage.getSize();
		} else {
			// Fallback size for an empty slot, so fit computations still have a nonzero image
			// size.
			return new Dimension(100, 100);
		}
	}
	
	public void setBorderColor(Color c) {
		borderColor = c;
	}
	
	public void setBorderWidth(float v) {
		borderWidth = v;
	}
	
	/**
	 * Marks the cache stale and rescales so the new crop shows up.
	 */
	public void setCropSet(CropSet cropSet) {
		this.cropSet = cropSet;
		markDirtyAndRescale();
	}
	
	public Color getBorderColor() {
		return borderColor;
	}
	
	public float getBorderWidth() {
		return borderWidth;
	}
	
	public String getImageName() {
		return imageName;
	}

	public ArrayList getImageServices() {
		return imageServices;
	}
	
	public ArrayList getCropServices() { 
		return cropServices;	
	}

	public void setImageServices(ArrayList imageServices) {
		this.imageServices = imageServices;
	}
	
	public void setCropServices(ArrayList cropServices) {
		this.cropServices = cropServices;
	}
	
	/**
	 * With no cache or crop set yet, only the shape is refitted.
	 */
	public void refreshCropSet() {
		if (cachedImage != null && cropSet != null) {
			fitCropSet(cropSet);
			markDirtyAndRescale();
		}
		updateShape();
	}
		
	/**
	 * Blocks until the most recently started scaler ends; returns at once if none was started.
	 */
	public void waitForScaling() throws Exception {
		if (scaleThread != null) {
			scaleThread.join();
		}
	}
	
	private Rectangle2D getFitBounds() {
		return computeFitBounds(true);
	}
	
	/**
	 * Requires a non-null cropSet, whose rectangle is treated as fractions of the image, since
	 * width times imageWidth gives pixels. It returns the whole image's screen rectangle, scaled
	 * so the crop covers the page and centred on the page centre. Example: image 1000x800, crop
	 * (0.1,0.1,0.5,0.5), page (0,0,300,300); crop aspect 1.25 is not below 1, so fitHeight=300 and
	 * fitWidth=375. The scales are 750 and 600, giving (-112.5,-60,750,600).
	 */
	public Rectangle2D computeFitBounds(boolean includeRotation)
		{
		Rectangle2D pageBounds =  getPageBounds(); // rectangle for cropset coordinates
		Dimension imageDim = getImageDimension();
		double imageWidth = imageDim.getWidth();
		double imageHeight = imageDim.getHeight();
		double pageWidth = pageBounds.getWidth();
		double pageHeight = pageBounds.getHeight();
		double pageX = pageBounds.getX();
		double pageY = pageBounds.getY();
		double templateWidth = -1;
		double templateHeight = -1;
		
		double xScale = -1;
		double yScale = -1;
		
		Rectangle2D cropRect = cropSet.getCropRect();
		
		double cropSetHeight = cropRect.getHeight();
		double cropSetWidth = cropRect.getWidth();
	
		double fitHeight = -1;
		double fitWidth = -1;
		
		// A crop narrower than the page matches page width and overflows in height; otherwise it
		// matches height and overflows in width.
		if((cropSetWidth*imageWidth)/(cropSetHeight*imageHeight) < (pageWidth/pageHeight))
		{
			fitWidth = pageWidth;
			fitHeight = pageWidth * ((cropSetHeight*imageHeight)/(cropSetWidth*imageWidth));
		}
		else
		{
			fitHeight = pageHeight;
			fitWidth = pageHeight * ((cropSetWidth*imageWidth)/(cropSetHeight*imageHeight));
		}
		
		xScale = fitWidth/cropSetWidth;
		yScale = fitHeight/cropSetHeight;
		
		double absX = pageX + (pageWidth/2) - (xScale * cropRect.getX() + (xScale * cropSetWidth)/2);
		double absY = pageY + (pageHeight/2) - (yScale * cropRect.getY() + (yScale * cropSetHeight)/2);
		double absWidth = xScale;
		double absHeight = yScale;
		
		// Calculate the frame of the image to make sure everything fits when rotated
    	float angle = imageLayer.getRotation();
    	
    	// The four image corners are rotated about the crop centre, and the axis-aligned box
    	// around them becomes the result; only the first four array slots are used.
    	if ((angle != 0) && includeRotation) {
    		Rectangle2D frame = new Rectangle2D.Double(cropRect.getX()*xScale, cropRect.getY()*yScale, cropRect.getWidth()*xScale, cropRect.getHeight()*yScale);
    		Rectangle2D origBounds = new Rectangle2D.Double(absX,absY,absWidth,absHeight);

    		Point2D[] coords = new Point2D[4];
        	coords[0] =  new Point2D.Double(origBounds.getMinX(), origBounds.getMinY());
        	coords[1] =  new Point2D.Double(origBounds.getMaxX(), origBounds.getMinY());
        	coords[2] =  new Point2D.Double(origBounds.getMaxX(), origBounds.getMaxY());
        	coords[3] =  new Point2D.Double(origBounds.getMinX(), origBounds.getMaxY());

        	double rotateX = absX + frame.getX() + frame.getWidth()/2.0;
        	double rotateY = absY + frame.getY() + frame.getHeight()/2.0;
        			
        	AffineTransform trans = new AffineTransform();
        	trans.rotate(Math.toRadians(imageLayer.getRotation()), rotateX, rotateY);
            
        	Point2D[] coords2 = new Point2D[8];

        	trans.transform(coords, 0, coords2, 0, 4);

        	double[] xList = {coords2[0].getX(), coords2[1].getX(), coords2[2].getX(), coords2[3].getX() };        	
        	double[] yList = {coords2[0].getY(), coords2[1].getY(), coords2[2].getY(), coords2[3].getY() };
        	Arrays.sort(xList);
        	Arrays.sort(yList);
        	
        	absX = xList[0];
        	absY = yList[0];
        	absWidth = Math.abs(xList[3] - xList[0]);
        	absHeight = Math.abs(yList[3] - yList[0]);
        }
		return new Rectangle2D.Double(absX, absY, absWidth, absHeight);
	}
	
	/**
	 * Width and height of ImageUtils.rotatedBounds applied to a width-by-height rectangle at the
	 * origin.
	 */
	private double[] computeSizeWithBorder(double width, double height, float pixels)
		{
		Rectangle2D result = ImageUtils.rotatedBounds(new Rectangle2D.Double(0,0,width,height), pixels);
		return new double[] { result.getWidth(), result.getHeight() };
	}
	
	/**
	 * Classifies the page by aspect: landscape is type 1 and uses computeFitRect; portrait (type
	 * 2) and square (type 3) use computeCoverRect. For portrait the aspect is inverted so it is
	 * never below 1. Example: a 300x600 page gives 0.5, then type 2 with aspect 2.
	 */
	public void fitCropSet(CropSet cropSet)
		{
		Rectangle2D bounds = getPageBounds();
		double cropAspect = bounds.getWidth()/ bounds.getHeight();
		// set type: 1 wider than tall, 2 taller than wide, 3 square
		int setType = 1;
		if (cropAspect == 1d) 
		{
			setType = 3;
		}
		else if (cropAspect > 1d) 
		{
			setType = 1;
		}
		else
		{
			setType = 2;
			cropAspect = 1d/ cropAspect;
		}
		cropSet.setType(setType);
		Rectangle2D r = null;
		if(setType == 1)
		{
			r = CropSet.computeFitRect(cropSet.getCropRect(), cropAspect, sourceImage.getSize());
		}
		else
		{
			r = CropSet.computeCoverRect(cropSet.getCropRect(), cropAspect, sourceImage.getSize());
		}
			
		cropSet.setCropRect(r);
	}
	
	/**
	 * Uses the same classification as fitCropSet, but fits against the rectangle of the image's
	 * best crop set for the current order. The parent id is 5 when the editor is embedded and the
	 * frame index otherwise; the crop set is added and saved before it is returned.
	 */
	public CropSet createCropSet() {
		Rectangle2D bounds = getPageBounds(); // this is the rectangle for the cropset coordinates
		double cropAspect = bounds.getWidth()/ bounds.getHeight();
		// set type: 1 wider than tall, 2 taller than wide, 3 square
		int setType = 1;
		if (cropAspect == 1d) {
			setType = 3;
		} else if (cropAspect > 1d) {
			setType = 1;
		} else {
			setType = 2;
			cropAspect = 1d/ cropAspect;
		}
		CropSet cropSet = sourceImage.createCropSetFromSizeFull(null, cropAspect, 1d, setType, 2, false, project.getCurrentOrderNumber());
		CropSet c = sourceImage.findBestCropSet(project.getCurrentOrder());
		
		Rectangle2D r = null;
		if(setType == 1)
		{
			r = CropSet.computeFitRect(c.getCropRect(), cropAspect, sourceImage.getSize());
		}
		else
		{
			r = CropSet.computeCoverRect(c.getCropRect(), cropAspect, sourceImage.getSize());
		}
		
		cropSet.setCropRect(r);
		
		if (imageLayer.getCanvas().getEditor().isEmbedded()) {
			cropSet.setParentId(5);
		} else {
			cropSet.setParentId(imageLayer.getCanvas().getEditor().getFrame().getIndex());
		}
		
		sourceImage.addCropSet(cropSet, false);
		sourceImage.saveCropSets();
		
		return cropSet;
	}
	
	/**
	 * Repaints only when qualifier matches this image's storage key and the crop set ids are
	 * equal; it requires this slot to have a crop set whenever the key matches.
	 */
	public void setTextStyle(String qualifier, CropSet cropSet) {
		if (sourceImage != null
				&& sourceImage.getStorageKey().equals(qualifier)
				&& this.cropSet.getCropSetId() == cropSet.getCropSetId()) {
			getImageLayer().getCanvas().repaint();
		}
	}
	
	private void setBorderValue(String value) {
		borderValue = value;
	}
	
	public String getBorderValue() {
		return borderValue;
	}
	
	/**
	 * Writes the state of this image area as child elements of the given element.
	 */
	public void writeXml(Document xmlDocument, Element newElement, boolean refOnly, boolean template) throws ParserConfigurationException, IOException {
		
		// Element names match what the XML constructor reads back.
		newElement.appendChild(XmlUtils.createTextElement(xmlDocument, "ImageX", String.valueOf(imageBounds.getX())));
		newElement.appendChild(XmlUtils.createTextElement(xmlDocument, "ImageY", String.valueOf(imageBounds.getY())));
		newElement.appendChild(XmlUtils.createTextElement(xmlDocument, "ImageWidth", String.valueOf(imageBounds.getWidth())));
		newElement.appendChild(XmlUtils.createTextElement(xmlDocument, "ImageHeight", String.valueOf(imageBounds.getHeight())));
		newElement.appendChild(XmlUtils.createTextElement(xmlDocument, "CropSetID", cropSet == null ? "" : String.valueOf(cropSet.getCropSetId())));
		
		imageArea.toXml(xmlDocument, newElement);
		
		Element borderWidthNode = xmlDocument.createElement("Border");
		newElement.appendChild(borderWidthNode);
		// The width is written in absolute units, so on reload only values between 0 and 0.05 are
		// rescaled as page fractions.
		borderWidthNode.appendChild(xmlDocument.createTextNode(String.valueOf(borderWidth)));
		
		TemplatePanel2 tempPanel = imageLayer.getCanvas();
		
		borderWidthNode.setAttribute("ColorR", String.valueOf(borderColor.getRed()));
		borderWidthNode.setAttribute("ColorG", String.valueOf(borderColor.getGreen()));
		borderWidthNode.setAttribute("ColorB", String.valueOf(borderColor.getBlue()));
		// BorderPercent is the template-scaled width divided by the template width.
		borderWidthNode.setAttribute("BorderPercent", String.valueOf(tempPanel.scaleByTemplateHeight(borderWidth)/tempPanel.getTemplateWidth()));
		
		newElement.appendChild(XmlUtils.createTextElement(xmlDocument, "ImageMaskFile", maskFile == null ? "" : maskFile.getAbsolutePath()));
		newElement.appendChild(XmlUtils.createTextElement(xmlDocument, "ImageFrameFile", frameFile == null ? "" : frameFile.getAbsolutePath()));
		newElement.appendChild(XmlUtils.createTextElement(xmlDocument, "UserMaskFile", getUserMaskFile() == null ? "" : getUserMaskFile().getAbsolutePath()));
		newElement.appendChild(XmlUtils.createTextElement(xmlDocument, "UserMaskRotation", String.valueOf(userMaskRotation)));
		// The storage key is written only when refOnly is true and an image exists; otherwise the
		// element is empty.
		newElement.appendChild(XmlUtils.createTextElement(xmlDocument, "Image", sourceImage == null || !refOnly ? "" : sourceImage.getStorageKey()));

		// Template output embeds the image description and its crop set, which the constructor's
		// descendant searches for TemplateCropSet find again.
		if (template && sourceImage != null && cropSet != null) {
			Element imageDataElement = xmlDocument.createElement("ImageData");
			sourceImage.writeTemplateXml(xmlDocument, imageDataElement);
			imageDataElement.appendChild(CropSet.toTemplateXmlNode(cropSet, xmlDocument));
			newElement.appendChild(imageDataElement);
		}
		
		newElement.appendChild(XmlUtils.createTextElement(xmlDocument, "HoldsImage", String.valueOf(holdsImage)));
		
		if (imageServices != null && imageServices.size() > 0) {
			Iterator it = imageServices.iterator();
			while (it.hasNext()) {
				Element imageService = xmlDocument.createElement("ImageService");
				newElement.appendChild(imageService);
				OrderOption io = (OrderOption) it.next();
				imageService.appendChild(XmlUtils.createTextElement(xmlDocument, "id", io.getId()));
				imageService.appendChild(XmlUtils.createTextElement(xmlDocument, "description", io.getDescription()));
			}
		}
		
		if (cropServices != null && cropServices.size() > 0) {
			Iterator it = cropServices.iterator();
			while (it.hasNext()) {
				Element cropService = xmlDocument.createElement("CropService");
				newElement.appendChild(cropService);
				OrderOption oc = (OrderOption) it.next();
				cropService.appendChild(XmlUtils.createTextElement(xmlDocument, "id", oc.getId()));
				cropService.appendChild(XmlUtils.createTextElement(xmlDocument, "description", oc.getDescription()));
			}
		}
	}
	
	/**
	 * After this, most methods fail on null fields; a running scaler notices the nulls in its
	 * checks and exits.
	 */
	public void release() {
		synchronized(this) {
			setCachedImage(null);
		}
		if (cropSet != null) {
			cropSet.removeListener(this);
		}
		cropSet = null;
		sourceImage = null;
		project = null;
		imageLayer = null;
		imageBounds = null;
		displayBounds = null;
		scaleThread = null;
		imageShape = null;
	}
	
	public BufferedImage renderMasked(BufferedImage image, boolean guardSourceImage, boolean needsHighRes) throws IOException {
		return renderWithMask(image, new Rectangle2D.Double(0, 0, image.getWidth(), image.getHeight()), guardSourceImage, needsHighRes);
	}
	
	/**
	 * Returns null when there is no mask file. It copies the image into ARGB, turns mask gray
	 * levels into alpha and keeps only covered pixels via DstIn. The full mask is used for high
	 * resolution and the low-resolution companion otherwise. The finally block releases every
	 * intermediate if a step throws.
	 */
	public synchronized BufferedImage renderWithMask(BufferedImage image, Rectangle2D displayBounds, boolean guardSourceImage, boolean needsHighRes) throws IOException {
		BufferedImage masked = null;
		BufferedImage scaledMask = null;
		BufferedImage rotated = null;
		BufferedImage src = null;
		BufferedImage mask = null;
		Graphics2D g2d = null;
		Graphics2D g2dMask = null;
		File file = null;
		if (needsHighRes) {
			file = getUserMaskFile();
		} else {
			file = getUserMaskFileOrCreate();
		}
		if (file != null) {
			try {
				imageLayer.getRotation();
				
				masked = new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_INT_ARGB);
				g2d = (Graphics2D)masked.getGraphics();

				g2d.drawImage(image, 0, 0, null);
				

				// Lets the caller's image be released early, once its pixels are copied.
				if (guardSourceImage) {
					image.flush();
					image = null;
				}
				
				mask = ImageUtils.toGrayscale(ImageUtils.readImage(file));
				
				// Converts the display-pixel margin into mask pixels. Example: a mask 1000 wide at
				// display width 500 gives ratio 2, so 10 black mask pixels go on each side, for a
				// total width of 1020.
				double ratioX = mask.getWidth(null) / displayBounds.getWidth();
				double ratioY = mask.getHeight(null) / displayBounds.getHeight();
				scaledMask = new BufferedImage(mask.getWidth(null) + (int)Math.ceil(ratioX * MARGIN) * 2, mask.getHeight(null) + (int)Math.ceil(ratioY * MARGIN) * 2, BufferedImage.TYPE_BYTE_GRAY);
				g2dMask = (Graphics2D)scaledMask.getGraphics();
				g2dMask.setColor(Color.BLACK);
				g2dMask.fillRect(0,0,scaledMask.getWidth(null),scaledMask.getHeight(null));
				g2dMask.drawImage(mask, (int)Math.floor(ratioX * MARGIN), (int)Math.floor(ratioY * MARGIN), null);
				mask.flush();
				mask = null;
				g2dMask.dispose();
				g2dMask = null;
				
				if (userMaskRotation != 0f) {
					rotated = ImageUtils.rotateImage(scaledMask, userMaskRotation);
					scaledMask.flush();
					scaledMask = rotated;
					rotated = null;
				}
				
				// Scales the padded mask to the display size plus 8 pixels in each dimension; the
				// drawing below offsets it by 4 so the extra is split evenly.
				src = ImageUtils.scaleImageXY(scaledMask, 
						((Math.ceil(displayBounds.getWidth()) + 8.0) / scaledMask.getWidth()),
						((Math.ceil(displayBounds.getHeight()) + 8.0)/ scaledMask.getHeight()));
				
				scaledMask.flush();
				scaledMask = src;
				src = null;

				// Reinterpret the gray levels as alpha values
				WritableRaster raster = scaledMask.getRaster();
				byte reds[] = new byte[256];
				for(int i = 0; i < reds.length; i++)
				{
					reds[i] = (byte)i;
				}
				// Entry i has red, green, blue and alpha all equal to i, so black becomes fully
				// transparent and white fully opaque.
				IndexColorModel icm = new IndexColorModel(8, 256, reds, reds, reds, reds);
				
				src = new BufferedImage(icm, raster, false, null);
				scaledMask.flush();
				scaledMask = src;
				src = null;
				
				//Apply the mask to the image
				g2d.setComposite(AlphaComposite.DstIn);
				g2d.drawImage(scaledMask, 
						(int) Math.floor(displayBounds.getX()) - 4, 
						(int) Math.floor(displayBounds.getY()) - 4, 
						(int)(Math.ceil(displayBounds.getWidth()) + 8.0),
						(int)(Math.ceil(displayBounds.getHeight()) + 8.0),
						null);
				g2d.dispose();
				g2d = null;
				
				scaledMask.flush();
				scaledMask = null;

			} finally {
				if (mask != null) {
					mask.flush();
				}
				if (scaledMask != null) {
					scaledMask.flush();
				}
				if (rotated != null) {
					rotated.flush();
				}
				if (src != null) {
					src.flush();
				}
				if (g2d != null) {
					g2d.dispose();
				}
				if (g2dMask != null) {
					g2dMask.dispose();
				}
			}
		}
		return masked;
	}
	
	/**
	 * Flushes the old image before dropping it; callers on other threads hold the instance lock.
	 */
	protected void setCachedImage(BufferedImage image) {
		if (cachedImage != null) {
			cachedImage.flush();
			cachedImage = null;
		}
		cachedImage = image; 
	}
	
	/**
	 * The flag is set before cancel, so even if stopping the thread throws, the thread still
	 * discards its result at its cancelled check.
	 */
	public void cancelScaling() {
		if (scaleThread != null){
			((MyScaleThread)scaleThread).cancelled = true;
			try {
				((MyScaleThread)scaleThread).cancel();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Static setter through which the inner scaler clears needsRescale inside the lock.
	 */
	static void setNeedsRescale(AlbumImage albumImage, boolean b) 
	{
		albumImage.needsRescale  = b;
		
	}
	
	/**
	 * Background scaler whose result replaces cachedImage unless it is cancelled or the slot is
	 * released meanwhile.
	 */
	protected class MyScaleThread extends Thread {
		public boolean cancelled = false;
		private BufferedImage source = null;
		
		public MyScaleThread(BufferedImage source) {
			this.source = source;
		}
		
		public void run() {
			try{
				if (displayBounds == null 
						|| source == null
						|| cropSet == null
						|| imageLayer == null) { return; }
	
				Rectangle2D bounds = computeFitBounds(false);
				// Example: bounds 750x600 and source 1501x1201 give 750/1500 = 0.5, and the
				// shorter side check gives 600.5, so scaling proceeds.
				double widthRatio = Math.max(bounds.getWidth(), bounds.getHeight()) / Math.max(source.getWidth()-1, source.getHeight()-1);
				
				if (widthRatio * Math.min(source.getWidth(), source.getHeight()) < 1d) {
					return; // scaled image would be smaller than one pixel
				}
				
				BufferedImage tmpImg = ImageUtils.scaleImage(source, widthRatio);
				if (cropSet != null) {
					// A locked crop set gets ImageUtils.applyLookupTable applied to the scaled
					// copy.
					if (cropSet.isLocked()) {
						tmpImg = ImageUtils.applyLookupTable(tmpImg);
					}
				}
				if (getUserMaskFileOrCreate() != null && cropSet != null) {
					BufferedImage newTmpImg = null;
					try {
						// The mask is fitted to the crop region in the scaled image's pixels; a
						// failed mask render keeps the unmasked copy.
						Rectangle2D srcR = cropSet.toPixelRect(new Dimension(tmpImg.getWidth(), tmpImg.getHeight()));
						newTmpImg = renderWithMask(tmpImg, srcR, false, false);
					} catch (IOException e) {
						e.printStackTrace();
					}
					if (newTmpImg != null) {
						tmpImg.flush();
						tmpImg = newTmpImg;
					}
				}
				
				// Checked again because release may have cleared these fields during the long
				// scaling step.
				if (displayBounds == null 
						|| source == null
						|| cropSet == null
						|| imageLayer == null) { 
					tmpImg.flush();
					tmpImg = null;
					return; 
				}
				
		    	float angle = imageLayer.getRotation();
		    	if (angle != 0) {
		    		tmpImg = ImageUtils.rotateImage( tmpImg, imageLayer.getRotation() );
		    	}
		    	

				if (cancelled){
					tmpImg.flush();
					tmpImg = null;
					return; 
				}
				
				// Installs the result and clears needsRescale together, under the same lock
				// paintImage holds.
				synchronized (AlbumImage.this) {
					setCachedImage(tmpImg);
					setNeedsRescale(AlbumImage.this, false);
				}
				
				if (displayBounds == null || cachedImage == null)
					return;
				
				// Keeps the origin but sizes the bounds to the finished image, which paintImage
				// then draws at native size.
				displayBounds.setFrame(displayBounds.getX(), displayBounds.getY(), cachedImage.getWidth(), cachedImage.getHeight());				
				cachedImage.flush();
				imageLayer.getCanvas().repaint();
				
				// For AlbumImage2 instances only, a low-priority thread flushes the ImageUtils
				// tile cache and requests garbage collection.
				final Thread thr = new Thread(new Runnable(){
					public void run()
					{
						if (AlbumImage.this instanceof AlbumImage2) {
							ImageUtils.flushTileCache();
							System.gc();
						}
					}});
				thr.setPriority(Thread.MIN_PRIORITY);
				thr.start();
			}
			catch(OutOfMemoryError ex)
			{
				imageLayer.getCanvas().getEditor().handleOutOfMemory();
			}
		
		}
		
		/**
		 * Sets the flag, then calls Thread.stop.
		 */
		public void cancel() {
			cancelled = true;
			stop();
		}
	}	
}
