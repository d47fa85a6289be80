/*
 * Runs the editor for lab-supplied composite products as a subclass of GuidesEditor. initLayout
 * builds a table layout holding a controls row, a layers list and a scroll pane around the canvas.
 * loadTemplateFile reads a template folder into a TemplateDocument, has openNewComposite create
 * the target composite through NewCompositeDialog, then reloads that composite from the template
 * and copies its high-resolution, mask and remaining files. The inherited composite field is the
 * shared state, and several methods return early when it is null. The controls route commands
 * through actionPerformed, which saves, inverts client-layer colors, or orders via orderFromField
 * and placeOrder.
 */
package com.torberel.client.labtemplates;

import com.torberel.client.ImageMain;
import com.torberel.client.ImageOrder;
import com.torberel.client.ImageProject;
import com.torberel.client.OrderProcessor;
import com.torberel.client.album.flush.AlbumImage;
import com.torberel.client.album.flush.FlushEditor;
import com.torberel.client.album.flush.GuidesEditor;
import com.torberel.client.album.flush.ImageLayer;
import com.torberel.client.album.flush.RulerPanel;
import com.torberel.client.album.flush.TemplateCatalog;
import com.torberel.client.album.flush.TemplateFlusher;
import com.torberel.client.album.flush.TemplateLoader;
import com.torberel.client.album.flush.TemplatePanel2;
import com.torberel.client.album.flush.TextLayer;
import com.torberel.client.album.flush.TextLayer2;
import com.torberel.utils.ImageData;
import com.torberel.utils.PrintSize;
import com.torberel.utils.ResourceLoader;
import com.torberel.utils.SwingUtils;
import com.torberel.utils.SystemPreferences;
import com.torberel.utils.Lab;
import com.torberel.utils.XmlUtils;
import info.clearthought.layout.TableLayout;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.SwingConstants;

/**
 * Listens to its own control buttons; the inherited editor supplies composite, canvasView,
 * layerList, preferences and the guide toggles used below.
 */
public class CompositeEditorPanel extends GuidesEditor implements ActionListener {
	
	/**
	 * Starting text of hintLabel; updateOrderFields puts the same wording back whenever the
	 * composite has no print size.
	 */
	private static final String ORDER_HINT_TEXT = "Please order this product from the Edit / Order screen.";
	/**
	 * Names of effect windows ("shadow", "mask") that applyLayerColor closed, so
	 * openLayerColorChooser can reopen exactly those and then start a fresh list.
	 */
	private ArrayList hiddenEffects = new ArrayList();
	private JButton addToOrderButton;
	private JTextField quantityField;
	private JLabel hintLabel;
	/**
	 * Shown only when the composite has client layers; updateOrderFields sets its visibility and
	 * clears it on each load.
	 */
	private JCheckBox invertCheckBox;
	
	public CompositeEditorPanel(FlushEditor parent, ImageMain frame) {
		super(parent, frame);
	}
	
	/**
	 * Fills the whole area with the light gray used throughout initLayout before the superclass
	 * paints, so regions it leaves unpainted match the background.
	 */
	public void paint(Graphics g) {
		g.setColor(new Color(240, 240, 240));
		g.fillRect(0, 0, this.getSize().width, this.getSize().height);
		super.paint(g);
	}
	
