package com.torberel.client.webalbum.browser;

import com.torberel.client.ImageMain;
import com.torberel.client.ImageProject;
import com.torberel.client.webalbum.AlbumHostingPanel;
import com.torberel.client.webalbum.WebAlbumApi;
import com.torberel.utils.SwingUtils;

import java.awt.Component;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;

import javax.swing.JOptionPane;
import javax.swing.text.Element;
import javax.swing.text.html.HTMLDocument;

import org.jdesktop.jdic.browser.WebBrowser;
import org.jdesktop.jdic.browser.WebBrowserEvent;
import org.jdesktop.jdic.browser.WebBrowserListener;

/**
 * <p>Title: EmbeddedBrowser</p>
 * <p>Description: JDIC based browser used by the Image application.
 * It implements the BrowserControl interface.
 * </p>
 *
 */

public class EmbeddedBrowser extends WebBrowser implements WebBrowserListener, WebBrowser.WebBrowserBeforeNavigateFiredListener, BrowserControl {


    /**
     * debugMode is never read in this class.
     */
    protected final static boolean debugMode = false;

    private AlbumHostingPanel session = null;
    private boolean loading;
    private ArrayList listeners;

    /**
     * Navigates straight away to a login URL of the form <login url>&redir=<navto>&k1=v1. It goes
     * through navigateToUrl, so the shouldNavigate rules apply to it as to any other page.
     */
    public EmbeddedBrowser(AlbumHostingPanel session, String navto, ArrayList variables) {

        loading = false;
        listeners = new ArrayList();

        // Listeners are registered before the first navigation so that its download events can
        // clear the loading flag that setURL sets.
        addWebBrowserListener(this);
        addWebBrowserBeforeNavigateListener(this);

        this.session = session;
        String parameters = buildQuery(variables);
        String redirUrl = new StringBuffer("&redir=").append(navto).toString();
        String completeUrl = new StringBuffer(String.valueOf(WebAlbumApi.getDslpLoginUrl())).append(redirUrl).append(parameters).toString();
        navigateToUrl(completeUrl);
    }

    public void loadUrl(String url) {
        try {
            URL u = new URL(url);
            setURL(u);
        } catch (MalformedURLException ex) {
            ex.printStackTrace();
        }
    }

    public void setURL(URL url) {
    	setURL(url, null);
    }

