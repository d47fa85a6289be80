/*
 * Drives the login, password-reset and password-change screens, and leaves each decision and
 * server call to a LoginHandler. In normal mode the constructor builds the login form. In change
 * mode it builds nothing itself and, if the handler's shouldSendNewPassword allows it, opens the
 * change-password dialog at once. Buttons, links and Enter in certain fields carry action commands
 * that actionPerformed sends either to the handler or to one of the modal dialogs. The dialogs
 * share the single dialog field, and their input fields are protected so the handler can read what
 * the user typed.
 */
package com.torberel.utils.account;

import com.torberel.client.webalbum.WebAlbumPreferences;
import com.torberel.ui.HyperlinkLabel;
import com.torberel.utils.SwingUtils;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

import info.clearthought.layout.TableLayout;

public class LoginPanel extends JPanel
    implements ActionListener
{
    /**
     * Must be a Frame or a Dialog: the dialog builders cast it to one or the other, and any other
     * Container throws ClassCastException at the cast.
     */
    protected Component owner = null;
    /**
     * Holds only the most recently opened dialog, and closeDialog disposes whichever one that is.
     */
    protected JDialog dialog = null;

    protected JTextField usernameField = null;
    protected JPasswordField passwordField = null;

    /**
     * These are created anew each time the reset or change dialog opens, so they are null until
     * then.
     */
    protected JTextField resetUsernameField = null;

    protected JTextField currentPasswordField = null;
    protected JTextField newPasswordField = null;
    protected JTextField retypePasswordField = null;

    private LoginHandler accountActions = null;
    private AccountData settings = null;

    /**
     * When true, the panel only hosts the change-password dialog and shows no content of its own.
     */
    protected boolean changeMode = false;

    public LoginPanel(Container owner, LoginHandler accountActions,
		      AccountData settings, boolean changeMode)
    {
	this.owner = owner;
	this.accountActions = accountActions;
	this.settings = settings;
	this.changeMode = changeMode;

	initialize();
    }

    private void initialize()
    {
	if (!changeMode)
	{
	    double rows[][] = {{TableLayout.PREFERRED},
	    {10, 30, TableLayout.PREFERRED}};
	    setLayout(new TableLayout(rows));

	    add(new JLabel(
		    "<html><font size=5><strong>Existing User Login", 0), "0,1");
	    add(buildLoginForm(), "0,2");
	}
	else
	{
	    boolean result = accountActions.shouldSendNewPassword(this);
	    if (result)
	    {
		// The dialog is modal, so the constructor does not return until it is closed.
		showChangePasswordDialog(false);
	    }
	}
    }

    /**
     * Prefills the username from the stored preferences. It switches to the LoginEmailAddress
     * attribute whenever ChangePWNewPassword2 is not the empty string, and a null attribute counts
     * as not empty, so it switches then too. A null result shows as an empty field.
     */
    public JPanel buildLoginForm()
    {
	double cols[][] = {{10, TableLayout.PREFERRED,
			    TableLayout.FILL, 10},
			   {10, TableLayout.PREFERRED, 10,
			    22, 6, 22, 6, TableLayout.PREFERRED,
			    3, TableLayout.PREFERRED, 22, TableLayout.PREFERRED}};
	JPanel panel = new JPanel(new TableLayout(cols));

	JLabel noteLabel = new JLabel(
	    "<html><font size=3><strong>Note:</strong> Your username is the original email address<p>" +
	    "used to create your account.", 4);
	panel.add(noteLabel, "1,1,2,1");
	JLabel usernameLabel = new JLabel(
	    "<html><font size=4>Username: ", 4);
	panel.add(usernameLabel, "1,3");
	// use the stored login email address when ChangePWNewPassword2 is not empty
	String uid = WebAlbumPreferences.getUid();
	if (!("".equals(settings.getAttribute("ChangePWNewPassword2"))))
	    uid = settings.getAttribute("LoginEmailAddress");
	usernameField = new JTextField((uid == null) ? "" : uid);
	panel.add(usernameField, "2,3");

	JLabel passwordLabel = new JLabel(
	    "<html><font size=4>Password: ", 4);
	panel.add(passwordLabel, "1,5");
	passwordField = new JPasswordField();
	// Pressing Enter in the password field fires the same "loginuser" command as the Login button.
	passwordField.addActionListener(this);
	passwordField.setActionCommand("loginuser");
	panel.add(passwordField, "2,5");

	HyperlinkLabel forgotUsernameLabel = new HyperlinkLabel(
	    "Forgot your username?", null);
	forgotUsernameLabel.addActionListener(this);
	forgotUsernameLabel.setActionCommand("forgotusernamelinkpressed");
	panel.add(forgotUsernameLabel, "2,7");

	HyperlinkLabel forgotPasswordLabel = new HyperlinkLabel(
	    "Forgot your password?", null);
	forgotPasswordLabel.addActionListener(this);
	forgotPasswordLabel.setActionCommand("forgotpasswordlinkpressed");
	panel.add(forgotPasswordLabel, "2,9");

	double buttonCols[][] = {{.5, TableLayout.PREFERRED, .5},
				 {TableLayout.PREFERRED}};
	JPanel buttonPanel = new JPanel(new TableLayout(buttonCols));
	JButton button = new JButton(
	    "<html><font size=4>Login");
	button.addActionListener(this);
	button.setActionCommand("loginuser");
	buttonPanel.add(button, "1,0");

	panel.add(buttonPanel, "1,11,2,11");

	return panel;
    }

    /**
     * Builds a default message that ends in errorStr, but a non-null extra replaces it with extra
     * followed directly by errorStr. Only Try Again (index 0) keeps the login going. Cancel, or
     * closing the window, which returns CLOSED_OPTION (-1), calls cancelLogin.
     */
    protected void showConnectionError(String extra, String errorStr)
    {
	String errorString = "<html>There was a problem connecting to the Acme Imaging <p>server.";
	errorString += " Please wait a few seconds and try again. If<p>this problem persists please report the follow error <p>";
	errorString += "to Acme Imaging:<p><p>" + errorStr;

	if (extra != null)
	    errorString = extra + errorStr;

	String[] options = {"Try Again", "Cancel and Close Program"};
	int response = JOptionPane.showOptionDialog(this, errorString,
						    "Error", JOptionPane.YES_NO_OPTION,
						    JOptionPane.WARNING_MESSAGE, null, options, options[0]);
	switch (response)
	{
	case 0: // try again
	    break; // do nothing

	default: // cancel or closed
	    accountActions.cancelLogin();
	    break;
	}
    }

    protected void showSupportDialog()
    {
	// GridLayout(0, 1) stacks any number of rows in a single column.
	JPanel panel = new JPanel(new GridLayout(0, 1));
	String labelText = "<html>If you have forgotten your user name, please contact Acme Imaging Technical Support<br>";
	labelText += "using the following link:";
	String text = "<html>Please do NOT create a new account with the same email address, as this may create<br>problems";
	text += " with your storefront.";

	panel.add(new JLabel(labelText));
	panel.add(new HyperlinkLabel(
		      "http://www.acme-imaging.example/website2/support-tickets.php"));
	panel.add(new JLabel(text));

	JOptionPane.showMessageDialog(owner, panel,
				      "Contact Acme Imaging Support", JOptionPane.INFORMATION_MESSAGE, null);
    }

    /**
     * The dialog is modal, so setVisible at the end blocks until it is disposed. Enter in the
     * username field and the button both send "resetpasswordandemail".
     */
    protected void showResetPasswordDialog()
    {
	if (owner instanceof Frame)
	{
	    dialog = new JDialog((Frame) owner, "Reset Your Password", true);
	}
	else
	{
	    dialog = new JDialog((Dialog) owner, "Reset Your Password", true);
	}
	double cols[][] = {{10, 15, TableLayout.FILL, 225, 15, 10},
			   {10, TableLayout.PREFERRED, 10, TableLayout.PREFERRED,
			    10, TableLayout.PREFERRED, 10}};
	dialog.getContentPane().setLayout(new TableLayout(cols));
	dialog.getContentPane().removeAll();

	String labelText = "<html><font size=3>Please re-enter your username below, and click submit.<p>";
	labelText += "Once you have done this, a new password will be<p>";
	labelText += "generated for your account, and you will be notified via<p>";
	labelText += "email. You will then be able to change this new<p>";
	labelText += "password to something else.";

	JLabel label = new JLabel(labelText, 0);
	dialog.getContentPane().add(label, "1,1,4,1");
	JLabel usernameLabel = new JLabel(
	    "<html><font size=3>Username: ", 0);
	dialog.getContentPane().add(usernameLabel, "2,3");
	resetUsernameField = new JTextField();
	resetUsernameField.addActionListener(this);
	resetUsernameField.setActionCommand("resetpasswordandemail");
	dialog.getContentPane().add(resetUsernameField, "3,3");

	double buttonCols[][] = {{.5, TableLayout.PREFERRED, .5},
				 {TableLayout.PREFERRED}};
	JPanel buttonPanel = new JPanel(new TableLayout(buttonCols));

	JButton button = new JButton(
	    "Set Password");
	button.addActionListener(this);
	button.setActionCommand("resetpasswordandemail");
	buttonPanel.add(button, "1,0");
	dialog.getContentPane().add(buttonPanel, "1,5,4,5");
	// Layout runs and pack sizes the dialog before getCenteredPoint reads its size, so the
	// centering uses the final size.
	dialog.getContentPane().invalidate();
	dialog.getContentPane().validate();
	dialog.repaint();
	dialog.pack();

	Point center = SwingUtils.getCenteredPoint(dialog.getSize(), owner.getBounds());
	dialog.setLocation(center);
	dialog.setVisible(true);
    }

    /**
     * Returns the chosen option index: 0 for Cancel, 1 for Continue, or JOptionPane.CLOSED_OPTION
     * (-1) if the window is closed, so only 1 means Continue.
     */
    protected int showChangePasswordWarning()
    {
	String message = "<html>PLEASE NOTE: If you choose to change your password you will NOT <p>";
	message += "be able to download any credit card information for any previous <p>";
	message += "online storefront orders you may have received.<p><p>";
	message += "If there are any unprocessed credit cards you will have to contact<p>";
	message += "the customer to get their billing information.";

	String title = "Change Password Warning";
	String[] options = {"Cancel", "Continue"};
	int response = JOptionPane.showOptionDialog(owner, message, title,
						    JOptionPane.YES_NO_OPTION,
						    JOptionPane.WARNING_MESSAGE, null, options, options[0]);

	return response;
    }

    /**
     * emailed selects the message: it is true after a reset, when the current password is the one
     * just sent by email. The three fields are JPasswordFields held through JTextField references.
     * Enter in the retype field and the button both send "changepasswordsubmitted".
     */
    protected void showChangePasswordDialog(boolean emailed)
    {
	if (owner instanceof Frame)
	{
	    dialog = new JDialog((Frame) owner, "Change Password", true);
	}
	else
	{
	    dialog = new JDialog((Dialog) owner, "Change Password", true);
	}
	double cols[][] = {{10, 15, TableLayout.PREFERRED, 225, 15, 10},
			   {10, TableLayout.PREFERRED, 20,
			    TableLayout.PREFERRED, 20, TableLayout.PREFERRED, 6,
			    TableLayout.PREFERRED, 20, TableLayout.PREFERRED, 10}};
	dialog.getContentPane().setLayout(new TableLayout(cols));
	dialog.getContentPane().removeAll();

	String labelText;
	if (emailed)
	{
	    labelText = "<html><font size=3><strong>Please check your email.</strong> Your new password was sent,<p>";
	    labelText += "and now must be changed. Enter the emailed password for the<p>";
	    labelText += "'Current Password' field, then choose a new password.";
	}
	else
	{
	    labelText = "<html><font size=3>To change your password, please enter your current password<p>";
	    labelText += "below, then choose a new one.";
	}
	JLabel label = new JLabel(labelText, 0);
	dialog.getContentPane().add(label, "1,1,4,1");

	JLabel curPWLabel = new JLabel(
	    "<html><font size=3>Current Password: ", 4);
	dialog.getContentPane().add(curPWLabel, "2,3");
	currentPasswordField = new JPasswordField();
	dialog.getContentPane().add(currentPasswordField, "3,3");
	JLabel newPWLabel = new JLabel(
	    "<html><font size=3>New Password: ", 4);
	dialog.getContentPane().add(newPWLabel, "2,5");
	newPasswordField = new JPasswordField();
	dialog.getContentPane().add(newPasswordField, "3,5");

	JLabel retypeLabel = new JLabel(
	    "<html><font size=3>Re-Type New Password: ", 4);
	dialog.getContentPane().add(retypeLabel, "2,7");
	retypePasswordField = new JPasswordField();
	retypePasswordField.addActionListener(this);
	retypePasswordField.setActionCommand("changepasswordsubmitted");
	dialog.getContentPane().add(retypePasswordField, "3,7");

	double buttonCols[][] = {{.5, TableLayout.PREFERRED, .5},
				 {TableLayout.PREFERRED}};
	JPanel buttonPanel = new JPanel(new TableLayout(buttonCols));
	JButton button = new JButton(
	    "Reset Password");
	button.addActionListener(this);
	button.setActionCommand("changepasswordsubmitted");
	buttonPanel.add(button, "1,0");
	dialog.getContentPane().add(buttonPanel, "1,9,4,9");

	dialog.getContentPane().invalidate();
	dialog.getContentPane().validate();
	dialog.repaint();
	dialog.pack();

	Point center = SwingUtils.getCenteredPoint(dialog.getSize(), owner.getBounds());
	dialog.setLocation(center);
	dialog.setVisible(true);
    }

    /**
     * Disposes only the dialog in the dialog field, and throws NullPointerException if no dialog
     * has been opened yet.
     */
    protected void closeDialog()
    {
	dialog.dispose();
    }

    public void actionPerformed(ActionEvent e)
    {
	String eventCommand = e.getActionCommand();
	if (eventCommand == null)
	{
	    return;
	}

	if (eventCommand.equals("loginuser"))
	{
	    accountActions.login(this);
	}
	else if (eventCommand.equals("forgotusernamelinkpressed"))
	{
	    showSupportDialog();
	}
	else if (eventCommand.equals("forgotpasswordlinkpressed"))
	{
	    // The handler decides first whether a reset may proceed; only then does the reset dialog
	    // open.
	    boolean result = accountActions.shouldSendNewPassword(this);
	    if (result)
	    {
		showResetPasswordDialog();
	    }
	}
	else if (eventCommand.equals("resetpasswordandemail"))
	{
	    // On success the reset dialog is closed before the change dialog opens in emailed mode.
	    // Both use the one dialog field, and the change dialog blocks while it is open, so a later
	    // closeDialog would dispose the wrong dialog.
	    boolean result = accountActions.verifyLogin(this, resetUsernameField.getText());
	    if (result) // successfully verified
	    {
		closeDialog();
		showChangePasswordDialog(true);
	    }
	}
	else if (eventCommand.equals("changepasswordsubmitted"))
	{
	    accountActions.changePassword(this);
	}
    }
}
