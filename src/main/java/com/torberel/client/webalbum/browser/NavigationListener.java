/*
 * Callback a browser view calls with each URL its owner should load.
 */
package com.torberel.client.webalbum.browser;

import java.net.URL;

public interface NavigationListener {
	public void navigate(URL targetUrl);
}
