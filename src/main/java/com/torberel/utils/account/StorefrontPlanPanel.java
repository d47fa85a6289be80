package com.torberel.utils.account;

import com.torberel.ui.HyperlinkLabel;

import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;

import info.clearthought.layout.TableLayout;

/**
 * @(#)StorefrontPlanPanel.java
 * This panel allows the user to choose an address for their photo gallery / storefront, and also pick a billing plan.
 * 
 */

public class StorefrontPlanPanel extends JPanel implements ActionListener {

	/**
	 * The controller shows its warning messages over this component.
	 */
	protected Component parent = null;
	protected JTextField addressField = null;
	/**
	 * When true, the panel only edits the address: no plans are loaded or shown, Back is hidden,
	 * and the submit button reads Save & Close.
	 */
	protected boolean saveOnly = false;
	private StorefrontController controller = null;

	public StorefrontPlanPanel(Container parent, StorefrontController controller, boolean saveOnly) {

		this.parent = parent;
		this.controller = controller;
		this.saveOnly = saveOnly;

		initLayout();

	}

	private void initLayout() {

		double[][] sizes =
			{ { TableLayout.PREFERRED }, { 10, TableLayout.PREFERRED, }
		};
		setLayout(new TableLayout(sizes));
		// The plan panel sits in row 1, below a 10-pixel top gap.
		add(createPlanPanel(), "0,1");

	}

