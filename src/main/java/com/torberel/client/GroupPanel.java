/*
 * Builds a panel with a toolbar above a scrollable light table, which shows the images of the
 * group chosen in a color combo box, and sends toolbar buttons, shortcut keys and menu items to
 * actions on the selected images. setImageGroupList must supply a project before updateView,
 * moveToTrash or the toolbox run, because they read imageGroupList without a null check.
 * updateView is the hub: it moves this panel's listener registration to the selected group, makes
 * that group current in the project, pushes its images to the main window and the light table, and
 * rebuilds the group menu. The inner ToolBox dialog offers sort, rename, relink and print tabs,
 * and keeps the tools toggle button in step with its visibility.
 */
package com.torberel.client;

import com.torberel.client.group.CompositeGroup;
import com.torberel.client.group.NamedGroup;
import com.torberel.client.group.OrderedImageGroup;
import com.torberel.client.group.RankingGroup;
import com.torberel.client.group.UngroupedGroup;
import com.torberel.client.group.TrashGroup;
import com.torberel.client.group.ImageGroup;
import com.torberel.client.projectionsales.ProjectionSalesWindow;
import com.torberel.ui.ColorComboBox;
import com.torberel.ui.FileChooser;
import com.torberel.utils.ResourceLoader;
import com.torberel.utils.ImageData;
import com.torberel.utils.SystemPreferences;
import com.torberel.utils.SwingUtils;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

import javax.swing.Box;
import javax.swing.ButtonGroup;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;
import javax.swing.JViewport;
import javax.swing.border.Border;
import javax.swing.border.TitledBorder;

import info.clearthought.layout.TableLayout;

/***
 *  This is the panel that holds the buttons on top and the light table below.
 *  The constructor will populate the button panel.
 */


public class GroupPanel extends JPanel implements ImageGroup.ImageGroupListener, HasGroup, ActionListener {
    /**
     * The light table receives this panel at construction and is later placed as the view of the
     * scroll pane's viewport.
     */
    private LightTable lightTable = new LightTable(this);
    /**
     * Holds the project's groups; its selected item decides which group updateView shows and which
     * group the move and remove menu items act from.
     */
    private ColorComboBox groupComboBox = null;
    /**
     * Rebuilt by updateView and populateGroups with one item per target group, plus at most one
     * "Remove from" item; other components get it through getGroupMenu.
     */
    private JMenu groupMenu = new JMenu("Group");
    /**
     * Replaced on every updateRemoveItem call, and the previous instance is removed from the menu
     * first, so the menu holds at most one remove entry.
     */
    private JMenuItem removeItem = new JMenuItem("Remove");
    private ImageProject imageGroupList = null;
    private ImageMain imageMain = null;
    /**
     * True only while populateGroups runs; the combo item listener returns early in that window,
     * so those rebuilds do not set off a reload.
     */
    private boolean updatingGroups = false;
    /**
     * Toggles the ToolBox dialog; refreshImages disables it while an ordered, ungrouped or trash
     * group is current.
     */
    private JToggleButton sortButton = null;
    /**
     * Null while the dialog is closed; it is created on the first toggle and set back to null when
     * the dialog is closed by the toggle or by the window's close box.
     */
    private ToolBox toolBox = null;
    /**
     * Ranking key adapters that setImageGroupList added to the light table, kept so the next call
     * can remove them before it adds a new set.
     */
    private Collection keyListeners = new ArrayList();
    private JScrollPane scrollPane = null;
    /**
     * Set once a projection window passes its prerequisites check; openProjection does nothing
     * while it is true, and only setProjectionOpen clears it.
     */
    private boolean projectionOpen = false;

    /**
     * Called by the group this panel listens to, which after updateView is only the selected one;
     * it reloads the whole view.
     */
    public void onGroupChanged(ImageGroup g) {
        ArrayList list = updateView();
        refreshImages(list);
    }

    /**
     * Lays out the panel again and hands the list to the light table, then enables the tools
     * toggle unless the current group is ordered, ungrouped or trash.
     */
    public void refreshImages(ArrayList list) {
        this.revalidate();
        lightTable.setImages(list);
        lightTable.revalidate();
        lightTable.repaint();

        // The current group is the one updateView last set, so callers pass updateView's result to
        // keep the list and this check in agreement.
        ImageGroup group = imageGroupList.getCurrentGroup();
        if ((group instanceof OrderedImageGroup) || (group instanceof UngroupedGroup)
                || (group instanceof TrashGroup)) {
            if (sortButton != null) {
                sortButton.setEnabled(false);
            }
        } else {
            if (sortButton != null) {
                sortButton.setEnabled(true);
            }
        }


    }

