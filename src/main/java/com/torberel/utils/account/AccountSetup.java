package com.torberel.utils.account;

import com.torberel.client.ImageMain;
import com.torberel.client.FeatureFlags;
import com.torberel.client.webalbum.WebAlbumApi;
import com.torberel.client.webalbum.WebAlbumPreferences;
import com.torberel.utils.PasswordEncoder;
import com.torberel.utils.SwingUtils;
import com.torberel.utils.SystemPreferences;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.IOException;
import java.util.ArrayList;

import javax.swing.JOptionPane;

public class AccountSetup {

	PropertyChangeListener listener = null;
	PropertyChangeSupport changeSupport = null;
	private AccountData accountData = null;	
	private boolean accountCreated = false;
	
	public AccountSetup(PropertyChangeListener listener, AccountData accountData) {
		this.listener = listener;
		this.accountData = accountData;
		changeSupport = new PropertyChangeSupport(this);
		changeSupport.addPropertyChangeListener("new_account_setup", this.listener);
	}
	
	protected void validateAndSubmit(AccountSetupPanel accountSetupPanel) {
		
		// Transfer the form values to the AccountData object.
		storeFormFields(accountSetupPanel);
		
		// Make sure the user has entered a value into each field.
		if (! "".equals(accountSetupPanel.firstName.getText()) 
				&& ! "".equals(accountSetupPanel.lastName.getText())
				&& ! "".equals(accountSetupPanel.studioName.getText())
				&& ! "".equals(accountSetupPanel.phoneNumber.getText())
				&& ! "".equals(accountSetupPanel.addressLine1.getText())
				&& ! "".equals(accountSetupPanel.city.getText())
				&& ! "".equals(accountSetupPanel.state.getText())
				&& ! "".equals(accountSetupPanel.zipCode.getText())
				&& ! "".equals(accountSetupPanel.emailAddress.getText())
				&& ! "".equals(accountSetupPanel.confirmEmailAddress.getText())
				&& ! "".equals(accountSetupPanel.password.getText())
				&& ! "".equals(accountSetupPanel.confirmPassword.getText())) {

			// Make sure the phone number is valid (at least 10 digits).
			char[] phoneNumerArray = accountSetupPanel.phoneNumber.getText().toCharArray();
			int phoneCharCount = 0;
			for (int i = 0; i < phoneNumerArray.length; i++) {
				if (Character.isDigit(phoneNumerArray[i]))
					phoneCharCount++;
			}
			if (phoneCharCount < 10) {
				SwingUtils.showMessageLater(accountSetupPanel.parent,
						(Object) "<html>Please enter a valid phone number, <p>including your area code.",
						"Enter VALID phone number",
						JOptionPane.WARNING_MESSAGE);
				return;
			}
			
			// Make sure the state field has only two characters.
			if (accountSetupPanel.state.getText().length() != 2) {
				SwingUtils.showMessageLater(accountSetupPanel.parent,
						(Object) ("<html>Your state can only contain two characters. For" +
						"<p>instance, you should enter 'NY' instead of 'New York'."),
						"Invalid State",
						JOptionPane.WARNING_MESSAGE);
				return;
			}
			
			// Make sure the email address is valid.
			String emailAddress = accountSetupPanel.emailAddress.getText();
			if (emailAddress.indexOf("@") == -1 || emailAddress.indexOf(".") == -1) {
				SwingUtils.showMessageLater(accountSetupPanel.parent,
						(Object) "<html>Please enter a valid email address.",
						"Enter valid email address",
						JOptionPane.WARNING_MESSAGE);
				return;
			}
			
			// Make sure the "Email Address" and the "Confirm Email Address" are the same.
			if (!emailAddress.equals(accountSetupPanel.confirmEmailAddress.getText())) {
				SwingUtils.showMessageLater(accountSetupPanel.parent,
						(Object) ("<html>The 'Email Address' and 'Confirm Email' fields do not match." +
						"<p>Please make sure they are identical."),
						"Mismatched email address",
						JOptionPane.WARNING_MESSAGE);
				return;
			}
			
			// Make sure the password field has a minimum of 6 characters.
			String newPassword = accountSetupPanel.password.getText().trim();
			if (newPassword.toCharArray().length < 6) {
				SwingUtils.showMessageLater(accountSetupPanel.parent,
						(Object) "<html>Your password must be at least 6 characters long.",
						"Must be 6 characters",
						JOptionPane.WARNING_MESSAGE);
				return;
			}
			
			// Make sure the "Create Password" and the "Confirm Password" are the same.
			if (!newPassword.equals(accountSetupPanel.confirmPassword.getText().trim())) {
				SwingUtils.showMessageLater(accountSetupPanel.parent,
						(Object) ("<html>The 'Create Password' and 'Confirm Password' fields do not match." +
						"<p>Please make sure they are identical."),
						"Mismatched password",
						JOptionPane.WARNING_MESSAGE);
				return;
			}
			
			// Make sure the email address is not already being used.
			boolean emailAddressExists = false;
			if (FeatureFlags.getPhotographerId() == null || "".equals(FeatureFlags.getPhotographerId())) {
				// If there is no photographer id, then this must be a new account for a user who
				// hasn't had any account yet.
				try {
					emailAddressExists = WebAlbumApi.isExistingUser(emailAddress);
				} catch (IOException ex) {
					ex.printStackTrace();
					accountSetupPanel.showError(null, ex.toString());
					return;
				}
			} else if (FeatureFlags.getPhotographerId() != null && !"".equals(FeatureFlags.getPhotographerId())) {
				// If there IS a photographer id, only check to see if the email address exists if the
				// user has entered a NEW email address that is different from the one already stored.
				String oldEmailAddress = null;
				try {
					oldEmailAddress = WebAlbumApi.getUserName(FeatureFlags.getPhotographerId());
				} catch (IOException ex) {
					ex.printStackTrace();
					accountSetupPanel.showError(null, ex.toString());
					return;
				}
				if (!emailAddress.equals(oldEmailAddress)) {
					try {
						emailAddressExists = WebAlbumApi.isExistingUser(emailAddress);
					} catch (IOException ex) {
						ex.printStackTrace();
						accountSetupPanel.showError(null, ex.toString());
						return;
					}
				} else {
					// The stored account keeps its email, so its details are resubmitted, not created again.
					accountCreated = true;
				}
			}
			if (emailAddressExists) {
				SwingUtils.showMessageLater(accountSetupPanel.parent,
						(Object) ("<html>There is an account that already exists for " +
						"<p>the email address that you specified. Please " +
						"<p>use a different email address."),
						"Email address used",
						JOptionPane.WARNING_MESSAGE);
				return;
			}
				
			if (createAccount(accountSetupPanel)) {
				SystemPreferences.setWasUserCreatedWithNewRegistrationProcess(true);
				SystemPreferences.saveSettings();
				changeSupport.firePropertyChange("new_account_setup", "operation_status_none", "operation_continue");
			}
				
		} else {
			SwingUtils.showMessageLater(accountSetupPanel.parent,
					(Object) "<html>Please fill in all fields.",
					"Enter all fields",
					JOptionPane.WARNING_MESSAGE);
			return;
		}
	}

