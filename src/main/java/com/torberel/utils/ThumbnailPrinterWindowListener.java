/*
 * Turns a close request on the print progress dialog into a Yes/No cancel prompt, shown later on
 * the event thread. The print thread drops to minimum priority while the prompt is open.
 */
package com.torberel.utils;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

final class ThumbnailPrinterWindowListener extends WindowAdapter {
		
	final ThumbnailPrinter printer;
		
	ThumbnailPrinterWindowListener(ThumbnailPrinter printer) {
		super();
				
			this.printer = printer;
		}
		
	public void windowClosing(WindowEvent e) {
		try {

			printer.setPriority(Thread.MIN_PRIORITY);
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					String askCancelMessage = "<html><b>Do you want to cancel printing?";
					String[] possible = {"Yes","No"};
					int choice = JOptionPane.showOptionDialog(printer.progressDialog,askCancelMessage,"Cancel Printing", JOptionPane.OK_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE, null, possible, possible[1]);
						
					// Index 0 is Yes. Choosing No, or dismissing the prompt, sets the print thread
					// to maximum priority.
					if (choice == 0) {  
						printer.cancel();
					}else{
						printer.setPriority(Thread.MAX_PRIORITY);
				}
					}
			}
							);
		} catch (Exception f) {
			System.err.println("COULD NOT WAIT " + f);
		}
		
		
	}
} //end window listener
