/*
 * Builds a storefront and album-review home screen, then swaps this panel's contents for help
 * pages, an embedded web browser, an event preview or a hosting panel as buttons are pressed.
 * Every button routes through actionPerformed by action command. The connection check, login check
 * and hosting-panel creation run on worker threads behind a wait dialog before the view is
 * rebuilt. The browser panel is reused until logout, an account change or a return to feedback
 * clears it. contentPanel marks the current main area, for centring dialogs and for skipping stale
 * home rebuilds.
 */
package com.torberel.client.webalbum;

import com.torberel.client.ImageMain;
import com.torberel.client.ImageProject;
import com.torberel.client.FeatureFlags;
import com.torberel.client.webalbum.browser.WebAlbumBrowserPanel;
import com.torberel.ui.MessageDialog;
import com.torberel.utils.MonthNames;
import com.torberel.utils.ResourceLoader;
import com.torberel.utils.account.PhotographerRegistrationWizard;
import com.torberel.utils.SwingUtils;
import com.torberel.utils.SystemPreferences;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;

import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.SwingUtilities;
import javax.swing.border.LineBorder;

import info.clearthought.layout.TableLayout;

/**
 * Main album hosting panel. This panel's role is to invoke other panels for various steps
 * involved in creating or updating an event and direct it to an outside display window.
 *
 */
public class AlbumHostingPanel extends JPanel implements Runnable, ActionListener {

	/**
	 * Owning main window, used as a dialog parent and as the source of the current project and
	 * lab.
	 */
	private ImageMain im = null;	
	/**
	 * Created lazily by showUserFeedback, updateBrowser or showLoggedInPage and then reused;
	 * onAccountChanged, logout and returnToFeedback set it back to null so the next view builds a
	 * fresh one.
	 */
	private WebAlbumBrowserPanel browser = null;
	private OnlineEventImagesPanel ep = null;
	/**
	 * Each constructor call overwrites this, so it always points at the most recently built panel.
	 */
	public static AlbumHostingPanel instance = null;
	/**
	 * Set only inside connectAlbumHosting through setHostingPanel and read back by
	 * returnToFeedback.
	 */
	private WebAlbumHostingPanel hostingPanel = null;
	/**
	 * Filled from the current settings only after ensureLoggedIn passes, and blanked by logout;
	 * stays null before either runs.
	 */
	private String accountId = null;
	private String userName = null;
	/**
	 * The home page's lower table or a help page's bordered panel; getContentBounds centres the
	 * wait dialog on it and showHome compares against it to detect that the view has changed.
	 */
	private JPanel contentPanel = null;
	/**
	 * Single-cell wrapper handed out by getWrapperPanel; it holds either a scroll pane around this
	 * panel or this panel directly.
	 */
	private JPanel outerPanel = null;
	private Component gScrollPane = null;
	/**
	 * While true, onAccountChanged leaves the current view and browser untouched.
	 */
	private boolean skipReload = false;
	
	/**
	 * Page keys given to the browser panel in place of a URL; PAGE_WELCOME_SCREEN is what
	 * showLoggedInPage opens when no browser exists yet.
	 */
	public static final String PAGE_WELCOME_SCREEN = "browser_page_welcome_screen";
	public static final String PAGE_VIEW_COMMENTS = "browser_page_view_comments";
	public static final String PAGE_STOREFRONTS_HOWITWORKS = "browser_page_storefronts_howitworks";
	public static final String PAGE_ALBUMREVIEWS_HOWITWORKS = "browser_page_albumreviews_howitworks";
	public static final String PAGE_FIRST_TIME_SETUP = "browser_page_first_time_setup";
	public static final String PAGE_CHANGE_PRICING_PLAN = "browser_page_change_pricing_plan";
	public static final String PAGE_QUICK_ACCOUNT_SETUP = "browser_page_quick_account_setup";
	public static final String GET_STOREFRONT_PRICING_INFO_TEXT = "getStorefrontPricingInfoText";
	
	/**
	 * The wrapper must exist before run() is called, because buildHomePage clears and refills
	 * outerPanel; calling run() first would dereference a null wrapper.
	 */
	public AlbumHostingPanel(ImageMain im) {
		this.im = im;
		instance = this;
		
		// One FILL row and column, so the wrapper's only child takes the whole area.
		double[][] size = new double[][] {
			{TableLayout.FILL}, // Columns
			{TableLayout.FILL} // Rows
		};				
		outerPanel = new JPanel(new TableLayout(size));
		
		// Builds the home page at once, so the wrapper already has content when the constructor
		// returns.
		run();
	}
	
	public void run() {
		showHome();
	}
	
	public JPanel getWrapperPanel() {
		return outerPanel;
	}
	
	public WebAlbumBrowserPanel getBrowser() {
		return browser;
	}
	
