/*
 * Imports JPEG and TIFF files into an image project on a background thread, either from a folder
 * (optionally with sub folders) or from an explicit file list. Each constructor filters the files,
 * reports the case where none qualify, pauses the project's import queue, registers an
 * ImportFolder record and starts the Importer thread at once. Importer walks the files in order
 * and adds each one to the project. When a name is already taken, it asks the user through
 * RenameImage or applies a remembered rename or skip choice. A modal progress dialog, error
 * dialogs and cancel buttons share the volatile running flag, which the loop checks before each
 * file. After the loop a helper thread sorts and saves the project and resumes the import queue.
 */
package com.torberel.client;

import com.torberel.utils.FileUtils;
import com.torberel.utils.ImageData;
import com.torberel.utils.SwingUtils;
import com.torberel.utils.SystemPreferences;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;

import info.clearthought.layout.TableLayout;

/**
 * The ImportTask runs a background thread to add images to a project. It
 * handles duplicate image names and any other errors that may occur while
 * importing. Creating an import task object starts the import.
 */

public class ImportTask
{
    /**
     * Files to import, already filtered to image files; the loop processes them in this order.
     */
    private File[] files = null;

    /**
     * Set only by the folder constructor; the non-recursive listing reads this field.
     */
    private File folder = null;

    private ImageProject project = null;

    /**
     * Created in each constructor before the Importer, so the thread always has a dialog to
     * update.
     */
    public MyProgressDialog progressDialog = null;

    public ImageMain mainWindow = null;

    /**
     * Index of the file whose name is being resolved; addNamedImage reads files[currentIndex], so
     * it must be set to the loop index before that call.
     */
    public int currentIndex = 0;

    /**
     * Shared by the importer thread, the event thread and the dialogs; setting it false stops the
     * loop before the next file, and it also decides whether the progress dialog is shown.
     */
    private volatile boolean running = true;

    /**
     * Once true, later name collisions are renamed with uniqueName without asking; it is set from
     * the rename dialog's checkbox.
     */
    private boolean rememberChoice = false;

    /**
     * Once true, later name collisions are skipped silently; it is set when the user skips with
     * the checkbox ticked.
     */
    private boolean skipAll = false;

    /**
     * Counts successful imports only; failed files do not change it.
     */
    private int addedCount = 0;

    private Importer importer = null;

    /**
     * Registered with the project before the import starts; its time stamp is passed to every
     * image this task adds.
     */
    private ImportFolder folderRecord = null;

    private Component parentComponent = null;

    /** The upper-cased names of the images that are already in the project */
    private Set addedNames = null;

    /**
     * Copied from the project's hasFlaggedImage after each successful add, and reset to false when
     * the importer starts.
     */
    public boolean bestGuessThumbnails = false;

    /**
     * Creates a new ImportTask
     * 
     * @param folder
     *            The folder to import images from
     * @param project
     *            The project to add the images to
     * @param main
     *            ImageMain object
     * @param subDirectories
     *            True if images in sub folders should be added too
     */
    public ImportTask(File folder, ImageProject project, ImageMain main, boolean subDirectories, Component parentComponent)
    {
        // Fields are assigned before the existence check so getters work even when the import
        // never starts.
        this.folder = folder;
        this.parentComponent = parentComponent;
        this.project = project;
        this.mainWindow = main;
        // A missing folder leaves importer null, so startImport and waitForImport do nothing for
        // this task.
        if (!folder.exists() || !folder.isDirectory())
        {
            running = false;
            // Captured in a final local so the queued Runnable can use it after the constructor
            // returns.
            final String absolutePath = folder.getAbsolutePath();
            SwingUtilities.invokeLater(new Runnable()
            {
                public void run()
                {
                    JOptionPane.showMessageDialog(null, "Directory does not exist: " + absolutePath);
                }
            });
            return;
        }
        // A recursive listing can contain entries that are not files, so the loop below looks for
        // at least one real file rather than checking the array length.
        files = listImageFiles(folder, subDirectories);
        boolean containsImages = false;
        for (int i = 0; i < files.length; i++)
        {
            if (files[i].isFile())
            {
                containsImages = true;
                break;
            }
        }
        // With no real files nothing is registered with the project and no thread starts.
        if (!containsImages)
        {
            running = false;
            SwingUtils.showMessageLater(main, new StringBuffer(
                "<html>There are no images of the correct type in :<p> </p><p>").append(folder.getAbsolutePath())
                .append("</p><p> </p><p>Please try a different folder.</p></html>").toString(), "No images found!", JOptionPane.WARNING_MESSAGE);
            return;
        }
        // The project's import queue is paused while this task runs; the helper thread started
        // after the import loop resumes it.
        if (project.getImportQueue() != null)
        {
            project.getImportQueue().suspendImport();
        }
        folderRecord = new ImportFolder(folder);
        project.addImportInstance(folderRecord);
        // The dialog is sized for every entry in the list, so the progress value goes from 0 to
        // files.length.
        progressDialog = new MyProgressDialog(files.length, main.getBounds());
        importer = new Importer();
        startImport();
    }

