/*
 * Runs a modal dialog that places or removes one print order for each image in a chosen group. The
 * constructor builds the form and shows the dialog. Generate calls validateOrder and, if it
 * passes, placeOrders. placeOrders stores the chosen sizes in rectSize and squareSize, then asks
 * getBatchMask, image by image, for a batch crop mask to order against. getBatchMask reads those
 * two fields, so they must be set first. The static accessors let the anonymous button listeners
 * reach the panel's private members, and Close refreshes the order columns before disposing the
 * dialog.
 */
package com.torberel.client;

import com.torberel.client.group.ImageGroup;
import com.torberel.core.ui.FormPanel;
import com.torberel.utils.CropSet;
import com.torberel.utils.ImageData;
import com.torberel.utils.SwingUtils;
import com.torberel.utils.SystemPreferences;

import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

import com.torberel.ui.ColorComboBox;
import info.clearthought.layout.TableLayout;

public class BatchOrderPanel extends JPanel {
   private static final long serialVersionUID = 1L;
   /**
    * Modal dialog holding this panel; it is created in the constructor and disposed by the Close
    * button.
    */
   private JDialog dialog = null;
   private ImageProject controller = null;
   /**
    * Always this panel itself; the FAQ button uses it as the parent of its message.
    */
   private BatchOrderPanel owner = null;
   /**
    * Sizes of the current Generate run, set at the start of placeOrders and read by getBatchMask;
    * null means no size was chosen for that shape.
    */
   private com.torberel.utils.PrintSize rectSize = null;
   private com.torberel.utils.PrintSize squareSize = null;
   /**
    * The project's current order, fetched once when the panel is built; every batch quantity is
    * added to it and it is saved at the end of placeOrders.
    */
   private OrderProcessor orderProcessor = null;
   private ImageMain mainFrame = null;
   /**
    * HTML heading whose font size drops from 5 to 4 when small fonts are preferred.
    */
   String title = SystemPreferences.smallFonts ? "<html><font size=4><b>Batch Ordering Tool" : "<html><font size=5><b>Batch Ordering Tool";
   JLabel groupLabel = null;
   JComboBox groupBox = null;
   JLabel sizeLabel = null;
   JLabel rectMaskLabel = null;
   JLabel squareMaskLabel = null;
   JComboBox rectMaskBox = null;
   JComboBox squareMaskBox = null;
   JFormattedTextField quantityField = null;

   public BatchOrderPanel(ImageMain mainFrame) {
      this.mainFrame = mainFrame;
      this.controller = mainFrame.getProject();
      this.orderProcessor = this.controller.getCurrentOrder();
      this.owner = this;
      this.buildUi();
      double[][] dialogLayout = new double[][]{{TableLayout.FILL}, {TableLayout.FILL}};
      // Modal and owned by the main frame, so the main window takes no input while the batch tool
      // is open.
      this.dialog = new JDialog(mainFrame, "Batch Order", true);
      this.dialog.getContentPane().setLayout(new TableLayout(dialogLayout));
      this.dialog.getContentPane().add(this, "0,0");
      this.dialog.setResizable(false);
      // Fixed size, because resizing is turned off above; the same numbers feed the centring, e.g.
      // a frame 1000 pixels wide at x 0 puts the dialog at 500 - 215 = 285.
      int width = 430;
      int height = 410;
      this.dialog.setSize(width, height);
      Rectangle bounds = mainFrame.getBounds();
      // centre the dialog over the main window
      this.dialog.setLocation((int)(bounds.getX() + bounds.getWidth() / 2.0D - (double)(width / 2)), (int)(bounds.getY() + bounds.getHeight() / 2.0D - (double)(height / 2)));
      // The dialog is modal, so this call blocks until Close disposes it; the constructor returns
      // only after the user is done.
      this.dialog.setVisible(true);
   }

