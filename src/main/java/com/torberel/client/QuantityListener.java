/*
 * Turns text edits in one quantity field into order changes. Each document event is deferred to
 * the event thread. There the text is parsed, checked against album and resolution rules, and
 * rounded to the size's order multiple. The quantity is then written to the OrderProcessor, and
 * services are updated through OrderPanel.updateOrder. The owner's keepSelection flag stays set
 * from the first event until the deferred work ends, so the listener's own setText calls and any
 * typing in between are ignored.
 */
package com.torberel.client;

import com.torberel.utils.PrintSize;
import com.torberel.utils.SwingUtils;

import java.awt.Color;
import java.awt.Component;
import java.awt.geom.Rectangle2D;

import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

final class QuantityListener implements DocumentListener {
	private final PrintSize item;
	private final JTextField field;
	final OrderPanel owner;
	QuantityListener(OrderPanel op,JTextField field,PrintSize item) {
		this.owner = op;
		this.field = field;
		this.item = item;
	}

	public void insertUpdate(DocumentEvent e) {
		applyEdit(e);
	}

	public void removeUpdate(DocumentEvent e) {
		applyEdit(e);
	}

	public void changedUpdate(DocumentEvent e) {
		applyEdit(e);
	}

	private void applyEdit(final DocumentEvent e) {

	    // updating and settingValue mark text written by the panel itself; keepSelection marks a
	    // deferred edit that is already pending.
	    if (owner.updating || owner.settingValue || owner.keepSelection){
			return ;
		}
		if (owner.order == null)
			return;
		owner.keepSelection = true;
             
			// Swing forbids changing a document from inside its own listener, and this work calls
			// setText, so it runs later on the event thread; the Thread object serves only as the
			// Runnable.
			SwingUtilities.invokeLater(new Thread(new Runnable(){
				public void run(){
					try{

						String val = field.getText();

						if (val == null)
						{
							owner.keepSelection = false;
							return;
						}
						// Clearing the field means 0; the setText here fires events that the
						// keepSelection guard ignores.
						if("".equals(val.trim()))
						{
							val = "0";
							field.setText(val);
						}
						int qty = 0;
						try{
							qty = Integer.parseInt(val);
						}
						catch (Exception exp){
							val= val.trim();
							try{
								qty = Integer.parseInt(val);
							}
							catch (Exception e1){
								System.err.println(  " THERE WAS AN ERROR SETTING THE VAL OF THE EDIT ORDER QTY ---"+ exp);
					    	//popup error
								String msg ="";
								// A digits-only string that still fails to parse must exceed int
								// range, such as "99999999999"; anything else, such as "3a", is
								// not a whole number. In both cases the field falls back to 0.
								if(val.matches("^\\d*$"))
									msg="<html>Cannot create an order that large";
								else
									msg = "<html>Please use whole numbers only!";
								field.setText("0");
								SwingUtils.showMessageLater((Component)field, msg,"Numbers Only", JOptionPane.WARNING_MESSAGE);
								owner.keepSelection = false;
								return;
							}
						}
						// For album crops, setting 0 needs confirmation; declining puts back the
						// text saved when the field gained focus.
						if(owner.cropMask.getParentId() == 2 && qty == 0
								&& JOptionPane.showConfirmDialog(ImageMain.instance,  "<html>Warning: Deleting this order will cause this image not to<br>be ordered for the album it was included in.<br><br>Would you like to continue?", "Deleting Album Image Order", JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE) == JOptionPane.NO_OPTION)
						{
							field.setText(owner.lastText);
							owner.keepSelection = false;
							return;
						}
						// Red text comes from OrderPanel.updateTextColors; this check runs only
						// for a nonzero quantity and when the project asks for resolution checks.
						if((field.getForeground() == Color.red) && (qty != 0) && owner.project.shouldCheckResolution()){
							Rectangle2D rect = owner.cropMask.toPixelRect(owner.picture.getSize());
							int multiplier=1;
							String msg="";
							String printConstraint="";
							String[] options= new String[2];
							String pixelDims="";
							// Mask type 2 pairs the minimum's width-by-height with the crop's
							// height-by-width; other types swap both pairs.
							if(owner.cropMask.getType() == 2){
								printConstraint=new StringBuffer().append(String.valueOf(item.getMinResolution().width)).append("x").append(String.valueOf( item.getMinResolution().height)).toString();
								pixelDims = new StringBuffer().append(String.valueOf((int)rect.getHeight()*multiplier)).append("x").append(String.valueOf((int)rect.getWidth()*multiplier)).toString();
							}
							else{
								printConstraint=new StringBuffer().append(String.valueOf(item.getMinResolution().height)).append("x").append(String.valueOf( item.getMinResolution().width)).toString();
								pixelDims = new StringBuffer().append(String.valueOf((int)rect.getWidth()*multiplier)).append("x").append(String.valueOf((int)rect.getHeight()*multiplier)).toString();
							}
							// fit records that the whole picture could meet the minimum, so
							// shrinking the crop is offered; otherwise the only alternative to
							// continuing is cancelling to 0.
							boolean fit = false;
							if(item.fits(owner.picture.getSize(), owner.cropMask.getType())){
								msg = "<html>NOTE: The print area you are attempting to order has a resolution <p>of "
									+pixelDims+". Your lab recommends a minimum resolution of <p>"
										+printConstraint
										+" to make a "
										+item.getDescription()+" print. If you continue with this order <p>"
										+"there is a chance the print quality may suffer. <p><p>"
										+"To set the Crop Mask to the recommended minimum size press <p>"
										+"the \"Set to min size\" button, or press the \"Continue\" button to <p>"
										+"continue adding this print order.";
								options[0]="Set to min size";
								options[1]="Continue";
									 fit = true;
							}
							else{
								String originalDims = new StringBuffer().append(String.valueOf(owner.picture.getSize().width*multiplier)).append("x").append(String.valueOf(owner.picture.getSize().height*multiplier)).toString();
								
								msg = "<html>NOTE: The high-resolution copy of this image has a resolution <p>of "
									+originalDims								
									+". Your lab recommends a minimum resolution of <p>"
									+printConstraint								
									+" to make a "
									+item.getDescription() + " print. If you continue with this order, <p>"
									+"there is a chance the print quality may suffer. <p><p>"
									+"Press the \"Cancel\" button to set the quantity for this size to 0,<p>"
									+" or press the \"Continue\" button to continue adding this print order.";
								options[0]="Cancel";
								options[1]="Continue";
							}
							int choice =  SwingUtils.showOptionDialogDontShowProject(ImageMain.instance,msg, "Print area too small", JOptionPane.YES_NO_OPTION, JOptionPane.INFORMATION_MESSAGE, null, options, options[1]);

							// 1 is the "Continue" button
							if(choice == 1){
								// Continue keeps the crop as it is and orders the rounded
								// quantity.
								int validQty = owner.validateQuantity(item ,qty, field );
								if(validQty != qty){
									owner.settingValue = true;
									field.setText(String.valueOf(validQty));
									owner.settingValue = false;
								}
								// The first edited size is remembered. A later nonzero edit on
								// another size with the same aspect adds a new crop mask before
								// its quantity is recorded, and that size becomes the remembered
								// one.
								if(owner.focusedItem == null)
									owner.focusedItem = item;
								else if((item != owner.focusedItem) && (validQty != 0) && (item.getAspect() == owner.focusedItem.getAspect())){
									owner.editor.addCropMask();
									field.setText(String.valueOf(validQty));
									owner.focusedItem = item;
								}
								owner.order.addQuantity(owner.picture, owner.cropMask, item, validQty);
								owner.updateOrder(item, validQty, field.getLocationOnScreen());
							}
							else if(!fit){
								// When the picture cannot fit, any answer other than Continue
								// writes 0 to the order.
								field.setText("0");
								owner.order.addQuantity(owner.picture, owner.cropMask, item, 0);
								owner.updateOrder(item, 0, field.getLocationOnScreen());
							}
							else{
								int validQty = owner.validateQuantity(item ,qty, field );
								if(owner.focusedItem == null)
									owner.focusedItem = item;
								else if((item != owner.focusedItem) && (validQty != 0) && (item.getAspect() == owner.focusedItem.getAspect())){
									owner.editor.addCropMask();
									field.setText(String.valueOf(validQty));
									owner.focusedItem = item;
								}
								if(validQty != qty){
									owner.settingValue = true;
									field.setText(String.valueOf(validQty));
									owner.settingValue = false;
								}
								// For "Set to min size", commitQuantity refits the mask to the
								// size's minimum resolution before the quantity is added under
								// that mask.
								owner.commitQuantity(item);
								owner.order.addQuantity(owner.picture, owner.cropMask, item, validQty);
								owner.updateOrder(item, validQty, field.getLocationOnScreen());
							}
							owner.updateFieldsQuietly();
						}
						else if(owner.editor.getCropMask() != null){
							int validQty = owner.validateQuantity(item ,qty, field );
							if(owner.focusedItem == null)
							{
								owner.focusedItem = item;
							}
							else if(	(item != owner.focusedItem) && 
										(validQty != 0) && 
										(item.getAspect() == owner.focusedItem.getAspect())
								   )
							{
								owner.editor.addCropMask();
								field.setText(String.valueOf(validQty));
								owner.focusedItem = item;
							}
							if(validQty != qty){
								owner.settingValue = true;
								field.setText(String.valueOf(validQty));
								owner.settingValue = false;
							}
							// On this path the quiet refresh runs before updateOrder, while the
							// warning path refreshes after it.
							owner.order.addQuantity(owner.picture, owner.cropMask, item, validQty);
							owner.updateFieldsQuietly();
							owner.updateOrder(item, validQty, field.getLocationOnScreen());
						}
					}
					catch (Exception exception){
						exception.printStackTrace();
						System.err.println("ERROR WHEN SETTING THE VAL IN THE EDIT ORDER SCREEN "+exception);
					}
					// Reached after success and after a caught exception alike, releasing the
					// guard so the next edit is processed.
					owner.keepSelection = false;
				}
			}));

		
			
	}
	
}
