/*
 * A static client for the site's server. Most public methods build a request for one named server
 * function, send it, and turn the text reply into a value. The base addresses are chosen once, in
 * static blocks, from SELECTED_ENV, and the per-script endpoints are then built from them, so
 * those blocks must run in the order they are written. Most calls are GETs of the form endpoint +
 * function=name&parameters=v1|*|v2, read line by line through readUrlLines, where the first line
 * is usually a status word such as accept or a number. Album updates, image uploads and key
 * uploads instead POST through UrlConnector. A few helpers work locally: crop-set lines stored as
 * one file per image, a query-string parser, and a browser opener for paths the server returns in
 * the same |*| field format.
 */
package com.torberel.client.webalbum;

import com.torberel.client.ImageMain;
import com.torberel.client.FeatureFlags;
import com.torberel.utils.FileUtils;
import com.torberel.utils.BrowserLauncher;
import com.torberel.utils.ImageUtils;
import com.torberel.utils.ImageData;
import com.torberel.utils.CropSet;
import com.torberel.utils.SystemPreferences;
import com.torberel.utils.net.UrlConnector;
import com.torberel.client.group.ImageGroup;

import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.StringTokenizer;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.xml.sax.SAXException;

/**
 * A suite of utilities to hit the back end server for information and login.
 */

public class WebAlbumApi{
  
  
  //allows us to access various environments of the website from here
  private static final int ENV_PRODUCTION       = 0;
  private static final int ENV_PRODUCTION_ALT1  = 1;
  private static final int ENV_PRODUCTION_ALT2  = 2;  
  private static final int ENV_DEV_3332         = 3;  
  private static final int ENV_DEV_3334         = 4;    
  private static final int ENV_DEV              = 5;
  private static final int ENV_PRODUCTION_ALT3  = 6;
  private static final int ENV_LOCAL            = 7;
  private static final int ENV_DEV2             = 8;
  /**
   * Picks which case of the static switch below sets the base addresses. With ENV_PRODUCTION only
   * that branch runs. Switching environments means changing this one constant, because every
   * endpoint field further down is built from the result.
   */
  private static final int SELECTED_ENV = ENV_PRODUCTION;
  
  //the base name of the server url with the protocol in it
  public static String httpBaseUrl;
  /**
   * Both base fields end with a slash, so paths are appended without a leading one. The endpoint
   * fields below are computed once from these values at class load, so assigning new base values
   * later does not move those endpoints.
   */
  public static String httpsBaseUrl;
    
  static{
      // Runs once at class load. In the dev and dev2 cases the https field is set to a plain http
      // address as well, so calls routed through httpsBaseUrl use http there. An unmatched value
      // leaves both fields as empty strings, so every later request URL has no protocol and new
      // URL rejects it with MalformedURLException.
      switch(SELECTED_ENV){
      case ENV_LOCAL:
        httpBaseUrl = "http://local.alpha-site.example/";
        httpsBaseUrl = "https://local.alpha-site.example/";
        break;
      case ENV_PRODUCTION:
        httpBaseUrl = "http://www.alpha-site.example/";
        httpsBaseUrl = "https://www.alpha-site.example/";
        break;
      case ENV_PRODUCTION_ALT1:
        httpBaseUrl = "http://www.beta-site.example/";
        httpsBaseUrl = "https://www.beta-site.example/";
        break;
      case ENV_PRODUCTION_ALT3:
        httpBaseUrl = "http://www.delta-site.example/";
        httpsBaseUrl = "https://www.delta-site.example/";
        break;
      case ENV_DEV2:
          httpBaseUrl = "http://dev2.alpha-site.example/";
          httpsBaseUrl = "http://dev2.alpha-site.example/";
          break;
      case ENV_DEV_3332:
          httpBaseUrl = "http://dev.alpha-site.example:3332/";
          httpsBaseUrl = "https://dev.alpha-site.example:3332/";
          break;
      case ENV_DEV_3334:
          httpBaseUrl = "http://dev.alpha-site.example:3334/";
          httpsBaseUrl = "https://dev.alpha-site.example:3334/";
          break;
      case ENV_DEV:
          httpBaseUrl = "http://dev.alpha-site.example/";
          httpsBaseUrl = "http://dev.alpha-site.example/";
          break;                          
    case ENV_PRODUCTION_ALT2:
      httpBaseUrl = "http://www.gamma-site.example/";
      httpsBaseUrl = "https://www.gamma-site.example/";
      break;        
      default:
        httpBaseUrl = "";
        httpsBaseUrl = "";
      }  
    }
  
  /**
   * Builds the address for the browser login. With remembered login, the saved user id and
   * password are url-encoded into the query of the https index script, together with a ref to the
   * login page and id=64. Otherwise the plain http login page gets only the version parameter.
   * Both shapes then gain the registered-components query and the user_id parameter.
   */
  public static String getDslpLoginUrl(){
      // The version name is encoded so spaces or symbols in it stay one value. For example, a
      // version of 2.1 beta becomes dslp_version=2.1+beta.
      String encodedVersion = new StringBuffer("dslp_version=").append(urlEncode(SystemPreferences.versionName)).toString();
      String url = null;
      if(WebAlbumPreferences.isRememberLogin() ){
        String uidEncoded = urlEncode(WebAlbumPreferences.getUid());
        String pwdEncoded = urlEncode(WebAlbumPreferences.getPw());
        url = new StringBuffer(httpsBaseUrl)
                    .append("index_dslp.php?")
                    .append("ref=")
                    .append(urlEncode("photographer_login_dslp.phtml"))
                    .append("&id=64&")
                    .append("saved_session_password=")
                    .append(pwdEncoded)
                    .append("&")
                    .append("suser_id=")
                    .append(uidEncoded)
                    .append("&")
                    .append(encodedVersion)
                    .toString();
      }
      else{
         url = new StringBuffer(httpBaseUrl).append("photographer_login_dslp.phtml?").append(encodedVersion).toString();         
      }
      //put on params that register any major cdata files 
      url = new StringBuffer(url).append("&").append(urlEncode(FeatureFlags.buildRegisteredComponentsQuery())).toString();
      // The photographer id is appended without encoding, so it must already be safe for a query
      // string.
      url = new StringBuffer(url).append("&").append("user_id=").append(FeatureFlags.getPhotographerId()).toString();
      return url;      
    }
  
  
  
  //filename of the dslp_api file
  private static String dslpApiUrl = "";
  /**
   * The endpoint fields start empty and are filled by the next static block. Field initializers
   * and static blocks run in textual order, so these get their final values only after the
   * environment switch has set the base fields.
   */
  private static String uploadUrl = "";
  private static String albumReviewApiUrl = "";
  private static String storefrontApiUrl = "";
  
  
  static{
    // This block must stay below the environment switch. Before the switch runs, the base fields
    // are null, and new StringBuffer with a null String throws NullPointerException. The three api
    // endpoints end in ? so callers can append function=... directly. The upload path has no query
    // part because the upload methods post to it with named parameters.
    dslpApiUrl = new StringBuffer(httpsBaseUrl).append("dslp_api.php?").toString();
    uploadUrl  = new StringBuffer(httpBaseUrl).append("site/utils/web_image_upload.php").toString();
    albumReviewApiUrl = new StringBuffer(httpsBaseUrl).append("album_review_api.php?").toString();    
    storefrontApiUrl = new StringBuffer(httpsBaseUrl).append("storefront_api.php?").toString();        
  }
  
  private static final boolean DEBUG_MODE = false;
  
  private static final String TRUE_TEXT = "true";
  private static final String FALSE_TEXT = "false";
  

  /**
   * The path is <weAlbumsDir>/WebAlbums/<albumName>/crop-sets, joined with the platform separator.
   * The album name goes in unchanged, so a name that contains a separator adds further path
   * levels. The File returned is whatever FileUtils.ensureDirectory gives for that path.
   */
  public static File getCropSetsDir(String albumName, File weAlbumsDir){
    StringBuffer buff = new StringBuffer();
    buff.append(weAlbumsDir.getAbsolutePath());
    buff.append(File.separator).append("WebAlbums");
    buff.append(File.separator).append(albumName);
    buff.append(File.separator).append("crop-sets");
    return FileUtils.ensureDirectory(buff.toString());    
  }
  
  /**
   * Each image has its own file, named by its storage base name. FileWriter replaces any earlier
   * content, so the file holds only the latest crop-set line, followed by a newline.
   */
  public static void writeCropSetLine(String albumName, ImageData id, String cropSetLine, File weAlbumsDir) throws IOException {
    File cropSetDir = getCropSetsDir(albumName, weAlbumsDir);
    File f = new File(cropSetDir, id.getStorageBaseName());
    FileWriter writer = new FileWriter(f);
    writer.write(new StringBuffer(cropSetLine).append("\n").toString());
    writer.flush();
    writer.close();
  }
  
  /**
   * Reads only the first line, matching the single line that writeCropSetLine stores. A missing
   * file makes FileReader throw FileNotFoundException, and an empty file gives null. Otherwise the
   * text is handed to CropSet.fromString, and any failure there passes to the caller.
   */
  public static CropSet readCropSetLine(String albumName, ImageData id, File weAlbumsDir)  throws Exception{
    //Is there a crop set for this file?
    File cropSetDir = getCropSetsDir(albumName, weAlbumsDir);
    File cropSetFile = new File(cropSetDir, id.getStorageBaseName());
    FileReader fReader = new FileReader(cropSetFile);
    BufferedReader reader = new BufferedReader(fReader);   
    String loadedCropSetText = reader.readLine();    
    reader.close();    
    fReader.close();    
    if(loadedCropSetText == null){
      return null;
    }
    else{
      return CropSet.fromString(loadedCropSetText);
    }    
  }

  /**
   * Joins the values inside the parameters argument of each server call; for example, two values
   * give parameters=12|*|34. Values that go through urlEncode have their | characters escaped to
   * %7C, so a value cannot produce a stray separator.
   */
  public static final String FIELD_SEPARATOR = "|*|";  
  public static final String RECORD_SEPARATOR = "|-|";  
  public static final String FIELD_SEPARATOR_COPY = FIELD_SEPARATOR;  
  public static final String RECORD_SEPARATOR_COPY = RECORD_SEPARATOR;    
  /**
   * The same separator escaped for String.split, because | and * are regex operators.
   * openAlbumPath splits server paths with it.
   */
  public static final String FIELD_SEPARATOR_REGEX = "\\|\\*\\|";
  
  public static final int SIZE_THUMB = 0;
  public static final int SIZE_LOW_RES = 1;
  public static final int SIZE_ZOOM = 2;
  public static final String SIZE_TYPE_THUMB = "thumb";
  public static final String SIZE_TYPE_LOW_RES = "low_res";
  public static final String SIZE_TYPE_ZOOM = "zoom";
  /**
   * used to tell the api the post param name that is the target function "function=function_name"
   */
  private static final String FUNCTION_PARAM_PREFIX = "function=";
  /**
   * The bare parameter name, used when the function is posted as a named parameter through
   * UrlConnector in the album update calls. The prefix form above is for GET query strings.
   */
  private static final String FUNCTION_KEY = "function";
  /**
   * used to tell the api the post variable to send the parameters to...parameters=param1Name|*|param2Name|*|param3Name...
   */    
  private static final String PARAMETERS_PARAM_PREFIX = "parameters=";
  /**
   * Posted counterpart of the parameters prefix; its value is the same |*|-joined string.
   */
  private static final String PARAMETERS_KEY = "parameters";  
 
  private static final String FN_GET_ALBUM_CLASSIFICATIONS = "get_album_classifications";

  /**
   * A null id returns null without a request. The id is appended unencoded, so it must already be
   * query-safe. The reply lines are returned as read, one list element per line.
   */
  public static ArrayList getAlbumClassifications(String  albumId) throws  IOException, MalformedURLException{
    if(albumId == null){
      return null;
    }
    StringBuffer urlBuff = new StringBuffer();
    urlBuff.append(dslpApiUrl);
    urlBuff.append(FUNCTION_PARAM_PREFIX).append(FN_GET_ALBUM_CLASSIFICATIONS);
    urlBuff.append("&");
    urlBuff.append(PARAMETERS_PARAM_PREFIX).append(albumId);
    return readUrlLines(urlBuff.toString());
  }  
  
