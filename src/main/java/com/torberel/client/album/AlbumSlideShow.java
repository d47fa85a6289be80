/*
 * Builds a full-screen slide show of album spreads from a list of pages and steps through them on
 * a timer. The constructor groups pages into two-page spreads, fits a page size to the screen,
 * binds keys and starts a SlideShowThread. Each step renders the spread at index into an
 * off-screen image, which the slide panel centres on the screen. The thread, the key actions and
 * the floating control window all drive the same index and delay fields, and halting the thread
 * disposes the frame.
 */
package com.torberel.client.album;

import com.torberel.utils.ImageData;
import com.torberel.utils.KeyboardShortcutQueue;
import com.torberel.utils.ResourceLoader;
import com.torberel.utils.SystemPreferences;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.ActionMap;
import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JRootPane;
import javax.swing.JToggleButton;
import javax.swing.JWindow;
import javax.swing.KeyStroke;

public class AlbumSlideShow extends JFrame {
	
	/**
	 * The page list as passed in; the spreads list, not this one, decides what is shown.
	 */
	private ArrayList slides = null;
	private int				index = 0;
	private ImageData			loader = null;
	private JPanel 		slidePanel = null;
	public BufferedImage	currentImage = null;
	public BufferedImage	nextImage = null;
	public Dimension		pageSize = null;
	public List 			spreads = null;
	/**
	 * Milliseconds the thread sleeps between automatic steps; the speed keys change it while the
	 * show runs.
	 */
	private int			delay = 5000;	// delay in ms (5 seconds)
	private Color			leftBackground = Color.black;
	private Color			rightBackground = Color.black;
	/**
	 * Created with the frame, but only started at the end of the constructor, after the first
	 * spread is rendered.
	 */
	private SlideShowThread thread = new SlideShowThread();

	public ArrayList getSlides () {
		return slides;
	}

