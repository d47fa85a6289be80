/*
 * A crop editing panel for one photo's crop set, hosted in a designer frame. bind must be called
 * first: it supplies the photo, crop set and a MatPage callback, and syncs the toolbar to the crop
 * set. The black-and-white and sepia toggles exclude each other and are kept in the crop set's
 * resolution-checked and locked flags. Each change also applies or withdraws the matching lab
 * service on the current order for every print size ordered from this crop set. The rotate buttons
 * step the crop by ±0.01 and repeat while held, using a background thread. Returning, by button or
 * double-click, writes the rotation back, saves crop sets and hands control to the designer and
 * callback.
 */
package com.torberel.client.album;

import com.torberel.client.ExternalEditorPanel;
import com.torberel.client.ImageMain;
import com.torberel.client.ImageOrder;
import com.torberel.client.ImageProject;
import com.torberel.client.SwingReflectionHelper;
import com.torberel.client.OrderProcessor;
import com.torberel.client.album.flush.LayerHost;
import com.torberel.client.album.flush.ScaledImagePanel;
import com.torberel.utils.CropSet;
import com.torberel.utils.ImageData;
import com.torberel.utils.PrintSize;
import com.torberel.utils.ResourceLoader;
import com.torberel.utils.SystemPreferences;

import info.clearthought.layout.TableLayout;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.ArrayList;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;
import javax.swing.border.LineBorder;

