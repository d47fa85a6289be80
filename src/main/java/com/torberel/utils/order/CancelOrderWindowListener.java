/*
 * Handles the close button of the order progress dialog. It drops the order thread to minimum
 * priority, then asks on the Swing event thread whether to cancel; Yes marks the order failed and
 * aborts it, and any other answer puts the thread back at maximum priority.
 */
package com.torberel.utils.order;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

final class CancelOrderWindowListener extends WindowAdapter
{
	CancelOrderWindowListener(OrderCreator owner)
	{
		super();
		this.owner = owner;
	}

	final OrderCreator owner;
	
    public void windowClosing(final WindowEvent e)
	{
	    try
	    {
		    owner.setPriority(Thread.MIN_PRIORITY);
			SwingUtilities.invokeLater(new Runnable(){
				public void run(){
					String message = "<html><b>Do you want to cancel this order?</b><p>" +
						"Pressing Yes will cancel the order, and pressing <p>" +
						"No will continue creating the order.";
					String[] buttons = new String[] {"Yes","No"};
					// showOptionDialog returns the index of the chosen button, so "Yes" at index 0
					// equals YES_OPTION; "No" or closing the dialog (CLOSED_OPTION) goes to the
					// else branch.
					if (JOptionPane.showOptionDialog(
							owner.progressDialog,
							message, "Cancel Order", 
								JOptionPane.OK_CANCEL_OPTION, 
								JOptionPane.WARNING_MESSAGE, 
								null,
								buttons,
								buttons[1]) == JOptionPane.YES_OPTION)
					{
						owner.failed = true;
						OrderCreator.abortFrom(owner);
					}
					else
					{
						owner.setPriority(Thread.MAX_PRIORITY);
					}
				}});
	    }
	    catch (Exception exc)
	    {
	        System.err.println("COULD NOT WAIT " + exc);
	    }
		
	}
}
