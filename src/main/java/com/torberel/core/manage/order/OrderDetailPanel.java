/*
 * Builds a confirm dialog that shows one MarketOrder: a "Product Details" tab listing its prints,
 * a "Billing & Shipping" tab with both addresses, and a totals strip below the tabs. The
 * constructor only stores the order. populateContent then creates and activates each form, and the
 * forms' prepare methods read the stored order, so it must be set before then. The inner forms use
 * the outer dialog's background colour and fonts. The dispose, action, change and confirm handlers
 * are empty, so the dialog only displays data.
 */
package com.torberel.core.manage.order;

import com.torberel.core.ui.ConfirmDialog;
import com.torberel.core.ui.FormPanel;
import com.torberel.core.ui.HelpFrame;
import com.torberel.core.ui.TabbedFormPanel;
import com.torberel.core.ui.UiListener;
import com.torberel.studio.system.OrderImageFiles;
import com.torberel.utils.ImageUtils;
import com.torberel.utils.ResourceLoader;

import info.clearthought.layout.TableLayout;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.swing.BorderFactory;
import javax.swing.DefaultListModel;
import javax.swing.ImageIcon;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JTextArea;
import javax.swing.ListCellRenderer;
import javax.swing.event.ChangeEvent;

class OrderDetailPanel extends ConfirmDialog {
   private static final long serialVersionUID = 0L;

   // Current Photo Session and Print Order
   OrderImageFiles session;
   /**
    * Set once by the constructor and read by every inner form's prepare.
    */
   MarketOrder order;

   // Technical Colors
   Color backgroundColor = new Color(232, 232, 232);
   Color accentColor;

   // Technical Fonts
   Font smallFont = new Font("sans serif", Font.PLAIN, 10);
   Font titleFont = new Font("sans serif", Font.BOLD, 12);

   // Main order details panel
   TabbedFormPanel detailsPanel;
   /**
    * productDetails and billingPanel are the named tab pages; products and billTo are the forms
    * placed inside them.
    */
   FormPanel productDetails;
   FormPanel billingPanel;
   TotalsForm totals;
   PrintsForm products;
   BillToForm billTo;

   // Display's details of the print order
   class TotalsForm extends FormPanel {
      private static final long serialVersionUID = 0L;

      // Panel Captions
      private static final String subtotalLabel = "Subtotal";
      private static final String shippingLabel = "Shipping";
      private static final String salesTaxLabel = "Sales Tax";
      private static final String totalDueLabel = "Total Due:";

      // Constructor
      public TotalsForm(UiListener eventHandler) {
         // Shows subtotal, shipping, sales tax and total due, each read from the outer dialog's
         // order.
         super(eventHandler);
      } // TotalsForm

      // Prepare order total's interface
      public boolean prepare() {
         // Prepare layout table
         setColumnSize(0, FormPanel.gradient);
         // Columns 1, 3 and 5 hold the three amounts, separated by a line-height gap and a
         // gradient spacer. Rows 1, 3 and 5 are 100 pixels, and rows 2 and 4 take half each of the
         // height left over, because TableLayout treats values below 1 as fractions.
         setColumnSize(1, TableLayout.PREFERRED);
         setColumnSize(2, FormPanel.lineHeight);
         setColumnSize(3, TableLayout.PREFERRED);
         setColumnSize(4, FormPanel.gradient);
         setColumnSize(5, TableLayout.PREFERRED);
         setColumnSize(6, FormPanel.gradient);

         setRowSize(0, FormPanel.gradient);
         setRowSize(1, 100.0);
         setRowSize(2, 0.5);
         setRowSize(3, 100.0);
         setRowSize(4, 0.5);
         setRowSize(5, 100.0);
         setRowSize(6, FormPanel.gradient);

         // Add subtotal entry
         JFormattedTextField subintVal = addFormattedField(subtotalLabel, (String) null, "1,3,f,c", "1,1,c,c", 8209);
         subintVal.setValue(order.getSubtotal());
         subintVal.setBackground(backgroundColor);

         // Add shipping entry
         JFormattedTextField shippingVal = addFormattedField(shippingLabel, (String) null, "3,3,f,c", "3,1,c,c", 8209);
         shippingVal.setValue(order.getShipping());
         shippingVal.setBackground(backgroundColor);

         // Add sales tax entry
         JFormattedTextField salesTaxVal = addFormattedField(salesTaxLabel, (String) null, "5,3,f,c", "5,1,c,c", 8209);
         salesTaxVal.setValue(order.getSalesTax());
         salesTaxVal.setBackground(backgroundColor);
         // Add total due entry
         JFormattedTextField total = addFormattedField(totalDueLabel, (String) null, "5,5,f,c", "3,5,4,5,r,c", 8209);
         // Values go in through setValue, so the field's formatter controls how each amount is
         // displayed.
         total.setValue(order.getTotal());
         total.setBackground(backgroundColor);

         return true;
      } // prepare

   } // TotalsForm

