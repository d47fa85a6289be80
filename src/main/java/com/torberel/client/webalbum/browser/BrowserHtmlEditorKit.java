/*
 * Turns each HTML page loaded in the album browser pane into a local action. After a page is
 * parsed, read hands its base URL to handleUrl, which takes the numeric id parameter and
 * dispatches to a handler. Each handler reads the page's hidden form inputs through
 * collectHiddenFields and then opens a project, uploads groups or price lists, downloads an order,
 * decrypts billing data or changes a password. Most handlers end by setting the controller's
 * awaitingRedirect flag and loading a follow-up URL. A background thread keeps the server session
 * alive, and a project-change listener reloads the page after id 24.
 */
package com.torberel.client.webalbum.browser;

import com.torberel.client.ImageMain;
import com.torberel.client.ImageProject;
import com.torberel.client.FeatureFlags;
import com.torberel.client.OrderProcessor;
import com.torberel.client.network.RemoteFileClient;
import com.torberel.client.webalbum.AlbumUploader;
import com.torberel.client.webalbum.BillingPreferences;
import com.torberel.client.webalbum.CreditCardDialog;
import com.torberel.client.webalbum.AlbumHostingPanel;
import com.torberel.client.webalbum.OrderInfo;
import com.torberel.client.webalbum.WebAlbumApi;
import com.torberel.client.webalbum.WebAlbumErrors;
import com.torberel.client.webalbum.WebAlbumOrder;
import com.torberel.client.webalbum.WebAlbumPreferences;
import com.torberel.ui.HtmlFormInputView;
import com.torberel.utils.KeyEncryptionUtils;
import com.torberel.utils.Lab;
import com.torberel.utils.PriceList;
import com.torberel.utils.PrintSize;
import com.torberel.utils.ProgressDialog;
import com.torberel.utils.SwingUtils;
import com.torberel.utils.SystemPreferences;
import com.torberel.utils.account.PhotographerRegistrationWizard;
import info.clearthought.layout.TableLayout;

import java.awt.Dimension;
import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import javax.crypto.BadPaddingException;
import javax.swing.BorderFactory;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.Element;
import javax.swing.text.StyleConstants;
import javax.swing.text.View;
import javax.swing.text.ViewFactory;
import javax.swing.text.html.HTML;
import javax.swing.text.html.HTMLDocument;
import javax.swing.text.html.HTMLEditorKit;

/**
 * Serves as both the editor kit for the browser pane and a listener on the current project's group
 * list, so it can reload the page shown after id 24 when groups change.
 */
public class BrowserHtmlEditorKit extends HTMLEditorKit implements ImageProject.ImageGroupListChanged {

	protected static final boolean DEBUG_LOGGING = false;
	private JEditorPane pane = null;
	private WebAlbumBrowserPanel controller = null;
	/**
	 * Replaced by a fresh map on every collectHiddenFields call and filled by the recursive
	 * collectHiddenFieldsInto walk, so it only holds the fields of the most recent scan.
	 */
	private HashMap hiddenFields = null;
	/**
	 * Static, so it is shared by every kit instance; it is passed to each AlbumUploader, and
	 * uploadSelectedImageGroups refuses to start when the album id is already in it.
	 */
	private static ArrayList uploadingAlbumIds = new ArrayList();
	
	/**
	 * Holds the id that handleUrl dispatched most recently, or -1 when none was parsed;
	 * onProjectChanged only reloads when this is 24.
	 */
	private int lastAction = -1;
	
	/**
	 * Set on every handleUrl call, including to null, and read by onProjectChanged to rebuild the
	 * page address.
	 */
	private URL currentUrl = null;
	
	/**
	 * One factory instance is shared by all kits and returned from getViewFactory, so every pane
	 * using this kit builds form controls the same way.
	 */
	private static final ViewFactory viewFactory = new HTMLFactory();
	
	public static class HTMLFactory extends HTMLEditorKit.HTMLFactory //
		implements ViewFactory {
	    /**
	     * Creates a View from an Element by creating a factory if necessary.
	     *
	     * @param elem the element
	     * @return the view
	     */
	    public View create(Element elem) {
	    	// The element name is stored under NameAttribute; for HTML elements it is an HTML.Tag,
	    	// while other values, such as content or comment markers, fall through to the default
	    	// factory.
	    	Object oTag = elem.getAttributes().getAttribute(StyleConstants.NameAttribute);
	    	if ( oTag instanceof HTML.Tag ) {
	    		HTML.Tag tag = (HTML.Tag) oTag;
		    	// Only the three form-control tags get the custom view; every other element keeps
		    	// the standard HTMLEditorKit view.
		    	if ( tag == HTML.Tag.INPUT || tag == HTML.Tag.SELECT || tag == HTML.Tag.TEXTAREA ) {
		    		return new HtmlFormInputView(elem);
		    	}
	    	}
	    	return super.create(elem);
	    }
	}
	
	public BrowserHtmlEditorKit( WebAlbumBrowserPanel controller ){
		this.controller = controller;
		this.pane = this.controller.getEditorPane();
		// Registers this kit as a group-list listener on the project that is open at construction
		// time, which is what triggers onProjectChanged.
		this.controller.getAlbumHost().getImageMain().getProject().addGroupListChangedListener( this );
		
		// Starts one endless keep-alive thread per kit instance.
		startSessionKeepAlive();
	}
	
	public WebAlbumBrowserPanel getController(){
		return controller;
	}
	
	public void read( Reader in, Document doc, int pos ) throws IOException, BadLocationException {

		// Parsing runs first and the id dispatch runs afterwards, so the page's actions fire only
		// once the whole document has been read.
		super.read( in, doc, pos);
		handleUrl(((HTMLDocument)doc).getBase() );
	}
	
