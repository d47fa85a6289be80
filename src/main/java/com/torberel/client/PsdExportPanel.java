/*
 * Shows a project's saved composites as a grid of selectable thumbnails and exports the selected
 * ones as PSD files into a folder the user picks. refresh rebuilds a button panel and the grid.
 * The grid, the Select All and Select None buttons and each tile's checkbox all read and write the
 * shared selectedIds and pendingIds lists. An export runs on its own thread: it asks for a folder,
 * maps template folders to composites and confirms any overwrite. It then loads each selected
 * composite into the editor, makes sure its source images can be found, and waits for a PsdWriter
 * thread to write the file. A progress dialog's close button can set exportCancelled, which the
 * export loop checks before each composite.
 */
package com.torberel.client;

import com.torberel.client.album.flush.AlbumImage;
import com.torberel.client.album.flush.ImageLayer;
import com.torberel.client.album.flush.TemplateFlusher;
import com.torberel.client.album.flush.TemplatePanel2;
import com.torberel.client.album.flush.TextLayer;
import com.torberel.client.network.RemoteFileClient;
import com.torberel.ui.FileChooser;
import com.torberel.ui.ScrollablePanel;
import com.torberel.utils.ImageData;
import com.torberel.utils.ProgressDialog;
import com.torberel.utils.PsdWriter;
import com.torberel.utils.SwingUtils;
import com.torberel.utils.SystemPreferences;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JToolBar;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.LineBorder;

import info.clearthought.layout.TableLayout;

public class PsdExportPanel extends JPanel implements ComponentListener {
    /**
     * Project taken from the main window on refresh; it keeps its previous value when the main
     * window has no project.
     */
    private ImageProject album = null;
    private ImageMain mainImage;
    public JToolBar toolBar = null;
    /**
     * Static, so it is shared by every instance; it becomes true after the first refresh that
     * finds a project.
     */
    protected static boolean populated = false;
    /**
     * Storage keys of the composites to export. Each add is preceded by a contains check, so a key
     * appears at most once; the export loop reads this list.
     */
    ArrayList selectedIds = null;
    /**
     * Every storage key the grid has already seen. A key seen for the first time is selected by
     * default, and later rebuilds keep whatever the user chose for it.
     */
    ArrayList pendingIds = null;
    /**
     * Alias of this panel, used by the anonymous and inner classes.
     */
    public PsdExportPanel self = null;
    /**
     * Written on the event thread by the close confirmation and read by the export thread before
     * each composite, hence volatile.
     */
    private volatile boolean exportCancelled = false;

    /**
     * Layout columns are gap, fill, gap; rows are 0, 175 for the button panel, 5, fill for the
     * grid, then gap. Content is only added later, by refresh.
     */
    public PsdExportPanel(ImageMain parent) {
        self = this;

        selectedIds = new ArrayList();
        pendingIds = new ArrayList();
        double gap = 10;
        double[][] panelSize = new double[][]{
                {gap, TableLayout.FILL, gap}, {0, 175, 5, TableLayout.FILL, gap}
        };

        mainImage = parent;
        setLayout(new TableLayout(panelSize));
        // Listens to its own resizes so the grid can be rebuilt at the new width.
        addComponentListener(this);
    }

    public void refresh() {
        // The project is replaced only when one is present, so a previously loaded album survives.
        if (mainImage.getProject() != null) {
            album = mainImage.getProject();
        }

        if (album != null) {
            // Captured as final so the runnable below can use the list the grid is built from.
            final ArrayList list = album.getCompositeGroup().getImages();

            toolBar = new JToolBar();
            toolBar.setFloatable(false);
            toolBar.add(Box.createHorizontalGlue());

            // Children are cleared on the event thread just before the new ones are added, so each
            // refresh does not stack a second button panel and grid.
            SwingUtils.SwingWorker worker = new SwingUtils.SwingWorker() {
                public Object doInBackground() {
                    // The rebuild is posted with invokeLater, so removing and adding children
                    // happens on the event dispatch thread.
                    SwingUtilities.invokeLater(new Runnable() {
                        public void run() {
                            self.removeAll();
                            self.add(createButtonPanel(), "1,1");
                            addCompositePanels(list, "1,3");
                            self.validate();
                            self.repaint();
                        }
                    });

                    return null;
                }
            };
            worker.execute();
            setVisible(true);

            populated = true;
        }

    }

