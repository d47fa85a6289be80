/*
 * Runs a full-screen, undecorated window that shows one image from the light table at its real
 * print size for a chosen product, so an operator can set quantities and options while the image
 * is projected. update() builds every component, loads the source image into a single ImageLayer,
 * and must run before any other method. The calibrated pixel and inch values from the settings
 * dialog drive computeFitRect and updateSelection, which size the editor. Each product is tied to
 * a crop set taken from the current order or created on demand. Quantity edits go into priceTable,
 * and saveState, called from dispose, removes crop sets that were never ordered.
 */
package com.torberel.client.projectionsales;

import com.torberel.client.FeatureFlags;
import com.torberel.client.ImageEditPanel;
import com.torberel.client.ImageMain;
import com.torberel.client.ImageOrder;
import com.torberel.client.ImageProject;
import com.torberel.client.OrderProcessor;
import com.torberel.client.PrintPackage;
import com.torberel.client.SwingReflectionHelper;
import com.torberel.client.album.flush.AlbumImage;
import com.torberel.client.album.flush.CompositeDesignerFrame;
import com.torberel.client.album.flush.ImageLayer;
import com.torberel.client.album.flush.TemplatePanel2;
import com.torberel.ui.ColorComboBox;
import com.torberel.utils.CropSet;
import com.torberel.utils.ImageData;
import com.torberel.utils.MonthNames;
import com.torberel.utils.PriceList;
import com.torberel.utils.PrintSize;
import com.torberel.utils.ResourceLoader;
import com.torberel.utils.SwingUtils;
import com.torberel.utils.SystemPreferences;
import info.clearthought.layout.TableLayout;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.GraphicsDevice;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ComponentEvent;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.ItemEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Iterator;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRootPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

public class ProjectionSalesWindow extends CompositeDesignerFrame implements DocumentListener, FocusListener, MouseListener {
	public static final Color BLACK_COLOR = Color.black;
	public static final Color WHITE_COLOR = Color.white;
	
	private static final int MODE_BLANK = 0;
	private static final int MODE_TOOLS = 1;
	private static final int MODE_OPTIONS = 2;
	
	public static final int ORIENTATION_LANDSCAPE = 0;
	public static final int ORIENTATION_PORTRAIT = 1;

	private static final int TOOLBAR_HEIGHT = 30;
	private static final int OPTIONS_HEIGHT = (SystemPreferences.isMacOs ? 220 : 205);
	private static final int DEFAULT_MODE = MODE_BLANK;
	
	private static final int MARGIN = 10;
	
	public static final String TITLE = "Projection Sales Tool";
	
	// state
	private int currentMode = MODE_TOOLS;
	/**
	 * Mode to return to when toggleOptions leaves blank mode; stays -1 until the first switchMode
	 * call, and setMode ignores -1 through its default branch.
	 */
	private int previousMode = -1;
	/**
	 * The single layer holding the projected image; its first area's crop set carries the mirror
	 * flag (resolution-checked) and the rotate flag (locked) that the methods below read and
	 * write.
	 */
	private ImageLayer projection;
	private ImageData currentSource;
	/**
	 * Set around programmatic writes to orderField so the document listener does not treat them as
	 * user edits.
	 */
	private boolean updatingOrder = false;
	/**
	 * Set while the product combo is changed from code, so itemStateChanged does not call
	 * selectProduct again and recurse.
	 */
	private boolean suppressItemEvents = false;
	/**
	 * ORIENTATION_LANDSCAPE or ORIENTATION_PORTRAIT; computeFitRect uses it to decide which
	 * calibrated axis maps to screen width.
	 */
	private int orientation;

	// UI state
	private PrintSize selectedProduct;
	private ProjectionOptionsPanel imagePanel;
	private ProjectionSettingsDialog settingsDialog;
	private JPanel toolsPanel;
	private JPanel optionsPanel;
	private ColorComboBox productCombo;
	private JLabel statusLabel;
	private JLabel sourceLabel;
	private JTextField orderField;
	/**
	 * The project's current order; quantities are read from and written to it per source image,
	 * crop set and product.
	 */
	private OrderProcessor priceTable;
	
	public ProjectionSalesWindow(ImageMain imageMain) {
		super(imageMain, ProjectionSalesPreferences.getDisplayScreen(0));
	}
	
	public boolean checkPrerequisites() {
		return FeatureFlags.isProduct13Registered();
	}
	
	protected boolean checkPrerequisitesFor(ImageMain imageMain) {
		return FeatureFlags.checkProjectionSalesTrial(imageMain);
	}
	
