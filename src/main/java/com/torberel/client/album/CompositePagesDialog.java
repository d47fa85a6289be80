/*
 * Shows a modal dialog that turns the design's mat pages into saved composite documents, one for
 * each page or two-page spread. The constructor picks the pages with selectPages and then blocks
 * in showDialog until the dialog closes. Pressing Generate runs validateInputs, which ends in
 * validateName. A worker thread then calls renderComposite for each page in the chosen 1-based
 * range, reading the option widgets and setting the compositesRemoved flag that the event-thread
 * completion step reads. Colors are chosen through a ColorPickerDialog whose OK command comes back
 * to actionPerformed, and settingBorderColor records which button receives the color.
 */
package com.torberel.client.album;

import com.torberel.client.album.flush.CompositeEditor;
import com.torberel.client.album.flush.DropShadowLayer;
import com.torberel.client.album.flush.ImageLayer;
import com.torberel.client.album.flush.TemplatePanel2;
import com.torberel.client.ImageProject;
import com.torberel.ui.ColorPickerDialog;
import com.torberel.utils.CropSet;
import com.torberel.utils.FileUtils;
import com.torberel.utils.ImageData;
import com.torberel.utils.ProgressDialog;
import com.torberel.utils.SwingUtils;
import com.torberel.utils.SystemPreferences;
import info.clearthought.layout.TableLayout;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Shape;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.border.LineBorder;

/**
 * Acts as the listener for its own buttons, the color picker and the dialog window, so every user
 * action arrives through actionPerformed or windowClosing.
 */
