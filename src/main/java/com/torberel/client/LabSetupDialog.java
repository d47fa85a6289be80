/*
 * Asks once, through a modal dialog, whether the Projection Sales Tool should be tied to a lab or
 * run stand-alone, and records how the dialog ended. Because the constructor shows the modal
 * dialog, it blocks until the dialog is dismissed. Choosing a lab sets labChosen. Accepting the
 * stand-alone warning saves a lab file to the projection preferences. Closing the window sets
 * closed. Each of these exits signals the CompletionHook that getLauncher returns.
 */
package com.torberel.client;

import com.torberel.client.projectionsales.ProjectionSalesPreferences;
import com.torberel.utils.SystemPreferences;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

import info.clearthought.layout.TableLayout;
import info.clearthought.layout.TableLayoutConstants;

public class LabSetupDialog implements ActionListener {

    private JDialog dialog = null;


    /**
     * This is true only after Choose A Lab; it stays false for stand-alone and for a closed
     * window.
     */
    private boolean labChosen = false;

    /**
     * Only the window-closing handler sets this; the buttons' dispose calls do not trigger
     * windowClosing.
     */
    private boolean closed = false;

    /**
     * The dialog is modal, so this is signalled before the constructor returns.
     */
    private CompletionHook launcher = new CompletionHook();


    public LabSetupDialog(JFrame parent) {
        buildDialog(parent);
    }
    
    

    /**
     * buildDialog
     *
     * @param parent JFrame
     */
    private void buildDialog(JFrame parent) {
		// build the dialog
		dialog = new JDialog(parent, "Setup Lab Preferences", true);
		// Sizes are fixed per platform, and the dialog is made non-resizable below, so the
		// layout's fixed rows must fit these dimensions.
		if (!SystemPreferences.isMacOs)
		    dialog.setSize(390, 215);
		else
		    dialog.setSize(415, 225);

		dialog.setLocation(WelcomePanel.centerOn(dialog, parent));

		// create the main panel
		double[][] size = {{10, TableLayoutConstants.FILL, 80, 30, 80, TableLayoutConstants.FILL, 10},
		                  {10,  TableLayoutConstants.FILL, 10, 28, 10, 10, 10, 28, 10,  TableLayoutConstants.FILL, 10}};
		// Both buttons span the 80, 30 and 80 pixel columns, with the OR label in the middle
		// column; rows 3 and 7 hold the 28-pixel buttons, and rows 1 and 9 stretch for the message
		// and note.
		JPanel mainPnl = new JPanel(new TableLayout(size));

		// setup the message
		mainPnl.add(new JLabel("<html>Do you want to integrate the Projection Sales Tool with a " +
		                           "<p>TorbeRel lab or use it as a stand-alone tool?", SwingConstants.CENTER), "1,1,5,1");

		// setup the buttons
		JButton btn = new JButton("Choose A Lab");
		// actionPerformed tells the buttons apart by action command, which lets btn be reused for
		// the second button.
		btn.setActionCommand("chooseLab");
		btn.addActionListener(this);
		mainPnl.add(btn, "2,3,4,3");
		mainPnl.add(new JLabel("<html><b>OR</b>", SwingConstants.CENTER), "3,5");

		btn = new JButton("Use As Stand-Alone Tool");
		btn.setActionCommand("standAlone");
		btn.addActionListener(this);
		mainPnl.add(btn, "2,7,4,7");

		// add the footnote
		mainPnl.add(new JLabel("<html><b>Note</b>: This setting can later be changed under Setup -> " +
		                           "<p>Preferences -> Projection, but it will only affect new projects.",
		                       SwingConstants.CENTER), "1,9,5,9");

		// add main panel to dialog
		dialog.getContentPane().add(mainPnl);

		// add a Listener, this way if the window is closed it is marked as closed
		dialog.addWindowListener(new WindowAdapter() {
		    public void windowClosing(WindowEvent we) {
		        // A frame close leaves labChosen false, and the launcher is still signalled on
		        // this path.
		        closed = true;

		        launcher.signal();
		    }
		});

		dialog.setResizable(false);

		// show the dialog
		dialog.setVisible(true);
		// the interaction is over with
		}



    /**
     * actionPerformed
     *
     * @param ae ActionEvent
     */
    public void actionPerformed(ActionEvent ae) {
		String cmd = ae.getActionCommand();

		// if the choose a lab button is selected then select as your lab
		if ("chooseLab".equals(cmd)) {
		    labChosen = true;
		    dialog.dispose();
		    launcher.signal();
		} else if ("standAlone".equals(cmd)) {
		    // With no options passed, the standard Yes/No buttons appear; declining or closing
		    // this prompt leaves the main dialog open and unsignalled.
		    int option = JOptionPane.showOptionDialog(dialog,
		                                              "<html>PLEASE NOTE: The stand-alone tool can only be used to record " +
		                                              "<p>orders. Any orders created using the stand-alone tool cannot " +
		                                              "<p>be sent to a lab. <p><p>Would you like to continue?",
		                                              "Stand-Alone Tool",
		                                              JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE,
		                                              null, null, null);
		    if (option == JOptionPane.YES_OPTION) {
		        // Stand-alone mode is stored as the file 1.lab in the lab catalog directory, and
		        // it is saved before the dialog closes.
		        ProjectionSalesPreferences.setNewProjectLab(new File(SystemPreferences.getLabCatalogDir(),
		                "1" + ".lab"));
		        ProjectionSalesPreferences.save();
		        dialog.dispose();
		        launcher.signal();
		    }
		}
    }


    /**
     * getLauncher
     *
     * @return CompletionHook
     */
    public CompletionHook getLauncher() {
		return launcher;
    }

    /**
     * isLabChosen
     *
     * @return boolean
     */
    public boolean isLabChosen() {
    	// A false result covers both stand-alone and a closed window, so isClosed tells them
    	// apart.
    	return labChosen;
    }

    /**
     * isClosed
     *
     * @return boolean
     */
    public boolean isClosed() {
    	return closed;
    }
	



}
