package com.torberel.client.album.flush;

import com.torberel.client.ImageMain;
import com.torberel.client.FeatureFlags;
import com.torberel.client.projectionsales.ProjectionSalesView;
import com.torberel.utils.CropSet;
import com.torberel.utils.ImageData;
import com.torberel.utils.ImageUtils;
import com.torberel.utils.SystemPreferences;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.image.BufferedImage;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

/**
 * A panel that renders an album image scaled to fit, with a PhotoCropTool
 * painted on top of it.
 */
public class ScaledImagePanel extends JPanel {
    private int padding = 4;
    private MyScaleThread scaleThread = null;

    // The size the image is displayed at
    private Dimension scaledSize = null;

    public BufferedImage image = null;
    public boolean paintEnabled = true;
    private float scale = -1f;
    private PhotoCropTool mouseHandler = null;
    private boolean embedded = false;
    private JComponent parentComponent = null; // The panel we're contained in.
    private ImageData album = null;
    private CropSet renderSettings = null;
    private CompositeEditor editor = null;

    /**
     * Creates a new instance without an editor
     *
     * @param parentComponent the panel we're contained in; its insets are
     * used when sizing this panel.
     */
    public ScaledImagePanel(JComponent parentComponent) {
        this(null, parentComponent);
    }

    /**
     * Create a full edit panel
     *
     * @param f the editor this panel works for, or null
     * @param parentComponent the panel we're contained in
     */
    public ScaledImagePanel(CompositeEditor f,
            JComponent parentComponent) {
        // On macOS with that Java flag the padding grows from 4 to 10 pixels. It is subtracted
        // both from the parent's size in applyScale and from the fit area in computeScaledSize.
        if (SystemPreferences.isMacOs && SystemPreferences.isJava13)
            padding = 10;

        this.editor = f;
        this.parentComponent = parentComponent;

    }

    /**
     * Set the image we should render
     *
     * @param album the image to render
     * @param renderOps the crop settings used to render it
     */
    public void setAlbum(ImageData album, CropSet renderOps) {
        this.album = album;
        this.renderSettings = renderOps;

        // The previous crop tool is detached first, so only one tool at a time receives this
        // panel's mouse events.
        if (mouseHandler != null) {
            removeMouseListener(mouseHandler);
            removeMouseMotionListener(mouseHandler);
        }

        mouseHandler = new PhotoCropTool(
                album, renderSettings, this);

        addMouseListener(mouseHandler);
        addMouseMotionListener(mouseHandler);

        // The rendered image will not be correct now
        releaseImage();

        // image is null now, so the next paint rebuilds it for the new album.
        repaint();
    }

    /**
     * Who handles mouse events for us
     *
     * @return the PhotoCropTool associated with this panel
     */
    public PhotoCropTool getMouseHandler() {
        return mouseHandler;
    }

    /**
     * Allow the panel to scale itself
     *
     * @param scale A decimal percent to scaled width + height down by
     */
    public void setScale(float scale) {
        this.scale = scale;

        applyScale();
    }

    /**
     * Apply the scale. Called by setScale
     */
    public void applyScale() {
        // A positive scale sizes the panel from the album's low-res size, e.g. 800x600 at 0.5
        // gives 400x300. Zero or below, including the initial -1, fills the parent instead.
        if (scale > 0f && album != null) {
            // Working off the image's low-res size, scale by our percent
            Dimension orig = album.getLowResSize();

            Dimension newSize =
                    new Dimension((int) (orig.getWidth() * scale), (int) (orig.getHeight() * scale));

            // Preferred, actual and maximum size all get the same value.
            setPreferredSize(newSize);
            setSize(newSize);
            setMaximumSize(newSize);
            releaseImage();
        } else {
            // Set to our parent's max size
            Dimension newSize = parentComponent.getSize();
            Insets pInsets = parentComponent.getInsets();

            // The parent's size less its insets and padding, e.g. 500 wide with 5+5 insets and
            // padding 4 gives 486.
            newSize.width -=
                    pInsets.left + pInsets.right + padding;
            newSize.height -= pInsets.top + pInsets.bottom + padding;

            setPreferredSize(newSize);
            setSize(newSize);
            setMaximumSize(newSize);
            releaseImage();
        }
    }

