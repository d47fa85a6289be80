/*
 * Lays out album pages side by side in one centred row of an inner panel, and refreshes the
 * current page after its frame is resized. Pages go into alternating table columns, and they can
 * be removed one by one or by replacing the inner panel. The resize handling is shared by all
 * instances through static fields: the first resize starts a 100 ms timer, and later resize events
 * only move that timer's start time. setFrame must be called before any resize handling happens.
 */
package com.torberel.client.album;

import com.torberel.client.ImageMain;
import com.torberel.client.ResizeTimer;

import java.awt.GridLayout;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.util.ArrayList;

import javax.swing.JFrame;
import javax.swing.JPanel;

import info.clearthought.layout.TableLayout;

public class PageGridPanel extends JPanel
{

  private AlbumPanel controller = null;
  private JPanel pagePanel = new JPanel();
  private JFrame frame = null;
  private ArrayList pages = null;

  private static final double FILL = TableLayout.FILL;
  private static final double GAP = TableLayout.PREFERRED;
  protected static final Object LOCK = new Object();
  /**
   * Static, so it is shared by every instance. True means no timer is pending; the resize handler
   * sets it to false when it starts a timer.
   */
  protected static final ResizeTimer.MyBoolean resizing = new ResizeTimer.MyBoolean(
      true);
  protected static ResizeTimer resizeTimer = null;

  public PageGridPanel(AlbumPanel albumPanel)
  {
    super();
    controller = albumPanel;
    setLayout(new GridLayout(1, 1));
    add(pagePanel);
    // Columns 1 and 3 hold pages at their preferred widths, 5 pixels apart, and the FILL columns
    // on either side centre them. Row 1 is the only sized row.
    final double[][] cellSize =
    {
        { FILL, GAP, 5, GAP, FILL },
        { FILL, GAP, FILL } };
    pagePanel.setLayout(new TableLayout(cellSize));
  }

  public AlbumPage[] getPages()
  {
    // Every child of pagePanel must be an AlbumPage, or the cast throws.
    AlbumPage[] rv = new AlbumPage[pagePanel.getComponentCount()];
    for (int i = rv.length - 1; i >= 0; --i)
    {
      rv[i] = (AlbumPage) pagePanel.getComponent(i);
    }
    return rv;
  }

  public void resetPanel()
  {
    // Replaces the inner panel with a fresh one of the same layout; the old pages are not passed
    // through initialize().
    this.remove(pagePanel);
    pagePanel = new JPanel();
    final double[][] cellSize =
    {
        { FILL, GAP, 5, GAP, FILL },
        { FILL, GAP, FILL } };
    pagePanel.setLayout(new TableLayout(cellSize));
    add(pagePanel);
  }

  public void addPage(AlbumPage p)
  {
    // Column = count*2+1: the first page goes to "1, 1" and the second to "3, 1", each centred in
    // its cell.
    pagePanel.add(p, ((pagePanel.getComponentCount() * 2) + 1) + ", 1, c,c");
  }

  public void removePage(AlbumPage p)
  {
    pagePanel.remove(p);
    p.initialize();
    this.invalidate();
    this.validate();
    this.repaint();
  }

  /**
   * Removes an existing page list from the panel if there is one to remove
   */
  public void clearPageListIfAny()
  {
    // Rebuilds and re-lays out only when at least one page is present.
    if (getPages().length > 0)
    {
      resetPanel();
      this.invalidate();
      this.validate();
      this.repaint();
    }
  }

  public void onAlbumChanged()
  {
    controller.clearFullScreen();
  }

  public JFrame getFrame()
  {
    return frame;
  }

  public void removeAllPages()
  {
    // Walks backwards so that each removal does not shift the indices still to be visited.
    for (int i = pagePanel.getComponentCount() - 1; i >= 0; --i)
    {
      removePage((AlbumPage) pagePanel.getComponent(i));
    }
    Object obj = null;
    if (pages != null)
    {
      for (int i = pages.size() - 1; i >= 0; --i)
      {
        obj = (AlbumPage) pages.get(i);
        pages.remove(i);
        if (obj instanceof MatPanel)
        {
          ((MatPanel) obj).initialize();
        }
      }
    }
  }

  private void removeResizeListeners()
  {
    // Removes every component listener on the frame, including ones not added here; frame must be
    // non-null.
    ComponentListener[] componentListeners = this.frame
        .getComponentListeners();
    for (int i = 0; i < componentListeners.length; ++i)
    {
      frame.removeComponentListener(componentListeners[i]);
    }
  }

  private void addResizeListener()
  {
    frame.addComponentListener(new ComponentListener() {
      public void componentHidden(ComponentEvent e)
      {
      }

      public void componentMoved(ComponentEvent e)
      {
      }

      public void componentResized(ComponentEvent e)
      {
        if (resizing.value == true)
        {
          synchronized (LOCK)
          {
            // Rechecked under LOCK; if another timer is pending by now, it is destroyed before
            // being replaced.
            if (resizing.value == false)
            {
              resizeTimer.destroy();
            }
            resizeTimer = new ResizeTimer(resizing, 100L,
                new ResizeTimer.MethodObject() {
                  public void execute()
                  {
                    if (resizing.value == false && ImageMain.instance.getAlbumPanel().getDesignerFrame().isActive())
                    {
                      controller.refreshCurrentPage();
                    }
                    if (resizing.value == false)
                    {
                      pagePanel.invalidate();
                      pagePanel.validate();
                    }
                    if (resizing.value == false)
                    {
                      pagePanel.repaint();
                    }
                  }
                }, (JFrame) e.getSource());
            resizing.value = false;
            resizeTimer.start();
          }
        }
        else
        {
          // A resize while a timer is pending only resets that timer's start time to now.
          resizeTimer.setStartTime(System.currentTimeMillis());
        }
      }

      public void componentShown(ComponentEvent e)
      {
      }
    });
  }

  public void setFrame(JFrame frame)
  {
    this.frame = frame;
    // frame is assigned first because both helpers read this.frame.
    removeResizeListeners();
    addResizeListener();
  }
}
