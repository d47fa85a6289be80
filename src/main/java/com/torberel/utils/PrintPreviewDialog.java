/*
 * Shows the pages of a Pageable one at a time as images in a scrollable label, with Previous/Next
 * navigation. It offers a Print button that sends the whole Pageable to a PrinterJob or, in the
 * close mode, a Close button that hides the dialog. The static showPreview methods reuse one
 * dialog instance across calls, swapping in the new Pageable and returning to the first page.
 * renderPage draws the current page into an off-screen image of the page's size. It then paints
 * the margins outside the imageable area white and draws a page border. All buttons go through
 * actionPerformed, keyed by action command.
 */
package com.torberel.utils;

import com.torberel.client.ImageMain;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Stroke;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.awt.print.PageFormat;
import java.awt.print.Pageable;
import java.awt.print.Printable;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingConstants;

public class PrintPreviewDialog extends JDialog implements ActionListener {
	
	/**
	 * Created on the first showPreview call; the owner given then stays in effect for every later
	 * call.
	 */
	private static PrintPreviewDialog instance;
	private static Stroke dashedStroke = new BasicStroke(1.0f,
					BasicStroke.CAP_BUTT, BasicStroke.JOIN_BEVEL, 0, 
					new float[]{5,5}, 0);
	
	private static final String PREVIOUS_COMMAND = "Previous";
	private static final String NEXT_COMMAND = "Next";
	private static final String PRINT_COMMAND = "Print";
	
	/**
	 * Only the constructor that takes a mode reads these: MODE_PRINT gives a Print button and any
	 * other value gives Close.
	 */
	public static final int MODE_CLOSE=1;
	public static final int MODE_PRINT=2;
	
	private Pageable pageable;
	private int pageIndex;
	private JLabel pageLabel;
	private JLabel pageNumberLabel;
	private JButton nextButton;
	private JButton previousButton;
	private JButton printButton;
	private JScrollPane scrollPane;
	
	private BufferedImage pageImage;
	
	public static PrintPreviewDialog showPreview(Pageable pageable, JFrame owner) {
		if(instance == null) {
			if(owner==null){
			    instance = new PrintPreviewDialog();
			}else{
			    instance = new PrintPreviewDialog(owner);
			}
		}
		instance.setPageable(pageable);
		instance.setVisible(true);
		return instance;
	}
	
	public static PrintPreviewDialog showPreview(Pageable pageable)
	{
	    return showPreview(pageable,(JFrame)null);
	}

	/**
	 * Field initializers run before constructor bodies, so constructors that take no mode show
	 * Print, and the mode constructor can still override this before buildUi.
	 */
	private boolean printMode = true;

	/**
	 * Used by buildUi for centering; the no-argument constructor leaves it null, so no position is
	 * set.
	 */
	private Window owner = null;

	public PrintPreviewDialog(JFrame owner) {
        super(owner);
        this.owner=owner;
    	buildUi();
    }
	
	public PrintPreviewDialog(JDialog owner) {
	    super(owner);
	    this.owner=owner;
		buildUi();
	}
	
	public PrintPreviewDialog(JDialog owner,int mode) {
		super(owner);
		this.owner=owner;
		printMode = mode==MODE_PRINT;
		buildUi();
	}

	public PrintPreviewDialog() {
		buildUi();
	}
	
	private void buildUi() {
		setTitle("Print Preview");
		Container panel = getContentPane();
		GridBagLayout gbl = new GridBagLayout();
		GridBagConstraints gbc = new GridBagConstraints();
		panel.setLayout(gbl);
		gbc.fill = GridBagConstraints.BOTH;
		// REMAINDER puts each component on its own row; only the scroll pane gets weighty, so
		// extra height goes to the page view.
		gbc.gridwidth = GridBagConstraints.REMAINDER;
		gbc.weightx = 1;
		
		JPanel controlPanel = new JPanel();
		
		
		if(printMode){
		    printButton = new JButton("Print");
		    printButton.setActionCommand(PRINT_COMMAND);
		    printButton.addActionListener(this);
		}else{
		    printButton = new JButton("Close");
			printButton.setActionCommand("close");
			printButton.addActionListener(this);
		}
		pageNumberLabel = new JLabel();
		previousButton = new JButton(PREVIOUS_COMMAND);
		previousButton.setActionCommand(PREVIOUS_COMMAND);
		previousButton.addActionListener(this);
		nextButton = new JButton(NEXT_COMMAND);
		nextButton.setActionCommand(NEXT_COMMAND);
		nextButton.addActionListener(this);
		controlPanel.add(printButton);
		controlPanel.add(pageNumberLabel);
		controlPanel.add(previousButton);
		controlPanel.add(nextButton);
		
		gbl.setConstraints(controlPanel, gbc);
		panel.add(controlPanel);
		gbc.gridheight = GridBagConstraints.REMAINDER;
		gbc.weighty = 1;
		
		pageLabel = new JLabel();
		scrollPane = new JScrollPane(pageLabel);
		pageLabel.setHorizontalAlignment(SwingConstants.CENTER);
		gbl.setConstraints(scrollPane, gbc);
		panel.add(scrollPane);
		
		setSize(800, 700);
		
		//Center relative to the owner if owner is assigned.
		if(owner!=null){
		    // Owners of this toolbox class are centered on ImageMain.instance rather than on the
		    // owner window.
		    if(owner.getClass().getName().equals("com.torberel.client.GroupPanel$ToolBox")){
		        //Center relative to ImageMain.
		        setLocation(SwingUtils.getLocationRelativeTo(this,ImageMain.instance));
		    }else{
		        setLocation(SwingUtils.getLocationRelativeTo(this,owner));
		    }
		}
		
		// The dialog is shown during construction, before any Pageable is set; setPageable then
		// fills in the first page.
		setVisible(true);
	}
	
