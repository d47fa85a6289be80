/*
 * Prints an order summary on its own thread: run asks for a print size, lays out pages, then shows
 * the print dialog and prints. Layout works on a 1275 by 1650 unit page that is scaled by 0.48
 * when drawn. Page index 0 carries the centered header and size totals. Later pages carry numbered
 * item blocks, each with a thumbnail column and a size, quantity and crop table. paginate records
 * which items start on each page, and print looks that list up by pageIndex + 1. Lines that do not
 * fit go into the shared overflow list and are drawn at the top of the next page, so pages must be
 * drawn in order.
 */
package com.torberel.client;

import com.torberel.utils.CropSet;
import com.torberel.utils.ImageUtils;
import com.torberel.utils.MonthNames;
import com.torberel.utils.PrintSize;
import com.torberel.utils.ProgressDialog;
import com.torberel.utils.SwingUtils;
import com.torberel.utils.SystemPreferences;
import com.torberel.utils.ImageData;
import com.torberel.utils.order.OrderOption;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Window;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.awt.print.PageFormat;
import java.awt.print.Pageable;
import java.awt.print.Paper;
import java.awt.print.Printable;
import java.awt.print.PrinterJob;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.StringTokenizer;

import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 * As a Thread it does its work in run, and it serves as its own Pageable and as the Printable for
 * every page.
 */
public class OrderSummaryPrinter extends Thread implements Pageable, Printable
{
	/**
	 * These values equal the index chosen in the size dialog plus one.
	 */
	public static final int SIZE_SMALL = 1;
	public static final int SIZE_MEDIUM = 2;
	public static final int SIZE_LARGE = 3;

	private ArrayList orderItems = null;
	private OrderProcessor order = null;
	/**
	 * Stays -1 until paginate runs, so the Pageable methods are only usable after prepare.
	 */
	private int pageCount = -1;
	private Font bodyFont = null;
	private Font titleFont = null;
	private int fontSize = -1;
	private int lineHeight = -1;
	private int lineGap = -1;
	private final static double DEFAULT_THUMBNAIL = 150;
	/**
	 * Font sizes are multiplied by this to turn point sizes into layout units.
	 */
	private double scale = 1.0;
	private PageFormat pageFormat;
	private ImageProject project = null;
	private PrinterJob printerJob = PrinterJob.getPrinterJob();
	private Window owner = null;
	private ArrayList lines = null;
	private Hashtable itemServices = null;
	private double columnWidth = 0.0;

	double topMargin = -1.0;
	double leftMargin = -1.0;
	double printWidth = -1.0;
	double printHeight = -1.0;
	private int gutter = -1;
	/**
	 * Overwritten with 22 by computeLayout.
	 */
	private int spacing = 37;

	double rowHeight = -1.0;
	/**
	 * Text lines left over from one page, consumed from the front by drawItems on the next page; a
	 * "Ordered Services:" entry marks where a bold heading goes.
	 */
	private ArrayList overflow = new ArrayList();
	/**
	 * Counts print calls so that only every second call draws; printOrder resets it to 1.
	 */
	int printCount = 1;
	private boolean showProgress = false;
	private ProgressDialog.ThreadDialog progressDialog = null;
	
	private boolean cancelled = false;
	private boolean printing = true;
	private BufferedImage buffer = null;
	private int printSize = SIZE_LARGE;

	/**
	 * Maps a page number, counted from 1, to the storage keys of the items that start on that
	 * page.
	 */
	private HashMap pageItems = new HashMap();

	public OrderSummaryPrinter( OrderProcessor order, ImageProject project, Window owner)
	{
		this.order = order;
		this.project = project;
		this.owner = owner;
	}