	public void update() {
		if (!SystemPreferences.isMacOs) {
			this.setIconImage(imageMain.getIconImage());
		}
		this.setBackground(BLACK_COLOR);
		
		this.initMenus();
		
		// Takes the first selected light-table image, so at least one image must be selected
		// before update runs.
		currentSource = imageMain.getLightTablePanel().getLightTable().getSelectedImages()[0];
		orientation = orientationOf(currentSource);
		// The editor must exist before priceTable is read below, because the order is reached
		// through editor.getImageMain().
		this.editor = new ProjectionSalesView(this, imageMain);
		this.layoutView = new ProjectionToolbar(this, imageMain);

		GraphicsDevice display = ProjectionSalesPreferences.getDisplayScreen(0);
		settingsDialog = new ProjectionSettingsDialog(display);
		
		// An invalid calibration is filled with defaults so the layout can be computed now; the
		// user is asked to adjust it once the window is visible.
		boolean validProjectionSettings = settingsDialog.isValid();

		if (!validProjectionSettings) {
			settingsDialog.fillDefaults();
		}
		
		priceTable = this.editor.getImageMain().getProject().getCurrentOrder();
		
		this.templatePanel = new TemplateOptionsPanel(this, imageMain.getProject());

		imagePanel = new ProjectionOptionsPanel(this);
		
		this.wakeWaiters();
		
		// The combo must be built and filled before buildToolbar adds it and before installView
		// reads its selected item.
		productCombo = new ColorComboBox();
		productCombo.addItemListener(this);
		productCombo.setDefaultBackground(BLACK_COLOR);
		productCombo.setDefaultForeground(WHITE_COLOR);
		refreshProductList();

		// buildToolbar creates orderField and sourceLabel, which showSource and applyOrderOptions
		// write to, so it has to run before showSource.
		toolsPanel = buildToolbar();
		
		// getPanel adds imagePanel and templatePanel, so both must already exist.
		optionsPanel = getPanel();
		
		currentMode = MODE_TOOLS;
		
		showPanel(toolsPanel, TOOLBAR_HEIGHT);
		
		this.setTitle(TITLE);
		
		// Sizes the frame to the full bounds of its screen, which makes it a full-screen window.
		java.awt.Rectangle bounds = this.getGraphicsConfiguration().getBounds();
		this.setLocation((int) bounds.getX(), (int) bounds.getY());
		this.setSize((int) bounds.getWidth(), (int) bounds.getHeight());
		
		// Frame only allows undecorated to be changed while it is not displayable, so this comes
		// before setVisible.
		this.setUndecorated(true);
		this.getRootPane().setWindowDecorationStyle(JRootPane.NONE);
		
		this.installView();
		
		showSource(currentSource);
		
		selectProduct((PrintSize) productCombo.getSelectedItem());
		this.setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
		this.setVisible(true);
		
		if (!validProjectionSettings) {
			SwingUtils.showCenteredMessage(this, (
				"<html>In order to get images to display at the proper " +
				"<p>size, you need to adjust the settings."),
				"Need To Adjust Settings", JOptionPane.WARNING_MESSAGE, 
				this.getGraphicsConfiguration().getBounds());
			// Same refresh as the "settings" action: a confirmed dialog can change the price list
			// and the calibration, so the product list and the layout are rebuilt.
			if (settingsDialog.showDialog(this)) {
				refreshProductList();
				updateSelection(this.selectedProduct, true);
			}
		}
	}
	
	/**
	 * Rebuilds the content pane around the given bottom panel; a panelSize of 0 means blank mode,
	 * where the panel is not added and the status label starts with the product name.
	 */
	protected void showPanel(JPanel panel, int panelSize) {
		double MAX_SIZE = TableLayout.FILL;
		double MARGIN = 10;
		double LITTLE_MARGIN = 2;

		// Columns: margin, 16 px close column, a fill track, the editor track, a fill track, 16
		// px, margin. The two fill tracks keep the editor centred. Rows: margin, 16 px close row,
		// fill, editor, a 20 px status row, fill, the panel row of panelSize, margin.
		double[][] size = new double[][] {
			{MARGIN, 16, MAX_SIZE, -LITTLE_MARGIN, MAX_SIZE, 16, MARGIN}, // Columns.
			{MARGIN, 16, MAX_SIZE, -LITTLE_MARGIN, 2*MARGIN, MAX_SIZE, panelSize, MARGIN}}; // Rows.

		// mainPanel's height is read later by updateSelection as the space taken by the bottom
		// controls.
		mainPanel = panel;
		
		JPanel root = new JPanel(new TableLayout(size));
		root.setBackground(BLACK_COLOR);
		
		// close "button"
		JButton close = new JButton(ResourceLoader.loadImageIcon(
			"button_proj_close.gif"));
		close.setBorder(BorderFactory.createEmptyBorder());
		close.setBackground(BLACK_COLOR);
		close.setFocusable(false);
		close.setActionCommand("close");
		close.addActionListener(this);
		// Puts the close button in the top-right 16-pixel cell.
		root.add(close, "5, 1, 5, 1");
		
		// image preview
		root.add(editor, "3, 3, 3, 3");
		
		// status label
		String startingText = (panelSize == 0 ? this.selectedProduct.toString() : "");
		statusLabel = new JLabel(startingText, JLabel.CENTER);
		statusLabel.setForeground(WHITE_COLOR);
		root.add(statusLabel, "1, 4, 5, 4");
		
		// buttons
		if (panelSize != 0) {
			root.add(panel, "1, 6, 5, 6");
		}
		
		this.setContentPane(root);
	}
	
	protected void switchMode(int mode) {
		setMode(mode, true);
	}
	
