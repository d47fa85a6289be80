/*
 * Modal credit-card dialog with three modes chosen by the constructor: key setup, password entry,
 * and display of an order's billing details. Setup shows an intro panel, swaps to a password panel
 * on "showkeysetup", verifies the password with the server and generates a key pair from it;
 * password entry only records what was typed. Button and Enter events route through
 * actionPerformed into handleActionPerformed, and closing a setup or entry window goes through
 * windowClosing to cancelDialog. Because each dialog is modal, the constructor returns only after
 * it closes, and callers then read isPasswordAccepted and getPassword.
 */
package com.torberel.client.webalbum;

import com.torberel.client.FeatureFlags;
import com.torberel.client.webalbum.browser.BrowserHtmlEditorKit;
import com.torberel.ui.MessageDialog;
import com.torberel.utils.KeyEncryptionUtils;
import com.torberel.utils.ResourceLoader;
import com.torberel.utils.PasswordEncoder;
import com.torberel.utils.account.PhotographerRegistrationWizard;
import com.torberel.utils.SwingUtils;
import com.torberel.utils.SystemPreferences;

import java.awt.Component;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.StringTokenizer;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.SwingConstants;

import info.clearthought.layout.TableLayout;

public class CreditCardDialog implements ActionListener, WindowListener {

	private Window parentWindow = null;
	private JDialog dialog = null;
	private JPasswordField passwordField = null;
	/**
	 * Result read by isPasswordAccepted; set by validatePassword once keys are generated or by any
	 * submit on the password-entry panel, and cleared by cancelDialog.
	 */
	private boolean passwordAccepted = false;
	private boolean passwordReset = false;
	/**
	 * Result of the latest generateKeys call; validatePassword checks it right after each call.
	 */
	private boolean keysGenerated = false;
	/**
	 * Editor kit passed to the constructor; its controller's album host supplies the PHP session
	 * id used when the managed password is reset.
	 */
	private BrowserHtmlEditorKit accountSession = null;
	private BrowserHtmlEditorKit defaultSession = null;
	
	/**
	 * Values the constructor accepts as dialogType; any other value builds no dialog at all.
	 */
	public static final String CREATE_KEY_ACTION = "create_key";
	public static final String ASK_PASSWORD_ACTION = "ask_for_password";
	public static final String DISPLAY_BILLING_ACTION = "display_billing_info";
	
	/**
	 * dialogType must be non-null, and parentWindow must be a Frame or a Dialog because each show
	 * method casts it to one of the two. uniqueOrderId and billingInfoPath are used only in
	 * billing mode.
	 */
	public CreditCardDialog(Window parentWindow, String dialogType, String uniqueOrderId, String billingInfoPath, BrowserHtmlEditorKit editorKit) {
		accountSession = editorKit;
		this.parentWindow = parentWindow;
		if (dialogType.equals(CREATE_KEY_ACTION)) {
			showCreateKeyDialog();
		} else if (dialogType.equals(ASK_PASSWORD_ACTION)) {
			showPasswordDialog();
		} else if (dialogType.equals(DISPLAY_BILLING_ACTION)) {
			try {
				showBillingInfo(billingInfoPath, uniqueOrderId);
			} catch(IOException ioe) {
				SwingUtils.showMessageLater((Component) dialog, (Object) ("<html>"+"<font size=4>"+"The billing information for this order could not be found. Please contact the customer directly."), "Error", JOptionPane.WARNING_MESSAGE);
				return;
			}
		}
	}
	
	private void showCreateKeyDialog() {
		if (parentWindow instanceof Frame)
			dialog = new JDialog(((Frame)parentWindow), "Customer Credit Card Setup", true);
		else
			dialog = new JDialog(((Dialog)parentWindow), "Customer Credit Card Setup", true);
		// Closing is routed to windowClosing, which cancels; DO_NOTHING_ON_CLOSE keeps Swing from
		// also hiding the dialog on its own.
		dialog.addWindowListener(this);
		dialog.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
		buildIntroPanel();
		// 440 pixels is the sum of the column widths in the intro and password setup panels.
		dialog.setSize(440, 375);
		dialog.setLocationRelativeTo(parentWindow);
		dialog.setResizable(false);
		dialog.setVisible(true);
	}
	
