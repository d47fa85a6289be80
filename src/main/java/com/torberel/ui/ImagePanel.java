package com.torberel.ui;

import com.torberel.utils.ImageData;
import com.torberel.utils.ImageUtils;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.image.BufferedImage;

import javax.swing.JPanel;

/** A simple component for rendering an image.  It stores and draws images centered within
    its bounds.  Items are shown at the maximum possible scale.  The scaledSize member variable
    describes the scaled dimensions of the image within the panel.
	<P>
	You can specify a scale factor for the panel with setScale.  By default the scale is set to -1, which is 
	the flag that indicates to scale the image to the panel's bounds.  If you set the scale manually with 
	setScale, this class will set the scaled bounds of the item to its preferred size.
*/
public class ImagePanel extends JPanel {
	protected ImageData item = null;
	/**
	 * A value above 0 sizes the panel to getTargetSize times scale. A value of 0 or less fits the
	 * image to the current bounds.
	 */
	private float scale = -1;
	/**
	 * Cached scaled image. It is built on the first paint and dropped by refresh and clearCache,
	 * so the next paint rebuilds it.
	 */
	protected BufferedImage scaledImage = null;
	public Dimension scaledSize = null;

	private int padding = 4;
	private boolean enabled = true;

	/** Create a new ImagePanel with the specified image */
	public ImagePanel(ImageData item) {
		super(true);
		this.item = item;
	}
    
	public void setItem(ImageData item) {
		this.item = item;
		refresh();
		repaint();
	}

	public ImageData getItem() {return this.item;}

	protected void refreshIfCurrent(ImageData item) {
		// this.item must be non-null here.
		if(this.item.equals(item)) {
			setItem(item);
			repaint();
		}
	}

	public void paintComponent(Graphics g) {
		super.paintComponent(g);
		if(item != null) {
			//compute size
			Dimension d = getSize();

			Dimension ss = scaledSize;

			// Scales by the smaller factor so the image fits both sides. For example, 800x600 into
			// 396x296 gives min(0.495, 0.493) = 0.493. A factor of 0 or less, as with an
			// unlaid-out panel, falls back to 1.0.
			if(scaledImage == null) {
				scaledImage = renderImage();
			
				//compute the scaled size based on the aspect ratio and full bounds.
				computeScaledSize();

				//check current bounds against the ideal bounds
				d = getSize();

				//scale the image to match the bounds
				Dimension s = scaledSize;
				double factor1 = (double)s.width/(double)scaledImage.getWidth();
				double factor2 = (double)s.height/(double)scaledImage.getHeight();
				double scale = Math.min(factor1,factor2);
				if(scale <= 0) {
					scale = 1.0;
				}

				scaledImage = ImageUtils.scaleImage(scaledImage,scale);
			}

			int x,y;

			// The image is centred, and the offset goes negative and clips when it is larger than
			// the panel.
			x = (d.width - scaledImage.getWidth()) / 2;
			y = (d.height - scaledImage.getHeight()) / 2;

			//render the resulting image
			g.drawImage(scaledImage, x, y, this);
		}
	}

	/** Sets the scaling factor.  A value of zero or less scales the image to the panel's bounds. */
	public void setScale(float scale) {
		this.scale = scale;
		refresh();
		repaint();
	}

	private void computeScaledSize() {
		if(item != null) {
			Dimension res;
			if(scale > 0) {
				Dimension new_size = getTargetSize();
				res = new Dimension((int)(new_size.getWidth() * scale), (int)(new_size.getHeight() * scale));
				scaledSize = res;
				this.setPreferredSize(res);
				this.setSize(res);
				this.setMaximumSize(res);
			} else {
				Dimension cd     = getSize();
				Dimension ld     = this.scaledImage == null ? item.getLowResSize() : new Dimension(this.scaledImage.getWidth(), this.scaledImage.getHeight());
				scaledSize = new Dimension(0,0);
				
				double ar = 1;
				if(this.scaledImage == null) {
					ar = item.getAspectRatio();
				} else {
					ar = (double)this.scaledImage.getWidth()/this.scaledImage.getHeight();
				}
				// Landscape images fill the width first and portrait images fill the height first.
				// The other side is shrunk if it overflows. For example, a 400x300 panel with ar 2
				// gives 396x198.
				if(ld.width > ld.height){
					scaledSize.width = cd.width - padding;
					scaledSize.height = (int)(scaledSize.width/ar);

					if(scaledSize.height > cd.height){
						scaledSize.height = cd.height - padding;
						scaledSize.width = (int)(scaledSize.height*ar);
					}
				} else {
					scaledSize.height = cd.height - padding;
					scaledSize.width = (int)(scaledSize.height*ar);

					if(scaledSize.width > cd.width){
						scaledSize.width = cd.width - padding;
						scaledSize.height = (int)(scaledSize.width/ar);
					}
				}
			}
		}
	}

	/**
	 * The size is computed before the cache is cleared, so the aspect ratio comes from the cached
	 * image while one exists.
	 */
	public void refresh() {
		computeScaledSize();
		clearCache();
	}

	public Insets getInsets() {
		return new Insets(0,0,0,0);
	}

	public Insets getInsets(Insets i) {
		return getInsets();
	}

	public void clearCache() {
		if(scaledImage != null) {scaledImage.flush();scaledImage = null; System.gc();}
	}
    
    /**
     * Subclasses override these two to change the source image and its target size.
     */
    protected Dimension getTargetSize(){
        return item.getLowResSize();
    }

    protected BufferedImage renderImage(){
        return item.getImage3();
    }
    
}
