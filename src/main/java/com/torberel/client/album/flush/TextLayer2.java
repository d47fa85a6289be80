/*
 * Sizes, draws and saves a text block for an album page layer. Font settings live in a
 * TextAttribute map; each line is laid out with TextLayout to measure the block, and the owning
 * TextLayer's screen bounds are resized to fit the padded text. The same per-line layout paints
 * text with an optional outline onto any Graphics2D. For output, saveTextMask renders two JPEG
 * masks at template resolution, and writeXml/the Element constructor save and restore the
 * settings. The methods share fontSize, lastHeight, offsetX/offsetY and borderWidth2: scaleFontTo
 * rescales the font whenever the layer height changes, and padBounds (run by checkAspect and
 * updateBounds) refreshes the offsets that paintText and getTextShape apply.
 */
package com.torberel.client.album.flush;

import com.torberel.client.ImageMain;
import com.torberel.utils.ImageUtils;
import com.torberel.utils.SwingUtils;
import com.torberel.utils.SystemPreferences;
import com.torberel.utils.XmlUtils;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.Window;
import java.awt.font.FontRenderContext;
import java.awt.font.LineBreakMeasurer;
import java.awt.font.TextAttribute;
import java.awt.font.TextLayout;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.awt.image.IndexColorModel;
import java.awt.image.WritableRaster;
import java.io.File;
import java.io.IOException;
import java.text.AttributedString;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;

import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * The unchecked suppression covers the raw Map and HashMap used for the text attributes.
 */
@SuppressWarnings("unchecked")
public class TextLayer2 extends AlbumImage {

	/**
	 * Style codes as mapped by resetAttributes: 1 and 3 give bold weight, 2 and 3 give oblique
	 * posture, and 0 gives neither.
	 */
	public static final int STYLE_PLAIN = 0;
	public static final int STYLE_BOLD = 1;
	public static final int STYLE_ITALIC = 2;
	public static final int STYLE_BOLD_ITALIC = 3;

	/**
	 * Alignment codes compared in paintText, getTextShape and updateBounds; a single-line text
	 * ignores them when painting and relies on updateBounds placing the layer instead.
	 */
	public static final int ALIGN_LEFT = 0;
	public static final int ALIGN_CENTER = 1;
	public static final int ALIGN_RIGHT = 2;
	
	/**
	 * Pixels per template unit for saved masks, e.g. a template width of 4 and a normalized layer
	 * width of 0.5 give a mask 4 × 250 × 0.5 = 500 pixels wide.
	 */
	public static final double BASE_SCALE = 250;
	/**
	 * Horizontal margin before scaling: padBounds multiplies it by canvas height / 470, so a
	 * 470-high canvas gives 16, halved to 8 per side.
	 */
	public static final int MARGIN_PIXELS = 16;

	private Color textColor = Color.black;
	private String fontFamily = "Arial";
	private int fontStyle = STYLE_PLAIN;
	private boolean antialias = true;
	/**
	 * Point size for the current screen bounds height; scaleFontTo multiplies it by the height
	 * ratio each time the layer is resized.
	 */
	private float fontSize = 24;
	private String text = "Enter Text Here";

	private AttributedString attributedString = null;
	private Window window = null;
	private LineBreakMeasurer lineMeasurer;

	private int unusedU = 0;
	private int unusedV = 0;
	private TextLayer textLayer = null;
	private int alignment = ALIGN_LEFT;
	/**
	 * The map handed to every TextLayout and to createFont; resetAttributes replaces it wholesale,
	 * while scaleFontTo, fitFontTo and saveTextMask change only single entries.
	 */
	private Map attributes = new HashMap();
	/**
	 * Screen-bounds height that fontSize was last computed for; zero means none yet, so the first
	 * scaleFontTo keeps the size unchanged.
	 */
	private double lastHeight = 0;
	/**
	 * Outline stroke width; above 0.5 the outline is drawn and lines shift right by half of it,
	 * and computeTextBounds adds it to both width and height.
	 */
	protected float borderWidth2 = 0.0f;
	/**
	 * True only inside saveTextMask, so that paintText keeps the size chosen by fitFontTo instead
	 * of rescaling to the mask bounds.
	 */
	protected boolean rendering = false;
	/**
	 * renderMaskImage returns null while this is null.
	 */
	protected File maskSourceFile = null;
	/**
	 * Text offsets stored as fractions of the canvas size, written by setOffset from padBounds and
	 * turned back into pixels when painting.
	 */
	private double offsetX = 0;
	private double offsetY = 0;

	public TextLayer2(Window w, TextLayer textLayer, boolean openfirst) {
		this.window = w;
		this.textLayer = textLayer;
		this.imageLayer = textLayer;

		// textLayer must already be assigned here, because createMaskFile reads the canvas
		// directory through it.
		ensureTempFiles();
		// The attribute map has to exist before updateBounds below, which measures the text
		// through it.
		resetAttributes();
		imageArea = new ImageAreaShape(new Rectangle2D.Double(1, 1, 1, 1), this);
		// Fits the layer's screen bounds to the padded default text and records that height in
		// lastHeight, so later scaleFontTo calls start from it.
		updateBounds();

		if (openfirst) {
			openEditor();
		}

		setHoldsImage(false);
	}

