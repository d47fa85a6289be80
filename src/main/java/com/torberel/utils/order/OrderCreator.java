/*
 * Builds a lab order on its own thread. It gathers the images selected for the order and copies
 * their high-resolution originals, plus the member images and composite files of any albums, into
 * one or more zip parts; it then writes order.xml and extra files into every part. A new part
 * starts when the size limit would be exceeded, except when uploading: there an oversized order is
 * refused, and the finished zip goes to the registered upload listeners. The failed flag is shared
 * by every step and by the progress dialog's cancel listener, and setting it stops the copy loops.
 * Each failure handled in createOrder ends in abortOrder, which closes the streams and deletes the
 * order folder.
 */
package com.torberel.utils.order;

import com.torberel.client.ImageMain;
import com.torberel.client.ImageLocator;
import com.torberel.client.ImageProject;
import com.torberel.client.ImageRotationPanel;
import com.torberel.client.ImportFolder;
import com.torberel.client.SwingReflectionHelper;
import com.torberel.client.OrderProcessor;
import com.torberel.client.album.AlbumPanel;
import com.torberel.client.album.MatThumbnailRenderer;
import com.torberel.client.album.AlbumStorage;
import com.torberel.client.album.flush.TemplateFlusher;
import com.torberel.client.network.RemoteFileClient;
import com.torberel.ui.LabLoginDialog;
import com.torberel.utils.Lab;
import com.torberel.utils.MonthNames;
import com.torberel.utils.ProgressDialog;
import com.torberel.utils.FileUtils;
import com.torberel.utils.ImageData;
import com.torberel.utils.ImageUtils;
import com.torberel.utils.SwingUtils;
import com.torberel.utils.SystemPreferences;
import com.torberel.utils.WebUtils;
import com.torberel.utils.XmlUtils;

import java.awt.Dimension;
import java.awt.Window;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.zip.ZipOutputStream;

import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;
import javax.swing.filechooser.FileFilter;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * This runs as a Thread to create the order. While it runs it shows a
 * progress dialog with the current progress of the files being copied.
 */
public class OrderCreator extends Thread
{

	/**
	 * Listeners told about the finished zip when an upload order succeeds; every entry must be an
	 * OrderFileReadyForUpload, since notifyUploadListeners casts each one to that type.
	 */
	private ArrayList uploadListeners = new ArrayList();
	
    public void addUploadListener(OrderFileReadyForUpload listener)
    {
    	uploadListeners.add(listener);
    }
    
    public void removeUploadListener(Object listener)
    {
    	uploadListeners.remove(listener);
    }
	
	/**
	 * Called only after a successful upload order. When uploading, addImage never starts a second
	 * part, so currentZipFile holds the whole order; listeners are called in the order they were
	 * added.
	 */
	private void notifyUploadListeners()
	{
		for (Iterator i = uploadListeners.iterator(); i.hasNext();)
		{
			OrderFileReadyForUpload listener = (OrderFileReadyForUpload)i.next();
			listener.onOrderFileReady(currentZipFile, _settings);
		}
	}
	
	/**
	 * Written into the albums-info element of order.xml under the album-version key.
	 */
	public static final double albumVersion = 1.0;
	private static final String ALBUM_VERSION_KEY = "album-version";
	
	
    /**
     * The order of assignments matters: project and uploading must be set before createOrderFolder
     * reads them, and _mainWindow, _settings and uploading before initMaxFileSize. The order
     * folder is chosen here, before the thread starts, so getOrderFolder can be used at once.
     */
    public OrderCreator(ImageMain mainWindow, boolean uploading, OrderDetails settings, Window owner, OrderProcessor orderBuilder)
    {
        this.project = mainWindow.getProject();
        _mainWindow = mainWindow;
        _owner = owner;
        _settings = settings;
        this.uploading = uploading;
        orderFolder = createOrderFolder();
        
        this.orderBuilder = orderBuilder;
        this.initMaxFileSize();
    }

    /**
     * The return value of createOrder is dropped, so callers learn of a failure through hasFailed.
     */
    public void run()
    {
        createOrder();
    }

    /**
     * The steps run in a fixed order: collect the selections, open the progress dialog, log in if
     * the upload needs it, copy images into zip parts, write order.xml into every part, then close
     * the streams before the parts are handed on. Closing must come last because closing a
     * ZipOutputStream is what writes the zip's central directory. The result is null in every
     * case.
     */
    public Object createOrder()
    {
    	try 
    	{
        	Object[] collectedImages = collectImages();
        	// A null result ends creation without any dialog and without calling abortOrder.
        	if (collectedImages == null) return null;
        	
        	// failed is checked here, before any dialog or zip file exists; abortOrderCheckStub
        	// itself does nothing.
        	abortOrderCheckStub();
        	if (failed)
        	{
        		abortOrder();
				return null;
        	}
            // Sums the list sizes across folders, e.g. lists of 3 and 5 images give 8. That total
            // becomes the dialog's range, and copyHighResImages then sets levels 1 to 8.
            showProgressDialog(countImages((Map) collectedImages[0]));
            
            // set it visible
            SwingUtilities.invokeLater(progressDialog);
            // Pauses this thread for a second after the dialog is queued; an interrupt only ends
            // the pause early.
            try { Thread.sleep(1000); } catch (InterruptedException e) {}
            
            // checkLogin is false when the user cancels a login dialog or the connection checks
            // fail; the upload-terminated message is not shown on macOS.
            if (!checkLogin()) 
            {
            	failed = true;
            	abortOrder();
				if (uploading&&!SystemPreferences.isMacOs) showUploadTerminated();
				return null;
            }
            
			// collectedImages[0] maps each ImportFolder to its selected images; [1] lists the
			// images whose original path repeats an earlier selected image.
			if (!copyHighResImages((HashMap) collectedImages[0], (ArrayList)collectedImages[1]))
			{
				failed = true;
				abortOrder();
				if (uploading&&!SystemPreferences.isMacOs) showUploadTerminated();
				return null;
			}
			if (!writeOrderXml())
			{
				failed = true;
				abortOrder();
				if (uploading&&!SystemPreferences.isMacOs) showUploadTerminated();
				return null;
			}
			
			// Closing completes every part, so it has to follow writeOrderXml, which adds
			// order.xml to all parts, and precede handing the zip to listeners or offering to move
			// it.
			closeStreams();
			if (uploading) notifyUploadListeners();
			else showSuccessDialog();
			
    	}
    	catch (RuntimeException re)
    	{
    		// Catches any RuntimeException. This includes the one checkImageDimensions throws when
    		// an original cannot be read and the NullPointerException addAlbumImages throws for a
    		// missing composite.
    		String message = "<html>It appears that one or more of your high resolution images <p>" +
    			"has been corrupted by another program. Please replace the <p>" +
    			"image referenced below with one that is not corrupt. You can <p>" + 
    			"test the corrupt image in Photoshop to ensure our error is correct.<p><p>" + re;
    		SwingUtils.showMessageLater(ImageMain.instance,
									    message,
									    "Corrupt Image Detected!", 
									    JOptionPane.ERROR_MESSAGE);
    		System.err.println("PROBLEM CREATING ORDER FILE CORRUPT IMAGE" + re);
    		failed = true;
			abortOrder();
			re.printStackTrace();
    	}
        catch (Exception e)
        {
        	// Catches checked exceptions, such as the IOException writeOrderXml rethrows or the
        	// one addAlbumsInfo throws when the user declines to skip a broken album.
        	String message = "<html>There was an error creating your order. Please restart the <p>" +
        		"application and try again. If this problem persists, please <p>" +
        		"contact Northwind Imaging (see www.northwind-imaging.example for contact info) <p>" + 
        		"and we will assist you in finding and fixing the problem. <p>" +
        		"Please reference the following error: <p><p>" + e;
        	SwingUtils.showMessageLater(ImageMain.instance, 
									    message,
									    "Could Not Create Order!", 
							    		JOptionPane.ERROR_MESSAGE);
			System.err.println("PROBLEM CREATING ORDER FILE " + e);
			failed = true;
			abortOrder();
        	e.printStackTrace();
        }
        return null;
    }

	/**
	 * Uses _owner as the parent when it is a JDialog or JFrame, with alwaysOnTop true. Otherwise
	 * the main window is the parent and alwaysOnTop is false.
	 */
	private void showProgressDialog(int imageCount)
	{
		boolean alwaysOnTop = true;
		if (_owner instanceof JDialog)
        {
            progressDialog = new ProgressDialog.ThreadDialog((JDialog) _owner,
                                            imageCount,
                                            _owner.getBounds(), alwaysOnTop);
        }
        else if (_owner instanceof JFrame)
        {
            progressDialog = new ProgressDialog.ThreadDialog((JFrame) _owner,
                                            imageCount,
                                            _owner.getBounds(), alwaysOnTop);
        }
        else
        {
            progressDialog = new ProgressDialog.ThreadDialog(_mainWindow,
                                            imageCount,
                                            _mainWindow.getBounds(), !alwaysOnTop);
               
        }
		// The close button must not dispose the dialog by itself; the close goes to
		// CancelOrderWindowListener, which asks before aborting.
		progressDialog.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
		progressDialog.addWindowListener(new CancelOrderWindowListener(this));
		progressDialog.setBusy(true);
	}

