/*
 * Keeps the downloaded market order list and the user's set of marked orders, and drives the order
 * dialog over them. startUpdateThread and refreshOrderList both download "market-order-list.xml"
 * with the photographer id and password, then parse it into a fresh MarketOrderList. Only when
 * download and parse both succeed is the new list swapped in and the marks cleared. The background
 * pass also queues orders flagged as unknown service for import when the skip-warnings preference
 * is set; importMarkedOrders queues the user's marks the same way. Each import runs an
 * AutoImportHandler on its own thread. The orderList, markedOrders and dialog fields are written
 * by worker threads and read from the dialog.
 */
package com.torberel.core.manage.order;

import com.torberel.client.ImageMain;
import com.torberel.client.FeatureFlags;
import com.torberel.client.webalbum.WebAlbumErrors;
import com.torberel.client.webalbum.WebAlbumOrder;
import com.torberel.client.webalbum.WebAlbumPreferences;
import com.torberel.core.ApiRequest;
import com.torberel.core.DesignException;
import com.torberel.core.ProjectCatalog;
import com.torberel.core.metadata.CatalogArchive;
import com.torberel.core.ui.common.InfoDialog;
import com.torberel.core.ui.common.ProgressView;
import com.torberel.core.ui.common.WarningDialog;
import com.torberel.studio.system.Project2;
import com.torberel.utils.Lab;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class OrderManageTool2
{
	
//---------------------------------------------------------------------------------------------------
// Declarations
//---------------------------------------------------------------------------------------------------

//---  Window properties  ------------------------------------------------------------------------
static int sidebarWidth		= 200;
static int sidebarHeight		= 500;
static int previewWidth		= 200;
static int previewHeight		= 500;
static int dialogWidth			= 600;
static int dialogHeight		= 500;
static int windowWidth			= 600;
static int windowHeight		= 500;

/**
 * Replaced as a whole by a successful refresh rather than edited in place, so holders of the old
 * reference keep the old orders.
 */
MarketOrderList	orderList;
/**
 * Keyed by MarketOrder.getIdString(). It is cleared whenever a new list is loaded, because the
 * marks point at orders of the previous list.
 */
MarkedOrderList	markedOrders;
ProjectCatalog		catalog;
CatalogArchive		metadata;
Lab 				project;

/**
 * Created lazily by showDialog. resetDialog sets it back to null so that the next showDialog
 * builds a new window.
 */
OrderManageTool		dialog;
//-----------------------------------------------------------------------------------------------
OrderPreferences		preferences;
//-----------------------------------------------------------------------------------------------
AutoImportHandler	importHandler;
UpdateListHandler		updateHandler;
Thread			updateThread;
Thread			importThread;

/**
 * The loop body ends by setting running to false, so each run makes one fetch pass. stop only
 * prevents a pass that has not yet begun.
 */
class UpdateListHandler implements Runnable
{ boolean running = true;

public void run() { while (running)
 {	try {
		File file = new File("market-order-list.xml");

		// An existing copy is deleted before fetching. If it exists and cannot be deleted, the
		// whole pass is skipped and nothing changes.
		if (!file.exists() || file.delete()) {

				// Built before the fetch so that the current list stays in place until the new
				// file has parsed.
				MarketOrderList orders = new MarketOrderList(catalog, project);

			  MarketOrderListRequest request = new MarketOrderListRequest(FeatureFlags.getPhotographerId(), WebAlbumPreferences.getPw());
				// Both calls must succeed before the swap. On any failure the previous orderList
				// and marks remain untouched.
				if (request.fetchMetadata(file) && orders.loadFile(file)) {
						markedOrders.clear();
						orderList = orders;
						showOrderList(); }
		
				// This check runs even when the fetch failed, in which case it scans the previous
				// orderList.
				if (shouldSkipWarnings()) {
						MarkedOrderList markedList = new MarkedOrderList();
				    Iterator orderIter = orderList.getOrders().iterator();
						while (orderIter.hasNext()) {
							  MarketOrder order = (MarketOrder)orderIter.next();
								// Orders are keyed by id string, so an id that appears twice
								// leaves only the later order.
								if (order.isUnknownService()) { markedList.put(order.getIdString(), order); }}
			    
			      // No thread is started when no order matched.
			      if (markedList.size() > 0) {
		          // Overwrites the handler and thread fields. A thread started earlier keeps
		          // running but is no longer referenced here.
		          importHandler = new AutoImportHandler(markedList);
	            if (importHandler != null) {
			          importThread = new Thread(importHandler);
		            if (importThread != null) importThread.start(); }}}}}
 
		catch (UnsupportedEncodingException e) {
		  e.printStackTrace(System.err); }

		running = false; }} // run

    public void stop()	{ running = false; }}

/**
 * Imports every order in the given list once. pending starts false for an empty list, so run then
 * does nothing. It iterates its own copy of the map it was handed.
 */
class AutoImportHandler implements Runnable
{
	MarkedOrderList orders;
	boolean pending = true;

	AutoImportHandler(MarkedOrderList list)
	{	orders = new MarkedOrderList(); orders.orders.putAll(list.orders); orders.refreshState();
		pending = (orders.size() > 0); }

    public void run()
    {	while (pending)
	    {	for (Iterator iter = orders.values().iterator(); iter.hasNext(); )
		    {	MarketOrder order = (MarketOrder)(iter.next());
			    // A project that fails to load is reported and skipped, and the sweep goes on with
			    // the remaining orders.
			    if (order.getProject().load((com.torberel.core.ui.common.ProgressView)null)) {								
						WebAlbumOrder wao = new WebAlbumOrder(order.getEventName(), order.getEventId(), order.getProject());
						// Images are loaded before markImageIssues and notifyChanged. An
						// OrderIncomplete error is printed and the next order is still processed.
						if (wao.loadImages(order)) {
						    order.markImageIssues();
							  try { wao.notifyChanged(); }
								catch (WebAlbumErrors.OrderIncomplete ex) { ex.printStackTrace(System.err); }}}
			    
				  else { System.err.println(new StringBuffer("OrderManageTool.importMarkedOrders(): error loading project ")
				                                  .append(order.getProject().getName()).toString()); }}
					
			  // Cleared after one full sweep, so each order is attempted once per run.
			  pending = false; }}

   public void stop()	{ pending = false; }}

/**
 * Builds "<base><path>function=market_order_query&parameters=<pid>|*|<pw>". Each credential is
 * encoded on its own and the "|*|" separator is appended as is between them.
 */
class MarketOrderListRequest extends ApiRequest
{
   MarketOrderListRequest(String pid, String pw) throws UnsupportedEncodingException
   {
 	    buildQuery(pid, pw);
    }

    private void buildQuery(String pid, String pw)
	{	getRequest().append(httpBaseUrl);
		getRequest().append(apiPath);
		getRequest().append("function=");
		getRequest().append("market_order_query");
		getRequest().append("&");
		getRequest().append("parameters=");
		getRequest().append(urlEncode(pid));
		getRequest().append("|*|");
		getRequest().append(urlEncode(pw)); }}

/**
 * Wraps a map from order id string to MarketOrder. put and remove recompute minState and
 * sameProject, but clear does not, so those keep their old values until the next put or remove.
 */
class MarkedOrderList
{	Map		orders;
		/**
		 * Lowest getStatus() among the entries, starting from 4; it is set to 1 when the map is
		 * empty.
		 */
		int				minState;
		/**
		 * True when every entry has the same Project2 instance (compared with ==) and an equal
		 * event id.
		 */
		boolean			sameProject;

		MarkedOrderList()
		{	orders = new HashMap();
		    refreshState(); }

		public Object put(Object key, Object value)
		{	Object pobj = orders.put(key, value); refreshState(); return pobj; }

		public boolean contains(Object key) { return orders.containsKey(key); }

		public Object remove(Object key)
		{ Object pobj = orders.remove(key); refreshState(); return pobj; }

		public int	size()				{ return orders.size(); }
		public Collection values()	{ return orders.values(); }
		public void clear()			{ orders.clear(); }
	    public boolean isEmpty()	{ return orders.isEmpty(); }

		/**
		 * Example: A(project P, event "e1", status 3) and B(P, "e1", status 2) give sameProject
		 * true and minState 2.
		 */
		private final void refreshState()
		{	if (orders.size() != 0) {
		    	String oldValue = null;
				Project2 oldProject = null;
				sameProject = true;
			    minState = 4;
			    Iterator orderIter = orders.values().iterator();
			    while (orderIter.hasNext()) {
			        MarketOrder order = (MarketOrder)orderIter.next();
					// After the first mismatch the project and event comparison stops, but the
					// status scan goes on.
					if (sameProject)
					{	sameProject = ((oldProject == null)
							|| ((oldProject == order.getProject())
							&& oldValue.equals(order.getEventId())));
						oldValue = order.getEventId();
						oldProject = order.getProject(); }
	
			        if (order.getStatus() < minState) { minState = order.getStatus(); }}}
		            
		    else { minState = 1; }} // refreshState
		    
		/**
		 * True only for a non-empty list whose statuses are all above 2. Statuses {3,4} give
		 * minState 3 and return true; {4,2} return false.
		 */
		public boolean canImport()
		{	if ((orders.size() > 0)
			  &&	(minState > 2))	{ return true; }
			
			else { return false; }}
	
			public boolean hasOrders()
		{	if (orders.size() > 0) { return true; }
			else { return false; }}}

public OrderManageTool2(CatalogArchive ar) throws DesignException	{ initialize(ar); }

private void initialize(CatalogArchive ar) throws DesignException
{	metadata = ar;
	// The Lab comes from the ImageMain singleton, so that instance must exist before construction.
	project = ImageMain.instance.getLab();
	// Built after catalog is assigned, so the initial list shares it.
	catalog = new ProjectCatalog();
	orderList = new MarketOrderList(catalog, project);
	markedOrders = new MarkedOrderList();
	if ((orderList == null)	 ||
		  (metadata == null) ||
		  (markedOrders == null))	throw new DesignException("Order Manage Tool construction exception");
 else {if (catalog != null) {
           // Preferences are read only after the DesignException check passes, which fails when ar
           // is null.
           preferences = new OrderPreferences(project);
	         preferences.loadSettings(); }}}

public MarketOrderList getOrderList()	{ return orderList; }

/**
 * Each call makes a new handler and thread and replaces the references. It returns true once
 * start() has been called.
 */
public boolean startUpdateThread() { boolean status = false;
  updateHandler = new UpdateListHandler();
	if (updateHandler != null) {
		updateThread = new Thread(updateHandler);
		if (updateThread != null) { updateThread.start(); status = true; }}

	return status; }

public boolean isOnline() {	boolean status = false; 
  if (ImageMain.instance.releaseOrderManager()) status = true; 
	return status; }

public boolean isDialogComplete() {
	// dialog must already have been created by showDialog; while it is null this throws
	// NullPointerException.
	if (dialog.isDisplayable() && dialog.isVisible()) { return true; }
	else	{ return false; }}

public boolean showDialog() { boolean status = true; 
	// Only the first call builds, sizes and shows the window; later calls just make the existing
	// one visible and bring it to front.
	if (dialog == null) {dialog = new OrderManageTool(this, null); 
	    if ((dialog != null) && dialog.isSupported()) {
		    dialog.clearPanes();
		    dialog.reloadPanes();
		    // The order pane's preferred size uses the dialog dimensions, its minimum the window
		    // dimensions (600x500 for both by default); the preferences open beside it.
		    dialog.setPrimaryPrefSize(dialogWidth, dialogHeight);
			dialog.setPrimaryMinSize(windowWidth, windowHeight);
			// The maximum is the same as the initial size, so the window cannot grow past
			// dialogWidth by dialogHeight.
			dialog.setMaximumSize(new java.awt.Dimension(dialogWidth, dialogHeight));
			dialog.setSize(dialogWidth, dialogHeight);
			dialog.showWindow(); }
	    else status = false; }
	    
	if (status) {	dialog.setVisible(true);
	                dialog.toFront(); }
	
	return status; }

/**
 * Hands the list the update thread swapped in to the open window, on the event thread.
 */
void showOrderList() {
	final OrderManageTool open = dialog;
	if (open != null) javax.swing.SwingUtilities.invokeLater(new Runnable() {
		// Skips the refresh if resetDialog or a new window replaced the dialog before this task
		// ran.
		public void run() { if (dialog == open) open.refreshPanes(); }}); }

public void hideDialog()	{ if (dialog != null) { dialog.setVisible(false); }}

protected void resetDialog()		{ dialog = null; }

/**
 * Marking the same order twice keeps one entry, and put recomputes the list's summary state.
 */
void addMarkedOrder(MarketOrder order) { markedOrders.put(order.getIdString(), order); }

void removeMarkedOrder(MarketOrder order)	{ markedOrders.remove(order.getIdString()); }

boolean isMarkedOrder(MarketOrder order)	{ return markedOrders.contains(order.getIdString()); }

MarkedOrderList getMarkedOrders()  { return markedOrders; }

/**
 * A synchronous form of the update pass, with no pane refresh and no auto-import. It returns true
 * whenever the old file was absent or deleted, even if the fetch or parse then failed.
 */
boolean refreshOrderList() { boolean status = false;
try {
	File file = new File("market-order-list.xml");
    if (!file.exists() || file.delete()) {
        MarketOrderList newOrders = new MarketOrderList(catalog, project);

		MarketOrderListRequest request = new MarketOrderListRequest(FeatureFlags.getPhotographerId(), WebAlbumPreferences.getPw());
		if (request.fetchMetadata(file) && newOrders.loadFile(file)) {
						markedOrders.clear();
						orderList = newOrders; }
    status = true; }} // OrderManageTool::refreshOrderList()

catch (UnsupportedEncodingException e) {
		  e.printStackTrace(System.err); }
		  
return status; }

public MarkedOrderList getMarkedOrderList() { return markedOrders; }

/**
 * Gives a copy of the shared markedOrders map to the import thread.
 */
void importMarkedOrders()
{	if (markedOrders.isEmpty())
	{	confirmDialog("No Orders Selected", "Import Orders Warning"); }

    else
    {	importHandler = new AutoImportHandler(markedOrders);

    	if (importHandler != null)
		{	importThread = new Thread(importHandler);
	
			if (importThread != null) { importThread.start(); }}}}

void onClose() {}

protected boolean confirmDialog(String title, String text)
{	WarningDialog dlog;

	if ((dlog = new WarningDialog(null, dialog, title, text)) != null) {
		dlog.showSafely(); }

	// Returns the dialog's isAccepted() result as read after showSafely() returns.
	if ((dlog != null) && dlog.isAccepted()) return true;
	else return false; }

protected boolean promptDialog(String title, String text) {	InfoDialog dlog;

	if ((dlog = new InfoDialog(null, dialog, title, text)) != null) {
		dlog.showSafely(); }

	if ((dlog != null) && dlog.isAccepted()) return true;
	else return false; }

protected OrderPreferences getPreferences()	{ return preferences; }

/**
 * preferences is set in the constructor, so this can be called on any instance that was built
 * successfully.
 */
public boolean shouldSkipWarnings()
	{ return preferences.isSkipWarnings(); }

public boolean isAutoImportEnabled()
	{ return preferences.isAutoImportEnabledFlag(); }

public void loadOrderList() {
	// Reads the local file into the current list object without fetching. The marks are cleared
	// only when loadFile reports success.
	File file = new File("market-order-list.xml");

        if (file.exists() && orderList.loadFile(file))
	{ markedOrders.clear(); }}}