	private void prepare()
	{
		if ( !SystemPreferences.isMacOs)
		{
			String message = "<html>What size font and thumbnail would you like <p>to use?";
			String [] sizes = { "Small", "Medium", "Large" };
			// Choices 0 to 2 become SIZE_SMALL to SIZE_LARGE; closing the dialog returns -1,
			// giving 0, which the size checks treat like SIZE_LARGE because only 1 and 2 are
			// tested.
			this.printSize = JOptionPane.showOptionDialog( this.owner, message, "What Print Size?", 
																										 JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE, 
																										 null, sizes, sizes[0]) + 1;
		}
		this.orderItems = this.order.getSelectedCropSets();
		// Sorting fixes both the pagination order and the item numbers drawn later, which come
		// from indexOf in this list.
		Collections.sort( orderItems);
		this.itemServices = this.order.getImageSelections();
		// 1275 / 612 is about 2.083; at 0.48 when printing, 1275 units become 612.
		this.scale = 1275D/612D;
		// paginate reads printHeight and columnWidth from computeLayout and lineHeight from
		// createFonts, so it must run after both.
		this.computeLayout();
		this.createFonts();
		this.createPageFormat();
		this.paginate();
		this.printerJob.setPageable( this);
		printerJob.setJobName( "Order Summary");
	}

	private void computeLayout()
	{
		this.topMargin = 112.5;
		this.leftMargin = 75;
		// 1275 - 150 = 1125 and 1650 - 225 = 1425.
		this.printWidth = 1275D - ( this.leftMargin * 2);
		this.printHeight = 1650D - ( this.topMargin * 2);

		if ( this.printSize == SIZE_SMALL)
		{
			this.columnWidth = 75;
		}
		else if ( this.printSize == SIZE_MEDIUM)
		{
			this.columnWidth = 112.5;
		}
		else 
		{ 
			// Only the large size differs by platform: 225 on Mac, otherwise 150.
			this.columnWidth = SystemPreferences.isMacOs ? 225 : 150;
		}

		this.gutter =  22;
		this.spacing = 22;
		this.rowHeight = ( double) ( 2 * this.spacing) + this.lineHeight + 1;
	}

	private void createFonts()
	{
		if ( this.printSize == SIZE_SMALL)
		{
			this.fontSize = ( int) ( 8.0  * this.scale);
			this.lineHeight = ( int) ( 10.0  * this.scale);
		}
		else if ( this.printSize == SIZE_MEDIUM)
		{
			this.fontSize = ( int) ( 10.0 * this.scale);
			this.lineHeight = ( int) ( 12.0 * this.scale);
		}
		else
		{
			this.fontSize = ( int) ( 12.0  * this.scale);
			this.lineHeight = ( int) ( 14.0  * this.scale);
		}
		this.titleFont = new Font( "Arial", Font.PLAIN, this.lineHeight);
		this.bodyFont = new Font( "Arial", Font.PLAIN, this.fontSize);
		this.lineGap = ( int) ( ( double) this.fontSize / 4D);
	}

	private void paginate()
	{
		// Page 1 holds the header, so items start on page 2, which print reaches as pageIndex 1.
		int page = 2;
		int pageOffset = 0;

		Iterator it = this.orderItems.iterator();
		while (it.hasNext())
		{
			ImageData item = ( ImageData) it.next();
			int itemHeight = measureHeight( item ) + ( int) this.rowHeight;

			// A new page starts when a thumbnail-high block plus a title line would not fit below
			// the current offset.
			if ( ( this.columnWidth + this.lineHeight + pageOffset) > this.printHeight)
			{
				page++;
				pageOffset = 0;
			}

			// add image to this page
			Integer pageKey = new Integer( page);
			ArrayList list = ( ArrayList) this.pageItems.get( pageKey);
			if ( list == null)
			{
				list = new ArrayList();
				this.pageItems.put( pageKey, list);
			}
			// An item is listed only on the page where it starts; its continuation reaches later
			// pages through overflow while drawing.
			list.add( item.getStorageKey());

			// advance until the item does not overflow anymore
			while ( ( pageOffset + itemHeight) > this.printHeight)
			{
				// The remainder carries onto the next page: offset 1000 with item height 600 in
				// 1425 gives 1000 + 600 - 1425 = 175. Then itemHeight becomes 0, so the loop ends
				// unless the remainder still exceeds a page.
				pageOffset += ( itemHeight - this.printHeight);
				itemHeight = 0;
				page++;
			}
			pageOffset += itemHeight;
		}
		// The last page number equals the page count because page numbers start at 1.
		this.pageCount = page;
	}

