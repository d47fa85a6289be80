/*
 * Shows the order list supplied by the mark controller as a tree with a hidden root, and draws
 * every node through one routine so the renderer and the editor look the same. prepare must run
 * first: it loads the icons and builds the tree, and reloadOrders and componentResized both depend
 * on that tree. The tree is editable, so clicking an order node runs the editor, which records the
 * node as selectedOrder. The checkbox and info button in that row fire action commands that
 * onAction routes to the mark controller or the view controller, using the recorded order.
 * Resizing updates viewWidth so that rows drawn later take the new width.
 */
package com.torberel.core.manage.order;

import com.torberel.core.ui.FormPanel;
import com.torberel.core.ui.UiListener;
import com.torberel.utils.ResourceLoader;

import info.clearthought.layout.TableLayout;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ComponentEvent;

import javax.swing.AbstractCellEditor;
import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JTree;
import javax.swing.plaf.basic.BasicTreeUI;
import javax.swing.tree.TreeCellEditor;
import javax.swing.tree.TreeCellRenderer;
import javax.swing.tree.TreeSelectionModel;

public class MarketOrderPanel extends FormPanel {
   private static final long serialVersionUID = 0L;
   /**
    * Action command fired by each order row's info button; onAction matches it to open the
    * selected order in the view controller.
    */
   private static final String viewCommand = "view-market-order";
   /**
    * Action command shared by each order row's checkbox and status icon; onAction matches it to
    * add the selected order to, or remove it from, the marked set.
    */
   private static final String markCommand = "mark-market-order";
   private static final Color backgroundColor = Color.white;
   private static final Color titleColor = new Color(0, 0, 143);
   private static final Color textColor = new Color(143, 71, 71);
   private static final Color warningColor = new Color(71, 0, 35);

   private static final Font groupTitleFont = new Font("sans serif", Font.ITALIC, 12);
   private static final Font bodyFont = new Font("sans serif", Font.PLAIN, 12);
   private static final Font smallFont = new Font("sans serif", Font.BOLD, 10);

   private static final String catalogTitle = "Catalog Orders";

   /**
    * Used both as the tree's child indents and to narrow rendered rows. viewWidth is the starting
    * row width and is replaced on every resize. rowHeight2 is the starting row height.
    */
   private int indent = 10;
   private int viewWidth = 550;
   private int rowHeight2 = 10;

   // Data Models
   MarketOrderList orderModel;
   /**
    * Set by the cell editor when an order node is edited and cleared when any other node is
    * edited; onAction only acts while it is non-null.
    */
   MarketOrder selectedOrder;

   // Panel and Dialog Controller
   OrderManageTool2 markController;
   /**
    * markController supplies the order list and the marked set; viewController opens an order's
    * details.
    */
   OrderManageTool viewController;

   // Tree component
   private JTree orderTree;

   // Action Button
   JButton actionButton;

   // Header Label
   JLabel headerLabel;

   // Status and info icons
   Icon[] statusIcons;
   /**
    * statusIcons is indexed directly by an order's status, so prepare's five entries cover
    * statuses 0 to 4.
    */
   Icon infoIcon;

   // Cell Renderer for the order tree
   class MarketOrderListCellRenderer implements TreeCellRenderer {
      private static final long serialVersionUID = 0L;

      /**
       * Delegates to renderOrderNode so plain rows match the editor's rows, and passes the focus
       * flag through unchanged.
       */
      public Component getTreeCellRendererComponent(JTree tree, Object value, boolean selected, boolean expanded, boolean leaf,
            int row, boolean hasFocus) {
         return renderOrderNode(tree, value, selected, expanded, leaf, row, hasFocus);
      } // getTreeCellRendererComponent

   } // MarketOrderListCellRenderer

   // Cell Editor for the order tree
   class MarketOrderListCellEditor extends AbstractCellEditor implements TreeCellEditor {
      private static final long serialVersionUID = 1L;
      /**
       * Node last given to the editor, returned by getCellEditorValue as the edited value.
       */
      Object value;

      /**
       * Editing is how a click picks an order. Each call first clears selectedOrder and then sets
       * it only when the node is a MarketOrder, so clicking a store or event node leaves no order
       * selected. The node is drawn with hasFocus forced to true.
       */
      public Component getTreeCellEditorComponent(JTree tree, Object value, boolean selected, boolean expanded, boolean leaf,
            int row) {
         // Clear the current selection
         selectedOrder = null;

         // Save the value
         this.value = value;

         // Try to identify the selected order
         if (this.value instanceof MarketOrder) {
            selectedOrder = (MarketOrder) this.value;
         }

         // Return rendered component
         return renderOrderNode(tree, value, selected, expanded, leaf, row, true);
      } // getTreeCellEditorComponent

      public Object getCellEditorValue() {
         return value;
      } // getCellEditorValue

   } // MarketOrderListCellEditor

