package com.torberel.client;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 * Handles choosing the square mask (type 3). A custom mask is first made a regular one. After
 * confirmation, any horizontal or vertical orders for the mask are removed.
 */
final class  CropMaskPanel$4 implements ActionListener
{
    final CropMaskPanel panel;

    CropMaskPanel$4(CropMaskPanel panel) {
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
      
      final int f = panel.cropMask.getType();
      // If the mask is already square, only updateControls runs.
      if (f != 3)
        if (panel.session.getCurrentOrder().hasCropSetQuantity(panel.image, panel.cropMask)) {
          // The Thread only serves as a Runnable that runs later on the event dispatch thread, so
          // updateControls below runs before the user answers.
          SwingUtilities.invokeLater(new Thread(new Runnable() {
            final CropMaskPanel$4 listener = CropMaskPanel$4.this;
            private final int kind = f;
            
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

    static CropMaskPanel panelOf(CropMaskPanel$4 listener) {
        return listener.panel;
    }
  }
