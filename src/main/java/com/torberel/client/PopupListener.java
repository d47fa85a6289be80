/*
 * Handles mouse presses on one quantity field of OrderPanel. A popup trigger or control-click on
 * an editable field offers a list of 0 to 10, and the choice is written into the field, which
 * drives QuantityListener. A plain press on a locked field explains the lock or offers to add a
 * crop mask for the size. On an editable field, a plain press selects the size and adds it to the
 * editor's quantity panel. Most paths end by recording the field as the panel's selected field.
 */
package com.torberel.client;

import com.torberel.utils.PrintSize;
import com.torberel.utils.SwingUtils;
import com.torberel.utils.SystemPreferences;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

final class PopupListener extends MouseAdapter
{	
	private final PrintSize item;
	private final JTextField field;
	final OrderPanel owner;

	PopupListener(OrderPanel op,JTextField field,PrintSize item) 
	{
		this.owner = op;
		this.field = field;
		this.item = item;
	}

	public void mousePressed(MouseEvent e) 
	{
		field.requestFocus();
		if (field.isEditable() && (e.isPopupTrigger() || e.isControlDown())) 
		{
			final JPopupMenu menu = new JPopupMenu();
			// The list is new and has no earlier selection, and each value sits at the index equal
			// to itself, so the event's first index is written as the quantity.
			Integer[]values = {new Integer(0),new Integer (1), new Integer(2), new Integer(3), new Integer(4),new Integer(5),new Integer(6), new Integer(7), new Integer(8), new Integer(9), new Integer(10)};
			JList valList = new JList(values);
			valList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
			valList.addListSelectionListener(new ListSelectionListener()
				{
					public void valueChanged(ListSelectionEvent e)
					{
					   field.setText(String.valueOf(e.getFirstIndex()));
					   owner.selectItem(item);
					   menu.setVisible(false);
					}
				});
				menu.add(new JScrollPane(valList));
				menu.show(field,e.getX(), e.getY());
		}
		else 
			if (!owner.updating && field.isEnabled()) 
			{
				// A field that is not editable is one that updateFields locked, because of an
				// aspect mismatch or an album lock.
				if (!field.isEditable()) 
				{
					String add = null;
					// Trashed pictures get a warning and return early, skipping the button refresh
					// and field selection at the end.
					if(owner.picture.isTrash())
					{
						add = "<html>Please remove this image from the trash before <p>placing an order for it.";
						SwingUtils.showMessageLater((Component)field, add,"Remove From Trash", JOptionPane.WARNING_MESSAGE);
						return;
				    }
					else if (owner.order.getCropSetQuantity(owner.editor.getImage(),owner.editor.getCropMask() ) > 0)
					{
						// -1 means no stored preference, so the dialog asks; a stored answer is
						// used without asking. With the box ticked, the chosen button index is
						// saved for next time.
						int val = SystemPreferences.getDefaultAutoCropMask();
						JCheckBox autoFit= new JCheckBox("Remember my preference");
						if (val == -1)
						{
							JPanel panel = new JPanel();
							panel.setLayout(new BorderLayout());
							JLabel label = new JLabel();
							label.setText("<html>PLEASE NOTE: This print size has a noticeably different aspect <p>ratio than a print already ordered for this crop. <p><p>Would you like to add a new crop mask?</html>");
							panel.add(label, BorderLayout.CENTER);
						
							panel.add(autoFit, BorderLayout.SOUTH);
							String[] buttons = new String[2];
							buttons[0] = "Add new mask now";
							buttons[1] = "Don't add new mask now";
							val = JOptionPane.showOptionDialog(owner.getParent(),
							    							   panel,
															   "Add Crop Mask",
								 						 	   JOptionPane.YES_NO_OPTION,
								 							   JOptionPane.INFORMATION_MESSAGE,
								 							   null,
								 							   buttons,
								 							   buttons[0]);
						}
						if(val == JOptionPane.YES_OPTION)
						{
							// updateFieldsQuietly then selects this field's text and clears
							// selectedField unless keepSelection is set; the end of the method
							// sets it again.
							owner.selectedField = field;
							owner.editor.addCropMaskForSize(item);
							owner.editor.updateOrientation();
							owner.selectItem(item);
							owner.updateFieldsQuietly();
							owner.editor.getDisplayPane().updateSize();
							owner.editor.repaint();
						}
						if(autoFit.isSelected()) 
						{
							SystemPreferences.setDefaultAutoCropMask(val);
						}
					}
					else 
						if(owner.editor.getCropMask().getType() != 3){
							add = "<html>Please switch to a Square Crop type<p>by pressing the S button above.";
							SwingUtils.showMessageLater((Component)field, add,"Add Crop Mask", JOptionPane.WARNING_MESSAGE);
					}
					else
					{
						add = "<html>Please switch to either a Horizontal <p>or Vertical crop type by pressing the <p>H or V buttons above.";
						SwingUtils.showMessageLater((Component)field, add,"Add Crop Mask", JOptionPane.WARNING_MESSAGE);
					}
				}
				else
				{
					OrderPanel3 qtyPanel = owner.editor.getQtyPanel();
					OrderPanel3.OrderThumb selected = qtyPanel.getSelected();
					// When the quantity panel's selected thumb belongs to a different size, a new
					// crop mask is added for this size before the size goes into the panel;
					// otherwise the current mask is used.
					if(selected != null  && qtyPanel.containsThumb(selected) && 
							!selected.getOption().equals(item))
					{
							owner.selectedField = field;
							owner.editor.addCropMaskForSize(item);
							owner.editor.updateOrientation();
							owner.selectItem(item);
							owner.updateFieldsQuietly();
							owner.editor.getDisplayPane().updateSize();
							owner.editor.repaint();
							qtyPanel.addItem(owner.cropMask,item);
					}
					else
					{
						owner.selectItem(item);
						owner.selectItem(item);
						qtyPanel.addItem(owner.cropMask,item);
			
					}
				}
			}
			// These run after every branch, popup included, except the early return for trashed
			// pictures.
			owner.editor.updateSizeButtons();
			owner.editor.updateCropTypeButtons();
			field.selectAll();
			owner.selectedField = field;		
	}

	/**
	 * Popup triggers arrive on press on some platforms and on release on others, so the same menu
	 * is offered here too.
	 */
	public void mouseReleased(MouseEvent e) 
	{
		if (field.isEditable() && (e.isPopupTrigger() || e.isControlDown())) 
		{
			final JPopupMenu menu = new JPopupMenu();
			Integer[]values = {new Integer(0),new Integer (1), new Integer(2), new Integer(3), new Integer(4),new Integer(5),new Integer(6), new Integer(7), new Integer(8), new Integer(9), new Integer(10)};
			JList valList = new JList(values);
			valList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
			valList.addListSelectionListener(new ListSelectionListener()
				{
					public void valueChanged(ListSelectionEvent e)
					{
					    field.setText(String.valueOf(e.getFirstIndex()));
					    owner.selectItem(item);
					    menu.setVisible(false);
					}
				});
				menu.add(new JScrollPane(valList));
				menu.show(field,e.getX(), e.getY());
		}
	}
}