	private void showPasswordDialog() {
		if (parentWindow instanceof Frame)
			dialog = new JDialog(((Frame)parentWindow), "Enter Password", true);
		else
			dialog = new JDialog(((Dialog)parentWindow), "Enter Password", true);
		dialog.addWindowListener(this);
		dialog.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
		buildDecryptPasswordPanel();
		// The entry panel's columns add up to 420, inside a 440-wide dialog that, unlike setup,
		// can be resized.
		dialog.setSize(440, 315);
		dialog.setLocationRelativeTo(parentWindow);
		dialog.setResizable(true);
		dialog.setVisible(true);
	}
	
	private void showBillingInfo(String billingInfoPath, String uniqueOrderId) throws IOException {
		if (parentWindow instanceof Frame)
			dialog = new JDialog(((Frame)parentWindow), "Billing Information", true);
		else
			dialog = new JDialog(((Dialog)parentWindow), "Billing Information", true);
		dialog.removeWindowListener(this);
		// No window listener is registered for this mode, so closing only disposes the dialog and
		// leaves passwordAccepted untouched.
		dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
		buildBillingPanel(billingInfoPath, uniqueOrderId);
		// pack sizes the dialog from the TableLayout rows, so the CVV2 rows collapsing to zero
		// height make the dialog shorter.
		dialog.pack();
		dialog.setLocationRelativeTo(parentWindow);
		dialog.setResizable(false);
		dialog.setVisible(true);
	}
	
	private void buildIntroPanel() {
		// The first array holds column widths and the second row heights; a constraint reads
		// "col1, row1, col2, row2", so "1, 1, 7, 1" spans columns 1 to 7 of row 1, inside the
		// 10-pixel margin columns.
		double[][] sizes = {{10, 40, 40, 80, 100, 80, 40, 40, 10},
				{10, 40, 30, 35, TableLayout.PREFERRED, TableLayout.FILL, 28, 15}};
		JPanel container = new JPanel(new TableLayout(sizes));
		
		container.add(new JLabel("<html>"+"<font size=6><strong>Credit Card Processing Setup", SwingConstants.CENTER), "1, 1, 7, 1");
		container.add(new JLabel("<html>"+"<font size=4><strong>IMPORTANT: Please Read", SwingConstants.CENTER), "1, 2, 7, 2");
		container.add(new JLabel("<html>"+"<font size=4>For this pricing plan you will be doing the credit card processing for all orders. <p><p>We will capture the credit card and billing information for you. It is your responsibility to download the credit card and billing information and process the order."), "1, 4, 7, 4");
		
		// Equal .5 fractional columns on both sides center the single preferred-width button.
		double sizes2[][] = {{.5, TableLayout.PREFERRED, .5},
				{TableLayout.PREFERRED}};
		JPanel btnPanel = new JPanel(new TableLayout(sizes2));
		JButton nextButton = new JButton("<html>"+"<font size=4>I Understand");
		nextButton.addActionListener(this);
		nextButton.setActionCommand("showkeysetup");
		btnPanel.add(nextButton, "1, 0");
		container.add(btnPanel, "1, 6, 7, 6");
		// Replaces whatever panel is showing; validating at once lays out the new content, since
		// this may run from an action while the dialog is already visible.
		dialog.getContentPane().removeAll();
		dialog.getContentPane().add(container);
		dialog.getContentPane().invalidate();
		dialog.getContentPane().validate();
		dialog.repaint();
	}
	
