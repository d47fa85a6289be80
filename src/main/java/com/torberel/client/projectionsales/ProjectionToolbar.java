/*
 * A black-themed tool panel for the projection sales window. It holds a bordered toolbar with
 * black-and-white, sepia, services and external-editor buttons, a scaled preview below them and a
 * return button at the bottom. Each button sends its action command to this panel as listener.
 * Updating the toggles or applying either effect swaps the toggle icons between plain and "_sel"
 * forms. updateServicesBorder marks the services button when the current order holds services for
 * the current image. returnToDesigner writes the preview's crop back and marks the composite
 * dirty.
 */
package com.torberel.client.projectionsales;

import com.torberel.client.ImageMain;
import com.torberel.client.ImageProject;
import com.torberel.client.album.flush.FlushToolPanel;
import com.torberel.client.album.flush.LayerHost;
import com.torberel.client.album.flush.ScaledImagePanel;
import com.torberel.utils.ResourceLoader;
import info.clearthought.layout.TableLayout;

import java.awt.Cursor;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JToggleButton;

public class ProjectionToolbar extends FlushToolPanel {
    
    public ProjectionToolbar(ProjectionSalesWindow parent, ImageMain imageMain) {
        super(parent, imageMain);
    }
    
    protected void initLayout() {
        // Columns are 10px margins around a 10%/80%/10% span. Rows put the toolbar in row 2
        // (35px), the preview in fill row 4 and the return button in row 6 (28px). "1,2,3,2" spans
        // columns 1 to 3 of row 2.
        double[][] size = { { 10, 0.1, 0.8, 0.1, 10 }, { 10, 45, 35, 10, TableLayout.FILL, 10, 28, 30, 10 } };
        setLayout(new TableLayout(size));
        
        setBackground(ProjectionSalesWindow.BLACK_COLOR);
        
        // The toolbar sits in a fixed 450px centre column between two fill columns, which keeps it
        // centred.
        double[][] tools = { { TableLayout.FILL, 450, TableLayout.FILL }, { TableLayout.FILL } };
        JPanel tmpPanel = new JPanel(new TableLayout(tools));
        tmpPanel.add(createToolBar(), "1,0");
        tmpPanel.setBackground(ProjectionSalesWindow.BLACK_COLOR);
        add(tmpPanel, "1,2,3,2");
        
        preview = new ScaledImagePanel(parent.getCompositeEditor(), this);
        add(preview, "2,4");
        
        preview.setBackground(ProjectionSalesWindow.BLACK_COLOR);
        
        JButton ret = new JButton(ResourceLoader.loadImageIcon("button_proj_return_des.gif"));
        ret.setBackground(ProjectionSalesWindow.BLACK_COLOR);
        ret.setBorder(BorderFactory.createEmptyBorder());
        ret.addActionListener(this);
        ret.setActionCommand("return");
        
        // The 0.5/200/0.5 columns centre the 200px return button.
        double[][] returns = { { 0.5, 200, 0.5 }, { TableLayout.FILL } };
        JPanel returnPanel = new JPanel(new TableLayout(returns));
        returnPanel.add(ret, "1,0");
        returnPanel.setBackground(ProjectionSalesWindow.BLACK_COLOR);
        
        add(returnPanel, "1,6,3,6");
    }
    
