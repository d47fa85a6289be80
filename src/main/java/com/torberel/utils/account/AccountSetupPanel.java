/*
 * Builds the first of three account setup steps: a form of contact fields, then an email and
 * password block, then a continue button, each text field filled from the matching AccountData
 * attribute. Pressing the button or Enter in the confirm-password field both send the command
 * sendregistrationinfo. actionPerformed passes that on by handing this whole panel to the
 * controller's validateAndSubmit, so the controller reads the entered values from the field
 * members. showError is the way out after a failure: the user either retries or the controller is
 * asked to cancel.
 */
package com.torberel.utils.account;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.JTextField;
import javax.swing.SwingConstants;

import info.clearthought.layout.TableLayout;

public class AccountSetupPanel extends JPanel implements ActionListener {
	protected Component parent = null;
	private AccountSetup controller = null;
	private AccountData accountData = null;
	
	/**
	 * Protected, so code in this package, such as the controller, can read the entered text
	 * straight from these fields.
	 */
	protected JTextField firstName = null;
	protected JTextField lastName = null;
	protected JTextField studioName = null;
	protected JTextField phoneNumber = null;
	protected JTextField addressLine1 = null;
	protected JTextField city = null;
	protected JTextField state = null;
	protected JTextField zipCode = null;
	protected JTextField webSite = null;
	
	protected JTextField emailAddress = null;
	protected JTextField confirmEmailAddress = null;
	
	protected JTextField password = null;
	protected JTextField confirmPassword = null;

	/**
	 * The layout is built here at construction, so accountData must be non-null and already hold
	 * any values to be shown; values put into it later do not appear in the fields.
	 */
	public AccountSetupPanel(Container parent, AccountSetup controller, AccountData accountData) {
		this.parent = parent;
		this.controller = controller;
		this.accountData = accountData;
		this.buildLayout();
	}

