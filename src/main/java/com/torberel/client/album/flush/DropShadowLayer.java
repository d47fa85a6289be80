/*
 * Builds and stores a blurred drop shadow for the shape of the layer it is attached to
 * (imageLayer), which may be a TextLayer. Radius and offsets are kept as fractions of the page
 * width or height, with -222 meaning unset, and the pixel getters convert them and store defaults
 * of 18 and 5 pixels on first use. For the screen, buildShadowImage fills the shape, blurs it and
 * caches it, and paintImage scales or redraws that image. On save, saveLowResolution renders at
 * PIXEL_SCALE, shrinks and blurs, has saveHighResolution write HR_ image and mask files, writes
 * the cached image as the LR_ file, then renames all three under a new time-stamp base name held
 * in maskFile.
 */
package com.torberel.client.album.flush;

import com.torberel.utils.CompositeBufferedImageOp;
import com.torberel.utils.GaussianKernel;
import com.torberel.utils.ImageUtils;
import com.torberel.utils.SystemPreferences;
import com.torberel.utils.XmlUtils;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Ellipse2D;
import java.awt.geom.GeneralPath;
import java.awt.geom.Rectangle2D;
import java.awt.image.AffineTransformOp;
import java.awt.image.BufferedImage;
import java.awt.image.ConvolveOp;
import java.awt.image.Kernel;
import java.awt.image.WritableRaster;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;