    public void refresh() {
        releaseImage();

        repaint();
    }

    /**
     * Who is managing the scale on this panel
     *
     * @return the decimal percent we're scaled on
     */
    public float getScale() {
        return scale;
    }

    /**
     * Set whether the image is painted in embedded mode
     *
     * @param embedded True if embedded, false if not
     */
    public void setEmbedded(boolean embedded) {
        this.embedded = embedded;
    }

    /**
     * Whether or not the image is painted in embedded mode
     *
     * @return true if embedded, false if not
     */
    public boolean isEmbedded() {
        return embedded;
    }

    /**
     * Get the editor this component relies upon
     *
     * @return a CompositeEditor, or null if we have none
     */
    public CompositeEditor getEditor() {
        return editor;
    }

    /* (non-Javadoc)
     * @see java.awt.Component#paint(java.awt.Graphics)
     */
    public void paint(Graphics g) {
        super.paint(g);

        // Scale the image down to our panel's size, if necessary.
        if (image == null && paintEnabled && album != null) {

            // Cancel any thread scaling the prior image
            if (scaleThread != null) {
                // The flag is set as well as stopping the thread, so a thread already past its
                // scaling work still drops its result instead of replacing the new image.
                scaleThread.cancelled = true;
                scaleThread.cancel();
            }

            // image holds the unscaled source until the scale thread swaps in the scaled copy. It
            // is non-null from here on, so later paints skip this block.
            image = selectSourceImage();
            scaledSize = computeScaledSize();

            // On macOS the thread runs only for resolution-checked or locked settings. Otherwise
            // the source stays in image and drawImage stretches it to scaledSize.
            if (!SystemPreferences.isMacOs || renderSettings.isResolutionChecked() || renderSettings.isLocked()) {
                scaleThread = new MyScaleThread();
                scaleThread.setPriority(Thread.MIN_PRIORITY);
                scaleThread.start();
            }
        }

        // Paint the mouse handler on top of the album/image
        if (image != null && paintEnabled && mouseHandler != null) {
            // Recompute where the image's origin is.
            if (embedded) {
                Graphics2D g2 = (Graphics2D) g;
                // Centres the image horizontally. A negative adjust, when the image is wider than
                // the panel, is clamped to 0 so the image stays left-aligned.
                int xAdjust = (getSize().width - scaledSize.width) / 2;

                g2.translate(2 + (xAdjust < 0 ? 0 : xAdjust), 2);

                g2.drawImage(image, 1, 1, scaledSize.width, scaledSize.height, this);

                // Paint the mouse handler on top of the album/image
                mouseHandler.paint(g2);
                g2.dispose();
                g2 = null;
            } else {
                // Where we'll paint the album image. This area changes
                // depending upon the panel's size.
                g.translate(getImageOffsetX(),
                        getImageOffsetY());

                g.drawImage(image, 0, 0, scaledSize.width, scaledSize.height, null);

                // Paint the mouse handler on top of the album/image
                mouseHandler.paint((Graphics2D) g);
            }
        }
    }

    /**
     * X of the image's top-left corner in the non-embedded layout: 3 pixels of margin plus half
     * the spare width, e.g. panel 500 and image 400 give 53. Needs scaledSize, which stays null
     * until a paint with an album.
     */
    public int getImageOffsetX() {
        int xAdjust = (getSize().width - scaledSize.width) / 2;

        return 3 + (xAdjust < 0 ? 0 : xAdjust);
    }

    public int getImageOffsetY() {
        return 3;
    }

