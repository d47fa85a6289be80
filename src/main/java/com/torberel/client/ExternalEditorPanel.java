/*
 * Opens an image record's original file in a user-chosen external editor and, after the user
 * confirms the edit was saved, reloads that file into the record. A constructor shows a modal
 * setup dialog when no editor path is stored, and otherwise starts the editor at once; closing
 * setup then launches it if a path was chosen. Launch and reload run on a new thread: locate or
 * download the file, make it writable, exec the editor, wait for OK, check dimensions, replace the
 * image, and upload it back if it came from a remote host. remoteFile links a downloaded copy to
 * its remote path.
 */
package com.torberel.client;

import com.torberel.client.album.flush.LayerHost;
import com.torberel.client.network.RemoteFileClient;
import com.torberel.utils.CropSet;
import com.torberel.utils.FileUtils;
import com.torberel.utils.ImageData;
import com.torberel.utils.ImageUtils;
import com.torberel.utils.PrintSize;
import com.torberel.utils.SwingUtils;
import com.torberel.utils.SystemPreferences;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;

import info.clearthought.layout.TableLayout;

public class ExternalEditorPanel extends JPanel implements ActionListener {

  private ImageMain owner = null;
  private ImageData imageRecord = null;
  private JDialog setupDialog = null;
  private JLabel programLabel = new JLabel();
  /**
   * Parent component for every chooser, prompt and cursor change made by this class.
   */
  private Component dialogParent = null;
  /**
   * Set only by a constructor that found no editor path, so closing setup launches the editor only
   * in that case.
   */
  private boolean setupRequired = false;
  private LayerHost albumEntry = null;
  /**
   * Once true it stays true; the launch thread checks it so that a failed exec does not reopen
   * setup if setup was ever shown for this panel.
   */
  private boolean setupShown = false;
  /**
   * Remote location of the image while a downloaded local copy is being edited; null otherwise,
   * and reset to null after a successful upload.
   */
  private File remoteFile = null;

  /**
   * Blocks until setup closes when no editor path is stored, because the setup dialog is modal;
   * otherwise it returns right after starting the launch thread.
   */
  public ExternalEditorPanel(ImageMain frame, ImageData record)
  {
    owner = frame;
    imageRecord = record;
    dialogParent = (Component)owner;
    if("".equals(SystemPreferences.getExternalEditorPath()))
    {
      setupRequired = true;
      showSetupDialog();
    }
    else openImageInEditor(false);
  }  
  
  /**
   * Same flow as the other constructor, but prompts are parented to the album entry's frame, and a
   * successful reload also lays that entry out again.
   */
  public ExternalEditorPanel(ImageMain frame, ImageData record, LayerHost flushAlbumEntry)
  {
    albumEntry = flushAlbumEntry;
    owner = frame;
    imageRecord = record;
    dialogParent = (Component)albumEntry.getFrame();
    if("".equals(SystemPreferences.getExternalEditorPath()))
    {
      setupRequired = true;
      showSetupDialog();
    }
    else openImageInEditor(false);
  }
  