	public void handleUrl(URL url){
		currentUrl = url;
		if ( url == null )return;
		
		String query = url.getQuery();
		
		// The session id is only filled in when none is stored yet, so later pages do not
		// overwrite it.
		if ( controller.getAlbumHost().getPhpSessionId() == null ){
			controller.getAlbumHost().setPhpSessionId( query );
		}

		// A query containing open_browser may carry a path parameter; when it does, that album
		// path is opened whatever the id is.
		if ( query != null && query.indexOf( "open_browser" ) != -1 ){
			Map map = WebAlbumApi.parseQueryString( query );
			String path = (String ) map.get( "path" );
			if ( path != null ) WebAlbumApi.openAlbumPath( path );
		}
		

		// An id of -1 (absent, or empty) matches no case below, so such pages only update
		// currentUrl and lastAction.
		int id = BrowserHtmlEditorKit.parseId( query );
		this.lastAction = id;
		
		switch ( id ){
			// Opening the project runs on a worker thread, so the upload starts from the current
			// page's hidden fields while the project may still be loading.
			case 24:
				openProject( url );
				uploadSelectedImageGroups();

				break;
			// The billing info dialog runs first; handleDownloadOrder then reads the same hidden
			// fields and either opens a project, downloads the order, or redirects.
			case 68:
				showBillingInfo();
				handleDownloadOrder(url);
				break;
			// Component registration, saved login and price-list import all read the same page's
			// hidden fields, so their order here does not change what they see.
			case 64:
				registerComponents( query );
				restoreLoginFromForm( query );
				uploadPriceLists( url, query );
				break;
			case 25:
				registerComponents( query );
				break;
			case 75:
				registerComponents( query );
				break;
			case 8:
				
				showBillingInfo();
				break;
			case 94:
				changePassword( query );
				break;
			case 74:
				this.handleKeyStatus( url.toString() );
				break;
			case 92:
				handlePricingPlanKey( url );
				break;
		}
	}
	
	/**
	 * Every 300000 ms (five minutes) the thread loads the welcome page with the stored session id
	 * into an off-screen editor pane; the current time is appended so each request differs.
	 * Failures are printed and the loop keeps going, and nothing stops the thread.
	 */
	private void startSessionKeepAlive(){
		final JEditorPane sessionPane = new JEditorPane();
		(new Thread( new Runnable(){
			public void run(){
				while( true ){
					try {
						String sessionId = controller.getAlbumHost().getPhpSessionId();
						if ( sessionId != null ){
        					String url = WebAlbumApi.getDslpLoginUrl() + "&redir=" + "browser_page_welcome_screen"  + "&PHPSESSID=" + sessionId + "&time=" + System.currentTimeMillis();
        					sessionPane.setPage( url );
						}
					} catch ( Exception e ){
        				System.out.println( " could not retain session variable " + e );				
					}
					try {
						Thread.sleep( 300000 );
					}catch( Exception e ){
        				System.out.println( " could not sleep session thread " );
					}
				}
			}}
		)).start();
	}
	
	/**
	 * Saves the login only when the page carries all three hidden fields uid, pw and
	 * remember_login; remember_login counts as on only for the text true, in any case.
	 */
	private void restoreLoginFromForm( String query ){
		HashMap fields = this.collectHiddenFields();
		String uid = (String ) fields.get( "uid" );
		String pw = (String ) fields.get( "pw" );
		String remember_login = (String ) fields.get( "remember_login" );
		
		if ( pw == null || uid == null || remember_login == null ) return;
		
		WebAlbumPreferences.setRememberLogin( "true".equalsIgnoreCase( remember_login ) );
		WebAlbumPreferences.setUid( uid );
		WebAlbumPreferences.setPw( pw );
		WebAlbumPreferences.save();
	}
	
	
	/**
	 * Hidden form fields are added after the query parameters, so a hidden field with the same
	 * name wins over the query value.
	 */
	private void handleDownloadOrder( URL url ){
		String query = url.getQuery();
		Map queryParams = WebAlbumApi.parseQueryString(query);
		queryParams.putAll( this.collectHiddenFields() );
		
		// A page that names a project to open, and has not already reported a failed load, is
		// handed to openProject instead; the error_loading_project guard stops a failed load from
		// retrying without end.
		if ( queryParams.get( "db_project_id" ) != null && queryParams.get( "error_loading_project" ) == null ){
			openProject( url );
			return;
		}
		
		// Anything other than the exact text true for download ends the method without a redirect.
		if ( queryParams.get( "download" ) == null || ! "true".equals( queryParams.get( "download" ))) return;
		
		ImageMain main = controller.getAlbumHost().getImageMain();
		String dslpProjectId = (String ) queryParams.get( "dslp_project_id" );
		String orderIds = (String ) queryParams.get( "order_ids" );
		String albumId = (String ) queryParams.get( "album_id" );
		// The order is only processed when the page's project id equals the open project's id and
		// both order_ids and album_id are present; otherwise the same URL is reloaded and the
		// controller is told a redirect is expected.
		if ( dslpProjectId == null  || !dslpProjectId.equals( main.getProject().getProjectId() ) || orderIds == null || albumId == null ){
			controller.awaitingRedirect = true;
			controller.loadResolvedUrl( url );
			return;
		}
		


		String orderName = (String ) queryParams.get( "order_name" );
		// Only decoded when present, so a null order name is passed to getOrderByName as null.
		if ( orderName != null ) orderName = URLDecoder.decode( orderName );
		OrderProcessor order = null;
		try {
			order =	main.getProject().getOrderByName( orderName );
		} catch ( Exception e ){
			e.printStackTrace();
		}
		// An existing order with the same name blocks the download: duplicate_order_names=true
		// plus the page's url_params are appended and the page is reloaded so the server can ask
		// for another name.
		if ( order != null ){
			//duplicate order name		
			try {
				String s = "&duplicate_order_names=true&" + (String ) queryParams.get("url_params");
				url = new URL( url.toExternalForm() + s );
			} catch ( MalformedURLException me ){
				System.err.println("PROBLEM CREATING URL TO NOTIFY OF DUPLICATE ORDER NAME " + me );
				me.printStackTrace();
			}
			controller.awaitingRedirect = true;
			controller.loadResolvedUrl( url );
			return;
		}
		
		boolean succeeded = false;
		try {
			// Building WebAlbumOrder does the order download itself; an OrderIncomplete error
			// leaves succeeded false, while warnings still count as success.
			WebAlbumOrder ao = new WebAlbumOrder( main, orderIds, orderName, albumId );
			List albumWarnings = ao.getAlbumWarnings();
			if ( albumWarnings.size() > 0 ){
				StringBuffer msg = new StringBuffer();
				msg.append( "<html>One or more of the images ordered in the album have services which" + "<br>" );
				msg.append( "you will need to apply manually.  These services can be reviewed by" + "<br>" );
				msg.append( "referring to the Order Summary page.  The affected images are:" + "<br><br>" );
				
				for ( Iterator iterator = albumWarnings.iterator(); iterator.hasNext(); ){
					msg.append( iterator.next() );
					msg.append( "<br>" );
				}
				
				// One column filling the width and two rows, the label in the preferred-height top
				// row; the scroll pane is then capped at 125 pixels high so a long list of images
				// scrolls instead of growing the dialog.
				double[][] size = { {TableLayout.FILL}, { TableLayout.PREFERRED, TableLayout.FILL } };
				JPanel panel = new JPanel(new TableLayout(size));
				JLabel label = new JLabel( msg.toString() );
				panel.add( label, "0,0" );
				
				JScrollPane jsp = new JScrollPane( panel );
				jsp.setPreferredSize(new Dimension(jsp.getPreferredSize().width,125));
				jsp.setBorder(BorderFactory.createEmptyBorder());
				
				JOptionPane.showMessageDialog( main,jsp, "Services for Album Images", JOptionPane.WARNING_MESSAGE );
				
			}		
			
			succeeded = true;
		} catch ( WebAlbumErrors.OrderIncomplete once ){
			//display error message for the problem.
			JOptionPane.showMessageDialog( main, once );
			once.printStackTrace();
		}
		
		String phpSessionId = (String ) queryParams.get( "PHPSESSID" );
		
		// The base is everything before ?query in the full address; for base?id=68&download=true
		// it is base, and the result is base?id=71&success=true&PHPSESSID=s, with false when the
		// order failed.
		String query_url = url.toExternalForm();
		int idx = query_url.indexOf( "?" + query );
		String base = query_url.substring(0, idx );
		
		StringBuffer urlBuf = new StringBuffer();
		urlBuf.append( base );
		urlBuf.append( "?id=" ).append( 71 );
		urlBuf.append( "&success=" ).append( succeeded );
		urlBuf.append( "&PHPSESSID=" ).append( phpSessionId );
		try {
			query_url = urlBuf.toString();
			url = new URL( query_url );
		} catch ( MalformedURLException me ){
			System.err.println( " COULD NOT CREATE URL TO SEND TO SUCCESS PAGE " + me );
			String msg = "<html>Your orders were downloaded successfully <p>but we were not able to connect to the server to <p>send you to the success page. Please check your <p>downloaded order to make sure everything looks ok.";
			if ( !succeeded ) msg = "There was an error connecting to the server. You order <p>was not downloaded sucessfully."; 
			JOptionPane.showMessageDialog( pane, msg );
			me.printStackTrace();
		}
		controller.awaitingRedirect = true;
		controller.loadResolvedUrl( url );
	}
	
