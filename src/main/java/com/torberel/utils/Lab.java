/*
 * Holds one lab's catalog and settings, parsed from an XML Document: scalar flags and limits come
 * from root child elements, print elements become products, image-service and order-service
 * elements become OrderOption lists with id lookup maps, and product-group elements become
 * ProductGroup entries. The static side scans the lab catalog directory for .lab files into a
 * shared cache keyed by lab id, and reads lab.xml from resources with a lab.zip fallback.
 * Photographer prefs live in a separate per-lab XML file that is read lazily on first access into
 * the prefs map and fields, and written back by savePrefs through buildPrefsDocument. The bw and
 * sepia helpers edit "--"-joined service code lists stored in an OrderProcessor.
 */
package com.torberel.utils;

import com.torberel.client.ImageMain;
import com.torberel.client.ImageProject;
import com.torberel.client.PrintPackage;
import com.torberel.client.OrderProcessor;
import com.torberel.utils.order.OrderOption;
import com.torberel.utils.order.OrderOption2;
import com.torberel.utils.order.ProductGroup;
import com.torberel.utils.order.ServicesDialog;

import com.cytania.uio.io.IOutils;

import java.awt.Window;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.zip.ZipFile;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.crimson.tree.XmlDocument;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * The only constructor takes a parsed Document, so every instance is built from lab XML; the
 * static members share one cache of labs across all instances.
 */
public class Lab implements Comparable {

  /**
   * Attribute names on the order-management-tool element of the prefs file; loadPrefsFile reads
   * them and buildPrefsDocument writes them, so both must use the same names.
   */
  static private final String orderManagementToolTag = "order-management-tool";
  static private final String subTotalAttr = "sub-total";
  static private final String autoImportAttr = "auto-import";
  static private final String autoUploadAttr = "auto-upload";
  static private final String autoViewAttr = "auto-view";
  static public final String defaultLabId = "1";

  /**
   * Null means not loaded yet; getLabById and getLabs fill it on demand, and clearLabCache sets it
   * back to null so the next access rescans the directory.
   */
  private static Hashtable labCache = null;
  /**
   * Filled by loadOrderServices from image-service elements: the map is keyed by OrderOption id
   * and the list keeps document order, so two entries with the same id both stay in the list while
   * the map keeps only the later one.
   */
  private Map imageServicesByKey = new HashMap();
  private ArrayList imageServices = new ArrayList();

  /**
   * Child element names in the prefs file and the keys of the prefs map; labPrefsTag is the root
   * element name written by buildPrefsDocument.
   */
  private static final String userIdKey = "photographer-user-id";
  private static final String passwordKey = "photographer-pw";
  private static final String rememberLoginKey = "photographer-remember-login";
  private static final String labPrefsTag = "photographer-lab-prefs";
  private Map orderServicesByKey = new HashMap();
  private ArrayList orderServices = new ArrayList();

  /**
   * Stays null until the first loadPrefsFile call, which assigns a map even when the file is
   * missing or invalid.
   */
  private Map prefs = null;

  /**
   * Keyed by PrintSize.getId() at construction; rebuildProductMaps later replaces it with a table
   * keyed by project-specific ids.
   */
  private Map productsByCode = new HashMap();
  /**
   * These initial values match the fallbacks in parseMaxImages and parseMaxUploadSize, which the
   * constructor applies when the tags are missing or not numeric.
   */
  private int maxImagesInOrder = 99999;
  private long maxUploadBytes = 1999999999;
  private boolean dropShip = false;
  private boolean showOrderIdField = false;
  private boolean showImageNotes = false;
  private boolean restrictToSingleRotation = false;
  private boolean allowPrintLevelServices = false;
  private String bwId = null;

  /**
   * Chooses where applyServiceToProducts reads and writes service codes: image-level services when
   * true, per-product crop services when false.
   */
  private boolean bwCropLevel = true;
  private String sepiaId = null;
  private boolean showTd = true;
  private boolean olServicesInternal = true;


  /**
   * The constructor overwrites these initial values: each of the three flags becomes false when
   * its tag is absent and true only for the text "true" in any case.
   */
  private boolean requireAccountNumber = true;
  private boolean requireAccountPassword = true;
  private boolean requireLabAuthorizedLogin = true;

  private boolean includeAlbumPreviews = false;
  /**
   * Stays -1 when the upload port tag is absent or not an integer.
   */
  private int uploadPort = -1;
  private ArrayList productGroups = new ArrayList();

  /**
   * Order-management values kept in the prefs file instead of the lab XML; loadPrefsFile reads
   * them and buildPrefsDocument writes them back.
   */
  private double subTotal = 0;

  private boolean autoImport = false;
  private boolean autoUpload = false;
  private boolean autoView = false;


  /**
   * Assigns a new table to labCache before scanning, so the shared cache is replaced on every
   * call; only names ending in ".lab" are parsed, a file that fails to parse or construct is
   * logged and skipped, and a later file with the same lab id overwrites an earlier one.
   */
  private static Hashtable loadLabCache () {
    labCache = new Hashtable();
    // import all xml files found in the directory
    File labDir = SystemPreferences.getLabCatalogDir();
    File[] files = labDir.listFiles();
    for (int i = 0; i < files.length; i++) {
      try {
        if (files[i].getName().endsWith(".lab")) {
          Document doc = XmlUtils.parseFile(files[i]);
          Lab ll = new Lab(doc);
          labCache.put(ll.getLabId(), ll);
        }
      } catch (Exception ex) {
        System.err.println("Invalid lab xml file!: " + files[i].getAbsolutePath() + " " + ex);
      }
    }

    return labCache;
  }

