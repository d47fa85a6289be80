/*
 * Holds a text field's font family, style bits, size and colours, with a Hashtable of
 * TextAttribute values from which the Font is built and rederived on each change. Each setter
 * updates the field, the attribute map, the font and a change flag together, and only when the
 * value actually differs. writeXml emits just the changed values as an empty text-style element,
 * and TextStyleReader feeds element attributes back through the same setters. setBackground may
 * swap the foreground between black and white when the colours are too close.
 */
package com.torberel.core.design.common;

import com.torberel.core.metadata.MetadataReader;
import com.torberel.core.metadata.XmlWriter;

import java.awt.Color;
import java.awt.Font;
import java.awt.font.TextAttribute;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Map;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.AttributesImpl;

/**
 * [TextField] The TextStyle information for text fields within a layout.
 */

public class TextStyle {
    /**
     * Inclusive bounds checked by setSize; a size outside them is ignored rather than clamped.
     */
    protected static int minSize = 8;
    protected static int maxSize = 72;

    static final String TEXT_STYLE_TAG = "text-style";
    static final String FONT_NAME_ATTR = "font-name";
    static final String FONT_SIZE_ATTR = "font-size";
    static final String FONT_FACE_ATTR = "font-face";
    static final String FONT_TINT_ATTR = "font-tint";

    /**
     * The string name of the font family.
     */
    private String family;

    /**
     * The type of font.
     */
    private int style;

    /**
     * The size of the font.
     */
    private Float size;

    /**
     * The color of the font.
     */
    private Color foreground;

    /**
     * The color of the backcolor.
     */
    private Color background;

    /**
     * Whether or not the family has been changed.
     */
    private boolean familyChanged;

    /**
     * Whether or not the style has been changed.
     */
    private boolean styleChanged;

    /**
     * Whether or not the size has been changed.
     */
    private boolean sizeChanged;

    /**
     * Whether or not the tint has been changed.
     */
    private boolean tintChanged;

    /**
     * The font.
     */
    Font font;

    /**
     * The hashmap of all the text attribute objects.
     */
    Map attributes = new Hashtable();

    /**
     * Constructor for the text style.
     */
    public TextStyle() {
        // default text style()
        initialize("Arial", Font.PLAIN, new Float(8.0), Color.black,
                Color.white);
    }

    /**
     * Constructor for the text style.
     */
    public TextStyle(TextStyle cloneMe) {
        // clone constructor
        initialize(cloneMe.family, cloneMe.style, cloneMe.size,
                cloneMe.foreground, cloneMe.background);

        // The flags are copied after initialize, which clears them, so a copy writes the same
        // attributes as its source.
        familyChanged = cloneMe.familyChanged;
        styleChanged = cloneMe.styleChanged;
        sizeChanged = cloneMe.sizeChanged;
        tintChanged = cloneMe.tintChanged;
    }

    /**
     * Initializes the text style.
     */
    private void initialize(String fontFamily, int fontStyle, Float fontSize,
            Color fontForeground, Color fontBackground) {
        // default text style()
        family = fontFamily;
        style = fontStyle;
        size = fontSize;
        foreground = fontForeground;
        background = fontBackground;

        // The fields already hold these values, so each setter sees no change and returns without
        // touching font, which is still null at this point.
        setFamily(family);
        setStyle(style);
        setSize(size);
        setForeground(foreground);

        // Hashtable refuses null values, so the family, size and foreground passed in must be
        // non-null.
        attributes.put(TextAttribute.FAMILY, family);
        attributes.put(TextAttribute.SIZE, size);
        attributes.put(TextAttribute.FOREGROUND, foreground);

        // Font.BOLD has the bit value 1 and Font.ITALIC the value 2. Each set bit adds its
        // attribute, so a style of 3 gets both weight and posture.
        if ((style & Font.BOLD) != 0)
            attributes.put(TextAttribute.WEIGHT, TextAttribute.WEIGHT_BOLD);
        if ((style & Font.ITALIC) != 0)
            attributes.put(TextAttribute.POSTURE,
                    TextAttribute.POSTURE_OBLIQUE);

        font = new Font(attributes);

        familyChanged = false;
        styleChanged = false;
        sizeChanged = false;
        tintChanged = false;
    }

    public final boolean isModified() {
        if (familyChanged || styleChanged || sizeChanged || tintChanged)
            return true;

        return false;
    }

    /*
     * FONT FAMILY
     */

    public String getFamily() {
        return family;
    }

