package com.torberel.client;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JToggleButton;
import javax.swing.SwingUtilities;

/**
 * The crop mask controls of the editor, as the listeners SquareMaskListener, VerticalMaskListener
 * and HorizontalMaskListener (square, vertical and horizontal mask) use them. The mask, image,
 * display and order panels are the editor's; session is the project whose current order holds the
 * prints of the mask. Nothing in the program builds this panel: the Edit/Order tab is
 * ImageEditPanel, which has the same controls.
 */
public class CropMaskPanel extends ImageEditPanel {

  protected ImageProject session = null;

  public CropMaskPanel(ImageMain mainWindow) {
    super(mainWindow);
  }

  public void setImageGroup(ImageProject group) {
    session = group;
    super.setImageGroup(group);
  }

  /**
   * A custom crop mask (parent id 2) becomes a regular one only if the user agrees.
   */
  static boolean confirmCustomCropRemoval(CropMaskPanel panel) {
    String[] options = {"Cancel", "Continue"};
    String msg = "<html>This is a custom Crop Mask. Changing its type will make it a regular" +
        " Crop Mask.<p>Do you wish to continue?</p></html>";
    return JOptionPane.showOptionDialog(ImageMain.instance, msg, "Change Custom Crop Mask?",
        JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE, null, options, options[1]) == 1;
  }

  static JList getCropSetList(CropMaskPanel panel) {
    return panel.cropSetList;
  }

  static JToggleButton getSquareMaskOption(CropMaskPanel panel) {
    return panel.squareCropButton;
  }

  static JToggleButton getVerticalMaskOption(CropMaskPanel panel) {
    return panel.verticalCropButton;
  }

  static JToggleButton getHorizontalMaskOption(CropMaskPanel panel) {
    return panel.horizontalCropButton;
  }

  static void setActiveMaskOption(CropMaskPanel panel, JToggleButton option) {
    panel.currentCropButton = option;
    option.setSelected(true);
  }

  /**
   * Puts the option buttons back in step with the mask's type.
   */
  public void updateTypeSelection() {
    updateCropTypeButtons();
  }

  /**
   * Rebuilds the crop set list and selects the entry at index.
   */
  public void refreshCropSets(int index) {
    populateCropSetList(index);
  }

  public void updateOrderSummary() {
    getQtyPanel().refresh();
  }

  public void updateControls() {
    updateSizeButtons();
  }

  /**
   * Handles choosing the square mask (type 3). A custom mask is first made a regular one. After
   * confirmation, any horizontal or vertical orders for the mask are removed.
   */
  static final class SquareMaskListener implements ActionListener
  {
    final CropMaskPanel panel;

    SquareMaskListener(CropMaskPanel panel) {
        this.panel = panel;
    }

