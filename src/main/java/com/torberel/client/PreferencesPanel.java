/*
 * Builds and runs the modal preferences dialog: a tree of settings pages on the left, the selected
 * page on the right, and Cancel and Save & Close buttons below. Every page is created up front in
 * buildTree as a tree node's user object, so the tree shows each page's toString, and selecting a
 * row swaps that page into view. Most page controls write into SystemPreferences as soon as they
 * change, and some also raise change flags on the outer panel; the proxy size, quality, slideshow
 * and memory spinners are read only when saving. Cancel calls the stores' reload methods. Save &
 * Close applies the spinners, saves each store, rewrites the memory or look entries in the lax
 * file, and rebuilds the main window parts the flags point to. The constructor opens the dialog
 * itself and, because the dialog is modal, returns only after it closes.
 */
package com.torberel.client;

import com.torberel.client.network.VolumePathEntry;
import com.torberel.client.projectionsales.ProjectionSalesPreferences;
import com.torberel.ui.FileChooser;
import com.torberel.ui.spinner.SpinnerPanel;
import com.torberel.ui.spinner.NumberSpinnerModel;
import com.torberel.ui.spinner.ListSpinnerModel;
import com.torberel.ui.IconTextButton;
import com.torberel.utils.MonthNames;
import com.torberel.utils.PrintSize;
import com.torberel.utils.FileUtils;
import com.torberel.utils.ResourceLoader;
import com.torberel.utils.ImageData;
import com.torberel.utils.FileExtensionFilter;
import com.torberel.utils.SwingUtils;
import com.torberel.utils.ImageUtils;
import com.torberel.utils.SystemPreferences;

import java.awt.AWTException;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.GridLayout;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.UnsupportedAudioFileException;
import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.DefaultListModel;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JColorChooser;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JSlider;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.JTree;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;
import javax.swing.border.Border;
import javax.swing.border.EtchedBorder;
import javax.swing.border.TitledBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeSelectionModel;

import info.clearthought.layout.TableLayout;

/**
 * Serves as the dialog's whole content pane, laid out as a table with a 200-pixel tree column, a
 * filling page column and a 30-pixel button row under them. The page classes are non-static inner
 * classes, so they can set the outer spinner fields and change flags and can reach dialog and
 * mainWindow.
 */
class PreferencesPanel
    extends JPanel
{
    /**
     * Stops the network help dialog from being opened twice. showNetworkHelp sets it just before
     * showing the dialog, and only that dialog's OK button clears it.
     */
    boolean networkInfoShown = false;

    private JTree optionsTree = null;

    private ImageMain mainWindow = null;
    /**
     * The modal dialog made by showDialog. It is the parent for several message boxes and color
     * choosers and carries the wait cursor while saving; both cancel and saveAndClose dispose it.
     */
    private JDialog dialog = null;

    /**
     * The page now shown in cell 3,1, kept so that showPage can remove it before adding the next
     * one. It is null until the first row is selected.
     */
    private JComponent currentPage = null;

    /**
     * The table shared with SystemPreferences. loadLaxSettings puts "look" and "memory" into it,
     * the system page seeds its spinner from "memory", and applySettings compares the spinner
     * against it to decide whether memory changed.
     */
    private Hashtable settings = null;
    /**
     * Values still to be written into the lax file by writeLaxSettings, which looks for the keys
     * "memory" and "look". applySettings is what puts "memory" here.
     */
    private Hashtable pendingSettings = new Hashtable();

    /**
     * Set by ImagesPrefs (proxy size and quality), SlideShowPrefs (slideshow) and
     * SystemPreferencesPanel (memory) while buildTree constructs them. applySettings reads them at
     * save time. memorySpinner stays null when the system page is not part of the tree, which is
     * why it is the only one null-checked.
     */
    private SpinnerPanel proxySizeSpinner = null;
    private SpinnerPanel qualitySpinner = null;
    private SpinnerPanel memorySpinner = null;
    private SpinnerPanel slideshowSpinner = null;

    // settings indications 
    // these indicate if settings in the panel have been changed.
    private boolean lightTableRefresh = false;
    /**
     * Cleared by saveAndClose once the light table images have been pushed again.
     */
    private boolean imagesChanged = false;
    /**
     * Limits the group-view explanation on the Edit / Order page to one showing per dialog; it is
     * set after the first click on that radio button.
     */
    private boolean groupWarningShown = false;
    /**
     * Raised by either ordering radio button; it makes saveAndClose rebuild the invoicing panel's
     * tool bar.
     */
    private boolean previewRefresh = false;

    /**
     * Created in the constructor rather than in buildTree, because saveAndClose calls its save
     * method even when its page is not in the tree.
     */
    private PhotoOnePrefs photoOnePrefs = null;

    /**
     * Shared by buildTree, revertPreferences and saveAndClose. When isProductionStudio is set,
     * this means the same page instances are shown, reset and saved.
     */
    private TDRulerPrefs rulerPrefs = null;
    private TDSavePrefs savePrefs = null;
    private TDPhotoshopPrefs photoshopPrefs = null;

    /**
     * The lax values are loaded into the shared table before any page is built, because the system
     * page reads "memory" while it is being constructed. The four long-lived pages come next,
     * since buildTree adds those exact instances. Selecting row 0 fires the tree listener and
     * shows the first page. showDialog is called last and blocks until the dialog is disposed.
     */
    public PreferencesPanel(ImageMain mainWindow)
    {
        this.mainWindow = mainWindow;

        this.settings = SystemPreferences.getSettingsTable();
        this.loadLaxSettings();

        photoOnePrefs = new PhotoOnePrefs();

        rulerPrefs = new TDRulerPrefs();
        photoshopPrefs = new TDPhotoshopPrefs();
        savePrefs = new TDSavePrefs();

        // Columns are 5-pixel margins around a 200-pixel tree column and a filling page column;
        // rows are a filling content row over a 30-pixel button row. The tree goes to 1,1, pages
        // to 3,1, and the buttons span 1,2 to 3,2.
        double[][] size = {{5, 200, 5, TableLayout.FILL, 5}, {5, TableLayout.FILL, 30, 5}};
        this.setLayout(new TableLayout(size));

        buildTree();
        // With the root hidden, row 0 is the first page node. Selecting it goes through the
        // selection listener, so the dialog opens on that page rather than on an empty cell.
        optionsTree.setSelectionPath(optionsTree.getPathForRow(0));

        buildButtonPanel();

        // Must come last: the modal dialog blocks here until cancel or saveAndClose disposes it,
        // so everything the pages need has to be built already.
        this.showDialog();
    }

    /**
     * Fills the quality spinner with 51 QualityPercentage steps starting at 0.50 and rising by
     * 0.01, so entry i holds about 0.50 + i / 100. ImagesPrefs relies on this mapping to find the
     * stored quality: 0.75 maps to index 75 - 50 = 25.
     */
    private ListSpinnerModel buildQualityModel()
    {
        Object[] values = new Object[51];
        int i = 0;
        for (double qual = .5; qual < 1.01; qual += .01)
        {
            values[i] = new QualityPercentage(qual);
            i++;
        }
        return new ListSpinnerModel(values);
    }

    /**
     * Wraps this panel in a fixed 680 x 490 modal dialog owned by the main window and places it
     * near the main window's centre. The offsets 300 and 225 are subtracted from that centre
     * point, so for a main window at 0,0 sized 1000 x 800, the dialog's corner lands at 200,175.
     */
    private void showDialog()
    {
        dialog = new JDialog(mainWindow, "Preferences", true);
        dialog.getContentPane().setLayout(new GridLayout());
        dialog.getContentPane().add(this);
        dialog.setSize(680, 490);
        dialog.setResizable(false);

        Rectangle mainRec = mainWindow.getBounds();

        dialog.addWindowListener(new WindowAdapter()
        {
            public void windowClosing(WindowEvent e)
            {
                cancel();
            }
        });
        // Because the default close does nothing, the windowClosing listener above is the only
        // reaction to the title-bar close box, so closing the window behaves exactly like pressing
        // Cancel.
        dialog.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);


        dialog.setLocation((int) (mainRec.getX() +
                                  mainRec.getWidth() / 2 - 300),
                           (int) (mainRec.getY() +
                                  mainRec.getHeight() / 2 - 225));

        // The dialog is modal, so this call does not return until it is disposed, and the
        // constructor waits with it.
        dialog.setVisible(true);
    }

    /**
     * Creates every page up front and hangs each one, as user object, on its own leaf under a
     * hidden root. JTree draws each node through its user object's toString, which is why every
     * page overrides that method. Which pages appear depends on the platform, web start, the
     * edition flags and the lab id, and the order of the add calls is the order in the tree.
     */
    private void buildTree()
    {
        DefaultMutableTreeNode root = new DefaultMutableTreeNode("top");
        DefaultMutableTreeNode currentNode = null;

        // The memory page is added only when not on macOS and when running under web start.
        // Otherwise no memory spinner exists and applySettings skips the memory step.
        if (!SystemPreferences.isMacOs)
        {
            if (SystemPreferences.isWebStart())
            {
                root.add(new DefaultMutableTreeNode(new SystemPreferencesPanel()));
            }
        }

        root.add(new DefaultMutableTreeNode(new ImagesPrefs()));
        if (!ImageMain.isProductionStudio)
        {
            root.add(new DefaultMutableTreeNode(new ImageEditorPrefs()));
        }

        root.add(new DefaultMutableTreeNode(new LightTablePrefs()));

        root.add(new DefaultMutableTreeNode(new GroupPrefs()));

        root.add(new DefaultMutableTreeNode(new SlideShowPrefs()));
        root.add(new DefaultMutableTreeNode(new CompareImagesPrefs()));

        if (!ImageMain.isProductionStudio)
        {
            root.add(new DefaultMutableTreeNode(new OrderingPrefs()));
        }

        root.add(new DefaultMutableTreeNode(new NetworkPrefs(mainWindow)));

        if (ImageMain.isThirdEdition)
        {
            root.add(new DefaultMutableTreeNode(new ProjectionPrefs()));
        }

        // The integration page is left out when isProductionStudio is set or on macOS. The
        // photoOnePrefs instance is still built, and saveAndClose still calls its save.
        if (ImageMain.isProductionStudio || SystemPreferences.isMacOs)
        {}
        else
        {
            root.add(new DefaultMutableTreeNode(photoOnePrefs));
        }

        // These three page instances exist in every mode, but they are shown, reloaded and saved
        // only when isProductionStudio is set.
        if (ImageMain.isProductionStudio)
        {
            root.add(new DefaultMutableTreeNode(rulerPrefs));
            root.add(new DefaultMutableTreeNode(savePrefs));
            root.add(new DefaultMutableTreeNode(photoshopPrefs));
        }

        if ("6".equals(mainWindow.getLab().getLabId()))
        {
            root.add(new DefaultMutableTreeNode(new OtherPrefs()));
        }

        optionsTree = new JTree(root);
        // Hiding the "top" root makes the pages the visible top-level rows, and single selection
        // means only one page is shown at a time.
        optionsTree.setRootVisible(false);
        optionsTree.getSelectionModel().setSelectionMode(
            TreeSelectionModel.SINGLE_TREE_SELECTION);

        optionsTree.addTreeSelectionListener(new TreeSelectionListener()
        {
            public void valueChanged(TreeSelectionEvent e)
            {
                // Clearing the selection yields null here, which leaves the current page in place.
                DefaultMutableTreeNode node = (DefaultMutableTreeNode)
                    optionsTree.getLastSelectedPathComponent();

                if (node == null)
                {
                    return;
                }

                // A node with children would be collapsed and re-expanded instead of shown. Every
                // node built above is a leaf holding a page, so each selection reaches showPage.
                if (!node.isLeaf())
                {
                    optionsTree.collapsePath(optionsTree.getSelectionPath());
                    optionsTree.expandPath(e.getPath());
                }
                else
                {
                    showPage((JComponent)node.getUserObject());
                }
            }
        });

        this.add(new JScrollPane(optionsTree), "1,1");
    }

    /**
     * Right-aligns the two buttons: a filling spacer, an 85-pixel Cancel, a 5-pixel gap, then Save
     * & Close at 110 pixels, widened to 130 on macOS.
     */
    private void buildButtonPanel()
    {
        double mainWidth = 110;
        if (SystemPreferences.isMacOs)
        {
            mainWidth = 130;
        }

        double[][] size = {{TableLayout.FILL, 85, 5, mainWidth}, {TableLayout.FILL}};

        JPanel buttonPanel = new JPanel(new TableLayout(size));

        // Cancel and the window's close box both end in cancel().
        JButton cancel = new JButton("Cancel");
        cancel.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                cancel();
            }
        });
        buttonPanel.add(cancel, "1,0");

        JButton save = new JButton("Save & Close");
        save.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                saveAndClose();
            }
        });
        buttonPanel.add(save, "3,0");

        this.add(buttonPanel, "1,2,3,2");
    }

    /**
     * Swaps the page in cell 3,1. The layout is recomputed only after validate, and repaint clears
     * what the previous page drew; without these two calls the old page could stay on screen after
     * a new selection.
     */
    private void showPage(JComponent comp)
    {
        if (currentPage != null)
        {
            this.remove(currentPage);
        }

        this.add(comp, "3,1");
        currentPage = comp;

        this.validate();
        this.repaint();
    }

    /**
     * Reverts before disposing, so the stores are reloaded before the blocked showDialog call
     * returns.
     */
    private void cancel()
    {
        revertPreferences();
        dialog.dispose();
    }

    /**
     * Page controls write into SystemPreferences as they change, so cancelling relies on asking
     * each store to reload: SystemPreferences, ProjectionSalesPreferences and the PhotoOnePrefs
     * store class. The three isProductionStudio pages are refreshed after SystemPreferences
     * reloads, because their load methods read from it.
     */
    private void revertPreferences()
    {
        dialog.setCursor(new Cursor(Cursor.WAIT_CURSOR));

        SystemPreferences.reloadSettings();
        ProjectionSalesPreferences.reloadPreferences();

        // Fully qualified because the inner page class has the same simple name; written plainly,
        // the name would resolve to the inner panel.
        com.torberel.client.PhotoOnePrefs.reload();

        if (ImageMain.isProductionStudio)
        {
            rulerPrefs.reload();
            savePrefs.loadSettings();
            photoshopPrefs.reload();
        }
    }

    /**
     * Saves in dependency order. Spinner values go into SystemPreferences first; then the
     * integration page may stop the save; then the isProductionStudio pages write into
     * SystemPreferences before it is saved. After the stores, the lax file is rewritten and the
     * main window parts named by the change flags are rebuilt. The dialog is disposed last.
     */
    private void saveAndClose()
    {
        dialog.setCursor(new Cursor(Cursor.WAIT_CURSOR));
        applySettings(true);
        // False means the integration page has shown a warning about its install folder. Returning
        // here keeps the dialog open so the user can correct the folder, and nothing after this
        // point is saved or refreshed.
        if (!photoOnePrefs.save())
        {
            return;
        }

        // These saveSettings calls write into SystemPreferences, so they must run before
        // SystemPreferences.saveSettings below for their values to be included.
        if (ImageMain.isProductionStudio)
        {
            rulerPrefs.saveSettings();
            savePrefs.saveSettings();
            photoshopPrefs.saveSettings();
        }

        // The light table color buttons store their colors as soon as they are picked. These calls
        // pick the colors up and redraw the table, whether or not any color changed.
        mainWindow.getLightTablePanel().updateColors();
        mainWindow.getLightTablePanel().getLightTable().refresh();
        SystemPreferences.saveSettings();
        ProjectionSalesPreferences.save();

        // Runs after the stores are saved; it returns at once unless a memory or look value is
        // pending.
        writeLaxSettings();
        // Set by the Light Table name and tool tip checkboxes. Pushing the current group's images
        // to the light table again makes it redraw with the new settings.
        if (imagesChanged)
        {
            ArrayList imageList =
                mainWindow.getLightTablePanel().updateView();
            mainWindow.getLightTablePanel().refreshImages(imageList);
            imagesChanged = false;
        }

        // Raised by the Edit / Order page's old-style crop box and price list box. The edit
        // panel's crop panel and order columns depend on those settings, so they are rebuilt and
        // the panel is laid out again.
        if (lightTableRefresh)
        {
            mainWindow.getEditPanel().buildCropPanel();
            mainWindow.getEditPanel().refreshOrderColumns();
            mainWindow.getEditPanel().updateView();
            mainWindow.getEditPanel().invalidate();
            mainWindow.getEditPanel().validate();
            mainWindow.getEditPanel().repaint();

            lightTableRefresh = false;
        }

        if (previewRefresh)
        {
            mainWindow.getInvoicingPanel().buildToolBar();
        }

        dialog.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
        dialog.dispose();
    }

    /**
     * Moves the spinner values into their stores. Each value is compared with the stored one first
     * and written only when it differs and setValue is true; saveAndClose passes true. Memory
     * works differently: it is not written to SystemPreferences but queued in pendingSettings for
     * the lax file, and setValue only decides whether the restart warning is shown.
     */
    private void applySettings(boolean setValue)
    {
        // Runs only when the lax file supplied a memory value and the system page, which creates
        // memorySpinner, is in the tree.
        if (settings.get("memory") != null)
        {
            if (this.memorySpinner != null)
            {
                int property = Integer.parseInt((String)settings.get("memory"));

                int newValue = ( (NumberSpinnerModel) memorySpinner.getModel()).
                    currentNumber().intValue();
                // Values above 1256 are clamped before the comparison, so a spinner at 1300
                // against a stored 1256 counts as unchanged.
                newValue = newValue > 1256 ? 1256 : newValue; //fix to bring max to 1256
                if (property != newValue)
                {
                    //value here must be a 
                    // number between 64 and 1256
                    //default is 64...
                    int proposedValue = 64;
                    try
                    {
                        // syncValue is turned into text, read as a double and truncated, so
                        // "512.0" gives 512. If parsing fails, an error message is queued and the
                        // default of 64 is used instead.
                        proposedValue = (int)Double.parseDouble(memorySpinner.
                            syncValue().toString());
                    }
                    catch (Exception e)
                    {
                        SwingUtils.showMessageLater(this, "error " + e,
                                                    "error",
                                                    JOptionPane.ERROR_MESSAGE);
                    }

                    proposedValue = proposedValue > 1256 ? 1256 : proposedValue; //fix to to bring max to 1256
                    // Queued as text so that writeLaxSettings can put it straight after -Xmx.
                    pendingSettings.put("memory", String.valueOf(proposedValue));

                    String msg =
                        "<html><b>PLEASE NOTE:</b> You must restart " +
                        ImageMain.appName + " before the new "
                        + "<p>memory settings will take place.";

                    // The restart notice goes to the main window and is queued on the event
                    // thread, so it appears after the current click has been handled.
                    if (setValue)
                    {
                        SwingUtils.showMessageLater(
                            mainWindow, msg,
                            "Restart " + ImageMain.appName,
                            JOptionPane.WARNING_MESSAGE);
                    }
                }
            }
        }

        // Quality values come from repeated 0.01 steps and are not exact, so a difference of up to
        // 0.001 counts as the same setting; 0.7500000001 against 0.75 stores nothing.
        double newQuality = ((QualityPercentage)qualitySpinner.syncValue()).quality;
        if (
            Math.abs
            (newQuality - SystemPreferences.
             getLowResResolution()) >
            0.001)
        {
            if (setValue)
            {
                SystemPreferences.setLowResResolution(newQuality);
            }
        }

        // The comparison uses the model's current number. The stored value is taken from
        // syncValue's text cut at the decimal point, so "800.0" becomes 800; the text needs a "."
        // for this cut.
        int newProxySize = SystemPreferences.getLowResSize();
        if ( ( (NumberSpinnerModel)proxySizeSpinner.getModel()).currentNumber().
            intValue() !=
            newProxySize)
        {
            if (setValue)
            {
                String temp = String.valueOf(proxySizeSpinner.syncValue());
                temp = temp.substring(0, temp.indexOf("."));
                SystemPreferences.setLowResSize(new Integer(temp));
            }
        }

        // Same pattern for the slideshow seconds: compare the model's number with the stored time
        // and, if they differ, store the integer part of syncValue's text, such as 7 from "7.0".
        int slideShowTime = SystemPreferences.getSlideShowTime();
        if ( ( (NumberSpinnerModel)slideshowSpinner.getModel()).currentNumber().
            intValue()
            != slideShowTime)
        {
            if (setValue)
            {
                String temp = String.valueOf(slideshowSpinner.syncValue());
                temp = temp.substring(0, temp.indexOf("."));
                SystemPreferences.setSlideShowTime(Integer.parseInt(temp));
            }
        }
    }

    /**
     * Rewrites the lax file with the pending memory and look values. Each line is copied into a
     * .tmp file; the value after look= is changed on the command-line-args line and the value
     * after -Xmx on the java-option line. The original is then replaced in steps: a .tmp2 backup
     * is made and checked by length, the original is deleted, and the .tmp file is copied over it.
     * If the new file's length does not match, the backup is copied back.
     */
    private void writeLaxSettings()
    {
        boolean mem = pendingSettings.get("memory") != null;
        boolean look = pendingSettings.get("look") != null;

        if (!mem && !look)
        {
            return;
        }

        // If no lax file is known there is nowhere to write, and the pending values are dropped.
        File laxFile = SystemPreferences.getLaxFile();
        if (laxFile == null)
        {
            return;
        }
        File tmpFile = new File(laxFile.getAbsolutePath() + ".tmp");
        String line = "";
        String command = "lax.command.line.args";
        String option = "lax.nl.java.option.additional";
        int index = -1;

        // Every line, changed or not, is written back with the platform's line separator.
        String newLine = System.getProperty("line.separator");

        try
        {
            InputStreamReader contents = new FileReader(laxFile);
            BufferedReader br = new BufferedReader(contents);

            OutputStreamWriter outStream = new FileWriter(tmpFile);
            BufferedWriter bw = new BufferedWriter(outStream);

            line = br.readLine();
            while (line != null)
            {
                String next = line;

                // The command key is tested first, so a line holding both keys gets only the look
                // change.
                if (line.indexOf(command) != -1 && look)
                {
                    // write the look
                    index = line.indexOf("look=");
                    if (index != -1)
                    {
                        String before = line.substring(0, index);
                        before += "look=" + (String)pendingSettings.get("look");

                        String after = line.substring(index + 2);
                        next = before + after;
                    }
                }
                else if (line.indexOf(option) != -1 && mem)
                {
                    // write the maxMemory
                    index = line.indexOf("-Xmx");
                    if (index != -1)
                    {
                        String after = line.substring(index + 1);

                        String before = line.substring(0, index);
                        before += "-Xmx" +
                            (String)pendingSettings.get("memory");

                        next = before + after.substring(after.indexOf("M"));
                    }
                }

                next += newLine;
                bw.write(next);
                line = br.readLine();
            }

            contents.close();
            br.close();

            outStream.flush();
            bw.flush();

            outStream.close();
            bw.close();

            // double check that things are okay...
            File tmpFile2 = new File(laxFile.getAbsolutePath() + ".tmp2");
            FileUtils.copyFile(laxFile, tmpFile2);
            if (laxFile.length() == tmpFile2.length())
            {
                // replace file.
                if (laxFile.delete())
                {
                    FileUtils.copyFile(tmpFile, laxFile);
                    if (tmpFile.length() == laxFile.length())
                    {
                        tmpFile.delete();
                        tmpFile2.delete();
                    }
                    else
                    {
                        // something went very wrong,
                        // put the backup copy back into place.
                    	FileUtils.copyFile(tmpFile2, laxFile);
                        // If even the restored file differs in length from the backup, .tmp2 is
                        // left on disk and the message tells the user its path and the path to
                        // copy it to.
                        if (tmpFile2.length() != laxFile.length())
                        {
                            final File fileCpy = tmpFile2;
                            final File lax = laxFile;
                            // The paths are copied into final locals so the anonymous Runnable can
                            // use them. The message is queued on the event thread, so saveAndClose
                            // can finish and close the dialog first.
                            SwingUtilities.invokeLater(new Runnable()
                            {
                                public void run()
                                {
                                    String err =
                                        "<html>There was an error saving the changes to Digital Studio! "
                                        + "<p>There is a chance that when you close the program, it will not start "
                                        + "<p>again. If this is the case, please rest assured that none of your projects "
                                        + "<p>information will be lost, but you will have to reinstall Digital Studio. "
                                        + "<p>Please try to copy the file "
                                        + "<p>" + fileCpy.getAbsolutePath() +
                                        "<p> And rename it to: "
                                        + "<p>" + lax.getAbsolutePath() +
                                        "<p> and then notify Acme Photo of this problem!"
                                        ;

                                    JOptionPane.showMessageDialog(ImageMain.
                                        instance,
                                        err,
                                        "ERROR: CORRUPTED FILE",
                                        JOptionPane.ERROR_MESSAGE);
                                }
                            });
                        }
                    }
                }
                else
                {
                    //could not remove the file
                    tmpFile2.delete();

                    // The original could not be deleted, so it is still in place; the backup copy
                    // is removed and the user is told to try again.
                    SwingUtilities.invokeLater(new Runnable()
                    {
                        public void run()
                        {
                            String err =
                                "<html>The changes to the program memory, or program look "
                                + "<p>could not be saved! Please try again, and if this problem persists "
                                + "<p>please report it to Acme Photo."
                                ;

                            JOptionPane.showMessageDialog(ImageMain.instance,
                                err, "Could not save",
                                JOptionPane.WARNING_MESSAGE);
                        }
                    });
                }
            }
            else
            {
                // corrupted file copy...
                tmpFile.delete();
                // The backup copy failed its length check, so the original is never touched; both
                // helper files are deleted and no message is shown.
                tmpFile2.delete();
            }
        }
        catch (IOException e)
        {
            // Read or write errors are only logged, and saveAndClose still goes on to close the
            // dialog.
            System.err.println(" Could not write file ");
        }
    }

    /**
     * Reads the current look and memory values from the lax file into the shared settings table.
     * On the command-line-args line, the single character after "look=" is stored as "look". On
     * the java-option line, the digits between "-Xmx" and the next "M" are stored as "memory". A
     * missing file, or lines without these markers, leave the keys unset.
     */
    private void loadLaxSettings()
    {
        File laxFile = SystemPreferences.getLaxFile();
        if (laxFile == null)
        {
            return;
        }
        if (!laxFile.exists())
        {
            return;
        }

        String line = "";
        String command = "lax.command.line.args";
        String option = "lax.nl.java.option.additional";
        int index = -1;

        try
        {
            InputStreamReader contents = new FileReader(laxFile);
            BufferedReader br = new BufferedReader(contents);

            // read command arguments
            line = br.readLine();
            while (line != null)
            {
                if (line.indexOf(command) != -1)
                {
                    index = line.indexOf("look=");
                    if (index != -1)
                    {
                        // Only one character is taken, so "look=3" stores "3".
                        String look = line.substring(index + 5, index + 6);
                        this.settings.put("look", look);
                    }
                }
                if (line.indexOf(option) != -1)
                {
                    index = line.indexOf("-Xmx");
                    if (index != -1)
                    {
                        // For "-Xmx512M -Dx", index + 4 starts at "512M -Dx", and cutting at the
                        // first "M" leaves "512".
                        String memory = line.substring(index + 4);
                        memory = memory.substring(0, memory.indexOf("M"));
                        this.settings.put("memory", memory);
                    }
                }

                line = br.readLine();
            }

            br.close();
            contents.close();
        }
        catch (IOException ioe)
        {
            System.err.println(" could not read lax file " + ioe);
        }
    }

    /**
     * Opens a non-modal help dialog about network setup, placed relative to the given owner. The
     * networkInfoShown flag makes repeated Help clicks do nothing while the dialog is open; OK
     * clears the flag and disposes the dialog.
     */
    void showNetworkHelp(JDialog owner)
    {
        if (this.networkInfoShown)
        {
            return;
        }

    String temp = "<html><p><b>To setup networking please:</b></p>" ;
    temp += "<p><b>1) Setup sharing on the remote computer:</b></p>" ;
    temp += "<p>&nbsp;&nbsp;&nbsp;&nbsp;<b>MACs</b>: Setup sharing through System Preferences -> Sharing</p>" ;
    temp += "<p>&nbsp;&nbsp;&nbsp;&nbsp;<b>PCs</b>: Share the 'Acme Photo' folder located in your User Home directory.\n";
    temp += "<p></p>" ;
    temp += "<p><b>2) Add remote location</b></p>" ;
    temp += "<p> &nbsp;&nbsp;&nbsp;&nbsp;'Add Remote Location' - navigate to remote computer and select share from step 1</p>";
    temp += "<p></p>";
    temp += "<p><b>3) Macintosh Only</b></p>" ;
    temp += "<p>&nbsp;&nbsp;&nbsp;&nbsp;Enter the Name or IP address of remote computer.</p>";
    temp += "<p></p>" ;
    temp += "<p><i>Save and close system preferences. You should now see remote projects when opening project.</i></p></html>" ;

    // Non-modal, so the preferences dialog behind it can still be used while the steps are read.
    final JDialog jdialog = new JDialog(owner,
                                  "Info: Network Configuration",
                                  false);
    JPanel pan = new JPanel();
    double[][] size={{5,TableLayout.FILL,5},
                   {5,TableLayout.FILL,5,TableLayout.PREFERRED,5}};
    pan.setLayout(new TableLayout(size));
    pan.add(new JLabel(temp), "1,1");

    JButton button = new JButton("OK");
    button.addActionListener(new ActionListener()
    {
        public void actionPerformed(ActionEvent e)
        {
            PreferencesPanel.this.networkInfoShown = false;
            jdialog.dispose();
        }
    });
    pan.add(button, "1,3");
    jdialog.setResizable(false);
    jdialog.getContentPane().add(pan);
    jdialog.setLocationRelativeTo(owner);

    jdialog.setSize(500, 240);
    networkInfoShown = true;
    jdialog.setVisible(true);
}