    /**
     * Creates a new ImportTask
     * 
     * @param filesToAdd
     *            The files to import
     * @param project
     *            The project to add the images to
     * @param main
     *            ImageMain object
     */
    public ImportTask(File[] filesToAdd, ImageProject project, ImageMain main, Component parentComponent)
    {
        this.parentComponent = parentComponent;
        this.project = project;
        this.mainWindow = main;
        boolean containsImages = false;
        if (filesToAdd != null)
        {
            files = filesToAdd;
            // Keeps only regular image files; a null list skips this block and is treated like an
            // empty one.
            files = filterImageFiles(files);
            if (files.length == 0)
            {
                containsImages = false;
            }
            else
            {
                containsImages = true;
            }
        }
        // On this early return running stays true, but importer is null, so no import runs.
        if (!containsImages)
        {
            SwingUtils
                .showMessageLater(
                    main,
                    "<html><p>The image(s) you are trying to add to the project are not of the correct type. <p>Please make sure you select only JPEG and TIFF files, and try again.",
                    "Incorrect type.", JOptionPane.WARNING_MESSAGE);
            return;
        }
        if (project.getImportQueue() != null)
        {
            project.getImportQueue().suspendImport();
        }
        // The record uses the parent folder of the first file as passed in, before filtering, so
        // all files in the list share that folder's time stamp.
        folderRecord = new ImportFolder(filesToAdd[0].getParentFile());
        project.addImportInstance(folderRecord);
        progressDialog = new MyProgressDialog(files.length, main.getBounds());
        importer = new Importer();
        startImport();
    }

    /**
     * Runs the import
     */
    public void startImport()
    {
        // Starts the thread only if a constructor got as far as creating the importer and nothing
        // has cleared running yet.
        if (running && importer != null)
        {
            importer.start();
        }
    }

    /**
     * Waits for the import to be complete
     */
    public void waitForImport() throws InterruptedException
    {
        // Blocks the caller until the importer thread ends; the sort, save and queue resume run on
        // a separate thread and may still be pending when this returns.
        if (importer != null)
        {
            importer.join();
        }
    }

    /**
     * @return progress dialog for this import
     */
    public MyProgressDialog getProgressDialog()
    {
        return progressDialog;
    }

    /**
     * gets all of the image files in this folder (or folders if recursive is
     * true)
     */
    public File[] listImageFiles(File folder, boolean recursive)
    {
        // A null folder gives null, which the constructor would then dereference when it counts
        // files.
        if (folder == null)
        {
            return null;
        }
        if (recursive)
        {
            // The recursive path relies on FileUtils with MyFileFilter; its result is not passed
            // through filterImageFiles.
            return FileUtils.listFilesRecursive(folder, new MyFileFilter());
        }
        // The non-recursive path lists the task's folder field and keeps only image files.
        return filterImageFiles(this.folder.listFiles());
    }

    /**
     * Keeps regular files whose names end in an image extension, then sorts them with
     * FileUtils.SubDirectoryFiles; null input gives null, and no matches gives an empty array.
     */
    private File[] filterImageFiles(File[] files)
    {
        if (files == null)
        {
            return null;
        }
        MyFileFilter filter = new MyFileFilter();
        ArrayList fileList = new ArrayList();
        for (int i = 0; i < files.length; i++)
        {
            // Passing the file itself as the first argument means the directory case in
            // MyFileFilter cannot match here, since isFile was checked first, so only the
            // extension decides.
            if (files[i].isFile() && filter.accept(files[i], files[i].getName()))
            {
                fileList.add(files[i]);
            }
        }
        Collections.sort(fileList, new FileUtils.SubDirectoryFiles());
        return (File[]) fileList.toArray(new File[] {});
    }