	/**
	 * Rebuilds the layout for the mode and then rescales. When switching is false
	 * (clearSelection), previousMode is left alone, so a later toggle still returns to the mode
	 * used before blank. Unknown modes return early and change nothing.
	 */
	protected void setMode(int mode, boolean switching) {
		switch (mode) {
			case MODE_BLANK:
				showPanel(new JPanel(), 0);
				break;
			case MODE_TOOLS:
				showPanel(toolsPanel, TOOLBAR_HEIGHT);
				break;
			case MODE_OPTIONS:
				showPanel(optionsPanel, OPTIONS_HEIGHT);
				break;
			default:
				return;
		}
		if (switching) {
			previousMode = currentMode;
		}
		currentMode = mode;
		
		updateSelection(this.selectedProduct, true);
	}
	
	protected JPanel buildToolbar() {
		// Layout
		double P = TableLayout.PREFERRED;
		double F = TableLayout.FILL;
		double SMALL_GAP = 20;
		double GAP = 10;

		// The source name column is 0.25, which TableLayout reads as a quarter of the toolbar
		// width; the F column before it takes what is left.
		double[][] size = new double[][] {
			{GAP, 100, SMALL_GAP, P, GAP, P, 30, 120, F, 0.25, GAP}, // Columns.
			{F}}; // Rows.
		
		JPanel toolbarPanel = new JPanel(new TableLayout(size));
		toolbarPanel.setBackground(BLACK_COLOR);
		
		// Product Combo
		toolbarPanel.add(productCombo, "1, 0");
		
		// Order Field
		JLabel orderLabel = new JLabel("Order:", JLabel.RIGHT);
		orderLabel.setForeground(WHITE_COLOR);
		orderField = new JTextField(5);
		orderField.setBackground(BLACK_COLOR);
		orderField.setForeground(WHITE_COLOR);
		orderField.setCaretColor(WHITE_COLOR);
		orderField.setHorizontalAlignment(JTextField.CENTER);
		orderField.getDocument().addDocumentListener(this);
		orderField.addFocusListener(this);
		toolbarPanel.add(orderLabel, "3, 0");
		toolbarPanel.add(orderField, "5, 0");
		
		// Options button
		JButton options = new JButton(ResourceLoader.loadImageIcon(
			"button_proj_more_options.gif"));
		options.setBorder(BorderFactory.createEmptyBorder());
		options.setBackground(BLACK_COLOR);
		options.setActionCommand("options");
		options.addActionListener(this);
		toolbarPanel.add(options, "7, 0");
		
		// Source Label
		sourceLabel = new JLabel(currentSource.getName3(), JLabel.RIGHT);
		sourceLabel.setForeground(WHITE_COLOR);
		toolbarPanel.add(sourceLabel, "9, 0");
		
		return toolbarPanel;
	}
	
	public JPanel getPanel() {
		// Layout
		double F = TableLayout.FILL;
		double[][] size = new double[][] {
			{F},
			{F}}; // Rows.
		JPanel optionsPanel = new JPanel(new TableLayout(size));
		optionsPanel.setBackground(BLACK_COLOR);
		
		JPanel pnlGrid = new JPanel(new BorderLayout());
		pnlGrid.add(imagePanel, "Center");
		
		JTabbedPane tabs = new JTabbedPane(JTabbedPane.LEFT) {
			public void paint(Graphics g) {
				g.setColor(Color.black);
				g.fillRect (0, 0, getSize().width, getSize().height);
				super.paint(g);
			}
		};
		// The overridden paint fills the tab area black before the normal painting, because the
		// look and feel would otherwise paint its own tab background.
		tabs.setBackground(null);
		
		if (!SystemPreferences.isMacOs) {
			tabs.addTab("", ResourceLoader.loadImageIcon("templates_v.gif"), templatePanel);
			tabs.addTab("", ResourceLoader.loadImageIcon("images_v.gif"), pnlGrid);
		} else {
			tabs.addTab("", ResourceLoader.loadImageIcon("templates.gif"), templatePanel);
			tabs.addTab("", ResourceLoader.loadImageIcon("images.gif"), pnlGrid);
		}
		
		tabs.setOpaque(false);
		tabs.setBackground(BLACK_COLOR);
		tabs.setBackgroundAt(0, BLACK_COLOR);
		tabs.setBackgroundAt(1, BLACK_COLOR);
		tabs.setForegroundAt(0, BLACK_COLOR);
		tabs.setForegroundAt(1, BLACK_COLOR);
		
		templatePanel.setOpaque(true);
		templatePanel.setBackground(BLACK_COLOR);
		pnlGrid.setOpaque(true);
		pnlGrid.setBackground(BLACK_COLOR);
		
		SwingReflectionHelper.setFocusable(tabs, false);
		
		optionsPanel.add(tabs, "0, 0");
		
		return optionsPanel;
	}
	
	public void installView() {
		// Makes a new composite view for the current source, sized in inches to the product
		// selected in the combo; rebuildDocument calls this again to start over.
		TemplatePanel2 template = new ProjectionImageView(editor.getImageMain().getProject(), (ProjectionSalesView) editor);
		template.setDescription(currentSource.getName3());
		template.setTemplateWidth(((PrintSize) productCombo.getSelectedItem()).getWidth());
		template.setTemplateHeight(((PrintSize) productCombo.getSelectedItem()).getHeight());
		editor.setComposite(template);
	}

