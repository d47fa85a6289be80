/*
 * Builds the Print Thumbnails controls for the image group selected in the editor's group combo
 * box and sends their button clicks to a ThumbnailPrinter. With no dialog passed in, the panel
 * makes and shows its own modal dialog with Preview, Print and Close buttons. With a dialog passed
 * in, it only lays itself out for embedding and shows Preview and Print, and that dialog goes to
 * the printer as its window. Print Preview hands the current printer to a PrintPreviewDialog,
 * while Print builds a fresh printer in spool-only mode from whatever group is selected at that
 * moment.
 */
package com.torberel.client;

import com.torberel.client.group.ImageGroup;
import com.torberel.utils.PrintPreviewDialog;
import com.torberel.utils.SwingUtils;
import com.torberel.utils.SystemPreferences;
import com.torberel.utils.ThumbnailPrinter;

import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

import info.clearthought.layout.TableLayout;

public class PrintThumbnailsPanel extends JPanel implements ActionListener {
 private GroupPanel editor = null;
 private JDialog dialog = null;
 /**
  * Created in the constructor and replaced by printThumbnails on every Print click; stays null
  * when the selected group has no images.
  */
 private ThumbnailPrinter printTask = null;
 private boolean taskStarted = false;
 /**
  * True only when the constructor got no dialog; then buildControls creates the dialog held in the
  * dialog field and the constructor shows it.
  */
 private boolean dialogMode = false;

 public PrintThumbnailsPanel(GroupPanel editor) {
  this(editor, null);
 }

 public PrintThumbnailsPanel(GroupPanel editor, JDialog d) {
  this.editor = editor;
  this.dialogMode = (d == null);
  // The combo box's selected item must be an ImageGroup; a null selection would throw a
  // NullPointerException at the size check below.
  ImageGroup group = (ImageGroup) editor.getGroupComboBox().getSelectedItem();

   if (group.getImageNames().size() == 0) {//no images, print message and exit
    SwingUtils.showMessageLater(
     editor,
     "There are no images to print!",
     "No Images",
     JOptionPane.WARNING_MESSAGE
    );

    // Returning here skips buildControls, so the panel stays empty and printTask stays null.
    return;
   }

  buildControls();

  printTask = new ThumbnailPrinter(group, editor.getImageMain().getProject(), d);

  // The dialog is modal, so this call blocks the constructor until Close disposes it.
  if (dialogMode == true) {
   dialog.setVisible(true);
  }
 }
 
