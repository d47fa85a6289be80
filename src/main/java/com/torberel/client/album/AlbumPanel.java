/*
 * Shows an album as a Swing panel of page thumbnails, two per row as spreads, and keeps that page
 * list in step with numbered .ap files under the project's Albums/<AlbumID> folder. The
 * constructors either create blank pages or read page files, and both paths go through initAlbum,
 * which loads catalog sizes, colours and order data before any page is built. Every edit to the
 * list is followed by rebuildPanels, updatePageStates and resizeForPageCount, in some order, so
 * the components, page views and scroll size match the list. Panoramas are AlbumMatPage pairs
 * whose primary half sits on an even index with its partner right after, and the move and insert
 * methods keep those halves together. It also drives a full-screen or designer view of resized
 * page copies, tracked in pageComponents, and records per-image order correlations that are
 * written to disk as soon as they change.
 */
package com.torberel.client.album;

import com.torberel.client.ImageDropHandler;
import com.torberel.client.ImageEditPanel;
import com.torberel.client.ImageMain;
import com.torberel.client.ImageProject;
import com.torberel.client.SwingReflectionHelper;
import com.torberel.client.OrderProcessor;
import com.torberel.utils.CropSet;
import com.torberel.utils.FileUtils;
import com.torberel.utils.ImageData;
import com.torberel.utils.PrintSize;
import com.torberel.utils.SwingUtils;
import com.torberel.utils.SystemPreferences;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.dnd.Autoscroll;
import java.awt.dnd.DropTarget;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.Scrollable;
import javax.swing.SwingUtilities;