   // Display's print information for the print order
   class PrintsForm extends FormPanel {
      private static final long serialVersionUID = 0L;

      // List view
      JList list;
      /**
       * Filled once in prepare; the list does not change afterwards.
       */
      DefaultListModel listModel;

      // Rendering objects
      ImageIcon placeholderIcon;

      public PrintsForm(UiListener eventHandler) {
         super(eventHandler);

      } // PrintsForm

      // Prepare order interface
      public boolean prepare() {
         int ii;
         Map.Entry<String, Set<MarketOrder.OrderPrint>> groupEntry;

         // Prepare layout table
         setColumnSize(0, TableLayout.PREFERRED);
         setRowSize(0, TableLayout.FILL);

         // Add print list
         list = addList(null, null, "0,0", 0);
         list.setBackground(backgroundColor);
         // About three prints are visible at once; more are reached by scrolling.
         list.setVisibleRowCount(3);

         // Create models
         listModel = new DefaultListModel();
         list.setModel(listModel);

         // Set cell renderer
         list.setCellRenderer(new PrintsCell());

         // Add printing information
         Iterator iterator = order.getPrintGroups().entrySet().iterator();
         for (; iterator.hasNext();) {
            groupEntry = (Map.Entry) iterator.next();
            for (Iterator<MarketOrder.OrderPrint> iterator2 = groupEntry.getValue().iterator(); iterator2.hasNext();) {
               listModel.addElement(iterator2.next());

            } // for iterator
         } // for iterator 

         // Finish up
         for (ii = 0; ii < order.getPrintGroups().size(); ii++) {

         } // for

         return true;
      } // prepare

      class PrintsCell implements ListCellRenderer {
         private static final long serialVersionUID = 0L;

         /**
          * setOpaque here resolves to the enclosing PrintsForm, since PrintsCell itself is not a
          * component. The placeholder is loaded and scaled once per renderer, with the same 100.0
          * argument used for real thumbnails.
          */
         public PrintsCell() {
            setOpaque(true);
            placeholderIcon = new ImageIcon(scaleImage(ImageUtils.toBufferedImage(
                  ResourceLoader.loadImageIcon("NoPreviewAvailable.gif").getImage()), 100.0));
         } // PrintsCell

         /**
          * Builds new panels on every call: a centred thumbnail panel nested inside a print
          * information panel, which is the component returned for the row.
          */
         @SuppressWarnings("nls")
         public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
            // Extract print instruction
            MarketOrder.OrderPrint orderPrint = (MarketOrder.OrderPrint) value;

            // Create image thumbnail panel
            FormPanel thumbPanel = createChild();
            thumbPanel.setColumnSize(0, FormPanel.gradient);
            thumbPanel.setColumnSize(1, TableLayout.FILL);
            thumbPanel.setColumnSize(2, FormPanel.gradient);
            thumbPanel.setRowSize(0, FormPanel.gradient);
            thumbPanel.setRowSize(1, TableLayout.FILL);
            thumbPanel.setRowSize(2, FormPanel.gradient);