	public AlbumSlideShow(ArrayList pages, Dimension pageSize) {

		// A preference of 0 seconds becomes 100 ms rather than zero.
		delay = SystemPreferences.getSlideShowTime() * 1000;
		delay = (delay == 0 ) ? 100 : delay;
		spreads = new ArrayList();
		AlbumPage[] spread = null;
			
		int totalImages = pages.size();
		int count = 0;
		
		for (Iterator iter = pages.iterator(); iter.hasNext();) {
			AlbumPage page = (AlbumPage)iter.next();
			
			if ((page instanceof MatPage) && (((MatPage)page).getShapes() != null)) {
				if (count == 0) {
					
				}
			}
			
			count++;					
		}		
		
		int pos = 0;
		boolean backgroundFound = false;
		
		for (Iterator iter = pages.iterator(); iter.hasNext();) {
			spread = new AlbumPage[2];
			AlbumPage page = (AlbumPage)iter.next();
			
			// Expects at least two pages: the first spread pairs page 0 with page 1, and position
			// 1 only records its background.
			if (pos == 0) { 

				// If we are on the first page save the background color and place page in view
				leftBackground = page.getBackground();
				spread[0] = page;
				spread[1] = (AlbumPage)pages.get(pos+1);
				spreads.add(spread);
				
			} else if (pos == 1) {
				// If we are on the second page save the background color then continue
				rightBackground = page.getBackground();
			} else {
				// After the first two pages, start processing the contents of the album.
				
				if ((pos%2 == 0) && ((pos+1) < pages.size()) ) { 	
					// From position 2, each even page is paired with the next one, and the pair is
					// kept only if either MatPage has shapes; odd positions are consumed here. For
					// 5 pages this gives [0,1], [2,3] and [4,0].
					if ((((MatPage)page).getShapes() != null) || (((MatPage)pages.get(pos+1)).getShapes() != null)) {
						spread[0] = page;
						spread[1] = (AlbumPage)pages.get(pos+1);
						spreads.add(spread);
					}

				} else if ( (pos%2 == 0) && (((MatPage)page).getShapes() != null) ) {
					// An even last page with shapes is paired with page 0, the cover;
					// renderCurrentSpread treats a TextPage in the right slot as the end page.
					spread[0] = page;
					spread[1] = (AlbumPage)pages.get(0);
					backgroundFound = true;
					spreads.add(spread);
				}
				
			}
			pos++;
			
		}
		

		this.slides = pages;
		// The frame is sized first, because the page fit below reads getSize.
		this.setSize(Toolkit.getDefaultToolkit().getScreenSize());

		// Calculate spread size
		int singleWidth = (int)( (this.getSize().getWidth()/2) -10 );
		int height = (int) (this.getSize().getHeight() -10 );
		// Fits one page into half the screen less 10 px. On a 1920x1080 screen singleWidth is 950
		// and height is 1070 (ratio 0.89); an 8x10 page (0.8) is narrower, so it keeps height 1070
		// and gets width 856. Here pageSize is the parameter; the field is set below.
		double imgRatio = pageSize.getWidth()/pageSize.getHeight();
		double spaceRatio = (double) singleWidth / height;
		
		if (imgRatio > spaceRatio) {
			this.pageSize = new Dimension( singleWidth , (int)(singleWidth * (pageSize.getHeight() / pageSize.getWidth())) );
		} else {
			this.pageSize = new Dimension( (int) (height * (pageSize.getWidth() / pageSize.getHeight()) ), height);
		}
		
		addMouseListener(new MouseAdapter() {

			public void mouseClicked(MouseEvent me) {
				System.err.println(me);
			}
			
		});
		
		// Paints only once an image exists: it fills the whole screen with the panel background,
		// then draws currentImage centred.
		slidePanel  = new JPanel () {
			
	        public void paint(Graphics g) {
	        	
	        	if (currentImage != null) {
	        		Dimension size = Toolkit.getDefaultToolkit().getScreenSize();
	        		g.setColor(getBackground());
	        		g.fillRect(0,0,size.width, size.height);
	        		int x0 = (size.width/2)  - ( currentImage.getWidth()/2);
	     		    int y0 = (size.height/2) - ( currentImage.getHeight()/2);
			    	g.drawImage(currentImage, x0, y0, currentImage.getWidth(), currentImage.getHeight(),this);
			    	g.dispose();
			    	g = null;
	        	}
	        	
	        }
	        
		};

		// InputMap for keyboard associations.
		InputMap input = KeyboardShortcutQueue.getInstance().getInputMap(this);
		// Escape stops the show; plus (with or without shift) shortens the delay and minus
		// lengthens it; the arrow keys step back or forward.
		input.put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "ALBUM_SLIDE_STOPSHOW");
		input.put(KeyStroke.getKeyStroke("typed +"), "ALBUM_SLIDE_INCREASE");
		input.put(KeyStroke.getKeyStroke("shift typed +"), "ALBUM_SLIDE_INCREASE");
		input.put(KeyStroke.getKeyStroke("typed -"), "ALBUM_SLIDE_DECREASE");
		input.put(KeyStroke.getKeyStroke(KeyEvent.VK_LEFT, 0), "ALBUM_SLIDE_BACK");
		input.put(KeyStroke.getKeyStroke(KeyEvent.VK_RIGHT, 0), "ALBUM_SLIDE_FORWARD");
		
		ActionMap action = KeyboardShortcutQueue.getInstance().getActionMap(this);
		action.put("ALBUM_SLIDE_STOPSHOW", new AbstractAction() {
			
			public void actionPerformed(ActionEvent e) {
				stopSlideShow ();
			}
			
		});
		
		action.put("ALBUM_SLIDE_INCREASE", new AbstractAction() {
			
			public void actionPerformed(ActionEvent e) {
				// Keeps the delay positive: at 1000 ms it stays 1000 rather than dropping to 0.
				if ((delay - 1000)>0) {
					delay -= 1000;
				}
			}
			
		});
		
		action.put("ALBUM_SLIDE_DECREASE", new AbstractAction() {
			
			public void actionPerformed(ActionEvent e) {
				delay += 1000;
			}
			
		});
		
		action.put("ALBUM_SLIDE_BACK", new AbstractAction() {
			
			public void actionPerformed(ActionEvent e) {
				previousSlide();
			}
			
		});
		
		action.put("ALBUM_SLIDE_FORWARD", new AbstractAction () {
			
			public void actionPerformed(ActionEvent e) {
				nextSlide();
			}
			
		});
		