  private static final String FN_GET_MONTHLY_PAYMENT_PLAN_RATES = "get_monthly_payment_plan_rates";

  /**
   * Calls the storefront script with an empty parameters value, that is
   * ...function=get_monthly_payment_plan_rates&parameters=, and returns every reply line.
   */
  public static ArrayList getMonthlyPaymentPlanRates() throws  IOException, MalformedURLException{
    StringBuffer urlBuff = new StringBuffer();
    urlBuff.append(storefrontApiUrl);
    urlBuff.append(FUNCTION_PARAM_PREFIX).append(FN_GET_MONTHLY_PAYMENT_PLAN_RATES);
    urlBuff.append("&");
    urlBuff.append(PARAMETERS_PARAM_PREFIX);
    return readUrlLines(urlBuff.toString());
  }

  
  private static final String FN_GET_ALBUM_GROUP_IMAGES = "get_album_group_images";

  /**
   * Either id being null returns null without a request. Only the photographer id is encoded. For
   * example, album 12 and photographer p 1 send
   * function=get_album_group_images&parameters=12|*|p+1, and the raw reply lines come back.
   */
  public static ArrayList getAlbumGroupImages(String  albumId, String  photographerId) throws  IOException, MalformedURLException{
    if(albumId == null || photographerId == null){
      return null;
    }
    photographerId = urlEncode(photographerId);    
    StringBuffer urlBuff = new StringBuffer();
    urlBuff.append(dslpApiUrl);
    urlBuff.append(FUNCTION_PARAM_PREFIX).append(FN_GET_ALBUM_GROUP_IMAGES);
    urlBuff.append("&");
    urlBuff.append(PARAMETERS_PARAM_PREFIX).append(albumId).append(FIELD_SEPARATOR).append(photographerId);
    return readUrlLines(urlBuff.toString());
  }

  private static final String FN_SET_PROJECT_ID = "set_project_id";

  /**
   * Only a null event id skips the call. The values go in the order event id, project id, project
   * name, lab id, and only the project name is url-encoded; a null project id or lab id is
   * appended as the text null. The reply is read and discarded, so finishing the read counts as
   * done, while IO failures still propagate.
   */
  public static void setProjectId(String  projectId, String  projectName, String  eventId, String  labId) throws  IOException{
    if(eventId == null){
      return;
    }
    StringBuffer urlBuff = new StringBuffer();
    urlBuff.append(dslpApiUrl);
    urlBuff.append(FUNCTION_PARAM_PREFIX).append(FN_SET_PROJECT_ID);
    urlBuff.append("&");
    urlBuff.append(PARAMETERS_PARAM_PREFIX).append(eventId);
    urlBuff.append(FIELD_SEPARATOR).append(projectId);
    urlBuff.append(FIELD_SEPARATOR).append(urlEncode(projectName));
    urlBuff.append(FIELD_SEPARATOR).append(labId);
    readUrlLines(urlBuff.toString());    
  }

  private static final String FN_GET_MAX_ALBUM_IMAGES = "get_max_album_images";
  
  /**
   * Returns -1 for a null id; otherwise the first reply line parsed as an int. Any failure at that
   * step, such as an empty reply or a non-numeric first line like error, becomes an IOException
   * whose message lists all reply lines.
   */
  public static int getMaxAlbumImages(String  albumId) throws  IOException, MalformedURLException{
    if(albumId == null){
      return -1;
    }
    StringBuffer urlBuff = new StringBuffer();
    urlBuff.append(dslpApiUrl);
    urlBuff.append(FUNCTION_PARAM_PREFIX).append(FN_GET_MAX_ALBUM_IMAGES);
    urlBuff.append("&");
    urlBuff.append(PARAMETERS_PARAM_PREFIX).append(albumId);
    ArrayList lines = readUrlLines(urlBuff.toString());
    if(lines == null){
      throw new IOException("Problem accessing the server");
    }
    else{
      int value = -1;
      try{
        String linez = (String)lines.get(0);
        value = Integer.parseInt(linez);
      }
      catch(Exception e){
        throw new IOException(new StringBuffer("Problem get max num images ").append(lines).toString());
      }
      return value;
    }    
  }
  
  private static final String FN_GET_NUM_ORDERED_IMAGES = "get_num_ordered_images";
  
  /**
   * Same shape as getMaxAlbumImages, but every failure, including one raised while reading, is
   * reported as WebAlbumErrors.OrderIncomplete, so callers handle one exception type. A null order
   * id returns -1 without a request.
   */
  public static int getNumOrderedImages(String  orderId) throws  WebAlbumErrors.OrderIncomplete {
    if(orderId == null){
      return -1;
    }
    StringBuffer urlBuff = new StringBuffer();
    urlBuff.append(dslpApiUrl);
    urlBuff.append(FUNCTION_PARAM_PREFIX).append(FN_GET_NUM_ORDERED_IMAGES);
    urlBuff.append("&");
    urlBuff.append(PARAMETERS_PARAM_PREFIX).append(orderId);
    ArrayList lines = null;
    try{
      lines = readUrlLines(urlBuff.toString());
    }
    catch(Exception e){
      throw new WebAlbumErrors.OrderIncomplete(new StringBuffer("Problem accessing the server").append(lines).toString());
    }
    if(lines == null){
      throw new WebAlbumErrors.OrderIncomplete("Problem accessing the server");
    }    
    else{
      int value = -1;
      try{
        value = Integer.parseInt((String)lines.get(0));
      }
      catch(Exception e){
        throw new WebAlbumErrors.OrderIncomplete(new StringBuffer("Problem geting the number of ordered images for your order. Please report the problem :").append(lines).toString());
      }
      return value;
    }
  }
  
  private static final String FN_GET_NUM_ORDERED_SIZES = "get_num_ordered_sizes";
  
  /**
   * Sends the order id and the url-encoded image name and returns the first reply line as an int.
   * Only a null order id short-circuits, returning -1. Read and parse failures become
   * OrderIncomplete, with the image name in the message.
   */
  public static int getNumOrderedSizes(String  orderId, String  imageName) throws  WebAlbumErrors.OrderIncomplete {
    if(orderId == null){
      return -1;
    }
    StringBuffer urlBuff = new StringBuffer();
    urlBuff.append(dslpApiUrl);
    urlBuff.append(FUNCTION_PARAM_PREFIX).append(FN_GET_NUM_ORDERED_SIZES);
    urlBuff.append("&");
    urlBuff.append(PARAMETERS_PARAM_PREFIX).append(orderId).append(FIELD_SEPARATOR).append(urlEncode(imageName));
    ArrayList lines = null;
    try{
      lines = readUrlLines(urlBuff.toString());
    }
    catch(Exception e){
      throw new WebAlbumErrors.OrderIncomplete(new StringBuffer("Problem accessing the server to get the orders for ").append(imageName).append("the error was :").append(lines).toString());
    }
    if(lines == null){
      throw new WebAlbumErrors.OrderIncomplete(new StringBuffer("Problem accessing the server to get the orders for ").append(imageName).toString());
    }
    
    else{
      int value = -1;
      try{
        value = Integer.parseInt((String)lines.get(0));
      }
      catch(Exception e){
        throw new WebAlbumErrors.OrderIncomplete(new StringBuffer("Problem getting num orders for image ").append(imageName).append(" please report ").append(lines).toString());
      }
      return value;
    }
  }  
  
  private static final String FN_GET_ORDERED_IMAGE_NAMES = "get_ordered_image_names";

  
  /**
   * Returns the reply lines unchanged, one per line. A null order id returns null, and a failed
   * read propagates as an IOException.
   */
  public static ArrayList getOrderedImageNames(String  orderId  ) throws IOException, MalformedURLException{
    if(orderId == null){
      return null;
    }
    StringBuffer urlBuff = new StringBuffer();
    urlBuff.append(dslpApiUrl);
    urlBuff.append(FUNCTION_PARAM_PREFIX).append(FN_GET_ORDERED_IMAGE_NAMES);
    urlBuff.append("&");
    urlBuff.append(PARAMETERS_PARAM_PREFIX).append( orderId );
    ArrayList names = readUrlLines(urlBuff.toString());
    if(names == null){
      throw new IOException("Problem accessing the server");
    }
    else{
      return names;
    }    
  }

  private static final String FN_GET_NUM_WEB_ALBUMS = "get_num_web_albums";

  /**
   * Unlike the other counters, a reply whose first line is missing or not a number gives 0 instead
   * of an error, so 0 can mean either no albums or an unreadable reply. Only an IOException from
   * the read becomes OrderIncomplete. A null id returns -1 without a request.
   */
  public static int getNumWebAlbums(String photographerId) throws  WebAlbumErrors.OrderIncomplete {
    int imageCount = -1;
    if(photographerId == null){
      return imageCount;
    }
    StringBuffer urlBuff = new StringBuffer();
    urlBuff.append(dslpApiUrl);
    urlBuff.append(FUNCTION_PARAM_PREFIX).append(FN_GET_NUM_WEB_ALBUMS);
    urlBuff.append("&");
    urlBuff.append(PARAMETERS_PARAM_PREFIX).append(photographerId);
    ArrayList albumStrings = null;
    try{
      albumStrings = readUrlLines(urlBuff.toString());      
    }
    catch(IOException e){
      throw new WebAlbumErrors.OrderIncomplete(new StringBuffer("Problem accessing the server ").append(albumStrings).toString());
    }
    if(albumStrings == null){
      throw new WebAlbumErrors.OrderIncomplete("Problem accessing the server");
    }
    else{
      try{
        String imageStr = (String)albumStrings.get(0);
        imageCount = Integer.parseInt(imageStr);
      }
      catch(Exception e){
        imageCount = 0;    
      }
    }
    return imageCount;
  }  

  private static final String FN_GET_WEB_ALBUM_IDS = "get_web_album_ids";

  /**
   * A null key gives null without a request. Otherwise the key is sent unencoded and the raw reply
   * lines are returned.
   */
  public static ArrayList getWebAlbumIds(String userKey) throws IOException {
    ArrayList albums = null;
    if(userKey != null ){      
      StringBuffer urlBuff = new StringBuffer();
      urlBuff.append(dslpApiUrl);
      urlBuff.append(FUNCTION_PARAM_PREFIX).append(FN_GET_WEB_ALBUM_IDS);
      urlBuff.append("&");
      urlBuff.append(PARAMETERS_PARAM_PREFIX).append(userKey);
      albums = readUrlLines(urlBuff.toString());
      if(albums == null){
        throw new IOException("Problem accessing the server");
      }    
    }
    return albums;
  }  
  
  private static final String FN_GET_NUM_WEB_ALBUM_IMAGES = "get_num_web_album_images";
  
  /**
   * Parameters go photographer first, then album, joined by |*| and both unencoded. Returns -1
   * when either is null. Any read or parse failure becomes OrderIncomplete.
   */
  public static int getNumWebAlbumImages(String  photographerId, String  albumId) throws  WebAlbumErrors.OrderIncomplete {
    int imageCount = -1;
    if(photographerId == null || albumId == null){
      return imageCount;
    }
    StringBuffer urlBuff = new StringBuffer();
    urlBuff.append(dslpApiUrl);
    urlBuff.append(FUNCTION_PARAM_PREFIX).append(FN_GET_NUM_WEB_ALBUM_IMAGES);
    urlBuff.append("&");
    urlBuff.append(PARAMETERS_PARAM_PREFIX).append(photographerId).append(FIELD_SEPARATOR).append(albumId);    
    ArrayList imageStrings = null;
    try{
      imageStrings = readUrlLines(urlBuff.toString());      
    }
    catch(IOException e){
      throw new WebAlbumErrors.OrderIncomplete(new StringBuffer("Problem accessing the server ").append(imageStrings).toString());
    }
    if(imageStrings == null){
      throw new WebAlbumErrors.OrderIncomplete("Problem accessing the server");
    }
    else{
      try{
        String imageStr = (String)imageStrings.get(0);
        imageCount = Integer.parseInt(imageStr);
      }
      catch(Exception e){
        throw new WebAlbumErrors.OrderIncomplete(new StringBuffer("Problem geting the number of ordered images for your order. Please report the problem :").append(imageStrings).toString());
      }
    }
    return imageCount;
  }