	/**
	 * Builds only the menu and item objects the parent frame expects; none of them is added to a
	 * menu bar here.
	 */
	public void initMenus() {
		editMenu = new JMenu("Edit");
		undoItem = new JMenuItem("Undo", KeyEvent.VK_Z);
		redoItem = new JMenuItem("Redo", KeyEvent.VK_Y);

		rulerItem = new JCheckBoxMenuItem("Show Ruler");
		layerGuidesItem = new JCheckBoxMenuItem("Show Layer Guide Lines");
		customGuidesItem = new JCheckBoxMenuItem("Show Custom Guide Lines");
		snapToGridItem = new JCheckBoxMenuItem("Enable Snap-To-Grid");
		defaultGuidesItem = new JMenuItem("Add Default Guide Lines");

		viewMenu = new JMenu("View");
		gridMenu = new JMenu("Grid Options");

		zoomMenu = new JMenu("Zoom Menu");
	}
	
	public void setOptionsMode(boolean showing) {
		switchMode(showing ? MODE_OPTIONS : MODE_TOOLS);
	}
	
	/**
	 * Switches between blank mode and the last non-blank mode; does nothing while the settings
	 * dialog is open.
	 */
	public void toggleOptions() {
		if (!settingsDialog.isShowing()) {
			if (currentMode == MODE_BLANK) {
				switchMode(previousMode);
			} else {
				switchMode(MODE_BLANK);
			}
		}
	}
	
	/**
	 * Refills the combo from the selected price list, or from the project's sizes if there is
	 * none, and skips packages. Matching is by toString because the rebuilt list holds new
	 * objects; if nothing matches, the first item is chosen, and an empty list leaves
	 * selectedProduct null.
	 */
	public void refreshProductList() {
		suppressItemEvents = true;
		
		productCombo.removeAllItems();
		
		// Get the available products
		ImageProject project = this.editor.getImageMain().getProject();
		PriceList priceList = settingsDialog.getSelectedPriceList();
		ArrayList products = (priceList != null ?
			priceList.getVisibleSizes(false) :
			project.getAvailableSizes(true));
			
		PrintSize selectCandidate = null;
		Iterator it = products.iterator();
		while (it.hasNext()) {
			PrintSize product = (PrintSize) it.next();
			if (product instanceof PrintPackage) {
				continue;
			}
			if (selectedProduct != null &&
				(product.toString().equals(selectedProduct.toString()))) {
				selectCandidate = product; 
			}
			productCombo.addItem(product);
		}
		if (selectCandidate == null && productCombo.getItemCount() > 0) {
			selectedProduct = (PrintSize) productCombo.getItemAt(0);
		} else {
			selectedProduct = selectCandidate;
		}
		productCombo.setSelectedItem(selectedProduct);
		
		suppressItemEvents = false;
	}
	
	/**
	 * Loads an image into the projection layer. The mirror and rotate flags are read from the old
	 * layer before it is removed, then applied to the product's crop set through setOrderOptions.
	 * The layer is added back after the crop is set, and the display is rescaled.
	 */
	public void showSource(ImageData imageData) {
		boolean mirrored = false;
		boolean rotated = false;
		
		if (projection == null) {
			projection = new ImageLayer(editor.getComposite(), 0,
				new Rectangle2D.Double(0.0, 0.0, 1.0, 1.0),
				editor.getImageMain().getProject(), BLACK_COLOR);
		} else {
			if (projection.getFirstArea() != null &&
				projection.getFirstArea().getCropSet() != null) {
				CropSet crop = projection.getFirstArea().getCropSet();
				mirrored = crop.isResolutionChecked();
				rotated = crop.isLocked();
			}
			editor.getComposite().removeLayer(projection);
		}
		AlbumImage albumImage = projection.getFirstArea();
		if (albumImage == null) {
			projection.addArea(new Rectangle2D.Double(0.0, 0.0, 1.0, 1.0));
			albumImage = projection.getFirstArea();
		}
		
		currentSource = imageData;
		setOrderOptions(mirrored, rotated);
		
		// A local orientation taken from the crop set type; it hides the field of the same name.
		int orientation = albumImage.getCropSet().getType();
		double w = selectedProduct.getWidth();
		double h = selectedProduct.getHeight();

		double hRatio = 0.0;
		double vRatio = 0.0;
		// hRatio ends up as the shorter product side and vRatio as the longer one. For an 8x10
		// product the ratio is 8/10 = 0.8, or 10/8 = 1.25 when the crop set type is portrait.
		if (w > h) {
			hRatio = h;
			vRatio = w;
		} else if (h > w) {
			hRatio = w;
			vRatio = h;
		} else {
			hRatio = w;
			vRatio = h;
		}
		
		double ratio = hRatio / vRatio;
		if (orientation == ORIENTATION_PORTRAIT) {
			ratio = vRatio / hRatio;
		}

		CropSet cropSet = currentSource.getFirstCropSet();
		// A source without a crop set keeps the area's crop set from setOrderOptions unchanged.
		if (cropSet != null) {
			albumImage.setCropSet(
				currentSource.deriveCropSet(cropSet, ratio, true));
		}
		albumImage.setSourceImage(currentSource);
		editor.getComposite().addLayer(projection);
		
		((ProjectionSalesView) editor).updateTitle(imageData.getName3());
		sourceLabel.setText(imageData.getName3()); // update show name on toolbar
		if (selectedProduct != null) {
			updateSelection(selectedProduct, true);
		}
	}
	
