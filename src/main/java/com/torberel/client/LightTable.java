/*
 * Shows a list of images as a grid of thumbnails in a Swing table whose column count follows the
 * width of its parent, keeping its own list of selected images instead of using Swing's row and
 * column selection. The inner model maps each row and column to an index in one flat image list,
 * the inner renderer paints each cell, and the mouse listener edits the selection list that
 * isCellSelected and the renderer read back. Drags start from the selection, and the drop listener
 * reorders the current group by working out which two images the dropped ones should sit between.
 * Index conversions in the model use the column count stored by its last getColumnCount call, so
 * layout has to run before they give meaningful positions.
 */
package com.torberel.client;

import com.torberel.client.album.AlbumPanel;
import com.torberel.client.group.AlbumGroup;
import com.torberel.client.group.ImageGroup;
import com.torberel.utils.DragDropHandler;
import com.torberel.utils.ImageData;
import com.torberel.utils.SwingUtils;
import com.torberel.utils.SystemPreferences;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DragGestureListener;
import java.awt.dnd.DragSource;
import java.awt.dnd.DragSourceDragEvent;
import java.awt.dnd.DragSourceDropEvent;
import java.awt.dnd.DragSourceEvent;
import java.awt.dnd.DragSourceListener;
import java.awt.dnd.DropTarget;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;
import javax.swing.border.LineBorder;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableCellRenderer;

/**
 * This class is used to display a list of images.
 *
 */