  private static final String FN_GET_WEB_ALBUM_IMAGES = "get_web_album_images";
  
  /**
   * Same request parameters as getNumWebAlbumImages, but all reply lines are returned instead of a
   * count. Returns null when either id is null.
   */
  public static ArrayList getWebAlbumImages(String  photographerId, String  albumId) throws IOException {
    ArrayList images = null;
    if(photographerId != null && albumId != null){
      StringBuffer urlBuff = new StringBuffer();
      urlBuff.append(dslpApiUrl);
      urlBuff.append(FUNCTION_PARAM_PREFIX).append(FN_GET_WEB_ALBUM_IMAGES);
      urlBuff.append("&");
      urlBuff.append(PARAMETERS_PARAM_PREFIX).append(photographerId).append(FIELD_SEPARATOR).append(albumId);    
      images = readUrlLines(urlBuff.toString());
      if(images == null){
        throw new IOException("Problem accessing the server");
      }
    }
    return images;
  }

  private static final String FN_GET_ORDER_LAST_NAME = "get_order_last_name";

  /**
   * Returns the first reply line, or null when the order id is null. An empty reply makes get(0)
   * throw IndexOutOfBoundsException, which is unchecked and reaches the caller directly.
   */
  public static String getOrderLastName(String  orderId) throws IOException {
    ArrayList lastName = null;
    if(orderId != null ){
      StringBuffer urlBuff = new StringBuffer();
      urlBuff.append(dslpApiUrl);
      urlBuff.append(FUNCTION_PARAM_PREFIX).append(FN_GET_ORDER_LAST_NAME);
      urlBuff.append("&");
      urlBuff.append(PARAMETERS_PARAM_PREFIX).append( orderId );          
      lastName = readUrlLines(urlBuff.toString());
      if(lastName == null){
        throw new IOException("Problem accessing the server");
      }      
    }
    
    return lastName == null ? null : (String)lastName.get(0);
  }

  private static final String FN_GET_ORDER_SHIPPING_BILLING_INFO = "get_order_shipping_billing_info";   
  
  /**
   * Returns the raw reply lines; how they split into shipping and billing fields is left to the
   * caller.
   */
  public static ArrayList getOrderShippingBillingInfo(String orderId ) throws IOException, MalformedURLException{
    
    if(orderId == null){
      return null;
    }
    StringBuffer urlBuff = new StringBuffer();
    urlBuff.append(dslpApiUrl);
    urlBuff.append(FUNCTION_PARAM_PREFIX).append(FN_GET_ORDER_SHIPPING_BILLING_INFO);
    urlBuff.append("&");
    urlBuff.append(PARAMETERS_PARAM_PREFIX).append(orderId);    
    ArrayList orderInfo = readUrlLines(urlBuff.toString());
    if(orderInfo == null){
      throw new IOException("Problem accessing the server");
    }
    else{
      return orderInfo;
    }
  }
  
  private static final String FN_SET_ORDER_TO_PROCESSED = "set_order_to_processed";
  
  /**
   * The reply is read so the request completes, then discarded. A null order id sends nothing.
   */
  public static void setOrderToProcessed(String orderId ) throws IOException, MalformedURLException{
    
    if(orderId == null){
      return;
    }
    StringBuffer urlBuff = new StringBuffer();
    urlBuff.append(dslpApiUrl);
    urlBuff.append(FUNCTION_PARAM_PREFIX).append(FN_SET_ORDER_TO_PROCESSED);
    urlBuff.append("&");
    urlBuff.append(PARAMETERS_PARAM_PREFIX).append(orderId);
    readUrlLines(urlBuff.toString());    
  }

  private static final String FN_SET_ALBUM_UPLOAD_STATUS = "set_album_upload_status";
  
  /**
   * The boolean travels as a word: true sends success and false sends failure. For example, order
   * 77 with true gives parameters=77|*|success.
   */
  public static void setAlbumUploadStatus(String orderId, boolean status ) throws IOException, MalformedURLException{
    
    if(orderId == null){
      return;
    }
    StringBuffer urlBuff = new StringBuffer();
    urlBuff.append(dslpApiUrl);
    urlBuff.append(FUNCTION_PARAM_PREFIX).append(FN_SET_ALBUM_UPLOAD_STATUS);
    urlBuff.append("&");
    urlBuff.append(PARAMETERS_PARAM_PREFIX).append(orderId).append(FIELD_SEPARATOR);
    String nameStr = "failure";
    if(status ){
      nameStr = "success";
    }    
    urlBuff.append(nameStr);
    readUrlLines(urlBuff.toString());    
  }
  
  
  private static final String FN_DOCUMENT_INDIVIDUAL_UPLOAD_CHARGE = "document_individual_upload_charge";
  
  /**
   * Order, charge and source are sent in that order, unencoded. A null order or charge skips the
   * call, while a null source is appended as the text null.
   */
  public static void documentIndividualUploadCharge(String orderId, String charge, String chargeSource ) throws IOException, MalformedURLException{
    
    if(orderId == null || charge == null){
      return;
    }
    StringBuffer urlBuff = new StringBuffer();
    urlBuff.append(dslpApiUrl);
    urlBuff.append(FUNCTION_PARAM_PREFIX).append(FN_DOCUMENT_INDIVIDUAL_UPLOAD_CHARGE);
    urlBuff.append("&");
    urlBuff.append(PARAMETERS_PARAM_PREFIX).append(orderId).append(FIELD_SEPARATOR).append(charge).append(FIELD_SEPARATOR).append(chargeSource);
    readUrlLines(urlBuff.toString());    
  }

  private static final String FN_GET_ORDERED_IMAGE_SIZES = "get_ordered_image_sizes";
  
  /**
   * The image name is url-encoded before joining because it may contain spaces. For example, order
   * 9 and my pic.jpg send parameters=9|*|my+pic.jpg. The reply lines are returned whole.
   */
  public static ArrayList getOrderedImageSizes(String orderId, String orderImageName ) throws IOException, MalformedURLException{
    if(orderId == null || orderImageName == null){
      return null;
    }
    orderImageName = urlEncode(orderImageName);
    StringBuffer urlBuff = new StringBuffer();
    urlBuff.append(dslpApiUrl);
    urlBuff.append(FUNCTION_PARAM_PREFIX).append(FN_GET_ORDERED_IMAGE_SIZES);
    urlBuff.append("&");
    urlBuff.append(PARAMETERS_PARAM_PREFIX).append(orderId).append(FIELD_SEPARATOR).append(orderImageName);
    ArrayList orderedSizes = readUrlLines(urlBuff.toString());
    if(orderedSizes == null){
      throw new IOException("Problem accessing the server");
    }
    else{
      return orderedSizes;
    }
  }
  
  private static final String FN_GET_ALBUM_PREVIEW_DOMAINS = "get_album_preview_domains";
  
  /**
   * Returns the reply lines unchanged. A null order id returns null without a request.
   */
  public static ArrayList getAlbumPreviewDomains(String orderId ) throws IOException, MalformedURLException{
    if(orderId == null){
      return null;
    }
    StringBuffer urlBuff = new StringBuffer();
    urlBuff.append(dslpApiUrl);
    urlBuff.append(FUNCTION_PARAM_PREFIX).append(FN_GET_ALBUM_PREVIEW_DOMAINS);
    urlBuff.append("&");
    urlBuff.append(PARAMETERS_PARAM_PREFIX).append(orderId);
    ArrayList previewStrings = readUrlLines(urlBuff.toString());
    if(previewStrings == null){
      throw new IOException("Problem accessing the server");
    }
    else{
      return previewStrings;
    }
  }

  
  private static final String FN_UPDATE_ALBUM = "update_album";
  
  /**
   * Sends the images of each group to the server and returns the server's response lines,
   * where a line naming one of the sent images is replaced by that image's storage key.
   * @param albumId
   * @param images
   * @return
   * @throws IOException
   */
  public static ArrayList updateAlbumImages(String albumId  , ArrayList images) throws IOException {
    if(albumId == null  || images == null){
      return null;
    }
    // The function name and the joined parameter string go as named POST parameters under
    // FUNCTION_KEY and PARAMETERS_KEY, not in the URL.
    UrlConnector connector = new UrlConnector();
    connector.setUrl( dslpApiUrl );    
    //posting files
    connector.setMethod( "POST" );
    connector.addNamedParam(FUNCTION_KEY, FN_UPDATE_ALBUM);
    // Holds every non-null item sent, in order, so that reply lines naming an image can be matched
    // back to its ImageData.
    ArrayList xRefImages = new ArrayList();
    
    
    // The parameter string begins with the album id, then adds |*|name|*|group for each item. For
    // example, album 5 with group Day 1 holding a.jpg and b.jpg gives
    // 5|*|a.jpg|*|Day+1|*|b.jpg|*|Day+1.
    StringBuffer sb = new StringBuffer();
    sb.append(albumId);
    Iterator iter = images.iterator();
    while(iter.hasNext()){
      //write and add to our image set
      WebAlbumGroup curGroup = (WebAlbumGroup)iter.next();
      // The group's label from getName2 is encoded once and reused for each of its items.
      String encodedGroup = urlEncode(curGroup.getName2());      
      for(Object imgObj: curGroup.getItems()){
          if (imgObj == null){
              continue;
          }
          sb.append(FIELD_SEPARATOR);
          // ImageData items are sent by their name and other items by their toString. Only
          // ImageData entries can later be turned into storage keys in the reply mapping.
          if(imgObj instanceof ImageData){
              ImageData img = (ImageData) imgObj;
              sb.append(urlEncode(img.getName()));
          }else{ 
              sb.append(urlEncode(imgObj.toString()));
          }
          //kept to match the response lines to their images
          xRefImages.add(imgObj);
          //add in the groups and images
          
          sb.append(FIELD_SEPARATOR);
          
          sb.append(encodedGroup);
      }
    }    
    // Prints the whole parameter string to standard output.
    System.out.println(new StringBuffer("PATH: ").append(sb).toString());
    connector.addNamedParam(PARAMETERS_KEY, sb.toString());
    
    //2. Connect to server
    connector.send();
    
    //3. read the server response
    ArrayList values = new ArrayList();
    InputStream inStream = connector.getInputStream();
    
    InputStreamReader reader   = new InputStreamReader( inStream );
    BufferedReader bufReader    = new BufferedReader( reader );
 
    String line = bufReader.readLine();
    //convert the response lines of the server to storage keys, if there is no matching image the line comes back as is
    String img = "";
    // Each reply line is kept as it is unless it equals the name of a sent ImageData; in that case
    // the line is replaced by that image's storage key. The list keeps the reply's line order.
    while( line != null ){

      img = line;

       {
      // The scan stops at the first image whose name matches, because img then differs from line.
      // With two images of the same name, the earlier one's key is used. If a key equals the name
      // itself, scanning goes on and a later match may replace it.
      for(int i = 0; i < xRefImages.size() && img.equals(line); i++){

       Object imgO = xRefImages.get(i);
       if( imgO instanceof ImageData  && ((ImageData)imgO).getName().equals(line)){
         img = ((ImageData)imgO).getStorageKey();
       }}
      } 
        values.add(img); 

      line = bufReader.readLine();
      
    }
 
    // Close failures are only logged, so the collected values are still returned.
    try{
      reader.close();   
      bufReader.close();
    }
    catch(Exception e){
      System.err.println(" THERE WAS AN ERROR TRYING TO CLOSE THE INPUT STREAM AFTER NOTIFYING EXAMPLELAB THAT THE UPLOAD WAS COMPLETE "+ e);
    }
    return values;    
  }
  
