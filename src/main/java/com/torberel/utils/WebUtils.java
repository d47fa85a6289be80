/*
 * Wraps the client's HTTP calls to server scripts. Most API methods build a GET query on a base
 * URL selected in the static block, of the form function=<name>&parameters=<values joined by |*|>.
 * They pass it to readUrlLines, which returns the response body as a list of lines.
 * downloadFileWithProgress copies a URL's body to a file, optionally driving a ProgressView, and
 * reports whether the byte count matched the declared length. The update URLs read static fields
 * of ImageMain, so they are fixed when this class is initialized.
 */
package com.torberel.utils;

import com.torberel.client.ImageMain;
import com.torberel.core.ui.common.ProgressView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;

public class WebUtils {

    public static final String registerUploadUrl = "http://www.photo-service.example/client/utils/register_upload.php";
    public static final String checkBootUrl = "http://www.photo-service.example/client/utils/check_boot.php";

    public static final String updateLogScript = "update_log.php";
    public static final String defaultUpdatesUrl = "http://www.photo-service.example/client/updates/";
    /**
     * Production studio takes precedence when both ImageMain flags are set; when neither is set,
     * defaultUpdatesUrl is used.
     */
    public static final String updatesBaseUrl = (ImageMain.isProductionStudio ?
    		 "http://www.photo-service.example/client/standalone_td_updates/"
            :(ImageMain.isProjectionTool ?
              "http://www.photo-service.example/client/proj_sales_updates/"
              :defaultUpdatesUrl));
    /**
     * For example, a fullVersion of "V" yields updatesBaseUrl + "V/update_log.php".
     */
    public static final String updateLogUrl = updatesBaseUrl + ImageMain.fullVersion + "/" + updateLogScript;

    /**
     * Built from defaultUpdatesUrl, so these ignore the production studio and projection tool
     * modes.
     */
    public static final String labsUpdatesUrl = defaultUpdatesUrl + "labs/";
    public static final String albumsUpdatesUrl = defaultUpdatesUrl + "albums/";
    public static final String installJarUrl = "http://www.photo-service.example/client/install/client.jar";

    //registration urls
    public static final String registrationUrl =
    "http://www.photo-service.example/registration/index.php";
    public static final String albumDesignRegistrationUrl =
        "http://www.photo-service.example/albumdesignreview/registration/";

    public static final String rdUrl = "http://www.photo-service.example/client/utils/rd.php";

    // selects which set of server urls the static block uses
    private static final int serverIndex = 0;

    /**
     * Empty until the static block fills them; each chosen base ends with '?' so query parameters
     * are appended directly.
     */
    private static String statsApiBase = "";
    private static String labApiBase = "";
    private static String configFileBase = "";

    private static final String FUNCTION_PARAM = "function=";
    private static final String FUNCTION_KEY = "function";

    private static final String PARAMETERS_PARAM = "parameters=";
    private static final String PARAMETERS_KEY = "parameters";

    /**
     * Joins several values inside the single parameters argument; values passed through urlEncode
     * cannot contain it, since '|' becomes %7C.
     */
    public static final String fieldSeparator = "|*|";

    private static final String setUploadStartedFunction = "set_upload_started";
    private static final String setUploadCompletedFunction = "set_upload_completed";
    private static final String setOrderProcessedFunction = "set_order_processed";
    private static final String getLiteLabsFunction = "get_lite_labs";
    private static final String getLabsFunction = "get_labs";
    private static final String getLabContactInfoFunction = "get_lab_contact_info";
    private static final String photographerLoginFunction = "photographer_login";
    private static final String checkUserPasswordRequiredFunction = "check_user_password_required";

