package com.torberel.client.webalbum;

import com.torberel.client.ImageProject;
import com.torberel.client.OrderProcessor;
import com.torberel.client.group.ImageGroup;
import com.torberel.utils.CropSet;
import com.torberel.utils.ImageData;
import com.torberel.utils.ImageUtils;
import com.torberel.utils.SwingUtils;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Iterator;

import javax.swing.JOptionPane;

/**
 * Uploads a project's image groups to an online event (album) of the web-album server: the
 * groups are sent with update_album, and each image the server still lacks is uploaded as a
 * zoom (700 px), low-res (420 px) and thumbnail (125 px) JPEG, and its crop set is kept in the
 * project's web album folder, as the online event editor does.
 * The upload runs in its own thread; while it runs the album id is kept in the shared list of
 * albums being uploaded.
 */
public class AlbumUploader {

	private ImageProject project = null;
	private String groupsToUpload = null;
	private String albumId = null;
	private String photographerId = null;
	private AlbumHostingPanel host = null;
	private ArrayList uploadingAlbumIds = null;
	private String quality = null;
	private String sharpening = null;
	private ArrayList groups = null;

	/**
	 * @param groupsToUpload the URL-encoded names of the project's groups, separated by |*|
	 */
	public AlbumUploader(ImageProject project, String groupsToUpload, String albumId, String photographerId,
			AlbumHostingPanel host, ArrayList uploadingAlbumIds, String quality, String sharpening) {
		this.project = project;
		this.groupsToUpload = groupsToUpload;
		this.albumId = albumId;
		this.photographerId = photographerId;
		this.host = host;
		this.uploadingAlbumIds = uploadingAlbumIds;
		this.quality = quality;
		this.sharpening = sharpening;
	}

	/**
	 * Uploader for the preview (demo) event: the images come from the project's all-images group.
	 */
	public AlbumUploader(ImageProject project, String albumId, String photographerId, AlbumHostingPanel host,
			ArrayList uploadingAlbumIds) {
		this(project, null, albumId, photographerId, host, uploadingAlbumIds, null, null);
	}

	/**
	 * The project's groups named in groupsToUpload, as web-album groups, in the order named.
	 */
	public ArrayList getGroups() {
		if (groups != null) {
			return groups;
		}
		groups = new ArrayList();
		if (groupsToUpload == null || project == null) {
			return groups;
		}
		ArrayList candidates = new ArrayList();
		candidates.add(project.getAllImagesGroup());
		Object[] projectGroups = project.getGroupsWithUngrouped();
		for (int i = 0; i < projectGroups.length; i++) {
			candidates.add(projectGroups[i]);
		}
		candidates.add(project.getCompositeGroup());

		String[] names = groupsToUpload.split(WebAlbumApi.FIELD_SEPARATOR_REGEX);
		for (int i = 0; i < names.length; i++) {
			String name = URLDecoder.decode(names[i]);
			for (Iterator it = candidates.iterator(); it.hasNext(); ) {
				ImageGroup group = (ImageGroup) it.next();
				if (group != null && name.equals(group.toString())) {
					WebAlbumGroup webGroup = new WebAlbumGroup(project, name);
					for (Iterator images = group.getImagesFor(project).iterator(); images.hasNext(); ) {
						Object image = images.next();
						if (image instanceof ImageData) {
							webGroup.addItem((ImageData) image);
						}
					}
					groups.add(webGroup);
					break;
				}
			}
		}
		return groups;
	}

	/**
	 * Starts the upload.
	 * @param noGroups true when no group is to be sent: the album is emptied on the server
	 * @param cropImages true to upload each image cropped as it is ordered
	 * @param addWatermarks true to stamp the zoom images with a "Proof" watermark
	 */
	public void startUpload(final boolean noGroups, final boolean cropImages, final boolean addWatermarks) {
		start(new Runnable() {
			public void run() {
				try {
					ArrayList images = WebAlbumApi.updateAlbumImages(albumId, noGroups ? new ArrayList() : getGroups());
					uploadImages(images, cropImages, addWatermarks);
				} catch (IOException e) {
					e.printStackTrace();
					showError(e);
				}
			}
		});
	}

	/**
	 * Starts the upload of the preview event: up to 40 images of the project in two groups.
	 */
	public void startPreviewUpload() {
		start(new Runnable() {
			public void run() {
				try {
					ArrayList images = WebAlbumApi.updateAlbumGroups(albumId);
					uploadImages(images, false, false);
				} catch (IOException e) {
					e.printStackTrace();
					showError(e);
				}
			}
		});
	}

	private void start(final Runnable upload) {
		if (uploadingAlbumIds != null) {
			synchronized (uploadingAlbumIds) {
				uploadingAlbumIds.add(albumId);
			}
		}
		Thread thread = new Thread(new Runnable() {
			public void run() {
				try {
					upload.run();
				} finally {
					if (uploadingAlbumIds != null) {
						synchronized (uploadingAlbumIds) {
							uploadingAlbumIds.remove(albumId);
						}
					}
				}
			}
		}, "Album upload " + albumId);
		thread.start();
	}

	/**
	 * Uploads each image the server asked for, then marks the album upload as complete.
	 */
	private void uploadImages(ArrayList imageIds, boolean cropImages, boolean addWatermarks) throws IOException {
		WebAlbumApi.setAlbumUploadStatus(albumId, false);
		for (Iterator it = imageIds.iterator(); it.hasNext(); ) {
			String id = (String) it.next();
			ImageData image = project.getImageById(id);
			if (image == null) {
				continue;
			}
			BufferedImage source = cropImages
				? image.renderCrop(image.findBestCropSet(project.getCurrentOrder()))
				: image.getImage3();
			BufferedImage zoom = ImageUtils.resizeImage(source, 700.0 / Math.max(source.getWidth(), source.getHeight()));
			if (sharpening != null && !"donotsharpen".equals(sharpening)) {
				zoom = ImageUtils.sharpen(zoom);
			}
			if (addWatermarks) {
				zoom = ImageUtils.drawWatermarkAt(zoom, "Proof", 0.5f, 1.5);
			}
			WebAlbumApi.uploadImage(id, zoom, WebAlbumApi.SIZE_TYPE_ZOOM, albumId, photographerId, null);
			BufferedImage low = ImageUtils.resizeImage(zoom, 420.0 / Math.max(zoom.getWidth(), zoom.getHeight()));
			WebAlbumApi.uploadImage(id, low, WebAlbumApi.SIZE_TYPE_LOW_RES, albumId, photographerId, null);
			BufferedImage thumb = ImageUtils.resizeImage(source, 125.0 / Math.max(source.getWidth(), source.getHeight()));
			WebAlbumApi.uploadImage(id, thumb, WebAlbumApi.SIZE_TYPE_THUMB, albumId, photographerId, null);
			// the crop the image went online with, read again when its web orders are downloaded
			OrderProcessor order = project.getCurrentOrder();
			CropSet cropSet = cropImages ? image.findBestCropSet(order) : image.createCropSetOfKind(order.getOrderNumber());
			WebAlbumApi.writeCropSetLine(albumId, image, cropSet.serialize(), project.getProjectDir());
		}
		WebAlbumApi.setAlbumUploadStatus(albumId, true);
	}

	private void showError(IOException e) {
		SwingUtils.showMessageLater(host,
			"<html>There was a problem uploading your images to the server. <p>Please wait a few " +
			"seconds and try again. If this problem persists please <p>report the following error:<p><p>" + e,
			"Upload Error", JOptionPane.ERROR_MESSAGE);
	}
}
