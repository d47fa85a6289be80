/*
 * Holds the application's fixed folder layout and version constants, detects the Java and
 * operating system versions once at class load, and keeps user settings in a static table that is
 * read lazily from an XML preferences file. Each settings getter and setter first calls
 * loadSettings, which parses the file on first use, fills settingsCache and applies any HTTP proxy
 * found there; later calls reuse the same table until reloadSettings clears it. Most setters
 * change only the in-memory table, and a few call saveSettings at once. saveSettings rebuilds the
 * whole document by calling each listed getter, so defaults for absent keys are written out too.
 * Data folders come from getDataRoot, which follows currentLocation to the local home folder or to
 * a remote host, while the constants built from torbeRelDir always stay on the local machine.
 */
package com.torberel.utils;

import com.torberel.client.ImageMain;
import com.torberel.client.network.LocalPathEntry;
import com.torberel.client.network.PathEntry;
import com.torberel.client.network.VolumePathEntry;
import com.torberel.client.projectionsales.ProjectionSalesPreferences;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Toolkit;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Properties;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.crimson.tree.XmlDocument;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * All members are static, so the class acts as one process-wide store; settingsCache and
 * currentLocation are shared by every caller, and no method here synchronizes on them.
 */
public class SystemPreferences {

    /**
     * Read into the table by loadSettings and changed by setDefaultPriceListId, which saves the
     * file at once.
     */
    public static final String defaultPriceListIdKey = "DefaultPriceListID";
    public static final String valueKey = "Value";
    public static final String defaultPriceListKey = "DefaultPriceList";

    /**
     * buildSettingsDocument names the root element with this tag, while loadSettings takes the
     * document's first child as the root whatever its name is.
     */
    private static final String xmlRootTag = "System-Preference";   // the XML root tag
    public static final String lookAndFeelKey = "look-and-feel";
    public static final String slideShowTimeKey = "slide-show-time";// seconds to display the slide show image
    public static final String thumbSizeKey = "thumb-size";         // size of the thumb images
    public static final String thumbResolutionKey = "thumb-resolution";
    public static final String lowResResolutionKey = "low-res-resolution";
    public static final String lowResSizeKey = "low-res-size";      // The size for the low res images

    /**
     * These system properties are read once at class load; each is null when the JVM has no such
     * property, and userHome is the base of every fixed folder below.
     */
    public static final String classPath = System.getProperty("java.class.path");
    public static final String userHome = System.getProperty("user.home");          // the user's home directory
    public static final String laxDir = System.getProperty("lax.dir");              // lax directory

    public static final String pkStorageDirName = "pk_storage";
    public static final String cdataStorageDirName = "cdata_storage";
    public static final String webBillingFileName = "WebBilling.xml";

    /**
     * Fixed at class load from user.home and never follows the current location; e.g. home
     * /Users/a gives /Users/a/TorbeRel. Only the getters built on getDataRoot switch to a remote
     * host.
     */
    public static final String torbeRelDir = userHome + File.separator + "TorbeRel";
    public static final String systemImagesDir = torbeRelDir + File.separator + "System Images";
    public static final String systemPreferencesDir = torbeRelDir + File.separator + "System Preferences";
    public static final String webBillingDir = torbeRelDir + File.separator + "Web Billing";
    public static final String priceListsDir = torbeRelDir + File.separator + "Price Lists";
    public static final String albumCompaniesDir = torbeRelDir + File.separator + "Albumcompanies";
    public static final String projectsDir = torbeRelDir + File.separator + "Projects";
    /**
     * The fixed local counterpart of getProjectNameFilesDir; that method follows getDataRoot
     * instead, so the two differ whenever currentLocation is a remote host.
     */
    public static final String projectNameFilesDir = projectsDir + File.separator + "ProjectNameFiles";
    public static final String historyDir = torbeRelDir + File.separator + "History";

	public static final String webAlbumsName = "WebAlbums";
	
    public static final String torbeRelJarName = "torberel.jar";
    public static final String unorderedImagesName = "UnorderedImages";
    public static final String doNotOrderListName = "DoNotOrderList";
    public static final String sizeCorrelationsName = "SizeCorrelations";
    public static final String defaultMatsName = "DefaultMats";
    public static final String albumsName = "Albums";
    /**
     * Sits beside, not inside, torbeRelDir in the home folder, e.g. home /Users/a gives
     * "/Users/a/TorbeRel Orders", and like torbeRelDir it is fixed at class load.
     */
    public static final String torbeRelOrdersDir = userHome + File.separator + "TorbeRel Orders";
    public static final String albumNamesName = "AlbumNames";

    /**
     * Looks first under a folder named after the lab's display name inside getLabsDir, then falls
     * back to the folder named by lab id from getCurrentLabDir. With name "North" and id "12",
     * Labs/North/SizeCorrelations wins when it exists; otherwise Labs/12/SizeCorrelations is
     * returned whether or not that file exists. ImageMain must have a lab here, since getLabName
     * is called on getLab() directly.
     */
    public static File getSizeCorrelationsFile() {
    	File labDir = new File(getLabsDir() + File.separator + ImageMain.instance.getLab().getLabName());
    	File attempt = new File(labDir, sizeCorrelationsName);
    	if (attempt.exists()) return attempt;
    	File standard = new File(getCurrentLabDir(), sizeCorrelationsName);
    	return standard;
    }
    
    /**
     * Same two-step lookup as getSizeCorrelationsFile, first by lab name and then by lab id, for
     * the DoNotOrderList file; the fallback is returned even when it does not exist yet.
     */
    public static File getDoNotOrderListFile() {
    	File labDir = new File(getLabsDir() + File.separator + ImageMain.instance.getLab().getLabName());
    	File attempt = new File(labDir, doNotOrderListName);
    	if (attempt.exists()) return attempt;
    	File standard = new File(getCurrentLabDir(), doNotOrderListName);
    	return standard;
    }
    
    public static final String[] borderColorNames = {"Gray on Orange","Green on gray","Blue on white","Blue on orange"};
    public static final String[] themeNames = {"bedouin", "acid", "glass", "default"};
    /**
     * Fixed at class load under torbeRelOrdersDir, so it stays on the local machine and does not
     * follow getDataRoot or currentLocation.
     */
    public static final String partialUploadsDir = torbeRelOrdersDir + File.separator + "Partial Uploads";
    public static final String backupSuffix = ".backup";
    public static final String emptyString = "";
    public static final String dashSeparator = "-";
    /** The lab version in the form M.M.N **/
    public static final String version = "5.7.4";
    public static final String majorVersion = "5.7";
    /**
     * Set once in the static block from version; it is public and not final, so other code can
     * still assign it.
     */
    public static String versionName;
    public static final String version500 = "5.0.0";
    public static final String version50 = "5.0";
    public static final String version550 = "5.5.0";
    public static final String version50Alt = "5.0";
    public static final String labXmlFileName = "lab.xml";
    public static final String fieldSeparator = "|-|-|";
    public static final String labZipFileName = "lab.zip";
    
    /**
     * getDirectoryByKey accepts these six keys plus helpDirKey and maps each to a folder; any
     * other key gives null there.
     */
    public static final String userHomeKey = "user-home";
    public static final String labTemplatesDirKey = "lab-templates-dir";
    public static final String albumCompaniesDirKey = "album-co-dir";
    public static final String labSettingsDirKey = "lab-settings-dir";
    public static final String resourceDirKey = "resource-dir";     // the lab resource directory
    public static final String labLiteDirKey = "lab-lite-dir";

    /**
     * application_name wins as given. Otherwise the lax name loses its ".exe" tail, e.g.
     * "TorbeRel.exe" gives "TorbeRel". A lax name without ".exe" is returned as is. Null when
     * neither property is set.
     */
    public static String getApplicationName() {
        String s = System.getProperty("application_name");
        if(!(s == null)) return s;
        s = System.getProperty("lax.application.name");
        if(s != null && s.indexOf(".exe") != -1) s = s.substring(0, s.indexOf(".exe"));
        return s;
    }
    
    public static final String logSuffix = ".log";
    public static final String resourcesDirName = "resources";
    public static final String helpDirKey = "help-dir";
    /**
     * Fixed at class load under torbeRelDir; getDirectoryByKey passes it to
     * FileUtils.resolveDirectory for helpDirKey.
     */
    public static final String helpDir = torbeRelDir + File.separator + "help";
    public static final String photographerPrefsFileName = "PhotographerLabPrefs.xml";
    public static final String proofOrdersDirName = "proof-orders";
    public static final String digitalTemplatesDirName = "Digital Templates";   // inside the torberel directory
    public static final String cisDigitalTemplatesDirName = "CIS Digital Templates";   // inside the torberel directory
    public static final String lastTemplateDirKey = "last-template-dir";
    public static final String serialNumberA = "997421";
    public static final String serialNumberB = "BW4829563827";
    public static final String serialNumberC = "SEP7721937435";
    public static final String cisLabXmlFileName = "cislab.xml";
    
    /**
     * These keys back the template designer getters and setters below; their boolean values are
     * stored upper-cased, e.g. "TRUE", and read back ignoring case. valueSettingKey has the same
     * text as valueKey, so both name one XML element.
     */
    public static final String rulerKey = "Ruler";    
    public static final String layerGuidesKey = "LayerGuides";
    public static final String customGuidesKey = "CustomGuides";
    public static final String snapToGridKey = "SnapToGrid";
    public static final String defaultGuidesKey = "DefaultGuides";
    public static final String inchesSelectedKey = "InchesSelected";
    public static final String alignmentVerificationKey = "AlignmentVerificationValueTurnedOn";
    public static final String valueSettingKey = "Value";
    public static final String snapToGridDefaultValueKey = "SnapToGridDefaultValue";
    public static final String defaultDpiKey = "DefaultDPI";
    
    /**
     * Read in the static block from sun.cpu.isalist and returned by getCpuIsaList; it is null on
     * JVMs that do not define that property.
     */
    private static String cpuIsaList;
    
    public static final String slideShowFitImageKey = "slide-show-fit-image";// displays the image zoomed to fit slide show window
    public static final String slideShowFadeKey = "slide-show-fade";// slide show slide transition

    public static final String slideShowCropImageKey = "slide-show-crop-image";
    public static final String compareCropImageKey = "compare-crop-image";

    public static final String lightTableImageNamesKey = "light-table-image-names";
    public static final String lightTableToolTipNameKey = "light-table-tool-tip-name";
    /**
     * The keys from here on are private, so other code reaches their values only through the typed
     * getters and setters or through getSettingsTable.
     */
    private static final String addImagesLastDirKey = "add-images-last-dir";// last dir where user added images
    private static final String savePsdLastDirKey = "save-psd-last-dir";// last dir of user
    private static final String orderFileDirKey = "order-file-dir"; 
    private static final String fastScalingKey = "fast-scaling";// speed up slide show scaling
    private static final String editOrderImageListKey = "edit-order-image-list";// user can edit order image list files
    private static final String showNoRotateWarningKey = "show-no-rotate-warning";
    private static final String externalEditorPathKey = "external-editor-path";// the path to the user's favorite external editor
    private static final String defaultCropsetAspectRatioKey = "default-cropset-ar-v4";// the default aspect ratio for the cropsets
    private static final String lastSelectedLabKey = "last-selected-lab"; 
    private static final String showBwOrderingWarningKey = "show-bw-ordering-warning";// the warning about ordering b/w images with this lab
    private static final String workingWithLowResKey = "working-with-low-res";
    private static final String showTemplateDesignerToolsKey = "show-template-designer-tools";// Template designer tools
    private static final String outputToPhotoOneKey = "output-to-photo-one";
    private static final String enableServerKey = "enable-server";// enable server
    /**
     * A remote-hosts element holds host children, each with host-name and host-folder texts;
     * music-files holds file children, and loadSettings rebuilds each File from its file-path text
     * alone.
     */
    private static final String remoteHostsKey = "remote-hosts"; // Network pc hosting album
    private static final String lastMusicDirKey = "last-music-dir"; // Last directory for music files
    private static final String musicFilesKey = "music-files";// A list of music files to play for slide show
    private static final String fileTagName = "file";
    private static final String fileNameTagName = "file-name";
    private static final String filePathTagName = "file-path";
    private static final String hostTagName = "host";
    private static final String hostNameTagName = "host-name";
    private static final String hostFolderTagName = "host-folder";
    private static final String defaultAutoCropMaskKey = "default-c-auto-crop-mask";
    private static final String preferAlbumCropMaskKey = "prefer-album-crop-mask";// consider album crop settings first
    private static final String preferOrderedCropMaskKey = "prefer-ordered-crop-mask";// consider ordered crop settings first
    private static final String infoAboveAlbumPagesKey = "info-above-album-pages";
    /**
     * This element holds one group child per name, and the order of the children is the order of
     * the names in the array.
     */
    private static final String defaultGroupNamesKey = "get-default-group-names";// group names that the user creates
    private static final String groupTagName = "group";
    private static final String importSpeedKey = "import-speed";// speed for bulk import of scans
    private static final String sortByTypeKey = "sort-by-type";
    private static final String sortByOrderKey = "sort-by-order";
    private static final String rotateOnImportKey = "rotate-on-import";
    private static final String showImportCompleteMessageKey = "show-import-complete-message";// upon import, tell user everything went fine
    private static final String enableSnapToGridKey = "enable-snap-to-grid";
    private static final String checkResKey = "check-res";// tells user if print on this size would be sharp or not
    private static final String compareImagesBackgroundColorKey = "compare-images-background-color";    // the background color to use
    private static final String useOldStyleCropSettingsKey = "use-old-style-crop-settings";// use the old versions crop settings
    private static final String showShadowWarningKey = "show-shadow-warning";
    private static final String showCustomGuideLinesKey = "show-custom-guide-lines";
    private static final String showLayerGuideLinesKey = "show-layer-guide-lines";
    private static final String showRulerKey = "show-ruler";
    private static final String systemThemeKey = "system-theme";
    private static final String musicPlayOrderKey = "music-play-order";// from the top down or random
    private static final String defaultVolumeKey = "default-volume";
    private static final String hideControlsKey = "hide-controls";
    private static final String showPricingKey = "show-pricing";// hide the prices of the order
    private static final String setNoNewAlbumReminderKey = "set-no-new-album-reminder";
    private static final String showNewLabProductSaveMessageKey="show-new-lab-product-save-message";
    private static final String showNewLabProductOrderMessageKey="show-new-lab-product-order-message";
    private static final String showClientOnlyWarningMessageKey="show-client-only-warning-message"; 
    private static final String showClientOnlyInvertMessageKey="show-client-only-invert-message";
    private static final String showDigitalProductsTabKey="show-digial-products-tab";
    private static final String showLightTableThumbShadowKey="show-light-table-thumb-shadow";
    private static final String lightTableBackgroundColorKey="light-table-background-color";
    private static final String lightTableTextColorKey="light-table-text-color";
    private static final String compareImagesShowToolsKey="compare-images-show-tools-to-start";
    private static final String proxyServerAddressKey="proxy-server-address";
    private static final String proxyServerPortKey="proxy-server-port";
    private static final String proxyServerUserKey="proxy-server-user";
    private static final String proxyServerPassKey="proxy-server-pass";
    private static final String showCompositeGeneratorInaccurateMessageKey="show-composite-generator-inaccurate-message";
    private static final String onlyShowLocalProjectsKey="only-show-local-projects";
    public static final String hasUserRunForcedHotFix="has-user-run-forced-hot-fix";
    public static final String wasUserCreatedWithNewRegistrationProcess="was-user-created-with-new-registration-process";
    private static final String sortOptionCurrentlySelectedKey="sort-option-currently-selected";
    // values of the sort option setting
    public static final String sortImagesAlphaNumeric="sort_images_alpha_numeric";
    public static final String sortImagesViaOrderedImages="sort_images_via_ordered_images";

    
	/**
	 * Fallbacks that getters return when the table lacks a key; several share the value false
	 * under different names, so each getter's default is read from the constant it names.
	 */
	private static final boolean flagTrue = true;
	private static final boolean flagFalseA = false;
	private static final boolean flagFalseB = false;
	private static final String defaultFadeEffect = "fade-next-image";
	
