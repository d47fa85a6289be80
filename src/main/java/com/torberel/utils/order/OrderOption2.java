package com.torberel.utils.order;

import com.torberel.client.ImageMain;
import com.torberel.client.OrderProcessor;
import com.torberel.utils.Lab;
import com.torberel.utils.PrintSize;
import com.torberel.utils.SwingUtils;

import java.awt.Color;
import java.awt.Component;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.swing.JCheckBox;
import javax.swing.JOptionPane;
import javax.swing.JRadioButton;
import javax.swing.JToggleButton;
import javax.swing.SwingUtilities;

/**
 * Wraps one order service as a toggle button with one item toggle per print size. Selecting it
 * makes linked options inactive and locks its items; deselecting reverses both.
 */
public class OrderOption2 implements com.torberel.utils.order.Activatable, ActionListener
{
	
	public static final String SHOW_OVERLAY = "show-overlay";
	/**
	 * Taken from a fresh check box so setButtonEnabled can restore the default color after graying
	 * the button out.
	 */
	private static final Color DEFAULT_BACKGROUND =
		new JCheckBox().getBackground();
	
	protected JToggleButton toggleButton = null;
	private boolean propagate = true;
	protected ArrayList dependents = new ArrayList();
	/**
	 * Keys are PrintSize objects, so getItemState and refreshItem depend on PrintSize equality and
	 * hashing.
	 */
	protected Map itemStates = new HashMap(); //maps PrintSize -> OptionToggle
	private OrderOption service = null;
	private ServiceDisplay display = null;
	private boolean wasSelected = true;
	private OrderProcessor orderLevel = null; //manages the paper type for the whole order

	public OrderOption2(OrderOption service, ServiceDisplay display,
			OrderProcessor orderLevel)
	{
		this.service = service;
		this.display = display;
		this.orderLevel = orderLevel;
		createButton();
	}

	private void createButton()
	{
		String label = this.service.getDescription();
		// A leading asterisk marks services offered at crop level.
		if(this.service.isOfferedOnCropLevel())
			label = new StringBuffer("*").append(label).toString();
		// Button group 0 gives an independent check box and any other value gives a radio button.
		// Radio-style options are never disabled by setButtonEnabled, and setActive deselects them
		// whenever they were last selected.
		if(this.service.getButtonGroup() == 0)
			this.toggleButton = new JCheckBox(label);
		else
			this.toggleButton = new JRadioButton(label);
			
		this.toggleButton.addActionListener(this);
		// confirmSelection compares this action command against SHOW_OVERLAY.
		this.toggleButton.setActionCommand(this.service.getAction());
	}
	
	/**
	 * Adds a list of items to this option
	 */
	public void addItems(ArrayList items)
	{
		ArrayList dimensions = this.service.getSizes();
		for(Iterator iter=items.iterator(); iter.hasNext();)
		{
			PrintSize s = (PrintSize)iter.next();
			// A size whose formatted dimensions appear in the service's size list is skipped.
			// Every other size gets an item toggle.
			if(!dimensions.contains(s.formatDimensions()))
				addItem(s);
		}
	}
	
	/**
	 * Adds a single item to this option
	 */
	public void addItem(PrintSize s)
	{
		// Adding the same size again replaces its toggle, and links made on the old toggle are
		// lost.
		this.itemStates.put(s, new OptionToggle(this, s));
	}
	
	/**
	 * Removes a single item from this option
	 */
	public void removeItem(PrintSize s)
	{
		this.itemStates.remove(s);
	}
	
	/**
	 * Notifies this option that it is dependent upon the
	 * specified option (ie when it is selected, the
	 * specified option is automatically deselected)
	 */
	public void linkOption(OrderOption2 option)
	{
		// Item links cover only sizes both options already hold. Call this after both options have
		// their items, because items added later are not linked.
		this.dependents.add(option);
		if(this.propagate)
		{
			for(Iterator iter=this.itemStates.entrySet().iterator();
					iter.hasNext();)
			{
				Map.Entry entry = (Map.Entry)iter.next();
				OptionToggle otherItem = option.getItemState(
					(PrintSize)entry.getKey());
				if(otherItem != null)
				{
					OptionToggle thisItem = (OptionToggle)
						entry.getValue();
					thisItem.addDependent(otherItem);
				}
			}
		}
	}
	