	private int measureHeight( ImageData item )
	{
		ImageOrder selection = ( ImageOrder) this.itemServices.get( item);
		// An item with no selection contributes only the rowHeight added by paginate.
		if ( selection == null) return 0;

		// One extra line for the Size/Qty./Mask column header row.
		int numLines = selection.getQtys().size() + 1;
		int height = ( numLines * this.fontSize) + (numLines * this.lineGap);
		height += 5;
		String services = this.order.getImageServices(item.getStorageKey());
		if (services != null)
		{
			// StringTokenizer treats "--" as the delimiter set {'-'}, so every dash splits and
			// empty tokens are skipped; the +1 is the "Ordered Services:" heading.
			int servicesCount = new StringTokenizer(services, "--").countTokens() + 1;
			height = height + (servicesCount * this.fontSize) + (servicesCount * this.lineGap);
		}
		height = ( int) Math.max( height, this.columnWidth);

		// Example for the large size off Mac: fontSize 25, lineGap 6, two quantities give 3 * 25 +
		// 3 * 6 + 5 = 98. That is raised to columnWidth 150, then 150 + 29 + 22 = 201.
		return height + this.lineHeight + this.spacing;
	}

	public void setShowProgress( boolean showProgress) { this.showProgress = showProgress; }

	private void showProgressDialog()
	{
		// The owner must be a JDialog or a JFrame; any other Window fails the cast.
		if ( SystemPreferences.isMacOs && this.owner instanceof JDialog)
			this.progressDialog = new ProgressDialog.ThreadDialog( ( JDialog) this.owner, 0, this.owner.getBounds(), false);
		else if ( SystemPreferences.isMacOs)
			this.progressDialog = new ProgressDialog.ThreadDialog( ( JFrame) this.owner, 0, this.owner.getBounds(), false);
		else if ( this.owner instanceof JDialog)
			this.progressDialog = new ProgressDialog.ThreadDialog( ( JDialog) this.owner, 0, this.owner.getBounds(), true);
		else
			this.progressDialog = new ProgressDialog.ThreadDialog( ( JFrame) this.owner, 0, this.owner.getBounds(), true);
		// Closing is handled by the listener below, which asks for confirmation before cancelling.
		this.progressDialog.setDefaultCloseOperation( javax.swing.JDialog.DO_NOTHING_ON_CLOSE);
		this.progressDialog.addWindowListener( new WindowAdapter()
		{ 
			public void windowClosing( WindowEvent we)
			{

				try
				{
					SwingUtilities.invokeLater( new Runnable()
					{ 
						public void run()
						{	
							String message = "<html><b>Do you want to cancel printing?";
							String [] confirmOptions = { "Yes", "No" };
							// The custom options put "Yes" at index 0, which equals YES_OPTION;
							// closing this prompt returns -1 and is treated as No.
							int answer = JOptionPane.showOptionDialog( progressDialog, message, "Cancel Printing",
																												 JOptionPane.OK_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE,
																												 null, confirmOptions, confirmOptions[1]);
							// In the No branch, setPriority resolves to this printer thread,
							// raising its priority.
							if ( answer == JOptionPane.YES_OPTION)
								OrderSummaryPrinter.this.cancel();
							else
								setPriority( MAX_PRIORITY); 
						}
					});
				}
				catch ( Exception e )
				{
					System.err.println( "COULD NOT WAIT " + e );
				}				
			}
		});
		// Uses the page count, so paginate must already have run.
		this.progressDialog.setIndex( this.getNumberOfPages());
	}	

	public void run()
	{
		// Everything, including the size dialog, runs on this thread when it is started.
		this.prepare();
		this.printOrder();
	}

