/*
 * Base for API calls: it holds a request buffer that subclasses fill through getRequest, along
 * with separator and key constants and the base addresses. fetchMetadata opens the assembled text
 * as a URL and copies the response into a file with XmlWriter, reporting whether the copy
 * succeeded.
 */
package com.torberel.core;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.nio.charset.IllegalCharsetNameException;
import java.nio.charset.UnsupportedCharsetException;

public class ApiRequest {



    protected final static String fieldSeparator = "|*|";
    protected final static String rowSeparator = "|-|";
    protected final static String paramSeparator = "&";
    protected final static String functionKey = "function=";
    protected final static String parametersKey = "parameters=";

    protected final static String httpBaseUrl = "http://www.acme-imaging.example/";
    protected final static String httpsBaseUrl = "https://www.acme-imaging.example/";
    protected final static String apiPath = "dslp_api.php?";

    private StringBuffer request;

    protected StringBuffer getRequest(){
        return request;
    }

     protected ApiRequest() throws UnsupportedEncodingException {
         initCharset("UTF-8");
     }

     /**
      * Both charset exceptions become UnsupportedEncodingException, so the constructor declares a
      * single checked type; the request buffer is created here, empty.
      */
     private final void initCharset(String encoding) throws UnsupportedEncodingException{
         request = new StringBuffer();
         try{
            Charset.forName(encoding);
         }catch(IllegalCharsetNameException ex){
             throw new UnsupportedEncodingException(encoding);
         }catch(UnsupportedCharsetException ex){
             throw new UnsupportedEncodingException(encoding);
         }
     }

    /**
     * Uses form encoding, so "a b&c" becomes "a+b%26c"; if encoding fails, the input is returned
     * unchanged.
     */
    protected String urlEncode(String str) {
        try {
            str = URLEncoder.encode(str, "UTF-8");
        } catch (UnsupportedEncodingException ex) {
            ex.printStackTrace(System.err);
        }
        return str;
    }

    public boolean fetchMetadata(File xmlFile) {
      boolean isFetchSuccess = false;
      if (getRequest() != null) {
          try {
              System.out.println("Request: " + request);
              // The buffer must hold a complete absolute URL; a malformed one raises
              // MalformedURLException, which is an IOException, so the method returns false.
              InputStream in = new URL(request.toString()).openStream();
              com.torberel.core.metadata.XmlWriter xmlOut = new com.torberel.core.metadata.XmlWriter(xmlFile);
              isFetchSuccess = xmlOut.copyStream(in);
              xmlOut.close();
          }
          catch (IOException ex) {
              ex.printStackTrace(System.err);
          }
      }
      return isFetchSuccess;
  }




}
