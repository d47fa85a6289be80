package com.torberel.ui;

import com.torberel.utils.SystemPreferences;

import java.awt.Color;
import java.awt.Component;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.Vector;

import javax.swing.ComboBoxModel;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JComboBox;
import javax.swing.JList;
import javax.swing.border.EmptyBorder;
import javax.swing.border.MatteBorder;

/**
 * ColorComboBox class. Renders items in a JComboBox in various colors.
 */
public class ColorComboBox extends JComboBox
{
    public static final Color LIGHT_GRAY = Color.lightGray;
    public static final Color WHITE = Color.white;
    public static final Color BLACK = Color.black;

    public static final int MODE_NONE = 0;
    public static final int MODE_DEFAULT_COLORS = 1;
    public static final int MODE_ITEM_COLORS = 2;

    public static final int NO_INDEX = -1;

    private Color borderColor = LIGHT_GRAY;

    /**
     * Options are keyed by item index, not by item. Inserting or removing items shifts the items
     * but does not move their options.
     */
    private Map renderOptions = new TreeMap();

    /**
     * On Mac OS the mode stays MODE_NONE, because setColorMode ignores changes there and the
     * renderer never recolors the combo box.
     */
    private int colorMode = (SystemPreferences.isMacOs ? MODE_NONE : MODE_DEFAULT_COLORS);

    /**
     * RenderOptions copies these values when it is created, so later default changes do not reach
     * options already stored.
     */
    private Color defaultBackground = WHITE, defaultForeground = BLACK;

    /**
     * Constructor.
     *
     * @param cb Background color.
     * @param cf Foreground color.
     */
    public ColorComboBox(Color cb, Color cf)
    {
        super();

        defaultBackground = cb;
        defaultForeground = cf;

        // In this constructor the colors are applied whatever colorMode is.
        setBackground(defaultBackground);
        setForeground(defaultForeground);

        initRenderer();
    }

    /**
     * Constructor (no-arg).
     */
    public ColorComboBox()
    {
        super();

        initRenderer();
    }

    /**
     * Constructor.
     *
     * @param arg0 ComboBoxModel object.
     */
    public ColorComboBox(ComboBoxModel arg0)
    {
        super(arg0);

        initRenderer();
    }

    /**
     * Constructor.
     *
     * @param arg0 list of items.
     */
    public ColorComboBox(Object[] arg0)
    {
        super(arg0);

        initRenderer();
    }

    /**
     * Constructor.
     *
     * @param arg0 Vector of items.
     */
    public ColorComboBox(Vector arg0)
    {
        super(arg0);

        initRenderer();
    }

    /**
     * Initialize the cell renderer.
     */
    private void initRenderer()
    {
        setRenderer(new LPCellRenderer());

        if (colorMode == MODE_DEFAULT_COLORS) setBackground(defaultBackground);
    }

    /**
     * Get the render options for a particular index.
     *
     * @param index The index to get the render options for.
     * @return The render options for that index (or a default value if none).
     */
    private RenderOptions getRenderOptions(int index)
    {
        RenderOptions ro = (RenderOptions) renderOptions.get(new Integer(index));

        // An index with no options gets fresh defaults that are not stored. The setters store them
        // back.
        return (ro == null ? new RenderOptions() : ro);
    }

    /**
     * Determine the index of a particular object in the list.
     *
     * @param item Item to search for the index of.
     * @return The index of the item, if it exists in the list.
     */
    public int indexOfItem(Object item)
    {
        int index = -1;

        for (int i = 0; i < getItemCount(); i++)
        {
            // Items are compared by identity, not equals. An equal but distinct object is not
            // found, a duplicate item matches its first index, and a missing item returns -1.
            if (item == getItemAt(i))
            {
                index = i;
                break;
            }
        }

        return index;
    }

    /**
     * Should the item at a particular index be outlined?
     *
     * @param index The index to set the setting for.
     * @param on True to enable, false to disable.
     */
    public void setItemBordered(int index, boolean on)
    {
        RenderOptions ro = getRenderOptions(index);
        ro.setBordered(on);

        renderOptions.put(new Integer(index), ro);
    }

    /**
     * Clear any item borders that were set.
     */
    public void clearItemBorders()
    {
        // Only indexes already in the map are changed, and their colors are kept.
        Set s = renderOptions.entrySet();
        Iterator it = s.iterator();

        int count = 0;

        while (it.hasNext())
        {
            java.util.Map.Entry m = (java.util.Map.Entry) it.next();

            RenderOptions ro = (RenderOptions) m.getValue();
            ro.setBordered(false);

            count++;
        }
    }

    /**
     * Set the active border color.
     *
     * @param c The new color to set the border to.
     */
    public void setBorderColor(Color c)
    {
        borderColor = c;
    }

    /**
     * Set the special background color for an item.
     *
     * @param index The index to set the color for.
     * @param b The new color to set for that item's background.
     */
    public void setItemBackground(int index, Color b)
    {
        RenderOptions ro = getRenderOptions(index);
        ro.setBackground(b);

        renderOptions.put(new Integer(index), ro);
    }

