/*
 * A toolbar that scrolls inside a scroll pane by one step fixed in its constructor, used for both
 * unit and block scrolling, with its preferred size given as the viewport size.
 */
package com.torberel.ui;

import javax.swing.JToolBar;
import javax.swing.Scrollable;

public class ScrollableToolBar extends JToolBar implements Scrollable
{
    private int scrollIncrement = 20;

    public ScrollableToolBar(int increment)
    {
        super();

        scrollIncrement = increment;
    }

    public java.awt.Dimension getPreferredScrollableViewportSize()
    {
        return getPreferredSize();
    }

    public int getScrollableBlockIncrement(java.awt.Rectangle r, int i1, int i2)
    {
        return scrollIncrement;
    }

    public boolean getScrollableTracksViewportHeight()
    {
        return false;
    }

    /**
     * False keeps the toolbar at its preferred width, so a narrow viewport scrolls instead of
     * squeezing the contents.
     */
    public boolean getScrollableTracksViewportWidth()
    {
        return false;
    }

    public int getScrollableUnitIncrement(java.awt.Rectangle r, int i1, int i2)
    {
        return scrollIncrement;
    }
}
