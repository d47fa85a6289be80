/*
 * Lets the user step through a list of images with previous and next buttons, or pick one from a
 * combo box. A non-modal dialog shows the current image's name, size, file path and EXIF fields.
 * Navigation never changes currentImage directly: moveBy and the combo listener ask
 * ImageMain.instance to show an image, and currentImage changes only in setCurrentImage. The
 * updating flag is raised while code changes the combo box, so its listener does not request the
 * image again. The button states are recomputed through moveBy(0).
 */
package com.torberel.client;

import com.torberel.utils.ImageData;
import com.torberel.utils.ResourceLoader;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.plaf.basic.BasicComboBoxRenderer;

public class ImageNavigator extends JPanel {
   public JButton previousButton = null;
   public JButton nextButton = null;
   public JButton infoButton = null;
   public JComboBox imageSelector = null;
   private ImageProject controller = null;
   private ImageData currentImage = null;
   /**
    * True while setImages or setCurrentImage changes the combo box, so the item listener ignores
    * those selections.
    */
   private boolean updating = false;
   private String imageTitle = null;
   public JDialog infoDialog = null;
   /**
    * Copy of the list given to setImages; moveBy follows its order for previous and next.
    */
   private ArrayList images = null;

   /**
    * Makes image current, selects it in the combo box without triggering navigation, refreshes the
    * arrows, and rebuilds the info dialog if one is open.
    */
   public void setCurrentImage(ImageData image) {
      this.currentImage = image;
      this.updating = true;
      this.imageSelector.setSelectedItem(image);
      this.updating = false;
      // An offset of 0 keeps the same image, so this only updates the arrows; an image missing
      // from the list gives index -1 and leaves them unchanged.
      this.moveBy(0);
      if(this.infoDialog != null) {
         this.updateInfo();
      }

   }

   /**
    * Returns the list held here, not a copy, so changes to it change navigation.
    */
   public ArrayList getImages() {
      return this.images;
   }

   /**
    * Copies the list and refills the combo box under the updating flag. Adding the first item
    * selects it, and that selection is ignored. Arrow states stay as they were until
    * setCurrentImage or moveBy runs.
    */
   public void setImages(ArrayList images) {
      this.updating = true;
      this.images = new ArrayList(images);
      this.imageSelector.removeAllItems();
      Iterator iterator = this.images.iterator();

      while(iterator.hasNext()) {
         this.imageSelector.addItem(iterator.next());
      }

      this.updating = false;
   }

   /**
    * Builds the arrows, info button and selector, but adds none of them to this panel. images is
    * still null here, so the closing moveBy(0) disables both arrows.
    */
   public ImageNavigator() {
      this.previousButton = new JButton(ResourceLoader.loadImageIcon("Back16.gif"));
      this.previousButton.addActionListener(new ActionListener() {
         final ImageNavigator owner;

         {
            this.owner = ImageNavigator.this;
         }

         @Override
         public void actionPerformed(ActionEvent event) {
            this.owner.moveBy(-1);
         }
      });
      this.previousButton.setToolTipText("Previous Image");
      this.previousButton.setPreferredSize(new Dimension(25, 15));
      this.nextButton = new JButton(ResourceLoader.loadImageIcon("Forward16.gif"));
      this.nextButton.addActionListener(new ActionListener() {
         final ImageNavigator owner;

         {
            this.owner = ImageNavigator.this;
         }

         @Override
         public void actionPerformed(ActionEvent event) {
            this.owner.moveBy(1);
         }
      });
      this.nextButton.setToolTipText("Next Image");
      this.nextButton.setPreferredSize(new Dimension(25, 15));
      this.infoButton = new JButton(ResourceLoader.loadImageIcon("Information16.gif"));
      this.infoButton.addActionListener(new ActionListener() {
         final ImageNavigator owner;

         {
            this.owner = ImageNavigator.this;
         }

         // The info button toggles: it opens the dialog when none exists, and otherwise disposes
         // it and clears the field.
         @Override
         public void actionPerformed(ActionEvent event) {
            if(this.owner.infoDialog == null) {
               this.owner.showInfoDialog();
            } else {
               this.owner.infoDialog.dispose();
               this.owner.infoDialog = null;
            }

         }
      });
      this.infoButton.setPreferredSize(new Dimension(20, 15));
      this.infoButton.setToolTipText("Show image information");
      this.imageSelector = new JComboBox();
      // Renderer that draws every entry as enabled.
      this.imageSelector.setRenderer(new ImageDataListCellRenderer((ImageDataListCellRenderer)null));
      this.imageSelector.addItemListener(new ItemListener() {
         final ImageNavigator owner;

         {
            this.owner = ImageNavigator.this;
         }

         @Override
         public void itemStateChanged(ItemEvent event) {
            // ignore selection changes made while the list is being filled
            if(event.getStateChange() == ItemEvent.SELECTED && !ImageNavigator.isUpdating(this.owner)) {
               ImageMain.instance.showImage((Object)(ImageData)event.getItem());
            }

         }
      });
      this.imageSelector.setToolTipText("Select image to view");
      this.imageSelector.enable();
      this.moveBy(0);
   }