	/**
	 * Rebuilds a text layer from the Text, TextMaskFile and Border elements that writeXml
	 * produces.
	 */
	public TextLayer2(Window w, Element e, TextLayer textLayer) {
		this.window = w;
		this.textLayer = textLayer;
		this.imageLayer = textLayer;

		imageArea = new ImageAreaShape(new Rectangle2D.Double(1, 1, 1, 1), this);

		text = XmlUtils.getChildText(e, "Text");
		
		String mask = XmlUtils.getChildText(e, "TextMaskFile");
		// When the canvas has a directory, only the stored file name is kept and placed in that
		// directory, e.g. a stored path ending in HR_7 becomes HR_7 inside the current canvas
		// directory.
		if (mask != null && !"".equals(mask)) {
			File baseFile = textLayer.getCanvas().getDirectory();
			if (baseFile != null) {
				File testFile = textLayer.getCanvas().resolveFile(mask);
				maskFile = new File(baseFile, testFile.getName());
			} else {
				maskFile = new File(mask);
			}
		}

		String borderWidthValue = XmlUtils.getChildText(e, "Border");
		float borderFraction = 0;
		// Without a Border element, borderWidth2 stays 0 and borderColor is left as inherited.
		Element borderElement = (Element)e.getElementsByTagName("Border").item(0); 
		if (borderElement != null) {

			// A value between 0 and 0.05 is scaled by the text bounds once the stored font
			// has been read into the attributes map by resetAttributes.
			float borderWidth = Float.parseFloat(borderWidthValue);
			// Small values are stored as a fraction of the shortest
			// dimension of the text bounds.
			if (borderWidth < .05 && borderWidth > 0){
				// Example: 0.02 stored for text measuring 400 × 100 becomes 0.02 × min(400, 100) =
				// 2 after the attributes are rebuilt.
				borderFraction = borderWidth;
			} else {
				// Values of 0.05 or more, or 0 and below, are taken as an absolute stroke width.
				borderWidth2 = borderWidth;
			}

			
			int r = Integer.parseInt(borderElement.getAttribute("ColorR"));
			int g = Integer.parseInt(borderElement.getAttribute("ColorG"));
			int b = Integer.parseInt(borderElement.getAttribute("ColorB"));
			borderColor = new Color (r, g, b);

			if (this.templateBased || textLayer.getCanvas().getFixedSize() > 0) {
				// For scaleable templates, border percent is
				// relative to page size.
				String rw = borderElement.getAttribute("BorderPercent");
				if (rw != null && !"".equals(rw)) {
					// BorderPercent is written as width / canvas width, so 0.01 on an 800-wide
					// canvas restores a stroke of 8, and the fractional form is dropped.
					borderWidth2 = (float)(textLayer.getCanvas().getSize().getWidth() * Double.parseDouble(rw));
					borderFraction = 0;
				}
			}
		}

		Element textElement = (Element)e.getElementsByTagName("Text").item(0);
		fontFamily = textElement.getAttribute("Font");


		// Any value other than a case-insensitive "true" turns antialiasing off.
		antialias = "true".equalsIgnoreCase(textElement.getAttribute("Antialias"));

		try {
			// A missing or malformed value leaves the plain default; the alignment and colour
			// parses below behave the same way.
			fontStyle = Integer.parseInt(textElement.getAttribute("Style"));
		} catch (Exception ex) { }

		try {
			// The stored size is relative to the screen bounds height.
			fontSize = (float)(Double.parseDouble(textElement.getAttribute("Size")) * textLayer.getScreenBounds().getHeight());
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		try {
			int r = Integer.parseInt(textElement.getAttribute("ColorR"));
			int g = Integer.parseInt(textElement.getAttribute("ColorG"));
			int b = Integer.parseInt(textElement.getAttribute("ColorB"));
			textColor = new Color (r, g, b);
		} catch (Exception ex) {}

		try {
			alignment = Integer.parseInt(textElement.getAttribute("Alignment"));
		} catch (Exception ex) {}

		// Runs only after every field has been read, since checkAspect inside it measures the text
		// and may resize the layer; the border fraction then needs these attributes to measure the
		// text shape.
		resetAttributes();
		if (borderFraction > 0) {
			Rectangle2D bounds = getPageBounds();
			borderWidth2 = (float)(borderFraction * Math.min(bounds.getWidth(), bounds.getHeight()));
		}
		// Matching lastHeight to the current bounds stops the next scaleFontTo from scaling a size
		// that was already derived from this height.
		lastHeight = textLayer.getScreenBounds().getHeight();

		setHoldsImage(false);
	}


	/**
	 * Uses the "text" value to count lines in the text. Which just means it
	 * counts how many new lines there are.
	 *
	 * @param firstLine Count only until the first actual text line
	 */
	private int countLines (boolean firstLine) {

		// count the number of lines we're dealing with
		int lineTotal = 0;
		// Counts delimiter tokens as lines and adds each text line; newlines seen after a text
		// line wait in _lineTotal and join the total when another text line follows, or at return.
		// With a single-character separator, "A\nB" gives A → 1 (its newline consumed), B → 2;
		// "\n\nA" gives 3; with firstLine set, "A\nB" stops at 1.
		int _lineTotal = 0;
		String crlf = System.getProperty("line.separator");
		String endLine = null;
		boolean pastFirstLine = false;
		StringTokenizer st = new StringTokenizer (text, crlf, true);

		while (st.hasMoreTokens()) {
			endLine = st.nextToken();
			if (endLine.equals(crlf) || endLine.equals("\r") || endLine.equals("\n")) {
				if (!pastFirstLine) {
					lineTotal++;
				} else {
					_lineTotal++;
				}
			} else {

				// Text line found
				lineTotal += _lineTotal + 1;

				// Get the end of line marker
				if (!st.hasMoreTokens() ) {
					pastFirstLine = true;
					_lineTotal = 0;
				} else if (firstLine) {
					break;
				} else {
					pastFirstLine = true;
					_lineTotal = 0;
					st.nextToken();
				}

			}
		}
		return lineTotal + _lineTotal;
	}

	/**
	 * Returns the attribute map itself, so changes made by a caller affect every later layout and
	 * createFont.
	 */
	public Map getFitBounds() {
		return attributes;
	}

	/**
	 * Averages ascent + descent + leading over text lines only, skipping delimiter tokens and the
	 * one delimiter after each text line; e.g. line heights 30 and 34 average to 32, and no text
	 * lines gives 0.
	 */
	private double averageLineHeight () {

		String crlf = System.getProperty("line.separator");
		StringTokenizer st = new StringTokenizer (text, crlf, true);

		FontRenderContext frc = new FontRenderContext(null, this.antialias, true);
		Map a = attributes;
		String token = null;

		// Add up the heights for all valid lines
		double summedHeight = 0;
		int lineCount = 0;
		while (st.hasMoreTokens()) {
			token = st.nextToken();
			if (token.equals(crlf) || token.equals("\r") || token.equals("\n")) {
				continue;
			} else {
				lineCount++;
			}

			// StringTokenizer never returns an empty token, so TextLayout always receives at least
			// one character here.
			TextLayout layout = new TextLayout(token, a, frc);

			// Add the height to the total height.
			summedHeight += layout.getAscent() + layout.getDescent() + layout.getLeading();

			if (st.hasMoreTokens()) {
				st.nextToken();
			}
		}

		double theAverage = 0;
		if (lineCount != 0) {
			theAverage = summedHeight / lineCount;
		}
		return theAverage;
	}

	/**
	 * Measures the height of the current text.
	 * 
	 * @return The number of lines times the average line height.
	 */
	public double measureHeight() {

		double averageHeight = averageLineHeight();
		// Example: three counted lines averaging 32 give 96; leading blank lines count at the same
		// average height.
		return countLines(false) * averageHeight;
	}
	
	public double measureMinHeight() {

		double averageHeight = averageLineHeight();
		// Counts only leading blank lines plus the first text line, giving the height the block
		// needs before its second text line.
		return countLines(true) * averageHeight;
	}

	/**
	 * Bounds of the glyph outline built by getTextShape, so they include alignment, offset and
	 * border shifts but are relative to the layout origin, not to the layer's screen position.
	 */
	public Rectangle2D getPageBounds() {
		Shape shape = getTextShape();
		return shape.getBounds2D();
	}

	public void drawBorder(Graphics2D g) {
		paintText(g, textLayer.getScreenBounds());
	}
	
	public void paintText (Graphics2D g2, Rectangle2D bounds) {
		// Outside mask rendering and while the canvas is not suspended, each paint rescales the
		// font to the given bounds and lets checkAspect refit the layer if the proportions
		// drifted.
		if (!rendering) {
			if (!textLayer.getCanvas().getSuspended()) {
				scaleFontTo(bounds);
				checkAspect();
			}
		}

		// Ratio of the target bounds to the screen bounds; for a 1000-wide mask drawn from a
		// 200-wide layer it is 5, so the offsets grow with the output.
		double xscale = bounds.getWidth()/textLayer.getScreenBounds().getWidth();
		double yscale = bounds.getHeight()/textLayer.getScreenBounds().getHeight();
		
		TemplatePanel2 canvas = textLayer.getCanvas();
		// Offset fraction back to canvas pixels, then scaled, e.g. 0.01 × 800 = 8 pixels, × 5 = 40
		// in the mask.
		int xAdj = (int)(Math.floor(this.offsetX * canvas.getSize().getWidth()) * xscale);
		int yAdj = (int)(Math.floor(this.offsetY * canvas.getSize().getHeight()) * yscale);

		FontRenderContext font = new FontRenderContext(null, antialias, true);
		int y = 0; // keep track of the y coordinate
		int lineNum = 0;
		
		Object oldaa = antialias ? RenderingHints.VALUE_ANTIALIAS_ON : RenderingHints.VALUE_ANTIALIAS_OFF;
	
		g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, oldaa);
	
		// split the text into individual lines using line endings as the
		// delimiters
		String crlf = System.getProperty("line.separator");
		StringTokenizer st = new StringTokenizer(text, crlf, true);
		
		// Any line separator character in the text gives more than one token; only then are lines
		// aligned by their own layout bounds.
		boolean outputIndependentLines = (st.countTokens() > 1);
		
		while (st.hasMoreTokens()) {
	
			// select the line of text
			String next = st.nextToken();
			
			// Create the TextLayout object
			TextLayout layout = new TextLayout(next,attributes,font);
	
			Rectangle2D lineBounds = null;
	
			if (outputIndependentLines) {
				lineBounds = layout.getBounds();
			} else {
				// A single line is measured as the full target width, so centre and right
				// alignment both reduce xPos to 0 and only the offset applies.
				lineBounds = new Rectangle2D.Double(0,0,bounds.getWidth(), bounds.getHeight());
			}

			// get ready for the next line
			if (lineNum == 0) {
				// The first baseline sits one ascent plus the vertical offset down; later lines
				// add a full line height, e.g. ascent 20, descent 5, leading 2, yAdj 3 give
				// baselines 23 and 50.
				y += layout.getAscent() + yAdj;
			} else {
				y += layout.getAscent() + layout.getDescent() + layout.getLeading();
			}
			lineNum++;

			float xPos = 0;
			if (alignment == ALIGN_CENTER) {
				// Centres the line's visible extent, e.g. a 300-wide target and a 100-wide line
				// starting at x 2 give 150 − 51 = 99.
				xPos = (float) (bounds.getWidth()/2 - (lineBounds.getWidth() + lineBounds.getX())/2);
			} else if (alignment == ALIGN_RIGHT) {
				xPos = (float) (bounds.getWidth() - lineBounds.getWidth() - lineBounds.getX());
			}
			
			// With several lines the horizontal offset pushes left-aligned text right and
			// right-aligned text left, and leaves centred text alone; a single line always takes
			// it to the right.
			if (outputIndependentLines) {
				if (alignment == ALIGN_LEFT) {
					xPos += xAdj;
				} else if (alignment == ALIGN_RIGHT) {
					xPos -= xAdj;
				}
			} else {
				xPos += xAdj;
			}
			
			if (borderWidth2 > 0.5) {
				// BasicStroke centres the outline on the glyph edges, so shifting by half the
				// width keeps its left half inside the area.
				xPos += (borderWidth2 / 2);
			}
	
			// The translation is undone after drawing so that each line, and the caller, start
			// again from the untranslated Graphics2D.
			g2.translate((float)bounds.getX()+xPos,(float)bounds.getY()+y);
			layout.draw(g2, 0, 0);
			if (borderWidth2 > 0.5) {
				g2.setColor(borderColor);
				g2.setStroke(new BasicStroke(canvas.scaleToHeight(borderWidth2)));
				g2.draw(layout.getOutline(null));
			}
			g2.translate(-((float)bounds.getX()+xPos),-((float)bounds.getY()+y));
	
			// Get past the line end marker
			if (next.equals(crlf) || next.equals("\r") || next.equals("\n")) {
				continue;
			} else if (!st.hasMoreTokens() ) {
				break;
			} else {
				st.nextToken();
			}
	
		}

	}