public class CompositePagesDialog 
	implements ActionListener, WindowListener {
	
	private ImageProject album = null;
	private Frame owner = null;
	private AlbumPanel design = null;
	
	private JTextField namePrefixField = null;
	private JTextField startField = null;
	private JTextField endField = null;
	private JComboBox borderSizeBox = null;
	private JButton borderColorButton = null;
	private JButton backgroundColorButton = null;
	private JTextField opacityField = null;
	private JCheckBox shadowCheckBox = null;
	
	private JDialog dialog = null;
	/**
	 * Subset of the design's pages returned by selectPages. The Starting and Ending fields are
	 * 1-based positions in this list, and its size sets both the default end value and the zero
	 * padding in pageName.
	 */
	private ArrayList pages = null;
	/**
	 * Reset by the worker thread at the start of each run and set by renderComposite when a page
	 * holds a template image. The event-thread step reads it afterwards to choose the completion
	 * message.
	 */
	private boolean compositesRemoved = false;
	
	/**
	 * Replaced by a new embedded editor for every page rendered, so it only holds the editor of
	 * the most recent page.
	 */
	private com.torberel.client.album.flush.CompositeEditor document = null;
	private ColorPickerDialog colorChooser = null;
	/**
	 * Both color buttons get the same OK command back from the picker. This flag is set when a
	 * picker opens and decides which button receives the chosen color.
	 */
	private boolean settingBorderColor = true;
	
	public CompositePagesDialog(Frame owner, ImageProject album, AlbumPanel design) {
		this.owner = owner;
		this.album = album;
		this.design = design;
		// selectPages works on a new ArrayList built from the design's pages. showDialog opens a
		// modal dialog, so the constructor does not return until that dialog is closed.
		this.pages = selectPages(new ArrayList(design.getPages()));
		
		showDialog();
	}
	
	private void showDialog() {	
		
		// The dialog is modal with owner as its parent, and the window listener routes the close
		// box to closeDialog.
		dialog = new JDialog(owner, "Generate Composite Pages", true);
		dialog.addWindowListener(this);
		SwingUtils.bindEscapeToClose(dialog);
		
		// One 350-pixel column sits between 10-pixel margins, and the rows hold the title, options
		// and buttons, separated by 10- and 20-pixel gaps.
		double[][] dialogSize = 
			{{10, 350, 10}, 
			 {10, TableLayout.PREFERRED, 10, TableLayout.PREFERRED, 20, TableLayout.PREFERRED, 10}};
		
		Container contentPane = dialog.getContentPane();
		contentPane.setLayout(new TableLayout(dialogSize));
		contentPane.add(new JLabel("<html><font size=5><span align=center><b>Generate Composite Pages"), 
				        "1,1,c,c");		
		contentPane.add(createOptionsPanel(), "1,3");		
		contentPane.add(createButtonPanel(), "1,5");	
		
		dialog.pack();
		dialog.setLocation(SwingUtils.getLocationRelativeTo(dialog, owner));
		dialog.setVisible(true);
	}
	
	/**
	 * Fills the widget fields that validateInputs, pageName and renderComposite read later, and it
	 * reads pages.size(), so pages must already be set.
	 */
	private JPanel createOptionsPanel() {
		
		double[][] panelSize = 
		{{TableLayout.FILL, TableLayout.PREFERRED, TableLayout.FILL},	
		 {TableLayout.PREFERRED, 2, TableLayout.PREFERRED, 12, TableLayout.PREFERRED, 12, TableLayout.PREFERRED,				                                                      
		  12, TableLayout.PREFERRED, 12, TableLayout.PREFERRED, 12,				                                                      
		  0,
		  0,
		  TableLayout.PREFERRED,
		  12,
		  TableLayout.PREFERRED,
		  10}};		
		JPanel panel = new JPanel(new TableLayout(panelSize));
		
		panel.add(new JLabel("<html><b>Name prefix for your composite pages:"), "1,0");
		// The prefix defaults to the design's AlbumNameID property.
		namePrefixField = new JTextField(design.getAlbumProperty("AlbumNameID"));
		panel.add(namePrefixField, "1,2");
		
		panel.add(new JLabel("<html><b>Pages you would like generated:"), "1,4");
		double[][] selectSize = 
		{{TableLayout.PREFERRED, 50, 25, TableLayout.PREFERRED, 50, TableLayout.FILL},
		 {TableLayout.PREFERRED}};
		JPanel selectPanel = new JPanel(new TableLayout(selectSize));
		selectPanel.add(new JLabel("Starting: "), "0,0");
		startField = new JTextField("1");
		selectPanel.add(startField, "1,0");
		selectPanel.add(new JLabel("Ending: "), "3,0");
		// End defaults to the last selected page, so the default range covers every entry in
		// pages.
		endField = new JTextField(String.valueOf(pages.size()));
		selectPanel.add(endField, "4,0");
		panel.add(selectPanel, "1,6");
		
		double[][] borderSize = 
		{{TableLayout.PREFERRED, TableLayout.PREFERRED, TableLayout.FILL},
		 {TableLayout.PREFERRED}};
		JPanel borderSizePanel = new JPanel(new TableLayout(borderSize));
		borderSizePanel.add(new JLabel("<html><b>Border Size: "), "0,0");
		// The choices run from 0 through 15, and index 2 preselects a border of 2.
		Integer[] numbers = new Integer[16];
		for (int i = 0; i < numbers.length; ++i) {
			numbers[i] = new Integer(i);
		}
		borderSizeBox = new JComboBox(numbers);
		borderSizeBox.setSelectedIndex(2);		
		borderSizePanel.add(borderSizeBox, "1,0");		
		panel.add(borderSizePanel, "1,8");
		
		JPanel borderColorPanel = new JPanel(new TableLayout(borderSize));
		borderColorPanel.add(new JLabel("<html><b>Border Color: "), "0,0");
		borderColorButton = new JButton();
		borderColorButton.setPreferredSize(new Dimension(35, 
				borderColorButton.getPreferredSize().height));
		borderColorButton.addActionListener(this);
		borderColorButton.setActionCommand("setbordercolor");
		// Turning off content-area fill while keeping the button opaque lets its background act as
		// a color swatch. renderComposite reads that background back as the border color.
		borderColorButton.setBackground(Color.white);
		borderColorButton.setContentAreaFilled(false);
		borderColorButton.setOpaque(true);
		borderColorButton.setBorder(new LineBorder(Color.black));
		borderColorPanel.add(borderColorButton, "1,0");
		panel.add(borderColorPanel, "1,10");
		
		JPanel opacityPanel = new JPanel(new TableLayout(borderSize));		
		opacityPanel.add(new JLabel("<html><b>Background Opacity (0-100): "), "0,0");
		// Read as a percentage that renderComposite divides by 100 for the background layer, so 40
		// becomes 0.4.
		opacityField = new JTextField("100");
		opacityField.setPreferredSize(new Dimension(60, opacityField.getPreferredSize().height));
		opacityPanel.add(opacityField, "1,0");
		panel.add(opacityPanel, "1,12");
		
		JPanel backgroundColorPanel = new JPanel(new TableLayout(borderSize));
		backgroundColorPanel.add(new JLabel("<html><b>Background Color: "), "0,0");
		backgroundColorButton = new JButton();
		backgroundColorButton.setPreferredSize(new Dimension(35, 
				backgroundColorButton.getPreferredSize().height));
		backgroundColorButton.addActionListener(this);
		backgroundColorButton.setActionCommand("setbackgroundcolor");
		backgroundColorButton.setContentAreaFilled(false);
		backgroundColorButton.setOpaque(true);
		// Starts from the design's insert color; renderComposite later reads it as the background
		// layer color.
		backgroundColorButton.setBackground(design.getInsertColor());
		backgroundColorButton.setBorder(new LineBorder(Color.black));
		backgroundColorPanel.add(backgroundColorButton, "1,0");
		panel.add(backgroundColorPanel, "1,14");
		
		shadowCheckBox = new JCheckBox("<html><b>Add shadows to all image layers");
		panel.add(shadowCheckBox, "1,16");
		
		return panel;
	}
	
	/**
	 * Close and Generate Pages report back to actionPerformed by their action commands.
	 */
	private JPanel createButtonPanel() {
		
		double[][] panelSize = 
		{{TableLayout.FILL, TableLayout.PREFERRED, 50, TableLayout.PREFERRED, TableLayout.FILL},
		 {TableLayout.PREFERRED}};
		JPanel panel = new JPanel(new TableLayout(panelSize));		
		
		JButton closeButton = new JButton("Close");
		closeButton.addActionListener(this);
		closeButton.setActionCommand("cancelgenerate");
		panel.add(closeButton, "1,0");
		
		JButton generateButton = new JButton("Generate Pages");
		generateButton.addActionListener(this);
		generateButton.setActionCommand("generatepages");
		panel.add(generateButton, "3,0");
		
		return panel;
	}
	
	/**
	 * Returns at once on invalid input, after validateInputs has queued the warning. Otherwise
	 * rendering runs on a separate thread, and the closing messages are posted back to the Swing
	 * event thread with invokeLater.
	 */
	private void startGeneration() {		
		if (!validateInputs()) {
			return;
		}
		
		new Thread(new Runnable() {
			public void run() {
				compositesRemoved = false;				
				// These fields passed validateInputs just before the thread started, so the parses
				// are expected to succeed.
				int start = Integer.parseInt(startField.getText());
				int end = Integer.parseInt(endField.getText());				
				// The progress maximum is the number of positions in the range; for example, start
				// 3 and end 8 gives 6.
				ProgressDialog pd = new ProgressDialog(dialog, end - start + 1, dialog.getBounds());
				pd.setDialogTitle("Generating Composites");
				pd.setStringPainted(true);
				pd.setString(new StringBuffer("Page 1 of ").append(end - start + 1).toString());
				try {
					int count = 1;
					// i is a 0-based index into pages while start and end are 1-based, so start 3
					// begins at pages.get(2).
					for (int i = start - 1; i < end; ++i) {
						MatPage page = (MatPage) pages.get(i);
						renderComposite(page, i);
						pd.setValue(count);
						// An AlbumMatPage is rendered as a double-width spread, so the following
						// page is skipped and counted as done. With start 1 and an AlbumMatPage
						// first, the next pass handles index 2.
						if (page instanceof AlbumMatPage) {
							++count;
							++i;
						}
						++count;
						pd.setString(new StringBuffer("Page ").append(count).append(" of ").append(end - start + 1).toString());
					}					
				} 
				catch (Exception e) {					
					// Any failure stops the remaining pages. The error is shown later on the event
					// thread, and closeDialog is never reached, so the dialog stays open.
					e.printStackTrace();
					String msg = new StringBuffer("<html>There was an error generating your composite <p>")
			    	  		 	 .append("pages. Please close and open the program and <p>")
			    	  		 	 .append("try again. If you continue to have the error <p>")
			    	  		 	 .append("please report the following error: <p><p>")
			    	  		 	 .append(e.toString()).toString();
					SwingUtils.showMessageLater(dialog, msg, "Error Generating Composites", JOptionPane.ERROR_MESSAGE);
					return;
				} 
				finally {
					// Runs on both the normal and the error path, so the progress dialog is closed
					// either way.
					if (pd != null) {
						pd.setVisible(false);
						pd.close();
					}
				}
				// All completion messages and the final close run on the event thread after the
				// loop has finished.
				SwingUtilities.invokeLater(new Runnable() {
				public void run() {
				if (compositesRemoved) {
					JOptionPane.showMessageDialog(dialog,
						"<html>The pages building complete.<p><p>PLEASE NOTE: There was one or more composite <p>images used in your album design. These <p>composites have been removed from the generated <p>pages because a composite can not be put inside <p>another composite.",
						"Composite images removed.",
						JOptionPane.INFORMATION_MESSAGE);
				}
				else {
					JOptionPane.showMessageDialog(dialog,
						"<html>Your composite pages were <p>generated successfully!",
						"Success", JOptionPane.INFORMATION_MESSAGE);
				}				
				// Shown only while the stored preference is on. Ticking the checkbox turns it off
				// and saves the settings, so later runs skip this message.
				if (SystemPreferences.getShowCompositeGeneratorInaccurateMessage()) {
					String msg = "<html>The pages generated are a close approximation <p>" +
								 "to the pages for the actual album. Because they <p>" +
								 "are not exact, we do not recommend that you use <p>" +
							     "these generated composites as slip in page for a <p>" +
							     "slip in style matted album.";
					String[] buttons = { "OK" };
					Object[] o = SwingUtils.showOptionDialogWithCheckbox(owner, 
							msg, "Approximation Message", 
							JOptionPane.YES_NO_OPTION, 
							JOptionPane.INFORMATION_MESSAGE, 
							null, buttons, buttons[0], "Don't show this message again");
					// Index 1 of the returned array holds the checkbox state.
					Boolean b = (Boolean) o[1];
					if (b.booleanValue()) {
						SystemPreferences.setShowCompositeGeneratorInaccurateMessage(false);
						SystemPreferences.saveSettings();
					}
				}				
				closeDialog();
				}
				});
			}
		}).start();
	}
	
	/**
	 * A field that fails to parse stays at -1, which falls outside its range and triggers the
	 * matching warning. Checks stop at the first failure, and the name is checked last because it
	 * needs a valid start and end.
	 */
	private boolean validateInputs() {
		int start = -1;
		try { 
			start = Integer.parseInt(startField.getText()); 
		}
		catch (Exception e) {}		
		// Start must be a 1-based position within pages; with 12 pages, that means 1 through 12.
		if (start <= 0 || start > pages.size()) {
			String msg = new StringBuffer("<html>Please enter a start number greater than 0 <p>")
						 .append("and less than ").append(pages.size() + 1).append(".").toString();
			SwingUtils.showMessageLater(dialog, msg, "Incorrect Start Page Value", JOptionPane.WARNING_MESSAGE);
			return false;
		}		
		int end = -1;
		try {
			end = Integer.parseInt(endField.getText());
		}
		catch (Exception e) {}
		// End must also lie within pages and not below start, so start 5 with end 4 is refused,
		// while a one-page range such as 5 to 5 passes.
		if (end <= 0 || end > pages.size() || end < start) {
			String msg = new StringBuffer("<html>Please enter a end number greater than or equal <p>")
						 .append("to ").append(start - 1).append(" and less than ").append(pages.size() + 1)
						 .append(".").toString();
			SwingUtils.showMessageLater(dialog, msg, "Incorrect End Page Value", JOptionPane.WARNING_MESSAGE);
			return false;
		}		
		int opacity = -1;
		try {
			opacity = Integer.parseInt(opacityField.getText());
		}
		catch (Exception e) {}
		// Both 0 and 100 pass this check.
		if (opacity < 0 || opacity > 100) {
			String msg = "<html>Please enter an opacity integer value greater <p>" + 
						 "than 0 and less than or equal to 100.";
			SwingUtils.showMessageLater(dialog, msg, "Incorrect Opacity Value", JOptionPane.WARNING_MESSAGE);
			return false;
		}		
		if (!validateName(start, end)) {
			return false;
		}		
		return true;
	}
	
	/**
	 * Rejects an empty prefix, one with characters that FileUtils flags, or one with no word
	 * character. It then refuses the prefix if any generated page name from start through end
	 * equals an existing image name.
	 */
	private boolean validateName(int start, int end) {
		String name = namePrefixField.getText();
		name = (name != null) ? name.trim() : null;
		if (name == null || "".equals(name)) {
			SwingUtils.showMessageLater(dialog, 
				"Please enter in a name for the new composites.",
			    "Enter Name", 
			    JOptionPane.WARNING_MESSAGE);
			return false;
		}
		if (FileUtils.hasIllegalCharacters(name)) {
			SwingUtils.showMessageLater(dialog, 
				"<html>Please do not use any of the following characters:<br><br>" +
				"\\ &nbsp; / &nbsp; : &nbsp; * &nbsp; ? &nbsp; &quot; &nbsp; &lt; &nbsp; &gt; &nbsp; | &nbsp; ~" +
				"<br><br> in the composite's name.", 
				"No Special Characters", 
				JOptionPane.WARNING_MESSAGE);
			return false;
		}
		// The pattern needs at least one letter, digit or underscore somewhere, so a name like ---
		// fails.
		if (!name.matches(".*\\w.*")) {
			SwingUtils.showMessageLater(dialog, 
				"<html>The name you have chosen is illegal. Names <p>" +
				"must contain more then just punctuation.", 
				"Choose Different Name", 
				JOptionPane.WARNING_MESSAGE);
			return false;
		}
		
		// When the name contains any dot, it is cut at the last dot.
		int extPos = name.indexOf(".");
		if (extPos != -1) {
			name = name.substring(0, name.lastIndexOf("."));
		}
		
		// Names are compared upper-cased and without extension, so the match ignores case. Here
		// page numbers start through end are checked against every image's name.
		ArrayList newNamesList = new ArrayList();
		for (int i = start; i <= end; ++i) {
			newNamesList.add(pageName(i).toUpperCase());
		}		
		Set ids = album.getImageIds();
		boolean hasImageName = false;
		Iterator iter = ids.iterator();
		outer:
		while (iter.hasNext()) {
			String currentID = (String) iter.next();
			// Image names lose their text after the last dot before comparing, so Book_03.jpg is
			// compared as BOOK_03.
			String imageName = album.getImageById(currentID).getName3();
			int extensionPos = imageName.lastIndexOf('.');
			if (extensionPos >= 0) {
				imageName = imageName.substring(0, extensionPos);
			}
			// One match is enough to refuse the prefix, so the scan stops at the first collision.
			if (newNamesList.contains(imageName.toUpperCase())) {
				hasImageName = true;
				break outer;
			}
		}
		
		if (hasImageName) {
			SwingUtils.showMessageLater(dialog, 
				"<html>The name you have chosen would conflict with the name of <p>" +
				"another image in this project. Please choose a different name", 
				"Choose Different Name", 
				JOptionPane.WARNING_MESSAGE);
			return false;
		}
		
		return true;
	}
	
	/**
	 * Pads the number with zeros based on the size of pages, not of the range: no padding under 10
	 * pages, two digits under 100, otherwise three. With 25 pages, 7 gives prefix_07; with 150
	 * pages, 7 gives prefix_007 and 42 gives prefix_042.
	 */
	private String pageName(int num) {
		// Reads the field text as typed, without the trimming that validateName applies.
		String namePrefix = namePrefixField.getText();		
		int size = pages.size();
		if (size < 10) {
			return new StringBuffer(String.valueOf(namePrefix)).append("_").append(num).toString();
		}
		else if (size < 100) {
			if (num < 10) {
				return new StringBuffer(String.valueOf(namePrefix)).append("_0").append(num).toString();
			}
			else {
				return new StringBuffer(String.valueOf(namePrefix)).append("_").append(num).toString();
			}
		}
		else {
			if (num < 10) {
				return new StringBuffer(String.valueOf(namePrefix)).append("_00").append(num).toString();
			}
			else if (num < 100) {
				return new StringBuffer(String.valueOf(namePrefix)).append("_0").append(num).toString();
			}
			else {
				return new StringBuffer(String.valueOf(namePrefix)).append("_").append(num).toString();
			}
		}
	}
	
	/**
	 * Builds and saves one composite for page, where num is its 0-based index into pages, so the
	 * saved name is pageName(num + 1). Layer 0 is the background, and each shape id in the page's
	 * order list adds one rectangle layer in that order.
	 */
	private void renderComposite(MatPage page, int num) throws Exception {
		
		// Each call replaces document with a new 600 by 600 embedded editor.
		document = CompositeEditor.newEmbedded(design.mainWindow, new Dimension(600, 600));
						
		String name = pageName(num + 1);
		Dimension pageSize = design.getPageSize();
		double pageWidth = page.getWidth();
		double pageHeight = page.getHeight();
		
		// Both the composite width and the width used to scale shape bounds are doubled. For
		// example, a 500 by 400 page size becomes a 1000 by 400 composite.
		if (page instanceof AlbumMatPage) {
			pageSize = new Dimension(pageSize.width * 2, pageSize.height);
			pageWidth *= 2;
		}
				
		// The composite takes the design's page size, and the value 72 is passed to createSized.
		TemplatePanel2 composite = 
			TemplatePanel2.createSized(album, document, pageSize.width, pageSize.height, 72);
		try {
		composite.setDescription(name);
		composite.writeDescription();
		document.setComposite(composite);
		
		((ImageLayer)composite.getLayers().get(0)).setColor(backgroundColorButton.getBackground());
		// validateInputs has already limited the text to 0 through 100, so the opacity falls
		// between 0.0 and 1.0; 75 becomes 0.75.
		float opacity = Float.parseFloat(opacityField.getText()) / 100f;
		((ImageLayer)composite.getLayers().get(0)).setOpacity(opacity);
		
		// offset is the index of the layer just added. Layer 0 is the background and each id adds
		// one, so the first shape's layer is read at index 1.
		int offset = 1; // account for first layer
		Map shapes = page.getShapes();
		ArrayList order = page.getOrderList();
		// A page with no order list still yields a composite holding only the background layer.
		if (order != null) {
			Iterator iter = order.iterator();
			while (iter.hasNext()) {
				String id = (String) iter.next();
				Shape shape = (Shape) shapes.get(id);
				Rectangle2D bounds = shape.getBounds2D();
				
				// Bounds become fractions of the page, so x 150 on a 600-wide page gives 0.25.
				double x = bounds.getX() / pageWidth;
				double y = bounds.getY() / pageHeight;
				double width = bounds.getWidth() / pageWidth;
				double height = bounds.getHeight() / pageHeight;
				
				composite.addRectangleLayer(new Rectangle2D.Double(x, y, width, height), 
											Color.LIGHT_GRAY);
				ImageLayer layer = (ImageLayer) composite.getLayers().get(offset);
				
				// The shadow has a fixed radius of 18 and a 5-pixel offset right and down, and it
				// is built from a unit outline and the layer's first area shape.
				if (shadowCheckBox.isSelected()) {
					Shape areaShape = layer.getFirstArea().getShape();
					Rectangle2D.Double clOutline = new Rectangle2D.Double(0, 0, 1, 1);
					DropShadowLayer drop = 
						new DropShadowLayer(clOutline, areaShape, layer);
					drop.setRadiusPixels(18);
					drop.setOffsetXPixels(5);
					drop.setOffsetYPixels(5);
					layer.setShadow(drop);
				}
				
				if (page.getLocationMap().containsKey(id)) {
					// The rotation is stored as a Double and cut to whole degrees, so 12.7 becomes
					// 12. Ids missing from the map keep the layer's default rotation.
					int degree = (int) ((Double) page.getLocationMap().get(id)).doubleValue();
					layer.setRotationDegrees(degree);
				}
				
				// The selected border size (0–15) is what is passed to setAreaBorderWidth.
				layer.setAreaBorderWidth((float) ((Integer) borderSizeBox.getSelectedItem()).intValue());
				// The border color is the background of the border color button.
				layer.setAreaColor(borderColorButton.getBackground());
				
				// Only Ellipse2D shapes change the layer's shape; any other shape keeps the
				// rectangle layer as added.
				if (shape instanceof Ellipse2D) {
					layer.setShape("ellipse");
				}
				
				// Ids with no style keep the light gray layer with no source image.
				ImageData style = (ImageData) page.getStyles().get(id);
				if (style != null && 
				   (!style.isTemplate())) {
					// The layer already has the page rotation set above, so the rotation on the
					// crop set returned by copy() is zeroed.
					CropSet c = page.getCropSetAt(id).copy();
					c.setRotation(0);					
					layer.getFirstArea().setSourceImage(style);
					layer.getFirstArea().setCropSet(c);					
					// A resolution-checked crop set takes precedence over a locked one, and each
					// case sets a one-element services list.
					if (c.isResolutionChecked()) {
						ArrayList services = new ArrayList();
						services.add(design.mainWindow.getLab().getImageServiceByKey(
								design.mainWindow.getLab().getBwId()));
						layer.getFirstArea().setCropServices(services);
					}
					else if (c.isLocked()) { 
						// only set one cropping service
						ArrayList services = new ArrayList();
						services.add(design.mainWindow.getLab().getImageServiceByKey(
								design.mainWindow.getLab().getSepiaId()));
						layer.getFirstArea().setCropServices(services);
					}
				}
				else if (style != null && style.isTemplate()){
					// a composite can't be put inside another composite, so this layer
					// is left out of the generated page
					compositesRemoved = true;
				}
				// offset advances for every id, template ones included, because their rectangle
				// layer was already added before the style check.
				++offset;
			}
		}
		
			// The composite is saved through the editor before the finally block disposes it.
			document.saveIfModified(false);
		}
		finally {
			// Disposal runs even when a step above throws, and the exception still reaches the
			// catch in startGeneration.
			composite.dispose();
			composite = null;
		}
		// A garbage collection is requested after every page, once the composite has been
		// released.
		System.gc();
	}
			
	/**
	 * Opens a modal picker seeded with the source button's current background. This object is
	 * passed twice as an argument, and the picker's OK command is handled in actionPerformed.
	 */
	private void openColorChooser(Component source) {
		colorChooser = 
			new ColorPickerDialog(source, "Choose Color", true,
			 					  this, 
				 				  this, source.getBackground(),
								  dialog, true, false, true);
	}

	private void applyBorderColor() {
		Color newColor = colorChooser.getSelectedColor();
		// A null selection leaves the button, and so the border color, unchanged.
		if (newColor == null) {
			return;
		}
		borderColorButton.setBackground(newColor);
	}
	
	private void applyBackgroundColor() {
		Color newColor = colorChooser.getSelectedColor();
		if (newColor == null) {
			return;
		}
		backgroundColorButton.setBackground(newColor);
	}

	// ActionListener implementation
	public void actionPerformed(ActionEvent event) {
		// Commands come from the two color buttons, the picker's OK, Close and Generate Pages. Any
		// other command, or a null one, is ignored.
		String action = event.getActionCommand();
		if (action == null) {
			return;
		}
		if (action.equals("setbordercolor")) {
			settingBorderColor = true;
			openColorChooser(borderColorButton);
		}
		else if (action.equals("setbackgroundcolor")) {
			settingBorderColor = false;
			openColorChooser(backgroundColorButton);
		}
		else if (action.equals("OK")) {
			if (settingBorderColor) {
				applyBorderColor();
			}
			else {
				applyBackgroundColor();
			}
		}
		else if (action.equals("cancelgenerate")) {
			closeDialog();
		}
		else if (action.equals("generatepages")) {
			startGeneration();
		}
	}
	
	private void closeDialog() {
		// Disposing the modal dialog ends its wait, which lets the constructor return.
		dialog.dispose();
	}
	
	/**
	 * Returns the pages from index 1 up to the last page that has shapes.
	 */
	private ArrayList selectPages(ArrayList pages) {
		// Only even indices are inspected, and text pages among them are skipped. A MatPage with
		// shapes moves maxind to its index, or to the next index when the following page also has
		// shapes. The result runs from index 1 through maxind and leaves out index 0: with 6 pages
		// and shapes on indices 2 and 3, it holds indices 1, 2 and 3. With no shapes anywhere,
		// maxind stays 1.
		final int size = pages.size();
		ArrayList matPages = new ArrayList();
		int maxind = 1;
		for (int i = 0; i < size; ++i) {
			if (i % 2 == 1) { // only even indices are checked
				continue;
			}
			AlbumPage page = (AlbumPage) pages.get(i);
			if (page instanceof TextPage) {
				continue;
			}
			if (page instanceof MatPage) {
				boolean album = false; 
				if (((MatPage)page).getShapes() != null) {
					maxind = i;
				}
				if (i + 1 < size) {
					// Odd indices are reached only here, through the even page before them.
					album = (((MatPage)pages.get(i + 1)).getShapes() != null);
					if (album) {
						maxind = i+1;
					}
				}
			}
		}
		
		int sz = pages.size();
		// The i < sz bound stops a one-page list from being read at index 1 while maxind is still
		// 1.
		for (int i = 1; i <= maxind && i < sz; ++i) {
			matPages.add(pages.get(i));
		}
		
		return matPages;
	}
	
	// WindowListener implementation
	public void windowClosing(WindowEvent event) { closeDialog(); }
	public void windowIconified(WindowEvent event) {}
	public void windowDeiconified(WindowEvent event) {}
	public void windowOpened(WindowEvent event) {}
	public void windowDeactivated(WindowEvent event) {}
	public void windowActivated(WindowEvent event) {}
	public void windowClosed(WindowEvent event) {}
}
