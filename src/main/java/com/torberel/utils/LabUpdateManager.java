/*
 * Finds which program, lab, album, template and mask files have newer versions on the server and
 * downloads and installs them. fetchUpdateList downloads the main update log, and parseUpdateLog
 * keeps each update-file element for this OS that needsUpdate accepts, then adds lab and album
 * logs and builds the description, urgency and size texts that startWebUpdateDialog shows.
 * Choosing Update runs downloadAndInstall, which saves each file as ".tmp", routes it to an
 * install path, then relaunches through launchCleanupAndExit. A ".log" file beside each installed
 * item holds its versions: saveVersionLog appends to it and needsUpdate reads it. The proceed
 * flag, cleared on cancel, gates installation and messages.
 */
package com.torberel.utils;

import com.torberel.client.ImageMain;
import com.torberel.client.FeatureFlags;
import com.torberel.core.ui.common.ProgressView;
import com.torberel.update.Updater;
import com.torberel.utils.maskfilesUpdate.MaskFilePaths;
import com.torberel.utils.maskfilesUpdate.MaskFileUpdater;
import com.torberel.utils.templatesUpdate.TemplatePaths;
import com.torberel.utils.templatesUpdate.TemplateUpdater;
import com.torberel.utils.templatesUpdate.TemplateXmlWriter;
import info.clearthought.layout.TableLayout;

