package com.torberel.client.album.flush;

import com.torberel.client.ImageProject;
import com.torberel.utils.CropSet;
import com.torberel.utils.ImageData;
import com.torberel.utils.ImageUtils;
import com.torberel.utils.SystemPreferences;
import com.torberel.utils.XmlUtils;

import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Shape;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * The AlbumImage2 represents an image within the album
 */
public class AlbumImage2 extends AlbumImage {
    protected float scale = 0;
    protected Dimension highResSize = null;
    protected File imageFile = null;
    
    /**
     * Creates all the necessary data fields.
     * @param bounds The ImageBounds tells the AlbumImage where to draw it self on the canvas(panel)
     * @param shp The shape within the ImageBounds so if the shape is different from the outer rectangle
     * the AlbumImage knows how to color it.
     * @param layer The ImageLayer that the new image will go on.
     * @param source The original source image.
     * @param crop A crop set that specifies the parameters of the clipping happening of the source image.
     */
    public AlbumImage2(Rectangle2D bounds,
    		Shape shp, 
    		ImageLayer layer,
    		ImageData source,
    		CropSet crop,
    		ImageProject c,
    		File imgFile,
    		Dimension d) {
        // These fields are set first because updateShape and rescaleImage read them.
        imageBounds 	= bounds;
        imageShape 		= shp;
        imageArea		= new ImageAreaShape(shp,this);
        imageLayer 			= layer;
        sourceImage 	= source;
        cropSet 		= crop;
        project 			= c;
        imageFile		= imgFile;
        highResSize		= d;
        updateShape();
        rescaleImage();
    }
    
    public AlbumImage2(ImageProject client, Element e, ImageLayer layer, boolean isTemplate) throws Exception {
    	project = client;
    	imageLayer = layer;
    	templateBased = isTemplate;
    	
    	String f = XmlUtils.getChildText(e,"Image");
    	if (f != null && !"".equals(f)) {
    		imageFile = layer.getCanvas().resolveFile(f);
    		
    		// images of templates in the global template folder lie in the template's directory,
    		// otherwise a missing low res file is looked up in the "Images" folder
    		File templateGlobalFolder = SystemPreferences.getDigitalTemplatesDir();
    		File templateDir = layer.getCanvas().getDirectory();
    		// If the canvas directory path contains the global template directory path, the image
    		// is taken from the template directory by file name alone.
    		if (templateDir != null && templateDir.getAbsolutePath().indexOf(templateGlobalFolder.getAbsolutePath()) != -1)
    			imageFile = new File(templateDir, imageFile.getName());
    		else {
    			// Otherwise, when the LR_ file is missing, the image is looked up in an "Images"
    			// folder beside its parent folder. For example, /a/b/c/x.jpg becomes
    			// /a/b/Images/x.jpg.
    			if (!getLowResFile().exists()) {
    				imageFile = layer.getCanvas().resolveFile(f);
    				File imagesPath = new File(imageFile.getParentFile().getParentFile(), "Images");
    				imageFile = new File(imagesPath, imageFile.getName());
    			}
    		}
    	}
    	f = XmlUtils.getChildText(e,"ImageMaskFile");
    	if (f != null && !"".equals(f))
    		maskFile = layer.getCanvas().resolveFile(f);
    	
    	// ImageX, ImageY, ImageWidth and ImageHeight are required; a missing or non-numeric value
    	// throws.
    	float x = Float.parseFloat(XmlUtils.getChildText(e,"ImageX"));
    	float y = Float.parseFloat(XmlUtils.getChildText(e,"ImageY"));
    	float w = Float.parseFloat(XmlUtils.getChildText(e,"ImageWidth"));
    	float h = Float.parseFloat(XmlUtils.getChildText(e,"ImageHeight"));
    	String s = XmlUtils.getChildText(e,"HighResWidth");
    	String s2 = XmlUtils.getChildText(e,"HighResHeight");
    	// The high-res size is set only when both values are present. Otherwise getImageDimension
    	// falls back to 100x100.
    	if (s != null && !"".equals(s) && s2 != null && !"".equals(s2))
    		highResSize = new Dimension(Integer.parseInt(s),Integer.parseInt(s2));
    	imageBounds = new Rectangle2D.Float(x,y,w,h);
    	imageArea = new ImageAreaShape((Element)e.getElementsByTagName("ImageAreaShape").item(0),this);
    	updateShape();
    	// Template-based images do not load the low-res image or start the scale thread here.
    	if (!templateBased) rescaleImage();
    }
    