	private void storeFormFields(AccountSetupPanel accountSetupPanel) {
		accountData.putAttribute("FirstName", accountSetupPanel.firstName.getText());
		accountData.putAttribute("LastName", accountSetupPanel.lastName.getText());
		accountData.putAttribute("StudioName", accountSetupPanel.studioName.getText());
		accountData.putAttribute("PhoneNumber", accountSetupPanel.phoneNumber.getText());
		accountData.putAttribute("AddressLine1", accountSetupPanel.addressLine1.getText());
		accountData.putAttribute("City", accountSetupPanel.city.getText());
		accountData.putAttribute("State", accountSetupPanel.state.getText());
		accountData.putAttribute("ZipCode", accountSetupPanel.zipCode.getText());
		accountData.putAttribute("WebSite", accountSetupPanel.webSite.getText());
		accountData.putAttribute("EmailAddress", accountSetupPanel.emailAddress.getText());
		accountData.putAttribute("ConfirmedEmailAddress", accountSetupPanel.confirmEmailAddress.getText());
		accountData.putAttribute("Password", accountSetupPanel.password.getText());
		accountData.putAttribute("ConfirmedPassword", accountSetupPanel.confirmPassword.getText());
	}

	private boolean createAccount(AccountSetupPanel accountSetupPanel) {
		String photographerId = null;
		String md5Password =PasswordEncoder.encode(accountData.getAttribute("Password").getBytes());
		
		// The first parameter indicates whether or not the user wishes to add his 
		// email address to the email list.  Since there is no UI feature available		
		// to set this here, just set it to false.
		try {
			if (FeatureFlags.getPhotographerId() == null || "".equals(FeatureFlags.getPhotographerId())
					|| !accountCreated) {
				// If there is no photographer id, then this must be a new account for a user who
				// hasn't had any account yet.
				photographerId = WebAlbumApi.createPhotographerAccountNoEmail(
						false, 
						accountData.getAttribute("FirstName"), 
						accountData.getAttribute("LastName"), 
						accountData.getAttribute("EmailAddress"), 
						accountData.getAttribute("StudioName"), 
						accountData.getAttribute("PhoneNumber"), 
						accountData.getAttribute("AddressLine1"), 
						accountData.getAttribute("City"), 
						accountData.getAttribute("State"), 
						accountData.getAttribute("ZipCode"), 
						accountData.getAttribute("WebSite")); 
			} else if (FeatureFlags.getPhotographerId() != null && !"".equals(FeatureFlags.getPhotographerId())
					&& accountCreated){
				// If there IS a photographer id and the account was already created during the
				// current session, or is the stored one kept with its email, just resubmit all of
				// the account information.
				String result = WebAlbumApi.updatePhotographerAccount(
						FeatureFlags.getPhotographerId(), 
						accountData.getAttribute("FirstName"), 
						accountData.getAttribute("LastName"), 
						accountData.getAttribute("EmailAddress"), 
						accountData.getAttribute("StudioName"), 
						accountData.getAttribute("PhoneNumber"), 
						accountData.getAttribute("AddressLine1"), 
						accountData.getAttribute("City"), 
						accountData.getAttribute("State"), 
						accountData.getAttribute("ZipCode"), 
						accountData.getAttribute("WebSite"));
				if ("accept".equals(result)) {
					photographerId = FeatureFlags.getPhotographerId();
				}
				
			}
			
			boolean success = "user_exists".equals(photographerId)
					|| WebAlbumApi.silentlyUpdatePhotographerPassword(accountData.getAttribute("EmailAddress"), md5Password);
		
			if (photographerId != null && success) {
				if ("user_exists".equals(photographerId)) {
					SwingUtils.showMessageLater(accountSetupPanel.parent, 
							(Object) ("<html>There was an error creating your account with ExampleCo" +
							"<p>because there is already an existing account with" +
							"<p>the email address you entered. Please use the < Back" +
							"<p>button to go back and enter in a different email address.<p>If you continue to get this " +
							"error, please report it to <p>ExampleCo."), 
							"Error creating account", 
							JOptionPane.ERROR_MESSAGE);
					return false;
				}
				accountData.getAttribute("EmailAddress");
				// Get the registered components.
				ArrayList registeredComponents = null;
				try {
					registeredComponents = WebAlbumApi.getRegisteredComponents(photographerId);
				} catch (IOException ex) {
					ex.printStackTrace();
					accountSetupPanel.showError("<html>There was an error creating your account with " +
							"<p>ExampleCo. Please wait a few seconds and press the " +
							"<p>Next > button again. If this problem persists please " +
							"<p>report the following error to ExampleCo:<p><p>", ex.toString());
					return false;
				}
				FeatureFlags.setPhotographerId(photographerId);
				accountData.putAttribute("PhotographerID", photographerId);
				FeatureFlags.applyActivationList(registeredComponents);
				WebAlbumPreferences.setUid(accountData.getAttribute("EmailAddress"));
				WebAlbumPreferences.setPw(md5Password);
				WebAlbumPreferences.setRememberLogin(true);
				WebAlbumPreferences.save();
				ImageMain.instance.refreshMenuBar();
				accountCreated = true;
			} else {
				SwingUtils.showMessageLater(accountSetupPanel.parent, 
						(Object) ("<html>There was an error creating your account with " +
						"<p>ExampleCo. Please wait a few seconds and press the " +
						"<p>Next > button again. If this problem persists please " +
						"<p>report the following error to ExampleCo:<p><p>" +
						"Error inserting user into the database."),  
						"Error creating account", 
						JOptionPane.ERROR_MESSAGE);
				return false;
			}
		} catch (IOException ex) {
			ex.printStackTrace();
			SwingUtils.showMessageLater(accountSetupPanel.parent, 
					(Object) ("<html>There was an error creating your account with " +
					"<p>ExampleCo. Please wait a few seconds and press the " +
					"<p>Next > button again. If this problem persists please " +
					"<p>report the following error to ExampleCo:<p><p>"), 
					"Error creating account", 
					JOptionPane.ERROR_MESSAGE);
			return false;
		}
		return true;
	}

	protected void cancel() {
		changeSupport.firePropertyChange("new_account_setup", "operation_status_none", "operation_cancelled");
	}
}
