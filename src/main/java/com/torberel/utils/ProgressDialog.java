/*
 * Provides progress bars that sit in their own dialogs, placed relative to an anchor rectangle.
 * The outer class is itself a JProgressBar that builds a JDialog around itself and implements
 * ProgressView by forwarding to the bar; setVisible and close act on that dialog rather than on
 * the bar. ThreadDialogWithMessage and ThreadDialog are CustomDialog subclasses that own a bar,
 * build their layout in the constructor and show themselves from run, so they can be passed to
 * SwingUtilities.invokeLater. findHelpFrame, used by both ProgressView classes, walks up the
 * container chain to the enclosing HelpFrame.
 */
package com.torberel.utils;

import com.torberel.client.ImageMain;
import com.torberel.client.SelectionListener;
import com.torberel.core.ui.HelpFrame;
import com.torberel.core.ui.common.ProgressView;
import com.torberel.ui.CustomDialog;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.event.WindowListener;

import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JProgressBar;

import info.clearthought.layout.TableLayout;

public class ProgressDialog extends JProgressBar implements ProgressView {

	/**
	 * Window holding this bar; every constructor creates it and places it with placeDialog or
	 * placeModalDialog.
	 */
	JDialog dialog = null;
	/**
	 * Copy of the bar's maximum, kept in step by setMaximum.
	 */
	int maximum = 0;
	int increment = 1;
	Rectangle anchorBounds = null;
	/**
	 * Region that setValue repaints at once; set when the dialog is laid out.
	 */
	Rectangle paintArea = null;
	
	/**
	 * Uses JProgressBar's default range of 0 to 100 and takes its anchor from the owner's bounds.
	 */
	public ProgressDialog(JDialog owner) {
		this.dialog = new JDialog(owner);
		
		Rectangle ownerBounds = owner.getBounds();
		placeDialog(ownerBounds);
	}
	
	public ProgressDialog(JDialog owner, int max, Rectangle anchorBounds) {
		super(0 ,max);
		this.dialog = new JDialog(owner);
		this.maximum = max;
		placeDialog(anchorBounds);
	}
	
	/**
	 * The modal flag is set before layout, and it also picks which placement method runs.
	 */
	public ProgressDialog(JFrame owner, int max, Rectangle anchorBounds, boolean modal) {
		super(0 ,max);
		this.dialog = new JDialog(owner);
		   dialog.setModal(modal);		
		this.maximum = max;
		if (!modal) {
			placeDialog(anchorBounds);			
		}else{
			placeModalDialog(anchorBounds);
		}		
	}
	
	
	private void placeDialog(Rectangle anchorBounds) {
		this.anchorBounds = anchorBounds;

		// Places a 325 by 50 dialog. 162 is about half the width, and subtracting the full 50 puts
		// the dialog's lower edge at the anchor's middle. An anchor at (0,0) of 800 by 600 gives
		// location (238,250).
		dialog.setLocation((int)(anchorBounds.getX() + anchorBounds.getWidth()/2 - 162),
						   (int)(anchorBounds.getY() + anchorBounds.getHeight()/2 - 50));		

		dialog.setResizable(false);
		dialog.setSize(new Dimension(325,50));
		
		// The bar is added and validated before getBounds below, so the bounds read are its
		// laid-out ones.
		dialog.getContentPane().add(this);

		dialog.getContentPane().validate();
		
		Rectangle paintBox = this.getBounds();
		this.paintArea = new Rectangle(paintBox.x - 10,
									   paintBox.y - 20,
									   paintBox.width + 20,
									   paintBox.height + 30);
									   paintArea= paintBox;
	}
	
	/**
	 * Same layout as placeDialog; the constructor has already applied the modality before this
	 * call.
	 */
	private void placeModalDialog(Rectangle anchorBounds) {
		this.anchorBounds = anchorBounds;

		dialog.setLocation((int)(anchorBounds.getX() + anchorBounds.getWidth()/2 - 162),
						   (int)(anchorBounds.getY() + anchorBounds.getHeight()/2 - 50));		

		dialog.setResizable(false);
		dialog.setSize(new Dimension(325,50));
		
		dialog.getContentPane().add(this);	

		dialog.getContentPane().validate();
		
		Rectangle paintBox = this.getBounds();
		this.paintArea = new Rectangle(paintBox.x - 10,
									   paintBox.y - 20,
									   paintBox.width + 20,
									   paintBox.height + 30);
									   paintArea= paintBox;
	}
	
	
	/**
	 * Keeps the maximum field equal to the bar's model.
	 */
	public void setMaximum(int max) {
		super.setMaximum(max);
		this.maximum = max;
	}
	
	
	/**
	 * Outside macOS the bar repaints at once instead of waiting for a queued repaint, so the new
	 * value shows before the caller goes on.
	 */
	public void setValue(int value) {
		super.setValue(value);
		if (!SystemPreferences.isMacOs) {
			paintImmediately(paintArea);
		}
	}
	
	
	

