/*
 * Modal export dialog where the user picks an image group, chooses whether images are renamed to
 * keep their sequence, and starts the export. It fills the dialog and fields inherited from
 * ImageGroupExporter. Its two buttons are routed to this object as ActionListener under the
 * commands exportto and close.
 */
package com.torberel.client.group;

import com.torberel.client.ImageProject;
import com.torberel.ui.ColorComboBox;
import com.torberel.utils.SwingUtils;
import info.clearthought.layout.TableLayout;

import java.awt.Container;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Window;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;

public class ExportLowResDialog extends ImageGroupExporter {

  public ExportLowResDialog(Window owner, ImageGroup selectedGroup, ImageProject manager) {
    super(owner, selectedGroup, manager);
  }
  
  protected void buildDialog() {
    double[][] colsAndRows = {{10, 140, TableLayout.FILL, 140, 10},
                              {10,60,10,28,15,20,15,0,15,0,TableLayout.FILL,28,10}};
                              
    // The owner's type chooses the JDialog constructor; any owner that is not a Dialog is cast to
    // Frame.
    if (owner instanceof Dialog) 
      dialog = new JDialog((Dialog) owner, "Export Low Resolution Image Group", true);
    else 
      dialog = new JDialog((Frame) owner, "Export Low Resolution Image Group", true);
      
    Container dialogContainer = dialog.getContentPane();
    dialogContainer.setLayout(new TableLayout(colsAndRows));
    
    // Cell constraints are either column,row or col1,row1,col2,row2. This label spans columns 1 to
    // 3 of the 60-pixel row.
    dialogContainer.add(new JLabel("<html>Please select an Image Group of low res images to export. " + 
                                   "Press the Export To... button to locate the folder you wish to " + 
                                   "export images into."), "1,1,3,1");   
    
    dialogContainer.add(new JLabel("Image Group:"), "1,3,r");
    groupComboBox = new ColorComboBox();
    // The combo box lists the project's groups, with the group passed in preselected.
    imageManager.fillGroupComboBox(groupComboBox, true, false);
    groupComboBox.setSelectedItem(selectedGroup);
    dialogContainer.add(groupComboBox, "2,3,3,3");
    
    renameCheckBox = new JCheckBox("Rename images to retain sequence.");
    renameCheckBox.setSelected(true);
    dialogContainer.add(renameCheckBox, "1,5,3,5");
    
    cropCheckBox = new JCheckBox("Crop images using 1st Crop Mask in list.");
    cropCheckBox.setSelected(false);
    
    highResCheckBox = new JCheckBox("Export high-res (excludes composite images).");
    highResCheckBox.setSelected(false);
  
    JButton btn = new JButton("Export To...");
    btn.addActionListener(this);
    btn.setActionCommand("exportto");
    dialogContainer.add(btn, "1,11");
    
    
    btn = new JButton("Close");
    btn.addActionListener(this);
    btn.setActionCommand("close");
    dialogContainer.add(btn, "3,11");
    dialog.setSize(355,265);
    dialog.setLocation(SwingUtils.getLocationRelativeTo(dialog, owner));
    // Because the dialog is modal, this call blocks until the dialog is closed.
    dialog.setVisible(true);
  }
}
