/*
 * Builds the toolbar strip above the image list in the projection sales window. It holds an
 * image-group selector that reloads the shown images, a projection-size combo, two mutually
 * exclusive preview toggles, a settings button and a button that leaves options mode. User actions
 * go to the owning ProjectionSalesWindow, while setSettings, setToggles and selectProjectionSize
 * let the window push its own state back into the controls. The suppressEvents flag separates
 * these two directions, so a size pushed in by the window is not reported back to it as a user
 * choice.
 */
package com.torberel.client.projectionsales;

import com.torberel.client.ImageMain;
import com.torberel.client.album.AlbumTable;
import com.torberel.client.album.LightTablePanel;
import com.torberel.ui.ColorComboBox;
import com.torberel.utils.PrintSize;
import com.torberel.utils.ResourceLoader;
import com.torberel.utils.SystemPreferences;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.ItemSelectable;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;
import java.util.Iterator;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JToggleButton;

import info.clearthought.layout.TableLayout;

public class ProjectionOptionsPanel extends LightTablePanel implements ActionListener, ItemListener {
	
	private JToggleButton bwToggle, sepiaToggle;
	private JComboBox sizeCombo;
	private ProjectionSalesWindow owner;
	/**
	 * True only while selectProjectionSize changes the combo. itemStateChanged checks it so that a
	 * change the owner itself requested is not sent back to owner.selectProduct.
	 */
	private boolean suppressEvents = false;
	
	public ProjectionOptionsPanel(ProjectionSalesWindow owner) {
		this(owner, true);
	}
	
	public ProjectionOptionsPanel(ProjectionSalesWindow owner, boolean singleClickEdit) {
		super(owner.getImageMain(), singleClickEdit);
		this.owner = owner;
	}
	
