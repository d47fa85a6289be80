package com.torberel.client.album.flush;

import com.torberel.client.ImageMain;
import com.torberel.client.ImageProject;
import com.torberel.client.group.ImageGroup;
import com.torberel.core.design.common.TextStyle;
import com.torberel.utils.FileUtils;
import com.torberel.utils.ImageData;
import com.torberel.utils.ImageUtils;
import com.torberel.utils.SwingUtils;
import com.torberel.utils.SystemPreferences;
import com.torberel.utils.XmlUtils;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionListener;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Iterator;

import javax.swing.JOptionPane;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 *
 * Layer represents a single graphic entity on the album canvas.
 * It has bounds, a background color, and image areas where images can be placed.
 *
 */
public class ImageLayer implements MouseMotionListener
{
	/** Default size of resize handles */
	public static final int DEFAULT_HANDLE_SIZE = 10;
	/** Used to specify what kind of layer */
	public static final String LAYER_TYPE_TAG = "LayerType";
	/** Used to specify what kind of layer */
	public static final String TYPE_LAYER = "type-layer";
	/** Used to specify what kind of layer */
	public static final String TYPE_FRAME = "type-frame";
	/** Used to specify what kind of layer */
	public static final String TYPE_TEXT = "type-text";
	/** Used by the client */
	public static final String LAYER_TAG = "Layer";
	/** Used by the client */
	public static final String CLIENT_ONLY_LAYER_TAG = "ClientOnlyLayer";
    
    /** constant for no handle */
    protected static final int HANDLE_NONE = 0;
    /** constant for top left handle */
    protected static final int HANDLE_TOP_LEFT = 1;
    /** constant for top right handle */
    protected static final int HANDLE_TOP_RIGHT = 2;
    /** constant for bottom left handle */
    protected static final int HANDLE_BOTTOM_LEFT = 3;
    /** constant for bottom right handle */
    public static final int HANDLE_BOTTOM_RIGHT = 4;
    
	private static final int SELECTION_MARGIN = 10;
	/**
	 * Used both as the handle grab tolerance in findHandleAt and, multiplied by the grid size, as
	 * the minimum layer size when resizing.
	 */
	private static final int RESIZE_MARGIN = 10;
	protected float rotation = 0;
	
	protected float opacity = 1;			//ratio of transparency 0-1.0f
	protected File opacityMaskFile = null;	//intermediate image that we use for Saving
	/**
	 * Set by setOpacity on a real change and by invalidate; cleared once saveMask has written the
	 * mask.
	 */
	protected boolean dirty = false;		//has the opacity changed since the mask was saved
	/**
	 * Position and size as fractions (0-1) of the canvas size, so the layer scales with the
	 * canvas. The rectangle is stored by reference: the first constructor and setNormalizedBounds
	 * keep the caller's object. setScreenBounds, rotate90 and the flips then change it in place
	 * with setRect.
	 */
	protected Rectangle2D normalizedBounds = null;
    protected int sequence = -1;
    protected ArrayList imageAreas = new ArrayList();
    protected Color color = null;
    protected TemplatePanel2 canvas = null;
    protected ImageProject project = null;
    protected Point lastPoint = null;
    public static final int HANDLE_RADIUS = 10;
    /**
     * This is -1 while idle (set by endDrag); otherwise it holds one of the HANDLE_ constants
     * chosen by beginDrag, with HANDLE_NONE (0) meaning a move drag.
     */
    protected int activeHandle = -1;
    protected DropShadowLayer shadow = null;
    protected double aspectRatio=1;
    /**
     * Each row is {x1, y1, x2, y2}: snapToGuides tests horizontal positions against columns 0 and
     * 2 and vertical positions against columns 1 and 3. beginDrag fills it for a move or a resize
     * when snapping is enabled.
     */
    protected int[][] snapLines = null; //used during drag operation to avoid recomputation
    /**
     * Width and height here hold the right and bottom edges as fractions of the canvas, not a
     * size. getScreenBounds subtracts the rounded origin from these edges, so reading maxBounds as
     * a plain rectangle gives the wrong extent. The size calculations in this class take the
     * origin from normalizedBounds.
     */
    protected java.awt.geom.Rectangle2D maxBounds = null;
    protected boolean locked = false;
    protected boolean moved = false;
    protected CaptionLayer maskLayer = null;
    protected boolean clientOnly = false;

    
    /** comparator for layers
     *
     * Sorts based on layer bounds (top) and then left
     */
    public static class LayerComparator implements Comparator
    {
        /**
         * Tops closer than this many pixels count as one row, so roughly aligned layers are
         * ordered left to right.
         */
        private static final int ROW_TOLERANCE = 5;

        public int compare(Object o1, Object o2)
        {
            int compare = 0;
            if (o1 instanceof ImageLayer && o2 instanceof ImageLayer)
            {
                ImageLayer l1 = (ImageLayer) o1;
                ImageLayer l2 = (ImageLayer) o2;
                Rectangle2D r1 = l1.getRotatedBounds();
                Rectangle2D r2 = l2.getRotatedBounds();
                // Ordering uses the rotated enclosing box. Tops at 100.0 and 104.6 give ceil(-4.6)
                // = -4, which is inside the tolerance, so x decides. A non-Layer argument compares
                // as equal.
                compare = (int) Math.ceil(r1.getY() - r2.getY());
                if (Math.abs(compare) <= ROW_TOLERANCE)
                {
                    compare = (int) Math.ceil(r1.getX() - r2.getX());
                }
            }
            return compare;
        }
    }


    /**
     * @param index sequence number of the layer
     * @param boundsIn normalized coordinates in 0-1 (width height as percentage of canvas)
     */
    public ImageLayer(TemplatePanel2 canvas, int index, Rectangle2D boundsIn, ImageProject project, Color color)
    {
    	//default to unclientonly (to determine printability)
    	this(canvas, index, boundsIn, project,  color , false);
    	
    }
    public ImageLayer(TemplatePanel2 canvas, int index, Rectangle2D boundsIn, ImageProject project, Color color, boolean clientOnly)
    {
    	//default to opacity 1.0 layer (no hiding the photo)
    	this(canvas, index, boundsIn, project,  color , (float)1.0, clientOnly);
    	
    }
    /**
     * Every new layer starts with one image area covering the whole layer, added by the last line.
     * getFirstArea callers such as invalidate, copy and setRotationDegrees depend on that area
     * existing.
     */
    public ImageLayer(TemplatePanel2 canvas, int index, Rectangle2D boundsIn, ImageProject project, Color color, float opacity, boolean clientOnly)
    {
        this.canvas = canvas;
        this.sequence = index;
        this.normalizedBounds =  boundsIn;
        this.project = project;
        this.color = color;
        this.opacity = opacity;
        this.clientOnly  = clientOnly;
        //always add the one at 0,0
        addArea(new Rectangle2D.Double(0,0,1.0,1.0));
    }

    //this is like deserialize, should bring in the xml "Layer" Format
    public ImageLayer(TemplatePanel2 canvas, ImageProject project, Element layerNode, boolean usable, boolean clientOnly)
            throws Exception
    {
        // Reads one layer element as written by writeXml. Sequence, ColorR/G/B and Opacity must be
        // present and numeric, or parsing throws. LayerRotation, ColorA, MaxX/MaxY and
        // OpacityMaskFile are optional.
        this.project = project;
    	this.canvas = canvas;

        String sequenceString = XmlUtils.getChildText(layerNode, "Sequence");
        sequence = Integer.parseInt(sequenceString);
        this.clientOnly = clientOnly;

        loadGeometry(layerNode);

        String rotationString = XmlUtils.getChildText(layerNode, "LayerRotation");
        if (rotationString != null)
        {
            rotation = Float.parseFloat(rotationString);
        }

        int red = Integer.parseInt(XmlUtils.getChildText(layerNode, "ColorR"));
        int green = Integer.parseInt(XmlUtils.getChildText(layerNode, "ColorG"));
        int blue = Integer.parseInt(XmlUtils.getChildText(layerNode, "ColorB"));
        int a = 255;
        // Files older than version 1.5 carry no alpha value, so their colour loads fully opaque
        // (255).
        if (canvas.getVersionNumber() >= 1.5)
        {
            String alpha = XmlUtils.getChildText(layerNode, "ColorA");
            if (alpha != null)
            {
                a = Integer.parseInt(alpha);
            }
        }
        this.color = new Color(red,
                green,
                blue,
                a);
        //get the opacity
        opacity = Float.parseFloat(XmlUtils.getChildText(layerNode, "Opacity"));

        //get the mask file, relocated into the album directory when one is known
        String maskFile = XmlUtils.getChildText(layerNode, "OpacityMaskFile");
        // When the album has a directory, the mask is looked up by file name in that directory,
        // not at the absolute path writeXml stored.
        if (maskFile != null && !"".equals(maskFile))
        {
            File dir = getCanvas().getDirectory();
            if (dir != null)
            {
                //rebase relative file against current album directory
                File file = canvas.resolveFile(maskFile);
                this.opacityMaskFile = new File(dir, file.getName());
            }
            else
            {
                this.opacityMaskFile = new File(maskFile);
            }
        }
        //go through all the imageAreas nodes
        NodeList areaNodes = layerNode.getElementsByTagName("ImageArea");
        // getElementsByTagName matches descendants at any depth, so every ImageArea below this
        // element becomes an area of this layer, in document order.
        for (int i = 0; i < areaNodes.getLength(); i++)
        {
            Element e = (Element) areaNodes.item(i);
            AlbumImage ia = new AlbumImage(project, e, this, usable);
            imageAreas.add(ia);
        }
        // If several ImageShadow elements exist, each one is built and only the last is kept.
        areaNodes = layerNode.getElementsByTagName("ImageShadow");
        for (int i = 0; i < areaNodes.getLength(); i++)
        {
            Element e = (Element) areaNodes.item(i);
            shadow = new DropShadowLayer(e, this, usable);
        }

    }

    /**
     * Leaves every field at its default. A subclass using it must set the canvas, bounds and areas
     * before the layer is painted or dragged.
     */
    protected ImageLayer()
    {
    }

