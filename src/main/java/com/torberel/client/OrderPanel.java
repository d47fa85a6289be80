/*
 * Builds a scrolling quantity grid with one text field per print size offered by the project, and
 * keeps it in step with the order for the current picture and crop mask. setProject lays out the
 * rows. setCropMask and updateFields fill them from the OrderProcessor. selectItem turns a chosen
 * size into crop tools on the editor's display. Typing and clicks in a field are handled by
 * QuantityListener and PopupListener, which read and set this panel's package-visible fields and
 * its updating, settingValue and keepSelection guards. createScrollPane must run before
 * setOrderType or updateColumns, because both use the scroll pane it creates.
 */
package com.torberel.client;

import com.torberel.utils.CropSet;
import com.torberel.utils.ImageData;
import com.torberel.utils.PrintSize;
import com.torberel.utils.SwingUtils;
import com.torberel.utils.SystemPreferences;
import com.torberel.utils.order.OrderOption;
import com.torberel.utils.order.ProductGroup;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.Scrollable;
import javax.swing.event.DocumentListener;
import javax.swing.text.JTextComponent;

import info.clearthought.layout.TableLayout;

public class OrderPanel extends JPanel implements Scrollable{
	/**
	 * Maps each PrintSize row to its quantity field; setProject fills it, and every refresh pass
	 * walks it in Hashtable enumeration order rather than screen order.
	 */
	protected Hashtable fieldsByItem = new Hashtable();
	private JScrollPane scrollPane=null;
	CropSet cropMask=null;
	public TableLayout layout;
	protected ImageData picture =null;
	/**
	 * Price labels keyed by their row number as a string ("1", "2", ...), so updateColumns can add
	 * them back by position.
	 */
	private Hashtable quantityLabels = new Hashtable();
	protected OrderProcessor order=null;
	/**
	 * Set while the panel writes field text itself; QuantityListener ignores document events and
	 * selectItem returns early while it is true.
	 */
	boolean updating = false;
	boolean settingValue = false; //to avoid firing another event
	/**
	 * Held true by QuantityListener for the whole of its deferred edit; it blocks nested edits and
	 * tells updateFieldsQuietly to keep selectedField.
	 */
	boolean keepSelection = false;
	private CropTypeOrder orderThread= null;
	ImageProject project = null;
	/**
	 * Last crop direction, 1 or 2, taken by fitCropMask or applyCropMask; fitCropMask reuses it
	 * when the mask type is 3 and the size's aspect is not 1.
	 */
	private int orientation = 1;
	ImageEditPanel editor=null;
	/**
	 * Largest aspect difference still treated as equal when updateFields locks rows: 1.5 against
	 * 1.505 match, 1.5 against 1.25 do not.
	 */
	private static final double TOLERANCE = .01;
	/**
	 * Alias of this, so the anonymous focus listeners can scroll the panel.
	 */
	public OrderPanel panel=null;
	public PrintSize currentItem = null;
	PrintSize focusedItem = null;
	/**
	 * Field text saved on focus for album crops; QuantityListener puts it back when the user
	 * declines to delete an album order.
	 */
	String lastText= "";
	/**
	 * Field last clicked, set by PopupListener; the focus listener pulls focus back to it and
	 * selects its text until updateFields clears it.
	 */
	JTextField selectedField = null;
    private ProductGroup orderType = ProductGroup.getShowAll();
    
    public ProductGroup getOrderType()
    {return orderType;}
    
    /**
     * Takes the panel out of the viewport while the rows are rebuilt for the new group, then puts
     * it back and revalidates; scrollPane must already exist.
     */
    public void setOrderType(ProductGroup inType)
    {
        scrollPane.getViewport().removeAll();
        orderType = inType;
        
        //refreshes
        setProject(project);
        if (picture != null && cropMask != null)
        	updateFields();
        
        scrollPane.getViewport().add(this);
        scrollPane.getViewport().revalidate();
        repaint();
    }
    
    /**
     * Same refresh as setOrderType, but it never touches the scroll pane, so it also works before
     * createScrollPane has run.
     */
    public void setOrderWithType(ImageProject inProject, ProductGroup type)
    {
        orderType = type;
        setProject(inProject);
        if (picture != null && cropMask != null)
        	updateFields();
        repaint();
    }
	