	private static final int zeroDefault = 0;
	private static final int defaultLowResSize = 750;	// low res size to make on import
	private static final int defaultThumbSize = 125;	// thumb size to make on import
	private static final double defaultLowResResolution = 0.9;
	private static final double defaultThumbResolution = 0.9;
	private static final int defaultSlideShowTime = 3;// slide show should switch every N seconds unless set differently
	private static final boolean defaultFlagFalseC = false; 
	private static final int defaultVolume = 50;
	private static final boolean defaultFlagFalseD = false;
	private static final boolean defaultFlagTrue = true;
	private static final boolean defaultFlagFalseE = false;
	
    /**
     * The one local location; getDataRoot and isCurrentLocationRemote compare currentLocation with
     * it using equals.
     */
    public static final PathEntry localComputerLocation = new LocalPathEntry( "Local Computer" );
    public final static String lineSeparator = System.getProperty("line.separator");  
    /**
     * Null until the first loadSettings call and again right after reloadSettings clears it.
     * Values are Strings except under remoteHostsKey (a List of VolumePathEntry), musicFilesKey (a
     * List of File) and defaultGroupNamesKey (a String array). As a Hashtable it rejects null keys
     * and null values with NullPointerException.
     */
    private static Hashtable settingsCache = null;
    public static boolean isJava13 = false;
    /** Titles use the smaller font sizes when set. */
    public static boolean smallFonts = false;
    /** Order quantity fields that cannot be edited are greyed when set. */
    private static boolean colorEdits = true;
    public static boolean isColorEdits() { return colorEdits; }
    public static boolean isMacOs = false;
    public static boolean isMacOs102 = false;
    public static boolean isMacOs103 = false;
    public static boolean isMacOs104 = false;


    /**
     * Starts at the local entry; after setCurrentLocation changes it, every later getDataRoot
     * call, and each folder getter built on it, follows the new value.
     */
    private static PathEntry currentLocation = localComputerLocation;   
    private static String javaVersion = null;
    private static String osName = null;
    private static String osVersion = null;


    static{    
    	// versionName gets a dash and the suffix only when emptyString has text; otherwise it is
    	// version alone.
    	if( emptyString != null && emptyString.length() > 0 ){
    		versionName = version + dashSeparator + emptyString;
    	} else {
    		versionName = version;
    	}
    	// The flags are reset, then derived from properties read once here; the getters return
    	// these stored copies, so later System.setProperty calls do not change them.
    	isJava13 = false;
    	isMacOs = false;
    	isMacOs102 = false;
    	isMacOs103 = false;
    	isMacOs104 = false;
    	javaVersion = System.getProperty("java.version");
    	osName = System.getProperty("os.name");
    	osVersion = System.getProperty("os.version");
    	cpuIsaList = System.getProperty("sun.cpu.isalist");
    	// A substring test on the whole version text: a value such as "1.3.1_20" contains "1.3"
    	// and sets the flag, and a missing property leaves it false.
    	if(javaVersion == null) isJava13 = false;
    	else isJava13 = javaVersion.indexOf("1.3") != -1;

    	// Any os.name containing "Mac", such as "Mac OS X", sets isMacOs; a null name leaves it
    	// false.
    	if( osName == null ) isMacOs = false;
    	else isMacOs = osName.indexOf("Mac") != -1;
    	
    	// Each release flag is a substring test on os.version that also needs isMacOs, e.g.
    	// "10.4.11" sets only isMacOs104, and a non-Mac system leaves all three false.
    	if( isMacOs && (  osVersion != null ) && osVersion.indexOf("10.2") != -1 ){
            isMacOs102 = true;
    	} else {
    		isMacOs102 = false;
    	}
    	
    	if( isMacOs && (  osVersion != null ) && osVersion.indexOf("10.3") != -1 ){
            isMacOs103 = true;
    	} else {
    		isMacOs103 = false;
    	}

    	if( isMacOs && (  osVersion != null ) && osVersion.indexOf("10.4") != -1 ){
            isMacOs104 = true;
    	} else {
    		isMacOs104 = false;
    	}
    }

    
    // Stores the xml settings in a hash table, loaded once
    private static void loadSettings(){
    	
    	// The early return makes every call after the first cheap; reloadSettings forces a fresh
    	// read by nulling the table before calling this again.
    	if(settingsCache != null ) 
    		return;
    		
    	// The table is created before parsing, so a missing or unreadable file still leaves an
    	// empty table; getters then return their defaults, and no later call retries until
    	// reloadSettings. It also lets the getters used by applyProxySettings re-enter this method
    	// without looping.
    	settingsCache = new Hashtable();
    	// getSystemPreferencesFile creates an empty file when none exists and returns null when it
    	// cannot create one.
    	File sysprefs = SystemPreferences.getSystemPreferencesFile();
    	Document doc = null;
    	try{
    		doc = XmlUtils.parseFile( sysprefs );
    	} catch(Exception anE){
    		// After this message the empty table stays in place, so every setting reads as its
    		// default for the rest of the run unless reloadSettings is called.
    		System.err.println("Invalid systems prefs xml file!: "+sysprefs.getAbsolutePath()+" "+anE);
    		return;
    	}
    	
    	if( doc == null ){
    		return;
    	}
    	
    	// Repopulate the hashtable
    	loadSetting(doc,defaultPriceListIdKey);
    	loadSetting(doc,lightTableImageNamesKey);
    	loadSetting(doc,lightTableToolTipNameKey);
    	loadSetting(doc,lowResResolutionKey);
    	loadSetting(doc,lowResSizeKey);
    	loadSetting(doc,thumbResolutionKey);
    	loadSetting(doc,thumbSizeKey);
    	loadSetting(doc,slideShowFitImageKey);
    	loadSetting(doc,slideShowTimeKey);
    	loadSetting(doc,addImagesLastDirKey);
    	loadSetting(doc,savePsdLastDirKey);	
    	loadSetting(doc,orderFileDirKey);
    	
    	loadSetting(doc,studioNameKey);
        loadSetting(doc,accountNumberKey);
        loadSetting(doc,studioContactNameKey);
        loadSetting(doc,emailAddressKey);
        loadSetting(doc,phoneNumberKey);
        loadSetting(doc,slideShowFitImageKey);
        loadSetting(doc,slideShowFadeKey);
        loadSetting(doc,slideShowCropImageKey);
        loadSetting(doc,compareCropImageKey);
        loadSetting(doc,fastScalingKey);
        loadSetting(doc,editOrderImageListKey);
        loadSetting(doc,showNoRotateWarningKey);
        loadSetting(doc,externalEditorPathKey);
        loadSetting(doc,defaultCropsetAspectRatioKey);
        loadSetting(doc,lastSelectedLabKey);
        loadSetting(doc,showBwOrderingWarningKey);
        loadSetting(doc,workingWithLowResKey);
        loadSetting(doc,showTemplateDesignerToolsKey);
        loadSetting(doc,outputToPhotoOneKey);
        loadSetting(doc,lastTemplateDirKey);
        loadSetting(doc,enableServerKey);
        
        loadSetting(doc,defaultAutoCropMaskKey);
        loadSetting(doc,preferOrderedCropMaskKey);
        loadSetting(doc,preferAlbumCropMaskKey);

        loadSetting(doc,infoAboveAlbumPagesKey);
        
        loadSetting(doc,importSpeedKey);
        loadSetting(doc,sortByTypeKey);
        loadSetting(doc,sortByOrderKey);

        loadSetting(doc,rotateOnImportKey);
        loadSetting(doc,showImportCompleteMessageKey);
        loadSetting(doc,enableSnapToGridKey);
        loadSetting(doc,checkResKey);
        loadSetting(doc,compareImagesBackgroundColorKey);

        loadSetting(doc,useOldStyleCropSettingsKey);
        
        loadSetting(doc,rulerKey);
        loadSetting(doc,layerGuidesKey);
        loadSetting(doc,customGuidesKey);
        loadSetting(doc,snapToGridKey);
        loadSetting(doc,defaultGuidesKey);
        loadSetting(doc,inchesSelectedKey);
        loadSetting(doc,alignmentVerificationKey);
        loadSetting(doc,valueSettingKey);
        loadSetting(doc,snapToGridDefaultValueKey);
        loadSetting(doc,defaultDpiKey);
        
        loadSetting(doc,showShadowWarningKey);
        loadSetting(doc,showCustomGuideLinesKey);
        loadSetting(doc,showLayerGuideLinesKey);
        loadSetting(doc,showRulerKey);
        
        loadSetting(doc,systemThemeKey);
        loadSetting(doc,lastMusicDirKey);
        loadSetting(doc,musicPlayOrderKey);
        loadSetting(doc,defaultVolumeKey);
        loadSetting(doc,hideControlsKey);
        loadSetting(doc,showPricingKey);
        loadSetting(doc,setNoNewAlbumReminderKey );
        loadSetting(doc,sortOptionCurrentlySelectedKey);
        loadSetting(doc,showNewLabProductSaveMessageKey);
        loadSetting(doc,showNewLabProductOrderMessageKey);
        loadSetting(doc,showClientOnlyWarningMessageKey);
        loadSetting(doc,showClientOnlyInvertMessageKey);
        loadSetting(doc,showDigitalProductsTabKey);
        loadSetting(doc,showLightTableThumbShadowKey);
        loadSetting(doc,lightTableBackgroundColorKey);
        loadSetting(doc,lightTableTextColorKey);
        loadSetting(doc,compareImagesShowToolsKey);
        loadSetting(doc,proxyServerAddressKey);
        loadSetting(doc,proxyServerPortKey);
        loadSetting(doc,proxyServerUserKey);
        loadSetting(doc,proxyServerPassKey);
        loadSetting(doc,showCompositeGeneratorInaccurateMessageKey);
        loadSetting(doc,onlyShowLocalProjectsKey);
        loadSetting(doc,hasUserRunForcedHotFix);
        loadSetting(doc,wasUserCreatedWithNewRegistrationProcess);
        
        // The document's first child is cast to Element and used as the root, so the file must
        // start with its root element and no comment or processing instruction before it.
        Element root = (Element) doc.getFirstChild();           
        List hosts = new ArrayList();
        // getElementsByTagName searches all descendants, so hosts from every remote-hosts element
        // are gathered into one list; each host's name and folder come from the first matching
        // child.
        NodeList rlist = root.getElementsByTagName(remoteHostsKey);
        for (int i = 0; i < rlist.getLength(); i++) {
            Element hostsEl = (Element) rlist.item(i);
            NodeList list = hostsEl.getElementsByTagName(hostTagName);
            for (int j = 0; j < list.getLength(); j++) {
                Element hostEl = (Element) list.item(j);
                String hostname = XmlUtils.getText((Element) hostEl.getElementsByTagName(hostNameTagName).item(0));
                String path = XmlUtils.getText((Element)hostEl.getElementsByTagName(hostFolderTagName).item(0));
                // The folder text becomes a relative File, which getDataRoot later joins under
                // /Volumes on Mac OS or under the UNC host name elsewhere.
                hosts.add(new VolumePathEntry(hostname, new File(path)));
            }
        }
        // The list is stored even when empty, so getRemoteHosts, addRemoteHost and
        // removeRemoteHost all work on this same list object.
        settingsCache.put(remoteHostsKey, hosts);
        
        List musicFiles = new ArrayList();
        rlist = ((Element) doc.getFirstChild()).getElementsByTagName(musicFilesKey);
        for (int i = 0; i < rlist.getLength(); i++) {
            Element musicFilesEl = (Element) rlist.item(i);
            NodeList list = musicFilesEl.getElementsByTagName(fileTagName);
            for (int j = 0; j < list.getLength(); j++) {
                Element fileEl = (Element) list.item(j);
                String fname = XmlUtils.getText((Element) fileEl.getElementsByTagName(filePathTagName).item(0));
                // Only the file-path text is used; the file-name element written by
                // buildSettingsDocument plays no part in rebuilding the File.
                musicFiles.add(new File(fname));
            }
        }
        // Stored even when empty, like the hosts list, so addMusicFile and removeMusicFile find a
        // list under this key.
        settingsCache.put(musicFilesKey, musicFiles);
        
        // Unlike hosts and music, the group array is stored only when the element exists;
        // otherwise getDefaultGroupNames falls back to a new empty array.
        List gNames = new ArrayList();
        String selectedGroup = "";
        String[] groupNames = null;
        rlist = ((Element) doc.getFirstChild()).getElementsByTagName(defaultGroupNamesKey);
        if( rlist != null && rlist.getLength() > 0 ){
            Element musicFilesEl = (Element) rlist.item(0); // only the first groupNames element is read
            NodeList list = musicFilesEl.getElementsByTagName(groupTagName);
            selectedGroup = "";
            for (int j = 0; j < list.getLength(); j++) {
                Element fileEl = (Element) list.item(j);
                selectedGroup = XmlUtils.getText( fileEl );
                gNames.add( selectedGroup );
            }
            // The reverse loop copies each element to the same index, so the array keeps the XML
            // order, e.g. groups A, B, C give [A, B, C].
            Object giggle[] = gNames.toArray();
            groupNames = new String[ giggle.length ];
            for( int i = giggle.length-1; i>= 0; i--){
            	groupNames[i] = (String) giggle[i];
        		        	
            }
            settingsCache.put( defaultGroupNamesKey, groupNames );
           
        }
        
        // Runs last, after the proxy keys are in the table; its getters re-enter loadSettings,
        // which returns at once because settingsCache is already set.
        applyProxySettings();
    }
    
    /**
     * Any exception skips the key, including Hashtable.put rejecting a null text, so a setting
     * that cannot be read stays absent and its getter returns the default.
     */
    private static void loadSetting(Document anXmlDocument, String aKey){
    	String value;
    	try{
    		value = XmlUtils.getRootChildText(anXmlDocument,aKey);
    		settingsCache.put(aKey,value);
    	} catch (Exception anE){
    		// a missing setting is skipped
    	}    	
    }
    
    public static String getProxyAddress(){
    	loadSettings();
    	if(settingsCache == null) 
    		return "";
    	String toRet = (String)settingsCache.get(proxyServerAddressKey);
    	// An absent key reads as the empty string, which is the value applyProxySettings treats as
    	// unset.
    	if( toRet == null ){
    		toRet = "";
    	}
    	return toRet;
    }

