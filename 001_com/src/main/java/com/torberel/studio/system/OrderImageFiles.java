package com.torberel.studio.system;

import com.torberel.client.ImageProject;
import com.torberel.core.ui.common.ProgressView;
import com.torberel.utils.ImageData;

import java.io.File;
import java.util.Iterator;

/**
 * The image files of one project as the order tools see them: finds an order's images by file
 * name and tells whether their files can be used.
 */
public class OrderImageFiles extends Project2 {

	/** Wraps a project that is already open. */
	public OrderImageFiles(ImageProject project) {
		this.project = project;
		this.projectDir = project.getProjectDir();
		this.projectName = project.getProjectName();
		this.ready = true;
	}

	/** A project of the catalog, read from projectXml and opened by load. */
	public OrderImageFiles(File projectDir, File projectXml) {
		this.projectDir = projectDir;
	}

	protected boolean getParser() {
		return true;
	}

	protected boolean isOk() {
		return true;
	}

	/** Opens the project (see load) and reports whether it holds an order. */
	public boolean loadOrder(ProgressView progress) {
		return load(progress) && project.getCurrentOrder() != null;
	}

	/** The image of the opened project whose file is called name, or null. */
	public ImageData setProjectName(String name) {
		if (project == null || name == null) {
			return null;
		}
		for (Iterator it = project.getImageIds().iterator(); it.hasNext();) {
			ImageData image = project.getImageById((String) it.next());
			if (image != null && name.equals(image.getFileName())) {
				return image;
			}
		}
		return null;
	}

	/** True when the image's original file is on this machine. */
	public boolean canUseLocalFile(ImageData image) {
		File original = image.getOriginalFile();
		return original != null && original.exists();
	}

	/** True when the image has been turned away from its original orientation. */
	public boolean isRotatedImage(ImageData image) {
		return image.getRotationDegrees() % 360 != 0;
	}
}