    /**
     * Lays out the toolbar left to right with glue between items: group selector, rotate buttons,
     * slide show, compare, projection and the tools toggle. Each button gets a component name that
     * actionPerformed dispatches on. The combo box stays empty until setImageGroupList fills it.
     */
    public GroupPanel(ImageMain main) {
        this.setLayout(new BorderLayout());
        this.imageMain = main;
        JToolBar tbar = new JToolBar();

        //build button panel
        tbar.add(Box.createHorizontalGlue());
        JLabel gv = new JLabel("View Group: ");
        tbar.add(gv);

        groupComboBox = new ColorComboBox();
        groupComboBox.addItemListener(new ItemListener() {
            public void itemStateChanged(ItemEvent event) {
                // A change of selection also fires DESELECTED for the old item; acting only on
                // SELECTED keeps it to a single reload.
                if (!(event.getStateChange() == ItemEvent.SELECTED)) {
                    return;
                }

                if (updatingGroups) {
                    return;
                }
                // The reload runs first, so the project's current group is already updated when
                // the last accessed group is recorded and the rename tab is refreshed from it.
                refreshImages(updateView());

                // FIXME: Shouldn't have to access the toolbox from here !
                Object item = groupComboBox.getSelectedItem();
                imageGroupList.setLastAccessedGroup(((ImageGroup) item).getName2());
                if (toolBox != null)
                    toolBox.refreshRenamePanel();
            }
        });
        tbar.add(groupComboBox);
        groupComboBox.addNotify();
        tbar.add(Box.createHorizontalGlue());


        //Rotate buttons
        JLabel rotl = new JLabel("Rotate Image(s): ");
        tbar.add(rotl);

        Border border = null;
        if (!SystemPreferences.isMacOs) {
            try {
                border = null;
            } catch (Exception e) {
                System.err.println(" THE BORDER FOR THE BUTTONS ON THE LIGHT TABLE COULD NOT BE CREATED ");
            }
        }
        // The names "rotateleft" and "rotateright" are the keys actionPerformed matches; the icons
        // play no part in dispatch.
        JButton rol = new JButton(ResourceLoader.loadImageIcon("Undo16.gif"));
        rol.setName("rotateleft");
        rol.addActionListener(this);
        tbar.add(rol);

        JButton ror = new JButton(ResourceLoader.loadImageIcon("Redo16.gif"));
        ror.setName("rotateright");
        ror.addActionListener(this);
        tbar.add(ror);

        tbar.add(Box.createHorizontalGlue());
        JButton slideShow = new JButton(" Slide Show ");
        slideShow.setName("slideshow");
        slideShow.addActionListener(this);
        if (border != null) {
            slideShow.setBorder(border);
        }
        tbar.add(slideShow);

        tbar.add(Box.createHorizontalGlue());
        JButton compare = new JButton(" Compare ");
        compare.setName("compare");
        compare.addActionListener(this);
        if (border != null) {
            compare.setBorder(border);
        }
        tbar.add(compare);

        tbar.add(Box.createHorizontalGlue());
        JButton projection = new JButton(" Projection ");
        projection.setName("projection");
        projection.addActionListener(this);
        if (border != null) {
            projection.setBorder(border);
        }
        tbar.add(projection);

        tbar.add(Box.createHorizontalGlue());
        // Named "sort", which actionPerformed treats as show or hide of the ToolBox; showToolBox
        // and closeToolBox set its selected state to match the dialog.
        sortButton = new JToggleButton(ResourceLoader.loadImageIcon("toolbox.gif"));
        sortButton.setName("sort");
        sortButton.setToolTipText("Tools");
        sortButton.addActionListener(this);
        if (border != null) {
            sortButton.setBorder(border);
        }
        tbar.add(sortButton);
        tbar.add(Box.createHorizontalGlue());
        tbar.setFloatable(false);
        add(tbar, BorderLayout.NORTH);

        //end button panel

        //light table panel
        scrollPane = new JScrollPane();

        JViewport view = null;

        // Outside macOS the viewport is subclassed to fill its visible rectangle with the
        // background color before painting children, so areas the light table does not cover are
        // cleared on each paint.
        if (SystemPreferences.isMacOs) {
            view = new JViewport();
        } else {
            view = new JViewport() {
                public void paint(Graphics g) {
                    Rectangle rect = getVisibleRect(); // this will refresh viewports region only
                    g.setColor(getBackground());
                    g.fillRect(rect.x, rect.y, rect.width, rect.height);
                    super.paint(g);
                }
            };
        }

        // With the light table as the scroll view, scrollToRect can bring any of its rectangles
        // into view.
        view.setView(lightTable);
        scrollPane.setViewport(view);
        // Must follow setViewport, because updateColors colors scrollPane.getViewport().
        this.updateColors();
        //table and scrollpane are ready to go

        add(scrollPane, BorderLayout.CENTER);


        // Shortcuts while the light table has focus: F5 compares the selection, and Ctrl+F, Ctrl+H
        // and Ctrl+G each open the find dialog.
        lightTable.addKeyListener(new KeyAdapter() {
            public void keyPressed(KeyEvent e) {
                if (e.getKeyCode() == KeyEvent.VK_F5) {
                    compareImages();
                }
                if (e.getKeyCode() == KeyEvent.VK_F && e.isControlDown()) findImage();
                if (e.getKeyCode() == KeyEvent.VK_H && e.isControlDown()) findImage();
                if (e.getKeyCode() == KeyEvent.VK_G && e.isControlDown()) findImage();
            }
        });

        // F5 is also bound on the main window, so compare works when the light table lacks focus.
        this.imageMain.addKeyListener(

                new KeyAdapter() {
                    public void keyPressed(KeyEvent e) {
                        if (e.getKeyCode() == KeyEvent.VK_F5)
                            compareImages();

                    }
                }
        );

    }

