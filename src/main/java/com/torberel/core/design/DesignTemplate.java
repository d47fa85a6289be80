/*
 * Describes one design template offered for a product: its names, enabled flag, page size, count
 * of image-holding layers, background color and two JPEG preview images. loadTemplate feeds
 * template XML through ImageProductReader, which hands each Layer element to a LayerItem. The
 * LayerItem's own ImageLayerReader fills in the layer's size, color and image flag, and the
 * product reader then counts and inspects that layer. Page size and layer count are set only after
 * a successful loadTemplate, and compareTo needs both on each side, so templates must be loaded
 * before they are sorted.
 */
package com.torberel.core.design;

import com.torberel.core.metadata.MetadataReader;
import com.torberel.core.system.IntegerId;
import com.torberel.core.system.LabelledArea;
import com.torberel.core.system.ProductType;
import com.sun.image.codec.jpeg.JPEGCodec;
import com.sun.image.codec.jpeg.JPEGImageDecoder;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.util.Comparator;

import org.w3c.dom.Document;
import org.xml.sax.Attributes;

/**
 * Describes an available design template: its product, page size, layer
 * count, background color and preview images.
 * 
 */
public class DesignTemplate implements Comparable
{
    
    /**
     * Tag names are matched exactly, case included, against the element names passed to the
     * readers.
     */
    private static final String DIGITAL_TEMPLATE_TAG = "DigitalTemplate";
    private static final String LAYER_TAG = "Layer";
    
    /**
     * Top-level reader for a template document. It records TemplateWidth and TemplateHeight, and
     * for each Layer element it builds a LayerItem. When text for the Layer name arrives at depth
     * 1, it decides whether that layer counts as an image layer or sets the template color.
     */
    class ImageProductReader extends MetadataReader
    {
        
        private static final String TEMPLATE_WIDTH_TAG = "TemplateWidth";
        private static final String TEMPLATE_HEIGHT_TAG = "TemplateHeight";
        private static final int STATE_TEMPLATE = 1;
        private static final int STATE_LAYER = 2;
        private static final int STATE_IMAGE_AREA = 3;
        /**
         * For example, three layers with non-zero area of which two have HoldsImage text "true"
         * leave this at 2.
         */
        private int layerCount;
        private double templateWidth;
        private double templateHeight;
        
        ImageProductReader()
        {
            
            // currentLayer stays null until the first Layer element starts.
            super();
            currentLayer = null;
            
        }
        
        private void startLayer(String qName, Attributes attributes)
        {
            
            // Replaces any previous layer, so only the most recent LayerItem is kept; the
            // ImageLayerReader it creates fills in its fields.
            currentLayer = new LayerItem(qName, attributes, this);
            
        }
        
        public void handleText(String aName, String theText)
        {
            
            // Depth 0 means no layer is open and depth 1 means a Layer is being read;
            // handleElementStart enters depth 1 and resetDepth leaves it.
            switch (elementDepth)
            {
            
                case 0:
                    
                    if (aName.equals(DIGITAL_TEMPLATE_TAG))
                    {
                        
                        delegateText(aName, theText);
                        
                    }
                    else if (aName.equals(TEMPLATE_WIDTH_TAG))
                    {
                        
                        // Double.parseDouble throws NumberFormatException on malformed text, and
                        // this reader does not catch it, unlike ImageLayerReader, which marks the
                        // parse failed.
                        templateWidth = Double.parseDouble(theText);
                        
                    }
                    else if (aName.equals(TEMPLATE_HEIGHT_TAG))
                    {
                        
                        templateHeight = Double.parseDouble(theText);
                        
                    }
                    
                    break;
                
                case 1:
                    
                    if (aName.equals(LAYER_TAG))
                    {
                        
                        // Layers with zero width or height are skipped entirely, so they neither
                        // count nor set a color.
                        if (currentLayer.hasArea())
                        {
                            
                            if (currentLayer.holdsImage)
                            {
                                
                                ++layerCount;
                                
                            }
                            
                            // A 1x1 layer carries the template's background color
                            if ((currentLayer.width == 1) && (currentLayer.height == 1))
                            {
                                
                                // Goes through the static setColor helper on the enclosing
                                // template, so loadCanvasTemplate can change the color too, and a
                                // later 1x1 layer overwrites an earlier one's color.
                                setColor(DesignTemplate.this,
                                         new Color(currentLayer.red,
                                                   currentLayer.green,
                                                   currentLayer.blue));
                                
                            }
                            
                        }
                        
                    }
                    
                    resetDepth();
                    
                    break;
                
            }
            
        }
        
