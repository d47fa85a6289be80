/*
 * Shows images as a single horizontal row of thumbnails, one image per column, and handles
 * selection, drag start and a context menu on it. Mouse presses and releases update the inherited
 * selectedImages list, which painting, the popup actions and the owner panel's compare action
 * read. The model is replaced whole by setImages, and the preferred width follows the image count
 * so the table grows sideways as images are added.
 */
package com.torberel.client.album;

import com.torberel.client.ImageMain;
import com.torberel.client.LightTable;
import com.torberel.client.RenamePanel;
import com.torberel.client.album.flush.MainFlushPanel;
import com.torberel.utils.ImageData;
import com.torberel.utils.SwingUtils;
import com.torberel.utils.SystemPreferences;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DragSource;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JFrame;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.JTable;
import javax.swing.SwingUtilities;

/**
 * The lighttable portion of the album design view.
 * 
 */
public class AlbumTable extends LightTable {

  private LightTablePanel owner = null;

  /**
   * Width allowed per image in getPreferredSize; the constructor gives the row height the same
   * value, 30 pixels more than the thumbnail size preference.
   */
  private static final int columnWidth = SystemPreferences.getThumbSize() + 30;

  public AlbumTable(LightTablePanel owner) {
    super(owner);
    this.owner = owner;
    gridRowHeight = SystemPreferences.getThumbSize() + 30;
  }

  protected void installDropSupport() {
    // Registers this table as its own drag gesture listener, so drags of thumbnails can start here
    // in copy or move mode.
    dragSource = DragSource.getDefaultDragSource();
    dragSource.createDefaultDragGestureRecognizer(this, DnDConstants.ACTION_COPY_OR_MOVE, this);
  }

  /**
   * Creates the initial model for the table.
   * 
   */
  protected void createModel() {
    setModel(tableModel = new AlbumTableModel(null));
    // Auto resize is off so columns keep their width instead of being squeezed to fit the visible
    // area.
    super.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
    super.setAutoCreateColumnsFromModel(true);
  }

  public void setImages(List images) {
    // Setting a new model rebuilds the columns, because automatic column creation is on, giving
    // one column per image.
    setModel(tableModel = new AlbumTableModel(images));
  }

  protected void installMouseListener() {

    MyMouseListener listener = new MyMouseListener();
    listener.table = this;
    addMouseListener(listener);

  }