	public void showSourceWithDocument(ImageData imageData, ImageLayer document) {
		setDocument(document);
		showSource(imageData);
	}
	
	public void selectProduct(PrintSize product) {
		updateSelection(product, false);
	}
	
	/**
	 * Rescales the editor to the product's calibrated size and, when the product changes, moves
	 * the order binding to it. Callers pass refreshing=true to redo the layout for the same
	 * product, such as after a resize, a mode change or a settings change.
	 */
	public synchronized void updateSelection(PrintSize product, boolean refreshing) {
		if (selectedProduct != product || refreshing) {
			setCursor(new Cursor(Cursor.WAIT_CURSOR));
			
			boolean mirrored = false;
			boolean rotated = false;
			
			// Save Project State
			AlbumImage ai = projection.getFirstArea();
			if (ai != null) {
				// Reads the current flags so they can be carried over to the new product's crop
				// set below.
				ai.ensureCropSetAdded();
				if (ai.getCropSet() != null) {
					mirrored = ai.getCropSet().isResolutionChecked();
					rotated = ai.getCropSet().isLocked();
				}
			}
			
			// Compute coordinates/size
			double statusY = mainPanel.getHeight();
			double availableWidth = getWidth() - 2*MARGIN - 32;
			double availableHeight = getHeight() - statusY - 2*MARGIN*2 - 16;
			Rectangle2D rect = computeFitRect(product, availableWidth, availableHeight);
			
			// fitInside shrinks rect to the available area if needed and returns a factor of 1 or
			// less; the status shows it as a percentage only when the image had to be shrunk.
			double scale = MonthNames.round(fitInside(
				rect, new Rectangle2D.Double(this.getX(), this.getY(), availableWidth, availableHeight))*100.0, 0.0);
			
			// Update status label
			String status = "";
			
			// show paper size if the controls are not shown
			if (statusY == 0) {
				status += product;
				if (scale < 100.0) {
					status += ", ";
				}
			}
			// show current image scale
			if (scale < 100.0) {
				status += "" + (int)scale + "%";		
			}
			statusLabel.setText(status);
			
			// Apply template size
			editor.setPreferredSize(new Dimension((int) rect.getWidth(), (int) rect.getHeight()));
			editor.setSize(new Dimension((int) rect.getWidth(), (int) rect.getHeight()));
			editor.setLocation((int) rect.getX(), (int) rect.getY());
			editor.getComposite().setTemplateWidth(rect.getWidth());
			editor.getComposite().setTemplateHeight(rect.getHeight());
			
			this.validate();
			this.repaint();
			editor.relayout();
			
			// saveCurrent reads this.selectedProduct, so it must run before the field is changed;
			// it drops the old product's unordered crop set before the new one is bound.
			if (product != selectedProduct) {
				// Save changes to the current product
				saveCurrent(this.selectedProduct);
				
				// Load the settings for the new product
				applyOrderOptions(product, mirrored, rotated);
				refreshPrintState();
				
				// Select the new product size
				this.selectedProduct = product;
			}
			
			// reset controls from menus
			((TemplateOptionsPanel) templatePanel).selectProjectionSize(product);
			imagePanel.selectProjectionSize(product);
			// Syncs the combo without firing selectProduct again.
			suppressItemEvents = true;
			productCombo.setSelectedItem(product);
			suppressItemEvents = false;
			
			setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
		}
	}
	
	public boolean isMirrored() {
		boolean mirrored = false;
		if (projection != null && projection.getFirstArea() != null) {
			if (projection.getFirstArea().getCropSet() != null) {
				mirrored = projection.getFirstArea().getCropSet().isResolutionChecked();
			}
		}
		return mirrored;
	}
	
	public boolean isRotated() {
		boolean rotated = false;
		if (projection != null && projection.getFirstArea() != null) {
			if (projection.getFirstArea().getCropSet() != null) {
				rotated = projection.getFirstArea().getCropSet().isLocked();
			}
		}
		return rotated;
	}
	
	/**
	 * Classifies the editor's aspect ratio: 1 when wider than tall, 2 when taller than wide, 3
	 * when square.
	 */
	protected int getScaleClass() {
		double scale = ((ProjectionSalesView) editor).getAspectRatio();
		if (scale > 1.0) {
			return 1;
		} else if (scale < 1.0) {
			return 2;
		} else {
			return 3;
		}
	}
	
	/**
	 * Same classification as getScaleClass, applied to an image's aspect ratio.
	 */
	protected int scaleClassOf(ImageData imgData) {
		double ratio = imgData.getAspectRatio();
		if (ratio > 1) {
			return 1;
		} else if (ratio < 1) {
			return 2;
		} else { // == 1
			return 3;
		}
	}
	
	protected int orientationOf(ImageData imgData) {
		double ratio = imgData.getAspectRatio();
		// Square images count as landscape.
		if (ratio >= 1) {
			return ORIENTATION_LANDSCAPE;
		} else { // < 1
			return ORIENTATION_PORTRAIT;
		}
	}
	
