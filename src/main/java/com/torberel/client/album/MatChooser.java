/*
 * Shows a non-modal dialog for picking an album mat for a page, listing the catalog's mats for the
 * album size in an "All Mats" tab and a "My Favorites" tab. buildUi lays out the dialog, and
 * populateMats refills both panels whenever the image-count filter, the tab or the favorites
 * change; filterCount and initialFilterCount carry the current and the caller's count between
 * these steps. highlightMat sets selectedMat, which Select, Add to Favorites and Remove From
 * Favorites act on, each warning when none is chosen. selectMat hands the chosen mat's maps to the
 * MatPage listener, and reopen reuses the same instance for later pages.
 */
package com.torberel.client.album;

import com.torberel.ui.ScrollablePanel;
import com.torberel.utils.KeyboardShortcutQueue;
import com.torberel.utils.SystemPreferences;

import info.clearthought.layout.TableLayout;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class MatChooser {
   JDialog dialog = null;

   /**
    * Set only by highlightMat and never reset here, so after a refill it still holds the panel
    * from before the refill; the buttons use only its title.
    */
   private AlbumMatPanel selectedMat = null;
   private MatDisplay matDisplay = null;
   private AlbumDataStore catalog = null;
   public AlbumPanel session;
   private String albumSizeId = null;
   private String albumId = null;
   private JScrollPane allMatsScroll = null;
   private JScrollPane favoritesScroll = null;
   private JTabbedPane tabs = null;
   /**
    * Image count passed in by the caller. The constructor and reopen turn 0 into 6969, so "Current
    * number of images" then also shows every mat.
    */
   private int initialFilterCount;
   // 6969 selects mats with any number of images
   private int filterCount = 6969;
   private JToolBar toolBar;
   private List mats = null;
   private Dimension thumbSize = null;
   /**
    * Receives the chosen mat in selectMat; replaced on each reopen.
    */
   private MatPage listener = null;
   /**
    * Mat keys from session.getFavorites(); the favorite buttons change this list in place and then
    * ask the session to save it, and populateMats checks membership to fill the favorites tab.
    */
   private ArrayList favorites = null;

   private static final String ALL_IMAGES_LABEL = "All number of images";
   private static final String CURRENT_IMAGES_LABEL = "Current number of images";

   private JComboBox countCombo = null;
   private static final String SINGLE_IMAGE_SUFFIX = " Image";
   private static final String MULTI_IMAGE_SUFFIX = " Images";
   /**
    * True only while reopen sets the combo, so the combo's action listener does not refilter;
    * reopen then calls populateMats itself.
    */
   private boolean suppressed = false;
   private JButton favoriteButton = null;
   /**
    * Set by the tab listener; decides whether the single favorite button adds or removes.
    */
   private boolean inFavorites = false;

   /**
    * Holds the two white flow-layout panels behind the tabs, each scrolling 75 pixels per step,
    * and applies clear, validate and repaint to both together so the two tabs are rebuilt in step.
    */
   private class MatDisplay {
    public ScrollablePanel allMatsPanel;
    public ScrollablePanel favoritesPanel;

    public void clearPanels() {
      allMatsPanel.removeAll();
      favoritesPanel.removeAll();
    }
    public void addToPanels(Component toAdd) {
      allMatsPanel.add(toAdd);
      favoritesPanel.add(toAdd);
    }
    public void validatePanels() {
      allMatsPanel.validate();
      favoritesPanel.validate();
    }

    public void setPanelSize(Dimension dims) {
      allMatsPanel.setPreferredSize(dims);
      favoritesPanel.setPreferredSize(dims);
    }

    public void repaintPanels() {
      allMatsPanel.repaint();
      favoritesPanel.repaint();
    }

    public MatDisplay() {
      allMatsPanel = new ScrollablePanel(new FlowLayout(FlowLayout.CENTER, 5, 5));
      favoritesPanel = new ScrollablePanel(new FlowLayout(FlowLayout.CENTER, 5, 5));
      allMatsPanel.setBackground(Color.white);
      allMatsPanel.setScrollIncrement(75);
      favoritesPanel.setBackground(Color.white);
      favoritesPanel.setScrollIncrement(75);
    }
}

  /**
   * A filterCount of 0 means "any number of images". On systems other than macOS, the panels are
   * filled once in buildUi and again about a second later on the event thread, both with
   * initialFilterCount, in which a 0 has become 6969.
   */
  public MatChooser(MatPage _listener, AlbumPanel _session, int filterCount, String albumId) {
    listener = _listener;
    session = _session;
    catalog = session.catalog;
    this.albumId = albumId;

    this.mats = new ArrayList();
    this.thumbSize = new Dimension(75, 75);

    // The album size key decides which mats the catalog returns in populateMats and which counts
    // the combo offers.
    this.albumSizeId = session.getAlbumProperty("AlbumSizeID");

    this.initialFilterCount = filterCount;
    favorites = session.getFavorites();

    if (initialFilterCount == 0) {
      initialFilterCount = 6969;
    }

    // On macOS the dialog gets no owner; elsewhere it is owned by the designer frame in
    // full-screen mode or by the main window otherwise, the same choice reopen checks when
    // deciding to rebuild.
    if (SystemPreferences.isMacOs) {
      dialog = new JDialog();
      dialog.setTitle("Select Mat");
      dialog.setModal(false);
    }
    else {
      if (session.mainWindow.getAlbumPanel().isFullScreen())
        dialog = new JDialog(session.mainWindow.getAlbumPanel().getDesignerFrame(), "Select Mat", false);
      else
        dialog = new JDialog(session.mainWindow, "Select Mat", false);
    }

    // Escape only hides the dialog rather than disposing it, so reopen can show the same one
    // again.
    AbstractAction closeWindowAction = new AbstractAction() {
      public void actionPerformed(ActionEvent e) {
        dialog.setVisible(false);
      }
    };

    KeyStroke closeWindow = KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0);
    // The binding goes through the shared KeyboardShortcutQueue input and action maps for this
    // dialog under the name CLOSE_WINDOW.
    KeyboardShortcutQueue.getInstance().getInputMap(dialog).put(closeWindow, "CLOSE_WINDOW");
    KeyboardShortcutQueue.getInstance().getActionMap(dialog).put("CLOSE_WINDOW", closeWindowAction);

    buildUi();

    // The sleep runs on its own thread so the caller is not blocked; the refill itself is posted
    // to the event thread because it changes Swing panels.
    if (!SystemPreferences.isMacOs) {
      new Thread(new Runnable() {
        public void run() {
          try{Thread.sleep(1000);}catch(Exception e){}
          SwingUtilities.invokeLater(new Runnable() {
            public void run() {
              populateMats(initialFilterCount);
            }
          });
        }
      }).start();
    }
  }

  /**
   * Needs the dialog to exist already; reopen calls it again on a new dialog, which gets a fresh
   * set of components and listeners.
   */
  private void buildUi() {
    dialog.setSize(new Dimension(475, 490));
    dialog.setResizable(false);

    dialog.addWindowListener(new WindowAdapter() {
      public void windowClosing(WindowEvent evt) {
        dialog.setVisible(false);
      }
    });

    Rectangle bounds = session.mainWindow.getBounds();
    // Offsets 275 and 235 from the main window's centre: for a window at (0,0) sized 1000 by 800
    // the dialog goes to (225, 165).
    dialog.setLocation((int)(bounds.getWidth()/2 - 275 + bounds.getX()),(int)(bounds.getHeight()/2 - 235 + bounds.getY()));

    // Eight columns and six rows; the toolbar fills row 1 and the tabs row 2 across columns 1 to
    // 6, and the three buttons sit in the 30-pixel row 4 in the 75, 75 and 180 pixel columns 1, 3
    // and 5.
    double[][] size = {{10, 75, 10, 75, 10, 180, TableLayout.FILL, 10}, // Columns
                     {10, 35, 370, 5, 30, 10 }}; // Rows

    dialog.getContentPane().setLayout(new TableLayout(size));

    // The panels must exist before the scroll panes wrap them; horizontal scrolling is off, so the
    // flow layout wraps thumbnails into rows within the 400-pixel width populateMats sets.
    createMatDisplay();
    allMatsScroll = new JScrollPane(matDisplay.allMatsPanel);
    favoritesScroll = new JScrollPane(matDisplay.favoritesPanel);
    allMatsScroll.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
    favoritesScroll.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);

    tabs = new JTabbedPane();
    tabs.add("All Mats", allMatsScroll);
    tabs.add("My Favorites", favoritesScroll);

    addTabListener();
    // Filled before the combo exists; populateMats does not read the combo.
    populateMats(initialFilterCount);

    JToolBar toolBar = new JToolBar();
    toolBar.add(new JLabel("Show mats that have : "));
    List images = new ArrayList(20);
    countCombo = new JComboBox();
    String selection = null;
    // Collect each distinct, non-zero NumImages value across the size's suffix maps; a value that
    // is not an integer string makes new Integer throw.
    Iterator values = catalog.getSuffixMaps(albumSizeId).values().iterator();
    while(values.hasNext()) {
      Integer intValue = new Integer((String)((Map)values.next()).get("NumImages"));
      if (!images.contains(intValue) && intValue.intValue() != 0)
        images.add(intValue);
    }

    // Sorted numerically ascending, so the combo lists counts from smallest to largest.
    Collections.sort(images);

    // Only a count of 1 gets the singular suffix. For counts [1,2,4] the entries are
    // "1 Image", "2 Images", "4 Images".
    int count = 0;
    Iterator imageValues = images.iterator();
    while(imageValues.hasNext()) {
      Integer value = (Integer)imageValues.next();
      if (value.intValue() == 1)
        countCombo.addItem(value + SINGLE_IMAGE_SUFFIX);
      else
        countCombo.addItem(value + MULTI_IMAGE_SUFFIX);
      count++;
    }
    // The two fixed labels go in front of the counts, so the combo reads the All label, the
    // Current label, then for example "1 Image", "2 Images".
    countCombo.insertItemAt(MatChooser.ALL_IMAGES_LABEL, 0);
    countCombo.insertItemAt(MatChooser.CURRENT_IMAGES_LABEL, 1);

    // The selection is made before the action listener is added, so it does not trigger
    // onFilterChanged and a second fill.
    filterCount = initialFilterCount;
    if (initialFilterCount == 6969)
      countCombo.setSelectedItem(MatChooser.ALL_IMAGES_LABEL);
    else
      countCombo.setSelectedItem(MatChooser.CURRENT_IMAGES_LABEL);

    countCombo.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        // suppressed is only true inside reopen.
        if (!suppressed)
          onFilterChanged((String)((JComboBox)e.getSource()).getSelectedItem());
      }
    });
    countCombo.setMaximumSize(new Dimension(185, 30));
    toolBar.add(countCombo);
    toolBar.setFloatable(false);

    JButton select = new JButton("Select");
    select.setToolTipText("Select and replace using the mat above");
    select.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) { chooseMat(); }
    });
    dialog.getContentPane().add(select, "1,4");

    JButton cancel = new JButton("Cancel");
    cancel.setToolTipText("Cancel, and do not replace mat");
    cancel.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) { hide(); }
    });
    dialog.getContentPane().add(cancel, "3,4");

    favoriteButton = new JButton("Add to Favorites");
    // One button does both jobs; its label and this choice follow the selected tab through
    // inFavorites.
    favoriteButton.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        if (inFavorites) {
          removeFromFavorites();
        }
        else {
          addToFavorites();
        }
      }
    });
    dialog.getContentPane().add(favoriteButton, "5,4");

    dialog.getContentPane().add(toolBar, "1,1,6,1");
    dialog.getContentPane().add(tabs, "1,2,6,2");
    dialog.validate();
    // Shown at once, so constructing the chooser also displays it.
    dialog.setVisible(true);
  }
  /**
   * Switching tabs flips the favorite button's mode and label, then refills both panels with the
   * current filter; a 0 that reopen leaves in filterCount becomes 6969 first.
   */
  private void addTabListener() {
    tabs.addChangeListener(new ChangeListener() {
      public void stateChanged(ChangeEvent evt) {
        if (((JTabbedPane)evt.getSource()).getSelectedComponent() == allMatsScroll) {
          inFavorites = false;
          favoriteButton.setText("Add to Favorites");
        }
        else {
          inFavorites = true;
          favoriteButton.setText("Remove From Favorites");
        }

        filterCount = filterCount == 0 ? 6969 : filterCount;
        populateMats(filterCount);
      }
    });

  }

  /**
   * Rebuilds both panels from scratch for one image count (6969 for all) and sizes them for
   * scrolling. Single-page mats are added in catalog order, then the two-page mats, also in
   * catalog order; a favorite goes to the favorites panel as a separate AlbumMatPanel with its
   * flag false, and is flagged favorite in the all panel.
   */
  private void populateMats(int filterIndex) {
    int singleCount = 0;
    int singleFavoriteCount = 0;
    int doubleCount = 0;
    int doubleFavoriteCount = 0;

    matDisplay.clearPanels();

    Map mats = null;
    LinkedList twos = new LinkedList();
    
    if (filterIndex == 6969)
      mats = catalog.getSuffixMaps(albumSizeId);
    else
      mats = catalog.getSuffixMapsByCount(albumSizeId, String.valueOf(filterIndex));
    
    // Two-page mats get two thumbnails plus the 5-pixel gap, 155 by 75; single ones use the
    // page-aspect size below.
    Dimension two = new Dimension((int)(thumbSize.getWidth()*2 + 5), (int)thumbSize.getHeight());
    Dimension two_thumb = new Dimension(50, 100);
    Dimension one_thumb = new Dimension(100, 100);
    Map values1 = null;
    Map values2 = null;
    String mat = null;
    boolean isFavorite = false;
    Dimension imageSize = null;

    if (mats != null) {
      Dimension pageSize = session.getPageSize();
      // Width is the 75-pixel thumb scaled by the page's width over height: a page 800 by 1000
      // gives 0.8 and an image size of 60 by 75.
      double pageAspect = pageSize.getWidth()/pageSize.getHeight();
      if (pageAspect < 0.0) {
          imageSize = new Dimension(thumbSize.width, (int)(thumbSize.getHeight()/pageAspect));
      } else {
          imageSize = new Dimension((int)(thumbSize.getWidth()*pageAspect), thumbSize.height);
      }

      String albProperty;
      // Walking catalog.getOrderedKeys and keeping only keys found in mats keeps the catalog's
      // order whatever order the filtered map has.
      Iterator _mats = catalog.getOrderedKeys().iterator();
      while(_mats.hasNext()) {
        mat = (String)_mats.next();
        if (mats.containsKey(mat)) {
          values1 = catalog.getUnderscoreMaps(mat);
          boolean bimat = false;

          // two-page mats are listed after the single ones
          if(mat != null && !mat.equals("") && this.catalog != null) {
            // A mat whose Pages suffix value is "2" is treated as two-page.
            albProperty = this.catalog.findSuffixValue(mat, "Pages");

            if(albProperty != null && "2".equals(albProperty))
              bimat = true;
          }

          isFavorite = false;
          // addFirst reverses the list and the loop below walks it from the end, so mats a, b, c
          // queued here come out as a, b, c.
          if (bimat)
            twos.addFirst(mat);
          else {
            singleCount++;
            if (favorites.contains(mat)) {
              matDisplay.favoritesPanel.add(new AlbumMatPanel(this, values1, mat, imageSize, pageSize, one_thumb, false));
              singleFavoriteCount++;
              isFavorite = true;
            }
            matDisplay.allMatsPanel.add(new AlbumMatPanel(this, values1, mat, imageSize, pageSize, one_thumb, isFavorite));
          }
        }
      }

      for (int i = twos.size() - 1; i >= 0; i--) {
        mat = (String)twos.get(i);
        values2 = catalog.getUnderscoreMaps(mat);
        doubleCount++;
        isFavorite = false;
        if (favorites.contains(mat)){
          matDisplay.favoritesPanel.add(new AlbumMatPanel(this, values2, mat, two, pageSize, two_thumb, false));
          doubleFavoriteCount++;
          isFavorite = true;
        }
        matDisplay.allMatsPanel.add(new AlbumMatPanel(this, values2, mat, two, pageSize, two_thumb, isFavorite));
      }
    }

    // columns is how many images plus 5-pixel gaps fit in 400 pixels; rows adds single rows,
    // two-page rows at two per row, two adjustments and one spare. With 60-wide images there are 6
    // columns; 7 singles and 3 doubles give 2 + 2 - 1 + 1 = 4 rows.
    double columns = Math.floor(400 / (imageSize.getWidth() + 5));
    double rows = Math.ceil(singleCount / columns) + Math.ceil(doubleCount / 2.0) + (singleCount%columns==3 && doubleCount%2==1?-1:0) + (singleCount%columns==1 && doubleCount>0?-1:0) + 1;
    double favoriteRows = Math.ceil(singleFavoriteCount / columns)  + Math.ceil(doubleFavoriteCount / 2.0) + (singleFavoriteCount%columns==3 && doubleFavoriteCount%2==1?-1:0) + (singleFavoriteCount%columns==1 && doubleFavoriteCount>0?-1:0) + 1;

    // Width stays 400 so the flow layout wraps; for the 4 rows and 6 columns above the height is
    // 4*75 + 5*6 = 330.
    matDisplay.allMatsPanel.setPreferredSize(new Dimension(400, (int)(rows*thumbSize.getHeight() + (rows+1)*columns)));
    matDisplay.favoritesPanel.setPreferredSize(new Dimension(400, (int)(favoriteRows*thumbSize.getHeight() + (favoriteRows+1)*columns)));

    matDisplay.validatePanels();
    if (allMatsScroll != null && favoritesScroll != null) {
        allMatsScroll.validate();
        favoritesScroll.validate();
    }

    matDisplay.repaintPanels();
  }

  public String getAlbumSizeId() {
    return albumSizeId;
  }

  private void createMatDisplay() {
    this.matDisplay = new MatDisplay();
  }

  /**
   * Reuses this chooser for another page. The field filterCount keeps a 0 as passed, while the
   * local copy and initialFilterCount become 6969. If the owning window has changed, the dialog is
   * disposed and rebuilt, which rebuilds the combo and refills the panels again.
   */
  public void reopen(int filterCount, String albumId, MatPage _listener) {
    // While suppressed, setting the combo does not trigger onFilterChanged; the populateMats call
    // below fills once.
    this.suppressed = true;
    this.initialFilterCount = filterCount == 0 ? 6969 : filterCount;
    this.filterCount = filterCount;
    this.listener = _listener;
    this.albumId = albumId;
    if (filterCount == 0) {
      filterCount = 6969;
      countCombo.setSelectedItem(MatChooser.ALL_IMAGES_LABEL);
    }
    else
      countCombo.setSelectedItem(MatChooser.CURRENT_IMAGES_LABEL);
    this.suppressed = false;
    populateMats(filterCount);
    // Rebuilding on a new dialog gives it the right owner after a switch into or out of full
    // screen; macOS dialogs have no owner and are not rebuilt.
    if (!SystemPreferences.isMacOs) {
      if (session.mainWindow.getAlbumPanel().isFullScreen()) {
        if (dialog.getOwner() != session.mainWindow.getAlbumPanel().getDesignerFrame()) {
          dialog.dispose();
          dialog = new JDialog(session.mainWindow.getAlbumPanel().getDesignerFrame(), "Select Mat", false);
          buildUi();
        }
      }
      else {
        if (dialog.getOwner() != session.mainWindow) {
          dialog.dispose();
          dialog = new JDialog(session.mainWindow, "Select Mat", false);
          buildUi();
        }
      }
    }
    // Shown in every case, also after buildUi has already shown a rebuilt dialog.
    dialog.setVisible(true);
  }

  /**
   * Maps combo text to a count: the All label gives 6969, the Current label the caller's count,
   * and any other entry is parsed up to its first space, so "4 Images" gives 4.
   */
  public void onFilterChanged(String imageCount) {
    if (imageCount.equals(MatChooser.ALL_IMAGES_LABEL)) {
      filterCount = 6969;
    }
    else
      if (imageCount.equals(MatChooser.CURRENT_IMAGES_LABEL))
        filterCount = initialFilterCount;
      else
        filterCount = Integer.valueOf(imageCount.substring(0, imageCount.indexOf(" ")));
    populateMats(filterCount);
  }

  /**
   * Warns over the designer frame in full screen or over the main window otherwise when nothing is
   * highlighted; else selectMat gets the highlighted mat's title as the catalog key.
   */
  public void chooseMat() {
    if (selectedMat == null) {
      if (session.mainWindow.getAlbumPanel().isFullScreen())
	      JOptionPane.showMessageDialog(session.mainWindow.getAlbumPanel().getDesignerFrame(), "Please choose a mat by clicking on it, and then press the Select button.", "Choose Mat", JOptionPane.WARNING_MESSAGE);
      else
	      JOptionPane.showMessageDialog(session.mainWindow, "Please choose a mat by clicking on it, and then press the Select button.", "Choose Mat", JOptionPane.WARNING_MESSAGE);
    }
    else {
      selectMat(selectedMat.getTitle());
    }
  }

  /**
   * Only a mat not yet in favorites is added; the session then saves the list and both panels are
   * refilled so the new favorite appears in its tab.
   */
  private void addToFavorites() {
    if (selectedMat == null) {
      if (session.mainWindow.getAlbumPanel().isFullScreen())
         JOptionPane.showMessageDialog(session.mainWindow.getAlbumPanel().getDesignerFrame(), "Please choose a mat by clicking on it, and then press the Add to Favorites button.", "Click and Highlight Mat", JOptionPane.WARNING_MESSAGE);
      else
	     JOptionPane.showMessageDialog(session.mainWindow, "Please choose a mat by clicking on it, and then press the Add to Favorites button.", "Click and Highlight Mat", JOptionPane.WARNING_MESSAGE);
    }
    else {
      String key = selectedMat.getTitle();
      if (!favorites.contains(key)) {
        favorites.add(key);
        session.saveFavorites();
        filterCount = filterCount == 0 ? 6969 : filterCount;
        populateMats(filterCount);
      }
    }
  }

  /**
   * Mirror of addToFavorites: the key is removed only if present, then saved and the panels
   * refilled.
   */
  private void removeFromFavorites() {
    if (selectedMat == null) {
      if (session.mainWindow.getAlbumPanel().isFullScreen())
         JOptionPane.showMessageDialog(session.mainWindow.getAlbumPanel().getDesignerFrame(), "Please choose a mat by clicking on it, and then press the Remove From Favorites button.", "Click and Highlight Mat", JOptionPane.WARNING_MESSAGE);
      else
	     JOptionPane.showMessageDialog(session.mainWindow, "Please choose a mat by clicking on it, and then press the Remove From Favorites button.", "Click and Highlight Mat", JOptionPane.WARNING_MESSAGE);
    }
    else {
      String key = selectedMat.getTitle();
      if (favorites.contains(key)) {
        favorites.remove(key);
        session.saveFavorites();
        filterCount = filterCount == 0 ? 6969 : filterCount;
        populateMats(filterCount);
      }
    }
  }

  /**
   * Hides without disposing, so reopen can show the same dialog.
   */
  public void hide() {
    this.dialog.setVisible(false);
  }

  /**
   * The wait cursor covers the listener's work; the panels are then emptied, and reopen fills them
   * again before showing the dialog.
   */
  public void selectMat(String key) {
    session.setCursorType(Cursor.WAIT_CURSOR);
    dialog.setVisible(false);
    listener.addElement(catalog.getUnderscoreMaps(key), key);
    matDisplay.clearPanels();
    session.setCursorType(Cursor.DEFAULT_CURSOR);
  }

  /**
   * Repaints the previous selection black and the new one blue; mat must not be null, and it is
   * what Select and the favorite button act on.
   */
  public void highlightMat(AlbumMatPanel mat) {
    if (selectedMat != null)
      selectedMat.setBackground(Color.black);
    selectedMat = mat;
    selectedMat.setBackground(Color.blue);
  }

  public AlbumDataStore getCatalog() {
    return catalog;
  }
}
