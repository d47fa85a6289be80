package com.torberel.client;

import com.torberel.client.projectionsales.ProjectionSalesPreferences;
import com.torberel.ui.IconTextButton;
import com.torberel.utils.CropSet;
import com.torberel.utils.ImageData;
import com.torberel.utils.ImageUtils;
import com.torberel.utils.KeyboardShortcutQueue;
import com.torberel.utils.ResourceLoader;
import com.torberel.utils.SystemPreferences;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.image.BufferStrategy;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.Random;

import javax.swing.AbstractAction;
import javax.swing.ActionMap;
import javax.swing.Icon;
import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRootPane;
import javax.swing.JSlider;
import javax.swing.JToggleButton;
import javax.swing.JWindow;
import javax.swing.KeyStroke;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import info.clearthought.layout.TableLayout;

/**
 * Full-screen frame that shows a slide show of images.
 */
public class SlideShowFrame extends JFrame {

	/** Constant used to denote disabled fade effect */
	public static final String FADE_NONE = "no-fade";

	/** Constant used to denote simple fade effect */
	public static final String FADE_NEXT_IMAGE = "fade-next-image";

	/** Constant used to denote background fade effect */
	public static final String FADE_BACKGROUND = "fade-background";

	/** Constant used to denote complex move and fade effect */
	public static final String MOVE_AND_FADE = "move-and-fade";

	/** Base step delay in milliseconds. */
	public static final int STEP_DELAY = 50;

	/** Title to be displayed on the SlideShow frame */
	private static final String WINDOW_TITLE = new StringBuffer(String.valueOf(ImageMain.appName)).append("Slide Show").
	toString();

	/** Number of steps to take between fading steps */
	private static final int FADE_STEPS = 15;

	/** Number of buffers in the frame's buffer strategy. */
	private static final int BUFFER_COUNT = 2;

	/** Amount to increase in alpha for each fade step */
	private static final float FADE_STEP = 0.05f;

	/**
	 * Delay (in milliseconds) to use between the steps of a pan.
	 */
	private static final int FAST_MOVE_DELAY = STEP_DELAY - 10;

	/** Default frame delay */
	private static final int FRAME_DELAY = STEP_DELAY - 10;

	/** Delay used for slow moves (zooms) */
	private static final int SLOW_MOVE_DELAY = STEP_DELAY + 10;

	/** Delay in between music fading steps */
	private static final int MUSIC_FADE_DELAY = FRAME_DELAY + 35;

	private static final int FIRST_STEP = 1;

	/** Rate at which images are zoomed, per display frame */
	private static final double ZOOM_STEP = 0.0015;

	/** Total number of transition move types (including zoom, fade, etc) */
	private static final int TRANSITION_TYPE_COUNT = 6;

	/** Denotes that no transition type is set */
	private static final int NO_INDEX = -1;

	/** Denotes movement onscreen to the left */
	private static final int MOVE_LEFT = 0;
	/** Denotes movement onscreen to the right */
	private static final int MOVE_RIGHT = 1;
	/** Denotes movement onscreen upwards */
	private static final int MOVE_UP = 2;
	/** Denotes movement onscreen downwards */
	private static final int MOVE_DOWN = 3;
	/** Denotes that a zoom-in effect should be used */
	private static final int ZOOM_IN = 4;
	/** Denotes that a zoom-out effect should be used */
	private static final int ZOOM_OUT = 5;

	/** List of ImageData objects to include in the SlideShow. */
	private ArrayList imageList = null;

	/**
	 * Indicates whether back or forward navigation is occurring, should be set whenever user navigates
	 * the slide show via back or forward button.
	 */
	private boolean navigating = false;

	/** Delay time in milliseconds between slideshow image changes. */
	private int delayMillis = 0;

	/** Slideshow threads, for rendering and navigation. */
	private SlideShowThread slideShowThread = null;

	/**
	 * Indicates whether to use fade effect between images.
	 */
	private boolean fadeEnabled =
			!FADE_NONE.equals(SystemPreferences.getSlideShowFade());

	/**
	 * Indicates whether to use move+fade transitions, or simply a fade.
	 */
	private boolean moveAndFadeEnabled =
			MOVE_AND_FADE.equals(SystemPreferences.getSlideShowFade()) && ImageMain.isThirdEdition;

	/**
	 * Scaling factor for transition image (number of times to divide image width and height). Used to
	 * improve performance.
	 */
	private static final double DOWNSCALE = 2;

	/**
	 * Scaling factor used on transition images when move and fade is used.
	 */
	private static final double DOWNSCALE_ALT = 2;

	/** Pointer to large version of unscaled image currently on screen. */
	private BufferedImage currentImage = null;
	/**
	 * Next image, scaled to its display zoom level, prepared by the transition setup thread.
	 */
	private BufferedImage transitionImage = null;

	/**
	 * Indicates whether images are scaled to fit the screen.
	 */
	private boolean fitToScreen = false;

	/**
	 * Stores total dimension of the intended display screen, used for computing maximum size of scaled
	 * images to display.
	 */
	protected Dimension screenSize;

	/** Indicates whether to show cropped versions of the images */
	private boolean highQuality = false;

	/**
	 * Index indicating position in the imageList of the currently displayed image. Should always be set
	 * to 0 at the beginning of a slide show.
	 */
	private int currentIndex = 0;

	/**
	 * List of AlphaComposites, used for fading in the next image.
	 */
	private AlphaComposite[] fadeInComposites = null;
	
	/** List of AlphaComposites, used for fading out the current image. */
	private AlphaComposite[] fadeOutComposites = null;

	/**
	 * BufferedImages used to contain the prepared fade frames between the current and the next image.
	 */
	private BufferedImage[] transitionImages = new BufferedImage[FADE_STEPS];

	/** Pointer to the application window, used to pull preferences information from. */
	private ImageMain imageMain = null;

	/** Pointer to the current image project */
	private ImageProject project = null;

	/** Generates random transition style numbers */
	private Random random = new Random();

	/**
	 * Indicates that the moving/zooming/panning effect thread is still running. Setting to false will cause
	 * the thread to stop after its current step.
	 */
	private boolean moveRunning = false;

	/** Indicates that the current transition is being setup, do not start it just yet. */
	private boolean transitioning = false;

	/** Indicates that the transition is still running, do not launch another until it is finished. */
	private boolean transitionRunning = false;

	/** Used to store current center point of the currently displayed image. */
	private Point centerPoint = null;

	/** Used to store current zoom level of the image. */
	private double scale = 1.0;

	/**
	 * Point where the next image will be displayed on screen, should never be null while a transition
	 * effect is running.
	 */
	private Point transitionPoint = null;

	/** Stores zoom level that the next image will end up scaled to after it has been zoomed in. */
	private double zoomLevel = 1.0;

	/**
	 * Plays music during the slide show; null unless ImageMain.isThirdEdition is set.
	 */
	private PlaylistPlayer musicPlayer = null;
	
	/**
	 * Created after the slide show thread starts and shown only while the overlay is not hidden.
	 */
	private CtrlWindow controlWindow = null;
	