	private void buildPasswordSetupPanel() throws IOException {
		double[][] sizes = {{10, 40, 40, 80, 100, 80, 40, 40, 10},
				{10, 40, 30, 35, TableLayout.PREFERRED, 30, TableLayout.PREFERRED, TableLayout.FILL, 28, 15}};
		JPanel container = new JPanel(new TableLayout(sizes));
		
		container.add(new JLabel("<html>"+"<font size=6><strong>Credit Card Processing Setup", SwingConstants.CENTER), "1, 1, 7, 1");
		container.add(new JLabel("<html>"+"<font size=4><strong>Password Setup", SwingConstants.CENTER), "1, 2, 7, 2");
		container.add(new JLabel("<html>"+"<font size=4>Please enter your Acme Imaging's account password. <strong>YOU MUST REMEMBER THIS PASSWORD</strong>. You will need this password to download all credit card information we capture online. If you forget it, you will have to call the customer for the credit card information because we cannot recover it for you."), "1, 4, 7, 4");
		container.add(new JLabel("<html>"+"<font size=4>Account Password: ", SwingConstants.RIGHT), "1, 6, 3, 6");
		// A new field replaces any earlier one, and getPassword and validatePassword read
		// whichever field was built last.
		passwordField = new JPasswordField();
		passwordField.setEchoChar('*');
		passwordField.addActionListener(this);
		// Enter in the field and the button share one action command, so both submit the same way.
		passwordField.setActionCommand("submitpasswordforkeygeneration");
		passwordField.grabFocus();
		container.add(passwordField, "4, 6, 6, 6");
		
		double sizes2[][] = {{.5, TableLayout.PREFERRED, .5},
				{TableLayout.PREFERRED}};
		JPanel btnPanel = new JPanel(new TableLayout(sizes2));
		JButton nextButton = new JButton("<html>"+"<font size=4>Submit Password");
		nextButton.addActionListener(this);
		nextButton.setActionCommand("submitpasswordforkeygeneration");
		btnPanel.add(nextButton, "1, 0");
		container.add(btnPanel, "1, 8, 7, 8");
		dialog.getContentPane().removeAll();
		dialog.getContentPane().add(container);
		dialog.getContentPane().invalidate();
		dialog.getContentPane().validate();
		dialog.repaint();
	}
	
	private void buildDecryptPasswordPanel() {
		double[][] sizes = {{10, 70, 80, 100, 80, 70, 10},
				{10, 30, 30, TableLayout.PREFERRED, 30, TableLayout.PREFERRED, 15, 28, 10}};
		JPanel container = new JPanel(new TableLayout(sizes));
		
		container.add(new JLabel("<html>"+"<font size=5><strong>Enter Credit Card Password", SwingConstants.CENTER), "1, 1, 5, 1");
		container.add(new JLabel("<html>"+"<font size=4>Please enter your credit card password below. This password is most likely the password you choose when setting your account, or when you last changed your account password. However, if you have reset your hosting billing options, there is a chance that the credit card password will be an account password that you have used in the past."), "1, 3, 5, 3");
		container.add(new JLabel("<html>"+"<font size=4>Password: ", SwingConstants.RIGHT), "1, 5, 2, 5");
		passwordField = new JPasswordField();
		passwordField.setEchoChar('*');
		passwordField.addActionListener(this);
		// Shares the button's command; handleActionPerformed accepts this submit without any check
		// and leaves the caller to read the text through getPassword.
		passwordField.setActionCommand("passwordsubmittedfordecryption");
		container.add(passwordField, "3, 5, 4, 5");
		
		JButton nextButton = new JButton("<html>"+"<font size=4>Submit");
		nextButton.addActionListener(this);
		nextButton.setActionCommand("passwordsubmittedfordecryption");
		container.add(nextButton, "3, 7");
		dialog.getContentPane().removeAll();
		dialog.getContentPane().add(container);
		dialog.getContentPane().invalidate();
		dialog.getContentPane().validate();
		dialog.repaint();
	}
	
