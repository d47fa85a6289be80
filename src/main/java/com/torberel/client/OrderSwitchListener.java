package com.torberel.client;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 * Switches the project's current order when the combo selection changes, first asking the user to
 * close an open album.
 */
final class OrderSwitchListener implements ActionListener {
    OrderSwitchListener(final OrderPanel2 panel) {
        orderPanel = panel;
    }

    /**
     * Selections that match the current order, such as the revert below or a rebuild, fail the
     * index check and do nothing, so they cannot loop.
     */
    public void actionPerformed(final ActionEvent e) {
        // Only act if the selection differs from the current order

        if (orderPanel.orderCombo.getSelectedIndex() != orderPanel.getOrder().getCurrentOrderNumber() - 1) {

            if (orderPanel.getMain().getAlbumPanel().getAlbum() != null) {

                // The prompt runs in a later event-thread pass; the Thread object is used only as
                // a Runnable and is never started.
                SwingUtilities.invokeLater(new Thread(new Runnable() {
                    public void run() {

                        // Ask the user to close the open album before switching orders
                        String[] options = {"Cancel", "Close Album"};
                        int result = JOptionPane.showOptionDialog(orderPanel.getMain(),
                                "<html>To avoid confusion, the orders for an album" +
                                        " can only be <p>associated with one Acme Photo's order. For this reason" +
                                        " you <p>must close the open album before switching to a new order. " +
                                        "<p>Press cancel to stop this operation, or Close Album to <p>close your " +
                                        "current album and switch to the selected order.", "Close Album?",
                                JOptionPane.OK_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE,
                                null, options, options[1]);

                        // YES_OPTION is 0, the index of "Cancel"; closing the dialog also cancels.
                        // Only "Close Album" closes the album and switches orders.
                        if (result == JOptionPane.YES_OPTION || result == JOptionPane.CLOSED_OPTION) {
                            // Revert back to original order first
                            orderPanel.orderCombo.setSelectedItem(orderPanel.getOrder().getCurrentOrder());

                            return;
                        } else {
                            // Now close the album first...
                            orderPanel.getMain().getAlbumPanel().closeAlbum();

                            // Then switch to the selected order
                            orderPanel.selectOrder(orderPanel.orderCombo.getSelectedItem());

                            orderPanel.getMain().getEditPanel().updateView();
                        }

                    }
                }));
            } else {

                orderPanel.selectOrder(orderPanel.orderCombo.getSelectedItem());

                orderPanel.getMain().getEditPanel().updateView();
            }
        }

    }

    final OrderPanel2 orderPanel;
}