    /**
     * Only the table changes; the JVM proxy properties are set by applyProxySettings during the
     * next load, e.g. after reloadSettings, and saveSettings must run for the value to reach the
     * file. A null argument makes Hashtable.put throw NullPointerException after the old value is
     * removed.
     */
    public static void setProxyAddress(String proxyServerAddress){ 
    	loadSettings();
    	if(settingsCache == null) 
    		return;
    	settingsCache.remove(proxyServerAddressKey);
    	settingsCache.put(proxyServerAddressKey, proxyServerAddress);
    }

    public static String getProxyPort(){
    	loadSettings();
    	if(settingsCache == null) 
    		return "";
    	String toRet = (String)settingsCache.get(proxyServerPortKey);
    	if( toRet == null ){
    		toRet = "";
    	}
    	return toRet;
    }
    
    /**
     * Same rules as setProxyAddress: memory only, applied on the next load, and a null argument
     * throws after the old port is removed.
     */
    public static void setProxyPort(String proxyServerPort){ 
    	loadSettings();
    	if(settingsCache == null) 
    		return;
    	settingsCache.remove(proxyServerPortKey);
    	settingsCache.put(proxyServerPortKey, proxyServerPort);
    }
    
    public static String getProxyUser(){
    	loadSettings();
    	if(settingsCache == null) 
    		return "";
    		
    	String toRet = (String)settingsCache.get(proxyServerUserKey);
    	if( toRet == null ){
    		toRet = "";
    	}
    	return toRet;
    }
    
    /**
     * Same rules as setProxyAddress; applyProxySettings uses the user only when the password is
     * also non-empty.
     */
    public static void setProxyUser(String proxyServerUser){ 
    	loadSettings();
    	if(settingsCache == null) 
    		return;
    	settingsCache.remove(proxyServerUserKey);
    	settingsCache.put(proxyServerUserKey, proxyServerUser);
    }

    public static String getProxyPass(){
    	loadSettings();
    	if(settingsCache == null) 
    		return "";
    	
    	String toRet = (String)settingsCache.get(proxyServerPassKey);
    	if( toRet == null ){
    		toRet = "";
    	}
    	return toRet;
    }
    
    /**
     * Same rules as setProxyAddress; the password is written to the file as plain text by
     * buildSettingsDocument.
     */
    public static void setProxyPass(String proxyServerPass){ 
    	loadSettings();
    	if(settingsCache == null) 
    		return;
    	settingsCache.remove(proxyServerPassKey);
    	settingsCache.put(proxyServerPassKey, proxyServerPass);
    }

    
    /**
     * Needs both address and port non-empty, e.g. "proxy.local" and "8080" set http.proxyHost and
     * http.proxyPort; user and password are added only when both are non-empty. Empty values leave
     * any proxy properties already in the JVM as they were.
     */
    private static void applyProxySettings(){
    	
		String httpProxyServerAddress = getProxyAddress();
		String httpProxyServerPort = getProxyPort();
		
		if( !("".equals(httpProxyServerAddress) ) && !("".equals(httpProxyServerPort) ) ){
			// prop is the live system properties object, so the puts take effect at once and the
			// setProperties call below hands the same object back.
			Properties prop = System.getProperties();
			prop.put("http.proxyHost",httpProxyServerAddress);
			prop.put("http.proxyPort",httpProxyServerPort);
			
			String httpProxyUser = getProxyUser();
			String httpProxyPass = getProxyPass();
			
			if( !("".equals(httpProxyUser) ) && !("".equals(httpProxyPass) ) ){
				
				System.setProperty("http.proxyUserName", httpProxyUser);
			    System.setProperty("http.proxyPassword", httpProxyPass);  
			}
			
	
	
			System.setProperties(prop);    	
		}
    }
    
    /**
     * Discards unsaved in-memory changes, rereads the file and applies the proxy settings again.
     */
    public static void reloadSettings(){
    	settingsCache = null;
    	loadSettings();
    }
    
    /**
     * Returns the live table, not a copy, so a caller's changes show up in every getter and in the
     * next saveSettings.
     */
    public static Hashtable getSettingsTable(){
    	loadSettings();  
    	return settingsCache;
    }

    /**
     * These four return values captured in the static block; each is null when its property was
     * missing at class load.
     */
    public static String getJavaVersion() {
        return javaVersion;
    }

    public static String getOsName() {
        return osName;
    }

    public static String getOsVersion() {
        return osVersion;
    }

    public static String getCpuIsaList() {
    	return cpuIsaList;
    }
    
    /**
     * A substring test on the whole class path: any entry containing "torberel.jar" counts.
     */
    public static boolean isRunningFromTorbeRelJar(){
        String cp = System.getProperty("java.class.path");
        if(cp == null) return false;
        return ( cp.indexOf("torberel.jar") != -1 ); 
    }
    

    /**
     * True whenever the javawebstart.version property is present, whatever its value.
     */
    public static boolean isWebStart(){
    	String version = System.getProperty("javawebstart.version");
    	if( version != null ) return true;
    	return false;
    }

    
    /**
     * Null when either the application name or lax.dir is missing. E.g. name "TorbeRel" gives
     * <lax.dir>/TorbeRel.lax.
     */
    public static File getLaxFile(){
        String docName = getApplicationName();
        if(docName != null) docName += ".lax";
        String s = System.getProperty("lax.dir");
        if(s != null && docName != null) return (new File(s, docName));
        return null;
    }
    
    /**
     * Return the current lab directory
     */
    public static File getCurrentLabDir(){
 	   File labDir = null;
 	   Lab lab = ImageMain.instance.getLab();
 	   if (lab != null) {
 		   String labId = lab.getLabId();
 		   labDir = new File(getLabsDir(), labId);
 		   FileUtils.ensureDirectory(labDir);
 	   }
 	   return labDir;
    }
    

    
    /**
     * Checks lax.dir, then deployment.user.cachedir, then the working directory. The last case
     * makes an absolute path for "temp.zip" and takes its parent, e.g. working directory /opt/app
     * gives /opt/app; no file is created.
     */
    public static File getLaxOrCacheDir(){
        String lax;
        if( (lax = System.getProperty("lax.dir") ) != null){
        	return new File( lax );
        }        
    	String cac;
    	if( ( cac = System.getProperty("deployment.user.cachedir") ) != null ){
    		return new File( cac );
    	}
   		File      tmpFile    = new File( "temp.zip" );
	    String    absolutePath = tmpFile.getAbsolutePath();
    	return new File( absolutePath ).getParentFile();
    }
    
    /**
     * Nested under the current lab, so it changes with the lab and with currentLocation, unlike
     * the fixed albumCompaniesDir constant. With no lab the parent is null, and java.io.File then
     * treats "AlbumCompanies" as a path relative to the working directory.
     */
    public static File getAlbumCompaniesDir(){
		File dir = getCurrentLabDir();
		dir = new File(dir,"AlbumCompanies");
		return FileUtils.ensureDirectory(dir);
    }
    
    public static File getLabCatalogDir(){
    	File outDir;
    	// Web Start runs keep catalogs in a labs folder under getLaxOrCacheDir; other runs use
    	// StandardLabCatalogs under getLabsDir, which follows getDataRoot.
    	if( isWebStart() ){
    		File laxOrCache = getLaxOrCacheDir();
    		outDir = new File(laxOrCache, "labs");
    	} else {
        	outDir = new File(SystemPreferences.getLabsDir(), "StandardLabCatalogs");    		
    	}
 	   return FileUtils.ensureDirectory(outDir);
   }
    
	/**
	 * Each call makes a new subfolder named by the current millisecond count, e.g. 5000 gives
	 * <data root>/Uploads/5000, so two calls in the same millisecond share one folder.
	 */
	public static File getUploadsDir(){
		File     partial = getDataRoot();
		File newDir = FileUtils.ensureDirectory( new File( partial, "Uploads" ) );
		return FileUtils.ensureDirectory( new File( newDir, String.valueOf( System.currentTimeMillis() ) ) );
	}
    
    /**
     * Returns null for a null or unknown key, and for resourceDirKey when no lab is selected,
     * because that branch then falls through to the final return.
     */
    public static File getDirectoryByKey(String aKey){
    	if(aKey == null) return null;
		if( aKey.equals( albumCompaniesDirKey ) ){
			return getAlbumCompaniesDir();
		} else if( aKey.equals( labSettingsDirKey ) ){
			return getLaxOrCacheDir();
	    } else if( aKey.equals( userHomeKey ) ){
            return new File( userHome );
	    } else if( aKey.equals( resourceDirKey ) ){
	    	File labDir = getCurrentLabDir();
	    	if( labDir != null ){
            	File out = new File( labDir, resourcesDirName );
            	return FileUtils.ensureDirectory( out );
	    	}
		} else if( aKey.equals( helpDirKey ) ) {
		    	return FileUtils.resolveDirectory( helpDir );
		} else if( aKey.equals( labLiteDirKey ) ) {
				return getLabCatalogDir();
		} else if( aKey.equals( labTemplatesDirKey ) ) {
				return getLabTemplatesDir();
		}
		return null;
    }
    
    /**
     * The lab is kept as text; "1" is returned both for a null table and for an absent key.
     */
    public static String getLastSelectedLab(){
    	loadSettings(); if(settingsCache == null) return "1";
    	
    	String out = (String) settingsCache.get( lastSelectedLabKey );
    	if( out == null ) return "1";  // default to lab 1 if no lab was selected yet
    	return  out;
    }
    
    /**
     * A null lab only removes the entry, so the next getLastSelectedLab returns "1".
     */
    public static void setLastSelectedLab(String aLab){
    	loadSettings(); if(settingsCache == null) return;
    	settingsCache.remove(lastSelectedLabKey);
    	if(aLab != null) settingsCache.put(lastSelectedLabKey,aLab);
    }



    /** get the thumbs dir in whatever project you want **/
    public static File getThumbsDir(File aProjectDir){
    	// Each per-project folder getter joins a fixed name to the given project folder and passes
    	// it through FileUtils.makeDirectory, so callers need not create it.
    	File out = new File(aProjectDir,"thumbs");
    	return FileUtils.makeDirectory(out);
    }

    public static File getLowResDir(File aProjectDir){
    	File out = new File(aProjectDir,"lowres");
    	return FileUtils.makeDirectory(out);
    }

    /** get the project.xml in the specified directory **/
    public static File getProjectXmlFile(File aProjectDir){
    	return new File(aProjectDir,"project.xml");
    }

	/*
	 * Root of the data folders, on the current location (local or remote host).
	 */
  public static File getDataRoot() {
		// A null location and the local entry both mean the local home folder. For a remote host
		// the host folder is joined to /Volumes on Mac OS, e.g. folder "Shared" gives
		// /Volumes/Shared. Elsewhere it is joined to the UNC host name, e.g. host "studio1" gives
		// \\studio1\Shared. Locally an existing lowercase "torberel" folder is used before
		// "TorbeRel"; on a case-insensitive file system both name the same folder.
		File                     current;
		File         preferred;
		
      if( currentLocation != null && !currentLocation.equals(localComputerLocation)) //there exist remote hosts;
      {
  			if( isMacOs ){
  	      current = new File("/Volumes", currentLocation.getFile().getPath());
  	      preferred = FileUtils.makeDirectory( new File("/Volumes", currentLocation.getFile().getPath()) );
  			} else {
  	      current = new File( "\\\\" + currentLocation.getName(), currentLocation.getFile().getPath()  );
  	      preferred = FileUtils.makeDirectory( new File( "\\\\" + currentLocation.getName(), currentLocation.getFile().getPath() ) );
  			}
      } else {
	    	current = new File( userHome, "torberel" );
	    	preferred = FileUtils.makeDirectory( new File( userHome, "TorbeRel" ) );
      }
      
      // use the existing folder if there is one, else the created one
      return current.exists() ? current : preferred;
   }

    /** 1.get the directory to save projects **/
    public static File getProjectsDir(){
    	// These four follow getDataRoot, so changing currentLocation moves them, unlike the fixed
    	// projectsDir and priceListsDir constants.
    	return FileUtils.makeDirectory( new File( getDataRoot(), "Projects" ) );
    }

    /** 2.get the directory to save pricelists **/
    public static File getPriceListsDir(){
    	return FileUtils.makeDirectory( new File( getDataRoot(), "Price Lists" ) );
    }

    /** 3.get the directory to save packages **/
    public static File getPackagesDir(){
    	return FileUtils.makeDirectory( new File( getDataRoot(), "Packages" ) );
    }
    
    /** 4.get the directory to save labs **/
    public static File getLabsDir(){
    	return FileUtils.makeDirectory( new File( getDataRoot(), "Labs" ) );
    }

    public static File getProjectNameFilesDir(){
    	// Nested in getProjectsDir, so it follows currentLocation like its parent.
    	return FileUtils.makeDirectory( new File( getProjectsDir(), "ProjectNameFiles" ) );
    }

    public static File getCropSetDir(File projDir){
    	return FileUtils.makeDirectory(new File(projDir,"crop-set"));
    }

    public static File getEventDir(File projDir){
    	return FileUtils.makeDirectory(new File(projDir,"event"));
    }

    public static File getSizeDir(File projDir){
    	return FileUtils.makeDirectory(new File(projDir,"size"));
    }

    public static File getImageDataDir(File projDir){
    	return FileUtils.makeDirectory(new File(projDir,"ImageData"));
    }













// ------------------------ USER SPECIFIC SETTINGS -----------------------    
    
    
	/**
	 * Set the int value that is compatable with AWT's Color class
	 */
	public static void setLightTableBackgroundColor(int aColor){
    	// Stores the packed RGB int as decimal text; Color.DARK_GRAY.getRGB() is 0xFF404040,
    	// stored as "-12566464" because the alpha byte sets the sign bit. The value reaches the
    	// file only on the next saveSettings.
    	loadSettings();
    	settingsCache.put(lightTableBackgroundColorKey,String.valueOf(aColor));
	}
	
	/**
	 * Get the int value that is compatable with AWT's Color class
	 * Setting(null)--> dark gray
	 */
	public static int getLightTableBackgroundColor(){
    	loadSettings(); 
    	if(settingsCache == null) return Color.DARK_GRAY.getRGB();
    	
    	int out = Color.DARK_GRAY.getRGB();
    	try{
    		// An absent key passes null to parseInt, which throws NumberFormatException, so the
    		// dark gray default covers a missing value as well as a malformed one.
    		out = Integer.parseInt((String)settingsCache.get(lightTableBackgroundColorKey));
    	} catch(NumberFormatException anE){
    		// keep the default
    	}
    	
	    return out;
	}	
	
	
	/**
	 * Set the int value that is compatable with AWT's Color class
	 */
	public static void setLightTableTextColor    (int aColor){
    	loadSettings();
    	// Stored as decimal text like the background color; white is 0xFFFFFFFF, so it is stored
    	// as "-1".
    	settingsCache.put(lightTableTextColorKey,String.valueOf(aColor));
	}
	
