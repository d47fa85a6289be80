/*
 * Panel for ruler, grid, default guide line and canvas preferences. The constructor builds three
 * stacked sections. Their checkboxes and radio buttons send action events to the controller, with
 * action commands that name preference keys. Their text fields send document events, with the key
 * stored under the XML_KEY document property. loadValues copies the PrefsNode values into the
 * controls, and the public setters and getGuideValue keep the inches and percent fields consistent
 * with the selected unit.
 */
package com.torberel.client.album.flush.prefs;

import javax.swing.ButtonGroup;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;

import info.clearthought.layout.TableLayout;

public class RulerGuidePanel extends PrefsPanel {

	/**
	 * Document property name under which each text field stores its preference key, so one shared
	 * DocumentListener can tell the fields apart.
	 */
	public static final String XML_KEY = "XMLKey";
	private static final String DEFAULT_TEXT = "0.0";
	
	private JCheckBox rulerBox = null;
	private JCheckBox layerGuidesBox = null;
	private JCheckBox customGuidesBox = null;
	private JCheckBox snapToGridBox = null;
	private JCheckBox limitBoundsBox = null;
	
	private JCheckBox defaultGuidesBox = null;
	
	private JRadioButton inchesButton = null;
	private JRadioButton percentButton = null;
	private ButtonGroup unitGroup = null;
	
	private JTextField inchesField = null;
	private JTextField percentField = null;
	private JTextField snapToleranceField;
		
	public RulerGuidePanel(RulerPreferences controller, RulerPrefs prefs) {
		super(controller, prefs);
		buildLayout();
	}

	private void buildLayout() {
		// Rows are a 10 pixel margin, 40 percent for the grid section, a 20 pixel gap, 30 percent
		// for guide lines, another gap, and the rest for canvas options.
		double p[][] = {
			{ 10, TableLayout.FILL, 10 },
			{ 10, 0.40, 20, 0.30, 20, TableLayout.FILL, 10 }
		};
		
		this.setLayout(new TableLayout(p));
		this.add(createGridPanel(), "1,1");
		this.add(createGuidePanel(), "1,3");
    this.add(createCanvasPanel(), "1,5");
	}
	
    private JPanel createGridPanel()
    {
        PrefsController controller = getListener();
        double p[][] = 
            { 
                { TableLayout.FILL },
                { 
                    0.15, 15, 
                    TableLayout.FILL, 5, 
                    TableLayout.FILL, 5, 
                    TableLayout.FILL, 5, 
                    TableLayout.FILL, 5, 
                    TableLayout.FILL 
                }
            };
            
        JPanel panel = new JPanel(new TableLayout(p));
        panel.add(new JLabel("<html><b>When the grid option is selected:"), "0,0");
        
        this.rulerBox = new JCheckBox("Display Ruler");
        this.rulerBox.setActionCommand("Ruler");
        this.rulerBox.addActionListener(controller);
        panel.add(this.rulerBox, "0,2");
        
        this.layerGuidesBox = new JCheckBox("Display Layer Guide Lines");
        this.layerGuidesBox.setActionCommand("LayerGuides");
        this.layerGuidesBox.addActionListener(controller);
        panel.add(this.layerGuidesBox, "0,4");
        
        this.customGuidesBox = new JCheckBox("Display Custom Guide Lines");
        this.customGuidesBox.setActionCommand("CustomGuides");
        this.customGuidesBox.addActionListener(controller);
        panel.add(this.customGuidesBox, "0,6");
        
        this.snapToGridBox = new JCheckBox("Enable Snap-To-Grid");
        this.snapToGridBox.setActionCommand("SnapToGrid");
        this.snapToGridBox.addActionListener(controller);
        panel.add(this.snapToGridBox, "0,8");
        
        this.snapToleranceField = new JTextField(10);
        snapToleranceField.getDocument().addDocumentListener(controller);
        // The snap tolerance field edits the SnapToGridDefaultValue key, which loadValues reads as
        // an Integer.
        snapToleranceField.getDocument().putProperty(RulerGuidePanel.XML_KEY, "SnapToGridDefaultValue");
        
        double p2[][] = 
            { 
                { 20, TableLayout.PREFERRED, TableLayout.PREFERRED, TableLayout.FILL }, 
                { TableLayout.PREFERRED } 
            };
        JPanel temp = new JPanel(new TableLayout(p2));
        temp.add(new JLabel("Snap Tolerance: "), "1,0");
        temp.add(this.snapToleranceField, "2,0");
        panel.add(temp, "0,10");
        
        return panel;
    }