    protected void loadGeometry(Element layerNode)
    {
        //START OF BOUNDS
        Rectangle2D bounds;
        // X, Y, Width and Height are required. Without MaxX/MaxY, the right and bottom edges are x
        // + width and y + height, since the canvas size cancels out: x 0.1 with width 0.3 gives
        // maxX 0.4.
        double x = Double.parseDouble(XmlUtils.getChildText(layerNode, "X"));
        double y = Double.parseDouble(XmlUtils.getChildText(layerNode, "Y"));
        double width = Double.parseDouble(XmlUtils.getChildText(layerNode, "Width"));
        double height = Double.parseDouble(XmlUtils.getChildText(layerNode, "Height"));
      double maxX = 0, maxY = 0;
        String maxXString = XmlUtils.getChildText(layerNode, "MaxX");
        String maxYString = XmlUtils.getChildText(layerNode, "MaxY");
        if (maxXString != null && maxYString != null)
        {
            maxX = Double.parseDouble(maxXString);
            maxY = Double.parseDouble(maxYString);
        }
        else
        {
            //builds up bw 0-1 based on main canvas values
            Dimension d = canvas.getSize();
            maxX = (x * d.getWidth() + width * d.getWidth()) / d.getWidth();
            maxY = (y * d.getHeight() + height * d.getHeight()) / d.getHeight();
        }

        //HANDLE PRE_1.2 fix
        if (canvas.getVersionNumber() <= 1.1)
        {
            //width and height are derived from maxXY-XY
            //SETUP MAX BOUNDS
            maxBounds = new Rectangle2D.Double(x, y, maxX, maxY);

            //round to whole pixels to eliminate floating errors
            Dimension d = canvas.getSize();
            // Files from version 1.1 and earlier are snapped to whole pixels of the current
            // canvas, and their size is taken from the edges. On an 800 px wide canvas, x 0.1 and
            // maxX 0.4 give x 80 and width 320 - 80 = 240, stored back as 0.1 and 0.3.
            x =  Math.round( d.getWidth() * x);
            y =  Math.round(d.getHeight() * y);
            width =  Math.round(d.getWidth() * maxX) - x;
            height = Math.round(d.getHeight() * maxY) - y;

            bounds = new Rectangle2D.Double(x / d.getWidth(),
                    y / d.getHeight(),
                    width / d.getWidth(),
                    height / d.getHeight());
            normalizedBounds = bounds;
        }
        else
        {
            //normalized bounds
            bounds = new Rectangle2D.Double(x, y, width, height);
            normalizedBounds = bounds;
            //SETUP MAX BOUNDS
            maxBounds = new Rectangle2D.Double(x, y, maxX, maxY);
        }
    }

    /**
     * Workaround for opacity rendering on older Java 1.4 versions.
     *
     * @return effective opacity for the current architecture
     */
    private float effectiveOpacity()
    {
        // This applies only on macOS and only to opacities above 0.1. On a 1.4 runtime other than
        // 1.4.2, or on 1.4.2 with an update number below 16, the transparency is halved, so
        // opacity 0.5 is drawn as 0.75. The update number is the text after the last underscore of
        // the Java version string.
        float mask = opacity;
        if (SystemPreferences.isMacOs && mask > 0.1f)
        {
            //work around a Java bug.
            String version = SystemPreferences.getJavaVersion();
            int underscore = version.lastIndexOf("_");
            int micro = (underscore < 0) ? 0 : Integer.parseInt(version.substring(underscore + 1));
            boolean odd = version.startsWith("1.4");
            boolean is142 = version.startsWith("1.4.2");
            odd = (is142 && micro < 16) || (odd && !is142);
            if (odd)
            {
                mask = 1.0f - ((1.0f - opacity) / 2.0f);
            }
        }
        return mask;
    }

    /**
     * Paint the layer onto the given graphics
     *
     * @param g2 - graphics object
     */
    public void paint(Graphics2D g2)
    {
    	//If there's an error, restore the context
        Shape clip = g2.getClip();
        
        //Transform context
        Rectangle2D r = getScreenBounds();

        // Rotation is about the layer's centre. Everything drawn before the transform is restored
        // near the end of paint is rotated with the layer, the selection outline included.
        AffineTransform txform = null;
        if (rotation != 0)
        {
            //apply rotation
            txform = applyRotation(g2);
        }

        // The shadow is painted first so it lies under the layer's fill and images.
        if (shadow != null)
        {
            //paint dropshadow
            shadow.paintImage(g2);
        }
        AlbumImage[] images = (AlbumImage[]) imageAreas.toArray(new AlbumImage[0]);

        int count = images.length;
        boolean hasImages = false;
        // Only the first area decides whether the layer counts as holding an image.
        hasImages = count > 0 ? images[0].hasSourceImage() : false;

        //This is for layers originally layed out with Opacity setting  -eg. Text.
        if (!hasImages && opacity != 1.0f)
        {
            //setup opacity
            g2.setComposite(
                    AlphaComposite.getInstance(
                            AlphaComposite.SRC_OVER,
                            effectiveOpacity()));
        }

        // The fill uses the first area's shape, so a shaped layer is not filled as a rectangle.
        // When the layer has no images, the composite set just above already makes this fill
        // translucent.
        if (color != null)
        {
            g2.setColor(color);
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            if (count > 0)
            {
                AlbumImage AlbumImage = images[0];
                //In case the scale or area changed without painting
                AlbumImage.updateShape();

                Shape s = AlbumImage.getShape();
                g2.fill(s);
            }
            else
            {
                g2.fill(r);
            }

        }

        // With images, the translucent composite starts only after the fill, so the background
        // stays opaque and only the images fade.
        if (hasImages && opacity != 1.0f)
        {
            //setup opacity
            g2.setComposite(
                    AlphaComposite.getInstance(
                    AlphaComposite.SRC_OVER,
                    effectiveOpacity()));
        }

        // Areas are painted from last to first, so the first area ends up on top. findAreaAt
        // returns the first match in list order, so it picks the top-most area as painted.
        for (int i = count; i > 0; --i)
        {
            AlbumImage ai = images[i - 1];
            ai.paintImage(g2);
        }
        // Placeholders are drawn only while the canvas is suspended, and never for client-only
        // layers.
        if (canvas.getSuspended() && !clientOnly)
        {
            for (int i = count; i > 0; --i)
            {
                AlbumImage ai = images[i - 1];
                ai.paintPlaceholder(g2);
            }
        }
        //turn off opacity
        if (opacity != 1.0f)
        {
            // The composite returns to fully opaque before overlays and the selection outline, so
            // these are not faded with the images.
            g2.setComposite(
                    AlphaComposite.getInstance(
                    AlphaComposite.SRC_OVER,
                    1.0f));
        }

        for (int i = count; i > 0; --i)
        {
            AlbumImage ai = images[i - 1];
            ai.paintOverlay(g2);
        }


        if (canvas.isLayerSelected(this))
        {
            //Show boundries
            drawSelection(g2, r);
        }

        // applyRotation returned the transform from before the rotation. Restoring it here keeps
        // the rotation out of later drawing on the same Graphics2D.
        if (txform != null)
        {
            //Reset
            g2.setTransform(txform);
        }


        //reset the clip region
        g2.setClip(clip);
        
    }

    /**
     * Draws the selection outline and the corner handles.
     *
     * @param g2
     * @param r
     */
    protected void drawSelection(Graphics2D g2, Rectangle2D r)
    {
        Shape clip = g2.getClip();
        int margin = 3;
        Rectangle bounds = r.getBounds();

        Dimension canvasSize = canvas.getSize();

            // When the layer is unrotated and bounds are limited, the handle rectangle is pulled
            // inside the canvas by the handle margin so corner handles stay visible at the edges.
            // The green outline still uses the unadjusted r.
            if (rotation == 0 && limitBounds)
            {
                //Don't draw outside drawing area
                if (bounds.x - margin < 0)
                {
                    bounds.width -= margin;
                    bounds.x = margin;
                }
                if (bounds.x + bounds.width + margin > canvasSize.width)
                {
                    bounds.width = canvasSize.width - bounds.x - margin;
                }
                if (bounds.y - margin < 0)
                {
                    bounds.height -= margin;
                    bounds.y = margin;
                }
                if (bounds.y + bounds.height + margin > canvasSize.height)
                {
                    bounds.height = canvasSize.height - bounds.y - margin;
                }
            }

            //Draw selection
            g2.setColor(Color.green);

            g2.setStroke(new BasicStroke(2.0f));
            g2.draw(r);

            g2.setStroke(new BasicStroke(1.0f));
            // Each handle is a 6 x 6 square (margin 3 on each side) centred on a corner.
            g2.fillRect(bounds.x - margin, bounds.y - margin,
                    margin * 2, margin * 2);
            g2.fillRect(bounds.x - margin, (int)Math.round(bounds.getMaxY() - margin),
                    margin * 2, margin * 2);
            g2.fillRect((int)Math.round(bounds.getMaxX() - margin), bounds.y - margin,
                    margin * 2, margin * 2);
            g2.fillRect((int)Math.round(bounds.getMaxX() - margin), (int)Math.round(bounds.getMaxY() - margin),
                    margin * 2, margin * 2);

        //attempts to restore the clip without affecting image clip
        g2.setClip(clip);
    }

    /**
     * @param g2 the graphics object on which we will paint with rotation
     * @return the original transform (so we can return to it later)
     */
    protected AffineTransform applyRotation(Graphics2D g2)
    {
        // Angles are in degrees, and the pivot is the centre of the unrotated screen bounds, the
        // same pivot rotatePointToLayer and canRotate use. The caller must restore the returned
        // transform.
        Rectangle2D rect2 = getScreenBounds();
        double radians = Math.toRadians(rotation);
        double anchorx = rect2.getX() +
                rect2.getWidth() / 2.0;
        double anchory = rect2.getY() +
                rect2.getHeight() / 2.0;

        AffineTransform orig = g2.getTransform();
        g2.rotate(radians, anchorx, anchory);
        return orig;
    }

    /**
     * Layer bounds in panel units
     *
     * @return Rectangle2D - in panel units
     */
    public Rectangle2D getScreenBounds()
    {
        Dimension canvasSize = canvas.getSize();
        Rectangle2D r = null;
        // Without maxBounds, the size comes from the normalized width and height, each rounded on
        // its own.
        if (maxBounds == null)
        {
            //round the pixel values that are returned to eliminate floating errors
            double x = Math.round( canvasSize.getWidth() * normalizedBounds.getX());
            double y = Math.round ( canvasSize.getHeight() * normalizedBounds.getY());
            r = new Rectangle2D.Double(x, y,
                    Math.round(canvasSize.getWidth() * normalizedBounds.getWidth()),
                    Math.round(canvasSize.getHeight() * normalizedBounds.getHeight())
                    );

        }
        else
        {
            //bounds are always normalized 0-1.0
            double x = Math.round(canvasSize.getWidth() * normalizedBounds.getX());
            double y = Math.round ( canvasSize.getHeight() * normalizedBounds.getY());
            // With maxBounds, the size is the rounded right or bottom edge minus the rounded
            // origin, so two layers sharing an edge fraction meet on the same pixel. On a canvas
            // 800 wide, x 0.1 with right edge 0.4 gives x 80 and width 320 - 80 = 240.
            r = new Rectangle2D.Double(x, y,
                    (Math.round(canvasSize.getWidth() * maxBounds.getWidth()) - x),
                    (Math.round(canvasSize.getHeight() * maxBounds.getHeight()) - y)
                    );
        }
        return r;
    }