    /**
     * A login is needed only when uploading and either the lab demands an authorized login or the
     * application is offline. Because && binds tighter than ||, an order that is not uploaded
     * never logs in.
     */
    protected boolean checkLogin() throws IOException
    {
		// make sure user is logged in
		if (uploading && _mainWindow.getLab().needsAuthorizedLogin() ||
			uploading && _mainWindow.isOffline())
		{
			progressDialog.setTitle("Logging into lab...");
			if (!validateLogin()) return false;
		}
		return true;
    }

    private void abortOrderCheckStub()
    {
    	// Intentionally left empty.
    }
    
    /**
     * Also true after a cancel from the progress dialog, because CancelOrderWindowListener sets
     * failed directly.
     */
    public boolean hasFailed()
    {
        return failed;
    }
    
    // returns whether to continue or not
    private boolean checkImageDimensions(ImageData image)
    {
    	// Returns whether creation should go on. A missing original passes here, because the
    	// caller only adds images whose original exists.
    	if (!image.originalExists()) return true;
    	Dimension originalDimensions = image.getOrigSize();
    	Dimension newDimensions = null;
    	try
    	{
    		// Reads the dimensions of the file now on disk. A RuntimeException while reading is
    		// rethrown with the image name, and createOrder reports that as a corrupt image.
    		newDimensions = SwingReflectionHelper.getImageDimensions(image.getOriginalFile());
    	}
    	catch (RuntimeException re)
    	{
    		throw new RuntimeException("Corrupt image: "+image.getName3());
    	}
    	if (originalDimensions.equals(newDimensions)) return true;
    	
    	// Swapped width and height, e.g. 4000 x 3000 stored and 3000 x 4000 on disk, means the
    	// file was rotated. The rotation panel keeps reappearing until the user cancels it (null)
    	// or the rotated copy no longer has swapped dimensions. A cancel stops the order.
    	if (originalDimensions.width == newDimensions.height && originalDimensions.height == newDimensions.width)
    	{
    		// if it has just been rotated, let the user rotate it back
    		do
        	{
            	editedImage = (new ImageRotationPanel(_owner, image, 1)).getRotatedFile();
            	
            	if (editedImage!=null)
            	{
            		originalDimensions = image.getOrigSize();
            		newDimensions = SwingReflectionHelper.getImageDimensions(editedImage);
            	}
        	}
    		while(editedImage != null && originalDimensions.width == newDimensions.height && originalDimensions.height == newDimensions.width);
    		if (editedImage==null) return false;
    		
    		// The rotated copy stays in editedImage. The caller zips it, then restores the
    		// previous original file and deletes the copy.
    		image.setOriginalFile(editedImage);
    		return true;
    	}
    	else
    	{
    		// Any other change, e.g. 4000 x 3000 to 3800 x 2900, only warns. "Cancel Order" is
    		// option index 0, which equals YES_OPTION, so choosing it returns false; "Continue" or
    		// closing the dialog returns true.
    		String message = "<html>It appears that the dimensions of the original high-resolution " +
    			"<p>image have been modified. This will affect how the image is cropped " + 
    			"<p>and printed at the lab. <p><p>" +
    			"The image that was modified is " + image.getName3() + ".<p>" + 
    			"The dimensions were changed from " + originalDimensions.width + " x " + originalDimensions.height + " to " +
    			newDimensions.width + " x " + newDimensions.height + ".<p><p>" +
    			"You can continue creating this order; however, it is recommended that <p>" +
    			"you cancel the order, import this as a new image, and replace any usage <p>" +
    			"of the old image with the new image (print orders, composites, etc.). <p><p>" +
    			"Would you like to continue creating this order? <p><p>";
    		Object[] options = new Object[] { "Cancel Order", "Continue" };
    		int choice = JOptionPane.showOptionDialog(_owner, 
					    		message, 
					    		"Image Has Been Cropped", 
					    		JOptionPane.YES_NO_OPTION, 
					    		JOptionPane.WARNING_MESSAGE, 
					    		null, 
					    		options, 
					    		options[0]);
    		if (choice == JOptionPane.YES_OPTION) return false; // cancel order
    	}
    	return true;
    }

    private File downloadRemoteImage(ImageData image)
    {
    	// Downloads the original, under its file name, into the Remote Images folder under
    	// torbeRelDir. The caller points the image at this copy while it is zipped and deletes the
    	// copy afterwards.
    	File outputFolder = new File(SystemPreferences.torbeRelDir+File.separator+"Remote Images");
    	File destination = new File(outputFolder, image.getOriginalFileName());
    	boolean success = RemoteFileClient.downloadFile(image.getOriginalFile(), destination);
    	if (!success)
    	{
    		String message = "<html>An error occurred while reading the image from the networked <p>" +
    			"computer. Please make sure "+ImageMain.appName+" is running on the <p>" +
    			"networked computer and try again.";
    		
    		// If the synchronous message reports false, the same message is queued with
    		// showMessageLater instead. Either way, null tells the caller that no copy exists.
    		if (!SwingUtils.showMessage(_mainWindow, message, "Unable to Read File", 
    							JOptionPane.ERROR_MESSAGE, true))
    		{
    			SwingUtils.showMessageLater(_mainWindow, message, "Unable to Read File", 
    										JOptionPane.ERROR_MESSAGE);
    		}
    		return null;
    	}
    	return destination;
    }
    
    /**
     * Copies all selected high-resolution images into the order zip files.
     * @throws Exception
     */
    protected boolean copyHighResImages(HashMap data, ArrayList masterImages) throws Exception
    {
        // Walks every selected image folder by folder. The sorted crop-set list goes to
        // addAlbumImages, which also appends each album image and composite it copies, so an item
        // shared by albums is copied only once.
        ArrayList sortedSets = orderBuilder.getSelectedCropSets();
        Collections.sort(sortedSets);
        boolean relocatedImage = false;
        
        boolean currentLocationRemote = SystemPreferences.isCurrentLocationRemote();
        
        progressDialog.setTitle("Copying high-resolution images...");
        
    	int index = 1;
    	// Both loops stop as soon as failed is set, whether by a step here or by the cancel
    	// listener on the event thread. index counts images across all folders to match the range
    	// given to the progress dialog.
    	for (Iterator i = data.entrySet().iterator(); i.hasNext() && !failed;)
    	{
    		Map.Entry entry = (Map.Entry)i.next();
    		
    		ImportFolder sourceFolder = (ImportFolder)entry.getKey();
			ArrayList imageList = (ArrayList)entry.getValue();
			for (Iterator j = imageList.iterator(); j.hasNext() && !failed;)
    		{
    			ImageData image = (ImageData)j.next();
    			progressDialog.setLevel(index);
        		progressDialog.setCaption(image.getName3());
        		
        		File createdFile = null;
        		// The original file is kept so a temporary remote download can be undone once the
        		// image is zipped.
        		File originalFile = image.getOriginalFile();
        		if (!image.originalExists())
        		{
        			// Only a missing original at a remote location is downloaded. If the download
        			// fails, the image keeps its missing file; on the non-template path
        			// locateMissingImage then asks the user to find it.
        			if (currentLocationRemote)
        			{
        				createdFile = downloadRemoteImage(image);
        				if (createdFile!=null) image.setOriginalFile(createdFile);
        			}
        		}
        		
        		// A template image is not zipped itself; its member images and composite files
        		// are.
        		if (image.isTemplate())
        		{
        			// collect images from template/album
        			failed = !addAlbumImages(image, sortedSets);
        		}
        		else
        		{
    				// locateMissingImage may point the image at a new file and may set failed.
    				// file is read afterwards, so it is the file to restore if
    				// checkImageDimensions substitutes a rotated copy.
    				boolean imageLocated = locateMissingImage(image, sourceFolder);
    				File file = image.getOriginalFile();
					// Later checks run only while nothing has failed; the dimension check may swap
					// in a rotated copy through editedImage.
					if (!failed) failed = !checkImageDimensions(image);
					if (!relocatedImage) relocatedImage = imageLocated;
					if (image.originalExists() && !failed)
					{
						if (masterImages.contains(image))
						{
							failed = !addImage(image);
						}
						else 
						{
						    failed = !addImage(image);
						}
					}
					// Undoes a rotation: the image goes back to its pre-check file, the temporary
					// rotated copy is deleted, and editedImage is cleared for the next image.
					if (editedImage!=null)
					{
						image.setOriginalFile(file);
						editedImage.delete();
						editedImage = null;
					}
        		}
				// Undoes a remote download after zipping: the image points at its original file
				// again and the local copy is deleted.
				if (createdFile!=null)
				{
					image.setOriginalFile(originalFile);
					createdFile.delete();
				}
        		
				index++;
        	 }
    		 
    	}
    		
    	// addImage records a part's image names only when it starts the next part, so the names of
    	// the last part are recorded here.
    	_settings.addProductLine(partImageNames);
    	// save the project if an image was relocated, so the new location persists
		
		if (relocatedImage) project.saveProjectAsync();
    	return !failed;
    }
    