	/**
	 * Overridden so that showing or hiding this bar shows or hides the whole dialog.
	 */
	public void setVisible(boolean state) {
		dialog.setVisible(state);
	}
	
	
	/**
	 * Disposing the dialog releases its window resources, and the bar goes with it.
	 */
	public void close() {
		dialog.dispose();
	}
	
	public void setDialogTitle(String title) {
		dialog.setTitle(title);
	}

	public void addDialogWindowListener(WindowListener listener) {
		dialog.addWindowListener(listener);
	}

	public void setDialogModal(boolean modal) {
		dialog.setModal(modal);
	}
	
	public void setCloseOperation(int op) {
		dialog.setDefaultCloseOperation(op);
	}


	public void bringToFront() {
		dialog.toFront();
	}


	/**
	 * ProgressView calls map onto the bar: start sets the maximum, and a step sets the value.
	 */
	public void startProgress(int maximum) {
		setMaximum(maximum);
	}
	

	/**
	 * The argument becomes the bar's absolute value; it is not added to the current value.
	 */
	public void stepProgress(int increment) {
		setValue(increment);
	}
	
	
	/**
	 * The text shows only while string painting is on.
	 */
	public void setProgressText(String text) { 
		setString(text);

	}
	
	public void showLabel(String text) {
	}

	
	/**
	 * Goes through the overridden setVisible, so the dialog is hidden.
	 */
	public void hideProgress() {
		this.setVisible(false);
	}
	
	public void hideLabel() { }
	
	public boolean isRunning() { 
		return true; 
	}
	
	public boolean andRunning(boolean copy) { 
		return true; 
	}
	
	public int getProgress() {
	 	return getValue();  	
	}

	public int getMaxProgress() {
	 	return getMaximum();  	
	}
	
	public boolean isTextPainted() {
	 	return isStringPainted();  	
	}
	
	public void markRunning() { }

	public void markStopped() { }

	
	/**
	 * Finds the HelpFrame that contains this bar, or null when the bar is not inside one.
	 */
	public HelpFrame getContext() {
		return findHelpFrame(getParent());		
	}

	/**
	 * Climbs parent containers until it meets a HelpFrame or the top. A null start, or a chain
	 * with no HelpFrame, returns null.
	 */
	private static HelpFrame findHelpFrame(Container c) {
		while (c != null && !(c instanceof HelpFrame)) {
			c = c.getParent();
		}
		return (HelpFrame)c;
	}


	/**
	 * Dialog with an optional message label above a progress bar. Each constructor records its
	 * arguments and then calls unregisterDialog, which reads them to build the window, so the
	 * fields must be set first. Constructors without a maximum leave the range at 0 to 0 until
	 * startProgress or setIndex changes it.
	 */
	public static class ThreadDialogWithMessage extends CustomDialog implements Runnable, ProgressView {
	
		private JProgressBar progressBar;
	
		private Rectangle anchorBounds;
		private int maximum = 0;
		private int width = 325;
		private int height = 75;
		private String message = null;
		private String title = null;
		
	
		public ThreadDialogWithMessage(JDialog owner, Rectangle anchorBounds, boolean modal,  int width, int height, String title, String msg) {
			super(ImageMain.instance,owner,"",modal);
			this.anchorBounds = anchorBounds;
			this.width = width;
			this.height = height;
			this.title = title;
			this.message = msg;
			unregisterDialog();
		}
	