	/**
	 * Rebuilds the masked image, waits for the background scale, and draws it into the rotated
	 * bounds.
	 */
	public void paintImage (Graphics2D g) {

		rescaleImage();
		try {
			waitForScaling();
		} catch (Exception e) {
			System.out.println("Exception in joinScaleThread(): " + e );
		}

		// Returns without drawing when renderMaskImage produced nothing or the inherited shape or
		// bounds are unset.
		if (cachedImage == null || imageShape == null || displayBounds == null){
			return;
		}

		// Draw the image inside all the rotations
		displayBounds = getRotatedBounds();
		g.drawImage(cachedImage, Math.round((float)displayBounds.getX()), Math.round((float)displayBounds.getY()),
				Math.round((float)displayBounds.getWidth()),
				Math.round((float)displayBounds.getHeight()),
				null);
		// The image is discarded after each draw, so every paint reads the mask files from disk
		// again.
		cachedImage.flush();
		cachedImage = null;
		System.gc();
		System.gc();
	}

	protected void rescaleImage () {

		// Renders a fresh masked image and starts the low-priority scale thread that paintImage
		// waits on through waitForScaling.
		cachedImage = this.renderMaskImage();
		displayBounds = getRotatedBounds();
		scaleThread = new AlbumImage.MyScaleThread(cachedImage);
		scaleThread.setPriority(Thread.MIN_PRIORITY);
		scaleThread.start();

	}