    /**
     * Updates the shape when no image is cached
     */
    public void paintOverlay(Graphics2D g) {
    	Shape clip = g.getClip();
    	// The clip is captured before the early return and restored after updateShape.
    	if (cachedImage != null) return;
    	updateShape();
    	g.setClip(clip);
    }
    
    /**
     * Draws the cached image clipped to the image shape
     */
    public void paintImage(Graphics2D g) {
    	Shape clip = g.getClip();
    	if (cachedImage == null || imageShape == null || displayBounds == null) {
    		return;
    	}
    	updateShape();
    	// While the layer reports a positive active handle, only the shape is updated and the
    	// image is not drawn. The clip has not been changed yet at this point.
    	if (imageLayer.getActiveHandle() > 0) return;
    	// The clip is applied only when the shape is taller than 5 px; thinner shapes draw
    	// unclipped.
    	if (imageShape.getBounds().height > 5) g.clip(imageShape);
    	displayBounds = getImageBounds();
    		g.drawImage(ImageUtils.rotateImage(cachedImage, scale),
    				Math.round((float)displayBounds.getX()),
    				Math.round((float)displayBounds.getY()),
    				Math.round((float)displayBounds.getWidth()),
    				Math.round((float)displayBounds.getHeight()),null);
    	g.setClip(clip);
    }
    
    public void setScale(float s) {
    	scale = s;
    }
    
    public float getFitBounds() {
    	return scale;
    }
    
    /**
     * Loads the low resolution image and starts a thread that scales it.
     */
    protected void rescaleImage() {
    	// loadLowResImage returns null when the read fails, and that value is still handed to the
    	// scale thread.
    	cachedImage = loadLowResImage();
    	displayBounds = getImageBounds();
    	scaleThread = new MyScaleThread(cachedImage);
    	scaleThread.setPriority(Thread.MIN_PRIORITY);
        scaleThread.start();
    }
    
    public void ensureTempFiles() {}
    
    public Dimension getImageDimension() {
    	if (highResSize != null) return highResSize;
    	return new Dimension(100,100);
    }
    
    protected BufferedImage loadLowResImage() {
    	try {
    		// The low-res file sits beside the image with an LR_ prefix: photo.jpg becomes
    		// LR_photo.jpg.
    		File f = new File(imageFile.getParentFile(), new StringBuffer("LR_").append(imageFile.getName()).toString());
    		return ImageUtils.readImage(f);
    	} catch (Exception e) { e.printStackTrace(); }
    	return null;
    }
    
    /**
     * Test to see if this AlbumImage contains the point
     */
    public boolean containsPoint(Point p) {
    	updateShape();
    	return imageShape.contains(p);
    }
    
    /**
     * returns the image File
     * @return The image File
     */
    public File getImageFile() {return imageFile;}
    /**
     * Sets the image file for the AlbumImage
     * @param f The File to set to
     */
    public void setImageFile(File f) {imageFile = f;}
    /**
     * Returns the high resultion File
     * @return The high resolution File
     */
    public File getHighResFile() {
    	// The high-res file sits beside the image with an HR_ prefix: photo.jpg becomes
    	// HR_photo.jpg.
    	return new File(imageFile.getParentFile(), new StringBuffer("HR_").append(imageFile.getName()).toString());
    }
    
    public void resetFiles() throws Exception {
    }
    
    /**
     * Returns the low resolution File of the AlbumImage
     * @return The low resolution file
     */
    public File getLowResFile() {
    	return new File(imageFile.getParentFile(), new StringBuffer("LR_").append(imageFile.getName()).toString());
    }
    