    /**
     * Set the special foreground color for an item.
     *
     * @param index The index to set the color for.
     * @param f The new color to set for that item's foreground.
     */
    public void setItemForeground(int index, Color f)
    {
        RenderOptions ro = getRenderOptions(index);
        ro.setForeground(f);

        renderOptions.put(new Integer(index), ro);
    }

    /**
     * Get the index of the last item.
     *
     * @return the index of the last item.
     */
    public int getLastIndex()
    {
        return getItemCount() - 1;
    }

    /**
     * Set the display color mode for the combo box.
     *
     * @param mode Valid values are: MODE_NONE, MODE_DEFAULT_COLORS,
     * MODE_ITEM_COLORS
     */
    public void setColorMode(int mode)
    {
        // On Mac OS the mode is locked at MODE_NONE.
        if (!SystemPreferences.isMacOs) colorMode = mode;
    }

    /**
     * Set the default background color for when items should not be colored
     * differently.
     *
     * @param cb The new color to use for the default background.
     */
    public void setDefaultBackground(Color cb)
    {
        defaultBackground = cb;

        // The color applies at once only in MODE_DEFAULT_COLORS. Other modes take effect when the
        // renderer runs.
        if (colorMode == MODE_DEFAULT_COLORS) setBackground(defaultBackground);
    }

    /**
     * Set the default foreground color for when items should not be colored
     * differently.
     *
     * @param cf Color to set the foreground to.
     */
    public void setDefaultForeground(Color cf)
    {
        defaultForeground = cf;

        if (colorMode == MODE_DEFAULT_COLORS) setForeground(defaultForeground);
    }

    /**
     * Extension of DefaultListCellRenderer to provide custom effects.
     */
    private class LPCellRenderer extends DefaultListCellRenderer
    {
        /**
         * This is the only method defined by ListCellRenderer. We just
         * reconfigure the JLabel each time we're called.
         */
        public Component getListCellRendererComponent(JList list, Object value, int index,
                                                      boolean isSelected, boolean cellHasFocus)
        {
            super
                    .getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);

            // Swing passes index -1 when it renders the combo box's own display cell rather than a
            // list row. The item's index is then found by identity.
            boolean popupShowing = (index == NO_INDEX);

            if (popupShowing) index = indexOfItem(value);

            RenderOptions ro = getRenderOptions(index);

            // Use the list's selection colors for a selected item,
            // otherwise the item or default colors.
            if (isSelected)
            {
                setBackground(list.getSelectionBackground());
                setForeground(list.getSelectionForeground());
            }
            else if (!popupShowing)
            {
                setBackground(ro.getBackground());
                setForeground(ro.getForeground());
            }
            else
            {
                // These colors go to the combo box itself, not the cell.
                if (colorMode != MODE_NONE)
                    switch (colorMode)
                    {
                        case MODE_DEFAULT_COLORS:
                            ColorComboBox.this.setBackground(defaultBackground);
                            ColorComboBox.this.setForeground(defaultForeground);
                            break;

                        case MODE_ITEM_COLORS:
                            ColorComboBox.this.setBackground(ro.getBackground());
                            ColorComboBox.this.setForeground(ro.getForeground());
                            break;
                    }
            }

            // Bordered?
            if (ro.isBordered() && !popupShowing)
            {
                setBorder(new MatteBorder(0, 0, 1, 0, borderColor));
            }
            else
            {
                setBorder(new EmptyBorder(0, 0, 0, 0));
            }

            return this;
        }
    }

    /**
     * RenderOptions class Set of options for displaying an item in a particular
     * fashion.
     */
    private class RenderOptions
    {
        private Color backgroundColor, foregroundColor;
        private boolean bordered;

        /**
         * Constructor using the combo box's default colors.
         */
        public RenderOptions()
        {
            backgroundColor = defaultBackground;
            foregroundColor = defaultForeground;

            bordered = false;
        }

        /**
         * Constructor.
         *
         * @param color Background color.
         * @param color2 Foreground color.
         */
        public RenderOptions(Color color, Color color2)
        {
            backgroundColor = color;
            foregroundColor = color2;
        }

        /**
         * Set the background color for the item.
         *
         * @param color Background color for the item.
         */
        public void setBackground(Color color)
        {
            backgroundColor = color;
        }

        /**
         * Set the foreground color for the item.
         *
         * @param color Foreground color for the item.
         */
        public void setForeground(Color color)
        {
            foregroundColor = color;
        }

        /**
         * Set whether or not the item should have a border drawn around it.
         *
         * @param on True to enable, false to disable.
         */
        public void setBordered(boolean on)
        {
            bordered = on;
        }

        /**
         * Get the current background color for the item.
         *
         * @return The current background color for the item.
         */
        public Color getBackground()
        {
            return backgroundColor;
        }

        /**
         * Get the current foreground color for the item.
         *
         * @return The current foreground color for the item.
         */
        public Color getForeground()
        {
            return foregroundColor;
        }

        /**
         * Is the item bordered?
         *
         * @return True iff the item is bordered, otherwise false.
         */
        public boolean isBordered()
        {
            return bordered;
        }
    }
}