	/**
	 * Shows the plain home page right away, then asks the server on a background thread how many
	 * current events the photographer has; only when that count is zero is the home page rebuilt
	 * with the demo strip.
	 */
	public void showHome() {
		buildHomePage(false);
		// Captured so the later callback can tell whether this same home view is still showing.
		final Component homePanel = contentPanel;
		new Thread() {
			public void run() {
				try {
					// The server replies with a string that is parsed here; a count of 3, for
					// example, leaves the plain home page as it is.
					int numEvents = Integer.valueOf(WebAlbumApi.getNumberCurrentEvents(
							FeatureFlags.getPhotographerId())).intValue();
					if( numEvents == 0 ) {
						SwingUtilities.invokeLater(new Runnable() {
							public void run() {
								// Rebuilds only if the user has not moved to another view in the
								// meantime; otherwise the rebuild would wipe out the newer screen.
								// It runs on the event thread through invokeLater.
								if( homePanel == AlbumHostingPanel.this.getContentPanel()
										&& homePanel.getParent() == AlbumHostingPanel.this ) {
									AlbumHostingPanel.this.buildHomeFor(AlbumHostingPanel.this, true);
								}
							}
						});
					}
				} catch (IOException e) {
					// A failed request just leaves the plain home page in place.
					e.printStackTrace();
				}
			}
		}.start();
	}
	