    /**
     * Copies everything a template refers to. collectTemplateFiles yields ImageData members and
     * File composites. cropSets is both the list of selected crop sets and the record of what has
     * been copied, and each copied item is appended to it. A failure stops the loop through
     * failed, and a missing composite throws.
     */
    private boolean addAlbumImages(ImageData image, ArrayList cropSets) throws Exception
    {
    	boolean relocatedImage = false;
    	
    	ArrayList albumComponents = TemplateFlusher.collectTemplateFiles(image, project);
        boolean currentLocationRemote = SystemPreferences.isCurrentLocationRemote();
    	for (Iterator j = albumComponents.iterator(); j.hasNext() && !failed;)
		{
    		Object imageOrFile = j.next();
    		if (imageOrFile instanceof ImageData)
    		{
        		ImageData albumImage = (ImageData)imageOrFile;
    			// Skipped when the image is already a selected crop set or was already copied from
    			// another album.
    			if (cropSets.contains(albumImage)) continue;
    			// add it to the list so that it is only copied once
    			cropSets.add(albumImage);
    			
    			// The member's import folder is the one whose timestamp equals its import id; it
    			// stays null when none matches.
    			ImportFolder importFolder = null;
            	ArrayList inputFolders = project.getImportInstances();
            	
            	// find folder 
            	for (Iterator importFoldersIter = inputFolders.iterator(); 
            			importFoldersIter.hasNext() && importFolder == null;)
            	{
            	    ImportFolder tempFolder = (ImportFolder) importFoldersIter.next();
            	    if (tempFolder.getTimeStamp() == albumImage.getImportId())
            	    {
            	        importFolder = tempFolder;
            	    }
            	}
            	
            	
            	File createdFile = null;
            	File originalFile = albumImage.getOriginalFile();
        		if (!albumImage.originalExists())
        		{
        			if (currentLocationRemote)
        			{
        				createdFile = downloadRemoteImage(albumImage);
        				if (createdFile!=null) albumImage.setOriginalFile(createdFile);
        			}
        		}
        		
				// Same sequence as the non-template path in copyHighResImages: locate, check
				// dimensions, add, then undo any rotated copy and any remote download.
				boolean imageLocated = locateMissingImage(albumImage, importFolder);
        		File file = albumImage.getOriginalFile();
				if (!failed) failed = !checkImageDimensions(albumImage);
				
				if (!relocatedImage) relocatedImage = imageLocated;
				
				if (albumImage.originalExists() && !failed)
				{
					failed = !addImage(albumImage);
				}
				if (editedImage!=null)
				{
					albumImage.setOriginalFile(file);
					editedImage.delete();
					editedImage = null;
				}
				if (createdFile!=null)
				{
					albumImage.setOriginalFile(originalFile);
					createdFile.delete();
				}
    		}
    		else if (imageOrFile instanceof File)
    		{
    			// ok, it might be a composite - make sure its not added more than once
    			// they might be using it in more than one album.
    			File file = (File)imageOrFile;
    			
    			// A composite counts as already copied when any File entry in cropSets has the
    			// same name, whatever its folder.
    			boolean add = true;
    			for (Iterator i = cropSets.iterator(); i.hasNext();)
    			{
    				Object o = i.next();
    				if (!(o instanceof File)) continue;
    				File f = (File)o;
    				if (file.getName().equals(f.getName()))
    				{
    					add = false;
    				}
    			}
    			
    			if (!add) continue;
            	File createdFile = null;
            	// A composite missing at a remote location is downloaded into the Remote Images
            	// folder. On success, file becomes the local copy and createdFile holds the remote
            	// one.
            	if (!file.exists() && currentLocationRemote)
            	{
            		createdFile = file;
            		File destinationFolder = new File(SystemPreferences.torbeRelDir, "Remote Images");
            		destinationFolder.mkdirs();
            		File newFile = new File(destinationFolder, file.getName());
            		boolean success = RemoteFileClient.downloadFile(file, newFile);
            		if (!success) createdFile = null;
            		else file = newFile;
            	}
            	
            	// Recorded before the existence check, so a later album that uses the same name
            	// skips it.
            	cropSets.add(file);
				if (!file.exists())
				{
					// A missing composite warns and then throws. The throw ends the whole order
					// through createOrder's RuntimeException handler.
					SwingUtils.showMessageLater(_owner, "<html>Could not find composite file <p>" + 
											file, 
											"Could not find file", 
											JOptionPane.WARNING_MESSAGE);
					throw new NullPointerException("Could not file Composite file : " + file);
				}
				else 
				{
					// Composites go through writeFileToZip, so they are neither checked against
					// maxFileSize nor listed in partImageNames. A part is opened first if no image
					// has opened one yet.
					if (currentZipFile == null)
					{
						if (!createZipPart())
						{
							failed = true;
						}
						else
						{
							failed = !writeFileToZip(file);
						}
					}
					else
					{
						failed = !writeFileToZip(file);
					}
				}
				// Deletes the downloaded local copy once it has been zipped.
				if (createdFile!=null)
				{
					file.delete();
					file = createdFile;
				}
    		}
		}
		return !failed;
    }
    
    /**
     * currentFileSize is the running size of the current part. currentZipFile is the part being
     * written; it is null until the first part opens and again after a split.
     */
    protected long currentFileSize = 0;
	protected File currentZipFile = null;
    /**
     * Adds any file to the current part under its own name, with the same splitting rule as
     * addImage, but records no name in partImageNames.
     */
    protected boolean addToOrderFile(File zipFile)
    {
    	long fileSize = zipFile.length();
    	// When a part is open, its size on disk replaces the running total; data the zip stream
    	// has not yet written to disk is not in this figure.
    	if (currentZipFile != null) currentFileSize = currentZipFile.length();
    	// -1 means no limit. With a 100 MB limit, a 15 MB file added to a 90 MB part gives 105 MB,
    	// so a new part starts; when uploading, the order is refused instead.
    	if (fileSize + currentFileSize > maxFileSize && maxFileSize != -1)
    	{
    		if (uploading)
    		{
    			// order too large, open dialog
    			showOrderTooBigDialog();
    			return false;
    		}
    		// A single file above the limit still goes alone into a new part; oversized makes the
    		// success dialog explain this.
    		if (fileSize > maxFileSize) oversized = true;
    		_settings.addProductLine(partImageNames);
    		partImageNames = new ArrayList();
    		currentFileSize=0;
        	currentZipFile = null;
    	}
    	if (currentZipFile == null)
    	{
            // The part is named the same way as in createZipPart.
            String orderId = (String)_settings.getAttributes().get("Order ID");
            String fileName;
            if (orderId == null)
            {
            	fileName = ORDER_FILE_PART_PREFIX + (_settings.getProductLineCount()+1);
            }
            else 
            {
                fileName = FileUtils.toSafeFileName(orderId);
                if (_settings.getProductLineCount() > 0)
                {
                	fileName += "_Part"+(_settings.getProductLineCount()+1);
                }
            }
                
    		currentZipFile = new File(orderFolder, fileName + ".zip");
    		currentZipFile.getParentFile().mkdirs();
    		if (!openZipStreams(currentZipFile))
    		    return false;
    	}
    	currentFileSize += zipFile.length();
    	
    	return writeFileToZip(zipFile);
    }
    
    /**
     * Writes into the stream of the current part, found at the index equal to the product line
     * count. Part 1 is opened while the count is 0, and each split records a product line before
     * the next stream opens. Only the first IOException shows a message; once failed is set, later
     * errors return false quietly.
     */
    protected boolean writeFileToZip(File zipFile)
    {
    	ZipOutputStream zOut = (ZipOutputStream)zipStreams.get(_settings.getProductLineCount());
    	if (zOut == null) return false;
 
    	try 
    	{
    		FileUtils.addFileToZip(zipFile, 
    							 	 zipFile.getName(), 
    							 	 zOut);
			return true;
		}
		catch (IOException exc)
		{
		    if (failed) return false;
			
		    failed = true;
		    
			String message = "<html>There was a problem copying the high resolution image :<p>" + 
				zipFile.getAbsolutePath() + "<p>" + 
				"Please make sure this image exists and try to create the order again. <p>" +
				"If this problem persists, please report the following error to Northwind Imaging: <p>" + 
				exc.toString();
			SwingUtils.showMessageLater(ImageMain.instance, 
									    message,
									    "Error copying high-res image", 
									    JOptionPane.ERROR_MESSAGE);
		}
		return false;
    }
	
