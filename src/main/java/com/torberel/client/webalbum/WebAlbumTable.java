/*
 * A LightTable for web album thumbnails with its own mouse selection rules and popup menu.
 * MyMouseListener edits the inherited selectedImages list on press and release: shift extends a
 * range in the table model's image order, control toggles one image, and a plain click selects
 * one. The popup's Add and Compare items forward to the LightTablePanel and its owner, and a
 * double click also opens the comparison. Row height follows the configured thumbnail size.
 */
package com.torberel.client.webalbum;

import com.torberel.client.ImageMain;
import com.torberel.client.LightTable;
import com.torberel.utils.SwingUtils;
import com.torberel.utils.SystemPreferences;

import java.awt.dnd.DnDConstants;
import java.awt.dnd.DragSource;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;

/**
 * WebAlbumTable
 */
public class WebAlbumTable extends LightTable
{

  private LightTablePanel lightTablePanel = null;
  /**
   * Set to this in the constructor; the mouse listener repaints through it.
   */
  private WebAlbumTable selfRef = null;
  /**
   * Constructor
   */
  public WebAlbumTable(LightTablePanel lightTablePanel)
  {
    super(lightTablePanel);
    this.lightTablePanel = lightTablePanel;
    selfRef = this;
    // adjust row height
    gridRowHeight = SystemPreferences.getThumbSize()+8;
  }

  /**
   * Registers this table as the drag gesture source for copy or move.
   */
  protected void installDropSupport() {
    dragSource = DragSource.getDefaultDragSource();
    dragSource.createDefaultDragGestureRecognizer(this,DnDConstants.ACTION_COPY_OR_MOVE,this);
  }

  //=================================================================================
  // Pop up Menu
  //=================================================================================
  protected void installMouseListener()
  {
    MouseListener listener = new MyMouseListener();
    addMouseListener(listener);
  }

  /**
   * Popup menu
   */
  public void showPopupMenu(MouseEvent ie)
  {
    JPopupMenu popupMenu = new JPopupMenu();
    JMenuItem menuItem = null;

    menuItem = new JMenuItem("Add image(s)");
    popupMenu.add(menuItem);
    menuItem.addActionListener(
    new ActionListener() {
      public void actionPerformed(ActionEvent ae) {
        // A null selection is treated as nothing selected.
        if (getSelectedImages() == null) {
          SwingUtils.showMessageLater(ImageMain.instance,"Please select image(s) to add.","Select image(s)",JOptionPane.WARNING_MESSAGE);
        } else {
          lightTablePanel.getOwner().addSelectedImages();
        }
      }
    }
    ); // end of anon listener
    menuItem = new JMenuItem("Compare Image(s)");
    popupMenu.add(menuItem);
    menuItem.addActionListener(
    new ActionListener() {
      public void actionPerformed(ActionEvent ae) {
        lightTablePanel.compareSelected();
      }
    }
    ); // end of anon listener

    // show popup menu
    popupMenu.show(this, ie.getX(), ie.getY());
    repaint();
  }

  /**
   * Replaces the selection with every image currently in the table model.
   */
  public void refreshAlbum() {
    selectedImages.clear();
    selectedImages.addAll(tableModel.getImages());
    repaint();
  }

  //=================================================================================
  // Listener class
  //=================================================================================
  private class MyMouseListener extends MouseAdapter
  {
    final private WebAlbumTable table = WebAlbumTable.this;

    /**
     * True between press and release; the delayed Mac control-click popup checks it so the menu
     * opens only while the button is still held.
     */
    boolean pressed = false;