   private void buildUi() {
      double[][] formLayout = null;
      // Outer grid: the form sits in centre cell 1,1 and the buttons in 1,3, with fixed margins
      // around them and the stretching row 2 between form and buttons.
      double[][] mainLayout = new double[][]{{FormPanel.dateWidth, TableLayout.FILL, FormPanel.spinnerWidth}, {FormPanel.captionWidth, TableLayout.PREFERRED, TableLayout.FILL, TableLayout.PREFERRED, FormPanel.iconWidth}};
      this.setLayout(new TableLayout(mainLayout));
      // Three form columns: labels take 0.6 of the width and controls 0.4, split by a fixed gap.
      // The eleven rows alternate content and spacers, so controls go on rows 0, 2, 4, 6, 8 and
      // 10.
      formLayout = new double[][]{{0.6D, FormPanel.borderWidth, 0.4D}, {TableLayout.PREFERRED, FormPanel.columnWidth, TableLayout.PREFERRED, FormPanel.columnWidth, TableLayout.PREFERRED, FormPanel.borderWidth, TableLayout.PREFERRED, FormPanel.borderWidth, TableLayout.PREFERRED, FormPanel.columnWidth, TableLayout.PREFERRED}};
      JPanel formPanel = new JPanel(new TableLayout(formLayout));
      this.add(formPanel, "1,1");
      formPanel.add(new JLabel(this.title), "0,0");
      JButton faqButton = new JButton("<html><strong>Batch FAQ</html></strong>");
      faqButton.setToolTipText("Batch FAQ");
      faqButton.addActionListener(new ActionListener() {
         final BatchOrderPanel owner;

         {
            this.owner = BatchOrderPanel.this;
         }

         @Override
         public void actionPerformed(ActionEvent event) {
            SwingUtils.showMessageLater(BatchOrderPanel.getOwner(this.owner), BatchOrderPanel.getFaqText(this.owner), "Answers to FAQ", JOptionPane.PLAIN_MESSAGE);
         }
      });
      formPanel.add(faqButton, "2,0,f,f");
      this.groupLabel = new JLabel("<html><strong>1) Select a group of images to order:</strong><html>");
      formPanel.add(this.groupLabel, "0,2,l,c");
      this.groupBox = this.createGroupBox();
      ((JLabel)this.groupBox.getRenderer()).setHorizontalAlignment(SwingConstants.CENTER);
      formPanel.add(this.groupBox, "2,2,f,f");
      this.sizeLabel = new JLabel("<html><strong>2) Select an order size:</strong><html>");
      formPanel.add(this.sizeLabel, "0,4,l,c");
      this.rectMaskLabel = new JLabel("<html><em>Horizontal or Vertical crop mask:</em></html>");
      formPanel.add(this.rectMaskLabel, "0,6,r,c");
      this.rectMaskBox = this.createSizeBox(false);
      ((JLabel)this.rectMaskBox.getRenderer()).setHorizontalAlignment(SwingConstants.CENTER);
      formPanel.add(this.rectMaskBox, "2,6,f,c");
      this.squareMaskLabel = new JLabel("<html><em>Square crop mask:</em></html>");
      formPanel.add(this.squareMaskLabel, "0,8,r,c");
      this.squareMaskBox = this.createSizeBox(true);
      ((JLabel)this.squareMaskBox.getRenderer()).setHorizontalAlignment(SwingConstants.CENTER);
      formPanel.add(this.squareMaskBox, "2,8,f,c");
      formPanel.add(new JLabel("<html><strong>3) Enter the quantity: </strong><html>"), "0,10,l,c");
      // The number format accepts decimals and negatives; Generate truncates the value to an int,
      // so 2.7 becomes 2, and placeOrders turns negatives into 0.
      this.quantityField = new JFormattedTextField(NumberFormat.getNumberInstance());
      // The field starts at 0, which Generate takes as removing the group's batch orders.
      this.quantityField.setValue(new Long(0L));
      this.quantityField.setHorizontalAlignment(SwingConstants.CENTER);
      this.quantityField.setPreferredSize(new Dimension(FormPanel.halfButtonWidth, FormPanel.buttonHeight));
      formPanel.add(this.quantityField, "2,10,c,c");
      double[][] buttonLayout = new double[][]{{TableLayout.FILL}, {TableLayout.PREFERRED, FormPanel.columnWidth, TableLayout.PREFERRED}};
      JPanel buttonPanel = new JPanel(new TableLayout(buttonLayout));
      JButton generateButton = new JButton("<html><strong>Generate Batch order</strong></html>");
      generateButton.addActionListener(new ActionListener() {
         final BatchOrderPanel owner;

         {
            this.owner = BatchOrderPanel.this;
         }

         @Override
         public void actionPerformed(ActionEvent event) {
            int quantity = ((Number)this.owner.quantityField.getValue()).intValue();
            // The selections are read again for placeOrdersFor. Nothing runs unless
            // validateOrderFor returns true, which can also mean the user confirmed a missing
            // size.
            if (BatchOrderPanel.validateOrderFor(this.owner, (ImageGroup)this.owner.groupBox.getSelectedItem(), (com.torberel.utils.PrintSize)this.owner.rectMaskBox.getSelectedItem(), (com.torberel.utils.PrintSize)this.owner.squareMaskBox.getSelectedItem(), quantity)) {
               BatchOrderPanel.placeOrdersFor(this.owner, (ImageGroup)this.owner.groupBox.getSelectedItem(), (com.torberel.utils.PrintSize)this.owner.rectMaskBox.getSelectedItem(), (com.torberel.utils.PrintSize)this.owner.squareMaskBox.getSelectedItem(), quantity);
            }
         }
      });
      buttonPanel.add(generateButton, "0,0,c,c");
      JButton closeButton = new JButton("Close");
      closeButton.addActionListener(new ActionListener() {
         final BatchOrderPanel owner;

         {
            this.owner = BatchOrderPanel.this;
         }

         @Override
         public void actionPerformed(ActionEvent event) {
            // The edit panel's order columns are refreshed first, so orders added here show once
            // the dialog is gone; disposing then ends the modal wait in the constructor.
            BatchOrderPanel.getMainFrame(this.owner).getEditPanel().getOrderPanel().updateColumns();
            BatchOrderPanel.getDialog(this.owner).dispose();
         }
      });
      buttonPanel.add(closeButton, "0,2,c,c");
      this.add(buttonPanel, "1,3");
      this.validate();
   }

