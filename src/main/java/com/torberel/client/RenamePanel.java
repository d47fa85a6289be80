/*
 * Builds a Swing panel that renames either one image or a batch of images inside a modal dialog.
 * In single mode a text field supplies the new name. In batch modes three combo boxes order up to
 * three parts: a base name, a zero-padded sequence number and the image's current name. A preview
 * field shows the resulting name using the first image's extension. OK starts a worker thread that
 * checks each name with validateName against the project's other images, lets the user locate
 * missing high-res originals through ImageLocator, then calls renameFile to rename the original on
 * disk, set the new name and save the image's XML. The batch path first moves originals to
 * timestamp-prefixed temporary names and moves them back if the final rename fails.
 */
package com.torberel.client;

import com.torberel.utils.ImageData;
import com.torberel.utils.SwingUtils;
import com.torberel.utils.SystemPreferences;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.HashMap;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.AbstractDocument;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.DocumentFilter;

import info.clearthought.layout.TableLayout;

/**
 * Serves as the ActionListener for the three position combo boxes. Its fields hold the widgets,
 * the images being renamed and their split names, which every rename path reads.
 */
@SuppressWarnings("serial")
public class RenamePanel extends JPanel implements ActionListener {

  //renaming modes
  public static final int MODE_SINGLE= 0;
  /**
   * Both MODE_MULTIPLE and MODE_GROUP use the batch layout. Only MODE_GROUP reloads the images
   * from the current group when OK is pressed. Only MODE_MULTIPLE closes the dialog after a
   * successful batch.
   */
  public static final int MODE_MULTIPLE= 1;
  public static final int MODE_GROUP= 2;

  //return codes
  public static final int RESULT_OK= 0;
  /**
   * Possible results of validateName. Its checks run in this order, and each later check runs only
   * while the result is still RESULT_OK, except that invalid characters force RESULT_NAME_CONFLICT
   * regardless.
   */
  public static final int RESULT_NAME_CONFLICT= 1;
  public static final int RESULT_MISSING_ORIGINAL= 2;
  public static final int RESULT_ORIGINAL_CONFLICT= 3;
  public static final int RESULT_READ_ONLY= 4;
  public static final int RESULT_WEB_ALBUMS= 5;

  /**
   * Used as the starting text of the base name field and as the fallback name part when there are
   * no images.
   */
  public static final String DEFAULT_BASE_NAME= "Image";

  public final static int FLAG_SET= 1;

  //GUI Components
  private JCheckBox highResCheckBox= null;
  /**
   * Single mode creates only newNameField, highResCheckBox and the two buttons, while batch mode
   * creates the other widgets, so each mode's widgets stay null in the other mode.
   */
  private JTextField newNameField= null;
  private JTextField previewField= null;
  private JTextField baseNameField= null;
  private JTextField startNumberField= null;
  /**
   * Kept in a field so syncNumberFields can detach it while it writes the start field itself,
   * which stops that write from calling back into syncNumberFields.
   */
  private DocumentListener startNumberListener= null;
  private JTextField endNumberField= null;
  private DocumentListener endNumberListener= null;
  JButton okButton= null;
  JButton helpButton= null;
  /**
   * Row 0 holds each image's name without extension and row 1 its extension including the dot, one
   * column per image; for example "beach.jpg" splits into "beach" and ".jpg".
   */
  private String originalNameParts[][];
  private ImageData images[];

  /**
   * Holds -1 until the constructor stores one of the MODE_ constants.
   */
  private int mode= -1;

  private JComboBox posBaseBox= null;
  private JComboBox imageBox= null;
  private JComboBox numberBox= null;
  /**
   * Mirrors the selected item of each combo box ("1", "2", "3" or "-"); used to detect two boxes
   * claiming one position and to assemble names in position order.
   */
  private String baseSelection= "-";
  private String numberSelection= "-";
  private String imageSelection= "-";

  /**
   * Constructor: Call when initializing RenamePanel.
   */
  public RenamePanel(ImageData[] images, int mode, ImageProject project){
    // initNameParts must run before either layout, because the single layout pre-fills its field
    // from originalNameParts and the batch layout's preview reads the first extension.
    this.mode= mode;
    this.images= images;

    initNameParts();
    if(mode== MODE_SINGLE){
      buildSingleLayout();
    }
    else {
      buildBatchLayout();
    }
    // Projects with a file version below 1.3 cannot be renamed; clicks show a warning instead
    if (getProject().getFileVersion() < 1.3) {
      // Every control is disabled, and a click listener goes on the panel and, through
      // addClickHandlers, on each nested child, so a click anywhere shows the warning.
      SwingUtils.setEnabledRecursive(this, false);
      addMouseListener(new MouseAdapter() {
        public void mouseClicked(MouseEvent e) {
          (new Thread() {
            public void run() {
              showVersionWarning();
            }
          }).start();
        } 
      });
      addClickHandlers(this);
    }
  }
  
  protected void showVersionWarning() {
    SwingUtils.showMessageSync(
        this, "<html>Unfortunately, you can only rename <p>images in projects created by version<p> 4.0 or later.", 
        "Cannot Rename Image(s)", JOptionPane.INFORMATION_MESSAGE);
  }

  /**
   * Walks the component tree depth first and adds the warning listener to every child. Every Swing
   * component is a Container, so the recursion reaches all descendants.
   */
  private void addClickHandlers(Container container) {
    Component children[] = container.getComponents();
    for (int i = 0; i < children.length; i++) {
      children[i].addMouseListener(new MouseAdapter() {
        public void mouseClicked(MouseEvent e) {
          (new Thread() {
            public void run() {
              showVersionWarning();
            }
          }).start();
        } 
      });
      if (children[i] instanceof Container) {
        addClickHandlers((Container)children[i]);
      }
    }
  }
  