    @Override
	public void actionPerformed(ActionEvent e)
    {
    	// Change a custom crop mask to a standard one if user changes type
      if (panel.cropMask.getParentId() == 2) {	// make sure custom crops can be removed
    	  if (!CropMaskPanel.confirmCustomCropRemoval(panel)) {
    		  panel.updateTypeSelection();
              return;
    	  } else {	  // Approved - Change the custom crop mask to a regular one
    		  panel.cropMask = new com.torberel.utils.CropSet(panel.cropMask.getCropRect(), panel.cropMask.getType(), 1, panel.cropMask.getOrderNumber());
    		  panel.image.addCropSetNow(panel.cropMask);
    		  panel.refreshCropSets(CropMaskPanel.getCropSetList(panel).getModel().getSize());
    	  }
      }
      
      CropMaskPanel.setActiveMaskOption(panel, CropMaskPanel.getSquareMaskOption(panel));
      
      final int oldType = panel.cropMask.getType();
      // If the mask is already square, only updateControls runs.
      if (oldType != 3)
        if (panel.session.getCurrentOrder().hasCropSetQuantity(panel.image, panel.cropMask)) {
          // The Thread only serves as a Runnable that runs later on the event dispatch thread, so
          // updateControls below runs before the user answers.
          SwingUtilities.invokeLater(new Thread(new Runnable() {
            final SquareMaskListener listener = SquareMaskListener.this;
            private final int kind = oldType;
            
            public void run() {
            { String kind_s = null;
              switch(kind) { case 1: {
              kind_s = "horizontal"; } break;
            case 2: { kind_s = "vertical"; } break; }
              String[] options = { "Cancel", "Continue" };
              String msg = "<html>There are " + kind_s + " prints ordered for this Crop Mask." +
                      " <p>Switching to a square Crop Mask will remove these orders!</p>" +
                      "<p>Do you wish to continue?</p></html>";
              int rtn;
              rtn = JOptionPane.showOptionDialog(ImageMain.instance, msg, 
                  "Remove Orders?", JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE, null, options, options[1]);
              // Cancel is options[0]. A return of 0, or closing the dialog, leaves the mask and its
              // orders unchanged and restores the type selector.
              if (rtn == 0 || rtn == JOptionPane.CLOSED_OPTION)
              {
              	panelOf(listener).updateTypeSelection();
                return;
              }
              // The orders are removed while the mask still has its old type, and setType(3)
              // follows.
              panelOf(listener).session.getCurrentOrder().removeCropSet(panelOf(listener).image, panelOf(listener).cropMask);
              CropMaskPanel.ImageDisplayPane.setCropRotationOf(panelOf(listener).displayPane, 3);
              panelOf(listener).cropMask.setType(3);
              panelOf(listener).orderPanel.updateFields();
              panelOf(listener).toggleCropAspect(false);
              panelOf(listener).displayPane.repaint();
              panelOf(listener).orderPanel.updateFields();
              panelOf(listener).updateOrderSummary();
            }
            }
          }));
        } else {
          // There are no orders in this branch, so the display is switched and the order panel
          // reloaded directly.
          CropMaskPanel.ImageDisplayPane.setCropRotationOf(panel.displayPane, 3);
          panel.toggleCropAspect(false);
          panel.updateTypeSelection();
          panel.displayPane.repaint();
          panel.orderPanel.updateFields();
        } 
      panel.updateControls();
    }

    static CropMaskPanel panelOf(SquareMaskListener listener) {
        return listener.panel;
    }
  }

  /**
   * Handles choosing the vertical mask (type 2). A custom mask is first made a regular one. After
   * confirmation, horizontal orders are converted to vertical and square orders are removed.
   */
  static final class VerticalMaskListener implements ActionListener
  {
    final CropMaskPanel panel;

    VerticalMaskListener(CropMaskPanel panel) {
        this.panel = panel;
    }

