package com.torberel.client.album.flush;

import com.torberel.client.ImageMain;
import com.torberel.client.album.flush.prefs.PreferencesPanel;
import com.torberel.client.ImageProject;
import com.torberel.client.ImageLocator;
import com.torberel.client.SwingReflectionHelper;
import com.torberel.client.labtemplates.CompositeEditorPanel;
import com.torberel.client.network.RemoteFileClient;
import com.torberel.ui.ColorPickerDialog;
import com.torberel.ui.FileChooser;
import com.torberel.ui.MessageDialog;
import com.torberel.ui.RepeatButton;
import com.torberel.utils.ResourceLoader;
import com.torberel.utils.ImageData;
import com.torberel.utils.SwingUtils;
import com.torberel.utils.SystemPreferences;
import com.torberel.utils.Lab;
import com.torberel.utils.CropSet;
import com.torberel.utils.KeyboardShortcutQueue;
import com.torberel.utils.PsdWriter;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Point;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.InputEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Set;

import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.ActionMap;
import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.JSlider;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.JWindow;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.border.EtchedBorder;
import javax.swing.border.LineBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.MouseInputListener;
import javax.swing.text.BadLocationException;

import info.clearthought.layout.TableLayout;

import org.apache.crimson.tree.XmlDocument;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class CompositeEditor extends JPanel implements ActionListener, ChangeListener, MouseInputListener, DocumentListener, ItemListener, FocusListener, ComponentListener {

	private ArrayList compositeListeners = new ArrayList();

	public interface CompositeUpdated {
		public void onCompositeUpdated(TemplatePanel2 composite);
	}

	/**
	 * Duplicates are ignored, and listeners are called in the order they were added.
	 */
	public void addCompositeListener(CompositeUpdated o) {
		if (!compositeListeners.contains(o)) {
			compositeListeners.add(o);
		}
	}

	public void removeCompositeListener(CompositeUpdated o) {
		compositeListeners.remove(o);
	}

	protected void notifyCompositeUpdated(TemplatePanel2 composite) {
		for (Iterator iterator = compositeListeners.iterator(); iterator.hasNext(); ) {
			CompositeUpdated listener = (CompositeUpdated) iterator.next();
			listener.onCompositeUpdated(composite);
		}
	}

	public static final String TEMPLATES_FOLDER           = "Templates"          ;
	public static final String COMPOSITE_DESIGNER_TITLE   = "Composite Designer" ;
	public static final String DESCRIPTION_FILE           = "description.txt"    ;
	public static final String COMP_EXTENSION             = ".comp"              ;
	public static final String PSD_EXTENSION              = ".PSD"               ;
	public static final String TEMPLATE_XML_FILE          = "template.xml"       ;
	public static final String DIGITAL_TEMPLATE_TAG       = "DigitalTemplate"    ;
	public static final String GROUPS_FOLDER              = "Groups"             ;
	public static final String LOW_RES_IMAGE              = "lowRes.jpg"         ;
	public static final String THUMB_IMAGE                = "thumb.jpg"          ;
	public static final String IMAGES_FOLDER              = "Images"             ;

	public static final float MIN_ZOOM = 0.25f;
	public static final float MAX_ZOOM = 4.00f;

	private static final int FRAME_INTERVAL_MS = 250;

	public static CompositeFinalizer getSharedState() {
		return finalizer;
	}

	private static CompositeFinalizer finalizer = new CompositeFinalizer();

	protected static PreferencesPanel preferences = PreferencesPanel.getPreferences();
	protected LayerPanel layerList = null;

	// fields related to layer properties
	private JTextField  widthField      = null;
	private JTextField  heightField     = null;
	private JTextField  xField          = null;
	private JTextField  yField          = null;
	private JButton     layerColorButton  = null;
	private JButton     borderColorButton = null;
	private JComboBox borderSizeCombo = null;
	private boolean updatingFields    = false;
	private JSlider opacitySlider     = null;

	// other fields
	protected TemplatePanel2 composite  = null;
	protected boolean layersLocked        = false;

	private javax.swing.JTextField opacityField     = null;
	private javax.swing.JDialog opacityPopup      = null;
	protected LayerHost frame = null;
	protected ImageMain imageMain = null;
	protected RulerPanel canvasView = null;

	// top button panel and related buttons
	private JToggleButton textToggle = null;
	private JToggleButton addLayerToggle = null;
	protected JToggleButton lockToggle = null;
	protected JToggleButton gridToggle = null;
	private boolean itemListening = true;
	protected boolean nudgeMode = false;
	private boolean settingFields = false;
	protected ArrayList groups = new ArrayList();
	protected TemplateCatalog groupFolders = null;
	private JWindow previewWindow = null;
	protected JPanel navigationPanel = null;
	protected JPanel controlsPanel = null;
	protected TableLayout layout = null;
	private boolean useInches = true;

	private JTextField rotationField = new JTextField();
	private ArrayList undoStack = new ArrayList();
	private ArrayList redoStack = new ArrayList();
	private ArrayList layerSnapshot = new ArrayList();

	private boolean updatingRotation = false;
	private MessageDialog thumbnailDialog = null;
	private MessageDialog savingDialog = null;
	private boolean savingThumbnail = false;
	private boolean savingPsd = false;
	private float zoom = 1.0f;
	private float previousZoom = zoom;
	protected JPanel editorPanel = null;
	protected int scrollX = 0;
	protected int scrollY = 0;
	private int lastHorizontalMax = 0;
	private int lastVerticalMax = 0;
	private boolean saveInProgress = false;
	private boolean thumbnailInProgress = false;
	protected javax.swing.JButton previousButton = null;
	protected javax.swing.JButton nextButton = null;
	private boolean zoomShortcutsInstalled = false;
	private boolean pointerInside = false;
	private JDialog effectsPopup = null;
	protected boolean layerGuides = false;
	protected boolean customGuides = false;
	protected boolean snapToGrid = false;
	private boolean memoryFailed = false;
	protected ShadowSettingsDialog shadowWindow = null;
	protected MaskSettingsDialog maskWindow = null;
	private static ColorPickerDialog colorChooser = null;
	private boolean embedded = false;

	public static int openMode = 0;
	private boolean borderColorMode = false;
	public DecimalFormat decimalFormat = new DecimalFormat("0.00");
	private boolean recordHistory = true;
	private boolean historyAllowed = true;

	/**
	 * Starts with snap to grid on and guides off, and marks the frame modified. Templates are
	 * loaded only when a project is open.
	 */
	public CompositeEditor(LayerHost frame, ImageMain imageMain) {
		super();

		this.frame = frame;
		this.imageMain = imageMain;
		customGuides = false;
		layerGuides = false;
		snapToGrid = true;
		frame.setModified(true);

		installKeyBindings();
		addMouseListener(this);
		addComponentListener(this);
		initLayout();
		this.validate();
		this.repaint();
		if (imageMain.getProject() != null) {
			loadTemplatesInBackground();
		}
	}

	/**
	 * Loads the groups at minimum priority, then waits on the frame's monitor until its tool state
	 * exists before initialising it. The wait ends only when frame is notified. Interrupts are
	 * ignored and the condition is checked again.
	 */
	public void loadTemplatesInBackground() {
		Thread worker = new Thread(new Runnable() {
			public void run() {
				try {
					loadGroups();
					synchronized (frame) {
						while (frame.getTemplateBrowser() == null) {
							try {
								frame.wait();
							} catch (InterruptedException ex) {
							}
						}
					}
					frame.getTemplateBrowser().refreshGroups();
				} catch (OutOfMemoryError ex) {
					handleOutOfMemory();
				}
			}
		});
		worker.setPriority(Thread.MIN_PRIORITY);
		worker.start();
	}

	/**
	 * Used through newEmbedded. There is no layout, no key bindings and no frame, only a canvas of
	 * the given size with rulers hidden. The embedded flag skips history, panel wiring and
	 * progress dialogs in other methods.
	 */
	private CompositeEditor(ImageMain imageMain, Dimension dim) {
		super();

		this.imageMain = imageMain;
		canvasView = new RulerPanel(this);
		canvasView.setViewSize(dim);
		canvasView.setRulersVisible(false);
		embedded = true;
		customGuides = false;
		layerGuides = false;
		snapToGrid = true;
	}

	public static CompositeEditor newEmbedded(ImageMain imageMain, Dimension dim) {
		return new CompositeEditor(imageMain, dim);
	}

	/**
	 * A blank name leaves just the designer title, while "Beach" gives "Composite Designer:
	 * Beach.comp".
	 */
	protected void updateTitle(String templateName) {
		String title = COMPOSITE_DESIGNER_TITLE;

		if (templateName != null && !templateName.equals("")) {
			title = new StringBuffer(String.valueOf(title)).append(": ")
			  .append(templateName)
			  .append(COMP_EXTENSION)
			  .toString();
		}

		frame.getFrame().setTitle(title);
	}

	/**
	 * TableLayout sizes: -1 fills the remaining space, -2 uses the preferred size, values below 1
	 * are fractions, and other values are pixels.
	 */
	protected void initLayout() {
		double[][] sizes =
		  {
		    { 0, 100, 7, TableLayout.FILL, 0 },
		    { 0, 22, 5, 45, 10, 115, TableLayout.FILL, 0 }
		  };

		layout = new TableLayout(sizes);
		this.setLayout(layout);

		controlsPanel = createControlsPanel();

		// The top bar in cell 3,1 is either the full controls or the short navigation panel,
		// depending on the saved preference.
		add(createToolsPanel(), "1,1,1,3");

		if (SystemPreferences.getShowTemplateDesignerTools()) {
			add(controlsPanel, "3,1");
		} else {
			add(navigationPanel, "3,1");
			layout.setColumn(1, 0.0);
			setLockState(true);
		}

		canvasView = new RulerPanel(this);
		canvasView.setRulersVisible(false);

		JScrollPane pane = canvasView.getScrollPane();
		final JScrollBar horizontalScrollBar = pane.getHorizontalScrollBar();
		final JScrollBar verticalScrollBar = pane.getVerticalScrollBar();

		horizontalScrollBar.addAdjustmentListener(new AdjustmentListener() {
			public void adjustmentValueChanged(AdjustmentEvent e) {
				// scrollX and scrollY keep the last scroll position so that relayout can recentre
				// from it.
				scrollX = horizontalScrollBar.getValue();
			}
		});
		verticalScrollBar.addAdjustmentListener(new AdjustmentListener() {
			public void adjustmentValueChanged(AdjustmentEvent e) {
				scrollY = verticalScrollBar.getValue();
			}
		});

		editorPanel = new JPanel(new GridBagLayout());
		editorPanel.setBackground(new Color(240, 240, 240));
		editorPanel.add(pane);
		add(createLayersPanel(), "1,5,1,6");

		add(editorPanel, "3,3,3,6");

		// Everything starts disabled. setComposite enables it through setPreviewState once a
		// composite is shown.
		SwingUtils.setEnabledRecursive(this, false);
	}

	protected JPanel createControlsPanel() {
		// prepare navigation panel
		double[][] sizes =
		  {
		    { 10, 0, 25, 15, 25, 30, TableLayout.PREFERRED, TableLayout.FILL },
		    { TableLayout.FILL }
		  };
		navigationPanel = new JPanel(new TableLayout(sizes));

		// add navigation panel
		ImageIcon prevIcon = ResourceLoader.loadImageIcon(SystemPreferences.isMacOs ? "button_arrow_left_with_border.gif" : "Back16.gif");
		ImageIcon nextIcon = ResourceLoader.loadImageIcon(SystemPreferences.isMacOs ? "button_arrow_right_with_border.gif" : "Forward16.gif");
		previousButton = new javax.swing.JButton(prevIcon);
		previousButton.addActionListener(this);
		previousButton.setActionCommand("previouslayout");
		if (SystemPreferences.isMacOs) {
			previousButton.setBorder(BorderFactory.createEmptyBorder());
		}
		nextButton = new javax.swing.JButton(nextIcon);
		nextButton.addActionListener(this);
		nextButton.setActionCommand("nextlayout");
		if (SystemPreferences.isMacOs) {
			nextButton.setBorder(BorderFactory.createEmptyBorder());
		}
		navigationPanel.add(previousButton, "2,0");
		navigationPanel.add(nextButton, "4,0");

		JButton showToolsButton = new javax.swing.JButton(" Show Tools ");
		showToolsButton.addActionListener(this);
		showToolsButton.setActionCommand("showtools");
		navigationPanel.add(showToolsButton, "6,0");

		// prepare tools panel
		double[][] toolSizes =
		  {
		    { 10, 0, 25, 15, 25, TableLayout.FILL, 30, TableLayout.FILL, TableLayout.PREFERRED, 3, 30,
		        TableLayout.FILL, TableLayout.PREFERRED, 2, 40, TableLayout.FILL, TableLayout.PREFERRED,
		        TableLayout.FILL, TableLayout.PREFERRED, 3, 30, TableLayout.FILL, 75, 2,
		        TableLayout.PREFERRED, TableLayout.FILL },
		    { TableLayout.FILL }
		  };
		JPanel controlsPanel = new JPanel(new TableLayout(toolSizes));

		controlsPanel.add(previousButton, "2,0");
		controlsPanel.add(nextButton, "4,0");

		textToggle = new javax.swing.JToggleButton(ResourceLoader.loadImageIcon(SystemPreferences.isMacOs ? "text_with_border.gif" : "text_icon.gif"));

		if (SystemPreferences.isMacOs) {
			textToggle.setSelectedIcon(ResourceLoader.loadImageIcon("text_pressed_with_border.gif"));
			textToggle.setBorder(BorderFactory.createEmptyBorder());
			textToggle.setOpaque(false);
			textToggle.setFocusPainted(false);
			textToggle.setBorderPainted(false);
		}
		textToggle.addActionListener(this);
		textToggle.setActionCommand("text");
		textToggle.setPreferredSize(new Dimension(20, 20));
		textToggle.setSize(20, 20);

		controlsPanel.add(textToggle, "6,0");
		controlsPanel.add(new JLabel("Tint:"), "8,0,r,c");
		layerColorButton = new JButton();
		layerColorButton.setActionCommand("selecttint");
		layerColorButton.addActionListener(this);
		layerColorButton.setContentAreaFilled(false);
		layerColorButton.setOpaque(true);
		layerColorButton.setBorder(new LineBorder(Color.black));
		layerColorButton.setBackground(Color.darkGray);
		layerColorButton.setPreferredSize(new Dimension(20, 20));
		layerColorButton.setSize(20, 20);
		controlsPanel.add(layerColorButton, "10,0");

		controlsPanel.add(new JLabel("<html>Opacity:", JLabel.RIGHT), "12,0");
		opacityField = new JTextField("100");
		opacityField.addActionListener(this);
		opacityField.setActionCommand("showopacity");
		opacityField.addMouseListener(this);
		controlsPanel.add(opacityField, "14,0");

		opacitySlider = new JSlider(JSlider.HORIZONTAL, 0, 100, 100);
		opacitySlider.setPaintTicks(true);
		opacitySlider.setMajorTickSpacing(10);
		opacitySlider.setMinorTickSpacing(1);
		opacitySlider.addChangeListener(this);
		double[][] effectsSizes =
		  {
		    { TableLayout.PREFERRED },
		    { TableLayout.FILL },
		  };
		JPanel panel = new JPanel(new TableLayout(effectsSizes));
		JButton effectsButton = new JButton(ResourceLoader.loadImageIcon("button_effects.gif"));
		effectsButton.addActionListener(this);
		effectsButton.setActionCommand("showeffects");
		if (SystemPreferences.isMacOs) {
			effectsButton.setBorder(new EtchedBorder());
			effectsButton.setBorderPainted(false);
			effectsButton.setPressedIcon(ResourceLoader.loadImageIcon("button_pressed_effects.gif"));
		} else {
			effectsButton.setBorder(null);
		}
		effectsButton.setOpaque(false);
		panel.add(effectsButton, "0,0");
		controlsPanel.add(panel, "16,0");

		controlsPanel.add(new JLabel("Border Color:"), "18,0,r,c");
		borderColorButton = new JButton();
		borderColorButton.setContentAreaFilled(false);
		borderColorButton.setOpaque(true);
		borderColorButton.setActionCommand("selectbordertint");
		borderColorButton.addActionListener(this);
		borderColorButton.setBorder(new LineBorder(Color.black));
		borderColorButton.setBackground(Color.darkGray);
		borderColorButton.setPreferredSize(new Dimension(20, 20));
		borderColorButton.setSize(20, 20);

		controlsPanel.add(borderColorButton, "20,0");

		controlsPanel.add(new JLabel("<html>Border Size:", JLabel.RIGHT), "22,0");
		// Border sizes 0 to 15 are stored as strings, and itemStateChanged parses the chosen one.
		String[] borderSizes = { "0", "1", "2", "3", "4", "5", "6", "7", "8", "9", "10", "11", "12", "13", "14", "15" };
		borderSizeCombo = new JComboBox(borderSizes);
		borderSizeCombo.addItemListener(this);
		borderSizeCombo.setName("combobordersize");
		controlsPanel.add(borderSizeCombo, "24,0");
		return controlsPanel;
	}

	protected JPanel createToolsPanel() {
		double[][] toolSizes =
		  {
		    { 3, .33, 3, .33, 3, .33, 3 },
		    { 5, 20, 5, TableLayout.FILL, 6 },
		  };

		JPanel panel = new JPanel(new TableLayout(toolSizes));
		panel.setBorder(new EtchedBorder());
		panel.add(new JLabel("<html><b>Tools", JLabel.CENTER), "1,1,5,1");

		lockToggle = new JToggleButton(ResourceLoader.loadImageIcon("unlocked.gif"));
		lockToggle.setToolTipText("Move and Swap Images");
		lockToggle.setActionCommand("lock");
		lockToggle.addActionListener(this);
		panel.add(lockToggle, "1,3");

		layersLocked = false;

		JToggleButton moveToggle = new JToggleButton(ResourceLoader.loadImageIcon("move_cursor.gif"));
		moveToggle.setActionCommand("movelayer");
		moveToggle.setToolTipText("Move and Resize Layers");
		moveToggle.addActionListener(this);
		moveToggle.setSelected(true);

		JToggleButton nudgeToggle = new JToggleButton(ResourceLoader.loadImageIcon("nudge_tool.gif"));
		nudgeToggle.setToolTipText("Nudge Layers");
		nudgeToggle.setActionCommand("movenudge");
		nudgeToggle.addActionListener(this);
		panel.add(nudgeToggle, "3,3");

		gridToggle = new JToggleButton(ResourceLoader.loadImageIcon("grid_tool.gif"));
		gridToggle.setToolTipText("Enable Grid Options");
		gridToggle.setActionCommand("movegridoptions");
		gridToggle.setSelected(false);
		gridToggle.addActionListener(this);
		panel.add(gridToggle, "5,3");
		return panel;
	}

	protected JPanel createLayersPanel() {
		// prepare layers panel
		double[][] sizes =
		  {
		    { 3, .5, .5, 3 },
		    { TableLayout.PREFERRED, TableLayout.PREFERRED, 3, TableLayout.PREFERRED, 5, TableLayout.PREFERRED, TableLayout.PREFERRED, 15, 20, 5, TableLayout.FILL, 3 },
		  };

		JPanel panel = new JPanel(new TableLayout(sizes));
		panel.add(new JLabel("<html><b>Layers", JLabel.CENTER), "1,1,2,1");
		panel.setBorder(new EtchedBorder());

		sizes =
		  new double[][]
		      {
		          { TableLayout.PREFERRED, 12, .5, 2, 13, .5, 1 },
		          { 0, 2, 18, 2, 18 }
		  };
		// draw fields panel
		JPanel fieldsPanel = new JPanel(new TableLayout(sizes));
		Font numberFont = new Font("Ariel", Font.PLAIN, 10);
		JButton button = new JButton("<html><font size=2>In Inches");
		button.addActionListener(this);
		button.setActionCommand("swapunitofmeasure");
		fieldsPanel.add(button, "1,0,6,0");
		fieldsPanel.add(new JLabel("<html><font size=2>Inches", JLabel.CENTER), "1,0,5,0");

		fieldsPanel.add(new JLabel("<html><font size=2>X:", JLabel.RIGHT), "1,2");
		xField = new JTextField("0");
		xField.setFont(numberFont);
		xField.getDocument().addDocumentListener(this);
		xField.getDocument().putProperty("name", "x");
		xField.addFocusListener(this);
		xField.addActionListener(this);
		xField.setActionCommand("sizex");
		xField.setName("sizex");
		fieldsPanel.add(xField, "2,2");
		fieldsPanel.add(new JLabel("<html><font size=2>Y:", JLabel.RIGHT), "1,4");
		yField = new JTextField("0");
		yField.setFont(numberFont);
		yField.getDocument().addDocumentListener(this);
		yField.getDocument().putProperty("name", "y");
		yField.addFocusListener(this);
		yField.addActionListener(this);
		yField.setActionCommand("sizey");
		yField.setName("sizey");
		fieldsPanel.add(yField, "2,4");

		fieldsPanel.add(new JLabel("<html><font size=2>W:", JLabel.RIGHT), "4,2");
		widthField = new JTextField("2");
		widthField.setFont(numberFont);
		widthField.getDocument().addDocumentListener(this);
		widthField.getDocument().putProperty("name", "w");
		widthField.addFocusListener(this);
		widthField.addActionListener(this);
		widthField.setActionCommand("sizew");
		widthField.setName("sizew");
		fieldsPanel.add(widthField, "5,2");
		fieldsPanel.add(new JLabel("<html><font size=2>H:", JLabel.RIGHT), "4,4");
		heightField = new JTextField("2");
		heightField.setFont(numberFont);
		heightField.getDocument().addDocumentListener(this);
		heightField.getDocument().putProperty("name", "h");
		heightField.addFocusListener(this);
		heightField.addActionListener(this);
		heightField.setActionCommand("sizeh");
		heightField.setName("sizeh");
		fieldsPanel.add(heightField, "5,4");
		panel.add(fieldsPanel, "1,3,2,3");

		// draw tilt panel
		double[][] tiltSizes =
		  {
		    { 25, 3, TableLayout.FILL, 3, 25 },
		    { .5, .5 }
		  };
		JPanel tiltPanel = new JPanel(new TableLayout(tiltSizes));
		tiltPanel.add(new JLabel("<html><html><font size=2>Tilt", JLabel.CENTER), "0,0,4,0");

		// The tilt buttons' mouse listeners set the composite's rotating flag on press, and clear
		// it and mark the composite dirty on release.
		RepeatButton leftButton = new RepeatButton(ResourceLoader.loadImageIcon("RotateCropSetLeft.gif"), 50L);
		leftButton.addActionListener(this);
		leftButton.setActionCommand("rotateimageleft");
		leftButton.setName("rotateimageleft");
		leftButton.addMouseListener(this);
		tiltPanel.add(leftButton, "0,1");

		rotationField.setText("0");
		rotationField.getDocument().addDocumentListener(this);
		rotationField.getDocument().putProperty("name", "rotation");
		rotationField.setFont(numberFont);
		rotationField.setHorizontalAlignment(JTextField.CENTER);
		rotationField.addFocusListener(this);
		rotationField.setName("rotation");
		tiltPanel.add(rotationField, "2,1");
		RepeatButton rightButton = new RepeatButton(ResourceLoader.loadImageIcon("RotateCropSetRight.gif"), 50L);
		rightButton.addActionListener(this);
		rightButton.setActionCommand("rotateimageright");
		rightButton.setName("rotateimageright");
		rightButton.addMouseListener(this);
		tiltPanel.add(rightButton, "4,1");
		panel.add(tiltPanel, "1,6,2,6");

		// prepare layer buttons panel
		double[][] buttonSizes =
		  {
		    { .5, 40, 10, 40, .5 },
		    { TableLayout.FILL }
		  };
		JPanel buttonsPanel = new JPanel(new TableLayout(buttonSizes));

		addLayerToggle = new javax.swing.JToggleButton(ResourceLoader.loadImageIcon("button_add.gif"));
		addLayerToggle.setBorder(new EtchedBorder());
		addLayerToggle.setBorderPainted(false);
		addLayerToggle.setRolloverEnabled(false);
		addLayerToggle.setOpaque(false);
		addLayerToggle.setFocusPainted(false);
		addLayerToggle.setSelectedIcon(ResourceLoader.loadImageIcon("button_add_pressed.gif"));
		addLayerToggle.addActionListener(this);
		addLayerToggle.setActionCommand("addlayer");
		buttonsPanel.add(addLayerToggle, "1,0");
		JButton removeButton = new javax.swing.JButton(ResourceLoader.loadImageIcon("button_delete.gif"));
		removeButton.setBorder(new EtchedBorder());
		removeButton.setBorderPainted(false);
		removeButton.setRolloverEnabled(false);
		removeButton.setOpaque(false);
		removeButton.addActionListener(this);
		removeButton.setActionCommand("removelayer");
		buttonsPanel.add(removeButton, "3,0");
		panel.add(buttonsPanel, "1,8,2,8");

		layerList = new LayerPanel(this);
		JScrollPane layersScrollPane = new JScrollPane(layerList);
		panel.add(layersScrollPane, "1,10,2,10");
		return panel;
	}

	/**
	 * True while the main frame or the shadow settings dialog is the active window.
	 */
	public boolean isEditable() {
		if (!SwingReflectionHelper.isWindowActive((Window) frame.getFrame())
		    && (shadowWindow == null || !SwingReflectionHelper.isWindowActive(shadowWindow))) {
			return false;
		}
		return true;
	}

	public JDialog getMaskWindow() {
		return maskWindow;
	}

	public JDialog getShadowWindow() {
		return shadowWindow;
	}

	/**
	 * Binds the arrow keys, Ctrl+A and Ctrl+T in the input and action maps that KeyBindings keeps
	 * for the frame. Every action checks isEditable first, so the keys do nothing unless the frame
	 * or the shadow dialog is active.
	 */
	protected void installKeyBindings()  {
		AbstractAction nudgeLeft = new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				FlushEditor flushTemp = imageMain.getDesignerPanel();

				// In production studio mode, left and right are also ignored unless the designer
				// tab is the selected one.
				if (ImageMain.isProductionStudio && !imageMain.getTabbedPane().getSelectedComponent().equals(flushTemp)) {
					return;
				}

				if (isEditable()) {
					// A getModifiers() value of 1 is exactly SHIFT_MASK, so Shift+arrow nudges in
					// inch steps and any other combination nudges in normal steps.
					nudgeLeft(e.getModifiers() == 1);
				}
			}
		};
		AbstractAction nudgeRight = new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				FlushEditor flushTemp = imageMain.getDesignerPanel();

				if (ImageMain.isProductionStudio && !imageMain.getTabbedPane().getSelectedComponent().equals(flushTemp)) {
					return;
				}

				if (isEditable()) {
					nudgeRight(e.getModifiers() == 1);
				}
			}
		};
		AbstractAction nudgeUp = new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				if (isEditable()) {
					nudgeUp(e.getModifiers() == 1);
				}
			}
		};
		AbstractAction nudgeDown = new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				if (isEditable()) {
					nudgeDown(e.getModifiers() == 1);
				}
			}
		};
		AbstractAction selectAll = new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				if (isEditable()) {
					refreshComposite();
				}
			}
		};
		AbstractAction textSize = new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				if (isEditable()) {
					if (e.getModifiers() == ActionEvent.CTRL_MASK) {
						promptTextSize();
					}
				}
			}
		};

		int shiftMask = InputEvent.SHIFT_DOWN_MASK;
		InputMap inputMap = KeyboardShortcutQueue.getInstance().getInputMap(frame.getFrame());

		inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_A, InputEvent.CTRL_MASK), "TEMPLATE_A");
		inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_RIGHT, 0), "TEMPLATE_RIGHT");
		inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_LEFT, 0), "TEMPLATE_LEFT");
		inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_UP, 0), "TEMPLATE_UP");
		inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_DOWN, 0), "TEMPLATE_DOWN");
		inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_RIGHT, shiftMask), "TEMPLATE_RIGHT");
		inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_LEFT, shiftMask), "TEMPLATE_LEFT");
		inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_UP, shiftMask), "TEMPLATE_UP");
		inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_DOWN, shiftMask), "TEMPLATE_DOWN");
		inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_T, InputEvent.CTRL_DOWN_MASK), "TEMPLATE_T");

		ActionMap actionMap = KeyboardShortcutQueue.getInstance().getActionMap(frame.getFrame());
		actionMap.put("TEMPLATE_RIGHT", nudgeRight);
		actionMap.put("TEMPLATE_LEFT", nudgeLeft);
		actionMap.put("TEMPLATE_UP", nudgeUp);
		actionMap.put("TEMPLATE_DOWN", nudgeDown);
		actionMap.put("TEMPLATE_A", selectAll);
		actionMap.put("TEMPLATE_T", textSize);
		installZoomKeys();
	}

	/**
	 * The installed flag makes repeated installs and removals harmless, since focus events call
	 * both often.
	 */
	protected void installZoomKeys() {
		if (!zoomShortcutsInstalled) {
			AbstractAction zoomIn = new AbstractAction() {
				public void actionPerformed(ActionEvent e) {
					if (isEditable()) {
						zoomIn();
					}
				}
			};
			AbstractAction zoomOut = new AbstractAction() {
				public void actionPerformed(ActionEvent e) {
					if (isEditable()) {
						zoomOut();
					}
				}
			};
			int shiftMask = InputEvent.SHIFT_DOWN_MASK;
			InputMap inputMap = KeyboardShortcutQueue.getInstance().getInputMap(frame.getFrame());
			inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_EQUALS, 0), "TEMPLATE_ZOOM_IN");
			inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_MINUS, 0), "TEMPLATE_ZOOM_OUT");
			inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_EQUALS, shiftMask), "TEMPLATE_ZOOM_IN");
			inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_MINUS, shiftMask), "TEMPLATE_ZOOM_OUT");
			inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_EQUALS, InputEvent.CTRL_MASK), "TEMPLATE_ZOOM_IN");
			inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_MINUS, InputEvent.CTRL_MASK), "TEMPLATE_ZOOM_OUT");
			inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_ADD, 0), "TEMPLATE_ZOOM_IN");
			inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_SUBTRACT, 0), "TEMPLATE_ZOOM_OUT");

			ActionMap actionMap = KeyboardShortcutQueue.getInstance().getActionMap(frame.getFrame());
			actionMap.put("TEMPLATE_ZOOM_IN", zoomIn);
			actionMap.put("TEMPLATE_ZOOM_OUT", zoomOut);
			zoomShortcutsInstalled = true;
		}
	}

	protected void removeZoomKeys() {
		if (zoomShortcutsInstalled) {
			int shiftMask = InputEvent.SHIFT_DOWN_MASK;
			InputMap inputMap = KeyboardShortcutQueue.getInstance().getInputMap(frame.getFrame());
			inputMap.remove(KeyStroke.getKeyStroke(KeyEvent.VK_EQUALS, 0));
			inputMap.remove(KeyStroke.getKeyStroke(KeyEvent.VK_MINUS, 0));
			inputMap.remove(KeyStroke.getKeyStroke(KeyEvent.VK_EQUALS, shiftMask));
			inputMap.remove(KeyStroke.getKeyStroke(KeyEvent.VK_MINUS, shiftMask));
			inputMap.remove(KeyStroke.getKeyStroke(KeyEvent.VK_EQUALS, InputEvent.CTRL_MASK));
			inputMap.remove(KeyStroke.getKeyStroke(KeyEvent.VK_MINUS, InputEvent.CTRL_MASK));
			inputMap.remove(KeyStroke.getKeyStroke(KeyEvent.VK_ADD, 0));
			inputMap.remove(KeyStroke.getKeyStroke(KeyEvent.VK_SUBTRACT, 0));

			ActionMap actionMap = KeyboardShortcutQueue.getInstance().getActionMap(frame.getFrame());
			actionMap.remove("TEMPLATE_ZOOM_IN");
			actionMap.remove("TEMPLATE_ZOOM_OUT");
			zoomShortcutsInstalled = false;
		}
	}

	// take a fresh snapshot of the selected layers
	public void snapshotLayers() {
		layerSnapshot = new ArrayList();

		if (composite == null) {
			return;
		}

		ArrayList layers = composite.getSelected();

		for (int i = 0; i < layers.size(); i++) {
			ImageLayer layer = (ImageLayer) layers.get(i);
			layerSnapshot.add(layer.copy());
		}
	}

	public void refreshComposite() {
		if (composite == null) {
			return;
		}
		composite.selectAll();
		composite.repaint();
	}

	/**
	 * Prompts until a number parses, and cancelling returns without any change. -1 is the "no
	 * value yet" marker, so entering -1 prompts again. The size applies to selected text layers
	 * only.
	 */
	public void promptTextSize() {
		if (composite == null) {
			return;
		}

		float size = -1f;

		while (size == -1f) {
			String tSize = JOptionPane.showInputDialog(composite,
			                                           "Please enter the text size:");

			if (tSize == null) {
				return;
			}
			try {
				size = Float.parseFloat(tSize);
			} catch (Exception e) {
				SwingUtils.showMessageLater((java.awt.Component) composite,
				                            "Please enter numbers only!",
				                            "Numbers Only",
				                            JOptionPane.WARNING_MESSAGE);
			}
		}

		for (Iterator iterator = composite.getSelected().iterator(); iterator.hasNext(); ) {
			ImageLayer layer = (ImageLayer) iterator.next();

			if (layer instanceof TextLayer) {
				((TextLayer) layer).getTextEditor().setFontSize(size);
				((TextLayer) layer).getTextEditor().resetAttributes();
				((TextLayer) layer).getTextEditor().updateBounds();
				((TextLayer) layer).getTextEditor().setFontSize(size);
			}
		}

		composite.setDirty(true);
		composite.repaint();
		autoSave();
	}

	/**
	 * Adds copies rather than the snapshot layers themselves, so the same snapshot can be restored
	 * more than once.
	 */
	public void restoreLayerSnapshot() {
		if (composite == null) {
			return;
		}

		for (Iterator it1 = layerSnapshot.iterator(); it1.hasNext();) {
			ImageLayer temp = (ImageLayer) it1.next();
			ImageLayer copy = temp.copy();

			if (copy != null) {
				composite.addLayer(copy);
			}
		}

		composite.repaint();
		autoSave();
	}

	/**
	 * Applies the typed X, Y, width and height to every selected layer. The command picks the
	 * single field to use, and any other command, null included, applies all four. A blank field
	 * or "." counts as 0.
	 */
	private void applyBoundsField(String command) {

		boolean isInches = useInches;
		ArrayList selected = composite.getSelected();

		if (selected.size() == 0) {
			return;
		}

		double wval;
		double hval;
		double xval;
		double yval;

		try {
			String val = widthField.getText().trim();

			if (val.equals("") || val.equals(".")) {
				val = "0.0";
			}

			wval = Double.parseDouble(val);
			val  = heightField.getText().trim();

			if (val.equals("") || val.equals(".")) {
				val = "0.0";
			}

			hval = Double.parseDouble(val);
			val  = xField.getText().trim();

			if (val.equals("") || val.equals(".")) {
				val = "0.0";
			}

			xval = Double.parseDouble(val);
			val  = yField.getText().trim();

			if (val.equals("") || val.equals(".")) {
				val = "0.0";
			}

			yval = Double.parseDouble(val);
		} catch (Exception e) {
			// When the units are not inches, the message asks for whole numbers.
			String msg = "Please use numbers only for the layer X, Y, width, and height.";

			if (!isInches) {
				msg = "Please use whole numbers for the layer X, Y, width, and height.";
			}
			SwingUtils.showMessageLater((java.awt.Component) this,
			                            msg,
			                            "Use whole numbers",
			                            JOptionPane.ERROR_MESSAGE);
			e.printStackTrace();
			return;
		}

		Dimension virtualTemplateDimension = composite.getSize();

		if (isInches) {
			// In inches, the factor is composite pixels per template inch. An 800 px composite for
			// a 10 inch template gives 80, so 2.5 becomes 200 px.
			double factor = virtualTemplateDimension.getWidth() / composite.getTemplateWidth();

			xval *= factor;
			yval *= factor;
			wval *= factor;
			hval *= factor;
		}

		// keep the layer inside the composite
		double x = xval < 0 ? 0 : xval;
		double y = yval < 0 ? 0 : yval;
		double w = wval > virtualTemplateDimension.width ? virtualTemplateDimension.width : wval;
		double h = hval > virtualTemplateDimension.height ? virtualTemplateDimension.height : hval;

		// An overflowing position is pulled back so the far edge sits on the composite edge. With
		// width 800, w 300 and x 600, x becomes 500. Width and height are capped at the composite
		// size first.
		x = (w + x > virtualTemplateDimension.width) ? virtualTemplateDimension.width - w : x;
		y = (h + y > virtualTemplateDimension.height) ? virtualTemplateDimension.height - h : y;

		// adjust bounds for the zoom level
		double zoomedX = x * zoom;
		double zoomedY = y * zoom;
		double zoomedW = w * zoom;
		double zoomedH = h * zoom;

		Rectangle2D.Double newBounds = new Rectangle2D.Double(zoomedX,
		  zoomedY,
		  zoomedW,
		  zoomedH);

		for (int a = 0; a < selected.size(); a++) {
			ImageLayer layer = (ImageLayer) selected.get(a);
			Rectangle2D screenBounds = layer.getScreenBounds();

			if ("sizex".equals(command) || "x".equals(command)) {
				newBounds = new Rectangle2D.Double(zoomedX,
				  screenBounds.getY(),
				  screenBounds.getWidth(),
				  screenBounds.getHeight());
			} else if ("sizey".equals(command) || "y".equals(command)) {
				newBounds = new Rectangle2D.Double(screenBounds.getX(),
				  zoomedY,
				  screenBounds.getWidth(),
				  screenBounds.getHeight());
			} else if ("sizew".equals(command) || "w".equals(command)) {
				newBounds = new Rectangle2D.Double(screenBounds.getX(),
				  screenBounds.getY(),
				  zoomedW,
				  screenBounds.getHeight());
			} else if ("sizeh".equals(command) || "h".equals(command)) {
				newBounds = new Rectangle2D.Double(screenBounds.getX(),
				  screenBounds.getY(),
				  screenBounds.getWidth(),
				  zoomedH);
			}
			layer.setScreenBounds(newBounds);

			if (layer.getRotation() != 0.0F) {
				layer.fitRotatedToCanvas();
			}
		}

		repaint();
		composite.setDirty(true);
	}

	/**
	 * A fully transparent colour (alpha 0) shows the transparency icon scaled to the button on a
	 * white background. Any other colour fills the button.
	 */
	private void setColorSwatch(java.awt.Color value) {
		if (value.getAlpha() == 0) {
			ImageIcon ii = ResourceLoader.loadImageIcon("Transparent.gif");

			ii.setImage(ii.getImage().getScaledInstance(layerColorButton.getWidth(),
			  layerColorButton.getHeight(),
			  java.awt.Image.SCALE_SMOOTH));
			layerColorButton.setContentAreaFilled(true);
			layerColorButton.setIcon(ii);
			layerColorButton.setBackground(Color.white);
		} else {
			layerColorButton.setIcon(null);
			layerColorButton.setOpaque(true);
			layerColorButton.setContentAreaFilled(false);
			layerColorButton.setBackground(value);
			layerColorButton.setOpaque(true);
			layerColorButton.setContentAreaFilled(false);
		}
	}

	private void openLayerColorChooser() {
		// borderColorMode tells the chooser's "OK" action in actionPerformed which apply method to
		// run.
		borderColorMode = false;
		colorChooser = new ColorPickerDialog(layerColorButton,
		  "Choose Layer Color",
		                                     true,
		                                     this,
		                                     this,
		                                     layerColorButton.getBackground(),
		                                     JOptionPane.getFrameForComponent(this),
		                                     true,
		                                     true,
		                                     true);
	}

	/**
	 * Applies the chooser's colour to the selected layers. Choosing no colour, or the colour
	 * already shown, changes nothing.
	 */
	private void applyLayerColor() {
		Color value = colorChooser.getSelectedColor();

		if (value == null) {
			return;
		}

		if (value.equals(layerColorButton.getBackground())) {
			return;
		}

		int currentAlpha = layerColorButton.getBackground().getAlpha();
		int newAlpha = value.getAlpha();
		// Shadows are regenerated only when the colour crosses between alpha 0 and a non-zero
		// alpha.
		boolean alphaChange = (currentAlpha == 0 && newAlpha != 0) || (currentAlpha != 0 && newAlpha == 0);

		setColorSwatch(value);

		for (Iterator iterator = composite.getSelected().iterator(); iterator.hasNext(); ) {
			ImageLayer currentLayer = (ImageLayer) iterator.next();

			currentLayer.setColor(value);
			if (alphaChange) {
				DropShadowLayer currentShadow = currentLayer.getShadow();

				if (currentShadow != null) {
					currentShadow.regenerateImage();
				}
			}
		}
		composite.repaint();
		composite.setDirty(true);
	}

	private void openBorderColorChooser() {
		borderColorMode = true;
		colorChooser = new ColorPickerDialog(borderColorButton,
		  "Choose Border Color",
		                                     true,
		                                     this,
		                                     this,
		                                     borderColorButton.getBackground(),
		                                     JOptionPane.getFrameForComponent(this),
		                                     true,
		                                     false,
		                                     true);
	}

	private void applyBorderColor() {
		Color value = colorChooser.getSelectedColor();

		if (value == null) {
			return;
		}

		if (value.equals(borderColorButton.getBackground())) {
			return;
		}
		borderColorButton.setBackground(value);

		for (Iterator iterator = composite.getSelected().iterator(); iterator.hasNext(); ) {
			ImageLayer currentLayer = (ImageLayer) iterator.next();

			currentLayer.setAreaColor(value);
		}
		composite.repaint();
		composite.setDirty(true);
		autoSave();
	}

	public java.awt.Color getLayerColor() {
		return layerColorButton.getBackground();
	}

	/**
	 * The list is replaced rather than cleared, so a caller holding the old list from
	 * getTemplateGroups keeps it unchanged.
	 */
	public void reloadGroups() {
		groups = new ArrayList();
		loadGroups();
	}

	/**
	 * Loads each folder under Groups in name order, skipping names the catalog lists as removed. A
	 * missing folder leaves the list unchanged. A group that fails to load is printed and skipped.
	 */
	protected void loadGroups() {
		groupFolders = new TemplateCatalog(imageMain.getLab().getLabId());

		File folder = new File(SystemPreferences.getDigitalTemplatesDir(), GROUPS_FOLDER);
		File files[] = folder.listFiles();
		if (files == null) {
			return;
		}

		ArrayList skippedGroups = groupFolders.getRemovedGroups();

		Arrays.sort(files);

		for (int a = 0; a < files.length; a++) {
			if (skippedGroups.contains(files[a].getName())) {
				continue;
			}
			try {
				groups.add(new TemplateGroup(files[a], groupFolders));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	public TemplateCatalog getGroupFolders() {
		return groupFolders;
	}

	public ArrayList getTemplateGroups() {
		return groups;
	}

	public void toggleLock() {
		if (layersLocked) {
			lockToggle.setIcon(ResourceLoader.loadImageIcon("unlocked.gif"));
			layersLocked = false;
		} else {
			lockToggle.setIcon(ResourceLoader.loadImageIcon("lock.gif"));
			layersLocked = true;
		}
	}

	public void setLockState(boolean state) {
		if (!state) {
			lockToggle.setIcon(ResourceLoader.loadImageIcon("unlocked.gif"));
			layersLocked = false;
		} else {
			lockToggle.setIcon(ResourceLoader.loadImageIcon("lock.gif"));
			layersLocked = true;
		}
	}

	public boolean isLocked() {
		return layersLocked;
	}


	public java.awt.Window getWindow() {
		JFrame window = null;

		if (frame != null) {
			window = frame.getFrame();
		}
		return window;
	}

	public LayerHost getFrame() {
		return frame;
	}

	public boolean isNudgeMode() {
		return nudgeMode;
	}

	public boolean isEmbedded() {
		return embedded;
	}

	// The designer canvas is never shown mirrored.
	public boolean isMirrored() {
		return false;
	}

	public ImageMain getImageMain() {
		return imageMain;
	}

	public Lab getProjectSettings() {
		return getImageMain().getLab();
	}

	/**
	 * Opens the undecorated opacity slider popup 20 px below the opacity field, and a second call
	 * while it is open does nothing. Deactivation closes it and saves. The composite is marked
	 * dirty only if the slider moved.
	 */
	private void toggleShadowWindowTitle() {
		if (opacityPopup != null) {
			return;
		}
		opacityPopup = new javax.swing.JDialog(frame.getFrame());
		opacityPopup.setSize(100, 40);
		opacityPopup.getContentPane().setLayout(new java.awt.GridLayout());
		opacityPopup.getContentPane().add(opacitySlider);
		SwingReflectionHelper.setUndecorated(opacityPopup, true);
		java.awt.Point loc = opacityField.getLocationOnScreen();
		loc.setLocation(loc.x, loc.y + 20);
		opacityPopup.setLocation(loc);

		final int initialValue = opacitySlider.getValue();
		opacityPopup.addWindowListener(new java.awt.event.WindowAdapter() {
			public void windowDeactivated(java.awt.event.WindowEvent we) {
				if (opacityPopup == null) {
					return;
				}
				opacityPopup.setVisible(false);
				opacityPopup = null;
				autoSave();
				if (initialValue != opacitySlider.getValue()) {
					composite.setDirty(true);
				}
			}
		});
		opacityPopup.setVisible(true);
	}

	/**
	 * Fills every property control from one layer. Three guard flags stop the listeners writing
	 * the values straight back: updatingFields covers the slider and opacity text, itemListening
	 * covers the border-size combo, and settingFields covers the size and rotation documents.
	 */
	public void refreshFieldsFromLayer(ImageLayer layer) {
		updatingFields = true;

		// An opacity of 0.456 shows as 46.
		int temp = Math.round(layer.getOpacity() * 100);

		opacitySlider.setValue(temp);
		itemListening = false;
		borderSizeCombo.setSelectedItem(String.valueOf(Math.round(layer.getAreaBorderWidth())));
		itemListening = true;
		borderColorButton.setBackground(layer.getAreaColor());
		opacityField.setText(String.valueOf(temp));
		updatingFields = false;

		Rectangle2D layerRect = layer.getScreenBounds();

		// For a rotated layer, X and Y come from the rotated bounds while width and height stay
		// unrotated.
		if (layer.getRotation() != 0) {
			Rectangle2D rotatedRect = layer.getRotatedBounds();

			layerRect.setRect(rotatedRect.getX(),
			  rotatedRect.getY(),
			  layerRect.getWidth(),
			  layerRect.getHeight());
		}
		settingFields = true;

		// decimalFormat is a shared field. It uses two fraction digits for the size fields, then
		// zero for rotation, and is left at zero afterwards.
		decimalFormat.setMaximumFractionDigits(2);

		if (useInches) {
			double factor = composite.getSize()
			                .getWidth() / composite.getTemplateWidth();

			widthField.setText(decimalFormat.format(layerRect.getWidth() / factor / zoom));
			heightField.setText(decimalFormat.format(layerRect.getHeight() / factor / zoom));
			xField.setText(decimalFormat.format(layerRect.getX() / factor / zoom));
			yField.setText(decimalFormat.format(layerRect.getY() / factor / zoom));
		} else {
			widthField.setText(String.valueOf(Math.round((float) layerRect.getWidth() /
			    zoom)));
			heightField.setText(String.valueOf(Math.round((float) layerRect.getHeight() /
			    zoom)));
			xField.setText(String.valueOf(Math.round((float) layerRect.getX() / zoom)));
			yField.setText(String.valueOf(Math.round((float) layerRect.getY() / zoom)));
		}
		decimalFormat.setMaximumFractionDigits(0);

		// Skipped while a typed rotation is being applied, so the field being edited is not
		// overwritten.
		if (!updatingRotation) {
			rotationField.setText(decimalFormat.format(layer.getRotation()));
		}
		settingFields = false;

		setColorSwatch(layer.getColor());

		if (shadowWindow != null) {
			shadowWindow.loadLayerSettings(layer);
		}

		if (maskWindow != null) {
			maskWindow.syncWithLayer(layer);
		}
	}
	
	/**
	 * Resets every control to its empty-selection value under the same guard flags, and detaches
	 * the shadow and mask dialogs from any layer.
	 */
	public void clearFields() {
		updatingFields = true;

		opacitySlider.setValue(100);
		opacityField.setText("100");
		updatingFields = false;
		itemListening = false;
		borderSizeCombo.setSelectedItem("0");
		itemListening = true;
		borderColorButton.setBackground(java.awt.Color.black);
		setColorSwatch(java.awt.Color.black);
		settingFields = true;
		widthField.setText("0");
		heightField.setText("0");
		xField.setText("0");
		yField.setText("0");
		rotationField.setText("0");
		settingFields = false;

		if (shadowWindow != null) {
			shadowWindow.loadLayerSettings((ImageLayer) null);
		}

		if (maskWindow != null) {
			maskWindow.syncWithLayer((ImageLayer) null);
		}	
	}

	/**
	 * state is the value before toggling. Hidden tools are shown and the layers unlocked; shown
	 * tools give way to the navigation bar and the layers are locked. The preference is flipped
	 * and saved first.
	 */
	public void toggleToolsPanel() {
		boolean state = SystemPreferences.getShowTemplateDesignerTools();

		SystemPreferences.setShowTemplateDesignerTools(!state);
		SystemPreferences.saveSettings();

		if (!state) {
			remove(navigationPanel);
			layout.setColumn(1, 100.0);
			add(controlsPanel, "3,1");
			setLockState(false);

			if (!navigationPanel.isEnabled()) {
				SwingUtils.setEnabledRecursive(navigationPanel, true);
				SwingUtils.setEnabledRecursive(controlsPanel, false);
			}
		} else {
			remove(controlsPanel);
			layout.setColumn(1, 0.0);
			add(navigationPanel, "3,1");
			setLockState(true);

			if (!controlsPanel.isEnabled()) {
				SwingUtils.setEnabledRecursive(navigationPanel, false);
				SwingUtils.setEnabledRecursive(controlsPanel, true);
			}
		}

		validate();
		layout.layoutContainer(this);
		repaint();
		relayout();
	}

	/**
	 * Requires a non-empty selection because it reads element 0. Only the size fields are
	 * refreshed.
	 */
	public void refreshFieldsFromFirstLayer() {
		ImageLayer layer = (ImageLayer) composite.getSelected().get(0);
		Rectangle2D layerRect = layer.getScreenBounds();

		if (layer.getRotation() != 0) {
			Rectangle2D rotatedRect = layer.getRotatedBounds();

			layerRect.setRect(rotatedRect.getX(),
			  rotatedRect.getY(),
			  layerRect.getWidth(),
			  layerRect.getHeight());
		}

		settingFields = true;

		double factor = composite.getSize().getWidth() / composite.getTemplateWidth();

		decimalFormat.setMaximumFractionDigits(2);

		if (useInches) {
			widthField.setText(decimalFormat.format(layerRect.getWidth() /
			factor /
			zoom));
			heightField.setText(decimalFormat.format(layerRect.getHeight() /
			factor /
			zoom));
			xField.setText(decimalFormat.format(layerRect.getX() / factor / zoom));
			yField.setText(decimalFormat.format(layerRect.getY() / factor / zoom));
		} else {
			widthField.setText(String.valueOf(Math.round((float) layerRect.getWidth() /
			    zoom)));
			heightField.setText(String.valueOf(Math.round((float) layerRect.getHeight() /
			    zoom)));
			xField.setText(String.valueOf(Math.round((float) layerRect.getX() / zoom)));
			yField.setText(String.valueOf(Math.round((float) layerRect.getY() / zoom)));
		}
		settingFields = false;
	}

	/**
	 * Creates the folder on each call if it is missing.
	 */
	public File getTemplatesFolder() {
		File templateDir = new File(imageMain.getProject()
		                            .getProjectDir(),
		                            TEMPLATES_FOLDER);

		templateDir.mkdirs();
		return templateDir;
	}


	public boolean isTextToggleSelected() {
		return textToggle.isSelected();
	}

	public void setTextToggle(boolean state) {
		textToggle.setSelected(state);
	}

	public boolean isAddLayerSelected() {
		return addLayerToggle.isSelected();
	}

	/**
	 * Turning the mode on requires a composite and unlocks the layers by clicking the lock toggle.
	 * Turning it off resets the composite's cursor only if it still shows the crosshair.
	 */
	public void setAddLayerMode(boolean state) {
		addLayerToggle.setSelected(state);

		if (!state) {
			setCursor(new Cursor(java.awt.Cursor.DEFAULT_CURSOR));

			if (composite != null &&
			     composite.getCursor()
			     .getType() == (java.awt.Cursor.CROSSHAIR_CURSOR)) {
				composite.setCursor(new Cursor(java.awt
				    .Cursor.DEFAULT_CURSOR));
			}
			addLayerToggle.setSelected(false);
		} else {
			if (lockToggle.isSelected()) {
				lockToggle.doClick();
			}
			setCursor(new Cursor(java.awt.Cursor.CROSSHAIR_CURSOR));
			composite.setCursor(new Cursor(java.awt
			                               .Cursor.CROSSHAIR_CURSOR));
		}
	}

	/**
	 * Saving as a template is refused when no composite is open and for lab-supplied composites.
	 * Unsaved changes, including shadow edits, must be saved first.
	 */
	public void saveAsTemplate() {
		if (composite == null) {
			SwingUtils.showMessageLater((java.awt.Component) this,
			                            "<html>Please open a composite or template that you <p>would like to save as a new template.",
			                            "Open Something First",
			                            JOptionPane.WARNING_MESSAGE);
			return;
		}

		if (composite.hasLabId()) {
			SwingUtils.showMessageLater((java.awt.Component) composite,
			                            "<html>This composite is based on a template provided from <p>your lab, and it cannot be saved as a new template.",
			                            "Lab's Template",
			                            JOptionPane.WARNING_MESSAGE);
			return;
		}

		String templateName = "";
		int textLayerCount = 0;
		boolean addToGroup = true;

		textLayerCount = countTextLayers();

		// Choosing Cancel (index 0) stops here. The other option saves the composite without a
		// further prompt.
		if (composite.getDirty() || textLayerCount != 0) {
			// show dialog instructing user to save composite first
			String message = "<html>You must save the changes to your current image composite before <p>"
			  + "you can save it as it as a template. Do you want to save your <p>"
			  + "image composite now?";
			String[] options = { "Cancel", "Save Now" };

			if (JOptionPane.showOptionDialog(composite,
			    message,
			    "Save Composite First",
			    JOptionPane.YES_NO_OPTION,
			    JOptionPane.INFORMATION_MESSAGE,
			    null,
			    options,
			    options[1]) == 0) {
				return;
			} else {
				saveIfModified(false);
			}
		}

		// A null result from the dialog ends the method, and an empty name shows the dialog again.
		// Any other name enters the inner loop, which writes the template once and returns.
		while (true) {
			// enter name until cancel or valid name is input
			while (!"".equals(templateName)) {
				TemplateGroup group = null;

				// The group comes from the tool state only while the check box is ticked. A null
				// group skips adding the template to a group.
				if (addToGroup) {
					group = frame.getTemplateBrowser().getSelectedGroup();
				}

				try {
					writeTemplate(composite, templateName, group, true);
				} catch (Exception e) {
					SwingUtils.showMessageLater((java.awt.Component) this,
					  new StringBuffer("<html>There was an error saving the template :<p><p>").append(e.toString()).toString(),
					                            "Error Saving Template",
					                            JOptionPane.ERROR_MESSAGE);
				}
				return;
			}

			double[][] x =
			  {
			    { TableLayout.PREFERRED },
			    { TableLayout.PREFERRED, 10, TableLayout.PREFERRED }
			  };
			JPanel p = new JPanel(new TableLayout(x));
			p.add(new JLabel("Please enter a name for the template"), "0,0");
			JCheckBox addToGroupCheckBox = new JCheckBox("Add template to current group");
			addToGroupCheckBox.setSelected(addToGroup);
			p.add(addToGroupCheckBox, "0,2");

			templateName = JOptionPane.showInputDialog(frame.getFrame(),
			                           p,
			                           "Enter Name",
			                           JOptionPane.QUESTION_MESSAGE);
			addToGroup = addToGroupCheckBox.isSelected();
			if (templateName != null) {
				continue;
			}
			return;
		}
	}

	/**
	 * Writes a template into a new directory named by the current time, holding template.xml, the
	 * description file and a thumbnail, then registers it with the catalog. On any failure the
	 * directory is deleted and the exception rethrown.
	 */
	public File writeTemplate(TemplatePanel2 template,
	                          String description,
	                          TemplateGroup group,
	                          boolean regenerateIds)
	  throws Exception {
		File destDir = new File(SystemPreferences.getDigitalTemplatesDir(), String.valueOf(System.currentTimeMillis()));

		try {
			destDir.mkdirs();

			TemplatePanel2 t1 = template;

			// With regenerateIds, the written XML comes from a copy rebuilt by fromElement, and
			// its project files are copied into destDir. The description below is still set on the
			// template that was passed in.
			if (regenerateIds) {
				t1 = cloneTemplate(template, destDir);
			}
			Document doc = t1.toDocument(false, false);

			File templateFile = new File(destDir, TEMPLATE_XML_FILE);
			OutputStream out = new FileOutputStream(templateFile);

			try {
				((XmlDocument) doc).write(out);
				out.flush();
			} finally {
				out.close();
			}

			File descFile = new File(destDir, DESCRIPTION_FILE);

			template.setDescription(description);
			template.writeDescription(descFile);

			TemplatePanel2 t2 = new TemplatePanel2(this,
			  this.imageMain.getProject(),
			  templateFile,
			  SystemPreferences.getThumbSize(),
			                  true);

			t2.setSuspended(true);

			BufferedImage image = t2.renderPreview();

			// JPEG quality is 0.95. The image is flushed right after writing to release its
			// resources.
			com.torberel.utils.ImageUtils.writeJpegFile(image, t2.getThumbFile(), .95f);

			image.flush();

			// Registration goes through the album frame owned by the proof dialog, which need not
			// be this one. Its catalog and tool state are the ones refreshed.
			CompositeEditor af = ImageMain.instance.getProofDialog()
			                .getCompositeEditor();

			af.groupFolders.addTemplate(destDir);
			// A group that is that same catalog is skipped, because addTemplate above has already
			// added the directory there.
			if (group != null && group != af.groupFolders) {
				group.addTemplates(new Object[] {
				    new TemplatePanel(destDir)
				});
			}

			af.frame.getTemplateBrowser()
			  .refreshGroups();
			return destDir;
		} catch (Exception e) {
			com.torberel.utils.FileUtils.deleteRecursively(destDir);
			throw e;
		}
	}

	private TemplatePanel2 cloneTemplate(TemplatePanel2 template,
	                                     File destDir) throws Exception {

		Document doc = template.toDocument(false, false);
		Element el = (Element) doc.getElementsByTagName(DIGITAL_TEMPLATE_TAG)
		             .item(0);
		TemplatePanel2 copy = TemplatePanel2.fromElement(el, this, true);

		TemplateFlusher.copyProjectFiles(copy,
		    destDir);
		return copy;
	}

	/**
	 * Exports the composite as a PSD named after its .comp file, into a folder the user chooses.
	 * Missing originals must be found first and the composite is saved. The exporter thread then
	 * runs while a progress dialog repaints, and this method waits for it to finish.
	 */
	public void exportPsd() {
		final CompositeEditor self  = this;

		try {

			FileChooser fChooser =
			  new FileChooser(SystemPreferences.getSavePsdLastDir());

			fChooser.setApproveText("Save In Folder");
			fChooser.setDialogTitle("Choose a folder to save PSD");
			fChooser.setSelectionMode(1);

			if (fChooser.showOpenDialog(this) != 0) {
				return;
			}
			File folder = fChooser.getSelectedFile();

			// A chosen file stands for the folder that contains it.
			if (!folder.isDirectory()) {
				folder = folder.getParentFile();
			}

			if (!exportImages(composite)) {
				return;
			}

			// save last PSD folder
			SystemPreferences.setSavePsdLastDir(folder);

			// The file name must contain ".comp": "Wedding.comp" gives "Wedding.PSD".
			String compFileName = getComposite().getCompFileName();
			String compFilePrefix = compFileName.substring(0,
			  compFileName.lastIndexOf(COMP_EXTENSION));
			String psdName = new StringBuffer(String.valueOf(compFilePrefix)).
			  append(PSD_EXTENSION).
			  toString();

			if (new File(folder, psdName).exists()) {
				// if file exists, confirm overwrite
				String message = "<html>You are attempting to save one or more composites that already exist in the folder<p>"
				  + "that you have chosen. If you would like to overwrite these PSD files, click Continue.<p>"
				  +
				  "If you would like to cancel this operation, click Cancel.<p>";
				String[] options = {
				                     "Continue",
				                     "Cancel"
				};

				// Index 1 is Cancel, which leaves the existing PSD untouched.
				if (javax.swing.JOptionPane.showOptionDialog(ImageMain.instance,
				    message,
				    "Overwrite PSD File(s)?",
				    JOptionPane.OK_CANCEL_OPTION,
				    JOptionPane.WARNING_MESSAGE,
				    null,
				    options,
				    options[1]) == 1) {
					return;
				}
			}

			String compPrefix = compFileName.substring(0, compFileName.lastIndexOf(COMP_EXTENSION));
			String outputName = new StringBuffer(String.valueOf(compPrefix)).
			  append(PSD_EXTENSION).
			  toString();
			File psdFile = new File(folder, outputName);

			if (getComposite() == null) {
				return;
			}
			// Marked dirty so that saveIfModified saves and updates the thumbnail even when
			// nothing was edited.
			getComposite().setDirty(true);

			if (!saveIfModified(false)) {
				return;
			}
			// saveInProgress makes an out-of-memory report name the save. savingPsd keeps the
			// progress thread looping until the finally block clears it.
			synchronized (self) {
				saveInProgress = true;
				savingPsd = true;
			}

			Thread t = new Thread() {
				public void run() {
					savingDialog = new MessageDialog(frame.getFrame(),
                                                       "Saving as PSD",
                                                       "Please wait...",
                                                       ResourceLoader.loadImageIcon("hourglass.gif"));

					if (SystemPreferences.isMacOs) {
						savingDialog.setSize(savingDialog.getWidth() + 50,
						                     savingDialog.getHeight());
					}
					frame.getFrame()
						.setCursor(new Cursor(java.awt.Cursor.WAIT_CURSOR));

					boolean loop = true;
					long startTime = 0;

					while (loop) {
						synchronized (self) {
							loop = savingPsd;
						}
						if (loop) {
							Graphics g = null;
							try {
								g = savingDialog.getGraphics();
								savingDialog.paint(g);
								long elapsed = FRAME_INTERVAL_MS;

								if (startTime != 0) {
									elapsed = elapsed - (System
									  .currentTimeMillis() - startTime);
								}
								startTime = System.currentTimeMillis();

								if (elapsed > 0) {
									Thread.sleep(elapsed);
								}
							} catch (InterruptedException ex) {
							} finally {
								if (g != null) {
									g.dispose();
								}
							}
						}
					}
					frame.getFrame()
						.setCursor(new Cursor(java.awt.Cursor.DEFAULT_CURSOR));
					savingDialog.dispose();
				}
			};

			t.setPriority(Thread.MIN_PRIORITY);
			t.start();

			PsdWriter psdExporter =
			  new PsdWriter(psdFile, this);

			psdExporter.setPriority(Thread.MIN_PRIORITY);
			psdExporter.start();

			try {
				// join blocks the calling thread until the export ends, while the progress dialog
				// keeps repainting from its own thread.
				psdExporter.join();
			} catch (InterruptedException ex) {
				SwingUtils.showMessageLater((java.awt.Component) frame.getFrame(),
				                            new StringBuffer("<html>There was a problem saving this composite as a Photoshop <p>(PSD) file. Please contact Northwind Imaging with the following error: <p><p>").append(ex
				                                                                                                                                                                                                          .toString())
				                            .toString(),
				    "Error Saving as PSD",
				    JOptionPane.WARNING_MESSAGE);
				System.gc();
			}
		} catch (java.io.IOException ex) {
			SwingUtils.showMessageLater((java.awt.Component) this,
			  new StringBuffer("<html>There was an error saving as PSD :<p><p>").append(ex.toString()).toString(),
			                            "Error Saving as PSD",
			                            JOptionPane.ERROR_MESSAGE);
			ex.printStackTrace();
		} finally {
			synchronized (self) {
				saveInProgress = false;
				savingPsd = false;
			}
		}
	}

	/**
	 * Makes sure every image area has a reachable original before a PSD export. Text layers and
	 * areas without source data are skipped. Returns false when an original cannot be found or
	 * downloaded, which cancels the export.
	 */
	protected boolean exportImages(TemplatePanel2 composite) {
		int choice = 0;
		boolean _remote = SystemPreferences.isCurrentLocationRemote();
		File lastLocatedDir = null;

		for (Iterator layersIter = composite.getLayers().iterator();
			layersIter.hasNext(); ) {

			ImageLayer l = (ImageLayer) layersIter.next();

			if (l instanceof TextLayer) {
				continue;
			}
			for (Iterator itt2 = l.getImageAreas().iterator(); itt2.hasNext(); ) {
				AlbumImage area = (AlbumImage) itt2.next();
				ImageData imageData = area.getSourceImage();

				if (imageData == null) {
					continue;
				}
				File imageOriginal = imageData.getOriginalFile();

				if (imageOriginal != null && imageOriginal.exists()) {
					continue;
				}

				// After the user locates one image, the same folder is tried by file name for each
				// later missing image before asking again.
				if (lastLocatedDir != null && imageOriginal != null) {
					imageOriginal = new File(lastLocatedDir, imageOriginal.getName());
				}

				if (imageOriginal != null && imageOriginal.exists()) {
					imageData.setOriginalFile(imageOriginal);
					imageData.saveXml();
					continue;
				}

				// For a remote location the original is downloaded instead of asking the user. A
				// failed download stops the export at once.
				if (_remote) {
					File remoteCopy = locateRemoteImage(imageData);

					if (remoteCopy != null) {
						imageData.setOriginalFile(remoteCopy);
						continue;
					}
					return false;
				}

				// Once the cancel choice has been made, later missing images are passed over
				// without opening a locator.
				if (choice == LocateImageText.CANCEL_OPTION) {
					continue;
				}

				final ImageLocator imageLocator = new ImageLocator((Frame) getRootPane().
				    getParent(),
				    imageOriginal,
				    imageData,
				    new LocateImageText(),
				    false);
				try {
					if (SwingUtilities.isEventDispatchThread()) {
						imageLocator.run();
					} else {
						SwingUtilities.invokeAndWait(imageLocator);
					}
				} catch (Exception ex) {
					ex.printStackTrace();
					String message = new StringBuffer("<html>").append(ImageMain.appName)
					  .append(" could not locate<p>")
					  .append("one or more images. Please report the following <p>")
					  .append("error to Northwind Imaging: <p><p>").append(ex.toString()).toString();
					SwingUtils.showMessageLater((java.awt
					                             .Component) frame.getFrame(),
					  message,
					                            "Error Exporting to PSD",
					                            JOptionPane.WARNING_MESSAGE);
				} catch (OutOfMemoryError ex2) {
					handleOutOfMemory();
				}

				choice = imageLocator.getChoice();

				if (imageLocator.getFolder() != null) {
					lastLocatedDir = imageLocator.getFolder();
				}
				File located = imageLocator.getFile();

				if (choice == 0 && located != null && located.exists()) {
					imageData.setOriginalFile(located);
					imageData.saveXml();
					continue;
				}
				SwingUtils.showMessageLater((java.awt.Component) this,
				    "Because the image's High-Res Original file\n"
				    + "could not be found, the save to PSD process\n"
				    +
				    "cannot Continue. If you would still like to\n"
				    + "save this composite as a PSD, you will have to\n"
				    + "locate the missing image.",
				                            "Can't locate image",
				                            JOptionPane.ERROR_MESSAGE);
				return false;
			}
		}
		return true;
	}

	/**
	 * Downloads the original into the "Remote Images" folder under the application directory,
	 * keeping its file name. Shows an error and returns null if the download fails.
	 */
	private File locateRemoteImage(ImageData img) {
		String tempFolder =
		  SystemPreferences.torbeRelDir + File.separator +
		  "Remote Images";

		File tempFile = new File(tempFolder, img.getOriginalFileName());

		if (!RemoteFileClient.downloadFile(img.getOriginalFile(), tempFile)) {
			SwingUtils.showMessageLater((java.awt.Component) imageMain,
			                            new StringBuffer("<html>An error occurred while reading the image from the networked <p>computer. Please make sure ").append(ImageMain.appName)
			                            .append(" is running on the <p>").append("networked computer and try again.")
			                            .toString(),
			    "Unable to Read File",
			    JOptionPane.ERROR_MESSAGE);
			return null;
		}
		return tempFile;
	}

	/**
	 * Asks for a name until it is non-blank, free of reserved characters, contains at least one
	 * word character and matches no project image name. It then writes the composite to a new
	 * directory under a new id.
	 */
	public void saveCompositeAs() {
		String newName = "";
		boolean unique = false;

		while (!unique) {
			newName =
			  JOptionPane.showInputDialog(frame.getFrame(),
			  "Please enter a name to save the Composite as.",
			                                       "Enter Name",
			                                       JOptionPane
			                                       .QUESTION_MESSAGE);

			if (newName == null) {
				return;
			}
			newName = newName.trim();

			if ("".equals(newName)) {
				SwingUtils.showMessageLater((java.awt.Component) frame.getFrame(),
				                            "Please enter in a name for the new composite.",
				                            "Enter Name",
				                            JOptionPane.WARNING_MESSAGE);
			} else if (com.torberel.utils.FileUtils.containsInvalidChars(newName)) {
				// check for reserved characters
				SwingUtils.showMessageLater((java.awt.Component) frame.getFrame(),
				  "<html>Please do not use any of the following characters:<br><br>\\ &nbsp; / &nbsp; : &nbsp; * &nbsp; ? &nbsp; &quot; &nbsp; &lt; &nbsp; &gt; &nbsp; | &nbsp; ~<br><br> in the image name.",
				                            "No Special Characters",
				                            JOptionPane.WARNING_MESSAGE);
			} else if (!newName.matches(".*\\w.*")) {
				// check for illegal names
				SwingUtils.showMessageLater((java.awt.Component) frame.getFrame(),
				                            "<html>The name you have chosen is illegal. Names <p>must contain more then just punctuation.",
				                            "Choose Different Name",
				                            JOptionPane.WARNING_MESSAGE);
			}
			// see if image with the same name exists
			else {
				// Everything from the last dot is dropped before comparing, unless that dot is the
				// first character, so "Beach.v2.jpg" becomes "Beach.v2". Existing names lose
				// everything from their last dot and are compared ignoring case.
				if (newName.lastIndexOf(".") > 0) {
					newName = newName.substring(0,
					  newName.lastIndexOf("."));
				}
				String oldName;
				Set imageIds = imageMain.getProject()
				  .getImageIds();
				boolean exists = false;

				for (java.util.Iterator it = imageIds.iterator(); it
				     .hasNext();) {
					oldName = imageMain.getProject()
					  .getImageById((String) it.next()).getName3();

					int periodIndex = oldName.lastIndexOf('.');

					if (periodIndex >= 0) {
						oldName = oldName.substring(0,
						  periodIndex);
					}

					if (newName.equalsIgnoreCase(oldName)) {
						exists = true;
						break;
					}
				}

				if (exists) {
					SwingUtils.showMessageLater((java.awt.Component) frame.getFrame(),
					    "<html>The name you have chosen is already used by another <p>"
					    +
					    "image in this project. Please choose a different name",
					                            "Choose Different Name",
					                            JOptionPane.WARNING_MESSAGE);
				} else {
					unique = true;
				}
			}
		}

		for (Iterator i = composite.getHandles().iterator(); i.hasNext(); ) {
			AlbumImage swarm = (AlbumImage) i.next();

			swarm.rotateCropSet();
		}
		File oldDir = null;

		// When the composite is dirty, the old copy must not keep the unsaved edits. An imported
		// composite is rolled back to its backup and rewritten with its crop sets added. A
		// composite never imported has its old directory deleted once the new one is written.
		if (composite.getDirty()) {
			if (imageMain.getProject()
			     .getImageIds()
			     .contains(composite.getImageDataId())) {

				restoreBackup();

				try {
					TemplatePanel2 sourceTemplate = new TemplatePanel2(this,
					  imageMain.getProject(),
					  composite.getTemplateFile(),
					  true);

					Iterator itt = sourceTemplate.getHandles().iterator();

					while (itt.hasNext()) {
						AlbumImage img = (AlbumImage) itt.next();

						img.ensureCropSetAdded();
					}

					Document doc =
					  sourceTemplate.toDocument(true,
					  true);
					OutputStream out =
					  new FileOutputStream(sourceTemplate
					  .getTemplateFile());

					((XmlDocument) doc).write(out);
					out.flush();
					out.close();
					sourceTemplate.dispose();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			// make a note of directory we are replacing, which will be deleted
			else {
				oldDir = composite.getDirectory();
			}
		}

		try {

			// save new composite
			setCursor(new java.awt.Cursor(java.awt.Cursor.WAIT_CURSOR));
			// The id is the current time in milliseconds and also names the new directory under
			// the templates folder.
			String newId = String.valueOf(System.currentTimeMillis());

			composite.setTemplateId(newId);
			File compDir = new File(getTemplatesFolder(), newId);

			composite.setDirectory(compDir);
			composite.getDirectory()
			  .mkdirs();
			composite.setDirty(true);

			// write description file
			composite.setDescription(newName);
			composite.writeDescription();

			Document doc = composite.toDocument(true, true);
			OutputStream out = new FileOutputStream(composite.getTemplateFile());
			try {
				((XmlDocument) doc).write(out);
				out.flush();
			} finally {
				out.close();
			}
			TemplateFlusher.copyProjectFiles(composite,
			                                 composite.getDirectory(),
			                                 false);
			// The id is cleared before the final saveIfModified. Its thumbnail step imports the
			// composite when no project image is found for the id.
			composite.setImageDataId("");
			autoSave();

			if (oldDir != null) {
				com.torberel.utils.FileUtils.deleteRecursively(oldDir);
			}
		} catch (Exception ex) {
			SwingUtils.showMessageLater((java.awt.Component) this,
			  new StringBuffer("<html>There was an error saving the Composite :<p>").append(ex.toString()).toString(),
			                            "Error Saving Composite",
			                            JOptionPane.ERROR_MESSAGE);
			ex.printStackTrace();
			return;
		}
		updateTitle(newName);

		ArrayList layers = composite.getLayers();
		Iterator layerIterator = layers.iterator();
		ImageLayer imageLayer;

		while (layerIterator.hasNext()) {
			imageLayer = (ImageLayer) layerIterator.next();
			imageLayer.refreshCropSet();
		}
		setCursor(new java.awt.Cursor(java.awt.Cursor.DEFAULT_CURSOR));
		// The composite was marked dirty above, so this call runs the full save and thumbnail
		// path.
		saveIfModified(false);
		resetHistory();
	}

	public void autoSave() {
		if (composite == null) {
			return;
		}
		SaveCanvas t = new SaveCanvas();

		t.run();
	}

	/**
	 * Appends a saved state to the undo stack, whose last entry is the most recent saved state.
	 * Any new state empties the redo stack, so redo works only until the next save. A state equal
	 * to the current top is not added again.
	 */
	private void pushHistory(Document snapshot) {
		if (undoStack.size() > 0 && snapshot.equals(undoStack.get(undoStack.size() - 1))) {
			return;
		}
		undoStack.add(snapshot);
		recordHistory = true;
		redoStack.clear();
		updateUndoRedoButtons();

		// allow undo of last nine states and current state
		if (undoStack.size() > 10) {
			undoStack.remove(0);
		}
	}

	public boolean hasHistoryAllowed() {
		return historyAllowed;
	}

	/**
	 * Renders the saved template file at the low-res size, writes the JPEG and pushes the image
	 * into the project. A composite not yet in the project is imported first. The render reads the
	 * file, so the XML must already be saved.
	 */
	public void updateThumbnail() throws Exception {
		try {
			if (composite == null) {
				return;
			}
			ImageProject project = imageMain.getProject();
			int lowResSize = SystemPreferences.getLowResSize();
			TemplatePanel2 tmp = new TemplatePanel2(this,
			  imageMain.getProject(),
			  composite.getTemplateFile(),
			  lowResSize,
			                                      true);
			BufferedImage image = tmp.renderPreview();

			if (image == null) {
				return;
			}
			com.torberel.utils.ImageUtils.writeJpegFile(image, tmp.getLowResFile(), .95f);

			ImageData img = project.getImageById(composite.getImageDataId());

			if (img == null) {
				// The new composite is selected only when it is the first composite in the project
				// and production studio mode is off. Otherwise the edit panel is put back on the
				// image it was showing.
				boolean select = (project.getCompositeGroup().getImages().size() == 0 && !ImageMain.isProductionStudio);
				ImageData current = imageMain.getEditPanel().getImage();
				boolean fire = false;

				if (project.getCompositeGroup().getImages().size() == 0) {
					fire = true;
				}
				importCompositeImage();
				if (select) {
					imageMain.getLightTablePanel().getLightTable().clearSelection();
					imageMain.getLightTablePanel().selectGroup(project.getAllImagesGroup());
					imageMain.showImage((Object) project.getImageById(composite.getImageDataId()));
					if (fire) {
						project.notifyGroupListChanged();
					}
				} else {
					imageMain.getEditPanel().setImage(current);
				}
				project.getImageById(composite.getImageDataId()).replaceImage(image);
			} else {
				img.replaceImage(image);

				Dimension size = new Dimension(image.getWidth(), image.getHeight());

				img.setOrigSize(size);
				img.setSize(size);
			}
			image.flush();

			saveInBackground(tmp);

			notifyCompositeUpdated(composite);
			// The dirty flag is cleared only after the image has been replaced and the listeners
			// notified. A failure before this point leaves the composite dirty.
			composite.setDirty(false);

			if (imageMain.getLightTablePanel().getGroup() == imageMain.getProject().getCompositeGroup()) {
				imageMain.getLightTablePanel().selectGroup(imageMain.getProject().getAllImagesGroup());
			}

			if (imageMain.getEditPanel().getImage() == img) {
				imageMain.getEditPanel().setImage(img);
			}
		} catch (OutOfMemoryError ex) {
			handleOutOfMemory();
		}
	}

	private class LocateImageText implements ImageLocator.CancelDialogText {
		public static final int CONTINUE_OPTION = 0;
		public static final int CANCEL_OPTION = 1;

		public String getTitle() {
			return "Cancel Renaming?";
		}

		public String getMessage() {
			return "Are you sure you want to cancel?\n"
			       + "By cancelling, the High-Res Original image\n"
			       + "file will not be located. As a result, the\n"
			       + "process of saving this composite to a PSD\n"
			       + "file will be cancelled.";
		}

		public String[] getOptions() {
			return new String[] {
			         "Continue locating file",
			         "Cancel"
			};
		}

		public int getDefaultOption() {
			return CONTINUE_OPTION;
		}

		public int getCancelOption() {
			return CONTINUE_OPTION;
		}
	}

	// counts the layers whose shadow has unsaved changes
	private int countTextLayers() {
		if (composite == null) {
			return 0;
		}

		ArrayList layers = composite.getLayers();
		int count = 0;

		for (Iterator iterator = layers.iterator(); iterator.hasNext(); ) {
			ImageLayer layer = (ImageLayer) iterator.next();

			if (layer.getShadow() != null && layer.getShadow().isDirty()) {
				count++;
			}
		}
		return count;
	}

	/**
	 * Imports the low-res file as a project image and stores its key in the composite before
	 * saving, so the written XML carries the image id. The best crop set is reset to the unit
	 * rectangle (0, 0, 1, 1).
	 */
	protected ImageData importCompositeImage() throws Exception, OutOfMemoryError {
		ImageProject project = imageMain.getProject();
		ImageData image = project.importImage(composite.getLowResFile(),
		  composite.getCompFileName(),
		                                        System.currentTimeMillis(),
		                                      true);

		composite.setImageDataId(image.getStorageKey());
		image.setTemplate(true);

		CropSet set = image.findBestCropSet(project.getCurrentOrder());

		set.setCropRect(new Rectangle2D.Double(0, 0, 1, 1));
		SaveCanvas save = new SaveCanvas();

		save.run();
		image.saveCropSets();
		project.saveProjectAsync();
		project.getAllImagesGroup().notifyListeners();
		return image;
	}

	/**
	 * Asks to save the current composite, then lets CompositeDialog create one. A changed
	 * composite reference means a new one was made. Returns the current composite, which is the
	 * old one if nothing was created.
	 */
	public TemplatePanel2 openNewComposite(String width, String height) {
		openMode = 1;

		if (!canClose()) {
			return null;
		}

		if (composite != null) {
			composite.clearSelection();
			clearFields();
		}

		TemplatePanel2 oldComposite = composite;
		ImageProject project = imageMain.getProject();

		new CompositeDialog(this,
		                       frame.getFrame(),
		                       project,
		                       width,
		                       height);

		if (oldComposite != this.composite) {
			saveInBackground(oldComposite);

			// Default guides come from the designer preferences, or from SystemPreferences in
			// production studio mode.
			boolean isGuides = false;
			if (ImageMain.isProductionStudio == false) {
				isGuides = ((Boolean) preferences.get("DefaultGuides")).booleanValue();
			} else {
				isGuides = SystemPreferences.getDefaultGuides();
			}

			if (isGuides) {
				applyDefaultGuides();
			}
			autoSave();
			frame.getTemplateList()
			  .resetIndex();
			// A new composite is last in navigation, so previous is enabled when anything exists
			// and next is off.
			previousButton.setEnabled(frame.getTemplateList()
			    .getThumbnailCount() != 0);
			nextButton.setEnabled(false);
			if (ImageMain.isProductionStudio == true) {
				imageMain.enableDesignerControls();
			}
		}
		if (composite != null) {
			setLockState(composite.isLocked());
		}
		return composite;
	}

	/**
	 * Disposes the template on a new normal-priority thread, and null is ignored. Callers must not
	 * use the template afterwards.
	 */
	public void saveInBackground(final TemplatePanel2 template) {
		if (template == null) {
			return;
		}
		Thread t = new Thread(new Runnable() {
			public void run() {
				try {
					template.dispose();
				} catch (OutOfMemoryError ex) {
					handleOutOfMemory();
				}
			}
		});
		t.setPriority(Thread.NORM_PRIORITY);
		t.start();
	}

	/**
	 * Installs the composite on the canvas and dialogs. When not embedded, it also wires the layer
	 * list, makes a backup, resets history and enables or disables the designer controls. The
	 * previous composite is disposed on a background thread after the switch.
	 */
	public void setComposite(TemplatePanel2 composite) {
		TemplatePanel2 oldComposite = this.composite;

		this.composite = composite;
		canvasView.setPage(this.composite);

		if (maskWindow != null) {
			maskWindow.setEditor(this.composite);
		}

		if (shadowWindow != null) {
			shadowWindow.setView(this.composite);
		}

		if (!embedded) {
			add(editorPanel, "3,3,3,6");
			if (composite != null) {
				setLockState(composite.isLocked());
				makeBackup();
			}
			relayout();
			setPreviewState(true);
		}
		if (!embedded) {
			if (this.composite != null) {
				imageMain.enableDesignerControls();
				this.composite.addListener(layerList);
				this.composite.fireDetailsChanged(this.composite.getLayers());
			} else {
				imageMain.disableDesignerControls();
				imageMain.getDesignerPanel().getCompositeEditor().toggleShadowWindow(false);
				imageMain.getDesignerPanel().getCompositeEditor().toggleMaskWindow(false);
			}
		}
		if (!embedded) {
			resetHistory();
		}
		saveInBackground(oldComposite);
		if (!embedded) {
			updateNavButtons();
			
			layerList.revalidate();
			layerList.repaint();
		}
	}

	/**
	 * Changes the enabled state recursively only when it differs, then passes it to the frame.
	 */
	public void setPreviewState(boolean active) {
		if (active && !isEnabled()) {
			SwingUtils.setEnabledRecursive(this, active);
		} else if (!active && isEnabled()) {
			SwingUtils.setEnabledRecursive(this, active);
		}
		frame.setEditable(active);
	}

	/**
	 * Starts a fresh history whose only entry is the composite as it is now, so undo stays
	 * disabled until another state is pushed. If serialising fails, the undo stack stays empty.
	 */
	protected void resetHistory() {
		undoStack = new ArrayList();
		redoStack = new ArrayList();
		recordHistory = true;
		historyAllowed = true;
		frame.setVisibleState(false);
		frame.setEnabledState(false);

		try {
			undoStack.add(composite.toDocument(true, true));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Replaces the composite with the template read from the file, after asking to save current
	 * changes. A read failure shows an error and keeps the current composite. The cursor is reset
	 * on every path.
	 */
	public void loadTemplate(File templateFile) {
		try {
			if (!canClose()) {
				return;
			}
			frame.getFrame()
				.setCursor(new Cursor(java.awt.Cursor.WAIT_CURSOR));

			TemplatePanel2 template = null;

			try {
				template = readTemplate(templateFile);
			} catch (Exception e) {
				e.printStackTrace();
				SwingUtils.showMessageLater((java.awt.Component) this,
				  new StringBuffer("There was an error loading your template:\n\n ").append(e.toString()).toString(),
				                            "Error",
				                            JOptionPane.ERROR_MESSAGE);
				frame.getFrame()
					.setCursor(new Cursor(java.awt.Cursor.DEFAULT_CURSOR));
				template = null;
			}

			if (template == null) {
				frame.getFrame()
					.setCursor(new Cursor(java.awt.Cursor.DEFAULT_CURSOR));

				return;
			}

			if (templateFile == null) {
				imageMain.disableDesignerControls();
				imageMain.getDesignerPanel().getCompositeEditor().toggleShadowWindow(false);
				imageMain.getDesignerPanel().getCompositeEditor().toggleMaskWindow(false);
			} else {
				imageMain.enableDesignerControls();
			}
			TemplatePanel2 oldTemplate = template;
			this.add(editorPanel, "3,3,3,6");
			setComposite(template);

			// oldTemplate holds the new template, so this is true once setComposite has installed
			// it, and the fields are cleared for a fresh selection.
			if (composite == oldTemplate) {
				clearFields();
			}

			frame.getFrame()
				.setCursor(new Cursor(java.awt.Cursor.DEFAULT_CURSOR));
		} catch (OutOfMemoryError ex) {
			handleOutOfMemory();
		}
	}

	protected TemplatePanel2 readTemplate(File logicFile) throws Exception {
		return new TemplatePanel2(this,
		                               imageMain.getProject(),
		                               logicFile,
		                               true);
	}

	/**
	 * The layer list is emptied even when no composite is open. The composite is disposed in the
	 * background before the field is cleared and the editor panel removed.
	 */
	public void closeComposite() {
		layerList.onDetailsChanged(new ArrayList());

		if (composite == null) {
			return;
		}
		canvasView.setRulersVisible(false);
		canvasView.removeAll();
		canvasView.invalidate();
		canvasView.validate();
		updateTitle("");
		this.invalidate();
		this.validate();
		this.repaint();

		if (isEnabled()) {
			SwingUtils.setEnabledRecursive(this, false);
		}
		saveInBackground(composite);
		composite = null;
		this.remove(editorPanel);
		canvasView.setPage((TemplatePanel2) null);
		this.invalidate();
		this.validate();
		this.repaint();
	}

	private File getBackupFile() {
		return new File(composite.getDirectory(), "backup.xml");
	}

	/**
	 * Replaces backup.xml with a copy of the current template file. Nothing happens if the
	 * template file does not exist yet.
	 */
	protected void makeBackup() {
		File sourceFile = composite.getTemplateFile();

		if (!sourceFile.exists()) {
			return;
		}
		File backupFile = getBackupFile();

		com.torberel.utils.FileUtils.deleteFile(backupFile);

		try {
			com.torberel.utils.FileUtils.copyFile(sourceFile, backupFile);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Copies backup.xml over the template file and keeps the current file in "tmp". The current
	 * file is put back if the copy fails or leaves no file. Returns false when there is no backup
	 * or the recovery copy also fails.
	 */
	protected boolean restoreBackup() {
		File sourceFile = composite.getTemplateFile();
		File backupFile = getBackupFile();

		if (backupFile == null || !backupFile.exists()) {
			return false;
		}
		File tempFile = new File(sourceFile.getParentFile(), "tmp");

		try {

			com.torberel.utils.FileUtils.copyFile(sourceFile, tempFile);
			com.torberel.utils.FileUtils.copyFile(backupFile, sourceFile);

			if (sourceFile.exists()) {
				com.torberel.utils.FileUtils.deleteFile(tempFile);
			} else {
				com.torberel.utils.FileUtils.copyFile(tempFile, sourceFile);
			}
		} catch (IOException e) {
			e.printStackTrace();

			if (tempFile.exists()) {
				try {
					com.torberel.utils.FileUtils.copyFile(tempFile, sourceFile);
				} catch (IOException ex) {
					ex.printStackTrace();
					return false;
				}
			} else {
				return false;
			}
		}
		return true;
	}

	/**
	 * The top of the undo stack is the current state, so at least two entries are needed. The top
	 * moves to the redo stack and the entry beneath it is loaded into the composite.
	 */
	public boolean undo() {
		if (undoStack.size() <= 1) {
			return false;
		}
		redoStack.add(undoStack.remove(undoStack.size() - 1));
		frame.setVisibleState(true);

		Document doc = (Document) undoStack.get(undoStack.size() - 1);

		recordHistory = false;
		historyAllowed = true;

		try {
			composite.loadDocument(doc);
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		this.relayout();
		refreshAfterUndo();
		composite.setDirty(true);
		composite.setAllowImage(true);
		return true;
	}

	/**
	 * With no layers left, the fields are cleared and the undo and redo buttons keep their current
	 * state. Otherwise the fields show the first layer.
	 */
	private void refreshAfterUndo() {
		ArrayList layers = composite.getLayers();

		if (layers.size() == 0) {
			this.clearFields();
			return;
		}
		updateUndoRedoButtons();
		this.refreshFieldsFromLayer((ImageLayer) layers.get(0));
		composite.fireDetailsChanged(layers);
	}

	/**
	 * Redo is offered whenever the redo stack has an entry. Undo needs two undo entries because
	 * the last one is the current state.
	 */
	protected void updateUndoRedoButtons() {
		if (redoStack.size() <= 0) {
			frame.setVisibleState(false);
		} else {
			frame.setVisibleState(true);
		}

		if (undoStack.size() <= 1) {
			frame.setEnabledState(false);
		} else {
			frame.setEnabledState(true);
		}
	}

	/**
	 * Moves the newest redo entry back onto the undo stack and loads it, making it the current top
	 * again.
	 */
	public boolean redo() {
		if (redoStack.size() <= 0) {
			return false;
		}
		historyAllowed = false;
		recordHistory = true;

		Document doc = (Document) redoStack.get(redoStack.size() - 1);

		undoStack.add(redoStack.remove(redoStack.size() - 1));

		try {
			composite.loadDocument(doc);
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		this.relayout();
		refreshAfterUndo();
		composite.setDirty(true);
		composite.setAllowImage(true);
		return true;
	}

	public boolean canClose() {
		return saveIfModified(true);
	}

	/**
	 * Saves the composite if it is dirty or any layer shadow has unsaved edits. It returns false
	 * if the user cancels or any step fails. memoryFailed is reset first, so an out-of-memory
	 * report from any step of this save forces a false result.
	 */
	public boolean saveIfModified(boolean prompt) {
		memoryFailed = false;
		if (composite == null)
			return true;

		System.gc();

		int textLayerCount = countTextLayers();

		if (!composite.getDirty() && textLayerCount == 0) {
			return true;
		}

		if (prompt) {
			// show dialog asking whether user wants to save the composite
			String message =
			  "<html>Your composite image has been modified. <p>Would you like to save it now?";
			String[] options = { "Cancel", "Don't Save", "Save Now" };
			int selection = JOptionPane.showOptionDialog(this,
			    message,
			    "Save Composite?",
			    JOptionPane.YES_NO_OPTION,
			    JOptionPane.QUESTION_MESSAGE,
			    null,
			    options,
			    options[2]);

			// Indices follow the options array: 0 is Cancel, 1 is Don't Save and 2 is Save Now.
			if (selection == 0 || selection == JOptionPane.CLOSED_OPTION) {
				return false;
			} else if (selection == 1) {
				composite.resetHandles();

				// A composite already imported into the project is rolled back to its backup on
				// disk. One whose id is not among the project images has its whole directory
				// deleted.
				if (imageMain.getProject()
				     .getImageIds()
				     .contains(composite.getImageDataId())) {

					restoreBackup();
					try {
						TemplatePanel2 sourceTemplate =
						  new TemplatePanel2(this,
						  imageMain.getProject(),
						  composite.getTemplateFile(),
						                     true);

						Iterator itt = sourceTemplate.getHandles().iterator();

						while (itt.hasNext()) {
							AlbumImage img = (AlbumImage) itt.next();
							img.ensureCropSetAdded();
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				} else {
					com.torberel.utils.FileUtils.deleteRecursively(composite.getDirectory());
				}
				closeComposite();
				return true;
			}
		}

		if (!embedded && this instanceof CompositeEditorPanel == false) {
			if (ImageMain.isProductionStudio == false && ((Boolean) preferences.get("EnableAlignmentVerification")).booleanValue() == true) {
				LayerAlignmentPanel.checkAlignment(composite);
			} else if (SystemPreferences.getShowLayerGuideLines()) {
				LayerAlignmentPanel.checkAlignment(composite);
			}
		}

		boolean result = true;


		Graphics g = null;

		// Paints this panel and the frame at once, so the screen is current before the save ties
		// up this thread.
		if (!embedded) {
			g = getGraphics();
			paint(g);
			g.dispose();
			g = frame.getFrame()
				.getGraphics();
			frame.getFrame()
				.paint(g);
			g.dispose();
		}

		setCursor(new Cursor(java.awt.Cursor.WAIT_CURSOR));


		final CompositeEditor self = this;

		// These flags are read by the progress thread and by reportMemoryError, so they are
		// changed under this object's lock.
		synchronized (self) {
			saveInProgress = true;
			savingThumbnail = true;
		}

		if (!embedded) {
			// The save runs on the calling thread, so the progress dialog is repainted by hand
			// from its own thread. The loop ends once savingThumbnail is cleared in the finally
			// block below.
			Thread t = new Thread() {
				public void run() {
					thumbnailDialog =
					  new MessageDialog(frame.getFrame(),
					  "Saving",
					                    "Please wait...",
					                    ResourceLoader
					                             .loadImageIcon("hourglass.gif"));
					thumbnailDialog
						.setCursor(new Cursor(java.awt.Cursor.WAIT_CURSOR));

					boolean loop = true;
					long startTime = 0;

					while (loop) {
						synchronized (self) {
							loop = savingThumbnail;
						}
						if (loop) {
							Graphics g = null;
							try {
								g = thumbnailDialog.getGraphics();
								thumbnailDialog.paint(g);
								long elapsed = FRAME_INTERVAL_MS;

								if (startTime != 0) {
									elapsed = elapsed - (System
									  .currentTimeMillis() - startTime);
								}
								startTime = System.currentTimeMillis();

								if (elapsed > 0) {
									Thread.sleep(elapsed);
								}
							} catch (InterruptedException ex) {
							} finally {
								if (g != null) {
									g.dispose();
								}
							}
						}
					}

					thumbnailDialog
						.setCursor(new Cursor(java.awt.Cursor.DEFAULT_CURSOR));
					thumbnailDialog.dispose();
				}
			};

			t.setPriority(Thread.MAX_PRIORITY);
			t.start();
		}

		// Order matters. Shadow edits are flushed and layer content is saved before the XML is
		// written. autoSave writes the XML before updateThumbnail renders a fresh copy from that
		// file. An empty text layer makes the result false but does not stop the save.
		try {
			if (textLayerCount > 0) {
				flushTextLayers();
			}

			saveLayers();

			if (!allTextLayersReady()) {
				result = false;
			}
			finishLayers();

			// save latest version before generating the thumbnail
			autoSave();

			// Switching from saveInProgress to thumbnailInProgress makes an out-of-memory report
			// say that the composite was saved and only the thumbnail failed.
			try {
				synchronized (self) {
					saveInProgress = false;
					thumbnailInProgress = true;
				}
				updateThumbnail();

				// The backup is refreshed only after a successful thumbnail update, so a later
				// Don't Save rolls back to this saved state.
				makeBackup();

			} catch (Exception e) {
				e.printStackTrace();
				SwingUtils.showMessageLater((java.awt.Component) this,
				  new StringBuffer("<html>There was an error trying to update this composite's <p>"
				    +
				  "thumbnail image. Please note that the composite information  <p>"
				    +
				  "was saved successfully, so you should not loose any of <p>"
				    + "your modifications. Please try to close ").append(ImageMain.appName).append(", <p>").append("re-open this composite image, and then save it again. If <p>")
				   .append("this continues to be a problem, please report the following <p>")
				   .append("error to Northwind Imaging: <p><p>")
				   .append(e.toString())
				   .toString(),
				    "Error Updating Thumbnail",
				                            JOptionPane.WARNING_MESSAGE);
				result = false;
			}
		} catch (Exception e) {
			System.err.println(new StringBuffer().append(e.getClass())
			                   .append(" ")
			                   .append(e.getMessage())
			                   .toString());
			e.printStackTrace();
			result = false;
		} catch (OutOfMemoryError ex) {
			handleOutOfMemory();
			result = false;
		} finally {
			synchronized (self) {
				saveInProgress = false;
				thumbnailInProgress = false;
				savingThumbnail = false;
			}
			setCursor(new Cursor(java.awt.Cursor.DEFAULT_CURSOR));
		}
		if (memoryFailed) {
			result = false;
		}
		return result;
	}

	private void flushTextLayers() throws Exception {
		ArrayList layers = composite.getLayers();
		int offset = 1;

		for (Iterator iterator = layers.iterator(); iterator.hasNext(); ) {
			ImageLayer layer = (ImageLayer) iterator.next();

			if (layer.getShadow() != null && layer.getShadow().isDirty()) {
				layer.getShadow().saveLowResolution();
				layer.getShadow().setDirty(false);
			}
			offset++;
		}
	}

	private boolean allTextLayersReady() throws Exception {
		boolean complete = true;
		ImageLayer layer;
		ArrayList layers = composite.getLayers();

		for (Iterator iterator = layers.iterator(); iterator.hasNext(); ) {
			layer = (ImageLayer) iterator.next();

			if (layer instanceof TextLayer) {
				if (!((TextLayer) layer).hasContent()) {
					complete = false;
				}
			}
		}
		return complete;
	}

	private void finishLayers() throws Exception {
		ImageLayer layer;
		ArrayList layers = composite.getLayers();

		for (Iterator iterator = layers.iterator(); iterator.hasNext(); ) {
			layer = (ImageLayer) iterator.next();

			if (layer instanceof TextLayer) {
				continue;
			}
			layer.saveMask();
		}
	}

	private void saveLayers() throws Exception {
		saveLayerContent(composite);
	}

	public void saveLayerContent(TemplatePanel2 template)
	  throws Exception {

		ImageLayer layer;
		ArrayList layers = template.getLayers();

		for (Iterator iterator = layers.iterator(); iterator.hasNext(); ) {
			layer = (ImageLayer) iterator.next();

			if (layer instanceof TextLayer) {
				continue;
			}
			layer.getFirstArea().resetFiles();
		}
	}

	/**
	 * Adds 3 for each non-text layer whose first area has an active mask.
	 */
	public int countMaskedLayers(TemplatePanel2 template)
	  throws Exception {

		ImageLayer layer;
		ArrayList layers = template.getLayers();
		int maskTotal = 0;
		Iterator iterator = layers.iterator();

		while (iterator.hasNext()) {
			layer = (ImageLayer) iterator.next();

			if (layer instanceof TextLayer) {
				continue;
			}

			if (layer.getFirstArea().imageArea.needsRendering()) {
				maskTotal += 3;
			}
		}

		return maskTotal;
	}


	/**
	 * Applies a template file to the composite. With no composite, a new one of the template's
	 * size is opened first; otherwise the user may swap, create a new one or cancel. Files are
	 * copied in two passes: the first runs synchronously and the rest on a background thread.
	 */
	public void loadTemplateFile(File templateFile, boolean silent) {
		// The prompt is shown only while the composite is pressed or rendering. Callers passing
		// silent true never see it.
		if (!silent && composite != null) {
			silent = !composite.isPressed() && !composite.getRendering();
		}

		frame.getFrame()
			.setCursor(new Cursor(java.awt.Cursor.WAIT_CURSOR));

		TemplatePanel2 template = null;

		try {
			template = new TemplatePanel2(this,
			  imageMain.getProject(),
			  templateFile,
			                              true);
		} catch (Exception e) {
			e.printStackTrace();
			SwingUtils.showMessageLater((java.awt.Component) this,
			  new StringBuffer("<html>There was an error loading your template:<p><p> ").append(e.toString()).toString(),
			                            "Error",
			                            JOptionPane.ERROR_MESSAGE);
			frame.getFrame()
				.setCursor(new Cursor(java.awt.Cursor.DEFAULT_CURSOR));
			return;
		}
		frame.getFrame()
			.setCursor(new Cursor(java.awt.Cursor.DEFAULT_CURSOR));

		if (composite == null) {
			// Whole sizes are passed without decimals, so 8.0 becomes "8" and 8.5 stays "8.5".
			openNewComposite(template.getTemplateWidth() == (int) template.getTemplateWidth()
			    ? String.valueOf((int) template.getTemplateWidth())
			    : String.valueOf(template.getTemplateWidth()),
			  template.getTemplateHeight() == (int) template.getTemplateHeight()
			    ? String.valueOf((int) template.getTemplateHeight())
			    : String.valueOf(template.getTemplateHeight()));

			if (composite == null) {
				return;
			}
		} else if (!silent) {
			// prompt user whether to swap the new layout in, or create a new composite
			String message =
			  "<html>Do you want to swap the current template or <p>create a new Composite Image?";
			String[] options = { "Cancel", "Swap Template", "Create New" };
			int selection = JOptionPane.showOptionDialog(this,
			    message,
			    "New or Swap?",
			    JOptionPane.YES_NO_OPTION,
			    JOptionPane.QUESTION_MESSAGE,
			    null,
			    options,
			    options[1]);
			// Index 0 is Cancel, 1 is Swap (which continues below) and 2 is Create New. The loaded
			// template is disposed whenever it is not used.
			if (selection == 0) {
				try {
					template.dispose();
				} catch (Exception e) {
					e.printStackTrace();
				}
				return;
			} else if (selection == 2) {
				TemplatePanel2 oldTemplate = composite;
				openNewComposite(template.getTemplateWidth() == (int) template.getTemplateWidth()
				    ? String.valueOf((int) template.getTemplateWidth())
				    : String.valueOf(template.getTemplateWidth()),
				  template.getTemplateHeight() == (int) template.getTemplateHeight()
				    ? String.valueOf((int) template.getTemplateHeight())
				    : String.valueOf(template.getTemplateHeight()));

				if (oldTemplate == composite || composite == null) {
					frame.getFrame()
						.setCursor(new Cursor(java.awt.Cursor.DEFAULT_CURSOR));

					try {
						template.dispose();
					} catch (Exception e) {
						e.printStackTrace();
					}
					return;
				}
			}
		}

		if (composite != null && !confirmAspectRatio(composite, template)) {
			frame.getFrame()
				.setCursor(new Cursor(java.awt.Cursor.DEFAULT_CURSOR));

			return;
		}

		frame.getFrame()
			.setCursor(new Cursor(java.awt.Cursor.WAIT_CURSOR));
		File imagesDir = TemplateFlusher.getImagesDir(composite);
		File compDir = composite.getDirectory();

		try {
			// The template's layout replaces the composite's, keeping the composite's images.
			composite.reloadDocument(template.toDocument(false, true));
			copyHighResFiles(templateFile.getParentFile(),
			    imagesDir,
			    compDir,
			    template);
			composite.setDescription(TemplateFlusher.readDescription(templateFile.getParentFile()));

			// copy the mask files of layers that use one
			Iterator iterator = composite.getLayers().iterator();

			while (iterator.hasNext()) {
				ImageLayer layer = (ImageLayer) iterator.next();
				// Mask files are copied from the Masks folder beside the template file.
				AlbumImage image = layer.getFirstArea();

				if (image != null && image.getUserMaskFile() != null) {
					TemplateFlusher
					  .copyMaskFiles(compDir, new File(new StringBuffer(String.valueOf(templateFile.getParent())).append(File.separator).append("Masks").toString(), image
					                 .getUserMaskFile()
					                 .getName()), image, layer.getShadow());
				}
			}

			autoSave();
			composite.repaint();

			copyFilesAsync(templateFile.getParentFile(),
			    imagesDir,
			    compDir,
			    template);

		} catch (Exception ex) {
			ex.printStackTrace();
			SwingUtils.showMessageLater((java.awt.Component) this,
			  new StringBuffer("<html>There was an error loading your template:<p><p> ").append(ex.toString()).toString(),
			                            "Error",
			                            JOptionPane.ERROR_MESSAGE);
			frame.getFrame()
				.setCursor(new Cursor(java.awt.Cursor.DEFAULT_CURSOR));
			return;
		}
		frame.getFrame()
			.setCursor(new Cursor(java.awt.Cursor.DEFAULT_CURSOR));
		relayout();
	}

	public void updateNavButtons() {
		previousButton.setEnabled(frame.getTemplateList()
			.hasPrevious());
		nextButton.setEnabled(frame.getTemplateList()
			.hasNext());
	}

	/**
	 * An imported composite steps through project files, and one not imported steps through
	 * template files.
	 */
	public void previousLayout() {
		ImageData img = imageMain.getProject().getImageById(composite.getImageDataId());
		File file = null;

		if (img == null) {
			file = frame.getTemplateList()
			  .previous();
		} else {
			file = frame.getTemplateList()
			  .previous();
		}

		if (file == null) {
			return;
		}
		TemplatePanel2 oldTemplate = composite;

		this.loadTemplate(file);

		if (oldTemplate == composite) {
			frame.getTemplateList()
			  .advance();
		}
	}

	/**
	 * With no next file, a blank composite is opened instead.
	 */
	public void nextLayout() {
		File file = null;

		file = frame.getTemplateList()
		       .next();

		if (file == null) {
			openNewComposite((String) null, (String) null);
			return;
		}
		TemplatePanel2 oldTemplate = composite;

		this.loadTemplate(file);

		if (oldTemplate == composite) {
			frame.getTemplateList()
			  .retreat();
		}
	}

	protected static void copyHighResFiles(File sourceDir,
	                                       File destDir,
	                                       File destFolder,
	                                       TemplatePanel2 template)
	  throws IOException {

		ImageLayer layer;
		AlbumImage albumImage;

		for (Iterator iter = template.getLayers().iterator();
		     iter.hasNext();) {
			layer   = (ImageLayer) iter.next();
			albumImage = layer.getFirstArea();

			if (layer.getShadow() != null) {
			    TemplateFlusher.
			        copyImageFiles(sourceDir,
			                       destFolder,
			                       layer.getShadow(),
			                       true,
			                       false);
			}

			if (albumImage instanceof AlbumImage2) {
				TemplateFlusher.
				    copyImageLayerFiles(sourceDir,
				                        destFolder,
				                        (AlbumImage2) albumImage,
				                        true,
				                        false);
			}
		}
	}

	/**
	 * Second copy pass, on a minimum-priority thread. It copies content files, shadow and
	 * image-layer files with the flags reversed from copyHighResFiles, and layer opacity files.
	 * Errors are shown in a dialog, and out of memory goes to the template's editor.
	 */
	protected static void copyFilesAsync(final File sourceDir,
	                                     File destDir,
	                                     final File destFolder,
	                                     final TemplatePanel2 template) throws IOException {

		Thread t = new Thread(new Runnable() {
			public void run() {
				try {
					ImageLayer layer;
					AlbumImage albumImage;

					for (Iterator iterator = template.getLayers().iterator();
					iterator.hasNext(); ) {
						layer = (ImageLayer) iterator.next();
						albumImage = layer.getFirstArea();

						if (albumImage != null) {
							TemplateFlusher.copyContentFile(sourceDir,
							    destFolder,
							    albumImage);
						}

						if (layer.getShadow() != null) {
							TemplateFlusher.
							    copyImageFiles(sourceDir,
							                   destFolder,
							                   layer.getShadow(),
							                   false,
							                   true);
						}

						if (albumImage instanceof
						    AlbumImage2) {
							TemplateFlusher.
							    copyImageLayerFiles(sourceDir,
							                        destFolder,
							                        (AlbumImage2) albumImage,
							                        false,
							                        true);
						}
						TemplateFlusher.copyLayerOpacityFile(sourceDir,
						    destFolder,
						    layer);
					}
				} catch (Exception e) {
					e.printStackTrace();
					SwingUtils.showMessageLater((java.awt.Component) null,
					    "<html>There was an error copying the high-resolutions files <p>"
					    +
					    "necessary to print this template at the lab. Please <p>"
					    +
					    "try to recreate this composite image, and if you <p>"
					    +
					    "continue to have this problem please report the <p>"
					    + "following error to Northwind Imaging: <p><p>" +
					    e,
					                                "Error Copying Files",
					                                JOptionPane.ERROR_MESSAGE);
				} catch (OutOfMemoryError ex) {
					template.getEditor()
						.handleOutOfMemory();
				}
			}
		});

		t.setPriority(Thread.MIN_PRIORITY);
		t.start();
	}

	public void reportImage(ImageData img, CropSet set, AlbumImage albumImage) {
		if (frame instanceof LayerHost) {
			frame.addLayerTo(img, set, albumImage);
		}
	}

	private boolean confirmAspectRatio(TemplatePanel2 template1,
	                                   TemplatePanel2 template2) {
		// check aspect ratio
		if (template1.getTemplateWidth() / template1.getTemplateHeight()
		    == template2.getTemplateWidth() / template2.getTemplateHeight()) {
			return true;
		}

		String message =
		  "<html>The layout you have selected has a different aspect ratio <p>"
		  + "than the image composite you are designing. Do you want to <p>"
		  + "make the layout fit the composite, or cancel?";
		String[] options = { "Cancel", "Make Template Fit" };
		int selection = JOptionPane.showOptionDialog(this,
		  message,
		  "Different Aspect Ratios",
		  JOptionPane.YES_NO_OPTION,
		  JOptionPane.INFORMATION_MESSAGE,
		  null,
		  options,
		  options[1]);

		if (selection == 1) {
			return true;
		} else {
			return false;
		}
	}

	public RulerPanel getCanvasView() {
		return canvasView;
	}

	public JPanel getEditorPanel() {
		return editorPanel;
	}

	public TemplatePanel2 getComposite() {
		return composite;
	}

	public PreferencesPanel getPreferences() {
		return preferences;
	}

	/**
	 * Nudge keys are ignored while any of these fields has focus.
	 */
	public boolean hasTextFocus() {
		if (rotationField.hasFocus() || widthField.hasFocus() ||
		     heightField.hasFocus() || xField.hasFocus() ||
		     yField.hasFocus() || opacityField.hasFocus()) {
			return true;
		}
		return false;
	}

	public void requestEditorFocus() {
		this.requestFocusInWindow();
	}

	public void mouseMoved(MouseEvent e) {
	}

	public void mouseDragged(MouseEvent e) {
	}

	/**
	 * A press on the opacity field opens the slider popup unless a frame layer is selected. Other
	 * presses go to the composite with the point replaced by (-1000, -1000), outside its area.
	 */
	public void mousePressed(MouseEvent e) {
		if (composite == null) {
			return;
		}

		String name = null;
		Object source = e.getSource();

		if (source instanceof java.awt.Component) {
			name = ((java.awt.Component) source).getName();
		}
		requestEditorFocus();

		if (e.getSource()
		     .equals(opacityField)) {
			boolean hasFrame = false;
			ArrayList selected = composite.getSelected();

			for (int x = 0; x < selected.size(); x++) {
				if (selected.get(x) instanceof FrameLayer) {
					SwingUtils.showMessageLater((java.awt.Component) frame.getFrame(),
					    "<html>The opacity cannot be set for a frame layer. <p>",
					                            "Error",
					                            JOptionPane.WARNING_MESSAGE);
					hasFrame = true;
					break;
				}
			}

			if (!hasFrame) {
				toggleShadowWindowTitle();
			}
		} else if ("rotateimageright".equals(name) || "rotateimageleft".equals(name)) {
			if (composite != null) {
				composite.setSuspended(true);
			}
		} else if (composite != null) {
			Point point = e.getPoint();
			Point editorPanelLocation = editorPanel.getLocation();
			Point locationOfCanvasView = canvasView.getScrollPane().getLocation();
			Dimension canvasDimension = canvasView.getPreferredSize();

			// in add layer mode, ignore clicks outside the canvas
			if (isAddLayerSelected()) {
				if (point.x - locationOfCanvasView.x - editorPanelLocation.x < 0 ||
					point.y - locationOfCanvasView.y - editorPanelLocation.y < 0 ||
					canvasDimension.getWidth() - point.x - editorPanelLocation.x < 0 ||
					canvasDimension.getHeight() - point.y - editorPanelLocation.y < 0) {
					return;
				}
			}
			MouseEvent mouseEvent = new MouseEvent((java.awt.Component) e.getSource(),
			  e.getID(),
			  e.getWhen(),
			  e.getModifiers(),
			  -1000,
			  -1000,
			  1,
			  false);

			composite.mousePressed(mouseEvent);
		}
	}

	public void mouseReleased(MouseEvent e) {
		String name = null;
		Object source = e.getSource();

		if (source instanceof java.awt.Component) {
			name = ((java.awt.Component) source).getName();
		}

		if ("rotateimageright".equals(name) || "rotateimageleft".equals(name)) {
			if (composite != null) {
				composite.setSuspended(false);
				composite.setDirty(true);
			}
		}
	}

	/**
	 * A click on this panel ends add-layer mode.
	 */
	public void mouseClicked(MouseEvent e) {
		if (composite == null) {
			return;
		}

		if (isAddLayerSelected()) {
			setAddLayerMode(false);
		}
	}

	public void mouseEntered(MouseEvent e) {
		hideEffectsMenu();
		pointerInside = true;
	}

	public void mouseExited(MouseEvent event) {
		pointerInside = false;
	}

	public boolean isPointerInside() {
		return pointerInside;
	}

	/**
	 * Zoom shortcuts are removed while a size or rotation field has focus, so "=", "-" and "+"
	 * typed there go into the field. focusLost installs them again.
	 */
	public void focusGained(FocusEvent e) {
		if (e.getComponent() != null &&
		     SystemPreferences.getShowTemplateDesignerTools()) {
			String name = e.getComponent().getName();

			if (name == null) {
				return;
			}

			if (name.equals("sizeh") || name.equals("sizew") ||
			     name.equals("sizex") || name.equals("sizey")) {

				this.removeZoomKeys();

				JTextField tf = (JTextField) e.getComponent();
				String value = tf.getText();

				if ((value == null || "".equals(value)) ||
				     !tf.isVisible()) {
					return;
				}
				// Selects the whole value so that typing replaces it. Empty or hidden fields are
				// left alone.
				tf.selectAll();
			} else if (name.equals("rotation")) {
				this.removeZoomKeys();
			}
		}
	}

	public void focusLost(FocusEvent e) {
		String name = e.getComponent().getName();

		if (name == null) {
			return;
		}

		if (name.equals("sizeh") || name.equals("sizew") ||
		     name.equals("sizex") || name.equals("sizey")) {
			this.installZoomKeys();
			Iterator it = composite.getSelected().iterator();

			while (it.hasNext()) {
				Object o = it.next();

				if (!(o instanceof TextLayer)) {
					((ImageLayer) o).getFirstArea().getCropSet();
				}
			}
			repaint();
			return;
		}

		if (name.equals("rotation")) {
			this.installZoomKeys();
		}
	}

	public void insertUpdate(DocumentEvent e) {
		onFieldEdited(e);
	}

	public void removeUpdate(DocumentEvent e) {
		onFieldEdited(e);
	}

	public void changedUpdate(DocumentEvent e) {
		onFieldEdited(e);
	}

	/**
	 * Handles document changes from the size and rotation fields. Each field's document carries a
	 * "name" property that routes the edit. Programmatic updates are ignored through settingFields
	 * and updatingFields.
	 */
	private void onFieldEdited(DocumentEvent e) {
		if (settingFields) {
			return;
		}
		String name = (String) e.getDocument()
		  .getProperty("name");

		if (name == null) {
			return;
		}

		if (updatingFields) {
			return;
		}
		String text;

		try {
			text = e.getDocument()
			  .getText(0, e.getDocument().getLength());
		} catch (BadLocationException ex) {
			SwingUtils.showMessageLater((java.awt.Component) frame.getFrame(),
			    new StringBuffer("<html>There was a problem saving your preferences. <p>Please notify Northwind Imaging of the following error : <p><p>").append(ex)
			    .toString(),
			                            "Error",
			                            JOptionPane.ERROR_MESSAGE);
			return;
		}

		// Opacity text reaches the slider only while the opacity popup is open.
		if (name.equals("opacity")) {
			int i;

			try {
				i = Integer.parseInt(text);
			} catch (Exception e1) {
				SwingUtils.showMessageLater((java.awt.Component) frame.getFrame(),
				                            "Please use whole numbers only.", "Bad value", JOptionPane.WARNING_MESSAGE);
				return;
			}

			if (opacityPopup == null || opacitySlider == null) {
				return;
			}
			opacitySlider.setValue(i);
		} else if (name.equals("x") || name.equals("y") ||
		     name.equals("w") || name.equals("h")) {
			applyBoundsField(name);
		} else if (name.equals("rotation")) {
			if (settingFields) {
				return;
			}
			// updatingRotation keeps refreshFieldsFromLayer from rewriting this field while the
			// rotation is applied. Text that is not an integer, such as a lone "-" while typing,
			// is ignored.
			updatingRotation = true;

			try {
				int rotation = Integer.parseInt(text);

				composite.rotateSelectedLayers(rotation);
			} catch (NumberFormatException e1) {
				return;
			} finally {
				updatingRotation = false;
			}
		}
	}


	public void removeSelectedLayer() {
		if (composite != null) {
			composite.deleteSelected();
		}
	}

	public void nudgeLeft(boolean inchSteps) {
		if (composite != null && !hasTextFocus()) {
			composite.nudgeSelectedLeft(inchSteps);
		}
	}

	public void nudgeRight(boolean inchSteps) {
		if (composite != null && !hasTextFocus()) {
			composite.nudgeSelectedRight(inchSteps);
		}
	}

	public void nudgeUp(boolean inchSteps) {
		if (composite != null && !hasTextFocus()) {
			composite.nudgeSelectedUp(inchSteps);
		}
	}

	public void nudgeDown(boolean inchSteps) {
		if (composite != null && !hasTextFocus()) {
			composite.nudgeSelectedDown(inchSteps);
		}
	}

	/**
	 * The stored preference is saved, but the flag in effect needs both the grid toggle and the
	 * CustomGuides preference.
	 */
	public void toggleCustomGuides(boolean state) {
		SystemPreferences.setShowCustomGuideLines(state);
		SystemPreferences.saveSettings();
		setCustomGuides(gridToggle.isSelected() && ((Boolean) preferences.get("CustomGuides")).booleanValue());
	}

	public void setCustomGuides(boolean state) {
		customGuides = state;
	}

	public void toggleLayerGuides(boolean state) {
		SystemPreferences.setShowLayerGuideLines(state);
		SystemPreferences.saveSettings();
		setLayerGuides(gridToggle.isSelected() && ((Boolean) preferences.get("LayerGuides")).booleanValue());
	}

	public void setLayerGuides(boolean state) {
		layerGuides = state;
	}

	public void toggleSnapToGrid(boolean state) {
		SystemPreferences.setEnableSnapToGrid(state);
		SystemPreferences.saveSettings();

		setSnapToGrid(gridToggle.isSelected() && ((Boolean) preferences.get("SnapToGrid")).booleanValue());
	}

	/**
	 * In production studio mode the value is also saved to the preferences.
	 */
	public void setSnapToGrid(boolean state) {
		if (ImageMain.isProductionStudio) {
			snapToGrid = state;
			SystemPreferences.setEnableSnapToGrid(snapToGrid);
			SystemPreferences.saveSettings();
		} else {
			snapToGrid = state;
		}
	}

	public boolean isCustomGuides() {
		return customGuides;
	}

	public boolean isLayerGuides() {
		return layerGuides;
	}

	public boolean isSnapToGrid() {
		return snapToGrid;
	}

	public void actionPerformed(ActionEvent e) {
		String action = e.getActionCommand();

		if (action == null) {
			return;
		}

		if (action.equals("addlayer")) {
			// Exactly button 1 plus Shift (16 | 1 = 17) duplicates the selection instead of
			// entering add-layer mode.
			if (e.getModifiers() == (InputEvent.BUTTON1_MASK | ActionEvent.SHIFT_MASK)) {
				if (composite != null) {
					composite.duplicateSelected();
				}
				setAddLayerMode(false);
			} else {
				setAddLayerMode(addLayerToggle.isSelected());
			}
		} else if (action.equals("sizex") || action.equals("sizey") || action.equals("sizew") || action.equals("sizeh")) {
			applyBoundsField(action);
		} else if (action.equals("removelayer")) {
			// The remove button's command goes to removeSelectedLayer, which deletes the
			// selected layers.
			removeSelectedLayer();
		} else if (action.equals("lock")) {
			toggleLock();
		} else if (action.equals("selecttint")) {
			openLayerColorChooser();
		} else if (action.equals("showopacity")) {
			toggleShadowWindowTitle();
		} else if (action.equals("text")) {
			if (composite != null) {
				if (((JToggleButton) e.getSource()).isSelected()) {
					composite.setCursor(new Cursor(java.awt.Cursor.TEXT_CURSOR));
				} else {
					composite.setCursor(new Cursor(java.awt.Cursor.DEFAULT_CURSOR));
				}
			}
		} else if (action.equals("previouslayout")) {
			// prev composite
			previousLayout();
		} else if (action.equals("nextlayout")) {
			// next composite or load blank
			nextLayout();
		} else if (action.equals("selectbordertint")) {
			openBorderColorChooser();
		} else if (action.equals("selecttint")) {
			openLayerColorChooser();
		} else if (action.equals("rotateimageright")) {
			if (composite != null) {
				// The tilt buttons pass +1 or -1 to resizeSelectedLayers for each action event.
				composite.resizeSelectedLayers(1);
			}
		} else if (action.equals("rotateimageleft")) {
			if (composite != null) {
				composite.resizeSelectedLayers(-1);
			}
		} else if (action.equals("movenudge")) {
			nudgeMode = ((JToggleButton) e.getSource()).isSelected();
			composite.repaint();
		} else if (action.equals("movegridoptions")) {
			refreshGuides();
		} else if (action.equals("showeffects")) {
			if (effectsPopup != null) {
				hideEffectsMenu();
			} else {
				showEffectsMenu((java.awt.Component) e.getSource());
			}
		} else if (action.endsWith("showtools")) {
			toggleToolsPanel();
		} else if (action.equals("cancel")) {
		} else if (action.equals("OK")) {
			if (borderColorMode) {
				applyBorderColor();
			} else {
				applyLayerColor();
			}
		} else if (action.equals("swapunitofmeasure")) {
			// The null command makes applyBoundsField apply all four fields under the new unit.
			useInches = !useInches;
			this.applyBoundsField((String) null);
		}
	}

	/**
	 * Local names shadow the fields of the same name, and those fields are not changed here.
	 */
	public void refreshGuides() {
		boolean grid = gridToggle.isSelected();
		boolean ruler = ((Boolean) preferences.get("Ruler")).booleanValue();
		boolean layerGuides = ((Boolean) preferences.get("LayerGuides")).booleanValue();
		boolean customGuides = ((Boolean) preferences.get("CustomGuides")).booleanValue();

		frame.setFlags(grid, ruler, layerGuides, customGuides);
		this.invalidate();
		this.validate();
		this.repaint();
	}

	/**
	 * Value is an inset. In inches, 0.5 on an 800 px wide, 10 inch composite gives 0.5 * 800 / 10
	 * = 40 px. Otherwise it is a fraction of the size, so 0.05 gives 40 px. An unset factor of -1
	 * means no unset-area guides.
	 */
	public void applyDefaultGuides() {
		boolean inches = ((Boolean) preferences.get("InchesSelected")).booleanValue();
		double factor = ((Double) preferences.get("Value")).doubleValue();
		double width = factor * composite.getWidth();
		double height = factor * composite.getHeight();

		if (inches) {
			width /= composite.getTemplateWidth();
			height /= composite.getTemplateHeight();
		}
		addGuides(width, height, 0);

		if (imageMain.getLab().getUnsetFactor() != -1.0F) {
			// add unset area guides as well
			double unsetWidth = imageMain.getLab().getUnsetFactor() * composite.getWidth();
			double unsetHeight = imageMain.getLab().getUnsetFactor() * composite.getHeight();

			addGuides(unsetWidth / composite.getTemplateWidth(), unsetHeight / composite.getTemplateHeight(), 1);
		}
		this.invalidate();
		this.validate();
		this.repaint();
	}

	/**
	 * Adds four guides at the given inset from each edge. Orientation 1 takes the horizontal
	 * offsets and 0 the vertical ones. Type 0 is the default set and 1 the unset-area set. Offsets
	 * are truncated to int.
	 */
	protected void addGuides(double width, double height, int type) {
		composite
			.addGuide(new GuideLine(composite,
			                                       1,
			                                       (int) width, type));
		composite
			.addGuide(new GuideLine(composite,
			                                       0,
			                                       (int) height, type));
		composite
			.addGuide(new GuideLine(composite,
			                                       1,
			                                       (int) (composite
			                                              .getWidth() - width), type));
		composite
			.addGuide(new GuideLine(composite,
			                                       0,
			                                       (int) (composite
			                                              .getHeight() - height), type));
	}

	/**
	 * The check boxes show whether each dialog is open, and itemStateChanged reacts to them by
	 * name. The popup sits just below the button, one pixel higher on Mac OS 10.3. mouseEntered
	 * closes it.
	 */
	public void showEffectsMenu(java.awt.Component menuButton) {
		effectsPopup = new javax.swing.JDialog(frame.getFrame());
		SwingReflectionHelper.setUndecorated(effectsPopup, true);
		JPanel panel = new JPanel(new GridLayout(0, 1));
		JCheckBox shadowItem = new JCheckBox("Shadows...");
		shadowItem.setName("shadowwindow");
		boolean state = false;

		if (shadowWindow != null && shadowWindow.isVisible()) {
			state = true;
		}
		shadowItem.setSelected(state);
		shadowItem.addItemListener(this);
		shadowItem.setFocusable(false);
		panel.add(shadowItem);
		JCheckBox maskItem = new JCheckBox("Masks...");
		maskItem.setName("maskwindow");
		state = false;

		if (maskWindow != null && maskWindow.isVisible()) {
			state = true;
		}
		maskItem.setSelected(state);
		maskItem.addItemListener(this);
		maskItem.setFocusable(false);
		panel.add(maskItem);
		panel.setBorder(new EtchedBorder());
		effectsPopup.getContentPane()
			.add(panel);
		java.awt.Point loc = menuButton.getLocationOnScreen();
		loc.y += menuButton.getHeight();

		if (SystemPreferences.isMacOs103) {
			loc.y--;
		}
		effectsPopup.setResizable(false);
		effectsPopup.pack();
		effectsPopup.setLocation(loc.x, loc.y);
		effectsPopup.setVisible(true);
	}

	public void hideEffectsMenu() {
		if (effectsPopup != null) {
			effectsPopup.dispose();
			effectsPopup = null;
		}
	}

	/**
	 * A visible mask dialog pushes the new shadow dialog down by its height plus 5 px.
	 */
	public void toggleShadowWindow(boolean state) {
		if (state && composite != null) {
			shadowWindow = new ShadowSettingsDialog(imageMain
			                                        .getProject(),
			                                        composite,
			                                        (maskWindow != null &&
			                                         maskWindow
			                                         .isVisible()) ?
			                                        (maskWindow.getHeight() +
			                                         5) : 0);
			SwingUtils.bindEscapeToClose(shadowWindow);
		} else if (shadowWindow != null) {
			if (maskWindow != null) {
				maskWindow.isVisible();
			}
			shadowWindow.dispose();
			shadowWindow = null;
		}
	}

	public void toggleMaskWindow(boolean state) {
		if (state && composite != null) {
			if (shadowWindow != null && shadowWindow.isVisible()) {
				maskWindow = new MaskSettingsDialog(composite,
				                                    (shadowWindow.getHeight() +
				                                     5));
			} else {
				maskWindow = new MaskSettingsDialog(composite, 0);
			}
			SwingUtils.bindEscapeToClose(maskWindow);
		} else if (maskWindow != null) {
			if (shadowWindow != null) {
				shadowWindow.isVisible();
			}
			maskWindow.dispose();
			maskWindow = null;
		}
	}

	public void toggleRuler(boolean state) {
		SystemPreferences.setShowRuler(state);
		SystemPreferences.saveSettings();
		setRuler(gridToggle.isSelected() && ((Boolean) preferences.get("Ruler")).booleanValue());
	}

	public void setRuler(boolean state) {
		canvasView.setRulersVisible(state);

		if (composite != null) {
			composite.repaint();
		}
		relayout();
	}

	/**
	 * Sizes the scroll pane to the canvas and turns the scrollbars on only when the canvas is
	 * larger than the editor panel. It also keeps the view centred across zoom changes. A
	 * lastHorizontalMax of 0 means the scrollbars were hidden on the previous pass.
	 */
	public void relayout() {
		// Local copies of the previous maxima are needed because the fields are overwritten with
		// the new maxima at the end of this method.
		int lastHorizontalMax = this.lastHorizontalMax;
		int lastVerticalMax = this.lastVerticalMax;

		int tempX = scrollX;
		int tempY = scrollY;

		JScrollPane scrollPane = canvasView.getScrollPane();
		Point scrollPaneLocation = scrollPane.getLocation();
		JScrollBar horizontal = scrollPane.getHorizontalScrollBar();
		JScrollBar vertical = scrollPane.getVerticalScrollBar();
		Dimension size = canvasView.getPreferredSize();
		Dimension viewport = editorPanel.getSize();
		Point loc = new Point(scrollPaneLocation);
		Dimension sp = new Dimension(size);
		boolean scrolls = false;

		if (size.getWidth() > viewport.getWidth()) {
			loc.x = 0;
			sp.width = viewport.width;
			scrolls = true;
		}

		if (size.getHeight() > viewport.getHeight()) {
			loc.y = 0;
			sp.height = viewport.height;
			scrolls = true;
		}

		// The extra 25 px leaves room for the scrollbars themselves and is then clamped to the
		// viewport. A 1200 x 500 canvas in a 900 x 600 viewport gives a 900 x 525 pane.
		if (scrolls && !SystemPreferences.isMacOs) {
			sp.height += 25;
			sp.width += 25;

			sp.height = sp.height > viewport.height ? viewport.height : sp
			            .height;
			sp.width = sp.width > viewport.width ? viewport.width : sp
			           .width;
		}

		scrollPane.setLocation(loc);
		canvasView.setViewSize(sp);

		ImageLayer layer;

		if (composite != null) {
			for (Iterator iter = composite.getLayers().iterator();
			     iter.hasNext();) {
				layer = (ImageLayer) iter.next();

				if (layer instanceof TextLayer) {
					((TextLayer) layer).getTextEditor()
						.refreshCropSet();
				}
			}
		}

		canvasView.revalidate();
		this.invalidate();
		this.validate();
		this.repaint();

		if (scrolls) {
			scrollPane.setHorizontalScrollBarPolicy(javax.swing.JScrollPane
			                                        .HORIZONTAL_SCROLLBAR_ALWAYS);
			scrollPane.setVerticalScrollBarPolicy(javax.swing.JScrollPane
			                                      .VERTICAL_SCROLLBAR_ALWAYS);
			// Integer division happens before the multiply. A 1600 px canvas in a 400 px pane
			// gives 1600 / 400 * 10 = 40, while a 700 px canvas gives 1 * 10 = 10.
			horizontal.setUnitIncrement(size.width /
			                             scrollPane.getSize().width * 10);
			vertical.setUnitIncrement(size.height /
			                           scrollPane.getSize().height * 10);

			if (lastHorizontalMax == 0) {
				// scrollbars were not previously visible, so move to origin
				horizontal.setValue(0);
				vertical.setValue(0);
			} else {
				// determine center of visible area
				Dimension scrollPaneSize = scrollPane.getSize();
				// Keeps the point that was at the centre of the view at the centre after the
				// content scales. Example: old max 1000, new max 2000, scrollX 300 and a pane 400
				// wide give a centre of 500, so the new value is 2.0 * 500 - 200 = 800.
				Point center = new Point(tempX +
				                          (scrollPaneSize.width / 2),
				                          tempY +
				                          (scrollPaneSize.height / 2));
				double horizontalRatio = (double) horizontal.getMaximum() /
				                         lastHorizontalMax;
				double verticalRatio = (double) vertical.getMaximum() /
				                       lastVerticalMax;

				horizontal.setValue((int) ((horizontalRatio *
				    center.x) -
				    (scrollPaneSize.width / 2)));
				vertical.setValue((int) ((verticalRatio *
				    center.y) -
				    (scrollPaneSize.height / 2)));
			}
			this.lastHorizontalMax = horizontal.getMaximum();
			this.lastVerticalMax = vertical.getMaximum();
		} else {
			scrollPane.setHorizontalScrollBarPolicy(javax.swing.JScrollPane
			                                        .HORIZONTAL_SCROLLBAR_NEVER);
			scrollPane.setVerticalScrollBarPolicy(javax.swing.JScrollPane
			                                      .VERTICAL_SCROLLBAR_NEVER);
			this.lastHorizontalMax = 0;
			this.lastVerticalMax = 0;
		}
	}

	public boolean isFitToWindow() {
		return canvasView.isRulerVisible();
	}

	/**
	 * The limit is checked before doubling, so 2.0 steps to 4.0 and stops there. previousZoom is
	 * the value reportMemoryError falls back to if the larger canvas runs out of memory.
	 */
	public synchronized void zoomIn() {
		if (composite != null && zoom < MAX_ZOOM) {
			previousZoom = zoom;
			zoom *= 2.0f;
			relayout();
			frame.refreshView();
		}
	}

	/**
	 * Halving from 0.5 reaches 0.25, which is MIN_ZOOM, and no further step is taken.
	 */
	public synchronized void zoomOut() {
		if (composite != null && zoom > MIN_ZOOM) {
			previousZoom = zoom;
			zoom /= 2.0f;
			relayout();
			frame.refreshView();
		}
	}

	// only accepts power-of-two zoom levels within the allowed range
	public synchronized boolean setZoom(float newZoom) {
		// Worked values: 0.5 gives 8 / 0.5 = 16, a whole power of two, and is accepted. 1.5 gives
		// 5.33 and 3 gives 2.67, which are not whole, and are rejected. Values outside 0.25 to 4
		// fail before the power-of-two test. Unlike zoomIn and zoomOut, this leaves previousZoom
		// and the zoom display as they are.
		if (composite != null && newZoom >= MIN_ZOOM && newZoom <= MAX_ZOOM && (int) (8.0f / newZoom) * newZoom == 8.0f && ((int) (8.0f / newZoom) & ((int) (8.0f / newZoom) - 1)) == 0) {
			zoom = newZoom;
			relayout();
			return true;
		}
		return false;
	}

	public float getZoom() {
		return zoom;
	}

	/**
	 * A slider value of 75 sets opacity 0.75 on every selected layer.
	 */
	public void stateChanged(ChangeEvent e) {
		if (updatingFields) {
			return;
		}
		int value = ((JSlider) e.getSource()).getValue();

		for (Iterator iterator = composite.getSelected().iterator(); iterator.hasNext(); ) {
			ImageLayer layer = (ImageLayer) iterator.next();

			layer.setOpacity((float) (value / 100.0));
		}
		opacityField.setText(String.valueOf(value));
		composite.repaint();
	}

	public void itemStateChanged(ItemEvent e) {
		if (!itemListening) {
			return;
		}
		Component source = (Component) e.getSource();
		String name = source.getName();
		Object item = e.getItem();

		if (name == null) {
			return;
		}

		if (name.equals("combobordersize")) {
			// Combo items are "0" to "15", so this parse cannot fail.
			float size = Float.parseFloat((String) item);

			for (Iterator iterator = composite.getSelected().iterator(); iterator.hasNext(); ) {
				ImageLayer layer = (ImageLayer) iterator.next();

				layer.setAreaBorderWidth(size);
			}
			composite.repaint();
			frame.getFrame().validate();
			frame.getFrame().repaint();
			composite.setDirty(true);
			autoSave();
			return;
		}

		if (name.equals("shadowwindow")) {
			toggleShadowWindow(((AbstractButton) source).isSelected());
		} else if (name.equals("maskwindow")) {
			// The mask dialog is refused on Mac OS 10.2 and 10.3.
			if (!SystemPreferences.isMacOs102 && !SystemPreferences.isMacOs103) {
				toggleMaskWindow(((AbstractButton) source).isSelected());
			} else {
				SwingUtils.showMessageLater((java.awt.Component) this,
				    "<html>Image masks are currently not available for use in Mac OS 10.2.X and<p>10.3.X. Please upgrade to 10.4 and this feature will be functional. <p>",
				                            "Image Masks Not Available",
				                            JOptionPane.WARNING_MESSAGE);
			}
		}
	}

	public void handleOutOfMemory() {
		reportMemoryError(false);
	}

	/**
	 * Picks the message by what was running: a save (the composite stays dirty), a thumbnail
	 * update, or a zoom, which is reverted to previousZoom. memoryFailed is set in every case, so
	 * a running saveIfModified returns false.
	 */
	public synchronized void reportMemoryError(boolean modal) {
		String title = null;
		String message = null;

		System.gc();

		if (saveInProgress) {
			title = "Unable to Save Composite";
			message = "<html>There is not enough available memory to save the current composite. <p>"
			  + "The program will now try to free up more memory, so future attempts may <p>"
			  + "work, but it is not guaranteed. <p>";
			composite.setDirty(true);
			saveInProgress = false;
		} else if (thumbnailInProgress) {
			title = "Error Updating Thumbnail";
			message = "<html>There was not enough memory to update this composite's thumbnail <p>"
			  + "image. The program will now try to free up more memory, so future <p>"
			  + "attempts may work, but it is not guaranteed. Please note that the <p>"
			  + "composite information was saved successfully, so you should not <p>"
			  + "loose any of your modifications. <p>";
			thumbnailInProgress = false;
		} else if (zoom != previousZoom) {
			title = "Zoom Operation Failed";
			message = "<html>There is not enough available memory to perform the requested zoom <p>"
			  + "operation. The program will now try to free up more memory, so future <p>"
			  + "attempts may work, but it is not guaranteed. <p>";
			zoom = previousZoom;
			this.relayout();
		}

		if (message != null) {
			if (SystemPreferences.isMacOs) {
				message += "If you wish to allocate more memory to Digital Studio and know how <p>"
				           + "to edit a program's Info.plist file, please do so. For assistance on <p>"
				           + "this topic please contact our customer support (contact information <p>"
				           + "available at http://www.northwind-imaging.example). <p>";
			} else {
				message += "If you wish to allocate more memory to Digital Studio, please see <p>"
				           + "Preferences under Setup on the main menu, and then select System Options. <p>";
			}

			if (modal) {
				SwingUtils.showMessageSync(this,
				                           message,
				                           title,
				                           JOptionPane.WARNING_MESSAGE);
			} else {
				SwingUtils.showMessageLater((java.awt.Component) this,
				                            message,
				                            title,
				                            JOptionPane.WARNING_MESSAGE);
			}
		}
		System.gc();
		memoryFailed = true;
	}

	public void scrollTo(int x, int y) {
		canvasView.setContentSize(x, y);
	}

	/**
	 * autoSave and importCompositeImage call run() directly instead of start(), so the save runs
	 * synchronously on the calling thread.
	 */
	private class SaveCanvas extends Thread {
		public void run() {
			try {
				// Serialises the composite, records it in the undo history unless embedded, and
				// overwrites the template file. An exception is only printed. An out-of-memory
				// error goes to handleOutOfMemory, which also makes a running saveIfModified
				// return false.
				Document doc = composite.toDocument(true, true);

				if (!embedded) {	
					pushHistory(doc);
				}

				OutputStream out =
				  new FileOutputStream(composite.getTemplateFile());
				try {
					((XmlDocument) doc).write(out);
					out.flush();
				} finally {
					out.close();
				}

				String parentName =
				  composite.getParentTemplateName();

				// When the parent template name contains the marker text, a one-byte file named
				// "jt" is also written into the composite directory. A failure there is only
				// printed.
				if (parentName != null &&
				     parentName.indexOf("Jostens Gallery") != -1) {
					try {
						out =
						  new FileOutputStream(new File(composite
						  .getDirectory(), "jt"));

						out.write(4);
						out.flush();
						out.close();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			} catch (OutOfMemoryError ex) {
				handleOutOfMemory();
			}
		}
	}

	public void componentResized(ComponentEvent componentEvent) {
		relayout();
	}

	public void componentMoved(ComponentEvent componentEvent) {
	}

	public void componentShown(ComponentEvent componentEvent) {
	}

	public void componentHidden(ComponentEvent componentEvent) {
	}
}
