package com.torberel.client.group;

import com.torberel.client.ImageMain;
import com.torberel.client.ImageProject;
import com.torberel.client.OrderProcessor;
import com.torberel.utils.XmlUtils;
import com.torberel.utils.ImageData;
import com.torberel.utils.CropSet;

import java.awt.BorderLayout;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Iterator;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * The TrashGroup is a virtual ImageGroup that holds the images sent to the trash.
 */
public class TrashGroup extends ImageGroup{


	/**
	 * Button index from the Ok dialog in confirmDelete, shown through invokeAndWait. It is a field because the
	 * anonymous Runnable cannot assign a local variable. Index 1 is Cancel in every dialog that
	 * reads it.
	 */
	private int userChoice = -1;

	/**
	 * Creates a new virtual TrashGroup
	 * @param project The ImageProject used by this ImageGroup
	 */
	public TrashGroup(ImageProject project){
		// Shown as the group named "Trash".
		super("Trash", project);
	}

	/**
	 * Always returns true for the TrashGroup
	 */
	public boolean isReadOnly(){
		return true;
	}

	public boolean isOrderable(){
		return true;
	}

	/**
	 * @see ImageGroup.addImages
	 * Adds the ImageData objects passed in to the TrashGroup
	 */
	public void addImages(ImageData imageArray[]){
		// Starts the background trash and returns at once; see trashAsync.
		trashAsync(imageArray);
	}

	/**
	 * Adds the ImageData objects passed in to the TrashGroup as a background operation
	 * @param imageArray - ImageData objects to add to TrashGroup
	 * @return The Thread that executes the background operation
	 */
	public Thread trashAsync(ImageData imageArray[]){
		if(imageArray == null)
			return null;
		// The work runs on its own thread because confirmTrash waits on the event dispatch thread
		// with invokeAndWait, which Swing refuses when called from that thread. Callers get
		// control back before the images reach the trash.
		Thread thread = new Thread(new Runnable(){
			public void run(){
				for(int i = 0; i < imageArray.length; i++)
				{
					// Images already in the trash are skipped, and so are those the user declines
					// in confirmTrash.
					if(containsImage(imageArray[i])){
						continue;
					}
					if(!confirmTrash(imageArray[i])){
						continue;
					}
					// Crop sets whose parent id is 2 are dropped before the image is saved. The
					// loop walks a copy so that removeCropSet cannot shift the indices being read.
					ArrayList cropSets = new ArrayList(imageArray[i].getCropSets());
					for(int j = 0; j < cropSets.size(); j++)
						if(((CropSet)cropSets.get(j)).getParentId() == 2)
							imageArray[i].removeCropSet(((CropSet)cropSets.get(j)));

					imageArray[i].setTrash(true);
					// Saved after the crop-set pruning so that the stored crop sets match.
					imageArray[i].saveCropSets();
					images.add(imageArray[i]);
				}
				if(images.size() == 0){
					return;
				}
				// Built from the whole trash, not just this call's images, so images trashed
				// earlier are also removed from the other groups again.
				ImageData trashed[] = (ImageData[])images.toArray(new ImageData[0]);
				Object groups[] = manager.getGroupsArray();
				for(int k = 0; k < groups.length; k++)
					((ImageGroup)groups[k]).removeImages(trashed);

				// Rankings are refreshed once the images have left the other groups.
				ArrayList rankings = manager.getRankings();
				for(int l = 0; l < rankings.size(); l++){
					((RankingGroup)rankings.get(l)).refresh();
				}

				manager.getAllImagesGroup().removeImages(trashed);
				manager.getUngroupedImages().removeImages(trashed);
				// Calls the ImageGroup version on purpose. This class overrides addImages to start
				// trashAsync, so the plain call would start another thread for the same images.
				// It finds the images already added above and tells no listeners, so they are told here.
				TrashGroup.super.addImages(trashed);
				notifyListeners();
				manager.getCompositeGroup().removeImages(trashed);
			}
		});
		thread.start();
		return thread;
	}

	/**
	 * @see ImageGroup.addImage
	 * Adds the ImageData objects passed in to the TrashGroup
	 */
	public void addImage(ImageData image){
		trashAsync(image);
	}