  /**
   * Builds its own image list from the current project's all-images group, splits the first 40
   * images into Group 1 and Group 2, and posts them with the same update_album function. The reply
   * is mapped as in updateAlbumImages. It needs ImageMain.instance and its project to be set up
   * before the call.
   */
  public static ArrayList updateAlbumGroups(String albumId) throws IOException {
    if(albumId == null ){
      return null;
    }    
    UrlConnector connector = new UrlConnector();
    connector.setUrl( dslpApiUrl );    
    //posting files
    connector.setMethod( "POST" );
    connector.addNamedParam(FUNCTION_KEY, FN_UPDATE_ALBUM);
    ArrayList xRefImages = new ArrayList();
    //create a string to send over the server
    //id|*|encoded name|*|group name
    StringBuffer sb = new StringBuffer();
    sb.append(albumId);
    //sends at most 40 images
    ImageGroup allImages = ImageMain.instance.getProject().getAllImagesGroup();
    int allSize  = allImages.getImageNames().size();
    String groupName = "All Images";
    // The default split point puts 20 images in each group, 40 in total.
    int FIRST_GROUP_COUNT = 20;
    //small count do them evenly
    if(allSize < (FIRST_GROUP_COUNT*2) ){
        FIRST_GROUP_COUNT = (allSize/2);
    }
    Iterator iter = allImages.getImages().iterator();
    // i counts from 1, so the comparisons with FIRST_GROUP_COUNT and 40 read as image positions.
    for (int i = 1; iter.hasNext() && i <= 40; i++){
        ImageData img = (ImageData) iter.next();
        
        String actualGrpName = "";
        if ( i <= FIRST_GROUP_COUNT){
            actualGrpName= "Group 1";
        }
        else{
            actualGrpName= "Group 2";
        }
        sb.append(FIELD_SEPARATOR);
        sb.append(urlEncode(img.getName()));
        sb.append(FIELD_SEPARATOR);
        sb.append(actualGrpName);      
        
        //kept to match the response lines to their images
        if(img != null){
            xRefImages.add(img);
        }
    }
    
    connector.addNamedParam(PARAMETERS_KEY, sb.toString() );
    
    //2. Connect to server
    connector.send();
    
    //3. read the server response
    ArrayList values = new ArrayList();
    InputStream inStream = connector.getInputStream();
    
    InputStreamReader reader   = new InputStreamReader( inStream );
    BufferedReader bufReader    = new BufferedReader( reader );
 
    String line = bufReader.readLine();
    //convert the response lines of the server to storage keys, if there is no matching image the line comes back as is
    String img = "";
    while( line != null ){

      img = line;

       {
      for(int i = 0; i < xRefImages.size() && img.equals(line); i++){

       Object imgO = xRefImages.get(i);
       if( imgO instanceof ImageData  && ((ImageData)imgO).getName().equals(line)){
         img = ((ImageData)imgO).getStorageKey();
       }}
      }                                                 
        values.add(img); 

      line = bufReader.readLine();
      
    }
 
    try{
      reader.close();   
      bufReader.close();
    }
    catch(Exception e){
      System.err.println(" THERE WAS AN ERROR TRYING TO CLOSE THE INPUT STREAM AFTER NOTIFYING EXAMPLELAB THAT THE UPLOAD WAS COMPLETE "+ e);
    }
    return values;    
  }

  private static final String FN_GET_UPLOAD_LOCATION = "get_upload_location";

  /**
   * The user name, password and album name are encoded and sent as three fields. The first reply
   * line is the result: 0 means the login was refused and becomes an IOException. Any other value
   * must parse as a URL, because new URL throws MalformedURLException, an IOException, if it does
   * not. The line itself is returned, not the parsed URL.
   */
  public static String getUploadLocation(String username, String pw, String albumName) throws IOException {  
    StringBuffer urlBuffer  = new StringBuffer();
    urlBuffer.append(dslpApiUrl);
    urlBuffer.append(FUNCTION_PARAM_PREFIX).append(FN_GET_UPLOAD_LOCATION);
    urlBuffer.append("&");
    urlBuffer.append(PARAMETERS_PARAM_PREFIX).append(urlEncode(username)); 
    urlBuffer.append(FIELD_SEPARATOR).append(urlEncode(pw));
    urlBuffer.append(FIELD_SEPARATOR).append(urlEncode(albumName));
    ArrayList lines  = null;
    lines = readUrlLines(urlBuffer.toString());
    String line = (String)lines.get(0);
    // Prints the result line to standard output.
    System.out.println(new StringBuffer(" getting the upload path").append(" result ").append(line).toString());
    String returnValue = null;
    if ( "0".equals(line)){
        throw new IOException("Error getting upload path: Invalid username and password combination");
    }
    //checks that the server sent a valid url
    URL uploadUrl = new URL(line);
    return line;    
  }
  
  /**
   * the path basically comes back like 
   * path|*|name|*|value|*|name|*|value2
   * @param pathStr
   */
  public static void openAlbumPath(String pathStr){
    StringBuffer linkBuff = new StringBuffer();
    // Decoding runs before the split, so an encoded %7C in the input also acts as part of a
    // separator, and + turns into a space.
    pathStr = URLDecoder.decode(pathStr);
    String[] parts = pathStr.split(FIELD_SEPARATOR_REGEX);
    // For example, p|*|a|*|1|*|b|*|2 splits into p, a, 1, b, 2. Position 0 adds p?, position 1
    // adds a=, position 2 adds 1, position 3 adds &b=, and position 4 adds 2, giving p?a=1&b=2.
    if(parts.length > 1){
      for (int i = 0; i < parts.length; i++) {
        String curPart = parts[i];
        if (i == 0){
          linkBuff.append(curPart).append("?");
        }  
        else if (i % 2 != 0){
            if (i != 1){
                linkBuff.append("&");
            }
          linkBuff.append(curPart).append("=");
  
        }
        else{
          linkBuff.append(curPart);
        }
      }  
    }
    else{
      // A path with no separator is opened as it is, after decoding.
      linkBuff.append(pathStr);
    }

    System.out.println(new StringBuffer("PATH IS: ").append(linkBuff.toString()).toString());
    BrowserLauncher.openUrl(linkBuff.toString());    
  }
  
  
  /**
   * Sends a GET and collects each reply line without its line terminator. It always returns a
   * list, empty for an empty body, and throws on connection or read failure. Most server calls
   * here treat element 0 as a status or a value. Text is decoded with the platform default
   * charset, because InputStreamReader is given no charset.
   */
  public static ArrayList readUrlLines(String urlStr) throws IOException, MalformedURLException {
    URL url = new URL(urlStr);
    ArrayList arraylist = new ArrayList();
    // openStream both connects and returns the body. For an HTTP reply with a status of 400 or
    // above, this throws an IOException instead of returning a stream.
    InputStream inputStream = url.openStream();
    InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
    BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
    try{
    String line = bufferedReader.readLine();
    for (; line != null; line = bufferedReader.readLine()){
      arraylist.add(line);
    }
    }
    finally{
    // Close failures are printed to standard error and swallowed. They never replace the lines
    // already read or an exception thrown by the read itself.
    try{
      inputStream.close();
      inputStreamReader.close();
      bufferedReader.close();
    }
    catch(Exception e){
      System.err.println(" THERE WAS AN ERROR TRYING TO CLOSE THE INPUT STREAM AFTER NOTIFYING EXAMPLELAB THAT THE UPLOAD WAS COMPLETE "+ e);
    }
    }
    return arraylist;
  }
  
  /**
   * Parses the body of a GET reply into a DOM document. Parser configuration or parse problems
   * return null, while network and read errors are thrown as IOException. The stream is closed in
   * every case.
   */
  public static Document fetchXmlDocument(String urlStr) throws IOException {
    URL url = new URL(urlStr);
    ArrayList arraylist = new ArrayList();
    InputStream inputStream = null;
      try {
          inputStream = url.openStream();
          DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
          //no external entities or dtds from the server response
          factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
          factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
          factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
          factory.setExpandEntityReferences(false);
          DocumentBuilder builder = factory.newDocumentBuilder();
          return builder.parse(inputStream);

      } catch(ParserConfigurationException e){
          return null;
      }
      catch(SAXException e){
          return null;
      }
      finally {
        if(inputStream != null){
            inputStream.close();
        }
    }
  }
  
  /**
   * Posts one image as JPEG bytes in the body. The name, album id, photographer id, pixel width
   * and height, and size type go as named parameters. Returns 1 without sending when the image is
   * null, and otherwise 0 once the reply has been read through; the reply text itself is not
   * inspected.
   */
  public static int uploadImage(String imageName, BufferedImage  image, String sizeType, String  albumId, String uid, String urlStr) throws IOException {
    if(image == null){
      return 1;
    }    
    UrlConnector connector = new UrlConnector();
    // A null urlStr falls back to the upload script built from httpBaseUrl.
    connector.setUrl( urlStr != null ? urlStr : uploadUrl );    
    //posting files
    connector.setMethod( "POST" );
    
    //send the name, must be url encoded because of spaces etc.
    connector.addNamedParam("image_name", urlEncode(imageName));

    //send the id of the album...goal of http is to be stateless
    connector.addNamedParam("album_id", albumId);
    
    //user id for the photographer
    connector.addNamedParam("photographer_id", uid);
    
    //height and width
    connector.addNamedParam("image_width", String.valueOf(image.getWidth()) );
    connector.addNamedParam("image_height", String.valueOf(image.getHeight()) );
    
    connector.addNamedParam("size_type", sizeType);
    
    connector.setContentType( "application/octet-stream" );
    //the image bytes go in the body
    connector.setBody( ImageUtils.encodeJpegBytes(image) );
    
    //2. Connect to server
    connector.send();
    
    //3. read the server response
   
    InputStream inputStream = connector.getInputStream();
    
    InputStreamReader inStReader   = new InputStreamReader( inputStream );
    BufferedReader bufferReader = new BufferedReader( inStReader );
    String line = bufferReader.readLine();
    int imagePort = 0;
    // The reply is drained line by line only so the exchange completes; no line is kept.
    while( line != null ){
      line = bufferReader.readLine();
    }

    try{
      inStReader.close();   
      bufferReader.close();
    }
    catch(IOException e){
      System.err.println("THERE WAS AN ERROR TRYING TO CLOSE THE INPUT STREAMS FROM THE SERVER "+e);
    }
    
    return imagePort;
  
    
    
  }
  
  /**
   * Same request as uploadImage, but the body is the given text instead of JPEG bytes encoded
   * here. The image is still needed for its width and height, and a null image returns 1 without
   * sending.
   */
  public static int uploadImageData(String imageName, BufferedImage  image, String imageData, String sizeType, String  albumId, String uid, String urlStr) throws IOException {
    if(image == null){
      return 1;
    }    
    UrlConnector connector = new UrlConnector();
    connector.setUrl( urlStr != null ? urlStr : uploadUrl );    
    //posting files
    connector.setMethod( "POST" );
    
    //send the name, must be url encoded because of spaces etc.
    connector.addNamedParam("image_name", urlEncode(imageName));

    //send the id of the album...goal of http is to be stateless
    connector.addNamedParam("album_id", albumId);
    
    //user id for the photographer
    connector.addNamedParam("photographer_id", uid);
    
    //height and width
    connector.addNamedParam("image_width", String.valueOf(image.getWidth()) );
    connector.addNamedParam("image_height", String.valueOf(image.getHeight()) );
    
    connector.addNamedParam("size_type", sizeType);
    
    connector.setContentType( "application/octet-stream" );
    //the image data goes in the body
    connector.setBody( imageData );
    
    //2. Connect to server
    connector.send();
    
    //3. read the server response
   
    InputStream inputStream = connector.getInputStream();
    
    InputStreamReader inStReader   = new InputStreamReader( inputStream );
    BufferedReader bufferReader = new BufferedReader( inStReader );
    String line = bufferReader.readLine();
    int imagePort = 0;
    while( line != null ){
      line = bufferReader.readLine();
    }

    try{
      inStReader.close();   
      bufferReader.close();
    }
    catch(IOException e){
      System.err.println("THERE WAS AN ERROR TRYING TO CLOSE THE INPUT STREAMS FROM THE SERVER "+e);
    }
    
    return imagePort;
  
    
    
  }
  
