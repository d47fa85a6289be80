package com.torberel.client.album;

import com.torberel.client.HasGroup;
import com.torberel.client.ImageCompareView;
import com.torberel.client.ImageMain;
import com.torberel.client.ImageProject;
import com.torberel.client.group.ImageGroup;
import com.torberel.client.group.NamedGroup;
import com.torberel.client.group.RankingGroup;
import com.torberel.ui.ColorComboBox;
import com.torberel.utils.ImageData;
import com.torberel.utils.KeyboardShortcutQueue;
import com.torberel.utils.SwingUtils;
import com.torberel.utils.SystemPreferences;

import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.Iterator;

import javax.swing.AbstractAction;
import javax.swing.ActionMap;
import javax.swing.InputMap;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.KeyStroke;

import info.clearthought.layout.TableLayout;

/**
 * A panel which can display images, providing that it knows what images
 * to display. The images are displayed in a single horizontally scrolling row.
 * 
 * Group changes
 * Currently this class listens for changes on the available groups and then applies
 * those changes by reloading the dropdown box.
 * 
 * It has some logic for maintaining which group was selected before this change
 * */
public class LightTablePanel extends JPanel implements HasGroup, ImageGroup.ImageGroupListener 
{
    /**
     * Keeps a reference to the Image Main app
     */
    protected ImageMain 		app             = null;
	
	/**
	 * The ImageProject this panels holds images for 
	 */
	protected ImageProject 		album 			= null;
	
	/**
	 * Combo box for selecting the image group to display
	 */
	protected ColorComboBox 	groupSelector 	= null;
	
	/**
	 * The panel onto which images are displayed
	 */
	protected AlbumTable 		imageList 		= null;
	
	/**
	 * Whether this panel is in compare images mode
	 */
	protected boolean 			compareMode 	= false;
	
	private JScrollPane scrollPane = null;
	
	/**
	 * whether or not this panel is the active/foreground panel
	 */
	private boolean 			active 			= false;
	
	/**
	 * Keeps track of the owner for key stroke registration
	 * */
	private Window owner = null;
	
	public LightTablePanel(Window owner)
	{
		this(owner,false);
	}
	
	public LightTablePanel(Window owner, boolean imageCompare)
	{
		// app and album are set before buildLayout, which reads the project to fill the group
		// selector.
		this.app = ImageMain.instance; 
		this.owner = owner;
		this.album = app.getProject();
	    this.compareMode = imageCompare;				
	    // This must run before showImages and the key listeners, which use the groupSelector and
	    // imageList created here.
	    buildLayout();
		if (app.getProject() != null)
		{
			showImages(collectSelectedImages());
		}
		
		// One listener per ranking group is added to imageList. Each key press is offered to all
		// of them, and every group whose key matches applies its ranking to the selected images.
		if(ImageMain.isThirdEdition && album!=null){
			ArrayList al = album.getRankings();
			for(int i = 0;i<al.size();++i){
				final RankingGroup rankingGroup = (RankingGroup)al.get(i);
				class RankingKeyListener extends KeyAdapter {
					final LightTablePanel outer;
					
					private final RankingGroup group;
					
					RankingKeyListener()
					{
						outer = LightTablePanel.this;
						group = rankingGroup;
					}
				
					public void keyPressed(KeyEvent e)
					{
						if(group.matchesKey(e.getKeyCode()))
						{
							group.addImages(outer.imageList
									.getSelectedImages());
							outer.imageList.invalidate();
							outer.imageList.validate();
							outer.imageList.repaint();
						}
					}
		               
				}
				KeyAdapter k = new RankingKeyListener();
				imageList.addKeyListener(k);
			}
		}
		registerKeyBindings();
	}
	