  /**
   * Lays this panel out inside a new modal dialog; the setVisible call at the end blocks the
   * caller until closeSetup disposes the dialog.
   */
  private void showSetupDialog()
  {
    setupShown = true;
    // The modal JDialog constructors differ for Frame and Dialog owners, so the parent is cast to
    // whichever of the two it is.
    if(dialogParent instanceof Frame)
      setupDialog = new JDialog((Frame)dialogParent, "External Editor Setup", true);
    else setupDialog = new JDialog((Dialog)dialogParent, "External Editor Setup", true);
    // Later choosers and messages stack over the setup dialog. closeSetup points dialogParent back
    // at the owner or the album entry's frame.
    dialogParent = (Component)setupDialog;
    int width = 450;
    if(SystemPreferences.isMacOs) width = 480;
    setupDialog.setSize(width, 200);
    setupDialog.setResizable(false);
    // Closing from the title bar goes through closeSetup, so the parent is restored and a pending
    // launch still happens.
    setupDialog.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
    setupDialog.addWindowListener(new WindowAdapter()
    {
      public void windowClosing(WindowEvent event) { closeSetup(); }
    });
    
    // TableLayout sizes above 1 are pixels and those between 0 and 1 are shares of the leftover
    // space, so the first two button columns split it 45 to 55 while the Close column stays 110
    // pixels wide.
    double size[][] = {{10, .45, 5, .55, 5, 110, 10}, {10, 80, 28, 10, 30, 1, 30, 10}};
    setLayout(new TableLayout(size));
    String message = "<html><font size=4><b>External Image Editor Setup</font></b><p><p>"+
                     "<font size=3>Press the Locate button below and select the program you would like to edit images in. " +
                     "NOTE: You must select the program itself and NOT a shortcut or alias.";
    // The constraint "1,1,5,1" spans columns 1 through 5 of row 1; the program row below spans the
    // same columns.
    add(new JLabel(message), "1,1,5,1");
    double panelRows[][] = {{65.0, 3.0, TableLayout.FILL}, {TableLayout.FILL}};
    JPanel locateProgramPanel = new JPanel(new TableLayout(panelRows));
    locateProgramPanel.add(new JLabel("<html><b>Program :"), "0,0");
    String programName = "Press the Locate Program button";
    String path = SystemPreferences.getExternalEditorPath();
    // With a stored path the label shows only the file name; for example, a path ending in
    // editor.exe shows editor.exe.
    if(!"".equals(path) && path != null)
      programName = (new File(path)).getName();
    programLabel.setText(programName);
    locateProgramPanel.add(programLabel, "2,0");
    add(locateProgramPanel, "1,2,5,2");
    JButton button = new JButton("Locate Program...");
    button.setName("locateprogram");
    button.addActionListener(this);    
    add(button, "1,4");    
    button = new JButton("Test Opening Images");
    button.setName("testopeningimages");
    button.addActionListener(this);
    add(button, "3,4");    
    button = new JButton("Close");
    button.setName("close");
    button.addActionListener(this);
    add(button, "5,4");
    
    setupDialog.getContentPane().add(this);
    setupDialog.setLocationRelativeTo(dialogParent);
    setupDialog.validate();
    setupDialog.setVisible(true);
  }
  
  /**
   * Disposing ends the modal wait in showSetupDialog. The editor is launched here only in the
   * constructor case that had no path, and only if the user has since located one.
   */
  private void closeSetup()
  {
    setupDialog.dispose();
    setupDialog = null;
    if(albumEntry == null)
      dialogParent = (Component)owner;
    else dialogParent = (Component) albumEntry.getFrame();
    if(setupRequired && !"".equals(SystemPreferences.getExternalEditorPath()))
      openImageInEditor(false);
  }
  
  /**
   * The chooser opens at the previously chosen program, or at the default directory when none is
   * stored.
   */
  private void locateProgram()
  {
    String path = SystemPreferences.getExternalEditorPath();
    File startDir = null;
    if(path != null && !"".equals(path))
      startDir = new File(path);
    else startDir = FileUtils.getDefaultDirectory();
    JFileChooser chooser = new JFileChooser(startDir);
    chooser.setMultiSelectionEnabled(false);
    // macOS applications are bundle directories, so directories must be selectable there.
    if(SystemPreferences.isMacOs)
      chooser.setFileSelectionMode(JFileChooser.FILES_AND_DIRECTORIES);
    chooser.setDialogTitle("Locate Program");
    
    int result = chooser.showDialog(dialogParent, "Select");
    if(result == JFileChooser.APPROVE_OPTION)
    {
      File program = chooser.getSelectedFile();
      programLabel.setText(program.getName());
      // The path is stored and saved as soon as it is chosen, before any test, so a wrong program
      // stays selected until another one is located.
      SystemPreferences.setExternalEditorPath(program.getAbsolutePath());     
      SystemPreferences.saveSettings();
    }
  }  
  