	public OrderPanel(ImageEditPanel ed){
		panel=this;
		editor=ed;
		// Columns are a 3 px gap, the 27 px quantity field, the description filling the rest, the
		// price at preferred width and a zero-width filler; rows are a 4 px top pad, one fill row
		// and a 4 px bottom pad.
		double [][] size = {{3, 27, TableLayout.FILL, TableLayout.PREFERRED,0}, {4, TableLayout.FILL,4}};

		layout = new TableLayout(size);
		setBackground(Color.white);
		setLayout(layout);
	}

    /**
     * Rebuilds every row from inProject. A null project leaves the panel empty and 22 pixels high.
     */
    public void setProject(ImageProject inProject){
    	project = inProject;
    	removeAll();
    	// Strips the size rows back to the three rows the constructor made; row 1 is deleted
    	// repeatedly because later rows shift up into it.
    	while (layout.getNumRow() > 3)
    		layout.deleteRow(1);
    	fieldsByItem.clear();
    	int count = 1;
    	Color bg= new Color(240, 240,240);
    	if(inProject != null)
    	{
            ArrayList sizes = inProject.getAvailableSizes(true, orderType);
            Collections.reverse(sizes);
            for (Iterator iter = sizes.iterator(); iter.hasNext();) 
            {
                final PrintSize size =(PrintSize)iter.next();
                // Each row is inserted at index count, just above the fill row, so rows appear top
                // to bottom in the reversed list order.
                layout.insertRow(count, 22);
                JLabel label = new JLabel(size.toString());
                add(label,"2,"+count);
                final JTextField field = new JTextField();
                label.setLabelFor(field);
                // The focus, document, mouse and key listeners each close over this size and
                // field, so every row reports its own PrintSize.
                field.addFocusListener(createFocusListener(size, field));
                field.getDocument().addDocumentListener(createDocumentListener(size, field));
                field.addMouseListener(createMouseListener(size, field));
                field.addKeyListener(new KeyAdapter()
                	{
                 		public void keyPressed(KeyEvent ke) 
                 		{
                 			if (field.isEditable())
                 				selectItem(size);
                  		}
                	} );
				field.setHorizontalAlignment(JTextField.CENTER);
                add(field, "1,"+count);
                fieldsByItem.put(size, field);
				JLabel qtyLabel= new JLabel("$"+size.getFormattedPrice());
				// The label is stored even when pricing is hidden, so updateColumns can add it
				// later.
				quantityLabels.put(String.valueOf(count),qtyLabel);
                if(SystemPreferences.getShowPricing())
                	add(qtyLabel, "3,"+count);
				JLabel dummy=new JLabel();
				add(dummy, "4,"+count);

                // Odd rows get an opaque light-grey background across the label, price and filler;
                // even rows stay transparent over the white panel.
                if((count % 2)!= 0){
					qtyLabel.setBackground(bg);
					label.setBackground(bg);
					dummy.setBackground(bg);
					qtyLabel.setOpaque(true);
					label.setOpaque(true);
					dummy.setOpaque(true);
                }
				else{
					qtyLabel.setOpaque(false);
					label.setOpaque(false);
					dummy.setOpaque(false);
                }
                count++;
            }
            // Rows exist before the order is attached; setOrder only stores the processor, and the
            // fields are filled later by updateFields.
            setOrder(project.getCurrentOrder());
    	}
        // count ends one past the last row, so three sizes give 4 × 22 = 88 px, one row's height
        // more than the rows themselves.
        setPreferredSize(new Dimension(10, 22*count));
        invalidate();
        validate();
        layout.layoutContainer(this);
        repaint();
    }

	public JScrollPane createScrollPane(){

		scrollPane = new JScrollPane(this);
		scrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
		scrollPane.setBackground(Color.white);
		JLabel label= new JLabel(headerText());

		label.setHorizontalAlignment(JLabel.LEFT);
		 label.setBackground(Color.white);
		return scrollPane;

    }

    /**
     * True as soon as any quantity field owns focus; an empty panel gives false.
     */
    public boolean  hasFieldFocus(){
    	boolean focused = false;
    	Set entries=fieldsByItem.entrySet();
        for(Iterator keyIter=entries.iterator();keyIter.hasNext();)
		{
			Map.Entry entry=(Map.Entry)keyIter.next();
			if( ((JTextField)entry.getValue()).hasFocus())
			{
				focused=true;
				break;
			}
		}
		return focused;
	}