    public void mousePressed(MouseEvent me)
    {
      pressed = true;
      // Off Mac OS the platform popup trigger opens the menu on press; on Mac OS an alt or meta
      // press opens it instead.
      if (me.isPopupTrigger() && !SystemPreferences.isMacOs)
      {
        table.showPopupMenu(me);
      }
      else if (SystemPreferences.isMacOs && me.isAltDown())
      {
        table.showPopupMenu(me);
      }
      else if (SystemPreferences.isMacOs && me.isMetaDown())
      {
        table.showPopupMenu(me);
      }
      else
      {
        int r = table.rowAtPoint(me.getPoint());
        int c = table.columnAtPoint(me.getPoint());
        Object value = table.getValueAt(r,c);
        // When the cell holds no value, the selection is left unchanged and only the repaint below
        // happens.
        if (value != null)
        {
          // The anchor range spans the first and last selected images in model order. A
          // shift-click outside it extends the range to the clicked image, and a click inside it
          // changes nothing. Example: with selected images at indices 3 and 5, a shift-click on 1
          // selects 1 to 5, and a shift-click on 8 selects 3 to 8.
          if (me.isShiftDown() && table.selectedImages.size() > 0)
          {
            List allImages = table.tableModel.getImages();
            int newIndex = allImages.indexOf(value);
            int lastIndex = allImages.indexOf( table.selectedImages.get( table.selectedImages.size()-1) );
            int firstIndex = allImages.indexOf( table.selectedImages.get(0) );
            int potentialEndIndex = Math.max( firstIndex, lastIndex );
            int potentialStartIndex = Math.min( firstIndex, lastIndex );
            if (newIndex < potentialStartIndex)
            {
              // extend new beginning
              table.selectedImages = new ArrayList( allImages.subList(newIndex,potentialEndIndex+1));
            }
            else if (newIndex > potentialEndIndex)
            {
              // extend new end
              table.selectedImages = new ArrayList( allImages.subList(potentialStartIndex,newIndex+1));
            }
          }
          else if (me.isControlDown())
          {
            // Control toggles the clicked image: a selected cell's image is removed, any other
            // image is appended to the end of the selection.
            if (table.isCellSelected(r,c))
            {
              table.selectedImages.remove(value);
            }
            else
            {
              if (!table.selectedImages.contains(value))
              {
                table.selectedImages.add(value);
              }
            }
            if (SystemPreferences.isMacOs && me.isControlDown())
            {
              // Go into a delayed thread and show the popup after
              // a small delay
              // so that the ctrl click can be used to invoke a popup
              // without the mouse being released.
              new Thread(new Runnable() {
                public void run() {
                  try
                  {
                    Thread.sleep(400);
                  }
                  catch (Exception ex)
                  {
                     System.err.println("COULD NOT SLEEP "+ex);
                  }
                  // pressed is read on the event thread, the same thread on which mouseReleased
                  // clears it.
                  SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                      if (pressed) {
                        table.showPopupMenu(me);
                      }
                    }
                  });
                }
              }).start();
            }
          }
          else
          {
            // A plain press on an unselected image makes it the only selection; a press on an
            // already selected image leaves the whole selection as it is.
            if (!table.isCellSelected(r,c))
            {
              table.selectedImages.clear();
              if (!table.selectedImages.contains(value))
              {
                table.selectedImages.add(value);
              }
            }
          }
        }
        table.selfRef.repaint();
      }
    }

    public void mouseReleased(MouseEvent me)
    {
      pressed = false;
      if (me.isPopupTrigger())
      {
        table.showPopupMenu(me);
      }
      // A release with no modifier and no popup trigger collapses the selection to the image under
      // the pointer, or empties it when the cell has none; releases with a modifier keep what the
      // press selected.
      if (!(me.isShiftDown() || me.isControlDown() || me.isAltDown() || (SystemPreferences.isMacOs && me.isMetaDown()) || me.isPopupTrigger()))
      {
        int r = table.rowAtPoint(me.getPoint());
        int c = table.columnAtPoint(me.getPoint());
        Object value = table.getValueAt(r,c);
        table.selectedImages.clear();
        if (value != null)
        {
          table.selectedImages.add(value);
        }
        table.selfRef.repaint();
      }
    }


    public void mouseClicked(MouseEvent me)
    {
      // Any click count above one opens the comparison for the current selection, which the press
      // and release of the first click have already set.
      if (me.getClickCount() > 1) {
        // open in large view
        table.lightTablePanel.compareSelected();
        return;
      }
    }

  }

}