		this.getContentPane().setLayout(new GridBagLayout());
		GridBagConstraints gbc = new GridBagConstraints();
		gbc.gridx =0;
		gbc.gridy =0;
		gbc.weightx =1.0;
		gbc.weighty =1.0;
		gbc.fill = GridBagConstraints.BOTH;
		this.getContentPane().add(slidePanel, gbc);
	    // Must come before setVisible, since the undecorated state cannot change once the frame is
	    // displayable.
	    setUndecorated(true);
	    this.getRootPane().setWindowDecorationStyle(JRootPane.NONE);
	    this.setVisible(true);
	    this.toFront();
	    // Renders spread 0 before the thread starts, so the first image shows at once; the control
	    // window opens last, on top.
	    renderCurrentSpread();
	    thread.start();
	    CtrlWindow ctrlWindow = new CtrlWindow ();
	    ctrlWindow.toFront();
	}
	
	
	public void stopSlideShow () {
		thread.halt();
	}
	
	public void nextSlide () {
		thread.advance();
	}
	
	public void previousSlide () {
		thread.retreat();
	}
	
	public void togglePause () {
		if (thread.isPaused()) {
			thread.resumeShow();
		} else {
			thread.pause();
		}
	}
	
	private class CtrlWindow extends JWindow {
		
		private JButton controlButton = null;
		private JButton spareButtonC = null;		
		private JButton spareButtonD = null;
		private JButton spareButtonE = null;
		
		public CtrlWindow () {
			
			// Owned by the slide-show frame, so disposing the frame also disposes this window.
			super (AlbumSlideShow.this);
			
			// One row of equal buttons: back, pause toggle, stop and forward; controlButton is
			// reused for each JButton.
			this.getContentPane().setLayout(new GridLayout(1,0,3,3));
			controlButton = createButton("StepBack16.gif", new ActionListener () {
				public void actionPerformed(ActionEvent e) {
					previousSlide();
				}
			});
			this.getContentPane().add(controlButton);
			
			JToggleButton jtb = new JToggleButton(ResourceLoader.loadImageIcon("Pause16.gif"));
			jtb.addActionListener(new ActionListener() {
				public void actionPerformed(java.awt.event.ActionEvent e) {
					togglePause();
				};
			});
			this.getContentPane().add(jtb);
			
			controlButton = createButton("Stop16.gif", new ActionListener () {
				public void actionPerformed(ActionEvent e) {
					stopSlideShow();
				}
			});
			this.getContentPane().add(controlButton);
			
			controlButton = createButton("StepForward16.gif", new ActionListener () {
				public void actionPerformed(ActionEvent e) {
					nextSlide();
				}
			} );
			this.getContentPane().add(controlButton);
						
			this.pack();
			this.setVisible(true);
			
		}
		
		private JButton createButton (String image, ActionListener alistener) {
			JButton button = new JButton(ResourceLoader.loadImageIcon(image));
			button.addActionListener(alistener);
			return button;
		}		
		
	}

	
	private void renderCurrentSpread() {

		int TOP_PAD = 5;
		int LEFT_PAD = 5;
		// Leaves room for two pages, with 5 px of padding to the left, between and to the right,
		// and 5 px above and below: an 856x1070 page gives a 1727x1080 image.
		Rectangle backgroundBox = new Rectangle ( 0, 0, 2*this.pageSize.width+15 , this.pageSize.height+10 );
		Rectangle pageBox = new Rectangle ( 0, 0, this.pageSize.width , this.pageSize.height );
		BufferedImage img = new BufferedImage (backgroundBox.width, backgroundBox.height, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = (Graphics2D) img.getGraphics();

		
		// Past the cover, matching left and right backgrounds are replaced by the frame's own
		// background; otherwise the left background fills the image.
		if ((this.rightBackground.getRGB()==this.leftBackground.getRGB()) && (this.index != 0) ) {
			g.setColor(this.getBackground());	
		} else { 
			g.setColor( this.leftBackground );
		}
		g.fill(backgroundBox);
		g.translate(LEFT_PAD,TOP_PAD);
				
		// Currently, pages are displayed from 0 to n-1
		AlbumPage[] spread = (AlbumPage[])this.spreads.get(this.index);
		
		// Cover spread: a TextPage cover is redrawn with 60-point text, and any other left page is
		// resized as a MatPage; the right page must be a MatPage.
		if (this.index==0) {
			
			if (spread[0] instanceof TextPage) {
				
				TextPage cover = ((TextPage)spread[0]).resized(this.pageSize, 60);
				cover.drawShapes(g);
				
			} else {
			
				// Render the first page of the spread
				AlbumPageView page = ((MatPage)spread[0]).resize(this.pageSize, new Dimension (0, 0), false);
				page.drawShapes(g);
			
			}
			
			// Shifts to the right page: the page width plus the 5 px gap.
			g.translate(5+this.pageSize.width, 0);
			AlbumPageView pageView = ((MatPage)spread[1]).resize(this.pageSize, new Dimension (0, 0), false);
			g.setColor(pageView.getBackground());
			g.fill(pageBox);			
			pageView.drawShapes(g);
			pageView.initialize();
			pageView=null;
			
		} else {
						
			// Viewing album since first page { [0, 1], [2, 3], [4, 5], ...}
			if ((spread[1] instanceof TextPage)) {
				
				// Viewing the last odd page of album
				
				// Render left page
				AlbumPageView leftMatPage = ((MatPage)spread[0]).resize(this.pageSize, new Dimension (0, 0), false);
				g.setColor(leftMatPage.getBackground());
				g.fill(pageBox);
				leftMatPage.drawShapes(g);
								
				// Move to right side and render the last page
				g.translate(5+this.pageSize.width, 0);

				// A TextPage on the right means the last page was paired with the cover; it is
				// redrawn with the text "End of show".
				if ((spread[1] instanceof TextPage)) {				
					TextPage endPage = ((TextPage)spread[1]).resized(this.pageSize, 60);
					endPage.setText("End of show");
					endPage.drawShapes(g);
				} else {
					g.setColor(leftMatPage.getBackground());
					g.fill(pageBox);
					AlbumPageView dbMatPage = ((MatPage)spread[0]).resize(this.pageSize, new Dimension (0, 0), false);
					dbMatPage.drawShapes(g);
				}
				
				leftMatPage.initialize();
				leftMatPage=null;
			
			} else {
				
				AlbumPageView leftMatPage = ((MatPage)spread[0]).resize(this.pageSize, new Dimension (0, 0), false);
				AlbumPageView rightMatPage = ((MatPage)spread[1]).resize(this.pageSize, new Dimension (0, 0), false);
				
				g.setColor(leftMatPage.getBackground());
				g.fill(pageBox);
				// place Left Side
				leftMatPage.drawShapes(g);
				leftMatPage.initialize();
				leftMatPage = null;
				g.translate(5+this.pageSize.width, 0);
				// Place Right side of spread
				g.fill(pageBox); 
				// Clears any clip left on the shared Graphics before the right page is filled.
				g.setClip(null);
				g.setColor(rightMatPage.getBackground());
				g.fill(pageBox);
				rightMatPage.drawShapes(g);
				rightMatPage.initialize();
				rightMatPage = null;
				
			}
	
		}
		
		
		// Hands the finished image to the panel and asks it to repaint; the panel reads
		// currentImage when it paints.
		currentImage = img;
		g.dispose();
		g = null;
		img = null;
		slidePanel.repaint();
		
	}

	/**
	 * Runs the timer; index, paused and stopped are read and written both here and by the key and
	 * button actions on the event thread.
	 */
	private class SlideShowThread extends Thread {
		
		private boolean paused = false;
		public 	boolean stopped = false;		
		
		public void advance () {

			// Past the last spread the show halts and the frame is disposed; otherwise the new
			// spread is rendered. The interrupt wakes a sleeping run loop, so the full delay
			// restarts after a manual step. When run itself calls this, the flag makes the next
			// sleep throw at once, and the loop just sleeps again.
			index = index + 1;
			if (index < spreads.size()) {
				renderCurrentSpread();
			} else { 
				this.halt();
			}
			this.interrupt();
			
		}

		
		public void retreat () {

			// Does nothing at the first spread, so index never goes below 0.
			if ((index -1) >= 0) {
				index = index - 1;
				renderCurrentSpread();
				this.interrupt();
			}
		
		}
		
		public void run () {
						
			getSlides();
				
			// Sleeps for delay ms, read afresh each round, so speed changes apply to the next
			// wait. While paused the loop keeps sleeping, and manual steps still work.
			while (!stopped) {
				
				try {

					Thread.sleep(delay);
				
						// If thread not paused advance to the next spread
						if (!paused) { advance(); }
				
				} catch (InterruptedException ee) { }
									
			}
			
		}
		
		public void pause () {
			paused = true;
		}
		
		public boolean isPaused () {
			return paused;	
		}
		
		public void resumeShow () {
			paused = false;
		}

		/**
		 * The interrupt wakes the sleep, so the loop sees stopped and ends; disposing the frame
		 * closes the show.
		 */
		public void halt () {
			this.interrupt();
			stopped = true;
			AlbumSlideShow.this.dispose();
		}
		
	}

}