  /**
   * Splits a query string into a name to value map. A null input gives an empty map.
   */
  public static final  HashMap parseQueryString(String  queryString){
    HashMap paramMap = new HashMap();
    if(queryString == null){
      return paramMap;
    }      
    StringTokenizer amperTokens = new StringTokenizer(queryString, "&");
    
    //build up all names / values, only pairs with exactly a name and a value are kept
    while( amperTokens.hasMoreTokens() ){
      String nameValPair = amperTokens.nextToken();   
      // StringTokenizer drops empty tokens, so a=1 and a==1 both give two tokens. a= and b give
      // one token each and c=2=3 gives three, so all three are skipped.
      StringTokenizer nameTokens = new StringTokenizer(nameValPair, "=");
      if( nameTokens.countTokens() != 2 ){
        continue;
      }
      String name = nameTokens.nextToken();
      String value = nameTokens.nextToken();
      // Values stay url-encoded, and a repeated name overwrites the earlier value. For example,
      // a=1&b&c=2=3&a=4 yields only a mapped to 4.
      paramMap.put( name, value );
    }
    return paramMap;    
  }
  
  /**
   * Uses the single-argument URLEncoder.encode, which encodes with the platform default charset.
   * Spaces become + and letters, digits and . - * _ stay as they are.
   */
  public static String urlEncode(String s)
  {
    return URLEncoder.encode(s);
  }

  private static final String FN_VALIDATE_EVENT_NAME = "validate_event_name";
  private static final String FN_IS_AVAILABLE_EVENT_NAME = "is_available_event_name";
  /**
   * Only an exact first reply line of accept counts as valid; any other reply gives false. An
   * empty reply throws IndexOutOfBoundsException from get(0).
   */
  public static boolean validateEventName(String eventName) throws IOException{
    StringBuffer buff = new StringBuffer();
    buff.append(albumReviewApiUrl);
    buff.append(FUNCTION_PARAM_PREFIX).append(FN_VALIDATE_EVENT_NAME);
    buff.append("&");
    buff.append(PARAMETERS_PARAM_PREFIX).append(urlEncode(eventName));
    ArrayList lines = readUrlLines(buff.toString());
    String response = (String)lines.get(0);    
    return "accept".equals(response);
  }
  
  private static final String FN_VERIFY_LOGIN = "verify_login";
  /**
   * The user name and password are encoded and sent in the query string as user|*|password. Only
   * an accept reply returns true.
   */
  public static boolean verifyLogin(String uname, String pword) throws IOException{
    StringBuffer buff = new StringBuffer();
    buff.append(albumReviewApiUrl);
    buff.append(FUNCTION_PARAM_PREFIX).append(FN_VERIFY_LOGIN);
    buff.append("&");
    buff.append(PARAMETERS_PARAM_PREFIX).append(urlEncode(uname));
    buff.append(FIELD_SEPARATOR).append(urlEncode(pword));
    ArrayList lines = readUrlLines(buff.toString());
    String response = (String)lines.get(0);    
    return "accept".equals(response);
  }
  
  private static final String FN_RESET_ACCOUNT_PASSWORD = "reset_account_password";
  /**
   * Returns every reply line instead of a status flag, so the caller reads the server's answer
   * directly.
   */
  public static ArrayList resetAccountPassword(String eventName) throws IOException{
    StringBuffer buff = new StringBuffer();
    buff.append(albumReviewApiUrl);
    buff.append(FUNCTION_PARAM_PREFIX).append(FN_RESET_ACCOUNT_PASSWORD);
    buff.append("&");
    buff.append(PARAMETERS_PARAM_PREFIX).append(urlEncode(eventName));
    return readUrlLines(buff.toString());
  }  
  
  private static final String FN_IS_FREE_TRIAL_REMAINING = "is_free_trial_remaining";
  /**
   * The key is encoded. True only when the first reply line is accept.
   */
  public static boolean isFreeTrialRemaining(String userKey) throws IOException{
    StringBuffer buff = new StringBuffer();
    buff.append(albumReviewApiUrl);
    buff.append(FUNCTION_PARAM_PREFIX).append(FN_IS_FREE_TRIAL_REMAINING);
    buff.append("&");
    buff.append(PARAMETERS_PARAM_PREFIX).append(urlEncode(userKey));
    ArrayList lines = readUrlLines(buff.toString());
    String response = (String)lines.get(0);    
    return "accept".equals(response);
  }
  
  private static final String FN_IS_VALID_PAID_ACCOUNT = "is_valid_paid_account";
  /**
   * Same accept rule as isFreeTrialRemaining, against the paid-account function.
   */
  public static boolean isValidPaidAccount(String userKey) throws IOException{
    StringBuffer buff = new StringBuffer();
    buff.append(albumReviewApiUrl);
    buff.append(FUNCTION_PARAM_PREFIX).append(FN_IS_VALID_PAID_ACCOUNT);
    buff.append("&");
    buff.append(PARAMETERS_PARAM_PREFIX).append(urlEncode(userKey));
    ArrayList lines = readUrlLines(buff.toString());
    String response = (String)lines.get(0);    
    return "accept".equals(response);
  }  
  
  private static final String FN_CREATE_ALBUM = "create_album";
  /**
   * An accept reply must be followed by a second line holding the new album id. For example, the
   * lines accept and 318 return 318. Any other first line returns null.
   */
  public static String createAlbum(String userKey, String albumName) throws IOException{
    StringBuffer buff = new StringBuffer();
    buff.append(albumReviewApiUrl);
    buff.append(FUNCTION_PARAM_PREFIX).append(FN_CREATE_ALBUM);
    buff.append("&");
    buff.append(PARAMETERS_PARAM_PREFIX).append(urlEncode(userKey));
    buff.append(FIELD_SEPARATOR).append(urlEncode(albumName));
    ArrayList lines = readUrlLines(buff.toString());
    String response = (String)lines.get(0);
    if (!"accept".equals(response) ){
      return null;
    } 
    String albumId = (String)lines.get(1);
    return albumId;    
  }
  
  private static final String FN_UPDATE_REVIEW_ALBUM = "update_review_album";
  /**
   * Sets one named column of a review album to a value. All three values are encoded, and the
   * result is true only for an accept reply.
   */
  public static boolean updateReviewAlbum(String albumId, String column, String value) throws IOException{
    StringBuffer buff = new StringBuffer();
    buff.append(albumReviewApiUrl);
    buff.append(FUNCTION_PARAM_PREFIX).append(FN_UPDATE_REVIEW_ALBUM);
    buff.append("&");
    buff.append(PARAMETERS_PARAM_PREFIX).append(urlEncode(albumId));
    buff.append(FIELD_SEPARATOR).append(urlEncode(column));
    buff.append(FIELD_SEPARATOR).append(urlEncode(value));
    ArrayList lines = readUrlLines(buff.toString());
    String response = (String)lines.get(0);    
    return "accept".equals(response);
  }    

  private static final String FN_UPDATE_REVIEW_ALBUM_SETTINGS = "update_review_album_settings";
  /**
   * Same request shape as updateReviewAlbum, sent to the settings function.
   */
  public static boolean updateReviewAlbumSettings(String albumId, String column, String value) throws IOException{
    StringBuffer buff = new StringBuffer();
    buff.append(albumReviewApiUrl);
    buff.append(FUNCTION_PARAM_PREFIX).append(FN_UPDATE_REVIEW_ALBUM_SETTINGS);
    buff.append("&");
    buff.append(PARAMETERS_PARAM_PREFIX).append(urlEncode(albumId));
    buff.append(FIELD_SEPARATOR).append(urlEncode(column));
    buff.append(FIELD_SEPARATOR).append(urlEncode(value));
    ArrayList lines = readUrlLines(buff.toString());
    String response = (String)lines.get(0);    
    return "accept".equals(response);
  }  
  
  private static final String FN_CLEAR_COMMENTS = "clear_comments";
  /**
   * Sends the order id and image name, both encoded. True only for an accept reply.
   */
  public static boolean clearComments(String orderId, String imageName) throws IOException{
    StringBuffer buff = new StringBuffer();
    buff.append(albumReviewApiUrl);
    buff.append(FUNCTION_PARAM_PREFIX).append(FN_CLEAR_COMMENTS);
    buff.append("&");
    buff.append(PARAMETERS_PARAM_PREFIX).append(urlEncode(orderId));
    buff.append(FIELD_SEPARATOR).append(urlEncode(imageName));
    ArrayList lines = readUrlLines(buff.toString());
    String response = (String)lines.get(0);    
    return "accept".equals(response);
  }
  
  private static final String FN_DELETE_ONLINE_ALBUM_IMAGES = "delete_online_album_images";
  /**
   * Same two encoded fields as clearComments, sent to the delete function. True only for accept.
   */
  public static boolean deleteOnlineAlbumImages(String orderId, String imageName) throws IOException{
    StringBuffer buff = new StringBuffer();
    buff.append(albumReviewApiUrl);
    buff.append(FUNCTION_PARAM_PREFIX).append(FN_DELETE_ONLINE_ALBUM_IMAGES);
    buff.append("&");
    buff.append(PARAMETERS_PARAM_PREFIX).append(urlEncode(orderId));
    buff.append(FIELD_SEPARATOR).append(urlEncode(imageName));
    ArrayList lines = readUrlLines(buff.toString());
    String response = (String)lines.get(0);    
    return "accept".equals(response);
  }  
  
  private static final String FN_CREATE_PHOTOGRAPHER_ACCOUNT = "create_photographer_account";
  
  /**
   * Creates an account on the site.
   * @param email_confirmed the email confirmed value
   * @param venueName
   * @param venueAddr
   * @param venueCity
   * @param venueState
   * @param venueZip
   * @param venueCountry
   * @param fname
   * @param lname
   * @param email
   * @param phone
   * @return the second response line if the server accepted, "user_exists" if the user exists, otherwise null
   * @throws IOException
   */
  public static String createPhotographerAccount(boolean email_confirmed, String venueName, String venueAddr, String venueCity, String venueState, String venueZip, String venueCountry, String fname, String lname, String email, String phone) throws IOException {
    StringBuffer buff = new StringBuffer();
    buff.append(albumReviewApiUrl);
    buff.append(FUNCTION_PARAM_PREFIX).append(FN_CREATE_PHOTOGRAPHER_ACCOUNT);
    buff.append("&");
    // The boolean goes first as the text true or false, followed by the venue fields, first and
    // last name, email and phone, in exactly this order.
    buff.append(PARAMETERS_PARAM_PREFIX).append(urlEncode(String.valueOf(email_confirmed)));
    buff.append(FIELD_SEPARATOR).append(urlEncode(venueName));
    buff.append(FIELD_SEPARATOR).append(urlEncode(venueAddr));
    buff.append(FIELD_SEPARATOR).append(urlEncode(venueCity));
    buff.append(FIELD_SEPARATOR).append(urlEncode(venueState));
    buff.append(FIELD_SEPARATOR).append(urlEncode(venueZip));
    buff.append(FIELD_SEPARATOR).append(urlEncode(venueCountry));
    buff.append(FIELD_SEPARATOR).append(urlEncode(fname));
    buff.append(FIELD_SEPARATOR).append(urlEncode(lname));
    buff.append(FIELD_SEPARATOR).append(urlEncode(email));
    buff.append(FIELD_SEPARATOR).append(urlEncode(phone));
    ArrayList lines = readUrlLines(buff.toString());
    String response = (String)lines.get(0);
    // Three outcomes. accept returns the second reply line, user_exists is returned as that word,
    // and any other first line returns null.
    if (!"accept".equals(response) && !"user_exists".equals(response)){
      return null;
    } 
    else if ("user_exists".equals(response)){
      return "user_exists";      
    }
    else{
      String msg = (String)lines.get(1);
      return msg;
    }
  }
  