    //updates the color of the light table
    public void updateColors() {
        // Table and viewport get the same preference color, so the area beyond the table matches
        // it.
        lightTable.setBackground(new Color(SystemPreferences.getLightTableBackgroundColor()));
        scrollPane.getViewport().setBackground(new Color(SystemPreferences.getLightTableBackgroundColor()));
    }

    /**
     * Does a case-insensitive substring match against getName3 of each image in the current group
     * and selects the first match in list order. Example: input "dsc" becomes "DSC", and a name
     * "img_dsc_01" becomes "IMG_DSC_01", which contains it. An empty group returns before the
     * dialog opens.
     */
    public void findImage() {
        ArrayList out = null;
        // updateView also re-registers the listener and rebuilds the menus as a side effect of
        // fetching the list.
        out = updateView();
        if (out == null)
            return;

        if (out.size() == 0)
            return;

        ArrayList images = out;
        String name = JOptionPane.showInputDialog(this, "Please enter an image name to find:",
                "Find Image", JOptionPane.QUESTION_MESSAGE);
        // The input dialog returns null when the user cancels, and the search is skipped.
        if (name == null)
            return;
        name = name.toUpperCase();

        Iterator iter = images.iterator();
        boolean found = false;
        while (iter.hasNext()) {
            ImageData d = (ImageData) iter.next();
            if (d.getName3().toUpperCase().indexOf(name) != -1) {
                found = true;
                selectImage(d);
                break;
            }
        }

        if (!found) {
            SwingUtils.showMessageLater((Component) this, "Sorry, your image was not found.",
                    "Image Not Found", JOptionPane.INFORMATION_MESSAGE);
        } else {
            this.repaint();
        }
    }

    //moves the selected images to the trash.
    public void moveToTrash() {
        // Sends the selection to the trash group, or deletes it from the trash when the selection
        // is already there; an empty or null selection does nothing.
        final ImageData ld[] = lightTable.getSelectedImages();
        if (ld == null || ld.length <= 0) return;


        // The group found under the name "Trash" is cast to TrashGroup, so that name must resolve
        // to a trash group.
        final TrashGroup trashGroup = (TrashGroup) imageGroupList.findGroupByName("Trash");
        // The whole selection is judged by its first element: nothing happens unless that image
        // belongs to the current group.
        if (!imageGroupList.getCurrentGroup().containsImage(ld[0])) return;

        //images already in the trash are not added to it again
        if (trashGroup.containsImage(ld[0])) {
            // Deletion runs on a new thread, so the event thread is not blocked while deleteImages
            // works.
            Thread a = new Thread() {
                public void run() {
                    trashGroup.deleteImages(ld);
                }

            };
            a.start();
        } else
            imageGroupList.findGroupByName("Trash").addImages(ld);


    }


    /**
     * sortBy is an index into the buildSortOptions list and direction is 0 for ascending or 1 for
     * descending, as ToolBox.actionPerformed maps them; the current group is sorted in place and
     * then reloaded.
     */
    private void sortSelected(int sortBy, int direction) {
        if (imageGroupList.getCurrentGroup() == null) return;

        //otherwise we are ok to sort

        imageGroupList.getCurrentGroup().sortImages(sortBy, direction);

        this.refreshImages(this.updateView());


    }


    public ImageProject getImageGroupList() {
        return imageGroupList;
    }

    //user has clicked an image group to sort
    public void selectGroup(ImageGroup group) {
        // Setting the selection fires the item listener when the selection actually changes;
        // onGroupChanged then reloads anyway, so the view refreshes even when the group was
        // already selected.
        groupComboBox.setSelectedItem(group);
        onGroupChanged(group);
        if (toolBox != null)
            toolBox.refreshRenamePanel();
    }

    public ImageGroup getSelectedGroup() {
        return (ImageGroup) groupComboBox.getSelectedItem();
    }

    /**
     * The wait cursor covers the construction of the compare view; a null selection shows a
     * warning relative to the main window instead.
     */
    protected void compareImages() {
        Cursor cursor;
        this.setCursor(cursor = new Cursor(Cursor.WAIT_CURSOR));
        if (lightTable.getSelectedImages() == null) {
            SwingUtils.showMessageLater((Component) ImageMain.instance,
                    "Please select images to compare.", "Select images",
                    JOptionPane.WARNING_MESSAGE);
        } else {
            new ImageCompareView(lightTable.getSelectedImages(),
                    groupComboBox.getSelectedItem());
        }

        this.setCursor(cursor = new Cursor(Cursor.DEFAULT_CURSOR));
    }

    public void scrollToRect(Rectangle r) {
        scrollPane.getViewport().scrollRectToVisible(r);
    }


    /**
     * Detaches this panel from every unselected group and attaches it to the selected one, so only
     * that group's changes reach onGroupChanged. It requires a selected item in the combo box.
     */
    public ArrayList updateView() {
//      only the selected group keeps this panel as a listener
        ArrayList l = null;

        for (int i = 0; i < groupComboBox.getItemCount(); i++) {
            if (groupComboBox.getSelectedIndex() != i) {
                ImageGroup g = (ImageGroup) (groupComboBox.getItemAt(i));
                if (g != null)
                    g.removeListener(this);
            }

        }

        ImageGroup group = null;
        group = (ImageGroup) groupComboBox.getSelectedItem();
        if (!group.hasListener(this)) {
            group.addListener(this);
        }

        // The current group is set before the menus are rebuilt, and populateGroups and
        // addMoveMenuItem read the combo selection for labels.
        imageGroupList.setCurrentGroup(group);
        l = group.getImages();

        // Depending on a preference, the main window receives either every image in the project or
        // only this group's list.
        if (SystemPreferences.getEditOrderImageList())
            imageMain.setImages(imageGroupList.getAllImages());
        else
            imageMain.setImages(l);
        lightTable.setGroup(group);

        // Cleared here because populateGroups only appends items.
        groupMenu.removeAll();
        populateGroups(imageGroupList);
        updateRemoveItem(group);

        return l;
    }

