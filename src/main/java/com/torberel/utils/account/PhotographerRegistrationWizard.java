/*
 * Runs a modal registration dialog and swaps its content between steps: account creation or login,
 * billing plan choice, credit card entry, an electronic payment notice and a completion page. One
 * AccountData, requestParams, is handed to every form controller and panel, collects the user's
 * input and is sent to a web service when the plan is submitted. The forms report back through
 * propertyChange with a step name and an operation value, and that pair picks the next panel,
 * submits the plan or exits the program. Closing the window goes through confirmCancel, whose
 * prompt depends on currentStep. Each path that ends the wizard disposes the dialog and signals
 * the CompletionHook returned by getSetupController, after which isCancelled and isSucceeded hold
 * the outcome.
 */
package com.torberel.utils.account;

import com.torberel.client.CompletionHook;
import com.torberel.client.FeatureFlags;
import com.torberel.client.ImageMain;
import com.torberel.client.webalbum.WebAlbumApi;
import com.torberel.client.webalbum.WebAlbumPreferences;
import com.torberel.core.utils.XmlWebServices;
import com.torberel.ui.HyperlinkLabel;
import com.torberel.utils.KeyEncryptionUtils;
import com.torberel.utils.SwingUtils;

import java.awt.Color;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.IOException;
import java.util.HashMap;

import javax.net.ssl.SSLHandshakeException;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.SwingConstants;
import javax.swing.WindowConstants;

import info.clearthought.layout.TableLayout;

import org.w3c.dom.Document;

/**
 * Orchestrate the service-controller (client API) with the view classes.
 */
public class PhotographerRegistrationWizard implements WindowListener, PropertyChangeListener
{
	public static final String	STATUS_PROPERTY				= "STATUS";
	/**
	 * Operation values arrive as the new value of a property change; propertyChange acts only on
	 * CONTINUE, GOBACK, CANCELLED and FINISH and ignores any other value.
	 */
	public static final String	OPERATION_CONTINUE			= "operation_continue";
	public static final String	OPERATION_GOBACK			= "operation_goback";
	public static final String	OPERATION_FAILED			= "operation_failed";
	public static final String	OPERATION_CANCELLED			= "operation_cancelled";
	public static final String	OPERATION_FINISH			= "operation_finish";
	public static final String	OPERATION_STATUS_NONE		= "operation_status_none";
	/**
	 * Property names that propertyChange dispatches on; each identifies which form sent the event.
	 */
	public static final String	NEW_ACCOUNT_SETUP			= "new_account_setup";
	public static final String	EXISTING_USER_LOGIN			= "existing_user_login";
	public static final String	CHANGE_USER_PASSWORD		= "change_user_password";
	public static final String	CHOOSE_STOREFRONT_BILLING_PLAN	= "choose_storefront_billing_plan";
	public static final String	CHANGE_CREDIT_CARD			= "change_credit_card";

	/**
	 * Step identifiers kept in currentStep; initDialog picks the first panel from the starting
	 * one, and confirmCancel picks its prompt from the current one.
	 */
	public static final String	FULL_PROCESS_STEP1			= "full_process_step1";
	public static final String	FULL_PROCESS_STEP2			= "full_process_step2";
	public static final String	FULL_PROCESS_STEP3			= "full_process_step3";
	public static final String	FULL_PROCESS_STEP4			= "full_process_step4";
	public static final String	FULL_PROCESS_DIRECT_DEPOSIT_STEP = "full_process_direct_deposit_step";
	public static final String	PARTIAL_PROCESS_CHANGE_PASSWORD	= "partial_process_change_password";
	public static final String	PARTIAL_PROCESS_CHOOSE_HOMEPAGE	= "partial_process_choose_storefront_homepage";
	
	/**
	 * Function name passed to XmlWebServices.callFunction in submitBillingPlan.
	 */
	private static final String SETUP_INITIAL_BILLING_PLAN_ACTION = "setup_initial_storefront_billing_plan";
	
	protected static final String	SUPPORT_INFO_QUERY          = "?p=support_info";
	
	/**
	 * Every show method overwrites currentStep, while initialStep keeps the constructor's value so
	 * propertyChange can tell a password-only or homepage-only run from the full process.
	 */
	protected String currentStep = null;
	protected String initialStep = null;
	/**
	 * Feeds confirmCancel: when product 1 is not registered and this is true, closing at step 1
	 * offers only to close the program; otherwise step 1 offers to skip the storefront setup.
	 */
	private boolean skippable = false;
	/**
	 * Outcome flags read after the completion hook is signalled; only the end-of-wizard paths and
	 * setSucceeded change them.
	 */
	private boolean cancelled = false;
	private boolean succeeded = false;
	private Window ownerWindow = null;
	private JDialog dialog = null;
	AccountData requestParams = null;//Used to pass info to the webservice.


	/**
	 * Signalled once when the wizard ends by any route: OK buttons, confirmCancel branches or
	 * closeProgram.
	 */
	private CompletionHook setupController = new CompletionHook();


