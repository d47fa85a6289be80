/*
 * Runs a two-step wizard that collects studio contact details and order options, then hands them
 * to an order creator that builds the order file and either uploads it or writes compressed copies
 * to media. The constructor first checks the project. It rejects offline projects on lab id "1",
 * runs the lab "6" album checks, and rejects empty or oversized orders. Only then does it build
 * the contact step, start a low-priority thread that constructs the services dialog, and show
 * itself. Document listeners copy every text edit into both SystemPreferences and the shared
 * fieldValues map; submitOrder adds the transmit mode and media size and passes the map to the
 * OrderDetails writer. Order creation runs on its own thread, onOrderFileReady starts the matching
 * uploader, and createTitleBar restores any toggled preferences and disposes the dialog.
 */
package com.torberel.client;

import com.torberel.client.album.AlbumStorage;
import com.torberel.client.album.flush.CompositeEditor;
import com.torberel.client.album.flush.TemplatePanel2;
import com.torberel.ui.CustomDialog;
import com.torberel.utils.CropSet;
import com.torberel.utils.ImageData;
import com.torberel.utils.Lab;
import com.torberel.utils.SwingUtils;
import com.torberel.utils.SystemPreferences;
import com.torberel.utils.account.PhotographerRegistrationWizard;
import com.torberel.utils.order.DropShipDialog;
import com.torberel.utils.order.FinishingServicesDialog;
import com.torberel.utils.order.OrderCreator;
import com.torberel.utils.order.OrderDetails;
import com.torberel.utils.order.OrderServicesPanel2;
import com.torberel.utils.order.OrderUploader;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.swing.Box;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.WindowConstants;
import javax.swing.border.EtchedBorder;
import javax.swing.border.TitledBorder;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;

import info.clearthought.layout.TableLayout;

/**
 * <p>Title: CreateLabOrderDialog</p>
 *
 * <p>Description: This class has the responsability for creating the order and extracting and formatting all of
 *                 the order information.
 * </p>
 */