    /**
     * The ImportTask's project
     * 
     * @return the project
     */
    public ImageProject getProject()
    {
        return project;
    }

    /**
     * gets the names that already exist in the project
     */
    private Set loadExistingNames()
    {
        return collectExistingNames(project);
    }

    /**
     * Builds an upper-cased set of every image name already in the project, so that later lookups
     * ignore case; for example, an existing "photo.jpg" blocks a new "PHOTO.JPG".
     */
    private static Set collectExistingNames(ImageProject project)
    {
        Set names = new HashSet();
        Set idSet = project.getImageIds();
        for (String id : (Set<String>) idSet)
        {
            // getImageById is expected to return an image for every id that getImageIds reports.
            names.add(project.getImageById(id).getName3().toUpperCase());
        }
        return names;
    }

    /**
     * adds the image file to the project, just uses the original name as the
     * new image name
     */
    private ImageData addImageFile(File file, long timeStamp)
    {
        // A collision check happens before this call; the name is still cleaned of illegal
        // characters in addImageNamed.
        return addImageNamed(file, file.getName(), timeStamp);
    }

    /**
     * adds the image file to the project with the given name if there is no
     * problem with the image file
     */
    private ImageData addImageNamed(File file, String filename, long timeStamp)
    {
        // Stays null whenever the import throws, so callers get null for every failed file.
        ImageData imageData = null;
        try
        {
            // The cleaned name is both the stored image name and the key added to addedNames, so
            // collision checks compare cleaned, upper-cased names.
            String importFilename = FileUtils.replaceIllegalChars(filename, '_');
            imageData = project.importImage(file, importFilename, timeStamp);
            bestGuessThumbnails = project.hasFlaggedImage;
            addedCount++;
            // Recording the name right away makes a later file with the same name in this run
            // count as a collision.
            addedNames.add(importFilename.toUpperCase());
        }
        catch (IOException e)
        {
            // An IOException stops the whole import, because showProblemDialog clears running.
            showProblemDialog(e);
        }
        catch (OutOfMemoryError e)
        {
            // An OutOfMemoryError whose text mentions corrupt JPEG data is reported as a bad
            // image; any other one is reported as too large for the memory available.
            String exceptionMsg = e.toString();
            if (exceptionMsg != null && exceptionMsg.indexOf("Corrupt JPEG data") != -1)
            {
                System.err.println("THERE WAS AN ERROR WHEN TRYING TO ADD AN IMAGE TO THE PROJECT " + e);
                showBadImageDialog(file);
            }
            else
            {
                showImageTooBigDialog(file);
            }
            e.printStackTrace();
        }
        catch (Exception e)
        {
            showBadImageDialog(file);
            System.err.println("THERE WAS AN ERROR WHEN TRYING TO ADD AN IMAGE TO THE PROJECT " + e);
            e.printStackTrace();
        }
        return imageData;
    }

    /**
     * Builds the too-big message with platform-specific advice on raising the memory limit, then
     * shows it with the continue or stop choice.
     */
    private void showImageTooBigDialog(File file)
    {
        String message;
        if (SystemPreferences.isMacOs)
        {
            message = new StringBuffer("<html>The image:<p>").append("<p>").append(file.getAbsolutePath()).append("<p>")
                .append("<p>").append("is too big for the amount of memory allocated to <p>")
                .append(ImageMain.appName)
                .append(" (this program). This image will not <p>")
                .append("be added to your project. If you wish to allocate more <p>")
                .append("memory to the program, and know how to edit a program's <p>")
                .append("Info.plist file please do so. For assistance on this topic <p>")
                .append("please contact our customer support (contact information <p>")
                .append("available at http://www.acmephoto.example).").toString();
        }
        else
        {
            message = new StringBuffer("<html>The image:<p>").append("<p>").append(file.getAbsolutePath()).append("<p>")
                .append("<p>").append("is too big for the amount of memory allocated to <p>").append(
                    ImageMain.appName).append(" (this program). This image will not <p>").append(
                    "be added to your project. If you wish to allocate more <p>")
                .append("memory to the program please see Preferences under <p>")
                .append("Setup on the main menu, and then select System Options.<p>").toString();
        }
        showErrorDialog(message, "Image Too Big!");
    }