	public CompletionHook getSetupController() {
		return setupController;
	}


	/**
	 * Rectangle that every step centres the repacked dialog on.
	 */
	private Rectangle bounds = null;

	/*
	 * Window contents
	 * Form controller classes and panels for the account setup,
	 * billing plan, and credit card steps.
	 */

	protected AccountSetup loginStep = null;
	/**
	 * Rebuilt each time step 1 is shown, around the shared loginStep controller.
	 */
	private AccountSetupPanel navigationPanel = null;
	//Account setup step
	protected LoginHandler accountForm = null;
	private LoginPanel accountPanel = null;
	//Billing plan step
	protected StorefrontController billingPlanForm = null;
	private StorefrontPlanPanel billingPlanPanel = null;
	//Credit card step
	protected BillingController creditCardForm = null;
	private BillingInfoPanel creditCardPanel = null;

	/**
	 * Ctor.
	 * @param owner The parent window.
	 */
	public PhotographerRegistrationWizard(Window owner) {
		// Uses the owner's own bounds for centring, so owner must not be null here.
		this(owner, owner.getBounds());
	}

	/**
	 * Ctor.
	 * @param owner The parent window.
	 * @param ownerBounds Bounds of the parent window - to center ui on.
	 */
	public PhotographerRegistrationWizard(Window owner, Rectangle ownerBounds) {
		// Starts the full process at step 1.
		this(owner, ownerBounds, FULL_PROCESS_STEP1);
	}

	/**
	 * Ctor.
	 * @param owner The parent window.
	 * @param ownerBounds Bounds of the parent window - to center ui on.
	 * @param operation One of the step-startup operation constants (such as FULL_PROCESS_STEP1).
	 */
	public PhotographerRegistrationWizard(Window owner, Rectangle ownerBounds, String operation) {
		// Defaults skippable to true, which affects only the step 1 close prompt.
		this(owner, ownerBounds, operation, true);
	}

	/**
	 * The owner should be a Frame or a Dialog, because initDialog casts it to one of the two. For
	 * most starting steps initDialog ends with setVisible(true) on a modal dialog, so this
	 * constructor does not return until that dialog is disposed; the change-password start only
	 * builds a LoginPanel on the owner window.
	 */
	public PhotographerRegistrationWizard(Window owner, Rectangle ownerBounds, String operation, boolean skippable) {
		ownerWindow = owner;
		currentStep = operation;
		initialStep = operation;
		bounds = ownerBounds;
		this.skippable = skippable;

		// PhotographerID is seeded only when FeatureFlags holds a non-empty id, so later requests
		// built from requestParams carry it.
		requestParams = new AccountData();
		if (FeatureFlags.getPhotographerId() != null && !"".equals(FeatureFlags.getPhotographerId())) {
			requestParams.putAttribute("PhotographerID", FeatureFlags.getPhotographerId());
		}

		// The controllers get both this wizard and the shared requestParams, and the same
		// instances are reused by every panel built later.
		if (loginStep == null) {
			loginStep = new AccountSetup(this, requestParams);
		}
		if (billingPlanForm == null) {
			billingPlanForm = new StorefrontController(this, requestParams);
		}
		if (creditCardForm == null) {
			creditCardForm = new BillingController(this, requestParams);
		}

		// Runs last because it needs the controllers above and may block on the modal dialog.
		initDialog();
	}

	/**
	 * Create the dialog for the operation, then go to the first 'step'.
	 */
	private void initDialog() {
		/*
		 * Regardless of the starting step, a new modal dialog is needed.
		 */
		if (ownerWindow instanceof Frame)
			dialog = new JDialog((Frame) ownerWindow, "Photographer Registration", true);
		else 
			dialog = new JDialog((Dialog)ownerWindow, "Photographer Registration", true);
		// With DO_NOTHING_ON_CLOSE Swing never hides the dialog by itself; the close button
		// reaches windowClosing, and the dialog goes away only through disposeDialog.
		dialog.addWindowListener(this);
		dialog.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
	
		// Any starting step other than the two partial ones, including null, falls back to account
		// creation.
		if (FULL_PROCESS_STEP1.equals(currentStep))
			showCreateAccountStep();
		else if (PARTIAL_PROCESS_CHANGE_PASSWORD.equals(currentStep)) 
			showChangePasswordStep();
		else if (PARTIAL_PROCESS_CHOOSE_HOMEPAGE.equals(currentStep))
			showHomepageStep();
		else //default
			showCreateAccountStep();
	}

