/*
 * Prints an image group as pages of captioned thumbnails in a 4 by 4 grid, acting as both the
 * Pageable and the Printable for its PrinterJob. printDocument, run on this thread, shows the
 * print dialog and, in spool-only mode, a modal progress dialog; job.print then calls print one or
 * more times per page index. Each print call slices out the page's image IDs, updates the progress
 * dialog and draws through drawThumbnails, which fetches and scales each image. Layout works in 85
 * units per inch and is scaled to 72-point printer space when drawn. cancel, reached from the
 * dialog's window listener, sets a volatile flag that makes later pages report no page.
 */
package com.torberel.utils;

import com.torberel.client.ImageProject;
import com.torberel.client.group.ImageGroup;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Window;
import java.awt.image.BufferedImage;
import java.awt.print.PageFormat;
import java.awt.print.Pageable;
import java.awt.print.Paper;
import java.awt.print.Printable;
import java.awt.print.PrinterJob;
import java.util.ArrayList;
import java.util.Iterator;

import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;

public class ThumbnailPrinter extends Thread implements Pageable, Printable  {

	private ArrayList thumbnails = null;
	private ImageGroup group = null;
	private int columns = 4;
	private int rows = 4;
	private int pageCount = -1;
	private int thumbsPerPage = 16;
	private Font font = null;
	
	/**
	 * In these units letter paper is 722.5 by 935 (8.5 by 11 inches), and the margins of 42.5 and
	 * 63.75 are half and three quarters of an inch. The 0.8470588 scale used when drawing is
	 * 72/85, which maps the units back to points.
	 */
	private static final double UNITS_PER_INCH = 85d;
	
	// scale factor applied to the font size
	private double scale = 1d;
	
	
	private PageFormat pageFormat;
	
	private ImageProject thumbnailSource = null;	
	
	private PrinterJob job = PrinterJob.getPrinterJob();
	
	private Window owner = null;	
	
	private boolean spoolOnly = false;
	
	/**
	 * Package-visible so the window listener can parent its confirmation prompt on it.
	 */
	ProgressDialog.ThreadDialog progressDialog = null;	
	
	private boolean titleUpdated = false;
	private volatile boolean cancelled = false;
	
	/**
	 * True outside job.print; while printing, scaleThumbnail uses print images instead of
	 * thumbnails.
	 */
	private boolean printingOriginal = true;
	
	private ArrayList reportedPages = new ArrayList();	// pages whose progress title has already been shown
	
	private BufferedImage offscreenImage = null;
	
	public ThumbnailPrinter(ImageGroup group, ImageProject imageSource, Window owner){

		this.group = group;
		this.thumbnailSource = imageSource;
		this.owner = owner;
		
		initialize();	
	}
	
	private void initialize() {
		
		thumbnails =  group.getImageNames();
		// 85/72 is about 1.18, so a 12-point font becomes size 14 in layout units.
		scale = UNITS_PER_INCH/72d;	
		
		createFont();
		createPageFormat();
		
		//account for partial page
		pageCount = (int)Math.ceil((double)thumbnails.size()/thumbsPerPage);	
		
		// The page count rounds up, so 20 images give 2 pages and an empty group gives 0; the job
		// then asks this object for page count, formats and printables.
		job.setPageable(this);	
		job.setJobName("Thumbnails");
		
	}


	public void setSpoolOnly(boolean value) {
		spoolOnly = value;
	}

	
	/**
	 * Modal, with a maximum of 0 until the first page sets it. Closing the window only triggers
	 * the listener's cancel prompt.
	 */
	private void createProgressDialog() {
		if (owner instanceof JDialog) {
			progressDialog = new ProgressDialog.ThreadDialog((JDialog)owner, 0, owner.getBounds(), true);
		}else{
			progressDialog = new ProgressDialog.ThreadDialog((JFrame)owner, 0, owner.getBounds(), true);

		}

		progressDialog.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
		progressDialog.addWindowListener(new ThumbnailPrinterWindowListener(this));
		progressDialog.setBusy(true);
	}


