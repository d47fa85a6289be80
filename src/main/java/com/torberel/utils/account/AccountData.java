package com.torberel.utils.account;

import com.torberel.utils.XmlUtils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class AccountData {
	/**
	 * Attribute values keyed by the constant names; getAttribute returns null for a key never put,
	 * and a repeated put replaces the earlier value.
	 */
	private HashMap attributes = new HashMap();
	private HashMap extraData = new HashMap();
	
	public static final String photographerId = "PhotographerID";
	public static final String firstName = "FirstName";
	public static final String lastName = "LastName";
	public static final String studioName = "StudioName";
	public static final String phoneNumber = "PhoneNumber";
	public static final String addressLine1 = "AddressLine1";
	public static final String city = "City";
	public static final String state = "State";
	public static final String zipCode = "ZipCode";
	public static final String country = "Country";
	public static final String webSite = "WebSite";
	public static final String emailAddress = "EmailAddress";
	public static final String confirmedEmailAddress = "ConfirmedEmailAddress";
	public static final String password = "Password";
	public static final String confirmedPassword = "ConfirmedPassword";
	
	// login
	public static final String loginEmailAddress = "LoginEmailAddress";
	public static final String loginEmailPassword = "LoginEmailPassword";
	
	// password reset
	public static final String forgotPasswordUsername = "ForgotPasswordUsername";
	
	//change password
	public static final String changePwCurrentPassword = "ChangePWCurrentPassword";
	public static final String changePwNewPassword1 = "ChangePWNewPassword1";
	public static final String changePwNewPassword2 = "ChangePWNewPassword2";
	
	public static final String storefrontSubdomain = "StorefrontHomepageSubdomain";
	public static final String chosenBillingPlan = "ChosenBillingPlan";
	public static final String ccNumber = "CCNum";
	public static final String ccCardType = "CCCardType";
	public static final String ccExpirationMonth = "CCExpirationMonth";
	public static final String ccExpirationYear = "CCExpirationYear";
	public static final String billingAmount = "BillingAmount";
	
	//extra data
	public static final String billingId = "billing_id";
	public static final String planName = "plan_name";
	public static final String monthlyFee = "monthly_fee";
	public static final String commissionRate = "commission_rate";
	public static final String perImageFee = "per_image_fee";
	public static final String maximumUploads = "maximum_uploads";
	public static final String promotion = "promotion";
	public static final String enabled = "enabled";
	public static final String proratedFee = "prorated_fee";
	
	public void putAttribute(String key, String value) {
		attributes.put(key, value);
	}
	
	public String getAttribute(String key) {
		return (String) attributes.get(key);
	}
	
	/**
	 * Stores the caller's map itself, not a copy, so later changes on either side are shared; a
	 * Map that is not a HashMap makes the cast throw ClassCastException.
	 */
	public void setExtraData(Map data) {
		this.extraData  = (HashMap) data;
	}
	
	/**
	 * Returns the live map, so edits by the caller change this object.
	 */
	public HashMap getExtraData() {
		return this.extraData;
	}
	
	public AccountData() { }

	public AccountData(Document customerXML) {
		this.loadAttributes(customerXML);
	}
	
	/**
	 * Searches the whole document for CustomerAttribute elements at any depth, taking the key from
	 * the key attribute and the value from the element's text. An element without a key attribute
	 * is stored under the empty string, which DOM getAttribute returns for a missing attribute,
	 * and when two elements share a key the later one in document order wins.
	 */
	private void loadAttributes(Document customerAttributes) {
		NodeList customNodes = customerAttributes.getElementsByTagName("CustomerAttribute");

		for (int i = 0; i < customNodes.getLength(); i++) {
			Element custom = (Element) customNodes.item(i);
			String key = custom.getAttribute("key");
			String value = XmlUtils.getText(custom);
			attributes.put(key, value);
		}
	}
	
	/**
	 * Builds a fresh document with a single CustomerData root holding one CustomerAttribute
	 * element per attribute entry, its text set to the value and its key attribute set to the key.
	 * Element order follows HashMap iteration, not the order in which values were put.
	 */
	public Document toDocument() {
		Document preferences = null;
		
		try {
			preferences = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
		} catch (ParserConfigurationException e) {
			System.err.println("Error saving user preferences");
			e.printStackTrace();
		}

		Element dataNode = preferences.createElement("CustomerData");
		preferences.appendChild(dataNode);

		for (Iterator i = attributes.entrySet().iterator(); i.hasNext(); )
		{
			Map.Entry entry = (Map.Entry) i.next();

			Element custom = (Element) dataNode.appendChild(XmlUtils.createTextElement(preferences,
					"CustomerAttribute", (String) entry.getValue()));
			
			custom.setAttribute("key", (String) entry.getKey());
		}

		return preferences;
	}
}
