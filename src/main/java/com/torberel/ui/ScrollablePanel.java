/*
 * A panel that a scroll pane moves by one fixed step: unit and block scrolling both return
 * scrollIncrement, and because it tracks neither viewport dimension, it keeps its preferred size
 * and scrolls rather than shrinking.
 */
package com.torberel.ui;

import javax.swing.JPanel;
import javax.swing.Scrollable;

public class ScrollablePanel extends JPanel implements Scrollable
{
    /**
     * Step in pixels for both arrow and page scrolling, 20 by default, changeable through
     * setScrollIncrement.
     */
    protected int scrollIncrement = 20;

    public ScrollablePanel(java.awt.LayoutManager layout)
    {
        super(layout);
    }

    public ScrollablePanel()
    {
        super();
    }

    public void setScrollIncrement(int inc)
    {
        scrollIncrement = inc;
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

    public boolean getScrollableTracksViewportWidth()
    {
        return false;
    }

    public int getScrollableUnitIncrement(java.awt.Rectangle r, int i1, int i2)
    {
        return scrollIncrement;
    }
}