	/**
	 * Runs the whole print on this thread, so calling start() keeps the caller's thread free.
	 */
	public void run() {

		printDocument();
		
	}

	
	public void printDocument() {

		// Declining the print dialog skips printing, but any progress dialog is still closed.
		boolean accepted = job.printDialog();
				
		if (accepted) {
			try {
			if (spoolOnly) {
				createProgressDialog();

				// Shown through invokeLater because the modal setVisible would otherwise block
				// this thread until the dialog closes.
				SwingUtilities.invokeLater(progressDialog);					
				progressDialog.setTitle("Please Wait...");		
			}
		
				// Set before job.print so every page drawn by the job uses print images; restored
				// after success or failure.
				printingOriginal = false;
				job.print();
				// A cancelled job gets no success message.
				if (!cancelled){
					SwingUtils.showMessageLater((Component)owner, "Thumbnails printed successfully!", "Success!", JOptionPane.INFORMATION_MESSAGE);
				}

			}catch(Exception e) {

				String errorMessage = "<html>" +
									   "There was an error printing your thumbnail images. " +
									   "<p>" +
									   "Please restart the program to see if this fixes " +
									   "<p>" +
									   "problem. If the problem persists, plase notify " +
									   "<p>" +
									   "Acme Imaging of the following error: " + 
									   "<p>" +
									   "<p>" +
									   e;
				
				SwingUtils.showMessageLater((Component)owner, errorMessage, "Error Printing", JOptionPane.ERROR_MESSAGE);
				
				System.out.println(" printer exceptoion " + e);
				e.printStackTrace();
			}
			printingOriginal = true;
	}

	closeProgressDialog();
}
	
	
	/**
	 * Disposes the dialog first; the flag then stops print from drawing any further pages.
	 */
	public void cancel() {
		closeProgressDialog();
		cancelled = true;
	}
	
	
	private void closeProgressDialog() {
		if (spoolOnly) {
			if (progressDialog != null)	progressDialog.dispose();
			
		}
	}
	
	
	private void createFont() {
	
		font = new Font("Arial",Font.PLAIN,(int)(12*scale));
	}
	
	
	
	private void createPageFormat() {
		
		pageFormat = new PageFormat();
		
		Paper paper = new Paper();
		double paperWidth = 722.5;
		double paperHeight = 935.0;
		
		if (SystemPreferences.isMacOs) {
			paper.setImageableArea(0d, -51d, paperWidth, paperHeight);
		}else{
			paper.setImageableArea(0d, 0d, paperWidth, paperHeight);
		}
		
		pageFormat.setOrientation(PageFormat.PORTRAIT);
		pageFormat.setPaper(paper);
		
	}
	

	public int getNumberOfPages(){ 

		return pageCount;
	}
	
	/**
	 * Every valid page uses the same format; indexes outside 0 to pageCount-1 throw.
	 */
	public PageFormat getPageFormat(int pageIndex) 
	    throws IndexOutOfBoundsException {
		
		if (pageIndex < 0 || pageIndex >= pageCount) {
	    		throw new IndexOutOfBoundsException();
		}else{

		return pageFormat;
		}
	}
		
	public Printable getPrintable(int pageIndex)
	    throws IndexOutOfBoundsException {
		
	if (pageIndex < 0 || pageIndex >= pageCount) {
	    		throw new IndexOutOfBoundsException();
		}
			
		return (Printable)this;
	}
	
	
	
	
	
	/**
	 * Returns NO_SUCH_PAGE (1) for out-of-range indexes and after cancel, and PAGE_EXISTS after
	 * drawing.
	 */
	public int print(Graphics g, PageFormat format, int pageIndex) {

		int retCode = 1;
				
		if (pageIndex < 0 || pageIndex >= pageCount || cancelled) {
			retCode = 1;
		}else{
			
			double marginTop = 63.75d;		//.75in
			double marginLeft = 42.5d;	//.5in
			double dataAreaW = 722.5d - marginLeft*2;
			double dataAreaH = 935d - marginTop*2;


			ArrayList pageThumbnails = null;
					
			// Page slice example: with 20 images, page 1 gives end 32 and start 16. Since 32 is
			// past the size, the slice is 16 to 20, which is four images.
			int endIndex = (pageIndex+1)*thumbsPerPage;
			int startIndex = endIndex - thumbsPerPage;
		
			if (endIndex < thumbnails.size()) {
				pageThumbnails = new ArrayList(thumbnails.subList(startIndex,endIndex));
			}else{
				pageThumbnails = new ArrayList(thumbnails.subList(startIndex,thumbnails.size()));										
			}

			// The job may call print several times for one page. Only the first call for a page
			// sets the title and maximum and turns on per-image progress; later calls show
			// Spooling and turn per-image updates off.
			if (!reportedPages.contains(new Integer(pageIndex)) && spoolOnly) {
				progressDialog.setTitle("Printing Page " + String.valueOf(pageIndex+1) + " of " + pageCount);
				reportedPages.add(new Integer(pageIndex));
				progressDialog.setIndex(pageThumbnails.size());
				titleUpdated = true;
			}else{
 				if (spoolOnly) {
 					progressDialog.setCaption("Spooling...");
 					titleUpdated = false;
 				}	
			}
			
		Graphics2D g2d = null;
			
			
		BufferedImage tempImage = null;

				
			// Outside macOS the printer graphics are scaled from layout units to points and drawn
			// on directly.
			if (!SystemPreferences.isMacOs) {
				
				g2d = (Graphics2D)g;
				g2d.scale(0.8470588235294118, 0.8470588235294118);
				
			}else{
				
				// On macOS the page is first drawn into a white off-screen image the size of the
				// data area, 637.5 by 807.5 truncated to 637 by 807. The previous page's image is
				// released first.
				if (offscreenImage != null) {
					offscreenImage.flush();
					offscreenImage = null;
					System.gc();
				}
				
				
				offscreenImage = new BufferedImage((int)dataAreaW, (int)dataAreaH, BufferedImage.TYPE_INT_RGB);
				g2d = offscreenImage.createGraphics();
				Color bgColor = Color.white;
				g2d.setColor(bgColor);
				g2d.fillRect(0,0, (int)dataAreaW, (int)dataAreaH);				
			}
			
				drawThumbnails(g2d, pageThumbnails, format);

			// The off-screen page is then scaled to points and drawn at the left margin;
			// drawThumbnails skips its margin translation in this case.
			if (SystemPreferences.isMacOs) {
				g2d = (Graphics2D)g;
				g2d.scale(0.8470588235294118, 0.8470588235294118);
				g.drawImage(offscreenImage, (int)marginLeft, 0, null);
			}
			
			
			retCode = Printable.PAGE_EXISTS;
			
		}	
		
	return retCode;
	}
	
		
		
