package com.torberel.client.album;

import com.torberel.utils.ImageData;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;

/**
 * Renders album pages into fixed-size images that keep the page aspect ratio, optionally labelling
 * each image slot with its image name.
 */
public class MatThumbnailRenderer {
  
  /**
   * Whether to use it for a black fill background
   */
  private boolean blackFill = false;
  
  private boolean flagged = false;
  
  /**
   * boolean for drawing the labels on the panel
   */
  private boolean drawLabels = true;
  
  
  /**
   * The items
   */
  private ArrayList items = new ArrayList();
  
  /**
   * Size of each item
   */
  private Dimension size = null;
  
  /**
   * Color for the fill
   */
  private Color fillColor = null;
  
  public MatThumbnailRenderer(int w, AlbumPanel albumPanel, boolean blackFill, boolean drawLabels) {
    
    this.drawLabels = drawLabels;
    
    Dimension pagesize = albumPanel.getPageSize();
    // The longer side becomes w. Example: w=120 with a 300x200 page gives 120x80; with a 200x300
    // page it gives 80x120.
    if (pagesize.getWidth() / pagesize.getHeight() > 1) {
      this.size = new Dimension(w, (int) (w *(pagesize.getHeight()/pagesize.getWidth())));
    }
    else {
      this.size = new Dimension((int)(w * (pagesize.getWidth()/pagesize.getHeight())), w);
    }
    this.blackFill = blackFill;
    this.items = new ArrayList(albumPanel.getPages());
    
    // Only pages up to the last one with shapes are kept.
    this.items = copyUpToLastMarked(this.items);
  }
  
  
  public void setSize(Dimension size) {
    this.size = size;
  }
  
  public void setBlackFill(boolean value) {
    this.blackFill = value;
  }
  
  public ArrayList getItems() {
    return this.items;
  }
    
  /**
   * Text and mat pages are returned as new copies scaled to the thumbnail size; other page types
   * are returned as stored.
   */
  public AlbumPage itemAt(int position) {
    AlbumPage result = (AlbumPage) items.get(position);
    if (result instanceof TextPage) {
      Color color = blackFill ? Color.black : ((TextPage) result).getTextColor();
      
      //create a new text page at the thumbnail size
      result = new TextPage(null, null, size, 
          size, ((TextPage) result).getBackground(), color, (int) (0.12 * size.getWidth()));
      
    }
    else if (result instanceof MatPage) {
      AlbumPageView apv = ((MatPage)result).resize(size, new Dimension(0,0), false);
      apv.setSelected(drawLabels);
      if (apv instanceof MatPanel)
        ((MatPanel) apv).setLowResolution(true);      
      // resize must return a MatPage here or the cast fails.
      result = (MatPage) apv;
    }
    
    return result;
  }
  
  public BufferedImage render(int position) {
    AlbumPage page = this.itemAt(position);
    BufferedImage result = new BufferedImage(size.width, size.height, BufferedImage.TYPE_INT_RGB);
    
    Graphics2D graphics = result.createGraphics();
    Rectangle rect = new Rectangle(0,0, size.width, size.height);
    
    //draw a black border around the background
    if (blackFill) {
      graphics.setColor(Color.black);
      graphics.drawRect(0, 0, size.width - 1, size.height - 1);
      graphics.setColor(fillColor);
    }
    else { //draw the shape filled with the page color
      graphics.setColor(page.getBackground());
      graphics.fill(rect);
    }
    
    page.drawShapes(graphics);
    
    if (drawLabels)
      paintLabels(graphics, page, size);
    
    graphics.dispose();
    page.initialize();
    return result;    
  }
  
  private void paintLabels(Graphics2D graphics, AlbumPage page, Dimension maxSize) {
    
    // Labels apply only to mat pages with shapes.
    if (!(page instanceof MatPage))
      return; //nothing to do
    
    if (((MatPage) page).getShapes() == null)
      return; //drop it, just display the mats
    
    //draw the name under each image
    Iterator iter = ((MatPage) page).getShapes().entrySet().iterator();
    
    while (iter.hasNext()) {
      Map.Entry entry = (Map.Entry) iter.next();
      
      //get the image nad the shape
      ImageData imageData = (ImageData) ((MatPage) page).imagesByLocation.get(entry.getKey());
      Shape imageShape = (Shape) ((MatPage) page).getShapes().get(entry.getKey());
      
      if (imageData != null) {
        String name = imageData.getName3().trim();
        
        Rectangle rect = imageShape.getBounds();
        
        //draw under the shape
        int tx = rect.x + rect.width / 2;
        // The label sits at the bottom edge of the shape, clamped to the image height so it stays
        // inside the image.
        int ty = rect.y + rect.height; 
        
        if (ty > maxSize.getHeight())
          ty = maxSize.height;
        
        //fill with white and then draw the name label
        graphics.setColor(Color.white);
        graphics.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);
        graphics.setFont(new Font("Arial", Font.PLAIN, 9));
        
        graphics.setClip(null);
        
        FontMetrics fm = graphics.getFontMetrics();
        
        graphics.fillRect(tx - fm.stringWidth(name)/2, ty - fm.getHeight(), fm.stringWidth(name), fm.getHeight());
        
        graphics.setClip(null);
        graphics.setColor(Color.black);
        
        // Raising the baseline by the max descent keeps descenders inside the white box drawn
        // above.
        graphics.drawString(name, tx - fm.stringWidth(name)/2, ty - fm.getMaxDescent());
        
      }
    }
    
  }
  
  /**
   * Pages come in front/back pairs at even/odd indexes. Everything up to the last page with shapes
   * is kept, at least the first two, e.g. 6 pages with shapes only at index 3 keep 0 to 3. Empty
   * input gives an empty list.
   */
  private ArrayList copyUpToLastMarked(ArrayList input) {
    int count = input.size();
    int lastMarkedIndex = 1; //copy at least the first two pages
    
    ArrayList result = new ArrayList();
    
    for (int i = 0; i < count; i++) {
      // Odd pages are checked only as the back of an even mat page, and such a back page must
      // itself be a MatPage.
      if (i % 2 == 1) continue; //only check for even indexs
      
      AlbumPage page = (AlbumPage) input.get(i); 
      
      //check if this page is a matpage
      if (page instanceof TextPage) 
        continue;
      else if (page instanceof MatPage) {
        boolean hasShapes = false;
        // this is a mat page so see if it has shapes
        
        if (((MatPage)page).getShapes() != null) {
          lastMarkedIndex = Math.max(lastMarkedIndex, i);
        }
        
        //if there is a corresponding version on the back
        if (i + 1 < count) {
          MatPage backPage = (MatPage)(input.get(i + 1));
          
          //check for a marked shape
          if (backPage.getShapes() != null) {
            //if this is a match then this becomes the new last marked
            lastMarkedIndex = i + 1;
          }
        }
      }
    }
        
    int oclen = input.size();
    
    for (int i = 0; i <= lastMarkedIndex && i < oclen ; i++) {
      result.add(input.get(i));
    }
    
    return result;
  }
  
  
}