	/**
	 * Read from preferences and toggled with TAB. It hides both the image name and the control
	 * window.
	 */
	private boolean overlayHidden = false;
	
	/**
	 * The last painted name box, kept so it can be blanked before the next draw.
	 */
	private Rectangle overlayBounds = new Rectangle();
	
	/**
	 * Whether overlayBounds holds a box that still needs erasing.
	 */
	private boolean overlayDrawn = false;
	
	/**
	 * Set by the first paint. SlideShowThread waits for it before starting.
	 */
	private boolean imageDrawn = false;

	/**
	 * The player exists only in the third edition. The thread is created before startShow()
	 * because paintImage() synchronizes on it and notifies it.
	 */
	public SlideShowFrame(ArrayList images) {
		super(ProjectionSalesPreferences.getDisplayScreen(2).
				getDefaultConfiguration());
		imageMain = ImageMain.instance;
		if (ImageMain.isThirdEdition) {
			musicPlayer = new PlaylistPlayer();
		}
		slideShowThread = new SlideShowThread();
		startShow(images);
	}

	/** Initialize a slideshow with a list of ImageData objects */
	private void startShow(ArrayList images) {
		// With nothing to show, the frame is never made visible and the slide show thread is never
		// started.
		if (images == null || images.size() == 0) { //bail
			JOptionPane.showMessageDialog(this, "No images to view in the slideshow!");
			return;
		}
		project = imageMain.getProject();
		overlayHidden = SystemPreferences.getHideControls() ;
		fitToScreen = SystemPreferences.getSlideShowFitImage();
		highQuality = SystemPreferences.getSlideShowCropImage();
		/*store preferences values in the delayMillis */
		delayMillis = SystemPreferences.getSlideShowTime() * 1000;
		// A slide time of 0 seconds becomes 100 ms, so the slide delay is never zero.
		delayMillis = delayMillis == 0 ? 100 : delayMillis;
		imageList = images;
		setBackground(Color.black);
		// This pane paints the current image on every Swing repaint.
		setContentPane(new JPanel() {

			public void paint(Graphics g) {
				super.paint(g);
				paintImage(g);
			}
		});
		((JPanel) getContentPane()).setOpaque(false);
		setTitle(WINDOW_TITLE);
		setUndecorated(true);
		getRootPane().setWindowDecorationStyle(JRootPane.NONE);
		// The frame covers the bounds of its own screen configuration.
		Rectangle r = getGraphicsConfiguration().getBounds();
		int h = (int) r.getHeight();
		boolean isMac = SystemPreferences.isMacOs;
		screenSize 	= new Dimension((int) r.getWidth(), h);
		setLocation((int) r.getX(), (int) r.getY());
		setSize(screenSize);
		setVisible(true);
		this.toFront();
		// A buffer strategy can only be created once the frame is displayable, so this must follow
		// setVisible(true).
		createBufferStrategy(BUFFER_COUNT);
		// The thread reads currentImage, centerPoint, scale and the composites, so they are all
		// set before it starts.
		currentIndex = 0;
		loadCurrentImage();
		centerPoint = computeCenterPoint();
		scale = computeScale(currentImage);
		buildFadeComposites();
		slideShowThread.start();
		controlWindow = new CtrlWindow();
		controlWindow.setFocusable(false);
		controlWindow.setVisible(!overlayHidden);
	}

	/** Queues the configured music files in the player and starts playback. */
	private void startMusic() {
		// Does nothing without a player or with an empty playlist.
		if (musicPlayer != null) {
			// The playlist is copied, so the shuffle below removes from this list only.
			ArrayList files = new ArrayList(),
					preProcessedPlaylist = new ArrayList(SystemPreferences.getMusicFiles());
			if (preProcessedPlaylist != null && preProcessedPlaylist.size() > 0) {
				//Adjust playlist to reflect any selected ordering
				if (SystemPreferences.getMusicPlayOrder()) {
					Random rand = new Random();
					// Shuffle: each pass takes a random one of the n files still left and removes
					// it, so every file is queued exactly once.
					for (int index = 0, n = preProcessedPlaylist.size(), sn = n, i = 0; 
					index < sn; index++) {
						i = rand.nextInt(n);
						if (i < n && i >= 0) {
							files.add((File) preProcessedPlaylist.remove(i));
							n--;
						}
					}
				}
				else {
					files = preProcessedPlaylist;
				}
				for (int index = 0; index < files.size(); index++) {
					musicPlayer.addFile((File) files.get(index));
				}
				musicPlayer.setLooping(true);
				musicPlayer.setVolume(SystemPreferences.getDefaultVolume());
				//Give playback a higher priority
				musicPlayer.setPriority(Thread.MAX_PRIORITY);
				musicPlayer.play();
			}
		}
	}