    /**
     * Replaces the image ids in the order document with the names used for zip entries (getName3).
     * There are two passes: "name" elements whose parent is "image-info", and "Image" elements
     * whose parent is "ImageArea". Elements with any other parent are left alone.
     */
    protected void replaceImageElements(Document xmlDoc)
    {
    	String[] tagNames = new String[]{ "name", "Image" };
    	String[] parentNames = new String[]{ "image-info", "ImageArea", };
    	NodeList templateImageNameNodeList = null;
    	int index = 0;
    	
    	for (int i = 0; i < tagNames.length; i++)
    	{
    		NodeList nl = xmlDoc.getDocumentElement().getElementsByTagName(tagNames[i]);
    		if (tagNames[i].equals("Image"))
    		{
    			// For Image elements, the TemplateImageName elements are replaced too: the
    			// index-th one for the index-th replaced Image. Both lists must therefore appear
    			// in the same document order.
    			templateImageNameNodeList = xmlDoc.getElementsByTagName("TemplateImageName");
    		}
    		
    		// The node lists are live, but each replacement puts the same tag at the same
    		// position, so j and index still reach the next unprocessed element.
    		for (int j = 0; j < nl.getLength(); j++)
    		{
    			Element elem = (Element)nl.item(j);
    			if (!elem.getParentNode().getNodeName().equals(parentNames[i]))
    			{
    				continue;
    			}
    			if (elem != null && XmlUtils.getText(elem) != null)
    			{
    				// The element's text must be the id of an image in the project.
    				String name3 = project.getImageById(XmlUtils.getText(elem)).getName3();
    				Element newElem = XmlUtils.createTextElement(xmlDoc, tagNames[i], name3);
    				elem.getParentNode().replaceChild(newElem, elem);
    				if (tagNames[i].equals("Image")) 
    				{
    					Element secondElem = (Element)templateImageNameNodeList.item(index);
    					if (secondElem == null)
    					{
    						secondElem = (Element)templateImageNameNodeList.item(index);
    					}
    					Element secondNewElem = XmlUtils.createTextElement(xmlDoc, 
    											"TemplateImageName", 
    											name3);
    					secondElem.getParentNode().replaceChild(secondNewElem, secondElem);
    					index++;
    				}
    			}
    		}
    	}
    }
    
    /**
     * Builds an albums-info element holding the album version and one entry for each album of this
     * order, and appends it to the lab-prints-order root.
     */
    private void addAlbumsInfo(Document xmlDoc) throws IOException
    {
    	Element rootEl = (Element)xmlDoc.getElementsByTagName(ORDER_ROOT_TAG).item(0);
    	
    	// Element 1 of the result maps album name ids to values that, with .album appended, name
    	// the album files.
    	Map albumNames = (Map)AlbumStorage.loadAlbumNames(project)[1];
    	
    	Element infoEl = xmlDoc.createElement(ALBUMS_INFO_TAG);
    	infoEl.appendChild(XmlUtils.createTextElement(xmlDoc, ALBUM_VERSION_KEY, new Double(albumVersion)));
    	
    	Iterator iter = albumNames.keySet().iterator();  // name IDs
    	while(iter.hasNext())
    	{
    		String nameId = (String)iter.next();
    		File albumFile = null;
    		if (nameId!=null) albumFile = new File(""+albumNames.get(nameId)+".album");
    		Map properties = null;
    		if (albumFile!=null) properties = AlbumStorage.loadAlbumPreferences(albumFile);
    		// An album whose preferences are missing or empty raises a question. No throws an
    		// IOException that ends the order; Yes or closing the dialog skips the album.
    		if (properties == null || properties.size() <= 0)
    		{
    			String message = "An error occured while loading data from album: " + nameId + ".\n" +
    				"Continue making this order without attempting to add this album?";
    			if (JOptionPane.showConfirmDialog(_mainWindow, message, 
    				"Album Data Error", JOptionPane.YES_NO_OPTION) == JOptionPane.NO_OPTION)
    			{
    				throw new IOException();
    			}
    			continue;
    		}
    		
    		// Only albums whose stored OrderNumber equals this order's number are included.
    		Integer orderNumObj = ((Integer)properties.get("OrderNumber"));
    		if (orderNumObj.intValue()==orderBuilder.getOrderNumber())
    		{
	    		AlbumPanel albumPanel = new AlbumPanel(properties, _mainWindow, albumFile, false);
	    		// An error while building an album's info or its previews drops only that piece;
	    		// the order goes on.
	    		try
	    		{
	    			OrderFileBuilder builder = new OrderFileBuilder();
					Element albumInfoEl = builder.buildAlbumInfo(albumPanel, xmlDoc);
					infoEl.appendChild(albumInfoEl);
	    		}
	    		catch(Exception e)
	    		{
	    			// if there is an error, we just don't include the album
	    			e.printStackTrace();
	    		}
	    		
	    		if (_mainWindow.getLab().isIncludeAlbumPreviews()) 
	    		{
		    		try 
		    		{
		    			writeAlbumJpegs(albumPanel);	    			
					}
					catch(Exception e) 
					{
						// if there is an error, we just don't include the previews
						e.printStackTrace();
					}
	    		}
	    		
	    		albumPanel.clearHighlights();
	    		albumPanel = null;
    		}
    	}
    	rootEl.appendChild(infoEl);
    }

    /**
     * Renders each mat with MatThumbnailRenderer and writes it as mat0.jpg, mat1.jpg and so on, at
     * JPEG quality 0.9. The files go into a folder named after the album under
     * AdditionalOrderDetails, which writeOrderXml later zips into every part.
     */
    private void writeAlbumJpegs(AlbumPanel albumPanel) throws Exception
    {
    	// render each mat of the album as a JPEG preview image
		MatThumbnailRenderer renderer = new MatThumbnailRenderer(700, albumPanel, false, false);
		ArrayList albumItems = renderer.getItems();
		String safeName = FileUtils.toSafeFileName(albumPanel.getAlbumProperty("AlbumNameID"));
		File albumDir = new File(getAdditionalDetailsFolder(), safeName);
		albumDir.mkdirs();
		
		if (progressDialog != null) 
		{
			progressDialog.setCaption("Copying Album Data");
			// The dialog's range is reset to the number of mats, and the levels then run from 0 to
			// that number minus one.
			progressDialog.setIndex(albumItems.size());
		}
		
		for (int i = 0; i < albumItems.size(); i++) {
			BufferedImage image = renderer.render(i);
			
			String fileName = "mat" + String.valueOf(i) + ".jpg";
			ImageUtils.writeJpegFile(image, new File(albumDir, fileName), 0.9f);
			if (progressDialog != null) progressDialog.setLevel(i);
		}
    }
    
    /**
     * Creates the folder on every call, so callers can use it straight away.
     */
    private File getAdditionalDetailsFolder()
    {
    	File folder = new File(orderFolder, "AdditionalOrderDetails");
    	folder.mkdirs();
    	return folder;
    }
    
    /**
     * Zips AdditionalOrderDetails into AdditionalOrderDetails.zip beside it in the order folder
     * and adds that zip to every part. It then deletes the folder and the zip, so only the copies
     * inside the parts remain.
     */
    private void zipAdditionalDetails() throws IOException
    {
    	File detailsFolder = getAdditionalDetailsFolder();
    	File zipFile = new File(detailsFolder.getParentFile(), 
    							detailsFolder.getName() + ".zip");
    	FileUtils.zipDirectory(detailsFolder, zipFile);
    	addFileToAllZips(zipFile);
		FileUtils.deleteRecursively(detailsFolder);
		FileUtils.deleteFile(zipFile);
    }
    
    /**
     * Writes an order XML description file out based on the settings.
     * @throws IOException
     */
    protected boolean writeOrderXml() throws IOException
    {
    	// Runs after all images are copied, so every part exists and each gets the same order.xml.
    	// The local order.xml is deleted once zipped. On an IOException it is deleted and the
    	// error rethrown, and a parser configuration error is rethrown as an IOException. The
    	// method either returns true or throws.
    	File orderFile = new File(orderFolder, "order.xml");
        Document orderDocument = null;
        try
        {
			// The document is built, its image ids are turned into zip entry names, and album info
			// is added, all before it is written to disk.
			orderDocument = orderBuilder.buildWorkOrderDocument(project, _settings, 
    										"standard");
			replaceImageElements(orderDocument);
			addAlbumsInfo(orderDocument);
            project.writeXml(orderDocument, orderFile);
            
            addFileToAllZips(orderFile);
        }
        catch (IOException exc)
        {
        	exc.printStackTrace();
            orderFile.delete();
            throw exc;
        }
        catch (ParserConfigurationException exc)
        {
        	exc.printStackTrace();
            orderFile.delete();
            throw new IOException("There was an error creating the order XML file. " + 
            							"Please report the error : " + exc.toString());
        }
        orderFile.delete();
        // For an expedited order, the settings' output file is added to every part when it exists;
        // a failure there is only logged.
        if (_settings.isExpedited())
        {
        	File orderPostscript = _settings.getOutputFile();
        	if (orderPostscript != null && orderPostscript.exists())
            {
	    		try 
	        	{
	    			addFileToAllZips(orderPostscript);            	
				}
				catch (Exception e) 
				{
					e.printStackTrace();
				}
            }
        }
        
        try 
    	{
			// The extra details, such as album previews, are zipped only when the folder has
			// content. Any error is logged, and the folder is removed afterwards in every case.
			if (getAdditionalDetailsFolder().listFiles().length > 0)
			{
				zipAdditionalDetails();
			}
    	}
    	catch(Exception e)
    	{
    		e.printStackTrace();
    	}
    	
    	FileUtils.deleteRecursively(getAdditionalDetailsFolder());
        return true;
    }