   /**
    * Same controls as the plain constructor, but the arrows also resize and repaint the given view
    * panel's display pane after moving. Unlike that constructor, it does not call enable on the
    * selector.
    */
   public ImageNavigator(final ImageViewPanel viewPanel) {
      this.previousButton = new JButton(ResourceLoader.loadImageIcon("Back16.gif"));
      this.previousButton.addActionListener(new ActionListener() {
         final ImageNavigator owner;
         private final ImageViewPanel panel;

         {
            this.owner = ImageNavigator.this;
            this.panel = viewPanel;
         }

         @Override
         public void actionPerformed(ActionEvent event) {
            this.owner.moveBy(-1);
            this.panel.getDisplayPane().updateSize();
            this.panel.getDisplayPane().repaint();
         }
      });
      this.previousButton.setToolTipText("Previous Image");
      this.previousButton.setPreferredSize(new Dimension(25, 15));
      this.nextButton = new JButton(ResourceLoader.loadImageIcon("Forward16.gif"));
      this.nextButton.addActionListener(new ActionListener() {
         final ImageNavigator owner;
         private final ImageViewPanel panel;

         {
            this.owner = ImageNavigator.this;
            this.panel = viewPanel;
         }

         @Override
         public void actionPerformed(ActionEvent event) {
            this.owner.moveBy(1);
            this.panel.getDisplayPane().updateSize();
            this.panel.getDisplayPane().repaint();
         }
      });
      this.nextButton.setToolTipText("Next Image");
      this.nextButton.setPreferredSize(new Dimension(25, 15));
      this.infoButton = new JButton(ResourceLoader.loadImageIcon("Information16.gif"));
      this.infoButton.addActionListener(new ActionListener() {
         final ImageNavigator owner;

         {
            this.owner = ImageNavigator.this;
         }

         @Override
         public void actionPerformed(ActionEvent event) {
            if(this.owner.infoDialog == null) {
               this.owner.showInfoDialog();
            } else {
               this.owner.infoDialog.dispose();
               this.owner.infoDialog = null;
            }

         }
      });
      this.infoButton.setPreferredSize(new Dimension(20, 15));
      this.infoButton.setToolTipText("Show image information");
      this.imageSelector = new JComboBox();
      this.imageSelector.setRenderer(new ImageDataListCellRenderer((ImageDataListCellRenderer)null));
      this.imageSelector.addItemListener(new ItemListener() {
         final ImageNavigator owner;

         {
            this.owner = ImageNavigator.this;
         }

         @Override
         public void itemStateChanged(ItemEvent event) {
            if(event.getStateChange() == ItemEvent.SELECTED && !ImageNavigator.isUpdating(this.owner)) {
               ImageMain.instance.showImage((Object)(ImageData)event.getItem());
            }

         }
      });
      this.imageSelector.setToolTipText("Select image to view");
      this.moveBy(0);
   }

   /**
    * Steps offset places from the current image in images and asks the main window to show the
    * target. A move past either end does nothing: with 5 images and the current one at index 4,
    * offset 1 gives 5, which is out of range. Without images or a current image, both arrows are
    * disabled.
    */
   public void moveBy(int offset) {
      if(this.images != null && this.currentImage != null && this.images.size() != 0) {
         int index = this.images.indexOf(this.currentImage);
         if(index + offset >= 0 && index + offset < this.images.size()) {
            // The arrows follow the target's position: with 5 images, index 3 plus offset 1
            // reaches index 4, the last, so next is disabled and previous enabled.
            if(index + offset == 0) {
               this.previousButton.setEnabled(false);
            } else {
               this.previousButton.setEnabled(true);
            }

            if(index + offset == this.images.size() - 1) {
               this.nextButton.setEnabled(false);
            } else {
               this.nextButton.setEnabled(true);
            }

            // target starts as the current image, so a failed get leaves nothing to show.
            ImageData target = this.currentImage;

            try {
               target = (ImageData)this.images.get(index + offset);
            } catch (Exception e) {
               System.err.println(" TRYING TO MOVE IN IMAGE NAVIGATION TO AN IMAGE OUT OF BOUNDS " + e);
            }

            // Compares references: only a different object is shown, so offset 0 just updates the
            // arrows.
            if(target != this.currentImage) {
               ImageMain.instance.showImage((Object)target);
            }
         }
      } else {
         this.previousButton.setEnabled(false);
         this.nextButton.setEnabled(false);
      }

   }