    /**
     * Takes the origin from normalizedBounds and the right and bottom edges from maxBounds, all as
     * fractions. maxBounds must be set; it is null after rotate90 or a flip until setScreenBounds
     * or writeXml fills it again.
     */
    public Rectangle2D getMaxBounds()
    {
        //these bounds are always percentages 0-1.0
        return new Rectangle2D.Double(normalizedBounds.getX(), normalizedBounds.getY(),
                maxBounds.getWidth(), maxBounds.getHeight());
    }

    /**
     * Moves the layer to the position of r and takes the max bounds size from r.
     * @param r - position
     */
    public void setPosition(Rectangle2D r)
    {
        // The width and height of r become the new right and bottom edge fractions, not a size.
        // The normalized size and the stored maxBounds origin are kept.
        normalizedBounds = new Rectangle2D.Double(r.getX(), r.getY(),
                normalizedBounds.getWidth(), normalizedBounds.getHeight());

        maxBounds = new Rectangle2D.Double(maxBounds.getX(), maxBounds.getY(),
                r.getWidth(), r.getHeight());
    }

    /**
     * Set layer bounds in panel units.
     *
     * @param r Rectangle2D - in panel units
     */
    public void setScreenBounds(Rectangle2D r)
    {
        Dimension d = canvas.getSize();

            // maxBounds gets the rounded pixel edges divided by the canvas size. normalizedBounds
            // gets the rounded origin but an unrounded size. On an 800 px canvas, x 80.4 and width
            // 240.4 give x 0.1, right edge 321/800 and width 240.4/800.
            maxBounds = new Rectangle2D.Double(Math.round(r.getX())/d.getWidth() ,
                    Math.round(r.getY())/d.getHeight(),
                    Math.round(r.getMaxX())/d.getWidth(),
                    Math.round(r.getMaxY())/d.getHeight()
            );

            normalizedBounds.setRect( Math.round(r.getX())/d.getWidth(), Math.round(r.getY())/d.getHeight(),
                    (r.getWidth() / d.getWidth()), (r.getHeight() / d.getHeight())
                    );
    }

    /**
     * @return Rectangle2D(0-1.0 based)
     */
    public Rectangle2D getNormalizedBounds()
    {
        // This is derived from the pixel-rounded screen bounds, so it can differ slightly from the
        // stored normalizedBounds. Each call returns a new rectangle.
        Rectangle2D r = getScreenBounds();
        //now normalize it
        Dimension d = canvas.getSize();
        r.setRect(
                r.getX() / d.getWidth(),
                r.getY() / d.getHeight(),
                r.getWidth() / d.getWidth(),
                r.getHeight() / d.getHeight());
        return r;
    }

    public void setNormalizedBounds(Rectangle2D r)
    {
            // The reference is stored without copying, so later moves change the caller's
            // rectangle too.
            normalizedBounds = r;             
    }
    public void setColor(Color color)
    {
        this.color = color;
        canvas.setDirty(true);
        canvas.markModified();
    }

    public double getAspectRatio()
    {
        Rectangle2D r = getScreenBounds();
        // A zero height gives Infinity or NaN, since this is floating-point division.
        return (r.getWidth() / r.getHeight());
    }

    public void setAreaColor(Color color)
    {
        for (Iterator iterator = imageAreas.iterator(); iterator.hasNext();)
        {
            AlbumImage ai = (AlbumImage) iterator.next();
            ai.setBorderColor(color);
        }
    }

    /**
     * The value is applied as the border width of every area; getAreaBorderWidth returns the first
     * area's border width.
     */
    public void setAreaBorderWidth(float borderWidth)
    {
        for (Iterator iterator = imageAreas.iterator(); iterator.hasNext();)
        {
            AlbumImage ai = (AlbumImage) iterator.next();
            ai.setBorderWidth(borderWidth);
        }
    }

    /**
     * Reflects only the first area, and returns black when the layer has no areas.
     */
    public Color getAreaColor()
    {
        Iterator iterator = imageAreas.iterator();
        while (iterator.hasNext())
        {
            AlbumImage ai = (AlbumImage) iterator.next();
            return ai.getBorderColor();
        }
        return Color.black;
    }

    public float getAreaBorderWidth()
    {
        Iterator iterator = imageAreas.iterator();
        while (iterator.hasNext())
        {
            AlbumImage ai = (AlbumImage) iterator.next();
            return ai.getBorderWidth();
        }

        return 0;
    }

    public int getSequence()
    {
        return sequence;
    }

    public void setShape(String shape)
    {

        for (Iterator iterator = imageAreas.iterator(); iterator.hasNext();)
        {

            AlbumImage ai = (AlbumImage) iterator.next();
            // A user mask blocks any shape other than "rectangle". The loop stops at the first
            // masked area: earlier areas have already taken the new shape, and the shadow is left
            // unchanged.
            if (ai.getUserMaskFile() != null && !shape.equals("rectangle"))
            {
                SwingUtils.showMessageLater((Component) canvas, "<html>You cannot change the shape of a layer<p>" +
                        "while you have a mask applied. To remove<p>" +
                        "the mask, select the layer, open the Mask<p>" +
                        "Settings window through the Effects button<p>" +
                        "and uncheck the \"Apply Mask\" box.",
                        "Cannot Change Shape.",
                        JOptionPane.WARNING_MESSAGE);
                return;
            }
            ai.applyShapeName(shape);
        }
        if (shadow != null)
        {
            shadow.applyShapeName(shape);
        }
    }

    public float getRotation()
    {
        return rotation;
    }

    public boolean hasShadow()
    {
        if (shadow != null)
        {
            return true;
        }
        return false;
    }

    /**
     * Sets the drop shadow of this layer
     *
     * @param d DropShadowLayer
     */
    public void setShadow(DropShadowLayer d)
    {
        shadow = d;
    }

    /**
     * @return shadow layer
     */
    public DropShadowLayer getShadow()
    {
        return shadow;
    }


    /** Update the mask to the latest text matching updated TextStyle and layout.
     *
     * @param textStyle TextStyle with latest text and appearance properties.
     */
    public void createMask(TextStyle textStyle, int maskType)
    {
        // The caption starts at the layer's normalized position and size, and updateMask then
        // moves it under the layer. The first area must exist, since its source image is passed to
        // the caption.
        Rectangle2D maskBounds = new Rectangle2D.Double(this.normalizedBounds.getX(), this.normalizedBounds.getY(),
                this.normalizedBounds.getWidth(), this.normalizedBounds.getHeight());
        this.maskLayer = new CaptionLayer(canvas, sequence, maskBounds , project, Color.black, maskType);
        TextLayer2 ln = this.maskLayer.getTextEditor();
        ln.setAlignment(TextLayer2.ALIGN_CENTER);
        ln.setFontSize((float)textStyle.getSize().intValue());
        ln.setTextColor(textStyle.getForeground());
        ln.setFontFamily(textStyle.getFamily());
        ln.setStyle(textStyle.getStyle());
        ln.resetAttributes();

        AlbumImage ai = this.getFirstArea();
        this.updateMask(ai.getSourceImage());

        this.canvas.addLayerNotify(this.maskLayer, true, false);
    } // createMask


    /** Remove the mask.
     */
    public void removeMask()
    {
        this.canvas.removeLayerAndRefresh(this.maskLayer, false);
        this.maskLayer = null;
    } // removeMask


    
    /** Update the mask with current text and position info */ 
    public void updateMask(ImageData imageData)
    {
        this.updateMask(imageData, null);
    } // updateMask

    public void updateMask(ImageData imageData, ImageGroup imageGroup)
    {
        // Does nothing until createMask has run, or after removeMask.
        if (this.maskLayer == null)
        {
            return;
        }

        this.maskLayer.updateCaption(imageData, imageGroup);

        Rectangle2D layerBounds = this.getRotatedBounds();
        Rectangle2D maskLayerBounds = this.maskLayer.getScreenBounds();
        // Centres the caption horizontally under the layer's rotated enclosing box with a 5 px
        // gap. Layer x 100, width 200 and caption width 80 give caption x = 100 + (200 - 80) / 2 =
        // 160, and y = layer bottom + 5.
        maskLayerBounds.setRect(layerBounds.getX() + (layerBounds.getWidth() - maskLayerBounds.getWidth())/2,
            layerBounds.getY() + layerBounds.getHeight() + 5, maskLayerBounds.getWidth(), maskLayerBounds.getHeight());
        this.maskLayer.setScreenBounds(maskLayerBounds);
    } // updateMask

    /**
     * @return first AlbumImage in list
     */
    public AlbumImage getFirstArea()
    {
        // Null when the layer has no areas or has been disposed.
        AlbumImage ia = null;
        if (imageAreas != null)
        {
            Iterator iterator = imageAreas.iterator();
            if (iterator.hasNext())
            {
                ia = (AlbumImage) iterator.next();
            }
        }
        return ia;
    }

    /**
     * Return the AlbumImage area that corresponds to the site under the mouse.
     *
     * @param point point that needs to be inside the image area.
     * @return AlbumImage area if found, else null
     */
    public AlbumImage findAreaAt(Point point)
    {
    	return findAreaAt(point, true);
    }
    
    /**
     * Returns the first area in list order whose hitTestChecked accepts the point, which is the
     * top-most area as painted, or null if none does.
     */
    public AlbumImage findAreaAt(Point point, boolean selectParent)
    {
        AlbumImage ai = null;
        AlbumImage loop;
        for (Iterator iterator = imageAreas.iterator(); iterator.hasNext();)
        {
            loop = (AlbumImage) iterator.next();
            if (loop.hitTestChecked(point, selectParent))
            {
                ai = loop;
                break;
            }
        }
        return ai;
    }

    
    