    /**
     * Shown only for orders that are not uploaded, after the streams are closed.
     */
    private void showSuccessDialog()
    {
    	// if we have made it here, so far so good. Give the user
		String messageStr = null;
		if (oversized) 
		{
			messageStr = "<html>The order was created successfully, but unfortunately one or more of the images ordered <p>" +
							 "was bigger then the size of the order file you specified, so you will find those <p>" +
							 "order files will be the size of the image. The order files can be found in a folder at: <p>";
		}
		else messageStr = "<html>The order was created successfully, and can be found at: <p><p>";
		
		String message = messageStr +
				orderFolder.toString() + "<p><p>" + 
				"You can now burn those order files to a CD and deliver it to your lab. If <p>" +
				"you would like to save the order to a different location, press the <p>" +
				"\"Move Order\" button, and locate the folder you would like to save the order <p>" +
				"in. Press the \"Finish\" button if you do not wish to move the order file";
		String[] options = new String[] {"Move Order", "Finish"};
		
		// On macOS the progress dialog is only hidden here and is disposed at the end; on other
		// systems it is disposed now.
		if (SystemPreferences.isMacOs)
		{
		    progressDialog.setVisible(false);
		}
		else
		{
		    progressDialog.dispose();
	
		}
		int choice = JOptionPane.showOptionDialog(_owner, 
		        					   message,
		        					   "Order Created Successfully", 
		        					   JOptionPane.YES_NO_OPTION, 
		        					   JOptionPane.INFORMATION_MESSAGE, 
		        					   null,
		        					   options,
		        					   options[1]);
		
		// "Move Order" is index 0, which equals YES_OPTION; "Finish" or closing the dialog leaves
		// the order where it is.
		if (choice == JOptionPane.YES_OPTION)
		{
			final JFileChooser jfc = new JFileChooser(
		        orderFolder.getParentFile());
		    // On macOS the chooser also accepts files but shows folders only; a picked file is
		    // replaced by its parent further down.
		    if (!SystemPreferences.isMacOs)
		    {
		        jfc.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
		    }
		    else
		    {
		        jfc.setFileSelectionMode(JFileChooser.FILES_AND_DIRECTORIES);
		        jfc.setFileFilter(new MacFileFilter());
		    }
			jfc.setApproveButtonToolTipText("Select this folder to move the order file to.");
			jfc.setDialogTitle("Select folder to move order to.");
			
			// The chooser runs on the event thread through invokeAndWait, and its result comes
			// back through setSelectionResult. This preset value stays if invokeAndWait throws.
			selectionResult = JFileChooser.APPROVE_OPTION;
			try
			{
				SwingUtilities.invokeAndWait(
					new Runnable() 
					{
						public void run()
						{
							setSelectionResult(OrderCreator.this, jfc.showDialog(_owner, "Select"));
						}
					}
				);
			}
			catch (Exception e)
			{
				System.err.println(" AN ERROR WAS THROWN WHEN TRYING TO " +
						"DISPLAY A  JFILE CHOOSER WHEN ALLOWING THE USER " +
						"TO SELECT WHERE TO PUT THE ORDER" + e);
			}
			
			if (selectionResult == JFileChooser.APPROVE_OPTION)
			{
				File selectedFolder = jfc.getSelectedFile();
				
				// Asks again until the choice is an existing, writable folder or the user cancels
				// the chooser.
				while (!selectedFolder.exists() || !selectedFolder.canWrite())
				{
				    selectionResult = JFileChooser.APPROVE_OPTION;
				    try
					{
						SwingUtilities.invokeAndWait(
							new Runnable() 
							{
								public void run()
								{
									setSelectionResult(OrderCreator.this, jfc.showDialog(_owner, "Select"));
								}
							}
						);
					}
					catch (Exception e)
					{
						System.err.println(" AN ERROR WAS THROWN WHEN TRYING TO " +
								"DISPLAY A JFILE CHOOSER WHEN ALLOWING THE USER " +
								"TO SELECT WHERE TO PUT THE ORDER" + e);
					}					
					if (selectionResult != JFileChooser.APPROVE_OPTION)
					{
						break;
					}
				    selectedFolder = jfc.getSelectedFile();
				}
				
			    if (SystemPreferences.isMacOs && 
			            (selectedFolder.exists() && selectedFolder.canWrite() &&
			            		selectedFolder.isFile()))
			    {
			        // selected a file when we shouldn't, on OS X
			        selectedFolder = selectedFolder.getParentFile();
			    }
			    
				// Choosing the folder the order is already in moves nothing and asks nothing.
				if (selectedFolder.exists() &&
					selectedFolder.canWrite() &&
					!selectedFolder.getAbsolutePath().equals(orderFolder.getAbsolutePath()))
				{
					String rememberMessage = "Do you want to remember this location for the next order file?";
					
					String[] buttons = new String[] {"Yes", "No"};
					int result = JOptionPane.showOptionDialog(_owner, 
							rememberMessage,
							"Remember Location?", 
							JOptionPane.YES_NO_OPTION, 
							JOptionPane.QUESTION_MESSAGE, 
							null,
							buttons,
							buttons[1]);
					
					if (result == JOptionPane.YES_OPTION)
					{
						SystemPreferences.setOrderFileDir(selectedFolder);
						SystemPreferences.saveSettings();
					}
					
					// The whole order folder is moved into the chosen folder with renameTo. If
					// renameTo fails, for example across file systems, the order stays where it is
					// and a warning says so.
					if (!orderFolder.renameTo(new File(selectedFolder, orderFolder.getName())))
					{
						String errorMessage = "<html>We could not save the order to the location you specified, so it <p>" +
						" will be saved at :<p>" + orderFolder.getAbsolutePath() + "<p>" +
						"Please try to select a different location next time you create an order.";
					
						JOptionPane.showMessageDialog(_owner, 
													  errorMessage, 
													  "Could not move order!", 
													  JOptionPane.WARNING_MESSAGE);
					}
				}
			}
		}
		// Disposes the dialog that was only hidden on macOS; on other systems it was already
		// disposed.
		disposeDialog();
    }
    
    private void showUploadTerminated()
    {
    	SwingUtils.showMessageLater(ImageMain.instance,
				    				"Your upload was terminated.",
				    				"Upload Terminated", 
				    				JOptionPane.WARNING_MESSAGE);
    }
    
    /**
     * When uploading, the uploads directory itself is the order folder, and abortOrder deletes
     * whatever folder this returns. Otherwise a new folder named after the project goes under the
     * saved order directory or a default one. An empty name becomes "New Order", and a taken name
     * gets a number: with "Wedding" present, "Wedding1" is tried, then "Wedding2", and so on.
     */
    private File createOrderFolder()
    {
    	if (uploading)
    	{
    		return SystemPreferences.getUploadsDir();
    	}
    	File folder = SystemPreferences.getOrderFileDir();
        File prepDirectory = null;
        if (folder == null)
        {
            prepDirectory = FileUtils.defaultDirectory();
        }
        else
        {
            prepDirectory = FileUtils.prepareDirectory(folder);
        }
        String projectName = FileUtils.replaceChars(project.getProjectName(), '_');
        if ("".equals(projectName) ||
			projectName == null) projectName = "New Order";
        
        File orderFile = new File(prepDirectory, projectName);
        
        int index = 1;
        while (orderFile.exists())
        {
        	orderFile = new File(prepDirectory, projectName+index);
			index++;
        }
		return FileUtils.prepareDirectory(orderFile);
    }
    
    
    /**
     * Tries, by file name, the folder where the last missing image was found, and saves the
     * image's XML if the file is there. If the original is still missing, ImageLocator runs on the
     * event thread while this thread waits. Choice 0 cancels the order. The result is true only
     * when that dialog ran and the order goes on, so the caller saves the project; a match in the
     * remembered folder returns false.
     */
    private boolean locateMissingImage(ImageData image, ImportFolder folder)
    {
    	boolean hasMoved = false;
        if (!image.getOriginalFile().exists() && lastLocatedFolder != null)
        {
        	File location = new File(lastLocatedFolder, image.getOriginalFileName());
    		if (location.exists())
    		{
    			image.setOriginalFile(location);
    			image.saveXml();
    		}
        }

        if (!image.originalExists())
        {
            // couldn't find the image!
            ImageLocator imageLocator = new ImageLocator(_owner, 
							    		        image.getOriginalFile(), image, new LocateImageText(), true);
           
            try
            {
            SwingUtilities.invokeAndWait(imageLocator);
            // Remembered so the next missing image is looked for in the same folder first.
            lastLocatedFolder = imageLocator.getFolder();
            if (imageLocator.getChoice() == 0)
            {
            	failed = true;  // quit
            }
            
            // this sees if the image was relocated
            hasMoved = !failed;
            }
            catch (Exception e)
            {
            	// can't do anything about this, just say so
            	SwingUtils.showMessageLater(ImageMain.instance, 
	        				    			"<html>There was a problem creating your order. <p>" +
	        				    			"Please restart the application and try again.", 
	        				    			"Could Not Create Order!", 
	        				    			JOptionPane.ERROR_MESSAGE);
            	// Returns false without setting failed, so the caller goes on with the image still
            	// missing and does not add it.
            	return false;
            }
        }
        return hasMoved;
    }
	/**
     * Returns the File object representing the folder where the order 
     * is being created.
     * @return File
     */
    public File getOrderFolder()
    {
        return orderFolder;
    }
    
