package com.torberel.client;

import com.torberel.ui.FileChooser;
import com.torberel.utils.ImageData;
import com.torberel.utils.SwingUtils;
import com.torberel.utils.SystemPreferences;

import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Graphics2D;
import java.awt.Window;
import java.awt.image.BufferedImage;
import java.io.File;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.WindowConstants;

import info.clearthought.layout.TableLayout;

/**
 * Dialog that asks the user to locate an image file that could not be found at its original location,
 * either by choosing the image file itself or the folder that contains it.
 */
public class ImageLocator extends Thread {

    /**
     * Extending Thread lets a caller start the locator with start(); run() then shows the dialog
     * placed relative to the constructor's parent.
     */
    private File file = null;

    private JDialog dialog = null;

    private Window parent = null;

    private File folder = null;

    /**
     * Index the user picked in the cancel prompt. It starts at the cancel texts' default index, or
     * at -1 when there are no cancel texts.
     */
    private int choice;

    private ImageData imageRecord = null;

    private BufferedImage image = null;

    private CancelDialogText cancelText = null;

    /**
     * When true, an accepted file is written back into the ImageData record and saved.
     */
    private boolean associate;


    /**
     * Texts and option indices for the prompt shown when the user cancels. getDefaultOption must be
     * a valid index into getOptions(). Choosing the option at getCancelOption returns to the
     * locator instead of giving up.
     */
    public interface CancelDialogText {
        String getTitle();

        String getMessage();

        String[] getOptions();

        int getDefaultOption();

        int getCancelOption();
    }

    /* *
     * The most general constructor for an image locator. Gives the user two buttons, "Locate Image..." and
     * "Locate Folder..." representing the most general way of locating an image.
     *
     * @param parent Parent of the dialog
     * @param file The file to search for
     * @param tnImage A buffered image of the file to display to user.
     */
    public ImageLocator(Window parent, File file, BufferedImage tnImage, CancelDialogText cancelText) {
        initialize(parent, file, tnImage, cancelText, false);
    }

    /**
     * Constructor for locating an image, if you wish the image to be associated with the ImageData it's located.
     *
     * @param parent      the parent window for the dialog
     * @param file        the file that should be located
     * @param imageData   the imagedata for the image
     * @param associate   true if the image should be associated with the ImageData, otherwise use it only once
     */
    public ImageLocator(Window parent, File file, ImageData imageData, boolean associate) {
        this(parent, file, imageData, null, associate);
    }

    /**
     * Constructor for locating an image, if you wish the image to be associated with the ImageData it's located.
     *
     * @param parent      the parent window for the dialog
     * @param file        the file that should be located
     * @param imageData   the imagedata for the image, whose thumbnail is shown
     * @param cancelText  the texts of the dialog shown on cancel, or null
     * @param associate   true if the image should be associated with the ImageData, otherwise use it only once
     */
    public ImageLocator(Window parent, File file, ImageData imageData, CancelDialogText cancelText, boolean associate) {
        this.imageRecord = imageData;
        initialize(parent, file, imageData.getThumbnail(), cancelText, associate);
    }

    private void initialize(Window parent, File file, BufferedImage tnImage, CancelDialogText cancelText,
                            boolean associate) {
        this.file = file;
        this.associate = associate;
        this.parent = parent;
        this.cancelText = cancelText;

        image = tnImage;

        // Setup the dialog

        if (parent instanceof Frame) {
            // The dialog is modal, so setVisible in showDialog blocks until close() disposes it.
            // JDialog needs a Frame or Dialog owner, so any other window type is rejected.
            dialog = new JDialog((Frame) parent, "Locate Image", true);
        } else if (parent instanceof Dialog) {
            dialog = new JDialog((Dialog) parent, "Locate Image", true);
        } else
            throw new IllegalArgumentException("Parent window for Locate Image must be a Frame or Dialog");

        // The window's close box must go through handleCancel (the listener is added in
        // showDialog) so that the cancel prompt still runs.
        dialog.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);

