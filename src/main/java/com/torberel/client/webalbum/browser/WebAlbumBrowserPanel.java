/*
 * Shows the lab server's site inside the client, always entering through the login URL with a
 * redir path and extra link params attached. The constructor loads that URL into the editor pane,
 * then builds either a WebKit view on Mac OS or an EmbeddedBrowser as currentView; both report
 * clicks back through navigate. Every load ends in loadResolvedUrl, which adds the session id and
 * asks handleLink whether the page can be shown as-is or must first be reloaded with project, lab,
 * price list or group data added. The awaitingRedirect flag links those steps: a branch sets it
 * just before reloading, and the nested loadResolvedUrl clears it and also sends the amended URL
 * to currentView.
 */
package com.torberel.client.webalbum.browser;

import com.torberel.client.ImageMain;
import com.torberel.client.ImageProject;
import com.torberel.client.group.ImageGroup;
import com.torberel.client.webalbum.AlbumHostingPanel;
import com.torberel.client.webalbum.WebAlbumApi;
import com.torberel.client.webalbum.WebAlbumPreferences;
import com.torberel.utils.PriceList;
import com.torberel.utils.SwingUtils;
import com.torberel.utils.SystemPreferences;
import com.torberel.utils.net.UrlConnector;
import info.clearthought.layout.TableLayout;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Graphics;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.swing.JButton;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * The WebAlbumBrowserPanel is responsible for displaying the main browsing
 * interface to the lab server's site.
 */
public class WebAlbumBrowserPanel extends JPanel implements NavigationListener {

	protected static final boolean DEBUG_ENABLED = false;

	private JButton refreshButton = null;
	private JTextField urlField = null;

	/**
	 * Receives every page that loadResolvedUrl lets through, and is the toolbar's fallback target
	 * when no currentView exists.
	 */
	public JEditorPane editorPane = null;

    private BrowserControl currentView = null;
    /**
     * Raised by handleLink's branches right before they call loadUrl with an amended URL; the next
     * loadResolvedUrl call clears it and pushes that URL to currentView too, so the visible view
     * follows the rewrite.
     */
    public boolean awaitingRedirect = false;

    private AlbumHostingPanel albumHost = null;

    /**
     * Construct a new web browser panel.
     */
    public WebAlbumBrowserPanel(AlbumHostingPanel host,
    		String path,
    		ArrayList linkParams) {

    	this.albumHost = host;

        setLayout(new BorderLayout());

        editorPane = new JEditorPane();
        BrowserHtmlEditorKit kit = new BrowserHtmlEditorKit(this);
        editorPane.setEditorKit(kit);
        editorPane.setEditable(false);

        // Params become "&id=value" pairs, e.g. ["a","1","b","2"] gives "&a=1&b=2"; neither they
        // nor the path are URL-encoded.
        String paramString = this.buildQueryString(linkParams);

        String pathString = "&redir=" + path;
        
        String urlString = WebAlbumApi.getDslpLoginUrl()+pathString + paramString;
        // currentView is still null here, so any redirect this load triggers reaches only the
        // editor pane.
        loadUrl( urlString);
        System.out.println("SENDING TO THIS WEB PAGE::::: "+ WebAlbumApi.getDslpLoginUrl()+pathString + paramString);

        JPanel browserPanel = null;
        // Whichever branch runs stores its view in currentView, which the toolbar and redirects
        // then use.
        if (SystemPreferences.isMacOs) {
        	browserPanel = buildAppletPanel(host, path, linkParams);
        } else {
        	browserPanel = buildHtmlPanel(host, path, linkParams);
        }
        add(browserPanel, BorderLayout.CENTER);
    }