	protected void initLayout() {
		Color bg = new Color(240, 240, 240);
		
		// Columns are border, tools (100), gap (7), fill, border; rows are border, controls, gap
		// (5), 45, gap (10), 115, fill, border, and the add calls below address cells by these
		// indexes.
		double[][] size = new double[][]{
			    {0 /* border */, 100 /* tools */, 7 /* gap */, TableLayout.FILL, 0 /* border */},
			    {0 /* border */, TableLayout.PREFERRED /* controls */, 5 /* gap */,
			     45, 10 /* gap */, 115, TableLayout.FILL, 0 /* border */}};
		layout = new TableLayout(size);
		setLayout(layout);
		setOpaque(true);
		setBackground(bg);
		super.setOpaque(true);
		super.setBackground(bg);
		add(createToolsPanel(), "1,1,1,3");
		add(createControlsPanel(), "3,1");
		// Sets column 1 to zero width after the tools panel is added there; the layers panel added
		// later shares that column.
		layout.setColumn(1, 0.0);
		setLockState(true);
		canvasView = new RulerPanel(this);
		canvasView.setRulersVisible(false);
		canvasView.setOpaque(true);
		canvasView.setBackground(bg);
		JScrollPane scrollPane = canvasView.getScrollPane();
		scrollPane.setOpaque(true);
		scrollPane.setBackground(bg);
		scrollPane.setOpaque(true);
		scrollPane.setBackground(bg);
		scrollPane.getViewport().setOpaque(true);
		scrollPane.getViewport().setBackground(bg);
		final JScrollBar horizontalScrollBar = scrollPane.getHorizontalScrollBar();
		final JScrollBar verticalScrollBar = scrollPane.getVerticalScrollBar();
		// Keeps the inherited scrollX and scrollY in step with the scroll bars on every
		// adjustment, including programmatic ones.
		horizontalScrollBar.addAdjustmentListener(new AdjustmentListener() {
			public void adjustmentValueChanged(final AdjustmentEvent e) {
				scrollX = horizontalScrollBar.getValue();
			}
		});
		verticalScrollBar.addAdjustmentListener(new AdjustmentListener() {
			public void adjustmentValueChanged(final AdjustmentEvent e) {
				scrollY = verticalScrollBar.getValue();
			}
		});
		// A GridBagLayout with a single child at default constraints keeps the scroll pane
		// centered at its preferred size instead of stretching it.
		editorPanel = new JPanel(new GridBagLayout());
		editorPanel.setOpaque(true);
		editorPanel.setBackground(bg);
		editorPanel.add(scrollPane);
		add(createLayersPanel(), "1,5,1,6");
		add(editorPanel, "3,3,3,6");
	}

	protected JPanel createControlsPanel() {
		super.createControlsPanel();
		
		// Components sit in odd columns 1 to 11 plus column 12; the 0.4 column takes 40 percent of
		// the leftover width, separating the save buttons from the order controls, and the FILL
		// column lets the checkbox align right.
		double[][] boxSize = {{10, TableLayout.PREFERRED, 25, TableLayout.PREFERRED, 0.4,
		    TableLayout.PREFERRED, 10, TableLayout.PREFERRED, 25, TableLayout.PREFERRED, 25,
		    TableLayout.PREFERRED, TableLayout.FILL, 10},
                			  {TableLayout.PREFERRED}};
		JPanel buttonBox = new JPanel(new TableLayout(boxSize));
		
		ImageIcon saveIcon = ResourceLoader.loadImageIcon("save.png");
		ImageIcon saveAsIcon = ResourceLoader.loadImageIcon("save_as.png");
		JButton saveButton = new JButton("Save", saveIcon);
		saveButton.addActionListener(this);
		saveButton.setActionCommand("savecomposite");
		// Save and Save As start disabled.
		saveButton.setEnabled(false);
		buttonBox.add(saveButton, "1,0");
		JButton saveAsButton = new JButton("Save As", saveAsIcon);
		saveAsButton.addActionListener(this);
		saveAsButton.setEnabled(false);
		saveAsButton.setActionCommand("savecompositeas");
		buttonBox.add(saveAsButton, "3,0");
		
		buttonBox.add(new JLabel("Quantity:"), "5,0");
		// Starts at 0, a value orderFromField rejects, so ordering needs an entered positive
		// count.
		quantityField = new JTextField("0");
		quantityField.setHorizontalAlignment(SwingConstants.CENTER);
		quantityField.setPreferredSize(new Dimension(50, 20));
		buttonBox.add(quantityField, "7,0");
		addToOrderButton = new JButton("Add to Order");
		addToOrderButton.addActionListener(this);
		addToOrderButton.setEnabled(false);
		addToOrderButton.setActionCommand("orderproduct");
		buttonBox.add(addToOrderButton, "9,0");
		hintLabel = new JLabel(ORDER_HINT_TEXT);
		buttonBox.add(hintLabel, "11,0");
		
		invertCheckBox = new JCheckBox("<html><strong>Can't see parts of the image? Click here!");
		invertCheckBox.setVisible(false);
		invertCheckBox.setActionCommand("invertclientonly");
		invertCheckBox.addActionListener(this);
		buttonBox.add(invertCheckBox, "12,0,r,c");
		
		return buttonBox;
	}
	