    public NamedGroup getGroup() {
        return imageGroupList.getCurrentGroup();
    }

    public LightTable getLightTable() {
        return lightTable;
    }

    public ImageMain getImageMain() {
        return imageMain;
    }

    /**
     * Swaps the project. It first removes the previous ranking key listeners. With null it clears
     * the table and the groups. Otherwise it fills and selects the combo, registers a group list
     * listener, reloads the view, and in the third edition binds one key adapter per ranking
     * group.
     */
    public void setImageGroupList(ImageProject ul) {
        imageGroupList = ul;

        Iterator it = keyListeners.iterator();
        while (it.hasNext()) {
            KeyListener k = (KeyListener) it.next();
            lightTable.removeKeyListener(k);
        }
        keyListeners.clear();


        if (ul == null) {
            lightTable.setImages(new ArrayList());
            lightTable.removeAll();
            lightTable.invalidate();
            lightTable.validate();
            lightTable.repaint();
            clearGroups();

        } else {

            if (toolBox != null) {
                toolBox.refreshRenamePanel();
                toolBox.refreshRelinkPanel();
            }

            ul.fillGroupComboBox(groupComboBox, true, true);
            // Selecting index 0 fires the item listener when the selection changes; the explicit
            // refresh below reloads in either case.
            groupComboBox.setSelectedIndex(0);
            // The listener rebuilds the group menu and then refills the combo box each time the
            // project's group list changes.
            ul.addGroupListChangedListener(new ImageProject.ImageGroupListChanged() {
                public void onProjectChanged(ImageProject list) {
                    populateGroups(list);
                    list.fillGroupComboBox(groupComboBox, true, true);
                }
            });
            populateGroups(ul);

            refreshImages(updateView());
            if (ImageMain.isThirdEdition) {
                Iterator iter = ul.getRankings().iterator();
                while (iter.hasNext()) {
                    final RankingGroup rankingGroup = (RankingGroup) iter.next();

                    // Pressing a key that the ranking group matches adds the current selection to
                    // that group and repaints the table.
                    KeyAdapter keyAdapter = new KeyAdapter() {
                        public void keyPressed(KeyEvent e) {
                            if (rankingGroup.matchesKey(e.getKeyCode())) {
                                rankingGroup.addImages(lightTable.getSelectedImages());
                                lightTable.invalidate();
                                lightTable.validate();
                                lightTable.repaint();
                            }
                        }
                    };
                    // Recorded so the next setImageGroupList call can detach it.
                    keyListeners.add(keyAdapter);
                    lightTable.addKeyListener(keyAdapter);

                }

            }
        }

    }

    public void refreshView() {
        populateGroups(imageGroupList);
    }

    /**
     * Keeps at most one "Remove from <group>" item. None is shown for All Images, Ungrouped,
     * composite or ranking groups. Example: a group whose toString is "Favorites" yields "Remove
     * from Favorites".
     */
    private void updateRemoveItem(ImageGroup g) {
        groupMenu.remove(removeItem);
        if (g == null)
            return;

        String group = g.toString();

        if ("All Images".equals(group)) {
            return;
        }

        if ("Ungrouped".equals(group)) {
            return;
        }

        if (g instanceof CompositeGroup) {
            return;
        }

        if (g instanceof RankingGroup) {
            return;
        }

        removeItem = new JMenuItem(new StringBuffer("Remove from ").
                append(group).toString());

        final ImageGroup group1 = g;
        // The listener holds the group from the time it was built, so removal always targets that
        // group, even if the combo selection changes later.
        removeItem.addActionListener(new ActionListener() {
            final private ImageGroup g = group1;

            public void actionPerformed(ActionEvent e) {
                ImageData[] ld = lightTable.getSelectedImages();
                // A null selection only logs to standard error; the group is left unchanged.
                if (ld == null) {
                    System.err.println(" NO IMAGES SELECTED TO REMOVE FROM GROUP");
                    return;
                }
                setCursor(new Cursor(Cursor.WAIT_CURSOR));
                this.g.removeImages(ld);
                setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
            }
        });

        groupMenu.add(removeItem);
    }

    public JComboBox getGroupComboBox() {
        return groupComboBox;
    }

    private void clearGroups() {
        // Groups are cleared only when groupMenu exists; both the combo items and the menu are
        // emptied.
        if (groupMenu == null) {
            return;
        }

        groupComboBox.removeAllItems();
        groupMenu.removeAll();
    }

