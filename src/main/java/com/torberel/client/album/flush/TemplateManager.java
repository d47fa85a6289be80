/*
 * Builds and runs a modal Swing dialog for sorting templates into user groups, importing template
 * files and exporting selected templates to a folder. The left combo and list show the templates
 * of a chosen source, and the right combo and list show the chosen user group. Buttons, popup
 * items and combo changes all come back through actionPerformed, itemStateChanged and the mouse
 * handlers, which dispatch by action command or component name. Each change to group data ends in
 * refreshLists, which reloads both lists from the selected groups. Import and export run on new
 * threads and report through SwingUtils.showMessageLater, and Close asks the editor to reload its
 * groups before disposing.
 */
package com.torberel.client.album.flush;

import com.torberel.client.FeatureFlags;
import com.torberel.client.ImageMain;
import com.torberel.core.ui.common.ProgressView;
import com.torberel.ui.FileChooser;
import com.torberel.utils.FileUtils;
import com.torberel.utils.ResourceLoader;
import com.torberel.utils.SwingUtils;
import com.torberel.utils.SystemPreferences;

import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;

import info.clearthought.layout.TableLayout;

/**
 * One instance listens to all of its own buttons, combos, lists and popup items, so each string
 * passed to setActionCommand or setName must match one tested in actionPerformed or
 * itemStateChanged.
 */
public class TemplateManager implements ActionListener, ItemListener, MouseListener{

	/**
	 * Supplies the parent window, the full template folders, the user group list and the
	 * out-of-memory handler; user groups are edited in place through getTemplateGroups.
	 */
	private CompositeEditor mainWindow = null;
	private JDialog dialog = null;
	
	/**
	 * allList shows the templates of the source picked in allCombo, and groupList shows those of
	 * the group picked in groupCombo. Adding reads its selection from allList; removing and
	 * exporting read theirs from groupList.
	 */
	private JList allList = null;
	private JList groupList = null;
	private JComboBox groupCombo = null;
	private JComboBox allCombo = null;
	
	/**
	 * LPT_EXTENSION is used when ImageMain.isProductionStudio is false and CST_EXTENSION when it
	 * is true, both for export file names and for the import filter.
	 */
	private static final String LPT_EXTENSION = ".lpt";
	private static final String CST_EXTENSION = ".cst";
	

	/**
	 * The dialog is modal, so the setVisible(true) call inside buildDialog blocks and the
	 * constructor returns only after the dialog is closed.
	 */
	public TemplateManager(CompositeEditor mainWindow) {
		this.mainWindow = mainWindow;
		buildDialog();
	}
	
	private void buildDialog(){
		// table layout sizes: -1.0 fills the remaining space, -2.0 uses the preferred size
		double[][] mainLayoutSizes = {
				{10.0, 0.5, 5.0, 60.0, 5.0, 0.5, 10.0},
				{10.0, 40.0, 10.0, TableLayout.FILL, 10.0, 28.0, 10.0}
		};
		// The cast requires the editor's window to be a JFrame.
		dialog = new JDialog((JFrame)mainWindow.getWindow(), "Manage Templates", true);
		
		Container c = dialog.getContentPane();
		c.setLayout(new TableLayout(mainLayoutSizes));
		c.add(new JLabel("<html><font size=5><b>Manage Templates", JLabel.CENTER), "1,1,5,1");
		// Columns 1 and 5 each take half of the width left after the 90 pixels of fixed columns,
		// and the arrow buttons sit in the 60 pixel column 3.
		c.add(buildAllTemplatesPanel(), "1,3");
		c.add(buildButtonsPanel(), "3,3");
		c.add(buildGroupsPanel(), "5,3");
		
		double[][] buttonsPanelSizes = {
				{0.25, 80.0, 0.25, 140.0, 0.25, 195.0, 0.25},
				{TableLayout.FILL}
		};
		// Fractions of 0.25 share the leftover width equally around the three fixed-width buttons,
		// which centres them in the row.
		JPanel p = new JPanel(new TableLayout(buttonsPanelSizes));
		
		JButton closeButton = new JButton("Close");
		closeButton.addActionListener(this);
		closeButton.setActionCommand("close");
		p.add(closeButton, "1,0");
		
		// import templates button
		JButton importButton = new JButton("Import Templates");
		importButton.addActionListener(this);
		importButton.setActionCommand("import");
		p.add(importButton, "3,0");
		
		JButton exportButton = new JButton("Export Selected Templates");
		exportButton.addActionListener(this);
		exportButton.setActionCommand("export");
		p.add(exportButton, "5,0");
		
		c.add(p, "1,5,5,5");
		
		dialog.setSize(700,550);
		Point loc = SwingUtils.getLocationRelativeTo(dialog, mainWindow.getWindow());
		dialog.setLocation(loc);
		dialog.setResizable(false);
		// Blocks here until the modal dialog closes, and the button handlers run while this call
		// waits.
		dialog.setVisible(true);
	}
	