    private JPanel buildAppletPanel(
    	AlbumHostingPanel host,
		final String path,
		final ArrayList linkParams) {

    	final WebKitBrowser webKit =
    		new WebKitBrowser(ImageMain.instance, host);
    	webKit.addListener(WebAlbumBrowserPanel.this);

    	// The WebKit load is deferred to the panel's first paint; pendingLoad makes only that
    	// first paint set the URL, so later repaints do not reload the page.
    	JPanel panel = new JPanel() {
    		boolean pendingLoad = true;
    		@Override
    		public void paintComponent(Graphics g) {
    			super.paintComponent(g);
    			if (pendingLoad) {
    				String paramString = buildQueryString(linkParams);
    		        String pathString = "&redir=" + path;
    		        webKit.requestFocusInWindow();
					try {
						webKit.setURL(new URL(WebAlbumApi.getDslpLoginUrl()+pathString + paramString));
					} catch (MalformedURLException e) {

					}
    				pendingLoad = false;
    			}
    		}
    	};

		webKit.setNewWebViewCreatingPolicy(0);
		int margin = 5;
		// A single cell that fills the panel in both directions holds the browser view.
		double[][] cellSizes = { {TableLayout.FILL},
								{TableLayout.FILL}	};
		panel.setLayout(new TableLayout(cellSizes));

		panel.add(webKit, "0,0");
		currentView = webKit;

		return panel;
    }

    private JPanel buildHtmlPanel(
    	AlbumHostingPanel host,
		String path,
		ArrayList linkParams) {

    	JPanel panel = new JPanel();
    	// This view receives the raw path and params rather than the login URL built in the
    	// constructor.
    	EmbeddedBrowser htmlView = new EmbeddedBrowser(host, path, linkParams);
		htmlView.addListener(WebAlbumBrowserPanel.this);
		int margin = 5;
		double[][] cellSizes = { {TableLayout.FILL},
								{TableLayout.FILL}	};
		panel.setLayout(new TableLayout(cellSizes));

		panel.add(htmlView, "0,0");
		currentView = htmlView;
		return panel;
    }

	/**
	 * Opens a preview first if the query names both a photographer and a wedding, then loads the
	 * URL; the session id is added inside loadResolvedUrl.
	 */
	public void navigate(URL targetUrl) {
		handleWeddingRedirect(targetUrl.getQuery());
		loadResolvedUrl(targetUrl);
	}

    /**
     * The list must alternate id and value; an odd length makes the second next() throw
     * NoSuchElementException, and a null list gives an empty string.
     */
    private String buildQueryString(ArrayList linkParams) {
    	String result = "";

    	if (linkParams != null) {
    		int i = 0;
    		Iterator it = linkParams.iterator();

			String id = null;
			String value = null;
    		while (it.hasNext()) {
    			id = (String) it.next();
    			value = (String) it.next();
    			result += "&"+id+"="+value;
    			i++;
			}
    		return result;
    	}
    	return result;
	}