/**
 * Image page: proxy image size, proxy quality, scaling quality, rotation on import and resolution
 * warnings. The radio buttons and checkboxes write into SystemPreferences when clicked. The proxy
 * size and quality spinners are only handed to the outer panel, whose applySettings stores them at
 * save time.
 */
private class ImagesPrefs
    extends JPanel
{
    public JScrollPane scrollPane = null;

    public ImagesPrefs()
    {
        buildControls();
    }

    private void buildControls()
    {
        // On macOS, or when isJava13 is set, the label column is wider and the info row taller.
        double firstSize = 150;
        double secondSize = 55;
        double secondLine = 102;

        if (SystemPreferences.isMacOs || SystemPreferences.isJava13)
        {
            firstSize = 184;
            secondSize = 65;
            secondLine = 105;
        }

        // Zero-height rows take no space but still count as row indices, so the controls added at
        // rows 9, 10, 14 and 18 sit just below their headings.
        double[][] size = {
            {5, firstSize, secondSize, 20, 5, 85, 45, 10, 35, 5},
            {5, secondLine, 35, 0, 15, 0, 0, 15, 0, 24, 24, 15, 15, 0, 35, 15,
            24, 0, 24, 24, 24, 15, 24, 24, 35, 5}
        };
        this.setLayout(new TableLayout(size));
        this.setBorder(new TitledBorder(new EtchedBorder(),
                                        "Image Preferences"));

        String info = "<html><b>Low-Res Proxy Images</b>" +
            "<p> Images displayed in the Edit/Order screen are low resolution" +
            " copies of your high resolution images. You can modify the size" +
            " of the low resolution images by changing the value below." +
            " <b>PLEASE NOTE: changes will not take place until you add" +
            " more images.</b>";

        this.add(new JLabel(info), "1,1,8,1");

        this.add(new JLabel(
            "<html>Low-Res Proxy Image Size" +
            "<br>(pixels on longest side)"),
                 "1,2,r,c");
        NumberSpinnerModel hm = new NumberSpinnerModel(600, 400, 1200, 10);

        PreferencesPanel.this.proxySizeSpinner = new SpinnerPanel(hm);

        // The model's start value is replaced by the stored proxy size, so the spinner opens on
        // the current setting.
        PreferencesPanel.this.proxySizeSpinner.
            displayValue(new Integer(SystemPreferences.getLowResSize()));
        this.add(PreferencesPanel.this.proxySizeSpinner, "2,2,3,2");

        ListSpinnerModel qualModel = buildQualityModel();
        ArrayList list = new ArrayList(qualModel.getList());
        // Maps the stored quality to its list position: 0.75 becomes 75 - 50 = 25. The stored
        // value must lie between 0.50 and 1.00 for the index to fall inside the 51 entries.
        int index = (int) (SystemPreferences.getLowResResolution() * 100 - 50);
        PreferencesPanel.this.qualitySpinner = new SpinnerPanel(qualModel);
        PreferencesPanel.this.qualitySpinner.displayValue(list.get(index));

        this.add(new JLabel(
            "<html><b>Low-Res Proxy Image Display Quality"), "1,7,8,7");

        // Clicking Normal stores true for fast scaling. The other button stores the opposite of
        // its own state, so either click leaves the flag matching the selected button.
        JRadioButton normal = new JRadioButton("Normal quality (faster)");
        normal.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                SystemPreferences.setFastScaling(normal.isSelected());
            }
        });
        this.add(normal, "1,9,8,9");

        String labelText = "Super high quality " +
            "(very slow when adding images)";
        if (SystemPreferences.isMacOs)
        {
            labelText = "Super high quality (slow when adding images)";
        }

        final JRadioButton superHigh = new JRadioButton(labelText);
        superHigh.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                SystemPreferences.setFastScaling(!superHigh.isSelected());
            }
        });
        this.add(superHigh, "1,10,8,10");

        // The group makes the two buttons exclusive. The initial selection is set after the
        // listeners are attached, but setSelected fires no action event, so loading does not write
        // the value back.
        ButtonGroup quality = new ButtonGroup();
        quality.add(normal);
        quality.add(superHigh);

        if (SystemPreferences.getFastScaling())
        {
            normal.setSelected(true);
        }
        else
        {
            superHigh.setSelected(true);
        }

        this.add(new JLabel("<html><b>Image Import"), "1,12,8,12");
        final JCheckBox rotateOnImport =
            new JCheckBox("<html>Rotate images based on Exif-Data rotation." +
                          "<p><b>Note:</b> This will <i>not</i> rotate your original " +
                          "High-Res Image");
        rotateOnImport.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                SystemPreferences.setRotateOnImport(rotateOnImport.isSelected());
            }
        });
        this.add(rotateOnImport, "1,14,8,14");
        // Set after the listener is attached; setSelected fires no action event, so this only
        // reflects the stored value.
        rotateOnImport.setSelected(SystemPreferences.getRotateOnImport());

        this.add(new JLabel("<html><b>Resolution Warnings"), "1,16,8,16");
        final JCheckBox checkRes =
            new JCheckBox("<html>Show resolution warnings");
        checkRes.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                SystemPreferences.setCheckRes(
                    checkRes.isSelected());
            }
        });
        this.add(checkRes, "1,18,8,18");
        checkRes.setSelected(SystemPreferences.getCheckRes());
        // A scroll pane around this page, labelled the same as the page.
        scrollPane = new JScrollPane(this)
        {
            public String toString()
            {
                return "Images";
            }
        };
        this.validate();
    }

    /**
     * Text shown for this page's node in the tree.
     */
    public String toString()
    {
        return "Images";
    }
}