	public BufferedImage renderMaskImage() {

		File maskCopy = new File (this.maskFile.getParentFile(), this.maskFile.getName());
		try {

			if (maskSourceFile == null) {
				return null;
			}

			BufferedImage mask = ImageUtils.readImage(maskCopy);
			// Copies the mask into an ARGB image so that pixels can be erased through their alpha.
			BufferedImage mask24 = new BufferedImage (mask.getWidth(), mask.getHeight(), BufferedImage.TYPE_INT_ARGB);
			Graphics2D g = (Graphics2D)mask24.getGraphics();
			g.drawImage(mask, 0, 0, mask.getWidth(), mask.getHeight(), null);

			BufferedImage apply = null;
			try {
				apply = ImageUtils.readImage(maskSourceFile);


				if (apply.getType() != BufferedImage.TYPE_BYTE_GRAY) {
					apply = ImageUtils.toGrayscale(apply);
				}

				// Get data
				WritableRaster scan = apply.getRaster();
				byte[] map = new byte[256];
				for (int i=0; i < map.length; i++) {
					map[i] = (byte)(i);
				}
				// Identity palette whose alpha equals the grey level; drawn with DstOut, grey 255
				// erases the destination completely, grey 0 keeps it, and grey 128 leaves about
				// half of its alpha.
				IndexColorModel cm = new IndexColorModel (8, 256, map, map, map, map);
				BufferedImage rast = new BufferedImage(cm, scan, false, null);

				// Paint
				g = (Graphics2D)mask24.getGraphics();
				g.setComposite(AlphaComposite.DstOut);
				g.drawImage(rast, 0, 0, rast.getWidth(), rast.getHeight(), null);
				return mask24;

			} catch(Exception e) {
				e.printStackTrace();
			}

			// If the source image cannot be applied, the unmasked ARGB copy is returned.
			return mask24;

		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}

	}

	public Rectangle2D computeFitBounds(boolean preview) {
		// The preview flag makes no difference; the result is always the rotated screen bounds.
		return getRotatedBounds();
	}


	public Rectangle2D getRotatedBounds () {

		// With no rotation the layer's screen bounds object is returned directly; otherwise they
		// are grown by the area border width and rotated.
		float rotation = textLayer.getRotation();
		Rectangle2D theScreen = textLayer.getScreenBounds();

		// Draw the image inside all the rotations
		if (rotation != 0.0) {

			float borderWidth = textLayer.getAreaBorderWidth();
			Rectangle2D rectangle = new Rectangle2D.Double(
					theScreen.getX() - borderWidth/2, theScreen.getY() - borderWidth/2,
					theScreen.getWidth() + borderWidth, theScreen.getHeight() + borderWidth);
			return rotateBounds(rectangle, rotation);
		}
		return theScreen;

	}

	/**
	 * Returns the rectangle bounds of the given rectangle bounds rotated
	 * about its center.
	 *
	 * @param r The original rectangle
	 * @param theRotation The rotation by which to transform it.
	 *
	 * @return The retangle bounds for the tranformed rectangle.
	 */
	private Rectangle2D rotateBounds (Rectangle2D r, float theRotation) {

		// Bounding rectangle corners
		Point2D[] corners = {
			new Point2D.Double(r.getMinX(), r.getMinY()),
			new Point2D.Double(r.getMaxX(), r.getMinY()),
			new Point2D.Double(r.getMaxX(), r.getMaxY()),
			new Point2D.Double(r.getMinX(), r.getMaxY()),
		};

		// Bounding rectangle center
		double centerX = r.getX() + (r.getWidth() / 2);
		double centerY = r.getY() + (r.getHeight() / 2);

		// Create a rotation transforamtion
		AffineTransform rotateBy = new AffineTransform();
		rotateBy.rotate(
			Math.toRadians(theRotation),
			centerX, centerY
		);

		// Now rotate all four corners
		Point2D[] transformedBounds = new Point2D[8];
		// Rotates the corners about the rectangle's centre; for example, a 100 × 50 box at the
		// origin rotated 90 degrees gives a 50 × 100 box at (25, −25).
		rotateBy.transform(corners, 0, transformedBounds, 0, 4);

		double[] x = {
			transformedBounds[0].getX(),
			transformedBounds[1].getX(),
			transformedBounds[2].getX(),
			transformedBounds[3].getX()
		};

		double[] y = {
			transformedBounds[0].getY(),
			transformedBounds[1].getY(),
			transformedBounds[2].getY(),
			transformedBounds[3].getY()
		};

		// Sorting each coordinate list on its own puts the minimum at index 0 and the maximum at
		// index 3, which gives the axis-aligned bounding box.
		Arrays.sort(x);
		Arrays.sort(y);

		// X and Y of our new bounds
		double transformedX = x[0];
		double transformedY = y[0];

		// Width and height of new bounds
		double transformedW = Math.abs(x[3] - x[0]);
		double transformedH = Math.abs(y[3] - y[0]);

		return new Rectangle2D.Double(transformedX, transformedY, transformedW, transformedH);

	}

	public void updateSize() {
		// Rescales the font to the layer's current screen bounds.
		scaleFontTo(textLayer.getScreenBounds());
	}

	/**
	 * Scales only the text attributes without making any other changes.
	 * Used when the size of the TextLayer is changed.
	 *
	 * @param bounds The bounds in which to scale
	 */
	private void scaleFontTo(Rectangle2D bounds) {

		double rh = bounds.getHeight();

		if (this.lastHeight != 0) {
			// Scales proportionally, e.g. 24 points with lastHeight 100 and a new height of 150
			// gives 36.
			this.fontSize *= (rh / this.lastHeight); 
		}

		this.lastHeight = rh;

		attributes.remove(TextAttribute.SIZE);
		attributes.put(TextAttribute.SIZE, new Float(fontSize));
	}

	private void fitFontTo(Rectangle2D bounds) {

		// Starts from the proportional size, then drops one point at a time until the measured
		// text fits both dimensions, e.g. 30 points measuring 520 wide in 500 steps to 29,
		// re-measures, and so on.
		scaleFontTo(bounds);

		Rectangle2D pixelBounds = computeTextBounds();
		while (pixelBounds.getWidth() > bounds.getWidth()
				|| pixelBounds.getHeight() > bounds.getHeight() ) {
			fontSize--;
			attributes.remove(TextAttribute.SIZE);
			attributes.put(TextAttribute.SIZE, new Float(fontSize));
			pixelBounds = computeTextBounds();
		}

	}