        public void handleElementStart(String name, Attributes attributes)
        {
            
            switch (elementDepth)
            {
            
                case 0:
                    
                    // Only a Layer start is acted on, and only at depth 0; other element starts
                    // leave the depth unchanged.
                    if (name.equals(LAYER_TAG))
                    {
                        
                        elementDepth = 1;
                        startLayer(name, attributes);
                        
                    }
                    
                    break;
                
            }
            
        }
        
        /**
         * Holds one layer's values; each one defaults to zero or false, so a layer missing its
         * Width or Height has no area.
         */
        private class LayerItem
        {
            
            public double width = 0;
            public double height = 0;
            public int red = 0;
            public int green = 0;
            public int blue = 0;
            public boolean holdsImage = false;
            
            public LayerItem(String qName, Attributes attributes, MetadataReader creator)
            {
                
                // The nested reader is built from the creator reader and writes straight into this
                // LayerItem's fields.
                ImageLayerReader layerReader = new ImageLayerReader(creator);
                layerReader.dispatchStart(qName, attributes);
                
            }
            
            public boolean hasArea()
            {
                
                boolean hasIt = true;
                
                // A zero in either dimension means no area; a 1x1 layer, for instance, has area.
                if ((width == 0) || (height == 0))
                {
                    
                    hasIt = false;
                    
                }
                
                return hasIt;
                
            }
            
            /**
             * A small state machine: handleElementStart picks a state from the element name, and
             * handleText stores the text for that state before returning to depth 0. States 1 to 6
             * stand for width or height, red, green, blue, layer type and image area.
             */
            private class ImageLayerReader extends MetadataReader
            {
                
                private static final String WIDTH_TAG = "Width";
                private static final String HEIGHT_TAG = "Height";
                private static final String COLOR_R_TAG = "ColorR";
                private static final String COLOR_G_TAG = "ColorG";
                private static final String COLOR_B_TAG = "ColorB";
                private static final String LAYER_TYPE_TAG = "LayerType";
                private static final String IMAGE_AREA_TAG = "ImageArea";
                private static final String HOLDS_IMAGE_TAG = "HoldsImage";
                private static final int STATE_WIDTH = 1;
                private static final int STATE_HEIGHT = 2;
                private static final int STATE_COLOR_R = 3;
                private static final int STATE_COLOR_G = 4;
                private static final int STATE_COLOR_B = 5;
                private static final int STATE_LAYER_TYPE = 6;
                
                public ImageLayerReader(MetadataReader creator)
                {
                    
                    super(creator);
                    
                }
                
                private final void setLayerType(String layerType)
                {
                    
                    // The layer type is ignored.
                    
                }
                
                private final void setHoldsImage(String value)
                {
                    
                    // Exact, case-sensitive match: only "true" sets the flag, so "True" or "yes"
                    // leave it false.
                    holdsImage = value.equals("true");
                    
                }
                
                protected void onCharacters(String buffer)
                {
                    
                }
                
                public void handleText(String aName, String theText)
                {
                    
                    try
                    {
                        
                        // A number format error in any branch is caught below and marks the parse
                        // failed instead of propagating.
                        switch (elementDepth)
                        {
                        
                            case 0:
                                
                                // At depth 0 only text for the Layer name is passed on through
                                // delegateText; any other text is dropped.
                                if (aName.equals(LAYER_TAG))
                                {
                                    
                                    delegateText(aName, theText);
                                    
                                }
                                
                                break;
                            
                            // STATE_WIDTH covers both dimensions because Width and Height starts
                            // both select it; the name then decides which field receives the
                            // value.
                            case STATE_WIDTH:
                                
                                if (aName.equals(WIDTH_TAG))
                                {
                                    
                                    width = Double.parseDouble(theText);
                                    
                                }
                                else if (aName.equals(HEIGHT_TAG))
                                {
                                    
                                    height = Double.parseDouble(theText);
                                    
                                }
                                
                                resetDepth();
                                
                                break;
                            
                            // Cases 2 to 4 stand for ColorR, ColorG and ColorB as set in
                            // handleElementStart. The text is parsed with no range check, so a
                            // value outside 0..255 on a 1x1 layer makes the java.awt.Color
                            // constructor throw IllegalArgumentException.
                            case 2:
                                
                                if (aName.equals(COLOR_R_TAG))
                                {
                                    
                                    red = Integer.parseInt(theText);
                                    
                                }
                                
                                resetDepth();
                                
                                break;
                            
                            case 3:
                                
                                if (aName.equals(COLOR_G_TAG))
                                {
                                    
                                    green = Integer.parseInt(theText);
                                    
                                }
                                
                                resetDepth();
                                
                                break;
                            
                            case 4:
                                
                                if (aName.equals(COLOR_B_TAG))
                                {
                                    
                                    blue = Integer.parseInt(theText);
                                    
                                }
                                
                                resetDepth();
                                
                                break;
                            
                            case 5:
                                
                                if (aName.equals(LAYER_TYPE_TAG))
                                {
                                    
                                    setLayerType(theText);
                                    
                                }
                                
                                resetDepth();
                                
                                break;
                            
                            // Inside ImageArea the depth stays at 6, so HoldsImage text received
                            // in that state is stored; only text for ImageArea itself returns to
                            // depth 0.
                            case 6:
                                
                                if (aName.equals(IMAGE_AREA_TAG))
                                {
                                    
                                    resetDepth();
                                    
                                }
                                else if (aName.equals(HOLDS_IMAGE_TAG))
                                {
                                    
                                    setHoldsImage(theText);
                                    
                                }
                                
                                break;
                        
                        }
                        
                    }
                    catch (NumberFormatException ex)
                    {
                        
                        // The parse throws before the assignment, so the field being set keeps its
                        // previous value.
                        markFailed();
                        
                    }
                    
                }
                