  private static final String FN_CREATE_PHOTOGRAPHER_ACCOUNT_NO_EMAIL = "create_photographer_account_no_email";
  /**
   * Creates an account through the no email variant of the server function.
   * @param venueName
   * @param venueAddr
   * @param venueCity
   * @param venueState
   * @param venueZip
   * @param venueCountry
   * @param fname
   * @param lname
   * @param email
   * @param phone
   * @return
   * @throws IOException
   */
  public static String createPhotographerAccountNoEmail(boolean email_confirmed, String fname, String lname, String email, String venueName,
          String phone, String venueAddr, String venueCity, String venueState, String venueZip, String venueCountry) throws IOException {
      StringBuffer buff = new StringBuffer();
      buff.append(albumReviewApiUrl);
      buff.append(FUNCTION_PARAM_PREFIX).append(FN_CREATE_PHOTOGRAPHER_ACCOUNT_NO_EMAIL);
      buff.append("&");
      // Fields are sent in the same order as in createPhotographerAccount, not in the order of
      // this method's parameters, so callers must match values by name rather than position.
      buff.append(PARAMETERS_PARAM_PREFIX).append(urlEncode(String.valueOf(email_confirmed)));
      buff.append(FIELD_SEPARATOR).append(urlEncode(venueName));
      buff.append(FIELD_SEPARATOR).append(urlEncode(venueAddr));
      buff.append(FIELD_SEPARATOR).append(urlEncode(venueCity));
      buff.append(FIELD_SEPARATOR).append(urlEncode(venueState));
      buff.append(FIELD_SEPARATOR).append(urlEncode(venueZip));
      buff.append(FIELD_SEPARATOR).append(urlEncode(venueCountry));
      buff.append(FIELD_SEPARATOR).append(urlEncode(fname));
      buff.append(FIELD_SEPARATOR).append(urlEncode(lname));
      buff.append(FIELD_SEPARATOR).append(urlEncode(email));
      buff.append(FIELD_SEPARATOR).append(urlEncode(phone));
      ArrayList lines = readUrlLines(buff.toString());
      String response = (String)lines.get(0);
      if (!"accept".equals(response) && !"user_exists".equals(response)){
        return null;
      } 
      else if ("user_exists".equals(response)){
        return "user_exists";      
      }
      else{
        String msg = (String)lines.get(1);
        return msg;
      }
  }
  
  private static final String FN_UPDATE_PHOTOGRAPHER_ACCOUNT = "update_photographer_account";
  /**
   * Sends the same ten account fields in the account-creation order, with the photographer id
   * appended last.
   */
  public static String updatePhotographerAccount(String photoId, String fname, String lname, String email, String venueName, String phone, String venueAddr, String venueCity, String venueState, String venueZip, String venueCountry) throws IOException{
    StringBuffer buff = new StringBuffer();
    buff.append(albumReviewApiUrl);
    buff.append(FUNCTION_PARAM_PREFIX).append(FN_UPDATE_PHOTOGRAPHER_ACCOUNT);
    buff.append("&");
    buff.append(PARAMETERS_PARAM_PREFIX).append(urlEncode(venueName));
    buff.append(FIELD_SEPARATOR).append(urlEncode(venueAddr));
    buff.append(FIELD_SEPARATOR).append(urlEncode(venueCity));
    buff.append(FIELD_SEPARATOR).append(urlEncode(venueState));
    buff.append(FIELD_SEPARATOR).append(urlEncode(venueZip));
    buff.append(FIELD_SEPARATOR).append(urlEncode(venueCountry));
    buff.append(FIELD_SEPARATOR).append(urlEncode(fname));
    buff.append(FIELD_SEPARATOR).append(urlEncode(lname));
    buff.append(FIELD_SEPARATOR).append(urlEncode(email));
    buff.append(FIELD_SEPARATOR).append(urlEncode(phone));
    buff.append(FIELD_SEPARATOR).append(urlEncode(photoId));
    ArrayList lines = readUrlLines(buff.toString());
    String response = (String)lines.get(0);
      
    if (!"accept".equals(response) && !"user_exists".equals(response)){
      return null;
    } 
    else if ("user_exists".equals(response)){
      return "user_exists";      
    }
    else{
      String msg = (String)lines.get(0);
      return msg;
    }       
  }
  
  private static final String FN_GET_REVIEW_ALBUM_VAL = "get_review_album_val";
  /**
   * Reads one column of a review album. The lines accept and a value return that value; any other
   * first line returns null.
   */
  public static String getReviewAlbumVal(String albumId, String columnName) throws IOException{
    StringBuffer buff = new StringBuffer();
    buff.append(albumReviewApiUrl);
    buff.append(FUNCTION_PARAM_PREFIX).append(FN_GET_REVIEW_ALBUM_VAL);
    buff.append("&");
    buff.append(PARAMETERS_PARAM_PREFIX).append(urlEncode(albumId));
    buff.append(FIELD_SEPARATOR).append(urlEncode(columnName));
    ArrayList lines = readUrlLines(buff.toString());
    String response = (String)lines.get(0);
    if (!"accept".equals(response) ){
      return null;
    } 
    String albumVal = (String)lines.get(1);
    return albumVal;       
  }
  
  private static final String FN_GET_REVIEW_ALBUM_SETTINGS_VAL = "get_review_album_settings_val";
  /**
   * Same accept-then-value reply as getReviewAlbumVal, read from the settings function.
   */
  public static String getReviewAlbumSettingsVal(String albumId, String settingName) throws IOException{
    StringBuffer buff = new StringBuffer();
    buff.append(albumReviewApiUrl);
    buff.append(FUNCTION_PARAM_PREFIX).append(FN_GET_REVIEW_ALBUM_SETTINGS_VAL);
    buff.append("&");
    buff.append(PARAMETERS_PARAM_PREFIX).append(urlEncode(albumId));
    buff.append(FIELD_SEPARATOR).append(urlEncode(settingName));
    ArrayList lines = readUrlLines(buff.toString());
    String response = (String)lines.get(0);
    if (!"accept".equals(response) ){
      return null;
    } 
    String albumVal = (String)lines.get(1);
    return albumVal;       
  }    
  
  private static final String FN_GET_USER_NAME = "get_user_name";
  /**
   * An accept reply is followed by the user name on the second line; any other first line gives
   * null.
   */
  public static String getUserName(String userKey) throws IOException{
    StringBuffer buff = new StringBuffer();
    buff.append(albumReviewApiUrl);
    buff.append(FUNCTION_PARAM_PREFIX).append(FN_GET_USER_NAME);
    buff.append("&");
    buff.append(PARAMETERS_PARAM_PREFIX).append(urlEncode(userKey));
    ArrayList lines = readUrlLines(buff.toString());
    String response = (String)lines.get(0);
    if (!"accept".equals(response) ){
      return null;
    } 
    String userName = (String)lines.get(1);
    return userName;
  }  
  
  private final static String FN_GET_STOREFRONT_HOMEPAGE_ADDRESS = "get_storefront_homepage_address";
  private final static String FN_SET_STOREFRONT_HOMEPAGE_ADDRESS = "set_storefront_homepage_address";
  /**
   * Returns the raw reply lines from the storefront script.
   */
  public static ArrayList getStorefrontHomepageAddress(String userKey) throws IOException{
    StringBuffer buff = new StringBuffer();
    buff.append(storefrontApiUrl);
    buff.append(FUNCTION_PARAM_PREFIX).append(FN_GET_STOREFRONT_HOMEPAGE_ADDRESS);
    buff.append("&");
    buff.append(PARAMETERS_PARAM_PREFIX).append(urlEncode(userKey));
    return readUrlLines(buff.toString());
  }
  
  private final static String FN_CREATE_STOREFRONT_HOMEPAGE = "create_storefront_homepage";
  /**
   * Sends the key and the desired address, both encoded, and returns the raw reply lines.
   */
  public static ArrayList createStorefrontHomepage(String userKey, String homepageAddress) throws IOException{
    StringBuffer buff = new StringBuffer();
    buff.append(storefrontApiUrl);
    buff.append(FUNCTION_PARAM_PREFIX).append(FN_CREATE_STOREFRONT_HOMEPAGE);
    buff.append("&");
    buff.append(PARAMETERS_PARAM_PREFIX).append(urlEncode(userKey));
    buff.append(FIELD_SEPARATOR).append(urlEncode(homepageAddress));
    return readUrlLines(buff.toString());
  }

  
  private final static String FN_GET_REGISTERED_COMPONENTS = "get_registered_components";
  /**
   * Returns the raw reply lines for the encoded key.
   */
  public static ArrayList getRegisteredComponents(String userKey) throws IOException{
    StringBuffer buff = new StringBuffer();
    buff.append(storefrontApiUrl);
    buff.append(FUNCTION_PARAM_PREFIX).append(FN_GET_REGISTERED_COMPONENTS);
    buff.append("&");
    buff.append(PARAMETERS_PARAM_PREFIX).append(urlEncode(userKey));
    ArrayList lines = readUrlLines(buff.toString());
    return lines;
  }  
  
  private static final String FN_GET_USER_ID = "get_user_id";
  /**
   * An accept reply is followed by the id on the second line; any other first line gives null.
   */
  public static String getUserId(String userKey) throws IOException{
    StringBuffer buff = new StringBuffer();
    buff.append(albumReviewApiUrl);
    buff.append(FUNCTION_PARAM_PREFIX).append(FN_GET_USER_ID);
    buff.append("&");
    buff.append(PARAMETERS_PARAM_PREFIX).append(urlEncode(userKey));
    ArrayList lines = readUrlLines(buff.toString());
    String response = (String)lines.get(0);
    if (!"accept".equals(response) ){
      return null;
    } 
    String userId = (String)lines.get(1);
    return userId;  
  }  
  
  /**
   * Posts a list of plain names through the same update_album function, all under the fixed group
   * Album. Unlike updateAlbumImages, the reply lines are returned unchanged, because there are no
   * ImageData objects to map. Every element must be a String.
   */
  public static ArrayList updateAlbumNames(String albumId  , ArrayList images) throws IOException {
    if(albumId == null  || images == null){
      return null;
    }
    UrlConnector connector = new UrlConnector();
    connector.setUrl( dslpApiUrl );    
    //posting files
    connector.setMethod( "POST" );
    connector.addNamedParam(FUNCTION_KEY, FN_UPDATE_ALBUM);
    
    
    StringBuffer sb = new StringBuffer();
    // For example, album 5 with names x.jpg and y z.jpg sends 5|*|x.jpg|*|Album|*|y+z.jpg|*|Album.
    String groupName = "Album";
    sb.append(albumId);
    for (Iterator itr = images.iterator(); itr.hasNext(); ) {
      // Write and add to our image set
      String curName = (String)itr.next();
      curName = urlEncode(curName);
      
      sb.append(FIELD_SEPARATOR);
      sb.append(curName);
      sb.append(FIELD_SEPARATOR);
      sb.append(groupName);
    }
    connector.addNamedParam(PARAMETERS_KEY, sb.toString() );
    
    //2. Connect to server
    connector.send();
    
    //3. read the server response
    ArrayList values = new ArrayList();
    InputStream inStream = connector.getInputStream();
    
    InputStreamReader reader   = new InputStreamReader( inStream );
    BufferedReader bufReader    = new BufferedReader( reader );
    
    String line = bufReader.readLine();
    String img = "";
    
    while( line != null ){
      img = line;
      values.add(img); 
      line = bufReader.readLine();
    }
    
    try{
      reader.close();   
      bufReader.close();
    }
    catch(Exception e){
      System.err.println(" THERE WAS AN ERROR TRYING TO CLOSE THE INPUT STREAM AFTER NOTIFYING EXAMPLELAB THAT THE UPLOAD WAS COMPLETE "+ e);
    }
    return values;    
  }
  /**
   * FN_CHECK_IF_COMMENTS_EXIST is declared further down. As a static final String set from a
   * literal, it is a compile-time constant and can be used here. True only when the first reply
   * line is accept.
   */
  public static boolean checkIfCommentsExist(String albumId, String imageName) throws IOException {
    StringBuffer buff = new StringBuffer();
    buff.append(albumReviewApiUrl);
    buff.append(FUNCTION_PARAM_PREFIX).append(FN_CHECK_IF_COMMENTS_EXIST);
    buff.append("&");
    buff.append(PARAMETERS_PARAM_PREFIX).append(urlEncode(albumId));
    buff.append(FIELD_SEPARATOR).append(urlEncode(imageName));
    ArrayList lines = readUrlLines(buff.toString());
    String response = (String)lines.get(0);
    return "accept".equals(response);
  }