	/**
	 * Requires scrollPane and project. When pricing is shown, it re-adds the price labels for
	 * rows 1 through the size count; otherwise it removes them all.
	 */
	public void updateColumns(){ 
		JLabel label= new JLabel(headerText());

		scrollPane.setColumnHeaderView(label);
		if(SystemPreferences.getShowPricing()){
			for(int i = 1; i <= fieldsByItem.size(); i++){
				add((JLabel)quantityLabels.get(String.valueOf(i)), "3, "+i+", r, c");
			}
		}
		else{
			Iterator pricesIt = quantityLabels.keySet().iterator();
			while(pricesIt.hasNext()){
				remove((JLabel)quantityLabels.get(pricesIt.next()));
			}
		}
		invalidate();
		repaint();
	}

	private String headerText(){
		if(SystemPreferences.getShowPricing()){
			String orderStr = "  Quantity            Description         Price";
    		if(SystemPreferences.isMacOs){
				String macStr = "  Quantity        Description       Price";
        		return "";
            }
    		else 
				return "";
		}
		else{
			String orderStr = "  Quantity            Description";
    		if(SystemPreferences.isMacOs){
				String macStr = "  Quantity        Description";
        		return "";
            }
    		else 
				return "";
		}

	}

	/**
	 * Makes item the current size and installs crop tools for it on the editor's display. A
	 * package is swapped for the project's layout version when one exists, and each member size
	 * gets a tool computed from the same starting crop. A plain size has the mask refitted and
	 * gets a single CropTool. Ignored while updating or with no item or project; cropMask and
	 * picture must be set. Ends by saving the crop set and refreshing the editor's size and
	 * crop-type buttons.
	 */
	public void selectItem(final PrintSize item)
    {
		if(updating || (item == null) || project == null)
        	return;
		ImageEditPanel.ImageDisplayPane display=editor.getDisplayPane();
		PrintSize newSelection =item;
		int type = cropMask.getType();
		if (item instanceof PrintPackage){
			PrintPackage pack = project.getSizeLayout(newSelection.getId());
			if(pack != null)
				newSelection = pack;
                cropMask.setImageSizeId(newSelection.getId());
			ItemGroup g = null;
			ArrayList tools = new ArrayList();

		   //iterate through the items in the package calculate new cropmasks for them
		    Set keys=((PrintPackage)newSelection).getSizeCounts().keySet();
            for(Iterator keyIter=keys.iterator();keyIter.hasNext();)
            {
				final PrintSize itemSize=(PrintSize)keyIter.next();
				//remember the current crop rect
				Rectangle2D.Double old= new Rectangle2D.Double(cropMask.getCropRect().getX(),cropMask.getCropRect().getY(),cropMask.getCropRect().getWidth(),cropMask.getCropRect().getHeight());
				applyCropMask(itemSize, type, cropMask);
				// The first member whose aspect exactly equals the package's becomes the group;
				// every other member becomes a child tool attached after the loop.
				if ((newSelection.getAspect() == itemSize.getAspect()) && g == null){
					g = new ItemGroup(display, cropMask, editor, itemSize.getAspect(), (PrintPackage)newSelection);
				}
				else{
					CropTool tool = new CropTool(display, cropMask,editor ,itemSize.getAspect());
					tools.add(tool);
				}
				
			    cropMask.setCropRect(old);
            }
			g.setChildren(tools);
			g.isAtNaturalScale();
			display.setCropTool(g);
		}	
		else{
              cropMask.setImageSizeId(item.getId());
			  fitCropMask(item, type);
		   	  display.setCropTool(new CropTool(display,cropMask,editor,1));
		}
		currentItem =newSelection;
		editor.saveCurrentCropSet();
    editor.updateSizeButtons();
    editor.updateCropTypeButtons();
    }