	public int getOrientation() {
		return orientation;
	}

	/**
	 * Ignores values that are unchanged or are neither of the two orientation constants; otherwise
	 * rescales.
	 */
	public void setOrientation(int orientation) {
		if (orientation != this.orientation &&
			(orientation == ORIENTATION_LANDSCAPE ||
			 orientation == ORIENTATION_PORTRAIT)) {
			this.orientation = orientation;
			updateSelection(selectedProduct, true); // re-scale layer
		}
	}
	
	/**
	 * Returns the editor's screen rectangle: pixels per inch from the calibration, times the
	 * product's inches, divided by the layer's normalized extent, then centred in w by h. For
	 * portrait, 1920 px over 40 in is 48 px/in; an 8 in wide product with a full-width layer gives
	 * 384 px, and with w = 1868 the x offset is 742. Landscape maps the product height through the
	 * vertical calibration to get the width and swaps w and h when centring.
	 */
	protected Rectangle2D computeFitRect(PrintSize product, double w, double h) {
		Rectangle2D layerRect = projection.getNormalizedBounds();
		double imageW = layerRect.getWidth();
		double imageH = layerRect.getHeight();
		// Empty or NaN bounds fall back to 1.0 so the division below cannot divide by zero or
		// spread NaN.
		if (imageW <= 0 || Double.isNaN(imageW)) {
			imageW = 1.0;
		}
		if (imageH <= 0 || Double.isNaN(imageH)) {
			imageH = 1.0;
		}
		double inverseImageWidth = 1.0 / imageW;
		double inverseImageHeight = 1.0 / imageH;
		
		
		double screenW = 0, screenH = 0, x = 0, y = 0;
		
		if (orientation == ORIENTATION_LANDSCAPE) {
			screenW = settingsDialog.getPixelHeight() *
			(product.getHeight() / settingsDialog.getHeightInches()) *
			inverseImageWidth;
			screenH = settingsDialog.getPixelWidth() *
			(product.getWidth() / settingsDialog.getWidthInches()) *
			inverseImageHeight;
	
			x = (h - screenH) / 2;
			y = (w - screenW) / 2;
		} else {
			screenW = settingsDialog.getPixelWidth() *
			(product.getWidth() / settingsDialog.getWidthInches()) *
			inverseImageWidth;
			screenH = settingsDialog.getPixelHeight() *
			(product.getHeight() / settingsDialog.getHeightInches()) *
			inverseImageHeight;
			
			x = (w - screenW) / 2;
			y = (h - screenH) / 2;
		}
		
		Rectangle2D rect = new Rectangle2D.Double(x, y, screenW, screenH);
		
		return rect;
	}
	
	/**
	 * If rect1 sticks out of rect2 on any side, it is scaled uniformly by the smaller of the width
	 * and height ratios, never above 1, and centred in rect2; rect1 is changed in place. A
	 * 2000x1000 rect in a 1000x1000 area at the origin gets scale 0.5 and becomes 1000x500 at (0,
	 * 250). A rect that is small enough but out of place keeps scale 1 and is only recentred.
	 */
	public double fitInside(Rectangle2D rect1, Rectangle2D rect2) {
		double scale = 1;
		if (
			rect1.getX() < rect2.getX() || rect1.getX() + rect1.getWidth() >
				rect2.getX() + rect2.getWidth()
			||
			rect1.getY() < rect2.getY() || rect1.getY() + rect1.getHeight() >
				rect2.getY() + rect2.getHeight()
		) {
			scale = Math.min(scale, Math.min(rect2.getWidth() / rect1.getWidth(),
								   			 rect2.getHeight() / rect1.getHeight()));
			double modWidth = rect1.getWidth() * scale;
			double modHeight = rect1.getHeight() * scale;
			double x = rect2.getX() + (rect2.getWidth() - modWidth) / 2;
			double y = rect2.getY() + (rect2.getHeight() - modHeight) / 2;
			rect1.setRect(x, y, modWidth, modHeight);
		}
		return scale;
	}
	
	/**
	 * Mirror and rotate exclude each other: turning mirror on clears the rotate flag before the
	 * image is rescaled.
	 */
	public void setMirrored(boolean mirrored, Object eventSource) {
		AlbumImage img = projection.getFirstArea();
		CropSet crop = img.getCropSet();
		if (mirrored && crop.isLocked()) {
			crop.setLocked(false);
		}
		crop.setResolutionChecked(mirrored);
		setCursor(new Cursor(Cursor.WAIT_CURSOR));
		
		img.markDirtyAndRescale();
		refreshOthers(crop, eventSource);
		
		setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
	}
	
	/**
	 * Turning rotate on clears the mirror flag, the reverse of setMirrored.
	 */
	public void setRotated(boolean rotated, Object eventSource) {
		AlbumImage img = projection.getFirstArea();
		CropSet crop = img.getCropSet();
		if (rotated && crop.isResolutionChecked()) {
			crop.setResolutionChecked(false);
		}
		crop.setLocked(rotated);
		setCursor(new Cursor(Cursor.WAIT_CURSOR));
				
		img.markDirtyAndRescale();
		refreshOthers(crop, eventSource);
		
		setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
	}
	