   /**
    * Adds the quantity for each image of the group against its batch mask, then saves the order
    * and refreshes the displays. Runs on the event thread under a wait cursor and assumes
    * validateOrder has passed.
    */
   private void placeOrders(ImageGroup group, com.torberel.utils.PrintSize rectSize, com.torberel.utils.PrintSize squareSize, int quantity) {
      this.dialog.setCursor(new Cursor(Cursor.WAIT_CURSOR));
      this.rectSize = rectSize;
      this.squareSize = squareSize;
      // A negative entry counts as 0, which removes batch orders instead of failing.
      if(quantity < 0) {
         quantity = 0;
      }

      // While the invoicing tab is showing, its panel is taken off the order listeners for the
      // loop and put back afterwards with a rebuilt toolbar, so it gets no order events for each
      // image.
      if(this.mainFrame.getTabbedPane().getSelectedComponent().equals(this.mainFrame.getInvoicingPanel())) {
         this.controller.removeOrderListener(this.mainFrame.getInvoicingPanel());
      }

      Iterator names = group.getImageNames().iterator();

      while(names.hasNext()) {
         String imageName = (String)names.next();
         ImageData image = this.controller.getImageById(imageName);
         CropSet mask = this.getBatchMask(image);
         // A null mask means the image's shape has no chosen size, so that image gets no order.
         if(mask == null) {
            continue;
         }
         // Each image whose shape has a chosen size gets a batch mask, the one from an earlier run
         // when it holds that size. A mask of type 3 takes the square size and any other type takes
         // the rectangular size.
         this.orderProcessor.addQuantity(image, mask, mask.getType() == 3?this.squareSize:this.rectSize, quantity, false);
         // a batch mask left without any order is removed again
         if(quantity == 0 && this.controller.getOrdersByImage(image, mask).size() == 0) {
            image.removeCropSet(mask);
         }
      }

      // Saved once, after every image is processed, not per image.
      this.controller.saveOrder(this.orderProcessor);
      if(this.mainFrame.getTabbedPane().getSelectedComponent().equals(this.mainFrame.getInvoicingPanel())) {
         this.controller.addOrderListener(this.mainFrame.getInvoicingPanel());
         this.mainFrame.getInvoicingPanel().buildToolBar();
      }

      this.mainFrame.getEditPanel().updateOrderDisplay();
      this.dialog.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
      SwingUtils.showMessageLater(this.dialog, "<html>Batch order complete!", "Success!", JOptionPane.INFORMATION_MESSAGE);
   }

