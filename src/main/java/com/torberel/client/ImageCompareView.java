/*
 * Shows a full-screen, undecorated window in which one to six images sit side by side, each in a
 * DisplayPanel with its own group and image combo boxes, B&W and sepia toggles, trash and step
 * buttons, and a MyJPanel preview. Choosing a group refills that panel's image list, and choosing
 * an image hands it to the preview, which renders the low-res image or the best crop with the
 * chosen filter. A 300-pixel zoom dialog magnifies part of a preview at the shared zoom factor and
 * can be dragged onto another panel, which then takes it over. Frame-wide key bindings close the
 * window and toggle the controls, and when ImageMain.isSecondEdition is set they also rank images
 * and step through them. The panels array, zoom, controlsVisible and count are outer state read by
 * the layout code, the key actions and every panel.
 */
package com.torberel.client;

import com.torberel.client.group.ImageGroup;
import com.torberel.client.group.RankingGroup;
import com.torberel.client.group.TrashGroup;
import com.torberel.ui.ColorComboBox;
import com.torberel.ui.ImagePanel;
import com.torberel.utils.CropSet;
import com.torberel.utils.ImageData;
import com.torberel.utils.ImageUtils;
import com.torberel.utils.KeyboardShortcutQueue;
import com.torberel.utils.MonthNames;
import com.torberel.utils.ResourceLoader;
import com.torberel.utils.SwingUtils;
import com.torberel.utils.SystemPreferences;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Stroke;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Iterator;

import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.ActionMap;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JRootPane;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;
import javax.swing.border.EtchedBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import info.clearthought.layout.TableLayout;

public class ImageCompareView extends JPanel {
    protected final int windowSize = 300;
    /**
     * Magnification of the zoom dialog relative to the image's low-res size, shared by all panels.
     * The zoom combo sets it to 1, 2 or 4 through panel 0's setZoom, and each rebuilt header reads
     * it back to preselect the matching entry.
     */
    protected float zoom = 2.0F;
    private JFrame frame = null;
    /**
     * Set by layoutPanels. initialize checks it after setting the count combo: moving the
     * selection fires the combo listener, which has already laid the panels out, while reselecting
     * index 0, the initial choice, fires nothing and leaves this false, so initialize lays them
     * out itself.
     */
    private boolean sized = false;
    private ImageMain main = null;
    /**
     * When true, MyJPanel measures and renders the best crop for the project's current order
     * instead of the low-res image; the inner classes read it through showRankingOf.
     */
    private boolean showRanking = SystemPreferences.getCompareCropImage();
    private JToggleButton zoomToggle = null;
    private ColorComboBox countBox = null;
    /**
     * All six panels are built in initialize whether or not they are shown. layoutPanels adds only
     * the first count of them to the grid, but the key actions, refreshes and the close handler
     * walk the whole array.
     */
    private ImageCompareView.DisplayPanel[] panels = new ImageCompareView.DisplayPanel[6];
    /**
     * Whether the header row and each panel's toolbars are laid out; Tab flips it and rebuilds
     * every panel.
     */
    private boolean controlsVisible = 
        SystemPreferences.getCompareImagesShowToolsToStart();
    private final Color background = 
        new Color(SystemPreferences.getCompareImagesBackgroundColor());
    /**
     * Set once in the constructor from background, so that text and highlights stay readable
     * against it.
     */
    private final Color foreground;
    /**
     * Negated offset of the grabbed point from the zoom dialog's center. It is null until
     * recordDragOffset runs on a press in the dialog, which a drag on the glass pane follows.
     */
    private Point dragOffset = null;
    /**
     * Number of panels currently in the grid, 1 to 6. isRankingVisible treats 1 as the case where
     * the selected panel counts without being clicked.
     */
    private int count = 0;

    public ImageCompareView(Object[] images, Object group) {
        this(images, group, true);
    }

    /**
     * Chooses the foreground before initialize runs, because the combos and panels built there
     * take both colors; then builds and shows the window.
     */
    public ImageCompareView(Object[] images, Object group, boolean flag) {
        // near-grey backgrounds get black or white text, others the inverted color
        if (Math.abs('\u0080' - this.background.getRed()) < 30 
            && Math.abs('\u0080' - this.background.getBlue()) < 30 
            && Math.abs('\u0080' - this.background.getGreen()) < 30) {
            // For opaque colors the packed ints share the alpha byte, so this compares red first,
            // then green, then blue. A background of (120, 130, 125) is below gray's (128, 128,
            // 128) on red and gets white text, while (135, 110, 110) gets black.
            if (this.background.getRGB() < Color.gray.getRGB()) {
                this.foreground = Color.white;
            } else {
                this.foreground = Color.black;
            }
        } else {
            // XOR with 0xFFFFFF flips each color channel and Color(int) drops alpha, so (200, 40,
            // 10) becomes (55, 215, 245).
            this.foreground = new Color(this.background.getRGB() ^ 16777215);
        }

        this.initialize(images, group, flag);
    }

    /**
     * Builds the frame, the count combo and the six panels, and picks each panel's group and image
     * from the arguments. It then lays out one panel per image (six at most), styles the component
     * tree, binds keys and shows the window. images holds ImageData and group an ImageGroup;
     * either may be null, and elements past the sixth are ignored.
     */
    public void initialize(Object[] images, Object group, boolean flag) {
        this.main = ImageMain.instance;
        Object placeholder = null;
        if (ImageMain.isThirdEdition) {
            ;
        }

        this.frame = new JFrame("Compare Images");
        Dimension screenSize = MonthNames.getScreenSize();
        Rectangle2D bounds = new Rectangle2D.Double(0.0D, 0.0D, 
            screenSize.width, screenSize.height);
        int height = (int)bounds.getHeight();
        // The frame covers the full reported screen size, except on macOS, where it is 22 pixels
        // shorter and no application icon is set.
        if (SystemPreferences.isMacOs) {
            height -= 22;
        }

        this.frame.setSize((int)bounds.getWidth(), height);
        if (!SystemPreferences.isMacOs) {
            this.frame.setIconImage(ImageMain.instance.getIconImage());
        }

        // windowClosing disposes the frame, which in turn raises windowClosed below. The Escape
        // key and the close button dispose it directly and reach windowClosed the same way.
        this.frame.addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent event) {
                ImageCompareView.this.frame.dispose();
            }