		public ThreadDialogWithMessage(JDialog owner, int maximum, Rectangle anchorBounds, boolean modal,  int width, int height, String title, String msg) {
			super(ImageMain.instance,owner,"",modal);
			this.maximum = maximum;
			this.anchorBounds = anchorBounds;
			this.width = width;
			this.height = height;
			this.title = title;
			this.message = msg;
			unregisterDialog();
		}
		
		
		public ThreadDialogWithMessage(JFrame owner, int maximum, Rectangle anchorBounds, boolean modal,  int width, int height, String title, String msg) {
			super(ImageMain.instance,owner,"",modal);
			this.maximum = maximum;
			this.anchorBounds = anchorBounds;
			this.width = width;
			this.height = height;
			this.title = title;
			this.message = msg;
			unregisterDialog();
		}
		
		
		public ThreadDialogWithMessage(JFrame owner, Rectangle anchorBounds, boolean modal,  int width, int height, String title, String msg) {
			super(ImageMain.instance,owner,"",modal);
			this.anchorBounds = anchorBounds;
			this.width = width;
			this.height = height;
			this.title = title;
			this.message = msg;
			unregisterDialog();
		}
		
		
		public ThreadDialogWithMessage(JFrame owner, Rectangle anchorBounds, boolean modal,  int width, int height, String title, String msg, boolean isHiddenCloseBox) {
			super(ImageMain.instance,owner,"",modal,isHiddenCloseBox);
			this.anchorBounds = anchorBounds;
			this.width = width;
			this.height = height;
			this.title = title;
			this.message = msg;
			unregisterDialog();
		}
		
		
	
	
		
		/**
		 * Builds and places the window. The table has columns 30, fill and 30, and rows 15,
		 * preferred, 10, 30 and 15. The message spans columns 1 to 2 in row 1, and the bar sits in
		 * row 3, which is 30 pixels tall.
		 */
		private void unregisterDialog() {
	
			progressBar = new JProgressBar(0,maximum);
	
			double[][] dialogSize = { 
					{30,TableLayout.FILL,30},
					{15,TableLayout.PREFERRED,10,30,15}
					};
			
			this.getContentPane().setLayout(new TableLayout(dialogSize));
	
			
			this.setTitle(title);
			
	
			
			// A null or empty message adds no label.
			if (message !=null && !"".equals(message)) {
				JLabel lblMsg = new JLabel(message);
				this.getContentPane().add(lblMsg, "1,1,2,1"); 
			}
			
	
			this.getContentPane().add(progressBar,"1,3"); 
			this.pack();
			// Centres the dialog horizontally on the anchor and lifts it by its full height. An
			// anchor of (100,100) sized 600 by 400, with a 325 by 75 dialog, gives location
			// (238,225).
			this.setLocation((int)(anchorBounds.getX() + anchorBounds.getWidth()/2 - width/2),
						     (int)(anchorBounds.getY() + anchorBounds.getHeight()/2 - height));		
	
			this.setResizable(false);
	
			System.out.println("PROG BAR PREFERRED SIZE: " + this.getContentPane().getPreferredSize());
			
			// The fixed size set here replaces the size that pack chose.
			this.setSize(new Dimension(this.width, this.height));
			
			this.getContentPane().validate();
				
		}
	
	
		public void run() {
	 	setVisible(true);
			}
	
		
		public void setLevel(int value) {
	
			if (progressBar != null) {			
		 	progressBar.setValue(value);
			}
		}
		

		/**
		 * Turns the bar's text on or off; text from setCaption appears only while it is on.
		 */
		public void setBusy(boolean busy) {
				progressBar.setStringPainted(busy);		
	
		}
	
	
		public void setCaption(String caption) {
			progressBar.setString(caption);
		}
		
		/**
		 * Sets the bar's maximum, not its value; startProgress delegates here.
		 */
		public void setIndex(int index) {
		 	progressBar.setMaximum(index);
		}
		
	
		/**
		 * Uses the fixed 325 by 50 offsets of the outer class, not this dialog's width and height
		 * fields.
		 */
		public void centerOn(Rectangle bounds) {
			
			this.setLocation((int)(bounds.getX() + bounds.getWidth()/2 - 162),
						     (int)(bounds.getY() + bounds.getHeight()/2 - 50));
		}
	
	
		public JProgressBar initDecorations() {
			return this.progressBar;
		}
		public void startProgress(int maximum) {
			setIndex(maximum);
		}
		public void stepProgress(int increment) {
			setLevel(increment);
			
		}
		public void setProgressText(String text) {
			setCaption(text);
		}
		public void showLabel(String text) { }
		public void hideLabel() { }
		public void hideProgress() { 
			progressBar.setVisible(false);
		}
		public boolean isRunning() { return true; }
		public boolean andRunning(boolean copy) { return true; }
		public int getProgress() { return progressBar.getValue(); }
		public int getMaxProgress() { return progressBar.getMaximum(); }
		/**
		 * Reports whether the bar paints its text.
		 */
		public boolean registerDialog() {
			
			return progressBar.isStringPainted();
		}
		
