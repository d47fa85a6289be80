/*
 * Uploads a proof order through OrderUploader and reports completion to the lab's proof endpoint.
 */
package com.torberel.client.millers;

import com.torberel.utils.Lab;

import java.awt.Window;
import java.io.File;

/**
 * Upload of a proof order to the lab.
 */
public class LabProofUpload extends OrderUploader {
	public LabProofUpload(final Lab lab, final Window owner, final File orderFile, final LabOrderDetails orderInfo) {
		super(lab, owner, orderFile, orderInfo, null);
	}
	
	/**
	 * Returns the lab's numbered response lines, or null for a null id or any request failure.
	 */
	protected String queryDatabase(String uniqueId) {
		return LabWebService.notifyProofComplete(uniqueId);
	}
}