    /**
     * Refits cropMask to item's aspect, starting from the editor's current crop rectangle. Type 1
     * uses a cover rectangle and type 2 a fit rectangle, and both record the type in orientation.
     * Type 3 with an aspect other than 1 reuses the remembered orientation and sets the mask type
     * back to it. Anything else gets a cover rectangle.
     */
    private void fitCropMask( PrintSize item,  int type){
			
		double currentScale = editor.getCropDisplaySize() ;// set from display
		Rectangle2D old = editor.getCropMask().getCropRect();
		if(type == 1){
			cropMask.setCropRect(CropSet.computeCoverRect(old, item.getAspect(), picture.getSize()));
			orientation = cropMask.getType();
		}
		else if(type == 2){
				cropMask.setCropRect(CropSet.computeFitRect(old, item.getAspect(), picture.getSize()));
				orientation = cropMask.getType();
		}
		else if(type == 3 && item.getAspect() != 1 && orientation != 3 ){
			//reuse the last non-square orientation
				if(orientation == 1){
					cropMask.setCropRect(CropSet.computeCoverRect(old, item.getAspect(), picture.getSize()));
					cropMask.setType(orientation);
				}
				else{
					cropMask.setCropRect(CropSet.computeFitRect(old, item.getAspect(), picture.getSize()));
					cropMask.setType(orientation);
				}
		}
		else
			cropMask.setCropRect(CropSet.computeCoverRect(old, item.getAspect(), picture.getSize()));
		// diff marks a direction that disagrees with the picture's shape: type 1 on a picture with
		// aspect below 1, or type 2 above 1. For example, type 1 on a 0.75 picture at scale 0.5
		// skips fitAspect, while at scale 1.0, or on a rotated mask, fitAspect runs.
		boolean diff = false;
		if((type == 1) && picture.getAspectRatio() < 1)
			diff = true;
		else if((type == 2) && picture.getAspectRatio() > 1)
			diff = true;
		if(cropMask.isRotated() || !diff || (diff && (currentScale > .99))){
			CropSet.fitAspect(cropMask.computeAspectRatio(picture.getSize()), currentScale, editor.getDisplayPane().getPreferredImageSize(), cropMask, false);
		}
      
	}


	/**
	 * Directions 1 and 2 choose cover or fit as in fitCropMask, but act on cropToFit. Any other
	 * direction defers to the editor's crop type index: 1 means cover, anything else fit, and the
	 * index becomes the type. With index -1 the picture decides: aspect 1.0 or wider gets cover
	 * and type 1, narrower gets fit and type 2.
	 */
	private void applyCropMask( PrintSize size, int cropDir, CropSet cropToFit){

		Rectangle2D old = cropToFit.getCropRect();
		if(cropDir==1){
			cropToFit.setCropRect(CropSet.computeCoverRect(old, size.getAspect(), picture.getSize()));
			orientation = cropToFit.getType();
		}
		else if(cropDir == 2){
			cropToFit.setCropRect(CropSet.computeFitRect(old, size.getAspect(), picture.getSize()));
			orientation = cropToFit.getType();
		}
		else if((editor.getCropTypeIndex()) != -1){
			if(editor.getCropTypeIndex()==1)
				cropToFit.setCropRect(CropSet.computeCoverRect(old, size.getAspect(), picture.getSize()));
			else
				cropToFit.setCropRect(CropSet.computeFitRect(old, size.getAspect(), picture.getSize()));
			cropToFit.setType(editor.getCropTypeIndex());
		}
		else{
			if(picture.getAspectRatio()>=1){
				cropToFit.setCropRect(CropSet.computeCoverRect(old, size.getAspect(), picture.getSize()));
				cropToFit.setType(1);
			}
			else{
				cropToFit.setCropRect(CropSet.computeFitRect(old, size.getAspect(), picture.getSize()));
				cropToFit.setType(2);
			}
		}

	}

	/**
	 * Only stores the picture; the fields stay as they are until setCropMask or updateFields runs.
	 */
	public void setPicture(ImageData p){
		updating = true;
		picture =p;
		updating =false;
	}

	public void setOrder(OrderProcessor rule){
		order=rule;
	}

	public OrderProcessor getOrder(){
		return order;
    }

    /**
     * Reapplies the selection for currentItem; does nothing while it is still null.
     */
    public void refreshSelection(){
        selectItem(currentItem);
    }

	/**
	 * Captures the last text typed into the selected field
	 */
	public void captureText()
	{
		// Requires selectedField to be non-null.
		lastText = selectedField.getText();
	}
	