public class CropToolPanel
    extends JPanel
    implements ActionListener, MouseListener {

  private JFrame frame = null;
  private ImageMain imageMain = null;
  private ImageData photo = null;
  private CropSet cropState = null;
  private ScaledImagePanel cropView = null;
  private JToggleButton bwToggle = null;
  private JToggleButton sepiaToggle = null;
  private JButton servicesButton = null;
  private ImageProject appContext = null;
  /**
   * Page notified with the photo key and crop set when editing ends.
   */
  private MatPage callback = null;
  protected JTextField rotationField = null;
  private final JButton rotateLeftButton = new JButton(ResourceLoader.loadImageIcon("RotateCropSetLeft.gif"));
  private final JButton rotateRightButton = new JButton(ResourceLoader.loadImageIcon("RotateCropSetRight.gif"));
  /**
   * Signed step used by both the first press and the repeat loop: -0.01 for left, +0.01 for right.
   */
  private double rotationStep = 0d;
  /**
   * Read on the event thread inside rotateStep while being set by press and release handlers; a
   * release clears it to end the repeat loop.
   */
  private volatile boolean rotating = false;
  /**
   * Incremented on each press, so a repeat thread from an earlier press sees a newer value and
   * stops, even if the button was pressed again quickly.
   */
  private volatile int rotateGeneration = 0;
  /**
   * True between bind and returnToDesigner; exposed through isReady.
   */
  private boolean ready = false;

  public CropToolPanel(JFrame designer, ImageMain imageMain) {
    super();
    this.imageMain = imageMain;
    this.frame = designer;
    this.appContext = imageMain.getProject();

    // Listening on both the panel and the crop view lets a double-click anywhere in them return to
    // the designer.
    buildLayout();
    addMouseListener(this);
    cropView.addMouseListener(this);
  }

  private void buildLayout() {
    double trim = 0.1;
    // In TableLayout, values between 0 and 1 are fractions of the free space and larger values are
    // pixels. Columns are 10 px margins around 10/80/10 percent bands, and the FILL row holds the
    // crop view.
    double size[][] = {
        {10, trim, 0.8, trim, 10}, // Columns
        {10, 40, 28, 10, TableLayout.FILL, 10, 28, 30, 10} // Rows
    };
    setLayout(new TableLayout(size));

    // add toolbar panel
    double[][] inner = {
        {.5, 520, .5},
        {TableLayout.FILL}
    };
    JPanel toolHolder = new JPanel(new TableLayout(inner));
    Border btnBorder = null;
    if (!SystemPreferences.isMacOs) {
      try {
        btnBorder = null;
      } catch (Exception err) {
      }
    }
    // Toolbar grid: buttons sit in columns 1, 3, 5, 7, 9 and 11, with spacers and glue between
    // them.
    double iSize2[][] = {
        {5, 135, 5, 55, 10, 30, 5, 30, 5, 30, 10, 55, 5, 135, 5}, // Columns
        {TableLayout.FILL} // Rows
    };
    JToolBar toolBar = new JToolBar();
    toolBar.setLayout(new TableLayout(iSize2));
    toolBar.setFloatable(false);

    Component glue = Box.createHorizontalGlue();
    toolBar.add(glue, "0,0");

    // Black & white toggle
    bwToggle = new JToggleButton("Black & White");
    bwToggle.addActionListener(this);
    bwToggle.setActionCommand("bw");
    if (null != btnBorder) {
      bwToggle.setBorder(btnBorder);
    }
    toolBar.add(bwToggle, "1,0");

    glue = Box.createHorizontalGlue();
    toolBar.add(glue, "2,0");

    // Sepia toggle
    sepiaToggle = new JToggleButton("Sepia");
    sepiaToggle.addActionListener(this);
    sepiaToggle.setActionCommand("sepia");
    if (null != btnBorder) {
      sepiaToggle.setBorder(btnBorder);
    }
    toolBar.add(sepiaToggle, "3,0");

    glue = Box.createHorizontalGlue();
    toolBar.add(glue, "4,0");

    // Rotate Left button
    rotateLeftButton.addMouseListener(new MouseAdapter() {
      public void mousePressed(MouseEvent e) {
        // Composite (template) photos cannot have their crops rotated, so the user is told and the
        // press is ignored.
        if (null != photo && photo.isTemplate()) {
          if (photo.isTemplate()) {
            JOptionPane.showMessageDialog(frame,
                                          "Cannot rotate crops on composite images.");
          }
          return;
        }

        rotating = true;
        // The generation is captured before the null check, so even an early return invalidates
        // any older repeat thread.
        final int generation = ++rotateGeneration;
        if (null == cropState) {
          return;
        }
        // rotationStep is a relative step handed to rotateBy, not a target angle. Holding for ten
        // repeats gives -0.01 × 11 = -0.11 in total.
        rotationStep = -0.01;
        // One step applies immediately on press; the thread below only adds repeats.
        rotateCropBy(rotationStep);

        // Keep rotating the crop mask while the button is held down
        new Thread(new Runnable() {
          public void run() {
            try {
              // Repeats start after 300 ms, or 500 ms on macOS, then come every 100 ms.
              int sleepTime = 300;
              if (SystemPreferences.isMacOs) {
                sleepTime = 500;
              }
              Thread.sleep(sleepTime);
              // Stops once rotateStep reports no step: the button was released, a newer press took
              // over, or the crop set cannot rotate further that way.
              while (rotateStep(generation, false)) {
                Thread.sleep(100);
              }
            } catch (Exception err) {
              System.err.println(" COULD NOT SLEEP THE ROTATE CROP MASK BUTTON " + err);
            }
          }
        }).start();
      }

      public void mouseReleased(MouseEvent event) {
        // Shut down the rotater
        rotating = false;
        // After release, listeners are notified with the photo's storage key so other views pick
        // up the new rotation.
        refreshView();
      }
    });
    rotateLeftButton.setToolTipText("Rotate mask left");
    rotateLeftButton.setMinimumSize(new Dimension(30, 15));
    SwingReflectionHelper.setFocusable(rotateLeftButton, false);
    toolBar.add(rotateLeftButton, "5,0");

    // Rotation degree display
    rotationField = new JTextField("0°");
    rotationField.setEditable(false);
    rotationField.setHorizontalAlignment(JTextField.CENTER);
    toolBar.add(rotationField, "7,0");

    // Rotate Right button
    rotateRightButton.setNextFocusableComponent(rotateLeftButton);
    rotateRightButton.addMouseListener(new MouseAdapter() {
      public void mousePressed(MouseEvent e) {
        // Unlike the left button, template photos are ignored here without a message.
        if (null != photo && photo.isTemplate()) {
          return;
        }
        rotating = true;
        final int generation = ++rotateGeneration;
        if (null == cropState) {
          return;
        }
        rotationStep = 0.01;
        rotateCropBy(rotationStep);

        // Keep rotating the crop mask while the button is held down
        new Thread(new Runnable() {
          public void run() {
            try {
              int sleepTime = 300;
              if (SystemPreferences.isMacOs) {
                sleepTime = 500;
              }
              Thread.sleep(sleepTime);
              while (rotateStep(generation, true)) {
                Thread.sleep(100);
              }
            } catch (Exception err) {
              System.err.println(" COULD NOT SLEEP THE ROTATE CROP MASK BUTTON " + err);
            }
          }
        }).start();
      }

      public void mouseReleased(MouseEvent event) {
        // Shut down the rotater
        rotating = false;
        refreshView();
      }
    });
    SwingReflectionHelper.setFocusable(rotateRightButton, false);
    rotateRightButton.setSize(new java.awt.Dimension(30, 15));
    rotateRightButton.setPreferredSize(new java.awt.Dimension(30, 15));
    rotateRightButton.setMinimumSize(new java.awt.Dimension(30, 15));
    toolBar.add(rotateRightButton, "9,0");
    rotateRightButton.setToolTipText("Rotate mask right");

    servicesButton = new JButton("Services");
    servicesButton.addActionListener(this);
    servicesButton.setActionCommand("services");
    if (null != btnBorder) {
      servicesButton.setBorder(btnBorder);
    }
    toolBar.add(servicesButton, "11,0");
    glue = Box.createHorizontalGlue();
    toolBar.add(glue, "12,0");

    JButton externalEditorButton = new JButton("Open in external editor");
    externalEditorButton.addActionListener(this);
    externalEditorButton.setActionCommand("externaleditor");
    if (null != btnBorder) {
      externalEditorButton.setBorder(btnBorder);
    }

    toolHolder.add(toolBar, "1,0");

    // Toolbar spans columns 1 to 3 of row 2, and the crop view fills the centre cell below it.
    add(toolHolder, "1,2,3,2");
    if (frame instanceof LayerHost) {
      // With a LayerHost frame the crop view also gets that host's composite editor.
      cropView = new ScaledImagePanel((((LayerHost) frame).getCompositeEditor()), this);
    } else {
      cropView = new ScaledImagePanel(this);
    }
    add(cropView, "2,4");

    JButton ok = new JButton("<< Return To Designer");
    ok.addActionListener(this);
    ok.setActionCommand("return");

    double[][] outer = {
        {.5, 200, .5},
        {TableLayout.FILL}
    };
    JPanel okHolder = new JPanel(new TableLayout(outer));
    okHolder.add(ok, "1,0");

    add(okHolder, "1,6,3,6");

  }

  /**
   * Sets which photo and crop set we are applying.
   */
  public void bind(ImageData photo, CropSet cropState, MatPage callback) {
    this.photo = photo;
    this.cropState = cropState;
    this.callback = callback;
    cropView.setAlbum(photo, cropState);
    // The mouse handler keeps rotation scaled by 100, so a crop rotation of 0.05 is handed over as
    // 5; returnToDesigner divides by 100.
    this.cropView.getMouseHandler().setRotation(this.cropState.getRotation() * 100);
    updateRotationText();
    syncToggles();
    updateServicesBorder();
    // Set last so isReady turns true only once every view is synced to the new crop set.
    this.ready = true;
  }

  private void syncToggles() {
    // Black-and-white is shown from the resolution-checked flag and sepia from the locked flag.
    bwToggle.setSelected(cropState.isResolutionChecked());
    sepiaToggle.setSelected(cropState.isLocked());
  }

  public boolean isReady() {
    return this.ready;
  }

  private void applyBlackWhite() {
    boolean autoOrdering = true;

    // loop through all same size
    OrderProcessor currentOrder = appContext.getCurrentOrder();
    // Collects the print size of every quantity ordered for this crop set; the lab service calls
    // apply to all of them.
    ArrayList<ImageOrder.Qty> quantities = currentOrder.getCropSetQuantities(photo, cropState);
    ArrayList<PrintSize> sizes = new ArrayList<PrintSize>();
    for (ImageOrder.Qty qty : quantities) {
      sizes.add(qty.size);
    }

    if (bwToggle.isSelected()) {
      // Turning black-and-white on first withdraws sepia and clears its flag, so at most one tone
      // applies.
      if (cropState.isLocked()) {
        if (autoOrdering) {
          appContext.getLab().applySepiaService(photo, cropState, sizes, appContext.getCurrentOrder(), false);
        }
        cropState.setLocked(false);
      }
      sepiaToggle.setSelected(false);
      cropState.setResolutionChecked(true);

      if (autoOrdering) {
        appContext.getLab().applyBwService(photo, cropState, sizes, appContext.getCurrentOrder(), true);

        ArrayList<Object> tmpOrderArray = new ArrayList<Object>();
        String tmpOrderID = appContext.getLab().getBwId();
        if (appContext.getLab().isBwCropLevel()) {
          tmpOrderArray.add(appContext.getLab().getImageServiceByKey(tmpOrderID));
        } else {
          tmpOrderArray.add(appContext.getLab().getOrderServiceByKey(tmpOrderID));
        }
      }
    } else {
      // Turning off clears the flag and withdraws the black-and-white service for the same sizes.
      cropState.setResolutionChecked(false);
      if (autoOrdering) {
        //should set to false
        appContext.getLab().applyBwService(photo, cropState, sizes, appContext.getCurrentOrder(), false);
      }
    }
    cropView.refresh();

    // Listeners are notified with the photo's storage key, then the Services button border is
    // updated to reflect the new order state.
    cropState.notifyListeners(photo.getStorageKey());
    updateServicesBorder();

  }

  private void applySepia() {
    boolean autoOrdering = true;

    // loop through all same size
    OrderProcessor currentOrder = appContext.getCurrentOrder();
    ArrayList<ImageOrder.Qty> quantities = currentOrder.getCropSetQuantities(photo, cropState);
    ArrayList<PrintSize> sizes = new ArrayList<PrintSize>();
    for (ImageOrder.Qty qty : quantities) {
      sizes.add(qty.size);
    }

    if (sepiaToggle.isSelected()) {
      // Mirror of applyBlackWhite: black-and-white is withdrawn before sepia is applied.
      if (cropState.isResolutionChecked()) {
        if (autoOrdering) {
          appContext.getLab().applyBwService(photo, cropState, sizes, appContext.getCurrentOrder(), false);
        }
        cropState.setResolutionChecked(false);
      }
      cropState.setLocked(true);
      bwToggle.setSelected(false);
      if (autoOrdering) {
        appContext.getLab().applySepiaService(photo, cropState, sizes, appContext.getCurrentOrder(), true);

        ArrayList<Object> tmpOrderArray = new ArrayList<Object>();
        String tmpOrderID = appContext.getLab().getSepiaId();
        if (appContext.getLab().isBwCropLevel()) {
          tmpOrderArray.add(appContext.getLab().getImageServiceByKey(tmpOrderID));
        } else {
          tmpOrderArray.add(appContext.getLab().getOrderServiceByKey(tmpOrderID));
        }
      }
    } else {
      cropState.setLocked(false);
      if (autoOrdering) {
        //should set to false
        appContext.getLab().applySepiaService(photo, cropState, sizes, appContext.getCurrentOrder(), false);
      }
    }

    this.setCursor(new Cursor(Cursor.WAIT_CURSOR));
    cropView.refresh();
    this.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));

    cropState.notifyListeners(photo.getStorageKey());
    updateServicesBorder();
  }

  private void openServices() {
    OrderProcessor order = appContext.getCurrentOrder();
    // Apply existing services to the order
    if (frame instanceof AlbumDesigner) {
      // The order window opens only when the frame is an AlbumDesigner; the border is refreshed
      // right after.
      appContext.getLab().showOrderWindow((AlbumDesigner) frame, photo, cropState, order);
    }
    updateServicesBorder();

    // Image-level services are looked up by storage key, and crop-level ones below by storage key
    // with the crop set id appended.
    String orderID = order.getImageServices(photo.getStorageKey());
    ArrayList<String> associatedOrderIDArray = appContext.getLab().splitValues(orderID);
    ArrayList<Object> tmpOrderArray = new ArrayList<Object>();
    for (String tmpString : associatedOrderIDArray) {
      tmpOrderArray.add(appContext.getLab().getImageServiceByKey(tmpString));
    }

    if (appContext.getLab().isBwCropLevel()) {
      ArrayList<String> associatedCropIDArray = new ArrayList<String>();
      orderID = order.getImageServices(photo.getStorageKey()
                                           + cropState.getCropSetId());
      if (orderID != null && !"".equals(orderID)) {
        associatedCropIDArray.addAll(appContext.getLab().splitValues(orderID));
      }

      ArrayList<Object> tmpCropArray = new ArrayList<Object>();
      for (String tmpString : associatedCropIDArray) {
        tmpCropArray.add(appContext.getLab().getImageServiceByKey(tmpString));
      }
    }

    this.setCursor(new Cursor(Cursor.WAIT_CURSOR));
    cropView.refresh();

    // Toggles are reset from the crop set's flags so they match whatever state the services window
    // left.
    if (cropState.isResolutionChecked()) {
      bwToggle.setSelected(true);
    } else {
      bwToggle.setSelected(false);
    }

    if (cropState.isLocked()) {
      sepiaToggle.setSelected(true);
    } else {
      sepiaToggle.setSelected(false);
    }
    this.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
  }

  /**
   * Applies one rotation step, given the photo size, then enables each button only if the crop set
   * can still turn that way. The text field and mouse handler (scaled by 100) are updated to
   * match.
   */
  private void rotateCropBy(final double angle) {

    // Rotate the crop by the given step
    cropState.rotateBy(angle,
                       photo.getSize());

    rotateLeftButton.setEnabled(cropState.canRotateBackward());
    rotateRightButton.setEnabled(cropState.canRotateForward());
    rotationField.setText(cropState.getRotationText());
    cropView.getMouseHandler().setRotation(cropState.getRotation() * 100);
    repaint();
  }

  /**
   * Called from the repeat thread; the check and step run on the event thread through
   * invokeAndWait. The one-element array carries the result back. It returns true only while the
   * button is held, the generation still matches and the crop set can still turn in that
   * direction.
   */
  private boolean rotateStep(final int generation, final boolean forward) throws Exception {
    final boolean[] stepped = {false};
    SwingUtilities.invokeAndWait(new Runnable() {
      public void run() {
        if (rotating && generation == rotateGeneration
            && (forward ? cropState.canRotateForward() : cropState.canRotateBackward())) {
          rotateCropBy(rotationStep);
          stepped[0] = true;
        }
      }
    });
    return stepped[0];
  }

  private void refreshView() {
    setCursor(new Cursor(Cursor.WAIT_CURSOR));
    setCursor(new Cursor(Cursor.DEFAULT_CURSOR));

    // Listeners are notified with the photo's storage key so other views redraw with the current
    // crop.
    cropState.notifyListeners(photo.getStorageKey());
    repaint();
  }

  /**
   * Both directions start enabled on bind. The first rotateCropBy narrows them to what the crop set
   * allows.
   */
  private void updateRotationText() {
    rotationField.setText(cropState.getRotationText());
    rotateLeftButton.setEnabled(true);
    rotateRightButton.setEnabled(true);
  }

  /**
   * A blue 2 px border marks the Services button when services exist, and a 1 px gray border when
   * none do.
   */
  private void updateServicesBorder() {
    ImageProject project = this.imageMain.getProject();
    boolean useDefaultBorder = false;
    String orderID = project.getCurrentOrder().getImageServices(photo.getStorageKey());

    boolean hasCropService = false;
    // When no image-level service is recorded, the crop-level key is checked: storage key plus
    // crop set id, so key "abc" and id 7 give "abc7". A crop service containing this id is also
    // checked.
    if ((orderID == null && cropState != null) || ("".equals(orderID) && cropState != null)) {
      //Get the crop-level service
      orderID = project.getCurrentOrder().getImageServices(photo.getStorageKey()
                                                               + cropState.getCropSetId());
      hasCropService = project.getCurrentOrder().hasCropServiceContaining(photo.getStorageKey(),
                                                                          String.valueOf(cropState.getCropSetId()));
    }

    // A null image-level entry with no crop service, or an empty entry, falls back to the gray
    // border; a null button is left untouched.
    if ((orderID == null && !hasCropService) || (servicesButton == null)
        || "".equals(orderID)) {
      // No services, revert to default border
      useDefaultBorder = true;
    } else {
      servicesButton.setBorder(new LineBorder(Color.blue, 2, false));
    }

    if (useDefaultBorder && null != servicesButton) {
      servicesButton.setBorder(new LineBorder(Color.gray, 1, false));
    }
  }

  private void returnToDesigner() {
    // Cleared first so isReady reports false while the crop is saved and the designer takes over.
    ready = false;
    refreshCrop();
    // Converts the mouse handler's rotation back to crop units, e.g. 5 becomes 0.05, before the
    // crop sets are saved.
    cropState.setRotation(cropView.getMouseHandler().getRotation() / 100);
    photo.saveCropSets();
    if (frame instanceof AlbumDesigner) {
      ((AlbumDesigner) frame).setCursor(new Cursor(Cursor.WAIT_CURSOR));
      ((AlbumDesigner) frame).endDesign();
      ((AlbumDesigner) frame).setCursor(new Cursor(Cursor.DEFAULT_CURSOR));

      // The callback page is told about the edited crop set only when the frame is an
      // AlbumDesigner.
      callback.setTextStyle(photo.getStorageKey(), cropState);
    }

  }

  public void refreshCrop() {
    cropView.refresh();
  }

  public void mousePressed(MouseEvent e) {}

  public void mouseReleased(MouseEvent e) {}

  public void mouseClicked(MouseEvent e) {
    // Any click count above one, on this panel or the crop view, ends editing.
    if (e.getClickCount() > 1) {
      returnToDesigner();
    }
  }

  public void mouseExited(MouseEvent e) {}

  public void mouseEntered(MouseEvent e) {}

  public void actionPerformed(ActionEvent e) {

    String eventCmd = e.getActionCommand();
    // Commands come from the setActionCommand calls in buildLayout; null or unknown commands are
    // ignored.
    if (eventCmd == null) {
      return;
    }

    if (eventCmd.equals("return")) {
      returnToDesigner();
    } else if (eventCmd.equals("bw")) {
      applyBlackWhite();
    } else if (eventCmd.equals("sepia")) {
      applySepia();
    }  else if (eventCmd.equals("externaleditor")) {
      if (frame instanceof LayerHost) {
        new ExternalEditorPanel(imageMain, photo, (LayerHost) frame);
      }
    } else if (eventCmd.equals("services")) {
      openServices();
    }
  }
}
