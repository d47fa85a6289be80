package com.torberel.client;

import com.torberel.client.group.TrashGroup;
import com.torberel.utils.ImageData;
import com.torberel.utils.SwingUtils;
import com.torberel.utils.SystemPreferences;
import com.torberel.utils.XmlUtils;

import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;

import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.WindowConstants;
import javax.xml.parsers.ParserConfigurationException;

import info.clearthought.layout.TableLayout;

import org.w3c.dom.Node;
import org.xml.sax.SAXException;

/**
 * Imports images into a project on a background thread and shows the progress
 * in a small dialog.
 */
public class ImageImporter2 extends Thread 
{
	/**
	 * Queue order is import order; each queued image has its source file in fileByImage, and both
	 * are removed together.
	 */
	private LinkedList pendingImages = null;
	private HashMap fileByImage = null;
	private ArrayList failedImages = null;
	private int totalCount = 0;
	private ImageProject project = null;
	private boolean stopRequested = false;
	/**
	 * STATE_IDLE goes to STATE_PENDING_PAUSE in suspendImport when images are queued; run() turns
	 * that into STATE_SUSPENDED between images; resumeImport returns to STATE_IDLE.
	 */
	private int state = STATE_IDLE;
	private static final int STATE_IDLE = 0;
	private static final int STATE_PENDING_PAUSE = 1;
	private static final int STATE_SUSPENDED = 2;
	public static final int RESULT_OK = 0;
	public static final int RESULT_FILE_MISSING = 1;
	public static final int RESULT_NULL_IMAGE = 2;
	public static final int RESULT_PARSE_ERROR = 3;
	public static final int RESULT_OUT_OF_MEMORY = 4;
	public static final int RESULT_CORRUPT = 5;
	private boolean importInProgress = false;
	private boolean firstImage = true;
	private boolean waitingForUser = false;
	
	/**
	 * Boolean indicating if the thread is running
	 */
	private boolean threadRunning = false;
	
	/**
	 * The GUI progress dialog
	 */
	private JDialog progressDialog = null;
	private JProgressBar progressBar = null;
	private JPanel contentPanel = null;
	private JDialog suspendDialog = null;
	private JLabel priorityLabel = null;
	
	/**
	 * Creates a new ImageImporter which is associated with a project. The project is used
	 * as a resource reference for functions.
	 * 
	 * @param project
	 */
	public ImageImporter2(ImageProject project)
	{
		this.project = project;
		pendingImages = new LinkedList();
		fileByImage = new HashMap();
		failedImages = new ArrayList();
		totalCount = 0;
		try 
		{
			// Imports start at the lowest thread priority; if the change is refused, the default
			// priority stays.
			this.setPriority(MIN_PRIORITY);
		} catch(SecurityException se) { se.printStackTrace(); }
		catch(IllegalArgumentException iae) { iae.printStackTrace(); }

		createDialog();
	}

	/**
	 * Adds an image and its source file to the importer's list of images waiting to be imported.
	 * Nothing is added if either parameter is null.
	 * @param imageData
	 * @param imageFile
	 */
	public void addImage(ImageData imageData, File imageFile)
	{
		if((imageData != null) && (imageFile != null))
		{
			synchronized(pendingImages) {
				pendingImages.addLast(imageData);
				fileByImage.put(imageData, imageFile);
			}
			// totalCount counts every added image, but the progress display is refreshed only for
			// non-template images.
			totalCount++;
			if(progressDialog != null && !imageData.isTemplate())
			{
				progressBar.setMaximum(totalCount);
				progressDialog.setTitle("Importing " + totalCount + " images");
				// Progress is images added minus images still queued, e.g. 10 added with 4 pending
				// shows 6.
				progressBar.setValue(totalCount - pendingCount());
				progressDialog.getContentPane().repaint();
			}
			// Wakes run() from its idle wait on this object so the new image gets imported.
			if(!isSuspended())
				synchronized(this){ this.notifyAll(); }
		}
	}

	/**
	 * Removes an image from the list of images waiting to be imported.
	 * @param imageData
	 * @return whether a source file was registered for the image
	 */
	public boolean removeImage(ImageData imageData)
	{
		boolean hadToRemoveFile = false;
		
		synchronized(imageData)
		{
			if(imageData != null)
			{
				synchronized(pendingImages) {
					pendingImages.remove(imageData);	
					hadToRemoveFile = (fileByImage.remove(imageData) != null)?true:false;
				}
				failedImages.remove(imageData);
			}
		}
		
		return hadToRemoveFile;
	}
	
