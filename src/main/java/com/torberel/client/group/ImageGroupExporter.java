/*
 * Lets the user pick an image group and export its images into a chosen folder, with options to
 * rename them in sequence, crop them, and use full-size files. The constructor builds and shows a
 * modal dialog. Its Export To... button runs exportImages, which picks a target folder, collects
 * the group's storage keys and opens a progress dialog. A worker thread then copies or renders
 * each image into that folder. The thread stops early once dialogOpen is false. Full-size remote
 * originals are first downloaded to a local folder, then deleted after copying, and the image's
 * original file is set back.
 */
package com.torberel.client.group;

import com.torberel.client.ImageProject;
import com.torberel.client.OrderProcessor;
import com.torberel.client.network.RemoteFileClient;
import com.torberel.ui.ColorComboBox;
import com.torberel.ui.FileChooser;
import com.torberel.utils.CropSet;
import com.torberel.utils.FileUtils;
import com.torberel.utils.ImageData;
import com.torberel.utils.ImageUtils;
import com.torberel.utils.ProgressDialog;
import com.torberel.utils.SwingUtils;
import com.torberel.utils.SystemPreferences;

import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;

import info.clearthought.layout.TableLayout;

/**
 * Handles the exporting of files out of a TorbeRel data folder. Images can be exported from any 
 * ImageGroup, rather than just the currently selected one.
 * 
 */
public class ImageGroupExporter implements ActionListener, WindowListener {
	
	protected Component owner = null;
	protected ImageGroup selectedGroup = null;
	protected ImageProject imageManager = null;
	protected JDialog dialog = null;
	protected JCheckBox renameCheckBox = null;
	protected JCheckBox cropCheckBox = null;
	protected JCheckBox highResCheckBox = null;
	/**
	 * Holds the group that is actually exported; selectedGroup only sets its initial selection
	 * when the dialog is built.
	 */
	protected ColorComboBox groupComboBox = null;
	
	// Flag that determines whether the progress dialog is open or closed.  If thread is running, 
	// it should stop the export.
	private boolean dialogOpen = true;
	
	/**
	 * Fields must be set before buildDialog, which reads imageManager and selectedGroup. Because
	 * buildDialog shows a modal JDialog, this constructor does not return until that dialog is
	 * hidden.
	 */
	public ImageGroupExporter(Window owner, ImageGroup group, ImageProject manager) {
		this.owner = owner;
		this.selectedGroup = group;
		this.imageManager = manager;
		buildDialog();
	}
	
	// Downloads the image's original file from the remote host into the Remote Images folder.
	private boolean fetchRemoteImage(ImageData imageData) {
		// The download goes to torbeRelDir/Remote Images/<original file name>. Two images with
		// the same original name share this path.
		File destFile = new File(new StringBuffer(String.valueOf(SystemPreferences.torbeRelDir))
				.append(File.separator).append("Remote Images").toString(), imageData.getOriginalFileName());
		// On a failed download the image's original file is left unchanged, so the caller still
		// sees the old, missing path.
		if (!RemoteFileClient.downloadFile(imageData.getOriginalFile(), destFile)) {
			String msg = "<html>An error occurred while reading the image from the remote " 
					+ "<p>host. Please make sure a TorbeRel server is running on the "
					+ "<p>remote host and try again.";
			
			// If showMessage returns false, the same warning is queued through showMessageLater
			// instead.
			if (!SwingUtils.showMessage(owner, msg, "Unable to Read File", JOptionPane.WARNING_MESSAGE, true)) {
				SwingUtils.showMessageLater(owner, msg, "Unable to Read File", JOptionPane.WARNING_MESSAGE);
			}
			return false;
		}
		
		// From here on the image points at the downloaded copy; the caller must later call
		// replaceImageFile with the old path to undo this.
		imageData.setOriginalFile(destFile);
		return true;
	}
	