	/**
	 * Draws each image centred in a square box with its caption below, moving the origin with
	 * translate after each cell.
	 */
	private void drawThumbnails(Graphics g2d, ArrayList pageThumbnails, PageFormat format) {
			
		double marginTop = 63.75f;		//.75in
		double marginLeft = 42.5f;	//.5in
		double dataAreaW = 722.5d - marginLeft*2;
		double dataAreaH = 935 - marginTop*2;
		int xSpacing = 12;
		int ySpacing = 21;
		// With a 637.5-wide data area and spacing of 12, each box is (637.5-36)/4 = 150.375 units.
		double imageBoxWH = (dataAreaW-xSpacing*(columns-1))/columns;
		// 10 points in layout units (10 x 85/72).
		double labelH = 11.805555555555555d;
		
		g2d.setFont(font);
		g2d.setColor(Color.black);
		FontMetrics fontMetrics = g2d.getFontMetrics();
		
		double halfDescent = fontMetrics.getMaxDecent();
		
		double cellHeight =  imageBoxWH + halfDescent + labelH;

		
		if (!SystemPreferences.isMacOs) {			
			g2d.translate((int)marginLeft, (int)marginTop);
		}

				
		int index = 0;
			
		Iterator itr = pageThumbnails.iterator();
		
		while(itr.hasNext()) {
		
			String imageId = (String)itr.next();
		
			ImageData data = this.thumbnailSource.getImageById(imageId);
			

			
			// Per-image progress happens only on the page's first print call.
			if (titleUpdated) {
				progressDialog.setCaption(data.getDisplayName());
				progressDialog.setLevel(index+1);
				
			}
       		
			BufferedImage image = scaleThumbnail(data,imageBoxWH);

			g2d.drawImage(image,(int)(imageBoxWH/2 - image.getWidth()/2),(int)(imageBoxWH/2 - image.getHeight()/2), null);		

			String caption = data.getDisplayName();
			g2d.drawString(caption, (int)(imageBoxWH/2 - fontMetrics.stringWidth(caption)/2),(int)(cellHeight-fontMetrics.getMaxDescent()+1));

			index++;
			
			// After the fourth cell the origin moves back by three boxes and three gaps (487
			// units) and down by a cell height plus 42. Otherwise it moves right by one box and
			// one gap (162 units).
			if (index % 4 == 0) { // is last on row  - so go to start of next row
				int movex = (int)((columns-1)*imageBoxWH+(xSpacing*(columns-1)));
				movex = -movex;
				
				g2d.translate(movex,(int)(cellHeight + ySpacing*2));
			}else{
				g2d.translate((int)(imageBoxWH+xSpacing),0);
			}
			
			
			
		}//end while
	}
		
		
	
	
	/**
	 * Fits the image's longer side to the box; the integer division is 0 only when width is less
	 * than height. A 300 by 200 image gets ratio 150.375/300, about 0.5, giving roughly 150 by
	 * 100.
	 */
	private BufferedImage scaleThumbnail(ImageData data, double scaleSize) {
		BufferedImage thumbnail;
		
		if (printingOriginal) {
			thumbnail = data.getThumbnail();
		}else{
			thumbnail = data.getPrintImage();			
		}
		
		double ratio;
		
		if (thumbnail.getWidth()/thumbnail.getHeight() < 1d) { // portrait
			ratio = scaleSize/thumbnail.getHeight();
		}else{
			ratio = scaleSize/thumbnail.getWidth();
		}
		
		return ImageUtils.resizeImage(thumbnail,ratio);
	}

}