	/**
	 * Imports an image into the project. The image data should have been added to the pending queue
	 * in this importer; its registered source file is taken from the queue.
	 */
	public int importImage(ImageData imageData)
	{
		int importResult = -1;
		synchronized(imageData)
		{
			importInProgress = true;
			// An image that is no longer queued (already imported or removed) returns RESULT_OK
			// without being touched.
			if(imageData!=null && isPending(imageData))
			{
				// The image leaves the queue and the file map before loading, so a failed image is
				// not picked up again from the queue.
				File imageFile;
				synchronized(pendingImages) {
					imageFile = (File)fileByImage.remove(imageData);
					pendingImages.remove(imageData);
				}
				if(imageFile != null && imageFile.exists())
				{
					try
					{
						imageData.setOriginalFile(imageFile);
						imageData.setOrigSize(imageData.getSize());
						imageData.regenerateImages();
						
						// Projects with file version 1.3 or later read the size from the image's
						// XML file; older projects read it from the image file.
						if(project.getFileVersion()>=1.3) {
							imageData.readSizeFromNode((Node) XmlUtils.parseFile(imageData.getXmlFile()).getDocumentElement());
						} else
							imageData.loadSizeFromFile();
						
						imageData.addCropSetNow(imageData.createCropSetOfKind(project.getCurrentOrderNumber()));
						importResult = RESULT_OK;
						ImageMain.instance.getLightTablePanel().repaint();
						if(firstImage) { 
							firstImage = false; 
							ImageMain.instance.getEditPanel().setImage((Object) imageData);
						} 
						if(ImageMain.isProductionStudio) {
							ImageMain.instance.getDesignerPanel().getCompositeEditor().repaint();
						}
					} catch(IOException ioe) { 
						// Only an IOException whose message is "corrupt" shows a dialog and purges
						// the image; any other IOException is reported as a parse error and the
						// image is kept.
						if("corrupt".equals(ioe.getMessage())) {
							try {
								// The flag is set before the dialog so run() waits on this importer
								// until notifyWaiters clears it; if the dialog throws, it is
								// cleared here so run() does not wait.
								waitingForUser = true;
								showCorruptImageDialog(imageFile, imageData);
							} catch(Exception e) { 
								waitingForUser = false;
								System.err.println(" COULD NOT WAIT ");
							}

							ioe.printStackTrace();
							importResult = RESULT_CORRUPT;
						} else {
							importResult = RESULT_PARSE_ERROR; 
						}
					}
					catch(ParserConfigurationException pce) { importResult = RESULT_PARSE_ERROR; }
					catch(SAXException se) { importResult = RESULT_PARSE_ERROR;	}
					catch(OutOfMemoryError oe) 
					{
						try {
							waitingForUser = true;
							showImageTooBigDialog(imageFile, imageData);
						} catch(Exception e) { 
							waitingForUser = false;
							System.err.println(" COULD NOT WAIT ");
						}

						oe.printStackTrace();
						importResult = RESULT_OUT_OF_MEMORY;
					} catch(RuntimeException re) {
						try {
							waitingForUser = true;
							showCorruptImageDialog(imageFile, imageData);
						} catch(Exception e) { 
							waitingForUser = false;
							System.err.println(" COULD NOT WAIT ");
						}

						re.printStackTrace();
						importResult = RESULT_CORRUPT;
					}
				}
				else
					importResult = RESULT_FILE_MISSING;
			}
			else if(imageData==null)
				importResult = RESULT_NULL_IMAGE;
			else
				importResult = RESULT_OK;
			
			importInProgress = false;
		}
		// !! ---- CLEAN UP ---- !! //
		// Only once the image's lock is released: the purge tells the groups' listeners, and one
		// of them may be waiting for this image in importImage.
		if(importResult == RESULT_CORRUPT || importResult == RESULT_OUT_OF_MEMORY) {
			ImageData[] disposeImages = {imageData};
			((TrashGroup)this.project.getTrashGroup()).purgeImages(disposeImages, false);
		}
		return importResult;
	}
	