	/**
	 * Adds the ImageData object passed in to the TrashGroup as a background operation
	 * @param image - ImageData object to add to TrashGroup
	 * @return The Thread that executes the background operation
	 */
	public Thread trashAsync(ImageData image){
		return trashAsync(new ImageData[]{image});
	}

	/**
	 * Sends the Image with the given name to the trash
	 * @param name - The name of the Image to send to the trash
	 */
	public void trashByName(String name){
		// Same steps as trashAsync, for one image found by id. The method returns at once.
		// Confirmation and removal finish later on the new thread, which is not returned.
		ImageData image = manager.getImageById(name);
		if(containsImage(image))
			return;
		else{
			Thread thread = new Thread(new Runnable(){

				public void run(){
					if(!confirmTrash(image)){
						return;
					}
					ArrayList cropSets = new ArrayList(image.getCropSets());
					for(int i = 0; i < cropSets.size(); i++)
						if(((CropSet)cropSets.get(i)).getParentId() == 2)
							image.removeCropSet(((CropSet)cropSets.get(i)));

					image.setTrash(true);
					image.saveCropSets();
					manager.getAllImagesGroup().removeImage(image);
					Object groups[] = manager.getGroupsArray();
					for(int j = 0; j < groups.length; j++)
						if(((ImageGroup)groups[j]).containsImage(image))
							((ImageGroup)groups[j]).removeImage(image);

					TrashGroup.super.addImage(image);
					if(manager.getUngroupedImages().containsImage(image))
						manager.getUngroupedImages().removeImage(image);
					manager.getCompositeGroup().removeImage(image);
				}
			});
			thread.start();
			return;
		}
	}

	/**
	 * Trashes on the calling thread with no confirmation. Crop sets are neither pruned nor saved,
	 * and the composite group is not touched.
	 */
	public void markTrashed(ImageData image){
		image.setTrash(true);
		Object groups[] = manager.getGroupsArray();
		for(int i = 0; i < groups.length; i++)
			if(((ImageGroup)groups[i]).containsImage(image))
				((ImageGroup)groups[i]).removeImage(image);

		manager.getAllImagesGroup().removeImage(image);
		manager.getUngroupedImages().removeImage(image);
		super.addImage(image);
	}

	/**
	 * Asks before trashing an image that is in a work order or flagged by needsReprocess, and
	 * returns true at once when neither applies. Once the user goes on, the image is taken out of
	 * every order, and out of the open album when it is marked, before the caller trashes it. Must
	 * run off the event dispatch thread.
	 */
	private boolean confirmTrash(ImageData image){
		//Check if the image is in one or more work orders.
		String name = image.getName3();

		ArrayList orders = manager.getOrders();
		boolean hasImages = false;
		// Stops at the first order that has the image selected, since one is enough to ask.
		for(Iterator it = orders.iterator(); it.hasNext() && !hasImages; ){
			OrderProcessor wo = (OrderProcessor) it.next();
			hasImages = wo.hasSelection(image);
		}
		//Check if image is used in an album design.
		boolean hasTemplate = image.needsReprocess();
		if(hasImages || hasTemplate){
			String message = "<html>The image :<p><p><b>" + name + "</b><p><p>"+
				"has orders associated with it. Pressing \"Trash Image\" will <p>"+
				"put this image in the trash and remove its orders. Pressing <p>"+
				"\"Cancel\" will not put the image in the trash, and will not <p>"+
				"remove its orders.";
			if(hasTemplate && hasImages){
				message = "<html>The image :<p><p><b>" + name + "</b><p><p>"+
				"has orders associated with it, and is used in one or <p>"+
				"more album designs. Pressing \"Trash Image\" will <p>"+
				"put this image in the trash and remove its orders, <p>"+
				"and remove it from the albums it is used in. Pressing <p>"+
				"\"Cancel\" will not put the image in the trash, and <p>"+
				"will not remove its orders or remove it from its albums.";
			}
			else if(hasTemplate){
				message = "<html>The image :<p><p><b>" + name + "</b><p><p>"+
				"is used in one or more album designs. Pressing  <p>"+
				"\"Trash Image\" will put this image in the trash and <p>"+
				"remove it from the albums it is used in. Pressing <p>"+
				"\"Cancel\" will not put the image in the trash, and <p>"+
				"will not remove it from its albums.";
			}

			final String text = message;
			final String[] buttons =new String[]{"Trash Image", "Cancel"};
			final int[] choice = {-1};
			try
			{
				SwingUtilities.invokeAndWait(new Runnable(){
					public void run(){
						choice[0] = JOptionPane.showOptionDialog(ImageMain.instance,text,
								"Trash image and remove orders?",JOptionPane.DEFAULT_OPTION,
								JOptionPane.WARNING_MESSAGE, null,buttons,buttons[0]);
					}
				});
			}
			catch(InterruptedException e){
				System.err.println(" ERROR WAITING TO SHOW USER TRASH ORDER MESSAGE "+e);
			}
			catch(InvocationTargetException e){
				System.err.println(" ERROR WAITING TO SHOW USER TRASH ORDER MESSAGE "+e);
			}

			if (choice[0] != 0){
				//User pressed cancel.
				return false;
			}
			else{
				//Proceed to remove the image from its orders and open album.
				for(Iterator it = orders.iterator(); it.hasNext();){
					OrderProcessor wo = (OrderProcessor) it.next();
					wo.removeImage(image);
				}
				if(image.isMarked()){
					// A failure here is only logged, and the image is still trashed.
					try{
						ImageMain.instance.getAlbumPanel().getAlbum().removeImageFromPages(image);
					}catch(Exception ex){
						System.err.println(" Could not remvoe from open album "+ex+image.getStorageKey());
					}
				}
				return true;
			}
		}
		return true;
	}