   /**
    * Opens only when no dialog exists and an image is current; the dialog is non-modal, so the
    * main window stays usable.
    */
   public void showInfoDialog() {
      if(this.infoDialog == null && this.currentImage != null) {
         this.infoDialog = new JDialog(ImageMain.instance, "Image Information", false);
         // Closing by the window frame also clears infoDialog, so the next info click opens a new
         // dialog.
         this.infoDialog.addWindowListener(new WindowAdapter() {
            final ImageNavigator owner;

            {
               this.owner = ImageNavigator.this;
            }

            @Override
            public void windowClosing(WindowEvent event) {
               this.owner.infoDialog.setVisible(false);
               this.owner.infoDialog.dispose();
               this.owner.infoDialog = null;
            }
         });
         this.updateInfo();
         this.infoDialog.setLocation(this.imageSelector.getLocation());
         this.infoDialog.pack();
         // The fixed 450 by 200 size replaces the packed size; long EXIF lists scroll.
         this.infoDialog.setSize(450, 200);
         this.infoDialog.setVisible(true);
      }

   }

   /**
    * Replaces the dialog content with a fresh table for the current image, so currentImage must be
    * set whenever a dialog is open.
    */
   public void updateInfo() {
      if(this.infoDialog != null) {
         if(this.infoDialog.getContentPane().countComponents() > 0) {
            this.infoDialog.getContentPane().removeAll();
         }

         JPanel infoPanel = new JPanel();
         infoPanel.setLayout(new GridBagLayout());
         GridBagConstraints constraints = new GridBagConstraints();
         constraints.gridx = 0;
         constraints.gridy = 0;
         // Rows start at gridy 1 because addInfoRow increments before adding.
         constraints.anchor = GridBagConstraints.NORTHWEST;
         this.addInfoRow("Name: ", this.currentImage.getDisplayName(), constraints, infoPanel);
         Dimension size = this.currentImage.getSize();
         this.addInfoRow("Size: ", size.width + "x" + size.height, constraints, infoPanel);
         this.addInfoRow("Location: ", this.currentImage.getOriginalFile().getAbsolutePath(), constraints, infoPanel);
         // EXIF entries are listed in key order; null or empty keys and values are skipped, and
         // each value is cast to String.
         HashMap exif = this.currentImage.getExifData();
         if(exif != null) {
            ArrayList keys = new ArrayList(exif.keySet());
            Collections.sort(keys);
            Iterator iterator = keys.iterator();

            while(iterator.hasNext()) {
               String key = (String)iterator.next();
               String value = (String)exif.get(key);
               if(key != null && value != null && !key.equals("") && !value.equals("")) {
                  this.addInfoRow(key + ": ", value, constraints, infoPanel);
               }
            }
         }

         JScrollPane scrollPane = new JScrollPane(infoPanel);
         scrollPane.getVerticalScrollBar().setUnitIncrement(8);
         this.infoDialog.getContentPane().add(scrollPane);
         this.infoDialog.getContentPane().invalidate();
         this.infoDialog.getContentPane().validate();
         this.infoDialog.getContentPane().repaint();
      }
   }

   /**
    * disposeInfo releases the dialog and clears the field so a new one can open, while hideInfo
    * and showInfo only change visibility and keep it.
    */
   public void disposeInfo() {
      if(this.infoDialog != null) {
         this.infoDialog.dispose();
         this.infoDialog = null;
      }

   }

   public void showInfo() {
      if(this.infoDialog != null) {
         this.infoDialog.setVisible(true);
      }

   }

   public void hideInfo() {
      if(this.infoDialog != null) {
         this.infoDialog.setVisible(false);
      }

   }

   /**
    * Adds one label/value row below the previous one. The shared constraints object can change
    * between adds because GridBagLayout keeps its own copy for each component.
    */
   private void addInfoRow(String label, String value, GridBagConstraints constraints, Container container) {
      ++constraints.gridy;
      constraints.gridx = 0;
      container.add(new JLabel(label), constraints);
      ++constraints.gridx;
      container.add(new JLabel(value), constraints);
   }

   /**
    * Static access to updating for the item listeners.
    */
   static boolean isUpdating(ImageNavigator navigator) {
      return navigator.updating;
   }

   /**
    * Combo renderer that forces each cell component to the enabled state, so entries draw normally
    * whatever the list's state.
    */
   private class ImageDataListCellRenderer extends BasicComboBoxRenderer {
      final ImageNavigator owner;

      private ImageDataListCellRenderer() {
         this.owner = ImageNavigator.this;
      }

      @Override
      public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
         Component component = super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
         component.setEnabled(true);
         return component;
      }

      /**
       * Ignores its argument and runs the private constructor.
       */
      ImageDataListCellRenderer(ImageDataListCellRenderer renderer) {
         this();
      }
   }
}