	/**
	 * Get the int value that is compatable with AWT's Color class
	 * Setting(null)--> white
	 */
	public static int getLightTableTextColor(){
    	loadSettings();
    	if(settingsCache == null) return Color.white.getRGB();
    	
    	int out = Color.white.getRGB();
    	try{
    		// Same parse rule as the background color: absent or malformed text keeps white.
    		out = Integer.parseInt((String)settingsCache.get(lightTableTextColorKey));
    	} catch(NumberFormatException anE){
    		// keep the default
    	}
    	
	    return out;
	}
	
	

	/**
	 * Set the boolean value
	 */
	public static void setCompareImagesShowToolsToStart(boolean aShowImageNamesFlag){
    	loadSettings(); 
    	if(settingsCache == null) return;
    	
    	settingsCache.remove(compareImagesShowToolsKey);
    	// Stored as "true" or "false"; the value reaches the file only on the next saveSettings.
    	settingsCache.put(compareImagesShowToolsKey,String.valueOf(aShowImageNamesFlag));
	}	

	/**
	 * Get the boolean value
	 * Setting(null)--> true
	 */
	public static boolean getCompareImagesShowToolsToStart(){
    	loadSettings();
    	if(settingsCache == null) return true;
    	
    	String out = (String) settingsCache.get( compareImagesShowToolsKey );
    	if(out == null) return true;
    	else return "true".equalsIgnoreCase(out); 
	}

	/**
	 * Set the boolean value
	 */
	public static void setShowLightTableThumbShadow(boolean aShowShadowFlag){
    	loadSettings();
    	if(settingsCache == null) return;
    	settingsCache.remove(showLightTableThumbShadowKey);
    	settingsCache.put(showLightTableThumbShadowKey,Boolean.toString(aShowShadowFlag));
	}
	
	
	/**
	 * Get the boolean value
	 * Setting(null)--> true
	 */
	public static boolean getShowLightTableThumbShadow(){
    	loadSettings();
    	if(settingsCache == null) return true;
    	
    	String out = (String) settingsCache.get(showLightTableThumbShadowKey);
    	if(out == null) return true; 
    	
    	// An absent key reads as true; stored text counts as true only when it equals "true"
    	// ignoring case.
    	return "true".equalsIgnoreCase(out);
	}
	
	
    
	
	


    public static int getSystemTheme(){
    	loadSettings();
    	if(settingsCache == null) return 0;
    	
    	String num = (String) settingsCache.get( systemThemeKey );
    	if(num == null) return 0;
    	// Parses without a catch, so stored text that is not an integer, such as "null" from
    	// setSystemTheme(null), throws NumberFormatException to the caller; an absent key gives 0.
    	int out = new Integer(num).intValue();
    	
    	return out;
    }

    public static void setSystemTheme( String aSystemTheme ){
    	loadSettings();
    	if(settingsCache == null) return;
    	
    	settingsCache.remove(systemThemeKey);
    	// String.valueOf turns a null argument into the text "null", which getSystemTheme cannot
    	// parse.
    	settingsCache.put(systemThemeKey, String.valueOf(aSystemTheme) );
    }
    
	
    public static boolean getLightTableImageNames() {
    	loadSettings();
    	if(settingsCache == null) return true;
    	
    	String out = (String) settingsCache.get( lightTableImageNamesKey );
    	if(out == null) return true;
    	// new Boolean(text) is true only for "true" ignoring case, so "TRUE" and "True" both count
    	// and any other text is false.
    	return (new Boolean(out)).booleanValue();
	}
 
    public static void setLightTableImageNames(boolean aFlagValue){
    	loadSettings();
    	if(settingsCache == null) return;
    	
    	settingsCache.remove(lightTableImageNamesKey);
    	settingsCache.put(lightTableImageNamesKey,String.valueOf(aFlagValue));
    }
	
    
    public static boolean getLightTableToolTipName() {
    	loadSettings();
    	if(settingsCache == null) return false;
    	
    	String out = (String) settingsCache.get( lightTableToolTipNameKey );
    	if(out == null) return false;
    	// Absent reads as false here, unlike getLightTableImageNames, whose absent value is true.
    	return (new Boolean(out)).booleanValue();
	}
 
    public static void setLightTableToolTipName(boolean aFlagValue){
    	loadSettings();
    	if(settingsCache == null) return;
    	settingsCache.remove(lightTableToolTipNameKey);
    	settingsCache.put(lightTableToolTipNameKey,String.valueOf(aFlagValue));
    }

    
    
    public static boolean getShowBwOrderingWarning() {
    	loadSettings();
    	if(settingsCache == null) return true;
    	
    	String out = (String) settingsCache.get( showBwOrderingWarningKey );
    	if(out == null) return true;
    	
    	// Absent reads as true, so the warning shows until the user turns it off.
    	return "true".equalsIgnoreCase(out);
	}
 
    public static void setShowBwOrderingWarning(boolean aFlagValue){
    	loadSettings();
    	if(settingsCache == null) return;
    	settingsCache.remove(showBwOrderingWarningKey);
    	settingsCache.put(showBwOrderingWarningKey,String.valueOf(aFlagValue));
    }

    
    
    public static boolean getFastScaling() {
    	loadSettings();
    	if(settingsCache == null) return flagTrue;
    	
    	String out = (String) settingsCache.get( fastScalingKey );
    	// Absent reads as flagTrue, so fast scaling is on until set otherwise.
    	if(out == null) return flagTrue;
    	return (new Boolean(out)).booleanValue();
	}
 
    public static void setFastScaling(boolean aFlagValue){
    	loadSettings();
    	if(settingsCache == null) return;
    	settingsCache.remove(fastScalingKey);
    	settingsCache.put(fastScalingKey,String.valueOf(aFlagValue));
    }

// ---------- CRITICAL APP MESSAGES --------------------------------------

    public static boolean getShowNewLabProductSaveMessage() {
    	loadSettings();
    	if(settingsCache == null) return flagTrue;
    	
    	String out = (String) settingsCache.get( showNewLabProductSaveMessageKey );
    	if(out == null) return flagTrue;
    	return (new Boolean(out)).booleanValue();
	}
 
    public static void setShowNewLabProductSaveMessage(boolean aFlagValue){
    	loadSettings();
    	if(settingsCache == null) return;
    	settingsCache.remove(showNewLabProductSaveMessageKey);
    	settingsCache.put(showNewLabProductSaveMessageKey,String.valueOf(aFlagValue));
    }    
// ---------- CRITICAL APP MESSAGES --------------------------------------
    public static boolean getShowNewLabProductOrderMessage() {
    	loadSettings();
    	if(settingsCache == null) return flagTrue;
    	
    	String out = (String) settingsCache.get( showNewLabProductOrderMessageKey );
    	if(out == null) return flagTrue;
    	return (new Boolean(out)).booleanValue();
	}
 
    public static void setShowNewLabProductOrderMessage(boolean aFlagValue){
    	loadSettings();
    	if(settingsCache == null) return;
    	settingsCache.remove(showNewLabProductOrderMessageKey);
    	settingsCache.put(showNewLabProductOrderMessageKey,String.valueOf(aFlagValue));
    }    
// ---------- CRITICAL APP MESSAGES --------------------------------------
    public static boolean getShowClientOnlyWarningMessage() {
    	loadSettings();
    	if(settingsCache == null) return flagTrue;
    	
    	String out = (String) settingsCache.get( showClientOnlyWarningMessageKey );
    	if(out == null) return flagTrue;
    	return (new Boolean(out)).booleanValue();
	}
 
    public static void setShowClientOnlyWarningMessage(boolean aFlagValue){
    	loadSettings();
    	if(settingsCache == null) return;
    	settingsCache.remove(showClientOnlyWarningMessageKey);
    	settingsCache.put(showClientOnlyWarningMessageKey,String.valueOf(aFlagValue));
    }    

// ---------- CRITICAL APP MESSAGES --------------------------------------
    public static boolean getShowClientOnlyInvertMessage() {
    	loadSettings();
    	if(settingsCache == null) return flagTrue;
    	
    	String out = (String) settingsCache.get( showClientOnlyInvertMessageKey );
    	if(out == null) return flagTrue;
    	return (new Boolean(out)).booleanValue();
	}
 
    public static void setShowClientOnlyInvertMessage(boolean aFlagValue){
    	loadSettings();
    	if(settingsCache == null) return;
    	settingsCache.remove(showClientOnlyInvertMessageKey);
    	settingsCache.put(showClientOnlyInvertMessageKey,String.valueOf(aFlagValue));
    }    

    
    public static boolean getShowDigitalProductsTab() {
    	loadSettings();
    	// Starts from flagTrue and keeps it for a null table or absent key; any stored text other
    	// than "true" in some case turns it off.
    	boolean out = flagTrue;
    	
    	if(settingsCache != null){
    		String onOff = (String) settingsCache.get( showDigitalProductsTabKey );
			if( onOff != null ) out = (new Boolean(onOff)).booleanValue();
    	}
    	return out;
	}
 
    public static void setShowDigitalProductsTab(boolean aFlagValue){
    	loadSettings();
    	if(settingsCache == null) return;
    	settingsCache.remove(showDigitalProductsTabKey);
    	settingsCache.put(showDigitalProductsTabKey,String.valueOf(aFlagValue));
    }    
    


// ---------- IMPORT IMAGES SETTINGS --------------------------------------
    
    public static boolean getRotateOnImport() {
    	// Absent reads as flagTrue, so rotation on import is on by default.
    	loadSettings();
    	if(settingsCache == null) return flagTrue;
    	
    	String out = (String) settingsCache.get( rotateOnImportKey );
    	if(out == null) return flagTrue;
    	return (new Boolean(out)).booleanValue();
	}
 
    public static void setRotateOnImport(boolean aFlagValue){
    	loadSettings();
    	if(settingsCache == null) return;
    	settingsCache.remove(rotateOnImportKey);
    	settingsCache.put(rotateOnImportKey,String.valueOf(aFlagValue));
    }
    
// ---------- IMPORT IMAGES SETTINGS --------------------------------------
    
    public static boolean getShowImportCompleteMessage() {
    	loadSettings();
    	if(settingsCache == null) return flagTrue;
    	
    	String out = (String) settingsCache.get( showImportCompleteMessageKey );
    	if(out == null) return flagTrue;
    	return (new Boolean(out)).booleanValue();
	}
 
    public static void setShowImportCompleteMessage(boolean aFlagValue){
    	loadSettings();
    	if(settingsCache == null) return;
    	settingsCache.remove(showImportCompleteMessageKey);
    	settingsCache.put(showImportCompleteMessageKey,String.valueOf(aFlagValue));
    }    
    
    /**
     * Stored as double text, e.g. setDefaultCropsetAspectRatio(1.5) stores "1.5"; an absent or
     * unparsable value gives -1.
     */
    public static double getDefaultCropsetAspectRatio() {
     	loadSettings();
    	if(settingsCache == null) return -1;
   	
     	String out = (String) settingsCache.get( defaultCropsetAspectRatioKey );
     	if(out == null) return -1;
     	else { 
     		try {
     			return Double.parseDouble( out );
     		} catch (Exception anE){
     			return -1;// free ratio
     		}
     	}
   } 

    public static void setDefaultCropsetAspectRatio(double aValue){
     	loadSettings();
    	if(settingsCache == null) return;
    	settingsCache.remove(defaultCropsetAspectRatioKey);
    	settingsCache.put(defaultCropsetAspectRatioKey,String.valueOf(aValue));
     }
	
	
/** if edit order image list is turned on, the user may edit ordered image list files **/
    public static boolean getEditOrderImageList() {
		 	// Absent reads as defaultFlagFalseC, so list editing stays off until enabled.
		 	loadSettings();
    	if(settingsCache == null) return defaultFlagFalseC;
		 	
		 	String out = (String) settingsCache.get( editOrderImageListKey );
		 	if(out == null) return defaultFlagFalseC;
		 	return (new Boolean(out)).booleanValue();
	
    }
		/** whether to show the info description above album pages **/
	 public static boolean getInfoAboveAlbumPages() {
		 
		 loadSettings();
		if (settingsCache == null)
			return true; // default does show

		String out = (String) settingsCache.get(infoAboveAlbumPagesKey);
		if (out == null)
			return true;

		// Only "true" in any case counts; other stored text hides the description.
		return "true".equalsIgnoreCase(out);
	}

	/**
	 * Set whether to show the info description above album pages.
	 * 
	 * @param aFlagValue
	 */
	public static void setInfoAboveAlbumPages(boolean aFlagValue) {
		loadSettings();
		if (settingsCache == null)
			return;

		settingsCache.remove(infoAboveAlbumPagesKey);
		settingsCache.put(infoAboveAlbumPagesKey, String.valueOf(aFlagValue));
	}
    
    
    public static void setEditOrderImageList(boolean aValue){
    	loadSettings();
    	if(settingsCache == null) return;
    	settingsCache.remove(editOrderImageListKey);
    	settingsCache.put(editOrderImageListKey,String.valueOf(aValue));
    }
    
    
    
    
	/**
	 * Based on the fixed local TorbeRel folder. The production studio build uses the CIS folder
	 * instead.
	 */
	public static File getDigitalTemplatesDir(){
		String baseDir;
		if(!ImageMain.isProductionStudio) baseDir = torbeRelDir + File.separator + digitalTemplatesDirName;
		else baseDir = torbeRelDir + File.separator + cisDigitalTemplatesDirName;
		return FileUtils.resolveDirectory(baseDir);
	}
    
    public static File getLabTemplatesDir(){
		   // Needs ImageMain to have a lab, since getLabId is called on it directly.
		   return getLabTemplatesDirFor(ImageMain.instance.getLab().getLabId());
    }
    
    public static File getLabTemplatesDirFor( String aLabId ){
    	// The folder is placed under the current lab's directory whatever id is passed, e.g. id
    	// "7" gives <current lab dir>/LID7_Templates.
    	String labDir = getCurrentLabDir() + File.separator + "LID" + aLabId + "_Templates";
    	return FileUtils.resolveDirectory( labDir );    	
    }
    


    public static int getLowResSize() {
    	loadSettings();
    	if(settingsCache == null) return defaultLowResSize;
    	
    	String out = (String) settingsCache.get( lowResSizeKey );
    	// The first read with no stored value sizes from the screen and stores the result in the
    	// table, so later reads and the next save return that same number. A stored non-integer
    	// throws NumberFormatException to the caller.
    	if(out == null){
    		int size = getScreenLowResSize();
    		setLowResSize(size);
    		return size;
    	} else {
    		return Integer.parseInt(out);
    	}
	}
 
    public static void setLowResSize(int aValue){
    	loadSettings();
    	if(settingsCache == null) return;
    	settingsCache.remove(lowResSizeKey);
    	settingsCache.put(lowResSizeKey,String.valueOf(aValue));
    }
	/**
	 * Clamps the screen's shorter side minus 100 to 750..1200: a 1440x900 screen gives 800,
	 * 1024x768 gives 750 (668 raised), and 2560x1600 gives 1200 (1500 capped).
	 * Toolkit.getScreenSize throws HeadlessException when the JVM has no display.
	 */
	private static int getScreenLowResSize(){
		int defaultLow = 750;
		int max = 1200;
		// check the screen size
		Toolkit toolkit = Toolkit.getDefaultToolkit ();
		Dimension screenSize = toolkit.getScreenSize ();
		// subtract a bit from what the screen can show, to get a good res but not enormous
		int smallestDim = Math.min(screenSize.width, screenSize.height);
		int lowRes = smallestDim - 100;
		return Math.min( Math.max( lowRes, defaultLow ), max );    	
	}

