package com.torberel.client.webalbum;

import com.torberel.client.ImageProject;
import com.torberel.client.OrderProcessor;
import com.torberel.utils.CropSet;
import com.torberel.utils.ImageData;
import com.torberel.utils.ImageUtils;
import com.torberel.utils.ProgressDialog;
import com.torberel.utils.SwingUtils;
import com.torberel.utils.SystemPreferences;
import info.clearthought.layout.TableLayout;

import java.awt.Component;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

/**
 * Shows the project's images on the left (albumPanel) and the online event's images on the right
 * (eventPanel), with buttons to move images between them and to save, upload and preview.
 * eventPanel.dirty tracks whether the right side differs from what was last sent to the server.
 */
public class OnlineEventImagesPanel
				extends JPanel
        implements ActionListener
{
	private ImageProject								client=null;
	private LightTablePanel							albumPanel=null;
	private WebAlbumPanel    	           eventPanel=null;
	private AlbumHostingPanel			        owner=null;
	private String									eventId=null;
	private ProgressDialog.ThreadDialog		progressDialog=null;
	private boolean									uploadCancelled=false;
  private String                                accessKey=null;
  private boolean bBrowserWarningShown=false;

  public OnlineEventImagesPanel(ImageProject clientArg,
                                AlbumHostingPanel ownerArg,
                                String eventIdArg,
                                String accessKeyArg)
  {
		client = clientArg;
		owner = ownerArg;
		eventId = eventIdArg;
    accessKey=accessKeyArg;
			
		// Set up the panels on the left and right sides
		albumPanel = new LightTablePanel(client,this);
		eventPanel = new WebAlbumPanel(client,this);

		buildUi();
	}	
		
	private void buildUi()
	{
		// Set up the main panel
		int nSearchHeight=25;
      // macOS gets 3 extra pixels in row 1, the row that holds the bottom button bar.
      if (SystemPreferences.isMacOs)
			nSearchHeight+=3;
		
		double border=10;
		double buttonWidth=30;
		// Columns 1, 3 and 5 hold the album side, the 50 px move-button strip and the event side;
		// the two .5 columns split the remaining width evenly. Row 2 (30 px) holds the headings
		// and row 3 fills the rest.
		double size1[][] =	{ { border,.5,border,50,border,.5,border },        // Columns
							  { border,nSearchHeight,buttonWidth,TableLayout.FILL,border } };        // Rows

		setLayout(new TableLayout(size1)); 
																								 
		// Add the album panel and the event panel to the table layout
		add(albumPanel, "1,3");
		add(eventPanel, "5,3");

		// Set up a panel in the center with add/remove buttons in it
		double innerSize[][] =	{ { TableLayout.FILL },        // Columns
										{ TableLayout.FILL,		28,		  10,28,TableLayout.FILL } };        // Rows
		// The FILL rows above and below keep the two 28 px buttons centred vertically, 10 px
		// apart, in rows 1 and 3.
		JPanel buttonPanel = new JPanel(new TableLayout(innerSize));

		JButton button;

		// Set up the add button
		button = new JButton(">>");
		button.setName("addselectedimages");
		button.addActionListener(this);
		buttonPanel.add(button,"0,1");

		// Set up the remove button
		button = new JButton("<<");
		button.setName("removeselectedimages");
		button.addActionListener(this);
		buttonPanel.add(button,"0,3");
	
		add(buttonPanel, "3,3");

		// Fixed widths for the Return, Save and Preview buttons. The .55/.45 columns around them
		// take the leftover width, so the group sits slightly right of centre.
		double buttonPanelWidth=80;
		double buttonPanelWidth2=210;
		double buttonPanelWidth3=140;

		if (SystemPreferences.isMacOs)
		{
			buttonPanelWidth=90;
			buttonPanelWidth2=225;
			buttonPanelWidth3=120;
		}

		// Set up the outer table on the bottom
		double size2[][] =	{ { .55,buttonPanelWidth,20,buttonPanelWidth2,20,buttonPanelWidth3,.45 },        // Columns
							  { TableLayout.FILL } };        // Rows

		JPanel buttonPanel2 = new JPanel(new TableLayout(size2));

		// Set up the return button
		button = new JButton("< Return");
		button.setName("returntomanagealbum");
		button.addActionListener(this);
		buttonPanel2.add(button,"1,0");

		// Set up the save button
		button = new JButton("Save Changes & Update Server");
		button.setName("savechangesandupdate");
		button.addActionListener(this);
		buttonPanel2.add(button,"3,0");

		// Set up the preview button
		button = new JButton("Preview Event");
      button.setName("previewevent");
      button.addActionListener(this);
      buttonPanel2.add(button,"5,0");

		// Add labels on the top to make it clear what is
		// in the left and right
		add(new JLabel("<html><font size=4><b>Images In "+client.getProjectName()),"1,2,c,b");
		add(new JLabel("<html><font size=4><b>Online Event Images"),"5,2,c,b");
		add(buttonPanel2, "1,1,5,1");
		
		validate();
	}
	
	private void confirmReturn(Component parent)
	{
		// If the user has made changes to the items in
		// the online event (ie adding of removing), 
		// then prompt them before returning that they
		// will lose their changes.
		if (eventPanel.dirty == true)
		{
			String s="<html><b>Return without saving changes?</b><p><p>"+
				     "To save the changes you made to your online you must push <p>" +
					 "the Save Changes & Update Server button. Returning to Edit Event<p>" +
					 "without doing so will return the online event to the state it was <p>"+
					 "last saved in.<p><p>" +
					 "Press Yes to return without saving, and No to stay on this screen.";
			String[] buttons = {"Yes","No"};
			// The return value is an index into buttons, so 1 is "No". Closing the prompt returns
			// -1, which falls through and leaves the screen as if "Yes" had been chosen.
			int answer = JOptionPane.showOptionDialog(parent,s,"Return without saving?",
													  JOptionPane.YES_NO_OPTION,JOptionPane.WARNING_MESSAGE,
													  null,buttons,buttons[1]);
			// If the user answers No, stay on this screen
			if (answer==1)
				return;
		}
			
		// Call back to the owner, so it can restore
		// the main panel
		owner.updateBrowser(null,null);
	}
	
	/** 
	 * This function is called when the images in either
	 * side change. This will refresh the images on both
	 * sides of the screen, so the new images are 
	 * displayed.
	 */
	public void refreshPanels()
	{
		// Update both sides, by calling to set the images
		// in the panels with the current set
		albumPanel.setImages(albumPanel.getSelectedImages());
		// Re-setting each panel with its own current images forces both sides to redraw.
		eventPanel.setImages(eventPanel.getCurrentImages());

	}

	public String getEventId()
	{
		return eventId;
	}

  public String getAccessKey()
  {
    return accessKey;
  }

  public AlbumHostingPanel getOwner()
  {
		return owner;
	}
	
	/**
	 * Adds the images highlighted on the album side to the group that eventPanel.getGroup()
	 * returns. Without a group it only shows a warning and changes nothing.
	 */
	public void addSelectedImages()
	{
		WebAlbumGroup group = (WebAlbumGroup)eventPanel.getGroup();
		if (group == null)
		{
			SwingUtils.showMessageLater(this,"Please add a group using the \"+\" button","Add Group",JOptionPane.WARNING_MESSAGE);
			return;
		}

		// Get a list of all highlighted images from the panel,
		// and then add them to the selected group.
		ImageData[] items = albumPanel.getTable().getSelectedImages();

		group.addItems(items);
		eventPanel.getImagePanel().repaint();

		// Marks the event as changed, so Return asks before discarding and the upload knows the
		// server list is stale.
		eventPanel.dirty=true;
	}
	
	private void removeSelectedImages()
	{
		eventPanel.removeSelectedImages();
	}

	private void previewEvent()
	{
      boolean bFailed=false;
      try
      {
        // Get a list of URLs for the album preview.
        // Grab the first one, and open it.
        ArrayList list=WebAlbumApi.getAlbumPreviewDomains(eventId);

        // Only IOException is handled here, so the service is expected to return at least one
        // preview address. Only the first is opened.
        WebAlbumApi.openAlbumPath((String)list.get(0));

	    }
		catch (IOException ioe)
      {
			String s="ERROR: There was a problem trying to preview the online event. <p>" +
					 "Please try again. If this problem persists, please report this <p>" +
					 "error to Northwind Photo :<p><p>"+ioe;
			SwingUtils.showMessageLater(owner,s,"Error Previewing",JOptionPane.ERROR_MESSAGE);
          bFailed=true;
	        ioe.printStackTrace();
	    }

      // The close-browser note is shown only after a successful open, and only once for the life
      // of this panel.
      if (bFailed==false)
      {
        // Since every time you push the preview event button it loads it in
        // the browser, also tell the user they should close the browser every
        // time when finished with preview event, so they see the updated
        // version.
          if (bBrowserWarningShown==false)
          {
            String s="<html><b>PLEASE NOTE:</b> We highly recommend that you close your browser after <p>"+
                    "every time you use Preview Event. This will ensure that your browser <p>"+
                    "is not saving any of the old information, and you are always viewing <p>"+
                    "the most recent changes.";
            SwingUtils.showMessageLater(owner,s,"Close Browser After Preview",JOptionPane.INFORMATION_MESSAGE);
            bBrowserWarningShown=true;
          }

      }

	}
	
	public WebAlbumPanel getEventPanel()
	{
		return eventPanel;
	}
	
	/**
	 * The limit check and the empty-group check run on the calling thread because both may show
	 * dialogs. Only the server update and the image upload run on the worker thread. bClearAlbum
	 * is true when the image options were changed in the options dialog.
	 */
	private void startUpload(final boolean bClearAlbum)
	{
		// See if there are too many images
		if (checkMaxImages())
			return;
		
		// Make sure there are no groups with 0 images in them. This
		// function will either return true, meaning to stop uploading,
		// or false meaning to keep going.
		if (removeEmptyGroups())
			return;
			
		// Do the uploading on a new thread, since there might be
		// many images and it can take a long time
	    new Thread(		
    	    new Runnable()
    		{
				public void run()
        	  {
				  try
					{
						// Clear the cancelled flag
						uploadCancelled=false;
						
						// Show the progress dialog
						showProgressDialog();		

						// If requested, first clear the images of the album
						// on the server.
						if (bClearAlbum)
						{
							// Sending an empty list clears the event on the server before the real
							// list is sent.
							WebAlbumApi.updateAlbumImages(eventId,new ArrayList());
						}

						// Update the server with the new list of images. This
						// returns a list of all the images that need to be
						// uploaded to the server.
						System.err.println(eventId+" "+eventPanel.getGroupList());
						// dirty is cleared only after this call returns. The catch block below
						// relies on that order to tell a failure before the server list was
						// updated from one during the image upload.
						ArrayList images = WebAlbumApi.updateAlbumImages(eventId,eventPanel.getGroupList());
						
						// Mark the event as not dirty
						eventPanel.dirty=false;

						if (progressDialog != null)
						{
							int size = images.size();
							// The progress total is the number of images the server still wants.
							// uploadImages then reports 1..n through setLevel.
							progressDialog.setIndex(size);
							String extra = (size==1 ? " image." : " images.");
							progressDialog.setTitle("Uploading "+size+extra);
						}

						// Mark the upload on the server as not completed
						// while the images are being uploaded
						WebAlbumApi.setAlbumUploadStatus(eventId,false);

						// Now that we have a list of all the images we need to
						// upload, upload them.
						uploadImages(images);
					
						// Close the progress dialog
						if (progressDialog != null)
							progressDialog.dispose();
				
						// set the status of the upload to completed
						if (uploadCancelled==false)
						{
							// The upload status was set to false before the loop and is set to
							// true only when no cancel happened. A user cancel or a failed image
							// upload both set uploadCancelled, so an interrupted upload stays
							// marked incomplete with no success message.
							WebAlbumApi.setAlbumUploadStatus(eventId,true);
					
							// Let the user know the update worked successfully.
							SwingUtils.showMessageLater(owner,"Update Success!","Success",JOptionPane.INFORMATION_MESSAGE);
						}
					}
					catch (IOException ioe)
					{
						// let the user know that a problem occurred
						ioe.printStackTrace();
        	            System.err.println("THERE WAS A PROBLEM UPDATING THE SERVER WITH THE ALBUM CHANGES"+ioe);
						
						// dirty still true means the failure came before or during the list
						// update. False means the list was saved and the failure came later.
						if (eventPanel.dirty)
						{
							// If the album is still marked as "dirty", the
							// server was not updated with the changes yet.
							showConnectionLostBeforeUpdate();
                   }
                   else
						{
							// The album is not "dirty", so the server was
							// updated and the problem happened while
							// uploading images.
							showConnectionLostDuringUpload();
						}
							
						// Close the progress dialog
						if (progressDialog != null)
							progressDialog.dispose();
                }
				}
            }).start();
	}
	
	/**
	 * For each image id: upload zoom, then low-res, then thumbnail, then write its crop mask.
	 * Cancellation is checked before and after each image, but only while a progress dialog
	 * exists. An image already being sent finishes before the loop stops.
	 */
	private void uploadImages(ArrayList images)
	{	
		int cnt=1;
		System.err.println("\nList:\n "+images);
		for (Iterator iter=images.iterator(); iter.hasNext();)
		{
   	        System.err.println("*****LOOP*****");
			String id = (String) iter.next();

			// Set the caption of what we are uploading right now
			if (progressDialog != null)
			{
				// Checked before the slow rendering, so a cancel made during the previous image
				// stops the loop here.
				if (uploadCancelled==true)
				{
					progressDialog.dispose();
					return;
				}

				progressDialog.setCaption(id);
			}

			// Get the image based on the id, if this
			// returns null skip uploading it.
			ImageData imgdata = client.getImageById(id);
			// Ids with no image in the project are skipped but still counted, so the progress can
			// still reach the total.
			if (imgdata == null)
			{
				System.err.println("THE USER IS TRYING TO UPLOAD AN IMAGE THAT THEY SOMEHOW GOT IN THEIR WEB ALBUM BUT DO NOT HAVE IN THIER PROJECT ");
			}
			else
			{
				// Render the hi-res image, with an optional watermark
				try
				{
					BufferedImage zoom =createZoomImage(imgdata);

	       	        System.err.println("uploadImages "+id);
		            
					WebAlbumApi.uploadImage(id,zoom,"zoom",eventId,accessKey,null);

					// The low-res copy is scaled from the zoom image, so it keeps the crop and
					// watermark. Example: 700x467 zoom gives 420x280.
					BufferedImage low=createLowResImage(zoom);
					WebAlbumApi.uploadImage(id,low,"low_res",eventId,accessKey,null);

	                // save the thumbnail which does not have a watermark
					BufferedImage thumb = this.createThumbImage(imgdata);
					WebAlbumApi.uploadImage(id,thumb,"thumb",eventId,accessKey,null);

					// Save the cropping mask for this image for the service
					saveCropMask(imgdata,eventId);				
				}
				catch (IOException ioe)
	            {
					ioe.printStackTrace();
	                System.err.println("ERROR WHEN TRYING TO UPLOAD IMAGE "+ioe);
					
					// If we have a connection problem while trying to upload
					// an image, let the user know we're having problems
					showConnectionLostDuringUpload();

					// One failed image stops the whole loop. Setting the flag also keeps
					// startUpload from marking the upload complete.
					uploadCancelled=true;
	                return;
				}
			}

			// Update the progress of the loading dialog, if there is one
			if (progressDialog != null)
			{
				if (uploadCancelled==true)
				{
					progressDialog.dispose();
					return;
				}

				// cnt counts every processed id, including skipped ones.
				progressDialog.setLevel(cnt);
			}
			cnt++;
		}
	}
	
	/* 
	 * This lets the user know the connection to the server was
	 * lost before actually updating anything. This is because 
	 * the "dirty" flag was set, meaning the server was not updated
	 * with the user's changes yet. Just let them know the connection
	 * was lost and suggest they try again.
	 */
	private void showConnectionLostBeforeUpdate()
	{
		// Build up the message
			  String s="<html><b>WARNING: Connection to the online event server was lost!</b><p><p>" +
			           "PLEASE NOTE: the online event server has NOT been updated with the <p>" +
					   "groups and image sequences you have chosen.<p><p>" +
					   "We recommend that you wait a minute and try to Save Changes & Update <p>" +
					   "Server again. If this problem persists please try to restart the <p>" +
					   "program. If you experience continued problems please notify use <p>"+
					   "by emailing upload_error@northwindphoto.example.<p><p>"+
					   "If you cannot reconnect to save your changes, the online event will <p>"+
					   "be restored to its last state it that was saved in.";
		// Show the message
		SwingUtils.showMessageLater(owner,s,"Connection lost",JOptionPane.ERROR_MESSAGE);
	}
	
	/* 
	 * This lets the user know the connection to the server was
	 * lost during uploading images to the server.
	 */
	private void showConnectionLostDuringUpload()
	{
	 	// Build up the message
	 	String s="<html><b>WARNING: Connection to the online event server was lost!</b><p><p>" +
			           "PLEASE NOTE: the online event server has been updated with the <p>" +
					   "groups and image sequences you have chosen. All that is left is <p>"+
					   "upload the images to the server that are not there yet. <p>" +
					   "You can stop this process and resume the image upload at <p>" +
					   "any time by pressing the Save Changes & Update Server button again. <p><p>" +
					   "We recommend that you wait a minute and try to Save Changes & Update <p>" +
					   "Server again. If this problem persists please try to restart the <p>" +
					   "program. If you experience continued problems please notify use <p>"+
					   "by emailing upload_error@northwindphoto.example.";

		// Show the message
		SwingUtils.showMessageLater(owner,s,"Connection lost",JOptionPane.ERROR_MESSAGE);
	}
	
	/**
	 * Checks whether more images are selected than the event can hold.
	 * Returns true if the upload should stop.
	 */
	private boolean checkMaxImages()
	{
		// Returns true to stop the upload, both when there are too many images and when the limit
		// cannot be fetched. Returns false only when the count fits.
		try
		{
			// Get the maximum number of allowed images in the service
			int max = WebAlbumApi.getMaxAlbumImages(eventId); 
		
			// See how many images we have selected
			int selected = eventPanel.countImages();
		
			// If we don't have too many, return false to keep going
			if (selected <= max)
				return false;
				
			// Equal to the limit is allowed. Example: max 50, selected 53 asks the user to remove
			// 3.
			String s = "<html>You have selected too many images to put in your online <p>"+
						"event. This event can have "+max+" images. Please remove <p>"+
						(selected-max)+" images and then try to update again.";
			SwingUtils.showMessageLater(owner,s,"Too many images",JOptionPane.WARNING_MESSAGE);
		}
        catch (IOException ioe)
		{
            ioe.printStackTrace();
			int error=1;

			String s="PLEASE NOTE: the online event server has been updated with the <p>" +
			           		   "groups and image sequences you have chosen. All that is left is <p>"+
					   		   "upload the images to the server that are not there yet, but <p>" +
					   		   "first we must find out how many images your online event can hold. <p>" +
					   "<p>";
			try
			{
				// The group list is still pushed to the server even though the upload stops. The
				// message below says whether that push worked.
				WebAlbumApi.updateAlbumImages(eventId,eventPanel.getGroupList());
			}
			catch (Exception e1)
			{
				e1.printStackTrace();
				error=0;

				s="PLEASE NOTE: the online event server has NOT been updated with the <p>" +
				           "groups and image sequences you have chosen due to a connection problem <p>" +
						   "with the server. <p>" +
						   "<p>";
			}

			System.err.println("ERROR TRYING TO GET THE MAX NUMBER OF IMAGES FROM UP ON THE SERVER "+ioe);
			// s already holds the server-state part of the message and is wrapped here with the
			// heading and reporting text.
			s="<html><b>WARNING: There was an error trying to determine the max number <p>"+
			  "of images that this online event can hold!</b><p><p>" +
			  s+
			  "Please report this problem by emailing us at : <p><p>"+
			  "max_event_images@northwindphoto.example<p><p>"+
			  "or calling us using the phone number provided on the contact page <p>"+
			  "on our web site. Sorry for the inconvenience.";
			SwingUtils.showMessageLater(owner,s,"Server problem",JOptionPane.ERROR_MESSAGE);
        }
		return true;
	}

    /**
     * Returns true only when the user picks Cancel. No groups, or no empty groups, means carry on
     * without asking.
     */
    private boolean removeEmptyGroups()
    {
        // Iterating a copy lets removeGroup change eventPanel's own list during the loop below.
        ArrayList groups = new ArrayList(eventPanel.getGroupList());
        if (groups.size()==0)
            return false;

        boolean bEmpty=false;
        for (Iterator iter = groups.iterator(); iter.hasNext();)
        {
            WebAlbumGroup group = (WebAlbumGroup) iter.next();
            if (group.getItems().size()==0)
            {
                bEmpty=true;
                break;
            }
        }

        if (bEmpty)
        {
            String s="<html>Warning: We have detected that you have one or more <p>"+
                    "groups that do not have any images in them. If you <p>"+
                    "continue these groups will be removed. Press Cancel <p>"+
                    "to stop updating the online event server and keep the <p>"+
                    "groups, or Continue to remove the groups and continue <p>"+
                    "updating the online event server.";
            String[] buttons = {"Cancel","Continue"};
            // 0 is Cancel and 1 is Continue. Closing the dialog returns -1, which removes the
            // empty groups and continues.
            int answer = JOptionPane.showOptionDialog(owner,s,"Remove Empty Groups?",
                    JOptionPane.YES_NO_OPTION,JOptionPane.WARNING_MESSAGE,
                    null,buttons,buttons[1]);

            // If the user answers Cancel (value of 0), then don't upload
            if (answer==0)
                return true;

            // If we are here, then the user hit continue so let's remove
            // all the groups that do not have anything
            ArrayList armList=new ArrayList();
            for (Iterator iter = groups.iterator(); iter.hasNext();)
            {
                WebAlbumGroup group = (WebAlbumGroup) iter.next();
                if (group.getItems().size()==0)
                    eventPanel.removeGroup(group);
            }
            // return false here so that things continue on
            return false;
        }
        else
            return false;
    }
	
	/**
	 * Builds the largest uploaded image. It is cropped with the order's best crop set when
	 * cropping is on, otherwise taken from getImage3. Its longer side is then scaled to 700 px and
	 * it is optionally watermarked.
	 */
	private BufferedImage createZoomImage(ImageData imgdata)
	{
		// Step 1: render a crop mask if necessary
		BufferedImage zoom = null;
		CropSet cropset=null;
		if (WebAlbumPreferences.isCropImage())
		{
			// Figure out the crop used in the order, and render it
			OrderProcessor order = client.getCurrentOrder();
			cropset = imgdata.findBestCropSet(order);
			zoom = imgdata.renderCrop(cropset);
		}
		else
			zoom = imgdata.getImage3();
		
		// Step 2: resize the image		
		double scale=700;
		// Example: 3000x2000 gives 700/3000 = 0.233, so 700x467. Images under 700 px get a scale
		// above 1 and are enlarged.
		scale = scale / Math.max(zoom.getWidth(),zoom.getHeight());

		zoom = ImageUtils.resizeImage(zoom,scale);

       // Step three: if watermarking, add a watermark!
       if (WebAlbumPreferences.isWatermark())
           zoom = ImageUtils.drawWatermarkAt(zoom,"Proof",0.5f,1.5);

		// The watermark is drawn after resizing, so its size relates to the 700 px output, not the
		// source.
		return zoom;
	}
	
	private BufferedImage createLowResImage(BufferedImage source)
	{
		double scale=420;		
        // Longer side to 420 px. Example: 700 / 700 = 0.6 scale.
        scale = scale / Math.max(source.getWidth(),source.getHeight());

		BufferedImage low = ImageUtils.resizeImage(source,scale);

		return low;
	}
	
	/**
	 * Builds the thumbnail with the same crop choice as the zoom image but from the thumbnail
	 * source, and never watermarks it.
	 */
	private BufferedImage createThumbImage(ImageData imgdata)
	{
		// Step 1: render thumbnail with a crop mask if necessary
		BufferedImage thumb = null;
		CropSet cropset=null;
		if (WebAlbumPreferences.isCropImage())
		{
			// Figure out the crop used in the order, and render it
			OrderProcessor order = client.getCurrentOrder();
			cropset = imgdata.findBestCropSet(order);
			thumb=imgdata.renderThumbnailCrop(cropset);
		}
		else
			thumb = imgdata.getThumbnail();
		
		// Step 2: resize the image, unless it is already about the right size
		double scale=125;
		scale = scale / Math.max(thumb.getWidth(),thumb.getHeight());

        // Resizing is skipped when within 1% of 125 px. Example: a 126 px side gives 0.992 and is
        // kept as is.
        if(Math.abs(scale-1)>0.01)
        {
            thumb = ImageUtils.resizeImage(thumb,scale);
        }
		return thumb;
	}
	
	private void showProgressDialog()
	{
		// Created on the upload thread. The dialog is shown later on the event thread, so the
		// fields below are set before it appears.
		progressDialog = new ProgressDialog.ThreadDialog(owner.getImageMain(),100,true);
		SwingUtilities.invokeLater(progressDialog);
		// Closing the window does not close the dialog. It goes to windowClosing below, which asks
		// first.
		progressDialog.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
		progressDialog.setBusy(true);
		// Set up the progress dialog, let the user cancel it and let them
		// know what is happening
		progressDialog.addWindowListener(new WindowAdapter()
		{
        	public void windowClosing(WindowEvent event)
        	{
				try
				{
					SwingUtilities.invokeLater(new Runnable()
					{
		                public void run()
        		        {
							// When the user hits the cancel button in
							// the upper corner, ask the user if they want
							// to cancel
			            	if (uploadCancelled)
							{
								// A second close after a cancel has been requested just removes
								// the dialog.
								progressDialog.dispose();
								return;
							}

							String s="<html><b>Do you want to stop uploading images?</b><p><p>"+
									 "PLEASE NOTE: the online event server has been updated with the <p>" +
									 "groups and image sequences you have chosen. All that is left is <p>"+
									 "upload the images to the server that are not there yet. <p>" +
									 "You can stop this process and resume the image upload at <p>" +
									 "any time by pressing the Save Changes & Server button again. <p><p>" +
									 "Pressing Yes will stop uploading images, and pressing No will <p>" +
									 "continue with the upload process.<p>";
							String[] buttons = {"Yes","No"};
							int answer = -1;
							try
							{
								// 0 is "Yes". Closing this question returns -1 and the upload goes
								// on.
								answer = JOptionPane.showOptionDialog(progressDialog,s,
											"Stop Image Upload?",
											JOptionPane.OK_CANCEL_OPTION,JOptionPane.WARNING_MESSAGE,
											null,buttons,buttons[1]);

							}
							catch (Error e)
							{
								e.printStackTrace();
                       			System.err.println(" ERROR TRYING TO SHOW THE CANCEL UPLOAD DIALOG "+e);
							}
			
							// When user hits yes, stop uploading images
							if (answer==0)
							{
								// Only sets a flag. The worker stops at its next check in
								// uploadImages.
								cancelUpload();
							}		
                		}
                	});
	        	}
    	        catch (Exception e)
        	    {
					e.printStackTrace();
            		System.err.println("COULD NOT WAIT "+e);
            	}
			}
	    });
	}
	
	/**
	 * Images already sent stay on the server. Pressing Save again uploads the rest.
	 */
	private void cancelUpload()
	{
		// Set the cancelled flag so it will not upload any more images
		uploadCancelled = true;
		
		// Update the progress dialog if there is one
		if (progressDialog != null)
			progressDialog.setCaption("Canceling upload. Please wait...");	
	}
	
	/**
	 * Uses the same crop set as the rendered images when cropping is on. Otherwise it builds one
	 * from the order number. A failure is only logged and does not stop the upload.
	 */
	private void saveCropMask(ImageData imgdata,
							  String albumId)
	{
		// Get the crop set for this image
		CropSet cropset=null;
		OrderProcessor order = client.getCurrentOrder();
		if (WebAlbumPreferences.isCropImage())
			cropset = imgdata.findBestCropSet(order);
		else
			cropset = imgdata.createCropSetOfKind(order.getOrderNumber());
			
		// Get a serialized version of the crop set
		String serialized = cropset.serialize();

		try
		{
			WebAlbumApi.writeCropSetLine(albumId,imgdata,serialized,this.client.getProjectDir());
		}
		catch (IOException ioe)
		{
			System.err.println(" there was an error saving the crop mask "+ioe);
			ioe.printStackTrace();
		}
	}

	public void actionPerformed(ActionEvent ev)
	{
		// Dispatches on the component name set in buildUi, not on the action command. The source
		// must be a Component with one of those names.
		String command=((Component)ev.getSource()).getName();
		if (command.equals("addselectedimages"))
		{
			addSelectedImages();
		}
		else if (command.equals("removeselectedimages"))
		{
			removeSelectedImages();
		}
		else if (command.equals("returntomanagealbum"))
		{
			confirmReturn((JButton)ev.getSource());
		}
		else if (command.equals("savechangesandupdate"))
		{
			// Let the user choose what they want to do when uploading
			// images such as crop and watermark options
			AlbumImageOptions dialog = new AlbumImageOptions();
		}
		else if (command.equals("previewevent"))
		{
			previewEvent();
		}
	}
	
	// Dialog used to choose preferences related to image processing
	// for uploading, such as crop or watermark
	private class AlbumImageOptions
		extends JDialog
		implements ActionListener,WindowListener
	{
		/**
		 * Options dialog opened by the Save button. Checkbox clicks write WebAlbumPreferences at
		 * once. Cancel reloads them to undo the clicks. Continue saves them and starts the upload.
		 * changed is set by any click, even if a box is toggled back.
		 */
		private boolean changed=false;

		private JDialog dialog=null;
	
		/**
		 * The dialog is modal and made visible inside this constructor, so the call that creates
		 * it waits until the dialog closes.
		 */
		public AlbumImageOptions()
		{
			super(owner.getImageMain(),true);
			dialog=this;
	
			// Let us handle closing
			setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);			
	
			// Set up the title and add the listeners
			setTitle("Image Options");
			addWindowListener(this);
	
			// Create the panel that shows up
			JPanel main = createOptionsPanel();
	
			// Add to the content area
			getContentPane().add(main);
	
			// Set up the size
			setSize(400, 250);
			Point loc = SwingUtils.getLocationRelativeTo(
										dialog,
										owner);
			setLocation(loc);
			setResizable(false);
	
			// Show the dialog
			setVisible(true);
		}
	
		private JPanel createOptionsPanel()
		{
		    double b=10,w=30;
            double size[][] =	{ { b,.50,90,w,100,.5,b },  // Columns
					  { b,35,w,20,45,w,TableLayout.FILL,27,b} }; // Rows

			JPanel panel = new JPanel(new TableLayout(size));
			panel.add(new JLabel("<html><font size=4><b>Select Image Options"),"1,1,5,1");
			JCheckBox check = new JCheckBox("<html>Crop images for the online event using the "+
											"first Crop Mask in each image's list of Crop Masks.");
			check.setSelected(WebAlbumPreferences.isCropImage());
			check.setName("cropped");
			check.addActionListener(this);
			panel.add(check,"1,2,5,2");

			panel.add(new JLabel("<html>The \"Proof\" watermark will be centered horizontally and in the bottom "+
								 "half of the image vertically."),"1,4,5,4");
			// Create a check box for the watermark option
			check = new JCheckBox("<html>Put a \"Proof\" watermark on the low-resolution images displayed in the event."); 
			check.setSelected(WebAlbumPreferences.isWatermark());
			check.setName("watermark");	
			check.addActionListener(this);
			panel.add(check,"1,5,5,5");
	
			JButton button = new JButton("Cancel");
			button.setName("cancel");
			button.addActionListener(this);
			panel.add(button,"2,7");
	
			button = new JButton("Continue");
			button.setName("save");
			button.addActionListener(this);
			button.grabFocus();
			panel.add(button,"4,7");
	
			return panel;
		}
	
		private void cancelOptions()
		{
			// If changed, then reload the preferences before
			// exiting to discard the changes
			if (changed)
				WebAlbumPreferences.reload();
			
			setVisible(false);
			dispose();
		}
	
		/**
		 * The server album is cleared before uploading only when an option was clicked, so every
		 * image is sent again with the new settings.
		 */
		private void saveOptions()
		{
			// If changed, then save out
			if (changed)
				WebAlbumPreferences.save();
	
			// Start uploading, clearing the album first
			// if the options were changed
			startUpload(changed);
	
			setVisible(false);
			dispose();
		}
	
		public void actionPerformed(ActionEvent ev)
		{
			// Note that we are setting the check boxes to true or false
			// if they are in the dialog, and setting the changed flag.
			// Only if they are clicked on.
			String command=((Component)ev.getSource()).getName();
			if (command.equals("cropped"))
			{
				changed=true;
				WebAlbumPreferences.setCropImage(
					((JCheckBox)ev.getSource()).isSelected());
			}
			else if (command.equals("watermark"))
			{
				changed=true;
				WebAlbumPreferences.setWatermark(
					((JCheckBox)ev.getSource()).isSelected());
			}
			else if (command.equals("cancel"))
			{
				cancelOptions();
			}
			else if (command.equals("save"))
			{
				saveOptions();
			}
		}
	
		// Handle the cancellation of the dialog via the x in the upper right
		public void windowClosing(WindowEvent ev)
		{
			// The title-bar close is treated as Cancel, so clicked options are reloaded.
			cancelOptions();
		}
	
		public void windowOpened(WindowEvent ev) {}
		public void windowIconified(WindowEvent ev) {}
		public void windowDeiconified(WindowEvent ev) {}
		public void windowDeactivated(WindowEvent ev) {}
		public void windowClosed(WindowEvent ev) {}
		public void windowActivated(WindowEvent ev) {}
	}


}