	private void buildBillingPanel(String billingInfoPath, String uniqueOrderId) throws IOException {
		boolean containsCvv = false;
		
		// Trimmed so surrounding whitespace does not end up inside the first or last token.
		billingInfoPath = billingInfoPath.trim();
		// Card number, expiration, card type and an optional CVV2
		StringTokenizer tokenizer = new StringTokenizer(billingInfoPath, "|*|");
		
		// StringTokenizer treats '|' and '*' each as a delimiter and skips runs of them, so
		// "A|*|B|*|C" gives three tokens, and an empty field yields no token at all and shifts the
		// ones after it.
		ArrayList billingInfo = new ArrayList();
		
		while (tokenizer.hasMoreTokens()) {
			billingInfo.add(tokenizer.nextToken());
		}
		
		// Fewer than three tokens means the number, expiration or type is absent; the warning is
		// queued and no content is added.
		if (billingInfo.size() < 3) {
			SwingUtils.showMessageLater((Component) dialog, (Object) ("<html>"+"<font size=4>"+"The billing information for this order could not be found. Please contact the customer directly."), "Error", JOptionPane.WARNING_MESSAGE);
			return;
		}
		
		int spacerSize = 5;
		int nameHeight = 1;
		int buttonHeight = 22;
		
		int tweenHeight1 = 0;
		int tweenHeight2 = 0;
		
		// Only exactly four tokens count as carrying a CVV2; then row 8 becomes a 5-pixel spacer
		// and row 9 a 22-pixel line, while otherwise both rows are 0 pixels high.
		if (billingInfo.size() == 4) {
			containsCvv = true;
			tweenHeight1 = 22;
			tweenHeight2 = spacerSize;
		}
		
		// Rows 3, 5, 7 and 9 hold card type, number, expiration and CVV2; rows 11 to 19 the
		// customer lines with 1-pixel gaps; rows 21 to 25 the shipping lines. The columns add up
		// to 400 pixels.
		double[][] sizes = 
			{{10, 130, 250, 10},
			{10, 30, 30, buttonHeight, spacerSize, buttonHeight, spacerSize, buttonHeight, tweenHeight2, tweenHeight1, 10, 18, nameHeight, 18, nameHeight, 18, nameHeight, 18, nameHeight, 18, 10, 18, nameHeight, 18, nameHeight, 18, nameHeight, 18, 10}};
		JPanel container = new JPanel(new TableLayout(sizes));
		
		container.add(new JLabel("<html>"+"<font size=5><strong>Billing Information", SwingConstants.CENTER), "1, 1, 2, 1");
		
		container.add(new JLabel("<html>"+"<font size=4><strong>Card Type: ", SwingConstants.RIGHT), "1, 3");
		// Token order is number, expiration, type, CVV2, so index 2 is the one shown as the card
		// type.
		container.add(new JLabel("<html>"+"<font size=4>"+billingInfo.get(2), SwingConstants.LEFT), "2, 3");
		container.add(new JLabel("<html>"+"<font size=4><strong>Card Number: ", SwingConstants.RIGHT), "1, 5");
		container.add(new JLabel("<html>"+"<font size=4>"+billingInfo.get(0), SwingConstants.LEFT), "2, 5");
		container.add(new JLabel("<html>"+"<font size=4><strong>Expiration: ", SwingConstants.RIGHT), "1, 7");
		container.add(new JLabel("<html>"+"<font size=4>"+billingInfo.get(1), SwingConstants.LEFT), "2, 7");
		if (containsCvv) {
			container.add(new JLabel("<html>"+"<font size=4><strong>CVV2: ", SwingConstants.RIGHT), "1, 9");
			container.add(new JLabel("<html>"+"<font size=4>"+billingInfo.get(3), SwingConstants.LEFT), "2, 9");
		}
		
		// The list is read by position through extractValue: entries 0 to 7 fill the customer
		// block and 8 to 13 the shipping block, so at least 14 entries are needed.
		ArrayList addressInfo = WebAlbumApi.getOrderShippingBillingInfo(uniqueOrderId);
		
		container.add(new JLabel("<html>"+"<font size=4><strong>Customer Info: ", SwingConstants.RIGHT), "1, 11");
		container.add(new JLabel("<html>"+"<font size=4>"+extractValue((String)addressInfo.get(0))+" "+extractValue((String)addressInfo.get(1)), SwingConstants.LEFT), "2, 11");
		container.add(new JLabel("<html>"+"<font size=4>"+extractValue((String)addressInfo.get(2)), SwingConstants.LEFT), "2, 13");
		// Entries 3, 4 and 5 are joined on one line as "a, b c".
		container.add(new JLabel("<html>"+"<font size=4>"+extractValue((String)addressInfo.get(3))+", "+extractValue((String)addressInfo.get(4))+" "+extractValue((String)addressInfo.get(5)), SwingConstants.LEFT), "2, 15");
		container.add(new JLabel("<html>"+"<font size=4>"+extractValue((String)addressInfo.get(6)), SwingConstants.LEFT), "2, 17");
		container.add(new JLabel("<html>"+"<font size=4>"+extractValue((String)addressInfo.get(7)), SwingConstants.LEFT), "2, 19");
		
		// The shipping block is added only when entries 0, 1 and 2 each differ from 8, 9 and 10;
		// if any one pair matches, rows 21 to 25 stay empty.
		if (!extractValue((String)addressInfo.get(0)).equals(extractValue((String)addressInfo.get(8))) &&
				!extractValue((String)addressInfo.get(1)).equals(extractValue((String)addressInfo.get(9))) &&
				!extractValue((String)addressInfo.get(2)).equals(extractValue((String)addressInfo.get(10)))) {
			container.add(new JLabel("<html>"+"<font size=4><strong>Shipping Info: ", SwingConstants.RIGHT), "1, 21");
			container.add(new JLabel("<html>"+"<font size=4>"+extractValue((String)addressInfo.get(8))+" "+extractValue((String)addressInfo.get(9)), SwingConstants.LEFT), "2, 21");
			container.add(new JLabel("<html>"+"<font size=4>"+extractValue((String)addressInfo.get(10)), SwingConstants.LEFT), "2, 23");
			container.add(new JLabel("<html>"+"<font size=4>"+extractValue((String)addressInfo.get(11))+", "+extractValue((String)addressInfo.get(12))+" "+extractValue((String)addressInfo.get(13)), SwingConstants.LEFT), "2, 25");
		}
		
		dialog.getContentPane().removeAll();
		dialog.getContentPane().add(container);
		dialog.getContentPane().invalidate();
		dialog.getContentPane().validate();
		dialog.repaint();
	}
	
