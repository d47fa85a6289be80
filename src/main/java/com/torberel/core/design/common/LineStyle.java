/*
 * Keeps a line's width and its foreground and background colours, with flags that record whether
 * width or tint changed since construction. It reads width and tint from a line-style element's
 * attributes. It writes an empty line-style element that holds only the changed values, so
 * defaults stay out of the XML. setBackground may swap the foreground between black and white to
 * keep contrast.
 */
package com.torberel.core.design.common;

import com.torberel.core.metadata.MetadataReader;
import com.torberel.core.metadata.XmlWriter;

import java.awt.Color;
import java.io.IOException;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.AttributesImpl;

/*
   <line-style line-size="..." line-tint="..."/>
 */
public class LineStyle {
    private static final String TAG = "line-style";
    private static final String SIZE_ATTR = "line-size";
    private static final String TINT_ATTR = "line-tint";

    private float size = 0;
    private Color foreground;
    private Color background;

    /**
     * Set only by setSize and setForeground, and only when the value really changes. writeXml and
     * isModified depend on them.
     */
    private boolean sizeChanged;
    private boolean tintChanged;

    class LineStyleReader extends MetadataReader {
        LineStyleReader() {
            super();
        }

        LineStyleReader(MetadataReader parent) {
            super(parent);
        }

        /**
         * Parsing goes through setSize, so a value equal to the current size, such as "1.0" on a
         * default style, leaves the change flag clear and is not written back. A non-number throws
         * NumberFormatException.
         */
        void readSize(String value) {
            if (value != null)
                setSizeValue(new Float(value));
        }

        /**
         * Expects the signed integer that writeXml produces from getRGB, for example -16777216 for
         * opaque black. Color(int) ignores the alpha byte.
         */
        void readTint(String value) {
            if (value != null)
                setForegroundRgb(Integer.parseInt(value));
        }

        void readAttributes(Attributes atts) {
            readSize(atts.getValue(SIZE_ATTR));
            readTint(atts.getValue(TINT_ATTR));
        }

        public void handleText(String uname, String text) {
            if (uname.equals(TAG))
                delegateText(uname, text);
        }

        public void handleElementStart(String uname, Attributes atts) {
            if (uname.equals(TAG))
                readAttributes(atts);
        }
    }

    public final String getTagName() {
        return TAG;
    }

    public LineStyle() {
        initialize(1, Color.black, Color.white);
    }

    /**
     * The flags are copied after initialize, which clears them.
     */
    public LineStyle(LineStyle cloneMe) {
        initialize(cloneMe.size, cloneMe.foreground, cloneMe.background);

        sizeChanged = cloneMe.sizeChanged;
        tintChanged = cloneMe.tintChanged;
    }

    private void initialize(float style, Color lineColor, Color backColor) {
        size = style;
        foreground = lineColor;
        background = backColor;

        sizeChanged = false;
        tintChanged = false;
    }

    /**
     * A fresh reader, parented to the caller's, is fed just this start element.
     */
    public void readXml(String uname, Attributes atts, MetadataReader reader) {
        new LineStyleReader(reader).handleElementStart(uname, atts);
    }

    public void writeXml(XmlWriter w) throws IOException {
        if (sizeChanged || tintChanged) {
            AttributesImpl attrs = new AttributesImpl();

            if (sizeChanged)
                attrs.addAttribute(null, SIZE_ATTR, SIZE_ATTR, null,
                        String.valueOf(size));

            if (tintChanged)
                attrs.addAttribute(null, TINT_ATTR, TINT_ATTR, "CDATA",
                        String.valueOf(foreground.getRGB()));

            w.writeEmptyElement(TAG, attrs);
        }
    }

    public final boolean isModified() {
        if (tintChanged || sizeChanged)
            return true;

        return false;
    }

    public float getSize() {
        return size;
    }

    public void setSize(float style) {
        // Uses an exact float comparison, so any different value counts as a change.
        if (style != size) {
            size = style;
            sizeChanged = true;
        }
    }

    public void setSizeValue(Float style) {
        setSize(style.floatValue());
    }

    public Color getForeground() {
        return foreground;
    }

    /**
     * lineColor must not be null, since equals is called on it.
     */
    public void setForeground(Color lineColor) {
        if (lineColor.equals(foreground) == false) {
            foreground = lineColor;
            tintChanged = true;
        }
    }

    public void setForegroundRgb(int rgb) {
        setForeground(new Color(rgb));
    }

    public Color getBackground() {
        return background;
    }

    public boolean setBackground(Color backColor) {
        boolean ok = true;

        if (backColor != null && backColor.equals(background) == false) {
            background = backColor;

            // The contrast check runs only while the foreground is still a default, and sums the
            // per-channel differences, from 0 to 765. A mid-grey (128,128,128) behind a black line
            // gives 384, under 500, so the foreground becomes white and false is returned.
            // tintChanged stays clear, so the swap is not saved.
            if (tintChanged == false) {
                int tintValue = Math.max(foreground.getRed(),
                        background.getRed())
                        - Math.min(foreground.getRed(), background.getRed());
                tintValue += Math.max(foreground.getGreen(),
                        background.getGreen())
                        - Math.min(foreground.getGreen(), background.getGreen());
                tintValue += Math.max(foreground.getBlue(), background.getBlue())
                        - Math.min(foreground.getBlue(), background.getBlue());

                if (tintValue < 500) {
                    // switch color if too similar (black/white)
                    if (foreground == Color.white)
                        foreground = Color.black;
                    else
                        foreground = Color.white;

                    ok = false;
                }
            }
        }

        return ok;
    }
}