	private void buildLayout() {
		int labelHeight = 22;
		int labelGap = 6;
		
		// Eleven columns: labels span columns 1 to 3 (60+45+30 = 135 pixels) and fields span
		// columns 4 to 8 (50+50+50+25+45 = 220), widths the email block below repeats so its
		// labels and fields line up. Rows 1 and 2 have zero height, row 3 holds the title and row
		// 4 the step line. The eight field rows are the even rows 6 to 22 with 6-pixel gaps,
		// followed by the 1-pixel separator row 24, the email block in row 26 and the button in
		// row 28.
		double [][] size = {{10, 60, 45, 30, 50, 50, 50, 25, 45, 1, 10},
				{10, 0, 0,
					30, TableLayout.PREFERRED, 10, 
					labelHeight, labelGap,
					labelHeight, labelGap,
					labelHeight, labelGap,
					labelHeight, labelGap,
					labelHeight, labelGap,
					labelHeight, labelGap,
					labelHeight, labelGap,
					labelHeight, labelGap,
					labelHeight,
					10, 1,
					10, TableLayout.PREFERRED, 
					20, TableLayout.PREFERRED,
					20}};
		
		this.setLayout(new TableLayout(size));
		
		JLabel title1 = new JLabel("<html><font size=5><strong>New Account Setup",
				SwingConstants.CENTER);				
		// TableLayout constraints here read as first column, first row, last column, last row, so
		// the title spans columns 1 to 9 of row 3.
		this.add(title1, "1,3,9,3");				

		JLabel title2 = new JLabel("<html><strong>Setup: Step 1 of 3",
				SwingConstants.CENTER);				
		this.add(title2, "1,4,9,4");	
		
		
		JLabel firstNameLabel = new JLabel("<html><font size=4>First Name:",
				SwingConstants.RIGHT);
		this.add(firstNameLabel, "1,6,3,6");

		if (this.firstName == null)
			this.firstName = new JTextField();
		// A missing attribute gives null, which setText shows as an empty field.
		this.firstName.setText(this.accountData.getAttribute(AccountData.firstName));
		
		// to grab initial focus
		this.firstName.grabFocus();
		
		this.add(this.firstName, "4,6,8,6");
		
		JLabel lastNameLabel = new JLabel("<html><font size=4>Last Name:",
				SwingConstants.RIGHT);
		this.add(lastNameLabel, "1,8,3,8");

		if (this.lastName == null)
			this.lastName = new JTextField();
		this.lastName.setText(this.accountData.getAttribute(AccountData.lastName));
		this.add(this.lastName, "4,8,8,8");
		
		JLabel studioNameLabel = new JLabel("<html><font size=4>Studio Name:",
				SwingConstants.RIGHT);		
		this.add(studioNameLabel, "1,10,3,10");
		
		if (this.studioName == null)
			this.studioName = new JTextField();
		this.studioName.setText(this.accountData.getAttribute(AccountData.studioName));
		this.add(this.studioName, "4,10,8,10");
		
		JLabel phoneNumberLabel = new JLabel("<html><font size=4>Phone Number:",
				SwingConstants.RIGHT);		
		this.add(phoneNumberLabel, "1,12,3,12");

		if (this.phoneNumber == null)
			this.phoneNumber = new JTextField();
		this.phoneNumber.setText(this.accountData.getAttribute(AccountData.phoneNumber));
		this.add(this.phoneNumber, "4,12,8,12");
		
		JLabel streetAddressLabel = new JLabel("<html><font size=4>Street Address:",
				SwingConstants.RIGHT);		
		this.add(streetAddressLabel, "1,14,3,14");

		if (this.addressLine1 == null)
			this.addressLine1 = new JTextField();
		this.addressLine1.setText(this.accountData.getAttribute(AccountData.addressLine1));		
		this.add(this.addressLine1, "4,14,8,14");
		
		JLabel cityLabel = new JLabel("<html><font size=4>City:", SwingConstants.RIGHT);
		this.add(cityLabel, "1,16,3,16");

		if (this.city == null)
			this.city = new JTextField();
		this.city.setText(this.accountData.getAttribute(AccountData.city));
		this.add(this.city, "4,16,8,16");
		
		JLabel stateLabel = new JLabel("<html><font size=4>State:", SwingConstants.RIGHT);
		this.add(stateLabel, "1,18,3,18");

		if (this.state == null)
			this.state = new JTextField();
		this.state.setText(this.accountData.getAttribute(AccountData.state));		
		// A single cell, so the state field is only column 4's 50 pixels wide; the zip code below
		// spans columns 4 and 5, 100 pixels.
		this.add(this.state, "4,18");

		JLabel zipCodeLabel = new JLabel("<html><font size=4>Zip Code:", SwingConstants.RIGHT);		
		this.add(zipCodeLabel, "1,20,3,20");

		if (this.zipCode == null)
			this.zipCode = new JTextField();
		this.zipCode.setText(this.accountData.getAttribute(AccountData.zipCode));		
		this.add(this.zipCode, "4,20,5,20");

		JLabel webSiteLabel = new JLabel("<html><font size=4>Website Address:", SwingConstants.RIGHT);
		this.add(webSiteLabel, "1,22,3,22");

		if (this.webSite == null)
			this.webSite = new JTextField();
		this.webSite.setText(this.accountData.getAttribute(AccountData.webSite));		
		this.add(this.webSite, "4,22,8,22");
		
		
		JSeparator divider = new JSeparator(SwingConstants.HORIZONTAL);
		divider.setBackground(Color.black);
		// Spans all eleven columns, edge to edge, in the 1-pixel row 24.
		this.add(divider, "0,24,10,24");				
		
		//-- Email Handler				
		double [][] size3 = {
				{135, 220, 10},
				{TableLayout.PREFERRED, 10, labelHeight, labelGap, labelHeight, 10, labelHeight, labelGap, labelHeight, labelGap, TableLayout.FILL}};			
		// Its columns of 135 and 220 match the label and field widths above. Rows 0, 2, 4, 6 and 8
		// hold the note, the two email fields and the two password fields, and the last FILL row
		// takes any spare height.
		JPanel emailPasswordPanel = new JPanel(new TableLayout(size3));
		
		JLabel emailWarningText = new JLabel("<html><font size=3>" +
				"<strong>Note:</strong> Please write down and save the following information," +
				"<p> as it will be used to access your account information. The" +
				"<p>email address you choose will become your username, and" + 
				"<p>the password must be at least 6 characters.",
				SwingConstants.CENTER);				
		emailPasswordPanel.add(emailWarningText, "0,0,1,0");
		
		JLabel emailAddressLabel = new JLabel("<html><font size=4>Email Address:", SwingConstants.RIGHT);
		emailPasswordPanel.add(emailAddressLabel, "0,2");
				
		if (this.emailAddress == null)
			this.emailAddress = new JTextField();
		this.emailAddress.setText(this.accountData.getAttribute(AccountData.emailAddress));		
		emailPasswordPanel.add(this.emailAddress, "1,2");
		
		JLabel confirmEmailAddressLabel = new JLabel("<html><font size=4>Confirm Email:", SwingConstants.RIGHT);
		emailPasswordPanel.add(confirmEmailAddressLabel, "0,4");

		if (this.confirmEmailAddress == null)
			this.confirmEmailAddress = new JTextField();
		this.confirmEmailAddress.setText(this.accountData.getAttribute(AccountData.confirmedEmailAddress));		
		emailPasswordPanel.add(this.confirmEmailAddress, "1,4");
		
		JLabel createPasswordLabel = new JLabel("<html><font size=4>Create Password:", SwingConstants.RIGHT);
		emailPasswordPanel.add(createPasswordLabel, "0,6");
		
		if (this.password == null)
			this.password = new JTextField();
		this.password.setText(this.accountData.getAttribute(AccountData.password));		
		emailPasswordPanel.add(this.password, "1,6");
		
		JLabel confirmPasswordLabel = new JLabel("<html><font size=4>Confirm Password:", SwingConstants.RIGHT);		
		emailPasswordPanel.add(confirmPasswordLabel, "0,8");
		
		if (this.confirmPassword == null)
			this.confirmPassword = new JTextField();
		this.confirmPassword.setText(this.accountData.getAttribute(AccountData.confirmedPassword));		
		// Enter in this field fires the same command as the continue button, so the form can be
		// submitted straight from the last field.
		this.confirmPassword.addActionListener(this);
		this.confirmPassword.setActionCommand("sendregistrationinfo");
		emailPasswordPanel.add(this.confirmPassword, "1,8");
		
		// Starts at column 1 rather than 0 so its 135-pixel label column sits under the labels of
		// the form above.
		this.add(emailPasswordPanel, "1,26,10,26");
		
		// Continue button
		double [][] size2 = {{0.5, TableLayout.PREFERRED, 0.5},
				{TableLayout.PREFERRED}};			
		// The two 0.5 columns split the leftover width evenly, which centres the button at its
		// preferred size.
		JPanel buttonPanel = new JPanel(new TableLayout(size2));
		
		String continueLabel = "<html><font size=4>Continue Photoforge Setup >";
		JButton continueButton = new JButton(continueLabel);
		continueButton.addActionListener(this);
		continueButton.setActionCommand("sendregistrationinfo");		
		buttonPanel.add(continueButton, "1,0");
		
		this.add(buttonPanel, "0,28,10,28");				
	}

