package com.torberel.client;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 * Handles choosing the horizontal mask (type 1). A custom mask is first made a regular one. After
 * confirmation, vertical orders are converted and square orders are removed.
 */
final class  CropMaskPanel$10 implements ActionListener
{
    final CropMaskPanel panel;

    CropMaskPanel$10(CropMaskPanel panel) {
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
      
      final int f = panel.cropMask.getType();
      // If the mask is already horizontal, only updateControls runs.
      if (f != 1)
        if (panel.session.getCurrentOrder().hasCropSetQuantity(panel.image, panel.cropMask)) {
          // The Thread is never started. invokeLater calls its run() on the event dispatch thread
          // after this handler returns, so updateControls below runs before the user answers.
          SwingUtilities.invokeLater(new Thread(new Runnable() {
            final CropMaskPanel$10 listener = CropMaskPanel$10.this;
            private final int kind = f;
            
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
              // The type is set to horizontal before convertOrders runs, and convertOrders is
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
          switch(f) {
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
    static CropMaskPanel panelOf(CropMaskPanel$10 listener) {
        return listener.panel;
    }
  }
