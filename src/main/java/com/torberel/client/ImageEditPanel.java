/*
 * Builds a Swing panel that edits one image at a time: a toolbar for navigation, zoom, rotation,
 * deletion and ranking, a left column of crop mask, order, service and grouping controls, and a
 * display pane that draws the image under an interactive crop tool. setImage clears cropMask and
 * activeCrop; updateOrderDisplay then picks a mask index, populateCropSetList fills the list, and
 * setCropMask calls resetCropTool, which installs a CropTool or ItemGroup on ImageDisplayPane. The
 * fields image, cropMask and activeCrop are state shared by the listeners and helpers, and
 * ImageDisplayPane.setCropTool also writes cropMask. Crop edits are stored through
 * saveCurrentCropSet, and the pane rescales its image on a background thread, swapping the result
 * in on the event thread.
 */
package com.torberel.client;

import com.torberel.client.album.AlbumBuilderFrame;
import com.torberel.client.group.RankingGroup;
import com.torberel.client.group.ImageGroup;
import com.torberel.ui.ScrollablePanel;
import com.torberel.utils.PrintSize;
import com.torberel.utils.ResourceLoader;
import com.torberel.utils.ImageData;
import com.torberel.utils.SwingUtils;
import com.torberel.utils.ImageUtils;
import com.torberel.utils.order.ProductGroup;
import com.torberel.utils.KeyboardShortcutQueue;
import com.torberel.utils.CropSet;
import com.torberel.utils.SystemPreferences;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.font.FontRenderContext;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.ActionMap;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.ButtonGroup;
import javax.swing.DefaultListCellRenderer;
import javax.swing.ImageIcon;
import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;
import javax.swing.border.EtchedBorder;
import javax.swing.border.LineBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import info.clearthought.layout.TableLayout;

/**
 * Holds the editor state for the current image; the main constructor must run buildCropPanel
 * before updateOrderingLabel and setImage, because those read the cropSetList and crop buttons
 * that buildCropPanel creates.
 */
public class ImageEditPanel extends JPanel {
  /**
   * Image being edited, or null when none is shown; the toolbar and service listeners use it
   * directly, so they expect setImage to have received an image first.
   */
  protected ImageData image = null;
  /**
   * BoundingBoxTool built once by resetCropTool and then reused; a crop type button installs it as
   * the pane's drag handler while cropToggle is selected, and clearDragHandler unselects
   * cropToggle when removing it.
   */
  protected BoundingBoxTool cropHandler = null;
  protected ImageNavigator imageNavigator = null;
  /**
   * Shows one row per entry of getCropList, so row i and getCropList().get(i) name the same mask;
   * built in buildCropTypePanel.
   */
  protected JList cropSetList = null;
  /**
   * Tool built by resetCropTool for cropMask: a plain CropTool, or an ItemGroup when the mask has
   * an attached PrintPackage. It is null after setImage until a mask is selected, and
   * applyCropSize does nothing while it is null.
   */
  protected CropTool activeCrop = null;
  /**
   * Crop set being edited. It is replaced by setCropMask, addCropMask, the fit methods and
   * ImageDisplayPane.setCropTool, and nulled by setImage so a new image never inherits the
   * previous image's mask.
   */
  protected CropSet cropMask = null;
  /**
   * Created on the first save and then reused for every image; its run method is called directly
   * rather than started as a thread.
   */
  private CropSetSave cropSetSaver = null;
  private int displayMode = 1;
  protected double cropScale = 1.0;
  /**
   * Aspect ratio that applyCropSize fits a type 4 mask to, before switching that mask to the
   * image's orientation.
   */
  private double defaultAspect = 1.25;
  /**
   * Maps each size button's ratio, a Double such as 0.6, to its toggle; rebuilt by
   * buildCropControls and read by updateSizeButtons.
   */
  private Map sizeButtonsByRatio = null;
  protected JScrollPane displayScroll = null;
  public ImageProject imageGroup = null;
  /**
   * Last tilt step taken by a rotate button press, -0.01 or 0.01.
   */
  private double rotationAngle = 0;
  /**
   * List last passed to setImages; setPendingImage looks up indices in it.
   */
  protected ArrayList images = null;
  /**
   * Makes showInfoOnce show its note at most once for the lifetime of this panel.
   */
  private boolean orderNoteShown = false;
  /**
   * Non-null while the ranking popup is open; the Ranking button closes it when set and opens it
   * otherwise.
   */
  private JDialog orderMenu = null;
  private JToolBar toolBar = null;
  protected JPanel displayHolder = null;
  /**
   * Set by populateCropSetList when any listed mask has type 2.
   */
  public boolean albumCropPresent = false;
  protected OrderPanel orderPanel = null;
  protected GroupCheckBoxPanel groupingPanel = null;
  protected ImageDisplayPane displayPane = null;
  public ButtonGroup sizeGroup = null;
  private ButtonGroup cropTypeGroup = null;
  protected JTextField angleField = null;
  protected JToggleButton horizontalCropButton;
  protected JToggleButton verticalCropButton;
  protected JToggleButton squareCropButton;
  protected JToggleButton currentCropButton;
  private JToggleButton sepiaButton = new JToggleButton("Sep");
  private JToggleButton bwButton = new JToggleButton("B&W");
  protected JToggleButton previewButton = null;
  private final JButton rotateLeftButton = new JButton(
      ResourceLoader.loadImageIcon("RotateCropSetLeft.gif"));
  private final JButton rotateRightButton =
      new JButton(ResourceLoader.loadImageIcon("RotateCropSetRight.gif"));
  private final String headerText = "<html><font size=+1><b>Ordering";
  private final JLabel orderingLabel = new JLabel();
  /**
   * Raised around programmatic cropSetList changes so the list's selection listener does not run
   * selectCropSetAt a second time.
   */
  public boolean ignoreListEvents = false;
  private JButton removeCropButton = null;
  protected JButton editorButton = null;
  protected JToggleButton cropToggle;
  /**
   * Same object as this, kept for use as a dialog parent.
   */
  public ImageEditPanel selfPanel = null;
  protected ImageMain mainWindow = null;
  /**
   * Quantity panel for the current image, replaced by setImage for each non-null image and
   * refreshed on every display pane paint.
   */
  private OrderPanel3 orderQtyPanel = null;
  private JScrollPane imageScroll = null;
  private boolean locked = false;
  protected Border buttonBorder = null;
  protected JPanel cropPanel = null;
  private JPanel serviceSlot = null;
  private JScrollPane orderListPane = null;
  /**
   * Raised while the product group combo is set back to the current order type, so its
   * ItemListener skips that change.
   */
  private boolean selectionGuard = false;
  /**
   * Index in images to show once setImages receives the next list, or -1 for none; set just before
   * an image is removed.
   */
  protected int pendingIndex = -1;
  private JButton servicesButton = null;
  private boolean rotating = false;

  /**
   * Builds no components; every method that touches the panes or buttons needs the constructor
   * taking ImageMain.
   */
  public ImageEditPanel() {
  }

  /**
   * Starts with no image, so the setImage(null) call at the end of the main constructor leaves the
   * display empty.
   */
  public ImageEditPanel(ImageMain mlab) {
    this(null, mlab);
  }

  /**
   * Called on the event thread once the loader thread finishes, and redraws only when the loaded
   * image is still the one shown.
   * image must be non-null here.
   */
  protected void refreshIfCurrent(ImageData result) {
    // The field may already hold another image by the time the loader finishes; only when it still
    // equals the loaded one is setImage rerun to rebuild the view from the attached data.
    if (image.equals(result)) {
      setImage(result);
      displayHolder.repaint();
    }
  }