	/**
	 * Moves the Image with the given name out of the trash into the group of all images
	 * @param s - name of the Image to restore
	 */
	public void restoreByName(String s){
		// Puts the image back in All Images only, while removeImages also adds it to Ungrouped.
		ImageData image = manager.getImageById(s);
		manager.getAllImagesGroup().addImage(image);
		image.setTrash(false);
		super.removeImage(image);

	}

	/**
	 * Restores the ImageData objects passed in from the trash
	 */
	public void removeImages(ImageData imageArray[]){
		if(imageArray == null)
			return;
		for(int i = 0; i < imageArray.length; i++){
			imageArray[i].setTrash(false);
		}
		manager.getAllImagesGroup().addImages(imageArray);
		manager.findGroupByName("Ungrouped").addImages(imageArray);
		super.removeImages(imageArray);
	}

	/**
	 * @see TrashGroup.removeImages
	 * Moves the ImageData objects passed in out of the trash
	 * @param imageArray - The ImageData objects to restore
	 */
	public void restore(ImageData imageArray[]){
		removeImages(imageArray);
	}

	/**
	 * Moves all ImageData objects in the trash out of the trash
	 */
	public void restoreAll(){
		// Names are resolved with getImageById, so the stored names serve as ids here.
		Object names[] = getImageNames().toArray();
		ImageData restored[] = new ImageData[names.length];
		for(int i = names.length - 1; i >= 0; i--)
			restored[i] = manager.getImageById((String)names[i]);

		restore(restored);
	}

