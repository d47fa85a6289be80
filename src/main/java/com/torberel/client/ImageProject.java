/*
 * Loads, creates and saves one image-printing project kept in its own directory: a main project
 * XML, per-image XML files, group files, numbered order files and lab catalog data. Opening parses
 * the main file's top-level fields, resolves the lab, and loads images (inside the main file below
 * file version 1.3, one file per image from 1.3 on). It then loads import folders, groups, lab
 * packages and orders, and starts background import for images that still lack a low-res copy.
 * Images live in a list, a key map and the all-images group; user and ranking groups rewrite their
 * own files through listeners registered here, while trash changes trigger a main-file save.
 * Orders are stored as orderN.xml with N from 1, and main-file writes run on SaveImageProject
 * threads that serialize through the saving flag and the project's monitor.
 */
package com.torberel.client;

import com.torberel.client.album.flush.TemplateFlusher;
import com.torberel.client.group.AlbumGroup;
import com.torberel.client.group.CompositeGroup;
import com.torberel.client.group.ImageGroup;
import com.torberel.client.group.OrderedImageGroup;
import com.torberel.client.group.RankingGroup;
import com.torberel.client.group.TrashGroup;
import com.torberel.client.group.UngroupedGroup;
import com.torberel.core.design.CustomerGroups;
import com.torberel.core.ui.common.ProgressView;
import com.torberel.ui.ColorComboBox;
import com.torberel.ui.MessageDialog;
import com.torberel.utils.CropSet;
import com.torberel.utils.FileUtils;
import com.torberel.utils.ImageData;
import com.torberel.utils.ImageUtils;
import com.torberel.utils.Lab;
import com.torberel.utils.PriceList;
import com.torberel.utils.PrintSize;
import com.torberel.utils.ProgressDialog;
import com.torberel.utils.ResourceLoader;
import com.torberel.utils.SwingUtils;
import com.torberel.utils.SystemPreferences;
import com.torberel.utils.WebUtils;
import com.torberel.utils.XmlUtils;
import com.torberel.utils.order.ProductGroup;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileFilter;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.lang.reflect.InvocationTargetException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import info.clearthought.layout.TableLayout;

import org.apache.crimson.tree.XmlDocument;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/**
 * Built either by createProject, which sets up a fresh directory and a first order, or by the
 * public constructor through openProject, which reads an existing directory; the two constructors
 * run different setup sequences, so a field used on both paths has to be initialized in each.
 */
public class ImageProject
{
	private static String folioDirName = "folios";

	/**
	 * Listeners told about the current order by notifyOrderListeners; add, remove and notify all
	 * synchronize on this list, so an add or remove from another thread waits until a running
	 * notification pass ends.
	 */
	private ArrayList orderListeners = new ArrayList();
	
	private static final String IMAGE_DATA_TAG = "image-data";
	private static final String IMAGE_NAME_TAG = "image-name";
	private static final String IMAGE_ORIGINAL_FILE_TAG = "image-original-file";
	private static final String IMAGE_IMPORT_ID_TAG = "image-import-id";
	private static final String TRASH_TAG = "trash";
	private static final String NUMBER_OF_ORDERS_TAG = "number-of-orders";
	private static final String CURRENT_ORDER_NUMBER_TAG = "current-order-number";
	public static final String PROJECT_NAME_TAG = "project-name";
	private static final String PROJECT_ID_TAG = "project-id";
	public static final String LAB_ID_TAG = "lab-id";
	public static final String CHECK_RESOLUTION_TAG = "check-resolution";
	public static final String PROJECT_FILE_VERSION_TAG = "project-file-version";
	public static final String PIDCIS_TAG = "pidcis";
	/**
	 * Set by confirmLabLink after a pidcis project is bound to the current lab; the opening
	 * constructor then calls saveProjectAsync so the new lab id reaches the main project file.
	 */
	private boolean relinkedToLab = false;
	
	private ProgressDialog loadProgress = null;
	
		/** Older versions keep the image data in the main project file */
	public static final double GROUPS_FORMAT_VERSION = 1.3;
	/**
	 * Version given to projects made by the private constructor; it is public and not final, so
	 * changing it affects every project created afterwards and decides whether their images are
	 * stored per file (1.3 and up) or inside the main file.
	 */
	public static double defaultFileVersion = GROUPS_FORMAT_VERSION;
	
	public static final double OLDER_FORMAT_VERSION = 1.1;
	
	/**
	 * Stays 1.0 when the main file has no readable version, which sends that project down the
	 * older-format path because 1.0 is below GROUPS_FORMAT_VERSION.
	 */
	private double fileVersion = 1.0;
	
	private String projectName = null;
	
	private String projectId = null;

	/**
	 * True for projects made while ImageMain.isProductionStudio was set, or read as "TRUE" from
	 * the file; confirmLabLink uses it to decide whether a project must be bound to the current
	 * lab.
	 */
	private boolean pidcis = false;
	
	private ProjectPreferences settings = null;
	
	/** the directory containing all the files of this project */
	private File projectDir = null;
	
	/**
	 * Raised by confirmLabLink during lab loading but acted on only after images and template
	 * flags are loaded, because updateCropServicePrefs walks getAllImages and checks isTemplate on
	 * each.
	 */
	private boolean pendingCropServicePrefsUpdate = false;

	/**
	 * True only around the addImage call in importImage; the trash group listener reads it to skip
	 * a project save for each imported image.
	 */
	private boolean addingImage = false;
	
	/** all the images, run to run, complete and in progress that we have. */
	private Hashtable imagesById = new Hashtable();

	/**
	 * Every ImageData added through addImage, in insertion order, trashed ones included;
	 * filterImages reads it, and removeImage is the only method here that takes entries out.
	 */
	private ArrayList images = new ArrayList();

	/* the import queue */
	private ImageImporter2 importQueue = null;
	
	/**
	 * Sticky OR of each imported image's orientationMismatch; nothing in this class resets it.
	 */
	public boolean hasFlaggedImage = false;
	
	/**
	 * ImportFolder records read from "import-instance" elements of the main file and written back
	 * by buildProjectDocument.
	 */
	private ArrayList importInstances = new ArrayList();
	
	/** the current order being edited for this project*/
	private OrderProcessor currentOrder = null;	
	/**
	 * Orders in number order: position p holds the order stored in order(p+1).xml, which
	 * removeImageFromOrders and setCurrentOrder rely on.
	 */
	private ArrayList orders = new ArrayList();
	/**
	 * Number of order files; read from number-of-orders, incremented by createOrder and addOrder,
	 * and used as the new order's number, so numbers run from 1 to orderCount.
	 */
	private int orderCount = 0;
	/**
	 * One-based number of the current order, so loadOrders picks orders.get(currentOrderNumber -
	 * 1); 0 means no order yet.
	 */
	private int currentOrderNumber = 0;
	/**
	 * True only while loadOrders builds OrderProcessor objects; saveOrder returns at once while it
	 * is set.
	 */
	private boolean loadingOrders = false;
	
	/** user-defined image groups */
	private ArrayList imageGroups = new ArrayList();
	
		/** print size and layout associations */
	private ArrayList sizeLayouts = new ArrayList();
	
	/**
	 * Cache for the LastAccessedGroup file contents; null until first read or set.
	 */
	private String lastAccessedGroup = null;
	private ArrayList groupListChangedListeners = new ArrayList();
	/**
	 * Ranking groups, kept apart from imageGroups and re-sorted with RankedComparator on each add;
	 * addImage also puts new images into those whose isMaybe is true.
	 */
	private ArrayList rankingGroups = new ArrayList();

	/**
	 * Created with the project itself, before any image loads, because loadImageFiles and
	 * loadImagesFromXml mark trashed images in it while loading.
	 */
	private TrashGroup trashGroup = new TrashGroup(this);
	/**
	 * unassignedGroup and compositeGroup stay null until loadGroups creates them;
	 * fillGroupComboBox adds both, so it depends on loadGroups having run.
	 */
	private ImageGroup unassignedGroup = null;
	private ImageGroup compositeGroup = null;
	private ImageGroup allImagesGroup = null;
	private ImageGroup currentGroup = null;
	private UngroupedGroup ungroupedImages = new UngroupedGroup(this);
	
		// the Lab that we are associated with
	private Lab lab = null;
	/**
	 * Lab id read from the project file and replaced when confirmLabLink relinks;
	 * buildProjectDocument writes the current lab's own id in preference to it.
	 */
	private String labId = null;
	/**
	 * Project-level switch; shouldCheckResolution also needs the system preference to be on.
	 */
	public boolean checkResolution = true;
	/**
	 * Static, so it is shared by all projects; openProject sets it for one open and restores the
	 * previous value in finally, and setLabMismatchCheck changes it for everyone.
	 */
	private static boolean labMismatchCheck = true;
	
	/**
	 * Set by the SaveImageProject constructor, which only the synchronized save methods call, and
	 * cleared at the end of its run; the save methods wait on the monitor while it is true.
	 */
	private boolean saving = false;
	
	/**
	 * Calls each ImageGroupListChanged listener on the calling thread with no locking, unlike the
	 * order listeners.
	 */
	public void notifyGroupListChanged()
	{
		Iterator it = groupListChangedListeners.iterator();
		while (it.hasNext())
		{
			ImageGroupListChanged listener = (ImageGroupListChanged)it.next();
			listener.onProjectChanged(this);
		}
	}
	
	/**
	 * Sends currentOrder rather than the order that changed, so listeners always see the current
	 * order as it stands after the change.
	 */
	private void notifyOrderListeners(){
		synchronized(orderListeners){
			Iterator i = orderListeners.iterator();
			while( i.hasNext() ){
				((OrderListener)i.next()).onOrderChanged(currentOrder);
			}
		}
	}
	
	public void addOrderListener( OrderListener listener ){
		synchronized(orderListeners){
			orderListeners.add(listener);
		}
	}
	
	public void removeOrderListener( OrderListener listener ){
		synchronized(orderListeners){
			orderListeners.remove(listener);
		}
	}
	
	/** creates a new, empty image project with the given project name */
	public static ImageProject createProject(String name) throws Exception 
	{
		// New projects take pidcis from the global isProductionStudio flag; opened projects read
		// it from their file instead.
		ImageProject project = new ImageProject(name);
		project.pidcis = ImageMain.isProductionStudio;
		
		return project;
	}
	
	/**
	 * Finds an existing project by its stored id: for each file in the project-name directory it
	 * looks for a directory of the same name under the projects directory, parses its main XML and
	 * compares project-id. The first match is opened; null comes back when nothing matches or the
	 * name directory is empty.
	 */
	public static ImageProject openProjectById(String projectId, JProgressBar progress, Frame parent) throws Exception
	{
		File[] files = SystemPreferences.getProjectNameFilesDir().listFiles();
		
		if(files.length == 0){
			return null;
		}
		
		boolean setProg = progress!=null;
		if(setProg) progress.setMaximum(files.length);
		
		for (int i = 0; i < files.length; i++) 
		{
			if(setProg) progress.setValue(i);
			File project = new File(SystemPreferences.getProjectsDir(), files[i].getName());
			if (project.exists()) {
				File xml = SystemPreferences.getProjectXmlFile(project);
				
				Document doc = null;
				try
				{
					doc = XmlUtils.parseFile(xml);
				}
				catch(Exception e)
				{
					System.err.println("THERE WAS AN ERROR OPENING UP A PROJECT FILE "+e);
					//file may be corrupt, skip it
				} 
				if (doc != null)
				{
					String idFound = readProjectAttribute(doc, PROJECT_ID_TAG);
					if (idFound != null && projectId.equals(idFound)) 
					{
						// Passes labMismatch false, so the project-and-lab mismatch warning is not
						// shown for a project opened by id.
						return openProject(project, progress, false, parent);
					}
				}
			}
		}
		
		return null;
	}
	
	public static ImageProject openProject(File projectDir, JProgressBar progress, Frame parent) throws Exception
	{
		return openProject(projectDir, progress, true, parent);
	}
	