  /**
   * Runs the whole launch-and-reload sequence on a new thread, so the caller is not held while
   * prompts wait for the user. A test launch only starts the editor and reports back; it never
   * reloads.
   */
  private void openImageInEditor(boolean isTest)
  {
    Thread thread = new Thread(new Runnable()
    {
      // Set by init right after construction and before start, so run sees the caller's isTest
      // value.
      private boolean isTest;
      
      public void run() 
      {        
        
        // Both steps may prompt the user. A false return means the file is still missing or could
        // not be made writable, and the launch is then dropped without a further message.
        if(!ensureImageLocated()) return;
        if(!copyImageToWritable())return;
        // On systems other than macOS the editor executable is started directly, with the image
        // path as its only argument.
        String[] args = {SystemPreferences.getExternalEditorPath(), getImageRecord().getOriginalFile().getAbsolutePath()};
        if(SystemPreferences.isMacOs)
        {
          // On macOS the open command with -a launches the application at that path and hands it
          // the image.
          args = new String[]{"open", "-a", SystemPreferences.getExternalEditorPath(), getImageRecord().getOriginalFile().getAbsolutePath()};          
          // the selected application may be given without its bundle extension
          File option = new File(args[2]);
          if(!option.exists()) args[2] += ".app";
        }
        try 
        { 
          // exec only starts the process and does not wait for it; an IOException here means the
          // program could not be started.
          Runtime.getRuntime().exec(args); 
        }
        catch(IOException e) 
        { 
          System.out.println("THERE WAS AN ERROR TRYING TO OPEN THE IMAGE IN AN EXTERNAL EDITOR "+e); 
          String message = "<html>There was a problem opening the image in the <p>"+
                           "Editor. Please make sure you have specified the correct <p>"+
                           "path to the Editor in the setup. Use the Test Open Image <p>"+
                           "to test opening images in the editor you select.";
          if(isTest)
            message = "<html>The Editor is not setup correctly. Please check to make <p>"+
                      "sure you selected the correct program file and try <p>again.";
          JOptionPane.showMessageDialog(getDialogParent(), message, "Error Opening Image", JOptionPane.ERROR_MESSAGE);
          // No new setup dialog opens when one is already open or when setup was already shown for
          // this panel; otherwise the failure leads straight into setup.
          if(getSetupDialog() != null || isSetupShown()) return;
          showSetupDialog();
          return; 
        }
        // A test launch stops here after telling the user how to judge the result; nothing is
        // reloaded.
        if(isTest)
        {
          String msg = "<html>Please wait a couple of seconds. If your image <p>"+
                       "does not open in the program you selected, please <p>"+
                       "go back and try to reselect the program.";
          SwingUtils.showMessageLater(getDialogParent(), msg, "Testing...", JOptionPane.INFORMATION_MESSAGE);
          return;
        }
        String message = "<html>After you edit the image, save the changes to <p>"+
                         "the same image file. Once saved, please press <p>"+
                         "the OK button. <p><p>WARNING: Do not rotate or crop the image <p>"+
                         "outside "+ImageMain.appName+". <p><p>"+
                         "Push Cancel to stop without updating the image.";
        String[] buttons = {"Cancel", "OK", "Setup"};
        // Button index maps to the choice: 0 is Cancel, 1 is OK and 2 is Setup. Closing the box
        // returns -1 and, like Cancel, leaves the image untouched.
        int choice = JOptionPane.showOptionDialog(getDialogParent(), message, "Please Wait. Opening Image...", JOptionPane.OK_CANCEL_OPTION, JOptionPane.INFORMATION_MESSAGE, null, buttons, buttons[1]);
        if(choice == 1) reloadEditedImage();
        else if(choice == 2) showSetupDialog();
      }
      public Runnable init(boolean isTest) 
      {
        this.isTest = isTest;        
        return this;
      }
    }.init(isTest));
    thread.start();
  }
  