 private void buildControls() {
   if(dialogMode == true) {
     dialog = new JDialog(editor.getImageMain(), "Print Reference Images", true);
     dialog.setSize(350, 255 - 30);
     double[][] dialogSize =
     {
       {10, TableLayout.FILL, 10},
       {10, 35, 20, 60, TableLayout.FILL, 28, 10}
     };
     this.setLayout(new TableLayout(dialogSize));
   } else {
     this.setPreferredSize(new Dimension(230, 255 - 30));
     if(SystemPreferences.isMacOs) {
        double[][] size =
        {
          {10, TableLayout.FILL, 10},
          {10, 35, 20, 80, TableLayout.FILL, 61, 10}
        };
        // Fixed rows total 216 pixels on macOS, leaving about 9 of the 225-pixel height for the
        // fill row; the default layout below totals 196, leaving 29.
        this.setLayout(new TableLayout(size));
     } else {
       double[][] size =
       {
         {10, TableLayout.FILL, 10},
         {10, 35, 20, 60, TableLayout.FILL, 61, 10}
       };
       this.setLayout(new TableLayout(size));
     }
   }

   //grid labels
   JLabel gridLabel = new JLabel("<html><font size=4><b>Print Thumbnails", SwingConstants.CENTER);
   JLabel infoLabel =
    new JLabel(
     "<html>Please Note: The thumbnails that will be " +
     "printed are low quality " +
     "images that are meant for reference only. " +
     "Please use your lab for printing " +
     "your proofs."
		 );
   
   this.add(gridLabel, "1,1");
   // Column 1, row 3, aligned left and top, so the wrapped note starts at the top of its 60- or
   // 80-pixel row.
   this.add(infoLabel, "1,3,l,t");
   
   //layout button panel below
   JPanel buttonPanel = null;
   
   if(dialogMode == true) {
    double[][] buttonPanelSize =
    {
      {150, 10, 75, 10, 75},
      {TableLayout.FILL}
    };
    // Preview sits in the 150-pixel column 0, and Print and Close sit in the 75-pixel columns 2
    // and 4, with 10-pixel gaps between them.
    buttonPanel = new JPanel(new TableLayout(buttonPanelSize));
   } else {
    double[][] buttonPanelSize =
    {
      {TableLayout.FILL, TableLayout.PREFERRED, TableLayout.FILL},
      {TableLayout.PREFERRED, 5, TableLayout.PREFERRED}
    };
    buttonPanel = new JPanel(new TableLayout(buttonPanelSize));
   }
   
   //add buttons
   JButton previewButton = new JButton("Print Preview");
   previewButton.setActionCommand("printpreview");
   previewButton.addActionListener(this);
   
   JButton printButton = new JButton("Print");
   printButton.setActionCommand("print");
   printButton.addActionListener(this);
   
   JButton closeButton = new JButton("Close");
   closeButton.setActionCommand("close");
   closeButton.addActionListener(this);
   
   if(dialogMode == true) {
     buttonPanel.add(previewButton, "0,0");
     buttonPanel.add(printButton, "2,0");
     buttonPanel.add(closeButton, "4,0");
   } else {
     buttonPanel.add(previewButton, "1,0");
     // Embedded, the buttons stack vertically with a 5-pixel gap and the Close button is never
     // placed, so closing is left to the host window.
     buttonPanel.add(printButton, "1,2");
   }
   
   //finish control construction
   this.add(buttonPanel, "1,5,c,c");
   
   if (dialogMode == true) {
	 Container dialogContentPane = this.dialog.getContentPane();
	 dialogContentPane.add(this);
     dialog.setResizable(false);
     dialog.setLocation(SwingUtils.getLocationRelativeTo(dialog, editor.getImageMain()));   
   }
 }
 
 private void showPrintPreview() {
	//prepare the thumbnails for the preview
    printTask.setSpoolOnly(false);
    setCursor(new Cursor(Cursor.WAIT_CURSOR));
    // The preview is owned by the window holding this panel's root pane, cast to JDialog.
    JDialog contentPaneParent = (JDialog) getRootPane().getParent();
    PrintPreviewDialog psd = new PrintPreviewDialog(
     contentPaneParent,
     PrintPreviewDialog.MODE_CLOSE
    );

    psd.setCursor(new Cursor(Cursor.WAIT_CURSOR));
    psd.setPageable(printTask);
    
    psd.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
    setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
 }
 
 private void printThumbnails() {
    //show print progress dialog
    ImageGroup group = (ImageGroup) editor.getGroupComboBox().getSelectedItem();
    
    // A new printer is built on each click so it picks up the group selected now, owned by the
    // window holding this panel.
    printTask = new ThumbnailPrinter(
		  group, 
		  editor.getImageMain().getProject(), 
		  (Window) getRootPane().getParent()
    );
    
    //prepare for print job spooling
    printTask.setSpoolOnly(true);
     
    if (taskStarted == false) {
     printTask.start();
    } else {
     printTask.run();
     taskStarted = true;
    }
 }
 
 private void stopPrinting() {
  printTask.cancel();
 }
 
 private void closeDialog() {
   // The null check and reset make a repeated Close harmless.
   if (dialog != null){
	dialog.dispose();
	dialog = null;
   }
 }
 
 public void actionPerformed(ActionEvent e){
  String actionString = e.getActionCommand();
  
  // Commands other than the three below are ignored.
  if(actionString == null) {
	return;
  }
  
  if(actionString.equals("printpreview")) {
    showPrintPreview();
   }
  
  else if(actionString.equals("print")) {
    printThumbnails();
   }
  
  else if(actionString.equals("close")) {
    closeDialog();
   }
 }

}