  /**
   * Creates the popup menu.
   * 
   */
  public void showPopupMenu(MouseEvent me) {
    JPopupMenu photoMenu = new JPopupMenu();
    JMenuItem newItem = new JMenuItem("Compare Image(s)");
    photoMenu.add(newItem);
    newItem.addActionListener(new ActionListener() {

      public void actionPerformed(ActionEvent e) {
        owner.compareSelected();
      }

    });

    JMenuItem rotateLeftItem = new JMenuItem("Rotate Left");
    photoMenu.add(rotateLeftItem);
    rotateLeftItem.addActionListener(new ActionListener() {

      public void actionPerformed(ActionEvent e) {
        // A null array is treated as nothing selected and answered with a deferred warning dialog
        // instead of a rotation.
        ImageData images[] = getSelectedImages();
        if (images == null) {
          SwingUtils.showMessageLater(
              (Component) ImageMain.instance,
              (Object) "Please select image(s) to rotate.",
              "Select image(s)",
              JOptionPane.WARNING_MESSAGE);

        }
        else {
          // The wait cursor covers the loop; invalidate, validate and repaint then redraw the
          // cells with the rotated images.
          setCursor(new Cursor(Cursor.WAIT_CURSOR));
          for (int i = 0; i < images.length; i++)
            images[i].rotate(false);
          invalidate();
          validate();
          repaint();
          setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
        }

      }

    });
    photoMenu.add(rotateLeftItem);

    JMenuItem rotateRightItem = new JMenuItem("Rotate Right");
    rotateRightItem.addActionListener(new ActionListener() {

      public void actionPerformed(ActionEvent e) {
        ImageData images[] = getSelectedImages();
        if (images == null) {
          SwingUtils.showMessageLater(
              (Component) ImageMain.instance,
              (Object) "Please select image(s) to rotate.",
              "Select image(s)",
              JOptionPane.WARNING_MESSAGE);

        }
        else {
          // Same steps as Rotate Left, but passing true so each image turns the other way.
          setCursor(new Cursor(Cursor.WAIT_CURSOR));
          for (int i = 0; i < images.length; i++)
            images[i].rotate(true);
          invalidate();
          validate();
          repaint();
          setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
        }

      }

    });
    photoMenu.add(rotateRightItem);

    JMenuItem rename = new JMenuItem("Rename");
    rename.addActionListener(new ActionListener() {

      public void actionPerformed(ActionEvent e) {
        // The selection is read fresh for each check; one image opens the single rename dialog and
        // more than one opens the batch dialog.
        if (getSelectedImages() == null)
          return;
        if (getSelectedImages().length == 1)
          RenamePanel.showSingleRenameDialog(
              (JFrame) owner.getRootPane().getParent(),
              getSelectedImages()[0],
              ImageMain.instance.getProject());
        else if (getSelectedImages().length > 1) {
          ImageData[] images = getSelectedImages();
          RenamePanel.showBatchRenameDialog(
              (JFrame) owner.getRootPane().getParent(),
              images,
              ImageMain.instance.getProject());
        }
      }

    });
    photoMenu.add(rename);

    if (ImageMain.isThirdEdition) {
      // The ranking menu is built for the group currently chosen in the owner's selector together
      // with the current selection.
      photoMenu.add(ImageMain.instance.getProject().createRankingMenu(owner, (com.torberel.client.group.ImageGroup) owner.groupSelector.getSelectedItem(), getSelectedImages()));
    }

    // If the table is being contained in a scrollpane, then the MouseEvent
    // coordinates are listed wrt the scrollpane -- NOT the table
    // Hence need to re'reference them wrt the table coordinates.

    Point tblLoc = ((Component) me.getSource()).getLocation();
    // Example: a table placed at (10, 40) inside its parent and clicked at (5, 5) opens the menu
    // at (15, 45) on the owner.
    photoMenu.show(owner, tblLoc.x + me.getX(), tblLoc.y + me.getY());

    repaint();
  }

  /**
   * Selects all images of the table and refreshes the display.
   * 
   */
  public void refreshAlbum() {
    // Clearing first keeps the list free of duplicates when every image is added back.
    selectedImages.clear();

    selectedImages.addAll(tableModel.getImages());

    repaint();
  }

  public Dimension getPreferredSize() {
    Dimension d = super.getPreferredSize();

    List images = tableModel.getImages();
    // Example: 12 images with a 100-pixel thumbnail preference give 12 × 130 = 1560 pixels; with
    // no images the width is 0, while the height stays as the superclass computes it.
    int width = (images == null ? 0 : images.size() * columnWidth);

    return new Dimension(width, d.height);
  }

  protected boolean isSpecialCell(Object obj) {
    ImageData image = (ImageData) obj;
    // The result depends on the window holding the table: in the album designer marked images
    // count, while in the flush panel, and in the main window of the production studio edition,
    // images with a finished crop count.
    if ((getRootPane().getParent()) instanceof AlbumDesigner
        && ((image.isMarked()))) {
      return true;
    }
    if ((getRootPane().getParent()) instanceof MainFlushPanel
        && image.hasFinishedCrop()) {
      return true;
    }
    if (ImageMain.isProductionStudio
        && (getRootPane().getParent()) instanceof ImageMain
        && image.hasFinishedCrop()) {
      return true;
    }
    return false;
  }

  protected class AlbumTableModel extends MyTableModel {

    public AlbumTableModel(List images) {
      super(images);
    }

    public int getColumnCount() {
      // Each image is a column and there is one row, or no rows when no list is set.
      return (images == null ? 0 : images.size());
    }