	/**
	 * Imports the given file into the imageData specified, whether or not the image is
	 * pending in this importer. A missing file yields RESULT_FILE_MISSING.
	 * 
	 * @param imageData
	 * @param imageFile
	 * @throws IOException
	 */
	public int importImageFile(ImageData imageData, File imageFile) throws IOException
	{
		int importResult = -1;
		synchronized(imageData)
		{
			importInProgress = true;
			if(imageData!=null)
			{
				// Unlike importImage, this neither checks nor changes the pending queue.
				if(imageFile != null && imageFile.exists())
				{
					try
					{
						imageData.setOriginalFile(imageFile);
						imageData.regenerateImages();
						imageData.setOrigSize(imageData.getSize());
						
						if(project.getFileVersion()>=1.3) {
							imageData.readSizeFromNode((Node) XmlUtils.parseFile(imageData.getXmlFile()).getDocumentElement());
						} else
							imageData.loadSizeFromFile();
						
						imageData.addCropSetNow(imageData.createCropSetOfKind(project.getCurrentOrderNumber()));
						
						importResult = RESULT_OK;
						ImageMain.instance.getLightTablePanel().repaint();
						if(firstImage) { 
							firstImage = false; 
							ImageMain.instance.getEditPanel().setImage((Object) imageData);
						}
					} catch(IOException ioe) { 
						if("corrupt".equals(ioe.getMessage())) {
							try {
								waitingForUser = true;
								showCorruptImageDialog(imageFile, imageData);
							} catch(Exception e) { 
								waitingForUser = false;
								System.err.println(" COULD NOT WAIT ");
							}

							ioe.printStackTrace();
							importResult = RESULT_CORRUPT;
						} else {
							importResult = RESULT_PARSE_ERROR; 
						}
					}
					catch(ParserConfigurationException pce) { importResult = RESULT_PARSE_ERROR; }
					catch(SAXException se) { importResult = RESULT_PARSE_ERROR;	}
					catch(OutOfMemoryError oe) 
					{
						try {
							waitingForUser = true;
							showImageTooBigDialog(imageFile, imageData);
						} catch(Exception e) { 
							waitingForUser = false;
							System.err.println(" COULD NOT WAIT ");
						}

						oe.printStackTrace();
						importResult = RESULT_OUT_OF_MEMORY;
					} catch(RuntimeException re) {
						try {
							waitingForUser = true;
							showCorruptImageDialog(imageFile, imageData);
						} catch(Exception e) { 
							waitingForUser = false;
							System.err.println(" COULD NOT WAIT ");
						}

						re.printStackTrace();
						importResult = RESULT_CORRUPT;
					}
				}
				else
					importResult = RESULT_FILE_MISSING;
			}
			else if(imageData==null)
				importResult = RESULT_NULL_IMAGE;
			else
				importResult = RESULT_OK;
			
			importInProgress = false;
			
		}
		// !! ---- CLEAN UP ---- !! //
		// Only once the image's lock is released: the purge tells the groups' listeners, and one
		// of them may be waiting for this image in importImage.
		if(importResult == RESULT_CORRUPT || importResult == RESULT_OUT_OF_MEMORY) {
			ImageData[] disposeImages = {imageData};
			((TrashGroup)this.project.getTrashGroup()).purgeImages(disposeImages, false);
		}
		return importResult;
	}
	
	public void disableFirstImage(){ firstImage = false; }
	