   // Render order details as an entry in the order tree
   @SuppressWarnings("nls")
   public Component renderOrderNode(JTree tree, Object value, boolean selected, boolean expanded, boolean leaf, int row,
         boolean hasFocus) {
      // Create basic rendering panel
      FormPanel renderPanel = createChild();
      // Each row starts at viewWidth by rowHeight2 and is narrowed by node type below; with
      // viewWidth 550 and indent 10, an event row becomes 530 wide and an order row 510.
      Dimension renderSize = new Dimension(viewWidth, rowHeight2);
      renderPanel.setColumnSize(0, TableLayout.FILL);
      renderPanel.setBackground(backgroundColor);

      // Render based on the type of node
      if (value instanceof MarketOrderList) {
         MarketOrderList ordList = (MarketOrderList) value;
         renderPanel.setRowSize(0, TableLayout.FILL);
         renderPanel.addPlainLabel(ordList.getStoreName(), "0,0");
      } else if (value instanceof MarketOrderList.MarketEventItem) {
         MarketOrderList.MarketEventItem entry = (MarketOrderList.MarketEventItem) value;
         JLabel valueLabel;
         renderPanel.setRowSize(0, TableLayout.PREFERRED);
         // Falls back to the event home when the event name is empty or only whitespace.
         if (entry.getEventName().trim().length() == 0) {
            valueLabel = renderPanel.addPlainLabel(entry.getEventHome(), "0,0");
         } else {
            valueLabel = renderPanel.addPlainLabel(entry.getEventName(), "0,0");
         }
         valueLabel.setFont(groupTitleFont);
         valueLabel.setForeground(titleColor);
         // Only expanded event groups get a one-pixel underline in the title colour.
         if (expanded) {
            renderPanel.setBorder(BorderFactory.createMatteBorder(0, 0, 1, 0, titleColor));
         }
         renderSize.width -= (indent * 2);
      } else if (value instanceof MarketOrder) {
         MarketOrder orderItem = (MarketOrder) value;

         JLabel valueLabel;
         renderPanel.setRowSize(0, TableLayout.PREFERRED);
         renderPanel.setRowSize(1, FormPanel.lineHeight);
         renderPanel.setRowSize(2, TableLayout.PREFERRED);
         renderPanel.setRowSize(3, FormPanel.lineHeight);
         renderPanel.setRowSize(4, TableLayout.FILL);
         renderPanel.setRowSize(5, FormPanel.lineHeight);
         renderPanel.setRowSize(6, 80.0);
         renderPanel.setRowSize(7, FormPanel.lineHeight);
         renderPanel.setRowSize(8, 80.0);
         renderPanel.setRowSize(9, FormPanel.lineHeight);
         renderPanel.setRowSize(10, TableLayout.PREFERRED);

         // Constraints are TableLayout column,row strings: the controls sit side by side in row 0
         // at columns 0, 2, 4, 6, 8 and 10.
         JCheckBox markCheck = renderPanel.addCheckBox(null, markCommand, "0,0", 0);
         // Orders reporting isValid get a disabled checkbox; for any other order, the box shows
         // whether the mark controller already holds it.
         if (orderItem.isValid()) {
            markCheck.setEnabled(false);
         } else {
            markCheck.setSelected(markController.isMarkedOrder(orderItem));
         }

         // The status value picks the icon directly, so it must lie between 0 and 4.
         renderPanel.addIconLabel(statusIcons[orderItem.getStatus()], markCommand, "2,0", 0);

         valueLabel = renderPanel.addPlainLabel(orderItem.getTitle(), "4,0");
         valueLabel.setFont(bodyFont);
         valueLabel.setForeground(textColor);

         // The date and total fields are given their values after creation and are restyled to
         // match the row: same background, no border, body font.
         JFormattedTextField orderDate = renderPanel.addFormattedField((String) null, (String) null, "6,0", (String) null, 16400);
         orderDate.setValue(orderItem.getOrderDate());
         orderDate.setBackground(backgroundColor);
         orderDate.setBorder(null);
         orderDate.setFont(bodyFont);
         orderDate.setForeground(textColor);

         JFormattedTextField orderTotal = renderPanel.addFormattedField(String.valueOf(orderItem.getTotal()), (String) null, "8,0",
               (String) null, 8256);
         orderTotal.setValue(orderItem.getTotal());
         orderTotal.setBackground(backgroundColor);
         orderTotal.setBorder(null);
         orderTotal.setFont(bodyFont);
         orderTotal.setForeground(textColor);

         JButton viewButton = renderPanel.addIconButton(infoIcon, viewCommand, "10,0", 0);
         // The info button keeps its cell but is visible only for orders reporting a problem.
         viewButton.setVisible(orderItem.hasProblem());

         // Add warning text
         if (orderItem.isUsable()) {
            renderPanel.setColumnSize(1, TableLayout.PREFERRED);
            valueLabel = renderPanel.addPlainLabel(orderItem.getErrorMessage(), "2,1,10,1");
            valueLabel.setFont(smallFont);
            valueLabel.setForeground(warningColor);
         }

         // Finish rendering the order info
         renderSize.width -= (indent * 4);
      }

      // Return rendered panel
      renderPanel.setPreferredSize(renderSize);
      return renderPanel;
   } // renderOrderNode