	public void printOrder()
	{
		// If the user dismisses the print dialog, nothing prints and only the dialog is disposed.
		if ( this.printerJob.printDialog()) 
		{
			try 
			{
				if ( this.showProgress)
				{
					// The ThreadDialog is itself a Runnable and is handed to invokeLater to run on
					// the event thread.
					this.showProgressDialog();
					this.cancelled = false;

					// gui
					SwingUtilities.invokeLater ( this.progressDialog);
					Thread.sleep( 15);
					this.progressDialog.setTitle( "Please Wait...");
				}
				this.printing = false;
				// Resetting the counter makes the first print call of this job a skipped one.
				this.printCount = 1;
				
				// do print
				this.printerJob.print();
				
				// hide progress
				this.disposeDialog();
				// Cancelling disposes the dialog itself, so only an uncancelled run reports
				// success.
				if ( !this.cancelled)
				{
					SwingUtils.showMessageLater( ( Component) this.owner, ( Object) "Summary printed successfully!", "Success!", JOptionPane.INFORMATION_MESSAGE);
				}
			} 
			catch (Exception e) 
			{
				this.disposeDialog();
				String message = "<html>There was an error printing your order summary. <p>Please restart the program to see if this fixes <p>problem. If the problem persists, plase notify <p>Acme Imaging of the following error: <p><p>" + e;
				SwingUtils.showMessageLater( ( Component) this.owner, ( Object) message, "Error Printing", JOptionPane.ERROR_MESSAGE);
				System.out.println( " printer exceptoion " + e);
				e.printStackTrace();
			}
			this.printing = true;
		}
		else
			this.disposeDialog();
	}

	public void cancel()
	{
		// Setting the flag makes the next drawing call of print return NO_SUCH_PAGE, which ends
		// the job.
		this.cancelled = true;
		this.disposeDialog();
	}
	
	private void disposeDialog()
	{
		// progressDialog stays null when progress display is off, so printOrder can call this in
		// every case.
		if ( this.progressDialog != null)
			this.progressDialog.dispose();		
	}

	private void createPageFormat()
	{
		// One format is built and returned for every page.
		this.pageFormat = new PageFormat();
		Paper paper = new Paper();
		double width = 1275D;
		double height = 1650D;
		if ( SystemPreferences.isMacOs)
			paper.setImageableArea(0, -450, width, height);
		else
			paper.setImageableArea(0, 0, width, height);
		this.pageFormat.setOrientation( PageFormat.PORTRAIT);
		this.pageFormat.setPaper( paper);
	}

	public PageFormat getPageFormat( int pageIndex)	throws java.lang.IndexOutOfBoundsException
	{
		// Valid indices run from 0 to pageCount - 1.
		if ( pageIndex < 0 || pageIndex >= this.pageCount)
			throw new java.lang.IndexOutOfBoundsException();
		return this.pageFormat;
	}

	public int getNumberOfPages()  { return this.pageCount; }

	public Printable getPrintable( int pageIndex) throws java.lang.IndexOutOfBoundsException
	{
		if ( pageIndex < 0 || pageIndex >= this.pageCount )
			throw new java.lang.IndexOutOfBoundsException();
		return this;
	}

	public int print(final Graphics g, PageFormat pageFormat, int pageIndex)
	{
		// Odd-numbered calls return PAGE_EXISTS without drawing. With the count starting at 1,
		// calls 1, 3, 5 are skipped and calls 2, 4, 6 draw.
		if ( this.printCount % 2 != 0)
		{		
			this.printCount++;
			return Printable.PAGE_EXISTS;
		}
		this.printCount++;
		
		// The cancel flag is checked only on drawing calls.
		if ( pageIndex < 0 || pageIndex >= this.pageCount || this.cancelled) return Printable.NO_SUCH_PAGE;
    
		// setup
		Graphics2D g2 = null; 
		if ( !SystemPreferences.isMacOs)
		{
			g2 = ( Graphics2D) g;
			// 0.48 maps the 1275 by 1650 layout to 612 by 792.
			g2.scale( 0.48, 0.48);
		}
		else
		{
			// The previous page's buffer is released before allocating the next one.
			if ( this.buffer != null)
			{
				this.buffer.flush();
				this.buffer = null;
				System.gc();
			}
			// The buffer covers only the printable area, 1125 by 1425, and is drawn at the margins
			// afterwards.
			this.buffer = new BufferedImage( ( int) this.printWidth, ( int) this.printHeight, BufferedImage.TYPE_INT_RGB);

			g2 = this.buffer.createGraphics();
			g2.setColor( Color.white);
			g2.fillRect( 0, 0, ( int) this.printWidth, ( int) this.printHeight);
		}

		// first page holds the header, the others the items
		if ( pageIndex == 0)
		{
			this.drawHeader( g2);
		}
		else
		{
			// Page keys start at 1 while indices start at 0. A page with no starting items gets
			// null, and drawItems then draws only the overflow.
			ArrayList list = ( ArrayList) this.pageItems.get( new Integer( pageIndex + 1));
			if ( this.showProgress)
				this.progressDialog.setLevel( pageIndex);

			this.drawItems( g2, list, pageFormat);
		}
		
		// do actual print
		if ( SystemPreferences.isMacOs)
		{
			( ( Graphics2D) g).scale( 0.48, 0.48);
			// 75 and 112.5 equal leftMargin and topMargin, placing the buffer inside the margins.
			g.drawImage( this.buffer, 75, ( int) 112.5, null);
		}

		return Printable.PAGE_EXISTS;
	}