	/**
	 * Open dialog for step 1 which is to create a new photographer account.
	 */
	private void showCreateAccountStep() {
		// Step 1 also serves as the target of GOBACK from the billing plan step, so the panels are
		// rebuilt each time while accountForm is created only once.
		currentStep = FULL_PROCESS_STEP1;
		navigationPanel = new AccountSetupPanel(dialog, loginStep, requestParams);
		if (accountForm == null) {
			accountForm = new LoginHandler(this, requestParams);
		}
		accountPanel = new LoginPanel(dialog, accountForm, requestParams, false);

		// Account form in column 0, a 3-pixel separator column and the navigation panel in column
		// 2; the separator's constraint "1,0,1,2" spans rows 0 to 2 so it runs the full height,
		// including the 10-pixel top row.
		double[][] size = {
				{ TableLayout.PREFERRED, 3, TableLayout.PREFERRED }, // Cols
				{10, TableLayout.PREFERRED, TableLayout.FILL } // Rows
		}; // End of column and row declarations
		// The new layout is set before removeAll, so each panel added next is placed by the new
		// constraints.
		dialog.getContentPane().setLayout(new TableLayout(size));
		dialog.getContentPane().removeAll();
		dialog.getContentPane().add(accountPanel, "0,1");
		JSeparator js = new JSeparator(SwingConstants.VERTICAL);
		js.setBackground(Color.black);
		dialog.getContentPane().add(js, "1,0,1,2");
		dialog.getContentPane().add(navigationPanel, "2,1");
		// Packing must come before centring, because getCenteredPoint uses the packed size.
		dialog.pack();
		
		dialog.setLocation(SwingUtils.getCenteredPoint(dialog.getSize(), bounds));
		// On the first call this blocks the caller because the dialog is modal; later steps reuse
		// the same dialog and call setVisible again.
		dialog.setVisible(true);
	}

	/**
	 * Open dialog for step 2, which is to select a billing plan.
	 */
	private void showBillingPlanStep() {
		currentStep = FULL_PROCESS_STEP2;
		// Passes false, whereas showHomepageStep builds the same panel with true.
		billingPlanPanel = new StorefrontPlanPanel(dialog, billingPlanForm, false);
		double[][] size = {
				{ TableLayout.PREFERRED }, // Cols
				{ TableLayout.PREFERRED } // Rows
		}; // End of column and row declarations
		dialog.getContentPane().setLayout(new TableLayout(size));
		dialog.getContentPane().removeAll();
		dialog.getContentPane().add(billingPlanPanel, "0,0");
		// Invalidating and validating after the swap makes pack size the dialog from the new
		// panel, not the old one.
		dialog.getContentPane().invalidate();
		dialog.getContentPane().validate();
		dialog.repaint();
		dialog.pack();

		dialog.setLocation(SwingUtils.getCenteredPoint(dialog.getSize(), bounds));
		dialog.setVisible(true);
	}

	/**
	 * Open dialog for step 3, which is to get your credit card information.
	 */
	private void showCreditCardStep() {
		currentStep = FULL_PROCESS_STEP3;
		creditCardPanel = new BillingInfoPanel(dialog, creditCardForm);
		double[][] size = {
				{ TableLayout.PREFERRED }, // Cols
				{ TableLayout.PREFERRED } // Rows
		}; // End of column and row declarations
		dialog.getContentPane().setLayout(new TableLayout(size));
		dialog.getContentPane().removeAll();
		dialog.getContentPane().add(creditCardPanel, "0,0");
		dialog.getContentPane().invalidate();
		dialog.getContentPane().validate();
		dialog.repaint();
		dialog.pack();
		
		dialog.setLocation(SwingUtils.getCenteredPoint(dialog.getSize(), bounds));
		dialog.setVisible(true);
	}

	/**
	 * Open dialog for change password step.
	 */
	private void showChangePasswordStep() {
		// This step does not touch the dialog: the LoginPanel receives ownerWindow and the true
		// flag instead.
		currentStep = PARTIAL_PROCESS_CHANGE_PASSWORD;
		if (accountForm == null) {
			accountForm = new LoginHandler(this, requestParams);
		}
		accountPanel = new LoginPanel(ownerWindow, accountForm, requestParams, true);
	}

	/**
	 * Open dialog for changing the storefront homepage (via billing plan dialog).
	 */
	private void showHomepageStep() {
		currentStep = PARTIAL_PROCESS_CHOOSE_HOMEPAGE;
		//open up the billing plan dialog.
		billingPlanPanel = new StorefrontPlanPanel(dialog, billingPlanForm, true);
		double[][] size = {
				{ TableLayout.PREFERRED }, // Cols
				{ TableLayout.PREFERRED } // Rows
		}; // End of column and row declarations
		dialog.getContentPane().setLayout(new TableLayout(size));
		dialog.getContentPane().removeAll();
		dialog.getContentPane().add(billingPlanPanel, "0,0");
		dialog.getContentPane().invalidate();
		dialog.getContentPane().validate();
		dialog.repaint();
		dialog.pack();
		
		dialog.setLocation(SwingUtils.getCenteredPoint(dialog.getSize(), bounds));
		dialog.setVisible(true);
	}