   // Constructor
   public MarketOrderPanel(OrderManageTool2 markController, OrderManageTool viewController, UiListener eventHandler) {
      super(eventHandler);

      // Set page controllers
      setControllers(markController, viewController);

   } // MarketOrderPanel

   // Set controllers
   private final void setControllers(OrderManageTool2 markController, OrderManageTool viewController) {
      this.markController = markController;
      this.viewController = viewController;
   } // setControllers

   // Reload order list
   @SuppressWarnings("nls")
   public final void reloadOrders() {
      // Needs the tree built by prepare. Row 1 is the second visible row, because the root is
      // hidden.
      orderModel = markController.getOrderList();
      orderTree.setModel(orderModel);
      orderTree.setSelectionRow(1);
   } // reloadOrders

   // Prepare interface
   public boolean prepare() {
      boolean result = false;

      // Indexes 0 and 1 share the stop icon. If a checked icon fails to load, prepare returns
      // false and builds no tree.
      statusIcons = new Icon[5];

      // Load status icons
      statusIcons[0] = ResourceLoader.loadImageIcon("icon-stop.png");
      statusIcons[1] = ResourceLoader.loadImageIcon("icon-stop.png");
      statusIcons[2] = ResourceLoader.loadImageIcon("icon-warn.png");
      statusIcons[3] = ResourceLoader.loadImageIcon("icon-pass.png");
      statusIcons[4] = ResourceLoader.loadImageIcon("icon-sent.png");
      infoIcon = ResourceLoader.loadImageIcon("info-tool.png");

      // Make sure the icons were loaded
      if (statusIcons[0] != null && statusIcons[1] != null && statusIcons[2] != null && statusIcons[3] != null && infoIcon != null) {
         // Setup layout
         setColumnSize(0, FormPanel.gradient);
         // Gradient margins surround one filling centre cell, column 1 row 1, which holds the
         // tree.
         setColumnSize(1, TableLayout.FILL);
         setColumnSize(2, FormPanel.gradient);
         setRowSize(0, FormPanel.gradient);
         setRowSize(1, TableLayout.FILL);
         setRowSize(2, FormPanel.gradient);

         // Create order tree panel
         orderTree = addTree(catalogTitle, null, "1,1", 0);
         // A fixed row height makes every node 40 pixels tall, whatever its preferred size.
         orderTree.setRowHeight(40);
         ((BasicTreeUI) orderTree.getUI()).setLeftChildIndent(indent);
         ((BasicTreeUI) orderTree.getUI()).setRightChildIndent(indent);
         // The tree starts without a model; reloadOrders supplies one.
         orderTree.setModel(null);
         orderTree.setScrollsOnExpand(false);
         orderTree.setShowsRootHandles(false);
         orderTree.getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
         orderTree.setCellRenderer(new MarketOrderListCellRenderer());
         orderTree.setBackground(backgroundColor);
         // Editable so that a click starts the editor, which is how selectedOrder gets set.
         orderTree.setCellEditor(new MarketOrderListCellEditor());
         orderTree.setEditable(true);
         orderTree.setRootVisible(false);
         // This later call wins, so root handles end up shown.
         orderTree.setShowsRootHandles(true);
         // The panel listens for the tree's resizes in componentResized.
         orderTree.addComponentListener(this);

         result = true;
      } // if

      return result;
   } // prepare

   // Release interface
   public boolean release() {
      return true;
   }

   // Reload orders when showing the panel again
   public boolean canGoBack() {
      // Returning to this panel refetches the order list from the mark controller.
      reloadOrders();
      return true;
   } // canGoBack

   // Verify if we can go to the next panel
   public boolean canGoNext() {
      return true;
   } // canGoNext

   // Handle action events
   @Override
   public void onAction(ActionEvent event) {
      // Both branches do nothing without a selected order, so a click acts only after the editor
      // has recorded an order node.
      if (event.getActionCommand().equals(viewCommand)) {
         // Verify if a order is selected
         if (selectedOrder != null)
            viewController.showPanel(selectedOrder);
      } else if (event.getActionCommand().equals(markCommand)) {
         // Check if a order is selected
         if (selectedOrder != null) {
            // The checkbox's new state decides whether the order is added to or removed from the
            // marked set.
            if (((JCheckBox) event.getSource()).isSelected())
               markController.addMarkedOrder(selectedOrder);
            else
               markController.removeMarkedOrder(selectedOrder);
         } // if
      } // if

   } // onAction

   // Handle layout changes
   @Override
   public void componentResized(ComponentEvent event) {
      // Get view width
      viewWidth = orderTree.getParent().getSize().width;
      ((BasicTreeUI) orderTree.getUI()).setRightChildIndent(indent);
   } // componentResized

} // MarketOrderPanel