  /**
   * Runs on the launch thread after the user presses OK. It re-reads the edited file, checks its
   * dimensions against the recorded original size, swaps the pixels into the record, uploads the
   * file back when it came from a remote host, then refreshes the views that show it.
   */
  private void reloadEditedImage()
  {
    if(!ensureImageExists()) return;
    BufferedImage i = null;
    dialogParent.setCursor(new Cursor(Cursor.WAIT_CURSOR));
    JDialog pleaseWaitDialog = createUpdatingDialog();
    pleaseWaitDialog.setLocationRelativeTo(dialogParent);
    // The wait dialog is not modal, so showing it does not block the read below.
    pleaseWaitDialog.setVisible(true);
    try{ i = ImageUtils.readImage(imageRecord.getOriginalFile());}
    catch(OutOfMemoryError e)
    {
      System.err.println(" out of memory after updaing image in external editor "+e);
      dialogParent.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
      pleaseWaitDialog.dispose();
      releaseImage(i);
      System.gc();
      System.gc();
      showMemoryWarning();
      return;
    }
    catch(Exception e){ showBadImageWarning(); }
    // checkImageSize passes only unchanged dimensions or a confirmed rotation. Its Continue path
    // does its own replacement and returns false, so this method stops here in that case.
    if(i == null || !checkImageSize(i.getWidth(), i.getHeight()))
    { releaseImage(i); pleaseWaitDialog.dispose(); dialogParent.setCursor(new Cursor(Cursor.DEFAULT_CURSOR)); return;}
    try { imageRecord.replaceImage(i); }
    catch(IOException e)
    {
      releaseImage(i);
      pleaseWaitDialog.dispose();
      dialogParent.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
      System.err.println("Could not read file"+e);
      String msg = "<html>There was a problem updating the low resolution images <p>"+
                   ""+ImageMain.appName+". Please press the Edit Image button <p>"+
                   "again, and then the OK button, to attempt to update this <p>"+
                   "image again. If all else fails, add this image to the <p>"+
                   "project again, and replace any orders for the old image <p>"+
                   "with the new image. Also refer to the following error <p><p>"+e;   
      SwingUtils.showMessageLater(dialogParent, msg, "Error Updating Images", JOptionPane.ERROR_MESSAGE);
      return;
    }
    
    releaseImage(i);
    pleaseWaitDialog.dispose();
    boolean success = true;
    // The upload happens only after the local file has been read back in, and a failed upload
    // skips the view refresh and the success message.
    if(remoteFile != null)
      success = uploadRemoteImage();
    dialogParent.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
    if(!success) return;
    // Identity test: the edit panel is refreshed only when it is showing this very record.
    if(owner.getEditPanel().getImage() == imageRecord)
      owner.getEditPanel().setImage((Object)imageRecord);      
    if(albumEntry != null)      
      albumEntry.layoutAll();
    SwingUtils.showMessageLater(dialogParent, "Update Success!", "Success", JOptionPane.INFORMATION_MESSAGE);
  }
  
  /**
   * Flushes the image's cached resources, then requests finalization and garbage collection five
   * times to free the memory a large image held.
   */
  private void releaseImage(BufferedImage i)
  {
    if(i != null)
    {
      i.flush();
      i = null;
    }    
    for(int x = 0; x < 5; x++)
    {
      System.runFinalization();
      System.gc();
      System.gc();
    }
  }
  
  /**
   * Keeps asking until the file is back at its path or the user picks Cancel (index 1). Closing
   * the box returns -1, so it checks again and asks again.
   */
  private boolean ensureImageExists()
  {
    while(true)
    {
      if(imageRecord.getOriginalFile().exists()) return true;
      if(imageRecord.getOriginalFile().exists()) return true;
      String message = "<html>The image file is no longer where it was originally located at: <p><p>"+
                       ""+imageRecord.getOriginalFile().getAbsolutePath()+"<p><p>"+
                       "The image must be in this location if we are going to update <p>"+
                       "it in "+ImageMain.appName+". Please make sure the image name and <p>"+
                       "extension (e.g. .tif or .jpg) are as they are stated above <p>"+
                       "and press the OK button. Press the Cancel button to stop the <p>"+
                       "updating of this image.";
      String[] buttons = {"OK", "Cancel"};
      if(JOptionPane.showOptionDialog(dialogParent, message, "Could Not Locate Image", JOptionPane.OK_CANCEL_OPTION, 
                                      JOptionPane.WARNING_MESSAGE, null, 
                                      buttons, buttons[0]) != 1) continue;
      else return false;
    }
  }
  
  /**
   * Returns a non-modal wait box with no owner, 175 by 50 pixels, or 250 wide on macOS; callers
   * position, show and dispose it.
   */
  private JDialog createUpdatingDialog()
  {
    JDialog dialog = new JDialog();
    dialog.setTitle("Updating");
    double rows[][] = {{TableLayout.FILL}, {TableLayout.FILL}};
    dialog.getContentPane().setLayout(new TableLayout(rows));
    JLabel counter = new JLabel("<html><font size=4><b><align=center>Please Wait...");
    dialog.getContentPane().add(counter, "0,0,c,c");
    int width = 175;
    if(SystemPreferences.isMacOs)
      width = 250;
    dialog.setResizable(false);
    dialog.setSize(width, 50);
    return dialog;
  }
  