    public static double getLowResResolution() {
    	loadSettings();
    	if(settingsCache == null) return defaultLowResResolution;
    	
    	String out = (String) settingsCache.get( lowResResolutionKey );
    	if(out == null) return defaultLowResResolution;
    	else{
    		// Parsed without a catch, so stored text that is not a number throws
    		// NumberFormatException; absent gives 0.9.
    		return Double.parseDouble(out);
    	}
	}
 
    public static void setLowResResolution(double aValue){
    	loadSettings();
    	if(settingsCache == null) return;
    	settingsCache.remove(lowResResolutionKey);
    	settingsCache.put(lowResResolutionKey,String.valueOf(aValue));
    }

    
    public static int getThumbSize() {
    	loadSettings();
    	if(settingsCache == null) return defaultThumbSize;
    	
    	String out = (String) settingsCache.get( thumbSizeKey );
    	if(out == null) return defaultThumbSize;
    	else return Integer.parseInt(out); 
	}
 
    public static void setThumbSize(int aValue){
    	loadSettings();
    	if(settingsCache == null) return;
    	
    	settingsCache.remove(thumbSizeKey);
    	settingsCache.put(thumbSizeKey,String.valueOf(aValue));
    }

    
    public static double getThumbResolution() {
    	loadSettings();
    	if(settingsCache == null) 
    		return defaultThumbResolution;
    	
    	String out = (String) settingsCache.get( thumbResolutionKey );
    	if(out == null) 
    		return defaultThumbResolution;
    	else
    		return Double.parseDouble(out);
	}
 
    public static void setThumbResolution(double aValue){
    	loadSettings();
    	if(settingsCache == null)
    		return;
    	settingsCache.remove(thumbResolutionKey);
    	settingsCache.put(thumbResolutionKey,String.valueOf(aValue));
    }
    
    
    
	public static int getSlideShowTime() {
	    	
		loadSettings();
    	
		if(settingsCache == null) 
			return defaultSlideShowTime;
    	
    	String out = (String) settingsCache.get( slideShowTimeKey );
    	
    	// Seconds between images; absent gives 3, and stored text that is not an integer throws
    	// NumberFormatException.
    	if(out == null) 
    		return defaultSlideShowTime;
    	else 
    		return Integer.parseInt(out); 
	}
 
    public static void setSlideShowTime( int aValue ){
    	
    	loadSettings();
    	if( settingsCache == null )
    		return;
    	
	    settingsCache.remove(slideShowTimeKey);
	    settingsCache.put(slideShowTimeKey,String.valueOf(aValue));
    }


    
    public static boolean getSlideShowFitImage() {
    	// With ImageMain.isThirdEdition set, the value lives in ProjectionSalesPreferences and
    	// this table is neither read nor changed; saveSettings then writes the delegated value
    	// under slideShowFitImageKey.
    	if( ImageMain.isThirdEdition ){
    		return ProjectionSalesPreferences.isSlideShowFitImage();
    	} else {

	    	loadSettings();
	    	if(settingsCache == null) return flagFalseB;
	    	
	    	String out = (String) settingsCache.get( slideShowFitImageKey );
	    	if(out == null) return flagFalseB;
	    	return (new Boolean(out)).booleanValue();
    	}
	}
 
    public static void setSlideShowFitImage(boolean aFlagValue){
    	// Routes to the same store the getter reads, so the two stay paired under either edition.
    	if( ImageMain.isThirdEdition ){
        	ProjectionSalesPreferences.setSlideShowFitImage(aFlagValue);    	
    	} else {
	    	loadSettings();
	    	if(settingsCache == null) return;
	    	settingsCache.remove(slideShowFitImageKey);
	    	settingsCache.put(slideShowFitImageKey,String.valueOf(aFlagValue));
    	}
    }

    public static boolean getWorkingWithLowRes() {
    	loadSettings();
    	if(settingsCache == null) return flagFalseA;
    	
    	String out = (String) settingsCache.get( workingWithLowResKey );
    	if(out == null) return flagFalseA;
    	else return "true".equalsIgnoreCase(out);
	}
 
    public static void setWorkingWithLowRes(boolean aFlagValue){
    	loadSettings();
    	if(settingsCache == null) return;
    	settingsCache.remove(workingWithLowResKey);
    	settingsCache.put(workingWithLowResKey,String.valueOf(aFlagValue));
    }
	

    public static boolean getOutputToPhotoOne() {
    
		 	 loadSettings();
			 	if(settingsCache == null) return flagFalseA;
			 	
			 	String out = (String) settingsCache.get( outputToPhotoOneKey );
			 	// Absent reads as flagFalseA, so this output stays off until enabled.
			 	if(out == null) return flagFalseA;
			 	else return "true".equalsIgnoreCase(out);
			} 
			 
	    public static void setOutputToPhotoOne(boolean aFlagValue){
			 	loadSettings();
			 	if(settingsCache == null) return;
			 	settingsCache.remove(outputToPhotoOneKey);
			 	settingsCache.put(outputToPhotoOneKey,String.valueOf(aFlagValue));
			 }


	public static boolean getShowTemplateDesignerTools() {
			 	loadSettings();
			 	if(settingsCache == null) return flagFalseA;
			 	
			 	String out = (String) settingsCache.get( showTemplateDesignerToolsKey );
			 	// Absent reads as false, so the designer tools stay hidden until enabled.
			 	if(out == null) return flagFalseA;
			 	else return "true".equalsIgnoreCase(out);
			} 
			 
	    public static void setShowTemplateDesignerTools(boolean aFlagValue){
			 	loadSettings();
			 	if(settingsCache == null) return;
			 	settingsCache.remove(showTemplateDesignerToolsKey);
			 	settingsCache.put(showTemplateDesignerToolsKey,String.valueOf(aFlagValue));
			 }


    public static boolean getEnableSnapToGrid() {
    
		 	 loadSettings();
			 	if(settingsCache == null) return defaultFlagTrue;
			 	
			 	String out = (String) settingsCache.get( enableSnapToGridKey );
			 	// Absent reads as defaultFlagTrue, so snapping is enabled by default.
			 	if(out == null) return defaultFlagTrue;
			 	else return "true".equalsIgnoreCase(out);
			} 
			 
	    public static void setEnableSnapToGrid(boolean aFlagValue){
			 	loadSettings();
			 	if(settingsCache == null) return;
			 	settingsCache.remove(enableSnapToGridKey);
			 	settingsCache.put(enableSnapToGridKey,String.valueOf(aFlagValue));
			 }
	
	
    public static boolean getShowCustomGuideLines() {
    
		 	 loadSettings();
			 	if(settingsCache == null) return flagFalseB;
			 	
			 	String out = (String) settingsCache.get( showCustomGuideLinesKey );
			 	// The three guide-display flags below all read as false when absent; only "true"
			 	// in any case turns one on.
			 	if(out == null) return flagFalseB;
			 	else return "true".equalsIgnoreCase(out);
			} 
			 
	    public static void setShowCustomGuideLines(boolean aFlagValue){
			 	loadSettings();
			 	if(settingsCache == null) return;
			 	settingsCache.remove(showCustomGuideLinesKey);
			 	settingsCache.put(showCustomGuideLinesKey,String.valueOf(aFlagValue));
			 }

	    
    public static boolean getShowLayerGuideLines() {
    
		 	 loadSettings();
			 	if(settingsCache == null) return defaultFlagFalseE;
			 	
			 	String out = (String) settingsCache.get( showLayerGuideLinesKey );
			 	if(out == null) return defaultFlagFalseE;
			 	else return "true".equalsIgnoreCase(out);
			} 
			 
	    public static void setShowLayerGuideLines(boolean aFlagValue){
			 	loadSettings();
			 	if(settingsCache == null) return;
			 	settingsCache.remove(showLayerGuideLinesKey);
			 	settingsCache.put(showLayerGuideLinesKey,String.valueOf(aFlagValue));
			 }
	
	    
	    

	    
    public static boolean getShowRuler() {
    
		 	 loadSettings();
			 	if(settingsCache == null) return defaultFlagFalseD;
			 	
			 	String out = (String) settingsCache.get( showRulerKey );
			 	if(out == null) return defaultFlagFalseD;
			 	else return "true".equalsIgnoreCase(out);
			} 
			 
	    public static void setShowRuler(boolean aFlagValue){
			 	loadSettings();
			 	if(settingsCache == null) return;
			 	settingsCache.remove(showRulerKey);
			 	settingsCache.put(showRulerKey,String.valueOf(aFlagValue));
		}
		

    public static boolean getSlideShowCropImage() {
    	loadSettings();
    	if(settingsCache == null) return flagFalseA;
    	
    	String out = (String) settingsCache.get( slideShowCropImageKey );
    	if(out == null) return flagFalseA;
    	// Absent reads as false; new Boolean accepts "true" in any case.
    	return (new Boolean(out)).booleanValue();
	}
 
    public static void setSlideShowCropImage(boolean aFlagValue){
    	loadSettings();
    	if(settingsCache == null) return;
    	settingsCache.remove(slideShowCropImageKey);
    	settingsCache.put(slideShowCropImageKey,String.valueOf(aFlagValue));
    }

    
    public static boolean getCompareCropImage() {
    	loadSettings();
    	if(settingsCache == null) return flagFalseB;
    	
    	String out = (String) settingsCache.get( compareCropImageKey );
    	if(out == null) return flagFalseB;
    	return (new Boolean(out)).booleanValue();
	}
 
    public static void setCompareCropImage(boolean aFlagValue){
    	loadSettings();
    	if(settingsCache == null) return;
    	settingsCache.remove(compareCropImageKey);
    	settingsCache.put(compareCropImageKey,String.valueOf(aFlagValue));
    }
	
	
	public static boolean getShowCompositeGeneratorInaccurateMessage() {
		loadSettings();
		if(settingsCache == null) return flagTrue;
		
		// Absent reads as flagTrue, so the message shows until turned off.
		String out = (String) settingsCache.get( showCompositeGeneratorInaccurateMessageKey );
		if( out == null){
			return flagTrue;
		} else {
			return (new Boolean(out)).booleanValue();
		}
	}

	public static void setShowCompositeGeneratorInaccurateMessage(boolean aFlagValue){
		loadSettings();
		if(settingsCache == null) return;
		settingsCache.remove(showCompositeGeneratorInaccurateMessageKey);
		settingsCache.put(showCompositeGeneratorInaccurateMessageKey,String.valueOf(aFlagValue));
	}   
    
    
	/** whether to give warning to print if resolution is too low **/
    public static boolean getCheckRes() {
	 	loadSettings();
		if(settingsCache == null) return flagTrue;
		
		String out = (String) settingsCache.get( checkResKey );
		// Absent reads as flagTrue, so the resolution check runs by default.
		if(out == null) return flagTrue;
		return (new Boolean(out)).booleanValue();
	}

    public static void setCheckRes(boolean aFlagValue){
    	
        loadSettings();
		if(settingsCache == null) return;
		settingsCache.remove(checkResKey);
		settingsCache.put(checkResKey,String.valueOf(aFlagValue));
    }

    
    
    
    public static String getSlideShowFade(){
    	
    	// Under the third edition the fade lives in ProjectionSalesPreferences; otherwise an
    	// absent key gives "fade-next-image".
    	if( ImageMain.isThirdEdition ){
        	return ProjectionSalesPreferences.getSlideShowFade();
    	} else {
	    	loadSettings();
	    	if(settingsCache == null) return defaultFadeEffect;
	    	
	    	String out = (String) settingsCache.get( slideShowFadeKey );
	    	if(out == null) return defaultFadeEffect;
	    	else return out; 
    	}
    
    }

    public static void setSlideShowFade( String aFadeString ) {
    	if( ImageMain.isThirdEdition ){
        	ProjectionSalesPreferences.setSlideShowFade(aFadeString);
    	} else {
	    	loadSettings();
	    	if(settingsCache == null) return;
	        // A null fade is ignored rather than removing the stored value, so the previous effect
	        // stays.
	        if(aFadeString == null) return;
	    	settingsCache.remove(slideShowFadeKey);
	    	settingsCache.put(slideShowFadeKey,aFadeString);
    	}
    	
    }
    // ---------------------------------------------------------------------

    public static String getExternalEditorPath(){
    	// Absent reads as the empty string, which saveSettings writes back as an empty element.
    	loadSettings();
    	if(settingsCache == null) return "";
    	String out = (String) settingsCache.get( externalEditorPathKey );
		if(out == null) return "";
		else return out;
    }

    public static void setExternalEditorPath(String aPath){
    	loadSettings(); if(settingsCache == null) return;
    	if(aPath == null) return;
    	settingsCache.remove(externalEditorPathKey);
    	settingsCache.put(externalEditorPathKey,aPath);
    }

    public static String getLastTemplateDir(){
    	loadSettings();
    	if(settingsCache == null) return "";
    	String out = (String) settingsCache.get( lastTemplateDirKey );
		if(out == null) return "";
		else return out;
    }

    public static void setLastTemplateDir(String aDir){
    	loadSettings();
    	if(settingsCache == null) return;
    	// A null folder is ignored and the previous one kept; the value reaches the file only on
    	// the next saveSettings.
    	if(aDir == null) return;
    	settingsCache.remove(lastTemplateDirKey);
    	settingsCache.put(lastTemplateDirKey,aDir);
    }

	
	
	
// ---------- FILE CHOOSER SETINGS --------------------------------------
	
    public static File getAddImagesLastDir() {
    	loadSettings();
		// Two fallbacks: the home folder for a null table, and home/Desktop when no folder was
		// saved; a stored path is returned without checking that it still exists.
		if(settingsCache == null) return new File(userHome); // default
		
		String dir = (String) settingsCache.get( addImagesLastDirKey );
		if(dir == null) return new File(userHome,"Desktop");
		return new File(dir);
    }
 
    public static void setAddImagesLastDir(File aDir){
    	loadSettings();
    	if(settingsCache == null || aDir == null) return;
    	// Stores the absolute path and saves the whole file at once, unlike most setters here,
    	// which change only memory.
    	settingsCache.put(addImagesLastDirKey,aDir.getAbsolutePath());
    	saveSettings();
    }
	
	
	
	
	
	/** whether to show a warning about rotating print template **/
	 public static boolean getShowNoRotateWarning() {
	    	loadSettings();
			if(settingsCache == null) return true;
			
			String out = (String) settingsCache.get( showNoRotateWarningKey );
			if(out == null) return true;
			// Absent reads as true, so the warning shows until turned off.
			return (new Boolean(out)).booleanValue();
		}

