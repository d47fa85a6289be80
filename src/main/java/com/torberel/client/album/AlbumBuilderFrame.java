package com.torberel.client.album;

import com.torberel.client.AutoScrollPane;
import com.torberel.client.FeatureFlags;
import com.torberel.client.ImageMain;
import com.torberel.client.SwingReflectionHelper;
import com.torberel.ui.FileChooser;
import com.torberel.utils.CropSet;
import com.torberel.utils.ImageData;
import com.torberel.utils.SwingUtils;
import com.torberel.utils.SystemPreferences;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.beans.PropertyVetoException;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JDesktopPane;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JInternalFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ScrollPaneConstants;

import info.clearthought.layout.TableLayout;

/*** this class controls the album builder ***/

public class AlbumBuilderFrame extends JInternalFrame implements ActionListener
{
	protected JFrame activeFrame = null; //this frame is the current or active frame
	private JScrollPane albumScrollPane; //holds the album 
	private AlbumPanel album = null; //the current album displayed
	
	public ImageMain mainWindow; //parent frame
	private AlbumBuilderFrame self; //self reference
	public JDesktopPane desktop; //the desktop pane holding this frame
	
	private AlbumDesigner designerFrame = null; //this frame is displayed when the full screen designer in used
	private boolean fullScreen = false; //full screen designer is NOT being used
	
	private Dimension designerSize = null; //the remembered size of the album pane
	
	//the menus
	private JMenu fileMenu = null;
	private JMenu viewMenu = null;
	private JMenu settingsMenu = null;
	
	private JMenuItem editAlbumItem = null; //edit the album
	
	private JEditorPane summaryPane = null; //the editor pane showing the summary
	private JDialog summaryDialog = null; //dialog for album summary
	
	private File lastSaveFile = null; //the last file used to save the summary in
	
	private JMenuItem fullScreenItem = null; //a reference to the full screen item
	
	public AlbumBuilderFrame(ImageMain mainframe) //constructor
	{
	  mainWindow = mainframe;
	  self = this;
	  activeFrame = mainWindow; //main frame is the active one
	  desktop = new JDesktopPane();
	  setTitle("Album Builder");
	  setJMenuBar(buildMenuBar());
	  setSize(new Dimension(260,600));
	  setBorder(BorderFactory.createLineBorder(Color.black));
	  // The frame lives on its own desktop pane, created above.
	  desktop.add(this);
	  setVisible(true);
	  // Maximized after it is shown; a veto is ignored and the frame keeps the 260 by 600 size.
	  try
	    {setMaximum(true);}
	  catch (PropertyVetoException e) {;}
	}
	