public class CreateLabOrderDialog
    extends CustomDialog
    implements DocumentListener, ActionListener, WindowListener, OrderCreator.OrderFileReadyForUpload,
    FinishingServicesDialog.OrderServicesSelected, DropShipDialog.DropShipModified
{
  private static final boolean debugEnabled = true;
//------------------------------------------------------------------------------------------
  public CreateLabOrderDialog dialogOwner = null;
// PANELS TO HOLD THE WIZARD STEPS
  private JPanel optionsHolderPanel = null;
  /**
   * Step 1 panel, built by initDecorations and placed in mainPanel cell "1,1" by showContactStep
   * whenever the user is on the contact step.
   */
  private JPanel contactPanel = null;
  /**
   * Step 2 panel, built lazily by buildOptionsStep the first time Next passes validation, then
   * reused each time the user moves between the steps.
   */
  private JPanel optionsPanel = null;
  private JPanel buttonHolderPanel = null;

//------------------------------------------------------------------------------------------
  private ImageMain imageMain = null;
  /**
   * Raised around each programmatic setText or putFieldValue in initDecorations and lowered
   * straight after, so it is true only for the duration of that single call.
   */
  public boolean settingFieldText = false;
//CLOSE BUTTON
  private JButton cancelButton = null;
//NEXT / FINISH BUTTON
  private JButton nextButton = null;
//BACK BUTTON
  private JButton backButton = null;
// MEDIA SIZE ENTERED FOR THE ORDER FILES
  private String orderFileName = null;
// CONSTANTS FOR CONTACT AND ORDER INFO
  public static final String ACCOUNT_NUMBER = "Account Number";
  /**
   * These labels serve both as fieldValues keys and as the "name" document property that
   * onDocumentChanged dispatches on, so renaming one changes both lookups at once.
   */
  public static final String NOTES = "Notes";
  public static final String EMAIL_ADDRESS = "eMail Address";
  public static final String STUDIO_NAME = "Studio Name";
  public static final String STUDIO_CONTACT_NAME = "Studio Contact Name";
  public static final String ORDER_ID = "Order ID";
  public static final String PHONE_NUMBER = "Phone number";
  //------------------------------------------------------------------------------------------
  public static final String UPLOAD = "upload";
  /**
   * Key for the raw media size text, which submitOrder puts into fieldValues next to UPLOAD
   * ("true" or "false") just before the map goes to the order writer.
   */
  public static final String FILE_SIZE = "file-size";
  public static final String LAB_ACCOUNT_PASSWORD = "lab-account-password";

  /*
   ***************
     TRANSMISSION
   ***************
   */
  // COMPRESS AND CREATE AN ORDER FILE
  // TRANSMIT VIA INTERNET
  private boolean transmitViaInternet = false;
// MAP OF FIELDS VALUES FOR HANDING TO THE OrderDetails
  private Map fieldValues = new HashMap();

  // LIST FINISHING SERVICES PANEL
  private JPanel servicesPanel = null;

//ORDER SIZE UNIT COMBO BOX
  private JComboBox sizeUnitCombo = null;


  // A DIALOG OF AVAILABLE SERVICES, CREATED ON THE LOADER THREAD
  private FinishingServicesDialog finishingServices = null;

  /**
   * Single-cell holder in the options step: it carries either dropShipServices directly or a
   * scroll pane around servicesPanel, and refreshServicesList revalidates it after rebuilding the
   * list.
   */
  private JPanel servicesContainer = null;

  // DROP SHIP ORDER
  private DropShipDialog orderSaver = null;
// THIS CLASS CAN WRITE THE ORDER FILE
  private OrderDetails orderWriter = null;
  //-----------------------------------------------------------------------------------------------
  // MAIN PANEL FOR DRAWING TO THE SCREEN
  private JPanel mainPanel = null;
  // THREAD TO CREATE THE FINISHING SERVICES DIALOG
  private Thread loaderThread = null;
  //-----------------------------------------------------------------------------------------------
  private OrderServicesPanel2 dropShipServices = null;

  private static final String SELECT_PLACEHOLDER = "Select...";

  /**
   * Layout of servicesPanel; TableLayout needs a row to exist before a component can be placed in
   * it, so refreshServicesList inserts one row per line it adds.
   */
  private TableLayout servicesLayout = null;
  //-----------------------------------------------------------------------------------------------
  private JTextField mediaSizeField = new JTextField();
  //-----------------------------------------------------------------------------------------------
  private boolean skipPhotoOne = false;
  /**
   * True while askDigitalOrderChoice has flipped the low-res preference for this order; both
   * createTitleBar and the next askDigitalOrderChoice call flip it back and clear the flag.
   */
  private boolean digitalOrderChosen = false;

  /**
   * CreateLabOrderDialog
   *
   * @param imageMain ImageMain
   */
  public CreateLabOrderDialog(ImageMain imageMain)
  {
    // Hands imageMain to the CustomDialog superclass in both owner positions together with the
    // window title; dialogOwner is set right after so inner classes can refer to this dialog.
    super(imageMain, imageMain, "Create Lab Order", true);
    this.imageMain = imageMain;
    // Anonymous listeners, the loader thread and the child dialogs all use this reference as their
    // parent or listener.
    dialogOwner = this;

    // An offline project on lab id "1" cannot be ordered from. The warning is queued, and the
    // constructor returns before any panel, writer or thread exists, so the dialog is never shown.
    if (imageMain.isOffline() && imageMain.getLab().getLabId().equals("1")) {
      SwingUtils.showMessageLater(imageMain, "<html>PLEASE NOTE: The Demo Lab that you used to create this project <p>" +
                                  "is for demonstration purposes, and cannot be ordered from. <p>" +
                                  "When you create a new project, please select a lab other <p>" +
                                  "than the demo lab, so you can place orders.<p>",
                                  "Cannot Order with Demo Lab", JOptionPane.WARNING_MESSAGE);
      // Leaves without setVisible, so nothing else in this constructor runs for this project.
      return;
    }//end if
    // Album checks can throw; an exception is only printed, and construction carries on exactly as
    // if validation had passed.
    try {
      // false means the user pressed Cancel Order in one of the album warnings, so the dialog is
      // abandoned without being shown.
      if (!validateAlbums()) {
        return;
      }
    }
    catch (Exception ex) {
      ex.printStackTrace();

    }
    // Must run before showContactStep, because initDecorations prefills its text fields from the
    // values this stores.
    loadFieldValues();
    // REGISTER AS LISTENER OF SELF
    addWindowListener(this);

    // CREATE THE WINDOW SIZE
    int width = 420;
    // Window sizes in pixels; Mac OS gets a window 15 pixels shorter (460 instead of 475).
    int height = 475;
    if (SystemPreferences.isMacOs) {
      height = 460;
    }

    // The size is fixed right after, so the TableLayout constants below are the final geometry of
    // every step.
    setSize(new Dimension(width, height));

    setResizable(false);

    // PLACE THIS WINDOW IN THE RIGHT CENTER BY USING THE PARENT FRAME
    setLocation(SwingUtils.getLocationRelativeTo(this, imageMain));

    // Grid of 10-430-10 columns by 10-455-10 rows; each wizard step is placed in the centre cell
    // "1,1" and swapped there by showContactStep and showOptionsStep.
    double buffer = 10.0;
    double[][] size = new double[][]
    {
             //COLUMN
             {
             buffer, 430.0, buffer}, //ROW
             {
             buffer, 455.0, buffer}
    };

    // INIT MAIN PANEL
    mainPanel = new JPanel(new TableLayout(size));

    // SET LAYOUTS
    getContentPane().setLayout(new BorderLayout());
    // ADD MAIN PANEL
    getContentPane().add(mainPanel, BorderLayout.CENTER);

    // An empty or oversized order closes the dialog through createTitleBar before any writer,
    // drop-ship dialog or loader thread is created.
    if (!checkOrderPrints()) {
      createTitleBar();
      return;
    }
//--------------------------------------------------------------------------------------------
    // HAND THE IMAGE MAIN TO THE SHARED COMPOSITE DESIGNER
    CompositeEditor.getSharedState().showFlushProgress(imageMain);
    // INIT THE ORDER WRITER AND DROP SHIP EASEY TO RETRIEVE THE VALUES FROM
    if (imageMain.partnerLabMode) {
      // Partner-lab mode pairs this LabOrderDetails subclass with the partner
      // FinishingServicesDialog built by the loader thread; submitOrder casts both, so the two
      // choices must stay in step.
      this.orderWriter = new com.torberel.client.millers.LabOrderDetails();
    }
    else {
      this.orderWriter = new OrderDetails();
    }
    // INIT THE DROP SHIP SAVER DIALOG (A DIALOG FOR HANDLING ADDRESS INFO AND SAVING)
    orderSaver = new DropShipDialog(dialogOwner, true, orderWriter);
    // The drop-ship dialog was given orderWriter, so address details entered there land in the
    // same writer that submitOrder later fills with the field values.
    orderSaver.addListener(this);
//--------------------------------------------------------------------------------------------
// DISPLAY THE CONTACT PANEL
    showContactStep();
//------------------------------------------------------------------------------------------
// START THE FINISHING SERVICES LOADER ON A DIFFERENT THREAD
    startLoaderThread();
//------------------------------------------------------------------------------------------
// DISPLAY THIS DIALOG
    setVisible(true);
  }//end constructor



  /**
   * startLoaderThread
   */
  private void startLoaderThread()
  {
    // This thread only assigns finishingServices, plus dropShipServices for labs with internal
    // order level services. Code that reads these fields waits first, through waitForLoaderThread
    // or the polling in submitOrder.
    loaderThread = new Thread(new Runnable() {
      // Runs off the event thread. Every branch builds a FinishingServicesDialog for the current
      // order and registers dialogOwner as its listener; only the internal order-level services
      // branch also builds dropShipServices.
      public void run()
      {
        // The partner-lab subclass is required here because submitOrder casts finishingServices to
        // it when calling indexServices.
        if (imageMain.partnerLabMode) {
          finishingServices = new com.torberel.client.millers.FinishingServicesDialog(imageMain.getLab(), dialogOwner,
              imageMain.getProject().getCurrentOrder());
          finishingServices.addListener(dialogOwner);
        }
        // HANDLE DROP SHIP SERVICES DIFFERENTLY IF A LAB IS USING ORDER LEVEL SERVICES=ALL INTERNAL
        else if (imageMain.getLab().isOlServicesInternal()) {
          finishingServices = new FinishingServicesDialog(imageMain.getLab(), dialogOwner,
              imageMain.getProject().getCurrentOrder());
          finishingServices.addListener(dialogOwner);
          // A non-null dropShipServices is what submitOrder checks to take services from this
          // panel instead of from finishingServices.
          dropShipServices = new OrderServicesPanel2(imageMain.getLab(), dialogOwner,
              imageMain.getProject().getCurrentOrder());
        }
        // ALL OTHER LABS
        else {
          finishingServices = new FinishingServicesDialog(imageMain.getLab(), dialogOwner,
              imageMain.getProject().getCurrentOrder());
          finishingServices.addListener(dialogOwner);
        }
      }
    });
    // Minimum priority keeps the loader from competing with the UI while the user fills in the
    // contact step.
    loaderThread.setPriority(Thread.MIN_PRIORITY);
    loaderThread.start();

  }//end startLoaderThread
//------------------------------------------------------------------------------------------
  /**
   * loadFieldValues
   */
  private void loadFieldValues()
  {
    // NEWLINE ENTRY KEPT IN THE VALUES MAP
    fieldValues.put("\n", "\n");
    // Values come from SystemPreferences. onDocumentChanged writes later edits back to both
    // places, so the next order starts prefilled with them.
    fieldValues.put(ACCOUNT_NUMBER, SystemPreferences.getAccountNumber());
    fieldValues.put(EMAIL_ADDRESS, SystemPreferences.getEmailAddress());
    fieldValues.put(STUDIO_CONTACT_NAME, SystemPreferences.getStudioContactName());
    fieldValues.put(PHONE_NUMBER, SystemPreferences.getPhoneNumber());
    fieldValues.put(STUDIO_NAME, SystemPreferences.getStudioName());
  }//end loadFieldValues

  /**
   * showContactStep
   */
  private void showContactStep()
  {
    // REMOVE THE PREVIOUS STEP FIRST IF APPLICABLE
    if (optionsPanel != null) {
      // Only one step occupies cell "1,1" at a time, so the options step is taken out before the
      // contact step goes in.
      mainPanel.remove(optionsPanel);
    }
    // INITIALIZE THIS STEP IF NEW
    if (contactPanel == null) {
      // Builds contactPanel and a fresh set of buttons the first time only; later calls reuse the
      // same panel with whatever the user typed.
      initDecorations();
    }
    mainPanel.add(contactPanel, "1,1");
    // Swapping children of a visible container needs validate to lay out the new step and repaint
    // to draw it; without them the old step stays on screen.
    mainPanel.validate();
    mainPanel.repaint();
  }//end showContactStep

  /**
   * showOptionsStep
   */
  private void showOptionsStep()
  {
    // REMOVE THE PREVIOUS STEP FIRST IF APPLICABLE
    if (contactPanel != null) {
      // Removes step 1 so the options panel can take the same cell.
      mainPanel.remove(contactPanel);
    }
    // INITIALIZE THIS STEP IF NEW
    if (optionsPanel == null) {
      // Built once; pressing Back and then Next again reuses the same options panel, including its
      // transmit choice and media size.
      buildOptionsStep();
    }
    mainPanel.add(optionsPanel, "1,1");
    mainPanel.validate();
    mainPanel.repaint();
  }//end showOptionsStep

  /**
   * initDecorations
   */
  public void initDecorations()
  {
    JTextField contactNameField = new JTextField();
    contactPanel = new JPanel();
    double buffer = 1.0;

    // One 390-pixel column; rows hold a 30-pixel title, a 10-pixel gap, the 345-pixel fields box,
    // the 12-pixel required-fields note and the 75-pixel button bar.
    double[][] size = new double[][]
    {
                   {
                   buffer, 390.0, buffer}, //ROW
                   {
                   buffer, 30.0, 10.0, 345.0, 12.0, 75.0, buffer}
    };
    contactPanel.setLayout(new TableLayout(size));

    // Fresh buttons on every build. buildOptionsStep replaces these fields again, so the fields
    // always point at the buttons of the step built last.
    cancelButton = new JButton("Cancel");
    backButton = new JButton("< Back");
    nextButton = new JButton("Next >");
//---------------------------------------------------------------------------------------
    int bigFont = 5;
    // Java 1.3 runtimes get HTML font size 4 instead of 5 for the step title.
    if (SystemPreferences.isJava13) {
      bigFont = 4;
    }
    JLabel instructionLabel = new JLabel("<html><font size=" + String.valueOf(bigFont) +
        ">Step 1 of 2: Contact Information & Notes");
    contactPanel.add(instructionLabel, "1,1");
//---------------------------------------------------------------------------------------------
    double buff = 5.0;

    // Two columns (120-pixel labels, 244-pixel fields). The 23-pixel field rows sit at odd indexes
    // 1 to 9 between 15-pixel gaps, and notes get a 90-pixel row at index 11.
    double[][] size2 = new double[][]
    {
                  {
                  buff, 120.0, 244.0, buff}, //ROW
                  {
                  15.0, 23.0, 15.0, 23.0, 15.0, 23.0, 15.0, 23.0, 15.0, 23.0, 15.0, 90.0, 10.0}
    };

    JPanel rightPanel = new JPanel(new TableLayout(size2));
    rightPanel.setBorder(new TitledBorder(new EtchedBorder(), "Contact Information & Notes"));
    rightPanel.add(new JLabel("Studio Name* :"), "1,1");

    JTextField studioNameField = new JTextField();
    // Prefills only when a stored value exists; the document listener is attached after setText,
    // so this initial text does not reach onDocumentChanged.
    if (fieldValues.containsKey(STUDIO_NAME)) {
      settingFieldText = true;
      studioNameField.setText((String) fieldValues.get(STUDIO_NAME));
      settingFieldText = false;
    }
    Document studioNameDoc = studioNameField.getDocument();
    studioNameDoc.addDocumentListener(this);
    // The "name" property tells onDocumentChanged which key this document updates; a listened
    // document without it makes that method throw.
    studioNameDoc.putProperty("name", STUDIO_NAME);
    rightPanel.add(studioNameField, "2,1");

    // The asterisk marks a required field; the Next listener enforces the same
    // isRequireAccountNumber rule.
    if (imageMain.getLab().isRequireAccountNumber()) {
      rightPanel.add(new JLabel("Account Number* :"), "1,3");
    }
    else {
      rightPanel.add(new JLabel("Account Number :"), "1,3");
    }

    JTextField accountNumberField = new JTextField();
    // loadFieldValues always stores this key first, so when built from the constructor the if
    // branch runs; the else stores a one-space placeholder only when the key is absent.
    if (fieldValues.containsKey(ACCOUNT_NUMBER)) {
      settingFieldText = true;
      accountNumberField.setText((String) fieldValues.get(ACCOUNT_NUMBER));
      settingFieldText = false;
    }
    else {
      settingFieldText = true;
      putFieldValue(ACCOUNT_NUMBER, " ");
      settingFieldText = false;
    }
    Document doc = accountNumberField.getDocument();
    doc.addDocumentListener(this);
    doc.putProperty("name", ACCOUNT_NUMBER);
    rightPanel.add(accountNumberField, "2,3");

    JLabel contactNameLabel = new JLabel("Studio's Contact :");
    contactNameLabel.setToolTipText("<html>Name of the person the lab should contact <p>if there are any questions");
    contactNameField = new JTextField();
    contactNameField.setToolTipText("<html>Name of the person the lab should contact <p>if there are any questions");
    if (fieldValues.containsKey(STUDIO_CONTACT_NAME)) {
      settingFieldText = true;
      contactNameField.setText((String) fieldValues.get(STUDIO_CONTACT_NAME));
      settingFieldText = false;
    }
    doc = contactNameField.getDocument();
    doc.addDocumentListener(this);
    doc.putProperty("name", STUDIO_CONTACT_NAME);

    JTextField orderIdField = new JTextField();
    orderIdField.setToolTipText("<html>Your order number");
    if (fieldValues.containsKey(ORDER_ID)) {
      settingFieldText = true;
      orderIdField.setText((String) fieldValues.get(ORDER_ID));
      settingFieldText = false;
    }
    doc = orderIdField.getDocument();
    doc.addDocumentListener(this);
    doc.putProperty("name", ORDER_ID);
    // Prefilled from the password stored on the lab; the Next listener writes it back to the lab
    // only when the lab requires a password.
    JTextField passwordField = new JTextField(imageMain.getLab().getPhotographerPassword());

    doc = passwordField.getDocument();
    doc.addDocumentListener(this);
    doc.putProperty("name", LAB_ACCOUNT_PASSWORD);

    // Row 5 shows exactly one thing, tested in this order: order number (required), order number
    // (partner mode), studio order number for lab ids "16" or "117", account password, otherwise
    // the contact name. For example, a lab that both shows the order id field and requires a
    // password gets the order number here, and the password field is never placed.
    if (imageMain.getLab().isShowOrderIdField()) {
      rightPanel.add(orderIdField, "2,5");
      rightPanel.add(new JLabel("Order Number* :"), "1,5");
    }
    else if (imageMain.partnerLabMode) {
      rightPanel.add(orderIdField, "2,5");
      rightPanel.add(new JLabel("Order Number :"), "1,5");
    }
    else if ("16".equals(imageMain.getLab().getLabId()) || "117".equals(imageMain.getLab().getLabId())) {
      rightPanel.add(orderIdField, "2,5");
      rightPanel.add(new JLabel("Studio Order # :"), "1,5");
    }
    else if (imageMain.getLab().isRequireAccountPassword()) {
      rightPanel.add(new JLabel("Acct. Password* :"), "1,5");
      rightPanel.add(passwordField, "2,5");
    }
    else {
      rightPanel.add(contactNameLabel, "1,5");
      rightPanel.add(contactNameField, "2,5");
    }

    rightPanel.add(new JLabel("Phone Number :"), "1,7");
    JTextField phoneNumberField = new JTextField();
    if (fieldValues.containsKey(PHONE_NUMBER)) {
      settingFieldText = true;
      phoneNumberField.setText((String) fieldValues.get(PHONE_NUMBER));
      settingFieldText = false;
    }
    doc = phoneNumberField.getDocument();
    doc.addDocumentListener(this);
    doc.putProperty("name", PHONE_NUMBER);
    rightPanel.add(phoneNumberField, "2,7");

    String emailAddressLabelStr = "eMail Address :";
    // Lab id "16" marks email as required, and the Next listener checks the same id.
    if (imageMain.getLab().getLabId().equals("16")) {
      emailAddressLabelStr = "eMail Address* :";
    }
    rightPanel.add(new JLabel(emailAddressLabelStr), "1,9");
    JTextField emailAddressField = new JTextField();
    if (fieldValues.containsKey(EMAIL_ADDRESS)) {
      settingFieldText = true;
      emailAddressField.setText((String) fieldValues.get(EMAIL_ADDRESS));
      settingFieldText = false;
    }
    else {
      settingFieldText = true;
      // No stored email key: an empty string is stored so the map still carries the entry.
      putFieldValue(EMAIL_ADDRESS, "");
      settingFieldText = false;
    }
    doc = emailAddressField.getDocument();
    doc.addDocumentListener(this);
    doc.putProperty("name", EMAIL_ADDRESS);
    rightPanel.add(emailAddressField, "2,9");
    rightPanel.add(new JLabel("Notes To Lab :"), "1,11,l,t");

    // When notes are unavailable or in partner mode, any stored NOTES value is overwritten with
    // fixed text, and the area is disabled further down.
    if (imageMain.notesUnavailable || imageMain.partnerLabMode) {
      fieldValues.put(NOTES, "Not available.");
    }

    JTextArea notesField = new JTextArea(4, 20);
    // NOTES is never loaded by loadFieldValues, so for an ordinary lab the else branch runs,
    // stores a single space, and the area starts empty.
    if (fieldValues.containsKey(NOTES)) {
      settingFieldText = true;
      notesField.setText((String) fieldValues.get(NOTES));
      settingFieldText = false;
    }
    else {
      settingFieldText = true;
      putFieldValue(NOTES, " ");
      settingFieldText = false;
    }
    if (imageMain.notesUnavailable || imageMain.partnerLabMode) {
      notesField.setEnabled(false);
    }

    // Wrapping keeps long notes inside the 90-pixel scroll pane instead of scrolling sideways.
    notesField.setLineWrap(true);
    doc = notesField.getDocument();
    doc.addDocumentListener(this);
    doc.putProperty("name", NOTES);
    rightPanel.add(new JScrollPane(notesField), "2,11");

//add the contact panel above the button bar
    contactPanel.add(rightPanel, "1,3");
// REQUIRED FIELDS
    contactPanel.add(new JLabel("* Denotes required fields."), "1,4");

//----------------------------------------------------------------------------------------
//listen to the buttons
    cancelButton.addActionListener(this);
    // Named buttons go through the shared actionPerformed, which dispatches on getName; "cancel"
    // leads to unregisterDialog and closes the dialog.
    cancelButton.setName("cancel");
//----------------------------------------------------------------------------------------
// NO PREVIOUS STEP ON THE FIRST STEP
    backButton.setEnabled(false);

    // Next gets its own listener instead of the name dispatch because it must read this step's
    // local fields to validate them.
    nextButton.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e)
      {
        // Checks run in order and stop at the first failure; each queues a warning and leaves the
        // user on step 1. Only an exactly empty string fails, so a field holding one space passes.
        if (studioNameField.getText().equals("")) {
          SwingUtils.showMessageLater(dialogOwner, "Please provide the Studio Name.", "Studio Name",
              JOptionPane.WARNING_MESSAGE);
          return;
        }
        else if (orderIdField.getText().equals("") && imageMain.getLab().isShowOrderIdField() && !imageMain.partnerLabMode) {
          SwingUtils.showMessageLater(dialogOwner, "Please enter an Order Number.", "Order Number",
              JOptionPane.WARNING_MESSAGE);
          return;
        }
        else if (accountNumberField.getText().equals("") && imageMain.getLab().isRequireAccountNumber()) {
          // Enforced only for labs that require an account number, as the label's asterisk shows.
          SwingUtils.showMessageLater(dialogOwner, "Please enter your Account Number.", "Account Number",
              JOptionPane.WARNING_MESSAGE);
          return;
        }
        else if (emailAddressField.getText().equals("") && imageMain.getLab().getLabId().equals("16")) {
          SwingUtils.showMessageLater(dialogOwner, "Please enter your eMail Address.", "eMail Address",
              JOptionPane.WARNING_MESSAGE);
          return;
        }
        else if (imageMain.getLab().isRequireAccountPassword() && "".equals(passwordField.getText())) {
          SwingUtils.showMessageLater(dialogOwner, "<html>Please enter your Lab Account Password.<p>" +
                                      "If you don't know what your password is, please <p>" +
                                      "contact your lab.", "eMail Address",
                                      JOptionPane.WARNING_MESSAGE);
          return;
        }
        else if (imageMain.getLab().isRequireAccountPassword()) {
          // Once a required password is present, it is stored on the lab and saved, so the next
          // order prefills it.
          imageMain.getLab().setPhotographerPassword(passwordField.getText());
          imageMain.getLab().savePrefs();
        }

        // All checks passed: step 2 is built on first use and swapped in.
        showOptionsStep();
      }//end actionPerformed
    }); //end ActionListener

    // The button bar sits in the 75-pixel row 5 under the fields box.
    contactPanel.add(buildButtonBar(cancelButton, backButton, nextButton), "1,5");
    contactPanel.validate();
  }//end initDecorations

  /**
   * buildOptionsStep
   */
  private void buildOptionsStep()
  {
    optionsPanel = new JPanel();
    double buffer = 1.0;

    // Rows hold a 30-pixel title, a 10-pixel gap, the 200-pixel options list, a 5-pixel gap, the
    // 140-pixel transmit panel, 12 pixels of space and the 75-pixel button bar.
    double[][] size = new double[][]
    {
           {
           buffer, 390.0, buffer}, {buffer, 30.0, 10.0, 200.0, 5.0, 140.0, 12.0, 75.0, buffer}
    };
    optionsPanel.setLayout(new TableLayout(size));

    // New buttons replace the step 1 buttons in the fields; the step 1 buttons keep their own
    // listeners and stay inside contactPanel.
    cancelButton = new JButton("Cancel");
    backButton = new JButton("< Back");
    nextButton = new JButton("Finish");

    int bigFont = 5;
    if (SystemPreferences.isJava13) {
      bigFont = 4;
    }
    JLabel titleLabel = new JLabel("<html><font size=" + String.valueOf(bigFont) +
                                   ">Step 2 of 2: Lab Options & Order Method</font></html>");
    optionsPanel.add(titleLabel, "1,1");

    // Sizes depend on the lab. Drop-ship labs collapse column 1 to 0 and give column 4 150 pixels
    // for the drop ship button. Non-drop-ship labs with internal order-level services set row 3 to
    // 0, which hides the services button. For example, that internal lab gets columns 10, FILL,
    // 180, FILL, 0, 10 and rows 2, FILL, 5, 0, 7.
    double col4Width = 0.0;
    double row3Size = 26.0;
    double col1Width = TableLayout.FILL;
    Lab l = imageMain.getLab();
    if (l.isDropShip()) {
      col1Width = 0.0;
      col4Width = 150.0;
    }
    else if (l.isOlServicesInternal()) {
      row3Size = 0.0;
    }

    double[][] size2 = new double[][]
    {
                    {
                    10.0, col1Width, 180.0, TableLayout.FILL, col4Width, 10.0}, {2.0, TableLayout.FILL, 5.0, row3Size, 7.0}
    };

    JPanel listPanel = new JPanel(new TableLayout(size2));
    listPanel.setBorder(new TitledBorder(new EtchedBorder(), "Lab Order Options"));

    double[][] containerSize = new double[][]
    {
                      {
                      TableLayout.FILL}, {TableLayout.FILL}
    };
    // One FILL cell, so whichever services view is added stretches over the whole area.
    servicesContainer = new JPanel(new TableLayout(containerSize));

    // THIS PANEL DISPLAYS A LIST OF THE SERVICES THAT HAVE BEEN CHECKED IN THE FINISHING SERVICES DIALOG
    double[][] layoutSize = new double[][]
    {
    {
    10.0, TableLayout.FILL, 10.0}, {10.0}
    };
// SET ROW 1 SIZE BEFORE ADDING ANY CHILD COMPONENT TO IT
    servicesLayout = new TableLayout(layoutSize);
    // The layout starts with a single 10-pixel row 0; insertRow(1, 15.0) adds the row that the
    // placeholder label is placed in.
    servicesPanel = new JPanel(servicesLayout);
    servicesLayout.insertRow(1, 15.0);
    servicesPanel.add(new JLabel("No services selected."), "1,1");

    // IF THE LAB SUPPORTS PRINT LEVEL SERVICES BUT IT IS CONFIGURED (INTERNALLY) TO USE ORDER LEVEL SERVICES
    if (l.isAllowPrintLevelServices() && l.isOlServicesInternal()) {
      // dropShipServices is assigned by the loader thread, so this blocks until the thread ends
      // before the panel is added.
      waitForLoaderThread();
      servicesContainer.add(dropShipServices, "0,0");
    }
    // OTHERWISE SHOW THE LIST OF SELECTED SERVICES
    else {
      servicesContainer.add(new JScrollPane(servicesPanel), "0,0");
    }
    // Spans columns 1 through 4 of row 1, so the list takes the full width whichever column is
    // collapsed.
    listPanel.add(servicesContainer, "1,1,4,1");

    // ADD A BUTTON TO ADD SERVICES
    String servicesButtonStr = "Add Order Services";
    if (imageMain.partnerLabMode) {
      servicesButtonStr = "Add Finishing Services";
    }
    JButton servicesButton = new JButton(servicesButtonStr);
    servicesButton.addActionListener(this);
    // The name routes clicks to waitAndShowServices through actionPerformed.
    servicesButton.setName("finishingservices");
    listPanel.add(servicesButton, "2,3");

    // ADD A BUTTON TO DROP SHIP THIS ORDER IF NECESSARY
    if (imageMain.getLab().isDropShip()) {
      JButton dropShipButton = new JButton("Drop Ship Order");
      dropShipButton.addActionListener(this);
      // The name routes clicks to showDropShipDialog; the button exists only for drop-ship labs.
      dropShipButton.setName("dropship");
      listPanel.add(dropShipButton, "4,3");
    }
//ADD THE LISTPANEL TO THE STEP PANEL
    optionsPanel.add(listPanel, "1,3");
//----------------------------------------------------------------------------------------
// TRANSMIT ORDER METHOD PANEL
    double transSize1 = 200.0;
    double transSize2 = 30.0;
    if (SystemPreferences.isJava13 || SystemPreferences.isMacOs) {
      transSize1 = 240.0;
      transSize2 = 40.0;
    }
    double[][] transmitSize = new double[][]
    {
                         {
                         buffer, transSize1, 40.0, transSize2, TableLayout.FILL, buffer},
                         {
                         buffer, 40.0, 5.0, 15.0, 20.0, buffer}
    };
    JPanel transMethodPanel = new JPanel(new TableLayout(transmitSize));
    TitledBorder senderBorder = new TitledBorder(new EtchedBorder(), "Transmit Order Method");
    transMethodPanel.setBorder(senderBorder);

    // Default media size of 700, shown with the fixed "MB" label in column 3; it is parsed only
    // for copy orders.
    mediaSizeField.setText("700");
    transMethodPanel.add(mediaSizeField, "2,4");
    mediaSizeField.setToolTipText(
        "<html>The size of the media (storage device), you are going to put the order file on. <p>" +
        "We will create multiple order files if the size of the order will not fit on the <p>" +
        "size of the media you specify.");

    String[] units = new String[]
    {
    "Megabytes", "Gigabyte(s)"};
    sizeUnitCombo = new JComboBox(units);
    transMethodPanel.add(new JLabel("MB"), "3,4");
    transMethodPanel.add(new JLabel("       Make order files no bigger than: "), "1,4");

    // The group makes the two choices exclusive, so exactly one is selected after the default is
    // set below.
    ButtonGroup grp = new ButtonGroup();
    final JRadioButton uploadButton = new JRadioButton("Upload through the Internet.");
    uploadButton.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e)
      {
        // Each radio keeps transmitViaInternet and the size field in step: upload sets it true and
        // disables the field, while copy sets it false and enables the field.
        transmitViaInternet = uploadButton.isSelected();
        mediaSizeField.setEnabled(!uploadButton.isSelected());
      }
    });
    transMethodPanel.add(uploadButton, "1,1,4,1");
    grp.add(uploadButton);

    final JRadioButton outputCopyButton = new JRadioButton("Output compressed order file(s) (to put on CD).");
    outputCopyButton.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e)
      {
        transmitViaInternet = !outputCopyButton.isSelected();
        mediaSizeField.setEnabled(outputCopyButton.isSelected());
      }
    });
    outputCopyButton.setToolTipText("<html>This option will output a compressed order file that <p>" +
                                    "you can put on a CD (or other storage device) to bring to your lab");
    transMethodPanel.add(outputCopyButton, "1,3,4,3");
    grp.add(outputCopyButton);