	    public static void setShowNoRotateWarning(boolean aFlagValue){
			
	        loadSettings();
			if(settingsCache == null) return;
			settingsCache.remove(showNoRotateWarningKey);
			settingsCache.put(showNoRotateWarningKey,String.valueOf(aFlagValue));
			// Saves at once, so turning the warning off survives a crash before the next explicit
			// save.
			saveSettings();
	    }

	
	


	/** whether to show a warning about shadows **/
	public static boolean getShowShadowWarning() {
	    	loadSettings();
			if(settingsCache == null) return true;
			
			String out = (String) settingsCache.get( showShadowWarningKey );
			if(out == null) return true;
			return (new Boolean(out)).booleanValue();
		}

	    public static void setShowShadowWarning(boolean aFlagValue){
			
	        loadSettings();
			if(settingsCache == null) return;
			settingsCache.remove(showShadowWarningKey);
			settingsCache.put(showShadowWarningKey,String.valueOf(aFlagValue));
			// Saves at once, like setShowNoRotateWarning.
			saveSettings();
	    }
	
    public static File getSavePsdLastDir() {
    	loadSettings();
		if(settingsCache == null) return new File(userHome); // default
		
		String dir = (String) settingsCache.get( savePsdLastDirKey );
		// Same two fallbacks as getAddImagesLastDir: home for a null table, home/Desktop for an
		// absent key.
		if(dir == null) return new File(userHome,"Desktop");
		return new File(dir);
    }
 
    public static void setSavePsdLastDir(File aDir){
    	loadSettings();
    	if(settingsCache == null || aDir == null) return;
    	settingsCache.put(savePsdLastDirKey,aDir.getAbsolutePath());
    	// Stores the absolute path and saves the whole file at once; a null folder is ignored.
    	saveSettings();
    }

    
    public static File getOrderFileDir() {
    	loadSettings();
		// Both fallbacks come from FileUtils.resolveDirectory(); a stored path is returned as a
		// File without checking it.
		if(settingsCache == null) return FileUtils.resolveDirectory();
		
		String dir = (String) settingsCache.get( orderFileDirKey );
		if(dir == null) return FileUtils.resolveDirectory();
		return new File(dir);
    }
 
    public static void setOrderFileDir(File aDir){
    	loadSettings();
    	if(settingsCache == null || aDir == null) return;
    	// Memory only, unlike the other folder setters in this section, so the value needs a later
    	// saveSettings to persist.
    	settingsCache.put(orderFileDirKey,aDir.getAbsolutePath());
    }
	
	
	
// ---------------------------------------------------------------------
	

	public static void setDefaultPriceListId(String anID){
		loadSettings();
		if(settingsCache == null) return;
		// Saves at once; a null id makes Hashtable.put throw NullPointerException after the old
		// value is removed.
		settingsCache.remove(defaultPriceListIdKey);
		settingsCache.put(defaultPriceListIdKey,anID);
		saveSettings();
	}
	
    
	private static File getSystemPreferencesFile(){
		
		// Always the fixed local Preferences.xml under systemPreferencesDir, never the data root,
		// so settings stay on this machine whatever currentLocation is.
		File out = new File( systemPreferencesDir + File.separator + "Preferences.xml");
		if( out.exists() ) return out;
		
		// If it doesn't exist, create it
		File dir = new File(systemPreferencesDir);
		// Parent folders are created first, since createNewFile fails when its folder is missing.
		dir.mkdirs();
		try{
			boolean success = out.createNewFile();
			// Null comes back when createNewFile reports false, e.g. the file appeared meanwhile,
			// or when it throws, e.g. the folder is not writable.
			if( !success )return null;
		} catch(IOException anE){
			System.err.print(" Could not output System Preferences because: " + anE);
			return null;
		}
		
		return out;
	}

	
	/**
	 * Lives under the fixed local TorbeRel folder, not under the data root.
	 */
	public
	static File
	getWebBillingFile(){
		// Lives under the fixed local web billing folder and is created on demand; the file itself
		// is not created here.
		File dir = new File( webBillingDir );
		if( !dir.exists() ) dir.mkdirs();
		return new File( dir, webBillingFileName );
	}

	public
	static File
	getPkStorageDir(){
		// mkdirs runs on every call and its result is ignored, so an existing folder is returned
		// unchanged.
		File out = new File(webBillingDir, pkStorageDirName);
		out.mkdirs();
		return out;
	}

	public
	static File
	getCdataStorageDir(){
		File out = new File(webBillingDir, cdataStorageDirName);
		out.mkdirs();
		return out;
	}
		
// ---------- STUDIO SETTINGS -------------------------------------

    private static final String accountNumberKey = "account-number";
    private static final String emailAddressKey = "email-address";

    public static String getAccountNumber() {
    	loadSettings();
		if(settingsCache == null) return "";
		
		String num = (String) settingsCache.get( accountNumberKey );
		if(num == null) return "";
		return num;
    }
 
    public static void setAccountNumber(String aVal){
    	loadSettings();
    	// Memory only; a null account number is ignored and the stored one kept.
    	if(settingsCache == null || aVal == null) return;
    	settingsCache.put(accountNumberKey,aVal);
    }

    public static void setDefaultAutoCropMask(int aValue){
    	loadSettings();
    	if(settingsCache == null) return;
    	// Stored as plain decimal text, e.g. 3 becomes "3".
    	settingsCache.put(defaultAutoCropMaskKey,new StringBuffer(String.valueOf(aValue)).toString());
    }

    public static int getDefaultAutoCropMask() {

    	loadSettings();
    	// The default depends on another setting: -1 when old-style crop settings are on, else 0.
    	// An absent key hands null to parseInt, whose NumberFormatException keeps that default;
    	// e.g. stored "3" returns 3.
    	int defaultValue = getUseOldStyleCropSettings() ? -1 : 0;
		if(settingsCache == null) return defaultValue;
		
		String num = (String) settingsCache.get( defaultAutoCropMaskKey );
		try{
			defaultValue = Integer.parseInt( num );
		} catch(NumberFormatException anE){
			// keep the default
		}
		
		return defaultValue;
    }

    public static void setPreferOrderedCropMask(boolean aValue){
    	loadSettings();
    	if(settingsCache == null) return;
    	// Stored upper-cased, e.g. "TRUE", and read back ignoring case.
    	settingsCache.put(preferOrderedCropMaskKey,new StringBuffer(String.valueOf(aValue)).toString().toUpperCase());
    }    
    
    public static boolean getPreferOrderedCropMask() {
    	loadSettings();
    	if(settingsCache == null) return true;
    	
    	String str = (String) settingsCache.get( preferOrderedCropMaskKey );
    	// Absent reads as true here, while the album crop mask below reads as false when absent.
    	if(str == null) return true;    	
    	return str.equalsIgnoreCase( "TRUE" );
    }

    public static void setPreferAlbumCropMask(boolean aValue){
    	loadSettings();
    	if(settingsCache == null) return;
    	settingsCache.put(preferAlbumCropMaskKey,new StringBuffer(String.valueOf(aValue).toUpperCase()).toString());
    }    
    
    public static boolean getPreferAlbumCropMask() {
    	loadSettings();
    	if(settingsCache == null) return false;
    	
    	String str = (String) settingsCache.get( preferAlbumCropMaskKey );
    	if(str == null) return false;    	
    	return str.equalsIgnoreCase( "TRUE" );

    }

    public static void setUseOldStyleCropSettings(boolean aValue){
    	loadSettings();
    	if(settingsCache == null) return;
    	settingsCache.put(useOldStyleCropSettingsKey,new StringBuffer(String.valueOf(aValue).toUpperCase()).toString());
    }    
    
    /**
     * Also consulted by getDefaultAutoCropMask to choose its default, so changing it changes that
     * default too.
     */
    public static boolean getUseOldStyleCropSettings() {
    	loadSettings();
    	if(settingsCache == null) return false;
    	
    	String str = (String) settingsCache.get( useOldStyleCropSettingsKey );
    	if(str == null) return false;    	
    	return str.equalsIgnoreCase( "TRUE" );
    }

    
    
    
    public static String getEmailAddress(){
    	loadSettings(); 
    	if(settingsCache == null) return "";
    	String out = (String) settingsCache.get( emailAddressKey );
		if(out == null) return "";
		else return out;
    }
    
    public static void setEmailAddress(String anEmail){ 
    	loadSettings();
    	if(settingsCache == null) return;
    	// A null address is ignored and the stored one kept.
    	if(anEmail==null) return;
    	settingsCache.put( emailAddressKey, anEmail ); 
    }
    
    
    private static final String phoneNumberKey = "phone-number";
    public static String getPhoneNumber(){
    	loadSettings(); if(settingsCache == null) return "";
    	String out = (String) settingsCache.get( phoneNumberKey );
		if(out == null) return "";
		else return out;
    }

    public static void setPhoneNumber(String aPhone){
    	loadSettings(); 
    	if(settingsCache == null) return;
    	if(aPhone==null) return;
    	settingsCache.put(phoneNumberKey,aPhone);
    }
    
    
    public static int getImportSpeed() {
    	loadSettings(); 
    	if(settingsCache == null) return 1;
    	// Starts at 1 and keeps it when the key is absent or the text is not an integer, since
    	// parseInt(null) also throws NumberFormatException.
    	int out = 1;
    	try{
    		out = Integer.parseInt((String)settingsCache.get( importSpeedKey ));
    	} catch(NumberFormatException anE){
    		// keep the default
    	}
		return out;
    }

    public static void setImportSpeed(int aPhone){
    	loadSettings(); 
    	if(settingsCache == null) return;
    	settingsCache.put(importSpeedKey,new StringBuffer(String.valueOf(aPhone)).toString());
    }
    

    private static final String studioContactNameKey = "studio-contact-name";
    public static String getStudioContactName(){
    	loadSettings(); 
    	if(settingsCache == null) return "";
    	String out = (String) settingsCache.get( studioContactNameKey );
		if(out == null) return "";
		else return out;
    }

    public static void setStudioContactName(String aName){
    	loadSettings(); 
    	if(settingsCache == null) return;
    	if(aName == null) return;
    	settingsCache.put(studioContactNameKey,aName);
    }


    
    private static final String studioNameKey = "studio-name";
    public static String getStudioName(){
    	loadSettings(); 
    	if(settingsCache == null) return "";
    	String out = (String) settingsCache.get( studioNameKey );
		if(out == null) return "";
		else return out;
    }

    public static void setStudioName(String aName){
    	loadSettings(); 
    	if(settingsCache == null) return;
        if(aName == null) return;
    	settingsCache.put(studioNameKey,aName);
    }






    
    public static int getSortByType() {
    	loadSettings(); 
    	if(settingsCache == null) return 1;
    	int out = 1;
    	try{
    		out = Integer.parseInt((String)settingsCache.get( sortByTypeKey ));
    	} catch(NumberFormatException anE){
    		// keep the default
    	}
		return out;
    }

    public static void setSortByType(int anOption){
    	loadSettings(); 
    	// Negative options are ignored, so the stored value stays as it was; zero and above are
    	// stored as decimal text.
    	if(anOption < 0) return;
    	settingsCache.put(sortByTypeKey,String.valueOf(anOption));
    }
    
    public static int getSortByOrder() {
    	loadSettings(); 
    	if(settingsCache == null) return 0;
    	// Starts at 0 and keeps it when the key is absent or unparsable, unlike sort by type,
    	// whose default is 1.
    	int out = 0;
    	try{
    		out = Integer.parseInt((String)settingsCache.get( sortByOrderKey ));
    	} catch(NumberFormatException anE){
    		// keep the default
    	}
		return out;
    }

    public static void setSortByOrder(int anOption){
    	loadSettings(); 
    	if(anOption < 0) return;
    	settingsCache.put(sortByOrderKey,String.valueOf(anOption));
    }
    
	/**
	 * Set the int value that is compatable with AWT's Color class
	 */
	public static void setCompareImagesBackgroundColor(int aColor){
    	loadSettings();
    	// Stored as the packed RGB int in decimal text, like the light table colors.
    	settingsCache.put(compareImagesBackgroundColorKey,String.valueOf(aColor));
	}
    
	/**
	 * Get the int value that is compatable with AWT's Color class
	 * Setting(null)--> black
	 */
	public static int getCompareImagesBackgroundColor(){
    	loadSettings();
    	
    	if(settingsCache == null) return Color.black.getRGB();
    	
    	// Black is 0xFF000000, i.e. -16777216; absent or malformed text keeps it.
    	int out = Color.black.getRGB();
    	try{
    		out = Integer.parseInt((String)settingsCache.get(compareImagesBackgroundColorKey));
    	} catch(NumberFormatException anE){
    		// keep the default
    	}
	    return out;
	}

	public static void addRemoteHost(VolumePathEntry anEntry){
		
		loadSettings();
		if(settingsCache == null) return;
		if(anEntry==null) return;
		// Appends to the cached list in place, or to a new list when none is stored; duplicate
		// entries are not checked, and the change persists only on the next saveSettings.
		List hosts = (List) settingsCache.get(remoteHostsKey);
		if(hosts == null) hosts = new ArrayList();
		hosts.add(anEntry);
		settingsCache.put(remoteHostsKey, hosts);
	}
	
	public static boolean removeRemoteHost(VolumePathEntry anEntry){
		loadSettings();
		if(settingsCache == null) return false;
		if(anEntry==null) return false;
		
		// Relies on the list loadSettings stores under this key; List.remove(Object) uses
		// VolumePathEntry.equals and drops only the first match.
		List hosts = (List) settingsCache.get(remoteHostsKey);
		boolean removeIt = hosts.remove(anEntry);
		if(removeIt){settingsCache.put(remoteHostsKey,hosts); return true;}
		return false;
	}
	
	public static List getRemoteHosts(){
		loadSettings(); 
		List hosts = null;
		// Returns the cached list itself, so changes by the caller alter the settings; when the
		// key is absent a new empty list is returned and not stored.
		if(settingsCache != null) hosts = (List) settingsCache.get(remoteHostsKey);
		if(hosts == null) hosts = new ArrayList();
		return hosts;
	}



	
	public static void setCurrentLocation(PathEntry pe){
		// Null is accepted here and getDataRoot treats it as local, but isCurrentLocationRemote
		// calls equals on it and needs a non-null value.
		currentLocation = pe;
	}
	public static PathEntry getCurrentLocation(){
	    return currentLocation;
	}

	
	public static boolean isCurrentLocationRemote(){
		return !currentLocation.equals(localComputerLocation);
	}

	/**
	 * Server application enabled pref (default false)
	 * 
	 * @return
	 */
	public static boolean isServerEnabled() {
		boolean out = false;
		loadSettings();
		if(settingsCache != null){
			// Absent reads as false; Boolean.valueOf is true only for "true" ignoring case.
			String tmp = (String) settingsCache.get( enableServerKey );
			if(tmp != null){
				out = Boolean.valueOf(tmp).booleanValue();
			}
		}
		return out;
	}
	
	public static void setServerEnabled(boolean anEnable){
		loadSettings();
		if(settingsCache != null){
			settingsCache.put(enableServerKey,String.valueOf(anEnable));
		}
	}
	
	
	public static boolean getShowPricing(){
		// Starts at true, so prices show unless "false" or other non-"true" text is stored.
		boolean out = true;
		loadSettings();
		if(settingsCache != null){
			String tmp = (String) settingsCache.get( showPricingKey );
			if(tmp != null) out = Boolean.valueOf(tmp).booleanValue();
		}
		return out;
	}