    protected JComponent createToolBar() {
        // Button slots of 68, 68, 80 and 170px at columns 1, 3, 5 and 7 are parted by 15px gaps,
        // 431px in all, inside the 450px column.
        double[][] size = { { TableLayout.FILL, 68, 15, 68, 15, 80, 15, 170, TableLayout.FILL }, { 5, TableLayout.FILL, 5 } };
        JPanel panel = new JPanel(new TableLayout(size));
        panel.setBackground(ProjectionSalesWindow.BLACK_COLOR);
        panel.setBorder(BorderFactory.createLineBorder(ProjectionSalesWindow.WHITE_COLOR));

        bwButton = new JToggleButton(ResourceLoader.loadImageIcon("button_proj_bw.gif"));
        bwButton.setOpaque(false);
        bwButton.setFocusPainted(false);
        bwButton.setBackground(ProjectionSalesWindow.BLACK_COLOR);
        bwButton.setBorder(BorderFactory.createEmptyBorder());
        bwButton.addActionListener(this);
        bwButton.setActionCommand("bw");
        panel.add(bwButton, "1,1");

        sepiaButton = new JToggleButton(ResourceLoader.loadImageIcon("button_proj_sepia.gif"));
        sepiaButton.setOpaque(false);
        sepiaButton.setFocusPainted(false);
        sepiaButton.setBackground(ProjectionSalesWindow.BLACK_COLOR);
        sepiaButton.setBorder(BorderFactory.createEmptyBorder());
        sepiaButton.addActionListener(this);
        sepiaButton.setActionCommand("sepia");
        panel.add(sepiaButton, "3,1");
        
        servicesButton = new JButton(ResourceLoader.loadImageIcon("button_proj_services.gif"));
        servicesButton.setBackground(ProjectionSalesWindow.BLACK_COLOR);
        servicesButton.setBorder(BorderFactory.createEmptyBorder());
        servicesButton.addActionListener(this);
        servicesButton.setActionCommand("services");
        panel.add(servicesButton, "5,1");

        JButton ext = new JButton(ResourceLoader.loadImageIcon("button_proj_open_ext.gif"));
        ext.setBackground(ProjectionSalesWindow.BLACK_COLOR);
        ext.setBorder(BorderFactory.createEmptyBorder());
        ext.addActionListener(this);
        ext.setActionCommand("externaleditor");
        panel.add(ext, "7,1");
        
        return panel;
    }
    
    /**
     * The icons follow the selection state, so any path that changes a toggle must end here.
     */
    private void updateIcons() {
        String bsrc = bwButton.isSelected() ?
                "button_proj_bw_sel.gif" : "button_proj_bw.gif";
        bwButton.setIcon(ResourceLoader.loadImageIcon(bsrc));
        
        String sepiaSrc = sepiaButton.isSelected() ?
                "button_proj_sepia_sel.gif" : "button_proj_sepia.gif";
        sepiaButton.setIcon(ResourceLoader.loadImageIcon(sepiaSrc));
    }
    
    protected void updateToggles() {
        super.updateToggles();
        updateIcons();
    }
    
    protected void applyBlackWhite() {
        super.applyBlackWhite();
        updateIcons();
    }
    
    protected void applySepia() {
        super.applySepia();
        updateIcons();
    }
    
    /**
     * Looks up services by the image's storage key. If that finds null or empty and settings
     * exist, it retries with the key joined to the crop set id (key "A12" with set 3 gives "A123")
     * and checks for a crop service tag. No id and no tag gives the plain icon. A non-empty id
     * gives the selected icon, and so does a null id with the tag found. An empty id gives the
     * plain icon.
     */
    protected void updateServicesBorder() {
        ImageProject project = imageMain.getProject();
        boolean selected = false;
        String uniqueServiceId = project.getCurrentOrder().getImageServices(current.getStorageKey());
        boolean foundTag = false;
        
        boolean isProjectionSales = parent instanceof ProjectionSalesWindow;
        
        if ((uniqueServiceId == null && settings != null) ||
            ("".equals(uniqueServiceId) && settings != null))
        {
            // fall back to the key combined with the settings' service id
            uniqueServiceId = project.getCurrentOrder().getImageServices(current.getStorageKey() + settings.getCropSetId());
            foundTag = project.getCurrentOrder().hasCropServiceContaining(current.getStorageKey(), String.valueOf(settings.getCropSetId()));
        }
        
        if (uniqueServiceId == null && !foundTag) {
            selected= true;
        } else {
            if (servicesButton != null &&
                !"".equals(uniqueServiceId))
            {
                servicesButton.setIcon(ResourceLoader.loadImageIcon("button_proj_services_sel.gif"));
            } else {
                selected = true;
            }
        }
        
        if (selected && servicesButton != null) {
            servicesButton.setIcon(ResourceLoader.loadImageIcon("button_proj_services.gif"));
        }
    }
    
    protected void returnToDesigner() {
        // Copy the preview's crop into settings before the crop sets are saved.
        settings.setCropRect(preview.getMouseHandler().getCropRect());
        current.saveCropSets();
        // Only a LayerHost parent is rescaled and marked dirty, under a wait cursor; other parents
        // just get the crop saved.
        if (parent instanceof LayerHost) {
            parent.getFrame().setCursor(new Cursor(Cursor.WAIT_CURSOR));
            parent.clearSelection();
            
            dataHost.markDirtyAndRescale();
            
            parent.getFrame().setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
            parent.getCompositeEditor().getComposite().setDirty(true);
        }
    }

}