	/*
	 * Creates the visual display of the panel. 
	 */
	protected void buildLayout()
	{
		// Create the main panel
		final double FILL = TableLayout.FILL;
		// Column 0 is a 5 px margin. The rows are 0, the selector bar (22 on macOS, else 20), 0,
		// and the image list, which spans both columns of the last row.
		final double[][] mainDimension =		{
		    {5, FILL },//Columns
		    { 0,SystemPreferences.isMacOs ? 22:20,0,FILL} //Rows
			};
		this.setLayout(new TableLayout(mainDimension));
				
		// Create the group selection panel
		final double GAP = TableLayout.PREFERRED;
		final double[][] controllerSize = {
				{ GAP,GAP,FILL}, //Columns
				{ FILL} //Rows
				};
		JPanel groupSelectionPanel = new JPanel(
				new TableLayout(controllerSize));

		
		//Group Selection
		groupSelector = new ColorComboBox();
		ImageProject project = app.getProject();
		if (project != null)
		{
		    project.fillGroupComboBox(groupSelector,compareMode,false);
		}
		groupSelector.addItemListener(new ItemListener() 
			{
				public void itemStateChanged(ItemEvent e)
				{
					//If it was selected, reload the images to display for the
					//current group
					if (e.getStateChange() == ItemEvent.SELECTED){
						showImages(collectSelectedImages());
					}
				}
			}
		);
		
		//Construct the group panel and add it
		groupSelectionPanel.add(new JLabel("Image Groups: "),"0,0");
		groupSelectionPanel.add(groupSelector,"1,0");
		this.add(groupSelectionPanel,"1,1");
	    
		// Create the image list/table
		imageList = new AlbumTable(this); //The read only panel
		
		//Create the scroll pane for the image list
		scrollPane = new JScrollPane(imageList);
		// The images form a single row, so only horizontal scrolling is offered.
		scrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_NEVER);
		scrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_ALWAYS);
		scrollPane.setAutoscrolls(false);
		this.add(scrollPane,"0,3,1,3");

        this.validate();
	}
	
	protected void registerKeyBindings()
	{
	    AbstractAction findImageAction = new AbstractAction()
	    {
	        public void actionPerformed(ActionEvent e)
	        {
	            // The modifiers must equal Ctrl exactly, so Ctrl pressed with another modifier
	            // does not trigger the find. The actions run only while this panel is marked
	            // active, since the keys are bound through the owner window.
	            if(e.getModifiers() == KeyEvent.CTRL_MASK &&
	                    isActive(LightTablePanel.this))
	            {
	                findImage();
	            }
	        }
	    };
	    
	    AbstractAction compareAction = 
	    	new AbstractAction()
	    	{
	    	    public void actionPerformed(ActionEvent e)
	    	    {
	    	        if(isActive(LightTablePanel.this))
	    	        {
	    	           compareSelected();
	    	           
	    	        }
	    	    }
	    	};
	    
	    InputMap im = KeyboardShortcutQueue.getInstance().
            getInputMap(owner);
	    // Ctrl+F, Ctrl+H and Ctrl+G all open the same find action, and F5 compares.
	    im.put(KeyStroke.getKeyStroke(KeyEvent.VK_F,KeyEvent.CTRL_MASK),"LightTableFind");
	    im.put(KeyStroke.getKeyStroke(KeyEvent.VK_H,KeyEvent.CTRL_MASK),"LightTableFind");
	    im.put(KeyStroke.getKeyStroke(KeyEvent.VK_G,KeyEvent.CTRL_MASK),"LightTableFind");
	    im.put(KeyStroke.getKeyStroke(KeyEvent.VK_F5,0),"LightTableCompare");
	    ActionMap am = KeyboardShortcutQueue.getInstance().
	    getActionMap(owner);
	    am.put("LightTableFind",findImageAction);
	    am.put("LightTableCompare",compareAction);
	}
	
	/**
	 * Displays a collection of images in its designated area.
	 * @param toShow The ArrayList of images to be displayed 
	 * */
	public void showImages(ArrayList toShow)
	{
	  // Templates are hidden only outside compare mode. A null list is passed through unfiltered.
	  if(!compareMode){
	    if(toShow != null)
	      toShow = filterHidden(toShow);
	  }
		/*Pass along the list to the image viewing panel for
		 * display of the images*/
		imageList.setImages(toShow);
		imageList.invalidate();
		imageList.validate();
		imageList.repaint();
		invalidate();
      	validate();
      	repaint();
	}
	
    /**
     * Utility method used to prevent template images from being displayed
     */
	private ArrayList filterHidden(ArrayList toShow)
	{
	  // Filtering a copy leaves the caller's list untouched and avoids changing the list being
	  // iterated. Each element must be an ImageData.
	  ArrayList current = new ArrayList(toShow);
	  //use the iterator to check each image for whether it is a template
	  for(Iterator iter = toShow.iterator();iter.hasNext();){
	    Object image = iter.next();
	    if (((ImageData)image).isTemplate())
	    {
	      current.remove(image);
	    }
	  }
	  return current;
	}
	
	
	
	/**
	 * Collects the images of the selected group and listens for changes
	 * on that group only.
	 * @return ArrayList The images of the selected group
	 * */
	public ArrayList collectSelectedImages()
	{
		
		// Stop listening to changes on all inactive groups
		
		for (int i = 0; i < groupSelector.getItemCount(); i++){
			// Only the selected group keeps this panel as a listener, so changes to other groups
			// do not reload the view.
			if (groupSelector.getSelectedIndex() != i){
				ImageGroup groupToCancel = (ImageGroup) groupSelector.getItemAt(i);
				groupToCancel.removeListener(this);
			}
		}
		
		//Listen to changes on active group
        ImageGroup item = (ImageGroup)groupSelector.getSelectedItem();
		// The selector must have a selection here. The check keeps the panel from being added
		// twice as a listener.
		if (!item.hasListener(this)){
			item.addListener(this);
		}
		ArrayList images = item.getImages();
		
		imageList.setGroup(item);
		return images;
	}
	
	public ImageGroup getSelectedGroup(){
		return (ImageGroup)groupSelector.getSelectedItem();
	}

	/**
	 * This panel isn't associated with any specific group so this method
	 * always returns null.
	 * @return null
	 */
	public NamedGroup getGroup()
	{
		return null;
	}

	/**
	 *	How LightTablePanel reacts to changes on its ImageGroups
	 */
	public void onGroupChanged(ImageGroup data)
	{
		ArrayList toShow = collectSelectedImages();
		showImages(toShow);
    }

	/**
	 * Reloads the list of groups to display in the dropdown group selector box.
	 * It tries to remember which group was previously selected and re-select it
	 * if possible.
	 * */
	private void reloadGroups()
	{
		Object[] groups = album.getGroupsWithUngrouped();
		 
		// This is read before removeAllItems clears the selection.
		Object lastSelected = groupSelector.getSelectedItem();
		if (lastSelected != null)
		{
			((ImageGroup)lastSelected).removeListener(this);
		}
		
		groupSelector.removeAllItems();
			
		groupSelector.addItem(album.getAllImagesGroup());
		
		for (int i = 0; i < groups.length; i++)
		{
		  groupSelector.addItem((ImageGroup)groups[i]);
		}
		
		//If there was a previous selection, then reselect it
		//Otherwise, just select the first item in the dropdown
		if (lastSelected == null){
			// The all-images group is always added first, so index 0 selects it.
			groupSelector.setSelectedIndex(0);
		}
		else {
			groupSelector.setSelectedItem(lastSelected);
		}
    }
	/**
	 * Sets (and displays images from) the given ImageProject instance.
	 * @param newProject the (new) project whose images are to be displayed
	 */
	public void setAlbum(ImageProject newProject)
	{
		album = newProject;
		if (newProject == null)
		{
			showImages(new ArrayList());
		}
		else
		{
			reloadGroups();
			// The selector keeps the item listener added by the constructor.
			newProject.addGroupListChangedListener(new ImageProject.ImageGroupListChanged()
			{
			  public void onProjectChanged(ImageProject project)
			  {
			    reloadGroups();
			  }
			});
			showImages(collectSelectedImages());
		}
	}
	/**
	 * Creates a compare view for the selected images
	 */
	public ImageCompareView compareSelected(){
		ImageCompareView cv = null;
		// Only null is rejected, so an empty selection is still passed to ImageCompareView.
		if (imageList.getSelectedImages() == null){
			final String msg = "Please select images to compare.";
				SwingUtils.showMessageLater(ImageMain.instance,msg,"Select images",JOptionPane.WARNING_MESSAGE);
		}
		else {
			cv = new ImageCompareView(imageList.getSelectedImages(),
					groupSelector.getSelectedItem());
		}
		return cv;
	}
	/**
	 * The Ctrl-F Find Image Action
	 */
	public void findImage()
	{
	    ArrayList list = collectSelectedImages();
	    
	    if (list == null) {
	        return;
	    }
	    
	    if (!compareMode) {
	        list = filterHidden(list);
	    }
	    
	    if (list.size() == 0) {
	        return;
	    }
	    
	    String findIn = JOptionPane.showInputDialog(this,"Please enter an image name to find:","Find Image",JOptionPane.QUESTION_MESSAGE);
	    
	    if (findIn == null) {
	        return;
	    }
	    
	    // The search is a case-insensitive substring match on getName3, and the first match wins.
	    findIn = findIn.toUpperCase();
	    
	    Iterator i = list.iterator();
	    int count = 1;
	    // num counts the displayed images. The bar is scrolled to (count-4)/num of its maximum.
	    // For example, with 40 displayed images and a match at position 12, it goes to 8/40,
	    // which is 20%.
	    int num = list.size();
	    while (i.hasNext()) {
	        ImageData idata = (ImageData)i.next();
	        if (idata.getName3().toUpperCase().indexOf(findIn) != -1) {
	            
	            // found it
	            imageList.selectImage(idata);
	            // For the first three positions the value is negative, and the scroll bar's model
	            // clamps it to the minimum.
	            int displayVal = (int)(scrollPane.getHorizontalScrollBar().
	                    getMaximum()*((count-4)/(double)num));
				scrollPane.getHorizontalScrollBar().setValue(displayVal);
				repaint();
	            return;
	        }
	        count++;
	    }
	    
	    final String msg = "Sorry, your image was not found.";
	    SwingUtils.showMessageLater(this,msg,"Image Not Found",JOptionPane.INFORMATION_MESSAGE);
	}
	/**
	 * Sets whether or not this LightTablePanel is active 
	 * */
	public void setActive(boolean active){
		this.active = active;
	}
	private static boolean isActive(LightTablePanel ltp){
		return ltp.active;
	}

}