    /**
     * Appends a menu item for each group from getGroupsWithUngrouped and then one for the trash
     * group, then refreshes the remove item for the selected group. updatingGroups is raised for
     * the duration.
     */
    private void populateGroups(ImageProject ul) {
        updatingGroups = true;
        Object[] groups = ul.getGroupsWithUngrouped();

        for (int i = 0; i < groups.length; i++) {
            addGroupMenu((ImageGroup) groups[i]);
        }

        ImageGroup trash = ul.getTrashGroup();
        addGroupMenu(trash);

        updateRemoveItem((ImageGroup) groupComboBox.getSelectedItem());


        updatingGroups = false;
    }

    private void addGroupMenu(ImageGroup g) {
        addMoveMenuItem(g, groupMenu);
    }


    public JMenu getGroupMenu() {
        return groupMenu;
    }

    /**
     * Skips groups whose getName2 is "All Images" or "Ungrouped". The label gets a "Move to"
     * prefix when the target is mutex with the selected group, or is the selected group and that
     * group has a mutex. Example: with selected group X mutex with target Y, the item reads "Move
     * to Y".
     */
    private void addMoveMenuItem(ImageGroup g, JMenu parent) {
        JMenuItem item = null;
        String grouptext = g.getName2();
        ImageGroup group = g;

        if ("All Images".equals(grouptext)) {
            return;
        }
        if ("Ungrouped".equals(grouptext)) {
            return;
        }


        String menudisplay;
        ImageGroup from = (ImageGroup) groupComboBox.getSelectedItem();
        if (from.isMutexWith(group) || (from == group && from.hasMutex())) {
            menudisplay = "Move to " + g.toString();
        } else {
            menudisplay = g.toString();
        }

        item = new JMenuItem(menudisplay);
        item.addActionListener(new ActionListener() {
            final private ImageGroup g;

            {
                this.g = group;
            }

            public void actionPerformed(ActionEvent e) {
                ImageData[] data2move = lightTable.getSelectedImages();
                if (data2move == null) {
                    System.err.println("NO IMAGES SELECTED TO GROUP ");
                    return;
                }

                //    the following should prevent a user from grouping an image with itself
                if (g == groupComboBox.getSelectedItem())
                    return;

                setCursor(new Cursor(Cursor.WAIT_CURSOR));
                // When the selected group's getName2 equals "All Group", the selection is removed
                // from it before being added to the target.
                if (((ImageGroup) groupComboBox.getSelectedItem()).getName2().equals("All Group")) {
                    ((ImageGroup) groupComboBox.getSelectedItem()).removeImages(data2move);

                }
                g.addImages(data2move);
                setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
            }
        });
        parent.add(item);
    }


    /**
     * Method to select images out of the light table from outside this class
     */
    public void selectImage(ImageData data) {
        lightTable.selectImage(data);
    }

    public void setProjectionOpen(boolean open) {
        this.projectionOpen = open;
    }

    /**
     * Requires a non-empty selection. The flag allows one projection window at a time and is set
     * only when the new window's prerequisites check passes.
     */
    private void openProjection() {
        if ((lightTable.getSelectedImages() == null) || (lightTable.getSelectedImages().length == 0)) {
            SwingUtils.showMessageLater((Component) imageMain, "Please select an image from the light table.",
                    "Unable to Open Projection Screen", JOptionPane.WARNING_MESSAGE);
            return;
        }

        if (projectionOpen) {
            return;
        }

        setCursor(new Cursor(Cursor.WAIT_CURSOR));

        ProjectionSalesWindow sales = new ProjectionSalesWindow(imageMain);
        if (sales.checkPrerequisites()) {
            projectionOpen = true;
        }

        setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
    }

    /**
     * Dispatches on the source component's name; sources without a name are ignored.
     */
    public void actionPerformed(ActionEvent e) {
        Object o = e.getSource();
        String name = ((Component) o).getName();

        if (name == null)
            return;

        if (name.equals("rotateleft")) {
            ImageData[] images = lightTable.getSelectedImages();
            if (images == null) {
                SwingUtils.showMessageLater((Component) ImageMain.instance, "Please select image(s) to rotate.", "Select image(s)",
                        JOptionPane.WARNING_MESSAGE);
                return;
            }
            setCursor(new Cursor(Cursor.WAIT_CURSOR));
            // Null entries are skipped; rotateleft calls rotate(false) and rotateright calls
            // rotate(true) on each selected image.
            for (int i = 0; i < images.length; i++) {
                if (images[i] == null) {
                    continue;
                }
                images[i].rotate(false);
            }
            // Outside production studio mode, the edit panel's display is refreshed so it shows
            // the rotated image.
            if (!ImageMain.isProductionStudio)
                ImageMain.instance.getEditPanel().getDisplayPane().refreshDisplay();
            lightTable.invalidate();
            lightTable.validate();
            lightTable.repaint();
            setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
        } else if (name.equals("rotateright")) {
            ImageData[] images = lightTable.getSelectedImages();
            if (images == null) {
                SwingUtils.showMessageLater((Component) ImageMain.instance, "Please select image(s) to rotate.", "Select image(s)",
                        JOptionPane.WARNING_MESSAGE);
                return;
            }
            setCursor(new Cursor(Cursor.WAIT_CURSOR));
            for (int i = 0; i < images.length; i++) {
                if (images[i] == null) {
                    continue;
                }
                images[i].rotate(true);
            }
            if (!ImageMain.isProductionStudio)
                ImageMain.instance.getEditPanel().getDisplayPane().refreshDisplay();
            lightTable.invalidate();
            lightTable.validate();
            lightTable.repaint();
            setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
        } else if (name.equals("slideshow")) {
            new SlideShowFrame(this.updateView());
        } else if (name.equals("compare")) {
            compareImages();
        } else if (name.equals("print")) {
            new PrintThumbnailsPanel(this);
        } else if (name.equals("projection")) {
            openProjection();
        } else if (name.equals("sort")) {
            // When the toggle becomes selected, the ToolBox is built on first use (its constructor
            // shows it) or shown again. When deselected, it is closed and dropped, so the next
            // open builds fresh tabs.
            if (((JToggleButton) o).isSelected()) {
                //show toolbox
                if (toolBox == null) {
                    this.toolBox = new ToolBox(imageMain, buildSortOptions());
                } else {
                    toolBox.showToolBox();
                }
            } else {
                toolBox.closeToolBox();
                toolBox = null;
            }
        }
    }