	/**
	 * This creates the initial home page screen for Album Review and Storefront
	 */
	private void buildHomePage(boolean steppedDemo) {
		
		// Grows to the widest preferred width among the four buttons, so that all four can later
		// be given the same width.
		double btnMinWidth = 0.0;
		
		// With no demo, both demo rows are zero pixels high and the strip collapses. With the
		// demo, the strip gets 140 px plus a 10 px gap, and the lower table's top buffer drops
		// from 40 to 5.
		int demoPrefHeight = 0;
		int demoBuffer = 0;
		int lowerTableBuffer = 40;

		
		if (steppedDemo) {
			demoPrefHeight = 140;
			demoBuffer = 10;
			lowerTableBuffer = 5;
		}

		
		//first define layout and gaps
		double[][] contentSize = new double[][] {
			{10, 0.5, 650, 0.5, 10}, // Columns
			{10, demoPrefHeight, demoBuffer, 325, TableLayout.FILL, 10} // Rows
		};
		// Outer grid: 10 px margins and a 650 px centre column, with the spare width split evenly
		// between the two 0.5 columns. The demo strip goes into cell 2,1 and the lower table into
		// cell 2,3 (325 px high).
		setLayout(new TableLayout(contentSize));
		
		String reviewEventTitle = "";
		
		Icon helpDeskIcon = null;
		Icon onlineAccountIcon=null;
		Icon onlinePaymentIcon=null;
		Icon onlineStorefrontIcon=null;
		Icon onlineCouponIcon=null;
				
		boolean onMac = SystemPreferences.isMacOs;
		
		// Either way the value is a tag name used to bold every title label below.
		int buffer = (onMac ? 5 : 6);
		String htmltag = (onMac ? "strong" : "b");

		// Demo strip grid: the title spans columns 1 to 3 of row 1, the button sits in the 200 px
		// column of row 3, and the separator spans all columns in row 5.
		double[][] contentSize2 = new double[][] {
				{0.37, 80, 200, 80, 0.63}, // Columns
				{40.0, TableLayout.PREFERRED, 5, 35, 20, 2, 10} // Rows
		};
			
		JPanel theSteps = new JPanel(new TableLayout(contentSize2));
			
		if (steppedDemo) {
			String demoTitle = "<html><font size=5>" + "<" + htmltag + ">" + "Demo your storefront in 30 seconds!" +"</"+ htmltag +">";
			theSteps.add(new JLabel(demoTitle,JLabel.CENTER),"1,1,3,1");
			
			JButton step1 = new JButton("<html><font size=4><strong>FREE</strong> Storefront Demo");
			step1.addActionListener(this);
			// actionPerformed maps this command to createDemoStorefront.
			step1.setActionCommand("buildstorefrontpreview");
			theSteps.add(step1,"2,3");
				
			JSeparator jsepTop = new JSeparator();
			theSteps.add(jsepTop,"0,5,4,5");
			
		}
		
		// The layout is set first, then the previous view's children are removed before the new
		// ones are added. The strip is added even when it is empty, and its zero-height rows keep
		// it hidden.
		removeAll();
		add(theSteps, "2,1");
		
		//Now build the bottom portion of the home page
		
		double[][] contentSize1 = new double[][] {
				{TableLayout.PREFERRED, 130, 50, TableLayout.PREFERRED, 130}, // Columns
				{lowerTableBuffer, 35, 20, TableLayout.PREFERRED, 25, 22, 5, TableLayout.PREFERRED, 35,  22, 15, TableLayout.PREFERRED, 25, 22, 5, 22} // Rows
		};
		
		// Lower table: columns 0 and 1 hold the storefront side, columns 3 and 4 the album-review
		// side, and column 2 is a 50 px gap. Rows 1, 3, 5, 7, 9 and 11 hold the title,
		// explanation, subtitle, main button, help heading and info button.
		JPanel p = new JPanel(new TableLayout(contentSize1));
		
		String title = "<html><font size=5>" + "<" + htmltag + ">" + "Online Storefronts" +"</"+ htmltag +">";
		
		p.add(new JLabel(title), "0,1,1,1");
		String explanation = "<html><font size=4>"+ "Host your photos online for your<br>customers to view and purchase.";

		p.add(new JLabel(explanation), "0,3,1,3");
		title = "<html><font size=4>" + "<" + htmltag + ">" + "Create and Review Events" + "</" + htmltag + ">";
		
		p.add(new JLabel(title), "0,5,1,5");
		
		
		double[][] contentSize3 = new double[][] {
				{TableLayout.PREFERRED}, // Columns
				{TableLayout.PREFERRED} // Rows
		};		
		// Each button sits in its own PREFERRED-sized panel, so the table cell does not stretch it
		// and the width set later takes effect.
		JPanel btnPanel = new JPanel(new TableLayout(contentSize3));
		JButton step3 = new JButton("Online Account & Storefront");
		step3.addActionListener(this);
		step3.setActionCommand("onlineecommerce");
		// Example: preferred widths of 190, 160, 110 and 175 leave btnMinWidth at 190, and all
		// four buttons then become 190 px wide.
		if ( step3.getPreferredSize().getWidth() > btnMinWidth ) { 
			btnMinWidth = step3.getPreferredSize().getWidth();
		}
		btnPanel.add(step3,"0,0");
		
		p.add(btnPanel, "0,7");
		
		
		double[][] contentSize3a = new double[][] {
				{0.37, TableLayout.PREFERRED, 0.63}, // Columns
				{22} // Rows
		};		
		
		// The 0.37 and 0.63 columns place the help heading off-centre across the full table width
		// (columns 0 to 4 of row 9).
		JPanel helpLabel = new JPanel(new TableLayout(contentSize3a));
		
		
		title = "<html><font size=4>" + "<" + htmltag + ">" + "Online Help & Pricing Options" +"</"+ htmltag +">";
		
		helpLabel.add(new JLabel(title), "1,0");
		
		p.add(helpLabel, "0,9,4,9");
		
		btnPanel = new JPanel(new TableLayout(contentSize3));
		JButton step4 = new JButton("Storefront Information");
		step4.addActionListener(this);
		step4.setActionCommand("howstorefrontswork");
		if ( step4.getPreferredSize().getWidth() > btnMinWidth ) { 
			btnMinWidth = step4.getPreferredSize().getWidth();
		}
		btnPanel.add(step4,"0,0");
		
		p.add(btnPanel, "0,11");
		
		
		title = "<html><font size=5>" + "<" + htmltag + ">" + "Online Album Review" +"</"+ htmltag +">";
		p.add(new JLabel(title), "3,1,4,1");
		explanation = "<html><font size=4>" + "Publish your matted and flush album designs<br>online for customer approval and feedback.";
		p.add(new JLabel(explanation), "3,3,4,3");
		title = "<html><font size=4>" + "<" + htmltag + ">" + "Album Review and Activation" + "</" + htmltag + ">";
		p.add(new JLabel(title), "3,5,4,5");
		
		btnPanel = new JPanel(new TableLayout(contentSize3));
		JButton step7=new JButton("Album Review");
		step7.addActionListener(this);
		step7.setActionCommand("albumhosting");
		if ( step7.getPreferredSize().getWidth() > btnMinWidth ) { 
			btnMinWidth = step7.getPreferredSize().getWidth();
		}
		btnPanel.add(step7,"0,0");
		p.add(btnPanel, "3,7");
		
		btnPanel = new JPanel(new TableLayout(contentSize3));
		JButton step8 = new JButton("Album Review Information");
		step8.addActionListener(this);
		step8.setActionCommand("howalbumhostingworks");
		if ( step8.getPreferredSize().getWidth() > btnMinWidth ) { 
			btnMinWidth = step8.getPreferredSize().getWidth();
		}
		btnPanel.add(step8, "0,0");
		p.add(btnPanel, "3,11");
		
		// Widths are set only after all four buttons have been measured. Each keeps its own
		// height, and Math.ceil rounds a fractional width such as 189.4 up to 190.
		step3.setPreferredSize(new Dimension((int) Math.ceil(btnMinWidth),
				(int) Math.ceil(step3.getPreferredSize().getHeight())));
		
		step4.setPreferredSize(new Dimension((int) Math.ceil(btnMinWidth),
				(int) Math.ceil(step4.getPreferredSize().getHeight())));

		step7.setPreferredSize(new Dimension((int) Math.ceil(btnMinWidth),
				(int) Math.ceil(step7.getPreferredSize().getHeight())));
		step8.setPreferredSize(new Dimension((int) Math.ceil(btnMinWidth),
				(int) Math.ceil(step8.getPreferredSize().getHeight())));
		
		// showHome's stale-view check compares against this reference.
		contentPanel = p;
		add(p, "2,3");
		
		invalidate();
		validate();
		
		// A new scroll pane wraps this panel on each build; adding this panel to it detaches the
		// panel from any earlier parent.
		gScrollPane = new JScrollPane(this);
		
		outerPanel.removeAll();
		outerPanel.add(gScrollPane, "0,0");
		outerPanel.invalidate();
		outerPanel.validate();
		repaint();
	}
	
	
	/**
	 * Help page layout: a Back button above and below a bordered panel that shows a remote
	 * overview page in a read-only editor pane. If loading throws IOException, a label with
	 * fallback text takes the editor's place.
	 */
	private void showAlbumReviewHelp() {
		double[][] contentSize4 = new double[][] {
				{10, 0.5, 600, 0.5, 10}, // Columns
				{10, TableLayout.PREFERRED, TableLayout.PREFERRED, TableLayout.PREFERRED, TableLayout.FILL, 10} // Rows
		};
		
		// Row 1 holds the top Back button, row 2 the help panel and row 3 the bottom Back button,
		// all in the 600 px centre column.
		setLayout(new TableLayout(contentSize4));
		
		
		double[][] contentSize5 = new double[][] {
				{20, TableLayout.FILL, 20}, // Columns
				{TableLayout.FILL, 20} // Rows
		};
		
		JPanel innerPanel = new JPanel(new TableLayout(contentSize5));
		innerPanel.setBorder(new LineBorder(Color.GRAY, 1));
		
		JEditorPane jep = null; 
		try {
			jep = new JEditorPane("http://www.brightfield.example/website2/lpds_files/album_review_overview.html");		

			jep.setEditable(false);   
			innerPanel.add(jep,"1,0");

		} catch (IOException e) {
			e.printStackTrace();
			innerPanel.add(new JLabel("<html><strong><font size=+1>" +
					"<br>There was a problem connecting to the Internet to load the Album Review Overview. " +
					"<br><br>Please visit the Brightfield website www.brightfield.example, and click on " +
					"\"Online Services\" to find out more about our Album Review service"),"1,0");
		}
		
		// Set so that wait dialogs opened from this page are centred on the help area.
		contentPanel = innerPanel;		
		
		removeAll();
		
		// The Back button gets a fixed 85 px column after a zero-width spacer.
		double[][] contentSize6 = new double[][] {
				{0, 85, TableLayout.FILL}, // Columns
				{10, TableLayout.FILL, 10} // Rows
		};
		JPanel returnPanel = new JPanel(new TableLayout(contentSize6));
		
		JButton back = new JButton("<html><font size=4>&lt;&nbsp;Back");
		back.addActionListener(this);
		back.setActionCommand("backtomainpagefrombrowser");
		
		returnPanel.add(back,"1,1");
		
		add(returnPanel, "2,1");
		add(innerPanel, "2,2");
		
		// A second panel and button are built because a Swing component can have only one parent;
		// adding the first pair again would move it out of row 1.
		returnPanel = new JPanel(new TableLayout(contentSize6));
		
		back = new JButton("<html><font size=4>&lt;&nbsp;Back");
		back.addActionListener(this);
		back.setActionCommand("backtomainpagefrombrowser");
		
		returnPanel.add(back,"1,1");
		
		add(returnPanel, "2,3");
		
		
		invalidate();
		validate();
		
		outerPanel.removeAll();
		outerPanel.add((new JScrollPane(this)), "0,0");
		outerPanel.invalidate();
		outerPanel.validate();
		repaint();

	}
	
	
	/**
	 * Same layout and fallback handling as showAlbumReviewHelp, but loading the storefront
	 * overview page.
	 */
	private void showStorefrontHelp() {
		double[][] contentSize4 = new double[][] {
				{10, 0.5, 600, 0.5, 10}, // Columns
				{10, TableLayout.PREFERRED, TableLayout.PREFERRED, TableLayout.PREFERRED, TableLayout.FILL, 10} // Rows
		};
		
		setLayout(new TableLayout(contentSize4));
		
		
		double[][] contentSize5 = new double[][] {
				{20, TableLayout.FILL, 20}, // Columns
				{TableLayout.FILL, 20} // Rows
		};
		
		JPanel innerPanel = new JPanel(new TableLayout(contentSize5));
		innerPanel.setBorder(new LineBorder(Color.GRAY, 1));
		
		JEditorPane jep = null; 
		try {
			jep = new JEditorPane("http://www.brightfield.example/website2/lpds_files/online_storefront_overview.html");		

			jep.setEditable(false);   
			innerPanel.add(jep,"1,0");
			
		} catch (IOException e) {
			e.printStackTrace();
			innerPanel.add(new JLabel("<html><strong><font size=+1>" +
					"<br>There was a problem connecting to the Internet to load the Storefront Overview. " +
					"<br><br>Please visit the Brightfield website www.brightfield.example, and click on " +
					"\"Online Services\" to find out more about our Storefronts"),"1,0");
		}
		contentPanel = innerPanel;
		
		
		removeAll();
		
		double[][] contentSize6 = new double[][] {
				{0, 85, TableLayout.FILL}, // Columns
				{10, TableLayout.FILL, 10} // Rows
		};
		JPanel returnPanel = new JPanel(new TableLayout(contentSize6));
		
		JButton back = new JButton("<html><font size=4>&lt;&nbsp;Back");
		back.addActionListener(this);
		back.setActionCommand("backtomainpagefrombrowser");
		
		returnPanel.add(back,"1,1");
		add(returnPanel, "2,1");
		
		add(innerPanel, "2,2");
		
		returnPanel = new JPanel(new TableLayout(contentSize6));
		
		back = new JButton("<html><font size=4>&lt;&nbsp;Back");
		back.addActionListener(this);
		back.setActionCommand("backtomainpagefrombrowser");
		
		returnPanel.add(back,"1,1");
		
		add(returnPanel, "2,3");
		
		
		invalidate();
		validate();
		
		outerPanel.removeAll();
		outerPanel.add((new JScrollPane(this)), "0,0");
		outerPanel.invalidate();
		outerPanel.validate();
		repaint();

		
	}

	
	