    static {
        // serverIndex 0 falls to the default branch; 1 and 2 select other hosts for all three
        // bases.
        switch (serverIndex) {
        case 1:
            statsApiBase = "http://staging.example:3333/dslp_api.php?";
            labApiBase = "http://staging.example:3333/lab_api.php?";
            configFileBase =  "http://staging.example:3333/client/utils/get_config_file.php?";
            break;
        case 2:
            statsApiBase = "http://www.photo-mirror.example/dslp_api.php?";
            labApiBase = "http://www.photo-mirror.example/lab_api.php?";
    		configFileBase =  "http://www.photo-mirror.example/client/utils/get_config_file.php?";
    		break;
        default:
            statsApiBase  = "http://www.photo-service.example/dslp_stats_api.php?";
            labApiBase = "http://www.photo-service.example/lab_api.php?";
            configFileBase =  "http://www.photo-service.example/client/utils/get_config_file.php?";
    	}
    }

    public static String getConfigFileUrl() {
        return configFileBase;
    }

    /**
     * Builds statsApiBase + "function=set_upload_started&parameters=" +
     * email|*|barcode|*|agencyId; only the email is URL-encoded, so an email of "a b@x" is sent as
     * "a+b%40x". Returns the server's response lines.
     */
    public static ArrayList notifyUploadStarted(String passedInEmail,
					      String customerBarcode,
					      String agencyId) throws IOException {
	StringBuffer statsScript = new StringBuffer();
	statsScript.append(statsApiBase);

	statsScript.append(FUNCTION_PARAM);
	statsScript.append(setUploadStartedFunction);
	statsScript.append("&");

	statsScript.append(PARAMETERS_PARAM);

	statsScript.append(urlEncode(passedInEmail));
	statsScript.append(fieldSeparator);
	statsScript.append(customerBarcode);
	statsScript.append(fieldSeparator);
	statsScript.append(agencyId);

	return readUrlLines(statsScript.toString());
    }

    public static void notifyOrderProcessed(String customerBarcode,
					    String userEmail,
					    String albumName,
					    String pdfPath,
					    String albumCost,
					    Map productTypeCounts) throws IOException {

	// Flattens the counts to comma-separated key=value pairs in the map's iteration order, e.g.
	// {print=5, poster=2} may give "print=5,poster=2"; a null map gives an empty string.
	StringBuffer ptl = new StringBuffer();
	if (productTypeCounts != null) {
	    Iterator iter = productTypeCounts.entrySet().iterator();
	    while (iter.hasNext()) {
		Map.Entry entry = (Map.Entry) iter.next();
		ptl.append(new StringBuffer().append(entry.getKey()).append("=").append(entry.getValue()).toString());
		if (iter.hasNext()) {
		    ptl.append(",");
		}
		
	    }
	}

        StringBuffer labScript = new StringBuffer();
        labScript.append(labApiBase);

        labScript.append(FUNCTION_PARAM);
        labScript.append(setOrderProcessedFunction);
        labScript.append("&");

        labScript.append(PARAMETERS_PARAM);
        labScript.append(WebUtils.urlEncode(customerBarcode));
        labScript.append(WebUtils.fieldSeparator);
        labScript.append(WebUtils.urlEncode(userEmail));

        labScript.append(WebUtils.fieldSeparator);
        labScript.append(urlEncode(albumName));

        labScript.append(WebUtils.fieldSeparator);
        labScript.append(urlEncode(pdfPath));

        labScript.append(WebUtils.fieldSeparator);
        labScript.append(albumCost);

        labScript.append(WebUtils.fieldSeparator);
        // Encoding the whole list turns its '=' and ',' into %3D and %2C so they stay inside one
        // parameter.
        labScript.append(urlEncode(ptl.toString()));

        // The response is discarded; only an IOException from the request reaches the caller.
        readUrlLines(labScript.toString());
    }

    /**
     * Sends only the barcode, unencoded, as the parameters value.
     */
    public static void notifyUploadCompleted(String customerBarcode) throws IOException {
	StringBuffer statsScript = new StringBuffer();
        statsScript.append(statsApiBase);

        statsScript.append(FUNCTION_PARAM);
        statsScript.append(setUploadCompletedFunction);
        statsScript.append("&");

        statsScript.append(PARAMETERS_PARAM);
        statsScript.append(customerBarcode);

        readUrlLines(statsScript.toString());
    }