	/**
	 * The registered_components hidden field is split on &, and StringTokenizer drops empty
	 * pieces, so a&&b gives the two entries a and b; the photographer id is set before the
	 * activation list is applied.
	 */
	private void registerComponents( String query ){
		HashMap queryParams = this.collectHiddenFields();
		String sregisteredComps = (String ) queryParams.get( "registered_components" );
		if ( sregisteredComps == null ) return;
		
		ArrayList registeredComponents = new ArrayList();
		StringTokenizer stnz = new StringTokenizer( sregisteredComps, "&" );
		while( stnz.hasMoreTokens() ){
			registeredComponents.add( stnz.nextToken() );
		}
		
		String photographerId = (String ) queryParams.get( "photog_id" );
		FeatureFlags.setPhotographerId( photographerId );
		FeatureFlags.applyActivationList( registeredComponents );
	}
	
	
	private void openProject( URL url ){
		String query = url.getQuery();
		// A cheap substring check skips parsing when there is no project id or a failed load was
		// already reported.
		if ( query.indexOf( "db_project_id" )== -1 || query.indexOf("error_loading_project") != -1 ) return;
		Map queryParams = WebAlbumApi.parseQueryString( query );
		String dbProjectId = (String ) queryParams.get( "db_project_id" );
		if ( dbProjectId == null ) return;
		
		
		final AlbumHostingPanel panel = this.controller.getAlbumHost();
		
		final String projectId = dbProjectId;
		// The lookup, load, lock and redirect run on a SwingWorker so the event thread is not
		// blocked while projects are searched on the local machine and on remote hosts.
		SwingUtils.SwingWorker worker = new SwingUtils.SwingWorker(){
			public Object doInBackground(){
				
				boolean loadFailed = false;
				
				String currentProjectId = panel.getImageMain().getProject().getProjectId();
				// When the requested project is already open, all loading is skipped and the
				// original URL is reloaded.
				if ( !projectId.equals( currentProjectId ) ){
				ProgressDialog progressDialog = new ProgressDialog( panel.getImageMain(), 5, panel.getBounds(), false );
				progressDialog.setDialogTitle( "Please wait..." );
				progressDialog.setVisible( true);
				ImageProject newProject = null;
				try {
					com.torberel.client.network.PathEntry previousLocation = SystemPreferences.getCurrentLocation();
					
					//exit the komponent server
					RemoteFileClient.clearServer();
					SystemPreferences.setCurrentLocation( SystemPreferences.localComputerLocation );
					newProject = ImageProject.openProjectById( projectId, progressDialog, ImageMain.instance );
					
					// When the project is not found locally, each remote host that accepts a
					// connection is tried in turn, and the loop stops at the first host where it
					// opens; an exception on one host is printed and the next host is tried.
					if ( newProject == null ){
						List remoteHosts = SystemPreferences.getRemoteHosts();
						for ( Iterator iterator = remoteHosts.iterator(); iterator.hasNext(); ){
							com.torberel.client.network.PathEntry host = (com.torberel.client.network.PathEntry) iterator.next();
							if ( RemoteFileClient.connectToHost( host.getName()  ) ){
								SystemPreferences.setCurrentLocation( host );
								try {
									newProject = ImageProject.openProjectById( projectId, progressDialog, ImageMain.instance );
									if ( newProject != null ){
										break;//when we find that one project which is the one we want, exit the loop.
									}
								} catch ( Exception e ){
									System.err.println("Error opening a remote project after order downloaded:"); 
									e.printStackTrace();
								}
							} 
						}
						// When no host has the project, the location and connection from before
						// the search are restored so the app is left where it started.
						if ( newProject == null ){
							//then reconnect to the original project
							SystemPreferences.setCurrentLocation( previousLocation );
							if ( previousLocation.equals( SystemPreferences.localComputerLocation ) ){
								RemoteFileClient.clearServer();
							} else {
								RemoteFileClient.connectToHost( previousLocation.getName() );
							}
						}
					}
				}catch( Exception e){
					// On any exception during the search the dialog is closed and the method
					// returns without loading another page.
					String msg = "<html>There was an error loading your project. Please try <p>to load the project again. If the problem persists <p>please notify TorbeRel of the following error: <p>" + e.toString();
					SwingUtils.showMessageLater( controller, msg, "Error Loading Project", JOptionPane.ERROR_MESSAGE );
					progressDialog.close();
					return null;
				}
				progressDialog.close();
				// A project that was not found leads below to a reload with
				// error_loading_project=maybe, which handleDownloadOrder and openProject see and
				// skip, so the page can show the failure.
				if ( newProject == null ){
		        	loadFailed = true;
				} else {
					// The current project must close before the new one is locked; when closing is
					// refused nothing else happens and no page is loaded.
					boolean closeSuccess = panel.getImageMain().closeProject();
					if ( !closeSuccess ) return null;
					
					// setSkipReload is on only around lockProject and is switched off again
					// afterwards.
					panel.setSkipReload( true );
					String lockMessage = panel.getImageMain().lockProject( newProject );
					panel.setSkipReload( false );
					
					// An empty lock message means no lock could be taken; the user is warned and,
					// when the confirmation returns false, warned again later, but loading
					// continues either way.
					if ( lockMessage != null && lockMessage.equals( "" )){
						String msg = "<html>We were unable to acquire a lock on the project. This is most <p>likely because the operating system does not support the type <p>of file lock we are trying to acquire. <p><p>Before continuing, please make sure all open instances of this <p>project are closed (including on other computers if this computer) <p>is being used as a server), as this can potentially corrupt the <p>project.";
						boolean allow = SwingUtils.showMessage( controller, msg, "Unable to Lock Project", JOptionPane.WARNING_MESSAGE, true);
						if ( !allow ){
							SwingUtils.showMessageLater( controller, msg, "Unable to Lock Project", JOptionPane.WARNING_MESSAGE );
						}
					} else if ( lockMessage != null  ){
						newProject.getImportQueue().stop();
						String msg = "<html>This project file is already in use on the <p>following machine: <center><p><p>" + lockMessage + "</center><p><p>" +
							"In order to open the project, you need to close <p> " +
							"the open instance first.<p>";
						SwingUtils.showMessageLater( controller, msg, "Error Loading Project", JOptionPane.ERROR_MESSAGE );
						return null;
					}
				}
				}
				URL urlToLoad = null;
				try {
					if ( loadFailed ){
						// The marker is appended with &, which assumes the URL already has a
						// query; a failure to build the URL leaves urlToLoad null for
						// loadResolvedUrl.
						urlToLoad = new URL( url.toExternalForm() + "&error_loading_project=maybe" );
					} else {
						urlToLoad = new URL( url.toExternalForm() );
					}
				} catch ( MalformedURLException me ){
					System.err.println( "ERROR CREATING URL TO LOAD OPEN ImAGES PAGE " + me );
				}
				
				controller.awaitingRedirect = true;
				controller.loadResolvedUrl( urlToLoad );
				return null;
			}
		};
		worker.execute();
	}
	/**
	 * Synchronized because it replaces and fills the shared hiddenFields map; with no pane it
	 * returns an empty map, and any error while walking is printed and the fields found so far are
	 * returned.
	 */
	public synchronized HashMap collectHiddenFields(){
		hiddenFields = new HashMap();
		if ( pane == null ) return hiddenFields;
		try {
			HTMLDocument doc = (HTMLDocument )pane.getDocument();
			collectHiddenFieldsInto( doc.getDefaultRootElement(), doc );
		} catch ( Exception e ){
			System.err.println(" COULD NOT INSERT TAG " + e );
		}

		return hiddenFields;
	}
	/**
	 * Depth-first walk over the whole element tree; each input whose type attribute is hidden adds
	 * name to value, and a later input with the same name replaces an earlier one.
	 */
	private void collectHiddenFieldsInto( Element elem, HTMLDocument doc ){
		if ( elem.getName().equals("input")){
			AttributeSet	 attributes = elem.getAttributes();
			Object typeValue = attributes.getAttribute( HTML.Attribute.TYPE );
			if ( "hidden".equals( typeValue ) ){
				
				Object nameValue = attributes.getAttribute( HTML.Attribute.NAME );
				Object valueValue = attributes.getAttribute( HTML.Attribute.VALUE );
				
				hiddenFields.put( nameValue, valueValue  );
			}
		}
		for ( int i = 0; i < elem.getElementCount(); i++ ){
			Element child = elem.getElement(i);
			collectHiddenFieldsInto( child, doc );
		}
	}
	
