package com.torberel.client.webalbum;

import com.torberel.utils.SystemPreferences;
import com.torberel.utils.XmlUtils;
import com.cytania.uio.io.IOutils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.crimson.tree.XmlDocument;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class WebAlbumPreferences {

	/**
	 * Private prefs file name/path.
	 */
	private static final String PREFS_FILE_NAME = 
		"WebAlbumPreferences.xml";

	/**
	 * File pointing to the private prefs file inside the systems prefs dir.
	 */
	public static File getPrefsFile() {
		File prefsDir = new File(SystemPreferences.systemPreferencesDir);
		if (prefsDir == null) return null;
		return new File(prefsDir, PREFS_FILE_NAME);
	}

	/**
	 * Load preference values from the system preferences file,
	 * if it exists, into memory.
	 * Returns true if the values are loaded or no file exists yet, false if the file is invalid.
	 */
	private static boolean ensureLoaded() {

		if (prefsCache != null) return true;

		prefsCache = new HashMap();
		File prefsFile = getPrefsFile();
		if (!prefsFile.exists()) {
			return true;
		}

		Document doc = null;
		try {
			doc = XmlUtils.parseFile(prefsFile);
		} catch (Exception ex) {
			System.err.println(
				"Invalid systems prefs xml file!: " +
				prefsFile.getAbsolutePath() + " " + ex);
			return false;
		}

		if (doc == null) return false;

		// Load values for all known settings.
		loadValue(doc, TAG_WATERMARK);
		loadValue(doc, TAG_CROP_IMAGE);
		loadValue(doc, TAG_UID);
		loadValue(doc, TAG_PW);
		loadValue(doc, TAG_REMEMBER_LOGIN);

		return true;
	}

	/**
	 * Try to load a given value into memory.
	 * If it isn't there which throw an exception, then just fail silently.
	 * @param doc The document containing the value.
	 * @param key The name of the value.
	 */
	private static void loadValue(Document doc, String key) {

		try {
			String val = XmlUtils.getRootChildText(doc, key);
			prefsCache.put(key, val);
		} catch (Exception ex) {
			// Handle missing preferences gracefully.
			// It can only be uninitialized, so use default.
		}
	}

	/**
	 * Reload preferences, discarding those in memory and reading new vals from
	 * the file.
	 */
	public static void reload() {
		prefsCache = null;
		ensureLoaded();
	}

	/**
	 * Whether or not to crop images before sending them.
	 */
	public static boolean isCropImage() {

		if (!ensureLoaded()) return false;
		return "true".equalsIgnoreCase((String)prefsCache.get(TAG_CROP_IMAGE));
	}

	/**
	 * Set the CropImage system pref.
	 * @param cropImage
	 */
	public static void setCropImage(boolean cropImage) {

		if (!ensureLoaded()) return;
		prefsCache.remove(TAG_CROP_IMAGE);
		prefsCache.put(TAG_CROP_IMAGE, String.valueOf(cropImage));
	}

	/**
	 * Whether or not to watermark images.
	 */
	public static boolean isWatermark() {

		if (!ensureLoaded()) return false;
		return "true".equalsIgnoreCase((String)prefsCache.get(TAG_WATERMARK));
	}

	/**
	 * Set the Watermark system pref.
	 * @param watermark
	 */
	public static void setWatermark(boolean watermark) {

		if (!ensureLoaded()) return;
		prefsCache.remove(TAG_WATERMARK);
		prefsCache.put(TAG_WATERMARK, String.valueOf(watermark));
	}

	/**
	 * Whether or not to remember the login.
	 */
	public static boolean isRememberLogin() {

		if (!ensureLoaded()) return false;
		return "true".equalsIgnoreCase((String)prefsCache.get(TAG_REMEMBER_LOGIN));
	}

	/**
	 * Set the RememberLogin system pref.
	 * @param val
	 */
	public static void setRememberLogin(boolean val) {

		if (!ensureLoaded()) return;
		prefsCache.remove(TAG_REMEMBER_LOGIN);
		prefsCache.put(TAG_REMEMBER_LOGIN, String.valueOf(val));
	}

	/**
	 * Get the stored uid.
	 */
	public static String getUid() {
		if (!ensureLoaded()) return "";
		String uid = (String)prefsCache.get(TAG_UID);
		return (uid == null) ? "" : uid;
	}

	/**
	 * Set the stored uid.
	 * @param uid
	 */
	public static void setUid(String uid) {
		if (!ensureLoaded()) return;
		prefsCache.remove(TAG_UID);
		prefsCache.put(TAG_UID, uid);
	}

	/**
	 * Get the stored password (unencrypted).
	 */
	public static String getPw() {
		if (!ensureLoaded()) return "";
		String pw = (String)prefsCache.get(TAG_PW);
		return (pw == null) ? "" : pw;
	}

	/**
	 * Set the stored password (unencrypted).
	 * @param pw
	 */
	public static void setPw(String pw) {
		if (!ensureLoaded()) return;
		prefsCache.remove(TAG_PW);
		prefsCache.put(TAG_PW, pw);
	}

	/**
	 * Update the preference file on disk to reflect any changes made.
	 */
	public static synchronized void save() {

		OutputStream os = null;
		try {
			Document doc = buildDocument();
			File prefsFile = getPrefsFile();
			os = new FileOutputStream(prefsFile);
			((XmlDocument)doc).write(os);
			os.flush();
			os.close();
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			IOutils.closeStream(os);
		}
	}

	/**
	 * Build the XML DOM document given the current preference values.
	 */
	public static Document buildDocument() throws ParserConfigurationException{

		Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
		Element rootElem = doc.createElement(ROOT_ELEMENT_NAME);

		rootElem.appendChild(
				XmlUtils.createTextElement(doc, TAG_WATERMARK,
						String.valueOf(isWatermark())));
		rootElem.appendChild(
				XmlUtils.createTextElement(doc, TAG_CROP_IMAGE,
						String.valueOf(isCropImage())));
		rootElem.appendChild(
				XmlUtils.createTextElement(doc, TAG_UID, getUid()));
		rootElem.appendChild(
				XmlUtils.createTextElement(doc, TAG_PW, getPw()));
		rootElem.appendChild(
				XmlUtils.createTextElement(doc, TAG_REMEMBER_LOGIN,
						String.valueOf(isRememberLogin())));

		doc.appendChild(rootElem);
		return doc;
	}

	/**
	 * The preferences currently in memory.
	 * If null, nothing has been loaded yet.
	 */
	private static HashMap prefsCache = null;

	private static ArrayList pendingKeys = null;

	private static final String PRICE_LIST_ID_KEY 	= "price-list-id";
	private static final String WEB_SIZES_KEY 		= "web-sizes";
	private static final String WEB_SIZE_KEY 		= "web-size";

	private static final String ROOT_ELEMENT_NAME = "web-album-preferences";
	private static final String TAG_CROP_IMAGE = "crop-image";
	private static final String TAG_WATERMARK = "watermark";
	private static final String TAG_UID = "uid";
	private static final String TAG_PW = "pw";
	private static final String TAG_REMEMBER_LOGIN = "remember-login";

	// Link Types
	public static final int LINK_TYPE_31 	= 31;
	public static final int LINK_TYPE_24 	= 24;
	public static final int LINK_TYPE_17 	= 17;
	public static final int LINK_TYPE_68 	= 68;
	public static final int LINK_TYPE_71 	= 71;
	public static final int LINK_TYPE_23 	= 23;
	public static final int LINK_TYPE_64 	= 64;
	public static final int LINK_TYPE_75 	= 75;
	public static final int LINK_TYPE_25 	= 25;
	public static final int LINK_TYPE_18 	= 18;
	public static final int LINK_TYPE_74 	= 74;
	public static final int LINK_TYPE_8 	= 8;
	public static final int LINK_TYPE_94 	= 94;
	public static final int LINK_TYPE_92 	= 92;
	public static final int NO_LINK_TYPE	= -1;
	
	public static final String OPEN_BROWSER_KEY = "open_browser";

	// Link param names.
	public static final String PATH_KEY	= "path";
	public static final String CROP_SETS_KEY = "crop-sets";
	
	public static final String LINK_FORWARDER_URL = "http://www.acme-imaging.example/website2/link_forwarder.php";
	public static final String PLAN_INFO_QUERY = "?p=storefront_plan_info";
	public static final String BENEFITS_QUERY = "?p=storefront_benefits";
	public static final String DEPOSIT_FORM_QUERY = "?p=electronic_deposit_form";
	
	public static final String STUDIO_HOME_URL = "http://studio.example";

}