	public static void setShowPricing(boolean aVal){
		loadSettings(); if(settingsCache == null) return;
		settingsCache.put(showPricingKey,String.valueOf(aVal));
	}

	

	public static boolean getMusicPlayOrder(){
		// Absent reads as false; the stored text follows the same Boolean.valueOf rule.
		boolean out = false;
		loadSettings();
		if(settingsCache != null){
			String tmp = (String) settingsCache.get( musicPlayOrderKey );
			if(tmp != null) out = Boolean.valueOf(tmp).booleanValue();
		}
		return out;
	}

	public static void setMusicPlayOrder(boolean aVal){
		loadSettings(); if(settingsCache == null) return;
		settingsCache.put(musicPlayOrderKey,String.valueOf(aVal));
	}
	
	// ---------------------
	
	
	public static boolean getHideControls(){
		boolean out = false;
		loadSettings();
		if(settingsCache != null){
			String tmp = (String) settingsCache.get( hideControlsKey );
			if(tmp != null) out = Boolean.valueOf(tmp).booleanValue();
		}
		return out;
	}

	public static void setHideControls(boolean aVal){
		loadSettings(); if(settingsCache == null) return;
		settingsCache.put(hideControlsKey,String.valueOf(aVal));
	}
	

	public static int getDefaultVolume(){
		// Default 50; Integer.valueOf has no catch here, so stored text that is not an integer
		// throws NumberFormatException.
		int out = 50;
		loadSettings();
		if(settingsCache != null){
			String tmp = (String) settingsCache.get( defaultVolumeKey );
			if(tmp != null) out = Integer.valueOf(tmp).intValue();
		}
		return out;
	}

	public static void setDefaultVolume(int aVal){
		loadSettings(); if(settingsCache == null) return;
		settingsCache.put(defaultVolumeKey,String.valueOf(aVal));
	}

	// ------------------------------
	
	public static void addMusicFile(File aMusicFile){ 
            loadSettings(); 
            if(settingsCache != null && aMusicFile != null){
                // Appends to the cached list in place, or to a new one when none is stored; null
                // files are ignored.
                List musicFiles = (List) settingsCache.get(musicFilesKey);
                if( musicFiles == null ) musicFiles = new ArrayList();
                musicFiles.add(aMusicFile);
                settingsCache.put(musicFilesKey, musicFiles);
            }
	}

	public static boolean removeMusicFile(int anIndex){ 
            loadSettings(); 
            if(settingsCache != null){
                List musicFiles = (List) settingsCache.get(musicFilesKey);
                // Uses List.remove(int), so anIndex must be in range or IndexOutOfBoundsException
                // is thrown, and later entries shift down one place. A valid index returns true
                // whenever the removed entry is non-null, which addMusicFile and loadSettings
                // ensure.
                if( musicFiles.remove(anIndex) != null ) {
                    settingsCache.put(musicFilesKey, musicFiles);
                    return true;
                }
            }
            return false;
	}
	
	public static List getMusicFiles(){
            loadSettings(); 
            List musicFiles = null;
            if(settingsCache != null){
                // Returns the cached list itself, so a caller's changes alter the settings; an
                // absent key gives a new empty list that is not stored.
                musicFiles = (List) settingsCache.get(musicFilesKey);
            }
        if( musicFiles == null ) musicFiles = new ArrayList();
            return musicFiles;
	}
	
	
	
	// Last Music Dir stuff
	
	public static File getLastMusicDir(){
		// Null when no folder was ever stored, so callers must handle a missing last folder.
		File out = null;
		loadSettings(); 
		if(settingsCache != null){
			String tmp = (String) settingsCache.get( lastMusicDirKey );
			if( tmp != null){
				out = new File(tmp);
			}
		}
		return out;
	}

	public static void setLastMusicDir(File aMusicFile){ 
		loadSettings();  
		if(settingsCache != null && aMusicFile != null){
			settingsCache.put(lastMusicDirKey,aMusicFile.getAbsolutePath());
		} 
	}

	// -------------

	public static void setNoNewAlbumReminder(boolean aVal){
		loadSettings(); if(settingsCache == null) return;
		settingsCache.put( setNoNewAlbumReminderKey, String.valueOf(aVal));
	}

	public static boolean getNoNewAlbumReminder(){
		loadSettings();
    	if(settingsCache == null) return defaultFlagFalseC;
    	
    	// Absent reads as false; only "true" in any case gives true.
    	String out = (String) settingsCache.get( setNoNewAlbumReminderKey );
    	if(out == null) return flagFalseA;
    	if ( out.equalsIgnoreCase( "true" ) ) return true;
    	return false;
	}
	
	// --------------
	
	public
	static void
	addDefaultGroupName( String aGroupName ){
        loadSettings(); 
        if(settingsCache != null){
        	// Builds a new array with the name appended, e.g. [A, B] plus C gives [A, B, C];
        	// duplicate names are kept, and the stored array is replaced rather than changed.
        	List names = new ArrayList();
        	String a[] = getDefaultGroupNames();
            for( int i = 0; i < a.length; i++){
            	names.add( a[i] );
            }
        	names.add( aGroupName);
            
            Object giggle[] = names.toArray();
            String groupNames[] = new String[ giggle.length ];
            for( int i = giggle.length-1; i>= 0; i--){
            	groupNames[i] = (String) giggle[i];
            }            
            settingsCache.put( defaultGroupNamesKey, groupNames );
        }		
	}

	public
	static void
	removeDefaultGroupName( String aGroupName ){
        loadSettings(); 
        if(settingsCache != null){
        	List names = new ArrayList();
        	String a[] = getDefaultGroupNames();
            for( int i = 0; i < a.length; i++){
            	names.add( a[i] );
            }
        	// List.remove(Object) drops only the first equal name, e.g. [A, B, A] minus A gives
        	// [B, A]; a name not present still stores a fresh copy of the same names.
        	names.remove( aGroupName );
            Object giggle[] = names.toArray();
            String groupNames[] = new String[ giggle.length ];
            for( int i = giggle.length-1; i>= 0; i--){
            	groupNames[i] = (String) giggle[i];
            }            
            settingsCache.put( defaultGroupNamesKey, groupNames );
        }		
	}

	
	public
	static
	String[]
	getDefaultGroupNames(){
        loadSettings(); 
        String groupNames[] = null;
        if(settingsCache != null){
            // Returns the stored array itself, not a copy, so writing into it changes the
            // settings; an absent key gives a new zero-length array.
            groupNames = (String[]) settingsCache.get( defaultGroupNamesKey );
        }

        if( groupNames == null ){
        	groupNames = new String[0];
        }
        return groupNames;
	}

	public
	static
	void
	setDefaultGroupNames( String gNames[] ){
	    	loadSettings();
	    	if(settingsCache != null){
	    		// Stores the caller's array as given; a null array makes Hashtable.put throw
	    		// NullPointerException.
	    		settingsCache.put( defaultGroupNamesKey, gNames );
	    	}
	}
	
	// --------------
	
	public static boolean getOnlyShowLocalProjects(){
		boolean out = false;
		loadSettings();
		if(settingsCache != null){
			String tmp = (String) settingsCache.get( onlyShowLocalProjectsKey );
			// Absent reads as false, so remote projects are listed unless turned off.
			if(tmp != null){
				out = Boolean.valueOf(tmp).booleanValue();
			}
		}
		return out;
	}

	public static void setOnlyShowLocalProjects(boolean anEnable){
		loadSettings();
		if(settingsCache != null){
			settingsCache.put( onlyShowLocalProjectsKey, String.valueOf(anEnable));
		}
	}

// --------------
	public static boolean getHasUserRunForcedHotFix(){
		loadSettings();
		if(settingsCache == null) return flagFalseB;
		
		String out = (String) settingsCache.get( hasUserRunForcedHotFix );
		if(out == null) return flagFalseB;
		
		// Absent reads as false; only "true" in any case counts.
		return (new Boolean(out)).booleanValue();
	}	

    public static void setHasUserRunForcedHotFix(boolean aFlagValue){
    	loadSettings(); 
    	if(settingsCache == null) return; 
    	settingsCache.remove( hasUserRunForcedHotFix );
    	settingsCache.put( hasUserRunForcedHotFix, String.valueOf(aFlagValue));
    }    

	public static boolean getWasUserCreatedWithNewRegistrationProcess(){
		loadSettings();
		if(settingsCache == null) return flagFalseB;
		
		String out = (String) settingsCache.get( wasUserCreatedWithNewRegistrationProcess );
		if(out == null) return flagFalseB;
		
		return (new Boolean(out)).booleanValue();
	}	

    public static void setWasUserCreatedWithNewRegistrationProcess(boolean aFlagValue){
    	loadSettings(); 
    	if(settingsCache == null) return; 
    	settingsCache.remove( wasUserCreatedWithNewRegistrationProcess );
    	settingsCache.put( wasUserCreatedWithNewRegistrationProcess, String.valueOf(aFlagValue));
    }    

// ---------- TEMPLATE DESIGNER GUIDES --------------------------------------

    public static void setRuler(boolean aValue){
    	loadSettings();
    	if(settingsCache == null) return;
    	// Stored upper-cased as "TRUE" or "FALSE", matching the getter's case-insensitive test.
    	settingsCache.put(rulerKey,new StringBuffer(String.valueOf(aValue)).toString().toUpperCase());
    }

    public static boolean getRuler() {
    	loadSettings();
    	if(settingsCache == null) return true;
    	
    	String str = (String) settingsCache.get( rulerKey );
    	// A null table gives true, but an absent key gives false because of the null test, so a
    	// file without this key reads as off; the other guide getters below follow the same rule.
    	return str != null && str.equalsIgnoreCase( "TRUE" );
    }

    public static void setLayerGuides(boolean aValue){
    	loadSettings();
    	if(settingsCache == null) return;
    	settingsCache.put(layerGuidesKey,new StringBuffer(String.valueOf(aValue)).toString().toUpperCase());
    }

    public static boolean getLayerGuides() {
    	loadSettings();
    	if(settingsCache == null) return true;
    	
    	String str = (String) settingsCache.get( layerGuidesKey );
    	return str != null && str.equalsIgnoreCase( "TRUE" );
    }

    public static void setCustomGuides(boolean aValue){
    	loadSettings();
    	if(settingsCache == null) return;
    	settingsCache.put(customGuidesKey,new StringBuffer(String.valueOf(aValue)).toString().toUpperCase());
    }

    public static boolean getCustomGuides() {
    	loadSettings();
    	if(settingsCache == null) return true;
    	
    	String str = (String) settingsCache.get( customGuidesKey );
    	return str != null && str.equalsIgnoreCase( "TRUE" );
    }

    public static void setSnapToGrid(boolean aValue){
    	loadSettings();
    	if(settingsCache == null) return;
    	settingsCache.put(snapToGridKey,new StringBuffer(String.valueOf(aValue)).toString().toUpperCase());
    }

    public static boolean getSnapToGrid() {
    	loadSettings();
    	if(settingsCache == null) return true;
    	
    	String str = (String) settingsCache.get( snapToGridKey );
    	return str != null && str.equalsIgnoreCase( "TRUE" );
    }

    public static void setSnapToGridDefaultValue(int aValue){
    	loadSettings();
    	// Stored as decimal text; the value persists only on the next saveSettings.
    	settingsCache.put(snapToGridDefaultValueKey,String.valueOf(aValue));
    }

    public static int getSnapToGridDefaultValue() {
    	loadSettings();
    	if(settingsCache == null) return 10;
    	int out = 10;
    	try{
    		String str = (String) settingsCache.get( snapToGridDefaultValueKey );
    		// 10 when the key is absent, empty or not an integer; e.g. stored "25" returns 25.
    		if(str == null || "".equals(str)) return out;
    		out = Integer.parseInt( str );
    	} catch(NumberFormatException anE){
    		out = 10;
    	}
    	return out;
    }

    public static void setDefaultGuides(boolean aValue){
    	loadSettings();
    	if(settingsCache == null) return;
    	settingsCache.put(defaultGuidesKey,new StringBuffer(String.valueOf(aValue)).toString().toUpperCase());
    }

    public static boolean getDefaultGuides() {
    	loadSettings();
    	if(settingsCache == null) return false;
    	
    	String str = (String) settingsCache.get( defaultGuidesKey );
    	return str != null && str.equalsIgnoreCase( "TRUE" );
    }

    public static void setInchesSelected(boolean aValue){
    	loadSettings();
    	if(settingsCache == null) return;
    	settingsCache.put(inchesSelectedKey,new StringBuffer(String.valueOf(aValue)).toString().toUpperCase());
    }

    public static boolean getInchesSelected() {
    	loadSettings();
    	if(settingsCache == null) return true;
    	
    	String str = (String) settingsCache.get( inchesSelectedKey );
    	return str != null && str.equalsIgnoreCase( "TRUE" );
    }

    public static void setValue(double aValue){
    	loadSettings();
    	// Stored under the shared "Value" element name as double text, e.g. 0.5 becomes "0.5".
    	settingsCache.put(valueSettingKey,String.valueOf(aValue));
    }

    public static double getValue() {
    	loadSettings();
    	if(settingsCache == null) return 0.0;
    	double out = 0.0;
    	try{
    		String str = (String) settingsCache.get( valueSettingKey );
    		// 0.0 when absent, empty or not a number.
    		if(str == null || "".equals(str)) return out;
    		out = Double.parseDouble( str );
    	} catch(NumberFormatException anE){
    		out = 0.0;
    	}
    	return out;
    }

    public static void setAlignmentVerificationValueTurnedOn(boolean aValue){
    	loadSettings();
    	if(settingsCache == null) return;
    	settingsCache.put(alignmentVerificationKey,new StringBuffer(String.valueOf(aValue)).toString().toUpperCase());
    }

    public static boolean getAlignmentVerificationValueTurnedOn() {
    	loadSettings();
    	if(settingsCache == null) return true;
    	
    	String str = (String) settingsCache.get( alignmentVerificationKey );
    	return str != null && str.equalsIgnoreCase( "TRUE" );
    }

    public static void setDefaultDpi(int aValue){
    	loadSettings();
    	settingsCache.put(defaultDpiKey,String.valueOf(aValue));
    }

    public static int getDefaultDpi() {
    	loadSettings();
    	if(settingsCache == null) return 250;
    	int out = 250;
    	try{
    		String str = (String) settingsCache.get( defaultDpiKey );
    		// 250 when absent, empty or not an integer; e.g. stored "300" returns 300.
    		if(str == null || "".equals(str)) return out;
    		out = Integer.parseInt( str );
    	} catch(NumberFormatException anE){
    		out = 250;
    	}
    	return out;
    }
    
// ---------------------------
    