    public AlbumImage findAreaAtStrict(Point point)
    {
        AlbumImage ai = null;
        AlbumImage loop;
        for (Iterator iterator = imageAreas.iterator(); iterator.hasNext();)
        {
            loop = (AlbumImage) iterator.next();
            if (loop.containsPoint(point))
            {
                ai = loop;
                break;
            }
        }
        return ai;
    }

    /**
     * Adds an image area covering the whole layer (0-1.0).
     *
     * @param r - position
     */
    public void addArea(Rectangle2D r)
    {
        // The new area always spans the whole layer: both its sub and max rectangles are 0,0,1,1.
        Rectangle2D sub = new  Rectangle2D.Double(0, 0, 1, 1);
        Rectangle2D max = new  Rectangle2D.Double(0, 0, 1,1);

        AlbumImage ia = new AlbumImage(sub, max, this, null, null, project);

        imageAreas.add(ia);

    }

    public void setOpacity(float opac)
    {
        // The mask is marked dirty only on a real change, so setting the same value again does not
        // force a new mask.
        if (opacity != opac)
        {
            dirty = true;
        }
        opacity = opac;
    }

    public float getOpacity()
    {
        return opacity;
    }

    /**
     * @return the opacity mask file, choosing an unused name when none is set
     */
    public File getMaskFile()
    {
        // Once chosen, the name is kept until invalidate, saveMask at full opacity, or
        // renameMaskFile clears it.
        if (opacityMaskFile != null)
        {
            return opacityMaskFile;
        }

        File dir = getCanvas().getDirectory();

        // Names are "HR_<current millis>_mask" in the album directory, and the loop takes a new
        // timestamp until the name is free. With no album directory, the file is relative to the
        // working directory.
        File file = new File(dir, String.valueOf(System.currentTimeMillis()));
        //loop until we find an unused file number
        File check = new File(file.getParentFile(), "HR_" + file.getName() + "_mask");
        while (check.exists()) //this version number is already used
        {
            file = new File(file.getParentFile(), String.valueOf(System.currentTimeMillis()));

            check = new File(file.getParentFile(), "HR_" + file.getName() + "_mask");
        }

        opacityMaskFile = new File(file.getParentFile(), "HR_" + file.getName() + "_mask");

        return opacityMaskFile;
    }

    /**
     * Save the generated mask to the disk, deleting the mask file
     * when the layer is fully opaque
     */
    public void saveMask() throws java.io.IOException
    {
        // Getting the file first ensures a name exists even when the file is only deleted. At full
        // opacity the file is removed and the field cleared, so writeXml stores an empty
        // OpacityMaskFile.
        File file = getMaskFile();
        //if unused, delete the back end file
        if (opacity == 1)
        {
            FileUtils.deleteFile(file);
            opacityMaskFile = null;
            return;
        }
        //write out the faked opacity image
        //create a gray 100x100 image
        BufferedImage bi = new BufferedImage(100, 100, BufferedImage.TYPE_INT_RGB);
        Graphics2D g2 = bi.createGraphics();
        // The grey level stands for the transparency: tone = round((1 - opacity) * 255), so
        // opacity 0.25 gives a 100 x 100 image of grey 191.
        int tone = Math.round((1.0f - opacity) * 255);
        g2.setColor(new Color(tone, tone, tone));
        g2.fillRect(0, 0, 100, 100);
        g2.dispose();
        g2 = null;
        ImageUtils.writeJpegFile(bi, file, 1.0f);
        bi.flush();
        bi = null;
        // After writing, the mask moves to a freshly chosen unused name, so the path in
        // opacityMaskFile changes on every save.
        renameMaskFile();
        dirty = false;
    }

    private void renameMaskFile()
    {
        if (opacityMaskFile == null || !opacityMaskFile.exists())
        {
            return;
        }
        // Clearing the field makes getMaskFile pick a new unused name. If the rename fails, the
        // old file and name are kept and only a stack trace is printed.
        File orig = opacityMaskFile;
        opacityMaskFile = null;
        File next = getMaskFile();
        if (!orig.renameTo(next))
        {
            opacityMaskFile = orig;
            new Exception(" THERE WAS AN ERROR RENAMING THE OPACITY MASK").printStackTrace();
        }
        else
        {
            opacityMaskFile = next;
        }
    }

    /**
     * invalidates any cached objects
     */
    public void invalidate()
    {
        // Drops the current mask name and picks a new one, marks the mask dirty, and asks the
        // shadow and the first area to prepare their temporary files. Frame layers skip the
        // first-area step.
        opacityMaskFile = null;

        getMaskFile();
        dirty = true;
        if (shadow != null)
        {
            shadow.ensureTempFiles();
            shadow.setDirty(true);
        }

        if (!(this instanceof FrameLayer))
        {
            getFirstArea().ensureTempFiles();
        }
    }

    public boolean isDirty()
    {
        return dirty;
    }

    public ArrayList getImageAreas()
    {
        return imageAreas;
    }

    public boolean isHit(Point p)
    {
    	// The point is unrotated first, so the test runs against the unrotated bounds. Besides the
    	// inside, a square reaching SELECTION_MARGIN pixels around each corner also counts, so
    	// handles sticking out of the layer stay clickable.
    	Point p2 = rotatePointToLayer(p);
        Rectangle r = getScreenBounds().getBounds();
        
        //Is point within border?
        if (r.contains(p2))
        {
            return true;
        }
        else
        {
            int dist = SELECTION_MARGIN;
            if ((p2.x > r.x - dist && p2.x < r.x + dist &&
                    p2.y > r.y - dist && p2.y < r.y + dist)
                    ||
                    (p2.x > r.getMaxX() - dist && p2.x < r.getMaxX() + dist &&
                    p2.y > r.y - dist && p2.y < r.y + dist)
                    ||
                    (p2.x > r.x - dist && p2.x < r.x + dist &&
                    p2.y > r.getMaxY() - dist && p2.y < r.getMaxY() + dist)
                    ||
                    (p2.x > r.getMaxX() - dist && p2.x < r.getMaxX() + dist &&
                    p2.y > r.getMaxY() - dist && p2.y < r.getMaxY() + dist)

                    )
            {
                return true;
            }
        }
        return false;
    }
    
    /**
     * Rotates a point p around its center point to find the rotated position of this point relative to the layer.
     * This will allow the rotated point to be manipulated as if it were on a non-rotated layer.
     * 
     * @param p
     * @return Layer coordinate for p
     */
    protected Point rotatePointToLayer(Point p) {
    	// This is the inverse of the drawing rotation about the same centre, and the result is
    	// rounded to whole pixels.
    	if (this.rotation == 0) {
    		return p;
    	} else {
    		Rectangle2D r = getScreenBounds();
    		double anchorx = r.getX() +
    			r.getWidth() / 2.0;
    		double anchory = r.getY() +
    			r.getHeight() / 2.0;
    		
    		AffineTransform newTransform = new AffineTransform();
    		newTransform.rotate(Math.toRadians(-this.rotation), anchorx, anchory);
    		Point2D transformed = newTransform.transform(new Point2D.Double(p.getX(), p.getY()), null);
    		return new Point((int)Math.round(transformed.getX()), (int)Math.round(transformed.getY()));
    	}
    }

    public String getDisplayName()
    {
        return "Image Layer";
    }

    public Rectangle2D getRotatedBounds()
    {
        if (rotation == 0)
        {
            return getScreenBounds();
        }
        else
        {
            return rotateBounds(getScreenBounds(), rotation);
        }
    }

    /**
     * Returns the axis-aligned box enclosing rect rotated by the given degrees about its centre. A
     * 100 x 50 rectangle at 90 degrees gives a 50 x 100 box with the same centre.
     */
    public static Rectangle2D rotateBounds(Rectangle2D rect, double rotation)
    {
        double anchorx = rect.getX() +
                rect.getWidth() / 2.0;
        double anchory = rect.getY() +
                rect.getHeight() / 2.0;

        AffineTransform orig = new AffineTransform();
        orig.rotate(Math.toRadians(rotation), anchorx, anchory);

        Rectangle2D r = rect;
        double coords[] =
        {
            r.getMinX(), r.getMinY(),
            r.getMaxX(), r.getMinY(),
            r.getMaxX(), r.getMaxY(),
            r.getMinX(), r.getMaxY()
        };
        double[] result = new double[8];
        orig.transform(coords, /*src offset*/0, result, /*dest offset*/0,
                /*num points*/4);

        //Expand the bounds for fully containing the rotated image
        double xcoords[] =
        {
            result[0], result[2], result[4], result[6]
        };
        double ycoords[] =
        {
            result[1], result[3], result[5], result[7]
        };

        // After sorting, index 0 holds the minimum and index 3 the maximum of each axis.
        Arrays.sort(xcoords);
        Arrays.sort(ycoords);

        double left = xcoords[0];
        double top = ycoords[0];
        double width = Math.abs(xcoords[3] - xcoords[0]);
        double height = Math.abs(ycoords[3] - ycoords[0]);

        return new Rectangle2D.Double(left, top, width, height);
    }

    /**
     * Get the screen coords for the rotated rectangle.
     * Box order for the resulting points is:  Top Left, Top Right, Bottom Right, Bottom Left.
     * @param rect the rectangle whose corners are to be determined
     * @param rotation the angle in degrees
     * @return a Point2D array whose first 4 entries are the corners
     */
    public static Point2D[] getRotatedCorners(Rectangle2D rect, double rotation)
    {
        double anchorx = rect.getX() +
                rect.getWidth() / 2.0;
        double anchory = rect.getY() +
                rect.getHeight() / 2.0;

        AffineTransform orig = new AffineTransform();
        orig.rotate(Math.toRadians(rotation), anchorx, anchory);

        Rectangle2D r = rect;
        Point2D[] coords = new Point2D[]
        {
            new Point2D.Double(r.getMinX(), r.getMinY()), //Top Left
            new Point2D.Double(r.getMaxX(), r.getMinY()), //Top Right
            new Point2D.Double(r.getMaxX(), r.getMaxY()), //Bottom Right
            new Point2D.Double(r.getMinX(), r.getMaxY())  //Bottom Left
        };
        Point2D[] result = new Point2D[8];
        orig.transform(coords, /*src offset*/0, result, /*dest offset*/0,
                /*num points*/4);

        return result;
    }

    /**
     * @param rotation float
     */
    public void setRotation(float rotation)
    {
        this.rotation = rotation;
    }

    public void rotateBy(int num)
    {
        // canRotate takes the resulting angle, so the delta is added first. A refused rotation
        // leaves the layer and shadow untouched.
        if (!canRotate((float)num + rotation))
        {
            return;
        }

        if (shadow != null)
        {
            shadow.setDirty(true);
        }
        rotation += num;
    }