	private JPanel createGuidePanel() {
		PrefsController controller = getListener();
        
		double p[][] =
			{
			    { 25, 25, 0.1, 5, TableLayout.FILL },
			    { 
			        0.15, 15, 
			        0.25, 5, 
			        TableLayout.FILL, 5,
			        TableLayout.FILL,
			    }
			};
        
		JPanel panel = new JPanel(new TableLayout(p));
		panel.add(new JLabel("<html><b>Default Guide Lines"), "0,0,4,0");
		
        this.defaultGuidesBox = new JCheckBox("Enable Default Guide Lines");
        this.defaultGuidesBox.setActionCommand("DefaultGuides");
        this.defaultGuidesBox.addActionListener(controller);
        panel.add(defaultGuidesBox, "0,2,4,2");
        
        this.inchesButton = new JRadioButton();
        // Both radio buttons report the InchesSelected key, with the value to store after the
        // comma.
        this.inchesButton.setActionCommand("InchesSelected,true");
        this.inchesButton.addActionListener(controller);
        panel.add(this.inchesButton, "1,4");
        
        this.percentButton = new JRadioButton();
        this.percentButton.setActionCommand("InchesSelected,false");
        this.percentButton.addActionListener(controller);
        panel.add(percentButton, "1,6");
        
        // The group keeps at most one of the two unit buttons selected; loadValues selects one of
        // them.
        this.unitGroup = new ButtonGroup();
        this.unitGroup.add(this.inchesButton);
        this.unitGroup.add(this.percentButton);
        
        inchesField = new JTextField(DEFAULT_TEXT);
		inchesField.getDocument().addDocumentListener(controller);
		// The inches and percent fields both edit the same Value key; which one counts depends on
		// the selected unit.
		inchesField.getDocument().putProperty(RulerGuidePanel.XML_KEY, "Value");
		panel.add(inchesField, "2,4");
        		
		panel.add(new JLabel("inches from the edge of the canvas"), "4,4");
        
		percentField = new JTextField(DEFAULT_TEXT);
		percentField.getDocument().addDocumentListener(controller);
		percentField.getDocument().putProperty(RulerGuidePanel.XML_KEY, "Value");
		panel.add(percentField, "2,6");
        
        panel.add(new JLabel("percent from the edge of the canvas"), "4,6");
		
		return panel;
	}
    
    private JPanel createCanvasPanel()
    {
        double p[][] = 
            {
                { TableLayout.FILL },
                {
                    TableLayout.PREFERRED,
                    5,
                    TableLayout.PREFERRED,
                    5,
                    TableLayout.PREFERRED,
                    TableLayout.FILL
                }
            };
        
        JPanel panel = new JPanel(new TableLayout(p));
        panel.add(new JLabel("<html><b>Canvas Options"), "0,0");
        
        this.limitBoundsBox = new JCheckBox("Restrict images to inside the bounds of the canvas");
        this.limitBoundsBox.setActionCommand("limit-bounds");
        this.limitBoundsBox.addActionListener(getListener());
        panel.add(this.limitBoundsBox, "0,2");
        
        return panel;
    }