        choice = this.cancelText != null ? this.cancelText.getDefaultOption() : -1;
    }

    public void run() {
        showDialog((Window) null);
    }

    /**
     * Show this dialog, placed relative to the given window, or relative to the constructor's parent if it is null.
     */
    public void showDialog(java.awt.Window parent) {

        dialog.addWindowListener(new java.awt.event.WindowAdapter() {
            @Override
            public void windowClosing(java.awt.event.WindowEvent e) {
                handleCancel();
            }
        });

        // Columns add up to 460 px and rows to 318 px, which fits the fixed 470 x 340 dialog set
        // below. Column 7 is 130 wide and row 3 is 120 high, so a thumbnail bounded to 110 px fits
        // that cell.
        double border = 10;
        // See layout manager for details.
        double size[][] = {{border, 25, 5, 130, 10, 130, 10, 130, border},
                {border, 28, 10, 120, 40, 70, 5, 25, border}};

        dialog.getContentPane().setLayout(new TableLayout(size));


        dialog.getContentPane().add(new JLabel("<html><font size=+1>Unable to locate high-resolution image file"),
                "1,1,7,1");

        String imageText = "<html>The image: <p><p>" + getOriginalFileName() + "<p><p>" +
                "could not be found at its original location: ";

        dialog.getContentPane().add(new JLabel(imageText), "1,3,5,3");

        dialog.getContentPane().add(new JScrollPane(new JLabel(file.getAbsolutePath())),
                "1,4,7,4");

        dialog.getContentPane().add(new JLabel("<html>If the name of this image has changed, please locate it using " +
                "the \"Locate Image\" button. If the image is still named the same, simply locate the folder that " +
                "the image is in by pressing the \"Locate Folder\" button."), "1,5,7,5");

        dialog.getContentPane().add(new JPanel() {
            public void paint(java.awt.Graphics g) {
                super.paint(g);
                // Scales the thumbnail to fit 110 x 110 and keeps its aspect ratio. A 400 x 200
                // image becomes 110 x 55. A 200 x 400 image first becomes 110 x 220, then 55 x
                // 110. Smaller images are drawn at their own size.
                int maxd = 110;
                // Nothing is drawn once a cancel choice has cleared the file.
                if (getFile() != null) {
                    double aspect = (double) (getImage().getWidth()) / (double) getImage().getHeight();
                    int width = getImage().getWidth();
                    int height = getImage().getHeight();
                    if (width > maxd) {
                        width = maxd;
                        height = (int) ((double) width / aspect);
                    }
                    if (height > maxd) {
                        height = maxd;
                        width = (int) ((double) height * aspect);
                    }

                    // Center the image
                    int x = getSize().width / 2 - (width / 2);
                    int y = getSize().height / 2 - (height / 2);
                    ((Graphics2D) g).drawImage(getImage(), x, y, width, height, this);
                }
            }
        }, "7,3");

        JButton cancelButton = new JButton("Cancel");
        cancelButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent e) {
                handleCancel();
            }
        });

        dialog.getContentPane().add(cancelButton, "3,7");

        JButton locateImageButton = new JButton("Locate Image...");
        locateImageButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent e) {
                try {

                    // Find the parent directory of the current file
                    File parentDir = getFile().getParentFile();
                    // Falls back to the last folder images were added from when the path has no
                    // parent or its folder no longer exists.
                    if (parentDir == null || parentDir != null && !parentDir.exists()) {
                        parentDir = SystemPreferences.getAddImagesLastDir();
                    }

                    // Display a file chooser with this directory showing
                    FileChooser locateFile = new FileChooser(parentDir);
                    locateFile.setSelectionMode(JFileChooser.FILES_ONLY);
                    locateFile.setShowPreview(true);
                    if (locateFile.showOpenDialog(getDialog()) == JFileChooser.APPROVE_OPTION) {
                        // acceptFile resets the cursor on both of its outcomes.
                        getDialog().setCursor(new java.awt.Cursor(java.awt.Cursor.WAIT_CURSOR));
                        File selectedFile = locateFile.getSelectedFile();
                        // On failure acceptFile has already shown a warning, and the dialog stays
                        // open for another try.
                        if (acceptFile(selectedFile)) {
                            close();
                        }
                    }
                } catch (OutOfMemoryError ex) {
                    showImageTooBig();
                }
            }
        });

        dialog.getContentPane().add(locateImageButton, "7,7");

        JButton locateFolderButton = new JButton("Locate Folder...");
        locateFolderButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent e) {
                try {
                    // Find the parent directory of the current file
                    File parentDir = getFile().getParentFile();
                    if (parentDir == null || parentDir != null && !parentDir.exists()) {
                        parentDir = SystemPreferences.getAddImagesLastDir();
                    }

                    // Display a file chooser with this directory showing
                    FileChooser locateFile = new FileChooser(parentDir);
                    // On macOS only folders can be picked. Elsewhere a file may be picked too, and
                    // its folder is used instead.
                    locateFile.setSelectionMode(SystemPreferences.isMacOs ? JFileChooser.DIRECTORIES_ONLY :
                            JFileChooser.FILES_AND_DIRECTORIES);
                    locateFile.setShowPreview(true);
                    if (locateFile.showOpenDialog(getDialog()) == JFileChooser.APPROVE_OPTION) {
                        File selectedFile = locateFile.getSelectedFile();

                        // Get the parent file of this directory
                        if (!selectedFile.isDirectory()) {
                            selectedFile = selectedFile.getParentFile();
                        }

                        // The folder must hold the image under its original file name; a renamed
                        // image has to go through Locate Image.
                        File image = new File(selectedFile, getOriginalFileName());

                        if (acceptFile(image)) {
                            close();
                        }
                    }
                } catch (OutOfMemoryError ex) {
                    showImageTooBig();
                }
            }
        });

        dialog.getContentPane().add(locateFolderButton, "5,7");

        dialog.getContentPane().validate();

        dialog.setSize(470, 340);
        // A null argument, as passed by run(), falls back to the constructor's parent.
        if (parent == null) {
            dialog.setLocation(SwingUtils.getLocationRelativeTo(dialog, this.parent));
        } else {
            dialog.setLocation(SwingUtils.getLocationRelativeTo(dialog, parent));
        }

        dialog.setResizable(false);

        // Blocks here until close() disposes the modal dialog.
        dialog.setVisible(true);

    }

    /**
     * The advice differs on macOS, where memory is set through the program's Info.plist rather
     * than through the preferences.
     */
    private void showImageTooBig() {
        String message = "<html>We were not able to generate the thumbnail for one of the images. <p>" +
                "The image file was bigger than was possible to hold in memory for <p>" +
                "generating the thumbnail in " + ImageMain.appName + ". <p>";
        if (!SystemPreferences.isMacOs) {
            message = message + "You can try to allocate more memory to " + ImageMain.appName + " by going to <p>" +
                    "Preferences under Setup on the main menu, and then selecting System <p>" +
                    "Options.";
        } else {
            message = message + "If you wish to allocate more memory to " + ImageMain.appName + " and know <p>" +
                    "how to edit a program's Info.plist file,  please do so. For assistance <p>" +
                    "on this topic, please contact our customer support (contact information <p>" +
                    "available at http://www.acmephoto.example).";
        }
        // Notify image too big
        SwingUtils.showMessageLater(dialog, message, "Image Too Big", JOptionPane.WARNING_MESSAGE);
    }

    /**
     * Returns false after a warning if the file does not exist. Otherwise it stores the file,
     * optionally remembers its folder for finding other missing images, and returns true. The wait
     * cursor is reset on both paths.
     */
    private boolean acceptFile(File file) {

        dialog.setCursor(new java.awt.Cursor(java.awt.Cursor.WAIT_CURSOR));

        // Check if the specified file exists
        if (!file.exists()) {
            // Specified directory does not contain specified image file
            String message = "<html>The image named:<p><p>" + getOriginalFileName() + "<p><p>" +
                    "could not be located in the folder you specified. <p>" +
                    "Please use the \"Locate Image\" button if you renamed the image, <p>" +
                    "or select a diffent folder.";
            SwingUtils.showMessageLater(dialog, message, "Could not find image.", JOptionPane.WARNING_MESSAGE);
            dialog.setCursor(new java.awt.Cursor(java.awt.Cursor.DEFAULT_CURSOR));
            return false;
        } else {
            this.file = file;
            dialog.setCursor(new java.awt.Cursor(java.awt.Cursor.DEFAULT_CURSOR));
            if (JOptionPane.showConfirmDialog(dialog, "<html>Do you want us to look in this folder for any <p>other missing images?",
                    "Check this folder automatically?", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE) ==
                    JOptionPane.YES_OPTION) {
                // A chosen directory is kept as it is; for a file, its parent folder is
                // remembered.
                if (!file.isDirectory()) {
                    folder = file.getParentFile();
                } else {
                    folder = file;
                }
            }
            // Only the record-based constructors set imageRecord. With associate set, the new
            // location is saved to the record's XML.
            if (associate && imageRecord != null) {
                imageRecord.setOriginalFile(file);
                imageRecord.saveXml();
            }
            return true;
        }
    }

    /**
     * Without cancel texts the dialog just closes, and the file stays as it was passed to the
     * constructor. With them, picking the cancel index keeps the locator open. Any other index,
     * including -1 when the prompt itself is closed, clears the file and closes.
     */
    private void handleCancel() {
        // Ask the user what to do about the missing image
        if (cancelText != null) {
            String[] options = cancelText.getOptions();

            choice = JOptionPane.showOptionDialog(dialog, cancelText.getMessage(), cancelText.getTitle(),
                    JOptionPane.DEFAULT_OPTION, JOptionPane.WARNING_MESSAGE, null, options,
                    options[cancelText.getDefaultOption()]);

            // Any choice but the cancel index gives up on the file and closes the dialog
            if (choice != cancelText.getCancelOption()) {
                file = null;
                close();
            }
        } else {
            close();
        }
    }

    /**
     * Get the user's cancel choice (as specified with the CancelDialogText object passed into the constructor).
     *
     * @return The index of the cancel choice
     */
    public int getChoice() {
        return choice;
    }

    /**
     * Get the User specified file location.
     *
     * @return The specified file
     */
    public File getFile() {
        // Null after the user gave up on the file in the cancel prompt.
        return file;
    }

    /**
     * Get the File object corresponding to a folder. Null
     * if the user did not specify a folder.
     *
     * @return The user specified folder, or null if no folder was specified.
     */
    public File getFolder() {
        // Non-null only after an accepted file and a yes to checking its folder for other missing
        // images.
        return folder;
    }

    /**
     * Flushes the thumbnail's cached resources and disposes the dialog, which releases the blocked
     * showDialog call.
     */
    private void close() {
        image.flush();
        dialog.dispose();
    }

    private JDialog getDialog() {
        return dialog;
    }

    private BufferedImage getImage() {
        return image;
    }

    private ImageData getImageRecord() {
        return imageRecord;
    }

    private String getOriginalFileName() {
        return imageRecord != null ? imageRecord.getOriginalFileName() : file.getName();
    }


}
