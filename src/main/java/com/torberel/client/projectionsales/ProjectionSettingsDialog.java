package com.torberel.client.projectionsales;

import com.torberel.client.ImageMain;
import com.torberel.utils.PriceList;
import com.torberel.utils.SwingUtils;
import com.torberel.utils.SystemPreferences;

import info.clearthought.layout.TableLayout;

import java.awt.GraphicsDevice;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingConstants;

public class ProjectionSettingsDialog implements ActionListener{

	private static final double DEFAULT_WIDTH = 10;
	private static final double DEFAULT_HEIGHT = 10;
	
	private JDialog dialog;
	private JComboBox priceListCombo = new JComboBox();
	private JCheckBox useSelectedCheckBox = new JCheckBox("Use price list selected in Edit / Order screen");
	private JTextField inchWidthField = new JTextField();
	private JTextField inchHeightField = new JTextField();
	private JTextField pixelWidthField = new JTextField();	
	private JTextField pixelHeightField = new JTextField();	
	private double widthInches;
	private double heightInches;
	private int pixelWidth;
	private int pixelHeight;
	private int screenWidth = 0;
	private int screenHeight = 0;
	private JButton cancelButton;
	private JButton saveButton;
	
	private boolean saved = false;


	public ProjectionSettingsDialog(GraphicsDevice graphicsDevice) {
	    Rectangle bounds = graphicsDevice.getDefaultConfiguration().getBounds();
	    
        screenWidth = (int) bounds.getWidth();
        screenHeight = (int) bounds.getHeight();
	    
        loadFromSettings();
	}
	
	private void buildDialog(JFrame parentFrame) {
		dialog = new JDialog(parentFrame, "Projection Sales Settings", true);
		
		double f = TableLayout.FILL;
		double[][] dialogSpecs = new double[][] {
				{10, .65, f, 10}, {80, 20, 80, 20, 100, f, 28, 10}
		};
		
		dialog.getContentPane().setLayout(new TableLayout(dialogSpecs));
		
		double[][] screenSpecs = new double[][] {
				{.20, f, 5, 50}, { .40, 5, f, 5, f}
		};
		
		JPanel screenPanel = new JPanel(new TableLayout(screenSpecs));
		
		inchWidthField.setHorizontalAlignment(SwingConstants.CENTER);
		inchHeightField.setHorizontalAlignment(SwingConstants.CENTER);
		screenPanel.add(new JLabel("Dimension of the projected area on your wall:"), "0,0,3,0");
		screenPanel.add(new JLabel("Width (in inches):", SwingConstants.RIGHT), "1,2");
		screenPanel.add(new JLabel("Height (in inches):", SwingConstants.RIGHT), "1,4");
		screenPanel.add(inchWidthField, "3,2");
		screenPanel.add(inchHeightField, "3,4");
		dialog.getContentPane().add(screenPanel, "1,0");

		double[][] projectorSpecs = new double[][] {
				{.20, f, 5, 50}, {.40, 5, f, 5, f}
		};
		
		JPanel projectorPanel = new JPanel(new TableLayout(projectorSpecs));

		pixelWidthField.setHorizontalAlignment(SwingConstants.CENTER);
		pixelHeightField.setHorizontalAlignment(SwingConstants.CENTER);
		projectorPanel.add(new JLabel("Projector Resolution:"), "0,0,3,0"); 
		projectorPanel.add(new JLabel("Width (in pixels):", SwingConstants.RIGHT), "1,2");
		projectorPanel.add(new JLabel("Height (in pixels):", SwingConstants.RIGHT), "1,4");
		projectorPanel.add(pixelWidthField, "3,2");
		projectorPanel.add(pixelHeightField, "3,4");
		dialog.getContentPane().add(projectorPanel, "1,2");
		
		
		double[][] specs = new double[][] {
				{20, 30, f, 30, 20}, {0.4, 5, 28, 5, 28}
		};
		
		JPanel priceListPanel = new JPanel(new TableLayout(specs));
		useSelectedCheckBox.setActionCommand("useSelected");
		useSelectedCheckBox.addActionListener(this);
		
		priceListPanel.add(new JLabel("Projection Price List:"), "0,0,4,0");
		priceListPanel.add(useSelectedCheckBox, "1,2,3,2");
		priceListPanel.add(priceListCombo, "2,4");
		
		dialog.getContentPane().add(priceListPanel, "1,4,2,4");

		double[][] buttonSpecs = new double[][] {
				{f, .35, 35, .35, f}, {f}
		};
		
		JPanel buttonPanel = new JPanel(new TableLayout(buttonSpecs));
		cancelButton = new JButton("Cancel");
		cancelButton.setActionCommand("cancel");
		cancelButton.addActionListener(this);

		saveButton = new JButton("Save");
		saveButton.setActionCommand("save");
		saveButton.addActionListener(this);
		
		buttonPanel.add(cancelButton, "1,0");
		buttonPanel.add(saveButton, "3,0");
		dialog.getContentPane().add(buttonPanel, "1,6,2,6");
		
		if (SystemPreferences.isMacOs) {
			dialog.setSize(360, 355);
		} else {
			dialog.setSize(368, 360);
		}
		
		Rectangle screenSize = dialog.getGraphicsConfiguration().getBounds();

		Point location = new Point(
				(int)((screenSize.getWidth()-dialog.getWidth())/2),
				(int)((screenSize.getHeight()-dialog.getHeight())/2));

		location.setLocation(location.getX() + screenSize.getX(), location.getY() + screenSize.getY());
		dialog.setLocation(location);
		dialog.setResizable(false);
		dialog.setVisible(true);
	}

