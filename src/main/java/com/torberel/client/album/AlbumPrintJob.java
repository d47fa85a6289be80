/*
 * Prints an album panel's pages as a grid of thumbnails, optionally followed by a numbered list of
 * image names, by acting as both the Pageable and the Printable of one PrinterJob. The constructor
 * does the layout up front: it derives a scale from the source resolution, selects the album
 * pages, slices them into per-sheet groups, records running image counts per sheet and works out
 * rows per list page. At print time renderPage and drawPage build thumbnails for one sheet's slice
 * and draw them into an offscreen image at source resolution, and print scales that image back
 * down to points. Starting the thread runs the dialog and the print job off the caller's thread.
 */
package com.torberel.client.album;

import com.torberel.utils.PageRenderer;
import com.torberel.utils.ImageData;
import com.torberel.utils.SystemPreferences;
import com.torberel.utils.SwingUtils;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.Window;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.awt.print.PageFormat;
import java.awt.print.Pageable;
import java.awt.print.Paper;
import java.awt.print.Printable;
import java.awt.print.PrinterJob;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.swing.JOptionPane;

public class AlbumPrintJob extends Thread implements Pageable, PageRenderer {
    private AlbumPanel panel = null; 
    private boolean showCaptions = false;
    private Map labelMap = null;
    private int thumbSize = 200;
    private boolean borderBlack = false;
    /**
     * Extra list pages are counted only when this is true and showImageNames is false.
     */
    private boolean structureMode = false; //show album structure?
    private boolean showImageNames = true;

    /**
     * Holds the selected album pages until the first drawPage call, which replaces it with that
     * sheet's thumbnails.
     */
    private ArrayList items = new ArrayList(); //list of ImagePages and TextItems
    private int imagePages; 
    private int structurePages;  
    private int itemCount;
    /**
     * Set by the constructor from the layout code: 20 per page in 4 columns, 6 or 2 per page in 2
     * columns.
     */
    private int perPage; //number of images (or items) per page
    private int columns; //number of columns
    private int rowsPerPage; //number of rows per page

    //items for each page slice
    private ArrayList pageSlices = new ArrayList(); 
    /**
     * One entry per style entry of every MatPage, in sheet order; drawImageList prints slices of
     * it.
     */
    private ArrayList imageNames = new ArrayList(); //image list
    /**
     * Entry i is the number of styled images on sheets 0 through i, so sheet i's numbering starts
     * at entry i-1 plus one, and the last entry is the length of the image list.
     */
    private int[] cumulativeCounts; //cumulative image counts
    private BufferedImage pageBuffer = null;
    private Font  titleFont = null;
    private Font  bodyFont = null;
    private int lineHeight;
  
    /**
     * All drawing coordinates are in units of this resolution rather than in points.
     */
    private double sourceDpi = 150; //default resolution in dots per inch

    /**
     * These codes arrive through the thumbSize argument; sizeType keeps the code, while thumbSize
     * becomes the code times scale in pixels.
     */
    final public static int LAYOUT_DENSE = 110; // 4 columns
    final public static int LAYOUT_STANDARD = 200; //2 X 3 
    final public static int LAYOUT_LANDSCAPE = 300;
    /**
     * Ratio of source units to points, for example 150/72, or about 2.083.
     */
    public double scale = 1.0;


    /**
     * Half-inch margins and the area inside them in source units; -1 until initPageFormat runs.
     */
    double marginX = -1;
    double marginY = -1;
    double pageWidth = -1;
    double pageHeight = -1;
    /**
     * Font sizes grow with scale, so this must run after scale is set; at 150 dpi the title is 50
     * and the body 29. On macOS a different script face replaces the title font.
     */
    private void initFonts() {
	titleFont = new Font("Monotype Corsiva", Font.BOLD, (int)(24*scale));
        bodyFont = new Font("Arial", Font.PLAIN, (int)(14*scale));
	
	if(SystemPreferences.isMacOs) { 
	    titleFont = new Font("Apple Chancery", Font.BOLD, (int)(24*scale));
	}
    }
    private PrinterJob printJob = PrinterJob.getPrinterJob();
    private PageFormat pageFormat; 