  /**
   * Build layout for batch renaming.
   */
  public void buildBatchLayout(){
    // TableLayout takes column widths then row heights. The rows in use are the heading (1),
    // column labels (3), base (5), number (7), original name (9), preview (11), checkbox (13) and
    // buttons (15). Column 1 holds the boxes, column 3 the labels and column 4 the fields.
    double sizes2[][]= {{5, 45, 2, 123, 60, 5}, 
        {5, 30, 5, 25, 0, 25, 2, 25, 2, 25, 5, 35, 2, 20, 5, 35, 5}};
    this.setLayout(new TableLayout(sizes2));

    this.add(new JLabel("<html><font size=3><b><align=center>This will rename the images in the currently selected group."), "1,1,4,1");

    this.add(new JLabel("<html><font size=-1><b>Pos. In Name"), "1,3,3,3");

    posBaseBox= new JComboBox();
    posBaseBox.addItem("1");
    posBaseBox.addItem("2");
    posBaseBox.addItem("3");
    // The "-" entry at index 3 means the part is unused; updateOkButton tests for index 3, so the
    // item order must stay as is.
    posBaseBox.addItem("-");
    posBaseBox.setActionCommand("baseBox");
    posBaseBox.addActionListener(this);
    // Selecting index 3 after the listener is attached fires actionPerformed while numberBox,
    // imageBox and previewField are still null, which is why updateOkButton and actionPerformed
    // check for null.
    posBaseBox.setSelectedIndex(3);
    this.add(posBaseBox, "1,5");

    JLabel baseLabel= new JLabel("  Base Name:");
    baseNameField= new JTextField(DEFAULT_BASE_NAME);
    baseNameField.setHorizontalAlignment(JTextField.CENTER);
    baseNameField.setActionCommand("baseName");
    baseNameField.getDocument().addDocumentListener(new DocumentListener(){
      public void changedUpdate(DocumentEvent event){}

      public void insertUpdate(DocumentEvent event){
        // baseNameField matches neither number field in syncNumberFields, so this only refreshes
        // the preview.
        syncNumberFields(event, baseNameField);
      }

      public void removeUpdate(DocumentEvent event){
        syncNumberFields(event, baseNameField);
      }
    });
    ((AbstractDocument)baseNameField.getDocument()).setDocumentFilter(new ImageNameDocFilter());
    this.add(baseLabel, "3,5");
    this.add(baseNameField, "4,5");

    numberBox= new JComboBox();
    numberBox.addItem("1");
    numberBox.addItem("2");
    numberBox.addItem("3");
    numberBox.addItem("-");
    numberBox.setSelectedIndex(3);
    numberBox.setActionCommand("numberBox");
    numberBox.addActionListener(this);
    this.add(numberBox, "1,7");

    JLabel numberLabel= new JLabel("  Starting Number: ");
    // Pads the start number with one zero for each power of ten below the image count: 5 images
    // give "1", 50 give "01", 150 give "001".
    String startNumber= "1";
    for(int x= 10; x < images.length; x*= 10){
      startNumber= "0" + startNumber;

    }
    startNumberField= new JTextField(startNumber);
    startNumberField.setHorizontalAlignment(JTextField.CENTER);
    startNumberField.setActionCommand("textNumOne");
    startNumberListener= new DocumentListener(){
      public void changedUpdate(DocumentEvent event){}

      public void insertUpdate(DocumentEvent event){
        syncNumberFields(event, startNumberField);
      }

      public void removeUpdate(DocumentEvent event){
        syncNumberFields(event, startNumberField);
      }
    };
    startNumberField.getDocument().addDocumentListener(startNumberListener);
    ((AbstractDocument)startNumberField.getDocument()).setDocumentFilter(new NumericalDocFilter(startNumberField));

    JLabel toLabel= new JLabel(" to ");
    // Starts at the image count, which matches the default start of 1 plus count minus 1.
    endNumberField= new JTextField(images.length + "");
    endNumberField.setActionCommand("textNumTwo");
    endNumberListener= new DocumentListener(){
      public void changedUpdate(DocumentEvent event){}

      public void insertUpdate(DocumentEvent event){
        syncNumberFields(event, endNumberField);
      }

      public void removeUpdate(DocumentEvent event){
        syncNumberFields(event, endNumberField);
      }
    };
    endNumberField.getDocument().addDocumentListener(endNumberListener);
    ((AbstractDocument)endNumberField.getDocument()).setDocumentFilter(new NumericalDocFilter(endNumberField));
    endNumberField.setHorizontalAlignment(JTextField.RIGHT);

    this.add(numberLabel, "3,7");
    this.add(startNumberField, "4,7");

    imageBox= new JComboBox();
    imageBox.addItem("1");
    imageBox.addItem("2");
    imageBox.addItem("3");
    imageBox.addItem("-");
    imageBox.setActionCommand("imageBox");
    imageBox.addActionListener(this);
    imageBox.setSelectedIndex(3);
    this.add(imageBox, "1,9");

    this.add(new JLabel("  Original Image Name"), "3,9,4,9");

    previewField= new JTextField();
    previewField.setEditable(false);
    // previewField must exist before this call because updatePreview writes to it. All boxes are
    // still "-" here, so the preview shows only the first extension.
    updatePreview();
    previewField.setHorizontalAlignment(JTextField.CENTER);
    this.add(previewField, "1,11,4,11");

    highResCheckBox= new JCheckBox("Rename Original High-Res Files");
    // When selected, the high-res original files on disk are renamed as well as the image names.
    highResCheckBox.setSelected(true);
    this.add(highResCheckBox, "1,13,4,13");

    okButton= new JButton("OK");
    helpButton= new JButton("Help");
    JPanel buttonPanel= new JPanel();
    double buttonPanelSizes[][]= {{TableLayout.FILL, TableLayout.PREFERRED, 2,
      TableLayout.PREFERRED, TableLayout.FILL}, {TableLayout.PREFERRED}};
    buttonPanel.setLayout(new TableLayout(buttonPanelSizes));
    buttonPanel.add(okButton, "1,0");
    buttonPanel.add(helpButton, "3,0");
    this.add(buttonPanel, "1,15,4,15");
    okButton.addActionListener(new ActionListener(){
      public void actionPerformed(ActionEvent e){
        // Runs off the event thread because the rename uses SwingUtilities.invokeAndWait for the
        // image locator, which cannot be called from the event dispatch thread.
        new Thread(){
          public void run(){
            setCursor(new Cursor(Cursor.WAIT_CURSOR));
            renameBatch();
            setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
          }
        }.start();
      }
    });
    helpButton.addActionListener(new ActionListener(){
      public void actionPerformed(ActionEvent e){
        showHelpDialog();
      }
    });

    // With no images every control is disabled, so OK cannot start an empty batch.
    if(images.length < 1){
      SwingUtils.setEnabledRecursive(this, false);
    }
    // Both the number and original-name boxes start on "-", so this leaves OK disabled until one
    // of them is given a position.
    updateOkButton();
  }

