/*
 * Preference node storing one Boolean, EnableAlignmentVerification, in the SavePrefs section, with
 * a default of true. readElement takes the value from the first SavePrefs element beneath the
 * element passed in.
 */
package com.torberel.client.album.flush.prefs;

import org.w3c.dom.Element;

/**
 * Contains an enable option for Alignment Verification for template creation.
 */
public class SavePreferences extends PrefsNode {

    public static final String SECTION = "SavePrefs";
    public static final String ALIGNMENT_KEY = "EnableAlignmentVerification";

    public String getSectionName() {
        return SECTION;
    }


    protected void initDefaults() {
        putDefault(ALIGNMENT_KEY, new Boolean(true));
    }


    protected void readElement(Element elem) {
        Element node = (Element) elem.getElementsByTagName(SECTION).item(0);
        readValueAndStore(node, ALIGNMENT_KEY, Boolean.class, true);
    }
}
