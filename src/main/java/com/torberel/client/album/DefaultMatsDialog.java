/*
 * Lets the user choose one default mat for each image count that the catalog offers for the
 * album's size, starting from the first entry of each list in the given defaults map. The
 * constructor builds the layout, fills the count combo box and renders the first count; changing
 * the count calls onImageCountChanged, which rebuilds the controls and the thumbnail grid.
 * Clicking a thumbnail goes through selectThumb, which records the choice in chosenMats under the
 * selected count. Saving writes chosenMats to the album's size file and hands it to the album. The
 * dialog is modal, so the final setVisible(true) in the constructor blocks until the dialog is
 * hidden.
 */
package com.torberel.client.album;

import com.torberel.utils.SystemPreferences;
import info.clearthought.layout.TableLayout;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JToolBar;

/**
 * Each AlbumPageComponent built here receives this dialog as its handler.
 */
public class DefaultMatsDialog extends JDialog implements ThumbnailHandler {

  private JPanel thumbPanel;
  private JPanel controlPanel;
  
  //the catalog
  private AlbumDataStore catalog;
  
  //the album
  public AlbumPanel album;
  
  //the size Id;
  private String sizeId; 
  
  //jscroll
  private JScrollPane scrollPane; 
  
  //number of images
  private int selectedCount;

  private JToolBar toolBar;
  
	/**
	 * Which thumb is selected 
	 */
	private AlbumPageComponent selectedThumb = null;		
	
  /**
   * default mats map
   */
  private Map defaultMats;
  
  //some labels
  private JLabel hintLabel = new JLabel("   Select a mat from the right.");
  /**
   * Created in the constructor before buildControls, which places it in the controls panel.
   */
  private JLabel matIdLabel = null;
  
  //the selected mats
  private Map chosenMats = new HashMap();
  
  //image count box
  JComboBox imageCountBox = new JComboBox();
  
  //if ignore events
  public boolean ignoreEvents = false;
  
  //sizes
  Dimension smallSize = new Dimension(75,75);
  /**
   * Two small thumbnails plus the 5-pixel FlowLayout gap: 75*2+5 = 155 by 75, used for mats that
   * span two pages.
   */
  Dimension wideSize = new Dimension((int)(smallSize.getWidth() * 2 + 5),(int)smallSize.getHeight());
  Dimension largeSize = new Dimension(200,200);
  Dimension tinySize = new Dimension(50,50);
  Dimension narrowSize = new Dimension(50,100);
  Dimension mediumSize = new Dimension(100,100);
  
