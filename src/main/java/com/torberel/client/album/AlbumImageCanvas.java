/*
 * Paints one album page: shapes with no image are filled light grey, the selected shape is
 * highlighted, and each image is drawn clipped to its shape from a per-location cache of rendered
 * images, with a name label under it while the page is selected. applyProperties merges images by
 * location and then empties the cache, so the next paint renders every image again, and
 * evictCachedImage drops one location. initialize releases the cache and leaves it null until
 * refreshDisplays makes a new one.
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
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;
import java.util.TreeSet;

/**
 *
 *  Album page view that draws the page's shapes, the images placed in them
 *  and, when selected, a name label under each image. Rendered images are
 *  cached per location.
 */
public class AlbumImageCanvas extends AlbumSideView implements AlbumPageView{
   	
	private Map imageMap = null;
	private boolean currentlySelected = false;

	/**
	 * Location key to the image already rendered with its crop set; each entry is flushed when
	 * dropped to release its pixel memory.
	 */
	private HashMap imageCache=null;

	/**
	 * Creates a new instance of AlbumImageCanvas 
	 */
	public AlbumImageCanvas(AlbumPanel view, AlbumMatPage newMat, Dimension pageSize, 
							   Dimension virtualSize, Dimension minSize, Dimension maxSize, Color backGround,
							   int newPageType)
	{				
		super(view, newMat, pageSize, virtualSize, minSize, maxSize, backGround, newPageType);
		imageMap = new HashMap();
		imageCache=new HashMap();
	}

	/* draws the empty shapes, the images in their shapes and the selection outline */
	public void drawShapes (Graphics2D g2) {
		if (getShapes()==null)
			return;
		
		Shape s = null;
		Rectangle bounds = new Rectangle(this.getPageSize());
		g2.setColor(Color.lightGray);
		Shape selectedShape = null;
		Rectangle2D.Double pageBounds = new Rectangle2D.Double(0, 0, this.getPageSize().width, this.getPageSize().height);

		
		Iterator itr = getShapes().entrySet().iterator();
		Entry e = null;
		while (itr.hasNext()){
			e = (Entry)itr.next();
			if (!imagesByLocation.containsKey(e.getKey()))
				g2.fill((Shape)e.getValue());	
		}
			
			
		// The highlight is filled before the images, so an image in the selected shape covers it;
		// the yellow outline drawn at the end stays visible.
		if (selectedLocation != null){
			selectedShape = (Shape)getShapes().get(selectedLocation);
			if (selectedShape != null){
				g2.setColor(highlightColor);
				g2.fill(selectedShape);
			}
		}

		BufferedImage tmpImg=null, img=null;
		CropSet crop=null;
		Rectangle2D bound = null;

		ImageData tmpImgData = null;
		itr = imagesByLocation.entrySet().iterator();
		while (itr.hasNext()){
			e = (Entry)itr.next();
			bound = (Rectangle2D)getLayers().get(e.getKey());
			s=(Shape)getShapes().get(e.getKey());
			// A location with an image but no layer bound is skipped entirely, image and label
			// alike.
			if (bound != null){
				
				// The clip is reset for each image, then narrowed to the shape, the page and the
				// page-size rectangle, so one location's clip never limits the next.
				if (imagesByLocation.keySet().size()>0)		
					g2.setClip(null);
				
				g2.clip(s);
				g2.clip(pageBounds);
				g2.clip(bounds);
				tmpImgData = (ImageData)e.getValue();
				img = (BufferedImage)imageCache.get((String)e.getKey());
				crop = super.getModel().getCropSetAt( (String)e.getKey());
				// Cache miss: render once per location. The entry lives until refreshDisplays,
				// initialize or evictCachedImage drops it.
				if (img==null){
					img = AlbumBuilderFrame.getAlbumImage(tmpImgData, super.getModel().getCropSetAt( (String)e.getKey()));
					imageCache.put(e.getKey(), img);
				}
				
					
				// A rotated crop is cut again from the cached image using the source size's aspect
				// ratio and stretched over the shape's bounds; otherwise the cached image fills
				// the layer bound. The temporary crop is rebuilt on every paint, so it is flushed
				// at once.
				if (crop.isRotated()){
					Dimension imageSize = tmpImgData.getSize();
					double aspectRatio = crop.computeAspectRatio(imageSize);
					tmpImg = crop.cropImage(img, aspectRatio);
			     	g2.drawImage(tmpImg, (int)s.getBounds().getX(), (int)s.getBounds().getY(), (int)s.getBounds().getWidth(), (int)s.getBounds().getHeight(), this);
			     	tmpImg.flush();
			     	tmpImg=null;
			     	System.gc();
				}
				else
			    	g2.drawImage(img, (int)bound.getX(), (int)bound.getY(), (int)bound.getWidth(), (int)bound.getHeight(), this);

				// Drawn while the clip still holds the shape, so any part of the label outside the
				// shape is cut off.
				if (currentlySelected){
					String DrawString=((ImageData)e.getValue()).getName3().trim();
					Rectangle2D dloc = ((Shape)getShapes().get(e.getKey())).getBounds2D();
					// label is centred on the bottom edge of the shape, kept inside the page
					double alignX=dloc.getX()+dloc.getWidth()/2,alignY=(dloc.getY()+dloc.getHeight());
					if (alignY>((double)this.getPageSize().height))alignY=(double)this.getPageSize().height;
					g2.setColor(Color.white);
					g2.setFont(new Font("Arial", Font.PLAIN, 9));
					FontMetrics fm = g2.getFontMetrics();
					// Example: a shape at x 100, width 200, bottom 350 on a page 320 high gives
					// centre 200 and bottom 320; text 40 wide with font height 11 gets a white box
					// from x 180 to 220 and y 309 to 320.
					g2.fill(new Rectangle2D.Double(alignX-fm.stringWidth(DrawString)/2.0, alignY - fm.getHeight(), fm.stringWidth(DrawString), fm.getHeight()));
					g2.setColor(Color.black);
					g2.drawString(DrawString, (float)(alignX-(fm.stringWidth(DrawString)/2.0)), (float)(alignY - fm.getMaxDescent()));
			     }// end if currentlySelected
			} // end if bound != null
		} // end loop of all images on this page
		// The clip is cleared so the highlights and selection outline are not limited to the last
		// image's shape.
		g2.setClip(null);
		paintHighlights(g2);
		if (selectedShape != null){
			g2.setColor(Color.yellow);
			g2.setStroke(new BasicStroke(2));
			g2.draw(selectedShape);
		} // draw above any images & shapes
	}
	
