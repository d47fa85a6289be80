package com.torberel.utils;

import java.awt.Desktop;
import java.net.URI;

/**
 * Opens a web page in the system's browser.
 */
public class BrowserLauncher {

	/** Opens the URL; returns false when no browser could be started. */
	public static boolean openUrl(String url) {
		try {
			if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
				Desktop.getDesktop().browse(new URI(url));
				return true;
			}
			String os = System.getProperty("os.name").toLowerCase();
			String[] cmd;
			if (os.startsWith("mac")) cmd = new String[] {"open", url};
			else if (os.startsWith("windows")) cmd = new String[] {"rundll32", "url.dll,FileProtocolHandler", url};
			else cmd = new String[] {"xdg-open", url};
			Runtime.getRuntime().exec(cmd);
			return true;
		} catch (Exception e) {
			System.err.println("Could not open " + url + ": " + e);
			return false;
		}
	}
}