	/**
	 * @param imageArray - ImageData objects to confirm deletion
	 * @return true if all images passed in can be safely removed.
	 */
	public boolean confirmDelete(ImageData imageArray[]){
		ArrayList used = new ArrayList();
		ImageData template_used = null;
		for(int i = 0; i < imageArray.length; i++){
			if(imageArray[i].hasFinishedCrop())
				used.add(imageArray[i]);
			// Only the last matching image is kept. The match compares the designer template's
			// image key with the image's storage key.
			if(imageArray[i].isTemplate() && ImageMain.instance.getProofDialog() != null &&
				ImageMain.instance.getProofDialog().getCompositeEditor().getComposite() != null &&
				ImageMain.instance.getProofDialog().getCompositeEditor().getComposite().getImageDataId().equals(imageArray[i].getStorageKey()))
				template_used = imageArray[i];
		}
		if(used.size() > 0){
			//Dialog should appear.
			String message = "<html>The image"+(used.size() == 1 ? "" : "s")+" :<p><p>";
			for(int i = 0; i < used.size(); i++){
				message += "<b>"+used.get(i)+"</b>"+"<p>";
			}
			final String[] buttons = new String[]{"Delete Image","Cancel"};
			message +=	"<p>" + (used.size() == 1 ? "is" : "are") +
						" used in one or more composites. Pressing  <p>"+
						"\"Delete Image\" will continue to delete " + (used.size() == 1 ? "this" : "these") +" <p>"+
						"image" + (used.size() == 1 ? "" : "s") + " and remove " + (used.size() == 1 ? "it" : "them") + " from the composites " +
							(used.size() == 1 ? "it is" : "they are") + " <p>"+
						"used in. However, you will need to resave these <p>"+
						"composites before generating an order with them, <p>"+
						"or an error will be thrown. Pressing \"Cancel\" <p>"+
						"will not put the image" + (used.size() == 1 ? "" : "s") + " in the trash, and will not <p>"+
						"remove " + (used.size() == 1 ? "it" : "them") + " from " + (used.size() == 1 ? "its" : "their") + " albums.";
			final String text = message;
			final ArrayList alist = used;
			final int[] choice = {-1};
			try{
				SwingUtilities.invokeAndWait(new Runnable(){
					public void run(){
						choice[0] = JOptionPane.showOptionDialog(ImageMain.instance,
								text,"Trash image"+(alist.size() == 1 ? "" : "s") +" and remove from composites?",
								JOptionPane.DEFAULT_OPTION,
								JOptionPane.WARNING_MESSAGE, null,buttons,buttons[0]);
					}
				});
			}
			catch(InterruptedException e){
				System.err.println(" ERROR WAITING TO SHOW USER TRASH COMPOSITE MESSAGE "+e);
			}
			catch(InvocationTargetException e){
				System.err.println(" ERROR WAITING TO SHOW USER TRASH COMPOSITE MESSAGE "+e);
			}

			if(choice[0] !=0){
				//User Pressed cancel.
				return false;
			}
		}
		if(template_used != null){
			String message = "<html>The composite image:<p><p>";
			message += "<b>"+template_used+"</b>"+"<p>";
			final String[] buttons = new String[]{"Ok"};
			message +=	"<p>is currently open in your " +
						"Composite Designer" + ". Please<p>"+
						"close the "+"Composite Designer"+ " before attempting to delete<p>"+
						"this image.";
			final String text = message;
			try{
				SwingUtilities.invokeAndWait(new Runnable(){
					public void run(){
						userChoice = JOptionPane.showOptionDialog(ImageMain.instance,
								text,"Cannot Delete Composite Image",
								JOptionPane.DEFAULT_OPTION,
								JOptionPane.WARNING_MESSAGE, null,buttons,buttons[0]);
					}
				});
			}
			catch(InterruptedException e){
				System.err.println(" ERROR WAITING TO SHOW USER TRASH COMPOSITE MESSAGE "+e);
			}
			catch(InvocationTargetException e){
				System.err.println(" ERROR WAITING TO SHOW USER TRASH COMPOSITE MESSAGE "+e);
			}
			return false;
		}
		return true;
	}

	/**
	 * Permanently removes all ImageData objects in the trash from the project
	 */
	public void emptyTrash(){
		// An empty trash returns without showing a dialog.
		if(getImageNames() == null || getImageNames().size() <= 0)
			return;
		boolean doit = true;
		String message = "<html>Are you sure you want to empty the trash?<p><p>"+
			"Pressing \"Empty Trash\" below will remove all<p>"+
			"of the images in the trash group from the<p>"+
			"project completely. You will not be able to<p>"+
			"use them without re-importing the images.<p><p>"+
			"Additionally, if you check the box below, you<p>"+
			"will be deleting your <font color=red><i>original</i></font> high-res<p>"+
			"images as well, and will <font color=red><i>not</i></font> be able<p>"+
			"to re-import them at all.</html>";
		JCheckBox check = new JCheckBox("Delete High-Res image as well");
		JPanel panel = new JPanel();
		panel.setLayout(new BorderLayout());
		JLabel messageLabel = new JLabel();
		messageLabel.setText(message);
		panel.add(messageLabel, BorderLayout.CENTER);
		panel.add(check,BorderLayout.SOUTH);
		String[] options = { "Empty Trash","Cancel" };

		if (JOptionPane.showOptionDialog(ImageMain.instance,panel, "Empty Trash?",
				JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE,
				null, options, options[1])!=0)
			doit = false;
		if(doit){
			Object names[] = getImageNames().toArray();
			ImageData toDelete[] = new ImageData[names.length];
			for(int i = names.length - 1; i >= 0; i--)
				toDelete[i] = manager.getImageById((String)names[i]);
			// Nothing is purged unless confirmDelete also agrees.
			if(confirmDelete(toDelete))
				purgeImages(toDelete,check.isSelected());
		}
		return;
	}