    public File getCurrentZipFile()
    {
        return currentZipFile;
    }
	
	/**
	 * Returns the number of selected images in the list data structure.
	 */
	private int countImages(Map data)
	{
		int count = 0;
		for (Iterator i = data.values().iterator(); i.hasNext();)
		{
			ArrayList thisGroup = (ArrayList)i.next();
			count += thisGroup.size();
		}
		return count;
	}
	
	/**
	 * When uploading, the limit is the lab's maximum upload size in bytes. Otherwise the settings
	 * value is multiplied by 1,024,000 in long arithmetic, e.g. 650 gives 665,600,000 bytes.
	 * Without settings the limit is -1, meaning none.
	 */
	private void initMaxFileSize()
	{
		if (uploading)
		{
			maxFileSize = _mainWindow.getLab().getMaxUploadBytes();	
		}
		else 
		{
			if (_settings != null)
			{
			maxFileSize = _settings.getPollIntervalMillis();
			maxFileSize *= (1000*1024);
			}
			else maxFileSize = -1;
		}
	}
	
	/**
	 * Supplies the text of ImageLocator's cancel confirmation. The default and the cancel option
	 * are both index 1, "No", so dismissing the question keeps the order going.
	 */
	private class LocateImageText implements ImageLocator.CancelDialogText
	{
		public static final int DEFAULT_OPTION = 0;
        public static final int ALTERNATE_OPTION = 1;

        public String getTitle()
        {
            return "Cancel Order?";
        }
        public String getMessage()
        {
            return "Are you sure you want to cancel this order?";
        }

        public String[] getOptions()
        {
            return new String[] { "Yes", "No" };
        }

        public int getDefaultOption()
        {
            return ALTERNATE_OPTION;
        }
        
        public int getCancelOption()
        {
            return ALTERNATE_OPTION;
        }
	}
	
	/**
	 * Closes the streams before the order folder is deleted, so no part file is still held open.
	 * It then clears the product lines and disposes the dialog. It is called on this thread after
	 * a failure and on the event thread from CancelOrderWindowListener.
	 */
	private void abortOrder()
	{
		closeStreams();
		// clear out the contents of the settings so that the file dialog
		// doesn't make mention of the file that wasn't created.
		if (_settings != null) _settings.clearProductLines();
		if (orderFolder.exists()) FileUtils.deleteFile(orderFolder);
		disposeDialog();
	}
	
	private void disposeDialog()
	{
		if (progressDialog != null) progressDialog.dispose();
	}
	
	/**
	 * Adds an image to the current order zip file, starting a new part
	 * when the size limit would be exceeded.
	 */
	protected boolean addImage(ImageData image)
	{
		// Adds the image's original to the current part, starting a part when none is open, and
		// records its storage key for that part's product line.
		File zipFile = image.getOriginalFile();
		long fileSize = zipFile.length();
		if (currentZipFile != null) currentFileSize = currentZipFile.length();
    	// With a 100 MB limit, a 90 MB part on disk and a 15 MB image, 105 MB exceeds the limit,
    	// so the names so far become a product line and a new part opens. A 120 MB image also sets
    	// oversized and sits alone in its new part. When uploading nothing splits: the too-big
    	// dialog is shown and false returned.
    	if (fileSize + currentFileSize > maxFileSize && maxFileSize != -1)
    	{
    		if (uploading)
    		{
    			// order too large, open dialog
    			showOrderTooBigDialog();
    			return false;
    		}
    		if (fileSize > maxFileSize) oversized = true;
			_settings.addProductLine(partImageNames);
    		partImageNames = new ArrayList();
    		currentFileSize=0;
			// The previous part's stream stays open in zipStreams, because order.xml and other
			// files are later added to every part; closeStreams closes it at the end.
			currentZipFile = null;
    	}
    	if (currentZipFile == null)
    	{
			if (!createZipPart()) return false;
    	}
    	partImageNames.add(image.getStorageKey());
    	currentFileSize += image.getOriginalFile().length();
    	return writeImageToZip(image);
	}

	/**
	 * Names the next part from the number of product lines already recorded. Without an Order ID,
	 * a count of 0 gives OrderFile_Part1.zip and a count of 1 gives OrderFile_Part2.zip. With an
	 * Order ID, the first part uses the safe form of the id alone, and later parts add _Part2,
	 * _Part3 and so on.
	 */
	protected boolean createZipPart()
	{
		String orderId = (String)_settings.getAttributes().get("Order ID");
        String fileName;
        if (orderId == null)
        {
        	fileName = ORDER_FILE_PART_PREFIX + (_settings.getProductLineCount()+1 );
        }
        else 
        {
            fileName = FileUtils.toSafeFileName(orderId);
            if (_settings.getProductLineCount() > 0)
            {
            	fileName += "_Part"+(_settings.getProductLineCount()+1);
            }
        }
			
		currentZipFile = new File(orderFolder, fileName + ".zip");
		currentZipFile.getParentFile().mkdirs();
		if (!openZipStreams(currentZipFile)) return false;
		return true;
	}

    /**
     * Opens the streams on currentZipFile; orderFile is only quoted in the error text, and
     * createZipPart and addToOrderFile both pass currentZipFile. Both streams are appended, so
     * their index is the part number minus one. Only the first failure shows a message.
     */
    protected boolean openZipStreams(File orderFile)
    {
        try
        {
            FileOutputStream fOut = new FileOutputStream(currentZipFile);
            ZipOutputStream zOut = new ZipOutputStream(fOut);
        	fileStreams.add(fOut);
        	zipStreams.add(zOut);
            return true;
        }
        catch (IOException e)
        {
            if (failed) return false;

            System.err.println(" COULD NOT CREATE OUTPUT STREAMS " + e);
            String message = "<html>There was a problem creating the order file for " + 
				"<p>this order. It appears there is a file with the same name as the " +
				"<p>order file we are trying to create. Please try to locate :<p>" +
				orderFile.toString() + "<p>" +
				"delete or rename it if it exists, then try to create this order " +
				"<p>again. If this problem persists, report this bug :<p>" + e;
			
			SwingUtils.showMessageLater(ImageMain.instance, 
									    message,
									    "Problem creating order", 
									    JOptionPane.ERROR_MESSAGE);
            return false;
        }
    }
    /**
     * Writes the image's original into the current part's stream under its getName3 name, the same
     * name replaceImageElements puts in order.xml. prepareStream lets a subclass wrap or replace
     * the stream for each image.
     */
    protected boolean writeImageToZip(ImageData image)
    {
    	// write the image 
    	ZipOutputStream zOut = (ZipOutputStream)zipStreams.get(_settings.getProductLineCount());
    	if (zOut == null) return false;
    	zOut = prepareStream(zOut, image);
    	
    	try 
    	{
    		String name3 = image.getName3();
    		FileUtils.addFileToZip(image.getOriginalFile(), 
    							 	 name3, 
    							 	 zOut);
			return true;
		}
		catch (IOException exc)
		{
		    if (failed) return false;
		    failed = true;
		    exc.printStackTrace();
			String message = "<html>There was a problem copying the high resolution image :<p>" + 
				image.getOriginalFile().toString() + "<p>" + 
				"Please make sure this image exists and try to create the order again. <p>" +
				"If this problem persists, please report the following error to Northwind Imaging: <p>" + 
				exc.toString();
			
			SwingUtils.showMessageLater(ImageMain.instance, 
									    message,
									    "Error copying high-res image", 
									    JOptionPane.ERROR_MESSAGE);
		}
		return false;
    }
    
    /**
     * Hook for subclasses; returns the stream unchanged.
     */
    protected ZipOutputStream prepareStream(ZipOutputStream zOut, ImageData image)
    {
    	return zOut;
    }
    