	public Parser getParser(){
		return super.getParser();
	}
	
	/**
	 * Finds the first id= in the query and takes the text between its = and the next &. For
	 * id=24&PHPSESSID=s the tail from one past the match is d=24&PHPSESSID=s, cut to d=24, giving
	 * 24. An empty value such as id=& gives -1, and a non-numeric value makes parseInt throw
	 * NumberFormatException.
	 */
	public static int parseId( String query ){
		if ( query == null ) return -1;

		int idx = query.indexOf( "id=" );
		// This second search only runs when the first found nothing, and any query containing &id=
		// also contains id=, so it never finds a match.
		if ( idx == -1 ) idx = query.indexOf( "&id=" );
		if ( idx == -1 ) return -1;
		
		String idStr = query.substring( idx+1 );

		int top = idStr.indexOf( "&" );
		if ( top != -1 ) idStr = idStr.substring(0, top);

		idx = idStr.indexOf( "=" );
		String id = idStr.substring( idx+1 );
		if ( "".equals( id )) return -1;
		
		return Integer.parseInt( id );
	}
	
	
	
	/**
	 * Adds the group names from WebAlbumBrowserPanel.buildGroupNames as a hidden groupnames input
	 * in every form of the current page; errors are printed, not thrown.
	 */
	private void insertGroupNames( ){
		if ( this.pane == null ) return;
		
		ImageProject project = this.controller.getAlbumHost().getImageMain().getProject();
		try {
			HTMLDocument doc = (HTMLDocument )pane.getDocument();
			insertGroupNamesInto( doc.getDefaultRootElement(), doc, WebAlbumBrowserPanel.buildGroupNames() );
		} catch ( Exception e ){
			System.err.println(" COULD NOT INSERT TAG " + e );
		}
	}
	/**
	 * Recurses through the tree and, at each form element, inserts the hidden input as the form's
	 * first child, placing the value between the quotes as it is.
	 */
	public void insertGroupNamesInto( Element elem, HTMLDocument doc, String group_names ){
		if ( elem.getName().equals("form")){
			try {
				doc.insertAfterStart( elem, "<input type=\"hidden\" name=\"groupnames\" value=\"" + group_names + "\">" );

			} catch ( Exception e ){
				System.err.println(" COULD NOT INSRET THE GROUP NAMES INTO THE HTML FORM " + e );
			}
		}
		for ( int i = 0; i < elem.getElementCount(); i++ ){
			Element child = elem.getElement(i);
			insertGroupNamesInto( child, doc, group_names );
		}
	}
	
