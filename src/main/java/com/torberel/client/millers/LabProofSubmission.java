/*
 * Prepares a proof order for the lab, using the project, order folder, current zip and upload flag
 * held by the superclass. collectImages files each proof image under the import folder it came
 * from and records images whose original file repeats. When the background colour is "Image", it
 * also adds the background image unless that file is already listed. writeOrderXml writes the INI
 * order file through MillersIniWriter. loginWithAccount asks the lab web service for the proof
 * order details of an account.
 */
package com.torberel.client.millers;

import com.torberel.client.ImageMain;
import com.torberel.client.ImportFolder;
import com.torberel.client.proofing.ProofOrder;
import com.torberel.utils.FileUtils;
import com.torberel.utils.ImageData;

import java.awt.Window;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class LabProofSubmission extends MillersOrderTask {
	//the proof order
	private ProofOrder proofJob = null;
	
	public LabProofSubmission(final ImageMain project, final boolean inPlace, final LabOrderDetails orderInfo, final Window owner, final ProofOrder proof) {
		super(project, inPlace, orderInfo, owner);
		this.proofJob = proof;
	}
	
	protected boolean writeOrderXml() throws IOException {
		File orderFile1 = null;
		// When uploading, the order file sits beside the current zip and stays on disk; otherwise
		// it is built in the order folder so it can be packed into every zip.
		if(this.uploading)
			orderFile1 = new File(this.currentZipFile.getParent(), "1234567.ini");
		else
			orderFile1 = new File(this.orderFolder, "1234567.ini");
		
		//write the order file
		final MillersIniWriter xmlWriter = new MillersIniWriter(this.proofJob, this.orderInfo, orderFile1);
		xmlWriter.write();
		
		if(!this.uploading)		
		{
			// If packing fails, the loose order file is deleted before the exception is passed on.
			try{this.addFileToAllZips(orderFile1); }
			catch (final IOException ioe) {
				//delete the order file
				orderFile1.delete();
				throw ioe;
			}
			FileUtils.deleteTree(orderFile1);
		}
		return true;
	}
	
	/**
	 * Yields null for a null account, for any response line with "Error" or without UniqueID, or
	 * when no success line has exactly three &-separated fields; otherwise four values, the third
	 * field split at its colon into the last two.
	 */
	protected String[] loginWithAccount(final String accountName) throws IOException {
		return LabWebService.fetchProofOrders(accountName);
	}
	
	@Override
	protected Object[] collectImages() {
		//the images
		final Map images = new HashMap();
		// Seeds an empty list for each import folder timestamp, so an image whose import id
		// matches no folder is reported as corrupt data.
		Iterator <ImportFolder> importFolders = this.project.getImportInstances().iterator();
		while(importFolders.hasNext())
			images.put(new Long(importFolders.next().getTimeStamp()), new ArrayList());
		
		final ArrayList proofNames = new ArrayList();
		final ArrayList duplicateNames = new ArrayList();
		final HashMap imagesByFolder = new HashMap();
		
		final Iterator <String> proofImages = this.proofJob.getGroup().getImageNames().iterator();
		while(proofImages.hasNext())
		{
			final String proofImgName = proofImages.next();			
			final ImageData imgData = this.project.getImageById(proofImgName);
			
			// For names A, B, A, the second A's data goes into duplicateNames, yet it is still
			// added to its folder list.
			if(proofNames.contains(imgData.getOriginalFile().toString()))
				duplicateNames.add(imgData);
			proofNames.add(imgData.getOriginalFile().toString());
			final Long stamp = new Long(imgData.getImportId());
			if(images.containsKey(stamp))
				((ArrayList) images.get(stamp)).add(imgData);
			else
				this.reportCorruptData();
		}
		
		if("Image".equalsIgnoreCase(this.proofJob.getBackgroundColor()))
		{
			final String bgImg = this.proofJob.getBackgroundImage();
			final ImageData imgData = this.project.getImageById(bgImg);
			if(!proofNames.contains(imgData.getOriginalFile().toString()))
			{
				proofNames.add(imgData.getOriginalFile().toString());
				final Long stamp = new Long(imgData.getImportId());
				if(images.containsKey(stamp))
					((ArrayList) images.get(stamp)).add(imgData);
				else
					this.reportCorruptData();
			}
		}
		
		importFolders = this.project.getImportInstances().iterator();
		while(importFolders.hasNext())
		{
			final ImportFolder importFolder = importFolders.next();
			// Folders that received no images are left out of the result.
			if(((ArrayList) images.get(new Long(importFolder.getTimeStamp()))).size() > 0)
				imagesByFolder.put(importFolder, images.get(new Long(importFolder.getTimeStamp())));
		}
		
		// Index 0 maps ImportFolder to its list of ImageData; index 1 is the list of duplicates.
		return new Object[] {imagesByFolder, duplicateNames};
	}
}