  /**
   * Same scan as loadLabCache but into a new local table, so the shared cache is left as it is and
   * every call rereads the directory.
   */
  public static Hashtable loadAllLabs() {
    Hashtable labLocalCache = new Hashtable();
    // import all xml files found in the directory
    File labDir = SystemPreferences.getLabCatalogDir();
    File[] files = labDir.listFiles();
    for (int i = 0; i < files.length; i++) {
      try {
        if (files[i].getName().endsWith(".lab")) {
          Document doc = XmlUtils.parseFile(files[i]);
          Lab ll = new Lab(doc);
          labLocalCache.put(ll.getLabId(), ll);
        }
      } catch (Exception ex) {
        System.err.println("Invalid lab xml file!: " + files[i].getAbsolutePath() + " " + ex);
      }
    }
    return labLocalCache;
  }

  /**
   * Tries the classpath resource lab.xml first; any failure there, whether the resource is missing
   * or cannot be parsed, falls through to the lab.xml entry inside lab.zip in the cache directory.
   */
  public static Lab loadDefaultLab() throws Exception {
    InputStream labFileStream = null;
    Document doc = null;
    try {
      labFileStream = ResourceLoader.openResource("lab.xml");
      DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
      DocumentBuilder builder = factory.newDocumentBuilder();
      doc = builder.parse(labFileStream);
    } catch (Exception ex) {

      File labDefaultZip = new File(SystemPreferences.getLaxOrCacheDir(), "lab.zip");
      // With no lab.zip the original failure text is wrapped in a new Exception, so the caller
      // sees why the resource load failed.
      if (!labDefaultZip.exists()) {
        Exception e2 = new Exception("There was an error opening the lab information: " + ex.toString());
        System.err.println("Couldn't load lab file from lab.zip");
        throw e2;
      } else {
        ZipFile zf = new ZipFile(labDefaultZip);
        try {
          InputStream is = zf.getInputStream(zf.getEntry("lab.xml"));
          DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
          DocumentBuilder builder = factory.newDocumentBuilder();
          doc = builder.parse(is);
        } catch (Exception ex2) {
          Exception e3 = new Exception("There was an error opening the lab information: " + ex2.toString());
          System.err.println("Couldn't load lab file from lab.zip");
          throw e3;
        } finally {
          // Closes the zip whether or not parsing succeeded; the outer finally closes the resource
          // stream.
          IOutils.closeStream(zf);
        }
      }
    } finally {
      IOutils.closeStream(labFileStream);
    }

    return new Lab(doc);
  }

  /**
   * labId is used only in the last fallback: when lab.zip exists but has zero length, the cached
   * lab with that id supplies its prefs document (built by buildPrefsDocument) in place of a
   * catalog, and null is returned when no cached lab has that id.
   */
  public static Document loadLabDocument(String labId) throws Exception {
    Document doc = null;
    try {
      InputStream is = ResourceLoader.openResource("lab.xml");
      DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
      DocumentBuilder builder = factory.newDocumentBuilder();
      doc = builder.parse(is);
    } catch (Exception ex) {
      File labDefaultZip = new File(SystemPreferences.getLaxOrCacheDir(), "lab.zip");
      if (!labDefaultZip.exists()) {
        Exception e2 = new Exception("There was an error opening the lab information: " + ex.toString());
        System.err.println("Couldn't load lab file from lab.zip");
        throw e2;
      } else {

        if(labDefaultZip.length() > 0) {
	        ZipFile zf = new ZipFile(labDefaultZip);
	        try {
	          InputStream is = zf.getInputStream(zf.getEntry("lab.xml"));
	          DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
	          DocumentBuilder builder = factory.newDocumentBuilder();
	          doc = builder.parse(is);
	        } catch (Exception ex2) {
	          Exception e3 = new Exception("There was an error opening the lab information: " + ex2.toString());
	          System.err.println("Couldn't load lab file from lab.zip");
	          throw e3;
	        } finally {
	          IOutils.closeStream(zf);
	        }
        }else{
          // loadLabCache rescans the directory and replaces the shared cache each time this branch
          // runs.
          Lab l = (Lab)Lab.loadLabCache().get(labId);
          if(l != null){
            doc = l.buildPrefsDocument();
          }
        }
      }
    }
    return doc;
  }

  /**
   * Any failure to open or parse lab_template_info.xml is rethrown as an Exception whose message
   * includes the cause's text.
   */
  public static Document loadLabTemplate() throws Exception {
    try {
      InputStream is = ResourceLoader.openResource("lab_template_info.xml");
      DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
      DocumentBuilder builder = factory.newDocumentBuilder();
      return builder.parse(is);
    } catch (Exception ex) {
      throw new Exception("Could not load lab template information: " + ex.toString());
    }
  }

  /**
   * Loads the cache on first use; returns null for an unknown id.
   */
  public static Lab getLabById(String labId) {
    if (labCache == null) {
      loadLabCache();
    }
    if (labCache == null)
      return null;
    else
      return (Lab) labCache.get(labId);
  }
  public static Map getLabs(){
    if(labCache == null)
      loadLabCache();
    return labCache;
  }
  public static void clearLabCache() {
    labCache = null;
  }


