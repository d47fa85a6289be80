/*
 * Swaps between two layouts inside one TableLayout. showEditor puts the composite editor in the
 * upper fill row and the tab area from getPanel in the lower row. addLayerTo replaces both with
 * flushToolPanel spanning those rows, and clearSelection puts them back. update must run before
 * addLayerTo, clearSelection or layoutAll, because it creates flushToolPanel. stateChanged
 * activates the images tab only while it is selected.
 */
package com.torberel.client.labtemplates;

import com.torberel.client.ImageMain;
import com.torberel.client.ImageProject;
import com.torberel.client.SwingReflectionHelper;
import com.torberel.client.album.LightTablePanel;
import com.torberel.client.album.flush.AlbumImage;
import com.torberel.client.album.flush.FlushEditor;
import com.torberel.client.album.flush.FlushToolPanel;
import com.torberel.client.album.flush.prefs.PreferencesPanel;
import com.torberel.utils.CropSet;
import com.torberel.utils.ImageData;
import com.torberel.utils.ResourceLoader;
import com.torberel.utils.SwingUtils;
import com.torberel.utils.SystemPreferences;

import java.awt.Component;

import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.JToolBar;
import javax.swing.SwingConstants;
import javax.swing.event.ChangeEvent;

import info.clearthought.layout.TableLayout;

/**
 * Editor screen for lab digital templates: a composite editor above
 * a tabbed panel of product templates, images and saved templates.
 */
public class TemplatesPanel extends FlushEditor
{
    public TemplatesPanel(ImageMain im) 
    {
       super(im);
    }
        
    @Override
    public void setModified(boolean modified) 
    {
    }
 
    @Override
    public void update()
    {
        // flushToolPanel is rebuilt on each update, before showEditor lays out the rest.
        flushToolPanel = new FlushToolPanel(this, imageMain);
        showEditor();

        // Removing the listener before adding it keeps a single registration across repeated
        // updates.
        imageMain.removeMouseListener(imageMain);
        imageMain.addMouseListener(imageMain);

        PreferencesPanel prefs = PreferencesPanel.getPreferences();
        // Each preference is cast to Boolean, so these keys must hold Boolean values or a
        // ClassCastException is thrown.
        rulerEnabled = (Boolean)prefs.get("Ruler");
        layerGuidesEnabled = (Boolean)prefs.get("LayerGuides");
        customGuidesEnabled = (Boolean)prefs.get("CustomGuides");
        snapToGridEnabled = (Boolean)prefs.get("SnapToGrid");
        
    }
    
    // The set up of various 'canvas' views. 
    @Override
    public void showEditor()
    {         
        int toolHeight = SystemPreferences.isMacOs ? 220 : 210; 
        
        // Row 3 (fill) holds the editor, row 5 holds the tab area at toolHeight, and the 10px rows
        // and columns are margins.
        double[][] formSizes = new double[][]
              {{10, TableLayout.FILL, 10},              
               {10, 0, 0, TableLayout.FILL, 10, toolHeight, 10}};
    
        setLayout(new TableLayout(formSizes));
        
        // The editor panel is created only once and reused on later rebuilds, so an open composite
        // survives showEditor().
        if (toolbarPanel == null) {
            
            add(toolbarPanel = new CompositeEditorPanel(this, imageMain), "1,3");
            
        } else {
            add(toolbarPanel, "1,3");
        }

        toolbarPanel.setSnapToGrid(SystemPreferences.getEnableSnapToGrid());
            
        // getPanel builds new tab panels on every call, so the old content is removed before the
        // new one is added.
        if (contentPanel != null) {
            remove(contentPanel);
        }
        add(contentPanel = getPanel(), "1,5");      
    }

    @Override
    public void setProjectState(ImageProject project)
    {
        super.setProjectState(project);

        // After the base class applies the project, the whole editor panel and its children are
        // disabled.
        SwingUtils.setEnabledRecursive(toolbarPanel, false);
    }

