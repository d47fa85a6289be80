package com.torberel.studio.system;

import com.torberel.client.ImageProject;
import com.torberel.core.ui.common.ProgressView;
import com.torberel.utils.ImageData;
import com.torberel.utils.ImageUtils;
import com.torberel.utils.SystemPreferences;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Iterator;

import javax.imageio.ImageIO;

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
	public ImageData getImageByFileName(String name) {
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

	/** The opened project (the order tools ask it for the lab, the job and the groups). */
	public ImageProject getProject() {
		return project;
	}

	/** Lets go of the project; a project of the catalog is opened again by the next load. */
	public void release() {
		project = null;
	}

	public String getPhoneNumber() {
		return SystemPreferences.getPhoneNumber();
	}

	public String getContactName() {
		return SystemPreferences.getStudioContactName();
	}

	public String getEmail() {
		return SystemPreferences.getEmailAddress();
	}

	/** The image's original file when it is on this machine, else null. */
	public File locateImage(ImageData image, ProgressView progress) {
		return canUseLocalFile(image) ? image.getOriginalFile() : null;
	}

	/** True when the original is not on this machine but the image's low-res copy is. */
	public boolean canUseRemoteFile(ImageData image) {
		File lowRes = image.getLowResFile();
		return !canUseLocalFile(image) && lowRes != null && lowRes.exists();
	}

	/** Copies the image's low-res copy into the remoted-images folder, or null. */
	public File downloadImage(ImageData image, ProgressView progress) {
		remotedImages = workDir(remotedImages, REMOTED_IMAGES_DIR_NAME);
		File target = new File(remotedImages, image.getName3());
		try {
			Files.copy(image.getLowResFile().toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
			return target;
		} catch (IOException e) {
			e.printStackTrace(System.err);
			return null;
		}
	}

	/** Writes the image's current file turned by its rotation into rotated-images, or null. */
	public File getRotatedFile(ImageData image, ProgressView progress) {
		rotatedImages = workDir(rotatedImages, ROTATED_IMAGES_DIR_NAME);
		BufferedImage source = readImage(image.getOriginalFile());
		if (source == null) {
			return null;
		}
		return writeImage(ImageUtils.rotateImage(source, (float) image.getRotationDegrees()),
				new File(rotatedImages, image.getName3()));
	}

	/** Writes the image's current file scaled by factor into reduced-images, or null. */
	public File createScaledFile(ImageData image, ProgressView progress, double factor) {
		reducedImages = workDir(reducedImages, REDUCED_IMAGES_DIR_NAME);
		BufferedImage source = readImage(image.getOriginalFile());
		if (source == null) {
			return null;
		}
		return writeImage(ImageUtils.scaleImageBicubic(source, factor), new File(reducedImages, image.getName3()));
	}

	private File workDir(File dir, String name) {
		if (dir == null) {
			dir = new File(getProjectDir(), name);
		}
		dir.mkdirs();
		return dir;
	}

	private static BufferedImage readImage(File file) {
		try {
			return ImageIO.read(file);
		} catch (IOException e) {
			e.printStackTrace(System.err);
			return null;
		}
	}

	private static File writeImage(BufferedImage image, File target) {
		try {
			ImageUtils.writeJpeg(image, target);
			return target;
		} catch (IOException e) {
			e.printStackTrace(System.err);
			return null;
		}
	}
}
