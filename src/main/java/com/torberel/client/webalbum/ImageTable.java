/*
 * Shows a WebAlbumPanel's images as a thumbnail grid with selection, popup menus and drag
 * reordering, built on LightTable. Drops arrive through a WebAlbumDropPanel whose listener turns
 * the drop point into an insert position and asks the owner's WebAlbumGroup to move each dropped
 * image between two neighbours; while dragging, moveTo places the drop marker and scrolls near the
 * row edges. The mouse listener keeps selectedImages up to date with shift range, control toggle
 * and plain click rules, and opens the popup in different ways on Mac OS and other systems. The
 * insideTable flag is set by mouse enter and exit and by the drop listener; dragDropEnd uses it to
 * remove the selected images when a drag ends outside the table.
 */
package com.torberel.client.webalbum;

import com.torberel.client.ImageDropHandler;
import com.torberel.client.ImageMain;
import com.torberel.client.LightTable;
import com.torberel.utils.ImageData;
import com.torberel.utils.SwingUtils;
import com.torberel.utils.SystemPreferences;

import java.awt.Component;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DragSource;
import java.awt.dnd.DragSourceDropEvent;
import java.awt.dnd.DropTarget;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

public class ImageTable extends LightTable {

    private boolean insideTable = false;
    private WebAlbumPanel owner = null;

    public ImageTable(WebAlbumPanel owner) {
        super(owner);
        this.owner = owner;
        // Each row is 8 pixels taller than a thumbnail.
        gridRowHeight = SystemPreferences.getThumbSize() + 8;
    }

    /**
     * Order matters: the DropTarget is built around the handler, and the handler is then given
     * that target back, because later calls read it through getDropTarget.
     */
    protected void installDropSupport() {
        dropHandler = new WebAlbumDropPanel(new MySelectedImagesListener());
        setDropTarget(new DropTarget(this, dropHandler));
        dropHandler.setDropTarget(getDropTarget());
        dragSource = DragSource.getDefaultDragSource();
        dragSource.createDefaultDragGestureRecognizer(this, DnDConstants.ACTION_COPY_OR_MOVE, this);
    }

    public void registerScrollPane(JScrollPane pane) {

        // On Mac OS only, the scroll pane and its viewport are mapped to this table's handler in
        // the mouse-driven DragDropHandler, so drops over them also reach this table.
        if (SystemPreferences.isMacOs) {
            DragDropHandler.registerSourceAt(dropHandler, pane);
            DragDropHandler.registerSourceAt(dropHandler, pane.getViewport());
        }
    }

    protected void installMouseListener() {
        MyMouseListener lst = new MyMouseListener();
        lst.view = this;

        addMouseListener(lst);
    }