    public void setRotationDegrees(int num)
    {
        if (!canRotate((float)num))
        {
            return;
        }

        rotation = (float)num;
        if (shadow != null)
        {
            shadow.setDirty(true);
        }
        // Unlike rotateBy, this also refreshes the first area's crop, so that area must exist.
        getFirstArea().refreshCropSet();
    }

    public void refreshCropSet()
    {
        for (Iterator iterator = imageAreas.iterator(); iterator.hasNext();)
        {
            ((AlbumImage) iterator.next()).refreshCropSet();
        }
    }

    public void setLocked(boolean lock)
    {
        locked = lock;
        // Only unlocking refreshes the crop.
        if (!lock)
        {
            getFirstArea().refreshCropSet();
        }
    }

    public boolean isLocked()
    {
        return locked;
    }

    /**
     * Check to see if this will rotate onto the drawing canvas.
     * Call this with the *actual* rotation you want, not the difference.
     * Example:  canRotate(this.rotation + 90);
     *
     * @param rotation float
     * @return boolean
     */
    protected boolean canRotate(float rotation)
    {
        // Angles beyond plus or minus 90 degrees are refused. Any other rotation is allowed only
        // if the box enclosing the rotated layer lies fully on the canvas.
        if (java.lang.Math.abs(rotation) > 90)
        {
            return false;
        }

        Dimension d = canvas.getSize();
        Rectangle2D rect = getScreenBounds();
        double coords[] = getCornerCoords(rect);

        double anchorx = rect.getX() + rect.getWidth() / 2.0;
        double anchory = rect.getY() + rect.getHeight() / 2.0;
        AffineTransform orig = new AffineTransform();
        orig.rotate(Math.toRadians(rotation), anchorx, anchory);

        double[] result = new double[8];
        orig.transform(coords, /*src offset*/0, result,
                /*dest offset*/0, /*num points*/4);

        //Expand the bounds for fully containing the rotated image
        double xcoords[] =
        {
            result[0], result[2], result[4], result[6]
        };
        double ycoords[] =
        {
            result[1], result[3], result[5], result[7]
        };

        Arrays.sort(xcoords);
        Arrays.sort(ycoords);

        double left = xcoords[0];
        double top = ycoords[0];

        return !(left < 0 || top < 0 ||
                xcoords[3] > d.getWidth() ||
                ycoords[3] > d.getHeight());
    }

    /**
     * Crops and the shadow are refreshed only when the drag resized the layer (a positive handle);
     * a plain move keeps them. The handle resets to -1 and the moved flag to false for the next
     * drag.
     */
    public void endDrag()
    {
        //refresh only after a resize
        if (activeHandle > 0)
        {
            for (Iterator iterator = imageAreas.iterator(); iterator.hasNext();)
            {
                AlbumImage ai = (AlbumImage) iterator.next();
                ai.refreshCropSet();
            }
            if (shadow != null)
            {
                shadow.refreshCropSet();
                shadow.setDirty(true);
            }
        }


        activeHandle = -1;
        moved = false;
    }

    public int getActiveHandle()
    {
        return activeHandle;
    }

    public boolean isMoved()
    {
        return moved;
    }

    public TemplatePanel2 getCanvas()
    {
        return canvas;
    }

    /**
     * setup the canvas
     * @param ac
     */
    public void setCanvas(TemplatePanel2 ac)
    {
        this.canvas = ac;
    }

    public Color getColor()
    {
        return color;
    }

    public void rotate90()
    {
        Dimension d = canvas.getSize();
        Rectangle2D bounds = new Rectangle2D.Double(
                normalizedBounds.getX() * d.getWidth(),
                normalizedBounds.getY() * d.getHeight(),
                normalizedBounds.getWidth() * d.getWidth(),
                normalizedBounds.getHeight() * d.getHeight()
                );


        // The normalized result is x = 1 - bottom and y = left, with width and height swapped. x
        // 0.1, y 0.2, width 0.3, height 0.4 gives x 0.4, y 0.1, width 0.4, height 0.3.
        double x = (d.getHeight() - bounds.getMaxY()) / d.getHeight();
        double y = (bounds.getX()) / d.getWidth();

        double width = normalizedBounds.getHeight();
        double height = normalizedBounds.getWidth();

        if (shadow != null)
        {
            shadow.rescaleOffsets();
        }

        //normalized bounds
        normalizedBounds.setRect(x, y, width, height);
        // maxBounds is cleared, so until setScreenBounds or writeXml runs again, getScreenBounds
        // sizes the layer from normalizedBounds alone and getMaxBounds cannot be used.
        maxBounds = null;
        if (maxBounds != null)
        {
            double anchorx = d.getWidth() * normalizedBounds.getX();
            double anchory = d.getHeight() * normalizedBounds.getY();
            double maxX =
                    d.getWidth() * maxBounds.getWidth() - anchorx;
            double maxY =
                    d.getHeight() * maxBounds.getHeight() - anchory;
            //SETUP MAX BOUNDS
            maxBounds = new Rectangle2D.Double(anchory, anchorx, y + height, x + width
                    );

        }

    }

    public void flipHorizontal()
    {
        Dimension d = canvas.getSize();
        Rectangle2D bounds = new Rectangle2D.Double(
                normalizedBounds.getX() * d.getWidth(),
                normalizedBounds.getY() * d.getHeight(),
                normalizedBounds.getWidth() * d.getWidth(),
                normalizedBounds.getHeight() * d.getHeight()
                );

        // Mirrors across the vertical centre line: x = 1 - right edge, with y and size unchanged,
        // so x 0.1 with width 0.3 gives x 0.6. maxBounds is cleared as in rotate90.
        double x = (d.getWidth() - bounds.getMaxX()) / d.getWidth();
        double y = (bounds.getY()) / d.getHeight();
        double width = (bounds.getWidth()) / d.getWidth();
        double height = (bounds.getHeight()) / d.getHeight();

        //normalized bounds
        normalizedBounds.setRect(x, y, width, height);

        //SETUP MAX BOUNDS
        maxBounds = null;
        if (maxBounds != null)
        {
            double maxX = (x * d.getHeight() + maxBounds.getHeight()) / d.getHeight();
            double maxY = (y * d.getWidth() + maxBounds.getWidth()) / d.getWidth();
            maxBounds.setRect(x, y, maxX, maxY);
        }

    }

    public void flipVertical()
    {
        Dimension d = canvas.getSize();
        Rectangle2D bounds = new Rectangle2D.Double(
                normalizedBounds.getX() * d.getWidth(),
                normalizedBounds.getY() * d.getHeight(),
                normalizedBounds.getWidth() * d.getWidth(),
                normalizedBounds.getHeight() * d.getHeight()
                );

        double x = (bounds.getX()) / d.getWidth();
        // Mirrors across the horizontal centre line: y = 1 - bottom edge, with x and size
        // unchanged. maxBounds is cleared as in rotate90.
        double y = (d.getHeight() - bounds.getMaxY()) / d.getHeight();
        double width = (bounds.getWidth()) / d.getWidth();
        double height = (bounds.getHeight()) / d.getHeight();

        //normalized bounds
        normalizedBounds.setRect(x, y, width, height);

        //SETUP MAX BOUNDS
        maxBounds = null;
        if (maxBounds != null)
        {
            double maxX = (x * d.getHeight() + maxBounds.getHeight()) / d.getHeight();
            double maxY = (y * d.getWidth() + maxBounds.getWidth()) / d.getWidth();
            maxBounds.setRect(x, y, maxX, maxY);
        }

    }

    /**
     * Copies this layer
     * @return Layer
     */
    public ImageLayer copy()
    {
        if (canvas == null)
        {
            return null;
        }

        Rectangle2D.Double r = new Rectangle2D.Double();
        r.setRect(this.normalizedBounds.getX(), this.normalizedBounds.getY(),
                this.normalizedBounds.getWidth(), this.normalizedBounds.getHeight());

        // The copy gets the next sequence number (the current layer count) and its own bounds
        // rectangle, shape and rotation. Border and opacity are copied only when they differ from
        // the defaults. Returns null when the layer has no canvas, for example after dispose.
        ImageLayer newOne = new ImageLayer(canvas, canvas.getLayers().size(), r, project, this.color);

        AlbumImage ia = getFirstArea();
        newOne.getFirstArea().setShape(ia.getAreaShape());
        newOne.setRotation(this.getRotation());
        if (ia.getBorderWidth() != 0)
        {
            newOne.getFirstArea().setBorderWidth(ia.getBorderWidth());
            newOne.getFirstArea().setBorderColor(ia.getBorderColor());
        }
        if (this.getOpacity() != 1.0)
        {
            newOne.setOpacity(this.getOpacity());
        }
        //SETUP MAX BOUNDS
        if (this.maxBounds != null)
        {
            Rectangle2D.Double max = new Rectangle2D.Double();
            max.setRect(this.maxBounds.getX() + 3.0,
                    this.maxBounds.getY() + 3.0,
                    this.maxBounds.getWidth(), this.maxBounds.getHeight());
            newOne.setMaxBounds(max);
        }
        //MUST COPY DROPSHADOW
        if (this.shadow != null)
        {
            newOne.setShadow(this.shadow.copyFor(newOne));
        }


        return newOne;
    }

    public void setMaxBounds(java.awt.geom.Rectangle2D maxBounds)
    {
        this.maxBounds = maxBounds;
    }

    //Begin dragging
    public void beginDrag(Point p)
    {

        activeHandle = findHandleAt(p);
        moved = false;
        // The settings must hold a Boolean "limit-bounds" and, when ImageMain.isProductionStudio
        // is false, an Integer "SnapToGridDefaultValue". A missing entry fails at the unboxing
        // call. Both are read once per drag.
        limitBounds = ((Boolean)canvas.getEditor().getPreferences().get("limit-bounds")).booleanValue();
        if (!ImageMain.isProductionStudio)
        {

            SnapToGridDefaultValue = ((Integer)canvas.getEditor().getPreferences().get("SnapToGridDefaultValue")).intValue();
        }
        else
        {
            SnapToGridDefaultValue = SystemPreferences.getSnapToGridDefaultValue();
        }
        if (activeHandle != HANDLE_NONE)
        {
            //resize drag
            if (canvas.getEditor().isSnapToGrid())
            {
                this.snapLines = canvas.getSnapLines(this);
            }
            lastPoint = p;
            Rectangle2D r = getScreenBounds();
            // The ratio is captured once at drag start, so every step of an aspect-keeping resize
            // uses the same ratio rather than one rebuilt from rounded bounds.
            aspectRatio = r.getWidth() / r.getHeight();
        }
        else
        {
            //move drag
            if (canvas.getEditor().isSnapToGrid())
            {
                // Guide lines are computed once per move drag; snapToGuides does nothing while
                // they are null.
                this.snapLines = canvas.getSnapLines(this);
            }
            lastPoint = p;
        }
    }

