/*
 * Builds the template-selection strip of the projection sales window. A group combo fills a
 * horizontally scrolling row of frame thumbnails, next to the same size combo, preview toggles,
 * settings and less-options buttons as ProjectionOptionsPanel. The thumbnail popup offers load,
 * rename and remove. Loading records the template in activeTemplate, and removetemplate rebuilds
 * the owner's document and clears it. ProjectionImageView reads hasActiveTemplate to choose its
 * own context menu, and suppressEvents keeps sizes pushed in by the window from being reported
 * back to it.
 */
package com.torberel.client.projectionsales;

import com.torberel.client.album.flush.TemplateBrowserPanel;
import com.torberel.client.album.flush.TemplateGroup;
import com.torberel.client.album.flush.TemplatePanel;
import com.torberel.client.ImageProject;
import com.torberel.ui.ColorComboBox;
import com.torberel.ui.ScrollablePanel;
import com.torberel.utils.PrintSize;
import com.torberel.utils.ResourceLoader;
import com.torberel.utils.SystemPreferences;

import java.awt.Color;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.Graphics;
import java.awt.ItemSelectable;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.util.ArrayList;
import java.util.Iterator;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JToggleButton;

import info.clearthought.layout.TableLayout;

public class TemplateOptionsPanel extends TemplateBrowserPanel {
	private ProjectionSalesWindow owner;
	private JComboBox sizeCombo;
	private JToggleButton bwToggle, sepiaToggle;
	/**
	 * This is the template last loaded through loadTemplate. It is null until then and again after
	 * removetemplate.
	 */
	private TemplatePanel activeTemplate = null;
	private boolean suppressEvents = false;
	
	/*
	 * Constructor
	 */
	public TemplateOptionsPanel(ProjectionSalesWindow frame, ImageProject project) {		
		super(frame.getCompositeEditor(), project);
		this.owner = frame;
	}
	
