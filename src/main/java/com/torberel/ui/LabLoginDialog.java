/*
 * Collects a lab account's password, and its account number unless a contact button takes that
 * row, through a modal Swing dialog that the thread's run method builds and shows. run returns
 * only after Log in, Enter in the password field or Cancel disposes the dialog. The caller then
 * reads the getters, with isCancelled telling the outcomes apart. With the labContact flag, an
 * extra button fetches the lab's contact details from the server and shows them in a nested modal
 * dialog.
 */
package com.torberel.ui;

import com.torberel.client.ImageMain;
import com.torberel.utils.Lab;
import com.torberel.utils.SwingUtils;
import com.torberel.utils.WebUtils;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

import info.clearthought.layout.TableLayout;

public class LabLoginDialog extends Thread implements ActionListener {

    private String accountNumber = "", message = "", password = null;
    private boolean remember = false;
    private Component owner = null;
    private Lab account = null;
    private boolean cancelled = false;
    private JTextField  accountField  = null;
    private JCheckBox   rememberBox   = null;
    private JPasswordField passwordField = null;
    private JDialog dialog = null;

    /**
     * labContact swaps the account-number row for the contact button, and ownAccount picks which
     * default message is shown.
     */
    private boolean labContact = false, ownAccount = false;

    public LabLoginDialog(String accountNumber, String message, Component owner, Lab account, boolean rememberPassword,boolean lc, boolean ownAcc) {
        this.accountNumber = accountNumber;
        this.message = message;
        this.owner = owner;
        this.account = account;
        this.remember = rememberPassword;
        this.labContact = lc;
        this.ownAccount = ownAcc;
    }

    public void run() {

        // A null account number becomes "", so the field starts empty and a login returns ""
        // rather than null.
        if (accountNumber == null) accountNumber = "";

        // owner must be a Dialog or a Frame, because anything else fails the cast. Since the
        // dialog is modal, setVisible at the end of run blocks until actionPerformed disposes it.
        if (owner instanceof Dialog)
            dialog = new JDialog((Dialog) owner, "Lab login", true);
        else
            dialog = new JDialog((Frame) owner, "Lab login", true);

        dialog.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
        dialog.addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent e) {
                // closing from the window frame is ignored
            }
        });

        double margin = 10, col1Width = 110, col2Width = 5, col3Width = 200;

        double rowHeight = 25, spacing = 10, lge = 40;

        double[][] layoutData = {
            {margin, col1Width, col2Width, col3Width,  margin},
            {margin, lge, spacing, rowHeight, spacing, rowHeight, spacing, rowHeight, spacing, 30, margin}};

        JPanel contentPane = new JPanel(new TableLayout(layoutData));

        // account must be non-null, because getLabName runs here even when a message was passed in
        // and the default is then discarded.
        String defaultMessage = "<html><b>Please log into your "+this.account.getLabName()+" account.";
        if(!ownAccount){
            defaultMessage = "<html><b>Please log into "+this.account.getLabName()+" with their TorbeRel upload password.";
        }

        if (message == null || "".equals(message)) {
            message = defaultMessage;
        }

        contentPane.add(new JLabel(message), "1,1,3,1");

        accountField = new JTextField(accountNumber);
        // With labContact the account field is created but never added, so a login still returns
        // its initial text: the constructor's account number or "".
        if(labContact){
            JButton labContactInfo = new JButton("Lab Contact Info");
            labContactInfo.addActionListener(new ActionListener(){
                    public void actionPerformed(ActionEvent event){
                        final JDialog getInfoDialog = new JDialog(getDialog(LabLoginDialog.this),"Lab Contact Info",true);
                        // The columns are 10 pixels, half the remaining width, 100 pixels for OK,
                        // then the other half, since TableLayout reads values between 0 and 1 as
                        // fractions. The label fills the height above a 28-pixel button row.
                        double[][] ld = {{10,0.5,100,0.5},{TableLayout.FILL,28}};
                        Container bg = getInfoDialog.getContentPane();
                        bg.setLayout(new TableLayout(ld));

                        ArrayList contactInfo = null;
                        try{
                            // Queries the lab of the main window's current project, not the
                            // account given to the constructor. On IOException an error is shown
                            // later and contactInfo stays null, so the info dialog never opens; a
                            // null result from WebUtils does the same.
                            contactInfo = WebUtils.getLabContactInfo(ImageMain.instance.getProject().getLab().getLabId());
                        } catch(IOException ioe){
                            String s = "<html>There was a problem connecting to the <p>TorbeRel server to get the lab's phone number. <p><p>"+ioe.toString();
                            SwingUtils.showMessageLater(LabLoginDialog.this.getDialog(LabLoginDialog.this),s,"Trouble Connecting",JOptionPane.ERROR_MESSAGE);
                        }
                        if(contactInfo == null){return;}
                        // Each entry is followed by <p>, so the HTML label shows one entry per
                        // line.
                        StringBuffer text = new StringBuffer("<html>");
                        for(Iterator iter = contactInfo.iterator(); iter.hasNext();){
                            text.append(iter.next()+"<p>");
                        }
                        JLabel infoLabel = new JLabel(text.toString());
                        bg.add(infoLabel,"1,0,3,0");

                        JButton okButton = new JButton("OK");
                        okButton.addActionListener(new ActionListener(){
                                public void actionPerformed(ActionEvent e){
                                    getInfoDialog.dispose();

                                }
                            });
                        bg.add(okButton,"2,1");

                        getInfoDialog.setSize(250,200);
                        getInfoDialog.setLocation(SwingUtils.getLocationRelativeTo(getInfoDialog,LabLoginDialog.this.getDialog(LabLoginDialog.this)));
                        getInfoDialog.setVisible(true);
                    }

                });

            contentPane.add(labContactInfo, "3,3");
        } else{
            contentPane.add(new JLabel("Account Number:"), "1,3");
            contentPane.add(accountField, "3,3");
        }

        contentPane.add(new JLabel("Password:"), "1,5");


        rememberBox = new JCheckBox("Remember my user name and password.");

        passwordField = new JPasswordField();
		passwordField.setEchoChar('*');
		passwordField.addActionListener(this);
		passwordField.setName("pwfield");
        contentPane.add(passwordField, "3,5");

        rememberBox.setSelected(remember);
        contentPane.add(rememberBox, "1,7,3,7");

        double col1width = 95;
        double col3width = 95;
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

    /**
     * Dispatches on the component names set in run. "login" and "pwfield" (fired by Enter in the
     * password field) store the fields and close the dialog; "cancel" nulls the result, sets
     * cancelled and closes.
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
			setResult(null,null,false);
            this.cancelled = true;
            dialog.dispose();
        } else if (name.equals("pwfield")){
			setResult(accountField.getText(),
					  passwordField.getText(),
					  rememberBox.isSelected());
			dialog.dispose();
		}
    }

    /**
     * The anonymous listeners reach the dialog through this accessor; it returns null until run
     * has created the dialog.
     */
    static JDialog getDialog(LabLoginDialog that) {
        return that.dialog;
    }

}