//UPLOAD IS THE DEFAULT
    uploadButton.setSelected(true);
    mediaSizeField.setEnabled(false);
    transmitViaInternet = true;
//ADD TO THE OPTIONS STEP
    optionsPanel.add(transMethodPanel, "1,5");
//----------------------------------------------------------------------------------------
//LISTEN TO THE BUTTONS
    cancelButton.addActionListener(this);
    cancelButton.setName("cancel");
    backButton.addActionListener(this);
    backButton.setName("back");

    nextButton.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent ae)
      {
        // THIS IS A COPY TYPE OF ORDER (ON CD OR DVD)
        if (!transmitViaInternet) {
          try {
            int kiloByteLimit;
            // parseInt rejects text such as "700.5", "700MB" or blank, which lands in the catch;
            // zero and negative numbers pass here. For example, "650" passes and is stored as
            // "650".
            kiloByteLimit = Integer.parseInt(mediaSizeField.getText());
            // KEEP THE MEDIA SIZE ENTERED
            orderFileName = String.valueOf(kiloByteLimit);
            // HAND THE MEDIA SIZE TO THE ORDER WRITER
            orderWriter.setPollIntervalMillis(kiloByteLimit);
          }
          catch (NumberFormatException nfe) {
            // THE SIZE MUST BE A WHOLE NUMBER
            SwingUtils.showMessageLater(dialogOwner,
                                        "<html>Please use whole numbers only for the storage media size. <p>" +
                                        "(No letters or decimal points)",
                                        "Use whole numbers", JOptionPane.ERROR_MESSAGE);
            // Stays on step 2 so the user can correct the size.
            return;
          }
        }
        // An unregistered install gets the registration prompt instead of submitting.
        if (FeatureFlags.isProduct1Registered()) {
          submitOrder();
        }
        else {
          showRegisterPrompt();
        }
      }//end actionPerformed
    });

    // The button bar goes in row 7, under the transmit panel.
    optionsPanel.add(buildButtonBar(cancelButton, backButton, nextButton), "1,7");
    optionsPanel.validate();
  }//end buildOptionsStep


  /**
   * checkOrderPrints
   *
   * @return boolean FALSE IF THE NUMBER OF PRINTS IS LOWER THAN 1 OR HIGHER THAN THE MAX AMOUNT OF IMAGES THE LAB SAYS
   *         THEY CAN TAKE PER ORDER
   */
  private boolean checkOrderPrints()
  {
    // A count equal to the lab maximum passes; only zero or more than the maximum fails. For
    // example, with a maximum of 500, an order of 500 passes and 501 shows the warning.
    int numOfPrints = imageMain.getProject().getCurrentOrder().getTotalImages();
    int labMax = imageMain.getLab().getMaxImagesInOrder();
    if (numOfPrints == 0) {
      SwingUtils.showMessageLater(imageMain, "Please order an image first.", "Order image first",
                    JOptionPane.WARNING_MESSAGE);
      return false;
    }
    if (numOfPrints > labMax) {
      // The warning is queued and false is returned; the constructor then disposes the dialog.
      showOrderTooBigWarning();
      return false;
    }
    return true;
  }//end checkOrderPrints

  /**
   * showOrderTooBigWarning
   */
  private void showOrderTooBigWarning()
  {
    int numOfPrints = imageMain.getProject().getCurrentOrder().getTotalImages();
    // Recomputes both counts itself; the maximum is held as a long only for building the message
    // text.
    long labMax = imageMain.getLab().getMaxImagesInOrder();
    String message = "<html>Warning: The number of prints you have ordered, " + String.valueOf(numOfPrints) +
        ", is greater <p>" +
        "than the maximum number of prints your lab can take per order, <p>" +
        "which is " + String.valueOf(labMax) + ". We recommend that you break this order down into <p>" +
        "multiple orders that the lab can record separately on their end. <p>" +
        "To do this we recommend :<ol><li>" +
        "Look in the table on the top of the Invoicing screen to see <p>" +
        "if there are image that you have a ordered large quantity of.</li><li>" +
        "Write down image names, sizes, and quantities of those images <p>" +
        "and then locate those images in the Edit / Order screen and <p>" +
        "set the quantity to 0 (or some number that will help you get your <p>" +
        "order to under " + String.valueOf(labMax) +
        " prints). <b>PLEASE NOTE: We highly recommend </b><p>" +
        "<b>that you do not use Album Crop Masks for removing quantities </b><p>" +
        "<b>as it will result in the image getting removed from your album </b><p>" +
        "<b>design.</b></li><li>" +
        "Continue to do this until you have gotten your print order quantity <p>" +
        "to under " + String.valueOf(labMax) + ".</li><li>" +
        "Create a separate order by pressing the \"Add Order\" button <p>" +
        "at the top of the Invoicing screen.</li><li>" +
        "Re-add the order that you removed from the first order to the <p>" +
        "second order. </li><li>" +
        "Create Lab Order for each order.</li></ol>" +
        "Sorry for any inconvenience.";
    // Parented on ImageMain.instance because the caller disposes this dialog straight after.
    SwingUtils.showMessageLater(ImageMain.instance, message, "Order too big", JOptionPane.WARNING_MESSAGE);
  }//end showOrderTooBigWarning
