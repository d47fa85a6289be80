package com.torberel.utils.account;

import com.torberel.client.FeatureFlags;
import com.torberel.client.webalbum.WebAlbumApi;
import com.torberel.core.utils.XmlWebServices;
import com.torberel.utils.SwingUtils;
import com.torberel.utils.XmlUtils;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

import javax.net.ssl.SSLHandshakeException;
import javax.swing.JOptionPane;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * @(#)StorefrontController.java
 * Handles the storefront address and billing plan chosen in StorefrontPlanPanel.
 * 
 */

public class StorefrontController {

	PropertyChangeListener listener = null;
	PropertyChangeSupport changeSupport = null;
	private AccountData settings = null;

	private static final String pricingPlansRequest = "get_all_storefront_pricing_plans";

	public StorefrontController(PropertyChangeListener listener, AccountData settings) {

		this.listener = listener;
		this.settings = settings;

		changeSupport = new PropertyChangeSupport(this);
		// Every event uses the old value "operation_status_none" and a different new value, so
		// PropertyChangeSupport never drops one as unchanged.
		changeSupport.addPropertyChangeListener("choose_storefront_billing_plan", this.listener);

	}

	protected void onSubmit(StorefrontPlanPanel panel) {

		// get the existing web address from the field
		String newSubdomain = panel.addressField.getText();
		setSubdomain(newSubdomain);

		// determine what the next step for the user will be
		boolean needSubdomain = false;
		if (!panel.saveOnly) { // the wizard will show

			// Plan "4" is the no-storefront choice. In save-only mode the address is always
			// validated.
			needSubdomain = ("4".equals(settings.getAttribute("ChosenBillingPlan"))) ? false : true; // false if no storefront chosen

		}
		// This reads back the field text stored just above, so validation checks what the user
		// typed.
		String currentSubdomain = settings.getAttribute("StorefrontHomepageSubdomain");

		if (!needSubdomain && !panel.saveOnly) { // no storefront chosen, finish

			if ("4".equals(settings.getAttribute("ChosenBillingPlan"))) {

				// go back to the main window, don't do anything
				changeSupport.firePropertyChange("choose_storefront_billing_plan",
						"operation_status_none", "operation_finish");

			}

		} else {

			// check address status
			validateSubdomain(currentSubdomain, panel); // if this passes, head back to the main window with the appropriate status

		}

	}

	// checks the validity of the subdomain, and reports to the user if there is a problem
	private void validateSubdomain(String newSubdomain, StorefrontPlanPanel parent) {

		// The trimmed value is the one checked and stored, so surrounding spaces never reach the
		// server.
		newSubdomain = newSubdomain.trim();

		if ("".equals(newSubdomain.trim())) {

			SwingUtils.showMessageLater(parent.parent, "Please enter a Storefont Web Address.", "Enter Web Address",
					JOptionPane.WARNING_MESSAGE);
			return;

		} else if (newSubdomain.indexOf(" ") != -1) {

			SwingUtils.showMessageLater(parent.parent, "Your web address cannot contain any spaces.", "No Spaces",
					JOptionPane.WARNING_MESSAGE);
			return;

		}

		// look for black listed characters
		String specialChars = " ! @ # $ % ^ & * ( ) _ + = ~ ` [ ] { } \\ | \" ' : ; ? / <> . ";
		String specialCharsHtml = " ! @ # $ % ^ & * ( ) _ + = ~ ` [ ] { } \\ | \" ' : ; ? / &lt; &gt; . ";
		// The list includes '.', so a full host name is rejected. Letters, digits, '-' and
		// characters not in the list pass through to the server. The loop stops at the first
		// match.
		char[] specialCharArray = specialChars.toCharArray();
		boolean containsSpecialCharacters = ("".equals(newSubdomain)) ? true : false;
		for (int i = 0; i < specialCharArray.length && containsSpecialCharacters == false; i++) {

			if (newSubdomain.indexOf(specialCharArray[i]) != -1) {

				containsSpecialCharacters = true;

			}

		}
		if (containsSpecialCharacters == true) {

			String message =
				"<html>Your web address cannot contain any of <p>" + "the following characters: <p><p><b>"
						+ specialCharsHtml;
			SwingUtils.showMessageLater(parent.parent, message, "No Special Characters", JOptionPane.WARNING_MESSAGE);
			return;

		}

		// check if the address is available by validating the name of the supplied subdomain in the webservice
		String subdomain = newSubdomain;
		boolean valid = false;
		try {

			// A true result means the name is free. False may also mean the user already owns it,
			// which is checked below.
			valid = WebAlbumApi.validateEventName(subdomain);

		} catch (IOException ioe) {

			ioe.printStackTrace();
			parent.showConnectionError(null, ioe.toString());
			return;

		}

		// set the subdomain
		if (valid) { // all valid

			// store the newly assigned subdomain
			settings.putAttribute("StorefrontHomepageSubdomain", newSubdomain);

			// use the address
			boolean available = checkAddressAvailable(parent);
			// When the address is not available, checkAddressAvailable has already warned the
			// user.
			if (available) {

				// head back to the main window with the appropriate status
				changeSupport.firePropertyChange("choose_storefront_billing_plan",
						"operation_status_none", "operation_continue");

			}

		} else {

			// the address may already be the user's own storefront address
			ArrayList addressList = null;
			try {

				addressList =
					WebAlbumApi.getStorefrontHomepageAddress(FeatureFlags.getPhotographerId());

				// Index 0 holds the status and index 1 the current address; a match lets the user
				// keep their own address.
				if ("accept".equals((String) addressList.get(0))) {

					String cmpAddress = (String) addressList.get(1);
					if (cmpAddress != null && cmpAddress.equals(newSubdomain)) {

						changeSupport.firePropertyChange("choose_storefront_billing_plan",
								"operation_status_none", "operation_continue");
						return;

					}

				}

			} catch (IOException ioe) {} // do nothing

			// A connection failure in the lookup above also falls through to this message.
			SwingUtils.showMessageLater(parent.parent,
					"<html>The web address you chose is already used.<p>Please try a different address.",
					"Address Not Available", JOptionPane.WARNING_MESSAGE);
			return;

		}

	}

	protected void goBack() {

		// go back a step in the wizard
		changeSupport.firePropertyChange("choose_storefront_billing_plan",
				"operation_status_none", "operation_goback");

	}

	// stores the chosen billing plan in the settings
	protected void setBillingPlan(String billingPlan) {

		settings.putAttribute("ChosenBillingPlan", billingPlan);

	}

	protected String getBillingPlan() {

		String ret = settings.getAttribute("ChosenBillingPlan");
		// Null and empty settings both come back as "", which callers compare against.
		if (ret != null && !"".equals(ret)) {

			return ret;

		} else return "";

	}

	protected void setSubdomain(String newSubdomain) {

		settings.putAttribute("StorefrontHomepageSubdomain", newSubdomain);

	}

	protected String getSubdomain() {

		String ret = settings.getAttribute("StorefrontHomepageSubdomain");
		if (ret != null && !"".equals(ret)) {

			return ret;

		} else return "";

	}

	protected String getWebSite() {

		String ret = settings.getAttribute("WebSite");
		if (ret != null && !"".equals(ret)) {

			return ret;

		} else return "";

	}

	// returns true if the address is available, false if it is already in use
	private boolean checkAddressAvailable(StorefrontPlanPanel parent) {

		// get the subdomain from the settings
		String newSubdomain = settings.getAttribute("StorefrontHomepageSubdomain");
		boolean accepted = false;
		ArrayList response = null;
		try {

			response = WebAlbumApi.createStorefrontHomepage(FeatureFlags.getPhotographerId(), newSubdomain);

		} catch (IOException ioe) {

			// The call threw before response was assigned, so the fixed text is what is shown.
			parent.showConnectionError(null, (response != null && response.size() > 1) ? (String) response.get(1)
					: "Error setting storefront address.");
			return accepted;

		}
		// Index 0 of the reply is "accept" when the address was created.
		accepted = "accept".equals((String) response.get(0));
		if (accepted) {

			// the address was available
			return true; // accepted

		}
		SwingUtils.showMessageLater(parent.parent,
				"<html>The web address you chose is already used.<p>Please try a different address.",
				"Address Not Available", JOptionPane.WARNING_MESSAGE);
		return accepted;

	}

	// gets all pricing plans available for the specified user from the server
	// as two level hashmap: top level keys are service id's, second level keys are "plan_name" etc.
	protected Map loadPricingPlans(StorefrontPlanPanel parent) {

		// sends the XML request to the web service
		XmlWebServices xmlUtils = new XmlWebServices(true);

		// instantiate a DOM Document for the request
		Document requestXml = null;
		try {

			DocumentBuilderFactory domFactory = DocumentBuilderFactory.newInstance();
			DocumentBuilder domBuilder = domFactory.newDocumentBuilder();
			requestXml = domBuilder.newDocument();

		} catch (javax.xml.parsers.ParserConfigurationException pce) {

			System.err.println("Error saving user preferences");
			pce.printStackTrace();

		}

		// the request only carries a placeholder node
		Element root = requestXml.createElement("ParentData");
		// The service takes no input, but the request document carries one placeholder element
		// under the root.
		Element dummyElement =
			XmlUtils.createTextElement(requestXml, "PlaceholderNode", "PlaceholderValue");
		root.appendChild(dummyElement);
		requestXml.appendChild(root);

		// call the web service
		HashMap response = null;
		try {

			// get a Map<String, Object> of the return data
			response = xmlUtils.toPropertyMap(xmlUtils.callFunction(pricingPlansRequest, requestXml));

		} catch (SSLHandshakeException ssle) {

			ssle.printStackTrace();

			String message =
				"<html>There was a problem with the secure connection to the Acme Imaging <p>"
						+ "server, which can be caused by having the incorrect date set on <p>"
						+ "your computer. Please verify that this information is correct, <p>"
						+ "then restart the computer and try again.<p><p>";
			parent.showConnectionError(message, ssle.toString());
			return null;

		} catch (IOException ioe) {

			ioe.printStackTrace();
			parent.showConnectionError(null, ioe.toString());
			return null;

		}

		// parse the Map and create another two level Map, as the first level keys can now be service id's
		HashMap ret = new HashMap();

		Set pricingPlans = response.keySet();
		Iterator keys = pricingPlans.iterator();
		while (keys.hasNext()) {

			String pricingPlanKey = (String) keys.next();
			// The "success" entry is a status, not a plan. "false" returns null before the
			// settings are updated, whatever plans were already parsed. Every other key is taken
			// as a plan id.
			if ("success".equals(pricingPlanKey)) {

				if ("false".equals(response.get(pricingPlanKey))) { // something went wrong in creating the plans Map

					return null;

				}

			} else {

				// create a hashmap of key-values for the current plan
				HashMap thisPlanDetails = new HashMap();

				String line = (String) response.get(pricingPlanKey);

				// Fields are separated by the literal text "|*|". For example,
				// "plan_name=Basic|*|enabled=true" gives two pairs. Each pair splits at its first
				// '=', so a value may be empty or hold '=', '|' or '*'.
				String[] lineTokens = line.split("\\|\\*\\|");
				for (int i = 0; i < lineTokens.length; i++) {

					String aToken = lineTokens[i];
					if ("".equals(aToken)) continue;
					int eq = aToken.indexOf('=');
					String key = (eq < 0) ? aToken : aToken.substring(0, eq);
					String value = (eq < 0) ? "" : aToken.substring(eq + 1);
					thisPlanDetails.put(key, value);

				}

				ret.put(pricingPlanKey, thisPlanDetails);

			}

		}

		// The parsed plans are also kept in the settings.
		settings.setExtraData(ret);

		return ret;

	}

	// cancels this panel
	protected void cancel() {

		changeSupport.firePropertyChange("choose_storefront_billing_plan",
				"operation_status_none", "operation_cancelled");

	}

}