	// After exporting a downloaded remote image, delete the downloaded copy and point 
	// imageData back at the given original file.
	private boolean replaceImageFile(ImageData imageData, File newFile) {
		// A null path means nothing was downloaded, so the image is left untouched and false is
		// returned.
		if (newFile != null) {
			// Deletes whatever file is currently set as the original, which after fetchRemoteImage
			// is the downloaded copy.
			imageData.getOriginalFile().delete();
			imageData.setOriginalFile(newFile);
			newFile = null;
			return true;
		}
		return false;
	}
	
	/**
	 * Runs from actionPerformed on the event thread. Only the folder choice and setup happen here;
	 * the copying happens on the worker thread started below.
	 */
	private void exportImages() {
		FileChooser fc = new FileChooser(FileUtils.getDefaultDirectory());
		fc.setDialogTitle("Select Folder");
		fc.enableMultiSelection(false);
		fc.setSelectionMode(JFileChooser.DIRECTORIES_ONLY);
		
		if (fc.showSaveDialog(owner) == JFileChooser.APPROVE_OPTION) {
			File selectedDir = fc.getSelectedFile();
			if (!selectedDir.exists()) { 
				// A path that does not exist is passed to resolveDirectory, which may map it to an
				// existing folder.
				selectedDir = FileUtils.resolveDirectory(selectedDir);
			}
			
			// If the selected directory still doesn't exist, it could not be resolved.
			if (!selectedDir.exists()) { 
				String msg = "<html>The folder you specifed does not exist. <p>Please select a different folder.";
				SwingUtils.showMessageLater(owner, msg, "Folder Doesn't Exist", JOptionPane.WARNING_MESSAGE);
				return;
			}
			final File targetDir = selectedDir;
			
			// Takes the storage keys of the group chosen in the combo box before the worker
			// starts. The worker turns each key back into an ImageData through getImageById.
			final ArrayList imageNames = ((ImageGroup)groupComboBox.getSelectedItem()).getImageNames();
			final ProgressDialog progressDialog = new ProgressDialog(dialog, imageNames.size(), 
																	 dialog.getBounds());
			
			// Resets the flag because a previous export whose progress dialog was closed leaves it
			// false.
			dialogOpen = true;
			progressDialog.setVisible(true);
			// Registers this exporter so that closing the progress dialog calls windowClosing,
			// which clears dialogOpen and ends the worker loop after the current image.
			progressDialog.addDialogWindowListener(this);
			
			progressDialog.setStringPainted(true);
			progressDialog.setDialogTitle(new StringBuffer("Exporting ").append(imageNames.size())
					.append(" images...").toString());
			
			// The worker reads the rename option once at start, but reads the high-res and crop
			// options again for each image.
			new Thread(new Runnable() {
				public void run() {
					boolean rename = renameCheckBox.isSelected();
					
					// Counts images from 1. It drives both the sequence prefix and the progress
					// bar value.
					int counter = 1;
					ImageData imageData = null;
					boolean cancel = false;
					boolean overwrite = false;
					
					// Determine number of zeros to be used for the sequence prefix
					int sequenceLength = (imageNames.size() >= 1000) ? 4 : 3;
					
					Iterator iter = imageNames.iterator();
					// Ends when all keys are done, when the progress dialog has been closed, or
					// when the user cancels at the overwrite prompt.
					while (iter.hasNext() && ImageGroupExporter.isDialogOpen(ImageGroupExporter.this) && cancel == false) {
						imageData = imageManager.getImageById((String)iter.next());

						String name = null;
						if (!rename) {
							name = imageData.getFileName();
						} else { 
							// The prefix pads counter to 3 digits for fewer than 1000 images,
							// otherwise to 4. For example, with 500 images counter 7 gives
							// "007_name". With 1200 images counter 7 gives "0007_name" and counter
							// 1000 gives "1000_name".
							if (counter < 10) {
								if (sequenceLength == 3) {
								name = new StringBuffer("00").append(counter).append("_").append(imageData.getFileName()).toString();
								} else {
									name = new StringBuffer("000").append(counter).append("_").append(imageData.getFileName()).toString();
								}
							} else if (counter < 100) {
								if (sequenceLength == 3) {
									name = new StringBuffer("0").append(counter).append("_").append(imageData.getFileName()).toString();
								} else {
									name = new StringBuffer("00").append(counter).append("_").append(imageData.getFileName()).toString();
								}
							} else if (counter < 1000) {
								if (sequenceLength == 3) {
									name = new StringBuffer(String.valueOf(counter)).append("_").append(imageData.getFileName()).toString();
								} else {
									name = new StringBuffer("0").append(counter).append("_").append(imageData.getFileName()).toString();
								}
							} else { 
								name = new StringBuffer(String.valueOf(counter)).append("_").append(imageData.getFileName()).toString();
							}
						}
						
						// Check if the name ends with .comp. If it does, then cut off 
						// the .comp and add .jpg instead.
						if (name.endsWith(".comp")) {
							int i = name.lastIndexOf(".comp");
							String firstPart = name.substring(0, i);
							name = new StringBuffer(firstPart).append("."+"jpg").toString();
						}
						
						// Images whose isTemplate() is true always use the low-res file, even when
						// high-res is checked.
						boolean fullsize = highResCheckBox.isSelected() && !imageData.isTemplate();
						boolean remote = SystemPreferences.isCurrentLocationRemote();
						File newFile = new File(targetDir, name);
						File sourceFile = (fullsize) ? imageData.getOriginalFile() : imageData.getLowResFile();
						File remoteFile = null;
						
						// Check for overwriting of existing files.
						if (newFile.exists() && !overwrite) {
							// The prompt is shown at most once per export. Choosing overwrite sets
							// overwrite, so later name clashes are overwritten without asking.
							String msg = "<html>This directory contains one or more files with the" +
										 "<p>same name(s) as the file(s) you're attempting to" +
										 "<p>export." +
										 "<p>Would you like to continue with the export and" +
										 "<p>overwrite all preexisting files with identical names?" +
										 "<p><p><b><font color=\"red\" size=\"3\">Warning</font></b>: <i>Any files overwritten will not be</i>" +
										 "<p><i>retrievable. If you wish to retain any of these</i>" +
										 "<p><i>files, it is strongly suggested that you press cancel</i>" +
										 "<p><i>now, and back up all desired files.</i>";
							
							String[] btnNames = new String[] {"Overwrite Existing Files", "Cancel Export"};
							int button = JOptionPane.showOptionDialog(owner, msg, "Overwrite existing files?",
									JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE, null, 
									btnNames, btnNames[1]);
							if (button != 0) { // cancel button pressed or prompt closed ...
								cancel = true; // causes the thread to exit.
							} else {
								overwrite = true;
							}
						}
						
						// If we're not canceling the export, then do the file export.
						if (!cancel) { 
							// Check that the file exists, and get the remote file if necessary.
							
							if (sourceFile != null &&!sourceFile.exists()) { 
								// Only a missing full-size file at a remote location is fetched. A
								// missing low-res file, or a missing local original, leaves
								// remoteFile null and goes to the error below.
								if (fullsize && remote) {
									remoteFile = imageData.getOriginalFile();
									if (!fetchRemoteImage(imageData)) {
										// If we suffered an error, set remoteFile to null.
										remoteFile = null;
									}
									
									// After a failed fetch the original file is unchanged, so
									// sourceFile is still the missing path shown in the message.
									sourceFile = imageData.getOriginalFile();
								}
								
								// Ends the whole export. The worker returns without a completion
								// or cancel message, and only the progress dialog is hidden.
								if (remoteFile == null) {
									String msg = new StringBuffer("<html>Could not file image file:<p><p>")
												.append(sourceFile.getAbsolutePath())
												.append("<p><p>")
												.append("Please make sure this file exists. If you feel that you <p>")
												.append("have received this message in error, please notify TorbeRel.")
												.toString();
									progressDialog.setVisible(false);
									SwingUtils.showMessageLater(owner, msg, "Could not find image", JOptionPane.WARNING_MESSAGE);
									return;
								}
							}
							
							try {
								// When cropping, writeImage renders from the image data rather
								// than copying sourceFile, though the missing-file check above has
								// still been applied.
								if (cropCheckBox.isSelected()) {
									writeImage(imageData, newFile);
								} else {
									FileUtils.copyFile(sourceFile, newFile);
								} 
								progressDialog.setValue(counter);
								progressDialog.setString(new StringBuffer("Image ").append(counter).append(" - ").append(imageData.getFileName()).toString());
							} catch(Exception e) {
								progressDialog.setVisible(false);
								String msg = new StringBuffer("<html>There was a problem copying the low-resolution images. <p>")
											 .append("Please make sure the location you are trying to copy <p>")
											 .append("the images to is not read only (e.g. a CD). If this <p>")
											 .append("problem persists, please notify TorbeRel of the following <p>")
											 .append("problem: <p><p>").append(e.toString()).toString();
								
								SwingUtils.showMessageLater(owner, msg, "Could Not Copy Images", JOptionPane.ERROR_MESSAGE);
								e.printStackTrace();
								dialog.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
								return;
							} finally {
								// Runs after both success and an error return, so the downloaded
								// copy is always deleted and the remote path restored.
								if (remoteFile != null) {
									replaceImageFile(imageData, remoteFile);
								}
							}
						}
						// Also runs for the image at which the user cancelled, which the message
						// below adjusts for.
						counter++;
					}
					progressDialog.setVisible(false);
					
					if (cancel == false && ImageGroupExporter.isDialogOpen(ImageGroupExporter.this)) {
						SwingUtils.showMessageLater(dialog, "Export Completed Successfully!", "Export Complete", JOptionPane.INFORMATION_MESSAGE);
					} else {
						// If the user cancels at image 3, counter is 4 here and 4 - 2 = 2 files
						// were written. If the dialog closes after 5 images, counter is 6 and 6 -
						// 1 = 5.
						SwingUtils.showMessageLater(dialog, new StringBuffer().append(cancel ? counter - 2 : counter - 1).append(" files exported.").toString(), "Export Canceled", JOptionPane.INFORMATION_MESSAGE);
					}
				}
			}).start();
		}
	}
	