	private JPanel buildAllTemplatesPanel(){
		double[][] panelSizes = {
				{.5, TableLayout.PREFERRED, .5},
				{TableLayout.PREFERRED, 5.0, TableLayout.FILL}
		};
		JPanel p = new JPanel(new TableLayout(panelSizes));
		
		// refreshLists and itemStateChanged cast whichever entry is selected to TemplateGroup. The
		// first entry is selected by default, which is why allList starts filled from
		// getGroupFolders.
		Object[] comboItems = new Object[]{mainWindow.getGroupFolders(),
											new UngroupedTemplates(mainWindow)};
		allCombo = new JComboBox(comboItems);
		allCombo.addItemListener(this);
		// This name routes ItemEvents from this combo in itemStateChanged.
		allCombo.setName("alltemplates");
		p.add(allCombo, "1,0");
		
		allList = new JList(mainWindow.getGroupFolders().getTemplates().toArray());
		p.add(new JScrollPane(allList), "0,2,2,2");
		
		allList.addMouseListener(this);
		
		return p;
	}
	
	private JPanel buildGroupsPanel(){
		double[][] panelSizes = {
				{80.0, TableLayout.FILL, 5.0, 22.0, 5.0, 22.0, 0.0},
				{24.0, 5.0, TableLayout.FILL}
		};
		JPanel p = new JPanel(new TableLayout(panelSizes));
		
		p.add(new JLabel("My Groups:", JLabel.RIGHT), "0,0");
		
		// When the user has no groups, nothing is selected, so groupList starts empty.
		groupCombo = new JComboBox(mainWindow.getTemplateGroups().toArray());
		groupCombo.addItemListener(this);
		groupCombo.setName("usertemplates");
		groupCombo.setMinimumSize(new Dimension(150, 24));
		groupCombo.setMaximumSize(new Dimension(200, 24));
		p.add(groupCombo, "1,0");
		
		JButton addGroup = new JButton(ResourceLoader.loadImageIcon("Plus.gif"));
		addGroup.addActionListener(this);
		addGroup.setActionCommand("addgroup");
		p.add(addGroup, "3,0");
		
		JButton removeGroup = new JButton(ResourceLoader.loadImageIcon("Minus.gif"));
		removeGroup.addActionListener(this);
		removeGroup.setActionCommand("removegroup");
		p.add(removeGroup, "5,0");
		
		groupList = new JList();
		groupList.addMouseListener(this);
		TemplateGroup tg = (TemplateGroup)groupCombo.getSelectedItem();
		if(tg != null){
			groupList.setListData(tg.getTemplates().toArray());
		}
		p.add(new JScrollPane(groupList), "0,2,6,2");
		
		return p;
	}
	