   /**
    * Returns true only when the order may go ahead, and shows a warning or confirm box otherwise.
    * The checks run in this order: the group has images, at least one size is chosen, and the
    * quantity suits the order multiples.
    */
   private boolean validateOrder(ImageGroup group, com.torberel.utils.PrintSize rectSize, com.torberel.utils.PrintSize squareSize, int quantity) {
      if(group.getImageNames() != null && group.getImageNames().size() != 0) {
         // Zero passes on to placeOrders, which removes the group's batch orders as the FAQ tells.
         {
            new String();
            int rectMultiple = -1;
            int squareMultiple = -1;
            // With both sizes chosen the quantity must divide by each multiple, e.g. multiples 1
            // and 2 accept 4 but refuse 3.
            if(rectSize != null && squareSize != null) {
               rectMultiple = rectSize.getOrderMultiple();
               squareMultiple = squareSize.getOrderMultiple();
               // the quantity has to be a multiple of both sizes' order steps
               if(quantity % rectMultiple == 0 && quantity % squareMultiple == 0) {
                  return true;
               } else {
                  String prefix = "<html>";
                  String message = null;
                  // A multiple of 1 accepts any quantity, so the message names only the other
                  // size. When neither multiple is 1, both sizes are listed.
                  if(rectMultiple == 1) {
                     message = prefix + "PLEASE NOTE: The print size : <p><p>" + squareSize + "</font><p><p>" + "Requires that you order in quantities of " + squareMultiple + ".<p>";
                  } else if(squareMultiple == 1) {
                     message = prefix + "PLEASE NOTE: The print size : <p><p>" + rectSize + "</font><p><p>" + "Requires that you order in quantities of " + rectMultiple + ".<p>";
                  } else {
                     message = prefix + "PLEASE NOTE: Both print sizes you selected requre that <p>you order in quantities other than what you specified. Please <p>order in the following quantities : <p><p>" + rectSize + "<font size=3> quantities of " + rectMultiple + "<p><p>" + squareSize + "<font size=3> quantities of " + squareMultiple + "<p><p>";
                  }

                  SwingUtils.showMessageLater(this, message + "Please change your quantity and try again.", "Change Quantity", JOptionPane.WARNING_MESSAGE);
                  return false;
               }
            } else if(rectSize == null && squareSize == null) {
               SwingUtils.showMessageLater(this, "<html><strong><p align=center>You must select a size/product for rectangular and/or square cropped images!</strong></html>", "No Size Selected", JOptionPane.WARNING_MESSAGE);
               return false;
            } else {
               String prompt = "";
               if(rectSize == null) {
                  squareMultiple = squareSize.getOrderMultiple();
                  squareMultiple = squareSize.getOrderMultiple();
                  prompt = "<html><strong><p align=center>You have not selected a size for rectangular images.</strong><p align=center>If you choose to continue,<p align=center>please confirm that you have no rectangular images in this order!</html>";
               } else {
                  rectMultiple = rectSize.getOrderMultiple();
                  rectMultiple = rectSize.getOrderMultiple();
                  prompt = "<html><strong><p align=center>You have not selected a size for square images.</strong><p align=center>If you choose to continue,<p align=center>please confirm that you have no square images in this order!</html>";
               }

               // showConfirmDialog blocks until answered; closing the box returns a value other
               // than OK_OPTION and so counts as cancel.
               int answer = JOptionPane.showConfirmDialog(this, prompt, "No Size Selected", JOptionPane.OK_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE);
               if(answer == JOptionPane.OK_OPTION) {
                  return true;
               } else {
                  return false;
               }
            }
         }
      } else {
         SwingUtils.showMessageLater(this.dialog, "<html>There are no images in the group you selected. Please <p>add images to this group, or select a different group <p>to place an order for.", "No images", JOptionPane.WARNING_MESSAGE);
         return false;
      }
   }

