/*
 * Hosts a composite design editor window. Construction stores the project and listener, then lays
 * out the proof editor, an image-browsing panel and a Save & Close / Cancel button row in a
 * TableLayout grid. Loading or importing a FolioDesign builds the current composite item and hands
 * it to the proof editor. While an image layer is edited, addLayerTo swaps the editor and panel
 * for the layout view, and clearSelection swaps them back. The buttons go through
 * WindowPaneListener, which saves or discards, closes the window and forwards the event to the
 * client listener; a failed save keeps the window open and the event unforwarded.
 */
package com.torberel.core.design;

import com.torberel.client.ImageMain;
import com.torberel.client.ImageProject;
import com.torberel.client.album.LightTablePanel;
import com.torberel.client.album.flush.AlbumImage;
import com.torberel.client.album.flush.CompositeDesignerFrame;
import com.torberel.client.album.flush.CompositeEditor;
import com.torberel.client.album.flush.FlushToolPanel;
import com.torberel.client.album.flush.ImageLayer;
import com.torberel.client.album.flush.TemplatePanel2;
import com.torberel.client.album.flush.TextLayer;
import com.torberel.client.labtemplates.ProductTemplatesPanel;
import com.torberel.client.labtemplates.SavedTemplatesPanel;
import com.torberel.client.proofing.ProofEditor;
import com.torberel.core.ui.FormPanel;
import com.torberel.core.ui.UiListener;
import com.torberel.utils.CropSet;
import com.torberel.utils.ImageData;
import com.torberel.utils.ImageUtils;
import com.torberel.utils.SystemPreferences;

import java.awt.event.ActionEvent;
import java.awt.event.FocusEvent;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.util.ArrayList;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.event.ChangeEvent;
import javax.swing.event.DocumentEvent;

