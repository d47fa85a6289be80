package com.torberel.client;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 * Adds an order. If an album is open, the user must agree to close it first.
 */
final class AddOrderListener implements ActionListener {
    AddOrderListener(final OrderPanel2 thisWindow1) {
        thisWindow = thisWindow1;
    }

    public void actionPerformed(final ActionEvent e) {
        if (thisWindow.getMain().getAlbumPanel().getAlbum() != null) {

            SwingUtilities.invokeLater(new Thread(new Runnable() {
                public void run() {
                    // Ask the user to close the open album before adding an order
                    String[] options2 = {"Cancel", "Close Album"};
                    int result = JOptionPane.showOptionDialog(thisWindow.getMain(),
                            "<html>To avoid confusion, the orders for an album can only be <p>associated" +
                                    " with one Acme Photo's order. For this reason, you <p>must close the open" +
                                    " album before adding a new order. <p>Press cancel to stop this operation" +
                                    " or Close Album to <p>close your current album and create a new " +
                                    "order.", "Close Album?",
                            JOptionPane.OK_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE,
                            null, options2, options2[1]);

                    // YES_OPTION is 0, the index of "Cancel", so nothing changes. Dismissing the dialog
                    // also changes nothing; "Close Album" closes the album and then asks for the order name.
                    if (result == JOptionPane.YES_OPTION || result == JOptionPane.CLOSED_OPTION) {
                        return;
                    } else {
                        // Now close the album first...
                        thisWindow.getMain().getAlbumPanel().closeAlbum();

                        // Then add the new order
                        thisWindow.addOrder();

                        thisWindow.getMain().getEditPanel().updateView();
                    }

                }
            }));
        } else {
            // The edit panel is refreshed even if the name prompt was cancelled.
            thisWindow.addOrder();
            thisWindow.getMain().getEditPanel().updateView();
        }
    }

    final OrderPanel2 thisWindow;
}
