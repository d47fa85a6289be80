/*
 * Runs a three-step modal wizard that collects an album's specification into the albumData map
 * and, on Finish, saves it through AlbumStorage and opens it in the builder. Step 1 takes the
 * name, notes, company, design and size. Step 2 takes cover options, and step 3 takes assembly
 * options and the starting page count. Company, design, size and material boxes cascade: each pick
 * clears later choices and refills the next box from the catalog store, and name-to-id maps turn
 * display text back into catalog ids. Combo boxes report through actionPerformed by action
 * command, and text fields report through onFieldChanged by a "name" property set on their
 * Document; both write through putValue, while the suppressEvents flag makes them ignore changes
 * the code makes itself.
 */
package com.torberel.client.album;

import com.torberel.client.ImageMain;
import com.torberel.ui.spinner.NumberSpinnerModel;
import com.torberel.ui.spinner.SpinnerPanel;
import com.torberel.utils.SwingUtils;
import com.torberel.utils.SystemPreferences;
import info.clearthought.layout.TableLayout;

import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.border.EtchedBorder;
import javax.swing.border.TitledBorder;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.BadLocationException;

/**
 * NewAlbumWizard allows you to gather the neccesary information for a
 * new album.
 */
@SuppressWarnings("rawtypes")
public class NewAlbumWizard extends JPanel implements javax.swing.event.DocumentListener, ActionListener {

	/**
	 * Keys of albumData. The map is handed to AlbumStorage.saveAlbum as is, so these exact
	 * strings, spelling included, are what gets stored and later read back from an existing
	 * album's spec; renaming one orphans values already saved under the old string.
	 */
	public static final String albumNameKey = "AlbumNameID";
	public static final String albumNotesKey = "AlbumNotesID";
	public static final String albumCompanyKey = "AlbumCompanyID";
	public static final String albumDesignKey = "AlbumDesignID";
	public static final String albumDirectoryKey = "AlbumDirectory";
	public static final String albumSizeKey = "AlbumSizeID";
	public static final String coverMaterialKey = "CoverMaterialID";
	public static final String coverColorKey = "CoverColorID";
	public static final String coverBorderKey = "CoverBorderID";
	public static final String coverImprintingColorIdKey = "CoverImprintingColorID";
	public static final String insertColorKey = "InsertColorID";
	public static final String coverTitleKey = "CoverTitleID";
	public static final String coverText1Key = "CoverText1ID";
	public static final String coverText2Key = "CoverText2ID";
	public static final String spineTitleKey = "SpineTitleID";
	public static final String albumVolumeKey = "AlbumVolumeID";
	public static final String albumAssemblyKey = "AlbumAssemblyID";
	public static final String studioImprintsKey = "StudioImprintsID";
	public static final String notesToAlbumCompanyKey = "NotesToAlbumCompanyID";
	public static final String orderNumberKey = "OrderNumber";
	public static final String albumIdKey = "AlbumID";
	public static final String initialNumPagesKey = "inital_num_pages";
	public static final String albumLinerColorKey = "album-liner-color";
	public static final String coverImprintingColorKey = "cover-imprinting-color";
	public static final String coverImprintingTypeKey = "cover-imprinting-type";
	public static final String studioLogoKey = "studio-logo";
	public static final String imprintingOneKey = "imprinting-one";
	public static final String imprintingTwoKey = "imprinting-two";
	public static final String spineImprintingKey = "spine-imprinting";
	public static final String monogramKey = "monogram";
	public static final String monogramSizeKey = "monogram-size";
	public static final String slipCaseKey = "slip-case";
	public static final String coatKey = "coat";
	public static final String albumHostingIdKey = "album-hosting-id";
   
	/**
	 * Created anew by every showDialog call and disposed by Cancel or by commitAlbum.
	 */
	public JDialog dialog = null;
	/**
	 * Set by showDialog. When false the wizard edits existingAlbum: company, design and size are
	 * shown locked, their combo events are ignored in actionPerformed, and step 3 fixes the page
	 * count.
	 */
	private boolean newAlbum = true;
	private JPanel step1Panel = null;
	private JPanel step2Panel = null;
	private JPanel step3Panel = null;
	/**
	 * The working spec every handler writes into. When editing it starts as a shallow HashMap copy
	 * of the album's spec, so changes reach the album only when persistAlbum saves it and Cancel
	 * can clear it without touching the album.
	 */
	public Map albumData = null; 
	/**
	 * Left null by the editing constructor; it is only used on paths guarded by newAlbum
	 * (onCompanySelected and the save in onSizeSelected).
	 */
	private AlbumCatalog catalog = null;
	private AlbumDataStore catalogStore = null;
	private SpinnerPanel pageSpinner = null;
	public AlbumBuilderFrame project = null;
	/**
	 * Recomputed on each buildStep2 from the stored company key. True selects the frame, liner and
	 * imprinting rows in step 2 and buildImprintingStep for step 3; false selects the title, text
	 * and spine rows and the standard step 3.
	 */
	private boolean useFrameColor = false;

	/**
	 * These boxes live as fields and survive step 2 rebuilds, which is why buildStep2 removes this
	 * wizard as listener before adding it again on materialBox and coverColorBox, so one selection
	 * never triggers a handler twice.
	 */
	public JComboBox companyBox = new JComboBox();
	public JComboBox designBox = new JComboBox();
	public JComboBox sizeBox = new JComboBox();	
	public JComboBox materialBox = new JComboBox();
	public JComboBox coverColorBox = new JComboBox();
	/**
	 * Fixed-choice boxes for the frame variant of step 2. They are also reused across rebuilds,
	 * and what is stored is the selected text itself, not an id.
	 */
	private JComboBox imprintingStyleBox = new JComboBox(new Object []{selectPrompt,"Block","Italic","Old English","Modern (large font size)"});
	private JComboBox imprintingColorBox = new JComboBox(new Object []{selectPrompt,"Black","Branded","Gold","Silver"});
	private JComboBox studioLogoBox = new JComboBox(new Object []{selectPrompt,"No","Yes"});
	/**
	 * Display-name to catalog-id maps, refilled each time their box is built; actionPerformed
	 * looks the selected text up here so albumData holds ids rather than names.
	 */
	public Map imprintingColorMap = null;
	public Map insertColorMap = null;
	public Map borderMap = null;
	private Map coverTitleMap = null;
	private Map linerColorMap = null;
  
	public JTextField albumNameField = null;
	/**
	 * Design name to design key, refilled by onCompanySelected with active designs only and read
	 * by onDesignSelected.
	 */
	public Map albumNameMap = new HashMap();
	/**
	 * Size description to size key, refilled by onDesignSelected and read by onSizeSelected.
	 */
	public Map sizeDescriptionMap = new HashMap();
	public Map materialMap = new TreeMap();
	public Map coverColorMap = null;
  
	/**
	 * Raised around every programmatic setText or selection so the listeners, which Swing calls
	 * synchronously, skip writing or cascading; it must be lowered afterwards or real user input
	 * is ignored too.
	 */
	public boolean suppressEvents = false;
  	/**
  	 * Company name to company key from the catalog store; its key set supplies the names in
  	 * companyBox.
  	 */
  	private Map companyNameMap = null;
  
	/**
	 * Step 1's buttons are fields because the cascade handlers enable and disable nextButton;
	 * steps 2 and 3 build their own local buttons.
	 */
	private JButton cancelButton = null;
	private JButton nextButton = null;
	private JButton backButton = null;
	/**
	 * Null for a new album; in edit mode it supplies the current name, design, size and page
	 * count.
	 */
	private AlbumPanel existingAlbum = null;
	/**
	 * Album names already used in the project, checked by step 1's Next button.
	 */
	private ArrayList albumNames = null;
  
	/**
	 * Prompts sit at index 0 of the boxes, and every handler treats a prompt as no choice.
	 */
	private static final String selectPrompt = "Select...";
	private static final String typeOwnPrompt = "Select OR type your own...";
	private static final String noOptionsText = "No options available";
	
	/**
	 * Creates the wizard for a new album and calls showDialog() to display it.
	 */
	public NewAlbumWizard(AlbumBuilderFrame project, AlbumCatalog catalog) {
		this.project = project;
		// Any open album is closed before the wizard for a new one starts.
		this.project.closeAlbum();
		this.catalog = catalog;
		this.catalogStore = AlbumDataStore.getInstance();
		albumData = new HashMap();
		coverColorMap = new HashMap();
		companyNameMap = new HashMap();
		// The dialog is modal, so setVisible inside showDialog blocks and this constructor only
		// returns once the wizard has been finished or cancelled.
		showDialog(true);
	}
    
	/**
	 * Prepares editing of an existing album but does not show anything; showDialog(false) has to
	 * be called afterwards. The catalog store comes from the album instead of the shared instance.
	 */
	public NewAlbumWizard(AlbumBuilderFrame project, AlbumPanel album) {
		this.project = project;
		existingAlbum = album;
		catalogStore = album.getCatalog();
		// HashMap.clone gives a new map sharing the same values, so adding and removing keys here
		// leaves the album's own spec map unchanged.
		albumData = (Map) ((java.util.HashMap) album.getAlbumSpec()).clone();
		String coverMaterialID = (String) albumData.get(coverMaterialKey);
		if(coverMaterialID != null){
			putValue(coverMaterialKey,coverMaterialID);
		}
		String coverColorID = (String) albumData.get(coverColorKey);
		if(coverColorID != null){
			putValue(coverColorKey,coverColorID);
		}
		coverColorMap = new HashMap();
		companyNameMap = new HashMap();

	}
  