   /**
    * Lists the available sizes in reverse of the order the project returns them. The square box
    * keeps sizes whose aspect is exactly 1.0 and the rectangular box keeps all others, so each
    * size lands in exactly one of the two boxes.
    */
   private JComboBox createSizeBox(boolean square) {
      ColorComboBox box = new ColorComboBox();
      ArrayList sizes = this.controller.getAvailableSizes(true);
      Collections.reverse(sizes);
      Iterator iterator = sizes.iterator();

      while(iterator.hasNext()) {
         com.torberel.utils.PrintSize size = (com.torberel.utils.PrintSize)iterator.next();
         if(!square && size.getAspect() != 1.0D) {
            box.addItem(size);
         } else if(square && size.getAspect() == 1.0D) {
            box.addItem(size);
         }
      }

      return box;
   }

   private JComboBox createGroupBox() {
      ColorComboBox box = new ColorComboBox();
      this.controller.fillGroupComboBox(box, true, false);
      return box;
   }

   /**
    * HTML help shown by the FAQ button; the zero-quantity removal it describes is what placeOrders
    * carries out.
    */
   private String faqText() {
      return "<html><b>What does the Batch ordering tool do?</b><p>The Batch ordering tool automates the process of specifying a size <p>and quantity for a group of images. It does the same task as you stepping <p>through each image to place an order for it. <p><p><b>How will Batch ordering affect my other existing orders?</b><p>Your existing orders (for existing crop masks) will not be changed. The<p>Batch tool will create a Batch Mask (the same thing as a Crop Mask, <p>just with a different name), and will add or remove orders for this Mask.<p><p><b>What Crop Mask will the order be placed for?</b><p>The Batch tool only places orders using a Batch Mask. If a Batch Mask <p>does not already exist for an image, one will be automatically created <p>for you. The program automatically looks at the first Crop Mask in <p>your list, and best fits the new Batch Mask to the first Crop Mask's <p>dimensions. This new Batch Mask has the same functionality as a regular <p>Crop Mask, just with a different name for you to easily identify it. The <p>Batch  Mask will show up in your list of Crop and Album Masks.<p><p><b>Can I remove Batch orders once I create them?</b><p>Yes, you can remove orders by specifying a quantity of 0 in the <p>quantity field of the Batch tool. PLEASE NOTE: Removing orders <p>using the method just specified will only affect the orders for a Batch <p>Masks, and will not affect your other orders. If it turns out that the <p>quantity for a specific Batch Mask is zero, then that Batch Mask will <p>be automatically removed for you. You can also remove a batch order from<p>the Edit / Order screen by selecting the yellow/tan Batch thumbnail, and<p>setting its order size's quantity to 0.";
   }