    private Window parentWindow = null;
    int sizeType = -1;

    /**
     * Order matters: scale must exist before the fonts and thumbnail size, the items before
     * slicing, and the page format before rows per page can be read from its imageable height.
     */
    public AlbumPrintJob(AlbumPanel panel, int thumbSize, boolean borderBlack, boolean structureMode, boolean showImageNames, int sourceDpi, Window parentWindow) {
	this.showImageNames = showImageNames;
	this.panel = panel;
	this.thumbSize =thumbSize;
	this.sizeType = thumbSize;
	this.borderBlack = borderBlack;
	this.structureMode = structureMode;
	this.sourceDpi = sourceDpi;
	this.parentWindow = parentWindow;
	    this.scale = this.sourceDpi/72;
	    // The compound assignment truncates to int: code 200 at 150 dpi gives 416.
	    this.thumbSize*=scale;
	    initFonts();
	    loadItems();
	    initPageFormat();
	    
	    // A list row is as tall as the body font's point size, 29 at 150 dpi.
	    lineHeight =  bodyFont.getSize();

	    // Lines reserved for headings on each list page.
	    int headerOffset = sizeType == LAYOUT_LANDSCAPE ? 13 : 10; //lines not used for image list rows

	    // The cast applies before the division: a 150 dpi portrait sheet gives 1650/29 = 56, minus
	    // 10, so 46 rows; in landscape the imageable height is the paper width, 1275/29 = 43,
	    // minus 13, so 30.
	    rowsPerPage = (int)pageFormat.getImageableHeight()/lineHeight - headerOffset;

	    // Only the dense layout uses 4 columns; the standard layout keeps 2 columns but holds 6
	    // per sheet.
	    columns = 2;
	    perPage = 2;
	    if(sizeType == LAYOUT_DENSE) {
		columns = 4;
		perPage = 20;
	    } else {
		if(sizeType == LAYOUT_STANDARD) {
		    perPage = 6;
		}
	    }
	    itemCount = items.size();
	
	    // For example 7 items at 6 per sheet gives 2 sheets.
	    imagePages = (int) java.lang.Math.ceil((double)itemCount / (double)perPage);
	
	    int total = 0;
	    int k = 0;
	    int t = perPage;
	    cumulativeCounts = new int[imagePages];

	    //cut items into separate imagePages
	    for (int i = 0; i < imagePages; i++) {
		// The end index is capped at itemCount, so with 7 items and 6 per sheet the slices are 0
		// to 6 and 6 to 7.
		int d = (itemCount < t) ? itemCount : t;
	       	// A view over items, kept per sheet in pageSlices.
	       	List curPageItems =items.subList(k, d);

		for (Iterator iter = curPageItems.iterator(); iter.hasNext();) {
		    AlbumPage item =(AlbumPage) iter.next();
		
		    // Only MatPages add names and counts, one per style entry, which are the same entries
		    // drawNumberedItem numbers.
		    if (item instanceof MatPage) {
			MatPage mp = (MatPage)item;
			Iterator i2 = mp.getStyles().entrySet().iterator();
			while(i2.hasNext()) {
			    Map.Entry entry = (Map.Entry)i2.next();
			    imageNames.add(((ImageData)entry.getValue()).getName3());
			    total++;
			}
		    }
		} //end Iterator 
		cumulativeCounts[i] = total;
		pageSlices.add(curPageItems);
		// The next slice starts where this one ended.
		k = d;
		t += perPage;
	    } //end for
	
	    // Ceiling of the image total over rows per list page, e.g. 50 names at 46 rows gives 2
	    // list pages.
	    structurePages = (int)java.lang.Math.ceil(getTotalCount()/(double)rowsPerPage);
	   
	    // The job asks this object for page count, formats and printables.
	    printJob.setPageable(this);
	    printJob.setJobName("Album");
	    
    }

	
    /**
     * Lets the dialog and printing run on this thread instead of the caller's.
     */
    public void run()  {
	printAlbum();
    }