	/**
	 * showDialog() builds a modal dialog using TableLayout and shows step 1.
	 * We can go backward, forward, repeatedly. The dialog needs to stay modal
	 * so the user must finish the wizard before moving on.
	 */
	public void showDialog(boolean newAlbum) {
		this.newAlbum = newAlbum;
		// companyNameMap is filled here rather than in a constructor, so it is ready before
		// buildStep1 reads its key set.
		for(Iterator iter=catalogStore.getCompanies().entrySet().iterator();iter.hasNext();){
			Map.Entry pairs = (Map.Entry) iter.next();
			companyNameMap.put(((Map) pairs.getValue()).get("CompanyName"), pairs.getKey());
		}
		// In full-screen mode the designer frame owns the dialog so it appears above it; otherwise
		// the main window does.
		if(project.isFullScreen()){
			dialog = new JDialog(project.getDesignerFrame(),"New Album",true);
		}else{
			dialog = new JDialog(project.mainWindow,"New Album",true);
		}
		dialog.setSize(new Dimension(420,475));
		dialog.setLocation(SwingUtils.getLocationRelativeTo(dialog,project.mainWindow));
		double border = 10;
		// The single centre cell "1,1" holds the current step panel; 10 + 455 + 10 = 475 matches
		// the dialog height.
		double size[][] = {{border,430,border},{border,455,border}};
		dialog.getContentPane().setLayout(new TableLayout(size));
		dialog.setResizable(false);
		// The first element of the returned array is the name list; when nothing is returned an
		// empty list keeps the duplicate check working.
		Object[] names = AlbumStorage.loadAlbumNames(project.mainWindow.getProject());
		//If its not a new album remove the current name from the list
		if(names == null){
			albumNames = new ArrayList();
		}else{
			albumNames = (ArrayList)names[0];
			// When editing, the album's own name is taken out so keeping it is not reported as a
			// duplicate.
			if(!this.newAlbum){
				String currentName = existingAlbum.getAlbumProperty(albumNameKey);
				if(currentName != null){
					albumNames.remove(currentName);
				}				
			}			
		}
		showStep1();
		dialog.setVisible(true);
	}
  
	private void showStep1() {
		// Each step swaps the single panel in the content pane; validate and repaint are needed
		// after removeAll and add or the new panel is neither laid out nor drawn. The panel is
		// built once and then reused.
		dialog.getContentPane().removeAll();
		if(step1Panel == null){
			buildStep1();
		}
		dialog.getContentPane().add(step1Panel,"1,1");
		dialog.getContentPane().validate();
		dialog.repaint();
	}
  
	private void showStep2() {
		// Step 2 is rebuilt only when clearCoverSettings has set step2Panel to null.
		dialog.getContentPane().removeAll();
		if(step2Panel == null){
			buildStep2();
		}
		dialog.getContentPane().add(step2Panel, "1,1");
		dialog.getContentPane().validate();
		dialog.repaint();
   	}
  
	private void showStep3() {
		// Like step 2, step 3 is rebuilt only after clearCoverSettings has set step3Panel to null.
		dialog.getContentPane().removeAll();
		if(step3Panel == null){
			buildStep3();
		}
		dialog.getContentPane().add(step3Panel, "1,1");
		dialog.getContentPane().validate();
		dialog.repaint();
	}
  
