package com.torberel.client;

import com.torberel.utils.SwingUtils;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.net.InetAddress;
import java.net.UnknownHostException;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.border.EtchedBorder;

import info.clearthought.layout.TableLayout;
import info.clearthought.layout.TableLayoutConstants;

/**
 * HostAddressPanel
 * <p/>
 * Makes a panel to allow the user to enter the connection info
 */
public class HostAddressPanel extends JPanel implements ActionListener {

    // reference to the dialog this panel uses
    private JDialog owner = null;

    /**
     * Components
     */
    // ip text fields
    private JTextField[] ipFields = new JTextField[4];
    // host name text field
    private JTextField hostNameField = null;
    // unused button
    private JButton spareButton = null;
    // ok button
    private JButton okButton = null;
    // cancel button
    private JButton cancelButton = null;
    // ip add radio button
    private JRadioButton ipRadio = null;
    // host name radio button
    private JRadioButton hostNameRadio = null;
    // panel for ip mode type
    private JPanel ipPanel = null;
    // panel for host name mode type
    private JPanel hostNamePanel = null;

    /**
     * Host
     */
    // where to connect to
    private InetAddress resolvedAddress = null;

    /**
     * Operation Modes
     */
    private static final int HOST_NAME_MODE = 0;
    /**
     * These modes are only passed to setMode.
     */
    private static final int IP_MODE = 1;


    /**
     * HostAddressPanel
     * <p/>
     * Construct the panel inside the dialog
     *
     * @param owner JDialog
     */
    public HostAddressPanel(JDialog owner) {
        // The owner is disposed on Cancel or on a successful lookup. After a failed lookup it
        // stays open.
        this.owner = owner;

        // build the layout
        buildLayout();
    }

    /**
     * buildLayout
     * <p/>
     * Builds the layout of components and sets up the event handlers
     */
    private void buildLayout() {
        // setup the main layout
        double[][] size = {{10, TableLayoutConstants.FILL, 10},
                {10, 0.1d, TableLayoutConstants.FILL, 10, 0.1d, TableLayoutConstants.FILL, 10, 0.2d, 10}};
        // Rows 1 and 2 hold host-name mode, rows 4 and 5 hold IP mode, and row 7 holds the
        // buttons.
        setLayout(new TableLayout(size));

        // button group
        ButtonGroup group = new ButtonGroup();

        /**
         * Host Address Mode
         */
        // radio button
        hostNameRadio = new JRadioButton("Add by Computer Name", false);
        hostNameRadio.addActionListener(this);
        group.add(hostNameRadio);
        add(hostNameRadio, "1,1");

        // make the panel for host name mode
        double[][] nameSize = {{10, 0.7d, 0.3d, 10}, {10, 0.5d, 0.5d, 10}};
        hostNamePanel = new JPanel(new TableLayout(nameSize));
        hostNamePanel.setBorder(new EtchedBorder());

        // add the name text field
        hostNamePanel.add(new JLabel("Enter the remote computer's name:"), "1,1,2,1");
        hostNameField = new JTextField();
        hostNamePanel.add(hostNameField, "1,2");
        add(hostNamePanel, "1,2");

        // ip add radio button
        ipRadio = new JRadioButton("Add by IP address", true);
        ipRadio.addActionListener(this);
        group.add(ipRadio);
        add(ipRadio, "1,4");

        // create the ip address panel
        double[][] ipSize = {{10, 0.25d, 5, 5, 0.25d, 5, 5, 0.25d, 5, 5, 0.25d, 10}, {10, 0.5d, 0.5d, 10}};
        ipPanel = new JPanel(new TableLayout(ipSize));
        ipPanel.setBorder(new EtchedBorder());

        // add the ip label
        ipPanel.add(new JLabel("Enter the remote computer's IP address:"), "1,1,10,1");

        // loop through the setting up the boxes and labels
        for (int i = 0; i < 4; i++) {
            // add the box
            ipFields[i] = new JTextField();
            // Fields go in the 0.25 columns 1, 4, 7 and 10, and dots go in the 5 px columns 3, 6
            // and 9. For example, i = 2 puts its field in column 7 and its dot in column 9.
            ipPanel.add(ipFields[i], (i * 3 + 1) + ",2");
            // if not on the last one then add the period
            if (i != 3)
                ipPanel.add(new JLabel("<html><b>."), (i * 3 + 3) + ",2");
        }
        // add the panel to the main panel
        add(ipPanel, "1,5");

        // panel for cancel and ok buttons
        double[][] buttonSize = {{TableLayoutConstants.FILL, 0.25d, 10, 0.25d, 10}, {TableLayoutConstants.FILL, 28, 10}};
        JPanel buttonPnl = new JPanel(new TableLayout(buttonSize));

        // cancel and ok
        cancelButton = new JButton("Cancel");
        okButton = new JButton("OK");

        // add listeners to buttons
        cancelButton.addActionListener(this);
        okButton.addActionListener(this);

        buttonPnl.add(cancelButton, "1,1");
        buttonPnl.add(okButton, "3,1");

        add(buttonPnl, "1,7");

        // make it default to host name mode
        hostNameRadio.setSelected(true);
        // This overrides ipRadio's initial selection, because the button group keeps only one
        // radio selected. It also disables the IP panel.
        setMode(HOST_NAME_MODE);
    }

