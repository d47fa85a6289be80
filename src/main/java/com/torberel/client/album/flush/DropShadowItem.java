/*
 * Drop shadow for a text layer: it casts imageLayer to TextLayer and sizes itself from that
 * layer's screen bounds, padding and offsets. saveLowResolution fills the shadow shape into a
 * transparent ARGB image and shrinks it to 30%. When padding is positive it blurs the result with
 * separable Gaussian kernels, then passes it to saveHighResolution before writing cachedImage as a
 * JPEG. paintImage later draws cachedImage into bounds recomputed on every paint.
 */
package com.torberel.client.album.flush;

import com.torberel.utils.GaussianKernel;
import com.torberel.utils.ImageUtils;
import com.torberel.utils.CompositeBufferedImageOp;
import com.torberel.utils.SystemPreferences;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.awt.image.AffineTransformOp;
import java.awt.image.BufferedImage;
import java.awt.image.ConvolveOp;
import java.awt.image.Kernel;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;

import org.w3c.dom.Element;

public class DropShadowItem extends DropShadowLayer {
    /**
     * Extra width for the non-Mac shadow image, in page units; it starts at zero.
     */
    private double blurSpread = 0.0d;

    public DropShadowItem(Rectangle2D bounds, Shape shape, ImageLayer layer) {
        super(bounds, shape, layer);
    }

    public DropShadowItem(Element elem, ImageLayer layer, boolean loadImage) throws Exception {
        super(elem, layer, loadImage);
    }

    /**
     * Draws only when cache, shape and bounds all exist and no handle is active (getActiveHandle
     * at most zero), and puts the caller's clip back afterwards.
     */
    public void paintImage(Graphics2D g) {
        Graphics2D g2 = g;
        Shape currentClip = g2.getClip();
        if (this.cachedImage != null && this.imageShape != null && this.displayBounds != null) {
            if (this.imageLayer.getActiveHandle() <= 0) {
                g2.setClip(this.imageShape);
                this.displayBounds = computeBounds();
                if ((this.displayBounds.getWidth() != ((double) this.cachedImage.getWidth()) || this.displayBounds.getHeight() != ((double) this.cachedImage.getHeight())) && this.displayBounds.getWidth() > 0.0d) {
                    double dHeight = this.displayBounds.getHeight();
                }
                // With a rotation, rotateGraphics is called with the negated angle before the clip
                // is set, and the transform it returns is set back before drawImage.
                if (((double) this.imageLayer.getRotation()) != 0.0d) {
                    AffineTransform xfToRestore = this.rotateGraphics(g2, -this.imageLayer.getRotation());
                    g2.setClip(this.imageLayer.getCanvas().getVisibleRect());
                    g2.setTransform(xfToRestore);
                } else {
                    g2.setClip(this.imageLayer.getCanvas().getVisibleRect());
                }
                // Position and size are floored to ints, and drawImage scales cachedImage to that
                // size.
                g2.drawImage(this.cachedImage, (int) Math.floor(this.displayBounds.getX()), (int) Math.floor(this.displayBounds.getY()), (int) Math.floor(this.displayBounds.getWidth()), (int) Math.floor(this.displayBounds.getHeight()), null);
                g2.setClip(currentClip);
            }
        }
    }

    public Rectangle2D getPageBounds() {
        return ((TextLayer) this.imageLayer).getShape().getBounds2D();
    }

    /**
     * Grows the screen bounds by twice the padding on every side, then shifts them by the offsets:
     * bounds (100, 50, 200, 80) with padding 5 and zero offsets give (90, 40, 220, 100).
     */
    public Rectangle2D getFitBounds() {
        Rectangle2D pageBounds = ((TextLayer) this.imageLayer).getScreenBounds();
        int padding = getPadding();
        return new Rectangle2D.Double((pageBounds.getX() - ((double) (padding * 2))) + ((double) getOffsetXPixels()), (pageBounds.getY() - ((double) (padding * 2))) + ((double) getOffsetYPixels()), pageBounds.getWidth() + ((double) (padding * 2)) * 2.0d, pageBounds.getHeight() + ((double) (padding * 2)) * 2.0d);
    }