	/**
	 * Gets the state of the specified print dimension
	 */
	public OptionToggle getItemState(PrintSize s)
	{
		return (OptionToggle)this.itemStates.get(s);
	}

	/**
	 * Gets the code for this option
	 */
	public String getCode()
	{
		return this.service.getId();
	}
	
	/**
	 * Opens a selection dialog for a finishing service
	 */
	public void openSelection(ArrayList exclusiveIds, String nextCode,
			Activatable activatable)
	{
		// Only a FinishingServicesDialog can open a selection; any other display ignores the call.
		if(this.display instanceof FinishingServicesDialog)
		{
			((FinishingServicesDialog)this.display).warnOverrides(
				exclusiveIds, nextCode, activatable);
			return;
		}
	}
	
	/**
	 * Notifies this item that the state of the button has 
	 * changed
	 */
	public void actionPerformed(ActionEvent ae)
	{
		// A rejected confirmation returns before anything changes, so dependents, items and
		// wasSelected keep their previous state.
		if(!confirmSelection(ae.getActionCommand()))
			return;
		boolean active = this.toggleButton.isSelected();
		if(active)
			openSelection(this.service.getExclusiveIds(),
				null, this);
		
		//alert dependents that selection has changed
		for(Iterator iter = this.dependents.iterator();
			iter.hasNext();)
			((Activatable)iter.next()).setActive(!active);
			
		//alert items that parent state has changed
		for(Iterator iter = this.itemStates.values().iterator();
				iter.hasNext();)
			((OptionToggle)iter.next()).setLocked(active);
		if(this.display != null)
			this.display.refresh();
			
		// Recorded for setActive, which deselects radio-style options that were last selected.
		this.wasSelected = this.toggleButton.isSelected();
	}
	
	/**
	 * Notifies all items that the parent state has changed
	 */
	public void syncItems()
	{
		// Same item locking as actionPerformed, but with no prompts and no dependent updates.
		boolean active = this.toggleButton.isSelected();
		for(Iterator iter = this.itemStates.values().iterator();
				iter.hasNext();)
			((OptionToggle)iter.next()).setLocked(active);
	}
	