/**
 * Edit / Order page: default crop aspect ratio, which images Edit/Order steps through, what
 * happens to crop masks when the ratio changes, which crop mask starts selected, and layout
 * options. The controls sit on an inner panel that scrolls inside the page, and each writes into
 * SystemPreferences as soon as it changes. The old-style crop box and price list box also raise
 * lightTableRefresh.
 */
private class ImageEditorPrefs
    extends JPanel
{
    public JScrollPane scrollPane = null;

    public ImageEditorPrefs()
    {
        buildControls();
    }

    private void buildControls()
    {
        double firstSize = 65;
        double secondSize = 55;

        if (SystemPreferences.isMacOs || SystemPreferences.isJava13)
        {
            firstSize = 80;
            secondSize = 65;
        }

        JPanel preferences = new JPanel();
        // The two layouts differ only in row 17 (34 pixels on macOS, 24 elsewhere) and row 24 (50
        // against 35).
        if (SystemPreferences.isMacOs)
        {
            double[][] size = {
                {5, firstSize, secondSize, 20, 5, 85, 45, 10, 35, 5}, {
                5, 0, 0, 0, 15, 23, 15, 0, 5, 0, 0, 0, 15, 5, 24, 35, 15, 34,
                24, 24, 24, 15, 24, 24, 50, 15, 24, 24, 5, 24, 5
            }
            };
            preferences.setLayout(new TableLayout(size));
        }
        else
        {
            double[][] size = {
                {5, firstSize, secondSize, 20, 5, 85, 45, 10, 35, 5}, {
                5, 0, 0, 0, 15, 23, 15, 0, 5, 0, 0, 0, 15, 5, 24, 35, 15, 24,
                24, 24, 24, 15, 24, 24, 35, 15, 24, 24, 5, 24, 5
            }
            };
            preferences.setLayout(new TableLayout(size));
        }
        this.setBorder(new TitledBorder(new EtchedBorder(),
                                        "Edit / Order Preferences"));

        preferences.add(new JLabel("<html><b>Default Aspect Ratio for Crop Masks"), "1,4,8,4");

        preferences.add(new JLabel("Aspect Ratio of a: "), "1,5,2,5");

        // Combo positions stand for ratios: 4x6 is 6/4 = 1.5, 5x7 is 7/5 = 1.4, 8x10 is 10/8 =
        // 1.25, Square is 1.0 and Full Frame is -1.
        Object[] items =
            new Object[] {"4x6", "5x7", "8x10", "Square", "Full Frame"};
        final JComboBox errorList = new JComboBox(items);
        // As doubles, 7/5 and 10/8 equal the literals 1.4 and 1.25, so values stored by the
        // listener below match exactly. Any other value, including 1.5, leaves the first item,
        // 4x6, selected. The selection is set before the listener is added, so loading writes
        // nothing back.
        double currAspect = SystemPreferences.getDefaultCropsetAspectRatio();
        if (currAspect == 1.4)
        {
            errorList.setSelectedIndex(1); //5x7
        }
        else if (currAspect == 1.25)
        {
            errorList.setSelectedIndex(2); //8x10
        }
        else if (currAspect == 1.0)
        {
            errorList.setSelectedIndex(3); //Square
        }
        else if (currAspect == -1)
        {
            errorList.setSelectedIndex(4); //FULL
        }
        errorList.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                switch (errorList.getSelectedIndex())
                {
                    case 0:
                        SystemPreferences.setDefaultCropsetAspectRatio( (double) 6 / (double)
                            4);
                        break;
                    case 1:
                        SystemPreferences.setDefaultCropsetAspectRatio( (double) 7 / (double)
                            5);
                        break;
                    case 2:
                        SystemPreferences.setDefaultCropsetAspectRatio( (double) 10 / (double)
                            8);
                        break;
                    case 3:
                        SystemPreferences.setDefaultCropsetAspectRatio(1);
                        break;
                    case 4:
                        // -1 is the full-frame value, the same one matched when loading.
                        SystemPreferences.setDefaultCropsetAspectRatio(-1);
                        break;
                }
            }
        });
        preferences.add(errorList, "3,5,5,5");

        preferences.add(new JLabel("<html><b>Image list to step through in Edit/Order"), "1,12,8,12");

        // Show All stores true. The group choice below stores the inverse of its own state, which
        // is false, so the stored flag means "all images".
        JRadioButton jrb = new JRadioButton("Show All images all of the time");
        jrb.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                SystemPreferences.setEditOrderImageList(jrb.isSelected());
            }
        });
        preferences.add(jrb, "1,14,8,14");

        final JRadioButton grp =
            new JRadioButton("<html>Show images from the group currently " +
                             "selected on the Light Table");
        grp.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                // The explanation appears only on the first click in this dialog and is queued so
                // the click finishes first; the setting is stored either way.
                if (!PreferencesPanel.this.groupWarningShown)
                {
                    String reason = "<html><b>Please Note:</b> Selecting this option will only show the images in " +
                        "<p>the Edit / Order screen from the group you have selected fro" +
                        "m the" +
                        "<p>\"View Group\" drop down on the Light Table. "
                        + "<p><p>If you do select this option you can expect images to be " +
                        "<p>immediately reclassified if you use the grouping check boxes " +
                        "<p>on the Edit / Order screen (the images will disappear from the " +
                        "<p>Edit / Order screen if they are no longer in the group you are viewing).";
                    SwingUtils.showMessageLater(
                        PreferencesPanel.this.dialog, reason,
                        "What will happen", JOptionPane.PLAIN_MESSAGE);
                    PreferencesPanel.this.groupWarningShown = true;
                }

                SystemPreferences.setEditOrderImageList(!grp.isSelected());
            }
        });
        preferences.add(grp, "1,15,8,15");

        ButtonGroup orderingGroups = new ButtonGroup();
        orderingGroups.add(jrb);
        orderingGroups.add(grp);

        if (SystemPreferences.getEditOrderImageList())
        {
            jrb.setSelected(true);
        }
        else
        {
            grp.setSelected(true);
        }

        preferences.add(new JLabel("<html><b>Adding new crop masks when the aspect ratio changes"), "1,17,8,17");

        // Auto crop mask codes: -1 means ask, 0 means create automatically, 1 means never.
        JRadioButton ask = new JRadioButton("Ask before creating new crop masks");
        ask.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                SystemPreferences.setDefaultAutoCropMask( -1);
            }
        });
        preferences.add(ask, "1,18,8,18");

        JRadioButton automatic = new JRadioButton("Create new crop mask automatically");
        automatic.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                SystemPreferences.setDefaultAutoCropMask(0);
            }
        });
        preferences.add(automatic, "1,19,8,19");

        JRadioButton never = new JRadioButton("Never add new crop masks");
        never.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                SystemPreferences.setDefaultAutoCropMask(1);
            }
        });
        preferences.add(never, "1,20,8,20");

        ButtonGroup newCropMaskGroup = new ButtonGroup();
        newCropMaskGroup.add(ask);
        newCropMaskGroup.add(automatic);
        newCropMaskGroup.add(never);

        // Any stored code other than -1 or 0 shows Never.
        if (SystemPreferences.getDefaultAutoCropMask() == -1)
        {
            ask.setSelected(true);
        }
        else if (SystemPreferences.getDefaultAutoCropMask() == 0)
        {
            automatic.setSelected(true);
        }
        else
        {
            never.setSelected(true);
        }

        preferences.add(new JLabel("<html><b>Initially selected crop mask"), "1,22,8,22");

        final JCheckBox selOdrBx = new JCheckBox("Select the first crop mask with orders");
        selOdrBx.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                SystemPreferences.setPreferOrderedCropMask(selOdrBx.isSelected());
            }
        });
        preferences.add(selOdrBx, "1,23,8,23");

        final JCheckBox selAlbmBx = new JCheckBox("<html>Select the first crop mask associated with the " +
                                                  "open album (has priority over the previous preference)");
        selAlbmBx.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                SystemPreferences.setPreferAlbumCropMask(selAlbmBx.isSelected());
            }
        });
        preferences.add(selAlbmBx, "1,24,8,24");

        // Set after the listeners are attached; checkboxes fire no action event from setSelected.
        selOdrBx.setSelected(SystemPreferences.getPreferOrderedCropMask());
        selAlbmBx.setSelected(SystemPreferences.getPreferAlbumCropMask());

        preferences.add(new JLabel("<html><b>Options/Screen layout"), "1,26,8,26");

        final JCheckBox showOld = new JCheckBox("<html>Show crop-list and crop options as per v3.0");

        showOld.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                SystemPreferences.setUseOldStyleCropSettings(showOld.
                    isSelected());
                // Makes saveAndClose rebuild the edit panel, because the crop layout changes.
                PreferencesPanel.this.lightTableRefresh = true;
            }
        });
        preferences.add(showOld, "1,27,8,27");

        showOld.
            setSelected(SystemPreferences.getUseOldStyleCropSettings());

        final JCheckBox showPrice = new JCheckBox("Show Price List in \"Edit/Order\" Screen");
        showPrice.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                SystemPreferences.setShowPricing(showPrice.isSelected());
                PreferencesPanel.this.lightTableRefresh = true;
            }
        });
        showPrice.setSelected(SystemPreferences.getShowPricing());
        preferences.add(showPrice, "1,29,8,29");

        //done with the preferences panel
        double[][] size = {
            {TableLayout.FILL}, {TableLayout.FILL}
        };
        this.setLayout(new TableLayout(size));
        JScrollPane tempsp = new JScrollPane(preferences);
        tempsp.getVerticalScrollBar().setUnitIncrement(3);
        this.add(tempsp, "0,0");
        this.validate();
    }

    public String toString()
    {
        return "Edit / Order";
    }
}

/**
 * Light table page: image name and tool tip display, import sort key and direction, background and
 * text colors, and thumbnail shadows. The name and tool tip boxes raise imagesChanged so
 * saveAndClose refreshes the images. The color buttons and the shadow box share this page's
 * actionPerformed, which tells them apart by action command.
 */
private class LightTablePrefs
    extends JPanel
    implements ActionListener
{
    public LightTablePrefs()
    {
        buildControls();
    }

    private void buildControls()
    {
        double[][] size = {
            {5, TableLayout.PREFERRED, TableLayout.PREFERRED, TableLayout.FILL, 5}, {5,
            TableLayout.PREFERRED, TableLayout.PREFERRED, 5, TableLayout.PREFERRED, 10,
            TableLayout.PREFERRED, TableLayout.PREFERRED, 5, TableLayout.PREFERRED, 5, TableLayout.PREFERRED,
            10, TableLayout.PREFERRED, TableLayout.PREFERRED, 5, TableLayout.PREFERRED, TableLayout.FILL, 5}
        };
        this.setLayout(new TableLayout(size));
        this.setBorder(new TitledBorder(new EtchedBorder(),
                                        "Light Table Preferences"));

        this.add(new JLabel("<html><b>Image Name"), "1,1");
        final JCheckBox imageName =
            new JCheckBox("Print image name on Light Table");
        // State is loaded before the listener is attached, so building the page writes nothing.
        imageName.setSelected(SystemPreferences.getLightTableImageNames());
        imageName.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                SystemPreferences.setLightTableImageNames(imageName.isSelected());
                PreferencesPanel.this.imagesChanged = true;
            }
        });
        this.add(imageName, "1,2");

        final JCheckBox toolTip =
            new JCheckBox("Show image name on tool tip (hover over)");

        toolTip.setSelected(SystemPreferences.getLightTableToolTipName());

        toolTip.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                SystemPreferences.setLightTableToolTipName(
                    toolTip.isSelected());
                PreferencesPanel.this.imagesChanged = true;
            }
        });

        this.add(toolTip, "1,4");

        this.add(new JLabel("<html><b>Sort Options</b>" +
                            "<p>The options set here will determine in what order images are imported " +
                            "into your projects."), "1,6");

        // Index 0 is the image name and index i + 1 is the i-th date label, one per EXIF date key.
        // The stored sort type is simply the combo index, so DATE_LABELS must be at least as long
        // as EXIF_DATE_KEYS and stay aligned with it.
        ArrayList temp = new ArrayList();

        temp.add("Image Name");

        for (int i = 0; i < ImageData.EXIF_DATE_KEYS.length; i++)
        {
            temp.add(ImageData.DATE_LABELS[i]);
        }

        double[][] sizes = {
            {TableLayout.PREFERRED, TableLayout.PREFERRED, TableLayout.FILL}, {TableLayout.PREFERRED}
        };
        JPanel sortOptionsPanel = new JPanel();

        sortOptionsPanel.setLayout(new TableLayout(sizes));
        JLabel sortLabel = new JLabel(" Sort By:");
        sortOptionsPanel.add(sortLabel, "0,0");

        JComboBox sortByDrop = new JComboBox(temp.toArray());

        sortByDrop.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                // The combo index itself is what gets stored as the sort type.
                SystemPreferences.setSortByType(( (JComboBox) e.getSource()).getSelectedIndex());
            }
        });

        sortByDrop.setSelectedIndex(SystemPreferences.getSortByType());
        sortOptionsPanel.add(sortByDrop, "1,0");
        this.add(sortOptionsPanel, "1,7");

        JRadioButton ascRadio = new JRadioButton("Ascending order");
        ascRadio.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                SystemPreferences.setSortByOrder(0);
            }
        });
        this.add(ascRadio, "1,9");

        JRadioButton desRadio = new JRadioButton("Descending order");
        desRadio.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                SystemPreferences.setSortByOrder(1);
            }
        });
        this.add(desRadio, "1,11");

        // Order 0 means ascending; any other stored value shows descending.
        if (SystemPreferences.getSortByOrder() == 0)
        {
            ascRadio.setSelected(true);
        }
        else
        {
            desRadio.setSelected(true);
        }

        ButtonGroup gp = new ButtonGroup();
        gp.add(ascRadio);
        gp.add(desRadio);

        this.add(new JLabel("<html><b>Colors and Shadows</b><p>"), "1,13");

        // Each button's background is its color swatch, starting from the stored RGB value, and
        // the action command routes its click to actionPerformed.
        int edge = 50;
        double[][] colorSizes2 = {
            {edge, TableLayout.PREFERRED, TableLayout.FILL}, {TableLayout.PREFERRED, 5, TableLayout.PREFERRED}
        };
        JPanel colorOpts = new JPanel(new TableLayout(colorSizes2));
        JButton colorbutton = new IconTextButton("Click");
        colorbutton.setBackground(new Color(SystemPreferences.
                                            getLightTableBackgroundColor()));
        colorbutton.addActionListener(this);
        colorbutton.setActionCommand("choosebackgroundcolor");
        colorOpts.add(colorbutton, "0,0");
        colorOpts.add(new JLabel("Light Table background color"), "1,0");

        // The same variable is reused for the text color button; the first button keeps its own
        // listener and command.
        colorbutton = new IconTextButton("Click");
        colorbutton.setBackground(new Color(SystemPreferences.
                                            getLightTableTextColor()));
        colorbutton.addActionListener(this);
        colorbutton.setActionCommand("choosetextcolor");
        colorOpts.add(colorbutton, "0,2");
        colorOpts.add(new JLabel("Light Table text color"), "1,2");

        this.add(colorOpts, "1,14");

        final JCheckBox thumbBorderAndShadow = new JCheckBox(
            "Show thumbnail border and shadow", SystemPreferences.getShowLightTableThumbShadow());
        thumbBorderAndShadow.setActionCommand("showthumbborder");
        thumbBorderAndShadow.addActionListener(this);

        this.add(thumbBorderAndShadow, "1,16");

        this.validate();
    }

    /**
     * Dispatches on action command. The color chooser opens on the button's current background and
     * returns null on Cancel, which leaves both swatch and store unchanged. A chosen color is
     * stored as its RGB int, and saveAndClose later tells the light table to update its colors.
     */
    public void actionPerformed(ActionEvent ae)
    {
        String cmd = ae.getActionCommand();
        if ("showthumbborder".equals(cmd))
        {
            SystemPreferences.setShowLightTableThumbShadow(
                ( (JCheckBox) ae.getSource()).isSelected());
        }
        else if ("choosebackgroundcolor".equals(cmd))
        {
            Color color = JColorChooser.showDialog(PreferencesPanel.this.dialog,
                "Choose a background color",
                ( (JButton) ae.getSource()).getBackground());
            if (color != null)
            {
                ( (JButton) ae.getSource()).setBackground(color);
                SystemPreferences.setLightTableBackgroundColor(color.getRGB());
            }
        }
        else if ("choosetextcolor".equals(cmd))
        {
            Color color = JColorChooser.showDialog(PreferencesPanel.this.dialog,
                "Choose a text color",
                ( (JButton) ae.getSource()).getBackground());
            if (color != null)
            {
                ( (JButton) ae.getSource()).setBackground(color);
                SystemPreferences.setLightTableTextColor(color.getRGB());
            }
        }
    }

    public String toString()
    {
        return "Light Table";
    }
}