    /**
     * Same formula as getFitBounds but with getRadiusPixels in place of getPadding; paintImage
     * uses this one.
     */
    public Rectangle2D computeBounds() {
        Rectangle2D pageBounds = ((TextLayer) this.imageLayer).getScreenBounds();
        int padding = getRadiusPixels();
        return new Rectangle2D.Double((pageBounds.getX() - ((double) (padding * 2))) + ((double) getOffsetXPixels()), (pageBounds.getY() - ((double) (padding * 2))) + ((double) getOffsetYPixels()), pageBounds.getWidth() + ((double) (padding * 2)) * 2.0d, pageBounds.getHeight() + ((double) (padding * 2)) * 2.0d);
    }

    /**
     * Adds twice the text editor's offset times the template width or height times 250; an x
     * offset of 0.01 with template width 2 adds 10 pixels.
     */
    protected Dimension getImageSize(int padding) {
        Dimension imgSize = super.getImageSize(padding);
        double verticalScale = this.imageLayer.getCanvas().getTemplateHeight();
        double horizontalScale = this.imageLayer.getCanvas().getTemplateWidth();
        TextLayer2 line2 = ((TextLayer) this.imageLayer).getTextEditor();
        imgSize.setSize(imgSize.getWidth() + (line2.getOffsetX() * horizontalScale * 250.0d * 2.0d), imgSize.getHeight() + (line2.getOffsetY() * verticalScale * 250.0d * 2.0d));
        return imgSize;
    }

    public void saveLowResolution() throws Exception {
        int padding = getPadding();
        Dimension imgSize = getImageSize(padding);
        // Type 2 is TYPE_INT_ARGB. Off macOS the width also grows by half of blurSpread, converted
        // to image pixels by the image-to-page width ratio.
        BufferedImage shadowImg = SystemPreferences.isMacOs ? new BufferedImage(imgSize.width, imgSize.height, 2) : new BufferedImage(((int) (((double) imgSize.width) + ((this.blurSpread / 2.0d) * (((double) imgSize.width) / getPageBounds().getWidth())))), imgSize.height, 2);
        Graphics2D g2 = shadowImg.createGraphics();
        // Rule 3 is SRC_OVER, so the fill is laid down at shadowOpacity.
        g2.setComposite(AlphaComposite.getInstance(3, this.shadowOpacity));
        g2.setColor(this.shadowColor);
        g2.setBackground(new Color(this.shadowColor.getRed(), this.shadowColor.getGreen(), this.shadowColor.getBlue(), 0));
        g2.clearRect(0, 0, ((int) (((double) imgSize.width) + ((this.blurSpread / 2.0d) * (((double) imgSize.width) / getPageBounds().getWidth())))), imgSize.height);
        Shape scaledShadow = buildScaledShape();
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        // The shape is offset by twice the padding, matching the 2 * padding margin of
        // getFitBounds.
        g2.translate(padding * 2, padding * 2);
        g2.fill(scaledShadow);
        g2.dispose();
        if (SystemPreferences.isMacOs) {
            try {
                ImageUtils.writeJpegStream(shadowImg, new ByteArrayOutputStream(), 0.9f);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // The blur works on a 30% copy, and the kernel radius below is scaled by the same factor.
        double scaleFactor = 0.30d;
        AffineTransformOp transformOp = new AffineTransformOp(AffineTransform.getScaleInstance(scaleFactor, scaleFactor), null);
        BufferedImage blurImage = transformOp.filter(shadowImg, null);
        if (padding > 0) {
            // Blur radius follows the padding, scaled like the image, at least 1
            int scaleFactor2 = (int) Math.round(((double) padding) * scaleFactor);
            // For example, padding 5 gives round(1.5) = 2, and padding 1 gives round(0.3) = 0,
            // which is raised to 1.
            if (scaleFactor2 <= 0) {
                scaleFactor2 = 1;
            }
            Kernel[] kernels = new GaussianKernel(scaleFactor2).createSeparableKernels();
            CompositeBufferedImageOp cbop = new CompositeBufferedImageOp(new ConvolveOp(kernels[0]), new ConvolveOp(kernels[1]));
            blurImage = cbop.filter(blurImage, null);
        }
        saveHighResolution(blurImage);
        blurImage.flush();
        Object image = null;
        File lowResFile = getLowResFile();
        // The JPEG write, clearing dirty and renameFiles happen together under the lock, and only
        // when both cachedImage and the low-res file exist; otherwise dirty is left as it was.
        synchronized (this) {
            if (this.cachedImage != null && lowResFile != null) {
                ImageUtils.writeJpegFile(this.cachedImage, lowResFile, 0.95f);
                this.dirty = false;
                renameFiles();
            }
        }
        System.gc();
    }
}