	/**
	 * Permanently removes the ImageData object from the project
	 * @param image - The ImageData object to remove completely
	 */
	public void deleteImage(ImageData image){
		if(image == null)
			return;
		boolean doit = true;
		String message = "<html>Are you sure you want to delete this image?<p><p>"+
			"Pressing \"Delete Image\" below will remove the<p>"+
			"image you have selected:<p><p>"+
			"<b>"+image.getName3()+"</b><p><p>"+
			"from the project completely. You will not be<p>"+
			"able to use it without re-importing the image.<p>"+
			"<p>"+
			"Additionally, if you check the box below, you<p>"+
			"will be deleting your <font color=red><i>original</i></font> high-res<p>"+
			"image as well, and will <font color=red><i>not</i></font> be able<p>"+
			"to re-import them at all.</html>";
		JCheckBox check = new JCheckBox("Delete High-Res image as well");
		JPanel panel = new JPanel();
		panel.setLayout(new BorderLayout());
		JLabel messageLabel = new JLabel();
		messageLabel.setText(message);
		panel.add(messageLabel, BorderLayout.CENTER);
		panel.add(check,BorderLayout.SOUTH);
		String[] options = { "Delete Image","Cancel" };

		if (JOptionPane.showOptionDialog(ImageMain.instance,panel, "Delete image?",
				JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE,
				null, options, options[1])!=0)
			doit = false;
		if(doit){
			ImageData toDelete[] = new ImageData[1];
			toDelete[0] = image;
			if (confirmDelete(toDelete)){
				purgeImages(toDelete,check.isSelected());
			}
		}
		return;
	}

	/**
	 * Permanently removes the ImageData objects from the project
	 * @param imageArray - The ImageData objects to remove completely
	 */
	public void deleteImages(ImageData imageArray[]){
		if(imageArray == null || imageArray.length == 0)
			return;
		boolean doit = true;
		String message = "<html>Are you sure you want to delete all of<p>"+
			"the selected images?<p><p>"+
			"Pressing \"Delete Images\" below will remove the<p>"+
			"images you have selected:<p><p>"+
			"<b>";
		int count = 0;
		String others = "";
		int num_images_listed = 0;
		// List at most a few lines of names, wrapping lines longer than 50 characters
		for(num_images_listed = 0; num_images_listed < imageArray.length && count < 6; num_images_listed++){
			if(num_images_listed != 0)
				message = new StringBuffer(String.valueOf(message)).append(", ").toString();
			message = new StringBuffer(String.valueOf(message)).append(imageArray[num_images_listed].getName3()).toString();
			if(num_images_listed == 0){
			}
			else{
				String lastLine = message.substring(message.lastIndexOf("<p>"), message.length());
				if(lastLine.length() > 50){
					String lastName = message.substring(message.lastIndexOf(", ") + 2, message.length());
					String beforeLastName = message.substring(0, message.lastIndexOf(", ") + 2);
					message = (new StringBuffer(String.valueOf(beforeLastName))).append("</b><p><b>").append(lastName).toString();
					count++;
				}
			}
		}

		// When names are left over, the text after the last two ", " separators is cut and "..."
		// is added, so "a, b, c, d" becomes "a, b, ...".
		if(num_images_listed < imageArray.length){
			String withoutLast = message.substring(0, message.lastIndexOf(", "));
			String kept = withoutLast.substring(0, withoutLast.lastIndexOf(", ") + 2);
			message = (new StringBuffer(String.valueOf(kept))).append("...").toString();
		}
		message = new StringBuffer(String.valueOf(message)).append("</b><p><p>").append("from the project completely. You will not be<p>").append("able to use them without re-importing the images.<p>").append("<p>").append("Additionally, if you check the box below, you<p>").append("will be deleting your <font color=red><i>original</i></font> high-res<p>").append("images as well, and will <font color=red><i>not</i></font> be able<p>").append("to re-import them at all.</html>").toString();
		JCheckBox check = new JCheckBox("Delete High-Res images as well");
		JPanel panel = new JPanel();
		panel.setLayout(new BorderLayout());
		JLabel messageLabel = new JLabel();
		messageLabel.setText(message);
		panel.add(messageLabel, BorderLayout.CENTER);
		panel.add(check,BorderLayout.SOUTH);
		String[] options = { "Delete Images","Cancel" };

		if (JOptionPane.showOptionDialog(ImageMain.instance,panel, "Delete images?",
				JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE,
				null, options, options[1])!=0)
			doit = false;
		if(doit){
			if (confirmDelete(imageArray))
				purgeImages(imageArray,check.isSelected());
		}
		return;
	}