  private static final String FN_CHECK_IF_COMMENTS_EXIST = "check_if_comments_exist";  
    private static final String FN_IS_EXISTING_USER = "is_existing_user";  
  
  /**
   * Unlike most checks here, this one expects the word true rather than accept.
   */
  public static boolean isExistingUser(String userKey) throws IOException {
        StringBuffer buff = new StringBuffer();
        buff.append(albumReviewApiUrl);
        buff.append(FUNCTION_PARAM_PREFIX).append(FN_IS_EXISTING_USER);
        buff.append("&");
        buff.append(PARAMETERS_PARAM_PREFIX).append(urlEncode(userKey));
        ArrayList lines = readUrlLines(buff.toString());
        String response = (String)lines.get(0);        
        return TRUE_TEXT.equals(response);        
    }
  
 private static final String FN_UPDATE_PHOTOGRAPHER_DATA = "update_photographer_data";  
  
  /**
   * Returns true only for a first line of success. Any other reply is thrown as an IOException
   * whose message is that line, so the server's text reaches the caller. SUCCESS is declared below
   * but, as a compile-time constant, already has its value here.
   */
  public static boolean updatePhotographerData(String email, String password, String accountName, String accountKey) throws IOException {
    StringBuffer buff = new StringBuffer();
    buff.append(albumReviewApiUrl);
    buff.append(FUNCTION_PARAM_PREFIX).append(FN_UPDATE_PHOTOGRAPHER_DATA);
    buff.append("&");
    buff.append(PARAMETERS_PARAM_PREFIX).append(urlEncode(email));
    buff.append(FIELD_SEPARATOR).append(urlEncode(password));
    buff.append(FIELD_SEPARATOR).append(urlEncode(accountName));
    buff.append(FIELD_SEPARATOR).append(urlEncode(accountKey));    
    ArrayList lines = readUrlLines(buff.toString());
    String response = (String)lines.get(0);
    if(SUCCESS.equals(response)){
      return true;
    }
    else{
      throw new IOException(response);
    }
  }  
  
  /**
   * Reply words for the status checks: SUCCESS is compared by the data and password updates,
   * DECLINE by getEventName.
   */
  public static final String SUCCESS = "success";
  public static final String ERROR = "error";
  public static final String ACCEPT = "accept";
  private static final String DECLINE = "decline";
  
  private static final String FN_SILENTLY_UPDATE_PHOTOGRAPHER_PW = "silently_update_photographer_pw";  
  
  /**
   * Same success-or-throw rule as updatePhotographerData, with the key and password encoded.
   */
  public static boolean silentlyUpdatePhotographerPassword(String userKey, String pw) throws IOException {
    StringBuffer buff = new StringBuffer();
    buff.append(albumReviewApiUrl);
    buff.append(FUNCTION_PARAM_PREFIX).append(FN_SILENTLY_UPDATE_PHOTOGRAPHER_PW);
    buff.append("&");
    buff.append(PARAMETERS_PARAM_PREFIX).append(urlEncode(userKey));
    buff.append(FIELD_SEPARATOR).append(urlEncode(pw));
    ArrayList lines = readUrlLines(buff.toString());
    String response = (String)lines.get(0);
    if(SUCCESS.equals(response)){
      return true;
    }
    else{
      throw new IOException(response);
    }
  }  
  
  private static final String FN_CHANGE_ONLINE_PASSWORD = "change_online_password";  

    
      /**
       * Sends the value passed as unameEncrypted and the old password, both encoded, and prints
       * the raw reply list to standard output. True only for accept.
       */
      public static boolean changeOnlinePassword(String unameEncrypted, String oldPass) throws IOException {
        StringBuffer buff = new StringBuffer();
        buff.append(albumReviewApiUrl);
        buff.append(FUNCTION_PARAM_PREFIX).append(FN_CHANGE_ONLINE_PASSWORD);
        buff.append("&");
        buff.append(PARAMETERS_PARAM_PREFIX).append(urlEncode(unameEncrypted));
        buff.append(FIELD_SEPARATOR).append(urlEncode(oldPass));
        System.out.println("CHANGING PASSWORD");
        ArrayList lines = readUrlLines(buff.toString());
        System.out.println(new StringBuffer("RETURNED FROM CHANGE PW: ").append(lines).toString());
        String response = (String)lines.get(0);
        return "accept".equals(response);
      }
      
      /**
       * Resets the managed account password
       * @param sessionId
       * @throws IOException
       */
      
      public static void resetManagedPassword(String sessionId) throws IOException {
          // Builds the https index script address, adds a fixed query pair, then the given session
          // id as the session parameter. The reply is read and ignored, so only connection or read
          // failures are reported.
          String indexFn = new StringBuffer(httpsBaseUrl).append("index_dslp.php?").toString();
          String url = new StringBuffer(indexFn).append("YOUR_RESET_KEY=YOUR_RESET_VALUE&PHPSESSID=").append(sessionId).toString();
          ArrayList lines = readUrlLines(url);
      }
  
  
  
  
  private static final String FN_UPLOAD_PK = "upload_pk";
  
  /**
   * Unlike the posts above, the function and parameters travel in the query string, while the body
   * carries pkData as text/plain. Returns false without sending when either input is null. Returns
   * true once the reply has been read through, whatever it says.
   */
  public static boolean uploadPk(String userKey, String pkData) throws IOException{
    if(userKey == null || pkData == null){
      return false;
    }
    UrlConnector connector = new UrlConnector();
    StringBuffer buff = new StringBuffer();
    buff.append(storefrontApiUrl);
    buff.append(FUNCTION_PARAM_PREFIX).append(FN_UPLOAD_PK);
    buff.append("&");    
    buff.append(PARAMETERS_PARAM_PREFIX).append(urlEncode(userKey));
    connector.setUrl( buff.toString() );
    connector.setMethod( "POST" );
    connector.setContentType( "text/plain" );
    //the key data goes in the body
    connector.setBody( pkData );
    
    //2. Connect to server
    connector.send();

    
    //3. read the server response
   
    InputStream inputStream = connector.getInputStream();
    
    InputStreamReader inStReader   = new InputStreamReader( inputStream );
    BufferedReader bufferReader = new BufferedReader( inStReader );
    String line = bufferReader.readLine();
    while( line != null ){
      line = bufferReader.readLine();
    }

    try{
      inStReader.close();   
      bufferReader.close();
    }
    catch(IOException e){
      System.err.println("THERE WAS AN ERROR TRYING TO CLOSE THE INPUT STREAMS FROM THE SERVER "+e);
    }
    return true;
  }
  
  private static final String FN_UPLOAD_PPK = "upload_ppk";
  
  /**
   * Same request as uploadPk, with the encoded password added as a second field.
   */
  public static boolean uploadPpk(String userKey, String pw, String pkData) throws IOException{
    if(userKey == null || pw == null || pkData == null){
      return false;
    }
    UrlConnector connector = new UrlConnector();
    StringBuffer buff = new StringBuffer();
    buff.append(storefrontApiUrl);
    buff.append(FUNCTION_PARAM_PREFIX).append(FN_UPLOAD_PPK);
    buff.append("&");    
    buff.append(PARAMETERS_PARAM_PREFIX).append(urlEncode(userKey));
    buff.append(FIELD_SEPARATOR).append(urlEncode(pw));
    connector.setUrl( buff.toString() );
    connector.setMethod( "POST" );
    connector.setContentType( "text/plain" );
    //the key data goes in the body
    connector.setBody( pkData );
    
    //2. Connect to server
    connector.send();

    
    //3. read the server response
   
    InputStream inputStream = connector.getInputStream();
    
    InputStreamReader inStReader   = new InputStreamReader( inputStream );
    BufferedReader bufferReader = new BufferedReader( inStReader );
    String line = bufferReader.readLine();
    while( line != null ){
      line = bufferReader.readLine();
    }

    try{
      inStReader.close();   
      bufferReader.close();
    }
    catch(IOException e){
      System.err.println("THERE WAS AN ERROR TRYING TO CLOSE THE INPUT STREAMS FROM THE SERVER "+e);
    }
    return true;
  }
  
  private static final String FN_DOWNLOAD_PPK = "download_ppk";
  /**
   * Fetches binary data into a buffer sized by the reported content length. The bytes are returned
   * only when exactly that many were read. Null key or password prints a message and returns null.
   */
  public static byte[] downloadPpk(String userKey, String pw) throws IOException{
    if(userKey != null && pw != null){
     StringBuffer buffer = new StringBuffer();
     buffer.append(storefrontApiUrl);
     buffer.append(FUNCTION_PARAM_PREFIX).append(FN_DOWNLOAD_PPK);
     buffer.append("&");
     buffer.append(PARAMETERS_PARAM_PREFIX).append(urlEncode(userKey));
     buffer.append(FIELD_SEPARATOR).append(urlEncode(pw));
     URL url = new URL(buffer.toString());
     InputStream fin = null;
     ByteArrayOutputStream baos = new ByteArrayOutputStream();
     int contentLengthB = -1;
     int bytesWritten = 0;
     int offset = 0;
     int totalBytesWritten = 0;
     byte[] bytes = null;
     int bytesAvailable = 0;
     try {
       URLConnection uConnection = url.openConnection();

       fin = url.openStream();
       contentLengthB = uConnection.getContentLength();
       // A length under 9, which includes -1 for an unknown length, returns null before any byte
       // is read.
       if (contentLengthB < 9) {
         return null;
       }
       bytes = new byte[contentLengthB];
       int n = 0;
       // read may return fewer bytes than asked, so the loop keeps filling from the current offset
       // until the length is reached or the stream ends. For example, 100 bytes arriving as 60 and
       // then 40 take two passes.
       while (bytesWritten < contentLengthB && (n = fin.read(bytes, bytesWritten, contentLengthB - bytesWritten)) != -1){
         bytesWritten += n;
       }
       baos.write(bytes);
     } finally {
       if (fin != null) {
         fin.close();
       }
     }

     //only accepted when all of the announced bytes were read
     if(bytesWritten == contentLengthB ){
       baos.flush();
       baos.close();
       return baos.toByteArray();
     }
     else{
       return null;
     }
   }
   else{
     System.out.println(" the photograhper id or their password is null");
     return null;
   }
         
  }
  
  private static final String FN_GET_FILE_DATA = "get_file_data";
  /**
   * Streams the reply into target in 4096-byte chunks. Returns true only when the number of bytes
   * written equals the reported content length.
   */
  public static boolean getFileData(String userKey, File target) throws IOException{
    StringBuffer buffer = new StringBuffer();
    buffer.append(storefrontApiUrl);
    buffer.append(FUNCTION_PARAM_PREFIX).append(FN_GET_FILE_DATA);
    buffer.append("&");
    buffer.append(PARAMETERS_PARAM_PREFIX).append(urlEncode(userKey));
    // Only the file's name, not its path, is sent to the server.
    buffer.append(FIELD_SEPARATOR).append(urlEncode(target.getName()));
    URL url = new URL(buffer.toString());
    InputStream fin = null;
    OutputStream fstream = null;
    int contentLengthB = -1;
    int bytesWritten = 0;
    try {
      int byteCount = 0;
      URLConnection uConnection = url.openConnection();

      fin = url.openStream();
      fstream = new FileOutputStream(target);
      contentLengthB = uConnection.getContentLength();
      // The target file has already been opened for writing at this point. A reply shorter than 9
      // bytes, or of unknown length, therefore returns false and leaves the file empty.
      if (contentLengthB < 9) {
        return false;
      }
      byte[] bytes = new byte[4096];
      int n = 0;
      while ((n = fin.read(bytes)) != -1){
        fstream.write(bytes, 0, n);
        byteCount += n;
      }
      bytesWritten = byteCount;
    } finally {
      if (fin != null) {
        fin.close();
      }
      if(fstream != null){
        fstream.flush();
        fstream.close();
      }
    }
    boolean valid = true;
    if(bytesWritten != contentLengthB){
      valid = false;
    }
    return valid;
  }
  