    // read lines of output from a URL and return them as a list of strings
    public static ArrayList readUrlLines(String urlToCall) throws IOException, MalformedURLException {
	// Throws MalformedURLException if the string is not a valid URL; the body is decoded with the
	// platform default charset and line terminators are dropped, so an empty body returns an empty
	// list.
	URL statsUrl = new URL(urlToCall);
        ArrayList outputLines = new ArrayList();

        InputStream is = statsUrl.openStream();
        InputStreamReader isr = new InputStreamReader(is);
        BufferedReader br = new BufferedReader(isr);
        
        try {
        String lineStr = br.readLine();
        while (lineStr != null) {
	    outputLines.add(lineStr);
	    lineStr = br.readLine();
        }
        } finally {

        //close the input stream
        try {
	    // Close failures are only printed, so the lines already read are still returned; an
	    // exception from reading still propagates after this block.
	    is.close();
	    isr.close();
	    br.close();
        } catch (Exception e) {
	    System.err.println(" THERE WAS AN ERROR TRYING TO CLOSE THE INPUT STREAM AFTER NOTIFYING ACME LAB THAT THE UPLOAD WAS COMPLETE "+e);
        } //try-catch
        }

        return outputLines;
    }

   /**
    * URLEncoder.encode(String) uses the platform default encoding and turns spaces into '+'.
    */
   public static String urlEncode(String input) {
        return URLEncoder.encode(input);
    }

    /**
     * No parameters argument: the URL ends right after the function name.
     */
    public static ArrayList getLiteLabs() throws IOException {
        StringBuffer labScript = new StringBuffer();
        labScript.append(labApiBase);

        labScript.append(FUNCTION_PARAM);
        labScript.append(getLiteLabsFunction);

        return readUrlLines(labScript.toString());
    }

    public static ArrayList getLabs() throws IOException {
        StringBuffer labScript = new StringBuffer();
        labScript.append(labApiBase);

        labScript.append(FUNCTION_PARAM);
        labScript.append(getLabsFunction);

        return readUrlLines(labScript.toString());
    }

    /**
     * The lab name is encoded, so spaces or '&' in it cannot break the query.
     */
    public static ArrayList getLabContactInfo(String labName) throws IOException {

        StringBuffer labScript = new StringBuffer();
        labScript.append(labApiBase);

        labScript.append(FUNCTION_PARAM);
        labScript.append(getLabContactInfoFunction);

        labScript.append("&");

        labScript.append(PARAMETERS_PARAM);
        labScript.append(WebUtils.urlEncode(labName));

        return readUrlLines(labScript.toString());

    }

    public static ArrayList checkUserPasswordRequired(String email) throws IOException {

        StringBuffer labScript = new StringBuffer();
        labScript.append(labApiBase);

        labScript.append(FUNCTION_PARAM);
        labScript.append(checkUserPasswordRequiredFunction);

        labScript.append("&");

        labScript.append(PARAMETERS_PARAM);
        labScript.append(WebUtils.urlEncode(email));

        return readUrlLines(labScript.toString());
    }

    /**
     * serverScript must be a full URL without a query string, since '?' is appended here; e.g.
     * user "a b" and password "p&q" give ...?uid=a+b&ps=p%26q.
     */
    public static ArrayList fetchWithCredentials(String serverScript,
						 String userName,
						 String password) throws IOException {

	StringBuffer qsb = new StringBuffer();
	qsb.append(serverScript); //api
	qsb.append("?");

	qsb.append("uid=");
	qsb.append(WebUtils.urlEncode(userName));

	qsb.append("&");

	qsb.append("ps=");
	qsb.append(WebUtils.urlEncode(password));

	return readUrlLines(qsb.toString());
    }

