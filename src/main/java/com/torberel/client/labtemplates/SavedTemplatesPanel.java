/*
 * Lays out the saved templates tab as a thumbnail panel that scrolls sideways. buildLayout resets
 * the thumbnail state and fills it through the inherited loadTemplates when a project is set.
 */
package com.torberel.client.labtemplates;

import com.torberel.client.album.flush.TemplateListPanel;
import com.torberel.ui.ScrollablePanel;
import com.torberel.utils.SystemPreferences;

import java.awt.Color;
import java.awt.FlowLayout;
import java.util.ArrayList;

import javax.swing.JScrollPane;

import info.clearthought.layout.TableLayout;

public class SavedTemplatesPanel extends TemplateListPanel {
    
    @Override
    protected void buildLayout() {
        double[][] sizes = new double[][]{ 
            {5, TableLayout.FILL}, 
            {
                0, (SystemPreferences.isMacOs?22:20), 0, TableLayout.FILL }
        };
        
        // Clearing first lets buildLayout run again without stacking a second scroll pane.
        removeAll();
        setLayout(new TableLayout(sizes));
        thumbnails = new ArrayList();
        thumbnailContainer = new ScrollablePanel(new FlowLayout(FlowLayout.LEFT));
        thumbnailContainer.setScrollIncrement(140);
        thumbnailContainer.setBackground(Color.white);
        
        if (project != null) {
            // This runs only after thumbnails and thumbnailContainer are created just above, and
            // it is skipped while no project is set.
            loadTemplates();
        }
        
        scrollPane = new JScrollPane(thumbnailContainer);
        scrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_NEVER);
        scrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_ALWAYS);
        add(scrollPane, "0,3,1,3");
        
        validate();
    }
}
