/*
 * Offers a modal "Add Images" dialog that imports either a folder, optionally with its subfolders,
 * or a set of chosen image files into the open project. With no project open, the constructor
 * shows a warning and builds no dialog. Otherwise it registers itself with the project through
 * queueImportTask, binds Escape to close, and shows the dialog, which blocks until it is closed.
 * Each pick updates the owner's working directory, may warn about adding local files to a remote
 * project, and then hands the files to Importer, which creates an ImportTask. Closing cancels and
 * waits for the latest import, disposes the dialog, then signals importQueue, the hook that
 * getImportQueue exposes.
 */
package com.torberel.client;

import com.torberel.ui.FileChooser;
import com.torberel.utils.KeyboardShortcutQueue;
import com.torberel.utils.SwingUtils;
import com.torberel.utils.SystemPreferences;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.io.File;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.KeyStroke;

import info.clearthought.layout.TableLayout;

public class ProjectWindowOpener implements ActionListener, WindowListener {

  // Instance data
  public JDialog dialog = null;

  public JDialog infoDialog = null;

  private ImageMain owner = null;

  private ImageProject projectView = null;

  private JCheckBox includeSubfolders = null;

  /**
   * Most recent import started from this dialog; closeDialog cancels only this one.
   */
  private ImportTask importTask = null;

  /**
   * Signalled once the dialog has been disposed, after any running import has been waited for.
   */
  private CompletionHook importQueue = new CompletionHook();

  /**
   * Constructor
   */
  public ProjectWindowOpener(ImageMain owner, ImageProject projectView) {

    this.owner = owner;
    this.projectView = projectView;
    // Without a project the dialog field stays null, so the warning has no parent window.
    if (this.projectView == null) {
      showOpenProjectWarning();
      return;
    }

    this.dialog = new JDialog(this.owner, "Add Images", true);
    this.dialog.addWindowListener(this);
    this.dialog.setResizable(false);
    this.dialog.getContentPane().setLayout(new GridLayout(1, 1, 0, 0));
    this.dialog.setSize(new Dimension(360, 268));
    this.dialog.getContentPane().add(buildPanel());
    // Window-close clicks reach windowClosing, which routes through closeDialog so imports are
    // stopped before disposal.
    this.dialog.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
    this.dialog.setLocation(SwingUtils.getLocationRelativeTo(dialog, owner));

    // Registration has to come before setVisible, because a modal dialog blocks there until it is
    // disposed.
    this.projectView.queueImportTask(this);

    AbstractAction closeAction = new AbstractAction() {

      public void actionPerformed(ActionEvent arg0) {
        closeDialog();
      }
    };

    // Escape is bound to the same closeDialog path as the Close button.
    KeyboardShortcutQueue.getInstance().getInputMap(this.dialog).put(
        KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "CLOSE_WINDOW");

    KeyboardShortcutQueue.getInstance().getActionMap(this.dialog).put(
        "CLOSE_WINDOW", closeAction);
    this.dialog.setVisible(true);

  }

  /**
   * Constructs the main panel.
   */
  public JPanel buildPanel() {

    JPanel buildPanel = new JPanel();

    double gap = 15;
    double pad = 10;
    double spot = 0;
    // Column 3 to 4 holds the buttons; the zero-height row and the padding rows only space out the
    // sections.
    double[][] layout = {{gap, 165, 15, 65, 85, 15},
        {gap, 25, pad, spot, pad, 35, 20, 25, 35, 30, 28, gap}};
    buildPanel.setLayout(new TableLayout(layout));

    buildPanel.add(new JLabel(
        "<html><font size=+1><b>Add images to the current project</b></font></html>"),
        "1,1,4,1");

    buildPanel.add(new JLabel("Add a folder of images :"), "1,5");

    includeSubfolders = new JCheckBox("Include sub folders");
    buildPanel.add(includeSubfolders, "3,6,4,6");

    JButton add = new JButton("Locate Folder...");
    add.setToolTipText("Locate the folder of images you wish to add to this project");
    add.setName("addfolder");
    add.addActionListener(this);
    buildPanel.add(add, "3,5,4,5");

    buildPanel.add(new JLabel("Add an individual image :"), "1,8");

    JButton addImage = new JButton("Locate Image...");
    addImage.setToolTipText("Locate the image you wish to add to this project");
    addImage.setName("addimage");
    addImage.addActionListener(this);
    buildPanel.add(addImage, "3,8,4,8");

    JButton close = new JButton("Close");
    close.setName("close");
    close.addActionListener(this);
    buildPanel.add(close, "4,10");

    return buildPanel;
  }