	@Override
	protected void buildLayout() {
		this.setBackground(ProjectionSalesWindow.BLACK_COLOR);

		int gap;
		if(SystemPreferences.isMacOs)
			gap = 22;
		else
			gap = 20;
		
		// The outer grid has a 5-pixel left margin and a filling column. Its rows are zero, the
		// toolbar height (22 pixels on macOS, 20 elsewhere), zero, and the remainder for the image
		// list.
		double size[][] = { {5, TableLayout.FILL},
							{0, gap, 0, TableLayout.FILL} };
		setLayout(new TableLayout(size));
			
		// Components occupy columns 0, 1, 3, 4, 6, 8, 10, 12 and 14, and the others are fixed
		// spacers. The exception is column 5, a FILL that pushes the preview, settings and
		// less-options controls to the right edge.
		double optionsSize[][] = {
			{		//Column
					TableLayout.PREFERRED, TableLayout.PREFERRED, 30, TableLayout.PREFERRED, TableLayout.PREFERRED,		TableLayout.FILL, TableLayout.PREFERRED, 5, TableLayout.PREFERRED, 5, 	TableLayout.PREFERRED, 30, 68, 15, 110, 5
			},//End COLUMN
			{		//Row
					TableLayout.FILL
					
			}//End ROW									
		};
		
		JPanel optionsPanel = new JPanel(new TableLayout(optionsSize));
		optionsPanel.setBackground(ProjectionSalesWindow.BLACK_COLOR);
	
		// =======================================
		// Group Selector
		// =======================================		
		groupSelector = new ColorComboBox();
		app.getProject().fillGroupComboBox(groupSelector, compareMode, false, Color.black, Color.white);
		// Each group change fires DESELECTED for the old item and SELECTED for the new one, and
		// only the latter reloads the images.
		groupSelector.addItemListener(new ItemListener() {
			public void itemStateChanged(ItemEvent e) {
				if (e.getStateChange() == ItemEvent.SELECTED) {
					showImages(collectSelectedImages());
				}
			}
		});
		groupSelector.setDefaultBackground(ProjectionSalesWindow.BLACK_COLOR);
		groupSelector.setDefaultForeground(ProjectionSalesWindow.WHITE_COLOR);
		
		JLabel label2 = new JLabel("Image Groups: ");
		label2.setForeground(ProjectionSalesWindow.WHITE_COLOR);
		optionsPanel.add(label2, "0, 0");
		optionsPanel.add(groupSelector, "1, 0");

		// =======================================
		// Size Selector
		// =======================================		
		sizeCombo = new ColorComboBox();
		// itemStateChanged identifies this combo by this name, not by reference.
		sizeCombo.setName("projSizes");
		sizeCombo.addItemListener(this);
		((ColorComboBox)sizeCombo).setDefaultBackground(ProjectionSalesWindow.BLACK_COLOR);
		((ColorComboBox)sizeCombo).setDefaultForeground(ProjectionSalesWindow.WHITE_COLOR);
		// Despite its name, reloadGroups fills the size combo, so it must run after sizeCombo is
		// created.
		reloadGroups();
		
		JLabel label = new JLabel("Projection Size: ");
		label.setForeground(ProjectionSalesWindow.WHITE_COLOR);
		optionsPanel.add(label, "3, 0");
		optionsPanel.add(sizeCombo, "4, 0");
		
		// =======================================
		// Preview Toggle Buttons
		// =======================================		
		bwToggle = new JToggleButton(ResourceLoader.loadImageIcon("button_proj_bw.gif"));
		bwToggle.setOpaque(false);
		bwToggle.setFocusPainted(false);
		bwToggle.setBackground(ProjectionSalesWindow.BLACK_COLOR);
		bwToggle.setBorder(BorderFactory.createEmptyBorder());
		bwToggle.setActionCommand("toggleBW");
		bwToggle.addActionListener(this);
		
		sepiaToggle = new JToggleButton(ResourceLoader.loadImageIcon("button_proj_sepia.gif"));
		sepiaToggle.setOpaque(false);
		sepiaToggle.setFocusPainted(false);
		sepiaToggle.setBackground(ProjectionSalesWindow.BLACK_COLOR);
		sepiaToggle.setBorder(BorderFactory.createEmptyBorder());
		sepiaToggle.setActionCommand("toggleSepia");
		sepiaToggle.addActionListener(this);
		
		JLabel label4 = new JLabel("Preview");
		label4.setForeground(ProjectionSalesWindow.WHITE_COLOR);
		optionsPanel.add(label4, "6, 0");
		optionsPanel.add(bwToggle, "8, 0");
		optionsPanel.add(sepiaToggle, "10, 0");
		
		// =======================================
		// Settings Button
		// =======================================		
		JButton settingsButton = new JButton(ResourceLoader.loadImageIcon("button_proj_settings_small.gif"));
		settingsButton.setBackground(ProjectionSalesWindow.BLACK_COLOR);
		settingsButton.setBorder(BorderFactory.createEmptyBorder());
		settingsButton.setActionCommand("settings");
		settingsButton.addActionListener(this);
		optionsPanel.add(settingsButton, "12, 0");
		
		// =======================================
		// "Less Options" Button
		// =======================================				
		JButton lessOptionsButton = new JButton(ResourceLoader.loadImageIcon("button_proj_less_options.gif"));
		lessOptionsButton.setBackground(ProjectionSalesWindow.BLACK_COLOR);
		lessOptionsButton.setBorder(BorderFactory.createEmptyBorder());
		lessOptionsButton.setActionCommand("lessOptions");
		lessOptionsButton.addActionListener(this);
		optionsPanel.add(lessOptionsButton, "14, 0");

		add(optionsPanel, "1,1");
		
		// =======================================
		// Images Panel
		// =======================================		
		imageList = new AlbumTable(this);
		imageList.setBackground(ProjectionSalesWindow.BLACK_COLOR);
		imageList.setForeground(ProjectionSalesWindow.WHITE_COLOR);
		JScrollPane scrollPane = new JScrollPane(imageList);
		scrollPane.setBackground(ProjectionSalesWindow.BLACK_COLOR);
		scrollPane.getViewport().setBackground(ProjectionSalesWindow.BLACK_COLOR);
		scrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_NEVER);
		scrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_ALWAYS);
	
		add(scrollPane, "0, 3, 1, 3");
		validate();
	}
	
	/**
	 * The toggles do not swap icons on their own. Every path that changes their selection calls
	 * this to load the matching _sel or plain image.
	 */
	private void updateToggleIcons() {
		bwToggle.setIcon(ResourceLoader.loadImageIcon(bwToggle.isSelected() ? "button_proj_bw_sel.gif" : "button_proj_bw.gif"));
		sepiaToggle.setIcon(ResourceLoader.loadImageIcon(sepiaToggle.isSelected() ? "button_proj_sepia_sel.gif" : "button_proj_sepia.gif"));
	}
	
	protected void reloadGroups() {
        // Sizes come from the project of the global ImageMain instance and are appended to
        // whatever the combo already holds.
        ImageMain main = ImageMain.instance;
        ArrayList<PrintSize> sizes = main.getProject().getAvailableSizes(true);
        Iterator<PrintSize> itr = sizes.iterator();
        while(itr.hasNext()) {
			sizeCombo.addItem(itr.next());
        }
	}

 	public void setSettings(PrintSize selectedProjection, boolean bw, boolean sepia) {
 		selectProjectionSize(selectedProjection);
 		setToggles(bw, sepia);
 	}
 	
 	/**
 	 * JToggleButton.setSelected fires no ActionEvent, so pushing state here neither re-runs the
 	 * toggle branches of actionPerformed nor calls back into the owner.
 	 */
 	public void setToggles(boolean bw, boolean sepia) {
 		bwToggle.setSelected(bw);
 		sepiaToggle.setSelected(sepia);
 		updateToggleIcons();
 	}
	
	public void selectProjectionSize(PrintSize selectedProduct) {
		// Comparison is by reference, so passing the object already selected does nothing. The
		// flag is raised around the change because JComboBox fires its item events synchronously
		// inside setSelectedItem.
		if(sizeCombo.getSelectedItem() != selectedProduct) {
			suppressEvents = true;
			sizeCombo.setSelectedItem(selectedProduct);
			suppressEvents = false;
		}
	}

	public void actionPerformed(ActionEvent ev) {
		String command = ev.getActionCommand();

		if("toggleBW".equals(command)) {
			// Black-and-white and sepia exclude each other. For example, with sepia on, clicking
			// BW clears sepia and reports setRotated(false), then reports setMirrored(true).
			if(sepiaToggle.isSelected()) {
				sepiaToggle.setSelected(false);
				owner.setRotated(false, this);
			} 
			owner.setMirrored(bwToggle.isSelected(), this);
			updateToggleIcons();
		}
		else if("toggleSepia".equals(command)) {
			if(bwToggle.isSelected()) {
				bwToggle.setSelected(false);
				owner.setMirrored(false, this);
			} 
			owner.setRotated(sepiaToggle.isSelected(), this);
			updateToggleIcons();
		}
		else if("settings".equals(command)) {
            // The product list and selection are refreshed only when the settings were saved.
            if(owner.getSettingsDialog().showDialog(owner)) {
                owner.refreshProductList();
                owner.updateSelection(owner.getSelectedProduct(), true);
            }
        }
		else if("lessOptions".equals(command)) {
			owner.setOptionsMode(false);
		}
	}
	
	public void itemStateChanged(ItemEvent ev) {
		ItemSelectable selectable = ev.getItemSelectable();
		String name = ((Component) selectable).getName();
		
		if("projSizes".equals(name) && owner != null && !suppressEvents) {
			// The combo's current selection is read instead of the event item, so both the
			// DESELECTED and the SELECTED event of one change pass the newly chosen size. Events
			// are ignored while owner is null.
			owner.selectProduct((PrintSize) sizeCombo.getSelectedItem());
		}
	}
	
	public ProjectionSalesWindow getOwner() {
		return owner;
	}
	
	public void paint(Graphics g) {
		// The whole panel is filled black before normal painting, so any area no child covers
		// stays black.
		g.setColor(Color.black);
		g.fillRect(0, 0, this.getSize().width, this.getSize().height);
		super.paint(g);
	}
}