/**
 * Network page: the local computer section takes 30% of the height and the remote locations list
 * fills the rest.
 */
private class NetworkPrefs
    extends JPanel
{
    public NetworkPrefs(JFrame owner)
    {
        buildControls(owner);
    }

    private void buildControls(JFrame owner)
    {
        double[][] size = {
            {10, TableLayout.FILL, 10}, {10, .3, 10, TableLayout.FILL, 10}
        };
        this.setLayout(new TableLayout(size));

        this.add(new LocalHostPanel(), "1,1");
        this.add(new RemoteHostPanel(owner), "1,3");
    }

    public String toString()
    {
        return "Networking";
    }
}

/**
 * Shows this computer's name and address, and a checkbox that turns server mode on or off in
 * SystemPreferences.
 */
private class LocalHostPanel
    extends JPanel
    implements ItemListener
{
    private JCheckBox allowServerBox = null;

    public LocalHostPanel()
    {
        buildControls();
    }

    private void buildControls()
    {
        double[][] size = {
            {10, TableLayout.FILL, 10}, {10, TableLayout.FILL, .2, .2, 10, .2, 10}
        };
        this.setLayout(new TableLayout(size));
        this.setBorder(new EtchedBorder());

        this.add(new JLabel("<html><font size=+1><b>Local Computer"),
                 "1,1");

        // If the local host cannot be resolved, only the title is shown, with no labels and no
        // checkbox; allowServerBox then stays null and itemStateChanged is never reached.
        try
        {
            InetAddress localhost = InetAddress.getLocalHost();
            String hostname = localhost.getHostName();
            String address = localhost.getHostAddress();

            JLabel hostnameLabel = new JLabel("Local Computer Name: " +
                hostname);
            JLabel addressLabel = new JLabel("IP Address: " + address);

            allowServerBox = new JCheckBox(
                "Allow my computer to be used as a Acme Photo server",
                SystemPreferences.isServerEnabled());
            allowServerBox.addItemListener(this);

            this.add(hostnameLabel, "1,2");
            this.add(addressLabel, "1,3");
            this.add(allowServerBox, "1,5");
        }
        catch (UnknownHostException e)
        {}
    }

    /**
     * An item event fires on every toggle, so each click stores the box's new state.
     */
    public void itemStateChanged(ItemEvent e)
    {
        SystemPreferences.setServerEnabled(allowServerBox.isSelected());
    }
}

/**
 * Remote locations page: lists the stored remote hosts and lets the user add a shared folder,
 * remove the selected entry, or open the help. Each add and each remove updates both the list
 * model and SystemPreferences, keeping them in step.
 */
private class RemoteHostPanel
    extends JPanel
    implements ActionListener
{
    /**
     * The frame that owns the host-name dialog shown on macOS.
     */
    private JFrame owner = null;
    private JList hostList = null;
    private DefaultListModel hostModel = null;
    private JButton addButton = null;
    private JButton removeButton = null;
    private JButton helpButton = null;

    public RemoteHostPanel(JFrame owner)
    {
        super();
        this.owner = owner;
        buildControls();
    }

    private void buildControls()
    {
        double[][] size = {
            {10, .5, 10, 0.30, 0.20, 10}, {5, .1, 10, TableLayout.FILL, 5, 28, 5}
        };
        this.setLayout(new TableLayout(size));

        this.setBorder(new EtchedBorder());

        this.add(new JLabel("<html><font size=+1><b>Remote Computers"),
                 "1,1,3,1");

        JPanel helpPanel = new JPanel();
        helpPanel.add(new JLabel("Help"));
        helpButton = new JButton(ResourceLoader.loadImageIcon("Help16.gif"));
        helpButton.addActionListener(this);
        helpButton.setMaximumSize(new Dimension(15, 15));
        helpButton.setPreferredSize(new Dimension(15, 15));
        helpButton.setToolTipText("Networking Help");
        helpPanel.add(helpButton);
        this.add(helpPanel, "4,1");
        hostModel = new DefaultListModel();
        hostList = new JList(hostModel);
        // List entries are the stored host objects themselves; remove casts the selection back to
        // VolumePathEntry.
        List paths = SystemPreferences.getRemoteHosts();
        for (int i = 0; i < paths.size(); i++)
        {
            hostModel.addElement(paths.get(i));
        }
        hostList.setBorder(new EtchedBorder());
        this.add(hostList, "1,3,4,3");

        addButton = new JButton("Add Remote Location...");
        addButton.addActionListener(this);
        this.add(addButton, "1,5");

        removeButton = new JButton("Remove Selected Location");
        removeButton.addActionListener(this);
        this.add(removeButton, "3,5,4,5");
    }

    /**
     * For Add, the user picks a directory, and the share-relative part of its path becomes the
     * entry's path. The host name comes from the path on Windows and from a host dialog on macOS.
     * The folder is then tested by creating and deleting a file, and only a writable folder is
     * stored. Remove and Help are handled in the later branches.
     */
    public void actionPerformed(ActionEvent e)
    {
        if (e.getSource() == addButton)
        {
            FileChooser fileChooser = new FileChooser();

            fileChooser.setSelectionMode(JFileChooser.DIRECTORIES_ONLY);
            if (fileChooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION)
            {
                File selectedFile = fileChooser.getSelectedFile();
                if (selectedFile != null)
                {
                    String tempHostName;
                    String originalHostName;
                    boolean ok = true;
                    File shareDir;

                    String selectedPath = selectedFile.getPath();

                    // Drops the host and share prefix. For the Windows path \\server\share\photos,
                    // start is 1, leaving \server\share\photos; cutting through the first
                    // separator leaves server\share\photos, and through the next leaves
                    // share\photos. On macOS, /Volumes/share/photos has no double backslash, so
                    // start is 0 and the same two cuts leave share/photos.
                    int start = selectedPath.indexOf("\\\\") + 1;
                    selectedPath = selectedPath.substring(start);
                    int end = selectedPath.indexOf(File.separator);
                    selectedPath = selectedPath.substring(end + 1);
                    end = selectedPath.indexOf(File.separator);
                    selectedPath = selectedPath.substring(end + 1);

                    File smb = new File(selectedPath);

                    originalHostName = selectedFile.getPath();

                    if (SystemPreferences.isMacOs)
                    {
                        // On macOS the folder is looked up under /Volumes, and the host name is
                        // asked for in a modal dialog. If getHost returns null, no host was given
                        // and nothing is added.
                        shareDir = new File("/Volumes", smb.getPath());
                        JDialog dialog = new JDialog(owner,
                            "Add Remote Computer", true);

                        double[][] size = {
                            {10, TableLayout.FILL, 10}, {10, TableLayout.FILL, 10}
                        };
                        dialog.getContentPane().setLayout(new TableLayout(size));
                        HostAddressPanel hostAddressPanel = new HostAddressPanel(
                            dialog);

                        if (SystemPreferences.isMacOs)
                        {
                            dialog.setSize(360, 345);
                        }
                        else
                        {
                            dialog.setSize(368, 350);
                        }

                        dialog.setLocation(WelcomePanel.centerOn(dialog, owner));

                        dialog.getContentPane().add(hostAddressPanel, "1,1");
                        // Blocks until the host panel closes the dialog; after that its host value
                        // can be read.
                        dialog.setVisible(true);

                        tempHostName = hostAddressPanel.getHost();
                        if (tempHostName == null)
                        {
                            ok = false;
                        }
                    }
                    else
                    {
                        // On Windows, start skips both leading backslashes, so
                        // \\server\share\photos gives the host server, and shareDir is rebuilt as
                        // \\server\share\photos.
                        selectedPath = selectedFile.getPath();
                        start = selectedPath.indexOf("\\\\") + 2;
                        selectedPath = selectedPath.substring(start);
                        end = selectedPath.indexOf(File.separator);
                        tempHostName = selectedPath.substring(0, end);
                        shareDir = new File("\\\\" + tempHostName,
                                            smb.getPath());
                    }

                    if (ok)
                    {
                        // Picks the first free name among test.txt, test1.txt, test2.txt and so
                        // on, so no existing file is overwritten, then creates that file empty to
                        // check that the folder accepts writes.
                        boolean okToWrite = true;
                        int indx = 1;
                        File testFile = new File(shareDir, "test.txt");
                        while (testFile.exists())
                        {
                            testFile = new File(shareDir,
                                                "test" + indx++ + ".txt");
                        }

                        try
                        {
                            FileOutputStream fos = new FileOutputStream(testFile);
                            fos.close();
                        }
                        catch (IOException e2)
                        {
                            // On failure the warning goes to the main window and nothing is
                            // stored.
                            SwingUtils.showMessageLater(PreferencesPanel.this.mainWindow,
                                "<html>The directory you selected does not have the appropriate share "
                                +
                                "<p>settings in place. Please make sure you have the folder set up "
                                +
                                "<p>to allow writing and try again. "
                                + "<p>",
                                "Unable to Write to Folder",
                                JOptionPane.WARNING_MESSAGE);
                            okToWrite = false;
                        }

                        // Only a writable folder is stored, as a VolumePathEntry of host name and
                        // share-relative path. The test file is deleted whether or not the write
                        // worked.
                        if (okToWrite)
                        {
                            VolumePathEntry opt = new VolumePathEntry(
                                tempHostName, smb);
                            hostModel.addElement(opt);
                            SystemPreferences.addRemoteHost(opt);
                        }
                        testFile.delete();
                    }
                }
            }
        }
        else if (e.getSource() == removeButton)
        {
            // Removes the selected entry from both the visible list and the stored hosts.
            VolumePathEntry selected = (VolumePathEntry) hostList.
                getSelectedValue();
            hostModel.removeElement(selected);
            SystemPreferences.removeRemoteHost(selected);
        }
        else if (e.getSource() == helpButton)
        {
            showNetworkHelp(PreferencesPanel.this.dialog);
        }
    }
}

/**
 * Ordering page: two radio buttons choose how ordered images are sequenced. Each button's action
 * command is the exact string stored as the sort option, and any change raises previewRefresh so
 * that saveAndClose rebuilds the invoicing tool bar.
 */
private class OrderingPrefs
    extends JPanel
    implements ActionListener
{
    public OrderingPrefs()
    {
        buildControls();
    }

    private void buildControls()
    {
        double[][] size = {
            {5, TableLayout.FILL, 5}, {5, 22, 10, TableLayout.PREFERRED, 10, 22, 5, 22, 5, 22, 5}
        };
        this.setLayout(new TableLayout(size));
        this.setBorder(new TitledBorder(new EtchedBorder(),
                                        "Ordering Preferences"));

        this.add(new JLabel("<html><b>Image Sequencing"), "1,1");
        this.add(new JLabel(
            "<html>When ordering images from your lab, you have three options as to how " +
            "you would like the lab to physically sequence your images. You may select " +
            "alpha-numerically, or set it to sequence the images in the sequence that " +
            "they appear on the Light Table. NOTE: In order to sequence via a group on " +
            "the Light Table, your lab must be setup to do so as well. Please make your " +
            "selection below."), "1,3");

        JRadioButton alphaNumeric =
            new JRadioButton("Sort ordered images alpha-numerically");
        // A button starts selected only if the stored option equals its command; a stored value
        // matching neither leaves both clear.
        alphaNumeric.setSelected(SystemPreferences.getSortOptionCurrentlySelected().
                                 equals("sort_images_alpha_numeric"));
        alphaNumeric.addActionListener(this);
        alphaNumeric.setActionCommand("sort_images_alpha_numeric");
        this.add(alphaNumeric, "1,5");

        JRadioButton orderedGroup =
            new JRadioButton("Sort based on the sequence of the Ordered Images group");
        orderedGroup.setSelected(SystemPreferences.getSortOptionCurrentlySelected().
                                 equals("sort_images_via_ordered_images"));
        orderedGroup.addActionListener(this);
        orderedGroup.setActionCommand("sort_images_via_ordered_images");
        this.add(orderedGroup, "1,7");

        ButtonGroup sequenceGroup = new ButtonGroup();
        sequenceGroup.add(alphaNumeric);
        sequenceGroup.add(orderedGroup);

        this.validate();
    }

    public String toString()
    {
        return "Ordering Preferences";
    }

    public void actionPerformed(ActionEvent e)
    {
        if (e.getActionCommand().equals("sort_images_alpha_numeric"))
        {
            SystemPreferences.setSortOptionCurrentlySelected("sort_images_alpha_numeric");
            PreferencesPanel.this.previewRefresh = true;
        }
        else if (e.getActionCommand().equals("sort_images_via_ordered_images"))
        {
            SystemPreferences.setSortOptionCurrentlySelected("sort_images_via_ordered_images");
            PreferencesPanel.this.previewRefresh = true;
        }
    }
}

/**
 * Slideshow page: seconds per image, image size, fade, cropping and, when isThirdEdition is set,
 * music, start-hidden controls and default volume. actionPerformed and stateChanged tell the
 * controls apart by component name. The seconds spinner is read by applySettings at save time;
 * every other control writes into SystemPreferences immediately.
 */