	public String getPassword() {
		// Returns null until a password panel has been built, as in billing mode; the field stays
		// referenced after the dialog is disposed, so this still works once the constructor
		// returns. The text comes back untrimmed.
		if (passwordField == null) {
			return null;
		}
		return passwordField.getText();
	}
	
	/**
	 * Downloads the card files into the system preferences directory.
	 * 
	 * @param cardFiles The string containing the files separated by the delimiter
	 * @throws Exception in download error
	 */
	private void downloadCardFiles(String cardFiles) throws Exception {
		// Names are split on the same '|' and '*' delimiter set as the billing string.
		StringTokenizer tokenizer = new StringTokenizer(cardFiles, "|*|");
		// Canonical base, so the prefix test in isInsideDirectory compares resolved paths on both
		// sides.
		File baseDir = new File(SystemPreferences.systemPreferencesDir, ".").getCanonicalFile();
		while (tokenizer.hasMoreTokens()) {
			String nextToken = tokenizer.nextToken();
			File cardFile = new File(SystemPreferences.systemPreferencesDir, nextToken);
			// A name such as "../x" resolves outside the preferences directory and is skipped
			// without any download.
			if (!isInsideDirectory(baseDir, cardFile)) {
				System.out.println("Could not download Credit Card Number!!!");
				continue;
			}
			// A false result from getFileData is printed to the console, and the loop goes on with
			// the next name.
			if (WebAlbumApi.getFileData(FeatureFlags.getPhotographerId(), cardFile)) {
				KeyEncryptionUtils encryptUtils = new KeyEncryptionUtils();
			} else {
				System.out.println("Could not download Credit Card Number!!!");
			}
		}
	}
	
	private boolean isInsideDirectory(File baseDir, File file) throws IOException {
		// The trailing separator keeps sibling directories from matching: "/prefs" becomes
		// "/prefs/", so "/prefs2/card" is rejected while "/prefs/card" passes.
		String basePath = baseDir.getPath();
		if (!basePath.endsWith(File.separator)) {
			basePath = basePath + File.separator;
		}
		return file.getCanonicalPath().startsWith(basePath);
	}
	
	private void cancelDialog() {
		// Clears the result before disposing, so a dialog closed from the title bar reads as not
		// accepted.
		passwordAccepted = false;
		closeDialog();
	}
	