	private JPanel buildButtonsPanel(){
		double[][] panelSizes = {
				{TableLayout.FILL},
				{0.5, 28.0, 20.0, 28.0, 0.5}
		};
		JPanel p = new JPanel(new TableLayout(panelSizes));
		
		JButton addSelected = new JButton(">>");
		addSelected.addActionListener(this);
		addSelected.setActionCommand("add");
		p.add(addSelected, "0,1");
		
		JButton removeSelected = new JButton("<<");
		removeSelected.addActionListener(this);
		removeSelected.setActionCommand("remove");
		p.add(removeSelected, "0,3");
		
		return p;
	}
	
	/**
	 * Cancelling the input returns null and nothing is created. If the TemplateGroup constructor
	 * throws, the exception is only printed and neither the list nor the combo changes. Selecting
	 * the new group fires itemStateChanged, which loads its templates into groupList.
	 */
	private void addGroup(){
		String name = JOptionPane.showInputDialog(dialog, "<html>Please enter in a name for the new <p>Template Group.",
				"Enter Group Name", JOptionPane.QUESTION_MESSAGE);
		if(name == null){
			return;
		}
		try{
			TemplateGroup tg = new TemplateGroup(name, mainWindow.getGroupFolders());
			mainWindow.getTemplateGroups().add(tg);
			groupCombo.addItem(tg);
			groupCombo.setSelectedItem(tg);
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	private void removeGroup(){
		TemplateGroup tg = (TemplateGroup)groupCombo.getSelectedItem();
		if(tg == null){
			SwingUtils.showMessageLater(dialog, "You have no groups to remove.", "No Groups", 
					JOptionPane.WARNING_MESSAGE);
			return;
		}
		
		String[] options = new String[]{"Cancel", "Delete Group"};
		String message = new StringBuffer()
							.append("<html>Are you sure you want to delete the group: <p><p>")
							.append(tg.toString()).toString();
		
		int choice = JOptionPane.showOptionDialog(dialog, message, "Delete Group?",
				JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE,
				null, options, options[1]);
		
		// showOptionDialog returns the index of the chosen option, so 1 is "Delete Group", which
		// is also the default button. Cancel gives 0 and closing the dialog gives -1, and both
		// leave the group untouched.
		if(choice != 1){
			return;
		}
		
		// The group's file is deleted before the group leaves the editor's list and the combo.
		// When other groups remain, removing the selected item makes the combo select another one,
		// which fires itemStateChanged.
		tg.deleteFile();
		mainWindow.getTemplateGroups().remove(tg);
		groupCombo.removeItem(tg);
	}
	
	/**
	 * Adds the templates selected in the left list to the group chosen on the right. Exceptions
	 * from addTemplates are only printed, and refreshLists runs either way so both lists show what
	 * the group now holds.
	 */
	private void addTemplatesToGroup(){
		TemplateGroup tg = (TemplateGroup)groupCombo.getSelectedItem();
		if(tg == null){
			SwingUtils.showMessageLater(dialog, "Please add a group using the + button.",
					"Add Group First", JOptionPane.WARNING_MESSAGE);
			return;
		}
		
		Object[] selected = allList.getSelectedValues();
		if(selected == null || selected.length == 0){
			SwingUtils.showMessageLater(dialog, "<html>Please select the templates on the left that you <p>would like to add to the group on the right.",
					"Select Templates First", JOptionPane.WARNING_MESSAGE);
			return;
		}
		
		try {
			tg.addTemplates(selected);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		refreshLists();
	}
	
	/**
	 * Works like addTemplatesToGroup but takes its selection from groupList and calls
	 * removeTemplates on the chosen group.
	 */
	private void removeTemplatesFromGroup(){
		TemplateGroup tg = (TemplateGroup)groupCombo.getSelectedItem();
		if(tg == null){
			SwingUtils.showMessageLater(dialog, "Please add a group using the + button.",
					"Add Group First", JOptionPane.WARNING_MESSAGE);
			return;
		}
		
		Object[] selected = groupList.getSelectedValues();
		if(selected == null || selected.length == 0){
			SwingUtils.showMessageLater(dialog, "<html>Please select the templates on the right that you <p>would like to remove.",
					"Select Templates First", JOptionPane.WARNING_MESSAGE);
			return;
		}
		
		try {
			tg.removeTemplates(selected);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		refreshLists();
	}
	
	/**
	 * Reloads allList from whichever source allCombo shows, and reloads groupList from the chosen
	 * user group. groupList is left untouched when no group is selected. This runs after each
	 * change to templates or group membership, including from the import thread.
	 */
	private void refreshLists(){
		ArrayList templates = ((TemplateGroup)allCombo.getSelectedItem()).getTemplates();
		allList.setListData(templates.toArray());
		
		TemplateGroup tg = (TemplateGroup)groupCombo.getSelectedItem();
		if(tg != null){
			templates = tg.getTemplates();
			groupList.setListData(templates.toArray());
		}
	}
	
	private void exportTemplates(){
		// Only templates selected in the right-hand group list can be exported.
		final Object[] selectedValues = groupList.getSelectedValues();
		if(selectedValues == null || selectedValues.length == 0){
			SwingUtils.showMessageLater(dialog, "<html>Please select the templates on the right that you <p>would like to export.",
					"Select Templates First", JOptionPane.WARNING_MESSAGE);
			return;
		}
		
		FileChooser fileChooser = new FileChooser(FileUtils.getDefaultDirectory());
		fileChooser.setSelectionMode(JFileChooser.DIRECTORIES_ONLY);
		fileChooser.setApproveText("Select Folder");
		fileChooser.setDialogTitle("Select Folder To Export Into");
		int result = fileChooser.showCustomDialog(dialog, "Select Folder");
		if(result != JFileChooser.APPROVE_OPTION){
			return;
		}
		
		final File file = fileChooser.getSelectedFile();
		// The chosen folder must already exist, because nothing is created here.
		if(!file.exists()){
			SwingUtils.showMessageLater(dialog, "<html>" +
					"This folder does not exist. Please create <p>" +
					"the folder first and then try again.",
					"Folder does not exist", JOptionPane.WARNING_MESSAGE);
			return;
		}
		
		// Unless the photographer id equals this fixed value, the whole export is refused as soon
		// as any selected template has a lid equal to the current lab's id. The check finishes
		// before any file is written.
		if(!"1585".equals(FeatureFlags.getPhotographerId())){
			for(int i = 0; i < selectedValues.length; i++){
				if(((TemplatePanel)selectedValues[i]).hasLid() && ((TemplatePanel)selectedValues[i]).getLid().equals(mainWindow.getImageMain().getLab().getLabId())){
					String errMessage = new StringBuffer().append("<html>Template: ").append(((TemplatePanel)selectedValues[i]).toString()).append(" is a lab's template and  <p>").append("cannot be exported.").toString();
					SwingUtils.showMessageLater(dialog, errMessage, "Cannot Export", JOptionPane.WARNING_MESSAGE);
					return;
				}
			}			
		}

		// Files are written off the event thread while a wait cursor is shown. A failing template
		// shows its own error from exportTemplateTo and the loop moves on to the next, so "Export
		// Complete" still appears afterwards. An OutOfMemoryError ends the loop and is passed to
		// handleOutOfMemory.
		Runnable r = new Runnable(){
			
			public void run(){
				try{
					dialog.setCursor(new Cursor(Cursor.WAIT_CURSOR));
					
					for(int i = 0; i < selectedValues.length; i++){
						exportTemplateTo(((TemplatePanel)selectedValues[i]), file);
					}
					
					dialog.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
					
					SwingUtils.showMessageLater(dialog, "Export Complete", "Complete", JOptionPane.INFORMATION_MESSAGE);
				}catch(OutOfMemoryError oome){
					mainWindow.handleOutOfMemory();
				}
			}
			
		};
		new Thread(r).start();
	}
	
	/**
	 * Writes one template's folder as a single file named after tp.toString(), with the extension
	 * chosen by ImageMain.isProductionStudio.
	 */
	private void exportTemplateTo(TemplatePanel tp, File exportHere){
		File targetFile;
		String safeName = null;
		if(!ImageMain.isProductionStudio){
			safeName = FileUtils.makeSafeFileName(tp.toString(), ' ') + LPT_EXTENSION;
		}else{
			safeName = FileUtils.makeSafeFileName(tp.toString(), ' ') + CST_EXTENSION;
		}
		targetFile = new File(exportHere, safeName);
		
		// A name clash adds a counter until a free name is found. If "Wedding.lpt" exists,
		// "Wedding_1.lpt" is tried, then "Wedding_2.lpt", and so on. The counter name is built
		// from the same safe form of tp.toString() as safeName.
		int i = 1;
		while(targetFile.exists()){
			if(!ImageMain.isProductionStudio){
				targetFile = new File(exportHere, FileUtils.makeSafeFileName(tp.toString(), ' ') + "_" + i + LPT_EXTENSION);
			}else{
				targetFile = new File(exportHere, FileUtils.makeSafeFileName(tp.toString(), ' ') + "_" + i + CST_EXTENSION);
			}
			i++;
		}
		
		try{
			// An IOException shows an error containing the exception text and returns without
			// throwing, so the caller's export loop carries on.
			FileUtils.exportFolder(tp.getFolder(), targetFile);
		}catch(IOException ioe){
			String message = new StringBuffer()
								.append("<html>There was an problem exporting your template. Please <p>")
								.append("restart the program and try again. If this problem <p>")
								.append("persists, please notify Example Imaging of the following <p>")
								.append("error: <p><p>")
								.append(ioe.toString()).toString();
			SwingUtils.showMessageLater(dialog, message, "Export Error", JOptionPane.ERROR_MESSAGE);
			return;
		}
	}
	
	/**
	 * Lets the user pick several files or one folder, then imports each matching template on a new
	 * thread and reports how many were imported.
	 */
	private void importTemplates(){
		JFileChooser fc = new JFileChooser();
		fc.setFileSelectionMode(JFileChooser.FILES_AND_DIRECTORIES);
		fc.setApproveButtonText("Select Templates Or A Folder");
		fc.setMultiSelectionEnabled(true);
		int result = fc.showDialog(dialog, "Import");
		if(result != JFileChooser.APPROVE_OPTION){
			return;
		}
		
		final File[] selectedFiles = fc.getSelectedFiles();
		// Only a single selection is checked for existence here. In a multi-selection, entries
		// that are not files are skipped by the isFile test below.
		if(selectedFiles.length == 1 && !selectedFiles[0].exists()){
			SwingUtils.showMessageLater(dialog, "<html>The selected file does not exist. Please try again.",
					"File does not exist", JOptionPane.WARNING_MESSAGE);
			return;
		}
		
		Runnable r = new Runnable(){
			
			public void run(){
				dialog.setCursor(new Cursor(Cursor.WAIT_CURSOR));
				
				int num = 0;
				try{
					// Names are compared upper-cased, so "Wedding.LPT" and "wedding.lpt" both
					// match ".lpt".
					String importFileExt = ImageMain.isProductionStudio ? CST_EXTENSION : LPT_EXTENSION;
					// There are three cases. Several selections import each matching file. One
					// directory imports the matching files directly inside it, but not those in
					// subfolders. One file is imported only if its name matches. Anything else
					// leaves num at 0, and the report reads "0 templates imported".
					if(selectedFiles.length != 1){
						for(int i = 0; i < selectedFiles.length; i++){
							if(!selectedFiles[i].isFile()){
								// not a file, skip
							}else if(selectedFiles[i].getName().toUpperCase().endsWith(importFileExt.toUpperCase())){
								importTemplate(selectedFiles[i]);
								num++;
							}
						}
					}else if(selectedFiles[0].isDirectory()){
						File[] files = selectedFiles[0].listFiles();
						for(int i = 0; i < files.length; i++){
							if(files[i].isFile() && files[i].getName().toUpperCase().endsWith(importFileExt.toUpperCase())){
								importTemplate(files[i]);
								num++;
							}
						}
					}else if(selectedFiles[0].getName().toUpperCase().endsWith(importFileExt.toUpperCase())){
						importTemplate(selectedFiles[0]);
						num++;
					}
				}catch(Exception e){
					// The first failing import stops the loop. Templates imported before it stay,
					// and refreshLists shows them before the cursor is reset.
					String message = new StringBuffer()
										.append("<html>There was an error importing your templates. Please <p>")
										.append("make sure you are selecting the template files or <p>")
										.append("a folder that contains the template files.<p><p>")
										.append("If you continue experiencing this problem, please <p>")
										.append("report the following error to Example Imaging: <p><p>")
										.append(e.toString()).toString();
					SwingUtils.showMessageLater(dialog, message, "Error Importing", JOptionPane.ERROR_MESSAGE);
					e.printStackTrace();
					refreshLists();
					dialog.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
					return;
				}catch(OutOfMemoryError oome){
					// After the error is handed to the editor, control falls through to the
					// refresh and to the success message, which uses the count reached so far.
					mainWindow.handleOutOfMemory();
				}
				
				refreshLists();
				
				dialog.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
				
				SwingUtils.showMessageLater(dialog, 
						new StringBuffer(String.valueOf(num)).append(" templates imported Successfully!").toString(),
						"Import Complete", JOptionPane.INFORMATION_MESSAGE);
			}
			
		};
		new Thread(r).start();
	}
	
	/**
	 * Copies one template file into a new folder under the digital templates directory and
	 * registers that folder with the editor's group folders. When a user group is selected, the
	 * new template is also added to that group.
	 */
	private void importTemplate(File template) throws Exception{
		// First step, copy the templates to templates dir
		File hotFolder = SystemPreferences.getDigitalTemplatesDir();
		// Each import gets its own folder, named by the current time in milliseconds, stepped
		// past any folder that already exists. getTemplate
		// below looks the new template up by this folder name, so addTemplate must run first.
		long stamp = System.currentTimeMillis();
		File importHere = new File(hotFolder, String.valueOf(stamp));
		while(importHere.exists()){
			stamp++;
			importHere = new File(hotFolder, String.valueOf(stamp));
		}
		
		new FileUtils().importFile(template, importHere, (ProgressView) null);
		mainWindow.getGroupFolders().addTemplate(importHere);
		
		// Imported templates join whichever group is shown on the right, so the group chosen
		// before importing decides where they land.
		TemplateGroup tg = (TemplateGroup)groupCombo.getSelectedItem();
		if(tg != null){
			tg.addTemplates(new Object[]{mainWindow.getGroupFolders().findTemplate(importHere.getName())});
		}
	}
	
	private void deleteTemplates(final Object[] selectedTemplates){
		if(selectedTemplates == null || selectedTemplates.length == 0){
			SwingUtils.showMessageLater(dialog, "<html>Please select templates to delete",
					"Select Templates First", JOptionPane.WARNING_MESSAGE);
			return;
		}
		
		String message = new StringBuffer()
							.append("<html>Are you sure you want to delete the ").append(selectedTemplates.length).append("<p>")
							.append("selected template(s)? Deleting templates cannot be <p>")
							.append("undone.").toString();
		String[] options = new String[]{"Cancel", "Delete"};
		int result = JOptionPane.showOptionDialog(dialog, message, "Are your sure?",
				JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE,
				null, options, null);
		// The confirm dialog has no default button, and only index 1 ("Delete") goes on; Cancel or
		// closing the dialog returns.
		if(result != 1){
			return;
		}
		
		// Each template's folder is found as the parent of its template file and deleted from
		// disk. This happens before the template is removed from the editor's group folders and
		// from the selected group.
		for(int i = 0; i < selectedTemplates.length; i++){
			File tp = ((TemplatePanel)selectedTemplates[i]).getTemplateFile().getParentFile();
			FileUtils.deleteDirectory(tp);
		}
		
		// Exceptions here are only printed, and by this point the folders are already gone from
		// disk.
		try{
			mainWindow.getGroupFolders().removeTemplates(selectedTemplates);
			TemplateGroup tg = (TemplateGroup)groupCombo.getSelectedItem();
			if(tg != null){
				tg.removeTemplates(selectedTemplates);
			}
			refreshLists();
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * The popup trigger is tested on press, release and click because platforms differ in which
	 * mouse event reports isPopupTrigger.
	 */
	public void mouseReleased(MouseEvent event) {
		if(event.isPopupTrigger()){
			showPopupMenu(event);
			return;
		}
	}
	
	private void showPopupMenu(MouseEvent event){
		JPopupMenu menu = new JPopupMenu();
		JMenuItem mi = new JMenuItem("Delete Selected Templates");
		mi.addActionListener(this);
		// The clicked list decides the command, so the delete acts on that list's selection.
		if(event.getSource() == allList){
			mi.setActionCommand("deletefromall");
		}else{
			mi.setActionCommand("deletefromuser");
		}
		menu.add(mi);
		Point loc = event.getPoint();
		menu.show((Component)event.getSource(), loc.x, loc.y);
	}

	public void mouseClicked(MouseEvent event) {
		if(event.isPopupTrigger()){
			showPopupMenu(event);
			return;
		}
	}

	public void mouseEntered(MouseEvent event) {}

	public void mouseExited(MouseEvent event) {}

	/**
	 * On macOS an Alt-press also opens the popup, even when it is not the platform's popup
	 * trigger.
	 */
	public void mousePressed(MouseEvent event) {
		if(event.isPopupTrigger()
				|| (SystemPreferences.isMacOs && event.isAltDown())){
			showPopupMenu(event);
			return;
		}
	}

	/**
	 * Dispatches by action command string, and unknown commands do nothing.
	 */
	public void actionPerformed(ActionEvent event) {
		String command = event.getActionCommand();
		
		if(command == null){
			return;
		}else if(command.equals("close")){
			// Before the dialog is disposed, the editor reloads its groups and the template
			// browser refreshes its group list so both see the changes made here.
			mainWindow.reloadGroups();
			mainWindow.getFrame().getTemplateBrowser().refreshGroups();
			dialog.dispose();
		}else if(command.equals("add")){
			addTemplatesToGroup();
		}else if(command.equals("remove")){
			removeTemplatesFromGroup();
		}else if(command.equals("addgroup")){
			addGroup();
		}else if(command.equals("removegroup")){
			removeGroup();
		}else if(command.equals("export")){
			exportTemplates();
		}else if(command.equals("import")){
			importTemplates();
		}else if(command.equals("deletefromall")){
			deleteTemplates(allList.getSelectedValues());
		}else if(command.equals("deletefromuser")){
			deleteTemplates(groupList.getSelectedValues());
		}
	}

	/**
	 * Routes by component name: "alltemplates" reloads allList and "usertemplates" reloads
	 * groupList. getStateChange is not checked, so a DESELECTED event also loads its old item.
	 * JComboBox fires that event before SELECTED, so each list ends on the new choice.
	 */
	public void itemStateChanged(ItemEvent event) {
		String name = ((Component)event.getSource()).getName();
		if(name == null){
			return;
		}
		if(name.equals("alltemplates")){
			allList.setListData(((TemplateGroup)event.getItem()).getTemplates().toArray());
		}else if(name.equals("usertemplates")){
			groupList.setListData(((TemplateGroup)event.getItem()).getTemplates().toArray());
		}
	}

}