//------------------------------------------------------------------------------------------

  /**
   * refreshServicesList
   */
  private void refreshServicesList()
  {
    // Rebuilds the list from row 1 down. For example, two services plus drop ship put labels in
    // rows 1 and 2, a 5-pixel spacer in row 3 and the drop ship label in row 4; with no services,
    // the placeholder takes row 1.
    int row = 1;
    // Until the loader thread has assigned the dialog, nothing is rebuilt, but the container is
    // still revalidated below.
    if (finishingServices != null) {
      ArrayList list = finishingServices.getAvailableServices();
      // Clears the old labels so the component count below reflects only this rebuild.
      servicesPanel.removeAll();
      Iterator it = list.iterator();
      while (it.hasNext()) {
        servicesLayout.insertRow(row, 15.0);
        servicesPanel.add(new JLabel(it.next().toString()),
                new StringBuffer("1,").append(String.valueOf(row)).toString());
        row++;
      }//end while
      // SHOW NULL LABEL IF NONE ARE AVAILABLE
      if (servicesPanel.getComponentCount() == 0) {
        servicesLayout.insertRow(row, 15.0);
        servicesPanel.add(new JLabel("No finishing services selected."),
                new StringBuffer("1,").append(String.valueOf(row)).toString());
        row++;
      }
      // IF DROP SHIPPED, ADD THIS OPTION TO THE LIST
      if (orderWriter.isExpedited()) {
        // The drop ship lines continue from whatever row the service labels reached, keeping every
        // added component on its own inserted row.
        servicesLayout.insertRow(row, 5.0);
        servicesPanel.add(Box.createRigidArea(new Dimension(2, 5)),
                new StringBuffer("1,").append(String.valueOf(row)).toString());
        row++;
        servicesLayout.insertRow(row, 15.0);
        servicesPanel.add(new JLabel("Drop ship this order."),
                new StringBuffer("1,").append(String.valueOf(row)).toString());
        row++;
      }
    }//end if finishingServices != null
    // invalidate marks the container invalid first, so validate lays it out again even if Swing
    // still considered it valid.
    servicesContainer.invalidate();
    servicesContainer.validate();
    servicesContainer.repaint();
  }//end refreshServicesList