	/**
	 * Pushes the flags to both option panels except the one that raised the change, so a panel is
	 * not updated from its own event.
	 */
	private void refreshOthers(CropSet crop, Object eventSource) {
		if (eventSource != this.templatePanel) {
			((TemplateOptionsPanel) this.templatePanel).setToggles(crop.isResolutionChecked(), crop.isLocked());
		}
		if (eventSource != this.imagePanel) {
			this.imagePanel.setToggles(crop.isResolutionChecked(), crop.isLocked());
		}
	}
	
	/**
	 * Disposes the old layer only when a different one is installed, so passing the current layer
	 * is harmless.
	 */
	public synchronized void setDocument(ImageLayer document) {
		if (projection != document) {
			projection.dispose();
			projection = document;
		}
	}
	
	/**
	 * Removes the layer's crop set from the source and saves the source's crop sets when the image
	 * has no order line, or a quantity of 0 or less, for this product; ordered crops are kept.
	 */
	public void saveCurrent(PrintSize product) {
		if (projection != null) {
			AlbumImage img = projection.getFirstArea();
			ImageOrder order = this.priceTable.getImageSelection(currentSource);
			if (img != null && img.getCropSet() != null &&
				(order == null || order.getQty(img.getCropSet(), product) <= 0)) {
				// Cleanup
				currentSource.removeCropSet(img.getCropSet());
				currentSource.saveCropSets();
			}
		}
	}
	
	public void setOrderOptions(boolean mirrored, boolean rotated) {
		applyOrderOptions(selectedProduct, mirrored, rotated);
	}
	
	/**
	 * Binds the layer to the product's crop set. An existing order line's crop set is reused.
	 * Otherwise a new full crop for the product's aspect and the order number is created, listened
	 * to by the image area and added to the source. The quantity field shows the order count, or
	 * 0.
	 */
	private void applyOrderOptions(PrintSize product, boolean mirrored, boolean rotated) {
		AlbumImage img = projection.getFirstArea();
		ImageOrder.Qty qty = findQuantity(product);
		int qtyCount = 0;
		CropSet source = null;

		if (qty != null) {
			qtyCount = qty.count;
			source = qty.crop;
		}

		updatingOrder = true;
		orderField.setText(String.valueOf(qtyCount));
		updatingOrder = false;
		
		CropSet target = null;
		if (source != null) {
			target = source;
		} else {
			target = currentSource.createCropSetForRatioFull(product.getAspect(), 1, this.priceTable.getOrderNumber(), this.orientation == ORIENTATION_LANDSCAPE);
			target.addListener(img);
			currentSource.addCropSetNow(target);
		}

		target.setResolutionChecked(mirrored);
		target.setLocked(rotated);
		img.setCropSet(target);
	}
	
	/**
	 * Returns null when the current source has no entry in the order.
	 */
	private ImageOrder.Qty findQuantity(PrintSize product) {
		ImageOrder selectedImage = null;

		selectedImage = priceTable.getImageSelection(currentSource);
		
		if (selectedImage == null) {
			return null;
		}
		
		return selectedImage.findQty(product, 1);
	}
	
	/**
	 * The flags are read before dispose because they live on the layer's crop set. Clearing
	 * projection makes showSource create a fresh layer for the new composite.
	 */
	public synchronized void rebuildDocument() {
		// Save state
		boolean mirrored = isMirrored();
		boolean rotated = isRotated();
		
		if (projection != null) {
			projection.dispose();
			projection = null;
		}
		
		// Redraw Layers
		installView();
		showSource(currentSource);
		setOrderOptions(mirrored, rotated);
	}
	
	public void actionPerformed(ActionEvent e) {
		final String action = e.getActionCommand();
		
		if ("settings".equals(action)) {
			// show settings dialog
			if (settingsDialog.showDialog(this)) {
				refreshProductList();
				updateSelection(this.selectedProduct, true);
			}
		} else if ("options".equals(action)) {
			// show options mode
			setOptionsMode(true);
			updateSelection(this.selectedProduct, true);
		} else if ("close".equals(action)) {
			// Closing goes through dispose, which saves the state first.
			this.dispose();
		}
	}
	
	public void itemStateChanged(ItemEvent e) {
		// Only user changes to the combo select a product, and only once a composite exists; the
		// editor is revalidated and repainted for every item event.
		if (e.getSource() == productCombo && !(this.editor.getComposite() == null) &&
			!suppressItemEvents) {
			selectProduct((PrintSize) productCombo.getSelectedItem());
		}
		
		editor.invalidate();
		editor.validate();
		editor.repaint();
	}
	
	public void focusGained(FocusEvent a_event) {
		var component = a_event.getSource();
		if (component == orderField) {
			// Selecting everything lets a typed quantity replace the current one.
			orderField.selectAll();
		}
	}
	
	public void focusLost(FocusEvent a_event) {
	}

	public void mousePressed(MouseEvent a_event) {
		// Clicking elsewhere takes focus away from the order field.
		this.requestFocusInWindow();
	}
	public void mouseReleased(MouseEvent a_event) {}
	public void mouseClicked(MouseEvent a_event) {}
	public void mouseEntered(MouseEvent a_event) {}
	public void mouseExited(MouseEvent a_event) {}
	