                public void handleElementStart(String name, Attributes attributes)
                {
                    
                    switch (elementDepth)
                    {
                    
                        case 0:
                            
                            // Null or empty names are ignored, and the current state is kept.
                            if ((name == null) || (name.length() == 0))
                            {
                                
                                break;
                                
                            }
                            
                            if (name.equals(WIDTH_TAG))
                            {
                                
                                elementDepth = STATE_WIDTH;
                                
                            }
                            else if (name.equals(HEIGHT_TAG))
                            {
                                
                                elementDepth = STATE_WIDTH;
                                
                            }
                            else if (name.equals(COLOR_R_TAG))
                            {
                                
                                elementDepth = 2;
                                
                            }
                            else if (name.equals(COLOR_G_TAG))
                            {
                                
                                elementDepth = 3;
                                
                            }
                            else if (name.equals(COLOR_B_TAG))
                            {
                                
                                elementDepth = 4;
                                
                            }
                            else if (name.equals(LAYER_TYPE_TAG))
                            {
                                
                                elementDepth = 5;
                                
                            }
                            else if (name.equals(IMAGE_AREA_TAG))
                            {
                                
                                elementDepth = 6;
                                
                            }
                            
                            break;
                        
                    }
                    
                }
                
            }
            
        }
        
        /**
         * The layer most recently started; handleText at depth 1 dereferences it, so Layer text
         * arriving before any Layer start throws NullPointerException.
         */
        LayerItem currentLayer;
        
    }
    
    /**
     * enabledState must be non-null; only the exact string "yes" enables the template, so "Yes" or
     * "true" leave it disabled.
     */
    public DesignTemplate(ProductType aProduct, String aSource, String aName, String enabledState)
    {
        
        product = aProduct;
        sourcePath = aSource;
        defaultName = aName;
        enabled = enabledState.equals("yes");
        
    }
    
    /**
     * Returns the display name, or the default name when no display name is
     * set.
     * 
     */
    public String toString()
    {
        
        if ((displayName == null) || displayName.equals(""))
            return defaultName;
        else
            return displayName;
        
    }
    
    public final boolean isEnabled()
    {
        
        return enabled;
        
    }
    
    public Color getColor()
    {
        
        return color;
        
    }
    
    /**
     * Package-private accessors, so only code in this package reads the preview images.
     */
    final BufferedImage getBackImage()
    {
        
        return backImage;
        
    }
    
    final BufferedImage getFrontImage()
    {
        
        return frontImage;
        
    }
    
    public final void setDisplayName(String name)
    {
        
        displayName = name;
        
    }
    
    public final String getDisplayName()
    {
        
        return displayName;
        
    }
    
    public final String getDefaultName()
    {
        
        return defaultName;
        
    }
    
    public final ProductType getProduct()
    {
        
        return product;
        
    }
    
    /**
     * This and getLayerCount return null until loadTemplate succeeds, and again after any failed
     * load.
     */
    public final LabelledArea getPageSize()
    {
        
        return pageSize;
        
    }
    
    public final IntegerId getLayerCount()
    {
        
        return layerCount;
        
    }
    
    public final String getSourcePath()
    {
        
        return sourcePath;
        
    }
    
    public boolean loadTemplate(String name, InputStream inputStream)
    {
        
        // Each call uses a fresh reader, and the previous page size and layer count are cleared
        // first, so a failed parse never leaves stale values.
        productReader = new ImageProductReader();
        layerCount = null;
        pageSize = null;
        if (productReader.parseStream(inputStream))
        {
            
            layerCount = new IntegerId(productReader.layerCount);
            // The page size is labelled with the given name and uses the parsed TemplateWidth and
            // TemplateHeight, which stay 0.0 if those elements were absent.
            pageSize = new LabelledArea(name,
                                        productReader.templateWidth,
                                        productReader.templateHeight);
            
        }
        
        // Both values are built together on success, so this clears all three fields only when
        // parseStream returned false; a non-null productReader then signals success.
        if ((layerCount == null) || (pageSize == null))
        {
            
            pageSize = null;
            layerCount = null;
            productReader = null;
            
        }
        
        if (productReader != null)
        {
            
            return true;
            
        }
        else
        {
            
            return false;
            
        }
        
    }
    