    /**
     * Does nothing if the user cancels the dialog; otherwise wait cursors show on the main window
     * and optional parent window, and default cursors return after printing ends or fails.
     */
    public void printAlbum() { 
	if (printJob.printDialog()) {
	    try {
		panel.mainWindow.setCursor(new Cursor(Cursor.WAIT_CURSOR));
		if(parentWindow != null) {
		    parentWindow.setCursor(new Cursor(Cursor.WAIT_CURSOR));
		}
		printJob.print();
	    } 
	    catch(Exception exception) {
		String message = "<html>There was an error printing your album. <p>" +
		    "Please restart the program to see if this fixes the <p>problem. If the problem persists, plase notify <p>Northfield Imaging of the following error: <p><p>" + exception;
		SwingUtils.showMessageLater(panel, message, "Error Printing", JOptionPane.ERROR_MESSAGE);
		System.out.println(" printer exception " + exception);
		exception.printStackTrace();
	    }
	    catch(java.lang.OutOfMemoryError exception) {
		String message = "<html>There is not enough available memory to finish printing the album. <p>";
		if(SystemPreferences.isMacOs) {
		    message += "If you wish to allocate more memory to Digital Studio and know how <p>to edit a program's Info.plist file, please do so. For assistance on <p>this topic please contact our customer support (contact information <p>available at http://www.northfield-imaging.example). <p>"; 
		} else {
		    message += "If you wish to allocate more memory to Digital Studio, please see <p>Preferences under Setup on the main menu, and then select System Options. <p>";
		}
		SwingUtils.showMessageLater(panel, message, "Error Printing", JOptionPane.ERROR_MESSAGE);
		System.err.println(exception);
		exception.printStackTrace();
		// Collection is requested repeatedly to return memory after the failed job.
		for(int i = 0; i < 10; i++) {
		    System.gc();
		}
	    }
	    System.gc();
	    panel.mainWindow.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
	    if(parentWindow != null) {
		parentWindow.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
	    }
	}
    }

    /**
     * Values are in source units: at 150 dpi a half-inch margin is 75 and a portrait letter sheet
     * leaves 1125 by 1500 inside the margins; landscape swaps width and height.
     */
    private void initPageFormat() {
	pageFormat = new PageFormat();
	Paper paper = new Paper();
	marginX = sourceDpi * 0.5; 
	marginY = sourceDpi * 0.5; 
	if(sizeType == LAYOUT_LANDSCAPE) {
	    pageHeight = (8.5 * sourceDpi)- marginX*2;
	    pageWidth = (11.0 * sourceDpi) - marginY*2;
	} else {
	    pageWidth = (8.5 * sourceDpi)- marginX*2;
	    pageHeight = (11.0 * sourceDpi) - marginY*2;
	}
	// The imageable area spans the whole letter sheet in source units, with platform offsets
	// applied only on macOS.
	if(sizeType == LAYOUT_LANDSCAPE) { //landscape: letter size paper
	    double settingX = 0;
	    double settingY = 0;
	    if(SystemPreferences.isMacOs) { //do not change. for mac only
		settingX = -350;
		settingY = -400;
	    }
	    // At 72 dpi source units equal points, and both offsets go back to zero.
	    if(sourceDpi == 72) { //reset output if source is a screen size
		settingX = settingY = 0;
	    }
	    paper.setImageableArea(settingX, settingY, (8.5 * sourceDpi), (11.0 * sourceDpi)); 
	    pageFormat.setOrientation(PageFormat.LANDSCAPE);
	} else { //portrait: letter size paper
	    // On macOS the portrait area is shifted up by three inches of source units.
	    paper.setImageableArea(0, SystemPreferences.isMacOs ? -sourceDpi * 3.0 : 0, (8.5 * sourceDpi), (11 * sourceDpi));   
	    pageFormat.setOrientation(PageFormat.PORTRAIT);
	}
	pageFormat.setPaper(paper);
    }
   
    /**
     * Every valid page shares one format.
     */
    public PageFormat getPageFormat(int pageIndex) throws IndexOutOfBoundsException { 
	if ((pageIndex < 0) || (pageIndex >= getNumberOfPages()))
	    throw new IndexOutOfBoundsException();
	else 
	    return pageFormat;
    }