	/**
	 * Moves the combo selection one step within its bounds; the resulting item event selects the
	 * product through itemStateChanged.
	 */
	public void selectNext() {
		int index = productCombo.getSelectedIndex();
		if (index < productCombo.getItemCount() - 1) {
			productCombo.setSelectedIndex(index+1);
		}
	}
	
	public void selectPrevious() {
		int index = productCombo.getSelectedIndex();
		if (index > 0) {
			productCombo.setSelectedIndex(index-1);
		}
	}
	
	/**
	 * Order matters: unordered crop sets are dropped before the print state is refreshed and the
	 * composite is saved. Always returns true.
	 */
	public synchronized boolean saveState() {
		// save cropset changes and the composite
		saveCurrent(this.selectedProduct);
		refreshPrintState();
		editor.saveInBackground(editor.getComposite());
		imageMain.getLightTablePanel().setProjectionOpen(false);
		
		return true;
	}
	
	public void dispose() {
		// Saving first keeps crop set and order changes from being lost when the window closes.
		this.saveState(); // flush cropset changes
		super.dispose();
	}
	
	public ImageMain getImageMain() {
		return imageMain;
	}

	public ProjectionSettingsDialog getSettingsDialog() {
		return settingsDialog;
	}
	
	public ImageData getSource() {
		return this.currentSource;
	}
	
	public PrintSize getSelectedProduct() {
		return selectedProduct;
	}
	
	public int getIndex() {
		return 1;
	}
	
	public void repaintAll() {
		
	}
	
	/**
	 * Replaces the whole content pane with layoutView bound to the given image, spanning columns 2
	 * to 4 and rows 1 to 5 of the content pane's layout.
	 */
	public void addLayerTo(ImageData a_imageData, CropSet a_cropSet, AlbumImage a_unused) {
		Container content = getContentPane();
		content.removeAll();
		
		layoutView.bindImage(a_imageData, a_cropSet, a_unused);
		content.add(layoutView, "2,1,4,5");
		
		content.invalidate();
		content.validate();
		content.repaint();
	}
	
	/**
	 * Restores the grid for the current mode without touching previousMode, then passes this as
	 * the event source so both option panels get the flags.
	 */
	public void clearSelection() {
		// switch button panel
		Container content = getContentPane();
		content.removeAll();
		setMode(currentMode, false);
		refreshOthers(projection.getFirstArea().getCropSet(), this);
		refreshPrintState();
	}
	
	//---listeners---
	
	public void componentResized(ComponentEvent e) {
		// A new window size changes the available area, so the fit and the scale percentage are
		// recomputed.
		updateSelection(this.selectedProduct, true);
		editor.relayout();
	}

	public void changedUpdate(DocumentEvent e) {
		onOrderEdited(e);
	}
	
	public void insertUpdate(DocumentEvent e) {
		onOrderEdited(e);
	}
	
	public void removeUpdate(DocumentEvent e) {
		onOrderEdited(e);
	}
	
	/**
	 * Parses the quantity field and stores it in the order for the current source, crop set and
	 * product. The work runs later because a Swing Document may not be changed from inside its own
	 * listener, and a blank field is rewritten to "0". The flag is checked again because
	 * programmatic writes can happen before the queued task runs.
	 */
	private void onOrderEdited(final DocumentEvent e) {
		if (updatingOrder)
			return;
		// handle the edit later on the event dispatch thread
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				if (e.getDocument() != orderField.getDocument())
					return;
				if (updatingOrder)
					return;
					
				try {
					String qtyText = orderField.getText();
					if (qtyText == null || qtyText.equals("")) {
						qtyText = "0";
						updatingOrder = true;
						orderField.setText(qtyText); // in case it was blank before
						updatingOrder = false;
					}
					
					int quantity = Integer.parseInt(qtyText);
					// Negative numbers go through the same path as text that is not a number.
					if (quantity < 0) {// prevent silly negative numbers
						throw new NumberFormatException();
					}
					
					AlbumImage img = projection.getFirstArea();
					if (img != null) {
						CropSet crop = img.getCropSet();
						priceTable.addQuantity(currentSource, crop, selectedProduct, quantity);
						refreshPrintState();
					}
					
				} catch(NumberFormatException nfe) {
					updatingOrder = true;
					JOptionPane.showMessageDialog(
						ProjectionSalesWindow.this,
						"Please only use whole numbers greater than or equal to zero.",
						"Invalid Entry", JOptionPane.WARNING_MESSAGE);
					// After the warning, the field is reset to the quantity stored in the order,
					// with the guard set so the reset is not stored again.
					AlbumImage img = projection.getFirstArea();
					CropSet crop = img.getCropSet();
					// restore the stored quantity
					orderField.setText(
						String.valueOf(
							priceTable.getQuantity(currentSource, crop,
								selectedProduct) ) );
					updatingOrder = false;
				}
			}
		});
	}
	
	//---
	
	private void refreshPrintState() {
		ImageMain main = editor.getImageMain();
		ImageEditPanel edit = main.getEditPanel();
		
		edit.getOrderGrid().hide();
		edit.getQtyPanel().refresh();
		edit.updateOrderDisplay();
		edit.updateServiceState();
		edit.checkPrintResolution();
	}
}