  /**
   * The ids "5" and "16" always need an authorized login whatever the lab XML says; every other
   * lab follows the require-lab-authorized-account-login tag, which is false when absent.
   */
  public boolean needsAuthorizedLogin(){
    if ("5".equals(labId) || "16".equals(labId)) {
      return true;
    }
    return requireLabAuthorizedLogin;  }

  public long getMaxUploadBytes() {
    return maxUploadBytes;
  }
  public int getMaxImagesInOrder() {
    return maxImagesInOrder;
  }
  public boolean isRestrictToSingleRotation() {
    return restrictToSingleRotation;
  }
  public boolean isShowImageNotes() {
    return showImageNotes;
  }
  public boolean isShowOrderIdField() {
    return showOrderIdField;
  }
  public boolean isShowTd() {
    return showTd;
  }
  public boolean isOlServicesInternal() {
    return olServicesInternal;
  }

  public boolean isDropShip() {
    return dropShip;
  }

  public boolean isAllowPrintLevelServices() {
    return allowPrintLevelServices;
  }


  public boolean isRequireAccountNumber(){
    return requireAccountNumber;
  }

  public boolean isRequireAccountPassword(){
    return requireAccountPassword;
  }

  public boolean isRequireLabAuthorizedLogin(){
    return requireLabAuthorizedLogin;
  }

  public boolean isIncludeAlbumPreviews() {
    return includeAlbumPreviews;
  }

  /**
   * Never triggers loading: returns an empty list until the cache has been filled by getLabById,
   * getLabs or loadLabDocument, and otherwise a new list of the cached labs, so changing the list
   * leaves the cache unchanged.
   */
  public static ArrayList getLabList() {
    if (labCache != null) {
      return new ArrayList(labCache.values());
    }
    return new ArrayList();
  }

  /**
   * Returns null when the lab XML has no lab-name element.
   */
  public String toString() {
    return this.labName;
  }

  public int getUploadClientPort() {
    return uploadPort;
  }

  /**
   * Returns the live list, so callers see and share the order set by loadProductGroups.
   */
  public ArrayList getProductGroups() {
    return productGroups;
  }




  /**
   * Starts with the PrintSize entries from print elements; addOrReplaceProduct and
   * removeCustomProducts add and drop PrintPackage entries afterwards.
   */
  private ArrayList products = new ArrayList();
  private String labName = null;
  private String labId = null;


  static public final String labIdTag = "lab-id";
  static public final String printTag = "print";
  static public final String labNameTag = "lab-name";
  static public final String labServicesTag = "lab-services";
  static public final String imageServiceTag = "image-service";
  static public final String orderServiceTag = "order-service";
  static public final String orderServiceSizesTag = "order-service-sizes";
  static public final String orderServiceSizeTag = "order-service-size";
  static public final String orderMultipleTag = "order-multiple";
  static public final String separatorTag = "SEPERATOR";
  static private final String maxUploadSizeTag = "max-upload-size";
  static private final String maxImagesTag = "max-num-images-in-order";
  static private final String dropShipTag = "drop-ship";
  static private final String singleRotationTag = "restrict-to-single-rotation";
  static private final String showOrderIdTag = "show-order-id-field";
  static private final String showImageNotesTag = "show-image-notes";
  static private final String printLevelServicesTag = "allow-print-level-services";

  static private final String bwIdTag = "bw-id";
  static private final String sepiaIdTag = "sepia-id";
  static private final String bwCropLevelTag = "bw-croplevel";
  static private final String showTdTag = "show-td";
  static private final String olServicesInternalTag = "ol-services-internal";

  static private final String requireAccountNumberTag = "require-account-number";
  static private final String requireAccountPasswordTag = "require-account-password";
  static private final String requireLoginTag = "require-lab-authorized-account-login";

  static private final String uploadPortTag = "upload-order-client-port";

  static private final String albumPreviewsTag = "include-album-previews-in-order";

  /**
   * Each scalar is read from a root child element and run through a parse helper that supplies the
   * default when the element is missing; products are loaded before the services and product
   * groups.
   */
  public Lab(Document doc) throws Exception {

    labName = XmlUtils.getRootChildText(doc, labNameTag);
    labId = XmlUtils.getRootChildText(doc, labIdTag);

    maxImagesInOrder = parseMaxImages(XmlUtils.getRootChildText(doc, maxImagesTag));
    maxUploadBytes = parseMaxUploadSize(XmlUtils.getRootChildText(doc, maxUploadSizeTag));
    dropShip = parseDropShip(XmlUtils.getRootChildText(doc, dropShipTag));
    restrictToSingleRotation = parseRestrictSingleRotation(XmlUtils.getRootChildText(doc, singleRotationTag));
    showOrderIdField = parseShowOrderIdField(XmlUtils.getRootChildText(doc, showOrderIdTag));
    showImageNotes = parseShowImageNotes(XmlUtils.getRootChildText(doc, showImageNotesTag));
    allowPrintLevelServices = parseAllowPrintLevel(XmlUtils.getRootChildText(doc, printLevelServicesTag));

    bwId = XmlUtils.getRootChildText(doc, bwIdTag);
    sepiaId = XmlUtils.getRootChildText(doc, sepiaIdTag);
    bwCropLevel = parseBwCropLevel(XmlUtils.getRootChildText(doc, bwCropLevelTag));
    showTd = parseShowTd(XmlUtils.getRootChildText(doc, showTdTag));
    olServicesInternal = parseOlServicesInternal(XmlUtils.getRootChildText(doc, olServicesInternalTag));
    requireAccountNumber = parseRequireAccountNumber(XmlUtils.getRootChildText(doc, requireAccountNumberTag));
    requireAccountPassword = parseRequireAccountPassword(XmlUtils.getRootChildText(doc, requireAccountPasswordTag));
    requireLabAuthorizedLogin = parseRequireLoginFlag(XmlUtils.getRootChildText(doc, requireLoginTag));
    includeAlbumPreviews = parseIncludeAlbumPreviews(XmlUtils.getRootChildText(doc, albumPreviewsTag));
    uploadPort = parseUploadPort(XmlUtils.getRootChildText(doc, uploadPortTag));

	  // getElementsByTagName on the Document matches elements at any depth in document order, not
	  // only children of the root.
	  loadProductNodes(doc.getElementsByTagName("print"));
	  loadOrderServices(doc.getElementsByTagName(imageServiceTag), imageServicesByKey, imageServices, false);
	  loadOrderServices(doc.getElementsByTagName(orderServiceTag), orderServicesByKey, orderServices, true);
	  NodeList productGroupNode = doc.getElementsByTagName("product-groups");
	  // Product groups are built only when at least one product-groups element exists; otherwise
	  // productGroups stays empty.
	  if(productGroupNode != null && productGroupNode.getLength() > 0){ 
	  	loadProductGroups(productGroupNode);
	  }
    
  }


