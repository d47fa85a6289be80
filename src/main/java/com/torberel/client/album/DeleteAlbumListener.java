package com.torberel.client.album;

import java.awt.event.ActionListener;

/**
 * The listener of the "Delete Album" button of a ManageAlbumsPanel. It keeps the panel, so the
 * DeleteAlbumTask that it starts can reach the panel's dialog, album list and main window.
 */
abstract class DeleteAlbumListener implements ActionListener {

	private final ManageAlbumsPanel panel;

	DeleteAlbumListener(ManageAlbumsPanel panel) {
		this.panel = panel;
	}

	static ManageAlbumsPanel getPanel(DeleteAlbumListener listener) {
		return listener.panel;
	}
}