    private void showBadImageDialog(File file)
    {
        showErrorDialog(
            new StringBuffer("<html>There was an error adding the image:<p>").append("<p>")
                .append(file.getAbsolutePath()).append("<p>")
                .append("<p>").append("Either the image data is corrupt or the file is not actually <p>").append(
                    "a valid image file. Please use JPEG, JPG, TIF, TIFF, image <p>").append(
                    "files only. If you would like to continue adding images press <p>").append(
                    "the OK button, else press Stop Adding Images to stop.").toString(), "Bad Image File!");
    }

    private void showFileNotFoundDialog(File file)
    {
        showErrorDialog(
            new StringBuffer("<html>There was an error adding the image:<p>").append("<p>")
                .append(file.getAbsolutePath()).append("<p>")
                .append("<p>").append("The image was not able to be found, and as a result cannot <p>").append(
                    "be imported. You will need to find and re-import this image <p>").append(
                    "after this import completes, if you wish to include this image<p>")
                .append("in your project. If you would like to continue adding images <p>")
                .append("press the OK button, else press Stop Adding Images to stop.").toString(), "File not found!");
    }

    /**
     * Shows a two-button warning and clears running when the second button, "Stop Adding Images"
     * (index 1), is chosen. invokeAndWait blocks the importer thread until the user answers, so
     * the next file is not processed first.
     */
    private void showErrorDialog(final String message, final String title)
    {
        final String[] buttons = { "OK", "Stop Adding Images" };
        try
        {
            SwingUtilities.invokeAndWait(new Runnable()
            {
                public void run()
                {
                    if (JOptionPane.showOptionDialog(mainWindow, message, title, JOptionPane.OK_CANCEL_OPTION,
                        JOptionPane.WARNING_MESSAGE, null, buttons, buttons[0]) == 1)
                    {
                        cancelImport();
                    }
                }
            });
        }
        catch (Exception e)
        {
            System.err.println(" COULD NOT WAIT ");
        }
        catch (Error e)
        {
            if (JOptionPane.showOptionDialog(mainWindow, message, title, JOptionPane.OK_CANCEL_OPTION,
                JOptionPane.WARNING_MESSAGE, null, buttons, buttons[0]) == 1)
            {
                cancelImport();
            }
        }
    }

    /**
     * Shows the exception text to the user and always stops the import, whether or not the dialog
     * could be shown and waited for.
     */
    private void showProblemDialog(Exception e)
    {
        final String message = new StringBuffer(
            "<html>There was a problem locating and adding some or all of your images. <p>Please check to make sure they are valid image </p><p>files, and try to add them again. If </p><p>this problem persists, please notify Acme Photo of this following error: </p><p> </p><p>")
            .append(e).append("</p></html>").toString();
        try
        {
            SwingUtilities.invokeAndWait(new Runnable()
            {
                public void run()
                {
                    JOptionPane.showMessageDialog(mainWindow, message, "Problem adding images",
                        JOptionPane.WARNING_MESSAGE);
                }
            });
            running = false;
        }
        catch (Throwable ex)
        {
            // If waiting fails, the message is queued and the import stops without waiting for the
            // user.
            SwingUtilities.invokeLater(new Runnable()
            {
                public void run()
                {
                    JOptionPane.showMessageDialog(mainWindow, message, "Problem adding images",
                        JOptionPane.WARNING_MESSAGE);
                }
            });
            running = false;
        }
    }

