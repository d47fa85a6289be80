/*
 * Runs the existing-user login and the password change or reset against the remote web album
 * service, reading input from a LoginPanel and recording it in the given AccountData. Each remote
 * call that throws IOException is reported through loginPanel.showConnectionError and ends the
 * operation. A successful login or password change saves the credentials to WebAlbumPreferences.
 * It then fires existing_user_login or change_user_password with new value operation_continue to
 * the listener given at construction; cancelLogin fires operation_cancelled instead.
 */
package com.torberel.utils.account;

import com.torberel.client.FeatureFlags;
import com.torberel.client.ImageMain;
import com.torberel.client.webalbum.WebAlbumApi;
import com.torberel.client.webalbum.WebAlbumPreferences;
import com.torberel.utils.KeyEncryptionUtils;
import com.torberel.utils.PasswordEncoder;
import com.torberel.utils.SwingUtils;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.IOException;
import java.util.ArrayList;

import javax.swing.JOptionPane;

public class LoginHandler {
	PropertyChangeListener listener = null;
	/**
	 * Registered only for the two property names below; since old and new values always differ,
	 * PropertyChangeSupport never suppresses these events.
	 */
	PropertyChangeSupport changeSupport = null;
	
	private AccountData accountData = null;
	/**
	 * Result of the last key pair creation in changePassword; false until one runs.
	 */
	private boolean passwordChanged = false;
	
	public LoginHandler(PropertyChangeListener listener, AccountData accountData) {
		this.listener = listener;
		this.accountData = accountData;
				
		changeSupport = new PropertyChangeSupport(this);
		changeSupport.addPropertyChangeListener("existing_user_login", this.listener);
		changeSupport.addPropertyChangeListener("change_user_password", this.listener);
	}

	/**
	 * Checks the credentials in two server calls: getUserId maps the username to a photographer
	 * id, then the encoded password is verified for that id.
	 */
	protected void login(LoginPanel loginPanel) {
		String uid = loginPanel.usernameField.getText().trim();
		String password = loginPanel.passwordField.getText().trim();
		
		// keep the entered values in the account data
		accountData.putAttribute(AccountData.loginEmailAddress, uid);
		// Stored before the empty check, so the trimmed values are kept even when the login is
		// refused.
		accountData.putAttribute(AccountData.loginEmailPassword, password);
		
		if ("".equals(uid) || "".equals(password)) {
			SwingUtils.showMessageLater(loginPanel.owner,
					"<html>Please enter a username (your email address) " +
					"<p>and your Photoforge account password.",
					"Enter Account Info", JOptionPane.WARNING_MESSAGE);
			return;
		}

		// encode the password
		String enc_password = PasswordEncoder.encode(password.getBytes());
	
		// check the uid/password
		String photographerId = null;
		ArrayList componentList;
		boolean verified;
		
		try {
			photographerId = WebAlbumApi.getUserId(uid);
		} catch (IOException e) {
			e.printStackTrace();
			loginPanel.showConnectionError(null, e.toString());
			return;
		}
		
		// A null id means the server knows no such username, so the password is never checked.
		if (photographerId == null) {
			SwingUtils.showMessageLater(loginPanel.owner,
					"<html>The username you specified does not <p>exist. " +
					"Please try again.", 
					"Incorrect Username", JOptionPane.WARNING_MESSAGE);
			return;
		}
		
		componentList = null;
		verified = false;

		try {
			// Registered components are fetched only after a successful check; a failed check
			// leaves componentList null and leads to the incorrect-password dialog.
			verified = this.verifyLoginCheck(photographerId, enc_password);
			if (verified) 
				componentList = WebAlbumApi.getRegisteredComponents(photographerId);
		} catch (IOException e) {
			e.printStackTrace();
			loginPanel.showConnectionError(null, e.toString());
			return;
		}

		// Preferences, feature flags, the account's photographer id and the menu bar are all
		// updated before the event fires, so the listener sees the logged-in state.
		if (verified) {
			WebAlbumPreferences.setUid(uid);
			WebAlbumPreferences.setPw(enc_password);
			WebAlbumPreferences.setRememberLogin(true);
			WebAlbumPreferences.save();

			FeatureFlags.setPhotographerId(photographerId);
			accountData.putAttribute(AccountData.photographerId, photographerId);
			
			FeatureFlags.applyActivationList(componentList);
			
			// refresh the menu bar
			ImageMain.instance.refreshMenuBar();			
			
			changeSupport.firePropertyChange("existing_user_login", "operation_status_none", "operation_continue");
			
		} else {
			String message =
				"<html>Incorrect password. Please try again.<p><p>" +
				"If you have forgotten your password use <p>" +
				"the Send New Password button to have a new <p>" +
				"password emailed to you.";

			String[] selectionValues = {"Send New Password", "Try Again"};

			int choice = JOptionPane.showOptionDialog(
					loginPanel.owner, message, "Incorrect Password",
					JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE,
					null, selectionValues, selectionValues[1]);

			// Index 0 is Send New Password; Try Again, the default, or closing the dialog just
			// returns and leaves the panel for another attempt.
			if (choice == 0) {
				// ask for confirmation before a new password is requested
				if (this.shouldSendNewPassword(loginPanel))
					loginPanel.showResetPasswordDialog();
			}			
		}
	}
	