    public void setFamily(String fontFamily) {
        // deriveFont(Map) applies the whole attribute map to the current font, so the size and
        // colour entries are reapplied along with the family.
        if (fontFamily != null && fontFamily.equals(family) == false) {
            family = fontFamily;
            attributes.remove(TextAttribute.FAMILY);
            attributes.put(TextAttribute.FAMILY, family);
            font = font.deriveFont(attributes);

            familyChanged = true;
        }
    }

    /*
     * FONT STYLE
     */

    public int getStyle() {
        return style;
    }

    public void setStyle(int fontStyle) {
        if (fontStyle != style) {
            style = fontStyle;

            // For values 0 to 3 this keeps the weight and posture entries in step with the new
            // style. Any other value leaves the map as it was, while the font still takes the
            // value.
            switch (style) {
            default:
                break;

            case Font.PLAIN:
                attributes.remove(TextAttribute.WEIGHT);
                attributes.remove(TextAttribute.POSTURE);
                break;

            case Font.BOLD:
                attributes.put(TextAttribute.WEIGHT, TextAttribute.WEIGHT_BOLD);

                if (attributes.containsKey(TextAttribute.POSTURE))
                    attributes.remove(TextAttribute.POSTURE);
                break;

            case Font.ITALIC:
                attributes.put(TextAttribute.POSTURE,
                        TextAttribute.POSTURE_OBLIQUE);

                if (attributes.containsKey(TextAttribute.WEIGHT))
                    attributes.remove(TextAttribute.WEIGHT);
                break;

            case Font.BOLD + Font.ITALIC:
                attributes.put(TextAttribute.WEIGHT, TextAttribute.WEIGHT_BOLD);
                attributes.put(TextAttribute.POSTURE,
                        TextAttribute.POSTURE_OBLIQUE);
                break;
            }

            // deriveFont(int) changes only the style.
            font = font.deriveFont(style);

            styleChanged = true;
        }
    }

    /*
     * FONT SIZE
     */

    public Float getSize() {
        return size;
    }

    public void setSize(Float fontSize) {
        // Unboxing makes a null size throw. An out-of-range size is ignored silently, so
        // setSizeValue(6f) on the defaults changes nothing and sizeChanged stays false.
        if (fontSize.equals(size) == false && fontSize >= minSize
                && fontSize <= maxSize) {
            size = fontSize;

            attributes.remove(TextAttribute.SIZE);
            attributes.put(TextAttribute.SIZE, getSize());
            // The float overload must be used here, because deriveFont with an int would set the
            // style instead of the size.
            font = font.deriveFont(getSize().floatValue());

            sizeChanged = true;
        }
    }

    public void setSizeValue(float fontSize) {
        setSize(new Float(fontSize));
    }

    /*
     * FONT COLORS
     */

    public Color getForeground() {
        return foreground;
    }

    public void setForeground(Color fontForeground) {
        // A null colour is ignored rather than rejected.
        if (fontForeground != null && fontForeground.equals(foreground) == false) {
            foreground = fontForeground;

            attributes.remove(TextAttribute.FOREGROUND);
            attributes.put(TextAttribute.FOREGROUND, foreground);
            font = font.deriveFont(attributes);

            tintChanged = true;
        }
    }

    public void setForegroundRgb(int rgb) {
        setForeground(new Color(rgb));
    }

    /*
     * Font & Styling
     */

    public Font getFont() {
        return font;
    }

    public void makeBold() {
        if (attributes.containsKey(TextAttribute.WEIGHT) == false) {
            // Adds the bold bit by arithmetic, which assumes the style and the map agree, so an
            // italic style of 2 becomes 3. unBold, makeItalic and unItalic do the same with 1 and
            // 2.
            style++;
            attributes.put(TextAttribute.WEIGHT, TextAttribute.WEIGHT_BOLD);
            font = font.deriveFont(style);
            styleChanged = true;
        }
    }

    public void unBold() {
        if (attributes.containsKey(TextAttribute.WEIGHT)) {
            style--;
            attributes.remove(TextAttribute.WEIGHT);
            font = font.deriveFont(style);
            styleChanged = true;
        }
    }

    public boolean isBold() {
        // Reads the attribute map, not the style field.
        return attributes.containsKey(TextAttribute.WEIGHT);
    }

    public void makeItalic() {
        if (attributes.containsKey(TextAttribute.POSTURE) == false) {
            style += 2;
            attributes.put(TextAttribute.POSTURE,
                    TextAttribute.POSTURE_OBLIQUE);
            font = font.deriveFont(style);
            styleChanged = true;
        }
    }