//----------------------------------------------------------------------------------------------

  /**
   * waitAndShowServices
   */
  private void waitAndShowServices()
  {
    // Joining on the event thread freezes the dialog until the loader finishes. Each loader branch
    // assigns finishingServices when it completes normally.
    waitForLoaderThread();
    finishingServices.setDialogVisible(true);
  }//end waitAndShowServices

  /**
   * Blocks until the loader thread ends; join on a thread that has already ended returns at once,
   * so repeated calls do not wait. An interruption is only logged, and the caller carries on.
   */
  private void waitForLoaderThread()
  {
    try {
      loaderThread.join();
    }
    catch (Exception ex) {
      System.err.println("COULDN'T JOIN THE THREAD IN CREATE ORDER FOR SHOWING THE SERVICES " + ex);
    }
  }

  /**
   * OrderServicesSelected
   */
  public void applyServices(ArrayList list)
  {
    // The list argument is not read; the panel is rebuilt from finishingServices instead.
    refreshServicesList();
  }//end OrderServicesSelected

  /**
   * registerDialog
   */
  public void registerDialog()
  {
    // Rebuilding also picks up orderWriter.isExpedited, the writer the drop-ship dialog was given.
    refreshServicesList();
  }//end registerDialog

  /**
   * unregisterDialog
   */
  public void unregisterDialog()
  {
    // Cancel, window closing and this callback all end in createTitleBar, which restores
    // preferences and disposes.
    createTitleBar();
  }

  // Restore the changed preferences, save them and close this dialog
  public void createTitleBar()
  {
    // skipPhotoOne is set when the user declined in showPhotoOneDialog, which switched the output
    // preference off; here it is switched back on and saved.
    if (skipPhotoOne) {
      SystemPreferences.setOutputToPhotoOne(true);
      SystemPreferences.saveSettings();
    }
    // Undoes the low-res flip made by askDigitalOrderChoice. The flag is cleared first, so a
    // second call does not flip the preference back again.
    if (digitalOrderChosen) {
      digitalOrderChosen = false;
      SystemPreferences.setWorkingWithLowRes(!SystemPreferences.getWorkingWithLowRes());
      SystemPreferences.saveSettings();
    }
    // Disposing releases the dialog; if it was shown modally, setVisible returns to the
    // constructor's caller.
    dispose();
  }//end createTitleBar

  /**
   * Replaces any existing value for key; onDocumentChanged uses it on every keystroke.
   */
  private void putFieldValue(String key, String value)
  {
    fieldValues.remove(key);
    fieldValues.put(key, value);
  }//end putFieldValue