	public void applyProperties (Map properties){// must be images
		Iterator itr = properties.keySet().iterator();
		Object o = null;
		while (itr.hasNext()){
			o = itr.next();
			// Only new or changed values are stored, but the whole cache is dropped afterwards
			// regardless.
			if (imagesByLocation.get(o) == null || !imagesByLocation.get(o).equals(properties.get(o))){
				imagesByLocation.put(o, properties.get(o));
			}
		}
		refreshDisplays();
		this.repaint();
	}
	
	public void setSelected(boolean value){
		currentlySelected = value;
	}

	public void reset(){
		
	}
	
	/**
	 * Divides each rectangle by the scale factors in place, so the caller's rectangles change too:
	 * x 300 with scaleX 2 becomes 150.
	 */
	private void buildRects (Map locs){
		Rectangle2D tmpRect = null;
		boundsByLocation.clear();
		Iterator iter = locs.entrySet().iterator();
		Entry e = null;
		while (iter.hasNext()){
			e = (Entry)iter.next();
			tmpRect = (Rectangle2D)e.getValue();
			tmpRect.setFrame(tmpRect.getX()/scaleX, tmpRect.getY()/scaleY, tmpRect.getWidth()/scaleX, tmpRect.getHeight()/scaleY);
			boundsByLocation.put(e.getKey(), tmpRect);
		}
	}
	
	/**
	 * Afterwards imageMap and imageCache are null. evictCachedImage then returns at once, and only
	 * refreshDisplays creates a new cache.
	 */
	public void initialize(){
		if (imageMap!=null){
			imageMap.clear();
			imageMap=null;
		}
		if (imageCache!=null){
			// Iterates a sorted copy of the keys; TreeSet needs them mutually comparable, as the
			// String keys are.
			Iterator	itr = (new TreeSet(imageCache.keySet())).iterator();
			BufferedImage img=null;
			while (itr.hasNext()){
				img=(BufferedImage)imageCache.get(itr.next());
				img.flush();
				img=null;
			}
			imageCache.clear();
			imageCache=null;
			System.gc();
		}
	}

	
	
	public void evictCachedImage(String key) {
		if (imageCache==null)return;
		
		BufferedImage img = (BufferedImage)imageCache.remove(key);
		if (img!=null){
			img.flush();
			img=null;
			
			if (this instanceof AlbumImageCanvas)
				this.flushImage(key);
			
		}
		System.gc();
	}
	
	/**
	 * Assumes imageCache is not null; evictCachedImage checks this before calling.
	 */
	private void flushImage(String key) {
		BufferedImage img = (BufferedImage)imageCache.remove(key);
		if (img!=null){
			img.flush();
			img=null;
		}
	}

	
	/**
	 * Works whether initialize has nulled the cache or not, and always ends with an empty map.
	 */
	public void refreshDisplays(){
		if (imageCache!=null){
			Iterator	itr = (new TreeSet(imageCache.keySet())).iterator();
			BufferedImage img=null;
			while (itr.hasNext()){
				img=(BufferedImage)imageCache.get(itr.next());
				img.flush();
				img=null;
			}
			imageCache.clear();
			imageCache=null;
			System.gc();
		}
		imageCache=new HashMap();
	}

}