	public static ImageProject openProject(File projectDir, JProgressBar progress, boolean labMismatch, Frame parent) throws Exception {
		return openProject(projectDir, progress, labMismatch, parent, false);
	}
	/**
	 * Returns the opened project, or null for any failure except HaltOpenProjectException, which
	 * is rethrown so callers can tell a declined lab link, missing lab or failed catalog download
	 * from a broken file.
	 */
	public static ImageProject openProject(File projectDir, JProgressBar progress, boolean labMismatch, Frame parent, boolean silent) throws Exception
	{
			// save the current state of checking for lab mismatches
		boolean oldLabMismatch = labMismatchCheck;
		// The constructor reads labMismatchCheck through confirmLabLink, so the value for this
		// open has to be in the static field before construction starts.
		labMismatchCheck = labMismatch;
		
		try 
		{
			ImageProject project = new ImageProject(projectDir, progress, parent, silent);
			
			
			return project;
		}
		catch(HaltOpenProjectException e){
			throw e;
		}
		catch(Exception e) 
		{
			System.err.println(" error loading project "+e);
			e.printStackTrace();
			return null;
		}
		finally {
			// Restores the caller's setting even when the open throws, so one open's choice does
			// not carry into later ones.
			labMismatchCheck = oldLabMismatch;
		}
	}
	 
	/**
	 * Order matters: attributes first (they set labId, pidcis, fileVersion, settings and the
	 * current group), then the lab, images, import folders and groups, then packages and orders;
	 * exceptions not caught inside the called methods reach openProject.
	 */
	public ImageProject(File projectDir, JProgressBar progress, Frame parent, boolean silent) throws Exception
	{
		File xml = SystemPreferences.getProjectXmlFile(projectDir);
		
		// A missing or unparsable main file throws here, before any field is set.
		Document doc = XmlUtils.parseFile(xml);

		this.projectDir = projectDir;
		this.allImagesGroup = new ImageGroup("All Images", this);
		
		if(progress!=null){
			progress.setStringPainted(true);
		}
		
		readProjectAttributes(doc);
		loadLabInformation();
		// load all the images
		
		if( getFileVersion() < GROUPS_FORMAT_VERSION ){
			// Below 1.3 the image records are image-data elements in the main file; from 1.3 each
			// image has its own XML under the image-data directory.
			loadImagesFromXml(doc.getElementsByTagName(IMAGE_DATA_TAG), progress, parent, silent);
		}
		else {
			loadImageFiles(progress, parent);
		}
		
		// load import instances
		readImportInstances(doc);
		// Groups are read once images are in place; flagAlbumImages then sets the template flags
		// that updateCropServicePrefs checks further down.
		loadGroups();
		flagAlbumImages();
		
		if( lab != null ){
			// Packages are only read when a lab was resolved, because loadSizesForLab compares
			// each package's lab-id with getLab().
			loadSizesForLab(silent);
		}
		
		if(progress!=null){
			progress.setString("Loading Order...");
		}
		
		if(currentOrder == null){
			loadOrders();
		}
		
		// A relinked project needs its new lab id written, and an older-format project is saved so
		// writeMetadataXml runs for every loaded image; the save runs on its own thread.
		if( relinkedToLab || getFileVersion() < GROUPS_FORMAT_VERSION ){
			saveProjectAsync();
		}
		
		// Runs here rather than in confirmLabLink because it needs the images and their template
		// flags loaded above; clearing the flag makes it run once.
		if(pendingCropServicePrefsUpdate) {
			updateCropServicePrefs();
			pendingCropServicePrefsUpdate = false;
		}
		
		// resume importing of any images that haven't been imported yet; older-format projects
		// not opened silently have already queued them while loading
		if (silent || getFileVersion() >= GROUPS_FORMAT_VERSION) resumeImports();
	}
	
	/**
	 * Creates a new project: a time-based id, the application's current lab with its packages, a
	 * dated directory under the projects directory, a registry entry, a first order named "Order1"
	 * and the default ranking groups added by loadGroups.
	 */
	private ImageProject(String projectName) throws Exception
	{
		this.allImagesGroup = new ImageGroup("All Images", this);
		this.projectName = projectName;
		// Milliseconds since the epoch as text; getProjectId uses the same scheme for projects
		// whose file had no id.
		projectId = String.valueOf(System.currentTimeMillis());
		this.fileVersion = defaultFileVersion;
		
		setLab( ImageMain.instance.getLab() );
		
		if(lab != null){
			labId = lab.getLabId();
			loadSizesForLab(false);
		}
		
		// set up the directory for this project
		SimpleDateFormat format = new SimpleDateFormat("MMddyyyymmHHss");
		String projectDirName = format.format(new Date());
		
		projectDir = new File(SystemPreferences.getProjectsDir(), projectDirName);
		projectDir.mkdirs();
		
		// Registers the project under its display name before any order or group file exists.
		ProjectRegistry.writeProjectFile(projectName, projectDirName, labId, fileVersion);
		
		// Needs projectDir set above, because the new order's file is written under it.
		createDefaultOrder();
		
		loadGroups();
		settings = new ProjectPreferences(this);
		
		if(pendingCropServicePrefsUpdate) {
			updateCropServicePrefs();
			pendingCropServicePrefsUpdate = false;
		}
	}
	
	/**
	 * Loads the 1.3-and-later layout: each XML file in the image-data directory is one image
	 * record, parsed into an ImageData, added through addImage and marked in the trash group when
	 * flagged. The first file that fails to read or parse aborts the whole load with its
	 * exception, which makes openProject return null.
	 */
	private void loadImageFiles(JProgressBar progress, Frame parent) throws Exception{
		
		FileFilter filter = FileUtils.extensionFilter(".XML");
		File[] imgs = SystemPreferences.getImageDataDir(projectDir).listFiles(filter);
		Document doc = null;
		int i = 0;
		
		boolean setProg = progress!=null;
		if(setProg){
			progress.setMaximum(imgs.length);
			progress.setString("Loading Images...");
		}
		for(i = 0; i < imgs.length; i++){
			try{
				
				doc = XmlUtils.parseFile(imgs[i]);
				Node parent_node = doc.getDocumentElement();
				
				ImageData img = new ImageData((Element)parent_node, this);
	
				// addImage also puts the image into the all-images and ungrouped groups and
				// creates the import queue through getImportQueue.
				addImage(img);
	
				if (img.isTrash()) {
					trashGroup.markTrashed(img);
				}
				
				if(setProg) {
					progress.setValue(i+1);
				}
			}
			catch(java.io.IOException ioe){
				System.err.println("MALFORMED IMAGE DATA XML FILE! COULDN'T LOAD FILE: "+imgs[i].getName());
				ioe.printStackTrace();
				throw ioe;
			}
			catch(javax.xml.parsers.ParserConfigurationException pce){
				System.err.println("MALFORMED IMAGE DATA XML FILE! COULDN'T LOAD FILE: "+imgs[i].getName());
				pce.printStackTrace();
				throw pce;
			}
			catch(org.xml.sax.SAXException se){
				System.err.println("MALFORMED IMAGE DATA XML FILE! COULDN'T LOAD FILE: "+imgs[i].getName());
				se.printStackTrace();
				throw se;
			}
		}
	}
	
	/**
	 * Rebuilds sizeLayouts from the shared package directory, keeping only packages whose first
	 * lab-id element matches the current lab, and registers each new one with the lab as well. For
	 * a package that fails to parse, a non-silent open asks whether to delete it; deleting lets
	 * the scan go on, while cancelling or a silent open rethrows and ends the open.
	 */
	public void loadSizesForLab(boolean silent) throws Exception{
		// load up package information
		clearSizeLayouts();
		File dir = PrintPackage.getPackageDirectory();
		File[] pkges = dir.listFiles();
		int i = 0;
		
		for(i = 0; i < pkges.length; i++){
			try{
				Document pdoc =XmlUtils.parseFile(pkges[i]);
				
				NodeList nl = pdoc.getElementsByTagName("lab-id");
				
				// Takes the text of the first lab-id element anywhere in the package; a package
				// without one throws here, and that exception leaves the method.
				String pkge_labId = nl.item(0).getFirstChild().getNodeValue();
				
				Lab currLab = getLab();
				if( !currLab.getLabId().equals(pkge_labId) )
				{
					continue;
				}			
				
				PrintPackage pp = PrintPackage.fromXml(pdoc, currLab);	
				
				// contains uses the packages' equals, so a package already present is neither
				// added again nor re-registered with the lab.
				if( !getSizeLayouts().contains(pp) ){
					addSizeLayout(pp);	
					currLab.addOrReplaceProduct( pp );
				}
			}
			catch(SAXParseException se){
				se.printStackTrace();
				boolean remove = false;
				
				if(!silent){
					String message = "<html>"+ImageMain.appName+" has detected a missing or corrupt package<br>";
					message += "that is associated with an order in this project. In order to open this project,<br>";
					message += "you must delete this package, which will remove all orders for this product. To do this,<br>";
					message += "please press the 'Delete Package' button below.";
		    		
					String[] opts = new String[]{"Cancel", "Delete Package"};
					int selection = JOptionPane.showOptionDialog(ImageMain.instance, message, "Remove Package?", 
							JOptionPane.OK_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE, null, opts, opts[0]);
					
					// Button index 1 is "Delete Package"; closing the dialog returns -1 and counts
					// as cancel.
					remove = (selection == 1);
				}
				
				if( remove ){
					pkges[i].delete();
				}
				else {
					// The rethrown exception carries the original as its cause and keeps its
					// position and stack trace.
					SAXParseException p = new SAXParseException(se.toString(), 
							se.getPublicId(), se.getSystemId(), se.getLineNumber(), se.getColumnNumber(), se);
				
					p.setStackTrace(se.getStackTrace());
					
					throw p;
				}
			}
		}
	}
	
	/**
	 * On a new thread, images whose low-res file is missing are queued from their original, and
	 * those whose original is also gone go through locateMissingOriginals first. The queue is
	 * suspended as soon as it starts and is resumed, with its dialog shown, only after every
	 * candidate has been added.
	 */
	private void resumeImports()
	{
		new Thread(new Runnable()
		{
			public void run() 
			{
				ArrayList canBeRecovered = new ArrayList();
				
				// if there are any that haven't been imported, resume their import in a separate thread
				Iterator it = getAllImages().iterator();
				while (it.hasNext()) 
				{
					ImageData img = (ImageData)it.next();
					if (!img.getLowResFile().exists()) 
					{
						if(!img.getOriginalFile().exists()){
							canBeRecovered.add(img);
						}
						else{
							if(importQueue==null){
								importQueue = new ImageImporter2(ImageProject.this);
								importQueue.start();
								importQueue.suspendImport();
							}
							importQueue.addImage(img, img.getOriginalFile());
						}
					}
				}
				//attempt to load into queue images who's original files are locatable. 
				if(canBeRecovered.size()!=0){
					// Only images the user located, directly or through a chosen folder, come back
					// from this call and are queued.
					ArrayList imgs = locateMissingOriginals(null, true, canBeRecovered);
					if(imgs!=null && imgs.size()>0){
						Iterator i = imgs.iterator();
						while(i.hasNext()){
							ImageData img = (ImageData)i.next();
							
							if(importQueue==null){
								importQueue = new ImageImporter2(ImageProject.this);
								importQueue.start();
								importQueue.suspendImport();
							}
								
							importQueue.addImage(img, img.getOriginalFile());
						}
					}
				}
				if (importQueue != null && !importQueue.isQueueEmpty()) 
				{
					importQueue.showDialog();
					importQueue.resumeImport();
				}
			}
		}).start();
	}