    /**
     * thread that runs the import
     */
    private class Importer extends Thread
    {
        /**
         * Processes each file in one of four ways: missing files are reported, directories are
         * skipped silently, names already taken go through the collision rules, and all others are
         * added under their own name. Each successful ImageData goes into a list that the
         * finishing thread sorts. The loop also stops when running is cleared.
         */
        public void run()
        {
            // The progress dialog is built on its own thread and shown on the event thread while
            // running is set. The hide after the loop clears running there too, so it releases
            // the dialog or, when it comes first, keeps it from showing. Until that thread has
            // created the progress bar, updateProgress does nothing.
            new Thread(progressDialog).start();
            // Cleared before the loop so the flag only reflects images added in this run.
            bestGuessThumbnails = false;
            if (progressDialog == null)
            {
                return;
            }
            // Loaded on this thread so that a large project is scanned away from the event thread.
            addedNames = loadExistingNames();
            // Every image from this task gets the same time stamp from the folder record.
            long timeStamp = folderRecord.getTimeStamp();
            final ArrayList list = new ArrayList();
            for (int i = currentIndex; i < files.length && running; i++)
            {
                // A directory that exists is passed over with no message and no list entry, but
                // the progress bar still advances.
                if (!files[i].exists() || files[i].isDirectory())
                {
                    if (!files[i].exists())
                    {
                        showFileNotFoundDialog(files[i]);
                    }
                }
                else if (addedNames.contains(FileUtils.replaceIllegalChars(files[i].getName(), '_').toUpperCase()))
                {
                    // With skipAll set the file is dropped silently; otherwise a remembered choice
                    // renames automatically, or the user is asked.
                    if (!skipAll)
                    {
                        if (rememberChoice)
                        {
                            currentIndex = i;
                            // For example, if "IMG.JPG" and "IMG_1.JPG" are taken, this gives
                            // "IMG_2.JPG".
                            String name = uniqueName(files[i].getName());
                            list.add(addNamedImage(name, true));
                            // Lowers currentIndex right after the automatic rename, so it holds i
                            // - 1 until renameImageAt or the next automatic rename sets it again.
                            currentIndex--;
                        }
                        else
                        {
                            // Blocks until the rename dialog closes; a null result means the file
                            // was skipped, the import was cancelled or the add failed, and nothing
                            // goes into the list.
                            ImageData imageData = renameImageAt(i);
                            if (imageData != null)
                            {
                                list.add(imageData);
                            }
                        }
                    }
                }
                else
                {
                    list.add(addImageFile(files[i], timeStamp));
                }
                // Progress is one-based, so after the last file the bar shows files.length, its
                // maximum.
                progressDialog.updateProgress(i + 1, files[i].getName());
            }
            // Clearing running on the event thread also stops a progress dialog whose queued show
            // has not run yet from appearing.
            SwingUtilities.invokeLater(new Runnable()
            {
                public void run()
                {
                    running = false;
                    progressDialog.setVisible(false);
                }
            });
            // Sorting, saving and resuming the import queue run on their own thread so the
            // importer can finish; the two half-second pauses separate the sort, the save and the
            // resume.
            new Thread(new Runnable()
            {
                public void run()
                {
                    project.sortUngroupedImages(list);
                    try
                    {
                        Thread.sleep(500);
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                    project.saveProjectAsync();
                    try
                    {
                        Thread.sleep(500);
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                    if (project.getImportQueue() != null)
                    {
                        project.getImportQueue().resumeImport();
                    }
                }
            }).start();
            try
            {
                // Requests garbage collection three times at the lowest priority so the memory
                // used while importing can be reclaimed without holding up other threads.
                Thread t = new Thread(new Runnable()
                {
                    public void run()
                    {
                        for (int i = 0; i < 3; i++)
                        {
                            System.gc();
                        }
                    }
                });
                t.setPriority(Thread.MIN_PRIORITY);
                t.start();
            }
            catch (Exception e)
            {
                System.err.println(" e " + e);
            }
        }
    }

    /**
     * Simple class to filter out all files other than ones that have image
     * extensions
     */
    public static class MyFileFilter implements FilenameFilter
    {
        /**
         * Matches the JPEG and TIFF extensions without regard to case. Any name is accepted when
         * the first argument is a directory.
         */
        public boolean accept(File dir, String name)
        {
            if (name.toUpperCase().endsWith(".JPEG"))
            {
                return true;
            }
            if (name.toUpperCase().endsWith(".JPG"))
            {
                return true;
            }
            if (name.toUpperCase().endsWith(".TIF"))
            {
                return true;
            }
            if (name.toUpperCase().endsWith(".TIFF"))
            {
                return true;
            }
            if (dir.isDirectory())
            {
                return true;
            }
            return false;
        }
    }

    /**
     * progress dialog for the import
     */
    private class MyProgressDialog extends JDialog implements Runnable, WindowListener
    {
        /**
         * Created in run on the dialog's own thread; until then updateProgress ignores calls.
         */
        JProgressBar progressBar;

        /**
         * Stored from the main window, but run places the dialog relative to parentComponent
         * instead.
         */
        Rectangle bounds;

        int total = 0;

        /**
         * parentComponent is cast to JDialog for the owner, so this constructor needs that type or
         * null.
         */
        public MyProgressDialog(int total, Rectangle bounds)
        {
            super((JDialog) parentComponent);
            this.total = total;
            this.bounds = bounds;
            addWindowListener(this);
            SwingUtils.bindEscapeToClose(this);
        }

        /**
         * Builds the dialog content: a single column with a 2-pixel gap, the progress bar, another
         * 2-pixel gap and the stop button. It then packs the dialog, positions it and queues the
         * show on the event thread.
         */
        public void run()
        {
            double[][] layout = { { TableLayout.PREFERRED }, { 2, TableLayout.PREFERRED,
                2, TableLayout.PREFERRED } };
            getContentPane().setLayout(new TableLayout(layout));
            progressBar = new JProgressBar(0, total);
            progressBar.setStringPainted(true);
            Dimension prefSize = progressBar.getPreferredSize();
            // Fixes the bar's width at 205 pixels but keeps its default height.
            progressBar.setPreferredSize(new Dimension(205, prefSize.height));
            getContentPane().add(progressBar, "0,1");
            JButton cancelButton = new JButton("Stop Adding Images");
            // Three listeners clear running: the button action, a mouse click, and an Escape key
            // press (character 27) while the button has focus.
            cancelButton.addActionListener(new ActionListener()
            {
                public void actionPerformed(java.awt.event.ActionEvent e)
                {
                    running = false;
                }
            });
            cancelButton.addMouseListener(new MouseAdapter()
            {
                public void mouseClicked(MouseEvent e)
                {
                    running = false;
                }
            });
            cancelButton.addKeyListener(new KeyAdapter()
            {
                public void keyPressed(KeyEvent event)
                {
                    if (event.getKeyChar() == 27)
                    {
                        running = false;
                    }
                }
            });
            cancelButton.setToolTipText("Stop adding images");
            getContentPane().add(cancelButton, "0,3");
            // Being modal blocks the rest of the user interface during the import, but the
            // importer thread keeps running because setVisible happens on the event thread.
            setModal(true);
            setResizable(true);
            setTitle("Adding " + String.valueOf(total) + " images");
            pack();
            Point loc = SwingUtils.getLocationRelativeTo(this, parentComponent);
            setLocation(loc);
            SwingUtilities.invokeLater(new Runnable()
            {
                public void run()
                {
                    // The check happens on the event thread, so if the hide queued after the loop
                    // has already run, the dialog is never shown.
                    if (running)
                    {
                        setVisible(true);
                    }
                }
            });
        }

        /**
         * Called from the importer thread; the text shows the name of the file just processed.
         */
        public void updateProgress(int progress, String description)
        {
            if (progressBar != null)
            {
                progressBar.setValue(progress);
                progressBar.setString(description);
            }
        }

        /**
         * Closing the window or its being closed both stop the import.
         */
        public void windowClosing(WindowEvent e)
        {
            running = false;
        }

        public void windowIconified(WindowEvent e)
        {
        }

        public void windowDeiconified(WindowEvent e)
        {
        }

        public void windowOpened(WindowEvent e)
        {
        }

        public void windowDeactivated(WindowEvent e)
        {
        }

        public void windowActivated(WindowEvent e)
        {
        }

        public void windowClosed(WindowEvent e)
        {
            running = false;
        }
    }

    /**
     * the dialog that handles getting the name of the image (when another image
     * with the same name exists)
     */
    public class RenameImage extends JDialog implements Runnable
    {
        /**
         * The file whose name collides with an image already in the project.
         */
        File file = null;

        ImportTask owner = null;

        /**
         * When true the dialog shows the remember checkbox and a Skip button; when false it offers
         * only Cancel and Rename.
         */
        boolean showRemember = false;

        ImageProject project = null;

        Rectangle parentBounds = null;

        /**
         * Set only by the Rename button; it stays null for Skip, Cancel or closing the window.
         */
        ImageData result = null;

        public RenameImage(File file, Rectangle parentBounds, boolean showRemember, ImportTask owner,
            ImageProject project)
        {
            super(progressDialog);
            this.file = file;
            this.parentBounds = parentBounds;
            this.showRemember = showRemember;
            this.owner = owner;
            this.project = project;
            // The dialog is taller on macOS to fit the larger message row, which is 240 instead of
            // 220 pixels.
            if (SystemPreferences.isMacOs)
            {
                setSize(340, 345);
            }
            else
            {
                setSize(340, 325);
            }
            setModal(true);
            // Centres the dialog on the given bounds: 170 is half the 340-pixel width and 152 is
            // about half the height.
            setLocation((int) (parentBounds.getX() + (parentBounds.getWidth() / 2.) - 170), (int) (parentBounds.getY()
                + (parentBounds.getHeight() / 2.) - 152));
            // Closing the window counts as Cancel and stops the whole import.
            addWindowListener(new WindowAdapter()
            {
                public void windowClosing(WindowEvent e)
                {
                    if (owner != null)
                    {
                        owner.cancelImport();
                    }
                    dispose();
                }
            });
        }

        /**
         * Runs on the event thread through invokeAndWait. The suggested name is computed once at
         * the start and is the one the Rename button imports. Because the dialog is modal,
         * setVisible returns only after a button or the window disposes it, which then releases
         * the waiting importer thread.
         */
        public void run()
        {
            String name = uniqueName(file.getName());
            String message = new StringBuffer(
                "<html>There is already an image in this project named the same as image: <p><p>").append(
                file.getName()).append("</p>").append("<p> </p><p>You can rename this image to:").append("<p> <p>").append(
                name).append("<p> <p>").append("by pressing the \"Rename\" button (Note: this will not change your original High-Res image's name), or skip adding this image by pressing \"Skip Image\".").append(
                " If you would like to stop adding images all together, press the \"Cancel\" button.").toString();

            setTitle("Rename Image?");
            double height2 = 220;
            if (SystemPreferences.isMacOs)
            {
                height2 = 240;
            }
            // Nine columns with 5-pixel margins; with the checkbox shown, Cancel, Skip and Rename
            // sit in columns 2, 4 and 6, otherwise Cancel takes the middle column 4.
            double[][] layout = {
                { 5, 5, 75, 20, 105, 20, 90, 5, 5 },
                { 5, height2, 25, 5, 25, 5 } };
            getContentPane().setLayout(new TableLayout(layout));
            JLabel label = new JLabel(message);
            getContentPane().add(label, "1,1,7,1");
            final JCheckBox checkBox = new JCheckBox("Remember for the rest of this folder");
            if (showRemember)
            {
                getContentPane().add(checkBox, "1,2,7,2");
            }
            final JButton cancelButton = new JButton("Cancel");
            cancelButton.addActionListener(new ActionListener()
            {
                public void actionPerformed(java.awt.event.ActionEvent e)
                {
                    if (owner != null)
                    {
                        owner.cancelImport();
                    }
                    dispose();
                }
            });
            if (showRemember)
            {
                getContentPane().add(cancelButton, "2,4");
            }
            else
            {
                getContentPane().add(cancelButton, "4,4");
            }
            final JButton skipButton = new JButton("Skip Image");
            skipButton.addActionListener(new ActionListener()
            {
                public void actionPerformed(java.awt.event.ActionEvent e)
                {
                    if (owner != null)
                    {
                        // Skip only moves currentIndex forward; with the checkbox ticked it also
                        // sets skipAll so later collisions are skipped silently.
                        owner.advance(checkBox.isSelected());
                    }
                    dispose();
                }
            });
            if (showRemember)
            {
                getContentPane().add(skipButton, "4,4");
            }
            final JButton renameButton = new JButton("Rename");
            renameButton.addActionListener(new ActionListener()
            {
                public void actionPerformed(java.awt.event.ActionEvent e)
                {
                    if (owner != null)
                    {
                        // Imports the file under the suggested name. With the checkbox ticked it
                        // sets rememberChoice so later collisions are renamed automatically.
                        result = owner.addNamedImage(name, checkBox.isSelected());
                    }
                    dispose();
                }
            });
            getContentPane().add(renameButton, "6,4");
            getContentPane().validate();
            setVisible(true);
        }

        public ImageData getResult()
        {
            return result;
        }
    }

    /**
     * Sets skipAll from the checkbox and moves currentIndex past the skipped file.
     */
    private void advance(boolean rememberChoice)
    {
        this.skipAll = rememberChoice;
        currentIndex++;
    }

    /**
     * Appends _1, _2 and so on before the last dot until the upper-cased result is not in
     * addedNames; for example "a.b.jpg" with "A.B.JPG" taken gives "a.b_1.jpg". The name must
     * contain a dot.
     */
    private String uniqueName(String name)
    {
        name = FileUtils.replaceIllegalChars(name, '_');
        String uniqueName = name;
        int count = 1;
        // The set holds upper-cased names, so the comparison ignores case.
        while (addedNames.contains(uniqueName.toUpperCase()))
        {
            uniqueName = new StringBuffer(name.substring(0, name.lastIndexOf("."))).append("_").append(
                String.valueOf(count)).append(name.substring(name.lastIndexOf("."))).toString();
            count++;
        }
        return uniqueName;
    }

    /**
     * Shows a warning first if any added image used a best-guess thumbnail. It then builds a
     * summary from addedCount: no images, one image or n images. A dialog appears only when at
     * least one image was added and the preference for the completion message is on.
     */
    private void showCompletionMessage()
    {
        int total = addedCount;
        String title = "Rotation conflicts detected.";
        if (bestGuessThumbnails)
        {
            JOptionPane
                .showMessageDialog(
                    parentComponent,
                    "<html>The images that have been added are \"best guess\"<p>thumbnail images, and may not have the correct <p>rotation of the actual image. You should double <p>check your rotation changes after all of the images <p>have been fully loaded into the program.",
                    title, JOptionPane.WARNING_MESSAGE);
        }
        title = "Success!";
        String message;
        if (total == 0)
        {
            message = "<html>No images have been added to this project";
            title = "Complete";
        }
        else if (total == 1)
        {
            message = "<html>1 image added successfully!";
        }
        else
        {
            message = new StringBuffer("<html>").append(String.valueOf(total)).append(" images were added successfully!")
                .toString();
        }
        if (total != 0)
        {
            if (SystemPreferences.getShowImportCompleteMessage())
            {
                title = "Success!";
                message += new StringBuffer("<p><p>").append(
                    "The system has loaded in the preview thumbnails from<p>").append(
                    "your high-res images, which you can start working<p>").append("with in the software. Please note that the preview<p>")
                    .append("thumbnails are only as accurate as the program that<p>")
                    .append("embedded the thumbnail is.<p><p>")
                    .append("The progress bar in the upper right of the screen<p>")
                    .append("shows the progress of updating the thumbnails from<p>")
                    .append("your high-resolution files. This process will<p>")
                    .append("provide a better quality thumbnail and ensure the<p>")
                    .append("thumbnails accuracy. After the progress bar has<p>")
                    .append("finished you may want to review any changes you made<p>")
                    .append("using the preview thumbnails, to ensure it is<p>").append("accurately applied to the updated thumbnail.").toString();

                JCheckBox dontShowMeAgain = new JCheckBox("Do not show me this message again.");
                dontShowMeAgain.addActionListener(new ActionListener()
                {
                    public void actionPerformed(ActionEvent e)
                    {
                        JCheckBox temp = (JCheckBox) e.getSource();
                        // A ticked box saves the preference as false so the message does not
                        // appear again.
                        SystemPreferences.setShowImportCompleteMessage(!temp.isSelected());
                        SystemPreferences.saveSettings();
                    }
                });
                JPanel applyPanel = new JPanel();
                applyPanel.setLayout(new BorderLayout());
                JLabel label = new JLabel(message);
                applyPanel.add(label, BorderLayout.CENTER);
                applyPanel.add(dontShowMeAgain, BorderLayout.SOUTH);
                JOptionPane.showMessageDialog(parentComponent, applyPanel, title, JOptionPane.INFORMATION_MESSAGE);
            }
        }
    }

    /**
     * Sets currentIndex so the dialog's Rename reaches addNamedImage with the right file.
     * invokeAndWait runs the dialog on the event thread and waits until it is disposed.
     */
    public ImageData renameImageAt(int i)
    {
        ImageData imageData = null;
        currentIndex = i;
        try
        {
            RenameImage renameImage = new RenameImage(files[i], mainWindow.getBounds(), true, this, project);
            SwingUtilities.invokeAndWait(renameImage);
            imageData = renameImage.getResult();
        }
        catch (Exception e)
        {
            System.err.println(new StringBuffer(" COULD NOT WAIT ").append(e).toString());
        }
        return imageData;
    }

    /**
     * Cancels the import
     */
    public void cancelImport()
    {
        // Only clears the flag; the loop stops before its next file, and the usual sort, save and
        // queue resume still run.
        running = false;
    }

    /**
     * Records the remember choice before importing, so it stays in effect even if this add fails.
     */
    private ImageData addNamedImage(String name, boolean rememberChoice)
    {
        this.rememberChoice = rememberChoice;
        return addImageNamed(files[currentIndex], name, folderRecord.getTimeStamp());
    }
}