	private void validatePassword() {
		MessageDialog messageDialog = showWaitDialog();
		// Painting the wait dialog directly draws it immediately, before the blocking server calls
		// below run on this same thread.
		messageDialog.paint(messageDialog.getGraphics());
		messageDialog.paint(messageDialog.getGraphics());
		String userId = WebAlbumPreferences.getUid();
		String passwd = passwordField.getText().trim();
		// A blank or whitespace-only entry is refused before any server call.
		if ("".equals(passwd)) {
			SwingUtils.showMessageLater((Component) dialog, (Object) ("<html>Please enter your "+"Acme Imaging"+"'s account password."), "Enter Password", JOptionPane.WARNING_MESSAGE);
			messageDialog.dispose();
			return;
		}
		String encryptedPasswd = PasswordEncoder.encode(passwd.getBytes());
		String photographerId = FeatureFlags.getPhotographerId();
		// A stored photographer id is used when present; otherwise the id is looked up from the
		// saved uid.
		if (photographerId == null || "".equals(photographerId)) {
			try {
				photographerId = WebAlbumApi.getUserId(userId);
			} catch (IOException e) {
				e.printStackTrace();
				showConnectionError(e.toString());
				messageDialog.dispose();
				return;
			}
		}
		// Reached when the lookup returns no photographer for that uid.
		if (photographerId == null) {
			SwingUtils.showMessageLater((Component) parentWindow, (Object) "<html>The username you specified does not <p>exist. Please try again.", "Incorrect Username", JOptionPane.WARNING_MESSAGE);
			messageDialog.dispose();
			return;
		}
		boolean valid = false;
		try {
			valid = checkPassword(photographerId, encryptedPasswd);
		} catch (IOException e) {
			e.printStackTrace();
			showConnectionError(e.toString());
			messageDialog.dispose();
			return;
		}
		// Only a verified password reaches key generation, and the dialog closes only if keys were
		// generated; on failure generateKeys has already queued its error and the dialog stays
		// open for another try.
		if (valid)	{
			generateKeys();
			if (!keysGenerated) {
				messageDialog.dispose();
				return;
			}
			passwordAccepted = true;
			messageDialog.dispose();
			closeDialog();
		}	else {
			String text = "<html>Incorrect password. Please try again.<p><p>If you have forgotten your password use <p>the Send New Password button to have a new <p>password emailed to you.";
			String[] options = { "Send New Password", "Try Again" };
			int n = JOptionPane.showOptionDialog(dialog, text, "Incorrect Password", JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE, null, options, options[1]);
			// Option 0, "Send New Password", is the YES_OPTION; "Try Again" or closing the prompt
			// only removes the wait dialog and leaves this one open.
			if (n == JOptionPane.YES_OPTION) {
				handlePasswordReset(userId);
				PhotographerRegistrationWizard prw = new PhotographerRegistrationWizard(dialog, dialog.getBounds(), "partial_process_change_password");
				prw.getSetupController().start();
				if (!prw.isCancelled()) {
					messageDialog.dispose();
					return;
				}
				passwordField.setText(prw.getContinueButtonText());
				generateKeys();
				if (!keysGenerated) {
					messageDialog.dispose();
					return;
				}
				try {
					// Uses the session of the editor kit passed to the constructor when there is
					// one.
					if (accountSession != null) {
						WebAlbumApi.resetManagedPassword(accountSession.getController().getAlbumHost().getPhpSessionId());
					} else {
						WebAlbumApi.resetManagedPassword(defaultSession.getController().getAlbumHost().getPhpSessionId());
					}
				} catch (IOException e) {
					e.printStackTrace();
					showConnectionError(e.toString());
					messageDialog.dispose();
					return;
				}
				passwordAccepted = true;
				messageDialog.dispose();
				closeDialog();
			} else {
				messageDialog.dispose();
			}
		}
	}
	
	private void showConnectionError(String error) {
	    // The raw error text is appended after the fixed message so it can be reported as shown.
	    String text = "<html>There was a problem connecting to the "+"Acme Imaging"+" <p>server. Please wait a few seconds and try again. If<p>this problem persists please report the follow error <p>to "+"Acme Imaging"+":<p><p>"+error;
	    SwingUtils.showMessageLater((Component) dialog, (Object) text, "Connection Error", JOptionPane.ERROR_MESSAGE);
	}
	
	private void handlePasswordReset(String userId) {
		try {
			// Index 0 of the response is a status; index 1 holds the email address on "success" or
			// the error text otherwise. passwordReset is set only on success, and failures are
			// shown rather than thrown.
			ArrayList response = WebAlbumApi.resetAccountPassword(userId);
			if ("success".equals(response.get(0))) {
				String text = "<html>Your password has been reset and emailed to: <p><p>"+response.get(1);
				JOptionPane.showMessageDialog(parentWindow, text, "Password Reset", JOptionPane.INFORMATION_MESSAGE);
				passwordReset = true;
			} else {
				showConnectionError((String)response.get(1));
			}
		} catch (IOException e) {
			e.printStackTrace();
			showConnectionError(e.toString());
		}
    }
	
	/**
	 * Checks to see if the password was valid.
	 * 
	 * @param photographerId The photographer id of the photographer logging in
	 * @param encryptedPassword The encrypted password supplied
	 * @return True if the password matches the account. False otherwise
	 * @throws IOException in network error.
	 */
	private boolean checkPassword(String photographerId, String encryptedPassword) throws IOException {
		return WebAlbumApi.verifyLogin(photographerId, encryptedPassword);
	}
	