  private static final String FN_RENAME_CDATA_FILE = "rename_cdata_file";  
  
  /**
   * Sends the key and filename, both encoded. True only for accept.
   */
  public static boolean renameCdataFile(String userKey, String filename) throws IOException {
    StringBuffer buff = new StringBuffer();
    buff.append(storefrontApiUrl);
    buff.append(FUNCTION_PARAM_PREFIX).append(FN_RENAME_CDATA_FILE);
    buff.append("&");
    buff.append(PARAMETERS_PARAM_PREFIX).append(urlEncode(userKey));
    buff.append(FIELD_SEPARATOR).append(urlEncode(filename));
    ArrayList lines = readUrlLines(buff.toString());
    String response = (String)lines.get(0);
      return "accept".equals(response);
  }
  private static final String FN_GET_PRICE_LISTS = "get_price_lists";  
  
  /**
   * Returns the reply parsed as XML, or null when fetchXmlDocument cannot configure the parser or
   * parse the reply.
   */
  public static Document getPriceLists(String userKey, String filename) throws IOException {
    StringBuffer buff = new StringBuffer();
    buff.append(storefrontApiUrl);
    buff.append(FUNCTION_PARAM_PREFIX).append(FN_GET_PRICE_LISTS);
    buff.append("&");
    buff.append(PARAMETERS_PARAM_PREFIX).append(userKey);
    buff.append(FIELD_SEPARATOR).append(urlEncode(filename));
    return fetchXmlDocument(buff.toString());
  }
  
  private static final String FN_IMPORT_PRICE_LIST = "import_price_list";  
  
  /**
   * The whole price list text is encoded into the query string as the fifth field, so its size
   * adds directly to the request URL length.
   */
  public static boolean importPriceList(String priceListId, String priceListName, String labId, String userKey, String priceListData) throws IOException {
    StringBuffer buff = new StringBuffer();
    buff.append(storefrontApiUrl);
    buff.append(FUNCTION_PARAM_PREFIX).append(FN_IMPORT_PRICE_LIST);
    buff.append("&");
    buff.append(PARAMETERS_PARAM_PREFIX).append(urlEncode(priceListId));
    buff.append(FIELD_SEPARATOR).append(urlEncode(priceListName));    
    buff.append(FIELD_SEPARATOR).append(urlEncode(labId));
    buff.append(FIELD_SEPARATOR).append(urlEncode(userKey));    
    buff.append(FIELD_SEPARATOR).append(urlEncode(priceListData));        
    ArrayList lines = readUrlLines(buff.toString());
    String response = (String)lines.get(0);
      return "accept".equals(response);
  }
    
  
  private static final String FN_SET_PRICE_LIST = "set_price_list";  
  
  /**
   * Sends the key, list name and associated pages, all encoded. True only for accept.
   */
  public static boolean setPriceList(String userKey, String priceListName, String associatedPages) throws IOException {
    StringBuffer buff = new StringBuffer();
    buff.append(storefrontApiUrl);
    buff.append(FUNCTION_PARAM_PREFIX).append(FN_SET_PRICE_LIST);
    buff.append("&");
    buff.append(PARAMETERS_PARAM_PREFIX).append(urlEncode(userKey));
    buff.append(FIELD_SEPARATOR).append(urlEncode(priceListName));
    buff.append(FIELD_SEPARATOR).append(urlEncode(associatedPages));    
    ArrayList lines = readUrlLines(buff.toString());
    String response = (String)lines.get(0);
    return "accept".equals(response);
    }
  
  private static final String FN_CHECK_PK_EXISTS = "check_pk_exists";    
  private static final String FN_CHECK_RESET_KEYS = "check_reset_keys";  
  
  /**
   * Prints the key and the reply to standard output, then returns true for accept.
   */
  public static boolean checkResetKeys(String userKey) throws IOException {
    StringBuffer buff = new StringBuffer();
    buff.append(storefrontApiUrl);
    buff.append(FUNCTION_PARAM_PREFIX).append(FN_CHECK_RESET_KEYS);
    buff.append("&");
    buff.append(PARAMETERS_PARAM_PREFIX).append(urlEncode(userKey));
    ArrayList lines = readUrlLines(buff.toString());
    String response = (String)lines.get(0);
    System.out.println(new StringBuffer("RESPONSE FROM CHECKING IF KEY RESET IS NECESSARY (").append(userKey).append(") :").append(response).toString());
    return "accept".equals(response);
  }  
  
  private static final String FN_CLEAR_TDATA = "clear_tdata";  
  
  /**
   * Sends the key and the raw password, both encoded. True only for accept.
   */
  public static boolean clearTdata(String userKey, String rawPw) throws IOException {
    StringBuffer buff = new StringBuffer();
    buff.append(storefrontApiUrl);
    buff.append(FUNCTION_PARAM_PREFIX).append(FN_CLEAR_TDATA);
    buff.append("&");
    buff.append(PARAMETERS_PARAM_PREFIX).append(urlEncode(userKey));
    buff.append(FIELD_SEPARATOR).append(urlEncode(rawPw));
    ArrayList lines = readUrlLines(buff.toString());
    String response = (String)lines.get(0);
    return "accept".equals(response);
  }
 
  private static final String FN_REMOVE_ORDER_BILLING_INFO = "remove_order_billing_info";  
  
  /**
   * Sends the key, raw password and page id, all encoded. True only for accept.
   */
  public static boolean removeOrderBillingInfo(String userKey, String rawPw, String pageId ) throws IOException {
    StringBuffer buff = new StringBuffer();
    buff.append(storefrontApiUrl);
    buff.append(FUNCTION_PARAM_PREFIX).append(FN_REMOVE_ORDER_BILLING_INFO);
    buff.append("&");
    buff.append(PARAMETERS_PARAM_PREFIX).append(urlEncode(userKey));
    buff.append(FIELD_SEPARATOR).append(urlEncode(rawPw));
    buff.append(FIELD_SEPARATOR).append(urlEncode(pageId) );
    ArrayList lines = readUrlLines(buff.toString());
    String response = (String)lines.get(0);
    return "accept".equals(response);
  }
  
  private static final String FN_GET_CURRENT_PAYMENT_PLAN = "get_current_payment_plan";     
  
  /**
   * Returns the first reply line as it is, with no status check.
   */
  public static String getCurrentPaymentPlan(String userKey) throws IOException {
    StringBuffer buff = new StringBuffer();
    buff.append(storefrontApiUrl);
    buff.append(FUNCTION_PARAM_PREFIX).append(FN_GET_CURRENT_PAYMENT_PLAN);
    buff.append("&");
    buff.append(PARAMETERS_PARAM_PREFIX).append(urlEncode(userKey) );
    ArrayList lines = readUrlLines(buff.toString());
    String response = (String)lines.get(0);
    return response;
  }

  private static final String FN_DOES_PLAN_HAVE_BILLED_CARD = "does_plan_have_billed_card";     

  /**
   * True only when the reply's first line is accept.
   */
  public static boolean doesPlanHaveBilledCard(String uid) throws IOException {
    StringBuffer buff = new StringBuffer();
    buff.append(storefrontApiUrl);
    buff.append(FUNCTION_PARAM_PREFIX).append(FN_DOES_PLAN_HAVE_BILLED_CARD);
    buff.append("&");
    buff.append(PARAMETERS_PARAM_PREFIX).append(urlEncode(uid) );
    ArrayList lines = readUrlLines(buff.toString());
    String response = (String)lines.get(0);
    return "accept".equals(response);
  }  
  
  private static final String FN_IS_DEMO_ALLOWED = "is_demo_allowed";     

  /**
   * Same accept rule, against the demo function.
   */
  public static boolean isDemoAllowed(String uid) throws IOException {
    StringBuffer buff = new StringBuffer();
    buff.append(storefrontApiUrl);
    buff.append(FUNCTION_PARAM_PREFIX).append(FN_IS_DEMO_ALLOWED);
    buff.append("&");
    buff.append(PARAMETERS_PARAM_PREFIX).append(urlEncode(uid) );
    ArrayList lines = readUrlLines(buff.toString());
    String response = (String)lines.get(0);
    return "accept".equals(response);
  }  
  
  
  private static final String FN_CREATE_QUICK_EVENT = "create_quick_event";        

  /**
   * Sends five encoded fields and returns the first reply line unchanged. The full request URL,
   * fields included, is printed to standard output first.
   */
  public static String createQuickEvent(String photographerId, String password, String projectName, String projectId, String labId)  throws IOException {
    StringBuffer buff = new StringBuffer();
    buff.append(dslpApiUrl);
    buff.append(FUNCTION_PARAM_PREFIX).append(FN_CREATE_QUICK_EVENT);
    buff.append("&");
    buff.append(PARAMETERS_PARAM_PREFIX).append(urlEncode(photographerId));
    buff.append(FIELD_SEPARATOR).append(urlEncode(password));
    buff.append(FIELD_SEPARATOR).append(urlEncode(projectName));
    buff.append(FIELD_SEPARATOR).append(urlEncode(projectId));
    buff.append(FIELD_SEPARATOR).append(urlEncode(labId));
    System.out.println(new StringBuffer("create quick event url: ").append(buff).toString());
    ArrayList lines = readUrlLines(buff.toString());
    return (String)lines.get(0);
  }
  
  private static final String FN_GET_EVENT_NAME = "get_event_name";
  
  /**
   * A null id returns null without a request. A reply of decline also maps to null, and any other
   * first line is returned as it is.
   */
  public static String getEventName(String eventId)throws IOException{
    if(eventId == null){
      return null;
    }
    StringBuffer buff = new StringBuffer();
    buff.append(dslpApiUrl);
    buff.append(FUNCTION_PARAM_PREFIX).append(FN_GET_EVENT_NAME);
    buff.append("&");
    buff.append(PARAMETERS_PARAM_PREFIX).append(urlEncode(eventId));
    ArrayList lines = readUrlLines(buff.toString());
    String returnVal = (String)lines.get(0);
    if(DECLINE.equals(returnVal)){
        returnVal = null;
    }
    return returnVal;
  }
  
  private static final String FN_ADD_QUICK_EVENT_PRODUCTS = "add_quick_event_products";      
  
  /**
   * Skips the call when either value is null; otherwise the reply is read and ignored.
   */
  public static void addQuickEventProducts(String eventId, String products)throws IOException{
    if(eventId == null || products == null){
      return;
    }
    StringBuffer buff = new StringBuffer();
    buff.append(dslpApiUrl);
    buff.append(FUNCTION_PARAM_PREFIX).append(FN_ADD_QUICK_EVENT_PRODUCTS);
    buff.append("&");
    buff.append(PARAMETERS_PARAM_PREFIX).append(urlEncode(eventId));
    buff.append(FIELD_SEPARATOR).append(urlEncode(products));
    ArrayList lines = readUrlLines(buff.toString());
  }
  
  private static final String FN_GET_NUMBER_CURRENT_EVENTS = "get_number_current_events";        
  
  /**
   * Returns the count as text. A null id gives "0" without a request, so both cases reach the
   * caller as the same kind of value.
   */
  public static String getNumberCurrentEvents(String userId)throws IOException{
    if(userId == null){
      return "0";
    }
    StringBuffer buff = new StringBuffer();
    buff.append(dslpApiUrl);
    buff.append(FUNCTION_PARAM_PREFIX).append(FN_GET_NUMBER_CURRENT_EVENTS);
    buff.append("&");
    buff.append(PARAMETERS_PARAM_PREFIX).append(urlEncode(userId));
    ArrayList lines = readUrlLines(buff.toString());
    return (String)lines.get(0);
  }  
  
}