	// this method creates the JPanel that contains all the visual elements of this panel
	private JPanel createPlanPanel() {

		// plan labels and whether each plan is enabled, filled in from the server's pricing plans
		Map planData = null;
		String resellerPlan1Name = "", resellerPlan2Name = "", studioPlan1Name = "", studioPlan2Name = "", studioPlan3Name = "";
		// Each flag is set from the plan's enabled field and decides whether that plan's radio
		// button is added. Each starts true, so a plan missing from the server data, or lacking
		// any of its four fields, still gets a button, with an empty label. If loading fails, all
		// five appear that way.
		boolean resellerPlan1Promo = true, resellerPlan2Promo = true, studioPlan1Promo = true, studioPlan2Promo = true,
				studioPlan3Promo = true;

		// load all available pricing plans if this panel isn't only used for saving
		if (!this.saveOnly) {

			// get the pricing plans from the server
			planData = controller.loadPricingPlans(this); // will be null if the server connection fails
			if (planData != null) {

				// Appended to a plan label when that plan's promotion field is "true".
				String promoInfo = "<font size=3 color=green><strong>  ** Limited Time Promotion! **";

				// parse each available plan and incorporate its data into the GUI
				String plan5Name, plan5MonthlyFee, plan5Promo, plan5Enabled, plan6Name, plan6MonthlyFee, plan6Promo, plan6Enabled, plan2Name, plan2MonthlyFee, plan2Promo, plan2Enabled, plan7Name, plan7MonthlyFee, plan7Promo, plan7Enabled, plan1Name, plan1PerImageFee, plan1Promo, plan1Enabled;
				// Plan ids "5", "6", "2", "7" and "1" map to the five plan radio buttons below,
				// and the same ids are written back through setBillingPlan.
				if (planData.containsKey("5")) { // reseller plan 1

					HashMap pricingPlan = (HashMap) (planData.get("5"));
					if ((plan5Name = (String) (pricingPlan.get("plan_name"))) != null
							&& (plan5MonthlyFee = (String) (pricingPlan.get("monthly_fee"))) != null
							&& (plan5Promo = (String) (pricingPlan.get("promotion"))) != null
							&& (plan5Enabled = (String) (pricingPlan.get("enabled"))) != null) {

						resellerPlan1Promo = ("true".equals(plan5Enabled)) ? true : false;
						// For example, name "Basic" and fee "19.95" give "<html>Basic
						// ($19.95/month)", with the promotion text appended when promotion is
						// "true".
						resellerPlan1Name = "<html>" + plan5Name + "  ($" + plan5MonthlyFee + "/month)";
						resellerPlan1Name += (("true".equals(plan5Promo)) ? promoInfo : "");
					}

				}
				if (planData.containsKey("6")) { // reseller plan 2

					HashMap pricingPlan = (HashMap) (planData.get("6"));
					if ((plan6Name = (String) (pricingPlan.get("plan_name"))) != null
							&& (plan6MonthlyFee = (String) (pricingPlan.get("monthly_fee"))) != null
							&& (plan6Promo = (String) (pricingPlan.get("promotion"))) != null
							&& (plan6Enabled = (String) (pricingPlan.get("enabled"))) != null) {

						resellerPlan2Promo = ("true".equals(plan6Enabled)) ? true : false;
						resellerPlan2Name = "<html>" + plan6Name + "  ($" + plan6MonthlyFee + "/month)";
						resellerPlan2Name += (("true".equals(plan6Promo)) ? promoInfo : "");
					}

				}
				if (planData.containsKey("2")) { // studio plan 1

					HashMap pricingPlan = (HashMap) (planData.get("2"));
					if ((plan2Name = (String) (pricingPlan.get("plan_name"))) != null
							&& (plan2MonthlyFee = (String) (pricingPlan.get("monthly_fee"))) != null
							&& (plan2Promo = (String) (pricingPlan.get("promotion"))) != null
							&& (plan2Enabled = (String) (pricingPlan.get("enabled"))) != null) {

						studioPlan1Promo = ("true".equals(plan2Enabled)) ? true : false;
						studioPlan1Name = "<html>" + plan2Name + "  ($" + plan2MonthlyFee + "/month)";
						studioPlan1Name += (("true".equals(plan2Promo)) ? promoInfo : "");
					}

				}
				if (planData.containsKey("7")) { // studio plan 2

					HashMap pricingPlan = (HashMap) (planData.get("7"));
					if ((plan7Name = (String) (pricingPlan.get("plan_name"))) != null
							&& (plan7MonthlyFee = (String) (pricingPlan.get("monthly_fee"))) != null
							&& (plan7Promo = (String) (pricingPlan.get("promotion"))) != null
							&& (plan7Enabled = (String) (pricingPlan.get("enabled"))) != null) {

						studioPlan2Promo = ("true".equals(plan7Enabled)) ? true : false;
						studioPlan2Name = "<html>" + plan7Name + "  ($" + plan7MonthlyFee + "/month)";
						studioPlan2Name += (("true".equals(plan7Promo)) ? promoInfo : "");
					}

				}
				if (planData.containsKey("1")) { // studio plan 3

					HashMap pricingPlan = (HashMap) (planData.get("1"));
					if ((plan1Name = (String) (pricingPlan.get("plan_name"))) != null
							&& (plan1PerImageFee = (String) (pricingPlan.get("per_image_fee"))) != null
							&& (plan1Promo = (String) (pricingPlan.get("promotion"))) != null
							&& (plan1Enabled = (String) (pricingPlan.get("enabled"))) != null) {

						// Float.valueOf throws NumberFormatException on a non-numeric fee, and
						// nothing here catches it. The cast truncates toward zero, so "0.25" gives
						// 25.
						float perImageFee = Float.valueOf(plan1PerImageFee);
						int perImageFees = (int) (perImageFee * 100.0f);
						// plan 1 uses per image fees
						studioPlan3Promo = ("true".equals(plan1Enabled)) ? true : false;
						// For example, name "Basic" and fee "0.25" give "<html>Basic  (25
						// cents/image)".
						studioPlan3Name = "<html>" + plan1Name + "  (" + perImageFees + " cents/image)";
						studioPlan3Name += (("true".equals(plan1Promo)) ? promoInfo : "");
					}

				}

			}

		}

		// create some elements of the panel
		JLabel choosePlanLabel = new JLabel("<html><font size=5><strong>Choose a Storefront Plan", JLabel.CENTER);

		// creates the overall panel that holds all visual elements (entire storefront panel)
		double[][] sizes =
			{ { 15, TableLayout.FILL, 45, 60, 50, 100, 50, 25, TableLayout.FILL, 30, TableLayout.FILL, 15 },
					{ 10, 0, TableLayout.PREFERRED, 30, TableLayout.PREFERRED, 14, TableLayout.PREFERRED,
							((!this.saveOnly) ? 5 : 0), TableLayout.PREFERRED, ((!this.saveOnly) ? 0 : 0),
							TableLayout.PREFERRED, ((!this.saveOnly) ? 8 : 0), TableLayout.PREFERRED,
							((!this.saveOnly) ? 5 : 0), TableLayout.PREFERRED, 0,
							TableLayout.PREFERRED, 0, TableLayout.PREFERRED,
							((!this.saveOnly) ? 8 : 0), TableLayout.PREFERRED, ((!this.saveOnly) ? 5 : 0),
							20, TableLayout.PREFERRED, 20, TableLayout.PREFERRED, 7,
							TableLayout.PREFERRED, 20, TableLayout.PREFERRED, 20, 10, TableLayout.PREFERRED, 15 }
		};
		// Column and row numbers in every add call refer to this table. In save-only mode, the
		// spacing rows between 7 and 21 are 0 and their PREFERRED rows stay empty, so they
		// collapse. The row indices used below (23 to 32) stay the same in both modes.
		JPanel planPanel = new JPanel(new TableLayout(sizes));

		// add all labels and panels to planPanel
		planPanel.add(choosePlanLabel, "1,2,10,2");

		// this panel holds a short line of text explaining plan choice, and a button with a link to more info
		if (!this.saveOnly) {

			// the summary line and the plan choices are only shown if this panel isn't only used for saving

			// another panel that explains how to choose a plan below
			double[][] sizes3 =
				{ { TableLayout.PREFERRED, TableLayout.PREFERRED }, { TableLayout.PREFERRED }
			};
			JPanel paraPanel = new JPanel(new TableLayout(sizes3)); // holds lines 1 and 2

			// first line of text
			JLabel paral1 = new JLabel("<html><font size=3>Please choose your storefront plan below.</strong> ");
			paraPanel.add(paral1, "0,0");

			// button part of second line
			HyperlinkLabel moreInfoLink = new HyperlinkLabel("Click here for detailed pricing info.",
					"http://www.vendor.example/website2/link_forwarder.php?p=storefront_plan_info");
			moreInfoLink.setPrefix("<font size=3>");
			moreInfoLink.setActionCommand("moreinfolinkclicked");
			paraPanel.add(moreInfoLink, "1,0");

			planPanel.add(paraPanel, "1,4,10,4");

			// adds all radio buttons and associated labels
			// the selected button will depend on the billing plan stored in settings
			String chosenPlan = controller.getBillingPlan();

			ButtonGroup group = new ButtonGroup();

			// Plan option 1:
			JLabel partnered1Text = new JLabel("<html><font size=3><strong>Acme Imaging handles credit card processing");
			planPanel.add(partnered1Text, "2,6,10,6");
			// the plan only appears if it is enabled
			if (resellerPlan1Promo) {

				JRadioButton partnered1;
				partnered1 = new JRadioButton(resellerPlan1Name);
				partnered1.addActionListener(this);
				partnered1.setActionCommand("radiopartnership1clicked");
				planPanel.add(partnered1, "3,8,10,8");
				group.add(partnered1);
				// Only this button also stores its plan again; the other plan buttons just show
				// the stored plan as selected.
				if ("5".equals(chosenPlan)) {
					partnered1.setSelected(true);
					controller.setBillingPlan("5");
				}

			}

			// Plan option 2
			// the plan only appears if it is enabled
			if (resellerPlan2Promo) {

				JRadioButton partnered2;
				partnered2 = new JRadioButton(resellerPlan2Name);
				partnered2.addActionListener(this);
				partnered2.setActionCommand("radiopartnership2clicked");
				planPanel.add(partnered2, "3,10,10,10");
				group.add(partnered2);
				// setSelected(false) does not clear another button in the group, so an earlier
				// selection stands when the stored plan differs.
				partnered2.setSelected(("6".equals(chosenPlan)) ? true : false);

			}

			// Plan option 3:
			JLabel monthly1Text = new JLabel("<html><font size=3><strong>Studio handles credit card processing");
			planPanel.add(monthly1Text, "2,12,10,12");
			// the plan only appears if it is enabled
			if (studioPlan1Promo) {

				JRadioButton monthly1;
				monthly1 = new JRadioButton(studioPlan1Name);
				monthly1.addActionListener(this);
				monthly1.setActionCommand("radiomonthly1clicked");
				planPanel.add(monthly1, "3,14,10,14");
				group.add(monthly1);
				monthly1.setSelected(("2".equals(chosenPlan)) ? true : false);

			}

			// Plan option 4:
			// the plan only appears if it is enabled
			if (studioPlan2Promo) {

				JRadioButton monthly2;
				monthly2 = new JRadioButton(studioPlan2Name);
				monthly2.addActionListener(this);
				monthly2.setActionCommand("radiomonthly2clicked");
				planPanel.add(monthly2, "3,16,10,16");
				group.add(monthly2);
				monthly2.setSelected(("7".equals(chosenPlan)) ? true : false);

			}

			// Plan option 5:
			// the plan only appears if it is enabled
			if (studioPlan3Promo) {

				JRadioButton perImage;
				perImage = new JRadioButton(studioPlan3Name);
				perImage.addActionListener(this);
				perImage.setActionCommand("radioperimageclicked");
				planPanel.add(perImage, "3,18,10,18");
				group.add(perImage);
				perImage.setSelected(("1".equals(chosenPlan)) ? true : false);

			}

			// No Storefront:
			JRadioButton noPlan = new JRadioButton("Skip storefront for now");
			noPlan.addActionListener(this);
			noPlan.setActionCommand("radionoplanclicked");
			planPanel.add(noPlan, "2,20,10,20");
			group.add(noPlan);
			// setSelected fires no action event, so selecting noPlan here leaves the address field
			// enabled; only a click on it disables the field.
			noPlan.setSelected(("4".equals(chosenPlan)) ? true : false);

			// if the chosenPlan is still not set, select the first available choice
			if ("".equals(chosenPlan)) {

				Enumeration choices = group.getElements();
				JRadioButton firstAvailableChoice = (JRadioButton) choices.nextElement();
				firstAvailableChoice.setSelected(true);
				String command = firstAvailableChoice.getActionCommand();
				if ("radiopartnership1clicked".equals(command)) {

					controller.setBillingPlan("5");

				} else if ("radiopartnership2clicked".equals(command)) {

					controller.setBillingPlan("6");

				} else if ("radiomonthly1clicked".equals(command)) {

					controller.setBillingPlan("2");

				} else if ("radiomonthly2clicked".equals(command)) {

					controller.setBillingPlan("7");

				} else if ("radioperimageclicked".equals(command)) {

					controller.setBillingPlan("1");

				} else if ("radionoplanclicked".equals(command)) {

					controller.setBillingPlan("4");

				}

			}

		}

		// Text above address entry
		JLabel plan2Text =
			new JLabel(
					"<html><font size=3>Please enter your storefront address for online events and hosted albums. The address<p>you select will apply to both the eventhost and galleryhost domains.",
					JLabel.CENTER);
		planPanel.add(plan2Text, "1,23,10,23");

		// Storefront Address entry
		JLabel storefrontAddressLabel = new JLabel("<html><font size=3><strong>Storefront Address:</strong>",
				JLabel.RIGHT);
		planPanel.add(storefrontAddressLabel, "1,25,3,25");
		JLabel dotcom = new JLabel("<html><font size=3>www.", JLabel.RIGHT);
		planPanel.add(dotcom, "4,25");
		// work out what subdomain to use:
		String currentSubdomain = ""; // must look at webSite and storefrontHomepageSubdomain to find the value, if any
		// getSubdomain and getWebSite return "" rather than null. A stored subdomain wins;
		// otherwise the subdomain is taken from the web site.
		if (!"".equals(controller.getSubdomain())) {

			currentSubdomain = controller.getSubdomain();

		} else if (!"".equals(controller.getWebSite())) {

			String currentWebSite = controller.getWebSite();
			if ("".equals(currentWebSite)) { // the webSite wasn't set

				String currentSubdomain2 = controller.getSubdomain();
				if (currentSubdomain2 != null && !"".equals(currentSubdomain2)) {

					currentWebSite = currentSubdomain2;

				}

			}

			// parse webSite for the subdomain
			StringTokenizer siteTokens = new StringTokenizer(currentWebSite, ".");
			if (siteTokens.countTokens() == 3) { // the site has the www part

				// skip the www part
				siteTokens.nextToken();
				currentSubdomain = siteTokens.nextToken();

			} else if (siteTokens.countTokens() == 2) { // there is no www part

				currentSubdomain = siteTokens.nextToken();

			} else { // the address is not properly formed

				// simply leave the address as a blank for the client to correct
				currentSubdomain = "";

			}

		}
		// Created in both modes, because onSubmit always reads its text.
		addressField = new JTextField(currentSubdomain);
		addressField.addActionListener(this);
		planPanel.add(addressField, "5,25,6,25");
		JLabel photoherald = new JLabel("<html><font size=3>.galleryhost.example", JLabel.LEFT);
		planPanel.add(photoherald, "7,25,9,25");

		// extra hint label under previous:
		JLabel subTextLabel =
			new JLabel("<html><font size=3 color=gray><strong><i>Example</i> Address:</strong>", JLabel.RIGHT);
		planPanel.add(subTextLabel, "1,27,3,27");
		JLabel dotcom2 = new JLabel("<html><font size=3 color=gray>www.", JLabel.RIGHT);
		planPanel.add(dotcom2, "4,27");
		JTextField sampleField = new JTextField("mystudio");
		sampleField.setEditable(false);
		sampleField.setEnabled(false);
		planPanel.add(sampleField, "5,27,6,27");
		JLabel exampleLabel = new JLabel("<html><font size=3 color=gray>.galleryhost.example", JLabel.LEFT);
		planPanel.add(exampleLabel, "7,27,9,27");
		HyperlinkLabel viewExample =
			new HyperlinkLabel("(view)", "http://www.mystudio.galleryhost.example");
		viewExample.setPrefix("<font size=3>");
		viewExample.setHorizontalAlignment(HyperlinkLabel.CENTER);
		planPanel.add(viewExample, "10,27");

		HyperlinkLabel storefrontInfoLink 
		= new HyperlinkLabel("&gt;&gt; Learn More About the Benefits of a Acme Imaging Storefront &lt;&lt;", "http://www.vendor.example/website2/link_forwarder.php?p=storefront_benefits");
		storefrontInfoLink.setPrefix("<font size=3>");
		storefrontInfoLink.setHorizontalAlignment(HyperlinkLabel.CENTER);
		planPanel.add(storefrontInfoLink, "1,29,10,29");

		// final navigation buttons like Back, and Next / Save:
		double[][] sizes2 =
			{ { TableLayout.PREFERRED, TableLayout.FILL, TableLayout.PREFERRED }, { TableLayout.FILL }
		};
		double[][] sizes3 =
			{ { .5, TableLayout.PREFERRED, .5 }, { TableLayout.FILL }
		};
		// Save-only mode has no Back button, so the two .5 columns center the single Save button.
		// Otherwise Back sits left and Next right.
		JPanel buttonPanel = new JPanel(new TableLayout(((this.saveOnly) ? sizes3 : sizes2)));
		JButton backButton = new JButton("<html><font size=4>&lt;&nbsp;Back");
		backButton.addActionListener(this);
		backButton.setActionCommand("backbutton");
		if (!this.saveOnly) {

			buttonPanel.add(backButton, "0,0");

		}
		String buttonName = ((this.saveOnly) ? "<html><font size=4>Save & Close" : "<html><font size=4>Next >");
		JButton nextButton = new JButton(buttonName);
		nextButton.addActionListener(this);
		nextButton.setActionCommand("storefrontoptionssubmitted");
		buttonPanel.add(nextButton, ((this.saveOnly) ? "1,0" : "2,0"));
		planPanel.add(buttonPanel, "1,32,10,32");

		// done
		return planPanel;

	}