	/**
	 * Resets the font attributes to the current value of the class
	 * attributes.
	 */
	public void resetAttributes() {

		// Starts from an empty map, so any attribute set earlier through getFitBounds is dropped.
		attributes = new HashMap();
		attributes.put(TextAttribute.FOREGROUND, textColor);
		attributes.put(TextAttribute.FAMILY, fontFamily);
		attributes.put(TextAttribute.SIZE, new Float(fontSize));
		attributes.put(TextAttribute.POSTURE, (this.fontStyle == STYLE_ITALIC || this.fontStyle == STYLE_BOLD_ITALIC) ? TextAttribute.POSTURE_OBLIQUE : TextAttribute.POSTURE_REGULAR);
		attributes.put(TextAttribute.WEIGHT, (this.fontStyle == STYLE_BOLD || this.fontStyle == STYLE_BOLD_ITALIC) ? TextAttribute.WEIGHT_BOLD : TextAttribute.WEIGHT_REGULAR);

		// Is the text still in proportion?
		checkAspect();

	}

	/**
	 * Set the fit bounds to match the text bounds.
	 */
	public void checkAspect() {

		// Is the text still in proportion?
		Rectangle2D textBounds = padBounds(computeTextBounds());
		// The padded text size is compared with the layer; padBounds also refreshes the offsets on
		// every call.
		Rectangle2D screenBounds = textLayer.getScreenBounds();

		// Refits when the width/height ratios differ by more than 0.1, e.g. text at 400 × 100
		// (4.0) against a 300 × 100 layer (3.0).
		if (Math.abs( (textBounds.getWidth() / textBounds.getHeight())
					- (screenBounds.getWidth() / screenBounds.getHeight()) ) > 0.1) {

			updateBounds();
			// updateBounds has just set lastHeight to the new height, so this only writes the
			// current size back into the map.
			scaleFontTo(textLayer.getScreenBounds());

		}

	}

	/**
	 * Sums the height of every laid-out token, blank lines included, and takes the widest line,
	 * adding the border width to both dimensions; the origin is always 0, 0.
	 */
	public Rectangle2D computeTextBounds() {

		FontRenderContext frc = new FontRenderContext(null, this.antialias, true);
		double theWidth = 0;
		double _text = 0;
		double theHeight = 0;

		String crlf = System.getProperty("line.separator");
		StringTokenizer st = new StringTokenizer (text, crlf, true);
		String line = null;
		while (st.hasMoreTokens()) {
			line = st.nextToken();
			TextLayout layout = new TextLayout(line, attributes, frc);

			theHeight += layout.getAscent() + layout.getDescent() + layout.getLeading();

			// Layout bounds on Mac OS, glyph visual bounds elsewhere
			Rectangle2D bounds = null;
			// Mac OS uses layout bounds and other systems use glyph visual bounds, so the same
			// text can measure differently between platforms.
			if (SystemPreferences.isMacOs) {
				bounds = layout.getBounds();
			} else {
				bounds = createFont().createGlyphVector(frc, line).getVisualBounds();
			}

			// Width is based on the widest bounds of any one line of text
			theWidth = Math.max(theWidth, bounds.getWidth());
			_text = Math.max(_text, -bounds.getX());


			if (line.equals(crlf) || line.equals("\r") || line.equals("\n")) {
				continue;
			} else if (!st.hasMoreTokens() ) {
				break;
			} else {
				st.nextToken();
			}
		}

		return new Rectangle2D.Double(0, 0, theWidth + this.borderWidth2, theHeight + this.borderWidth2);
	}

	/**
	 * Adds a margin, scaled to the canvas height, around the given text
	 * bounds and stores it as the text offset.
	 */
	private Rectangle2D padBounds (Rectangle2D textBounds) {

		// Example: a 470-high canvas and text of 400 × 100 give xPadding 16, ratio 4, yPadding 16
		// / 4 / 4 = 1, then xPadding 8, so the result is 416 × 102 and the offset is (8, 1) in
		// pixels.
		double xPadding = MARGIN_PIXELS * textLayer.getCanvas().getHeight() / 470.0f;

		double ratio = textBounds.getWidth() / textBounds.getHeight();

		// Zero width gives ratio 0 and zero height gives an infinite ratio; both lead to no
		// vertical padding.
		double yPadding = ratio == 0 ? 0 : xPadding / ratio / 4;
		
		xPadding /= 2;

		setOffset (xPadding, yPadding);

		return new Rectangle2D.Double(textBounds.getX(), textBounds.getY(), textBounds.getWidth() + xPadding*2, textBounds.getHeight() + yPadding*2);

	}

	/**
	 * Builds one path from every line's glyph outline, placed by the same alignment, offset and
	 * border rules as paintText but against the layer's screen width.
	 */
	public Shape getTextShape() {

		Rectangle2D bounds = textLayer.getScreenBounds();

		FontRenderContext frc = new FontRenderContext(null, this.antialias, true);

		GeneralPath path = new GeneralPath();
		path.moveTo(0,0);

		int lineNum = 0;
		float y = 0;
		float xPos = 0;


		String crlf = System.getProperty("line.separator");

		// Get the text line by line

		StringTokenizer st = new StringTokenizer (text, crlf, true);
		String line = null;
		boolean outputIndependentLines = (st.countTokens() > 1);

		int numLines = st.countTokens();

		TemplatePanel2 canvas = textLayer.getCanvas();
		int xAdj = (int)(this.offsetX * canvas.getSize().getWidth());
		int yAdj = (int)(this.offsetY * canvas.getSize().getHeight());

		while (st.hasMoreTokens()) {


			line = st.nextToken();

			TextLayout layout = new TextLayout(line, attributes, frc);

			Rectangle2D lineBounds = createFont().createGlyphVector(frc, line).getVisualBounds();
			Shape shape = layout.getOutline(null);

			if (lineNum == 0) {
				y += layout.getAscent();
			} else {
				y += layout.getAscent() + layout.getDescent() + layout.getLeading();
			}
			lineNum++;

			xPos = 0;

			if (alignment == ALIGN_CENTER) {
				xPos = (float) (bounds.getWidth()/2 - (lineBounds.getWidth() + lineBounds.getX())/2);
			} else if (alignment == ALIGN_RIGHT) {
				xPos = (float) (bounds.getWidth() - lineBounds.getWidth() - lineBounds.getX());
			}

			if (outputIndependentLines) {
				if (alignment == ALIGN_LEFT) {
					xPos += xAdj;
				} else if (alignment == ALIGN_RIGHT) {
					xPos -= xAdj;
				}
			} else {
				xPos += xAdj;
			}
			
			if (borderWidth2 > 0.5) {
				xPos += (borderWidth2 / 2);
			}

			// Translate back by the correct amount and add the new glyphs for the line
			path.transform(AffineTransform.getTranslateInstance(-xPos, -y));
			path.append(shape, false);
			path.transform(AffineTransform.getTranslateInstance(xPos, y));

			// get ready for the next line
			if (line.equals(crlf) || line.equals("\r") || line.equals("\n")) {
				continue;
			} else if (!st.hasMoreTokens() ) {
				break;
			} else {
				st.nextToken();
			}

		}


		return path;

	}

