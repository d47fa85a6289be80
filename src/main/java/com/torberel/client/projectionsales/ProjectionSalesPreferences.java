/*
 * Keeps the projection-sales settings in one static string map that is loaded from an XML file in
 * the system preferences directory and written back to it on demand. The static initializer fills
 * the map once, typed getters and setters read and change it in memory, and nothing reaches disk
 * until save() rebuilds the whole document from those getters. Display screens are kept as a
 * nested map from display id to a text fingerprint of a graphics device, so a stored choice can be
 * matched against the screens present at run time.
 */
package com.torberel.client.projectionsales;

import com.torberel.client.FeatureFlags;
import com.torberel.utils.FileUtils;
import com.torberel.utils.SystemPreferences;
import com.torberel.utils.XmlUtils;

import java.awt.DisplayMode;
import java.awt.GraphicsConfiguration;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.crimson.tree.XmlDocument;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class ProjectionSalesPreferences {
	private static final String ROOT_TAG = "Projection-Preference";
	public static final String TEMPLATES_DIR_NAME = "Projection Templates";

	public static final String SLIDE_SHOW_FIT_IMAGE_KEY = "slide-show-fit-image";
	public static final String SLIDE_SHOW_FADE_KEY = "slide-show-fade";
	
	public static final String DISPLAY_SCREENS_TAG = "display-screens";
	public static final String DISPLAY_TAG = "display";
	public static final String DISPLAY_ID_TAG = "display-id";
	public static final String DEVICE_KEY_TAG = "device-key";
	
	public static final int LEVEL_NONE =0;
	public static final int LEVEL_LOW = 1;
	public static final int LEVEL_HIGH = 2;

	// defaults
	private static final boolean DEFAULT_ENABLED = true;
	private static final String DEFAULT_FADE_EFFECT = "fade-background";

	// map keys 
	private static final String INSTALL_PATH_KEY = "install-path";

	private static final String AREA_WIDTH_KEY = "area-width";
	private static final String AREA_HEIGHT_KEY = "area-height";
	private static final String RESOLUTION_WIDTH_KEY = "res-width";
	private static final String RESOLUTION_HEIGHT_KEY ="res-height";

	private static final String PRICE_LIST_KEY = "price-list";

	private static final String LAB_SET_KEY = "is-lab-set";
	private static final String NEW_PROJECT_LAB_KEY = "new-project-lab";

	/**
	 * Shared by every accessor; a Hashtable whose values are strings, except under
	 * DISPLAY_SCREENS_TAG, which holds an Integer-to-String map. It is null only between
	 * reloadPreferences clearing it and loadPreferences rebuilding it.
	 */
	private static Map preferences = null;


	static {
		// Runs at class initialization, so every static getter and setter finds a non-null map.
		loadPreferences();
	}

	private static void loadPreferences() {
		if (preferences == null) {
			// The empty map is in place before the file is looked up because getPreferencesFile
			// may call save(), which reads every getter; those then see defaults instead of a null
			// map.
			preferences = new Hashtable();		
			File extractionFile = getPreferencesFile();

			Document pricePrefsDoc = null;
			try {
				pricePrefsDoc = XmlUtils.parseFile(extractionFile);
			} catch (Exception ex) {
				System.err.println("Invalid systems prefs xml file!: " + (extractionFile == null ? null : extractionFile.getAbsolutePath()) + " " + ex);
			}
			// An unreadable or absent file leaves the map empty, so every getter returns its
			// default and no display-screens entry exists until setDisplayScreen adds one.
			if (pricePrefsDoc == null) {
				return;
			}

			loadSetting(pricePrefsDoc, INSTALL_PATH_KEY);
			loadSetting(pricePrefsDoc, AREA_WIDTH_KEY);
			loadSetting(pricePrefsDoc, AREA_HEIGHT_KEY);
			loadSetting(pricePrefsDoc, RESOLUTION_WIDTH_KEY);
			loadSetting(pricePrefsDoc, RESOLUTION_HEIGHT_KEY);
			loadSetting(pricePrefsDoc, PRICE_LIST_KEY);
			loadSetting(pricePrefsDoc, LAB_SET_KEY);
			loadSetting(pricePrefsDoc, NEW_PROJECT_LAB_KEY);
			loadSetting(pricePrefsDoc, SLIDE_SHOW_FIT_IMAGE_KEY);
			loadSetting(pricePrefsDoc, SLIDE_SHOW_FADE_KEY);

			final Map displayScreens = new HashMap();
			// load display screens preferences			
			NodeList displayScreensNodeList = ((Element) pricePrefsDoc.getFirstChild()).getElementsByTagName(DISPLAY_SCREENS_TAG);
			// getElementsByTagName searches all descendants, so display elements are collected
			// from every display-screens block under the root.
			for (int pos = 0; pos < displayScreensNodeList.getLength(); pos++) {
				Element displayScreensElem = (Element) displayScreensNodeList.item(pos);
				NodeList displaysList = displayScreensElem.getElementsByTagName(DISPLAY_TAG);
				for (int pos2 = 0; pos2 < displaysList.getLength(); pos2++) {
					Element displayElem = (Element) displaysList.item(pos2);

					NodeList displayIds = displayElem.getElementsByTagName(DISPLAY_ID_TAG);
					Element displayIdElem = (Element) displayIds.item(0);
					// A display-id that is not a whole number throws NumberFormatException here;
					// this loop has no catch.
					int displayId = Integer.parseInt(XmlUtils.getText(displayIdElem));

					NodeList deviceKeys = displayElem.getElementsByTagName(DEVICE_KEY_TAG);
					Element deviceKeyElem = (Element) deviceKeys.item(0);					
					String deviceKey = XmlUtils.getText(deviceKeyElem);
					// If two entries share a display id, the later one in the document replaces
					// the earlier.
					displayScreens.put(new Integer(displayId), deviceKey);
				}
			}
			// This replaces any previous display-screens map as a whole instead of merging into
			// it.
			preferences.put(DISPLAY_SCREENS_TAG, displayScreens);
		}
	}

	/**
	 * Clearing the field is what lets the null guard in loadPreferences pass again; in-memory
	 * changes not yet saved are dropped.
	 */
	public static void reloadPreferences() {
		preferences = null;
		loadPreferences();
	}

	/**
	 * Any failure, including a null value that Hashtable refuses, is swallowed and leaves the key
	 * absent, so the matching getter falls back to its default.
	 */
	private static void loadSetting(Document pricePrefsDoc, String key) {
		try {
			String value = XmlUtils.getRootChildText(pricePrefsDoc, key);
			preferences.put(key, value);
		} catch (Exception ex) {
			// do nothing				
		}
	}

	private static File getPreferencesFile() {		
		File prefFile = new File(SystemPreferences.systemPreferencesDir, "ProjectionSalesPreferences.xml");
		if (!prefFile.exists()) {
			try {							
				File systemPrefsFile = new File(SystemPreferences.systemPreferencesDir);
				systemPrefsFile.mkdirs();
				// A newly created file is filled at once by save(); by then the file exists, so
				// the getPreferencesFile call inside save returns it without recursing further.
				prefFile = prefFile.createNewFile() ? prefFile : null;
				if (prefFile != null) 
					save();

			} catch (IOException ex) {
				System.err.print(" Could not output System Preferences because: "+ ex);
				prefFile = null;
			}
		}
		return prefFile;

	}
	/**
	 * @return the temmplatesDir
	 */
	public static File getTemplatesDir() {
		// The templates folder sits under the digital templates directory, e.g. a digital
		// templates directory of /prefs/digital resolves to /prefs/digital/Projection Templates.
		String templatesDirPath = SystemPreferences.getDigitalTemplatesDir().getAbsolutePath() + File.separator + TEMPLATES_DIR_NAME;
		File templatesDir = FileUtils.getDirectory(templatesDirPath);
		return templatesDir;
	}
	/**
	 * Returns a flag indicating whether the necessary config info is set (install path set and valid)
	 */
	public static boolean isConfigured() {
		// Registration alone is enough; an unregistered product also needs an existing install
		// path and at least one day left, so any one of those failing returns false.
		File installPath = getInstallPath();
		if (!FeatureFlags.isProduct13Registered() &&
			(installPath == null || 
			 ! installPath.exists() ||
			 FeatureFlags.getProduct13DaysLeft() <= 0)) {
			return false;
	    }
		return true;
	}

	public static boolean isSlideShowFitImage() {
		boolean fit = true;//default
		String fitImageString = (String) preferences.get(SLIDE_SHOW_FIT_IMAGE_KEY);
		if (fitImageString != null) {						
			// Boolean.valueOf yields true only for "true" in any letter case; any other stored
			// text means false, while a missing key keeps the default of true.
			fit = Boolean.valueOf(fitImageString).booleanValue();			
		}
		return fit;
	}

	public static void setSlideShowFitImage(boolean fit) {
		preferences.put(SLIDE_SHOW_FIT_IMAGE_KEY, String.valueOf(fit));
	}	

	public static String getSlideShowFade() {
		String fade = DEFAULT_FADE_EFFECT;//default
		// With no stored value the effect is DEFAULT_FADE_EFFECT, which createDocument then writes
		// out, so the default becomes explicit after the first save.
		String fadeString = (String) preferences.get(SLIDE_SHOW_FADE_KEY);
		if (fadeString != null) {						
			fade = fadeString;			
		}
		return fade;
	}	

	public static void setSlideShowFade(String fade) {
		preferences.put(SLIDE_SHOW_FADE_KEY, fade);
	}

	public static File getInstallPath() {
		File installFile = null;
		String installPath = (String) preferences.get(INSTALL_PATH_KEY);
		if (installPath != null) {
			installFile = new File(installPath);
		}
		return installFile;
	}

	public static void setInstallPath(File installFile) {
		// A null argument is ignored, so an install path once set cannot be cleared through this
		// setter.
		if (installFile != null) 
			preferences.put(INSTALL_PATH_KEY, installFile.getAbsolutePath());
	}	

	public static File getPriceList() {
		File priceList = null;
		String priceListPath = (String) preferences.get(PRICE_LIST_KEY);
		// An empty string is how setPriceList records "no price list", so both null and "" read
		// back as null.
		if (priceListPath != null && priceListPath.length() > 0) {
			priceList = new File(priceListPath);
		}
		return priceList;
	}

	public static void setPriceList(File priceList) {
		// Storing "" instead of null keeps the Hashtable from rejecting the value and round-trips
		// through the length check in getPriceList.
		preferences.put(PRICE_LIST_KEY, priceList == null ? "" : priceList.getAbsolutePath());
	}


	public static boolean isLabSet() {
		boolean labSet = false; // default vaue
		String isLabSetString = (String) preferences.get(LAB_SET_KEY);
		if (isLabSetString != null) {						
			labSet = Boolean.valueOf(isLabSetString).booleanValue();			
		}
		return labSet;
	}

	public static void setLabSet(boolean labSet) {
		preferences.put(LAB_SET_KEY, String.valueOf(labSet));
	}	
	public static void setNewProjectLab(File newProjectLab) {
		// Same empty-string convention as setPriceList; getNewProjectLab turns "" back into null.
		preferences.put(NEW_PROJECT_LAB_KEY, newProjectLab == null ? "" : newProjectLab.getAbsolutePath());
	}

	public static File getNewProjectLab() {
		File newProjectLab = null;
		String newProjectLabPath = (String) preferences.get(NEW_PROJECT_LAB_KEY);
		if (newProjectLabPath != null && newProjectLabPath.length() > 0) {
			newProjectLab = new File(newProjectLabPath);
		}
		return newProjectLab;
	}

	public static double getAreaWidth() {
		double areaWidth = 0.0; // default vaue
		String areaWidthString = (String) preferences.get(AREA_WIDTH_KEY);
		if (areaWidthString != null) {						
			// Stored text that is not a number makes Double.valueOf throw NumberFormatException to
			// the caller; a missing key gives 0.0.
			areaWidth = Double.valueOf(areaWidthString).doubleValue();			
		}
		return areaWidth;
	}

	public static double getAreaHeight() {
		double areaHeight = 0.0; // default vaue
		String areaHeightString = (String) preferences.get(AREA_HEIGHT_KEY);
		if (areaHeightString != null) {						
			areaHeight = Double.valueOf(areaHeightString).doubleValue();			
		}
		return areaHeight;
	}

	public static int getResWidth() {
		int resWidth = 0;// default vaue
		String resWidthString = (String) preferences.get(RESOLUTION_WIDTH_KEY);
		if (resWidthString != null) {			 
			// As with the area getters, a missing key gives 0 and non-numeric text throws
			// NumberFormatException.
			resWidth = Integer.valueOf(resWidthString).intValue();			 		 
		}
		return resWidth;
	}

	public static int getResHeight() {
		int resHeight = 0;// default vaue
		String resHeightString = (String) preferences.get(RESOLUTION_HEIGHT_KEY);
		if (resHeightString != null) {			 
			resHeight = Integer.valueOf(resHeightString).intValue();			 		 
		}
		return resHeight;
	}

	/**
	 * Width and height are always written together so they stay a matched pair.
	 */
	public static void setResolution(int resWidth, int resHeight) {
		preferences.put(RESOLUTION_WIDTH_KEY, String.valueOf(resWidth));
		preferences.put(RESOLUTION_HEIGHT_KEY, String.valueOf(resHeight));
	}

	public static void setArea(double areaWidth, double areaHeight) {
		preferences.put(AREA_WIDTH_KEY, String.valueOf(areaWidth));
		preferences.put(AREA_HEIGHT_KEY, String.valueOf(areaHeight));
	}

	public static void setDisplayScreen(int displayId, GraphicsDevice screenDevice) {
		if (screenDevice != null) {

			// getDisplayScreens returns the stored map itself when one exists, so this put changes
			// it in place; the put into preferences below matters only when a fresh map was
			// created.
			Map displayScreens = getDisplayScreens();
			displayScreens.put(new Integer(displayId), describeDevice(screenDevice));
			preferences.put(DISPLAY_SCREENS_TAG, displayScreens);
		}		
	}

	public static GraphicsDevice getDisplayScreen(int displayId) {
		Map displayScreens = (Map) preferences.get(DISPLAY_SCREENS_TAG);
		GraphicsDevice screen = null;			
		if (displayScreens != null) {						
			// A display id with no stored key passes null to findScreenDevice, which then returns
			// the default screen.
			screen = findScreenDevice((String) displayScreens.get(new Integer(displayId)));			
		}
		// Reached only when no display-screens map is stored; the caller still gets the default
		// screen device.
		if (screen == null) {
			GraphicsEnvironment ge = GraphicsEnvironment.getLocalGraphicsEnvironment();
			screen = ge.getDefaultScreenDevice(); 
		}
		return screen;
	}
	
	/**
	 * Returns a map with key:integer, value:device string
	 */
	public static Map getDisplayScreens() {
		// The returned map is live when stored, so callers that change it change the preferences.
		Map displayScreens = (Map) preferences.get(DISPLAY_SCREENS_TAG);
		if (displayScreens == null) {
			displayScreens = new HashMap();
		}
		return displayScreens;
	}

	// look for the device based on its 'description'

	private static GraphicsDevice findScreenDevice(String deviceKey) {
		GraphicsEnvironment ge = GraphicsEnvironment.getLocalGraphicsEnvironment();
		GraphicsDevice defaultScreen = ge.getDefaultScreenDevice();			 
		// A key matches only a device whose current fingerprint is identical; when nothing
		// matches, the default screen is returned instead of null.
		if (deviceKey != null) {			 
			GraphicsDevice[] screenDevices = ge.getScreenDevices();
			for (int pos = 0; pos < screenDevices.length; pos++) {
				GraphicsDevice screenDevice = screenDevices [pos];
				String screenDeviceDesc = describeDevice(screenDevice);
				if (deviceKey.equals(screenDeviceDesc)) {
					return screenDevice;
				}  
			}							
		}
		return defaultScreen;
	}


	/**
	 * Builds "modeCount,configCount:width-height-depth-refresh", where each sum weights mode i by
	 * 2^i. Example: modes 800x600 and 1024x768, both 32-bit at 60 Hz, with one configuration give
	 * width 800+2048=2848, height 600+1536=2136, depth 32+64=96, refresh 60+120=180, so
	 * "2,1:2848-2136-96-180". Because of the weights the key also depends on the order in which
	 * the device reports its modes.
	 */
	private static String describeDevice(GraphicsDevice device) {	 
		String rt = "";
		if (device != null) {		 
//			need to use these in order to check for same devices
			DisplayMode[] displayModes = device.getDisplayModes();
			GraphicsConfiguration[] gcArray = device.getConfigurations();			

			rt = rt + displayModes.length +",";
			rt = rt + gcArray.length +":";
			BigDecimal width = new BigDecimal(0.0);			
			BigDecimal height = new BigDecimal(0.0);
			BigDecimal depth = new BigDecimal(0.0);
			BigDecimal refresh = new BigDecimal(0.0);		   		 
			for (int pos =0; pos < displayModes.length; pos++) {
				// weight each mode by its position
				DisplayMode displayMode = displayModes[pos];
				// With many display modes 2^pos grows very large, which is why the sums are kept
				// in BigDecimal instead of int.
				double weight = Math.pow(2.0,  pos);
				width = width.add(new BigDecimal(displayMode.getWidth() * weight));
				height = height.add(new BigDecimal(displayMode.getHeight() * weight));
				depth = depth.add(new BigDecimal(displayMode.getBitDepth() * weight));
				refresh = refresh.add(new BigDecimal(displayMode.getRefreshRate() * weight));
			}		 
			rt = rt + width +"-";
			rt = rt + height +"-";
			rt = rt + depth +"-";				
			rt = rt + refresh;			 
		}
		return rt;
	}	
	
	public static void save() {
		try {
			Document extractionDoc = createDocument();
			File extractionFile = getPreferencesFile();	
			// Writing relies on the built document being a Crimson XmlDocument; any failure here,
			// from building to writing, is printed and swallowed, so callers get no error back.
			OutputStream output = new FileOutputStream(extractionFile);
			try {
				((XmlDocument)extractionDoc).write(output);
				output.flush();
			} finally {
				output.close();
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Values come from the getters, not the raw map, so defaults are written for missing keys,
	 * e.g. an unset fit-image flag is saved as "true".
	 */
	public static Document createDocument() throws ParserConfigurationException {

		Document priceDoc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
		Element rootElement = priceDoc.createElement(ROOT_TAG);

		rootElement.appendChild(XmlUtils.createTextElement(priceDoc, INSTALL_PATH_KEY,getInstallPath()));
		rootElement.appendChild(XmlUtils.createTextElement(priceDoc, PRICE_LIST_KEY, getPriceList()));
		rootElement.appendChild(XmlUtils.createTextElement(priceDoc, LAB_SET_KEY, String.valueOf(isLabSet())));
		rootElement.appendChild(XmlUtils.createTextElement(priceDoc, NEW_PROJECT_LAB_KEY, getNewProjectLab()));

		rootElement.appendChild(XmlUtils.createTextElement(priceDoc, AREA_WIDTH_KEY,String.valueOf(getAreaWidth())));
		rootElement.appendChild(XmlUtils.createTextElement(priceDoc, AREA_HEIGHT_KEY,String.valueOf(getAreaHeight())));

		rootElement.appendChild(XmlUtils.createTextElement(priceDoc, RESOLUTION_WIDTH_KEY,String.valueOf(getResWidth())));
		rootElement.appendChild(XmlUtils.createTextElement(priceDoc, RESOLUTION_HEIGHT_KEY,String.valueOf(getResHeight())));

		rootElement.appendChild(XmlUtils.createTextElement(priceDoc, SLIDE_SHOW_FIT_IMAGE_KEY,String.valueOf(isSlideShowFitImage())));
		rootElement.appendChild(XmlUtils.createTextElement(priceDoc, SLIDE_SHOW_FADE_KEY,String.valueOf(getSlideShowFade())));
		 
		Element displayScreensElem = priceDoc.createElement(DISPLAY_SCREENS_TAG);
		
		// Each map entry becomes one display element holding its id and device key, the same
		// layout loadPreferences reads back.
		Map displayScreens = getDisplayScreens();
		Iterator iter = displayScreens.entrySet().iterator();
		while(iter.hasNext()) {
			Map.Entry entry = (Map.Entry) iter.next();
			Integer displayId = (Integer) entry.getKey();
			String deviceKey = (String) entry.getValue();
			
			Element displayElem = priceDoc.createElement(DISPLAY_TAG);
			displayElem.appendChild(XmlUtils.createTextElement(priceDoc, DISPLAY_ID_TAG, displayId));
			displayElem.appendChild(XmlUtils.createTextElement(priceDoc, DEVICE_KEY_TAG, deviceKey));
			displayScreensElem.appendChild(displayElem);
		}
		rootElement.appendChild(displayScreensElem);
		priceDoc.appendChild(rootElement);		
		return priceDoc;
	}	



}