  private void showMemoryWarning()
  {
    String message = "<html>WARNING: We were not able to update the image in "+ImageMain.appName+"! <p>"+
                 "The image file was bigger than was possible to hold in memory for <p>"+
                 "updating the low resolution images in "+ImageMain.appName+". You can try <p>"+
                 "to allocate more memory to "+ImageMain.appName+" by going to Preferences <p>"+
                 "under Setup on the main menu, and then selecting System Options.";
    if(SystemPreferences.isMacOs)
      message = "<html>WARNING: We were not able to update the image in "+ImageMain.appName+"! <p>"+
                 "The image file was bigger than was possible to hold in memory for <p>"+
                 "updating the low resolution images in "+ImageMain.appName+". If you <p>"+
                 "wish to allocate more memory to Digital Studio, and know how to <p>"+
                 "edit a program's Info.plist file please do so. For assistance on <p>"+
                 "this topic please contact our customer support (contact information <p>"+
                 "available at http://www.acme-imaging.example).";
    SwingUtils.showMessageLater(dialogParent, message, "Image Too Big", JOptionPane.ERROR_MESSAGE);
  }
  
  private void showBadImageWarning()
  {
    String message = "<html>WARNING: There was an error updating the image in "+ImageMain.appName+"! <p>"+
                 "Either the image data is corrupt or the file is not actually <p>"+
                 "a valid image file. Please use JPEG, JPEG, TIF, TIFF, image <p>"+
                 "files only.";
    SwingUtils.showMessageLater(dialogParent, message, "Bad Image File", JOptionPane.ERROR_MESSAGE);
  }
  