    @Override
	public void actionPerformed(ActionEvent e)
    {
    	// Change a custom crop mask to a standard one if user changes type
      if (panel.cropMask.getParentId() == 2) {	// make sure custom crops can be removed
    	  // Declining keeps the custom mask and resets the type selector.
    	  if (!CropMaskPanel.confirmCustomCropRemoval(panel)) {
    		  panel.updateTypeSelection();
              return;
    	  } else {	  // Approved - Change the custom crop mask to a regular one
    		  // The new mask keeps the rectangle, type and order number, and the image and crop
    		  // set list must be updated to this new object.
    		  panel.cropMask = new com.torberel.utils.CropSet(panel.cropMask.getCropRect(), panel.cropMask.getType(), 1, panel.cropMask.getOrderNumber());
    		  panel.image.addCropSetNow(panel.cropMask);
    		  panel.refreshCropSets(CropMaskPanel.getCropSetList(panel).getModel().getSize());
    	  }
      }
      
      CropMaskPanel.setActiveMaskOption(panel, CropMaskPanel.getVerticalMaskOption(panel));
      
      final int oldType = panel.cropMask.getType();
      // If the mask is already vertical, only updateControls runs.
      if (oldType != 2)
        if (panel.session.getCurrentOrder().hasCropSetQuantity(panel.image, panel.cropMask)) {
          // invokeLater shows the dialog on the event dispatch thread after this handler returns,
          // and the Thread is never started. updateControls below therefore runs first.
          SwingUtilities.invokeLater(new Thread(new Runnable() {
            final VerticalMaskListener listener = VerticalMaskListener.this;
            private final int kind = oldType;
            
            public void run() {
            { String kind_s = null;
              int rtn = -1;
              switch(kind) { case 1: {
              kind_s = "horizontal"; } break;
            case 3: { kind_s = "square"; } break; }
              String[] options = { "Cancel", "Continue" };
              String msg = "<html>There are " + kind_s + " prints ordered for this Crop Mask." +
              		" Switching to <p>a vertical Crop Mask will change these to vertical print orders!</p>" +
              		"<p>Do you wish to continue?</p></html>";
              // Square orders are removed rather than converted, so the square case replaces the
              // message with the removal wording.
              switch(kind) { case 3: {
              msg = "<html>There are " + kind_s + " prints ordered for this Crop Mask." +
              		" <p>Switching to a vertical Crop Mask will remove these orders!</p>" +
              		"<p>Do you wish to continue?</p></html>";
            } break; }
              if (kind == 1) {
                rtn = JOptionPane.showOptionDialog(ImageMain.instance, msg, 
                    "Replace Orders?", JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE, null, options, options[1]);
                } else if (kind == 3) {
                  rtn = JOptionPane.showOptionDialog(ImageMain.instance, msg, 
                  "Remove Orders?", JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE, null, options, options[1]);
              }
              // Only Continue (options[1]) proceeds; Cancel or closing the dialog aborts the switch
              // and resyncs the type selector.
              if (rtn != 1) {
              	panelOf(listener).updateTypeSelection();
                return;
              }
              CropMaskPanel.ImageDisplayPane.setCropRotationOf(panelOf(listener).displayPane, 2);
              panelOf(listener).toggleCropAspect(false);
              panelOf(listener).displayPane.repaint();
              switch(kind) {
                  case 3:    //clean orders by size of square orders
                      panelOf(listener).session.getCurrentOrder().removeCropSet(panelOf(listener).image, panelOf(listener).cropMask);
                      panelOf(listener).orderPanel.updateFields();
                      break;
                  default:    //change the horizontal orders to vertical ones
                      // applyOrientation receives the previous type held in kind.
                      panelOf(listener).orderPanel.applyOrientation(panelOf(listener).cropMask, kind);
                      panelOf(listener).updateOrderSummary();
              }
              panelOf(listener).displayPane.repaint();
            } }
          }));
        } else {
          panel.cropMask.getRotation();
          CropMaskPanel.ImageDisplayPane.setCropRotationOf(panel.displayPane, 2);
          panel.toggleCropAspect(false);
          panel.updateTypeSelection();
          panel.displayPane.repaint();
          
          // With no orders to convert, the horizontal case only refreshes sizes and the square
          // case reloads the order panel.
          switch(oldType) {
          default:    //clean orders by size of horizontal orders
        	  panel.orderPanel.updateColumns();
        	  break;
           case 3:    //clean orders by size of square orders
              panel.orderPanel.updateFields();
         }
        } 
      panel.updateControls();
    }

    static CropMaskPanel panelOf(VerticalMaskListener listener) {
        return listener.panel;
    }
  }

  /**
   * Handles choosing the horizontal mask (type 1). A custom mask is first made a regular one. After
   * confirmation, vertical orders are converted and square orders are removed.
   */
  static final class HorizontalMaskListener implements ActionListener
  {
    final CropMaskPanel panel;

    HorizontalMaskListener(CropMaskPanel panel) {
        this.panel = panel;
    }