  /**
   * Build layout for single renaming
   */
  public void buildSingleLayout(){
    // On macOS the name column gets a wider setting; showSingleRenameDialog sizes the dialog per
    // platform to match.
    if (SystemPreferences.isMacOs) {
      double sizes[][]= {{5, 20, 60, 175, 5}, {5, 25, 5, 25, 5, 30, 5}};
      this.setLayout(new TableLayout(sizes));
    } else {
      double sizes[][]= {{5, 20, 60, 155, 5}, {5, 25, 5, 25, 5, 30, 5}};
      this.setLayout(new TableLayout(sizes));
    }

    this.add(new JLabel("Rename To: "), "1,1,2,1");

    // Pre-filled with the current name without its extension; renameSingle appends the original
    // extension back on.
    newNameField= new JTextField(originalNameParts[0][0]);
    this.add(newNameField, "3,1");

    highResCheckBox= new JCheckBox("Rename Original High-Res Files");
    highResCheckBox.setSelected(true);
    this.add(highResCheckBox, "2,3,3,3");

    okButton= new JButton("OK");
    helpButton= new JButton("Help");
    JPanel buttonPanel= new JPanel();
    double buttonPanelSizes[][]= {{TableLayout.FILL, TableLayout.PREFERRED, 2,
      TableLayout.PREFERRED, TableLayout.FILL}, {TableLayout.PREFERRED}};
    buttonPanel.setLayout(new TableLayout(buttonPanelSizes));
    buttonPanel.add(okButton, "1,0");
    buttonPanel.add(helpButton, "3,0");
    this.add(buttonPanel, "1,5,3,5");
    okButton.addActionListener(new ActionListener(){
      public void actionPerformed(ActionEvent e){
        new Thread(){
          public void run(){
            renameSingle();
          }
        }.start();
      }
    });
    helpButton.addActionListener(new ActionListener(){
      public void actionPerformed(ActionEvent ev){
        showHelpDialog();
      }
    });
    // Has no effect in single mode, because the combo boxes are null, so OK stays enabled.
    updateOkButton();
  }