    public void setActiveHandle(int handle)
    {
        activeHandle = handle;
    }

    /**
     * Move relative to previous
     * @param p
     */
    public void dragTo(Point p)
    {
    	dragTo(p, true);
    }
    
    public void dragTo(Point p, boolean limitBounds)
    {
        moveLayer(p, limitBounds, true);
    }

    protected void moveLayer(Point p, boolean limitBounds, boolean snap)
    {
    	if (rotation != 0)
    	{
    		moveRotated(p, limitBounds);
    		return;
    	}
        canvas.setCursor(
                new Cursor(Cursor.MOVE_CURSOR));

        Dimension d = canvas.getSize();
        Rectangle2D rr = getRotatedBounds();
        double x = rr.getX();
        double y = rr.getY();
        // The size comes from the unrounded normalized values, not from the rounded screen bounds.
        double width = normalizedBounds.getWidth() * d.getWidth();
        double height = normalizedBounds.getHeight() * d.getHeight();
            double nx =  p.getX() - lastPoint.getX();
            double ny =  p.getY() - lastPoint.getY();

        // Fine control moves the layer a third of the mouse distance.
        if (canvas.getEditor().isNudgeMode())
        {
            nx = nx / 3.0;
            ny = ny / 3.0;
        }

        // The candidate top-left is snapped, then the mouse point is shifted by the same
        // correction, so the next delta is measured from where the layer actually landed. Snapping
        // x 103 to a guide at 100 moves p.x back by 3.
        Point snapTo =
        		new Point(Math.round((float)(x + nx)), Math.round((float)(y + ny)));
        
        if (snap) {
        	this.snapToGuides(snapTo, rr);
        }
        
        p.setLocation(p.x + Math.round((float)(snapTo.x - (x + nx))), p.y + Math.round((float)(snapTo.y - (y + ny))));

        	x = snapTo.x;
        	y = snapTo.y;

        // Clamps the origin at 0, then pulls it back so the right and bottom edges stay on the
        // canvas.
        if (limitBounds)
        {
            x = (x < 0) ? 0 : x;
            y = (y < 0) ? 0 : y;
            width = (width > d.width) ? d.width : width;
            height = (height > d.height) ? d.height : height;
            x = (x + rr.getWidth()) > d.width ? d.width - rr.getWidth() : x;
            y = (y + rr.getHeight()) > d.height ? d.height - rr.getHeight() : y;

        }

        lastPoint = p;
        setScreenBounds(new Rectangle2D.Double(x, y, width, height));
        canvas.setDirty(true);
        canvas.repaint();
    }
    
    /**
     * Returns an array of screen coordinates for the corners of a rectangle, in order of top left, top right,
     * bottom right, then bottom left.
     */
    private double[] getCornerCoords(Rectangle2D r) {
        return new double[]
            {
            	r.getX(), r.getY(), //Top Left
            	r.getMaxX(), r.getY(), //Top Right
            	r.getMaxX(), r.getMaxY(), //Bottom Right
            	r.getX(), r.getMaxY()}; //Bottom Left
    }
    
    /**
     * Expects the TL, TR, BR, BL order of getCornerCoords: x and y come from the first corner,
     * width is TR minus TL, and height is BL minus TL.
     */
    private Rectangle2D boundsFromCorners(double[] coords) {
    	return new Rectangle2D.Double(coords[0], coords[1], Math.abs(coords[2] - coords[0]),
    			Math.abs(coords[7] - coords[1]));
    }
    
	protected void dragRotated(Point p) {
		moveRotated(p, true);
	}
    
	/**
	 * Moves a rotated layer without changing its angle. The rotated corners are shifted together,
	 * then unrotated about their new centre to give the unrotated bounds that are stored.
	 */
	protected void moveRotated(Point p, boolean limitBounds)
	{
		canvas.setCursor(new Cursor(Cursor.MOVE_CURSOR));

		Dimension d = canvas.getSize();

		//Calculate the drag we wish to apply for this operation.

		double dx = p.getX() - lastPoint.getX();
		double dy = p.getY() - lastPoint.getY();

		if (canvas.getEditor().isNudgeMode())
		{
			dx = dx / 3.0;
			dy = dy / 3.0;
		}

		//A rotated rectangle will have its boundaries calculated in the following way:

		//First, calculate the rotated position of each corner of the center-rotated square.
		Rectangle2D r = getScreenBounds();
		double coords[] = getCornerCoords(r);

		double anchorx = r.getX() +
			r.getWidth() / 2.0;
		double anchory = r.getY() +
			r.getHeight() / 2.0;
		AffineTransform orig = new AffineTransform();
		orig.rotate(Math.toRadians(this.rotation), anchorx, anchory);

		double[] result = new double[8];
		orig.transform(coords, /*src offset*/0, result, /*dest offset*/0,
				/*num points*/4);

		//Expand the bounds for fully containing the rotated image
		double xcoords[] =
		{
				result[0], result[2], result[4], result[6]
		};
		double ycoords[] =
		{
				result[1], result[3], result[5], result[7]
		};

		Arrays.sort(xcoords);
		Arrays.sort(ycoords);


		//Next, verify how much we can offset each corner by.

		if (limitBounds)
		{
			// The delta is shortened so the box enclosing the rotated shape stays within the
			// canvas, not just the unrotated bounds.
			if (xcoords[0] + dx < 0)
			{
				dx = -xcoords[0];
			}
			if (ycoords[0] + dy < 0)
			{
				dy = -ycoords[0];
			}
			if (xcoords[3] + dx > d.getWidth())
			{
				dx = d.getWidth() - xcoords[3];
			}
			if (ycoords[3] + dy > d.getHeight())
			{
				dy = d.getHeight() - ycoords[3];
			}
		}

		//At this point we know how far we can move the shape. By moving all corners of the rotated center square the same
		//distance, the shape will keep the same rotation, but may be limited by snapping to the bounds of the drawing surface.
		result[0] += dx;
		result[1] += dy;
		result[2] += dx;
		result[3] += dy;
		result[4] += dx;
		result[5] += dy;
		result[6] += dx;
		result[7] += dy;

		//We should now be able to calculate the center point based on the smallest corner plus half the width/height
		double anchorx2 = xcoords[0] + dx + Math.abs(xcoords[3] - xcoords[0]) / 2.0;
		// A pure translation keeps the enclosing box the same size, so the box's centre after the
		// shift is the rotation centre of the moved shape.
		double anchory2 = ycoords[0] + dy + Math.abs(ycoords[3] - ycoords[0]) / 2.0;

		//Now, in reverse, we rotate the shape by the inverse of the existing rotation in order to "unrotate" the shape.
		AffineTransform antiOrig = new AffineTransform();
		// Unrotating about the new centre gives back an axis-aligned rectangle, which
		// boundsFromCorners reads in corner order.
		antiOrig.rotate(Math.toRadians(-this.rotation), anchorx2, anchory2);

		antiOrig.transform(result, 0, coords, 0, 4);

		Rectangle2D r2 = boundsFromCorners(coords);
		setScreenBounds(r2);

		lastPoint = p;

		canvas.setDirty(true);
		canvas.repaint();
	}

    /** Snap distance used while dragging */
    private int SnapToGridDefaultValue = 0;

    /**
     * Modifies the point p to snap to the nearest guide line ( within the SNAP_DISTANCE )
     * @param p - the Point being dragged
     * @param dragBounds  The bounding rect from before the drag occurred
     */
    protected void snapToGuides(Point p, Rectangle2D dragBounds)
    {
        if (!canvas.getEditor().isSnapToGrid())
        {
            return;
        }
        if (snapLines == null)
        {
            return;
        }
        // The snap reach is half the SnapToGridDefaultValue read at beginDrag. Both the near
        // (left/top) and far (right/bottom) edges of the dragged bounds are tried against the two
        // x and two y values of every guide, and the smallest correction wins. The deltas start at
        // the reach itself, and a correction is applied only when it is smaller than reach minus
        // 1. A setting of 10 gives reach 5, so only corrections under 4 px take effect; a setting
        // of 0 never snaps.
        double SNAP_DISTANCE = SnapToGridDefaultValue / 2.0;
        int px = p.x;
        int py = p.y;
        double px_delta = SNAP_DISTANCE, py_delta = SNAP_DISTANCE;
        for (int i = 0; i < snapLines.length; i++)
        {
            if (Math.abs(px - snapLines[i][0]) < SNAP_DISTANCE)
            {
                if (Math.abs(px_delta) > Math.abs(px - snapLines[i][0]))
                {
                    px_delta = snapLines[i][0] - px;
                }
            }
            if (Math.abs(py - snapLines[i][1]) < SNAP_DISTANCE)
            {
                if (Math.abs(py_delta) > Math.abs(py - snapLines[i][1]))
                {
                    py_delta = snapLines[i][1] - py;
                }
            }

            if (Math.abs(px + dragBounds.getWidth() - snapLines[i][0]) < SNAP_DISTANCE)
            {
                if (Math.abs(px_delta) > Math.abs(px + dragBounds.getWidth() - snapLines[i][0]))
                {
                    px_delta = snapLines[i][0] - (px + dragBounds.getWidth());
                }
            }
            if (Math.abs(py + dragBounds.getHeight() - snapLines[i][1]) < SNAP_DISTANCE)
            {
                if (Math.abs(py_delta) > Math.abs(py + dragBounds.getHeight() - snapLines[i][1]))
                {
                    py_delta = snapLines[i][1] - (py + dragBounds.getHeight());
                }
            }

            //FOR THE LOWER RIGHTs
            if (Math.abs(px - snapLines[i][2]) < SNAP_DISTANCE)
            {
                if (Math.abs(px_delta) > Math.abs(px - snapLines[i][2]))
                {
                    px_delta = snapLines[i][2] - px;
                }
            }
            if (Math.abs(py - snapLines[i][3]) < SNAP_DISTANCE)
            {
                if (Math.abs(py_delta) > Math.abs(py - snapLines[i][3]))
                {
                    py_delta = snapLines[i][3] - py;
                }
            }
            if (Math.abs(px + dragBounds.getWidth() - snapLines[i][2]) < SNAP_DISTANCE)
            {
                if (Math.abs(px_delta) > Math.abs(px + dragBounds.getWidth() - snapLines[i][2]))
                {
                    px_delta = snapLines[i][2] - (px + dragBounds.getWidth());
                }
            }
            if (Math.abs(py + dragBounds.getHeight() - snapLines[i][3]) < SNAP_DISTANCE)
            {
                if (Math.abs(py_delta) > Math.abs(py + dragBounds.getHeight() - snapLines[i][3]))
                {
                    py_delta = snapLines[i][3] - (py + dragBounds.getHeight());
                }
            }
        }

        //for pixel round issues minus one
        if (Math.abs(px_delta) < (SNAP_DISTANCE - 1))
        {
            px += Math.round((float) px_delta);
        }
        if (Math.abs(py_delta) < (SNAP_DISTANCE - 1))
        {
            py += Math.round((float) py_delta);
        }
        p.setLocation(px, py);
    }


