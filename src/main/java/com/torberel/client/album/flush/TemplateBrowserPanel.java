package com.torberel.client.album.flush;

import com.torberel.client.ImageProject;
import com.torberel.ui.ScrollablePanel;
import com.torberel.utils.BrowserLauncher;
import com.torberel.utils.MonthNames;
import com.torberel.utils.PrintSize;
import com.torberel.utils.SwingUtils;
import com.torberel.utils.SystemPreferences;
import info.clearthought.layout.TableLayout;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.FlowLayout;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.Iterator;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;

/**
 * Displays available templates in a scroll pane.  Allows the user to select the "category" of the templates to be displayed.
 */
public class TemplateBrowserPanel extends JPanel 
	implements ActionListener, MouseListener, ItemListener {
	
	/**
	 * The album
	 */
	protected CompositeEditor album = null;
	/**
	 * The project
	 */
	protected ImageProject client = null;
	/**
	 * The panel on which all the templates are displayed
	 */
	protected ScrollablePanel templatePanel = null;
	/**
	 * The combo specifying the "category"
	 */
	protected JComboBox groupCombo = null;
	/**
	 * The combo for specifying the number of images in the template
	 */
	protected JComboBox numImagesCombo = null;
	/**
	 * The combo for specifying the aspect ratio of the template
	 */
	protected JComboBox aspectRatioCombo = null;
	/**
	 * The scroll pane
	 */
	protected JScrollPane scrollPane = null;
	/**
	 * Creates the panel for template management
	 * @param album The album
	 * @param client The project
	 */
	public TemplateBrowserPanel(CompositeEditor album, ImageProject client) {
		this.album = album;
		this.client = client;
		buildLayout();
	}
	/**
	 * Builds the following layout and populates the panel with the interface elements
	 * <br>
	 * ---------------------------------------------------------------------<br>
	 * | Combo 1   Combo 2   Combo 3   "More Templates" Button |<br>
	 * ---------------------------------------------------------------------
	 * <br>
	 * ---------------------------------------------------------------------<br>
	 * |main panel and scroll pane |<br>
	 * | |<br>
	 * | |<br>
	 * | |<br>
	 * | |<br>
	 * | |<br>
	 * | |<br>
	 * ---------------------------------------------------------------------
	 */
	protected void buildLayout() {
		// ps fills the remaining space and pf takes the preferred size. Outer grid: a 5 px left
		// margin and a fill column; rows are a zero-height spacer, a toolbar row (22 px on macOS,
		// 20 elsewhere), another spacer and a fill row for the templates.
		double ps = TableLayout.FILL, pf = TableLayout.PREFERRED;
		double size[][] = {{5, ps},{0, SystemPreferences.isMacOs ? 22 : 20, 0, ps}};
		setLayout(new TableLayout(size));
		
		// Columns 2, 5 and 8 are 30 px gaps between label and combo pairs. Column 11 fills the
		// rest, which pushes the button in column 12 to the right edge.
		double size2[][] = {{pf,pf,30,pf,pf,30,pf,pf,30,pf,pf,ps,pf},{ps}};
		JPanel p2 = new JPanel(new TableLayout(size2));
		groupCombo = new JComboBox();
		p2.add(new JLabel("Group: ", JLabel.RIGHT), "0,0");
		p2.add(groupCombo, "1,0");
		
		// The first entry is a plain String, so refreshTemplates leaves the ratio at 0 and does
		// not filter by aspect. Only PrintSize entries supply a ratio.
		Object sizes[] = new Object[] {
			"All Ratios",
			new PrintSize(10,10,0,"Square",0,null,true,"Standard Products"),
			new PrintSize(11,14,0,"11x14",0,null,true,"Standard Products"),
			new PrintSize(8,10,0,"8x10",0,null,true,"Standard Products"),
		};
		aspectRatioCombo = new JComboBox(sizes);
		aspectRatioCombo.addItemListener(this);
		
		// "All" maps to an image count of 0 in refreshTemplates. The other entries parse to 1
		// through 10.
		String numimages[] = new String[] {"All","1","2","3","4","5","6","7","8","9","10"};
		numImagesCombo = new JComboBox(numimages);
		numImagesCombo.addItemListener(this);
		
		p2.add(new JLabel("Number Of Images:"), "3,0");
		p2.add(numImagesCombo, "4,0");
		p2.add(new JLabel("Aspect Ratio:"), "6,0");
		p2.add(aspectRatioCombo, "7,0");
		
		// created but not added to the panel
		JButton sb = new JButton("Manage Templates");
		sb.addActionListener(this);
		sb.setActionCommand("managetemplates");
		
		JButton b = new JButton("Get More Templates");
		b.addActionListener(this);
		b.setActionCommand("getmoretemplates");
		p2.add(b,"12,0");
		
		add(p2, "1,1");
		
		templatePanel = new ScrollablePanel(new FlowLayout(FlowLayout.LEFT));
		// Each scroll step moves the view by 140 px.
		templatePanel.setScrollIncrement(140);
		templatePanel.setBackground(Color.white);
		double layout2[][] = {{TableLayout.FILL},{60,TableLayout.FILL}};
		JPanel p = new JPanel(new TableLayout(layout2));
		p.setBackground(Color.white);
		JLabel l = new JLabel("<html><font size=+1><b>LOADING TEMPLATES....", JLabel.CENTER);
		p.add(l,"0,1");
		templatePanel.add(p);
		scrollPane = new JScrollPane(templatePanel);
		// Templates flow left to right in one strip, so only horizontal scrolling is offered.
		scrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_NEVER);
		scrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_ALWAYS);
		add(scrollPane,"0,3,1,3");
		// Fills the group combo. Once a TemplateGroup is selected, the loading placeholder is
		// replaced by the matching templates.
		refreshGroups();
		validate();
	}
	/**
	 * Reloads the list of groups stored on disk and puts them into the combo
	 */
	public void refreshGroups() {
		// The listener is detached while the combo is rebuilt, so removeAllItems and addItem do
		// not trigger a refresh for every item.
		groupCombo.removeItemListener(this);
		Object currGroup = groupCombo.getSelectedItem();
		groupCombo.removeAllItems();
		// Only TemplateGroup items lead to a listing. refreshTemplates and getSelectedGroup ignore
		// any other selected item.
		groupCombo.addItem(album.getGroupFolders());
		Iterator it = album.getTemplateGroups().iterator();
		while (it.hasNext()) groupCombo.addItem(it.next());
		groupCombo.addItemListener(this);
		// This restores the previous choice. A non-editable combo ignores an item that is no
		// longer in its list. The listener is attached again here, so a change of selection can
		// refresh once before the explicit call below.
		if (currGroup != null) groupCombo.setSelectedItem(currGroup);
		refreshTemplates();
	}
	
	public void itemStateChanged(ItemEvent e) {refreshTemplates();}
	
	/**
	 * Retrieves the selected group
	 * @return The selected TemplateGroup
	 */
	public TemplateGroup getSelectedGroup() {
		Object o = groupCombo.getSelectedItem();
		if (o instanceof TemplateGroup) return (TemplateGroup)o;
		return null;
	}
	/**
	 * Adds the matching templates to the panel
	 */
	protected void refreshTemplates() {
		Object o = groupCombo.getSelectedItem();
		// With no TemplateGroup selected, the panel keeps its current contents, such as the
		// loading label.
		if (!(o instanceof TemplateGroup)) return;
		templatePanel.removeAll();
		TemplateGroup grp = (TemplateGroup)o;
		
		double aspectratio = 0;
		//get aspect ratio settings
		o = aspectRatioCombo.getSelectedItem();
		if (o instanceof PrintSize) aspectratio = ((PrintSize)o).getAspect();
		
		int numimages = 0;
		//get the number of images
		o = numImagesCombo.getSelectedItem();
		// "All" leaves the count at 0. A value that fails to parse is logged and also leaves it at
		// 0.
		if (!"All".equals(o)) {
			try {
				numimages = Integer.parseInt((String)o);
			} catch (Exception e) {e.printStackTrace();}
		}
		
		//iterate through the templates and add only those that pass aspect ratio
		//and image count restrictions
		Iterator it = grp.getTemplates().iterator();
		while (it.hasNext()) {
			TemplatePanel p = (TemplatePanel)it.next();
			addTemplateIfVisible(p,aspectratio, numimages);
		}
		
		//repaint the interface
		scrollPane.getViewport().revalidate();
		scrollPane.revalidate();
		templatePanel.doLayout();
		templatePanel.invalidate();
		templatePanel.validate();
		templatePanel.repaint();
		repaint();
		album.getFrame().setBusy(true);
	}
	
	/**
	 * Adds the template to the panel if it fits the passed parameters 
	 * @param p The template panel to add
	 * @param ratio The desired ratio
	 * @param imageCount The desired imageCount
	 */
	public void addTemplateIfVisible(TemplatePanel p, double ratio, int imageCount) {
		if (!p.matchesAspectRatio(ratio)) return;
		if (!p.matchesImageCount(imageCount)) return;
		// Templates are re-added on every refresh. Removing the listener before adding it keeps
		// exactly one registration per template.
		p.removeMouseListener(this);
		p.addMouseListener(this);
		templatePanel.add(p);
	}
	/**
	 * Reloads all the templates
	 */
	public void reload() {
		refreshTemplates();
	}
	public void actionPerformed(ActionEvent e) {
		String s = e.getActionCommand();
		if (s == null) return;
		
		if (s.equals("managetemplates"))
			new TemplateManager(this.album);
		else if (s.equals("rename"))
			renameTemplate();
		else if (s.equals("setnumimages"))
			setNumImages();
		else if (s.equals("setaspectratio"))
			setAspectRatio();
		else if (s.equals("loadtemplate"))
			loadTemplate(false);
		else if (s.equals("deletetemplate"))
			deleteTemplate();
		else if (s.equals("getmoretemplates"))
			openTemplateWebsite();
	}
	protected void openTemplateWebsite() {
		if (!checkInternetConnection()) return;
		album.setCursor(new Cursor(Cursor.WAIT_CURSOR));
		// The query carries the lab id from the settings and m=1 on macOS or m=2 elsewhere. The
		// wait cursor covers the launch.
		BrowserLauncher.openUrl(new StringBuffer("http://www.photoservice.example/templates/?lid=").append(album.getImageMain().getLab().getLabId()).append("&m=").append(SystemPreferences.isMacOs ? "1" : "2").toString());
		album.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
	}
	/**
	 * Checks the internet connection before opening the template site
	 * @return True if the user got a good connection
	 */
	private boolean checkInternetConnection() {
		album.setCursor(new Cursor(Cursor.WAIT_CURSOR));
		// The dialog repeats until MonthNames.isOnline() returns true or the user picks "Cancel".
		// "Continue" simply checks again.
		while (!MonthNames.isOnline()) {
			String msg = "<html>Please make sure you are connected to the Internet and press the <p>"+
			"\"Continue\" button. If you are connected to the Internet and you keep <p>"+
			"receiving this message, you may need to restart the program for it to detect <p>"+
			"your connection.<p><p>"+
			"NOTE: If this problem persists, please just open your web browser to :<p>"+
			"http://www.photoservice.example/templates";
			String options[] = new String[] {"Cancel", "Continue"};
			int n = JOptionPane.showOptionDialog(album,msg,"Please connect to the Internet",JOptionPane.CANCEL_OPTION, JOptionPane.WARNING_MESSAGE,null,options,options[1]);
			// Index 0 is "Cancel". Closing the dialog returns -1, which does not match and so
			// shows the dialog again.
			if (n == 0)	{
				album.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
				return false;
			}
		}
		album.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
		return true;
	}
	/**
	 * Renames the template
	 */
	protected void renameTemplate() {
		if (selectedTemplate == null) return;
		selectedTemplate.renameTemplate();
		selectedTemplate.repaint();
	}
	/**
	 * Deletes the template after we're sure we want to delete it
	 */
	protected void deleteTemplate() {
		if (selectedTemplate == null) return;
		String msg = "<html>Are you sure you want <p>to delete this template?";
		String options[] = new String[] {"Cancel", "Yes"};
		int n = JOptionPane.showOptionDialog(selectedTemplate,msg,"Are You Sure?",JOptionPane.YES_NO_OPTION,JOptionPane.WARNING_MESSAGE,null, options, options[0]);
		// Only "Yes" (index 1) deletes. "Cancel" (0) and closing the dialog (-1) return without
		// change.
		if (n != 1) return;
		
		//delete the template
		try {
			TemplateFlusher.removeFromAlbum(selectedTemplate, this.album);
		} catch (Exception ex) {
			ex.printStackTrace();
			SwingUtils.showMessageLater(this,new StringBuffer("<html>There was an error deleting your template. Please <p>forward the following error onto PhotoService:<p><p>").append(ex.toString()).toString(),"Error Deleting Template", JOptionPane.ERROR_MESSAGE);
		}
		// The list refreshes even after a failed delete, so it shows what the group still holds.
		refreshTemplates();
	}
	/**
	 * Sets the number of images for the template
	 */
	protected void setNumImages() {
		if (selectedTemplate == null) return;
		selectedTemplate.setImageCount();
	}
	/**
	 * Sets the aspect ratio for the template
	 */
	protected void setAspectRatio() {
		if (selectedTemplate == null) return;
		selectedTemplate.setAspectRatio();
	}
	public void mousePressed(MouseEvent evt) {
		if (evt.getSource() instanceof TemplatePanel) {
			// Only one template is highlighted at a time: the previous one is cleared before the
			// new one is marked.
			if (selectedTemplate != null) selectedTemplate.setHighlighted(false);
			selectedTemplate = (TemplatePanel)evt.getSource();
			selectedTemplate.setHighlighted(true);
		} else selectedTemplate = null;
		// Depending on the platform, the popup trigger arrives on press or on release, so both
		// handlers check it.
		if (evt.isPopupTrigger()) {
			if (selectedTemplate == null) return;
			showPopupMenu(evt.getPoint());
		}
	}
	/**
	 * Loads the selected template into the album
	 * @param newalbum Flag passed on to the album's template loader
	 */
	protected void loadTemplate(boolean newalbum) {
		if (selectedTemplate == null) return;
		album.loadTemplateFile(selectedTemplate.getTemplateFile(), newalbum);
	}
	/**
	 * The last selected template.
	 */
	protected TemplatePanel selectedTemplate = null;
	/**
	 * Decides what to do on popup or if the user wanted to load the template by double clicking.
	 */
	public void mouseReleased(MouseEvent evt) {
		if (evt.getSource() instanceof TemplatePanel)
			selectedTemplate = (TemplatePanel)evt.getSource();
		else	selectedTemplate = null;
		
		// A double click loads the template, and holding Ctrl passes true as the newalbum flag.
		if (evt.getClickCount() > 1 && selectedTemplate != null)
			loadTemplate(evt.isControlDown());
		else if (evt.isPopupTrigger())
			showPopupMenu(evt.getPoint());
	}
	/**
	 * Does nothing
	 * @param evt
	 */
	public void mouseClicked(MouseEvent evt) {
	}
	/**
	 * Does nothing
	 * @param evt
	 */
	public void mouseEntered(MouseEvent evt) {
	}
	/**
	 * Does nothing
	 * @param evt
	 */
	public void mouseExited(MouseEvent evt) {
	}
	/**
	 * Shows popup menu with items
	 * @param pt
	 */
	protected void showPopupMenu(Point pt) {
		JPopupMenu menu = new JPopupMenu();
		JMenuItem mi = new JMenuItem("Load Template");
		mi.addActionListener(this);
		mi.setActionCommand("loadtemplate");
		menu.add(mi);
		
		mi = new JMenuItem("Rename");
		mi.addActionListener(this);
		mi.setActionCommand("rename");
		menu.add(mi);
		
		mi = new JMenuItem("Delete Template");
		mi.addActionListener(this);
		mi.setActionCommand("deletetemplate");
		menu.add(mi);
		
		// The point is in the coordinates of the pressed template, so the menu is shown relative
		// to that component.
		menu.show(selectedTemplate,pt.x,pt.y);
	}
}
