/*
 * Builds the template designer screen: a GuidesEditor area above a left-side tab pane of
 * templates, images and saved templates, placed on a TableLayout grid. The constructor stores
 * itself in the static instance field and calls update, which creates the FlushToolPanel, lays out
 * the panels through showEditor and copies the view flags from the stored preferences. addLayerTo
 * swaps the designer panels for the FlushToolPanel bound to one image and crop set, and
 * clearSelection swaps them back, so the two are used as a pair. setProjectState passes the
 * project on to the composite editor, both tab panels and the tool panel.
 */
package com.torberel.client.album.flush;

import com.torberel.client.ImageMain;
import com.torberel.client.ImageProject;
import com.torberel.client.SwingReflectionHelper;
import com.torberel.client.album.LightTablePanel;
import com.torberel.client.album.flush.prefs.PreferencesPanel;
import com.torberel.client.group.ImageGroup;
import com.torberel.utils.CropSet;
import com.torberel.utils.ImageData;
import com.torberel.utils.ResourceLoader;
import com.torberel.utils.SwingUtils;
import com.torberel.utils.SystemPreferences;
import info.clearthought.layout.TableLayout;

import java.awt.Dimension;
import java.awt.event.MouseEvent;

import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.JToolBar;
import javax.swing.WindowConstants;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Main designer that displays the tabs and toolbar, and manages the
 * selection and display of the templates and images
 */
public class FlushEditor extends JPanel implements LayerHost, ImageGroup.ImageGroupListener, ChangeListener
{

    /**
     * Share of the screen that showEditor allows in each direction; a 1920x1080 screen gives caps
     * of 1824x1026 before the 1024x768 limit applies.
     */
    public static final float MAX_SCALE_RATIO = .95f;
    public static final float FIT_SCALE_RATIO = .95f;
    
    public void onGroupChanged(ImageGroup group) {
    }

    /**
     * Overwritten by each constructor call, so it refers to the most recently created editor;
     * getParentHost returns it instead of a stored parent.
     */
    public static FlushEditor instance = null;
    protected ImageMain imageMain = null;
    /**
     * Created once by showEditor and re-added on later calls, so its state survives a rebuild;
     * getCompositeEditor returns it.
     */
    protected GuidesEditor toolbarPanel = null;
    protected JPanel contentPanel = null;
    protected FlushToolPanel flushToolPanel = null;
    protected TemplateBrowserPanel templatesTab = null;
    protected TemplateListPanel savedTab = null;
    protected LightTablePanel imagesTab = null;
    protected ImageProject project = null;
    
    
    
    /**
     * Copied from the stored preferences at the end of update; if get returns null for a key,
     * unboxing the cast value throws NullPointerException.
     */
    protected boolean rulerEnabled;
    protected boolean layerGuidesEnabled;
    protected boolean customGuidesEnabled;
    protected boolean snapToGridEnabled;
    
    public FlushEditor(ImageMain im)
    {
        super();
        imageMain = im;
        instance = this;
        update();
    }

    public LayerHost getParentHost()
    {
        return FlushEditor.instance;
    }

    public int getIndex()
    {
        return 5;
    }

    public void setModified(boolean modified)
    {
        imageMain.setDefaultGuidesEnabled(modified);
    }

    /**
     * Each call builds a fresh FlushToolPanel before showEditor, so the field no longer points at
     * a panel bound by an earlier addLayerTo.
     */
    public void update()
    {
        if (!SystemPreferences.isMacOs)
        {
            getFrame().setIconImage(imageMain.getIconImage());
        }
        flushToolPanel = new FlushToolPanel(this, imageMain);

        showEditor();

        imageMain.addMouseListener(imageMain);

        // With this setting the window's close button has no default effect on the frame.
        getFrame().setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);