    public void setShowCaptions(boolean showCaptions) {
	this.showCaptions = showCaptions;
    }

    /**
     * Stores the value as given, without the scaling the constructor applies.
     */
    public void setThumbSize(int size) {
	this.thumbSize = size;
    }

    public void setBorderBlack(boolean borderBlack) {
	this.borderBlack = borderBlack;
    }

    /**
     * Copies the panel's page list, then keeps only the prefix selectPages chooses.
     */
    private void loadItems() {
	items = new ArrayList(panel.getPages());
        items = selectPages(items);
    }
    
    /**
     * Last running count, i.e. the total number of styled images.
     */
    private int getTotalCount() {
	return cumulativeCounts[cumulativeCounts.length-1];
    }

    /**
     * Sums the imagesByLocation sizes of the MatPages in the list; other pages count zero.
     */
    private static int countImages(List items) {
	int total = 0;
	int i = 0;
	for (Iterator iter = items.iterator(); iter.hasNext();i++) {
	    AlbumPage item =(AlbumPage) iter.next();
	    if (item instanceof MatPage) {
		MatPage mp = (MatPage)item;
		total += mp.imagesByLocation.size();
	    }
        }	
	return total;
    }


    private ArrayList makeThumbnails(List items) {
	AlbumPageView panel = null;
	//image geometry
	Dimension pageDim = this.panel.getPageSize();
	Dimension finalSize;
	// The longer side gets thumbSize: an 800 by 600 page at 416 gives 416 by 312.
	if(pageDim.getWidth()/pageDim.getHeight() > 1.0) { //if landscape
	    finalSize = new Dimension(thumbSize, (int)(thumbSize * (pageDim.getHeight()/pageDim.getWidth())));
	} else { //if portrait
	    finalSize = new Dimension((int)(thumbSize* (pageDim.getWidth()/pageDim.getHeight())), thumbSize);
	}
     
	ArrayList newItems = new ArrayList();
	TextPage ti = null;
	for (Iterator iter =items.iterator(); iter.hasNext(); ) {
	    AlbumPage item =(AlbumPage) iter.next();
	    // Text pages become empty TextPage frames; the border colour is black when borderBlack is
	    // set, otherwise the text colour.
	    if (item instanceof TextPage) {
		TextPage ti2 = ((TextPage)item);
		Color color = borderBlack ? Color.black : ti2.getTextColor();
		ti = new TextPage (null, null, finalSize, finalSize, ti2.getTextColor(), color, (int)(finalSize.getWidth() * 0.12));
		newItems.add(ti);
	    } else if (item instanceof MatPage) {
		// resize returns a view; its selected state follows showImageNames, and MatPanel views are
		// switched to low resolution.
		panel = ((MatPage)item).resize(finalSize, new Dimension(0,0), false);
		panel.setSelected(showImageNames);
		if(panel instanceof MatPanel) {
		    ((MatPanel)panel).setLowResolution(true);
		}
		newItems.add((AlbumPage)panel);
	    }
	}
	return newItems;
    }
    