	/**
	 * Same pattern as insertGroupNames, but the value is the price list parameter from
	 * WebAlbumBrowserPanel.buildPricelistsParam.
	 */
	private void insertPriceLists( ){
		if ( this.pane == null ) return;
		
		Lab lab = this.controller.getAlbumHost().getImageMain().getLab();
		try {
			HTMLDocument doc = (HTMLDocument )pane.getDocument();
			insertPriceListsInto( doc.getDefaultRootElement(), doc, WebAlbumBrowserPanel.buildPricelistsParam() );
		} catch ( Exception e ){
			System.err.println(" COULD NOT INSERT TAG " + e );
		}
	}
	
	
	/**
	 * Each form element gets a hidden local_pricelists input as its first child; an insert failure
	 * is printed and the walk continues into the children.
	 */
	private void insertPriceListsInto( Element elem, HTMLDocument doc, String price_lists_param ){
		if ( elem.getName().equals("form")){
			try {
				doc.insertAfterStart( elem, "<input type=\"hidden\" name=\"local_pricelists\" value=\"" + price_lists_param + "\">" );

			} catch ( Exception e ){
				System.err.println(" COULD NOT INSRET THE PRICE LISTS INTO THE HTML FORM " + e );
			}
		}
		for ( int i = 0; i < elem.getElementCount(); i++ ){
			Element child = elem.getElement(i);
			insertPriceListsInto( child, doc, price_lists_param );
		}
	}
	
	private void uploadSelectedImageGroups(){
		
		HashMap queryParams = collectHiddenFields();
		String groupsToUpload= (String ) queryParams.get( "groupstoupload" );
		String croppingSelection = (String ) queryParams.get( "croppingselection" );
		String watermarkingSelection = (String ) queryParams.get( "watermarkingselection" );
		String quality = (String ) queryParams.get( "imagequalityselection" );
		// Any quality other than good, better or best, including a missing field, becomes better.
		if ( !"good".equals(quality) && !"better".equals(quality) && !"best".equals(quality) ){
			quality = "better";
		}
		System.out.println( "============== here: " + "donotsharpen" );
		String sharpening = (String ) queryParams.get( "sharpeningselection" );
		
		String albumId = (String ) queryParams.get( "alb_id" );
		// The in-progress check comes before the field checks, so a second request for an album
		// that is already uploading is refused with a warning even if the page lacks the other
		// fields.
		if ( uploadingAlbumIds.contains( albumId ) ){
			String msg = "<html>There is an upload in progress for this album already. <p>Please cancel that upload first before starting a new one.";
			SwingUtils.showMessageLater( controller, msg, "Upload Already In Progress", JOptionPane.WARNING_MESSAGE );
			return;
		}
		// Cropping and watermarking must be present even for the no_groups_selected case, or
		// nothing is uploaded.
		if ( groupsToUpload == null || croppingSelection == null || watermarkingSelection == null ) return;
		
		ImageProject project = this.controller.getAlbumHost().getImageMain().getProject();
		AlbumUploader uploader = new AlbumUploader( project, groupsToUpload, albumId, FeatureFlags.getPhotographerId(), this.controller.getAlbumHost(), uploadingAlbumIds, quality, sharpening );
		// no_groups_selected starts the upload with the first flag true and cropping and
		// watermarking off.
		if ( "no_groups_selected".equals( groupsToUpload )){
			uploader.startUpload( true, false, false );
		} else {
			boolean cropImages = false;
			boolean addWatermarks = false;
			
			// Only the exact values crop and watermark turn the options on; any other value leaves
			// them off.
			if ( "crop".equals( croppingSelection ) ) {
				cropImages = true;
			}
			
			if ( "watermark".equals( watermarkingSelection ) ){
				addWatermarks = true;
			}
			System.out.println( "+++++ LPHTMLEditorKit.uploadSelectedImageGroups(): " +  queryParams.get( "imagequalityselection" ) + " " + queryParams.get( "sharpeningselection" ) + " " + cropImages + " " + addWatermarks + " " );
			// The first startUpload argument is true whenever the uploader found no groups to
			// upload, the same as for no_groups_selected.
			if ( uploader.getGroups().size() > 0 ){
				uploader.startUpload( false, cropImages, addWatermarks );
			} else {
				uploader.startUpload( true, cropImages, addWatermarks );
			}
		}
		
	}
	