	/** create images from file that contains xml data for each image */
	private void loadImagesFromXml(NodeList nl, JProgressBar progress, Frame parent, boolean silent)
	{
		// Loads the pre-1.3 layout from image-data elements. Each image is looked up by low-res
		// file under its name, then under its stored id, and unless silent by its original file,
		// asking the user through ImageLocator when that is missing; images are still created and
		// added when no file is found.
		int index = 0;
		
		String originalLocation = null;
		boolean trash = false;
		String img_name = null;
		String id = null;
		
		// Last ImageLocator choice; once it is 2 (BUTTON_CANCEL_REMAINING by value) no more
		// thumbnails are read or dialogs shown, and the remaining missing images are added without
		// an import entry.
		int selection = 0;
		ImageLocator locator = null;

		// Folder the user last picked; later missing originals are first looked for there under
		// their own file name.
		File customDir = null;
		//load images
		boolean setProg = progress!=null;
		if(setProg){
			progress.setMaximum(nl.getLength());
			progress.setString("Loading Images...");
		}
		
		ArrayList missingFromQueue = new ArrayList();
		
		ImageData img = null;
		for (int n = 0; n < nl.getLength(); n++) 
		{
			try
			{
				Node node = nl.item(n);
				if (node instanceof Element) 
				{
					Element e = (Element)node;
					
					img_name = XmlUtils.getChildText(e, IMAGE_NAME_TAG);
					id = XmlUtils.getChildText(e, "image-id");
					
					originalLocation = XmlUtils.getChildText(e, IMAGE_ORIGINAL_FILE_TAG);
					trash = "true".equalsIgnoreCase(e.getAttribute(TRASH_TAG));
					
					String org_id = XmlUtils.getChildText(e, IMAGE_IMPORT_ID_TAG);
					// A missing import id becomes 0; a non-numeric one throws
					// NumberFormatException, which leaves this method.
					long importId= org_id==null ? 0 : Long.parseLong(org_id);
					
					img = null;
					// An existing low-res copy under the image name means the image was already
					// imported, so it gets no import-queue entry.
					if(new File(SystemPreferences.getLowResDir(projectDir), img_name).exists()){
						img = new ImageData(projectDir,  img_name, importId, this);
					}
					else if( new File(SystemPreferences.getLowResDir(projectDir), id).exists() ){
						img = new ImageData(projectDir,  img_name, importId, node, this);
					}
					else {
						// A silent open neither asks nor queues, so images without a low-res copy
						// fall through to the fallback below.
						if(!silent){
							File imgFile = new File(originalLocation);
						
							if (!imgFile.exists() && customDir != null) 
							{
							// try to get it from the old location
								imgFile = new File(customDir, imgFile.getName());
							}
							
							BufferedImage img2 = null;
							// The thumbnail and a new ImageLocator are prepared before the
							// existence check, so the dialog has them if the original turns out to
							// be missing.
							if(selection != 2){
								img2 = ImageUtils.readImage(new File(new File(projectDir, "thumbs"), img_name));
								locator = new ImageLocator(parent, imgFile, img2, new LocateImageText());
							}
							if(imgFile.exists()){
								img = new ImageData(projectDir, img_name, importId, img_name, node, this);
								if(importQueue==null){
									importQueue = new ImageImporter2(this);
									importQueue.start();
									importQueue.suspendImport();
								}
								importQueue.addImage(img, imgFile);
							}
							else if(selection != 2){
								// Original missing and the rest not cancelled: show the locator on
								// the event thread and wait for the answer.
								System.err.println("MISSING FILE: "+originalLocation + "\n" + "CAN'T FIND ORIGINAL FILE TO ADD TO IMPORT QUEUE");
							
								try 
								{
									// invokeAndWait blocks this thread until the dialog closes;
									// interruption or an error inside the dialog is ignored and
									// the locator's current choice and file are used as they are.
									SwingUtilities.invokeAndWait( locator );
									
									selection = locator.getChoice();
									
									if(locator.getFolder()!=null){
										customDir = locator.getFolder();
									}
								} 
								catch (InterruptedException e1) 
								{
									
								} 
								catch (InvocationTargetException e1) 
								{
			
								}
								
								imgFile = locator.getFile();
								
								// Choice 0 with an existing file queues the located original; any
								// other outcome adds the image without an import entry.
								if( selection == 0 && imgFile != null && imgFile.exists() ){
									img = new ImageData(projectDir, img_name, importId, img_name, node, this);
									if(importQueue==null){
										importQueue = new ImageImporter2(this);
										importQueue.start();
										importQueue.suspendImport();
									}
									importQueue.addImage(img, imgFile);
								}
								else {
									img = new ImageData(projectDir, img_name, importId, img_name, node, this);
									missingFromQueue.add(img);
								}
							}	
							else{
								img = new ImageData(projectDir,  img_name, importId, img_name, node, this);
								missingFromQueue.add(img);
							}	
						}
					}
					// Reached on a silent open when neither low-res lookup found a file.
					if (img == null) {
						img = new ImageData(projectDir, img_name, importId, img_name, node, this);
						missingFromQueue.add(img);
					}
					img.setOriginalFile(new File(originalLocation));
					img.saveXml();
					// The trashed state comes from the trash attribute that buildProjectDocument
					// writes for trash-group images.
					addImage(img);
					if (trash) {
						trashGroup.markTrashed(img);
					}
					
					index++;
					if(setProg){
						progress.setValue(index);
					}
				}
			}
			catch(java.io.IOException e){
				e.printStackTrace();
			}
						
		}
		// The import starts only after every element has been processed, so the whole batch is
		// queued first.
		if (importQueue != null && !importQueue.isQueueEmpty()) 
		{
			importQueue.showDialog();
			importQueue.resumeImport();
		}
	}
	
	/**
	 * Marks each image returned by TemplateFlusher.listTemplateImages as a template; null entries
	 * are skipped.
	 */
	private void flagAlbumImages() throws Exception{
		ArrayList fileNames = TemplateFlusher.listTemplateImages(this);
		
		Iterator it = fileNames.iterator();
		
		while(it.hasNext()){
			ImageData img = (ImageData)it.next();
			if( img != null){
				img.setTemplate(true);
			}
		}
	}

	/**
	 * Asks once whether to search, then walks the missing images: each is tried in the last chosen
	 * folder, then shown in an ImageLocator. Images whose file is found get the new original path
	 * saved and are returned; choice 2 stops the walk, keeping those found so far. Returns null
	 * when the list is null or empty or the answer is not Yes.
	 */
	public ArrayList locateMissingOriginals(Window parent, boolean silent, ArrayList missing){
		if (missing == null || missing.isEmpty()) {
			return null;
		}
		
		// Falls back to the main window when no parent is given, as in the background import
		// threads.
		Window owner = (parent != null ? parent : ImageMain.instance);
		
		int selection = JOptionPane.showConfirmDialog(owner,
			"This project still contains one or more\n" +
			"images who's originals cannot be found.\n" +
			"Would you like to look for these\n" +
			"originals now?");
		
		if (selection == JOptionPane.YES_OPTION) 
		{
			Iterator i = missing.iterator();
    		ImageData img = null;
    		File customDir = null;
    		
    		ArrayList imgs = new ArrayList();
    		
    		while( i.hasNext() ){
    			img = (ImageData)i.next();
    			
    			File originalFile = img.getOriginalFile();
    			
				// Example: after the user picks folder D for one image, a later image recorded as
				// /old/x.jpg is first tried as D/x.jpg.
				if (!originalFile.exists() && customDir != null) 
				{
					// try to get it from the old location
					originalFile = new File(customDir, originalFile.getName());
				}
				
				if(originalFile == null || !originalFile.exists()){
					ImageLocator locator = new ImageLocator(owner, originalFile, img, new LocateImageText(), false);
					locator.showDialog(owner);
					
					selection = locator.getChoice();
					
					// 2 is BUTTON_CANCEL_REMAINING, so the rest of the list is left unlocated.
					if(selection ==2){
						break;
					}	
				
					if(locator.getFolder() != null){
						customDir = locator.getFolder();
					}
					
					originalFile = locator.getFile();
				}
			
				// Covers both the folder retry and the locator result; images still missing are
				// left unchanged.
				if( originalFile != null && originalFile.exists() ){
					img.setOriginalFile(originalFile);
					img.saveXml();
					
					imgs.add(img);
				}
    		}
    		
    		return imgs;
		}
		
		return null;
	}
	
	/**
	 * Supplies the title, message and three buttons of the cancel confirmation used by
	 * ImageLocator; the constants are indexes into getOptions, and the loaders' test for choice 2
	 * matches BUTTON_CANCEL_REMAINING by value.
	 */
	private class LocateImageText implements ImageLocator.CancelDialogText{
		public static final int BUTTON_CONTINUE = 0;
		public static final int BUTTON_SKIP = 1;
		public static final int BUTTON_CANCEL_REMAINING = 2;
		
		public String getTitle(){
			return "Cancel Import?";
		}
		
		public String getMessage(){
			return "Are you sure you want to cancel?\n" +
					"Not loading one or more images could cause problems when running\n" +
					"the program. You will be able to use the images to a very limited\n" +
					"degree (for grouping and viewing of thumbnailed images), but\n" +
					"anything beyond will either not function correctly, or will have\n" +
					"the image represented by a replacement.";
		}
		
		public String[] getOptions(){
			return new String[]{"Continue without skipping",
								"Don't load current image",
								"Cancel remaining images"};
		}
		
		public int getDefaultOption(){
			return BUTTON_CONTINUE;
		}

		public int getCancelOption() {
			return BUTTON_CONTINUE;
		}

		
	}
		