	// this method displays a simple error for times when there's a problem connecting to the server
	protected void showConnectionError(String presetMessage, String exceptionMessage) {

		String message =
			"<html>"
					+ "There was a problem connecting to the Acme Imaging <p>"
					+ "server. Please wait a few seconds and try again. If<p>"
					+ "this problem persists please report the follow error <p>"
					+ "to Acme Imaging:<p><p>" + exceptionMessage;
		// A preset message replaces the default text entirely; the exception text is still
		// appended.
		if (presetMessage != null) {

			message = presetMessage + exceptionMessage;

		}
		String[] options = { "Try Again", "Cancel and Close Program" };
		// Option type 0 is YES_NO_OPTION with the two custom labels, and the result is 0 only for
		// Try Again. Closing the dialog returns -1 and cancels like the second button. Try Again
		// only returns, leaving the retry to the user.
		if (JOptionPane.showOptionDialog(this, message, "Error", 0, JOptionPane.WARNING_MESSAGE, null, options,
				options[0]) == 0) {

			return;

		}
		controller.cancel();

	}

	// interface event handler
	public void actionPerformed(ActionEvent evt) {

		String desc = evt.getActionCommand();
		// Events without an action command are ignored.
		if (desc == null) {

			return;

		}

		// verify data and finish up plan set up
		if (desc.equals("storefrontoptionssubmitted")) {

			// lock down UI and go with an
			// IO operation in a background thread, so we don't block the AWT event thread
			// (and so the UI keeps on repainting itself)
			// execute the update in a Thread
			Thread updateThread = new Thread() {

				public void run() {

					setCursor(new Cursor(Cursor.WAIT_CURSOR));
					// onSubmit makes blocking web-service calls, which is why it runs off the
					// event thread. The wait cursor stays until it returns.
					getController(StorefrontPlanPanel.this).onSubmit(StorefrontPlanPanel.this);
					// change the cursor back from waiting cursor
					setCursor(new Cursor(Cursor.DEFAULT_CURSOR));

				}

			};
			updateThread.start();

		} else if (desc.equals("backbutton")) { // go back a step in the wizard

			controller.goBack();

		} else if (desc.equals("radiopartnership1clicked")) {

			addressField.setEnabled(true);
			addressField.setEditable(true);
			controller.setBillingPlan("5");

		} else if (desc.equals("radiopartnership2clicked")) {

			addressField.setEnabled(true);
			addressField.setEditable(true);
			controller.setBillingPlan("6");

		} else if (desc.equals("radiomonthly1clicked")) {

			addressField.setEnabled(true);
			addressField.setEditable(true);
			controller.setBillingPlan("2");

		} else if (desc.equals("radiomonthly2clicked")) {

			addressField.setEnabled(true);
			addressField.setEditable(true);
			controller.setBillingPlan("7");

		} else if (desc.equals("radioperimageclicked")) {

			addressField.setEnabled(true);
			addressField.setEditable(true);
			controller.setBillingPlan("1");

		} else if (desc.equals("radionoplanclicked")) { // no storefront, so no address is needed

			// With no storefront the address is not validated, so the field is locked. Choosing
			// any plan unlocks it again.
			addressField.setEnabled(false);
			addressField.setEditable(false);
			controller.setBillingPlan("4");

		}

	}

	// gives the background submit thread access to the controller without exposing it
	static StorefrontController getController(StorefrontPlanPanel panel) {

		return panel.controller;

	}

}
