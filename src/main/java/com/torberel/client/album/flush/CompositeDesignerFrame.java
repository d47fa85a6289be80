/*
 * Builds and runs the Swing window for designing composite images, once a registration or trial
 * check passes. The constructor stores the owning ImageMain, records itself in a static field and
 * calls update(), which builds the tool panel, the menu bar and a content pane laid out as an
 * editor above a tabbed browser of templates, images and saved items. Menu commands arrive in
 * actionPerformed and checkbox toggles in itemStateChanged, and most are forwarded to the
 * CompositeEditor or its current composite. addLayerTo and clearSelection swap the editor and
 * browser for the FlushToolPanel and back, and window-closing and resize events go through this
 * frame as well.
 */
package com.torberel.client.album.flush;

import com.torberel.client.ImageMain;
import com.torberel.client.ImageProject;
import com.torberel.client.FeatureFlags;
import com.torberel.client.ResizeTimer;
import com.torberel.client.SlideShowFrame;
import com.torberel.client.SwingReflectionHelper;
import com.torberel.client.album.LightTablePanel;
import com.torberel.utils.CropSet;
import com.torberel.utils.ImageData;
import com.torberel.utils.ResourceLoader;
import com.torberel.utils.SwingUtils;
import com.torberel.utils.SystemPreferences;

import info.clearthought.layout.TableLayout;

import java.awt.Container;
import java.awt.Dimension;
import java.awt.Event;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;

import javax.swing.JCheckBoxMenuItem;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Acts as its own listener for menu actions, checkbox items, tab changes, mouse entry, window
 * closing and resizing, so every callback shares the fields below.
 */