	public void setSkipReload(boolean val) {
		skipReload = val;
	}
	
	/**
	 * Unless reloads are being skipped, drops the browser and rebuilds the home page from scratch.
	 */
	public void onAccountChanged(ImageProject p) {
		// the current view is kept while skipReload is set
		if( !skipReload ) {
			browser = null;
			removeAll();
			showHome();
		}
	}
	
	/**
	 * On a new thread: shows the wait dialog, checks the connection and then the login, and stops
	 * if either check returns false. On success it schedules showLoggedInPage on the event thread.
	 */
	public void startInternetCheck() {
		
		Thread t = new Thread(new Runnable() {
			public void run() {
				MessageDialog waitDialog = AlbumHostingPanel.this.showWaitDialogFor(AlbumHostingPanel.this);
				// A false result means the user pressed Cancel in the connection prompt.
				if( !AlbumHostingPanel.this.ensureInternetConnection(waitDialog)) {
					waitDialog.dispose();
					return;
				}
				if( !AlbumHostingPanel.this.ensureLoggedIn(waitDialog)) {
					waitDialog.dispose();
					return;
				}	
				
				double[][] contentSize1 = new double[][] {
						{10, TableLayout.FILL, 10}, // Columns
						{10, TableLayout.FILL, 10} // Rows
				};				
				AlbumHostingPanel.this.setLayout(new TableLayout(contentSize1));
				
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						AlbumHostingPanel.this.showLoggedInPage();
					}
				});
				
				// Keeps the wait dialog up for another 500 ms after the page has been scheduled,
				// then disposes of it from this thread.
				try {
					Thread.sleep(500);
				} catch (Exception e) {
					e.printStackTrace();
				}
				waitDialog.dispose();
			}
		});
		
		t.start();
	}
	
	private MessageDialog showWaitDialog() {
		
		// Positioned using getContentBounds, so contentPanel must be showing on screen when this
		// is called.
		MessageDialog waitDialog = 
			new MessageDialog(im, "Please Wait..", "Testing Internet Connection...", 
					ResourceLoader.loadImageIcon("hourglass.gif"), false);
		waitDialog.setLocation(SwingUtils.getCenteredPoint(waitDialog.getSize(), 
				this.getContentBounds()));	
		waitDialog.setVisible(true);		
		return waitDialog;
	}
	
	/**
	 * Connects to the album hosting server and populates the AlbumHostingPanel with those results.
	 */
	private void connectAlbumHosting() {
				
		// Runs the same connection and login checks as startInternetCheck on its own thread, then
		// builds the hosting panel and places it in the centre cell of a 10 px margin grid.
		new Thread(new Runnable() {
			public void run() {
				MessageDialog waitDialog = AlbumHostingPanel.this.showWaitDialogFor(AlbumHostingPanel.this);
				if( !AlbumHostingPanel.this.ensureInternetConnection(waitDialog)) {
					waitDialog.dispose();
					return;
				}
				if( !AlbumHostingPanel.this.ensureLoggedIn(waitDialog)) {
					waitDialog.dispose();
					return;
				}	
				
				double[][] contentSize1 = new double[][] {
						{10, TableLayout.FILL, 10}, // Columns
						{10, TableLayout.FILL, 10} // Rows
				};				
				AlbumHostingPanel.this.setLayout(new TableLayout(contentSize1));				
				
				try{
				// The hosting panel is kept in hostingPanel. returnToFeedback shows it again later, so it
				// must have been set here first.
				setHostingPanel(AlbumHostingPanel.this, new WebAlbumHostingPanel(getImageMainOf(AlbumHostingPanel.this), AlbumHostingPanel.this));
				}catch(Exception e){
					SwingUtils.showMessageLater( (Component) getImageMainOf(AlbumHostingPanel.this),
							"<html>There was an error connecting to the Brightfield server. "
							+ "<p>Please wait a few minutes and try again. If " +
							"<p>this problem persists please report it to Brightfield.", "Error Connecting", JOptionPane.WARNING_MESSAGE);
					e.printStackTrace();
					return;
				}
				// Replaces everything in this panel with the hosting panel stored just above.
				AlbumHostingPanel.this.removeAll();
				AlbumHostingPanel.this.add(getHostingPanel(AlbumHostingPanel.this),"1,1");
				AlbumHostingPanel.this.invalidate();
				AlbumHostingPanel.this.validate();
				AlbumHostingPanel.this.repaint();
				
				try {
					Thread.sleep(500);
				} catch (Exception e) {
					e.printStackTrace();
				}
				waitDialog.dispose();
			}
		}).start();				
	}
	
	
	/**
	 * Loads the given page into the browser and shows it with a button leading back
	 * to the album hosting view.
	 */
	public void showUserFeedback(String url, ArrayList postParams) {
		// A browser that already exists loads the new URL with the POST parameters instead of
		// being rebuilt, so it survives between views.
		if (browser == null) {
			browser = new WebAlbumBrowserPanel(this, url, postParams);
		} else {
			browser.loadUrlWithParams(url, postParams);
		}

		// After this, the panel is put straight into the wrapper rather than inside a scroll pane.
		removeAll();
		outerPanel.removeAll();

		int sBuf = 5;
		// The back button sits at column 1 of row 1; the browser spans columns 1 and 2 of the FILL
		// row 3.
		double[][] contentSize = new double[][] {
				{sBuf, TableLayout.PREFERRED, TableLayout.FILL, sBuf},
				{sBuf, TableLayout.PREFERRED, 10, TableLayout.FILL, sBuf} // Rows
		};
		
		setLayout(new TableLayout(contentSize));
		
				//Add back button
				JButton back=new JButton("<html><font size=4>&lt;&nbsp;Back to Album Design Hosting");
				back.addActionListener(this);
				// actionPerformed maps this command to returnToFeedback, which shows the hosting
				// panel again.
				back.setActionCommand("backtouserfeedbackwindow");
				add(back,"1,1");
				//Add browser
				add(browser,"1,3,2,3");
			
		invalidate();
		validate();

		outerPanel.add(this, "0,0");
		
		outerPanel.invalidate();
		outerPanel.validate();
		outerPanel.repaint();
		
		repaint();
	}
	
	/**
	 * Same browser load or creation as showUserFeedback, but the result is shown in the logged-in
	 * layout with the logout controls.
	 */
	public void updateBrowser(String url, ArrayList postParams) {
		if( browser == null ) {
			browser = new WebAlbumBrowserPanel(this, url, postParams);
		}else{
			browser.loadUrlWithParams(url, postParams);
		}	
		
		showLoggedInPage();
	}

	/**
	 * Layout: the back button in column 1, a FILL gap, the logged-in user label in column 3 and
	 * Logout in column 5; the browser spans columns 1 to 5 of row 3.
	 */
	public void showLoggedInPage() {
		if( browser == null ) browser = new WebAlbumBrowserPanel(this, AlbumHostingPanel.PAGE_WELCOME_SCREEN, null);
		
		removeAll();
		outerPanel.removeAll();
		int sBuf = 5;
		double[][] contentSize = new double[][] {
				{sBuf, TableLayout.PREFERRED, TableLayout.FILL, TableLayout.PREFERRED, 
					sBuf, TableLayout.PREFERRED, 10 }, // Columns
			{sBuf, TableLayout.PREFERRED, 10, TableLayout.FILL, sBuf} // Rows
		};
		
		setLayout(new TableLayout(contentSize));
				
				//Add back button
				JButton back=new JButton("<html><font size=4>&lt;&nbsp;Return to Storefront Main Page");
				back.addActionListener(this);
				// Goes back to showHome through actionPerformed.
				back.setActionCommand("backtomainpagefrombrowser");
				add(back,"1,1");
				add(new JLabel("<html>Currently logged in as: <b>" + WebAlbumPreferences.getUid()),"3,1");
				JButton bLogout = new JButton("Logout");
				bLogout.addActionListener(this);
				bLogout.setActionCommand("logout");
				add(bLogout, "5,1");
				//Add browser
				add(browser,"1,3,5,3");
			
		invalidate();
		validate();
		
		outerPanel.add(this, "0,0");
		
		outerPanel.invalidate();
		outerPanel.validate();
		outerPanel.repaint();
		
		repaint();		


	}
	
	
	/**
	 * Displays an online preview for an event.
	 * @param eventName The name of the event to display
	 * @param eventid The database id of the event
	 */
	public void showPreview(String eventName, String eventid) {
		
		// A new preview panel is built on each call and placed in cell 1,1 of whatever layout is
		// current; refreshPanels runs only after the panel has been added and laid out.
		ep = new OnlineEventImagesPanel(im.getProject(), this, eventName, eventid);
		removeAll();
		add(ep, "1,1");
		invalidate();
		validate();
		ep.refreshPanels();
		repaint(); 
	}
	
	
	
	/**
	 * Returns true at once if the site is reachable. Otherwise it keeps prompting while the parent
	 * dialog is visible: OK re-tests the connection, and Cancel hides the parent and returns
	 * false.
	 */
	public boolean ensureInternetConnection(JDialog parent) {
		boolean connected = MonthNames.isReachable("http://www.brightfield.example");
		boolean showingDialog = true;
		while( !connected && parent.isVisible() ) {
			String err = "<html>Please make sure you are connected to the Internet and then<p>press \"OK\"." +
					"<p><p>If you feel that you have received this message in error please <p>check to see if your firewall is blocking the connection, then <p>restart the program." +
					"<p><p><b>Firewall Tips:</b> If you have a firewall or anti-virus software such <p>as McAfee, Norton, or Zone Alarm you should try completely <p>turning off your firewall to see if you can stop this message <p>from appearing." +
					"<p><p>If you are running Windows XP, you should try disabling the XP  <p>firewall by going to Control Panel -> Network Connections -> <p>Properties -> Advanced, then uncheck the firewall button." ;
			// Cancel is index 0 and OK is index 1, the default. Closing the prompt returns -1,
			// which is handled like OK and triggers another test.
			String[] buttons = { "Cancel", "OK" };
			int response = JOptionPane.showOptionDialog(parent, err, "Unable to Connect to the Internet", 
					JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE, null, buttons, buttons[1]);
			if( response == 0 ) {
				// User clicked "cancel" button
				showingDialog = false;
				connected = true;
				// Hiding the parent ends the loop. Callers that get false are left to dispose
				// the dialog.
				parent.setVisible(false);
			} else {
				connected = MonthNames.isReachable("http://www.brightfield.example");
			}
		}
		return showingDialog;
	}
	
	public void onHidden() {
	}
	
	public ImageMain getImageMain() { return this.im; }
	public static AlbumHostingPanel getInstance() { return instance; }
	
	/**
	 * Result of ensureLoggedIn with the main window as parent.
	 */
	public boolean isInternetAvailable() {
		return ensureLoggedIn(im);
	}
	
	
	/**
	 * Checks to see if the user is currently logged in. 
	 * @return true if logged in, false otherwise.
	 */
	public boolean ensureLoggedIn(Window parent) {
		
		// A login is required when the account id, user name or password equals the empty string.
		// A null value does not count as empty here.
		String accountId = FeatureFlags.getPhotographerId();
		String userName = WebAlbumPreferences.getUid();
		String pw = WebAlbumPreferences.getPw();
		
		boolean isLoginRequired = "".equals(accountId) || "".equals(userName) ||  "".equals(pw);
		
		if( !isLoginRequired ) {
			try {
				// When all three are present, the server checks the account id with the password;
				// an IOException is treated as needing a login.
				isLoginRequired = !WebAlbumApi.verifyLogin(accountId, pw);
			} catch (IOException e) {
				e.printStackTrace();
				isLoginRequired = true;
			} 
		}
		
		if( isLoginRequired ) {
			// The registration wizard opens over the parent's bounds, and the home page is rebuilt
			// after it finishes.
			PhotographerRegistrationWizard wizard = new PhotographerRegistrationWizard(parent, 
					parent.getBounds(), "full_process_step1", false); 
			wizard.getSetupController().start();
			showHome();
			if(!wizard.isCancelled()) return false;
		}
		
		// Cached from the current settings so getAccountId and getUserName report the account that
		// passed this check.
		this.accountId = FeatureFlags.getPhotographerId();
		this.userName = WebAlbumPreferences.getUid();
		
		return true;
	}
	
	/**
	 * Clears and saves the stored credentials, blanks the photographer id and applies an empty
	 * activation list. It does not change the view; actionPerformed calls showHome afterwards.
	 */
	public void logout() {
		WebAlbumPreferences.setUid("");
		WebAlbumPreferences.setPw("");
		WebAlbumPreferences.save();
		
		FeatureFlags.setPhotographerId("");
		FeatureFlags.applyActivationList(new ArrayList());
		accountId = "";
		userName = "";
		// Forces the next logged-in view to build a fresh browser on the welcome page.
		browser = null;	
	}
	
	/**
	 * getBounds is relative to the parent, so x and y are swapped for the screen location.
	 * Example: a 650x325 panel at screen point (300, 200) gives Rectangle(300, 200, 650, 325).
	 * getLocationOnScreen needs contentPanel to be showing.
	 */
	public Rectangle getContentBounds() {
		Point locationOnScreen = contentPanel.getLocationOnScreen();
		Rectangle bounds = contentPanel.getBounds();
		bounds.setBounds(locationOnScreen.x, locationOnScreen.y, bounds.width, bounds.height);
		return bounds;
	}

	
	public String getAccountId() {
		return accountId;
	}

	public String getUserName() {
		return userName;
	}
	
	public Component getContentPanel() {
		return contentPanel;
	}