public class AlbumPanel extends JPanel implements Scrollable, Autoscroll,
		ImageDropHandler.DnDListener {

	private static final boolean verbose = false;

	private JScrollPane albumScrollPane = null;
	
	/**
	 * Pixel insets for the empty border. resizeForPageCount also adds them into the preferred
	 * size.
	 */
	public final static int borderTop = 5;
	public final static int borderBottom = 5;
	public final static int borderLeft = 5;
	public final static int borderRight = 5;
	
	/**
	 * Horizontal and vertical FlowLayout gaps between page wrappers, also counted in the height
	 * and width sums of resizeForPageCount.
	 */
	public final static int pageGapH = 5;
	public final static int pageGapV = 5;
	
	/**
	 * Extra pixels added to each row's height when page labels are drawn above the pages.
	 */
	public final static int coverWidthExtra = 11;

	public static final String UNCORRELATED_ORDER_KEY = "UnCorrelatedOrder";
	public static final String DO_NOT_ORDER_KEY = "DoNotOrder";

	public JScrollPane scrollPane = null;
	public JPanel toolPanel = null;
	public AlbumDataStore catalog = null;
	/**
	 * Maps imageID concatenated with the order string to a destination size ID. It is loaded from
	 * UncorrelatedOrders.uo and saved again on each put or remove.
	 */
	private Map uncorrelatedOrders = null;
	/**
	 * Relative page proportions with the longer side set to 1.0, from computeAspectScale.
	 */
	private double[] pageScale;
	private Dimension pageSize = null;
	/**
	 * Album width and height as read from the catalog's AlbumWidth and AlbumHeight values.
	 */
	private double[] albumDimensions = new double[2];
	/**
	 * Thumbnail size of one page: baseSize multiplied by each pageScale component.
	 */
	private Dimension matSize = null;
	private Dimension spreadSize = null;
	/**
	 * Synchronized list of AlbumPage objects. Index 0 is the cover TextPage, and the list index of
	 * each later page equals the number in its .ap file name.
	 */
	private List pages = null;
	/**
	 * Maps a size key to a correlated size key. resolveImageIdChecked reads it in both
	 * orientations.
	 */
	private Map correlations = null;
	/**
	 * Image storage key mapped to a map of correlationID to Integer count, kept by setCorrelation.
	 */
	private Map imageCounts = null;
	private Map albumSpec = null;
	/**
	 * Catalog MaxPages value minus one. isFull compares it with the list size, which includes the
	 * cover.
	 */
	public int maxPages;
	/**
	 * Longest thumbnail side in pixels, set to 105 in initAlbum. It also sets the autoscroll
	 * margin.
	 */
	public int baseSize;
	public int pagesPerSpread;
	// the page that movePageTo() and swapSpreadHalves() act on
	public MatPage selectedPage = null;

	public List imageList = null;
	/** formatted print size -> PrintSize **/
	public Map imagesById = null;
	public ImageMain mainWindow = null;
	public File projectDir = null;
	private final String albumsFolder = "Albums";
	private Color insertColor = Color.black;
	private TextPage titlePage = null;
	// used in the album designer
	public PageGridPanel fullScreenView = null;
	public Container container = null;
	public MatPage spareMat = null;
	/**
	 * Storage keys of images placed in the album. adjustOrderState adds one entry per positive
	 * call, so a key can appear more than once.
	 */
	private List doNotOrderList = null;
	private Map matDefaults = null;
	private ArrayList favorites = null;
	private List panoramaIndexes = null;
	/**
	 * Maps an album page to the resized copy shown full screen, so that updateDisplayedPage can
	 * copy edits back.
	 */
	private Map pageComponents = null;
	// used to determine initial number of pages when created
	private int pageCount = 0;
	private Object lastAddedPage = null;
	public static final String ALREADY_IN_ALBUM = "AlreadyInAlbum";
	private String orderName = null;
	public boolean readOnly = false;
	private String orderLabel = null;
	private String albumLabel = null;
	/**
	 * Size string and its mirrored form, each mapped to the same PrintSize (see buildImageMap).
	 */
	private Map imagesByKey = null;
	public MatChooser settings = null;
	/**
	 * Page mapped to the label component most recently created for it, so updatePageLabel can swap
	 * it out.
	 */
	private HashMap labelsByPage = null;
	private ImageEditPanel editor = null;
	/**
	 * Last page and pair mode passed to displayPagePair, replayed by refreshCurrentPage.
	 */
	private MatPage currentPage = null;
	private boolean pairMode = true;

	/**
	 * Constructor for existing album
	 */
	public AlbumPanel(ImageMain parent, File albumPageFile) {
		labelsByPage = new HashMap();
		this.mainWindow = parent;
		if (albumPageFile != null) {
			// the album's spec is <id>.album in the album's folder <id>
			File albumDir = albumPageFile.getAbsoluteFile().getParentFile();
			// albumSpec must be set before loadAlbumPages, because initAlbum reads the size,
			// colour and ID keys from it.
			albumSpec = AlbumStorage.loadAlbumPreferences(new File(albumDir, albumDir.getName() + ".album"));
			loadAlbumPages(albumPageFile);
		}
	}

	/**
	 * Constructor for a new album
	 */
	public AlbumPanel(Map albumSpec, ImageMain parent) {
		labelsByPage = new HashMap();
		this.mainWindow = parent;
		this.albumSpec = albumSpec;

		// write the size correlations to this album right away
		AlbumStorage.saveKeyValueMap(loadCorrelations(),
				getSizeCorrelationsFile(mainWindow.getProject()));
		// Synchronized because the SetMatDefaults thread copies the list while the UI thread may
		// edit it.
		pages = new ArrayList();
		pages = Collections.synchronizedList(pages);
		// The key is read as spelled. When it is absent, pageCount stays 0 and initAlbum replaces
		// it with maxPages.
		String initNumPages = (String) albumSpec.get("inital_num_pages");
		if (initNumPages != null)
			this.pageCount = new Integer(initNumPages).intValue();
		// initAlbum must run first, since blank pages need matSize, insertColor and the mat
		// defaults that it prepares.
		initAlbum();
		// create the pages
		addBlankPages(pageCount);
		// The cover goes in after the blank pages so that it ends up at index 0.
		pages.add(0, titlePage);
		rebuildPanels();
		updatePageStates();
		// Started last so the background thread sees every page. It skips index 0.
		startMatDefaultsLoad();
	}

	/**
	 * This is the constructor used for attaching an existing album to a project
	 * 
	 * @param albumSpec
	 * @param parent
	 */
	public AlbumPanel(Map albumSpec, ImageMain parent, File albumFile,
			boolean shouldCheckOrderNum) {
		// A missing file shows an error later on the event thread, closes the album and returns
		// before any field is set.
		if (!albumFile.exists()) {
			SwingUtils
					.showMessageLater(
							(Component) mainWindow,
							(Object) "<html>We could not locate the album files associated with <p>this album. Either the files have been moved or deleted. Please <p>try to restart this application and try again. If this problem <p>persists, please report the issue to Northwind Imaging.",
							"Could not locate album files!",
							JOptionPane.ERROR_MESSAGE);
			parent.getAlbumPanel().closeAlbum();
			return;

		}
		labelsByPage = new HashMap();
		this.mainWindow = parent;
		this.albumSpec = albumSpec;

		// OrderNumber is stored as an Integer. A missing value becomes -1, which means no order is
		// attached.
		Integer num = (Integer) albumSpec.get("OrderNumber");
		int orderNumber = num == null ? -1 : num.intValue();

		// The pages load at once when the check is off, the open order matches, or the album has
		// no order number. Otherwise the user is asked first.
		if (!shouldCheckOrderNum
				|| mainWindow.getProject().getCurrentOrderNumber() == orderNumber
				|| orderNumber == -1) {
			loadAlbumPages(albumFile);
			return;
		} else {
			// The Runnable runs on the event thread through invokeLater. The Thread object around
			// it is only used as a Runnable and is never started.
			SwingUtilities.invokeLater(new Thread(new Runnable() {
				final AlbumPanel owner;
				{
					owner = AlbumPanel.this;
				}
				
				private final int orderNumberCopy = orderNumber;
				private final File albumFileCopy = albumFile;
				
				public void run() {
					String message = "<html>This album was created when you were working on a different order. <p>"
							+ "To make sure orders do not get mixed up, you can only work on <p>"
							+ "this album when the correct order is open. Press Cancel to stop <p>"
							+ "opening this album, or Open Correct Order to open the correct order.";
					String[] optionStrings = { "Cancel", "Open Correct Order" };

					int optionIndex = -1;
					// The dialog is parented on the designer frame in full screen so that it
					// appears over that window.
					if (owner.mainWindow.getAlbumPanel().isFullScreen()) {
						optionIndex = JOptionPane.showOptionDialog(owner.mainWindow
								.getAlbumPanel().getDesignerFrame(), message,

								"Open Correct Order?",
								JOptionPane.OK_CANCEL_OPTION,
								JOptionPane.WARNING_MESSAGE, null,
								optionStrings, // the titles of buttons
								optionStrings[1]); // default button title
					} else {
						optionIndex = JOptionPane.showOptionDialog(owner.mainWindow,
								message,

								"Open Correct Order?",
								JOptionPane.OK_CANCEL_OPTION,
								JOptionPane.WARNING_MESSAGE, null,
								optionStrings, // the titles of buttons
								optionStrings[1]); // default button title
					}

					// Index 1 is "Open Correct Order". Cancel (0) or closing the dialog (-1)
					// leaves the album unloaded.
					if (optionIndex == 1) {
						// open the correct order
						ImageProject project = owner.mainWindow.getProject();
						// Order numbers start at 1 and the orders list at 0, so order 3 is
						// orders.get(2).
						project
								.setCurrentOrder((Object) (OrderProcessor) project
										.getOrders().get(orderNumberCopy - 1));
						owner.mainWindow.getEditPanel().getOrderGrid().setOrder(
								project.getCurrentOrder());
						// refresh the order grid, too
						owner.mainWindow.getEditPanel().getOrderGrid().updateFields();
						// now open the album
						owner.loadAlbumPages(albumFileCopy);

						// The order switch is saved in the background after the album has loaded.
						project.saveProjectAsync();
					}
				}
			}));

		}
	}

	private void initAlbum() {
		// projectDir is set before the loaders below because the uncorrelated and unordered files
		// are resolved under it.
		imagesByKey = buildImageMap();
		projectDir = mainWindow.getProject().getProjectDir();
		imagesById = new HashMap();// key is PrintSize.formatDimensions()
		List printSizes = mainWindow.getLab().getProducts();
		for (Iterator i = printSizes.iterator(); i.hasNext();) {
			PrintSize ps = (PrintSize) i.next();
			imagesById.put(ps.formatDimensions(), ps);
		}

		imageCounts = loadUnorderedImages();
		correlations = loadCorrelations();
		uncorrelatedOrders = loadUncorrelatedOrders();

		editor = mainWindow.getEditPanel();

		imageList = loadImageList();
		favorites = loadFavorites();
		doNotOrderList = new ArrayList();
		panoramaIndexes = new ArrayList();

		// Shared catalog instance used by lookupMat, the colour lookups and the size values below.
		catalog = AlbumDataStore.getInstance();

		// Loads the company's catalog XML setting and saves the selected album size through
		// AlbumCatalog.
		AlbumCatalog ac = new AlbumCatalog("", (String) albumSpec
				.get("AlbumDirectory"));
		ac.loadXml(catalog.getSetting((String) albumSpec
				.get("AlbumCompanyID")));

		ac.saveAlbum((String) albumSpec.get("AlbumSizeID"));

		baseSize = 105;

		// Must run before computeAspectScale, which reads albumDimensions set here.
		loadAlbumSize();
		pageScale = computeAspectScale();
		spreadSize = new Dimension(0, 0);
		matSize = new Dimension();

		// Example: a 12 by 8 album gives pageScale {1.0, 0.667}, so the mat is 105 by 70 pixels
		// after truncation.
		double matWidth = baseSize * pageScale[0];
		double matHeight = baseSize * pageScale[1];
		matSize = new Dimension((int)matWidth, (int)matHeight);

		// A missing or non-numeric MaxPages value makes parseInt throw, which stops initAlbum.
		maxPages = Integer.parseInt(catalog.findExtraValue(
				getAlbumProperty("AlbumSizeID"),
				"MaxPages") ) - 1;
		// A new album with no initial count, or a folder without page files, gets maxPages pages.
		if (pageCount == 0)
			this.pageCount = this.maxPages;
		pagesPerSpread = 2;
		
		// One is added for the cover page.
		resizeForPageCount(pageCount + 1);
		// initial side insets
		int left = borderLeft;
		int right = borderRight;
		
		// Centring example for a 70-pixel-wide portrait mat: the preferred width is 230, 141 <
		// 230, so each side inset becomes (230 - 140 - 10) / 2 = 40.
		if ((matSize.getWidth() * pagesPerSpread + 1) < getPreferredSize().getWidth()) {
			// center the spreads horizontally
			int diff = ((int)getPreferredSize().getWidth() - (int)matSize.getWidth() * pagesPerSpread  - (pageGapH * 2)) /2;
			left = diff;
			right = diff;
		}
		
		// Pages flow in rows. The preferred width only fits two thumbnails, which gives two pages
		// per row.
		setLayout(new FlowLayout(FlowLayout.CENTER, pageGapH, pageGapV));
		setBorder(BorderFactory.createEmptyBorder(borderTop, left,
				borderBottom, right));
		applyInsertColor();
		Color coverColor = getCoverColor();
		Color coverImprintColor = getImprintColor();

		titlePage = new TextPage(null, null, matSize, pageSize, coverColor,
				coverImprintColor);

		toolPanel = new JPanel();
		toolPanel.setLayout(new FlowLayout());
		toolPanel.setPreferredSize(new Dimension(175, 175));

		// Makes this panel a drop target whose ImageDropHandler reports back to this DnDListener.
		installDropTarget();

	}

	public void installDropTarget() {
		ImageDropHandler dropper = new ImageDropHandler(this);
		setDropTarget(new DropTarget(this, dropper));
		dropper.setDropTarget(getDropTarget());
	}

	public boolean isFull() {
		// Only an exact match counts. The list size includes the cover.
		if (pages.size() == this.maxPages)
			return true;

		return false;
	}

	/**
	 * Looks for a panorama primary page on an even list index anywhere after the given page.
	 * startIndex follows the absolute index of each element. For example, a primary at index 4
	 * after page 3 returns true.
	 */
	public boolean hasOpenSpreadAfter(MatPage page) {
		boolean found = false;
		int startIndex = pages.indexOf(page);

		Iterator subPages = pages.subList(startIndex + 1, pages.size())
				.iterator();
		startIndex++;
		while (subPages.hasNext() && found == false) {
			Object op = subPages.next();

			if (op instanceof AlbumMatPage
					&& ((AlbumMatPage) op).pageType == AlbumMatPage.PRIMARY_PAGE
					&& startIndex % 2 == 0) {
				found = true;
			}
			startIndex++;

		}

		return found;
	}

	/**
	 * Loads all saved album pages from the directory of the given page file.
	 */
	private void loadAlbumPages(File aFile) {

		// The wait cursor also disables the album menus until DEFAULT_CURSOR is set.
		setCursorType(Cursor.WAIT_CURSOR);

		// search the album directory for pages
		File pageDir = new File(aFile.getParent() + File.separator);
		File[] pageFiles = pageDir.listFiles(new MyFileFilter());
		// Set before initAlbum so that it does not fall back to maxPages unless the folder has no
		// .ap files.
		pageCount = pageFiles.length;
		initAlbum();
		String[] asorted = new String[pageFiles.length];
		// file name -> page file
		HashMap aMap = new HashMap();
		// sort the page files by their number
		for (int i = 0; i < pageFiles.length; i++) {
			String apage = pageFiles[i].getName();
			int index = apage.indexOf(".");
			String name = apage.substring(0, index);
			int n = Integer.parseInt(name);
			n--;
			// there shouldn't be a page numbered 0, but don't crash if there is
			if(n >= 0 && n < pageFiles.length){
				aMap.put(apage, pageFiles[i]);
				asorted[n] = pageFiles[i].getName();
			} else{
				System.err.println(" THERE WAS A PAGE WITH A NEGATIVE NUMBER !!!!!!!!!!!!!");
			}
		}
		int numpages = pageFiles.length;
		pageCount = pageFiles.length;
		pages = new ArrayList();
		pages = Collections.synchronizedList(pages);
		MatPage matPage = null;
		AlbumStorage.OpenAlbumPage pageLoader = null;
		HashMap apage = new HashMap();
		pageLoader = new AlbumStorage.OpenAlbumPage();

		for (int i = 0; i < numpages; i++) {
			if (asorted[i] !=  null){
				// Each file is parsed into a key/value map of the page's settings.
				apage = (HashMap) pageLoader.parseAlbum((File) aMap.get(asorted[i]));
				// A panorama file adds both halves, the secondary built from the primary's data,
				// so i is advanced past the next file.
				if (insertSpreadFromFile(apage, (new Integer(asorted[i].substring(0,
						asorted[i].indexOf(".")))).intValue()))
					i++;// the spread's second page was added too
				else {

					String matID = (String) apage.get("MatID");

					// A single page is built from its MatID and the mat map looked up by LayoutID.
					matPage = new MatPage(this, matID, this.lookupMat((String) apage
									.get("LayoutID")), matSize, spreadSize,
							pageSize, apage, insertColor);
					pages.add(matPage);

				}
			}
			
		}
		// The cover is added last. This moves file n from index n-1 to index n, so list indexes
		// match pageFileAt names.
		pages.add(0, titlePage);
		rebuildPanels();
		setCursorType(Cursor.DEFAULT_CURSOR);
		startMatDefaultsLoad();
		refreshLayout();
	}

	private double[] computeAspectScale() {
		double[] pageDimensions = new double[2];
		pageDimensions[0] = 0.0;
		pageDimensions[1] = 0.0;
		double albumHeight = this.albumDimensions[1];
		double albumWidth = this.albumDimensions[0];

		// Example: 10 by 8 gives {1.0, 0.8}, and 8 by 10 gives {0.8, 1.0}.
		if (albumWidth >= albumHeight) {
			pageDimensions[0] = 1.0;
			pageDimensions[1] = albumHeight / albumWidth;

		} else {
			pageDimensions[0] = albumWidth / albumHeight;
			pageDimensions[1] = 1.0;

		}
		return pageDimensions;
	}

	private void loadAlbumSize() {
		// get the neccessary album info from the Album Spec...
		String sizeID = (String) albumSpec.get("AlbumSizeID");
		albumDimensions[0] = (Double.parseDouble(catalog.findExtraValue(
				sizeID, "AlbumWidth")));
		albumDimensions[1] = (Double.parseDouble(catalog.findExtraValue(
				sizeID, "AlbumHeight")));
		// The integer page size truncates fractional dimensions, so 11.5 becomes 11. Only its
		// aspect ratio is used in the full-screen sizing.
		pageSize = new Dimension((int) albumDimensions[0],
				(int) albumDimensions[1]);
	}

	private HashMap buildImageMap() {
		ArrayList allImages = this.mainWindow.getLab().getProducts();
		HashMap imageMap = new HashMap();
		for (Iterator i = allImages.iterator(); i.hasNext();) {
			PrintSize ps = (PrintSize) i.next();
			// Each product is stored under both orientations, for example "8x10" and "10x8". A
			// later product with the same key replaces an earlier one.
			String dims = ps.formatDimensions();
			imageMap.put(dims, ps);
			dims = mirrorSizeKey(dims);
			imageMap.put(dims, ps);
		}
		return imageMap;
	}

	private void resizeForPageCount(int pageCount) {
		Dimension size = null;
		if (SystemPreferences.getInfoAboveAlbumPages()) {
			// The width is 2 × 105 + 5 + 5 + 5 + 5 = 230 no matter what the mat width is. The
			// height uses ceil(n/2) rows, so 11 pages give 6 rows: 105 × 6 + 5 × 5 + 10 = 665
			// pixels.
			size = new Dimension(baseSize * pagesPerSpread + pageGapH + borderLeft + borderRight + pageGapH ,
					(int) Math.ceil((baseSize + AlbumPanel.coverWidthExtra)
							* Math.ceil(pageCount / (double)pagesPerSpread)
							+ pageGapV
							* (Math.ceil(pageCount / (double)pagesPerSpread) - 1)
							+ borderTop 
							+ borderBottom));
		} else {
			size = new Dimension(baseSize * pagesPerSpread + pageGapH + borderLeft + borderRight + pageGapH ,
					(int) Math.ceil((baseSize)
							* Math.ceil(pageCount / (double)pagesPerSpread)
							+ pageGapV
							* (Math.ceil(pageCount / (double)pagesPerSpread) - 1)
							+ borderTop 
							+ borderBottom));
		}
		
		setPreferredSize(size);
		invalidate();
		validate();
		repaint();
		
		// The enclosing album pane is refreshed so its scroll pane picks up the new preferred
		// size.
		mainWindow.getAlbumPanel().refreshAlbumPane();
	}

	public double[] getPageScale() {
		return pageScale;
	}

	public Dimension getPageSize() {
		return pageSize;
	}

	public Map lookupMat(String mat) {
		// A null layout ID gives null. Otherwise the catalog supplies the mat's map.
		if (mat != null) {
			return this.catalog.getUnderscoreMaps(mat);
		}
		return null;
	}

	/**
	 * Inserts a blank page at the position of the given page (at the end when
	 * it is null) and refreshes the layout.
	 * 
	 * @return
	 */

	public Object insertPageAndRefresh(MatPage mp) {
		// A null second argument makes replacePage create a blank page before mp, or at the end
		// when mp is null.
		this.lastAddedPage = replacePage(mp, null);
		rebuildPanels();
		updatePageStates();
		resizeForPageCount(pages.size());
		return this.lastAddedPage;
	}

	/**
	 * This method can insert a mat page at any index within the album. For
	 * null, a blank default page is inserted.
	 * 
	 * @param idx
	 * @param page
	 * @return
	 */

	public MatPage insertPage(int idx, MatPage page) {
		// pageCount only counts blank pages created here. A supplied page is inserted as given. An
		// idx past the list size throws.
		if (page == null) {
			page = createBlankPage();
			page.setColors(this.getMatDefaults());
			page.repaint();
			pageCount++;
		}
		pages.add(idx, page);
		return page;
	}

	/**
	 * Inserts matPage at the position of targetPage, or at the end when
	 * targetPage is null. A null matPage inserts a blank page.
	 * 
	 * @param targetPage
	 *            The page to insert matPage before.
	 * @param matPage
	 *            The page to insert
	 * @return returns matPage
	 * 
	 */
	public MatPage replacePage(MatPage targetPage, MatPage matPage) {
		int prevSelectedIndex = -1;
		// In full screen the target's index is saved, because after the insert the new page sits
		// at that index and is shown there.
		if (mainWindow.getAlbumPanel().isFullScreen()) {
			// grab the position of the previously selected page for the
			// designer
			prevSelectedIndex = pages.indexOf(targetPage);
		}
		// With a null target the page is appended. Then prevSelectedIndex stays -1 and the
		// full-screen view is not changed.
		if (targetPage != null) {
			matPage = insertPage(pages.indexOf(targetPage), matPage);
		} else {
			matPage = insertPage(pages.size(), matPage);
		}

		if (prevSelectedIndex != -1) {
			displayPagePair((MatPage) pages.get(prevSelectedIndex), true);
		}

		return matPage;
	}

	/**
	 * Looks up the page with the given label.
	 * 
	 * @param id
	 * @return The page found if there is one else null is returned
	 */
	public MatPage findPageById(String id) {

		// Every element is cast to AlbumPage. The first MatPage whose label equals id is returned.
		for (Iterator i = pages.iterator(); i.hasNext();) {
			AlbumPage mc = ((AlbumPage) i.next());
			if (mc instanceof MatPage
					&& ((MatPage) mc).getLabel()
							.equals(id))
			{
				return (MatPage) mc;
			}
		}

		return null;
	}

	public MatPage createBlankPage() {
		return new MatPage(this, null, null, matSize, spreadSize,
				pageSize, insertColor);
	}

	public void selectPage(MatPage pageToRemove) {
		// Removes the page and rebuilds the panels through removePage.
		this.removePage(pageToRemove, true);
	}

	public void removePage(MatPage pageToRemove, boolean shouldRebuild) {
		int prevSelectedIndex = -1;
		if (mainWindow.getAlbumPanel().isFullScreen()) {
			// grab the position of the previously selected page for the
			// designer
			prevSelectedIndex = pages.indexOf(pageToRemove);
		}

		// For a panorama, a primary page takes its partner with it, and a secondary page is
		// removed alone. This branch returns before the full-screen view is redisplayed.
		if (pageToRemove instanceof AlbumMatPage) {
			AlbumMatPage mp = (AlbumMatPage) pageToRemove;
			tryRemovePage(pageToRemove, shouldRebuild);
			if (mp.pageType == AlbumMatPage.PRIMARY_PAGE) {
				tryRemovePage(mp.partner, shouldRebuild);
			}
			return;
		} else {
			tryRemovePage(pageToRemove, shouldRebuild);
		}

		if (prevSelectedIndex != -1 && shouldRebuild) {

			boolean showPair = true;
			// showPair ends up false only when the list size is odd and the old index is at or
			// past the end. For example, 5 pages left and index 5 removed shows index 4 alone.
			if (pages.size() % 2 == 0) {
				showPair = true;
			} else {
				// see if it's last
				if (pages.size() > prevSelectedIndex) {
					showPair = true;
				} else {
					showPair = false;
				}
			}

			if (prevSelectedIndex >= pages.size()) {
				prevSelectedIndex = pages.size() - 1;
			}

			displayPagePair((MatPage) pages.get(prevSelectedIndex), showPair);
		}

	}

	/**
	 * Rebuilds the panels and resizes the album to its page count.
	 */
	public void refreshLayout() {
		rebuildPanels();
		resizeForPageCount(pages.size());
	}

	/**
	 * Resizes the album to its page count without rebuilding the panels.
	 */
	public void refreshSize() {

		resizeForPageCount(pages.size());
	}

	protected boolean tryRemovePage(MatPage pageToRemove, boolean shouldRebuild) {
		// Writability is tested on the .ap file for the current last index, the file the warning
		// dialog names. If that file is not writable, the list is left unchanged and false is
		// returned.
		File aFile = pageFileAt(pages.size() - 1);
		if (FileUtils.isWritable(aFile)) {
			pages.remove(pageToRemove);
			updatePageStates();
			if (shouldRebuild)
				rebuildPanels();
			resizeForPageCount(pages.size());
			return true;
		}
		// The warning is deferred to the event thread and parented on the designer frame when full
		// screen is active.
		SwingUtilities.invokeLater(new Runnable() {
			final AlbumPanel owner;
			{
				owner = AlbumPanel.this;
			}
			
			private final File blockedFile = aFile;
			
			public void run() {
				String message = "<html>The album page could not be removed because the file we need to delete:"
						+ "<p>" + blockedFile.getAbsolutePath() + "<p>is read only.";

				if (owner.mainWindow.getAlbumPanel().isFullScreen()) {

					JOptionPane.showMessageDialog(ImageMain.instance
							.getAlbumPanel().getDesignerFrame(), message,
							"Could not remove page", JOptionPane.WARNING_MESSAGE);
				} else {
					JOptionPane.showMessageDialog(ImageMain.instance, message,
							"Could not remove page", JOptionPane.WARNING_MESSAGE);
				}
			}
		});
		return false;
	}

	/**
	 * Rebuilds the page panels shown in this album.
	 */
	public void rebuildPanels() {
		// All page wrappers are rebuilt from the list, so the components always follow the list
		// order.
		removeAll();
		int i = 0;

		// i advances for null entries too, so each page's index equals its list position.
		for (Iterator pgiter = pages.iterator(); pgiter.hasNext(); i++) {
			AlbumPage page = (AlbumPage) pgiter.next();

			if (page != null) {
				if (page instanceof MatPage) {
					((MatPage) page).setIndex(i);
				} else if (page instanceof AlbumMatPage) {
				}

				// Each page gets a BorderLayout wrapper so an optional label can sit on top of it.
				JPanel pagePanel = new JPanel();
				pagePanel.setLayout(new BorderLayout());
				if (SystemPreferences.getInfoAboveAlbumPages()) {
					pagePanel.add(createPageLabel(page), BorderLayout.NORTH);
				}
				pagePanel.add(page, BorderLayout.CENTER);
				add(pagePanel);
			}

		}

		invalidate();
		validate();
		repaint();
	}

	private MyScrollLabel createScrollLabel(AlbumPage page) {

		String s = page.getToolTipText(null);
		if (s == null)
			s = "&nbsp;";
		// Starting from the tooltip text, the loop builds a new label each time and drops the last
		// character while the label is wider than the page. The final label is registered in
		// labelsByPage.
		MyScrollLabel label = new MyScrollLabel("<html><font size=-2>"
				+ s + "</font></html>");
		// shorten the text until the label fits the page width
		do {
			if (label.getPreferredSize().getWidth() > page
					.getPreferredSize().getWidth()) {
				s = s.substring(0, s.length() - 1);
			}
			label = new MyScrollLabel("<html><font size=-2>" + s
					+ "</font></html>");
		} while (label.getPreferredSize().getWidth() > page
				.getPreferredSize().getWidth());
		labelsByPage.put(page, label);
		return label;
	}

	private MyScrollLabel2 createPageLabel(AlbumPage page) {

		String s = page.getToolTipText(null);
		// A page with no tooltip gets an empty label. It is still registered so updatePageLabel
		// can find it.
		if (s == null)
			s = "";
		MyScrollLabel2 label = new MyScrollLabel2(s);
		labelsByPage.put(page, label);
		return label;
	}

	public void updatePageLabel(AlbumPage page) {
		// Nothing happens when labels are hidden or the page never got one. Otherwise the label is
		// replaced in the same wrapper's NORTH slot.
		if (SystemPreferences.getInfoAboveAlbumPages()) {
			if (labelsByPage.containsKey(page)) {
				MyScrollLabel2 label = (MyScrollLabel2) labelsByPage
						.get(page);
				Container parent = label.getParent();
				parent.remove(label);
				parent.add(createPageLabel(page), BorderLayout.NORTH);
				parent.invalidate();
				parent.validate();
				parent.repaint();
			}
		}
	}

	private void addBlankPages(int howMany) {
		for (int i = 0; i < howMany; i++) {
			// Each call appends one blank page at the end.
			replacePage(null, null);
		}
	}

	public void setCursorType(int cursor) {
		if (mainWindow.getAlbumPanel().isFullScreen()) {
			mainWindow.getAlbumPanel().getDesignerFrame().setCursor(
					new Cursor(cursor));
		} else {
			mainWindow.setCursor(new Cursor(cursor));
		}
		setCursor(new Cursor(cursor));
		// Only WAIT and DEFAULT change the menu state. Other cursors leave the menus as they are.
		if (cursor == Cursor.WAIT_CURSOR) {
			mainWindow.getAlbumPanel().setMenusEnabled(false);
		} else if (cursor == Cursor.DEFAULT_CURSOR) {
			mainWindow.getAlbumPanel().setMenusEnabled(true);
		}
	}

	public void movePageTo(int destIndex) {
		setCursorType(Cursor.WAIT_CURSOR);
		// The page to move is the field selectedPage, not an argument.
		int selectedIndex = pages.indexOf(selectedPage);

		// capture the current page if this is full screen designer
		int pageViewIndex = -1;
		// Records which page the full-screen view shows: the model of its first slot, or the
		// second slot when the first holds the cover TextPage.
		if (mainWindow.getAlbumPanel().isFullScreen()) {
			if (fullScreenView.getPages()[0] instanceof PageDesignPanel) {
				pageViewIndex = pages
						.indexOf(((PageDesignPanel) fullScreenView.getPages()[0])
								.getModel());
			} else if (fullScreenView.getPages()[0] instanceof AlbumSideView) {
				pageViewIndex = pages
						.indexOf(((AlbumSideView) fullScreenView.getPages()[0])
								.getModel());
			} else if (fullScreenView.getPages()[0] instanceof TextPage) {
				if (fullScreenView.getPages()[1] instanceof PageDesignPanel) {
					pageViewIndex = pages
							.indexOf(((PageDesignPanel) fullScreenView
									.getPages()[1]).getModel());
				} else if (fullScreenView.getPages()[1] instanceof AlbumSideView) {
					pageViewIndex = pages
							.indexOf(((AlbumSideView) fullScreenView.getPages()[1])
									.getModel());
				}
			}

		}

		if (selectedPage instanceof AlbumMatPage) {
			// a panorama is placed on an even slot only
			if (destIndex % 2 == 1) {
				destIndex--;
			}
		}

		int lowerBound = (destIndex < selectedIndex) ? destIndex : selectedIndex;
		int upperBound = (destIndex > selectedIndex) ? destIndex : selectedIndex;

		// properFit turns false when a panorama primary on an even index lies between the old and
		// new positions, because moving across it asks for confirmation.
		boolean properFit = true;
		Iterator pageIterator = pages.iterator();
		int index = 0;
		while (pageIterator.hasNext()) {
			Object page = pageIterator.next();
			if (page instanceof AlbumMatPage) {
				AlbumMatPage mp = (AlbumMatPage) page;
				// a panorama lies in the range the page moves across
				if (mp.pageType == AlbumMatPage.PRIMARY_PAGE
						&& index % 2 == 0
						&& lowerBound <= index
						&& index <= upperBound)
					properFit = false;

				// A destination just after a panorama's primary index falls between its halves and
				// is moved back one. For example, with the primary at 4 and the secondary at 5, a
				// destination of 5 becomes 4.
				if (destIndex == ((mp.pageType == AlbumMatPage.PRIMARY_PAGE) ? index
						: index - 1) + 1) {
					destIndex -= 1;
					properFit = false;
				}

			}
			index++;
		}
		// Panoramas are moved as a pair and the method returns on this path.
		if (selectedPage instanceof AlbumMatPage) {
			swapSpreadHalves(destIndex);
			// update fullscreen
			if (pageViewIndex > -1 && mainWindow.getAlbumPanel().isFullScreen()) {
				// if we moved up
				if (((destIndex - (destIndex % 2)) <= pageViewIndex && (selectedIndex - (selectedIndex % 2)) >= pageViewIndex)
						// or if we moved the fullscreen page down
						|| ((destIndex - (destIndex % 2)) >= pageViewIndex && (selectedIndex - (selectedIndex % 2)) <= pageViewIndex)) {
					displayPagePair((MatPage) pages.get(pageViewIndex), true);
				}

			}
			return;
		} else if (destIndex >= pages.size()) {
			// means that the page is beyond the end of the book
			JOptionPane
					.showMessageDialog(
							mainWindow,
							"<html><p>The location you are trying to move this mat to is greater than the current number of </p><p>"
									+ "mats. Please try moving to a different position, or adding additional mats.</p></html>",
							"Could not move to location",
							JOptionPane.WARNING_MESSAGE);
			return;
		} else {
			if (properFit != true) {
				// does the user want to continue? if not return from here
				if (confirmMove("Move") != 1)
					return;
			}
			// After the removal, later indexes shift down by one, so destIndex is a position in
			// the shortened list.
			pages.remove(selectedPage);
			pages.add(destIndex, selectedPage);
			rebuildPanels();
			updatePageStates();
			// update fullscreen
			if (pageViewIndex > -1 && mainWindow.getAlbumPanel().isFullScreen()) {
				// if we moved up
				if (((destIndex - (destIndex % 2)) <= pageViewIndex && (selectedIndex - (selectedIndex % 2)) >= pageViewIndex)
						// or if we moved the fullscreen page down
						|| ((destIndex - (destIndex % 2)) >= pageViewIndex && (selectedIndex - (selectedIndex % 2)) <= pageViewIndex)) {
					displayPagePair((MatPage) pages.get(pageViewIndex), true);
				}

			}
		}

		setCursorType(Cursor.DEFAULT_CURSOR);
	}

	private int confirmMove(String title) {
		// Returns the chosen option index: 0 for Cancel, 1 for OK, or -1 when the dialog is
		// closed.
		Object[] options = { "Cancel", "OK" };
		if (!mainWindow.getAlbumPanel().isFullScreen()) {
			return JOptionPane
					.showOptionDialog(
							mainWindow,
							"<html><p>This operation will cause a panorama to appear on separate pages. Choose OK to continue the</p><p> move, or Cancel to leave the seleted mat in its current location.</p></html>",
							title, JOptionPane.YES_NO_OPTION,
							JOptionPane.WARNING_MESSAGE, null, options,
							options[1]);
		} else {
			return JOptionPane
					.showOptionDialog(
							mainWindow.getAlbumPanel().getDesignerFrame(),
							"<html><p>This operation will cause a panorama to appear on separate pages. Choose OK to continue the</p><p> move, or Cancel to leave the seleted mat in its current location.</p></html>",
							title, JOptionPane.YES_NO_OPTION,
							JOptionPane.WARNING_MESSAGE, null, options,
							options[1]);
		}

	}

	public void swapSpreadHalves(int destIndex) {
		// Moves the selected panorama so that its primary half lands on an even index of 2 or
		// more, whichever half is selected.
		int targetStart = destIndex > 1 ? destIndex : 2;
		// keep room for both halves of the spread
		targetStart = targetStart < pages.size()
				&& targetStart + 1 < pages.size() ? targetStart
				: pages.size() - 2;
		AlbumMatPage left = null;
		AlbumMatPage right = null;
		int insertLeftIndex = targetStart;
		int insertRightIndex = targetStart + 1;
		if (((AlbumMatPage) selectedPage).pageType == AlbumMatPage.SECONDARY_PAGE) {
			left = ((AlbumMatPage) selectedPage).getPartner();
			right = (AlbumMatPage) selectedPage;
			// An odd start is rounded down to even, so a destination of 3 places the primary at 2
			// and the secondary at 3.
			insertLeftIndex = (targetStart % 2 == 0) ? targetStart
					: targetStart - 1;
			insertRightIndex = insertLeftIndex + 1;
		} else {
			left = (AlbumMatPage) selectedPage;
			right = ((AlbumMatPage) selectedPage).getPartner();
			insertLeftIndex = targetStart % 2 == 0 ? targetStart : targetStart - 1;
			insertRightIndex = insertLeftIndex + 1;
		}

		// Both halves are removed before either is added, so the insert indexes refer to the list
		// without the pair.
		pages.remove(left);
		pages.remove(right);
		pages.add(insertLeftIndex, left);
		pages.add(insertRightIndex, right);
		rebuildPanels();
		updatePageStates();
	}

	public void insertPanorama(MatPage atPage, String layoutID,
			Map atImageStyle, ImageData image) {
		// make sure we don't have pages that inadvertantly overlap the album
		// covers!!
		setCursorType(Cursor.WAIT_CURSOR);
		// Index 1 is the first page after the cover, and a panorama is refused there.
		if (pages.indexOf(atPage) == 1) {
			String message = "<html><p>A panorama page could not be inserted because this album does not allow images "
					+ "<p>on the inside of the cover. Please insert the panorama in a different location.";
			if (!mainWindow.getAlbumPanel().isFullScreen()) {
				JOptionPane.showMessageDialog(mainWindow, message,
						"Cover Interference", JOptionPane.WARNING_MESSAGE);
			} else {
				JOptionPane.showMessageDialog(mainWindow.getAlbumPanel()
						.getDesignerFrame(), message, "Cover Interference",
						JOptionPane.WARNING_MESSAGE);
			}
			setCursorType(Cursor.DEFAULT_CURSOR);
			return;
		}
		// The page's current images are copied before ensureSpreadPair clears it, so they can be
		// handed to the new primary.
		Map oldImageStyles = new HashMap(atPage.getStyles());
		MatPage[] insertPages = ensureSpreadPair(atPage);
		// The primary's spread area is half a mat wider than spreadSize and the secondary's is the
		// same amount narrower.
		Dimension primarySpreadSize = new Dimension(spreadSize.width
				+ (matSize.width / 2), spreadSize.height);
		Dimension secondarySpreadSize = new Dimension(spreadSize.width
				- (matSize.width / 2), spreadSize.height);
		AlbumMatPage primary = new AlbumMatPage(this, atImageStyle,
				layoutID, matSize, primarySpreadSize, pageSize, insertColor,
				1);
		AlbumMatPage secondary = new AlbumMatPage(this, atImageStyle,
				layoutID, matSize, secondarySpreadSize, pageSize,
				insertColor, 2);
		primary.setPartner(secondary);
		secondary.setPartner(primary);
		// All the old images plus the new one, if any, are given to the primary, which shows the
		// spread's images.
		ArrayList imageList = new ArrayList(oldImageStyles.values());
		if (image != null)
			imageList.add(image);
		primary.setAllLists(imageList, null, imageList, null, null);
		// REORGANIZE PAGE PAIR TO THIS SPREAD
		int index1 = pages.indexOf(insertPages[0]);
		int index2 = pages.indexOf(insertPages[1]);
		// The pair found or made by ensureSpreadPair is swapped in place for the new primary and
		// secondary.
		pages.remove(index1);
		pages.add(index1, primary);
		pages.remove(index2);
		pages.add(index2, secondary);
		atPage.clearContents();
		resizeForPageCount(pages.size());
		rebuildPanels();
		updatePageStates();
		// The primary's list index is recorded, the same kind of value insertSpreadFromFile
		// stores.
		panoramaIndexes.add(new Integer(index1));
		primary.repaint();
		secondary.repaint();
		if (mainWindow.getAlbumPanel().isFullScreen()) {
			// reset the view
			displayPagePair(primary, true);

		}
		setCursorType(Cursor.DEFAULT_CURSOR);
	}

	private MatPage[] ensureSpreadPair(MatPage atPage) {
		MatPage[] returnPages = new MatPage[2];
		int index = pages.indexOf(atPage);
		MatPage first = null;
		MatPage second = null;
		// A neighbour counts as free when getShapes is null or empty. The null tests come first,
		// so the later size() calls only see non-null lists. An even index pairs with the next
		// page and an odd one with the previous page.
		if (index % 2 == 0 && index + 1 < pages.size()
				&& ((AlbumPage) pages.get(index + 1)).getShapes() == null) {
			first = atPage;
			second = (MatPage) pages.get(index + 1);

		} else if (index % 2 == 1
				&& ((AlbumPage) pages.get(index - 1)).getShapes() == null) {
			first = (MatPage) pages.get(index - 1);
			second = atPage;

		} else if (index % 2 == 0 && index + 1 < pages.size()
				&& ((AlbumPage) pages.get(index + 1)).getShapes().size() < 1) {
			first = atPage;
			second = (MatPage) pages.get(index + 1);

		} else if (index % 2 == 1
				&& ((AlbumPage) pages.get(index - 1)).getShapes().size() < 1) {
			first = (MatPage) pages.get(index - 1);
			second = atPage;

		}
		if (second == null || first == null) {
			// we need to insert pages!!

			if (index % 2 == 0) {
				first = atPage;
				second = insertPage(index + 1, null);
				insertPage(index + 2, null);
			} else {
				first = insertPage(index + 1, null);
				second = insertPage(index + 2, null);

			}
			atPage.clearContents();
			hasPageFile(first);
		} else {
			// wipe them clean for the next image
			atPage.clearContents();
			hasPageFile(first);
			hasPageFile(second);
		}
		returnPages[0] = first;
		returnPages[1] = second;
		return returnPages;
	}

	private boolean insertSpreadFromFile(Map apage, int index) {
		// The OppositePageID key marks a saved panorama half. The primary builds its own partner
		// from the same data.
		if (apage.containsKey("OppositePageID")) {
			String matID = (String) apage.get("MatID");
			Dimension mainAreaSize = new Dimension(
					spreadSize.width + (matSize.width / 2),
					spreadSize.height);
			AlbumMatPage primary = new AlbumMatPage(this, matID, this
					.lookupMat((String) apage
							.get("LayoutID")), matSize, mainAreaSize,
					pageSize, apage, insertColor, 1);
			// index is the 1-based file number and the cover is not in the list yet, so the halves
			// go to index-1 and index. Once the cover is added they sit at index and index+1.
			pages.add(index - 1, primary);
			AlbumMatPage secondary = primary.getPartner();
			pages.add(index, secondary);
			panoramaIndexes.add(new Integer(index));
			return true;
		}
		return false;
	}

	public void removeSpread(AlbumMatPage sectionToRemove) {
		removeSpreadAndReplace(sectionToRemove, false, null, null);
	}

	public void removeSpreadAndReplace(AlbumMatPage sectionToRemove,
			boolean replaceWithSingles, String layoutID,
			ImageData srcImage) {
		setCursorType(Cursor.WAIT_CURSOR);

		boolean wasSecondary = false;
		// A secondary half is swapped for its primary so that start is always the spread's left
		// index.
		if (sectionToRemove.pageType == AlbumMatPage.SECONDARY_PAGE) {
			sectionToRemove = sectionToRemove.getPartner();
			wasSecondary = true;
		}
		int start = pages.indexOf(sectionToRemove);
		// The images are collected before the page is cleared, so they can move to a replacement
		// page.
		ArrayList imageList = new ArrayList(sectionToRemove.imagesByLocation
				.values());
		sectionToRemove.clearContents();
		sectionToRemove.clearAllImages(false);
		tryRemovePage(sectionToRemove, false);
		tryRemovePage(sectionToRemove.getPartner(), false);
		if (replaceWithSingles) {
			// p2 is inserted at the same start index and pushes p1 to start+1, so p2 is on the
			// left and p1 on the right.
			MatPage p1 = insertPage(start, null);
			p1.addImageWithCrop(this.lookupMat(layoutID), layoutID,
					srcImage);
			MatPage p2 = insertPage(start, null);
			p2.addImageWithCrop(this.lookupMat(layoutID), layoutID,
					srcImage);
			if (srcImage != null)
				imageList.add(srcImage);
			// The images go to the replacement on the side that was chosen: the right page when a
			// secondary was passed in, the left page otherwise.
			if (wasSecondary) {
				p1.setAllLists(imageList, null, imageList, null, null);
			} else {
				p2.setAllLists(imageList, null, imageList, null, null);
			}
			updatePageStates();
		}
		refreshSize();
		rebuildPanels();
		if (ImageMain.instance.getAlbumPanel().isFullScreen()) {
			// reset the view
			displayPagePair(getPage(start), true);

		}
		// An Integer argument calls List.remove(Object), which removes that index value from the
		// list rather than the element at that position.
		panoramaIndexes.remove(new Integer(start));
		setCursorType(Cursor.DEFAULT_CURSOR);
	}

	/**
	 * Sets the page insert color from the album's InsertColorID.
	 */
	private void applyInsertColor() {
		String colorID = getAlbumProperty("InsertColorID");
		if (colorID != null) {

			// The catalog result is keyed by the colour ID. A missing entry or a missing ID keeps
			// the default black.
			Map colors = catalog.getInsertColors(colorID);

			colors = (Map) colors.get(colorID);
			if (colors == null)
				return;
			String id = (String) colors.get("ID");
			if (id == null)
				return;
			// Only white or ivory, black, brown and gray are known. Any other ID keeps the current
			// colour.
			if (id.compareToIgnoreCase("white") == 0
					|| id.compareToIgnoreCase("ivory") == 0) {
				insertColor = Color.white;
			} else if (id.compareToIgnoreCase("black") == 0) {
				insertColor = Color.black;
			} else if (id.compareToIgnoreCase("brown") == 0) {
				insertColor = new Color(128, 64, 0);
			} else if (id.compareToIgnoreCase("gray") == 0) {
				insertColor = Color.gray;
			}
		}
	}

	private Color getCoverColor() {

		String colorID = getAlbumProperty("CoverColorID");
		if (colorID != null) {
			// The R, G and B strings are parsed as 0 to 255 integers. Without a colour ID or
			// entry, the cover is black.
			Map colors = (Map) catalog.getCoverColors(colorID).get(colorID);
			if (colors != null) {
				int[] rgb = new int[3];
				rgb[0] = Integer.parseInt((String) colors.get("R"));
				rgb[1] = Integer.parseInt((String) colors.get("G"));
				rgb[2] = Integer.parseInt((String) colors.get("B"));
				return new Color(rgb[0], rgb[1], rgb[2]);
			}

		}

		return Color.black;

	}

	private Color getImprintColor() {

		String colorID = getAlbumProperty("CoverImprintingColorID");
		if (colorID != null) {
			// Same lookup as the cover colour, using the imprinting table. The default is white.
			Map colors = (Map) catalog.getCoverTextColors(colorID).get(colorID);
			if (colors != null) {
				int[] rgb = new int[3];
				rgb[0] = Integer.parseInt((String) colors.get("R"));
				rgb[1] = Integer.parseInt((String) colors.get("G"));
				rgb[2] = Integer.parseInt((String) colors.get("B"));
				return new Color(rgb[0], rgb[1], rgb[2]);
			}

		}

		return Color.white;

	}

	public void clearHighlights() {
		// pages is null until the album is built, so nothing is done then.
		if (pages == null)
			return;
		for (Iterator iter = pages.iterator(); iter.hasNext();) {
			AlbumPage item = (AlbumPage) iter.next();
			if (item instanceof MatPage) {
				MatPage mp = (MatPage) item;
				for (Iterator images = mp.imagesByLocation.values()
						.iterator(); images.hasNext();) {
					ImageData image = (ImageData) images.next();
					image.setMarked(false);
				}
			}
		}
		mainWindow.getLightTablePanel().repaint();
	}

	public void unmarkDoNotOrder(String name) {
		// List.remove removes a single occurrence, so a key added twice stays listed once.
		doNotOrderList.remove(name);
	}

	public List getDoNotOrderList() {
		return doNotOrderList;
	}

	/**
	 * The condition reduces to editor.getImage() == image. run() is called directly, so the
	 * refresh happens on the calling thread and no thread is started.
	 */
	public void onImageUpdate(ImageData image) {

		if ((this.editor.albumCropPresent || this.editor.getImage() == image)
				&& this.editor.getImage() == image) {
			new Thread(new Runnable() {
		        final AlbumPanel owner;
		        {
			        this.owner = AlbumPanel.this;
		        }
		        
				public void run() {
					owner.editor.updateOrderDisplay();
				}
			}).run();

		}

	}
	
	public void onImageUpdateWithMeta(ImageData image, CropSet activeCrop) {

		// Same condition and synchronous run() as onImageUpdate. After refreshing the order
		// display it sets the given crop set as the editor's crop mask.
		if ((this.editor.albumCropPresent || this.editor.getImage() == image)
				&& this.editor.getImage() == image) {
			new Thread(new Runnable() {
		        final AlbumPanel owner;
		        {
			        this.owner = AlbumPanel.this;
		        }

		        private final CropSet cropSetCopy = activeCrop;
				public void run() {
					owner.editor.updateOrderDisplay();
					owner.editor.setCropMask(this.cropSetCopy);
				}
			}).run();

		}

	}

	public String getAlbumProperty(String key) {
		// Values are cast to String, so a non-string value such as OrderNumber would throw
		// ClassCastException.
		return (String) albumSpec.get(key);
	}

	public Map getAlbumSpec() {
		return albumSpec;
	}

	/**
	 * Puts the full screen copies back into their pages and shows the given
	 * page again.
	 */
	public void updateDisplayedPage(MatPage activePage) {
		if (fullScreenView != null && pageComponents.size() > 0) {
			if (pageComponents.size() > 0) {
				// Only MatPanel or AlbumImageCanvas copies are written back into their source
				// pages through updateSubPanels.
				for (Iterator mats = pageComponents.entrySet().iterator(); mats
						.hasNext();) {

					Map.Entry item = (Map.Entry) mats.next();
					if (item.getValue() instanceof MatPage) {

						if (item.getValue() instanceof MatPanel) {
							((MatPage) item.getValue())
									.updateSubPanels((AlbumPageView) (MatPanel) item
											.getValue());
							fullScreenView.clearPageListIfAny();
						} else if (item.getValue() instanceof AlbumImageCanvas) {
							((MatPage) item.getValue()).updateSubPanels((AlbumPageView) (AlbumImageCanvas) item
									.getValue());

							fullScreenView.clearPageListIfAny();
						}
					}
				}
			}
			if (pages.indexOf(activePage) >= 0) {
				// Pair mode is kept when more than one copy was shown and a page follows the
				// active one. pageComponents is cleared so the redisplay fills it again. Panoramas
				// only have their zoom set to 2 or 1.
				if (pageComponents.size() > 1
						&& pages.size() > this.pages.indexOf(activePage) + 1) {
					pageComponents.clear();
					if (activePage instanceof AlbumMatPage) {
						((AlbumMatPage) activePage).setZoom(2);
					} else {
						displayPagePair(activePage, true);
					}
				} else {
					pageComponents.clear();
					if (activePage instanceof AlbumMatPage) {
						((AlbumMatPage) activePage).setZoom(1);
					} else {
						displayPagePair(activePage, false);
					}
				}

			}

		}
	}

	public void setFullScreen(boolean fullscreen) {
		// check for old fullscreen
		if (fullScreenView != null && container.getComponentCount() > 0) {
			fullScreenView.clearPageListIfAny();
			container.removeAll();
			container.invalidate();
			container.validate();
			container.repaint();

		}
		// Turning full screen off only clears the container and leaves fullScreenView set.
		if (fullscreen) {
			fullScreenView = new PageGridPanel(this);

			container = this.mainWindow.getAlbumPanel().getDesignerFrame()
					.getCenterPanel();
			container.add(fullScreenView, BorderLayout.CENTER);
			fullScreenView.setFrame(this.mainWindow.getAlbumPanel()
					.getDesignerFrame());
			this.pageComponents = new HashMap();
		}
	}

	public synchronized void refreshCurrentPage() {
		// Shows the last page again with the pair mode it last asked for.
		displayPagePair(currentPage, pairMode);
	}

	public synchronized void displayPagePair(MatPage activePage,
			boolean pagePairMode) {

		if (!mainWindow.getAlbumPanel().isFullScreen()) {
			mainWindow.getAlbumPanel().enableFullScreen();
		}
		currentPage = activePage;
		this.pairMode = pagePairMode;

		fullScreenView.clearPageListIfAny();

		// Pair mode is dropped only when the active page is the last one and the list size is odd.
		// For example, with 7 pages, index 6 is shown alone.
		if (pages.size() > this.pages.indexOf(activePage) + 1
				|| pages.size() % 2 == 0) {

		} else {
			pagePairMode = false;
		}
		int screenWidth = 0;
		int desiredHeight = 0;
		if (!mainWindow.getAlbumPanel().isFullScreen()) {
			screenWidth = fullScreenView.getFrame().getWidth() - 10;
			desiredHeight = fullScreenView.getFrame().getHeight() - 50;
		} else {
			int[] dims = mainWindow.getAlbumPanel().getDesignerFrame()
					.getContentSize();
			screenWidth = fullScreenView.getFrame().getWidth()
					- dims[0];
			desiredHeight = fullScreenView.getFrame().getHeight()
					- dims[1];
		}
		// In pair mode each page gets half the width minus 10.
		if (pagePairMode)
			screenWidth = screenWidth / 2 - 10;
		Dimension pageSize = null;
		// Wider pages fit the width and taller ones fit the height, which is reduced by a further
		// 50 in single mode. Example: a 12 by 8 page in a 490 by 600 half gives 490 by 326.
		if (this.pageSize.getWidth() / this.pageSize.getHeight() > (double) (screenWidth)
				/ (double) desiredHeight) {
			pageSize = new Dimension(screenWidth,
					(int) (screenWidth * (this.pageSize.getHeight() / this.pageSize
							.getWidth())));
		} else {
			if (!pagePairMode)
				desiredHeight -= 50;
			pageSize = new Dimension((int) (desiredHeight * (this.pageSize
					.getWidth() / this.pageSize.getHeight())),
					desiredHeight);
		}

		AlbumPage resized = (AlbumPage) activePage.resize(pageSize,
				new Dimension(0, 0), true);
		((MatPage) resized).imagesByLocation = activePage.imagesByLocation;
		if (pagePairMode) {
			int pgIndex = this.pages.indexOf(activePage);
			AlbumPage pageToPair = null;
			// An even index pairs with the next page, any other index with the previous one.
			if (pgIndex % 2 == 0 && pages.size() > pgIndex + 1) {
				pageToPair = (AlbumPage) this.pages.get(pgIndex + 1);
			} else {
				pageToPair = (AlbumPage) this.pages.get(pgIndex - 1);
			}

			AlbumPage partnerResized = null;
			if (pageToPair instanceof AlbumMatPage) {
				partnerResized = (AlbumPage) ((AlbumMatPage) pageToPair)
						.resize(pageSize, new Dimension(0, 0), true);
				((MatPage) partnerResized).imagesByLocation = ((MatPage) pageToPair).imagesByLocation;
					
				// Resized panorama halves are partnered with each other so the copies refer to
				// each other, not to the originals.
				if (resized instanceof AlbumMatPage) {
					((AlbumMatPage) partnerResized)
							.setPartner(((AlbumMatPage) resized));
					((AlbumMatPage) resized)
							.setPartner(((AlbumMatPage) partnerResized));
				}
			} else if (pageToPair instanceof MatPage) {
				 partnerResized = (AlbumPage) ((MatPage) pageToPair)
				 .resize(pageSize, new Dimension(0, 0), true);
				 ((MatPage) partnerResized).imagesByLocation = ((MatPage) pageToPair).imagesByLocation;
			} else {
				partnerResized = ((TextPage) pageToPair).resized(
						pageSize, (int) pageSize.getWidth() * 1 / 3);
			}

			pageComponents.put(pageToPair, partnerResized);
			// The even-indexed page is always added first, so it shows on the left.
			if (pgIndex % 2 == 0) {
				fullScreenView.addPage(resized);
				fullScreenView.addPage(partnerResized);
			} else {
				fullScreenView.addPage(partnerResized);
				fullScreenView.addPage(resized);
			}

		} else {
			fullScreenView.addPage(resized);
		}

		// Each original is mapped to its copy so updateDisplayedPage can copy edits back.
		pageComponents.put(activePage, resized);
		container.invalidate();
		container.validate();
		container.repaint();
	}

	public void displayPage(MatPage activePage, boolean pagePairMode) {

		// Any existing view is discarded: its separate frame is disposed outside the designer, or
		// the designer container's first component is removed.
		if (fullScreenView != null) {
			if (!mainWindow.getAlbumPanel().isFullScreen()) {
				if (fullScreenView.getFrame() != null) {
					fullScreenView.getFrame().dispose();
				}
				fullScreenView.removeAllPages();
			} else if (container.getComponentCount() > 0) {

				fullScreenView.removeAllPages();
				container.remove(0);
			}
			fullScreenView = null;
		}

		if (pageComponents == null) {
			pageComponents = new HashMap();
		}
		// Same single-page fallback for the last page of an odd-sized list as in displayPagePair.
		if (pages.size() > this.pages.indexOf(activePage) + 1
				|| pages.size() % 2 == 0) {

		} else {
			pagePairMode = false;
		}
		mainWindow.setCursor(Cursor
				.getPredefinedCursor(Cursor.WAIT_CURSOR));
		if (fullScreenView == null) {
			fullScreenView = new PageGridPanel(this);
			if (!mainWindow.getAlbumPanel().isFullScreen()) {
				// createFullScreenFrame also sets container to the new frame's content pane, which
				// the next line needs.
				JFrame frame = createFullScreenFrame();
				container.add(fullScreenView);
				fullScreenView.setFrame(frame);
				final PageGridPanel pageGrid = fullScreenView;
				frame.addWindowListener(new WindowAdapter() {
					final AlbumPanel owner;
					{
						owner = AlbumPanel.this;
					}
					
					private final PageGridPanel pageGridCopy = pageGrid;
					// Closing the window empties the grid's pages.
					public void windowClosing(WindowEvent e) {
						pageGridCopy.removeAllPages();
					}
				});
			} else {
				container = this.mainWindow.getAlbumPanel()
						.getDesignerFrame().getCenterPanel();
				container.add(fullScreenView, BorderLayout.CENTER);
				fullScreenView.setFrame(this.mainWindow.getAlbumPanel()
						.getDesignerFrame());
			}
		}

		int screenWidth = 0;
		int desiredHeight = 0;
		if (!mainWindow.getAlbumPanel().isFullScreen()) {
			screenWidth = fullScreenView.getFrame().getWidth() - 10;
			desiredHeight = fullScreenView.getFrame().getHeight() - 50;
		} else {
			int[] dims = mainWindow.getAlbumPanel().getDesignerFrame()
					.getContentSize();
			screenWidth = fullScreenView.getFrame().getWidth()
					- dims[0];
			desiredHeight = fullScreenView.getFrame().getHeight()
					- dims[1];
		}
		if (pagePairMode)
			screenWidth = screenWidth / 2 - 10;
		// Same aspect fit as displayPagePair, without the extra 50-pixel cut in single mode. The
		// copies here are not given the originals' imagesByLocation.
		Dimension pageSize = null;
		if (this.pageSize.getWidth() / this.pageSize.getHeight() > (double) (screenWidth)
				/ (double) desiredHeight) {
			pageSize = new Dimension(screenWidth,
					(int) (screenWidth * (this.pageSize.getHeight() / this.pageSize
							.getWidth())));
		} else {

			pageSize = new Dimension((int) (desiredHeight * (this.pageSize
					.getWidth() / this.pageSize.getHeight())),
					desiredHeight);
		}

		AlbumPage resized = (AlbumPage) activePage.resize(pageSize,
				new Dimension(0, 0), true);
		if (pagePairMode) {
			int pgIndex = this.pages.indexOf(activePage);
			AlbumPage pageToPair = null;
			if (pgIndex % 2 == 0 && pages.size() > pgIndex + 1) {
				pageToPair = (AlbumPage) this.pages.get(pgIndex + 1);
			} else {
				pageToPair = (AlbumPage) this.pages.get(pgIndex - 1);
			}

			AlbumPage partnerResized = null;
			if (pageToPair instanceof AlbumMatPage) {
				partnerResized = (AlbumPage) ((AlbumMatPage) pageToPair)
						.resize(pageSize, new Dimension(0, 0), true);

				if (resized instanceof AlbumMatPage) {
					((AlbumMatPage) partnerResized)
							.setPartner(((AlbumMatPage) resized));
					((AlbumMatPage) resized)
							.setPartner(((AlbumMatPage) partnerResized));
				}
			} else if (pageToPair instanceof MatPage) {
				partnerResized = (AlbumPage) ((MatPage) pageToPair)
						.resize(pageSize, new Dimension(0, 0), true);

			} else {
				partnerResized = ((TextPage) pageToPair).resized(
						pageSize, (int) pageSize.getWidth() * 1 / 3);
			}

			pageComponents.put(pageToPair, partnerResized);
			if (pgIndex % 2 == 0) {
				fullScreenView.addPage(resized);
				fullScreenView.addPage(partnerResized);
			} else {
				fullScreenView.addPage(partnerResized);
				fullScreenView.addPage(resized);
			}

		} else {
			fullScreenView.addPage(resized);
		}

		pageComponents.put(activePage, resized);
		mainWindow.setCursor(Cursor
				.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
		container.invalidate();
		container.validate();
		container.repaint();
		if (!mainWindow.getAlbumPanel().isFullScreen()) {
			// A separate frame is maximized after layout. On macOS it is repainted once more.
			SwingReflectionHelper
					.maximizeFrame(fullScreenView.getFrame());
			if (SystemPreferences.isMacOs) {
				fullScreenView.repaint();
			}
		}
	}

	public JFrame createFullScreenFrame() {
		JFrame frame = new JFrame();
		container = frame.getContentPane();
		frame.setTitle("Album Full Screen");
		frame.setSize(600, 600);
		frame.setIconImage(mainWindow.getIconImage());
		frame.setVisible(true);
		SwingReflectionHelper.maximizeFrame(frame);
		final JFrame frameCopy = frame;
		// Escape clears the full-screen state and then disposes the frame.
		frameCopy.addKeyListener(new KeyAdapter() {
			
			final AlbumPanel owner;
			{
				owner = AlbumPanel.this;
			}
			
			public void keyPressed(KeyEvent evt) {
				if (evt.getKeyCode() == KeyEvent.VK_ESCAPE) {
					owner.clearFullScreen();
					frameCopy.dispose();
				}
			}
		});

		return frame;
	}

	public void clearFullScreen() {
		this.fullScreenView = null;
		container = null;
		// pageComponents must not be null here. displayPage creates it before any frame exists.
		this.pageComponents.clear();
	}

	public void removeImageFromPages(ImageData imageToRemove) {
		for (Iterator pge = this.pages.iterator(); pge.hasNext();) {
			AlbumPage aPage = (AlbumPage) pge.next();
			if (aPage instanceof MatPage) {
				MatPage temp = (MatPage) aPage;
				Map source = temp.getStyles();
				if (source.containsValue(imageToRemove)) {
					Iterator concrete = source.entrySet().iterator();
					while (concrete.hasNext()) {
						Map.Entry style = (Map.Entry) concrete.next();
						// Images are matched by reference and removed by their style key.
						if ((ImageData) style.getValue() == imageToRemove) {
							temp.removeImage((String) style.getKey());
						}
					}
				}
			}

		}
	}

	public void removeMatchingLinks(CropSet crop) {
		// Crop set IDs are stored as Long property values, so a boxed Long is used for
		// containsValue and equals.
		Long cropID = new Long(crop.getCropSetId());
		for (Iterator pge = this.pages.iterator(); pge.hasNext();) {
			AlbumPage aPage = (AlbumPage) pge.next();
			if (aPage instanceof MatPage) {
				MatPage temppage = (MatPage) aPage;
				Map properties = temppage.getProperties();
				if (properties.containsValue(cropID)) {
					Iterator concrete = properties.entrySet().iterator();
					while (concrete.hasNext()) {
						Map.Entry style = (Map.Entry) concrete.next();
						if (((Long) style.getValue()).equals(cropID)) {
							temppage
									.removeImage((String) style
											.getKey());
						}
					}

				}

			}

		}
	}

	public void markDoNotOrder(String key) {
		doNotOrderList.add(key);
	}

	public void adjustOrderState(ImageData image, int qty) {
		String imageID = image.getStorageKey();

		// A positive quantity adds one occurrence. Otherwise one occurrence is removed, and the
		// image is unmarked only when none is left. For example, added twice and reduced once, it
		// stays marked.
		if (qty > 0)
			doNotOrderList.add(imageID);
		else {
			doNotOrderList.remove(imageID);
			if (!doNotOrderList.contains(imageID)) {
				image.setMarked(false);
				mainWindow.getLightTablePanel().repaint();
			}

		}
	}

	public void flushPageEdits() {
		// Clears the contents of every MatPage and leaves the cover alone.
		for (Iterator pge = pages.iterator(); pge.hasNext();) {
			AlbumPage aPage = (AlbumPage) pge.next();
			if (aPage instanceof MatPage) {
				((MatPage) aPage).clearContents();
			}
		}
	}

	public void applyImageOrder(ImageData image, String matID,
			int way2Order, String imageID,
			String order, CropSet cropID, String correlationID) {
		adjustOrderState(image, way2Order);

		// The branch depends on where the pair was first seen. A stored imageID+order entry
		// decides the target, and a negative change also deletes that entry. An empty target
		// records a count through setCorrelation, and a size places an order.
		if (uncorrelatedOrders.containsKey(imageID + order)) {
			String next = (String) uncorrelatedOrders.get(imageID + order);
			if (way2Order < 0)
				removeUncorrelated(order, image, way2Order, imageID);
			if ("".equals(next) || next == null)
				setCorrelation(image, matID, way2Order);
			else {
				placeImageOnPage(image, cropID, (PrintSize) imagesByKey
						.get(next), way2Order);

			}
		} else {
			// A known correlation, in either orientation, records matID as this pair's
			// uncorrelated target, then counts or orders it the same way.
			if (this.correlations.containsKey(correlationID)
					|| this.correlations
							.containsKey(mirrorSizeKey(correlationID))) {
				putUncorrelated(matID, order, imageID);
				if ("".equals(matID) || matID == null)
					setCorrelation(image, matID, way2Order);
				else {
					placeImageOnPage(image, cropID, (PrintSize) imagesByKey
							.get(matID), way2Order);
				}
			} else {
				// Otherwise a matID listed in imageList in either orientation is counted under the
				// matching key, and any other non-null matID is ordered as a size.
				if (imageList.contains(matID)) {
					setCorrelation(image, matID, way2Order);
				} else if (imageList.contains(mirrorSizeKey(matID))) {
					setCorrelation(image, mirrorSizeKey(matID),
							way2Order);
				} else if (matID != null) {

					// it is a size. Place it automatically on the page
					placeImageOnPage(image, cropID, (PrintSize) imagesByKey
							.get(matID), way2Order);
				}
			}
		}
	}

	private void placeImageOnPage(ImageData image, CropSet cropID,
			PrintSize pgSize, int way2Order) {
		if (pgSize == null || image == null)
			return;
		OrderProcessor order = mainWindow.getProject().getCurrentOrder();
		// Example: order multiple 2, current quantity 3 and way2Order -1 give 1, which is passed
		// as the new total. From a current quantity of 1 the result is clamped at 0 and the crop
		// set is removed.
		int qty = way2Order * pgSize.getOrderMultiple();
		int amt = order.getQuantity(image, cropID, pgSize) + qty;
		qty = amt >= 0 ? amt : 0;

		if (qty == 0)
			order.removeCropSet(image, cropID);
		else
			order.addQuantity(image, cropID, pgSize, qty);
	}

	public OrderProcessor getPageStore() {
		// Reads the current order on every call, so it follows order switches.
		return mainWindow.getProject().getCurrentOrder();
	}

	public String resolveImageId(String rectangleID, String said,
			String correlationID) {
		return resolveImageIdChecked(rectangleID, said, correlationID, null,
				true);
	}

	/**
	 * Resolves the destination size for an image.
	 *
	 * @return the destination identifier, ALREADY_IN_ALBUM, or null when unresolved
	 */
	public String resolveImageIdChecked(String rectangleID, String said,
			String correlationID, String selectedKey,
			boolean imageAlreadyInAlbum) {
		String mirror = mirrorSizeKey(rectangleID);
		// ALREADY_IN_ALBUM is only possible with a selected key and the flag false. resolveImageId
		// passes null and true, so it never gets that result.
		if (selectedKey != null && !imageAlreadyInAlbum
				&& doNotOrderList.contains(selectedKey)) {
			return ALREADY_IN_ALBUM;
		}
		if (imagesById.containsKey(rectangleID)) {
			return rectangleID;
		} else if (imagesById.containsKey(mirror)) {
			return rectangleID;
		} else if (uncorrelatedOrders.containsKey(said + correlationID)) {

			return (String) uncorrelatedOrders.get(said + correlationID);

		} else if (correlations.containsKey(rectangleID)) {
			return (String) correlations.get(rectangleID);
		} else if (correlations.containsKey(mirror)) {
			// The mirrored match's target is mirrored back to fit the orientation asked for. For
			// example, "10x8" with "8x10" mapped to "8x12" returns "12x8".
			return mirrorSizeKey((String) correlations.get(mirror));
		}

		else if (imageList.contains(rectangleID)) {
			return rectangleID;
		} else if (imageList.contains(mirror)) {
			return rectangleID;
		}
		return null;
	}

	public String mirrorSizeKey(String original) {
		// Swaps the parts around the first 'x': "4x6" becomes "6x4" and "8.5x11" becomes "11x8.5".
		// A key without 'x' makes substring(0, -1) throw.
		String perfect = original.substring(original.indexOf("x") + 1);
		perfect += "x" + original.substring(0, original.indexOf("x"));
		return perfect;
	}

	public void setImageData(Map correlated, ArrayList toReset) {
		// Null arguments keep the current map or list.
		if (correlated != null)
			correlations = correlated;

		if (toReset != null)
			imageList = toReset;
	}

	public void setCorrelation(ImageData image, String correlationID,
			int way2Order) {
		if (correlationID != null && image != null) {
			Map orderCount = null;
			if (imageCounts.containsKey(image.getStorageKey())) {
				orderCount = (Map) imageCounts.get(image
						.getStorageKey());
				// The new change is added to the previous count for this correlation ID, and that
				// entry is then removed.
				if (orderCount.containsKey(correlationID)) {
					int previous = ((Integer) orderCount.get(correlationID))
							.intValue();

					way2Order += previous;
					orderCount.remove(correlationID);
				}

			} else
				orderCount = new HashMap();

			// A positive total is stored. Otherwise the whole image entry is removed, including
			// its other correlation IDs. For example, a previous 2 plus -2 removes the image.
			if (way2Order > 0) {
				orderCount.put(correlationID, new Integer(way2Order));
				imageCounts.put(image.getStorageKey(), orderCount);
			} else {
				imageCounts.remove(image.getStorageKey());
			}

			// save it now
			AlbumStorage.saveUnorderedImages(imageCounts,
					getUnorderedImagesFile());
		}
	}

	public String lookupUncorrelated(String order, String imageID) {
		// Keys are imageID followed by the order string, the same concatenation that
		// putUncorrelated and removeUncorrelated use.
		return (String) uncorrelatedOrders.get(imageID + order);
	}

	public void putUncorrelated(String matID, String said, String imageID) {
		// The said argument is used as the order part of the key.
		uncorrelatedOrders.put(imageID + said, matID);
		// save it NOW.
		AlbumStorage.saveUncorrelatedOrders(uncorrelatedOrders,
				getUncorrelatedFile());
	}

	public void removeUncorrelated(String order, ImageData image, int way2Order,
			String imageID) {
		uncorrelatedOrders.remove(imageID + order);
		// save it NOW.
		AlbumStorage.saveUncorrelatedOrders(uncorrelatedOrders,
				getUncorrelatedFile());
	}

	private File getUnorderedImagesFile() {
		File out = new File(projectDir, "UnorderedImages");
		if (!out.getParentFile().exists())
			out.getParentFile().mkdirs();
		return out;
	}

	public File getAlbumFile() {
		return getAlbumsDir(mainWindow.getProject());
	}

	public static File getAlbumsDir(ImageProject project) {
		// Returns the size-correlations file from SystemPreferences, creating its parent folder
		// first. loadCorrelations and saveCorrelationsToAlbum use it.
		File out = SystemPreferences.getSizeCorrelationsFile();
		if (!out.getParentFile().exists())
			out.getParentFile().mkdirs();
		return out;
	}

	private File getSizeCorrelationsFile(ImageProject project) {
		// Per-album SizeCorrelations file under Albums/<AlbumID>, read by loadSizeCorrelations and
		// written by saveCorrelations.
		File out = new File(project.getProjectDir().toString()
				+ File.separator + this.albumsFolder + File.separator
				+ (String) albumSpec.get("AlbumID"), "SizeCorrelations");
		if (!out.getParentFile().exists())
			out.getParentFile().mkdirs();
		return out;
	}

	public void saveCorrelations() {
		AlbumStorage.saveKeyValueMap(correlations,
				getSizeCorrelationsFile(mainWindow.getProject()));
	}

	public void saveCorrelationsToAlbum() {
		AlbumStorage.saveKeyValueMap(correlations, getAlbumFile());
	}

	public Map loadCorrelations() {
		return AlbumStorage.loadDoNotOrderMap(getAlbumsDir(mainWindow
				.getProject()));

	}

	public Map loadSizeCorrelations() {
		return AlbumStorage.loadDoNotOrderMap(getSizeCorrelationsFile(mainWindow
				.getProject()));
	}

	private File getSettingsFile() {
		return getPrefsFile(mainWindow.getProject());
	}

	public static File getPrefsFile(ImageProject project) {
		String fileName = null;
		if (project.getLab() != null)
			fileName = project.getLab().getLabName();
		if (fileName == null)
			fileName = project.getProjectName();
		// Returns the do-not-order list file from SystemPreferences after creating its parent
		// folder.
		File out = SystemPreferences.getDoNotOrderListFile();
		if (!out.getParentFile().exists())
			out.getParentFile().mkdirs();
		return out;
	}

	public void saveLayoutList() {
		AlbumStorage.saveDoNotOrderList((ArrayList) imageList, mainWindow
				.getProject());
	}

	// Saved Data Retrieval
	public ArrayList loadImageList() {
		return AlbumStorage.loadDoNotOrderList(mainWindow.getProject());
	}

	public Map loadUncorrelatedOrders() {
		File file = getUncorrelatedFile();
		// A missing file gives an empty map, so a new album starts with no entries.
		if (file.exists()) {
			AlbumStorage.OpenUncorrelatedOrders favParser = new AlbumStorage.OpenUncorrelatedOrders(
					file);
			return favParser.getOrders();
		}
		return new HashMap();
	}

	private File getUncorrelatedFile() {
		File out = new File(projectDir + File.separator
				+ this.albumsFolder + File.separator
				+ (String) albumSpec.get("AlbumID"), "UncorrelatedOrders.uo");
		if (!out.getParentFile().exists())
			out.getParentFile().mkdirs();

		return out;
	}

	private Map loadUnorderedImages() {
		// Missing file gives an empty map. The path depends on projectDir, so it must be set
		// first.
		if (getUnorderedImagesFile().exists()) {
			AlbumStorage.OpenUnorderedImages favParser = new AlbumStorage.OpenUnorderedImages(
					getUnorderedImagesFile());
			return favParser.getImages();
		}
		return new HashMap();
	}

	// BOOK functions
	public int indexOfPage(MatPage page) {
		return pages.indexOf(page);
	}

	public MatPage getPage(int pageNum) {
		// Negative numbers give null after a message. Past the end, List.get throws.
		if (pageNum < 0) {
			System.out.println("BAD PAGE NUMBER: BuildAlbum.getAlbumPage()");
			return null;
		}
		return (MatPage) pages.get(pageNum);
	}

	public File pageFile(MatPage page) {
		return pageFileAt(pages.indexOf(page));
	}

	/**
	 * Returns the .ap file of the page at the given index, or null for a
	 * negative index.
	 * 
	 * @param page
	 * @return
	 */
	public File pageFileAt(int page) {
		if (page < 0) {
			System.out.println("ERRROR NEG PAGE NUMBER");
			return null;
		}
		File aFile = null;
		// The path is Albums/<AlbumID>/<index>.ap, so list index 3 maps to "3.ap" and the cover to
		// "0.ap". Missing folders are created.
		aFile = new File(projectDir + File.separator
				+ this.albumsFolder + File.separator
				+ (String) albumSpec.get("AlbumID"), String.valueOf(page)
				+ ".ap");
		if (!aFile.getParentFile().exists())
			aFile.getParentFile().mkdirs();
		return aFile;

	}

	public void updatePageStates() {
		if (pages.size() > 0) {
			// page 0 is the cover
			int pgNum = 0;
			// A LinkedList snapshot is iterated so list edits during updateView cannot break the
			// loop. Index 0, the cover, is skipped and every other entry is cast to MatPage.
			for (Iterator pages = (new LinkedList(this.pages)).iterator(); pages
					.hasNext(); pgNum++) {

				if (pgNum != 0) {
					(((MatPage) pages.next())).updateView();
				} else
					pages.next();
			}
		}
	}

	public boolean hasPageFile(MatPage ap) {
		return FileUtils.isWritable(pageFile(ap));
	}

	public void openMatEditor() {
		new DefaultMatsDialog(this.catalog, this, getMatDefaults());
	}

	public File getSizeFile() {
		// Per-size mat defaults file (.dm) in the album company's folder, read first by
		// loadMatDefaultsMap.
		File out = new File(SystemPreferences.albumCompaniesDir
				+ File.separator + this.albumSpec.get("AlbumDirectory"),
				this.albumSpec.get("AlbumSizeID") + ".dm");
		if (!out.getParentFile().exists())
			out.getParentFile().mkdirs();
		return out;
	}

	public void startMatDefaultsLoad() {
		// Each call starts a new thread, which builds the defaults cache through getMatDefaults if
		// needed.
		SetMatDefaults load = new SetMatDefaults();
		load.start();
	}

	// applies the mat defaults to every page after the cover
	private class SetMatDefaults extends Thread {
		public void run() {

			Map idTbl = getMatDefaults();
			int i = 0;
			// Iterates over a copy of the page list. Every page after index 0 gets its colours set
			// from this thread.
			for (Iterator pages = new ArrayList(AlbumPanel.this.pages).iterator(); pages
					.hasNext(); i++) {
				Object item = pages.next();
				// if first index we can't set defaults...
				if (i != 0)
					((MatPage) item).setColors(idTbl);
			}
		}
	}

	// LAYOUT/MAT DEFAULTS
	public synchronized Map getMatDefaults() {
		// Builds the cache once. Each key maps to a two-element list: the mat ID at 0 and its
		// looked-up mat map at 1. The method is synchronized, so the background thread and UI
		// callers build it only once.
		if (matDefaults == null) {
			Map defaults = loadMatDefaultsMap();
			matDefaults = new HashMap();
			for (Iterator i = defaults.entrySet().iterator(); i.hasNext();) {

				ArrayList list = new ArrayList();
				Map.Entry entry = (Map.Entry) i.next();
				list.add(0, entry.getValue());
				list.add(1, lookupMat((String) entry.getValue()));
				matDefaults.put(entry.getKey(), list);
			}
		}
		return matDefaults;
	}

	public void setMatDefaults(Map defaults) {
		// A null map keeps the current defaults. The new table replaces the cache in memory only
		// and is not saved here.
		if (defaults == null)
			return;
		else {
			matDefaults = new HashMap();
			for (Iterator i = defaults.entrySet().iterator(); i.hasNext();) {
				ArrayList list = new ArrayList();
				Map.Entry entry = (Map.Entry) i.next();

				list.add(0, entry.getValue());
				list.add(1, lookupMat((String) entry.getValue()));
				matDefaults.put(entry.getKey(), list);
			}

		}
	}

	private Map loadMatDefaultsMap() {
		// Falls back from the .dm file to the catalog's ID table for this size, then to an empty
		// map, so callers never get null.
		Map out = AlbumStorage.loadMatMap(getSizeFile());
		if (out == null) {
			out = catalog
					.parseIdTable((String) albumSpec.get("AlbumSizeID"));
		}
		if (out == null)
			out = new HashMap();
		return out;
	}

	private Map ensureMatDefaults() {
		// While the cache is empty, this starts the background load and returns an empty map.
		if (matDefaults == null) {
			startMatDefaultsLoad();
			return new HashMap();
		} else
			return matDefaults;
	}

	// Mat favorites
	public File getFavoritesFile() {
		File out = new File(SystemPreferences.albumCompaniesDir
				+ File.separator + this.albumSpec.get("AlbumDirectory"),
				this.albumSpec.get("AlbumSizeID") + ".favs");
		if (!out.getParentFile().exists())
			out.getParentFile().mkdirs();
		return out;
	}

	private ArrayList loadFavorites() {
		// A missing or unreadable favourites list becomes an empty one, so getFavorites never
		// returns null.
		ArrayList out = AlbumStorage.loadMatList(getFavoritesFile());
		if (out == null)
			out = new ArrayList();
		return out;
	}

	public ArrayList getFavorites() {
		return this.favorites;
	}

	public void saveFavorites() {
		AlbumStorage.saveMatList(this.favorites, getFavoritesFile());
	}

	public void setOrderInfo(boolean readOnly, String orderNo, String orderID) {
		this.readOnly = readOnly;
		this.orderName = orderNo;
		orderLabel = orderID;
		// Also clears the light table's dragging flag.
		this.resetSelectionFlag();
	}
	
	private void resetSelectionFlag(){
		ImageMain.instance.getLightTablePanel().getLightTable().dragging = false;
	}

	public String getOrderLabel() {
		return orderLabel;
	}

	public String getOrderName() {
		return orderName;
	}

	/* getters and setters */
	public AlbumDataStore getCatalog() {
		return this.catalog;
	}

	public Map getCorrelations() {
		return this.correlations;
	}

	public List getImageList() {
		return this.imageList;
	}

	public List getPages() {
		return this.pages;
	}

	public Map getUncorrelated() {
		return this.uncorrelatedOrders;
	}

	public Color getInsertColor() {
		return this.insertColor;
	}

	public Map getImageMap() {
		return this.imagesById;
	}

	public void processLastPage() {
		// The dialog's index is shifted up by one before moving selectedPage.
		MovePageDialog dialog = new MovePageDialog(this.pages.size() - 1);
		if (dialog != null) {
			dialog.present();
		}
		if (dialog.isAccepted()) {
			setCursorType(Cursor.WAIT_CURSOR);

			movePageTo(dialog.getIndex() + 1);
			setCursorType(Cursor.DEFAULT_CURSOR);
		}

	}

	/**
	 * Scrolling uses the preferred size and fixed 10-pixel steps. Since the panel tracks neither
	 * viewport dimension, scroll bars appear once the pages outgrow the view.
	 */
	public Dimension getPreferredScrollableViewportSize() {

		return getPreferredSize();
	}

	public int getScrollableBlockIncrement(Rectangle visibleRect,
			int orientation, int direction) {
		return 10;
	}

	public boolean getScrollableTracksViewportHeight() {

		return false;
	}

	public boolean getScrollableTracksViewportWidth() {

		return false;
	}

	public int getScrollableUnitIncrement(Rectangle visibleRect,
			int orientation, int direction) {
		return 10;
	}

	public void moveTo(Point location) {
		// Drag-over positions from the drop handler are turned into autoscrolling.
		autoscroll(location);
	}

	public void itemsDropped(ArrayList items, Point mouseLocation) {

	}

	public void clearContents() {
	}

	// drag autoscrolling methods here

	Insets autoscrollInsets = new Insets(0, 0, 0, 0);

	public int autoscrollMargin() {
		// With baseSize 105 the margin is 52, by integer division.
		return baseSize / 2;
	}

	public void autoscroll(Point cursorLocation) {
		int margin = autoscrollMargin();

		int top = 0;
		int left = 0;
		int bottom = 0;
		int right = 0;

		Dimension size = getSize();
		Rectangle outer = getVisibleRect();

		int bottomEdge = outer.y + outer.height;
		int rightEdge = outer.x + outer.width;

		// set margins
		if ((cursorLocation.y - outer.y) <= (margin) && outer.y > 0)
			top = (margin - (cursorLocation.y - outer.y)) / 2;

		// Horizontal scrolling always moves a full margin once the cursor is inside it.
		if ((cursorLocation.x - outer.x) <= (margin) && outer.x > 0)
			left = (margin);

		if ((bottomEdge - cursorLocation.y) <= (margin) && bottomEdge < size.height)
			bottom = (margin - (bottomEdge - cursorLocation.y)) / 2;

		if ((rightEdge - cursorLocation.x) <= (margin) && rightEdge < size.width)
			right = (margin);

		outer.x += (right - left);
		outer.y += (bottom - top);

		scrollRectToVisible(outer);
	}

	public Insets getAutoscrollInsets() {
		int margin = autoscrollMargin();
		Dimension size = getSize();
		Rectangle outer = getVisibleRect();

		// Insets are measured from the panel's edges, so the visible region counts too. A visible
		// top of 200 gives a top inset of 252. One Insets object is reused across calls.
		autoscrollInsets.top = outer.y + margin;
		autoscrollInsets.left = outer.x + margin;
		autoscrollInsets.bottom = size.height - (outer.y + outer.height)
				+ margin;
		autoscrollInsets.right = size.width - (outer.x + outer.width) + margin;
		return autoscrollInsets;
	}

	// inner classes

	private class MyFileFilter implements FilenameFilter {
		final AlbumPanel owner;
		{
			owner = AlbumPanel.this;
		}
		
		public boolean accept(File f, String s) {
			// Case-insensitive, so ".ap" and ".AP" files are both album pages.
			s = s.toUpperCase();
			return s.endsWith(".AP");
		}
	}

	/**
	 * Label that accepts drag-overs only to autoscroll the album. Its drop callbacks do nothing.
	 */
	public class MyScrollLabel extends JLabel implements ImageDropHandler.DnDListener {
		final AlbumPanel owner;
		{
			owner = AlbumPanel.this;
		}
		
		public MyScrollLabel(String text) {
			super(text);

			installDropTarget();
		}

		public void imageDropped(ImageData image, Point location,
				String orderString) {
		}

		public void installDropTarget() {
			ImageDropHandler dh = new ImageDropHandler(this);
			setDropTarget(new DropTarget(this, dh));
			dh.setDropTarget(getDropTarget());
		}

		public void moveTo(Point contextPoint) {
			autoscrollTo(contextPoint);
		}

		public void autoscrollTo(Point cursorLocation) {
			// The cursor point is converted to album coordinates by adding the wrapper's location
			// in the album and the label's location in the wrapper.
			Point p = getParent().getLocation();
			Point p2 = getLocation();
			owner.mainWindow.getAlbumPanel().getAlbum().autoscroll(
					new Point(p.x + cursorLocation.x + p2.x, p.y
							+ cursorLocation.y + p2.y));
		}

		public void itemsDropped(ArrayList items, Point mouseLocation) {

		}

		public void clearContents() {
		}
	}

	/**
	 * Title shown above a page, made from the page's tool tip text.
	 */
	public class MyScrollLabel2 extends JPanel implements ImageDropHandler.DnDListener {
		private String text = "";
		final AlbumPanel owner;
		{
			owner = AlbumPanel.this;
		}
		
		public MyScrollLabel2(String text) {
			super();
			this.text = text;

			installDropTarget();
		}

		/**
		 * Draws the text in a 10-point font with its baseline at y=9, so it fits the top of the
		 * wrapper.
		 */
		public void paintComponent(Graphics g) {
			Graphics2D g2d = (Graphics2D) g;
			g2d.setFont(new Font("MatFont", Font.PLAIN, 10));
			g2d.drawString(this.text, 0, 9);
		}

		public void setText(String text) {
			// Only stores the text. It appears at the next repaint.
			this.text = text;
		}

		public void imageDropped(ImageData image, Point location,
				String orderString) {
		}

		public void installDropTarget() {
			ImageDropHandler dh = new ImageDropHandler(this);
			setDropTarget(new DropTarget(this, dh));
			dh.setDropTarget(getDropTarget());
		}

		public void moveTo(Point contextPoint) {
			autoscrollTo(contextPoint);
		}

		public void autoscrollTo(Point cursorLocation) {
			// Same conversion as MyScrollLabel: wrapper location plus own location plus cursor
			// point, passed to the album's autoscroll.
			Point p = getParent().getLocation();
			Point p2 = getLocation();
			owner.mainWindow.getAlbumPanel().getAlbum().autoscroll(
					new Point(p.x + cursorLocation.x + p2.x, p.y
							+ cursorLocation.y + p2.y));
		}

		public void itemsDropped(ArrayList items, Point mouseLocation) {

		}

		public void clearContents() {
		}
	}
}