	/**
	 * Expects a non-null Pageable with at least one page, since rendering starts at index 0 at
	 * once.
	 */
	public void setPageable(Pageable pageable) {
		this.pageable = pageable;
		this.pageIndex = 0;
		renderPage();
	}
	
	public void actionPerformed(ActionEvent ev) {
		String command = ev.getActionCommand();
		if(command.equals(PREVIOUS_COMMAND)) {
			// No bounds check is done here; renderPage disables Previous on the first page and
			// Next on the last, which keeps the index in range.
			pageIndex--;
			renderPage();
		} else if(command.equals(NEXT_COMMAND)) {
			pageIndex++;
			renderPage();
		} else if(command.equals(PRINT_COMMAND)) {
			PrinterJob printJob = PrinterJob.getPrinterJob();
			printJob.setPageable(pageable);
			// printDialog returns false when the user cancels, and nothing is printed in that
			// case.
			if(printJob.printDialog()) {
				try {
					setCursor(new Cursor(Cursor.WAIT_CURSOR));
					printJob.print();
				} catch(PrinterException pe) {
					System.err.println("Error printing: "+pe);
				}
				// Runs whether or not printing threw, so the wait cursor is always cleared.
				setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
			}
		}else if(command.equals("close")){
		    this.setVisible(false);
		}
	}
	
	private void renderPage() {
		setCursor(new Cursor(Cursor.WAIT_CURSOR));
		Printable printable = pageable.getPrintable(pageIndex);
		PageFormat pageFormat = pageable.getPageFormat(pageIndex);
		int numberOfPages = pageable.getNumberOfPages();		
		if(pageIndex == 0) {
			previousButton.setEnabled(false);
		} else {
			previousButton.setEnabled(true);
		}
		// With a single page, both Previous and Next end up disabled.
		if(pageIndex == (numberOfPages-1)) {
			nextButton.setEnabled(false);
		} else {
			nextButton.setEnabled(true);
		}
		double width = pageFormat.getWidth();
		double height = pageFormat.getHeight();
		double imgX = pageFormat.getImageableX();
		double imgY = pageFormat.getImageableY();
		double imgWidth = pageFormat.getImageableWidth();
		double imgHeight = pageFormat.getImageableHeight();
		// The image is reused while the page size stays the same and replaced when it changes, for
		// example on an orientation switch. Sizes are truncated to whole points, so a 612x792
		// letter page gives a 612x792 image.
		if(pageImage == null) {
			pageImage = new BufferedImage((int)width,(int)height,
										BufferedImage.TYPE_INT_RGB);
		}
		if(pageImage.getWidth(null) != (int)width || 
				pageImage.getHeight(null) != (int)height) {
			pageImage.flush();
			pageImage = null;
			System.gc();
			pageImage = new BufferedImage((int)width,(int)height,
										BufferedImage.TYPE_INT_RGB);
		}
		Graphics2D g2d = pageImage.createGraphics();
		pageNumberLabel.setText((pageIndex+1)+"/"+numberOfPages);
		try {				
			g2d.clearRect(0,0,(int)width,(int)height);
			g2d.setColor(Color.white);
			g2d.fill(new Rectangle2D.Double(0,0,width,height));
			// Printables that are PageRenderer instances are drawn through renderPage; all others
			// go through the standard print call.
			if(printable instanceof PageRenderer) {
				((PageRenderer)printable).renderPage(g2d, pageFormat, pageIndex);
			} else {
				printable.print(g2d,pageFormat, pageIndex);
			}
			// A fresh Graphics ensures that any clip or transform the printable left behind does
			// not affect the margin painting.
			g2d.dispose();
			g2d = pageImage.createGraphics();
			// blank out the margins outside the imageable area
			g2d.setColor(Color.white);
			// Four strips (left, top, right, bottom) cover everything outside the imageable area.
			// With width 612, imgX 72 and imgWidth 468, the right strip starts at 540 and is 72
			// wide.
			g2d.fill(new Rectangle2D.Double(0,0,imgX,height));
			g2d.fill(new Rectangle2D.Double(0,0,width,imgY));				
			g2d.fill(new Rectangle2D.Double(imgX+imgWidth,0,width-(imgX+imgWidth), height));					
			g2d.fill(new Rectangle2D.Double(0,imgY+imgHeight,width,height-(imgY+imgHeight)));
			// draw border
			g2d.setColor(Color.black);
			// Width and height minus one keep the one-pixel border inside the image bounds.
			g2d.draw(new Rectangle2D.Double(0,0,width-1,height-1));
			Stroke oldStroke = g2d.getStroke();
			g2d.setStroke(dashedStroke);
			g2d.setStroke(oldStroke);
			pageLabel.setIcon(new ImageIcon(pageImage));
			pageLabel.setText("");
		} catch(PrinterException pe) {
			// On a printer error the page area shows the exception text instead of an image.
			pageLabel.setIcon(null);
			pageLabel.setText(pe.toString());
		} finally {
			g2d.dispose();
			setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
		}
	}			

}
