/*
 * A composite editor for the projection sales window that fills its panel with one centred,
 * scrollable canvas on black, with autosave turned off. The casts to ProjectionSalesWindow assume
 * that `frame` is the window given to the constructor. Through them, arrow keys pick the previous
 * or next size, Tab toggles options and Escape disposes the window. A template enters by one of
 * two routes. loadTemplate builds a ProjectionImageView and installs it through setComposite,
 * which saves the old composite, sets the aspect ratio and sets the title. loadTemplateFile loads
 * a template document into the current composite, copies its files, picks the orientation and
 * shows the source.
 */
package com.torberel.client.projectionsales;

import com.torberel.client.ImageMain;
import com.torberel.client.album.flush.CompositeDialog;
import com.torberel.client.album.flush.CompositeEditor;
import com.torberel.client.album.flush.FrameLayer;
import com.torberel.client.album.flush.ImageLayer;
import com.torberel.client.album.flush.RulerPanel;
import com.torberel.client.album.flush.TemplateFlusher;
import com.torberel.client.album.flush.TemplatePanel2;
import com.torberel.client.album.flush.TextLayer;
import com.torberel.utils.KeyboardShortcutQueue;
import com.torberel.utils.SwingUtils;
import com.torberel.utils.XmlUtils;
import info.clearthought.layout.TableLayout;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.awt.event.KeyEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

import javax.swing.AbstractAction;
import javax.swing.ActionMap;
import javax.swing.InputMap;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.KeyStroke;

public class ProjectionSalesView extends CompositeEditor {
    
    /**
     * Set only by setPreferredSize; while it is non-null, getPreferredSize returns it ahead of the
     * composite's own size.
     */
    private Dimension customSize;
    /**
     * Width divided by height of the template last loaded or installed; it stays 0 until then.
     * loadTemplateFile treats any value above 1 as landscape.
     */
    private double aspectRatio = 0d;
    
    public ProjectionSalesView(ProjectionSalesWindow frame, ImageMain imageMain) {
        super(frame, imageMain);
    }
    
    public static CompositeEditor newEmbedded(ImageMain imageMain, Dimension size) {
        return null;
    }
    
    /**
     * A null or empty project gives the plain title; project "Beach" gives "Projection Sales Tool:
     * Beach".
     */
    public void updateTitle(String project) {
        String title = "Projection Sales Tool";
        if (project != null && !project.equals(""))
            title += ": " + project;
        frame.getFrame().setTitle(title);
    }
    
    public void autoSave() {
        // projection sales tool does not support autosaving composites
    }