    /**
     * Writes the same file, under its own name, into every part opened so far. The first
     * IOException stops the loop and is rethrown with a new message.
     */
    protected void addFileToAllZips(File file) throws IOException
    {
    	try
    	{
    		for (Iterator i = zipStreams.iterator(); i.hasNext();)
    		{
    			ZipOutputStream zOut = (ZipOutputStream)i.next();
    			FileUtils.addFileToZip(file, file.getName(), zOut);    			
    		}
    	}
    	catch (IOException exc)
    	{
    	    exc.printStackTrace();
    		throw new IOException("Error Compressing Order File : /n/n" + 
    				exc.toString());   		
    	}
    }
    
	/**
	 * The zip streams are closed first, which completes each zip and closes the file stream under
	 * it; the second loop closes any file stream still open. An IOException in either loop stops
	 * that loop and is only logged.
	 */
	private void closeStreams()
	{
		try
		{
			for (Iterator i = zipStreams.iterator(); i.hasNext();)
			{
				ZipOutputStream zOut = (ZipOutputStream)i.next();
				zOut.flush();
				zOut.close();
			}
		}
		catch (IOException e)
		{
		    System.err.println(" COULD NO CLOSE THE ZIP OUTPUT STREAM " + e);
		}
		try
		{
			for (Iterator i = fileStreams.iterator(); i.hasNext();)
			{
				OutputStream outStream = (OutputStream)i.next();
				outStream.flush();
				outStream.close();
			}
		}
		catch (IOException e)
		{
		    System.err.println(" COULD NOT CLOSE THE FILE OUTPUT STREAM " + e);
		}
	}
	
	private void showOrderTooBigDialog()
	{
		// The lab limit is shown in units of 1,024,000 bytes, e.g. 104,857,600 bytes shows as
		// 102MB.
		int maxMegabytes = (int)(_mainWindow.getLab().getMaxUploadBytes() / 1024000);
		String message = "<html>You lab has placed a maximum upload restriction of " + maxMegabytes + "MB on <p>" +
		    "all Internet orders. The order you are creating is bigger <p>" +
		    "than " + maxMegabytes + "MB. If you wish to continue submitting this order <p>" +
		    "through the internet you will need to seperate this order <p>" +
		    "into multiple orders. To do this we recommend :<ol><li>" +
		    "Go through your current order and write down image names, sizes<p>" + 
		    "and quantities, and then set the quantity to 0 in the current <p>" +
		    "order until you believe that you have gotten the order down to <p>" +
		    "under " + maxMegabytes + "MB.</li><li>" +
		    "Create a separate order by pressing the \"Add Order\" button <p>" +
		    "at the top of the Invoicing panel.</li><li>" +
		    "Create Lab Order for each order, and select the upload option <p>" +
		    "for submitting the order to the lab.</li></ol>" +
		    "Sorry for any inconvenience.";
		if (!SwingUtils.showMessageSync(ImageMain.instance, 
		        		message, "Order too big", JOptionPane.WARNING_MESSAGE))
		{
		    SwingUtils.showMessageLater(ImageMain.instance,
		    							message, 
		    							"Order too big", 
		    							JOptionPane.WARNING_MESSAGE);
		}
	}
	
	/**
	 * Groups the selected images by import folder. Each folder's timestamp is a key, and an image
	 * joins the list of the folder whose timestamp equals its import id. Images with no matching
	 * folder share one bucket keyed by the current time. The first such image adds an ImportFolder
	 * with that timestamp, based on its size file's parent folder, and saves the project.
	 */
	protected Object[] collectImages()
	{
		HashMap data = new HashMap();
		for (Iterator i = project.getImportInstances().iterator(); i.hasNext();)
		{
			ImportFolder folder = (ImportFolder)i.next();
			data.put(new Long(folder.getTimeStamp()), new ArrayList());
		}
		long currentTimeStampFloor = System.currentTimeMillis();
		
		ArrayList allImages = project.getAllImages();
		
		ArrayList duplicateImages = new ArrayList();
		ArrayList images = new ArrayList();
		for (Iterator i = allImages.iterator(); i.hasNext();)
		{
			ImageData image = (ImageData)i.next();
			if (!orderBuilder.hasSelection(image)) continue;
			// Paths are compared as strings. A repeated path is listed as a duplicate but is still
			// grouped and copied.
			if (images.contains(image.getOriginalFile().toString()))
			{
				duplicateImages.add(image);
			}
			images.add(image.getOriginalFile().toString());
			
			Long importFolderId = new Long(image.getImportId());
			if (data.containsKey(importFolderId))
        	{
				((ArrayList)data.get(importFolderId)).add(image);
        	}
        	else
        	{
        		Long timeStampKey = new Long(currentTimeStampFloor);
        		ArrayList thisFolderImages = (ArrayList)data.get(timeStampKey);
        		if (thisFolderImages == null)
        		{
        			thisFolderImages = new ArrayList();
            		data.put(timeStampKey, thisFolderImages);
            		project.addImportInstance(new ImportFolder(image.getSizeFile().getParentFile(), 
            												currentTimeStampFloor));        	
            		project.saveProjectAsync();
        		}
        		thisFolderImages.add(image);
        	}
		}
		
		// remove folders with no selections
		ArrayList inputFolders = project.getImportInstances();
    	// Re-keys the map from timestamps to ImportFolder objects and drops folders with nothing
    	// selected.
    	HashMap dataCopy = new HashMap();
    	for (Iterator i = inputFolders.iterator(); i.hasNext();)
    	{
    		ImportFolder folder = (ImportFolder)i.next();
            ArrayList selectedImages = (ArrayList)data.get(new Long(folder.getTimeStamp()));
            if (selectedImages.size() > 0)
            {
            	dataCopy.put(folder, data.get(new Long(folder.getTimeStamp())));
            }
    	}
    	
    	
    	data = dataCopy;
		return new Object[]{data, duplicateImages};
	}

    /**
     * Prints the message to standard output only; no dialog is shown.
     */
    protected void reportCorruptData()
    {
        System.out.println("<html>There was a problem creating your order! It appears <p>" +
                "your project data has become corrupt and we have been unable <p>" +
                "to detect information about the original high resolution <p>" +
                "images you imported into the project. Please try restarting <p>" +
                "the application recreating this order. If this problem persists <p>" +
                "please notify Northwind Imaging of the problem and try recreating <p>" +
                "the project and the order. Sorry for any inconvenience.");
    }
    
    
    /**
     * Requires a connection (ensureConnected, with the progress dialog as parent) and a reachable
     * server; otherwise it returns false, with a warning when the server is unreachable. The
     * server's password state then picks the path. "decline" or "error" uses the lab's
     * photographer login, and any other value is passed as the account type to loginWithAccount.
     */
    protected boolean validateLogin() throws IOException
    {     
    	if (!MonthNames.ensureConnected(progressDialog))
		{
			return false;
		}
    	
    	if (!MonthNames.isReachable("http://www.northwind-imaging.example"))
		{
			String message = "<html>Could not connect to the Northwind Imaging server to validate <p>" +
				"your password. Please try again in a couple of <p>" +
				"minutes. If this problem persists, please notify <p>" +
				"Northwind Imaging of this problem.<p>";
			if (!SwingUtils.showMessageSync(progressDialog, 
					message, 
					"Could not connect to server", 
					JOptionPane.WARNING_MESSAGE))
			{
				SwingUtils.showMessageLater(progressDialog, 
						message, 
						"Could not connect to server", 
						JOptionPane.WARNING_MESSAGE);
			}
			return false;
		}
		
    	String passwordState = null;
    	int count = 0;
    	// "error": the server isn't responding
    	boolean result;
    	passwordState = getPasswordState();
    	if (!(passwordState.equals("decline") || 
    			passwordState.equals("error"))) {
    		result = loginWithAccount(passwordState);
    	} else {
    		result = loginWithStoredCredentials();
    	}
    	return result;
	}

	/**
	 * Returns the first element of the server's answer, or "error" when the request throws an
	 * IOException.
	 */
	private String getPasswordState() throws IOException
	{
		Lab lab = project.getLab();
		ArrayList info = null;
		String CHECK_FAILED = "error";
		try 
		{
			info = WebUtils.checkUserPasswordRequired(lab.getLabId());
			return (String)info.get(0);
		}
		catch(IOException e) 
		{
			return CHECK_FAILED;
		}
	}
	