  /**
   * Every value in defaultMats must be a non-empty ArrayList, otherwise the copy loop below throws
   * a ClassCastException or IndexOutOfBoundsException.
   */
  public DefaultMatsDialog(AlbumDataStore catalog,
      AlbumPanel album,
      Map defaultMats){
    this.catalog = catalog;
    this.album = album;
    this.defaultMats = defaultMats;
    
    //copy the default mats
    chosenMats = new HashMap();
    for (Iterator i = defaultMats.entrySet().iterator(); i.hasNext(); ){
      Map.Entry entry = (Map.Entry) i.next();
      // Only the first mat of each list becomes the starting choice for that count.
      chosenMats.put(entry.getKey(), ((ArrayList)entry.getValue()).get(0));
    }
    
    //get the size id
    sizeId = album.getAlbumProperty("AlbumSizeID");
    
    //modal
    this.setModal(true);
    
    //set the size
    setSize(new Dimension(620,540));
    setTitle("Choose Default Mats");
    
    // Closing from the title bar only hides the dialog; dispose happens only in closeDialog.
    this.addWindowListener(new WindowAdapter() {
        public void windowClosing(WindowEvent e) {
          DefaultMatsDialog.this.setVisible(false);
        }});
    
    //position
    Rectangle rect = album.mainWindow.getBounds();
    // Offsets from the main window's centre: for a window at (0,0) sized 1000x800 the dialog goes
    // to (225,165).
    setLocation ( (int)(rect.getWidth()/2 - 275 + rect.getX()), (int) (rect.getHeight()/ 2  - 235 + rect.getY() ));
    
    //main layout
    double[][] TL_WH_MAIN = {{10,225,15,350,10},  //columns
        {65, 435,  10}};  ////row
        
    // The 225-wide column holds the controls and the 350-wide column holds the thumbnails,
    // matching thumbPanel's preferred width.
    getContentPane().setLayout(new TableLayout(TL_WH_MAIN));
    
    //get the company
    String companyID = album.getAlbumProperty("AlbumCompanyID");
    String companyName = catalog.getCompanyField(companyID,  "CompanyName");
    
    //get the design
    String designID = album.getAlbumProperty("AlbumDesignID");
    String designName = catalog.findPrefixValue(designID, "AlbumName");  
    
    //get the size
    String sizeID = album.getAlbumProperty("AlbumSizeID");
    String sizeName = catalog.findPageValue(sizeID, "SizeDescription");
    
    //label
    String labelStr = new StringBuffer("<html><font size=4><b>Default mats for : ").append(companyName).append("- ").append(designName).append(", ").append(sizeName).toString();
    
    JLabel label = new JLabel(labelStr);
    getContentPane().add(label, "1,0,3,0");
    
    //init the thumb panel
    initThumbPanel();
 
    //resulting set
    ArrayList resultSet = new  ArrayList();
    Object selectedRow = null;
    
    //get the suffixes
    Collection suffixes = this.catalog.getSuffixMaps(sizeId).values();
    // Collects distinct, non-zero NumImages values; each must parse as an int or a
    // NumberFormatException is thrown. For example, "2", "4", "2", "0" gives [2, 4] after sorting.
    for (Iterator i = suffixes.iterator(); i.hasNext(); ){
      Map row = (Map)i.next();
      Integer imageCount = new Integer((String)row.get("NumImages"));
      if (!resultSet.contains(imageCount) && imageCount.intValue() != 0){
        resultSet.add(imageCount);
      }
    }
    
    //sort
    Collections.sort(resultSet);
    
    int rowCount = 0;
    for (Iterator resultSetIter = resultSet.iterator(); resultSetIter.hasNext(); ) {
      Integer numImages = (Integer) resultSetIter.next();
      imageCountBox.addItem(numImages);
      rowCount++;
    }
    
    // Any change is ignored while ignoreEvents is true.
    imageCountBox.addActionListener(new ActionListener(){
      public void actionPerformed(ActionEvent e) {
        if (!ignoreEvents)
          onImageCountChanged((Integer)((JComboBox)e.getSource()).getSelectedItem());
      }
    });
    
    matIdLabel = new JLabel();
    //controls panel
    controlPanel = new JPanel();
    buildControls();
    
    //scroll pane for the thumbs
    scrollPane = new JScrollPane(thumbPanel);
    scrollPane.setHorizontalScrollBarPolicy(javax.swing.ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
    
    getContentPane().add(controlPanel , "1,1");
    getContentPane().add(scrollPane, "3,1");
    
    // Must differ from every listed count (zero is never listed), because onImageCountChanged
    // does nothing when the count equals selectedCount; this forces the first render.
    selectedCount = 0;
    Integer firstCount = (Integer) imageCountBox.getSelectedItem();
    // When the combo box is empty, getSelectedItem returns null and count 1 is shown instead.
    onImageCountChanged(firstCount != null ? firstCount : new Integer(1));
    validate();
    
    // Blocks here until the dialog is hidden, because the dialog is modal.
    setVisible(true);
    
  }
  
  private void initThumbPanel(){
    thumbPanel = new JPanel();
    // Placeholder height; showMatsForCount resets it from the number of thumbnails.
    thumbPanel.setPreferredSize(new Dimension(350, 850));
    thumbPanel.setLayout(new FlowLayout(FlowLayout.LEFT, 5,5));
  }
  
  private void buildControls(){
    
    // Called on every count change and every selection; the same combo box and labels are
    // re-added, so their state carries over, while the buttons are created again each time.
    controlPanel.removeAll();
    
    //build the control panel
    double[][] TL_WH_CONTROLS = {{5 + 3, 35, 35, 60, 35,35,5},  //columns
        {5,22,22,30,200,50, 22, 55,0,0}};  ////row
    controlPanel.setLayout(new TableLayout(TL_WH_CONTROLS));
    controlPanel.setBorder(BorderFactory.createRaisedBevelBorder());
    
    String imgNumStr = "   Number Of Images:";
    if (SystemPreferences.isMacOs)
      imgNumStr = "Number Of Images:";
    
    
    controlPanel.add(new JLabel(imgNumStr) , "1,2,3,2");
    
    ignoreEvents = false;
    controlPanel.add(imageCountBox , "4,2,5,2");
    
    //single mat id label
    controlPanel.add(matIdLabel , "1,3,5,3");
    
    //add the hint label
    controlPanel.add(hintLabel  , "1,4,5,4");
    
    //panel with the buttons
    double[][] TL_WH_BUTTONSPANEL = {{5, 90, 5,90,5},  //columns
        {55}};  ////row
    JPanel buttonsPanel = new JPanel(new TableLayout(TL_WH_BUTTONSPANEL));
    
    JButton saveButton;
    String saveButtonName = "";
    // Two-line caption except on Java 1.3 or macOS.
    if (!SystemPreferences.isJava13 && !SystemPreferences.isMacOs) {
      saveButtonName = "<html><align=center>Save and<p>Close";
    } else {
      saveButtonName = "<html>Save and Close";
    }
    
    saveButton = new JButton(saveButtonName);
    saveButton.addActionListener(new ActionListener(){
      public void actionPerformed(ActionEvent e){
        saveAndClose();
      }
    });
    buttonsPanel.add(saveButton , "3,0");
    
    JButton cancelButton = new JButton("Cancel");
    cancelButton.addActionListener(new ActionListener(){
      public void actionPerformed(ActionEvent e){
        closeDialog();
      }
    });
    buttonsPanel.add(cancelButton , "1,0");
   
    controlPanel.add(buttonsPanel  , "1,7,6,8");
  }
  
  /**
   * Stores the chosen mats, applies them to the album and closes the dialog
   */
  private void saveAndClose(){
    // Persists first, then applies the map to the album and starts its reload before closing.
    AlbumStorage.saveStringMap(chosenMats, album.getSizeFile());
    album.setMatDefaults(chosenMats);
    album.startMatDefaultsLoad();
    closeDialog();
  }
  
  /**
   * Shows mats for given count
   * @param numImages
   */
  private void showMatsForCount(int numImages){
     
    // Counts grid cells; a two-page mat adds two because its wide thumbnail takes two small cells.
    int count = 0;
    //clean the thumb
    thumbPanel.removeAll();
    
    //set the selectedCount  
     selectedCount = numImages;
    
    //get the suffixes
      Map suffixes = this.catalog.getSuffixMapsByCount(sizeId, String.valueOf(numImages));
      Object selectedRow = null;
      
      //check
      if (suffixes != null && suffixes.size() > 0){
        //iterate thru existing array
        ArrayList orderedIds = this.catalog.getOrderedKeys();
          
        // Walking the catalog's ordered keys, not the suffix map, gives thumbnails in catalog
        // order, and only ids present in the suffixes for this count are shown.
        for (Iterator i = orderedIds.iterator(); i.hasNext(); ){
  
          String matId = (String)i.next();
        
          if (suffixes.containsKey(matId)){
            Map suffixRow = album.lookupMat(matId);
            count ++;
            
            // Two-page mats get the wide thumbnail with a narrow inner size; others get the small
            // square one.
            if (hasTwoPages(matId)){
              count ++ ;
              thumbPanel.add(new AlbumPageComponent(this, 
                  suffixRow,
                  matId,
                  wideSize, album.getPageSize(), true, narrowSize));
            }
            else
              thumbPanel.add(new AlbumPageComponent(this,
                  suffixRow,
                  matId,
                  smallSize, album.getPageSize(), true, mediumSize));
          }
        }
    } else{
      // Shown when the catalog returns null or an empty map for this count.
      thumbPanel.add(new JLabel("<html>There are no mats available for the selected <p>number of images</p></html>"));
    }
      
   
    //count, four thumbs per row
    double rowCount = Math.ceil(count / 4.0);
    // For 6 cells: ceil(6/4) = 2 rows, so the height is 2*75 + 2*5 + 150 = 310.
    thumbPanel.setPreferredSize(new Dimension(350, (int) 
        (rowCount * smallSize.getHeight() + rowCount * 5 + 150)));
    
    //revalidate, repaint
    thumbPanel.validate();
    scrollPane.validate();

    thumbPanel.repaint();
    
  }
  
	/**
	 * Whether the mat spans two pages
	 *
	 */
	private boolean hasTwoPages(String matId){
		// Returns false for a null or empty id, a null catalog, or any Pages value other than
		// exactly "2".
		if ( matId == null || catalog == null) return false;
		
		if ( "".equals(matId)){
			return false;
		}

    String val = catalog.findSuffixValue(matId, "Pages");
		if (val == null || !"2".equals(val)){
			return false;
		}
		
		return true;
	}  
  
	 /**
   * Shows mats for given number of images
   * @param count
   */
  public void onImageCountChanged(Integer count){
    
    // Does nothing when the count is already shown, which is why the constructor first sets
    // selectedCount to 0.
    if (count.intValue() != this.selectedCount){
      buildControls();
      controlPanel.validate();
      controlPanel.repaint();
      
      //show the apropriate mats
      showMatsForCount(count.intValue());
      
      // Restores an earlier choice for this count: a new, ungridded component is passed to
      // selectThumb, which shows the preview and mat ID, but the blue highlight goes on that
      // detached component rather than on a grid thumbnail.
      if (chosenMats.containsKey(count)){
        String matId = (String)chosenMats.get(count);
        Map row = album.lookupMat(matId);
        
        //create page component
        AlbumPageComponent cmp = new AlbumPageComponent(this, 
                                                      row,
                                                      matId,
                                                      new Dimension(75, 75) , album.getPageSize(),
                                                      false, hasTwoPages(matId) ? narrowSize : mediumSize);
      
        selectThumb(cmp);
        
      }
    }
  }
  

  public void onShown(){
    
  }
 
  /**
   * The close dialog logic
   */
  public void closeDialog(){
    setVisible(false);
    dispose();
  }
  
  /**
   * Hides the dialog
   */
  public void hideWindow(String idmat) {
    // Only hides; unlike closeDialog it does not dispose, and it does not use its argument.
    setVisible(false);
  }
  
  /**
   * Turns the previous thumbnail black and the new one blue, replaces the mat stored for the combo
   * box's current count, and shows the mat's ID and a large preview.
   */
  public void selectThumb(AlbumPageComponent thumb) {
    
		//deselect the current

		if (selectedThumb != null ) {
			selectedThumb.setBackground(Color.black);
		}
		
    // The rebuild removes the previous preview from the controls panel before the new one is
    // added.
    buildControls();
    
		//new value
		selectedThumb = thumb;
		
		selectedThumb.setBackground(Color.blue);
		
    //add  it to the result set
    String idMat = selectedThumb.getTitle();
    
    // The key is the combo box's current item, so the choice is stored under the count being
    // shown.
    Integer imageCount = (Integer)this.imageCountBox.getSelectedItem();  

    //remove and attach the new mat
    chosenMats.remove(imageCount);
    chosenMats.put(imageCount, idMat);
    
		matIdLabel.setText(catalog.findSuffixValue(idMat, "ID"));
		Map suffix = album.lookupMat(idMat);
    
    hintLabel.setVisible(false);
    
    boolean hasPages = hasTwoPages(idMat);
    
    //instantiate another thumb
    AlbumPageComponent picLabel = new AlbumPageComponent(this,
    		suffix,
    		idMat,
    		largeSize, album.getPageSize(), false, hasPages ? tinySize : mediumSize);
    
    // Uses the same cell as hintLabel, which was hidden just above.
    controlPanel.add(picLabel , "1,4,5,4");
    controlPanel.validate();
    controlPanel.repaint();
      
  }

  public AlbumDataStore getCatalog() {
    return catalog;
  }
  
  /**
   * Static package-level entry point to the private saveAndClose.
   */
  static void triggerSave(DefaultMatsDialog d)
  {
      d.saveAndClose();
  }

}