    // checks to see whether this photographer has the right password
    public static ArrayList photographerLogin(String email, String pass) throws IOException {

        StringBuffer labScript = new StringBuffer();
        labScript.append(labApiBase);

        labScript.append(FUNCTION_PARAM);
        labScript.append(photographerLoginFunction);

        labScript.append("&");

        labScript.append(PARAMETERS_PARAM);
        // Email and password are encoded separately and joined by fieldSeparator.
        labScript.append(WebUtils.urlEncode(email));
        labScript.append(WebUtils.fieldSeparator);
        labScript.append(WebUtils.urlEncode(pass));

        return readUrlLines(labScript.toString());
    }

    public static boolean downloadFile(URL url, File fileToSave) throws Exception {

	// Same download with no progress reporting.
	return downloadFileWithProgress(url, fileToSave, null);
    }

    public static boolean downloadFileWithProgress(URL url,
						   File fileToSave,
						   ProgressView progressView) throws Exception {

	System.out.println(">>> WebUtils.downloadFile(): "+url.getPath()+" "+fileToSave);
	InputStream fullVersionIn = null;
        OutputStream fullVersionOut = null;
	
	int totalSize = 0;
	int fileSize;
    
	try {
	    // urlConn is used only for the declared length, which is -1 when the server sends none;
	    // the bytes come from url.openStream(), which opens its own connection.
	    URLConnection urlConn = url.openConnection();
	    fullVersionIn = url.openStream();
	    fullVersionOut = new FileOutputStream(fileToSave);

	    // figure out what the total size is going to be
	    fileSize = urlConn.getContentLength();
	    int updateCnt = 0;

	    boolean displayFileSize = true;

	    String displayMsg = "Downloading: ";
	    String displayMsgTotal = null;
	    if (progressView != null) {

		progressView.startProgress(fileSize);
		
		// Totals over 1 MiB show two decimals, e.g. 3,145,728 bytes gives " of 3.00MB"; smaller
		// ones show whole kilobytes, e.g. 512,000 gives " of 500K".
		if (fileSize > (1024 * 1024)) {

		    float fsMB = ((float)fileSize)/((float)(1024 * 1024));
		    DecimalFormat nf = new DecimalFormat("######.00");
		    displayMsgTotal = " of "+nf.format(fsMB)+"MB";

		} else {
		    displayMsgTotal = " of "+(fileSize/1024)+"K";
		}
	    }

	    byte[] buf = new byte[4096];

	    int len;

	    while ((len = fullVersionIn.read(buf)) != -1) {
		
		fullVersionOut.write(buf, 0, len);
		// totalSize counts bytes written so far and is what stepProgress and the final comparison
		// use.
		totalSize += len;

		if ((updateCnt % 5) == 0) {

		    if (progressView != null) {

			progressView.stepProgress(totalSize);

			if (displayFileSize) {

			    // Same formatting for the running count, e.g. 204,800 bytes into a 3 MiB file
			    // shows "Downloading: 200K of 3.00MB".
			    if (totalSize < (1024 * 1024)) {
				progressView.setProgressText(displayMsg+(totalSize/1024)+"K"+displayMsgTotal);
			    } else {
				float fsMB = ((float)totalSize)/((float)(1024 * 1024));
				DecimalFormat nf = new DecimalFormat("######.00");
				String displayFSMB = nf.format(fsMB);
				progressView.setProgressText(displayMsg+displayFSMB+"MB"+displayMsgTotal);
			    }
			}
		    }
		}
	    }

	} finally {

	    // Both streams are closed on every exit, which leaves a partial file in place if the copy
	    // failed.
	    if (fullVersionIn != null) {
		fullVersionIn.close();
	    }
	    if (fullVersionOut != null) {
		fullVersionOut.close();
	    }
	}

	// True only when the bytes copied equal the declared length, so an unknown length of -1 always
	// gives false.
	return (totalSize == fileSize);
    }

}