	/**
	 * After form is submitted, registration complete.
	 * Show results and, if requested, a link to access Support info web page.
	 */
	private void showRegistrationComplete(boolean showSupportLink) {
		// Marking step 4 means a later window close goes through confirmCancel's last branch,
		// which ends the wizard without a prompt.
		currentStep = FULL_PROCESS_STEP4;
		
		/*
		 * Check if they registered for products as well. Format
		 * a message for the UI to display.
		 */
		boolean isCompositeDesigner = FeatureFlags.isProduct15Registered();
		boolean isAlbumBuilder = FeatureFlags.isProduct14Registered();
		boolean isProductionStudio = FeatureFlags.isProduct9Registered();
		boolean isProjectionTool = FeatureFlags.isProduct13Registered();
		// True when any of the four product flags is set; only then is productString built.
		boolean registeredProducts = ((isProductionStudio || isProjectionTool || isCompositeDesigner || isAlbumBuilder) ? true : false);
		String productString = null;
		if (registeredProducts) {
			productString = "<html><br>Also, please note that this computer has the following<br>products registered:<br><br>";
			productString += "<b>";
			if (isProductionStudio) {
				productString += "&nbsp;&nbsp;&nbsp;&nbsp;- Production Studio<br>";
			}
			if (isProjectionTool) {
				productString += "&nbsp;&nbsp;&nbsp;&nbsp;- Projection Tool<br>";
			}
			if (isCompositeDesigner) {
				productString += "&nbsp;&nbsp;&nbsp;&nbsp;- Composite Designer<br>";
			}
			if (isAlbumBuilder) {
				productString += "&nbsp;&nbsp;&nbsp;&nbsp;- Album Builder<br>";
			}
			productString += "</b>";
			// The restart note is appended only when the product 13 flag is set,
			// ImageMain.isAlbumBuilder is true and ImageMain.isThirdEdition is false.
			if (isProjectionTool && (ImageMain.isAlbumBuilder && !ImageMain.isThirdEdition)) {
				productString += "<br>In order for these changes to take effect, you will need<br>to restart the program.";
			}
		}

		// Ten-pixel margins on each side, rows 1 to 4 for the message lines, a 15-pixel gap in row
		// 5 and the button in row 6; for example "1,1,3,1" spans columns 1 through 3 of row 1.
		double[][] size = {
				{ 10, TableLayout.PREFERRED, TableLayout.PREFERRED, TableLayout.FILL, 10 }, // Cols
				{ 10, TableLayout.PREFERRED, TableLayout.PREFERRED, TableLayout.PREFERRED,TableLayout.PREFERRED, 15, TableLayout.PREFERRED, 10 } // Rows
		}; // End of column and row declarations
		dialog.getContentPane().setLayout(new TableLayout(size));
		dialog.getContentPane().removeAll();
		/*
		 * Create a label w/a readable message for the UI.
		 */
		JComponent label1 = null;
		JComponent label2 = null;
		// Without the support link a single centred label fills row 1, and the product list is not
		// shown; the list appears only in the link variant.
		if (!showSupportLink) {
			String message = "<html>Thank you for registering your Acme Photo software.<p><p>We've sent you an email to verify your account information<p>and to provide you with information about free training<p>opportunities available to you from Acme Photo.";
			label1 = new JLabel(message, javax.swing.JLabel.CENTER);
			dialog.getContentPane().add(label1, "1,1,3,1");
		} else { //Show extra info.
			label1 = new JLabel("<html>Thank you for registering your Acme Photo software.<p><p>");
			dialog.getContentPane().add(label1, "1,1,3,1");
			//insert hyperlink on the 2nd line.
			label2 = new HyperlinkLabel("Click here", "http://www.acme-photo.example/website2/link_forwarder.php?p=support_info");
			((HyperlinkLabel)label2).setActionCommand("supportpageclicked");
			// The link sits in column 1 and the following text in columns 2 to 3 of the same row,
			// so together they read as one sentence.
			dialog.getContentPane().add(label2, "1,2");
			label1 = new JLabel("<html>&nbsp;to review our online help manuals, training videos,");
			dialog.getContentPane().add(label1, "2,2,3,2");
			label1 = new JLabel("<html>and sign up for our free live online training webinars:");
			dialog.getContentPane().add(label1, "1,3,3,3");
			if (registeredProducts) {
				label1 = new JLabel(productString);
				dialog.getContentPane().add(label1, "1,4,3,4");		
			}
		}
		
		// Two 0.5 columns around one preferred-width column share the free width equally and keep
		// the OK button centred.
		double[][] size2 = {
				{ 0.5, TableLayout.PREFERRED, 0.5 }, // Cols
				{ TableLayout.PREFERRED } // Rows
		}; // End of column and row declarations
		JPanel buttonPanel = new JPanel(new TableLayout(size2));
		JButton button = new JButton("OK");
		button.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// The OK button ends the wizard: dispose, mark cancelled true, then signal the
				// hook.
				disposeDialog();
				cancelled = true;
				//No result. Not required.
				setupController.signal();
			}
		});
		buttonPanel.add(button, "1,0");
		dialog.getContentPane().add(buttonPanel, "1,6,3,6");

		dialog.pack();
		
		dialog.setLocation(SwingUtils.getCenteredPoint(dialog.getSize(), bounds));
		dialog.setVisible(true);
	}

	/**
	 * Ends a homepage-only run; the grid has one message row fewer than the registration page, so
	 * the button goes in row 5.
	 */
	private void showHomepageSetupComplete() {
		currentStep = FULL_PROCESS_STEP4;
		String message = "<html>Your storefront homepage has been setup successfully.";

		double[][] size = {
				{ 10, TableLayout.PREFERRED, TableLayout.PREFERRED, TableLayout.FILL, 10 }, // Cols
				{ 10, TableLayout.PREFERRED, TableLayout.PREFERRED, TableLayout.PREFERRED, 15, TableLayout.PREFERRED, 10 } // Rows
		}; // End of column and row declarations
		dialog.getContentPane().setLayout(new TableLayout(size));
		dialog.getContentPane().removeAll();
		JComponent label1 = null;
		JComponent label2 = null;
		label1 = new JLabel(message, javax.swing.JLabel.CENTER);
		dialog.getContentPane().add(label1, "1,1,3,1");
		
		double[][] size2 = {
				{ 0.5, TableLayout.PREFERRED, 0.5 }, // Cols
				{ TableLayout.PREFERRED } // Rows
		}; // End of column and row declarations
		JPanel buttonPanel = new JPanel(new TableLayout(size2));
		JButton button = new JButton("OK");
		button.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				disposeDialog();
				cancelled = true;
				//No result. Not required.
				setupController.signal();
			}
		});
		buttonPanel.add(button, "1,0");
		dialog.getContentPane().add(buttonPanel, "1,5,3,5");
		
		dialog.getContentPane().invalidate();
		dialog.getContentPane().validate();
		dialog.repaint();
		dialog.pack();
		
		dialog.setLocation(SwingUtils.getCenteredPoint(dialog.getSize(), bounds));
		dialog.setVisible(true);
	}
	
	/**
	 * Show the alternate step for setting up electronic payment.
	 */
	private void showElectronicPaymentStep() {
		// Reached after a successful submit for plan 5 or 6; clicking the form link moves on to
		// the completion page without the support link.
		currentStep = FULL_PROCESS_DIRECT_DEPOSIT_STEP;
		// Two 0.5 columns around the preferred column centre the title; the message and link span
		// columns 1 to 3, between 15-pixel side margins.
		double[][] size = {
				{ 15, 0.5, TableLayout.PREFERRED, 0.5, 15 }, // Cols
				{ 20, TableLayout.PREFERRED, 20, TableLayout.PREFERRED, 30, TableLayout.PREFERRED, 30 } // Rows
		}; // End of column and row declarations
		dialog.getContentPane().setLayout(new TableLayout(size));
		dialog.getContentPane().removeAll();
		JComponent label1 = null;
		JComponent label2 = null;
		label1 = new JLabel("<html><font size=5><strong>" + "Electronic Payment Setup");
		dialog.getContentPane().add(label1, "2,1");
		
		String text = "<html><font size=3>Before you will be able to receive your storefront sales revenue from<p>" +
				"Acme Photo, you are required to sign up for electronic payment. This allows<p>" +
				"your money to be quickly and easily deposited into your bank account.<p>" +
				"<p>" +
				"To sign up, first click on the link below. This will open your browser, with<p>" +
				"the electronic payment form displayed on the page. Please print this form,<p>" +
				"fill it out, and fax it to Acme Photo (the fax number is on the form).";
		label2 = new JLabel(text, javax.swing.JLabel.CENTER);
		dialog.getContentPane().add(label2, "1,3,3,3");
		label2 = new HyperlinkLabel("&gt;&gt; Print Electronic Payment Form &lt;&lt;", "http://www.acme-photo.example/website2/link_forwarder.php?p=electronic_deposit_form");
		((HyperlinkLabel)label2).setPrefix("<font size=3><strong>");
		((HyperlinkLabel)label2).setHorizontalAlignment(SwingConstants.CENTER);
		((HyperlinkLabel)label2).addActionListener(new ActionListener() {
			// Besides whatever the label opens, the click replaces this page with the completion
			// page.
			public void actionPerformed(ActionEvent e) {
				showRegistrationComplete(false);
			}
		});
		dialog.getContentPane().add(label2, "1,5,3,5");
		dialog.getContentPane().invalidate();
		dialog.getContentPane().validate();
		dialog.repaint();
		dialog.pack();
		
		dialog.setLocation(SwingUtils.getCenteredPoint(dialog.getSize(), bounds));
		dialog.setVisible(true);
	}

	/**
	 * Do web service call to submit form information.<br>
	 * Note: The request parameters are assembled during input, and held in the 'requestParams' member object.
	 */
	private void submitBillingPlan() {
		// Stays null when the call throws, and the null check further down then skips all result
		// handling.
		HashMap responseParameters = null;

		//do the web service call
		Document doc = requestParams.toDocument();
		XmlWebServices webServices = new XmlWebServices(true);
		try {
			// The whole accumulated requestParams document is sent in a single call.
			Document response = webServices.callFunction(SETUP_INITIAL_BILLING_PLAN_ACTION, doc);
			responseParameters = webServices.toPropertyMap(response);
		} catch ( SSLHandshakeException she ) {
			// A handshake failure gets its own message pointing at the computer's date; every
			// other IOException uses the default connection text.
			she.printStackTrace();
			showError("<html>There was a problem with the secure connection to the Acme Photo " +
					"<p>server, which can be caused by having the incorrect date set on " +
					"<p>your computer. Please verify that this information is correct, " +
					"<p>then restart the computer and try again." +
					"<p><p>",
					she.toString());
		} catch ( IOException ioe ) {
			ioe.printStackTrace();
			showError(null, ioe.toString());
		}

		// A null or empty map, or a map without a "success" key, ends the method with no dialog
		// change.
		if (null != responseParameters && responseParameters.size() > 0) {
			String result = (String) responseParameters.get("success");
			if (null != result) {
				// Boolean.valueOf accepts only "true", ignoring case; for example "1" or "yes"
				// take the error branch below.
				if (Boolean.valueOf(result).booleanValue()) {
					String planID = requestParams.getAttribute("ChosenBillingPlan");

					/*
					 * Server has responded success. Create the key pair.
					 */
					boolean success = false;
					// Plans 1, 2 and 7 need a key pair made from the entered password; any other
					// plan counts as success without one. For example plan "5" skips key creation,
					// keeps success true and leads to the electronic payment step.
					if ("1".equals(planID) || "2".equals(planID) || "7".equals(planID)) {
						KeyEncryptionUtils keyUtil = new KeyEncryptionUtils();
						try {
							String pw = requestParams.getAttribute("Password");
							// setSucceeded is only called on this branch, so for other plans
							// succeeded keeps its previous value.
							success = keyUtil.createKeyPair(pw, WebAlbumPreferences.getPw());
							WebAlbumApi.clearTdata(FeatureFlags.getPhotographerId(), WebAlbumPreferences.getPw());
							setSucceeded(success);
						} catch (Exception ke) {
							// On failure success stays false, so after this dialog the generic
							// setup error below is shown as well.
							ke.printStackTrace();
							showError("<html>There was a problem processing your password. " +
									"<p>Please report the following error to Acme Photo:" +
									"<p><p>" + ke,
									ke.toString());
						}
					} else {
						success = true;
					}
					// Plans 5 and 6 need the extra electronic payment step; every other successful
					// plan goes straight to the completion page.
					if (success && ("5".equals(planID) || "6".equals(planID))) {
						//Show electronic deposit step.
						showElectronicPaymentStep();
					} else if (success) {
						showRegistrationComplete(false);
					} else { //display an error
						showError("<html>There was a problem when trying to setup your " +
								"<p>registration information for your storefront account." +
								"<p><p>",
								"Could not setup credit card processing for your customers. Please<p>contact Acme Photo.");
					}
				} else { //No success, report error if there is any.
					// A missing or empty errormessage is shown as "Unknown Error".
					String errorMessage = (String) responseParameters.get("errormessage");
					if (null == errorMessage || "".equals(errorMessage))
						errorMessage = "Unknown Error";
					showError("<html>There was a problem when trying to setup your " +
							"<p>registration information for your storefront account." +
							"<p><p>",
							errorMessage);
				}
			}
		}
	}//end submit web service.

	/**
	 * Display an error dialog.
	 * 
	 * @param msg1 Leading part of the message, or null for the default connection error text.
	 * @param msg2 Error detail appended to the message.
	 */
	protected void showError(String msg1, String msg2) {
		// The default connection text is used only when msg1 is null; otherwise msg1 and msg2 are
		// joined directly, so msg1 must begin with the html tag for the markup to render.
		String dialogMessage = "<html>There was a problem connecting to the Acme Photo "
			+ "<p>server. Please wait a few seconds and try again. If"
			+ "<p>this problem persists please report the follow error "
			+ "<p>to Acme Photo:"
			+ "<p><p>"
			+ msg2;
		if (null != msg1)
			dialogMessage = msg1 + msg2;
		
		// "Try Again" is index 0 and simply returns to the caller; the other button, or closing
		// the option dialog (which returns -1), closes the program.
		Object[] options = { "Try Again", "Cancel and Close Program" };
		int result = JOptionPane.showOptionDialog(ownerWindow, dialogMessage,
				"Error",
				JOptionPane.YES_NO_OPTION,
				JOptionPane.WARNING_MESSAGE,
				null,
				options,
				options[0]);
		if (result == 0)
			return; //try again
		else
			closeProgram();
	}

	/**
	 * Give currently entered password (pw change step) to caller.
	 */
	public String getCurrentPassword() {
		//Change Password step
		if (null != requestParams && !"".equals(requestParams.getAttribute("ChangePWCurrentPassword")))
			return requestParams.getAttribute("ChangePWCurrentPassword");
		else
			return null;
	}
	
	/**
	 * Give new password (pw change step) to caller.
	 */
	public String getNewPassword() {
		//Change Password step
		if (null != requestParams && !"".equals(requestParams.getAttribute("ChangePWNewPassword1")))
			return requestParams.getAttribute("ChangePWNewPassword1");
		else
			return null;
	}
	
	/**
	 * Text of the login panel's new password field.
	 */
	public String getContinueButtonText() {
		// accountPanel is set only by showCreateAccountStep or showChangePasswordStep, so calling
		// this before either has run throws NullPointerException.
		return accountPanel.newPasswordField.getText();
	}
	
	/**
	 * Ask the user how to proceed when the dialog is closed, depending on the current step.
	 */
	private void confirmCancel() {
		Object[] options = null;
		String message = null;
		int result;
		
		// Worked cases: product 1 unregistered and skippable true gives false; product 1
		// registered gives true whatever skippable is.
		boolean product1Registered = FeatureFlags.isProduct1Registered() ? true : false;
		boolean skipWithoutRegistration = (!product1Registered && skippable ? false : true);
		
		// Partial runs only confirm; choosing "Cancel" disposes the dialog and signals with
		// cancelled false, and the program keeps running.
		if (currentStep.equals(PARTIAL_PROCESS_CHANGE_PASSWORD) || currentStep.equals(PARTIAL_PROCESS_CHOOSE_HOMEPAGE)) {
			message = "<html>Are you sure you want to cancel?";
			options = new Object[2];
			options[0] = "Cancel";
			options[1] = "Continue";
			result = JOptionPane.showOptionDialog(dialog, message,
					"Cancel Setup?",
					JOptionPane.YES_NO_OPTION,
					JOptionPane.WARNING_MESSAGE,
					null,
					options,
					options[1]);
			// YES_OPTION is 0, which is the first entry in options, not the default "Continue".
			if (result==JOptionPane.YES_OPTION) {
				cancelled = false;
				disposeDialog();
				//No result. Not required.
				setupController.signal();
			}
		} else if (currentStep.equals(FULL_PROCESS_STEP1) && !skipWithoutRegistration) {
			// This prompt appears only when skipping is not allowed, so the only way out is
			// closing the program.
			message = "<html>Are you sure you want to cancel the account setup? This <strong>free</strong> process must<p>" +
				"be completed before you can start using the program, and only takes a few minutes.<p>" +
				"If you would like to quit the process and close the program, click 'Cancel Setup and<p>" +
				"Close'. Otherwise, selct 'Continue' to return to the setup.";
			options = new Object[2];
			options[0] = "Cancel Setup and Close Program";
			options[1] = "Continue";
			result = JOptionPane.showOptionDialog(dialog, message,
					"Cancel Setup?",
					JOptionPane.YES_NO_OPTION,
					JOptionPane.WARNING_MESSAGE,
					null,
					options,
					options[1]);
			if (result==JOptionPane.YES_OPTION) {
				closeProgram();
			}
		} else if (currentStep.equals(FULL_PROCESS_STEP2) || currentStep.equals(FULL_PROCESS_STEP3)
				|| (currentStep.equals(FULL_PROCESS_STEP1) && skipWithoutRegistration)) {
			// Steps 2 and 3, and step 1 when skipping is allowed, can leave the wizard without
			// closing the program.
			message = "<html>Are you sure you want to cancel the storefront setup? You will not be able to<p>" +
				"use the storefronts until this is completed. If you choose not to use the Acme Photo<p>" +
				"Storefronts, click 'Skip Storefront Setup for Now'. Otherwise, select 'Continue' to<p>" +
				"return to the setup.";
			options = new Object[2];
			options[0] = "Skip Storefront Setup for Now";
			options[1] = "Continue";
			result = JOptionPane.showOptionDialog(dialog, message,
					"Cancel Setup?",
					JOptionPane.YES_NO_OPTION,
					JOptionPane.WARNING_MESSAGE,
					null,
					options,
					options[1]);
			// Skipping disposes and signals but leaves cancelled unchanged.
			if (result==JOptionPane.YES_OPTION) {
				disposeDialog();
				//No result. Not required.
				setupController.signal();
			}
		} else if (currentStep.equals(FULL_PROCESS_DIRECT_DEPOSIT_STEP)) {
			// At the electronic payment step leaving also means closing the program.
			message = "<html>Are you sure you want to cancel the storefront setup? You must fill out the electronic<p>" +
				"payment form in order to receive your commissions from Acme Photo. If you would like to quit<p>" +
				"the process and close the program, click 'Cancel Setup and Close'. Otherwise, select<p>" +
				"'Continue' to return to the setup.";
			options = new Object[2];
			options[0] = "Cancel Setup and Close Program";
			options[1] = "Continue";
			result = JOptionPane.showOptionDialog(dialog, message,
					"Cancel Setup?",
					JOptionPane.YES_NO_OPTION,
					JOptionPane.WARNING_MESSAGE,
					null,
					options,
					options[1]);
			if (result==JOptionPane.YES_OPTION) {
				closeProgram();
			}
		} else if (currentStep.equals(FULL_PROCESS_STEP4)) {
			// At step 4 the close button behaves like the OK button: no prompt, cancelled set
			// true, hook signalled.
			cancelled = true;
			disposeDialog();
			//No result. Not required.
			setupController.signal();
		}
	}

	/**
	 * Close the wizard and exit the application.
	 */
	protected void closeProgram() {
		// The hook is signalled before exitApplication, so anything waiting on it is released
		// before the application exits.
		cancelled = false;
		disposeDialog();
		//No result. Not required.
		setupController.signal();
		ImageMain.instance.exitApplication();
	}


	public boolean isCancelled() {
		return cancelled;
	}

	public boolean isSucceeded() {
		return succeeded;
	}
	
	public void setSucceeded(boolean b) {
		succeeded = b;
	}
	
	private void disposeDialog() {
		// Disposing ends the modal setVisible call, so code blocked on it resumes.
		dialog.dispose();
	}

	/**
	 * The only window event handled; the rest are required by WindowListener and do nothing.
	 */
	public void windowClosing(WindowEvent arg0) {
		//either cancel or reset to starting point depending on op start step.
		confirmCancel();
	}

	public void windowActivated(WindowEvent arg0) {
	}

	public void windowClosed(WindowEvent arg0) {
	}

	public void windowDeactivated(WindowEvent arg0) {
	}

	public void windowDeiconified(WindowEvent arg0) {
	}

	public void windowIconified(WindowEvent arg0) {
	}

	public void windowOpened(WindowEvent arg0) {
	}

	/**
	 * Go to next step once current step's form is 'valid'. Once final step completes, exit.
	 */
	public void propertyChange(PropertyChangeEvent evt) {
		// Dispatches first on the sending form's property name, then on the operation value; the
		// new value must not be null, since equals is called on it.
		if (evt.getPropertyName().equals(NEW_ACCOUNT_SETUP)) {
			if (evt.getNewValue().equals(OPERATION_CONTINUE)) {
				showBillingPlanStep();
			} else if (evt.getNewValue().equals(OPERATION_CANCELLED)) {
				closeProgram();
			}
		} else if (evt.getPropertyName().equals(CHANGE_USER_PASSWORD)) {
			if (evt.getNewValue().equals(OPERATION_CONTINUE)) {
				String message = null;
				// Only a password-only run omits the request to log in again with the new details.
				if (PARTIAL_PROCESS_CHANGE_PASSWORD.equals(initialStep))
					message = "<html>Your password has been changed successfully.";
				else
					message = "<html>Your password has been changed successfully. Please continue" +
					"<p>by logging in with your new information.";
					
				SwingUtils.showMessageLater(dialog, message, "Password Changed", JOptionPane.INFORMATION_MESSAGE);
			}
			else if (evt.getNewValue().equals(OPERATION_CANCELLED)) {
				closeProgram();
			}
		} else if (evt.getPropertyName().equals(EXISTING_USER_LOGIN)) {
			if (evt.getNewValue().equals(OPERATION_CONTINUE)) {
				// accountForm is non-null here once a login panel has been built; a changed
				// password marks the run succeeded before the completion page.
				if (accountForm.isPasswordChanged()) {
					setSucceeded(true);
				}
				showRegistrationComplete(true);
			}
			else if (evt.getNewValue().equals(OPERATION_CANCELLED)) {
				closeProgram();
			}
		} else if (evt.getPropertyName().equals(CHOOSE_STOREFRONT_BILLING_PLAN)) {
			if (evt.getNewValue().equals(OPERATION_CONTINUE)) {
				// The homepage-only run ends here; the full process moves on to credit card entry.
				if (PARTIAL_PROCESS_CHOOSE_HOMEPAGE.equals(initialStep)) {
					showHomepageSetupComplete();
				} else {
					showCreditCardStep();
				}
			}
			else if (evt.getNewValue().equals(OPERATION_FINISH)) {
				// FINISH submits straight from the billing plan step, without the credit card
				// step.
				submitBillingPlan();
			} else if (evt.getNewValue().equals(OPERATION_GOBACK)) {
				// GOBACK rebuilds step 1 with the same controllers and requestParams.
				showCreateAccountStep();
			} else if (evt.getNewValue().equals(OPERATION_CANCELLED)) {
				closeProgram();
			}
		} else if (evt.getPropertyName().equals(CHANGE_CREDIT_CARD)) {
			if (evt.getNewValue().equals(OPERATION_CONTINUE)) {
				// Continuing from the credit card step is the other path that submits the plan.
				submitBillingPlan();
			}
			else if (evt.getNewValue().equals(OPERATION_GOBACK)) {
				// GOBACK from credit card entry returns to the billing plan step.
				showBillingPlanStep();
			} else if (evt.getNewValue().equals(OPERATION_CANCELLED)) {
				closeProgram();
			}
		}
	}

}