    protected void installKeyBindings() {
        AbstractAction prevSizeAction = new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
                ProjectionSalesWindow salesWindow = (ProjectionSalesWindow)frame;
                salesWindow.requestFocusInWindow();
                salesWindow.selectPrevious();
            }
        };
        
        AbstractAction nextSizeAction = new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
                ProjectionSalesWindow salesWindow = (ProjectionSalesWindow)frame;
                salesWindow.requestFocusInWindow();
                salesWindow.selectNext();
            }
        };
        
        AbstractAction toggleOptionsAction = new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
                ProjectionSalesWindow salesWindow = (ProjectionSalesWindow)frame;
                salesWindow.toggleOptions();
            }
        };
        
        AbstractAction closeWindowAction = new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
                ProjectionSalesWindow salesWindow = (ProjectionSalesWindow)frame;
                salesWindow.dispose();
            }
        };
        
        // Each key stroke maps to a name here, and the ActionMap below maps each name to its
        // action, so the two sets of names must match.
        InputMap inputMap = KeyboardShortcutQueue.getInstance().getInputMap(frame.getFrame());
        // remember: each key stroke can only be assigned to one action, otherwise things get confusing.
        inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_UP, 0), "PREV_SIZE");
        inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_DOWN, 0), "NEXT_SIZE");
        inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_TAB, 0), "TOGGLE_OPTIONS");
        inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "CLOSE_WINDOW");
        
        ActionMap actionMap = KeyboardShortcutQueue.getInstance().getActionMap(frame.getFrame());
        actionMap.put("PREV_SIZE", prevSizeAction);
        actionMap.put("NEXT_SIZE", nextSizeAction);
        actionMap.put("TOGGLE_OPTIONS", toggleOptionsAction);
        actionMap.put("CLOSE_WINDOW", closeWindowAction);
    }
    
    /**
     * One fill cell with zero borders holds editorPanel, so the canvas takes the whole view.
     */
    protected void initLayout() {
        double border = 0;
        double[][] size = { { border, TableLayout.FILL, border }, { border, TableLayout.FILL, border } };
        
        layout = new TableLayout(size);
        setLayout(layout);
        
        createToolsPanel();
        createLayersPanel();
        createControlsPanel();
        
        // Set on every layout, so layers in this editor start locked.
        layersLocked = true;
        
        double[][] imgSize = { { TableLayout.PREFERRED }, { TableLayout.PREFERRED } };
        canvasView = new RulerPanel(this);
        JScrollPane scrollPane = canvasView.getScrollPane();
        
        final JScrollBar horizScroll = scrollPane.getHorizontalScrollBar();
        final JScrollBar vertScroll = scrollPane.getVerticalScrollBar();
        // Each scroll bar change is copied into scrollX or scrollY, so these always hold the
        // current scroll offsets.
        horizScroll.addAdjustmentListener(new AdjustmentListener() {
            public void adjustmentValueChanged(AdjustmentEvent e) {
                scrollX = horizScroll.getValue();
            }
        });
        vertScroll.addAdjustmentListener(new AdjustmentListener() {
            public void adjustmentValueChanged(AdjustmentEvent e) {
                scrollY = vertScroll.getValue();
            }
        });
        
        // A GridBagLayout with a single child at default constraints centres the scroll pane at
        // its preferred size instead of stretching it.
        editorPanel = new JPanel(new GridBagLayout());
        editorPanel.add(scrollPane);
        add(editorPanel, "1,1");
        
        setBackground(ProjectionSalesWindow.BLACK_COLOR);
        
        canvasView.setBackground(ProjectionSalesWindow.BLACK_COLOR);
        
        editorPanel.setBackground(ProjectionSalesWindow.BLACK_COLOR);
        
        // The editor starts disabled; closeComposite disables it again when it unloads a
        // composite.
        SwingUtils.setEnabledRecursive(this, false);
    }
    
    protected void installZoomKeys() {
    }
    
    protected void openLayerColorChooser() {
    }
    
    public void updateNavButtons() {
    }
    
    /**
     * Builds the list from a default TemplateGroup plus one group per entry of "Groups" under the
     * templates directory, sorted by path. A group that throws is printed and skipped. A missing
     * directory makes listFiles return null, which leaves only the default group.
     */
    protected void loadGroups() {
        try {
            groups.add(new TemplateGroup());
        } catch (Exception e) {
            e.printStackTrace();
        }

        File albumRoot = ProjectionSalesPreferences.getTemplatesDir();
        File subdirs = new File(albumRoot, "Groups");
        
        File[] subdirEntries = subdirs.listFiles();
        if (subdirEntries != null) {
            Arrays.sort(subdirEntries);
            
            for (int i = 0; i < subdirEntries.length; i++) {
                try {
                    groups.add(new TemplateGroup(subdirEntries[i]));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }
    
    /**
     * Returns null if canClose refuses. The dialog gets this editor, and if `composite` differs
     * after the dialog returns, the previous composite is saved in the background. The return
     * value can be the unchanged composite.
     */
    public TemplatePanel2 openNewComposite(String template, String project) {
        if (!canClose())
            return null;
        
        if (composite != null) {
            composite.clearSelection();
            clearFields();
        }

        TemplatePanel2 oldComposite = composite;
        new CompositeDialog(this, frame.getFrame(), imageMain.getProject(), template, project);
        
        if (oldComposite != composite) {
            saveInBackground(oldComposite);
            autoSave();
        }
        
        return composite;
    }
    
    /**
     * Clears the canvas and resets the title, then disables the editor recursively.
     */
    public void closeComposite() {
        if (composite == null)
            return; // no need to close, nothing has been loaded yet
        
        canvasView.removePage();
        canvasView.removeAll();
        canvasView.invalidate();
        canvasView.validate();
        frame.getFrame().setTitle("Projection Sales Tool");
        invalidate();
        validate();
        repaint();

        if (isEnabled())
            SwingUtils.setEnabledRecursive(this, false);
        
        // The save gets the reference before the field is cleared; clearing first would pass null.
        saveInBackground(composite);
        composite = null;
    }
    
    /**
     * Needs a non-null composite, because the copy targets come from it. The mirrored and rotated
     * options are read first and written back at the end, after the orientation, the source and
     * the saved product have been updated.
     */
    public void loadTemplateFile(File file, boolean rememberSettings) {
        frame.getFrame().setCursor(new Cursor(Cursor.WAIT_CURSOR));
        
        ProjectionSalesWindow salesWindow = (ProjectionSalesWindow)frame;
        boolean mirrored = salesWindow.isMirrored();
        boolean rotated = salesWindow.isRotated();

        ProjectionImageView imageView = null;
        try {
            // This view serves only to read template dimensions and to copy files. The document
            // itself is loaded into the existing composite below.
            imageView = new ProjectionImageView(this, imageMain.getProject(), file);
        } catch (Exception e) {
            e.printStackTrace();
            SwingUtils.showMessageLater((Component) this, (Object) ("<html>There was an error loading your template:<p><p> " +
                    e.toString()), "Error", JOptionPane.ERROR_MESSAGE);
            frame.getFrame().setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
            return;
        }
        
        File destDir = TemplateFlusher.getImagesDir(composite);
        File destThumbsDir = composite.getDirectory();
        File sourceDir = file.getParentFile();
        
        try {
            // High-resolution files are copied before the document is parsed, and the remaining
            // files are copied asynchronously after the repaint. Any failure stops the load with
            // an error message and a reset cursor.
            copyHighResFiles(sourceDir, destDir, destThumbsDir, imageView);
            composite.loadDocument(XmlUtils.parseFile(file));
            composite.repaint();
            copyFilesAsync(sourceDir, destDir, destThumbsDir, imageView);
        } catch (Exception e) {
            e.printStackTrace();
            SwingUtils.showMessageLater((Component) this, (Object) ("<html>There was an error loading your template:<p><p> " +
                    e.toString()), "Error", JOptionPane.ERROR_MESSAGE);
            frame.getFrame().setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
            return;
        }

        // A 3000 by 2000 template gives 1.5, which is landscape; a square template gives 1.0,
        // which falls to portrait.
        aspectRatio = imageView.getTemplateWidth() / imageView.getTemplateHeight();
        if (aspectRatio > 1d) {
            salesWindow.setOrientation(ProjectionSalesWindow.ORIENTATION_LANDSCAPE);
        } else {
            salesWindow.setOrientation(ProjectionSalesWindow.ORIENTATION_PORTRAIT);
        }
        
        ArrayList layers = composite.getLayers();
        if (!layers.isEmpty()) {
            boolean set = false;
            // Walks from the last layer to the first and shows the source with the first layer
            // that is neither a FrameLayer nor a TextLayer. If there is no such layer, or no
            // layers at all, it shows the source alone. Each layer is cast to ImageLayer.
            for (int i = layers.size() - 1; i >= 0; i--) {
                ImageLayer imageLayer = (ImageLayer)layers.get(i);
                if (!(imageLayer instanceof FrameLayer) &&
                    !(imageLayer instanceof TextLayer)) {
                    
                    salesWindow.showSourceWithDocument(salesWindow.getSource(), imageLayer);
                    set = true;
                    break;
                }
            }
            
            if (!set) {
                salesWindow.showSource(salesWindow.getSource());
            }
        } else {
            salesWindow.showSource(salesWindow.getSource());
        }

        salesWindow.saveCurrent(salesWindow.getSelectedProduct());
        salesWindow.setOrderOptions(mirrored, rotated);

        frame.getFrame().setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
        relayout();
    }
    
    /**
     * Order of choice: the custom size, then the composite's preferred size, then 95% of the
     * screen. A 1920 by 1080 screen gives 1824 by 1026.
     */
    public Dimension getPreferredSize() {
        Dimension dimension = null;
        if (customSize != null) {
            dimension = customSize;
        } else if (composite != null) {
            dimension = composite.getPreferredSize();
        } else {
            Dimension screenSize = getToolkit().getScreenSize();
            
            int width = (int)(screenSize.width * 0.95F);
            int height = (int)(screenSize.height * 0.95F);
            
            dimension = new Dimension(width, height);
        }
        
        return dimension;
    }
    
    public void setPreferredSize(Dimension size) {
        customSize = size;
    }
    
    /**
     * The whole load is wrapped, so an OutOfMemoryError at any step goes to handleOutOfMemory. If
     * the view cannot be built, the message is shown and nothing changes.
     */
    public void loadTemplate(final File file) {
        try {
            if (!canClose())
                return;
            
            frame.getFrame().setCursor(new Cursor(Cursor.WAIT_CURSOR));

            ProjectionImageView imageView = null;
            try {
                imageView = new ProjectionImageView(this, imageMain.getProject(), file);
            } catch (Exception e) {
                e.printStackTrace();
                SwingUtils.showMessageLater((Component) this, (Object) ("<html>There was an error loading your template:<p><p> " +
                        e.toString()), "Error", JOptionPane.ERROR_MESSAGE);
                frame.getFrame().setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
                imageView = null;
            }
            
            if (imageView == null) {
                // must have failed, nothing to do
                frame.getFrame().setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
                return;
            }
            
            ProjectionImageView newComposite = imageView;
            
            add(editorPanel, "1,1");
            
            setComposite(newComposite);
            if (composite == newComposite)
                clearFields();
            
            frame.getFrame().setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
        } catch (OutOfMemoryError e) {
            handleOutOfMemory();
        }
    }
    
    /**
     * The composite must be non-null; the parameter shadows the field, and both refer to it after
     * the assignment. The editor's layerList listens to it, and fireDetailsChanged pushes the
     * current layers at once.
     */
    public void setComposite(TemplatePanel2 composite) {
        
        double[][] canvasViewSize = { { 0.5, TableLayout.PREFERRED, 0.5 },
                { 0.5, TableLayout.PREFERRED, 0.5 } };
        
        TemplatePanel2 oldComposite = this.composite;
        this.composite = composite;
        this.canvasView.setPage(this.composite);
        add(editorPanel, "1,1");
        
        this.composite.addListener(layerList);
        this.composite.fireDetailsChanged(this.composite.getLayers());
        saveInBackground(oldComposite);
        
        // The laid-out pixel size is used when both sides are positive, and the template size
        // otherwise; an 800 by 600 panel gives about 1.333.
        if (composite.getWidth() > 0 && composite.getHeight() > 0) {
            aspectRatio = (double) composite.getWidth() / composite.getHeight();
        } else {
            aspectRatio = composite.getTemplateWidth() / composite.getTemplateHeight();
        }
        
        updateTitle(composite.getDescription());
    }
    
    public double getAspectRatio() {
        return aspectRatio;
    }
}