    public static String getSortOptionCurrentlySelected(){
	 	loadSettings();
		if(settingsCache == null) return sortImagesAlphaNumeric;
		String out = (String) settingsCache.get( sortOptionCurrentlySelectedKey );
		// Absent and empty text both fall back to sortImagesAlphaNumeric; any other text is
		// returned without checking it against the two known values.
		if(out == null) return sortImagesAlphaNumeric;
		if (out.equals( "")) return sortImagesAlphaNumeric;
		else return out;	
    	}

/** sets the current sort option in the settings cache **/
public static void setSortOptionCurrentlySelected(String aSortOption){
	loadSettings();
	if(settingsCache == null) return;
	// A null option makes Hashtable.put throw NullPointerException.
	settingsCache.put( sortOptionCurrentlySelectedKey, aSortOption);
}

/** writes the System Preferences so they are persisted across sessions **/
public static void saveSettings(){
    				
    try {
        // The document is built first, which calls every getter, before the preferences file is
        // opened.
        Document document = buildSettingsDocument();
		
    	// May be null when the file could not be created; FileOutputStream then throws
    	// NullPointerException, which the catch below only prints.
    	File systemPrefs = getSystemPreferencesFile();
    	// The cast needs the parser's DOM to be an Apache Crimson XmlDocument, which supplies
    	// write; any other implementation throws ClassCastException here, before FileOutputStream
    	// truncates the file, so the old file stays intact.
    	XmlDocument xmlDoc = (XmlDocument)document;
    	OutputStream out = new FileOutputStream(systemPrefs);
    	try {
    		xmlDoc.write(out);
    		out.flush();
    	} finally {
    		// Closed in finally so the file handle is released even when write fails.
    		out.close();
    	}
    	
        
    } catch (Exception anE) {
        // Failures are printed, not rethrown, so callers cannot tell whether the save took place.
        anE.printStackTrace();
    }
}

/**
 * Every value comes through its getter, so absent keys are written with their defaults, and
 * getLowResSize may first store a screen-based size in the table. The getters trigger loadSettings
 * when the table is not loaded yet.
 */
public static Document buildSettingsDocument() throws ParserConfigurationException {
    DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
    Document document = builder.newDocument();
    Element root = document.createElement(xmlRootTag);
	root.appendChild(XmlUtils.createTextElement(document, lightTableImageNamesKey,String.valueOf(getLightTableImageNames())));
	root.appendChild(XmlUtils.createTextElement(document, lightTableToolTipNameKey,String.valueOf(getLightTableToolTipName())));
	root.appendChild(XmlUtils.createTextElement(document,lowResResolutionKey, String.valueOf(getLowResResolution())));
	root.appendChild(XmlUtils.createTextElement(document,lowResSizeKey, String.valueOf(getLowResSize())));
	root.appendChild(XmlUtils.createTextElement(document,thumbResolutionKey, String.valueOf(getThumbResolution())));
	root.appendChild(XmlUtils.createTextElement(document,thumbSizeKey, String.valueOf(getThumbSize())));
	root.appendChild(XmlUtils.createTextElement(document,slideShowFitImageKey,String.valueOf(getSlideShowFitImage())));
	root.appendChild(XmlUtils.createTextElement(document,slideShowTimeKey, String.valueOf(getSlideShowTime())));
	root.appendChild(XmlUtils.createTextElement(document,slideShowCropImageKey, String.valueOf(getSlideShowCropImage())));
	root.appendChild(XmlUtils.createTextElement(document,compareCropImageKey, String.valueOf(getCompareCropImage())));
	root.appendChild(XmlUtils.createTextElement(document,addImagesLastDirKey, String.valueOf(getAddImagesLastDir())));
	root.appendChild(XmlUtils.createTextElement(document,savePsdLastDirKey, String.valueOf(getSavePsdLastDir())));
    root.appendChild(XmlUtils.createTextElement(document,orderFileDirKey, String.valueOf(getOrderFileDir())));
    root.appendChild(XmlUtils.createTextElement(document,accountNumberKey, String.valueOf(getAccountNumber())));
	root.appendChild(XmlUtils.createTextElement(document,emailAddressKey, String.valueOf(getEmailAddress())));
	root.appendChild(XmlUtils.createTextElement(document,phoneNumberKey, String.valueOf(getPhoneNumber())));
	root.appendChild(XmlUtils.createTextElement(document,studioContactNameKey, String.valueOf(getStudioContactName())));
    root.appendChild(XmlUtils.createTextElement(document,studioNameKey, String.valueOf(getStudioName())));
    // String-valued getters pass their text directly; the other settings go through
    // String.valueOf.
    root.appendChild(XmlUtils.createTextElement(document,slideShowFadeKey,getSlideShowFade()));
    root.appendChild(XmlUtils.createTextElement(document,fastScalingKey, String.valueOf(getFastScaling())));
    root.appendChild(XmlUtils.createTextElement(document,editOrderImageListKey, String.valueOf(getEditOrderImageList())));
    root.appendChild(XmlUtils.createTextElement(document,showNoRotateWarningKey, String.valueOf(getShowNoRotateWarning())));
    root.appendChild(XmlUtils.createTextElement(document,externalEditorPathKey,getExternalEditorPath()));
    root.appendChild(XmlUtils.createTextElement(document,defaultCropsetAspectRatioKey, String.valueOf(getDefaultCropsetAspectRatio())));
    root.appendChild(XmlUtils.createTextElement(document,lastSelectedLabKey,getLastSelectedLab()));
    root.appendChild(XmlUtils.createTextElement(document,showBwOrderingWarningKey, String.valueOf(getShowBwOrderingWarning())));
    root.appendChild(XmlUtils.createTextElement(document,workingWithLowResKey, String.valueOf(getWorkingWithLowRes())));
    root.appendChild(XmlUtils.createTextElement(document,showTemplateDesignerToolsKey, String.valueOf(getShowTemplateDesignerTools())));
    root.appendChild(XmlUtils.createTextElement(document,outputToPhotoOneKey, String.valueOf(getOutputToPhotoOne())));
    root.appendChild(XmlUtils.createTextElement(document,lastTemplateDirKey,getLastTemplateDir()));
    root.appendChild(XmlUtils.createTextElement(document,enableServerKey, String.valueOf(isServerEnabled())));
    root.appendChild(XmlUtils.createTextElement(document,defaultAutoCropMaskKey, String.valueOf(getDefaultAutoCropMask())));
    root.appendChild(XmlUtils.createTextElement(document, preferOrderedCropMaskKey, String.valueOf(getPreferOrderedCropMask())));
    root.appendChild(XmlUtils.createTextElement(document, preferAlbumCropMaskKey, String.valueOf(getPreferAlbumCropMask())));
    root.appendChild(XmlUtils.createTextElement(document, infoAboveAlbumPagesKey, String.valueOf(getInfoAboveAlbumPages())));
    root.appendChild(XmlUtils.createTextElement(document, importSpeedKey, String.valueOf(getImportSpeed())));
    root.appendChild(XmlUtils.createTextElement(document, sortByOrderKey, String.valueOf(getSortByOrder())));
    root.appendChild(XmlUtils.createTextElement(document, sortByTypeKey, String.valueOf(getSortByType())));
    root.appendChild(XmlUtils.createTextElement(document, rotateOnImportKey, String.valueOf(getRotateOnImport())));
    root.appendChild(XmlUtils.createTextElement(document, showImportCompleteMessageKey, String.valueOf(getShowImportCompleteMessage())));
    root.appendChild(XmlUtils.createTextElement(document, enableSnapToGridKey, String.valueOf(getEnableSnapToGrid())));
    root.appendChild(XmlUtils.createTextElement(document, checkResKey, String.valueOf(getCheckRes())));
    root.appendChild(XmlUtils.createTextElement(document, compareImagesBackgroundColorKey, String.valueOf(getCompareImagesBackgroundColor())));
    root.appendChild(XmlUtils.createTextElement(document, useOldStyleCropSettingsKey, String.valueOf(getUseOldStyleCropSettings())));
    
    root.appendChild(XmlUtils.createTextElement(document, rulerKey, String.valueOf(getRuler())));
    root.appendChild(XmlUtils.createTextElement(document, layerGuidesKey, String.valueOf(getLayerGuides())));
    root.appendChild(XmlUtils.createTextElement(document, customGuidesKey, String.valueOf(getCustomGuides())));
    root.appendChild(XmlUtils.createTextElement(document, snapToGridKey, String.valueOf(getSnapToGrid())));
    root.appendChild(XmlUtils.createTextElement(document, defaultGuidesKey, String.valueOf(getDefaultGuides())));
    root.appendChild(XmlUtils.createTextElement(document, inchesSelectedKey, String.valueOf(getInchesSelected())));
    root.appendChild(XmlUtils.createTextElement(document, alignmentVerificationKey, String.valueOf(getAlignmentVerificationValueTurnedOn())));
    root.appendChild(XmlUtils.createTextElement(document, valueSettingKey, String.valueOf(getValue())));
    root.appendChild(XmlUtils.createTextElement(document, snapToGridDefaultValueKey, String.valueOf(getSnapToGridDefaultValue())));
    root.appendChild(XmlUtils.createTextElement(document, defaultDpiKey, String.valueOf(getDefaultDpi())));

    
    root.appendChild(XmlUtils.createTextElement(document,showShadowWarningKey, String.valueOf(getShowShadowWarning())));
    root.appendChild(XmlUtils.createTextElement(document,showCustomGuideLinesKey, String.valueOf(getShowCustomGuideLines())));
    root.appendChild(XmlUtils.createTextElement(document,showLayerGuideLinesKey, String.valueOf(getShowLayerGuideLines())));
    root.appendChild(XmlUtils.createTextElement(document,showRulerKey, String.valueOf(getShowRuler())));
    
    root.appendChild(XmlUtils.createTextElement(document,systemThemeKey, String.valueOf(getSystemTheme())));
    root.appendChild(XmlUtils.createTextElement(document,lastMusicDirKey,getLastMusicDir()));
    root.appendChild(XmlUtils.createTextElement(document,musicPlayOrderKey,String.valueOf(getMusicPlayOrder())));
    root.appendChild(XmlUtils.createTextElement(document,defaultVolumeKey,String.valueOf(getDefaultVolume())));
    root.appendChild(XmlUtils.createTextElement(document,hideControlsKey,String.valueOf(getHideControls())));
    root.appendChild(XmlUtils.createTextElement(document,showPricingKey,String.valueOf(getShowPricing())));
    root.appendChild(XmlUtils.createTextElement(document,setNoNewAlbumReminderKey, String.valueOf(getNoNewAlbumReminder())));
    root.appendChild(XmlUtils.createTextElement(document,sortOptionCurrentlySelectedKey,getSortOptionCurrentlySelected()));
    root.appendChild(XmlUtils.createTextElement(document, showNewLabProductOrderMessageKey, String.valueOf(getShowNewLabProductOrderMessage())));
    root.appendChild(XmlUtils.createTextElement(document, showNewLabProductSaveMessageKey, String.valueOf(getShowNewLabProductSaveMessage())));
    root.appendChild(XmlUtils.createTextElement(document, showClientOnlyWarningMessageKey, String.valueOf(getShowClientOnlyWarningMessage())));
    root.appendChild(XmlUtils.createTextElement(document, showClientOnlyInvertMessageKey, String.valueOf(getShowClientOnlyInvertMessage())));
    root.appendChild(XmlUtils.createTextElement(document, showDigitalProductsTabKey, String.valueOf(getShowDigitalProductsTab())));
    root.appendChild(XmlUtils.createTextElement(document,setNoNewAlbumReminderKey, String.valueOf(getNoNewAlbumReminder())));
    root.appendChild(XmlUtils.createTextElement(document, lightTableBackgroundColorKey, String.valueOf(getLightTableBackgroundColor())));
    root.appendChild(XmlUtils.createTextElement(document, lightTableTextColorKey, String.valueOf(getLightTableTextColor())));
    root.appendChild(XmlUtils.createTextElement(document, showLightTableThumbShadowKey, String.valueOf(getShowLightTableThumbShadow())));
    root.appendChild(XmlUtils.createTextElement(document, compareImagesShowToolsKey, String.valueOf(getCompareImagesShowToolsToStart())));
    root.appendChild(XmlUtils.createTextElement(document, showCompositeGeneratorInaccurateMessageKey, String.valueOf(getShowCompositeGeneratorInaccurateMessage())));
    root.appendChild(XmlUtils.createTextElement(document, onlyShowLocalProjectsKey, String.valueOf(getOnlyShowLocalProjects())));
    root.appendChild(XmlUtils.createTextElement(document,proxyServerAddressKey,getProxyAddress()));
    root.appendChild(XmlUtils.createTextElement(document,proxyServerPortKey,getProxyPort()));
    root.appendChild(XmlUtils.createTextElement(document,proxyServerUserKey,getProxyUser()));
    root.appendChild(XmlUtils.createTextElement(document,proxyServerPassKey,getProxyPass()));
    root.appendChild(XmlUtils.createTextElement(document, hasUserRunForcedHotFix, String.valueOf(getHasUserRunForcedHotFix())));
    root.appendChild(XmlUtils.createTextElement(document, wasUserCreatedWithNewRegistrationProcess, String.valueOf(getWasUserCreatedWithNewRegistrationProcess())));
    	
        // An empty remote-hosts element is still written when there are no hosts, and loadSettings
        // then reads an empty list.
        Element remoteHostsEl = document.createElement( remoteHostsKey );
        List hosts = getRemoteHosts();
        for (int i = 0; i < hosts.size(); i++) {
            // The cast requires each entry to be a VolumePathEntry, which loadSettings and
            // addRemoteHost supply.
            VolumePathEntry entry = (VolumePathEntry) hosts.get(i);
            Element hostEl = document.createElement( hostTagName );
            hostEl.appendChild(XmlUtils.createTextElement(document,hostNameTagName, entry.getName()));
            hostEl.appendChild( XmlUtils.createTextElement( document, hostFolderTagName, entry.getFile() ) );
            remoteHostsEl.appendChild( hostEl );
        }
        root.appendChild( remoteHostsEl );        
        
        // Each file gets both its name and its absolute path; loadSettings rebuilds the File from
        // the path alone.
        Element musicFilesEl = document.createElement( musicFilesKey );
        List musicFiles = getMusicFiles();
        for (int i = 0; i < musicFiles.size(); i++) {
        	File file = (File) musicFiles.get(i);
            Element fileEl = document.createElement( fileTagName );
            fileEl.appendChild(XmlUtils.createTextElement(document,fileNameTagName, file.getName()));
            fileEl.appendChild( XmlUtils.createTextElement( document, filePathTagName, file.getAbsolutePath() ) );
            musicFilesEl.appendChild( fileEl );
        }
        root.appendChild( musicFilesEl );
        
        // Names are written in array order, one group element each, so loadSettings restores the
        // same order.
        Element groupNamesEl = document.createElement( defaultGroupNamesKey );
        String groupNames[] = getDefaultGroupNames();
        	String selectedGroup = "";
            for( int i = 0; i < groupNames.length; i++){
            	selectedGroup = groupNames[i];
    	        groupNamesEl.appendChild( XmlUtils.createTextElement( document, groupTagName, selectedGroup ) );
            }
            root.appendChild(groupNamesEl);
            
            
        // The root is attached last, after all its children, and is the document's only top-level
        // node, matching loadSettings, which reads the first child.
        document.appendChild(root);
        return document;
    }
}