	/**
	 * Builds "<lab name or app name>: <project name>", adding ": <image name>" when the open
	 * composite is linked to a project image; with lab "Lab" and project "Proj" and no image the
	 * title is "Lab: Proj".
	 */
	protected void updateTitle(String title) {
		String name = null;
		Lab lab = imageMain.getLab();
		if (lab != null && lab.getLabName() != null) {
			name = lab.getLabName();
		} else {
			name = ImageMain.appName;
		}
		String fullName = name + ": " + imageMain.getProject().getProjectName();
		if (composite != null && composite.getImageDataId() != null) {
			ImageData oldImageData = imageMain.getProject().getImageById(composite.getImageDataId());
			if (oldImageData != null) {
				fullName += ": " + oldImageData.getName3();
			}
		}
		frame.getFrame().setTitle(fullName);
	}
	
	/**
	 * Clears the layer list even when no composite is open, then tears down the canvas, disables
	 * the panel, saves in the background and finally drops the composite and its editing area.
	 */
	public void closeComposite() {		
		layerList.onDetailsChanged(new ArrayList());
		if (composite == null) return;
		canvasView.removePage();
		canvasView.removeAll();
		canvasView.invalidate();
		canvasView.validate();
		updateTitle("");
		invalidate();
		validate();
		repaint();
		// The isEnabled check skips the recursive walk when the panel is already disabled.
		if (isEnabled()) SwingUtils.setEnabledRecursive(this, false);
		// Detach while composite still refers to it. After that the field is nulled and the
		// editing area removed.
		saveInBackground(composite);
		composite = null;
		remove(editorPanel);
		canvasView.setPage((TemplatePanel2)null);
		invalidate();
		validate();
		repaint();
	}

	/**
	 * Computes guide spacing as the preference value times the composite size; in inches mode it
	 * is scaled by 100 and divided by the template size. Example: value 0.5, composite width 1000,
	 * template width 10 gives 500, then 500 * 100 / 10 = 5000.
	 */
	public void applyDefaultGuides() {
		if (composite == null) return;
		boolean inchesSelected = false;
		double val = 0;
		if (!ImageMain.isProductionStudio) {
			// The casts unbox, so a null preference value here throws NullPointerException.
			inchesSelected = (Boolean) preferences.get("InchesSelected");
			val = (Double) preferences.get("Value");
		} else {
			inchesSelected = SystemPreferences.getInchesSelected();
			// Production studio stores the value as a percentage, hence the division by 100.
			val = SystemPreferences.getValue() / 100.0;
		}
		int margin = 0;
		double width = val * composite.getWidth();
		double height = val * composite.getHeight();
		if (inchesSelected) {
			width *= 100;
			height *= 100;
			width /= composite.getTemplateWidth();
			height /= composite.getTemplateHeight();
		}
		addGuides(width, height, margin);
		
		invalidate();
        validate();
        repaint();
	}
	
	/**
	 * Factory used by inherited loading so every template opened through it is a TemplateDocument.
	 */
	protected TemplatePanel2 createTemplate(File f) throws Exception {
		return new TemplateDocument(this, imageMain.getProject(), f);
	}
	
	/**
	 * Returns null only when canClose refuses; otherwise returns composite, which is still the old
	 * one if the dialog created nothing.
	 */
	public TemplatePanel2 openNewComposite(String preWidth, String preHeight) {
		if (!canClose()) return null;
		if (composite != null) {
			composite.clearSelection();
			clearFields();
		}
		// The dialog signals that it created a composite only by changing composite. If it
		// is unchanged, nothing else runs.
		TemplatePanel2 oldTemplate = composite;
		new NewCompositeDialog(this, frame.getFrame(), imageMain.getProject(), preWidth, preHeight);
		if (oldTemplate != composite) {
			saveInBackground(oldTemplate);
			boolean showDefaultGuides = false;
			if (!ImageMain.isProductionStudio) {
				showDefaultGuides = (Boolean)preferences.get("DefaultGuides");
			} else {
				showDefaultGuides = SystemPreferences.getDefaultGuides();
			}
			if (showDefaultGuides) {
				applyDefaultGuides();
			}
			layerList.onDetailsChanged(composite.getLayers());
			// The new composite starts with a reset template index, Previous enabled only if
			// thumbnails exist, and Next disabled.
			frame.getTemplateList().resetIndex();
			previousButton.setEnabled(frame.getTemplateList().getThumbnailCount() != 0);
			nextButton.setEnabled(false);
			if (ImageMain.isProductionStudio) {
				imageMain.enableDesignerControls();
			}
		}
		return composite;
	}