    /**
     * Make sure this layer stays on the screen.
     */
    public void fitToCanvas()
    {
        // Rotated layers are handled separately, because their enclosing box, not their bounds,
        // must fit.
        if (rotation != 0)
        {
            fitRotatedToCanvas();
            return;
        }
        Dimension d = canvas.getSize();
        Rectangle2D bounds = getScreenBounds();
        double x = bounds.getX();
        double y = bounds.getY();
        double width = bounds.getWidth();
        double height = bounds.getHeight();

        // The size is limited to the canvas first so the position clamp that follows can always
        // succeed.
        width = (width > d.getWidth()) ? d.getWidth() : width;
        height = (height > d.getHeight()) ? d.getHeight() : height;
        x = (x < 0) ? 0 : x;
        y = (y < 0) ? 0 : y;
        x = (x + width) > d.getWidth() ? d.getWidth() - width : x;
        y = (y + height) > d.getHeight() ? d.getHeight() - height : y;

        // The crops of all areas are refreshed because the bounds may have changed.
        setScreenBounds(new Rectangle2D.Double(x, y, width, height));
        for (Iterator iterator = imageAreas.iterator(); iterator.hasNext();)
        {
            AlbumImage ai = (AlbumImage) iterator.next();
            ai.refreshCropSet();
        }
    }

	/**
	 * Special use for fitting a rotated layer to the screen.
	 */
	protected void fitRotatedToCanvas()
	{
		//First, calculate the rotated position of each corner of the center-rotated square.
		Rectangle2D r = getScreenBounds();
		Dimension d = canvas.getSize();
		double coords[] = getCornerCoords(r);

		double anchorx = r.getX() +
			r.getWidth() / 2.0;
		double anchory = r.getY() +
			r.getHeight() / 2.0;
		AffineTransform orig = new AffineTransform();
		orig.rotate(Math.toRadians(this.rotation), anchorx, anchory);

		double[] result = new double[8];
		// Shifts all rotated corners together so their enclosing box lies on the canvas. It then
		// unrotates about the centre of the new enclosing box, as moveRotated does.
		orig.transform(coords, /*src offset*/0, result, /*dest offset*/0,
				/*num points*/4);

		//Shift the rotated corners together onto the drawing area
		double minX = Math.min(Math.min(result[0], result[2]), Math.min(result[4], result[6]));
		double maxX = Math.max(Math.max(result[0], result[2]), Math.max(result[4], result[6]));
		double minY = Math.min(Math.min(result[1], result[3]), Math.min(result[5], result[7]));
		double maxY = Math.max(Math.max(result[1], result[3]), Math.max(result[5], result[7]));
		double dx = (minX < 0) ? -minX : (maxX > d.width) ? d.width - maxX : 0;
		double dy = (minY < 0) ? -minY : (maxY > d.height) ? d.height - maxY : 0;
		for (int i = 0; i < 8; i += 2)
		{
			result[i] += dx;
			result[i + 1] += dy;
		}
		double xcoords[] =
		{
				result[0], result[2], result[4], result[6]
		};
		double ycoords[] =
		{
				result[1], result[3], result[5], result[7]
		};

		Arrays.sort(xcoords);
		Arrays.sort(ycoords);

		//We should now be able to calculate the center point based on the smallest corner plus half the width/height
		double anchorx2 = xcoords[0] + Math.abs(xcoords[3] - xcoords[0]) / 2.0;
		double anchory2 = ycoords[0] + Math.abs(ycoords[3] - ycoords[0]) / 2.0;

		//Now, in reverse, we rotate the shape by the inverse of the existing rotation in order to "unrotate" the shape.
    	AffineTransform antiOrig = new AffineTransform();
		antiOrig.rotate(Math.toRadians(-this.rotation), anchorx2, anchory2);

		antiOrig.transform(result, 0, coords, 0, 4);

		setScreenBounds(new Rectangle2D.Double(coords[0], coords[1],
				Math.abs(coords[2] - coords[0]), Math.abs(coords[7] - coords[1])
		));
	}


    /**
     * Updates the bounds given the current handle and the supplied mouse
     * position, keeping the aspect ratio.
     *
     * @param handle int
     * @param pt Point
     */
    private void resizeFrom(int handle, Point pt)
    {
        // Aspect-keeping resize. Top handles derive the width from the vertical drag, and bottom
        // handles derive the height from the horizontal drag, both using the ratio captured at
        // beginDrag. The mouse point is clamped to the canvas first.
        Dimension d = canvas.getSize();
        final Rectangle2D bounds = getScreenBounds();

        // constrain mouse to within the canvas.
        pt = new Point(pt.x < 0 ? 0 : pt.x > d.width ? d.width : pt.x,
                pt.y < 0 ? 0 : pt.y > d.height ? d.height : pt.y);
        double x = -1, y = -1, w = -1, h = -1;

        switch (handle)
        {
        case HANDLE_TOP_LEFT:
            canvas.setCursor(new Cursor(Cursor.NW_RESIZE_CURSOR));
            h = bounds.getMaxY() - pt.y;
            w = h * aspectRatio;
            x = bounds.getMaxX() - w;
            y = bounds.getMaxY() - h;
            break;
        case HANDLE_TOP_RIGHT:
            canvas.setCursor(new Cursor(Cursor.NE_RESIZE_CURSOR));
            x = bounds.getX();
            y = pt.y;
            h = bounds.getMaxY() - pt.y;
            w = h * aspectRatio;
            break;
        case HANDLE_BOTTOM_LEFT:
            canvas.setCursor(new Cursor(Cursor.SW_RESIZE_CURSOR));
            x = pt.x;
            y = bounds.getY();
            w = bounds.getMaxX() - pt.x;
            h = w / aspectRatio;
            break;
        case HANDLE_BOTTOM_RIGHT:
            //mirror pane so that it reverses direction.
            if (canvas.getEditor().isMirrored())
            {
                canvas.setCursor(new Cursor(Cursor.CROSSHAIR_CURSOR));
            }
            else
            {
                canvas.setCursor(new Cursor(Cursor.SE_RESIZE_CURSOR));
            }
            x = bounds.getX();
            y = bounds.getY();
            w = pt.x - bounds.getX();
            h = w / aspectRatio;
            break;
        }
        
        double gridSize = canvas.getEditor().getZoom();
        double sizeMinimum, sizeMinimumOp;
        double roundedW = Math.round(w);
        double roundedH = Math.round(h);
        // The minimum size is RESIZE_MARGIN times the grid size on the shorter side, scaled by the
        // ratio on the longer side. Grid size 1 with ratio 2 gives at least 20 x 10; ratio 0.5
        // gives at least 10 x 20.
        if (aspectRatio < 1) {
        	sizeMinimum = Math.ceil(RESIZE_MARGIN * gridSize);
        	sizeMinimumOp = Math.ceil((RESIZE_MARGIN * gridSize) / aspectRatio);
        } else {
        	sizeMinimum = Math.ceil((RESIZE_MARGIN * gridSize) * aspectRatio);
        	sizeMinimumOp = Math.ceil(RESIZE_MARGIN * gridSize); 
        }
        roundedW = (roundedW < sizeMinimum) ? sizeMinimum : roundedW;
        roundedH = (roundedH < sizeMinimumOp) ? sizeMinimumOp : roundedH;

        // When a minimum applies while dragging a left or top handle, the origin is recomputed
        // from the opposite edge, so that edge stays put instead of the layer sliding.
        if ((roundedW == sizeMinimum) && ((handle == HANDLE_BOTTOM_LEFT)
            || (handle == HANDLE_TOP_LEFT)))
        {
            x = bounds.getMaxX() - roundedW;
        }
        if ((roundedH == sizeMinimumOp) && ((handle == HANDLE_TOP_RIGHT)
            || (handle == HANDLE_TOP_LEFT)))
        {
            y = bounds.getMaxY() - (roundedH);
        }
        
        Rectangle2D r2 = new Rectangle2D.Double(x, y, roundedW, roundedH);
        this.lastPoint = pt;
        setScreenBounds(r2);
        canvas.setDirty(true);
        canvas.repaint();
    }

