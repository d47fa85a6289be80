package com.torberel.client.album;

/**
 * Receives the clicks on the mat thumbnails (AlbumPageComponent) that it lays out, and gives them
 * the album catalog their tooltips are read from.
 */
public interface ThumbnailHandler {

	public void selectThumb(AlbumPageComponent thumb);

	public AlbumDataStore getCatalog();
}