	/**
	 * Returns true when a new password may be requested. If checkResetKeys reports true for the
	 * current photographer id, the user is warned first and answer 0 from
	 * showChangePasswordWarning means stop; a connection error also returns false.
	 */
	protected boolean shouldSendNewPassword(LoginPanel loginPanel) {
		boolean billingExists = false;
			
		try {
			billingExists = WebAlbumApi.checkResetKeys(FeatureFlags.getPhotographerId());
		} catch (IOException e) {
			e.printStackTrace();
			loginPanel.showConnectionError(null, e.toString());
			return false;
		}
		
		if (billingExists) {				
			if (loginPanel.showChangePasswordWarning() == 0)
				return false;
			else
				return true;
		} else
			return true;
	}
	
	/**
	 * Saves uid as the remembered username, then asks the server to reset that account's password.
	 * The result list holds success as its first entry, or else an error text at index 1 that is
	 * shown; the uid stays saved even when the reset fails.
	 */
	protected boolean verifyLogin(LoginPanel loginPanel, String uid) {
		try {
			WebAlbumPreferences.setUid(uid);
			WebAlbumPreferences.setRememberLogin(true);
			WebAlbumPreferences.save();
		
			ArrayList results = WebAlbumApi.resetAccountPassword(uid);
				
			if ("success".equals(results.get(0)))
				return true;
			else {
				loginPanel.showConnectionError(null, (String) results.get(1));
			}
		} catch (IOException e) {
			e.printStackTrace();
			loginPanel.showConnectionError(null, e.toString());
		}
		
		return false;
	}
	
	private boolean verifyLoginCheck(String photographerId, String enc_password) throws IOException {
		return WebAlbumApi.verifyLogin(photographerId, enc_password);
	}
	