    /**
     * Index 0 is "Image Name", followed by one DATE_LABELS entry per EXIF_DATE_KEYS entry, so a
     * combo index equals the sortBy value. Example: with two date keys the options are name, label
     * 0 and label 1, and index 2 picks the second date.
     */
    private Object[] buildSortOptions() {
        ArrayList options = new ArrayList();
        options.add("Image Name");
        for (int i = 0; i < ImageData.EXIF_DATE_KEYS.length; i++) {
            options.add(ImageData.DATE_LABELS[i]);
        }

        return options.toArray();
    }

    public void refreshLightTable() {
        this.getLightTable().refreshSelection();

    }

    public ToolBox getToolBox() {
        return this.toolBox;
    }

    /**
     * Static accessors give RelinkProcessListener, in the same package, read access to this
     * panel's private project and toolbox fields.
     */
    static ImageProject imageGroupListOf(GroupPanel panel) {
        return panel.imageGroupList;
    }

    static ToolBox toolBoxOf(GroupPanel panel) {
        return panel.toolBox;
    }


    /**
     * A non-modal dialog that is shown by its own constructor and then listens for changes to the
     * project's group list, so its relink group choices stay current.
     */
    public class ToolBox extends JDialog implements ActionListener, ImageProject.ImageGroupListChanged {

        JComboBox sortCombo = null;
        ButtonGroup orderGroup = null;
        RenamePanel renamePanel = null;
        JPanel relinkPanel = null;
        JComboBox relinkGroupCombo = null;

        public ToolBox(Frame mainframe, Object[] options) {
            super(mainframe);
            buildTabs(options);
            // Registered after the tabs are built, because onProjectChanged reads
            // relinkGroupCombo.
            imageGroupList.addGroupListChangedListener(this);

        }


        private void buildTabs(Object[] options) {
            double size[][] = {{TableLayout.PREFERRED},
                    {TableLayout.PREFERRED}};
            this.getContentPane().setLayout(new TableLayout(size));
            JTabbedPane tabbed = new JTabbedPane();
            this.setModal(false);
            this.setResizable(false);

            Rectangle rect = ImageMain.instance.getBounds();

            this.setTitle("Tool Box");
            // With DO_NOTHING_ON_CLOSE, the close box goes through closeToolBox, which disposes
            // the dialog and unchecks the toggle; the panel's reference is then cleared.
            this.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
            this.addWindowListener(new WindowAdapter() {
                public void windowClosing(WindowEvent e) {
                    ToolBox.this.closeToolBox();
                    //resets toolbbox
                    GroupPanel.this.toolBox = null;
                }

                public void windowClosed(WindowEvent e) {
                }

                public void windowActivated(WindowEvent e) {
                }

                public void windowDeactivated(WindowEvent e) {
                }

                public void windowDeiconified(WindowEvent e) {
                }

                public void windowIconified(WindowEvent e) {
                }

                public void windowOpened(WindowEvent e) {
                }
            });

            tabbed.addTab("Sort", createSortPanel(options));
            // The rename panel is seeded with the current group's images copied into an array; a
            // current group must exist.
            ArrayList imgs = getImageGroupList().getCurrentGroup().getImages();
            ImageData data[] = new ImageData[imgs.size()];
            for (int i = 0; i < data.length; i++) {
                data[i] = (ImageData) imgs.get(i);
            }
            renamePanel = new RenamePanel(data, 2, getImageGroupList());
            renamePanel.setBorder(new TitledBorder("Rename Images"));
            tabbed.addTab("Rename", renamePanel);
            final RenamePanel renamePanelLocal = renamePanel;

            // Tab change events are sent to a SortTabListener that is given this dialog and the
            // rename panel.
            tabbed.addChangeListener(new SortTabListener(this, renamePanelLocal));

            // linkImages panel
            relinkPanel = new JPanel();
            JPanel panel = createRelinkPanel();
            relinkPanel.add(panel);

            tabbed.addTab("Relink", relinkPanel);

            //print thumbnails panel
            tabbed.addTab("Print", createPrintPanel());

            getContentPane().add(tabbed, "0,0");
            this.pack();
            // Places the dialog flush with the main window's right edge and 70 pixels below its
            // top. Example: a main window at x 100 with width 1000 and a dialog 300 wide gives x
            // 800.
            this.setLocation((int) (rect.getX() + rect.getWidth() - this.getSize().getWidth()), (int) (rect.getY() + 70));
            showToolBox();
        }