private class SlideShowPrefs
    extends JPanel
    implements ActionListener, ChangeListener
{
    public SlideShowPrefs()
    {
        buildControls(ImageMain.isThirdEdition);
    }

    /**
     * setForThirdParty selects the longer row list, which includes the music section; the other
     * list ends after the crop checkbox row.
     */
    private void buildControls(boolean setForThirdParty)
    {
        // Row 1 holds the wrapped intro text and is 62 pixels on macOS or when isJava13 is set, 45
        // elsewhere.
        double[][] size = {
            {5, 200, 5, 55, 40, 130, 5}, {
            5, (SystemPreferences.isJava13 || SystemPreferences.isMacOs ? 62 :
                45), 24, 30, 24, 5,
            24, 18, 30, 24, 5, 24, 5, 0, 15, 24, 15, 24, 5, 28, 28, 44, 15, 18, 5, 18, 5, 75,
            5, 18, TableLayout.FILL, 5
        }
        };
        double[][] alternateSizes = {
            {5, 200, 5, 55, 40, 130, 5}, {
            5, (SystemPreferences.isJava13 || SystemPreferences.isMacOs ? 62 :
                45), 24, 30, 24, 5,
            24, 18, 30, 24, 5, 24, 5, 0, 15, 24, TableLayout.FILL, 5
        }
        };

        JPanel prefsPanel = new JPanel();
        prefsPanel.setLayout(new TableLayout( (setForThirdParty ? size :
            alternateSizes)));
        prefsPanel.add(new JLabel("<html><b>Image Duration</b><p>Please specify below "
                                  + "the number of seconds you want to wait "
                                  + "before switching to the next image"),
                       "1,1,5,1");

        prefsPanel.add(new JLabel("Seconds between images:"), "1,2,r,c");
        NumberSpinnerModel hm = new NumberSpinnerModel(5, 0, 60, 1);
        PreferencesPanel.this.slideshowSpinner = new SpinnerPanel(hm);
        // The model's start value is replaced by the stored seconds.
        PreferencesPanel.this.slideshowSpinner.
            displayValue(new Integer(SystemPreferences.getSlideShowTime()));

        prefsPanel.add(PreferencesPanel.this.slideshowSpinner, "3,2");

        prefsPanel.add(new JLabel("<html><b>Image Size</b>"), "1,3,l,b");
        JRadioButton actualSize = new JRadioButton("Display image at its 100% size");
        actualSize.setName("100%");
        actualSize.addActionListener(this);
        prefsPanel.add(actualSize, "1,4,4,4");

        fitToScreenButton = new JRadioButton("Fit the image to the size of the screen");
        fitToScreenButton.setName("FitToSize");
        fitToScreenButton.addActionListener(this);
        prefsPanel.add(fitToScreenButton, "1,6,4,6");

        ButtonGroup group = new ButtonGroup();
        group.add(actualSize);
        group.add(fitToScreenButton);

        // Both buttons are set from one flag, so exactly one of them starts selected.
        boolean fitToScreen = SystemPreferences.getSlideShowFitImage();
        actualSize.setSelected(!fitToScreen);
        fitToScreenButton.setSelected(fitToScreen);

        prefsPanel.add(new JLabel("<html><b>Image Fade</b>"), "1,8,l,b");

        JRadioButton noTrans = new JRadioButton("No fade between images");
        noTrans.setName("NoTrans");
        noTrans.addActionListener(this);
        prefsPanel.add(noTrans, "1,9,4,9");

        JRadioButton fade = new JRadioButton("Fade into the next image");
        fade.setName("Fade");
        fade.addActionListener(this);
        prefsPanel.add(fade, "1,11,4,11");

        ButtonGroup fadeGroup = new ButtonGroup();
        fadeGroup.add(fade);
        fadeGroup.add(noTrans);

        // Both fade-background and fade-next-image show as a fade; any other stored name shows no
        // fade, and null leaves both buttons clear.
        String transitionType = SystemPreferences.getSlideShowFade();
        if (transitionType != null)
        {
            if (transitionType.equals("fade-background") ||
                transitionType.equals("fade-next-image"))
            {
                fade.setSelected(true);
            }
            else
            {
                noTrans.setSelected(true);
            }
        }

        // The checkbox is built and loaded in every mode but added to the page only when
        // isProductionStudio is not set.
        cropFirstMaskBox = new JCheckBox("Crop images using the first Crop Mask");
        cropFirstMaskBox.setName("FirstCropMask");
        cropFirstMaskBox.addActionListener(this);
        if (SystemPreferences.getSlideShowCropImage())
        {
            cropFirstMaskBox.setSelected(true);
        }
        if (!ImageMain.isProductionStudio)
        {
            prefsPanel.add(cropFirstMaskBox, "1,15,4,15");
        }

        if (setForThirdParty)
        {
            prefsPanel.add(new JLabel("<html><b>Music</b>"), "1,17,l,b");
            // The list shows file names in stored order, so a list index is also the file's index
            // in SystemPreferences' music list; removeSongs relies on this.
            ArrayList files = getSongNames();
            songList = new JList(new Vector(files));
            prefsPanel.add(new JScrollPane(songList), "1,19,2,21");

            JButton add = new JButton("Add");
            add.setName("addSong");
            add.addActionListener(this);
            prefsPanel.add(add, "3,19,4,19");

            JButton del = new JButton("Remove");
            del.setName("deleteSong");
            del.addActionListener(this);
            prefsPanel.add(del, "3,20,4,20");

            randomOrderBox = new JCheckBox("Play the music in a random order");
            randomOrderBox.setName("rand");
            randomOrderBox.addActionListener(this);
            if (SystemPreferences.getMusicPlayOrder())
            {
                randomOrderBox.setSelected(true);
            }
            else
            {
                randomOrderBox.setSelected(false);
            }
            prefsPanel.add(randomOrderBox, "1,23,4,23");

            hideControlsBox = new JCheckBox("Start with the control options hidden");
            hideControlsBox.setName("hide");
            hideControlsBox.addActionListener(this);
            if (SystemPreferences.getHideControls())
            {
                hideControlsBox.setSelected(true);
            }
            else
            {
                hideControlsBox.setSelected(false);
            }
            prefsPanel.add(hideControlsBox, "1,25,4,25");

            String cmds = "<html><p>The keyboard controls for the slideshow are:</p>"
                +
                "<p>&nbsp &nbsp &nbsp &nbsp &nbsp &nbsp &nbsp &nbsp <b>Tab</b>: Hide &nbsp &nbsp <b>Esc</b>: Quit</p>"
                +
                "<p>&nbsp &nbsp &nbsp &nbsp &nbsp &nbsp &nbsp &nbsp <b>S</b>: Stop &nbsp &nbsp <b>P</b>: Pause &nbsp &nbsp <b>M</b>: Mute &nbsp &nbsp <b>V</b>: Show Volume Panel</p>"
                +
                "<p>&nbsp &nbsp &nbsp &nbsp &nbsp &nbsp &nbsp &nbsp <b>KeyPad-L</b>: Prev Image &nbsp &nbsp <b>KeyPad-R</b>: Next Image</p>"
                +
                "<p>&nbsp &nbsp &nbsp &nbsp &nbsp &nbsp &nbsp &nbsp <b>KeyPad-U</b>: Volume Up &nbsp &nbsp <b>KeyPad-D</b>: Volume Down</p>";
            prefsPanel.add(new JLabel(cmds), "1,27,5,27");

            // Volume row: the label in column 0, the value text in column 2 and the slider in
            // column 4.
            double[][] ar = {
                {120, 5, 25, 5, 80, 25}, {18}
            };
            JPanel tempPanel = new JPanel();
            tempPanel.setLayout(new TableLayout(ar));
            tempPanel.add(new JLabel("Default Volume Level:"), "0,0");
            // Horizontal slider (orientation 0) from 0 to 100, starting at the stored volume; the
            // text area beside it mirrors the value.
            JSlider volumeSlider = new JSlider(0, 0, 100, SystemPreferences.
                getDefaultVolume());
            volumeSlider.setName("volume");
            volumeSlider.addChangeListener(this);
            tempPanel.add(volumeSlider, "4,0");
            volumeField = new JTextArea();
            volumeField.setText(new Integer(volumeSlider.getValue()).toString());
            tempPanel.add(volumeField, "2,0");
            prefsPanel.add(tempPanel, "1,29,3,29");
        }

        double[][] size2 = {
            {TableLayout.FILL}, {TableLayout.FILL}
        };
        this.setLayout(new TableLayout(size2));
        this.setBorder(new TitledBorder(new EtchedBorder(),
                                        "Slideshow Preferences"));
        JScrollPane tempsp = new JScrollPane(prefsPanel,
                                             JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
                                             JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
        tempsp.getVerticalScrollBar().setUnitIncrement(5);
        this.add(tempsp, "0,0");
        this.validate();
    }

    /**
     * The volume text follows every slider movement, but the value is stored only when dragging
     * ends and getValueIsAdjusting is false, not at each intermediate step.
     */
    public void stateChanged(ChangeEvent e)
    {
        String name = ( (Component) e.getSource()).getName();

        if (name == null)
        {
            return;
        }
        else if (name.equals("volume"))
        {
            JSlider source = (JSlider) e.getSource();
            volumeField.setText(String.valueOf(source.getValue()));

            if (source.getValueIsAdjusting() == false)
            {
                SystemPreferences.setDefaultVolume(source.getValue());
            }
        }
    }

    /**
     * Returns the names of the stored music files in the same order, or null when the store
     * returns no list.
     */
    private ArrayList getSongNames()
    {
        ArrayList realNames = new ArrayList();
        ArrayList songFiles = (ArrayList) SystemPreferences.getMusicFiles();

        if (songFiles != null)
        {
            for (int i = 0; i < songFiles.size(); i++)
            {
                realNames.add( ( (File) songFiles.get(i)).getName());
            }
        }
        else
        {
            realNames = null;
        }

        return realNames;
    }

    /**
     * Dispatches on the source component's name and ignores unnamed sources. Both size buttons
     * store the fit button's state, which within their group is true only when fit is chosen.
     */
    public void actionPerformed(ActionEvent e)
    {
        String name = ( (Component) e.getSource()).getName();
        if (name == null)
        {
            return;
        }

        if (name.equals("FirstCropMask"))
        {
            SystemPreferences.setSlideShowCropImage(cropFirstMaskBox.isSelected());
        }
        else if (name.equals("FadeMove"))
        {
            SystemPreferences.setSlideShowFade("move-and-fade");
        }
        else if (name.equals("Fade"))
        {
            SystemPreferences.setSlideShowFade("fade-next-image");
        }
        else if (name.equals("NoTrans"))
        {
            SystemPreferences.setSlideShowFade("no-fade");
        }
        else if (name.equals("FitToSize"))
        {
            SystemPreferences.setSlideShowFitImage(fitToScreenButton.isSelected());
        }
        else if (name.equals("100%"))
        {
            SystemPreferences.setSlideShowFitImage(fitToScreenButton.isSelected());
        }
        else if (name.equals("addSong"))
        {
            // Checks for three audio library classes first. If any is missing, a
            // ClassNotFoundException skips the chooser and a message about missing music files is
            // shown instead.
            try
            {
                Class.forName("org.tritonus.share.sampled.AudioFormats");
                Class.forName("javazoom.jl.player.AudioDevice");
                Class.forName("javazoom.spi.mpeg.sampled.file.MpegAudioFileFormat");

                File[] newSongFiles = chooseSongFiles();
                if (newSongFiles != null)
                {
                    for (int i = 0; i < newSongFiles.length; i++)
                    {
                        File newFile = newSongFiles[i];
                        if (newFile == null)
                        {
                            continue;
                        }
                        // Duplicates are detected by file name only, so a file with the same name
                        // from another folder also counts. result starts at -1, so non-duplicates
                        // go ahead; for a duplicate only an explicit No skips it, and closing the
                        // confirm box, which also gives -1, adds the file anyway.
                        boolean alreadyExists = false;
                        ArrayList knownFiles = (ArrayList)SystemPreferences.
                            getMusicFiles();
                        for (int k = 0; k < knownFiles.size(); k++)
                        {
                            if (newFile.getName().equals( ( (File)knownFiles.get(
                                k)).getName()))
                            {
                                alreadyExists = true;
                                break;
                            }
                        }
                        int result = -1;
                        if (alreadyExists)
                        {
                            String message = "Warning: " + newFile.getName() +
                                " has already been added to the project.\nContinue with add?";
                            result = JOptionPane.showConfirmDialog(this, message,
                                "File Already Added", JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE);
                        }
                        if (result != JOptionPane.NO_OPTION)
                        {
                            try
                            {
                                // only checks that the file can be read as audio
                                AudioSystem.getAudioInputStream(newFile);
                                SystemPreferences.addMusicFile(newFile);
                                // The list is rebuilt from the store after each added file, so
                                // list indices keep matching store indices.
                                songList.setListData(new Vector(getSongNames()));
                            }
                            catch (UnsupportedAudioFileException exc)
                            {
                                // Unsupported formats and read errors get the same message, and
                                // the file is not added.
                                String message = "Unable to load file " +
                                    newFile.getName() + "!";
                                SwingUtils.showMessageLater(this, message,
                                    "Unable To Load",
                                    JOptionPane.WARNING_MESSAGE);
                            }
                            catch (IOException exc)
                            {
                                String message = "Unable to load file " +
                                    newFile.getName() + "!";
                                SwingUtils.showMessageLater(this, message,
                                    "Unable To Load",
                                    JOptionPane.WARNING_MESSAGE);
                            }
                        }
                    }
                }
            }
            catch (ClassNotFoundException f)
            {
                String message =
                    "<html>Files needed to play music are missing from this installation "
                    + "<p>of Acme Photo. If you would like to use this feature, you will need "
                    + "<p>to reinstall Acme Photo.";
                SwingUtils.showMessageLater(this, message,
                                            "Unable to find music libraries",
                                            JOptionPane.WARNING_MESSAGE);
            }
        }
        else if (name.equals("deleteSong"))
        {
            // Selected list indices double as store indices; after removal the list is rebuilt
            // from the store.
            int[] indices = songList.getSelectedIndices();
            if (indices.length != 0)
            {
                removeSongs(indices);
                songList.setListData(new Vector(getSongNames()));
            }
            else
            {
                String message = "Warning:  No file has been selected to " +
                    "delete";
                JOptionPane.showMessageDialog(this, message, "File Error",
                                              JOptionPane.WARNING_MESSAGE);
            }
        }
        else if (name.equals("rand"))
        {
            SystemPreferences.setMusicPlayOrder(randomOrderBox.isSelected());
        }
        else if (name.equals("hide"))
        {
            SystemPreferences.setHideControls(hideControlsBox.isSelected());
        }
    }

    /**
     * Removes the store entries at the given indices from last to first, so each removal leaves
     * the positions still to be removed unchanged. For [1, 3], index 3 goes first and then 1; in
     * forward order, removing 1 would shift the old index 3 to 2.
     */
    private void removeSongs(int[] indices)
    {
        int size = 0;
        ArrayList allSongs = (ArrayList) SystemPreferences.getMusicFiles();

        // With no stored list, a warning is shown and nothing is removed.
        if (allSongs != null)
        {
            size = allSongs.size();
            for (int i = indices.length - 1; i >= 0; i--)
            {
                if (i < size && i >= 0)
                {
                    SystemPreferences.removeMusicFile(indices[i]);
                }
            }
        }
        else
        {
            String message = "Warning:  No files were found in the database " +
                "when an attempt was made to delete a file";
            JOptionPane.showMessageDialog(this, message, "File Error",
                                          JOptionPane.WARNING_MESSAGE);
        }
    }

    /**
     * Shows a multi-select chooser for mp3 and wav files, starting in the last music folder. On
     * approval, the parent folder of the first chosen file is remembered; on cancel the method
     * returns null.
     */
    private File[] chooseSongFiles()
    {
        File[] selectedFiles = null;
        FileChooser dialog = new FileChooser(SystemPreferences.getLastMusicDir());
        dialog.enableMultiSelection(true);
        FileExtensionFilter filter = new FileExtensionFilter();
        filter.addExtension("mp3");
        filter.addExtension("wav");
        filter.setDescription("MP3 & WAV Files");
        dialog.setFilter(filter);

        int result = dialog.showOpenDialog(this);

        if (result == JFileChooser.APPROVE_OPTION)
        {
            selectedFiles = dialog.getSelectedFiles();
            if (selectedFiles != null && selectedFiles.length > 0)
            {
                SystemPreferences.setLastMusicDir(selectedFiles[0].getParentFile());
            }
        }
        return selectedFiles;
    }

    public String toString()
    {
        return "SlideShow";
    }

    /**
     * Filled in by buildControls. randomOrderBox, hideControlsBox, songList and volumeField are
     * created only when isThirdEdition is set, which is also the only case in which the controls
     * that use them exist.
     */
    private JCheckBox randomOrderBox = null;
    private JCheckBox hideControlsBox = null;
    private JList songList = null;
    private JCheckBox cropFirstMaskBox = null;
    private JRadioButton fitToScreenButton = null;
    private JTextArea volumeField = null;
}

/**
 * System page: sets how much memory, in megabytes, the program should get. The spinner starts from
 * the "memory" value read from the lax file, and only applySettings reads it back, queuing a
 * change for writeLaxSettings.
 */
private class SystemPreferencesPanel
    extends JPanel
{
    public SystemPreferencesPanel()
    {
        buildControls();
    }

    private void buildControls()
    {
        double[][] size = {
            {5, 180, 5, 75, TableLayout.FILL, 5}, {5, 90, 5, 24, 30, 50, 24, 5}
        };
        this.setLayout(new TableLayout(size));
        this.setBorder(new TitledBorder(new EtchedBorder(),
                                        "System Preferences"));
        String temp = "<html><b>Program Memory</b><p>Please specify the amount " +
            "of physical RAM (memory) this computer has. Using the " +
            "field below you can adjust the amount of memory used by " +
            ImageMain.appName + " (this program). " + ImageMain.appName +
            " will then allocate the correct amount of memory for the best " +
            "performance. ";
        this.add(new JLabel(temp), "1,1,4,1");

        this.add(new JLabel("System memory (RAM):"), "1,3,r,c");
        NumberSpinnerModel hm = new NumberSpinnerModel(64, 64, 1256, 8);

        // The key is present only if loadLaxSettings found an -Xmx value; otherwise the problem is
        // logged and the spinner keeps the model's starting value.
        String timestr = (String) PreferencesPanel.this.settings.get("memory");

        if (timestr != null)
        {
            hm.setValue(new Integer(timestr));
        }
        else
        {
            System.err.println(" COULD NOT READ MEMORY VALUE IN THE HashTable ");
        }

        PreferencesPanel.this.memorySpinner = new SpinnerPanel(hm);

        this.add(PreferencesPanel.this.memorySpinner, "3,3");

        this.add(new JLabel("Megabytes"), "4,3,l,c");
        this.validate();
    }

    public String toString()
    {
        return "System";
    }
}

/**
 * Spinner entry that pairs a quality fraction with its percent label, such as 0.5 with "50%". The
 * spinner displays toString, and applySettings reads quality back from the selected entry.
 */
private class QualityPercentage
{
    double quality = -1;
    String label = null;

    QualityPercentage(double quality)
    {
        this.quality = quality;
        // Truncates rather than rounds, so any fraction of a percent is dropped from the label.
        label = String.valueOf( (int) (quality * 100)) + "%";
    }

    public String toString()
    {
        return this.label;
    }
}

/**
 * Filing / grouping page for the list of default group names. Add prompts until it gets a valid
 * name or the user cancels, and Remove drops each selected name; both update the list model and
 * SystemPreferences together.
 */
private class GroupPrefs
    extends JPanel
{
    public GroupPrefs()
    {
        buildControls();
    }

    private void buildControls()
    {
        double[][] size = {
            {5, 10, 65, 40, 20, 5, 85, 45, 10, TableLayout.FILL, 5}, {
            5, TableLayout.PREFERRED, 5, 25, 5, 25,
            25, 5, 24, 5
        }
        };

        this.setLayout(new TableLayout(size));
        this.setBorder(new TitledBorder(new EtchedBorder(),
                                        "Filing / Grouping Preferences"));

        this.add(new JLabel(
            "<html><b>Default Groups</b><p>Default groups will automatically "
            + "be created and inserted into new projects."), "1,1,9,1");

        DefaultListModel model = new DefaultListModel();
        String[] groups = SystemPreferences.getDefaultGroupNames();
        for (int i = 0; i < groups.length; i++)
        {
            model.addElement(groups[i]);
        }

        final JList list = new JList(model);

        list.setBorder(new EtchedBorder());
        this.add(new JScrollPane(list), "2,3,7,6");

        final JPanel prefs = this;

        JButton add = new JButton("Add Group");
        add.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                // show dialog to enter group...
                String name = "";
                // Prompts again, without saying why, for as long as the name fails
                // validateGroupName. Cancel returns null and ends the add with nothing stored.
                do
                {
                    name = JOptionPane.showInputDialog(prefs,
                        "Enter a name for the new group", "Add Group",
                        JOptionPane.PLAIN_MESSAGE);

                    if (name == null)
                    {
                        return;
                    }
                }
                while (name == "" || !validateGroupName(name));

                model.addElement(name);
                SystemPreferences.addDefaultGroupName(name);
            }
        });

        this.add(add, "9,3");

        JButton remove = new JButton("Remove Group");
        remove.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                // JList allows multiple selection by default, so one click can remove several
                // names; each is removed from the model and from the store.
                Object[] vals = list.getSelectedValues();
                for (int i = 0; i < vals.length; i++)
                {
                    model.removeElement(vals[i]);
                    SystemPreferences.removeDefaultGroupName( (String) vals[i]);
                }
            }
        });
        this.add(remove, "9,5");
        this.validate();
    }

    /**
     * Accepts names of 1 to 99 characters that contain none of \ / : * ? " < > | ~ and are not one
     * of the reserved group names in any letter case. For example, "Trash", "trash" and "a/b" are
     * rejected, while "Weddings" passes.
     */
    private boolean validateGroupName(String name)
    {
        boolean valid = true;
        int len = name.length();
        if (len >= 100 || len <= 0)
        {
            return false;
        }

        for (int i = 0; i < len; i++)
        {
            char ch = name.charAt(i);
            if (ch == '\\' || ch == '/' || ch == ':' || ch == '*' ||
                ch == '?' || ch == '\"' || ch == '<' || ch == '>' ||
                ch == '|' || ch == '~')
            {
                valid = false;
                break;
            }
        }

        if (valid)
        {
            if (name.equalsIgnoreCase("All Images") ||
                name.equalsIgnoreCase("Ungrouped") ||
                name.equalsIgnoreCase("Composite Images") ||
                name.equalsIgnoreCase("Ordered Images") ||
                name.equalsIgnoreCase("Trash"))
            {
                return false;
            }
        }

        return valid;
    }

    public String toString()
    {
        return "Filing / Grouping";
    }
}