	/**
	 * Checks the old password, then the new one, then records the change on the server. In change
	 * mode the username comes from the server for the current photographer id; otherwise it is the
	 * text typed in the reset username field.
	 */
	protected void changePassword(LoginPanel loginPanel) {
		accountData.putAttribute(AccountData.changePwCurrentPassword, loginPanel.currentPasswordField.getText());
		accountData.putAttribute(AccountData.changePwNewPassword1, loginPanel.newPasswordField.getText());
		accountData.putAttribute(AccountData.changePwNewPassword2, loginPanel.retypePasswordField.getText());
		
		// the check we need to make is:
		// 1. is the old password entered actually correct
		// 2. is the new password and confirmation equal

		String uid = null;

		if (loginPanel.changeMode) {
			try {
				uid = WebAlbumApi.getUserName(FeatureFlags.getPhotographerId());
			} catch (IOException e) {
				e.printStackTrace();
				loginPanel.showConnectionError(null, e.toString());
				return;
			}
		} else
			uid = loginPanel.resetUsernameField.getText();

		accountData.putAttribute(AccountData.forgotPasswordUsername, uid);
		// Encoded from the field text as typed, with no trimming.
		String enc_old_password = PasswordEncoder.encode(loginPanel.currentPasswordField.getText().getBytes());

		String photographerId = null;
		boolean isLoggedIn = true;
		
		try {
			photographerId = WebAlbumApi.getUserId(uid);
		} catch (IOException e) {
			e.printStackTrace();
			loginPanel.showConnectionError(null, e.toString());
			return;
		}

		try {
			isLoggedIn = this.verifyLoginCheck(photographerId, enc_old_password);
		} catch (IOException e) {
			e.printStackTrace();
			loginPanel.showConnectionError(null, e.toString());
			return;
		}
		
		// On a wrong old password, choosing Send New Password and passing the confirmation
		// requests a reset for the username saved in preferences, then the old password field is
		// cleared and focused; Try Again or a refusal returns with the field untouched.
		if (!isLoggedIn) {
			String message =
				"<html>Your old password entry is incorrect. <p><p>" +
				"<p>If you have forgotten your password use <p>" +
				"the Send New Password button to have a new <p>" +
				"password emailed to you.";

			String[] selectionValues = {"Send New Password", "Try Again"};
	
			int choice = JOptionPane.showOptionDialog(
					loginPanel.owner, message, "Incorrect Password",
					JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE,
					null, selectionValues, selectionValues[1]);

			if (choice == 0) {
				if (!this.shouldSendNewPassword(loginPanel))
					return;

				// request a new password for the saved username
				this.verifyLogin(loginPanel, WebAlbumPreferences.getUid());							
			} else
				return;
			
			// clear out the old password field
			if (loginPanel.currentPasswordField != null) {
				loginPanel.currentPasswordField.setText("");
				loginPanel.currentPasswordField.grabFocus();
			}

			return;
		} 
		
		String newPassword1 = loginPanel.newPasswordField.getText().trim();
				
		// The length is taken after trimming, so "  abc  " counts 3 characters and is refused.
		if (newPassword1.toCharArray().length < 6) {
			SwingUtils.showMessageLater(loginPanel.dialog,
					"<html>Your password must be at least 6 characters long.",
					"Must be 6 characters", JOptionPane.WARNING_MESSAGE);			
			return;
		}
		
		String newPassword2 = loginPanel.retypePasswordField.getText();

		// The retyped password is compared untrimmed, so "secret1" against "secret1 " is a
		// mismatch.
		if (!newPassword1.equals(newPassword2)) {
			SwingUtils.showMessageLater(loginPanel.dialog,
					"<html>Your passwords do not match.<p>Please re-enter your passwords",
					"Passwords don't match", JOptionPane.WARNING_MESSAGE);			
			return;
		}
					
		// encode the passwords
		String enc_new_password = PasswordEncoder.encode(loginPanel.newPasswordField.getText().getBytes());
			
		try {	
			boolean didChange = WebAlbumApi.changeOnlinePassword(photographerId, enc_new_password);				

			if (didChange) {
				WebAlbumPreferences.setPw(enc_new_password);
				String prefUid = WebAlbumPreferences.getUid();
				
				// The username is saved only if preferences hold none and the panel's username
				// field exists and is non-empty.
				if ((prefUid == null) || ("".equals(prefUid)))
					if (loginPanel.usernameField != null)
						if (!"".equals(loginPanel.usernameField.getText()))
							WebAlbumPreferences.setUid(loginPanel.usernameField.getText());
				WebAlbumPreferences.setRememberLogin(true);
				WebAlbumPreferences.save();


				// When checkResetKeys is true, a new key pair is made from the new password text
				// and clearTdata is called with the new encoded password; a failure here is
				// reported, yet the dialog still closes and the event still fires.
				if (WebAlbumApi.checkResetKeys(photographerId)) {
	
					KeyEncryptionUtils keyUtils = new KeyEncryptionUtils();
					
					try {
						this.passwordChanged = KeyEncryptionUtils.createKeyPair(loginPanel.newPasswordField.getText(), null);
						WebAlbumApi.clearTdata(photographerId, enc_new_password);
					} catch (Exception e) {
						e.printStackTrace();
						loginPanel.showConnectionError("<html>There was a problem processing your password. <p>" +
								"Please report the following error to Photoforge:<p><p>", e.toString());						
					}					
				}
				
				loginPanel.closeDialog();				
				changeSupport.firePropertyChange("change_user_password", 
						"operation_status_none", "operation_continue");
			} else				
				loginPanel.showConnectionError(null,
					"<html>There was a problem recording your new password on " +
					"<p>the Photoforge server. Please wait a few seconds and " +
					"<p>try again. If this problem persists please report it " +
					"<p>to Photoforge.");
								
		} catch (IOException e) {
			e.printStackTrace();
			loginPanel.showConnectionError(null, e.toString());
		}
	
	}
	
	/**
	 * Reports the last createKeyPair result stored by changePassword.
	 */
	protected boolean isPasswordChanged() {
		return this.passwordChanged;
	}

	/**
	 * Fires the same property as a login but with operation_cancelled, so the listener tells the
	 * two apart by the new value.
	 */
	protected void cancelLogin() {
		changeSupport.firePropertyChange("existing_user_login", 
				"operation_status_none", "operation_cancelled");			
	}
}