    /**
     * With ignoreAR true (Shift held in mouseDragged), the aspect-keeping variant above is used.
     * Otherwise each dragged edge follows the mouse on its own.
     */
    protected void resizeFrom(int handle, Point pt, boolean ignoreAR)
    {
        if (ignoreAR)
        {
            resizeFrom(handle, pt);
            return;
        }
        Dimension d = canvas.getSize();
        final Rectangle2D bounds = getScreenBounds();

        // constrain mouse to within the canvas.
        pt = new Point(pt.x < 0 ? 0 : pt.x > d.width ? d.width : pt.x,
                pt.y < 0 ? 0 : pt.y > d.height ? d.height : pt.y);
        double x = -1, y = -1, w = -1, h = -1;

        switch (handle)
        {
        case HANDLE_TOP_LEFT:
            canvas.setCursor(new Cursor(Cursor.NW_RESIZE_CURSOR));
            x = pt.x;
            y = pt.y;
            w = bounds.getMaxX() - pt.x;
            h = bounds.getMaxY() - pt.y;
            break;
        case HANDLE_TOP_RIGHT:
            canvas.setCursor(new Cursor(Cursor.NE_RESIZE_CURSOR));
            x = bounds.getX();
            y = pt.y;
            w = pt.x - bounds.getX();
            h = bounds.getMaxY() - pt.y;
            break;
        case HANDLE_BOTTOM_LEFT:
            canvas.setCursor(new Cursor(Cursor.SW_RESIZE_CURSOR));
            x = pt.x;
            y = bounds.getY();
            w = bounds.getMaxX() - pt.x;
            h = pt.y - bounds.getY();
            break;
        case HANDLE_BOTTOM_RIGHT:
            //mirror pane so that it reverses direction.
            if (canvas.getEditor().isMirrored())
            {
                canvas.setCursor(new Cursor(Cursor.CROSSHAIR_CURSOR));
            }
            else
            {
                canvas.setCursor(new Cursor(Cursor.SE_RESIZE_CURSOR));
            }
            x = bounds.getX();
            y = bounds.getY();
            w = pt.x - bounds.getX();
            h = pt.y - bounds.getY();
            break;
        default:
            break;
        }

        double gridSize = canvas.getEditor().getZoom();
        // A free resize keeps at least a square of RESIZE_MARGIN times the grid size, rounded up;
        // grid size 1.5 gives 15 px.
        double minimumSize = Math.ceil((float)(RESIZE_MARGIN * gridSize));

        w = (w < minimumSize) ? minimumSize : w;
        h = (h < minimumSize) ? minimumSize : h;

        // Same anchoring rule as the aspect-keeping variant: a clamped left or top edge is
        // recomputed from the opposite edge.
        if ((w == minimumSize) && ((handle == HANDLE_BOTTOM_LEFT)
            || (handle == HANDLE_TOP_LEFT)))
        {
            x = bounds.getMaxX() - w;
        }
        if ((h == minimumSize) && ((handle == HANDLE_TOP_RIGHT)
            || (handle == HANDLE_TOP_LEFT)))
        {
            y = bounds.getMaxY() - (h);
        }

        this.lastPoint = pt;
        Rectangle2D r2 = new java.awt.geom.Rectangle2D.Double(x, y, w, h);
        canvas.setDirty(true);
        canvas.repaint();
        setScreenBounds(r2);
    }

    /**
     * The point is unrotated first, so handles on rotated layers are found where they are drawn.
     * Returns HANDLE_NONE when no corner is in reach, which beginDrag treats as a move.
     */
    public int findHandleAt(Point p)
    {
    	Point p2 = rotatePointToLayer(p);
        //Get rectangle bounds and check if handle clicked
    	int dist = RESIZE_MARGIN;
        Rectangle r = new Rectangle(getScreenBounds().getBounds());
        
        Dimension canvasSize = canvas.getSize();
        
        // Within RESIZE_MARGIN of any canvas side, the tolerance doubles, so a handle partly cut
        // off by the canvas edge is still easy to grab.
        if (p2.x < dist || p2.x > canvasSize.width - dist || p2.y < dist || p2.y > canvasSize.height - dist) {
        	dist *= 2;
        }
        
        // Corners are tested in the order top left, top right, bottom left, bottom right. On a
        // layer smaller than twice the tolerance, the first matching corner wins.
        if (p2.x > r.x - dist && p2.x < r.x + dist &&
            p2.y > r.y - dist && p2.y < r.y + dist)
        {
            return HANDLE_TOP_LEFT;
        }
        if (p2.x > r.getMaxX() - dist && p2.x < r.getMaxX() + dist &&
            p2.y > r.y - dist && p2.y < r.y + dist)
        {
            return HANDLE_TOP_RIGHT;
        }
        if (p2.x > r.x - dist && p2.x < r.x + dist &&
            p2.y > r.getMaxY() -dist && p2.y < r.getMaxY() + dist)
        {
            return HANDLE_BOTTOM_LEFT;
        }
        if (p2.x > r.getMaxX() - dist && p2.x < r.getMaxX() + dist &&
            p2.y > r.getMaxY() -dist && p2.y < r.getMaxY() + dist)
        {
            return HANDLE_BOTTOM_RIGHT;
        }
        return HANDLE_NONE;
    }

    public Rectangle2D getGridBounds()
    {
    	//bounds are relative to the screen
        Rectangle2D r = getScreenBounds();

            //get relative to actual
            Dimension d = canvas.getSize();
            double x = r.getX() / d.getWidth();
            double y = r.getY() / d.getHeight();
            //x and y relative
            return new Rectangle2D.Double( x , y,
                 (Math.round(r.getX() + r.getWidth()) ) / d.getWidth(),
                 (Math.round(r.getY() + r.getHeight()) ) / d.getHeight());
    }


    /**
     * Refreshed from the editor settings at each beginDrag; it also decides whether drawSelection
     * pulls the handles inside the canvas.
     */
    protected boolean limitBounds = true;

    public void mouseMoved(MouseEvent e)
    {
    }

    public void mouseDragged(MouseEvent e)
    {
        // Drags are ignored unless this layer is selected and the editor does not block dragging.
        if (!canvas.isLayerSelected(this) || canvas.getEditor().isLocked())
        {
            return;
        }

        if (activeHandle == HANDLE_NONE)
        {
        	// When the right edge sits exactly at the canvas edge (normalized 1), the whole editor
        	// repaints after the move so the ruler follows.
        	boolean rightEdge = false;
        	//Need to determine if we're at the right edge and repaint the ruler if so
        	if (normalizedBounds.getX() + normalizedBounds.getWidth() == 1) {
        		rightEdge = true;
        	}
            dragTo(e.getPoint(), limitBounds);
            
            if (rightEdge) {
            	canvas.getEditor().repaint();
            }
            
            this.lastHandle = -1;       
        }
        else
        {
            // The mouse point is unrotated before snapping and resizing, since the resize math
            // works on the unrotated bounds.
            Point pt = rotatePointToLayer(e.getPoint());
            this.snapToGuides(pt, getScreenBounds());
            if (lastHandle != this.activeHandle)
            {
                lastHandle = -1;
            }
            resizeFrom(activeHandle, pt, e.isShiftDown());
        }
        canvas.getEditor().refreshFieldsFromFirstLayer();
        moved = true;
    }
    
    private Point2D lastAnchor = null;
    private int lastHandle = -1;

    protected String getTypeTag()
    {
         return TYPE_LAYER;
    }

    /**
     * If this layer is destined for clients, but not print.
     * @return String
     */
    protected String getLayerTag()
    {
        // Client-only layers are written under a different element name, which keeps them apart
        // from printable layers when the file is read.
        return clientOnly ? CLIENT_ONLY_LAYER_TAG : LAYER_TAG;
    }


    public void writeXml(Document document, Element parent, boolean useSaveMode, boolean prefixRelative) throws
            ParserConfigurationException, IOException
    {
        Element e = document.createElement(getLayerTag());
        parent.appendChild(e);

        e.appendChild(XmlUtils.createTextElement(document, LAYER_TYPE_TAG, getTypeTag()));


        Rectangle2D r = normalizedBounds;
        e.appendChild(XmlUtils.createTextElement(document, "X", String.valueOf(r.getX())));
        e.appendChild(XmlUtils.createTextElement(document, "Y", String.valueOf(r.getY())));
        e.appendChild(XmlUtils.createTextElement(document, "Width", String.valueOf(r.getWidth())));
        e.appendChild(XmlUtils.createTextElement(document, "Height", String.valueOf(r.getHeight())));


        //END OF BOUNDS
        //START OF MAX
        if (maxBounds == null)
        {
            // A layer without maxBounds (after rotate90 or a flip) has it rebuilt from the current
            // screen bounds here. Saving therefore changes the layer itself, and MaxX/MaxY are
            // always written.
            setScreenBounds(getScreenBounds());
        }
        e.appendChild(XmlUtils.createTextElement(document, "MaxX", String.valueOf(maxBounds.getWidth())));
        e.appendChild(XmlUtils.createTextElement(document, "MaxY", String.valueOf(maxBounds.getHeight())));

        // Rotation is written under both LayerRotation and Rotation; the loading constructor reads
        // only LayerRotation.
        e.appendChild(XmlUtils.createTextElement(document, "LayerRotation", String.valueOf(rotation)));
        e.appendChild(XmlUtils.createTextElement(document, "ColorR", String.valueOf(color.getRed())));
        e.appendChild(XmlUtils.createTextElement(document, "ColorG", String.valueOf(color.getGreen())));
        e.appendChild(XmlUtils.createTextElement(document, "ColorB", String.valueOf(color.getBlue())));
        // ColorA is always written, but loading reads it only for file version 1.5 and above.
        e.appendChild(XmlUtils.createTextElement(document, "ColorA", String.valueOf(color.getAlpha())));
        //added opacity
        e.appendChild(XmlUtils.createTextElement(document, "Opacity", String.valueOf(opacity)));
        // The absolute path is written, but loading keeps only the file name when the album has a
        // directory.
        e.appendChild(XmlUtils.createTextElement(document, "OpacityMaskFile", (opacityMaskFile == null) ? "" : opacityMaskFile.getAbsolutePath()));
        e.appendChild(XmlUtils.createTextElement(document, "Rotation", String.valueOf(rotation)));
        e.appendChild(XmlUtils.createTextElement(document, "Sequence", String.valueOf(sequence)));


        for (Iterator iterator = imageAreas.iterator(); iterator.hasNext();)
        {
            AlbumImage ai = (AlbumImage) iterator.next();

            Element imageEl = document.createElement("ImageArea");
            e.appendChild(imageEl);
            ai.writeXml(document, imageEl, useSaveMode, prefixRelative);
        }
        if (shadow != null)
        {
            Element shadowEl = document.createElement("ImageShadow");
            e.appendChild(shadowEl);
            shadow.writeXml(document, shadowEl, useSaveMode, prefixRelative);
        }
    }

    /**
     * After dispose the canvas, areas and bounds are null, so paint and drag must not be called
     * again, and copy returns null.
     */
    public void dispose()
    {
        if (canvas != null)
        {
            canvas.removeMouseMotionListener(this);
        }
        if (imageAreas != null)
        {
            Object o = null;
            // The trailing reference releases each area one step behind the iterator, and the last
            // one after the loop, so every area is released once. The shadow is released only when
            // the area list still existed.
            for (Iterator iterator = imageAreas.iterator(); iterator.hasNext();)
            {
                if (o != null)
                {
                    ((AlbumImage) o).release();
                }
                o = iterator.next();
            }

            if (o != null)
            {
                ((AlbumImage) o).release();
            }
            if (shadow != null)
            {
                shadow.release();
            }
        }
        canvas = null;
        color = null;
        project = null;
        imageAreas = null;
        normalizedBounds = null;
        lastPoint = null;
    }


}