    public void loadUrlWithFrame(String url, String frame) {
        try {
            URL u = new URL(url);
            setURL(u,frame);
        } catch (MalformedURLException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Marks the browser as loading until the download completes or fails.
     */
    public void setURL(URL url, String frame) {
      // Set before the load starts so that before-navigate events arriving while it runs are let
      // through instead of being stopped and redirected. Only downloadCompleted and downloadError
      // clear it.
      loading = true;
    	super.setURL(url, frame);
    }

    public void setHtml(String html) {
        super.setContent(html);
    }

    public String getHtml() {
        return super.getContent();
    }

    /**
     * Navigates to the url given if the navigation is allowed
     */
    public void navigateToUrl(String url) {
        try {
            URL u = new URL(url);
            // shouldNavigate may start a different navigation itself and return false, and then
            // this URL is not loaded.
            navigateIfAllowed(u);
        } catch (MalformedURLException ex) {
        	showConnectionError(ex.toString());
            ex.printStackTrace();
        }
    }

    /**
     * Navigates to the url only if shouldNavigate allows it.
     * Any error is shown to the user.
     */
    public void navigateIfAllowed(URL url) {
        // Any exception from shouldNavigate lands here and is shown as a connection error, for
        // example a NumberFormatException from a non-numeric id.
        try {
            if (shouldNavigate(url)) {
                setURL(url);
            }
        } catch (Exception ex) {
        	showConnectionError(ex.toString());
            ex.printStackTrace();
        }
    }

    /**
     * This method translates the incoming arraylist to a query string.
     * The arraylist holds alternating entries: a parameter/field name
     * followed by the value for that parameter/field.
     */
     private String buildQuery(ArrayList variables){
         // Keys and values are appended unencoded. Example: ["a","1","b","2"] gives "&a=1&b=2",
         // and null gives "". An odd-length list makes the second next() throw
         // NoSuchElementException.
         String parameters = "";
         if(variables != null){
            Iterator i = variables.iterator();
            int index = 0;
            while(i.hasNext()){
                String key = (String)i.next();
                String val = (String)i.next();
                parameters = new StringBuffer(parameters).append("&").append(key).
                    append("=").append(val).toString();
                index++;
            }
            return parameters;
          }else{
        	return parameters;
          }
     }

    /**
     * This method constructs the login redirect URL with the
     * variables passed in (the ArrayList) and navigates to it
     */
    public void openRedirect(String navto, ArrayList variables){
         // Builds the URL the same way as the constructor.
         String parameters = buildQuery(variables);
         String redirUrl = new StringBuffer("&redir=").append(navto).toString();
         String completeUrl = new StringBuffer(String.valueOf(WebAlbumApi.getDslpLoginUrl())).append(redirUrl).append(parameters).toString();
         navigateToUrl(completeUrl);
    }



    /**
     * Decides whether a navigation may go ahead. For some pages a new
     * navigation with extra parameters is started instead and false is returned.
     */
    private boolean shouldNavigate(URL url) {

        boolean ok = true;
        String query = url.getQuery();

        // A URL without an id parameter is never loaded.
        String currentRedir = (String) WebAlbumApi.parseQueryString(url.getQuery()).get("id");
        if(currentRedir == null){return false;}
        // A non-numeric id throws NumberFormatException to the caller.
        int navValue = Integer.parseInt(currentRedir);


         // Ids 17 and 68 get the project id, 23 the lab id and 31 the lab parameters. Any other id
         // loads unchanged.
         switch (navValue) {
            case 31: {
                //lab specific sites
               ok = redirectWithLabParams(query, url);
               break;
            }
            case 17: { //add the open project's id

                // The replacement navigation comes back through here. Finding the parameter
                // already present is what stops it being appended a second time.
                if (query.indexOf("dslp_project_id") != -1) {
                    return true; //dont have to make any changes to the navigation.
                }
                ImageProject proj = session.getImageMain().getProject();
                String pid = null;
                // A placeholder is sent when no project is open, so the parameter is always
                // present on re-entry.
                if(proj==null){
                    pid = "NO_PROJECT_OPEN";
                }else{
                    pid = proj.getProjectId();
                }
                // Example: .../page?id=17 becomes .../page?id=17&dslp_project_id=42.
                if (query != null && !("".equals(query)) ) {//append to existing query string
                    navigateToUrl(appendToQuery(url, new StringBuffer("&dslp_project_id=").append(pid).toString()));
                } else {//create a new query string
                    navigateToUrl(appendToQuery(url, new StringBuffer("?dslp_project_id=").append(pid).toString()));
                }

                // Returns false because the replacement navigation is already started, so the
                // original URL must not also load.
                ok = false;
                break;
            }
            case 68: { //add the open project's id

                if (query.indexOf("dslp_project_id") != -1) {
                    return true; //dont have to make any changes to the navigation.
                }
                ImageProject proj = session.getImageMain().getProject();
                String pid = null;
                if(proj==null){
                    pid = "NO_PROJECT_OPEN";
                }else{
                    pid = proj.getProjectId();
                }
                if (query != null && !("".equals(query)) ) {//append to existing query string
                    navigateToUrl(appendToQuery(url, new StringBuffer("&dslp_project_id=").append(pid).toString()));
                } else {//create a new query string
                    navigateToUrl(appendToQuery(url, new StringBuffer("?dslp_project_id=").append(pid).toString()));
                }

                ok = false;
                break;
            }
            case 23: { //add the lab id

                if (query.indexOf("dslp_lab_id") != -1) {
                    return true; //dont have to make any changes to the navigation.
                }
                //check if appending to existing query string
                if (query != null && !("".equals(query))) {//append
                    navigateToUrl(appendToQuery(url, new StringBuffer("&dslp_lab_id=").
                                  append(session.getImageMain().getLab().getLabId()).toString()));
                } else {//create a new query string
                    navigateToUrl(appendToQuery(url, new StringBuffer("?dslp_lab_id=").
                                  append(session.getImageMain().getLab().getLabId()).toString()));
                }

                ok = false;
                break;
            }

            default: {
                ok = true;
                break;
            }
        }

        return ok;
    }

    /**
     * Starts a navigation with the lab, project and pricelist parameters appended.
     * @return true if the url already carries the lab id, false otherwise
     */
    private boolean redirectWithLabParams(String query, URL url){

       boolean ok = true;

       // Only dslp_lab_id is checked. Its presence is taken to mean that all four parameters were
       // added.
       if (query.indexOf("dslp_lab_id") != -1) {
           return true; //dont have to make any changes to the navigation.
       }
       ImageProject proj = session.getImageMain().getProject();
       String pid = null;
       String pname = null;
       if(proj==null){
         pid = "NO_PROJECT_OPEN";
         pname = "NO_PROJECT_OPEN";
       }else{
         pid = proj.getProjectId();
         pname = proj.getProjectName();
       }
       // The query holds at least id here, so & is the separator.
       String query_namespace = "&";

       // Only the project name is URL-encoded. The ids and the pricelists value are appended as
       // returned.
       navigateToUrl(appendToQuery(url, new StringBuffer(query_namespace).
               append("dslp_lab_id=").append(session.getImageMain().
                           getLab().getLabId()).
                           append("&dslp_project_id=").append(pid).
                     append("&dslp_project_name=").append(WebAlbumApi.urlEncode(pname)).
           append("&local_pricelists=").append(WebAlbumBrowserPanel.buildPricelistsParam()).toString()));

        ok = false;

       return ok;
    }

    /**
     * Returns the url's external form with params inserted before any fragment.
     */
    private static String appendToQuery(URL url, String params) {
        String base = url.toExternalForm();
        String ref = url.getRef();
        if (ref == null) {
            return base + params;
        }
        return base.substring(0, base.length() - ref.length() - 1) + params + "#" + ref;
    }

    /**
     * This method forces the project name to be appended to the url
     */
    private URL appendProjectName(URL url) {
        String query = url.getQuery();

        try {
            if (query == null) {
                return new URL(new StringBuffer(url.toExternalForm()).
                               append("?proj_name=").append(WebAlbumApi.
                        urlEncode(ImageMain.instance.getProject().getProjectName())).toString());
            } else {
                return new URL(new StringBuffer(url.toExternalForm()).
                               append("&proj_name=").append(WebAlbumApi.
                        urlEncode(ImageMain.instance.getProject().getProjectName())).toString());
            }
        }
        catch (MalformedURLException e) {
            System.out.println(
                    " THERE WAS A PROBLEM CREATING LINKS FOR THE INTERNAL BROWSER " +
                    e);
            e.printStackTrace();
        }

        return url;
    }

    /**
     * This method displays an error message to the user
     * It expects to have the problem message
     */
    private void showConnectionError(String s){
    	 SwingUtils.showMessageLater((Component) this,
                                  (Object) new StringBuffer(
        		 "<html>ERROR: There was a problem connecting to the Acme Imaging server. " +
        		 "<p>Please wait a couple seconds and try again. If it still does " +
        		 "<p>not work please close and open the Online Account Manager screen " +
        		 "<p>to reset it. If this problem persists, please notify Acme Imaging " +
        		 "<p>of the following error message : " +
        		 "<p><p>").append(s).toString(),
                                  "Error",
                                  JOptionPane.ERROR_MESSAGE);
    }

    public void downloadStarted(WebBrowserEvent e) {
    }

    public void downloadCompleted(WebBrowserEvent e) {
        // downloadCompleted and downloadError are the only places that clear the loading flag. If
        // neither fires, clicked links stop being redirected.
        loading = false;
    }

    public void downloadProgress(WebBrowserEvent e) {
    }

    public void downloadError(WebBrowserEvent e) {
        loading = false;
    }

    public void documentCompleted(WebBrowserEvent e) {
    }

    public void titleChange(WebBrowserEvent e) {
    }

    public void statusTextChange(WebBrowserEvent e) {
    }

    /**
      * This method inserts the group names as a hidden input
      * into every form element of the HTML document.
      */
         public void insertGroupNames(Element en, HTMLDocument doc, String groupNames){
             // Walks the whole element tree from en, so every form, however deeply nested, gets
             // one hidden input at its start. groupNames goes into the attribute as given. A
             // failed insert is logged and the walk goes on.
             if(en.getName().equals("form")){
               try {
                 doc.insertAfterStart(en,
                                      new StringBuffer(
                                              "<input type=\"hidden\" name=\"groupnames\" value=\"").
                                      append(groupNames).append("\">").toString());
               } catch (Exception ex) {
                 System.err.println(
                         " COULD NOT INSRET THE GROUP NAMES INTO THE HTML FORM " +
                         ex);
               }
             }

             for (int i = 0; i < en.getElementCount(); i++) {//iterate the entire doc
                 insertGroupNames(en.getElement(i),doc,groupNames);
             }
         }

    @Override
    public void webBrowserBeforeNavigateFired(URL u) {

    		// A null result leaves the navigation as the browser started it.
    		URL nurl = session.appendSessionId(u);

    		if(nurl != null){
    			// URLs marked formsubmit=true load as submitted, without being stopped or
    			// redirected.
    			if(nurl.toString().indexOf("formsubmit=true") != -1){
    				//form submissions are left alone
    			}else{
    			  //cancel the navigation and start a new action
    			  if (!loading) {
    			    if(nurl!=null){
    			      // The browser's own navigation is stopped and replaced with the session-id
    			      // URL, which then passes through shouldNavigate. Listeners hear of it even
    			      // when shouldNavigate refuses it.
    			      this.stop();
    			      navigateIfAllowed(nurl);
    			      notifyListeners(nurl);
    			    }
    			  }
    			}
    		}
    }

	public void addListener(NavigationListener listener) {
		listeners.add(listener);
	}

	public void removeListener(NavigationListener listener) {
		listeners.remove(listener);
	}

	public boolean hasListener(NavigationListener listener) {
		return listeners.contains(listener);
	}

	public void notifyListeners(URL url) {
		// Only addListener fills the list, so every entry is a NavigationListener. Adding or
		// removing a listener from inside navigate() makes this loop throw
		// ConcurrentModificationException.
		for(NavigationListener nl : (ArrayList<NavigationListener>)listeners) {
			nl.navigate(url);
		}
	}
}