            // Every close path disposes the frame; its panels then leave the rankings they joined.
            public void windowClosed(WindowEvent event) {
                // All six panels exist by now, but imageGroups stays null when no project was
                // open, and in that case the panel never registered with any ranking.
                for(int index = 0; index < ImageCompareView.this.panels.length; ++index) {
                    if (ImageCompareView.this.panels[index].imageGroups != null) {
                        Iterator rankings = ImageCompareView.this.panels[index].imageGroups.getRankings().iterator();

                        while(rankings.hasNext()) {
                            ((RankingGroup)rankings.next()).removeListener(ImageCompareView.this.panels[index]);
                        }
                    }
                }
            }
        });
        // On macOS the combo keeps the platform look and takes only the background; elsewhere
        // ColorComboBox paints both chosen colors.
        if (SystemPreferences.isMacOs) {
            this.countBox = new ColorComboBox();
            this.countBox.setBackground(this.background);
        } else {
            this.countBox = 
                    new ColorComboBox(this.background, this.foreground);
        }

        // Item i holds the count i + 1, so count n is selected with index n - 1, and the listener
        // reads the Integer back for layoutPanels.
        this.countBox.addItem(new Integer(1));
        this.countBox.addItem(new Integer(2));
        this.countBox.addItem(new Integer(3));
        this.countBox.addItem(new Integer(4));
        this.countBox.addItem(new Integer(5));
        this.countBox.addItem(new Integer(6));
        this.countBox.addItemListener(new ItemListener() {
            public void itemStateChanged(ItemEvent event) {
                // The DESELECTED event for the old count is ignored.
                if (event.getStateChange() == ItemEvent.SELECTED) {
                    // layoutPanels removes and re-adds every panel, so an open zoom on panel 0 is
                    // closed first and reopened afterwards at the middle of panel 0's relaid
                    // preview.
                    boolean wasZoomed = false;
                    if (ImageCompareView.this.panels[0] != null 
                        && ImageCompareView.this.panels[0].isZoomed()) {
                        ImageCompareView.this.panels[0].setZoomed(false);
                        wasZoomed = true;
                    }

                    ImageCompareView.this.setCursor(new Cursor(Cursor.WAIT_CURSOR));
                    ImageCompareView.this.layoutPanels(
                        (Integer)ImageCompareView.this.countBox.getSelectedItem());
                    ImageCompareView.this.invalidate();
                    ImageCompareView.this.validate();
                    ImageCompareView.this.repaint();
                    ImageCompareView.this.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
                    // Each panel then reselects the image at its current list index. reloadGroup
                    // is false, so the lists themselves are kept.
                    ImageCompareView.this.refreshPanels(false);
                    if (wasZoomed) {
                        ImageCompareView.this.panels[0].setZoomed(true);
                    }

                }
            }
        });
        this.countBox.setMaximumSize(new Dimension(60, 23));
        this.countBox.setFocusable(false);
        // Panel i starts on image i; a shorter or null array leaves the remaining panels with no
        // image.
        this.panels[0] = new ImageCompareView.DisplayPanel(
            images != null && images.length > 0 ? (ImageData)images[0] : null);
        this.panels[1] = new ImageCompareView.DisplayPanel(
            images != null && images.length > 1 ? (ImageData)images[1] : null);
        this.panels[2] = new ImageCompareView.DisplayPanel(
            images != null && images.length > 2 ? (ImageData)images[2] : null);
        this.panels[3] = new ImageCompareView.DisplayPanel(
            images != null && images.length > 3 ? (ImageData)images[3] : null);
        this.panels[4] = new ImageCompareView.DisplayPanel(
            images != null && images.length > 4 ? (ImageData)images[4] : null);
        this.panels[5] = new ImageCompareView.DisplayPanel(
            images != null && images.length > 5 ? (ImageData)images[5] : null);
        ImageCompareView.DisplayPanel[] targets;
        int index;
        // When the group is the one named "All Images", the string itself is passed on, so
        // reloadImages, seeing no ImageGroup, fills each panel from the project's getAllImages.
        // Every panel, shown or not, switches to this group before its image is chosen.
        if (group != null) {
            if (((ImageGroup)group).getName2()
                .equals("All Images")) {
                group = "All Images";
            }

            for(index = 0; index < this.panels.length; ++index) {
                this.panels[index].selectGroup(group);
            }
        }

        if (images != null) {
            index = 0;

            int imageIndex;
            // Stops at six panels, so afterwards imageIndex is min(images.length, 6). Four images
            // select index 3 (count 4), ten images select index 5 (count 6), and an empty array
            // gives max(-1, 0) = 0, a single panel.
            for(imageIndex = 0; imageIndex < images.length && imageIndex < this.panels.length; 
                ++imageIndex) {
                targets = this.panels;
                targets[imageIndex].selectImage(images[imageIndex]);
            }

            this.countBox.setSelectedIndex(Math.max(imageIndex - 1, 0));
            if (!this.sized) {
                this.layoutPanels(Math.max(imageIndex, 1));
            }
        } else {
            this.countBox.setSelectedIndex(0);
            // With no images the count stays at 1, and each panel reselects within whatever list
            // it already has before the one-panel layout.
            this.refreshPanels(false);
            this.layoutPanels(1);
        }

        this.frame.getContentPane().add(this);
        // After every resize each panel reselects its current image, so the preview is redrawn at
        // the new size.
        this.frame.addComponentListener(new ComponentAdapter() {
            public void componentResized(ComponentEvent event) {
                ImageCompareView.this.refreshPanels(false);
            }
        });
        // AWT rejects setUndecorated once a frame is displayable, so this call must stay before
        // setVisible below.
        this.frame.setUndecorated(true);
        // No look-and-feel decoration is drawn either.
        this.frame.getRootPane().setWindowDecorationStyle(JRootPane.NONE);
        // Styling comes after layout because the header and toolbars exist only once layoutPanels
        // has run.
        this.styleComponents(this.frame.getContentPane());
        // Rank keys are mapped from the rankings the project holds at this moment.
        this.installKeyBindings();
        this.frame.setVisible(true);
        if (SystemPreferences.isMacOs) {
            this.repaint();
        }

    }

    /**
     * Registers bindings in the input and action maps that KeyboardShortcutQueue keeps for this
     * frame. Escape disposes the frame and Tab toggles the controls; rank keys and arrow keys are
     * added only when ImageMain.isSecondEdition is set.
     */
    private void installKeyBindings() {
        AbstractAction closeAction = new AbstractAction() {
            public void actionPerformed(ActionEvent event) {
                ImageCompareView.this.frame.dispose();
            }
        };
        // Flipping controlsVisible needs a full rebuild. layoutPanels adds or drops the header,
        // each panel's rebuild adds or drops its toolbars, and the fresh components are restyled
        // before revalidation. Hidden panels are rebuilt too, so they match when the count later
        // grows.
        AbstractAction toggleControlsAction = new AbstractAction() {
            public void actionPerformed(ActionEvent event) {
                ImageCompareView.this.setCursor(new Cursor(Cursor.WAIT_CURSOR));
                ImageCompareView.this.controlsVisible = 
                            !ImageCompareView.this.controlsVisible;
                ImageCompareView.this.layoutPanels((Integer)ImageCompareView.this.countBox
                                .getSelectedItem());
                ImageCompareView.DisplayPanel[] displayPanels = ImageCompareView.this.panels;

                for(int index = 0; index < displayPanels.length; ++index) {
                    ImageCompareView.DisplayPanel displayPanel = displayPanels[index];
                    displayPanel.rebuild();
                    displayPanel.setBackground(ImageCompareView.this.background);
                    displayPanel.setForeground(ImageCompareView.this.foreground);
                }

                ImageCompareView.this.styleComponents(ImageCompareView.this);
                ImageCompareView.this.invalidate();
                ImageCompareView.this.validate();
                ImageCompareView.this.repaint();
                ImageCompareView.this.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
            }
        };
        InputMap inputMap = KeyboardShortcutQueue.getInstance().getInputMap(this.frame);
        inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "CLOSE_WINDOW");
        inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_TAB, 0), "HIDE_CONTROLS");
        ActionMap actionMap = KeyboardShortcutQueue.getInstance().getActionMap(this.frame);
        actionMap.put("CLOSE_WINDOW", closeAction);
        actionMap.put("HIDE_CONTROLS", toggleControlsAction);
        // Each of the three rank actions serves one row of RankingGroup.RANK_KEY_CODES. Every
        // project ranking whose key matches either code in that row receives the current image of
        // each panel whose ranking marker is visible, and those panels repaint so their ranking
        // icon updates.
        AbstractAction firstRankAction;
        AbstractAction secondRankAction;
        AbstractAction thirdRankAction;
        if (ImageMain.isSecondEdition) {
            firstRankAction = new AbstractAction() {
                public void actionPerformed(ActionEvent event) {
                    Iterator rankings = 
                        ImageCompareView.this.main.getProject()
                        .getRankings().iterator();

                    while(rankings.hasNext()) {
                        RankingGroup ranking = (RankingGroup)rankings.next();
                        if (ranking.matchesKey(RankingGroup.RANK_KEY_CODES[0][0]) 
                            || ranking.matchesKey(RankingGroup.RANK_KEY_CODES[0][1])) {
                            for(int index = 0; 
                                index < ImageCompareView.this.panels.length; 
                                ++index) {
                                // isRankingVisible is true for the panel last clicked inside its
                                // image, or for the selected panel when count is 1. With several
                                // panels, nothing is ranked until one is clicked.
                                if (ImageCompareView.this.panels[index] 
                                    != null 
                                    && ImageCompareView.DisplayPanel
                                    .isRankingVisibleOf(ImageCompareView.this.panels[index])) {
                                    ranking.addImage(ImageCompareView.DisplayPanel
                                        .currentImageOf(ImageCompareView.this.panels[index]));
                                    ImageCompareView.this.panels[index]
                                        .repaint();
                                }
                            }
                        }
                    }

                }
            };
            secondRankAction = new AbstractAction() {
                public void actionPerformed(ActionEvent event) {
                    Iterator rankings = 
                        ImageCompareView.this.main.getProject()
                        .getRankings().iterator();

                    while(rankings.hasNext()) {
                        RankingGroup ranking = (RankingGroup)rankings.next();
                        if (ranking.matchesKey(RankingGroup.RANK_KEY_CODES[1][0]) 
                            || ranking.matchesKey(RankingGroup.RANK_KEY_CODES[1][1])) {
                            for(int index = 0; 
                                index < ImageCompareView.this.panels.length; 
                                ++index) {
                                if (ImageCompareView.this.panels[index] 
                                    != null 
                                    && ImageCompareView.DisplayPanel
                                    .isRankingVisibleOf(ImageCompareView.this.panels[index])) {
                                    ranking.addImage(ImageCompareView.DisplayPanel
                                        .currentImageOf(ImageCompareView.this.panels[index]));
                                    ImageCompareView.this.panels[index]
                                        .repaint();
                                }
                            }
                        }
                    }

                }
            };
            thirdRankAction = new AbstractAction() {
                public void actionPerformed(ActionEvent event) {
                    Iterator rankings = 
                        ImageCompareView.this.main.getProject()
                        .getRankings().iterator();

                    while(rankings.hasNext()) {
                        RankingGroup ranking = (RankingGroup)rankings.next();
                        if (ranking.matchesKey(RankingGroup.RANK_KEY_CODES[2][0]) 
                            || ranking.matchesKey(RankingGroup.RANK_KEY_CODES[2][1])) {
                            for(int index = 0; 
                                index < ImageCompareView.this.panels.length; 
                                ++index) {
                                if (ImageCompareView.this.panels[index] 
                                    != null 
                                    && ImageCompareView.DisplayPanel
                                    .isRankingVisibleOf(ImageCompareView.this.panels[index])) {
                                    ranking.addImage(ImageCompareView.DisplayPanel
                                        .currentImageOf(ImageCompareView.this.panels[index]));
                                    ImageCompareView.this.panels[index]
                                        .repaint();
                                }
                            }
                        }
                    }

                }
            };
            // Each ranking's two keys from getRankKeys map to RANK_IMAGE followed by the ranking's
            // position in the list: the first ranking maps to RANK_IMAGE0, the second to
            // RANK_IMAGE1, and so on.
            ArrayList rankings = this.main.getProject()
                .getRankings();
            int rankIndex = 0;
            Iterator iterator = rankings.iterator();

            while(iterator.hasNext()) {
                RankingGroup ranking = (RankingGroup)iterator.next();
                int[] keys = ranking.getRankKeys();
                inputMap.put(KeyStroke.getKeyStroke(keys[0], 0), 
                    (new StringBuffer("RANK_IMAGE")).append(rankIndex)
                    .toString());
                inputMap.put(KeyStroke.getKeyStroke(keys[1], 0), 
                    (new StringBuffer("RANK_IMAGE")).append(rankIndex)
                    .toString());
                ++rankIndex;
            }

            actionMap.put("RANK_IMAGE0", firstRankAction);
            actionMap.put("RANK_IMAGE1", secondRankAction);
            actionMap.put("RANK_IMAGE2", thirdRankAction);
            // Arrow keys step only the first panel, in array order, whose ranking marker is
            // visible, so one keystroke never moves several panels.
            AbstractAction nextAction = new AbstractAction() {
                public void actionPerformed(ActionEvent event) {
                    for(int index = 0; 
                        index < ImageCompareView.this.panels.length; ++index) {
                        if (ImageCompareView.this.panels[index] != null 
                            && ImageCompareView.DisplayPanel
                            .isRankingVisibleOf(ImageCompareView.this.panels[index])) {
                            ImageCompareView.this.panels[index]
                                .moveBy(1);
                            break;
                        }
                    }

                }
            };
            AbstractAction previousAction = new AbstractAction() {
                public void actionPerformed(ActionEvent event) {
                    for(int index = 0; 
                        index < ImageCompareView.this.panels.length; ++index) {
                        if (ImageCompareView.this.panels[index] != null 
                            && ImageCompareView.DisplayPanel
                            .isRankingVisibleOf(ImageCompareView.this.panels[index])) {
                            ImageCompareView.this.panels[index]
                                .moveBy(-1);
                            break;
                        }
                    }

                }
            };
            inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_RIGHT, 0), 
                "NEXT_IMAGE");
            inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_KP_RIGHT, 0), 
                "NEXT_IMAGE");
            inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_LEFT, 0), 
                "PREVIOUS_IMAGE");
            inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_KP_LEFT, 0), 
                "PREVIOUS_IMAGE");
            actionMap.put("NEXT_IMAGE", nextAction);
            actionMap.put("PREVIOUS_IMAGE", previousAction);
        }

    }

    /**
     * Reselects the image at each panel's current list index. With reloadGroup true, each panel
     * first rebuilds its list from its selected group.
     */
    public void refreshPanels(boolean reloadGroup) {
        if (this.panels != null) {
            for(int index = 0; index < this.panels.length; ++index) {
                if (this.panels[index] != null) {
                    this.panels[index].refresh(reloadGroup);
                }
            }
        }

    }

    /**
     * Walks the whole component tree, since every AWT component is a Container. On macOS, combo
     * boxes, buttons and toggle buttons keep their native colors and every other component takes
     * the view's colors; elsewhere all components take them. Every button styled here becomes
     * transparent, with no content fill and no rollover.
     */
    private void styleComponents(Container container) {
        for(int index = 0; index < container.getComponentCount(); ++index) {
            Component component = container.getComponent(index);
            if (!(component instanceof JComboBox) 
                && !(component instanceof JButton) 
                && !(component instanceof  JToggleButton) 
                || !SystemPreferences.isMacOs) {
                component.setBackground(this.background);
                component.setForeground(this.foreground);
                boolean isJComponent = component instanceof JComponent;
                if (component instanceof AbstractButton) {
                    ((JComponent)component).setOpaque(false);
                    ((AbstractButton)component).setContentAreaFilled(false);
                    ((AbstractButton)component).setRolloverEnabled(false);
                }
            }

            if (component instanceof Container) {
                this.styleComponents((Container)component);
            }
        }

    }

    /**
     * Rebuilds the view's whole content with a GridBagLayout: an optional header row, then a grid
     * of the first panelCount panels. panelCount must be 1 to 6, the range the count combo offers;
     * other values match no grid shape below and leave grid null.
     */
    private void layoutPanels(int panelCount) {
        this.count = panelCount;
        this.sized = true;
        this.removeAll();
        this.setLayout(new GridBagLayout());
        GridBagConstraints constraints = new GridBagConstraints();
        constraints.fill = GridBagConstraints.BOTH;
        if (this.controlsVisible) {
            JPanel controls = new JPanel();
            controls.setBorder(new EtchedBorder());
            controls.add(new JLabel(
                "Select the number you would like to compare: "));
            controls.add(this.countBox);
            controls.add(new JLabel("    "));
            // The toggle is recreated on every layout, so its selection is copied from the old
            // one. setSelected fires no action event, so restoring the selection does not reopen
            // the zoom dialog.
            boolean zoomSelected = false;
            if (this.zoomToggle != null) {
                zoomSelected = this.zoomToggle.isSelected();
            }

            this.zoomToggle = new JToggleButton(ResourceLoader
                .loadImageIcon("MGlass.GIF"));
            this.zoomToggle.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent event) {
                    // The toggle drives only panel 0: setZoomed opens the dialog at the middle of
                    // that panel's preview, or closes the zoom on every panel.
                    ImageCompareView.this.panels[0]
                        .setZoomed(((JToggleButton)event.getSource())
                            .isSelected());
                    if (ImageCompareView.this.zoomToggle.isSelected()) {
                        ImageCompareView.this.zoomToggle
                            .setBackground(ImageCompareView.this.foreground);
                    } else {
                        ImageCompareView.this.zoomToggle
                            .setBackground(ImageCompareView.this.background);
                    }

                }
            });
            this.zoomToggle.setSelected(zoomSelected);
            this.zoomToggle.setContentAreaFilled(false);
            this.zoomToggle.setBackground(this.background);
            this.zoomToggle.setToolTipText(
                "Zooms in on a selected location");
            SwingReflectionHelper.setFocusable(this.zoomToggle, false);
            controls.add(this.zoomToggle);
            controls.add(Box.createHorizontalGlue());
            JButton closeButton = new JButton(ResourceLoader
                .loadImageIcon("button_proj_close.gif"));
            closeButton.setBorder(BorderFactory.createEmptyBorder());
            closeButton.setContentAreaFilled(false);
            closeButton.setOpaque(true);
            closeButton.setBackground(this.background);
            closeButton.setFocusable(false);
            closeButton.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent event) {
                    ImageCompareView.this.frame.dispose();
                }
            });
            // Five columns. The controls sit in a preferred-width column between two fill columns,
            // which keeps them centered, and the close button sits in the fourth column with a
            // fixed 15-pixel gap to the right edge.
            double[][] sizes = new double[][]{{TableLayout.FILL, TableLayout.PREFERRED, TableLayout.FILL, TableLayout.PREFERRED, 
                15.0D}, {TableLayout.FILL}};
            JPanel header = new JPanel(new TableLayout(sizes));
            header.add(controls, "1,0");
            header.add(closeButton, "3,0");
            constraints.fill = GridBagConstraints.BOTH;
            constraints.weightx = 0.0D;
            constraints.gridwidth = GridBagConstraints.RELATIVE;
            this.add(header, constraints);
            constraints.gridwidth = GridBagConstraints.REMAINDER;
            constraints.gridx = 0;
            constraints.gridy = 0;
            constraints.weightx = 1.0D;
            constraints.weighty = 0.0D;
            String[] zoomLevels = new String[]{"100%", "200%", "400%"};
            JComboBox zoomBox = new JComboBox(zoomLevels);
            zoomBox.addActionListener(new ActionListener() {
                // Each entry sets the shared zoom through panel 0, which also rescales and
                // recenters panel 0's own zoom view.
                public void actionPerformed(ActionEvent event) {
                    String selected = (String)zoomBox
                        .getSelectedItem();
                    if ("100%".equals(selected)) {
                        ImageCompareView.this.panels[0]
                            .setZoom(1.0F);
                    } else if ("200%".equals(selected)) {
                        ImageCompareView.this.panels[0]
                            .setZoom(2.0F);
                    } else if ("400%".equals(selected)) {
                        ImageCompareView.this.panels[0]
                            .setZoom(4.0F);
                    }

                }
            });
            zoomBox.setToolTipText("Image display size");
            // Fixed minimum and maximum widths keep the zoom combo from stretching. macOS gets a
            // wider box: 112 pixels when isJava13 is set, 120 otherwise.
            int boxWidth = 95;
            if (SystemPreferences.isMacOs) {
                if (SystemPreferences.isJava13) {
                    boxWidth = 112;
                } else {
                    boxWidth = 120;
                }
            }

            // Preselects the entry for the current zoom, so a rebuilt header keeps it. A zoom
            // other than 1, 2 or 4 leaves the combo on its initial first entry, 100%.
            if (this.zoom == 1.0F) {
                zoomBox.setSelectedIndex(0);
            } else if (this.zoom == 2.0F) {
                zoomBox.setSelectedIndex(1);
            } else if (this.zoom == 4.0F) {
                zoomBox.setSelectedIndex(2);
            }

            zoomBox.setMaximumSize(new Dimension(boxWidth, 30));
            zoomBox.setMinimumSize(new Dimension(boxWidth, 30));
            SwingReflectionHelper.setFocusable(zoomBox, false);
            controls.add(zoomBox);
        }

        // The grid always goes in row 1 with weighty 1, so it takes all spare height while the
        // header row, added with weighty 0, keeps its preferred height. Without controls, row 0
        // stays empty.
        constraints.gridx = 0;
        constraints.gridy = 0;
        constraints.weightx = 1.0D;
        constraints.weighty = 0.0D;
        ++constraints.gridy;
        constraints.weighty = constraints.weighty + 1;
        JPanel grid = null;
        // Grid shapes by count: 1 is 1x1, 2 is 1x2, 3 is 1x3, 4 is 2x2, and 5 or 6 use 2x3, which
        // leaves the last cell empty for 5. All shapes use 5-pixel gaps.
        if (panelCount == 1) {
            grid = new JPanel(new GridLayout(1, 1, 5, 5));
        } else if (panelCount == 2) {
            grid = new JPanel(new GridLayout(1, 2, 5, 5));
        } else if (panelCount == 3) {
            grid = new JPanel(new GridLayout(1, 3, 5, 5));
        } else if (panelCount == 4) {
            grid = new JPanel(new GridLayout(2, 2, 5, 5));
        } else if (panelCount == 5 || panelCount == 6) {
            grid = new JPanel(new GridLayout(2, 3, 5, 5));
        }

        // Panels past the count stay out of the grid and are marked unselected, which takes them
        // out of isRankingVisible's single-panel case. Shown panels also rebuild any zoom view
        // they own.
        for(int index = 0; index < this.panels.length; ++index) {
            if (index < panelCount) {
                grid.add(this.panels[index]);
                this.panels[index].refreshZoom();
                this.panels[index].setSelected(true);
            } else {
                this.panels[index].setSelected(false);
            }
        }

        this.add(grid, constraints);
        this.styleComponents(this.frame.getContentPane());
    }

    /**
     * Trashes the image only when canTrash allows it. The given combo first advances one item,
     * unless it is already on its last, so that panel moves on to the following image. Then the
     * edit panel reloads its own image, the project receives the image through getImageThread, and
     * every panel removes it from its list.
     */
    public void moveToTrash(ImageData image, JComboBox imageBox) {
        if (image != null) {
            if (this.canTrash(image)) {
                int selectedIndex = imageBox.getSelectedIndex();
                if (imageBox.getItemCount() - 1 > selectedIndex) {
                    imageBox.setSelectedIndex(selectedIndex + 1);
                }

                this.main.getEditPanel()
                    .setImage(this.main.getEditPanel().getImage());
                this.main.getProject().getImageThread(image);

                for(int index = 0; index < this.panels.length; ++index) {
                    if (this.panels[index] != null) {
                        this.panels[index].removeImage(image);
                    }
                }

            }
        }
    }

    /**
     * Refuses when needsReprocess is true or when any project order has the image selected; the
     * scan stops at the first such order. In that case it shows a warning centered on the screen
     * bounds of this view's graphics configuration and returns false.
     */
    private boolean canTrash(ImageData image) {
        String name = image.getName3();
        ArrayList orders = ImageMain.instance.getProject()
            .getOrders();
        boolean hasOrders = false;
        Iterator iterator = orders.iterator();

        while(iterator.hasNext() && !hasOrders) {
            OrderProcessor order = (OrderProcessor)iterator.next();
            hasOrders = order.hasSelection(image);
        }

        boolean needsReprocess = image.needsReprocess();
        if (hasOrders || needsReprocess) {
            SwingUtils.showCenteredMessage(this,
                (new StringBuffer("<html>The image :<p><p><b>"))
                    .append(name)
                    .append("</b><p><p>")
                    .append("has orders associated with it. "
                                + "Please remove its orders <p>")
                    .append("before putting it in the trash")
                    .toString(), "Remove Order First", JOptionPane.WARNING_MESSAGE, this.getGraphicsConfiguration()
                .getBounds());
            return false;
        } else {
            return true;
        }
    }

    /**
     * Moves the zoom dialog during a drag. The event arrives converted to the dialog root, so its
     * point is relative to the dialog, and adding dragOffset keeps the grabbed point under the
     * pointer. Example: a press at (40, 60) stores dragOffset (110, 90). A drag point of (50, 65)
     * with the dialog at (500, 400) gives 50 + 500 - 150 + 110 = 510 and 65 + 400 - 150 + 90 =
     * 405, so the dialog moves by the pointer's (10, 5).
     */
    protected void moveDialog(MouseEvent event) {
        JDialog dialog = 
            (JDialog)event.getSource();
        // The dialog's content pane holds the zoom scroll pane, whose view is a MyJPanel; its
        // panel field names the DisplayPanel that currently owns the dialog.
        ImageCompareView.MyJPanel zoomView = 
            ((ImageCompareView.MyJPanel)((JScrollPane)dialog
                .getContentPane()
                .getComponent(0)).getViewport().getComponent(0));
        ImageCompareView.DisplayPanel sourcePanel = zoomView.panel;
        Point location = new Point(
            event.getPoint().x + dialog.getLocationOnScreen().x - 150 
                + this.dragOffset.x, event
            .getPoint().y + dialog.getLocationOnScreen().y - 150 
                + this.dragOffset.y);
        dialog.setLocation(location);
        // Dialog center in the source preview's coordinates: the dialog's top-left relative to the
        // preview, plus half of the 300-pixel side.
        Point center = new Point(
            location.x 
                - sourcePanel.imagePanel.getLocationOnScreen().x + 150, location
            .y - sourcePanel.imagePanel.getLocationOnScreen().y + 150);
        ImageCompareView.DisplayPanel targetPanel = sourcePanel;
        // the dialog left its panel: hand it over to the panel it now covers
        if (!sourcePanel.imagePanel.contains(center)) {
            for(int index = 0; index < this.panels.length; ++index) {
                // Only visible, showing previews can take over the dialog, which excludes panels
                // left out of the grid.
                if (this.panels[index].imagePanel.isVisible() 
                    && this.panels[index].imagePanel.isShowing()) {
                    if (this.panels[index].imagePanel != sourcePanel.imagePanel) {
                        Point candidate = new Point(
                            location.x - this.panels[index]
                                .imagePanel.getLocationOnScreen().x + 150, 
                         location.y - this.panels[index]
                                .imagePanel.getLocationOnScreen().y + 150);
                        if (this.panels[index].imagePanel.contains(candidate)) {
                            this.panels[index].attachZoomDialog(dialog);
                            targetPanel = this.panels[index];
                            center = candidate;
                            break;
                        }
                    }
                }
            }
        }

        // Recenters the zoom view on the point under the dialog's center, in the coordinates of
        // whichever panel now owns the dialog.
        targetPanel.scrollZoomTo(center, dialog);
    }

    /**
     * Stores 150 minus the press point on each axis, the negated distance from the dialog's
     * center, so a press at the center gives (0, 0).
     */
    public void recordDragOffset(MouseEvent event) {
        this.dragOffset = new Point(
            -(event.getPoint().x - 150), 
            -(event.getPoint().y - 150));
    }

    /**
     * These static accessors let the inner classes read the outer view's private state.
     */
    static Color backgroundOf(ImageCompareView view) {
        return view.background;
    }

    static Color foregroundOf(ImageCompareView view) {
        return view.foreground;
    }

    static int countOf(ImageCompareView view) {
        return view.count;
    }

    static boolean showRankingOf(ImageCompareView view) {
        return view.showRanking;
    }

    /**
     * One comparison cell: toolbars to pick a group and an image, filter toggles, and trash and
     * step buttons, above a MyJPanel preview. It registers as an ImageGroupListener with each
     * project ranking, and holds the zoom dialog, scroll pane and zoom view while the zoom is
     * attached to it.
     */
    private class DisplayPanel extends JPanel
        implements ImageGroup.ImageGroupListener {
        private MyJPanel imagePanel;
        private ColorComboBox groupBox;
        private ColorComboBox imageBox;
        /**
         * The open project, or null when none was open at construction. While it is null,
         * reloadImages does nothing and no rankings are joined.
         */
        private ImageProject imageGroups;
        private JToolBar groupToolBar;
        private JToolBar imageToolBar;
        private JToggleButton bwToggle;
        private JToggleButton sepiaToggle;
        private JDialog rankingDialog;
        /**
         * Set by a click: true when the click fell inside the drawn image. updateHover clears it
         * on every other panel at the same time, so at most one panel holds it.
         */
        private boolean hovered;
        /**
         * Set by layoutPanels: true for the panels placed in the grid.
         */
        private boolean selected;
        JToolBar bwToolBar;
        JToolBar sepiaToolBar;
        /**
         * Last value passed to setZoomed; the count combo reads it through isZoomed to restore the
         * zoom after a relayout.
         */
        private boolean zoomed;
        JDialog zoomDialog;
        JScrollPane zoomScroll;
        ImageCompareView.MyJPanel zoomPanel;
        /**
         * The dialog's last bounds relative to the frame, used to repaint only the area it has
         * just left. It stays null until scrollZoomTo runs with a showing dialog.
         */
        private Rectangle zoomBounds;
        /**
         * True only on the panel whose zoom view ensureZoomPanel built last; refreshZoom rebuilds
         * the zoom view only on that panel.
         */
        public boolean zoomActive;
        final ImageCompareView owner = ImageCompareView.this;

        public void setSelected(boolean selected) {
            this.selected = selected;
        }

        public boolean isSelected() {
            return this.selected;
        }

        /**
         * Called by a ranking group when it changes. If the changed group is, by identity, the
         * selected group, the list is fully reloaded. Otherwise, if the group holds the shown
         * image, the panel just reselects its current index, so the preview repaints with the new
         * ranking state.
         */
        public void onGroupChanged(ImageGroup group) {
            if (group == this.groupBox.getSelectedItem()) {
                this.refresh(true);
            } else if (group.containsImage(this.imagePanel.getItem())) {
                this.refresh(false);
            }

        }

        /**
         * Order matters here. The preview exists before the toolbars and layout are built.
         * refresh(true) runs while imageGroups is still null, so it loads no list, and a given
         * image is then shown directly. The project is attached and the group combo filled before
         * the item listeners are added, so filling the combo triggers no reloads.
         */
        public DisplayPanel(ImageData image) {
            this.imagePanel = null;
            this.groupBox = new ColorComboBox(ImageCompareView.this.background, 
                ImageCompareView.this.foreground);
            this.imageBox = new ColorComboBox(ImageCompareView.this.background, 
                ImageCompareView.this.foreground);
            this.imageGroups = null;
            this.groupToolBar = new JToolBar();
            this.imageToolBar = new JToolBar();
            this.bwToggle = new JToggleButton("B&W");
            this.sepiaToggle = new JToggleButton("Sep");
            this.rankingDialog = null;
            this.hovered = false;
            this.selected = false;
            this.bwToolBar = new JToolBar();
            this.sepiaToolBar = new JToolBar();
            this.zoomed = false;
            this.zoomDialog = null;
            this.zoomScroll = null;
            this.zoomPanel = null;
            this.zoomBounds = null;
            this.zoomActive = false;
            // On macOS the colored combos made above are replaced with plain ones that keep the
            // platform look.
            if (SystemPreferences.isMacOs) {
                this.groupBox = new ColorComboBox();
                this.imageBox = new ColorComboBox();
            }

            this.imagePanel = ImageCompareView.this.new MyJPanel(image, this);
            this.imagePanel.addMouseListener(new MouseAdapter() {
                public void mousePressed(MouseEvent event) {
                    if (event.isPopupTrigger()) {
                        DisplayPanel.this.showPopupMenu(event);
                    }

                }

                public void mouseReleased(MouseEvent event) {
                    if (event.isPopupTrigger()) {
                        DisplayPanel.this.showPopupMenu(event);
                    }

                }

                public void mouseClicked(MouseEvent event) {
                    DisplayPanel.handleMouseOf(DisplayPanel.this, event);
                }
            });
            this.buildToolBars();
            this.buildLayout();
            this.refresh(true);
            if (image != null) {
                this.imageBox.setSelectedItem(image);
                this.showImage(image);
            }

            // The project becomes imageGroups, fills the group combo, and receives this panel as a
            // listener on each of its rankings; the window's close handler removes these
            // registrations again.
            if (ImageMain.instance.getProject() != null) {
                this.imageGroups = ImageMain.instance.getProject();
                this.imageGroups.fillGroupComboBox(this.groupBox, true, true);
                Iterator rankings = this.imageGroups.getRankings().iterator();

                while(rankings.hasNext()) {
                    RankingGroup ranking = (RankingGroup)rankings.next();
                    ranking.addListener(this);
                }
            }

            // Only SELECTED events act. A new group refills the image list, then refreshZoom
            // rebuilds any zoom view this panel owns for the newly shown image.
            this.groupBox
                    .addItemListener(new ItemListener() {
                public void itemStateChanged(ItemEvent event) {
                    if (event.getStateChange() == ItemEvent.SELECTED) {
                        DisplayPanel.this.reloadImages(
                                groupBoxOf(DisplayPanel.this)
                                .getSelectedItem());
                        DisplayPanel.this.refreshZoom();
                    }
                }
            });
            this.groupBox.setMaximumSize(new Dimension(150, 30));
            if (!SystemPreferences.isMacOs) {
                this.groupBox.setDefaultBackground(
                        ImageCompareView.this.background);
                this.groupBox.setDefaultForeground(
                        ImageCompareView.this.foreground);
            } else {
                this.groupBox.setBackground(ImageCompareView.this.background);
                this.imageBox.setBackground(ImageCompareView.this.background);
            }

            this.imageBox
                    .addItemListener(new ItemListener() {
                // A newly picked image is shown in the preview, and any zoom view this panel owns
                // is rebuilt so the magnified view follows it.
                public void itemStateChanged(ItemEvent event) {
                    if (event.getStateChange() == ItemEvent.SELECTED) {
                        DisplayPanel.this.showImage(
                                imageBoxOf(DisplayPanel.this)
                                .getSelectedItem());
                        DisplayPanel.this.refreshZoom();
                    }
                }
            });
            // Off macOS the toggle is transparent with a null background, so the toolbar's color
            // shows through; the change listener below recolors that toolbar to mark the
            // selection.
            if (!SystemPreferences.isMacOs) {
                this.bwToggle.setOpaque(false);
                this.bwToggle.setBackground((Color)null);
                this.bwToggle.setContentAreaFilled(true);
            }

            // B&W and sepia are exclusive: turning one on clears the other. The image is then
            // shown again so renderImage applies the filter, first to the preview and then,
            // through refreshZoom, to the zoom view.
            this.bwToggle
                    .addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent event) {
                    sepiaToggleOf(DisplayPanel.this)
                        .setSelected(false);
                    DisplayPanel.this.showImage(imageBoxOf(DisplayPanel.this).getSelectedItem());
                    DisplayPanel.this.refreshZoom();
                }
            });
            // Off macOS a selected toggle is marked by inverting colors: its toolbar takes the
            // view's foreground and its text takes the background, and deselecting swaps them
            // back. On macOS nothing changes here.
            this.bwToggle
                    .addChangeListener(new ChangeListener() {
                public void stateChanged(ChangeEvent event) {
                    if (!SystemPreferences.isMacOs) {
                        if (bwToggleOf(DisplayPanel.this)
                            .isSelected()) {
                            DisplayPanel.this.bwToolBar
                                .setBackground(
                                    ImageCompareView.foregroundOf(
                                        ownerOf(DisplayPanel.this)));
                            bwToggleOf(DisplayPanel.this).setForeground(
                                ImageCompareView.backgroundOf(
                                    ownerOf(DisplayPanel.this)));
                        } else {
                            DisplayPanel.this.bwToolBar
                                .setBackground(
                                    ImageCompareView.backgroundOf(
                                        ownerOf(DisplayPanel.this)));
                            bwToggleOf(DisplayPanel.this).setForeground(
                                ImageCompareView.foregroundOf(
                                    ownerOf(DisplayPanel.this)));
                        }
                    }

                }
            });
            this.sepiaToggle
                    .addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent event) {
                    bwToggleOf(DisplayPanel.this).setSelected(false);
                    DisplayPanel.this
                        .showImage(imageBoxOf(DisplayPanel.this)
                            .getSelectedItem());
                    DisplayPanel.this.refreshZoom();
                }
            });
            this.sepiaToggle
                    .addChangeListener(new ChangeListener() {
                public void stateChanged(ChangeEvent event) {
                    if (!SystemPreferences.isMacOs) {
                        if (
                            sepiaToggleOf(DisplayPanel.this).isSelected())
                        {
                            DisplayPanel.this.sepiaToolBar
                                .setBackground(
                                    ImageCompareView.foregroundOf(
                                        ownerOf(DisplayPanel.this)));
                            sepiaToggleOf(DisplayPanel.this).setForeground(
                                ImageCompareView.backgroundOf(
                                    ownerOf(DisplayPanel.this)));
                        } else {
                            DisplayPanel.this.sepiaToolBar.setBackground(
                                ImageCompareView.backgroundOf(
                                    ownerOf(DisplayPanel.this)));
                            sepiaToggleOf(DisplayPanel.this).setForeground(
                                ImageCompareView.foregroundOf(
                                    ownerOf(DisplayPanel.this)));
                        }
                    }

                }
            });
            // Adds a RankingMouseListener to every descendant, so the pointer entering any part of
            // this panel closes its ranking popup.
            this.styleChildren(this);
            // When ImageMain.isThirdEdition is set, one key listener per ranking adds the current
            // image to that ranking when the ranking's key is pressed while this panel has
            // keyboard focus. A panel with no image ignores the key.
            if (ImageMain.isThirdEdition) {
                Iterator rankings = this.imageGroups.getRankings().iterator();

                while(rankings.hasNext()) {
                    final RankingGroup ranking = (RankingGroup)rankings.next();
                    this.addKeyListener(new KeyAdapter() {
                        private final ImageData item = image;

                        public void keyPressed(KeyEvent event) {
                            ImageData current = DisplayPanel.this.currentImage();
                            if (current != null && ranking.matchesKey(event.getKeyCode())) {
                                ranking.addImages(new ImageData[]{current});
                            }

                        }
                    });
                }
            }

        }

        private ImageData currentImage() {
            return this.imagePanel.getItem();
        }

        /**
         * Runs on each click in the preview. The clicked panel is marked when the click falls
         * inside its drawn image. Every other panel is unmarked and repainted, so any ranking
         * border it draws goes back to thin, and this preview repaints to show or drop its own
         * thick border.
         */
        private void updateHover(MouseEvent event) {
            this.hovered = this.imagePanel.containsPoint(event.getPoint());

            for(int index = 0; index < ImageCompareView.this.panels.length; ++index) {
                if (ImageCompareView.this.panels[index] != null && ImageCompareView.this.panels[index] != this) {
                    ImageCompareView.this.panels[index].setHovered(false);
                    ImageCompareView.this.panels[index].repaint();
                }
            }

            this.imagePanel.repaint();
        }

        private void setHovered(boolean hovered) {
            this.hovered = hovered;
        }

        /**
         * True when the panel is marked by a click, or when it is selected in a one-panel layout.
         * Example: with count 3 and no click, every panel gives false; with count 1, panel 0 gives
         * true because layoutPanels marked it selected.
         */
        private boolean isRankingVisible() {
            return !this.hovered && (ImageCompareView.countOf(ImageCompareView.this) != 1 || !this.selected) ? false : 
                true;
        }

        /**
         * Fills the two toolbars. The group bar holds the group combo, the B&W and sepia toggles
         * each in its own small toolbar, a Ranking button when ImageMain.isThirdEdition is set,
         * and the trash button. The image bar holds the image combo with back and forward buttons.
         * Leading and trailing glue centers each bar's contents.
         */
        private void buildToolBars() {
            this.groupToolBar.setFloatable(false);
            this.imageToolBar.setFloatable(false);
            this.bwToolBar.setFloatable(false);
            this.sepiaToolBar.setFloatable(false);
            this.groupToolBar.add(Box.createHorizontalGlue());
            this.groupToolBar.add(new JLabel("Group:"));
            this.groupToolBar.add(this.groupBox);
            this.groupToolBar.setBorder(null);
            this.imageToolBar.add(Box.createHorizontalGlue());
            this.imageToolBar.add(new JLabel("Images:"));
            this.imageToolBar.add(this.imageBox);
            this.imageToolBar.setBorder(null);
            this.bwToolBar.add(this.bwToggle);
            this.sepiaToolBar.add(this.sepiaToggle);
            this.bwToolBar.setBorder(BorderFactory.createEmptyBorder());
            this.sepiaToolBar.setBorder(BorderFactory.createEmptyBorder());
            Border border = null;
            if (!SystemPreferences.isMacOs) {
                this.groupToolBar.setOpaque(false);
                this.groupToolBar.setBackground((Color)null);
                this.imageToolBar.setOpaque(false);
                this.imageToolBar.setBackground((Color)null);
                this.bwToolBar.setOpaque(false);
                this.bwToolBar.setBackground((Color)null);
                this.sepiaToolBar.setOpaque(false);
                this.sepiaToolBar.setBackground((Color)null);
            }

            this.groupToolBar.addSeparator();
            this.groupToolBar.add(this.bwToolBar);
            this.groupToolBar.add(Box.createHorizontalStrut(5));
            this.groupToolBar.add(this.sepiaToolBar);
            if (border != null) {
                this.bwToggle.setBorder(border);
                this.sepiaToggle.setBorder(border);
            }

            JButton button;
            if (ImageMain.isThirdEdition) {
                button = new JButton("Ranking");
                button.addActionListener(new ActionListener() {
                    public void actionPerformed(ActionEvent event) {
                        // The Ranking button toggles the popup: it opens the popup below the
                        // button when none is open, and closes it otherwise.
                        if (rankingDialogOf(DisplayPanel.this) == null) {
                            openRankingFor(DisplayPanel.this, (Component)event.getSource());
                        } else {
                            closeRankingOf(DisplayPanel.this);
                        }

                    }
                });
                if (border != null) {
                    button.setBorder(border);
                }

                this.groupToolBar.addSeparator();
                this.groupToolBar.add(button);
            }

            button = new JButton(ResourceLoader
                .loadImageIcon("Remove16.gif"));
            button.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent event) {
                    // The trash button does nothing while the trash group itself is shown.
                    if (!(DisplayPanel.this.groupBox.getSelectedItem() 
                        instanceof TrashGroup)) {
                        ImageData selectedImage = (ImageData)DisplayPanel.this.imageBox
                            .getSelectedItem();
                        DisplayPanel.this.owner.moveToTrash(selectedImage, 
                            DisplayPanel.this.imageBox);
                        DisplayPanel.this.refreshZoom();
                    }

                }
            });
            button.setToolTipText("Move image to trash group");
            SwingReflectionHelper.setFocusable(button, false);
            this.groupToolBar.addSeparator();
            this.groupToolBar.add(button);
            this.groupToolBar.add(Box.createHorizontalGlue());
            JButton backButton = new JButton(ResourceLoader
                .loadImageIcon("Back16.gif"));
            backButton.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent event) {
                    DisplayPanel.this.moveBy(-1);
                }
            });
            backButton.setToolTipText("Previous Image");
            this.imageToolBar.addSeparator();
            this.imageToolBar.add(backButton);
            JButton forwardButton = new JButton(ResourceLoader
                .loadImageIcon("Forward16.gif"));
            forwardButton.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent event) {
                    DisplayPanel.this.moveBy(1);
                }
            });
            forwardButton.setToolTipText("Next Image");
            this.imageToolBar.add(forwardButton);
            this.imageToolBar.addSeparator();
            this.imageToolBar.add(Box.createHorizontalGlue());
        }

        /**
         * Lays out a single column. With controls, a preferred-height toolbar row sits above a
         * filling preview row; without them, the preview stands alone. The toolbar panel uses
         * 1-pixel side columns and two rows that each take half its height, with the group bar
         * above the image bar.
         */
        private void buildLayout() {
            double[][] sizes = null;
            if (ImageCompareView.this.controlsVisible) {
                sizes = new double[][]{{TableLayout.FILL}, {TableLayout.PREFERRED, TableLayout.FILL}};
            } else {
                sizes = new double[][]{{TableLayout.FILL}, {TableLayout.FILL}};
            }

            this.setLayout(new TableLayout(sizes));
            if (ImageCompareView.this.controlsVisible) {
                JPanel toolBars = new JPanel();
                sizes = new double[][]{{1.0D, TableLayout.FILL, 1.0D}, {0.5D, 0.5D}};
                toolBars.setLayout(new TableLayout(sizes));
                toolBars.add(this.groupToolBar, "1,0");
                toolBars.add(this.imageToolBar, "1,1");
                toolBars.setBorder(new EtchedBorder());
                this.add(toolBars, "0,0");
                this.add(this.imagePanel, "0,1");
            } else {
                this.add(this.imagePanel, "0,0");
            }

        }

        /**
         * Used when the controls are toggled: drops all children, lays them out again for the new
         * controlsVisible, and refreshes the preview.
         */
        public void rebuild() {
            this.removeAll();
            this.buildLayout();
            this.imagePanel.refresh();
        }

        private void styleChildren(Container container) {
            for(int index = 0; index < container.getComponentCount(); ++index) {
                Component component = container.getComponent(index);
                component.addMouseListener(this.new RankingMouseListener());
                if (component instanceof Container) {
                    this.styleChildren((Container)component);
                }
            }

        }

        /**
         * Opens an undecorated popup just below anchor, with one radio button per project ranking.
         * Clicking a button adds the shown image to that ranking, unless the ranking is the group
         * this panel is showing, and closes the popup in either case.
         */
        private void openRankingDialog(Component anchor) {
            this.rankingDialog = new JDialog(ImageCompareView.this.frame);
            SwingReflectionHelper.setUndecorated(this.rankingDialog, 
                true);
            JPanel buttonPanel = new JPanel(new GridLayout(0, 1));
            final ImageGroup selectedGroup = (ImageGroup)this.groupBox.getSelectedItem();
            final ImageData[] selectedImages = new ImageData[]{(ImageData)this.imageBox.getSelectedItem()};
            ButtonGroup buttonGroup = new ButtonGroup();
            JRadioButton rankButton;
            Iterator rankings = this.imageGroups.getRankings().iterator();

            while(rankings.hasNext()) {
                RankingGroup ranking = (RankingGroup)rankings.next();
                rankButton = new JRadioButton(ranking.getName2());
                // A ranking is marked when it already holds the shown image; the ButtonGroup keeps
                // at most one mark.
                rankButton.setSelected(ranking.containsImage(selectedImages[0]));
                rankButton.setFocusable(false);
                rankButton.addActionListener(
                        new ActionListener() {
                    public void actionPerformed(ActionEvent event) {
                        if (selectedImages != null && 
                                ranking != selectedGroup) {
                            DisplayPanel.this.setCursor(
                                    new Cursor(Cursor.WAIT_CURSOR));
                            ranking.addImages(selectedImages);
                            DisplayPanel.this.setCursor(
                                    new Cursor(Cursor.DEFAULT_CURSOR));
                        }

                        DisplayPanel.this.closeRanking();
                    }
                });
                buttonGroup.add(rankButton);
                buttonPanel.add(rankButton);
            }

            buttonPanel.setBorder(new EtchedBorder());
            this.rankingDialog.getContentPane().add(buttonPanel);
            // The popup's top-left goes at the anchor's bottom-left on screen, one pixel higher
            // when SystemPreferences.isMacOs103 is set.
            Point location = anchor.getLocationOnScreen();
            location.y += anchor.getHeight();
            if (SystemPreferences.isMacOs103) {
                --location.y;
            }

            this.rankingDialog.setResizable(false);
            this.rankingDialog.pack();
            this.rankingDialog.setLocation(location.x, location.y);
            this.rankingDialog.setVisible(true);
        }

        /**
         * Clearing the field lets the Ranking button open a new popup next time.
         * RankingMouseListener calls this whenever the pointer enters the panel.
         */
        private void closeRanking() {
            if (this.rankingDialog != null) {
                this.rankingDialog.dispose();
                this.rankingDialog = null;
            }

        }

        /**
         * Steps the image combo by step. Index 0 with step -1 is skipped, because JComboBox's
         * setSelectedIndex(-1) would clear the selection rather than throw. Any other out-of-range
         * index throws IllegalArgumentException, which is swallowed, so the selection stays.
         * Example: on the last of 5 items, step 1 asks for index 5 and nothing changes.
         */
        public void moveBy(int step) {
            int selectedIndex = this.imageBox.getSelectedIndex();
            if (selectedIndex != 0 || step != -1) {
                try {
                    this.imageBox.setSelectedIndex(selectedIndex + step);
                } catch (Exception e) {
                }

            }
        }

        /**
         * Null is ignored. moveToTrash calls this on every panel, whether or not its list holds
         * the image.
         */
        public void removeImage(ImageData image) {
            if (image != null) {
                this.imageBox.removeItem(image);
            }

        }

        /**
         * Selecting the group may already refill the list through the group combo's listener. The
         * direct reloadImages refills it anyway, which covers the case where the group was already
         * selected and no item event fires.
         */
        public void selectGroup(Object group) {
            this.groupBox.setSelectedItem(group);
            this.reloadImages(group);
        }

        /**
         * Keeps the list position, not the item. The index is read before any reload, pulled back
         * by one when it now equals the item count, and then reselected. Example: index 3 in a
         * list that shrinks to 3 items becomes 2; if the list shrinks to 2, index 3 is past the
         * end and goes to getItemAt unchanged. An empty list starts at -1.
         */
        public void refresh(boolean reloadGroup) {
            int selectedIndex = this.imageBox.getSelectedIndex();
            if (reloadGroup) {
                this.selectGroup(this.groupBox.getSelectedItem());
            }

            if (selectedIndex == this.imageBox.getItemCount()) {
                --selectedIndex;
            }

            this.selectImage(this.imageBox.getItemAt(selectedIndex));
        }

        public void selectImage(Object image) {
            this.imageBox.setSelectedItem(image);
            this.showImage(image);
        }

        /**
         * An ImageGroup supplies its own images; any other value, including null or the All Images
         * string, lists every project image. Both sources are cast to ArrayList. The list is
         * cleared and refilled, and the combo's selection is then shown in the preview. Without a
         * project nothing changes.
         */
        public void reloadImages(Object group) {
            if (this.imageGroups != null) {
                Object images = null;
                if (group instanceof ImageGroup) {
                    images = ((ImageGroup)group).getImages();
                } else {
                    images = this.imageGroups.getAllImages();
                }

                this.imageBox.removeAllItems();
                Iterator iterator = ((ArrayList)images).iterator();

                while(iterator.hasNext()) {
                    Object item = iterator.next();
                    this.imageBox.addItem(item);
                }

                this.selectImage(this.imageBox.getSelectedItem());
            }

        }

        public void setPanelZoom(float scale) {
            this.imagePanel.setScale(scale);
        }

        /**
         * Sets the shared zoom, so zoom views built later by any panel use it, and rescales this
         * panel's own zoom view. If its dialog is open, the view recenters on the dialog's center
         * in preview coordinates. Example: a dialog at (600, 300) on screen over a preview at
         * (400, 200) gives (200, 100), plus 150 on each axis: (350, 250).
         */
        public void setZoom(float scale) {
            ImageCompareView.this.zoom = scale;
            if (this.zoomPanel != null) {
                this.zoomPanel.setScale(ImageCompareView.this.zoom);
                if (this.zoomDialog != null) {
                    Point center = new Point(
                        this.zoomDialog.getLocation().x 
                            - this.imagePanel.getLocationOnScreen().x, 
                         this.zoomDialog.getLocation().y
                                        - this.imagePanel.getLocationOnScreen().y);
                    center.x += this.zoomDialog.getWidth() / 2;
                    center.y += this.zoomDialog.getHeight() / 2;
                    this.scrollZoomTo(center, this.zoomDialog);
                }
            }

        }

        public void showImage(Object image) {
            this.imagePanel.setItem((ImageData)image);
        }

        public boolean isZoomed() {
            return this.zoomed;
        }

        /**
         * Keeps the header toggle in step with the state; the toggle's setSelected fires no action
         * event, so this does not call back into itself. Opening centers on the middle of the
         * preview, and closing clears every panel's zoom.
         */
        public void setZoomed(boolean zoomed) {
            this.zoomed = zoomed;
            ImageCompareView.this.zoomToggle.setSelected(zoomed);
            if (zoomed) {
                this.openZoomWindow(new Point(this.imagePanel.getSize().width 
                                / 2, this.imagePanel.getSize().height / 2));
            } else {
                this.closeZoom();
            }

        }

        /**
         * Does nothing while this panel already holds a dialog. Otherwise it builds a non-modal,
         * undecorated 300 by 300 dialog, puts the zoom view in it, and lays a transparent glass
         * pane over it to catch presses and drags. It then scrolls the view to center and places
         * the dialog so its middle sits over that preview point. Example: center (200, 150) in a
         * preview at screen (50, 100) puts the dialog at (100, 100).
         */
        public void openZoomWindow(Point center) {
            if (this.zoomDialog == null) {
                this.zoomDialog = new JDialog(
                    ImageCompareView.this.frame);
                // Closing goes through closeZoom, which resets every panel.
                this.zoomDialog
                    .setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
                this.zoomDialog.addWindowListener(new WindowAdapter() {
                    public void windowClosing(WindowEvent event) {
                        DisplayPanel.this.closeZoom();
                    }
                });
                SwingReflectionHelper.setUndecorated(this.zoomDialog, 
                    true);
                this.zoomDialog.setModal(false);
                this.zoomDialog.setSize(300, 300);
                this.ensureZoomPanel();
                JPanel glassPane = new JPanel();
                glassPane.setOpaque(false);
                this.zoomDialog.setGlassPane(glassPane);
                // Drags are converted to the dialog's coordinates before moveDialog, which works
                // with points relative to the dialog.
                glassPane.addMouseMotionListener(new MouseMotionAdapter() {
                    public void mouseDragged(MouseEvent event) {
                        Component source = event.getComponent();
                        Component root = SwingUtilities.getRoot(source);
                        ownerOf(DisplayPanel.this)
                            .moveDialog(
                            SwingUtilities.convertMouseEvent(
                                source, event, root));
                    }
                });
                glassPane.addMouseListener(new MouseAdapter() {
                    public void mousePressed(MouseEvent event) {
                        // The press records where the dialog was grabbed before any drag.
                        event.getComponent().setCursor(
                                new Cursor(Cursor.HAND_CURSOR));
                        Component source = event.getComponent();
                        Component root = SwingUtilities.getRoot(source);
                        ownerOf(DisplayPanel.this)
                            .recordDragOffset(
                                SwingUtilities.convertMouseEvent(
                                    source, event, root));
                    }

                    public void mouseReleased(MouseEvent event) {
                        event.getComponent().setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
                    }
                });
                glassPane.setVisible(true);
                // The view is scrolled before the dialog is shown, and no dialog is passed, so
                // zoomBounds stays unset after this first call.
                this.scrollZoomTo(center, (Component)null);
                this.zoomDialog.setLocation(
                    center.x - (300 - 0) / 2 
                        + this.imagePanel.getLocationOnScreen().x, 
                         center.y - (300 - 0) / 2 
                                        + this.imagePanel.getLocationOnScreen().y);
                this.zoomDialog.setVisible(true);
                glassPane.setVisible(true);
            }
        }

        /**
         * Builds this panel's zoom view once, until closeZoom or refreshZoom clears zoomScroll.
         * Every panel's zoomActive is cleared and this panel's is set, and a MyJPanel on the same
         * image, linked to this DisplayPanel so it follows the filter toggles, is wrapped in a
         * scroll pane. The scroll pane is added to the dialog on every call, so zoomDialog must be
         * set first.
         */
        private void ensureZoomPanel() {
            if (this.zoomScroll == null) {
                for(int index = 0; 
                    index < ImageCompareView.this.panels.length; ++index) {
                    if (ImageCompareView.this.panels[index] != null) {
                        ImageCompareView.this.panels[index].zoomActive = 
                                    false;
                    }
                }

                this.zoomActive = true;
                this.zoomPanel = ImageCompareView.this.new MyJPanel(
                    this.imagePanel.getItem(), this.imagePanel.panel);
                this.zoomPanel.setScale(ImageCompareView.this.zoom);
                this.zoomScroll = new JScrollPane(this.zoomPanel);
                // Both scroll bars are hidden, so the view moves only through scrollZoomTo.
                this.zoomScroll
                    .setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
                this.zoomScroll
                    .setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_NEVER);
            }

            this.zoomDialog.getContentPane().add(this.zoomScroll);
        }

        /**
         * Scrolls the zoom view so the image point under center lands in the middle of the dialog.
         * scale is preview pixels per zoomed pixel: a 1000 by 800 low-res image at zoom 2 shown at
         * 500 by 400 gives 0.25. margin is the gap around the centered preview: (600 - 500) / 2 =
         * 50 across a 600-wide panel. center (300, 200) then maps to (250 / 0.25, 200 / 0.25) =
         * (1000, 800) in the zoomed image.
         */
        protected void scrollZoomTo(Point center, Component dialog) {
            if (this.zoomScroll != null && this.imagePanel.getItem() != null) {
                // maps the point on the preview to the zoomed image
                double[] scale = new double[2];
                ImageData image = this.imagePanel.getItem();
                scale[0] = 
                                    this.imagePanel.scaledSize.width 
                                        / ((double)image
                                            .getLowResSize().width 
                                        * ImageCompareView.this.zoom);
                scale[1] = 
                                    this.imagePanel.scaledSize.height 
                                        / ((double)image
                                            .getLowResSize().height 
                                        * ImageCompareView.this.zoom);
                Dimension margin = 
                    new Dimension((this.imagePanel.getSize().width 
                        - this.imagePanel.scaledSize.width) / 2, 
                         (this.imagePanel.getSize().height
                        - this.imagePanel.scaledSize.height) / 2);
                Point imagePoint = new Point(
                    (int)Math.round((center.x - margin.width) / scale[0]), 
                    (int)Math.round((center.y - margin.height) / scale[1]));
                // An inset of -1 makes the target 301 pixels square, spanning from 150 before the
                // point to 150 after it; for (1000, 800) the target starts at (850, 650).
                int inset = -1;
                Rectangle target = 
                    new Rectangle(imagePoint.x - (300 - inset) / 2, 
                        imagePoint.y - (300 - inset) / 2, 
                         300 - inset, 300 - -1);
                Rectangle viewRect = 
                    this.zoomScroll.getViewport().getViewRect();
                // JViewport.scrollRectToVisible takes the rectangle relative to the current view
                // position, so the view rectangle's origin is subtracted first.
                Rectangle relative = 
                    new Rectangle(target.x - viewRect.x, target.y
                        - viewRect.y, target.width, target.height);
                this.zoomScroll.getViewport().scrollRectToVisible(relative);
                // The first call repaints the whole frame; later calls repaint only the area the
                // dialog covered last time, in frame coordinates.
                if (this.zoomBounds == null) {
                    ImageCompareView.this.frame.repaint();
                } else {
                    ImageCompareView.this.frame.repaint(this.zoomBounds.x, 
                        this.zoomBounds.y, this.zoomBounds.width, 
                        this.zoomBounds.height);
                }

                // Only a showing dialog has a screen location, so the bounds used for the next
                // repaint are recorded only then.
                if (dialog != null && dialog.isShowing()) {
                    this.zoomBounds = 
                                new Rectangle(dialog.getLocationOnScreen().x - ImageCompareView.this.frame
                                    .getLocationOnScreen().x, dialog
                                    .getLocationOnScreen().y - ImageCompareView.this.frame
                                    .getLocationOnScreen().y, 300, 
                                    300);
                }
            }

        }

        /**
         * Takes over a dialog dragged onto this panel and revalidates it so the new zoom view
         * shows at once.
         */
        public void attachZoomDialog(JDialog dialog) {
            this.attachDialog(dialog, true);
        }

        /**
         * Points this panel at the dialog, empties the dialog's content pane and adds this panel's
         * zoom view, building one if the panel has none.
         */
        public void attachDialog(JDialog dialog, boolean revalidate) {
            this.zoomDialog = dialog;
            this.zoomDialog.getContentPane().removeAll();
            this.ensureZoomPanel();
            if (revalidate) {
                this.zoomDialog.invalidate();
                this.zoomDialog.validate();
                this.zoomDialog.repaint();
            }

        }

        public void refreshView() {
            this.refresh(false);
        }

        /**
         * Rebuilds the zoom view after the shown image or a filter changes, since the view was
         * built for the earlier state. The visible rectangle is saved and zoomScroll dropped. Only
         * the zoomActive panel rebuilds into its dialog and scrolls back to the saved rectangle;
         * any other panel just loses its view. With no dialog held, nothing happens.
         */
        protected void refreshZoom() {
            if (this.zoomDialog != null && this.zoomScroll != null 
                && this.zoomScroll.getViewport() != null) {
                Rectangle viewRect = this.zoomScroll.getViewport().getViewRect();
                this.zoomScroll = null;
                if (this.zoomActive) {
                    this.attachDialog(this.zoomDialog, false);
                    this.zoomScroll.getViewport().scrollRectToVisible(viewRect);
                    this.zoomDialog.invalidate();
                    this.zoomDialog.validate();
                    this.zoomDialog.repaint();
                }
            }

        }

        /**
         * Runs only when this panel holds a dialog. After the dialog is disposed and the toggle
         * cleared, every panel's dialog reference and zoom view are dropped, and each view clears
         * its cache first.
         */
        protected void closeZoom() {
            if (this.zoomDialog != null) {
                this.zoomDialog.dispose();
                this.zoomDialog = null;
                ImageCompareView.this.zoomToggle.setSelected(false);

                for(int index = 0; 
                    index < ImageCompareView.this.panels.length; ++index) {
                    if (ImageCompareView.this.panels[index] != null) {
                        ImageCompareView.this.panels[index].zoomDialog = 
                            null;
                        if (ImageCompareView.this.panels[index].zoomScroll != 
                            null) {
                            ImageCompareView.MyJPanel zoomView = 
                                (ImageCompareView.MyJPanel)ImageCompareView.this.panels[index].zoomScroll
                                        .getViewport().getComponent(0);
                            zoomView.clearCache();
                            ImageCompareView.this.panels[index].zoomScroll = 
                                null;
                        }
                    }
                }
            }

        }

        /**
         * Builds a context menu for the preview. The B&W and Sepia items flip their toggle, clear
         * the other one and show the image again. The light table's group menu follows, and when
         * ImageMain.isThirdEdition is set, a ranking menu for the shown image.
         */
        public void showPopupMenu(MouseEvent event) {
            JPopupMenu menu = new JPopupMenu();
            JMenuItem bwItem = new JMenuItem("Black & White");
            bwItem.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent event) {
                    sepiaToggleOf(DisplayPanel.this).setSelected(false);
                    bwToggleOf(DisplayPanel.this).setSelected(
                        !bwToggleOf(DisplayPanel.this).isSelected());
                    DisplayPanel.this.showImage(
                            imageBoxOf(DisplayPanel.this)
                                .getSelectedItem());
                    DisplayPanel.this.refreshZoom();
                }
            });
            menu.add(bwItem);
            JMenuItem sepiaItem = new JMenuItem("Sepia");
            sepiaItem.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent event) {
                    bwToggleOf(DisplayPanel.this).setSelected(false);
                    sepiaToggleOf(DisplayPanel.this).setSelected(
                        !sepiaToggleOf(DisplayPanel.this).isSelected());
                    DisplayPanel.this.showImage(
                            imageBoxOf(DisplayPanel.this)
                                .getSelectedItem());
                    DisplayPanel.this.refreshZoom();
                }
            });
            menu.add(sepiaItem);
            ImageProject project = ImageMain.instance.getProject();
            menu.add(ImageMain.instance.getLightTablePanel().getGroupMenu());
            if (ImageMain.isThirdEdition) {
                ImageData[] images = new ImageData[]{this.imagePanel.getItem()};
                menu.add(project.createRankingMenu(
                    ImageCompareView.this, 
                    (ImageGroup)this.groupBox.getSelectedItem(), images));
            }

            // The event comes from the preview, but the menu is shown on this panel, so with
            // controls visible it is pushed down by the two toolbar heights to open near the
            // pointer.
            int offset = 0;
            if (ImageCompareView.this.controlsVisible) {
                offset = this.groupToolBar.getHeight() 
                    + this.imageToolBar.getHeight();
            }

            menu.show(this, event.getX(), offset + event.getY());
        }

        /**
         * These static accessors give the anonymous listeners and the outer view access to this
         * panel's private members.
         */
        static void closeRankingOf(ImageCompareView.DisplayPanel panel) {
            panel.closeRanking();
        }

        static void handleMouseOf(ImageCompareView.DisplayPanel panel, 
                    MouseEvent event) {
            panel.updateHover(event);
        }

        static ColorComboBox groupBoxOf(ImageCompareView.DisplayPanel panel) {
            return panel.groupBox;
        }

        static ColorComboBox imageBoxOf(ImageCompareView.DisplayPanel panel) {
            return panel.imageBox;
        }

        static JToggleButton sepiaToggleOf(ImageCompareView.DisplayPanel panel) {
            return panel.sepiaToggle;
        }

        static JToggleButton bwToggleOf(ImageCompareView.DisplayPanel panel) {
            return panel.bwToggle;
        }

        static JDialog rankingDialogOf(ImageCompareView.DisplayPanel panel) {
            return panel.rankingDialog;
        }

        static void openRankingFor(ImageCompareView.DisplayPanel panel, 
                    Component anchor) {
            panel.openRankingDialog(anchor);
        }

        static ImageProject groupOf(ImageCompareView.DisplayPanel panel) {
            return panel.imageGroups;
        }

        static boolean isRankingVisibleOf(ImageCompareView.DisplayPanel panel) {
            return panel.isRankingVisible();
        }

        static ImageData currentImageOf(ImageCompareView.DisplayPanel panel) {
            return panel.currentImage();
        }

        static ImageCompareView.MyJPanel imagePanelOf(ImageCompareView.DisplayPanel panel) {
            return panel.imagePanel;
        }

        static ImageCompareView ownerOf(ImageCompareView.DisplayPanel panel) {
            return panel.owner;
        }

        /**
         * Attached to every descendant by styleChildren; entering any of them closes the panel's
         * ranking popup.
         */
        private class RankingMouseListener extends MouseAdapter {
            private RankingMouseListener() {
            }

            public void mouseEntered(MouseEvent event) {
                ImageCompareView.DisplayPanel.closeRankingOf(ImageCompareView.DisplayPanel.this);
            }
        }
    }

    /**
     * An ImagePanel tied to one DisplayPanel, whose toggles and project it reads; it serves both
     * as the preview and as the magnified view in the zoom dialog.
     */
    private class MyJPanel extends ImagePanel {
        public ImageCompareView.DisplayPanel panel = null;

        public MyJPanel(ImageData image, 
                final ImageCompareView.DisplayPanel displayPanel) {
            super(image);
            this.panel = displayPanel;
        }

        /**
         * Stores the item, then redraws right away. If the project's import queue still holds the
         * image as pending, the image is marked dirty, and a background thread attaches it to its
         * context and hands it back through loadImage, which calls refreshIfCurrent on this panel.
         */
        public void setItem(final ImageData image) {
            this.item = image;
            if (ImageCompareView.DisplayPanel.groupOf(this.panel) != null 
                && ImageCompareView.DisplayPanel.groupOf(this.panel)
                .getImportQueue() != null 
                && ImageCompareView.DisplayPanel.groupOf(this.panel)
                .getImportQueue().isPending(image)) {
                image.markDirty();
                (new Thread() {
                    private final ImageData item = image;

                    public void run() {
                        this.item.attachToContext();
                        ImageCompareView.MyJPanel.loadImage(MyJPanel.this, 
                            this.item);
                    }
                }).start();
            }

            this.refresh();
            this.repaint();
        }

        /**
         * Draws only when ImageMain.isThirdEdition is set and an image is shown. It puts a white
         * frame around the centered image, with a 2-pixel stroke when the panel's ranking marker
         * is visible, and draws the icon of a ranking that holds the image at (3, 3).
         */
        public void paintComponent(Graphics graphics) {
            super.paintComponent(graphics);
            if (this.item != null && ImageMain.isThirdEdition) {
                Dimension size = this.getSize();
                int left = (size.width - this.scaledImage.getWidth()) / 2;
                int top = (size.height - this.scaledImage.getHeight()) / 2;
                Color oldColor = graphics.getColor();
                // White is set before create(), so the copy g2 inherits it for the frame.
                graphics.setColor(Color.white);
                Graphics2D g2 = (Graphics2D)graphics.create();
                Stroke oldStroke = g2.getStroke();
                if (ImageCompareView.DisplayPanel.isRankingVisibleOf(this.panel)) {
                    g2.setStroke(new BasicStroke(2.0F));
                }

                g2.drawRect(left - 1, top - 1, 
                    this.scaledImage.getWidth() + 1, 
                    this.scaledImage.getHeight());
                g2.setColor(oldColor);
                g2.setStroke(oldStroke);
                ImageProject project = ImageMain.instance.getProject();
                if (project != null) {
                    Iterator rankings = project.getRankings().iterator();

                    // only the first ranking holding the image draws its icon
                    while(rankings.hasNext()) {
                        RankingGroup ranking = (RankingGroup)rankings.next();
                        if (ranking.containsImage(this.item)) {
                            ImageIcon icon = ranking.getLargeIcon();
                            if (icon != null) {
                                g2.drawImage(icon.getImage(), 3, 3, null);
                            }
                            break;
                        }
                    }
                }

                g2.dispose();
                g2 = null;
            }

        }

        /**
         * Hit test against the drawn image, not the whole panel. Example: a 600 by 400 panel with
         * a 500 by 400 image tests (50, 0, 500, 400), so a click at (30, 100) in the left margin
         * is outside.
         */
        public boolean containsPoint(Point point) {
            Dimension size = this.getSize();
            int width = this.scaledImage.getWidth();
            int height = this.scaledImage.getHeight();
            int left = (size.width - width) / 2;
            int top = (size.height - height) / 2;
            Rectangle bounds = new Rectangle(left, top, width, height);
            return bounds.contains(point);
        }

        /**
         * With crops shown, the best crop for the current order is rendered only to read its size
         * and is then flushed, so the reported size matches what renderImage returns; otherwise
         * the low-res size is used.
         */
        protected Dimension getTargetSize() {
            Object size = null;
            if (ImageCompareView.showRankingOf(ImageCompareView.this)) {
                CropSet cropSet = 
                    this.item.findBestCropSet(ImageMain.instance
                        .getProject().getCurrentOrder());
                BufferedImage cropped = this.item.renderCrop(cropSet);
                size = new Dimension(cropped.getWidth(), cropped.getHeight());
                cropped.flush();
                cropped = null;
            } else {
                size = this.item.getLowResSize();
            }

            return (Dimension)size;
        }

        /**
         * Picks the source the same way as getTargetSize, then applies grayscale when B&W is on,
         * or else the lookup table when sepia is on; B&W is checked first.
         */
        protected BufferedImage renderImage() {
            Object placeholder = null;
            BufferedImage image;
            if (ImageCompareView.showRankingOf(ImageCompareView.this)) {
                CropSet cropSet = 
                    this.item.findBestCropSet(ImageMain.instance
                        .getProject().getCurrentOrder());
                image = this.item.renderCrop(cropSet);
            } else {
                image = this.item.getImage3();
            }

            if (ImageCompareView.DisplayPanel.bwToggleOf(this.panel).isSelected()) {
                image = ImageUtils.toGrayscale(image);
            } else if (ImageCompareView.DisplayPanel.sepiaToggleOf(this.panel).isSelected()) {
                image = ImageUtils.applyLookupTable(image);
            }

            return image;
        }

        /**
         * Entry point for the loading thread started in setItem.
         */
        static void loadImage(ImageCompareView.MyJPanel view, ImageData image) {
            view.refreshIfCurrent(image);
        }
    }
}