public class LightTable extends JTable implements DragGestureListener,
    DragSourceListener, DragDropHandler.DnDSource {

  /**
   * Default drag source, set up in installDropSupport to recognize move or copy gestures on this
   * table.
   */
  protected DragSource dragSource = null;
  private boolean showCaptions = true;
  private boolean showTooltips = false;

  /**
   * Column class reported for every column by MyTableModel and the key under which the renderer is
   * registered; the two must match or the renderer is not used.
   */
  protected static java.lang.Class imageClass;

  static {
    imageClass = com.torberel.utils.ImageData.class;
  }

  /**
   * Thumbnail size plus 31 pixels; used as the row height and also as the divisor for the column
   * count, so cells come out roughly square. A thumbnail size of 125 gives 156, and a parent 800
   * pixels wide then gives 5 columns.
   */
  protected int gridRowHeight = -1;
  /**
   * The field is assigned immediately when a model is built, while the table's own model is
   * swapped on a later event, so for a short time the two can differ; the code in this class reads
   * this field.
   */
  protected MyTableModel tableModel = null;
  /**
   * Supplies the current group for the drop check, and is cast to GroupPanel in moveTo and on
   * double click.
   */
  protected HasGroup host = null;

  /**
   * Set by beginDrag and cleared by dragDropEnd or endDrag; while set, mouseReleased does not
   * collapse the selection to one image.
   */
  public boolean dragging = false;
  /**
   * Point where the last drag began; itemsDropped compares its cell with the drop cell.
   */
  protected Point dragOrigin = null;
  protected ImageDropHandler dropHandler = null;

  protected int thumbWidth = 125;
  protected int thumbHeight = 125;

  protected int cellWidth = 125 + 22;
  protected int cellHeight = 125 + 22;

  /**
   * Pixels the white frame extends beyond each side of the thumbnail.
   */
  protected int borderWidth = 1;
  /**
   * Loaded once per table and stretched behind a thumbnail whenever shadows are shown.
   */
  protected java.awt.Image shadowImage =
      com.torberel.utils.ResourceLoader.loadImageIcon("shadow_thumb.png").
      getImage();

  protected int cellPadX = 4;
  protected int cellPadY = 4;
  protected Color frameColor = Color.white;
  protected Color backgroundColor = Color.darkGray;
  protected Color foregroundColor = Color.darkGray;
  protected Color captionColor = Color.white;
  protected Color selectionColor = Color.white;

  /**
   * This variable indicate whether thumbnail shadows should be shown in the
   * light table.
   */
  protected boolean showShadow = false;

  /**
   * Column (x) and row (y) of the cell whose left edge shows the insertion marker, not pixel
   * coordinates; null means no marker.
   */
  protected Point dropPoint = null;

  /**
   * Group that drops reorder; replacing it with a different group resets the selection.
   */
  protected ImageGroup groupModel = null;

  /**
   * The selection that counts for this table; its first and last entries serve as the range ends
   * for shift-click, so their order matters.
   */
  protected ArrayList selectedImages = new ArrayList();

  /**
   * Create a new light table.
   */
  public LightTable(HasGroup host) {
    // The extra 31 pixels leave room for the caption under the thumbnail.
    this.gridRowHeight = SystemPreferences.getThumbSize() + 31;

    showCaptions = SystemPreferences.getLightTableImageNames();
    showTooltips = SystemPreferences.getLightTableToolTipName();

    // Starts with a model over no images, so the grid has no rows until setImages is called; the
    // model itself is installed on a later event.
    createModel();
    setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
    setRowHeight(gridRowHeight);
    installRenderer();
    applyStyle();
    // Columns are grid positions, not fields, so there is nothing to head.
    setTableHeader(null);
    installMouseListener();
    installDropSupport();
    this.host = host;
  }

  /**
   * Reads the colours and the shadow switch from preferences; called by the constructor and by
   * refresh, so preference changes show up on refresh. Row selection is turned off so Swing never
   * highlights a whole row, and grid lines drawn in the background colour appear as plain gaps
   * between cells.
   */
  protected void applyStyle() {
    frameColor = Color.white;
    backgroundColor = new Color(SystemPreferences.
                                getLightTableBackgroundColor());
    foregroundColor = new Color(SystemPreferences.
                                getLightTableBackgroundColor());
    captionColor = new Color(SystemPreferences.getLightTableTextColor());
    selectionColor = new Color(SystemPreferences.getLightTableTextColor());
    this.showShadow = SystemPreferences.getShowLightTableThumbShadow();

    setRowSelectionAllowed(false);

    setBackground(backgroundColor);
    setForeground(foregroundColor);
    setGridColor(backgroundColor);
    setShowGrid(true);
    setShowHorizontalLines(true);
    setShowVerticalLines(true);
  }

  /**
   * Create a new light table.
   */
  public LightTable(List images, HasGroup host) {
    this(host);
    setImages(images);
  }

  /**
   * Rereads the size and caption preferences; because gridRowHeight is also the column divisor, a
   * new thumbnail size changes the column count on the next layout as well as the row height.
   */
  public void refresh() {
    this.gridRowHeight = SystemPreferences.getThumbSize() + 31;

    showCaptions = SystemPreferences.getLightTableImageNames();
    showTooltips = SystemPreferences.getLightTableToolTipName();

    setRowHeight(gridRowHeight);
    applyStyle();
    invalidate();
    validate();
    repaint();
  }

  protected void createModel() {
    tableModel = new MyTableModel(null);
    setModelSafely(tableModel, true);
  }

  protected void installMouseListener() {
    LightTableMouseListener ml = new LightTableMouseListener(this);
    addMouseListener(ml);
  }

  protected void installRenderer() {
    LightTableCellRenderer renderer = new LightTableCellRenderer();
    setDefaultRenderer(imageClass, renderer);
  }

  /**
   * Install support for drag and drop of images.
   */
  protected void installDropSupport() {

    MyListener dropListener = new MyListener();
    dropHandler = new ImageDropHandler(dropListener);
    // The handler is given the same DropTarget it listens through.
    setDropTarget(new DropTarget(this, dropHandler));
    dropHandler.setDropTarget(getDropTarget());

    dragSource = DragSource.getDefaultDragSource();

    // The recognizer calls dragGestureRecognized on this table when the user starts dragging.
    dragSource.createDefaultDragGestureRecognizer(this,
        DnDConstants.ACTION_MOVE | DnDConstants.ACTION_COPY, this);

  }

  /**
   * Takes cell coordinates; callers repaint afterwards to show or remove the marker.
   */
  public void setDropPoint(Point dropPoint) {
    this.dropPoint = dropPoint;
  }

  /**
   * After the normal painting, draws a vertical line at the left edge of the drop cell, assuming
   * every column has the width of column 0. With dropPoint (2,1), a column width of 156 and row
   * height of 156, the line runs at x 312 from y 156 to y 312.
   */
  public void paint(Graphics g) {
    super.paint(g);

    if (dropPoint != null) {
      int cellWidth = getColumnModel().getColumn(0).getWidth();
      int rowHeight = getRowHeight();

      g.setColor(selectionColor);
      g.drawLine(dropPoint.x * cellWidth,
                 rowHeight * dropPoint.y,
                 dropPoint.x * cellWidth,
                 rowHeight * (dropPoint.y + 1));

    }
  }

  /**
   * The model keeps a reference to the given list rather than a copy, and the selection list is
   * left as it was.
   */
  public void setImages(List images) {

    tableModel = new MyTableModel(images);
    setModelSafely(tableModel, true);
  }

  /**
   * With defer set, the model swap is posted to the event queue through invokeLater, so a caller
   * in the middle of layout or painting, such as getColumnCount, returns before the table's model
   * changes. Both paths go straight to JTable's setModel.
   */
  public void setModelSafely(final javax.swing.table.TableModel model,
                             boolean defer) {
    if (defer) {
      SwingUtilities.invokeLater(new Runnable() {

        public void run() {
          LightTable.super.setModel(model);
        }
      });
    } else {
      super.setModel(model);
    }
  }

  /**
   * Groups are compared by reference, so setting the same group again keeps the current selection.
   */
  public void setGroup(ImageGroup group) {
    if (this.groupModel != group) {
      this.selectedImages = new ArrayList();
    }

    this.groupModel = group;
  }

  /**
   * Marked images are drawn with a light grey background and black caption; a non-null value is
   * cast to ImageData.
   */
  protected boolean isSpecialCell(Object value) {
    if (value == null) {
      return false;
    }
    if ( ((ImageData)value).isMarked()) {
      return true;
    } else {
      return false;
    }
  }

  /**
   * Reads Swing's selected row and column, not selectedImages; when nothing valid is selected the
   * exception is printed and null is returned.
   */
  protected ImageData getSelectedImage() {
    ImageData currentImage = null;

    try {
      currentImage = (ImageData) this.getValueAt(this.getSelectedRow(),
           this.getSelectedColumn());
    } catch (Exception ex) {
      System.err.println(
          "the user is trying to get an image from the light table they haven't selected yet " +
          ex);
    }

    return currentImage;
 }

  /**
   * Selects every image in the model by refilling the existing selection list in place.
   */
  public void refreshSelection() {
    List images = this.tableModel.getImages();
    this.selectedImages.clear();
    this.selectedImages.addAll(images);
    repaint();
  }

  /**
   * One panel is reused as a stamp for every cell: getTableCellRendererComponent loads the cell's
   * state and the table then paints the panel at that cell. The overrides below that do nothing
   * follow the usual Swing renderer practice of skipping layout, repaint and property work for a
   * component that is never really shown.
   */
  public class LightTableCellRenderer extends JPanel
      implements TableCellRenderer {
    protected javax.swing.border.Border normalBorder = null;
    protected javax.swing.border.Border selectedBorder = null;

    protected String caption = null;
    protected ImageData image = null;

    /**
     * Caption colour picked per cell by getTableCellRendererComponent and used by paint.
     */
    private Color textColor = captionColor;
    /**
     * Cached frame built by buildFrame, with the background and thumbnail size it was built for.
     */
    private BufferedImage frameImage = null;
    private Color frameBackground = null;
    private java.awt.Dimension frameSize = null;

    public LightTableCellRenderer() {
      super();
      normalBorder = new EmptyBorder(1, 2, 1, 2);
      selectedBorder = new LineBorder(selectionColor, 2, true);
      setOpaque(true);
      setBorder(normalBorder);
    }

    public void validate() {}

    public void revalidate() {}

    public void repaint(long tm, int x, int y, int width, int height) {}

    public void repaint(Rectangle r) {}

    /**
     * Only the text property is passed on; every other name is dropped.
     */
    protected void firePropertyChange(String propertyName, Object oldValue,
                                      Object newValue) {
      // Strings get interned...
      if (propertyName == "text") {
        super.firePropertyChange(propertyName, oldValue, newValue);
      }
    }

    /**
     * Every boolean property change is dropped.
     */
    public void firePropertyChange(String propertyName, boolean oldValue,
                                   boolean newValue) {}

    /**
     * Tooltips are touched only while they are enabled: the caption for an image, none for an
     * empty cell.
     */
    protected void setCellValue(Object value) {

      this.image = (ImageData) value;
      updateCaption();

      if (image != null && showTooltips) {
        setToolTipText(caption);
      } else if (showTooltips) {
        setToolTipText(null);
      }
    }

    protected void updateCaption() {
      // Empty cells get an empty caption, so paint never measures null.
      caption = (image == null) ? "" : image.getName3();
    }

    /**
     * isSelected comes from the overridden isCellSelected, so it reflects selectedImages. Empty
     * cells always get the normal border, and the foreground is only reset for cells that are not
     * marked.
     */
    public java.awt.Component getTableCellRendererComponent(JTable table,
        final Object value, boolean isSelected, boolean hasFocus, int row,
        int column) {

      if (isSpecialCell(value)) {
        setBackground(Color.lightGray);
        textColor = Color.black;

      } else {
        setForeground(foregroundColor);
        setBackground(backgroundColor);
        textColor = captionColor;
      }

      setFont(table.getFont());

      if (isSelected && value != null) {
          setBorder(BorderFactory.createLineBorder(selectionColor, 2));
      } else {
        setBorder(normalBorder);
      }

      setCellValue(value);
      return this;
    }

    /**
     * Builds a shadow image the size of the thumbnail plus 13 plus the padding, with the frame
     * rectangle drawn at the padding offset. A 120 by 90 thumbnail with padding 4 gives a 137 by
     * 107 frame. The work is skipped when the background and thumbnail size match the last build.
     */
    private void buildFrame() {
      if (shadowImage != null && image != null) {
        BufferedImage imageOld = image.getThumbnail();
        if (getBackground().equals(frameBackground) && frameSize != null &&
            frameSize.height == imageOld.getHeight() &&
            frameSize.width == imageOld.getWidth()) {
          return;
        }
        frameBackground = getBackground();
        frameSize = new Dimension(imageOld.getWidth(), imageOld.getHeight());

        int thumbWidth = imageOld.getWidth();
        int thumbHeight = imageOld.getHeight();
        int cellHeight = thumbHeight + 10 + 3;
        int cellPadX = LightTable.this.cellPadX;
        int cellPadY = LightTable.this.cellPadY;

        int width = thumbWidth + 10 + 3 + LightTable.this.cellPadX;
        int height = thumbHeight + 10 + 3 + LightTable.this.cellPadY;

        // Drawn with alpha first so the shadow blends, then copied into an RGB image, which keeps
        // no alpha.
        BufferedImage frame = new BufferedImage(width, height,
                                                BufferedImage.TYPE_INT_ARGB);
        Graphics2D frameGraphics = frame.createGraphics();
        frameGraphics.setBackground(getBackground());

        frameGraphics.drawImage(shadowImage, 0, 0, width, height,
                                null);

        if (frameColor != null) {
          frameGraphics.setColor(frameColor);
          frameGraphics.fillRect(LightTable.this.cellPadX,
                                 LightTable.this.cellPadY,
                                 thumbWidth + 2 * borderWidth,
                                 thumbHeight + 2 * borderWidth);
        }

        frameGraphics.dispose();
        frameGraphics = null;

        frameImage = null;
        frameImage = new BufferedImage(width, height,
                                       BufferedImage.TYPE_INT_RGB);
        frameImage.getGraphics().drawImage(frame, 0, 0, null);
      }
    }

    /**
     * Centres the thumbnail and lifts it 3 pixels to leave room for the caption. In a 156 by 156
     * cell a 125 by 94 thumbnail gets imageX 15 and imageY 31 and is drawn at y 28.
     */
    public void paint(Graphics g) {
      super.paint(g);

      if (image != null) {

        BufferedImage img = image.getThumbnail();

        int thumbWidth = img.getWidth();
        int thumbHeight = img.getHeight();
        int imageX = (this.getWidth() - thumbWidth) / 2;
        int imageY = (this.getHeight() - thumbHeight) / 2;

        int captionAreaAdjust = 3;

        // The stretched shadow starts border plus padding to the left of and above the thumbnail,
        // then the frame rectangle is filled just around it before the thumbnail is drawn on top.
        if (showShadow) {
          int frameX = imageX - borderWidth - cellPadX;
          int frameY = imageY - borderWidth - captionAreaAdjust - cellPadY;
          int frameWidth = thumbWidth + 10 + 3 + cellPadX;
          int frameHeight = thumbHeight + 10 + 3 + cellPadY;

          g.drawImage(shadowImage, frameX, frameY, frameWidth, frameHeight,
                      null);

          g.
              setColor(frameColor);
          g.fillRect(imageX - borderWidth,
                     imageY - captionAreaAdjust - borderWidth,
                     thumbWidth + 2 * borderWidth,
                     thumbHeight + 2 * borderWidth);
        }
        g.drawImage(img, imageX, imageY - captionAreaAdjust,
                    thumbWidth, thumbHeight, this);

        if (showCaptions) {
          FontMetrics fm = g.getFontMetrics();
          int descent = 1;

          int captionWidth = fm.stringWidth(caption);
          int captionHeight = fm.getMaxDescent();
          int x = this.getWidth() / 2 - captionWidth / 2;
          // The caption is centred across the cell, with its baseline one pixel below the cell
          // height less the font's maximum descent.
          int y = this.getHeight() - captionHeight + descent;

          if (textColor != null) {
            g.setColor(textColor);
          } else {
            g.setColor(Color.BLACK);
          }

          g.drawString(caption, x, y);
        }
        
        if (ImageMain.isThirdEdition) {
		    // put the ranking icon in the corner, if there is an image in the list
			ImageProject current = ImageMain.instance.getProject();
			if (current == null) {
				// Without a project there are no rankings to check.
				return;
			}
	        // Only the first ranking group holding this image supplies an icon, drawn at (3,3);
	        // the return stops the search after that group.
	        for (java.util.Iterator it = current.getRankings().iterator(); it.hasNext();) {
	        	com.torberel.client.group.RankingGroup model = (com.torberel.client.group.RankingGroup)it.next();
	        	if (model.containsImage(image)) {
	        		javax.swing.ImageIcon icon = model.getSmallIcon();
	        		if (icon != null) {
	        			g.drawImage(icon.getImage(), captionAreaAdjust, captionAreaAdjust, null);
	        		}
	        		return;
	        	}
	        }
	    }

      }
    }
  }

  /**
   * Replaces Swing's selection test so that selection follows selectedImages; cells outside the
   * grid and empty cells are never selected.
   */
  public boolean isCellSelected(int row, int column) {
    Object value = null;

    if (row < this.getRowCount() && column < this.getColumnCount()) {
      value = this.getValueAt(row, column);
      if (value != null && this.selectedImages.contains(value)) {
        return true;
      } else {
        return false;
      }
    } else {
      return false;
    }
  }

  /**
   * Linear search of the given indices for row.
   */
  private boolean containsIndex(int[] selectedRows, int row) {
    boolean match = false;
    for (int i = 0; i < selectedRows.length; i++) {
      if (selectedRows[i] == row) {
        match = true;
        break;
      }
    }
    return match;
  }

  /**
   * This method will return all the currently selected images.
   *
   * @return com.torberel.utils.ImageData[]
   */
  public ImageData[] getSelectedImages() {
    ImageData imageArray[] = null;

    ImageData singleImage = null;
    if (this.selectedImages.size() != 0) {
      imageArray = new ImageData[selectedImages.size()];
      int i = 0;

      for (java.util.Iterator it = this.selectedImages.iterator(); it.hasNext();
           i++) {
        imageArray[i] = (ImageData) it.next();
      }
      return imageArray;
    } else {
      singleImage = getSelectedImage();
      if (singleImage != null) {
        imageArray = new ImageData[1];
        imageArray[0] = singleImage;
      } else {
        return null;
      }
    }

    return imageArray;

  }

  public void selectImage(ImageData image) {
    // revealImage replaces the selection with this image and scrolls to its row.
    tableModel.revealImage(image);
  }

  public void selectAllImages() {
    // A copy, so later selection edits do not change the model's list.
    selectedImages = new ArrayList(tableModel.getImages());
    repaint();
  }

  public void dragDropEnd(DragSourceDropEvent p0) {
    dragging = false;
  }

  public void dragEnter(final DragSourceDragEvent p0) {
  }

  public void dragExit(final DragSourceEvent p0) {
  }

  public void dragOver(final DragSourceDragEvent p0) {
  }

  public void dropActionChanged(DragSourceDragEvent p0) {
  }

  public void endDrag(final java.awt.Point p) {
    dragging = false;
  }

  /**
   * Records the drag state and snapshots the current selection into a new transferable.
   */
  public java.awt.datatransfer.Transferable beginDrag(java.awt.Point origin) {
    dragging = true;
    dragOrigin = origin;
    return new ImageTransferable(getSelectedImages());
  }

  /**
   * Drags only when something is selected; the drag is started with the default move cursor and a
   * transferable of the selection, and beginDrag then records the origin used by itemsDropped.
   */
  public void dragGestureRecognized(final java.awt.dnd.DragGestureEvent event) {
    if (getSelectedImages() != null) {
      event.startDrag(DragSource.DefaultMoveDrop,
                      new ImageTransferable(getSelectedImages()), this);
      this.beginDrag(event.getDragOrigin());
    }
  }

  /**
   * Builds a new menu on every call; rotate, rename and thumbnail update act on whatever is
   * selected when the item is chosen.
   */
  public void showPopupMenu(java.awt.event.MouseEvent e) {
    JPopupMenu menu = new JPopupMenu();

    JMenuItem rotateLeftItem = new JMenuItem("Rotate Left");
    rotateLeftItem.addActionListener(new java.awt.event.ActionListener() {
      public void actionPerformed(java.awt.event.ActionEvent e) {
        ImageData[] ans = getSelectedImages();
        if (ans == null) {
          SwingUtils.showMessageLater(ImageMain.instance,
                                      "Please select image(s) to rotate.",
                                      "Select image(s)",
                                      JOptionPane.WARNING_MESSAGE);
          return;
        }
        // The wait cursor covers the whole rotation loop, since every selected image is rotated in
        // turn on this thread.
        setCursor(new Cursor(Cursor.WAIT_CURSOR));
        for (int i = 0; i < ans.length; i++) {
          ans[i].rotate(false);
        }
        invalidate();
        validate();
        repaint();
        setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
      }
    });
    menu.add(rotateLeftItem);

    JMenuItem rotateRightItem = new JMenuItem("Rotate Right");
    rotateRightItem.addActionListener(new java.awt.event.ActionListener() {
      public void actionPerformed(java.awt.event.ActionEvent e) {
        ImageData[] ans = getSelectedImages();
        if (ans == null) {
          SwingUtils.showMessageLater(ImageMain.instance,
                                      "Please select image(s) to rotate.",
                                      "Select image(s)",
                                      JOptionPane.WARNING_MESSAGE);
          return;
        }
        setCursor(new Cursor(Cursor.WAIT_CURSOR));
        for (int i = 0; i < ans.length; i++) {
          ans[i].rotate(true);
        }
        invalidate();
        validate();
        repaint();
        setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
      }
    });
    menu.add(rotateRightItem);

    JMenu tools = new JMenu("Tools");

    JMenuItem renameItem = new JMenuItem("Rename");
    renameItem.addActionListener(new java.awt.event.ActionListener() {
      public void actionPerformed(java.awt.event.ActionEvent e) {
        // One selected image opens the single rename dialog, more than one opens the batch dialog.
        if (getSelectedImages().length == 1) {
          RenamePanel.showSingleRenameDialog(ImageMain.instance,
                                             getSelectedImages()[0],
                                             ImageMain.instance.getProject());
        } else if (getSelectedImages().length > 1) {
          ImageData[] ans = getSelectedImages();
          RenamePanel.showBatchRenameDialog(ImageMain.instance,
                                            ans,
                                            ImageMain.instance.getProject());
        }
      }
    });
    tools.add(renameItem);

    JMenuItem regenItem = new
        JMenuItem("Update Thumbnails From Originals");
    regenItem.addActionListener(new java.awt.event.ActionListener() {
      public void actionPerformed(java.awt.event.ActionEvent e) {
        // The selected images are copied into a list and queued on the project for thumbnail
        // regeneration.
        ArrayList toUpdate = new ArrayList();
        ImageData[] ans = getSelectedImages();
        if (ans == null) {
          return;
        }
        for (int i = 0; i < ans.length; i++) {
          toUpdate.add(ans[i]);
        }
        ImageMain.instance.getProject().queueImages(toUpdate);
      }
    });
    tools.add(regenItem);

    menu.add(tools);

    // Captured when the menu is built, so the open items act on the selection at that moment, not
    // at click time.
    final ImageData[] ans = getSelectedImages();
    // Outside macOS a single non-template image gets an item that runs explorer.exe on the folder
    // of its original file; on macOS it gets an external editor item instead.
    if (!SystemPreferences.isMacOs &&
        ans.length == 1 &&
        ! ans[0].isTemplate()) {
      JMenuItem openItem = new JMenuItem("Open Containing Folder");
      openItem.addActionListener(new java.awt.event.ActionListener() {
        public void actionPerformed(java.awt.event.ActionEvent e) {
          ImageData im = ans[0];
          try {
            Runtime.getRuntime().exec(
                "explorer.exe " +
                im.getOriginalFile().getParentFile());
          } catch (Exception ex) {
            // Any failure to start the process is shown to the user as an HTML error message.
            String err = "<html>We could not open the containing folder " +
                "<p>due to the following error: <p><p>" + ex.toString();
            SwingUtils.showMessageLater(ImageMain.instance, err, "Error",
                                        JOptionPane.ERROR_MESSAGE);
          }
        }
      });
      tools.add(openItem);
      menu.add(tools);

    } else if (ans.length == 1 && !ans[0].isTemplate()) {
      JMenuItem openItem = new JMenuItem("Open In External Editor");
      openItem.addActionListener(new java.awt.event.ActionListener() {
        public void actionPerformed(java.awt.event.ActionEvent e) {
          // Creating the panel is the whole action; the reference is not kept.
          ExternalEditorPanel posPanel = new ExternalEditorPanel(
              ImageMain.instance, ans[0]);
        }
      });
      tools.add(openItem);
      menu.add(tools);
    }

    GroupPanel glp = ImageMain.instance.getLightTablePanel();
    ImageProject current = ImageMain.instance.getProject();
    final JMenu groupMenu = glp.getGroupMenu();
    menu.add(groupMenu);
    if (ImageMain.isThirdEdition) {
    	JMenu rankingMenu = current.createRankingMenu(glp, glp.getSelectedGroup(), getSelectedImages(), true);
    	menu.add(rankingMenu);
    }

    // For trash and ordered groups the menu is built but never shown.
    if ( (glp.getGroup() instanceof com.torberel.client.group.TrashGroup) ||
        (glp.getGroup() instanceof com.torberel.client.group.OrderedImageGroup)) {
        return;
    } else {
      menu.show(this, e.getX(), e.getY());
    }

  }

  private void refreshAlbum() {

    // When an album is open, its order information is cleared.
    AlbumPanel o = ImageMain.instance.getAlbumPanel().getAlbum();
      if (o != null) {
        o.setOrderInfo(false, null, null);
      }
  }

  /**
   * Receives callbacks from ImageDropHandler: moveTo while a drag passes over, itemsDropped on
   * drop, and clearContents to remove the marker.
   */
  protected class MyListener implements ImageDropHandler.DnDListener {

    protected MyListener() {
    }

    private boolean isDropAllowed() {
      // Decided by the host's group, not by groupModel; drops into an album group are refused.
      return ! (LightTable.this.host.getGroup() instanceof AlbumGroup);
    }

    public void itemsDropped(ArrayList data, Point point) {

      if (!isDropAllowed()) {
        return;
      }

      ArrayList dnd = data;
      Point isDraggingPoint = point;
      ImageData currentImage = null;
      int dropNum = -1;

      int dragColumn = -1;
      int dragRow = -1;

      int col = LightTable.this.columnAtPoint(isDraggingPoint);
      int row = LightTable.this.rowAtPoint(isDraggingPoint);

      currentImage = (ImageData)tableModel.getValueAt(row, col);

      // dragOrigin is set only by drags started from this table, and only those can be dropped
      // back onto their own cell or the selection.
      if (LightTable.this.dragOrigin != null) {

        dragColumn = LightTable.this.columnAtPoint(LightTable.this.dragOrigin);
        dragRow = LightTable.this.rowAtPoint(LightTable.this.dragOrigin);

        // dropped onto its own cell or onto a selected image: nothing to move
        if ( (dragColumn == col && dragRow == row) ||
            LightTable.this.selectedImages.contains(currentImage)) {
          setDropPoint(null);
          repaint();
          return;
        }
      }

      List theseImages = tableModel.getImages();
      dropNum = theseImages.indexOf(currentImage);
      if (dropNum == -1) {
        dropNum = theseImages.size() - 1;
      }

      //dragging right
      int cellWidth = LightTable.this.getColumnModel().
          getColumn(0).getWidth();
      // The insertion index is the drop cell's flat index, plus one when the point lies in the
      // right half of the cell. With cells 156 wide, x 400 gives 400 % 156 = 88, more than 78, so
      // the images go after that cell.
      int idx = tableModel.toIndex(row, col);
      if (isDraggingPoint.x % cellWidth > (cellWidth / 2)) {
        ++idx;
      }

      if (idx > theseImages.size()) {
        idx = theseImages.size(); //make sure the index is inbounds
      }
      ImageMain.instance.setCursor(new Cursor(Cursor.WAIT_CURSOR));
      LightTable.this.groupModel.dirty = true;
      // The images are moved to sit between the image before idx and the image at idx, with null
      // standing for the start or end of the list.
      LightTable.this.groupModel.moveImages(dnd,
          (idx - 1 >= 0) ? (ImageData) theseImages.get(idx - 1) : null,
          (idx >= theseImages.size()) ? null : (ImageData) theseImages.get(idx));
      // dirty stays raised only for the move itself and is lowered before one explicit
      // notifyListeners call.
      LightTable.this.groupModel.dirty = false;
      LightTable.this.groupModel.notifyListeners();
      ImageMain.instance.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));

      setDropPoint(null);
      repaint();

    }

    /**
     * Updates the marker while dragging; blank cells are ignored, and a group is borrowed from the
     * host's project when none has been set.
     */
    public void moveTo(Point point) {

      if (!isDropAllowed()) {
        return;
      }

      int col = LightTable.this.columnAtPoint(point);
      int row = LightTable.this.rowAtPoint(point);
      ImageData currentImage = (ImageData)tableModel.getValueAt(row, col);

      int cellWidth = LightTable.this.getColumnModel().
          getColumn(0).getWidth();

      List theseImages = tableModel.getImages();
      if (theseImages.indexOf(currentImage) == -1) {
        return;
      } //don't move onto blank spots

      //dragging right
      if (LightTable.this.groupModel == null) {
        LightTable.this.groupModel = ( (GroupPanel) LightTable.this.host).
            getImageMain().getProject().getAllImagesGroup();
      }
      int pos = tableModel.toIndex(row, col);
      if (point.x % cellWidth > (cellWidth / 2)) {
        ++pos;
      }

      // The position is mapped back to a cell, so the marker can wrap to the next row: with 5
      // columns, the right half of row 0 column 4 gives position 5, shown at row 1 column 0.
      int drawRow = tableModel.getRow(pos);
      int drawCol = tableModel.getColumn(pos);
      Point newPoint = new java.awt.Point(drawCol, drawRow);

      Rectangle cellRect = LightTable.this.getCellRect(drawRow, drawCol, true);

      boolean changes = false;

      // A new marker cell always repaints; on the same cell, a point in the top or bottom quarter
      // moves the scroll rectangle half a row up or down so the table scrolls during the drag.
      if (!newPoint.equals(dropPoint)) {
        changes = true;
      } else if (point.y < (cellRect.y + cellRect.height / 4)) {
        cellRect.y -= LightTable.this.gridRowHeight / 2;
        changes = true;

      } else if (point.y > (cellRect.y + 3 * cellRect.height / 4)) {
        cellRect.y += LightTable.this.gridRowHeight / 2;
        changes = true;
      }

      if (changes) {
        LightTable.this.scrollRectToVisible(cellRect);
        setDropPoint(newPoint);
        LightTable.this.repaint();

      }
    }

    public void clearContents() {
      setDropPoint(null);
      repaint();
    }

  }

  /**
   * implement mouse listener for light table
   */
  public class LightTableMouseListener extends MouseAdapter {

    /**
     * True from press to release; the delayed macOS popup check reads it.
     */
    private boolean pressed = false;
    private LightTable table = null;
    private long pressTime = 0L;
    public LightTableMouseListener(LightTable table) {
      super();
      this.table = table;
    }

    /**
     * Opens the popup on the platform trigger (or alt or meta on macOS); otherwise edits
     * selectedImages for a press on an image.
     */
    public void mousePressed(final MouseEvent e) {
      pressed = true;

      if (e.isPopupTrigger() && !SystemPreferences.isMacOs) {
        LightTable.this.showPopupMenu(e);
      } else if (SystemPreferences.isMacOs &&
                 (e.isAltDown() || e.isMetaDown())) {
        LightTable.this.showPopupMenu(e);
      } else {
        int row = LightTable.this.rowAtPoint(e.getPoint());
        int column = LightTable.this.columnAtPoint(e.getPoint());

        Object obj = LightTable.this.getValueAt(row, column);

        if (obj != null) {

          if (e.isShiftDown() && LightTable.this.selectedImages.size() > 0) {
        	List selectedImages = LightTable.this.tableModel.getImages();

            // Shift extends the range spanned by the first and last selected images out to the
            // clicked image. With selected indices 3 to 5, a shift-click on 8 selects 3 to 8 and
            // one on 1 selects 1 to 5; a click inside the span leaves the selection unchanged.
            int lastIndex = selectedImages.indexOf(LightTable.this.selectedImages.get(LightTable.this.selectedImages.size() - 1));
            int firstIndex = selectedImages.indexOf(LightTable.this.selectedImages.get(0));
            int endIndex = Math.max(firstIndex, lastIndex);
            int startIndex = Math.min(firstIndex, lastIndex);
            int currentClickIndex = selectedImages.indexOf(obj);

            if (currentClickIndex < startIndex) {
            	LightTable.this.selectedImages = new ArrayList(selectedImages.subList(currentClickIndex, endIndex + 1));
            } else if (currentClickIndex > endIndex) {
            	LightTable.this.selectedImages = new ArrayList(selectedImages.subList(startIndex, currentClickIndex + 1));
            }

          } else if (e.isControlDown()) {

              // Control toggles the clicked image in or out of the selection.
              if (LightTable.this.isCellSelected(row, column)) {
                  LightTable.this.selectedImages.remove(obj);
              } else if (!LightTable.this.selectedImages.contains(obj)) {
            	  LightTable.this.selectedImages.add(obj);
               }
              pressTime = System.currentTimeMillis();
              // on Mac, a control-click that is still held after a moment opens the popup menu
              if (SystemPreferences.isMacOs && e.isControlDown()) {
                new Thread(new Runnable() {
                  public void run() {
                    try {
                      Thread.sleep(400L);
                    } catch (Exception ex) {
                      System.err.println("COULD NOT SLEEP " + ex);
                    }
                    // Each control-press resets pressTime, so the popup opens only if the button
                    // is still down and at least 400 ms have passed since the latest press.
                    if (pressed && (pressTime + 400L) < System.currentTimeMillis()) {
                      LightTable.this.showPopupMenu(e);
                    }
                  }
                }).start();
              }
            } else if (!LightTable.this.isCellSelected(row, column)) {
            	//this is just a simple single-cell select, so clear it all out
                LightTable.this.selectedImages.clear();
                // A plain press on an already selected image keeps the whole selection so that it
                // can be dragged together; mouseReleased narrows it afterwards.
                if (!LightTable.this.selectedImages.contains(obj)) {
                	LightTable.this.selectedImages.add(obj);
                }
            }
          table.repaint();
        }
      }
    }

    public void mouseReleased(MouseEvent e) {
      pressed = false;

      // Covers platforms that report the popup trigger on release, and only over an image.
      if (e.isPopupTrigger()) {
        int row = LightTable.this.rowAtPoint(e.getPoint());
        int column = LightTable.this.columnAtPoint(e.getPoint());

        Object obj = LightTable.this.getValueAt(row, column);

        if (obj != null) {
          LightTable.this.showPopupMenu(e);
        }
      }

      if (e.isShiftDown() || e.isControlDown() || e.isAltDown() || (SystemPreferences.isMacOs && e.isMetaDown()) || e.isPopupTrigger()) {
    	  //nothing
      } else if (dragging) {
    	  //nothing
      }
      else {
          // A plain release outside a drag collapses the selection to the image under the pointer,
          // or empties it over a blank cell.
          int row = LightTable.this.rowAtPoint(e.getPoint());
          int column = LightTable.this.columnAtPoint(e.getPoint());

          Object obj = LightTable.this.getValueAt(row, column);
          LightTable.this.selectedImages.clear();
          if(obj != null) {
        	  LightTable.this.selectedImages.add(obj);
          }
          table.repaint();
          
      }

    }

    public void mouseClicked(MouseEvent e) {
      // The image opened comes from Swing's selected cell, not from selectedImages.
      if (e.getClickCount() > 1) {
        ImageData img = LightTable.this.getSelectedImage();

        if (img != null) {
          ( (GroupPanel) LightTable.this.host).getImageMain().showImage(img);
        }
      }

    }
  }

  /**
   * A model used to lay out thumbnails in a grid.
   */
  public class MyTableModel extends DefaultTableModel {

    /**
     * Stores the images being displayed.
     */
    protected List images = null;

    /**
     * Stores the columns being used in the grid.
     */
    protected int columns = -1;

    /**
     * Construct a new model for a light table.
     */
    public MyTableModel(List images) {
      super();
      // Stores a reference to the list; a null list gives an empty grid.
      setImages(images);
    }

    /**
     * @param images the new images to be displayed.
     */
    public void setImages(List images) {
      this.images = images;
    }

    /**
     * @return the images being used by this model.
     */
    public List getImages() {
      return images;
    }

    /**
     * A light table cell is never directly editable.
     * @return false
     */
    public boolean isCellEditable(int row, int column) {
      return false;
    }

    /**
     * Given a row and a column, pick a thumbnail to display.
     */
    public Object getValueAt(int row, int column) {
      if (this.images == null) {
        return null;
      }
      // Row-major layout: with 5 columns, row 2 column 3 is index 13. Indices past the end give
      // null for the blank cells that fill the last row.
      int index = (row * this.getColumnCount()) + column;

      if (index < 0) {
        return null;
      }
      return (index < images.size()) ? images.get(index) : null;
    }

    /**
     * Return the class of the column.
     */
    public Class getColumnClass(int column) {
      return imageClass;
    }

    /**
     * Use the size of the scroll pane to figure an appopriate number of columns.
     */
    public int getColumnCount() {
      // The count is the parent's width divided by gridRowHeight, or -1 with no parent. When it
      // differs from the last stored count (after the first call), the Swing-selected cell's flat
      // index is remembered, a new model over the same images is installed on a later event, and
      // that index is selected again under the new count: going from 5 to 4 columns, row 1 column
      // 2 is index 7 and becomes row 1 column 3.
      int col = -1;
      if (LightTable.this.getParent() != null) {
         col =
            (LightTable.this.getParent().getSize().width /
             LightTable.this.gridRowHeight);
      }
      if (this.columns != col && this.columns != -1) {
        int row = LightTable.this.getSelectedRow();
        int column = LightTable.this.getSelectedColumn();
        int newSel = column + (row * this.columns);
        this.columns = col;
        LightTable.this.setModelSafely(
            tableModel = new
            MyTableModel(images), true);
        if (col > 0) {
          selectCell(newSel, col);
        }
      }
      this.columns = col;
      return col;
    }

    /**
     * Perform a transform from x,y coordinates to single index coordinates.
     */
    public int toIndex(int row, int col) {
      // Uses the stored column count, so it agrees with the grid only after getColumnCount has
      // run.
      return (col + (row * this.columns));
    }

    /**
     * Perform the reverse transform from index to coordinates.
     */
    public int getColumn(int pos) {
      return pos % this.columns;
    }

    /**
     * @return the row a given position.
     */
    public int getRow(int pos) {
      return pos / this.columns;
    }

    /**
     * Ensure the user can see a cell.
     */
    public void selectCell(int pos, int col) {
      if (pos < 0) {
        return;
      }
      // col is a column count here, not a column index: position 13 with 5 columns gives row 2,
      // column 3.
      int row = pos / col;
      int column = pos % col;

      LightTable.this.changeSelection(row, column,
          false, false);
      LightTable.this.editCellAt(row, column);
      LightTable.this.requestFocus();

      // Scrolls vertically to bring the cell's row into view.
      LightTable.this.scrollRectToVisible(
          new Rectangle(0,
                        LightTable.this.getRowHeight() * row,
                        0, LightTable.this.getRowHeight()));
    }

    /**
     * Ensure the user can see an index.
     */
    public void selectIndex(int pos) {
      selectCell(pos, this.columns);
    }

    /**
     * Ensure the user can see a cell.
     */
    public void revealImage(ImageData img) {
      if (img == null) {
        return;
      }

      if (images == null) {
        return;
      }

      if (!images.contains(img)) {
        return;
      }
      LightTable.this.selectedImages.clear();
      LightTable.this.selectedImages.add(img);

      int imgIndex = images.indexOf(img);
      // Despite its name, columnCount holds the image's row: index 13 with 5 columns gives row 2.
      int columnCount = imgIndex / columns;

      Rectangle rectToReveal = new Rectangle(10,
                                             LightTable.this.
                                             getRowHeight() * columnCount,
                                             10,
                                             LightTable.this.
                                             getRowHeight());

      LightTable.this.scrollRectToVisible(rectToReveal);
    }


    /**
     * Return a column name.
     */
    public String getColumnName(int column) {
      return "COL!";
    }

    /**
     * @return the number of rows.
     */
    public int getRowCount() {
      if (this.images == null) {
        return 0;
      }

      // Calling getColumnCount here can itself trigger the deferred model swap when the width has
      // changed.
      int count = getColumnCount();
      int s = images.size();
      if (count == 0) {
        return 0;
      }
      // Ceiling division: 13 images in 5 columns give 2 full rows plus 1 partial row, so 3 rows.
      return (s / count) + ( (s % count) != 0 ? 1 : 0);
    }
  }

}