  /**
   * Lets the user pick a folder of images to add.
   */
  private void chooseFolder() {

    FileChooser chooser = new FileChooser(owner.getWorkingDirectory());
    // The preview pane is enabled everywhere except macOS.
    if (!SystemPreferences.isMacOs) {
      chooser.setShowPreview(true);
    }
    chooser.setSelectionMode(JFileChooser.DIRECTORIES_ONLY);

    if (chooser.showOpenDialog(dialog) != JFileChooser.APPROVE_OPTION) {
      return;
    }

    File folder = chooser.getSelectedFile();
    // A file or a path that does not exist falls back to its parent folder.
    if (folder.isFile() || !folder.exists()) {
      folder = folder.getParentFile();
    }

    // The working directory becomes the folder's parent; for example picking /photos/shoot1 stores
    // /photos.
    File projectDir = (folder.isDirectory() ? folder : folder.getParentFile())
        .getParentFile();
    owner.setWorkingDirectory(projectDir);

    if (SystemPreferences.isCurrentLocationRemote()) {
      boolean canAdd;
      if (!SystemPreferences.isMacOs) {
        // On a remote project the folder must be a network path, starting with two backslashes on
        // Windows-style systems or "//" on macOS.
        canAdd = folder.getPath().startsWith("\\\\");
      } else {
        canAdd = folder.getPath().startsWith("//");
      }
      if (!canAdd) {
        String question = "<html>The project to which you are attempting to add images is a remote "
            + "<p>project. In order for these images to be correctly referenced from "
            + "<p>within the project, they will need to be copied over to the machine "
            + "<p>storing the project and located when the program asks for it. If this "
            + "<p>is not done, you may encounter problems uploading orders or opening "
            + "<p>images in an external editor. In order to avoid these complications, "
            + "<p>it is recommended that you only add images to a project while using "
            + "<p>the machine on which the project is located. "
            + "<p><p>Do you wish to add these images anyways?";
        int confirm = JOptionPane.showOptionDialog(dialog, question,
            "Adding Images to Remote Project", JOptionPane.YES_NO_OPTION,
            JOptionPane.WARNING_MESSAGE, null, null, null);
        // Only an explicit "No" cancels; closing the warning returns CLOSED_OPTION and the import
        // goes ahead.
        if (confirm == JOptionPane.NO_OPTION) {
          return;
        }
      }
    }

    Importer importer = new Importer(folder, includeSubfolders.isSelected());
    dialog.repaint();
    importer.start();
  }

