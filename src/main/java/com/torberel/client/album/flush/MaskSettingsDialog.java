/*
 * Shows a dialog that lists JPEG mask images, previews the selected one in grayscale at the
 * current rotation, and applies it to or clears it from the editor's selected layers. buildLayout
 * scans the data-root mask directory, including its subfolders, into the list model. It then drops
 * masks with the same name, sorts the list and previews the first entry. Once all widgets exist,
 * it syncs the list, rotation field and apply box with the first selected layer. Masks the user
 * adds are copied into the mask directory under a unique name, each with a low-resolution _LR
 * preview written beside it. Applying a mask copies it and its _LR file into the canvas's Masks
 * folder, then sets it on the layer's first image area and on its drop shadow.
 */
package com.torberel.client.album.flush;

import com.torberel.client.ImageMain;
import com.torberel.ui.FileChooser;
import com.torberel.utils.FileUtils;
import com.torberel.utils.ImageUtils;
import com.torberel.utils.KeyboardShortcutQueue;
import com.torberel.utils.ResourceLoader;
import com.torberel.utils.SwingUtils;
import com.torberel.utils.SystemPreferences;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagLayout;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.AbstractListModel;
import javax.swing.ActionMap;
import javax.swing.ImageIcon;
import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRootPane;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.border.EtchedBorder;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.filechooser.FileFilter;
import javax.swing.text.BadLocationException;

import info.clearthought.layout.TableLayout;

/**
 * The dialog is its own listener for button actions, the apply checkbox, the rotation field's
 * document and window events. Everything is built and shown from the constructor.
 */
