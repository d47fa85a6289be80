/*
 * Shows the current lab's digital product templates as thumbnails that scroll sideways, above a
 * bar of filters. buildLayout creates the group combo, the image-count combo and the scrolling
 * template panel, then calls refreshGroups. refreshGroups refills the group combo from the album
 * and calls refreshTemplates. refreshTemplates fills the panel with the selected group's templates
 * that pass addTemplateIfVisible's checks. The panel itself listens to both combos, and thumbnail
 * mouse events lead to showPopupMenu.
 */
package com.torberel.client.labtemplates;

import com.torberel.client.ImageProject;
import com.torberel.client.album.flush.CompositeEditor;
import com.torberel.client.album.flush.TemplateBrowserPanel;
import com.torberel.client.album.flush.TemplatePanel;
import com.torberel.ui.ScrollablePanel;
import com.torberel.utils.SystemPreferences;

import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.Point;
import java.util.Iterator;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;

import info.clearthought.layout.TableLayout;

public class ProductTemplatesPanel extends TemplateBrowserPanel {
    
    public ProductTemplatesPanel(CompositeEditor listener, ImageProject project) {
        super(listener, project);
    }
    
    @Override
    protected void buildLayout()
    {
        // Row 1 holds the filter bar, and row 3 holds the scroll pane across both columns,
        // including the 5px indent column.
        double[][] sizes = new double[][]
        {
            {5, TableLayout.FILL},
            {0, (SystemPreferences.isMacOs? 22:20), 0, TableLayout.FILL}
        };
        
        setLayout(new TableLayout(sizes));
        
        // Only columns 0, 1, 3 and 4 of this 13-column grid are filled here.
        double[][] sizes4 = new double[][]{
            {TableLayout.PREFERRED, TableLayout.PREFERRED, 30, TableLayout.PREFERRED,
                TableLayout.PREFERRED, 30, TableLayout.PREFERRED, TableLayout.PREFERRED, 30,
                TableLayout.PREFERRED, TableLayout.PREFERRED, TableLayout.FILL, TableLayout.PREFERRED},
            {TableLayout.FILL}
        };
        JPanel filterPanel = new JPanel(new TableLayout(sizes4));
                
        // No listener is attached here, because refreshGroups adds it after filling the combo.
        groupCombo = new JComboBox<Object>();
        filterPanel.add(new JLabel("Lab Digital Products: ",JLabel.RIGHT), "0,0");
        filterPanel.add(groupCombo, "1,0");
        // "All" maps to an image count of 0 in refreshTemplates, and each number string is parsed
        // to that count.
        String[] counts = new String[]{"All", "1", "2", "3", "4", "5", "6", "7", "8", "9", "10"};
        numImagesCombo = new JComboBox<Object>(counts);
        numImagesCombo.addItemListener(this);
        filterPanel.add(new JLabel("Number Of Images:"), "3,0");
        filterPanel.add(numImagesCombo, "4,0");
        add(filterPanel, "1,1");
        templatePanel = new ScrollablePanel(new FlowLayout(FlowLayout.LEFT));
        templatePanel.setScrollIncrement(140);
        templatePanel.setBackground(Color.white);
        
        double[][] sizes3 = new double[][]{
            {TableLayout.FILL},
            {60, TableLayout.FILL}
        };
        JPanel msgPanel = new JPanel(new TableLayout(sizes3));
        msgPanel.setBackground(Color.white);
        // This loading message stays until refreshTemplates clears the panel.
        msgPanel.add(new JLabel("<html><font size=+1><b>LOADING TEMPLATES....", JLabel.CENTER),"0,1");
        templatePanel.add(msgPanel);
        
        scrollPane = new JScrollPane(templatePanel);
        scrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_NEVER);
        scrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_ALWAYS);
        add(scrollPane, "0,3,1,3");
        
        // This must come last, because refreshGroups and refreshTemplates use groupCombo,
        // numImagesCombo, templatePanel and scrollPane, which are all created above.
        refreshGroups();
        validate();
    }
    
    @Override
    public void refreshGroups() {
        
        // The listener is removed so that removeAllItems and addItem do not fire selection events,
        // and so refreshTemplates does not run for each item during the rebuild.
        groupCombo.removeItemListener(this);
        // The old selection is captured before clearing and restored after the listener is back. A
        // changed selection can therefore trigger refreshTemplates, and then the explicit call
        // below runs it again.
        Object selectedObj = groupCombo.getSelectedItem();
        groupCombo.removeAllItems();
        
        /* Add the group setups first, then cycle through the remaining items. */
        groupCombo.addItem(album.getGroupFolders());
        
        Iterator it = album.getTemplateGroups().iterator();
        while(it.hasNext()) {
            groupCombo.addItem(it.next());
        }
        
        /* Reconnect the listeners. */
        groupCombo.addItemListener(this);
        
        if (selectedObj != null) {
            groupCombo.setSelectedItem(selectedObj);
        }
        
        refreshTemplates();
    }
    
    @Override
    protected void refreshTemplates()
    {
        Object obj = groupCombo.getSelectedItem();
        // A null or non-group selection, such as an empty combo, leaves the panel unchanged.
        if (!(obj instanceof com.torberel.client.album.flush.TemplateGroup)) {
            return;
        }
        
        /* Check if we have no templates, then we're done in here, otherwise 
         * let's go ahead and build the templates for display. */
        if (album.getGroupFolders().getTemplates().size() == 0)
        {
            // The check above looks at the group folders object whatever group is selected, and
            // when that is empty the thumbnails are replaced by a message.
            templatePanel.removeAll();

            double[][] sizes2 = new double[][]{
                {TableLayout.FILL, TableLayout.PREFERRED, TableLayout.FILL},
                {60, TableLayout.FILL}
            };
            JPanel msgPanel = new JPanel(new TableLayout(sizes2));
            msgPanel.setBackground(Color.white);
            msgPanel.add(new JLabel("<html><font size=+1><b>  Your lab has not setup any digital products.", JLabel.CENTER),"1,1");
            templatePanel.add(msgPanel);
            repaint();
            return;
        }
        
        templatePanel.removeAll();
        
        // w stays 0 and is passed as the aspect ratio for every template.
        double w = 0;
        int numImages = 0;
        Object imgsPerPage = numImagesCombo.getSelectedItem(); 

        // For example, "3" gives numImages 3. "All" skips parsing, and a parse failure only prints
        // the stack trace, so both leave numImages at 0.
        if (!"All".equals(imgsPerPage)) {
            try {
                numImages = Integer.parseInt((String)imgsPerPage);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        
        /* Now load the appropriate templates */
        Iterator iter = ((com.torberel.client.album.flush.TemplateGroup)obj).getTemplates().iterator();
        while (iter.hasNext()) {
            // The cast requires each group to hold only TemplatePanel objects.
            TemplatePanel p = (TemplatePanel)iter.next();
            addTemplateIfVisible(p, w, numImages);
        }
 
        // The panel and the scroll pane are revalidated after the add loop so the viewport picks
        // up the new thumbnail set.
        scrollPane.getViewport().revalidate();
        scrollPane.revalidate();
        templatePanel.doLayout();
        
        templatePanel.invalidate();
        templatePanel.validate();
        templatePanel.repaint();
        
        repaint();
        
        album.getFrame().setBusy(true);
    }
    
    /**
     * A template is added only when all four checks pass. The hasLid check runs before getLid is
     * used, and the lid must equal the current lab's id.
     */
    public void addTemplateIfVisible(TemplatePanel template, double aspectRatio, int numImages) 
    {
        if (template.matchesAspectRatio(aspectRatio) 
         && template.matchesImageCount(numImages)
         && template.hasLid()
         && template.getLid().equals(album.getImageMain().getLab().getLabId())) 
        { 
            // Removing the listener before adding it keeps exactly one registration when the same
            // template is shown again on a later refresh.
            template.removeMouseListener(this);
            template.addMouseListener(this);
            // The same TemplatePanel objects are reused, and adding one to this panel moves it out
            // of any other Swing parent.
            templatePanel.add(template);
        }
    }
    
    @Override
    protected void showPopupMenu(java.awt.Point pt) 
    {
        JPopupMenu menu = new JPopupMenu();

        JMenuItem item = new JMenuItem("Load Template");
        item.addActionListener(this);
        item.setActionCommand("loadtemplate");
        menu.add(item);

        // The menu is placed at pt relative to selectedTemplate, and choosing the item sends the
        // "loadtemplate" command to this panel's actionPerformed.
        menu.show(selectedTemplate, pt.x, pt.y);
    }
}