	/**
	 * Runs only when the hidden field dslp_import_pricelists is exactly true; each of the lab's
	 * price lists is sent to the server separately.
	 */
	private void uploadPriceLists( URL url, String query ){
		HashMap queryParams = this.collectHiddenFields();
		String importPriceLists = (String ) queryParams.get( "dslp_import_pricelists" );
		if ( !"true".equals( importPriceLists ) ) return;
		
		Lab lab = ImageMain.instance.getLab();
		
		
		Map priceLists = PriceList.getPriceLists( lab );
		for ( Iterator iterator = priceLists.entrySet().iterator(); iterator.hasNext(); ){
			Map.Entry entry = (Map.Entry ) iterator.next();
			PriceList priceList = (PriceList) entry.getValue();
			
			ArrayList sizes = priceList.getSizes();
			String priceListRep = "";
			int count = 0;
			// Only standard print sizes are encoded. Entries are joined by |*| and each entry is
			// dimensions|-|price|-|visible, so two sizes give A|-|p|-|true|*|B|-|q|-|false.
			for ( Iterator iterator2 = sizes.iterator(); iterator2.hasNext(); ){
				PrintSize printSize = (PrintSize) iterator2.next();
				if ( !printSize.isStandardPrintSize() ) continue;
				
				if ( count > 0 ) priceListRep += "|*|";
				priceListRep += printSize.formatDimensions() + "|-|" + printSize.getFormattedPrice() + "|-|" + printSize.isVisible();
				count++;
			}
			
			// A list with no standard sizes is skipped; an IOException on one list is printed and
			// the other lists are still sent.
			if ( !priceListRep.equals( "" ) ){
				try {
					WebAlbumApi.importPriceList( priceList.getId(), priceList.getName(), lab.getLabId(), FeatureFlags.getPhotographerId(), priceListRep );
				} catch ( IOException ie ){
					ie.printStackTrace();
				}
			}
		}
		// The confirmation is shown after the loop whether or not each import succeeded.
		String msg = 
			"<html>Your price lists from " + ImageMain.appName + " have been uploaded<br>" +
			"online. Please note that online price lists are now separate<br>" +
			"from "  + ImageMain.appName + " price lists, and that any changes to<br>" +
			"one will not affect the other.";
					
		SwingUtils.showMessageLater( controller, msg, "Uploaded Price Lists", JOptionPane.INFORMATION_MESSAGE );
	}
	
	/**
	 * Reads check_key_status from the page; no_key_online opens the key-creation dialog and moves
	 * on only when it is accepted, key_exists_online moves on at once, and any other value does
	 * nothing.
	 */
	private void handleKeyStatus( String url ){
		HashMap queryParams = collectHiddenFields();
		String status = (String ) queryParams.get( "check_key_status" );
		if ( status == null ) return;
		
		BillingPreferences billingPrefs = new BillingPreferences();
		if ( "no_key_online".equals( status )){
			CreditCardDialog dialog = new CreditCardDialog( controller.getAlbumHost().getImageMain(), "create_key", null, null, this );
			if ( dialog.isPasswordAccepted() ){
				controller.awaitingRedirect = true;
				// Appends step_num=4 to the current address and reloads it; url is the page's full
				// address, so it already has a query.
				controller.loadUrl( url + "&step_num=4" );
			}
		} else if ( "key_exists_online".equals( status )){
			controller.awaitingRedirect = true;
			controller.loadUrl( url + "&step_num=4" );
		}
		
	}
	
	/**
	 * Same key check as handleKeyStatus, but any status other than no_key_online goes straight to
	 * the pricing plan page, which is loaded with jsuccess and true as its parameter list.
	 */
	private void handlePricingPlanKey( URL url ){
		HashMap queryParams = collectHiddenFields();
		String status = (String ) queryParams.get( "check_key_status" );
		if ( status == null ) return;
		
		BillingPreferences billingPrefs = new BillingPreferences();
		if ( "no_key_online".equals( status )){
			CreditCardDialog dialog = new CreditCardDialog( controller.getAlbumHost().getImageMain(), "create_key", null, null, this );
			if ( dialog.isPasswordAccepted() ){
				ArrayList parameterList = new ArrayList();
				parameterList.add( "jsuccess" );
				parameterList.add( "true" );
				this.controller.loadUrlWithParams( "browser_page_change_pricing_plan", parameterList );
			}
		} else {
			ArrayList parameterList = new ArrayList();
			parameterList.add( "jsuccess" );
			parameterList.add( "true" );
			this.controller.loadUrlWithParams( "browser_page_change_pricing_plan", parameterList );
		}
		
	}
	
