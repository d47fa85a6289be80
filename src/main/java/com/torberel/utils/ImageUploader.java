/*
 * Uploads two renderings of one image, the low-res one and then the thumbnail, to a fixed HTTP
 * endpoint, each as JPEG bytes in a POST body with named form parameters. uploadImage calls
 * postImage once per size and stops early on the image-limit response or on a failure. postImage
 * joins the server's response lines into one string, or returns the limit marker as soon as that
 * line arrives.
 */
package com.torberel.utils;

import com.torberel.utils.net.UrlConnector;

import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class ImageUploader {
    /**
     * The size_type values sent to the server, one for each of the two posts.
     */
    public static String THUMB_SIZE_TYPE = "thumb";
    public static String LOW_RES_SIZE_TYPE = "low_res";
    /**
     * Returned by postImage when a response line is exactly this text; uploadImage compares
     * against it to skip the thumbnail.
     */
    public static String MAX_IMAGES_REACHED_RESPONSE = "MAX_IMAGES_REACHED";
    
    /**
     * Posts the low-res image, then the thumbnail, and returns both responses joined, or null
     * when a post fails. The thumbnail is skipped when the server reports the image limit.
     */
    public static String uploadImage(ImageData imageData, String weddingName, String classification ){
		
		// A null getImage3 makes postImage return IMAGE NULL, which is neither null nor the limit
		// marker, so the thumbnail is still posted.
		String returnString = postImage( imageData, weddingName, classification, imageData.getImage3(), LOW_RES_SIZE_TYPE );
		
		if( MAX_IMAGES_REACHED_RESPONSE.equals(returnString) )
		    return returnString;
		
		// A failed post gives null, and so does the whole upload.
		if( returnString == null )
		    return null;
		String thumbString = postImage( imageData, weddingName, classification, imageData.getThumbnail(), THUMB_SIZE_TYPE );
		// The two responses are joined with no separator: "A" and "B" give "AB".
		return thumbString == null ? null : returnString + thumbString;
    }

    
    
    /**
     * Returns IMAGE NULL for a null image, the limit marker if the server sends it, the joined
     * response lines (empty string when there are none), or null on an IOException.
     */
    private static String postImage(ImageData imageData, String weddingName, String classification, BufferedImage image, String sizeType){
		
		String returnString = null;
		
		//Check image is set
		if ( image == null ){
		    return "IMAGE NULL";
		}
	
			try {
			    UrlConnector conn = new UrlConnector();
			    conn.setUrl("http://www.imagehost.example/upload.php");
			    conn.setMethod("POST");
			    conn.addNamedParam("upload","true");
			    // Spaces become '%' in the three text parameters; a null name here throws
			    // NullPointerException, which the IOException handler does not catch.
			    conn.addNamedParam("wedding",weddingName.replace(' ','%'));
			    conn.addNamedParam("classification", classification.replace(' ','%'));
			    conn.addNamedParam("image_upload_name",imageData.getName3().replace(' ','%'));
			    conn.addNamedParam("photographer_id","242");
			    conn.addNamedParam("image_width", String.valueOf(image.getWidth()));
			    conn.addNamedParam("image_height", String.valueOf(image.getHeight()));
			    conn.addNamedParam("size_type", sizeType);
			    conn.setContentType("application/octet-stream");
			    // The body is the JPEG encoding of the same image whose width and height are sent
			    // above.
			    conn.setBody( ImageUtils.encodeJpegBytes(image) );
			    conn.send();
			    
			    InputStream is = conn.getInputStream();
			    InputStreamReader isr = new InputStreamReader(is);
			    BufferedReader in = new BufferedReader(isr);
			    try {
			    String inputLine = in.readLine();
			    while (inputLine != null) {
					System.err.println(inputLine);
					// Checked before appending, so a limit line is returned alone and any lines
					// read before it are dropped.
					if(inputLine.compareTo("MAX_IMAGES_REACHED") == 0)
					    return inputLine;
					// Lines are joined without newlines: "ok" then "12" gives "ok12".
					returnString   = (returnString == null ? "" : returnString) + inputLine;
					inputLine = in.readLine();
			    }
			    } finally {
			        // Runs on the early limit return as well, so the reader is closed on every
			        // exit from the loop.
			        in.close();
			    }
	            
	            return returnString == null ? "" : returnString;
	            
		} catch (IOException e) {
			// On failure null is returned, not the part read so far.
			e.printStackTrace();
			returnString = null;
		}
		return returnString;
    }
}
