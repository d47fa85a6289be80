package com.torberel.client.webalbum;

import com.torberel.client.FeatureFlags;
import com.torberel.client.ImageMain;
import com.torberel.utils.ProgressDialog;
import com.torberel.utils.SwingUtils;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.IOException;

import javax.swing.ButtonGroup;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

/**
 * Pricing and status panel for the hosting account. Its constructor immediately checks the
 * connection and may switch the owner to the logged-in page.
 */
public class WebAlbumPricingPanel
	extends JPanel
	implements ActionListener
{
	// The main application frame
	protected ImageMain		mainFrame=null;
	
	// The object that created us
	private AlbumHostingPanel owner=null;

	// Common components
	private JTextField		inputField=null;
	private String			eventName=null;

	// Variables used while downloading
	private boolean			cancelled=false;		
	/**
	 * sharedStatus is static, so its value is shared by every instance of this panel.
	 */
	private boolean			ready=false;
	
	// Buttongroups for the various groups of options
	private ButtonGroup 	pricingGroup=null;
	
	// Constants representing the pricing options
	private static final String PRICING_PER_IMAGE="pricing_per_image";
	private static final String PRICING_MONTHLY="pricing_monthly";
	private static final String PRICING_PARTNERSHIP="pricing_partnership";
	
	// Variables for the pricing panel
	private String selectedPricing=null;
	
	// Constants for the status flags we can get from the service
	private static final String STATUS_UNREGISTERED="status_unregistered";
	private static final String STATUS_NO_PASSWORD="status_no_password";
	private static final String STATUS_NOT_PAID="status_not_paid";
	
	// This is to indicate that the password, etc is OK
	private static final String STATUS_OK="status_ok";
	
	// Shared status value
	private static String sharedStatus=null;

	/**
	 * Creates the panel and checks the connection.
	 * @throws Exception 
	 */
	public WebAlbumPricingPanel(ImageMain frame,
								AlbumHostingPanel dialog) throws Exception
	{
		super();

		mainFrame=frame;
		owner=dialog;
		eventName = dialog.getAccountId();
		
		// Runs during construction, so owner.showLoggedInPage may be called before this panel is
		// shown anywhere.
		checkAndLoad();
	}

	public void checkAndLoad()
			throws Exception
	{
		FeatureFlags.startBackgroundCheck(0);

		// Connect to service and make sure there is no trouble
		// when connecting
		if (verifyConnection(true))
		{
			// Proceed to the home page, where the user can make
			// use of the account
			owner.showLoggedInPage();
		}
	}
	
	/**
	 * Checks the connection to the web album service. Currently
	 * this always succeeds.
	 */
	private boolean verifyConnection(boolean bLogIn)
		throws IOException
	{
		// Always true, so checkAndLoad always goes on to the logged-in page. bLogIn is not used.
		return true;
	}
	
	private void showConnectionError(String title)
	{
		// The error details go at the end of the message
		String s="<html>There was an error connecting to the Northwind Photo server. <p>"+
				 "Please wait a few minutes and try again. If this<p>"+
				 "problem persists please report this to Northwind Photo:<p><p>"+
				 title;

		// Have this message come up by calling to display it on the
		// main frame
		SwingUtils.showMessageLater(mainFrame,s,"Error Connecting",JOptionPane.WARNING_MESSAGE);
	}
	
	/**
	 * Builds a progress dialog whose close box asks whether to cancel. Only the cancelled flag is
	 * set; the dialog is not disposed here.
	 */
	private ProgressDialog.ThreadDialog createProgressDialog()
	{
		// Set up the progress dialog
		ProgressDialog.ThreadDialog dialog = new ProgressDialog.ThreadDialog(mainFrame,100,mainFrame.getBounds(),false);
        dialog.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
        dialog.addWindowListener(
                new WindowAdapter()
        {
            public void windowClosing(WindowEvent evt) 
            {
                try
                {
                    SwingUtilities.invokeLater(new Runnable() 
                    {
                        public void run() 
                        {
                            // Ask the user whether to cancel the operation
                            String s="<html><b>Do you want to cancel this upload?";
                            String[] buttons = {"Cancel Upload","Continue"};
                            int answer = JOptionPane.showOptionDialog(dialog,s,"Cancel Upload?",
                                                              JOptionPane.OK_CANCEL_OPTION,JOptionPane.WARNING_MESSAGE,
                                                              null,buttons,buttons[1]);
                            // 0 is "Cancel Upload". Closing the question returns -1 and leaves
                            // cancelled unchanged.
                            if (answer==0)
                            {
                                cancelled=true;
                            }
                        }
                    });

                }
                catch (Exception e) 
                {
                    System.err.println("COULD NOT WAIT "+e);
                }
            }
        });
        
        // Set the dialog to busy
        dialog.setBusy(true);
        
        return dialog;
	}

	/**
	 * Action performed. Performs some specific actions done in this panel.
	 * If the action fails, the user is asked whether to try again.
	 */
	public void actionPerformed(ActionEvent ev)
	{
		// Despite its name, bTryAgain set to true ends the loop. It is set after a successful
		// action or when the user picks Cancel. "Try Again" (1), or closing the prompt (-1), runs
		// handleAction again with the same event.
		boolean bTryAgain=false;
		do
		{
			try
			{
				handleAction(ev);
				bTryAgain=true;
			}
			catch (Exception e)
			{
				// Let the user know that something happened.
				Object[] buttons = {"Cancel", "Try Again"};
					
				// Set up the dialog, to show the user the entire
				// text of the exception
				String s = "<html>There was a problem connecting to the Northwind Photo server <p><p>"+
				e.toString()+"<p><p>"+
				"Do you want to try again?";
					
				int choice=0;
					
			   	choice = JOptionPane.showOptionDialog(
			   		mainFrame,
					s,
					"Trouble Connecting",
					0,
               		JOptionPane.WARNING_MESSAGE,
					null,
					buttons,
					buttons[1]);
									
				// The user hit cancel, so stop trying and repaint,
				// since we have gone back to the status page
				if (choice == 0)
				{
					bTryAgain=true;
					repaint();
				}
			}
		}
		while (bTryAgain==false);
		
	}
	
	/**
	 * Action to actually be performed
	 */
	private void handleAction(ActionEvent ev)
			throws Exception
	{
		// Dispatches on the action command, unlike the name-based dispatch in
		// OnlineEventImagesPanel. Events without a command do nothing.
		String command=ev.getActionCommand();
			
		if (command == null)
			return;
			
		if (command.equals("backwelcome"))
		{
			owner.showHome();
		}
		else if (command.equals("pricingoptionselected"))
		{
			// Stores the selected component's name as the chosen pricing.
			selectedPricing=((Component)ev.getSource()).getName();
		}
	}
}