	/*
	 * Build the view password dialog
	 * If the password has already been entered and the file exists:  proceed
	 * If the file doesn't exist then suggest calling the customer
	 */
	private void showBillingInfo(){
		// Both ccfname and ccoid must be present on the page, or nothing happens.
		HashMap queryParams = collectHiddenFields();
		String ciphertextFileName = (String ) queryParams.get( "ccfname" );
		String orderId = (String ) queryParams.get( "ccoid" );
		if ( ciphertextFileName == null || orderId == null ) return;
		
		boolean onlineDownloadSuccess = true;
		
		boolean fileExists = true;
		// The value file_doesnt_exist marks that the server has no cipher file; the local file
		// name then falls back to the order id plus .enc.
		if ( ciphertextFileName != null && !ciphertextFileName.equals( "file_doesnt_exist" ) ){
			fileExists = true;
		} else {
			fileExists = false;
		}
		
		File cdata = SystemPreferences.getCdataStorageDir();
		File cipherTextFile = null;
		if ( fileExists ){
			cipherTextFile = new File( cdata, ciphertextFileName );
		} else {
			ciphertextFileName = orderId + ".enc";
			cipherTextFile = new File( cdata, ciphertextFileName );
		}
		// The resolved file must lie inside the cdata storage folder; a name such as ../x resolves
		// outside it and is rejected before any download or read.
		if ( !isWithinFolder( cdata, cipherTextFile ) ){
			System.err.println( "Billing information file name is not valid: " + ciphertextFileName );
			return;
		}
		
		BillingPreferences billingPrefs = new BillingPreferences();
		// The local billing record tells whether this order was seen before and whether its
		// encrypted file is already on disk.
		OrderInfo order = billingPrefs.findOrder( orderId );
		
		// No server file and no local record means the data was fetched elsewhere, so there is
		// nothing to decrypt here.
		if ( !fileExists && order == null ){
			//tell them we can't process this order
			String msg = "<html><font size=4>The billing information for this order could not be found. <br>This means that the information has already been downloaded <br>to another computer. Please try to access this information <br>from the computer that was originally used to download it. <br>If this is not possible, please contact the customer directly <br>to retrieve their billing information.";
			SwingUtils.showMessageLater( controller.getAlbumHost().getImageMain(), msg, "Billing Information Not Found", JOptionPane.WARNING_MESSAGE );
			return;
		}
		
		//if it isn't already downloaded, then try to download it.
		if ( order == null || !order.hasEncFile() ){
			try {
				onlineDownloadSuccess = WebAlbumApi.getFileData( FeatureFlags.getPhotographerId(), cipherTextFile );
				
				//record the order in the billing preferences
				billingPrefs.addOrder( orderId  );
				billingPrefs.save();
				
				//now invoke method to remove the order info online so we don't try to download it again.
				if ( onlineDownloadSuccess ){
					WebAlbumApi.removeOrderBillingInfo(  FeatureFlags.getPhotographerId(), WebAlbumPreferences.getPw(), orderId );
				} else if ( order == null || !order.hasEncFile() ) {
					// A failed download when the server said the file exists is reported as a
					// connection problem and the method stops.
					if ( fileExists ){
						String msg = "<html><font size=4>This credit card number could not be processed. This is most <br>likely due to a firewall blocking the connection. If so, please <br>shut down your firewall, then restart the program."; 
						msg += "<p><p><b>" + "Firewall Tips:</b> If you have a firewall or anti-virus software such <p>as McAfee, Norton, or Zone Alarm you should try completely <p>turning off your firewall to see if you can stop this message <p>from appearing.<p><p>If you are running Windows XP, you should try disabling the XP  <p>firewall by going to Control Panel -> Network Connections -> <p>Properties -> Advanced, then uncheck the firewall button.";
						SwingUtils.showMessageLater( controller, msg, "Billing Information Not Found", JOptionPane.WARNING_MESSAGE );
						return;
					}
				}
			} catch ( Exception e ){
				e.printStackTrace();
				System.out.println( "Exception downloading CC cypher text file" + e);
			}
		}
		
		//prompt for password
		//attempt to use that password to decrypt the file
		try {
			String filePath = cipherTextFile.getAbsolutePath();
			String password = null;
			CreditCardDialog passwordDialog = null;
			// A password is only asked for when the file is known to be available, either from the
			// download just made or from an earlier one.
			if ( onlineDownloadSuccess ){
				
				new KeyEncryptionUtils();		
				passwordDialog = new CreditCardDialog( controller.getAlbumHost().getImageMain(), "ask_for_password", orderId, null, this );
				if ( !passwordDialog.isPasswordAccepted() ) return;
				
				password = passwordDialog.getPassword();
				
				
				// An empty or missing password repeats the prompt until one is entered or the
				// dialog is not accepted.
				while ( password == null || "".equals( password )){
					JOptionPane.showMessageDialog( controller, "Please enter your password.", "Enter Password", JOptionPane.WARNING_MESSAGE, null );
					passwordDialog = new CreditCardDialog( controller.getAlbumHost().getImageMain(), "ask_for_password", orderId, null, this );
					if ( !passwordDialog.isPasswordAccepted() ) return;
					
					password = passwordDialog.getPassword();
				}
				
				String ccNum = "";
				boolean passwordValid = false;
				// Repeats decryption until it succeeds. BadPaddingException means the password did
				// not fit the file: Cancel (NO_OPTION) ends the method, and otherwise the user is
				// prompted for a new password. Any other exception shows the connection message
				// and ends the method.
				while ( !passwordValid ){
					try {
						ccNum = KeyEncryptionUtils.decryptFile( filePath, password );
						passwordValid = true;
					} catch ( BadPaddingException bpe ){
						String msg = "<html><font size=4>The password that you have entered is not capable of decoding <br>the customer's credit card number. This means that you have <br>either entered an incorrect password or you have recently forgot<br>and reset your password. <br><br>If you believe that you simply typed the wrong password, please <br>try entering it again. However, if you have reset your password <br>recently, you will not be able to decode the credit card number,<br>and you must contact the customer directly to retrieve the credit <br>card number.";
						int opt = JOptionPane.showOptionDialog( controller, msg, "Password Not Valid", JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE, null, new String[]{ "Try Again", "Cancel" }, "Try Again" );
						if ( opt == JOptionPane.NO_OPTION ) return;					
					} catch ( Exception e ){
						String msg = "<html><font size=4>This credit card number could not be processed. This is most <br>likely due to a firewall blocking the connection. If so, please <br>shut down your firewall, then restart the program."; 
						msg += "<p><p><b>" + "Firewall Tips:</b> If you have a firewall or anti-virus software such <p>as McAfee, Norton, or Zone Alarm you should try completely <p>turning off your firewall to see if you can stop this message <p>from appearing.<p><p>If you are running Windows XP, you should try disabling the XP  <p>firewall by going to Control Panel -> Network Connections -> <p>Properties -> Advanced, then uncheck the firewall button.";
						SwingUtils.showMessageLater( controller, msg, "Billing Information Not Found", JOptionPane.WARNING_MESSAGE );
						e.printStackTrace();
						return;
					}
					
					if ( !passwordValid ){
						passwordDialog = new CreditCardDialog( controller.getAlbumHost().getImageMain(), "ask_for_password", orderId, null, this );
						if ( !passwordDialog.isPasswordAccepted() ) return;
						
						password = passwordDialog.getPassword();
					}
					
				}
				
				// The decrypted number is handed to the display dialog; constructing it is all
				// that shows it.
				CreditCardDialog showDialog = new CreditCardDialog( controller.getAlbumHost().getImageMain(), "display_billing_info", orderId, ccNum, this );
			} else if ( fileExists ){
				String msg = "<html><font size=4>This credit card number could not be processed. This is most <br>likely due to a firewall blocking the connection. If so, please <br>shut down your firewall, then restart the program."; 
				msg += "<p><p><b>" + "Firewall Tips:</b> If you have a firewall or anti-virus software such <p>as McAfee, Norton, or Zone Alarm you should try completely <p>turning off your firewall to see if you can stop this message <p>from appearing.<p><p>If you are running Windows XP, you should try disabling the XP  <p>firewall by going to Control Panel -> Network Connections -> <p>Properties -> Advanced, then uncheck the firewall button.";
				SwingUtils.showMessageLater( controller, msg, "Billing Information Not Found", JOptionPane.WARNING_MESSAGE );
				return;
			} else {
				String msg = "<html><font size=4>The billing information for this order could not <br>be found. This means that the information has already <br>been downloaded to another computer. Please try to <br>access this information from the computer that was <br>originally used to download it. If this is not possible, <br>please contact the customer directly to retrieve their <br>credit card number.";
				SwingUtils.showMessageLater( controller.getAlbumHost().getImageMain(), msg, "Billing Information Not Found", JOptionPane.WARNING_MESSAGE );
				return;
			}
			
		} catch ( Exception e ){
			e.printStackTrace();
			System.out.println( "Exception getting password to decrypt, or in decrypting: " + e );
		}
	}
	