	/**
	 * Shows the first-save ordering hint once the superclass has saved, unless the user turned it
	 * off through the dialog's checkbox.
	 */
	public void updateThumbnail() throws Exception {
		boolean firstTime = false;
		// Read before super.updateThumbnail(), so the first-save message depends on the group as
		// it was before this save.
		if (imageMain.getProject().getCompositeGroup().getImages().size() == 0) {
			firstTime = true;
		}
		super.updateThumbnail();
		if (firstTime && SystemPreferences.getShowNewLabProductOrderMessage()) {
			// Repaints, pauses half a second and repaints again so the frame is redrawn before the
			// modal dialog appears; an interrupted sleep is only printed.
			frame.getFrame().repaint();
			try {
				Thread.sleep(500);
			} catch (Exception e) {
				e.printStackTrace();
			}
			frame.getFrame().repaint();
			String message = 
				"<html>Now that you have saved your composite you can<br>" + 
				"order it on the Edit/Order screen by entering in<br>a quantity for the corresponding lab product or<br>" +
				"print size. <br><br>If you are unsure which print size or product to<br>order please contact your lab.";
			String[] options = {"OK"};
			Object[] results = SwingUtils.showOptionDialogWithCheckbox(frame.getFrame(), message, "Place Order", 
					JOptionPane.YES_NO_OPTION, JOptionPane.INFORMATION_MESSAGE, null, options, options[0],
					"Don't show this message again");
			// Element 1 of the result holds the checkbox state; when ticked, the preference is
			// cleared and saved at once.
			boolean shouldClose = ((Boolean)results[1]).booleanValue();
			if (shouldClose) {
				SystemPreferences.setShowNewLabProductOrderMessage(false);
				SystemPreferences.saveSettings();
			}
		}
	}

	/**
	 * Appends one group per folder under the lab templates "Groups" directory, in sorted file
	 * order, skipping names the catalog lists as removed and groups with no templates.
	 */
	protected void loadGroups() {
		groupFolders = new TemplateCatalog(imageMain.getLab().getLabId());
		File groupDir = new File(SystemPreferences.getLabTemplatesDir(), "Groups");
		File groupFiles[] = groupDir.listFiles();

		// listFiles returns null when the directory is missing or unreadable, which leaves groups
		// untouched.
		if (groupFiles == null) return;

		ArrayList names = groupFolders.getRemovedGroups();
		Arrays.sort(groupFiles);
		for (int i = 0; i < groupFiles.length; i++) {
			if (!names.contains(groupFiles[i].getName())) {
				try {
					LabTemplateGroup group = new LabTemplateGroup(groupFiles[i], groupFolders);
					if (group.getTemplates().size() > 0) groups.add(group);
				}
				catch (Exception e) {
					// A group that fails to load is logged and skipped, so one bad folder does not
					// stop the rest.
					System.err.println(" error in the file " + groupFiles[i]);
					e.printStackTrace();
				}
			}
		}
		
	}

	protected void installKeyBindings() {
		// intentionally empty
	}

	/**
	 * Applies the grid toggle's state to each feature enabled in preferences; features disabled
	 * there keep whatever state they had, and setFlags receives the preference flags rather than
	 * the applied state.
	 */
	public void refreshGuides() {
		nudgeMode = false;
		boolean grid = gridToggle.isSelected();
		boolean ruler = false;
		boolean layerGuides = false;
		boolean customGuides = false;
		boolean snapToGrid = false;
		if (!ImageMain.isProductionStudio) {
			ruler = (Boolean)preferences.get("Ruler");
			layerGuides = (Boolean)preferences.get("LayerGuides");
			customGuides = (Boolean)preferences.get("CustomGuides");
			snapToGrid = (Boolean)preferences.get("SnapToGrid");
		} else {
			ruler = SystemPreferences.getRuler();
			layerGuides = SystemPreferences.getLayerGuides();
			customGuides = SystemPreferences.getCustomGuides();
			snapToGrid = SystemPreferences.getSnapToGrid();
		}
		if (ruler) {
			setRuler(grid);
		}
		if (layerGuides) {
			setLayerGuides(grid);
		}
		if (customGuides) {
			setCustomGuides(grid);
		}
		if (snapToGrid) {
			setSnapToGrid(grid);
		}
		frame.setFlags(grid, ruler, layerGuides, customGuides);
		
		invalidate();
        validate();
        repaint();
	}
	