	/**
	 * Only the first product-groups element is read, and its product-group descendants become
	 * groups in document order; when ProductGroup.hasExclusiveGroups() is false the show-all group
	 * is appended. The reverse flips the whole list, so groups A, B plus show-all end up as
	 * show-all, B, A.
	 */
	private void loadProductGroups(NodeList productGroupNodes) { 
		
		NodeList productGroupsList = ((Element)productGroupNodes.item(0)).getElementsByTagName("product-group");
		for(int i =0; i < productGroupsList.getLength(); i++){ 
			productGroups.add(new ProductGroup((Element)productGroupsList.item(i)));
		}
		if(!ProductGroup.hasExclusiveGroups()){ 
			productGroups.add(ProductGroup.getShowAll());
		}
		//Reversing puts the standard group, added last, first in the list
		Collections.reverse(productGroups);
		
	}

	/**
	 * Only PrintPackage entries are compared, and pos ends on the last one equal to pack.
	 * Inserting at pos and then removing pos + 1 keeps the slot: with [P0, pkg, P2] and an equal
	 * new package, the list becomes [P0, new, pkg, P2] and then [P0, new, P2]. The lookup maps are
	 * not touched; rebuildProductMaps rebuilds them from products.
	 */
	public void addOrReplaceProduct(PrintPackage pack) {
        int pos = -1;
        PrintSize productSize;
        for(int i = 0 ; i < products.size() ; i++) {
            productSize = (PrintSize) products.get(i);
            if(productSize instanceof PrintPackage && ((PrintPackage) productSize).equals(pack)) {
                pos = i;
            }
        }
        if(pos >= 0) {
            products.add(pos, pack); // inserts the new package before the old one
            products.remove(pos + 1); // removes the old package
        } else {
            products.add(pack);
        }
    }

    /**
     * Decrementing i after a removal makes the loop check the element that moved into slot i: for
     * [pkgA, pkgB, P] slot 0 is checked twice and both packages go, leaving [P].
     */
    public void removeCustomProducts() {
        for(int i = 0 ; i < products.size() ; i++) {
            if(products.get(i) instanceof PrintPackage) {
                products.remove(i);
                --i;
            }
        }
    }

	/**
	 * Integer.parseInt throws on null or non-numeric text, so a missing tag gives 99999.
	 */
	private int parseMaxImages(String val) {
    int maxImages = 99999;
    try {
      maxImages = Integer.parseInt(val);
    } catch (Exception ex) {
    }
    return maxImages;
  }

  /**
   * A configured "5" becomes 5 * 1024000 = 5,120,000 bytes; a missing or non-numeric value leaves
   * 1999999999.
   */
  private long parseMaxUploadSize(String val) {
    long maxUploadSize = 1999999999;
    try {
      //the configured size is multiplied by 1024000
      maxUploadSize = Long.parseLong(val) * 1024000;
    } catch (Exception ex) {
    }
    return maxUploadSize;
  }

  /**
   * This and the other helpers built on new Boolean(val) give true only for "true" in any case;
   * any other present text gives false, and null gives false.
   */
  private boolean parseDropShip(String val) {
    if (val == null) {
      return false;
    }

    try {
      Boolean b = new Boolean(val);
      return b.booleanValue();
    } catch (Exception ex) {
    }
    return false;
  }
  private boolean parseShowImageNotes(String val) {
    if (val == null) {
      return false;
    }

    try {
      Boolean b = new Boolean(val);
      return b.booleanValue();
    } catch (Exception ex) {
    }
    return false;
  }
  /**
   * Unlike the field's initial value false, a missing tag allows print-level services; present
   * text other than "true" disallows them.
   */
  private boolean parseAllowPrintLevel(String val) {
    if (val == null) {
      return true;
    }

    try {
      Boolean b = new Boolean(val);
      return b.booleanValue();
    } catch (Exception ex) {
    }
    return false;
  }
  private boolean parseRestrictSingleRotation(String val) {
    if (val == null) {
      return false;
    }

    try {
      Boolean b = new Boolean(val);
      return b.booleanValue();
    } catch (Exception ex) {
    }
    return false;
  }