  /**
   * Compares the edited file's size with the recorded original. Equal width and height pass.
   * Swapped values, for example 3000x2000 recorded and 2000x3000 read, mean the image was rotated
   * outside, and the rotation panel's confirmation is returned. Any other size asks the user to
   * Cancel or Continue.
   */
  private boolean checkImageSize(double width, double height)
  {
    Dimension origSize = imageRecord.getOrigSize();
    if(origSize.getWidth() == width && origSize.getHeight() == height) return true;
    if(origSize.getWidth() == height && origSize.getHeight() == width)
    {
      ImageRotationPanel panel = new ImageRotationPanel(owner, imageRecord, 0);
      return panel.confirmed;
    }
    String message = "<html>WARNING: We have detected that the image dimensions have been modified <p>"+
                     "outside "+ImageMain.appName+". If you continue, the crops for this image <p>"+
                     "will be changed. As a result, you will need to review all of your crops <p>"+
                     "for this image.";
    String buttons[] = {"Cancel", "Continue"};
    int choice = JOptionPane.showOptionDialog(dialogParent, message, "Image Size Changed", 
                                JOptionPane.YES_NO_OPTION, JOptionPane.ERROR_MESSAGE, null, buttons, buttons[1]);
    // Continue (index 1) re-reads the file, resets the recorded sizes and recomputes every crop
    // here. After that the method still returns false, so the caller does not replace the image a
    // second time.
    if(choice == 1)
    {
      owner.setCursor(Cursor.WAIT_CURSOR);
      BufferedImage i = null;
      try{ i = ImageUtils.readImage(imageRecord.getOriginalFile());}
      catch(OutOfMemoryError e)
      {
        System.err.println(" out of memory after updaing image in external editor "+e);
        dialogParent.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));        
        releaseImage(i);
        System.gc();
        System.gc();
        showMemoryWarning();
      }
      catch(Exception e){ showBadImageWarning(); }      
      if(i == null) { owner.setCursor(Cursor.DEFAULT_CURSOR); return false; }
      try
      {
        // The new original size is read from the file itself, and the working size below is
        // derived from it.
        imageRecord.setOrigSize(SwingReflectionHelper.getImageDimensions(imageRecord.getOriginalFile()));
        // Odd multiples of 90 degrees swap width and height. For 90, 90/90.0 is 1.0 and 1.0 % 2 is
        // 1, so they swap. For 180, 2.0 % 2 is 0, so they do not. 270 gives 1 again and swaps.
        if((imageRecord.getRotationDegrees()/90.0)%2 != 0)
          imageRecord.setSize(new Dimension(imageRecord.getOrigSize().height, imageRecord.getOrigSize().width));
        else imageRecord.setSize(imageRecord.getOrigSize());
        imageRecord.replaceImage(i);
        ArrayList cropSets = imageRecord.getCropSets();
        CropTool tool = null;
        // Each crop set is rebuilt for the new dimensions from its first ordered print size; the
        // crop tool, light table and crop list are refreshed after each one.
        for(int x = 0; x < cropSets.size(); x++)
        {
          CropSet crop = (CropSet) cropSets.get(x);

          int resizeMode = 1;
          // Quantities come from the project's current order; when there are none, the crop falls
          // back to a unit rectangle below.
          ArrayList quantities = owner.getProject().getCurrentOrder().getCropSetQuantities(imageRecord, crop);
          if (quantities.size() > 0)
          {
            PrintSize printSize = ((ImageOrder.Qty) quantities.get(0)).size;
            double zoom = owner.getEditPanel().getDisplayPane().getZoom();
            // Crop rectangles are computed inside the unit square, so they are fractions of the
            // image rather than pixels.
            Rectangle2D baseRect = new Rectangle2D.Double(0, 0, 1, 1);
            // Type 1 is recomputed with computeCoverRect and type 2 with computeFitRect.
            // resizeMode is still 1 when the type-3 test runs, so a type-3 crop with a non-square
            // print aspect is recomputed as cover and set to type 1. Any remaining crop is also
            // recomputed as cover.
            if (crop.getType() == 1)
            {
              crop.setCropRect(crop.computeCoverRect(baseRect, printSize.getAspect(), imageRecord.getSize()));
              resizeMode = crop.getType();
            }
            else if (crop.getType() == 2)
            {
              crop.setCropRect(crop.computeFitRect(baseRect, printSize.getAspect(), imageRecord.getSize()));
              resizeMode = crop.getType();
            }
            else if (crop.getType() == 3 && printSize.getAspect() != 1 && resizeMode != 3)
            {
              if (resizeMode == 1)
              {
                crop.setCropRect(crop.computeCoverRect(baseRect, printSize.getAspect(), imageRecord.getSize()));
                crop.setType(resizeMode);
              }
              else
              {
                crop.setCropRect(crop.computeFitRect(baseRect, printSize.getAspect(), imageRecord.getSize()));
                crop.setType(resizeMode);
              }
            }
            else crop.setCropRect(crop.computeCoverRect(baseRect, printSize.getAspect(), imageRecord.getSize()));
            
            boolean changeCrop = false;
            // changeCrop marks a type-1 crop on a portrait image (aspect below 1) or a type-2 crop
            // on a landscape image (aspect above 1).
            if ((crop.getType() == 1 &&
                  imageRecord.getAspectRatio() < 1) ||
                    (crop.getType() == 2 &&
                    imageRecord.getAspectRatio() > 1))
              changeCrop = true;

            // fitAspect runs for rotated crops and for unmarked crops; a marked crop gets it only
            // while the display zoom is above 0.99.
            if (crop.isRotated() || !changeCrop ||
                    (changeCrop && zoom > .99))
              crop.fitAspect(crop.computeAspectRatio(
                                    imageRecord.getSize()), zoom,
                              owner.getEditPanel().getDisplayPane().getPreferredImageSize(),
                              crop, false);
            // When the display has a crop tool, it is pointed at the recomputed crop so it draws
            // the new rectangle.
            tool = owner.getEditPanel().getDisplayPane().getCropTool();
            if (tool != null)
              tool.setCropModel(crop);
          }
          else crop.setCropRect(new Rectangle(1, 1));
          owner.getEditPanel().resetCropTool();
          owner.getLightTablePanel().refreshLightTable();
          owner.getEditPanel().populateCropSetList(0);
        }
      }
      catch(IOException e)
      {
        releaseImage(i);
        dialogParent.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
        System.err.println("Could not read file"+e);
        String msg = "<html>There was a problem updating the low resolution images <p>"+
                     ""+ImageMain.appName+". Please press the Edit Image button <p>"+
                     "again, and then the OK button, to attempt to update this <p>"+
                     "image again. If all else fails, add this image to the <p>"+
                     "project again, and replace any orders for the old image <p>"+
                     "with the new image. Also refer to the following error <p><p>"+e;
        SwingUtils.showMessageLater(dialogParent, msg, "Error Updating Images", JOptionPane.ERROR_MESSAGE);
      }
      // The edit panel is reloaded with the record and revalidated so the new size and crops
      // appear.
      releaseImage(i);
      owner.getEditPanel().repaint();
      owner.getEditPanel().setImage((Object)imageRecord);
      owner.getEditPanel().getDisplayPane().refreshDisplay();
      owner.getEditPanel().invalidate();
      owner.getEditPanel().validate();
      owner.getEditPanel().repaint();
      owner.setCursor(Cursor.DEFAULT_CURSOR);
    }
    return false;
  }
  
  /**
   * Makes sure the editor can save over the original file. Returns false if the file is missing or
   * the user cancels, and true if it is already writable. Otherwise the user picks a folder and
   * the file is copied there under its current name; the record then points at the copy, and both
   * the record's XML and the project are saved.
   */
  private boolean copyImageToWritable()
  {
    if(!imageRecord.getOriginalFile().exists()) return false;
    if(imageRecord.getOriginalFile().canWrite()) return true;
    String message = "<html>This high-resolution image is either marked as Read Only, or is located on <p>"+
                     "a drive (CD, etc.) that we cannot save to after it has been edited. If <p>"+
                     "the image is Read Only, please make it writeable. If the image is on a <p>"+
                     "a drive that is not writeable, or you wish to make a copy of your Read <p>"+
                     "Only image, press the Copy Image To... button to copy the high-resolution <p>"+
                     "to a writeable location. NOTE: The location you copy the image to will <p>"+
                     "now be the location the program will try to locate it from, if any orders <p>"+
                     "are place for this image. If you wish to cancel this operation, press the <p>"+
                     "Cancel button.";
    String[] buttons = {"Cancel", "Copy Image To..."};
    int choice = JOptionPane.showOptionDialog(dialogParent, message, "Cannot save to location", 
                                              JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE, 
                                              null, buttons, buttons[1]);
    if(choice != 1) return false;
    File destination = null;
    // Loops until a usable destination is chosen; setting choice to 0 is the only exit other than
    // cancelling the chooser.
    while(choice == 1)
    {
      JFileChooser chooser = new JFileChooser();
      chooser.setFileSelectionMode(JFileChooser.FILES_AND_DIRECTORIES);
      chooser.setDialogTitle("Choose Folder to copy image to");
      int success = chooser.showDialog(dialogParent, "Select");
      if(success != JFileChooser.APPROVE_OPTION) return false;
      destination = chooser.getSelectedFile();
      // A selected file stands for its folder; for example, picking /pics/a.jpg yields the folder
      // /pics.
      if(!destination.isDirectory())
        destination = destination.getParentFile();
      destination = new File(destination, imageRecord.getFileName());
      // An existing file with the same name is never overwritten; the user must choose again.
      if(destination.exists())
      {
        JOptionPane.showMessageDialog(dialogParent, "<html>The location you specifed could not be written to. <p>"+
                                      "Please try again.", "Could not locate", JOptionPane.WARNING_MESSAGE);
        continue;
      }
      if(!destination.getParentFile().canWrite())
      {
        JOptionPane.showMessageDialog(dialogParent, "<html>The location you specifed could not be written to. <p>"+
                                      "Please try again.", "Could not locate", JOptionPane.WARNING_MESSAGE);
        continue;
      }
      choice = 0;
    }
    dialogParent.setCursor(new Cursor(Cursor.WAIT_CURSOR));
    try
    {
      FileUtils.copyFile(imageRecord.getOriginalFile(), destination);
    }
    catch(IOException e)
    {
      System.err.println(" THERE WAS AN ERROR COPYING THE IMAGE OFF A CD "+e);
      String msg = "<html>There was an error copying the image to its <p>"+
                   "new location. Please make sure you have enough room on your <p>"+
                   "computers hard drive, and the image has not been moved or <p>"+
                   "or modified. If this problem persists, please report the <p>"+
                   "following error to Acme Imaging: <p>"+e;
      SwingUtils.showMessageLater(dialogParent, msg, "ERROR COPYING IMAGE", JOptionPane.ERROR_MESSAGE);
      return false;
    }
    dialogParent.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
    // The record moves to the new path only after a successful copy, so a failed copy leaves it
    // unchanged.
    imageRecord.setOriginalFile(destination);
    imageRecord.saveXml();
    owner.getProject().saveProjectAsync();
    return true;
  }
  
  /**
   * Copies the remote original into a Remote Images folder under torbeRelDir, keeping its file
   * name, and points the record at that local copy. Returns false after a warning if the download
   * fails.
   */
  private boolean downloadRemoteImage()
  {
    File localCache = new File(SystemPreferences.torbeRelDir+File.separator+"Remote Images", imageRecord.getOriginalFileName());
    if(!RemoteFileClient.downloadFile(imageRecord.getOriginalFile(), localCache))
    {
      String message = "<html>An error occurred while reading the image from the remote <p>"+
                       "host. Please make sure a Acme Imaging server is running on the <p>"+
                       "remote host and try again. <p>";
      // When SwingUtils.showMessage returns false, the same warning is queued with
      // showMessageLater instead.
      if(!SwingUtils.showMessage(dialogParent, message, "Unable to Read File", 
              JOptionPane.WARNING_MESSAGE, true))
        SwingUtils.showMessageLater(dialogParent, message, "Unable to Read File", 
              JOptionPane.WARNING_MESSAGE);
      return false;
    }
    // remember the remote location so the edited copy can be written back
    remoteFile = imageRecord.getOriginalFile();
    imageRecord.setOriginalFile(localCache);
    return true;
  }
  
  /**
   * Writes the local copy back to remoteFile. On success the local copy is deleted and the record
   * points at the remote path again. On failure the record keeps the local path named in the
   * message, and remoteFile stays set. Also returns false when nothing was downloaded.
   */
  private boolean uploadRemoteImage()
  {
    if(remoteFile != null)
    {
      if(!RemoteFileClient.uploadFile(imageRecord.getOriginalFile(), remoteFile))
      {
        String message = "<html>An error occurred while writing the image back to the remote <p>"+
                         "host. Please make sure a Acme Imaging server is running on the <p>"+
                         "remote host and try again. <p><p>Your changes have been saved to: <p>"+
                         imageRecord.getOriginalFile()+" <p><p>";
        if(!SwingUtils.showMessage(dialogParent, message, "Unable to Write File", 
                JOptionPane.WARNING_MESSAGE, true))
          SwingUtils.showMessageLater(dialogParent, message, "Unable to Write File", 
                JOptionPane.WARNING_MESSAGE);
        return false;
      }
      imageRecord.getOriginalFile().delete();
      imageRecord.setOriginalFile(remoteFile);
      remoteFile = null;
      return true;
    }
    return false;
  }
  
  /**
   * Returns true when the original is present, or when the current location is remote and
   * downloadRemoteImage succeeds; the download is tried only for a remote location. Otherwise
   * ImageLocator runs on the event thread while this worker waits, and the result is whether the
   * file exists afterwards.
   */
  private boolean ensureImageLocated()
  {
    boolean remote = SystemPreferences.isCurrentLocationRemote();
    if(!imageRecord.originalExists() && (!remote || !downloadRemoteImage()))
    {
      try{ SwingUtilities.invokeAndWait(new ImageLocator(owner, imageRecord.getOriginalFile(), imageRecord, true)); }
      catch(InterruptedException e){ System.err.println(" COULD NOT WAIT TO SHOW THE LOCATE IMAGE MESSAGE "+e); }
      catch(InvocationTargetException e){ System.err.println(" COULD NOT WAIT TO InvocationTargetException "+e); }
      return imageRecord.getOriginalFile().exists();
    }
    return true;
  }
  
  /**
   * Dispatches on the component names given to the setup buttons; a source with no name is
   * ignored.
   */
  public void actionPerformed(ActionEvent event)
  {
    String commandName = ((Component)event.getSource()).getName();    
    if(commandName == null) return;
    if(commandName.equals("locateprogram"))
      locateProgram();
    else if(commandName.equals("testopeningimages")) 
    {
      // Testing needs a stored path; without one, a warning over the setup dialog asks the user to
      // locate a program first.
      if("".equals(SystemPreferences.getExternalEditorPath()))
      {
        SwingUtils.showMessageLater((Component)setupDialog,
                                    "<html>Please select a program first by pressing <p>the Locate Program button.",
                                    "Locate Program First", JOptionPane.WARNING_MESSAGE);
        return;
      }
      openImageInEditor(true);
    }
    else if(commandName.equals("close"))
      closeSetup();    
  }
  
  /**
   * Package-level accessors that the launch runnable calls, so it reads the current record, parent
   * and setup state each time it needs them.
   */
  ImageData getImageRecord(){ return imageRecord; }
  Component getDialogParent() { return dialogParent; }
  boolean isSetupShown() { return setupShown; }
  JDialog getSetupDialog() { return setupDialog; }
}