    public boolean loadCanvasTemplate(String name, InputStream inputStream)
    {
        
        // Parses a second document with its own reader and keeps that reader only on success.
        // layerCount and pageSize are untouched, but a 1x1 layer in this document still updates
        // the template color.
        canvasReader = new ImageProductReader();
        
        if (!canvasReader.parseStream(inputStream))
        {
            
            canvasReader = null;
            
        }
        
        if (canvasReader != null)
        {
            
            return true;
            
        }
        else
        {
            
            return false;
            
        }
        
    }
    
    public boolean loadFrontImage(InputStream inputStream)
    {
        
        JPEGImageDecoder jpegDecoder;
        
        try
        {
            
            // A decode IOException leaves frontImage null and returns false, so a failed call also
            // discards any front image loaded earlier.
            jpegDecoder = JPEGCodec.createJPEGDecoder(inputStream);
            frontImage = jpegDecoder.decodeAsBufferedImage();
            
        }
        catch (IOException ex)
        {
            
            frontImage = null;
            
        }
        
        if (frontImage != null)
        {
            
            return true;
            
        }
        else
        {
            
            return false;
            
        }
        
    }
    
    public boolean loadBackImage(InputStream inputStream)
    {
        
        JPEGImageDecoder jpegDecoder;
        
        try
        {
            
            // Same handling as loadFrontImage: a failed decode clears any back image loaded
            // earlier.
            jpegDecoder = JPEGCodec.createJPEGDecoder(inputStream);
            backImage = jpegDecoder.decodeAsBufferedImage();
            
        }
        catch (IOException ex)
        {
            
            backImage = null;
            
        }
        
        if (backImage != null)
        {
            
            return true;
            
        }
        else
        {
            
            return false;
            
        }
        
    }
    
    /**
     * Orders templates by page size, then layer count, then display name; anything that is not a
     * DesignTemplate compares as 1. Both sides need pageSize and layerCount set, or a
     * NullPointerException follows; a missing display name sorts before any set one.
     */
    public int compareTo(Object o)
    {
        
        int rv = 1;
        
        if (o instanceof DesignTemplate)
        {
            
            DesignTemplate test = (DesignTemplate)o;
            
            if (!pageSize.equals(test.pageSize))
            {
                
                rv = pageSize.compareTo(test.pageSize);
                
            }
            else if (!layerCount.equals(test.layerCount))
            {
                
                rv = layerCount.compareTo(test.layerCount);
                
            }
            else
            {
                
                int compare = Comparator.nullsFirst(Comparator.<String>naturalOrder())
                              .compare(displayName, test.displayName);
                
                rv = compare;
                
            }
            
        }
        
        return rv;
        
    }
    
    /**
     * Uses the same three fields as compareTo; a null field equals only a null field.
     */
    public boolean equals(Object o)
    {
        
        boolean result = false;
        
        if (o instanceof DesignTemplate)
        {
            
            DesignTemplate test = (DesignTemplate)o;
            
            result =
                      sameValue(pageSize, test.pageSize) && sameValue(layerCount, test.layerCount) && sameValue(displayName, test.displayName);
            
        }
        
        return result;
        
    }
    
    private static boolean sameValue(Object a, Object b)
    {
        
        return (a == null) ? (b == null) : a.equals(b);
        
    }
    
    Document designDocument = null;
    /**
     * Kept after a successful loadTemplate and set back to null when a load fails.
     */
    ImageProductReader productReader = null;
    Document canvasDocument = null;
    ImageProductReader canvasReader = null;
    private String sourcePath = null;
    private String displayName = null;
    private String defaultName = null;
    private ProductType product = null;
    private IntegerId layerCount = null;
    private LabelledArea pageSize = null;
    private boolean enabled = false;
    /**
     * Stays null until a parsed 1x1 layer with area sets it through setColor.
     */
    private Color color;
    
    /**
     * Static so that the inner reader can assign the private color of a given template.
     */
    static void setColor(DesignTemplate instance, Color theColor)
    {
        
        instance.color = theColor;
        
    }
    
    /**
     * Both images stay null until their load method succeeds, and return to null when a later load
     * fails.
     */
    private BufferedImage frontImage = null;
    private BufferedImage backImage = null;
    
}