  /**
   * A missing tag keeps the crop-level behaviour on; present text other than "true" turns it off.
   */
  private boolean parseBwCropLevel(String val) {
    if (val == null) {
      return true;
    }

    try {
      Boolean b = new Boolean(val);
      return b.booleanValue();
    } catch (Exception ex) {
    }
    return true; //by default...


  }
  /**
   * A missing tag shows it; present text is compared with "true" ignoring case.
   */
  private boolean parseShowTd(String val) {
    if (val == null) {
      return true;
    }

    if("true".equalsIgnoreCase(val))
      return true;
    else
      return false;
  }

  /**
   * A missing tag gives false, although the field starts as true; the same null-to-false rule
   * holds for the account and login helpers below.
   */
  private boolean parseOlServicesInternal(String val) {
    if (val == null) {
      return false;
    }

    if("true".equalsIgnoreCase(val))
      return true;
    else
      return false;
  }

  private boolean parseRequireAccountNumber(String val) {
    if (val == null) {
      return false;
    }

    if("true".equalsIgnoreCase(val))
      return true;
    else
      return false;
  }

  private boolean parseRequireAccountPassword(String val) {
    if (val == null) {
      return false;
    }

    if("true".equalsIgnoreCase(val))
      return true;
    else
      return false;
  }

  private boolean parseRequireLoginFlag(String val) {
    if (val == null) {
      return false;
    }

    if("true".equalsIgnoreCase(val))
      return true;
    else
      return false;
  }

  private boolean parseIncludeAlbumPreviews(String val) {
    if (val == null) {
      return false;
    }

    if("true".equalsIgnoreCase(val))
      return true;
    else
      return false;
  }

  /**
   * A missing or non-integer value gives -1; the number is not range-checked.
   */
  private int parseUploadPort(String val) {
    try{
      return Integer.parseInt(val);
    }catch(Exception e){
      return -1;
    }
  }

  private boolean parseShowOrderIdField(String val) {
    if (val == null) {
      return false;
    }

    try {
      Boolean b = new Boolean(val);
      return b.booleanValue();
    } catch (Exception ex) {
    }
    return false;
  }

  /**
   * The standard print sizes among the products, filled only at construction; later package
   * changes do not reach this list.
   */
  private ArrayList featuredProducts = new ArrayList();

  public ArrayList getFeaturedProducts() {
    return featuredProducts;
  }

  /**
   * Keyed by PrintSize.formatDimensions(); two products with the same dimension key leave only the
   * later one here, while both stay in products.
   */
  private HashMap productsByKey = new HashMap();

  /**
   * Used both as the prefs map key and as the element name in the prefs file.
   */
  private final static String defaultPriceListTag = "default-price-list-id";

  /**
   * Non-element nodes are skipped; each print element is added to products and to both lookup
   * maps, and also to featuredProducts when it is a standard size.
   */
  private void loadProductNodes(NodeList productNodes) throws Exception {

    for (int i = 0; i < productNodes.getLength(); i++) {
      Node n = productNodes.item(i);
      if (n instanceof Element) {
        Element e = (Element) n;
        PrintSize ps = new PrintSize(e);

        if (ps.isStandardPrintSize()) {
          featuredProducts.add(ps);
        }

        products.add(ps);
        productsByCode.put(ps.getId(), ps);
        productsByKey.put(ps.formatDimensions(), ps);

      }
    }

  }

  /**
   * Replaces both maps with new ones built from the current products list, packages included;
   * codes come from getIdFor(project), so getProductByCode results depend on the project given
   * here.
   */
  public void rebuildProductMaps(ImageProject project) {
        productsByCode = new Hashtable();
        productsByKey = new HashMap();
        Iterator iterator = products.iterator();
        while(iterator.hasNext()) {
            PrintSize ps = (PrintSize) iterator.next();
            productsByCode.put(ps.getIdFor(project), ps);
            productsByKey.put(ps.formatDimensions(), ps);
        }
    }

  /**
   * Returns the first order service in document order that is both a paper type and selected, or
   * null when none is.
   */
  public OrderOption getOrderServiceSelected() {

    Iterator i = orderServices.iterator();
     OrderOption oo;
     while (i.hasNext()) {
       oo = (OrderOption) i.next();
       if (oo.isPaperType()) {
         if (oo.isSelected()) {
           return oo;
         }
       }

     }
     return null;
  }

  /**
   * Widths and heights are compared with exact double equality, and the first match in list order
   * wins.
   */
  public PrintSize findProductBySize(double width, double height){

    ArrayList products = getProducts();
    if(products == null)
      return null;
    Iterator i = products.iterator();
    PrintSize p;
    while(i.hasNext()){
      p = (PrintSize)i.next();
      if(p.getWidth() == width && p.getHeight() == height){
        return p;
      }
    }
    return null;
  }



  public PrintSize getProductByCode(String code) {
    return (PrintSize) productsByCode.get(code);
  }

  /**
   * Returns null when no product has that dimension key.
   */
  public PrintSize getProductByKey(String key) {
    PrintSize ps = (PrintSize) productsByKey.get(key);
    if (ps == null) {
      if ("0x0".equals(key)) {
      }
    }

    return ps;
  }

  /**
   * The shared loader for both service kinds: non-element nodes are skipped, and each OrderOption
   * goes into the id map and the ordered list.
   */
  private void loadOrderServices(NodeList nl, Map byKey, ArrayList list, boolean isOrderOption) {
    for (int i = 0; i < nl.getLength(); i++) {
      Node n = nl.item(i);
      if (n instanceof Element) {
        OrderOption oo = OrderOption.fromElement((Element) n);
        byKey.put(oo.getId(), oo);
        list.add(oo);
      }
    }
  }