	/**
	 * Displays a message that the image specified is too big to import into the program,
	 * then wakes the importer waiting on the lock.
	 * @param imageFile
	 */
	private void showImageTooBigDialog(File imageFile, final Object importFailedLock) throws Exception
	{
		String errorMessage = null;
		String[] optionStrings = null;
		
		if(SystemPreferences.isMacOs)
			errorMessage = new StringBuffer("<html>The image:<p><p>")
		.append(imageFile.getAbsolutePath())
		.append("<p><p>")
		.append("is too big for the amount of memory allocated to <p>")
		.append(ImageMain.appName)
		.append(" (this program). This image will not <p>")
		.append("be added to your project. If you wish to allocate more <p>")
		.append("memory to the program, and know how to edit a program's <p>")
		.append("Info.plist file please do so. For assistance on this topic <p>")
		.append("please contact our customer support (contact information <p>")
		.append("available at http://www.vendor.example).")
		.toString();
		else
			errorMessage = new StringBuffer("<html>The image:<p><p>")
		.append(imageFile.getAbsolutePath())
		.append("<p><p>")
		.append("is too big for the amount of memory allocated to <p>")
		.append(ImageMain.appName)
		.append(" (this program). This image will not <p>")
		.append("be added to your project. If you wish to allocate more <p>")
		.append("memory to the program please see Preferences under <p>")
		.append("Setup on the main menu, and then select System Options.<p>")
		.toString();
		
		if(this.isSuspended())
		{
			optionStrings = new String[1];
			optionStrings[0] = "OK";
		}
		else
		{
			optionStrings = new String[2];
			optionStrings[0] = "Continue";
			optionStrings[1] = "Stop Adding Images";
		}
		
		// Index 1 is "Stop Adding Images"; when already suspended only "OK" exists, so no second
		// suspend is requested. Closing the dialog returns -1 and counts as Continue.
		if(JOptionPane.showOptionDialog(ImageMain.instance,
				errorMessage,
				"Image Too Big!",
				JOptionPane.OK_CANCEL_OPTION,
				JOptionPane.WARNING_MESSAGE,
				null,
				optionStrings,
				optionStrings[0])==1) 
		{

			this.suspendImport();
		}
		
		// Notify only after a requested suspend has been set up.
		notifyWaiters(importFailedLock); 
	}
	
	/**
	 * Same concept as showImageTooBigDialog, except that it reports that the image is corrupt
	 * or not a valid image file.
	 * 
	 * @param imageFile
	 * @param importFailedLock
	 * @throws Exception
	 */
	private void showCorruptImageDialog(File imageFile, final Object importFailedLock) throws Exception 
	{
		String errorMessage = null;
		String[] optionStrings = null;
		
		errorMessage = new StringBuffer("<html>There was an error adding the image:<p><p>")
		.append(imageFile.getAbsolutePath())
		.append("<p><p>")
		.append("Either the image data is corrupt or the file is not actually <p>")
		.append("a valid image file. Please use JPEG, JPG, TIF, TIFF, image <p>")
		.append("files only. If you would like to continue adding images press <p>")
		.append("the OK button, else press Stop Adding Images to stop.")
		.toString();	
		
		if(this.isSuspended())
		{
			optionStrings = new String[1];
			optionStrings[0] = "OK";
		}
		else
		{
			optionStrings = new String[2];
			optionStrings[0] = "Continue";
			optionStrings[1] = "Stop Adding Images";
		}
		
		if(JOptionPane.showOptionDialog(ImageMain.instance,
				errorMessage,
				"Image Is Corrupted!",
				JOptionPane.OK_CANCEL_OPTION,
				JOptionPane.WARNING_MESSAGE,
				null,
				optionStrings,
				optionStrings[0])==1) {
			this.suspendImport();
		}
		
		notifyWaiters(importFailedLock); 
	}
	
	
	protected void notifyWaiters(final Object importFailedLock) 
	{				
		// The flag is cleared under the same lock (this importer) run() holds while checking it, so
		// a dialog that has already returned leaves run() not waiting.
		if(waitingForUser) {
			synchronized(this)
			{ 
				waitingForUser = false; 
				notifyAll(); 
			}
		}
	}
	
	/**
	 * A pending image whose original was renamed is imported from its new file.
	 */
	public void update(ImageData imageData)
	{
		synchronized(imageData)
		{
			synchronized(pendingImages) {
				if(fileByImage.containsKey(imageData))
					fileByImage.put(imageData, imageData.getOriginalFile());
			}
		}
	}

	/**
	 * Gets whether the image is pending in the importer
	 */
	public boolean isPending(ImageData imageData) 
	{
		synchronized(pendingImages) { return pendingImages.contains(imageData); }
	}

	/**
	 * Returns the index of the object in the pending queue. If 0,
	 * the image is the next to be imported.
	 */
	public int indexOfPending(ImageData imageData)
	{
		synchronized(pendingImages) { return pendingImages.indexOf(imageData); }
	}

	/**
	 * Returns the number of images pending to be imported by the importer's queue
	 */
	public int pendingCount()
	{
		synchronized(pendingImages) { return pendingImages.size(); }
	}
	
	
	/**
	 * Gets whether the pending queue is empty.
	 */
	public boolean isQueueEmpty()
	{
		if(pendingCount()==0)
			return true;
		else
			return false;
	}