    private BufferedImage selectSourceImage() {
        // The source variant depends on product registration and on whether resolution checking is
        // on.
        if ((ImageMain.isAlbumBuilder && FeatureFlags.isProduct1Registered())
                || (ImageMain.isProductionStudio && FeatureFlags.isProduct9Registered())
                || (editor instanceof ProjectionSalesView && FeatureFlags.isProduct13Registered())) {
            return renderSettings.isResolutionChecked() ? album.getLowResMirrored() : album.getImage3();
        }

        return renderSettings.isResolutionChecked() ? album.getLowResTurned() : album.getLowResFlipped();
    }

    // Get the image as it's being displayed
    private Dimension computeScaledSize() {
        if (album == null) {
            return null;
        }

        // Fits the album into the panel size less padding. Without an album this returns null, and
        // getScaledSize passes that on.
        return album.getFittedSize(
                new Dimension(getSize().width - padding,
                        getSize().height - padding));
    }

    /**
     * This panel always reports empty insets
     *
     * @return insets of zero on every side
     */
    public Insets getInsets() {
        return new Insets(0, 0, 0, 0);
    }

    /* (non-Javadoc)
     * @see javax.swing.JComponent#getInsets(java.awt.Insets)
     */
    public Insets getInsets(Insets arg0) {
        return getInsets();
    }

    /**
     * The size of image as its rendered in the image viewer's panel
     *
     * @return the size of the rendered image size, or null if there is no image
     * stored
     */
    public Dimension getScaledSize() {
        return scaledSize;
    }

    /**
     * Release the memory refs to the scaled image
     */
    public void releaseImage() {
        if (image != null) {
            image.flush();
            image = null;

            System.gc();
        }
    }

    /**
     * Thread that scales our image in the background
     */
    private class MyScaleThread extends Thread {
        /**
         * Set from the painting thread when a newer scale starts. It is checked before the result
         * replaces image.
         */
        public boolean cancelled = false;

        public MyScaleThread() {
            super();
        }

        public void run() {
            try {
                // The source is read once, as the panel may release or replace image meanwhile;
                // when it is already released there is nothing to scale.
                final BufferedImage source = image;
                if (source == null) {
                    return;
                }

                double scaledWidth = scaledSize.getWidth();
                double scaledHeight = scaledSize.getHeight();
                double imageWidth = source.getWidth();
                double imageHeight = source.getHeight();

                // The ratio of the longer sides is the scale factor, e.g. fitting a 1600x1200
                // source into 400x300 gives 0.25.
                double newW = Math.max(scaledWidth, scaledHeight);
                double oldW = Math.max(imageWidth, imageHeight);

                //Scale the image
                BufferedImage newImage = null;

                // On macOS, or at a scale of exactly 1, the source is reused without resampling.
                if (SystemPreferences.isMacOs || scale == 1) {
                    newImage = source;
                } else {
                    newImage = ImageUtils.scaleImage(source, newW / oldW);
                }

                if (renderSettings.isLocked()) {
                    newImage = ImageUtils.applyLookupTable(newImage);
                }

                // This is checked after the slow work, and again on the event thread, where
                // setAlbum, refresh and paint change image and scaledSize: the result is stored
                // only while image is still the source scaled, so a superseded or released thread
                // never overwrites a newer image.
                if (cancelled) {
                    return;
                }

                final BufferedImage scaled = newImage;
                SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        if (cancelled || image != source) {
                            return;
                        }

                        releaseImage();
                        image = scaled;

                        // After resampling, scaledSize takes the result's exact pixel size, which
                        // can differ from the fitted size by rounding.
                        if (!SystemPreferences.isMacOs && scale != 1) {
                            scaledSize.width = scaled.getWidth();
                            scaledSize.height = scaled.getHeight();
                        }

                        repaint();
                    }
                });
            } catch (OutOfMemoryError e) {
                if (editor != null) {
                    editor.handleOutOfMemory();
                }
            }
        }

        public void cancel() {
            stop();
        }
    }
}