	/**
	 * Stores the flag and persists it immediately, so every call writes the settings file.
	 */
	public void setCustomGuides(boolean layerGuides) {
		this.customGuides = layerGuides;
		SystemPreferences.setShowCustomGuideLines(customGuides);
		SystemPreferences.saveSettings();
	}
	
	public void setLayerGuides(boolean layerGuides) {
		this.layerGuides = layerGuides;
		SystemPreferences.setShowLayerGuideLines(layerGuides);
		SystemPreferences.saveSettings();
	}
	
	/**
	 * Reopens effect windows that applyLayerColor hid; a duplicate entry reopens a window only
	 * once because each name is checked once.
	 */
	public void openLayerColorChooser() {
		if (hiddenEffects.contains("shadow")) {
			toggleShadowWindow(true);
		}
		if (hiddenEffects.contains("mask")) {
			toggleMaskWindow(true);
		}
		hiddenEffects = new ArrayList();
	}
	
	/**
	 * Hides any open shadow or mask window and records it for openLayerColorChooser to restore.
	 */
	public void applyLayerColor() {
		if (shadowWindow != null) {
			toggleShadowWindow(false);
			hiddenEffects.add("shadow");
		}
		if (maskWindow != null) {
			toggleMaskWindow(false);
			hiddenEffects.add("mask");
		}
	}
	
	/**
	 * updateOrderFields reads composite without a null check, so this relies on the superclass
	 * load leaving a composite open.
	 */
	public void loadTemplate(File f) {
		super.loadTemplate(f);
		updateOrderFields();
	}

	/**
	 * dir is a file inside the template folder; its parent supplies print size, description, masks
	 * and images. Failing to parse the template shows an error and leaves the current composite
	 * alone.
	 */
	public void loadTemplateFile(File dir, boolean createPage) {
		frame.getFrame().setCursor(new Cursor(Cursor.WAIT_CURSOR));
		TemplatePanel2 template = null;
		try {
			template = new TemplateDocument(this, imageMain.getProject(), dir);
		}
		catch (Exception e) {
			e.printStackTrace();
			SwingUtils.showMessageLater(this, "<html>There was an error loading your template:<p><p> " + e.toString(), "Error", JOptionPane.ERROR_MESSAGE);
			frame.getFrame().setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
			return;
		}
		frame.getFrame().setCursor(new Cursor(Cursor.DEFAULT_CURSOR));

		if (composite == null) {
			// Sizes that are whole numbers are passed without decimals: 8.0 becomes "8", while 8.5
			// stays "8.5".
			openNewComposite(template.getTemplateWidth() == (int)template.getTemplateWidth() ? (int)template.getTemplateWidth() + "" : template.getTemplateWidth() + "",
							 template.getTemplateHeight() == (int)template.getTemplateHeight() ? (int)template.getTemplateHeight() + "" : template.getTemplateHeight() + "");
			if (composite == null) return;
		} else {
			TemplatePanel2 oldTemplate = composite;
			openNewComposite(template.getTemplateWidth() == (int)template.getTemplateWidth() ? (int)template.getTemplateWidth() + "" : template.getTemplateWidth() + "",
					 		 template.getTemplateHeight() == (int)template.getTemplateHeight() ? (int)template.getTemplateHeight() + "" : template.getTemplateHeight() + "");
			// Either the dialog created nothing or canClose refused, so the parsed template is
			// disposed and the current composite stays.
			if (oldTemplate == composite || composite == null) { // user said no don't open a new composite
				frame.getFrame().setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
				try {
					template.dispose();
					template = null;
				} catch (Exception e) {
					e.printStackTrace();
				}
				return;
			}
		}
		
		frame.getFrame().setCursor(new Cursor(Cursor.WAIT_CURSOR));
		// Image and target directories are taken from the composite before its document is
		// replaced.
		File copyDir = TemplateFlusher.getImagesDir(composite);
		File newDir = composite.getDirectory();
		// The print size comes from the template folder and later drives updateOrderFields and
		// placeOrder.
		PrintSize printSize = TemplateLoader.loadTemplate(composite.getSession(), dir.getParentFile());
		composite.setPrintSize(printSize);
		try {
			// High-resolution files are copied before the masks and repaint. The remaining files
			// are copied asynchronously afterwards. The template's layers go into the new composite.
			composite.reloadDocument(template.toDocument(false, true));
			copyHighResFiles(dir.getParentFile(), copyDir, newDir, template);
			composite.setDescription(TemplateFlusher.readDescription(dir.getParentFile()));
			ArrayList<ImageLayer> layers = composite.getLayers();
			Iterator<ImageLayer> iter = layers.iterator();
			AlbumImage nextImage;
			ImageLayer nextLayer;
			while (iter.hasNext()) {
				nextLayer = iter.next();
				nextImage = nextLayer.getFirstArea();
				if (nextImage != null && nextImage.getUserMaskFile() != null) {
					// Masks come from the "Masks" folder beside the template file, and only for
					// layers whose first area names a user mask file.
					File maskPath = new File(dir.getParent() + File.separator + "Masks");
					TemplateFlusher.copyMaskFiles(newDir, new File(maskPath, nextImage.getUserMaskFile().getName()), nextImage, nextLayer.getShadow());
				}
			}
			layerList.onDetailsChanged(composite.getLayers());
			composite.repaint();
			copyFilesAsync(dir.getParentFile(), copyDir, newDir, template);
		} catch (Exception e) {
			e.printStackTrace();
			SwingUtils.showMessageLater(this, "<html>There was an error loading your template:<p><p> " + e.toString(), "Error", JOptionPane.ERROR_MESSAGE);
			frame.getFrame().setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
			return;
		}
		frame.getFrame().setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
		updateOrderFields();
		
		// Order fields and layout are refreshed only after a successful load; any failure above
		// returns with an error message instead.
		relayout();
	}
	