    public int getRowCount() {
      return (images == null ? 0 : 1);
    }

  }

  private class MyMouseListener extends MouseAdapter {

    /**
     * True from press to release; the delayed Mac popup opens only if the button is still held
     * when the delay ends.
     */
    boolean longIt = false;
    LightTable table = null;

    public void mousePressed(MouseEvent me) {
      longIt = true;
      // On Mac the popup opens on a press with Alt or Meta held; elsewhere it opens when the press
      // is the platform popup trigger.
      if (me.isPopupTrigger() && !SystemPreferences.isMacOs)
        showPopupMenu(me);
      else if (SystemPreferences.isMacOs && me.isAltDown() || SystemPreferences.isMacOs && me.isMetaDown())
        showPopupMenu(me);
      else {
        int row = rowAtPoint(me.getPoint());
        int col = columnAtPoint(me.getPoint());

        Object temp = getValueAt(row, col);
        if (temp != null) {
          // Shift only extends the current range outward: with images A to E and B, C selected,
          // clicking E selects B to E and clicking A selects A to C, while a click inside the
          // range leaves it unchanged.
          if (me.isShiftDown() && selectedImages.size() > 0) {
            List all = tableModel.getImages();
            int lastIndex = all.indexOf(selectedImages.get(selectedImages.size() - 1));
            int firstIndex = all.indexOf(selectedImages.get(0));
            int endIndex = Math.max(firstIndex, lastIndex);
            int beginIndex = Math.min(firstIndex, lastIndex);
            int currentIndex = all.indexOf(temp);
            if (currentIndex < beginIndex)
              selectedImages = new ArrayList(all.subList(currentIndex,
                  endIndex + 1));
            else if (currentIndex > endIndex)
              selectedImages = new ArrayList(all.subList(beginIndex,
                  currentIndex + 1));
          }
          else if (me.isControlDown()) {
            // Control toggles the clicked image in or out of the selection.
            if (isCellSelected(row, col))
              selectedImages.remove(temp);
            else if (!selectedImages.contains(temp))
              selectedImages.add(temp);
            // a held control-click on Mac opens the popup menu
            if (SystemPreferences.isMacOs && me.isControlDown())
              new Thread(new Runnable() {

                public void run() {
                  try {
                    // After 400 ms the longIt check runs on the event thread, so a quick
                    // control-click only toggles, while a held one also shows the menu.
                    Thread.sleep(400);
                  }
                  catch (Exception e) {
                    System.err.println("COULD NOT SLEEP " + e);
                  }
                  SwingUtilities.invokeLater(new Runnable() {

                    public void run() {
                      if (longIt) {
                        showPopupMenu(me);
                      }
                    }

                  });
                }

              }).start();
          }
          else if (!isCellSelected(row, col)) {
            // A plain press on an unselected image makes it the only selection; pressing an image
            // that is already selected leaves the selection as it is.
            selectedImages.clear();
            if (!selectedImages.contains(temp))
              selectedImages.add(temp);
          }

        }

        table.repaint();
      }

    }

    public void mouseReleased(MouseEvent e) {
      // Clearing the flag here cancels any pending Mac long-press popup.
      longIt = false;
      if (e.isPopupTrigger())
        showPopupMenu(e);
      // A release with no modifier and no popup trigger narrows the selection to the image under
      // the pointer, or empties it when the pointer is over no image.
      if (!e.isShiftDown() && !e.isControlDown() && !e.isAltDown()
          && !(SystemPreferences.isMacOs && e.isMetaDown()) && !e.isPopupTrigger()) {
        int row = rowAtPoint(e.getPoint());
        int col = columnAtPoint(e.getPoint());
        Object temp = getValueAt(row, col);
        selectedImages.clear();
        if (temp != null)
          selectedImages.add(temp);
        table.repaint();
      }
    }

    public void mouseClicked(MouseEvent e) {
      // A double click passes the current selection to the owner's compare action.
      if (e.getClickCount() > 1) {
        owner.compareSelected();
      }
    }
  }

}
