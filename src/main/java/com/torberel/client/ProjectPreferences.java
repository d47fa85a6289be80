/*
 * Keeps per-project settings as strings in a map, plus a list of album reviews, and persists both
 * as an XML file in the project directory. The constructor and reload() reset both collections and
 * refill them from the file. Each getter returns a default when a key is absent, and setters only
 * change memory. save() rebuilds the whole document from the getters and overwrites the file, so
 * nothing reaches disk until it is called.
 */
package com.torberel.client;

import com.torberel.client.webalbum.AlbumReview;
import com.torberel.utils.XmlUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.crimson.tree.XmlDocument;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ProjectPreferences {
  private static final String PREFS_FILE_NAME = "ProjectPreferences.xml";  
  private static final String USER_COMPOSITE_NAME_KEY = "user-composite-name";
  private static final String COMPOSITE_SEQUENCE_KEY = "composite-sequence";
  private static final String ROOT_ELEMENT_NAME = "project-preferences";
  private static final String COMPOSITE_WIDTH_KEY = "composite-last-used-width";
  private static final String COMPOSITE_HEIGHT_KEY = "composite-last-used-height";
  private static final String CUSTOMER_PHONE_KEY = "customer-phone-numer";
  private static final String PRICE_LIST_ID_KEY = "price-list-id";
  private static final String ALBUM_REVIEWS_KEY = "online-album-reviews";
  private static final String ALBUM_REVIEW_KEY =  "album-review";
  
  public static final String JOB_TYPE_KEY = "job-type";
  
  /**
   * Maps key constants to their text; getters treat an absent key and a null value alike.
   */
  private HashMap values = null;
  private ImageProject context = null;
  /**
   * Holds AlbumReview objects; getAlbumReviews returns this same list, so changes made through it
   * are also saved.
   */
  private ArrayList albumReviews = null;
  
  public ProjectPreferences(ImageProject context) {
   this.context = context;
   
   loadFromFile();
  }
  
  public File getPreferencesFile() {
   return new File(context.getProjectDir(), PREFS_FILE_NAME);
  }
  
  private void loadFromFile() {
      //clear old values
      albumReviews = new ArrayList();
      values = new HashMap();
	  
	  //parse xml    
      File prefsFile = getPreferencesFile();
	    
      // A new project has no file yet; every getter then returns its default.
      if (prefsFile.exists() == false) {//uninitialized preferences
       return;
      }
      
      Document xmlDocument = null;
      try {
       xmlDocument = XmlUtils.parseFile(prefsFile);
      } catch (Exception e) {
       System.err.println(
        new StringBuffer("Invalid project prefs xml file!: ")
         .append(prefsFile.getAbsolutePath())
         .append(" ")
         .append(e).toString()
       );
       e.printStackTrace();
       // After a parse error the settings stay empty, and a later save() overwrites the file with
       // defaults.
       return;
      }
      
      if (xmlDocument == null) {
       return;
      }
      
      // Each key loads independently, so their order does not matter; the reviews key takes the
      // list branch in loadField.
      loadField(xmlDocument, COMPOSITE_SEQUENCE_KEY);
      loadField(xmlDocument, USER_COMPOSITE_NAME_KEY);
      loadField(xmlDocument, COMPOSITE_WIDTH_KEY);
      loadField(xmlDocument, COMPOSITE_HEIGHT_KEY);
      loadField(xmlDocument, CUSTOMER_PHONE_KEY);
      loadField(xmlDocument, PRICE_LIST_ID_KEY);
      loadField(xmlDocument, ALBUM_REVIEWS_KEY);
      loadField(xmlDocument, JOB_TYPE_KEY);
   }
  
   private void loadField(Document document, String key) {
    if (ALBUM_REVIEWS_KEY.equals(key)) {//reviews
     // Collects every reviews element anywhere in the document, not only under the root, and turns
     // each album-review descendant into an AlbumReview in document order.
     NodeList reviewElements = document.getElementsByTagName(ALBUM_REVIEWS_KEY);
     for (int i = 0; i < reviewElements.getLength(); i++) {
      Node n = reviewElements.item(i);
      if (n instanceof Element == false) {
       continue;
      }
      Element reviewList = (Element) n;
      NodeList reviewElementsList = reviewList.getElementsByTagName(ALBUM_REVIEW_KEY);
      for (int k = 0; k < reviewElementsList.getLength(); k++) {
       // getElementsByTagName only returns elements, so this cast cannot fail.
       Element reviewElement = (Element) reviewElementsList.item(k);
       AlbumReview albumReview = new AlbumReview(document, reviewElement);
       albumReviews.add(albumReview);
      }
     }
    } else {//field values
     try {
     String value = XmlUtils.getRootChildText(document, key);
     // Any exception from the lookup leaves the key unset, so its getter falls back to the
     // default.
     values.put(key, value);
     } catch (Exception e) {//missing or invalid values are skipped
     }
    }
   }
  
  public void reload() {
   // Discards unsaved setter changes, including reviews added since the last load.
   loadFromFile();
  }
  
  
  public String getCompositeSequence() {
   String result = (String) values.get(COMPOSITE_SEQUENCE_KEY);
   // The sequence defaults to "0", while the other string settings default to the empty string.
   return result == null ? "0" : result;
  }
  
  public void setCompositeSequence(String compositeSequence) {
   values.remove(COMPOSITE_SEQUENCE_KEY);
   // Passing null makes the getter return the default again.
   values.put(COMPOSITE_SEQUENCE_KEY, compositeSequence);
  }
  
  public String getUserCompositeName() {
   String result = (String) values.get(USER_COMPOSITE_NAME_KEY);
   return result == null ? "" : result;
  }
  
  public void setUserCompositeName(String newUserName) {
   values.remove(USER_COMPOSITE_NAME_KEY);
   values.put(USER_COMPOSITE_NAME_KEY, newUserName);
  }
  
  
  public String getCompositeLastUsedWidth() {
   String result = (String) values.get(COMPOSITE_WIDTH_KEY);
   return result == null ? "" : result;
  }
  
  public void setCompositeLastUsedWidth(String width) {
   values.remove(COMPOSITE_WIDTH_KEY);
   values.put(COMPOSITE_WIDTH_KEY, width);
  }
  
  
  public String getCompositeLastUsedHeight() {
   String result = (String) values.get(COMPOSITE_HEIGHT_KEY);
   return result == null ? "" : result;
  }
  
  public void setCompositeLastUsedHeight(String height) {
   values.remove(COMPOSITE_HEIGHT_KEY);
   values.put(COMPOSITE_HEIGHT_KEY, height);
  }


  public String getCustomerPhoneNumber() {
   String result = (String) values.get(CUSTOMER_PHONE_KEY);
   return result == null ? "" : result;
  }
  
  public void setCustomerPhoneNumber(String customerPhoneNumber) {
   values.remove(CUSTOMER_PHONE_KEY);
   values.put(CUSTOMER_PHONE_KEY, customerPhoneNumber);
  }
  
  public String getPriceListId() {
   String result = (String) values.get(PRICE_LIST_ID_KEY);
   return result == null ? "" : result;
  }
  
  public void setPriceListId(String priceListId) {
   values.remove(PRICE_LIST_ID_KEY);
   values.put(PRICE_LIST_ID_KEY, priceListId);
  }
  
  public String getJobType() {
	   String result = (String) values.get(JOB_TYPE_KEY);
	   return result == null ? "" : result;
	  }
	  
  public void setJobType(String jobType) {
	   values.remove(JOB_TYPE_KEY);
	   values.put(JOB_TYPE_KEY, jobType);
  }

  public ArrayList getAlbumReviews() {
   return albumReviews;
  }
  
  public void addAlbumReview(String albumName, String albumType, String albumId) {
   AlbumReview newReview = new AlbumReview(albumName, albumType, albumId);
   // Kept in memory only until save() writes it.
   albumReviews.add(newReview);
  }
  
  //Saves project preferences to disk
  public synchronized void save() {
    try {      
      Document doc = buildXmlDocument();      
      File prefsFile = getPreferencesFile();
      OutputStream outputStream = new FileOutputStream(prefsFile);
      try {
        ((XmlDocument) doc).write(outputStream);
        outputStream.flush();
      } finally {
        // Closing in finally releases the file even when the write throws.
        outputStream.close();
      }
    } catch (Exception e) {
     e.printStackTrace();
    }
 }

  /**
   * Writes all seven string settings, using the getters' defaults for unset ones, so every saved
   * file has each element; the reviews element is added only when at least one review exists, and
   * each review appends its own XML.
   */
  public Document buildXmlDocument() throws ParserConfigurationException {
   DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory.newInstance();
   DocumentBuilder docBuilder = docBuilderFactory.newDocumentBuilder();          
   Document doc = docBuilder.newDocument();
   
   Element rootElement = doc.createElement(ROOT_ELEMENT_NAME);
   
    //Add all key values
    rootElement.appendChild(XmlUtils.createTextElement(doc, COMPOSITE_SEQUENCE_KEY, getCompositeSequence()));
    rootElement.appendChild(XmlUtils.createTextElement(doc, USER_COMPOSITE_NAME_KEY, getUserCompositeName()));
    rootElement.appendChild(XmlUtils.createTextElement(doc, COMPOSITE_HEIGHT_KEY, getCompositeLastUsedHeight()));
    rootElement.appendChild(XmlUtils.createTextElement(doc, COMPOSITE_WIDTH_KEY, getCompositeLastUsedWidth()));
    rootElement.appendChild(XmlUtils.createTextElement(doc, CUSTOMER_PHONE_KEY, getCustomerPhoneNumber()));    
    rootElement.appendChild(XmlUtils.createTextElement(doc, PRICE_LIST_ID_KEY, getPriceListId()));
    rootElement.appendChild(XmlUtils.createTextElement(doc, JOB_TYPE_KEY, getJobType()));
    
   //reviews
   if (albumReviews.size() > 0) {
    Element reviewsElement = doc.createElement(ALBUM_REVIEWS_KEY);
    rootElement.appendChild(reviewsElement);
    Iterator it = albumReviews.iterator();
    while (it.hasNext()) {
     AlbumReview review = (AlbumReview) it.next();
     review.appendTo(doc, reviewsElement);
    }
   }
   
   // The root is attached only after all its children are built, as the document's single top
   // element.
   doc.appendChild(rootElement);
   
   return doc;
  }
}
