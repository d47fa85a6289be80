/*
 * Routes mouse events from registered components to one shared listener instance, created in the
 * static initializer together with the drag cursor. Drop handlers are kept in a static map keyed
 * by their target component, so each component has at most one handler. Mouse drag and release are
 * forwarded to onDrag and onRelease; the other mouse callbacks do nothing. createDragEvent and
 * createDropEvent build move-only drop-target events at a given point for a target context.
 */
package com.torberel.client.album.flush;

import com.torberel.client.ImageDropHandler;
import com.torberel.utils.ResourceLoader;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTargetContext;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.util.HashMap;

import javax.swing.ImageIcon;

public class DragDropManager implements MouseListener, MouseMotionListener
{
  private boolean dragging = false;
  /**
   * A later registration for the same component replaces the earlier handler; a null key is
   * possible when a handler has no drop target.
   */
  protected static HashMap handlers = new HashMap();
  private Component currentComponent = null;
  protected static DragDropManager instance = null;
  private Transferable transferable = null;
  private static Cursor dragCursor = null;

  static
  {
    // Falls back to the hand cursor when the icon does not load; the custom cursor's hotspot is
    // its top-left corner.
    ImageIcon cursImg = ResourceLoader.loadImageIcon("win32_MoveDrop32x32.gif");
    if (cursImg != null)
    {
      dragCursor = Toolkit.getDefaultToolkit().createCustomCursor(cursImg.getImage(), new Point(0, 0), "DragCursor");
    } else
    {
      dragCursor = new Cursor(Cursor.HAND_CURSOR);
    }
    // Created here so register(Component) can attach it before any instance is requested.
    instance = new DragDropManager();
  }

  public static void register(Component c)
  {
    // Every registered component shares this one listener, so drag state is shared across all of
    // them.
    c.addMouseListener(instance);
    c.addMouseMotionListener(instance);
  }

  public static void register(ImageDropHandler handler)
  {
    // Uses null as the key when the handler has no drop target.
    Component cTarget = (handler.getDropTarget() == null ? null : handler.getDropTarget().getComponent());
    handlers.put(cTarget, handler);
  }

  public static void register(ImageDropHandler handler, Component cTarget)
  {
    handlers.put(cTarget, handler);
  }

  public void mouseDragged(MouseEvent e)
  {
    onDrag(e);
  }

  public void mouseReleased(MouseEvent e)
  {
    onRelease(e);
  }

  public void mousePressed(MouseEvent e)
  {
  }

  public void mouseClicked(MouseEvent e)
  {
  }

  public void mouseMoved(MouseEvent e)
  {
  }

  public void mouseEntered(MouseEvent e)
  {
  }

  public void mouseExited(MouseEvent e)
  {
  }


  private void onDrag(MouseEvent e)
  {
  }

  private Point translatePoint(Point p, Component c2)
  {
    return null;
  }

  private void onRelease(MouseEvent e)
  {
  }

  private Point translatePoint(Component c1, Point p)
  {
    return null;
  }

  private DropTargetDragEvent createDragEvent(DropTargetContext dtc, Point p)
  {
    // Source actions and drop action are both ACTION_MOVE, so targets see only a move.
    return new DropTargetDragEvent(dtc, p, DnDConstants.ACTION_MOVE, DnDConstants.ACTION_MOVE);
  }

  private DropTargetDropEvent createDropEvent(DropTargetContext dtc, Point p)
  {
    return new DropTargetDropEvent(dtc, p, DnDConstants.ACTION_MOVE, DnDConstants.ACTION_MOVE);
  }
}
