package com.torberel.client;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 * Handles choosing the vertical mask (type 2). A custom mask is first made a regular one. After
 * confirmation, horizontal orders are converted to vertical and square orders are removed.
 */
final class  CropMaskPanel$8 implements ActionListener
{
    final CropMaskPanel panel;

    CropMaskPanel$8(CropMaskPanel panel) {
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
      
      final int f = panel.cropMask.getType();
      // If the mask is already vertical, only updateControls runs.
      if (f != 2)
        if (panel.session.getCurrentOrder().hasCropSetQuantity(panel.image, panel.cropMask)) {
          // invokeLater shows the dialog on the event dispatch thread after this handler returns,
          // and the Thread is never started. updateControls below therefore runs first.
          SwingUtilities.invokeLater(new Thread(new Runnable() {
            final CropMaskPanel$8 listener = CropMaskPanel$8.this;
            private final int kind = f;
            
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
                      // convertOrders receives the previous type held in kind.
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
          switch(f) {
          default:    //clean orders by size of horizontal orders
        	  panel.orderPanel.updateColumns();
        	  break;
           case 3:    //clean orders by size of square orders
              panel.orderPanel.updateFields();
         }
        } 
      panel.updateControls();
    }

    static CropMaskPanel panelOf(CropMaskPanel$8 listener) {
        return listener.panel;
    }
  }