	public void setFocusedItem(PrintSize val)
	{
		focusedItem= val;
	}
	
	/**
	 * Rebuilds the rows for the current project, then reloads quantities through setCropMask with
	 * the mask already held.
	 */
	public void refreshAll(ArrayList pictures){
		setProject(project);
		setCropMask(cropMask);
	}

	/**
	 * A null mask is ignored, keeping the previous mask and field contents.
	 */
	public void setCropMask(CropSet mask){
	    if(mask != null){
			cropMask=mask;
			updateFields();
		}
	}


	/**
	 * Reuses a single CropTypeOrder and calls its run method directly, so the pass finishes on the
	 * calling thread before this method returns.
	 */
	public void applyOrientation(CropSet mask,  int cropDir)
    {
		cropMask=mask;
		if(orderThread == null){
			orderThread = new CropTypeOrder();
		}
		orderThread.mode = cropDir;
		orderThread.run();

	}

	/**
	 * Re-registers every nonzero row under the current mask by removing and then re-adding the
	 * same quantity through the order. Text that does not parse counts as 0 and is skipped, so
	 * empty rows cause no order calls.
	 */
	private class CropTypeOrder extends Thread{
		public int mode;

		private CropTypeOrder(){
			mode = -1;
		}

		public synchronized void run(){
			int cropDir = cropMask.getType();
			Rectangle2D o=null;
			CropSet crop=null;
			CropSet show= null;
			Enumeration enumeration = fieldsByItem.keys(); 

			while(enumeration.hasMoreElements()){
				PrintSize size =(PrintSize)enumeration.nextElement();
				JTextField f=(JTextField)fieldsByItem.get(size);
				int val=0;
				try{
					val =Integer.parseInt( f.getText());
				}
				catch (NumberFormatException e1){
						val=0;
				}
				if(val!=0){
					order.addQuantity(picture, cropMask, size, -val);
					order.addQuantity (picture, cropMask, size, val);
				}
			}
		}
	}


	/**
	 * On focus gain it saves the text for album crops (parent id 2). When another field is the
	 * selected one, it hands focus back to that field, scrolls it into view and selects its text.
	 * On focus loss it collapses the selection, so only the focused field shows highlighted text.
	 */
	private FocusAdapter createFocusListener(final PrintSize item, final JTextField field) 
	{
		return new FocusAdapter()
		{
			public void focusGained(FocusEvent e) 
			{
				if(cropMask.getParentId() == 2)
				{
					lastText = field.getText();
				}
				if ((selectedField != null) && !(e.getSource().equals(selectedField))){
					selectedField.requestFocus(true);
					panel.scrollRectToVisible(selectedField.getBounds());
					selectedField.selectAll();
				}
			}
			public void focusLost(FocusEvent e)
			{
				((JTextComponent) e.getSource()).select(0, 0);
			}
		};
	}

	private MouseAdapter createMouseListener(PrintSize item,JTextField field)
	{
		return new PopupListener(this,field,item);
	}

	private DocumentListener createDocumentListener(PrintSize item, JTextField field){
		return new QuantityListener(this,field,item);	

    }