  /**
   * Runs two passes: the first creates one view per order service, fills it with all products and
   * registers it by code; the second links the views through that code map. All views must exist
   * before linking, so a view can link to one that appears later in the list.
   */
  public ArrayList buildServiceDisplays(OrderOption2.ServiceDisplay type, OrderProcessor order) {
    HashMap temp = new HashMap();
    ArrayList dlist = new ArrayList();
    Iterator i = orderServices.iterator();
    OrderOption oo;
    OrderOption2 oo2;
    while (i.hasNext()) {
      oo = (OrderOption) i.next();
      oo2 = oo.createView(type, order);
      oo2.addItems(products);
      temp.put(oo2.getCode(), oo2);
      dlist.add(oo2);
    }
    i = dlist.iterator();
    while (i.hasNext()) {
      oo2 = (OrderOption2) i.next();
      oo2.linkOptions(temp);
    }
    return dlist;
  }



  /**
   * Returns true if this lab defines a black and white service.
   */
  public boolean hasBwService() {
    // True whenever the lab XML supplied a bw-id element.
    if(this.bwId != null) {
      return true;
    } else {
      return false;
    }
  }

  public boolean isEnabled() {
    // Always true for every lab.
    return true;
  }

  /**
   * Clears every order service named in the bw service's exclusive ids before applying the
   * requested state for bwId, so the exclusive services are off even when bw is being selected.
   * When bwId names no order service, only the last call runs.
   */
  public void applyBwService(ImageData data, CropSet set, ArrayList products, OrderProcessor order, boolean select) {
    OrderOption oo = getOrderServiceByKey(bwId);
    //check that child services are de-selected
    if(oo != null) {
      String code;
      for(Iterator i = oo.getExclusiveIds().iterator(); i.hasNext(); ) {
        code = (String) i.next();
        oo = getOrderServiceByKey(code);
        if(oo != null) {
          applyServiceToProducts(data, set, products, order, false, oo.getId());
        }
      }
    }

    applyServiceToProducts(data, set, products, order, select, bwId);
  }

  /**
   * Same order as applyBwService: the exclusive services named by the sepia service are cleared
   * first, then sepiaId is set or cleared.
   */
  public void applySepiaService(ImageData data, CropSet set, ArrayList products, OrderProcessor order, boolean select) {
    String code;

    OrderOption oo = getOrderServiceByKey(sepiaId);
    //check that child services are de-selected
    if(oo != null) {

      for(Iterator i = oo.getExclusiveIds().iterator(); i.hasNext(); ) {
        code = (String) i.next();
        oo = getOrderServiceByKey(code);
        if(oo != null) {
          applyServiceToProducts(data, set, products, order, false, oo.getId());
        }
      }
    }
    applyServiceToProducts(data, set, products, order, select, sepiaId);
  }




  /**
   * For each product, reads the stored code list, adds serviceId (once only) or removes it, and
   * writes the result back. With "A--B", selecting C gives "A--B--C" and clearing B gives "A"; a
   * list left empty removes the stored entry in place of storing an empty string.
   */
  private void applyServiceToProducts(ImageData data, CropSet set, ArrayList products, OrderProcessor order, boolean select, String serviceId) {

    String cropSetId = String.valueOf(set.getCropSetId());
    String key = data.getStorageKey();
    PrintSize product;
    String currentCodeList;
    String newCodeList;
    ArrayList list = null;

    Iterator p = products.iterator();
    while (p.hasNext()) {

      product = (PrintSize) p.next();
      currentCodeList = null;
      // Crop-level mode reads the combined services for the product but stores under key plus
      // cropSetId, a key that does not include the product id.
      if (bwCropLevel) {
        currentCodeList = order.getCombinedCropServices(key, cropSetId, product.getId());
      } else {
        currentCodeList = order.getCropService(key, cropSetId, product.getId());
      }


      //make sure to keep any existing codes
      list = splitValues(currentCodeList);
      if (select) {
        if (!list.contains(serviceId)) {
          list.add(serviceId);
        }
      } else {
        if (list.contains(serviceId)) {
          list.remove(serviceId);
        }
      }


      newCodeList = joinWithSeparator(list);
      if (bwCropLevel) {
        if (newCodeList == null || "".equals(newCodeList)) {
          order.removeImageServices(key + cropSetId);
        } else {
          order.setImageServices(key + cropSetId, newCodeList);
        }

      } else {
        if (newCodeList == null || "".equals(newCodeList)) {
          order.removeCropService(key, cropSetId, product.getId(), false);
        } else {
          order.putCropService(key, cropSetId, product.getId(), newCodeList, false);
        }
      }
    }

    // Called even when products is empty, so the order is flagged as changed either way.
    order.markChanged();

  }

  public boolean isBwCropLevel() {
    return bwCropLevel;
  }

  public String getBwId() {
    return bwId;
  }

  public String getSepiaId() {
    return this.sepiaId;
  }



  /**
   * Puts "--" between codes: ["A", "B"] gives "A--B" and an empty list gives "". The test looks at
   * the text built so far, so a first code that prints as empty gets no separator after it.
   */
  public String joinWithSeparator(ArrayList list) {
    StringBuffer sb = new StringBuffer();
    Iterator i = list.iterator();
    Object code;
    while (i.hasNext()) {
      if (!sb.toString().equals("")) {
        sb.append("--");
      }
      code = i.next();
      sb.append(code);
    }
    return sb.toString();
  }