    int startIndex = 1;
    /**
     * Returns false only for an index past the page count; list pages are delegated to
     * drawImageList.
     */
    private boolean drawPage(Graphics2D g2, int pageIndex, int pageWidth, int pageHeight) {
	g2.setColor(Color.white);
	//clear a usuable drawing area of the page
	g2.fill(new Rectangle(0, -(int)marginX, (int)(this.pageWidth + marginY*2), (int)(this.pageHeight + marginY * 2)));
	g2.setFont(bodyFont);

	if (getNumberOfPages() <= pageIndex) {
	    return false;
	}

	int hGap = 10; //horizontal distance between columns
	int vGap = 10; //vertical distance between rows
	g2.setColor(Color.black);
	
	g2.translate(15.0 * scale, 15.0 * scale); //page margin

	// Sheets after the thumbnail sheets are image list pages.
	if (structureMode && imagePages <= pageIndex) {
	    drawImageList(g2,  (pageWidth - 2*hGap), pageIndex);
	    return true;
	}

	items = new ArrayList(makeThumbnails((List)pageSlices.get(pageIndex)));
	
	ArrayList imagePages = new ArrayList();
	for (Iterator iter =items.iterator(); iter.hasNext(); ) {
	    AlbumPage item =(AlbumPage) iter.next();
	    if (!(item instanceof TextPage)) {
		imagePages.add(((MatPage)item).matKey);	
	    }
	}
	

	List thumbs = new ArrayList(items);
	
	int width1 = 0;
	int height1 = 0;
	// All thumbnails share the first one's size; a sheet slice is never empty when the item count
	// is non-zero.
	if(itemCount != 0) {
	    width1 = ((AlbumPage)thumbs.get(0)).getPageSize().width;
	    height1 = ((AlbumPage)thumbs.get(0)).getPageSize().height;
	}
	Dimension finalSize = new Dimension(width1, height1); 
	
	ArrayList newItems = new ArrayList(panel.getPages());
	Map styleParts = null;
	
	int i2 = 1;
	// Centres the grid: with 2 columns of 416 on a 1275-wide page, totalWidth2 is 872 and the
	// shift is 201.
	int totalWidth = (hGap * (2 + columns));
	int totalWidth2 = columns * width1 + totalWidth; 
	g2.translate((pageWidth-totalWidth2)/2, 0);

	// Numbering continues from earlier sheets: if sheet 0 held 9 styled images, sheet 1 starts at
	// 10.
	int k = 1;
	if(pageIndex > 0) {
	    k = cumulativeCounts[pageIndex-1] + 1;
	}
	List pages = panel.getPages();

	if(SystemPreferences.isMacOs) { //do not alter the following loading the conditional. this is a Mac only change.
	    g2.translate(0, 25 * scale);
	}

	// Structure sheets show outlines and numbers instead of page content; the first sheet also
	// gets a heading and the album name.
	if(structureMode) {
	    if (pageIndex <= 0) {
		g2.setFont(titleFont);
		g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		String title = "Album Structure";
		int hh = g2.getFontMetrics().stringWidth(title);

		if(SystemPreferences.isMacOs) { //do not alter the following loading the conditional. this is a Mac only change.
		    g2.translate(0, 5 * scale);
		}
		g2.drawString(title, (totalWidth2 - hh)/2.0f, 0);
		g2.setFont(bodyFont);
		g2.translate(0, 30 * scale);
		g2.drawString("Album Name: " + panel.getAlbumProperty("AlbumNameID"), 0, 0); //album name
		g2.translate(0, 20 * scale);
	    }

	    int i = 1;
	   
	    int hh = (int)(10 * scale);
	    // Cell frame, offset below the numbered label line.
	    Rectangle br = new Rectangle(0, hh, width1 - 1, height1);

	    for (Iterator iter =thumbs.iterator(); iter.hasNext(); ) {
		g2.draw(br);
		AlbumPage item = (AlbumPage) iter.next();
		if (item instanceof TextPage) {
		    TextPage ti = ((TextPage)item);
		    Color newColor = ti.getTextColor();
		    ti.setTextColor(Color.black);
		    ti.drawShapes(g2);
		    ti.setTextColor(newColor);
		    g2.setColor(Color.black);
		} else {
		    // Receives the next free number back so numbering continues into the following cells.
		    k = drawNumberedItem(g2, (MatPage)item, true, k, pages.indexOf(((AlbumPageView)item).getModel()), finalSize);
		}
		// Each cell advances width1 + hGap*scale, so after a full row the reverse move equals
		// exactly what was advanced.
		g2.translate(width1 + hGap * scale, 0);
		if ((i % columns) == 0) {
		    g2.translate(-1.0 * ((columns * width1) + ((columns * hGap) * scale)), height1 + vGap * scale + 2.0);
		}
		i++;
	    }
	    return true;
	}

	// In the normal layout the album name is the first sheet's title, centred over the grid width.
	if (pageIndex <= 0) {
	    if(SystemPreferences.isMacOs) { //do not alter the following loading the conditional. this is a Mac only change.
		g2.translate(0, 5 * scale);
	    }

	    //album title
	    g2.setFont(titleFont);
	    String title = panel.getAlbumProperty("AlbumNameID");
	    g2.drawString(title, totalWidth2/2.0f - g2.getFontMetrics().stringWidth(title)/2.0f, 0);
	    g2.setFont(bodyFont);
	    g2.translate(0, 30 * scale);
	}

	Color cc = panel.getInsertColor();
	g2.setColor(cc);
	// Frame one pixel outside the thumbnail on every side.
	Rectangle br = new Rectangle(-1, -1, width1 + 2, height1 + 2); 
	int i = 1; //item counter
	for (Iterator iter =thumbs.iterator(); iter.hasNext(); ) {
	   
	    AlbumPage item = (AlbumPage) iter.next();
	    
	    if(item instanceof MatPage) {
		g2.setColor(Color.black);
		// The label is the page's zero-based position in the panel's full page list.
		final int num = pages.indexOf(((AlbumPageView)item).getModel());
		g2.setFont(bodyFont);
		g2.drawString(num + ")", 0, -4);
	    }

	    // Black borders draw an outline only; otherwise the insert colour fills behind the
	    // thumbnail.
	    if (borderBlack) {
		g2.setColor(Color.black);
		g2.draw(br);
		g2.setColor(cc);
	    } else {
		g2.setColor(cc);
		g2.fill(br);
	    }

	    //draws shapes
	    item.drawShapes(g2);
	    if(showImageNames) {
		drawLabels(g2, item, finalSize);
	    }

	    g2.setClip(null);
	    g2.setColor(cc);
	    // Gaps alternate 5 and 15 scaled units, so each pair of cells adds 20 × scale; with 2 or 4
	    // columns a row advances columns × width1 + columns × hGap × scale, matching the reverse
	    // move below.
	    if (i % 2 == 1) {
		g2.translate(width1+5.0 * scale, 0);
	    } else {
		g2.translate(width1+ 15.0 * scale, 0);
	    }
	    if ((i % columns) == 0) {
		g2.translate(-1.0 * ((columns * width1) + ((columns * hGap) * scale)), height1+vGap + 11.0 * scale);
	    }
	    item.initialize();
	    i++;
	}
	return true;
    }
 