	/**
	 * Adjusts crop and image services after a quantity change for item. A zero quantity removes
	 * this size's crop service, or the crop set's image services when isBwCropLevel is true, and
	 * then the picture's own services once it has no selection left. A nonzero quantity rewrites
	 * the stored crop service ids for this size and applies the bw or sepia service according to
	 * the mask's flags.
	 */
	public void updateOrder(PrintSize item, int val, Point zeroPt){
		if(val == 0){
			if(project.getLab().isBwCropLevel() == false)
				order.removeCropService(picture.getStorageKey(), String.valueOf(cropMask.getCropSetId()),item.getId(), false);
			else
				order.removeImageServices(picture.getStorageKey() + cropMask.getCropSetId());
			if (!order.hasSelection(picture)) 
			{
			    order.removeImageServices(picture.getStorageKey());
			}
		}
		else{
			if(project.getLab().isBwCropLevel() == false)
			{
				String services= order.getCropServicesContaining(picture.getStorageKey(),String.valueOf(cropMask.getCropSetId()));
				if(services != null && !"".equals(services))
				{
					// The stored value is a list of service ids that the lab splits; ids with no
					// matching option are dropped, and the rest are joined again with "--" between
					// them.
					ArrayList ids= project.getLab().splitValues( services);
					StringBuffer stillValidIds = null;
					for(Iterator i=ids.iterator();i.hasNext();)
					{
						String id=(String)i.next();
						OrderOption currentOption = project.getLab().getOrderServiceByKey(id);
						if(currentOption != null)
						{
							//check to see if this available to this image size
							if(!currentOption.getSizes().contains(item.getId()))
							{
								if(stillValidIds == null)
									stillValidIds = new StringBuffer();
								else
									stillValidIds.append("--");
								stillValidIds.append(id);
							}			
						}			
					}
					// Nothing is written when no id survives, because stillValidIds then stays
					// null.
					if(stillValidIds != null && !"".equals(stillValidIds.toString()))
					{
						order.putCropService(picture.getStorageKey(), String.valueOf(cropMask.getCropSetId()), item.getId(), stillValidIds.toString(), false);
					}
					else if (stillValidIds != null)
					{
						order.removeCropService(picture.getStorageKey(), String.valueOf(cropMask.getCropSetId()),item.getId(), false);
					}


				}
				// Resolution-checked masks get applyBwService and locked masks get
				// applySepiaService, for this one size only; the same choice is made below when
				// isBwCropLevel is true.
				if (cropMask.isResolutionChecked())
				{
					ArrayList z= new ArrayList();
					z.add(item);
					project.getLab().applyBwService(picture,cropMask,z, order,true);

				}
				else if(cropMask.isLocked())
				{
					ArrayList z= new ArrayList();
					z.add(item);
					project.getLab().applySepiaService(picture,cropMask,z,order,true);
				}

			}			
			else  if (cropMask.isResolutionChecked())
			{
				ArrayList z= new ArrayList();
				z.add(item);
				project.getLab().applyBwService(picture,cropMask,z,order,true);
			}
			else if(cropMask.isLocked())
			{
				ArrayList z= new ArrayList();
				z.add(item);
				project.getLab().applySepiaService(picture,cropMask,z,order,true);
			}

		}
		editor.updateServiceState();
	}

	/**
	 * Forces val to a multiple of item's order multiple and keeps prompting until the user types
	 * one. Zero passes straight through, and so does any value when the multiple is 1. Dismissing
	 * a prompt or leaving it empty returns 0. Each wrong entry is answered with a suggestion
	 * rounded to the nearest multiple.
	 */
	int validateQuantity(final PrintSize item, int val, Component parent){
			if(val ==0)
				return 0;
            int min = item.getOrderMultiple();
            if(min == 1)
                return val;
            if(val %min == 0)
                return val;

            int value=val;
            int numError = 0;
            while (val %min != 0){
				String msg = "<html>Please enter in a quantity <p>that is a multiple of " +min+".";
			    if(numError != 0)
				    msg = "<html>"+val+" is not a multiple of " +min+". <p>How about a quantity of " +String.valueOf(value)+"?";
            	
            	String[] opts = {"OK"};
            	String answer = SwingUtils.showInputDialog(parent, msg, "Enter Quantity", 3, 0, null, opts, opts[0], String.valueOf(value));
            										   	    
            	if(answer == null || "".equals(answer))
						return 0;

				int enteredVal = -1;
				// Unparsable text leaves enteredVal at -1, and a plain prompt asks again until a
				// number or a cancel arrives.
				while (enteredVal == -1){
				    try{
						enteredVal = Integer.parseInt(answer);
				    }
				    catch(Exception e){
						System.err.println(e);
				    }

				    if (enteredVal == -1){
						answer = JOptionPane.showInputDialog(this,"<html>Please enter in a whole number that is a multiple of " +min+".");
						if (answer == null || "".equals(answer))
							return 0;
				    }
				}
				val = enteredVal;
				// suggest the nearest multiple
				int rounded;
				// With min 4, entering 7 (remainder 3 > 2) suggests 8 and entering 5 (remainder 1)
				// suggests 4. Entering 1 rounds to 0, so min itself is suggested. The suggestion
				// only fills the next prompt; the loop ends only when the typed value is a
				// multiple.
				if((enteredVal %min) > (min/2))
					rounded = enteredVal + (min - (enteredVal %min));
				else
					rounded = enteredVal - (enteredVal %min);
				value = (rounded == 0) ? min : rounded;
				numError++;

			}

		return val;
	}