            // Prints with no image show the shared placeholder; any other print has its image
            // scaled again each time its row is drawn.
            if (orderPrint.image == null) {
               thumbPanel.addIconLabel(placeholderIcon, null, "1,1", 0);
            } else {
               thumbPanel.addIconLabel(new ImageIcon(scaleImage(orderPrint.image, 100.0)), null, "1,1", 0);
            } // if 
            thumbPanel.setBackground(backgroundColor);

            // Create print information panel
            FormPanel printInfo = createChild();
            printInfo.setColumnSize(0, FormPanel.gradient);
            printInfo.setColumnSize(1, TableLayout.FILL);
            printInfo.setColumnSize(2, FormPanel.gradient);
            printInfo.setRowSize(0, FormPanel.gradient);
            printInfo.setRowSize(1, TableLayout.FILL);
            printInfo.setRowSize(2, FormPanel.lineHeight);
            printInfo.setRowSize(3, TableLayout.PREFERRED);
            printInfo.setRowSize(4, FormPanel.gradient);
            printInfo.setBackground(backgroundColor);
            // A 2-pixel dark line at the top separates each print from the one above it.
            printInfo.setBorder(BorderFactory.createMatteBorder(2, 0, 0, 0, Color.darkGray));

            // Add panel
            printInfo.add(thumbPanel, "1,1");

            // Add print details
            JTextArea infoArea = printInfo.addTextArea((String) null, (String) null, "3,1", 0);
            infoArea.setBackground(backgroundColor);
            infoArea.setFont(smallFont);
            // Custom-size prints label their size as "Product Type", other prints as "Product
            // Size". Otherwise both branches write the same lines, with services appended one
            // after another when present.
            if (orderPrint.isCustomSize()) {
               infoArea.append("Image Name:\t");
               infoArea.append(orderPrint.name);
               infoArea.append("\n");
               infoArea.append("Product Type:\t");
               infoArea.append(orderPrint.size);
               infoArea.append("\n");
               infoArea.append("Quantity:\t");
               infoArea.append(String.valueOf(orderPrint.quantity));
               infoArea.append("\n");
               infoArea.append("Price:\t");
               infoArea.append(String.valueOf(orderPrint.cost));
               infoArea.append("\n");
               if (orderPrint.hasServices()) {
                  infoArea.append("Services:\t");
                  for (Iterator<String> iterator = orderPrint.services.iterator(); iterator.hasNext();) {
                     infoArea.append(iterator.next());
                  } // for iterator
                  infoArea.append("\n");
               } // if
            } else {
               infoArea.append("Image Name:\t");
               infoArea.append(orderPrint.name);
               infoArea.append("\n");
               infoArea.append("Product Size:\t");
               infoArea.append(orderPrint.size);
               infoArea.append("\n");
               infoArea.append("Quantity:\t");
               infoArea.append(String.valueOf(orderPrint.quantity));
               infoArea.append("\n");
               infoArea.append("Price:\t");
               infoArea.append(String.valueOf(orderPrint.cost));
               infoArea.append("\n");
               if (orderPrint.hasServices()) {
                  infoArea.append(" Services:\t");
                  for (Iterator<String> iterator = orderPrint.services.iterator(); iterator.hasNext();) {
                     infoArea.append(iterator.next());
                  } // for iterator
                  infoArea.append("\n");
               } // if
            } // if            