	/**
	 * Returns true if the password was accepted; false otherwise.
	 * 
	 * @return True if the password was accepted; false otherwise.
	 */
	public boolean isPasswordAccepted() {
		return passwordAccepted;
	}
	
	/**
	 * Closes the dialog box.
	 */
	private void closeDialog() {
		dialog.dispose();
	}
	
	private void generateKeys() {
		// Reset first, so a success from an earlier call cannot be mistaken for this one.
		keysGenerated = false;
		try {
			KeyEncryptionUtils encryptUtils = new KeyEncryptionUtils();
			try {
				// The key pair is derived from the field's current text; any exception leaves
				// keysGenerated false and is shown as an encryption error.
				KeyEncryptionUtils.createKeyPair(passwordField.getText(), null);
				keysGenerated = true;
			} catch(Exception e) {
				e.printStackTrace();
				String text = "<html>There was a problem processing your password. <p>Please report the following error to "+"Acme Imaging"+":<p><p>"+e;
				SwingUtils.showMessageLater((Component) dialog, (Object) text, "Encryption Error", JOptionPane.ERROR_MESSAGE);
				return;
			}
		} catch(NoClassDefFoundError ncdfe) {
			ncdfe.printStackTrace();
			String text = "<html>There is a program file missing that is necessary <p>for setting up your account. Please report the <p>following error to "+"Acme Imaging"+":<p><p>"+ncdfe;
			SwingUtils.showMessageLater((Component) dialog, (Object) text, "Missing File Error", JOptionPane.ERROR_MESSAGE);
			return;
		}
	}
	
	private String extractValue(String paramLine) {
		// Returns the text after the first '=': "zip=12345" gives "12345" and "a=b=c" gives "b=c";
		// without any '=' it returns null.
		int loc = paramLine.indexOf("=");
		if (loc == -1) {
			return null;
		}
		return paramLine.substring(loc+1);
	}
	
	private MessageDialog showWaitDialog() {
		MessageDialog messageDialog = new MessageDialog(dialog, "Please Wait..", "Validating password...", ResourceLoader.loadImageIcon("hourglass.gif"), false);
		// Centers the wait dialog over this dialog before showing it.
		messageDialog.setLocation(SwingUtils.getLocationRelativeTo(messageDialog, dialog));
		messageDialog.setVisible(true);
		return messageDialog;
	}

	// ActionListener
	public void actionPerformed(ActionEvent ae) {
		boolean tryAgain = false;
		// Repeats the handler until it completes or the user stops: option 0 "Cancel" is the
		// YES_OPTION and ends the loop, while "Try Again" or closing the prompt runs the same
		// action again.
		while (!tryAgain) {
			try {
				handleActionPerformed(ae);
				tryAgain = true;
			} catch(Exception e) {
				String text = "<html>There was a problem connecting to the "+"Acme Imaging"+" server <p><p>"+e.toString()+"<p><p>"+"Do you want to try again?";
				String[] options = { "Cancel", "Try Again" };
				int n = JOptionPane.showOptionDialog(dialog, text, "Trouble Connecting", JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE, null, options, options[1]);
				if (n == JOptionPane.YES_OPTION) {
					tryAgain = true;
					dialog.repaint();
				}
			}
		}
	}
	private void handleActionPerformed(ActionEvent ae) throws Exception {
		final String actionCommand = ae.getActionCommand();
		// Events that carry no command are ignored.
		if (actionCommand == null) {
			return;
		}
		if (actionCommand.equals("submitpasswordforkeygeneration")) {
			validatePassword();
		} else if (actionCommand.equals("showkeysetup")) {
			buildPasswordSetupPanel();
		} else if (actionCommand.equals("passwordsubmittedfordecryption")) {
			passwordAccepted = true;
			closeDialog();
		}
		
	}

	// WindowListener
	public void windowClosing(WindowEvent event) {
		// Reached only from the setup and password-entry dialogs, which register this listener;
		// closing there counts as a cancel.
		cancelDialog();
	}
	public void windowIconified(WindowEvent e) { }
	public void windowDeiconified(WindowEvent e) { }
	public void windowOpened(WindowEvent e) { }
	public void windowDeactivated(WindowEvent e) { }
	public void windowActivated(WindowEvent e) { }
	public void windowClosed(WindowEvent e) { }

}