	/**
	 * go through list of images and import them one-by-one until there are no
	 * more images to import
	 */
	public void run() 
	{
		while(!isStopRequested()) 
		{
			threadRunning = true;
			int importResult = RESULT_OK;
			boolean needsToWait = false;
			// A requested pause takes effect only here, between images, so an image being imported
			// is never interrupted.
			synchronized(this)
			{
				if (isQueueEmpty() && !isSuspending()) {
					totalCount = 0;
					// checkFinished returns true only when no failed images remain; only then does
					// the thread idle until notified.
					needsToWait = checkFinished();
					// RESULT_FILE_MISSING here is a marker meaning "import nothing this round",
					// not a missing file.
					importResult = RESULT_FILE_MISSING;
				} 
				else if(isSuspending()) {
					if(isQueueEmpty()) {
						resumeHidden();
						needsToWait = checkFinished();
						importResult = RESULT_FILE_MISSING;
					}
					else
						{ suspendAndHide(); needsToWait = true; importResult = RESULT_FILE_MISSING; }
				}
			}
			
			if(importResult!=RESULT_FILE_MISSING) 
			{
				// The image is read before importImage removes it from the queue, so it can still
				// be recorded as failed.
				ImageData data;
				synchronized(pendingImages) { data = (ImageData)pendingImages.getFirst(); }
				importResult = importImage(data);

				// Parse errors and missing files are kept for tryFinish to locate; corrupt and
				// too-big images were already purged.
				if(importResult == RESULT_PARSE_ERROR || importResult==RESULT_FILE_MISSING)
				{
					failedImages.add(data);
				}
				
				if(data != null)
				{
					synchronized(this)
					{
						// Wait while an error dialog is still open; it may be on another thread, for
						// another image.
						if(waitingForUser) 
						{
							try { this.wait(); } catch(InterruptedException ie) { ie.printStackTrace(); }
						}
					}
				}
			}
			
			// Sleeps until addImage, resumeImport or cancel calls notifyAll on this object.
			if(needsToWait) {
				synchronized(this) {
					// Rechecked under the lock, so an image added or a resume made since the check
					// above is not missed.
					if(isQueueEmpty() || isSuspended())
					try { this.wait(); 
					} catch(InterruptedException ie) {ie.printStackTrace(); }
				}
				
				// After waking for a new batch, the total restarts from the queue size and the
				// progress bar is rebuilt.
				if(!isStopRequested() && !isSuspending()) {
					totalCount = pendingCount();
					layoutProgressBar();
				}
			}
			
			if(!isStopRequested() && progressDialog != null) {
				progressBar.setMaximum(totalCount);
				progressDialog.setTitle("Importing " + totalCount+ " images");
				progressBar.setValue(totalCount-pendingCount());
				progressDialog.getContentPane().repaint();
			}
		}
		
		threadRunning = false;
	}

	/**
	 * Requests the importer to stop, warning if images are still pending for an older
	 * file version, and gives a running import up to 20 seconds to finish.
	 */
	public void cancel() 
	{
		synchronized(this)
		{
			this.stopRequested = true;
		}
		
		// The warning appears only for projects below file version 1.3 that still have queued
		// images.
		if((project.getFileVersion()<1.3) && !isQueueEmpty())
			JOptionPane.showMessageDialog(ImageMain.instance,
					"Please note that you still have images waiting\n"
					+"to be completely imported into the program. If \n"
					+"you try to open this project in an older--pre \n"
					+"v4.0--version, abnormalities regarding those \n"
					+"incomplete pictures will occur. To avoid this\n"
					+"complication, either reopen this project and \n"
					+"allow the import to complete, or avoid opening\n"
					+"this project in any version prior to v4.0.", 
					"Import Not Complete",
					JOptionPane.WARNING_MESSAGE );
		
		// Wakes run() from its idle wait so it sees stopRequested and exits.
		synchronized(this) {
			this.notifyAll();
		}
		
		// ---- IF THREAD IS CURRENTLY RUNNING, ATTEMPT TO GIVE IT TIME TO FINISH THE CURRENT IMAGE BEFORE
		// MOVING TO THE NEXT ACTION AND REMOVING THE PANEL. ---- //
		
		if(threadRunning) {
			if(suspendDialog !=null) {
				suspendDialog.dispose();
				suspendDialog = null;
			}
			
			suspendDialog = SwingUtils.createUpdatingDialog(progressDialog);
			suspendDialog.setModal(true);
			suspendDialog.setCursor(new Cursor(Cursor.WAIT_CURSOR));
			if(progressDialog != null)
				suspendDialog.setLocation(SwingUtils.getLocationRelativeTo(suspendDialog, progressDialog));
			suspendDialog.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
			
			int timeout = 0;
			// Polls once a second, giving the import thread at most 20 seconds before the dialogs
			// are disposed.
			while(threadRunning && (timeout<20)) {
				try { 
					Thread.sleep(1000); 
					timeout++;
				} catch(Exception e) { e.printStackTrace(); }			
			}
		}
		
		if(suspendDialog != null) {
			suspendDialog.dispose();
			suspendDialog = null;
		}
		
		if(progressDialog != null) {
			progressDialog.dispose();
			progressDialog = null;
		}
	}