import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class DropShadowLayer extends AlbumImage {

    /**
     * Multiplied by the template size and the owner's normalized bounds in buildScaledShape,
     * getImageSize and getPadding to get print-scale pixels.
     */
    public static final int PIXEL_SCALE = 250;    //print scale factor applied to the template size
    /**
     * The -222 sentinel is compared exactly everywhere, so any other value, negative ones
     * included, counts as set.
     */
    protected double offsetX = -222;            //not yet set
    protected double offsetY = -222;            //not yet set
    /**
     * Used as the SRC_OVER alpha when filling the shape; AlphaComposite.getInstance throws
     * IllegalArgumentException outside 0 to 1.
     */
    protected float shadowOpacity = .7f;
    /**
     * A fraction of the page width: 18 pixels on a page 900 wide is stored as 0.02.
     */
    protected double radius = -222;             //not yet set;
    //flag for image creation
    protected boolean dirty = false;            //set on changes, cleared after saving

    /**
     * setShadowColor compares by reference, so an equal but distinct Color object still marks the
     * layer dirty.
     */
    protected Color shadowColor = Color.black;

    /**
     * Does not render the shadow image itself; copyFor calls regenerateImage for that.
     */
    public DropShadowLayer(Rectangle2D imageBoundsPercent, Shape imageShape, ImageLayer canvasLayer) {
        this.imageBounds = imageBoundsPercent;
        this.imageShape = imageShape;
        this.imageArea = new ImageAreaShape(imageShape, this);
        imageLayer = canvasLayer;
        updateShape();
        dirty = true;
    }

    /**
     * A missing or malformed ShadowOpacity, ShadowColor, Radius or Offset element makes the
     * matching parse call throw, and the constructor passes that on.
     */
    public DropShadowLayer(Element layerElement, ImageLayer canvasLayer, boolean isTemplateElement)
            throws Exception {

        this.imageLayer = canvasLayer;
        this.templateBased = isTemplateElement;

        String maskFileName = XmlUtils.getChildText(layerElement, "ImageMaskFile");
        if (maskFileName != null && !"".equals(maskFileName)) {
            File imageDir;

            // With a canvas directory, only the file name of the stored mask path is kept and
            // joined to that directory.
            if ((imageDir = canvasLayer.getCanvas().getDirectory()) != null) {
                File f = canvasLayer.getCanvas().resolveFile(maskFileName);
                maskFile = new File(imageDir, f.getName());
            } else {
                maskFile = new File(maskFileName);
            }
        }

        String userMaskFileName = XmlUtils.getChildText(layerElement, "UserMaskFile");
        if (userMaskFileName != null && !"".equals(userMaskFileName)) {
            userMaskFile = canvasLayer.getCanvas().resolveFile(userMaskFileName);
            // User masks are forced into a "Masks" folder beside the resolved file, e.g. p/a.png
            // becomes p/Masks/a.png.
            if (!(userMaskFile.getParentFile().getName().equals("Masks"))) {
                userMaskFile = new File(new File(userMaskFile.getParentFile(), "Masks"), userMaskFile.getName());
            }
        }

        String rotationText = XmlUtils.getChildText(layerElement, "UserMaskRotation");
        // Rotation is optional; when the element is absent the inherited value stays.
        if (rotationText != null) {
            userMaskRotation = Float.parseFloat(rotationText);
        }

        shadowOpacity = Float.parseFloat(XmlUtils.getChildText(layerElement, "ShadowOpacity"));

        int shadowColorR = Integer.parseInt(XmlUtils.getChildText(layerElement, "ShadowColorR"));
        int shadowColorG = Integer.parseInt(XmlUtils.getChildText(layerElement, "ShadowColorG"));
        int shadowColorB = Integer.parseInt(XmlUtils.getChildText(layerElement, "ShadowColorB"));
        shadowColor = new Color(shadowColorR, shadowColorG, shadowColorB);

        // The unit rectangle makes the shadow cover the whole owner.
        imageBounds = new Rectangle2D.Double(0, 0, 1, 1);

        // Text layers give their shape directly; other layers use the shape of their first area.
        if (canvasLayer instanceof TextLayer) {
            imageShape = ((TextLayer) canvasLayer).getShape();
        } else {
            ImageLayer backingLayer = canvasLayer;
            imageShape = backingLayer.getFirstArea().getShape();
        }

        imageArea = new ImageAreaShape(imageShape, this);

        radius = Double.parseDouble(XmlUtils.getChildText(layerElement, "Radius"));
        offsetX = Double.parseDouble(XmlUtils.getChildText(layerElement, "OffsetX"));
        offsetY = Double.parseDouble(XmlUtils.getChildText(layerElement, "OffsetY"));

        updateShape();

        // Template elements skip rescaleImage, so no shadow image is loaded or rendered for them
        // here.
        if (!isTemplateElement) {
            rescaleImage();
        }

    }

    /**
     * Values pass through their pixel forms, so the copy divides them again by its own
     * getPageBounds(); the int casts truncate, e.g. 0.0207 of a 900 page becomes 18 pixels.
     */
    public DropShadowLayer copyFor(ImageLayer target) {
        Rectangle2D newBounds = new Rectangle2D.Double();
        newBounds.setRect(imageBounds);

        DropShadowLayer newShadowLayer = new DropShadowLayer(newBounds, getAreaShape(), target);

        newShadowLayer.setRadiusPixels(getRadiusPixels());
        newShadowLayer.setShadowColor(getShadowColor());
        newShadowLayer.setShadowOpacity(getShadowOpacity());
        newShadowLayer.setOffsetXPixels(getOffsetXPixels());
        newShadowLayer.setOffsetYPixels(getOffsetYPixels());
        // Needed because the bounds constructor does not build the image.
        newShadowLayer.regenerateImage();

        return newShadowLayer;
    }

    public void paintOverlay(Graphics2D screenGraphics) {
    }

    /**
     * Draws nothing until an image, shape and bounds exist, and nothing while the owner's
     * getActiveHandle() is positive.
     */
    public void paintImage(Graphics2D screenGraphics) {
        if (cachedImage == null || imageShape == null || displayBounds == null) {
            return; //in case not loaded
        }

        if (imageLayer.getActiveHandle() > 0) {
            return;
        }

        //apply imageShape to g2d, draw cachedImage
        //recompute image bounds
        Shape saveClip = screenGraphics.getClip();
        screenGraphics.setClip(imageShape);

        displayBounds = computeBounds();

        // Rescales only when the size changed and is positive, e.g. a 300x200 cache with 330x220
        // bounds goes through scaleTo.
        if ((displayBounds.getWidth() != cachedImage.getWidth() || displayBounds.getHeight() != cachedImage.getHeight()) && displayBounds.getWidth() > 0 && displayBounds.getHeight() > 0) {
            scaleTo(displayBounds);
        }

        AffineTransform atx;

        // The clip is set before the rotated transform, so it is given in the unrotated
        // coordinates.
        if (imageLayer.getRotation() != 0) {
            atx = rotateGraphics(screenGraphics, -imageLayer.getRotation());
            screenGraphics.setClip(imageLayer.getCanvas().getVisibleRect());
            screenGraphics.setTransform(atx);
        } else {
            screenGraphics.setClip(imageLayer.getCanvas().getVisibleRect());
        }

        screenGraphics.drawImage(cachedImage, (int) displayBounds.getX(), (int) displayBounds.getY(), (int) displayBounds.getWidth(), (int) displayBounds.getHeight(), null);
        screenGraphics.setClip(saveClip);
    }

    //scale existing image, don't reload
    protected void scaleTo(Rectangle2D toBounds) {
        // Scale factors are target over current, e.g. 330 / 300 gives 1.1. The bilinear copy shows
        // until the thread started by refreshCropSet replaces it with a fresh render at the new
        // size.
        double sx = toBounds.getWidth() / cachedImage.getWidth();
        double sy = toBounds.getHeight() / cachedImage.getHeight();
        AffineTransform scaleXform = AffineTransform.getScaleInstance(sx, sy);
        AffineTransformOp scaleBy = new AffineTransformOp(scaleXform, AffineTransformOp.TYPE_BILINEAR);
        synchronized (this) {
            setCachedImage(scaleBy.filter(cachedImage, null));
        }
        refreshCropSet();
        dirty = true;
    }

    /**
     * Reuses the saved LR_ file when one exists, otherwise renders, then recomputes the screen
     * bounds.
     */
    protected void rescaleImage() {
        synchronized (this) {
            setCachedImage(loadImage());
        }

        displayBounds = computeBounds();
    }

    //radius is stored relative to the page width
    public int getRadiusPixels() {
        //if never set, then set to default for width
        if (radius == -222) {
            // The first call stores the 18-pixel default as a fraction of the page width and
            // returns 18; later calls multiply back and truncate, e.g. 0.02 on a 900 page gives
            // 18.
            radius = ((18 / getPageBounds().getWidth()));
            return 18;
        }

        return (int) (radius * getPageBounds().getWidth());
    }

    /**
     * Unset values are left at -222. Example: page width 1000, canvas width 500, normalized height
     * 0.5 give a ratio of 4, so a radius of 0.01 becomes 0.04. offsetY uses the page and canvas
     * heights with the normalized width instead.
     */
    public void rescaleOffsets() {
        Rectangle2D nrmlBounds = imageLayer.getNormalizedBounds();
        Rectangle2D pageBounds = getPageBounds();
        Dimension cnvSize = imageLayer.getCanvas().getSize();

        if (radius != -222) {
            double ratio = pageBounds.getWidth() / (cnvSize.getWidth() * nrmlBounds.getHeight());
            radius *= ratio;
        }

        if (offsetX != -222) {
            double ratio = pageBounds.getWidth() / (cnvSize.getWidth() * nrmlBounds.getHeight());
            offsetX *= ratio;
        }

        if (offsetY != -222) {
            double ratio = pageBounds.getHeight() / (cnvSize.getHeight() * nrmlBounds.getWidth());
            offsetY *= ratio;
        }
    }

    public double getRadius() {
        return radius;
    }

    public boolean isDirty() {
        return dirty;
    }

    /**
     * Marks both this layer and the canvas dirty only when the stored fraction changes, e.g. 18
     * pixels on a 900 page becomes 0.02.
     */
    public void setRadiusPixels(int pixels) {
        //radius is relative to the page width
        double newRadius = pixels / (getPageBounds().getWidth());

        if (radius != newRadius) {
            dirty = true;
            imageLayer.getCanvas().setDirty(true);
        }

        radius = newRadius;
    }

    public float getShadowOpacity() {
        return shadowOpacity;
    }

    public void setShadowOpacity(float value) {
        if (shadowOpacity != value) {
            dirty = true;
            imageLayer.getCanvas().setDirty(true);
        }

        shadowOpacity = value;
    }

    /**
     * Same lazy default as getRadiusPixels, 5 pixels stored relative to the page width.
     */
    public int getOffsetXPixels() {
        if (offsetX == -222) {    //default not set
            //default of 5 pixels, stored relative to the page width
            offsetX = (5 / getPageBounds().getWidth());
            return 5;    //pixels
        }

        return (int) (offsetX * getPageBounds().getWidth());
    }

    public int getOffsetYPixels() {
        if (offsetY == -222) {    //default not set
            //default of 5 pixels, stored relative to the page height
            offsetY = (5 / getPageBounds().getHeight());
            return 5;
        }

        //otherwise, return pixel value
        return (int) (offsetY * getPageBounds().getHeight());
    }

    /**
     * Flags only the canvas when the value changes; this layer's own dirty flag is left as it is.
     */
    public void setOffsetXPixels(int pixelValue) {
        double newOffset = pixelValue / getPageBounds().getWidth();

        if (newOffset != offsetX) {
            imageLayer.getCanvas().setDirty(true);
        }

        offsetX = newOffset;
    }

    public void setOffsetYPixels(int pixelValue) {
        double newOffset = pixelValue / getPageBounds().getHeight();

        if (newOffset != offsetY) {
            imageLayer.getCanvas().setDirty(true);
        }

        offsetY = newOffset;
    }

    public int getMaxRadius() {
        return 260;
    }

    public Color getShadowColor() {
        return shadowColor;
    }

    public void setShadowColor(Color value) {
        if (shadowColor != value) {
            dirty = true;
            imageLayer.getCanvas().setDirty(true);

        }

        shadowColor = value;
    }

    public ImageLayer getOwner() {
        return imageLayer;
    }

    //reuse the saved low resolution image if there is one, else render a new shadow
    protected BufferedImage loadImage() {
        // Only tried once a base name exists; a read failure is printed and falls through to
        // rendering a new shadow.
        if (maskFile != null) {
            try {
                File f = getLowResFile();
                if (f.exists()) {
                    return ImageUtils.readImage(f);
                }
            } catch (Exception ignored) {
                ignored.printStackTrace();
            }
        }

        return buildShadowImage();
    }

    public void refreshCropSet() {
        // Each call starts a new low-priority thread; scaleThread holds only the latest one, so
        // waitForScaling waits only for that. updateShape then runs on the calling thread while
        // the thread renders.
        scaleThread = new MyScaleThread();
        scaleThread.setPriority(Thread.MIN_PRIORITY);
        scaleThread.start();
        updateShape();
    }

    public void waitForScaling() throws Exception {
        if (scaleThread != null) {
            // Blocks until the latest background render has stored its image; an interrupt
            // surfaces as the declared Exception.
            scaleThread.join();
        }
    }

    /**
     * Renders on the calling thread under the same lock the background thread takes, so the two
     * never set the cache at once.
     */
    public void regenerateImage() {
        synchronized (this) {
            setCachedImage(buildShadowImage());
        }
        displayBounds = computeBounds();
    }

    /**
     * The new shape is rendered at once and the layer marked dirty so the next save writes new
     * files.
     */
    public void applyShapeName(String shapeName) {
        imageShape = imageArea.createShape(shapeName);
        regenerateImage();
        setDirty(true);
    }

    //render the shadow of the layer shape at screen size
    private synchronized BufferedImage buildShadowImage() {
        BufferedImage shadowRun;
        try {
            Rectangle2D shadowBounds = computeBounds();

            // A bounds width or height under 1 makes the BufferedImage constructor throw
            // IllegalArgumentException, which is not caught here.
            shadowRun = new BufferedImage((int) shadowBounds.getWidth(), (int) shadowBounds.getHeight(), BufferedImage.TYPE_INT_ARGB);
            Graphics2D proxyGraphics = shadowRun.createGraphics();
            proxyGraphics.setColor(shadowColor);
            proxyGraphics.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, shadowOpacity));
            proxyGraphics.setBackground(new Color(shadowColor.getRed(), shadowColor.getGreen(), shadowColor.getBlue(), 0));
            proxyGraphics.clearRect(0, 0, shadowRun.getWidth(), shadowRun.getHeight());

            updateShape();

            Rectangle bb = imageShape.getBounds();
            //padding of twice the radius on each side
            int usePixels = getRadiusPixels();
            proxyGraphics.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

            // The shape is moved so it sits 2r in from the corner: other layers also subtract
            // their bounds origin, e.g. r = 18 and bb.x = 120 give a translate of -84.
            if (imageLayer instanceof TextLayer) {
                proxyGraphics.translate(usePixels * 2, usePixels * 2);
            } else {
                proxyGraphics.translate(usePixels * 2 - bb.x, usePixels * 2 - bb.y);
            }

            proxyGraphics.fill(imageShape);
            proxyGraphics.dispose();

            // The user mask applies only when the owner's color is fully transparent. The
            // rectangle is moved to (2r, 2r) with the shape's size, e.g. (36, 36) for r = 18, to
            // match the fill.
            if (userMaskFile != null && imageLayer.getColor().getAlpha() == 0) {
                try {
                    bb.setRect(bb.getX() + (usePixels * 2) - bb.x, bb.getY() + (usePixels * 2) - bb.y, bb.getWidth(), bb.getHeight());
                    shadowRun = renderWithMask(shadowRun, bb, true, false);
                } catch (IOException eio) {
                    eio.printStackTrace();
                }
            }

            //on Mac the image is encoded into a discarded stream
            if (SystemPreferences.isMacOs) {
                try {
                    ImageUtils.writeJpegStream(shadowRun, new ByteArrayOutputStream(), 1f);
                } catch (IOException eio) {
                    eio.printStackTrace();
                }
            }

            //blur the shadow, the minimum radius is 1
            int radiusVal = getRadiusPixels();

            if (radiusVal < 1) {
                radiusVal = 1;
            }

            // Index 0 is used as the vertical pass and index 1 as the horizontal one, run one
            // after the other by the composite op.
            Kernel[] kernels = new GaussianKernel(radiusVal).createSeparableKernels();
            ConvolveOp vGaussian = new ConvolveOp(kernels[0]);
            ConvolveOp hGaussian = new ConvolveOp(kernels[1]);

            CompositeBufferedImageOp aVGBOp;
            aVGBOp = new CompositeBufferedImageOp(vGaussian, hGaussian);

            return aVGBOp.filter(shadowRun, null);
        } catch (OutOfMemoryError mem) {
            imageLayer.getCanvas().getEditor().handleOutOfMemory();
            return null;
        }
    }

    /**
     * Target size is normalized bounds times template size times 250, e.g. 0.5 × 8 × 250 = 1000
     * pixels wide. Rectangles and ellipses are rebuilt at the origin at that size; other shapes
     * are scaled as a GeneralPath. Off Mac the x scale is the mean of both scales, e.g. sx 4 and
     * sy 2 give 3.
     */
    public Shape buildScaledShape() {
        double thdPixelHeight = imageLayer.getCanvas().getTemplateHeight();
        double thdPixelWidth = imageLayer.getCanvas().getTemplateWidth();
        Rectangle2D nBounds = imageLayer.getNormalizedBounds();
        Dimension targetSize = new Dimension((int) (nBounds.getWidth() * thdPixelWidth * PIXEL_SCALE), (int) (nBounds.getHeight() * thdPixelHeight * PIXEL_SCALE));

        Shape shape = null;
        if (imageShape instanceof Rectangle2D) {
            shape = new Rectangle2D.Double(0, 0, targetSize.getWidth(), targetSize.getHeight());
        } else if (imageShape instanceof Ellipse2D) {
            shape = new Ellipse2D.Double(0, 0, targetSize.getWidth(), targetSize.getHeight());
        } else {
            Shape oldShape = null;
            Rectangle2D useBounds;
            if (imageLayer instanceof TextLayer) {
                // Text layers are measured by their editor's text bounds rather than by the shape.
                useBounds = ((TextLayer) imageLayer).getTextEditor().computeTextBounds();
            } else {
                useBounds = imageShape.getBounds2D();
            }

            AffineTransform changeSize = new AffineTransform();
            double relativeScaleX = targetSize.getWidth() / useBounds.getWidth();
            double relativeScaleY = targetSize.getHeight() / useBounds.getHeight();

            if (SystemPreferences.isMacOs) {
                changeSize.scale(relativeScaleX, relativeScaleY);
            } else {
                changeSize.scale(relativeScaleX - ((relativeScaleX - relativeScaleY) / 2), relativeScaleY);

            }

            oldShape = new GeneralPath(imageShape);
            ((GeneralPath) oldShape).transform(changeSize);
            shape = oldShape;
        }
        return shape;
    }

    //render the shadow at print scale and save it
    public void saveLowResolution() throws Exception {
        BufferedImage shadowRun;

        // Example: radius 0.02, template width 8, normalized width 0.5 give 0.02 × 1000 = 20
        // pixels of padding and an image 1000 + 80 pixels wide.
        int usePixels = getPadding();    //in scaled space;
        Dimension targetSize = getImageSize(usePixels);

        shadowRun = new BufferedImage(targetSize.width, targetSize.height, BufferedImage.TYPE_INT_ARGB);
        Graphics2D proxyGraphics = shadowRun.createGraphics();
        proxyGraphics.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, shadowOpacity));
        proxyGraphics.setColor(shadowColor);
        proxyGraphics.setBackground(new Color(shadowColor.getRed(), shadowColor.getGreen(), shadowColor.getBlue(), 0));
        proxyGraphics.clearRect(0, 0, targetSize.width, targetSize.height);

        Shape pxShape = buildScaledShape();

        Rectangle bb = pxShape.getBounds();
        proxyGraphics.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

        // No bounds-origin term here, since the rectangle and ellipse cases are built at the
        // origin.
        proxyGraphics.translate(usePixels * 2, usePixels * 2);

        proxyGraphics.fill(pxShape);
        proxyGraphics.dispose();

        if (userMaskFile != null && imageLayer.getColor().getAlpha() == 0) {
            try {
                bb.setRect(bb.getX() + (usePixels * 2) - bb.x, bb.getY() + (usePixels * 2) - bb.y, bb.getWidth(), bb.getHeight());
                shadowRun = renderWithMask(shadowRun, bb, true, true);
            } catch (IOException eio) {
                eio.printStackTrace();
            }
        }

        //on Mac the image is encoded into a discarded stream
        if (SystemPreferences.isMacOs) {
            try {
                ImageUtils.writeJpegStream(shadowRun, new ByteArrayOutputStream(), 1f);
            } catch (IOException eio) {
                eio.printStackTrace();
            }
        }
        //shrink the image, then blur it if the radius > 0
        double scaleFactor = 0.3;
        AffineTransform scale = AffineTransform.getScaleInstance(scaleFactor, scaleFactor);
        // With null hints AffineTransformOp uses nearest-neighbour interpolation; the 30% shrink
        // turns 20 pixels of padding into a blur radius of 6.
        AffineTransformOp atop = new AffineTransformOp(scale, null);
        BufferedImage downsized = atop.filter(shadowRun, null);

        BufferedImage blurred = null;

        if (usePixels > 0) {
            int useRadius = (int) Math.round(usePixels * scaleFactor);

            //the minimum size is 1
            if (useRadius <= 0) {
                useRadius = 1;
            }

            Kernel[] kernels = new GaussianKernel(useRadius).createSeparableKernels();
            ConvolveOp vGaussian = new ConvolveOp(kernels[0]);
            ConvolveOp hGaussian = new ConvolveOp(kernels[1]);

            CompositeBufferedImageOp aVGBOp;
            aVGBOp = new CompositeBufferedImageOp(vGaussian, hGaussian);

            blurred = aVGBOp.filter(downsized, null);
        } else {
            // With no padding the shrunk image is passed on unblurred.
            blurred = downsized;
        }

        //now bring in the mask
        saveHighResolution(blurred);
        blurred.flush();

        //here write out low res file
        File lowResFile = getLowResFile();
        synchronized (this) {
            // The LR_ file is written from the screen render in cachedImage, not from the
            // print-scale image; dirty is cleared and files renamed only when both exist.
            if (cachedImage != null && lowResFile != null) {
                ImageUtils.writeJpegFile(cachedImage, lowResFile, 0.95f);
                dirty = false;
                renameFiles();
            }
        }
        System.gc();
    }

    public void setDirty(boolean trueFalse) {
        dirty = trueFalse;
    }

    protected void saveHighResolution(BufferedImage blurredImage) throws Exception {

        File highResFile = getHighResFile();
        File highResMaskFile = getHighResMaskFile();

        Graphics2D proxyGraphics = null;

        BufferedImage dropShadowMask = null;
        BufferedImage imageOnly = null;

        try {
            AlphaMaskExtractor made = new AlphaMaskExtractor(blurredImage, Color.black);
            // The mask is extracted against black, rotated on a white background to match the
            // owner, and written at full JPEG quality.
            dropShadowMask = made.extract();

            if (dropShadowMask != null) {
                if (imageLayer.getRotation() != 0.0f) {
                    dropShadowMask = ImageUtils.rotateImageWithBackground(dropShadowMask, imageLayer.getRotation(), Color.white);
                }
                ImageUtils.writeJpegFile(dropShadowMask, highResMaskFile, 1.0f);
                dropShadowMask.flush();
                dropShadowMask = null;
            }

            //here we need to force opacity to one for image only
            WritableRaster raster = blurredImage.getAlphaRaster();
            if (raster != null) {
                int[] alphas = new int[blurredImage.getWidth() * blurredImage.getHeight()];
                for (int px = 0; px < alphas.length; px++) {
                    alphas[px] = 255;
                }
                raster.setPixels(0, 0, blurredImage.getWidth(), blurredImage.getHeight(), alphas);
            }

            imageOnly = new BufferedImage(blurredImage.getWidth(), blurredImage.getHeight(), BufferedImage.TYPE_INT_RGB);
            proxyGraphics = (Graphics2D) imageOnly.getGraphics();
            proxyGraphics.drawImage(blurredImage, 0, 0, null);
            proxyGraphics.dispose();
            proxyGraphics = null;

            if (imageLayer.getRotation() != 0.0f) {
                imageOnly = ImageUtils.rotateImageWithBackground(imageOnly, imageLayer.getRotation(), Color.white);
            }
            ImageUtils.writeJpegFile(imageOnly, highResFile, 0.95f);

        } finally {
            // On success these were already released and nulled; this covers an exception partway
            // through.
            if (proxyGraphics != null) {
                proxyGraphics.dispose();
            }
            if (dropShadowMask != null) {
                dropShadowMask.flush();
            }
            if (imageOnly != null) {
                imageOnly.flush();
            }
        }
    }

    //called on save to give the HR_, HR_..._mask and LR_ files a new time stamp name
    protected void renameFiles() {

        File topDir = imageLayer.getCanvas().getDirectory();
        File baseFile = new File(topDir, String.valueOf(System.currentTimeMillis()));

        File highResFile = getHighResFile();
        File highResMaskFile = getHighResMaskFile();
        File lowResFile = getLowResFile();


        // Nothing saved yet, so the base name is kept.
        if (!highResFile.exists() && !highResMaskFile.exists() && !lowResFile.exists()) {
            return;
        }

        boolean rename = true;
        if (highResFile.exists()) {
            rename = highResFile.renameTo(new File(highResFile.getParentFile(), (new StringBuffer("HR_").append(baseFile.getName())).toString()));
        }
        if (!rename) {
            new Exception(" THERE WAS AN ERROR RENAMING THE DROP SHADOW ").printStackTrace();
            return;
        }

        if (highResMaskFile.exists()) {
            rename = highResMaskFile.renameTo(new File(highResFile.getParentFile(), (new StringBuffer("HR_").append(baseFile.getName()).append("_mask")).toString()));
        }
        if (!rename) {
            new File(highResFile.getParentFile(), (new StringBuffer("HR_").append(baseFile.getName())).toString()).renameTo(highResFile);
            new Exception(" THERE WAS AN ERROR RENAMING THE DROP SHADOW ").printStackTrace();
            return;
        }

        if (lowResFile.exists()) {
            rename = lowResFile.renameTo(new File(baseFile.getParentFile(), (new StringBuffer("LR_").append(baseFile.getName())).toString()));
        }
        if (!rename) {
            highResFile.renameTo(getHighResFile());
            highResMaskFile.renameTo(getHighResMaskFile());
            new Exception(" THERE WAS AN ERROR RENAMING THE DROP SHADOW ").printStackTrace();
            return;
        }

        // Only after every rename succeeds do later getters return the new names.
        maskFile = baseFile;
    }

    public void ensureTempFiles() {
        // Drops the base name so the next getter picks a fresh one and the files loaded before are
        // no longer used.
        maskFile = null;
    }

    /**
     * Picks a base name on first use and keeps it. The clock is read again until neither an LR_
     * nor an HR_ file of that name exists in the canvas directory.
     */
    private File getUniqueFile() {
        if (maskFile != null) {
            return maskFile;
        }
        File topDir = imageLayer.getCanvas().getDirectory();

        File check = new File(topDir, String.valueOf(System.currentTimeMillis()));
        while (new File(check.getParentFile(), (new StringBuffer("LR_").append(check.getName())).toString()).exists() || new File(check.getParentFile(), (new StringBuffer("HR_").append(check.getName())).toString()).exists()) {
            check = new File(check.getParentFile(), String.valueOf(System.currentTimeMillis()));
        }

        //if we got here, we found a unique file! 
        maskFile = check;
        return maskFile;
    }

    public File getHighResFile() {
        File baseFile = getUniqueFile();
        return new File(baseFile.getParentFile(), (new StringBuffer("HR_").append(baseFile.getName()).toString()));
    }

    public File getHighResMaskFile() {
        File highResFile = getHighResFile();
        return new File(highResFile.getParentFile(), String.valueOf(highResFile.getName()) + "_mask");

    }

    public File getLowResFile() {
        File baseFile = getUniqueFile();
        return new File(baseFile.getParentFile(), (new StringBuffer("LR_").append(baseFile.getName()).toString()));
    }

    public boolean containsPoint(Point containsThis) {
        return false;
    }

    public Rectangle2D getFitBounds() {
        return computeBounds();
    }

    /**
     * The layer's screen bounds shifted by the offsets and grown by 2r on each side. Example:
     * layer (100, 50, 300, 200), r = 18, offsets 5 give (69, 19, 372, 272). The getters called may
     * store their defaults.
     */
    public Rectangle2D computeBounds() {
        Rectangle2D layerBounds = imageLayer.getScreenBounds();
        double radius = getRadiusPixels();
        double offsetX = getOffsetXPixels();
        double offsetY = getOffsetYPixels();
        return new Rectangle2D.Double(layerBounds.getX() + offsetX - (radius * 2), layerBounds.getY() + offsetY - (radius * 2), layerBounds.getWidth() + (radius * 4), layerBounds.getHeight() + (radius * 4));
    }

    /**
     * Print-scale size of the owner plus twice the padding on each side, matching the 2r translate
     * in saveLowResolution.
     */
    protected Dimension getImageSize(int padding) {
        double thdPixelHeight = imageLayer.getCanvas().getTemplateHeight();
        double thdPixelWidth = imageLayer.getCanvas().getTemplateWidth();
        Rectangle2D nBounds = imageLayer.getNormalizedBounds();
        return new Dimension((int) (nBounds.getWidth() * thdPixelWidth * PIXEL_SCALE + padding * 4), (int) (nBounds.getHeight() * thdPixelHeight * PIXEL_SCALE + padding * 4));
    }

    protected int getPadding() {
        //scale 250 pixels against album width
        double thdPixelWidth = imageLayer.getCanvas().getTemplateWidth();
        Rectangle2D nBounds = imageLayer.getNormalizedBounds();
        double pixelXDomain = PIXEL_SCALE * thdPixelWidth * nBounds.getWidth();
        return (int) (radius * pixelXDomain);
    }

    /**
     * Writes the stored fractions as they are, so an unset value is written as -222 and read back
     * by the XML constructor. Calling getUniqueFile here assigns a base name if none exists yet;
     * an empty UserMaskFile is treated as absent when read back.
     */
    public void writeXml(Document owner, Element layerElement, boolean outputToTemplate, boolean outputActiveSrc) throws ParserConfigurationException, IOException {

        Element e;

        e = XmlUtils.createTextElement(owner, "ShadowColorR", String.valueOf(shadowColor.getRed()));
        layerElement.appendChild(e);
        e = XmlUtils.createTextElement(owner, "ShadowColorG", String.valueOf(shadowColor.getGreen()));
        layerElement.appendChild(e);
        e = XmlUtils.createTextElement(owner, "ShadowColorB", String.valueOf(shadowColor.getBlue()));
        layerElement.appendChild(e);
        e = XmlUtils.createTextElement(owner, "ShadowOpacity", String.valueOf(shadowOpacity));
        layerElement.appendChild(e);
        e = XmlUtils.createTextElement(owner, "OffsetX", String.valueOf(offsetX));
        layerElement.appendChild(e);
        e = XmlUtils.createTextElement(owner, "OffsetY", String.valueOf(offsetY));
        layerElement.appendChild(e);
        e = XmlUtils.createTextElement(owner, "Radius", String.valueOf(radius));
        layerElement.appendChild(e);

        e = XmlUtils.createTextElement(owner, "ImageMaskFile", getUniqueFile());
        layerElement.appendChild(e);

        e = XmlUtils.createTextElement(owner, "UserMaskFile", userMaskFile == null? "" : userMaskFile.getAbsolutePath());
        layerElement.appendChild(e);
        
        e = XmlUtils.createTextElement(owner, "UserMaskRotation", String.valueOf(userMaskRotation));
        layerElement.appendChild(e);
    }

    static BufferedImage buildImageOf(DropShadowLayer layer) {
        return layer.buildShadowImage();
    }

    //rebuilds the shadow image on a separate background thread
    protected class MyScaleThread extends Thread {

        public boolean cancelled = false;
        final DropShadowLayer owner;

        protected MyScaleThread() {
            super();
            owner = DropShadowLayer.this;
        }

        public void run() {
            try {
                // Holds the owner's lock while rendering and storing, the same lock
                // regenerateImage and rescaleImage take, then repaints the canvas when there is
                // one.
                synchronized (owner) {
                    owner.setCachedImage(DropShadowLayer.buildImageOf(owner));
                }

                if (owner.imageLayer.getCanvas() != null) {
                    owner.imageLayer.getCanvas().repaint();
                }

                System.gc();
            } catch (OutOfMemoryError mem) {
                // The editor is told and the cache is left as it was.
                owner.imageLayer.getCanvas().getEditor().handleOutOfMemory();
            }
        }

        public void cancel() {
            stop();
        }
    }
}