    /**
     * Draws each image's name centred on the bottom edge of its shape, on a white box; only
     * MatPages with shapes and image data qualify.
     */
    private void drawLabels(Graphics2D g2, AlbumPage item, Dimension finalSize) {
	if(!(item instanceof MatPage)) { 
	    return;
	}
	
	if(item.getShapes() == null) { 
	    return;
	}
	
	Iterator it2 = item.getShapes().entrySet().iterator();
	        
	while(it2.hasNext()) {
	    Map.Entry entry = (Map.Entry) it2.next();
	    
	    ImageData piData = (ImageData) ((MatPage)item).imagesByLocation.get(entry.getKey());
	    Shape shape = (Shape) item.getShapes().get(entry.getKey());
	    
	    if(piData == null) continue;
	    String name = piData.getName3().trim();
	    
	    Rectangle b = (shape.getBounds());
	    int x = b.x + b.width/2;
	    int y = b.y + b.height;
	   
            // Keeps labels of shapes reaching past the thumbnail on its bottom edge.
            if(y > finalSize.getHeight()) {
		y = finalSize.height;
	    }
		
	    g2.setColor(Color.white);
	    g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);
	    g2.setFont(new Font("Arial", Font.PLAIN, (int)(9 * scale)));
	    g2.setClip(null);
	    FontMetrics fontMetric = g2.getFontMetrics();
	    
	    // The box ends at y and is one font height tall.
	    g2.fillRect(x - fontMetric.stringWidth(name)/2, y - fontMetric.getHeight(), fontMetric.stringWidth(name), fontMetric.getHeight());
	    g2.setClip(null);
			
	    g2.setColor(Color.black);
	    // Drawing the baseline at y minus the maximum descent keeps the glyphs inside the box.
	    g2.drawString(name, x - fontMetric.stringWidth(name)/2, y - fontMetric.getMaxDescent());
	}
    }

    /**
     * Keeps the pages up to the last even-index MatPage with shapes, or its odd neighbour when
     * that also has shapes; at least the first two pages are kept. Example: five pages with shapes
     * only at 0, 1 and 2 give pageCount 2, keeping pages 0 to 2.
     */
    private ArrayList selectPages(ArrayList items) {
	int sz = items.size();
	int pageCount = 1;
	ArrayList newItems = new ArrayList();
	
	for (int i = 0; i < sz; i++) {
	    // Odd indices are examined only through the lookahead below.
	    if(i%2 == 1) continue;
	    
	    AlbumPage item = ((AlbumPage)items.get(i));
	    if(item instanceof TextPage) {
		
	    } else {
		if(item instanceof MatPage) {
		    boolean isIced = false;
		    if(((MatPage)item).getShapes() != null) {
			pageCount = i;
		    }
		    
		    if( (i+1 < sz) && (items.get(i+1) instanceof MatPage) && (((MatPage)items.get(i+1)).getShapes() != null)) {
			pageCount = i+1;
		    }
		    
		} //end if
	    } //end if
	}
	// Copies from the field, which at this call is the same list as the argument.
	for(int i = 0; i <= pageCount && i < sz; i++) {
	    newItems.add(this.items.get(i));
	}
	return newItems;
    }



    /**
     * Draws a structure cell: the page number and catalog title, then each shape outline, labelled
     * either with the image name or with a running number; returns the next free number.
     */
    private int drawNumberedItem(Graphics2D g2, MatPage mp, boolean showNumber, int i, int pageNum, Dimension finalSize) { 
	String prefix = pageNum + ")";
	String title = null;
	if(mp instanceof AlbumPageView) {
	    title = panel.catalog.findSuffixValue(((AlbumPageView)mp).getModel().getTitle(), "ID");
	} else {
	    title = panel.catalog.findSuffixValue(mp.getTitle(), "ID");
	}
	
	// A missing title prints as a single space.
	title = title == null ? " " : title;
	
	Map styleParts = mp.getStyles();
	
	Font f = new Font("Arial", Font.BOLD, (int)(12 * scale));
	// Shapes are drawn this far below the cell top, under the label.
	int thumbHeight = (int)(10 * scale);

	//draws the numbered title
	g2.setFont(f);
	String numberedLabel = prefix + " " + title;
	g2.drawString(numberedLabel, 1 , thumbHeight);
	
	if(mp.getShapes() != null) {
	    Iterator shapeIter = mp.getShapes().entrySet().iterator();
	    Map.Entry entry = null;
	    Shape shape = null;
	    g2.setColor(Color.black); //set color
	    while(shapeIter.hasNext()) {
		entry = (Map.Entry) shapeIter.next();
		shape = (Shape) entry.getValue();
		Rectangle2D bounds = shape.getBounds2D();
	
		// Each shift down is undone at the end of the loop, so every shape starts from the cell
		// origin.
		g2.translate(0, thumbHeight);
		
		g2.clip(new Rectangle(finalSize));
		g2.setClip(null);
		
		g2.draw(shape);
	    
		if(showImageNames) {
	 	    ImageData piData = (ImageData) mp.imagesByLocation.get(entry.getKey());
		    if(piData != null) {
			String name = piData.getName3().trim();
			
			Rectangle b = (shape.getBounds());
			int x = b.x + b.width/2;
			int y = b.y + b.height;
			
			if(y > finalSize.getHeight()) {
			    y = finalSize.height;
			}
			
			g2.setColor(Color.white);
			g2.setFont(new Font("Arial", Font.PLAIN, (int)(9 * scale)));
			g2.setClip(null);
			FontMetrics fontMetric = g2.getFontMetrics();
			
			g2.fillRect(x - fontMetric.stringWidth(name)/2, y - fontMetric.getHeight(), fontMetric.stringWidth(name), fontMetric.getHeight());
			g2.setClip(null);
			
			g2.setColor(Color.black);
			g2.drawString(name, x - fontMetric.stringWidth(name)/2, y - fontMetric.getMaxDescent());	
		    }
		} else {
		    // Only shapes with a style entry are numbered, matching the counts built in the
		    // constructor.
		    if(styleParts.containsKey(entry.getKey())) { 
			// The -4 roughly centres a one-digit number on the shape.
			g2.drawString(i + "", (int)(bounds.getX() + bounds.getWidth()/2.0 - 4), (int)(bounds.getY() + bounds.getHeight()/2.0));
		    
			i++;
		    }
		}
		g2.translate(0, -thumbHeight);
	    } //end while
	}
	return i;
    }
	
    /**
     * Draws one list page: with 46 rows and 2 thumbnail sheets, page index 3 shows names 46 to 91,
     * cut short at the total.
     */
    private void drawImageList(Graphics2D g2, double pageWidth, int pageIndex) {
	    int itemCount = getTotalCount();
	    int startIndex = rowsPerPage * (pageIndex-imagePages);
	    int endIndex = startIndex + rowsPerPage;
	    endIndex = endIndex < itemCount ? endIndex : itemCount;
	    g2.translate(40 * scale,20 *  scale);
	    g2.setFont(titleFont);
	    g2.drawString("Image List", (float)(pageWidth/2.0 - 90*scale), 0);
	    g2.setFont(bodyFont);
	    for (Iterator iter = imageNames.subList(startIndex, endIndex).iterator(); iter.hasNext();) {	    
		String t = "";
		// Displayed numbers are one-based.
		t = t + String.valueOf(startIndex + 1)  + ". " + (String)iter.next();
		// Moving down before drawing leaves the first row one line below the heading.
		g2.translate(0, lineHeight);
		g2.drawString(t, 0, 0);
		startIndex++;
	    }
    }

    /**
     * List pages are added only in structure mode with image names hidden.
     */
    public int getNumberOfPages() {
	if(structureMode && !showImageNames) {
	    return structurePages + imagePages;
	} else {
	    return imagePages;
	}
    }
   
    public Printable getPrintable(int pageIndex) throws IndexOutOfBoundsException { 
	if ((pageIndex < 0) || (pageIndex >= getNumberOfPages()))
	    throw new IndexOutOfBoundsException();
	else 
	    return this;
    }
    
    /**
     * Each page is drawn into a fresh RGB buffer the size of the imageable area in source units,
     * then copied to the printer graphics.
     */
    public int print(Graphics graphics, PageFormat pageFormat, int pageIndex) { 
	if ((pageIndex < 0) || (pageIndex >= getNumberOfPages()))
	    return NO_SUCH_PAGE;
	else {

	    int sizeX = (int) pageFormat.getImageableWidth();
	    int sizeY = (int) pageFormat.getImageableHeight();
	   
	    if(pageBuffer == null) {
		pageBuffer = new BufferedImage(sizeX, sizeY,
					       BufferedImage.TYPE_INT_RGB);
	    } else {
		// The previous page's buffer is released before allocating the next one.
		pageBuffer.flush();
		pageBuffer = null;
		System.gc();
		pageBuffer = new BufferedImage(sizeX, sizeY,
					       BufferedImage.TYPE_INT_RGB);
  
	    }
	    Graphics2D g2 = pageBuffer.createGraphics(); 
  	   
	    int returnValue =  renderPage(g2, pageFormat, pageIndex);
	    g2.dispose();
	    ((Graphics2D) graphics).scale(72.0/sourceDpi, 72.0/sourceDpi);
	    graphics.drawImage(pageBuffer, 0, 0, null);
	    return returnValue;
	} 
    }
      
    /**
     * Shifts down by the half-inch margin, then draws the page; any in-range index reports
     * PAGE_EXISTS.
     */
    public int renderPage(Graphics2D g2, PageFormat pageFormat, int pageIndex) { 
	    if ((pageIndex < 0) || (pageIndex >= getNumberOfPages()))
		return NO_SUCH_PAGE;
	    else {
		g2.translate(0, marginX);
		 boolean success = drawPage(g2, pageIndex, (int) pageFormat.getImageableWidth(),
					    (int) pageFormat.getImageableHeight()); 
		 return PAGE_EXISTS;
	    }
    }
}