            // Finish up
            return printInfo;
         } // getListCellRendererComponent

      } // PrintsCell

   } // PrintsForm

   // Display's billing & shipping details
   class BillToForm extends FormPanel {
      private static final long serialVersionUID = 0L;

      public BillToForm(UiListener eventHandler) {
         // Shows billing and shipping addresses side by side, taken from the outer dialog's order.
         super(eventHandler);

      } // BillToForm

      // Prepare billing interface
      public boolean prepare() {
         // Prepare order reference
         MarketOrder.BillToInfo billingInfo = order.getBillTo();
         MarketOrder.ShipToInfo shipInfo = order.getShipTo();

         // Prepare layout table
         setColumnSize(0, FormPanel.gradient);
         // Content columns 1 and 3 are split by a line-height gap. Headers sit in row 1 and
         // address text in row 3, each row taking 40% of the height left after the margins, with
         // 20% between them.
         setColumnSize(1, TableLayout.PREFERRED);
         setColumnSize(2, FormPanel.lineHeight);
         setColumnSize(3, TableLayout.FILL);
         setColumnSize(4, FormPanel.gradient);
         setRowSize(0, FormPanel.gradient);
         setRowSize(1, 0.4);
         setRowSize(2, 0.2);
         setRowSize(3, 0.4);
         setRowSize(4, FormPanel.gradient);

         // Add billing information section
         JLabel infoLabel = addFlaggedLabel("Billing Information", "1,1,c,c", 0);
         infoLabel.setFont(titleFont);

         // Add billing information details
         JTextArea billingArea = addTextArea((String) null, (String) null, "1,3,c,f", 0);
         billingArea.setBackground(backgroundColor);
         billingArea.setFont(smallFont);
         // Each line is built in its own StringBuffer and appended to the area with a trailing
         // newline; the name line joins first and last names with a space.
         billingArea.append(new StringBuffer().append(billingInfo.firstName).append(" ").append(billingInfo.lastName).append("\n")
               .toString());
         billingArea.append(new StringBuffer().append(billingInfo.address).append("\n").toString());
         // The city, state and zip line reads like "Springfield, IL 62701".
         billingArea.append(new StringBuffer().append(billingInfo.city).append(", ").append(billingInfo.state).append(" ")
               .append(billingInfo.zip).append("\n").toString());
         billingArea.append(new StringBuffer().append(billingInfo.country).append("\n").toString());
         billingArea.append(new StringBuffer().append(billingInfo.phone).append("\n").toString());
         billingArea.append(new StringBuffer().append(billingInfo.email).append("\n").toString());

         // Add shipping information section
         infoLabel = addFlaggedLabel("Shipping Information", "3,1,c,c", 0);
         infoLabel.setFont(titleFont);

         // Add shipping information details
         JTextArea shippingArea = addTextArea((String) null, (String) null, "3,3,c,f", 0);
         shippingArea.setBackground(backgroundColor);
         shippingArea.setFont(smallFont);
         // The shipping block mirrors billing but has no email line.
         shippingArea.append(new StringBuffer().append(shipInfo.firstName).append(" ").append(shipInfo.lastName).append("\n")
               .toString());
         shippingArea.append(new StringBuffer().append(shipInfo.address).append("\n").toString());
         shippingArea.append(new StringBuffer().append(shipInfo.city).append(", ").append(shipInfo.state).append(" ")
               .append(shipInfo.zip).append("\n").toString());
         shippingArea.append(new StringBuffer().append(shipInfo.country).append("\n").toString());
         shippingArea.append(new StringBuffer().append(shipInfo.phone).append("\n").toString());

         // Finish up
         return true;
      } // prepare

   } // BillToForm

   // Create order total panel
   private TotalsForm createButtonPanel() {
      // Create panel
      TotalsForm panel = new TotalsForm(listener);

      // Prepare panel
      if (panel != null) {
         // The new form is activated before it is returned, so populateContent can add it straight
         // to the content panel.
         panel.activate();
      } // if

      // Finish up
      return panel;
   } // createButtonPanel

   // Create content panel
   private BillToForm createContentPanel() {
      // Create panel
      BillToForm panel = new BillToForm(listener);

      // Prepare panel
      if (panel != null) {
         // populateContent stores this separate billing form in billTo. That replaces the
         // reference to the form inside the Billing & Shipping tab, which stays on display.
         panel.activate();
      } // 

      // Finish up
      return panel;
   } // createContentPanel

   // Create print order panel
   private FormPanel createProductDetails() {
      // The tab page holds a PrintsForm that fills it; if activating the form returns false, the
      // page is returned empty.
      FormPanel panel = createNamedPanel("Product Details");

      // Create print order panel
      if (panel != null) {
         // Create new print order panel
         products = new PrintsForm(listener);

         // Prepare new print panel
         if (products != null && products.activate()) {
            // Add print panel to container
            panel.setColumnSize(0, TableLayout.FILL);
            panel.setRowSize(0, TableLayout.FILL);
            panel.add(products, "0,0");
         } // if
      } // if

      // Finish up
      return panel;
   } // createProductDetails

   // Create billing and shipping information panel
   private FormPanel createBillingShipping() {
      // Same pattern as the product tab, but with a BillToForm, whose reference is kept in billTo.
      FormPanel panel = createNamedPanel("Billing & Shipping");

      // Save reference
      if (panel != null) {
         // Create new billing panel
         billTo = new BillToForm(listener);

         // Prepare new billing panel
         if (billTo != null && billTo.activate()) {
            // Add billing panel to container
            panel.setColumnSize(0, TableLayout.FILL);
            panel.setRowSize(0, TableLayout.FILL);
            panel.add(billTo, "0,0");
         } // if
      } // if

      // Finish up
      return panel;
   } // createBillingShipping

   // Create print details panel
   private TabbedFormPanel createDetailsPanel() {
      // The pages are built only when the tabbed panel activates. Product details are added first,
      // so they form the first tab; if either page is null, neither is added and no tabs are
      // shown.
      TabbedFormPanel panel = new TabbedFormPanel(listener);
      if (panel != null && panel.activate()) {
         // Create product order panel
         productDetails = createProductDetails();

         // Create billing panel
         billingPanel = createBillingShipping();

         // Check panels
         if (productDetails != null && billingPanel != null) {
            // Add product panel as a tab page
            panel.addPage(productDetails);

            // Add billing panel as tab page
            panel.addPage(billingPanel);

            // Show tabs
            panel.showTabs();
         } // if
      } // if

      // Finish up
      return panel;
   } // createDetailsPanel

   // Constructor
   public OrderDetailPanel(HelpFrame containerFrame, MarketOrder order) {
      // The order's title becomes the dialog title, so the order must exist before the superclass
      // constructor runs.
      super(containerFrame.handler, containerFrame, order.getTitle(), 1);

      // Set reference
      setOrder(order);
   } // OrderDetailPanel

   // Set order reference
   private final void setOrder(MarketOrder order) {
      // Set reference
      this.order = order;
   } // setOrder

   // Populate order details content
   protected void populateContent(FormPanel contentPanel) {
      // Call order matters for billTo: createDetailsPanel sets it to the tab's billing form, and
      // createContentPanel then replaces it.
      totals = createButtonPanel();
      detailsPanel = createDetailsPanel();
      billTo = createContentPanel();

      // Prepare dialog contents
      if (detailsPanel != null) {
         // Uses the inherited contentPanel field rather than the parameter. The tabs fill column 1
         // row 1, and the totals sit below them at column 1 row 2, inside the bottom gradient
         // margin.
         this.contentPanel.setBackground(backgroundColor);
         this.contentPanel.setColumnSize(0, FormPanel.gradient);
         this.contentPanel.setColumnSize(1, TableLayout.FILL);
         this.contentPanel.setColumnSize(2, TableLayout.PREFERRED);
         this.contentPanel.setColumnSize(3, FormPanel.gradient);
         this.contentPanel.setRowSize(0, FormPanel.gradient);
         this.contentPanel.setRowSize(1, TableLayout.FILL);
         this.contentPanel.setRowSize(2, FormPanel.gradient);
         this.contentPanel.add(detailsPanel, "1,1");
         this.contentPanel.add(totals, "1,2");
      } // if

   } // populateContent

   // Dispose handler
   protected void onDispose() {

   } // onDispose

   // Action handler
   protected void handleAction(ActionEvent event) {

   } // handleAction

   // Change handler
   protected void handleChange(ChangeEvent event) {

   } // handleChange

   // Confirm handler
   protected void onConfirm() {

   } // onConfirm

} // OrderDetailPanel