  /**
   * Lets the user pick individual images to add.
   */
  private void chooseImages() {

    FileChooser chooser = new FileChooser(owner.getWorkingDirectory());
    chooser.enableMultiSelection(true);

    if (!SystemPreferences.isMacOs) {
      chooser.setShowPreview(true);
    }

    if (chooser.showOpenDialog(dialog) != JFileChooser.APPROVE_OPTION) {
      return;
    }

    File[] files = chooser.getSelectedFiles();
    // Both a null array and an empty one end with the same "No images added." notice.
    if (files == null) {

      SwingUtils.showMessageLater(this.dialog, "No images added.",
          "No images added.", JOptionPane.INFORMATION_MESSAGE);
      return;
    }
    if (files.length == 0) {

      SwingUtils.showMessageLater(this.dialog, "No images added.",
          "No images added.", JOptionPane.INFORMATION_MESSAGE);
      return;
    }

    // For a file, the working directory becomes its grandparent, for example /photos/shoot1/a.jpg
    // gives /photos, and that directory is also saved as the last add-images location.
    if (files[0].isFile()) {
      File projectFile = files[0].getParentFile().getParentFile();
      owner.setWorkingDirectory(projectFile);
      SystemPreferences.setAddImagesLastDir(owner.getWorkingDirectory());
      SystemPreferences.saveSettings();
    } else {
      owner.setWorkingDirectory(files[0].getParentFile());
    }

    // Only the first selected file's path is checked for the remote rule.
    if (SystemPreferences.isCurrentLocationRemote()) {
      boolean canAdd;
      if (!SystemPreferences.isMacOs) {
        canAdd = files[0].getPath().startsWith("\\\\");
      } else {
        canAdd = files[0].getPath().startsWith("//");
      }
      if (!canAdd) {
        String question = "<html>The project to which you are attempting to add images is a remote "
            + "<p>project. In order for these images to be correctly referenced from "
            + "<p>within the project, they will need to be copied over to the machine "
            + "<p>storing the project and located when the program asks for it. If this "
            + "<p>is not done, you may encounter problems uploading orders or opening "
            + "<p>images in an external editor. "
            + "<p>In order to avoid these complications, it is recommended that you only "
            + "<p>add images to a project while using the machine on which the project "
            + "<p>is located. "
            + "<p><p>Do you wish to add these images anyways?";
        int confirm = JOptionPane.showOptionDialog(dialog, question,
            "Adding Images to Remote Project", JOptionPane.YES_NO_OPTION,
            JOptionPane.WARNING_MESSAGE, null, null, null);
        if (confirm == JOptionPane.NO_OPTION) {
          return;
        }
      }
    }

    Importer importer = new Importer(files);
    dialog.repaint();
    importer.start();
  }

  /**
   * Closes the dialog, stopping any running import first.
   */
  private void closeDialog() {
    // Cancels and then blocks until the import stops; an interrupt while waiting is ignored and
    // closing carries on.
    if (this.importTask != null) {
      this.importTask.cancelImport();
      try {
        this.importTask.waitForImport();
      } catch (InterruptedException e) {

      }
    }
    this.dialog.dispose();
    // Signalled after dispose, so anything waiting on the hook sees the dialog already closed.
    importQueue.signal();
  }

  private void showOpenProjectWarning() {
    SwingUtils.showMessageLater(this.dialog, "Please open a project first.",
        "Open Project First", JOptionPane.WARNING_MESSAGE);
  }

  public CompletionHook getImportQueue() {
    return importQueue;
  }

  // ActionListener
  public void actionPerformed(ActionEvent event) {

    // Dispatches on the component names set in buildPanel rather than on action commands.
    String action = ((Component) event.getSource()).getName();
    if (action == null) {
      return;
    }

    if (action.equals("addfolder")) {
      chooseFolder();
    } else if (action.equals("addimage")) {
      chooseImages();
    } else if (action.equals("close")) {
      closeDialog();
    }
  }

  // WindowListeners
  public void windowClosing(WindowEvent e) {
    closeDialog();
  }

  public void windowIconified(WindowEvent e) {
  }

  public void windowDeiconified(WindowEvent e) {
  }

  public void windowOpened(WindowEvent e) {
  }

  public void windowDeactivated(WindowEvent e) {
  }

  public void windowActivated(WindowEvent e) {
  }

  public void windowClosed(WindowEvent e) {
  }

  /**
   * Holds either a folder with a subfolder flag or a file array; isFolder picks which ImportTask
   * constructor start uses.
   */
  private class Importer {

    private File[] files = null;

    private File folder = null;

    private boolean isFolder = true;

    private boolean includeSubfolders = false;

    public Importer(File folder, boolean includeSubfolders) {
      this.folder = folder;
      this.isFolder = true;
      this.includeSubfolders = includeSubfolders;
    }

    public Importer(File[] files) {
      this.files = files;
      this.isFolder = false;
    }

    public void start() {

      // The wait cursor covers only the creation of the ImportTask.
      owner.setCursor(new Cursor(Cursor.WAIT_CURSOR));
      if (isFolder) {
        // Replaces importTask, so a later close cancels only the newest import.
        importTask = new ImportTask(this.folder, projectView, owner,
            this.includeSubfolders, dialog);
      } else {
        importTask = new ImportTask(this.files, projectView, owner, dialog);
      }
      owner.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
    }
  }

}