    @Override
	public void actionPerformed(ActionEvent e)
    {
    	// Change a custom crop mask to a standard one if user changes type
      if (panel.cropMask.getParentId() == 2) {	// make sure custom crops can be removed
    	  // Declining keeps the custom mask and resets the type selector to the mask's current
    	  // type.
    	  if (!CropMaskPanel.confirmCustomCropRemoval(panel)) {
    		  panel.updateTypeSelection();
              return;
    	  } else {	  // Approved - Change the custom crop mask to a regular one
    		  // The new mask keeps the crop rectangle, type and order number. The image and crop
    		  // set list are then given this new object, because panel.cropMask no longer refers
    		  // to the old one.
    		  panel.cropMask = new com.torberel.utils.CropSet(panel.cropMask.getCropRect(), panel.cropMask.getType(), 1, panel.cropMask.getOrderNumber());
    		  panel.image.addCropSetNow(panel.cropMask);
    		  panel.refreshCropSets(CropMaskPanel.getCropSetList(panel).getModel().getSize());
    	  }
      }
      
      CropMaskPanel.setActiveMaskOption(panel, CropMaskPanel.getHorizontalMaskOption(panel));
      
      final int oldType = panel.cropMask.getType();
      // If the mask is already horizontal, only updateControls runs.
      if (oldType != 1)
        if (panel.session.getCurrentOrder().hasCropSetQuantity(panel.image, panel.cropMask)) {
          // The Thread is never started. invokeLater calls its run() on the event dispatch thread
          // after this handler returns, so updateControls below runs before the user answers.
          SwingUtilities.invokeLater(new Thread(new Runnable() {
            final HorizontalMaskListener listener = HorizontalMaskListener.this;
            private final int kind = oldType;
            
            public void run() {
            { String kind_s = null;
              switch(kind) { case 2: {
              kind_s = "vertical"; } break;
            case 3: { kind_s = "square"; } break; }
              String[] options = { "Cancel", "Continue" };
              int rtn = -1;
              String msg = "<html>There are " + kind_s + " prints ordered for this Crop Mask." +
              		" Switching to <p>a horizontal Crop Mask will change these to horizontal print orders!</p>" +
              		"<p>Do you wish to continue?</p></html>";
              // Square orders are removed rather than converted, so the square case replaces the
              // message with the removal wording.
              switch(kind) { case 3: {
              msg = "<html>There are " + kind_s + " prints ordered for this Crop Mask." +
              		" <p>Switching to a horizontal Crop Mask will remove these orders!</p>" +
              		"<p>Do you wish to continue?</p></html>";
            } break; }
              if (kind == 2) {
              	rtn = JOptionPane.showOptionDialog(ImageMain.instance, msg, 
                  "Replace Orders?", JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE, null, options, options[1]);
              } else if (kind == 3) {
                rtn = JOptionPane.showOptionDialog(ImageMain.instance, msg, 
                "Remove Orders?", JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE, null, options, options[1]);
              }
              // Cancel is options[0], so 0 or closing the dialog aborts the switch and resyncs the
              // type selector.
              if (rtn == 0 || rtn == JOptionPane.CLOSED_OPTION) {	// Cancel
              	panelOf(listener).updateTypeSelection();
                return;
              }
              CropMaskPanel.ImageDisplayPane.setCropRotationOf(panelOf(listener).displayPane, 1);
              // The type is set to horizontal before applyOrientation runs, and applyOrientation is
              // given the previous type in kind.
              panelOf(listener).cropMask.setType(1);
              panelOf(listener).toggleCropAspect(false);
              panelOf(listener).displayPane.repaint();
              switch(kind) {
              
              default:    //change the vertical orders to horizontal ones
            	  panelOf(listener).orderPanel.applyOrientation(panelOf(listener).cropMask, kind);
            	  panelOf(listener).updateOrderSummary();
            	  break;
               case 3:    //clean orders by size of square orders
                  panelOf(listener).session.getCurrentOrder().removeCropSet(panelOf(listener).image, panelOf(listener).cropMask);
                  panelOf(listener).orderPanel.updateFields();
             } 
              
              panelOf(listener).displayPane.repaint();

            } }
          }));
        } else {
          panel.cropMask.getRotation();
          CropMaskPanel.ImageDisplayPane.setCropRotationOf(panel.displayPane, 1);
          panel.cropMask.setType(1);
          panel.toggleCropAspect(false);
          panel.updateTypeSelection();
          panel.displayPane.repaint();
          
          // With no orders to convert, the vertical case only refreshes sizes and the square case
          // reloads the order panel.
          switch(oldType) {
          default:    //clean orders by size of vertical orders
        	  panel.orderPanel.updateColumns();
        	  break;      	  
           case 3:    //clean orders by size of square orders
              panel.orderPanel.updateFields();
         }
        } 
      panel.updateControls();
    }

    /**
     * Gives the deferred Runnable access to the panel through the listener.
     */
    static CropMaskPanel panelOf(HorizontalMaskListener listener) {
        return listener.panel;
    }
  }
}