  public ArrayList getProducts() {
    return products;
  }

  public String getLabName() {
    return labName;
  }

  public String getLabId() {
    return labId;
  }

  public void showOrderWindow(Window owner, ImageData data, CropSet set, OrderProcessor order) {
    new ServicesDialog(this, owner, data, set, order);
  }


  /**
   * Returns the largest button group number among the image services, or 0 when there are none.
   */
  public int getMaxImageServiceWidth() {
    int max = 0;
    Iterator i = imageServices.iterator();
    OrderOption oo;
    while (i.hasNext()) {
      oo = (OrderOption) i.next();
      max = Math.max(max, oo.getButtonGroup());
    }
    return max;
  }

  /**
   * Same maximum over the unselectable button group numbers of the image services.
   */
  public int getMaxImageServiceHeight() {
    int max = 0;
    Iterator i = imageServices.iterator();
    OrderOption oo;
    while (i.hasNext()) {
      oo = (OrderOption) i.next();
      max = Math.max(max, oo.getUnselectableButtonGroup());
    }
    return max;
  }

  /**
   * Same maximum over the order services' button groups.
   */
  public int getMaxOrderServiceWidth() {
    int max = 0;
    Iterator i = orderServices.iterator();
    OrderOption oo;
    while (i.hasNext()) {
      oo = (OrderOption) i.next();
      max = Math.max(max, oo.getButtonGroup());
    }
    return max;
  }

  public OrderOption getImageServiceByKey(String key) {
    return (OrderOption) imageServicesByKey.get(key);
  }

  public OrderOption getOrderServiceByKey(String key) {
    return (OrderOption) orderServicesByKey.get(key);
  }

  public ArrayList getOrderServices() {
    return orderServices;
  }

  public ArrayList getImageServices() {
    return imageServices;
  }
  /**
   * Null gives a new empty list, so callers can add codes when nothing was stored yet; otherwise
   * the text is split on "--", the separator joinWithSeparator writes.
   */
  public ArrayList splitValues(String codeList) {
    if (codeList == null) {
      return new ArrayList();
    }

    return MonthNames.split(codeList, "--");
  }





  ///////// LAB PREFS FILE XML Handling

  /**
   * Returns the photographer lab prefs file, or null if there is no current lab directory.
   */
  private File getPrefsFile() {
    File labDir = SystemPreferences.getCurrentLabDir();
    if (labDir == null) {
      return null;
    }
    // Online every lab uses the same file name; offline the lab id goes before the extension, so
    // lab id "7" gives PhotographerLabPrefs7.xml.
    String fileName = "PhotographerLabPrefs.xml";
    if(ImageMain.instance.isOffline()) {
      fileName = fileName.substring(0, fileName.lastIndexOf(".")) + getLabId() + ".xml";
    }
    File labPrefsFile = new File(labDir, fileName);
    return labPrefsFile;
  }

  /**
   * Loads the preferences file once. The prefs map is created even if the file cannot be loaded.
   * @return true if the prefs file loaded ok or the prefs map already existed, false if it couldn't load the file.
   */
  private boolean loadPrefsFile() {
    // check if prefs already loaded
    if (prefs != null) {
      return true;
    }

    // intitialize
    prefs = new HashMap();
    // prefs is already non-null here, so a missing or invalid file is not retried: later calls
    // return true with an empty map. A setter that is the first prefs access when no file exists
    // therefore discards its value.
    File labPrefsFile = getPrefsFile();

    // find prefs file if there is one
    if (labPrefsFile == null || !labPrefsFile.exists()) {
      return false;
    }

    // load prefs file
    Document doc = null;
    try {
      doc = XmlUtils.parseFile(labPrefsFile);
    } catch (Exception ex) {
      System.err.println("Invalid systems prefs xml file!: " + labPrefsFile.getAbsolutePath() + " " + ex);
      return false;
    }
    if (doc == null) {
      return false;
    }

    // Missing elements are stored as whatever getRootChildText returns; the getters turn null into
    // an empty string or false.
    storePref(doc, userIdKey);
    storePref(doc, passwordKey);
    storePref(doc, rememberLoginKey);
    storePref(doc, defaultPriceListTag);
    try{
      NodeList l = doc.getElementsByTagName(orderManagementToolTag);
      if(l != null && l.getLength() > 0){
        Element e = (Element)l.item(0);
        // In DOM, a missing attribute reads as an empty string, and parseDouble then throws. The
        // catch below then skips the three auto flags, which keep their current values.
        String s = e.getAttribute(subTotalAttr);
        // subTotal is parsed before the three flags, so a value that fails to parse leaves
        // autoImport, autoUpload and autoView unchanged.
        if(s != null)
          subTotal = Double.parseDouble(s);
        s = e.getAttribute(autoImportAttr);
        if(s != null)
          autoImport = s.equals("true");
        s = e.getAttribute(autoUploadAttr);
        if(s != null)
          autoUpload = s.equals("true");
        s = e.getAttribute(autoViewAttr);
        if(s != null)
          autoView = s.equals("true");
      }
    }catch(Exception e){
    }

    // finished
    return true;
  }

  /** Get the password to use for photographer login at this lab */
  public String getPhotographerPassword() {
    if (!loadPrefsFile()) {
      return "";
    }
    String val = (String) prefs.get(passwordKey);
    if (val == null) {
      return "";
    }
    return val;
  }