	/**
	 * Removes the ImageData objects from the project and deletes their files
	 * @param imageArray - The ImageData objects to remove completely
	 * @param deleteHiRes - If you also want to remove the original image file from the disk
	 */
	public void purgeImages(ImageData[] imageArray,boolean deleteHiRes){
		// Uses the ImageGroup removal, because the override in this class would restore the images
		// to All Images and Ungrouped.
		super.removeImages(imageArray);
		manager.findGroupByName("Ungrouped").removeImages(imageArray);
		manager.getAllImagesGroup().removeImages(imageArray);
		for(int j = imageArray.length - 1; j >= 0; j--){
			// The original file is deleted only when it is writable.
			if(deleteHiRes){
				if(imageArray[j].getOriginalFile().canWrite())
					imageArray[j].getOriginalFile().delete();
				else
					deleteHiRes = true;
			}
			if(manager.getImportQueue() != null)
				manager.getImportQueue().removeImage(imageArray[j]);
			Object displayFiles[] = imageArray[j].getDisplayFiles();
			// Display files are deleted only when their folder exists and the file is writable.
			for(int l = displayFiles.length - 1; l >= 0; l--)
				if(((File)displayFiles[l]).getParentFile().exists() && ((File)displayFiles[l]).canWrite())
					((File)displayFiles[l]).delete();

			manager.removeImage(imageArray[j]);

			// Deleting a template also removes, from each image the template names, the crop set
			// given by its TemplateCropSetID. It then deletes the template's folder under
			// Templates in the project directory, named by the document's ID.
			if(imageArray[j].isTemplate()){
				Document doc;
				try{
					doc = imageArray[j].findTemplateDocument();
					if(doc != null){
						NodeList nl = doc.getElementsByTagName("Image");
						ImageData loaded_img = null;
						for(int r=0; r < nl.getLength(); r++){
							Element image_element = (Element)nl.item(r);
							if(XmlUtils.getText(image_element)!=null){
								loaded_img = manager.getImageById(XmlUtils.getText(image_element));
								if(loaded_img!=null){
									try{
									// A TemplateCropSetID that is not a number is only logged, and
									// the loop goes on with the next image.
									Element cropRef = (Element)image_element.getParentNode();
									//Got a reference to a cropSet
									if(cropRef.getElementsByTagName("TemplateCropSetID").item(0) != null)
										loaded_img.removeCropSetById(new Long(XmlUtils.getText(((Element)cropRef.getElementsByTagName("TemplateCropSetID").item(0)))));
									}catch(NumberFormatException e){
										e.printStackTrace();
									}
								}
							}
						}
						//Delete the template's folder.
						File cover_dir = new File(new File(manager.getProjectDir(),"Templates"), XmlUtils.getText((Element)doc.getElementsByTagName("ID").item(0)));
						if(cover_dir.canWrite()){
							//Recursively delete the files
							deleteRecursively(cover_dir);
						}
						//Now refresh the proof dialog.
						if(ImageMain.instance.getProofDialog() != null){
							ImageMain.instance.getProofDialog().repaint();
						}
					}
				}catch(ParserConfigurationException e){
					e.printStackTrace();
				}catch(SAXException e){
					e.printStackTrace();
				}catch(IOException e){
					e.printStackTrace();
				}

			}
		}

	}

	/**
	 * File.delete removes only empty directories, so children are deleted first, depth first, then
	 * the directory itself.
	 */
	public void deleteRecursively(File dir){
	   File pics[] = dir.listFiles();
		for(int i = 0; i < pics.length; i++){
			if(pics[i].isDirectory())
				deleteRecursively(pics[i]);
			else
				pics[i].delete();
		}
		dir.delete();
	}
}