    /**
     * getHost
     *
     * @return String - the host name that was entered or null if none found
     */
    public String getHost() {
        // see if the internet address is there
        if (resolvedAddress != null) {
            // if the name is only the address then return it
            String name = resolvedAddress.getHostName();
            // getHostName returns the textual address when no name can be found. In that case the
            // address is returned without a canonical lookup.
            if (name.equals(resolvedAddress.getHostAddress()))
                return name;

            // otherwise return the fully qualified host name
            return resolvedAddress.getCanonicalHostName();
        } else
            return null;
    }

    /**
     * getIpAddress
     *
     * @return String - the IP address entered
     */
    public String getIpAddress() {
        // Returns null until OK has succeeded at least once.
        return resolvedAddress != null ? resolvedAddress.getHostAddress() : null;
    }

    /**
     * setMode
     *
     * @param newMode int
     * @return boolean
     */
    private boolean setMode(int newMode) {
        // what mode to switch to
        boolean modeChanged = true;
        // An unknown mode changes nothing and returns false.
        switch (newMode) {
            case IP_MODE:
                // enable/disabled the ip panel/host panel
                SwingUtils.setEnabledRecursive(ipPanel, true);
                SwingUtils.setEnabledRecursive(hostNamePanel, false);
                break;
            case HOST_NAME_MODE:
                SwingUtils.setEnabledRecursive(hostNamePanel, true);
                SwingUtils.setEnabledRecursive(ipPanel, false);
                break;
            default:
                modeChanged = false;
        }
        return modeChanged;
    }

    /**
     * actionPerformed
     * <p/>
     * Respond to button events
     *
     * @param ae ActionEvent
     */
    public void actionPerformed(ActionEvent ae) {
        // what component was the event generated from
        Object src = ae.getSource();
        // the spare button does nothing
        if (src == spareButton) {
        } else if (src == cancelButton) {
            owner.dispose();
        } else if (src == okButton) {
            // depending on the mode determine where we should connect to
            // based on the entries the user put in
            if (ipPanel.isEnabled()) {
                byte[] ipAdd = new byte[4];
                try {
                    for (int i = 0; i < 4; i++) {
                        // An empty or non-numeric field also throws NumberFormatException, so it
                        // gets the same message as a value over 255.
                        int temp = Integer.parseInt(ipFields[i].getText());
                        if (temp < 0 || temp > 255)
                            throw new NumberFormatException();
                        // The byte cast keeps the low 8 bits, so 200 becomes -56. getByAddress
                        // still reads it as octet 200.
                        ipAdd[i] = (byte)temp;
                    }
                    // get the address
                    resolvedAddress = InetAddress.getByAddress(ipAdd);

                    // get rid of the dialog
                    owner.dispose();
                } catch (NumberFormatException nfe) {
                    // A failed entry leaves the dialog open, and resolvedAddress keeps any earlier
                    // value.
                    JOptionPane.showMessageDialog(this,
                            "The IP address entered is not valid, each number must be between 0 and 255",
                            "Invalid IP", JOptionPane.WARNING_MESSAGE);
                } catch (UnknownHostException uhe) {
                    JOptionPane.showMessageDialog(this,
                            "Unable to locate a host at " + ipFields[0].getText() + "." +
                                    ipFields[1].getText() + "." + ipFields[2].getText() +
                                    "." + ipFields[3].getText(),
                            "Invalid IP", JOptionPane.WARNING_MESSAGE);
                }
            } else {
                // use the host name to determine an address
                try {
                    // Only a completely empty field is rejected here. Any other text goes to
                    // getByName, which may perform a name lookup.
                    if (!hostNameField.getText().equals("")) {
                        resolvedAddress = InetAddress.getByName(hostNameField.getText());

                        // get rid of the dialog
                        owner.dispose();
                    } else
                        JOptionPane.showMessageDialog(this, "You need to enter a host name.", "Invalid Host Name", JOptionPane.WARNING_MESSAGE);
                } catch (UnknownHostException uhe) {
                    // resolvedAddress is not changed when the lookup fails.
                    JOptionPane.showMessageDialog(this, "Unable to locate host " + hostNameField.getText(), "Invalid Host Name", JOptionPane.WARNING_MESSAGE);
                }
            }
        }
        else if (src == ipRadio)
            setMode(IP_MODE);
        else if (src == hostNameRadio)
            setMode(HOST_NAME_MODE);
    }
}