	public boolean isStopRequested() { 
		return stopRequested; 
	}

	/**
	 * Suspends the import. If images are pending, the import is marked as pausing and a
	 * modal wait dialog is shown until the current image has finished; otherwise the import
	 * is suspended at once. Calling resumeImport will unsuspend the import.
	 */
	public void suspendImport() 
	{
		// Acts only from the idle state; calls while pausing or suspended change nothing.
		if(this.isActive())
		{
			if(!isQueueEmpty())
			{	
				synchronized(this)
				{
					this.state = STATE_PENDING_PAUSE;
				}
				
				if(suspendDialog !=null) {
					suspendDialog.dispose();
					suspendDialog = null;
				}

				suspendDialog = SwingUtils.createUpdatingDialog(this.progressDialog);
				suspendDialog.setModal(true);
				suspendDialog.setCursor(new Cursor(Cursor.WAIT_CURSOR));
				if(progressDialog != null)
					suspendDialog.setLocation(SwingUtils.getLocationRelativeTo(suspendDialog, progressDialog));
				suspendDialog.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);

				// show() on a modal dialog blocks, so it runs on its own thread; suspendAndHide
				// disposes the dialog when run() reaches the pause.
				Thread t = new Thread() {
					public void run() {
						if(suspendDialog != null)
							suspendDialog.show();
					}
				};
				t.start();	
			}
			else {
				synchronized(this){
					this.state = STATE_SUSPENDED;
				}
				this.tryFinish();
			}
		}
	}
	
	/**
	 * Resumes a paused importer
	 */
	public void resumeImport() 
	{
		synchronized(this)
		{
			state = STATE_IDLE;
		}
		this.showDialog();
		
		synchronized(this)
		{
			notifyAll();
		}
		
		// Pauses the calling thread for up to 250 ms after waking the importer.
		try { synchronized(Thread.currentThread()){ Thread.currentThread().wait(250); } } catch(InterruptedException ie){}
	}

	public boolean isSuspended()
	{
		if(state == STATE_SUSPENDED)
			return true;
		else
			return false;
	}
	
	public boolean isSuspending()
	{
		if(state == STATE_PENDING_PAUSE)
			return true;
		else
			return false;
	}
	
	public boolean isActive()
	{
		if(state == STATE_IDLE)
			return true;
		else
			return false;
	}
	
	private synchronized void suspendAndHide()
	{
		this.state = STATE_SUSPENDED;
		if(suspendDialog !=null) 
		{
			suspendDialog.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
			suspendDialog.dispose();
			suspendDialog = null;
		}
		this.tryFinish();
	}

	private synchronized void resumeHidden()
	{
		this.state = STATE_IDLE;
		suspendDialog.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
		suspendDialog.dispose();
		suspendDialog = null;
	}

	private void increasePriority() 
	{
		// Steps MIN to NORM to MAX; at MAX the priority is unchanged.
		switch (this.getPriority()) 
		{
		case Thread.MIN_PRIORITY:
			this.setPriority(Thread.NORM_PRIORITY); 
			break;

		case Thread.NORM_PRIORITY:
			this.setPriority(Thread.MAX_PRIORITY); 
			break;
		}
		updatePriorityLabel();
	}
	
	private void updatePriorityLabel() 
	{
		String priorityString = "";
				
		// 10, 5 and 1 are MAX, NORM and MIN priority; any other value is reset to MIN and shown as
		// Slow. Each change is saved to the preferences.
		if(this.getPriority()==Thread.MAX_PRIORITY)
			priorityString = "<html><font color=green><b>Fast</b></font>";
		else if(this.getPriority() == Thread.NORM_PRIORITY) 
			priorityString = "<html><font color=#888800><b>Normal</b></font>";
		else if(this.getPriority() == Thread.MIN_PRIORITY) 
			priorityString = "<html><font color=red><b>Slow</b></font>";
		else {
			priorityString = "<html><font color=red><b>Slow</b></font>";
			this.setPriority(Thread.MIN_PRIORITY);
		}
		priorityLabel.setText(priorityString);
		
		SystemPreferences.setImportSpeed(this.getPriority());
		SystemPreferences.saveSettings();
	}
	
	private void decreasePriority() 
	{
		// Steps MAX to NORM to MIN; at MIN the priority is unchanged.
		switch (this.getPriority()) 
		{
		case Thread.MAX_PRIORITY: 
			this.setPriority(Thread.NORM_PRIORITY); 
			break;

		case Thread.NORM_PRIORITY:
			this.setPriority(Thread.MIN_PRIORITY); 
			break;	
		}
		updatePriorityLabel();
	}
	
	/**
	 * Creates the progress dialog near the top right corner of the main window.
	 */
	private synchronized void createDialog() 
	{
		if(progressDialog != null)
		{
			progressDialog.dispose();
			progressDialog = null;
		}
		
		progressDialog = new JDialog(ImageMain.instance);
		progressDialog.setResizable(false);
		progressDialog.setModal(false);
		
		Rectangle rec = ImageMain.instance.getBounds();
		// Places the dialog 320 px left of the main window's right edge, e.g. x=100 and width 1000
		// give x=780, and 70 px (25 px in production studio) below its top.
		if(!ImageMain.isProductionStudio)
			progressDialog.setLocation((int)(rec.getWidth()-320+rec.getX()), (int)(rec.getY()+70));
		else
			progressDialog.setLocation((int)(rec.getWidth()-320+rec.getX()), (int)(rec.getY()+25));
			
		progressDialog.setTitle("Importing " + totalCount + " images");
		progressDialog.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
		
		layoutProgressBar();
		
		progressDialog.addWindowListener(new WindowListener() 
		{
			public void windowClosing(WindowEvent we) { confirmSuspend(); }
			
			public void windowOpened(WindowEvent e) {}
			public void windowClosed(WindowEvent e) {}
			public void windowActivated(WindowEvent e) {}
			public void windowDeactivated(WindowEvent e) {}
			public void windowDeiconified(WindowEvent e) {}
			public void windowIconified(WindowEvent e) {}
		});
	}
	
	private synchronized void layoutProgressBar()
	{
		if(progressDialog == null)
		{
			// createDialog calls back into layoutProgressBar with the dialog now set, so the bar
			// is still built.
			createDialog(); // creates it but we won't have to handle it just return.
			return;
		}
		
		// One 312 px column; rows are 2 px, preferred height (TableLayout's -2) for the bar, then
		// 2 px.
		double[][] size = {
				{312}, // Columns
				{2, TableLayout.PREFERRED, 2}  //Rows
			};

		Container mainPanel = progressDialog.getContentPane();
		mainPanel.setLayout(new TableLayout(size));
		mainPanel.removeAll();

		// A new bar is made on every layout; callers set its maximum and value afterwards.
		progressBar = new JProgressBar(0, totalCount);
		progressBar.setStringPainted(true);
		progressBar.setPreferredSize(new Dimension(315, 20));
		
		mainPanel.add(progressBar, "0,1");
		progressDialog.invalidate();
		progressDialog.validate();
		progressDialog.repaint();
		progressDialog.pack();
	}
	
	private boolean checkFinished()
	{
		return tryFinish();
	}
	
	public void showDialog()
	{
		if(!isSuspended())
		{
			createDialog();

			progressBar.setMaximum(totalCount);
			progressDialog.setTitle("Importing " + totalCount+ " images");
			progressBar.setValue(totalCount-pendingCount());
			progressDialog.getContentPane().repaint();
			progressDialog.setVisible(true);
			progressDialog.toFront();
		}
	}
	
	public synchronized boolean tryFinish() {
		// With failed images, the user is asked to locate their originals, the found ones are
		// queued again, and false keeps run() from idling.
		if(failedImages != null && failedImages.size()>0) {
			ArrayList found = project.locateMissingOriginals(progressDialog, true, failedImages);
			failedImages = new ArrayList();
			for(int i = 0; found != null && i < found.size(); i++)
				addImage((ImageData)found.get(i), ((ImageData)found.get(i)).getOriginalFile());
			
			return false;
		} else{
			// In main window state 1 the dialog is handed over instead of being disposed
			if(ImageMain.instance.getState() == 1) {
				ImageMain.instance.splashDialog = progressDialog;
			} else {
				if(progressDialog != null) {
					// Disposed on the event thread: from another thread dispose waits for it, and
					// it may be waiting for this importer's lock.
					final JDialog finished = progressDialog;
					javax.swing.SwingUtilities.invokeLater(new Runnable() {
						public void run() { finished.dispose(); }
					});
					progressDialog = null;
				}
			}
			
			return true;
		}
	}
	
	private void confirmSuspend() 
	{
		// With nothing queued or importing, closing just finishes; otherwise the user must
		// confirm, with Continue as the default and index 0 meaning Suspend.
		if(isQueueEmpty() && !importInProgress)
		{
			tryFinish();
		}
		else
		{
			String msg = "Closing this window will suspend the\n"+
			"image imports that you have started.\n"+
			"Any images that haven't been imported\n"+
			"yet will slow the program if you try\n"+
			"to use them.";
			String[] opts = { "Suspend Import", "Continue Import" };

			if(JOptionPane.showOptionDialog(this.progressDialog,
					msg, 
					"Suspend import?", 
					JOptionPane.DEFAULT_OPTION, 
					JOptionPane.WARNING_MESSAGE, 
					null, 
					opts, 
					opts[1]) == 0) 
			{
				JOptionPane.showMessageDialog(this.progressDialog, "If you wish to resume this import,\nyou may do so at any time through the \n     Project->Add Images \nmenu option.");
				suspendImport();
			}
		}
		// else nothing happens
	}
	
	public void promptResume(ProjectWindowOpener parent)
	{
		JDialog pDialog = parent.dialog;
		if(isSuspended())
		{
			// A suspended importer with nothing left returns to idle without asking.
			if(isQueueEmpty() && !importInProgress)
				state = ImageImporter2.STATE_IDLE;
			else
			{
				String msg = "You currently have "+pendingCount()+" image"+((pendingCount()==1)?"":"s")+
				"\nwaiting to be imported. Would you\n"+
				"like to continue importing these \n"+
				"images?";
				String[] opts = { "Yes", "No" };

				if(JOptionPane.showOptionDialog(pDialog,
						msg, 
						"Resume import?", 
						JOptionPane.DEFAULT_OPTION, 
						JOptionPane.QUESTION_MESSAGE, 
						null, 
						opts, 
						opts[0]) == 0) 
				{

					resumeImport(); 							

                    if(JOptionPane.showOptionDialog(pDialog,
                            (
                                "The import has been resumed. Would you\n"+
                                "now like to continue on and add more \n"+
                                "images to the project?"
                            ),
                            "Add more images?",
                            JOptionPane.DEFAULT_OPTION,
                            JOptionPane.QUESTION_MESSAGE,
                            null,
                            opts,
                            opts[0]) == 1) {
                        // Answering "No" closes the parent's dialog; clearing pDialog affects only
                        // this local.
                        pDialog.dispose();
                        pDialog = null;
                    }
				}
			}
		}
	}

	public void updateFilePath(ImageData image)
	{
		synchronized(image)
		{
			synchronized(pendingImages) {
			if(pendingImages.contains(image))
			{
				File f = (File)fileByImage.get(image);
				// Only a queued image is updated, and it is expected to have a registered file;
				// the entry changes only when the path differs.
				if(!image.getOriginalFile().getAbsolutePath().equals(f.getAbsolutePath()))
				{
					fileByImage.remove(image);
					fileByImage.put(image, image.getOriginalFile());
				}
			}
			}
		}
	}

}