	/** Builds fading Composites, using fade steps. */
	private void buildFadeComposites() {
		// Fade-in alpha starts at 0.25 and rises 0.05 per frame, reaching 0.95 at index 14. That
		// index is then forced to 1, so the next image ends fully opaque.
		fadeInComposites = new AlphaComposite[FADE_STEPS];
		float alpha = .25f;
		for (int x = 0; x < fadeInComposites.length; x++) {
			fadeInComposites[x] = AlphaComposite.getInstance(AlphaComposite.SRC_OVER, alpha);
			alpha += FADE_STEP;
		}
		fadeInComposites[FADE_STEPS -1] = AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 1f);
		fadeOutComposites = new AlphaComposite[FADE_STEPS];
		alpha = 1f;
		// Fade-out alpha falls from 1.0 by 0.05 over indices 0 to 12, reaching 0.40. The last
		// index is 0, so the current image is gone by the final frame.
		for (int x = 0; x < fadeOutComposites.length - 2; x++) {
			fadeOutComposites[x] = AlphaComposite.getInstance(AlphaComposite.SRC_OVER, alpha);
			alpha -= FADE_STEP;
		}
		fadeOutComposites[FADE_STEPS - 2] = AlphaComposite.getInstance(AlphaComposite.SRC_OVER, .3f);
		fadeOutComposites[FADE_STEPS - 2] = AlphaComposite.getInstance(AlphaComposite.SRC_OVER, .15f);
        fadeOutComposites[FADE_STEPS -1] = AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0f);
	}

	/**
	 * Return point at the approximate center of the screen for drawing purposes.
	 */
	private Point computeCenterPoint() {
		// Rounds up on odd sizes: 1921x1081 gives (961,541).
		return new Point((int) Math.ceil(screenSize.getWidth() / 2.0),
				(int) Math.ceil(screenSize.getHeight() / 2.0));
	}

	/** Simple scale computing method. Images are scaled proportionately */
	private double computeScale(BufferedImage image) {
		double retScale = 1;
		if (image == null) {
			return retScale;
		}
		// Images larger than the screen, or all images when fit-to-screen is set, are scaled by
		// the tighter of the two ratios. Smaller images otherwise stay at 1. A 3000x2000 image on
		// 1920x1080 gets min(0.64, 0.54) = 0.54.
		if (SystemPreferences.getSlideShowFitImage() || //scale all images to fit if option is set
				image.getWidth() > screenSize.getWidth() || image.getHeight() > screenSize.getHeight()) {
			retScale = Math.min(screenSize.getWidth() / image.getWidth(), screenSize.getHeight()
					/ image.getHeight());
		}
		return retScale;
	}

	/** Returns a correctly adjusted offset to center the specified size around the specified point. */
	private Point centerOffset(Dimension d, Point pt) {
		// Returns the top-left corner to draw at: a 1001x600 image around (960,540) starts at
		// (460,240).
		return new Point((int) (pt.getX() - Math.floor(d.getWidth() / 2.0)),
				(int) (pt.getY() - Math.floor(d.getHeight() / 2.0)));
	}
	
	public void paintImage(Graphics g) {
		if (currentImage != null) {
			// The image is rescaled from the full image on every paint. Setting imageDrawn and
			// notifying releases SlideShowThread, which waits for the first paint.
			BufferedImage im = ImageUtils.scaleImage(currentImage, scale);
			drawCentered(g, im, centerPoint);
			im.flush();
			imageDrawn = true;
			synchronized (slideShowThread) {
				slideShowThread.notifyAll();
			}
		}
	}

	/** Draws image to screen, centered at a given point (the center of the JPanel, usually). */
	private void drawCentered(Graphics g, Image image, Point p) {
		drawScaled(g, image, p, 1.0);
	}

	/** Draws image centered at orig at fixed size (zoomLevel) with no moving involved */
	private void drawScaled(Graphics g, Image image, Point orig, double zoomLevel) {
		drawImageAt(g, image, orig, zoomLevel, 0, 0);
	}

	/**
	 * Draws an image centered at a given point, which may have been moved. Only works properly on
	 * single-point zooms and moves.
	 */
	private void drawImageAt(Graphics g, Image image, Point orig, double zoomLevel, int moveX, int moveY) {
		if (image == null) {
			return;
		}
		//size image to proper size
		Dimension zoomSize = new Dimension((int) Math.floor(image.getWidth(null) * zoomLevel + moveX),
				(int) Math.floor(image.getHeight(null) * zoomLevel + moveY));
		//offset image correctly from our original point
		Point p = centerOffset(zoomSize, orig);
		// Only a zoom other than 1 stretches the image when it is drawn.
		if (zoomLevel != 1) {
			g.drawImage(image, (int) Math.ceil(p.getX()), (int) Math.ceil(p.getY()), (int) Math
					.ceil(zoomSize.getWidth()), (int) Math.ceil(zoomSize.getHeight()), null);
		} else {
			g.drawImage(image, (int) Math.ceil(p.getX()), (int) Math.ceil(p.getY()), null);
		}
			//always draw name, even during transitions
			drawOverlay(g, ((ImageData) imageList.get(currentIndex)).getName3());
	}

	/** Releases the image buffers and composites before disposing the frame. */
	public void dispose() {
		this.setVisible(false);
		//			flush and dispose fade images
		if (transitionImages != null) {
			// Under the frame's lock, so TransitionSetupThread, which checks for null under the
			// same lock, sees either the full array or null.
			synchronized (this) {
				for (int i = 0; i < transitionImages.length; i++) {
					if (transitionImages[i] != null) {
						transitionImages[i].flush();
						transitionImages[i] = null;
					}
				}
				transitionImages = null;
			}
		}
		if (currentImage != null) {
			currentImage.flush();
			currentImage = null;
		}
		if (transitionImage != null) {
			transitionImage.flush();
			transitionImage = null;
		}
		if (fadeInComposites != null) {
			for (int i = 0; i < fadeInComposites.length; i++) {
				fadeInComposites[i] = null;
			}
			fadeInComposites = null;
		}
		if (fadeOutComposites != null) {
			for (int i = 0; i < fadeOutComposites.length; i++) {
				fadeOutComposites[i] = null;
			}
			fadeOutComposites = null;
		}
		super.dispose();
		// Runs on its own thread so dispose() returns without waiting for the collections.
		new Thread(new Runnable() {
			public void run() {
				//force GC many times
				for (int i = 0; i < 10; i++) {
					System.gc();
				}
			}
		}).start();
	}

	/**
	 * Sets the currentImage variable to the image at imageList.get(currentIndex).
	 */
	private void loadCurrentImage() {
		// An index past the end leaves currentImage unchanged.
		if (currentIndex < imageList.size()) {
			currentImage = loadImage((ImageData) imageList.get(currentIndex));
		}
	}

	/** Draws the contents of the image name on to the specified graphics object. */
	private void drawOverlay(Graphics g, String name) {
		if (g != null && name != null) {
			// Blanks the previous name box first, so a shorter name leaves no trace of a longer
			// one.
			if (overlayDrawn) {
				g.setColor(Color.BLACK);
				g.fillRect(overlayBounds.x, overlayBounds.y,
						overlayBounds.width, overlayBounds.height);
				overlayDrawn = false;
			}
			if (!overlayHidden) {
				int buffer = 20;
				int x = 10, y = screenSize.height - buffer;
				g.setFont(new Font("Arial", Font.PLAIN, 28));
				FontMetrics metrics = g.getFontMetrics();
				// The box is kept in overlayBounds so the next call can blank it.
				overlayBounds.setBounds(x - 1, y - metrics.getHeight() + 7, metrics.stringWidth(name) + 2,
						metrics.getHeight() + 2);
				g.fillRect(overlayBounds.x, overlayBounds.y,
						overlayBounds.width, overlayBounds.height);
				g.setColor(Color.WHITE);
				g.drawString(name, x, y);
				overlayDrawn = true;
			}
		}
	}

	/** Renders the given image, cropped or oriented, for display. */
	private BufferedImage loadImage(ImageData imageData) {
		BufferedImage ret = null, orig = null;
		// pick the crop set for the current order
		CropSet crops = imageData.findBestCropSet(project.getCurrentOrder());
		// The crop preference picks the cropped render. Otherwise the whole oriented image is
		// used.
		if (highQuality) {
			ret = imageData.renderCropLowRes(crops);
		}
		else {
			ret = imageData.renderOrientedLowRes(crops);
		}
		return ret;
	}

	/**
	 * Takes a set of doubles, dimensions it can fit into, and dimensions it wants to fit into. It always
	 * uses a proportionate scale.
	 */
	private Dimension fitSize(java.awt.Dimension targetSize, double initWidth, double initHeight) {
		double[] newSize = new double[2];
		// Compares aspect ratios: 4000x3000 into 1920x1080 is narrower (1.33 < 1.78), so the
		// height is fixed, giving 1440x1080.
		if (initWidth / initHeight > targetSize.getWidth() / targetSize.getHeight()) {
			// wider than it is tall, fix width
			newSize[0] = targetSize.getWidth();
			newSize[1] = targetSize.getWidth() * initHeight / initWidth;
		} else {
			// fix height
			newSize[0] = targetSize.getHeight() * initWidth / initHeight;
			newSize[1] = targetSize.getHeight();
		}
		return new Dimension((int) newSize[0], (int) newSize[1]);
	}

	public void stop() {
		// On macOS the frame stays visible until dispose() below.
		if (!SystemPreferences.isMacOs) {
			setVisible(false);
		}
		this.setCursor(new Cursor(Cursor.WAIT_CURSOR));
		// Flags are set before the interrupt so that run() sees stopped when its sleep or wait is
		// cut short.
		slideShowThread.shutdown();
		try {
			slideShowThread.interrupt();
		} catch (Exception e) {
			System.out.println(" ERROR TRYING TO STOP SLIDE SHOW THREAD " + e);
			e.printStackTrace();
		}
		this.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
		this.dispose();
	}

	/** Advances 1 image in the slideShow */
	public void next() {
		// navigating makes advance() skip the fade and draw the next image directly.
		navigating = true;
		slideShowThread.advance();
		navigating = false;
	}

	/** Backs up 1 image in the slideShow */
	public void previous() {
		navigating = true;
		slideShowThread.retreat();
		navigating = false;
	}

	/** Pauses or unpauses the slide show, depending on its current state */
	public boolean togglePause() {
		if (slideShowThread.isPaused()) {
			slideShowThread.resumeShow();
			return false;
		}
		slideShowThread.pause();
		return true;
	}

	/** Mutes or unmutes the represented PlaylistPlayer, if it exists */
	public boolean toggleMute() {
		if (musicPlayer != null) {
			return musicPlayer.toggleMute();
		}
		return false;
	}

	public boolean isMuted() {
		if (musicPlayer != null) {
			return musicPlayer.isMuted();
		}
		return true;
	}

	/** Returns current slide show state (true if paused) */
	public boolean isPaused() {
		return slideShowThread.isPaused();
	}
	
	/** 
	 * Returns a random transition type from 0 to TRANSITION_TYPE_COUNT - 1.
	 */
	private int randomTransition() {
		return random.nextInt(TRANSITION_TYPE_COUNT);
	}

	/** Sets current volume level of the slideshow 0-100 */
	public void setVolume(int volume) {
		if (musicPlayer != null) {
			musicPlayer.setVolume(volume);
		}
	}
	
	public void toggleOverlay() {
		overlayHidden = !overlayHidden;
		String imageOverlay = overlayHidden ? "" : 
			((ImageData) imageList.get(currentIndex)).getName3();
		drawOverlay(this.getGraphics(), imageOverlay);
		controlWindow.setVisible(!overlayHidden);
	}

	/** Convenience method that simply blocks until the specified Thread reference reports itself dead. */
	private void awaitThread(Thread t) {
		// Keeps joining until the thread has died, ignoring interrupts. A null thread is a no-op.
		while (t != null && t.isAlive()) {
			try {
				t.join();
			} catch (InterruptedException ex) {
			}
		}
	}

	/** Returns how long to sleep between each zoom or pan step */
	private int transitionDelay(int moveMode) {
		return moveMode == ZOOM_IN || moveMode == ZOOM_OUT ? SLOW_MOVE_DELAY : FAST_MOVE_DELAY;
	}

	/**
	 * Moves the passed-in Point or changes the passed-in zoom by a single step of the given transition
	 * type, and returns the resulting zoom.
	 */
	private double moveStep(int moveMode, Point moved, double zoomCurrent) {
		// Pans move the point in place by one pixel. Any other mode, including NO_INDEX, changes
		// nothing.
		switch (moveMode) {
		case MOVE_LEFT:
			moved.setLocation(moved.getX() - 1, moved.getY());
			break;
		case MOVE_RIGHT:
			moved.setLocation(moved.getX() + 1, moved.getY());
			break;
		case MOVE_UP:
			moved.setLocation(moved.getX(), moved.getY() - 1);
			break;
		case MOVE_DOWN:
			moved.setLocation(moved.getX(), moved.getY() + 1);
			break;
		case ZOOM_IN:
			zoomCurrent += ZOOM_STEP;
			break;
		case ZOOM_OUT:
			zoomCurrent -= ZOOM_STEP;
			break;
		}
		return zoomCurrent;
	}
	
	/** Control bar with playback and volume buttons. */
	private class CtrlWindow extends JWindow implements ActionListener, ChangeListener {
		
		private JSlider volumeSlider = null;
		private JToggleButton muteButton = null, pauseButton = null, volumeButton = null;
		/** Indicates whether the volume slider bar is shown or not */
		private boolean volumeBarShown = false;
		private boolean layoutEnabled = true;
		
		public CtrlWindow() {
			super(SlideShowFrame.this);
			if (ImageMain.isThirdEdition) {
				//Add third edition components, if needed
				volumeSlider = new JSlider(JSlider.HORIZONTAL, 
						0, 100, 
						SystemPreferences.getDefaultVolume());
				volumeSlider.setBackground(Color.BLACK);
				volumeSlider.setOpaque(true);
				volumeSlider.setName("volume");
				volumeSlider.addChangeListener(this);
				muteButton = new JToggleButton("Mute");
				muteButton.setName("mute");
				muteButton.setBackground(Color.BLACK);
				muteButton.setOpaque(true);
				muteButton.setSelected(isMuted());
				muteButton.addActionListener(this);
			}
			layoutButtons(ImageMain.isThirdEdition, false);
			bindKeys();
			if (!overlayHidden) {
				setVisible(true);
			}
		}
		
		/**
		 * Columns are a 5 pixel margin, then 35 pixels per button. Rows are 28 pixels high. The
		 * volume column and second row exist only with the volume controls; the slider spans
		 * columns 1 to 4 and mute sits under the volume button.
		 */
		private void layoutButtons(boolean volume, boolean volumeBarShown) {
			double[][] size = null;
			if (volume) {
				if (volumeBarShown) {
					//Volume button with the volume bar row
					size = new double[][] {{5, 35, 35, 35, 35, 35}, {28, 28}};
				}
				else {
					//Volume w/o bar
					size = new double[][] {{5, 35, 35, 35, 35, 35}, {28}};
				}
			}
			else {
				//No Volume Button
				size = new double[][] {{5, 35, 35, 35, 35}, {28}};
			}
			// Rebuilt from scratch on each toggle, so pauseButton and volumeButton are new
			// objects. The pause button takes its state from isPaused().
			getContentPane().removeAll();
			getContentPane().setLayout(new TableLayout(size));
			JButton b = new IconTextButton(ResourceLoader.loadImageIcon("StepBack16.gif"));
			b.setName("stepback");
			b.addActionListener(this);
			b.setContentAreaFilled(false);
			b.setOpaque(true);
			b.setBackground(Color.BLACK);
			getContentPane().add(b, "1,0");
			pauseButton = new JToggleButton(ResourceLoader.loadImageIcon("Pause16.gif")) {
				// Paints a flat fill over the default look, dark gray when selected, then centers
				// the icon. A 16 pixel icon in a 35 pixel cell starts at 17 - 8 = 9.
				public void paint(Graphics g) {
					super.paint(g);
					g.setColor(this.isSelected() ? Color.DARK_GRAY : Color.BLACK);
					g.fillRect(0, 0, this.getSize().width, this.getSize().height);
					if (this.getIcon() != null) {
						Icon icon = this.getIcon();
						icon.paintIcon(this, g, (this.getSize().width / 2) - icon.getIconWidth() / 2, 
								(this.getSize().height / 2) - icon.getIconHeight() / 2);
					}
				}
			};
			pauseButton.setName("pause");
			pauseButton.setSelected(isPaused());
			pauseButton.addActionListener(this);
			pauseButton.setOpaque(true);
			pauseButton.setContentAreaFilled(false);
			getContentPane().add(pauseButton, "2,0");
			b = new IconTextButton(ResourceLoader.loadImageIcon("Stop16.gif"));
			b.setName("stop");
			b.addActionListener(this);
			b.setOpaque(false);
			b.setContentAreaFilled(false);
			b.setBackground(Color.BLACK);
			getContentPane().add(b, "3,0");
			b = new IconTextButton(ResourceLoader.loadImageIcon("StepForward16.gif"));
			b.setName("forward");
			b.addActionListener(this);
			b.setOpaque(true);
			b.setContentAreaFilled(false);
			b.setBackground(Color.BLACK);
			getContentPane().add(b, "4,0");
			if (volume) {
				volumeButton = new JToggleButton(ResourceLoader.loadImageIcon("volume.gif")) {
					public void paint(Graphics g) {
						super.paint(g);
						g.setColor(this.isSelected() ? Color.DARK_GRAY : Color.BLACK);
						g.fillRect(0, 0, this.getSize().width, this.getSize().height);
						if (this.getIcon() != null) {
							Icon icon = this.getIcon();
							icon.paintIcon(this, g, (this.getSize().width / 2) - icon.getIconWidth() / 2, 
									(this.getSize().height / 2) - icon.getIconHeight() / 2);
						}
					}
				};
				volumeButton.setOpaque(true);
				volumeButton.setContentAreaFilled(false);
				volumeButton.setBackground(Color.BLACK);
				volumeButton.setName("volume");
				volumeButton.addActionListener(this);
				getContentPane().add(volumeButton, "5,0");
				if (volumeBarShown) {
					getContentPane().add(volumeSlider, "1,1,4,1");
					getContentPane().add(muteButton, "5,1");
				}
			}
			getContentPane().setBackground(SlideShowFrame.this.getBackground());
			this.pack();
		}
		
		//Binds the slide show keys on both the frame and the control window
		private void bindKeys() {
			AbstractAction backAction = new AbstractAction() {
				public void actionPerformed(ActionEvent ae) {
					SlideShowFrame.this.previous();
				}
			};
			AbstractAction forwardAction = new AbstractAction() {
				public void actionPerformed(ActionEvent ae) {
					SlideShowFrame.this.next();
				}
			};
			
			AbstractAction volumeUpAction = new AbstractAction() {
				public void actionPerformed(ActionEvent ae) {
					CtrlWindow.this.volumeUp();
				}
			};
			AbstractAction volumeDownAction = new AbstractAction() {
				public void actionPerformed(ActionEvent ae) {
					CtrlWindow.this.volumeDown();
				}
			};
			AbstractAction stopAction = new AbstractAction() {
				public void actionPerformed(ActionEvent ae) {
					SlideShowFrame.this.stop();
				}
			};
			AbstractAction pauseAction = new AbstractAction() {
				public void actionPerformed(ActionEvent ae) {
					if (layoutEnabled) {
						pauseButton.setSelected(SlideShowFrame.this.togglePause());
					}
					else {
						SlideShowFrame.this.togglePause();
					}
				}
			};
			AbstractAction muteAction = new AbstractAction() {
				public void actionPerformed(ActionEvent ae) {
					// muteButton is only laid out while the volume bar is shown.
					if (volumeBarShown && layoutEnabled)  {
						muteButton.setSelected(SlideShowFrame.this.toggleMute());
					}
					else {
						SlideShowFrame.this.toggleMute();
					}
				}
			};
			AbstractAction volumeAction = new AbstractAction() {
				public void actionPerformed(ActionEvent ae) {
					if (volumeButton == null) {
						return;
					}
					if (layoutEnabled) {
						volumeButton.setSelected(toggleVolumeBar());
					}
					else {
						toggleVolumeBar();
					}
				}
			};
			AbstractAction overlayAction = new AbstractAction() {
				public void actionPerformed(ActionEvent ae) {
					SlideShowFrame.this.toggleOverlay();
				}
			};
			AbstractAction escAction = new AbstractAction() {
				public void actionPerformed(ActionEvent ae) {
					SlideShowFrame.this.stop();
				}
			};
			int condition = 64;
			// The same bindings go on the frame and on this window, so the keys work whichever one
			// has focus.
			InputMap frameInputMap = KeyboardShortcutQueue.getInstance().getInputMap(SlideShowFrame.this);
			frameInputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_RIGHT, 0), "RIGHT");
			frameInputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_LEFT, 0), "LEFT");
			frameInputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_UP, 0), "UP");
			frameInputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_DOWN, 0), "DOWN");
			frameInputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_S, 0), "S");
			frameInputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_P, 0), "P");
			frameInputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_M, 0), "M");
			frameInputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_V, 0), "V");
			frameInputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_TAB, 0), "TAB");
			frameInputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "ESCAPE");
			ActionMap frameActionMap = KeyboardShortcutQueue.getInstance().getActionMap(SlideShowFrame.this);
			frameActionMap.put("RIGHT", forwardAction);
			frameActionMap.put("LEFT", backAction);
			frameActionMap.put("UP", volumeUpAction);
			frameActionMap.put("DOWN", volumeDownAction);
			frameActionMap.put("S", stopAction);
			frameActionMap.put("P", pauseAction);
			frameActionMap.put("M", muteAction);
			frameActionMap.put("V", volumeAction);
			frameActionMap.put("TAB", overlayAction);
			frameActionMap.put("ESCAPE", escAction);
			InputMap inputMap = KeyboardShortcutQueue.getInstance().getInputMap(this);
			inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_RIGHT, 0), "RIGHT");
			inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_LEFT, 0), "LEFT");
			inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_UP, 0), "UP");
			inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_DOWN, 0), "DOWN");
			inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_S, 0), "S");
			inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_P, 0), "P");
			inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_M, 0), "M");
			inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_V, 0), "V");
			inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_TAB, 0), "TAB");
			inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "ESCAPE");
			ActionMap actionMap = KeyboardShortcutQueue.getInstance().getActionMap(this);
			actionMap.put("RIGHT", forwardAction);
			actionMap.put("LEFT", backAction);
			actionMap.put("UP", volumeUpAction);
			actionMap.put("DOWN", volumeDownAction);
			actionMap.put("S", stopAction);
			actionMap.put("P", pauseAction);
			actionMap.put("M", muteAction);
			actionMap.put("V", volumeAction);
			actionMap.put("TAB", overlayAction);
			actionMap.put("ESCAPE", escAction);
			
		}
		
		/**
		 * Steps of 5. The slider clamps its own value to 0..100, but setVolume is called first
		 * with the raw sum, e.g. 105.
		 */
		public void volumeUp() {
			if (volumeSlider != null) {
				int i = volumeSlider.getValue();
				SlideShowFrame.this.setVolume(i + 5);
				volumeSlider.setValue(i + 5);
			}
		}
		
		public void volumeDown() {
			if (volumeSlider != null) {
				int i = volumeSlider.getValue();
				SlideShowFrame.this.setVolume(i - 5);
				volumeSlider.setValue(i - 5);
			}
		}

		private boolean toggleVolumeBar() {
			if (!volumeBarShown && layoutEnabled) {
				//Volume Slider and Mute are not shown yet
				volumeBarShown = true;
				layoutButtons(ImageMain.isThirdEdition, true);
				validate();
			}
			else if (layoutEnabled) {
				volumeBarShown = false;
				layoutButtons(ImageMain.isThirdEdition, false);
				repaint();
			}
			return volumeBarShown;
		}
		
		public void stateChanged(ChangeEvent ce) {
			String name = ((Component) ce.getSource()).getName();
			if (name == null) {
				return;
			}
			// The volume changes only once a slider drag ends.
			if (name.equals("volume") && !volumeSlider.getValueIsAdjusting()) {
				SlideShowFrame.this.setVolume(((JSlider) ce.getSource()).getValue());				
			}
		}
		
		public void actionPerformed(ActionEvent ae) {
			
			String name = ((Component) ae.getSource()).getName();
			if (name == null) {
				return;
			}
			if (name.equals("stepback")) {
				SlideShowFrame.this.previous();
			}
			else if (name.equals("pause")) {
				SlideShowFrame.this.togglePause();
			}
			else if (name.equals("stop")) {
				setCursor(new Cursor(Cursor.WAIT_CURSOR));
				SlideShowFrame.this.stop();
				setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
			}
			else if (name.equals("forward")) {
				SlideShowFrame.this.next();
			}
			else if (name.equals("mute")) {
				SlideShowFrame.this.toggleMute();
			}
			else if (name.equals("volume")) {
				toggleVolumeBar();
			}
		}
	}

	/**
	 * Moves or zooms the current image step by step while moveRunning is set.
	 */
	private class MoveThread extends Thread {

		/**
		 * indicates which MOVE constant should be used to move and store each step's results.
		 */
		private int moveType;

		public MoveThread(int move) {
			moveType = move;

		}

		public void run() {
			String name = ((ImageData) imageList.get(currentIndex)).getName3();
			//Pans draw a pre-scaled copy of the image; zooms rescale the current image on every step
			boolean scaledOnly = moveType == ZOOM_IN || moveType == ZOOM_OUT ? false : true;
			BufferedImage zoomedImage = null;
			if (scaledOnly) {
				// Before the first transition there is no prepared image, so the current one is
				// scaled here.
				if (transitionImage == null) {
					zoomedImage = ImageUtils.scaleImage(currentImage, scale);
				} else {
					zoomedImage = transitionImage;
				}
			}
			while (moveRunning) {
				getBufferStrategy();
				Graphics g = null;
				try {
					g = getGraphics();
					//compute next scale
					scale = moveStep(moveType, centerPoint, scale);
					if (scaledOnly) {
						drawCentered(g, zoomedImage, centerPoint);
					} else {
						drawScaled(g, currentImage, centerPoint, scale);
					}
					drawOverlay(g, name);
				} finally {
					if (g != null) {
						g.dispose();
					}
				}
				try {
					sleep(transitionDelay(moveType));
				} catch (InterruptedException e) {
				}
			}
		}
	}

	/**
	 * Fades the music volume down in steps over the slide delay.
	 */
	private class MusicFadeThread extends Thread {

		private MusicFadeThread() {
		}

		public void run() {
			// Spreads the fade over the slide delay at 75 ms per step, e.g. 5000 ms gives 66
			// steps. A volume below that count drops by 1 per step with a longer delay: volume 40
			// takes 40 steps of 125 ms. Integer division can stop above zero: volume 80 over 66
			// steps drops 1 each time and ends at 14. Volume 0 runs no steps.
			int delay = MUSIC_FADE_DELAY, iterations = delayMillis / delay;
			int volume = musicPlayer.getVolume();
			if (volume < iterations) {
				iterations = volume;
				delay = (int) ((double) delayMillis / (double) iterations);
			}
			int deltaVolume = (int) ((double) volume / (double) iterations);
			for (int i = 0; i < iterations; i++) {
				volume -= deltaVolume;
				musicPlayer.setVolume(volume);
				try {
					sleep(delay);
				} catch (InterruptedException ex) {
				}
			}
		}
	}

	/**
	 * The SlideShow manager class. For each image it starts the move thread (on the currently displayed
	 * image) and the setup thread (on the next image). When time is up, the next image becomes the
	 * current image and the next transition begins.
	 */
	private class SlideShowThread extends Thread {

		private TransitionThread transitionThread = null;

		private MoveThread moveThread = null;

		private TransitionSetupThread setupThread = null;

		private MusicFadeThread musicFadeThread = null;

		private boolean paused = false, stopped = false;

		public SlideShowThread() {
		}

		/**
		 * Advances to the next image, with a transition if fading is enabled and the user is not
		 * navigating; stops the slide show after the last image.
		 */
		public synchronized void advance() {
			if ((currentIndex + 1) < imageList.size()) {
				// Timed advance with fades. The setup and move threads must finish first, because
				// TransitionThread reads the frames, transitionImage, transitionPoint and
				// zoomLevel they leave behind.
				if (!navigating && fadeEnabled) {
					currentIndex++;
					loadCurrentImage();
					moveRunning = false;
					awaitThread(setupThread);
					awaitThread(moveThread);
					transitionRunning = true;
					transitionThread = new TransitionThread();
					transitionThread.setPriority(Thread.MIN_PRIORITY);
					transitionThread.start();
				} else {
					// While a fade is still running, the index has already moved to its target, so
					// it is not moved again. The fade is cancelled and the image is drawn directly
					// instead.
					if (!transitionRunning) {
						currentIndex++;
					}
					loadCurrentImage();
					transitioning = false;
					moveRunning = false;
					transitionRunning = false;
					awaitThread(setupThread);
					awaitThread(moveThread);
					awaitThread(transitionThread);
					centerPoint = computeCenterPoint();
					scale = computeScale(currentImage);
					BufferStrategy strat = getBufferStrategy();
					BufferedImage im = ImageUtils.scaleImage(currentImage, scale);
					Graphics g = null;
					try {
						g = strat.getDrawGraphics();
						g.setColor(Color.BLACK);
						g.fillRect(0, 0, (int) screenSize.getWidth(), (int) screenSize.getHeight());
						drawCentered(g, im, centerPoint);
						strat.show();
					} finally {
						if (g != null) {
							g.dispose();
						}
					}
				}
			} else {
				// The show ends after the last image.
				SlideShowFrame.this.stop();
			}
			// Wakes run() from its sleep so the full delay restarts after this change.
			interrupt();
		}

		public synchronized void retreat() {
			// At the first image nothing happens, not even the interrupt.
			if ((currentIndex - 1) >= 0) {
				currentIndex--;
				loadCurrentImage();
				transitioning = false;
				moveRunning = false;
				transitionRunning = false;
				awaitThread(setupThread);
				awaitThread(moveThread);
				awaitThread(transitionThread);
				if (transitionImage != null) {
					transitionImage.flush();
					transitionImage = null;
				}
				centerPoint = computeCenterPoint();
				scale = computeScale(currentImage);
				BufferStrategy strat = getBufferStrategy();
				BufferedImage im = ImageUtils.scaleImage(currentImage, scale);
				Graphics g = null;
				try {
					g = strat.getDrawGraphics();
					g.setColor(Color.BLACK);
					g.fillRect(0, 0, (int) screenSize.getWidth(), (int) screenSize.getHeight());
					drawCentered(g, im, computeCenterPoint());
					strat.show();
				} finally {
					if (g != null) {
						g.dispose();
					}
				}
				interrupt();
			}
		}

		/**
		 * Choose and pan/fade/etc. the initial image
		 */
		public void run() {
			//Wait until the first image has been painted
			synchronized (this) {
				// Waits for the first paintImage() call, which sets imageDrawn and notifies this
				// thread. Music and transitions therefore start only after the first image is on
				// screen.
				if (!imageDrawn) {
					try {
						wait();
					}
					catch (InterruptedException ex) {
						ex.printStackTrace();
					}
				}
			}
			
			if (ImageMain.isThirdEdition) {
				startMusic();
			}
			int transitionType = NO_INDEX, lastTransitionType = transitionType;
			transitionType = randomTransition();
			while (!stopped) {
				try {
					awaitThread(transitionThread);
					if (paused) {
						throw new InterruptedException();
					}
					// The type drawn here serves twice. The setup thread uses it as the next
					// image's entry move, and one pass later MoveThread uses it as that image's
					// ongoing move, so each image keeps one direction across the fade.
					lastTransitionType = transitionType;
					transitionType = randomTransition();
					if (moveAndFadeEnabled) {
						moveRunning = true;
						moveThread = new MoveThread(lastTransitionType);
						// The move thread runs below normal priority while music plays and above
						// it otherwise.
						moveThread.setPriority(musicPlayer != null && musicPlayer.isPlaying() ?
								3 : 7);
						moveThread.start();
					}
					if (fadeEnabled) {
						transitioning = true;
						if (moveAndFadeEnabled) {
							setupThread = new TransitionSetupThread(lastTransitionType, transitionType);
						} else {
							setupThread = new TransitionSetupThread();
						}
						setupThread.setPriority(Thread.MIN_PRIORITY);
						setupThread.start();
					}
					// Navigation, pause and shutdown interrupt this sleep. The catch below clears
					// the running flags.
					sleep(delayMillis);
					advance();
				} catch (InterruptedException e) {
					moveRunning = false;
					transitioning = false;
					transitionRunning = false;
					e.printStackTrace();
				}
				// Blocks here while paused until resumeShow() notifies.
				synchronized (this) {
					while (this.paused) {
						try {
							wait();
						} catch (InterruptedException e) {
						}
					}
				}
			}
		}

		/** Pauses the SlideShow and the music */
		public synchronized void pause() {
			if (musicPlayer != null) {
				musicPlayer.togglePause();
			}
			// Makes advance() take the direct, unfaded path while paused, until next() or
			// previous() clears navigating.
			navigating = true;
			paused = true;
			moveRunning = false;
			interrupt();
		}

		/** Returns whether the slide show is currently paused */
		public boolean isPaused() {
			return paused;
		}

		/** Resumes playback of the SlideShow and the music */
		public synchronized void resumeShow() {
			if (musicPlayer != null) {
				musicPlayer.play();
			}
			navigating = false;
			paused = false;
			notify();
		}

		/** Stops playback of the SlideShow completely */
		public void shutdown() {
			if (musicPlayer != null) {
				if (!musicPlayer.isMuted()) {
					musicPlayer.toggleMute();
				}
				musicPlayer.stop();
			}
			// run() sees stopped at its next loop check. stop() interrupts it right after this to
			// cut any sleep short.
			stopped = true;
			moveRunning = false;
			transitioning = false;
		}
	}

	/**
	 * Thread that prepares the fade frames between the current and the next image. It reuses the
	 * same buffers and just draws subsequent images on top of them.
	 */
	private class TransitionSetupThread extends Thread {

		/** Transition types of the current and of the next image. */
		private int moveType, targetIndex;

		public TransitionSetupThread() {
			this(NO_INDEX, NO_INDEX);
		}

		/**
		 * Constructs a thread to render a transition effect that begins at moveFrom and ends in moveTo.
		 */
		public TransitionSetupThread(int moveFrom, int moveTo) {
			moveType = moveFrom;
			targetIndex = moveTo;
		}

		public void run() {
			BufferedImage next = currentIndex + 1 < imageList.size() ?
					loadImage((ImageData) imageList.get(currentIndex + 1)) : null;
			if (transitionImages != null) {
				double scaleDiv =
						moveAndFadeEnabled ? DOWNSCALE_ALT : DOWNSCALE;
				// This is a copy because moveStep changes the point in place, and centerPoint is
				// the point MoveThread is moving.
				Point moved = new Point(centerPoint);
				transitionPoint = computeCenterPoint();
				//Zoom starting point is current image scale factor
				//Zoom ending point = transition image scale factor
				double startZoom = scale;double endZoom = computeScale(next);
				zoomLevel = endZoom;
				// Simulates the pan or zoom the current image will have made by the time the fade
				// starts, about 65% of the slide delay, so the first fade frame matches what is on
				// screen. With a 5000 ms delay a pan takes 3250/40 = 81 one-pixel steps, and a
				// zoom takes 3250/60 = 54 steps, or 0.081 in scale. With NO_INDEX nothing moves.
				int stepsToDo = (int) Math.round(((double) delayMillis * .65) /
						(double) transitionDelay(moveType));

				for (int i = 0; i < stepsToDo; i++) {
					startZoom = moveStep(moveType, moved, startZoom);
				}
				BufferedImage fromTransition =
						ImageUtils.scaleImage(currentImage, startZoom / scaleDiv);
				BufferedImage toTransition = null;
				if (next != null) {
					toTransition =
							ImageUtils.scaleImage(next, endZoom / scaleDiv);
				}
				//Now for some animation...
				int fadeSteps = 0;
				// transitionImages is only checked and replaced under the frame's lock, the same
				// lock dispose() holds when it nulls the array. Every step re-checks for null.
				synchronized (SlideShowFrame.this) {
					if (transitionImages != null) {
						fadeSteps = transitionImages.length;
					}
				}
				// Pause between drawing steps. With a 5000 ms delay and 15 frames this is
				// 5000/15/8 = 41 ms.
				int fadeDelay = (int) ((double) delayMillis / (double) fadeSteps / (double) 8);
				try {
					sleep(fadeDelay);
				} catch (InterruptedException ex) {
				}
				// Stops early when navigation or shutdown clears transitioning.
				for (int fadeStep = 0; fadeStep < fadeSteps && transitioning; fadeStep++) {
					synchronized (SlideShowFrame.this) {
						if (transitionImages == null) {
							break;
						}
						if (transitionImages[fadeStep] != null) {
							transitionImages[fadeStep].flush();
						}
						// Frames are the screen size divided by scaleDiv, e.g. 1920x1080 becomes
						// 960x540. They are allocated once and redrawn on every later transition.
						int imageWidth = (int) Math.floor(screenSize.getWidth() / scaleDiv),
						imageHeight = (int) Math.floor(screenSize.getHeight() / scaleDiv);
						if (transitionImages[fadeStep] == null) {
							transitionImages[fadeStep] =
									new BufferedImage(imageWidth, imageHeight, BufferedImage.TYPE_INT_RGB);
						}
						Graphics2D graph = null;
						try {
							graph = (Graphics2D) transitionImages[fadeStep].getGraphics();
							graph.setRenderingHint(RenderingHints.KEY_RENDERING,
									RenderingHints.VALUE_RENDER_SPEED);
							graph.setRenderingHint(RenderingHints.KEY_ALPHA_INTERPOLATION,
									RenderingHints.VALUE_ALPHA_INTERPOLATION_SPEED);
							graph.setColor(getBackground());
							graph.fillRect(0, 0, imageWidth, imageHeight);
							// The last frame skips the current image, so it shows only the next
							// one at full alpha.
							if (fadeStep + 1 != fadeSteps) {
								graph.setComposite(fadeOutComposites[fadeStep]);
								drawCentered(graph, fromTransition, scalePoint(moved, scaleDiv));
								try {
									sleep(fadeDelay);
								} catch (InterruptedException ex) {
								}
							}
							if (next != null) {
								graph.setComposite(fadeInComposites[fadeStep]);
								drawCentered(graph, toTransition, scalePoint(transitionPoint, scaleDiv));
								try {
									sleep(fadeDelay);
								} catch (InterruptedException ex) {
								}
								//Move or zoom the next image one step
								zoomLevel = moveStep(targetIndex, transitionPoint, zoomLevel);
								if (zoomLevel != endZoom) {
									toTransition = ImageUtils.scaleImage(next, zoomLevel / scaleDiv);
									try {
										sleep(fadeDelay);
									} catch (InterruptedException ex) {
									}
								}
							}
						} finally {
							if (graph != null) {
								graph.dispose();
							}
						}
					}
				}
			}
			if (transitionImage != null) {
				transitionImage.flush();
				transitionImage = null;
			}
			// The next image at its final zoom. TransitionThread draws it after the last frame,
			// and MoveThread pans it without rescaling.
			if (next != null) {
				transitionImage = ImageUtils.scaleImage(next, zoomLevel);
			}
			if (next != null) {
				next.flush();
				next = null;
			}
		}

		/** Returns a point whose coordinates are divided by the specified scaleDiv value. */
		private Point scalePoint(Point p, double scaleDiv) {
			return new Point((int) Math.floor(p.getX() / scaleDiv),
					(int) Math.floor(p.getY() / scaleDiv));
		}

	}

	/**
	 * Thread that plays the prepared fade frames, then draws the next image and its name.
	 */
	private class TransitionThread extends Thread {

		public TransitionThread() {
		}

		public void run() {
			transitionRunning = true;
			if (currentImage != null) {
				if (transitionImages == null) {
					transitionRunning = false;
					return;
				}
				int fadeSteps = 0;
				synchronized (SlideShowFrame.this) {
					if (transitionImages != null) {
						fadeSteps = transitionImages.length;
					}
				}
				String name = ((ImageData) imageList.get(currentIndex)).getName3();
				double scaleDiv =
						moveAndFadeEnabled ? DOWNSCALE_ALT : DOWNSCALE;
				Point moved = new Point(computeCenterPoint()); //used as an on-stack variable to compute points
				Dimension transSize = new Dimension(
						(int) Math.floor(transitionImage.getWidth()),
						(int) Math.floor(transitionImage.getHeight()));
				// Top-left corner of the full-size next image. Fade frames are drawn at 1/scaleDiv
				// size, so an odd corner coordinate is lost in the halving and the stretched
				// frames land a pixel off.
				Point fullCenterPoint = centerOffset(transSize, centerPoint);
				//remainder of the image position against the scale factor
				Dimension modRemainder = new Dimension(
						(int) fullCenterPoint.getX() % (int) scaleDiv,
						(int) fullCenterPoint.getY() % (int) scaleDiv);
				//remainder of the image size against the scale factor
				Dimension modSize = new Dimension(transSize.width % (int) scaleDiv,
						transSize.height % (int) scaleDiv);
				int pixelOffsetX = 0, pixelOffsetY = 0;
				//correct the offset caused by rounding the downscaled frames
				if (modRemainder.width != 0 || modRemainder.height != 0) {
					pixelOffsetX = (int) Math.floor(scaleDiv * modSize.width) - modRemainder.width;
					pixelOffsetY = (int) Math.floor(scaleDiv * modSize.height) - modRemainder.height;
				}
				moved.setLocation(moved.getX() + pixelOffsetX, moved.getY() + pixelOffsetY);
				// Each frame is a downscaled image stretched back by scaleDiv and shown for at
				// least 40 ms, so 15 frames take at least 600 ms.
				for (int i = 0; i < fadeSteps && transitionRunning; i++) {
					BufferStrategy bufferStrategy = getBufferStrategy();
					Graphics2D g2d = null;
					try {
						g2d = (Graphics2D) bufferStrategy.getDrawGraphics();
						if (transitionImages == null) {
							transitionRunning = false;
							return;
						}
						synchronized (SlideShowFrame.this) {
							//Use drawScaled b/c image is scaled at fixed ScaleDiv each time
							drawScaled(g2d, transitionImages[i], moved, scaleDiv);
						}
						bufferStrategy.show();

					} finally {
						g2d.dispose();
					}
					try {
						sleep(FRAME_DELAY);
					} catch (Exception e) {
					    System.err.println(" eerr " + e);
					}
				}
				// Unless cancelled, the next image's end position and zoom become the current
				// ones, so MoveThread continues from where the fade left off.
				if (transitionRunning) {
					centerPoint = transitionPoint;
					scale = zoomLevel;
					Graphics2D g2d = null;
					if (transitionImage != null) {
						BufferStrategy bufferStrategy = getBufferStrategy();
						try {
							g2d = (Graphics2D) bufferStrategy.getDrawGraphics();
							drawCentered(g2d, transitionImage, centerPoint);
							bufferStrategy.show();
						} finally {
							if (g2d != null) {
								g2d.dispose();
							}
						}
					}
					BufferStrategy bufferStrategy = getBufferStrategy();
					try {
						g2d = (Graphics2D) bufferStrategy.getDrawGraphics();
						drawOverlay(g2d, name);
					} finally {
						if (g2d != null) {
							g2d.dispose();
						}
					}
				}
			}
			transitionRunning = false;
		}
	}


}