	/** read all attributes from a document */
	private void readProjectAttributes(Document doc)
	{
		// Each value comes from readProjectAttribute, which yields null when the tag is missing or
		// unreadable; only the two order counts below are required.
		projectName = readProjectAttribute(doc, PROJECT_NAME_TAG);
		projectId = readProjectAttribute(doc, PROJECT_ID_TAG);
		labId = readProjectAttribute(doc, LAB_ID_TAG);
		
		String fileV = readProjectAttribute(doc, PROJECT_FILE_VERSION_TAG);
		// An empty or unparsable version leaves fileVersion at 1.0, the older-format value.
		if(fileV != null && !"".equals(fileV)){
			try
			{
				fileVersion = Double.parseDouble(fileV);
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
		}
		
		String isPidCis = readProjectAttribute(doc, PIDCIS_TAG);
		// Any letter case of "true" sets the flag; anything else leaves the value the field
		// already had.
		if(isPidCis != null && isPidCis.equalsIgnoreCase("TRUE")){
			pidcis = true;
		}
		
		// Both counts must be present and numeric; otherwise parseInt throws and the whole open
		// fails.
		orderCount = Integer.parseInt(readProjectAttribute(doc, NUMBER_OF_ORDERS_TAG));
		currentOrderNumber = Integer.parseInt(readProjectAttribute(doc, CURRENT_ORDER_NUMBER_TAG));
		
		String check_res = readProjectAttribute(doc, CHECK_RESOLUTION_TAG);
		if(check_res != null && !"".equals(check_res) ){
		 // Boolean.valueOf treats anything but a case-insensitive "true" as false, so a value such
		 // as "yes" turns checking off.
		 checkResolution = Boolean.valueOf(check_res).booleanValue();
		}
		
		// Works here because the opening constructor creates allImagesGroup before calling this
		// method.
		settings = new ProjectPreferences(this);
		setCurrentGroup(getAllImagesGroup());
	}
	
	/**
	 * True only when both the project flag and the system-wide preference are on.
	 */
	public boolean shouldCheckResolution(){
		boolean doCheck = true;
		if(!checkResolution || !SystemPreferences.getCheckRes()){
			doCheck = false;
		}
		return doCheck;
	}
	
	/**
	 * Shared by the constructor and openProjectById; any lookup error is logged and becomes null.
	 */
	private static String readProjectAttribute(Document doc,String tag)
	{
		String text = null;
		
		try {
			text = XmlUtils.getRootChildText(doc,tag);
		} catch (Exception e) {
			System.err.println(" THERE WAS AN ERROR OPENING THE ATTRS OF THE PROJECT IN IMAGEPROJECT.java "+e);
		}
		
		return text;
	}
	
	/**
	 * Assigns a time-based id on first use when the file had none, and schedules a save to store
	 * it.
	 */
	public String getProjectId()
	{
		if (projectId == null) 
		{
			// set the project ID if it hasn't been yet
			projectId = String.valueOf(System.currentTimeMillis());
			// A save thread reaches here through buildProjectDocument while holding the project's
			// monitor with saving still true; calling saveProjectAsync from it would wait for a
			// flag only that same thread clears.
			if (!(Thread.currentThread() instanceof SaveImageProject)) {
				this.saveProjectAsync();
			}
		}
		return projectId;
	}
	
	public File getProjectDir(){
		return projectDir;
	}
	
	/**
	 * Created on first use; mkdir makes only this one level, so projectDir must already exist.
	 */
	public File getTemplatesDir(){
		File templDir = new File(projectDir, "templates");
		if( !templDir.exists() ){
			templDir.mkdir();
		}
		
		return templDir;
	}
	
	public File getLayoutsDir(){
		File layoutsDir = new File(projectDir, "layouts");
		if( !layoutsDir.exists() ){
			layoutsDir.mkdir();
		}
		
		return layoutsDir;
	}
	
	public File[] listLayouts(){
		return getLayoutsDir().listFiles();
	}
	
	public double getFileVersion(){
		return fileVersion;
	}
	
	public boolean isPidcis(){
		return pidcis;
	}

	public void setProjectName(String name)
	{
		projectName = name;
	}
	
	public String getProjectName()
	{
		return projectName;
	}
	
	public String toString()
	{
		return projectName;
	}
	
	/**
	 * Registers the image in the list and key map, adds it to the all-images and ungrouped groups
	 * and to every ranking group marked maybe, saving each such group file. It also creates and
	 * starts the import queue if none exists, since getImportQueue is called for
	 * disableFirstImage.
	 */
	public void addImage(ImageData img)
	{
		images.add(img);
		
		// A storage key of "-1" means none was assigned, so the image is keyed by getName3;
		// getImageById and removeImage follow the same rule.
		if (img.getStorageKey().equals("-1")) 
		{ 
			// no storage key, use the image name instead
			imagesById.put(img.getName3(), img);
		} 
		else 
		{
			imagesById.put(img.getStorageKey(), img);
		}
		
		getAllImagesGroup().addImage(img);
		ungroupedImages.addImage(img);
		getImportQueue().disableFirstImage();
		
		Iterator it = rankingGroups.iterator();
		while( it.hasNext() ){
			RankingGroup group = (RankingGroup)it.next();
			if(group.isMaybe()){
				group.addImage(img);
				saveGroup(group);
			}
		}
	}
	
	/**
	 * Same steps as addImage(ImageData), passing refresh on to the group adds; importImage passes
	 * false.
	 */
	public void addImage(ImageData img, boolean refresh){
		images.add(img);
		
		if (img.getStorageKey().equals("-1")) 
		{ 
			// no storage key, use the image name instead
			imagesById.put(img.getName3(), img);
		} 
		else 
		{
			imagesById.put(img.getStorageKey(), img);
		}
		
		getAllImagesGroup().addImage(img, refresh);
		ungroupedImages.addImage(img, refresh);
		getImportQueue().disableFirstImage();
		
		Iterator it = rankingGroups.iterator();
		while( it.hasNext() ){
			RankingGroup group = (RankingGroup)it.next();
			if(group.isMaybe()){
				group.addImage(img, refresh);
				saveGroup(group);
			}
		}
	}
	
	/**
	 * Drops the image from the list and key map only; its group memberships and files are left
	 * alone.
	 */
	public void removeImage(ImageData img){
		synchronized(this){
			images.remove(img);
			if (img.getStorageKey().equals("-1")) {
				imagesById.remove(img.getName3());
			}
			else {
				imagesById.remove(img.getStorageKey());
			}
		}
	}

	public void importImage(File file, long importId) throws IOException, OutOfMemoryError
	{
		importImage(file, file.getName(), importId);
	}
	
	/** create the new image and add it to our list and the import queue */
	public ImageData importImage(File file, String name, long importId) throws IOException, OutOfMemoryError
	{
		return importImage(file, name, importId, false);
	}

	/**
	 * Builds the ImageData for the file, creates and starts the queue if needed, and queues the
	 * image with importImageFile when returnNull is set or with addImage otherwise; then registers
	 * it without refreshing groups.
	 */
	public ImageData importImage(File file, String name, long importId, boolean returnNull) throws IOException, OutOfMemoryError 
	{
		ImageData imageData = null;
		
		try
		{
			imageData = new ImageData(projectDir, name, file, importId, this);
			// Once any imported image reports an orientation mismatch, the flag stays true.
			hasFlaggedImage = hasFlaggedImage || imageData.orientationMismatch;
	
			// Unlike the loaders, a queue created here is not suspended.
			if (importQueue == null) 
			{
				importQueue = new ImageImporter2(this);
				importQueue.start();
			}
			
			if(returnNull){
				importQueue.importImageFile(imageData, file);
			}
			else{
				importQueue.addImage(imageData, file);
			}
		}
		catch (OutOfMemoryError e) 
		{
			imageData = null;
			System.err.println(" OUT OF MEMORY IMPORTING IMAGE IN IMAGE PROJECT "+e);
			throw new OutOfMemoryError(e.toString());
		}
		catch (NullPointerException e) 
		{
			// A NullPointerException while creating or queuing the image also reaches callers as
			// an OutOfMemoryError.
			imageData = null;
			System.err.println(" OUT OF MEMEORY Resulting in images being null "+e);
			e.printStackTrace();
			throw new OutOfMemoryError(e.toString());
		}
		
		
		// Keeps the trash group's listener from saving the project for each image added here.
		addingImage = true;
		addImage(imageData, false);
		addingImage = false;
		
		return imageData;
	}

	/**
	 * Delegates to importQueue.importImage and compares its result with RESULT_OK; without a queue
	 * the answer is false.
	 */
	public boolean isImageImported(ImageData img)
	{
		boolean isImported = false;
		if (importQueue != null) 
		{
			// a status of 0 means the image was imported
			isImported = (importQueue.importImage(img) == ImageImporter2.RESULT_OK);
		}
		return isImported;
	}
	
	/**
	 * Only shows the queue's dialog; the queue itself stays.
	 */
	public void stopImportQueue()
	{
		if (importQueue != null) 
		{
			importQueue.showDialog();
		}
	}
	
	/**
	 * Cancels and drops the queue, so the next getImportQueue or import creates a fresh one.
	 */
	public void disposeImportQueue()
	{
		if (importQueue != null) 
		{
			importQueue.cancel();
			importQueue = null;
		}
	}
	
	/**
	 * Does nothing when no queue exists.
	 */
	public void queueImportTask(ProjectWindowOpener addImagesDialog)
	{
		if (importQueue != null) 
		{
			importQueue.promptResume(addImagesDialog);
		}
	}
	
	/**
	 * Rebuilds the low-res copies and thumbnails of the given images from their originals, on a
	 * background thread ("Update Thumbnails From Originals").
	 */
	public void queueImages(final ArrayList images)
	{
		// A failure on one image is printed and the loop moves on to the next.
		new Thread() {
			public void run() {
				for (int i = 0; i < images.size(); i++) {
					try {
						((ImageData) images.get(i)).regenerateImages();
					} catch (Throwable t) {
						t.printStackTrace();
					}
				}
			}
		}.start();
	}

	/**
	 * Creates and starts the queue lazily, unsuspended; addImage calls this for every image, so
	 * adding any image brings the queue into being.
	 */
	public ImageImporter2 getImportQueue()
	{
		if(importQueue == null){
			importQueue = new ImageImporter2(this);
			importQueue.start();
		}
		return importQueue;
	}
	
	/** re-adds the given ungrouped images in sorted order, dropping those that are not ungrouped */
	public void sortUngroupedImages(ArrayList list)
	{
		// Sorts by the type and order from system preferences, then rebuilds the ungrouped and
		// all-images groups so these images follow that order. Example: for sorted [a, b, c] where
		// b is not ungrouped, b is dropped from the list, a and c are removed from both groups and
		// added back as a, c, and each group notifies its listeners once.
		Collections.sort(list, new ImageGroup.CompareImages(SystemPreferences.getSortByType(), SystemPreferences.getSortByOrder()));
		ImageData img = null;
		// Walks backwards so removing entry i leaves the indexes of entries still to visit
		// unchanged.
		for (int i = list.size() - 1; i >= 0; i--) 
		{
			img = (ImageData)list.get(i);
			if (img != null && !ungroupedImages.containsImage(img)) 
			{
				list.remove(i);
			}
			else 
			{
				ungroupedImages.removeImage(img, false);
				getAllImagesGroup().removeImage(img, false);
			}
		}
		for (int i = 0; i < list.size(); i++) 
		{
			ungroupedImages.addImage((ImageData)list.get(i), false);
			getAllImagesGroup().addImage((ImageData)list.get(i), false);
		}
		getAllImagesGroup().notifyListeners();
		ungroupedImages.notifyListeners();
	}
	
	/** queue the given images for import again, asking for originals that can't be found */
	public void reimportImages(final ArrayList toImport)
	{
		// Same flow as resumeImports, but for the given images whether or not their low-res copy
		// exists.
		new Thread(new Runnable()
		{
			public void run() 
			{
				ArrayList canBeRecovered = new ArrayList();
				
				Iterator it = toImport.iterator();
				while (it.hasNext()) 
				{
					ImageData img = (ImageData)it.next();
					if(!img.getOriginalFile().exists()){
						canBeRecovered.add(img);
					}
					else{
						if(importQueue==null){
							importQueue = new ImageImporter2(ImageProject.this);
							importQueue.start();
							importQueue.suspendImport();
						}
						importQueue.addImage(img, img.getOriginalFile());
					}
				}
				if(canBeRecovered.size()!=0){
					ArrayList imgs = locateMissingOriginals(null, true, canBeRecovered);
					if(imgs!=null && imgs.size()>0){
						Iterator i = imgs.iterator();
						while(i.hasNext()){
							ImageData img = (ImageData)i.next();
							
							if(importQueue==null){
								importQueue = new ImageImporter2(ImageProject.this);
								importQueue.start();
								importQueue.suspendImport();
							}
								
							importQueue.addImage(img, img.getOriginalFile());
						}
					}
				}
				if (importQueue != null && !importQueue.isQueueEmpty()) 
				{
					importQueue.showDialog();
					importQueue.resumeImport();
				}
			}
		}).start();
	}
	
	public ProjectPreferences getSettings()
	{
		return settings;
	}
	
	/**
	 * Keys are storage keys, or image names for images without one.
	 */
	public Set getImageIds()
	{
		return imagesById.keySet();
	}
	
	/**
	 * A null id returns null instead of reaching the Hashtable, which rejects null keys.
	 */
	public ImageData getImageById(String id)
	{
		ImageData img = null;
		if (id != null) 
		{
			img = (ImageData)imagesById.get(id);
		}
		return img;
	}
	
	/** add an import instance, for tracking which volume/folder files were imported from */
	public void addImportInstance(ImportFolder instance)
	{
		importInstances.add(instance);
	}
	
	public ArrayList getImportInstances(){
		return (importInstances);
	}
	
	/** parse the import instances from the main project file */
	public void readImportInstances(Document doc)
	{
		// Every import-instance element in the document is read, wherever it sits.
		NodeList nl = doc.getElementsByTagName("import-instance");
		for (int n = 0; n < nl.getLength(); n++) 
		{
			Node node = nl.item(n);
			if (node instanceof Element) 
			{
				Element e = (Element)node;
				importInstances.add(new ImportFolder(e));
			}
		}
	}
	
	/** read order counts and orders */
	private void loadOrders() throws Exception
	{
		loadingOrders = true;
		//keep a list of names of which orders could not be added
		//due to them containing sizes that are not present in 
		//the associated lab.
		List removed = new ArrayList();
		
		int i = 1;//order files are numbered from 1 to n
		// Reads order1.xml through order<orderCount>.xml; the first file that fails aborts the
		// whole load with a new exception carrying the original message.
		while(i <= orderCount){
			try{
				OrderProcessor order = new OrderProcessor(getOrderFile(i), this);
				orders.add(order);
				
				// Collects descriptions of sizes the lab no longer offers, reported together in
				// one dialog once all files are read.
				removed.addAll(order.getUnavailableSizes());
			}
			catch(Exception e){
				System.err.println(" THERE WAS AN ERROR LOADING THE ORDER FILE "+e);
				e.printStackTrace();
				Exception e2 = new Exception("There was an error loading your order: \n"+e.getMessage());
				e.printStackTrace();
				throw e2;
			}
			i++;
		}
		
		loadingOrders = false;
		
		if(removed.size()>0){
			StringBuffer sb = new StringBuffer();
			sb.append("<html>One or more orders in your project could not be loaded properly<br>");
			sb.append("and had to be removed from your project. A possible cause of this is<br>");
			sb.append("that the size you ordered is no longer available through your lab.<br>");
			sb.append("The affected orders are:<br><br>");
			
			Iterator it = removed.iterator();
			while(it.hasNext()){
				sb.append(it.next());
				sb.append("<br>");
			}
			
			// One fill column and two rows; the label goes in the top row, and the scroll pane is
			// held at 125 pixels high so a long list scrolls.
			double[][] tsize = {{TableLayout.FILL}, {TableLayout.PREFERRED, TableLayout.FILL}};
			JPanel panel = new JPanel(new TableLayout(tsize));
			panel.add(new JLabel(sb.toString()), "0,0");
			
			JScrollPane pane = new JScrollPane(panel);
			pane.setPreferredSize(new Dimension(pane.getPreferredSize().width, 125));
			pane.setBorder(BorderFactory.createEmptyBorder());
			
			JOptionPane.showMessageDialog(ImageMain.instance, pane, "Orders Removed", JOptionPane.WARNING_MESSAGE);
		}
		
		if(orders.size() > 0){
			// currentOrderNumber must lie between 1 and orders.size(); a stored value outside that
			// range throws here.
			currentOrder = (OrderProcessor)orders.get(currentOrderNumber-1);
		}
		else{
			// create a default order
			currentOrderNumber--;
			// Example: with orderCount 0 the default order is named "Order1", numbered 1, written
			// to order1.xml and made current.
			createDefaultOrder();
		}
	}
	
	/** create the default order (when there are no orders) */
	public void createDefaultOrder()
	{
		// Named after the next order number, e.g. "Order3" when two orders exist.
		createOrder("Order"+String.valueOf(orderCount+1));
	}

	/**
	 * Increments orderCount, makes the new order current under that number, writes its file and
	 * appends it to orders, keeping list position and file number in step. A failure building the
	 * XML is shown in a dialog, not thrown.
	 */
	public void createOrder(String orderName)
	{
		// create the order
		orderCount++;
		currentOrderNumber = orderCount;
		currentOrder = new OrderProcessor(orderCount, orderName, this);
		
		// write the order xml document
		Document doc = null;
		try 
		{
			doc = currentOrder.buildOrderDocument(this);
		} 
		catch (Exception e) 
		{
			JOptionPane.showMessageDialog(null, "<html>There was an error saving the newly created order. <p>Please report this following error to Acme Imaging ASAP: <p><p>"+ e);
		}
		
		saveCurrentOrder(doc);

		orders.add(currentOrder);
	}
	
	/**
	 * Same as createOrder for an order built elsewhere; its number is overwritten with the next
	 * free one.
	 */
	public void addOrder(OrderProcessor order)
	{
		// create the order
		orderCount++;
		currentOrderNumber = orderCount;
		order.setOrderNumber(orderCount);
		currentOrder = order;
		
		// write the order xml document
		Document doc = null;
		try 
		{
			doc = currentOrder.buildOrderDocument(this);
		} 
		catch (Exception e) 
		{
			JOptionPane.showMessageDialog(null, "<html>There was an error saving the newly created order. <p>Please report this following error to Acme Imaging ASAP: <p><p>"+ e);
		}
		
		saveCurrentOrder(doc);

		orders.add(currentOrder);
	}
	
	public OrderProcessor getCurrentOrder()
	{
		return currentOrder;
	}
	
	/**
	 * Loads orders first if no order is current, then returns the first order whose name matches
	 * ignoring case, or null.
	 */
	public OrderProcessor getOrderByName( String name ) throws Exception{
		if( name == null ){
			return null;
		}
		if( currentOrder == null){
			loadOrders();
		}
		if( orders == null ){
			return null;
		}
		Iterator it = orders.iterator();
		OrderProcessor order = null;
		
		while( it.hasNext() ){
			order = (OrderProcessor)it.next();
			if( order.getOrderName().equalsIgnoreCase(name) ){
				return order;
			}
		}
		
		return null;
	}
	
	public boolean setCurrentOrder(Object selectedItem){
		synchronized(orders){
			if(selectedItem instanceof OrderProcessor){
				currentOrder = (OrderProcessor)selectedItem;
				int i = orders.indexOf(currentOrder);
				// The order number is the list position plus one, matching the file numbering.
				// Anything that is not a OrderProcessor is refused with false and nothing changes.
				currentOrderNumber = i+1;
				notifyOrderListeners();
				return true;
			}
			else{
				return false;
			}
		}
	}
	
	public void saveOrder(OrderProcessor workOrder)
	{
		// Constructing OrderProcessor objects from their files can call back here; skipping while
		// loading keeps those files from being rewritten as they are read.
		if(loadingOrders){
			return;
		}
		// Listeners hear before the write, and receive the current order rather than workOrder.
		notifyOrderListeners();
		
		try
		{
			// The file is picked by the order's own number, not its list position.
			writeXml(workOrder.buildOrderDocument(this), getOrderFile(workOrder.getOrderNumber()));
		}
		catch(Exception e)
		{
			System.out.println("ERROR SAVING ORDER "+e);
			e.printStackTrace();
		}
	}
	
	/**
	 * Path only: projectDir/order<i>.xml, e.g. order2.xml; a missing file is not created, only its
	 * parent directory.
	 */
	public File getOrderFile(int i)
	{
		File orderFile = new File(projectDir, "order"+String.valueOf(i)+".xml");
		
		if(!orderFile.exists()){
			orderFile.getParentFile().mkdirs();
		}
		
		return orderFile;
	}
	
	/**
	 * Writes under the current order number, so the current order must already be numbered when it
	 * is saved.
	 */
	public void saveCurrentOrder(Document doc)
	{
		writeXml(doc, getOrderFile(currentOrderNumber));
	}

	/**
	 * Serializes through Crimson's XmlDocument.write, so the document must be that implementation;
	 * an IOException is logged, not thrown.
	 */
	public void writeXml(Document doc, File xmlFile)
	{
		try
		{
			FileOutputStream out = new FileOutputStream(xmlFile);
			try {
				((XmlDocument)doc).write(out);
				out.flush();
			} finally {
				out.close();
			}
		}
		catch(java.io.IOException ioe)
		{
			System.err.println("COULD NOT SAVE THE ORDER FILE BECAUSE "+ioe);
			ioe.printStackTrace();
		}
	}
	
	public int getCurrentOrderNumber()
	{
		return currentOrderNumber;
	}
	
	public int getOrderCount()
	{
		return orderCount;
	}
	
	/** get a structure of the orders for the given image */
	public HashMap getOrdersByImage(ImageData img, CropSet set)
	{
		// Maps each order that has quantities for this image and crop set to that quantity list;
		// orders without any are left out, so an empty map means none.
		HashMap orderMap = new HashMap();
		Iterator it = orders.iterator();
		while (it.hasNext()) 
		{
			OrderProcessor order = (OrderProcessor)it.next();
			ArrayList list = order.getCropSetQuantities(img, set);
			if (list.size() > 0) 
			{
				orderMap.put(order, list);
			}
		}
		
		return orderMap;
	}
	
	/** remove all orders associated with the given crop set */
	public void removeImageFromOrders(ImageData img, CropSet set)
	{
		// i is the one-based list position, so each changed order is rewritten to the file
		// matching its place in the list.
		int i = 1;
		
		Document doc = null;
		
		Iterator it = orders.iterator();
		while (it.hasNext()) 
		{
			OrderProcessor order = (OrderProcessor)it.next();
			// Only orders that actually held the crop set are rebuilt and written.
			if(order.removeCropSet(img, set)){
				try
				{
					doc = order.buildOrderDocument(this);
					writeXml(doc, getOrderFile(i));
				}
				catch(Exception e)
				{
					System.err.println(" COULD NOT SAVE ORDER FILE WHEN REMOVING ALL CROP SET ORDERS BECAUSE "+e);
				}
			}
			i++;
		}
	}
	
	public ArrayList getOrders()
	{
		return orders;
	}
	
	public ImageGroup getTrashGroup(){
		return trashGroup;
	}
	
	public ImageGroup getAllImagesGroup(){
		return allImagesGroup;
	}
	
	public ArrayList getSizeLayouts(){
		return sizeLayouts;
	}
	
	public void clearSizeLayouts(){
		sizeLayouts.clear();
	}
	
	/**
	 * A package equal to one already listed replaces it in place. Example: for [A, B, C] and new
	 * B', B' is inserted at index 1 giving [A, B', B, C], then the old B at index 2 is removed.
	 */
	public void addSizeLayout(PrintPackage pp){
		if(!this.sizeLayouts.contains(pp)){
			sizeLayouts.add(pp);
		}
		else{
			int index = sizeLayouts.indexOf(pp);
			sizeLayouts.add(index, pp);
			sizeLayouts.remove(index+1);
		}
	}
	
	/**
	 * Scans the whole list, so when several packages share the id the last one wins; null when
	 * none match.
	 */
	public PrintPackage getSizeLayout(String id){
		PrintPackage ret = null;
		for( int i = 0; i < sizeLayouts.size(); i++ ){
			PrintPackage pp = (PrintPackage)sizeLayouts.get(i);
			if( pp.getId().equals(id) ){
				ret = pp;
			}
		}
		
		return ret;
	}
	
	/**
	 * Replaces the list reference, so the caller's list becomes the project's list.
	 */
	public void setSizeLayouts(ArrayList sizes){
		this.sizeLayouts = sizes;
	}
	
	public void addGroupListChangedListener(ImageGroupListChanged listener)
	{
		groupListChangedListeners.add(listener);
	}
	
	public void setCurrentGroup(ImageGroup group){
		currentGroup = group;
	}
	
	public ImageGroup getCurrentGroup(){
		return(currentGroup);
	}
	
	public ImageGroup getUngroupedImages(){
		return(ungroupedImages);
	}
	
	public boolean createGroup(String name)
	{
		return addGroup(new ImageGroup(name, this));
	}
	
	/** add a new group to the list */
	public boolean addGroup(ImageGroup group)
	{
		return addGroup(group, true);
	}
	
	/** add a new group to the list */
	public boolean addGroup(ImageGroup group, boolean save)
	{
		// Refused when an equal group is already listed or its text is "All Images", which is
		// reserved for allImagesGroup.
		if (imageGroups.contains(group) || group.toString().equals("All Images")) 
		{
			return false;
		}
		
		// Each later change to the group rewrites its file and refreshes the ungrouped group.
		group.addListener(new ImageGroup.ImageGroupListener()
		{
			public void onGroupChanged(ImageGroup changedGroup) 
			{
				saveGroup(changedGroup);
				refreshGroups();
			}	
		});
		
		imageGroups.add(group);
		
		Collections.sort(imageGroups, new RankingGroup.RankedComparator());
		
		// Loaders pass false, since the group was just read from its own file.
		if (save) 
		{
			saveGroup(group);
		}
		
		notifyGroupListChanged();
		
		return true;
	}
	
	public boolean addRanking(RankingGroup group)
	{
		return addRanking(group, true);
	}
	
	/**
	 * Same as addGroup, but for rankingGroups.
	 */
	public boolean addRanking(RankingGroup group, boolean save)
	{
		if (rankingGroups.contains(group) || group.toString().equals("All Images")) 
		{
			return false;
		}
		
		group.addListener(new ImageGroup.ImageGroupListener()
		{
			public void onGroupChanged(ImageGroup changedGroup) 
			{
				saveGroup(changedGroup);
				refreshGroups();
			}	
		});
		
		rankingGroups.add(group);
		
		Collections.sort(rankingGroups, new RankingGroup.RankedComparator());
		
		if (save) 
		{
			saveGroup(group);
		}
		
		notifyGroupListChanged();
		
		return true;
	}
	
	/**
	 * Only the ungrouped group is refreshed; the group listeners call this after every save.
	 */
	public void refreshGroups(){
		ungroupedImages.refresh();
	}
		
	/**
	 * The file name is the group's getName2 passed through FileUtils.toSafeFileName; loadGroups
	 * picks the group type from the "Ranking - " and "Album - " prefixes of these names.
	 */
	private File getGroupFile(ImageGroup group)
	{
		return new File(getGroupsDir(), FileUtils.toSafeFileName(group.getName2()));
	}
	
	/**
	 * Errors while building or writing are printed and swallowed.
	 */
	private void saveGroup(ImageGroup group)
	{
		try
		{
			Document doc = group.toXml();
			FileOutputStream out = new FileOutputStream(getGroupFile(group));
			try {
				((XmlDocument)doc).write(out);
				
				out.flush();
			} finally {
				out.close();
			}
		}
		catch (Exception e) 
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * The group leaves imageGroups only when its file was deleted; rankingGroups is not touched
	 * here.
	 */
	public boolean deleteGroup(ImageGroup group)
	{
		File groupFile = getGroupFile(group);
		
		boolean deleted = groupFile.delete();
		if (deleted) 
		{
			imageGroups.remove(group);
			notifyGroupListChanged();
		}
		return deleted;
	}
	
	/** return an array of all groups in the project */
	public Object[] getGroupsArray()
	{
		return imageGroups.toArray();
	}
	
	/**
	 * User groups in their sorted order, followed by the ungrouped group.
	 */
	public Object[] getGroupsWithUngrouped(){
		ArrayList arr = new ArrayList();
		Object[] groups = imageGroups.toArray(); 
		
		for(int i = 0; i < groups.length; i++){
			arr.add(groups[i]);
		}
		arr.add(ungroupedImages);
		return arr.toArray();
	}
	
	/**
	 * Searches user groups, then rankings, then the fixed names "All Images", "Composite Images",
	 * "Trash" and "Ungrouped"; a user group carrying one of those names wins over the fixed group.
	 * name must not be null.
	 */
	public ImageGroup findGroupByName(String name){
		
		Object[] groups = imageGroups.toArray();
		for(int i = 0; i < groups.length; i++){
			ImageGroup curr = (ImageGroup)groups[i];
			if(name.equals(curr.getName2()))
				return curr;
		}
		groups = rankingGroups.toArray();
		for(int i = 0; i < groups.length; i++){
			ImageGroup curr = (ImageGroup)groups[i];
			if(name.equals(curr.getName2()))
				return curr;
		}
		
		if("All Images".equals(name)){
			return getAllImagesGroup();
		}
		if("Composite Images".equals(name)){
			return getCompositeGroup();
		}
		if("Trash".equals(name)){
			return getTrashGroup();
		}
		if("Ungrouped".equals(name)){
			return getUngroupedImages();
		}
		return null;
	}
	
	private File getGroupsDir()
	{
		File dir = new File(projectDir, "groups");
		dir.mkdirs();
		return dir;
	}

	private File getLastAccessedGroupFile()
	{
		return new File(getGroupsDir(), "LastAccessedGroup");
	}
	
	/**
	 * The file is read only while the cache is empty; a missing or unreadable file leaves it null,
	 * and "Ungrouped" then becomes the cached value.
	 */
	public String getLastAccessedGroup()
	{
		// if we haven't retrieved it from the file, do so
		if (lastAccessedGroup == null) 
		{
			try
			{
				FileReader fileIn = new FileReader(getLastAccessedGroupFile());
				BufferedReader in = new BufferedReader(fileIn);
				try {
					lastAccessedGroup = in.readLine();
				} finally {
					in.close();
				}
			}
			catch (IOException e)
			{
			}
		}
		
		// if nothing found, default to the ungrouped images
		if (lastAccessedGroup == null) 
		{
			lastAccessedGroup = "Ungrouped";
		}
		
		return lastAccessedGroup;
	}
	
	public void setLastAccessedGroup(String name)
	{
		// Null or an unchanged name skips the write; write errors are ignored and the new name is
		// kept in memory.
		if(name == null || name.equals(lastAccessedGroup)) return;
		
		lastAccessedGroup = name;
		
		try
		{
			OutputStreamWriter writer = new FileWriter(getLastAccessedGroupFile());
			BufferedWriter out = new BufferedWriter(writer);
			out.write(name);
			out.flush();
			writer.flush();
			out.close();
			writer.close();
		}
		catch (IOException e)
		{
		}
	}
	
	public ColorComboBox createGroupComboBox(boolean includeComposite, boolean includeTrashed) {
		return createGroupComboBox(includeComposite, includeTrashed, ColorComboBox.WHITE, ColorComboBox.BLACK);
	}	
	
	public ColorComboBox createGroupComboBox(boolean includeComposite, boolean includeTrashed, Color bg, Color fg) {
		ColorComboBox combo = new ColorComboBox();
		fillGroupComboBox(combo, includeComposite, includeTrashed, bg, fg);
		return combo;
	}	

	public void fillGroupComboBox(ColorComboBox combo, boolean includeComposite, boolean includeTrashed) {
		fillGroupComboBox(combo, includeComposite, includeTrashed, ColorComboBox.WHITE, ColorComboBox.BLACK);
	}	

	/**
	 * Rebuilds the combo in a fixed order: all images, rankings (only with isThirdEdition), user
	 * groups, ungrouped, composite when asked for and non-empty, unassigned, and trash when asked
	 * for. The earlier selection is restored when it is still listed, otherwise the first item is
	 * chosen.
	 */
	public void fillGroupComboBox(ColorComboBox combo, boolean includeComposite, boolean includeTrashed, Color bg, Color fg)
	{
		// Read before removeAllItems clears the selection.
		ImageGroup selectedGroup = (ImageGroup)combo.getSelectedItem();
	
		combo.setDefaultBackground(bg);
		combo.setDefaultForeground(fg);
		combo.removeAllItems();
		combo.clearItemBorders();
		
		Object group = null;
		
		combo.addItem(allImagesGroup);
		if(ImageMain.isThirdEdition) {
			// With isThirdEdition a border marks the last item of each section: all images,
			// rankings and user groups.
			combo.setItemBordered(combo.getLastIndex(), true);
		}
		
		if(ImageMain.isThirdEdition) {
			Iterator it = rankingGroups.iterator();
			while(it.hasNext()){
				group = it.next();
				combo.addItem(group);
				combo.setItemBackground(combo.getLastIndex(), new Color(240, 240, 240));
				combo.setItemForeground(combo.getLastIndex(), Color.black);
			}
			
			if (rankingGroups.size() > 0) {
				combo.setItemBordered(combo.getLastIndex(), true);
			}
		}
		
		Iterator it = imageGroups.iterator();
		while(it.hasNext()){
			combo.addItem(it.next());
		}
		
		if(imageGroups.size() > 0 && ImageMain.isThirdEdition) {
			combo.setItemBordered(combo.getLastIndex(), true);
		}
		
		combo.addItem(ungroupedImages);
		
		if(includeComposite && compositeGroup.getImages().size() > 0){
			combo.addItem(compositeGroup);
		}
		
		combo.addItem(unassignedGroup);
		
		if(includeTrashed)
			combo.addItem(trashGroup);
		
		if (selectedGroup != null) 
		{
			combo.setSelectedItem(selectedGroup);
			// When the old group is no longer listed the selection stays empty, hence the fallback
			// to index 0.
			if(combo.getSelectedItem() == null)
				combo.setSelectedIndex(0);
		} 
		else 
		{
			combo.setSelectedIndex(0);
		}
	}

	public JMenu createRankingMenu(Component owner, ImageGroup currentGroup, ImageData[] images) {
		return createRankingMenu(owner, currentGroup, images, false);
	}	

	/**
	 * Builds one menu item per ranking group; choosing one adds the given images to that ranking
	 * under a wait cursor on owner, repainting owner afterwards when repaint is true.
	 */
	public JMenu createRankingMenu(Component owner, ImageGroup currentGroup, ImageData[] images, boolean repaint)
	{
		JMenu menu = new JMenu("Ranking");
		ButtonGroup rankingGroup = new ButtonGroup();
		
		Iterator it = rankingGroups.iterator();
		while(it.hasNext()){
			final RankingGroup ranking = (RankingGroup)it.next();
			
			JMenuItem item = new JMenuItem(ranking.getName2());
			final ImageData[] imagesToRank = images;
			final Component targetComponent = owner; 
			final ImageGroup current = currentGroup;
			final boolean repaintAfter = repaint;

			item.addActionListener(new ActionListener(){
				public void actionPerformed(ActionEvent e)
				{
					// Nothing happens when there are no images or the chosen ranking is the group
					// being viewed.
					if(imagesToRank != null && ranking != current) {
						targetComponent.setCursor(new Cursor(Cursor.WAIT_CURSOR));
						ranking.addImages(imagesToRank);
						if(repaintAfter) {
							targetComponent.repaint();
						}
						targetComponent.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
					}
				}
			});
			rankingGroup.add(item);
			menu.add(item);
		}
		return(menu);
	}	

	/**
	 * Reads every file in the groups directory except LastAccessedGroup, then resolves mutex
	 * names, creates the unassigned and composite groups, adds the default rankings and attaches
	 * the trash and all-images save listeners. A group file that fails to load is printed and
	 * skipped.
	 */
	private void loadGroups()
	{
		File[] files = getGroupsDir().listFiles();
		
		boolean setProg = false;
		if(loadProgress!=null){
			setProg = true;
			loadProgress.setValue(0);
			loadProgress.setMaximum(files.length);
			loadProgress.setDialogTitle("Loading Groups...");
		}
		
		for(int i = 0; i < files.length; i++){
			File img = files[i];
			if("LastAccessedGroup".equals(files[i].getName()) ){
				continue;
			}
			try{
				// The prefix decides the type: "Ranking - " gives a RankingGroup, "Album - " an
				// AlbumGroup, anything else an ImageGroup.
				if(img.getName().startsWith("Ranking - ") && img.getName().endsWith("")){
					RankingGroup grp = new RankingGroup(img, this);
					addRanking(grp, false);
				}
				else if(img.getName().startsWith("Album - ") && img.getName().endsWith("")){
					AlbumGroup grp = new AlbumGroup(img, this);
					addGroup(grp, false);
				}
				else{
					ImageGroup grp = new ImageGroup(img, this);
					addGroup(grp, false);
				}
				if(setProg){
					loadProgress.setValue(i+1);
				}
			}
			catch(Exception e){
				System.err.println(e);
			}
			
			// From 1.3 on, a file named "All Images" also fills allImagesGroup's contents.
			if( getFileVersion() >= ImageProject.GROUPS_FORMAT_VERSION && img.getName().equals("All Images") ){
				getAllImagesGroup().loadFromFile(img, this);
			}
		}
		
		// Runs only after every group file has been read.
		Iterator it = imageGroups.iterator();
		while(it.hasNext()){
			ImageGroup grp = (ImageGroup)it.next();
			grp.resolveMutexNames();
		}
		it = rankingGroups.iterator();
		while(it.hasNext()){
			ImageGroup grp = (ImageGroup)it.next();
			grp.resolveMutexNames();
		}
		
		unassignedGroup = new OrderedImageGroup(this);
		
		compositeGroup = new CompositeGroup(this);
		
		// Adds the default ranking groups not already in imageGroups; addRanking itself also
		// refuses any equal ranking already loaded from file.
		Set set = RankingGroup.createRankingGroups(this);
		
		it = set.iterator();
		while( it.hasNext() ){
			RankingGroup grp = (RankingGroup)it.next();
			if( !imageGroups.contains(grp) ) {
				addRanking(grp);
			}
		}
		
		// Trash changes trigger a main-file save, except while importImage is adding an image or
		// while the group is marked dirty.
		trashGroup.addListener(new ImageGroup.ImageGroupListener(){
			public void onGroupChanged(ImageGroup group){
				if( !addingImage && !group.dirty ){
					saveProjectAsync();
				}
			}
		});
		
		// All-images changes go to the group's own file from 1.3 on; older projects keep image
		// records in the main file, so they get a full save instead.
		getAllImagesGroup().addListener(new ImageGroup.ImageGroupListener(){
			public void onGroupChanged(ImageGroup group){
				if(getFileVersion() >= GROUPS_FORMAT_VERSION){
					saveGroup(group);
				}
				else{
					saveProjectFull();
				}
				refreshGroups();
			}
		});
	}
	
	/**
	 * Returns the images from the list whose isTrash equals the argument.
	 */
	private ArrayList filterImages(boolean trash)
	{	
		ArrayList list = new ArrayList();
		
		Iterator it = images.iterator();
		while (it.hasNext()) 
		{
			ImageData img = (ImageData)it.next();
			if( img.isTrash() == trash ){
				list.add(img);
			}
		}
		return list;
	}
	
	/**
	 * Passes true, so it returns the images flagged as trash.
	 */
	public ArrayList getCompletedImages()
	{
		return filterImages(true);
	}
	
	/**
	 * Returns the thread that TrashGroup.trashAsync gives for the image.
	 */
	public Thread getImageThread(final ImageData img){
		return ((TrashGroup)getTrashGroup()).trashAsync(img);
	}
	
	public ImageGroup getUnassignedGroup(){
		return unassignedGroup;
	}
	
	public ImageGroup getCompositeGroup()
	{
		return compositeGroup;
	}
	
	public ArrayList getRankings(){
		return rankingGroups;
	}
	
	public ArrayList getAllImages()
	{
		return getAllImagesGroup().getImages();
	}
	
	/**
	 * Writes the static field, so the check changes for every project.
	 */
	public void setLabMismatchCheck(boolean check) {
		labMismatchCheck = check;
	}
	
	/**
	 * Also pushes the lab into ImageMain.instance, so setting a project's lab changes the
	 * application's current lab.
	 */
	public void setLab(Lab lab){
		this.lab = lab;
		ImageMain.instance.setLab(lab);
	}
	
	public String getLabId(){
		return(labId);
	}
	
	public Lab getLab(){
		return(lab);
	}
	
	 /* Loads the lab for this project. In Production Studio the project's
	 * CIS catalog is used, downloading it first if it is missing.
	 */
	private void loadLabInformation() throws HaltOpenProjectException
	{
		// Starts from the application's current lab. With isProductionStudio set, a project-local
		// cislab.xml catalog, downloaded when missing, replaces it. When no lab results or
		// isProjectionTool is set, the lab is looked up by the stored labId; confirmLabLink runs
		// on both paths, and product maps are rebuilt when a lab is present.
		setLab(ImageMain.instance.getLab());
		
		if(ImageMain.isProductionStudio){
			// check for cis catalog
			try{
				File catalog = new File(getProjectDir(), "cislab.xml");
				
				// if we don't have a catalog
				if( !catalog.exists() )
				{
					// this isn't a default lab, so download it
					if(!"997421".equals(labId))
					{
						downloadCatalog();
					}
				}
				
				// Also runs right after a download, so a freshly extracted catalog is loaded in
				// the same pass.
				if( catalog.exists() ){
					// load the catalog and set the lab
					Document d = XmlUtils.parseFile(catalog);
					setLab( new Lab(d) );
				}				
			}catch(HaltOpenProjectException hope)
			{
				// A failed download halts the open; any other catalog error is printed and the
				// application's lab is kept.
				throw hope;
			}
			catch(Exception e){
				e.printStackTrace();
			}
		}
		
		if( lab == null || ImageMain.isProjectionTool ){
			boolean setProg = false;
			if(loadProgress!=null){
				setProg = true;
				loadProgress.setMaximum(1);
				loadProgress.setValue(0);
				loadProgress.setDialogTitle("Loading Lab Information...");
			}
			
			lab = Lab.getLabById(labId);
			if( lab != null ){
				ImageMain.instance.setLab( lab );
				lab.rebuildProductMaps(this);
			}
			if(setProg){
				loadProgress.setValue(1);
			
			}
			
			confirmLabLink();
		}
		else {
			confirmLabLink();
			lab.rebuildProductMaps(this);
		}
	}
	
	/**
	 * Downloads the catalog for the lab with the given lab id.
	 * @throws HaltOpenProjectException 
	 */
	private void downloadCatalog() throws HaltOpenProjectException
	{
		MessageDialog warning = null;
		
		// The wait dialog is owned by the progress dialog's window when there is one, otherwise by
		// the main window.
		Window parent = loadProgress == null ? ImageMain.instance : SwingUtilities.getWindowAncestor(loadProgress);
		if( parent instanceof JDialog ){
			warning = new MessageDialog((JDialog)parent, "Downloading product catalog...", "Please wait while we download the corresponding catalog...",
				ResourceLoader.loadImageIcon("hourglass.gif"), true);
		}
		else {
			warning = new MessageDialog((JFrame)parent, "Downloading product catalog...", "Please wait while we download the corresponding catalog...",
				ResourceLoader.loadImageIcon("hourglass.gif"));
		}
	
		File zipFile = new File(SystemPreferences.getLabCatalogDir(), labId + ".zip");
			
		String catalogDir = WebUtils.getConfigFileUrl();
		// The download address is the configured base URL followed by "lid=" and the lab id.
		String dl_url = catalogDir + "lid=" + labId;
		
		try{
			WebUtils.downloadFile(new URL(dl_url), zipFile);
			FileUtils f_Utils = new FileUtils();
			
			f_Utils.extractZip(zipFile, this.getProjectDir(), (ProgressView)null);
		}
		catch(Exception e){
			// The partial zip is removed and the open is halted, so an open whose download fails
			// goes no further.
			FileUtils.deleteFile(zipFile);
			
			e.printStackTrace();
			String message = "<html>There was a problem downloading the catalog necessary to <br>" +
				"open this project in Production Studio.<br><br>" +
				"Please make sure that you are connected to the Internet <br>" +
				"and that your firewall is not blocking Internet access. <br><br>" +
				"If this problem persists, please report the following <br>" +
				"message to Acme Imaging: <br><br>" +
				e.toString();
			
			JOptionPane.showMessageDialog(ImageMain.instance, message, "Problem Downloading Catalog", JOptionPane.ERROR_MESSAGE, null);
			throw new HaltOpenProjectException();
		}
		finally {
			// The wait dialog closes on success and failure alike.
			warning.dispose();
		}
		
		//delete the downloaded files that are not needed
		zipFile.delete();
		(new File(getProjectDir(), "lab_splash_screen.gif")).delete();
		(new File(getProjectDir(), "lab_logo.gif")).delete();
		
		//rename existing catalog file if it exists.
		(new File(getProjectDir(), "lab.xml")).
			renameTo(new File(getProjectDir(), "cislab.xml"));
	
	}
	
	/**
	 * Handles three cases. A pidcis project with one of the two fixed lab ids, opened without
	 * isProductionStudio, needs the user's consent and a lab, chosen through LabChooserDialog if
	 * none is set; the registry, cislab.xml and template crop-service ids are then updated for it.
	 * With isProjectionTool and no lab the open halts after a message; otherwise a stored labId
	 * that differs from the lab's own id gives a warning when labMismatchCheck is on.
	 */
	private void confirmLabLink() throws HaltOpenProjectException
	{
		// if we're opening a default lab project from Production Studio
		if( !ImageMain.isProductionStudio && isPidcis() && (labId.equals("997421") || labId.equals("1")) ){
			String message = "<html>Please Note: This project was created in Production Studio. If you wish to open<p>";
			
			String labName = "which you will select in the next step";
			if( lab !=  null ){
				labName = lab.getLabName();
			}
			
			message += "the project in " + ImageMain.appName + ", the project will permanently be linked to your current<p>";
			message += "lab, " + labName + ". The project will still be accessible in Production<p>";
			message += "Studio, but in DSLP it will only open with the aforementioned lab from here on. If you would like<p>";
			message += "to continue with this, and plan on sending any and all future orders from this project to this<p>";
			message += "lab, click Continue below, otherwise please click Cancel.<p>";
    		
			String[] opts = new String[]{"Continue", "Cancel"};
			String title = "This CIS Project Is About To Be Linked to";
			if( lab != null ){
				title += ": " + lab.getLabName();
			}
			else{
				title += " a Lab";
			}
			
			int selection = JOptionPane.showOptionDialog(ImageMain.instance, message, title, 
					JOptionPane.OK_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE, null, opts, opts[1]);
			
			// Any answer but Continue, including closing the dialog, halts the open.
			if( selection != 0 ){
				throw new HaltOpenProjectException();
			}
			
			if( lab == null) {
				new LabChooserDialog(ImageMain.instance, projectName);
				
				// The project takes the application's lab after the chooser closes; if it is still
				// null the next check halts the open.
				lab = ImageMain.instance.getLab();
			}
			
			if( lab == null ){
				throw new HaltOpenProjectException();
			}
			
			// From here on the project carries the new lab's id; relinkedToLab makes the
			// constructor save it.
			labId = lab.getLabId();
			relinkedToLab = true;
			ProjectRegistry.updateProjectField(getProjectDir().getName(), labId);
			
			// save the new catalog for this cis project
			saveCisCatalog(labId);
			// Deferred because updateCropServicePrefs walks template images, which are not loaded
			// yet at this point of the open.
			pendingCropServicePrefsUpdate = true;
		}
		else if(ImageMain.isProjectionTool && lab == null) {
			String message = "<html>Please Note: This project was created with a lab that you do<p>";
			message += "not have downloaded. In order to use this project, you must<p>";
			message += "go into Setup -> Preferences, select Projection from the<p>";
			message += "list, and click on the \"Find More Labs\" button. From this<p>";
			message += "screen, select the necessary lab and click \"Add Selected Lab.\"";
			
			SwingUtils.showMessageLater(
					(Component) ImageMain.instance, (Object) message,
					"Lab Not Available", JOptionPane.WARNING_MESSAGE);
			
			throw new HaltOpenProjectException();
		}
		else if(!ImageMain.isProductionStudio){
			if( lab != null && labMismatchCheck && labId != null && !labId.equals(lab.getLabId()) ){
					SwingUtils.showMessageLater(
							(Component) ImageMain.instance,
							(Object) ("<html>Please Note: This project appears to have been created with a different <p>" + 
							"lab's software. Continuing to use this project may cause data corruption <p>" +
							"resulting in errors from your lab. It is highly recommended that you <p>" +
							"close this project and recreate it under this lab's software."),
							"Project and lab mismatch", JOptionPane.WARNING_MESSAGE);
			}
		}
	}
	
	/* save the cis catalog for this lab */
	private void saveCisCatalog(String labId)
	{
		try{
			// Writes the document from Lab.loadLabDocument into the project directory as
			// cislab.xml, which loadLabInformation reads on later opens with isProductionStudio
			// set; failures are printed.
			Document doc = Lab.loadLabDocument(labId);
			File cisCatalog = new File(getProjectDir(), "cislab.xml");
			
			if(cisCatalog != null ){
				FileOutputStream out = new FileOutputStream(cisCatalog);
	    		((XmlDocument)doc).write(out);
	    		
	    		out.flush();
	    		out.close();
			}
			else {
				System.err.println("ERROR: Unable to save new CIS catalog file");
			}
		} catch(Exception e){
			System.err.println("ERROR: Exception caught when saving new CIS catalog file:");
			e.printStackTrace();
		}
	}
	
	/**
	 * For each template image, rewrites CropService id values equal to either of two fixed ids to
	 * lab.getBwId() or lab.getSepiaId(), and writes the template file back only when something
	 * changed.
	 */
	private void updateCropServicePrefs()
	{
		final Iterator science = getAllImages().iterator();
		while(science.hasNext()){
			final ImageData src = (ImageData)science.next();
			
			if( src.isTemplate() ){
				try{
					boolean saveFile = false;
					Document doc = src.findTemplateDocument();

					if(doc!=null){
						// Find CropService objects
						NodeList nl = doc.getElementsByTagName("CropService");
						Node id = null;
						for(int i = 0; i < nl.getLength(); ++i) {
							Node n = nl.item(i);
							// Only CropService elements with text are examined, and only their
							// first id element.
							if( (XmlUtils.getText((Element)n)) != null) {
								id = ((Element)n).getElementsByTagName("id").item(0);
								if(id != null){
									final String id_s = XmlUtils.getText((Element)id);
									if(id_s.equals("BW4829563827")){
										id.getFirstChild().setNodeValue(lab.getBwId());
										saveFile = true;
									}
									else if(id_s.equals("SEP7721937435")){
										id.getFirstChild().setNodeValue(lab.getSepiaId());
										saveFile = true;
									}
								}
							}
						}
					}

					if(saveFile){
						File f = src.findTemplateFile();
						if(f!=null){
							FileOutputStream out = new FileOutputStream(f);
							((XmlDocument)doc).write(out);
							out.flush();
							out.close();
						}
						else{
							System.err.println("ERROR: Unable to save photographer lab prefs file.");
						}
					}
				}catch(ParserConfigurationException pce){
					pce.printStackTrace();
				}catch(SAXException se){
					se.printStackTrace();
				}catch(IOException ioe){
					ioe.printStackTrace();
				}
				
			}
		}
	}

	/**
	 * Path only; the directory is not created.
	 */
	public File getLabDir()
	{
		return new File(projectDir, "lab");
	}
	
	/**
	 * Uses the product group that shows everything.
	 */
	public ArrayList getAvailableSizes(boolean all){
		return getAvailableSizes(all, ProductGroup.getShowAll());
	}
	
	/**
	 * Returns the lab's products priced by the project's price list and limited to group, followed
	 * by the price list's packages. Products listed in the price list appear only when visible and
	 * take its price; unlisted products are kept as they are; lab packages go into sizeLayouts
	 * instead. Example: lab products A, B, C with A visible at 5 and B hidden yields A at price 5,
	 * then C.
	 */
	public ArrayList getAvailableSizes(boolean all, ProductGroup group)
	{
		if(lab == null){
			return new ArrayList();
		}
		String pl_id = settings.getPriceListId();
		PriceList pl = null;
		boolean save = false;
		
		// No id in the settings: take the lab's default and store it below.
		if( pl_id == null || "".equals(pl_id)){
			pl_id = lab.getDefaultPriceListId();
			save = true;
		}
		
		//look up the price list
		pl = PriceList.getPriceList(lab, pl_id);
		
		// An id with no matching price list falls back to the lab's first one.
		if(pl == null){
			if(PriceList.hasPriceLists(lab)){
				pl = PriceList.getFirst(lab);
			}
		}
		
		// create one if necessary
		if(pl == null){
			// With no price list at all, one is made from every lab product and becomes the lab's
			// default.
			ArrayList sizes;
			try {
				sizes = lab.getProducts();
				pl = PriceList.create(sizes, lab, this);
				save = true;
				lab.setDefaultPriceListId( pl.getId() );
				lab.savePrefs();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		//be sure to save the default.
		if(save)
		try{
			// Persists the chosen id so later calls find it directly.
			settings.setPriceListId(pl.getId());
			settings.save();
		}
		catch(Exception e){
			e.printStackTrace();
		}
		
		//build the list of visible sizes with the price list's prices
		if( pl == null || pl.getLab() != lab){
			// An empty list comes back when no price list could be found or made, or it belongs to
			// another lab object.
			System.out.println("SHOULD NEVER HAPPEN: ImageProject getAvailableSizes");
			return new ArrayList();
		}
		else{
			// get the sizes for this lab
			ArrayList sizes = lab.getProducts();
			// create the hashmap with the pricelist ids and sizes
			Map priceListSizes = new HashMap();
			ArrayList plSizes = pl.getSizes();
			int i = 0;
			
			PrintSize size = null;
			
			for(i = 0; i < plSizes.size(); i++){
				size = (PrintSize)plSizes.get(i);
				// Keyed by getIdFor(this), the same key used for the lab's products below.
				priceListSizes.put(size.getIdFor(this), size);
			}
			
			ArrayList newSizes = new ArrayList();
			size = null;
			
			PrintSize temp_pl = null;
			
			for(i = 0; i < sizes.size(); i++){
				size = (PrintSize)sizes.get(i);
				
				if(size instanceof PrintPackage){
					// lab packages are kept as size layouts
					if( !sizeLayouts.contains(size) ){
						sizeLayouts.add(size);
					}
					continue;
				}
				
				temp_pl = (PrintSize)priceListSizes.get(size.getIdFor(this));
				
				// group must not be null; with the show-all group nothing is filtered.
				if(group != ProductGroup.getShowAll() && !size.getProductGroup().equals(group.getName())){
					continue;
				}
				
				if( temp_pl != null && temp_pl.isVisible() ) {
					// setPrice changes the lab's own size object, so the price stays on it after
					// this call.
					size.setPrice( temp_pl.getPrice() );
					newSizes.add(size);
				}
				else if( temp_pl == null ) {
					newSizes.add(size);
				}
			}
			
			plSizes = pl.getSizes();
			
			for(i = 0; i < plSizes.size(); i++){
				size = (PrintSize)plSizes.get(i);
				if( ! (size instanceof PrintPackage) ){
					continue;
				}
				// all admits hidden packages; otherwise only visible ones are returned.
				if( !all && !size.isVisible() ){
					continue;
				}
				
				newSizes.add(size);
			}
			
			return (newSizes);
		}
	}
	
	/**
	 * Waits on the monitor while another save runs, then starts a save thread that also rewrites
	 * image metadata; SaveImageProject's constructor sets saving before the lock is released, so a
	 * second caller waits for this save to finish. Interrupts are ignored while waiting.
	 */
	public synchronized void saveProjectAsync()
	{
		while (isSaving()) 
		{
			try 
			{
				wait();
			} 
			catch (InterruptedException e) 
			{
			}
		}
		new SaveImageProject().start();
	}

	/**
	 * Same wait as saveProjectAsync, but the thread writes only the main document, without
	 * rewriting each image's metadata.
	 */
	public synchronized void saveProjectFull()
	{
		while (isSaving()) 
		{
			try 
			{
				wait();
			} 
			catch (InterruptedException e) 
			{
			}
		}
		new SaveImageProject(true).start();
	}

	public synchronized boolean isSaving()
	{
		return saving;
	}
	
	/**
	 * Writes the main project XML on its own thread while holding the project's monitor, so
	 * isSaving and the save methods block meanwhile. The saving flag is cleared and waiters woken
	 * after the attempt, whether or not it threw an exception.
	 */
	private class SaveImageProject extends Thread
	{
		protected boolean fullSave = false;
		
		public SaveImageProject()
		{
			this(false);
		}
		
		/**
		 * Only the synchronized save methods construct it, so saving is written while they hold
		 * the monitor.
		 */
		public SaveImageProject(boolean fullSave){
			this.fullSave = fullSave;
			saving = true;
		}
		
		public void run() 
		{
			synchronized(ImageProject.this) {	
				try 
				{
					Document doc = null;
					
					if(fullSave){
						doc = buildProjectDocument();		
					}	
					else{
						doc = buildSaveDocument();
					}
				
					FileOutputStream out = new FileOutputStream(SystemPreferences.getProjectXmlFile(projectDir));
					try {
						((XmlDocument)doc).write(out);
						out.flush();
					} finally {
						out.close();
					}
					} 
				catch (Exception e) 
				{
					e.printStackTrace();
				}
				
				saving = false;
				ImageProject.this.notifyAll();
			}
		}
	}
	
	/**
	 * Builds the main document and, holding the project's monitor, has each all-images image write
	 * its metadata with false and each trash image with true.
	 */
	public Document buildSaveDocument() throws ParserConfigurationException
	{
		Document doc = buildProjectDocument();
		
		ArrayList imgs = getAllImagesGroup().getImages();
		
		synchronized(this) {
		for(int i = 0; i < imgs.size(); i++){
			((ImageData)imgs.get(i)).writeMetadataXml(false);
		}
		
		imgs = trashGroup.getImages();
		for(int i = 0; i < imgs.size(); i++){
			((ImageData)imgs.get(i)).writeMetadataXml(true);
		}
		}
		
		return doc;
	}
	
	/** get an xml document containing the data needed for this image project */
	public Document buildProjectDocument() throws ParserConfigurationException
	{
		// Root "lab-prints-project" with the fields readProjectAttributes reads back, plus
		// import-instance elements; below 1.3 it also holds one image-data element per image,
		// trash "false" for all-images and "true" for trash images, as loadImagesFromXml expects.
		Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
		
		Element root = doc.createElement("lab-prints-project");
		doc.appendChild(root);
		
		root.appendChild(XmlUtils.createTextElement(doc, PROJECT_NAME_TAG, projectName));
		// getProjectId may assign an id during this call.
		root.appendChild(XmlUtils.createTextElement(doc, PROJECT_ID_TAG, getProjectId()));
		root.appendChild(XmlUtils.createTextElement(doc, NUMBER_OF_ORDERS_TAG, String.valueOf(orderCount)));
		root.appendChild(XmlUtils.createTextElement(doc, CURRENT_ORDER_NUMBER_TAG, String.valueOf(currentOrderNumber)));
		// The lab's own id is written when a lab is set, otherwise the labId field.
		root.appendChild(XmlUtils.createTextElement(doc, LAB_ID_TAG, lab != null ? lab.getLabId() : labId));
		root.appendChild(XmlUtils.createTextElement(doc, CHECK_RESOLUTION_TAG, String.valueOf(checkResolution)));
		root.appendChild(XmlUtils.createTextElement(doc, PROJECT_FILE_VERSION_TAG, String.valueOf(fileVersion)));
		root.appendChild(XmlUtils.createTextElement(doc, PIDCIS_TAG, String.valueOf(isPidcis()) ));
		
		Iterator it = importInstances.iterator();
		Element instanceElement = null;
		
		while(it.hasNext()) 
		{
			ImportFolder instance = (ImportFolder)it.next();
			instanceElement = instance.toElement(doc);
			root.appendChild(instanceElement);
		}
		
			//only build the files if you are generating the old format
		if( getFileVersion() < GROUPS_FORMAT_VERSION ){
			ArrayList imgs = allImagesGroup.getImages();
		
			Iterator it2 = imgs.iterator(); 
			ImageData currentImage = null;
			Element imageElement = null;
		
			while(it2.hasNext()) 
			{
				currentImage = (ImageData)it2.next();
			
				imageElement = doc.createElement(IMAGE_DATA_TAG);
				imageElement.setAttribute(TRASH_TAG, "false");
				imageElement.appendChild(XmlUtils.createTextElement(doc, IMAGE_NAME_TAG, currentImage.getName3()));
				imageElement.appendChild(XmlUtils.createTextElement(doc, "image-id", currentImage.getStorageKey()));
				imageElement.appendChild(XmlUtils.createTextElement(doc, IMAGE_ORIGINAL_FILE_TAG, currentImage.getOriginalFile().getAbsolutePath()));
				imageElement.appendChild(XmlUtils.createTextElement(doc, IMAGE_IMPORT_ID_TAG, String.valueOf(currentImage.getImportId())));
			
				root.appendChild(imageElement);
			}
		
			imgs = trashGroup.getImages();
		
			it2 = imgs.iterator(); 
			currentImage = null;
		
			while(it2.hasNext()) 
			{
				currentImage = (ImageData)it2.next();
			
				imageElement = doc.createElement(IMAGE_DATA_TAG);
			
				imageElement.setAttribute(TRASH_TAG, "true");
				
				imageElement.appendChild(XmlUtils.createTextElement(doc, IMAGE_NAME_TAG, currentImage.getName3()));
				imageElement.appendChild(XmlUtils.createTextElement(doc, "image-id", currentImage.getStorageKey()));
				imageElement.appendChild(XmlUtils.createTextElement(doc, IMAGE_ORIGINAL_FILE_TAG, currentImage.getOriginalFile().getAbsolutePath()));
				imageElement.appendChild(XmlUtils.createTextElement(doc, IMAGE_IMPORT_ID_TAG, String.valueOf(currentImage.getImportId())));
		
				root.appendChild(imageElement);
			}
		}
		
		return doc;
	}
	
	/** build a design from all non-empty groups, starting with the all images group */
	public CustomerGroups createDesignForGroups()
	{
		// Collects allImagesGroup and each user group that has image names into an array, all
		// images first; returns null when none has any. Example: all images with 5 names and
		// groups with 0 and 3 names give count 2 and [all images, second group].
		CustomerGroups design = null;
		int g = 0;
		int count = 0;
		ImageGroup[] imgGroups = null;
		
		Object[] groups = getGroupsArray();
		
		if ( getAllImagesGroup().getImageNames().size() > 0)
		{
			count = 1;
		}
		
		for (g = 0; g < groups.length; g++)
		{
			ImageGroup gp = (ImageGroup)groups[g];
			if ( gp.getImageNames().size() > 0)
			{
				count ++;
			}
		}
		// The first pass only counts, so the array can be sized exactly.
		imgGroups = new ImageGroup[count];
		int nGroupID = 0;
		if ( getAllImagesGroup().getImageNames().size() > 0)
		{
			imgGroups[nGroupID] = getAllImagesGroup();
			nGroupID ++;
		}
		
		for (g = 0; g < groups.length; g++)
		{
			ImageGroup gp = (ImageGroup)groups[g];
			if ( gp.getImageNames().size() > 0)
			{
				imgGroups[nGroupID] = gp;	
				nGroupID ++;
			}
		}
		
		if(count > 0)
		{
			design = new CustomerGroups(this, imgGroups);
		}
		return( design );	
	}

	

	/**
	 * Called by notifyGroupListChanged after a group is added or deleted.
	 */
	public interface ImageGroupListChanged 
	{
		public void onProjectChanged(ImageProject project);
	}
	
	/**
	 * Receives the current order from notifyOrderListeners whenever an order is saved or the
	 * current order changes.
	 */
	public interface OrderListener {
		public void onOrderChanged(OrderProcessor order);
	}
	
	/**
	 * Non-static inner class, so creating it needs a project instance; thrown to stop an open that
	 * cannot go on, and openProject passes it through instead of returning null.
	 */
	public class HaltOpenProjectException extends Exception 
	{
		public HaltOpenProjectException(){
			super("Unable to open project");
		}
	}
}