//----------------------------------------------------------------------------------------------


  /**
   * buildButtonBar
   *
   * @param cancelButton JButton
   * @param backButton JButton
   * @param nextButton JButton
   * @return JPanel
   */
  private JPanel buildButtonBar(JButton cancelButton, JButton backButton, JButton nextButton)
  {
    // Columns are gap, cancelBtnSize, gap, 75, gap, back, gap, next, gap, and the buttons go in
    // columns 3, 5 and 7, so Cancel gets 75 pixels. Default total: 5 gaps of 4 plus 148+75+75+75 =
    // 393 pixels.
    double gap = 4.0;

    double cancelBtnSize = 148.0;
    double backBtnSize = 75.0;
    double nextBtnSize = 75.0;

    // On Mac OS with Java 1.3 the widths change to 128, 90 and 80, still 393 pixels in total
    // (20+128+75+90+80).
    if (SystemPreferences.isMacOs && SystemPreferences.isJava13) {
      backBtnSize = 90.0;
      nextBtnSize = 80.0;
      cancelBtnSize = 128.0;
    }

    double[][] size = new double[][]
    {
           {
           gap, cancelBtnSize, gap, 75.0, gap, backBtnSize, gap, nextBtnSize, gap}, {0.0, 28.0, 0.0}
    };

    // Rows 0, 28 and 0 give a single 28-pixel button row.
    JPanel holderPanel = new JPanel(new TableLayout(size));
    holderPanel.add(cancelButton, "3,1");
    holderPanel.add(backButton, "5,1");
    holderPanel.add(nextButton, "7,1");
    holderPanel.validate();
    return holderPanel;
  }//end buildButtonBar
//-----------------------------------------------------------------------------------------------
  /**
   * FOR PHOTO ONE INTEGRATION
   */
  private void showPhotoOneDialog()
  {
    // Does nothing unless the output preference is on.
    if (!SystemPreferences.getOutputToPhotoOne()) {
      return;
    }
    // Modal child of this dialog, so show() below blocks submitOrder until one button disposes it.
    final JDialog dia = new JDialog(dialogOwner, "Output To Photo One", true);
    final Container cont = dia.getContentPane();
    double[][] size = new double[][]
    {
         {
         10.0, TableLayout.PREFERRED, 35.0, TableLayout.PREFERRED, 10.0}, {10.0, TableLayout.PREFERRED, 10.0, 22.0, 25.0, 28.0, 10.0}
    };
    cont.setLayout(new TableLayout(size));
    cont.add(new JLabel("<html>Output order information to Photo One using the id:"), "1,1,3,1");
    // Prefilled with the customer phone number from the project settings, which serves as the id.
    final JTextField idField = new JTextField(imageMain.getProject().getSettings().getCustomerPhoneNumber());
    cont.add(idField, "1,3,3,3");
    JButton cancelPhotoOneButton = new JButton("Don't Send to Photo One");
    cont.add(cancelPhotoOneButton, "1,5");
    cancelPhotoOneButton.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent ae)
      {
        // Declining switches the preference off for this run; createTitleBar switches it back on
        // through skipPhotoOne.
        skipPhotoOne = true;
        SystemPreferences.setOutputToPhotoOne(false);
        dia.dispose();
      }//end actionPerformed
    });
    // CREATE THE CONTINUE BUTTON AND PLACE IT ON THE DIALOG
    JButton continueButton = new JButton("Continue");
    continueButton.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent ae)
      {
        skipPhotoOne = false;
        // Continue stores the edited id back into the project settings so the order built next
        // uses it.
        imageMain.getProject().getSettings().setCustomerPhoneNumber(idField.getText());
        dia.dispose();
      }//end actionPerformed
    });
    cont.add(continueButton, "3,5");

    // Closing from the title bar does nothing, so one of the two buttons must be pressed to go on.
    dia.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
    dia.setSize(330, 155);
    dia.setLocation(SwingUtils.getLocationRelativeTo(dia, this));
    dia.show();
  }//end showPhotoOneDialog

  /**
   * FOR DIGITAL OR NON-DIGITAL ORDERS OF LAB 6
   */
  private void askDigitalOrderChoice()
  {
    // A choice left from an earlier Finish press is undone first, so each call starts from the
    // user's real low-res setting.
    if (digitalOrderChosen) {
      SystemPreferences.setWorkingWithLowRes(!SystemPreferences.getWorkingWithLowRes());
      digitalOrderChosen = false;
    }
    // Only lab id "6" is asked; every other lab leaves the preference untouched.
    if (imageMain.getLab() == null || !"6".equals(imageMain.getLab().getLabId())) {
      return;
    }
    OrderProcessor order = imageMain.getProject().getCurrentOrder();
// WORKING WITH LOW-RES ARE ASKING IF THIS IS A DIGITAL ORDER
    if (SystemPreferences.getWorkingWithLowRes()) {
      // Each element of the selected crop sets is cast to ImageData and checked by pixel size.
      Iterator it = order.getSelectedCropSets().iterator();
      ImageData image;
    // FIGURE OUT IF THE ORDER HAS ANY HIGH-RES
      while (it.hasNext()) {
        image = (ImageData) it.next();
        if (image != null) {
          Dimension imgDim = image.getSize();
          // Any side over 1100 pixels counts as high resolution. The first such image triggers the
          // question and ends the method. For example, 1200x800 asks, but 1100x1100 does not.
          if (imgDim.width > 1100 || imgDim.height > 1100) {
            String message =
                "<html>It appears that you have high-resolution images in your order. <p>" +
                "<p>You have the System Preference selected that Northside has your <p>" +
                "high-resolution images at their lab. Do you wish to submit this order <p>" +
                "as a Digital Order?";
            String[] buttons = new String[]
            {
                "Submit As Digital Order", "Continue"};
            // showOptionDialog returns the chosen button's index, and index 0, "Submit As Digital
            // Order", equals OK_OPTION; "Continue" or closing the prompt leaves the setting alone.
            if (JOptionPane.showOptionDialog(dialogOwner, message,
                                             "Is this a digital order?",
                                             JOptionPane.YES_NO_OPTION,
                                             JOptionPane.WARNING_MESSAGE,
                                             null, buttons, buttons[0])
                == JOptionPane.OK_OPTION) {
              // Turns low-res off for this order and records the flip so createTitleBar can
              // restore it.
              SystemPreferences.setWorkingWithLowRes(false);
              digitalOrderChosen = true;
            }

            // The method returns after the first high-resolution image whatever the answer, so the
            // question is asked at most once.
            return;
          }
        }
      }
    }
    // NOT WORKING WITH LOW-RES; ARE THIS THE CORRECT SETTING?
    else {
      Iterator it = order.getSelectedCropSets().iterator();
      ImageData image;
      // FIGURE OUT IF THE ORDER HAS ANY LOW-RES
      while (it.hasNext()) {
        image = (ImageData) it.next();
        if (image != null) {
          Dimension imgDim = image.getSize();
          // Only a side of exactly 1000 pixels counts as low resolution here. For example,
          // 1000x667 asks, but 999x667 does not.
          if (imgDim.width == 1000 || imgDim.height == 1000) {
            String message = "<html>Does Northside have your high-resolution files <p>" +
                "at the lab?";
            String[] buttons = new String[]
            {
                "Yes", "No"};
            // The default button is "No"; only "Yes", index 0, matches OK_OPTION and turns low-res
            // on.
            if (JOptionPane.showOptionDialog(dialogOwner, message,
                                             "Is this a digital order?",
                                             JOptionPane.YES_NO_OPTION,
                                             JOptionPane.WARNING_MESSAGE,
                                             null, buttons, buttons[1])
                == JOptionPane.OK_OPTION) {
              SystemPreferences.setWorkingWithLowRes(true);
              digitalOrderChosen = true;
            }

            return;
          }
        }
      }
    }
    // No image qualified, so nothing was flipped and the flag stays false.
    digitalOrderChosen = false;
  }

  /**
   * checkCompositeDesigner
   *
   * @return boolean
   */
  private boolean checkCompositeDesigner()
  {
    // The check applies only while the proof dialog exists and is visible.
    if(imageMain.getProofDialog() != null && imageMain.getProofDialog().isVisible()){
      TemplatePanel2 panel = imageMain.getProofDialog().getCompositeEditor().getComposite();
      if(panel == null) {
        // No composite is loaded, so there is nothing to conflict with the order.
        return true;
      }//end if
      // Blocks only when the composite's image is among the current order's selected crop sets.
      if(imageMain.getProject().getCurrentOrder().getSelectedCropSets().contains(imageMain.getProject().getImageById(panel.getImageDataId()))) {
        SwingUtils.showMessageLater(dialogOwner, "<html>Please close the Composite Designer <p>" +
                                    "creating your order.", "Close Composite Designer",
                                    JOptionPane.WARNING_MESSAGE);
        return false;
      }
    }
    return true;
  }//end checkCompositeDesigner

  /**
   * submitOrder
   */
  public void submitOrder()
  {
    // ENSURE THAT THE COMPOSITE DESIGNER IS NOT BEING USED TO EDIT AN ORDER CURRENTLY
    if (!checkCompositeDesigner()) {
      // The user stays on step 2 and can press Finish again after closing the designer.
      return;
    }//end if
    // Persists the preferences written by onDocumentChanged before the order is built.
    SystemPreferences.saveSettings();
    // The raw field text is stored even for uploads, where the field is disabled and never parsed.
    fieldValues.put(FILE_SIZE, mediaSizeField.getText());
    fieldValues.put(UPLOAD, String.valueOf(transmitViaInternet));
    // The cast holds because fieldValues is created as a HashMap.
    orderWriter.setAttributes((HashMap) fieldValues);
    // ADD SELECTED SERVICES OF THIS ORDER, IF ANY, TO THE ORDER WRITER
    if (dropShipServices != null) { // PRINT LEVEL SERVICES
      // Print-level services: the selection comes from the panel built by the loader thread.
      orderWriter.setItems(dropShipServices.getSelectedServices());
    }
    else {
      // WAIT FOR LOADER THREAD TO FINISH BEFORE CONTINUING
      for (int i = 0; finishingServices == null && i < 5; i++) {
        try {
          Thread.sleep(1000);
        }
        catch (Exception ex) {
          ex.printStackTrace();
        }
      }//end for
      // Hands the finishing dialog's service list to the writer.
      orderWriter.setItems(finishingServices.getAvailableServices());
    }
    // FOR PHOTO ONE INTEGRATION
    showPhotoOneDialog();
    // FOR DIGITAL OR NON-DIGITAL ORDERS
    askDigitalOrderChoice();

    // Partner-lab mode builds the partner creator with the cast writer; every other lab uses
    // OrderCreator with the current order.
    OrderCreator creator = null;

    // THIS IS A PARTNER LAB ORDER
    if (imageMain.partnerLabMode) {
      // USE THE ORDER ID AS THE ADDRESS
      if (!transmitViaInternet) {
        ( (com.torberel.client.millers.LabOrderDetails) orderWriter).setAddress( (String) fieldValues.get(ORDER_ID));
      }
      // INDEX SERVICES AND SET THEM ON THE ORDER WRITER
      com.torberel.client.millers.FinishingServicesDialog dia = (com.torberel.client.millers.FinishingServicesDialog) finishingServices;
      // In partner lab mode the loader thread always builds the millers FinishingServicesDialog,
      // and the constructor always builds LabOrderDetails. These casts rely on that pairing.
      ArrayList list = dia.indexServices();
      ( (com.torberel.client.millers.LabOrderDetails) orderWriter).setOptions(list);
      // INIT THE CUSTOM ORDER CREATOR
      creator = new com.torberel.client.millers.MillersOrderTask(imageMain, transmitViaInternet,
                                     (com.torberel.client.millers.LabOrderDetails) orderWriter, dialogOwner);
    }
    // OTHERWISE USE THE STANDARD ORDER CREATOR
    else {
      // Standard creator for every lab outside partner mode, fed with the current order.
      creator = new OrderCreator(imageMain, transmitViaInternet, orderWriter, dialogOwner,
                                 imageMain.getProject().getCurrentOrder());
    }
    // The anonymous Runnable needs a final reference to the creator chosen above.
    final OrderCreator creatorCopy = creator;
    // The creator reports a finished file through onOrderFileReady.
    creatorCopy.addUploadListener(this);

    // Creation runs on its own thread so the event thread is not held. This thread starts the
    // creator, waits for it to end, and closes the dialog unless creation failed.
    Thread t = new Thread(new Runnable() {
      public void run()
      {
        // The creator is run as a thread: start launches it and join waits for it to finish.
        creatorCopy.start();
        try {
          creatorCopy.join();
        }
        catch (Exception ex) {
          // Reached only if join throws, for example when this thread is interrupted; the message
          // includes the exception text.
          String msg =
              "<html>There was an error creating your order. Please restart the <p>" +
              "application and try again. If this problem persists, please <p>" +
              "contact Acme Photo (see www.acmephoto.example for contact info) <p>" +
              "and we will assist you in finding and fixing the problem. <p>" +
              "Please reference the error : <p><p>" +
              ex.toString();
          SwingUtils.showMessageLater(dialogOwner, msg, "Could Not Create Order!",
                                        JOptionPane.ERROR_MESSAGE);
        }
        // CLOSE THIS DIALOG UNLESS THE ORDER CREATION FAILED
        if (!creatorCopy.hasFailed()) {
          // onOrderFileReady may already have run createTitleBar. That call cleared
          // digitalOrderChosen, so the low-res preference is not flipped a second time.
          createTitleBar();
        }//end if
      }
    });
    t.start();
  }//end submitOrder

  /**
   * callBackAfterOrderFileCreation
   */
  public void onOrderFileReady(File fileLocation, OrderDetails details)
  {
    // Hides the dialog first so it is off screen while the upload runs.
    dialogOwner.setVisible(false);
    // The runtime type of the details picks the uploader: partner-lab details go to the partner
    // uploader with the current order, and all others go to the standard OrderUploader.
    if (details instanceof com.torberel.client.millers.LabOrderDetails) {
      new com.torberel.client.millers.OrderUploader(imageMain.getLab(), imageMain, fileLocation,
                                 (com.torberel.client.millers.LabOrderDetails) details, imageMain.getProject().getCurrentOrder()).start();
    }
    else {
      // The standard uploader needs only the lab, the main window and the file.
      new OrderUploader(imageMain.getLab(), imageMain, fileLocation).start();
    }
    // CLOSE THIS DIALOG
    createTitleBar();
  }//end callBackAfterOrderFileCreation

  private void showRegisterPrompt()
  {
    // Shown when Finish is pressed on an install that is not registered.
    String message = "<html>" +
        ImageMain.appName +
        " is not registered on this computer.<p>" +
        "Please press the Continue button to register.";
    String[] buttons = new String[]
    {
        "Cancel", "Continue"};
    // Index 1, "Continue", is the default. "Cancel" (0) or closing the prompt (-1) leaves the user
    // on step 2.
    if (JOptionPane.showOptionDialog(this, message, "Register first.",
                                     JOptionPane.OK_CANCEL_OPTION,
                                     JOptionPane.WARNING_MESSAGE,
                                     null, buttons, buttons[1])
        == 1) {
      // Runs the registration wizard as a child of this dialog.
      PhotographerRegistrationWizard reg = new PhotographerRegistrationWizard(dialogOwner);
      reg.getSetupController().start();
      if (!reg.isCancelled()) {
        return;
      }
      submitOrder();
    }
  }//end showRegisterPrompt