    /**
     * Display bounds come from the layer's screen bounds, not from imageBounds.
     */
    public Rectangle2D getImageBounds() {
    	return imageLayer.getScreenBounds();
    }
    
    /**
     * Fits the supplied CropSet to the current image, setting its type from the
     * ratio of the AlbumImage and a full crop rectangle.
     * @param cs The CropSet to fit to
     */
    public void fitCropSet(CropSet cs) {
    	Rectangle2D bounds = getPageBounds();
    	int cropSetType;
    	// The type is 3 for square, 1 for landscape and 2 for portrait. For example, 600x400 gives
    	// 1.5 and type 1, while 400x600 gives 0.667 and type 2.
    	double ratio = bounds.getWidth() / bounds.getHeight();
    	if (ratio == 1) {
    		cropSetType = 3;
    	} else if (ratio > 1){
    		cropSetType = 1;
    	} else {
    		cropSetType = 2;
    		ratio = 1 / ratio; // portrait mode uses the inverse ratio
    	}
    	
    	cs.setType(cropSetType);
    	cs.setCropRect(new Rectangle2D.Double(0,0,1,1));
    }
    
    /**
     * Creates a CropSet to represent the current AlbumImage
     * @return The created CropSet to match the AlbumImage
     */
    public CropSet createCropSet() {
    	Rectangle2D bounds = getPageBounds();
    	int cropSetType;
    	// The ratio is inverted for portrait so it is always at least 1. For example, 400x600
    	// becomes 1.5 with type 2.
    	double ratio = bounds.getWidth() / bounds.getHeight();
    	if (ratio == 1) {
    		cropSetType = 3;
    	} else if (ratio > 1){
    		cropSetType = 1;
    	} else {
    		cropSetType = 2;
    		ratio = 1 / ratio; // portrait mode uses the inverse ratio
    	}
    	
    	CropSet cs = sourceImage.createCropSetFromSizeFull(
    			null,
    			ratio,
    			1,
    			cropSetType,
    			2,
    			false,
    			project.getCurrentOrderNumber());
    	
    	cs.setCropRect(new Rectangle2D.Double(0,0,1,1));
    	cs.setParentId(imageLayer.getCanvas().getEditor().getFrame().getIndex());
    	// The new crop set is added and saved so it persists with the source image.
    	sourceImage.addCropSet(cs,false);
    	sourceImage.saveCropSets();
    	return cs;
    }
    
    /**
     * Writes the XML for the current image
     * @param doc The Document to write into
     * @param imageElement The Element the data will go into
     */
    public void writeXml(Document doc, Element imageElement, boolean templateBased, boolean decorationBased) 
    		throws ParserConfigurationException, IOException {
    	// imageFile must be set before this call; a missing high-res size is written as 100x100.
    	// File paths are written absolute, and an empty string marks an absent crop set or mask.
    	imageElement.appendChild(XmlUtils.createTextElement(doc,"ImageX",String.valueOf(imageBounds.getX())));
    	imageElement.appendChild(XmlUtils.createTextElement(doc,"ImageY",String.valueOf(imageBounds.getY())));
    	imageElement.appendChild(XmlUtils.createTextElement(doc,"ImageWidth",String.valueOf(imageBounds.getWidth())));
    	imageElement.appendChild(XmlUtils.createTextElement(doc,"ImageHeight",String.valueOf(imageBounds.getHeight())));
    	imageArea.toXml(doc,imageElement);
    	imageElement.appendChild(XmlUtils.createTextElement(doc,"CropSetID",cropSet == null ? "" : String.valueOf(cropSet.getCropSetId())));
    	imageElement.appendChild(XmlUtils.createTextElement(doc,"HighResWidth",String.valueOf(getImageDimension().width)));
    	imageElement.appendChild(XmlUtils.createTextElement(doc,"HighResHeight",String.valueOf(getImageDimension().height)));
    	imageElement.appendChild(XmlUtils.createTextElement(doc,"ImageMaskFile",maskFile == null ? "" : maskFile.getAbsolutePath()));
    	imageElement.appendChild(XmlUtils.createTextElement(doc,"Image",imageFile.getAbsolutePath()));
    } 
}
