package com.torberel.client.album.flush;

import com.torberel.client.ImageMain;
import com.torberel.client.ImageDropHandler;
import com.torberel.client.ImageTransferable;
import com.torberel.client.ImageProject;
import com.torberel.client.SwingReflectionHelper;
import com.torberel.utils.PrintSize;
import com.torberel.utils.DragDropHandler;
import com.torberel.utils.ImageData;
import com.torberel.utils.SwingUtils;
import com.torberel.utils.SystemPreferences;
import com.torberel.utils.CropSet;
import com.torberel.utils.XmlUtils;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DragGestureEvent;
import java.awt.dnd.DragGestureListener;
import java.awt.dnd.DragSource;
import java.awt.dnd.DragSourceDragEvent;
import java.awt.dnd.DragSourceDropEvent;
import java.awt.dnd.DragSourceEvent;
import java.awt.dnd.DragSourceListener;
import java.awt.dnd.DropTarget;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import javax.swing.JCheckBoxMenuItem;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.ToolTipManager;
import javax.swing.event.MouseInputListener;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class TemplatePanel2 extends JPanel implements  ImageDropHandler.AlbumImageDropped,
		   ImageDropHandler.DnDListener, DragGestureListener, DragSourceListener, DragDropHandler.DnDSource,
		   MouseInputListener, ActionListener {


	protected ArrayList layers = new ArrayList();
	private ArrayList clientLayers = new ArrayList();
	private Collection guides = new ArrayList();
	private ArrayList selectedLayers = new ArrayList();
	private GuideLine selectedGuide = null;
	protected CompositeEditor editor = null;
	private String description = null;
	protected String labId = "";
	protected String templateId = null;
	protected String originalTemplateId = null;
	private PrintSize printSize = null;

	private File directory = null;
	protected double templateWidth = 0;
	protected double templateHeight = 0;
	protected String parentTemplateName = null;

	private AlbumImage dragHandle = null;
	private AlbumImage hoveredHandle = null;

	protected ImageProject session = null;
	private ImageLayer contextLayer = null;
	private AlbumImage contextHandle = null;
	private String version = "1.0";
	private String imageDataId = "";
	public static final String VERSION = "1.5"; //version of template file

	public static final float REFERENCE_SCALE   = 470f;
	public static final float REFERENCE_HEIGHT  = REFERENCE_SCALE;

	public static final int ALIGN_LEFT = 0;
	public static final int ALIGN_RIGHT = 1;
	public static final int ALIGN_TOP = 2;
	public static final int ALIGN_BOTTOM = 3;

	public static final String DEFAULT_PRINT_SIZE_KEY = "DefaultPrintSize";
	//pixel distance within which a guide line counts as hit
	private static final int SNAP_TOLERANCE = 3;

	private int fixedSize = -1;
	protected boolean dirty = false;
	private boolean mouseInside = false;

	private ArrayList listeners = new ArrayList();
	private boolean dragAllowed = true;
	private boolean dragSourceFree = true;
	private boolean dropFree = true;

	private boolean suspended = false;
	private boolean rendering = false;
	private boolean pressed = false;
	private boolean locked = false;


	public interface LayersUpdated {
		void onLayerAdded(ImageLayer layer);
		void onLayerRemoved(ImageLayer layer);
		void onLayersChanged(ArrayList selectedLayers);
		void onSelectionChanged(ArrayList selectedLayers);
		void onDetailsChanged(ArrayList layers);
	}

	public TemplatePanel2(ImageProject session, CompositeEditor editor) {
		this.session = session;
		this.editor = editor;

		// A new template gets a time-based ID and a folder of that name under the templates
		// folder.
		templateId 		= String.valueOf(System.currentTimeMillis()); //new unique template id

		directory = new File(editor.getTemplatesFolder(), templateId);
		version = VERSION;
		directory.mkdirs();

		init();
		// Every new template starts with a white full-page rectangle with no border as its first
		// layer.
		addRectangleLayer(new Rectangle2D.Double(0, 0, 1, 1), Color.white);
		ImageLayer first = (ImageLayer) layers.get(0);
		first.getFirstArea().setBorderWidth(0);
	}

	public TemplatePanel2(CompositeEditor editor, ImageProject session, File template) throws Exception {
		// Client-only layers load unless the frame is embedded.
		this(editor, session, template, 	! editor.isEmbedded() );
	}

	public TemplatePanel2(CompositeEditor editor, ImageProject session, File template, boolean client) throws Exception {
		this.session = session;
		this.editor = editor;

		directory = template.getParentFile();
		version = VERSION;
		init();
		loadTemplate((Element) XmlUtils.parseFile(template).getElementsByTagName("DigitalTemplate").item(0), false, client);
		dirty = false;
	}

	public TemplatePanel2(CompositeEditor editor, ImageProject session, File template, int fixedSize)
			throws Exception {
		this( editor, session, template, fixedSize, ! editor.isEmbedded() );
	}

	public TemplatePanel2(CompositeEditor editor, ImageProject session, File template, int fixedSize, boolean client)
		throws Exception {
		this.session = session;
		this.editor = editor;

		directory = template.getParentFile();
		this.fixedSize = fixedSize;
		version = VERSION;
		init();
		loadTemplate((Element) XmlUtils.parseFile(template).getElementsByTagName("DigitalTemplate").item(0), false, client);
		dirty = false;
	}

	public TemplatePanel2(CompositeEditor editor, ImageProject session, Element el)
		throws Exception {
		this(editor, session, el, !editor.isEmbedded());
	}

	public TemplatePanel2(CompositeEditor editor, ImageProject session, Element el, boolean client)
		throws Exception {
		this.session = session;
		this.editor = editor;

		version = VERSION;
		init();
		loadTemplate(el, false, client);
	}

	//this one is used for loading comps
	private TemplatePanel2(Element el, CompositeEditor editor, boolean client) throws Exception {
		this.editor = editor;
		session = ImageMain.instance.getProject();
		loadTemplate(el, true, client);
	}

	private TemplatePanel2(Element el, CompositeEditor editor, double w, double h, boolean client) throws Exception {
		this.editor = editor;
		session = ImageMain.instance.getProject();
		loadTemplate(el, true, client);
	}


	public static TemplatePanel2 fromElement(Element el, CompositeEditor editor, boolean client) throws Exception {
		return new TemplatePanel2(el, editor, client);
	}

	public static TemplatePanel2 loadFileSized(File f, CompositeEditor editor,
			double widthOverHeight, double physicalHeight, int fixedSize) throws Exception {
		ImageProject session = ImageMain.instance.getProject();
		TemplatePanel2 ae = new TemplatePanel2(editor, session, f, false);
		// The size is the ratio times fixedSize by the height times fixedSize. Ratio 1.5, height 1
		// and fixedSize 200 give 300 by 200.
		ae.setSize(new Dimension((int) Math.round(widthOverHeight * fixedSize), (int) Math.round(physicalHeight * fixedSize)));
		ae.setTemplateWidth(widthOverHeight);
		ae.setTemplateHeight(physicalHeight);
		ImageLayer il = (ImageLayer) ae.getLayers().get(0);
		// The first layer is stretched over the whole page.
		il.setNormalizedBounds(new Rectangle2D.Double(0, 0, 1, 1));
		return ae;
	}

	public static TemplatePanel2 fromElementSized(Element el, CompositeEditor editor, double w, double h) throws Exception {
		return new TemplatePanel2(el, editor, w, h, false);
	}

	public static TemplatePanel2 createSized(ImageProject session, CompositeEditor editor,
				double widthOverHeight, double physicalHeight, int fixedSize) throws Exception {
		TemplatePanel2 ae = new TemplatePanel2(session, editor);
		ae.setSize(new Dimension((int) Math.round(widthOverHeight * fixedSize), (int) Math.round(physicalHeight * fixedSize)));
		ae.setTemplateWidth(widthOverHeight);
		ae.setTemplateHeight(physicalHeight);
		ImageLayer il = (ImageLayer) ae.getLayers().get(0);
		il.setNormalizedBounds(new Rectangle2D.Double(0, 0, 1, 1));
		return ae;
	}

	public void addListener(LayersUpdated listener) {
		listeners.add(listener);
	}

	public void removeListener(LayersUpdated listener) {
		listeners.remove(listener);
	}

	public void fireLayerAdded(ImageLayer layer) {
		Iterator it = listeners.iterator();
		while (it.hasNext()) {
			((LayersUpdated) it.next()).onLayerAdded(layer);
		}
	}

	public void fireLayerRemoved(ImageLayer layer) {
		Iterator it = listeners.iterator();
		while (it.hasNext()) {
			((LayersUpdated) it.next()).onLayerRemoved(layer);
		}
	}

	public void fireLayersChanged(ArrayList selectedLayers) {
		Iterator it = listeners.iterator();
		while (it.hasNext()) {
			((LayersUpdated) it.next()).onLayersChanged(selectedLayers);
		}
	}

	public void fireSelectionChanged(ArrayList selectedLayers) {
		Iterator it = listeners.iterator();
		while (it.hasNext()) {
			((LayersUpdated) it.next()).onSelectionChanged(selectedLayers);
		}
	}

	public void fireDetailsChanged(ArrayList layers) {
		Iterator it = listeners.iterator();
		while (it.hasNext()) {
			// Null listeners are skipped here only.
			LayersUpdated lu = ((LayersUpdated) it.next());
			if(lu != null)
				lu.onDetailsChanged(layers);
		}
	}

	protected void init() {
		setBackground(Color.white);
		setupDragDrop();
		addMouseListener(this);
		addMouseMotionListener( this );
		ToolTipManager.sharedInstance().registerComponent(this);
	}

	@SuppressWarnings("unchecked")
	private void loadTemplate(Element el, boolean comp, boolean client) throws Exception {
		templateId 		= XmlUtils.getChildText(el, "ID");
		description 	= XmlUtils.getChildText(el, "Description");
		imageDataId 	= XmlUtils.getChildText(el, "ImageDataID");
		version 		= XmlUtils.getChildText(el, "Version");
		// A missing or non-numeric width or height throws here and the constructor fails.
		templateWidth 	= Double.parseDouble(XmlUtils.getChildText(el, "TemplateWidth"));
		templateHeight 	= Double.parseDouble(XmlUtils.getChildText(el, "TemplateHeight"));
		labId 			= XmlUtils.getChildText(el, "LID");
		originalTemplateId = XmlUtils.getChildText(el, "OrigTempID");
		// An empty or missing OrigTempID falls back to this template's own ID.
		if (originalTemplateId == null || originalTemplateId.equals("")) {
			originalTemplateId = XmlUtils.getChildText(el, "ID");
		}
		parentTemplateName = XmlUtils.getChildText(el, "ParentTemplateName");
		final String defaultPrintSize = XmlUtils.getChildText(el, TemplatePanel2.DEFAULT_PRINT_SIZE_KEY);
		if (defaultPrintSize != null)
			printSize = session.getLab().getProductByCode(defaultPrintSize);
		// The size is set only after the width and height are parsed, because getDisplaySize
		// depends on their ratio.
		setSize(getDisplaySize());

		loadLayersFrom(el, comp, false);
		if (client)
			loadLayersFrom(el, comp, true);
		loadGuides(el);
	}

	private void loadLayersFrom(Element el, boolean comp, boolean client) throws Exception {
		String tag = "ClientOnlyLayer";
		if (!client) tag = "Layer";
		loadLayers(
				el.getElementsByTagName(tag),
				comp,
				client);
	}

	private void loadLayers(Document doc, boolean comp, boolean client) throws Exception {
		String tag = "ClientOnlyLayer";
		if (!client) tag = "Layer";
		loadLayers(
				doc.getElementsByTagName(tag),
				comp,
				client);
	}

	@SuppressWarnings("unchecked")
	private void loadGuides(Element el) {
		NodeList nl = el.getElementsByTagName("GuideLine");
		Node node;
		for (int i = 0; i < nl.getLength(); i++) {
			node = nl.item(i);
			if (node instanceof Element) {
				addGuide(GuideLine.fromXml((Element)node, this));
			}
		}
	}

	@SuppressWarnings("unchecked")
	private void loadLayers(NodeList nl, boolean loadingComp, boolean client) throws Exception {
		Node node;
		for (int i = 0; i < nl.getLength(); i++) {
			node = nl.item(i);
			if (node instanceof Element) {
				loadLayer((Element) node, loadingComp, client);
			}
		}
	}

	private ImageLayer createLayer(Element el, boolean loadingComp, boolean client) throws Exception {
		ImageLayer il = null;
		String type = XmlUtils.getChildText(el, "LayerType");
		if ("type-frame".equals(type)) {
			il = new FrameLayer(this, session, el, loadingComp, client);
		} else if ("type-text".equals(type)) {
			il = new TextLayer(this, session, el, loadingComp, client);
		} else {
			il = new ImageLayer(this, session, el, loadingComp, client);
		}
		return il;
	}

	public void loadLayer(Element el, boolean loadingComp, boolean client) throws Exception {
		ImageLayer il = createLayer(el, loadingComp, client);
		// Only non-client layers get mouse-motion events.
		if (client) {
			clientLayers.add(il);
		} else {
			layers.add(il);
			addMouseMotionListener(il);
		}
	}

	public void addRectangleLayer(Rectangle2D rect, Color color) {
		addLayer(new ImageLayer(this, layers.size(), rect, session, color));
	}

	private void addLayerAt(MouseEvent event) {
		Dimension d = getDisplaySize();
		double w = 1d / d.getWidth();
		double h = 1d / d.getHeight();
		double x = event.getX() / d.getWidth();
		double y = event.getY() / d.getHeight();

		// The layer starts one pixel in size, in units of the page. The drag begun at the click
		// lets the following mouse drag size it. mouseReleased drops it if it stays under 2
		// pixels.
		Rectangle2D.Double r = new Rectangle2D.Double(x, y, w, h);
		ImageLayer layer = new ImageLayer(this, layers.size(), r, session, Color.white);
		addLayerSaving(layer, false);
		selectLayer(layer);
		layer.beginDrag(event.getPoint());
		layer.setActiveHandle(4);
		repaint();
	}

	public void addLayer(ImageLayer layer) {
		addLayerSaving(layer, true);
	}

	public void addLayerSaving(ImageLayer layer, boolean doSet) {
		addLayerNotify(layer, true, true);
	}

	/**
	 * The dirty flag is always set. Autosave runs only when doSet is true.
	 */
	public void addLayerNotify(ImageLayer layer, boolean doSet, boolean notify) {
		layers.add(layer);
		addMouseMotionListener(layer);
		if (notify)
			fireLayerAdded(layer);
		dirty = true;
		if (doSet)
			markModified();
	}

	/**
	 * Unlike addLayerNotify, this adds no mouse-motion listener and does not set the dirty flag.
	 */
	public void appendLayer(ImageLayer layer) {
		layers.add(layer);
		fireLayerAdded(layer);
	}

	public void addTextLayer(Point p) {
		Dimension d = getSize();
		// The text box starts 100 by 14 pixels, stored as fractions of the panel. In a 500 by 400
		// panel that is 0.2 wide and 0.035 high.
		double w = 100d / d.getWidth();
		double h = 14d / d.getHeight();
		double x = p.getX() / d.getWidth();
		double y = p.getY() / d.getHeight();

		Rectangle2D.Double r = new Rectangle2D.Double(x, y, w, h);

		TextLayer textLayer = new TextLayer(this, layers.size(), r, session, Color.white, true);

		// The layer is added only while the text toggle is on, but the toggle and cursor are reset
		// either way.
		if (getEditor().isTextToggleSelected())
			addLayer(textLayer);

		setCursor(new Cursor( Cursor.DEFAULT_CURSOR ));
		getEditor().setTextToggle(false);
	}

	public void removeLayer(ImageLayer layer) {
		removeLayerAndRefresh(layer, true);
	}

	/**
	 * The flag only decides whether listeners hear of the removal. The panel is repainted either
	 * way.
	 */
	public void removeLayerAndRefresh(ImageLayer layer, boolean repaint) {
		layers.remove(layer);
		if (repaint)
			fireLayerRemoved(layer);
		repaint();
		AlbumImage area = layer.getFirstArea();
		if (area != null)
			area.releaseImage();
		dirty = true;
		markModified();
		LayerHost slFrame = editor.getFrame();
		if (slFrame != null)
			slFrame.getFrame().repaint();
	}

	/**
	 * Unlike removeLayer, this leaves the dirty flag and autosave alone.
	 */
	public void detachLayer(ImageLayer layer) {
		layers.remove(layer);
		fireLayerRemoved(layer);
		repaint();
		AlbumImage area = layer.getFirstArea();
		if (area != null)
			area.releaseImage();
	}

	public void moveLayer(ImageLayer layer, int moveBy) {
		int i = layers.indexOf(layer);
		i += moveBy;
		// Moves past either end are ignored silently.
		if (i < 0 || i >= layers.size())
			return;
		layers.remove(layer);
		layers.add(i, layer);
		fireSelectionChanged(layers);
		repaint();
		dirty = true;
		markModified();
	}

	/**
	 * Same as moveLayer, but without repaint, dirty flag or autosave.
	 */
	public void shiftLayerSilently(ImageLayer layer, int moveBy) {
		int i = layers.indexOf(layer);
		i += moveBy;
		if (i < 0 || i >= layers.size())
			return;
		layers.remove(layer);
		layers.add(i, layer);
		fireSelectionChanged(layers);
	}

	/**
	 * Releases the current images, disposes the current layers and loads the
	 * template from the given document, client-only layers included.
	 */
	public void loadDocument(Document document) throws Exception {
		// Old images are released before the layers are disposed, and images in the new areas are
		// reloaded after loading.
		Iterator it = getHandles().iterator();
		while (it.hasNext())
			((AlbumImage) it.next()).releaseImage();
		if (layers != null) {
			Iterator lit = layers.iterator();
			while (lit.hasNext())
				((ImageLayer) lit.next()).dispose();
		}
		layers = new ArrayList();
		clientLayers = new ArrayList();
		guides = new ArrayList();
		loadTemplate((Element) document.getElementsByTagName("DigitalTemplate").item(0), false, true);
		it = getHandles().iterator();
		while (it.hasNext())
			((AlbumImage) it.next()).markDirtyAndRescale();
		selectedLayers.clear();
		repaint();
	}

	/**
	 * Returns an array of lines that a given ImageLayer should snap to.
	 * Each element contains <i>startX, startY, endX, endY</i> components for that line.
	 */
	public int[][] getSnapLines(ImageLayer exclude) {
		// There is one row for every layer but exclude, plus one row per guide, so exclude must be
		// one of the layers. With 3 layers and 2 guides the array has 4 rows. With at most one
		// layer or guide in all, null is returned.
		int layerCount = layers.size()  + guides.size(),
			i = 0;
		if (layerCount > 1) {
			int[][] lines = new int[layerCount - 1][4];
			Iterator it = layers.iterator();
			ImageLayer layer;
			Rectangle2D rect;
			while (it.hasNext()) {
				layer = (ImageLayer) it.next();
				if (layer != exclude) {
					rect = layer.getRotatedBounds();
					lines[i][0] = Math.round((float) rect.getX());		//x1
					lines[i][1] = Math.round((float) rect.getY());		//y1
					lines[i][2] = Math.round((float) rect.getMaxX());	//x2
					lines[i][3] = Math.round((float) rect.getMaxY());	//y2
					i++;
				}
			}
			//guides
			Dimension d = getSize();
			Iterator guit = guides.iterator();
			GuideLine gl;
			while (guit.hasNext()) {
				gl = (GuideLine) guit.next();
				// Orientation 0 gives a horizontal line across the full width at the guide's pixel
				// position. Any other value gives a vertical line across the full height.
				if (gl.getOrientation() == 0) {
					lines[i][0] = 0;
					lines[i][1] = gl.getPixelPosition();
					lines[i][2] = d.width;
					lines[i][3] = gl.getPixelPosition();
				} else {
					lines[i][0] = gl.getPixelPosition();
					lines[i][1] = 0;
					lines[i][2] = gl.getPixelPosition();
					lines[i][3] = d.height;
				}
				i++;
			}
			return lines;
		} else return null;
	}

	public void addGuide(GuideLine gl) {
		if (gl != null && !guides.contains(gl))
			guides.add(gl);
	}

	public boolean removeGuide(GuideLine guide) {
		if (selectedGuide == guide)
			selectedGuide = null;
		return guides.remove(guide);
	}

	public Collection getGuides() {
		return guides;
	}

	public GuideLine findGuideAt(Point p) {
		Iterator it = guides.iterator();
		GuideLine gl = null;
		GuideLine curr;
		int px = (int) p.getX();
		int py = (int) p.getY();
		while (it.hasNext()) {
			curr = (GuideLine) it.next();
			// Orientation 0 is matched against y and 1 against x, within SNAP_TOLERANCE pixels.
			// Where guides overlap, the first in the list wins.
			if ((curr.getOrientation() == 0
				&& Math.abs(curr.getPixelPosition() - py) <= SNAP_TOLERANCE)
				|| (curr.getOrientation() == 1
				&& Math.abs(curr.getPixelPosition() - px) <= SNAP_TOLERANCE))
			{
				gl = curr;
				break;
			}
		}
		return gl;
	}

	public void selectGuide(GuideLine guide) {
		// Selecting a guide clears the layer selection.
		selectedGuide = guide;
		clearSelection();
	}

	public GuideLine getSelectedGuide() {
		return selectedGuide;
	}

	/**
	 * Finds the appropriate dimension for a given range of pixels based on the ratio
	 * of the height of this view to the reference height needed.
	 */
	public float scaleToHeight(float value) {
		// Sizes are kept relative to a 470-pixel reference height. In a view 940 high, 12 becomes
		// 24. scaleFromHeight reverses this.
		return (float) (value * this.getSize().getHeight() / REFERENCE_HEIGHT);
	}

	public float scaleFromHeight(float value) {
		return (float) (value * REFERENCE_HEIGHT / this.getSize().getHeight());
	}

	public float scaleByTemplateHeight(float value) {
		// Uses the template height in place of the view height.
		return (float) (value * getTemplateHeight() / REFERENCE_HEIGHT);
	}

	public void alignLayers(int alignment) {
		//align the other selected layers to the first selected one
		if (selectedLayers.size() > 1) {
			// The first selected layer is the anchor and does not move. For right alignment with
			// the anchor at x 100, width 200, a layer 50 wide moves to x 250.
			ImageLayer primary = (ImageLayer) selectedLayers.get(0);
			Rectangle2D primBounds = primary.getScreenBounds();
			Iterator it = selectedLayers.iterator();
			ImageLayer il;
			Rectangle2D rect, newRect;
			while (it.hasNext()) {
				il = (ImageLayer) it.next();
				if (il != primary) {
					rect = il.getScreenBounds();
					newRect = null;
					switch (alignment) {
						case ALIGN_LEFT:
							newRect = new Rectangle2D.Double(
									primBounds.getX(), rect.getY(),
									rect.getWidth(), rect.getHeight());
							break;
						case ALIGN_RIGHT:
							newRect = new Rectangle2D.Double(
									primBounds.getX() + primBounds.getWidth() - rect.getWidth(), rect.getY(),
									rect.getWidth(), rect.getHeight());
							break;
						case ALIGN_TOP:
							newRect = new Rectangle2D.Double(
									rect.getX(), primBounds.getY(),
									rect.getWidth(), rect.getHeight());
							break;
						case ALIGN_BOTTOM:
							newRect = new Rectangle2D.Double(
									rect.getX(), primBounds.getY() + primBounds.getHeight() - rect.getHeight(),
									rect.getWidth(), rect.getHeight());
							break;
					}
					il.setScreenBounds(newRect);
				}
			}
			invalidate();
			validate();
			repaint();
		}
	}

	protected void setupDragDrop() {
		//install drop listener
		ImageDropHandler drop = new DropTargetComponent(this);
		setDropTarget(new DropTarget(this, drop));
		drop.setDropTarget(getDropTarget());
		drop.setAlbumListener(this);
		// recognizer
		DragSource.getDefaultDragSource()
			.createDefaultDragGestureRecognizer(this, //component
		  							            DnDConstants.ACTION_COPY_OR_MOVE, //specifies valid actions
		  							            this //DragGestureListener
							                    );
	}

	public void repaint() {
		super.repaint();
	}

	public void paint(Graphics g) {
		super.paint(g);
		Graphics2D g2 = (Graphics2D) g;
		g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g2.setRenderingHint(RenderingHints.KEY_ALPHA_INTERPOLATION,
				RenderingHints.VALUE_ALPHA_INTERPOLATION_QUALITY );
		g2.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS,
				RenderingHints.VALUE_FRACTIONALMETRICS_ON);
		g2.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);

		g2.setClip(getVisibleRect());

		// Client-only layers are drawn after the guides, so they cover them. They never get layer
		// markers.
		drawLayers(this.layers, g2, editor.isLayerGuides());
		drawGuides(g2);
		drawLayers(this.clientLayers, g2, false);

		g2.dispose();
		g2 = null;

	}

	private void drawLayers(List layers, Graphics2D g, boolean markers) {
		Dimension d = getSize();
		Object[] los = layers.toArray();
		int i = 0;
		int len = los.length;
		Rectangle2D rect;
		for (; i < len; i++) {
			if (markers) {
				if (selectedLayers.contains(los[i]))
					g.setColor(Color.green);
				else g.setColor(Color.blue);

				rect = ((ImageLayer) los[i]).getRotatedBounds();
				g.drawLine(0, Math.round((float) rect.getY()), d.width, Math.round((float) rect.getY()));
				g.drawLine(0, Math.round((float) rect.getMaxY()), d.width, Math.round((float) rect.getMaxY()));
				g.drawLine(Math.round((float) rect.getX()), 0, Math.round((float) rect.getX()), d.height);
				g.drawLine(Math.round((float) rect.getMaxX()), 0, Math.round((float) rect.getMaxX()), d.height);
			}
			((ImageLayer) los[i]).paint(g);
		}
	}


	private void drawGuides(Graphics2D g) {
		// Without custom guides, only type 1 guides are drawn, and only when the lab scale factor
		// is not -1.
		if (!ImageMain.isProductionStudio && editor.isCustomGuides()) {
			Iterator it = guides.iterator();
			while (it.hasNext()) {
				((GuideLine) it.next()).draw( g );
			}
		} else if (ImageMain.isProductionStudio
						&& ImageMain.instance.getDesignerPanel().getCompositeEditor().isCustomGuides()) {
			Iterator it = guides.iterator();
			while (it.hasNext()) {
				((GuideLine) it.next()).draw( g );
			}
		} else if ((editor.getImageMain()).getLab().getUnsetFactor() != -1.0F) {
			Iterator it = guides.iterator();
			GuideLine gl;
			while (it.hasNext()) {
				gl = (GuideLine) it.next();
				if (gl.getType() == 1)
					gl.draw( g );
			}
		}
	}


	public int getLayerCount() {
		return layers.size();
	}

	/**
	 * Find a layer that the given point lies in and return it.
	 *
	 * @param p	the point at which to look
	 * @return		the topmost layer at that point, or null if there are none
	 */
	public ImageLayer layerAt(Point p) {
		// The last layer in the list is painted last, so the search runs from the end to find the
		// topmost layer first.
		Object[] objs = layers.toArray();
		int len = objs.length;
		ImageLayer il;
		while( len > 0 ) {
			il = (ImageLayer) objs[len - 1];
			if( il.isHit(p) ) {
				return il;
			}
			len--;
		}
		return null;
	}

	public boolean hasImages() {
		boolean result = false;
		Iterator it = layers.iterator();
		ImageLayer il;
		while (it.hasNext()) {
			il = (ImageLayer) it.next();
			// Only plain image layers count. Frame and text layers are skipped.
			if (!(il instanceof FrameLayer) && !(il instanceof TextLayer)) {
				if (il.getFirstArea().getSourceImage() != null) {
					result = true;
					break;
				}
			}
		}
		return result;
	}

	public boolean hasClientLayers() {
		if (clientLayers.size() == 0) return false;
		return true;
	}

	/**
	 * Returns the image area of the topmost layer that has one at the given point.
	 */
	private AlbumImage findHandleAt( Point p, boolean strict ) {
		Object[] objs = layers.toArray();
		AlbumImage a;
		for (int i = objs.length; i > 0; i--) {
			if ( (a = ((ImageLayer) objs[i-1]).findAreaAt( p, strict )) != null ) {
				return a;
			}
		}
		return null;
	}

	/**
	 * Returns the image area of the topmost layer at the given point,
	 * ignoring AlbumImage2 areas.
	 */
	private AlbumImage findHandleUnder( Point p ) {
		Object[] objs = layers.toArray();
		AlbumImage a;
		for (int i = objs.length; i > 0; i--) {
			a = ((ImageLayer) objs[i-1]).findAreaAt( p );
			if (a != null && !(a instanceof AlbumImage2))
				return a;
		}
		return null;
	}

	private AlbumImage findResizeHandle(Point p) {
		Object[] objs = layers.toArray();
		AlbumImage a;
		for (int i = objs.length; i > 0; i--) {
			a = ((ImageLayer) objs[i-1]).findAreaAtStrict( p );
			if (a != null && !(a instanceof AlbumImage2))
				return a;
		}
		return null;
	}

	public void clearContents() {
		if (hoveredHandle != null) {
			hoveredHandle.setHighlighted(false);
			hoveredHandle = null;
			repaint();
		}
	}

	public void moveTo( Point p ) {
		// Only one area is highlighted at a time. The old one is cleared when the pointer moves to
		// another area or off all areas.
		AlbumImage h = findHandleUnder( p );
		if (h != null) {
			if (hoveredHandle != null && hoveredHandle != h)
				hoveredHandle.setHighlighted(false);
			hoveredHandle = h;
			h.setHighlighted(true);
			repaint();
		} else if (hoveredHandle != null) {
			hoveredHandle.setHighlighted(false);
			hoveredHandle = null;
			repaint();
		}
	}

	public void dragDropEnd(DragSourceDropEvent dsde) {
		if (hoveredHandle != null) {
			hoveredHandle.setHighlighted(false);
			hoveredHandle = null;
			repaint();
		}

		dragSourceFree = true;
		dropFree = true;
		dragAllowed = (dragSourceFree && dropFree);
	}

	public Transferable beginDrag( Point p ) {
		if (!editor.isLocked())
			return null;

		ImageData[] items = getDragItems( p );
		if (items == null)
			return null;
		return new ImageTransferable(items);
	}

	public ImageData[] getDragItems( Point p ) {
		AlbumImage h = findHandleUnder( p );
		if( h == null ) {
			return null;
		}
		ImageData item = h.getSourceImage();
		if( item == null ) {
			return null;
		}
		dragHandle = h;
		return new ImageData[] { item };
	}

	public void dragGestureRecognized(DragGestureEvent dge) {
		// Dragging images out starts only when the frame reports locked, the same rule beginDrag
		// uses.
		if (!editor.isLocked())
			return;
		if (dragAllowed) {
			ImageData[] items = getDragItems( dge.getDragOrigin() );
			if( items == null ) {
				return;
			}
			// All three flags stay down until the drag ends: a drop here runs itemsDropped first,
			// and dragDropEnd sets them all back, also after a drop on another component.
			dragAllowed = false;
			dragSourceFree = false;
			dropFree = false;
			dge.startDrag(DragSource.DefaultMoveDrop, new ImageTransferable(items), this);
		}
	}

	public void endDrag( Point p ) {
	}

    public void dragEnter( DragSourceDragEvent dsde ) {
    }

    public void dragExit( DragSourceEvent dse ) {
    }

    public void dragOver( DragSourceDragEvent dsde ) {
    }

    public void dropActionChanged( DragSourceDragEvent dsde ) {
    }

	/**
	 * Only the first dropped item is used, so items must hold at least one element.
	 */
	public void itemsDropped( ArrayList items, Point p ) {
		if (items == null) {
			return;
		}
		final ImageData data = (ImageData) items.get( 0 );
		// Images in the trash are refused, and the hover highlight is cleared.
		if (data.isTrash()) {
			SwingUtils.showMessageLater(this,
					"<html>Please take the image out of the trash <p>before adding it to a composite.",
					"Remove From Trash", 2);
			clearContents();
			return;
		}
		try {
			final AlbumImage target = findHandleUnder( p );

			if (target != null) {
				// A drop onto another area that is not on a text layer swaps the images: the
				// target's old image moves back to the source area, or the source is emptied if
				// the target had none. A drop onto the dragged area itself, or onto a text layer,
				// only forgets the drag.
				if (dragHandle != target && !(target.getImageLayer() instanceof TextLayer)) {
					final AlbumImage src = dragHandle;
					final TemplatePanel2 owner = this;
					new Thread( new Runnable() {
						public void run() {
							try {
								if (src != null) {
									//add existing image from target to old spot
									ImageData targetData = target.getSourceImage();
									if (targetData != null)
										src.setSourceImage(targetData);
									else src.releaseImage();
								}
								target.setSourceImage(data);
								ImageLayer tl = target.getImageLayer();
								if (tl != null) {
									owner.clearSelection();
									owner.selectLayer(tl);
								}
								owner.repaint();
								setDragHandle(owner, null);

								owner.dirty = true;
								owner.markModified();
								owner.editor.getFrame().getFrame().repaint();
							} catch (OutOfMemoryError err) {
								owner.editor.handleOutOfMemory();
							}
						}
					} ).start();
				} else {
					dragHandle = null;
				}
			} else {
				if (dragHandle != null) {
					dragHandle.releaseImage();
					dragHandle = null;
					repaint();
					dirty = true;
					markModified();
				}
			}

		} finally {
			dropFree = true;
			dragAllowed = (dragSourceFree && dropFree);
		}
	}

	public void imageDropped( ImageData item, Point p, String x, String y ) {
	}

	public void reloadDocument(Document merged) throws Exception {
		// The images must be collected before resetHandles releases them and the layer lists are
		// replaced.
		ArrayList items = getImages();
		resetHandles();
		layers = new ArrayList();
		clientLayers = new ArrayList();
		loadLayers(merged, false, false);
		loadLayers(merged, false, true);

		// Each layer type prepares its temp files through its own editor. Frame layers have none.
		Iterator it = layers.iterator();
		while (it.hasNext()) {
			Object next = it.next();
			if (next instanceof TextLayer) {
				((TextLayer) next).getTextEditor().ensureTempFiles();
			} else if (next instanceof FrameLayer) {
				//do nothing
			} else {
				((ImageLayer) next).getFirstArea().ensureTempFiles();
			}
		}

		//put the previous images back into the areas that hold images
		int maxTest = items.size();
		int itemsTotal = 0;
		Iterator litit = layers.iterator();
		while (litit.hasNext()) {
			final ImageLayer layer = (ImageLayer) litit.next();
			if (maxTest > itemsTotal) {
				Iterator hit = layer.getImageAreas().iterator();
				while (hit.hasNext() && maxTest > itemsTotal) {
					AlbumImage handle = (AlbumImage) hit.next();
					ImageData item = (ImageData) items.get(itemsTotal);
					if (item != null && handle != null && handle.isHoldsImage() ) {
						handle.setSourceImage(item);
						itemsTotal++;
					}
				}
			}
		}

		parentTemplateName = XmlUtils.getRootChildText(merged, "ParentTemplateName");
		labId = XmlUtils.getRootChildText(merged, "LID");
		originalTemplateId = XmlUtils.getRootChildText(merged, "OrigTempID");
		if (originalTemplateId == null || originalTemplateId.equals("")) {
			originalTemplateId = XmlUtils.getRootChildText(merged, "ID");
		}
		dirty = true;
		repaint();
		markModified();
		fireDetailsChanged(layers);
	}

	public String getParentTemplateName() {
		return parentTemplateName;
	}

	/**
	 * Gets a list of ImageData objects held by the current layers.
	 */
	public ArrayList getImages() {
		ArrayList items = new ArrayList();
		AlbumImage handle;
		ImageData item;
		Iterator it = layers.iterator();
		Iterator hit;
		while (it.hasNext()) {
			hit = ((ImageLayer) it.next()).getImageAreas().iterator();
			while (hit.hasNext()) {
				handle = (AlbumImage) hit.next();
				item = handle.getSourceImage();
				if (item != null) {
					items.add(item);
				}
			}
		}
		return items;
	}

	/**
	 * Gets a list of AlbumImage objects (not ImageData objects).
	 */
	public ArrayList getHandles() {
		ArrayList handles = new ArrayList();
		Iterator it = layers.iterator();
		while (it.hasNext()) {
			Object obj = it.next();
			// Frame and text layers are left out.
			if (obj instanceof FrameLayer || obj instanceof TextLayer)
				continue;
			for (Object obj1 : ((ImageLayer) obj).getImageAreas()) {
				handles.add(obj1);
			}
		}
		return handles;
	}

	public void resetHandles() {
		Iterator it = getHandles().iterator();
		while (it.hasNext())
			((AlbumImage) it.next()).releaseImage();
	}

	public ArrayList getLayers() {
		return layers;
	}

	public List getClientLayers() {
		return clientLayers;
	}

	public ArrayList getPrintableLayers() {
		ArrayList temp = new ArrayList();
		Iterator it = layers.iterator();
		Object obj;
		while (it.hasNext()) {
			obj = it.next();
			// A layer is printable when it is neither text nor frame and its first area may hold
			// an image.
			if (!(obj instanceof TextLayer) && !(obj instanceof FrameLayer)
					&& ((ImageLayer) obj).getFirstArea().isHoldsImage())
				temp.add(obj);
		}
		return temp;
	}

	public CompositeEditor getEditor() {
		return editor;
	}

	public boolean isLayerSelected(ImageLayer layer) {
		return selectedLayers.contains(layer);
	}

	public boolean getDirty() {
		return dirty;
	}

	public ArrayList getSelected() {
		return selectedLayers;
	}

	public double getTemplateWidth() {
		return templateWidth;
	}

	public double getTemplateHeight() {
		return templateHeight;
	}

	public void setTemplateWidth(double tw) {
		templateWidth = tw;
	}

	public File getDirectory() {
		return directory;
	}

	public ImageProject getSession() {
		return session;
	}

	public void setPrintSize(PrintSize printSize) {
		this.printSize = printSize;
	}

	public PrintSize getPrintSize() {
		return printSize;
	}

	public void setDirectory(File directory) {
		this.directory = directory;
	}

	public String getTemplateId() {
		return templateId;
	}

	public String getVersion() {
		return version;
	}

	public double getVersionNumber() {
		double d = 1.0;
		try {
			// A missing or unparsable version is read as 1.0.
			d = Double.parseDouble(version);
		} catch (Exception e) {}
		return d;
	}

	public void setTemplateId(String tempId) {
		this.templateId = tempId;
	}

	public File getTemplateFile() {
		return new File(directory, "template.xml");
	}

	public File getDescriptionFile() {
		return new File(directory, "description.txt");
	}

	public void setTemplateHeight(double th) {
		templateHeight = th;
	}

	public String toString() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getDescription() {
		return description;
	}

	public String getCompFileName() {
		// A null description gives "null.comp".
		return new StringBuffer(String.valueOf(description)).append(".comp").toString();
	}

	public String getImageDataId() {
		return imageDataId;
	}

	public void setImageDataId(String id) {
		imageDataId = id;
	}

	public void setDirty(boolean dirty) {
		this.dirty = dirty;
	}

	public void markModified() {
		editor.autoSave();
	}

	public int getFixedSize() {
		return fixedSize;
	}

	public boolean hasLabId() {
		// Null and empty both mean no lab ID.
		if ("".equals(labId) || labId == null) return false;
		return true;
	}

	public void setLabId(String id) {
		this.labId = id;
	}

	public String getLabId() {
		return this.labId;
	}

	/**
	 * Select a layer in the collection of selected layers
	 * @param layer		the layer to select
	 */
	public void selectLayer(ImageLayer layer) {
		if (!selectedLayers.contains(layer)) {
			// The first layer to be selected fills the frame's fields. Selecting a layer drops any
			// guide selection.
			if (selectedLayers.size() == 0) {
				editor.refreshFieldsFromLayer(layer);
			}
			selectedLayers.add(layer);
			fireLayersChanged(selectedLayers);
			selectedGuide = null;
		}
	}

	/**
	 * Selects all layers
	 */
	public void selectAll() {
		// The selection becomes a copy, so later changes to layers do not change it.
		selectedLayers = new ArrayList(layers);
		fireLayersChanged(selectedLayers);
		selectedGuide = null;
	}

	/**
	 * Removes a layer from the collection of selected layers
	 * @param layer		the layer to deselect
	 */
	public void deselectLayer(ImageLayer layer) {
		selectedLayers.remove(layer);
		fireLayersChanged(selectedLayers);
	}

	/**
	 * Removes all selected layers.
	 */
	public void deleteSelected() {
		ImageLayer layer;
		Iterator it = selectedLayers.iterator();
		while (it.hasNext()) {
			layer = (ImageLayer) it.next();
			removeLayer(layer);
		}
		selectedLayers.clear();
		editor.clearFields();
	}

	/**
	 * Unselect all layers in the collection of selected layers
	 */
	public void clearSelection() {
		selectedLayers.clear();
		fireLayersChanged(selectedLayers);
	}


	public Dimension getPreferredSize() {
		return getDisplaySize();
	}

	/**
	 * Applies rotateBy to every selected layer and refreshes the editor fields.
	 * @param angle	the amount passed to rotateBy
	 */
	public void resizeSelectedLayers(int angle) {
		int i = 0;
		ImageLayer firstSelected = null;
		Iterator it = selectedLayers.iterator();
		while (it.hasNext()) {
			if (i == 0) {
				firstSelected = (ImageLayer) it.next();
				firstSelected.rotateBy(angle);
			} else
				((ImageLayer) it.next()).rotateBy(angle);
		}
		repaint();
		if (firstSelected != null)
			editor.refreshFieldsFromLayer(firstSelected);
	}

	public void rotateSelectedLayers(int amt) {
		int i = 0;
		ImageLayer firstSelected = null;
		Iterator it = selectedLayers.iterator();
		while (it.hasNext()) {
			if (i == 0) {
				firstSelected = (ImageLayer) it.next();
				firstSelected.setRotationDegrees(amt);
			} else
				((ImageLayer) it.next()).setRotationDegrees(amt);
		}
		repaint();
		if (firstSelected != null)
			editor.refreshFieldsFromLayer(firstSelected);
		markModified();
		this.dirty = true;
	}

	public void setAllowImage(boolean allowImage) {
		Object obj;
		ImageLayer image;
		Iterator it = layers.iterator();
		while (it.hasNext()) {
			obj = it.next();
			if (obj instanceof ImageLayer) {
				image = (ImageLayer) obj;
				DropShadowLayer shadow = image.getShadow();
				if (shadow != null )
					shadow.setDirty(allowImage);
			}
		}
	}

	public void setSelectedActive(boolean active) {
		Iterator it = selectedLayers.iterator();
		while (it.hasNext()) {
			((ImageLayer) it.next()).setLocked(active);
		}
		if (!active) {
			repaint();
			this.markModified();
		}
	}

	private Dimension getDisplaySize() {
		//get the available size from the canvas view
		Dimension d = editor.getCanvasView().computeFitSize();

		// A fixed size replaces the available area with a square of that many pixels.
		if (fixedSize != -1) {
			d.setSize(fixedSize, fixedSize);
		}

		// The page is fitted into the available area by aspect ratio. Template 10 by 8 (1.25) in
		// 1000 by 600 (1.667) is bound by height: 600 high and 750 wide. With fit to window, 3%
		// comes off first, giving 582 high and 728 wide.
		double tRatio = templateWidth / templateHeight;
		double sRatio = d.getWidth() / d.getHeight();
		double width = 0;
		double height = 0;

		double w = d.getWidth();
		double h = d.getHeight();
		if (editor.isFitToWindow()) {
			w -= w*0.03;
			h -= h*0.03;
		}
		d = null;
		if (tRatio > sRatio) {
			width = w;
			height = width / tRatio;
		} else {
			height = h;
			width = height * tRatio;
		}

		if (tRatio > sRatio) d = new Dimension((int) Math.round(width), (int) Math.round(height));
		else d = new Dimension((int) Math.round(width), (int) Math.round(height));

		return d;
	}

	public File getLowResFile() {
		return new File(directory, "lowRes.jpg");
	}

	public File getThumbFile() {
		return new File(directory, "thumb.jpg");
	}

	public File resolveFile(String path) {
		// Without a directory the path is used as given. Otherwise an existing path is used first,
		// then a file of the same name in the template folder. On macOS a relative path is read
		// with backslashes as separators, so "a\b.jpg" resolves to "b.jpg". The last candidate is
		// returned even when it does not exist.
		if (directory == null) return new File(path);
		if (path == null) return null;
		if (new File(path).exists()) return new File(path);

		File f = new File(directory, new File(path).getName());
		if (f.exists()) return f;
		if (SystemPreferences.isMacOs && !path.startsWith("/")){
			String temp = SwingReflectionHelper.replaceAllText( path, "\\", "/");
			f = new File(directory, new File( temp ).getName());
		}
		return f;
	}

	public boolean getSuspended() {
		return this.suspended;
	}

	public void setSuspended(boolean suspend) {
		this.suspended = suspend;
	}

	public boolean getRendering() {
		return this.rendering;
	}

	public boolean isPressed() {
		return pressed;
	}

	// The editor's layer lock for this composite, applied whenever the composite is shown.
	public boolean isLocked() {
		return locked;
	}

	public void setLockState(boolean locked) {
		this.locked = locked;
	}

	public double getPrintWidth() {
		return templateWidth;
	}

	public double getPrintHeight() {
		return templateHeight;
	}

	public BufferedImage renderPreview() throws Exception {
		BufferedImage bi = null;
		Graphics2D g2 = null;
		Iterator it2;
		ArrayList selectedLayers2;
		try {
			rendering = true;
			bi = null;
			g2 = null;
			it2 = layers.iterator();
			// Every area and shadow is waited on before drawing, so the preview does not catch a
			// scale still in progress.
			AlbumImage ai;
			ImageLayer il;
			while (it2.hasNext()) {
				il = (ImageLayer) it2.next();
				for (Object obj1 : il.getImageAreas()) {
					ai = (AlbumImage) obj1;
					if (ai != null)
						ai.waitForScaling();
				}
				if (il.getShadow() != null) {
					il.getShadow().refreshCropSet();
					il.getShadow().waitForScaling();
				}
			}

			Dimension d = this.getSize();
			bi = new BufferedImage(d.width, d.height, BufferedImage.TYPE_INT_RGB);
			g2 = bi.createGraphics();
			g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
					RenderingHints.VALUE_ANTIALIAS_ON);
			g2.setRenderingHint(RenderingHints.KEY_ALPHA_INTERPOLATION,
					RenderingHints.VALUE_ALPHA_INTERPOLATION_QUALITY );
			g2.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS,
					RenderingHints.VALUE_FRACTIONALMETRICS_ON);
			g2.setRenderingHint(RenderingHints.KEY_RENDERING,
					RenderingHints.VALUE_RENDER_QUALITY);
			g2.setColor(Color.white);
			g2.fillRect(0, 0, d.width, d.height);

			int len = layers.toArray().length;

			// The selection is emptied while drawing and put back after, so anything that calls
			// isSelected during paint sees no selection in the render.
			selectedLayers2 = getSelected();
			selectedLayers = new ArrayList();
			drawLayers(this.layers, g2, false);
			drawLayers(this.clientLayers, g2, false);
			selectedLayers = selectedLayers2;

		} catch (OutOfMemoryError err) {
			bi = null;
			editor.handleOutOfMemory();
		} finally {
			rendering = false;
			if (g2 != null)
				g2.dispose();
		}
		return bi;
	}

	public void nudgeSelectedLeft(boolean coarse) {
		ImageLayer il;
		Rectangle2D rect;
		Point p;
		Iterator it = selectedLayers.iterator();
		ImageLayer last = null;
		while (it.hasNext()) {
			il = (ImageLayer) it.next();
			rect = il.getScreenBounds();
			// Each nudge is a drag from the layer's centre, by 1 pixel or 5 when coarse.
			p = new Point((int) (rect.getX() + rect.getWidth() / 2), (int) (rect.getY() + rect.getHeight() / 2));
			il.beginDrag(p);
			il.moveLayer(new Point(p.x + (coarse ? -5 : -1), p.y), true, false);
			last = il;
			setCursor(new Cursor( Cursor.DEFAULT_CURSOR ));
		}
		if (last != null)
			editor.refreshFieldsFromLayer(last);
	}

	public void nudgeSelectedRight(boolean coarse) {
		ImageLayer il;
		Rectangle2D rect;
		Point p;
		Iterator it = selectedLayers.iterator();
		ImageLayer last = null;
		while (it.hasNext()) {
			il = (ImageLayer) it.next();
			rect = il.getScreenBounds();
			p = new Point((int) (rect.getX() + rect.getWidth() / 2), (int) (rect.getY() + rect.getHeight() / 2));
			il.beginDrag(p);
			il.moveLayer(new Point(p.x + (coarse ? 5 : 1), p.y), true, false);
			last = il;
			setCursor(new Cursor( Cursor.DEFAULT_CURSOR ));
		}
		if (last != null)
			editor.refreshFieldsFromLayer(last);
	}

	public void nudgeSelectedUp(boolean coarse) {
		ImageLayer il;
		Rectangle2D rect;
		Point p;
		Iterator it = selectedLayers.iterator();
		ImageLayer last = null;
		while (it.hasNext()) {
			il = (ImageLayer) it.next();
			rect = il.getScreenBounds();
			p = new Point((int) (rect.getX() + rect.getWidth() / 2), (int) (rect.getY() + rect.getHeight() / 2));
			il.beginDrag(p);
			il.moveLayer(new Point(p.x, p.y + (coarse ? -5 : -1)), true, false);
			last = il;
			setCursor(new Cursor( Cursor.DEFAULT_CURSOR ));
		}
		if (last != null)
			editor.refreshFieldsFromLayer(last);
	}

	public void nudgeSelectedDown(boolean coarse) {
		ImageLayer il;
		Rectangle2D rect;
		Point p;
		Iterator it = selectedLayers.iterator();
		ImageLayer last = null;
		while (it.hasNext()) {
			il = (ImageLayer) it.next();
			rect = il.getScreenBounds();
			p = new Point((int) (rect.getX() + rect.getWidth() / 2), (int) (rect.getY() + rect.getHeight() / 2));
			il.beginDrag(p);
			il.moveLayer(new Point(p.x, p.y + (coarse ? 5 : 1)), true, false);
			last = il;
			setCursor(new Cursor( Cursor.DEFAULT_CURSOR ));
		}
		if (last != null)
			editor.refreshFieldsFromLayer(last);
	}

	public void rotate90() {
		ImageLayer layer;
		Iterator it = layers.iterator();
		AlbumImage area;
		while (it.hasNext()) {
			layer = (ImageLayer) it.next();
			layer.rotate90();
			area = layer.getFirstArea();
			if (area != null)
				area.refreshCropSet();
		}
		repaint();
		markModified();
		this.dirty = true;
	}

	public void rotate180() {
		ImageLayer layer;
		Iterator it = layers.iterator();
		AlbumImage area;
		while (it.hasNext()) {
			layer = (ImageLayer) it.next();
			// 180 and 270 degrees are built from repeated 90-degree turns.
			layer.rotate90();
			layer.rotate90();
			area = layer.getFirstArea();
			if (area != null)
				area.refreshCropSet();
		}
		repaint();
		markModified();
		this.dirty = true;
	}

	public void rotate270() {
		ImageLayer layer;
		Iterator it = layers.iterator();
		AlbumImage area;
		while (it.hasNext()) {
			layer = (ImageLayer) it.next();
			layer.rotate90();
			layer.rotate90();
			layer.rotate90();
			area = layer.getFirstArea();
			if (area != null)
				area.refreshCropSet();
		}
		repaint();
		markModified();
		this.dirty = true;
	}

	public void flipHorizontally() {
		ImageLayer layer;
		Iterator it = layers.iterator();
		AlbumImage area;
		while (it.hasNext()) {
			layer = (ImageLayer) it.next();
			layer.flipHorizontal();
			area = layer.getFirstArea();
			if (area != null)
				area.refreshCropSet();
		}
		repaint();
		markModified();
		this.dirty = true;
	}

	public void flipVertically() {
		ImageLayer layer;
		Iterator it = layers.iterator();
		AlbumImage area;
		while (it.hasNext()) {
			layer = (ImageLayer) it.next();
			layer.flipVertical();
			area = layer.getFirstArea();
			if (area != null)
				area.refreshCropSet();
		}
		repaint();
		markModified();
		this.dirty = true;
	}

	//always duplicates the FIRST selected layer
	public void duplicateSelected() {
		if (getSelected().isEmpty())
			return;
		ImageLayer il = (ImageLayer) getSelected().get(0);
		if (il != null) {
			addLayer(il.copy());
			repaint();
		}
	}

	public String getToolTipText(MouseEvent event ) {
		AlbumImage handle = findHandleUnder( event.getPoint() );
		if( handle == null ) {
			return null;
		}
		ImageData item = handle.getSourceImage();
		return item != null ? item.getName3() : null;
	}

	public void mousePressed( MouseEvent event ) {
		getEditor().requestEditorFocus();
		if (event.isPopupTrigger()) {
			this.showPopup(event.getPoint());
			return;
		} else pressed = true;

		//toggle whether the area under the cursor holds an image
		if (event.isAltDown() && event.isControlDown() && event.isShiftDown()) {
			AlbumImage area = findResizeHandle(event.getPoint());
			if (area != null) {
				area.setHoldsImage(!area.isHoldsImage());
				return;
			}
		}
		// Add-layer mode takes the press before guides and layers are hit-tested.
		if (getEditor().isAddLayerSelected()) {
			clearSelection();
			addLayerAt(event);
			return;
		}

		GuideLine guide = findGuideAt(event.getPoint());
		// A guide is taken only when custom guides are on and the guide is normal. A taken guide
		// clears the layer selection.
		if (guide != null && getEditor().isCustomGuides() && guide.isNormal()) {
			selectGuide(guide);
			if (!editor.isLocked()) {
				if (guide.getOrientation() == 0) {
					setCursor(new Cursor( Cursor.MOVE_CURSOR ));
					getEditor().getCanvasView().setCursor(new Cursor( Cursor.MOVE_CURSOR ));
				} else {
					setCursor(new Cursor( Cursor.MOVE_CURSOR ));
					getEditor().getCanvasView().setCursor(new Cursor( Cursor.MOVE_CURSOR ));
				}
			}
			repaint();
			return;
		}
		selectedGuide = null;

		ImageLayer layer = layerAt(event.getPoint());
		boolean preSelected = isLayerSelected(layer);
		//Without SHIFT or CTRL, clicking a layer that is not selected clears the selection.
		//SHIFT or CTRL on the center of a selected layer deselects it.
		if (!event.isShiftDown() && !event.isControlDown()) {
			if (!preSelected
					&& (getEditor().hasFocus() || layer != null)) {
				clearSelection();
			}
		}
		if (layer != null) {
			int tempHandle = layer.findHandleAt(event.getPoint());
			if (event.isShiftDown() && preSelected && tempHandle == 0) {
				deselectLayer(layer);
			}
			else if (event.isControlDown() && preSelected && tempHandle == 0) {
				deselectLayer(layer);
			}
			else
				selectLayer(layer);
		}
		// Every selected layer starts a drag from the same point so they move together.
		if (selectedLayers.size() != 0) {
			Iterator it = selectedLayers.iterator();
			while (it.hasNext()) {
				layer = (ImageLayer) it.next();
				layer.beginDrag(event.getPoint());
			}
		} else {
			editor.clearFields();
		}
		editor.repaint();
		repaint();
	}

	public void mouseReleased( MouseEvent event ) {
		if (event.isPopupTrigger()) {
			this.showPopup(event.getPoint());
			return;
		}
		pressed = false;
		// A guide let go while the pointer is outside the panel is deleted.
		if (selectedGuide != null && !isMouseInside()) {
			removeGuide(selectedGuide);
			selectedGuide = null;
			setCursor(new Cursor( Cursor.DEFAULT_CURSOR ));
			getEditor().getCanvasView().setCursor(new Cursor( Cursor.DEFAULT_CURSOR ));
			return;
		}

		setCursor(new Cursor( Cursor.DEFAULT_CURSOR ));
		getEditor().getCanvasView().setCursor(new Cursor( Cursor.DEFAULT_CURSOR ));

		ImageLayer layer;
		boolean moved = false;
		Iterator it = selectedLayers.iterator();
		while (it.hasNext()) {
			layer = (ImageLayer) it.next();
			if (!moved)
				moved = layer.isMoved();
			layer.endDrag();
		}
		repaint();

		if (getEditor().isAddLayerSelected()) {
			if (selectedLayers.size() == 1) {
				layer = (ImageLayer) selectedLayers.get(0);
				Rectangle2D r = layer.getScreenBounds();
				// In add-layer mode, a new layer still under 2 by 2 pixels was only clicked, not
				// dragged out. It is removed and not counted as a move.
				if (r.getWidth() < 2 && r.getHeight() < 2) {
					selectedLayers.remove(0);
					removeLayer(layer);
					moved = false;
				}
			}
			getEditor().setAddLayerMode(false);
		}
		// Autosave runs only when at least one selected layer reports it moved.
		if (moved) {
			markModified();
		}
	}

	public void mouseClicked( MouseEvent event ) {
		// A double-click opens the text editor for TextLayer2 areas. Otherwise the image is
		// reported when it has both a crop set and an image.
		if (event.getClickCount() > 1) {
			AlbumImage h = findHandleUnder( event.getPoint() );
			if( h != null ) {
				if(h instanceof TextLayer2){

					((TextLayer2)h).openEditor();

				} else {
					CropSet cs = h.getCropSet();
					ImageData item = h.getSourceImage();
	
					if( cs != null && item != null ) {
						editor.reportImage( item, cs, h );
					}
				}
			}
		} else {
			if (getEditor().isTextToggleSelected())
				addTextLayer(event.getPoint());
		}
	}

	public void mouseEntered(MouseEvent e) {
		editor.hideEffectsMenu();
		mouseInside = true;
	}

	public void mouseExited(MouseEvent e) {
		mouseInside = false;
	}

	public void mouseDragged(MouseEvent e) {
		// A guide follows the pointer only after a press that was not a popup, and only while the
		// frame is not locked.
		if (!pressed) return;
		if (editor.isLocked()) return;
		if (selectedGuide != null) {
			Point p = e.getPoint();
			if (selectedGuide.getOrientation() == 0)
				selectedGuide.setPosition((int) p.getY());
			else
				selectedGuide.setPosition((int) p.getX());
			invalidate();
			validate();
			repaint();
		}
	}

	public void mouseMoved(MouseEvent e) {
	}

	public boolean isMouseInside() {
		return mouseInside;
	}

	private void showPopup(Point p) {
		JPopupMenu menu = buildContextMenu(layerAt(p), findHandleAt(p, false));
		menu.show(this, p.x, p.y);
	}

	public JPopupMenu buildContextMenu(ImageLayer il, AlbumImage area) {
		contextLayer = il;
		contextHandle = area;
		JPopupMenu menu = new JPopupMenu();
		JMenu newMenu = new JMenu("Move Layer");
		JMenuItem mi = new JMenuItem("Up");
		mi.addActionListener(this);
		mi.setActionCommand("movelayerup");
		newMenu.add(mi);
		mi = new JMenuItem("Down");
		mi.addActionListener(this);
		mi.setActionCommand("movelayerdown");
		newMenu.add(mi);
		mi = new JMenuItem("To Front");
		mi.addActionListener(this);
		mi.setActionCommand("movelayerfront");
		newMenu.add(mi);
		mi = new JMenuItem("To Back");
		mi.addActionListener(this);
		mi.setActionCommand("movelayerback");
		newMenu.add(mi);
		menu.add(newMenu);

		//Align layers
		newMenu = new JMenu("Align Layers");
		mi = new JMenuItem("To Left");
		mi.addActionListener(this);
		mi.setActionCommand("alignlayerleft");
		newMenu.add(mi);
		mi = new JMenuItem("To Right");
		mi.addActionListener(this);
		mi.setActionCommand("alignlayerright");
		newMenu.add(mi);
		mi = new JMenuItem("To Top");
		mi.addActionListener(this);
		mi.setActionCommand("alignlayertop");
		newMenu.add(mi);
		mi = new JMenuItem("To Bottom");
		mi.addActionListener(this);
		mi.setActionCommand("alignlayerbottom");
		newMenu.add(mi);
		newMenu.setEnabled(getSelected().size() >= 2);
		menu.add(newMenu);

		mi = new JMenuItem("Remove Layer");
		mi.addActionListener(this);
		mi.setActionCommand("removelayer");
		menu.add(mi);
		mi = new JMenuItem("Duplicate Layer");
		mi.addActionListener(this);
		mi.setActionCommand("duplicatelayer");
		menu.add(mi);
		if (contextHandle != null) {
			if (contextHandle.hasSourceImage()) {
				mi = new JMenuItem("Remove Image");
				mi.addActionListener(this);
				mi.setActionCommand("removeimage");
				menu.add(mi);
			}
			if (!(contextHandle instanceof AlbumImage2)) {
				JCheckBoxMenuItem cmi = new JCheckBoxMenuItem("Allow Image");
				cmi.setSelected(contextHandle.isHoldsImage());
				cmi.setActionCommand("setholdsimage");
				cmi.addActionListener(this);
				menu.add(cmi);
			}
		}
		if (editor.getPreferences().isReady() && !ImageMain.instance.isOffline()) {
			mi = new JMenuItem("Make Client-Only");
			mi.addActionListener(this);
			mi.setActionCommand("makeclientonly");
			menu.add(mi);
		}
 		menu.addSeparator();

		//Shape
		newMenu = new JMenu("Shape");
		mi = new JMenuItem("Make Oval");
		mi.addActionListener(this);
		mi.setActionCommand("shapeellipse");
		newMenu.add(mi);
		mi = new JMenuItem("Make Rectangle");
		mi.addActionListener(this);
		mi.setActionCommand("shaperectangle");
		newMenu.add(mi);
		menu.add(newMenu);

		menu.addSeparator();

		newMenu = new JMenu("Layout");
		mi = new JMenuItem("Rotate 90");
		mi.addActionListener(this);
		mi.setActionCommand("rotatelayout90");
		newMenu.add(mi);
		mi = new JMenuItem("Rotate 180");
		mi.addActionListener(this);
		mi.setActionCommand("rotatelayout180");
		newMenu.add(mi);
		mi = new JMenuItem("Rotate 270");
		mi.addActionListener(this);
		mi.setActionCommand("rotatelayout270");
		newMenu.add(mi);
		mi = new JMenuItem("Flip Horizontally");
		mi.addActionListener(this);
		mi.setActionCommand("fliphorizontally");
		newMenu.add(mi);
		mi = new JMenuItem("Flip Vertically");
		mi.addActionListener(this);
		mi.setActionCommand("flipvertically");
		newMenu.add(mi);
		menu.add(newMenu);

		return menu;
	}

	public void actionPerformed(ActionEvent e) {
		String cmd = e.getActionCommand();
		if (cmd == null) return;
		if (cmd.equals("movelayerup")) {
			// The loops walk a snapshot because moveLayer reorders layers while they run. They
			// stop once every selected layer has been seen.
			ArrayList temp = (ArrayList) layers.clone();
			Collections.reverse(temp);
			int i = 0;
			ImageLayer layer;
			for (int j = 0; j < temp.size() && i < selectedLayers.size(); j++) {
				layer = (ImageLayer) temp.get(j);
				// temp is reversed, so j counts from the frontmost layer. A selected layer whose j
				// equals i is already packed against the front, so it stays. With 4 layers and 1
				// and 3 selected, layer 3 stays and layer 1 moves up to index 2.
				if (selectedLayers.contains(layer)) {
					if (j != i) this.moveLayer(layer, 1);
					i++;
				}
			}
		} else if (cmd.equals("movelayerdown")) {
			ArrayList temp = (ArrayList) layers.clone();
			int i = 0;
			ImageLayer layer;
			for (int j = 0; j < temp.size() && i < selectedLayers.size(); j++) {
				layer = (ImageLayer) temp.get(j);
				// Same packing rule as moving up, counted from the back. With 0 and 2 selected,
				// layer 0 stays and layer 2 moves down to index 1.
				if (selectedLayers.contains(layer)) {
					if (j != i) this.moveLayer(layer, -1);
					i++;
				}
			}
		} else if (cmd.equals("movelayerfront")) {
			ArrayList temp = (ArrayList) layers.clone();
			int i = 0;
			ImageLayer layer;
			for (int j = 0; j < temp.size() && i < selectedLayers.size(); j++) {
				layer = (ImageLayer) temp.get(j);
				if (selectedLayers.contains(layer)) {
					this.moveLayer(layer, layers.size() - j - 1 + i);
					i++;
				}
			}
		} else if (cmd.equals("movelayerback")) {
			ArrayList temp = (ArrayList) layers.clone();
			int i = 0;
			ImageLayer layer;
			for (int j = 0; j < temp.size() && i < selectedLayers.size(); j++) {
				layer = (ImageLayer) temp.get(j);
				if (selectedLayers.contains(layer)) {
					this.moveLayer(layer, -j + i);
					i++;
				}
			}
		} else if (cmd.equals("alignlayerleft")) {
			this.alignLayers(ALIGN_LEFT);
		} else if (cmd.equals("alignlayerright")) {
			this.alignLayers(ALIGN_RIGHT);
		} else if (cmd.equals("alignlayertop")) {
			this.alignLayers(ALIGN_TOP);
		} else if (cmd.equals("alignlayerbottom")) {
			this.alignLayers(ALIGN_BOTTOM);
		} else if (cmd.equals("removeimage")) {
			if (contextHandle != null) {
				contextHandle.releaseImage();
				editor.getFrame().getFrame().repaint();
				dirty = true;
				markModified();
			}
		} else if (cmd.equals("removelayer")) {
			if (contextLayer != null)
				this.removeLayer(contextLayer);
		} else if (cmd.equals("savetemplate")) {
			markModified();
		} else if (cmd.equals("duplicatelayer")) {
			duplicateSelected();
		} else if (cmd.equals("rotatelayout90")) {
			rotate90();
		} else if (cmd.equals("rotatelayout180")) {
			rotate180();
		} else if (cmd.equals("rotatelayout270")) {
			rotate270();
		} else if (cmd.equals("fliphorizontally")) {
			flipHorizontally();
		} else if (cmd.equals("flipvertically")) {
			flipVertically();
		} else if (cmd.equals("setholdsimage")) {
			if (contextHandle != null) {
				contextHandle.setHoldsImage(((JCheckBoxMenuItem) e.getSource()).isSelected());
				editor.getFrame().getFrame().repaint();
				dirty = true;
				markModified();
			}
		} else if (cmd.equals("shapeellipse")) {
			setShape("ellipse");
		} else if (cmd.equals("shaperectangle")) {
			setShape("rectangle");
		} else if (cmd.equals("makeclientonly")) {
			boolean ok = true;
			if (SystemPreferences.getShowClientOnlyWarningMessage()) {
				String s = "<html>Marking a layer as client-only means that it will just be displayed<br>in the photographer software and will NOT be rendered for printing<br>at the lab.<br><br>If you mark this layer as client-only, you will no longer be able<br>to interact with this layer in any way.  Before doing this, you <br>should make sure that nothing needs to be changed with the layer.<br><br>Do you wish to continue?";
				String[] options = new String[] { "Cancel", "Continue" };
				Object[] valAndCheck = SwingUtils.showOptionDialogWithCheckbox(this, s,
							"Make Layer Client-Only?",
							0,
							2,
							null, options, options[0],
							"Do not show this message again" );
				int result = (Integer) valAndCheck[0];
				boolean dontShowAgain = (Boolean) valAndCheck[1];

				// Option index 1 is "Continue".
				ok = result == 1;
				if (dontShowAgain) {
					SystemPreferences.setShowClientOnlyWarningMessage(false);
					SystemPreferences.saveSettings();
				}
			}
			if (ok) {
				ImageLayer layer;
				Iterator it = selectedLayers.iterator();
				while (it.hasNext()) {
					layer = (ImageLayer) it.next();

					// Selected layers move from the printable list to the client-only list.
					layers.remove(layer);
					fireLayerRemoved(layer);
					clientLayers.add(layer);
				}
			}
		}
	}

	public void setShape(String shape) {
		ArrayList selected = getSelected();
		Iterator it = selected.iterator();
		ImageLayer layer;
		while (it.hasNext()) {
			layer = (ImageLayer) it.next();
			layer.setShape(shape);
		}
		if (selected.size() > 0) {
			repaint();
			markModified();
		}
	}

	public int countPrintableHandles() {
		ArrayList handles = getHandles();
		AlbumImage h;
		int result = 0;
		if (handles != null) {
			Iterator it = handles.iterator();
			Object o;
			while (it.hasNext()) {
				o = it.next();
				if (o instanceof AlbumImage) {
					h = (AlbumImage) o;
					// Counts areas that may hold images on layers that are not client-only. Frame
					// and text layers are already left out by getHandles.
					if (h != null && h.isHoldsImage() && !h.getImageLayer().clientOnly)
						result++;
				}
			}
		}
		return result;
	}

	public void writeDescription() {
		writeDescription(getDescriptionFile());
	}

	public void writeDescription(File descriptionFile) {
		OutputStreamWriter fw = null;
		try {
			// Four CRLF-separated lines: description, width over height, printable area count, lab
			// ID. A 10 by 8 template writes 1.25 as its ratio.
			String newline = "\r\n";
			fw = new FileWriter(descriptionFile);
			fw.write(description == null ? "" : description);
			fw.write(newline);
			fw.write(String.valueOf(templateWidth / templateHeight));
			fw.write(newline);
			int handles = countPrintableHandles();
			fw.write(String.valueOf(handles));
			fw.write(newline);
			fw.write(labId == null ? "" : labId);
		} catch (IOException ex) {
			ex.printStackTrace();
		} finally {
			if (fw != null) {
				try {
					fw.flush();
					fw.close();
				} catch (IOException ioe) {
					ioe.printStackTrace();
				}
			}
		}
	}

	public Document toDocument(boolean keepId, boolean client)
			throws ParserConfigurationException, IOException {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		DocumentBuilder builder = factory.newDocumentBuilder();
		Document document = builder.newDocument();
		Element rootTemplate = document.createElement("DigitalTemplate");

		// Without keepId the document gets a fresh time-based ID.
		String tid = (keepId ? templateId : String.valueOf(System.currentTimeMillis()));
		if (tid == null) tid = "";
		rootTemplate.appendChild(XmlUtils.createTextElement(document, "ID", tid));
		rootTemplate.appendChild(XmlUtils.createTextElement(document, "Description", description == null ? "" : description));
		rootTemplate.appendChild(XmlUtils.createTextElement(document, "ImageDataID", this.getImageDataId()));
		rootTemplate.appendChild(XmlUtils.createTextElement(document, "TemplateWidth", String.valueOf(templateWidth)));
		rootTemplate.appendChild(XmlUtils.createTextElement(document, "TemplateHeight", String.valueOf(templateHeight)));
		rootTemplate.appendChild(XmlUtils.createTextElement(document, "ParentTemplateName", (parentTemplateName == null ? "" : parentTemplateName) ));
		// The current VERSION is always written, not the version the template was loaded with.
		rootTemplate.appendChild(XmlUtils.createTextElement(document, "Version", VERSION));
		rootTemplate.appendChild(XmlUtils.createTextElement(document, "LID", (labId != null ? labId : "")));
		// An empty original ID is filled with the ID written here, and the field keeps that value
		// afterward.
		if (originalTemplateId == null || originalTemplateId.equals("")) {
			originalTemplateId = tid;
		}
		rootTemplate.appendChild(XmlUtils.createTextElement(document, "OrigTempID", originalTemplateId));
		if (printSize != null)
			rootTemplate.appendChild(XmlUtils.createTextElement(document, DEFAULT_PRINT_SIZE_KEY, printSize.getId()));
		writeLayers(layers, document, rootTemplate, keepId, client);
		writeLayers(clientLayers, document, rootTemplate, keepId, client);
		writeGuides(document, rootTemplate);

		document.appendChild(rootTemplate);
		return document;
	}

	private void writeLayers(List lyrs, Document document, Element template, boolean keepId, boolean client)
			throws ParserConfigurationException, IOException {
		if (lyrs != null) {
			ImageLayer layer;
			Iterator it = lyrs.iterator();
			while (it.hasNext()) {
				layer = (ImageLayer) it.next();
				if (layer != null) {
					layer.writeXml(document, template, keepId, client);
				}
			}
		}
	}

	private void writeGuides(Document document, Element template) {
		if (guides != null) {
			GuideLine gl;
			Iterator gi = guides.iterator();
			while (gi.hasNext()) {
				gl = (GuideLine) gi.next();
				if (gl != null) {
					gl.appendXml(document, template);
				}
			}
		}
	}

	public void dispose() {
		removeMouseListener(this);
		ToolTipManager.sharedInstance().unregisterComponent(this);
		if (layers != null) {
			ImageLayer il;
			Iterator it = layers.iterator();
			while (it.hasNext()) {
				il = (ImageLayer) it.next();
				il.dispose();
			}
		}
		// Fields are nulled here, so this must be the last call on the editor.
		if (listeners != null) listeners.clear();
		listeners = null;
		description = null;
		templateId = null;
		session = null;
		dragHandle = null;
		layers = null;
		clientLayers = null;
		contextLayer = null;
		contextHandle = null;
		directory = null;
		selectedLayers = null;
		editor = null;
	}

	public int countFilledLayers() {
		ArrayList layers = getPrintableLayers();
		Iterator it = layers.iterator();
		int result = 0;
		Iterator it2;
		boolean found;
		while (it.hasNext()) {
			found = false;
			it2 = ((ImageLayer) it.next()).getImageAreas().iterator();
			// A layer counts once, however many of its areas are filled.
			while (it2.hasNext() && !found) {
				if (((AlbumImage) it2.next()).hasSourceImage()) {
					result++;
					found = true;
					break;
				}
			}
		}
		return result;
	}

	public BufferedImage renderImage() throws Exception {
		BufferedImage bi = null;
		Graphics2D g2 = null;
		Iterator it2;
		ArrayList selectedLayers2;
		try {
			rendering = true;
			bi = null;
			g2 = null;
			it2 = layers.iterator();
			// Crop sets are refreshed before the wait, unlike renderPreview, so the print render
			// uses current crops.
			AlbumImage ai;
			ImageLayer il;
			while (it2.hasNext()) {
				il = (ImageLayer) it2.next();
				for (Object obj1 : il.getImageAreas()) {
					ai = (AlbumImage) obj1;
					if (ai != null) {
						ai.refreshCropSet();
						ai.waitForScaling();
					}
				}
				if (il.getShadow() != null) {
					il.getShadow().refreshCropSet();
					il.getShadow().waitForScaling();
				}
			}

			bi = new BufferedImage(getSize().width, getSize().height, BufferedImage.TYPE_INT_RGB);
			g2 = bi.createGraphics();
			g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
					RenderingHints.VALUE_ANTIALIAS_ON);
			g2.setRenderingHint(RenderingHints.KEY_ALPHA_INTERPOLATION,
					RenderingHints.VALUE_ALPHA_INTERPOLATION_QUALITY );
			g2.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS,
					RenderingHints.VALUE_FRACTIONALMETRICS_ON);
			g2.setRenderingHint(RenderingHints.KEY_RENDERING,
					RenderingHints.VALUE_RENDER_QUALITY);
			g2.setColor(Color.white);
			g2.fillRect(0, 0, getSize().width, getSize().height);

			int len = layers.toArray().length;

			selectedLayers2 = getSelected();
			selectedLayers = new ArrayList();
			drawLayers(this.layers, g2, false);
			drawLayers(this.clientLayers, g2, false);
			selectedLayers = selectedLayers2;

		} catch (OutOfMemoryError err) {
			bi = null;
			editor.handleOutOfMemory();
		} catch (Exception e) {
			bi = null;
			throw e;
		} finally {
			rendering = false;
			if (g2 != null) {
				g2.dispose();
				g2 = null;
			}
		}
		return bi;
	}

	static void setDragHandle(TemplatePanel2 owner, AlbumImage albumImage) {
		owner.dragHandle = albumImage;
	}

}
