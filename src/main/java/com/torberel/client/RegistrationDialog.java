/*
 * Runs the software registration flow on a background thread started by either constructor. The
 * flow shows a wait dialog and checks the internet connection until it succeeds or the user
 * cancels. It runs the photographer registration wizard when no photographer id is stored. It then
 * opens either the pay-options screen or a first screen offering to register more components. Each
 * screen is a new modal JDialog stored in registrationDialog, and its buttons and window-close
 * event come back to actionPerformed and windowClosing, which open the payment page, refresh
 * registered components from the server, move to the pay screen or close.
 */
package com.torberel.client;

import com.torberel.client.webalbum.WebAlbumApi;
import com.torberel.client.webalbum.WebAlbumPreferences;
import com.torberel.ui.MessageDialog;
import com.torberel.utils.BrowserLauncher;
import com.torberel.utils.MonthNames;
import com.torberel.utils.ResourceLoader;
import com.torberel.utils.SwingUtils;
import com.torberel.utils.SystemPreferences;
import com.torberel.utils.WebUtils;
import com.torberel.utils.account.PhotographerRegistrationWizard;

import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.io.IOException;
import java.util.ArrayList;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

import info.clearthought.layout.TableLayout;

public class RegistrationDialog
implements ActionListener, WindowListener {
 /**
  * Qualified forward references are legal here, and as constant expressions these evaluate to
  * STEP_ONE 1, STEP_TWO 2 and STEP_THREE 3.
  */
 private static final int STEP_THREE = (RegistrationDialog.STEP_TWO) + 1;
 private static final int STEP_TWO = (RegistrationDialog.STEP_ONE) + 1;
 private static final int STEP_ONE = (0) + 1;

 private int pendingAction = -1;
 /**
  * Replaced by each screen method; closing, refreshing and opening the payment page all act on the
  * latest one.
  */
 private JDialog registrationDialog = null;
 private ImageMain owner = null;
 private JPanel contentPanel = null;
 private JPanel buttonPanel = null;
 private JPanel linkPanel = null;
 /**
  * Decides the owner type of each new JDialog: a Dialog is used as such, and anything else is cast
  * to Frame.
  */
 private Window parentWindow = null;
 private boolean payMode = false;

 public RegistrationDialog(ImageMain owner, boolean payMode) {
  this.payMode = payMode;
  this.owner = owner;
  parentWindow = owner;
  // Returns at once; the whole flow, including its modal dialogs, runs on the new thread.
  startInBackground();
 }

 public RegistrationDialog(
  ImageMain owner,
  JDialog parentWindow,
  boolean payMode) {

  this.payMode = payMode;
  this.owner = owner;
  this.parentWindow = parentWindow;
  startInBackground();
 }

 private void startInBackground() {
	new Thread(new Runnable() {
		public void run() {
			launchFlow(RegistrationDialog.this);
		}
	}).start();
 }

 /*
  *
  *  Starts the registration process
  *
  */
 private void runRegistrationFlow() {
  MessageDialog waitDialog = showWaitDialog();
  // The wait dialog doubles as parent of the connection prompts, and hiding it ends the retry
  // loop; it is disposed on both paths.
  if (waitForInternet(waitDialog) == false) {
   waitDialog.dispose();
   return;
  }
  waitDialog.dispose();
  // Stops when the wizard was needed but not completed.
  if (updateLocalRegistration() == false) {
   return;
  }

  // This dialog is never shown; both screen methods below create and store their own.
  if (parentWindow instanceof Dialog) {
   registrationDialog =
    new JDialog(
     (Dialog) parentWindow,
     "Software Registration",
     true
    );
  }
  else {
   registrationDialog =
    new JDialog(
     (Frame) parentWindow,
     "Software Registration",
     true
    );
  }

  // payMode skips the first screen and goes straight to the payment and update options.
  if (payMode == true) {
   showPayOptions();
  }
  else {
   showRegisterAdditional();
  }
 }

 /*
  *
  *  Displays a wait dialog
  *
  */
 private MessageDialog showWaitDialog() {
  MessageDialog waitDialog =
   new MessageDialog(
    owner,
    "Please Wait..",
    "Testing Internet Connection...",
    ResourceLoader.loadImageIcon("hourglass.gif"),
    false
   );

  waitDialog.setVisible(true);
  return waitDialog;
 }

 
 /*
  * 
  *  Shows the first dialog.
  *
  */
 public void showRegisterAdditional() {
  //main layout
  double size[][] =
  {
   {10, 0.5, TableLayout.PREFERRED, 15, TableLayout.PREFERRED, 0.5, 10},
   {10, TableLayout.PREFERRED, 25, TableLayout.PREFERRED, 25, TableLayout.PREFERRED, 10}
  };

  //components
  String instructions = null;

  //build controls and layout
  if (parentWindow instanceof Dialog) {
   registrationDialog =
    new JDialog(
     (Dialog) parentWindow,
     "Software Registration",
     true
    );
  }
  else {
   registrationDialog =
    new JDialog(
     (Frame) parentWindow,
     "Software Registration",
     true
    );
  }

  Container contentPane = registrationDialog.getContentPane();
  // Columns 1 and 5 each take half the leftover width, centering the Close button in column 2 and
  // the register button in column 4, 15 pixels apart; the title and text span columns 1 to 5.
  contentPane.setLayout(new TableLayout(size));

  //title
  contentPane.add(
   new JLabel("<html><font size=5>Register Additional Components?",
   SwingConstants.CENTER),
   "1,1,5,1"
  );

  //instructions
  if (ImageMain.isProjectionTool == false) {
   instructions =
    "If you would like to register additional pay components," +
    " <p>" +
    "including the Composite Designer and the Album Builder tool," +
    " <p>" +
    "please press the registration button below.";
  }
  else {
   instructions =
    "If you would like to register the Projection Sales Tool," +
    " <p>" +
    "please press the registration button below.";
  }
  contentPane.add(
   new JLabel("<html>"+ instructions),
   "1,3,5,3" 
  );

  JButton registerButton = new JButton("Register Additional Components");
  registerButton.addActionListener(this);
  registerButton.setActionCommand("registeradditionalcomponents");
  contentPane.add(registerButton, "4,5");

  JButton cancelButton = new JButton("Close");
  cancelButton.addActionListener(this);
  cancelButton.setActionCommand("cancel");
  contentPane.add(cancelButton, "2,5");

  //show dialog
  registrationDialog.pack();
  registrationDialog.setResizable(false);
  registrationDialog.setLocation(
   SwingUtils.getLocationRelativeTo(registrationDialog, parentWindow)
  );

  registrationDialog.addWindowListener(this);
  // Modal: this call blocks the flow thread until the dialog is disposed.
  registrationDialog.setVisible(true); //display dialog until action performed
 }

 /*
  *
  *  Shows the second dialog.
  *
  */
 public void showPayOptions() {
  //instructions
  String instructions = null;

  //button component
  JButton midButton = null;

  //main layout
  double size[][] =
  {
   {10, 0.5, TableLayout.PREFERRED, 0.5, 10},
   {10, TableLayout.PREFERRED, 25, TableLayout.PREFERRED, 10, TableLayout.PREFERRED,
    15, TableLayout.PREFERRED, 10, TableLayout.PREFERRED, 15}
  };

  //build controls and layout
  if (parentWindow instanceof Dialog) {
   registrationDialog =
    new JDialog(
     (Dialog) parentWindow,
     "Software Registration",
     true
    );
  }
  else {
   registrationDialog =
    new JDialog(
     (Frame) parentWindow,
     "Software Registration",
     true
    );
  }

  Container contentPane = registrationDialog.getContentPane();
  contentPane.setLayout(new TableLayout(size));

  //title
  contentPane.add(
   new JLabel("<html><font size=5>Register Additional Components",
   SwingConstants.CENTER),
   "1,1,3,1"
  );

  //first message (step one)
  instructions =
   "<html>" +
   "1) To pay for additional components, proceed to the ShutterWorks payment" +
   " <p>" +
   " &nbsp;&nbsp;&nbsp;&nbsp; website by clicking here:";
  contentPane.add(new JLabel(instructions), "1,3,3,3");

  //pay button
  double[][] panelSize = {{.5, TableLayout.PREFERRED, .5}, {TableLayout.PREFERRED}};
  // Half-width columns on each side center the Pay Here button inside column 2.
  JPanel midPanel = new JPanel(new TableLayout(panelSize));

  midButton = new JButton("Pay Here");
  midButton.addActionListener(this);
  midButton.setActionCommand("registeronline");

  midPanel.add(midButton, "1,0");
  contentPane.add(midPanel, "2,5");

  //second message (step two)
  instructions =
   "<html>" +
   "2) To update your registered components on this computer click here:";
  contentPane.add(new JLabel(instructions), "1,7,3,7");

  //this computer button
  midButton = new JButton("Update The Registration On This Computer");
  // The same variable is reused for the second button, which has its own action command.
  midButton.addActionListener(this);
  midButton.setActionCommand("updatethiscomputer");
  contentPane.add(midButton, "2,9");

  //show dialog
  registrationDialog.pack();
  registrationDialog.setResizable(false);
  registrationDialog.setLocation(
   SwingUtils.getLocationRelativeTo(registrationDialog, parentWindow)
  );

  registrationDialog.addWindowListener(this);

  registrationDialog.setVisible(true); //display dialog until action performed
 }

 /*
  *
  *  Starts the registration wizard if the computer is not registered yet.
  *  Returns false if the wizard was not completed, otherwise true.
  *
  */
 public boolean updateLocalRegistration() {
  //run wizard if needed
  if ("".equals(FeatureFlags.getPhotographerId())) {//not registered
   PhotographerRegistrationWizard wizard = new PhotographerRegistrationWizard(owner);

   //show dialog until action performed
   wizard.getSetupController().start();

   // A wizard that did not succeed stops the flow before any registration screen is shown.
   if (wizard.isSucceeded() == false) {
    return false;
   }

   //confirm action performed
   JOptionPane.showMessageDialog(
    parentWindow,
    "<html>The registration on this computer has <p>been updated successfully.",
    "Success",
    JOptionPane.INFORMATION_MESSAGE
   );
  }

  return true;
 }

 /*
  * 
  *  Closes the dialog.
  *
  */
 private void closeDialog() {
  // On macOS the dialog is closed through MonthNames.closeDialog instead of dispose().
  if (SystemPreferences.isMacOs) {
   MonthNames.closeDialog(registrationDialog);
  }
  else {
   registrationDialog.dispose();
  }
 }

 /*
  *
  *  Opens the registration web page in default browser.
  *
  */
 private void openRegistrationPage(boolean silentMode) {//launches browser

  String carrierParam = null;

  // The wait cursor covers URL building and the browser launch, then is reset.
  registrationDialog.setCursor(new Cursor(Cursor.WAIT_CURSOR));
  
  // isProductionStudio takes precedence over isProjectionTool, which takes precedence over the
  // default app value; a build with both flags set sends app=cis.
  if (ImageMain.isProductionStudio) {
	  carrierParam = "?app=cis";
  }
  else if (ImageMain.isProjectionTool) {
	  carrierParam = "?app=proj_sales";
  }
  else {
	  carrierParam = "?app=dslp";
  }
  
  // show_tmp=false is added only when showTmp is off; otherwise the parameter is omitted.
  String tmpValueSuffix =  ImageMain.showTmp ? "" : "&show_tmp=false"; 
  
 //build params
  String query =
   carrierParam +
   "&action=reg" +
   "&u=" + FeatureFlags.getPhotographerId() +
   "&p=" + WebAlbumPreferences.getPw() +
   "&lid=" + (owner.getLab() == null ? "" : owner.getLab().getLabId()) +
   "&m=" + (SystemPreferences.isMacOs ? "1" : "2") +
   "&ver=" + WebUtils.urlEncode(ImageMain.fullVersion) + tmpValueSuffix;

  //Appends params to the registration page url
  
  String url = null;
  
  // When ImageMain.isAlbumBuilder is set, the registration index page opens; otherwise the utils
  // script opens, both on the same host with the same query.
  if (ImageMain.isAlbumBuilder) {
	  url =
	   new StringBuffer("https://www.shutterworks.example/")
	    .append("registration/index.php")
	    .append(query).toString();	  
  }
  else {
	  url =
	   new StringBuffer("https://www.shutterworks.example/")
	    .append("torberel/utils/rd.php")
	    .append(query).toString();	  
  }

  BrowserLauncher.openUrl(url);
 
  registrationDialog.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
 }

 /*
  * 
  *  Displays a connection error. 
  *
  */
 private void showConnectionError(String tableMessage) {
  final String errorMessage =
   "<html>There was a problem connecting to the ShutterWorks <p>" +
   "server. Please wait a few seconds and try again. If" +
   "<p>" +
   "this problem persists please report the follow error <p>" +
   "to ShutterWorks:" +
   "<p>" +
   "<p>" +
   tableMessage;

  // The error is parented to the current registration dialog and carries the exception text below
  // the fixed message.
  SwingUtils.showMessageLater(
   registrationDialog,
   errorMessage,
   "Connection Error",
   JOptionPane.ERROR_MESSAGE
  );
 }

 /*
  *
  *  Returns false if the user cancelled while not connected to the internet
  *
  */
 public boolean waitForInternet(JDialog parentDialog) {
  boolean connected = MonthNames.canConnect("http://www.shutterworks.example");
  boolean result = true;
  // Loops only while the server is unreachable and the parent dialog is visible, so a reachable
  // server returns true with no prompt, and a parent hidden by other code also ends the loop with
  // true.
  while (connected == false && parentDialog.isVisible()) { //check until cancel chosen

   //instructions
   String information =
    "<html>Please make sure you are connected to the Internet and then<p>press \"OK\".<p>" +
    "<p>" +
    "If you feel that you have received this message in error please <p>" +
    "check to see if your firewall is blocking the connection, then <p>" +
    "restart the program.<p>" +
    "<p>" +
    "<b>Firewall Tips:</b> " +
    "If you have a firewall or anti-virus software such <p>as McAfee, Norton, " +
    "or Zone Alarm you should try completely <p>turning off your firewall to " +
    "see if you can stop this message <p>from appearing.<p>" +
    "<p>" +
    "If you are running Windows XP, you should try disabling the XP  <p>" +
    "firewall by going to Control Panel -> Network Connections -> <p>" +
    "Properties -> Advanced, then uncheck the firewall button.";


   //options
   String[] internetOptions = new String[]{"Cancel", "OK"};

   //show dialog
   int answer =
    JOptionPane.showOptionDialog(
     parentDialog, //parent
     information, //description
     "Unable to Connect to the Internet", //title
     JOptionPane.YES_NO_OPTION,
     JOptionPane.WARNING_MESSAGE,
     null, //no custom icon
     internetOptions, //options
     internetOptions[1] //initial
    );

   // Index 0 is Cancel, the first option; closing the prompt returns CLOSED_OPTION, -1, which
   // takes the else branch and tests again.
   if (answer == 0) {//cancelled
    result = false;
    // Setting connected ends the loop even though no connection was made; result carries the
    // cancel.
    connected = true;//stops loop
    // Hiding the parent makes it non-visible, and runRegistrationFlow disposes it after this
    // returns false.
    parentDialog.setVisible(false);
   }
   else {//ok, re-test
    connected = MonthNames.canConnect("http://www.shutterworks.example");
   }
  }
  return result;
 }

 /*
  *
  *  Handles the action performed.
  *
  */
 public void actionPerformed(ActionEvent e) {
  String actionString = e.getActionCommand();
  if (actionString == null) {
   return;
  }
  else if (actionString.equals("cancel")) {
   closeDialog();
  }
  else if (actionString.equals("registeradditionalcomponents")) {
   // The first screen is disposed before the pay screen replaces it in registrationDialog.
   registrationDialog.dispose();
   showPayOptions();
  }
  else if (actionString.equals("registeronline")) {
   openRegistrationPage(false);
  }
  else if (actionString.equals("updatethiscomputer")) {
   refreshRegistration();
  }
 }

 /*
  * 
  *  Refreshes the current registration and shows message dialog.  
  *
  */
 private void refreshRegistration() {
  MessageDialog waitDialog = showWaitDialog();

  String id = FeatureFlags.getPhotographerId();
  ArrayList activatedProducts = null;
  boolean validResult = true;
  
  try {
	 // Asks the server for the components registered to the stored photographer id.
	 activatedProducts = WebAlbumApi.getRegisteredComponents(id);
  }
  catch (IOException ioe) {
	  ioe.printStackTrace();
	  waitDialog.dispose();
	  // On a connection error the user sees the exception text and the registration dialog stays
	  // open for another try.
	  showConnectionError(ioe.toString());
	  validResult = false;
  }

  if (validResult == false) {
   waitDialog.dispose();
   return;
  }

  waitDialog.dispose();
  // The fetched list updates the product flags first, so the four checks below read the new state.
  FeatureFlags.applyActivationList(activatedProducts);

  boolean compositeDesigner = FeatureFlags.isProduct15Registered();
  boolean albumBuilder = FeatureFlags.isProduct14Registered();
  boolean productionStudio = FeatureFlags.isProduct9Registered();
  boolean projectionTool = FeatureFlags.isProduct13Registered();

  boolean active = true;
  // Active is false only when none of the four products is registered.
  if (
   productionStudio == false &&
   projectionTool == false &&
   compositeDesigner == false &&
   albumBuilder == false) {//no product is active

   active = false;
  }

  String information = null;

  //use active status to show information
  if (active == true) {
   information =
    "<html>Your account has the following products registered:<br><br>";
   information += "<b>";
   if (productionStudio == true) {
    information += "&nbsp;&nbsp;&nbsp;&nbsp;- Production Studio<br>";
   }

   if (projectionTool == true) {
    information += "&nbsp;&nbsp;&nbsp;&nbsp;- Projection Tool<br>";
   }

   if (compositeDesigner == true) {
    information += "&nbsp;&nbsp;&nbsp;&nbsp;- Composite Designer<br>";
   }

   if (albumBuilder == true) {
    information += "&nbsp;&nbsp;&nbsp;&nbsp;- Album Builder<br>";
   }
   information += "</b>";

   //add restart message
   if (projectionTool && ImageMain.isAlbumBuilder && ImageMain.isThirdEdition == false) {
    information += "<br>In order for these changes to take effect, you will need<br>to restart the program";
   }
  }
  else {//not active
   information =
    "<html>Your registration shows that you have not <br>purchased any pay components.";
  }

  //show results
  JOptionPane.showMessageDialog(
   registrationDialog,
   information,
   "Registration Updated",
   JOptionPane.INFORMATION_MESSAGE
  );

  // With no active product the dialog stays open so the user can still pay; otherwise the screen
  // is closed.
  if (active == true) {
   registrationDialog.dispose();
  }
 }

 /*
  * 
  *  Closes the dialog when its window is closed.
  *
  */
 public void windowClosing(WindowEvent e) {
  // Closing the window takes the same path as the Close button.
  closeDialog();
 }

 public void windowIconified(WindowEvent e) {}
 public void windowDeiconified(WindowEvent e) {}
 public void windowOpened(WindowEvent e) {}
 public void windowDeactivated(WindowEvent e) {}
 public void windowActivated(WindowEvent e) {}
 public void windowClosed(WindowEvent e) {}

 /**
  * Runs the flow on whatever thread calls it; the constructors call it from their new thread.
  */
 static void launchFlow(RegistrationDialog dialogToLaunch) {
   dialogToLaunch.runRegistrationFlow();
 } 
}