    /**
     * Builds the export button, centred in cell (2,2) between the half-weight rows and columns,
     * and the Select All and Select None buttons in cell (1,4).
     */
    private JPanel createButtonPanel() {
        double[][] layoutFormat = new double[][]{
                {10, 0.5, TableLayout.PREFERRED, 0.5, 10}, {10, 0.5, TableLayout.PREFERRED, 0.4, TableLayout.PREFERRED, 10}
        };
        JPanel mainPanel = new JPanel(new TableLayout(layoutFormat));
        JButton exportButton = new JButton("Export Selected Composites to PSD");
        exportButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // Does nothing unless the product is registered or the trial check passes.
                if (!FeatureFlags.isProduct9Registered() && !FeatureFlags.checkProductionStudioTrial(mainImage)) {
                    return;
                }

                // An empty composite group is reported first, then an empty selection; only when
                // both lists have entries does the export start.
                if (mainImage.getProject().getCompositeGroup()
                        .getImages().size() == 0) {
                    String message = "<html>You do not have any saved composites to export. " +            "Please go to Composites <p>on the main menu, and select New Composite, " +            "or create a new composite from <p>an existing template. <p><p>";
                    SwingUtils.showMessageLater(self, message, "No Composites to Export",
                            JOptionPane.WARNING_MESSAGE);
                } else if (selectedIds.size() == 0) {
                    String message = "<html>You have not selected any saved composites to export. " +                                     "Please select at <p>least one composite below before continuing.";
                    SwingUtils.showMessageLater(self, message, "No Composites Selected",
                            JOptionPane.WARNING_MESSAGE);
                } else {
                    exportToPsd();
                }
            }
        });
        mainPanel.add(exportButton, "2, 2");

        // Two button columns, 100 and 120 pixels wide, with a 10-pixel gap between them.
        double[][] selectFormat = new double[][]{
                {100, 10, 120}, {TableLayout.PREFERRED}
        };
        JPanel selectorPanel = new JPanel(new TableLayout(selectFormat));
        JButton selectAllButton = new JButton("Select All");
        selectAllButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                selectAll();
            }
        });
        selectorPanel.add(selectAllButton, "0, 0");

        JButton selectNoneButton = new JButton("Select None");
        selectNoneButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                selectNone();
            }
        });
        selectorPanel.add(selectNoneButton, "2, 0");

        mainPanel.add(selectorPanel, "1, 4");
        return mainPanel;
    }

    /**
     * Adds every key already shown in the grid that is not yet selected, then rebuilds the grid so
     * the checkboxes match.
     */
    private void selectAll() {
        Iterator iter = pendingIds.iterator();
        String id = null;
        while (iter.hasNext()) {
            id = (String) iter.next();
            if (!selectedIds.contains(id)) {
                selectedIds.add(id);
            }
        }
        this.refresh();
    }

    /**
     * The keys stay in pendingIds, so the rebuild shows every tile unchecked instead of selecting
     * them again as new.
     */
    private void selectNone() {
        selectedIds.clear();
        this.refresh();
    }

    private void addCompositePanels(ArrayList list, String location) {
        ScrollablePanel composites = new ScrollablePanel(new FlowLayout(FlowLayout.LEFT, 10, 10));
        // The panel width minus 30 is the width that tiles wrap into.
        int width = (int) getSize().getWidth() - 30;
        // Number of thumbnail rows at the current width, then their total height
        int height = (int) Math.ceil((double) (list.size() * (SystemPreferences.getThumbSize() + 77)) / width);
        height = (int) Math.ceil(height * (SystemPreferences.getThumbSize() + 52));
        composites.setPreferredSize(new Dimension(width, height));
        composites.setScrollIncrement(50);
        composites.setBackground(Color.WHITE);

        Iterator iter = list.iterator();
        ImageData composite = null;
        ImageSelectPanel panel = null;
        int boxHeight = 10;
        while (iter.hasNext()) {
            panel = null;
            composite = (ImageData) iter.next();

            // There are three cases. A selected key gives a checked tile. An unseen key is
            // recorded, selected and checked. A seen but unselected key gives an unchecked tile.
            if (self.selectedIds.contains(composite.getStorageKey())) {
                panel = new ImageSelectPanel(composite, true);
            } else if (!self.pendingIds.contains(composite.getStorageKey())) {
                self.pendingIds.add(composite.getStorageKey());
                self.selectedIds.add(composite.getStorageKey());
                panel = new ImageSelectPanel(composite, true);
            } else {
                panel = new ImageSelectPanel(composite, false);
            }

            composites.add(panel);
            // Each tile's preferred height plus 10 is added to a running total.
            boxHeight = boxHeight + (panel.getPreferredSize().height + 10);
        }
        JScrollPane pane = new JScrollPane(composites);
        pane.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
        pane.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED);
        pane.setBackground(Color.WHITE);
        pane.getViewport().setBackground(Color.WHITE);
        self.add(pane, "1, 3");
    }

    /**
     * Runs on a new plain thread, so the folder dialog, the confirmations and the joins on the
     * writer threads do not block the event thread.
     */
    private void exportToPsd() {
        new Thread(new Runnable() {
            public void run() {
                try {
                    FileChooser chooser = new FileChooser(SystemPreferences.getSavePsdLastDir());
                    chooser.setApproveText("Save In Folder");
                    chooser.setDialogTitle("Choose a folder to save PSD");
                    chooser.setSelectionMode(JFileChooser.DIRECTORIES_ONLY);

                    if (chooser.showOpenDialog(self) != JFileChooser.APPROVE_OPTION) {
                        return;
                    }

                    File psdDir = chooser.getSelectedFile();
                    // If the chosen file is not a directory, its parent folder is used instead;
                    // the result is remembered as the next starting folder.
                    if (!psdDir.isDirectory()) {
                        psdDir = psdDir.getParentFile();
                    }
                    SystemPreferences.setSavePsdLastDir(psdDir);

                    TemplatePanel2 tempPanel = null;
                    // A composite open in the editor is marked dirty and saved, so the template
                    // files read below include its current edits. It is also remembered so that
                    // the finally block closes it.
                    if (mainImage.getDesignerPanel().getCompositeEditor().getComposite()
                            != null) {
                        mainImage.getDesignerPanel().getCompositeEditor().getComposite().setDirty(true);
                        mainImage.getDesignerPanel().getCompositeEditor().saveIfModified(false);
                        tempPanel = mainImage.getDesignerPanel().getCompositeEditor().getComposite();
                    }

                    boolean doCheck = false;
                    // listFiles returns null when the folder cannot be listed; that case leaves
                    // the map empty.
                    File[] contents = mainImage.getDesignerPanel().getCompositeEditor()
                            .getTemplatesFolder().listFiles();
                    HashMap map = new HashMap();
                    if (contents != null) {
                        for (int i = 0; i < contents.length; i++) {
                            File tempFile = contents[i];
                            // Every entry except "Images" whose id resolves to a composite that is
                            // not in the trash and has a valid template is mapped to the
                            // template.xml inside that entry.
                            if (!tempFile.getName().equals("Images")) {
                                if (TemplateFlusher.getImageDataId(tempFile) != null) {
                                    String fileId = TemplateFlusher.getImageDataId(tempFile);
                                    ImageData composite = album.getImageById(fileId);
                                    if (composite != null && TemplateFlusher.isValidTemplate(tempFile) && !composite.isTrash()) {
                                        map.put(composite, new File(tempFile, "template.xml"));

                                        // For example, a composite named Wedding.comp becomes
                                        // Wedding.PSD in the chosen folder; anything from the last
                                        // ".comp" onward is dropped.
                                        String compName = composite.getName3();
                                        int startIndex = compName.lastIndexOf(".comp");
                                        compName = compName.substring(0, startIndex);
                                        compName = compName + ".PSD";
                                        File psdFile = new File(psdDir, compName);
                                        // Only selected composites whose PSD already exists
                                        // trigger the overwrite prompt.
                                        if (psdFile.exists() && selectedIds.contains(composite.getStorageKey())) {
                                            doCheck = true;
                                        }
                                    }
                                }
                            }
                        }
                    }

                    if (doCheck) {
                        String message = "<html>You are attempting to save one or more composites that already exist in the folder" +                                         "<p>that you have chosen. If you would like to overwrite these PSD files, click Continue." +                                           "<p>If you would like to cancel this operation, click Cancel.<p>";
                        String[] options = new String[]{"Continue", "Cancel"};
                        int n = JOptionPane.showOptionDialog(ImageMain.instance, message,
                                "Overwrite PSD File(s)?", JOptionPane.OK_CANCEL_OPTION,
                                JOptionPane.WARNING_MESSAGE, null, options, options[1]);

                        // Index 1 is "Cancel". Closing the dialog returns -1 (CLOSED_OPTION),
                        // which continues the export.
                        if (n == 1) {
                            return;
                        }
                    }

                    ProgressDialog.ThreadDialog dialog = createProgressDialog();
                    // index starts at 1 and rises only after a selected composite. The dialog
                    // set-up branch therefore repeats for any unselected composites that come
                    // before the first selected one.
                    int index = 1;
                    exportCancelled = false;
                    boolean showWarning = false;

                    Iterator it = album.getCompositeGroup().getImages().iterator();
                    ImageData compData = null;
                    try {
                    // Every composite in the group is visited; cancellation is noticed only
                    // between composites, never during a write.
                    while (it.hasNext() && !exportCancelled) {
                        compData = (ImageData) it.next();
                        if (dialog != null && index == 1) {
                            int numImages = selectedIds.size();
                            String compString = " Composite";
                            if (numImages != 1) {
                                compString = " Composites";
                            }

                            dialog.setVisible(true);
                            // The dialog gets the total number of selected composites here and the
                            // current position through setLevel.
                            dialog.setIndex(numImages);
                            dialog.setCaption("Exporting " + compData.getName3() + "...");
                            dialog.setTitle("Exporting " + numImages + compString);
                            dialog.setLevel(index);
                        } else if (dialog != null) {
                            dialog.setLevel(index);
                            dialog.setCaption("Exporting " + compData.getName3() + "...");
                        }

                        if (selectedIds.contains(compData.getStorageKey())) {
                            // Looks up the template file recorded for this composite during the
                            // folder scan. Loading it replaces whatever composite the editor
                            // holds, so tempPanel follows the newly loaded one.
                            File templateFile = (File) map.get(compData);
                            mainImage.getDesignerPanel().getCompositeEditor().loadTemplate(templateFile);
                            tempPanel = mainImage.getDesignerPanel().getCompositeEditor().getComposite();

                            // One image that cannot be found aborts the whole export, skipping
                            // every remaining composite. tempPanel is set to null so the finally
                            // block does not close the composite a second time.
                            if (!ensureImagesLocated(tempPanel)) {
                                dialog.dispose();
                                if (tempPanel != null) {
                                    mainImage.getDesignerPanel().getCompositeEditor().closeComposite();
                                    tempPanel = null;
                                }

                                return;
                            }
                            // Composites that carry a lab id are not written; they are only
                            // counted toward the notice shown at the end.
                            if (!mainImage.getDesignerPanel().getCompositeEditor().getComposite().hasLabId()) {
                                String compName = compData.getName3();
                                int startIndex = compName.lastIndexOf(".comp");
                                compName = compName.substring(0, startIndex);
                                compName = compName + ".PSD";
                                File exportFile = new File(psdDir, compName);
                                // The writer works from the editor's current composite. The join
                                // keeps the editor from loading the next template while a file is
                                // still being written.
                                PsdWriter thread = new PsdWriter(exportFile, mainImage.getDesignerPanel().getCompositeEditor());
                                thread.setPriority(Thread.MIN_PRIORITY);
                                thread.start();

                                try {
                                    thread.join();
                                } catch (InterruptedException ie) {
                                    String errorTitle = "Error Saving as PSD";
                                    String errorMsg = "<html>There was a problem saving this composite as a Photoshop <p>" +                                                       "(PSD) file. Please contact Acme Photo with the following error: <p><p>" + ie.toString();
                                    SwingUtils.showMessageLater(self, errorMsg, errorTitle,
                                            JOptionPane.WARNING_MESSAGE);
                                    System.gc();
                                }
                            } else {
                                showWarning = true;
                            }
                            index++;
                        }
                    }
                    } finally {
                    // Runs on a normal finish, on cancellation, on the early return and on an
                    // exception. It closes any composite this export left open and disposes the
                    // progress dialog.
                    System.gc();
                    System.gc();
                    if (tempPanel != null) {
                        mainImage.getDesignerPanel().getCompositeEditor().closeComposite();
                        tempPanel = null;
                    }
                    dialog.dispose();
                    }

                    // Shown only after the loop finishes, when at least one lab-template composite
                    // was skipped.
                    if (showWarning) {
                        String message = "<html>Your PSD export was completed successfully.<br><br>" +                                         "PLEASE NOTE: One or more composites were skipped during <p>" +                                          "the export because they were based off of a lab's template.";
                        SwingUtils.showMessageLater(self, message, "Skipped Composties",
                                JOptionPane.INFORMATION_MESSAGE);
                    }
                } catch (IOException e) {
                    String errorTitle = "Error Saving as PSD";
                    String errorMsg = "<html>There was an error saving as PSD :<p><p>" + e.toString();
                    SwingUtils.showMessageLater(self, errorMsg, errorTitle,
                            JOptionPane.ERROR_MESSAGE);
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * Walks the image areas of every layer that is not a text layer, checking each source image's
     * original file. A missing file is looked for by the same name in the last folder the user
     * chose. Failing that, it is downloaded in remote mode, or otherwise located by the user.
     * Returns false at the first image that cannot be resolved.
     */
    protected boolean ensureImagesLocated(TemplatePanel2 compositePanel) {
        int choice = LocateImageText.CONTINUE_OPTION;
        boolean remoteMode = SystemPreferences.isCurrentLocationRemote();
        // The folder where the user last located an image. For example, once /old/a.jpg has been
        // found in /new, a missing /old/b.jpg is tried as /new/b.jpg before the user is asked.
        File defaultFolder = null;
        ArrayList layers = compositePanel.getLayers();

        Iterator layerIter = layers.iterator();
        ImageLayer layer = null;
        while (layerIter.hasNext()) {
            layer = (ImageLayer) layerIter.next();
            if (!(layer instanceof TextLayer)) {
                ArrayList images = layer.getImageAreas();
                Iterator imageIter = images.iterator();
                AlbumImage image = null;
                while (imageIter.hasNext()) {
                    image = (AlbumImage) imageIter.next();

                    ImageData source = image.getSourceImage();
                    if (source != null) {
                        File file = source.getOriginalFile();
                        if (file == null || !file.exists()) {
                            if (defaultFolder != null && file != null) {
                                file = new File(defaultFolder, file.getName());
                            }

                            if (file != null && file.exists()) {
                                // The new path is saved to the image's XML so later loads find it.
                                // The remote branch below sets the path without saving it.
                                source.setOriginalFile(file);
                                source.saveXml();
                            } else if (remoteMode) {
                                // When the download fails, fetchRemoteImage has already shown the
                                // error, so this method just returns false.
                                File newFile = fetchRemoteImage(source);
                                if (newFile != null) {
                                    source.setOriginalFile(newFile);
                                } else {
                                    return false;
                                }
                            } else if (choice != LocateImageText.CANCEL_OPTION) {
                                // Needs the root pane's parent to be a Frame. invokeAndWait blocks
                                // this export thread until the locator has run on the event
                                // thread; it throws an Error if called from the event thread
                                // itself.
                                ImageLocator locator = new ImageLocator((Frame) self.getRootPane().getParent(),
                                        file, source, new LocateImageText(), false);

                                try {
                                    SwingUtilities.invokeAndWait(locator);
                                } catch (InterruptedException e) {
                                } catch (InvocationTargetException ite) {
                                }

                                // The locator's choice, folder and file are read only after
                                // invokeAndWait has returned.
                                choice = locator.getChoice();
                                if (locator.getFolder() != null) {
                                    defaultFolder = locator.getFolder();
                                }
                                file = locator.getFile();

                                // The image is accepted only when the user continued and picked a
                                // file that exists; any other result shows the error and stops the
                                // export.
                                if (choice == LocateImageText.CONTINUE_OPTION &&
                                        file != null && file.exists()) {
                                    source.setOriginalFile(file);
                                    source.saveXml();
                                } else {
                                    String msg = "Because the image's High-Res Original file\n" +                                             "could not be found, the save to PSD process\n" +                                             "cannot Continue. If you would still like to\n" +                                             "save this composite as a PSD, you will have to\n" +                                             "locate the missing image.";
                                    SwingUtils.showMessageLater(self, msg, "Can't locate image",
                                            JOptionPane.ERROR_MESSAGE);
                                    return false;
                                }
                            }
                        }
                    }
                }
            }
        }
        return true;
    }

    /**
     * Downloads the original file into the "Remote Images" folder under the application directory,
     * keeping the original file name. On failure it shows an error and returns null.
     */
    private File fetchRemoteImage(ImageData image) {
        File destFile = new File(SystemPreferences.torbeRelDir + File.separator + "Remote Images",
                image.getOriginalFileName());
        if (RemoteFileClient.downloadFile(image.getOriginalFile(), destFile)) {
            return destFile;
        } else {
            String errMsg = "<html>An error occurred while reading the image from the networked <p>" +                                 "computer. Please make sure " + ImageMain.appName + " is running on the <p>" +                                 "networked computer and try again.";
            SwingUtils.showMessageLater(mainImage, errMsg, "Unable to Read File",
                    JOptionPane.ERROR_MESSAGE);
            return null;
        }

    }

    /**
     * Places the dialog near the top right of the main window. For example, a window at x=100 that
     * is 1200 wide puts the dialog at x=100+1200-340=960, 30 pixels below the window's top.
     */
    private ProgressDialog.ThreadDialog createProgressDialog() {
        final ProgressDialog.ThreadDialog dialog = new ProgressDialog.ThreadDialog(mainImage, 100, false);
        Rectangle rect = mainImage.getBounds();

        dialog.setLocation((int) (rect.getWidth() - 340 + rect.getX()),
                (int) (rect.getY() + 30));
        SwingUtilities.invokeLater(dialog);
        // Closing does nothing by itself; the window listener below decides what happens.
        dialog.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
        dialog.setBusy(true);

        final ProgressDialog.ThreadDialog threadDialog = dialog;
        dialog.addWindowListener(new WindowAdapter() {
            // The first close asks for confirmation. "Yes" sets exportCancelled, which the loop
            // sees before its next composite, and disposes the dialog. Once the export is
            // cancelled, a close just disposes.
            public void windowClosing(WindowEvent evt) {
                try {
                    SwingUtilities.invokeLater(new Runnable() {
                        public void run() {
                            if (!exportCancelled) {
                                String message = "<html><b>Do you want to stop exporting your composites to PSD?</b>" +                                                 "<p><p>PLEASE NOTE: cancelling the process now may result in certain composites <p>" +                                                  "not being exported to the output folder.<p>";
                                String[] options = new String[]{"Yes", "No"};
                                int n = -1;
                                try {
                                    // n stays -1 if showing the dialog throws, which counts as
                                    // "No".
                                    n = JOptionPane.showOptionDialog(threadDialog,
                                            message, "Stop Image Upload?", JOptionPane.OK_CANCEL_OPTION,
                                            JOptionPane.WARNING_MESSAGE, null, options, options[1]);
                                } catch (Error e) {
                                    e.printStackTrace();
                                    System.err.println(" ERROR TRYING TO SHOW THE CANCEL EXPORT PSD DIALOG " + e);
                                }
                                if (n == JOptionPane.YES_OPTION) {
                                    exportCancelled = true;
                                    if (threadDialog != null) {
                                        threadDialog.setCaption("Cancelling export. Please wait...");
                                        threadDialog.dispose();
                                    }
                                }
                            } else {
                                threadDialog.dispose();
                            }
                        }
                    });
                } catch (Exception ie) {
                    ie.printStackTrace();
                    System.err.println("COULD NOT WAIT " + ie);
                }
            }
        });
        return dialog;
    }

    /**
     * The grid's size is derived from the panel width, so it is rebuilt on resize, but only while
     * this panel is the selected tab.
     */
    public void componentResized(ComponentEvent e) {
        if (mainImage.getTabbedPane().getSelectedComponent() == this) {
            refresh();
        }
    }

    public void componentHidden(ComponentEvent e) {
    }

    public void componentMoved(ComponentEvent e) {
    }

    public void componentShown(ComponentEvent e) {
    }

    /**
     * One tile in the grid: a thumbnail, a checkbox and the composite's name. Checking a tile
     * turns its background blue and adds its storage key to selectedIds; unchecking restores the
     * default background and removes the key.
     */
    private class ImageSelectPanel extends JPanel implements MouseListener, ItemListener {
        private JCheckBox checkBox = new JCheckBox();
        private ImageData composite = null;
        /**
         * Side length of the square thumbnail cell, 10 pixels larger than the thumbnail size.
         */
        private int size = SystemPreferences.getThumbSize() + 10;
        /**
         * Default panel background, restored when a tile is unchecked.
         */
        private final Color baseColor = new JPanel().getBackground();

        public ImageSelectPanel(ImageData image, boolean selected) {
            composite = image;
            double width = (double) size;
            // Shadows the size field. The columns are the thumbnail cell, a 5-pixel gap and a
            // 20-pixel checkbox column; the second row, 22 pixels high, holds the name.
            double[][] size = new double[][]{
                    {width, 5, 20}, {width, 22}};
            setLayout(new TableLayout(size));


            if (selected) {
                checkBox.setSelected(true);
                setBackground(Color.blue);
            }

            add(checkBox, "2, 0");
            setBorder(new LineBorder(Color.darkGray, 1, true));
            addMouseListener(this);
            checkBox.addItemListener(this);


            // Title label below the thumbnail
            JPanel labelPanel = new JPanel();
            double[][] labelSize = new double[][]{
                    {TableLayout.FILL}, {TableLayout.FILL}
            };
            labelPanel.setLayout(new TableLayout(labelSize));
            labelPanel.add(new JLabel(image.getName3(), SwingConstants.CENTER),
                    "0, 0");

            // The name label spans all three columns of the bottom row.
            add(labelPanel, "0, 1, 2, 1");


        }

        public boolean isChecked() {
            return checkBox.isSelected();
        }

        /**
         * Draws the thumbnail centred in the square cell after the children are painted. For
         * example, a cell of 110 and a 100x75 thumbnail give dx=55-50=5 and dy=55-37=18.
         */
        @Override
		public void paint(Graphics g) {
            super.paint(g);

            int dx = (size / 2) - (composite.getThumbnail().getWidth() / 2);
            int dy = (size / 2) - (composite.getThumbnail().getHeight() / 2);

            g.drawImage(composite.getThumbnail(), dx, dy, null);
        }

        public ImageData getComposite() {
            return composite;
        }

        public void mousePressed(MouseEvent e) {
        }

        public void mouseReleased(MouseEvent e) {
        }

        public void mouseEntered(MouseEvent e) {
        }

        public void mouseExited(MouseEvent e) {
        }

        /**
         * A click anywhere on the tile toggles the checkbox. setSelected also fires
         * itemStateChanged, which repeats the same update; the contains check keeps the key from
         * being added twice.
         */
        public void mouseClicked(MouseEvent e) {
            checkBox.setSelected(!checkBox.isSelected());
            if (checkBox.isSelected()) {
                setBackground(Color.blue);
                if (!selectedIds.contains(getComposite().getStorageKey())) {
                    self.selectedIds.add(getComposite().getStorageKey());
                }
            } else {
                setBackground(baseColor);
                self.selectedIds.remove(getComposite().getStorageKey());
            }
        }

        /**
         * Handles clicks made directly on the checkbox, as well as state changes caused by
         * mouseClicked.
         */
        public void itemStateChanged(ItemEvent e) {
            if (checkBox.equals(e.getSource())) {
                if (checkBox.isSelected()) {
                    setBackground(Color.blue);
                    if (!selectedIds.contains(getComposite().getStorageKey())) {
                        self.selectedIds.add(getComposite().getStorageKey());
                    }
                } else {
                    setBackground(baseColor);
                    self.selectedIds.remove(getComposite().getStorageKey());
                }
            }
        }
    }


    /**
     * Supplies the text for the cancel confirmation shown by ImageLocator. Its constants are
     * compared with locator.getChoice() in ensureImagesLocated.
     */
    private class LocateImageText implements ImageLocator.CancelDialogText {
        public static final int CONTINUE_OPTION = 0;
        public static final int CANCEL_OPTION = 1;

        public String getTitle() {
            return "Cancel Renaming?";
        }

        public String getMessage() {
            return "Are you sure you want to cancel?\n" +                     "By cancelling, the High-Res Original image\n" +                     "file will not be located. As a result, the\n" +                     "process of saving this composite to a PSD\n" +                     "file will be cancelled.";
        }

        public String[] getOptions() {
            // The option order matches the constants: index 0 continues locating the file, index 1
            // cancels.
            return new String[]{"Continue locating file", "Cancel"};
        }

        public int getDefaultOption() {
            return CONTINUE_OPTION;
        }

        public int getCancelOption() {
            return CONTINUE_OPTION;
        }
    }
}