	/**
	 * Without a print size the quantity shows 0, the field and order button are disabled and the
	 * generic hint appears; with one, the quantity already ordered at that size for the template's
	 * image is shown and the hint becomes the size description.
	 */
	private void updateOrderFields() {
		int quantity = 0;
		PrintSize printSize = composite.getPrintSize();
		boolean orderable = printSize != null;
		String message = "Please order this product from the Edit / Order screen.";
		if (orderable) {
			ImageProject project = imageMain.getProject();
			OrderProcessor orderProcessor = project.getCurrentOrder();
			ImageData currentImage = project.getImageById(composite.getTemplateId());
			if (currentImage != null) {
				ImageOrder order = orderProcessor.getImageSelection(currentImage);
				if (order != null) {
					quantity = order.getCountForSize(printSize);
				}
			}
			message = printSize.getDescription();
		}
		quantityField.setText(quantity + "");
		quantityField.setEnabled(orderable);
		addToOrderButton.setEnabled(orderable);
		hintLabel.setText(message);
		invertCheckBox.setVisible(composite.hasClientLayers());
		invertCheckBox.setSelected(false);
	}

	/**
	 * Commands are matched by the strings set in createControlsPanel; null or unknown commands do
	 * nothing.
	 */
	public void actionPerformed(ActionEvent e) {
		final String action = e.getActionCommand();
		if (action == null) return;
		if (action.equals("savecomposite")) {
			saveIfModified(false);
		} else if (action.equals("savecompositeas")) {
			saveCompositeAs();
		} else if (action.equals("invertclientonly")) {
			if (SystemPreferences.getShowClientOnlyInvertMessage()) {
				String message = "<html>This option inverts the color of layers that are used to display<br>" +
								 "information about the product you are creating.  Inverting the<br>" +
								 "colors <strong>does not</strong> affect printing, but it may make it easier for<br>" + 
								 "you to see certain aspects of the product while you are creating it.";
				String[] options = {"OK"};
				Object[] results = SwingUtils.showOptionDialogWithCheckbox(this, message, "Inverting Colors", 
						JOptionPane.YES_NO_OPTION, JOptionPane.INFORMATION_MESSAGE, null, options, options[0],
						"Do not show this message again");
				boolean doNotShow = ((Boolean)results[1]).booleanValue();
				if (doNotShow) {
					SystemPreferences.setShowClientOnlyInvertMessage(false);
					SystemPreferences.saveSettings();
				}
			}
			// Runs on every click whatever the dialog answer, so a second click restores the
			// original colors.
			invertLayerColors();
		} else if (action.equals("orderproduct")) {
			// orderFromField runs on a new thread instead of inside this listener.
			new Thread() {
				public void run() {
					orderFromField();
				}
			}.start();
		}
	}