	public JMenuBar buildMenuBar() //creates the menu bar
	{
		ArrayList menuComponents = new ArrayList();
		JMenuBar menuBar = new JMenuBar();

		// Build the file menu
		fileMenu = new JMenu("File");
		fileMenu.setMnemonic(KeyEvent.VK_I);
		fileMenu.getAccessibleContext().setAccessibleDescription("Album File");
		menuBar.add(fileMenu);

		//build the file menu items
		JMenuItem menuItem = new JMenuItem("New Album", KeyEvent.VK_N); //the new album item
		menuItem.setName("newalbum");
		menuItem.addActionListener(this);
		menuComponents.add(menuItem);
		fileMenu.add(menuItem); //add to the file menu
		
		menuItem = new JMenuItem("Open Album", KeyEvent.VK_O); //the open album item
		menuItem.setName("openalbum");
		menuItem.addActionListener(this);
		menuComponents.add(menuItem);
		fileMenu.add(menuItem); //add to the file menu
		
		//remember this item, so it can be disabled as appropriate later on
		editAlbumItem = new JMenuItem("Edit Album", KeyEvent.VK_E); 
		editAlbumItem.setName("editalbum");
		editAlbumItem.addActionListener(this);
		// Edit Album starts disabled when no album is open at menu build time.
		if (getAlbum()==null) editAlbumItem.setEnabled(false);
		menuComponents.add(editAlbumItem);
		fileMenu.add(editAlbumItem); //add to the file menu
		
		menuItem = new JMenuItem("Close Album", KeyEvent.VK_C); //the close album item
		menuItem.addActionListener(this);
		menuItem.setName("closealbum");
		menuComponents.add(menuItem);
		fileMenu.add(menuItem); //add to the file menu
		
		//manage albums
		menuItem = new JMenuItem("Manage Albums", KeyEvent.VK_M); //manage albums item
		menuItem.setName("managealbums");
		menuItem.addActionListener(this);
		fileMenu.add(menuItem); //add to the file menu
		
		fileMenu.addSeparator();
		
		menuItem = new JMenuItem("Print Album", KeyEvent.VK_P); //print album item
		menuItem.setName("printalbum");
		menuItem.addActionListener(this);
		menuComponents.add(menuItem);
		fileMenu.add(menuItem); //add to the file menu
		
		fileMenu.addSeparator();
		
		menuItem = new JMenuItem("Close Album Builder"); //close the builder
		menuItem.setName("closebuildalbum");
		menuItem.addActionListener(this);
		menuComponents.add(menuItem);
		fileMenu.add(menuItem); //add to the file menu
		
		menuBar.add(fileMenu);
		
		
		
		// Build the view menu
		viewMenu = new JMenu("View");
		viewMenu.setMnemonic(KeyEvent.VK_W);
		viewMenu.getAccessibleContext().setAccessibleDescription("Album View");
		menuBar.add(viewMenu);

		//build the view menu items
		menuItem = new JMenuItem("Album Slideshow"); //the slideshow item
		menuItem.setName("albumslideshow");
		menuItem.addActionListener(this);
		menuComponents.add(menuItem);
		viewMenu.add(menuItem); //add to the view menu		
		
		menuItem = new JMenuItem("Album Summary"); //album summary item
		menuItem.setName("showsummary");
		menuItem.addActionListener(this);
		menuComponents.add(menuItem);
		viewMenu.add(menuItem); //add to the view menu
		
		menuBar.add(viewMenu);		
		
		// While full screen is on, no full screen item is built and fullScreenItem keeps its
		// earlier value; each build with full screen off replaces it with a new item.
		if (!isFullScreen()) //not shown while the designer is open
		{			
		  //full screen designer item
		  fullScreenItem = new JMenuItem("Full Screen Designer"); //full screen item
		  fullScreenItem.setName("fullscreendesigner");
		  fullScreenItem.addActionListener(this);
		  menuComponents.add(fullScreenItem);
		  viewMenu.add(fullScreenItem); //add to the view menu
		  menuBar.add(viewMenu);
		}
		
		viewMenu.addSeparator();
		menuItem = new JMenuItem("Composite Generator", KeyEvent.VK_G);
		menuItem.setName("generatecomposites");
		menuItem.addActionListener(this);
		menuComponents.add(menuItem);
		viewMenu.add(menuItem); //add to the view menu		
		
		// Build the settings menu
		settingsMenu = new JMenu("Settings");
		settingsMenu.setMnemonic(KeyEvent.VK_T);		
		menuBar.add(settingsMenu);
		
		//build the settings menu items
		menuItem = new JCheckBoxMenuItem("Show Info Above Album Page");
		menuItem.setMnemonic(KeyEvent.VK_S);
		menuItem.setName("showimageabovealbumpage");
		menuItem.addActionListener(this);
		menuItem.setSelected(SystemPreferences.getInfoAboveAlbumPages());
		menuComponents.add(menuItem);
		settingsMenu.add(menuItem); //add to the settings menu				
		
		menuItem = new JMenuItem("Image Size Correlations", KeyEvent.VK_C);
		menuItem.setName("imagesizecorrelations");
		menuItem.addActionListener(this);
		menuComponents.add(menuItem);
		settingsMenu.add(menuItem); //add to the settings menu
		
		menuItem = new JMenuItem("Set Default Mats", KeyEvent.VK_D);
		menuItem.setName("setdefaultmats");
		menuItem.addActionListener(this);
		menuComponents.add(menuItem);
		settingsMenu.add(menuItem); //add to the settings menu		

		return menuBar;
	}
	
	public void setMenusEnabled(boolean set)
	{
	  fileMenu.setEnabled(set);
	  viewMenu.setEnabled(set);
	  settingsMenu.setEnabled(set);
	}
	