	/**
	 * Compares canonical paths, so .. and links are resolved first. A separator is added to the
	 * folder path so that a file in a sibling folder whose name merely starts with the folder's
	 * name does not pass the prefix test; a null folder means the current working folder, and an
	 * I/O error counts as outside.
	 */
	private static boolean isWithinFolder( File folder, File file ){
		try {
			String base = ( folder != null ? folder : new File( "" ) ).getCanonicalPath();
			String path = file.getCanonicalPath();
			return path.startsWith( base.endsWith( File.separator ) ? base : base + File.separator );
		} catch ( IOException ie ){
			return false;
		}
	}
	
	/**
	 * Runs only when the page carries the change_pass_swing hidden field; the wizard is started
	 * with the partial change-password process.
	 */
	private void changePassword( String query ){
		HashMap queryParams = collectHiddenFields();
		String swing_password = (String ) queryParams.get( "change_pass_swing" );
		if ( swing_password == null ) return;
		
		
		PhotographerRegistrationWizard wiz = new PhotographerRegistrationWizard( controller.getAlbumHost().getImageMain(), controller.getAlbumHost().getImageMain().getBounds(), "partial_process_change_password" );
		wiz.getSetupController().start();
		
		// The method goes on only when the wizard reports both not succeeded and cancelled; in
		// every other case it returns here.
		if ( wiz.isSucceeded()  || !wiz.isCancelled() ) return;
		
		String currentPassword = wiz.getCurrentPassword();
		String newPassword = wiz.getNewPassword();
		
		// Both passwords are needed before the key is re-encrypted with the new one.
		if ( currentPassword == null || newPassword == null ) return;
		new KeyEncryptionUtils();
		
		boolean pswrdChangeFailed = false;
		try {
			// A failure shows an error message and returns, so the success message below is only
			// reached after changePassword completes.
			KeyEncryptionUtils.changePassword( currentPassword, newPassword );
		}catch ( Exception e ){
			e.printStackTrace();
			pswrdChangeFailed = true;
			
			String msg = "<html>There was a problem processing your password. <p>Please report the following error to TorbeRel:<p><p>" + e;
			SwingUtils.showMessageLater( controller.getAlbumHost().getImageMain(), msg, "Encryption Error", JOptionPane.ERROR_MESSAGE );
			return;
		}
		
		if ( !pswrdChangeFailed ){
			SwingUtils.showMessageLater( controller, "Password changed successfully!", "Success", JOptionPane.INFORMATION_MESSAGE );
		}
	}

	/**
	 * Reloads the project page so it reflects the change, but only when the last page handled had
	 * id 24.
	 */
	public void onProjectChanged( ImageProject imageGroup ){
		
		//if something is loaded in the web album (non project selected) at the moment, return;
		if ( this.lastAction != 24 ) return;
		
		//need to make sure that we reload the current page which is the one displaying the changes

		String url = currentUrl.toExternalForm();
		// The base is the address up to the first ?, and it is rebuilt with id=24, the old
		// wedding_id and show_menu values, the stored session id, and the current time as rn so
		// each reload address differs.
		String base = url.substring( 0, url.indexOf("?"));
		
		Map params = WebAlbumApi.parseQueryString( currentUrl.getQuery() );
		String redirectUrl = base;
		redirectUrl += "?id=24";
		redirectUrl += "&wedding_id=" + params.get( "wedding_id" );
		redirectUrl += "&show_menu=" + params.get( "show_menu" );
		redirectUrl += "&rn=" + System.currentTimeMillis();
		redirectUrl += "&PHPSESSID=" + controller.getAlbumHost().getPhpSessionId();
		
		try {
			controller.awaitingRedirect = true;
			controller.loadResolvedUrl( new URL( redirectUrl ));
		} catch ( Exception e ){
			e.printStackTrace();
		}
	}
	
	/**
	 * Returns the shared static factory so input, select and textarea elements render with
	 * HtmlFormInputView.
	 */
	public ViewFactory getViewFactory(){
		return viewFactory;
	}
	
}
