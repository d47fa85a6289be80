/*
 * Presents and records the options for an image-overlay logo on an order. The dialog offers a
 * Studio or Personalized type choice and a panel of text, application, position, style and color
 * fields, plus a shadow field when the lab id is "6". Choices are kept both in a settings map and
 * in the widgets themselves: the map is seeded from an XML element by loadSettings or with build
 * defaults, and itemStateChanged keeps it in step with the boxes. One of two build methods creates
 * and caches the panel, show places it in a new modal dialog, and Save & Close hides that dialog.
 * toElement then writes the choices back as an order-product element.
 */
package com.torberel.utils.order;

import com.torberel.client.ImageMain;
import com.torberel.client.OrderProcessor;
import com.torberel.utils.Lab;
import com.torberel.utils.SwingUtils;
import com.torberel.utils.XmlUtils;

import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Point;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.util.HashMap;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.border.TitledBorder;

import info.clearthought.layout.TableLayout;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class OverlayOrderForm implements ItemListener, ActionListener , WindowListener, OrderProductOverlay
{
	
	/**
	 * Serves both as this overlay's key and as the product-type text that toElement writes.
	 */
	private static final String PRODUCT_TYPE_IMAGE_OVERLAY = "image-overlay";

	/**
	 * Each key names a settings entry and also the XML child element it is read from and written
	 * to.
	 */
	private static final String LINE1_KEY = "text-line-1";
	private static final String LINE2_KEY = "text-line-2";
	private static final String APPLICATION_KEY = "application";
	private static final String POSITION_KEY = "position";
	private static final String STYLE_KEY = "style";
	private static final String COLOR_KEY = "color";
	private static final String TYPE_KEY = "type";
	private static final String SHADOW_KEY = "shadow";

	private JDialog dialog = null;
	private Window owner = null;
	private OrderProcessor host = null;
	private JPanel personalizedPanel = null;
	private JTextField textLine1Field = null;
	private JTextField textLine2Field = null;
	private JPanel mainPanel = null;
	private boolean modernLayout = true; // true when the lab id is "6"; adds the shadow option.

	/**
	 * Maps each key to the current choice; it is filled by loadSettings or by the build defaults
	 * and then kept current by itemStateChanged.
	 */
	private HashMap settings = new HashMap();

	/**
	 * Builds no widgets here, so settings starts empty and the build method run by the first show
	 * fills in every default.
	 */
	public OverlayOrderForm(OrderProcessor host,Window owner)
	{
		this.host = host;
		this.owner = owner;
		// check if this is a LAB 6.
		Lab lab = ImageMain.instance.getLab();
        if( lab != null && "6".equals(lab.getLabId()))
        	modernLayout = true;
        else
        	modernLayout = false;
	}
	
	/**
	 * These are kept as fields so itemStateChanged and toElement can reach the boxes; shadowBox
	 * stays null in the basic layout, and itemStateChanged relies on that to tell the two layouts
	 * apart.
	 */
	JComboBox colorBox = null;
	JComboBox positionBox = null;
	JComboBox styleBox = null;
	JComboBox shadowBox = null;
	JComboBox typeBox = null;

	private JPanel buildBasicPanel()
	{
		// Returns the cached panel, so a later show reuses the same widgets and their entries
		// instead of rebuilding them from settings.
		if (mainPanel != null)
			return mainPanel;

		JPanel panel = null;

		// In TableLayout sizes, values from 1 up are pixels and values between 0 and 1 are shares
		// of the leftover space. The two 0.5 columns therefore center the 100 px label and 120 px
		// box, and the FILL row takes whatever height the 22 px type row, 15 px gap and 28 px
		// button row leave.
		double[][] mainSize = {{10, 0.5, 100, 120, 0.5, 10},
				{10, 22, 15, TableLayout.FILL, 10, 28, 10}};

		panel = new JPanel(new TableLayout(mainSize));
		// For Logo Type (drop down with "Studio" OR "Personalized".. Default is
		// Studio).
		JLabel logoTypeLabel = new JLabel("Logo Type: ", JLabel.RIGHT);
		// Constraints read "column,row"; a four-value constraint spans from the first cell to the
		// second.
		panel.add(logoTypeLabel, "2,1");
		String values[] = {"Studio", "Personalized"};
		JComboBox logoTypeBox = new JComboBox(values);
		logoTypeBox.addItemListener(this);
		logoTypeBox.setActionCommand("logotype");
		// The listener is attached before the saved value is restored, so restoring fires
		// itemStateChanged, which writes the same value back. A saved value that is not among the
		// items leaves the first item, "Studio", selected.
		if (settings.containsKey(TYPE_KEY))
			logoTypeBox.setSelectedItem(settings.get(TYPE_KEY));
		else
			settings.put(TYPE_KEY, "Studio");
		typeBox = logoTypeBox;
		panel.add(logoTypeBox, "3,1");

		// For Save&Close Button..
		JButton saveandcloseButton = new JButton("Save & Close");
		saveandcloseButton.setActionCommand("saveandclose");
		saveandcloseButton.addActionListener(this);
		panel.add(saveandcloseButton, "2,5,3,5");

		// Main Panel
		{
			double rowHeight = 22;
			double hGap = 5;
			// Rows are a 5 px margin and six 22 px field rows with 5 px gaps between them. The two
			// trailing zero rows take no space, so this layout keeps the same row count as the
			// shadow layout but has no room for a shadow row.
			double[][] panelSize = {{5, 120, 10, TableLayout.FILL, 5},
					{5, rowHeight, hGap, rowHeight, hGap, rowHeight, hGap, rowHeight, hGap, rowHeight, hGap, rowHeight, 0, 0,5}};

			JPanel dataPanel = new JPanel(new TableLayout(panelSize));
			// create text line 1
			dataPanel.add(new JLabel("Text Line 1:"), "1,1");
			String line1 = (String) settings.get(LINE1_KEY);
			textLine1Field = new JTextField((line1 == null) ? "" : line1);
			dataPanel.add(textLine1Field, "3,1");
			// create text line 2
			dataPanel.add(new JLabel("Text Line 2:"), "1,3");
			String line2 = (String) settings.get(LINE2_KEY);
			textLine2Field = new JTextField((line2 == null) ? "" : line2);
			dataPanel.add(textLine2Field, "3,3");
			// Logo Application ( drop down with: "Digital" OR "Silver Foil" OR
			// "Gold Foil" )
			dataPanel.add(new JLabel("Logo Application:"), "1,5");
			String values1[] = {"Digital", "Silver Foil", "Gold Foil"};
			JComboBox logoApplicationBox = new JComboBox(values1);
			logoApplicationBox.addItemListener(this);
			logoApplicationBox.setActionCommand("logoapplication");
			if (settings.containsKey(APPLICATION_KEY))
				logoApplicationBox.setSelectedItem(settings.get(APPLICATION_KEY));
			else
				settings.put(APPLICATION_KEY, logoApplicationBox.getItemAt(0));
			dataPanel.add(logoApplicationBox, "3,5");
			// Logo/ Text Position ( drop down with: "Lower Right" (default)
			// OR "Lower Center" OR "Lower Left" OR "Upper Left" OR
			// "Upper Center" OR "Upper Right" )
			dataPanel.add(new JLabel("Logo Position:"), "1,7");
			String values2[] = {"Lower Right", "Lower Center", "Lower Left",
					"Upper Left", "Upper Center", "Upper Right"};
			JComboBox logoPositionBox = new JComboBox(values2);
			logoPositionBox.addItemListener(this);
			logoPositionBox.setActionCommand("logoposition");
			if (settings.containsKey(POSITION_KEY))
				logoPositionBox.setSelectedItem(settings.get(POSITION_KEY));
			else
				settings.put(POSITION_KEY, logoPositionBox.getItemAt(0));
			positionBox = logoPositionBox;
			dataPanel.add(logoPositionBox, "3,7");
			// Logo Style (drop down with: "Italic/Tilted" (default) OR
			// "Block/Tilted" OR "Italic/Straight" OR "Block/Straight" )
			dataPanel.add(new JLabel("Logo Style:"), "1,9");
			String values3[] = {"Italic/Tilted", "Block/Tilted",
					"Italic/Straight", "Block/Straight"};
			JComboBox logoStyleBox = new JComboBox(values3);
			logoStyleBox.addItemListener(this);
			logoStyleBox.setActionCommand("logostyle");
			if (settings.containsKey(STYLE_KEY))
				logoStyleBox.setSelectedItem(settings.get(STYLE_KEY));
			else
				settings.put(STYLE_KEY, logoStyleBox.getItemAt(0));
			styleBox = logoStyleBox;
			dataPanel.add(logoStyleBox, "3,9");
			// Logo Color (drop down with: "White" (default) OR "Black" OR "Red"
			// OR "Green" OR "Blue" OR "Purple" OR "Orange" OR "Yellow"
			// OR "Mustard" )
			dataPanel.add(new JLabel("Logo Color:"), "1,11");
			String values4[] = {"White", "Black", "Red", "Green", "Blue",
					"Purple", "Orange", "Yellow", "Mustard"};
			JComboBox logoColorBox = new JComboBox(values4);
			logoColorBox.addItemListener(this);
			logoColorBox.setActionCommand("logocolor");
			if (settings.containsKey(COLOR_KEY))
				logoColorBox.setSelectedItem(settings.get(COLOR_KEY));
			else
				settings.put(COLOR_KEY, logoColorBox.getItemAt(0));
			colorBox = logoColorBox;
			dataPanel.add(logoColorBox, "3,11");

			// The basic layout has no shadow box, so any loaded shadow value is replaced with
			// "None"; toElement still writes an empty shadow element for this layout.
			settings.put( SHADOW_KEY, "None" );

			dataPanel.setBorder(new TitledBorder("Personalized Logo Information"));
			personalizedPanel = dataPanel;
			panel.add(dataPanel, "1,3,4,3");
		}
		mainPanel = panel;		
		// When the type is "Studio" (index 0), every personalized field is greyed out until the
		// type box switches to "Personalized".
		if(typeBox.getSelectedIndex() == 0)
			setActive(false);
		
		return panel;
	}

	/**
	 * Repeats the structure of buildBasicPanel, but with different style names and a live shadow
	 * row. Both methods share the mainPanel cache, so whichever runs first fixes the layout.
	 */
	private JPanel buildShadowPanel() // lab6
	{
		if (mainPanel != null)
			return mainPanel;

		JPanel panel = null;

		// main panel
		double[][] mainSize = {{10, 0.5, 100, 120, 0.5, 10},
				{10, 22, 15, TableLayout.FILL, 10, 28, 10}};

		panel = new JPanel(new TableLayout(mainSize));

		// For Logo Type (drop down with "Studio" OR "Personalized".. Default is
		// Studio).
		JLabel logoTypeLabel = new JLabel("Logo Type: ", JLabel.RIGHT);
		panel.add(logoTypeLabel, "2,1");
		String values[] = {"Studio", "Personalized"};
		JComboBox logoTypeBox = new JComboBox(values);
		logoTypeBox.addItemListener(this);
		logoTypeBox.setActionCommand("logotype");
		if (settings.containsKey(TYPE_KEY))
			logoTypeBox.setSelectedItem(settings.get(TYPE_KEY));
		else
			settings.put(TYPE_KEY, "Studio");
		typeBox = logoTypeBox;
		panel.add(logoTypeBox, "3,1");

		// For Save&Close Button..
		JButton saveandcloseButton = new JButton("Save & Close");
		saveandcloseButton.setActionCommand("saveandclose");
		saveandcloseButton.addActionListener(this);
		panel.add(saveandcloseButton, "2,5,3,5");

		// Main Panel
		{
			double rowHeight = 22;
			double hGap = 5;
			// Row 13 is 22 px tall here, where the basic layout gives it zero, making room for the
			// shadow drop down.
			double[][] panelSize = {{5, 120, 10, TableLayout.FILL, 5},
					{5, rowHeight, hGap, rowHeight, hGap, rowHeight, hGap, rowHeight, hGap, rowHeight, hGap, rowHeight, hGap, rowHeight, 5}};

			JPanel dataPanel = new JPanel(new TableLayout(panelSize));
			// create text line 1
			dataPanel.add(new JLabel("Text Line 1:"), "1,1");
			String line1 = (String) settings.get(LINE1_KEY);
			textLine1Field = new JTextField((line1 == null) ? "" : line1);
			dataPanel.add(textLine1Field, "3,1");
			// create text line 2
			dataPanel.add(new JLabel("Text Line 2:"), "1,3");
			String line2 = (String) settings.get(LINE2_KEY);
			textLine2Field = new JTextField((line2 == null) ? "" : line2);
			dataPanel.add(textLine2Field, "3,3");
			// Logo Application ( drop down with: "Digital" OR "Silver Foil" OR
			// "Gold Foil" )
			dataPanel.add(new JLabel("Logo Application:"), "1,5");
			String values1[] = {"Digital", "Silver Foil", "Gold Foil"};
			JComboBox logoApplicationBox = new JComboBox(values1);
			logoApplicationBox.addItemListener(this);
			logoApplicationBox.setActionCommand("logoapplication");
			if (settings.containsKey(APPLICATION_KEY))
				logoApplicationBox.setSelectedItem(settings.get(APPLICATION_KEY));
			else
				settings.put(APPLICATION_KEY, logoApplicationBox.getItemAt(0));
			dataPanel.add(logoApplicationBox, "3,5");
			// Logo/ Text Position ( drop down with: "Lower Right" (default)
			// OR "Lower Center" OR "Lower Left" OR "Upper Left" OR
			// "Upper Center" OR "Upper Right" )
			dataPanel.add(new JLabel("Logo Position:"), "1,7");
			String values2[] = {"Lower Right", "Lower Center", "Lower Left",
					"Upper Left", "Upper Center", "Upper Right"};
			JComboBox logoPositionBox = new JComboBox(values2);
			logoPositionBox.addItemListener(this);
			logoPositionBox.setActionCommand("logoposition");
			if (settings.containsKey(POSITION_KEY))
				logoPositionBox.setSelectedItem(settings.get(POSITION_KEY));
			else
				settings.put(POSITION_KEY, logoPositionBox.getItemAt(0));
			positionBox = logoPositionBox;
			dataPanel.add(logoPositionBox, "3,7");
			// Logo Style (drop down with: "Brush" OR "Cascade" OR "Swiss" OR
			// "Tiffany" )
			dataPanel.add(new JLabel("Logo Style:"), "1,9");
			// These style names differ from the basic layout's. A style saved under the other
			// layout is not among these items, so restoring it keeps "Brush" selected.
			String values3[] = {"Brush", "Cascade", "Swiss", "Tiffany"};
			JComboBox logoStyleBox = new JComboBox(values3);
			logoStyleBox.addItemListener(this);
			logoStyleBox.setActionCommand("logostyle");
			if (settings.containsKey(STYLE_KEY))
				logoStyleBox.setSelectedItem(settings.get(STYLE_KEY));
			else
				settings.put(STYLE_KEY, logoStyleBox.getItemAt(0));
			styleBox = logoStyleBox;
			dataPanel.add(logoStyleBox, "3,9");
			// Logo Color (drop down with: "White" (default) OR "Black" OR "Red"
			// OR "Green" OR "Blue" OR "Purple" OR "Orange" OR "Yellow"
			// OR "Mustard" )
			dataPanel.add(new JLabel("Logo Color:"), "1,11");
			String values4[] = {"White", "Black", "Red", "Green", "Blue",
					"Purple", "Orange", "Yellow", "Mustard"};
			JComboBox logoColorBox = new JComboBox(values4);
			logoColorBox.addItemListener(this);
			logoColorBox.setActionCommand("logocolor");
			if (settings.containsKey(COLOR_KEY))
				logoColorBox.setSelectedItem(settings.get(COLOR_KEY));
			else
				settings.put(COLOR_KEY, logoColorBox.getItemAt(0));
			colorBox = logoColorBox;
			dataPanel.add(logoColorBox, "3,11");

			// Logo Shadow ( drop down with: "None" (default) OR "Shadow" )
			dataPanel.add(new JLabel("Logo Shadow:"), "1,13");
			String values5[] = {"None", "Shadow"}; 
			JComboBox logoShadowBox = new JComboBox(values5);
			logoShadowBox.addItemListener(this);
			logoShadowBox.setActionCommand("shadow");
			// itemStateChanged has no branch for the "shadow" command, so the shadow setting keeps
			// its loaded or default value, and toElement reads the box directly.
			if (settings.containsKey(SHADOW_KEY))
				logoShadowBox.setSelectedItem(settings.get(SHADOW_KEY));
			else
				settings.put(SHADOW_KEY, logoShadowBox.getItemAt(0));
			shadowBox = logoShadowBox;
			dataPanel.add(logoShadowBox, "3,13");

			dataPanel.setBorder(new TitledBorder("Personalized Logo Information"));

			personalizedPanel = dataPanel;
			panel.add(dataPanel, "1,3,4,3");
		}
		mainPanel = panel;
		
		if(typeBox.getSelectedIndex() == 0)
			setActive(false);

		return panel;
	}
	
	
	/**
	 * Enables or disables the titled personalized panel and everything inside it; the type box and
	 * the Save & Close button sit outside it and stay usable.
	 */
	private void setActive(boolean active)
	{		
		SwingUtils.setEnabledRecursive(personalizedPanel, active);
	}

	/**
	 * Settings are loaded before the panel is built because each build step restores its box from
	 * settings. Building here also gives toElement real widgets to read without show ever being
	 * called.
	 */
	public OverlayOrderForm(OrderProcessor host, Element root)
	{
		this.host = host;
		loadSettings(root);

		// check if this is a LAB 6.
        Lab lab = ImageMain.instance.getLab();
        if( lab != null && "6".equals(lab.getLabId()))
        	modernLayout = true;
        else
        	modernLayout = false;
		
		if( modernLayout)
			buildShadowPanel();
		else
			buildBasicPanel();
	}

	/**
	 * Every key except an empty application is stored whatever the child text is, so the other
	 * defaults in the build methods apply only to a form made by the other constructor.
	 */
	private void loadSettings(Element root)
	{
		settings.put(COLOR_KEY, XmlUtils.getChildText(root, COLOR_KEY));
		settings.put(POSITION_KEY, XmlUtils.getChildText(root, POSITION_KEY));
		settings.put(STYLE_KEY, XmlUtils.getChildText(root, STYLE_KEY));
		settings.put(LINE1_KEY, XmlUtils.getChildText(root, LINE1_KEY));
		settings.put(LINE2_KEY, XmlUtils.getChildText(root, LINE2_KEY));
		String application = XmlUtils.getChildText(root, APPLICATION_KEY);
		// An empty or missing application leaves the key absent, so the build method stores
		// "Digital", the first item, in its place.
		if (application != null && application.length() > 0)
			settings.put(APPLICATION_KEY, application);
		settings.put(TYPE_KEY, XmlUtils.getChildText(root, TYPE_KEY));
		settings.put(SHADOW_KEY, XmlUtils.getChildText(root, SHADOW_KEY));
	}

	/*
	 * (non-Javadoc)
	 * @see com.torberel.utils.order.OrderProductOverlay#toElement(org.w3c.dom.Document)
	 */
	public Element toElement(Document doc)
	{
		// Writes product-type and type first, then always the same seven children in a fixed
		// order; for any type other than exactly "Personalized", all seven are empty. The
		// Personalized branch reads the widgets, so a build method must have run first.
		Element root = doc.createElement("order-product");
		root.appendChild(XmlUtils.createTextElement(doc, "product-type", PRODUCT_TYPE_IMAGE_OVERLAY));
		root.appendChild(XmlUtils.createTextElement(doc, TYPE_KEY, settings.get(TYPE_KEY).toString()));
		
		if(settings.get(TYPE_KEY).equals("Personalized"))
		{
			// A null selection becomes an empty string; in the shadow layout, a foil application
			// leaves the color, style and shadow boxes with no selection.
			root.appendChild(XmlUtils.createTextElement(doc, COLOR_KEY, colorBox.getSelectedItem() == null ? "" :colorBox.getSelectedItem()));
			root.appendChild(XmlUtils.createTextElement(doc, POSITION_KEY, positionBox.getSelectedItem() == null ? "" : positionBox.getSelectedItem()));
			root.appendChild(XmlUtils.createTextElement(doc, STYLE_KEY, styleBox.getSelectedItem() == null ? "" : styleBox.getSelectedItem()));
			// The text fields have no listener, so their current text is read here rather than
			// taken from settings.
			root.appendChild(XmlUtils.createTextElement(doc, LINE1_KEY, textLine1Field.getText() == null ? "" : textLine1Field.getText()));
			root.appendChild(XmlUtils.createTextElement(doc, LINE2_KEY, textLine2Field.getText() == null ? "" : textLine2Field.getText()));
			// The application value comes from settings, which the "logoapplication" branch of
			// itemStateChanged keeps in step with its box.
			root.appendChild(XmlUtils.createTextElement(doc, APPLICATION_KEY, (String)settings.get(APPLICATION_KEY) == null ? "" : (String)settings.get(APPLICATION_KEY)));
			// A shadow element is written in both layouts, so the element list has the same shape
			// either way.
			if(modernLayout)
				root.appendChild(XmlUtils.createTextElement(doc, SHADOW_KEY, shadowBox.getSelectedItem() == null ? "" :shadowBox.getSelectedItem()));
			else
				root.appendChild(XmlUtils.createTextElement(doc, SHADOW_KEY, ""));
		}
		else
		{
			root.appendChild(XmlUtils.createTextElement(doc, COLOR_KEY, ""));
			root.appendChild(XmlUtils.createTextElement(doc, POSITION_KEY, ""));
			root.appendChild(XmlUtils.createTextElement(doc, STYLE_KEY, ""));
			root.appendChild(XmlUtils.createTextElement(doc, LINE1_KEY, ""));
			root.appendChild(XmlUtils.createTextElement(doc, LINE2_KEY, ""));
			root.appendChild(XmlUtils.createTextElement(doc, APPLICATION_KEY, ""));
			root.appendChild(XmlUtils.createTextElement(doc, SHADOW_KEY, ""));
		}
		
		

		return root;
	}

	/*
	 * (non-Javadoc)
	 * @see com.torberel.utils.order.OrderProductOverlay#show(boolean, java.awt.Window)
	 */
	public void show(boolean clobber, Window owner)
	{
		// Each call replaces the previous dialog rather than reusing it.
		if (dialog != null)
			dialog.dispose();
		// Any owner that is not a Dialog is cast to Frame, so the owner must be a Dialog, a Frame
		// or null.
		if (owner instanceof Dialog)
			dialog = new JDialog((Dialog) owner, "Overlays", true);
		else
			dialog = new JDialog((Frame) owner, "Overlays", true);
		// The shadow layout's extra row needs the taller dialog.
		if( modernLayout)
			dialog.setSize(400, 348);
		else
			dialog.setSize(400, 327);
		Point p = SwingUtils.getLocationRelativeTo(dialog, owner);
		dialog.setLocation(p);
		// The panel is cached, so reopening shows the earlier entries; adding it to this content
		// pane removes it from the disposed dialog's.
		dialog.getContentPane().add( (modernLayout)?buildShadowPanel():buildBasicPanel());
		// The dialog is modal, so this call returns only after the dialog is hidden.
		dialog.setVisible(true);

	}

	/*
	 * (non-Javadoc)
	 * @see com.torberel.utils.order.OrderProductOverlay#getKey()
	 */
	public String getKey()
	{
		return PRODUCT_TYPE_IMAGE_OVERLAY;
	}

	/*
	 * (non-Javadoc)
	 * @see java.awt.event.ItemListener#itemStateChanged(java.awt.event.ItemEvent)
	 */
	public void itemStateChanged(ItemEvent e)
	{
		// Only combo boxes register this listener, so the cast holds. One selection change fires a
		// deselect and a select event, and both read the box's current item, so a branch can run
		// twice with the same value.
		JComboBox comp = (JComboBox) e.getSource();
		String command = comp.getActionCommand();
		if (command == null)
			return;
		// This check ignores case, while toElement matches "Personalized" exactly.
		if (command.equals("logotype"))
		{
			if ("Studio".equalsIgnoreCase((String) comp.getSelectedItem()))			
				setActive(false);
			else
				setActive(true);				
			settings.put(TYPE_KEY, comp.getSelectedItem());
		}
		else if (command.equals("logoapplication"))
		{
			// In the shadow layout, a foil application clears and disables
			// the color, shadow and style drop downs and fixes the position
			// to "Lower Right"; "Digital" enables them again at their defaults.
			settings.put(APPLICATION_KEY, comp.getSelectedItem());
			// Only buildShadowPanel sets shadowBox, so in the basic layout this branch just stores
			// the application.
			if(null != shadowBox)
			{
				if (!comp.getSelectedItem().equals("Digital"))
				{
					colorBox.setEnabled(false);
					// Clearing a box fires this listener for that box as well. Choosing "Gold
					// Foil", for example, stores null for color and "Lower Right" for position,
					// and toElement then writes color, style and shadow as "" with position "Lower
					// Right".
					colorBox.setSelectedItem(null);
					positionBox.setSelectedItem("Lower Right");
					positionBox.setEnabled(false);
					shadowBox.setSelectedItem(null);
					shadowBox.setEnabled(false);
					styleBox.setSelectedItem(null);
					styleBox.setEnabled(false);
				}
				else
				{
					colorBox.setEnabled(true);
					// Index 0 brings back "White", "Lower Right", "None" and "Brush".
					colorBox.setSelectedIndex(0);
					positionBox.setEnabled(true);
					positionBox.setSelectedIndex(0);
					shadowBox.setEnabled(true);
					shadowBox.setSelectedIndex(0);
					styleBox.setEnabled(true);
					styleBox.setSelectedIndex(0);
				}
			}
		}
		else if (command.equals("logoposition"))
			settings.put(POSITION_KEY, comp.getSelectedItem());
		else if (command.equals("logostyle"))
			settings.put(STYLE_KEY, comp.getSelectedItem());
		else if (command.equals("logocolor"))
			settings.put(COLOR_KEY, comp.getSelectedItem());
	}

	/*
	 * (non-Javadoc)
	 * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
	 */
	public void actionPerformed(ActionEvent e)
	{
		// Only the Save & Close button registers this listener. The choices are already held in
		// settings and the widgets, so hiding the dialog is all that saving needs.
		String command = e.getActionCommand();
		if (command == null)
			return;
		if (command.equalsIgnoreCase("saveandclose"))
			hideDialog();
	}

	private void hideDialog()
	{
		// Hides the dialog without disposing of it; the next show disposes of it before creating a
		// new one.
		dialog.setVisible(false);
	}


	/*
	 * (non-Javadoc)
	 * @see java.awt.event.WindowListener#windowClosing(java.awt.event.WindowEvent)
	 */
	public void windowClosing(WindowEvent e)
	{
		// Treats closing the window the same as Save & Close, so the entries are kept.
		hideDialog();
	}

	/*
	 * (non-Javadoc)
	 * @see java.awt.event.WindowListener#windowIconified(java.awt.event.WindowEvent)
	 */
	public void windowIconified(WindowEvent e)
	{
	}

	/*
	 * (non-Javadoc)
	 * @see java.awt.event.WindowListener#windowDeiconified(java.awt.event.WindowEvent)
	 */
	public void windowDeiconified(WindowEvent e)
	{
	}

	/*
	 * (non-Javadoc)
	 * @see java.awt.event.WindowListener#windowOpened(java.awt.event.WindowEvent)
	 */
	public void windowOpened(WindowEvent e)
	{
	}

	/*
	 * (non-Javadoc)
	 * @see java.awt.event.WindowListener#windowDeactivated(java.awt.event.WindowEvent)
	 */
	public void windowDeactivated(WindowEvent e)
	{
	}

	/*
	 * (non-Javadoc)
	 * @see java.awt.event.WindowListener#windowActivated(java.awt.event.WindowEvent)
	 */
	public void windowActivated(WindowEvent e)
	{
	}

	/*
	 * (non-Javadoc)
	 * @see java.awt.event.WindowListener#windowClosed(java.awt.event.WindowEvent)
	 */
	public void windowClosed(WindowEvent e)
	{
	}

}