		/**
		 * Starts from the bar's parent, so the search goes up through this dialog.
		 */
		public HelpFrame getContext() {
			return findHelpFrame(progressBar.getParent());
		}
		
		public void markRunning() { }
		public void markStopped() { }
		
	}



	/**
	 * Dialog with a bar filling a fixed-size window and no message; ThumbnailPrinter uses it for
	 * print progress.
	 */
	public static class ThreadDialog extends CustomDialog implements Runnable {
	
	JProgressBar progressBar;
	
	Rectangle anchorBounds;
	
	int maximum = 0;
	
		/**
		 * This constructor always makes the dialog modal.
		 */
		public ThreadDialog(JDialog owner,int maximum, Rectangle anchorBounds) {
			super(ImageMain.instance,owner,"",true);			
	
			this.maximum = maximum;
			this.anchorBounds = anchorBounds;
			registerDialog();
		}
	
	
	
		
		public ThreadDialog(JDialog owner, int maximum, Rectangle anchorBounds, boolean modal) {
			super(ImageMain.instance,owner,"",modal);			
			this.maximum = maximum;
			this.anchorBounds = anchorBounds;			
			registerDialog();
		}
	


	
		public ThreadDialog(JFrame owner, int maximum, Rectangle anchorBounds, boolean modal) {
			super(ImageMain.instance,owner,"",modal);			
			this.maximum = maximum;
			this.anchorBounds = anchorBounds;			
			registerDialog();
		}
		
		
		/**
		 * The owner must be a JFrame as well as a SelectionListener, or the casts throw
		 * ClassCastException. The frame's bounds become the anchor.
		 */
		public ThreadDialog(SelectionListener owner, int maximum, boolean modal) {
			super(owner,(JFrame)owner,"",modal);			
			this.maximum = maximum;
			this.anchorBounds = ((JFrame)owner).getBounds();			
			registerDialog();
		}
		
		
		
	
		/**
		 * Lays out the dialog at 325 wide and 50 tall, or 30 tall on macOS. It is placed with the
		 * same offsets as the outer class, and the bar fills the content pane.
		 */
		private void registerDialog() {
			int yDim = 50;
			if (SystemPreferences.isMacOs) {
				yDim = 30;
			}
			
			this.setSize(new Dimension(325,yDim));
			
			this.setLocation((int)(anchorBounds.getX() + anchorBounds.getWidth()/2 - 162),
						     (int)(anchorBounds.getY() + anchorBounds.getHeight()/2 - 50));
	
			this.setResizable(false);
	
	
			progressBar = new JProgressBar(0,maximum);
	
			this.getContentPane().setLayout(new BorderLayout());
	
			this.getContentPane().add(progressBar,BorderLayout.CENTER);
	
			this.getContentPane().validate();
					
		}
	
	
		/**
		 * ThumbnailPrinter passes this to SwingUtilities.invokeLater, so a modal setVisible blocks
		 * inside that event-thread callback rather than on the printing thread.
		 */
		public void run() {
	 	setVisible(true);
			}
	
		
		public void setLevel(int value) {
	
			if (progressBar != null) {			
		 	progressBar.setValue(value);
			}
		}
		
	
	
	
		public void setBusy(boolean busy) {
				progressBar.setStringPainted(busy);		
	
		}
	
		public void setCaption(String caption) {
			progressBar.setString(caption);
		}
		
		/**
		 * Sets the maximum; ThumbnailPrinter calls it once per page with that page's image count.
		 */
		public void setIndex(int index) {
		 	progressBar.setMaximum(index);
		}
		
	
		public void centerOn(Rectangle bounds) {
			
			this.setLocation((int)(bounds.getX() + bounds.getWidth()/2 - 162),
						     (int)(bounds.getY() + bounds.getHeight()/2 - 50));		
		}
	
		public JProgressBar initDecorations() {
			return this.progressBar;
		}
		
	}



}