	/**
	 * Confirm item selection
	 */
	private boolean confirmSelection(String command)
	{
	
		
		//if we are selecting a paper type then set it as the
		//master paper type for the whole order
		boolean active = this.toggleButton.isSelected();
		// Paper-type handling runs only while the button is now selected.
		if(active && this.service.isPaperType())
		{
			//only want to ask about deselecting all the other paper types
			//if the order contains a different master paper type
			String currentMasterPaperType = this.orderLevel.getMasterPaperTypeId();
			// Prompts only when selecting a master paper type that is not the current master.
			// Reselecting the current master falls through to the branch that just records it.
			if(this.service.isMasterPaperType() && !this.service.getId().equals(currentMasterPaperType))
			{
				Lab lab = ImageMain.instance.getLab();
				
				String message = "<html>Please Note: You are selecting a paper type that must be ordered <p>" +
					"for the entire order. <p><p>If you continue to select this paper type any other paper types <p>" +
					"that you may have already selected will be over written. Press <p>Continue to select this paper type, press Cancel to stop selecting <p>this paper type.";
				
				//check if there are any non paper type options that will be unselected, if so create a list to
				//pass to the confirmation dialog
				ArrayList unselectedServices = new ArrayList();
				
				// Only exclusive services that are not paper types are listed by name, because the
				// base message already covers replaced paper types.
				ArrayList exclusiveIds = this.service.getExclusiveIds();
				for(Iterator i=exclusiveIds.iterator(); i.hasNext();)
				{
					String id = (String)i.next();
					OrderOption option = lab.getOrderServiceByKey(id);
					if(!option.isPaperType())
					{
						unselectedServices.add(option.getDescription());
					}
				}
				
				//if there are some non paper type selected options, ask user if they really want to
				//unselect those as well
				if(unselectedServices.size()>0)
				{
					// The message is rebuilt rather than appended, so the service list comes
					// before the Continue/Cancel text.
					message = "<html>Please Note: You are selecting a paper type that must be ordered <p>" +
					"for the entire order. <p><p>If you continue to select this paper type any other paper types <p>" +
					"that you may have already selected will be over written, as well <p>as the following services (which cannot be ordered with this service): <p><ul>";
					
					
					for(Iterator i=unselectedServices.iterator(); i.hasNext();)
					{
						message = new StringBuffer(message).append("<li>").append(i.next()).append("</li>").toString();
					}
					
					message = new StringBuffer(message).append("</ul>Press Continue to select this paper type, press Cancel to stop <p>" +
					"selecting this paper type.").toString();
					
				}
				
				// showOptionDialog returns the index into this array: 0 is Continue and 1 is
				// Cancel.
				String[] options = { "Continue", "Cancel" };
				Component parent = null;
				if(this.display instanceof Component)
					parent = (Component)this.display;
					
				int choice = JOptionPane.showOptionDialog(parent, 
						message, "Order Level Paper Type", JOptionPane.YES_NO_OPTION,
						JOptionPane.INFORMATION_MESSAGE, null,
						options, options[0]);
				if(choice!=0)
				{
					//cancel, deselect this new item
					if(this.display!=null)
					{
						// Cancel reselects the option the display reports as selected, putting the
						// earlier choice back.
						OrderOption2 o = this.display.getSelectedOption();
						if(o!=null)
							o.getButton().setSelected(true);
					}

					return false;
				}
				else
				{
					// The master id is stored before the display is told, so onOptionSelected sees
					// the new master.
					this.orderLevel.setMasterPaperTypeId(this.service.getId());
					this.display.onOptionSelected(this);
				}
			}
			//if there is already a master paper type and the current selection
			//is not a master we will want to confirm replacing the master paper type
			else if(currentMasterPaperType!=null && !this.service.isMasterPaperType())
			{
				// Names the lab's enabled order service as the paper type the remaining prints
				// will fall back to.
				String message = new StringBuffer("<html>Please Note: You are un-selecting a paper type that was selected <p>").
					append("for the entire order. If you continue to select ").
						append(this.service.getDescription()).append("<p>").
					append("all other prints will now have the default paper type of: <p><p>").
						append(ImageMain.instance.getLab().getOrderServiceSelected().getDescription()).append("<p><p>").
					append("Press Continue to select this paper type, press Cancel to stop <p>").
					append("selecting this paper type.").
					toString();
				
				
				
				String[] options = { "Continue", "Cancel" };
				Component parent = null;
				if(this.display instanceof Component)
					parent = (Component)this.display;
					
				int choice = JOptionPane.showOptionDialog(parent, 
						message, "Order Level Paper Type", JOptionPane.YES_NO_OPTION,
						JOptionPane.INFORMATION_MESSAGE, null,
						options, options[0]);
				if(choice!=0)
				{
					//cancel, deselect this new item
					if(this.display!=null)
					{
						OrderOption2 o = this.display.getSelectedOption();
						if(o!=null)
							o.getButton().setSelected(true);
					}

					return false;
				}
				else
				{
					//chose to deselect, set order master paper id to null
					this.orderLevel.setMasterPaperTypeId((String)null);
					this.display.onOptionSelected(this);
				}
				
			}
			//if the current selection is the master then set this paper type as the master
			//for the whole order
			else if(this.service.isMasterPaperType())
			{
				this.orderLevel.setMasterPaperTypeId(this.service.getId());
				this.display.onOptionSelected(this);
			}
			//if we are deselecting the current master paper type set master paper type
			//id to null
			else
			{
				//deselecting the master paper type
				this.orderLevel.setMasterPaperTypeId((String)null);
				this.display.onOptionSelected(this);
			}
		}
		// An option is treated as an overlay only by its action command. This check runs after the
		// paper-type handling.
		if(OrderOption2.SHOW_OVERLAY.equals(command))
		{
			
			// a composite image cannot be ordered with an overlay at lab 6
			if (ImageMain.instance.getLab().getLabId().equals("6") && ImageMain.instance.getEditPanel().getImage().isTemplate()) 
			{
				this.toggleButton.setSelected(false);
				SwingUtils.showMessageLater(
						(Component)this.display,
						"Overlays cannot be ordered for image composites.",
						"Composite Image", JOptionPane.WARNING_MESSAGE);
				
				return false;
			}
			
			
			// The display must return an OverlayOrderForm for "image-overlay", or this cast fails.
			final OverlayOrderForm overlayForm = (OverlayOrderForm)this.display.openDialog("image-overlay",
				this);
			// Selecting opens the form directly; deselecting asks first.
			if(active)
			{
				if(this.display instanceof Window)
					overlayForm.show(true, (Window)this.display);
				else
					overlayForm.show(true, ImageMain.instance);
			}
			else
			{
				// Queuing on the event thread lets this handler return true before the question
				// appears. The button is turned back on until the user picks Remove Order (index 0).
				SwingUtilities.invokeLater(new Runnable()
					{
						final OrderOption2 option=OrderOption2.this;
						private final OverlayOrderForm form = overlayForm;
						public void run()
						{
							this.option.toggleButton.setSelected(true);
							String prompt = "<html>Do you want to edit the overlay or remove " +
									"<p>your order for an overlay?";
							String[] options = {
								"Remove Order", "Edit Overlay" };
							if(JOptionPane.showOptionDialog((Component)OrderOption2.this.display,
								prompt, "Remove or Edit?",
								JOptionPane.YES_NO_OPTION,
								JOptionPane.QUESTION_MESSAGE,
								null, options,
								options[0]) == 0)
								this.option.toggleButton.setSelected(
									false);
							else if(OrderOption2.this.display instanceof Window)
							{
								this.form.show(true, (Window)OrderOption2.this.display);
							}
							else
								this.form.show(true, ImageMain.instance);
						}
					});
			}
		}
		return true;
	}
	