	private void drawHeader( Graphics g) 
	{ 
		// On Mac only the top margin is applied here, since the buffer is later drawn at x 75.
		if ( !SystemPreferences.isMacOs)
			g.translate( ( int) this.leftMargin, ( int) this.topMargin); 
		else 
			g.translate( 0, ( int) this.topMargin);
		g.setColor( Color.black);

		int y = 0;
		int dy = this.lineHeight + this.lineGap;
		int dx = ( int) this.columnWidth + this.gutter*2;
		// title
		int titleSize = ( int) ( 18 * this.scale);
		g.setFont( new Font( "Arial", Font.PLAIN, titleSize));
		String title = "Order Summary";
		FontMetrics fm = g.getFontMetrics();
		// Each line is centered by subtracting half its measured width from half of printWidth.
		g.drawString( title, ( int) (this.printWidth/2.0 - fm.getStringBounds( title, g).getWidth()/2.0), 0);
		g.translate( 0, titleSize * 2);
		y += titleSize * 2;
		
		// order name
		g.setFont( this.titleFont);
		fm = g.getFontMetrics();
		String namesLine = "Order Name: " + this.order.getOrderName() + "  Project Name: " + this.project.getProjectName();
		g.drawString( namesLine, ( int) (this.printWidth/2.0 - fm.getStringBounds( namesLine, g).getWidth()/2.0), 0);
		g.translate( 0, titleSize);
		y += titleSize;
		
		// date
		g.setFont( this.bodyFont);
		fm = g.getFontMetrics();
		Calendar now = new GregorianCalendar();
		String dateLine = MonthNames.getMonthName( now.get( Calendar.MONTH) + 1) + " " + now.get( Calendar.DAY_OF_MONTH) + ", " + now.get( Calendar.YEAR);
		g.drawString( dateLine, ( int) (this.printWidth/2.0 - fm.getStringBounds( dateLine, g).getWidth()/2.0), 0);

		//totals
		g.setFont( this.titleFont);
		fm = g.getFontMetrics();
		g.translate( 0, titleSize * 4);
		y += titleSize * 4;
		String heading = "Totals";
		g.drawString( heading, ( int) (this.printWidth/2.0 - fm.getStringBounds( heading, g).getWidth()/2.0), 0);

		// underline
		g.translate( 0, ( int) ( 2 * this.scale));
		y += ( int) ( 2 * this.scale);
		g.drawLine( ( int) ( this.printWidth/4.0), 0, ( int) ( this.printWidth - (this.printWidth/4.0)), 0);

		g.translate( 0, this.lineHeight);
		y += this.lineHeight;

		g.setFont( this.bodyFont);
		fm = g.getFontMetrics();
		ArrayList lines = this.buildTotalLines();
		int size = lines.size();
		// size is captured before the loop because each drawn line is removed from the front of
		// the list.
		for ( int i = 0; i < size; i++)
		{
			if (( y + dy) < this.printHeight )
			{
				String line = ( String) lines.remove( 0);
				g.drawString( line, ( int) (this.printWidth/2.0 - fm.getStringBounds( line, g).getWidth()/2.0), 0);
				g.translate( 0, dy);
				y += dy;
			}
			else
				break;
		}

		// Totals that do not fit go to overflow and are drawn at the top of page index 1.
		this.overflow.addAll( lines);
	}