//----------------------------------------------------------------------------------------------
  /**
   * showDropShipDialog
   */
  private void showDropShipDialog()
  {
    // The drop-ship dialog was built with orderWriter, so address changes made there go straight
    // into the same writer.
    orderSaver.setDialogVisible(true);
  }//end showDropShipDialog

  /**
   * insertUpdate
   *
   * @param documentEvent DocumentEvent
   */
  public void insertUpdate(DocumentEvent documentEvent)
  {
    // All three events go to one handler, which re-reads the whole text on every change.
    onDocumentChanged(documentEvent);
  }//end insertUpdate

  /**
   * removeUpdate
   *
   * @param documentEvent DocumentEvent
   */
  public void removeUpdate(DocumentEvent documentEvent)
  {
    onDocumentChanged(documentEvent);
  }//end removeUpdate

  /**
   * changedUpdate
   *
   * @param documentEvent DocumentEvent
   */
  public void changedUpdate(DocumentEvent documentEvent)
  {
    onDocumentChanged(documentEvent);
  }//end changedUpdate

  /**
   * onDocumentChanged
   *
   * @param e DocumentEvent
   */
  private void onDocumentChanged(DocumentEvent e)
  {
    // Every listened document must carry the "name" property set in initDecorations; a missing
    // name throws NullPointerException.
    String propertyName = (String) e.getDocument().getProperty("name");
    if (propertyName == null) {
      throw new NullPointerException("THE NAME OF A TEXT FIELD WAS NOT DEFINE FOR A DOCUMENT LISTENER");
    }

    String text = null;
    try {
      // Reads the full current text rather than the change, so each keystroke stores the complete
      // value.
      text = e.getDocument().getText(0, e.getDocument().getLength());
    }
    catch (BadLocationException ex) {
      // The problem is reported, and the preferences and map stay unchanged for this edit.
      SwingUtils.showMessageLater(dialogOwner,
                                  "<html>There was a problem saving your preferences. <p>" +
                                  "Please notify Acme Photo of the folloing error : <p><p>" +
                                  ex,
                                  "Error", JOptionPane.ERROR_MESSAGE);
      return;
    }
    // Contact fields also go to SystemPreferences, which submitOrder saves; notes, order id and
    // password are kept only in fieldValues.
    if (propertyName.equals(STUDIO_NAME)) {
      SystemPreferences.setStudioName(text);
      putFieldValue(propertyName, text);
    }
    else if (propertyName.equals(ACCOUNT_NUMBER)) {
      SystemPreferences.setAccountNumber(text);
      putFieldValue(propertyName, text);
    }
    else if (propertyName.equals(STUDIO_CONTACT_NAME)) {
      SystemPreferences.setStudioContactName(text);
      putFieldValue(propertyName, text);
    }
    else if (propertyName.equals(PHONE_NUMBER)) {
      SystemPreferences.setPhoneNumber(text);
      putFieldValue(propertyName, text);
    }
    else if (propertyName.equals(EMAIL_ADDRESS)) {
      SystemPreferences.setEmailAddress(text);
      putFieldValue(propertyName, text);
    }
    else if (propertyName.equals(NOTES)) {
      putFieldValue(propertyName, text);
    }
    else if (propertyName.equals(ORDER_ID)) {
      putFieldValue(propertyName, text);
    }
    else if (propertyName.equals(LAB_ACCOUNT_PASSWORD)) {
      // The lab password is stored on the lab only by the step 1 Next listener; here it only goes
      // into the map.
      putFieldValue(propertyName, text);
    }
  }//end onDocumentChanged


  //------------------------------------------------------------------------------------
  public void actionPerformed(ActionEvent e)
  {
    // Dispatches on the name given with setName; a name matching none of the four cases does
    // nothing.
    String act = ((Component) e.getSource()).getName();

    if (act.equals("back")) {
      // Back is enabled only on step 2, so this always returns to the contact step.
      showContactStep();
    }
    else if (act.equals("cancel")) {
      // Cancel closes the dialog through unregisterDialog.
      unregisterDialog();
    }
    else if (act.equals("dropship")) {
      showDropShipDialog();
    }
    else if (act.equals("finishingservices")) {
      waitAndShowServices();
    }
  }//end actionPerformed

  /**
   * windowClosing
   *
   * @param e WindowEvent
   */
  public void windowClosing(WindowEvent e)
  {
    // Closing the window follows the same path as Cancel.
    unregisterDialog();
  }//end windowClosing




  /**
   * windowOpened
   *
   * @param e WindowEvent
   */
  public void windowOpened(WindowEvent e)
  {}

  /**
   * windowIconified
   *
   * @param e WindowEvent
   */
  public void windowIconified(WindowEvent e)
  {}

  /**
   * windowDeiconified
   *
   * @param e WindowEvent
   */
  public void windowDeiconified(WindowEvent e)
  {}

  /**
   * windowDeactivated
   *
   * @param e WindowEvent
   */
  public void windowDeactivated(WindowEvent e)
  {}




  /**
   * windowClosed
   *
   * @param e WindowEvent
   */
  public void windowClosed(WindowEvent e)
  {}

  /**
   * windowActivated
   *
   * @param e WindowEvent
   */
  public void windowActivated(WindowEvent e)
  {}

  /**
   * validateAlbums
   *
   * @return boolean
   */
  private boolean validateAlbums() throws Exception
  {
    // ONLY VALIDATE FOR LAB 6
    if (!"6".equals(imageMain.getLab().getLabId())) {
      // Every other lab passes without any album check.
      return true;
    }

    boolean foundLabAlbum = false;
    // Element 1 of the loaded array is a map; each of its values with ".album" appended names an
    // album file.
    Map existingAlbums = (Map)AlbumStorage.loadAlbumNames(imageMain.getProject())[1];
    Iterator albumsIt = existingAlbums.keySet().iterator();
    Map albumInfo = null;
    File albumFile = null;
    while (albumsIt.hasNext()) {
      albumFile = null;
      String key = (String) albumsIt.next();
      if(key != null)
        albumFile = new File(existingAlbums.get(key)+".album");

      albumInfo = null;
      if(albumFile != null)
        albumInfo = AlbumStorage.loadAlbumPreferences(albumFile);
      // An album whose preferences could not be loaded is skipped.
      if (albumInfo == null || albumInfo.size() < 0) {
        continue;
      }

      String companyId = (String) albumInfo.get("AlbumCompanyID");
      // Albums whose AlbumCompanyID lacks the marker text, compared case-insensitively, are
      // skipped.
      if (companyId == null || companyId.toUpperCase().indexOf("HHCOLORLAB") == -1) {
        continue;
      }

      // A second matching album for the current order number triggers the warning. Its only
      // button, "Cancel Order", is index 0 and equals OK_OPTION, so choosing it returns false;
      // closing the prompt (-1) lets the loop continue.
      if (foundLabAlbum && ((Integer) albumInfo.get("OrderNumber")).intValue() == imageMain.getProject().getCurrentOrder().getOrderNumber()) {
        // WARN: ONLY ONE ALBUM PER ORDER ALLOWED!
        String message =
            "<html><b>SINGLE ALBUM ORERS ONLY</b><p><p>" +
            "It appears that you are ordering two Northside Albums<p>" +
            "in this order. Northside only allows one album per <p>" +
            "order at this time. Please press the Cancel Order<p>" +
            "button and delete on of the albums from the menu: <p>" +
            "Album Menu -> Filing -> Manage Album.<p><p>";

        String[] buttons = new String[]
        {
            "Cancel Order"};
        if (JOptionPane.showOptionDialog(this, message,
                                         "Only one album per order",
                                         JOptionPane.YES_NO_OPTION,
                                         JOptionPane.WARNING_MESSAGE,
                                         null, buttons, buttons[0])
            == JOptionPane.OK_OPTION) {
          return false;
        }
      }//end if
      // Albums are matched to the current order by OrderNumber; the cast assumes that value is
      // stored as an Integer.
      if (((Integer) albumInfo.get("OrderNumber")).intValue() ==
          imageMain.getProject().getCurrentOrder().getOrderNumber()) {
        foundLabAlbum = true;
        // WARN; THIS ALBUM COVER HAS A CAMEO IDENTIFIER FOR THE BORDER
        String coverId = (String) albumInfo.get("CoverBorderID");
        // A CoverBorderID containing "C" in either case triggers the notice. "Cancel Order" (index
        // 0) returns false, while "Continue With Order" or closing goes on with the loop.
        if (coverId != null && coverId.toUpperCase().indexOf("C") != -1) {
          String cameoMessage =
              "<html><b>CAMEO PRODUCT NOTICE</b><p><p>" +
              "It appears that you are ordering a Northside Album<p>" +
              "and you have an album with a cameo cover. Did<p>" +
              "you remember to order your cameo image product? <p>" +
              "If you did not order a cameo print please press<p>" +
              "Cancel Order and then order your cameo product<p>" +
              "from the Edit / Order screen.<p><p>" +
              "Press Continue Order if you are ready to continue<p>" +
              "with the order.";

          String[] buttons = new String[]
          {
              "Cancel Order", "Continue With Order"};
          if (JOptionPane.showOptionDialog(this, cameoMessage,
                                           "Did you order your cameo image?",
                                           JOptionPane.YES_NO_OPTION,
                                           JOptionPane.INFORMATION_MESSAGE,
                                           null, buttons, buttons[1])
              == JOptionPane.OK_OPTION) {
            return false;
          }
        }//end if
      }//end if
    }//end while

    // WARN: ALBUM HAS BEEN FOUND IS THERE AN INDIVIDUAL PRINT
    if (foundLabAlbum) {

      imageMain.getLab();

      // With a matching album found, every selected image's crop sets are checked for prints
      // ordered outside the album.
      Set imageIds = imageMain.getProject().getImageIds();
      Iterator imageIdIt = imageIds.iterator();
      while (imageIdIt.hasNext()) {
        String imageId = (String) imageIdIt.next();
        ImageData image = imageMain.getProject().getImageById(imageId);

        if (imageMain.getProject().getCurrentOrder().hasSelection(image)) {
          ArrayList cropSets = image.getCropSets();
          if (cropSets != null) {
            Iterator it = cropSets.iterator();
            while (it.hasNext()) {
              CropSet cropSet = (CropSet) it.next();
              // Only crop sets with a quantity in this order count, and those whose parent id is 2
              // are left out.
              if (imageMain.getProject().getCurrentOrder().hasCropSetQuantity(image, cropSet) &&
                  cropSet.getParentId() != 2) {
                ArrayList qtys = imageMain.getProject().getCurrentOrder().getCropSetQuantities(image, cropSet);
                Iterator qtyIT = qtys.iterator();
                boolean isAlbumPrint = false;
                // A crop set counts as soon as one of its quantities has a size description
                // without "CAMEO". For example, with sizes "8x10" and "Cameo 5x7", the first one
                // already sets the flag.
                while (qtyIT.hasNext() && !isAlbumPrint) {
                  ImageOrder.Qty qty = (ImageOrder.Qty) qtyIT.next();
                  if (qty.size.getDescription().toUpperCase().indexOf("CAMEO") == -1) {
                    isAlbumPrint = true;
                  }
                }
                if (isAlbumPrint) {
                  // WARN: THIS IS AN PRINT THAT HAS NOT BEEN DESIGNED IN AN ALBUM
                  String message =
                      "<html><b>NO INDIVIDUAL PRINTS</b><p><p>" +
                      "It appears that you are ordering a Northside Album <p>" +
                      "and you have ordered prints that were not used in<p>" +
                      "your album. At this time Northside does not allow ordering<p>" +
                      "an album and individual prints in the same order.<p>" +
                      "If you want to remove prints from this order please<p>" +
                      "press Cancel Order.<p><p>" +
                      "Press Continue Order if you want to continue with<p>" +
                      "the order.";
                  String[] buttons = new String[]
                  {
                      "Cancel Order", "Continue With Order"};
                  // The first such crop set ends the whole check: "Continue With Order" (index 1)
                  // returns true, and "Cancel Order" or closing the prompt returns false.
                  if (JOptionPane.showOptionDialog(this, message,
                      "No prints orders outside album",
                      JOptionPane.YES_NO_OPTION,
                      JOptionPane.WARNING_MESSAGE,
                      null, buttons, buttons[1])
                      == 1) {
                    return true;
                  }
                  return false;
                }
              }
            }
          }
        }
      }
      // No prints outside the album were found, so the order goes ahead.
      return true;
    }

    return true;
  }//end validateAlbums

  /**
   * Progress callbacks with empty bodies; calls to them have no effect here.
   */
  public void setProgressMaximum(int max)
  {}

  public void setStatusMessage(String message)
  {}

  public void setIndeterminate(boolean indeterminate)
  {}

  public void setProgress(int value)
  {}
}//end createlaborderdialog