/**
 * Page with a single checkbox bound to SystemPreferences' working-with-low-res flag; buildTree
 * adds it only for one lab id.
 */
private class OtherPrefs
    extends JPanel
{
    public OtherPrefs()
    {
        buildControls();
    }

    private void buildControls()
    {
        double[][] size = {
            {5, 65, 40, 20, 5, 85, 45, 10, TableLayout.FILL, 5}, {5, 0, 0, 0,
            0, 0, 24, 5, 24, 5}
        };

        this.setLayout(new TableLayout(size));
        this.setBorder(new TitledBorder(new EtchedBorder(),
                                        "Other Preferences"));

        this.add(new JLabel("<html><b>Image Workflow"), "1,5,8,5");
        JCheckBox highResIsHomeBox = new JCheckBox(
            "<html>Sample Color Lab is keeping my high-resolution files at the lab."
            );
        highResIsHomeBox.setSelected(SystemPreferences.getWorkingWithLowRes());
        highResIsHomeBox.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                SystemPreferences.setWorkingWithLowRes(highResIsHomeBox.
                    isSelected());
            }
        });
        this.add(highResIsHomeBox, "1,6,8,6");

        this.validate();
    }

    public String toString()
    {
        return "Other Preferences";
    }
}

/**
 * Integration page for order output: an output switch, a table of print sizes with an id field for
 * each, and an install folder field. Values are read back only in save, which saveAndClose calls.
 * This inner class shares its simple name with the store class in the same package, so calls to
 * the store use the fully qualified name.
 */
private class PhotoOnePrefs
    extends JPanel
{
    /**
     * Maps each PrintSize to the text field holding its id; buildSizeTable fills it and save reads
     * it.
     */
    private HashMap sizeIdFields = new HashMap();
    JTextField installFolderField = null;

    public PhotoOnePrefs()
    {
        buildControls();
    }

    private void buildControls()
    {
        double[][] size = {
            {5, 65, 40, 20, 5, 85, 45, 10, TableLayout.FILL, 5}, {5, 0, 24, 12,
            24, 5, TableLayout.FILL, 15, 24, 2, 24, 5}
        };

        this.setLayout(new TableLayout(size));
        this.setBorder(new TitledBorder(new EtchedBorder(),
                                        "Photo One Integration"));

        JCheckBox outputBox = new JCheckBox(
            "<html>Output order information to Photo One."
            );
        // The output switch writes into SystemPreferences at once, and save reads it back to
        // decide whether to check anything.
        outputBox.setSelected(SystemPreferences.getOutputToPhotoOne());
        outputBox.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                SystemPreferences.setOutputToPhotoOne(outputBox.isSelected());
            }
        });
        this.add(outputBox, "1,2,8,2");

        this.add(new JLabel(
            "Add the Photo One print size id for each corresponding size."),
            "1,4,8,4");

        JScrollPane jsp = new JScrollPane(buildSizeTable());
        String sizeIdHeader = "  Size                Photo One Size ID";
        if (SystemPreferences.isMacOs)
        {
            sizeIdHeader = "  Size        Photo One Size ID";
        }

        JLabel columnHeader = new JLabel(sizeIdHeader);
        columnHeader.setHorizontalAlignment(SwingConstants.LEFT);
        columnHeader.setBackground(Color.white);
        jsp.setColumnHeaderView(columnHeader);
        this.add(jsp, "1,6,8,6");

        this.add(new JLabel("Photo One Install Folder:"), "1,8,8,8");
        JTextField folderRootField = new JTextField();
        // The field starts at the stored path; failing that, at a fixed fallback folder if that
        // folder exists; otherwise it stays empty.
        if (com.torberel.client.PhotoOnePrefs.getPhotoOnePath() != null)
        {
            folderRootField.setText(com.torberel.client.PhotoOnePrefs.getPhotoOnePath().
                                    getAbsolutePath());
        }
        else
        {
            if ( (new File("C:\\p6")).exists())
            {
                folderRootField.setText("C:\\p6");
            }
        }
        this.installFolderField = folderRootField;
        this.add(folderRootField, "1,10,8,10");

        this.validate();
    }

    /**
     * Builds one 22-pixel row per available print size, each inserted before the filling row, so
     * sizes stack from row 1 downward. The list is reversed first, which flips the order the
     * project returns. With three sizes, rowVal ends at 4, giving a preferred height of 22 x 4 =
     * 88 pixels inside the scroll pane.
     */
    private JPanel buildSizeTable()
    {
        double[][] sz2 = {
            {5, 75, 13, 85, 5}, {5, TableLayout.FILL, 5}
        };
        TableLayout otherLayout = new TableLayout(sz2);
        JPanel finalPanel = new JPanel(otherLayout);

        ArrayList sizes = new ArrayList(PreferencesPanel.this.mainWindow.
                                        getProject().getAvailableSizes(false));
        Collections.reverse(sizes);

        Iterator sizeIter = sizes.iterator();
        int rowVal = 1;
        while (sizeIter.hasNext())
        {
            PrintSize ps = (PrintSize) sizeIter.next();
            otherLayout.insertRow(rowVal, 22);
            finalPanel.add(new JLabel(ps.toString()), "1," + rowVal);
            JTextField idField = new JTextField();
            String id = com.torberel.client.PhotoOnePrefs.getPhotoOneId(ps);
            if (id != null)
            {
                idField.setText(id);
            }
            // The id field spans columns 2 and 3 and is pre-filled with any id already stored for
            // the size.
            finalPanel.add(idField, "2," + rowVal + ",3," + rowVal);
            sizeIdFields.put(ps, idField);
            rowVal++;
        }
        finalPanel.setPreferredSize(new Dimension(10, 22 * rowVal));
        finalPanel.invalidate();
        finalPanel.validate();
        return finalPanel;
    }

    public String toString()
    {
        return "Photo One Integration";
    }

    /**
     * Returns true at once when output is off, so nothing is checked. Otherwise each field's text
     * is copied into the store before the folder test. A missing folder shows a warning and
     * returns false, which stops saveAndClose; an existing folder is stored as an absolute path
     * and the store is saved.
     */
    public boolean save()
    {
        if (!SystemPreferences.getOutputToPhotoOne())
        {
            return true;
        }
        Iterator mapIter = this.sizeIdFields.entrySet().iterator();
        while (mapIter.hasNext())
        {
            Map.Entry entry = (Map.Entry) mapIter.next();
            String idVal = ( (JTextField) entry.getValue()).getText();
            if (idVal != null)
            {
                com.torberel.client.PhotoOnePrefs.setPhotoOneId( (PrintSize) entry.getKey(), idVal);
            }
        }
        File installFolder = new File(installFolderField.getText());
        if (!installFolder.exists())
        {
            SwingUtils.showMessageLater(PreferencesPanel.this,
                                        "<html>Error: The path you provided to the Photo One Program "
                                        +
                                        "<p>Directory does not exist. Please double check the path "
                                        +
                                        "<p>you entered and try to save again.", "Bad Photo One Path",
                                        JOptionPane.WARNING_MESSAGE);
            return false;
        }
        com.torberel.client.PhotoOnePrefs.setPhotoOnePath(installFolder.getAbsolutePath());
        com.torberel.client.PhotoOnePrefs.save();

        return true;
    }
}

/**
 * Projection page: chooses the lab file for new projects (or the stand-alone tool, lab id "1"),
 * finds more labs, and sets which display each of three components uses. Lab choices are written
 * at once through writeLabFile, and the page itself is passed to FindLabsDialog as its LabChooser.
 */