	/**
	 * Resizes the layer to the padded text size while keeping a reference point fixed: the
	 * top-left corner for left alignment, the centre for centre, and the right edge for right
	 * alignment, e.g. an old x of 100 and width of 300 with a new width of 200 and right alignment
	 * give x = 200.
	 */
	public void updateBounds() {

		Rectangle2D a = padBounds(computeTextBounds());

		double x = 0;
		double y = 0;
		double w = a.getWidth();
		double h = a.getHeight();

		Rectangle2D old = textLayer.getScreenBounds();
		x = old.getX();
		y = old.getY();


		// Text may be rotated - have to rotate its bounds for general cases.
		if (textLayer.getRotation() != 0) {

			// Negative rotations stay negative after the remainder, so they fall into the last
			// quadrant branch below.
			double theRotation = textLayer.getRotation() % 360;
			Rectangle2D old1 = ImageUtils.rotatedBounds(old, theRotation);
			Rectangle2D old2 = ImageUtils.rotatedBounds(a, theRotation);

			double[] pointArray = new double[8];
			pointArray[0] = old.getX();
			pointArray[1] = old.getY();
			pointArray[2] = old.getMaxX();
			pointArray[3] = old.getY();
			pointArray[4] = old.getMaxX();
			pointArray[5] = old.getMaxY();
			pointArray[6] = old.getX();
			pointArray[7] = old.getMaxY();

			AffineTransform rotateBy = new AffineTransform();
			double centerX = old.getX() + (old.getWidth() / 2);
			double centerY = old.getY() + (old.getHeight() / 2);
			rotateBy.rotate(
				Math.toRadians(theRotation),
				old.getX() + (old.getWidth() / 2),
				old.getY() + (old.getHeight() / 2)
			);

			double[] off = new double[8];

			// The unrotated old corners are rotated about the old centre; off[0], off[1] holds
			// where the top-left corner appears on screen.
			rotateBy.transform(pointArray, 0, off, 0, 4);


			// Alignment in this case is painted relative to the rotated bound
			if ( alignment == ALIGN_CENTER) {
				// Centre alignment keeps the centre fixed on both axes, whatever the rotation.
				x += old.getWidth()/2 - a.getWidth()/2;
				y += old.getHeight()/2 - a.getHeight()/2;
			} else  {
				double xPos = 0;
				double yPos = 0;
				// The quadrant chooses a corner of the rotated old box to hold fixed, moved inward
				// by half of the rotated new box; rotating back about that point gives the new
				// top-left corner.
				if (theRotation >= 270) {
					xPos = old1.getX() + (old2.getWidth()/2);
					yPos = old1.getY() + old1.getHeight() - (old2.getHeight()/2);

				} else if (theRotation >= 180) {
					xPos = old1.getX() + old1.getWidth() - old2.getWidth()/2;
					yPos = old1.getY() + old1.getHeight() - old2.getHeight()/2;
				
				} else if (theRotation >= 90) {
					xPos = old1.getX() + old1.getWidth() - old2.getWidth()/2;
					yPos = old1.getY() + old2.getHeight()/2;
				} else {
					xPos = old1.getX() + old2.getWidth()/2;
					yPos = old1.getY() + old2.getHeight()/2;
				}

				AffineTransform rotateBack = new AffineTransform(); 
				rotateBack.rotate(
					Math.toRadians(-textLayer.getRotation()),
					xPos, yPos
				);
				rotateBack.transform(off, 0, pointArray, 0, 4);
				x = pointArray[0];
				y = pointArray[1];

			}

		} else {
			if ( alignment == ALIGN_CENTER) {
				x += old.getWidth()/2 - a.getWidth()/2;
			} else if (alignment == ALIGN_RIGHT) {
				x += old.getWidth() - a.getWidth();
			}
		}

		Rectangle2D.Double newScreenBounds = new Rectangle2D.Double(x, y, w, h);
		textLayer.setScreenBounds(newScreenBounds);
		// Recording the new height stops the next scaleFontTo from rescaling for this same resize.
		this.lastHeight = h;
	}

	public void openEditor() {

		// Rescales first so that the dialog is given the size for the current layer height.
		scaleFontTo(textLayer.getScreenBounds());

		 TextEditDialog inputDialog =  new TextEditDialog(
			window,
			this,
			textColor, fontFamily, fontStyle, antialias, fontSize, text, alignment);

	}

	public void setTextColor(Color textColor) {
		this.textColor = textColor;
	}
	public Color getTextColor() {
		return textColor;
	}

	/**
	 * Sets the text border color
	 *
	 *  @param newColor a new Color value
	 */
	public void setBorderColor (Color newColor) {
		this.borderColor = newColor;
	}
	public void setBorderWidth(float f) {
		borderWidth2 = f;
	}
	public Color getBorderColor () {
		return borderColor;
	}
	public float getBorderWidth() {
		return borderWidth2;
	}


	public void setStyle(int fontStyle) {
		this.fontStyle = fontStyle;
	}
	public int getStyle() {
		return fontStyle;
	}

	public void setAntialias(boolean antialias) {
		this.antialias = antialias;
	}
	public boolean isAntialias() {
		return antialias;
	}

	public void setFontSize(float fontSize) {
		this.fontSize = fontSize;
	}
	public float getFontSize() {
		return fontSize;
	}

	public void setFontFamily(String fontFamily) {
		this.fontFamily = fontFamily;
	}
	public String getFontFamily() {
		return fontFamily;
	}
	/**
	 * Font built from the current attribute map, so it reflects the latest size and colour
	 * changes.
	 */
	public Font createFont() {
		return new Font (attributes);
	}

	public void setText(String text) {
		// An empty string is stored as a single space, so there is always one token to lay out;
		// null is stored as given.
		if ("".equals(text)) {
			text = " ";
		}
		this.text = text;
	}
	public String getText() {
		return text;
	}

	public int getAlignment() {
		return alignment;
	}
	public void setAlignment(int alignment) {
		this.alignment = alignment;
	}

	
	public double getOffsetX () {
		return this.offsetX;
	}
	public double getOffsetY () {
		return this.offsetY;
	}

	/**
	 * Converts the stored fractions back into whole canvas pixels, rounding down.
	 */
	private Dimension getOffsetDimension() {
		TemplatePanel2 canvas = textLayer.getCanvas();
		return new Dimension((int)Math.floor(this.offsetX * canvas.getSize().getWidth()),
				(int)Math.floor(this.offsetY * canvas.getSize().getHeight()));
	}