	private ArrayList buildTotalLines()
	{
		Hashtable totals = this.order.getSizeTotals( true);
		ArrayList lines = new ArrayList();
		// Reversing a copy leaves the lab's product list untouched and lists sizes in reverse
		// product order.
		ArrayList printSizes = new ArrayList( this.project.getLab().getProducts());

		// iterate over sizes in order & pick out those in order
		Collections.reverse( printSizes);
    for ( Iterator it2 = printSizes.iterator(); it2.hasNext();)
    {
    	PrintSize size = ( PrintSize) it2.next();
    	if( totals.containsKey( size))
    		lines.add( size.getDescription() + "  -  " + totals.get( size));
    }
    return lines;
	}

	private void drawItems( Graphics g, ArrayList list, PageFormat pageFormat)
	{
		g.setFont( this.bodyFont);
		g.setColor( Color.black);

		FontMetrics fm = g.getFontMetrics();
		int dy = this.fontSize + this.lineGap;
		int y = 0;

		if ( !SystemPreferences.isMacOs)
			g.translate( ( int) this.leftMargin, ( int) this.topMargin);
		else
			g.translate( 0, ( int) this.topMargin);

		// Offset of the text column past the thumbnail: 150 + 2 * 22 = 194 for the large size off
		// Mac.
		int dx = ( int) this.columnWidth + this.gutter*2;
		Font boldFont = new Font( this.bodyFont.getName(), Font.BOLD, this.bodyFont.getSize());

		// Leftovers from the previous page are drawn first, in the text column.
		if ( ( this.overflow.size() > 0) )
		{
			g.translate( dx, 0);
			g.setFont( this.bodyFont);
			int size2 = this.overflow.size();
			for ( int k = 0; k < size2; k++)
			{	
				if ( y < this.printHeight)
				{
					String line = ( String) this.overflow.remove( 0);
					// This marker is queued by the item loop when the services heading did not
					// fit.
					if ( "Ordered Services:".equals( line))
					{
						g.translate( 0, 5);
						y += 5;
						g.setFont( boldFont);
						g.drawString( "Ordered Services:", 0, 0);
					 	g.setFont( this.bodyFont);
					}
					else
					{
						StringTokenizer sz = new StringTokenizer( line, "^");
						// A line that splits into three tokens on '^' is spread over the three
						// columns. Any other line is drawn whole.
						if( sz.countTokens() == 3)
						{
							// use offsets
							String token = sz.nextToken();	
				 			g.drawString( token, 0, 0);
							token = sz.nextToken();	
				 			// For example (int) (80 * 2.083) = 166 and (int) (120 * 2.083) = 250,
				 			// the same offsets as the column headers.
				 			g.drawString( token, ( int) ( 80 * this.scale), 0);
							token = sz.nextToken();	
				 			g.drawString( token, ( int) ( 120 * this.scale), 0);
						}
						else
							g.drawString( line, 0, 0);	
					}
					g.translate( 0, dy);
					y += dy;
				}
				else
					break;
			}
			g.translate( -dx, 0);
			// The separator is drawn only once the overflow is fully used; otherwise the rest
			// waits for the next page.
			if( this.overflow.size() == 0)
			{
				g.translate( 0, this.spacing);
				y += this.spacing;

				g.drawLine( 0, 0, ( int) this.printWidth, 0);
				g.translate( 0, this.spacing + this.lineHeight);
				y += this.spacing + this.lineHeight;
			}
	 	}

		// Drawn after the overflow so that pages reached only by continuation still print their
		// leftovers.
		if ( list == null) return;		
		int count = 0;
		for ( Iterator it = list.iterator(); it.hasNext();) 
		{
			String id = ( String) it.next();
			ImageData item = this.project.getImageById( id);
			if ( this.showProgress)
				this.progressDialog.setCaption( item.getName3());

			// draw number and name
			g.setFont( this.titleFont);
			// Numbers come from the item's position in the sorted orderItems, so they stay the
			// same across pages.
			g.drawString( String.valueOf( this.orderItems.indexOf( item) + 1) + ") " + item.getName3(), 0, 0);
			y += ( this.lineHeight + this.spacing);
			g.translate( 0, ( this.spacing + this.lineHeight));

			// draw thumnail
			BufferedImage thumbnail = this.createThumbnail( item, this.columnWidth);
			int xCentered = ( int) ( ( this.columnWidth/2.0) - ( thumbnail.getWidth()/2));
			int yCentered = ( int) ( ( this.columnWidth/2.0) - ( thumbnail.getHeight()/2));
			// The thumbnail is centered horizontally in the column and starts fontSize above the
			// current baseline.
			g.drawImage( thumbnail, xCentered, -this.fontSize, null);
			
			// The size table is drawn to the right of the thumbnail; y is not advanced inside the
			// block, and rowHeight tracks the block's depth.
			g.translate( dx, 0);
			int rowHeight = 0;

			// draw column headers
			g.setFont( boldFont);
			rowHeight = 0;
			g.drawString( "Size", 0, 0);
			g.drawString( "Qty.", ( int) ( 80 * this.scale), 0);
			g.drawString( "Mask", ( int) ( 120 * this.scale), 0);
			g.translate( 0, dy);
			rowHeight += dy;

			// iterate over options
			g.setFont( this.bodyFont);

			int size = 0;
			ArrayList lines = this.buildOptionLines( item);
			size = lines.size();
			for ( int j = 0; j < size; j++ )
			{	
				// Each row is drawn only if the block so far plus one more line stays above
				// printHeight.
				if ( ( y + rowHeight + dy) < this.printHeight)
				{
					StringTokenizer sz = new StringTokenizer( ( String) lines.remove( 0), "^");
					g.drawString( sz.nextToken(), 0, 0);
					g.drawString( sz.nextToken(), ( int) ( 80 * this.scale), 0);
					g.drawString( sz.nextToken(), ( int) ( 120 * this.scale), 0);
					g.translate( 0, dy);
					rowHeight += dy;
				}
				else
					break;
			}
			// Rows that did not fit continue on the next page through overflow.
			this.overflow.addAll( lines);

			// draw services
			lines = this.buildServiceLines( id);
			size = lines.size();
			if ( size > 0)
			{
				g.setFont( boldFont);
				g.translate( 0, 5);
				rowHeight += 5;
				// If the heading will not fit, it is queued so that drawItems renders it bold on
				// the next page.
				if ( ( y + rowHeight + dy) > this.printHeight)
				{
					this.overflow.add( "Ordered Services:");
				}
				else
				{
	 				g.drawString( "Ordered Services:", 0, 0);
					g.translate( 0, dy);
					rowHeight += dy;
				}
				g.setFont( this.bodyFont);
				for ( int j = 0; j < size; j++ )
				{	
					if ( ( y + rowHeight + dy) < this.printHeight)
					{
						g.drawString( ( String) lines.remove( 0), 0, 0);
						g.translate( 0, dy);
						rowHeight += dy;
					}
					else
						break;
				}
				this.overflow.addAll( lines);
			}	

			// figure extra vertical space
			if ( ( this.columnWidth-this.fontSize) > rowHeight)
			{
				// This pads the block to columnWidth - fontSize. With columnWidth 150, fontSize 25
				// and rowHeight 93, rowHeight becomes -32, so the translate below moves down 32,
				// and y advances 125.
				rowHeight = -( ( ( int) this.columnWidth - rowHeight) - this.fontSize);
				y += ( ( int) this.columnWidth - this.fontSize);
			}
			else
			{
				// The text already moved the origin down by rowHeight, so zero leaves only the
				// shift back by dx.
				y += rowHeight;
				rowHeight = 0;
			}

			g.translate( -dx, -rowHeight);

			// do line if it will fit
			if ( this.overflow.size() == 0)
			{
				// An item that spilled onto the next page gets its separator there, after its
				// overflow lines.
				g.translate( 0, this.spacing);
				y += this.spacing;

				g.drawLine( 0, 0, ( int) this.printWidth, 0);
				g.translate( 0, this.spacing + this.lineHeight);
				y += this.spacing + this.lineHeight;
			}

			count++;
		}
	}

