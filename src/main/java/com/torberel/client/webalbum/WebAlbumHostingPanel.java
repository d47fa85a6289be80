package com.torberel.client.webalbum;

import com.torberel.client.ImageMain;
import com.torberel.client.webalbum.browser.WebAlbumBrowserPanel;

import java.awt.BorderLayout;

import javax.swing.JPanel;

/**
 * The Album Review view of the Storefront tab: the web site's album review page in the embedded
 * browser. Its event links carry wedding_id and photographer_id, which open the online event
 * editor (AlbumHostingPanel.showPreview) for that event.
 */
public class WebAlbumHostingPanel extends JPanel {

	public static final String PAGE_ALBUM_REVIEW = "browser_page_album_review";

	private ImageMain imageMain = null;
	private WebAlbumBrowserPanel browser = null;

	public WebAlbumHostingPanel(ImageMain imageMain, AlbumHostingPanel host) {
		super(new BorderLayout());
		this.imageMain = imageMain;
		browser = new WebAlbumBrowserPanel(host, PAGE_ALBUM_REVIEW, null);
		add(browser, BorderLayout.CENTER);
	}

	public WebAlbumBrowserPanel getBrowser() {
		return browser;
	}
}