   // Returns the image's batch mask of this order that already holds the chosen size, or else
   // creates one fitted to the image's first crop mask and adds it to the image.
   private CropSet getBatchMask(ImageData image) {
      // The defaults describe a square mask, aspect 1.0 and kind 3; a rectangular base overrides
      // both.
      double aspect = 1.0D;
      int kind = 3;
      // Crop sets of this image that belong to the current order; the first one decides the shape
      // and serves as the template.
      ArrayList existing = image.findCropSets(this.orderProcessor);
      CropSet base;
      // An image with no crop set for this order first gets a plain one, so there is always a base
      // to fit against.
      if(existing.size() == 0) {
         base = image.createCropSetOfKind(this.controller.getCurrentOrderNumber());
         base.jitterId();
         image.addCropSet(base, false);
      } else {
         base = (CropSet)existing.get(0);
      }

      // Types 1 and 2 count as rectangular and keep their type for the new mask; any other type
      // counts as square. Without a size for that shape, null is returned and the image is
      // skipped.
      if(base.getType() == 1 || base.getType() == 2) {
         if(this.rectSize == null) {
            return null;
         }
         kind = base.getType();
         aspect = this.rectSize.getAspect();
      } else if(this.squareSize == null) {
         return null;
      }

      // Reuses a batch mask that already holds a positive quantity for the size matching its own
      // type; a second run, or a 0 to remove orders, reaches the earlier mask this way.
      for(int i = 0; i < existing.size(); i++) {
         CropSet batch = (CropSet)existing.get(i);
         if(batch.getParentId() == CropSet.MASK_BATCH && this.orderProcessor.getQuantity(image, batch, batch.getType() == 3?this.squareSize:this.rectSize) > 0) {
            return batch;
         }
      }

      // No reusable mask was found, so a new batch mask of the base's kind and the chosen aspect
      // is made. With quantity 0 it is made here and then removed by placeOrders, because it has
      // no orders.
      CropSet mask = image.createCropSetFromSizeFull(null, aspect, 1.0D, kind, CropSet.MASK_BATCH, false, this.controller.getCurrentOrderNumber());
      // A type 1 base gets a cover rectangle and types 2 and 3 a fit rectangle, both worked out
      // from the base's crop rectangle, the new aspect and the image size.
      if(base.getType() == 1) {
         mask.setCropRect(CropSet.computeCoverRect(base.getCropRect(), aspect, image.getSize()));
      } else {
         mask.setCropRect(CropSet.computeFitRect(base.getCropRect(), aspect, image.getSize()));
      }

      // The base's rotation is copied, so the batch mask lies the same way on the image.
      if(base.isRotated()) {
         mask.rotateBy(base.getRotation(), image.getSize());
      }

      mask.jitterId();
      image.addCropSetNow(mask);
      return mask;
   }

   /**
    * Static accessors for the anonymous listeners; each one only reads from, or forwards to, the
    * given panel.
    */
   static BatchOrderPanel getOwner(BatchOrderPanel panel) {
      return panel.owner;
   }

   static String getFaqText(BatchOrderPanel panel) {
      return panel.faqText();
   }

   static boolean validateOrderFor(BatchOrderPanel panel, ImageGroup group, com.torberel.utils.PrintSize rectSize, com.torberel.utils.PrintSize squareSize, int quantity) {
      return panel.validateOrder(group, rectSize, squareSize, quantity);
   }

   static void placeOrdersFor(BatchOrderPanel panel, ImageGroup group, com.torberel.utils.PrintSize rectSize, com.torberel.utils.PrintSize squareSize, int quantity) {
      panel.placeOrders(group, rectSize, squareSize, quantity);
   }

   static ImageMain getMainFrame(BatchOrderPanel panel) {
      return panel.mainFrame;
   }

   static JDialog getDialog(BatchOrderPanel panel) {
      return panel.dialog;
   }
}