  /** Get the user id to use for photographer login at this lab */
  public String getPhotographerUserId() {
    if (!loadPrefsFile()) {
      return "";
    }
    String val = (String) prefs.get(userIdKey);
    if (val == null) {
      return "";
    }
    return val;
  }

  /** Whether the photographer login at this lab should be remembered */
  public boolean isRememberLogin() {
    if (!loadPrefsFile()) {
      return false;
    }
    String val = (String) prefs.get(rememberLoginKey);
    if (val == null) {
      return false;
    }
    // Boolean.valueOf is true only for "true" in any case, so any other stored text reads as
    // false.
    return Boolean.valueOf(val).booleanValue();
  }

  /** Set the user id to use for photographer login at this lab */
  public void setPhotographerUserId(String label) {
    if (!loadPrefsFile()) {
      return;
    }
    prefs.put(userIdKey, label);
  }

  /** Set the password to use for photographer login at this lab */
  public void setPhotographerPassword(String label) {
    if (!loadPrefsFile()) {
      return;
    }
    prefs.put(passwordKey, label);
  }

  /** Set whether the photographer login at this lab should be remembered */
  public void setRememberLogin(boolean b) {
    if (!loadPrefsFile()) {
      return;
    }
    prefs.put(rememberLoginKey, String.valueOf(b));
  }

  public String getDefaultPriceListId() {
    if (!loadPrefsFile()) {
      return "";
    }
    String val = (String) prefs.get(defaultPriceListTag);
    if (val == null) {
      return "";
    }
    return val;
  }

  public float getUnsetFactor(){
    // Always returns -1, whatever the lab.
    return -1;
  }

  public void setDefaultPriceListId(String id) {
    if (!loadPrefsFile()) {
      return;
    }
    prefs.put(defaultPriceListTag, id);
  }


  /**
   * Any failure while reading the element is ignored, and the key is then left out of the map.
   */
  private void storePref(Document doc, String key) {
    try {
      String val = XmlUtils.getRootChildText(doc, key);
      prefs.put(key, val);
    } catch (Exception ex) {
    }
  }

  /**
   * Orders labs by name; any object that is not a Lab always compares as greater.
   */
  public int compareTo(Object o){
    int compare = 1;
    if(o instanceof Lab){
      Lab lab = (Lab)o;
      compare = labName.compareTo(lab.labName);
    }
    return compare;
  }

  /**
   * Exposes loadPrefsFile so callers can force the file to be read before using the prefs
   * accessors or fields.
   */
  public boolean ensurePrefsLoaded() {
    return loadPrefsFile();
  }

  /** Save the lab prefs xml file */
  public boolean savePrefs() {

    // Returns false only when an exception occurs; when no lab directory exists, the error is
    // printed but true is still returned.
    boolean saved = true;
    try {
      // build prefs xml
      Document doc = buildPrefsDocument();

      // save prefs xml
      File labPrefsFile = getPrefsFile();
      if (labPrefsFile != null) {
        // FileOutputStream replaces any existing prefs file; the cast to XmlDocument works only
        // when the DocumentBuilderFactory produced a Crimson document, and a ClassCastException is
        // caught below and makes the save return false.
        FileOutputStream fos = new FileOutputStream(labPrefsFile);
        try {
          ((XmlDocument) doc).write(fos);
          fos.flush();
        } finally {
          fos.close();
        }
      } else {
        System.err.println("ERROR: Unable to save photographer lab prefs file.");
      }
    } catch (Exception ex) {
      ex.printStackTrace();
      saved = false;
    }
    return saved;
  }

  /**
   * The getters below call loadPrefsFile, so building the document first loads the file if needed;
   * that load sets subTotal and the auto flags before they are written into the
   * order-management-tool element.
   */
  public Document buildPrefsDocument() throws ParserConfigurationException {
    DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
    DocumentBuilder builder = factory.newDocumentBuilder();
    Document doc = builder.newDocument();

    Element rootEl = doc.createElement(labPrefsTag);
    // Missing values are written as empty text, since each getter returns "" in place of null.
    rootEl.appendChild(XmlUtils.createTextElement(doc, passwordKey, getPhotographerPassword()));
    rootEl.appendChild(XmlUtils.createTextElement(doc, userIdKey, getPhotographerUserId()));
    rootEl.appendChild(XmlUtils.createTextElement(doc, rememberLoginKey, String.valueOf(isRememberLogin())));
    rootEl.appendChild(XmlUtils.createTextElement(doc, defaultPriceListTag, getDefaultPriceListId()));


    Element e = doc.createElement(orderManagementToolTag);
    // String.valueOf writes 12.5 as "12.5", which Double.parseDouble in loadPrefsFile reads back.
    e.setAttribute(subTotalAttr, String.valueOf(subTotal));
    e.setAttribute(autoImportAttr, String.valueOf(autoImport));
    e.setAttribute(autoUploadAttr, String.valueOf(autoUpload));
    e.setAttribute(autoViewAttr, String.valueOf(autoView));
    rootEl.appendChild(e);

    doc.appendChild(rootEl);

    return doc;
  }

  public double getSubTotal(){
      return subTotal;
  }

  public void setSubTotal(double d){
    this.subTotal = d;
  }

  public boolean isAutoImport(){
    return autoImport;
  }
  public void setAutoImport(boolean b){
    autoImport = b;
  }
  public boolean isAutoUpload(){
    return autoUpload;
  }
  public void setAutoUpload(boolean b){
    autoUpload = b;
  }
  public boolean isAutoView(){
    return autoView;
  }
  public void setAutoView(boolean b){
    autoView = b;
  }
}