/**
 * Puts the stored hosting panel back into a 10 px margin grid and drops the browser, so a later
 * feedback view starts with a new one.
 */
private void returnToFeedback() {
		
		removeAll();

		double[][] contentSize1 = new double[][] {
				{10, TableLayout.FILL, 10}, // Columns
				{10, TableLayout.FILL, 10} // Rows
		};			
		setLayout(new TableLayout(contentSize1));
		
				
		// Relies on hostingPanel having been set by connectAlbumHosting.
		add(hostingPanel,"1,1");
		
		invalidate();
		validate();	
		repaint();
		
		browser = null;
}
	

	/**
	 * Runs on the calling thread, which is the event thread when reached through a button. After
	 * the connection and login checks pass, the server is asked whether a demo is allowed. If it
	 * is, a quick event is created for the current project and lab, the preview upload starts and
	 * the quick-event products are added. Any exception ends in the connection-error warning.
	 */
	public void createDemoStorefront() {
		
		try {	
			MessageDialog waitDialog = showWaitDialog();
			if( !ensureInternetConnection(waitDialog) ) { // User canceled
				waitDialog.dispose();
				return;
			}
			if( !ensureLoggedIn(waitDialog)) {
				waitDialog.dispose();
				return;
			}
			// The wait dialog is disposed before the server calls, so it only covers the checks.
			waitDialog.dispose();
			
			String photographerId = FeatureFlags.getPhotographerId();
			if(WebAlbumApi.isDemoAllowed(photographerId)) {
				
				ImageProject prj = im.getProject();
				// The returned event id is trimmed and then used for both the upload and the
				// product call.
				String reviewId = WebAlbumApi.createQuickEvent(photographerId, WebAlbumPreferences.getPw(),prj.getProjectName(),prj.getProjectId(),im.getLab().getLabId()).trim();
				
				AlbumUploader uploader = new AlbumUploader(prj, reviewId, photographerId, this, new ArrayList());
				uploader.startPreviewUpload();
   
				WebAlbumApi.addQuickEventProducts(reviewId,photographerId);
				
			}else{
				SwingUtils.showMessageLater( (Component) im,
						"<html>You are not permitted to create a demo event for this account. This is either" +
								"<br>because you already have created a demo event with it or you have already" +
								"<br>selected a billing plan. If you would still like to see a sample event, you may" +
								"<br>view one by doing one the following:" +
								"<br><br>(1) Log out of this account, create a new one, and then try again" +
								"<br>(2) If you already selected a pricing plan, simply create an event (please note" +
								"<br>&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;that this will be a live event)", "Unable to Create Demo", JOptionPane.WARNING_MESSAGE);
			}
		}catch(Exception e){
			SwingUtils.showMessageLater( (Component) im,
					"<html>There was an error connecting to the Brightfield server. "
					+ "<p>Please wait a few minutes and try again. If " +
					"<p>this problem persists please report it to Brightfield.", "Error Connecting", JOptionPane.WARNING_MESSAGE);
			e.printStackTrace();
			return;
		}
	}
	
	
	
	
	
	/**
	 * A null command and any unrecognised command are ignored.
	 */
	public void actionPerformed(ActionEvent e) {
		String ac = e.getActionCommand();
		if (ac == null)
			return;

		if (ac.equals("onlineecommerce")) {
			startInternetCheck();
		} else if (ac.equals("albumhosting")) {
			connectAlbumHosting();
			
		} else if (ac.equals("buildstorefrontpreview")) {
			createDemoStorefront();
		}
		
		else if (ac.equals("backtomainpagefrombrowser")) {
			showHome();
		}
		else if (ac.equals("logout")) {
			// showConfirmDialog returns 0 for Yes; any other answer, including closing the dialog,
			// cancels the logout.
			boolean doLogout = JOptionPane.showConfirmDialog(AlbumHostingPanel.this, 
					"If you log back in as another user, it may affect\n" +
					"your registration, although you may not see it\n" +
					"until you reopen the program.", "Are you sure you want to logout?", 
					JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE) == 0;
			if( !doLogout ) return;
			logout();
			showHome();
		}
		else if (ac.equals("howalbumhostingworks")) {
			showAlbumReviewHelp();
		}
		else if (ac.equals("howstorefrontswork")) {
			showStorefrontHelp();
		}
		else if (ac.equals("backtouserfeedbackwindow")) {
			returnToFeedback();
		}

	}		
	
	
	/**
	 * Package-private, and only ever replaced by a non-null value once one has been found.
	 */
	String phpSessionId = null;
	public String getPhpSessionId() { return phpSessionId; }
	/**
	 * The argument is parsed as a query string and only its PHPSESSID value is kept. Example:
	 * "a=1&PHPSESSID=xyz" stores "xyz"; input without that key leaves the previous id unchanged.
	 */
	public void setPhpSessionId(String phpSessionId) {
		HashMap map = WebAlbumApi.parseQueryString(phpSessionId);
		String sessionId = (String) map.get("PHPSESSID");
		if( sessionId == null ) return;
		this.phpSessionId = sessionId;
	}
	
	
	/*
	 * Appends the stored PHP session id to the url when the url does not carry one.
	 */
	public URL appendSessionId(URL inputURL) {
		// With no stored id, the URL is returned as it is, and any id it carries is stored for
		// later calls. With a stored id, a URL that already has PHPSESSID is returned unchanged;
		// otherwise the id is appended to its query.
		URL retURL = null;
		String query = inputURL.getQuery();
		HashMap params = WebAlbumApi.parseQueryString(query);
		String urlSessionId = (String) params.get("PHPSESSID");
		if( this.phpSessionId == null ) {
			if( urlSessionId != null ) this.phpSessionId = urlSessionId; // Buffer it
			retURL = inputURL;
		} else {
			if( urlSessionId == null ) {
				String queryLabel = query == null ? "?" : "?" + query + "&";
				query = queryLabel + "PHPSESSID=" + phpSessionId; 
				try {
					// getPort returns -1 when the URL names no port, and in that case no port
					// segment is written.
					String port = inputURL.getPort() != -1 ? ":" + String.valueOf(inputURL.getPort()) : "";
					retURL = new URL(inputURL.getProtocol() + "://" 
							+ inputURL.getHost() + port + inputURL.getPath() + query);
				} catch (MalformedURLException e) {}			
			} else {
				retURL = inputURL;
			}		
		}	
		return retURL;
	}
	
	/**
	 * Throws MalformedURLException when the input string is not a valid URL.
	 */
	public String appendSessionIdToUrl(String urlString) throws MalformedURLException {
		URL inputUrl = new URL(urlString);
		return appendSessionId(inputUrl).toExternalForm();
	}

	/**
	 * Static helpers that take the panel explicitly; the anonymous thread bodies above use them to
	 * reach private members.
	 */
	static void buildHomeFor(AlbumHostingPanel panel, boolean steppedDemo){ panel.buildHomePage(steppedDemo); }

	static MessageDialog showWaitDialogFor(AlbumHostingPanel panel) { return panel.showWaitDialog(); }
	
	static ImageMain getImageMainOf(AlbumHostingPanel panel) { return panel.im; }
	
	static void setHostingPanel(AlbumHostingPanel panel, WebAlbumHostingPanel hostingPanel ) { panel.hostingPanel = hostingPanel; }
	
	static WebAlbumHostingPanel getHostingPanel(AlbumHostingPanel panel) { return panel.hostingPanel; }

}