	/**
	 * Updates the active state of this option
	 */
	public void setActive(boolean active)
	{
		// Deselects when going inactive while selected. Radio-style options are also deselected
		// when they were last recorded as selected. Deselecting reactivates this option's own
		// dependents.
		if((!active && isActive()) ||
				(this.service.getButtonGroup() != 0 && !active &&
						this.wasSelected))
		{
			this.toggleButton.setSelected(false);
			this.wasSelected = false;
			for(Iterator iter=this.dependents.iterator(); iter.hasNext();)
				((Activatable)iter.next()).setActive(true);
		}
		// Enabled state follows active state, except for radio-style options, which
		// setButtonEnabled leaves alone.
		setButtonEnabled(active);
		if(this.propagate)
		{
			for(Iterator iter=this.itemStates.values().iterator(); iter.hasNext();)
			{
				((OptionToggle)iter.next()).setActive(active);
			}
		}
	}
	
	/**
	 * Updates the enabled state of this option's button
	 */
	public void updateEnabled(boolean enabled)
	{
		setButtonEnabled(enabled);
	}
	
	/**
	 * Sets this button's enabled status
	 */
	public void setButtonEnabled(boolean enabled)
	{
		if(this.service.getButtonGroup() != 0)
			return;
		this.toggleButton.setEnabled(enabled);
		if(enabled)
			this.toggleButton.setBackground(DEFAULT_BACKGROUND);
		else
			this.toggleButton.setBackground(Color.lightGray);
	}
	
	/**
	 * Notifies the display that item modifications of
	 * the specified size have occurred
	 */
	public void notifyItemChanged(PrintSize p)
	{
		if(this.display == null)
			return;
		this.display.onItemChanged(p);
	}
	
	/**
	 * Notifies this option that the state of an item's 
	 * dependencies has changed
	 */
	public void refreshItem(PrintSize p)
	{
		OptionToggle item = (OptionToggle)this.itemStates.get(p);
		if(item == null)
			return;
		item.deselectDependents();
	}
	