	/**
	 * Shows the login dialog first when there is neither a password nor an account, or when the
	 * login is not remembered; remember is switched on beforehand, so showLoginDialog passes true
	 * for it. The password is then sent to the lab. Only a first reply element equal to "accept",
	 * ignoring case, counts, and an IOException counts as a rejection.
	 */
	private boolean loginWithStoredCredentials() throws IOException
	{
		Lab lab = project.getLab();
		String password = lab.getPhotographerPassword();
		String webId = lab.getPhotographerUserId();
		String account = SystemPreferences.getAccountNumber();
		if (account == null) account = "";
		boolean userRemembered = lab.isRememberLogin();
		boolean accepted = false;
		boolean shouldPromptUser = true;
		LabLoginDialog dialog;
		if (("".equals(password)&&"".equals(account)||!userRemembered))
		{
			// we need to bring up the dialog
			lab.setRememberLogin(true);
			dialog = showLoginDialog(lab,account,null,false,false);
			if (dialog.isCancelled()) return false;
			account = dialog.getAccountNumber(); 
			password = dialog.getPassword();
			shouldPromptUser = false;
		}
		
		// we already have a password. Lets validate it in the background first
		ArrayList response = null;
		try
		{
			response = WebUtils.photographerLogin(lab.getLabId(), password);
		}
		catch (IOException exc)
		{
		}
		if (response != null && response.size() > 0)
		{
			if ("accept".equalsIgnoreCase((String)response.get(0)))
			{
				// password works!
				accepted = true;
			}
		}
		
		if (accepted) return true;
		
		// the stored password was not accepted, so bring up the dialog with an error.
		while(!failed && !accepted)
		{
			// The first retry shows no error text when no dialog was shown before, as when a
			// stored password was rejected. After that, or if the user already typed a password,
			// "Login incorrect" appears.
			dialog = showLoginDialog(lab,account,shouldPromptUser?null:"<html><font color=red>Login incorrect. Please try again.", false, false);
			shouldPromptUser = false;
			if (dialog.isCancelled())
			{
				return false;
			}
			account = dialog.getAccountNumber();
			String newPassword = dialog.getPassword();
			response = null;
			try
			{
				response = WebUtils.photographerLogin(lab.getLabId(), newPassword);
			}
			catch (IOException exc)
			{
			}
			if(response != null && response.size() > 0)
			{
				if ("accept".equalsIgnoreCase((String)response.get(0)))
				{
					// password works!
					accepted = true;
				}
			}
		} 
		// Also returns true when the loop ends because failed was set from outside, such as by the
		// cancel listener.
		return true;
	}
	
	/**
	 * Same flow as loginWithStoredCredentials, but the check sends the account type from the
	 * server, the account number and the password, and the dialog also asks for the account and
	 * email.
	 */
	private boolean loginWithAccount(String accountType) throws IOException
	{
		Lab lab = project.getLab();
		String password = lab.getPhotographerPassword();
		String webId = lab.getPhotographerUserId();
		String account = SystemPreferences.getAccountNumber();
		if (account == null) account = "";
		boolean userRemembered = lab.isRememberLogin();
		boolean accepted = false;
		boolean shouldPromptUser = true;
		LabLoginDialog dialog;
		if (("".equals(password)&&"".equals(account)||!userRemembered))
		{
			// we need to bring up the dialog
			lab.setRememberLogin(true);
			dialog = showLoginDialog(lab,account,null,true,true);
			if (dialog.isCancelled()) return false;
			account = dialog.getAccountNumber(); 
			password = dialog.getPassword();
			shouldPromptUser = false;
		}
		
		// we already have a password. Lets validate it in the background first
		ArrayList response = null;
		try
		{
			response = WebUtils.fetchWithCredentials(accountType, account, password);
		}
		catch (IOException exc)
		{
		}
		if (response != null && response.size() > 0)
		{
			if ("accept".equalsIgnoreCase((String)response.get(0)))
			{
				// password works!
				accepted = true;
			}
		}
		
		if (accepted) return true;
		
		// the stored password was not accepted, so bring up the dialog with an error.
		while(!failed && !accepted)
		{
			dialog = showLoginDialog(lab,account,shouldPromptUser?null:"<html><font color=red>Login incorrect. Please try again.", true, true);
			shouldPromptUser = false;
			if (dialog.isCancelled())
			{
				return false;
			}
			account = dialog.getAccountNumber();
			String newPassword = dialog.getPassword();
			response = null;
			try
			{
				response = WebUtils.fetchWithCredentials(accountType, account, newPassword);
			}
			catch (IOException exc)
			{
			}
			if(response != null && response.size() > 0)
			{
				if ("accept".equalsIgnoreCase((String)response.get(0)))
				{
					// password works!
					accepted = true;
				}
			}
		} 
		return true;
	}

    /**
     * Runs the dialog on the event thread and waits for it. If the user does not cancel, the lab
     * keeps the account number and the remember flag, keeps the password only when remembered (an
     * empty string otherwise), and saves its preferences. The account number goes to system
     * preferences only when promptForAccount is set. If invokeAndWait throws, an error is shown
     * and null returned.
     */
    protected LabLoginDialog showLoginDialog(Lab lab, String account,
            String message, boolean promptForAccount, boolean promptForEmail)
    {
        LabLoginDialog loginDialog = new LabLoginDialog(account,
                                                        message, 
                                                        progressDialog, 
                                                        lab,
                                                        lab.isRememberLogin(),
                                                        true, 
                                                        promptForEmail);
		try 
        {
			SwingUtilities.invokeAndWait(loginDialog);      
	    }
		catch (Exception e) 
		{
		    SwingUtils.showMessageLater(ImageMain.instance,
		    			"<html>There was a problem creating your order. <p>" +
		    			"Please restart the application and try again.", 
		    			"Could Not Create Order!", 
		    			JOptionPane.ERROR_MESSAGE);
		    return null;
		}
		if (!loginDialog.isCancelled())
		{
			// only keep the password if the user asked to be remembered
			lab.setPhotographerPassword(loginDialog.isRemembered()?
			        loginDialog.getPassword():"");
			lab.setPhotographerUserId(loginDialog.getAccountNumber());
			lab.setRememberLogin(loginDialog.isRemembered());
			lab.savePrefs();
			// save remembered info to system prefs
			if (promptForAccount)
				SystemPreferences.setAccountNumber(loginDialog.getAccountNumber());
			SystemPreferences.saveSettings();
			
		}
		return loginDialog;
    }

	/**
	 * Lets CancelOrderWindowListener, a separate class in this package, call the private
	 * abortOrder.
	 */
	static void abortFrom(OrderCreator creator)
	{
		creator.abortOrder();
	}

	/**
	 * Used by the chooser runnables in showSuccessDialog to hand the chooser result back to this
	 * thread.
	 */
	static void setSelectionResult(OrderCreator creator, int result)
	{
		creator.selectionResult = result;
	}
	
	/**
	 * Receives the finished order zip and its settings after a successful upload order, called on
	 * the order thread.
	 */
	public interface OrderFileReadyForUpload
	{
		public void onOrderFileReady(File orderFile, OrderDetails settings);
	}
	
	/**
	 * Switches on the upload behaviour: the uploads folder, the lab's byte limit with no
	 * splitting, an optional login, and listeners instead of the success dialog.
	 */
	protected boolean uploading = false;
	
	protected File orderFolder = null;
	protected OrderProcessor orderBuilder = null;
	/**
	 * -1 means no size limit.
	 */
	protected long maxFileSize = -1;
    /**
     * Holds one ZipOutputStream per part, in part order, with its FileOutputStream at the same
     * index in fileStreams; all stay open until closeStreams.
     */
    protected ArrayList zipStreams = new ArrayList();
	protected ArrayList fileStreams = new ArrayList();
	/**
	 * Storage keys of the images in the current part, handed to the settings as a product line
	 * when that part is finished.
	 */
	protected ArrayList partImageNames = new ArrayList();
	protected ImageProject project = null;
    /**
     * Shared stop flag, set by failing steps and by the cancel listener on the event thread; the
     * copy and login loops test it to stop.
     */
    protected boolean failed = false;

	/**
	 * Set when a single file was larger than the part limit; it changes the success message.
	 */
	protected boolean oversized = false;
	public static final String ORDER_FILE_PART_PREFIX = "OrderFile_Part";
	public static final String ORDER_ROOT_TAG = "lab-prints-order";
	
	// dialog
    protected ProgressDialog.ThreadDialog progressDialog = null;
	
	/**
	 * Folder where the user last found a missing image; it is tried first for the next one.
	 */
	private File lastLocatedFolder = null;
	/**
	 * Temporary rotated copy made by checkImageDimensions; the caller deletes it and clears this
	 * field after zipping.
	 */
	private File editedImage = null;
	
	/**
	 * Chooser result written back by setSelectionResult from the event thread.
	 */
	private int selectionResult = -1;
	
    protected ImageMain _mainWindow = null;
    protected OrderDetails _settings = null;
    protected Window _owner = null;
    
    /**
     * Accepts folders only; used on macOS, where the chooser also allows files to be picked.
     */
    public class MacFileFilter extends FileFilter {

        /* (non-Javadoc)
         * @see javax.swing.filechooser.FileFilter#accept(java.io.File)
         */
        public boolean accept(File f) {
            if (f.isDirectory()) return true;
            else return false;
        }
        /* (non-Javadoc)
         * @see javax.swing.filechooser.FileFilter#getDescription()
         */
        public String getDescription() {
            return "Folders";
        }
        
    }
    private static final String ALBUMS_INFO_TAG = "albums-info";
	
}