	private void writeImage(ImageData imageData, File file) throws Exception {
		// The crop set is chosen by findBestCropSet against the current order.
		OrderProcessor order = imageManager.getCurrentOrder();
		CropSet cropSet = imageData.findBestCropSet(order);
		
		BufferedImage image = null;
		if (highResCheckBox.isSelected()) {
			image = imageData.renderFullCrop(cropSet);
		} else {
			image = imageData.renderCrop(cropSet);
			
			double w = image.getWidth();
			double h = image.getHeight();
			double longestSide = Math.max(w, h);
			
			// Scales the crop so its longest side matches the low-res size. For example, a
			// 3000x2000 crop with a low-res size of 600 gets factor 600 / 3000 = 0.2, giving
			// 600x400.
			image = ImageUtils.resizeImage(image, SystemPreferences.getLowResSize() / longestSide);
		}

		// Writes a JPEG at quality 0.95, whatever the extension chosen for the target name.
		ImageUtils.writeJpegFile(image, file, 0.95f);
	}
	
	protected void buildDialog() {
		double border = 10.0;
		double labelHeight = 60.0;
		
		double buttonHeight = 28.0;
		double space = 10.0;
		double deltaH = 20.0;
		double dh = 15.0;
		
		final double EXPORT_BTN_WIDTH = 140.0;
		final double CLOSE_BTN_WIDTH = 140.0;

		// Columns 1 and 3 hold the two buttons, and column 2 fills the width between them. Row 1
		// holds the message, row 3 the group selector, rows 5, 7 and 9 the check boxes, and row 11
		// the buttons.
		double[][] layout = {
				{ border, EXPORT_BTN_WIDTH, TableLayout.FILL, CLOSE_BTN_WIDTH, border, }, 
				{ 
				 border, labelHeight, space, buttonHeight, // group label
				 dh, deltaH, dh, deltaH, dh, deltaH, TableLayout.FILL, 
				 buttonHeight, border
				}
		};
		
		// A Dialog owner gets a dialog-owned JDialog; any other owner is cast to Frame.
		if (owner instanceof Dialog) {
			dialog = new JDialog((Dialog)owner, "Export Image Group", true);
		} else {
			dialog = new JDialog((Frame)owner, "Export Image Group", true);
		}
		
		Container c = dialog.getContentPane();
		c.setLayout(new TableLayout(layout));
		
		String msg = "<html>Please select an Image Group below to export. Press the Export To... button to locate the folder you wish to export images into.";
		JLabel label = new JLabel(msg);
		c.add(label, "1,1,3,1");
		
		c.add(new JLabel("Image Group:"), "1,3,r,f");
		
		groupComboBox = new ColorComboBox();
		imageManager.fillGroupComboBox(groupComboBox, true, false);
		groupComboBox.setSelectedItem(selectedGroup);
		c.add(groupComboBox, "2,3,3,3");
		
		renameCheckBox = new JCheckBox("Rename images to retain sequence.");
		renameCheckBox.setSelected(true);
		c.add(renameCheckBox, "1,5,3,5");
		
		cropCheckBox = new JCheckBox("Crop images using 1st Crop Mask in list.");
		cropCheckBox.setSelected(false);
		c.add(cropCheckBox, "1,7,3,7");
		
		highResCheckBox = new JCheckBox("Export high-res (excludes composite images).");
		highResCheckBox.setSelected(false);
		c.add(highResCheckBox, "1,9,3,9");
		
		JButton btn = new JButton("Export To...");
		btn.addActionListener(this);
		btn.setActionCommand("exportto");
		c.add(btn, "1,11");
		
		btn = new JButton("Close");
		btn.addActionListener(this);
		btn.setActionCommand("close");
		c.add(btn, "3,11");
		
		dialog.setSize(355, 305);
		dialog.setLocation(SwingUtils.getLocationRelativeTo(dialog, owner));
		// The dialog is modal, so this call blocks until closeDialog hides it.
		dialog.setVisible(true);
	}
	