	/**
	 * Stores the offset as a fraction of the canvas size.
	 */
	public void setOffset(double x, double y) {
		// Stores pixel offsets as fractions so that they stay proportional when the canvas size
		// changes.
		TemplatePanel2 canvas = textLayer.getCanvas();
		this.offsetX = x / canvas.getSize().getWidth();
		this.offsetY = y / canvas.getSize().getHeight();
	}

	public TextLayer getTextLayer() {
		return textLayer;
	}

	private double getRelativeSize() {
		// Font size relative to the layer height, the form writeXml stores and the Element
		// constructor multiplies back out.
		return fontSize / textLayer.getScreenBounds().getHeight();
	}

	public TextLayer2 copyTo(TextLayer target) {
		// Built with openfirst false, so no editor opens, and with its own new mask file name.
		TextLayer2 copy = new TextLayer2(window, target, false);
		copy.setAntialias(antialias);
		copy.setBorderColor(borderColor);
		copy.setBorderWidth(borderWidth2);
		copy.setTextColor(textColor);
		copy.setFontFamily(fontFamily);
		copy.setFontSize(fontSize);
		copy.setStyle(fontStyle);
		copy.setText(text);
		copy.setAlignment(alignment);
		// The setters only change fields, so the map must be rebuilt before updateBounds measures
		// the copy and resizes the target layer; the offsets are recomputed there.
		copy.resetAttributes();
		copy.updateBounds();
		return copy;
	}

	@Override
	public void release() {
		// After release, methods that read text, textLayer or textColor can no longer be used on
		// this instance.
		textColor = null;
		fontFamily = null;
		textLayer = null;
		lineMeasurer = null;
		window = null;
		attributedString = null;
		text = null;
		super.release();
	}

	public void ensureTempFiles() {
		// A frame file is recreated only when one already exists; a new mask name is always
		// chosen.
		if (frameFile != null) {
			createFrameFile();
		}
		createMaskFile();
	}

	public File getMaskFile2() {
		return maskFile;
	}

	public File createMaskFile() {
		File maskBase = textLayer.getCanvas().getDirectory();
		// Only picks a name that does not exist yet, without creating the file; with no canvas
		// directory the name is relative.
		File theFile = new File (maskBase, "HR_" + TemplateFlusher.nextUniqueId());
		while (theFile.exists()) {
			theFile = new File (theFile.getParentFile(), "HR_" + TemplateFlusher.nextUniqueId());
		}
		this.maskFile = theFile;
		return theFile;
	}

	public File getMaskCopyFile () {
		
		File maskFile = this.getMaskFile2();
		if (maskFile == null) {
			maskFile = this.createMaskFile();
		}

		// Second mask path next to the first, e.g. HR_12 gives HR_12_mask.
		return new File (maskFile.getParentFile(), maskFile.getName() + "_mask");
		
	}
	
	public boolean saveTextMask() throws Exception {

		// The map is copied because fitFontTo and the colour change below alter it in place; the
		// finally block puts back this copy and the saved scalars.
		HashMap oldAttributes = new HashMap(this.attributes);
		float oldSize = fontSize;
		double oldHeight = lastHeight;
		Color oldColor = borderColor;
		float oldWidth = borderWidth2;

		rendering = true;
		try {

		// Get the current rotation
		float theRotation = this.textLayer.getRotation();
		
		Rectangle2D screen = textLayer.getScreenBounds();

		double width = textLayer.getCanvas().getTemplateWidth() * BASE_SCALE * textLayer.getNormalizedBounds().getWidth();
		double height = textLayer.getCanvas().getTemplateHeight() * BASE_SCALE * textLayer.getNormalizedBounds().getHeight();

		Rectangle2D bounds = new Rectangle2D.Double(0, 0, width, height);

		fitFontTo(bounds); 

		// An RGB image without alpha, matching the JPEG files it is saved to.
		BufferedImage mask = new BufferedImage ((int)Math.round(bounds.getWidth()), (int)Math.round(bounds.getHeight()), BufferedImage.TYPE_INT_RGB);
		Graphics2D g = mask.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g.setRenderingHint(RenderingHints.KEY_ALPHA_INTERPOLATION, RenderingHints.VALUE_ALPHA_INTERPOLATION_QUALITY);
		g.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_ON);
		g.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);

		// Fill the mask (this gives us a border, should any be specified)
		g.setColor(borderWidth2 < 1 ? textColor : borderColor);
		g.fillRect( 0, 0, mask.getWidth(), mask.getHeight());

		// Now paint the mask
		double ratio = borderWidth2 / this.textLayer.getCanvas().getSize().getWidth();
		// Converts the canvas-relative width into mask pixels, e.g. 4 on an 800-wide canvas gives
		// a ratio of 0.005, and a template width of 4 gives 4 × 250 × 0.005 = 5.
		borderWidth2 = (float)(textLayer.getCanvas().getTemplateWidth() * BASE_SCALE * ratio);
		new BasicStroke(borderWidth2);
		
		// With rendering set, paintText keeps the fitted font size instead of rescaling it.
		paintText(g, bounds);

		File maskFile = this.getMaskFile2();
		if (maskFile == null) {
			maskFile = this.createMaskFile();
		}
		
		if (theRotation != 0) {
			// Rotated masks get a white background for the uncovered corners.
			this.saveImage(ImageUtils.rotateImageWithBackground(mask, theRotation, java.awt.Color.white), maskFile);
		} else {
			this.saveImage(mask, maskFile);
		}

		// Now paint the text mask
		g.setColor(java.awt.Color.white);
		g.fillRect( 0, 0, mask.getWidth(), mask.getHeight());
		
		Color finalColor = java.awt.Color.black;
		if (textLayer.getOpacity() != 1) {

			int r,g1,b;
			// Text grey rises as opacity falls, e.g. opacity 0.75 gives round(255 × 0.25) = 64,
			// and 0 gives white.
			r = g1 = b = Math.round(255 * (1 - textLayer.getOpacity()));
			finalColor = new java.awt.Color(r, g1, b);
		}
		
		attributes.remove(TextAttribute.FOREGROUND);
		attributes.put(TextAttribute.FOREGROUND, finalColor);
		// The outline takes the same grey as the glyphs, so it counts as text in this mask.
		borderColor = finalColor; 
		paintText(g, bounds);

