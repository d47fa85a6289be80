package com.torberel.client;

import com.torberel.utils.CropSet;
import com.torberel.utils.ImageData;
import com.torberel.utils.ImageUtils;
import com.torberel.utils.PrintSize;

import java.awt.Color;
import java.awt.Component;
import java.awt.Image;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.ToolTipManager;
import javax.swing.border.SoftBevelBorder;

import info.clearthought.layout.TableLayout;

/**
 * A row of thumbnails, one for each crop and print size ordered for this image, kept in step with
 * the Project's order.
 */
public class OrderPanel3 extends JPanel
implements
ImageProject.OrderListener {
	
	private static final int ROW_HEIGHT = 50;
	private static final int GAP = 20;
	
	private ArrayList thumbs = null;

	private ImageEditPanel controller = null;
	private ImageData data = null;
	private TableLayout layout = null;
    private OrderPanel3.OrderThumb selected = null;

	
	public OrderPanel3(ImageEditPanel controller, ImageData data, ImageProject project) {
		
		this.controller = controller;
		this.data = data;
		
		thumbs = new ArrayList();

		project.addOrderListener(this);
		
		initLayout();
	}
	
    /**
     * A thumb at list index n takes layout slot 2n and its gap takes 2n+1; for example the third
     * thumb (n=2) uses slots 4 and 5. A thumb without an image is neither shown nor tracked.
     */
    public void addThumb(OrderPanel3.OrderThumb it) {
    	if ((it.getImage() != null)) {
    		//add it
    		layout.insertColumn(thumbs.size()*2, ROW_HEIGHT);
    		layout.insertColumn((thumbs.size()*2)+1, 5);

    		//add it
    		add(it, (thumbs.size()*2) + ", 0");//two layout slots for each order item (thumb and gap)
    		invalidate();
    		validate();
    		
    		// Appended only after the slots are placed, because thumbs.size() above must still be
    		// the count before this thumb.
    		thumbs.add(it);
    	}
	}
    
    public void removeThumb(OrderPanel3.OrderThumb it) {
		//remove it
		boolean removed = false;//o(n)
		Component[] comps = getComponents();
		for (int i=0; ((i < comps.length) && (removed == false)); i++) {
			// Every child of this panel is an OrderThumb, because addThumb is the only place that
			// adds children.
			OrderPanel3.OrderThumb t = (OrderPanel3.OrderThumb) comps[i];
			if (t.equals(it)) {
				remove(i);
				removed = true;
			}
		}
		
		int indexOf = -1;
		if ((indexOf = thumbs.indexOf(it)) >= 0) {
			layout.deleteColumn((indexOf*2)+1);
			layout.deleteColumn((indexOf*2));
		}
		
		invalidate();
		validate();
		repaint();

		// Removed from thumbs last: the index above must be found while the thumb is still in the
		// list.
		thumbs.remove(it);
	}
    
    public boolean containsThumb(OrderPanel3.OrderThumb it) {
    	return thumbs.contains(it);
    }

    public boolean isEmpty() {
    	if (thumbs.size() == 0)
    		return true;
    	
    	return false;
    }
    
    public OrderPanel3.OrderThumb getSelected() {
		return selected;
	}
    
    public OrderPanel3.OrderThumb getThumb(OrderPanel3.OrderThumb it) {
    	// Callers check containsThumb first; for an absent thumb indexOf gives -1 and get(-1)
    	// throws IndexOutOfBoundsException.
    	return (OrderThumb)thumbs.get(thumbs.indexOf(it));
    }
 
    ////////////////////////////////////////////////////////////////////////////
    // order listener interface implementation
    
	public void onOrderChanged(OrderProcessor order) {
		
		if (order.getImageSelection(data) == null) {
			//we know it will be empty since there is no collection
			for (int i = thumbs.size()-1; i >= 0 ; i--) {
				removeThumb((OrderThumb)thumbs.get(i));//o(n)
			}
			
			return;//if nothing to selected; this way, empty list will be fully cleared
		}
		
		//benchmark old method (2) or new method(1)?
		boolean useNewMethod = true;
		
		long start = System.currentTimeMillis();
		if (useNewMethod == true) {
			//new method
			//clone list of thumbs and remove items that remain in selection list
			ArrayList<ImageOrder.Qty> list = null;
			list = order.getImageSelection(data).getQtys();
			
			//clone thumb list
			LinkedList<OrderThumb> thumb2 = new LinkedList(thumbs);
			
			for (Iterator<ImageOrder.Qty> it = list.iterator(); it.hasNext();) {
				ImageOrder.Qty qty = it.next();
				//add thumb (most of the time performs update since selections are already there)
				setQuantity(qty.crop, qty.size, qty.count);
				
				// Each probe renders and scales a thumbnail before it is compared.
				thumb2.remove(new OrderThumb(qty.crop, qty.size, qty.count));
			}

			//remove thumbnails that are no longer in the selection
			for (Iterator<OrderThumb> it = thumb2.iterator(); it.hasNext();) {
				OrderThumb it2 = it.next();
				//set count to 0
				setQuantity(it2.getItem(), it2.getOption(), 0);
			}
		} else {
			//old method: recreate everything every time selection changes!!!
			//remove everything
			LinkedList<OrderThumb> thumb2 = null;
			
			//removes items from list
			for (int i = thumbs.size()-1; i >= 0 ; i--) {
				removeThumb((OrderThumb)thumbs.get(i));//o(n)
			}
			
			//get current selection of thumbnails
			for (Iterator it = order.getImageSelection(data).getQtys().iterator(); it.hasNext();) {
				ImageOrder.Qty  qty = (ImageOrder.Qty)it.next();
				//add thumb (most of the time performs update since selections are already there)
				setQuantity(qty.crop, qty.size, qty.count);
			}
		}
		long end = System.currentTimeMillis()-start;
	}
    
    /**
     * A count below 1 removes an existing thumb and does nothing for a missing one. A new thumb
     * with a positive count is added and then selected through addItem.
     */
    private void setQuantity(CropSet crop, PrintSize size, int count) {
		//add it
		OrderPanel3.OrderThumb it = new OrderPanel3.OrderThumb(crop, size, count);

		if (containsThumb(it)) {
			it = getThumb(it);
			if (count < 1) {
				removeThumb(it);
			} else
				it.setCount(count);
		} else if (count > 0) {
			addThumb(it);
			addItem(crop, size);
		}
    }

	public void addItem(CropSet item, PrintSize option) {

		selectItem(item, option, true);
    }
	
	/**
	 * A probe with count 1 finds the shown thumb. selected is the found thumb, or the unmatched
	 * probe when nothing matched.
	 */
	public void selectItem(CropSet item, PrintSize option, boolean focus) {
		
		OrderPanel3.OrderThumb it = new OrderPanel3.OrderThumb(item, option, 1);

		if (containsThumb(it)) {
			if (focus == true)
				clearSelection();
			it = getThumb(it);
			it.setHighlighted(true);
			scrollRectToVisible(it.getBounds());
			controller.getOrderPanel().setFocusedItem(option);
		}
		
		this.selected = it;
	}

    public void clearSelection() {
    	OrderPanel3.OrderThumb item = null;
    	for (int i=0; i < thumbs.size(); i++) {
    		item = (OrderPanel3.OrderThumb)thumbs.get(i);
    		item.setHighlighted(false);
    	}

    	this.selected = null;
	}


    public void refresh() {
        refreshImages(controller.getCropMask());
	}
    
    public void refreshImages(CropSet item) {
    	//whenever changing image, check dimensions for cropping
    	//whenever changing crop size, if image already chosen, check dimensions
    	
    	//change image or one of its crops
    	if ((data == null) || (item == null)) return;

    	//get changed crops
    	Image img = null;
    	Image s = null;
    	
    	//instead of updating all thumbs, just 
    	//get thumb that matches crop that is being changed
		for (OrderPanel3.OrderThumb thumb : (ArrayList<OrderPanel3.OrderThumb>)thumbs) {
			// Only thumbs holding this very CropSet object are rebuilt, since this compares by
			// identity; an equal but different CropSet is skipped.
			if (item == thumb.getItem()) {

				//regenerate image
				img = data.renderThumbnailCrop(thumb.getItem());
				
				// The longer side is scaled to 42 px and -1 keeps the aspect ratio, so 120x80
				// becomes 42x28; a square image takes the portrait branch.
				if (img.getWidth(null) > img.getHeight(null))//landscape
					s = img.getScaledInstance(42, -1, Image.SCALE_DEFAULT);
				else//portrait
					s = img.getScaledInstance(-1, 42, Image.SCALE_DEFAULT);

				//replace image
				thumb.setImage(s);
				thumb.rebuild();
			}
		}
	}

    public void rescaleImages() {
    	//whenever changing image, check dimensions for cropping
    	//whenever changing crop size, if image already chosen, check dimensions
    	
    	//change image or one of its crops
    	if (data == null) return;

    	Image img = null;
    	Image s = null;
    	
    	//update all thumbs
		for (OrderPanel3.OrderThumb thumb : (ArrayList<OrderPanel3.OrderThumb>)thumbs) {
			//regenerate image
			img = data.renderThumbnailCrop(thumb.getItem());
			
			if (img.getWidth(null) > img.getHeight(null))//landscape
				s = img.getScaledInstance(42, -1, Image.SCALE_DEFAULT);
			else//portrait
				s = img.getScaledInstance(-1, 42, Image.SCALE_DEFAULT);

			//replace image
			thumb.setImage(s);
			thumb.rebuild();
		}
	}
    
    /**
     * The matched thumb goes through select(), which also updates the controller, and every other
     * thumb loses its highlight.
     */
    public void deselectItem(CropSet item, PrintSize option) {
    	
		OrderPanel3.OrderThumb it = new OrderPanel3.OrderThumb(item, option, 1);

		if (containsThumb(it)) {
			it = getThumb(it);
			it.select();
			for (int i = 0; i < thumbs.size(); i++) {
				OrderPanel3.OrderThumb testIt = (OrderPanel3.OrderThumb)thumbs.get(i);
				if (!testIt.equals(it))
					testIt.setHighlighted(false);
			}
		}
    }


	////////////////////////////////////////////////////////////////////////////////
	////////////////////////////////////////////////////////////////////////////////
	//gui creation
	
	private void initLayout() {
		//list of thumbs (use images), one layout slot added per thumb and gap
		double[][] sizes = {{},
				 			{TableLayout.FILL}};
		// Starts with no columns and one FILL row; addThumb adds columns.
		layout = new TableLayout(sizes);
		setLayout(layout);
		
		setBorder(BorderFactory.createLineBorder(Color.gray, 0));
		setBackground(Color.white);
	}

    
	////////////////////////////////////////////////////////////////////////////////
	////////////////////////////////////////////////////////////////////////////////
	////////////////////////////////////////////////////////////////////////////////
    
    public class OrderThumb extends JPanel {
		
		private CropSet item = null;
		private PrintSize option = null;
		
		private int count = 0;
		private Image image = null;
		private JLabel countLabel = null;

		public OrderThumb() {
			setBackground(Color.white);
			setBorder(new SoftBevelBorder(SoftBevelBorder.RAISED));
			
			//impl mouse listener for selecting thumbnails
			addClickListener();
			
			ToolTipManager.sharedInstance().registerComponent(this);
		}

		public OrderThumb(CropSet i, PrintSize o, int c) {
			this.item = i;
			this.option = o;

			this.count = c;
			
			//handle color scheme
			setBackground(normalColor(i.getParentId()));
			
			// When data is null, image and countLabel stay null, so addThumb will not show this
			// thumb.
			if (data != null ) {
				
				image = data.renderThumbnailCrop(i);
				
				if (image.getWidth(null) > image.getHeight(null))//landscape
					image = image.getScaledInstance(42, -1, Image.SCALE_DEFAULT);
				else//portrait
					image = image.getScaledInstance(-1, 42, Image.SCALE_DEFAULT);
				
				build();
			} else System.err.println("IData is null!");
			
			//handle special selected item tag
			setBorder(new SoftBevelBorder(SoftBevelBorder.RAISED, Color.gray, Color.black));

			//impl mouse listener for selecting thumbnails
			ToolTipManager.sharedInstance().registerComponent(this);
			addClickListener();
		}
		
			
		public OrderThumb(BufferedImage img) {
			//handle color scheme
			setBackground(Color.white);
			
			if (img.getWidth(null) > img.getHeight(null))//landscape
				image = img.getScaledInstance(42, -1, Image.SCALE_DEFAULT);
			else//portrait
				image = img.getScaledInstance(-1, 42, Image.SCALE_DEFAULT);
			
			build();
			
			//impl mouse listener for selecting thumbnails
			addClickListener();
		}
		
		public void build() {
			// One column and four rows: the image in row 1, the label in row 3, with FILL rows 0
			// and 2 as spacing.
			double[][] sizes = {new double[] {TableLayout.FILL},
		 			new double[] {TableLayout.FILL, TableLayout.PREFERRED, TableLayout.FILL, TableLayout.PREFERRED}};
			setLayout(new TableLayout(sizes));
			
			BufferedImage bufferedImage = ImageUtils.toBufferedImage(image);
			// A locked item gets the lookup table and is not also turned to grayscale.
			if ((item != null) && item.isLocked()) {
				bufferedImage = ImageUtils.applyLookupTable(bufferedImage);
			}
			else if ((item != null) && item.isResolutionChecked()) {
				bufferedImage = ImageUtils.toGrayscale(bufferedImage);
			}
			JLabel thumb = new JLabel(new ImageIcon(bufferedImage));
			
			thumb.setBorder(BorderFactory.createLineBorder(Color.gray, 1));
			add(thumb, "0,1,c,c");
			
			String description = (option == null) ? "" : option.getDescription();
			// TEXT COUNT
			if ((count > 100) || 
			   ((description.length() < 5) == false) || 
			   ((count > 10) && ((description.length() < 4) == false))) {
				countLabel = new JLabel("<html><p align=center><font size=-3>(" + count + ")-" + description + "</font></p></html>");
			}
			else {
				countLabel = new JLabel("<html><p align=center><font size=-2>(" + count + ")-" + description + "</font></p></html>");
			}
			countLabel.setBackground(Color.white);
			countLabel.setHorizontalAlignment(JLabel.CENTER);
			countLabel.setVerticalAlignment(JLabel.CENTER);
			add(countLabel, "0,3,c,c");
			
			invalidate();
			validate();
			
			bufferedImage.flush();
		}
		
		//called when changing fundamental characteristics of the item (cropping area)
		//-Adjusts display to match new data
		//-Keeps the highlight if the item was selected
		public void rebuild() {
			// The highlight is read from the background colour before removeAll(); Color.equals
			// compares RGB, so selectedColor must give an equal colour for the same parent id.
			boolean selected = (getBackground().equals(selectedColor(item.getParentId())));

			removeAll();
			build();
			
			// Reapplied after build because build makes a new countLabel with the default
			// foreground.
			setHighlighted(selected);
		}

		/**
		 * Needs build to have run first, since countLabel is created there.
		 */
		public void setCount(int count) {
			this.count = count;
			
			// TEXT COUNT
			if ((count > 100) || 
			   ((option.getDescription().length() < 5) == false) || 
			   ((count > 10) && ((option.getDescription().length() < 4) == false))) {
				countLabel.setText("<html><p align=center><font size=-3>(" + count + ")-" + option.getDescription() + "</font></p></html>");
			}
			else {
				countLabel.setText("<html><p align=center><font size=-2>(" + count + ")-" + option.getDescription() + "</font></p></html>");
			}

		}

		public PrintSize getOption() {
			return option;
		}
		
		public CropSet getItem() {
			return item;
		}
		
		public Image getImage() {
			return image;
		}
		
		public void setImage(Image image) {
			this.image = image;
		}
		
		/**
		 * Two thumbs are equal when their items are equal and their options have the same
		 * toString(); count and image are ignored, so a probe built with any count finds the shown
		 * thumb.
		 */
		public boolean equals(Object o) {
			if ((o == null) || (! (o instanceof OrderThumb)) || ((((OrderThumb) o).getItem() == null)) || (((OrderThumb) o).getOption() == null)) {
				return false;
			} else if ((((OrderThumb) o).getItem().equals(this.getItem()) == false) || 
			(  ((OrderThumb) o).getOption().toString().equals(this.getOption().toString()) == false)) {
					//data is different
				return false;
			}
			
			return true;
		}

		public void setHighlighted(boolean highlight) {
			if (highlight == true) {
				setBackground(selectedColor(item.getParentId()));
				countLabel.setForeground(Color.white);
			} else {
				setBackground(normalColor(item.getParentId()));
				countLabel.setForeground(Color.black);
			}
		}

		public void select() {

			OrderThumb it = this;
			
			it.item = it.getItem();
			
			it.setHighlighted(true);
			
	    	//set corresponding crop mask to cropping mode
	    	controller.setCropMask(item);
	    	
			//set corresponding item in pricing list
			controller.getQtyPanel().addItem(it.getItem(), it.getOption());
			
			controller.getOrderGrid().selectItem(it.getOption());

	    	//force update of dispay when using resolution checker or when using color adjust
			CropSet item = controller.getCropMask();
	    	// The display is refreshed only when that mask is resolution-checked or locked.
	    	if (((item != null) && (item.isResolutionChecked() == true)) || ((item != null) && (item.isLocked() == true))) {
	    		controller.getDisplayPane().refreshDisplay();
	    		controller.repaint();
	    	}
	    	
	    	//focus on the pricing field
			focusOption();
			
		}

		// Use to focus on the field in Select Printing panel
		protected void focusOption() {
    		OrderThumb it = this;
	    		
	    	OrderPanel orderGrid = controller.getOrderGrid();

	    	//search for option text description in display
			Component[] comps = orderGrid.getComponents();
			boolean set = false; 
			for (int j=0; ((j < comps.length) && (set == false)); j++) {
				Component comp = comps[j];
				if (comp instanceof JLabel) {
					// Only the first label whose text equals the option description is used; its
					// labelFor must be a JTextField. With no match, nothing gets focus.
					if (((JLabel)comp).getText().equals(it.getOption().getDescription())) {
							
				    	//set focus
						((JTextField)((JLabel)comp).getLabelFor()).requestFocusInWindow();
						//scroll to item
						orderGrid.scrollRectToVisible(((JTextField)((JLabel)comp).getLabelFor()).getBounds());
						set = true;
					} 
				}
			}
		}

		public void addClickListener() {
			addMouseListener(new MouseAdapter() {
                public void mousePressed(MouseEvent e) {
                	// The source is always this thumb, since the listener is registered on it.
                	OrderPanel3.OrderThumb it = (OrderPanel3.OrderThumb)e.getSource();
                	it.select();
                }
            });
		}
		
		public String getToolTipText() {
			return getToolTipText(null);
		}
		
		public String getToolTipText(MouseEvent e) {
			String tip = toString();
			// An empty toString(), when item or option is null, gives null, so no tooltip shows.
			return (tip == null || "".equals(tip) ? null : tip);
		}
		
		public String toString() {
	    	if ((item != null) && (getOption() != null))
				return (item.toString() + ": " + "(" + count + ")-" + getOption().getDescription());
			else
				return "";
	    }

	  /**
	   * Parent ids 2, 3 and 4 each get their own colour, and every other id gets blue; the type
	   * argument is not read.
	   */
	  private Color selectedColor(int type) {
		Color selected = Color.blue;
		if (item.getParentId() == 2) {
			selected = new Color(230, 0, 0);
		} else if (item.getParentId() == 3) {
			selected = new Color(200, 180, 130);
		} else if (item.getParentId() == 4) {
			selected = new Color(0, 150, 0);
		}
		  
		return selected;
		}
		
	  	private Color normalColor(int type) {
	  		Color normal = Color.white;
			if (item.getParentId() == 2) {
				normal = new Color(255, 230, 230);
			} else if (item.getParentId() == 3) {
				normal = new Color(255, 255, 230);
			} else if (item.getParentId() == 4) {
				normal = new Color(230, 255, 230);
			}	  		
	  		
	  		return normal;
	  	}	  	
	}
    
}