	/**
	 * Resets the active state of this option
	 */
	public void resetState()
	{
		// An option that is not enabled at order level becomes inactive as soon as any linked
		// option has a selection.
		if(!this.service.isOrderLevelEnabled() && this.toggleButton.isEnabled())
		{
			//deactivate this option if a linked option has a selection
			for(Iterator iter = this.dependents.iterator(); iter.hasNext();)
			{
				if(((OrderOption2)iter.next()).hasSelection())
				{
					setActive(false);
					return;
				}
			}
		}
		if(!this.toggleButton.isSelected())
			return;
		
		//otherwise update active state of all dependents
		for(Iterator iter=this.dependents.iterator(); iter.hasNext();)
			((Activatable)iter.next()).setActive(false);
	}
	
	/**
	 * Gets the description for this option to use as a label
	 */
	public String getLabel()
	{
		return this.service.getDescription();
	}

	/**
	 * Gets a string representation of this option
	 */
	public String toString()
	{
		return this.service.toString();
	}
	
	/**
	 * Determines if this option is active
	 */
	public boolean isActive()
	{
		return this.toggleButton.isSelected();
	}
	
	/**
	 * Determines if this option has been selected either at 
	 * the order level or at some item level
	 */
	public boolean hasSelection()
	{
		if(this.toggleButton.isSelected())
			return true;
		// Item toggles count only when the service is enabled at order level.
		if(!this.service.isOrderLevelEnabled())
			return false;
		
		for(Iterator iter=this.itemStates.values().iterator();
			iter.hasNext();)
			if(((OptionToggle)iter.next()).isActive())
				return true;
		return false;
	}
	
	/**
	 * Gets all items selected by the user for this option
	 */
	public ArrayList getSelectedItems()
	{
		ArrayList items = new ArrayList(); 
		for(Iterator iter=this.itemStates.values().iterator();
				iter.hasNext();)
		{
			OptionToggle item = (OptionToggle)iter.next();
			if(item.isActive())
				items.add(item);
		}
		return items;
	}

    /**
     * Gets all items for this option
     */
    public ArrayList getAllItems()
    {
        // Returns a new list, so callers can change it without affecting itemStates.
        return new ArrayList(this.itemStates.values());
    }
    
	/**
	 * Gets the view button group for this service
	 * (whether to use a check box group or radio button
	 * group to display the option)
	 */
	public int getSelectionMode()
	{
		return this.service.getButtonGroup();
	}
	
	/**
	 * Gets the price associated with this service
	 */
	public double getPrice()
	{
	    return this.service.getPrice();
	}
	
	
	/**
	 * Determines whether or not this option is required
	 */
	public boolean isRequired()
	{
		// Reads the service's isSelected flag.
		return this.service.isSelected();
	}

	
	/**
	 * Gets the AbstractButton associated with this option
	 */
	public JToggleButton getButton()
	{
		return this.toggleButton;
	}

	/**
	 * Unlike createButton, this always makes a check box, adds no asterisk, and sets no listener
	 * or action command.
	 */
	public JToggleButton recreateButton()
	{
		this.toggleButton = new JCheckBox(this.service.getDescription());
		return this.toggleButton;
	}
	
	/**
	 * Initializes all internal references to other item
	 * selections, to be used after all items are created
	 * and the links need to be set
	 */
	public void linkOptions(Map serviceMap)
	{
		// Each exclusive id must map to an option in serviceMap, because linkOption stores and
		// dereferences whatever it is given.
		ArrayList compatibleIds = this.service.getExclusiveIds();
		for(Iterator iter=compatibleIds.iterator(); iter.hasNext();)
		{
			OrderOption2 compat = (OrderOption2)serviceMap
				.get(iter.next());
			linkOption(compat);
		}
	}
    
    /**
     * Gets the service description for this option
     */
    public OrderOption getServiceInfo()
    {
        return this.service;
    }
    
    
    /**
    * Handles a list of print sizes for order services
    */
    public interface ServiceDisplay
    {
        public void refresh();
        public void onItemChanged(PrintSize p);
        public void onOptionSelected(OrderOption2 option);
        public OrderOption2 getSelectedOption();
        public OrderProductOverlay openDialog(String id,
        		OrderOption2 parent);
    }
}