	private ArrayList buildOptionLines( ImageData item)
	{
		ImageOrder selection = this.order.getImageSelection( item);
		ArrayList lines = new ArrayList();
	
		// parallel lists of size ids, quantities and crop sets
		ArrayList sizes = new ArrayList();
		ArrayList quantities  = new ArrayList();
		ArrayList crops = new ArrayList();

		// iterate & pick out sets and their components
		ArrayList cropSets = item.findCropSets( this.project.getCurrentOrder());
		for ( Iterator it = selection.getQtys().iterator(); it.hasNext(); )
		{
			ImageOrder.Qty set = ( ImageOrder.Qty) it.next();
			// Index i in sizes, quantities and crops describes the same quantity entry.
			sizes.add( set.size.getId());
			quantities.add( new Long( set.count));
			crops.add( item.getCropSetById( new Long( set.crop.getCropSetId())));
		}

		ArrayList printSizes = new ArrayList( this.project.getLab().getProducts());

		// iterate over sizes in order & pick out those in order
		Collections.reverse( printSizes);
    for ( Iterator it = printSizes.iterator(); it.hasNext();)
    {
    	PrintSize size = ( PrintSize) it.next();
    	if (sizes.contains( size.getId()) )
    	{
    		// A size can appear several times with different crops, and each match gives its own
    		// line.
    		for ( int i = 0; i < sizes.size(); i++)
    		{
    			if ( sizes.get( i).equals( size.getId()))
    			{
 						CropSet crop = ( CropSet) crops.get( i);
						// The number is the crop's 1-based position in cropSets; a crop not found
						// there gives -1 + 1 = 0.
						String cropName = crop.toString() + " " + String.valueOf( cropSets.indexOf( crop)+1 );
						String line = size.getDescription() + "^" + quantities.get( i) + "^" + cropName;
						// The services key is the storage key with the crop set id appended as
						// text.
						String serviceMap = this.order.getImageServices( item.getStorageKey() + crop.getCropSetId() );
						String backupService = this.order.getCropService( item.getStorageKey(), String.valueOf( crop.getCropSetId()), size.getId());

						Map services = new HashMap();
						if( serviceMap != null && ! "".equals( serviceMap))
							services.putAll( this.order.parseServiceMap( serviceMap, this.project.getLab() ));
						// Fallback entries are added last, so they replace primary entries with
						// the same key.
						if( backupService != null && ! "".equals( backupService))
							services.putAll( this.order.parseServiceMapFallback( backupService, this.project.getLab() ));
						
						if( services.size() > 0)
						{
							for( Iterator it2 = services.values().iterator(); it2.hasNext();)
							{
								Object obj = it2.next();
								if (obj != null )
								{
									OrderOption option = (OrderOption)obj;
									// Only options whose isSelected() is false are appended, in
									// the HashMap's iteration order.
									if( !option.isSelected() )
										line += ", " + option.getDescription();
								}
							}
						}
						lines.add( line);
    			}
    		}
    	}
   	}
		return lines;
	}

	private ArrayList buildServiceLines( String itemId)
	{
		ArrayList lines = new ArrayList();
		String value = this.order.getImageServices( itemId);

		if ( value != null )
		{
			// As in measureHeight, every dash splits, and each token is looked up as an image
			// service key.
			for ( StringTokenizer sz = new StringTokenizer( value, "--"); sz.hasMoreTokens();)
			{
				OrderOption option = this.project.getLab().getImageServiceByKey( sz.nextToken());
				lines.add( option.getDescription());
			}
		}
		return lines;
	}

	private BufferedImage createThumbnail( ImageData item, double size)
  {
		BufferedImage image = item.getImage3();
		BufferedImage thumbnail = null;
		// Integer division gives 0 exactly when the width is less than the height, so the test
		// picks the longer side. The factor is size over that side, e.g. 150 / 900 ≈ 0.167 for a
		// 600 by 900 image.
		if ( ( image.getWidth() / image.getHeight()) < 1.0)
		{
			// portrait crop
			// new scale on height
			thumbnail = ImageUtils.resizeImage( image, ( size / image.getHeight() ));
		}
		else
		{
			// landscape crop
			thumbnail = ImageUtils.resizeImage( image, ( size / image.getWidth()));
		}     
  	return thumbnail;
  }
}