private class ProjectionPrefs
    extends JPanel
    implements ActionListener, ItemListener,
    FindLabsDialog.LabChooser
{
    private JComboBox labComboBox;
    private JCheckBox standaloneBox;
    private JButton findLabsButton;
    private JDialog screenDialog;
    /**
     * The toggle that currently carries the green outline in the screen dialog, and the border to
     * give it back when another toggle is clicked.
     */
    private AbstractButton selectedScreenButton;
    private Border selectedBorder;
    /**
     * Set by OK and cleared by Cancel in the screen dialog, then checked after the dialog closes.
     */
    private boolean screenChosen = false;

    public ProjectionPrefs()
    {
        super();
        buildControls();
    }

    private void buildControls()
    {
        double[][] size = {
            {10, 10, 10, 200, 30, TableLayout.PREFERRED, TableLayout.FILL, 10},
            {10, 40, 5, 28, 5, 28, 30, TableLayout.PREFERRED, 5, TableLayout.PREFERRED, 5, TableLayout.PREFERRED, 5, TableLayout.PREFERRED, TableLayout.FILL, 10}
        };
        this.setLayout(new TableLayout(size));
        this.setBorder(new TitledBorder(new EtchedBorder(),
                                        "Projection Preferences"));
        this.add(new JLabel("<html><b>Default Lab for New Projects"), "1,1,4,1");

        this.labComboBox = new JComboBox();
        // The combo is filled before the item listener is attached, so selections made while
        // filling write no lab file.
        this.onLabsChanged();
        this.labComboBox.addItemListener(this);

        boolean usingStandalone = false;
        // The lab id is the stored file name up to its first dot: "12.lab" gives "12", and "1"
        // marks the stand-alone tool.
        File newProjectLab = ProjectionSalesPreferences.getNewProjectLab();
        String labId = null;
        // Try to get the currently select new project lab.
        if (newProjectLab != null)
        {
            labId = newProjectLab.getName().substring(0,
                newProjectLab.getName().indexOf("."));
            usingStandalone = labId.equals("1");
        }

        this.standaloneBox = new JCheckBox("Use as a stand-alone tool");
        standaloneBox.setActionCommand("standalone");
        standaloneBox.addActionListener(this);
        standaloneBox.setSelected(usingStandalone);
        this.add(standaloneBox, "2,3,4,3");
        // If there is a lab selected, load it.
        if (newProjectLab != null)
        {
            // If the lab is standalone, choose the first lab in the list.
            if (usingStandalone)
            {
                if (this.labComboBox.getItemCount() > 0)
                {
                    this.onLabSelected(
                        ((com.torberel.utils.Lab)labComboBox.getItemAt(0)).
                        getLabId());
                }
            }
            else
            {
                // When this changes the combo's selection, the item listener writes that lab's
                // file again.
                this.onLabSelected(labId);
            }
        }
        this.add(labComboBox, "3,5");

        this.findLabsButton = new JButton("Find More Labs");
        findLabsButton.addActionListener(this);
        findLabsButton.setActionCommand("findlabs");
        this.add(findLabsButton, "5,5");
        // Disables the lab combo and the Find button while stand-alone is checked.
        updateEnabled();

        this.add(new JLabel("<html><b>Display Screens for Components"), "1,7,5,7");
        this.add(new JLabel("Compare Images", JLabel.RIGHT), "3,9");
        JButton compareScreenButton = new JButton("Set Display Screen...");
        compareScreenButton.setActionCommand("compareScreen");
        compareScreenButton.addActionListener(this);
        this.add(compareScreenButton, "5,9");

        this.add(new JLabel("Slide Show", JLabel.RIGHT), "3,11");
        JButton slideshowScreenButton = new JButton("Set Display Screen...");
        slideshowScreenButton.setActionCommand("slideshowScreen");
        slideshowScreenButton.addActionListener(this);
        this.add(slideshowScreenButton, "5,11");

        this.add(new JLabel("Projection Sales", JLabel.RIGHT), "3,13");
        JButton projectionScreenButton = new JButton("Set Display Screen...");
        projectionScreenButton.setActionCommand("projectionScreen");
        projectionScreenButton.addActionListener(this);
        this.add(projectionScreenButton, "5,13");
    }

    private void updateEnabled()
    {
        labComboBox.setEnabled(!standaloneBox.isSelected());
        findLabsButton.setEnabled(!standaloneBox.isSelected());
    }

    private ArrayList loadLabs()
    {
        ArrayList labList = new ArrayList(com.torberel.utils.
                                          Lab.getLabs().values());
        return labList;
    }

    /**
     * Refills the combo from the known labs: the stand-alone lab "1" is removed, the rest are
     * sorted by their natural order, and they are added in that order. Breaking right after the
     * removal also keeps the iterator from being advanced over the changed list.
     */
    public void onLabsChanged()
    {
        this.labComboBox.removeAllItems();

        ArrayList labList = loadLabs();

        if (labList != null)
        {
            // Remove the stand-alone lab so we can sort the rest of the labs...
            Iterator labItr = labList.iterator();
            while (labItr.hasNext())
            {
                com.torberel.utils.Lab lab = (com.torberel.utils.Lab)labItr.
                    next();
                if (lab.getLabId().equals("1"))
                {
                    labList.remove(lab);
                    break;
                }
            }

            // sort
            Collections.sort(labList);
            labItr = labList.iterator();
            while (labItr.hasNext())
            {
                this.labComboBox.addItem(labItr.next());
            }
        }
    }

    /**
     * Selects the first combo item whose lab id equals labId; with no match, the selection is
     * unchanged.
     */
    public void onLabSelected(String labId)
    {
        // select the lab with the same labId in the
        // combo box
        int num = this.labComboBox.getItemCount();
        for (int i = 0; i < num; i++)
        {
            Object item = this.labComboBox.getItemAt(i);
            if (item instanceof com.torberel.utils.Lab)
            {
                com.torberel.utils.Lab lab = (com.torberel.utils.Lab)item;
                if (labId.equals(lab.getLabId()))
                {
                    this.labComboBox.setSelectedIndex(i);
                    break;
                }
            }
        }
    }

    /**
     * Loops until the internet check passes or the user presses Cancel, which is option 0. Closing
     * the prompt returns -1, which is not 0, so the check simply runs again. The outer dialog
     * shows a wait cursor meanwhile, and it is reset on either exit.
     */
    private boolean ensureInternet()
    {
        PreferencesPanel.this.dialog.setCursor(new Cursor(Cursor.WAIT_CURSOR));
        while (!MonthNames.isInternetAvailable())
        {
            String message =
                "<html>Please make sure you are connected to the Internet and press the "
                + "<p>\"Continue\" button. If you are connected to the Internet and you keep "
                + "<p>receiving this message, you may need to restart the program for it to detect "
                + "<p>your connection.";
            String[] opt2 = {
                "Cancel", "Continue"
            };

            int choice = JOptionPane.showOptionDialog(PreferencesPanel.this.
                dialog,
                message,
                "Please connect to the Internet",
                JOptionPane.OK_CANCEL_OPTION,
                JOptionPane.WARNING_MESSAGE,
                null,
                opt2,
                opt2[1]);
            if (choice == 0)
            {
                PreferencesPanel.this.dialog.setCursor(new Cursor(Cursor.
                    DEFAULT_CURSOR));
                return false;
            }
        }
        PreferencesPanel.this.dialog.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
        return true;
    }

    /**
     * Find labs opens its dialog only once a connection is confirmed. Ticking the stand-alone box
     * writes lab "1" after a Yes, and any other answer unticks it again; unticking writes the lab
     * selected in the combo. The screen buttons pass component numbers to showScreenDialog: 0 for
     * projection, 1 for compare, 2 for slideshow.
     */
    public void actionPerformed(ActionEvent e)
    {
        String action = e.getActionCommand();
        if ("findlabs".equals(action))
        {
            if (this.ensureInternet())
            {
                FindLabsDialog findLabsDialog = new FindLabsDialog(PreferencesPanel.
                    this.mainWindow, this);
            }
        }
        else if ("standalone".equals(action))
        {
            if (this.standaloneBox.isSelected())
            {
                int result =
                    JOptionPane.showOptionDialog(this, "<html>PLEASE NOTE: The stand-alone tool can only be used to record <p>"
                                                 +
                                                 "orders. Any orders created using the stand-alone tool cannot <p>"
                                                 +
                                                 "be sent to a lab. <p><p>"
                                                 + "Would you like to continue?",
                                                 "Stand-Alone Tool",
                                                 JOptionPane.YES_NO_OPTION,
                                                 JOptionPane.WARNING_MESSAGE,
                                                 null, null, null);
                if (result == JOptionPane.YES_OPTION)
                {
                    this.writeLabFile("1");
                }
                else
                {
                    this.standaloneBox.setSelected(false);
                }
            }
            else
            {
                if (this.labComboBox.getItemCount() > 0)
                {
                    this.selectLabItem( (com.torberel.utils.Lab)labComboBox.
                                       getSelectedItem());
                }
            }
            this.updateEnabled();
        }
        else if ("compareScreen".equals(action))
        {
            this.showScreenDialog(1);
        }
        else if ("slideshowScreen".equals(action))
        {
            this.showScreenDialog(2);
        }
        else if ("projectionScreen".equals(action))
        {
            this.showScreenDialog(0);
        }
    }

    /**
     * A combo sends DESELECTED for the old item and SELECTED for the new one; acting only on
     * SELECTED writes the lab file once per change.
     */
    public void itemStateChanged(ItemEvent e)
    {
        Object source = e.getSource();
        if (source == this.labComboBox)
        {
            int stateChange = e.getStateChange();
            if (stateChange == ItemEvent.SELECTED)
            {
                this.selectLabItem( (com.torberel.utils.Lab)labComboBox.
                                   getSelectedItem());
            }
        }
    }

    private void selectLabItem(com.torberel.utils.Lab lab)
    {
        this.writeLabFile(lab.getLabId());
    }

    /**
     * Stores <labId>.lab in the lab catalog folder as the new-project lab, so "1" gives 1.lab;
     * buildControls reads the id back from this name.
     */
    private void writeLabFile(String labId)
    {
        ProjectionSalesPreferences.setNewProjectLab(
            new File(SystemPreferences.getLabCatalogDir(),
                     labId + ".lab"));
    }

    /**
     * Shows a modal chooser with one thumbnail toggle per screen, captured with Robot and scaled
     * to 200 pixels wide; the screen stored for this component starts outlined in green. OK or
     * Cancel disposes the dialog. The captures are then flushed and, if OK was pressed with a
     * toggle selected, that toggle's index picks the screen stored for the component.
     */
    private void showScreenDialog(int component)
    {
        this.screenDialog = new JDialog(mainWindow,
                                        "Set Display Screen", true);
        GraphicsEnvironment enviro = GraphicsEnvironment.getLocalGraphicsEnvironment();
        GraphicsDevice selectedScreen =
            ProjectionSalesPreferences.getDisplayScreen(component);
        GraphicsDevice[] screens = enviro.getScreenDevices();

        // Lay out the dialog
        double[][] size = {
            {TableLayout.FILL, TableLayout.PREFERRED, TableLayout.FILL}, {TableLayout.FILL, TableLayout.PREFERRED, 10, TableLayout.PREFERRED, 10, TableLayout.PREFERRED, TableLayout.FILL}
        };
        this.screenDialog.getContentPane().setLayout(new TableLayout(size));

        // Lay out the images
        JPanel screensPanel = new JPanel();
        // More than four screens wrap into a 4-column grid; otherwise the panel's default flow
        // layout keeps them in one row.
        if (screens.length > 4)
        {
            screensPanel.setLayout(new GridLayout(0, 4));
        }
        ButtonGroup buttonGroup = new ButtonGroup();
        this.screenDialog.getContentPane().add(
            new JLabel("<html><b>Available Displays:"), "1,1");

        // One listener serves OK, Cancel and each screen toggle. A numeric action command marks a
        // screen toggle: the previously outlined toggle gets the saved border back, and the
        // clicked one gets the green outline.
        ActionListener listener = new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                String actionCommand = e.getActionCommand();
                if ("displayOK".equals(actionCommand))
                {
                    PreferencesPanel.ProjectionPrefs.this.screenChosen = true;
                    PreferencesPanel.ProjectionPrefs.this.screenDialog.dispose();
                    PreferencesPanel.ProjectionPrefs.this.screenDialog = null;
                }
                else if ("displayCancel".equals(actionCommand))
                {
                    PreferencesPanel.ProjectionPrefs.this.screenChosen = false;
                    PreferencesPanel.ProjectionPrefs.this.screenDialog.dispose();
                    PreferencesPanel.ProjectionPrefs.this.screenDialog = null;
                }
                else
                {
                    boolean isInt = true;
                    try
                    {
                        Integer.parseInt(actionCommand);
                    }
                    catch (NumberFormatException nfe)
                    {
                        isInt = false;
                    }

                    if (isInt)
                    {
                        if (PreferencesPanel.ProjectionPrefs.this.selectedScreenButton != null)
                        {
                            PreferencesPanel.ProjectionPrefs.this.selectedScreenButton.
                                setBorder(PreferencesPanel.ProjectionPrefs.this.
                                          selectedBorder);
                        }
                        ( (AbstractButton)e.getSource()).setBorder(
                            BorderFactory.createLineBorder(Color.green, 2));
                        PreferencesPanel.ProjectionPrefs.this.
                            selectedScreenButton =
                            (AbstractButton)e.getSource();
                    }
                }
            }
        };

        BufferedImage[] images = new BufferedImage[screens.length];
        for (int i = 0; i < screens.length; i++)
        {
            GraphicsDevice screen = screens[i];
            try
            {
                // A Robot bound to a device captures in that device's coordinates, so the
                // rectangle starts at 0,0 with the device's width and height. Scaling by 200 /
                // width makes each thumbnail 200 pixels wide; a 1920-pixel screen is scaled by
                // about 0.104.
                Robot robot = new Robot(screen);
                Rectangle rec = screen.getDefaultConfiguration().getBounds();
                images[i] = robot.createScreenCapture(new Rectangle(0, 0,
                    (int)rec.getWidth(), (int)rec.getHeight()));
                images[i] = ImageUtils.scaleImage(images[i],
                                                  200.0 / images[i].getWidth());
                JToggleButton button = new JToggleButton(new ImageIcon(images[i]));
                button.setBorder(BorderFactory.createLineBorder(
                    screensPanel.getBackground(), 2));
                button.setFocusPainted(false);
                // The device is compared by identity with the one ProjectionSalesPreferences
                // returns. Only a matching toggle starts selected, and its plain border is kept in
                // selectedBorder.
                boolean selected = screen == selectedScreen;
                button.setSelected(selected);
                if (selected)
                {
                    this.selectedBorder = button.getBorder();
                    button.setBorder(BorderFactory.createLineBorder(Color.green,
                        2));
                    this.selectedScreenButton = button;
                }
                button.addActionListener(listener);
                // The command is the index into screens. If a capture fails, that screen gets no
                // toggle, but the other toggles keep their own indices, so the lookup at the end
                // still finds the right device.
                button.setActionCommand(String.valueOf(i));
                buttonGroup.add(button);
                screensPanel.add(button);
            }
            catch (AWTException e)
            {
                System.err.println("Error creating a screen capture: ");
                e.printStackTrace();
            }
        }
        this.screenDialog.getContentPane().add(screensPanel, "1,3");

        // Lay out the buttons
        JPanel buttonPanel = new JPanel();
        JButton cancel = new JButton("Cancel");
        cancel.setActionCommand("displayCancel");
        cancel.addActionListener(listener);
        buttonPanel.add(cancel);
        JButton ok = new JButton("OK");
        ok.setActionCommand("displayOK");
        ok.addActionListener(listener);
        buttonPanel.add(ok);
        this.screenDialog.getContentPane().add(buttonPanel, "1,5");

        // Done laying out the dialog
        Dimension screensSize = screensPanel.getPreferredSize();
        Dimension buttonSize = buttonPanel.getPreferredSize();
        // Sizes the dialog from its parts plus margins: thumbnails taking 410 x 160 and a 35-pixel
        // button row make a 460 x 295 dialog.
        this.screenDialog.setSize( (int) (screensSize.getWidth() + 50),
                                  (int) (screensSize.getHeight() +
                                         buttonSize.getHeight() + 100));
        this.screenDialog.setLocationRelativeTo(this);
        // Modal, so the code below runs only after OK or Cancel.
        this.screenDialog.setVisible(true);

        // Release the screen captures.
        for (int i = 0; i < images.length; i++)
        {
            // Flushes each capture once the dialog is gone, so its pixel data can be released.
            if (images[i] != null)
            {
                images[i].flush();
                images[i] = null;
            }
        }
        images = null;
        if (this.screenChosen && buttonGroup.getSelection() != null)
        {
            // The selected toggle's action command is the screen index. With no screen selected,
            // the stored screen stays.
            ProjectionSalesPreferences.setDisplayScreen(component,
                screens[Integer.parseInt(buttonGroup.getSelection().
                                         getActionCommand())]);
        }
    }

    public String toString()
    {
        return "Projection";
    }
}

/**
 * Compare images page: background color, cropping with the first mask, and showing tools on start.
 * The second checkbox reuses the optionCheckBox field, so actionPerformed reads the event's source
 * and action command rather than the field.
 */
private class CompareImagesPrefs
    extends JPanel
    implements ActionListener
{
    private JCheckBox optionCheckBox = null;

    private JButton colorButton = null;

    public CompareImagesPrefs()
    {
        buildControls();
    }

    private void buildControls()
    {
        double[][] size = {
            {5, TableLayout.PREFERRED, TableLayout.PREFERRED, TableLayout.FILL, 5}, {5, 15, TableLayout.PREFERRED, 5,
            TableLayout.PREFERRED, 10, TableLayout.PREFERRED, TableLayout.PREFERRED, 5, TableLayout.PREFERRED, 5, TableLayout.PREFERRED, 10,
            TableLayout.PREFERRED, TableLayout.PREFERRED, TableLayout.PREFERRED, TableLayout.FILL, 5}
        };
        this.setLayout(new TableLayout(size));
        this.setBorder(new TitledBorder(new EtchedBorder(),
                                        "Compare Images Preferences"));

        colorButton = new IconTextButton("Click");
        colorButton.setBackground(
            new Color(SystemPreferences.getCompareImagesBackgroundColor()));
        // The chosen color is stored at once as RGB; Cancel returns null and changes nothing.
        colorButton.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                Color color = JColorChooser.showDialog(
                    PreferencesPanel.this.dialog,
                    "Choose a background color",
                    colorButton.getBackground()
                    );
                if (color != null)
                {
                    colorButton.setBackground(color);
                    SystemPreferences.setCompareImagesBackgroundColor(color.
                        getRGB());
                }
            }
        });
        this.add(colorButton, "1,2");
        this.add(new JLabel("Compare Images background color"), "2,2");

        optionCheckBox =
            new JCheckBox("Crop images using the first Crop Mask");
        optionCheckBox.setActionCommand("FirstCropMask");
        optionCheckBox.addActionListener(this);
        optionCheckBox.setSelected(SystemPreferences.getCompareCropImage());
        // Built and loaded in every mode, but shown only when isProductionStudio is not set.
        if (!ImageMain.isProductionStudio)
        {
            this.add(optionCheckBox, "1,4,3,4");
        }

        optionCheckBox = new JCheckBox(
            "<html>Show tools when first viewing Compare Images " +
            "(TAB toggle the tools on and off)");
        optionCheckBox.setActionCommand("showtools");
        optionCheckBox.addActionListener(this);
        optionCheckBox.setSelected(
            SystemPreferences.getCompareImagesShowToolsToStart());
        this.add(optionCheckBox, "1,6,3,6");

        this.validate();
    }

    public void actionPerformed(ActionEvent e)
    {
        String action = e.getActionCommand();

        if ("FirstCropMask".equals(action))
        {
            boolean crop = ( (JCheckBox) e.getSource()).isSelected();
            SystemPreferences.setCompareCropImage(crop);
        }
        else if ("showtools".equals(action))
        {
            SystemPreferences.setCompareImagesShowToolsToStart(( (
                JCheckBox)e.getSource())
                .isSelected());
        }
    }

    public String toString()
    {
        return "Compare Images";
    }
}

