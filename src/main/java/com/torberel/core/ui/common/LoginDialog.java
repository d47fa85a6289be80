/*
 * Asks for a user name and/or password in a modal dialog and checks them against a Credentials
 * object. A field is shown only for the parts the Credentials holds. OK, or Enter in either field,
 * runs attemptLogin: the dialog closes on a match and shows an error and stays open otherwise.
 * Cancel resets the Credentials' valid flag and closes. The caller shows the dialog and afterwards
 * reads isValid on the same Credentials.
 */
package com.torberel.core.ui.common;

import info.clearthought.layout.TableLayout;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

public class LoginDialog extends JDialog
{
	private Credentials credentials = null;

	public LoginDialog(java.awt.Dialog parent, String title, Credentials credentials)
	{
		super(parent, title, true);
		initDialog(parent, credentials);
	}

	public LoginDialog(java.awt.Frame parent, String title, Credentials credentials)
	{
		super(parent, title, true);
		initDialog(parent, credentials);
	}

	/**
	 * pack runs after the form is built so the size fits the components. Positioning comes after
	 * pack so the final size is used when placing the dialog relative to the parent.
	 */
	private void initDialog(java.awt.Window parent, Credentials credentials)
	{
		this.credentials = credentials;
		buildForm();
		pack();
		setLocationRelativeTo(parent);
		setResizable(false);
	}

	private void buildForm()
	{
		double FILL = TableLayout.FILL, PREFERRED = TableLayout.PREFERRED;
		// Five columns and seven rows with 5-pixel gaps. Rows 1, 3 and 5 hold the user name, the
		// password and the buttons.
		double[][] formSpec = {/*COLUMN*/{5d, PREFERRED, 5d, PREFERRED, 5d}, {5d, PREFERRED, 5d, PREFERRED, 5d, PREFERRED, 5d}};

		JPanel panel = new JPanel(new TableLayout(formSpec));

		JTextField userNameField = new JTextField(20);
		JPasswordField passwordField = new JPasswordField(20);

		// With a password-only Credentials the user name field is never added, so its text stays
		// empty. checkCredentials then skips the user name because none is stored.
		if (this.credentials.hasUserName())
		{
			panel.add(new JLabel("User Name:", JLabel.RIGHT), /*COLUMN-FIELD*/"1,1");
			panel.add(userNameField, /*COLUMN-FIELD*/"3,1");
		}
		if (this.credentials.hasPassword())
		{
			panel.add(new JLabel("Password:", JLabel.RIGHT), /*COLUMN-FIELD*/"1,3");
			panel.add(passwordField, /*COLUMN-FIELD*/"3,3");
		}

		ActionListener loginListener = new ActionListener()
		{
			// The listener reads the fields' current contents when it fires, not when it is built.
			private final JTextField userNameInput = userNameField;
			private final JPasswordField passwordInput = passwordField;

			public void actionPerformed(ActionEvent e)
			{
				attemptLogin(this.userNameInput.getText(), new String(this.passwordInput.getPassword()));
			}
		};

		// Gives Enter in either field the same effect as pressing OK.
		KeyAdapter enterKeyListener = new KeyAdapter()
		{
			private final JTextField userNameInput = userNameField;
			private final JPasswordField passwordInput = passwordField;

			public void keyPressed(KeyEvent keyEvent)
			{
				if (keyEvent.getKeyCode() == KeyEvent.VK_ENTER)
				{
					attemptLogin(this.userNameInput.getText(), new String(this.passwordInput.getPassword()));
				}
			}
		};

		userNameField.addKeyListener(enterKeyListener);
		passwordField.addKeyListener(enterKeyListener);

		// The leading FILL column takes the spare width, pushing Cancel and OK to the right.
		double[][] buttonSpec = {/*COLUMN*/{FILL, PREFERRED, 5d, PREFERRED}, /*ROW*/{FILL}};

		JPanel buttonPanel = new JPanel(new TableLayout(buttonSpec));

		JButton cancelButton = new JButton("Cancel");
		cancelButton.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				// Resets the flag so the caller sees a failed login even if an earlier attempt had
				// passed.
				LoginDialog.this.credentials.reset();
				dispose();
			}
		});
		buttonPanel.add(cancelButton, /*COLUMN-FIELD*/"1,0");

		JButton okButton = new JButton("OK");
		okButton.addActionListener(loginListener);
		buttonPanel.add(okButton, /*COLUMN-FIELD*/"3,0");

		panel.add(buttonPanel, /*COLUMN-FIELD*/"1,5,3,5");

		getContentPane().add(panel);
	}

	/**
	 * The check stores its result in credentials, which isValid then reads. On a mismatch the
	 * dialog stays open so the user can try again.
	 */
	private void attemptLogin(String userName, String password)
	{
		this.credentials.checkCredentials(userName, new String(password));
		if (this.credentials.isValid())
		{
			dispose();
		}
		else
		{
			JOptionPane.showMessageDialog(this, "<html>The login information you have entered is incorrect.<br>" + "Please try again.",
											"Invalid Login", JOptionPane.ERROR_MESSAGE);
		}
	}
}