import info.clearthought.layout.TableLayout;

 /**
  * The save path depends on state shared between methods: currentItem, set by loadDesign or
  * importDesign, is what closeEditor saves, and saveFailed, set by saveDesignData, decides whether
  * closing and forwarding go ahead.
  */
 public class DesignEditor extends CompositeDesignerFrame {
 
    
	private static final long serialVersionUID = 0;
    private ImageProject design = null;
    private UiListener actionHandler = null;
    private WindowPaneListener paneListener = null;
    /**
     * Action commands carried by the two buttons and matched by WindowPaneListener; they start as
     * "editor-save" and "editor-back" and change only through the setters.
     */
    private String saveCommand = null;
    private String backCommand = null;
    private JButton saveButton = null;
    private JButton cancelButton = null;
    private TemplatePanel2 currentItem = null;
    /**
     * Reset by closeEditor before each save and set only in the save's catch block; checked right
     * after the save and again by the listener.
     */
    private boolean saveFailed = false;
    private static final String SAVE_LABEL  = "Save & Close";
    private static final String CANCEL_LABEL = "Cancel";

    
    public DesignEditor(ImageProject design, UiListener uiListener) {
        super(ImageMain.instance);
    
        this.initialize(design, uiListener);
    }
    
    private void initialize(ImageProject design, UiListener uiListener) {
        this.design = design;
        this.actionHandler = uiListener;
        
        saveCommand = "editor-save";
        backCommand = "editor-back";
        
        // buildLayout adds editor and reads it through getProofPanel(), so that field has to
        // be assigned before this runs.
        this.buildLayout();
    }

    /**
     * Assigns editor and layoutView, the components that buildLayout, addLayerTo and
     * clearSelection place or remove; the icon is set only on non-Mac systems. The window ignores
     * the close box, so closing goes through the buttons or cancelEditor.
     */
    public void update() {
        if (!SystemPreferences.isMacOs) {
            this.setIconImage(imageMain.getIconImage());
        }
        
        layoutView = new FlushToolPanel(this, imageMain);
        this.setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
        editor = new ProofEditor(this);
    }

    protected ImageProject getDesign() {
        return design;
    }
    
    protected final CompositeEditor getProofPanel() {
        return editor;
    }
    
    protected boolean checkPrerequisites() {
        return true;
    }

    public void setModified(boolean dirty) {
        
    }

    /**
     * Builds a three-column grid with 10-pixel margins. Rows 1 and 2 have zero height, row 3 fills
     * the leftover space, row 5 is 220 pixels on macOS and 210 elsewhere, and row 6 is 70 pixels
     * for the buttons.
     */
    public void buildLayout() {
        double pad = 10;
        // TableLayout fill size
        double weight = TableLayout.FILL;
        int BUTTON_AREA = 70;
        int menuHeight = (SystemPreferences.isMacOs ? 220 : 210);
        // rows: 3 = editor, 5 = mainPanel, 6 = buttons
        double[][] size = { { pad, weight, pad },
            { pad, 0.0, 0.0,
            weight,
            pad, menuHeight,
            BUTTON_AREA } ,};

        TableLayout layout = new TableLayout(size);
        
        setLayout(layout);
        
        this.add(editor,"1,3");        
        // Snap-to-grid is read from system preferences once, at build time.
        getProofPanel().setSnapToGrid(SystemPreferences.getEnableSnapToGrid());
        // The tab panel is kept in mainPanel so clearSelection can put it back in the same cell after
        // addLayerTo removes it.
        this.add(mainPanel = getPanel(), "1,5");
        this.add(createButtonPanel(), "1,6");
    
    }

    public JPanel getPanel() {
        double[][] size = { {TableLayout.FILL},
            {TableLayout.FILL} };

        TableLayout layout = new TableLayout(size);
        JPanel contentPanel = new JPanel(layout);
        imagesPanel = new LightTablePanel(getFrame());
        templatePanel = new ProductTemplatesPanel(editor, imageMain.getProject());
        savedPanel = new SavedTemplatesPanel();
        // Called only after imagesPanel, templates and savedPanel are all assigned. Only
        // imagesPanel is placed in the panel.
        wakeWaiters();
    
        contentPanel.add(imagesPanel, "0,0");

        return contentPanel;
    }

    private JPanel createButtonPanel() {
        // The panel's buttons report to this inner listener, not to actionHandler directly, so
        // saving and closing run before the client hears of the event.
        paneListener = new WindowPaneListener();
        FormPanel buttonPanel =  new FormPanel(paneListener);
    
        if (buttonPanel != null) {
            /* Activate the panel */
            buttonPanel.activate();

            // Rows 0 and 4 are fractions of 0.5, so they split the leftover height equally and
            // center the button row vertically.
            buttonPanel.setRowSize(0, 0.5d);
            buttonPanel.setRowSize(1, TableLayout.PREFERRED); 
            buttonPanel.setRowSize(2, FormPanel.lineHeight);
            buttonPanel.setRowSize(3, TableLayout.PREFERRED);
            buttonPanel.setRowSize(4, 0.5d);
            buttonPanel.setColumnSize(0, FormPanel.hgap);
            buttonPanel.setColumnSize(1, TableLayout.PREFERRED);
            buttonPanel.setColumnSize(2, FormPanel.hgap);
            
            // Buttons take the command strings current at creation; setSaveCommand and
            // setBackCommand re-point them later.
            cancelButton = buttonPanel.addButton(CANCEL_LABEL, backCommand, "1,1,c,c", 1);
            saveButton = buttonPanel.addButton(SAVE_LABEL, saveCommand, "3,1,c,c", 1);
        }
        
        return buttonPanel;
    }
    
    /**
     * Null is ignored. The field and the button must change together, because the button emits the
     * command and WindowPaneListener compares against the field.
     */
    public void setSaveCommand(String saveCommand) {
        if (saveCommand != null) {
            this.saveCommand = saveCommand;
            
            if (saveButton != null) {
                saveButton.setActionCommand(this.saveCommand);
            }
        }
    } 
    
    public void setBackCommand(String backCommand) {
        if (backCommand != null) {
            this.backCommand = backCommand;
            
            if (cancelButton != null) {
                cancelButton.setActionCommand(this.backCommand);
            }
        }
    }


    public void enableMenus() {
        
    }

    public void disableMenus() {
        
    }

    /**
     * Assumes the event source is a JTabbedPane; the image panel is active only while a
     * LightTablePanel tab is selected, and inactive for any other tab.
     */
    public void stateChanged(ChangeEvent arg0) {
        JTabbedPane tabs = (JTabbedPane)arg0.getSource();

        if (tabs.getSelectedComponent() instanceof LightTablePanel) {
            imagesPanel.setActive(true);
        } else {
            imagesPanel.setActive(false);
        }
    }


    public void setEnabledState(boolean newState) {

    }


    public void setVisibleState(boolean state) {

    }


    public void setEditable(boolean editable) {
        
    }
    
    /**
     * Replaces the proof panel and mainPanel with the edit panel, which spans rows 3 to 5. Because the
     * component tree changes after the frame is built, it needs invalidate, validate and repaint
     * to show.
     */
    public void addLayerTo(ImageData data, CropSet crop, AlbumImage image) {
        remove(editor);
        remove(mainPanel);
        layoutView.bindImage(data, crop, image);
        this.add(layoutView, "1,3,1,5");
        this.invalidate();
        this.validate();
        this.repaint();
    }

    /**
     * Reverses addLayerTo, returning editor and mainPanel to the same cells buildLayout gave them.
     */
    public void clearSelection() {
        remove(layoutView);
        this.add(editor, "1,3");
        this.add(mainPanel, "1,5");
        this.invalidate();
        this.validate();
        this.repaint();
    }

    public void repaintAll() {
        
    }
    
    /**
     * Example: with saveData true and the render throwing, saveFailed becomes true and the method
     * returns early, so the composite stays open and the window visible. With no current item,
     * nothing is saved and the window closes.
     */
    public void closeEditor(boolean saveData) {
      if (saveData) {
        saveFailed = false;
        saveDesignData(currentItem, null);
        if (saveFailed) return;
      }
        // The composite is closed before the frame is disposed.
        getProofPanel().closeComposite();
      this.dispose();
      this.setVisible(false);
    }

    /**
     * Closes without saving, then tells the client listener with the back command, as the Cancel
     * button does; it returns true in every case.
     */
    public boolean cancelEditor() {
      closeEditor(false);
      
      if (actionHandler != null) {
        actionHandler.actionPerformed(new ActionEvent(this, 0, backCommand));
      }

      return true;
    }
    
    public void refreshView() {
      imageMain.updateZoomMenu();
    }
    
    public void onReset() {;}
    
    
    /**
     * 
     * @param fd FolioDesign
     * @return true if the design was loaded successfully
     */
    public boolean loadDesign(FolioDesign fd) {
      // Any exception from building the cover job is printed and the method returns false, with
      // currentItem keeping its earlier value. A null job also yields false, but currentItem is
      // then set to null.
      boolean ready = false;
      try {
        currentItem = fd.createCoverJobFromTemplate(getCompositeEditor(), getDesign());

        if (currentItem != null) {
          getProofPanel().setComposite(currentItem);
          ready = true;
        }
      } catch (Exception e) {
        e.printStackTrace();
      }
      return ready;
    }
    /**
     *  Imports a design template into the editor
     * @param fd the template to import
     * @return true if successful else false meaning nothing was imported
     */
    public boolean importDesign(FolioDesign fd) {
      // Same flow as loadDesign, but builds the composite as a sheet job.
      boolean ready = false;
      try {
        currentItem = fd.createSheetJob(getCompositeEditor(), getDesign());

        if (currentItem != null) {
          getProofPanel().setComposite(currentItem);
          ready = true;
        }
      } catch (Exception e) {
        e.printStackTrace(System.err);
      }
      return ready;
    }
    
    /**
     * Only the item is used, and nothing happens for a null item. Unsaved edits are first pushed
     * by autoSave, then the item is rendered and written as a JPEG at quality 0.95 to its
     * thumbnail file; a null render skips the write but still clears the dirty flag.
     */
    public ImageData saveDesignData(TemplatePanel2 item, AbstractDesign design) {
      ImageData data = null;
      
      if (item != null) {
        try {
          getProofPanel().autoSave();
          ArrayList<ImageLayer> layers = item.getLayers();
          
          for (ImageLayer layer : layers) {
            if (layer instanceof TextLayer) {
              TextLayer tl = (TextLayer)layer;
              tl.hasContent();
            }
          }
          
          BufferedImage savedItemImage = item.renderImage();
          
          if (savedItemImage != null)
            ImageUtils.writeJpegFile(savedItemImage, item.getThumbFile(), 0.95f);
          
          // Reached only when nothing above threw. On an exception the item stays dirty, the
          // error is printed and the save is flagged as failed.
          item.setDirty(false);
        } catch (Exception e) {
          // The failure is flagged rather than thrown, so that closeEditor and the listener can
          // keep the window open.
          System.out.println("Exception: " + e.toString());
          saveFailed = true;
        }
      }
      
      return data;
    }
    
    /**
     * Save a new composite into the main design file
     * @param item the composite to import
     * @return the imported image data
     * @throws IOException 
     */
    protected ImageData saveToNewFile(TemplatePanel2 item) throws IOException {
      // Imports the item's low-resolution file into the project under the composite file name,
      // stamped with the current time; an IOException from the import leaves the item untouched.
      ImageData d = getDesign().importImage(item.getLowResFile(), item.getCompFileName(),
          System.currentTimeMillis(), true);
      // Links the item to the stored image by its storage key, then flags the data as a template
      // and the item as modified.
      item.setImageDataId(d.getStorageKey());
      d.setTemplate(true);
      item.markModified();
      return d;
    } 
    
    /**
     * Handles only the save and back commands; any other command and all change, document and
     * focus callbacks do nothing.
     */
    class WindowPaneListener implements UiListener {
      public void actionPerformed(ActionEvent ae) {
          System.out.println("CoverDesigner.WindowPaneListener.actionPerformed()");
          if (saveCommand.equals(ae.getActionCommand())) {
              closeEditor(true);

              // The client is told of a save only when it succeeded, whereas a back command is
              // always forwarded after closing.
              if (actionHandler != null && !saveFailed) {
                actionHandler.actionPerformed(ae);
              }
                
          } else if (backCommand.equals(ae.getActionCommand())) {
            closeEditor(false);
            
            if (actionHandler != null) {
              actionHandler.actionPerformed(ae);
            }
          }
      }

      public void stateChanged(ChangeEvent arg0) {

      }

      public void changedUpdate(DocumentEvent arg0) {

      }

      public void insertUpdate(DocumentEvent arg0) {

      }

      public void removeUpdate(DocumentEvent arg0) {

      }

      public void focusGained(FocusEvent arg0) {

      }

      public void focusLost(FocusEvent arg0) {

      }
  }
}
