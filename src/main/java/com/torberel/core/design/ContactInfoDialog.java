/*
 * Shows the contact details and lab notes held by a FolioLayout as an editable form and writes
 * them back when the user confirms. populateContent builds the grid, adds one text field per
 * detail plus a notes area, and fills each from the layout's getters. handleAction copies every
 * value back through the layout's setters, but only for the OK command. Any other command leaves
 * the layout untouched.
 */
package com.torberel.core.design;

import com.torberel.core.ui.ConfirmDialog;
import com.torberel.core.ui.FormPanel;
import com.torberel.core.ui.HelpFrame;
import com.torberel.core.ui.PaneHandler;

import info.clearthought.layout.TableLayout;

import java.awt.event.ActionEvent;

import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.event.ChangeEvent;

/**
* <p>Modal dialog that edits the contact information and notes to the lab
* stored in a FolioLayout.
*/
public class ContactInfoDialog extends ConfirmDialog
{
  private static final long serialVersionUID = 0L;

  private static final String LAB_ACCOUNT_LABEL 
  	= "Lab Account Number:";
  	
  private static final String LAB_ORDER_LABEL 
  	= "Lab Order Number:";
  	
  private static final String STUDIO_CONTACT_LABEL
  	= "Studio Contact Name:";
  	
  private static final String PHONE_LABEL 
  	= "Phone Number:";
  	
  private static final String EMAIL_LABEL 
  	= "eMail Address:";

  private static final String NOTES_LABEL 
  	= "Notes To Lab:";

  /**
   * The layout being edited. It is read when the form is filled and written on OK, so the same
   * object links both steps.
   */
  FolioLayout design;
  
  JTextField studioContactField;
  
  JTextField labAccountField;

  JTextField labOrderField;
  
  JTextField phoneField;
  
  JTextField emailField;
  
  JTextArea notesArea;
  
  /**
   * @param parent a PaneHandler to receive event notifications from dialog
   * @param mainFrame the owning frame
   * @param design the layout whose contact information is edited
   */
  public ContactInfoDialog(PaneHandler parent, HelpFrame mainFrame, FolioLayout design)
  {
    super(parent, mainFrame, "Contact Information & Notes");
    this.design = design;
    // A modal dialog blocks its caller until it closes, so code after showing it sees the layout
    // already updated.
    setModal(true);
  }

  protected void populateContent(FormPanel form)
  {
    // Odd indices 1 to 9 size to their content, with lineHeight spacers between them and hgap
    // margins at both ends. Index 11 gets a fixed 100 and row 3 a fixed 300, giving the notes area
    // room beyond a single line.
    form.setColumnSize(0, FormPanel.hgap);
    form.setColumnSize(1, TableLayout.PREFERRED);
    form.setColumnSize(2, FormPanel.lineHeight);
    form.setColumnSize(3, TableLayout.PREFERRED);
    form.setColumnSize(4, FormPanel.lineHeight);
    form.setColumnSize(5, TableLayout.PREFERRED);
    form.setColumnSize(6, FormPanel.lineHeight);
    form.setColumnSize(7, TableLayout.PREFERRED);
    form.setColumnSize(8, FormPanel.lineHeight);
    form.setColumnSize(9, TableLayout.PREFERRED);
    form.setColumnSize(10, FormPanel.lineHeight);
    form.setColumnSize(11, 100.0);
    form.setColumnSize(12, FormPanel.hgap);
    form.setRowSize(0, FormPanel.lineHeight);
    form.setRowSize(1, TableLayout.PREFERRED);
    form.setRowSize(2, FormPanel.lineHeight);
    form.setRowSize(3, 300.0);
    form.setRowSize(4, FormPanel.hgap);
    
    studioContactField = form.addTextField(STUDIO_CONTACT_LABEL, (String) null,
    		"3,1", "1,1", 1);
    // The account number may be null. A null here leaves the field empty instead of failing.
    studioContactField.setText(design.getStudioContactName());
    
    labAccountField = form.addTextField(LAB_ACCOUNT_LABEL, (String) null,
        "3,3", "1,3", 1);
    labAccountField.setText(design.getLabAccountNumber());

    labOrderField = form.addTextField(LAB_ORDER_LABEL, (String) null,
        "3,5", "1,5", 1);
    labOrderField.setText(design.getLabOrderNumber());

    phoneField = form.addTextField(PHONE_LABEL, (String) null,
        "3,7", "1,7", 1);
    phoneField.setText(design.getPhoneNumber());

    emailField = form.addTextField(EMAIL_LABEL, (String) null,
        "3,9", "1,9", 1);
    emailField.setText(design.getEmailAddress());

    form.addLabel(NOTES_LABEL, "1,11");
    notesArea = form.addTextArea(EMAIL_LABEL, null, "3,11", 1);
    notesArea.setText(design.getNotesToLab());
  }

  /**
   * <p>Unused by this class.
   */
  protected void onDispose()
  {}

  /**
   * <p>Copies the form values into the layout when the dialog is confirmed.
   */
  protected void handleAction(ActionEvent event)
  {
    // The layout setters skip only null values, and getText returns the typed text. So clearing
    // the phone field and pressing OK stores "" and replaces the old number.
    if (okCommand.equals(event.getActionCommand())) {
      design.setStudioContactName(studioContactField.getText());
      // init is the layout's setter for the lab account number.
      design.init(labAccountField.getText());
      design.setLabOrderNumber(labOrderField.getText());
      design.setPhoneNumber(phoneField.getText());
      design.setEmailAddress(emailField.getText());
      design.setStudioContactName(studioContactField.getText());
      design.setNotesToLab(notesArea.getText());
      // This is set to 1 only when the values were copied.
      state = 1;
    }
  }

  /**
   * <p>Not monitored in this dialog.
   */
  protected void handleChange(ChangeEvent event)
  {}

  /**
   * <p>Unused by this class.
   */
  protected void onConfirm()
  {
  }
}