	/**
	 * buildStep1() creates the panel used to get information for Step #1:
	 * the album name and notes, company, design and size.
	 */
	public void buildStep1() {
		step1Panel = new JPanel();
		double border = 1;
		// Rows: title at 1, name/notes panel at 3, company panel at 5, required-field note at 6,
		// buttons at 7; 1 + 30 + 10 + 175 + 15 + 155 + 12 + 75 + 1 = 474.
		double size[][] = {{border,390, border},{border,30,10,175,15,155,12,75,border}};
		step1Panel.setLayout(new TableLayout(size));
    
		cancelButton = new JButton("Cancel");
		backButton = new JButton("< Back");
		nextButton = new JButton("Next >");
        
		JLabel step1Label = new JLabel("<html><font size=5>Add New Album: Step 1 of 3</font></html>");
		step1Panel.add(step1Label, "1,1");
    
		//Panel top holds the name/notes
		double border2 = 5;
		double size2[][] = {{border2,115,250,border2},{13,23,8,23,67,border2}};
		TableLayout layout2 = new TableLayout(size2);
		JPanel nameNotesPanel = new JPanel(layout2);
		nameNotesPanel.setBorder(new TitledBorder(new EtchedBorder(), "Choose Name & Add Notes"));
		//Album Name label
		nameNotesPanel.add(new JLabel("Album Name :*"), "1,1");
        
		//Album name field
		albumNameField = new JTextField(35);
		// A saved name is shown under suppressEvents because it is already in albumData and needs
		// no write-back.
		if(albumData.get(albumNameKey) != null && !"".equals(albumData.get(albumNameKey))){
			suppressEvents = true;
			albumNameField.setText((String)albumData.get(albumNameKey));
			suppressEvents = false;
		}
		// The "name" property tells onFieldChanged which albumData key this document's text
		// belongs to.
		albumNameField.getDocument().putProperty("name",albumNameKey);
		albumNameField.getDocument().addDocumentListener(this);
		nameNotesPanel.add(albumNameField, "2,1");
		nameNotesPanel.add(new JLabel("Album Notes :"), "1,3");
        
		//Album notes field
		JTextArea albumNotes = new JTextArea(4,20);
		if(albumData.get(albumNotesKey) != null && !"".equals((albumData.get(albumNotesKey)))){
			suppressEvents = true;
			albumNotes.setText((String) albumData.get(albumNotesKey));
			suppressEvents = false;
		}
		albumNotes.setLineWrap(true);
		albumNotes.getDocument().putProperty("name",albumNotesKey);
		albumNotes.getDocument().addDocumentListener(this);
		// A JTextArea takes Tab as text, so this listener moves focus to the company box by hand.
		albumNotes.addKeyListener(new KeyListener(){
			public void keyPressed(KeyEvent e) {
				if(e.getKeyCode() == KeyEvent.VK_TAB){
					suppressEvents = true;
					companyBox.grabFocus();
					suppressEvents = false;	
				}
			}
			public void keyTyped(KeyEvent e)  {
	    	}
			public void keyReleased(KeyEvent e) {		    	
	    	}
		});
		nameNotesPanel.add(new JScrollPane(albumNotes), "2,3,2,4");
		step1Panel.add(nameNotesPanel, "1,3");
    
		//Panel to pick company/design
		double border3 = 5;
		int company_w = 145;
		int album_size_w = 220;
		// On macOS the label column is widened and the box column narrowed by the same 22 pixels,
		// keeping the total at 365.
		if(SystemPreferences.isMacOs){
			company_w = 167;
			album_size_w = 200;
		}
		double size3[][] = {{border3, company_w, album_size_w,border3},{15,23,15,23,15,23,10}};
		TableLayout layout3 = new TableLayout(size3);
		JPanel companyDesignPanel = new JPanel(layout3);
		companyDesignPanel.setBorder(new TitledBorder(new EtchedBorder(), "Select Album Company & Design Options"));
		companyDesignPanel.add(new JLabel("Select Album Company :*"), "1,1");
    
		//get company names and populate box
		ArrayList companyArray = new ArrayList(companyNameMap.keySet());
		fillSortedBox(companyBox,companyArray);
		companyBox.insertItemAt(selectPrompt,0);//Index will be zero even if it has multiple items
		if(albumData.containsKey(albumCompanyKey)){
			suppressEvents = true;
			companyBox.setSelectedItem((String)albumData.get(albumCompanyKey));
			suppressEvents = false;
		}
		companyBox.addActionListener(this);
		companyBox.setActionCommand("albumcompanyselect");
		suppressEvents = true;
        
		//If it isn't a new album then change the company box and disable it
		if(!newAlbum){
			companyBox.removeAllItems();
			companyBox.insertItemAt((String) albumData.get(albumDirectoryKey),0);
			companyBox.setEnabled(false);
		}
        
		// Addition to a combo box selects the first real company, and inserting at index 0 does
		// not move that selection, so index 0 is selected here under suppressEvents: the prompt
		// for a new album, the stored directory when editing, without running onCompanySelected.
		companyBox.setSelectedIndex(0);
                
		
		suppressEvents = false;
		companyDesignPanel.add(companyBox, "2,1");
		companyDesignPanel.add(new JLabel("Select Album Design :*"), "1,3");

		if(albumData.containsKey(albumDesignKey)){
			suppressEvents = true;
			designBox.setSelectedItem((String)albumData.get(albumDesignKey));
			suppressEvents = false;
		}else{
			designBox.addItem("Select Company First");
		}
		// The design and size boxes stay disabled until onCompanySelected and onDesignSelected
		// fill and enable them.
		designBox.setEnabled(false);
		designBox.setActionCommand("albumdesignselected");
		designBox.addActionListener(this);      
		companyDesignPanel.add(designBox, "2,3");
		//If it isn't a new album then change the design box and disable it
		if(!newAlbum){
			String designKey = existingAlbum.getAlbumProperty(albumDesignKey);
			String designName = catalogStore.findPrefixValue(designKey,"AlbumName");
			designBox.insertItemAt(designName,0);
			designBox.setSelectedIndex(0);
			designBox.setEnabled(false);
		}
		
		companyDesignPanel.add(new JLabel("Select Album Size :*"), "1,5");
		if(albumData.containsKey(albumSizeKey)){
			suppressEvents = true;
			sizeBox.setSelectedItem((String)albumData.get(albumSizeKey));	    
			suppressEvents = false;
		}else{
			sizeBox.addItem("Select Design First");
		}
		sizeBox.setEnabled(false);
		sizeBox.setActionCommand("albumsizeselected");
		sizeBox.addActionListener(this);
		companyDesignPanel.add(sizeBox, "2,5");
		
		//If it isn't a new album then change the size box and disable it
		if(!newAlbum){
			String sizeKey = existingAlbum.getAlbumProperty(albumSizeKey);
		    String sizeDesc = catalogStore.findPageValue(sizeKey,"SizeDescription");
		    sizeBox.insertItemAt(sizeDesc,0);
			sizeBox.setSelectedIndex(0);
			sizeBox.setEnabled(false);
		}
	
		step1Panel.add(companyDesignPanel, "1,5");
		step1Panel.add(new JLabel("* Denotes required fields."), "1,6");
		cancelButton.setActionCommand("cancel");
		cancelButton.addActionListener(this);
		backButton.setEnabled(false);
		// When editing, Next works from the start; for a new album only onSizeSelected enables it.
		if(newAlbum){
			nextButton.setEnabled(false);
		}
		nextButton.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent e){
				// The name is checked on Next rather than while typing: empty text warns and stays
				// on step 1.
				String name = albumNameField.getText();
				if("".equals(name)){
			    	JOptionPane informPane = new JOptionPane();					
					if(project.isFullScreen()){
						informPane.showMessageDialog(project.getDesignerFrame(), "Please enter a name for the album.", "Name Album", JOptionPane.WARNING_MESSAGE);
					}else{
						informPane.showMessageDialog(project.mainWindow, "Please enter a name for the album.", "Name Album", JOptionPane.WARNING_MESSAGE);
					}
					return;
				}
				// List.contains compares with equals, so the check is exact and case-sensitive:
				// "Smith" blocks only another "Smith", not "smith".
				if(albumNames != null && albumNames.contains(name)){
				    String text = "<html>There is already an album with this name in this project." +
				                  "<p>Please choose a different name. ";
					if(project.isFullScreen()){
				    	SwingUtils.showMessageLater(project.getDesignerFrame(),text,"Name already used",JOptionPane.WARNING_MESSAGE);
					}else{
						SwingUtils.showMessageLater(project.mainWindow,text,"Name already used",JOptionPane.WARNING_MESSAGE);
					}
				    return;
				}else{
					showStep2();
				}				
			}
		});
	    step1Panel.add(buildButtonBar(cancelButton,backButton,nextButton),"1,7");
		step1Panel.validate();
	}
  
	/**
	 * buildStep2() creates the panel for the cover and mat options.
	 * Its the same pattern as buildStep1() but differs in the size of the table.
	 */
	private void buildStep2() {
		//main panel and basic layout
		step2Panel = new JPanel();
		double border = 1;
		double size[][] = {{border,390, border},{border,30,10,345,12,75,border}};
		step2Panel.setLayout(new TableLayout(size));
		JButton cancelButton = new JButton("Cancel");
		JButton backButton = new JButton("< Back");
		JButton nextButton = new JButton("Next >");
		JLabel step2Label = new JLabel("<html><font size=5>Add New Album: Step 2 of 3</font></html>");
		step2Panel.add(step2Label, "1,1");

		String albumCompany = (String) albumData.get(albumCompanyKey);
		
		// A substring match on the company key stored in step 1 decides which layout steps 2 and 3
		// use; a null key means the standard layout.
		useFrameColor = albumCompany != null && (albumCompany.indexOf("leathercraftsmen") != -1 ||  albumCompany.indexOf("ArtLeather") != -1 || albumCompany.indexOf("Classic Album") != -1);
		
		double spread = 5;
		int row = 23;
		int space = 11;
		int split1 = 135;
		if(SystemPreferences.isMacOs){
			split1 = 160;
		}
		// Columns are label, a 150 wide box column, a filling column and a zero column; boxes span
		// columns 2 to 3. Rows 2, 4, ... 18 are the nine 23 pixel option rows separated by 11
		// pixel gaps.
		double size2[][] = {{spread,split1,150,TableLayout.FILL,0,spread},{spread,1,row,space,row,space,row,space,row,space,row,space,row,space,row,space,row,space,row,spread}};
		TableLayout layout2 = new TableLayout(size2);
		JPanel coverPanel = new JPanel(layout2);
		coverPanel.setBorder(new TitledBorder(new EtchedBorder(), "Album Cover & Mat Options"));
		coverPanel.add(new JLabel("Album Cover Material :"), "1,2");

		boolean materialSet = false;
		materialBox.setActionCommand("albumcoverselected");
		// Removing first keeps exactly one registration when step 2 is rebuilt for a new size.
		materialBox.removeActionListener(this);
		materialBox.addActionListener(this);
		if(albumData.containsKey(coverMaterialKey)){
			suppressEvents = true;
			String material = (String) albumData.get(coverMaterialKey);
			//populate color boxes if neccessary
			if(material != null){
				// The material key is looked up in the catalog store to find its display name, and
				// the box is set to that name.
				Map groups = catalogStore.getCoverMaterials(material);
				Map group = (Map)groups.get(material);
				String materialName = (String)group.get("Material");
				putValue(coverMaterialKey,material);
				materialSet = true;
				materialBox.setSelectedItem(materialName);
				// Events are re-enabled before the direct call because onMaterialSelected returns
				// at once while suppressEvents is set; the call fills the colour box for the
				// stored material.
				suppressEvents = false;
				onMaterialSelected(new ActionEvent(materialBox,ActionEvent.ACTION_PERFORMED,"albumcoverselected"));
		    	}else{
		    		materialBox.setSelectedIndex(0);
		    	}
		    	suppressEvents = false;
		}
		materialBox.setEnabled(true);
		coverPanel.add(materialBox, "2,2,3,2");
		coverPanel.add(new JLabel("Album Cover Color :"), "1,4");
    	// Without a stored colour the box only shows a hint until a material is chosen.
    	if(albumData.get(coverColorKey) == null){
    		coverColorBox.addItem("Select material first...");
    	}
		if(!materialSet){
               coverColorBox.setEnabled(false);
		}
		coverColorBox.setActionCommand("albumcovercolorselected");
		coverColorBox.removeActionListener(this);
		coverColorBox.addActionListener(this);
		coverPanel.add(coverColorBox, "2,4,3,4");

		//Cover Border
		coverPanel.add(new JLabel("Album Cover Border :"), "1,6");
		JComboBox coverBorderBox = new JComboBox();
		borderMap = new HashMap();
		ArrayList bNames = new ArrayList();
		// Border choices depend on the album size from step 1; borderMap turns the sorted display
		// names back into design keys.
		for(Iterator iter = catalogStore.getCoverDesigns((String)albumData.get(albumSizeKey)).entrySet().iterator();iter.hasNext();){
			Map.Entry pairs = (Map.Entry) iter.next();
			borderMap.put(((Map) pairs.getValue()).get("Name"),pairs.getKey()); 
			bNames.add(((Map) pairs.getValue()).get("Name"));
		}
		Collections.sort(bNames);
		coverBorderBox.insertItemAt(selectPrompt,0);
		for(Iterator iter = bNames.iterator();iter.hasNext();){
			coverBorderBox.addItem(iter.next());
		}
		if(albumData.get(coverBorderKey) != null && !"".equals(albumData.get(coverBorderKey))){
			suppressEvents = true;
			String key = (String) albumData.get(coverBorderKey);
			// The stored border key is passed to the same lookup and its own entry is read back to
			// get the name to select.
			Map border1 = (Map) catalogStore.getCoverDesigns(key).get(key);
			coverBorderBox.setSelectedItem((String)border1.get("Name"));
			suppressEvents = false;
		}else{
			// The first addItem selected the first border, so the prompt at index 0 must be
			// selected explicitly.
			coverBorderBox.setSelectedIndex(0);
		}
		coverBorderBox.setEnabled(true);
		coverBorderBox.setActionCommand("coverborderselected");
		coverBorderBox.addActionListener(this);
		coverPanel.add(coverBorderBox, "2,6,3,6");

		//Gilding / text color
		coverPanel.add(new JLabel("Gilding / Text Color :"), "1,8");
		imprintingColorMap = new HashMap();
		JComboBox cImprintingColorBox = new JComboBox();
		ArrayList imColors  = new ArrayList();

		// Gilding colours for the size, listed sorted by name; imprintingColorMap holds name to
		// key.
		for(Iterator iter=catalogStore.getCoverTextColors((String)albumData.get(albumSizeKey)).entrySet().iterator();iter.hasNext();){
			Map.Entry pairs = (Map.Entry) iter.next();
			imprintingColorMap.put(((Map) pairs.getValue()).get("Color"),pairs.getKey());
			imColors.add(((Map) pairs.getValue()).get("Color"));
		}
		Collections.sort(imColors);
		for(Iterator iter = imColors.iterator();iter.hasNext();){
			cImprintingColorBox.addItem(iter.next());
		}
		// An empty list shows the no-options text instead of the prompt.
		if(cImprintingColorBox.getItemCount() == 0){
			cImprintingColorBox.insertItemAt(noOptionsText,0);
		}else{
			cImprintingColorBox.insertItemAt(selectPrompt,0);
		}
		if(albumData.get(coverImprintingColorIdKey) != null && !"".equals(albumData.get(coverImprintingColorIdKey))){
			suppressEvents = true;
			String key = (String) albumData.get(coverImprintingColorIdKey);
			Map gColor = (Map) catalogStore.getCoverTextColors(key).get(key);
			cImprintingColorBox.setSelectedItem((String)gColor.get("Color"));
			suppressEvents = false;
		}else{
			cImprintingColorBox.setSelectedIndex(0);
		}
		cImprintingColorBox.setEnabled(true);
		cImprintingColorBox.setActionCommand("albumimprintingcolorselected");
		cImprintingColorBox.addActionListener(this);
		coverPanel.add(cImprintingColorBox, "2,8,3,8");
    
    	// The same insert colour list is labelled as a frame colour for the frame variant.
    	String insertColorText = useFrameColor ? "Frame Color" :  "Insert / Mat Color";
		coverPanel.add(new JLabel(insertColorText), "1,10");
		insertColorMap = new HashMap();
		JComboBox insertColorBox = new JComboBox();
		ArrayList icoNames = new ArrayList();
		// Insert colours for the size, sorted through fillSortedBox.
		for(Iterator iter = catalogStore.getInsertColors((String) albumData.get(albumSizeKey)).entrySet().iterator();iter.hasNext();){
			Map.Entry pairs = (Map.Entry) iter.next();
			insertColorMap.put(((Map)pairs.getValue()).get("Color"),pairs.getKey());
			icoNames.add((String)((Map) pairs.getValue()).get("Color"));
		}
		fillSortedBox(insertColorBox,icoNames);
		insertColorBox.insertItemAt(selectPrompt,0);
		if(albumData.get(insertColorKey) != null && !"".equals(albumData.get(insertColorKey))){
			suppressEvents = true;
			String key = (String) albumData.get(insertColorKey);
			Map inColor = (Map) catalogStore.getInsertColors(key).get(key);
			insertColorBox.setSelectedItem((String)inColor.get("Color"));
			suppressEvents = false;
		}else{
			insertColorBox.setSelectedIndex(0);
		}
		insertColorBox.setEnabled(true);
		insertColorBox.setActionCommand("insertcolorselected");
		insertColorBox.addActionListener(this);
		coverPanel.add(insertColorBox, "2,10,3,10");
    
		if(useFrameColor){
    		coverPanel.add(new JLabel("Liner Color :"), "1,12");
    		linerColorMap = new HashMap();
    		JComboBox colorbox = new JComboBox();
    		ArrayList colorNames = new ArrayList();

    		// Liner colours for the size, sorted and mapped name to key like the other catalog
    		// lists.
    		for(Iterator iter=catalogStore.getLinerColors((String) albumData.get(albumSizeKey)).entrySet().iterator();iter.hasNext();){
    			Map.Entry pairs = (Map.Entry) iter.next();
    			linerColorMap.put(((Map) pairs.getValue()).get("Color"),pairs.getKey());
    			colorNames.add(((Map) pairs.getValue()).get("Color"));
    		}
    		Collections.sort(colorNames);
    		for(Iterator iter = colorNames.iterator();iter.hasNext();){
    			colorbox.addItem(iter.next());
    		}
    		if(colorbox.getItemCount() == 0){
    			colorbox.insertItemAt(noOptionsText,0);
    		}else{
    			colorbox.insertItemAt(selectPrompt,0);
    		}
    		if(albumData.get(albumLinerColorKey) != null && !"".equals(albumData.get(albumLinerColorKey))){
    			suppressEvents = true;
    			String key = (String) albumData.get(albumLinerColorKey);
    			Map linerColor = (Map) catalogStore.getLinerColors(key).get(key);
    			colorbox.setSelectedItem((String)linerColor.get("Color"));
    			suppressEvents = false;
    		}else{
    			colorbox.setSelectedIndex(0);
    		}
    		colorbox.setEnabled(true);
    		colorbox.setActionCommand("albumlinercolorselected");
    		colorbox.addActionListener(this);
    		coverPanel.add(colorbox, "2,12,3,12");

    		coverPanel.add(new JLabel("Imprinting Type :"), "1,14");
    		// Fixed choices are restored by their stored text; a value not in the list leaves the
    		// current selection.
    		if(albumData.get(coverImprintingTypeKey) != null && !"".equals(albumData.get(coverImprintingTypeKey))){
    			suppressEvents = true;
    			imprintingStyleBox.setSelectedItem(albumData.get(coverImprintingTypeKey));
    			suppressEvents = false;
    		}
    		imprintingStyleBox.setActionCommand("imprintingstyle");
    		imprintingStyleBox.removeActionListener(this);
    		imprintingStyleBox.addActionListener(this);
    		coverPanel.add(imprintingStyleBox, "2,14,3,14");

    		coverPanel.add(new JLabel("Imprinting Color :"), "1,16");
    		if(albumData.get(coverImprintingColorKey) != null && !"".equals(albumData.get(coverImprintingColorKey))){
    			suppressEvents = true;
    			imprintingColorBox.setSelectedItem(albumData.get(coverImprintingColorKey));
    			suppressEvents = false;
    		}
    		imprintingColorBox.setActionCommand("imprintingcolor");
    		imprintingColorBox.removeActionListener(this);
    		imprintingColorBox.addActionListener(this);
    		coverPanel.add(imprintingColorBox, "2,16,3,16");

    		coverPanel.add(new JLabel("Studio Imprint :"), "1,18");
    		if(albumData.get(studioLogoKey) != null && !"".equals(albumData.get(studioLogoKey))){
    			suppressEvents = true;
    			studioLogoBox.setSelectedItem(albumData.get(studioLogoKey));
    			suppressEvents = false;
    		}
    		studioLogoBox.setActionCommand("studiologo");
    		studioLogoBox.removeActionListener(this);
    		studioLogoBox.addActionListener(this);
    		coverPanel.add(studioLogoBox, "2,18,3,18");
    	}else{
    		//Cover Title
    		coverPanel.add(new JLabel("Cover Title :"), "1,12");
    		JComboBox coverTitleBox = new JComboBox();
    		// Editable so a custom title can be typed; both a pick (settitles) and typed text (the
    		// editor's document) write coverTitleKey, and each ignores the prompt.
    		coverTitleBox.setEditable(true);
    		coverTitleMap = new HashMap();
    		for(Iterator iter = catalogStore.getCoverTitles((String) albumData.get(albumSizeKey)).entrySet().iterator();iter.hasNext();){
    			Map.Entry pairs = (Map.Entry) iter.next();
    			coverTitleMap.put(((Map)pairs.getValue()).get("Title"),pairs.getKey());
    			coverTitleBox.addItem((String)((Map) pairs.getValue()).get("Title"));
    		}
    		coverTitleBox.insertItemAt(typeOwnPrompt,0);
    		if(albumData.get(coverTitleKey) != null && !"".equals(albumData.get(coverTitleKey))){
    			suppressEvents = true;
    			coverTitleBox.setSelectedItem((String)albumData.get(coverTitleKey));
    			suppressEvents = false;
    		}else{
    			coverTitleBox.setSelectedIndex(0);
    		}
    		// The editor's document is tagged so typing is routed through onFieldChanged like a
    		// plain text field.
    		JTextField editorTitle = (JTextField) coverTitleBox.getEditor().getEditorComponent();
    		editorTitle.getDocument().putProperty("name",coverTitleKey);
    		editorTitle.getDocument().addDocumentListener(this);
    		coverTitleBox.setActionCommand("settitles");
    		coverTitleBox.addActionListener(this);
    		coverPanel.add(coverTitleBox, "2,12,3,12");

    		//Cover Text1
    		coverPanel.add(new JLabel("Cover Text1 :"), "1,14");
    		JTextField coverText1Field = new JTextField(20);
    		if(albumData.get(coverText1Key) != null && !"".equals(albumData.get(coverText1Key))){
    			suppressEvents = true;
    			coverText1Field.setText((String)albumData.get(coverText1Key));
    			suppressEvents = false;
    		}
    		// The listener and name are both attached before any typing, so order here makes no
    		// difference.
    		coverText1Field.getDocument().addDocumentListener(this);
    		coverText1Field.getDocument().putProperty("name",coverText1Key);
    		coverPanel.add(coverText1Field, "2,14,3,14");
    		coverPanel.add(new JLabel("Cover Text2 :"), "1,16");
    		JTextField coverText2Field = new JTextField(20);
    		if(albumData.get(coverText2Key) != null && !"".equals(albumData.get(coverText2Key))){
    			suppressEvents = true;
    			coverText2Field.setText((String)albumData.get(coverText2Key));
    			suppressEvents = false;
    		}
    		coverText2Field.getDocument().putProperty("name",coverText2Key);
    		coverText2Field.getDocument().addDocumentListener(this);
    		coverPanel.add(coverText2Field, "2,16,3,16");

    		coverPanel.add(new JLabel("Album Spine Title :"), "1,18");
    		JTextField spineField = new JTextField(20);
    		if(albumData.get(spineTitleKey) != null && !"".equals(albumData.get(spineTitleKey))){
    			suppressEvents = true;
    			spineField.setText((String) albumData.get(spineTitleKey));
    			suppressEvents = false;     
    		}
    		spineField.getDocument().putProperty("name",spineTitleKey);
    		spineField.getDocument().addDocumentListener(this);
    		coverPanel.add(spineField, "2,18,3,18");
    	}
		coverPanel.validate();
		step2Panel.add(coverPanel, "1,3");
		step2Panel.add(new JLabel("* Denotes required fields."), "1,4");
		cancelButton.setActionCommand("cancel");
		cancelButton.addActionListener(this);
		// Back returns to the cached step 1 panel, whose fields still hold their values.
		backButton.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent e){
				showStep1();
			}
		});
    	nextButton.addActionListener(new ActionListener(){
    		public void actionPerformed(ActionEvent e){
    			showStep3();
    		}
    	});
		step2Panel.add(buildButtonBar(cancelButton,backButton,nextButton),"1,5");	
		step2Panel.validate();
	}
   
	/**
	    * buildStep3() is unique in that it doesn't have dynamically
	    * generated boxes because all the values are known ahead
	    * of time.
	    */

	private void buildStep3() {
		// The frame variant gets its own step 3, which is stored in the same step3Panel field.
		if(useFrameColor){
			buildImprintingStep();
			return;
		}
		//basic setup
		step3Panel = new JPanel();
		double border = 1;
		double size[][] = {{border,390,border},{border,30,10,345,12,75,border}};
		step3Panel.setLayout(new TableLayout(size));
		JButton cancelButton = new JButton("Cancel");
		JButton backButton = new JButton("< Back");
		JButton nextButton = new JButton("Finish");
		JLabel step3Label = new JLabel("<html><font size=5>Add New Album: Step 3 of 3</font></html>");
		step3Panel.add(step3Label, "1,1");
		//Panel for checkboxes and Assembly notes
		double spread = 5;
		int v1 = 115;
		int textFieldSize = 150;
		int h1 = 5;
		int h2 = 67;
		double size2[][] = {
			{spread,v1,textFieldSize,h2,30,spread},
			{spread,1,30,5,20,22,12,0,0,22,12,22,h1,21,9,21,9,21,9,21,spread}};
		TableLayout layout2 = new TableLayout(size2);
		JPanel checkBoxPanel = new JPanel(layout2);
		checkBoxPanel.setBorder(new TitledBorder(new EtchedBorder(),"Album Assembly Options"));
		checkBoxPanel.add(new JLabel("<html>Please check to make sure your album company offers these services."), "1,2,4,2");
		//Album Volume 
		checkBoxPanel.add(new JLabel("Mark As Volume :"), "1,5");
		// Volume and studio choices are stored as their display text; "None" is a real value, not
		// a prompt.
		String[] volumeOptions = { "None", "Volume #1", "Volume #2", "Volume #3" };
		JComboBox volumeBox = new JComboBox(volumeOptions);
		if(albumData.get(albumVolumeKey) != null && !"".equals(albumData.get(albumVolumeKey))){
			suppressEvents = true;
			volumeBox.setSelectedItem((String)albumData.get(albumVolumeKey));
			suppressEvents = false;
		}else{
			volumeBox.setSelectedIndex(0);
		}
		volumeBox.setActionCommand("setmarkalbum");
		volumeBox.addActionListener(this);
		checkBoxPanel.add(volumeBox, "2,5,3,5");
		//Studio image  
		checkBoxPanel.add(new JLabel("Studio Imprint :"), "1,9");
		String[] studioBoxOptions = { "None", "Yes" };
		JComboBox studioBox = new JComboBox(studioBoxOptions);
		if(albumData.get(studioImprintsKey) != null && !"".equals(albumData.get(studioImprintsKey))){
			suppressEvents = true;
			studioBox.setSelectedItem((String)albumData.get(studioImprintsKey));
			suppressEvents = false;
		}else{
			studioBox.setSelectedIndex(0);
		}
		studioBox.setActionCommand("setstudioimprents");
		studioBox.addActionListener(this);
		checkBoxPanel.add(studioBox, "2,9,3,9");
		//Create panel for page field -- need an int this time
		String maxPagesString =
		catalogStore.findExtraValue((String) albumData.get(albumSizeKey),"MaxPages");
		int maxPages =  maxPagesString == null ? 25 : Integer.parseInt(maxPagesString);
		// The suggested start is capped at 60: MaxPages "40" gives 40, "120" gives 60, and no
		// value gives 25.
		int startingPages = maxPages > 60 ?  60 : maxPages;
		if(!newAlbum && existingAlbum !=  null){
			// When editing, the start is one less than the number of entries in the album's page
			// list.
			startingPages = existingAlbum.getPages().size()-1;
		}else{
			// Only new albums record this suggestion; showOverCapacityWarning quotes it.
			putValue("recommended_num_pages",String.valueOf(startingPages));
		}
		//Starting Pages
		int spinnerWidth = 70;
		if(SystemPreferences.isMacOs){
			spinnerWidth = 43;
		}
		double size3[][] = {{TableLayout.FILL,70,spinnerWidth}, {TableLayout.FILL}};
		TableLayout layout3 = new TableLayout(size3);
		JPanel pageCountField = new JPanel(layout3);
		JLabel label = new JLabel("Number of page sides to start with: ");
		pageCountField.add(label, "0,0");
		// A new album may pick between 1 and 300 page sides, starting from the suggestion.
		NumberSpinnerModel spinnerModel = new NumberSpinnerModel(startingPages,1,300,1);
		pageSpinner = new SpinnerPanel(spinnerModel);
		if(!newAlbum){
			label.setEnabled(false);			
			// When editing, the model is rebuilt with the existing count in all three value
			// positions and the label greyed out, so the count shown is the album's own.
			spinnerModel = new NumberSpinnerModel(startingPages,startingPages,startingPages,1);
			pageSpinner = new SpinnerPanel(spinnerModel);
		}
		pageCountField.add(pageSpinner, "1,0");
		checkBoxPanel.add(pageCountField, "1,11,4,11");
		//Notes
		checkBoxPanel.add(new JLabel("Notes To Album Company:"), "1,13,2,13");
		JTextArea notesAssemblyArea = new JTextArea(4,20);
		if(albumData.get(notesToAlbumCompanyKey) != null && !"".equals(albumData.get(notesToAlbumCompanyKey))){
			suppressEvents = true;
			notesAssemblyArea.setText((String) albumData.get(notesToAlbumCompanyKey));    
			suppressEvents = false;
		}
		notesAssemblyArea.setLineWrap(true); 
		notesAssemblyArea.getDocument().putProperty("name",notesToAlbumCompanyKey);
		notesAssemblyArea.getDocument().addDocumentListener(this); 
		checkBoxPanel.add(new JScrollPane(notesAssemblyArea),"1,15,4,19");
		step3Panel.add(checkBoxPanel, "1,3");
		step3Panel.add(new JLabel("* Denotes required fields."), "1,4");
		cancelButton.setActionCommand("cancel");
		cancelButton.addActionListener(this);
		backButton.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent e){
				// The current spinner value is recorded before going back so it is not lost from
				// albumData.
				putValue("inital_num_pages",String.valueOf(pageSpinner.syncValue()));
				showStep2();
			}
		});
		nextButton.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent e){
			    int pageNumbers = ((Number)pageSpinner.syncValue()).intValue();
			    // With no MaxPages value both the start and pageMax are 25. With MaxPages "80",
			    // 80 pages commits directly and 81 warns.
			    int pageMax = maxPagesString == null ? 25 : Integer.parseInt(maxPagesString);
			    // The chosen count is stored before the capacity check, so both the warning path
			    // and the direct commit save it.
			    putValue(initialNumPagesKey,String.valueOf(pageNumbers));
			    if(pageNumbers > pageMax){
			    	showOverCapacityWarning();
			    }else{
			    	commitAlbum();
			    }
			}
		});    
		step3Panel.add(buildButtonBar(cancelButton,backButton,nextButton),"1,5");
		step3Panel.validate();
	}
    
	/**
	 * Frame-variant step 3: two three-line imprinting areas, monogram size and letters, slip case
	 * and print coating, then the same page count, notes and Finish logic as buildStep3.
	 */
	private void buildImprintingStep() {
		//basic setup
		step3Panel = new JPanel();
		double border = 1;
		double size[][] = {{border,390,border},{border,30,10,345,12,75,border}};
		step3Panel.setLayout(new TableLayout(size));
		JButton cancelButton = new JButton("Cancel");
		JButton backButton = new JButton("< Back");
		JButton nextButton = new JButton("Finish");
		JLabel step3Label = new JLabel("<html><font size=5>Add New Album: Step 3 of 3</font></html>");
		step3Panel.add(step3Label, "1,1");
		//Panel for checkboxes and Assembly notes
		double spread = 5;
		int v1 = 145;
		int textFieldSize = 140;
		int h1 = 5;
		int h2 = 67;
		double size2[][] = {
				{spread,v1,textFieldSize,h2,10,spread},
				{spread,1,0,5,0,50,12,50,12,22,h1,22,h1,21,h1,21,21,9,21,9,12,10,spread}
		};
		TableLayout layout2 = new TableLayout(size2);
		JPanel checkBoxPanel = new JPanel(layout2);
		checkBoxPanel.setBorder(new TitledBorder(new EtchedBorder(),"Album Assembly Options"));

		//Insert imprinting 
		checkBoxPanel.add(new JLabel("<html>Lower Right Imprinting :<br>(3 lines)"), "1,5");
		final JTextArea insertImprintField = new JTextArea();
		insertImprintField.setRows(3);
		if(albumData.get(imprintingOneKey) != null && !"".equals(albumData.get(imprintingOneKey))){
			suppressEvents = true;
			insertImprintField.setText((String)albumData.get(imprintingOneKey));	   
			suppressEvents = false;
		}
		insertImprintField.getDocument().putProperty("name",imprintingOneKey);
		insertImprintField.getDocument().addDocumentListener(this);
		checkBoxPanel.add(new JScrollPane(insertImprintField), "2,5,3,5");
		
		//Center imprinting
		checkBoxPanel.add(new JLabel("<html>Center Imprinting :<br>(3 lines)"), "1,7");
		final JTextArea centerImprintField = new JTextArea();
		centerImprintField.setRows(3);
		if(albumData.get(imprintingTwoKey) != null && !"".equals(albumData.get(imprintingTwoKey))){
			suppressEvents = true;
			centerImprintField.setText((String)albumData.get(imprintingTwoKey));
			suppressEvents = false;
		}
		centerImprintField.getDocument().putProperty("name",imprintingTwoKey);
		centerImprintField.getDocument().addDocumentListener(this);
		checkBoxPanel.add(new JScrollPane(centerImprintField),"2,7,3,7");
		
		//Monogram stuff
		checkBoxPanel.add(new JLabel("Monogram (centered) :"), "1,9");
		String[] monogramOptions = {"None","Large","Small"};
		JComboBox monogramBox = new JComboBox(monogramOptions);
		// Registered before the action command is set, so the restore below fires with the default
		// "comboBoxChanged" command, which actionPerformed ignores.
		monogramBox.addActionListener(this);
		if(albumData.get(monogramSizeKey) != null && !"".equals(albumData.get(monogramSizeKey))){
			suppressEvents = true;
			monogramBox.setSelectedItem((String)albumData.get(monogramSizeKey));
			suppressEvents = false;
		}
		monogramBox.setActionCommand("monogramsize");
		checkBoxPanel.add(monogramBox,"2,9");
		
		final JTextField monogramField = new JTextField(3);
		if(albumData.get(monogramKey) != null && !"".equals(albumData.get(monogramKey))){
			suppressEvents = true;
			monogramField.setText((String)albumData.get(monogramKey));
			suppressEvents = false;
		}
		monogramField.getDocument().putProperty("name",monogramKey);
		monogramField.getDocument().addDocumentListener(this);
		checkBoxPanel.add(monogramField,"3,9");

		//Slip Case
		checkBoxPanel.add(new JLabel("Slip Case :"),"1,11");
		String[] slipCaseOptions = {"None","Single","Double","Triple","Quadruple"};
		JComboBox slipCaseBox = new JComboBox(slipCaseOptions);
		slipCaseBox.addActionListener(this);
		if(albumData.get(slipCaseKey) != null && !"".equals(albumData.get(slipCaseKey))){
			suppressEvents = true;
			slipCaseBox.setSelectedItem((String)albumData.get(slipCaseKey));
			suppressEvents = false;
		}
		slipCaseBox.setActionCommand("slipcase");
		checkBoxPanel.add(slipCaseBox,"2,11,3,11");
		
		//Coating 
		checkBoxPanel.add(new JLabel("Prints Are To Be :"),"1,13");
		String[] coatOptions = 
			{"Select...","Sprayed Only","Textured & sprayed (recommended)","Already Sprayed"};
		JComboBox coatBox = new JComboBox(coatOptions);
		coatBox.addActionListener(this);
		if(albumData.get(coatKey) != null && !"".equals(albumData.get(coatKey))){
			suppressEvents = true;
			coatBox.setSelectedItem((String)albumData.get(coatKey));
			suppressEvents = false;
		}
		coatBox.setActionCommand("coat"); 
		checkBoxPanel.add(coatBox,"2,13,3,13");
		
		//Create panel for page field -- need an int this time
		String maxPagesString = catalogStore.findExtraValue((String) albumData.get(albumSizeKey),"MaxPages");
		int maxPages =  maxPagesString == null ? 25 : Integer.parseInt(maxPagesString);
		int startingPages = maxPages > 60 ?  60 : maxPages;
		if(!newAlbum && existingAlbum !=  null){
			startingPages = existingAlbum.getPages().size()-1;
		}else{
			putValue("recommended_num_pages",String.valueOf(startingPages));
		}
		int spinnerWidth = 70;
		if(SystemPreferences.isMacOs){
			spinnerWidth = 43;
		}
		double size3[][] = {{TableLayout.FILL,70,spinnerWidth},{TableLayout.FILL}};
		TableLayout layout3 = new TableLayout(size3);
		JPanel pageCountField = new JPanel(layout3);
		JLabel label = new JLabel("Number of page sides to start with: ");
		pageCountField.add(label,"0,0");
		NumberSpinnerModel spinnerModel = new NumberSpinnerModel(startingPages,1,300,1);
		pageSpinner = new SpinnerPanel(spinnerModel);
		if(!newAlbum){
			label.setEnabled(false);
			spinnerModel = new NumberSpinnerModel(startingPages,startingPages,startingPages,1);
			pageSpinner = new SpinnerPanel(spinnerModel);
		}
		pageCountField.add(pageSpinner,"1,0");
		checkBoxPanel.add(pageCountField,"1,15,4,15");
		//Notes
		checkBoxPanel.add(new JLabel("Notes To Album Company:"),"1,16,2,16");
		JTextArea notesAssemblyArea = new JTextArea(4,20);
		if(albumData.get(notesToAlbumCompanyKey) != null && !"".equals(albumData.get(notesToAlbumCompanyKey))){
			suppressEvents = true;
			notesAssemblyArea.setText((String) albumData.get(notesToAlbumCompanyKey));    
			suppressEvents = false;
		}
		notesAssemblyArea.setLineWrap(true); 
		notesAssemblyArea.getDocument().putProperty("name",notesToAlbumCompanyKey);
		notesAssemblyArea.getDocument().addDocumentListener(this); 
		checkBoxPanel.add(new JScrollPane(notesAssemblyArea),"1,17,4,20");
		cancelButton.setActionCommand("cancel");
		cancelButton.addActionListener(this);
		backButton.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent e){
				putValue("inital_num_pages",String.valueOf(pageSpinner.syncValue()));
				showStep2();
			}
		});
		nextButton.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent e){
			    // The warning is shown only when the chosen count exceeds MaxPages (or 25 without
			    // one); otherwise the album is committed at once.
			    int pageNumbers = ((Number)pageSpinner.syncValue()).intValue();
			    int pageMax = maxPagesString == null ? 25 : Integer.parseInt(maxPagesString);
			    putValue(initialNumPagesKey,String.valueOf(pageNumbers));
			    if(pageNumbers > pageMax){
			    	showOverCapacityWarning();
			    }else{
			    	commitAlbum();
			    }
			}
		});
		step3Panel.add(checkBoxPanel, "1,3");    
		step3Panel.add(buildButtonBar(cancelButton,backButton,nextButton),"1,5");
		step3Panel.validate();
	}
	
	/**
	 * Sorts the caller's list in place by natural order, so its elements must be mutually
	 * comparable (Strings here), then appends them after any items already in the box.
	 */
	private void fillSortedBox(JComboBox cBox, ArrayList names){
		Collections.sort(names);
		for(Iterator iter=names.iterator();iter.hasNext();){
			cBox.addItem(iter.next());
		}
	}
    
	private void onCompanySelected(ActionEvent e){
		// Selecting the prompt, or any selection made under suppressEvents, changes nothing.
		String companyName = (String)((JComboBox) e.getSource()).getSelectedItem(); //Need to cast to string
		if(suppressEvents || companyName.equals(selectPrompt)){
			return;
		}
		// Picking the same value again must not wipe the later choices.
		if(albumData.containsKey(albumCompanyKey)){
			//Did they actually choose a new item
			String previousAlbum = (String)albumData.get(albumCompanyKey);
			if(previousAlbum.equals(companyName)){
				return;
			}
		}
		// Everything below the company is cleared under suppressEvents so emptying the boxes does
		// not cascade into the other handlers.
		suppressEvents = true;
		designBox.removeAllItems();
		sizeBox.removeAllItems();
		materialBox.removeAllItems();
		coverColorBox.removeAllItems();
		sizeBox.addItem("Select Album Design First");
		//Remove previous in case this isn't the first time they've selected an abum company
		albumData.remove(albumCompanyKey);
    	albumData.remove(albumDirectoryKey);
    	albumData.remove(albumDesignKey);
    	albumData.remove(albumSizeKey);
    	albumData.remove(coverMaterialKey);
    	albumData.remove(coverColorKey);
		// The catalog loads the chosen company and returns the key stored as the company; the
		// display name is stored as the directory.
		String albumKey = catalog.loadAlbum(companyName);
		putValue(albumCompanyKey,albumKey);
		putValue(albumDirectoryKey,companyName);
		albumNameMap.clear();
		ArrayList temp = new ArrayList();
		for(Iterator iter = catalogStore.getPrefixMaps(albumKey).entrySet().iterator();iter.hasNext();){
			Map.Entry pairs = (Map.Entry)iter.next();
			boolean active = true;
			// A design without an Active value counts as active; a present value is parsed with
			// Boolean, so only "true" in any case keeps it, e.g. "yes" hides it.
			if(catalogStore.findPrefixValue((String)pairs.getKey(),"Active") != null){
				active = new Boolean(catalogStore.findPrefixValue((String)pairs.getKey(),"Active")).booleanValue();
			}              
			if(active){
				temp.add((String)((Map) pairs.getValue()).get("AlbumName"));
				albumNameMap.put(((Map) pairs.getValue()).get("AlbumName"),pairs.getKey());
			}
		}
		Collections.sort(temp);
		Iterator iter = temp.iterator();
		while(iter.hasNext()){
			designBox.addItem(iter.next());
		}
		sizeBox.setEnabled(false);
		// Next stays off until a size is chosen again.
		nextButton.setEnabled(false);
		// The prompt goes in front after the sorted names and is selected while still suppressed,
		// so the designs are shown without running onDesignSelected.
		designBox.insertItemAt(selectPrompt,0);
		designBox.setSelectedIndex(0);
		designBox.setEnabled(true);
		suppressEvents = false;
	}
    
	private void onDesignSelected(ActionEvent e){
		String designName = (String)((JComboBox) e.getSource()).getSelectedItem();
		// The prompt resets the size box even when events are suppressed, so clearing the design
		// always clears the sizes; any other suppressed selection returns.
		if(suppressEvents || designName.equals(selectPrompt)){
			if(selectPrompt.equals(designName)){
				sizeBox.removeAllItems();
				sizeBox.addItem("Select Album Design First");
				nextButton.setEnabled(false);
			}else{
				return;
			}
		}else{
			// Reselecting the stored design changes nothing.
			if(albumData.containsKey(albumDesignKey)){
				//Did they actually choose a new item
				String previousDesign = (String)albumData.get(albumDesignKey);
				if(previousDesign.equals(designName)){
					return;
				}
			}
			suppressEvents = true;
			sizeBox.removeAllItems();
			String albumID = (String)albumNameMap.get(designName);
			putValue(albumDesignKey,albumID);
			sizeDescriptionMap.clear();
			ArrayList temp = new ArrayList();
			Map pageMaps = catalogStore.getPageMaps(albumID);
			// Sizes appear in the catalog store's page key order, limited to those this design has
			// and that are active by the same Active rule as designs.
			for(Object sizeKey : catalogStore.getPageKeys()){
		   		Object sizeInfo = pageMaps.get(sizeKey);
		   		if(sizeInfo != null){
					boolean active = true;
					if(catalogStore.findPageValue((String)sizeKey,"Active") != null){
						active = new Boolean(catalogStore.findPageValue((String)sizeKey,"Active")).booleanValue();
					}            
					if(active){          	
						sizeBox.addItem(((Map)sizeInfo).get("SizeDescription"));
						sizeDescriptionMap.put(((Map)sizeInfo).get("SizeDescription"),sizeKey);
					}
				}
			}
			sizeBox.insertItemAt(selectPrompt,0);
			sizeBox.setSelectedIndex(0);
			nextButton.setEnabled(false);
			sizeBox.setEnabled(true);
			suppressEvents = false;
		}
	}

	
	/**
	 * For a new album the size comes from the box; when editing it always comes from the album,
	 * whatever the box shows.
	 */
	private void onSizeSelected(ActionEvent e){
			String sizeName = null;
			String sizeID = null;
			if(newAlbum){
				sizeName = (String)((JComboBox) e.getSource()).getSelectedItem();
			}else{
				sizeID = existingAlbum.getAlbumProperty(albumSizeKey);
				sizeName = catalogStore.findPageValue(sizeID,"SizeDescription");
			}		
		// Prompts, placeholders and suppressed events do nothing, and choosing the prompt again
		// turns Next off.
		if(suppressEvents || "Select...".equals(sizeName) || sizeName == null || "Select Album Design First".equals(sizeName)){  
				if("Select...".equals(sizeName)){
					nextButton.setEnabled(false);
				}
			return;
		}
		suppressEvents = true;
		materialBox.removeAllItems();
		if(newAlbum){
			// A new album maps the description back to its size key.
			sizeID = (String) sizeDescriptionMap.get(sizeName);
		}				
		putValue(albumSizeKey,sizeID);
		if(newAlbum){
			// The catalog is saved for the chosen size on the event thread with a wait cursor
			// meanwhile; then cover settings are cleared so steps 2 and 3 rebuild for this size.
			project.mainWindow.setCursor(new Cursor(Cursor.WAIT_CURSOR));
			catalog.saveAlbum(sizeID);
			project.mainWindow.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
			clearCoverSettings();
		}
		materialMap.clear();
		// Materials for the size are listed in the catalog map's order, unsorted, with materialMap
		// holding name to key.
		for(Iterator iter = catalogStore.getCoverMaterials(sizeID).entrySet().iterator();iter.hasNext();){
			Map.Entry pairs = (Map.Entry) iter.next();
			String matName = (String) ((Map)pairs.getValue()).get("Material");
			materialBox.addItem(matName);
			materialMap.put(((Map) pairs.getValue()).get("Material"), pairs.getKey());
		}
		materialBox.insertItemAt(selectPrompt,0);
		materialBox.setSelectedIndex(0);
		// Choosing a size is the last required step-1 choice, so Next is enabled here.
		nextButton.setEnabled(true);
		suppressEvents = false;
	}
	
	private void onMaterialSelected(ActionEvent e){
		Map.Entry pairs2;
		Map group;
		String materialName = (String)((JComboBox)e.getSource()).getSelectedItem();
		// A prompt or a suppressed selection does nothing.
		if(suppressEvents || materialName.equals(selectPrompt)){
			return;
		}
		//If its a new album, and they have already choosen it, quit
		if(albumData.containsKey(coverMaterialKey)){
			String previousMat = (String) albumData.get(coverMaterialKey);
			// Only a new album skips an unchanged material; when editing the colours are always
			// reloaded so the stored colour can be selected.
			if(newAlbum && previousMat.equals(materialName)){
				return;
			}
		}
		suppressEvents = true;
		coverColorBox.removeAllItems();
		String materialID = (String)materialMap.get(materialName);
		putValue(coverMaterialKey,materialID);
		coverColorMap.clear();
		// The prompt is inserted into the emptied box first, so the colours follow it and it stays
		// at index 0.
		coverColorBox.insertItemAt(selectPrompt,0);
		for(Iterator iter = catalogStore.getCoverColors(materialID).entrySet().iterator();iter.hasNext();){
			pairs2 = (Map.Entry) iter.next();
			coverColorBox.addItem((String)
					((Map)pairs2.getValue()).get("Color"));
					coverColorMap.put(((Map)pairs2.getValue()).get("Color"),pairs2.getKey());
		}
		//set color if neccessary
		if(!newAlbum){
			String coverColorID = (String) albumData.get(coverColorKey);
			if(coverColorID == null || "".equals(coverColorID)){
				coverColorBox.setSelectedIndex(0);
			}else{
				// When editing, the stored colour key is turned into its name to preselect it.
				group = (Map)catalogStore.getCoverColors(coverColorID).get(coverColorID);
				String coverColorName = (String)group.get("Color");
				coverColorBox.setSelectedItem(coverColorName);
				// If that name is not among the listed colours the selection stays empty, so the
				// prompt is selected instead.
				if(coverColorBox.getSelectedItem() == null){
					coverColorBox.setSelectedIndex(0);
				}
			}
	    	}else{
	    		coverColorBox.setSelectedIndex(0);
	    	}
	    	coverColorBox.setEnabled(true);
	    	suppressEvents = false;		
	}
	
	//This should only be called after the user confirms the project data
	private void commitAlbum(){
		// Saving happens before opening so a new album already has its id and order number in
		// albumData when openAlbum receives it.
		dialog.setCursor(new Cursor(Cursor.WAIT_CURSOR));
		persistAlbum();
		if(newAlbum){
			project.openAlbum(albumData,null);
		}else{
			// An existing album is reopened with its file, located by project and album id.
			File projectFile = AlbumStorage.albumFile(ImageMain.instance.getProject(),(String) albumData.get("AlbumID"));
			project.openAlbum(albumData,projectFile);
		}
		dialog.dispose();
	}
	
	/**
	 * Clear out any values for cover settings.  This is needed when a user
	 * goes back to this step and chooses something else after has already
	 * chosen something.
	 */
	private void clearCoverSettings(){
		// Only cover and assembly keys go; name, notes, company, design and size stay.
		albumData.remove(coverMaterialKey);
		albumData.remove(coverColorKey);
		albumData.remove(coverBorderKey);
		albumData.remove(coverImprintingColorIdKey);
		albumData.remove(insertColorKey);
		albumData.remove(coverTitleKey);
		albumData.remove(coverText1Key);
		albumData.remove(coverText2Key);
		albumData.remove(spineTitleKey);
		albumData.remove(albumVolumeKey);
		albumData.remove(albumAssemblyKey);
		albumData.remove(studioImprintsKey);
		albumData.remove(notesToAlbumCompanyKey);
		albumData.remove(albumLinerColorKey);
		// Setting these to null forces showStep2() and showStep3() to rebuild the panels; the
		// step 1 panel stays cached.
		step2Panel = null;
		step3Panel = null;
	}
    
	private void showOverCapacityWarning(){
		// The quoted figure is the capped suggestion from step 3, while the check uses MaxPages
		// itself: MaxPages "80" gives the quoted 60, yet only 81 or more pages lead here.
		String maxString = (String)albumData.get("recommended_num_pages");
		String text = new StringBuffer("<html>PLEASE NOTE: The initial number of pages you have chosen for this <p>").
		append("album is larger than the maximium number recommended by the album <p>").
		append("company of ").
		append(maxString).
		append(" pages. We allow you to create albums larger <p>").
		append("than this, but it is up to you to make sure you can fit the additional <p>").
		append("pages into the physical album. Press Continue to continue building this <p>").
		append("album or Cancel to go back and change the initial size of the album.").toString();
		final String fText = text;
		final String[] options = { "Cancel", "Continue" };
		// The option dialog and any commit both run on the event thread that pressed Finish.
		int selectedValue = JOptionPane.showOptionDialog(dialog, fText,
				"Over recommended capacity",
				JOptionPane.YES_NO_CANCEL_OPTION,
				JOptionPane.INFORMATION_MESSAGE,
				null,
				options,
				options[1]);
		// Index 1 is Continue; Cancel (0) or closing the dialog (-1) returns to step 3 without
		// committing.
		if(selectedValue == 1){
			commitAlbum(); //Continue was pressed
		}
	}
		
	/**
	 * Every albumData write goes through here and replaces any earlier value for the key.
	 */
	private void putValue(String name, String value){
		albumData.remove(name);
		albumData.put(name,value);
	}
	
	/**
	 * buildButtonBar is to create the button layout needed on
	 * panels.
	 */
	private JPanel buildButtonBar(JButton cancel, JButton back, JButton next){
		int b1 = 75; //back button
		int b2 = 75;  //next button
		int glue = 148;
		if(SystemPreferences.isMacOs && SystemPreferences.isJava13){
			b1 = 85;
			b2 = 81;
			glue = 132;
		}
		double border = 4;
		// The glue column pushes the three buttons to the right: 4 + 148 + 4 + 75 + 4 + 75 + 4 +
		// 75 + 4 = 393, and the Mac Java 1.3 widths 132, 85 and 81 keep the same total.
		double size[][] = {{border,glue,border,75,border,b1,border,b2,border},{0,25,0}};
		JPanel buttonBar = new JPanel(new TableLayout(size));
		buttonBar.add(cancel,"3,1");
		buttonBar.add(back,"5,1");
		buttonBar.add(next,"7,1");
		buttonBar.validate();
		return buttonBar;		
	}
	
	
	private void persistAlbum(){
		if(newAlbum){
			// A new album's id is the current time in milliseconds as a string, stored together
			// with the project's current order number.
			String albumID = String.valueOf(System.currentTimeMillis());
			AlbumStorage.saveAlbumName(albumID,(String) albumData.get(albumNameKey),project.mainWindow.getProject());
			albumData.put(albumIdKey,albumID);
			albumData.put(orderNumberKey,new Integer(project.mainWindow.getProject().getCurrentOrderNumber()));
		}else{
			// An existing album keeps its id, and only its recorded name is replaced.
			AlbumStorage.replaceAlbumName((String)albumData.get(albumIdKey),(String)albumData.get(albumNameKey),project.mainWindow.getProject());
		}
		// The whole albumData map is saved under the album name.
		AlbumStorage.saveAlbum(project.mainWindow.getProject(),(String)albumData.get(albumNameKey),albumData);
	}
    
	public void actionPerformed(ActionEvent ae){
		String action = ae.getActionCommand();
		// Events without a command are ignored.
		if(action == null){
			return;
		}
		if(action.equals("albumcompanyselect")){
			// Company and design events are ignored when editing, because buildStep1 fills and
			// selects those boxes programmatically.
			if (newAlbum)
				onCompanySelected(ae);
		}else if(action.equals("albumdesignselected")){
			if(newAlbum)
				onDesignSelected(ae);
		}else if(action.equals("albumsizeselected")){
			onSizeSelected(ae);
		}else if(action.equals("albumcoverselected")){
			onMaterialSelected(ae);
		}else if(action.equals("albumcovercolorselected")){
			// Catalog-backed colour and border choices are stored as keys through their name maps,
			// skipping prompts and suppressed events.
			String coverColor = (String)((JComboBox) ae.getSource()).getSelectedItem();
			if(suppressEvents || coverColor.equals(selectPrompt)){
				return;
			}
			putValue(coverColorKey,(String)coverColorMap.get(coverColor));
		}else if(action.equals("coverborderselected")){
			String border = (String)((JComboBox) ae.getSource()).getSelectedItem();
			if(suppressEvents || border.equals(selectPrompt)){
				return;
			}
			putValue(coverBorderKey,(String) borderMap.get(border));
		}else if(action.equals("albumimprintingcolorselected")){
			String imprintringColor = (String)((JComboBox) ae.getSource()).getSelectedItem();
			if(suppressEvents || imprintringColor.equals(selectPrompt)){
				return;
			}
			putValue(coverImprintingColorIdKey,(String) imprintingColorMap.get(imprintringColor));
		}else if(action.equals("albumlinercolorselected")){
			String linerColor = (String)((JComboBox) ae.getSource()).getSelectedItem();
			if(suppressEvents || linerColor.equals(selectPrompt)){
				return;
			}
			putValue(albumLinerColorKey,(String) linerColorMap.get(linerColor));
		}else if(action.equals("insertcolorselected")){
			String insertSleeves = (String)((JComboBox) ae.getSource()).getSelectedItem();
			if(suppressEvents || insertSleeves.equals(selectPrompt)){
				return;
			}
			putValue(insertColorKey,(String) insertColorMap.get(insertSleeves));
		}else if(action.equals("cancel")){
			// Cancel discards all collected values and closes the dialog; nothing has been saved
			// at this point.
			albumData.clear();
			dialog.dispose();
		}else if(action.equals("settitles")){
			String coverTitle = (String)((JComboBox) ae.getSource()).getSelectedItem();
			if(suppressEvents || typeOwnPrompt.equals(coverTitle)){
				return;
			}
			putValue(coverTitleKey,coverTitle);
		}else if(action.equals("setmarkalbum")){
			// Fixed-choice boxes store their selected text directly, with no prompt check, so
			// "Select..." itself can be stored.
			String albumVolume = (String)((JComboBox) ae.getSource()).getSelectedItem();
			putValue(albumVolumeKey,albumVolume);
		}else if(action.equals("setstudioimprents")){
			String studioImprints = (String)((JComboBox) ae.getSource()).getSelectedItem();
			putValue(studioImprintsKey,studioImprints);
		}else if(action.equals("imprintingstyle")){
			String selection = (String)((JComboBox) ae.getSource()).getSelectedItem();
			putValue(coverImprintingTypeKey,selection);
		}else if(action.equals("imprintingcolor")){
			String selection = (String)((JComboBox) ae.getSource()).getSelectedItem();
			putValue(coverImprintingColorKey,selection);
		}else if(action.equals("studiologo")){
			String selection = (String)((JComboBox) ae.getSource()).getSelectedItem();
			putValue(studioLogoKey,selection);
		}else if(action.equals("monogramsize")){
			String selection = (String)((JComboBox) ae.getSource()).getSelectedItem();
			putValue(monogramSizeKey,selection);
		}else if(action.equals("slipcase")){
			String selection = (String)((JComboBox) ae.getSource()).getSelectedItem();
			putValue(slipCaseKey,selection);
		}else if(action.equals("coat")){
			String selection = (String)((JComboBox) ae.getSource()).getSelectedItem();
			putValue(coatKey,selection);
		}
	}
	/**
	 * All three document callbacks funnel into onFieldChanged, which rereads the whole text each
	 * time.
	 */
	public void insertUpdate(DocumentEvent e) {
		onFieldChanged(e);
	}

	public void removeUpdate(DocumentEvent e) {
		onFieldChanged(e);
	}

	public void changedUpdate(DocumentEvent e) {
		onFieldChanged(e);
	}
	
	private void onFieldChanged(DocumentEvent e){
		// Documents without the "name" property are not tracked.
		String fieldName = (String)e.getDocument().getProperty("name");
		if(fieldName == null){
			return;
		}	
		String text = null;

		try {
			// The full text is taken each time, so albumData always mirrors the field rather than
			// the last edit.
			text = e.getDocument().getText(0,e.getDocument().getLength());
		} catch (BadLocationException ex) {
			String problem = "<html>There was a problem saving your preferences. <p>Please notify Acme Imaging of the folloing error : <p><p>" + ex;
		    // A failed read shows an error message later and leaves the stored value unchanged.
		    SwingUtils.showMessageLater(dialog,problem,"Error",JOptionPane.ERROR_MESSAGE);
			return;
		}

		if(fieldName.equals(coverTitleKey)){
			// The editable title's prompt text is not stored as a title.
			if(typeOwnPrompt.equals(text) || suppressEvents){
				return;
			}
			putValue(coverTitleKey,text);
		}
		else if(fieldName.equals(coverText1Key)){
			if(suppressEvents){
				return;
			}
			putValue(coverText1Key,text);
		}
		else if(fieldName.equals(coverText2Key)){
			if(suppressEvents){
				return;
			}
			putValue(coverText2Key,text);
		}
		else if(fieldName.equals(spineTitleKey)){
			if(suppressEvents){
				return;
			}
			putValue(spineTitleKey,text);
		}
		else if(fieldName.equals(notesToAlbumCompanyKey)){
			if(suppressEvents){
				return;
			}
			putValue(notesToAlbumCompanyKey,text);
		}
	 	else if(fieldName.equals(albumNameKey)){
 			if(suppressEvents){
 				return;
 			}
 			putValue(albumNameKey,text);
		}
		else if(fieldName.equals(albumNotesKey)){
			if(suppressEvents){
				return;
			}
			putValue(albumNotesKey,text);
		}
		else if(fieldName.equals(imprintingOneKey)){
			if(suppressEvents){
				return;
			}
			putValue(imprintingOneKey,text);
		}
		else if(fieldName.equals(imprintingTwoKey)){
			if(suppressEvents){
				return;
			}
			putValue(imprintingTwoKey,text);
		}
		else if(fieldName.equals(monogramKey)){
			if(suppressEvents){
				return;
			}
			putValue(monogramKey,text);
		}
	}
}