	@Override
	protected void buildLayout() {
		this.setBackground(ProjectionSalesWindow.BLACK_COLOR);
		int gap;
		if(SystemPreferences.isMacOs)
			gap = 22;
		else
			gap = 20;
		
		double size[][] = { {5, TableLayout.FILL},
							{0, gap, 0, TableLayout.FILL} };
		setLayout(new TableLayout(size));
			
		// These are the same sixteen columns as in ProjectionOptionsPanel, so both strips place
		// their controls at the same positions.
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
		groupCombo = new ColorComboBox();
		// itemStateChanged dispatches on this name, and changes to this combo refresh the
		// thumbnails.
		groupCombo.setName("templates");
		groupCombo.addItemListener(this);
		((ColorComboBox)groupCombo).setDefaultBackground(ProjectionSalesWindow.BLACK_COLOR);
		((ColorComboBox)groupCombo).setDefaultForeground(ProjectionSalesWindow.WHITE_COLOR);
		
		JLabel groupName = new JLabel("Group: ", JLabel.RIGHT);
		groupName.setForeground(ProjectionSalesWindow.WHITE_COLOR);
		optionsPanel.add(groupName, "0, 0");
		optionsPanel.add(groupCombo, "1, 0");
		
		
		// =======================================
		// Size Selector
		// =======================================		
		sizeCombo = new ColorComboBox();
		sizeCombo.setName("projSizes");
		sizeCombo.addItemListener(this);
		((ColorComboBox)sizeCombo).setDefaultBackground(ProjectionSalesWindow.BLACK_COLOR);
		((ColorComboBox)sizeCombo).setDefaultForeground(ProjectionSalesWindow.WHITE_COLOR);
		// This must run after sizeCombo exists. Sizes come from the album's ImageMain project and
		// are appended.
		loadProjectionSizes();
		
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
		
		add(optionsPanel, "1, 1");
		
		// =======================================
		// Template Thumbnails
		// =======================================		
		templatePanel = new ScrollablePanel(new FlowLayout(FlowLayout.LEFT));
		templatePanel.setScrollIncrement(140);
		templatePanel.setBackground(ProjectionSalesWindow.BLACK_COLOR);
		
		double[][] loadingSize = {
			{		//Column
					TableLayout.FILL
			},
			{		//Row
					60,
					TableLayout.FILL
			}	
		};
		
		// This placeholder stays until refreshTemplates first clears templatePanel, and its
		// 60-pixel first row pushes the label down.
		JPanel loadingPanel = new JPanel(new TableLayout(loadingSize));
		loadingPanel.setBackground(ProjectionSalesWindow.BLACK_COLOR);
		JLabel loading = new JLabel("<html><font size=+1><b>LOADING TEMPLATES....", JLabel.CENTER);
		loading.setForeground(ProjectionSalesWindow.WHITE_COLOR);
		loadingPanel.add(loading, "0, 1");
		templatePanel.add(loadingPanel);
		
		scrollPane = new JScrollPane(templatePanel);
		scrollPane.setBackground(ProjectionSalesWindow.BLACK_COLOR);
		scrollPane.getViewport().setBackground(ProjectionSalesWindow.BLACK_COLOR);
		scrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_NEVER);
		scrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_ALWAYS);
		
		add(scrollPane, "0, 3, 1, 3");
		
        // This runs last because refreshTemplates uses both scrollPane and templatePanel.
        refreshGroups();
        
		validate();
	}
	
	public void refreshGroups() {
		// The listener is detached while the combo is emptied and refilled, so those changes do
		// not each trigger refreshTemplates.
		groupCombo.removeItemListener(this);
		
		// The old selection is captured before removeAllItems clears it.
		Object oldValue = groupCombo.getSelectedItem();

		groupCombo.removeAllItems();
		
		ArrayList<TemplateGroup> groups = album.getTemplateGroups();
		Iterator<TemplateGroup> itr = groups.iterator();
		while(itr.hasNext())
			groupCombo.addItem(itr.next());
		
		groupCombo.addItemListener(this);
		
		// The listener is reattached first, so restoring an old selection that differs from the
		// current first item triggers a refresh. On the first build oldValue is null and the first
		// group added stays selected.
		if(oldValue != null)
			groupCombo.setSelectedItem(oldValue);
		
		// This explicit call covers changes that fire no item event. For example, when the old
		// group is the first item, it is already selected after refilling.
		refreshTemplates();
	}
	
	/*
	 * Called when a combo box changes.
	 */
	protected void refreshTemplates() {
		Object value = groupCombo.getSelectedItem();

		// Anything that is not a TemplateGroup, including null from an empty combo, leaves the
		// current thumbnails and the loading placeholder in place.
		if(!(value instanceof TemplateGroup))
			return;

		templatePanel.removeAll();
		
		TemplateGroup group = (TemplateGroup)value;
		ArrayList<TemplatePanel> thumbs = group.getTemplates();
		// The group keeps its TemplatePanel objects, so the same components are added again on
		// later refreshes.
		Iterator<TemplatePanel> itr = thumbs.iterator();
		while(itr.hasNext()) {
			TemplatePanel thumb = itr.next();
			addFrameThumb(thumb);
		}
		
		scrollPane.getViewport().revalidate();
		scrollPane.revalidate();

		templatePanel.doLayout();
		templatePanel.invalidate();
		templatePanel.validate();
		templatePanel.repaint();
		
		this.repaint();
	}
	
	public void addFrameThumb(TemplatePanel p) {
		// Removing before adding keeps exactly one copy of this listener on a thumbnail that is
		// re-added on each refresh. Otherwise clicks would be handled once more per refresh.
		p.removeMouseListener(this);
		p.addMouseListener(this);
		p.setBackground(ProjectionSalesWindow.BLACK_COLOR);
		p.setBorder(BorderFactory.createLineBorder(ProjectionSalesWindow.WHITE_COLOR));
		templatePanel.add(p);
	}
	
    protected void loadProjectionSizes() {
        ArrayList<PrintSize> sizes = album.getImageMain().getProject().getAvailableSizes(true);
        Iterator<PrintSize> itr = sizes.iterator();
        while(itr.hasNext()) {
			sizeCombo.addItem(itr.next());
        }
    }
    
	public boolean hasActiveTemplate() {
		if(activeTemplate != null)
			return true;
		else
			return false;
	}
	
	/**
	 * Loads the selected template and remembers it as the active one.
	 */
	protected synchronized void loadTemplate(boolean replace) {
		// Nothing happens without a selected thumbnail. activeTemplate changes only after
		// loadTemplateFile returns, so an exception leaves it as it was.
		if(selectedTemplate != null) {
			album.loadTemplateFile(selectedTemplate.getTemplateFile(), replace);
			activeTemplate = selectedTemplate;
		}
	}
	
	private void updateToggleIcons() {
		bwToggle.setIcon(ResourceLoader.loadImageIcon(bwToggle.isSelected() ? "button_proj_bw_sel.gif" : "button_proj_bw.gif"));
		sepiaToggle.setIcon(ResourceLoader.loadImageIcon(sepiaToggle.isSelected() ? "button_proj_sepia_sel.gif" : "button_proj_sepia.gif"));
	}
	
	public void setSettings(PrintSize selectedProjection, boolean bw, boolean sepia) {
 		selectProjectionSize(selectedProjection);
 		setToggles(bw, sepia);
 	}
 	
 	public void setToggles(boolean bw, boolean sepia) {
 		bwToggle.setSelected(bw);
 		sepiaToggle.setSelected(sepia);
 		updateToggleIcons();
 	}
	
	public void selectProjectionSize(PrintSize selectedProduct) {
		if(sizeCombo.getSelectedItem() != selectedProduct) {
			suppressEvents = true;
			sizeCombo.setSelectedItem(selectedProduct);
			suppressEvents = false;
		}
	}
	
	/*
	 * Handles the events from the popup menu and the toolbar buttons.
	 */
	public void actionPerformed(ActionEvent ev) {
		String command = ev.getActionCommand();

		// Commands come from the thumbnail popup, the toolbar, and ProjectionImageView's Remove
		// Frame item, which shares removetemplate.
		if(command == null)
			return;
		if(command.equals("rename"))
			renameTemplate();
		else if(command.equals("loadtemplate"))
			loadTemplate(true);
		else if(command.equals("removetemplate")) {
			// Clearing activeTemplate makes hasActiveTemplate false, so the image view's menu goes
			// back to the orientation choices.
			owner.rebuildDocument();
			activeTemplate = null;
		}
		else if("toggleBW".equals(command)) {
			// Enabling one preview toggle clears the other and reports false for its flag first.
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
		else if("lessOptions".equals(command)) {
			owner.setOptionsMode(false);
		}
		else if("settings".equals(command)) {
            if(owner.getSettingsDialog().showDialog(owner)) {
                owner.refreshProductList();
                owner.updateSelection(owner.getSelectedProduct(), true);
            }
        }
	}

	public void itemStateChanged(ItemEvent ev) {
		ItemSelectable selectable = ev.getItemSelectable();
		String name = ((Component) selectable).getName();
		
		// The event state is not checked, so one group change refreshes the thumbnails on both its
		// DESELECTED and SELECTED events.
		if("templates".equals(name) || "numImages".equals(name))
			refreshTemplates();
		else if("projSizes".equals(name) && owner != null && !suppressEvents) {
			// The combo's current item is used, so both events of one size change pass the new
			// size. Events are ignored while owner is null or suppressEvents is set.
			owner.selectProduct((PrintSize) sizeCombo.getSelectedItem());
		}
	}
	
	/** 
	 * Show pop-up menu.
	 */
	protected void showPopupMenu(Point p) {
		JPopupMenu popup = new JPopupMenu();
		JMenuItem loadFrame = new JMenuItem("Load Frame");
		loadFrame.addActionListener(this);
		loadFrame.setActionCommand("loadtemplate");
		popup.add(loadFrame);			
		
		JMenuItem rename = new JMenuItem("Rename");
		rename.addActionListener(this);
		rename.setActionCommand("rename");
		popup.add(rename);
		 
		// Comparison is by identity. The remove entry appears only for the thumbnail last loaded,
		// and also when both references are null.
		if (activeTemplate == selectedTemplate) {
			JMenuItem removeTemplate = new JMenuItem("Remove Frame from Picture");
			removeTemplate.addActionListener(this);
			removeTemplate.setActionCommand("removetemplate");
			popup.add(removeTemplate);
		}
		
		// JPopupMenu.show treats p as coordinates within selectedTemplate.
		popup.show(selectedTemplate, p.x, p.y);
	}
	
	public void paint(Graphics g) {
		// Filling black before normal painting keeps any area no child covers black.
		g.setColor(Color.black);
		g.fillRect(0, 0, this.getSize().width, this.getSize().height);
		super.paint(g);
	}
}