    /**
     * A new menu is built on each call; Remove warns when getSelectedImages returns null, and
     * Compare goes to the owner.
     */
    public void showPopupMenu(MouseEvent e) {
        JPopupMenu popupMenu = new JPopupMenu();

        JMenuItem removeItem = new JMenuItem("Remove image(s)");

        popupMenu.add(removeItem);
        removeItem.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                if (getSelectedImages() == null) {
                    SwingUtils.showMessageLater((Component) ImageMain.instance, (Object) "Please select image(s) to remove.", "Select image(s)", JOptionPane.WARNING_MESSAGE);
                } else {
                    owner.removeSelectedImages();
                }
            }
        });




        JMenuItem compareItem = new JMenuItem("Compare Image(s)");

        popupMenu.add(compareItem);
        compareItem.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                owner.compareSelected();
            }
        });

        popupMenu.show(this, e.getX(), e.getY());
        repaint();
    }

    public ImageDropHandler getDropHandler() {
        return dropHandler;
    }

    /**
     * Receives the drop handler's callbacks: itemsDropped on a drop, moveTo while dragging over
     * the table, and clearContents when the drag leaves.
     */
    private class MySelectedImagesListener implements ImageDropHandler.DnDListener {

        public void itemsDropped(ArrayList imagesData, Point dropPoint) {
            ArrayList items = imagesData;
            int col = columnAtPoint(dropPoint);
            int row = rowAtPoint(dropPoint);
            ImageData afterItem = (ImageData) tableModel.getValueAt(row, col);
            // dragOrigin is set only for drags that started in this table; dropping back on the
            // starting cell just clears the marker.
            if (dragOrigin != null) {
                int colOrigin = columnAtPoint(dragOrigin);
                int rowOrigin = rowAtPoint(dragOrigin);
                if ((colOrigin == col) && (rowOrigin == row)) {
                    setDropPoint(null);
                    repaint();
                    return;
                }
            }

            // The width of column 0 stands for every cell; 110 is used when there are no columns.
            int colCount = getColumnModel().getColumnCount();
            int colWidth = 110;
            if (colCount > 0) {
                colWidth = getColumnModel().getColumn(0).getWidth();
            }

            List allImages = tableModel.getImages();
            if (allImages == null) {
                allImages = new ArrayList();
            }
            WebAlbumGroup tree = (WebAlbumGroup)owner.getGroup();
            // Without a group nothing is moved and the owner is not marked dirty.
            if (tree == null) {
                SwingUtils.showMessageLater((Component) owner, (Object) "Please add a group using the \"+\" button", "Add Group", JOptionPane.WARNING_MESSAGE);
                return;
            }
            int insertIndex = -1;
            insertIndex = tableModel.toIndex(row, col);
            // Example: with a width of 110 and x 280, 280 % 110 = 60 is more than 55, so the drop
            // counts as after the cell and the index goes up by one.
            if ((dropPoint.x % colWidth) > (colWidth / 2)) {
                ++insertIndex;
            }
            // A drop past the last image appends at the end.
            if (insertIndex > allImages.size()) {
                insertIndex = allImages.size();
            }
            ImageData item = null;
            owner.dirty = true;
            for (int ii = 0; ii < items.size(); ++ii) {
                item = (ImageData)(items.get(ii));
                if (item != null) {
                    // Every dropped item is moved between the same neighbours, read from allImages
                    // at insertIndex - 1 and insertIndex; at index 0 the previous one is null, and
                    // at the list size the next one is null.
                    tree.moveItem(item, (insertIndex - 1 < 0) ? null : (ImageData) allImages.get(insertIndex - 1), (insertIndex >= allImages.size() || insertIndex < 0) ? null : (ImageData) allImages.get(insertIndex));
                }
            }
            setDropPoint(null);
            repaint();
        }

        /**
         * Uses the same half-cell rule as itemsDropped but does not clamp; it returns early when
         * the cell under the pointer holds no image in the list.
         */
        public void moveTo(Point dropPoint) {
            insideTable = true;
            int col = columnAtPoint(dropPoint);
            int row = rowAtPoint(dropPoint);
            ImageData afterItem = (ImageData) tableModel.getValueAt(row, col);
            List allItems = tableModel.getImages();
            if (allItems == null) {
                return;
            }
            int index = allItems.indexOf(afterItem);
            if (index == -1) {
                return;
            }
            int colWidth = getColumnModel().getColumn(0).getWidth();
            int insertIndex = -1;
            insertIndex = tableModel.toIndex(row, col);
            if ((dropPoint.x % colWidth) > (colWidth / 2)) {
                ++insertIndex;
            }
            row = tableModel.getRow(insertIndex);
            col = tableModel.getColumn(insertIndex);
            // Holds the column in x and the row in y, not pixel coordinates.
            Point newPoint = new Point(col, row);
            Rectangle r = getCellRect(row, col, true);
            boolean scroll = false;
            // A new cell always scrolls; within the same cell, the top quarter scrolls half a row
            // up and the bottom quarter half a row down. With r.y 200 and height 120, that is
            // below 230 or above 290.
            if (!newPoint.equals(ImageTable.this.dropPoint)) {
                scroll = true;
            } else if (dropPoint.y < (r.y + (r.height / 4))) {
                r.y -= gridRowHeight / 2;
                scroll = true;
            } else if (dropPoint.y > ((r.y + ((3 * r.height) / 4)))) {
                r.y += gridRowHeight / 2;
                scroll = true;
            }
            if (scroll) {
                scrollRectToVisible(r);
                setDropPoint(newPoint);
                repaint();
            }
        }

        /* Clears the drop marker. */
        public void clearContents() {
            insideTable = false;
            setDropPoint(null);
            repaint();
        }
    }

    private class MyMouseListener extends MouseAdapter {

        /**
         * Set on press and cleared on release; the delayed Mac popup checks it to see if the
         * button is still held.
         */
        boolean pressed = false;
        LightTable view = null;

        public void mousePressed(MouseEvent e) {
            pressed = true;
            // Off Mac OS the popup opens on the platform trigger; on Mac OS an option or command
            // press opens it.
            if (e.isPopupTrigger() && !SystemPreferences.isMacOs) {
                showPopupMenu(e);
            } else if ((SystemPreferences.isMacOs && e.isAltDown()) || (SystemPreferences.isMacOs && e.isMetaDown())) {
                // Pop Up menu on MacOs
                showPopupMenu(e);

            } else {
                int rowIndex = rowAtPoint(e.getPoint());
                int colIndex = columnAtPoint(e.getPoint());
                Object obj = getValueAt(rowIndex, colIndex);
                if (obj == null) {
                    // do nothing, clicked past the last element
                } else if (e.isShiftDown() && (selectedImages.size() > 0)) {
                    // shift-click:
                    // first, find the indexes of all three elements
                    List l = tableModel.getImages();
                    // The range ends come from the first and last entries of selectedImages in
                    // either order. Example: ends at 3 and 7; clicking 1 selects 1..7, clicking 9
                    // selects 3..9, and clicking 5 changes nothing. subList excludes its end,
                    // hence the + 1.
                    int lastSelected = l.indexOf(selectedImages.get(selectedImages.size() - 1));
                    int firstSelected = l.indexOf(selectedImages.get(0));
                    int lastIdx = Math.max(firstSelected, lastSelected);
                    int firstIdx = Math.min(firstSelected, lastSelected);
                    int clickedIdx = l.indexOf(obj);
                    // before the first selected: select from the clicked one to the last
                    if (clickedIdx < firstIdx) {
                        selectedImages = new ArrayList(l.subList(clickedIdx, lastIdx + 1));
                        // after the last selected: select from the first to the clicked one
                    } else if (clickedIdx > lastIdx) {
                        selectedImages = new ArrayList(l.subList(firstIdx, clickedIdx + 1));
                    }
                    /* note:  otherwise the click is inside the range,
                     * and we do nothing.
                     */
                } else if (e.isControlDown()) {

                    // A control press toggles the clicked image in or out of the selection.
                    if (isCellSelected(rowIndex, colIndex)) {
                        selectedImages.remove(obj);
                    } else if (!selectedImages.contains(obj)) {
                        selectedImages.add(obj);
                    }

                    if (SystemPreferences.isMacOs && e.isControlDown()) {
                        // Show popup menu on mac

                        final MouseEvent finalEvent = e;
                        // On Mac OS a control press held for 400 ms opens the popup; it is shown
                        // on the event thread and only if no release has come in the meantime.
                        new Thread(new Runnable() {

                            public void run() {
                                try {
                                    Thread.sleep(400);
                                } catch (Exception exception) {
                                    System.err.println("COULD NOT SLEEP " + exception);
                                }
                                SwingUtilities.invokeLater(new Runnable() {
                                    public void run() {
                                        if (pressed) {
                                            showPopupMenu(finalEvent);
                                        }
                                    }
                                });
                            }
                        }).start();
                    }


                } else if (!isCellSelected(rowIndex, colIndex)) {
                    selectedImages.clear();
                    if (!selectedImages.contains(obj)) {
                        selectedImages.add(obj);
                    }
                }

                view.repaint();
            }
        }

        public void mouseReleased(MouseEvent e) {

            pressed = false;

            // Covers platforms that report the popup trigger on release.
            if (e.isPopupTrigger()) {
                showPopupMenu(e);
            }

            // Releases with a modifier key keep the selection the press built.
            if (e.isShiftDown()
                    || e.isControlDown()
                    || e.isAltDown()
                    || (SystemPreferences.isMacOs && e.isMetaDown())
                    || e.isPopupTrigger()) {
                return;
            }

            int rowIndex = rowAtPoint(e.getPoint());
            int colIndex = columnAtPoint(e.getPoint());
            Object obj = getValueAt(rowIndex, colIndex);

            // plain old click:  clean out list.
            selectedImages.clear();
            if (obj != null) {
                selectedImages.add(obj);
            }
            view.repaint();
        }

        public void mouseEntered(MouseEvent e) {
            insideTable = true;
        }

        public void mouseExited(MouseEvent e) {
            insideTable = false;
        }

        public void mouseClicked(MouseEvent e) {

            // A double click opens the comparison of the selected images.
            if (e.getClickCount() > 1) {
                owner.compareSelected();
                return;
            }
        }
    }

    public void dragDropEnd(DragSourceDropEvent dsde) {
        dragging = false;
        dragOrigin = null;
        // A drag that ends with the pointer outside the table removes the selected images from the
        // album and marks it dirty.
        if (!insideTable) {
            owner.removeSelectedImages();
            owner.dirty = true;
        }
        repaint();
    }

    /**
     * Selects every image in the model.
     */
    public void refreshRows() {
        selectedImages.clear();
        selectedImages.addAll(tableModel.getImages());
        repaint();
    }
}