	// Set up the toolbar
    private void buildToolbar() {

    	JPanel toolbar = new JPanel();
    	toolbar.setBackground(Color.lightGray);
    	urlField = new JTextField(60);
    	// Pressing Enter in the field and clicking Refresh both reload the typed URL, into
    	// currentView when one exists or else into the editor pane.
    	urlField.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                String u = urlField.getText();
                try {
                	if (currentView != null) {
                		currentView.setURL(new URL(u));
                	} else {
                		editorPane.setPage(new URL(u));
                	}
                } catch (IOException ex) {
                    showError(ex.toString());
                }
            }
        });

    	refreshButton = new JButton("Refresh");
    	refreshButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                String u = urlField.getText();
                try {
                	if (currentView != null) {
                		currentView.setURL(new URL(u));
                	} else {
                		editorPane.setPage(new URL(u));
                	}
                } catch (IOException ex) {
                    showError(ex.toString());
                }
            }
        });

    	JLabel l = new JLabel("URL:");

    	toolbar.add(refreshButton);
    	toolbar.add(l);
    	toolbar.add(urlField);

    	add(toolbar, BorderLayout.NORTH);

	}

    public JEditorPane getEditorPane() {
    	return editorPane;
    }

    public BrowserControl getCurrentView() {
    	return this.currentView;
    }

    /**
     * Load a URL into the internal web browser.
     * @param url
     */
    public void loadUrl(String url) {
		// A malformed string shows the error dialog and loads nothing.
		try {
			URL resolvedUrl = new URL(url);
			URL appended = albumHost.appendSessionId(resolvedUrl);
			loadResolvedUrl(appended);
		} catch (MalformedURLException e1) {
			showError(e1.toString());
			e1.printStackTrace();
		}
	}

    /**
     * This is the meat of this class. All the roads lead to here for actual page
     * loading to occur.
     * @param url
     */
    public void loadResolvedUrl(URL url) {
		URL sessionizedUrl = null;
		sessionizedUrl = albumHost.appendSessionId(url);
		// Only a load started after a redirect flag is raised copies the URL into currentView; the
		// flag is cleared first so later loads do not.
		if (awaitingRedirect) {
			awaitingRedirect = false;
			if (currentView != null) {
        		currentView.setURL(sessionizedUrl);
        	}
		}
        try {
        	// handleLink returns false when it has already started a reload with an amended URL,
        	// so the unamended page is not shown.
        	if (handleLink(sessionizedUrl)) {
	        	// Wait cursors cover the host, this panel and the pane while setPage blocks; the
	        	// finally block restores them even if setPage throws.
	        	albumHost.setCursor(new Cursor(Cursor.WAIT_CURSOR));
	        	this.setCursor(new Cursor(Cursor.WAIT_CURSOR));
	        	editorPane.setCursor(new Cursor(Cursor.WAIT_CURSOR));
	        	try {
        editorPane.setPage(sessionizedUrl);
	        	} finally {
	        	albumHost.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
	        	this.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
	        	editorPane.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
	        	}
        	}
        } catch (Exception ex) {
            showError(ex.toString());
            ex.printStackTrace();
        }
	}
	
	/**
	 * Specify a url, and a list of params and they get appended to it
	 * to be passed when going to the DSLP login screen.
	 * Important: Don't use the loadUrl() method if you want the params
	 * to get appended to the url, use this method.
	 * @param url
	 * @param pathParams
	 */
	public void loadUrlWithParams(String url, ArrayList pathParams) {
		// Building the params here puts them beside redir in the login URL's query instead of
		// inside the redir target; e.g. url "albums/view" with ["id","5"] gives login URL +
		// "&redir=albums/view&id=5".
		String paramString = buildQueryString(pathParams);

		String pathString = "&redir=" + url;
		loadUrl(WebAlbumApi.getDslpLoginUrl() + pathString+paramString);
	}

    private boolean handleLink(URL sessionizedUrl) {
    	
    	String query = sessionizedUrl.getQuery();
    	// The link type code is parsed from the query; NO_LINK_TYPE and any code without a case
    	// load the page directly.
    	int paramCode = BrowserHtmlEditorKit.parseId(query);
    	boolean userDefined = false;
    	switch (paramCode) {
    	
    		case WebAlbumPreferences.NO_LINK_TYPE:
    			return true;

    		case WebAlbumPreferences.LINK_TYPE_17:
    		case WebAlbumPreferences.LINK_TYPE_68:
    		{
    			// The presence of dslp_project_id marks the reloaded URL, so it is shown; this
    			// check is what stops the reload from repeating.
    			if (query.indexOf("dslp_project_id") != -1) {
    				// already appended
    				return true;
    			}

    			ImageProject proj = albumHost.getImageMain().getProject();
    			String pid;
    			String name = null;
    			if (proj == null) {
    				// A placeholder id is sent when no project is open.
    				pid = "NO_PROJECT_OPEN";
    			} else {
    				pid = proj.getProjectId();
    			}
    			
    			awaitingRedirect = true;
    			
    			// The project id starts the query with "?" when there is none, otherwise it is
    			// appended with "&".
    			if (query==null || "".equals(query)) {
    				loadUrl(sessionizedUrl.toExternalForm() + "?dslp_project_id="+pid);
    			} else {
    				loadUrl(sessionizedUrl.toExternalForm() + "&dslp_project_id="+pid);
    			}
    			
    			return false;
    		}

    		case WebAlbumPreferences.LINK_TYPE_31:
    		{
    			return appendLabParams(query, sessionizedUrl);
    		}

    		case WebAlbumPreferences.LINK_TYPE_23:
    		{
    			// As with the project id, an existing dslp_lab_id marks the already-reloaded URL.
    			if (query.indexOf("dslp_lab_id") != -1) {
    				// already appended
    				return true;
    			}
    			awaitingRedirect = true;
    			if (query==null || "".equals(query)) {
    				loadUrl(sessionizedUrl.toExternalForm() +  "?dslp_lab_id="+albumHost.getImageMain().getLab().getLabId());
    			} else {
    				loadUrl(sessionizedUrl.toExternalForm() +  "&dslp_lab_id="+albumHost.getImageMain().getLab().getLabId());
    			}
    			return false;
    		}

    		// Link types 18 and 24 share the same group-posting path.
    		case WebAlbumPreferences.LINK_TYPE_18:
    		{
    			return postGroupNames(query, sessionizedUrl);
    		}

    		case WebAlbumPreferences.LINK_TYPE_24:
    		{
    			return postGroupNames(query, sessionizedUrl);
    		}
    	}

    	return true;
    }
    
    /**
     * Adds the current project's name, URL-encoded, as proj_name, using "?" or "&" depending on
     * whether a query exists; a malformed result returns the input URL unchanged.
     */
    private URL appendProjectName(URL targetUrl) {
    	String query = targetUrl.getQuery();
    	try {
    		if (query == null) {
    			return new URL(targetUrl.toExternalForm() + "?proj_name=" +
    				WebAlbumApi.urlEncode(ImageMain.instance.getProject().getProjectName()));
    		} else {
    			return new URL(targetUrl.toExternalForm() + "&proj_name=" +
        				WebAlbumApi.urlEncode(ImageMain.instance.getProject().getProjectName()));
    		}
    	} catch (MalformedURLException e) {
    		System.out.println(" THERE WAS A PROBLEM CREATING LINKS FOR THE INTERNAL BROWSER " + e);
    		e.printStackTrace();
    	}
    	return targetUrl;
	}

	/**
     * Display an error message box for any exception.
     * @param message The text of an exception.
     */
    private void showError(String message) {
        // The exception text is appended to a fixed HTML message that the utility shows on the
        // panel.
        SwingUtils.showMessageLater(
                (Component)this,
                "<html>ERROR: There was a problem connecting to the Acme Imaging server. " +
                "<p>Please wait a couple seconds and try again. If it still does "+
                "<p>not work please close and open the Online Account Manager screen "+
                "<p>to reset it. If this problem persists, please notify Acme Imaging "+
                "<p>of the following error message : "+
                "<p><p>"+message,
                "Error",
                0);
    }
    
    /**
     * Shows the preview for the photographer and wedding ids found in the
     * given query string.
     * @param query
     */
    public void handleWeddingRedirect(String query) {

		HashMap querySegments = WebAlbumApi.parseQueryString(query);

		String photographerId = (String)querySegments.get("photographer_id");
		String albumId = (String)querySegments.get("wedding_id");
		
		// Both ids must be present; if either is missing, no preview is shown.
		if (photographerId != null && albumId != null) {
			albumHost.showPreview(albumId, photographerId);
		}
    }

	public AlbumHostingPanel getAlbumHost() {
		return this.albumHost;
	}

	/**
	 * Needs an open project. Order is the all-images group if it has images, then every group
	 * whose getName2 is not "Ungrouped" (any case), then the composite group if it has images;
	 * each toString is URL-encoded and joined with "|*|", e.g. labels A and B give "A|*|B" in
	 * encoded form.
	 */
	public static String buildGroupNames() {

		ImageProject proj = ImageMain.instance.getProject();

 		Object[] allGroups = proj.getGroupsWithUngrouped();

		List includedGroups = new ArrayList();

		// Add the all images group first.
		if (proj.getAllImagesGroup().getImageNames().size() > 0) {
			includedGroups.add(proj.getAllImagesGroup().toString());
		}

		// Exclude any group named Ungrouped
		for (int i = 0; i < allGroups.length; i++) {
			if ( !"Ungrouped".equalsIgnoreCase(((ImageGroup)allGroups[i]).getName2())  ) {
				includedGroups.add(((ImageGroup)allGroups[i]).toString());
			}
		}

		if (proj.getCompositeGroup().getImageNames().size() > 0) {
			includedGroups.add(proj.getCompositeGroup().toString());
		}


		
		String groupNames = "";
		int counter = 0;
		Iterator grIter = includedGroups.iterator();
		while (grIter.hasNext()) {
			if (counter > 0) groupNames += "|*|";
			groupNames += WebAlbumApi.urlEncode((String)grIter.next());
			counter++;
		}

		return groupNames;
	}

	/**
	 * Build a query string param with all of the local pricelist ids and names.
	 */
	public static String buildPricelistsParam() {
		// Each price list becomes "id|-|encodedName", joined with "|*|" in the map's iteration
		// order, e.g. ids 4 "Std" and 9 "Pro" give "4|-|Std|*|9|-|Pro"; no lists give "".
		Map priceLists = PriceList.getPriceLists(ImageMain.instance.getLab());
		int i = 0;
		String param = "";
		for (Iterator it = priceLists.entrySet().iterator(); it.hasNext();  ) {
			Map.Entry nextMap = (Map.Entry)it.next();
			PriceList nextList = (PriceList)nextMap.getValue();
			if (i > 0) param += "|*|";
			param += nextList.getId() + "|-|"+WebAlbumApi.urlEncode(nextList.getName());
			i++;
		}
		return param;
	}
	
    private boolean postGroupNames(String query, URL sessionizedUrl) {
		 // An existing dslp_project_id marks the reloaded URL, which is shown by returning true;
		 // the reloads below always carry that key, so they pass this check.
		 int index = query.indexOf("dslp_project_id");


		  	if (index == -1) {
			    try {

			    	ImageProject proj = albumHost.getImageMain().getProject();
					String pid = null;
					if (proj == null) {
					 	pid = "NO_PROJECT_OPEN";
					}  else {
						pid = proj.getProjectId();
					}
										
			    	// The crop and watermark preferences travel as "true" or "false".
			    	String tempUrlString = sessionizedUrl.toExternalForm()  +
					"&dslp_project_id=" + pid+"&show_crop_pref="+WebAlbumPreferences.isCropImage()+"&show_watermark_pref="+WebAlbumPreferences.isWatermark();
			    	// Post the group names unless the query has a hidden str.

	           		// Store Groups
			     	if (query.indexOf("hiddenStr") == -1) {
			    		String sessionized = albumHost.appendSessionIdToUrl(tempUrlString);
		    			UrlConnector postConnector = new UrlConnector();
		    			postConnector.setUrl(sessionized+"&store_groups=1");
		    			postConnector.setMethod("POST");
		    			// With no project an empty list is sent, since buildGroupNames requires an
		    			// open project.
		    			postConnector.addNamedParam("groupnames", proj == null ? "" : buildGroupNames());

		    			postConnector.send();

		    			// Read and discard the response.
		    			InputStream is = postConnector.getInputStream();
		    			InputStreamReader isr = new InputStreamReader(is);
		    			BufferedReader br = new BufferedReader(isr);

		    			// The response is read to its end and discarded before the reload; the
		    			// finally block closes the readers even if reading fails.
		    			try {
		    			String line = br.readLine();
		    			while (line != null) {
		    				// do nothing
		    				line = br.readLine();
		    			}
		    			} finally {
		    			isr.close();
		    			br.close();
		    			}
		    			
		    			// Reload the page using the stored groups.
		    			awaitingRedirect = true;
		    			String userGroupStr = sessionized+"&use_stored_groups=1";
		     			loadUrl(userGroupStr);
		    	} else {
		    		awaitingRedirect = true;
					loadUrl(sessionizedUrl.toExternalForm() + "&dslp_project_id="+pid);
		    	}

			    } catch (IOException ioe) {
			    	System.err.println("Error posting group names to page: "+ioe);
			    	showError(ioe.toString());
			    }
				// False is returned even after an I/O error, so the unamended page is not shown.
				return false;
			}
		  	return true;
	}
	
    /**
     * A single reload adds lab id, project id, URL-encoded project name and the local price lists;
     * an existing dslp_lab_id marks the URL as already reloaded.
     */
    private boolean appendLabParams(String query, URL sessionizedUrl) {
		int index;
		index = query.indexOf("dslp_lab_id");
		String labId = null;
		String pid = null;
		String name = null;
		if (index != -1) {
			// we're already appending...
			return true;
		}
		
		ImageProject proj = albumHost.getImageMain().getProject();
		if (proj == null) {
			// With no project, the same placeholder fills both the project id and the project
			// name.
			pid = "NO_PROJECT_OPEN";
			name = "NO_PROJECT_OPEN";
		}  else {
			pid = proj.getProjectId();
			name = proj.getProjectName();
		}
		
		awaitingRedirect = true;
	// send over the lab id
		String finalUrl = sessionizedUrl.toExternalForm() + "&dslp_lab_id="+albumHost.getImageMain().getLab().getLabId() +
		"&dslp_project_id="+pid+
		"&dslp_project_name="+WebAlbumApi.urlEncode(name)+
		"&local_pricelists="+buildPricelistsParam();

		loadUrl(finalUrl);
		return false;
	}
}
