/*
 * Holds the path setting and a map from print-size ids to matching ids in static memory. Both are
 * loaded lazily from an XML file in the system preferences folder and written back by save. Every
 * getter and setter first calls loadPrefs, which parses the file only while settings is null, and
 * reload forces a new parse. Setters change memory only, until save rebuilds the whole document
 * from both maps.
 */
package com.torberel.client;

import com.torberel.utils.PrintSize;
import com.torberel.utils.SystemPreferences;
import com.torberel.utils.XmlUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.crimson.tree.XmlDocument;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class PhotoOnePrefs {
    private static final String PREFS_FILE_NAME = "PhotoOnePreferences.xml";
    /**
     * null means not yet loaded; loadPrefs uses this as its only guard.
     */
    private static HashMap settings = null;
    /**
     * reload does not clear this map, so entries parsed again overwrite matching keys and other
     * keys remain.
     */
    private static HashMap productIds = new HashMap();

    private static final String PHOTO_ONE_PATH_KEY = "photo-one-path";
    private static final String PRODUCT_TAG = "product";
    private static final String PRODUCT_ID_KEY = "product-id";
    private static final String PHOTO_ONE_ID_KEY = "photo-one-id";

    public static File getPrefsFile() {
        File folder = new File(SystemPreferences.systemPreferencesDir);
        if (folder == null) return null;

        return new File(folder, PREFS_FILE_NAME);
    }
    /**
     * Returns false for a missing or unparseable file. settings is already an empty map by then,
     * so later calls return true without parsing again until reload is called.
     */
    private static boolean loadPrefs() {
        if (settings != null) return true;
        
        settings = new HashMap();
        File prefsFile = getPrefsFile();

        if (!prefsFile.exists()) return false;
        
        Document doc = null;
        
        try {
            doc = XmlUtils.parseFile(prefsFile);
        } catch (Exception ex) {
            ex.printStackTrace();
            return false;
        }

        if (doc == null) return false;

        readSetting(doc, PHOTO_ONE_PATH_KEY);
        
        readProducts(doc);
        
        return true;
    }

    /**
     * Any exception leaves the key absent, and getPhotoOnePath then returns null.
     */
    private static void readSetting(Document doc, String tag){
        try{
            String value = XmlUtils.getRootChildText(doc, tag);
            settings.put(tag, value);
        }catch(Exception e){}
    }
    
    

    public static void reload() {
        settings = null;
        loadPrefs();
    }
    
    /**
     * Each product element adds one pair; if a product id repeats, the last one read wins.
     */
    private static void readProducts(Document doc) {
        NodeList list = doc.getElementsByTagName(PRODUCT_TAG);
        
        for (int i = 0; i < list.getLength(); i++) {
            Element e = (Element) list.item(i);
            String productId = XmlUtils.getChildText(e, PRODUCT_ID_KEY);
            String photoOneId = XmlUtils.getChildText(e, PHOTO_ONE_ID_KEY);
            productIds.put(productId, photoOneId);
        }
    }
    
    public static String getPhotoOneId(PrintSize printSize) {
        loadPrefs();
        return (String) productIds.get(printSize.getId());
    }
    
    public static void setPhotoOnePath(String s) {
        loadPrefs();
        settings.remove(PHOTO_ONE_PATH_KEY);
        settings.put(PHOTO_ONE_PATH_KEY, s);
    }
    
    public static File getPhotoOnePath() {
        loadPrefs();
        String s = (String) settings.get(PHOTO_ONE_PATH_KEY);
        if (s == null) {
            return null;
        } else {
            return new File(s);
        }
    }
    
    public static void setPhotoOneId(PrintSize printSize, String photoOneId) {
        loadPrefs();
        productIds.remove(printSize.getId());
        productIds.put(printSize.getId(), photoOneId);        
    }

    /**
     * Synchronized on the class. It replaces the whole file with the current maps, and prints any
     * failure instead of throwing it.
     */
    public static synchronized void save() {
        try {
            Document doc = buildDocument();
            
            File prefsFile = getPrefsFile();
            
            OutputStream out = new FileOutputStream(prefsFile);
            ((XmlDocument)doc).write(out);
            out.flush();
            out.close();                        
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A null path is written as empty text. Product elements follow HashMap iteration order, which
     * is not fixed.
     */
    public static Document buildDocument() throws ParserConfigurationException {
        Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
        
        Element rootElem = doc.createElement("photo-one-prefs");
        
        File photoOnePath = getPhotoOnePath();
        rootElem.appendChild(
            XmlUtils.createTextElement(doc, PHOTO_ONE_PATH_KEY, 
                (photoOnePath == null) ? "" : photoOnePath.getAbsolutePath()));
        
        Set idEntries = productIds.entrySet();
        
        for (Iterator iter = idEntries.iterator(); iter.hasNext(); ) {
            Element product = doc.createElement("product");
            rootElem.appendChild(product);
            Map.Entry entry = (Map.Entry) iter.next();
            product.appendChild(XmlUtils.createTextElement(doc, PRODUCT_ID_KEY,
                    (String) entry.getKey()));
            product.appendChild(XmlUtils.createTextElement(doc, PHOTO_ONE_ID_KEY,
                    (String) entry.getValue()));            
        }
        
        doc.appendChild(rootElem);
        
        return doc;
    }
}
