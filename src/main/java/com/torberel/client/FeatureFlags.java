/*
 * Tracks trial and license state for five products in a static array of per-product records,
 * loaded from a local config file and refreshed from a web service. startBackgroundCheck must run
 * before any other call, because registrationSlots stays null until it has loaded or defaulted the
 * records. After loading, it saves any defaults, then starts a thread that asks the server for
 * trial start times and saves if any arrive. The is...Registered and get...DaysLeft accessors read
 * that shared array, and the check...Trial methods use them to decide whether to show a reminder
 * or expiry dialog before a tool opens. saveConfig writes the array back in the line layout that
 * loadRegistrationData reads.
 */
package com.torberel.client;

import com.torberel.core.utils.XmlWebServices;
import com.torberel.utils.XmlUtils;
import com.torberel.utils.SystemPreferences;

import java.awt.Component;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.net.ssl.SSLHandshakeException;
import javax.swing.JOptionPane;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class FeatureFlags {
	/**
	 * Five records in slot order 0 to 4 for product IDs 1, 14, 15, 9 and 13; loadRegistrationData
	 * replaces the whole array, while fetchOnlineTrialData on the background thread replaces
	 * single entries.
	 */
	private static RegistrationData[] registrationSlots;
	/**
	 * Reminder window: a check dialog appears once an unregistered product has 10 or fewer days
	 * left.
	 */
	private static final int REMINDER_DAYS = 10;
	/**
	 * Trial length; RegistrationData computes days left against the same figure of 30.
	 */
	private static final int TRIAL_DAYS = 30;
	/**
	 * Null until set directly, read from the last line of product.config, or read from the ninth
	 * line of the legacy .config file.
	 */
	private static String photographerId = null;
	/**
	 * Once one of these flags is set, its check method skips the dialog for the rest of the
	 * session; it is set only while days remain, so an expired trial prompts on every call.
	 */
	private static boolean albumBuilderWarned = false;
	private static boolean compositeDesignerWarned = false;
	private static boolean productionStudioWarned = false;
	private static boolean projectionSalesWarned = false;
	/**
	 * 86,400,000 ms, which still fits in an int before widening to long.
	 */
	private static final long MILLIS_PER_DAY = 24 * 60 * 60 * 1000;
	
	//indexes into registrationSlots, which holds data from the config file and the online trial period source
	private static final int SLOT_INDEX_0 = 0;
	private static final int SLOT_INDEX_1 = 1;
	private static final int SLOT_INDEX_2 = 2;
	private static final int SLOT_INDEX_3 = 3;
	private static final int SLOT_INDEX_4 = 4;
	
	/**
	 * Product IDs as sent to and returned by the server; the switch statements pair them with
	 * SLOT_INDEX_0 to SLOT_INDEX_4 in this order.
	 */
	private static final String PRODUCT_ID_1 = "1";
	private static final String PRODUCT_ID_14 = "14";
	private static final String PRODUCT_ID_15 = "15";
	private static final String PRODUCT_ID_9 = "9";
	private static final String PRODUCT_ID_13 = "13";
	
	/**
	 * Substring searched for in the first line of the legacy .config file by readLegacyConfig.
	 */
	private static final String CONFIG_MARKER = "seb$$#3";
	/**
	 * Each product's line in saveConfig ends with the active suffix of its slot when registered
	 * and the inactive one otherwise; loadRegistrationData keeps that whole line as the record's
	 * productId and recovers licensed state from the timestamp line instead.
	 */
	private static final String ACTIVE_SUFFIX_0 = "&65K82$23&HJ";
	private static final String ACTIVE_SUFFIX_1 = "&65DIDEBGEB3";
	private static final String ACTIVE_SUFFIX_2 = "&65KDE82YT21";
	private static final String ACTIVE_SUFFIX_3 = "&65LPOQ09JA1";
	private static final String ACTIVE_SUFFIX_4 = "&65QAXYSASAW";
	private static final String INACTIVE_SUFFIX_0 = "%65N34D4177W";
	private static final String INACTIVE_SUFFIX_1 = "%65DM3OUF348";
	private static final String INACTIVE_SUFFIX_2 = "%65D89498JVN";
	private static final String INACTIVE_SUFFIX_3 = "%65SD0GKFWS3";
	private static final String INACTIVE_SUFFIX_4 = "%65DBSBO236G";
	private static final String ONLINE_TRIAL_METHOD = "check_online_product_trial_periods";//DO NOT CHANGE this value, it is the method name sent to the server 
	/**
	 * First line of product.config; any other first line makes loadRegistrationData discard the
	 * file and write defaults.
	 */
	private static final String FORMAT_VERSION = "5.0.0";
	
	/*
	 * establish the photographer ID that identifies the user
	 */
	public static void setPhotographerId(String photographerId) {
		// Also called by both loaders with the ID they read, which may be null.
		FeatureFlags.photographerId = photographerId;
	}
	
	/**
	 * @return the photographer ID, or an empty string if none is set
	 */
	public static String getPhotographerId(){
		return FeatureFlags.photographerId == null?"":FeatureFlags.photographerId;
	}
	
	/**
	 * Returns true only when the current ID equals an entry in the fixed list; the "".equals test
	 * comes first, so a null ID reaches the null check without an exception.
	 */
	public static boolean isWhitelistedPhotographer() {
		if("".equals(photographerId) || photographerId==null) {
			return false;
		}
		String[] preAuthorizedPhotoGraphers = 
				new String[] {"1668", "1908", "1645", "2219", "1410", "825", "3318", "1637", "1220", "1599", "1880", "1311", "825", "1988", "3020"};
		for(int i = 0; i < preAuthorizedPhotoGraphers.length; i++) {
			if(preAuthorizedPhotoGraphers[i].equals(photographerId)) {
				return true;
			}
		}
		return false;
	}
	
	
	/**
	 * Resolves product.config inside the system preferences directory; the file need not exist
	 * yet, and saveConfig creates the directory before writing.
	 */
	public static File getConfigFile(){
		File f = new File(SystemPreferences.systemPreferencesDir);
		if(f != null){
			f = new File(f,"product.config");
		}
		return f;
	}
	
	
	/**
	 * Loads the local registration data and starts the online check in the background
	 */
	public static void startBackgroundCheck(int waitSecs){
		// Loading happens on the caller's thread so the accessors have records as soon as this
		// method returns.
		File configFile = getConfigFile();
		boolean needWrite = FeatureFlags.loadRegistrationData(configFile);
		if(needWrite){ //need to write default values
			FeatureFlags.saveConfig();
		}
		// The network call runs on its own thread so startup does not wait; on success it replaces
		// slots in the shared array and saves through the synchronized saveConfig.
		Thread thread = new Thread(new Runnable(){
			public void run(){
				try{										
					if(FeatureFlags.fetchOnlineTrialData()){
						FeatureFlags.saveConfig();
					}
				} catch (Exception e){e.printStackTrace();}
			}
		});
		thread.start();
	}
	
	/*
	 * Does not save anything locally; the caller saves when this returns true
	 */
	private static boolean fetchOnlineTrialData() {
		// Returns true if the server reported at least one of the five products, which tells
		// startBackgroundCheck to save; no photographer ID or any exception from the call returns
		// false and leaves the slots untouched.
		boolean foundTrial = false;
		Document doc = buildRegistrationXml();
		if(doc == null) {
			return false;
		} else {
			XmlWebServices webS = new XmlWebServices(true);
			HashMap returnDataMap = null;
			try {
				// The response is expected to map product ID strings to timestamp strings in
				// seconds; the casts assume exactly that.
				returnDataMap = (HashMap) webS.parseResponse(webS.callMethod(ONLINE_TRIAL_METHOD, doc));
			} catch (SSLHandshakeException e) {
				System.out.println("Registration.getOnlineRegistrationData(): Found SSLHandshakeException: "); 
				e.printStackTrace();
				return false;
			} catch (IOException ioe) {
				System.out.println("Registration.getOnlineRegistrationData(): Found IOException: "); 
				ioe.printStackTrace();
				return false;
			} catch (Exception generalEx) {
				System.out.println("Registration.getOnlineRegistrationData(): Found Exception: "); 
				generalEx.printStackTrace();
				return false;
			}
			
			Set entrySet = null;
			System.out.println("Registration.getOnlineRegistrationData()... returned from web_services: ");
			entrySet = returnDataMap.entrySet();
			
			String productidReturned;
			String timestampReturned;
			// This loop only logs the pairs; the slots are filled by the next loop.
			for (Iterator ii = entrySet.iterator(); ii.hasNext();) {
				Map.Entry nextMapElement = (Map.Entry) ii.next();
				productidReturned = (String) nextMapElement.getKey();
				timestampReturned = (String) nextMapElement.getValue();
			
				System.out.println(
					"Registration.getOnlineRegistrationData() "
						+ "(key, value)"
						+ productidReturned
						+ ", "
						+ timestampReturned
						+ "000");
			}
			// Appending "000" turns seconds into milliseconds, e.g. "1234567890" becomes
			// "1234567890000". Each product returned gets a fresh record whose licensed flag is
			// false, since a value ending in "000" can never equal "-1".
			for(int i=0; i < 5; i++) {				
				switch (i) {
					case SLOT_INDEX_0:
						if(returnDataMap.get(PRODUCT_ID_1) != null) {
							registrationSlots[i] = new RegistrationData(PRODUCT_ID_1, (String) returnDataMap.get(PRODUCT_ID_1)+"000");
							foundTrial = true;
						}
						break;
					case SLOT_INDEX_1:
						if(returnDataMap.get(PRODUCT_ID_14) != null) {
							registrationSlots[i] = new RegistrationData(PRODUCT_ID_14, (String) returnDataMap.get(PRODUCT_ID_14)+"000");
							foundTrial = true;
						}
						break;
					case SLOT_INDEX_2:
						if(returnDataMap.get(PRODUCT_ID_15) != null) {
							registrationSlots[i] = new RegistrationData(PRODUCT_ID_15, (String) returnDataMap.get(PRODUCT_ID_15)+"000");
							foundTrial = true;
						}
						break;
					case SLOT_INDEX_3:
						if(returnDataMap.get(PRODUCT_ID_9) != null) {
							registrationSlots[i] = new RegistrationData(PRODUCT_ID_9, (String) returnDataMap.get(PRODUCT_ID_9)+"000");
							foundTrial = true;
						}
						break;
					case SLOT_INDEX_4:
						if(returnDataMap.get(PRODUCT_ID_13) != null) {
							registrationSlots[i] = new RegistrationData(PRODUCT_ID_13, (String) returnDataMap.get(PRODUCT_ID_13)+"000");
							foundTrial = true;
						}
						break;
				}
			}
		}		
		return foundTrial;
	}
	
	/**
	 * Sets each slot licensed exactly when the list contains its product ID, so IDs missing from
	 * the list become unlicensed, then saves. contains uses equals, so the list must hold Strings
	 * such as "14".
	 */
	public static void applyActivationList(ArrayList productIdList){

		registrationSlots[SLOT_INDEX_0].setLicensed(productIdList.contains(PRODUCT_ID_1));
		registrationSlots[SLOT_INDEX_1].setLicensed(productIdList.contains(PRODUCT_ID_14));
		registrationSlots[SLOT_INDEX_2].setLicensed(productIdList.contains(PRODUCT_ID_15));
		registrationSlots[SLOT_INDEX_3].setLicensed(productIdList.contains(PRODUCT_ID_9));
		registrationSlots[SLOT_INDEX_4].setLicensed(productIdList.contains(PRODUCT_ID_13));

		saveConfig();
	}
	
	/**
	 * Builds a query fragment listing registered products joined by "|*|", e.g. products 1 and 15
	 * give "registered_components=1|*|15&check_reg=true" and none give
	 * "registered_components=&check_reg=true".
	 */
	public static String buildRegisteredComponentsQuery() {
		StringBuffer returnString = new StringBuffer("registered_components=");
		boolean alreadyAddedProduct = false;
		if (isProduct1Registered()) {
			returnString.append(PRODUCT_ID_1);
			alreadyAddedProduct = true;
		}
		if (isProduct14Registered()) {
			if (alreadyAddedProduct)
				returnString.append("|*|");
			returnString.append(PRODUCT_ID_14);
			alreadyAddedProduct = true;
		}
		if (isProduct15Registered()) {
			if (alreadyAddedProduct)
				returnString.append("|*|");
			returnString.append(PRODUCT_ID_15);
			alreadyAddedProduct = true;
		}
		if (isProduct9Registered()) {
			if (alreadyAddedProduct)
				returnString.append("|*|");
			returnString.append(PRODUCT_ID_9);
			alreadyAddedProduct = true;
		}
		if (isProduct13Registered()) {
			if (alreadyAddedProduct)
				returnString.append("|*|");
			returnString.append(PRODUCT_ID_13);
			alreadyAddedProduct = true;
		}
		returnString.append("&check_reg=true");
		return returnString.toString();
	}
	
	/**
	 * Called by saveConfig only when product 1 is registered, and its result prefixes all five
	 * product lines. photographerId must be non-null because getBytes is called on it; "@@" is
	 * returned if MD5 is unavailable.
	 */
	private static String makeRegistrationMark(){
		String id = "@@";
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
	    	md.update(photographerId.getBytes());
		    id = md.digest().toString();
		} catch (NoSuchAlgorithmException nsae) {
			System.err.println("makeRegistrationMark: " +nsae.toString());
		}
		return id;
	}

	/**
	 * Returns true when default records were created and should be written. With no file, defaults
	 * are used and product 1 takes its licensed state from the legacy file; with a current-format
	 * file, five pairs of lines are read in slot order followed by the ID line.
	 */
	private static boolean loadRegistrationData(File configFile){
		boolean needsWrite = false;
		registrationSlots = new RegistrationData[5];
		if(!configFile.exists()){
			needsWrite = true;
			for (int ii = 0; ii < registrationSlots.length; ii++) {
				// The following constructor makes a default with a timestamp of current date.
				registrationSlots[ii] = new RegistrationData();
			}
			// The first product's registration state comes from the legacy .config file
			registrationSlots[SLOT_INDEX_0].setLicensed(readLegacyConfig());
		}
		else{															//otherwise read the saved data
			try {
				BufferedReader reader = new BufferedReader(new FileReader(configFile));
				String version = reader.readLine();
				// Current file format version
				if(version != null && version.equalsIgnoreCase(FORMAT_VERSION)){
					for(int ii = 0; ii < 5; ii++){
						String pId 		= reader.readLine();
						String encDays 	= reader.readLine();
						// Each pair is the suffix line and the timestamp line written by
						// saveConfig; the timestamp line decides licensed state and days left.
						registrationSlots[ii] = new RegistrationData(pId, encDays);					
					}
					// saveConfig writes this line only when product 1 is registered; otherwise
					// readLine returns null and the stored ID becomes null.
					String id = reader.readLine();
					FeatureFlags.setPhotographerId(id);
				}
				else{ // We don't recognize this file format version
					// An unrecognised version resets all five slots to fresh trials and leaves the
					// photographer ID unread.
					needsWrite= true;
					for (int ii = 0; ii < registrationSlots.length; ii++) {
						// replace any registration data we didn't understand
						registrationSlots[ii] = new RegistrationData();					
					}
				}
			} 
			catch(IOException ioe) {
				
			}
		}
		return needsWrite;
	}

	
	private static boolean readLegacyConfig(){
		boolean isRegistered	= false;
		File configDirectory 	= new File(SystemPreferences.systemPreferencesDir);
		if(configDirectory != null){
			File configFile = new File(configDirectory,".config");
			if(configFile.exists()){
				try {
					BufferedReader reader = new BufferedReader(new FileReader(configFile));
					String marker = reader.readLine();
					if(marker != null){
						if(marker.indexOf(CONFIG_MARKER) > -1){
							isRegistered = true;
						}
						// skip ahead to the ninth line, which holds the photographer ID
						String data = marker;
						int lineCount = 0;
						for(; data != null && lineCount < 8; lineCount++){
							data = reader.readLine();
						}
						if(data !=null && lineCount == 8){
							System.out.println("Data: "+data);
							FeatureFlags.setPhotographerId(data);
						}						
					}
				} catch (IOException ioe) {
				}
			}
		}
		return isRegistered;
	}

	
	
	/**
	 * Synchronized because both the startup thread and the background thread call it. Each product
	 * gets two lines: a prefix plus suffix, then "-1" when registered or the stored timestamp
	 * otherwise. RegistrationData reads "-1" back as licensed.
	 */
	public synchronized static void saveConfig() {
		String optionalPreData;
		String activeSuffix;
		String extraData;
		String timestamp;
		File configFile = getConfigFile();
		try {
			// On the first start the folder doesn't exist yet when the static check saves.
			configFile.getParentFile().mkdirs();
			OutputStreamWriter stringWriter = new FileWriter(configFile);
			//write the version first
			stringWriter.write(FORMAT_VERSION);
			// write(int) writes a single character, here a newline.
			stringWriter.write(10);
			
			// Product 1 alone chooses the prefix reused on all five lines: the registration mark
			// when it is registered, "::" otherwise.
			if(isProduct1Registered()){
				optionalPreData = makeRegistrationMark();
				activeSuffix = ACTIVE_SUFFIX_0; // Product id 1
				extraData = "@a62382hsb3g7d387";
				timestamp = "-1";
			}
			else {
				optionalPreData = "::";
				activeSuffix = INACTIVE_SUFFIX_0; // Product id 1
				extraData = "";
				timestamp = registrationSlots[SLOT_INDEX_0].encodedTimestamp; 
			}
			stringWriter.write(optionalPreData+activeSuffix+extraData); 
			stringWriter.write(10);
			stringWriter.write(timestamp);
			stringWriter.write(10);
			///////////////////////////////////////////////////////
			if(isProduct14Registered()){
				activeSuffix = ACTIVE_SUFFIX_1; // Product id 14
				extraData = "@xcbfcct484d3dm5f";
				timestamp = "-1";
			}
			else {
				activeSuffix = INACTIVE_SUFFIX_1; // Product id 14
				extraData = "";
				timestamp = registrationSlots[SLOT_INDEX_1].encodedTimestamp; 
			}
			stringWriter.write(optionalPreData+activeSuffix+extraData); 
			stringWriter.write(10);
			stringWriter.write(timestamp);
			stringWriter.write(10);
			///////////////////////////////////////////////////////
			if(isProduct15Registered()){
				activeSuffix = ACTIVE_SUFFIX_2; // Product id 15
				extraData = "@ee3d3hp87g54yeuu";
				timestamp = "-1";
			}
			else {
				activeSuffix = INACTIVE_SUFFIX_2; // Product id 15
				extraData = "";
				timestamp = registrationSlots[SLOT_INDEX_2].encodedTimestamp; 
			}
			stringWriter.write(optionalPreData+activeSuffix+extraData); 
			stringWriter.write(10);
			stringWriter.write(timestamp);
			stringWriter.write(10);
			///////////////////////////////////////////////////////
			if(isProduct9Registered()){
				activeSuffix = ACTIVE_SUFFIX_3; // Product id 9
				extraData = "@op6kpk2asq43423e";
				timestamp = "-1";
			}
			else {
				activeSuffix = INACTIVE_SUFFIX_3; // Product id 9
				extraData = "";
				timestamp = registrationSlots[SLOT_INDEX_3].encodedTimestamp; 
			}
			stringWriter.write(optionalPreData+activeSuffix+extraData); 
			stringWriter.write(10);
			stringWriter.write(timestamp);
			stringWriter.write(10);
			///////////////////////////////////////////////////////
			if(isProduct13Registered()){
				activeSuffix = ACTIVE_SUFFIX_4; // Product id 13
				extraData = "@c5w235ko98fduheg";
				timestamp = "-1";
			}
			else {
				activeSuffix = INACTIVE_SUFFIX_4; // Product id 13
				extraData = "";
				timestamp = registrationSlots[SLOT_INDEX_4].encodedTimestamp; 
			}
			stringWriter.write(optionalPreData+activeSuffix+extraData); 
			stringWriter.write(10);
			stringWriter.write(timestamp);
			stringWriter.write(10);
			/////////////////////////////////////////////////////////////
			if(optionalPreData != "::"){
				stringWriter.write(photographerId + "\n");
			}
			stringWriter.flush();
			stringWriter.close();
		} catch (IOException ioe) {
			ioe.printStackTrace();
		}
	}

	/**
	 * Returns true when the caller may open Album Builder (product 14). With 7 days left, the
	 * dialog shows once with Continue, which returns true. With 0 days, Cancel returns false and
	 * the dialog reappears on each call. Closing the dialog counts as the second button.
	 */
	public static boolean checkAlbumBuilderTrial(Component parent){
		if(!albumBuilderWarned){ 
			// Check to see if the demonstration period for Album Builder is coming to an end.
		    if(FeatureFlags.getProduct14DaysLeft() <= REMINDER_DAYS && !FeatureFlags.isProduct14Registered()) {
		        if(FeatureFlags.getProduct14DaysLeft() > 0)
		        	albumBuilderWarned = true;

		        String msg = "<html>Please Note: You have " +
		        		FeatureFlags.getProduct14DaysLeft() + 
		        		" days left of the demonstration period for " +
		        		"Album Builder"+
		        		" <p>" +
		        		"before it must be registered.";

		        if(FeatureFlags.getProduct14DaysLeft() <= 0)
		            msg = "<html>Please Note: The demonstration period for " +
		            		"Album Builder"+ 
		            		" has expired. <p>" +
		                  "If you wish to continue using this product, please register now.";


		        String secondMessage = "Continue";
		        if(FeatureFlags.getProduct14DaysLeft() <= 0)
		            secondMessage = "Cancel";

		        String[] options = {"Register Now", secondMessage};
		        int selection = JOptionPane.showOptionDialog(
		                parent, 
		                msg, "Registration",
		                JOptionPane.YES_NO_OPTION,
		                JOptionPane.WARNING_MESSAGE, 
		                null, 
		                options, 
		                options[0]
		                );
		        if(selection == 0) {
		            // Opens the registration dialog and returns false, so the caller does not open
		            // the tool this time.
		            new RegistrationDialog(ImageMain.instance, true);
		            return false;
		        } else {
		            if(FeatureFlags.getProduct14DaysLeft() <= 0) {
		                return false;
		            }
		        }
		    } 
		}
	    return true;
	}
	
	/**
	 * Same flow as checkAlbumBuilderTrial, applied to Composite Designer (product 15, slot 2).
	 */
	public static boolean checkCompositeDesignerTrial(Component parent){
		if(!compositeDesignerWarned){ 
			// Check to see if the demonstration period for Composite Designer is coming to an end.
		    if(FeatureFlags.getProduct15DaysLeft() <= REMINDER_DAYS && !FeatureFlags.isProduct15Registered()) {
		        if(FeatureFlags.getProduct15DaysLeft() > 0)
		        	compositeDesignerWarned = true;

		        String msg = "<html>Please Note: You have " +
		        		FeatureFlags.getProduct15DaysLeft() + 
		        		" days left of the demonstration period for " +
		        		"Composite Designer"+
		        		" <p>" +
		        		"before it must be registered.";

		        if(FeatureFlags.getProduct15DaysLeft() <= 0)
		            msg = "<html>Please Note: The demonstration period for " +
		            		"Composite Designer"+ 
		            		" has expired. <p>" +
		                  "If you wish to continue using this product, please register now.";


		        String secondMessage = "Continue";
		        if(FeatureFlags.getProduct15DaysLeft() <= 0)
		            secondMessage = "Cancel";

		        String[] options = {"Register Now", secondMessage};
		        int selection = JOptionPane.showOptionDialog(
		                parent, 
		                msg, "Registration",
		                JOptionPane.YES_NO_OPTION,
		                JOptionPane.WARNING_MESSAGE, 
		                null, 
		                options, 
		                options[0]
		                );
		        if(selection == 0) {
		            new RegistrationDialog(ImageMain.instance, true);
		            return false;
		        } else {
		            if(FeatureFlags.getProduct15DaysLeft() <= 0) {
		                return false;
		            }
		        }
		    } 
		}
	    return true;
	}
		
	/**
	 * Same flow as checkAlbumBuilderTrial, applied to Production Studio (product 9, slot 3).
	 */
	public static boolean checkProductionStudioTrial(Component parent){
		if(!productionStudioWarned){
			if(getProduct9DaysLeft() <= REMINDER_DAYS && !FeatureFlags.isProduct9Registered()){
				if(getProduct9DaysLeft() > 0){
					productionStudioWarned = true;
				}
				String message = "<html>Please Note: You have " + FeatureFlags.getProduct9DaysLeft() + " days left of the demonstration period for Production Studio <p>" +
				"before it must be registered.";
				if(getProduct9DaysLeft() <= 0){
					message = "<html>Please Note: The demostration period for Production Studio has expired. <p>" +
					"If you wish to continue using this product, please register now.";
				}
				String secondMessage = "Continue";
				if(getProduct9DaysLeft() <= 0){
					secondMessage = "Cancel"; 
				}
				String[] options 		= {"Register Now",secondMessage};				
				int selection =  JOptionPane.showOptionDialog(parent, 
						message,
						"Registration",
						JOptionPane.YES_NO_OPTION,
						JOptionPane.WARNING_MESSAGE,
						null,
						options,
						options[0]);
				if(selection == 0){
					new RegistrationDialog(ImageMain.instance, true);
					return false;
				}
				else{
					if(getProduct9DaysLeft() <= 0){
						return false;
					}
				}
			}
		}
		return true;
	}
	
	/**
	 * Same flow as the other checks for Projection Sales (product 13), with the warned test folded
	 * into one condition and the message chosen by whether days remain.
	 */
	public static boolean checkProjectionSalesTrial(Component parent) {
        if (!projectionSalesWarned
                && FeatureFlags.getProduct13DaysLeft() <= REMINDER_DAYS
                && !FeatureFlags.isProduct13Registered()) {
            String msg;
            if (FeatureFlags.getProduct13DaysLeft() > 0) {
				projectionSalesWarned = true;
				msg = "<html>Please Note: You have "
						+ FeatureFlags.getProduct13DaysLeft()
						+ " days left of the demonstration period for Projection Sales <p>"
						+ "before it must be registered.";
            } else
				msg = "<html>Please Note: The demo version of the Projection Sales"
						+ " tool has expired. <p>"
						+ "If you wish to continue using it, please register"
						+ " it now.";
			String secondButtonText = (FeatureFlags.getProduct13DaysLeft() <= 0) ? "Cancel"
					: "Continue";
			String[] options = {"Register Now", secondButtonText};
            int selection = JOptionPane.showOptionDialog(
                    parent, msg, "Registration", JOptionPane.YES_NO_OPTION,
                    JOptionPane.WARNING_MESSAGE, null, options, options[0]);
            if (selection == 0) {
				new RegistrationDialog(ImageMain.instance, true);
				return false;
            } else if (FeatureFlags.getProduct13DaysLeft() <= 0)
				return false;
			}
		return true;
	}
	
    /**
     * These accessors dereference registrationSlots, so they need startBackgroundCheck to have run
     * first.
     */
    public static boolean isProduct1Registered() {
		return registrationSlots[SLOT_INDEX_0].licensed;
	}

	public static boolean isProduct14Registered() {
		return registrationSlots[SLOT_INDEX_1].licensed;	
	}
	public static boolean isProduct15Registered() {
		return registrationSlots[SLOT_INDEX_2].licensed;
	}
	public static boolean isProduct9Registered() {
		return registrationSlots[SLOT_INDEX_3].licensed;
	}
	public static boolean isProduct13Registered() {
        return registrationSlots[SLOT_INDEX_4].licensed;
    }
	
	/**
	 * A licensed record also has 0 days left, so the check methods combine this with the
	 * registered test.
	 */
	public static int getProduct14DaysLeft() {
		return registrationSlots[SLOT_INDEX_1].daysRemaining;			
	}
	public static int getProduct15DaysLeft() {
		return registrationSlots[SLOT_INDEX_2].daysRemaining;
	}

	public static int getProduct9DaysLeft() {
		return registrationSlots[SLOT_INDEX_3].daysRemaining;
	}
	public static int getProduct13DaysLeft() {
        return registrationSlots[SLOT_INDEX_4].daysRemaining;
    }		

    /**
     * Also true once the trial has expired, since 0 is within the window.
     */
    public static boolean isAlbumBuilderTrialNearEnd() {
		// Unregistered and within the reminder window of the trial
		return !isProduct14Registered() && getProduct14DaysLeft() <= REMINDER_DAYS;
	}

    /**
     * One product's record. timestampMillis starts as the current time before either constructor
     * runs, and productId stays empty in the default constructor.
     */
    private static class RegistrationData {
    	private String productId = "";
    	private String encodedTimestamp;
    	private long timestampMillis = System.currentTimeMillis();
    	private int daysRemaining; 
    	private boolean licensed = false;

    	// Default constructor
    	private RegistrationData() {
    		// Fresh trial: the encoded timestamp is now in milliseconds with the full 30 days
    		// left.
    		this.encodedTimestamp = String.valueOf(timestampMillis);
    		this.daysRemaining = 30;
    	}

    	/**
    	 * "-1" marks a licensed product with 0 days left. Any other value is parsed as
    	 * milliseconds, so non-numeric text throws NumberFormatException. Days left is 30 minus
    	 * whole elapsed days: 3.5 days ago gives 27, exactly 30 days gives 0, and more than 30 is
    	 * clamped to 0. A time 2.5 days ahead gives -2 elapsed through truncation, so 32 days
    	 * left.
    	 */
    	private RegistrationData(String productId, String timestamp) {
    		this.productId = productId;
    		this.encodedTimestamp = timestamp;
    		if (timestamp.equals("-1")) {
    			licensed = true;
    			this.timestampMillis = 0;
    			this.daysRemaining = 0;
    		} else {
    			long now = System.currentTimeMillis();
    			this.timestampMillis = Long.parseLong(timestamp);
        		if ((now - timestampMillis)/MILLIS_PER_DAY > 30) {
                    this.daysRemaining = 0;
                } else {
    			    this.daysRemaining = 30 - (int)((now - timestampMillis)/MILLIS_PER_DAY);
                }
    		}
    	}
    	
    	protected void setLicensed(boolean isregistered){
    		this.licensed = isregistered;
    	}
    	
    	/**
    	 * True only at exactly 0 days, which includes licensed records because their constructor
    	 * also sets 0.
    	 */
    	protected boolean isExpired() {
    		if(daysRemaining == 0) {
    			return true;
    		}
    		return false;
    	}
    	
    	protected String getProductId() {
    		return productId;
    	}
    	
    	protected String getEncodedTimestamp() {
    		return encodedTimestamp;
    	}
    }

	/**
	 * getPhotographerId never returns null, so the test effectively requires a non-empty ID;
	 * otherwise null is returned and fetchOnlineTrialData skips the call. The root
	 * RegistrationData gets six RegistrationInfo children: the ID keyed PhotographerID, then one
	 * per slot keyed by product ID holding its encoded timestamp.
	 */
	private static Document buildRegistrationXml(){
		if((getPhotographerId() != null) && (!("".equals(getPhotographerId()))))
		{
				Document doc = null;
		        DocumentBuilderFactory factory;
		        DocumentBuilder docBuilder;
	
		        try {
		            factory = DocumentBuilderFactory.newInstance();
		            docBuilder = factory.newDocumentBuilder();
		            doc = docBuilder.newDocument();
		        } catch (ParserConfigurationException ioe) {
		            System.err.println("Error saving user preferences");
		            ioe.printStackTrace();
		        }
		        Element root = doc.createElement("RegistrationData");
		        {			
					doc.appendChild(root);	        	
		        	Element regIdElement = (Element) root.appendChild(XmlUtils.createTextElement(doc, "RegistrationInfo", getPhotographerId()));
		        	regIdElement.setAttribute("key", "PhotographerID");
		        	
		        	for(int j=0; j<5; j++) {
		        		
		        		String nextKey = null;
		    			switch(j) {
		    			case SLOT_INDEX_0:
		    				nextKey = PRODUCT_ID_1;
		    				break;
		    			case SLOT_INDEX_1:
		    				nextKey = PRODUCT_ID_14;
		    				break;
		    			case SLOT_INDEX_2:	    				
		    				nextKey = PRODUCT_ID_15;
		    				break;
		    			case SLOT_INDEX_3:	    				
		    				nextKey = PRODUCT_ID_9;
		    				break;
		    			case SLOT_INDEX_4:	    				
		    				nextKey = PRODUCT_ID_13;
		    				break;
		    			}
		    			// Reads the loaded slots, so the records must already be filled; a
		    			// licensed product sends "-1".
		    			Element registrationInfo = (Element) root.appendChild(XmlUtils.createTextElement(doc, "RegistrationInfo", registrationSlots[j].getEncodedTimestamp()));
		    			registrationInfo.setAttribute("key", nextKey);
		  	        }			
		        }
		    	return doc;
		}
		else
			return null;
	}
}