        /**
         * The macOS and other layouts differ only in the sixth column's width, 75 against 60. The
         * initial sort field comes from a preference index, and the initial radio button from an
         * order preference of 0 or 1.
         */
        private JPanel createSortPanel(Object[] options) {
            double preferred = TableLayout.PREFERRED;
            double fill = TableLayout.FILL;

            JPanel panel = new JPanel();
            if (SystemPreferences.isMacOs) {
                double sizey[][] = {{5, 30, 25, 5, fill, 75, fill, 60, 5},
                        {5, preferred, 5, preferred, 5, preferred, 5, preferred, 5}};
                panel.setLayout(new TableLayout(sizey));
            } else {
                double sizey[][] = {{5, 30, 25, 5, fill, 60, fill, 60, 5},
                        {5, preferred, 5, preferred, 5, preferred, 5, preferred, 5}};
                panel.setLayout(new TableLayout(sizey));
            }
            panel.setBorder(new TitledBorder("Sort Current Group"));
            JLabel label = new JLabel("<html><font size=4>Sort By:</font></html>");
            label.setHorizontalAlignment(JLabel.RIGHT);
            panel.add(label, "1,1,2,1");

            sortCombo = new JComboBox(options);
            sortCombo.setEditable(false);
            sortCombo.setSelectedIndex(SystemPreferences.getSortByType());
            panel.add(sortCombo, "4,1,7,1");

            orderGroup = new ButtonGroup();
            JRadioButton ascendingButton = new JRadioButton("Ascending");
            ascendingButton.setActionCommand("ascending");
            orderGroup.add(ascendingButton);
            if (SystemPreferences.getSortByOrder() == 0) {
                ascendingButton.setSelected(true);
            }
            panel.add(ascendingButton, "2,3,7,3");

            JRadioButton descendingButton = new JRadioButton("Descending");
            descendingButton.setActionCommand("descending");
            orderGroup.add(descendingButton);
            if (SystemPreferences.getSortByOrder() == 1) {
                descendingButton.setSelected(true);
            }
            panel.add(descendingButton, "2,5,7,5");

            JPanel sortPanel = new JPanel();
            double sizex[][] = {{TableLayout.FILL, TableLayout.PREFERRED, TableLayout.FILL},
                    {1, TableLayout.PREFERRED, 1}};
            sortPanel.setLayout(new TableLayout(sizex));
            // This local button is separate from the panel's sortButton field; its "sort" command
            // reaches ToolBox.actionPerformed.
            JButton sortButton = new JButton("Sort");
            sortButton.setActionCommand("sort");
            sortButton.addActionListener(this);
            sortPanel.add(sortButton, "1,1");
            panel.add(sortPanel, "5,7,5,7,c,c");
            return panel;
        }

        /**
         * Group choices start with "All Images" and then each group's toString, so entry i + 1
         * holds groups[i]. The path field defaults to the parent directory of the first
         * non-template image's original file in the all-images group, or to empty.
         */
        private JPanel createRelinkPanel() {
            double preferred = TableLayout.PREFERRED;
            JPanel relinkPanel = new JPanel();
            if (SystemPreferences.isMacOs) {
                double sizey[][] = {{5, 50, 5, 120, 5, 50, 5},
                        {5, preferred, 5, preferred, 5, preferred, 5, preferred, 10, preferred, 5}};
                relinkPanel.setLayout(new TableLayout(sizey));
            } else {
                double sizey[][] = {{5, 50, 5, 110, 5, 50, 5},
                        {5, preferred, 5, preferred, 5, preferred, 5, preferred, 10, preferred, 5}};
                relinkPanel.setLayout(new TableLayout(sizey));
            }

            relinkPanel.setBorder(new TitledBorder("Relink High-Res Images"));

            relinkPanel.add(new JLabel("<html><font size=3><b>This will relink the low-res proxy images used by the program, to your high-res files."), "1,1,5,1");


            JLabel groupLabel = new JLabel("Group:");
            groupLabel.setHorizontalAlignment(JLabel.LEFT);
            relinkPanel.add(groupLabel, "1,3");

            Object[] groups = imageGroupList.getGroupsArray();
            String groupNames[] = new String[groups.length + 1];
            groupNames[0] = "All Images";
            for (int i = 0; i < groups.length; i++) {
                groupNames[i + 1] = groups[i].toString();
            }

            relinkGroupCombo = new JComboBox(groupNames);
            relinkGroupCombo.setEditable(false);
            relinkPanel.add(relinkGroupCombo, "3,3,5,3");

            final JTextField field = new JTextField();
            String path = null;
            ArrayList tempImgs = imageGroupList.getAllImagesGroup().getImages();
            // The loop stops as soon as a path is found.
            for (int i = 0; i < tempImgs.size() && path == null; i++) {
                //skip templates
                if (((ImageData) tempImgs.get(i)).isTemplate())
                    continue;
                File f = ((ImageData) tempImgs.get(i)).getOriginalFile().getParentFile();
                if (f != null)
                    path = f.getAbsolutePath();
            }
            if (path == null) path = "";
            field.setText(path);
            relinkPanel.add(field, "1,5,5,5");
            JButton pathButton = new JButton("New Location");
            relinkPanel.add(pathButton, "3,7");

            pathButton.addActionListener(new ActionListener() {
                private final JTextField pathField;

                {
                    this.pathField = field;
                }


                // The chooser opens at the typed location when it exists. Outside macOS it shows a
                // preview and accepts files or directories, and a chosen file is replaced by its
                // parent directory; on macOS only directories can be chosen.
                public void actionPerformed(ActionEvent e) {
                    FileChooser fc;
                    File file = null;
                    if (field.getText() != null) {
                        file = new File(field.getText());
                        if (!file.exists()) {
                            file = null;
                        }
                    }
                    if (file == null)
                        fc = new FileChooser();
                    else
                        fc = new FileChooser(file);

                    int select;
                    if (!SystemPreferences.isMacOs) {
                        fc.setShowPreview(true);
                        select = JFileChooser.FILES_AND_DIRECTORIES;
                    } else {
                        select = JFileChooser.DIRECTORIES_ONLY;
                    }
                    fc.setSelectionMode(select);
                    fc.showCustomDialog(GroupPanel.this.toolBox, "Relink to Directory");
                    fc.setApproveText("Select Directory");
                    File f = fc.getSelectedFile();
                    if (f != null) {
                        if (!f.isDirectory()) {
                            f = f.getParentFile();
                        }
                        pathField.setText(f.getAbsolutePath());
                    }
                }
            });

            JButton process = new JButton("Process");
            relinkPanel.add(process, "3,9");
            // Process hands the work to RelinkProcessListener, together with this dialog and the
            // path field.
            process.addActionListener(new RelinkProcessListener(this, field));
            return relinkPanel;
        }