  private void showHelpDialog(){
    String text= "<html>The rename panel allows you to rename all<br>"
      + "of the images in the currently selected group<br>on the light table.<ul><li>The box's on the left hand side allow<br>you to "
      + "sequence the options in<br>whatever order you would like them<br>to be in.</li><li>To specify options, such as starting<br>"
      + "number, simply enter the desired<br>text into the text boxes on the right"
      + "<br>hand side of the window.</li></ul> When you are finished press OK to apply the<br>"
      + "rename to all the images.";
    double dialogSizes[][]= {{10, TableLayout.FILL, 10}, {2, TableLayout.FILL, 2, 35, 2}};
    // A modal dialog with no owner. setVisible blocks until its OK button disposes it.
    final JDialog dialog= new JDialog();
    dialog.getContentPane().setLayout(new TableLayout(dialogSizes));
    JButton yesButton= new JButton("OK");
    yesButton.addActionListener(new ActionListener(){
      public void actionPerformed(ActionEvent ev){
        dialog.dispose();
      }
    });
    JPanel buttonPanel= new JPanel();
    buttonPanel.setLayout(new FlowLayout());
    buttonPanel.add(yesButton);
    JLabel messageLabel= new JLabel(text);
    JScrollPane messageScrollPane= new JScrollPane(messageLabel);
    messageScrollPane.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
    messageScrollPane.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED);
    dialog.getContentPane().add(messageScrollPane, "1,1");
    dialog.getContentPane().add(buttonPanel, "1,3");
    dialog.setTitle("Rename Help");
    dialog.setModal(true);
    dialog.setSize(300, 250);
    dialog.setLocationRelativeTo(this);
    dialog.setVisible(true);
  }

  /**
   * Reset fields.
   */
  public void resetFields(){
    baseNameField.setText(DEFAULT_BASE_NAME);
    String startNumber= "1";
    for(int x= 10; x < images.length; x*= 10){
      startNumber= "0" + startNumber;
    }
    // setText fires the start field's listener, so the end number and preview are recomputed from
    // this value.
    startNumberField.setText(startNumber);
  }

  /**
   * Parse and record original name parts for when batch renaming occurs.
   */
  private void initNameParts(){
    if(images.length < 1){
      // A one-column array keeps index 0 valid for the default name and extension when the image
      // list is empty.
      originalNameParts= new String[2][1];
    }
    else {
      originalNameParts= new String[2][images.length];
    }
    String originalName= "";

    for(int x= 0; x < images.length; x++){
      originalName= images[x].getName3();
      // Splits at the last dot, so "IMG.0042.jpg" gives "IMG.0042" and ".jpg". A name with no dot
      // makes lastIndexOf return -1 and substring throw.
      originalNameParts[0][x]= originalName.substring(0, originalName.lastIndexOf("."));
      originalNameParts[1][x]= originalName.substring(originalName.lastIndexOf("."), originalName.length());
    }

    // Only null when the loop did not run, that is when there are no images.
    if(originalNameParts[0][0] == null){
      originalNameParts[0][0]= DEFAULT_BASE_NAME;
      originalNameParts[1][0]= ".jpg";
    }
  }

  /**
   * Update the current array of ImageData objects.
   */
  public void setImages(ImageData images[]){
    this.images= images;
    initNameParts();
    // Re-syncs the end number to the new image count, for example start "01" with 30 images gives
    // end "30".
    syncNumberFields(null, startNumberField);
  }

  /**
   * Deals with null pointer exceptions caused by calling updateOkButton in the action listeners for the combo boxes,
   *  but the combo boxes are created after those listeners are added. After
   * that updateOkButton is called each time an action is performed, so we are missing nothing by not
   * doing anything while the ok button and combo boxes are null
   */
  private void updateOkButton(){
    if(numberBox != null && imageBox != null && okButton != null){
      // Index 3 is "-", so OK needs a position for the number or the original-name part; a base
      // name alone leaves it disabled.
      if(numberBox.getSelectedIndex() == 3 && imageBox.getSelectedIndex() == 3){
        okButton.setEnabled(false);
      }
      else {
        okButton.setEnabled(true);
      }
    }
  }

  /*
   * Handle all action performed events.
   */
  public void actionPerformed(ActionEvent e){
    String string= e.getActionCommand();
    // The three branches are symmetric: the box that changed records its selection, and if another
    // box already holds that position, that box is reset to "-". The reset fires the other box's
    // own action event with "-", which changes nothing further.
    if(string.equals("baseBox")){
      String selection= (String)posBaseBox.getSelectedItem();
      baseSelection= selection;
      if(!"-".equals(selection)){
        // The other two selections can only be equal when both are "-", so at most one of them can
        // match here.
        if(selection.equals(numberSelection) || selection.equals(imageSelection)){
          if(selection.equals(numberSelection)){
            numberBox.setSelectedItem("-");
            numberSelection= "-";
          }
          else if(selection.equals(imageSelection)){
            imageBox.setSelectedItem("-");
            imageSelection= "-";
          }
        }
      }
      updateOkButton();
    }
    else if(string.equals("numberBox")){
      String selection= (String)numberBox.getSelectedItem();
      numberSelection= selection;
      if(!"-".equals(selection)){
        if(selection.equals(baseSelection) || selection.equals(imageSelection)){
          if(selection.equals(baseSelection)){
            posBaseBox.setSelectedItem("-");
            baseSelection= "-";
          }
          else if(selection.equals(imageSelection)){
            imageBox.setSelectedItem("-");
            imageSelection= "-";
          }
        }
      }
      updateOkButton();
    }
    else if(string.equals("imageBox")){
      String selection= (String)imageBox.getSelectedItem();
      imageSelection= selection;
      if(!"-".equals(selection)){
        if(selection.equals(numberSelection) || selection.equals(baseSelection)){
          if(selection.equals(baseSelection)){
            posBaseBox.setSelectedItem("-");
            baseSelection= "-";
          }
          else if(selection.equals(numberSelection)){
            numberBox.setSelectedItem("-");
            numberSelection= "-";
          }
        }
      }
      updateOkButton();
    }

    // Checked for null because the combo boxes fire during batch construction before previewField
    // exists.
    if(previewField != null){
      updatePreview();
    }
  }

  /**
   * DocumentListener for the two number fields. This method keeps the numbers
   * in sync so that changing the start number field updates the end number
   * field, and vice versa.
   */
  private void syncNumberFields(DocumentEvent event, JTextField modifiedField){
    // Example with 12 images: start "01" gives end 1 + 12 - 1 = 12, and start "005" gives end 16
    // padded to "016". A start that does not parse as an int throws before any field is touched,
    // so only the preview is refreshed.
    try {
      if(modifiedField == this.startNumberField){
        String startText= startNumberField.getText();
        int endValue= Integer.parseInt(startText) + images.length - 1;
        // The listener and filter are removed so this programmatic write neither re-enters
        // syncNumberFields nor passes through NumericalDocFilter's end-field rewriting and range
        // checks. Both are restored afterwards.
        endNumberField.getDocument().removeDocumentListener(endNumberListener);
        ((AbstractDocument)endNumberField.getDocument()).setDocumentFilter(null);
        endNumberField.setText(new StringBuffer(String.valueOf(endValue)).toString());

        String newBase= "";
        // Left-pads the end number with zeros up to the start field's width.
        for(int x= endNumberField.getText().length(); x < startText.length(); x++){
          newBase= newBase + "0";
        }

        endNumberField.setText(newBase + endNumberField.getText());
        endNumberField.getDocument().addDocumentListener(endNumberListener);
        ((AbstractDocument)endNumberField.getDocument()).setDocumentFilter(new NumericalDocFilter(endNumberField));
      }
      if(modifiedField == this.endNumberField){
        String endText= endNumberField.getText();
        // Reverse of the start case: with 12 images, end "20" gives start 9. The old start width,
        // captured before setText, is used to pad it, so an old start of "01" yields "09".
        int startValue= Integer.parseInt(endText) - images.length + 1;
        startNumberField.getDocument().removeDocumentListener(startNumberListener);
        ((AbstractDocument)startNumberField.getDocument()).setDocumentFilter(null);
        int startLen= startNumberField.getText().length();
        startNumberField.setText(new StringBuffer(String.valueOf(startValue)).toString());

        String newBase= "";
        for(int x= startNumberField.getText().length(); x < startLen; x++){
          newBase= newBase + "0";
        }

        startNumberField.setText(newBase + startNumberField.getText());
        startNumberField.getDocument().addDocumentListener(startNumberListener);
        ((AbstractDocument)startNumberField.getDocument()).setDocumentFilter(new NumericalDocFilter(startNumberField));
      }
    }
    catch(NumberFormatException ex){}

    if(previewField != null){
      updatePreview();
    }
  }

  /**
   * Update the preview field after an action affecting the renaming
   * parameters occurs.
   */
  private void updatePreview(){
    // Walks positions 1 to 3 and appends the part whose box selects each position. For example,
    // number at 1 and base "Trip" at 2, with start "01" and ".jpg", gives "01Trip.jpg". The
    // original name appears as a placeholder.
    String preview= "";

    int base= 0;
    int number= 0;
    int image= 0;
    if(!baseSelection.equals("-")){
      base= new Integer(baseSelection).intValue();
    }
    if(!numberSelection.equals("-")){
      number= new Integer(numberSelection).intValue();
    }
    if(!imageSelection.equals("-")){
      image= new Integer(imageSelection).intValue();
    }

    for(int x= 1; x < 4; x++){
      if(base == x){
        preview+= baseNameField.getText().trim();
      }
      else if(number == x){
        preview+= this.startNumberField.getText();
      }
      else if(image == x){
        preview+= "<Image Name Here>";
      }
    }
    previewField.setText(preview + originalNameParts[1][0]);
  }

  /* ********************************************************************
   * ************** Rename Implementation Methods *****************
   * ******************************************************************** */

  /**
   * Renaming logic for project with one image to be renamed. 
   */
  public void renameSingle(){
    // The trimmed field text plus the image's original extension, for example "beach" plus ".jpg".
    String newName= newNameField.getText().trim() + originalNameParts[1][0];
    int succeeded= RESULT_OK;
    ImageLocator locator= null;
    // These start at OK and null, so a missing original always opens the locator in single mode.
    int locatorChoice= JOptionPane.OK_OPTION;
    File folder= null;
    LocateImageText altText= null;

    succeeded= validateName(images[0], newName);

    if(succeeded == RESULT_NAME_CONFLICT){
      SwingUtils.showMessageLater(getRootPane(), 
          "One or more of the new names conflicts " +
          "\nwith an an existing image name, or the "+
          "\nname has incorrect syntax:\n" +
          "    (Max characters = 100)\n" +
          "   (Illegal characters = ~ \\ / ? * : \" < > |\n" +
          "You must resolve this conflict before " +
          "\ncontinuing with your renaming.", "Can't rename images", JOptionPane.ERROR_MESSAGE);
    }
    else if(succeeded == RESULT_MISSING_ORIGINAL){
      File file= images[0].getOriginalFile();
      if(folder != null){
        file= new File(folder, file.getName());
      }
      if(locatorChoice != JOptionPane.NO_OPTION){
        locator= new ImageLocator((JDialog)this.getRootPane().getParent(), file, images[0], 
            new LocateImageText(), false);
      }

      // Rechecks the file; if it now exists, the image keeps that path and the rename continues.
      if(file.exists()){
        images[0].setOriginalFile(file);
        succeeded= RESULT_OK;
      }
      else {
        if(locatorChoice != JOptionPane.NO_OPTION){
          try {
            // Runs the locator on the event thread and blocks this worker thread until the user
            // closes it. Interruption or an exception falls through to reading whatever file the
            // locator holds.
            SwingUtilities.invokeAndWait(locator);
            locatorChoice= locator.getChoice();
            if(locator.getFolder() != null){
              folder= locator.getFolder();
            }
          }
          catch(InterruptedException e){}
          catch(InvocationTargetException e){}

          File returnFile= locator.getFile();

          // Only an OK choice with an existing file repairs the image's record, saves it and lets
          // the rename go ahead. Any other outcome shows the error and leaves the dialog open.
          if(locatorChoice == JOptionPane.OK_OPTION && returnFile != null && returnFile.exists()){
            images[0].setOriginalFile(returnFile);
            images[0].saveXml();
            succeeded= RESULT_OK;
          }
          else {
            SwingUtils.showMessageLater(getRootPane(), 
                "Because the image's High-Res Original file\n" +
                "could not be found, the rename cannot \n" +
                "Continue. If you would still like to rename\n" +
                "this image, you will either have to locate\n" +
                "the missing image, or choose not to rename\n" +
                "the High-Res Original file.", "Can't rename image", JOptionPane.ERROR_MESSAGE);
          }
        }
      }
    }
    else if(succeeded == RESULT_ORIGINAL_CONFLICT){
      SwingUtils.showMessageLater(getRootPane(), 
          "The new Original High-Res file name \n" +
          "conflicts with an an existing Original \n" +
          "High-Res image name. You must resolve \n" +
          "this conflict before continuing with \n" +
          "your renaming.", "Can't rename image", JOptionPane.ERROR_MESSAGE);
    }
    else if(succeeded == RESULT_READ_ONLY){
      SwingUtils.showMessageLater(getRootPane(), "The original High-Res file for this image\n" +
          "cannot provide write access. As a result,\n" +
          "you will not be able to rename this file.\n" +
          "If you would like to continue renaming \n" +
          "this image, you will have to do so without\n" +
          "without renaming the Original High-Res \n" +
          "image file.", "Can't rename image", JOptionPane.ERROR_MESSAGE);
    }
    else if(succeeded == RESULT_WEB_ALBUMS){
      SwingUtils.showMessageLater(getRootPane(), 
          "It appears this project has one or more \n" +
          "web albums.While we cannot detect if these\n" +
          "albums are still active, you will be \n" +
          "unable to rename any images in this\n" +
          "project, due to the risk that they may \n" +
          "still be active.", "Can't rename images", JOptionPane.ERROR_MESSAGE);
    }

    // Each error branch above leaves succeeded non-OK, so the dialog stays open for the user to
    // change the name.
    if(succeeded == RESULT_OK){
      images[0].hasFinishedCrop();
      if(!newName.equals("")){
        // A failed rename is reported, but the panels are still repainted and the dialog is still
        // closed.
        if(!renameFile(images[0], newName, null)){
          ArrayList<ImageData> cantRename= new ArrayList<ImageData>();
          cantRename.add(images[0]);
          showFailedRenames(cantRename);
        }

      }
      ImageMain.instance.getLightTablePanel().repaint();
      ImageMain.instance.getEditPanel().repaint();
      ImageMain.instance.getCanvasPanel().repaint();
      // Relies on the panel sitting directly in a JDialog's root pane, as the two static show
      // methods arrange.
      closeDialog((JDialog)getRootPane().getParent());
    }
  }

  private void showFailedRenames(ArrayList<ImageData> cantRename){
    String sorryString= "<html>There was an error renaming one or more of your high " + 
    "<p>resolution image files because there was already a file " +
    "<p>in its folder with the same name." +
    "<p><p>Please double check that you do not have any images in " + 
    "<p>the Trash Group that would have the same name as some of " +
    "<p>the images you are renaming to. If so please either empty " +
    "<p>the trash or (by right clicking on the trash goup) or " +
    "<p>restore those images to the All Images group and then " + 
    "<p>use the renaming tool to redo the renaming. You can also " + 
    "<p>try to use a different naming convention for the images." +
    "<p><p>The files that were not renamed were:" +
    "<p>";
    JPanel content= new JPanel();
    content.setLayout(new BorderLayout());
    // Joins the names with ", " and no trailing separator, so images a, b and c give "a, b, c".
    // Both branches append the same way, and the text area's word wrap breaks the list into lines.
    if(cantRename.size() > 0){
      int len= 0;
      String list= "";
      for(int a= 0; a < cantRename.size(); a++){
        len+= cantRename.get(a).toString().length();
        if(len < 40){
          list += cantRename.get(a) + (a != cantRename.size() - 1 ? ", " : "");
        }
        else {
          len= cantRename.get(a).toString().length();
          list += cantRename.get(a)  + (a != cantRename.size() - 1 ? ", " : "");
        }
      }
      JTextArea files= new JTextArea(list);
      files.setEditable(false);
      files.setLineWrap(true);
      files.setWrapStyleWord(true);
      files.setColumns(35);
      JScrollPane scroller= new JScrollPane(files);
      scroller.setPreferredSize(new Dimension(150, 100));
      content.add(scroller, BorderLayout.CENTER);
    }
    content.add(new JLabel(sorryString), BorderLayout.NORTH);
    final JPanel rp= content;

    // Queued onto the event thread because callers run on the rename worker thread.
    SwingUtilities.invokeLater(new Runnable(){
      public void run(){
        JOptionPane.showMessageDialog(getRootPane(),
            rp, "Rename Complete", JOptionPane.WARNING_MESSAGE);
      }
    });
    
  }


  public void renameBatch(){
    if(mode == RenamePanel.MODE_GROUP){
      // Group mode takes the group's images at the moment OK is pressed, then re-splits their
      // names so the extensions line up with the new array.
      ArrayList<ImageData> list= getProject().getCurrentGroup().getImages();
      images= new ImageData[list.size()];
      for(int x= 0; x < images.length; x++){
        images[x]= list.get(x);
      }
      initNameParts();
    }
    String newNames[]= new String[images.length];

    int endNumber= 1;
    int padding= 1;
    try {
      // Despite its name, this holds the start number; non-numeric text falls back to 1.
      endNumber= Integer.parseInt(this.startNumberField.getText());
    }
    catch(NumberFormatException ne){
      endNumber= 1;
    }

    {
      // The typed width of the start number sets the minimum digit count for every number, for
      // example "007" gives width 3.
      padding= this.startNumberField.getText().length();
    }

    String newName= "";
    int newNumber= 0;

    int base= 0;
    int number= 0;
    int image= 0;
    if(!baseSelection.equals("-")){
      base= new Integer(baseSelection).intValue();
    }
    if(!numberSelection.equals("-")){
      number= new Integer(numberSelection).intValue();
    }
    if(!imageSelection.equals("-")){
      image= new Integer(imageSelection).intValue();
    }

    // Blocks a rename that would leave only the extension when every box is "-".
    if(base == 0 && number == 0 && image == 0){
      JOptionPane.showMessageDialog(this,
          "<html>Error: Cannot replace names with a blank string.<br>Please select at least one option.",
          "Blank Rename",
          JOptionPane.ERROR_MESSAGE);
      return;
    }

    for(int x= 0; x < newNames.length; x++){
      // Example with start "08", three images, number at 1 and base "Trip" at 2: "08Trip.jpg",
      // "09Trip.jpg", "10Trip.jpg". Numbers wider than the padding keep all their digits, so start
      // "8" reaches "10".
      newNumber= x + endNumber;
      String numberString= new StringBuffer(String.valueOf(newNumber)).toString();
      for(int z= numberString.length(); z < padding; z++){
        numberString= "0" + numberString;
      }
      newName= "";
      String originalName= images[x].getName3();
      String originalNoExt= originalName.substring(0, originalName.lastIndexOf("."));
      for(int y= 1; y < 4; y++){
        if(base == y){
          newName+= baseNameField.getText().trim();
        }
        else if(number == y){
          newName+= numberString;
        }
        else if(image == y){
          newName+= originalNoExt;
        }
      }
      // Each image keeps its own extension from row 1 of originalNameParts.
      newNames[x]= newName + originalNameParts[1][x];
    }
    int succeeded= RESULT_OK;
    ImageLocator locator= null;
    // locatorChoice and folder carry over between images. Once a folder is chosen, later missing
    // originals are first looked for there under the same file name. Once the choice is NO_OPTION,
    // no locator is shown again.
    int locatorChoice= JOptionPane.OK_OPTION;
    File folder= null;
    LocateImageText altText= null;

    // Stops at the first image whose result is not OK, so nothing is renamed unless every name
    // passes.
    for(int x= 0; x < newNames.length && succeeded == RESULT_OK; x++){
      succeeded= validateName(images[x], newNames[x]);
      if(succeeded == RESULT_NAME_CONFLICT){
        SwingUtils.showMessageLater(getRootPane(), 
            "One or more of the new names conflicts " +
            "\nwith an an existing image name, or the "+
            "\nname has incorrect syntax:\n" +
            "    (Max characters = 100)\n" +
            "   (Illegal characters = ~ \\ / ? * : \" < > |\n" +
            "You must resolve this conflict before " +
            "\ncontinuing with your renaming.", "Can't rename images", JOptionPane.ERROR_MESSAGE);
      }
      else if(succeeded == RESULT_MISSING_ORIGINAL){
        File file= images[x].getOriginalFile();
        if(folder != null){
          file= new File(folder, file.getName());
        }
        if(locatorChoice != JOptionPane.NO_OPTION){
          locator= new ImageLocator((JDialog)this.getRootPane().getParent(), file, images[x], 
              new LocateImageText(), false);
        }

        if(file.exists()){
          images[x].setOriginalFile(file);
          images[x].saveXml();
          // Decrementing x with succeeded set to OK makes the loop revisit the same image, so its
          // name is validated again against the repaired original.
          x--;
          succeeded= RESULT_OK;
        }
        else {
          if(locatorChoice != JOptionPane.NO_OPTION){
            try{
              SwingUtilities.invokeAndWait(locator);
              locatorChoice= locator.getChoice();
              if(locator.getFolder() != null){
                folder= locator.getFolder();
              }
            }
            catch(InterruptedException e){}
            catch(InvocationTargetException e){}

          
            File returnFile= locator.getFile();

            if(locatorChoice == JOptionPane.OK_OPTION && returnFile != null && returnFile.exists()){
              images[x].setOriginalFile(returnFile);
              images[x].saveXml();
              // Same retry as above, after the user located the file.
              x--;
              succeeded= RESULT_OK;
            }
            else {
              // If the user chose NO_OPTION earlier, no locator is created and no message is
              // shown. succeeded stays RESULT_MISSING_ORIGINAL, so the loop ends and nothing is
              // renamed.
              SwingUtils.showMessageLater(getRootPane(), 
                  "Because the image's High-Res Original file\n" +
                  "could not be found, the rename cannot \n" +
                  "Continue. If you would still like to rename\n" +
                  "these images, you will either have to locate\n" +
                  "the missing images, or choose not to rename\n" +
                  "the High-Res Original files.", "Can't rename images", JOptionPane.ERROR_MESSAGE);
            }
          }
        }

      }
      else if(succeeded == RESULT_ORIGINAL_CONFLICT){
        SwingUtils.showMessageLater(getRootPane(), 
            "One or more of the new Original High-Res \n" +
            "file names conflicts with an an existing \n" +
            "Original High-Res image name. You must \n" +
            "resolve this conflict before continuing \n" +
            "with your renaming.", "Can't rename images", JOptionPane.ERROR_MESSAGE);
      }
      else if(succeeded == RESULT_READ_ONLY){
        SwingUtils.showMessageLater(getRootPane(), "The original High-Res file for this image\n" +
            "cannot provide write access. As a result,\n" +
            "you will not be able to rename this file.\n" +
            "If you would like to continue renaming \n" +
            "these images, you will have to do so \n" +
            "without renaming the Original High-Res \n" +
            "image files.", "Can't rename images", JOptionPane.ERROR_MESSAGE);
      }
      else if(succeeded == RESULT_WEB_ALBUMS){
        SwingUtils.showMessageLater(getRootPane(), 
            "It appears this project has one or more \n" +
            "web albums.While we cannot detect if these\n" +
            "albums are still active, you will be \n" +
            "unable to rename any images in this\n" +
            "project, due to the risk that they may \n" +
            "still be active.", "Can't rename images", JOptionPane.ERROR_MESSAGE);
      }
    }

    if(succeeded == RESULT_OK){
      HashMap<ImageData, File> newNameMap = new HashMap<ImageData, File>();
      // First phase of a two-phase rename. Each original is moved to "<millis><old name>" in the
      // same folder, so a new name equal to another batch image's current file name cannot
      // collide. validateName ignores images in the batch, so such overlaps are possible.
      if(highResCheckBox.isSelected()){
        long timeStamp= System.currentTimeMillis();
        for(int x= 0; x < newNames.length; x++){
          // Empty names and template images are skipped, and renameFile skips templates too.
          if(!newNames[x].equals("") && !images[x].isTemplate()){

            File newFile= new File(images[x].getOriginalFile().getParentFile(), timeStamp + images[x].getOriginalFile().getName());
            // Only successful moves are recorded. For an image with no entry, renameFile gets null
            // and renames the original path directly.
            if(images[x].getOriginalFile().renameTo(newFile)) {
              newNameMap.put(images[x], newFile);
            } 
          }
        }
      }

      //loops through and finds the images that were not renamed (due to inability to rename the original)
      boolean problem= false;
      ArrayList<ImageData> cantRename= new ArrayList<ImageData>();

      for(int x= 0; x < newNames.length; x++){
        if(!newNames[x].equals("")){
          // When the final rename fails, the temporary file is moved back to the original path. If
          // that also fails, the record is pointed at the temporary file so it matches what is on
          // disk. With the checkbox cleared renameFile always returns true, so nothing is reported
          // here.
          if(!renameFile(images[x], newNames[x], newNameMap.get(images[x])) && highResCheckBox.isSelected()){
            System.err.println(" COULD NOT RENAME IMAGE SO GOING BACK FROM TEMP FILE TO ORIGINAL: " + images[x]);
            File tempFile= newNameMap.get(images[x]);
            if(tempFile != null) {
              if (!tempFile.renameTo(images[x].getOriginalFile())) {
                System.err.println(" COULD NOT RENAME IMAGE FILE FROM TEMP NAME BACK TO ORIGINAL: "+ images[x]);
                images[x].setOriginalFile(tempFile);
                images[x].saveXml();
              }
            }
            problem= true;
            cantRename.add(images[x]);
          }
        }
      }

      if(problem){
        showFailedRenames(cantRename);
      }

      ImageMain.instance.getLightTablePanel().repaint();
      ImageMain.instance.getEditPanel().repaint();
      ImageMain.instance.getCanvasPanel().repaint();

      // Group mode leaves the dialog open after a successful batch.
      if(mode == RenamePanel.MODE_MULTIPLE){
        closeDialog((JDialog)getRootPane().getParent());
      }
    }
  }

  // only checks against the images of the project that are not about to be renamed
  private int validateName(ImageData imageData, String newName){
    int result= RESULT_OK;
    ArrayList<ImageData> allImages= getProject().getAllImages();

    ArrayList<ImageData> validImages= new ArrayList<ImageData>();
    boolean flag= false;
    int index= 0;

    // Builds the project's images minus the batch, compared by identity, so batch images never
    // conflict with each other or with their own current names.
    for(int x= 0; x < allImages.size(); x++){
      flag= false;
      for(int y= 0; y < images.length && !flag; y++){
        if(images[y] == allImages.get(x)){
          flag= true;
        }
      }

      if(!flag){
        validImages.add(allImages.get(x));
      }
    }

    ImageData image= null;
    for(index= 0; index < validImages.size() && result == RESULT_OK; index++){
      image= validImages.get(index);
      // Name clashes are case-insensitive, so "Beach.JPG" conflicts with "beach.jpg".
      if(image.getName3().equalsIgnoreCase(newName)){
        result= RESULT_NAME_CONFLICT;
      }
    }

    // Applied after the clash loop and overrides its result, so "a:b.jpg" is always
    // RESULT_NAME_CONFLICT.
    if(hasInvalidChars(newName)){
      result= RESULT_NAME_CONFLICT;
    }

    // The original-file checks apply only when the high-res checkbox is selected.
    if(result == RESULT_OK && highResCheckBox.isSelected()){
      if(!imageData.getOriginalFile().exists()){
        result= RESULT_MISSING_ORIGINAL;
      }
      else {
        flag= false;
        for(index= 0; index < validImages.size() && result == RESULT_OK; index++){
          image= validImages.get(index);
          // Compares each other image's original path, case-insensitively, with the new name
          // placed in this image's original folder.
          if((image.getOriginalFile().getAbsolutePath()).equalsIgnoreCase(
              (new File(imageData.getOriginalFile().getParent(), newName)).getAbsolutePath())){
            result= RESULT_ORIGINAL_CONFLICT;
          }
        }
      }
    }

    if(result == RESULT_OK && highResCheckBox.isSelected() && !imageData.getOriginalFile().canWrite()){
      result= RESULT_READ_ONLY;
    }

    // The web album check applies whatever the checkbox state, and a non-empty album folder blocks
    // every rename.
    if(result == RESULT_OK && hasWebAlbums()){
      result= RESULT_WEB_ALBUMS;
    }

    return result;
  }

  /**
   * Check if the name is longer than 100 characters or contains characters
   * we don't want to allow in a filename
   */
  private boolean hasInvalidChars(String filename){
    boolean result= false;
    // The limit counts the whole name including its extension.
    if(filename.length() > 100){
      result= true;
    }
    else {
      for(int i= 0; i < filename.length(); i++){
        char ch= filename.charAt(i);
        // This set differs from ImageNameDocFilter's: '~' is rejected only here and ';' only in
        // the filter.
        if(ch== '\\' || ch== '/'
          || ch== ':' || ch== '*'
          || ch== '?' || ch== '\"'
            || ch=='<' || ch== '>'
              || ch=='|' || ch=='~'){
          result= true;
          break;
        }
      }
    }

    return result;
  }

  private boolean renameFile(ImageData imageData, String newName, File intermediateFile){
    // Holds the image's lock while the file, name and XML are changed together.
    synchronized(imageData){
      if(highResCheckBox.isSelected() && !imageData.isTemplate()){
        File newFile= new File(imageData.getOriginalFile().getParent(), newName);
        // On macOS an existing target file aborts the rename before any rename attempt.
        if(SystemPreferences.isMacOs && newFile.exists()) {
          System.err.println("File Already Exists: COULD NOT RENAME IMAGE FROM: " + imageData.getOriginalFile() + " TO: " + newFile);
          return false;
        }

        boolean result= false;
        // Prefers the temporary file from the batch's first phase; otherwise the original path is
        // renamed.
        if(intermediateFile != null){
          result= intermediateFile.renameTo(newFile);
        }
        else {
          result= imageData.getOriginalFile().renameTo(newFile);
        }

        // Returning before setName leaves the image's name and saved record unchanged when the
        // file rename fails.
        if(!result){ 
          System.err.println(" COULD NOT RENAME IMAGE FROM: " + imageData.getOriginalFile() + " TO: " + newFile);
          return false;
        }

        imageData.setOriginalFile(newFile);
      }

      // Runs even when the original is not renamed, that is with the checkbox cleared or for a
      // template, so only the image's name changes.
      imageData.setName(newName);
      imageData.saveXml();

    }

    // Called outside the lock, after the record has been saved.
    getProject().getImportQueue().update(imageData);

    return true;
  }

  private void closeDialog(JDialog dialog){
    dialog.dispose();
    dialog.setVisible(false);
  }

  private boolean hasWebAlbums(){
    File webAlbumFolder= new File(getProject().getProjectDir(), "WebAlbums");
    if(webAlbumFolder == null){
      return false;
    }
    // listFiles returns null when the folder does not exist or is not a directory, which counts as
    // having no web albums.
    File children[]= webAlbumFolder.listFiles();
    if(children == null){
      return false;
    }

    return (children.length > 0);
  }

  private ImageProject getProject(){
    return ImageMain.instance.getProject();
  }

  //this is a document filter for the base name that rejects
  //any input containing characters that conflict with file names
  private class ImageNameDocFilter extends DocumentFilter{

    public ImageNameDocFilter(){
    }

    public void insertString(DocumentFilter.FilterBypass fb, int offset, 
        String string, AttributeSet attr) throws BadLocationException{
      // Insertion is handled as a zero-length replace, so both paths share one check.
      replace(fb, offset, 0, string, attr);
    }

    public void replace(FilterBypass fb, int offset, int length, String text,
        AttributeSet attrs) throws BadLocationException{

      boolean passed= true;

      // Rejects the whole inserted text if it contains any of \ / : ; * ? " > < or |, so pasting
      // "a/b" inserts nothing.
      if(text.matches(".*[\\\\/:;*?\"><|].*")){
        passed= false;
      }

      if(passed){
        fb.replace(offset, length, text, attrs);
      }
    }

    public void remove(FilterBypass fb, int offset, int length) throws
    BadLocationException{
      boolean passed= true;

      if(passed){
        fb.remove(offset, length);
      }
    }
  }

  //this is a document filter for the two number fields that only accepts
  //digits and keeps the end number from giving a start number below 0
  private class NumericalDocFilter extends DocumentFilter{

    /**
     * The field this filter guards; it is compared by identity with endNumberField to choose the
     * end-field rules.
     */
    JTextField field= null;

    public NumericalDocFilter(JTextField field){
      this.field= field;
    }

    public void insertString(DocumentFilter.FilterBypass fb, int offset,
        String string, AttributeSet attr) throws BadLocationException{
      replace(fb, offset, 0, string, attr);
    }

    public void replace(FilterBypass fb, int offset, int length, String text,
        AttributeSet attrs) throws BadLocationException{

      boolean passed= true;

      //reject text containing anything other than digits
      if(text.matches(".*\\D.*")){
        passed= false;
      }

      //test that the resulting value is not empty and does not make the start number negative
      if(passed){
        // Computes the text the edit would produce; for example document "12" with "3" inserted at
        // offset 1 gives "132".
        String oldValue= fb.getDocument().getText(0, fb.getDocument().getLength());
        String newValue= oldValue.substring(0, offset) + text + oldValue.substring(
            offset + length, oldValue.length());

        int value= 0;
        try {
          value= Integer.parseInt(newValue);
          // With 12 images, an end below 11 is refused, because it would make the start negative.
          if(field== endNumberField && value - images.length + 1 < 0) {
            passed= false;
          }
        }
        catch(NumberFormatException e){}

        // An empty result is refused, so the last digit cannot be deleted.
        if(newValue.length() < 1){
          passed= false;
        }
      }

      //if we changed the endnumber field, we need to make sure that the end number maintains at the end of the string
      //the same number of characters after the prepending zeroes as the starting number has
      if(field== endNumberField){
        // Pads the result to the start field's width, strips leading zeros beyond that width, then
        // replaces the whole document. For example, with start "001" and end "12", deleting the
        // "1" gives "2", which becomes "002". With start "1", typing "0" before "12" gives "012",
        // which is stripped back to "12".
        String oldValue= fb.getDocument().getText(0, fb.getDocument().getLength());
        String newValue= oldValue.substring(0, offset) + text + oldValue.substring(
            offset + length, oldValue.length());

        String start= startNumberField.getText();
        String prepend= "";
        for(int g= newValue.length(); g < start.length(); g++){
          prepend+= "0";
        }
        newValue= prepend + newValue;
        offset+= prepend.length();

        int skip= 0;
        for(int a= 0; a < newValue.length() - start.length(); a++){
          if(newValue.charAt(a)== '0') {
            skip++;
          }
          else {
            break;
          }
        }
        newValue= newValue.substring(skip, newValue.length());
        text= newValue;
        offset= 0;
        length= fb.getDocument().getLength();

        //re-check the value after we recalculated the inserted string
        if (newValue.length() < 0) {
          passed = false;
        }
        try {
          // Re-applies the non-negative start rule to the rewritten value.
          if (Integer.parseInt(newValue)-images.length+1 < 0) {
            passed = false;
          }
        }
        catch(NumberFormatException e){}
      }


      if(passed){
        fb.replace(offset, length, text, attrs);
      }
    }

    public void remove(FilterBypass fb, int offset, int length) throws BadLocationException{
      boolean passed= true;

      if(fb.getDocument().getLength()- length < 0){
        passed= false;
      }

      if(passed){
        // Removal is routed through replace with empty text, so the emptiness, negative-start and
        // end-field rules also apply to deletions.
        replace(fb, offset, length, "", null);
      }
    }
  }

  /**
   * The dialog is modal, so setVisible blocks until the dialog is closed, and the method returns
   * afterwards.
   */
  public static JDialog showSingleRenameDialog(JFrame owner, ImageData image, ImageProject project){
    JDialog dialog= new JDialog(owner, "Rename Image", true);
    ImageData imageArray[]= new ImageData[1];
    imageArray[0]= image;
    RenamePanel panel= new RenamePanel(imageArray, RenamePanel.MODE_SINGLE, project);
    dialog.getContentPane().add(panel);
    // Widths differ per platform to fit the single layout's wider macOS name column.
    if (SystemPreferences.isMacOs) {
      dialog.setSize(265, 130);
    } else {
      dialog.setSize(255, 130);
    }
    dialog.setResizable(false);
    dialog.setLocation(SwingUtils.getLocationRelativeTo(dialog, owner));
    dialog.setVisible(true);
    return dialog;
  }

  public static JDialog showBatchRenameDialog(JFrame owner, ImageData images[], ImageProject project){
    JDialog dialog= new JDialog(owner, "Rename Images", true);
    RenamePanel panel= new RenamePanel(images, RenamePanel.MODE_MULTIPLE, project);
    dialog.getContentPane().add(panel);
    // pack sizes the dialog to the batch TableLayout's preferred size.
    dialog.pack();
    dialog.setLocation(SwingUtils.getLocationRelativeTo(dialog, owner));
    dialog.setVisible(true);
    return dialog;
  }

  /**
   * Supplies the title, message and button labels for ImageLocator's cancel confirmation during a
   * rename.
   */
  private class LocateImageText implements ImageLocator.CancelDialogText{

    public static final int CONTINUE_LOCATING= 0;
    public static final int CANCEL_RENAMING= 1;

    public LocateImageText(){}

    public String getTitle(){
      return "Cancel Renaming?";
    }

    public String getMessage(){
      return "Are you sure you want to cancel?\n" +
      "By canceling, the High-Res Original image\n" +
      "file will not be able to be renamed. As a\n" +
      "result, the rename process will be canceled\n" +
      "without any renaming taking place.";

    }

    public String[] getOptions(){
      return new String[] {"Continue locating file", "Cancel renaming"};
    }

    public int getDefaultOption(){
      // Index 0 is "Continue locating file" in the options array.
      return CONTINUE_LOCATING;
    }

    public int getCancelOption(){
      // Like the default option, the cancel option points at "Continue locating file".
      return CONTINUE_LOCATING;
    }
  }
}