	/**
	 * Reloads every field's text and colour from order while updating is set, so
	 * QuantityListener ignores the resulting document events. A null crop mask leaves the fields
	 * as they are.
	 */
	public void updateFields(){
		if(cropMask == null)
			return;

		updating = true;
		Enumeration enumeration = fieldsByItem.keys(); 
		// An album crop (parent id 2) that already has any quantity locks every empty row.
		Boolean parentIsAlbum = cropMask.getParentId() == 2;
		Boolean parentToLock = false;
		PrintSize primarySize = null;
		double aspect = -1;
		ArrayList allQuantities = (order == null) ? new ArrayList() 
													  : order.getCropSetQuantities(picture, cropMask);
			
		// The first quantity the order reports fixes the reference aspect; when there is none, the
		// first positive row met in the loop sets it.
		if(allQuantities.size() > 0)
		{
			if (parentIsAlbum)
		    	parentToLock = true;
	        primarySize = ((ImageOrder.Qty)allQuantities.get(0)).size;
	        aspect = primarySize.getAspect();
		}

		while(enumeration.hasMoreElements()){
			PrintSize size =(PrintSize)enumeration.nextElement();
			JTextField field =(JTextField)fieldsByItem.get(size);
			int quantity = 0;

			quantity = ((order == null) ? 0
											: order.getQuantity(picture, cropMask, size));
            final boolean requireSameAspect = true;
			// Every row starts enabled and editable, then may be locked below.
			field.setEnabled(true);
			field.setEditable(true);
			if (quantity > 0)
			{
				if (aspect == -1)
				{
		        	aspect = size.getAspect();
				}
				field.setBackground(Color.YELLOW);
				field.setText(new Integer(quantity).toString());
			}
			else
			{
				field.setBackground(Color.white);
				field.setText(new Integer(quantity).toString());
			}
			if(parentIsAlbum && parentToLock && (quantity == 0))
			{
				field.setEditable(false);
				field.setBackground(SystemPreferences.isColorEdits() ? Color.lightGray : Color.white);
			}
			else if(requireSameAspect && (aspect != -1) &&  (quantity == 0)
					&&
					(	(Math.abs(aspect-size.getAspect()) > TOLERANCE) 
							||
						(size instanceof PrintPackage )
					)
				  ) 
			{
			    // Once a reference aspect exists, an empty row is locked if its aspect differs by
			    // more than TOLERANCE or if it is a package. For example, reference 1.5 locks an
			    // empty 1.25 row but not one at 1.505. Locked rows turn grey only when colour
			    // edits are on.
			    field.setEditable(false);
				field.setBackground(SystemPreferences.isColorEdits() ? Color.lightGray : Color.white);
			}
		}
		// Selects all the text of the last clicked field, then forgets it, so the focus listener
		// stops pulling focus back.
		if (selectedField != null)
		{
			selectedField.selectAll();
			selectedField = null;
		}
		updateTextColors();
		updating = false;
	}
	
	//Like updateFields, but leaves the field texts untouched
	public void updateFieldsQuietly()
	{
		// Unlike updateFields, it does not guard against a null cropMask or update text colours,
		// and selectedField survives while keepSelection is set, which QuantityListener holds
		// during its deferred edit.
		updating = true;
		Enumeration enumeration = fieldsByItem.keys(); 
		Boolean parentIsAlbum = cropMask.getParentId() == 2;
		Boolean parentToLock = false;
		PrintSize primarySize = null;
		double aspect = -1;
		ArrayList allQuantities = (order == null) ? new ArrayList() 
													  : order.getCropSetQuantities(picture, cropMask);
			
		if(allQuantities.size() > 0)
		{
			if (parentIsAlbum)
		    	parentToLock = true;
	        primarySize = ((ImageOrder.Qty)allQuantities.get(0)).size;
	        aspect = primarySize.getAspect();
		}

		while(enumeration.hasMoreElements()){
			PrintSize size =(PrintSize)enumeration.nextElement();
			JTextField field =(JTextField)fieldsByItem.get(size);
			int quantity = 0;

			quantity = ((order == null) ? 0
											: order.getQuantity(picture, cropMask, size));
            final boolean requireSameAspect = true;
			field.setEnabled(true);
			field.setEditable(true);
			if (quantity > 0)
			{
				if (aspect == -1)
				{
		        	aspect = size.getAspect();
				}
				field.setBackground(Color.YELLOW);
			}
			else
			{
				field.setBackground(Color.white);
			}
			if(parentIsAlbum && parentToLock && (quantity == 0))
			{
				field.setEditable(false);
				field.setBackground(SystemPreferences.isColorEdits() ? Color.lightGray : Color.white);
			}
			else if(requireSameAspect && (aspect != -1) &&  (quantity == 0)
					&&
					(	(Math.abs(aspect-size.getAspect()) > TOLERANCE) 
							||
						(size instanceof PrintPackage )
					)
				  ) 
			{
			    field.setEditable(false);
				field.setBackground(SystemPreferences.isColorEdits() ? Color.lightGray : Color.white);
			}
		}
		if (selectedField != null)
		{
			if (!keepSelection)
			{
				selectedField.selectAll();
				selectedField = null;
			}
		}
		updating = false;
	}