	/**
	 * Shows a connection error with the given detail; a non-null message replaces the whole
	 * default text, so the dialog then shows message followed directly by errorMessage.
	 */
	protected void showError(String message, String errorMessage) {
		String fullMessage = "<html>There was a problem connecting to the Photoforge <p>" +
				"server. Please wait a few seconds and try again. If<p>" +
				"this problem persists please report the follow error <p>" +
				"to Photoforge:<p><p>" + errorMessage;

		if (message != null)
			fullMessage = message + errorMessage;
		
		String[] selectionValues = {"Try Again", "Cancel and Close Program"};

		int choice = JOptionPane.showOptionDialog(
				this, fullMessage, "Error",
				JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE,
				null, selectionValues, selectionValues[0]
			);

		// Index 0 is Try Again and simply returns to the form; Cancel (1) and closing the dialog
		// (JOptionPane.CLOSED_OPTION, -1) both reach controller.cancel().
		if (choice == 0)
			return;
		else
			this.controller.cancel();
	}	

	/**
	 * Ignores events without a command, and any command other than sendregistrationinfo is dropped
	 * too.
	 */
	public void actionPerformed(ActionEvent event) {
		String command = event.getActionCommand();
		
		if (command == null)
			return;
		
		if (command.equals("sendregistrationinfo"))
			controller.validateAndSubmit(this);
	}
		
}