	/**
	 * Replaces each channel of every client layer's color with 255 minus its value, so (255, 200,
	 * 0) becomes (0, 55, 255); text layers hold their color in the text editor and need
	 * resetAttributes to apply it.
	 */
	private void invertLayerColors() {
		List<ImageLayer> clientLayers = composite.getClientLayers();
		for (ImageLayer layer : clientLayers) {
			if (layer instanceof TextLayer) {
				TextLayer textLayer = (TextLayer)layer;
				TextLayer2 textEditor = textLayer.getTextEditor();
				Color newColor = textEditor.getTextColor();
				newColor = new Color(255 - newColor.getRed(), 255 - newColor.getGreen(), 255 - newColor.getBlue());
				textEditor.setTextColor(newColor);
				textEditor.resetAttributes();
			} else {
				Color newColor = layer.getColor();
				newColor = new Color(255 - newColor.getRed(), 255 - newColor.getGreen(), 255 - newColor.getBlue());
				layer.setColor(newColor);
			}
		}
		validate();
		repaint();
		
	}

	/**
	 * Non-numeric text and values of 0 or less both end in the warning, because the check throws
	 * the same exception the parser would.
	 */
	private void orderFromField() {
		// what is the quantity?
		try {
			int quantity = Integer.parseInt(quantityField.getText());
			if (quantity <= 0) throw new NumberFormatException();
			// is it dirty?
			boolean dirty = composite.getDirty();
			if (dirty) {
				String message = 
					"<html>Your composite image has been modified." +
					" You must save it before you can order.<br>Would you like to save it now?";
				// Closing the dialog or choosing Cancel leaves dirty set, so no order is placed.
				String[] options = {"Cancel", "Save"};
				int choice = JOptionPane.showOptionDialog(this, message, "Save Composite?",
					JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE, 
					null, options, options[1]);
				// Index 1 is "Save". The composite is saved as the Save button saves it, and the
				// order proceeds once that save has left it clean.
				if (choice == 1) {
					saveIfModified(false);
					dirty = composite.getDirty();
				}
			}
			if (!dirty) {
				if (!placeOrder(quantity)) {
					// order failed
					quantityField.setText("0");
				}
			}
		} catch (NumberFormatException e) {
			SwingUtils.showMessageLater(this, "Please enter a valid number for the quantity.", "Invalid Quantity", JOptionPane.WARNING_MESSAGE);
		}
	}

	/**
	 * Returns false without any message when no composite is open or quantity is not positive.
	 */
	public boolean placeOrder(int quantity) {
		boolean orderComplete = false;
		if (composite != null && quantity > 0) {
			PrintSize printSize = composite.getPrintSize();
			// The print size's aspect sets the crop ratio; the crop spans the full image and is
			// marked landscape when the image aspect is at least 1.0.
			double size2 = printSize.getAspect();
			ImageProject project = imageMain.getProject();
			OrderProcessor orderProcessor = project.getCurrentOrder();
			ImageData currentImage = project.getImageById(composite.getImageDataId());
			try {
				// A composite not yet linked to a project image is saved through updateThumbnail
				// first, then looked up again.
				if (currentImage == null) {
					updateThumbnail();
					currentImage = project.getImageById(composite.getImageDataId());
				}
				orderProcessor.addQuantity(currentImage, currentImage.createCropSetForRatioFull(size2, 1,
						orderProcessor.getOrderNumber(), currentImage.getAspectRatio() >= 1.0), printSize, quantity);
				orderProcessor.markChanged();
				orderComplete = true;
			} catch (Exception e) {
				SwingUtils.showMessageLater(
						this, 
						"<html>An error was encountered while trying to order this product. To order this product," + 
						"<br>please find this product on the Light Table, double-click on it to open it in the Edit / Order" + 
						"<br>screen, and place an order using the fields on the left.",
						"Unable to Place Order",
						JOptionPane.WARNING_MESSAGE);
				System.err.println("Error ordering product from Digital Products screen:");
				e.printStackTrace();
			}
		}
		return orderComplete;
	}

	
}