public class CompositeDesignerFrame extends JFrame implements LayerHost,
		ActionListener, WindowListener, ItemListener, ChangeListener,
		MouseListener, ComponentListener {
	// Largest share of the screen the frame may take
	public static final float SCREEN_WIDTH_RATIO = 0.95f, SCREEN_HEIGHT_RATIO = 0.95f;
	/**
	 * Set to the most recently built frame that passed the prerequisite check; getParentHost
	 * returns it.
	 */
	public static CompositeDesignerFrame instance=null;
	protected ImageMain imageMain=null;
	protected CompositeEditor editor=null;
	protected JPanel mainPanel=null;
	protected FlushToolPanel layoutView=null;
	protected TemplateBrowserPanel templatePanel=null;
	protected TemplateListPanel savedPanel=null;
	protected JMenuItem undoItem=null, redoItem=null;
	protected JMenu editMenu=null,viewMenu=null,fileMenu=null,setupMenu=null,templatesMenu=null,zoomMenu=null, gridMenu=null;
	protected JMenuItem rulerItem=null,layerGuidesItem=null,customGuidesItem=null,snapToGridItem=null,defaultGuidesItem=null,showToolsItem=null;
	protected LightTablePanel imagesPanel=null;
	/**
	 * True while resizes should relayout the editor directly; addLayerTo turns it off so resizes
	 * are debounced instead.
	 */
	private boolean resizeMonitoring=true;
	/**
	 * Shared with the ResizeTimer callback: true means no debounced repaint is pending, false
	 * means one is scheduled.
	 */
	private ResizeTimer.MyBoolean resizeFlag=new ResizeTimer.MyBoolean(true);
	private ResizeTimer resizeTask=null;
	private JMenuItem manageTemplatesItem=null;

	/**
	 * Opens on the default screen device.
	 */
	public CompositeDesignerFrame(ImageMain imageMain) {
		this(imageMain, GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice());
	}

	/**
	 * Fields stay null and no UI is built when both checks fail, so callers must not use an
	 * unbuilt frame's menus or editor.
	 */
	public CompositeDesignerFrame(ImageMain imageMain, GraphicsDevice graphicsDevice) {
        super(graphicsDevice.getDefaultConfiguration());
        // The trial check only runs when the product is not registered, because the ||
        // short-circuits.
        if (checkPrerequisites() || checkPrerequisitesFor(imageMain)) {
			this.imageMain = imageMain;
			instance=this;
			addListeners();
			update(); 
        }
	}

	protected boolean checkPrerequisites() {
		return FeatureFlags.isProduct15Registered();
	}

	protected boolean checkPrerequisitesFor(ImageMain mainFrame) {
		return FeatureFlags.checkCompositeDesignerTrial(mainFrame);
	}

	/**
	 * Returns the static instance, which is this frame unless a later one has been constructed.
	 */
	public LayerHost getParentHost() {
		return instance;
	}

	public int getIndex() {
		return 5;
	}
	
	/**
	 * Registers this frame as its own window, mouse and component listener; the component listener
	 * drives componentResized.
	 */
	protected void addListeners() {
		addWindowListener(this);
		addMouseListener(this);
		addComponentListener(this);
	}

	public void setResizeMonitoring(boolean on) {
		resizeMonitoring=on;
	}
	
	/**
	 * Order matters: layoutView must exist before the contents, and the menus must exist before
	 * setEditable touches them.
	 */
	public void update() {
		// The window icon is copied from the main frame except on macOS.
		if(!SystemPreferences.isMacOs) {
			setIconImage(imageMain.getIconImage());
		}
		layoutView=new FlushToolPanel(this,imageMain);
		createMenuBar();
		createContents();
		// Edit, grid and zoom menus and the tools item start disabled until a caller marks the
		// frame editable.
		setEditable(false);
		// Closing is routed through windowClosing, so closeDesigner can keep the window open when
		// the editor refuses to close.
		setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
	}

	/**
	 * Re-enables the top-level menus and the tools item that disableMenus turns off while the tool
	 * panel is shown.
	 */
	public void enableMenus() {
		fileMenu.setEnabled(true);
		editMenu.setEnabled(true);
		viewMenu.setEnabled(true);
		templatesMenu.setEnabled(true);
		setupMenu.setEnabled(true);
		showToolsItem.setEnabled(true);
	}
	
	public void disableMenus() {
		fileMenu.setEnabled(false);
		editMenu.setEnabled(false);
		viewMenu.setEnabled(false);
		templatesMenu.setEnabled(false);
		setupMenu.setEnabled(false);
		showToolsItem.setEnabled(false);
	}

	/**
	 * Every item's action command string is what actionPerformed matches on, so a renamed command
	 * must be renamed in both places.
	 */
	public void createMenuBar() {
		JMenuItem item;
		JMenuBar menuBar=new JMenuBar();
		fileMenu=new JMenu("File");
		fileMenu.setMnemonic(KeyEvent.VK_F);

		item=new JMenuItem("New Composite",KeyEvent.VK_N);
		// Accelerators use the Ctrl modifier on every platform, including macOS.
		item.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_N,Event.CTRL_MASK));
		item.setActionCommand("newcomposite");
		item.addActionListener(this);
		fileMenu.add(item);
		fileMenu.addSeparator();

		item=new JMenuItem("Save Composite",KeyEvent.VK_S);
		item.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_S,Event.CTRL_MASK));
		item.setActionCommand("savecomposite");
		item.addActionListener(this);
		fileMenu.add(item);

		item=new JMenuItem("Save Composite As...");
		item.setActionCommand("savecompositeas");
		item.addActionListener(this);
		fileMenu.add(item);

		// The PSD export item exists only in the production-studio build.
		if(ImageMain.isProductionStudio) {
			item=new JMenuItem("Save As PSD");
			item.setActionCommand("saveaspsd");
			item.addActionListener(this);
			fileMenu.add(item);
		}

		fileMenu.addSeparator();

		item=new JMenuItem("Close");
		item.setActionCommand("close");
		item.addActionListener(this);
		fileMenu.add(item);
		
		menuBar.add(fileMenu);
		editMenu=new JMenu("Edit");
		editMenu.setMnemonic(KeyEvent.VK_E);
		undoItem=new JMenuItem("Undo",KeyEvent.VK_Z);
		undoItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_Z,Event.CTRL_MASK));
		undoItem.setActionCommand("undo");
		undoItem.addActionListener(this);
		// Undo and redo start disabled; setEnabledState and setVisibleState switch them on and
		// off.
		undoItem.setEnabled(false);
		editMenu.add(undoItem);
		redoItem=new JMenuItem("Redo",KeyEvent.VK_Y);
		redoItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_Y,Event.CTRL_MASK));
		redoItem.setActionCommand("redo");
		redoItem.addActionListener(this);
		redoItem.setEnabled(false);
		editMenu.add(redoItem);
		editMenu.addSeparator();
		JMenu alignLayersMenu=new JMenu("Align Layers");
		item=new JMenuItem("To Left");
		item.addActionListener(this);
		item.setActionCommand("alignleft");
		alignLayersMenu.add(item);
		item=new JMenuItem("To Right");
		item.addActionListener(this);
		item.setActionCommand("alignright");
		alignLayersMenu.add(item);
		item=new JMenuItem("To Top");
		item.addActionListener(this);
		item.setActionCommand("aligntop");
		alignLayersMenu.add(item);
		item=new JMenuItem("To Bottom");
		item.addActionListener(this);
		item.setActionCommand("alignbottom");
		alignLayersMenu.add(item);
		editMenu.add(alignLayersMenu);
		JMenuItem copyItem=new JMenuItem("Copy Layer(s)",KeyEvent.VK_C);
		copyItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_C,Event.CTRL_MASK));
		copyItem.setActionCommand("copy");
		copyItem.addActionListener(this);
		editMenu.add(copyItem);
		item=new JMenuItem("Paste Layer(s)",KeyEvent.VK_V);
		item.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_V,Event.CTRL_MASK));
		item.setActionCommand("paste");
		item.addActionListener(this);
		editMenu.add(item);
		item=new JMenuItem("Delete Layer(s)",KeyEvent.VK_DELETE);
		// Delete has no modifier key, so the Delete key alone removes the selected layers.
		item.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_DELETE,0));
		item.setActionCommand("deletelayer");
		item.addActionListener(this);
		editMenu.add(item);

		editMenu.addSeparator();
		
		JMenu layoutMenu=new JMenu("Layout");		
		item=new JMenuItem("Rotate 90");
		item.addActionListener(this);
		item.setActionCommand("rotatelayout90");
		layoutMenu.add(item);
		item=new JMenuItem("Rotate 180");
		item.addActionListener(this);
		item.setActionCommand("rotatelayout180");
		layoutMenu.add(item);
		item=new JMenuItem("Rotate 270");
		item.addActionListener(this);
		item.setActionCommand("rotatelayout270");
		layoutMenu.add(item);
		item=new JMenuItem("Flip Horizontally");
		item.addActionListener(this);
		item.setActionCommand("fliphorizontally");
		layoutMenu.add(item);
		item=new JMenuItem("Flip Vertically");
		item.addActionListener(this);
		item.setActionCommand("flipvertically");
		layoutMenu.add(item);
		editMenu.add(layoutMenu);

		editMenu.addSeparator();
		
		item=new JMenuItem("Canvas Size");
		item.setActionCommand("canvassize");
		item.addActionListener(this);
		editMenu.add(item);

		menuBar.add(editMenu);

		viewMenu=new JMenu("View");
		viewMenu.setMnemonic(KeyEvent.VK_V);
		showToolsItem=new JMenuItem("Show / Hide Tools",KeyEvent.VK_S);
		showToolsItem.setActionCommand("showtools");
		showToolsItem.addActionListener(this);
		// Kept disabled here; setEditable or enableMenus switches it on.
		showToolsItem.setEnabled(false);
		viewMenu.add(showToolsItem);

		gridMenu=new JMenu("Grid Options");
		gridMenu.setMnemonic(KeyEvent.VK_G);
		rulerItem=new JCheckBoxMenuItem("Show Ruler");
		rulerItem.setMnemonic(KeyEvent.VK_R);
		rulerItem.setSelected(false);
		rulerItem.addItemListener(this);
		gridMenu.add(rulerItem);
		layerGuidesItem=new JCheckBoxMenuItem("Show Layer Guide Lines");
		layerGuidesItem.setMnemonic(KeyEvent.VK_L);
		layerGuidesItem.setSelected(false);
		layerGuidesItem.addItemListener(this);
		gridMenu.add(layerGuidesItem);
		customGuidesItem=new JCheckBoxMenuItem("Show Custom Guide Lines");
		customGuidesItem.setMnemonic(KeyEvent.VK_C);
		customGuidesItem.setSelected(false);
		customGuidesItem.addItemListener(this);
		gridMenu.add(customGuidesItem);
		snapToGridItem=new JCheckBoxMenuItem("Enable Snap-To-Grid");
		snapToGridItem.setMnemonic(KeyEvent.VK_S);
		// Snap-to-grid starts checked, while the other three grid options start unchecked.
		snapToGridItem.setSelected(true);
		snapToGridItem.addItemListener(this);
		gridMenu.add(snapToGridItem);
		gridMenu.addSeparator();
		defaultGuidesItem=new JMenuItem("Add Default Guide Lines");
		defaultGuidesItem.setMnemonic(KeyEvent.VK_A);
		defaultGuidesItem.setActionCommand("adddefaultguides");
		defaultGuidesItem.addActionListener(this);
		gridMenu.add(defaultGuidesItem);
		// Each checkbox reports through itemStateChanged rather than through an action command.
		gridMenu.setEnabled(false);
		viewMenu.add(gridMenu);			


		// Index 0 always holds an item showing the current zoom, index 1 is a separator and the
		// fixed choices follow; zoom commands and refreshView replace index 0 only.
		zoomMenu=new JMenu("Zoom");
		zoomMenu.setMnemonic(KeyEvent.VK_Z);
		item=new JMenuItem("100%");
		item.setActionCommand("zoom100");
		item.addActionListener(this);
		zoomMenu.add(item);
		zoomMenu.addSeparator();
		item=new JMenuItem(" 25%");
		item.setActionCommand("zoom25");
		item.addActionListener(this);
		zoomMenu.add(item);
		item=new JMenuItem(" 50%");
		item.setActionCommand("zoom50");
		item.addActionListener(this);
		zoomMenu.add(item);
		item=new JMenuItem("100%");
		item.setActionCommand("zoom100");
		item.addActionListener(this);
		zoomMenu.add(item);
		item=new JMenuItem("200%");
		item.setActionCommand("zoom200");
		item.addActionListener(this);
		zoomMenu.add(item);
		item=new JMenuItem("400%");
		item.setActionCommand("zoom400");
		item.addActionListener(this);
		zoomMenu.add(item);
		zoomMenu.setEnabled(false);
		viewMenu.add(zoomMenu);
		
		viewMenu.addSeparator();

		item=new JMenuItem("View Slide Show",KeyEvent.VK_V);
		item.setActionCommand("viewslideshow");
		item.addActionListener(this);
		viewMenu.add(item);

		menuBar.add(viewMenu);
		
		templatesMenu=new JMenu("Templates");
		templatesMenu.setMnemonic(KeyEvent.VK_T);
		item=new JMenuItem("Save Template",KeyEvent.VK_S);
		item.setActionCommand("savetemplate");
		item.addActionListener(this);
		templatesMenu.addSeparator();
		item=new JMenuItem("Save As Template...",KeyEvent.VK_A);
		item.setActionCommand("savetemplateas");
		item.addActionListener(this);
		templatesMenu.add(item);
		manageTemplatesItem=new JMenuItem("Manage Templates",KeyEvent.VK_M);
		manageTemplatesItem.setActionCommand("managetemplates");
		manageTemplatesItem.addActionListener(this);
		manageTemplatesItem.setEnabled(false);
		templatesMenu.add(manageTemplatesItem);
		templatesMenu.addSeparator();
		item=new JMenuItem("Import Background / PSD",KeyEvent.VK_I);
		item.setActionCommand("importpsdfile");
		item.addActionListener(this);
		templatesMenu.add(item);
		menuBar.add(templatesMenu);
		
		setupMenu=new JMenu("Setup");
		setupMenu.setMnemonic(KeyEvent.VK_S);
		item=new JMenuItem("Preferences",KeyEvent.VK_P);
		item.setActionCommand("preferences");
		item.addActionListener(this);
		setupMenu.add(item);
		menuBar.add(setupMenu);
		
		// Listening on the menu bar lets mouseEntered close the editor's effects menu when the
		// pointer moves to the menus.
		menuBar.addMouseListener(this);
		setJMenuBar(menuBar);
	}
	
	/**
	 * Enables the Manage Templates item when passed true and disables it when passed false.
	 */
	public void setBusy(boolean busy) {
		if (manageTemplatesItem!=null) manageTemplatesItem.setEnabled(busy);
	}

	/**
	 * The frame becomes visible at the end of this method, so it shows during update() inside the
	 * constructor.
	 */
	public void createContents() {
		int height,width;
		Dimension screenDimensions;
		setTitle("Composite Designer");
		// Column 1 fills the width between 10-pixel margins; row 3 fills the height for the
		// editor, and row 5 is a fixed 220 pixels on macOS or 210 elsewhere for the tab panel.
		// Rows 1 and 2 have zero height.
		double[][] size={{10,TableLayout.FILL,10},{10,0,0,TableLayout.FILL,10,(SystemPreferences.isMacOs ? 220:210),10}}; // Columns and rows
		Container contentPane=getContentPane();
		contentPane.setLayout(new TableLayout(size));
		// The editor must exist before getPanel runs, because the template panels are built with
		// it.
		contentPane.add(editor=new CompositeEditor(this,imageMain),"1,3");
		editor.setSnapToGrid(SystemPreferences.getEnableSnapToGrid());
		contentPane.add(mainPanel=getPanel(),"1,5");
		screenDimensions=getToolkit().getScreenSize();
		width=(int)((float)(screenDimensions.width)*SCREEN_WIDTH_RATIO);
		height=(int)((float)(screenDimensions.height)*SCREEN_HEIGHT_RATIO);
		// Takes 95 percent of the screen, capped at 1024 by 768. For example 1920 by 1080 gives
		// 1824 by 1026, so the size is 1024 by 768, while 1024 by 600 gives 972 by 570.
		setSize(Math.min(width,1024),Math.min(height,768));
        // The location is computed relative to the main ImageMain window.
        setLocation(SwingUtils.getLocationRelativeTo(this, imageMain));
		setVisible(true);
	}
	
	/**
	 * Builds the bottom area as a single left-tabbed pane holding the template browser, the light
	 * table images and the saved list, in that order.
	 */
	public JPanel getPanel() {
		double[][] size={{TableLayout.FILL},{TableLayout.FILL}};
		JPanel main=new JPanel(new TableLayout(size));
		// The images panel is created before the tabs, so stateChanged can always reach it.
		imagesPanel=new LightTablePanel(getFrame());
		JTabbedPane tabs=new JTabbedPane(JTabbedPane.LEFT);
		// The three tabs are the same on every platform; only the icon resources differ between
		// macOS and the others.
		if(!SystemPreferences.isMacOs) {
			tabs.addTab("",ResourceLoader.loadImageIcon("templates_v.gif"),
					templatePanel=new TemplateBrowserPanel(editor,imageMain.getProject()));
			tabs.addTab("",ResourceLoader.loadImageIcon("images_v.gif"),
					imagesPanel);
			tabs.addTab("",ResourceLoader.loadImageIcon("saved_v.gif"),
					savedPanel=new TemplateListPanel(editor,imageMain.getProject()));
		} else {
			tabs.addTab("",ResourceLoader.loadImageIcon("templates.gif"),
					templatePanel=new TemplateBrowserPanel(editor,imageMain.getProject()));
			tabs.addTab("",ResourceLoader.loadImageIcon("images.gif"),
					imagesPanel);
			tabs.addTab("",ResourceLoader.loadImageIcon("saved.gif"),
					savedPanel=new TemplateListPanel(editor,imageMain.getProject()));
		}
		// Called only after templatePanel and savedPanel are assigned, so a thread woken on this
		// frame's monitor can read them.
		wakeWaiters();
		tabs.addChangeListener(this);
		// Keeps the tab strip out of keyboard focus, so focus stays on the editor area.
		SwingReflectionHelper.setFocusable(tabs, false);
		main.add(tabs,"0,0");
		return main;
	}

	// Wakes threads waiting on this frame
	protected synchronized void wakeWaiters() {
		notifyAll();
	}
	
	/**
	 * The images panel is active only while its tab is selected, and inactive on every other tab
	 * switch.
	 */
	public void stateChanged(ChangeEvent e) {
		JTabbedPane pane=(JTabbedPane)e.getSource();
		if(pane.getSelectedComponent() instanceof LightTablePanel) {
			imagesPanel.setActive(true);
		} else {
			imagesPanel.setActive(false);
		}
	}

	/**
	 * Enables or disables the Undo item.
	 */
	public void setEnabledState(boolean ok) {
		undoItem.setEnabled(ok);

	}

	/**
	 * Enables or disables the Redo item.
	 */
	public void setVisibleState(boolean not) {
		redoItem.setEnabled(not);
	}

	/**
	 * Toggles the edit, grid and zoom menus and the tools item together; the File, Templates and
	 * Setup menus are left as they are.
	 */
	public void setEditable(boolean ok) {
		editMenu.setEnabled(ok);
		gridMenu.setEnabled(ok);
		zoomMenu.setEnabled(ok);
		showToolsItem.setEnabled(ok);
	}

	/**
	 * Replaces the editor and the tab panel with the tool panel, bound to the given image and
	 * crop, and disables the menus and direct resize handling while it is shown.
	 */
	public void addLayerTo(ImageData src,CropSet crop,AlbumImage albumImage) {
		Container contentPane=getContentPane();
		contentPane.remove(editor);
		contentPane.remove(mainPanel);
		disableMenus();
		setResizeMonitoring(false);
		layoutView.bindImage(src,crop,albumImage);
		// Spanning rows 3 to 5 lets the tool panel cover the editor row, the spacer and the tab
		// row.
		contentPane.add(layoutView,"1,3,1,5");
		// Swapping components after the frame is showing needs an explicit validate and repaint to
		// lay out and draw the change.
		contentPane.invalidate();
		contentPane.validate();
		contentPane.repaint();
	}
	
	public TemplateBrowserPanel getTemplateBrowser() {
		return templatePanel;
	}
	
	public CompositeEditor getCompositeEditor() {
		return editor;
	}
	
	public TemplateListPanel getTemplateList() {
		return savedPanel;
	}

	/**
	 * Puts the editor and tab panel back in their original cells; menu state and resizeMonitoring
	 * are left unchanged.
	 */
	public void clearSelection() {
		Container contentPane=this.getContentPane();
		contentPane.remove(layoutView);
		contentPane.add(editor,"1,3");
		contentPane.add(mainPanel,"1,5");
		contentPane.invalidate();
		contentPane.validate();
		contentPane.repaint();
	}

	/**
	 * Runs the Import Background / PSD command by opening the import dialog for the editor.
	 */
	public void repaintAll() {
		if (editor.getComposite()==null) {
  			String msg="<html>Please create a new Composite Image, or open an <p>"+
  						"existing composite image, to import a Photoshop <p>"+
  						"file into.";
  			String[] options={"Cancel","Create New Composite"};
  			// Only choosing "Create New Composite" (option index 1) goes on to the import
  			// dialog. Any other result, including dismissing the dialog, returns.
  			if (JOptionPane.showOptionDialog(this,msg,"Create Composite First",
  				JOptionPane.YES_NO_OPTION,JOptionPane.WARNING_MESSAGE,
  				null,options,options[0])!=1)
  					return;
  		}
  		new ImportPsdDialog(editor,this,imageMain);
	}
	
	/**
	 * Asks the tool panel to redraw its preview; the debounced resize handler calls this.
	 */
	public void layoutAll() {
		layoutView.repaintPreview();
	}
	
	public JToolBar getToolBar() {
		JToolBar toolbar=new JToolBar();
		toolbar.setFloatable(false);
		return toolbar;
	}

	/**
	 * Returns true only when the editor agreed to close and the frame was hidden; the frame is
	 * hidden, not disposed.
	 */
	public boolean closeDesigner() {
		boolean op=false;
		// The tool panel is taken down first so the editor is back in the content pane before it
		// is asked to close.
		if (layoutView!=null && layoutView.isShowing()) {
			clearSelection();
		}
		if (editor!=null && editor.canClose()) {
			editor.closeComposite();
			setVisible(false);
			op=true;
		}
		return op;
	}

	public JFrame getFrame() {
		return this;
	}

	/**
	 * Dispatches on the action command string. Branches that open dialogs or change the window
	 * return at once; editing branches fall through to the end with no further work.
	 */
	public void actionPerformed(ActionEvent e) {
		String command=e.getActionCommand();
		if (command==null) return;
		if (command.equals("newcomposite")) {
			editor.openNewComposite((String)null,(String)null);
			return;
		} else if (command.equals("opencomposite")) {
			return;
		} else if (command.equals("savecomposite")) {
			// Marking the composite dirty makes saveIfModified save even when nothing changed;
			// with no composite open, the command does nothing.
			if (editor.getComposite()==null) return;
			editor.getComposite().setDirty(true);
			editor.saveIfModified(false);
		} else if (command.equals("savecompositeas")) {
			editor.saveCompositeAs();
		} else if (command.equals("saveaspsd")) {
			editor.exportPsd();
		} else if (command.equals("close")) {
			closeDesigner();
			return;
		} else if (command.equals("savetemplateas")) {
			editor.saveAsTemplate();
			return;
		} else if (command.equals("importpsdfile")) {
			repaintAll();
			return;
		} else if (command.equals("managetemplates")) {
			new TemplateManager(editor);
			return;
		} else if (command.equals("showtools")) {
			editor.toggleToolsPanel();
			return;
		} else if (command.equals("alignleft")) {
			// The alignLayers codes follow the menu order: 0 left, 1 right, 2 top, 3 bottom.
			editor.getComposite().alignLayers(0);
		} else if (command.equals("alignright")) {
			editor.getComposite().alignLayers(1);
		} else if (command.equals("aligntop")) {
			editor.getComposite().alignLayers(2);
		} else if (command.equals("alignbottom")) {
			editor.getComposite().alignLayers(3);
		} else if (command.equals("deletelayer")) {
			editor.removeSelectedLayer();
		} else if (command.equals("copy")) {
			editor.snapshotLayers();
		} else if (command.equals("paste")) {
			editor.restoreLayerSnapshot();
		} else if (command.equals("undo")) {
			editor.undo();
		} else if (command.equals("redo")) {
			editor.redo();
		} else if (command.equals("rotatelayout90")) {
			editor.getComposite().rotate90();
		} else if (command.equals("rotatelayout180")) {
			editor.getComposite().rotate180();
		} else if (command.equals("rotatelayout270")) {
			editor.getComposite().rotate270();
		} else if (command.equals("fliphorizontally")) {
			editor.getComposite().flipHorizontally();
		} else if (command.equals("flipvertically")) {
			editor.getComposite().flipVertically();
		} else if (command.equals("viewslideshow")) {
			ImageProject project=imageMain.getProject();
			new SlideShowFrame(project.getCompositeGroup().getImages());
		} else if (command.equals("showruler")) {
			editor.setRuler(rulerItem.isSelected());
		} else if (command.equals("canvassize")) {
			new CanvasSizeDialog(editor.getComposite(),editor,this);
		} else if (command.equals("zoom25")) {
			// Each zoom branch sets the editor scale and then swaps the item at index 0 for one
			// labelled with the new level, so the top of the menu tracks the current zoom.
			editor.setZoom(0.25f);
			JMenuItem item=new JMenuItem(" 25%");
			item.setActionCommand("zoom25");
			item.addActionListener(this);
			zoomMenu.remove(0);
			zoomMenu.add(item,0);
		} else if (command.equals("zoom50")) {
			editor.setZoom(0.50f);
			JMenuItem item=new JMenuItem(" 50%");
			item.setActionCommand("zoom50");
			item.addActionListener(this);
			zoomMenu.remove(0);
			zoomMenu.add(item,0);
		} else if (command.equals("zoom100")) {
			editor.setZoom(1.0f);
			JMenuItem item=new JMenuItem("100%");
			item.setActionCommand("zoom100");
			item.addActionListener(this);
			zoomMenu.remove(0);
			zoomMenu.add(item,0);
		} else if (command.equals("zoom200")) {
			editor.setZoom(2.0f);
			JMenuItem item=new JMenuItem("200%");
			item.setActionCommand("zoom200");
			item.addActionListener(this);
			zoomMenu.remove(0);
			zoomMenu.add(item,0);
		} else if (command.equals("zoom400")) {
			editor.setZoom(4.0f);
			JMenuItem item=new JMenuItem("400%");
			item.setActionCommand("zoom400");
			item.addActionListener(this);
			zoomMenu.remove(0);
			zoomMenu.add(item,0);
		} else if (command.equals("preferences")) {
			editor.getPreferences().show(this);
		} else if (command.equals("adddefaultguides")) {
			editor.applyDefaultGuides();
		}
	}

	/**
	 * Compares the event's item with each checkbox, pushes the new state into the editor and then
	 * revalidates and repaints the editor whatever the source.
	 */
	public void itemStateChanged(ItemEvent e) {
		Object source=e.getItem();
		if (source==rulerItem) {
			editor.setRuler(rulerItem.isSelected());
		} else if (source==layerGuidesItem) {
			editor.setLayerGuides(layerGuidesItem.isSelected());
		} else if (source==customGuidesItem) {
			editor.setCustomGuides(customGuidesItem.isSelected());
		} else if (source==snapToGridItem) {
			// Stays at -1 when the box is being checked, so turning snap on needs no confirmation.
			int choice=-1;
			if (!snapToGridItem.isSelected()) {
				choice=JOptionPane.showConfirmDialog(this,"Turning off Snap-To-Grid will make it more difficult for your images to be aligned. Would you like to turn off Snap-To-Grid?","Turn off Snap-To-Grid?",JOptionPane.YES_NO_OPTION,JOptionPane.WARNING_MESSAGE);
			}
			// Only an explicit No keeps snap on; Yes, or closing the dialog, which returns
			// CLOSED_OPTION, turns it off.
			if (choice!=JOptionPane.NO_OPTION) {
				editor.setSnapToGrid(snapToGridItem.isSelected());
			} else {
				// Re-checking the box fires another item event, which passes through here with
				// choice -1 and sets snap to true on the editor.
				snapToGridItem.setSelected(true);
			}
		}
		editor.invalidate();
		editor.validate();
		editor.repaint();
	}

	/**
	 * The show argument acts as a master switch: each guide flag is applied as show && flag to
	 * both the editor and its checkbox. The setSelected calls may fire item events that set the
	 * same editor flags again.
	 */
	public void setFlags(boolean show,boolean ruler,boolean layerGuides,boolean customGuides) {
		editor.setRuler(show && ruler);
		rulerItem.setSelected(show && ruler);
		editor.setLayerGuides(show && layerGuides);
		layerGuidesItem.setSelected(show && layerGuides);
		editor.setCustomGuides(show && customGuides);
		customGuidesItem.setSelected(show && customGuides);
	}

	/**
	 * Enables Add Default Guide Lines only when passed true.
	 */
	public void setModified(boolean withLayers) {
		defaultGuidesItem.setEnabled(withLayers);
	}
	
	/**
	 * Rebuilds the current-zoom item at index 0 from the editor's zoom, for when the zoom changed
	 * without going through the menu.
	 */
	public void refreshView() {
		JMenuItem item;
		// The cast truncates, and levels under 100 get a leading space to match the fixed labels.
		// For example a zoom of 0.5 gives 50, the label " 50%" and the command "zoom50".
		int percent=(int)(100.0f*editor.getZoom());
		String zoom="";
		if (percent<100) zoom+=" ";
		zoom+=percent+"%";
		item=new JMenuItem(zoom);
		item.setActionCommand("zoom"+percent);
		item.addActionListener(this);
		zoomMenu.remove(0);
		zoomMenu.add(item,0);
	}

	/**
	 * Entering the frame or its menu bar closes any open effects menu in the editor.
	 */
	public void mouseEntered(MouseEvent e) {
		editor.hideEffectsMenu();
	}
	public void mouseExited(MouseEvent e) {}
	public void mousePressed(MouseEvent e) {}
	public void mouseReleased(MouseEvent e) {}
	public void mouseClicked(MouseEvent e) {}
	
	/**
	 * Because the close operation is DO_NOTHING_ON_CLOSE, the window stays open unless
	 * closeDesigner hides it.
	 */
	public void windowClosing(WindowEvent e) {
		closeDesigner();
	}
	public void windowOpened(WindowEvent e) {}
	public void windowIconified(WindowEvent e) {}
	public void windowDeiconified(WindowEvent e) {}
	public void windowDeactivated(WindowEvent e) {}
	public void windowClosed(WindowEvent e) {}
	public void windowActivated(WindowEvent e) {}

	/**
	 * While monitoring is on, every resize relayouts the editor at once. While it is off, resizes
	 * are debounced into one preview repaint through a ResizeTimer.
	 */
	public void componentResized(ComponentEvent e) {
		if (resizeMonitoring) {
			editor.relayout();
		} else if (resizeFlag.value) {
			// Repaint the preview once resizing has paused
			if (!resizeFlag.value)	resizeTask.destroy();
			// Starts a 100 ms timer on the first resize; its callback repaints the preview only
			// while the shared flag is still false.
			resizeTask=new ResizeTimer(resizeFlag,100L,
					new ResizeTimer.MethodObject() {
						public void execute() {
							if (!resizeFlag.value)	layoutAll();
						}
					},(JFrame)(e.getSource()));	
			// Clearing the flag makes later resize events take the else branch until something
			// sets it back to true.
			resizeFlag.value=false;
			resizeTask.start();
		} else {
			// Further resize events push the pending timer's start time to now, which delays the
			// repaint while resizing goes on.
			resizeTask.setStartTime(System.currentTimeMillis());
		}
	}
	public void componentHidden(ComponentEvent e) {}
	public void componentMoved(ComponentEvent e) {}
	public void componentShown(ComponentEvent e) {}
	
}