	public void openAlbum(Map albumSpec, File albumFile)
	{
	  // Removes the old scroll pane before a new one is added, so the content pane holds at most
	  // one album pane.
	  detachAlbum(); //remove any existing album
	  if (albumFile == null)
	  { //new album or open existing album
        album = new AlbumPanel(albumSpec, mainWindow);
	  }
	  else
	  { //editing existing album, pass in the albums file
        album = new AlbumPanel(albumSpec, mainWindow, albumFile, true);
	  }
	  
	  // Enabled here and disabled again in closeAlbum, so Edit Album is only usable while an album
	  // is open.
	  if (editAlbumItem!=null) editAlbumItem.setEnabled(true);
	  albumScrollPane = new AutoScrollPane(album, ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS,
				ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
      
	  Component testComp = null;
	  
	  if (isFullScreen()) //setup for full screen designer
	  {
	    String name = "Album Designer: " + (String)albumSpec.get("AlbumNameID");
	    
	    // Long titles are cut to 40 characters: 38 characters plus "..". A 45 character title
	    // becomes its first 38 characters followed by "..".
	    if (name.length()>40) name = name.substring(0,38) + "..";
	    
	    getDesignerFrame().setTitle(name);
	  }
	  else //setup for normal album builder
	  {
	    String name = "Album Builder  " + (String)albumSpec.get("AlbumNameID");
	    
	    if (name.length()>40) name = name.substring(0,38) + "..";
	    
	    setTitle(name);
	  }
	  
	  this.getContentPane().add(albumScrollPane, BorderLayout.CENTER);
	  validate();
	  
	  //if the full screen designer is being used, show the first page pair
	  if (isFullScreen())
	  {
	    getAlbum().setFullScreen(true);
	    // The first page pair shown starts at index 1 of the page list, so the list must hold at
	    // least two entries and that entry must be a MatPage, or this throws.
	    getAlbum().displayPagePair((MatPage)getAlbum().getPages().get(1), true);
	  }
	}
	
	private void printAlbum()
	{
	  if (album!=null)
	  {
	    if (isFullScreen()) //parent frame is full screen designer
	    {
	      new PrintAlbumDialog(album, getDesignerFrame()); //anchor on designer frame
	    }
	    else //parent frame is main window
	    {
	      new PrintAlbumDialog(album, mainWindow);
	    }
	  }
	  else //no album, show warning
	  {
	    if (isFullScreen()) //parent frame is full screen designer
	    {
	      SwingUtils.showMessageLater(getDesignerFrame(),
					  "Please open an album to print.",
					  "Open Album First",
					  JOptionPane.WARNING_MESSAGE);
	    }
	    else //parent frame is main window
	    {
	      SwingUtils.showMessageLater(mainWindow,
					  "Please open an album to print.",
					  "Open Album First",
					  JOptionPane.WARNING_MESSAGE);
	    }	    
	  }
	}
	
	public void closeAlbum()
	{
      if (!isFullScreen()) 
      {
        setTitle("Album Builder");
      }
      else
      {
        getDesignerFrame().setTitle("Album Builder");
      }
	  if (editAlbumItem!=null) editAlbumItem.setEnabled(false);
      // Only the album is detached; albumScrollPane keeps pointing at the removed pane.
      if (albumScrollPane!=null) //album opened, so continue
	  {
        detachAlbum();
        invalidate();
        validate();
        repaint();
	  }		
	}
	
	public void refreshAlbumPane()
	{
      if (albumScrollPane!=null)
      {
        albumScrollPane.invalidate();
        albumScrollPane.validate();
        albumScrollPane.repaint();
        
        // designerSize stays null until rememberPaneSize has run; a null preferred size lets the
        // layout compute the size itself.
        albumScrollPane.setPreferredSize(designerSize);
      }
	}
	
	public void rememberPaneSize()
	{
	  if (albumScrollPane!=null)
	  {
	    designerSize = albumScrollPane.getBounds().getSize();
	  }
	}
	
	private void detachAlbum()
	{
      if (album!=null)
	  {
        this.getContentPane().remove(albumScrollPane);
        // Full screen mode and highlights are cleared on the record before it is dropped.
        album.setFullScreen(false);
        album.clearHighlights();
        album = null;
	  }    
	}
	
	private void showAlbumSlideshow()
	{
	  if (album!=null)
	  {
        new AlbumSlideShow(new ArrayList(album.getPages()), album.getPageSize());
	  }
	}
	
	private void showDefaultMats()
	{
	  if (album!=null)
	  {
	    album.openMatEditor(); //show the mat editor for the matpages
	  }
	  else
	  {
	    String message ="<html>Please open an album first. The default mats " + 
	    				"<p>will be reused on all albums of the same company " +
	    				"<p>design, and size.";
	    
	    if (isFullScreen())
	    {
	      SwingUtils.showMessageLater(getDesignerFrame(), message, "Open Album First", JOptionPane.INFORMATION_MESSAGE);
	    }
	    else
	    {
	    SwingUtils.showMessageLater(mainWindow, message, "Open Album First", JOptionPane.INFORMATION_MESSAGE);
	    }
	  }
	}
	
	public void openAlbumFile(File file)
	{
	  // Closing first resets the title and disables Edit Album; openAlbum then sets both again for
	  // the loaded album.
	  closeAlbum();
	  openAlbum(AlbumStorage.loadAlbumPreferences(file), file);
	}
	
	private void newAlbum()
	{
	  //check to see if any prints are ordered. If so, show the new album warning
      if (mainWindow.getProject().getCurrentOrder().getTotalImages()>0 && (!SystemPreferences.getNoNewAlbumReminder()))
      {
        String message = "<html><p>The order that is currently open for this projects has prints ordered " +
        				 "<p>for it. You may want to create a new order so that you can " +
        				 "<p>submit the album to your lab all at once<br>" +
    				     "<p>If you want to create a new order, press \"Cancel\" below " + 
    				     "<p>and then click on the \"Add Order\" button on the Invoicing tab.";
        String[] buttons = {"Cancel New Album Creation", "Continue"};
        
        Object[] result = null;
        
	    if (isFullScreen())
	    {
          result = SwingUtils.showOptionDialogWithCheckbox(getDesignerFrame(), 
					      							   message,
					      							   "Adding Album Prints to an Order with Prints in it",
					      							   JOptionPane.YES_NO_OPTION,
					      							   JOptionPane.QUESTION_MESSAGE,
					      							   null,//icon
					      							   buttons,
					      							   buttons[0],
					      							   "Don't show this message again");	
	    }
	    else
	    {
	    	result = SwingUtils.showOptionDialogWithCheckbox(mainWindow, 
	    			message,
	    			"Adding Album Prints to an Order with Prints in it",
	    			JOptionPane.YES_NO_OPTION,
	    			JOptionPane.QUESTION_MESSAGE,
	    			null,//icon
	    			buttons,
	    			buttons[0],
	    			"Don't show this message again");	
	    }
        
        // result[1] holds the checkbox state; the choice is saved even when creation is then
        // cancelled.
        if (String.valueOf(result[1]).equals("true")) //don't show again
        {
        	SystemPreferences.setNoNewAlbumReminder(true);
        	SystemPreferences.saveSettings();
        }
        // result[0] is the index of the pressed button: 0 cancels, 1 opens the wizard, and any
        // other value, such as a closed dialog, does nothing.
        if (((Integer)result[0]).intValue()==0) //cancel the creation
        {
			return;
        }
        else if (((Integer)result[0]).intValue()==1) //continue
        {
        	new NewAlbumWizard(this, new AlbumCatalog(SystemPreferences.getAlbumCompaniesDir().getAbsolutePath()));
        }
      }
      else //no prints in the order, proceed without reminder :)
      {
      	new NewAlbumWizard(this, new AlbumCatalog(SystemPreferences.getAlbumCompaniesDir().getAbsolutePath()));
      }
	}
	
	public AlbumPanel getAlbum()
	{
	  return album;
	}
	
	private void generateComposites()
	{
	  if (album==null)
	  {
	    SwingUtils.showMessageLater(mainWindow, "Please open an album first!", "Open Album", JOptionPane.WARNING_MESSAGE);
	    return;
	  }
	  
	  new CompositePagesDialog(mainWindow, mainWindow.getProject(), album);
	}
	
	public void actionPerformed(ActionEvent e) 
	{
	  String item = ((Component)e.getSource()).getName();
	  // Dispatch is by component name, so every button or menu item meant to act here must have
	  // setName called with one of the strings below.
	  if (item == null) return; //some children have no name
	  
	  // The trial check is skipped only for "closebuildalbum", so the builder can always be
	  // closed; every other item stops here when the check returns false.
	  if (!item.equals("closebuildalbum") && !FeatureFlags.checkAlbumBuilderTrial(this.getMenuBar())) return; //skip out if this FALSE
	  
	  if (item.equals("newalbum"))
      {
        newAlbum();
      }
      else if (item.equals("openalbum"))
      {
        new OpenAlbumPanel(self);
      }
      else if (item.equals("editalbum"))
      {
        new NewAlbumWizard(this, album).showDialog(false); //show dialog
      }
      else if (item.equals("closealbum"))
      {
        closeAlbum();
      }
      else if (item.equals("managealbums"))
      {
        new ManageAlbumsPanel(mainWindow);
      }
      else if (item.equals("printalbum"))
      {
        printAlbum();
      }
      else if (item.equals("closebuildalbum"))
      {
        closeAlbum();
        mainWindow.setAlbumMode(false);
        
        if (mainWindow.quickTools!=null) //turn off the button
          mainWindow.quickTools.buildAlbumButton.setSelected(false);
      }
      else if (item.equals("albumslideshow"))
      {
        showAlbumSlideshow();
      }
      else if (item.equals("imagesizecorrelations"))
      {
        new SizeCorrelations(mainWindow, "AlbumMain", album);
      }
      else if (item.equals("showimageabovealbumpage"))
      {
        SystemPreferences.setInfoAboveAlbumPages(((JCheckBoxMenuItem)e.getSource()).isSelected());
        SystemPreferences.saveSettings();
        if (album!=null) album.refreshLayout(); //refresh the current album to display info or none...
      }
      else if (item.equals("setdefaultmats"))
      {
        showDefaultMats();
      }
      else if (item.equals("showsummary"))
      {
        showSummary();
      }
      else if (item.equals("fullscreendesigner"))
      {
        enterFullScreen((JMenuItem)e.getSource());
      }
      else if (item.equals("savetotextfile"))
      {
        if (SystemPreferences.isMacOs) 
          saveSummaryToFile(false);
        else
        {
          // The question runs on its own thread, so actionPerformed returns before the user
          // answers.
          new Thread(new Runnable() 
          {
            public void run()
            {
              //create the save options
              String[] buttons = {"Save As Text File", "Save As MS Word File"};
              
              int result = JOptionPane.showOptionDialog(summaryDialog, 
              			"<html>Would you like to save the album summary as <p>a MS Word Document, or as a standard text file?", 
              			"Text or MS Word File?",
              			JOptionPane.YES_NO_OPTION, 
              			JOptionPane.QUESTION_MESSAGE,
              			null,//icon
              			buttons,
              			buttons[0]);
              
              // Only the second button, index 1, picks Word; closing the dialog gives -1 and saves
              // a text file.
              saveSummaryToFile(result==1); //boolean for if using word (1) or text file (0)
            }
          }).start();          
        }
      }
      else if (item.equals("closesummarydialog"))
      {
        closeSummaryDialog();
      }
      else if (item.equals("generatecomposites"))
      {
        generateComposites();
      }
	  
	}
	
	private JPanel buildSummaryPanel()
	{
	  // Specify the layout information for the components
      
      double sizeMainPanel[][] = {{10, .5 ,150,30, 90, .5, 10},
								  {10, 45, 15, TableLayout.FILL, 15, 28, 10}};			
	
      JPanel mainPanel = new JPanel (new TableLayout(sizeMainPanel));
      
      //header
      mainPanel.add(new JLabel("<html><font size=5><b>Album Summary"), "1,1,5,1");
      
      //editor pane
      summaryPane =new JEditorPane("text/html", "");
      summaryPane.setEditable(false);
      StringBuffer buffer = new StringBuffer("<html><body><a name=\"top\"></a>");
      // The summary is rendered once, when the panel is built; later album changes are not shown
      // until the summary is opened again.
      for (Iterator iter = buildSummaryLines(true).iterator(); iter.hasNext(); )
      {
    	  buffer.append((String)iter.next() + "<br>");
      }
      
      buffer.append("</body></html>");
      summaryPane.setText(buffer.toString());
      
      mainPanel.add(new JScrollPane(summaryPane), "1,3,5,3");
      
      JButton saveButton = new JButton("Save To File");
      saveButton.setName("savetotextfile");
      saveButton.addActionListener(this);
      mainPanel.add(saveButton, "2,5");
      
      JButton closeButton = new JButton("Close");
      closeButton.setName("closesummarydialog");
      closeButton.addActionListener(this);
      mainPanel.add(closeButton, "4,5");
      
      return mainPanel;      
	}
	
	private void closeSummaryDialog()
	{
	  summaryDialog.dispose();
	}
	
	public ArrayList buildSummaryLines(boolean html)
	{
	  // Requires an open album; album is dereferenced without a null check.
	  Map albumMap = album.getAlbumSpec();
	  AlbumDataStore catalog = album.getCatalog();
	  ArrayList result = new ArrayList();
	  
	  //album info
      if (html) result.add("<font size=4><b>Album Information</b></font><font size=3>");
	  else
	  {
        result.add("      Album Information");
        result.add("");
	  }
      result.add("Album Name : " + getMapString(albumMap, "AlbumNameID"));
      result.add("Album Notes : " + getMapString(albumMap, "AlbumNotesID"));
      String companyName = catalog.getCompanyField(getMapString(albumMap, "AlbumCompanyID"), "CompanyName");
      result.add("Album Company : " + (companyName==null?"":companyName));
      
      String designName = catalog.findPrefixValue(getMapString(albumMap, "AlbumDesignID"), "AlbumName");
      result.add("Album Design : " + (designName==null?"":designName));
      
      String sizeDesc = catalog.findPageValue(getMapString(albumMap, "AlbumSizeID"), "SizeDescription");
      result.add("Album Size : " + (sizeDesc==null?"":sizeDesc));
      
      Map materialMap = catalog.getCoverMaterials(getMapString(albumMap, "CoverMaterialID"));
      // A missing entry for the id gives a null detail and so an empty name in the line.
      Object materialDetail = materialMap==null?null:materialMap.get(getMapString(albumMap, "CoverMaterialID")); //if no records exist, at least show empty entries
      Object materialName = materialDetail==null?"":((Map)materialDetail).get("Material");
      result.add("Cover Material : " + (materialName==null?"":materialName));
      
      Map colorMap = catalog.getCoverColors(getMapString(albumMap, "CoverColorID"));
      Object colorDetail = colorMap==null?null:colorMap.get(getMapString(albumMap, "CoverColorID")); //if no records exist, at least show empty entries
      Object colorName = colorDetail==null?"":((Map)colorDetail).get("Color");
      result.add("Cover Color : " + (colorName==null?"":colorName));
      
      Map borderMap = catalog.getCoverDesigns(getMapString(albumMap, "CoverBorderID"));
      Object borderDetail = borderMap==null?null:borderMap.get(getMapString(albumMap, "CoverBorderID")); //if no records exist, at least show empty entries
      Object borderName = borderDetail==null?"":((Map)borderDetail).get("Name");
      result.add("Cover Border : " + (borderName==null?"":borderName));
      
      Map imprintingColorMap = catalog.getCoverTextColors(getMapString(albumMap, "CoverImprintingColorID"));
      Object imprintingColorDetail = imprintingColorMap==null?null:imprintingColorMap.get(getMapString(albumMap, "CoverImprintingColorID")); //if no records exist, at least show empty entries
      Object imprintingColorName = imprintingColorDetail==null?"":((Map)imprintingColorDetail).get("Color");
      result.add("Imprinting : " + (imprintingColorName==null?"":imprintingColorName));
      
      Map insertColorMap = catalog.getInsertColors(getMapString(albumMap, "InsertColorID"));
      Object insertColorDetail = insertColorMap==null?null:insertColorMap.get(getMapString(albumMap, "InsertColorID")); //if no records exist, at least show empty entries
      Object insertColorName = insertColorDetail==null?"":((Map)insertColorDetail).get("Color");            
      
      // This company id gets frame, liner, imprinting and monogram lines; every other company gets
      // the generic cover lines.
      if (("leathercraftsmen").equals(getMapString(albumMap, "AlbumCompanyID")))
      {
        //for these albums, frame color = insert color, liner color = cover liner color
        result.add("Frame Color : " + (insertColorName==null?"":insertColorName));                
        
        Map linerColorMap = catalog.getLinerColors(getMapString(albumMap, "album-liner-color"));
        Object linerColorDetail = linerColorMap==null?null:linerColorMap.get(getMapString(albumMap, "album-liner-color")); //if no records exist, at least show empty entries
        Object linerColorName = linerColorDetail==null?"":((Map)linerColorDetail).get("Color");            
        
        result.add("Liner Color : " + (linerColorName==null?"":linerColorName));
        result.add("Imprinting Style : " + getMapString(albumMap, "cover-imprinting-type"));        
        result.add("Imprinting Color : " + getMapString(albumMap, "cover-imprinting-color"));
        result.add("Studio Imprint : " + getMapString(albumMap, "studio-logo")); //studio logo
        
        //get and indent first imprinting
        String temp = getMapString(albumMap, "imprinting-one");
        // A non-empty imprinting starts on its own line indented by three spaces, and each newline
        // in it gets the same indent. "A\nB" becomes
        // "<br>&nbsp;&nbsp;&nbsp;A<br>&nbsp;&nbsp;&nbsp;B".
        result.add("Lower Right Imprinting : " + ((temp!=null && !"".equals(temp))? "<br>&nbsp;&nbsp;&nbsp;" + toHtmlLineBreaks(temp) : ""));
        
        //get and indent second imprinting
        temp = getMapString(albumMap, "imprinting-two");
        result.add("Center Imprinting : " + ((temp!=null && !"".equals(temp))? "<br>&nbsp;&nbsp;&nbsp;" + toHtmlLineBreaks(temp): ""));
        
        result.add("Monogram Size : " + getMapString(albumMap, "monogram-size")); 
        result.add("Monogram : " + getMapString(albumMap, "monogram"));

        result.add("Slip Case :" + getMapString(albumMap, "slip-case"));
        result.add("Coating :" + getMapString(albumMap, "coat"));
      }
      else
      {
        //display generic info
        result.add("Insert Color : " + (insertColorName==null?"":insertColorName));
        result.add("Cover Title : " + getMapString(albumMap, "CoverTitleID"));
        result.add("Cover Text 1 : " + getMapString(albumMap, "CoverText1ID"));
        result.add("Cover Text 2 : " + getMapString(albumMap, "CoverText2ID"));        
        result.add("Spine Title : " + getMapString(albumMap, "SpineTitleID"));
        result.add("Album Volume : " + getMapString(albumMap, "AlbumVolumeID"));
        result.add("Studio Imprints : " + getMapString(albumMap, "StudioImprintsID"));              
      }
      
      result.add("Notes To Album Company : " + getMapString(albumMap, "NotesToAlbumCompanyID"));
      result.add("");
      
      
      //mat totals
      if (html) result.add("<font size=4><b>Mat Useage Totals</b></font><font size=3>");
      else
      {
      	result.add("      Mat Useage Totals");
      	result.add("");
      }
      
      
      // Counts each mat id over all MatPages with a non-empty id; three pages with mat "M1" give
      // the line "M1     Total: 3".
      HashMap matCounts = new HashMap();      
      
      //add up all the mats
      for (Iterator iter = album.getPages().iterator(); iter.hasNext(); )
      {
    	  Object object = iter.next();
    	  
    	  if (object instanceof MatPage)
    	  {
    		  MatPage page = (MatPage)object;
    		  String mat = page.getMatIdText();
    		  
    		  if (mat!=null && !"".equals(mat)) //mat exists
    		  {
    		    // remove then put replaces the count with one more; a first sighting starts from 0
    		    // and stores 1.
    		    Long count = (Long)matCounts.remove(mat);
    		    if (count==null)
    		    {
    		      count = new Long(0);
    		    }
    		    matCounts.put(mat, new Long(count.longValue()+1));
    		  }
    	  }
      }
      
      // HashMap order, so the totals come out in no fixed order.
      for (Iterator iter = matCounts.entrySet().iterator(); iter.hasNext(); )
      {
    	  Map.Entry entry = (Map.Entry)iter.next();
    	  result.add(entry.getKey() + "     Total: " + entry.getValue());
      }
      result.add("");
      
      
      //mat sequence
      if (html) result.add("<font size=4><b>Mats Used (in sequence)</b></font><font size=3>");
      else
      {
      	result.add("      Mats Used (in sequence)");
      	result.add("");
      }
      
      
      int pageCount = 0;
      for (Iterator iter = album.getPages().iterator(); iter.hasNext(); )
      {
    	  Object object = iter.next();
    	  
    	  if (object instanceof MatPage)
    	  {
    		  MatPage page = (MatPage)object;
    		  String mat = page.getMatIdText();
    		  
    		  if (mat!=null && !"".equals(mat)) //mat exists
    		  {
    		    result.add(pageCount + ") " + mat);
    		  }
    		  else
    		  {
    			result.add(pageCount + ") BLANK");
    		  }
    	  }
    	  
    	  // Counts every page, not only MatPages, so the numbers are indexes into the page list
    	  // starting at 0 and gaps mark pages that are not MatPages.
    	  pageCount++;
      }
      result.add("");
      
      
      //images in sequence
      if (html) result.add("<font size=4><b>Images Used (total: " + album.getDoNotOrderList().size() +")</b></font><font size=3>");
      else
      {
      	result.add("      Images Used (total: " + album.getDoNotOrderList().size() +")");
      	result.add("");
      }
      
      
      int imgSequence = 1;
      for (Iterator iter = album.getDoNotOrderList().iterator(); iter.hasNext(); )
      {
    	  String imgName = iter.next().toString();
    	  // Every name in the list must resolve to an image in the project, or getSummaryText
    	  // throws.
    	  ImageData imgData = mainWindow.getProject().getImageById(imgName);
    	  result.add(imgData.getName3());
    	  imgSequence++;
      }
      
      return result;
	}
	
	private String getMapString(Map map, String key)
	{
	  // A missing key gives ""; a value that is not a String throws ClassCastException.
	  Object result = map.get(key);
	  if (result==null) result = "";
	  
	  return (String)result;
	}
	
	private String toHtmlLineBreaks(String text)
	{
	  return SwingReflectionHelper.replaceAllText(text, "\n", "<br>&nbsp;&nbsp;&nbsp;");
	}
	
	private String fromHtmlLineBreaks(String text)
	{
	  // Reverses toHtmlLineBreaks for plain text: each break and its indent become a newline and
	  // five spaces, so "<br>&nbsp;&nbsp;&nbsp;A" becomes "\n     A".
	  return SwingReflectionHelper.replaceAllText(text, "<br>&nbsp;&nbsp;&nbsp;", "\n     ");
	}
	
	private void showSummary()
	{
	  //check for album open
	  if (album==null) //show warning
	  {
	    if (isFullScreen())
	    {
	      SwingUtils.showMessageLater(getDesignerFrame(),
	      				"Please open an album first",
	      				"Open album",
	      				JOptionPane.INFORMATION_MESSAGE);
	    }
	    else
	    {
	      SwingUtils.showMessageLater(mainWindow,
	      				"Please open an album first",
	      				"Open album",
	      				JOptionPane.INFORMATION_MESSAGE);	            
	    }
	    
	    return;
	  }
	    
	  int sizeAdjust = 0;
	  
	  if (SystemPreferences.isMacOs)
	  {
	    sizeAdjust = 0;
	  }
	  else
	  {
	    sizeAdjust = 1;
	  }
	  
	  if (isFullScreen()) //designer open
      {
        // Non-modal, so setVisible returns at once; each call builds a new dialog and replaces
        // summaryDialog, and only the latest one can be closed through closeSummaryDialog.
        summaryDialog = new JDialog(getDesignerFrame(),
						    "Album Summary",
						    false);
      }
      else
      {
        summaryDialog = new JDialog(mainWindow,
						    "Album Summary",
						    false);        
      }
	  
	  //used to close the dialog
	  summaryDialog.addWindowListener
	  (
	  	new WindowAdapter() 
	    {  
	      public void windowClosing(WindowEvent e) 
	      {  
            summaryDialog.dispose();
	      }  
	    }  
	   );

      summaryDialog.getContentPane().add(buildSummaryPanel());
      summaryDialog.setResizable(false);
      
      summaryDialog.setSize(400, 410);
      summaryDialog.setLocationRelativeTo(mainWindow); //center on the main window
      
      summaryDialog.setVisible(true);
      
      //repaint shortly after showing the dialog
      new Thread(new Runnable() 
      {
		public void run()
		{
		  try 
		  {
			Thread.sleep(100);
		  } catch (Exception e) {}
		  
		  summaryDialog.repaint();
		  mainWindow.repaint();
		}
      }).start();		
	}
	
	private void saveSummaryToFile(boolean useWord)
	{
	  String message = null;
	  FileChooser fileChooser = new FileChooser(lastSaveFile);
	  fileChooser.enableMultiSelection(false);
	  if (fileChooser.showSaveDialog(this.summaryDialog) == JFileChooser.APPROVE_OPTION) //save dialog shown
      {
        File file = fileChooser.getSelectedFile();
        // The title and message arguments are passed in swapped order compared with the other
        // calls.
        if (file == null)
        {
          message = "Please select the folder and enter a file name";
          SwingUtils.showMessageLater(summaryDialog, "Please enter file name", message, JOptionPane.WARNING_MESSAGE);
          return;
        }
	    else if (file.isDirectory()) //a directory was entered
	    {
	      message = "Please select a folder and enter a file name.";
	      SwingUtils.showMessageLater(summaryDialog, message, "File name", JOptionPane.WARNING_MESSAGE);
	      // Remembered so the next chooser opens in this folder.
	      lastSaveFile = file; //keep this folder as the last dir
	      return;
	    }
	    else //check name and length
	    {
	      //add an extension if the name doesn't end with the chosen extension
	      
	      if (!file.getAbsolutePath().endsWith(useWord?".doc":".txt"))
	      { //replace the file
	        file = new File(file.getParentFile(), file.getName() + (useWord?".doc":".txt")); //use .doc if word, .txt if not
	      }
	      
	      // An existing file is never overwritten; the user must choose another name.
	      if (file.isFile() && file.exists()) //show warning
	      {
	        message = "A file with this name already exists. Please enter a different name.";
	        SwingUtils.showMessageLater(summaryDialog, message, "File exists", JOptionPane.WARNING_MESSAGE);
	        lastSaveFile = file;
	        return;
	      }
	      
	      FileWriter writer = null;
	      
	      try
	      {
	        writer = new FileWriter(file);

	        // The Word choice changes only the extension; the same plain text lines are written,
	        // each ending in "\n", using FileWriter's platform default encoding.
	        for (Iterator iter = buildSummaryLines(false).iterator(); iter.hasNext(); ) //false == no html
            {
		      String line = fromHtmlLineBreaks((String)iter.next());
              writer.write(line + "\n");
            }
	        
	        writer.close();
	        writer = null;
	        SwingUtils.showMessageLater(summaryDialog, "Summary saved successfully!", "Success", JOptionPane.INFORMATION_MESSAGE);
	      }
	      catch (Exception e) //error writing out file
	      {
	        String message2 = "<html>There was a problem writing out the album <p>summary. Please try again. If this problem persists, <p>please report it to Northwind Imaging Ltd.<p><p>" + e.toString();
	        SwingUtils.showMessageLater(summaryDialog, message2, "Error writing file", JOptionPane.ERROR_MESSAGE);
	      }
	      
	      // If writing failed, the writer is closed after the try block; errors on that close are
	      // ignored.
	      try
	      {
	        if (writer!=null)
	        {
	          writer.flush();
	          writer.close();
	        }
	      }
	      catch (IOException ioe) {;}
	     
	    }
      }
	}	
	
	public void enableFullScreen()
	{	
	  // Uses the item saved by the last menu build; it is null if no menu was built while full
	  // screen was off.
	  enterFullScreen(fullScreenItem);
	}
	
	public void enterFullScreen(JMenuItem item)
	{
      fullScreenItem = item;
      // The item stays disabled while the designer is open, so only one designer is created at a
      // time; resetBuilderWindow enables it again.
      fullScreenItem.setEnabled(false); //disable this button

      // The designer must be created before setFullScreen(true), because that call copies
      // designerFrame into activeFrame.
      designerFrame = new AlbumDesigner(mainWindow, this);
	  setFullScreen(true);
	  setTitle("Album Builder");
	  if (getAlbum()!=null && getAlbum().getAlbumSpec()!=null)
	  {
	    designerFrame.setTitle("Album Designer: " + getAlbum().getAlbumSpec().get("AlbumNameID"));
	  }
	  else
	  {
	    designerFrame.setTitle("Album Designer");
	  }
	  if (getAlbum()!=null)
	  {
	    getAlbum().setFullScreen(true);
	    // Same rule as in openAlbum: the page list needs an entry at index 1 and it must be a
	    // MatPage.
	    getAlbum().displayPagePair((MatPage)getAlbum().getPages().get(1), true);
	  }
	}
	
	public void exitFullScreen()
	{
	  if (designerFrame!=null)
	  {
	    designerFrame.closeDesigner();
	    designerFrame.dispose();
	    // designerFrame is not cleared here, so getDesignerFrame still returns the disposed
	    // designer after this call.
	    setFullScreen(false);
	  }
	}
	
	public void resetBuilderWindow()
	{
      setJMenuBar(buildMenuBar());
      if (fullScreenItem!=null) fullScreenItem.setEnabled(true);
      if (getAlbum()!=null && getAlbum().getAlbumSpec()!=null)
      {
        setTitle("Album Builder: " + getAlbum().getAlbumSpec().get("AlbumNameID"));
      }
      else
      {
        setTitle("Album Builder");
      }
	}
	
	public static BufferedImage getAlbumImage(ImageData data, CropSet cropset)
	{
	  // Each branch checks isResolutionChecked before isLocked, so a cropset that is both takes
	  // the first image.
	  if (!FeatureFlags.isProduct14Registered())
	  {
	    if (cropset.isResolutionChecked())
          {
            return data.getLowResTurned();
          }
          else if (cropset.isLocked())
          {
            return data.getLowResTurnedInverted();
          }
          else
          {
            return data.getLowResFlipped();
          }
	    
	  }
	  else
	  {
	    if (cropset.isResolutionChecked()) return data.getLowResMirrored();
	    else if (cropset.isLocked())
	    {
	      return data.getLowResInverted();
	    }
	    return data.getImage3();
	  }
	}
	
	public void setFullScreen(boolean isFullScreen)
	{
	  fullScreen = isFullScreen;
	  if (isFullScreen)
	  {
	    // activeFrame follows the mode: the designer while full screen, otherwise the main window.
	    activeFrame = designerFrame;
	    // The builder shows no menu bar while the designer is open; leaving full screen builds a
	    // fresh one.
	    setJMenuBar( null);
	  }
	  else
	  {
	    activeFrame = mainWindow; //main frame is the active one
	    setJMenuBar(buildMenuBar());
	  }	    
	}
	
	public boolean isFullScreen()
	{
	  return fullScreen;
	}
	
	public AlbumDesigner getDesignerFrame()
	{
	  return designerFrame;
	}

}