    public void unItalic() {
        if (attributes.containsKey(TextAttribute.POSTURE)) {
            style -= 2;
            attributes.remove(TextAttribute.POSTURE);
            font = font.deriveFont(style);
            styleChanged = true;
        }
    }

    public boolean isItalic() {
        return attributes.containsKey(TextAttribute.POSTURE);
    }

    /**
     * Gets the background as a color.
     */
    public final Color getBackground() {
        return background;
    }

    /**
     * Sets the background color.
     *
     * @param backColor
     *            The background color.
     */
    public boolean setBackground(Color backColor) {
        boolean ok = true;

        if (backColor != null && backColor.equals(background) == false) {
            background = backColor;

            // The contrast rule runs only while the foreground is unchanged: the per-channel
            // differences are summed, from 0 to 765, and the foreground flips below 500. Default
            // black text on a dark grey (60,60,60) gives 180, so it turns white. The map and font
            // are updated and false is returned. tintChanged stays clear, so the swap is not
            // written.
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

                    attributes.remove(TextAttribute.FOREGROUND);
                    attributes.put(TextAttribute.FOREGROUND, foreground);
                    font = font.deriveFont(attributes);

                    ok = false;
                }
            }
        }

        return ok;
    }

    /*
     * Text Style Reader
     */

    class TextStyleReader extends MetadataReader {
        TextStyleReader() {
            super();
        }

        TextStyleReader(MetadataReader parentReader) {
            super(parentReader);
        }

        void readFamily(String value) {
            if (value != null)
                setFamily(value);
        }

        void readSize(String value) {
            // setSize drops out-of-range sizes from the file, and non-numeric values throw
            // NumberFormatException.
            if (value != null)
                setSizeValue(Float.parseFloat(value));
        }

        /**
         * The value is the raw style bits that writeXml writes, for example "3" for bold italic.
         */
        void readStyle(String value) {
            if (value != null)
                setStyle(Integer.parseInt(value));
        }

        void readTint(String value) {
            if (value != null)
                setForegroundRgb(Integer.parseInt(value));
        }

        /**
         * Attributes are applied in the order family, size, style, tint, and absent ones are
         * skipped.
         */
        void readAttributes(Attributes atts) {
            readFamily(atts.getValue(FONT_NAME_ATTR));
            readSize(atts.getValue(FONT_SIZE_ATTR));
            readStyle(atts.getValue(FONT_FACE_ATTR));
            readTint(atts.getValue(FONT_TINT_ATTR));
        }

        @Override
        public void handleElementStart(String uname, Attributes atts) {
            if (uname.equals(TEXT_STYLE_TAG))
                readAttributes(atts);
        }

        @Override
        public void handleText(String uname, String text) {
            // Text inside a text-style element is passed on through delegateText, and other
            // elements' text is left alone.
            if (uname.equals(TEXT_STYLE_TAG))
                delegateText(uname, text);
        }
    };

    /*
     * XML READER AND WRITER API
     */

    public final String getTagName() {
        return TEXT_STYLE_TAG;
    }

    /**
     * A fresh reader, parented to the caller's, handles just this start element.
     */
    public void readXml(String uname, Attributes atts, MetadataReader reader) {
        new TextStyleReader(reader).handleElementStart(uname, atts);
    }

    public void writeXml(XmlWriter w) throws IOException {
        // Nothing is written when no value has changed since construction, so defaults are left
        // implicit.
        if (familyChanged || styleChanged || sizeChanged || tintChanged) {
            AttributesImpl attrs = new AttributesImpl();

            if (familyChanged)
                attrs.addAttribute(null, FONT_NAME_ATTR, FONT_NAME_ATTR,
                        "CDATA", family.toString());

            // Float.toString gives values like "12.0", which readSize parses back with
            // Float.parseFloat.
            if (sizeChanged)
                attrs.addAttribute(null, FONT_SIZE_ATTR, FONT_SIZE_ATTR,
                        "CDATA", size.toString());

            if (styleChanged)
                attrs.addAttribute(null, FONT_FACE_ATTR, FONT_FACE_ATTR,
                        "CDATA", String.valueOf(style));

            if (tintChanged)
                attrs.addAttribute(null, FONT_TINT_ATTR, FONT_TINT_ATTR,
                        "CDATA", String.valueOf(foreground.getRGB()));

            w.writeEmptyElement(TEXT_STYLE_TAG, attrs);
        }
    }
}