  // The loader thread below has this called again later on the event thread; one call runs at a
  // time, so neither finds the mask cleared under it.
  public synchronized void setImage(Object object) {
    // The wait cursor stays until the end of this method, where the default cursor is restored.
    mainWindow.setCursor(new Cursor(Cursor.WAIT_CURSOR));
    // An image that is not in the navigator's current list makes the navigator switch to every
    // image of the project, so next and previous can reach it.
    if (object != null && imageNavigator.getImages() != null) {
      if (!imageNavigator.getImages().contains(object)) {
        imageNavigator.setImages(imageGroup.getAllImages());
      }
      //make sure everything is enabled.
      if (!isEnabled()) {
        displayPane.displayEnabled = true;
        SwingUtils.setEnabledRecursive(this, true);
      }
    }
    // Drops any drag handler and reattaches the crop tool before the image changes, so a bounding
    // box drag does not carry over to the new image.
    displayPane.clearDragHandler();
    image = (ImageData) object;
    if (image != null) {
      // When the import queue still holds this image, it is marked dirty and a new thread calls
      // attachToContext off the event thread, then queues refreshIfCurrent on the event thread.
      // The lock on the image is held only while that thread is started.
      synchronized (image) {
        if (imageGroup != null && imageGroup.getImportQueue() != null &&
            imageGroup.getImportQueue().isPending(image)) {
          image.markDirty();
          // Final copy for the thread, since the image field can change before the thread
          // finishes.
          final ImageData loading = image;
          new Thread() {
            public void run() {
              loading.attachToContext();
              SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                  refreshIfCurrent(loading);
                }
              });
            }
          }.start();
        }
      }
    }
    orderPanel.setPicture(image);
    groupingPanel.setSelectedImage(image);
    imageNavigator.setCurrentImage(image);
    // The previous image's quantity panel is removed; for a null image the viewport stays empty.
    imageScroll.getViewport().removeAll();
    if (image != null) {
      orderQtyPanel = new OrderPanel3(this, image, imageGroup);
      // Seeds the new quantity panel with the order panel's current order.
      orderQtyPanel.onOrderChanged(orderPanel.order);
      imageScroll.getViewport().add(orderQtyPanel);
      imageScroll.getViewport().invalidate();
      imageScroll.getViewport().validate();
    }
    // Cleared before updateOrderDisplay so the mask is chosen afresh for this image: with cropMask
    // null, an image without crop sets gets a new mask from addCropMask shaped by its own
    // orientation, instead of copying the previous image's rect, rotation and type.
    cropMask = null;
    activeCrop = null;
    updateServiceState();
    updateOrderDisplay();
    displayPane.updateSize();
    // Templates cannot be opened in the external editor or tilted; a null image leaves the three
    // buttons as they were.
    if (object != null) {
      //Show/Hide buttons based on image template status.
      if (((ImageData) object).isTemplate()) {
        editorButton.setEnabled(false);
        rotateLeftButton.setEnabled(false);
        rotateRightButton.setEnabled(false);
      }
      else {
        editorButton.setEnabled(true);
        rotateLeftButton.setEnabled(true);
        rotateRightButton.setEnabled(true);
      }
    }
    toolBar.invalidate();
    toolBar.validate();
    toolBar.repaint();
    mainWindow.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
    // updateOrderDisplay normally sets activeCrop again, so the new tool is told that its
    // rectangle changed.
    if (activeCrop != null) {
      activeCrop.onRectChanged();
    }
  }

  public void setImages(ArrayList images) {
    // ArrayList.equals compares element by element, so a list holding the same images in the same
    // order is a no-op even when it is a different object.
    if (images != null && images.equals(imageNavigator.getImages())) {
      return;
    }
    this.images = images;
    imageNavigator.setImages(images);
    if (images != null && images.size() > 0) {
      if (!isEnabled()) {
        SwingUtils.setEnabledRecursive(this, true);
      }
      // pendingIndex comes from setPendingImage before a removal and is clamped into range:
      // removing the last of ten images, index 9, shows index 8 of the nine left. It is reset to
      // -1 afterwards.
      if (pendingIndex != -1) {
        int use = pendingIndex;
        if (use >= images.size()) {
          use = images.size() - 1;
        }
        if (use < 0) {
          use = 0;
        }
        setImage(images.get(use));
        pendingIndex = -1;
      }
      else {
        setImage(images.get(0));
      }
      displayPane.displayEnabled = true;
    }
    else {
      displayPane.displayEnabled = false;
      setEnabledRecursive(this, false);
      SwingUtils.setEnabledRecursive(orderPanel, false);
      repaint();
    }
  }

  /**
   * Sets every component under container depth first, then container itself. The children of
   * orderPanel and orderListPane are skipped, though those two components still get setEnabled;
   * containers without children are set but not walked.
   */
  public void setEnabledRecursive(Container container, boolean enable) {
    Component[] comps = container.getComponents();
    for (int i = 0; i < comps.length; i++) {
      if (comps[i] instanceof Container &&
          ( (Container) comps[i]).getComponentCount() != 0 &&
          comps[i] != orderPanel &&
          comps[i] != orderListPane) {
        setEnabledRecursive( (Container) comps[i], enable);
      }
      comps[i].setEnabled(enable);
    }
    container.setEnabled(enable);
  }

  /**
   * Maps currentCropButton to a crop type: 2 for the vertical button, 3 for the square button, 1
   * for any other non-null button and -1 when it is null.
   */
  public int getCropTypeIndex() {
    int mode = -1;
    if (currentCropButton != null) {
      mode = 1;
      if (currentCropButton == verticalCropButton) {
        mode = 2;
      }
      else if (currentCropButton == squareCropButton) {
        mode = 3;
      }
    }
    return mode;
  }

  /**
   * Reads the toggles' selection instead: 1, 2 or 3 for horizontal, vertical or square, checked in
   * that order, and -1 when none is selected.
   */
  public int getSelectedCropType() {
    int mode = -1;
    if (horizontalCropButton.isSelected()) {
      mode = 1;
    }
    else if (verticalCropButton.isSelected()) {
      mode = 2;
    }
    else if (squareCropButton.isSelected()) {
      mode = 3;
    }
    return mode;
  }

  public ArrayList getImages() {
    return images;
  }

  /**
   * The order panel and product group combo are set up before the null check, so a null group
   * still resets them and then clears the image.
   */
  public void setImageGroup(final ImageProject group) {
    imageGroup = group;
    orderPanel.setOrderWithType(group, ProductGroup.getShowAll());
    buildGroupCombo();
    groupingPanel.setImageGroup(group);
    if (imageGroup == null) {
      setImage(null);
      return;
    }
    // Each call adds a listener that refreshes the grouping panel when the project's groups change
    // and reselects the current image there.
    imageGroup.addGroupListChangedListener(new ImageProject.ImageGroupListChanged() {
      public void onProjectChanged(ImageProject group) {
        if (groupingPanel != null) {
          groupingPanel.setImageGroup(group);
          if (image != null) {
            groupingPanel.setSelectedImage(image);
          }
        }
      }
    });
  }

  /**
   * Builds the UI in order: the display pane and navigator first, because toolbar listeners use
   * them; then the toolbar, the left column table and the display holder; then setImage; and
   * addEditorListeners last so it reaches every component built here.
   */
  public ImageEditPanel(Object object, ImageMain mainWindow) {
    this.mainWindow = mainWindow;
    displayPane = new ImageDisplayPane();
    setLayout(new BorderLayout());
    imageNavigator = new ImageNavigator();
    selfPanel = this;
    // Toolbar that, in the third edition, paints over its left strut the large icon and name of
    // the first ranking that contains the current image.
    toolBar = new JToolBar() {
      public void paintComponent(Graphics g) {
        super.paintComponent(g);
        if (!ImageMain.isThirdEdition ||
            imageGroup == null ||
            image == null) {
          return;
        }
        for (Iterator i = imageGroup.getRankings().iterator(); i.hasNext(); ) {
          RankingGroup ranking = (RankingGroup) i.next();
          if (ranking.containsImage(image)) {
            ImageIcon icon = ranking.getLargeIcon();
            if (icon != null) {
              g.drawImage(icon.getImage(), 50, 3, null);
            }
            String rank = ranking.getDisplayName();
            if (rank != null) {
              FontRenderContext frc =
                  new FontRenderContext(null, false, false);
              // Centres the name on x = 95: a name 40 pixels wide starts at x = 75, with its
              // baseline at y = 20.
              g.drawString(rank,
                           (int) (95 -
                           (getFont().createGlyphVector(frc, rank)).
                                  getVisualBounds().getWidth() / 2),
                           20);
            }
            // Only the first matching ranking is drawn.
            break;
          }
        }
      }
    };
    SwingReflectionHelper.setFocusable(toolBar, false);
    // Strut widths: lw reserves the area the ranking icon and name are painted into, and the
    // second strut is lo - lw minus the rank button's width, which is still 0 because the button
    // has not been laid out yet, giving 100 pixels.
    int lo = 225, lw = 125;
    toolBar.add(Box.createHorizontalStrut(lw), 0);
    JButton rankButton = new JButton("Ranking");

    // Without the third edition the Ranking button is created but neither wired nor added.
    if (ImageMain.isThirdEdition) {
      rankButton.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent e) {
          if (orderMenu == null) {
            showOrderMenu((Component) e.getSource());
          }
          else {
            hideOrderMenu();
          }
        }
      });
      Border bs = BorderFactory.createLineBorder(Color.black);
      toolBar.add(rankButton);
    }
    toolBar.add(Box.createHorizontalStrut(lo - lw - rankButton.getWidth()));
    SwingReflectionHelper.setFocusable(imageNavigator.previousButton, false);
    toolBar.add(imageNavigator.previousButton);
    toolBar.addSeparator();
    SwingReflectionHelper.setFocusable(imageNavigator.nextButton, false);
    toolBar.add(imageNavigator.nextButton);
    toolBar.addSeparator();
    String[] displayText = {
        "Zoom To Fit", "50%", "100%", "200%", "400%"};
    final JComboBox modeBox = new JComboBox(displayText);
    // Maps the choice to a zoom factor; -1 makes updateSize fit the image to the display holder
    // instead of scaling the low resolution size.
    modeBox.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        String mode = (String) modeBox.getSelectedItem();
        if ("Zoom To Fit".equals(mode)) {
          displayPane.setZoom( -1);
        }
        else if ("50%".equals(mode)) {
          displayPane.setZoom(.5f);
        }
        else if ("100%".equals(mode)) {
          displayPane.setZoom(1f);
        }
        else if ("200%".equals(mode)) {
          displayPane.setZoom(2f);
        }
        else if ("400%".equals(mode)) {
          displayPane.setZoom(4f);
        }
      }
    });
    modeBox.setToolTipText("Image display size");
    // Combo width depends on platform and Java version and is fixed by equal minimum and maximum
    // sizes.
    int width = 110;
    if (SystemPreferences.isMacOs) {
      if (SystemPreferences.isJava13) {
        width = 112;
      }
      else {
        width = 120;
      }
    }
    modeBox.setMaximumSize(new Dimension(width, 30));
    modeBox.setMinimumSize(new Dimension(width, 30));
    SwingReflectionHelper.setFocusable(modeBox, false);
    toolBar.add(modeBox);
    toolBar.addSeparator();
    String editorFileName = "Editor.gif";
    if (SystemPreferences.isMacOs) {
      editorFileName = "Editor_mac.gif";
    }
    editorButton = new JButton(ResourceLoader.loadImageIcon(editorFileName));
    editorButton.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        new ExternalEditorPanel(ImageMain.instance, image);
      }
    });
    editorButton.setToolTipText("Open Image In External Editor");
    toolBar.add(editorButton);
    toolBar.addSeparator(new Dimension(7, 1));
    JButton undoButton = new JButton(ResourceLoader.loadImageIcon(
        "Undo16.gif"));
    // Rotates the image itself counterclockwise, then rebuilds what depends on its shape: a new
    // crop tool, the pane size, navigator info, order fields, size buttons, the stored crop set
    // and the crop type buttons.
    undoButton.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent evt) {
        image.rotateCounterClockwise();
        resetCropTool();
        displayPane.updateSize();
        repaint();
        imageNavigator.updateInfo();
        orderPanel.updateFields();
        updateSizeButtons();
        saveCurrentCropSet();
        updateCropTypeButtons();
      }
    });
    SwingReflectionHelper.setFocusable(undoButton, false);
    undoButton.setToolTipText("Rotate image left");
    toolBar.add(undoButton);
    JButton redoButton = new JButton(ResourceLoader.loadImageIcon(
        "Redo16.gif"));
    // Same sequence as the left rotation, turning the image clockwise.
    redoButton.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent evt) {
        image.rotateClockwise();
        resetCropTool();
        displayPane.updateSize();
        repaint();
        imageNavigator.updateInfo();
        orderPanel.updateFields();
        updateSizeButtons();
        saveCurrentCropSet();
        updateCropTypeButtons();
      }
    });
    SwingReflectionHelper.setFocusable(redoButton, false);
    redoButton.setToolTipText("Rotate image right");
    toolBar.add(redoButton);
    toolBar.addSeparator(new Dimension(7, 1));
    JButton deleteButton =
        new JButton(ResourceLoader.loadImageIcon("Remove16.gif"));

    deleteButton.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent ae) {
        // Removal is refused while the current group is read only, which the message describes as
        // the trash group.
        if (!imageGroup.getCurrentGroup().isReadOnly()) {
          removeCurrentImage();
          displayPane.repaint();
        }
        else {
          JOptionPane.showMessageDialog(mainWindow,
                                        "<html>This image has already been deleted.<p>You are currently in the trash group.<p>Pressing the trash button while in<p>the trash group will produce no<p>change.</html>",
                                        "Image already deleted",
                                        JOptionPane.INFORMATION_MESSAGE);
        }
      }
    });
    deleteButton.setToolTipText("Move image to trash group");
    SwingReflectionHelper.setFocusable(deleteButton, false);
    toolBar.add(deleteButton);
    toolBar.addSeparator(new Dimension(7, 3));
    buttonBorder = null;

    JButton compareButton = new JButton("Compare");
    compareButton.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        // Compares the current image with the next one in the navigator's list, or shows it alone
        // when it is the last; if the image is not in the list, indexOf gives -1 and it is paired
        // with the first entry.
        ArrayList list = imageNavigator.getImages();
        int index = list.indexOf(image);
        if (index + 1 < list.size()) {
          ImageData pair[] = {
              image, (ImageData) list.get(index + 1)};
          ImageCompareView m_frameA = new ImageCompareView(pair,
              imageGroup.getCurrentGroup());
        }
        else {
          ImageData pair[] = {
              image};
          ImageCompareView m_frameA = new ImageCompareView(pair,
              imageGroup.getCurrentGroup());
        }
      }
    });
    compareButton.setSize(40, 20);
    compareButton.setToolTipText("Compare images full screen");
    if (buttonBorder != null) {
      compareButton.setBorder(buttonBorder);
    }
    SwingReflectionHelper.setFocusable(compareButton, false);
    toolBar.add(compareButton);

    toolBar.addSeparator(new Dimension(7, 3));
    imageNavigator.imageSelector.setPreferredSize(new Dimension(25, 25));
    imageNavigator.imageSelector.setMinimumSize(new Dimension(55, 20));
    SwingReflectionHelper.setFocusable(imageNavigator.imageSelector, false);
    SwingReflectionHelper.setFocusable(imageNavigator.infoButton, false);
    toolBar.add(imageNavigator.infoButton);
    toolBar.addSeparator(new Dimension(2, 1));
    toolBar.add(imageNavigator.imageSelector);
    imageNavigator.imageSelector.setMaximumSize(new Dimension(450, 25));
    toolBar.add(Box.createHorizontalStrut(10));
    toolBar.setFloatable(false);
    add(toolBar, BorderLayout.NORTH);
    // Columns: 10 margin, 202 for the controls, 0, a 10 gap, then the display filling the rest.
    // Rows used below: 1 crop panel, 3 to 4 product group slot, 5 order list (fill), 6 service bar
    // (21), 7 quantity strip (100), 8 grouping label (25), 9 grouping panel (0.3 of the height).
    double[][] layout = new double[][] {
        {
        10, 202, 0, 10, TableLayout.FILL}
        ,
        {
        5, TableLayout.PREFERRED, 0, 5, 20, TableLayout.FILL, 21, 100, 25, .3, 1}
    };
    TableLayout c = new TableLayout(layout);
    JPanel edit = new JPanel(c);

    cropPanel = new JPanel();
    // Creates cropSetList and the crop buttons, which updateOrderingLabel and setImage read, so it
    // has to run before them.
    buildCropPanel();
    edit.add(cropPanel, "1,1");

    orderPanel = new OrderPanel(this);
    updateOrderingLabel();
    double[][] oLayout = new double[][] {
        {
        TableLayout.FILL}, {
        TableLayout.FILL}
    };
    // Filled by buildGroupCombo with either a product group combo or the Ordering label.
    serviceSlot = new JPanel(new TableLayout(oLayout));
    edit.add(serviceSlot, "1,3,1,4");

    servicesButton = new JButton(" Services ");
    servicesButton.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent evt) {
        // Services need at least one ordered print of this image in the current order.
        if (!imageGroup.getCurrentOrder().hasSelection(image)) {
          SwingUtils.showMessageLater(mainWindow,
              "<html>Please place an order for a print (quantity greater than <p>0 for a print size) before you specify lab services for <p>this image.",
                                      "Place order first!",
                                      JOptionPane.INFORMATION_MESSAGE);
          return;
        }
        // For the lab whose id is "6", a template image whose original file has a sibling named
        // "jt" is refused with a message.
        if ("6"
            .equals(mainWindow.getLab().getLabId()) &&
            image.isTemplate() &&
            (new File(image.getOriginalFile().getParentFile(), "jt")).
            exists()) {
          SwingUtils.showMessageLater(mainWindow,
              "<html>Services for the Image Gallery Product are <p>already defined.",
                                      "Services already defined",
                                      JOptionPane.WARNING_MESSAGE);
          return;
        }
        // The lab's order window receives the image, the current crop mask and the current order.
        imageGroup.getLab().showOrderWindow(mainWindow, image, cropMask,
                                         imageGroup.getCurrentOrder());
      }
    });
    servicesButton.setToolTipText("Show lab image services");

    // B&W toggle. In this panel the mask's resolutionChecked flag records B&W and its locked flag
    // records sepia, as updateServiceState shows. The print sizes ordered for this image and mask
    // are collected and the service is ordered or withdrawn for them; check is always true, so
    // each service call runs.
    bwButton.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        boolean check = true;
        ArrayList qtys;
        qtys = imageGroup.getCurrentOrder().getCropSetQuantities(image,
            cropMask);
        ArrayList sizes = new ArrayList();
        for (Iterator i = qtys.iterator(); i.hasNext(); ) {
          sizes.add( ( (ImageOrder.Qty) i.next()).size);
        }
        // Turning B&W on first withdraws sepia and clears its flag, so both effects are never on
        // together, then sets the B&W flag and orders B&W; turning it off clears the flag and
        // withdraws the order.
        if (bwButton.isSelected()) {
          if (cropMask.isLocked()) {
            if (check) {
              imageGroup.getLab().applySepiaService(image, cropMask, sizes,
                                                imageGroup.getCurrentOrder(),
                                                false);
            }
            cropMask.setLocked(false);
          }
          sepiaButton.setSelected(false);
          cropMask.setResolutionChecked(true);
          if (check) {
            imageGroup.getLab().applyBwService(image, cropMask, sizes,
                                            imageGroup.getCurrentOrder(), true);
          }
        }
        else {
          cropMask.setResolutionChecked(false);
          if (check) {
            imageGroup.getLab().applyBwService(image, cropMask, sizes,
                                            imageGroup.getCurrentOrder(),
                                            false);
          }
        }
        // Both flags change which image the pane shows, so it is resized and rescaled; then the
        // mask's storage key, the quantity panel and the Services border are refreshed.
        mainWindow.setCursor(new Cursor(Cursor.WAIT_CURSOR));
        displayPane.updateSize();
        displayPane.repaint();
        mainWindow.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
        cropMask.setStorageKey(image.getStorageKey());
        getQtyPanel().refresh();
        updateServiceState();
        showInfoOnce();
      }
    });
    // Sepia toggle, the mirror of B&W: turning it on withdraws B&W and clears resolutionChecked
    // first, then sets the locked flag and orders sepia for the ordered sizes; turning it off
    // clears the flag and withdraws the order.
    sepiaButton.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        boolean check = true;
        ArrayList qtys;
        qtys = imageGroup.getCurrentOrder().getCropSetQuantities(image,
            cropMask);
        ArrayList sizes = new ArrayList();
        for (Iterator i = qtys.iterator(); i.hasNext(); ) {
          sizes.add( ( (ImageOrder.Qty) i.next()).size);
        }
        if (sepiaButton.isSelected()) {
          if (cropMask.isResolutionChecked()) {
            if (check) {
              imageGroup.getLab().applyBwService(image, cropMask, sizes,
                                              imageGroup.getCurrentOrder(),
                                              false);
            }
            cropMask.setResolutionChecked(false);
          }
          cropMask.setLocked(true);
          bwButton.setSelected(false);
          if (check) {
            imageGroup.getLab().applySepiaService(image, cropMask, sizes,
                                              imageGroup.getCurrentOrder(),
                                              true);
          }
        }
        else {
          cropMask.setLocked(false);
          if (check) {
            imageGroup.getLab().applySepiaService(image, cropMask, sizes,
                                              imageGroup.getCurrentOrder(),
                                              false);
          }
        }
        mainWindow.setCursor(new Cursor(Cursor.WAIT_CURSOR));
        displayPane.updateSize();
        displayPane.repaint();
        mainWindow.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
        cropMask.setStorageKey(image.getStorageKey());
        getQtyPanel().refresh();
        updateServiceState();
        showInfoOnce();
      }
    });
    if (buttonBorder != null) {
      servicesButton.setBorder(buttonBorder);
      bwButton.setBorder(buttonBorder);
      sepiaButton.setBorder(buttonBorder);
    }
    JToolBar serviceBar = new JToolBar();
    serviceBar.add(Box.createHorizontalGlue());
    serviceBar.add(servicesButton);
    serviceBar.add(Box.createHorizontalGlue());

    serviceBar.add(bwButton);
    serviceBar.add(sepiaButton);
    serviceBar.add(Box.createHorizontalGlue());
    serviceBar.setFloatable(false);
    edit.add(serviceBar, "1,6,2,6");
    // Order list scroll pane; setEnabledRecursive leaves its contents alone.
    orderListPane = orderPanel.createScrollPane();
    edit.add(orderListPane, "1,5,2,5");
    imageScroll = new JScrollPane();
    // The quantity strip scrolls sideways only, so it stays within its 100 pixel row.
    imageScroll.setHorizontalScrollBarPolicy(JScrollPane.
                                             HORIZONTAL_SCROLLBAR_ALWAYS);
    imageScroll.setVerticalScrollBarPolicy(JScrollPane.
                                           VERTICAL_SCROLLBAR_NEVER);
    edit.add(imageScroll, "1,7,2,7");
    groupingPanel = new GroupCheckBoxPanel(this);
    JLabel groupLabel = new JLabel("<html><font size=+1><b>Grouping");
    edit.add(groupLabel, "1,8,l,b");
    edit.add(groupingPanel, "1,9,2,9");
    // MyPanel centres the display scroll in a single cell, and updateSize sizes the pane from this
    // holder.
    displayHolder = new MyPanel();
    displayScroll = new JScrollPane(displayPane);
    displayHolder.add(displayScroll, "0,0,C,C");
    edit.add(displayHolder, "4,0,4,9");

    add(edit, BorderLayout.CENTER);
    setImage(object);
    addEditorListeners(this);
  }

  /**
   * With more than one product group the slot shows a combo, otherwise the Ordering label.
   */
  private void buildGroupCombo() {
    serviceSlot.removeAll();
    ArrayList groups = mainWindow.getLab().getProductGroups();
    if (groups.size() > 1) {
      final JComboBox combo = new JComboBox(groups.toArray());
      combo.addItemListener(new ItemListener() {
        public void itemStateChanged(ItemEvent iie) {
          // Ignores the change caused below when the selection is set back.
          if (selectionGuard) {
            return;
          }
          ProductGroup group = (ProductGroup) iie.getItem();
          // A group exclusive to the current order type's name that finds conflicts in the project
          // is refused: the combo returns to the current type under selectionGuard and the
          // conflicts are shown. Otherwise the order panel switches to the chosen group.
          if (group.isExclusiveTo(orderPanel.getOrderType().getName())) {
            ArrayList conflicts = group.findConflicts(orderPanel.getOrderType(),
                imageGroup);
            if (conflicts.size() > 0) {
              selectionGuard = true;
              ( (JComboBox) iie.getSource()).setSelectedItem(orderPanel.
                  getOrderType());
              selectionGuard = false;
              group.showConflictDialog( (JComboBox) iie.getSource(),
                                       conflicts);
              return;
            }
          }
          orderPanel.setOrderType(group);
        }
      });
      // The order panel starts with the combo's initially selected group.
      orderPanel.setOrderType( (ProductGroup) combo.getSelectedItem());
      serviceSlot.add(combo, "0,0");
    }
    else {
      serviceSlot.add(orderingLabel, "0,0");
    }
  }

  public void refreshOrderColumns() {
    orderPanel.updateColumns();
  }

  /**
   * Rebuilds the crop area from scratch for the old or new style preference; the old style adds a
   * heading, a separate preview button and the mask list, while the new style places the preview
   * button inside the controls.
   */
  public void buildCropPanel() {
    cropPanel.removeAll();
    double[][] layout = (double[][]) null;
    if (SystemPreferences.getUseOldStyleCropSettings()) {
      layout = new double[][] {
          {
          0, 184, 18}
          , {
          5, 20, 180}
     };
    }
    else {
      layout = new double[][] {
          {
          10, 202, 0, 10, .99999}
          ,
          {
          5, TableLayout.PREFERRED, 0}
      };
    }
    JPanel cropSettings = new JPanel(new TableLayout(layout));
    if (SystemPreferences.getUseOldStyleCropSettings()) {
      cropSettings.add(new JLabel("<html><font size=+1><b>Cropping"),
                       "1,0,1,1");
    }
    previewButton = new JToggleButton(ResourceLoader.loadImageIcon(
        "Cut16.gif"));
    // Switches the pane between the clipped preview and the full image with the crop outline.
    previewButton.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        if (displayPane != null) {
          displayPane.setClipped(previewButton.isSelected());
          displayPane.repaint();
        }
      }
    });
    previewButton.setMinimumSize(new Dimension(18, 20));
    previewButton.setToolTipText("Preview Crop");
    SwingReflectionHelper.setFocusable(previewButton, false);
    if (SystemPreferences.getUseOldStyleCropSettings()) {
      cropSettings.add(previewButton, "2,1");
      cropSettings.add(buildCropControls(null), "1,2,2,2");
    }
    else {
      cropSettings.add(buildCropControls(previewButton), "1,1");
    }
    cropPanel.add(cropSettings);
  }

  public OrderPanel getOrderPanel() {
    return orderPanel;
  }

  public ImageNavigator getImageNavigator() {
    return imageNavigator;
  }

  public void setLocked(boolean locked) {
    this.locked = locked;
  }

  public boolean isLocked() {
    return locked;
  }

  /**
   * Shows the B&W and sepia ordering note once while the preference allows it; ticking the
   * checkbox turns the preference off and saves settings.
   */
  private void showInfoOnce() {
    if (!orderNoteShown) {
      if (SystemPreferences.getShowBwOrderingWarning()) {
        orderNoteShown = true;
        String note = "<html>Please Note: Selecting either the B&W or Sepia button <p>will also automatically order the service for you. <p><p>Unselecting one of the buttons will turn off the preview <p>and remove the order for you.";
        String[] ok = {
            "OK"};
        Object[] result = SwingUtils.showOptionDialogWithCheckbox(bwButton,
            note,
            "Will Preview and Order",
            0,
            1, null, ok, ok[0],
            "Don't show this message again");
        if ("true".equalsIgnoreCase( (result[1]).toString())) {
          SystemPreferences.setShowBwOrderingWarning(false);
          SystemPreferences.saveSettings();
        }
      }
    }
  }

  /**
   * Records the removed image's position so setImages can show the image that takes its index when
   * the new list arrives, then hands the image to imageGroup.getImageThread.
   */
  protected void removeCurrentImage() {
    setPendingImage(image);
    imageGroup.getImageThread(image);
  }

  /**
   * indexOf gives -1 for an image not in images, which setImages treats as no pending choice,
   * showing the first image.
   */
  public void setPendingImage(ImageData image) {
    pendingIndex = images.indexOf(image);
  }

  /**
   * Colours the Services button and syncs the B&W and sepia toggles to the current mask; returns
   * without changes when there is no group, order or image.
   */
  public void updateServiceState() {
    if (imageGroup == null) {
      return;
    }
    if (imageGroup.getCurrentOrder() == null) {
      return;
    }
    if (image == null) {
      return;
    }
    boolean marked = false;
    // Services are looked up at image level by storage key; when there are none (null or empty)
    // and a mask exists, the crop-level key, storage key plus crop set id, is tried and a crop
    // service containing that id is checked. Nothing found or an empty string gives the grey 1
    // pixel border; any non-empty result, or a crop service alone, gives the blue 2 pixel border.
    String values = imageGroup.getCurrentOrder().getImageServices(image.
        getStorageKey());
    boolean cropService = false;
    if ( (values == null  && cropMask != null) ||
        ("").equals(values)  && cropMask != null) {
      values = imageGroup.getCurrentOrder()
          .getImageServices(image.getStorageKey() + cropMask.getCropSetId());
      cropService = imageGroup.getCurrentOrder()
          .hasCropServiceContaining(image.getStorageKey(),
                                    String.valueOf(cropMask.getCropSetId()));
    }
    if (values == null && !cropService) {
      marked = true;
    }
    else {
      if (servicesButton != null && !("").equals(values)) {
        servicesButton.setBorder(new LineBorder(Color.blue, 2, false));
      }
      else {
        marked = true;
      }
    }
    if (marked) {
      if (servicesButton != null) {
        servicesButton.setBorder(new LineBorder(Color.gray, 1, false));
      }
    }
    // Sepia follows the locked flag and B&W the resolutionChecked flag.
    if (cropMask != null) {
      if (cropMask.isLocked()) {
        sepiaButton.setSelected(true);
      }
      else {
        sepiaButton.setSelected(false);
      }
      if (cropMask.isResolutionChecked()) {
        bwButton.setSelected(true);
      }
      else {
        bwButton.setSelected(false);
      }
    }
  }

  /**
   * Binds keys on the main window's shared input and action maps. The tab index is captured now,
   * so this must run after the panel is in the tabbed pane; each action then fires only while this
   * tab is selected and the main window is active and focused.
   */
  public void registerKeyboardShortcuts() {
    final JTabbedPane tab = ImageMain.instance.getTabbedPane();
    final int index = tab.indexOfComponent(this);
    final ImageMain main = ImageMain.instance;
    // Image navigation also stays off while an order field has focus, leaving the arrow keys to
    // the text field.
    AbstractAction goBack = new AbstractAction() {
      public void actionPerformed(ActionEvent e) {
        if (tab.getSelectedIndex() == index &&
            SwingReflectionHelper.isWindowActive((Window) main) &&
            SwingReflectionHelper.isWindowFocused(main) &&
            !orderPanel.hasFieldFocus()) {
          imageNavigator.moveBy( -1);
        }
      }
    };
    AbstractAction nextImage = new AbstractAction() {
      public void actionPerformed(ActionEvent e) {
        if (tab.getSelectedIndex() == index &&
            SwingReflectionHelper.isWindowActive((Window) main) &&
            SwingReflectionHelper.isWindowFocused(main) &&
            !orderPanel.hasFieldFocus()) {
          imageNavigator.moveBy(1);
        }
      }
    };
    // F6 opens the external editor, skipped when there is no image or it is a template.
    AbstractAction openEditor = new AbstractAction() {
      public void actionPerformed(ActionEvent e) {
        if (tab.getSelectedIndex() == index &&
            SwingReflectionHelper.isWindowActive((Window) main) &&
            SwingReflectionHelper.isWindowFocused(main)) {
          if (image == null || image.isTemplate()) {
            return;
          }
          new ExternalEditorPanel(main, image);
        }
      }
    };
    // F11 toggles the clipped preview and keeps previewButton in step.
    AbstractAction toggleCrop = new AbstractAction() {
      public void actionPerformed(ActionEvent ae) {
        if (displayPane != null &&
            tab.getSelectedIndex() == index &&
            SwingReflectionHelper.isWindowActive((Window) main) &&
            SwingReflectionHelper.isWindowFocused(main)) {
          if (displayPane.isClipped()) {
            displayPane.setClipped(false);
            previewButton.setSelected(false);
            displayPane.repaint();
          }
          else {
            previewButton.setSelected(true);
            displayPane.setClipped(true);
          }
        }
      }
    };
    // Ctrl+F and Ctrl+G search in this panel, or in the light table when that tab is selected.
    AbstractAction findImage = new AbstractAction() {
      public void actionPerformed(ActionEvent e) {
        if (displayPane != null &&
            SwingReflectionHelper.isWindowActive((Window) main) &&
            SwingReflectionHelper.isWindowFocused(main)) {
          if (tab.getSelectedIndex() == index) {
            findImage();
          }
          else if (tab.getSelectedComponent().equals(main.
              getLightTablePanel())) {
            main.getLightTablePanel().findImage();
          }
        }
      }
    };
    InputMap inputMap = KeyboardShortcutQueue.getInstance().getInputMap(ImageMain.instance);
    inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_F6, 0), "F6");
    inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_F11, 0), "F11");
    // Arrow and page keys are left unbound in the production studio.
    if (!ImageMain.isProductionStudio) {
      inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_RIGHT, 0), "RIGHT");
      inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_LEFT, 0), "LEFT");
      inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_PAGE_UP, 0), "PAGE_UP");
      inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_PAGE_DOWN, 0), "PAGE_DOWN");
    }
    inputMap.put(
        KeyStroke.getKeyStroke(
        KeyEvent.VK_F, KeyEvent.CTRL_DOWN_MASK), "FIND");
    inputMap.put(
        KeyStroke.getKeyStroke(
        KeyEvent.VK_G, KeyEvent.CTRL_DOWN_MASK), "GO");
    ActionMap actionMap = KeyboardShortcutQueue.getInstance().getActionMap(ImageMain.instance);
    actionMap.put("F6", openEditor);
    actionMap.put("F11", toggleCrop);
    // Right and Page Up go forward, Left and Page Down go back.
    if (!ImageMain.isProductionStudio) {
      actionMap.put("RIGHT", nextImage);
      actionMap.put("LEFT", goBack);
      actionMap.put("PAGE_DOWN", goBack);
      actionMap.put("PAGE_UP", nextImage);
    }
    actionMap.put("FIND", findImage);
    actionMap.put("GO", findImage);

  }

  /**
   * Does nothing while focus is inside the order panel; otherwise the removal runs on a new
   * thread.
   */
  public void deleteCurrentImage() {
    if (orderPanel != null &&
        SwingUtils.hasFocusWithin(orderPanel)) {
      return;
    }
    new Thread(new Runnable() {
      public void run() {
        removeCurrentImage();
        displayPane.repaint();
      }
    }).start();
  }

  /**
   * Case-insensitive substring search over getName3 of the current list; the first match is shown
   * through mainWindow. Cancel returns null and stops, while an empty entry matches the first
   * image because indexOf of an empty string is 0.
   */
  public void findImage() {
    ArrayList cSelectImages = getImages();
    if (cSelectImages == null) {
      return;
    }
    if (cSelectImages.size() == 0) {
      return;
    }
    String result = JOptionPane.showInputDialog(this,
                                                "Please enter an image name to find:",
                                                "Find Image",
                                                JOptionPane.QUESTION_MESSAGE);
    if (result == null) {
      return;
    }
    result = result.toUpperCase();
    for (Iterator i = cSelectImages.iterator(); i.hasNext(); ) {
      ImageData img = (ImageData) i.next();
      if (img.getName3().toUpperCase().indexOf(result) != -1) {
        mainWindow.showImage((Object) img);
        repaint();
        return;
      }
    }
    SwingUtils.showMessageLater(this,
                                "Sorry, your image was not found.",
                                "Image Not Found",
                                JOptionPane.INFORMATION_MESSAGE);

  }

  /**
   * Builds the crop controls in one of two layouts. The five size buttons are always created,
   * grouped and mapped by ratio, but placed only in the old style; the new style shows the full
   * size button, the crop type panel and previewButton, which the old style passes as null.
   */
  public JPanel buildCropControls(JToggleButton previewButton) {
    JPanel controlPanel = new JPanel();
    controlPanel.setBorder(BorderFactory.createEtchedBorder());
    // Separator rows are 10 pixels, or 1 on Mac OS with a Java version other than 1.3.
    double sepsize = 10;
    if (SystemPreferences.isMacOs) {
      sepsize = 10;
      if (!SystemPreferences.isJava13) {
        sepsize = 1;
      }
    }
    double[][] layout = {
        {
        8, 35, 30, 35, 30, 10, 50, 5}, {
        sepsize + 2, TableLayout.PREFERRED, sepsize, TableLayout.PREFERRED, 3, 12, TableLayout.PREFERRED, 5}
    };
    double[][] layout2 = {
        {
        5, 30, TableLayout.FILL, TableLayout.PREFERRED, TableLayout.FILL, 30, 5}, {
        5, 30, 5, TableLayout.PREFERRED, 5}
    };
    if (SystemPreferences.getUseOldStyleCropSettings()) {
      controlPanel.setLayout(new TableLayout(layout));
    }
    else {
      controlPanel.setLayout(new TableLayout(layout2));
    }
    JPanel sizePanel = new JPanel();
    double sizeGap = 4;
    double[][] sizeLayout = {
        {
        TableLayout.PREFERRED, sizeGap, TableLayout.PREFERRED, sizeGap, TableLayout.PREFERRED, sizeGap, TableLayout.PREFERRED, sizeGap, TableLayout.PREFERRED}, {
        TableLayout.PREFERRED}};
    sizePanel.setPreferredSize(new Dimension(190, 33));
    sizePanel.setLayout(new TableLayout(sizeLayout));
    // crop sizes for the buttons B to F, in reverse order for the dark theme
    double ratioB, ratioC, ratioD, ratioE, ratioF;
    if (!ImageMain.instance.darkTheme) {
      ratioB = .6;
      ratioC = .7;
      ratioD = .8;
      ratioE = .9;
      ratioF = 1;
    }
    else {
      ratioB = 1;
      ratioC = .9;
      ratioD = .8;
      ratioE = .7;
      ratioF = .6;
    }
    // Button letters paired with their crop size ratios; applyCropSize receives the ratio, and
    // updateSizeButtons selects the button whose ratio matches the mask.
    Object[][] params = {
        {
        "B", new Double(ratioB)}
        , {
        "C", new Double(ratioC)}
        , {
        "D", new Double(ratioD)}
        , {
        "E", new Double(ratioE)}
        , {
        "F", new Double(ratioF)}
     };
    JToggleButton[] allButtons = new JToggleButton[5];
    sizeButtonsByRatio = new HashMap();
    sizeGroup = new ButtonGroup();
    for (int i = 0; i < params.length; i++) {
      Object[] set = params[i];
      JToggleButton button = createSizeButton( (String) set[0],
                                              (Double) set[1]);
      button.setPreferredSize(new Dimension(33, 30));
      allButtons[i] = button;
      sizeGroup.add(button);
      sizeButtonsByRatio.put(set[1], button);
      SwingReflectionHelper.setFocusable(button, false);
    }

    JButton fullSize = new JButton(ResourceLoader.loadImageIcon(
        "FullFrameCrop.gif"));
    fullSize.setToolTipText("Full Size Crop");
    fullSize.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent ae) {
        // Full size is a ratio of 1, the same as the light theme's F button.
        applyCropSize(1);
      }
    });

    if (SystemPreferences.getUseOldStyleCropSettings()) {
      sizePanel.add(allButtons[0], "0,0");
      sizePanel.add(allButtons[1], "2,0");
      sizePanel.add(allButtons[2], "4,0");
      sizePanel.add(allButtons[3], "6,0");
      sizePanel.add(allButtons[4], "8,0");
      controlPanel.add(sizePanel, "1,1,6,1");
      controlPanel.add(buildCropTypePanel(), "1,3,6,3");
    }
    else {
      controlPanel.add(fullSize, "1,1");
      controlPanel.add(previewButton, "5,1");
      controlPanel.add(buildCropTypePanel(), "3,1,c,c");
    }
    JPanel cropTiltPanel = new JPanel();
    double[][] cropTiltLayout = {
        {
        32, 1, 32, 1, 32}, {
        TableLayout.PREFERRED, 0, 25}
    };
    cropTiltPanel.setLayout(new TableLayout(cropTiltLayout));
    JLabel cropTiltLabel = new JLabel("Crop Tilt");
    cropTiltLabel.setHorizontalAlignment(JLabel.CENTER);
    if (SystemPreferences.getUseOldStyleCropSettings()) {
      controlPanel.add(cropTiltLabel, "2,5,4,5");
    }
    else {
      cropTiltPanel.add(cropTiltLabel, "0,0,4,0,c,c");
    }
    angleField = new JTextField("0\u00b0");
    angleField.setEditable(false);
    angleField.setHorizontalAlignment(JTextField.CENTER);
    if (SystemPreferences.getUseOldStyleCropSettings()) {
      controlPanel.add(angleField, "3,6,f,f");
    }
    else {
      cropTiltPanel.add(angleField, "2,2,f,f");
    }
    // Removes every mouse listener already on the shared rotate button, including any its look and
    // feel installed, so rebuilding the controls does not stack handlers and tilting runs only
    // from the press handler added below.
    MouseListener[] listeners2 = rotateLeftButton.getMouseListeners();
    for (int i = 0; i < listeners2.length; i++) {
      rotateLeftButton.removeMouseListener(listeners2[i]);
    }
    rotateLeftButton.addMouseListener(new MouseAdapter() {
      // Each press tilts the mask by -0.01; fitCropToImage multiplies the rotation by 100 and
      // reads it as degrees, so one press counts as one degree there. Templates and a missing mask
      // are ignored. When the pane's ItemGroup has a selection, the tilt is reversed at once,
      // leaving the angle unchanged.
      public void mousePressed(MouseEvent e) {
        if (image != null && image.isTemplate()) {
          return;
        }
        rotating = true;
        if (cropMask == null) {
          return;
        }
        rotationAngle = -.01;
        applyRotation(rotationAngle);
        if (displayPane.hasFixedCrop()) {
          applyRotation( -rotationAngle);
        }
      }

      public void mouseReleased(MouseEvent e) {
        rotating = false;
      }

    });
    rotateLeftButton.setToolTipText("Rotate mask left");
    rotateLeftButton.setMinimumSize(new Dimension(30, 15));
    SwingReflectionHelper.setFocusable(rotateLeftButton, false);
    if (SystemPreferences.getUseOldStyleCropSettings()) {
      controlPanel.add(rotateLeftButton, "2,6");
    }
    else {
      cropTiltPanel.add(rotateLeftButton, "0,2");
    }
    rotateRightButton.setNextFocusableComponent(rotateLeftButton);
    MouseListener[] listeners = rotateRightButton.getMouseListeners();
    for (int i = 0; i < listeners.length; i++) {
      rotateRightButton.removeMouseListener(listeners[i]);
    }
    // Mirror of the left handler with a step of +0.01.
    rotateRightButton.addMouseListener(new MouseAdapter() {
      public void mousePressed(MouseEvent e) {
        if (image != null && image.isTemplate()) {
          return;
        }
        rotating = true;
        if (cropMask == null) {
          return;
        }
        rotationAngle = .01;
        applyRotation(rotationAngle);
        if (displayPane.hasFixedCrop()) {
          applyRotation( -rotationAngle);
        }
      }

      public void mouseReleased(MouseEvent e) {
        rotating = false;
      }
    });

    SwingReflectionHelper.setFocusable(rotateRightButton, false);
    rotateRightButton.setSize(new Dimension(30, 15));
    rotateRightButton.setPreferredSize(new Dimension(30, 15));
    rotateRightButton.setMinimumSize(new Dimension(30, 15));
    if (SystemPreferences.getUseOldStyleCropSettings()) {
      controlPanel.add(rotateRightButton, "4,6");
    }
    else {
      cropTiltPanel.add(rotateRightButton, "4,2");
    }

    rotateRightButton.setToolTipText("Rotate mask right");
    if (!SystemPreferences.getUseOldStyleCropSettings()) {
      controlPanel.add(cropTiltPanel, "3,3");
    }
    controlPanel.validate();
    return controlPanel;
  }

  /**
   * Tilts cropMask by angle within the image size, enables each rotate button only while the mask
   * can turn further that way, shows the angle, then saves and refreshes; cropMask must be
   * non-null.
   */
  public void applyRotation(double angle) {
    cropMask.rotateBy(angle, image.getSize());
    rotateLeftButton.setEnabled(cropMask.canRotateBackward());
    rotateRightButton.setEnabled(cropMask.canRotateForward());
    angleField.setText(cropMask.getRotationText());
    saveCurrentCropSet();
    getQtyPanel().refresh();
    repaint();
  }

  /**
   * values holds image-level services under the storage key and values2 crop-level ones under the
   * storage key plus crop set id; null or empty removes the entry. A crop service without any
   * ordered quantity for this mask brings up a warning.
   */
  public void saveServices(String values, String values2) {
    if (values == null || ("").equals(values)) {
      imageGroup.getCurrentOrder().removeImageServices(
          image.getStorageKey());
    }
    else {
      imageGroup.getCurrentOrder().setImageServices(
          image.getStorageKey(), values);
    }
    if (values2 == null || ("").equals(values2)) {
      imageGroup.getCurrentOrder().removeImageServices(
          image.getStorageKey() + cropMask.getCropSetId());
    }
    else {
      imageGroup.getCurrentOrder().setImageServices(
          image.getStorageKey() + cropMask.getCropSetId(), values2);
      if (!imageGroup.getCurrentOrder().hasCropSetQuantity(image, cropMask)) {
        SwingUtils.showMessageLater(selfPanel,
                                    "<html>PLEASE NOTE: You have specified a service that applies only to this <p>Crop Mask, but you have not ordered any prints for this Crop Mask. <p><p>If you do not place an order for a print from this Crop Mask then <p>any crop level services chosen for it will be cleared when you close <p>the project.",
                                    "No orders for this crop",
                                    JOptionPane.WARNING_MESSAGE);
      }
    }
    updateServiceState();
  }

  /**
   * Same button and angle sync as applyRotation, without tilting or saving.
   */
  private void updateRotateButtons() {
    rotateLeftButton.setEnabled(cropMask.canRotateBackward());
    rotateRightButton.setEnabled(cropMask.canRotateForward());
    angleField.setText(cropMask.getRotationText());
  }

  /**
   * Loads the icon named CropSize_ plus the letter; a click refits the mask at the ratio and
   * resizes the pane so it is redrawn.
   */
  private JToggleButton createSizeButton(String text, final Double ratio) {
    JToggleButton b = new JToggleButton(ResourceLoader.loadImageIcon(
        "CropSize_" + text + ".gif"));
    b.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent ae) {
        applyCropSize(ratio.doubleValue());
        displayPane.updateSize();
      }
    });
    return b;
  }

  /**
   * Refits the mask at a new size; without an active tool nothing happens.
   */
  public void applyCropSize(double size) {
    if (activeCrop == null) {
      return;
    }
    // A type 4 mask is turned into an ordinary one: the drag handler is dropped, the active tool
    // reinstalled, the type taken from the image's orientation code, and the mask fitted at
    // defaultAspect, 1.25.
    if (cropMask.getType() == 4) {
      displayPane.clearDragHandler();
      displayPane.setCropTool(activeCrop);
      cropToggle.setSelected(false);
      cropMask.setType(image.getOrientationCode());
      fitCropMask(defaultAspect, size);
      activeCrop.setCropModel(cropMask);
      repaint();
      activeCrop.setCropModel(cropMask);
      updateOrientation();
      updateCropTypeButtons();
    }
    else {
      // Other masks keep their own aspect, computed from the mask and image size, and only the
      // size changes; the tool is rebuilt, the mask saved and print resolution checked.
      fitCropMask(cropMask.computeAspectRatio(image.getSize()),
                  size);
      resetCropTool();
      repaint();
      saveCurrentCropSet();
      checkPrintResolution();
      getQtyPanel().refresh();
    }
  }

  public CropSet getCropMask() {
    return cropMask;
  }

  /**
   * Clamps i into the crop list, so -1 from an empty list selection picks the first mask and an
   * index past the end picks the last.
   */
  public void selectCropSetAt(int i) {
    if (image == null) {
      return;
    }
    if (i < 0) {
      i = 0;
    }
    ArrayList list = getCropList();
    if (i >= list.size()) {
      i = list.size() - 1;
    }
    setCropMask( (CropSet) list.get(i));
  }

  /**
   * Makes cropSet the current mask and syncs every control to it; null is ignored.
   */
  public void setCropMask(CropSet cropSet) {
    if (cropSet == null) {
      return;
    }
    // guard marks a switch from a mask with B&W or sepia to one without; the pane is then resized
    // so it stops showing the effect.
    boolean guard = false;
    if (cropMask != null &&
        (cropMask.isResolutionChecked() &&
         !cropSet.isResolutionChecked() ||
         (cropMask.isLocked() && !cropSet.isLocked()))) {
      guard = true;
    }
    cropMask = cropSet;
    angleField.setText(cropMask.getRotationText());
    orderPanel.setCropMask(getCropMask());
    resetCropTool();
    updateCropTypeButtons();
    updateRotateButtons();
    ArrayList list = getCropList();
    // The list row is changed only when it differs, with list events suppressed so selectCropSetAt
    // is not re-entered.
    if (cropSetList.getSelectedIndex() != list.indexOf(cropMask)) {
      ignoreListEvents = true;
      cropSetList.setSelectedIndex(list.indexOf(cropMask));
      ignoreListEvents = false;
    }
    updateOrderingLabel();
    updateSizeButtons();
    updateServiceState();
    if (guard) {
      displayPane.updateSize();
    }
    // Highlights in the quantity panel the first ordered quantity whose crop set id matches this
    // mask, with its print size, or clears the highlight; nothing changes when the image has no
    // quantities in the current order.
    if (imageGroup != null) {
      OrderProcessor currentOrder = imageGroup.getCurrentOrder();
      ImageOrder io = currentOrder.getImageSelection(image);
      if (io != null && io.getQtys().size() > 0) {
        int index = -1;
        for (int i = 0; i < io.getQtys().size(); i++) {
          if ( ( (ImageOrder.Qty) io.getQtys().get(i)).crop.getCropSetId() ==
              cropMask.getCropSetId()) {
            index = i;
            break;
          }
        }
        if (index != -1) {
          ImageOrder.Qty qty = (ImageOrder.Qty) io.getQtys().get(index);
          orderQtyPanel.addItem(cropMask, qty.size);
        }
        else {
          orderQtyPanel.clearSelection();
        }
      }
    }
  }

  /**
   * Crop sets of the image for the current order, leaving out type 5; cropSetList rows follow this
   * order.
   */
  private ArrayList getCropList() {
    ArrayList list = image.findCropSets(imageGroup.getCurrentOrder());
    ArrayList crops = new ArrayList();
    for (Iterator i = list.iterator(); i.hasNext(); ) {
      CropSet c = (CropSet) i.next();
      if (c.getType() != 5) {
        crops.add(c);
      }
    }
    return crops;
  }

  /**
   * Heading followed by the selected mask's name in a small font, or by nothing when no row is
   * selected.
   */
  private void updateOrderingLabel() {
    String s = "<html><font size = +1><b>Ordering  </b></font>" +
        "<font size=-1>" +
        (cropSetList.getSelectedValue() != null ? cropSetList.getSelectedValue().toString() : "");
    orderingLabel.setText(s);
  }

  /**
   * Picks which mask to show. ai is the first type 2 mask, counted only while the album window is
   * visible and its menu item selected; oi is the first mask with an ordered quantity. The album
   * choice wins when its preference is on, then the ordered one, else row 0. Example: masks [A, B
   * of type 2, C ordered] with both preferences on give 1 with the album open and 2 with it
   * closed.
   */
  public void updateOrderDisplay() {
    int oi = -1;
    int ai = -1;
    int showIndex = -1;
    if (image != null) {
      ArrayList croplist = getCropList();
      if (croplist.size() > 0) {
        int index = 0;
        for (Iterator i = croplist.iterator(); i.hasNext(); ) {
          CropSet item = (CropSet) i.next();
          if (item.getType() == 2 && ai < 0) {
            if (mainWindow.getAlbumPanel().getAlbum() != null &&
                mainWindow.getAlbumPanel().getAlbum().isVisible() &&
                mainWindow.albumItem.isSelected()) {
              ai = index;
            }
          }
          int count = imageGroup.getCurrentOrder().getCropSetQuantity(image, item);
          if (count > 0 &&
              oi < 0) {
            oi = index;
          }
          index++;
        }
      }
    }
    if (SystemPreferences.getPreferAlbumCropMask()) {
      if (ai != -1) {
        showIndex = ai;
      }
    }
    if (SystemPreferences.getPreferOrderedCropMask()) {
      if (oi != -1 && showIndex == -1) {
        showIndex = oi;
      }
    }
    populateCropSetList(showIndex == -1 ? 0 : showIndex);
    // Same quantity panel highlight as setCropMask, using the mask populateCropSetList has just
    // selected.
    if (imageGroup != null && image != null) {
      OrderProcessor currentOrder = imageGroup.getCurrentOrder();
      ImageOrder io = currentOrder.getImageSelection(image);
      if (io != null && io.getQtys().size() > 0) {
        int index = -1;
        for (int i = 0; i < io.getQtys().size(); i++) {
          if ( ( (ImageOrder.Qty) io.getQtys().get(i)).crop.getCropSetId() ==
              cropMask.getCropSetId()) {
            index = i;
            break;
          }
        }
        if (index != -1) {
          ImageOrder.Qty qty = (ImageOrder.Qty) io.getQtys().get(index);
          orderQtyPanel.addItem(cropMask, qty.size);
        }
        else {
          orderQtyPanel.clearSelection();
        }
      }
    }
  }


  public void updateView() {

  }

  /**
   * Fills cropSetList and selects row i. An image without crop sets gets one from addCropMask,
   * which calls back into this method once the list is no longer empty.
   */
  protected void populateCropSetList(int i) {
    if (image == null) {
      cropSetList.setListData(new Object[0]);
      return;
    }
    ArrayList cropsets = getCropList();
    if (cropsets.size() < 1) {
      addCropMask();
      return;
    }
    String[] names = new String[cropsets.size()];
    int index = 1;
    imageGroup.getCurrentOrderNumber();
    albumCropPresent = false;
    for (Iterator iter = cropsets.iterator(); iter.hasNext(); ) {
      CropSet cs = (CropSet) iter.next();
      names[index - 1] = cs.toString();
      if (cs.getType() == 2) {
        albumCropPresent = true;
      }
      index++;
    }
    // Data and selection are set with list events suppressed, and the mask is then selected
    // directly through selectCropSetAt.
    ignoreListEvents = true;
    cropSetList.setListData(names);
    cropSetList.setSelectedIndex(i);
    ignoreListEvents = false;
    selectCropSetAt(i);
    // Deselects the first available print size for the mask in the quantity panel.
    ArrayList sizes = imageGroup.getAvailableSizes(true);
    if (sizes.size() > 0) {
      PrintSize size = (PrintSize) sizes.get(0);
      getQtyPanel().deselectItem(getCropMask(), size);
    }
    // The remove button is off while only one mask is left, so an image keeps at least one.
    if (names.length == 1) {
      removeCropButton.setEnabled(false);
    }
    else {
      removeCropButton.setEnabled(true);
    }
    // Fallback when no mask got selected; otherwise the size and type buttons are synced to it.
    if (cropMask == null) {
      selectCropSetAt(0);
    }
    else {
      updateSizeButtons();
      updateCropTypeButtons();
    }
    if (activeCrop == null) {
      resetCropTool();
    }
  }

  /**
   * Set while a control adjusts the crop tool, so that the tool keeps its selection.
   */
  public static class ToolState {
    private boolean adjusting = false;

    public boolean isAdjusting() {
      return adjusting;
    }

    public void setAdjusting(boolean adjusting) {
      this.adjusting = adjusting;
    }
  }

  private final ToolState toolState = new ToolState();

  public ToolState getToolState() {
    return toolState;
  }

  /**
   * Refits the pane's tool when it lies outside the image, and always for an ItemGroup with a
   * selection.
   */
  public void fitCropIfNeeded() {
    CropTool tool = displayPane.getCropTool();
    if (tool.isOutOfBounds() ||
        (tool instanceof ItemGroup) &&
        ( (ItemGroup) tool).hasSelection()) {
      fitCropToImage(tool);
    }
  }

  /**
   * Returns the corners top-left, top-right, bottom-right, bottom-left, rotated by rotation
   * degrees about the rectangle's centre; a rotation of 0 returns them unchanged.
   */
  private Point2D[] rotatedCorners(Rectangle2D rect,
                                   double rotation) {
    Point2D[] corners = {
        new Point2D.Double(rect.getMinX(), rect.getMinY()),
        new Point2D.Double(rect.getMaxX(), rect.getMinY()),
        new Point2D.Double(rect.getMaxX(), rect.getMaxY()),
        new Point2D.Double(rect.getMinX(), rect.getMaxY())
    };
    Point2D[] rtn = new Point2D[4];
    double cx = rect.getX() + rect.getWidth() / 2;
    double cy = rect.getY() + rect.getHeight() / 2;
    AffineTransform t = new AffineTransform();
    t.rotate(Math.toRadians(rotation), cx, cy);
    t.transform(corners, 0, rtn, 0, 4);
    return rtn;
  }

  /**
   * Moves the rotated mask back inside the unit square the crop rect is measured in; ItemGroup
   * tools go to fitGroupToImage instead.
   */
  private void fitCropToImage(CropTool tool) {
    if (tool instanceof ItemGroup) {
      fitGroupToImage( (ItemGroup) tool);
      return;
    }
    CropSet cropModel = tool.getCropModel();
    Rectangle2D rect = cropModel.getCropRect();
    double rotation = cropModel.getRotation() * 100;
    Point2D[] corners = rotatedCorners(rect, rotation);
    // Bounds start at the image edges 0 and 1, so only overflow pushes them out.
    double xmin = 0, ymin = 0, xmax = 1, ymax = 1;
    for (int i = 0; i < corners.length; i++) {
      if (corners[i].getX() < xmin) {
        xmin = corners[i].getX();
      }
      if (corners[i].getY() < ymin) {
        ymin = corners[i].getY();
      }
      if (corners[i].getX() > xmax) {
        xmax = corners[i].getX();
      }
      if (corners[i].getY() > ymax) {
        ymax = corners[i].getY();
      }
    }
    // Shift that pulls overflow back: a right edge at 1.1 with no left overflow gives xd = -0.1, a
    // left edge at -0.2 gives +0.2. A rect overflowing both sides by 0.1 gets xd = 0, and then hd
    // trims the right edge, so x -0.1 with width 1.2 keeps x and becomes width 1.1.
    double xd = -xmin + 1 - xmax;
    double yd = -ymin + 1 - ymax;
    double hd = 0;
    double vd = 0;
    if (rect.getX() + xd + rect.getWidth() > 1) {
      hd = 1 - (rect.getX() + xd + rect.getWidth());
    }
    if (rect.getY() + yd + rect.getHeight() > 1) {
      vd = 1 - (rect.getY() + yd + rect.getHeight());
    }
    rect = new Rectangle2D.Double(rect.getX() + xd,
                                  rect.getY() + yd,
                                  rect.getWidth() + hd,
                                  rect.getHeight() + vd);
    // The fitted rect is written back to the model, the tool and cropMask.
    cropModel.setCropRect(rect);
    tool.setCropModel(cropModel);
    cropMask = cropModel;
  }

  /**
   * Like fitCropToImage, but also keeps each item of the group inside the image, and moves the
   * crop without resizing it.
   */
  private void fitGroupToImage(ItemGroup group) {
    Dimension size = displayPane.getDisplaySize();
    CropSet cropModel = group.getCropModel();
    Rectangle2D rect = cropModel.getCropRect();
    double rotation = cropModel.getRotation() * 100;
    Point2D[] corners = rotatedCorners(rect, rotation);
    double xmin = 0, ymin = 0, xmax = 1, ymax = 1;
    for (int i = 0; i < corners.length; i++) {
      if (corners[i].getX() < xmin) {
        xmin = corners[i].getX();
      }
      if (corners[i].getY() < ymin) {
        ymin = corners[i].getY();
      }
      if (corners[i].getX() > xmax) {
        xmax = corners[i].getX();
      }
      if (corners[i].getY() > ymax) {
        ymax = corners[i].getY();
      }
    }
    // largest offsets and sizes of the group items, relative to the display size
    double xadj = 0, yadj = 0;
    double wadj = 0, hadj = 0;
    // Item outlines are in display pixels, so they are divided by the display size to compare with
    // the crop rect; xadj and yadj keep the signed item centre offset of largest magnitude.
    for (Iterator i = group.getItems().iterator(); i.hasNext(); ) {
      CropTool item = (CropTool) i.next();
      item.getCropModel();
      Rectangle2D itemRect = item.getOutline().getBounds2D();
      double x = itemRect.getCenterX() / size.getWidth() - rect.getCenterX(),
          y = itemRect.getCenterY() / size.getHeight() - rect.getCenterY();
      if (Math.abs(x) > Math.abs(xadj)) {
        xadj = x;
      }
      if (Math.abs(y) > Math.abs(yadj)) {
        yadj = y;
      }
      double w = itemRect.getWidth() / size.getWidth(),
          h = itemRect.getHeight() / size.getHeight();
      if (Math.abs(w) > Math.abs(wadj)) {
        wadj = w;
      }
      if (Math.abs(h) > Math.abs(hadj)) {
        hadj = h;
      }
      Point2D[] rotated = rotatedCorners(new Rectangle2D.Double(
          itemRect.getX() / size.getWidth(),
          itemRect.getY() / size.getHeight(),
          w, h), 0);
      for (int q = 0; q < rotated.length; q++) {
        if (rotated[q].getX() < xmin) {
          xmin = rotated[q].getX();
        }
        if (rotated[q].getY() < ymin) {
          ymin = rotated[q].getY();
        }
        if (rotated[q].getX() > xmax) {
          xmax = rotated[q].getX();
        }
        if (rotated[q].getY() > ymax) {
          ymax = rotated[q].getY();
        }
      }
    }
    // The shift is the overflow correction plus that largest item offset; width and height stay as
    // they are.
    cropModel.setCropRect(new Rectangle2D.Double(rect.getX() + ( -xmin + 1 - xmax + xadj),
                                                 rect.getY() + ( -ymin + 1 - ymax + yadj),
                                                 rect.getWidth(),
                                                 rect.getHeight()));
    group.setCropModel(cropModel);
    cropMask = cropModel;
    updateCropTypeButtonsForGroup();
  }

  /**
   * Reinitializes the tool to use a new crop dimension.
   */
  public void resetCropTool() {
    cropMask.getRotation();
    // The bounding box handler is made once and deselected at each reset; cropMask must be
    // non-null here.
    if (cropHandler == null) {
      cropHandler = new BoundingBoxTool(displayPane, this);
    }
    activeCrop = new CropTool(displayPane, cropMask, this, cropScale);
    cropHandler.setSelected(false);
    // A mask with an attached PrintPackage gets an ItemGroup built from it instead of the plain
    // tool.
    if (cropMask.hasImage()) {
      PrintPackage oldGroup = cropMask.getImage();
      activeCrop = new ItemGroup(displayPane, cropMask, this,
                                 cropScale, oldGroup);
    }
    // setCropTool also makes the tool's model the current cropMask; the order panel's size layout
    // and the fit check follow.
    displayPane.setCropTool(activeCrop);
    updateCropTypeButtonsForGroup();
    fitCropIfNeeded();
  }

  /**
   * Selects in the order panel the size layout named by the mask's image size id, when that layout
   * exists and the active tool is enabled; this runs for any tool, not only groups.
   */
  protected void updateCropTypeButtonsForGroup() {
    if (cropMask != null) {
      PrintPackage layout = ImageMain.instance.getProject().getSizeLayout(cropMask.getImageSizeId());
      if (layout != null && activeCrop.isEnabled()) {
        orderPanel.selectItem(layout);
      }
    }
  }

  public void addCropMask() {
    // With a current mask, the new one copies its rotation, rect, size layout id and type; without
    // one it takes the image's orientation. It is then resized. A default aspect preference of -1
    // means using the aspect the mask fits to the image.
    final OrderProcessor order = imageGroup.getCurrentOrder();
    if (cropMask == null) {
      cropMask = image.createCropSetOfKind(order.getOrderNumber());
      updateOrientation();
    }
    else {
      double rotation = cropMask.getRotation();
      Rectangle2D rect =
          cropMask.getCropRect();

      final String modelId = new String(cropMask.getImageSizeId());
      int type = cropMask.getType();
      cropMask = image.createCropSetOfKind(order.getOrderNumber());
      cropMask.setRotation(rotation);
      cropMask.setCropRect(rect);
      cropMask.setImageSizeId(modelId);
      cropMask.setType(type);
    }
    // Example: a preference of -1 with a mask fitted at 1.5 keeps 1.5. The mask is then sized to
    // the current crop display size, stored on the image, and the list rebuilt with it selected.
    double defaultRatio = SystemPreferences.getDefaultCropsetAspectRatio();
    if (defaultRatio == -1) {
      defaultRatio = cropMask.computeAspectRatio(image.getSize());
    }
    fitCropMask(defaultRatio, getCropDisplaySize());
    image.addCropSetNow(cropMask);
    populateCropSetList(image.findCropSets(order).indexOf(cropMask));
    orderPanel.refreshSelection();
  }

  /**
   * The size id is set after addCropMask has stored and listed the mask.
   */
  public void addCropMaskForSize(PrintSize size) {
    addCropMask();
    cropMask.setImageSizeId(size.getId());
  }

  /**
   * Type 1 for wider images, 2 for taller, 3 for square: 3000x2000 gives 1.
   */
  public void updateOrientation() {
    Dimension size = image.getSize();
    if (size.width > size.height) {
      cropMask.setType(1);
    }
    else if (size.width < size.height) {
      cropMask.setType(2);
    }
    else {
      cropMask.setType(3);
    }
  }

  /**
   * Fits cropMask to aspect ap at size cropScale against the pane's preferred image size.
   */
  private void fitCropMask(double ap, double cropScale) {
    CropSet.fitAspect(ap, cropScale, displayPane.getPreferredImageSize(),
                      cropMask, false);
  }

  public void toggleCropAspect(boolean fitImage) {
    // switches the crop between the 1.25 and 1.4 aspect ratios
    double aspect = cropMask.computeAspectRatio(image.getSize());
    // Square masks go to aspect 1. Otherwise the ratio only switches when fitImage is set or the
    // mask is nearly square (within 0.01); else its current aspect is refitted.
    if (cropMask.getType() == 3) {
      aspect = 1;
    }
    else if (fitImage || Math.abs(1 - aspect) < .01) {
      double[] ratios = {
          1.25, 1.4};
      // Worked in landscape terms: 0.8 becomes 1.25, which lies within 0.05 of 1.25, so it
      // switches to 1.4 with target 1.25; any other value becomes 1.25 with target 1.4. A type 2
      // mask then takes the inverse, 1 / 1.4, about 0.714.
      if (aspect < 1) {
        aspect = 1 / aspect;
      }
      if (Math.abs(aspect - ratios[0]) < .05) {
        aspect = ratios[1];
        activeCrop.setTargetRatio(ratios[0]);

      }
      else {
        aspect = ratios[0];
        activeCrop.setTargetRatio(ratios[1]);
      }
      if (cropMask.getType() == 2) {
        aspect = 1 / aspect;
      }
      cropMask.adjustForSize(aspect, displayPane.getPreferredImageSize(),
                                image.getSize());
    }
    // Refits at the current display size, then saves, rebuilds the tool, checks resolution and
    // syncs the size buttons.
    fitCropMask(aspect, getCropDisplaySize());
    activeCrop.setCropModel(cropMask);
    repaint();
    saveCurrentCropSet();
    resetCropTool();
    checkPrintResolution();
    updateSizeButtons();
  }

  /**
   * selected is a cropSetList row, which indexes getCropList.
   */
  public void removeCropSetAt(int selected) {
    removeCropMask( (CropSet) getCropList().get(selected));
  }

  /**
   * Removes a mask, asking for confirmation first when orders use it.
   */
  private void removeCropMask(CropSet cropMask) {
    OrderProcessor order = imageGroup.getCurrentOrder();
    int index = image.findCropSets(order).
        indexOf(cropMask);
    Map orders = imageGroup.getOrdersByImage(image, cropMask);
    if (orders.size() > 0) {
      //check if only the current workorder has the cropset..
      Object targetIndex = null;
      String message;
      // The short message applies when the only order using the mask is the current one; otherwise
      // every order is listed, with an album note for type 2 masks.
      if (orders.size() == 1 &&
          ( (targetIndex = orders.get(new Integer(imageGroup.getCurrentOrderNumber()))) != null)) {
        message =
            "<html><p>This Crop Mask has orders associated with it that will be removed if you continue. </p><p>Press OK to continue and remove the Crop Mask, or press Cancel to stop this operation.<p><p>PLEASE NOTE: If you have used this Crop Mask on this image in an album, the order will still <p>be removed but the image will remain in the album.";
      }
      else {
        message = "";
        for (Iterator i = orders.keySet().iterator(); i.hasNext(); ) {
          message += "<p>" + ( (OrderProcessor) i.next()).toString() + "</p>";
        }
        message = "<html>This Crop Mask has orders associated with it in the following <p>Order(s) you created: <p> " +
            message;
        message += "<p> <p>" + "All of these orders will be removed if you continue. Press OK <p>" +
            "to continue and remove the Crop Mask, or press Cancel to stop <p>" +
            "this operation.";
        if (cropMask.getType() == 2) {
          message +=
              "<p> <p>PLEASE NOTE: This Crop Mask / image combination is used in <p>an album, and will be removed the next time the album is opened.";
        }
      }
      String[] options = {
          "Cancel", "OK"};
      // Only OK, index 1, proceeds; Cancel or closing the dialog (-1) leaves everything unchanged.
      if (JOptionPane.showOptionDialog(mainWindow,
                                       message,
                                       "Remove Crop Mask and the Crop Mask's Orders?",
                                       JOptionPane.DEFAULT_OPTION,
                                       JOptionPane.WARNING_MESSAGE,
                                       null,
                                       options,
                                       options[0]) != 1) {
        return;
      }
      //remove everything
      imageGroup.removeImageFromOrders(image, cropMask);
    }
    // Marked images also lose album links to the mask while an album is open.
    if (image.isMarked()) {
      AlbumBuilderFrame album = ImageMain.instance.getAlbumPanel();
      if (album != null && album.getAlbum() != null) {
        album.getAlbum().removeMatchingLinks(cropMask);
      }
    }
    // After removal the list is rebuilt and the first mask selected.
    image.removeCropSet(cropMask);
    updateOrderDisplay();
    selectCropSetAt(0);
  }

  public void saveCurrentCropSet() {
    saveCropSet(image);
  }

  /**
   * Saves on the caller's thread, since CropSetSave.run is called directly; a null image is
   * ignored.
   */
  public void saveCropSet(ImageData image) {
    if (image == null) {
      return;
    }
    if (cropSetSaver == null) {
      cropSetSaver = new CropSetSave();
    }
    cropSetSaver.setTarget(image, cropMask);
    cropSetSaver.run();
  }

  /**
   * Returns the mask size the size buttons compare with: the rect width when the mask is
   * relatively wider than the display area, else its height. A display of 800x600 (1.33) with a
   * mask aspect of 1.5 gives the width.
   */
  public double getCropDisplaySize() {
    Dimension sd = displayPane.getDisplaySize();
    Rectangle2D r = cropMask.getCropRect();
    double size = -1, ap = sd.getWidth() /
        sd.getHeight();
    double aspect = cropMask.computeAspectRatio(image.getSize());
    if (aspect > ap) {
      size = r.getWidth();
    }
    else {
      size = r.getHeight();
    }
    return size;
  }

  /**
   * Selects the size button whose ratio lies within 0.001 of getCropDisplaySize; type 4 masks
   * never match. Without a match every button is cleared by taking it out of the group,
   * deselecting and re-adding it, since a ButtonGroup keeps its selected toggle from being
   * deselected directly.
   */
  public void updateSizeButtons() {
    double size = getCropDisplaySize();
    boolean matched = false;
    if (cropMask.getType() != 4) {
      for (Iterator i = sizeButtonsByRatio.entrySet().iterator();
           i.hasNext(); ) {
        Map.Entry entry = (Map.Entry) i.next();
        if (Math.abs(size - ( (Double) entry.getKey()).doubleValue()) < .001) {
          ( (JToggleButton) entry.getValue()).setSelected(true);
          matched = true;
        }
      }
    }
    if (!matched) {
      for (Iterator i = sizeButtonsByRatio.values().iterator();
           i.hasNext(); ) {
        sizeGroup.remove( (JToggleButton) i.next());
      }
      for (Iterator i = sizeButtonsByRatio.values().iterator();
           i.hasNext(); ) {
        ( (JToggleButton) i.next()).setSelected(false);
      }
      for (Iterator i = sizeButtonsByRatio.values().iterator();
           i.hasNext(); ) {
        sizeGroup.add( (JToggleButton) i.next());
      }
    }
  }

  /**
   * Among sizes the order panel reports invalid, takes the highest priced one with its field and
   * quantity. When that field is red, the quantity non-zero and the project wants checks, a dialog
   * is queued on the event thread; the Thread object only serves as the Runnable there.
   */
  public void checkPrintResolution() {
    Map map = orderPanel.getInvalidFields();
    //check each size against the image resolution
    if (map.size() > 0) {
      PrintSize size = null;
      JTextField field = null;
      double price = -1;
      for (Iterator i = map.entrySet().iterator(); i.hasNext(); ) {
        Map.Entry entry = (Map.Entry) i.next();
        PrintSize s = (PrintSize) entry.getKey();
        if (s.getPrice() > price) {
          size = s;
          price = s.getPrice();
          field = (JTextField) entry.getValue();
        }
      }
      final PrintSize foundSize = size;
      final int quantity = Integer.parseInt(field.getText());
      final CropSet currentCrop = cropMask;
      final JTextField foundField = field;
      if (field.getForeground() == Color.red &&
          quantity != 0 &&
          imageGroup.shouldCheckResolution()) {
        SwingUtilities.invokeLater(new Thread(new Runnable() {
          public void run() {
            Rectangle2D displaySize =
                currentCrop.toPixelRect(image.getSize());
            int unfit = 0;
            String minres = "";
            String printres = "";
            String[] options = new String[2];
            String message = "";
            // Portrait masks (type 2) show resolutions height first.
            if (currentCrop.getType() == 2) {
              minres = foundSize.getMinResolution().height + "x" +
                  foundSize.getMinResolution().width;
              printres = (int) displaySize.getHeight() + "x" +
                  (int) displaySize.getWidth();
            }
            else {
              minres = foundSize.getMinResolution().width + "x" +
                  foundSize.getMinResolution().height;
              printres = (int) displaySize.getWidth() + "x" +
                  (int) displaySize.getHeight();
            }
            // If the size fits the image, the crop area is too small: the options are Set to min
            // size or Continue, with unfit 1. Otherwise the image itself is too small: Cancel or
            // Continue, with unfit 0.
            if (foundSize.fits(image.getSize(), currentCrop.getType())) {
              message =
                  "<html>NOTE: The print area you are attempting to order has a resolution <p>of " +
                  printres + ". Your lab recommends a minimum resolution of <p>" + minres +
                  " to make a " + foundSize.getDescription() +
                  " print. If you continue with this order <p>" +
                  "there is a chance the print quality may suffer. <p><p>" +
                  "To set the Crop Mask to the recommended minimum size press <p>" +
                  "the \"Set to min size\" button, or press the \"Continue\" button to <p>" +
                  "continue adding this print order.";
              options[0] = "Set to min size";
              options[1] = "Continue";
              unfit = 1;
            }
            else {
              String displayres = image.getSize().width + "x" +
                  image.getSize().height;
              message =
                  "<html>NOTE: The high-resolution copy of this image has a resolution <p>of " +
                  displayres + ". Your lab recommends a minimum resolution of <p>" +
                  minres +
                  " to make a " + foundSize.getDescription() +
                  " print. If you continue with this order,<p>" +
                  " there is a chance the print quality may suffer. <p><p>" +
                  "Press the \"Cancel\" button to set the quantity for this size to 0,<p>"
                  +
                  " or press the \"Continue\" button to continue adding this print order."
                  ;
              options[0] = "Cancel";
              options[1] = "Continue";
              unfit = 0;
            }
            int op = SwingUtils.
                      showOptionDialogDontShowProject(ImageMain.instance,
                message,
                "Print area too small",
                0,
                1, null, options, options[1]);
            // Continue orders the entered quantity. Any other answer, including closing the
            // dialog, sets the quantity to 0 in the image-too-small case; in the other case it
            // commits the size in the order panel and reselects, refreshes and saves the mask.
            if (op == 1) {
              imageGroup.getCurrentOrder().addQuantity(image,
                  currentCrop,
                  foundSize,
                  quantity);
            }
            else if (unfit == 0) {
              //set  field at 0, no order
              foundField.setText("0");
              imageGroup.getCurrentOrder().addQuantity(image,
                  currentCrop,
                  foundSize,
                  0);
            }
            else {
              //set the crop mask to the size's minimum resolution
              orderPanel.commitQuantity(foundSize);
              setCropMask(currentCrop);
              orderQtyPanel.refreshImages(currentCrop);
              saveCurrentCropSet();
            }
          }
        }));
      }
    }
  }

  /**
   * Updates the crop type buttons to match the current crop mask.
   */
  public void updateCropTypeButtons() {
    if (cropMask == null) {
      return;
    }
    // Type 4 masks get all three buttons cleared and disabled, using the same remove, deselect,
    // re-add sequence as updateSizeButtons.
    if (cropMask.getType() == 4) {
      cropTypeGroup.remove(horizontalCropButton);
      cropTypeGroup.remove(verticalCropButton);
      cropTypeGroup.remove(squareCropButton);
      horizontalCropButton.setSelected(false);
      verticalCropButton.setSelected(false);
      squareCropButton.setSelected(false);
      horizontalCropButton.setEnabled(false);
      verticalCropButton.setEnabled(false);
      squareCropButton.setEnabled(false);
      cropTypeGroup.add(horizontalCropButton);
      cropTypeGroup.add(verticalCropButton);
      cropTypeGroup.add(squareCropButton);
    }
    else {
      // Group tools: when checkNaturalScale holds for the mask's layout, only square is offered;
      // otherwise horizontal and vertical, and a mask of any other type is converted to 1 or 2 by
      // the image's aspect, also switching the group's display mode.
      if (activeCrop instanceof ItemGroup) {
        if (ItemGroup.checkNaturalScale(ImageMain.instance.getProject().
                                        getSizeLayout(cropMask.
            getImageSizeId()), activeCrop)) {
          horizontalCropButton.setEnabled(false);
          verticalCropButton.setEnabled(false);
          squareCropButton.setEnabled(true);
          squareCropButton.setSelected(true);
        }
        else {
          horizontalCropButton.setEnabled(true);
          verticalCropButton.setEnabled(true);
          squareCropButton.setEnabled(false);
          squareCropButton.setSelected(false);
          if (cropMask.getType() == 1) {
            horizontalCropButton.setSelected(true);
          }
          else if (cropMask.getType() == 2) {
            verticalCropButton.setSelected(true);
          }
          else {
            if (image.getAspectRatio() > 1) {
              ( (ItemGroup) activeCrop).setDisplayMode(1);
              cropMask.setType(1);
              horizontalCropButton.setSelected(true);
            }
            else {
              ( (ItemGroup) activeCrop).setDisplayMode(2);
              cropMask.setType(2);
              verticalCropButton.setSelected(true);
            }
          }
        }
      }
      else {
        // Plain tools allow all three types and select by the mask's type.
        horizontalCropButton.setEnabled(true);
        verticalCropButton.setEnabled(true);
        squareCropButton.setEnabled(true);
        if (cropMask.getType() == 1) {
          horizontalCropButton.setSelected(true);
        }
        else if (cropMask.getType() == 2) {
          verticalCropButton.setSelected(true);
        }
        else if (cropMask.getType() == 3) {
          squareCropButton.setSelected(true);
        }
      }
    }
  }

  /**
   * Builds the mask list and crop type buttons. The add and remove buttons and the list are placed
   * only in the old style, though removeCropButton is still enabled and disabled by
   * populateCropSetList.
   */
  private JPanel buildCropTypePanel() {
    JPanel cropTypePanel = new JPanel();
    double[][] layout = {
        {
        94, TableLayout.PREFERRED, 5, TableLayout.PREFERRED, 5, 35}, {
        TableLayout.PREFERRED, TableLayout.PREFERRED, TableLayout.PREFERRED}
    };
    double[][] layout2 = {
        {
        TableLayout.PREFERRED, TableLayout.PREFERRED, TableLayout.PREFERRED}, {
        TableLayout.PREFERRED}
    };
    if (SystemPreferences.getUseOldStyleCropSettings()) {
      cropTypePanel.setLayout(new TableLayout(layout));
    }
    else {
      cropTypePanel.setLayout(new TableLayout(layout2));
    }
    // Taller buttons on Mac OS with a Java version other than 1.3.
    int cropButtonHeight = 74;
    int buttonWidth = 30, buttonHeight = 25;
    if (SystemPreferences.isMacOs) {
      if (!SystemPreferences.isJava13) {
        cropButtonHeight = 86;
        buttonHeight = 29;
      }
    }
    if (SystemPreferences.getUseOldStyleCropSettings()) {
      cropTypePanel.setPreferredSize(new Dimension(190, cropButtonHeight));
    }
    cropTypeGroup = new ButtonGroup();
    if (SystemPreferences.getUseOldStyleCropSettings()) {
      cropTypePanel.add(new JLabel(
          "<html><font size=4>Crop Masks</html></font>"), "0,0");
    }
    JButton addCropButton = new JButton(
        ResourceLoader.loadImageIcon("Plus.gif"));
    addCropButton.setPreferredSize(new Dimension(21, 21));
    addCropButton.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        addCropMask();
      }
    });
    SwingReflectionHelper.setFocusable(addCropButton, false);
    if (SystemPreferences.getUseOldStyleCropSettings()) {
      cropTypePanel.add(
          addCropButton, "1,0");
    }
    addCropButton.setToolTipText("Add new crop mask");
    removeCropButton =
        new JButton(ResourceLoader.loadImageIcon(
        "Minus.gif"));
    removeCropButton.setPreferredSize(new Dimension(22, 21));
    removeCropButton.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        removeCropSetAt(cropSetList.getSelectedIndex());
      }
    });
    SwingReflectionHelper.setFocusable(removeCropButton, false);
    if (SystemPreferences.getUseOldStyleCropSettings()) {
      cropTypePanel.add(
          removeCropButton, "3,0");
    }
    removeCropButton.setToolTipText("Remove current crop mask");
    horizontalCropButton = new JToggleButton(ResourceLoader.loadImageIcon(
        "HorizontalCrop.gif"));
    // Horizontal button. On a type 4 mask the user must confirm, and Cancel resyncs the buttons
    // and returns. Otherwise updateOrientation resets the type from the image's shape, but type 1
    // is set again below with the rotation read beforehand, so the mask ends horizontal.
    horizontalCropButton.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        if (cropMask == null) {
          return;
        }

        if (currentCropButton == null || currentCropButton != horizontalCropButton) {
          if (currentCropButton != null &&
              cropMask.getType() != 4 &&
              !(cropToggle != null && cropToggle.isSelected())) {
            cropMask.setType(1);
            updateOrientation();
          }
          if (cropMask.getType() == 4 &&
              !confirmCropTypeChange()) {
            currentCropButton = horizontalCropButton;
            updateCropTypeButtons();
            currentCropButton = null;
            return;
          }
          cropMask.setType(1);
          updateOrientation();
          // With the crop toggle selected, the bounding box handler takes over mouse drags.
          if (cropToggle != null && cropToggle.isSelected()) {
            displayPane.setDragHandler(cropHandler);
          }
          resetCropTool();
          updateRotateButtons();
        }
        if (cropMask != null) {
          double angle = cropMask.getRotation();
          cropMask.setType(1);
          cropMask.setRotation(angle);
          // Group tools switch display mode and are refitted instead of rebuilt.
          if (activeCrop instanceof ItemGroup) {
            ( (ItemGroup) activeCrop).setDisplayMode(1);
            fitGroupToImage( (ItemGroup) activeCrop);
            displayPane.updateSize();
            return;
          }
          resetCropTool();
          repaint();
        }
      }
    });
    if (SystemPreferences.getUseOldStyleCropSettings()) {
      cropTypePanel.add(
          horizontalCropButton, "5,0");
    }
    else {
      cropTypePanel.add(
          horizontalCropButton, "0,0");
    }
    horizontalCropButton.setPreferredSize(new Dimension(buttonWidth,
        buttonHeight));
    SwingReflectionHelper.setFocusable(horizontalCropButton, false);
    cropTypeGroup.add(horizontalCropButton);
    horizontalCropButton.setToolTipText("Horizontal crop mask");
    verticalCropButton = new JToggleButton(ResourceLoader.loadImageIcon(
        "VerticalCrop.gif"));
    // Vertical button, the same steps for type 2; a group tool also refreshes the quantity panel.
    verticalCropButton.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {

        if (cropMask == null) {
          return;
        }
        if (currentCropButton == null || currentCropButton != verticalCropButton) {
          if (currentCropButton != null &&
              cropMask.getType() != 4 &&
              !(cropToggle != null && cropToggle.isSelected())) {
            cropMask.setType(2);
            updateOrientation();
          }
          if (cropMask.getType() == 4 &&
              !confirmCropTypeChange()) {
            currentCropButton = verticalCropButton;
            updateCropTypeButtons();
            currentCropButton = null;
            return;
          }
          cropMask.setType(2);
          updateOrientation();
          if (cropToggle != null && cropToggle.isSelected()) {
            displayPane.setDragHandler(cropHandler);
          }
          resetCropTool();
          updateRotateButtons();
        }
        if (cropMask != null) {
          double angle = cropMask.getRotation();

          cropMask.setType(2);
          cropMask.setRotation(angle);
          if (activeCrop instanceof ItemGroup) {
            ( (ItemGroup) activeCrop).setDisplayMode(2);
            fitGroupToImage( (ItemGroup) activeCrop);
            getQtyPanel().refresh();
            return;
          }
          resetCropTool();
          repaint();
        }
      }
    });
    verticalCropButton.setPreferredSize(new Dimension(buttonWidth,
        buttonHeight));
    SwingReflectionHelper.setFocusable(verticalCropButton, false);
    if (SystemPreferences.getUseOldStyleCropSettings()) {
      cropTypePanel.add(
          verticalCropButton, "5,1");
    }
    else {
      cropTypePanel.add(
          verticalCropButton, "1,0");
    }
    cropTypeGroup.add(verticalCropButton);
    verticalCropButton.setToolTipText("Vertical crop mask");
    squareCropButton = new JToggleButton(ResourceLoader.loadImageIcon(
        "SquareCrop.gif"));
    // Square button, the same steps for type 3; for a non-square image updateOrientation first
    // sets 1 or 2, and the later setType(3) restores square.
    squareCropButton.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        if (cropMask == null) {
          return;
        }
        if (currentCropButton == null || currentCropButton != squareCropButton) {
          if (currentCropButton != null &&
              !(cropToggle != null && cropToggle.isSelected()) &&
              cropMask.getType() != 4) {
            cropMask.setType(3);
            updateOrientation();
          }
          if (cropMask.getType() == 4 &&
              !confirmCropTypeChange()) {
            currentCropButton = squareCropButton;
            updateCropTypeButtons();
            currentCropButton = null;
            return;
          }
          cropMask.setType(3);
          updateOrientation();
          if (cropToggle != null && cropToggle.isSelected()) {
            displayPane.setDragHandler(cropHandler);
          }
          resetCropTool();
          updateRotateButtons();
        }
        if (cropMask != null) {
          double angle = cropMask.getRotation();

          cropMask.setType(3);
          cropMask.setRotation(angle);
          if (activeCrop instanceof ItemGroup) {
            ( (ItemGroup) activeCrop).setDisplayMode(3);
            fitGroupToImage( (ItemGroup) activeCrop);
            getQtyPanel().refresh();
            return;
          }
          resetCropTool();
          repaint();
        }
      }
    });
    squareCropButton.setPreferredSize(new Dimension(buttonWidth, buttonHeight));
    SwingReflectionHelper.setFocusable(squareCropButton, false);
    if (SystemPreferences.getUseOldStyleCropSettings()) {
      cropTypePanel.add(
          squareCropButton, "5,2");
    }
    else {
      cropTypePanel.add(
          squareCropButton, "2,0");
    }
    cropTypeGroup.add(squareCropButton);
    squareCropButton.setToolTipText("Square crop mask");
    cropSetList = new JList();
    cropSetList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
    cropSetList.setCellRenderer(new CropSetListCellRenderer());
    // Manual selection in the mask list. guardian records whether the old mask had B&W or sepia,
    // and after switching the pane is resized when the old or new mask has either, since the
    // displayed image depends on them.
    cropSetList.addListSelectionListener(new ListSelectionListener() {
      public void valueChanged(ListSelectionEvent evte) {
        if (ignoreListEvents) {
          return;
        }
        boolean guardian = false;
        if (cropMask != null) {
          guardian = cropMask.isResolutionChecked() ||
              cropMask.isLocked();
        }
        selectCropSetAt(cropSetList.getSelectedIndex());
        getQtyPanel().clearSelection();
        if (imageGroup != null) {
          OrderProcessor currentOrder = imageGroup.getCurrentOrder();
          ImageOrder io = currentOrder.getImageSelection(image);
          // Highlights the first positive quantity ordered for this exact mask, with its size.
          if (io != null && io.getQtys().size() > 0) {
            boolean found = false;
            for (int i = 0; i < io.getQtys().size() && !found; i++) {
              if ( ( (ImageOrder.Qty) io.getQtys().get(i)).crop.equals(
                  cropMask) &&
                  ( (ImageOrder.Qty) io.getQtys().get(i)).count > 0) {
                PrintSize cropSize = ( (ImageOrder.Qty) io.getQtys().get(
                    i)).size;
                getQtyPanel().selectItem(cropMask, cropSize, false);
                found = true;
              }
            }
          }
        }
        if (cropMask != null && cropMask.isResolutionChecked() ||
            cropMask != null && cropMask.isLocked() ||
            cropMask != null && guardian) {
          displayPane.updateSize();
          repaint();
        }
      }
    });
    JScrollPane cropSetPanel = new JScrollPane(cropSetList);
    if (SystemPreferences.getUseOldStyleCropSettings()) {
      cropTypePanel.add(
          cropSetPanel, "0,1,3,2");
    }
    return cropTypePanel;
  }

  /**
   * True only for Continue; Cancel or closing the dialog returns false.
   */
  private boolean confirmCropTypeChange() {
    String[] options = {
        "Cancel", "Continue"};
    if (JOptionPane.showOptionDialog(ImageMain.instance,
                                     "<html>You cannot change the crop type for an album crop.<p>Attempting to change the crop type for an album crop<br>will cause a new crop set to be created. Would you <br>like to continue?",
                                     "Create New Crop Set?",
                                     JOptionPane.YES_NO_OPTION,
                                     JOptionPane.WARNING_MESSAGE,
                                     null,
                                     options,
                                     options[1]) == 1) {
      return true;
    }
    return false;
  }

  /**
   * Adds an EditorMouseListener to each component under targetPanel, depth first; only components
   * present at the time of the call are covered.
   */
  private void addEditorListeners(Container targetPanel) {
    for (int i = 0; i < targetPanel.getComponentCount(); i++) {
      Component comp = targetPanel.getComponent(i);
      comp.addMouseListener(new EditorMouseListener(comp));
      if (comp instanceof Container) {
        addEditorListeners( (Container) comp);
      }
    }
  }

  /**
   * Undecorated popup with one radio item per ranking, selected where the ranking contains the
   * image, placed just below the Ranking button.
   */
  private void showOrderMenu(Component at) {
    orderMenu = new JDialog(mainWindow);
    SwingReflectionHelper.setUndecorated(orderMenu, true);
    JPanel content = new JPanel(new GridLayout(0, 1));
    final ImageGroup currentGroup = (ImageGroup) mainWindow.getLightTablePanel().
        getGroup();
    final ImageData[] images = {
        image};
    ButtonGroup menuGroup = new ButtonGroup();
    for (Iterator i = imageGroup.getRankings().iterator(); i.hasNext(); ) {
      final RankingGroup ranking = (RankingGroup) i.next();
      JRadioButton item = new JRadioButton(ranking.getName2());
      item.setSelected(ranking.containsImage(images[0]));
      item.setFocusable(false);
      item.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent ae) {
          // Picking a ranking other than the light table's current group adds the image to it;
          // when the light table group no longer holds the image, the light table switches to that
          // ranking and the image is shown again. The menu closes in every case.
          if (images != null && ranking != currentGroup) {
            setCursor(new Cursor(Cursor.WAIT_CURSOR));
            ImageData current = image;
            ranking.addImages(images);
            toolBar.invalidate();
            toolBar.validate();
            toolBar.repaint();
            if (!((ImageGroup) mainWindow.getLightTablePanel().getGroup()).containsImage(current)) {
              mainWindow.getLightTablePanel().selectGroup(ranking);
              //keep the current image if we possible can
              setImage(current);
            }
            setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
          }
          hideOrderMenu();
        }
      });
      menuGroup.add(item);
      content.add(item);
    }
    content.setBorder(new EtchedBorder());
    orderMenu.getContentPane().add(content);
    Point location = at.getLocationOnScreen();
    location.y += at.getHeight();
    // One pixel higher when SystemPreferences.isMacOs103 is set.
    if (SystemPreferences.isMacOs103) {
      location.y--;
    }
    orderMenu.setResizable(false);
    orderMenu.pack();
    orderMenu.setLocation(location.x, location.y);
    orderMenu.setVisible(true);
  }

  /**
   * Disposes the popup and clears the field so the Ranking button opens a fresh one next time.
   */
  private void hideOrderMenu() {
    if (orderMenu != null) {
      orderMenu.dispose();
      orderMenu = null;
    }
  }

  public ImageData getImage() {
    return image;
  }

  public CropTool getActiveCrop() {
    return activeCrop;
  }

  public ImageDisplayPane getDisplayPane() {
    return displayPane;
  }

  public OrderPanel getOrderGrid() {
    return orderPanel;
  }

  public OrderPanel3 getQtyPanel() {
    return orderQtyPanel;
  }

  /**
   * Shows a CropSet value as Crop Mask plus its row index; other values, such as the names
   * populateCropSetList sets, render as given.
   */
  private class CropSetListCellRenderer
      extends DefaultListCellRenderer {
    private CropSetListCellRenderer() {
      super();

   }

    public Component getListCellRendererComponent(JList list, Object value,
                                                  int index,
                                                  boolean isSelected,
                                                  boolean hasFocus) {
      if (value instanceof CropSet) {
        value = "Crop Mask " + index;
      }
      return super.getListCellRendererComponent(
          list, value, index, isSelected, hasFocus);
    }
  }

  /**
   * Saves all crop sets of the image, then copies its storage key into the crop set; setTarget
   * must come first. run is synchronized, so overlapping saves through one instance run one after
   * another.
   */
  public static class CropSetSave
      extends Thread {
    private ImageData image = null;
    private CropSet cropSet = null;

    public void setTarget(ImageData data, CropSet set) {
      image = data;
      cropSet = set;
    }

    public synchronized void run() {
      image.saveCropSets();
      cropSet.setStorageKey(image.getStorageKey());
    }
  }

  /**
   * On a press outside buttons, pulls focus to this panel; entering any component closes the
   * ranking popup.
   */
  private class EditorMouseListener
      extends MouseAdapter {
    private Component component = null;

    public EditorMouseListener(Component comp) {
      component = comp;
    }

    public void mousePressed(MouseEvent mouseEvent) {
      if (! (component instanceof AbstractButton)) {
        requestFocusInWindow();
      }
    }

    public void mouseEntered(MouseEvent e) {
      hideOrderMenu();
    }
  }

  /**
   * Draws the current image scaled into the pane under the crop tool. updateSize sets the pane
   * size and clears scaledImage; paint rebuilds it from the low resolution image at once and lets
   * MyScaleThread replace it with a rescaled copy.
   */
  public class ImageDisplayPane
      extends ScrollablePanel {
    /**
     * Zoom factor against the low resolution size; -1, or any value up to 0, means fit to the
     * holder.
     */
    private float zoomScale = -1;
    private BoundingBoxTool dragHandler = null;
    private CropTool cropTool = null;
    private boolean clipToCrop = false;
    /**
     * Size scaledImage is drawn at; MyScaleThread may update this same object to the rescaled
     * result's size.
     */
    private Dimension scaledSize = null;
    public BufferedImage scaledImage = null;
    protected int maxSize = 100;
    public boolean displayEnabled = true;
    /**
     * Space kept around the image; drawing is offset by half of it, 5 pixels.
     */
    private int margin = 10;
    private MyScaleThread scaleThread = null;
    protected int minWidth = 125;
    protected int minHeight = 125;
    protected int maxWidth = 147;
    protected int maxHeight = 147;
    protected int borderWidth = 1;
    protected Image shadowImage = ResourceLoader.loadImageIcon(
        "shadow_thumb.png").getImage();
    protected int shadowX = 4;
    protected int shadowY = 4;
    protected Color highlightColor = Color.green;
    protected Color backgroundColor = Color.DARK_GRAY;
    protected Color borderColor = Color.DARK_GRAY;
    protected Color paperColor = Color.WHITE;
    protected boolean shadowEnabled = false;
    private Color overlayColor = null;
    private Dimension cachedSize = null;

    public ImageDisplayPane() {

      if (SystemPreferences.isMacOs && SystemPreferences.isJava13) {
          margin = 10;
      }
   }

   /**
    * Example: 2 with a low resolution size of 800x533 makes the pane 1600x1066.
    */
   public void setZoom(float scale) {
      zoomScale = scale;
      this.updateSize();
    }

    protected void applyPreferences() {

      highlightColor = Color.WHITE;
      backgroundColor = new Color(SystemPreferences.
                                  getLightTableBackgroundColor());
      borderColor = new Color(SystemPreferences.
                              getLightTableBackgroundColor());
      paperColor = new Color(SystemPreferences.getLightTableTextColor());
      shadowEnabled = SystemPreferences.getShowLightTableThumbShadow();
      setBackground(backgroundColor);
      setOpaque(true);
    }

    /**
     * Zoom mode sizes the pane from the low resolution image; fit mode uses the holder less its
     * insets and the margin, so a 900x700 holder without insets gives 890x690. Both clear
     * scaledImage so the next paint rebuilds it.
     */
    public void updateSize() {
      if (zoomScale > 0 && image != null) {
        //use the image's natural scale factor
        Dimension size = image.getLowResSize();
        Dimension newSize = new Dimension( (int) ( size.getWidth() * zoomScale),
                               (int) ( size.getHeight() * zoomScale));
        setPreferredSize(newSize);
        setSize(newSize);
        setMaximumSize(newSize);
        ImageEditPanel.this.validate();
        scaledImage = null;
      }
      else {
        Dimension sd = displayHolder.getSize();
        Insets insets = displayHolder.getInsets();
        sd.width = sd.width - insets.left - insets.right - margin;
        sd.height = sd.height - insets.top - insets.bottom - margin;
        setPreferredSize(sd);
        setSize(sd);
        setMaximumSize(sd);
        ImageEditPanel.this.validate();
        scaledImage = null;
      }
      if (orderQtyPanel != null) {
        orderQtyPanel.refresh();
      }
    }

    /**
     * No insets, so the whole pane size is used for fitting and drawing.
     */
    public Insets getInsets() {
      return new Insets(0, 0, 0, 0);
    }

    public Insets getInsets(Insets i) {
      return getInsets();
    }

    /**
     * The size fit mode would use, computed without applying it.
     */
    public Dimension getAvailableSize() {
      Dimension sd = displayHolder.getSize();
      Insets insets = displayHolder.getInsets();
      sd.width = sd.width - insets.left - insets.right - margin;
      sd.height = sd.height - insets.top - insets.bottom - margin;
      return sd;
    }

    public float getZoom() {
      return zoomScale;
    }

    public BoundingBoxTool getDragHandler() {
      return dragHandler;
    }

    /**
     * Clipping hides the tool's outline and selects the tool; unclipping also unselects
     * previewButton so the toolbar stays in step with F11.
     */
    public void setClipped(boolean clipped) {
      if (cropTool != null) {
        cropTool.visible = !clipped;
        if (clipped) {
          cropTool.setSelected(clipped);
        } else
          previewButton.setSelected(false);
      }
      clipToCrop = clipped;
    }

    public boolean isClipped() {
      return clipToCrop;
    }

    public void setDragHandler(BoundingBoxTool handler) {
      // The crop tool is detached while the handler drags; clearDragHandler reattaches it.
      clearDragHandler();
      if (cropTool != null) {
        removeMouseListener(cropTool);
        removeMouseMotionListener(cropTool);
        cropTool.attached = false;
      }
      dragHandler = handler;
      addMouseListener(dragHandler);
      addMouseMotionListener(dragHandler);
    }

    public void refreshDisplay() {
      updateSize();
      repaint();
    }

    /**
     * If the handler was the bounding box tool, cropToggle is unselected. The crop tool is
     * reattached only when detached, so its listeners are never added twice.
     */
    public void clearDragHandler() {
      if (dragHandler == null) {
        return;
      }
      if (dragHandler == cropHandler) {
        cropToggle.setSelected(false);
      }
      removeMouseListener(dragHandler);
      removeMouseMotionListener(dragHandler);
      dragHandler = null;
      if (cropTool != null) {
        if (!cropTool.attached) {
          cropTool.attached = true;
          cropTool.setSelected(true);
          addMouseListener(cropTool);
          addMouseMotionListener(cropTool);
        }
        repaint();
      }
    }

    public CropTool getCropTool() {
      return cropTool;
    }

    /**
     * Clearing the old tool first means clearDragHandler below finds no tool to reattach. The
     * tool's model becomes the panel's cropMask.
     */
    public void setCropTool(CropTool tool) {
      clearCropTool();
      clearDragHandler();
      cropMask = tool.getCropModel();
      cropTool = tool;
      addMouseListener(cropTool);
      addMouseMotionListener(cropTool);
    }

    /**
     * Sets the mask type and, for a group tool, the matching display mode.
     */
    static void setCropRotationOf(ImageDisplayPane pane, int type) {
      pane.setCropRotation(type);
    }

    private void setCropRotation(int type) {
      cropMask.setType(type);
      if (cropTool instanceof ItemGroup) {
        ( (ItemGroup) cropTool).setDisplayMode(type);
      }
    }

    /**
     * True only for an ItemGroup with a selection; the rotate buttons then undo their tilt.
     */
    public boolean hasFixedCrop() {
      boolean hasCrop = false;
      if (cropTool instanceof ItemGroup) {
        hasCrop = ( (ItemGroup) cropTool).hasSelection();
      }
      return hasCrop;
    }

    public void clearCropTool() {
      if (cropTool != null) {
        removeMouseListener(cropTool);
        removeMouseMotionListener(cropTool);
        cropTool = null;
      }
    }

    /**
     * Refreshes the quantity panel on each paint. With no cached image, any running scale thread
     * is cancelled, the unscaled display image and fitted size are used at once, and a low
     * priority MyScaleThread is started, except on Mac OS outside the production studio when the
     * mask has neither B&W nor sepia.
     */
    public void paint(Graphics g) {
      super.paint(g);
      if (orderQtyPanel != null) {
        orderQtyPanel.refresh();
      }

      if (scaledImage == null && displayEnabled) {
        //must reset the image display
        if (image != null) {
          if (scaleThread != null) {
            scaleThread.cancelled = true;
            scaleThread.cancel();
          }
          scaledImage = getDisplayImage();
          scaledSize = getDisplaySize();
          if (!SystemPreferences.isMacOs || ImageMain.isProductionStudio || cropMask.isResolutionChecked() || cropMask.isLocked())
          {
            scaleThread = new MyScaleThread();
            scaleThread.setPriority(Thread.MIN_PRIORITY);
            scaleThread.start();
          }
        }
      }
      // Everything is drawn offset by margin / 2. In preview the graphics are clipped to the crop
      // shape; otherwise the whole image is drawn with the crop shape over it.
      if (scaledImage != null && displayEnabled) {
        if (cropTool != null) {
          if (clipToCrop) {
            Graphics2D g2 = (Graphics2D) g;
            g2.translate(margin / 2, margin / 2);
            g2.clip(cropTool.getDrawShape(g2));
            g2.drawImage(scaledImage, 1, 1, scaledSize.width,
                         scaledSize.height, this);
            cropTool.getDrawShape(g2);
            g2.dispose();
            g2 = null;
          }
          else {
            g.translate(margin / 2, margin / 2);
            g.drawImage(scaledImage, 0, 0, scaledSize.width,
                        scaledSize.height, null);
            cropTool.getDrawShape( (Graphics2D) g);
          }
        }
        else {
          if (ImageMain.isProductionStudio) {
            g.translate(margin / 2, margin / 2);
            g.drawImage(scaledImage, 1, 1, scaledSize.width,
                        scaledSize.height, null);
          }
          else {
            if (clipToCrop) {
              Graphics2D g2 = (Graphics2D) g;
              g2.translate(margin / 2, margin / 2);
              g2.clip(cropTool.getDrawShape(g2));
              g2.drawImage(scaledImage, 1, 1,
                           scaledSize.width,
                           scaledSize.height, this);
              cropTool.getDrawShape(g2);
              g2.dispose();
              g2 = null;
            }
            else {
              g.translate(margin / 2, margin / 2);
              g.drawImage(scaledImage, 1, 1, scaledSize.width,
                          scaledSize.height, null);
              cropTool.getDrawShape( (Graphics2D) g);
            }
          }
        }
      }
    }

    /**
     * Picks the low resolution variant: when FeatureFlags.isProduct1Registered is false,
     * getLowResTurned for B&W masks and getLowResFlipped otherwise; when it is true,
     * getLowResMirrored for B&W masks and getImage3 otherwise.
     */
    protected BufferedImage getDisplayImage() {
      if (!FeatureFlags.isProduct1Registered()) {
        if (cropMask != null && cropMask.isResolutionChecked()) {
          return image.getLowResTurned();
        }
        return image.getLowResFlipped();
      }
      else
      {
        if (cropMask != null && cropMask.isResolutionChecked()) {
          return image.getLowResMirrored();
        }
        return image.getImage3();
      }
    }

    /**
     * Image size fitted into the pane less the margin, or null without an image.
     */
    public Dimension getDisplaySize() {
      if (image != null) {
        Dimension size = image.getFittedSize(new Dimension(getSize().width - margin,
            getSize().height - margin));
        return size;
      }
      return null;
    }

    /**
     * Uses the preferred size, which updateSize sets equal to the size it applies; null without an
     * image.
     */
    public double[] getPreferredImageSize() {
      if (image != null) {
        return image
            .computeFitSize(getPreferredSize().getWidth() - margin,
                            getPreferredSize().getHeight() - margin);
      }
      return null;
    }

    /**
     * Background rescale of the display image. It captures scaledImage and scaledSize when
     * constructed, which paint does right after setting them.
     */
    class MyScaleThread
        extends Thread {
      public boolean cancelled = false;
      private final BufferedImage sourceImage = scaledImage;
      private final Dimension targetSize = scaledSize;

      public void run() {
        if (sourceImage == null) {
          return;
        }
        // The factor is the ratio of the longest sides: a source 1024 pixels long for a 640 pixel
        // target scales by 0.625.
        double newSize = Math.max(targetSize.getWidth(), targetSize.getHeight());
        double oldSize = Math.max(sourceImage.getWidth(),
                                  sourceImage.getHeight());
        BufferedImage override = null;

        // On Mac OS or at zoom 1 the source is kept as is; sepia masks, with the locked flag, get
        // the lookup table outside the production studio.
        if (SystemPreferences.isMacOs || zoomScale == 1)
        {
         override = sourceImage;
        }
        else
        {
         override = ImageUtils.scaleImage(sourceImage, newSize / oldSize);
        }
        if (!ImageMain.isProductionStudio) {
          if (cropMask != null && cropMask.isLocked()) {
            override = ImageUtils.applyLookupTable(override);
          }
        }

        if (cancelled) {
          return;
        }
        final BufferedImage result = override;
        // The result is applied on the event thread only if not cancelled and scaledImage is still
        // the captured source; otherwise a later updateSize or paint has replaced it. targetSize
        // is the same object as scaledSize, so the drawn size follows the result.
        SwingUtilities.invokeLater(new Runnable() {
          public void run() {
            if (cancelled || scaledImage != sourceImage) {
              return;
            }
            scaledImage = result;
            if (!SystemPreferences.isMacOs && zoomScale != 1) {
              targetSize.width = result.getWidth();
              targetSize.height = result.getHeight();
            }
            repaint();
          }
        });
      }

      /**
       * Stops the thread outright; paint sets cancelled before calling this.
       */
      public void cancel() {
        stop();
      }

    }
  }

  /**
   * Holder with a single filling cell and no insets, so updateSize subtracts only the margin from
   * its size.
   */
  protected class MyPanel
      extends JPanel {
    MyPanel() {
      double margin = 10;
      double size[][] = {
          {
          TableLayout.FILL}
          , {
          TableLayout.FILL}};
      setLayout(new TableLayout(size));
    }

    public Insets getInsets() {
      return new Insets(0, 0, 0, 0);
    }

    public Insets getInsets(Insets i) {
      return getInsets();
    }
  }
}
