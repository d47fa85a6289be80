/*
 * Paints one album page: empty frame shapes in light gray, then each placed image clipped to its
 * possibly rotated shape, with optional name labels and a yellow outline on the selected shape.
 * Images are built from ImageData and crop settings and kept in imageCache by page location so
 * repaints reuse them; applyProperties, removeLocationImage and clearImageCache empty the whole
 * cache, and evictCachedImage drops one entry. Low-resolution mode scales the cached image to the
 * frame width on each paint and turns off double buffering.
 */
package com.torberel.client.album;

import com.torberel.utils.CropSet;
import com.torberel.utils.ImageData;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.TreeSet;

public class MatPanel extends PageDesignPanel
                       implements AlbumPageView
{
    private Map shapeMap = null;
    private boolean showLabels = false;
    /**
     * Chooses the scaled drawing path in drawShapes and is also what refreshDisplays reports.
     */
    private boolean lowResolution = false;
    /**
     * imageCache caches the rendered images so they do not need to be recreated for each paint event
     */
	private HashMap imageCache = null;

	public MatPanel(AlbumPanel album, MatPage page,
		Dimension pageSize, Dimension viewSize, Dimension margins, Dimension actualPageSize,
		Color bgColor)
    {
    	super(album, page, pageSize, viewSize, margins, actualPageSize, bgColor);
        shapeMap = new HashMap();
    	this.imageCache = new HashMap();
    }

	/**
	 * Double buffering is off in low-resolution mode and on otherwise.
	 */
	public void setLowResolution(boolean flag)
	{
    	lowResolution = flag;
		setDoubleBuffered(!flag);
	}

    public boolean refreshDisplays() { return lowResolution; }

    // Render the image based on the shape mask
    public void drawShapes(Graphics2D g)
    {
        // With no shapes nothing is painted, not even images.
        if(getShapes() == null) return;

        Rectangle pageBounds = new Rectangle(getPageSize());
        Shape curShape = null;
        Shape shape = null;
        g.setColor(Color.lightGray);

        // Shapes whose location has no image are filled light gray, each under its own rotation,
        // which is undone right after the fill.
        for(Iterator iter = getShapes().entrySet().iterator(); iter.hasNext();)
        {
            Map.Entry entry = (Map.Entry) iter.next();
            if(!imagesByLocation.containsKey(entry.getKey()))
            {
                shape = (Shape) entry.getValue();
                // apply the shape's rotation
                AffineTransform saveAT = applyRotation((String) entry.getKey(), shape.getBounds(), g);
                g.fill(shape);
                if (saveAT != null)
                	g.setTransform(saveAT);
            }
        }

        // The selected shape is filled with highlightColor; curShape is kept for the outline drawn
        // last, on top of images and highlights.
        if (selectedLocation != null) {
        	curShape = (Shape) getShapes().get(selectedLocation);
	        if (curShape != null) {
		        g.setColor(highlightColor);
	            AffineTransform saveAT2 = applyRotation(selectedLocation, curShape.getBounds(), g);
		        g.fill(curShape);
	            if (saveAT2 != null)
	            	g.setTransform(saveAT2);
	        }
	    }

	    BufferedImage pageImage = null;
	    BufferedImage scaledImage = null;
	    CropSet crop = null;

		// Locations are sorted by string in descending order, so the lexically smallest is drawn
		// last and ends up on top: keys b and a draw b first.
		LinkedList imageKeys = new LinkedList(imagesByLocation.keySet());
		
		Collections.sort(imageKeys, 
	          new Comparator() 
				{
					public int compare(Object o1,Object o2)
					{
						return (o2.toString()).compareTo(o1.toString());
					}
				}
			);
		

        for(Iterator iter = imageKeys.iterator(); iter.hasNext();)
        {
            String key = (String) iter.next();
            Rectangle2D layerBounds = (Rectangle2D) getLayers().get(key);
            // Locations without layer bounds are skipped.
            if(layerBounds == null) continue;

            ImageData idata = (ImageData) imagesByLocation.get(key);
            pageImage = null;
            scaledImage = null;
	        // With more than one image the clip is reset first, so the previous image's clip does
	        // not limit this one.
	        if(imageKeys.size() > 1)
	        	g.setClip(null);
            Shape shape2 = (Shape) getShapes().get(key);
            // Clip to the shape under its rotation, then to the page bounds without rotation, then
            // rotate again for drawing; saveAT2 still holds the unrotated transform for restoring
            // at the end of the loop.
            AffineTransform saveAT2 = applyRotation(key, shape2.getBounds(), g);
            g.clip(shape2);
            if (saveAT2 != null)
            	g.setTransform(saveAT2);
	        g.clip(pageBounds);
            if (saveAT2 != null)
            	applyRotation(key, shape2.getBounds(), g);

		    // Full resolution: the image is built on first use from the image data and crop and
		    // cached, then drawn into the shape bounds after cropping when the crop is rotated, or
		    // stretched into the layer bounds otherwise.
		    if(!lowResolution)
            {
                pageImage = (BufferedImage)imageCache.get((key));
                crop = getModel().getCropSetAt(key);
            	if(pageImage == null){
    	            pageImage = AlbumBuilderFrame.getAlbumImage(idata, crop);
    	            
					if((imageCache == null)){
						clearImageCache();
			        }
    				imageCache.put((key), pageImage);
            	}
    	        if(crop.isRotated())
    	        {
    		        BufferedImage tempimage = crop.cropImage(pageImage, crop.computeAspectRatio(idata.getSize()));
    	        	g.drawImage(tempimage, (int)shape2.getBounds().getX(),(int)shape2.getBounds().getY(), (int)shape2.getBounds().getWidth(), (int)shape2.getBounds().getHeight(), this);
    		        tempimage.flush();
    		        tempimage = null;
    		        System.gc();
    	        } else {
    	        	g.drawImage(pageImage, (int)layerBounds.getX(),(int)layerBounds.getY(), (int)layerBounds.getWidth(), (int)layerBounds.getHeight(), this);
    	        }
            } else {

                // The scale is the layer width over the low-resolution width, e.g. a 200-pixel
                // layer with a 400-pixel low-res size gives 0.5; the scaled copy is then drawn as
                // in the full-resolution path.
                Dimension lowResSize = idata.getLowResSize();
                double imageScale = (layerBounds.getWidth()/lowResSize.getWidth());

                pageImage = (BufferedImage)imageCache.get((key));
                crop = getModel().getCropSetAt(key);
                if(pageImage == null){
	                pageImage = AlbumBuilderFrame.getAlbumImage(idata, crop);
		            imageCache.put((key), pageImage);
                }

                BufferedImage origImage = pageImage;
                scaledImage = com.torberel.utils.ImageUtils.scaleImage(origImage, imageScale);
            	origImage.flush();
            	origImage = null;
            	System.gc();
    	        if(crop.isRotated())
    	        {
    		        BufferedImage tempimage = crop.cropImage(scaledImage, crop.computeAspectRatio(idata.getSize()));
    	        	g.drawImage(tempimage, (int)shape2.getBounds().getX(),(int)shape2.getBounds().getY(), (int)shape2.getBounds().getWidth(), (int)shape2.getBounds().getHeight(), this);
    		        tempimage.flush();
    		        tempimage = null;
    		        System.gc();
    	        } else {
    	        	g.drawImage(scaledImage, (int)layerBounds.getX(),(int)layerBounds.getY(), (int)layerBounds.getWidth(), (int)layerBounds.getHeight(), this);
    	        }
            }

            // Labels show the trimmed name3 in 9-point Arial on a white box centred on the shape's
            // bottom edge; the baseline sits the font's max descent above that edge so descenders
            // stay inside the box.
            if(showLabels)
            {
                String text = idata.getName3().trim();
                Rectangle shapeRect = ((Shape)getShapes().get(key)).getBounds();

                // label is centered along the bottom edge of the shape
                int centerX = shapeRect.x + (shapeRect.width/2);
                int centerY = shapeRect.y + shapeRect.height;

                g.setColor(Color.white);
                g.setFont(new Font("Arial", Font.PLAIN, 9));
                FontMetrics fm = g.getFontMetrics();
                g.fillRect( centerX-fm.stringWidth(text)/2, centerY-fm.getHeight(),
                fm.stringWidth(text), fm.getHeight());

                g.setColor(Color.black);
                g.drawString(text, centerX-fm.stringWidth(text)/2, centerY-fm.getMaxDescent());
            }
            if (saveAT2 != null)
                g.setTransform(saveAT2);
        }
        // Highlights come after all images, and the selected shape's outline after them.
        paintHighlights(g);

        if(curShape != null)
        {
            // apply the shape's rotation
            AffineTransform saveAT = applyRotation(selectedLocation, curShape.getBounds(), g);

            // set the color of the shape
            g.setColor(Color.yellow);
            g.setStroke(new BasicStroke(2));
            g.draw(curShape);
            // tell graphics2D to return to its normal method of drawing
            if (saveAT != null)
                g.setTransform(saveAT);
        }
    }

	/**
	 * Only locations in layoutMap are added or replaced; other locations stay. The whole cache is
	 * cleared even if nothing changed, so every image is rebuilt on the next paint.
	 */
	public void applyProperties(Map layoutMap)
    {
		for (Iterator entriesIterator = layoutMap.entrySet().iterator(); entriesIterator.hasNext();)
		{
			Map.Entry entry = (Map.Entry) entriesIterator.next();
	        Object pageLocation = entry.getKey();
	        if(imagesByLocation.get((pageLocation)) == null ||
	            !(imagesByLocation.get((pageLocation)).equals(entry.getValue()))) {
                imagesByLocation.put(pageLocation, entry.getValue());
	        }
		}
		clearImageCache();
		repaint();
    }

    /**
     * Removing one location still clears every cached image.
     */
    protected ImageData removeLocationImage(String key)
    {
		ImageData obj = (ImageData)imagesByLocation.remove((key));
		clearImageCache();
		return obj;
    }
    /**
     * Only toggles labels; they appear at the next paint.
     */
    public void setSelected(boolean flag)
    {
        showLabels = flag;
    }

    public void reset()
    {
    }

    /**
     * Drops the shape map and flushes and drops the image cache, leaving both null;
     * clearImageCache is what installs a new empty cache.
     */
    public void initialize()
    {
        if(shapeMap != null)
        {
            shapeMap.clear();
            shapeMap = null;
        }
		if(imageCache != null)
		{
			Iterator it = new TreeSet(imageCache.keySet()).iterator();
	    	while(it.hasNext()){
	    		((BufferedImage)imageCache.get(it.next())).flush();
	    	}
	    	imageCache.clear();
	    	imageCache = null;
	    	System.gc();
		}
    }
    /**
     * Flushes every cached image, then always installs a fresh empty map, so imageCache is
     * non-null afterwards.
     */
    public void clearImageCache(){
		if(imageCache != null)
		{
			Iterator it = new TreeSet(imageCache.keySet()).iterator();
	    	while(it.hasNext()){
	    		((BufferedImage)imageCache.get(it.next())).flush();
	    	}
	    	imageCache.clear();
	    	imageCache = null;
	    	System.gc();
		}
		imageCache = new HashMap();
    }
	/**
	 * Removes and flushes one location's image; the next paint rebuilds it.
	 */
	public void evictCachedImage(String pageLocation)
	{
		if(imageCache != null){
			BufferedImage pageImage = (BufferedImage)imageCache.remove((pageLocation));
			if(pageImage != null)
				pageImage.flush();
			pageImage = null;
			System.gc();
		}
	}
}