/**
 * Page for the export DPI, used when isProductionStudio is set. loadSettings fills the text field
 * from SystemPreferences and saveSettings parses it back; revertPreferences calls reload and
 * saveAndClose calls saveSettings.
 */
private class TDPhotoshopPrefs
    extends JPanel
    implements ActionListener
{
    public static final String DEFAULT_DPI_KEY = "DefaultDPI";

    private int defaultDpi = 250;
    /**
     * The 250 shown at creation is replaced by the stored DPI when buildControls ends with
     * loadSettings.
     */
    private JTextField dpiField = new JTextField(String.valueOf(defaultDpi));

    // flag to determine if the user has done anything at all
    private boolean changed = false;

    public TDPhotoshopPrefs()
    {
        buildControls();
    }

    private void buildControls()
    {
        // Clears any earlier content so the layout is built from scratch.
        this.removeAll();
        this.invalidate();
        this.validate();

        double[][] size = {
            {10, TableLayout.FILL, 10}, {10, .4, 20, .3, TableLayout.FILL, 10}
        };
        this.setLayout(new TableLayout(size));
        this.setBorder(new TitledBorder(new EtchedBorder(),
                                        "Photoshop Preferences"));

        double[][] prefSize = {
            {100, 10, 100, TableLayout.FILL}, {.15, 15, TableLayout.PREFERRED, 5, TableLayout.FILL, 5, TableLayout.FILL, 5, TableLayout.FILL, 5, TableLayout.FILL}
        };
        JPanel prefsPanel = new JPanel(new TableLayout(prefSize));
        prefsPanel.add(new JLabel("<html><b>When exporting Photoshop files, use the " +
                                  "following DPI:"), "0,0,3,0");
        prefsPanel.add(new JLabel("Export DPI: "), "0,2");
        prefsPanel.add(this.dpiField, "2,2");

        this.add(prefsPanel, "1,1");

        this.loadSettings();
    }

    public void reload()
    {
        this.loadSettings();
    }

    /**
     * Shows the stored DPI and marks the page unchanged.
     */
    public void loadSettings()
    {
        this.dpiField.setText(String.valueOf(SystemPreferences.getDefaultDpi()));
        this.changed = false;
    }

    public void saveSettings()
    {
        try
        {
            SystemPreferences.setDefaultDpi(Integer.parseInt(this.dpiField.getText()));
        }
        catch (NumberFormatException e)
        {
            // Text that isn't an integer keeps the stored DPI.
        }
        // The changed flag is cleared whether or not the text parsed.
        this.changed = false;
    }

    public void actionPerformed(ActionEvent e)
    {
        this.changed = true;
    }

    public boolean isChanged()
    {
        return this.changed;
    }

    /**
     * Overloads Component.validate(), which takes no arguments, rather than overriding it, and
     * returns true in every case.
     */
    public boolean validate(boolean saving)
    {
        return true;
    }

    public String toString()
    {
        return "Photoshop Options";
    }
}

/**
 * Page for rulers, guide lines and snapping, used when isProductionStudio is set. The controls are
 * fields so that loadSettings and saveSettings can move values between them and SystemPreferences.
 * The default-guides box enables the unit buttons, and each unit button enables only its own value
 * field.
 */
private class TDRulerPrefs
    extends JPanel
    implements ActionListener
{
    public static final String RULER_KEY = "Ruler";
    public static final String LAYER_GUIDES_KEY = "LayerGuides";
    public static final String CUSTOM_GUIDES_KEY = "CustomGuides";
    public static final String SNAP_TO_GRID_KEY = "SnapToGrid";
    public static final String DEFAULT_GUIDES_KEY = "DefaultGuides";
    public static final String INCHES_SELECTED_KEY = "InchesSelected";
    public static final String VALUE_KEY = "Value";
    public static final String SNAP_TO_GRID_DEFAULT_VALUE_KEY =
        "SnapToGridDefaultValue";

    /**
     * Unit codes passed to enableFieldFor.
     */
    private static final int INCH_OPTION = 0;
    private static final int PERCENT_OPTION = 1;

    private JCheckBox rulerBox = new JCheckBox("Display Ruler");
    private JCheckBox layerGuidesBox = new JCheckBox(
        "Display Layer Guide Lines");
    private JCheckBox customGuidesBox = new JCheckBox(
        "Display Custom Guide Lines");
    private JCheckBox snapToGridBox = new JCheckBox("Enable Snap-To-Grid");
    private JCheckBox defaultGuidesBox = new JCheckBox(
        "Enable Default Guide Lines");

    private JRadioButton inchesButton = new JRadioButton();
    private JRadioButton percentButton = new JRadioButton();
    private JTextField inchesField = new JTextField("0.0");
    private JTextField percentField = new JTextField("0.0");
    private JTextField snapToleranceField = new JTextField(10);

    public TDRulerPrefs()
    {
        this.buildControls();
    }

    /**
     * Attaches this page as listener to the boxes and unit buttons, lays out the two sections,
     * then loads the stored values.
     */
    private void buildControls()
    {
        this.removeAll();
        this.invalidate();
        this.validate();

        double[][] size = {
            {10, TableLayout.FILL, 10}, {10, .4, 20, .3, TableLayout.FILL, 10}
        };
        this.setLayout(new TableLayout(size));
        this.setBorder(new TitledBorder(new EtchedBorder(),
                                        "Ruler & Guide Line Preferences"));

        double[][] prefSize = {
            {TableLayout.FILL}, {.15, 15, TableLayout.FILL, 5, TableLayout.FILL, 5, TableLayout.FILL, 5, TableLayout.FILL, 5, TableLayout.FILL}
        };
        JPanel prefsPanel = new JPanel(new TableLayout(prefSize));
        prefsPanel.add(new JLabel("<html><b>When the grid option is selected:"), "0,0");

        this.rulerBox.addActionListener(this);
        this.layerGuidesBox.addActionListener(this);
        this.customGuidesBox.addActionListener(this);
        this.snapToGridBox.addActionListener(this);

        prefsPanel.add(this.rulerBox, "0,2");
        prefsPanel.add(this.layerGuidesBox, "0,4");
        prefsPanel.add(this.customGuidesBox, "0,6");
        prefsPanel.add(this.snapToGridBox, "0,8");

        double[][] snapToleranceSize = {
            {20, TableLayout.PREFERRED, TableLayout.PREFERRED, TableLayout.FILL}, {TableLayout.PREFERRED}
        };
        JPanel snapTolerancePanel = new JPanel(new TableLayout(
            snapToleranceSize));
        snapTolerancePanel.add(new JLabel("Snap Tolerance: "), "1,0");
        snapTolerancePanel.add(this.snapToleranceField, "2,0");
        prefsPanel.add(snapTolerancePanel, "0,10");

        this.add(prefsPanel, "1,1");

        // now for the guide lines...
        double[][] guideSize = {
            {25, 25, .1, 5, TableLayout.FILL}, {.15, 15, .25, 5, TableLayout.FILL, 5, TableLayout.FILL}
        };
        JPanel guidePanel = new JPanel(new TableLayout(guideSize));
        guidePanel.add(new JLabel("<html><b>Default Guide Lines"), "0,0,4,0");

        this.defaultGuidesBox.addActionListener(this);
        this.inchesButton.addActionListener(this);
        this.percentButton.addActionListener(this);

        ButtonGroup unitSelection = new ButtonGroup();
        unitSelection.add(this.inchesButton);
        unitSelection.add(this.percentButton);

        guidePanel.add(this.defaultGuidesBox, "0,2,4,2");

        guidePanel.add(this.inchesButton, "1,4");
        guidePanel.add(this.percentButton, "1,6");

        guidePanel.add(this.inchesField, "2,4");
        guidePanel.add(this.percentField, "2,6");

        guidePanel.add(new JLabel("inches from the edge of the canvas"), "4,4");
        guidePanel.add(new JLabel("percent from the edge of the canvas"), "4,6");

        this.add(guidePanel, "1,3");

        this.loadSettings();
    }

    /**
     * Enables the field for the chosen unit and disables the other one; an unknown option changes
     * nothing and returns false.
     */
    private boolean enableFieldFor(int option)
    {
        boolean success = true;

        switch (option)
        {
            case INCH_OPTION:
                this.inchesField.setEnabled(true);
                this.percentField.setEnabled(false);
                break;
            case PERCENT_OPTION:
                this.percentField.setEnabled(true);
                this.inchesField.setEnabled(false);
                break;
            default:
                success = false;
        }

        return success;
    }

    /**
     * A value field is enabled only when guides are on and its unit is selected. With guides on
     * and inches chosen, the inches field is editable and the percent field is not.
     */
    private void setGuideControlsEnabled(boolean enabled)
    {
        this.inchesButton.setEnabled(enabled);
        this.percentButton.setEnabled(enabled);
        this.inchesField.setEnabled(enabled && this.inchesButton.isSelected());
        this.percentField.setEnabled(enabled && this.percentButton.isSelected());
    }

    /**
     * Writes the value into the field of whichever unit is selected, so the unit buttons must be
     * set first.
     */
    private void setDefaultGuideValue(double value)
    {
        if (this.inchesButton.isSelected())
        {
            this.inchesField.setText(String.valueOf(value));
        }
        else
        {
            this.percentField.setText(String.valueOf(value));
        }
    }

    /**
     * Reads the chosen unit's field. Text that is not a number and negative values both become
     * 0.0, so "-2.5" and "abc" give "0.0" while "1.25" stays as it is.
     */
    private String readGuideValue(boolean inches)
    {
        double value = 0.0;
        try
        {
            if (inches)
            {
                value = Double.parseDouble(this.inchesField.getText());
            }
            else
            {
                value = Double.parseDouble(this.percentField.getText());
            }
        }
        catch (NumberFormatException e)
        {
            value = 0.0;
        }

        if (value < 0)
        {
            value = 0.0;
        }

        return String.valueOf(value);
    }

    private void setSnapTolerance(int tolerance)
    {
        this.snapToleranceField.setText(String.valueOf(tolerance));
    }

    // if the text isn't a non-negative integer, reverts to the default value of 10
    private String readSnapTolerance()
    {
        int tolerance = 10;
        try
        {
            tolerance = Integer.parseInt(this.snapToleranceField.getText());
        }
        catch (NumberFormatException e)
        {
            tolerance = 10;
        }

        if (tolerance < 0)
        {
            tolerance = 10;
        }

        return String.valueOf(tolerance);
    }

    /**
     * The ruler, layer, custom and snap boxes also send events here but need no reaction; only the
     * guides box and the unit buttons change which controls are enabled.
     */
    public void actionPerformed(ActionEvent e)
    {
        Object source = e.getSource();
        if (source == this.defaultGuidesBox)
        {
            this.setGuideControlsEnabled(this.defaultGuidesBox.isSelected());
        }
        else if (source == this.inchesButton)
        {
            this.enableFieldFor(INCH_OPTION);
        }
        else if (source == this.percentButton)
        {
            this.enableFieldFor(PERCENT_OPTION);
        }
    }

    public void reload()
    {
        this.loadSettings();
    }

    /**
     * Order matters here. The radio buttons are set before setDefaultGuideValue picks its field,
     * and setGuideControlsEnabled runs last, so disabled guides override the enabling done by
     * enableFieldFor. setSelected fires no action events, so these calls are made directly instead
     * of through actionPerformed.
     */
    public void loadSettings()
    {
        this.rulerBox.setSelected(SystemPreferences.getRuler());
        this.layerGuidesBox.setSelected(SystemPreferences.getLayerGuides());
        this.customGuidesBox.setSelected(SystemPreferences.getCustomGuides());
        this.snapToGridBox.setSelected(SystemPreferences.getSnapToGrid());
        this.setSnapTolerance(SystemPreferences.getSnapToGridDefaultValue());

        // guides
        boolean defaultGuidesBool = SystemPreferences.getDefaultGuides();
        boolean inchesSelected = SystemPreferences.getInchesSelected();
        double value = SystemPreferences.getValue();

        this.enableFieldFor( (inchesSelected ? INCH_OPTION : PERCENT_OPTION));
        this.inchesButton.setSelected(inchesSelected);
        this.percentButton.setSelected(!inchesSelected);
        this.defaultGuidesBox.setSelected(defaultGuidesBool);
        this.setDefaultGuideValue(value);
        this.setGuideControlsEnabled(defaultGuidesBool);
    }

    /**
     * Writes each control into SystemPreferences. The tolerance and guide value pass through the
     * read helpers, so bad text is stored as 10 or 0.0, and the guide value comes from the field
     * of the selected unit.
     */
    public void saveSettings()
    {
        SystemPreferences.setRuler(this.rulerBox.isSelected());
        SystemPreferences.setLayerGuides(this.layerGuidesBox.isSelected());
        SystemPreferences.setCustomGuides(this.customGuidesBox.isSelected());
        SystemPreferences.setSnapToGrid(this.snapToGridBox.isSelected());
        SystemPreferences.setSnapToGridDefaultValue(Integer.parseInt(this.
            readSnapTolerance()));
        SystemPreferences.setDefaultGuides(this.defaultGuidesBox.isSelected());
        SystemPreferences.setInchesSelected(this.inchesButton.isSelected());
        SystemPreferences.setValue(Double.parseDouble(this.
                                                      readGuideValue(this.inchesButton.isSelected())));
    }

    public String toString()
    {
        return "Designer Ruler Options";
    }
}

/**
 * Page with one checkbox for alignment verification, used when isProductionStudio is set.
 * loadSettings syncs the box from SystemPreferences and saveSettings writes it back; the changed
 * flag records user clicks between the two.
 */
public class TDSavePrefs
    extends JPanel
    implements ActionListener
{
    // default prefs key entries
    public static final String ALIGNMENT_VERIFICATION_KEY =
        "EnableAlignmentVerification";
    // controls for the save prefs
    private JCheckBox alignmentBox = new JCheckBox(
        "Enable Alignment Verification");

    // true once the check box has been changed
    private boolean changed = false;

    public TDSavePrefs()
    {
        // build the controls
        this.buildControls();
    }

    // name shown in the preferences tree
    public String toString()
    {
        return "Saving Options";
    }

    private void buildControls()
    {
        // specify the layout
        double[][] layout = {
            {10, TableLayout.FILL, 10},
            {10, 60, 30, 10}
        };
        this.setLayout(new TableLayout(layout));
        this.setBorder(new TitledBorder(new EtchedBorder(),
                                        "Ruler & Guide Line Preferences"));

        // let's add the explanation
        JLabel verificationBlurb = new JLabel(
            "<html><b>Alignment Verification</b>" +
            "<p>When activated, alignment verification will check to make " +
            "sure that any layers that appear to have one or more of their " +
            "edges lined up with each other are in fact aligned, and not " +
            "just very close.");
        this.add(verificationBlurb, "1,1");
        this.alignmentBox.addActionListener(this);
        this.add(this.alignmentBox, "1,2");

        this.loadSettings();
    }

    // called any time the check box changes state
    public void actionPerformed(ActionEvent e)
    {
        this.changed = true;
    }

    /**
     * Nothing really to validate.
     * @param saving boolean
     * @return boolean
     */
    public boolean validate(boolean saving)
    {
        return true;
    }

    /**
     * Adds the defaults to the given Map
     * @param defaultsTable Map
     */
    public void putDefaults(Map defaultsTable)
    {
        // Puts the key into the caller's map with true as its default.
        defaultsTable.put(ALIGNMENT_VERIFICATION_KEY, new Boolean(true));
    }

    public void saveSettings()
    {
        SystemPreferences.setAlignmentVerificationValueTurnedOn( (this.alignmentBox.
            isSelected()));
        this.changed = false;
    }

    // allow for polling to see if the settings have been changed
    public boolean isChanged()
    {
        return this.changed;
    }

    public void loadSettings()
    {
        this.syncCheckBox();
    }

    /**
     * setSelected fires no action event, so the flag cleared here stays false until the user
     * clicks the box.
     */
    public void syncCheckBox()
    {
        this.alignmentBox.setSelected(
            (SystemPreferences.getAlignmentVerificationValueTurnedOn()));
        this.changed = false;
    }
}
}