	private void loadFromSettings() {
		widthInches = ProjectionSalesPreferences.getAreaWidth();
		heightInches = ProjectionSalesPreferences.getAreaHeight();
		pixelWidth = ProjectionSalesPreferences.getResWidth();
		pixelHeight = ProjectionSalesPreferences.getResHeight();
		
		inchWidthField.setText(String.valueOf(widthInches));
		inchHeightField.setText(String.valueOf(heightInches));
		pixelWidthField.setText(String.valueOf(pixelWidth));
		pixelHeightField.setText(String.valueOf(pixelHeight));
		populatePriceLists();
		File priceListFile = ProjectionSalesPreferences.getPriceList();

		// Select either the price list saved in the settings file or
		// use selected
		useSelectedCheckBox.setSelected(priceListFile == null);
		
		// Select the right price list
		int selectedIndex = -1;
		
        for (int i = 0; i < priceListCombo.getItemCount(); i++) {
        	PriceList priceList = (PriceList) priceListCombo.getItemAt(i);
        	File file = priceList.getFile();
        	
        	if (file.equals(priceListFile)) {
        		selectedIndex = i;
        		break;
        	}
        }
		
		if (selectedIndex >= 0) priceListCombo.setSelectedIndex(selectedIndex);
		
		updatePriceListEnabled();
	}
	
	
	private boolean saveSettings() {
		readFields();
		saved = isValid();
		
        if (saved) {
            ProjectionSalesPreferences.setArea(widthInches, heightInches);
            ProjectionSalesPreferences.setResolution(pixelWidth, pixelHeight);
    		ProjectionSalesPreferences.setPriceList(useSelectedCheckBox.isSelected() || priceListCombo.getSelectedItem() == null ? null : ((PriceList) priceListCombo.getSelectedItem()).getFile());
            ProjectionSalesPreferences.save();    		
        }

        return saved;
	}
	
	private void populatePriceLists() {
	    priceListCombo.removeAllItems();
	    
	    Iterator iter = PriceList.getPriceLists(ImageMain.instance.getProject().getLab()).entrySet().iterator();
	    
	    while (iter.hasNext()) {
	        Map.Entry entry = (Map.Entry) iter.next();
	        
	        priceListCombo.addItem(entry.getValue());
	    }
	}
	
	private void updatePriceListEnabled() {
		priceListCombo.setEnabled(!useSelectedCheckBox.isSelected());
	}
	
	
	public boolean isValid() {
		if (widthInches>0 && heightInches>0 && pixelWidth>0 && pixelHeight>0)
			return true;
		else 
			return false;			
	}
	
	public void fillDefaults() {
		if (pixelWidth<=0) pixelWidth = screenWidth;
		if (pixelHeight<=0) pixelHeight = screenHeight;
		double aspectRatio = (double)pixelWidth / (double)pixelHeight;
			
		System.out.println(" res wh" + pixelWidth + " hei " + pixelHeight) ;
		
		if (widthInches<=0) widthInches = DEFAULT_WIDTH;
		if (heightInches<=0) {
			DecimalFormat df = new DecimalFormat("000.00", new DecimalFormatSymbols(Locale.US));
			heightInches = widthInches / aspectRatio;
			heightInches = Double.parseDouble(df.format(heightInches));
		}
		
		inchWidthField.setText(String.valueOf(widthInches));
		inchHeightField.setText(String.valueOf(heightInches));
		pixelWidthField.setText(String.valueOf(pixelWidth));
		pixelHeightField.setText(String.valueOf(pixelHeight));
	}
	
   private void readFields() {
        try {
            widthInches = Double.parseDouble(inchWidthField.getText());
        } catch (NumberFormatException ex) {
            widthInches = -1;
        }

        try {
            heightInches = Double.parseDouble(inchHeightField.getText());
        } catch (NumberFormatException ex) {
            heightInches = -1;
        }
        
        try {
            pixelWidth = Integer.parseInt(pixelWidthField.getText());
        } catch (NumberFormatException ex) {            
        		pixelWidth = -1;
        }

        try {
            pixelHeight = Integer.parseInt(pixelHeightField.getText());
        } catch (NumberFormatException ex) {
            pixelHeight = -1;
        }  
    }

	public boolean isShowing() {
		if (dialog == null || !dialog.isVisible())
			return false;
		else 
			return true;
	}
	
	public boolean showDialog(JFrame parentFrame) {
		saved = false;
		this.buildDialog(parentFrame);
		
		return saved;
	}
	
	public void closeDialog() {
		dialog.dispose();
		dialog = null;
	}

	public double getWidthInches() {
		return widthInches;
	}
	
	public double getHeightInches() {
		return heightInches;
	}

	public int getPixelWidth() {
		return pixelWidth;
	}

	public int getPixelHeight() {
		return pixelHeight;
	}

	public PriceList getSelectedPriceList() {
		return useSelectedCheckBox.isSelected() ? null : (PriceList) priceListCombo.getSelectedItem();
	}

	public void actionPerformed(ActionEvent actionevent) {
		String actionCommand = actionevent.getActionCommand();
		
		if ("save".equals(actionCommand)) {
		    if (!saveSettings()) {			    
		        SwingUtils.showCenteredMessage(dialog, "<html>Please make sure all of the text fields contain values <p>greater than 0 and that only whole numbers are being used <p>for the resolution.",
		                "Unable to Save Settings", JOptionPane.INFORMATION_MESSAGE, dialog.getGraphicsConfiguration().getBounds());
		    } else {		        
		        closeDialog();	      
		    }
			
		} else if ("cancel".equals(actionCommand)) {
			this.loadFromSettings();

			if (!isValid()) fillDefaults();
			
			closeDialog();
		} else if ("useSelected".equals(actionCommand)) {
			updatePriceListEnabled();
		}
	}

	
}