    @Override
    public JPanel getPanel()
    {
        double[][] formSizes = new double[][]
                  {{TableLayout.FILL},             
                   {TableLayout.FILL}};
        
        JPanel panel = new JPanel(new TableLayout(formSizes));

        imagesTab = new LightTablePanel(getFrame());

        JTabbedPane tabs = new JTabbedPane(SwingConstants.LEFT);

        // Tabs show icons only, with empty titles, and Mac and other platforms use different icon
        // files.
        if (!SystemPreferences.isMacOs) {
            // The editor panel is passed as the listener, so getPanel relies on showEditor having
            // created toolbarPanel first.
            tabs.addTab("", ResourceLoader.loadImageIcon("templates_v.gif"), templatesTab = new ProductTemplatesPanel(toolbarPanel, imageMain.getProject()));
            tabs.addTab("", ResourceLoader.loadImageIcon("images_v.gif"), imagesTab);
            tabs.addTab("", ResourceLoader.loadImageIcon("saved_v.gif"), savedTab = new SavedTemplatesPanel());
        }
        else
        {
            tabs.addTab("", ResourceLoader.loadImageIcon("templates.gif"), templatesTab = new ProductTemplatesPanel(toolbarPanel, imageMain.getProject()));
            tabs.addTab("", ResourceLoader.loadImageIcon("images.gif"), imagesTab);
            tabs.addTab("", ResourceLoader.loadImageIcon("saved.gif"), savedTab = new SavedTemplatesPanel());
        }
                    
        // This is called after the three tab fields have been reassigned.
        notifyChanged();
        
        tabs.addChangeListener(this);
        SwingReflectionHelper.setFocusable(tabs, false);

        panel.add(tabs, "0,0");

        return panel;
    } 
    
    @Override 
    public void stateChanged(ChangeEvent evt) {        
        // imagesTab is active only while the LightTablePanel tab is selected and inactive for any
        // other tab.
        JTabbedPane pane = (JTabbedPane)evt.getSource();
        Component comp = pane.getSelectedComponent();
        
        if (comp instanceof LightTablePanel) {
            imagesTab.setActive(true);
        } else {
            imagesTab.setActive(false);
        }
    }

    public void setEnabledState(boolean enabled) {
    }
        
    @Override
    public void setVisibleState(boolean v) {
    }

    @Override
    public void setEditable(boolean editable) {
    }

    @Override
    public void addLayerTo(ImageData src, CropSet crop, AlbumImage alb) {
        
        // Both panels are removed so that flushToolPanel can take their place.
        remove(toolbarPanel);
        remove(contentPanel);
        
        flushToolPanel.bindImage(src,crop,alb);
        
        // "1,3,1,5" spans the editor row, the 10px gap and the tool row.
        add(flushToolPanel, "1,3,1,5");
        
        invalidate();
        validate();
        repaint();
    }

    @Override
    public void clearSelection() {
    
        remove(flushToolPanel);
        
        // These constraints must match the ones in showEditor().
        add(toolbarPanel, "1,3");
        // This re-adds the contentPanel built by the last showEditor, so the tab state is kept
        // instead of rebuilt.
        add(contentPanel, "1,5");
        
        invalidate();
        validate();
        repaint();
    
    }

    @Override
    public void repaintAll() {
    }

    @Override
    public void layoutAll() {
   
        flushToolPanel.repaintPreview();
    }
    

    @Override
    public JToolBar getToolBar() {
        
        JToolBar toolBar = new JToolBar();
        toolBar.setFloatable(false);
       
        return toolBar;
    }

    @Override
    public boolean isActive()
    {
      
        // The method returns true only after the open composite is closed, and when canClose() is
        // false nothing is closed and it returns false.
        boolean result = false;
        // Close the composite if it can be closed
        if(toolbarPanel.canClose())
        {           
            toolbarPanel.closeComposite();
            result = true; 
        }
        
        return result;
    }

    @Override
    public void onClose() {
    }
    
    @Override
    public void refreshView() {
        
        // Refreshing the view here only updates the zoom menu.
        imageMain.updateZoomMenu();        
    }
    
}