	public void loadValues() {
		PrefsNode prefs = getPrefs();
		Boolean display = null;
        Object snapToGridValue = null; 
		double value = 0.0;
        int snapTolerance;
        boolean enabled, inches;
		
		// Each key must hold a Boolean, Integer or Double as cast below, or loading fails with a
		// ClassCastException.
		rulerBox.setSelected((Boolean) prefs.getValue("Ruler"));
		layerGuidesBox.setSelected((Boolean) prefs.getValue("LayerGuides"));
        customGuidesBox.setSelected((Boolean) prefs.getValue("CustomGuides"));
		snapToGridBox.setSelected((Boolean) prefs.getValue("SnapToGrid"));
        snapToGridValue = prefs.getValue("SnapToGridDefaultValue");
        snapTolerance = ((Integer) snapToGridValue).intValue();
        setSnapTolerance(snapTolerance);
		
		display = ((Boolean) prefs.getValue("DefaultGuides"));
        enabled = display.booleanValue();
        
		display = ((Boolean) prefs.getValue("InchesSelected"));
        inches = display.booleanValue();
        
		value = ((Double) prefs.getValue("Value")).doubleValue();
        
		// The stored value is a fraction when percent is chosen, so a stored 0.05 is shown as 5.0.
		if (!inches)
			value *= 100;
		
		this.defaultGuidesBox.setSelected(enabled);
		// The unit buttons must be set before setGuideValue, which picks the field to fill from
		// inchesButton.isSelected().
		this.inchesButton.setSelected(inches);
		this.percentButton.setSelected(!inches);
        
		setGuideValue(value);
		
		// Enables or disables the buttons and the field for the selected unit; setInchesEnabled
		// then sets the two fields again from the loaded unit.
		setGuidesEnabled(enabled);
		if (enabled) {
			setInchesEnabled(inches);
		}
        
		this.limitBoundsBox.setSelected((Boolean) prefs.getValue("limit-bounds"));
	}
	
	public String toString() {
		return "Ruler & Guide Lines";
	}

	public String getTitle() {
		return "Ruler & Guide Line Preferences";
	}
	
	/**
	 * Enables exactly one of the two fields: inches when true, percent when false.
	 */
	public void setInchesEnabled(boolean value) {
		inchesField.setEnabled(value);
		percentField.setEnabled(!value);
	}
	
	public void setGuidesEnabled(boolean value) {
		inchesButton.setEnabled(value);
		percentButton.setEnabled(value);
		// With guides enabled and percent selected, the inches field is disabled and the percent
		// field enabled; with guides disabled, both buttons and both fields are disabled.
		inchesField.setEnabled(value && inchesButton.isSelected());
		percentField.setEnabled(value && percentButton.isSelected());
	}
	
	public void resetValues() {
		inchesField.setText("0.0");
		percentField.setText("0.0");
	}
	
	/**
	 * Writes the value into the field of the selected unit and resets the other field to "0.0".
	 */
	public void setGuideValue(double value) {
		String text = String.valueOf(value);
		if (inchesButton.isSelected()) {
			inchesField.setText(text);
			percentField.setText("0.0");
		} else {
			percentField.setText(text);
			inchesField.setText("0.0");
            
            try {
                 inchesField.getDocument().insertString(0, "", null);
            } catch (Exception exc) { }
		}
	}
	
	/**
	 * Returns the number as displayed, so a percent is not divided by 100; text that cannot be
	 * parsed, such as "abc", gives 0.0 and prints a message to standard error.
	 */
	public double getGuideValue() {
		double rv = 0.0;
		String value = (inchesButton.isSelected()) ? 
				inchesField.getText() :
				percentField.getText();
		
        try {
          rv = Double.parseDouble(value);
        } catch (NumberFormatException nfe) {
          System.err.println("Bad number when getting the guide value");
          System.err.println(nfe);
        }
		
        return rv;
	}
    
    private void setSnapTolerance(int snapTolerance)
    {
        this.snapToleranceField.setText(String.valueOf(snapTolerance));
    }
}
