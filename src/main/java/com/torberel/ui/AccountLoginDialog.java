/*
 * Collects an account number, password and remember-me choice through a modal Swing dialog and
 * holds them for the caller to read afterwards. A caller constructs it and calls showDialog, which
 * blocks until the dialog is disposed, then reads the getters, with isCancelled telling a cancel
 * from a login. Log in, Enter in the password field, Cancel and the close box all end in dispose,
 * after either setResult with the field values or cancel with nulls.
 */
package com.torberel.ui;

import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

import com.torberel.utils.SwingUtils;

import info.clearthought.layout.TableLayout;

public class AccountLoginDialog implements ActionListener, WindowListener {

    /**
     * These start as the constructor's prefill and are overwritten when the dialog ends. After a
     * cancel, accountNumber and password are null and remember is false.
     */
    private String accountNumber = "", message = "", password = null;
    private boolean remember = false;
    private Window owner = null;
    private boolean cancelled = false;
    private JTextField  accountField  = null;
    private JCheckBox   rememberBox   = null;
    private JPasswordField passwordField = null;
    private JDialog dialog = null;

    public AccountLoginDialog(String accountNumber, String message, Window owner, boolean rememberPassword) {
        this.accountNumber = accountNumber;
        this.message = message;
        this.owner = owner;
        this.remember = rememberPassword;
    }

    public void showDialog() {
    	
        if (accountNumber == null) accountNumber = "";

        // owner must be a Dialog or a Frame, because any other Window fails the cast. The dialog
        // is modal, so setVisible at the end of showDialog blocks until it is disposed.
        if (owner instanceof Dialog)
            dialog = new JDialog((Dialog) owner, "Account Login", true);
        else
            dialog = new JDialog((Frame) owner, "Account Login", true);

        // With DO_NOTHING_ON_CLOSE the close box does not hide the window by itself, so
        // windowClosing routes it to cancel, which records the result and disposes the dialog.
        dialog.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
        dialog.addWindowListener(this);

        double margin = 10, col1Width = 110, col2Width = 5, col3Width = 200;

        double rowHeight = 25, spacing = 10, lge = 40;

        // The grid has five columns totalling 335 pixels and eleven rows totalling 205. Content
        // sits in columns 1 and 3 of rows 1, 3, 5, 7 and 9, with spacer rows between them.
        double[][] layoutData = {
            {margin, col1Width, col2Width, col3Width,  margin},
            {margin, lge, spacing, rowHeight, spacing, rowHeight, spacing, rowHeight, spacing, 30, margin}};

        JPanel contentPane = new JPanel(new TableLayout(layoutData));

        String defaultMessage = "<html><b>Please log into your TorbeRel account.";

        if (message == null || "".equals(message)) {
            message = defaultMessage;
        }

        // "1,1,3,1" spans columns 1 to 3 of the 40-pixel row so the message runs across both
        // columns. The default text starts with <html>, so JLabel renders it bold.
        contentPane.add(new JLabel(message), "1,1,3,1");

        accountField = new JTextField(accountNumber);
        contentPane.add(new JLabel("Account Number:"), "1,3");
        contentPane.add(accountField, "3,3");

        contentPane.add(new JLabel("Password:"), "1,5");


        rememberBox = new JCheckBox("Remember my user name and password.");

        passwordField = new JPasswordField();
        passwordField.setEchoChar('*');
        // A JPasswordField fires an action event on Enter, so the name "pwfield" lets
        // actionPerformed treat Enter like the Log in button.
        passwordField.addActionListener(this);
        passwordField.setName("pwfield");
        contentPane.add(passwordField, "3,5");

        rememberBox.setSelected(remember);
        contentPane.add(rememberBox, "1,7,3,7");

        double col1width = 95;
        double col3width = 95;
        // The two 95-pixel cells plus the 10-pixel gap exactly fill the 200-pixel field column
        // where the panel goes at "3,9".
        double[][] ld = {{col1width, 10, col3width}, {30}};
        JPanel buttonPanel = new JPanel(new TableLayout(ld));
        JButton cancelbutton  = new JButton("Cancel");
        cancelbutton.addActionListener(this);
        cancelbutton.setName("cancel");
        buttonPanel.add(cancelbutton, "0,0");

        JButton loginButton  = new JButton("Log in");
        loginButton.addActionListener(this);
        loginButton.setName("login");
        buttonPanel.add(loginButton, "2,0");

        contentPane.add(buttonPanel, "3,9");

        dialog.getContentPane().add(contentPane);
        dialog.getContentPane().validate();
        owner.getBounds();

        dialog.setResizable(false);
        Dimension d = new Dimension(369, 245);
        dialog.setSize(d);

        dialog.setLocation(SwingUtils.getLocationRelativeTo(dialog,owner));


        dialog.setVisible(true);
    }

    private void setResult(String user, String password, boolean remember) {
        this.remember = remember;
        this.accountNumber = user;
        this.password = password;
    }

    public String getAccountNumber() {return this.accountNumber;}
    public String getPassword() {return this.password;}
    public boolean isRemembered() {return this.remember;}
    public boolean isCancelled() {return this.cancelled;}
    private void cancel(){
		setResult(null,null,false);
        this.cancelled = true;
        dialog.dispose();
    }
    
    /**
     * Dispatches on the component names set in showDialog. "login" and "pwfield" store the current
     * fields and close the dialog; "cancel" clears the result and marks the dialog cancelled.
     */
    public void actionPerformed(ActionEvent event) {

        Component source = (Component) event.getSource();
        String name = source.getName();

        if (name.equals("login")) {

            setResult(accountField.getText(),
                    passwordField.getText(),
                    rememberBox.isSelected());
            dialog.dispose();

        } else if (name.equals("cancel")) {
        	this.cancel();
        } else if (name.equals("pwfield")){
			setResult(accountField.getText(),
					  passwordField.getText(),
					  rememberBox.isSelected());
			dialog.dispose();
		}
    }
	
	/** Invoked when the user attempts to close the window from the window's system menu. */
	public void windowClosing(WindowEvent e) {
		cancel();
	}
	
	/** Invoked when a window has been closed as the result of calling dispose on the window. */
	public void windowClosed(WindowEvent e) {
	}
	
	/** Invoked when a window is activated. */
	public void windowActivated(WindowEvent e) {
	}
	
	/** Invoked when a window is de-activated. */
	public void windowDeactivated(WindowEvent e) {
	}
	/** Invoked when a window is changed from a normal to a minimized state. */
	public void windowIconified(WindowEvent e) {
	}
	
	/** Invoked when a window is changed from a minimized to a normal state. */
	public void windowDeiconified(WindowEvent e) {
	}
	
	/** Invoked the first time a window is made visible. */
	public void windowOpened(WindowEvent e) {
	}
}