        private JPanel createPrintPanel() {
            JPanel panel = new PrintThumbnailsPanel(GroupPanel.this, this);
            panel.setBorder(new TitledBorder("Print Options"));
            return panel;
        }

        //called when the project's group list changes
        public void onProjectChanged(ImageProject ul) {
            // Rebuilds the relink choices and keeps the previous selection when it still exists;
            // otherwise the first entry, "All Images", is selected.
            String activerelinkgroup = (String) relinkGroupCombo.getSelectedItem();
            //clears group combo box
            ((DefaultComboBoxModel) relinkGroupCombo.getModel()).removeAllElements();

            Object[] groups = imageGroupList.getGroupsArray();
            String groupNames[] = new String[groups.length + 1];
            groupNames[0] = "All Images";
            for (int i = 0; i < groups.length; i++) {
                groupNames[i + 1] = groups[i].toString();
            }

            for (int i = 0; i < groupNames.length; i++) {
                ((DefaultComboBoxModel) relinkGroupCombo.getModel()).addElement(groupNames[i]);
            }
            relinkGroupCombo.setSelectedItem(activerelinkgroup);
            //need to check again if active one was removed...
            if (relinkGroupCombo.getSelectedItem() == null) {
                relinkGroupCombo.setSelectedIndex(0);
            }

        }

        /**
         * Disposes the dialog and unchecks the panel's toggle; clearing the panel's toolBox
         * reference is left to the callers.
         */
        public void closeToolBox() {
            this.dispose();
            GroupPanel.this.sortButton.setSelected(false);
        }

        public void showToolBox() {
            this.setVisible(true);
            sortButton.setSelected(true);
        }

        /**
         * Maps the selected radio button to 0 for ascending or 1 for descending. Any sort other
         * than by name is refused for projects with a file version below 1.3. Example: version 1.2
         * with a date option selected shows the message on a new thread and does not sort.
         */
        public void actionPerformed(ActionEvent e) {
            if (e.getActionCommand().equals("sort")) {
                int order;
                if (orderGroup.getSelection().getActionCommand().equalsIgnoreCase("ascending")) {
                    order = 0;
                } else {
                    order = 1;
                }
                final int sortBy = sortCombo.getSelectedIndex();
                if (sortBy != 0 && imageGroupList.getFileVersion() < 1.3) {
                    Thread x = new Thread() {

                        public void run() {
                            JOptionPane.showMessageDialog((Component) e.getSource(), "<html>Unfortunately, projects made before version<p>4.0 can only sort by name.");
                        }
                    };
                    x.start();
                    return;
                }
                sortSelected(sortBy, order);
            }

        }

        /**
         * Loads the rename panel with the current group's images; nothing happens when there is no
         * current group.
         */
        public void refreshRenamePanel() {
            if (GroupPanel.this.getImageGroupList().getCurrentGroup() != null) {
                ArrayList imgs = getImageGroupList().getCurrentGroup().getImages();
                ImageData data[] = new ImageData[imgs.size()];
                for (int i = 0; i < data.length; i++) {
                    data[i] = (ImageData) imgs.get(i);
                }

                renamePanel.setImages(data);
            }

        }

        /**
         * Rebuilds the relink content from scratch, so the group list and default path are read
         * again and relinkGroupCombo is replaced.
         */
        public void refreshRelinkPanel() {
            if (relinkPanel != null) {
                relinkPanel.removeAll();
                relinkPanel.add(createRelinkPanel());
                relinkPanel.invalidate();
                relinkPanel.validate();
                relinkPanel.repaint();
            }
        }

        GroupPanel getGroupPanel() {
            return GroupPanel.this;
        }


    }

}
