/*
 * Dialog that lists the available labs in a combo box and sets the chosen one on the owning
 * window. The buttons send their action commands to this dialog as listener. createProject checks
 * the selection and asks for confirmation before using the lab with id "1". It then stores the lab
 * id in system preferences, sets the lab on the owner, disposes the dialog and signals
 * closeHandler.
 */
package com.torberel.client;

import com.torberel.utils.Lab;
import com.torberel.utils.SwingUtils;
import com.torberel.utils.SystemPreferences;

import java.awt.Component;
import java.awt.Cursor;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

import info.clearthought.layout.TableLayout;

public class LabChooserDialog extends LabSelectionDialog {

  public LabChooserDialog(ImageMain owner, String title) {
    super(owner, title, false);
  }

  protected JPanel createContentPanel() {
    double fill = TableLayout.FILL;

    // TableLayout sizes: values between 0 and 1 are shares of the leftover space, and the rest are
    // pixels or PREFERRED. The constraint "1,1,7,1" spans columns 1 to 7 of row 1.
    double size[][] =
        {{10, .5, 40, TableLayout.PREFERRED, 140, 120, 40, .5, 10},
         {10, 40, .5, 24,   10, 28, .5, 28, 10}};
    JPanel contentPanel = new JPanel(new TableLayout(size));

    JLabel headerLabel = new JLabel("<html><font size=+1><b>Choose A Lab");
    contentPanel.add(headerLabel, "1,1,7,1");

    JLabel labLabel = new JLabel("Labs :");
    contentPanel.add(labLabel, "2,3");

    // Filled once from getLabs when the panel is built.
    labCombo = new JComboBox(getLabs().toArray());
    contentPanel.add(labCombo, "3,3,6,3");

    // A filling left column pushes the three buttons to the right edge.
    double bottomSize[][] =
        {{fill,  80,  10, 128,  10,  120},
         {fill}};

    JPanel bottomPanel = new JPanel(new TableLayout(bottomSize));

    JButton findLabsButton = new JButton("Find More Labs");
    findLabsButton.addActionListener(this);
    findLabsButton.setActionCommand("findlabs");
    bottomPanel.add(findLabsButton,"3,0");

    JButton cancelButton = new JButton("Cancel");
    cancelButton.addActionListener(this);
    cancelButton.setActionCommand("cancel");
    bottomPanel.add(cancelButton, "1,0");

    JButton setLabButton = new JButton("Set Lab >");
    setLabButton.addActionListener(this);
    setLabButton.setActionCommand("addimages");
    bottomPanel.add(setLabButton, "5,0");

    contentPanel.add(bottomPanel, "1,7,7,7");

    return contentPanel;
  }

  protected void createProject()  {
    Object selectedLabObj = labCombo.getSelectedItem();
    // A missing or non-Lab selection shows a warning and leaves the dialog open.
    if ( null == selectedLabObj || !(selectedLabObj instanceof Lab) ) {
      SwingUtils.showMessageLater((Component) owner,
          (Object) "<html>Please select a lab from the dropdown box. If no <p>labs are avaiable, please press the Find More Lab <p>button to find additional labs.",
          "Please choose a lab", JOptionPane.WARNING_MESSAGE);
      return;
    }
    Lab selectedLab = (Lab) labCombo.getSelectedItem();
    if (selectedLab.getLabId().equals("1")) {
      String destroyNotice =
          "<html>PLEASE NOTE: The Demo Lab is for demo purposes only, and <p>" +
          "you will not be able to create orders with this project. <p>" +
          "<p>" +
          "Please press the Find More Labs button if you would like <p>" +
          "locate a lab to send orders to.";

      String[] options = {"Cancel", "Continue"};

      // Only choice 0 (Cancel) stops here. Closing the warning returns JOptionPane.CLOSED_OPTION
      // (-1), so that path continues.
      int choice = JOptionPane.showOptionDialog(
          dialog,
          destroyNotice,
          "Demo Lab Warning",
          JOptionPane.OK_CANCEL_OPTION,
          JOptionPane.WARNING_MESSAGE,
          null,     //no custom icon
          options,  //the titles of buttons
          options[1]); //default button title

      // index 0 is the "Cancel" option
      if (choice == 0) {
        return;
      }
    }
    // The wait cursor covers the preference save, which runs before the owner is given the lab.
    dialog.setCursor(new Cursor(java.awt.Cursor.WAIT_CURSOR));
    SystemPreferences.setLastSelectedLab(selectedLab.getLabId());
    SystemPreferences.saveSettings();

    owner.setLab(selectedLab);
    dialog.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
    dialog.dispose();
    // Runs only after the dispose, once a lab has been set.
    closeHandler.signal();
  }
}