	public void actionPerformed(ActionEvent event) {
		String action = event.getActionCommand();
		// Events without a command are ignored, as are commands other than the two set in
		// buildDialog.
		if (action == null) return;
		
		if (action.equals("exportto")) {
			exportImages();
		} else if (action.equals("close")) {
			closeDialog();
		}
	}
	
	/**
	 * Only hides the dialog. In this file dialogOpen is cleared only through the progress dialog's
	 * windowClosing, so hiding this dialog does not by itself stop a running export.
	 */
	private void closeDialog() {
		dialog.setVisible(false);
	}
	
	/**
	 * Called for the progress dialog, on which this exporter is registered in exportImages. The
	 * worker checks the flag before each image.
	 */
	public void windowClosing(WindowEvent e) {
		dialogOpen = false;
	}
	
	public void windowActivated(WindowEvent event) { }
	public void windowClosed(WindowEvent event) { }
	public void windowDeactivated(WindowEvent event) { }
	public void windowDeiconified(WindowEvent event) { }
	public void windowIconified(WindowEvent event) { }
	public void windowOpened(WindowEvent event) { }
	
	/**
	 * Lets the anonymous worker class read dialogOpen through a package-level static method, as
	 * the loop condition does.
	 */
	static boolean isDialogOpen(ImageGroupExporter exporter) {
		return exporter.dialogOpen;
	}

	/**
	 * Like the accessors below, forwards to the private method of the same name on the given
	 * exporter.
	 */
	static boolean fetchRemoteImage(ImageGroupExporter exporter, ImageData imageData) {
		return exporter.fetchRemoteImage(imageData);
	}
	
	static boolean replaceImageFile(ImageGroupExporter exporter, ImageData imageData, File newFile) {
		return exporter.replaceImageFile(imageData, newFile);
	}
	
	static void writeImage(ImageGroupExporter exporter, ImageData imageData, File file) throws Exception {
		exporter.writeImage(imageData, file);
	}
}