public class MaskSettingsDialog extends JDialog
        implements ActionListener, ItemListener, DocumentListener, WindowListener {

    /**
     * ImagePanel draws this text while it has no preview image.
     */
    private static final String NO_MASKS_TEXT = "No Masks Available";
    /**
     * loadPreview scales so the longer side becomes this size, enlarging as well as shrinking:
     * 1600x1200 gives scale 0.5, so 800x600, and 400x300 gives scale 2, also 800x600.
     */
    private static final int MAX_PREVIEW_SIZE = 800; // longest dimension

    /**
     * Gives access to the selected layers, the layer list, the composite editor and the host frame
     * used for positioning.
     */
    private TemplatePanel2 editor = null;
    private ImagePanel imagePanel = new ImagePanel();
    private JCheckBox applyMaskBox = null;
    /**
     * Either handed in by the second constructor, or built in buildLayout over maskModel with a
     * click listener and border added there.
     */
    private JList maskList = null;
    private JTextField rotationField = null;
    /**
     * Degrees applied to the preview and stored on layers. The rotate buttons keep it at one of
     * -270, -180, -90, 0, 90, 180 or 270, and syncWithLayer replaces it with the layer image's
     * rotation.
     */
    private float rotation = 0;
    private MaskListModel maskModel = new MaskListModel();
    /**
     * buildLayout hands each entry to addMaskDir after the initial scan. getMaskFiles returns this
     * same collection.
     */
    private Collection maskFiles = new ArrayList();
    /**
     * Set only after a rotate button's own loadMask call, so that reload still sees the earlier
     * value. The next loadMask passes it to applyToLayers as excludeAlpha and then clears it.
     */
    private boolean rotationChanged = false;
    /**
     * The mouse listener compares this with the clicked row's name to decide whether to reload.
     */
    private String shownMask = null; // name of the mask in the preview
    /**
     * Used by MaskListModel as the parent for its error message.
     */
    private MaskSettingsDialog self = null;

    /**
     * The owner is the host frame's window, and buildLayout shows the dialog before the
     * constructor returns.
     */
    public MaskSettingsDialog(TemplatePanel2 editor, int yOffset) {
        super(editor.getEditor().getFrame().getFrame());
        self = this;
        this.editor = editor;
        buildLayout(yOffset);
    }

    /**
     * The supplied list is used as is: buildLayout adds no click listener, initial selection or
     * border to it.
     */
    public MaskSettingsDialog(TemplatePanel2 editor, JList maskList, int yOffset) {
        super(editor.getEditor().getFrame().getFrame());
        self = this;
        this.editor = editor;
        this.maskList = maskList;
        buildLayout(yOffset);
    }

    /**
     * Order matters here. Masks are loaded and the first preview is shown before applyMaskBox
     * exists, so that first displayMask cannot apply anything. Syncing with a layer waits until
     * the list, the field and the box all exist.
     */
    private void buildLayout(int yOffset) {
        addWindowListener(this);
        setTitle("Mask Settings");

        // Nine columns and eleven rows: a 125-pixel preview row, the apply box row, the rotate
        // controls row, a filling list row and a 20-pixel button row, with 5-pixel gutters.
        double[][] size = {{5, TableLayout.FILL, 35, 5, 45, 5, 35, TableLayout.FILL, 5},
                {5, 125, 5, 20, 10, 18, 5, TableLayout.FILL, 5, 20, 5}};

        // main container
        JPanel panel = new JPanel(new TableLayout(size));
        // scan mask folders and preload files
        loadMaskFolders();
        // Each directory in maskFiles is added through addMaskDir, which copies masks from folders
        // other than the mask directory.
        for (Iterator i = maskFiles.iterator(); i.hasNext(); ) {
            // add them to the list
            addMaskDir((File) i.next());
        }
        // With an empty list, nothing is previewed and ImagePanel shows NO_MASKS_TEXT.
        if (maskModel.getSize() != 0) {
            // load first mask
            loadMask(maskModel.getFile(0));
        }

        // image panel
        panel.add(imagePanel, "1,1,7,1");

        // The GridBagLayout panel centres the checkbox across the spanned cells.
        JPanel applyBoxPanel = new JPanel(new GridBagLayout());
        // apply box
        applyMaskBox = new JCheckBox("Apply Mask");
        applyMaskBox.setName("applymask");
        applyMaskBox.addItemListener(this);
        applyMaskBox.setFocusable(false);
        applyBoxPanel.add(applyMaskBox);
        panel.add(applyBoxPanel, "1,3,7,3");

        // rotate left button
        ImageIcon icon = ResourceLoader.loadImageIcon("RotateCropSetLeft.gif");
        JButton button = new JButton(icon);
        button.setActionCommand("rotateleft");
        button.addActionListener(this);
        panel.add(button, "2,5");

        // rotate right button
        icon = ResourceLoader.loadImageIcon("RotateCropSetRight.gif");
        button = new JButton(icon);
        button.setActionCommand("rotateright");
        button.addActionListener(this);
        panel.add(button, "6,5");

        Font font = new Font("Ariel", Font.PLAIN, 10);
        rotationField = new JTextField();
        rotationField.getDocument().addDocumentListener(this);
        // onDocumentChanged uses this property to recognise the rotation field's document.
        rotationField.getDocument().putProperty("name", "rotation");
        rotationField.setFont(font);
        rotationField.setHorizontalAlignment(JTextField.CENTER);
        // Read-only: only the rotate buttons and syncWithLayer change its text, as in "90.0",
        // since rotation is a float.
        rotationField.setEditable(false);
        panel.add(rotationField, "4,5");

        // mask list
        if (maskList == null) {
            // A fresh list selects row 0, matching the mask already previewed above.
            maskList = new JList(maskModel);
            if (maskModel.getSize() != 0) {
                maskList.setSelectedIndex(0);
            }

            // listen for clicks
            maskList.addMouseListener(new MouseAdapter() {
                // Per-listener state: lastIndex is the row last loaded by a click, and changed
                // records whether the most recent single click loaded a new mask.
                private int lastIndex = 0;
                private boolean changed = false;

                // A double click arrives as a click count of 1 and then 2. Example with the box
                // checked: double-clicking a different row loads it on the first event (changed
                // becomes true), and the second event leaves the mask applied. Double-clicking the
                // same row leaves changed false, so the second event unchecks the box.
                public void mouseClicked(MouseEvent evt) {
                    boolean change = false;
                    // get selection index
                    int index = maskList.getSelectedIndex();
                    // anywhere ok
                    if (index >= 0) {
                        // single click:
                        if (evt.getClickCount() == 1) {
                            // lastIndex starts at 0 to match the first mask, which the constructor
                            // already loaded and selected, so clicking it does not reload. A row
                            // whose mask is not the one previewed, after a sync or a delete, does.
                            if (index != lastIndex || !maskModel.getFile(index).getName().equals(shownMask)) {
                                // load image
                                loadMask(maskModel.getFile(index));
                                lastIndex = index;
                                change = true;
                            }
                            // Updated only on single clicks, so the double-click branch sees the
                            // result of that click's first event.
                            changed = change;
                        }
                        // double click:
                        if (evt.getClickCount() > 1) {
                            // Changing the box fires itemStateChanged, which applies or clears the
                            // mask on the selected layers.
                            if (!applyMaskBox.isSelected()) {
                                // if unapplied, apply
                                applyMaskBox.setSelected(true);
                            } else {
                                if (!changed) {
                                    // don't unapply if just changed
                                    applyMaskBox.setSelected(false);
                                }
                            }
                        }
                    }
                }
            });

            maskList.setBorder(new EtchedBorder());
        }

        // The list scrolls inside the filling row of the table.
        JScrollPane listScroller = new JScrollPane(maskList);
        panel.add(listScroller, "1,7,7,7");

        // Three columns for the add file, add folder and delete buttons; the last takes 28 percent
        // of the width.
        double[][] iconSize = {{TableLayout.FILL, 5, TableLayout.FILL, 5, 0.28},
                {TableLayout.FILL}};
        JPanel buttonPanel = new JPanel(new TableLayout(iconSize));
        // button
        button = new JButton(ResourceLoader.loadImageIcon("button_add_file.gif"));
        // On macOS the buttons get an etched border that is never painted. Elsewhere they have no
        // border at all.
        if (SystemPreferences.isMacOs) {
            button.setBorder(new EtchedBorder());
            button.setBorderPainted(false);
        } else {
            button.setBorder(null);
        }
        button.setOpaque(false);
        button.addActionListener(this);
        button.setActionCommand("addfile");
        buttonPanel.add(button, "0,0");
        // button
        button = new JButton(ResourceLoader.loadImageIcon("button_add_dir.gif"));
        if (SystemPreferences.isMacOs) {
            button.setBorder(new EtchedBorder());
            button.setBorderPainted(false);
        } else {
            button.setBorder(null);
        }
        button.setOpaque(false);
        button.addActionListener(this);
        button.setActionCommand("adddir");
        buttonPanel.add(button, "2,0");
        // button
        button = new JButton(ResourceLoader.loadImageIcon("button_delete.gif"));
        if (SystemPreferences.isMacOs) {
            button.setBorder(new EtchedBorder());
            button.setBorderPainted(false);
        } else {
            button.setBorder(null);
        }
        button.setOpaque(false);
        button.addActionListener(this);
        button.setActionCommand("remove");
        buttonPanel.add(button, "4,0");

        panel.add(buttonPanel, "1,9,7,9");

        // sync with the first layer
        selectFirstLayerMask();

        // The dialog is placed 40 pixels in from the host frame's right edge. Example: frame at
        // x=100, 1200 wide, dialog 190 wide gives x = 100 + 1200 - 230 = 1070. Its y is 140 or 80
        // below the frame top, plus yOffset.
        LayerHost host = editor.getEditor().getFrame();
        Point topLeft = host.getFrame().getLocation();

        getContentPane().add(panel);
        setSize(190, 400);
        if (ImageMain.isProductionStudio)
            setLocation((int) (topLeft.getX() + host.getFrame().getWidth() - (getWidth() + 40)), (int) (topLeft.getY() + 140 + yOffset));
        else
            setLocation((int) (topLeft.getX() + host.getFrame().getWidth() - (getWidth() + 40)), (int) (topLeft.getY() + 80 + yOffset));
        // Resizing is turned off and the shortcuts are bound after the dialog is already visible.
        setVisible(true);
        setResizable(false);
        bindShortcuts();
    }

    /**
     * Only y is compared, so a sideways move of the host frame alone is not followed. The target
     * has no yOffset, so a dialog opened with a nonzero offset moves to the unshifted row on the
     * first call.
     */
    public void updateLocation() {
        // position as shortcut window,
        LayerHost host = editor.getEditor().getFrame();
        Point topLeft = host.getFrame().getLocation();
        if (ImageMain.isProductionStudio) {
            if (this.getLocation().y != (int) (topLeft.getY() + 140)) {
                setLocation((int) (topLeft.getX() + host.getFrame().getWidth() - (getWidth() + 40)), (int) (topLeft.getY() + 140));
            }
        } else {
            if (this.getLocation().y != (int) (topLeft.getY() + 80)) {
                setLocation((int) (topLeft.getX() + host.getFrame().getWidth() - (getWidth() + 40)), (int) (topLeft.getY() + 80));
            }
        }
    }

    /**
     * Each action looks for the focused window, first the composite editor's mask window and then
     * its shadow window. It acts only when the focus owner's root pane sits directly in a
     * MaskSettingsDialog or a ShadowSettingsDialog. The maps come from KeyboardShortcutQueue for
     * this dialog.
     */
    private void bindShortcuts() {
        final CompositeEditor compositeEditor = this.editor.getEditor();

        AbstractAction undoAction = new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
                // The modifiers must equal CTRL_MASK exactly, so any extra modifier such as Shift
                // makes the action do nothing.
                if (e.getModifiers() == InputEvent.CTRL_MASK) {
                    JDialog activeShortcutWindow = compositeEditor.getMaskWindow();
                    if (activeShortcutWindow == null || activeShortcutWindow.getFocusOwner() == null) {
                        activeShortcutWindow = compositeEditor.getShadowWindow();
                    }
                    if (activeShortcutWindow != null && activeShortcutWindow.getFocusOwner() != null) {
                        // The focus owner is cast to JComponent to reach its root pane.
                        JRootPane rootPane = ((JComponent) activeShortcutWindow.getFocusOwner()).getRootPane();
                        Container parentContainer = rootPane.getParent();
                        if (parentContainer instanceof MaskSettingsDialog || parentContainer instanceof ShadowSettingsDialog) {
                            compositeEditor.undo();
                        }
                    }
                }
            }
        };
        AbstractAction redoAction = new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
                if (e.getModifiers() == InputEvent.CTRL_MASK) {
                    JDialog activeShortcutWindow = compositeEditor.getMaskWindow();
                    if (activeShortcutWindow == null || activeShortcutWindow.getFocusOwner() == null) {
                        activeShortcutWindow = compositeEditor.getShadowWindow();
                    }
                    if (activeShortcutWindow != null && activeShortcutWindow.getFocusOwner() != null) {
                        JRootPane rootPane = ((JComponent) activeShortcutWindow.getFocusOwner()).getRootPane();
                        Container parentContainer = rootPane.getParent();
                        if (parentContainer instanceof MaskSettingsDialog || parentContainer instanceof ShadowSettingsDialog) {
                            compositeEditor.redo();
                        }
                    }
                }
            }
        };

        // Copy and paste check no modifiers, unlike undo and redo. They snapshot and restore the
        // composite editor's layers.
        AbstractAction copyAction = new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
                JDialog activeShortcutWindow = compositeEditor.getMaskWindow();
                if (activeShortcutWindow == null || activeShortcutWindow.getFocusOwner() == null) {
                    activeShortcutWindow = compositeEditor.getShadowWindow();
                }
                if (activeShortcutWindow != null && activeShortcutWindow.getFocusOwner() != null) {
                    JRootPane rootPane = ((JComponent) activeShortcutWindow.getFocusOwner()).getRootPane();
                    Container parentContainer = rootPane.getParent();
                    if (parentContainer instanceof MaskSettingsDialog || parentContainer instanceof ShadowSettingsDialog) {
                        compositeEditor.snapshotLayers();
                    }
                }
            }
        };

        AbstractAction pasteAction = new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
                JDialog activeShortcutWindow = compositeEditor.getMaskWindow();
                if (activeShortcutWindow == null || activeShortcutWindow.getFocusOwner() == null) {
                    activeShortcutWindow = compositeEditor.getShadowWindow();
                }
                if (activeShortcutWindow != null && activeShortcutWindow.getFocusOwner() != null) {
                    JRootPane rootPane = ((JComponent) activeShortcutWindow.getFocusOwner()).getRootPane();
                    Container parentContainer = rootPane.getParent();
                    if (parentContainer instanceof MaskSettingsDialog || parentContainer instanceof ShadowSettingsDialog) {
                        compositeEditor.restoreLayerSnapshot();
                    }
                }
            }
        };

        // Delete removes the selected masks when this dialog's list has focus. Otherwise it
        // removes the selected layer, under the same focus test as the other actions.
        AbstractAction deleteAction = new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
                // if mask list focused delete selected masks
                if (maskList.hasFocus()) {
                    // This asks for confirmation and deletes the mask files from disk through
                    // removeAt.
                    deleteSelectedMasks();
                }
                // if other shortcut window focused delete selected layer
                else {
                    JDialog activeShortcutWindow = compositeEditor.getMaskWindow();
                    if (activeShortcutWindow == null || activeShortcutWindow.getFocusOwner() == null) {
                        activeShortcutWindow = compositeEditor.getShadowWindow();
                    }
                    if (activeShortcutWindow != null && activeShortcutWindow.getFocusOwner() != null) {
                        JRootPane rootPane = ((JComponent) activeShortcutWindow.getFocusOwner()).getRootPane();
                        Container parentContainer = rootPane.getParent();
                        if (parentContainer instanceof MaskSettingsDialog || parentContainer instanceof ShadowSettingsDialog) {
                            compositeEditor.removeSelectedLayer();
                        }
                    }
                }
            }
        };

        // add shortcuts
        InputMap inputMap = KeyboardShortcutQueue.getInstance().getInputMap(this);
        {
            // The five strokes map to the action keys bound in actionMap below.
            inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_Z, InputEvent.CTRL_MASK), "TEMPLATE_Z");
            inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_Y, InputEvent.CTRL_MASK), "TEMPLATE_Y");

            inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_C, InputEvent.CTRL_MASK), "TEMPLATE_C");
            inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_V, InputEvent.CTRL_MASK), "TEMPLATE_V");
            inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, 0), "TEMPLATE_DELETE");
        }

        // add actions to shortcuts' map
        ActionMap actionMap = KeyboardShortcutQueue.getInstance().getActionMap(this);
        {
            // The keys match the input map entries above one to one.
            actionMap.put("TEMPLATE_Z", undoAction);
            actionMap.put("TEMPLATE_Y", redoAction);
            actionMap.put("TEMPLATE_C", copyAction);
            actionMap.put("TEMPLATE_V", pasteAction);
            actionMap.put("TEMPLATE_DELETE", deleteAction);
        }
    }

    /**
     * Removal goes through removeAt, which also deletes each mask file and its _LR preview from
     * disk.
     */
    private void deleteSelectedMasks() {
        // get selected masks
        int indices[] = maskList.getSelectedIndices();
        if (indices != null && indices.length > 0) {
            // confirm
            StringBuffer message = new StringBuffer("<html>You have ");
            message.append(indices.length);
            message.append(" mask");
            message.append(indices.length > 1 ? "s" : "");
            message.append(" selected. This will<p>");
            message.append("delete all selected masks. Are you sure you want<p>");
            message.append("to delete all selected masks from the list?<p>");

            String title = "Delete all selected masks?";

            // With null options the pane shows the standard Yes and No buttons. Closing the pane
            // returns CLOSED_OPTION, which the check below treats as cancel.
            int option = JOptionPane.showOptionDialog(getParent(), message.toString(), title,
                    JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE,
                    null, null, null);

            // cancel
            if (option != JOptionPane.YES_OPTION) {
                return;
            }
            // ok
            else {
                // do a one-by one backwards delete
                for (int i = indices.length - 1; i >= 0; i--) {
                    // Going backwards keeps the earlier indices valid. With rows [1,3], row 3 goes
                    // first and then row 1. Going forward, removing 1 would shift 3 to 2 and
                    // remove the wrong row.
                    maskModel.removeAt(indices[i]);
                }
                // Clearing the selection means a later rotate or apply needs a new pick.
                maskList.setSelectedIndex(-1);
            }
        }
    }

    public void setEditor(TemplatePanel2 ed) {
        editor = ed;
    }

    public TemplatePanel2 getEditor() {
        return editor;
    }

    public JList getMaskList() {
        return maskList;
    }

    /**
     * Returns the live collection, not a copy.
     */
    public Collection getMaskFiles() {
        return maskFiles;
    }

    /**
     * Runs once from buildLayout, before the dialog's own JList is created over the model.
     */
    private void loadMaskFolders() {
        scanMaskDir(this.getMaskDir());
        removeDuplicateMasks();
    }

    /**
     * The root is created if missing, so a first run starts with an empty list. Subfolders always
     * exist when recursed into, so only the root can reach the mkdirs branch.
     */
    private void scanMaskDir(File dir) {
        // scan only if the directory exists
        if (dir.exists()) {
            File files[] = null;
            // read
            files = dir.listFiles();

            // list the folder's masks where they are; removeDuplicateMasks drops equal names
            maskModel.appendFiles(Arrays.asList(dir.listFiles(new MaskFilter())));

            // loop through the entries
            for (int i = 0; i < files.length; i++) {
                // Every entry is checked, so subfolders at any depth are scanned.
                File file = files[i];
                // if sub dir, read it
                if (file.isDirectory()) {
                    scanMaskDir(file);
                }
            }
        } else {
            // create maskfiles directory
            dir.mkdirs();
        }
    }

    /**
     * Duplicates are judged by file name alone, and the later entry in list order wins. For
     * a/x.jpg then b/x.jpg, the put for b returns a, which is queued and removed. This edits the
     * model's backing list directly and fires no list events.
     */
    private void removeDuplicateMasks() {
        // hash to accumulate names
        Map maskMap = new HashMap();
        // collect dupes first to avoid comodify
        Collection dupes = new ArrayList();
        // get mask list
        List maskList = maskModel.getFiles();
        // loop through
        for (Iterator i = maskList.iterator(); i.hasNext(); ) {
            File val = (File) i.next();
            // get value currently in map for given name
            File prev = (File) maskMap.put(val.getName(), val);
            // if previous, delete, we just replaced it with the current one
            if (prev != null) {
                dupes.add(prev);
            }
        }
        // loop through dupes and remove from mask list
        for (Iterator i = dupes.iterator(); i.hasNext(); ) {
            // List.remove(Object) drops the first entry equal to the queued File, compared by
            // path.
            maskList.remove(i.next());
        }
        // sort the file list
        sortMasks();
    }

    /**
     * Sorts the backing list in place, case-insensitively by name, and fires no list event.
     */
    private void sortMasks() {
        Collections.sort(maskModel.getFiles(), new MaskComparator());
    }

    /**
     * Files in the mask directory itself are appended as they are. Files in any other folder are
     * copied in through addFiles, with renaming on name clashes. Only the folder's top-level JPEGs
     * are taken. Returns false for null, a missing path or a plain file.
     */
    private boolean addMaskDir(Object val) {
        boolean succeeded = false;
        // change cursor
        setCursor(new Cursor(Cursor.WAIT_CURSOR));
        // if actual mask dir, append
        if (val != null) {
            File dir = (File) val;
            if (dir.exists() && dir.isDirectory()) {
                if (dir.equals(getMaskDir())) {
                    maskModel.appendFiles(Arrays.asList(dir.listFiles(new MaskFilter())));
                } else {
                    maskModel.addFiles(Arrays.asList(dir.listFiles(new MaskFilter())));
                }
                succeeded = true;
            }
        }
        // restore cursor
        setCursor(new Cursor(Cursor.DEFAULT_CURSOR));

        return succeeded;
    }

    /**
     * Only the existence of the file is checked. addFile then copies it into the mask directory
     * and builds its preview.
     */
    private boolean addMaskFile(Object val) {
        boolean succeeded = false;
        // add individual mask if actual mask
        if (val != null) {
            File mask = (File) val;
            if (mask.exists()) {
                maskModel.addFile(mask);
                succeeded = true;
            }
        }

        return succeeded;
    }

    /**
     * Strips from the last dot and adds _LR with no extension, so Oval.jpg becomes Oval_LR in the
     * same folder. The name must contain a dot, since substring(0, -1) throws.
     */
    public static File lrFileFor(File sourceMaskFile) {
        String fileName = sourceMaskFile.getName();
        String lrFileName = new StringBuffer(
                // filename minus extension
                fileName.substring(0, fileName.lastIndexOf(".")))
                .append("_LR")
                .toString();
        return new File(sourceMaskFile.getParent(), lrFileName);
    }

    /**
     * Flushing the passed image releases its resources; setting the parameter to null does not
     * affect the caller's reference. A cached _LR file is used if present. Otherwise the full
     * image is converted to grayscale, scaled to MAX_PREVIEW_SIZE and written as the _LR JPEG at
     * quality 1.0 for next time.
     */
    public static BufferedImage loadPreview(BufferedImage image, File sourceMaskFile) throws IOException {
        BufferedImage preview = null;
        File lrFile = lrFileFor(sourceMaskFile);
        if (image != null) {
            image.flush();
            image = null;
        }
        // use LR cached copy
        if (lrFile.exists()) {
            // The cached copy is converted to grayscale again after reading.
            preview = ImageUtils.toGrayscale(ImageUtils.readImage(lrFile));
        }
        // create LR from hi-res
        else {
            BufferedImage hrImage = ImageUtils
                    .toGrayscale(ImageUtils.readImage(sourceMaskFile));
            // The scale is computed from the longer side, for example 2400x1600 gives 800/2400, so
            // the preview is 800x533.
            double scale = (double) MAX_PREVIEW_SIZE /
                    Math.max(hrImage.getWidth(), hrImage.getHeight());
            preview = ImageUtils.scaleImage(hrImage, scale);

            // write to LR file
            ImageUtils.writeJpegFile(preview, lrFile, 1.0f);
        }

        return preview;
    }

    /**
     * Loads the mask and, if the apply box is checked, applies it at once.
     */
    private boolean loadMask(File mask) {
        return displayMask(mask, true);
    }

    /**
     * Returns true only when the preview was loaded. An IOException returns false silently. A
     * RuntimeException, such as an undecodable image, reports the file and removes it from the
     * model, which also deletes it and its _LR file from disk. removeFile does nothing for a file
     * that is not listed, such as a layer's copy passed in by syncWithLayer.
     */
    private boolean displayMask(File mask, boolean immediatePreview) {
        try {
            if (mask != null && mask.exists()) {
                try {
                    BufferedImage image = loadPreview(null, mask);
                    // The preview is rotated, not the file on disk, so each rotation reloads the
                    // cached _LR image.
                    if (rotation != 0) {
                        image = ImageUtils.rotateImage(image, rotation);
                    }
                    imagePanel.setImage(image);
                    // Recorded by name only, which is what the mouse listener compares.
                    shownMask = mask.getName();

                    // preview
                    if (immediatePreview && applyMaskBox != null) {
                        if (applyMaskBox.isSelected()) {
                            // The layers are re-applied with excludeAlpha set to rotationChanged,
                            // so a reload that follows a rotation keeps each layer colour's alpha.
                            applyToLayers(rotationChanged);
                        }
                        // Reset whether or not the box is checked, once the box exists.
                        rotationChanged = false;
                    }
                    return true;
                } catch (RuntimeException e) {
                    // notify user with a nice message
                    System.err.println("Failed to load mask: " + mask.getName() + ". Removing from list.");
                    String message = new StringBuffer()
                            .append("<html>The mask file <b>")
                            .append(mask.getName())
                            .append("</b> has been<p>")
                            .append("found to be an invalid image file. As a <p>")
                            .append("result, it cannot be loaded, and will be <p>")
                            .append("removed from the mask selection list.")
                            .toString();
                    SwingUtils.showMessageLater(this, message, "Mask Image is Corrupt", JOptionPane.ERROR_MESSAGE);

                    // remove the corrupt mask from the list
                    maskModel.removeFile(mask);

                    // When the list is supplied from outside it may be absent, hence the check.
                    if (maskList != null) {
                        // clear selection
                        maskList.setSelectedIndex(-1);
                    }
                }
            }
        } catch (IOException e) {
        }

        return false;
    }

    /**
     * Text and frame layers are left untouched. On other layers both the first image area and the
     * drop shadow get the same mask file and rotation, and the shape is set to rectangle.
     */
    private void applyMaskToLayer(ImageLayer layer, File mask) {
        if (!(layer instanceof TextLayer) && !(layer instanceof FrameLayer)) {
            // get first image of layer
            AlbumImage image = layer.getFirstArea();
            // get its shadow
            DropShadowLayer shadow = layer.getShadow();

            // copy repository mask to user mask files
            try {
                // If the copy fails, the stack trace is printed and the repository path is used
                // instead.
                mask = copyMaskFiles(layer, mask);
            } catch (IOException e) {
                e.printStackTrace();
            }
            // if image, apply mask
            if (image != null) {
                image.setUserMaskFile(mask);
                image.setRotation(rotation);
            }
            // if shadow, apply mask
            if (shadow != null) {
                shadow.setUserMaskFile(mask);
                shadow.setRotation(rotation);
            }
            layer.setShape("rectangle");
            editor.validate();
            editor.repaint();
        }
    }

    /**
     * The mask and its _LR file are copied into a Masks folder beside the canvas's directory, each
     * only if a file with that name is not already there. An existing file of the same name is
     * kept even if its content differs. The _LR source must exist; loadPreview creates it when the
     * mask is first shown.
     */
    private File copyMaskFiles(ImageLayer curLayer, File mask) throws IOException {
        // copy mask from repository to user mask directory
        File maskDir = new File(curLayer.getCanvas().getDirectory(), "Masks");
        // mkdir creates one level, so the canvas directory itself must already exist.
        if (!maskDir.exists()) maskDir.mkdir();
        File targetMask = new File(maskDir, mask.getName());
        if (!targetMask.exists()) {
            FileInputStream istream = new FileInputStream(mask);
            FileOutputStream ostream = new FileOutputStream(targetMask);
            byte[] buf = new byte[1024];
            int c = 0;
            while ((c = istream.read(buf)) != -1) {
                ostream.write(buf, 0, c);
            }
            istream.close();
            ostream.close();
        }
        // copy low-res copy
        File targetLRMask = new File(maskDir, lrFileFor(mask).getName());
        if (!targetLRMask.exists()) {
            FileInputStream istream = new FileInputStream(lrFileFor(mask));
            FileOutputStream ostream = new FileOutputStream(targetLRMask);
            byte[] buf = new byte[1024];
            int c = 0;
            while ((c = istream.read(buf)) != -1) {
                ostream.write(buf, 0, c);
            }
            istream.close();
            ostream.close();
            // return primary copy
            return targetMask;
        } else {
            return targetMask;
        }
    }

    /**
     * The shared repository folder under the data root. scanMaskDir creates it when missing.
     */
    public static File getMaskDir() {
        return new File(SystemPreferences.getDataRoot(), "Mask Files");
    }

    private File maskDirectory() {
        return TemplateFlusher.getImagesDir(editor);
    }

    /**
     * Text and frame layers are skipped, as in applyMaskToLayer. The image and shadow masks are
     * cleared, but their rotation values are left in place.
     */
    private void clearMaskFromLayer(ImageLayer layer) {
        if (!(layer instanceof TextLayer) && !(layer instanceof FrameLayer)) {
            // get first image of layer
            AlbumImage image = layer.getFirstArea();
            // get its shadow
            DropShadowLayer shadow = layer.getShadow();

            if (image != null) {
                image.clearUserMaskFile();
            }
            if (shadow != null) {
                shadow.clearUserMaskFile();
            }

            editor.validate();
            editor.repaint();
        }
    }

    /**
     * The full application, which also zeroes the colour's alpha.
     */
    public void applyMask() {
        applyToLayers(false);
    }

    /**
     * Reads the selected row, so a row must be selected, because getFile(-1) throws. Each caller
     * in this class reaches this with a selection. If any selected layer is a text layer, nothing
     * changes at all.
     */
    public void applyToLayers(boolean excludeAlpha) {
        // get all selected layers
        ArrayList layers = editor.getSelected();
        // get apply box state
        boolean doMask = applyMaskBox.isSelected();
        // get mask file for selected
        File mask = maskModel.getFile(maskList.getSelectedIndex());
        if (mask != null) {
            // check for text layers for which we can't apply
            boolean invalid = false;
            // The loop stops at the first text layer found.
            for (Iterator i = layers.iterator(); !invalid && i.hasNext(); ) {
                Object obj = i.next();
                if (obj instanceof TextLayer) {
                    invalid = true;
                    // reject apply, and notify user
                    if (doMask) {
                        // The message appears only when applying. Unchecking the box fires
                        // itemStateChanged again, and that call returns here silently because
                        // doMask is then false.
                        JOptionPane.showOptionDialog(this, "<html>Masks cannot be applied to text layers.<p>",
                                "Cannot apply mask", -1, JOptionPane.INFORMATION_MESSAGE, null, null, null);
                        applyMaskBox.setSelected(false);
                    }
                }
            }
            // Only image and frame layers remain at this point, each handled as an ImageLayer.
            if (!invalid) {
                ImageLayer layer = null;
                // loop through layers
                for (ListIterator li = layers.listIterator(); li.hasNext(); ) {
                    layer = (ImageLayer) li.next();

                    // if mask is applied, then
                    if (doMask) {
                        // make the image area transparent
                        layer.setAreaBorderWidth(0);
                        // clear alpha on color
                        if (!excludeAlpha) {
                            // Only the alpha changes: (200,50,50,255) becomes (200,50,50,0). The
                            // RGB values stay as they were for a later unmask.
                            layer.setColor(new Color(
                                    layer.getColor().getRed(),
                                    layer.getColor().getGreen(),
                                    layer.getColor().getBlue(),
                                    0));
                        }
                        // The canvas editor's fields are refreshed afterwards so that the opacity
                        // and colour controls show the cleared values.
                        applyMaskToLayer(layer, mask);
                        // refresh opacity and color fields
                        layer.getCanvas().getEditor().refreshFieldsFromLayer(layer);
                    }
                    // otherwise clear mask and restore opacity
                    else {
                        // restore image opacity if it was cleared
                        if (layer.getAreaBorderWidth() == 0) {
                            // A border width of 0 is taken as set by applying a mask and is
                            // restored to 1. The colour's alpha is not restored here.
                            layer.setAreaBorderWidth(1);
                        }
                        clearMaskFromLayer(layer);
                    }
                }
            }
        }
    }

    /**
     * With no selected layer and no layers at all, syncWithLayer receives null and resets the
     * rotation and the box.
     */
    private void selectFirstLayerMask() {
        ImageLayer curLayer = null;
        // if selected layer exists, sync to it
        if (editor.getSelected().size() != 0) {
            // Only the first selected layer is read, even when several are selected.
            curLayer = (ImageLayer) editor.getSelected().get(0);
        }
        // otherwise sync with bottom layer
        else if (editor.getLayers().size() != 0) {
            curLayer = (ImageLayer) editor.getLayers().get(0);
        }
        syncWithLayer(curLayer);
    }

    /**
     * Matches the layer's mask with a list entry by name, searching from the end. It selects that
     * entry and previews the layer's own file without applying it. If no entry matches, the box is
     * still checked but the list selection stays as it was. rotation always resets to 0 first, so
     * a layer without an image area shows 0.
     */
    public void syncWithLayer(ImageLayer curLayer) {
        boolean maskApplied = false;
        rotation = 0;
        if (curLayer != null) {
            AlbumImage image = curLayer.getFirstArea();
            if (image != null) {
                File mask = image.getUserMaskFile();
                rotation = image.getRotation();
                if (mask != null) {
                    maskApplied = true;
                    // find name in masks
                    int index = -1;
                    // The search runs from the last row and stops at the first match, so with
                    // duplicate names the last matching row is chosen.
                    for (int i = maskModel.getSize() - 1; i >= 0 && index == -1; i--) {
                        if (maskModel.getFile(i).getName().equals(mask.getName())) {
                            index = i;
                        }
                    }
                    // set masks if found
                    if (index != -1) {
                        maskList.setSelectedIndex(index);
                        displayMask(mask, false);
                    }
                }
            }
        }
        // update rotation field and apply box
        rotationField.setText(String.valueOf(rotation));
        // The listener is off while the box follows the layer, so syncing neither applies the
        // listed mask to the selected layers nor clears theirs.
        applyMaskBox.removeItemListener(this);
        // Setting the box while detached leaves the selected layers exactly as they are.
        applyMaskBox.setSelected(maskApplied);
        applyMaskBox.addItemListener(this);
    }

    /**
     * FileUtils supplies the starting folder. In directory mode only getSelectedFile is read, so a
     * single folder is added even though multi-selection is enabled.
     */
    private void chooseMaskFiles(final boolean directoryMode) {
        // set up file chooser
        final FileChooser fileChooser = new FileChooser(FileUtils.getLastDirectory());
        // multiselect if files
        fileChooser.enableMultiSelection(true);
        // only directories if directory mode
        if (directoryMode) {
            // Without this the chooser accepts files and also shows folders, because MaskFilter
            // accepts directories.
            fileChooser.setSelectionMode(JFileChooser.DIRECTORIES_ONLY);
        }
        // filter for mask files
        fileChooser.setFilter(new MaskFilter());
        // show dialog, on approve continue
        if (fileChooser.showOpenDialog(
                this) == JFileChooser.APPROVE_OPTION) {
            // dispatch to the event thread, which alone changes the list model
            javax.swing.SwingUtilities.invokeLater(new Runnable() {
                // Adding masks copies files and builds previews once the chooser has closed, and
                // the list is sorted once all are added.
                public void run() {
                    // if not dir mode
                    if (!directoryMode) {
                        // get selections
                        File files[] = fileChooser.getSelectedFiles();

                        // loop through if multiple choice
                        for (int i = 0; i < files.length; i++) {
                            // read a file at a time
                            File file = files[i];
                            // A failed copy or a corrupt image is reported and skipped, and the
                            // loop goes on.
                            addMaskFile(file);
                        }
                    }
                    // else directory only mode
                    else {
                        // add root directory
                        addMaskDir(fileChooser.getSelectedFile());
                    }
                    // once done, then sort
                    sortMasks();
                }
            });
        }
    }

    /**
     * Commands come from the rotate and list buttons, matched by their action command strings.
     */
    public void actionPerformed(ActionEvent e) {
        String cmd = e.getActionCommand();
        if (cmd != null) {
            // rotate left
            if (cmd.equals("rotateleft")) {
                setCursor(new Cursor(Cursor.WAIT_CURSOR));
                // rotate
                rotation -= 90;
                // Wraps at a full turn: -270 minus 90 gives -360, which becomes 0.
                rotation = (rotation <= -360) ? 0 : rotation;
                rotationField.setText(String.valueOf(rotation));
                // Re-previews the selected mask at the new angle, which needs a selected row. If
                // the box is checked, the layers are re-applied using the flag left by the
                // previous action.
                loadMask(maskModel.getFile(maskList.getSelectedIndex()));
                setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
                // Takes effect on the next loadMask, not on the reload just done.
                rotationChanged = true;
            }
            // rotate right
            else if (cmd.equals("rotateright")) {
                setCursor(new Cursor(Cursor.WAIT_CURSOR));
                // rotate
                rotation += 90;
                // 270 plus 90 gives 360, which becomes 0.
                rotation = (rotation >= 360) ? 0 : rotation;
                rotationField.setText(String.valueOf(rotation));
                loadMask(maskModel.getFile(maskList.getSelectedIndex()));
                setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
                rotationChanged = true;
            }
            // add files to mask
            else if (cmd.equals("addfile")) {
                chooseMaskFiles(false);
            }
            // add directory to mask
            else if (cmd.equals("adddir")) {
                chooseMaskFiles(true);
            }
            // remove button
            else if (cmd.equals("remove")) {
                // Uses the same confirmation and on-disk deletion as the Delete shortcut.
                deleteSelectedMasks();
            }
        }
    }

    /**
     * Fires on both checking and unchecking; applyMask reads the box state to choose between
     * applying and clearing.
     */
    public void itemStateChanged(ItemEvent e) {
        Component comp = (Component) e.getSource();
        // query name to decide what to do
        String name = comp.getName();
        // Only applyMaskBox is registered here, and its name is set in buildLayout.
        if (name.equals("applymask")) {
            if (maskList.getSelectedIndex() >= 0) {
                applyMask();
            }
            // validate by keeping it unchecked
            else {
                // Unchecking fires this method again, and that call does nothing because the box
                // is then clear.
                if (((JCheckBox) comp).isSelected()) {
                    ((JCheckBox) comp).setSelected(false);
                }
            }
        }
    }

    /**
     * All three document callbacks go to onDocumentChanged.
     */
    public void changedUpdate(DocumentEvent e) {
        onDocumentChanged(e);
    }

    public void insertUpdate(DocumentEvent e) {
        onDocumentChanged(e);
    }

    public void removeUpdate(DocumentEvent e) {
        onDocumentChanged(e);
    }

    /**
     * Acts only on documents that carry a name property, which buildLayout sets to rotation on the
     * rotation field.
     */
    private void onDocumentChanged(DocumentEvent e) {
        String name = (String) e.getDocument().getProperty("name");
        if (name != null) {
            try {
                e.getDocument().getText(0, e.getDocument().getLength());
            } catch (BadLocationException ble) {
                ble.printStackTrace();
            } catch (NumberFormatException nfe) {
                return;
            }
        }
    }

    private void reserved() {
    }

    /**
     * Of the window callbacks, only windowClosing does anything.
     */
    public void windowOpened(WindowEvent e) {
    }

    public void windowClosed(WindowEvent e) {
    }

    /**
     * Closing is left to the composite editor through toggleMaskWindow(false).
     */
    public void windowClosing(WindowEvent e) {
        // close the window
        editor.getEditor().toggleMaskWindow(false);
    }

    public void windowActivated(WindowEvent e) {
    }

    public void windowDeactivated(WindowEvent e) {
    }

    public void windowIconified(WindowEvent e) {
    }

    public void windowDeiconified(WindowEvent e) {
    }

    ////////////////////////////////////////////////////////////////
    // MASK LIST
    private class MaskListModel extends AbstractListModel {
        /**
         * The backing list is returned by getFiles and edited directly by removeDuplicateMasks and
         * sortMasks, which fire no events.
         */
        private List files = new ArrayList();

        private MaskListModel() {
        }

        /**
         * Starts numbering suffixes from 1.
         */
        public void addFile(File file) {
            addFileUnique(file, 0);
        }

        /**
         * Each pass increments levelsDeep, and a clash builds a new candidate from the original
         * name. Adding Oval.jpg while Oval.jpg and Oval_1.jpg are listed: pass 1 clashes and tries
         * Oval_1.jpg, pass 2 clashes and tries Oval_2.jpg, pass 3 finds no clash. The file is then
         * copied into the mask directory under that name, previewed and appended.
         */
        public void addFileUnique(File file, int levelsDeep) {
            boolean found = true;
            File renamedFile = file;

            while (found) {
                levelsDeep = levelsDeep + 1;
                found = false;
                // if not listed, add mask
                for (int i = 0; (i < files.size()) && (found == false); i++) {
                    if (((File) files.get(i)).getName().equals(renamedFile.getName())) {
                        // The source name must contain a dot, since substring uses
                        // lastIndexOf(".").
                        renamedFile = new File(file.getParent() + File.separator + file.getName().substring(0, file.getName().lastIndexOf(".")) + "_" + levelsDeep + file.getName().substring(file.getName().lastIndexOf(".")));
                        found = true;
                    }
                }
            }
            // Copy new file if required
            File destinationFile = null;
            if (renamedFile != null) {
                // An unlisted file of the same name already in the mask directory is overwritten,
                // since FileOutputStream truncates.
                destinationFile = new File(getMaskDir() + File.separator + renamedFile.getName());
            } else {
                destinationFile = new File(getMaskDir() + File.separator + file.getName());
            }

            FileOutputStream out = null;
            FileInputStream in = null;

            try {
                out = new FileOutputStream(destinationFile);
                in = new FileInputStream(file);

                // Transfer bytes from in to out
                int len = -1;
                // Copies one byte per read and write call.
                while ((len = in.read()) != -1) {
                    out.write(len);
                }
                out.close();
                in.close();

                // Generate quick preview JPEG copy
                BufferedImage image = loadPreview(null, destinationFile);
                // The preview is built only for its side effect of writing the _LR file next to
                // the copy.
                image.flush();
                image = null;

                // New entries go to the end; chooseMaskFiles re-sorts after a batch.
                files.add(destinationFile);
                fireIntervalAdded(this, files.size() - 1, files.size() - 1);
            } catch (IOException e) {
                System.err.println("Cannot read mask file: " + e.getMessage());
                try {
                    out.close();
                    in.close();
                } catch (IOException e2) {
                }
            } catch (RuntimeException re) {
                // The copied file stays in the mask directory but is not listed, and no _LR file
                // is written for it.
                System.err.println("User is attempting to import a corrupt mask file: " + file);
                String message = new StringBuffer("<html>The mask file <b>").append(file.getName()).append("</b> has been<p>").append("found to be an invalid image file. As a <p>").append("result, it cannot be loaded.").toString();
                SwingUtils.showMessageLater(self, message, "Mask Image is Corrupt", JOptionPane.ERROR_MESSAGE);
                try {
                    out.close();
                    in.close();
                } catch (IOException e2) {
                }
            }
        }

        /**
         * Adds the plain files in place, with no copy, renaming or check against entries already
         * listed.
         */
        public void appendFiles(Collection files) {
            // Remembered so the added rows can be reported as one interval.
            int lower = this.files.size();
            // Folders are skipped, as in addFiles; scanMaskDir lists their masks itself.
            for (Iterator i = files.iterator(); i.hasNext(); ) {
                File file = (File) i.next();
                if (file.isFile()) {
                    this.files.add(file);
                }
            }
            fireIntervalAdded(this, lower - 1, this.files.size() - 1);
        }

        /**
         * Each plain file goes through addFile, so it is copied into the mask directory and
         * renamed on clashes.
         */
        public void addFiles(Collection files) {
            // call unique file add for each plain file
            for (Iterator i = files.iterator(); i.hasNext(); ) {
                File file = (File) i.next();
                if (file.isFile()) {
                    addFile(file);
                }
            }
        }

        /**
         * Out-of-range indices, including -1 from removeFile, are ignored. A valid index deletes
         * the file and its _LR preview from disk as well as from the list.
         */
        public void removeAt(int index) {
            // ensure that action is legal
            if (index >= 0 && files.size() > index) {
                File file = (File) files.remove(index);
                com.torberel.utils.FileUtils.deleteFile(file);
                com.torberel.utils.FileUtils.deleteFile(lrFileFor(file));
                fireIntervalRemoved(this, index, index);
            }
        }

        public void removeFile(File file) {
            removeAt(indexOfFile(file));
        }

        /**
         * File equality compares paths, so a file with the same name in another folder gives -1.
         */
        public int indexOfFile(File file) {
            return files.indexOf(file);
        }

        /**
         * The list shows bare file names, not paths.
         */
        public Object getElementAt(int index) {
            return getFile(index).getName();
        }

        public File getFile(int index) {
            return (File) files.get(index);
        }

        public int getSize() {
            return files.size();
        }

        public List getFiles() {
            return files;
        }
    }

    ////////////////////////////////////////////////////////////////
    // MASK FILTER FOR FILE LIST
    private class MaskFilter extends FileFilter implements java.io.FileFilter {
        // returns true if file is directory, jpg or jpeg
        public boolean accept(File file) {
            // Directories are accepted so the chooser can browse into them. The extension test
            // ignores case, so .jpg, .JPG and .Jpeg all pass.
            if (file.isDirectory() ||
                    file.getName().toUpperCase().endsWith(".JPG") ||
                    file.getName().toUpperCase().endsWith(".JPEG")) {
                return true;
            } else {
                return false;
            }
        }

        public String getDescription() {
            return "Mask Files";
        }
    }

    ////////////////////////////////////////////////////////////////
    // MASK COMPARATOR FOR SORTING FILE LIST ALPHABETICALLY
    private class MaskComparator implements Comparator {
        /**
         * Compares names in upper case, so apple.jpg sorts before Banana.jpg.
         */
        public int compare(Object obj, Object obj1) {
            return ((File) obj).getName().toUpperCase().compareTo(((File) obj1).getName().toUpperCase());
        }

        private MaskComparator() {
        }
    }

    /////////////////////////////////////////////////////////////////////////////
    private class ImagePanel extends JPanel {
        /**
         * Null until a preview loads, and then paint shows NO_MASKS_TEXT.
         */
        private BufferedImage image = null;

        public ImagePanel() {
        }

        public ImagePanel(BufferedImage image) {
            this.image = image;
        }

        /**
         * Callers hand over a new image on each load or rotation.
         */
        public void setImage(BufferedImage image) {
            this.image = image;
            validate();
            repaint();
        }

        public BufferedImage getImage() {
            return image;
        }

        /**
         * Fits the image into a 110x110 box, keeping its aspect ratio and centring it. Smaller
         * images are drawn at their natural size.
         */
        public void paint(Graphics graphics) {
            super.paint(graphics);
            if (image != null) {
                int size = 110;
                double ratio = (double) image.getWidth() /
                        (double) image.getHeight();
                int width = image.getWidth();
                int height = image.getHeight();
                // Landscape: 800x600 has ratio 1.333, so width 110 and height 82.
                if (width > size) {
                    width = size;
                    height = (int) ((double) width / ratio);
                }
                // Portrait: 600x800 first becomes 110x146, then height 110 and width 110 x 0.75 =
                // 82.
                if (height > size) {
                    height = size;
                    width = (int) ((double) height * ratio);
                }
                int x = (getSize().width / 2) - (width / 2);
                int y = (getSize().height / 2) - (height / 2);
                ((Graphics2D) graphics).drawImage(image, x, y, width, height, this);
            } else {
                // The text is centred horizontally, with its baseline at mid-height.
                int width = graphics.getFontMetrics().stringWidth(NO_MASKS_TEXT);
                graphics.drawString(NO_MASKS_TEXT, (getSize().width / 2) - (width / 2), getSize().height / 2);
            }
        }
    }
}