	/**
	 * Colours a row red when its size does not fit the crop's pixel dimensions for the mask type,
	 * unless the picture is a template; QuantityListener treats a red field as too low in
	 * resolution. Does nothing without a picture.
	 */
	public void updateTextColors()
	{
		if(picture == null)
			return;
		Rectangle2D rect = cropMask.toPixelRect(picture.getSize());
		Dimension dim = new Dimension((int)rect.getWidth(), (int)rect.getHeight());
		Enumeration enumeration = fieldsByItem.keys(); 
		int type = cropMask.getType();
		while(enumeration.hasMoreElements()){
			PrintSize size =(PrintSize)enumeration.nextElement();
			JTextField field =(JTextField)fieldsByItem.get(size);
			if(!size.fits(dim, type) && !picture.isTemplate()){
				field.setForeground(Color.red);
			}
			else
				field.setForeground(Color.black);
		}
	}

	/**
	 * Recolours rows as updateTextColors does, but also returns the rows that turn red now after
	 * being black and that hold something other than "0"; rows already red are left out. Returns
	 * null without a picture.
	 */
	@SuppressWarnings("unchecked")public Map getInvalidFields()
	{
	    if(picture == null)
			return null;
		Rectangle2D rect = cropMask.toPixelRect(picture.getSize());
		Dimension dim = new Dimension((int)rect.getWidth(), (int)rect.getHeight());
		Enumeration enumeration = fieldsByItem.keys(); 
		int type = cropMask.getType();
		Map m = new HashMap();
		while(enumeration.hasMoreElements()){
			PrintSize size =(PrintSize)enumeration.nextElement();
			JTextField field =(JTextField)fieldsByItem.get(size);
			if(!size.fits(dim, type) && !picture.isTemplate()){
				if(field.getForeground() == Color.black && !"0".equals(field.getText()))
					m.put(size, field);
				field.setForeground(Color.red);
			}
			else
				field.setForeground(Color.black);
		}
		return m;
	}

	/**
	 * Selects size, fits the mask to the size's minimum resolution and hands the mask to the
	 * active crop tool, then refreshes the red marks before repainting the display.
	 */
	public void commitQuantity(PrintSize size)
	{
		selectItem(size);

		cropMask.fitToSize( picture.getSize(), size.getMinResolution());
        editor.getActiveCrop().setCropModel(cropMask);

		getInvalidFields();

	

		editor.getDisplayPane().repaint();

	}
	public Dimension getPreferredScrollableViewportSize()
	{
		return getPreferredSize();
	}
	public int getScrollableBlockIncrement(Rectangle visibleRect, int orientation, int direction)
	{
		return 15;
	}
	/**
	 * Scrolls vertically only: the panel follows the viewport's width but keeps its own
	 * 22-pixels-per-row height, and unit and block steps are both 15 pixels.
	 */
	public boolean getScrollableTracksViewportHeight()
	{
		return false;
	}
	public boolean getScrollableTracksViewportWidth()
	{
		return true;
	}
	public int getScrollableUnitIncrement(Rectangle visibleRect,	int orientation,int direction)
	{
		return 15;
	}
}
