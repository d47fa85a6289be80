/*
 * Preference node holding the Photoshop export DPI in the PhotoshopPrefs section, with a default
 * of 250. readElement reads the value as an Integer from the first PhotoshopPrefs element under
 * the element it is given.
 */
package com.torberel.client.album.flush.prefs;

import org.w3c.dom.Element;

/**
 * Holds the DPI used when exporting Photoshop files.
 */
public class PhotoshopPreferences extends PrefsNode {

    public static final String SECTION = "PhotoshopPrefs";
    public static final String DPI_KEY = "DefaultDPI";
    
    public String getSectionName() {
        return SECTION;
    }

	protected void initDefaults() {
		putDefault(DPI_KEY, new Integer(250));
	}

	protected void readElement(Element elem) {
		Element node = (Element) elem.getElementsByTagName(SECTION).item(0);
		readValueAndStore(node, DPI_KEY, Integer.class, true);
	}
}