import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class LabUpdateManager
{
	// remote utility file names
	public static final File torberelJarFile	= new File("torberel.jar");
	public static final File updateFile			= new File("UPDATE_FILE");
	/**
	 * Name of the file, inside the current lab directory, that receives the main server update
	 * log; its parent directory also holds the temporary remote log and description downloads.
	 */
	private static final String updateLogName	= "UPDATE_LOG";
	public InputStream inputStream				= null;
	public OutputStream outputStream			= null;
	private File updateLogFile					= null;
	/**
	 * Appended to every downloaded file name, so a download lands beside the real file and
	 * replaces it only after it has arrived.
	 */
	private static final String tempSuffix		= ".tmp";
	/**
	 * Running sum in bytes of the Content-Length of every selected update, added to by
	 * addDownloadSize. Nothing here resets it, so each parse on the same instance keeps adding to
	 * the earlier total.
	 */
	private int totalDownloadSize				= 0;
	/**
	 * Set only by checkForUpdates; when true, startWebUpdateDialog shows its dialog at once
	 * instead of waiting for the main window to gain focus.
	 */
	private boolean checkingForUpdates			= false;
	private ImageMain mainWindow				= null;
	/**
	 * Cleared by the Cancel button and by closing the connecting dialog. Worker threads read it
	 * before installing and before showing results, so a cancel stops installation but does not
	 * stop downloads already under way.
	 */
	public  boolean proceed						= true;

	/**
	 *  Arguments for the cleanup helper: clean up and restart, or only restart.
	 */
	private static final String ARG_CLEANUP_RESTART = "cleanup_and_restart";
	/**
	 * Chosen by launchCleanupAndExit; the cleanup argument is used only when cleanup is requested
	 * and the platform is not macOS.
	 */
	private static final String ARG_RESTART_ONLY    = "restart_only";
	
	// XML Parsing constants.
	public static final String TAG_UPDATE_FILE	 = "update-file";
	/**
	 * Child elements read from each update-file element of every update log.
	 */
	private static final String TAG_FILE_NAME	 = "file-name";
	private static final String TAG_FILE_LOCATION= "file-location";
	private static final String TAG_DOWNLOAD_PATH= "download-path";
	public static final String TAG_VERSION		 = "version";
	private static final String TAG_OS			 = "os";
	private static final String TAG_DESCRIPTION	 = "description";
	private static final String TAG_URGENCY		 = "urgency";
	
	/**
	 * Compared case-insensitively with the os child of an entry; an entry whose os is "all"
	 * matches either platform.
	 */
	private static final String OS_MACINTOSH 	 =  "macintosh";
	private static final String OS_WINDOWS		 =  "windows";
	private static final String OS_ALL			 =  "all";
	/**
	 * Only the urgent value changes the dialog heading; any other urgency text gives the normal
	 * heading.
	 */
	private static final String URGENCY_URGENT	 =  "urgent";
	private static final String URGENCY_NOT_URGENT=  "not-urgent";
    private static final String TAG_UNZIP		 =  "unzip";
    private static final String TAG_LAB_ID		 =	"lab-id";	

	/**
	 * Filled by parseUpdateLog and its helpers and read by startWebUpdateDialog. descriptionText
	 * is HTML that begins with "<html>" and grows as downloaded descriptions are appended.
	 */
	private String urgencyText					= null;
	private String descriptionText				= null;
	private String downloadSizeText				= null;
	
	// number of retries after the first download attempt
	private static final int MAX_ATTEMPTS = 2;

	/**
	 * Replaced by each showConnectingDialog call. The check flow disposes it and sets it to null;
	 * the download flow adds a progress bar and a Cancel button to it.
	 */
	public JDialog connectingDialog = null;
	/**
	 * True only while downloadAndInstallFirstRun's worker runs; while set, parseUpdateLog does not
	 * add album updates in offline mode.
	 */
	private boolean firstRunUpdate	= false;
	
	/**
	 * mainWindow may be null for parseUpdateLog, which checks it, but checkForUpdates,
	 * downloadUpdateLog and fetchAlbumLog use it without a check.
	 */
	public LabUpdateManager(ImageMain mainWindow)
	{
		this.mainWindow = mainWindow;
	}

	/**
	 * Runs on a minimum-priority background thread. Pending album updates are installed first,
	 * then the update list is fetched. If updates exist, templates and masks are seeded only when
	 * no local index and no numbered folders exist, and the update dialog opens. Otherwise
	 * templates and masks are synchronised with the server index.
	 */
	public static void startUpdate(final ImageMain mainWindow){
		
		Thread thread = new Thread(new Runnable(){

			public void run()
			{
					LabUpdateManager labUpdate = new LabUpdateManager(mainWindow);	
					// Installs pending album updates straight away, with no dialog, before the
					// main log is examined.
					labUpdate.processPendingLog();
					
					ArrayList al = null;
					try
					{
						// Failures are only logged; al stays null, so control takes the template
						// and mask synchronisation branch below.
						al = labUpdate.fetchUpdateList(); 
					}
					catch(Exception e)
					{
						System.err.println("COULD NOT RUN UPDATE " + e);
					}
					if(al != null ){
						
						// check the templates
						TemplateUpdater templateUpdater = new TemplateUpdater( mainWindow );
						// Seeding happens only on a first install: no local index file and no
						// numeric subdirectories in the local template folder.
						if(!templateUpdater.fileExists( TemplatePaths.getLocalFilePath() ) && templateUpdater.countNumericDirs(TemplatePaths.localDir)==0 ){
							
							// if there is a priority file.
							Hashtable changedTemplates = templateUpdater.findChangedTemplates( TemplatePaths.getServerFilePath(), TemplatePaths.getPriorityFilePath(), 1 );
							int updateSize = changedTemplates.size();
							if(changedTemplates != null && updateSize>0 ){
								templateUpdater.updateTemplates( changedTemplates );
							}
						}
						
						//check the masks
						MaskFileUpdater maskfileUpdater = new MaskFileUpdater(mainWindow);
						if(!maskfileUpdater.fileExists(MaskFilePaths.getLocalFilePath()) && maskfileUpdater.countNumericDirs(MaskFilePaths.localDir)==0){
							Hashtable changedMasks = maskfileUpdater.findChanged( MaskFilePaths.getServerFilePath(), MaskFilePaths.getPriorityFilePath(), 1 );
							int updateMaskSize = changedMasks.size();
							if(changedMasks != null && updateMaskSize>0){
								maskfileUpdater.removeStaleEntries( changedMasks );							
							}
						}
						
						// Called last, because the template and mask work above runs synchronously
						// on this same thread.
						labUpdate.startWebUpdateDialog(al);
					}else{
						TemplateUpdater templateUpdater = new TemplateUpdater( mainWindow );
						// With a local index present, the comparison base is chosen by count. For
						// example, 12 templates in the local index and 12 in the priority file
						// compare the server list against the priority file in mode 2. Any other
						// pair of counts compares against the local index in mode 0.
						if(templateUpdater.fileExists( TemplatePaths.getLocalFilePath()) ){							
							Hashtable changedTemplates;
							if(templateUpdater.countTemplates( TemplatePaths.getLocalFilePath(),0) == templateUpdater.countTemplates( TemplatePaths.getPriorityFilePath(), 1	)){
								changedTemplates = templateUpdater.findChangedTemplates( TemplatePaths.getServerFilePath(), TemplatePaths.getPriorityFilePath(), 2 );
							}else{
								changedTemplates = templateUpdater.findChangedTemplates( TemplatePaths.getServerFilePath(), TemplatePaths.getLocalFilePath(), 0 );
							}
							int updateSize = changedTemplates.size();
							if(changedTemplates != null && updateSize>0 ){
								templateUpdater.updateTemplates( changedTemplates );
							}							
						}
						
						// Without a local index, an empty folder means the whole server list is
						// compared against the absent local path. If numbered folders already
						// exist, an index is instead written from them by TemplateXmlWriter.
						if( !(templateUpdater.fileExists( TemplatePaths.getLocalFilePath() ) ) ){	
							if(templateUpdater.countNumericDirs(TemplatePaths.localDir)==0){
								Hashtable changedTemplates = templateUpdater.findChangedTemplates( TemplatePaths.getServerFilePath(), TemplatePaths.getLocalFilePath(), 0 );
								int updateSize = changedTemplates.size();
								if(changedTemplates != null && updateSize>0 ){
									templateUpdater.updateTemplates( changedTemplates );
								}
							}else{
								// Maps the existing subdirectories of the local template folder;
								// the result and the local index path are passed to
								// TemplateXmlWriter.
								Hashtable webTemplates = templateUpdater.listSubdirectories(TemplatePaths.localDir);
								int updateSize = webTemplates.size();
								if(webTemplates != null && updateSize>0){
									TemplateXmlWriter txw = new TemplateXmlWriter(TemplatePaths.getLocalFilePath(), webTemplates );
								}
							}
						}
						
						// Masks follow the same count-based choice as templates, but changes found
						// are passed to removeStaleEntries.
						MaskFileUpdater maskfileUpdater = new MaskFileUpdater(mainWindow);
						if(maskfileUpdater.fileExists(MaskFilePaths.getLocalFilePath())){
							Hashtable changedMasks;
							if(maskfileUpdater.countEntries(MaskFilePaths.getLocalFilePath(), 0 )==maskfileUpdater.countEntries(MaskFilePaths.getPriorityFilePath(), 1)){
								changedMasks = maskfileUpdater.findChanged( MaskFilePaths.getServerFilePath(), MaskFilePaths.getPriorityFilePath(), 2 );
							}else{
								changedMasks = maskfileUpdater.findChanged( MaskFilePaths.getServerFilePath(), MaskFilePaths.getLocalFilePath(), 0 );
							}
							int updateMaskSize = changedMasks.size();
							if(changedMasks != null && updateMaskSize>0){
								maskfileUpdater.removeStaleEntries( changedMasks );							
							}
						}
						// Without a local mask index, numbered folders lead to an index written
						// from them; an empty folder leads to a full comparison with the server
						// list.
						if(!(maskfileUpdater.fileExists(MaskFilePaths.getLocalFilePath()))){
							if(maskfileUpdater.countNumericDirs(MaskFilePaths.localDir)==0){
								Hashtable changedMasks = maskfileUpdater.findChanged( MaskFilePaths.getServerFilePath(), MaskFilePaths.getLocalFilePath(), 0 );
								int updateMaskSize = changedMasks.size();
								if(changedMasks != null && updateMaskSize>0){
									maskfileUpdater.removeStaleEntries( changedMasks );
								}
							}else{
								Hashtable webMasks = maskfileUpdater.listSubdirectories(MaskFilePaths.localDir);
								int updateMaskSize = webMasks.size();
								if(webMasks != null && updateMaskSize>0){
									TemplateXmlWriter txw = new TemplateXmlWriter(MaskFilePaths.getLocalFilePath(), webMasks );
								}
							}
						}
					}
			}
		});
		// Minimum priority keeps this background check from competing with the user interface.
		thread.setPriority( Thread.MIN_PRIORITY );
		thread.start();		
	}

	/**
	 * Checks for updates in the background, asking the user to connect to the Internet if needed.
	 */
	public void checkForUpdates()
	{
		// do download in separate thread.
		new Thread(new Runnable(){
			// Waits until the Internet is reachable, showing a wait cursor during each probe. Then
			// it shows a non-modal "Checking" dialog, fetches the list and reports an error, "no
			// update", or opens the update dialog.
			public void run()
			{
				checkingForUpdates = true;				
				mainWindow.setCursor( new Cursor( Cursor.WAIT_CURSOR ) );
				boolean webCheck = MonthNames.isInternetReachable();
				mainWindow.setCursor( new Cursor( Cursor.DEFAULT_CURSOR ) );
				boolean cancel = false;
				while(!webCheck)
				{
					String message = "<html>Please make sure you are connected to the Internet and <p>then press \"OK\"." +
					"<p><p>If you feel that you have received this message in error please <p>" +
					"check to see if your firewall is blocking the connection, then <p>" +
					"restart the program.";
					String [] buttons = { "Cancel", "OK" };
					int response = JOptionPane.showOptionDialog(mainWindow, message, "Connect to Internet", JOptionPane.OK_OPTION,
							JOptionPane.WARNING_MESSAGE, null, buttons, buttons[1]);
					// Button index 0 is "Cancel" in the buttons array. Closing the prompt returns
					// -1, so it does not cancel; the loop probes again and asks again.
					if(response == 0) {
						cancel = true;
						webCheck = true;
						break;
					}
					mainWindow.setCursor( new Cursor( Cursor.WAIT_CURSOR ) );
					webCheck = MonthNames.isInternetReachable();
					mainWindow.setCursor( new Cursor( Cursor.DEFAULT_CURSOR ) );
				}
				if(cancel) {
					return;
				}
				// Non-modal, so setVisible below does not block this worker thread while the list
				// is fetched.
				showConnectingDialog(false);

				if(connectingDialog != null)
				{
					connectingDialog.getContentPane().add(new JLabel("<html><font size=+1>"+ "  "+"Checking for updates. Please wait..."));
					connectingDialog.setVisible(true);
				}
				ArrayList al = null;
				boolean error = false;
				String exception = "";				
				try
				{
					al = fetchUpdateList();					
				}catch(FileNotFoundException e){
					e.printStackTrace();

				}catch(Exception e){					
					error = true;
					exception = e.toString();
					e.printStackTrace();
				}
				// The dialog is disposed before any message, so it never stays behind the result.
				if(connectingDialog != null){ connectingDialog.dispose(); connectingDialog = null; }
				
				if(error){					
					String message = "<html>PLEASE NOTE: There was an error when checking for updates. Please make sure you are logged " +
					"<p>into this computer as a user who has permissions to modify program files (the computer's " +
					"<p>administrator). If this problem persists, please report the following error to Acme Imaging :"+
					"<p><p>"+exception;
					SwingUtils.showMessageLater(mainWindow, message, "Error Checking For Updates", JOptionPane.WARNING_MESSAGE);
				}else{
				
					if( al == null )
					{
						SwingUtils.showMessageLater(mainWindow, "<html>No update necessary. You have the most current version!", "No update necessary", JOptionPane.INFORMATION_MESSAGE);
					}else{
						// proceed may already be false if the user closed the connecting dialog
						// during the check.
						if(proceed){						
							startWebUpdateDialog(al);
						}					
					}
				}
			}
		}).start();
	}
	
	
	/**
	 * Skipped under Web Start and when there is no current lab directory. updateLogFile is set
	 * first because downloadXmlLog and downloadDescription place their temporary files in its
	 * parent directory.
	 */
	private void processPendingLog(){
		if(SystemPreferences.isWebStart()) {
			return;
		}		

		File labCatalogFile = SystemPreferences.getCurrentLabDir();
		if(labCatalogFile == null) {
			return;
		}
		updateLogFile = new File(labCatalogFile,  updateLogName);
		ArrayList alLabLite = new ArrayList();
		try{
			addRemoteUpdates(alLabLite, "");
			// download and install any pending album updates
			if(alLabLite.size() > 0) {
				// downloadAlbums installs only entries located in the album company directory.
				downloadAlbums(alLabLite);
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * Returns null both when there is no current lab directory and when nothing needs updating.
	 * The downloaded log file is deleted only when a non-empty list is returned.
	 */
	public ArrayList fetchUpdateList() throws Exception
	{			
		// ensure that we have a current lab file to get the log from.
		File labCatalogFile = SystemPreferences.getCurrentLabDir();
		if(labCatalogFile == null) {
			return null;
		}
		updateLogFile = new File(labCatalogFile,  updateLogName);		
		//download the server update log
		downloadUpdateLog();
		ArrayList al = parseUpdateLog();
		if(al!=null && al.size()!=0){			
			FileUtils.deleteFile(updateLogFile);
			return al;
		}
		return null;
	}
	
	

	/**
	 * Builds the update list in order: main-log entries (skipped under Web Start), then in offline
	 * mode the updates for local lab files, otherwise the current lab's log. Album updates follow
	 * in offline mode, and last the size text. An empty list is returned, not null, when the log
	 * is missing or cannot be parsed.
	 */
	public ArrayList parseUpdateLog()
	{
		ArrayList al = new ArrayList();
		if(updateLogFile == null) {
			return al;
		}
		Document doc = null;
		try
		{
			doc = XmlUtils.parseFile( updateLogFile );
		}catch(Exception e){
			System.err.println("There was an error opening up the update xml log " + e);
			return al;
		}
		if(doc == null) {
			return al;
		}
		NodeList nl = doc.getElementsByTagName( TAG_UPDATE_FILE );
		
		// Evaluated once and used to filter entries of both the main log and the lab log.
		String os = (SystemPreferences.isMacOs) ? OS_MACINTOSH : OS_WINDOWS;
		if(!SystemPreferences.isWebStart()){
			for(int i=0; i<nl.getLength(); i++){
				Node n = nl.item(i);
				if(n instanceof Element)
				{
					Element el = (Element) n;
					String currentOs = XmlUtils.getChildText( el, TAG_OS);
					if( os.equalsIgnoreCase( currentOs ) || OS_ALL.equalsIgnoreCase(currentOs)){
						String fileName = XmlUtils.getChildText( el, TAG_FILE_NAME );
						String version = XmlUtils.getChildText( el, TAG_VERSION );
						String fileLoc = XmlUtils.getChildText( el, TAG_FILE_LOCATION );
						String labId = XmlUtils.getChildText( el, TAG_LAB_ID );
	
						// For each selected entry, addDownloadSize opens a connection to its
						// download URL to read the size.
						if(needsUpdate(fileName, fileLoc, version, labId)){
							String downloadPath = XmlUtils.getChildText( el, TAG_DOWNLOAD_PATH);
							addDownloadSize( downloadPath );
							al.add( el );
						}
					}
				}
			}
		}
		
		// Reset on every parse, so descriptions from an earlier parse are dropped; the main-log
		// description is added only when at least one main entry was selected.
		descriptionText = "<html>";
		if( al.size() > 0 )
		{
			String description = XmlUtils.getRootChildText(doc, TAG_DESCRIPTION);
			description = downloadDescription(description);
			if(description != null)
			{
				descriptionText += description;
			}
		}
		urgencyText = XmlUtils.getRootChildText( doc, TAG_URGENCY);
		// Offline, the updates come from the lab settings files present on disk; online, they come
		// from the server log of the current lab.
		if(mainWindow != null && mainWindow.isOffline()){
			collectLabUpdates(al);
		} else {
			if(mainWindow != null) {
				Document labDoc = fetchLabCatalogLog();
				if(labDoc!=null){
					NodeList labCatalogFiles = labDoc.getElementsByTagName( TAG_UPDATE_FILE );
					if(labCatalogFiles != null){
						int labFiles = 0;
						for(int i=0; i<labCatalogFiles.getLength(); i++){
							Node n = labCatalogFiles.item(i);
							if(n instanceof Element){
								Element el = (Element) n;
								String currentOs = XmlUtils.getChildText( el, TAG_OS);
								if(os.equalsIgnoreCase(currentOs) || OS_ALL.equalsIgnoreCase(currentOs)){
									
									String fileName = XmlUtils.getChildText( el, TAG_FILE_NAME );
									String version = XmlUtils.getChildText( el, TAG_VERSION );
									String fileLoc = XmlUtils.getChildText( el, TAG_FILE_LOCATION );
									String labId = XmlUtils.getChildText( el, TAG_LAB_ID );
									if(needsUpdate( fileName, fileLoc, version, labId)){
										labFiles++;
										String downloadPath = XmlUtils.getChildText( el, TAG_DOWNLOAD_PATH);
										addDownloadSize( downloadPath );
										al.add( el );
									}
								}
							}
						}
						
						// we must have proceeded through and found a valid lab.
						if(labFiles > 0) {
							// The lab log's description is appended only if that log contributed
							// at least one selected entry.
							String description = XmlUtils.getRootChildText(labDoc, TAG_DESCRIPTION);
							description = downloadDescription(description);
							if(description != null) {
								descriptionText += description;
							}
						}
					}
				}
			}
		}
	
		// Reads the offline state from ImageMain.instance rather than mainWindow, and skips album
		// updates during a first-run update.
		if(ImageMain.instance.isOffline() && !firstRunUpdate){
			addRemoteUpdates(al, descriptionText);
		}
		
		if(al.size()>0){
			// The integer division drops bytes below a whole thousand before conversion. For
			// example, 2,345,678 bytes becomes 2345, printed "2345.0"; since it is over 1000 it
			// becomes 2.345, cut one digit after the point to "2.3M". For 456,789 bytes, 456
			// prints "456.0" and is cut at the point to "456K".
			double donw = totalDownloadSize/1000;
			String sz = String.valueOf(donw);
			if(donw>1000) {
				sz = String.valueOf((donw/1000));
				int index = sz.indexOf(".")+2;
				sz = sz.substring(0, index);
				sz += "M";
			} else {
				sz = sz.substring(0,sz.indexOf("."))+"K";
			}
			downloadSizeText = "<html><b>Total download size: " + sz;
		}
		
		return al;
	}
	
	
	
	/**
	 * Adds entries from the album log that match this OS and pass needsUpdate. When at least one
	 * is added and its description downloads, the field becomes the given base text plus that
	 * description. processPendingLog passes "", which leaves only the album description;
	 * parseUpdateLog passes the current text, which appends it.
	 */
	private void addRemoteUpdates( ArrayList al, String descriptionText ){
		
		String os = (SystemPreferences.isMacOs) ? OS_MACINTOSH : OS_WINDOWS;

		Document labDoc = fetchAlbumLog();
		
		if(labDoc!=null){
			NodeList labCatalogFiles = labDoc.getElementsByTagName( TAG_UPDATE_FILE );
			if(labCatalogFiles != null){
				int labFiles = 0;
				for(int i=0; i<labCatalogFiles.getLength(); i++){
					Node n = labCatalogFiles.item(i);
					if(n instanceof Element){
						Element el = (Element) n;
						String currentOs = XmlUtils.getChildText( el, TAG_OS);
						if(os.equalsIgnoreCase(currentOs) || OS_ALL.equalsIgnoreCase(currentOs)){
							
							String fileName = XmlUtils.getChildText( el, TAG_FILE_NAME );
							String version = XmlUtils.getChildText( el, TAG_VERSION );
							String fileLoc = XmlUtils.getChildText( el, TAG_FILE_LOCATION );
							String labId = XmlUtils.getChildText( el, TAG_LAB_ID );
							if(needsUpdate( fileName, fileLoc, version, labId)){
								labFiles++;
								String downloadPath = XmlUtils.getChildText( el, TAG_DOWNLOAD_PATH);
								addDownloadSize( downloadPath );
								al.add( el );
							}
						}
					}
				}
				
				// we must have proceeded through and found a valid lab.
				if(labFiles > 0) {
					String description = XmlUtils.getRootChildText(labDoc, TAG_DESCRIPTION);
					description = downloadDescription(description);
					if(description != null) {
						this.descriptionText = descriptionText + description;
					}
				}
			}
		}
	}
	
	
	/**
	 * Scans the lab catalog directory for ".lab" files. For each file whose root lab-id equals the
	 * current lab's id, that lab's server log is fetched and its matching entries are added to al.
	 * A failure on one file is logged and the scan moves on to the next file.
	 */
	public void collectLabUpdates(ArrayList al) {
		String os = (SystemPreferences.isMacOs) ? OS_MACINTOSH : OS_WINDOWS;
		
		// only the lab settings files
		FilenameFilter labCatalogFilter = new FilenameFilter() {
			public boolean accept(File file, String name) {
				return name.endsWith(".lab");
			}
		};
		File [] labCatalogFiles = SystemPreferences.getLabCatalogDir().listFiles(labCatalogFilter);
		int labCatalogCount = labCatalogFiles.length;
		
		// fetch the updates of every lab file that belongs to the current lab
		for(int i=0; i<labCatalogCount; ++i){
			try{				
				// Inside the try block, so a missing lab or an unparsable file is reported as an
				// invalid lab file rather than ending the scan.
				String currentLabId = ImageMain.instance.getLab().getLabId();
				Document doc = XmlUtils.parseFile( labCatalogFiles[i] );
				String labCheck = XmlUtils.getRootChildText( doc, TAG_LAB_ID );			
				if(currentLabId.equals(labCheck)){
					String currentLabID = labCheck;
					Document labDoc = fetchLabLog(currentLabID);
					NodeList labUpdateFiles = labDoc.getElementsByTagName( TAG_UPDATE_FILE );
					for(int j=0, n=labUpdateFiles.getLength(); j<n; j++){
						Node node = labUpdateFiles.item(j);
						if(node instanceof Element){
							Element el = (Element) node;

							String currentUpdateOs = XmlUtils.getChildText( el, TAG_OS);
							if(os.equalsIgnoreCase(currentUpdateOs) || OS_ALL.equalsIgnoreCase(currentUpdateOs)){
								
								String fileName = XmlUtils.getChildText( el, TAG_FILE_NAME );
								String fileLoc = XmlUtils.getChildText( el, TAG_FILE_LOCATION );
								String downloadPath = XmlUtils.getChildText( el, TAG_DOWNLOAD_PATH);
								String currentUpdateVersion = XmlUtils.getChildText( el, TAG_VERSION );
								
								// A settings-file entry is checked as "<labId>.lab" in the
								// lab-lite directory, and the element's location text is rewritten
								// to match, so later install steps read the new location.
								if(fileLoc.equalsIgnoreCase("lab-settings-dir")){
									fileName = currentLabID + ".lab";
									fileLoc = "lab-lite-dir";
								}						
								
								if(needsUpdate( fileName, fileLoc, currentUpdateVersion, currentLabID)){
									
									String description = XmlUtils.getRootChildText(labDoc, TAG_DESCRIPTION);
									XmlUtils.setChildText(el, TAG_FILE_LOCATION, fileLoc );
									addDownloadSize( downloadPath );
									al.add( el );
									// The log's description is appended once for each selected
									// entry, so a log with three selected entries adds it three
									// times.
									String downloads = downloadDescription( description );
									if(downloads != null) {
										descriptionText += downloads;
									}
								}
							}					
						}
					}
				}
			}catch( Exception e ){
				e.printStackTrace();
				System.err.println("Invalid lab xml file!: " + labCatalogFiles[i].getAbsolutePath() + " " + e);
			}		
		}
	}
	
	
	/**
	 * Returns null when the product is a production studio or when the download or parse fails.
	 * The query carries user id, version, build, OS code and lab id.
	 */
	private Document fetchLabLog(String labID){
		Document labDoc = null;
		if(!ImageMain.isProductionStudio){			
			String allURL = "http://www.acme-imaging.example/studio/"+"updates/labs/"+ labID+"/";
			String fileName = "update_log.php";
			String params = "?uid=" + getUserId() + "&version=" + getVersion() + "&build=" 
				+ getBuild() + "&os=" + getOsCode() + "&lid=" + labID;				
			String labURL = allURL + fileName + params;			
			try
			{
				labDoc = downloadXmlLog(labURL);
			}catch(Exception e){
				e.printStackTrace();
			}
		}
		return labDoc;
	}
	
	
	/**
	 * Returns null when there is no main window or no lab, so callers only need to check the
	 * document.
	 */
	private Document fetchLabCatalogLog()
	{
		if(mainWindow == null) {
			return null;
		}
		Lab lab = mainWindow.getLab();		
		if(lab == null) {
			return null;
		}
		
		return fetchLabLog(lab.getLabId());
		
	}
	
	/**
	 * Fetched only in the album builder product. Besides the usual query, it adds an alcos
	 * parameter listing the album company subdirectories. For example, folders "A B" and "C" give
	 * "A+B|*|C": each name is URL-encoded but the separator is not. Download or parse failures
	 * give null.
	 */
	private Document fetchAlbumLog()
	{
		Document albumDoc = null;		
		
		if(ImageMain.isAlbumBuilder){			
			Lab lab = mainWindow.getLab();
			String labID = "";
			if(lab != null){
				labID = lab.getLabId();
			}
			String allURL = "http://www.acme-imaging.example/studio/"+"updates/albums/";
			String fileName = "update_log.php";
			String params = "?uid=" + getUserId() + "&version=" + getVersion() + "&build=" 
				+ getBuild() + "&os=" + getOsCode() + "&lid=" + labID;			
			String labURL = allURL + fileName + params;
			
			StringBuffer albumCos = new StringBuffer();
			File albumCoDir = SystemPreferences.getAlbumCompaniesDir();
			File[] albumCos2 = new File(albumCoDir.getAbsolutePath()).listFiles();
			for(int i=0; i<albumCos2.length; i++){
				if(albumCos2[i].isDirectory()){
					// The separator is added only before the second and later names, never at the
					// start.
					if(!"".equals(albumCos.toString())){
						albumCos.append("|*|");
					}
					albumCos.append(urlEncode(albumCos2[i].getName()));
				}				
			}
			
			labURL += "&alcos=" + albumCos.toString();
			
			try
			{
				albumDoc = downloadXmlLog(labURL);
			}catch(Exception e){
				e.printStackTrace();
			}
		}
		return albumDoc;
	}
	
	/**
	 * Sets updateLogFile first if it is unset, because the temporary "remote_update_log" goes in
	 * its parent directory. The temporary file is deleted in the finally block whether parsing
	 * succeeds or not, and parse errors are rethrown as a plain Exception.
	 */
	private Document downloadXmlLog(String labURL) throws Exception
	{
		URL url = new URL(labURL);
		if( updateLogFile == null )
		{
			File labCatalogFile = SystemPreferences.getCurrentLabDir();
			if(labCatalogFile == null) {
				return null;
			}
			updateLogFile = new File( labCatalogFile, updateLogName );
		}
		File labLogFile = new File( updateLogFile.getParentFile(), "remote_update_log" );
		// MAX_ATTEMPTS + 1 allows three attempts in total.
		downloadWithRetries(url, labLogFile, MAX_ATTEMPTS + 1, null);
		Document doc = null;
		try
		{
			doc = XmlUtils.parseFile( labLogFile );
		}catch(Exception e){
			throw new Exception("Error parsing lab catalog version xml: " + e);
		}finally{
			FileUtils.deleteFile( labLogFile );
			labLogFile = null;
		}
		return doc;		
	}
	
	
	/**
	 * Adds the content length of an update file to the total download size.
	 * @param urlString is the URL to get the size for
	 */
	private void addDownloadSize( String urlString )
	{
		try
		{
			URL url = new URL( urlString );
			// getContentLength returns -1 when the server sends no length, which then lowers the
			// total by one.
			URLConnection con = url.openConnection();
			totalDownloadSize += con.getContentLength();
		}catch(Exception e){
			System.err.println( " error getting the size of a file to download " + e) ;
		}		
	}
	
	/**
	 * urlString is the description element's text, used as a URL. Lines of the downloaded file are
	 * joined with no separator. null is returned if the URL is null or malformed, if updateLogFile
	 * is unset, or if every download attempt fails.
	 */
	private String downloadDescription(String urlString)
	{
		// download the description next to the update log.
		try
		{
			URL url = new URL( urlString );
			File targetFile = new File( updateLogFile.getParentFile(), "description" );
			if(downloadWithRetries( url, targetFile, MAX_ATTEMPTS + 1, null ))
			{
				InputStreamReader isr = new FileReader( targetFile );
				BufferedReader br = new BufferedReader( isr );
				String line = br.readLine();
				String totalText = "";
				while(line != null)
				{
					totalText += line;
					line = br.readLine();
				}
				try
				{
					br.close();
					isr.close();
				}catch(Exception e){
					System.err.println(" could not close input streams from reading the description of the updates " + e);
				}
				FileUtils.deleteFile( targetFile );
				targetFile = null;
								
				return totalText;
			}
			return null;
		}catch(Exception e){
			System.err.println(" the error in downloading the description is " + e);
			return null;
		}
	}
	
	/**
	 * The version log is "<fileName>.log" in the resolved directory; for lab templates it is
	 * "<templatesDir>.log" beside that directory. A missing log means an update is needed.
	 * Otherwise the newest version found in the log is compared with the listed one. For example,
	 * log lines "5.1.2" and "5.1.10" against listed "5.2" give true; listed "5.1.10" gives false.
	 * An empty log, or an unparsable last comparison, leaves existingVersion null and gives false.
	 */
	private boolean needsUpdate(String fileName, String fileLocation, String currentVersion, String labId )
	{
		File localFile = null;
		File logFile = null;
		if( "lab-templates-dir".equals(fileLocation) )
		{
			localFile = SystemPreferences.getLabTemplatesDirFor(labId);
		}else{
			localFile = SystemPreferences.getDirectoryByKey(fileLocation);			
		}
		if(localFile==null) {
			return false;
		}
		logFile = new File( localFile, fileName+".log" );
		if("lab-templates-dir".equals(fileLocation) )
		{
			logFile = new File( localFile.getParentFile(), localFile.getName()+".log" );
		}
		
		if( !logFile.exists() )
		{
			return true;
		}
		String existingVersion = null;
		try
		{
			InputStreamReader isr = new FileReader( logFile );
			BufferedReader br = new BufferedReader( isr );
			String line = br.readLine();
			while(line != null)
			{
				// Each line is compared with the newest so far, so the order of lines in the log
				// does not matter.
				existingVersion = newerVersion(existingVersion, line.trim());
				if(existingVersion != null) {
					existingVersion.trim();
				}
				line = br.readLine();
			}
			br.close();
			isr.close();
		}catch(Exception e){
			System.err.println(" THERE WAS AN ERROR reading a log of a local file version " + e);
		}
		// If the listed version is newer, the result differs from existingVersion and true is
		// returned. If they are equal, newerVersion returns the listed one, which equals the
		// existing one, so false is returned.
		String newerVersion = newerVersion(existingVersion, currentVersion);
		if(newerVersion == null) {
			return false;
		}
		if(existingVersion == null)
		{
			return false;
		}else{
			return !newerVersion.trim().equals(existingVersion.trim());
		}
	}
	
	/**
	 * Compares two versions of format x.y.z.v.w from left to right.
	 * These versions do not have to have the same number of values.
	 * 
	 * @param v1 is a version of format x.y.z.v.w
	 * @param v2 is a version of format x.y.z.v.w
	 * @return the version deemed newer, or null if a value could not be parsed
	 */
	private String newerVersion(String v1, String v2){
		// A null or empty version loses to the other. Otherwise dot-separated parts are compared
		// as integers from the left, and the first unequal part decides.
		if( v1 == null )
		{
			return v2;
		}
		if( v2 == null )
		{
			return v1;
		}
		if( v1.equals("") )
		{
			return v2;
		}
		if( v2.equals("") )
		{
			return v1;
		}
		StringTokenizer token1 = new StringTokenizer(v1, ".");
		StringTokenizer token2 = new StringTokenizer(v2, ".");
		
		boolean proceed = true;
		while(proceed)
		{
			// All parts were equal, e.g. "5.1" against "5.1", so v2 is returned.
			if( !token1.hasMoreTokens() && !token2.hasMoreTokens() )
			{
				return v2;
			}
			else if( !token1.hasMoreTokens() )
			{
				return v2;
			}else if(!token2.hasMoreTokens())
			{
				return v1;
			}else{
				String ts1 = token1.nextToken();
				String ts2 = token2.nextToken();
				int t1 = -1;
				int t2 = -1;
				try
				{
					t1 = Integer.parseInt(ts1);
					t2 = Integer.parseInt(ts2);
				}catch(Exception e){
					System.err.println(" THERE was an error trying to parse a version in the update functionality " + e);
					// A non-numeric part such as "5.1b" makes the whole comparison null, which
					// needsUpdate treats as no update.
					return null;
				}
				if(t1 > t2 || t2==-1)
				{
					proceed = false;
					return v1;
				}
				if(t1 < t2 || t1 == -1)
				{
					proceed = false;
					return v2;
				}
			}
		}
		return null;
	}
	
	
	/**
	 * An empty string instead of null keeps the word "null" out of request URLs.
	 */
	private String getUserId()
	{
		String userId = FeatureFlags.getPhotographerId();
		if(userId==null) userId = "";
		return userId;
	}
	
	private String getBuild()
	{
		return urlEncode(ImageMain.fullVersion);
	}
	
	private String getVersion()
	{
		return urlEncode(ImageMain.appVersion);
	}
	
	private String urlEncode(String val)
	{
		String val2 = val;
		try{
			val2 = URLEncoder.encode( val2, "UTF-8" );
		}catch(UnsupportedEncodingException uee){
			uee.printStackTrace();
		}		
		return val2;
	}
	
	/**
	 * OS code sent to the server: "2" on macOS and "1" otherwise.
	 */
	private String getOsCode()
	{
		return SystemPreferences.isMacOs ? "2" : "1";
	}
	
	/**
	 * Builds the main log URL from the shared query parameters; a missing lab gives an empty lid.
	 * It makes only one attempt, and a malformed URL is rethrown as IOException.
	 */
	private void downloadUpdateLog() throws Exception
	{
		Lab lab = mainWindow.getLab();
		String labId = "";
		if(lab!=null)labId = lab.getLabId();
		URL url = null;
		String fullURL = WebUtils.updateLogUrl + "?uid=" + getUserId() +"&version=" + getVersion() + "&build=" + getBuild() 
		+ "&os=" + getOsCode() +"&lid=" + labId;
		try {
			url = new URL( fullURL );
		} catch (MalformedURLException e) {
			IOException ioe = new IOException( " BAD URL in web update " + e);
			e.printStackTrace();
			throw ioe;
		} 		
		downloadWithRetries( url, updateLogFile, 1, null );
	}
	
	/**
	 * tries to download up to numRetries times.
	 * @param url
	 * @param target
	 * @param numRetries
	 */
	private boolean downloadWithRetries(URL url, File target, int numRetries, ProgressView progView) throws Exception
	{
		for(int i=0; i<numRetries; i++)
		{
			if(WebUtils.downloadFileWithProgress(url, target, progView))
			{
			 return true;
			}
		}
		return false;
	}
	
	private void downloadAlbums(ArrayList al) throws Exception{
		
		for(int i=0; i<al.size(); i++){
			Element el = (Element) al.get(i);
			if(el != null){
				String fileName = XmlUtils.getChildText( el, TAG_FILE_NAME );
				String version = XmlUtils.getChildText( el, TAG_VERSION );
				String fileLoc = XmlUtils.getChildText( el, TAG_FILE_LOCATION );
				String downloadPath = XmlUtils.getChildText( el, TAG_DOWNLOAD_PATH);
				
				// Entries whose location key resolves to no directory are skipped.
				File dir =  FileUtils.ensureDir( SystemPreferences.getDirectoryByKey(fileLoc ) );
				if(dir==null) {
					continue;
				}
				File target = new File( dir, fileName + tempSuffix );

				URL url = new URL( downloadPath );
				boolean downloadSuccess = downloadWithRetries(url, target, MAX_ATTEMPTS + 1, null);
				if(downloadSuccess){
					File targetFile = new File( dir, fileName );
					if(fileLoc.equals("album-co-dir")){
						installAlbum(target, targetFile, version);
					}
				}
			}
		}
	}
	
	/**
	 * A modal connecting dialog holds a progress bar and a Cancel button while a worker thread
	 * downloads each entry as "<name>.tmp". A lab zip, flagged unzip or lab template is installed
	 * at once; any other file is queued in fileSwaps (temporary file to final file), with
	 * fileVersions (final file to version). Access to fileSwaps is synchronized because the Cancel
	 * listener deletes its files on the event thread.
	 */
	private void downloadAndInstall(ArrayList alUpdate)
	{
		showConnectingDialog(true);
		ProgressDialog progress = new ProgressDialog(connectingDialog, 1, ImageMain.instance.getBounds());
		final HashMap fileSwaps = new HashMap();
		final HashMap fileVersions = new HashMap();
		progress.setStringPainted(true);
		connectingDialog.getContentPane().add(progress);
		final ArrayList al = alUpdate;
		final ProgressDialog fProgress = progress;
		Thread t = new Thread(){
			public void run()
			{
				boolean severeError 		= false;
				boolean albumError			= false;
				boolean labCatalogError		= false;
				boolean unzipError			= false;
				boolean templateError		= false;
				for(int i=0; i<al.size(); i++)
				{
					Element el = (Element) al.get(i);
					if(el != null)
					{
						String fileName = XmlUtils.getChildText( el, TAG_FILE_NAME );
						String version = XmlUtils.getChildText( el, TAG_VERSION );
						String fileLoc = XmlUtils.getChildText( el, TAG_FILE_LOCATION );
						String downloadPath = XmlUtils.getChildText( el, TAG_DOWNLOAD_PATH);
						String labId = XmlUtils.getChildText(el, TAG_LAB_ID );
						String unzip = XmlUtils.getChildText(el, TAG_UNZIP );
						File dir = null;
						fProgress.setValue( 0 );
						File dir2 = null;
						// Lab template zips are downloaded into "LabTemp<labId>" under the current
						// lab directory; installLabTemplates later deletes that whole folder.
						if(fileLoc.equals("lab-templates-dir"))
						{
							dir2 = new File( SystemPreferences.getCurrentLabDir(), "LabTemp" + labId );
							dir = FileUtils.ensureDir( dir2 );
						}else{
							dir = FileUtils.ensureDir( SystemPreferences.getDirectoryByKey(fileLoc ) );
						}
						if(dir==null) {
							continue;
						}
						File target = new File( dir, fileName + tempSuffix );
						
						try{
							URL url = new URL( downloadPath );
							boolean downloadSuccess = downloadWithRetries(url, target, MAX_ATTEMPTS + 1, fProgress);
							if(downloadSuccess){
								// By Java precedence this means a file ending "lab.zip" while
								// running as the projection tool or while offline.
								if(ImageMain.isProjectionTool && (fileName.endsWith("lab.zip")) || ImageMain.instance.isOffline() &&  (fileName.endsWith("lab.zip"))){
									
									FileUtils fu = new FileUtils();
									// The lab zip unpacks into the lab catalog directory. The old
									// lab.xml.log and splash image are removed, and the extracted
									// lab.xml is renamed to "<labId>.lab" and its version logged.
									// Deleting lab.xml afterwards only matters if the rename left
									// it in place.
									fu.unzip(target,SystemPreferences.getLabCatalogDir(),(ProgressView)null);
									FileUtils.deleteAll(target);
									File labFile = new File(SystemPreferences.getLabCatalogDir(), "lab.xml.log" );
									if(labFile.exists()){
										labFile.delete();
									}
									File labSplash = new File(SystemPreferences.getLabCatalogDir(), "lab_splash_screen.gif" );
									if(labSplash.exists()){
										labSplash.delete();
									}
									
									labFile = new File(SystemPreferences.getLabCatalogDir(), labId + ".lab" );
									if(labFile.exists()){
										labFile.delete();
									}
									File testFile = new File(SystemPreferences.getLabCatalogDir(), "lab.xml" );
									testFile.renameTo(labFile);
									saveVersionLog( labFile, version );
									
									labFile = new File(SystemPreferences.getLabCatalogDir(), "lab.xml" );
									labFile.delete();
									
									// Despite the "Error" names, these flags record installs that
									// completed; they choose between the full restart and the
									// restart-only path.
									labCatalogError = true;
								
								}else{
																	
									// A server-flagged archive is unpacked over its target
									// directory, the zip removed, and the version logged for
									// "<fileName>" in that directory.
									if(unzip != null && unzip.equalsIgnoreCase( "true" )){
										FileUtils fu = new FileUtils();
										fu.unzip(target,dir,(ProgressView)null);
										FileUtils.deleteAll(target);
										File file = new File( dir, fileName );
										saveVersionLog( file, version );
										unzipError = true;
									
									}else{
										// other downloaded file
										File targetFile = new File( dir, fileName );
										boolean targetIsAlbum = fileLoc.equals("album-co-dir");
										boolean updateLabTemplate = fileLoc.equals("lab-templates-dir");
										if(targetIsAlbum){
											// we have to reinstall all albums.
											installAlbum(target, targetFile, version);
											albumError = true;								
										}else if(updateLabTemplate){
											// need to first clear old lab templates			
											installLabTemplates( target, targetFile, version,fProgress, labId );
											templateError = true;										
										}else{
											// Files already in use can't be overwritten while the
											// program runs, so they are queued and replaced after
											// the main window is disposed.
											synchronized(fileSwaps){
												fileSwaps.put(target, targetFile);
												fileVersions.put(targetFile, version);
											}
										}
									}
								}
							}
						}catch(Exception e){
							System.err.println("COUDL NOT DOWNLOAD AN UPDATE FILE" + e);
							e.printStackTrace();
							severeError = true;
						}
					}
				}
				
				connectingDialog.dispose();

				boolean install;
				synchronized(fileSwaps){
					// Installation runs if an unzip or lab catalog install happened or any swap is
					// queued, and the user has not cancelled.
					install = (( unzipError || labCatalogError ) || fileSwaps.size() > 0) && proceed == true;
				}
				if(install){
					JOptionPane.showMessageDialog(ImageMain.instance, "<html>Download of the new files was Successful! <p>Acme Imaging will now close and update the existing system files. " +
							"<p>Once the update is complete, the program will be restarted automatically.", "Download Complete!", JOptionPane.INFORMATION_MESSAGE);
					
					try
					{
						connectingDialog.dispose();
						if(ImageMain.instance != null) {
							ImageMain.instance.dispose();
						}
						// Updater.runUpdate is tried first. If that class or method cannot be
						// linked, NoSuchMethodError or NoClassDefFoundError leads to the swaps
						// being applied here instead. Either path then starts the cleanup helper
						// and exits.
						Updater.runUpdate( fileSwaps, fileVersions );
						launchCleanupAndExit(true);															
					}catch(NoSuchMethodError nsme){
						applyFileSwaps( fileSwaps, fileVersions );
						launchCleanupAndExit(true);															
					}catch(NoClassDefFoundError ncdf){
						applyFileSwaps( fileSwaps, fileVersions );
						launchCleanupAndExit(true);															
					}
				}else{
					
					if(severeError && proceed){
						SwingUtils.showMessageLater( mainWindow,
								"<html>Please Note: There was a problem downloading the <p>" +
								"update files from the server. Please try again later.", "Update Incomplete", JOptionPane.WARNING_MESSAGE);
					}else{
						
						// Album and template installs were already done in place, so only a
						// restart without cleanup is needed.
						if((albumError && proceed) || (templateError && proceed)){
							JOptionPane.showMessageDialog( mainWindow,
									"<html>Download of the new files was Successful! <p>Acme Imaging will now close and update the existing system files. " +
									"<p>Once the update is complete, the program will be restarted automatically.", "Albums Updated", JOptionPane.INFORMATION_MESSAGE);
							launchCleanupAndExit(false);							
						}
					}
				}
			}
		};
		connectingDialog.getContentPane().add(progress);
		JButton cancelUpdate = new JButton("Cancel");
		// Cancelling clears proceed, shows the termination notice and deletes every queued
		// temporary file. The worker thread keeps running but will not install once proceed is
		// false.
		cancelUpdate.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent e)
			{
				proceed = false;
				terminateUpdate(2);
				synchronized(fileSwaps){
				if(fileSwaps == null || fileSwaps.size() <= 0){
					return;
				}
				Set s = fileSwaps.keySet();
				for(Iterator i = s.iterator(); i.hasNext(); ){
					File srcFile = (File) i.next();
					FileUtils.deleteFile(srcFile);
				}				
				}
			}
		});
		connectingDialog.getContentPane().add(cancelUpdate);
		connectingDialog.getContentPane().validate();
		// The worker starts before setVisible, because the modal dialog blocks the calling thread
		// until the worker disposes it.
		t.setPriority( Thread.MAX_PRIORITY );
		t.start();
		connectingDialog.setVisible( true );
	}
	
	
	/**
	 * Same download and routing as downloadAndInstall, but with a message dialog that refuses to
	 * close and has no Cancel button. If nothing needs installing and no error occurred, the
	 * dialog is hidden and the main window shown; after a severe error the main window is also
	 * shown. firstRunUpdate is true for the whole run.
	 */
	public void downloadAndInstallFirstRun(ArrayList alUpdate)
	{
		firstRunUpdate = true;

		showConnectingDialog(true);
		String msg =
			"<html>Your software is now being updated with the latest features and <p>" +
			"enhancements from Acme Imaging. For more details on all Acme Imaging <p>" +
			"products and services, including our popular online storefronts, <p>" +
			"visit us at www.acme-imaging.example. <p><p>" +
			"Your program will restart itself automatically upon completion of <p>" +
			"this update. Thank you for choosing Acme Imaging."; 
		int width  = 383;
		int height = 200;
		
		if(SystemPreferences.isMacOs){
			width  = 480;
		}
		// Wider on macOS; the closing action is disabled on the next line so the listener below
		// can warn instead of closing.
		final ProgressDialog.ThreadDialogWithMessage fPd = new ProgressDialog.ThreadDialogWithMessage( mainWindow, mainWindow.getBounds(), true, width, height, "Updating...", msg, true );
		fPd.setDefaultCloseOperation( JDialog.DO_NOTHING_ON_CLOSE );
		fPd.addWindowListener(new WindowListener(){
			public void windowActivated(WindowEvent e) { }
			public void windowDeactivated(WindowEvent e) { }
			public void windowIconified(WindowEvent e) { }
			public void windowDeiconified(WindowEvent e) { }
			public void windowOpened(WindowEvent e) { }
			// Closing is refused with a warning, so the update cannot be abandoned.
			public void windowClosing(WindowEvent e)
			{
				SwingUtils.showMessageLater(fPd, "<html>You cannot exit out of the first-time update process. <p>" +
						"Please allow the program to update its files to ensure you <p>" +
						"are using the most recent version of the software.", "Warning", JOptionPane.WARNING_MESSAGE);
			}
			public void windowClosed(WindowEvent e) { }
		});
		
		final ArrayList al = alUpdate;
		final HashMap fileSwaps = new HashMap();
		final HashMap fileVersions = new HashMap();
		fPd.setBusy( true );
		Thread t = new Thread(){
			public void run()
			{
				boolean severeError 		= false;
				boolean albumError			= false;
				boolean labCatalogError		= false;
				boolean unzipError			= false;
				boolean templateError		= false;
				for(int i=0; i<al.size(); i++)
				{
					Element el = (Element) al.get(i);
					if(el != null)
					{
						String fileName = XmlUtils.getChildText( el, TAG_FILE_NAME );
						String version = XmlUtils.getChildText( el, TAG_VERSION );
						String fileLoc = XmlUtils.getChildText( el, TAG_FILE_LOCATION );
						String downloadPath = XmlUtils.getChildText( el, TAG_DOWNLOAD_PATH);
						String labId = XmlUtils.getChildText(el, TAG_LAB_ID );
						String unzip = XmlUtils.getChildText(el, TAG_UNZIP );
						File dir = null;
						fPd.setLevel( 0 );
						File dir2 = null;
						if(fileLoc.equals("lab-templates-dir"))
						{
							dir2 = new File( SystemPreferences.getCurrentLabDir(), "LabTemp" + labId );
							dir = FileUtils.ensureDir( dir2 );
						}else{
							dir = FileUtils.ensureDir( SystemPreferences.getDirectoryByKey(fileLoc ) );
						}
						if(dir==null) {
							continue;
						}
						File target = new File( dir, fileName + tempSuffix );
						
						try{
							URL url = new URL( downloadPath );
							boolean downloadSuccess = downloadWithRetries(url, target, MAX_ATTEMPTS + 1, fPd);
							if(downloadSuccess){
								if(ImageMain.isProjectionTool && (fileName.endsWith("lab.zip")) || ImageMain.instance.isOffline() &&  (fileName.endsWith("lab.zip"))){
									
									FileUtils fu = new FileUtils();
									fu.unzip(target,SystemPreferences.getLabCatalogDir(),(ProgressView)null);
									FileUtils.deleteAll(target);
									File labFile = new File(SystemPreferences.getLabCatalogDir(), "lab.xml.log" );
									if(labFile.exists()){
										labFile.delete();
									}
									File labSplash = new File(SystemPreferences.getLabCatalogDir(), "lab_splash_screen.gif" );
									if(labSplash.exists()){
										labSplash.delete();
									}
									
									labFile = new File(SystemPreferences.getLabCatalogDir(), labId + ".lab" );
									if(labFile.exists()){
										labFile.delete();
									}
									File testFile = new File(SystemPreferences.getLabCatalogDir(), "lab.xml" );
									testFile.renameTo(labFile);
									saveVersionLog( labFile, version );
									
									labFile = new File(SystemPreferences.getLabCatalogDir(), "lab.xml" );
									labFile.delete();
									
									labCatalogError = true;
								
								}else{
																	
									if(unzip != null && unzip.equalsIgnoreCase( "true" )){
										FileUtils fu = new FileUtils();
										fu.unzip(target,dir,(ProgressView)null);
										FileUtils.deleteAll(target);
										File file = new File( dir, fileName );
										saveVersionLog( file, version );
										unzipError = true;
									
									}else{
										// other downloaded file
										File targetFile = new File( dir, fileName );
										boolean targetIsAlbum = fileLoc.equals("album-co-dir");
										boolean updateLabTemplate = fileLoc.equals("lab-templates-dir");
										if(targetIsAlbum){
											// we have to reinstall all albums.
											installAlbum(target, targetFile, version);
											albumError = true;								
										}else if(updateLabTemplate){
											// need to first clear old lab templates			
											installLabTemplates( target, targetFile, version,fPd, labId );
											templateError = true;										
										}else{
											// Not synchronized here because, unlike in
											// downloadAndInstall, no listener touches these maps.
											fileSwaps.put(target, targetFile);
											fileVersions.put(targetFile, version);
										}
									}
								}
							}
						}catch(Exception e){
							System.err.println("COUDL NOT DOWNLOAD AN UPDATE FILE" + e);
							e.printStackTrace();
							severeError = true;
						}
					}
				}
				fPd.dispose();

				// The same install rule as downloadAndInstall; proceed is still checked, although
				// this method never clears it.
				if((( unzipError || labCatalogError ) || fileSwaps.size() > 0) && proceed == true){
					JOptionPane.showMessageDialog(ImageMain.instance, "<html>The download of the new files was Successful! <p>Acme Imaging will now close and update the existing system files. " +
							"<p>Once the update is complete, the program will be restarted automatically.", "Download Complete!", JOptionPane.INFORMATION_MESSAGE);
					
					canRunUpdater();
					try
					{
						fPd.dispose();
						if(ImageMain.instance != null) {
							ImageMain.instance.dispose();
						}
						Updater.runUpdate( fileSwaps, fileVersions );
						// The menu bar is refreshed before the cleanup helper is launched and the
						// program exits.
						ImageMain.instance.refreshMenuBar();
						launchCleanupAndExit(true);															
					}catch(NoSuchMethodError nsme){
						applyFileSwaps( fileSwaps, fileVersions );
						ImageMain.instance.refreshMenuBar();
						launchCleanupAndExit(true);															
					}catch(NoClassDefFoundError ncdf){
						applyFileSwaps( fileSwaps, fileVersions );
						ImageMain.instance.refreshMenuBar();
						launchCleanupAndExit(true);											
					}
				}else{
					
					if(severeError && proceed){
						SwingUtils.showMessageLater( mainWindow,
								"<html>Please Note: There was a problem downloading the <p>" +
								"update files from the server. Please try again later.", "Update Incomplete", JOptionPane.WARNING_MESSAGE);
					}else{
						
						if((albumError && proceed) || (templateError && proceed)){
							JOptionPane.showMessageDialog( mainWindow,
									"<html>The download of the new files was Successful! <p>Acme Imaging will now close and update the existing system files. " +
									"<p>Once the update is complete, the program will be restarted automatically.", "Albums Updated", JOptionPane.INFORMATION_MESSAGE);
							launchCleanupAndExit(false);							
						}
						else {
							
							// Nothing was installed and nothing failed, so the program simply
							// continues into its main window.
							fPd.setVisible(false);
							fPd.dispose();
							ImageMain.instance.refreshMenuBar();

							ImageMain.instance.showMainWindow();
						}
					}
				}
				// After a failed download the main window is shown in addition to the warning, so
				// the program stays usable.
				if(severeError && proceed){
					ImageMain.instance.showMainWindow();
				}
				// Cleared last, so album updates are considered again by later parses.
				firstRunUpdate = false;
			}
			
		};
		fPd.getContentPane().validate();
		t.setPriority( Thread.MAX_PRIORITY );
		t.start();
		fPd.setVisible( true );
	}
	
	
	/**
	 * Starts a separate JVM running the Cleanup class from the updater jar in the lax or cache
	 * directory. It passes the cleanup mode and the path of the program to relaunch, then exits
	 * this program. macOS always gets restart-only, even when cleanup is requested.
	 */
	private void launchCleanupAndExit(boolean cleanup){
		
		File updaterFile = null;
		String updaterJarFileName = "win_updater.jar";
		
		String cleanupArg = null;
		if(cleanup && !SystemPreferences.isMacOs) {
			cleanupArg = ARG_CLEANUP_RESTART;
		} else {
			cleanupArg = ARG_RESTART_ONLY;
		}

		File rootFile = SystemPreferences.getLaxOrCacheDir();
		String pathToRelaunch = "";
		if(SystemPreferences.isMacOs){
			// On macOS the launcher path gets ".app" appended when the bare name does not exist.
			pathToRelaunch = new File(rootFile, "Digital Studio v5").getAbsolutePath();
			if(!(new File(pathToRelaunch)).exists()){
				pathToRelaunch += ".app";
			}
		} else {
			pathToRelaunch = new File(rootFile, "Digital Studio v5.exe").getAbsolutePath();
		}
		
		updaterFile = new File(SystemPreferences.getLaxOrCacheDir(), updaterJarFileName );
		String cmd = "java -cp \"" + updaterFile.getAbsolutePath() + "\" com.torberel.win_updater.Cleanup " + cleanupArg + " '" + pathToRelaunch +"'";
		
		// Passing an argument array keeps paths that contain spaces as single arguments without
		// shell quoting.
		String [] args = new String[]{ "java", "-cp", updaterFile.getAbsolutePath(), "com.torberel.win_updater.Cleanup", cleanupArg, pathToRelaunch };
		
		try{
			Runtime r = Runtime.getRuntime();
			Process p = r.exec(args);

			InputStream errorStream = p.getErrorStream();
			InputStreamReader isr = new InputStreamReader(errorStream);
			BufferedReader br = new BufferedReader(isr);
			
			br.close();
			isr.close();
			errorStream.close(); 
			
		}catch(IOException ioe){
			System.out.println("IOException while trying to execute " + updaterJarFileName + ": " + ioe);
		}

		// Exits whether or not the helper process could be started.
		ImageMain.instance.exitApplication();
	}
	
	
	/**
	 * Installs the album, backing up the old one and restoring it if the new album cannot be unzipped.
	 * @param source is the source file, a downloaded album zip
	 * @param target is the target file in the album company directory
	 * @param version is the version log to store in the album directory
	 */
	private void installAlbum(File source, File target, String version){
		// Copies an existing album to a "Backup" folder beside the album company directory, then
		// unzips the download into the company directory. If unzipping fails, the broken album is
		// deleted and the backup copied back. The downloaded zip is always deleted, and the
		// version is logged only when unzipping succeeded.
		File albumBackup = null;
		boolean unzipped = false;
		boolean backedUp = false;
		
		if(target.exists()){
			// For a target ".../AlbumCos/Classic" the backup is ".../Backup/Classic".
			File labBackupDir = FileUtils.ensureDir( new File(target.getParentFile().getParentFile().getAbsolutePath(), "Backup") );
			albumBackup = new File(labBackupDir, target.getName());
			albumBackup.mkdir();
			// copy the album directory to a backup
			try{
				FileUtils.copyDirectory(target, albumBackup);
			}catch(Exception e){
				System.err.println(" COULD NOT COPY THE ALBUM DIRECTORY TO MAKE A BACKUP " + e );
			}
		}
			
		try{
			FileUtils fu = new FileUtils();
			fu.unzip(source,target.getParentFile(),(ProgressView)null);
		}catch(Exception e){
			// album not updated.
			System.err.println( "ALBUM COMPANY NOT UPDATED " + e );
			
			// delete the erroring album
			FileUtils.deleteAll( target );
			// Despite its name, unzipped is set when unzipping failed, which stops the version log
			// from being written.
			unzipped = true;
			// swap the backup into the place of the resultant errored album
			try{
				if(albumBackup != null){
					FileUtils.ensureDir(target);
					FileUtils.copyDirectory( albumBackup, target ); 
				}				
			}catch(Exception e2){
				// backedUp is set when restoring failed, which keeps the backup folder instead of
				// deleting it.
				backedUp = true;
				System.err.println( " COULDN'T RESTORE BACKUP AFTER UPDATE FAILIED " + e2);
			}
		}
		
		// delete the backup.
		if(!backedUp && (albumBackup != null) ) {
			FileUtils.deleteAll( albumBackup );
		}
	
		// clean up the old zip file and save the version log.
		FileUtils.deleteFile( source );
		if(!unzipped) {
			saveVersionLog( target, version );
		}
	}
	
	/**
	 * An existing template directory is moved aside to "<name>_BackupLabTemplates", by rename or
	 * else by copy and delete. The zip is then unpacked into the template directory. On failure
	 * the download folder is removed, the backup moved back and the exception rethrown. On success
	 * the backup and download folder are deleted and "<templatesDir>.log" records the version,
	 * which needsUpdate reads.
	 */
	private void installLabTemplates(File source, File target, String version, ProgressView progView, String labId) throws Exception{
		
		boolean severeError 			= false;
		boolean tempFolderExists		= false;

		
		File labTemplDir = SystemPreferences.getLabTemplatesDirFor(labId);

		if(labTemplDir.exists()){
			tempFolderExists = true;									
			if(!labTemplDir.renameTo(new File(labTemplDir.getParentFile(), labTemplDir.getName() +"_BackupLabTemplates"))){
				// copy the folder to the backup location instead
				try{
					FileUtils.copyDirectory(labTemplDir, new File(labTemplDir.getParentFile(), labTemplDir.getName() +"_BackupLabTemplates"));
				}catch(Exception e){
					System.out.println(" could not rename the lab templates directory to a temp folder ");
					e.printStackTrace();
					throw e;
				}						
				// delete the old folder
				try{
					FileUtils.deleteAll(labTemplDir);
				}catch(Exception e){
					System.out.println(" could not delete the old templates directory");
					e.printStackTrace();
					throw e;
				}
				
				
			}
		}
		// progView must be non-null; both callers pass their progress view.
		progView.setProgressText("Unpacking Lab Templates");
				
		try{
			FileUtils fu = new FileUtils();
			fu.unzip(source,labTemplDir,progView);
		}catch(Exception e){
			System.out.println("there was an error unzipping the lab templates" + e);
			e.printStackTrace();
			if(tempFolderExists) {
				File oldFile = new File(labTemplDir.getParentFile(), labTemplDir.getName() +"_BackupLabTemplates");
				// source's parent is the "LabTemp<labId>" download folder, so this removes the
				// downloaded zip along with it.
				FileUtils.deleteAll(source.getParentFile());
				replaceDirectory(oldFile, labTemplDir);
			}
			throw e;
		}
		if(tempFolderExists){
			File oldFile = new File(labTemplDir.getParentFile(), labTemplDir.getName() +"_BackupLabTemplates");
			FileUtils.deleteAll(oldFile);
		}
		FileUtils.deleteAll(source.getParentFile());
		if(!severeError) saveVersionLog( labTemplDir, version );
	}
	
	/**
	 * Moves the old directory into the place of the new one, copying and deleting if renaming fails.
	 * @param oldDirectory
	 * @param newDirectory
	 * @throws Exception
	 */
	private void replaceDirectory( File oldDirectory, File newDirectory) throws Exception{
		// rename the temporary directory to the new directory!
		if(!oldDirectory.renameTo(newDirectory)){
			
			// copy the folder over instead
			try{
				// Used when renameTo returns false: the backup is copied into place and then
				// deleted, and a failure of either step is rethrown.
				FileUtils.copyDirectory(oldDirectory, newDirectory);
			}catch(Exception e){
				System.out.println(" could not rename the lab templates directory to a temp folder ");
				e.printStackTrace();
				throw e;
			}						
			// delete the old folder
			try{
				FileUtils.deleteAll(oldDirectory);
			}catch(Exception e){
				System.out.println(" could not delete the old templates directory");
				e.printStackTrace();
				throw e;
			}
		}
	}
	
	/**
	 * Creates a new dialog on each call, sized larger on macOS. Closing it clears proceed and
	 * shows the termination notice. It is centred horizontally on the main window and placed 140
	 * px above its vertical centre. For example, a 1000×800 frame at (100,50) with width 325 gives
	 * x = 500−162+100 = 438 and y = 400−140+50 = 310.
	 */
	private void showConnectingDialog(boolean modalDialog )
	{
		connectingDialog = new JDialog(ImageMain.instance, "Connecting...", modalDialog);
		connectingDialog.addWindowListener(new WindowAdapter(){
			public void windowClosing(WindowEvent e)
			{ 
				proceed = false;
				terminateUpdate(2);
			}
		});
		connectingDialog.getContentPane().setLayout(new GridLayout(0,1,5, 5));
		int width  = 325;
		
		if(SystemPreferences.isMacOs){
			width  = 400;
		}
		connectingDialog.setSize(new Dimension(width, 100));
		Rectangle frame = null;
		if(ImageMain.instance != null) {
			frame = ImageMain.instance.getBounds();
		} else {
			Dimension screen = Toolkit.getDefaultToolkit().getScreenSize();
			frame = new Rectangle(0,0,screen.width, screen.height);
		}
		connectingDialog.setLocation((int)(frame.getWidth()/2-width/2+frame.getX()), (int)(frame.getHeight()/2-140+frame.getY()));
	}

	/**
	 * Only shows the notice and disposes the connecting dialog; running worker threads are not
	 * stopped and check proceed instead.
	 */
	public void terminateUpdate(int value)
	{
		SwingUtils.showMessageLater(mainWindow, "<html>Update incomplete.", "Update terminated", JOptionPane.WARNING_MESSAGE);
		
		if( connectingDialog != null) connectingDialog.dispose();
	}
	
	/**
	 * Uses reflection to check that Updater has runUpdate(HashMap, HashMap), returning false if
	 * the class or the method cannot be found.
	 */
	private static boolean canRunUpdater(){
		
		boolean canRun = true;
		try{
			Class updaterClass = Class.forName ("com.torberel.update.Updater");
			Class hashMapClass = Class.forName ("java.util.HashMap");
			updaterClass.getMethod("runUpdate", new Class[]{ hashMapClass, hashMapClass });				
		}catch(Exception e){
			System.err.println(" error " + e);
			canRun = false;
		}
		return canRun;
	}
	
	/**
	 * For each temporary-to-final pair, the existing file is backed up to "<final>.tmp2" and the
	 * new file copied in, each step checked by size with a rename fallback. If the new copy fails,
	 * the backup is restored and the pair marked failure; if the restore also fails it is marked
	 * severe. A successful swap logs the version and deletes the temporary and backup files. A
	 * severe result or a failure shows a message and ends the process.
	 */
	private static void applyFileSwaps(HashMap fileSwaps, HashMap fileVersions )
	{
		if( fileSwaps == null ) {
			return;
		}
		boolean failure = false;
		boolean severe  = false;
		for(Iterator i = fileSwaps.entrySet().iterator(); i.hasNext(); )
		{
			Map.Entry entry = (Map.Entry) i.next();
			File srcFile = (File) entry.getKey();
			File toBeSwappedFile = (File) entry.getValue();
			// Kept because toBeSwappedFile may be replaced below, while fileVersions is keyed by
			// the original final file.
			File toBeSwappedOldName = toBeSwappedFile;
			File toBeSwappedNewName = new File( toBeSwappedFile.getAbsolutePath() );
			File swappingFile = new File(toBeSwappedFile.getAbsolutePath() + ".tmp2" );
			
			boolean hasBackup = toBeSwappedFile.exists();
			if(hasBackup)
			{
				// Replaces toBeSwappedFile with the result of findExistingFile and makes it
				// writable before it is copied and deleted.
				toBeSwappedFile = FileUtils.findExistingFile(toBeSwappedFile);
				FileUtils.makeWritable(toBeSwappedFile);
			}
			try{
				// back up the file to be replaced
				long szToBeSwapped = -1;
				if(hasBackup)
				{
					szToBeSwapped = toBeSwappedFile.length();
					FileUtils.copyFile(toBeSwappedFile, swappingFile);
					// A backup whose size differs from the original, or one that is missing, is
					// retried as a rename of the original.
					if(!swappingFile.exists() || swappingFile.length() != szToBeSwapped)
					{
						// just rename the old one
						toBeSwappedFile.renameTo(swappingFile);
					}
				}
				// If no verified backup exists, the original is left alone and this pair counts as
				// a failure.
				if(hasBackup && (!swappingFile.exists() || swappingFile.length() != szToBeSwapped))
				{
					failure = true;
				}else{
					if(hasBackup) FileUtils.deleteFile(toBeSwappedFile);
					
					// copy the new one to the old location
					long szSrc = srcFile.length();
					FileUtils.copyFile(srcFile, toBeSwappedNewName);
					if(!toBeSwappedNewName.exists() || toBeSwappedNewName.length() != szSrc)
					{
						srcFile.renameTo(toBeSwappedNewName);
					}
					// Checked against the source length again, since the rename fallback above may
					// have moved the source itself.
					if(!toBeSwappedNewName.exists() || toBeSwappedNewName.length() != srcFile.length())
					{
						if(hasBackup)
						{
							// failed to copy over the new one, but we still have an old one.
							FileUtils.copyFile(swappingFile, toBeSwappedNewName);
							if(!toBeSwappedNewName.exists() || toBeSwappedNewName.length() != swappingFile.length())
							{
								swappingFile.renameTo(toBeSwappedNewName);
							}
							
							// The old file is back in place, so the new download is discarded and
							// the pair counts only as a failure, not a severe error.
							if(toBeSwappedNewName.exists() && toBeSwappedNewName.length() == swappingFile.length())
							{
								FileUtils.deleteFile( srcFile );
								FileUtils.deleteFile( swappingFile );
								failure = true;
							}else{
								severe = true;
							}
						}else{
							FileUtils.deleteFile(srcFile);
							failure = true;
						}
					}else{
						saveVersionLog( toBeSwappedNewName, (String) fileVersions.get(toBeSwappedOldName) );
						
						// everything went smoothly, we can delete the source and swap file.
						if(hasBackup) FileUtils.deleteFile(swappingFile);
						FileUtils.deleteFile(srcFile);
					}
				}
			}catch(Exception e){
				failure = true;
				System.err.println(" ERROR updating system files: ");
				e.printStackTrace();
			}
		}
		
			
		// A severe error takes priority over a plain failure; when every swap succeeds, no message
		// is shown and the method returns.
		if( severe ) {
			showSystemUpdateError();
		}
		else if(failure){
			showSystemUpdateIncomplete();
		}
	}
	
	private static void showSystemUpdateError()
	{
		String msg =
			"<html>PLEASE NOTE: There was a problem updating your system files. <p>" +
			"There is a chance that when you try to restart the program, <p>" +
			"nothing will happen. If if this is the case, please try and <p>" +
			"reinstall the program using your CD. NOTE: Your projects will <p>" +
			"not be deleted or affected in any way.";
		showMessageAndExit( msg, "Error Updating", JOptionPane.ERROR_MESSAGE );
	}
	
	private static void showSystemUpdateIncomplete()
	{
		String msg =
			"<html>PLEASE NOTE: There was a problem updating your system files. <p>" +
			"Your program should not be affected, but in the off chance <p>" +
			"you cannot restart the program, please try and reinstall it <p>" +
			"using your CD. NOTE: Your projects will not be deleted or <p>" +
			"affected in any way.";
		showMessageAndExit( msg, "Update incomplete", JOptionPane.ERROR_MESSAGE );
	}
	
	/**
	 * invokeLater calls run on the event dispatch thread; the Thread wrapper only serves as a
	 * Runnable and is never started. The process exits with status 0 after the dialog is
	 * dismissed.
	 */
	private static void showMessageAndExit(final String text, final String title, final int messageType)
	{
		SwingUtilities.invokeLater (
			new Thread(new Runnable()
			{
				public void run()
				{
					JOptionPane.showMessageDialog( null, text, title, messageType );
					System.exit(0);
				}
			})
		);
	}
	
	/**
	 * Reads "<target>.log" if it exists and rewrites it with each old line ending in "\n",
	 * followed by the new version with no trailing newline. For example, "1.0" becomes "1.0\n1.1".
	 * needsUpdate reads every line and keeps the newest.
	 */
	private static void saveVersionLog(File targetFile, String version)
	{
		File versionFile = new File(targetFile.getAbsolutePath() + ".log");
		try
		{
			StringBuffer previous = new StringBuffer();

			if(versionFile.exists())
			{	
				InputStreamReader isr = new FileReader(versionFile);
				BufferedReader br = new BufferedReader(isr);
				String line = br.readLine();
				while(line != null)
				{
					previous.append(line + "\n");
					line = br.readLine();
				}
				br.close();
				isr.close();
			}
			try (OutputStreamWriter osw = new FileWriter(versionFile)) {
				osw.write(previous.toString());
				osw.write(version);
			}
		}catch(Exception e){
			System.err.println(" THERE WAS AN ERROR SAVING THE NEW LOG FILE " + e);
		}
	}
	
	/**
	 * Shows the error on the event dispatch thread and, unlike showMessageAndExit, leaves the
	 * program running.
	 */
	public static void showUpdateFailure()
	{
		SwingUtilities.invokeLater(
				new Thread(new Runnable()
				{
					public void run()
					{
						Object[] options = {"OK"};
						JOptionPane.showOptionDialog(null,
						"<html>The update was unsuccessful! <p>Please try again or notify info@acme-imaging.example.</p></html>", "Error updating",
						JOptionPane.OK_OPTION,
						JOptionPane.ERROR_MESSAGE,
						null,
						options,
						options[0]);
					}
				})
			);
	}
	
	/**
	 * Builds and shows a non-modal update dialog on a new thread. It has an urgent or normal
	 * heading, a scrolling description, an optional size line and Cancel and Update buttons.
	 * Unless a manual check is running, it polls once per second until the main window has focus
	 * before becoming visible.
	 */
	private void startWebUpdateDialog(final ArrayList al)
	{
		final LabUpdateManager ref = this;
		new Thread(new Runnable(){
			public void run()
			{
				final JDialog dialog = new JDialog(ref.mainWindow, false);
				dialog.setTitle("Web Update");
				double y = 70;
				double x = 110;
				if(SystemPreferences.isMacOs){
					x = TableLayout.PREFERRED;
				}
				
				
				// Columns: 10 px margin, fill, a button column (110 px, or preferred width on
				// macOS), 10 px, a second button column, 10 px margin. Rows: margin, 70 px
				// heading, gap, fill description, gap, 25 px size line, gap, 30 px buttons,
				// margin.
				double[][] size = {{10, TableLayout.FILL, x, 10, x, 10},
						           {10, y, 10, TableLayout.FILL, 10, 25, 10, 30, 10}};
				Container cont = dialog.getContentPane();
				cont.setLayout(new TableLayout(size));
				String update = "<html><font size=+1>Web Update Available";
				if(urgencyText != null && urgencyText.equals(URGENCY_URGENT))
				{
					update = "<html><font size=4>URGENT UPDATE:<font size =3>Please run the update immediately";
				}
				update += "<font size=3><p><p>PLEASE NOTE: You will have to restart the program after updating.";
				// "1,1,4,1" spans columns 1 to 4 on the heading row; the buttons sit in columns 2
				// and 4 of the button row.
				cont.add( new JLabel(update), "1,1,4,1");
				
				String description = ref.descriptionText;
				// After a parse, descriptionText is at least "<html>", so these defaults show only
				// when no parse has set it.
				if(description == null)
				{
					description = "No descripion of update available.";
				}else if(description.equals("")){	
					description = "No description available";
				}
				
				JLabel text = new JLabel( description );
				double[][] size2 = {{350},{TableLayout.FILL}};
				JPanel side = new JPanel(new TableLayout(size2));
				side.add(text, "0,0,l,t");
				
				JScrollPane scroller = new JScrollPane(side);
				cont.add(scroller, "1,3,4,3");
				if(downloadSizeText != null)
				{
					cont.add(new JLabel(downloadSizeText), "1,5,4,5");
				}
				
				JButton cancel = new JButton( "Cancel" );
				cancel.addActionListener(new ActionListener(){
					public void actionPerformed( ActionEvent ae )
					{
						dialog.dispose();
					}
				});
				cont.add( cancel, "2,7");
				
				JButton update2 = new JButton("Update");
				update2.addActionListener(new ActionListener(){
					public void actionPerformed(ActionEvent ae)
					{
						dialog.dispose();
						// Runs on the event thread, so downloadAndInstall's modal dialog blocks
						// there while its worker downloads.
						ref.downloadAndInstall( al );
					}
				});
				cont.add( update2, "4,7");
				
				int width = 400;
				int height = 450;
				
				dialog.setResizable(false);
				
				dialog.setSize( width, height );
		
				Dimension screen = MonthNames.getScreenSize();
				// Centred on the screen, then moved 10 px to the right.
				dialog.setLocation((int)((screen.getWidth()/2)-(width/2)) + 10, (int)((screen.getHeight()/2)-(height/2)));
				// we must have the main window visible before showing any update box.
				if(!ref.checkingForUpdates)
				{
					while(!ref.mainWindow.isFocused())
					{
						try
						{
							Thread.sleep(1000);
						}catch(InterruptedException e){ e.printStackTrace(); }
					}
				}
				dialog.setVisible(true);
			}
		}).start();
	
	}
	
}