        PreferencesPanel prefsData = PreferencesPanel.getPreferences();
        rulerEnabled = (Boolean) prefsData.get("Ruler");
        layerGuidesEnabled = (Boolean) prefsData.get("LayerGuides");
        customGuidesEnabled = (Boolean) prefsData.get("CustomGuides");
        snapToGridEnabled = (Boolean) prefsData.get("SnapToGrid");

    }

    public void hideEditor()
    {
    }

    public void showEditor()
    {
        double H = TableLayout.FILL; // "fill"
        double F = 10;
        int G = SystemPreferences.isMacOs ? 220 : 210;

        // Columns are a 10-pixel margin, the filling content column and another margin; rows 1 and
        // 2 have zero height, row 3 fills with the composite editor and row 5 holds the tab area
        // of height G. Constraints below read column,row.
        double[][] size =
        {
            {F, H, F},
            {F, 0, 0, H, F, G, F}
        };
        this.setLayout(new TableLayout(size));

        // Both branches add the same toolbar to cell 1,3; it must exist before getPanel runs
        // because TemplateBrowserPanel receives it.
        if (toolbarPanel == null)
        {
            toolbarPanel = new GuidesEditor(this, imageMain);
            this.add(toolbarPanel, "1,3");
        }
        else
        {
            this.add(toolbarPanel, "1,3");
        }

        toolbarPanel.setSnapToGrid(SystemPreferences.getEnableSnapToGrid());

        contentPanel = getPanel();
        this.add(contentPanel, "1,5");

        Dimension screenSize = this.getToolkit().getScreenSize();

        int maxWidth = (int) (screenSize.width * MAX_SCALE_RATIO);
        int maxHeight = (int) (screenSize.height * MAX_SCALE_RATIO);

        // Each side takes the smaller of 95% of the screen and the 1024x768 limit; a 1280x800
        // screen gives 1216x760, so the panel becomes 1024x760.
        this.setSize(Math.min(maxWidth, 1024), Math.min(maxHeight, 768));
        this.setLocation(SwingUtils.getLocationRelativeTo(this, imageMain));

        this.setVisible(true);

    }


    /**
     * Runs on every showEditor call and creates new images, templates and saved-templates panels,
     * so references obtained earlier through the getters keep pointing at the previous panels.
     */
    public JPanel getPanel()
    {
        {
            double FILL = TableLayout.FILL;
            double[][] size =
                {
                {FILL},
                {FILL}};
            JPanel panel = new JPanel(new TableLayout(size));

            imagesTab = new LightTablePanel(getFrame());

            JTabbedPane tabs = new JTabbedPane(JTabbedPane.LEFT);

            if (SystemPreferences.isMacOs)
            {
                tabs.addTab("", ResourceLoader.loadImageIcon("templates.gif"), templatesTab = new TemplateBrowserPanel(toolbarPanel, imageMain.getProject())); // create an instance for a tab
                tabs.addTab("", ResourceLoader.loadImageIcon("images.gif"), imagesTab);
                tabs.addTab("", ResourceLoader.loadImageIcon("saved.gif"), savedTab = new TemplateListPanel());
            }
            else
            {
                tabs.addTab("", ResourceLoader.loadImageIcon("templates_v.gif"), templatesTab = new TemplateBrowserPanel(toolbarPanel, imageMain.getProject())); // create an instance for a tab
                tabs.addTab("", ResourceLoader.loadImageIcon("images_v.gif"), imagesTab);
                tabs.addTab("", ResourceLoader.loadImageIcon("saved_v.gif"), savedTab = new TemplateListPanel());
            }
            notifyChanged();
            // add a listener for when the tab changes
            tabs.addChangeListener(this);
            SwingReflectionHelper.setFocusable(tabs,false);

            panel.add(tabs, "0,0");

            return panel;
        }
    }

    /**
     * notifyAll requires the editor's monitor, which synchronized provides; without it the call
     * throws IllegalMonitorStateException.
     */
    protected synchronized void notifyChanged()
    {
        this.notifyAll();
    }

    public void stateChanged(ChangeEvent arg0)
    {
        // The listener is registered only on the tab pane from getPanel, so the cast holds; the
        // images tab is active exactly while it is the selected tab.
        if(((JTabbedPane) arg0.getSource()).getSelectedComponent() instanceof LightTablePanel)
        {
            imagesTab.setActive(true);
        }
        else
        {
            imagesTab.setActive(false);
        }
    }

    public LightTablePanel getImagesTab()
    {
        return imagesTab;
    }

    /**
     * The flag sets the undo enable state of the main window; setVisibleState sets redo and
     * setEditable the edit menus.
     */
    public void setEnabledState(boolean state)
    {
        imageMain.setUndoEnabled(state);
    }

    /**
     * @param state boolean
     */
    public void setVisibleState(boolean state)
    {
        imageMain.setRedoEnabled(state);
    }

    /**
     * @param state boolean
     */
    public void setEditable(boolean state)
    {
        imageMain.setEditMenusEnabled(state);
    }

    /**
     * Replaces the designer panels with the flush tool panel showing the
     * specified ImageData.
     */
    public void addLayerTo(ImageData data, CropSet set, AlbumImage host)
    {
        // In production studio mode the designer controls stay disabled until clearSelection
        // enables them again.
        if (ImageMain.isProductionStudio)
        {
            imageMain.disableDesignerControls();
        }

        this.remove(this.toolbarPanel);
        this.remove(this.contentPanel);

        flushToolPanel.bindImage(data, set, host);
        // The tool panel spans rows 3 to 5 of column 1, covering the cells freed by removing the
        // toolbar and the tab area.
        this.add(flushToolPanel, "1,3,1,5");
        // Children are swapped while the panel is showing, so layout has to be recomputed and the
        // panel repainted for the change to appear.
        this.invalidate();
        this.validate();
        this.repaint();
    }

    public TemplateBrowserPanel getTemplateBrowser()
    {
        return templatesTab;
    }

    public CompositeEditor getCompositeEditor()
    {
        return this.toolbarPanel;
    }

    public TemplateListPanel getTemplateList()
    {
        return savedTab;
    }

    public void clearSelection()
    {
        if (ImageMain.isProductionStudio)
        {
            imageMain.enableDesignerControls();
        }

        // Reverses addLayerTo, re-adding the same toolbar and content panel objects so their state
        // is kept.
        this.remove(this.flushToolPanel);
        this.add(this.toolbarPanel, "1,3");
        this.add(this.contentPanel, "1,5");
        this.invalidate();
        this.validate();
        this.repaint();
    }

    public void repaintAll()
    {
        // This starts the PSD file import into the open composite; the dialog below is shown only
        // when no composite is open.
        if(toolbarPanel.getComposite() == null)
        {
            String[] options = new String[] { "Cancel", "Create New Composite" };
            String message = "<html>Please create a new Composite Image, or open an " +
                             "<p>existing composite image, to import a Photoshop " +
                             "<p>file into.";
            int result=JOptionPane.showOptionDialog(this,message,
                        "Create Composite First",JOptionPane.YES_NO_OPTION,
                        JOptionPane.WARNING_MESSAGE, null, options, options[0]);
            // Cancel or closing the dialog (result -1) returns; only "Create New Composite" goes
            // on to the import dialog.
            if(result==0 || result==JOptionPane.CLOSED_OPTION) // index of Cancel, or closed
                return;
        }

        // Reached when a composite is open or the user chose the second option.
        new ImportPsdDialog(toolbarPanel, getFrame(), imageMain);
    }

    public void layoutAll()
    {
        flushToolPanel.repaintPreview();
    }

    public JToolBar getToolBar()
    {
        JToolBar bar = new JToolBar();
        bar.setFloatable(false);

        return bar;
    }

    /**
     * @return boolean
     */
    public boolean isActive()
    {
        boolean result = false;
        // Only when the composite editor allows closing is the panel hidden and true returned;
        // otherwise nothing changes and false is returned.
        if (this.toolbarPanel.canClose())
        {
            this.setVisible(false);
            result = true;
        }

        return result;
    }

    public JFrame getFrame()
    {
        return imageMain;
    }

    public void setProjectState(ImageProject id)
    {
        // A null project closes the open composite and a non-null one starts loading templates in
        // the background; either way the same value, possibly null, goes on to both tabs and the
        // tool panel.
        project = id;

        if (id == null)
        {
            this.toolbarPanel.closeComposite();
        }
        else
        {
            this.toolbarPanel.loadTemplatesInBackground();
        }

        imagesTab.setAlbum(project);

        savedTab.setProject(id, this.toolbarPanel);

        flushToolPanel.setProject(project);
    }

    public void setBusy(boolean busy)
    {
    }
    
    /**
     * Every guide is shown only when show is true: the ruler also needs ruler, layer guides need
     * layerGuides, and custom guides need customGuides. Each view setting and its menu item get
     * the same value.
     */
    public void setFlags(boolean show, boolean ruler, boolean layerGuides, boolean customGuides) {
        toolbarPanel.setRuler(show && ruler);
        imageMain.showRulerItem.setSelected(show && ruler);
        
        toolbarPanel.setLayerGuides(show && layerGuides);
        imageMain.layerGuidesItem.setSelected(show && layerGuides);
        
        toolbarPanel.setCustomGuides(show && customGuides);
        imageMain.customGuidesItem.setSelected(show && customGuides);
    }
    public void refreshView() {
        imageMain.updateZoomMenu();
    }

    public void onClose() {
    }

    public void onMousePressed(MouseEvent e) {
    }

    public void onMouseReleased(MouseEvent e) {
    }

    public void onMouseClicked(MouseEvent e) {
    }

    public void onMouseEntered(MouseEvent e) {
    }
}