		boolean isOkay = true;
		// A non-white edge pixel means the glyphs reached the edge of the mask, so measuring the
		// font underestimated the text.
		if (!this.isBlank(mask)) {
			
			String errorMsg = "<html>We encountered a problem while saving a text layer. This was most <p>" +
					"likely caused by using a font for which " + com.torberel.client.ImageMain.appName + " was not <p>" +
					"able to determine the correct dimensions. <p><p>" +
					"The font that caused the problem was " + this.createFont().getName() + ".<p><p>" +
					"The text layer that caused the problem contains the following text: <p><p>";

			// Append up to 80 characters of this text layer (on
			// separate lines) in the pop-up
			String crlf = System.getProperty("line.separator");
			// Delimiters are not returned here, so blank lines are skipped; e.g. lines of 50 and
			// 40 characters show the first in full, then 30 characters and "...".
			StringTokenizer st = new StringTokenizer (this.text, crlf, false);
			String line = null;
			int textLength = 80;
			int totalLength = 0;
			errorMsg += "<blockquote>";
			while (st.hasMoreTokens() && totalLength < textLength) {

				line = st.nextToken();
				if (totalLength + line.length() > textLength) {
					errorMsg += line.substring(0, textLength - totalLength);
					totalLength = textLength;
				} else {
					errorMsg += line;
					totalLength += line.length();
				}
				if (totalLength == textLength) {
					errorMsg += "...";
				}
				errorMsg += " <p>";

			}
			
			errorMsg += "</blockquote>";
			errorMsg += " <p><p>";

			errorMsg +=
				"Due to the problems with the font, some of the text may be cut off<p>" +
				"in certain locations. In order to avoid this problem, you should <p>" +
				"change the font you used for this text.<p><p>";

			LayerHost host = textLayer.getCanvas().getEditor().getFrame();
			JFrame editor = null;
			if (host != null) {
				editor = host.getFrame();
			} else {
				// Falls back to the application's main window when the editor has no host frame.
				editor = ImageMain.instance;
			}
			SwingUtils.showMessageLater(editor, errorMsg, "Error Saving Text Layer", JOptionPane.WARNING_MESSAGE);
			isOkay = false;

		}

		if (theRotation != 0) {
			this.saveImage(ImageUtils.rotateImageWithBackground(mask, theRotation, java.awt.Color.white), this.getMaskCopyFile());
		} else {
			this.saveImage(mask, this.getMaskCopyFile());
		}

		mask.flush();
		mask = null;
		
		// Returns false only when the warning was shown; both mask files are written either way.
		return isOkay;
		} finally {
			// Restore values
			attributes = oldAttributes;
			fontSize = oldSize;
			this.lastHeight = oldHeight;
			this.borderColor = oldColor;
			this.borderWidth2 = oldWidth;

			rendering = false;
		}
		
	}

	/**
	 * Only the four edge rows and columns are checked; the channel average equals 255 only when
	 * all three channels are 255, so (250, 255, 255) averaging 253 counts as not blank.
	 */
	public boolean isBlank (BufferedImage image) {
		
		int w = image.getWidth();
		int h = image.getHeight();

		// Just scan around the border areas to see if any other than white exist.
		// If  all white, return true
		
		for (int i=0; i < w; i++) {

			int rgb = image.getRGB(i, 0);
			int r = (rgb >> 16) & 0xff;
			int g = (rgb >> 8) & 0xff;
			int b = rgb & 0xff;

			int tot = (r + g + b)/3;
			if (tot != 255) {
				return false;
			}
			rgb = image.getRGB(i, h-1);
			r = (rgb >> 16) & 0xff;
			g = (rgb >> 8) & 0xff;
			b = rgb & 0xff;

			tot = (r + g + b)/3;
			if (tot != 255) {
				return false;
			}

		}
		for (int i=0; i < h; i++) {

			int rgb = image.getRGB(0, i);
			int r = (rgb >> 16) & 0xff;
			int g = (rgb >> 8) & 0xff;
			int b = rgb & 0xff;

			int tot = (r + g + b)/3;
			if (tot != 255) {
				return false;
			}
			rgb = image.getRGB(w-1, i);
			r = (rgb >> 16) & 0xff;
			g = (rgb >> 8) & 0xff;
			b = rgb & 0xff;

			tot = (r + g + b)/3;
			if (tot != 255) {
				return false;
			}

		}

		return true;
		
	}
	
	private void saveImage(BufferedImage image, File file) throws Exception {
		// Both masks are stored as JPEG at quality 0.95.
		ImageUtils.writeJpegFile(image, file, 0.95f);
	}

	
	public void writeXml(Document doc, org.w3c.dom.Element e, boolean forAlbum, boolean noImageData) throws ParserConfigurationException, IOException {

		Element text = doc.createElement("Text");
		text.appendChild(doc.createTextNode((this.text == null) ? "" : this.text));
		e.appendChild(text);
		text.setAttribute("Font", fontFamily == null ? "" : fontFamily);
		text.setAttribute("Antialias", String.valueOf(antialias));
		text.setAttribute("Style", String.valueOf(fontStyle));
		// Size is relative to the layer height, e.g. 24 points in a 120-high layer is written as
		// 0.2.
		text.setAttribute("Size", String.valueOf(getRelativeSize()));

		text.setAttribute("ColorR", String.valueOf(textColor.getRed()));
		text.setAttribute("ColorG", String.valueOf(textColor.getGreen()));
		text.setAttribute("ColorB", String.valueOf(textColor.getBlue()));
		text.setAttribute("Alignment", String.valueOf(alignment));
		text.setAttribute("XOffset", String.valueOf(offsetX));
		text.setAttribute("YOffset", String.valueOf(offsetY));

		// Save off text mask file name
		Element textMaskFile = doc.createElement("TextMaskFile");
		File realVer = this.getMaskFile2();
		// The absolute path is written; on loading, a canvas with a directory keeps only the file
		// name.
		textMaskFile.appendChild(doc.createTextNode((realVer == null) ? "" : realVer.getAbsolutePath()));
		e.appendChild(textMaskFile);

		Element border = doc.createElement("Border");
		e.appendChild(border);
		border.appendChild(doc.createTextNode(String.valueOf(borderWidth2)));
		border.setAttribute("ColorR", String.valueOf(borderColor.getRed()));
		border.setAttribute("ColorG", String.valueOf(borderColor.getGreen()));
		border.setAttribute("ColorB", String.valueOf(borderColor.getBlue()));

		// Border width as a fraction of canvas width, e.g. 8 / 800 = 0.01, which the Element
		// constructor prefers for template-based or fixed-size canvases.
		double theWidth = borderWidth2 / textLayer.getCanvas().getSize().getWidth();
		border.setAttribute("BorderPercent", String.valueOf(theWidth));

	}
	
}
