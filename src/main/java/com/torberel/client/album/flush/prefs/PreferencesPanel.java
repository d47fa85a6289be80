/*
 * Modal preferences dialog that lists preference pages in a tree and shows the selected page
 * beside it. One shared instance, created on first request, owns three controllers whose values
 * are loaded from and saved to an XML file in the system preferences directory, plus two extra
 * pages built only once a session is ready. show must run before refresh, because show builds the
 * tree, and each show creates a new dialog on which the controllers rebuild their UI. Saving
 * writes every controller's section under one root element; cancelling with unsaved changes asks
 * first and reloads the file to drop them.
 */
package com.torberel.client.album.flush.prefs;

import com.torberel.client.ImageMain;
import com.torberel.client.album.flush.CompositeDesignerFrame;
import com.torberel.client.album.flush.CompositeEditor;
import com.torberel.utils.SystemPreferences;
import com.torberel.utils.XmlUtils;

import java.awt.Cursor;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeSelectionModel;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import info.clearthought.layout.TableLayout;

import org.apache.crimson.tree.XmlDocument;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Used for modifying options on how the TemplateDesigner behaves,
 * shown as a tree of preference pages in a modal dialog.
 */
public class PreferencesPanel extends JPanel implements ActionListener {

	/**
	 * Name of the root element whose children each controller reads and writes.
	 */
	private static final String ROOT_TAG = "TemplateDesignerPreferences";

	private JDialog dialog = null;

	private JTree tree = null;
	private DefaultMutableTreeNode rootNode = null;
	private JComponent currentPanel = null;

	/**
	 * panels holds the PrefsControllers that buildDocument writes to the file. extraPanels holds
	 * TitledPrefsPanels built from the project's sizes and template groups, which buildDocument
	 * never writes.
	 */
	private Collection panels = null, extraPanels = null;	
	/**
	 * firstShow decides whether show builds the tree or reuses it. loaded stops refresh from
	 * adding the extra pages a second time.
	 */
	private boolean firstShow = true, loaded = false;
	private LoginShortcut dialogController = null;
	private static PreferencesPanel shared = null;

	/**
	 * The designer preferences that every editor shares; built on first use.
	 */
	public static synchronized PreferencesPanel getPreferences() {
		// The method is synchronized, so concurrent first calls construct the instance, and load
		// the file, only once.
		if (shared == null) {
			shared = new PreferencesPanel();
		}
		return shared;
	}

	/*
	 * CONSTRUCTORS
	 */
	public PreferencesPanel() {
		super();
		panels = new ArrayList();
		extraPanels = new ArrayList();
		
		double frontporch = 5, h1 = 200, k = TableLayout.FILL;
		double[][] tPreferencesStyle = { { frontporch, h1, frontporch, k, frontporch },
										 { frontporch, k, 30, frontporch } };
		setLayout(new TableLayout(tPreferencesStyle));		

		// The controllers must exist before loadFromFile runs, because it hands the parsed element
		// to each of them.
		createPanels();
		loadFromFile();
	}

	
	private void createPanels() {
		panels.add(new RulerPreferences());
		panels.add(new AlignmentPrefsController());
		panels.add(new DesignerPreferences());
	}

	
	/**
	 * Reads the sizes, template groups and templates from the proof dialog's editor, so it needs a
	 * loaded project. refresh calls it only after isReady returns true.
	 */
	private void loadGroups() {		
		CompositeEditor pe = ImageMain.instance.getProofDialog().getCompositeEditor();
		ArrayList sizes =  ImageMain.instance.getProject().getAvailableSizes(false);
		ArrayList groups = pe.getTemplateGroups();
		ArrayList templates = pe.getGroupFolders().getTemplates();
		
		extraPanels.add(new WrapSetupPanel(sizes, groups));
		extraPanels.add(new DefaultSizePanel(sizes, templates));
	}

	
	/**
	 * Builds each page's UI against the current dialog, so it must run after show creates that
	 * dialog.
	 */
	private void applyPanels(boolean prefsPanels, boolean secPanels) {
		if (prefsPanels) {
			for (Iterator it = panels.iterator(); it.hasNext();)
				((PrefsController) it.next()).buildUI(getDialog());
		}
		
		if (secPanels) {
			for (Iterator it = extraPanels.iterator(); it.hasNext();)
				((TitledPrefsPanel) it.next()).buildUI(getDialog());
		}		
	}

	
	private void loadPanels(boolean prefsPanels, boolean secPanels) {
		if (prefsPanels) {
			for (Iterator it = panels.iterator(); it.hasNext();) 
				((PrefsController) it.next()).loadValues();
		}
		
		if (secPanels) {
			for (Iterator it = extraPanels.iterator(); it.hasNext();) 
				((TitledPrefsPanel) it.next()).loadValues();
		}
	}
	
	
	private void resetPanels() {
		for (Iterator it = panels.iterator(); it.hasNext();) 
			((PrefsController) it.next()).refresh();
	}

	
	/*
	 * LOAD/SAVE METHODS
	 */
	private void loadFromFile() {
		// If parsing or any controller's load throws, the file is created if missing, every
		// controller falls back to its defaults, and those defaults are written out, replacing the
		// unreadable contents.
		Document document = null;
		File prefsFile = getPrefsFile();
		Element node = null;
		
		try {
			document = XmlUtils.parseFile(prefsFile);
			NodeList nlist = document.getElementsByTagName(ROOT_TAG);
			node = (Element) nlist.item(0);

			for (Iterator it = panels.iterator(); it.hasNext();) 
				((PrefsController) it.next()).load(node);
			
		} catch (Exception e) {
			System.err.println("Failed loading template designer preferences, attempting to recreate");
			try {
				if (!prefsFile.exists()) prefsFile.createNewFile();
				
				for (Iterator it = panels.iterator(); it.hasNext();) 
					((PrefsController) it.next()).getPrefs().applyDefaults();
				
				saveToFile();
			}
			catch (IOException ie) {
				System.err.println("Unable to recreate template desinger preferences");
				ie.printStackTrace();
			}
		}
	}

	
	/**
	 * Each controller appends its own section to the root, and the root is attached to the
	 * document only after all of them have written.
	 */
	private Document buildDocument() throws ParserConfigurationException {
		Document doc = null;
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		DocumentBuilder builder = factory.newDocumentBuilder();
		doc = builder.newDocument();

		Element root = doc.createElement(ROOT_TAG);
		for (Iterator it = panels.iterator(); it.hasNext();) 
			((PrefsController) it.next()).save(doc, root);
		
		doc.appendChild(root);		
		return doc;
	}	

	
	/**
	 * Returns the value from the first controller in panels order whose node has the key, or null
	 * when none has it. The extra pages are not searched.
	 */
	public Object get(String prefName) {
		Object result = null;
		for (Iterator it = panels.iterator(); it.hasNext();) {
			PrefsNode prefs = ((PrefsController) it.next()).getPrefs();
			
			if (prefs.hasValue(prefName)) {
				result = prefs.getValue(prefName);
				break;
			}
		}
		
		return result;
	}
	
	
	/**
	 * Finds the node by section name, such as PhotoshopPrefs, sets the value and saves the whole
	 * file at once. An unknown section is only logged.
	 */
	public void setPref(String panelName, String prefName, Object val) {
		PrefsNode panel = null;
		
		for (Iterator it = panels.iterator(); it.hasNext();) {
			PrefsNode pop = ((PrefsController) it.next()).getPrefs();
			if (pop.getSectionName().equals(panelName)) {
				panel = pop;
				break;
			}
		}
		
		if (panel != null) {
			panel.setValue(prefName, val);
			saveToFile();
		} else {
			System.err.println("Can't find preference panel " + panelName + " to save Template Designer Prefs");
		}				
		
	}

	private void attachFrame(Frame frame) {
	}
	
	
	private void onFrameShown() {
	}
	
	
	/**
	 * Each call makes a new modal dialog and clears this panel, then re-adds the tree, the buttons
	 * and the dialog content. setVisible blocks until the dialog is disposed.
	 */
	public void show(Frame fm) {
		removeAll();		
		
		dialog = new JDialog(fm, "Preferences", true);
		dialog.getContentPane().setLayout(new GridLayout());
		
		applyPanels(true, false);
				
		// The tree and the LoginShortcut are made on the first show. Later shows register the
		// shortcut on the new dialog and refresh the controllers.
		if (firstShow) {
			buildTree();
			dialogController = new LoginShortcut(this);
			firstShow = false;
		} else {
			dialogController.registerShortcut(dialog);
			resetPanels();
		}

		buildButtons();
		add(new JScrollPane(tree), "1,1");
		((DefaultTreeModel) tree.getModel()).reload();
		tree.setSelectionRow(0);
		
		dialog.getContentPane().add(this);
		
		if (SystemPreferences.isMacOs) {
			dialog.setSize(720, 600);
		} else {
			dialog.setSize(680, 540);
		}		
		dialog.setResizable(false);
				
		fm.getBounds();
		
		dialog.addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				cancel();
			}
		});
		// Closing the window does nothing by default, so the close box goes through cancel and its
		// unsaved-changes prompt.
		dialog.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
		dialog.setLocationRelativeTo(fm);
		dialog.setVisible(true);		
	}


	/**
	 * A page is listed only if isEnabled accepts the platform, product, readiness and online
	 * flags. Before the first show, isReady is false, so loggedIn is passed as false.
	 */
	private void addNode(DefaultMutableTreeNode root, PreferencePage p) {
		if (p.isEnabled(SystemPreferences.isMacOs, ImageMain.isProductionStudio, ImageMain.isProjectionTool, isReady(), !ImageMain.instance.isOffline())) 
			root.add(new DefaultMutableTreeNode(p.getPanel()));
	}

	
	private void buildTree() {
		rootNode = new DefaultMutableTreeNode("top");

		for (Iterator it = panels.iterator(); it.hasNext();) 
			addNode(rootNode, (PreferencePage) it.next());

		for (Iterator it = extraPanels.iterator(); it.hasNext();) 
			addNode(rootNode, (PreferencePage) it.next());

		tree = new JTree(rootNode);
		tree.setRootVisible(false);
		TreeSelectionModel model = tree.getSelectionModel();
		model.setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
		// Choosing a leaf shows its page on the right. Choosing a branch collapses the old
		// selection and expands the new one.
		tree.addTreeSelectionListener(new TreeSelectionListener() {
			public void valueChanged(TreeSelectionEvent e) {
				DefaultMutableTreeNode node = (DefaultMutableTreeNode) tree.getLastSelectedPathComponent();
				if (node != null) {
					if (node.isLeaf()) {
						showPanel((JComponent) node.getUserObject());
					} else {
						tree.collapsePath(tree.getSelectionPath());
						tree.expandPath(e.getPath());
					}
				}
			}
		});
		tree.setSelectionPath(tree.getPathForRow(0));
	}

	
	/**
	 * Requires show to have run, because rootNode and tree are created there. The list is rebuilt
	 * on every call, because a page's isEnabled result can change with the readiness and online
	 * flags.
	 */
	public void refresh() {
		
		// adds the template group and default size panels once ready
		// just happens once
		if (isReady() && !loaded) {
			loadGroups();
			applyPanels(false, true);
			loaded = true;
		}
		
		rootNode.removeAllChildren();

		for (Iterator it = panels.iterator(); it.hasNext();) 
			addNode(rootNode, (PreferencePage) it.next());

		for (Iterator it = extraPanels.iterator(); it.hasNext();) 
			addNode(rootNode, (PreferencePage) it.next());
		
		((DefaultTreeModel) tree.getModel()).reload();
		tree.setSelectionRow(0);
		
		validate();
		repaint();		
	}
	
	
	private void buildButtons() {
		double padding = 85, width = 110;
		if (SystemPreferences.isMacOs) {
			width = 130;	
		}
		
		// Column 1 holds Cancel and column 3 holds Save & Close. Their action commands match the
		// strings that actionPerformed compares.
		double[][] t = {{TableLayout.FILL, padding, 5, width}, {TableLayout.FILL}};
		JPanel panel = new JPanel(new TableLayout(t));
		
		JButton cancel = new JButton("Cancel");
		cancel.setActionCommand("Cancel");
		cancel.addActionListener(this);
		panel.add(cancel, "1,0");
		
		JButton save = new JButton("Save & Close");
		save.setActionCommand("Save & Close");
		save.addActionListener(this);
		panel.add(save, "3,0");
		add(panel, "1,2,3,2");
	}


	/*
	 * ACTION METHODS
	 */
	public void actionPerformed(ActionEvent e) {
		String command = e.getActionCommand();
		if (e == null)
			return;
		if (command.equals("Save & Close"))
			saveAndClose();
		else if (command.equals("Cancel"))
			cancel();
	}

	
	/**
	 * Only one page sits in cell 3,1 at a time; the previous page is removed before the new one is
	 * added.
	 */
	private void showPanel(JComponent panel) {
		if (currentPanel != null)
			remove(currentPanel);
		add(panel, "3,1");
		currentPanel = panel;
		validate();
		repaint();
	}
	

	/**
	 * Checks only the controllers' nodes, so edits on the extra pages never trigger the cancel
	 * prompt.
	 */
	public boolean hasUnsavedChanges() {
		boolean result = false;
		for (Iterator it = panels.iterator(); it.hasNext();) {
			PrefsNode node = ((PrefsController) it.next()).getPrefs();
			if (node.isModified()) {
				result = true;
				break;
			}
		}
		
		return result;
	}

	
	/**
	 * Rebuilds the whole document from every controller and overwrites the file. The cast relies
	 * on the builder returning an XmlDocument, and any exception is printed rather than thrown.
	 */
	private void saveToFile() {
		try {
			OutputStream out = new FileOutputStream(getPrefsFile());
			Document doc = buildDocument();
			((XmlDocument) doc).write(out);
			out.flush();
			out.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	
	private void saveAndClose() {
		dialog.setCursor(new Cursor(Cursor.WAIT_CURSOR));
		saveToFile();
		
		// Guides in the designer frame are refreshed only when the editor's openMode is non-zero.
		if (CompositeEditor.openMode != 0) {
			CompositeDesignerFrame designerFrame = CompositeDesignerFrame.instance;
			designerFrame.getParentHost().getCompositeEditor().refreshGuides();
		}
		

		dialog.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
		closeDialog();
	}

	
	private void cancel() {
		if (hasUnsavedChanges()) {
			// The question is shown later on the event thread. The options are No then Yes, so
			// result 1 means Yes, and reloading the file then discards the in-memory edits before
			// closing. Answering No or closing the question leaves the dialog open.
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					String[] options = { "No", "Yes" };
					int result = JOptionPane.showOptionDialog(getDialog(),
							"<html>Do you want to continue closing without saving your changes?",
							"Cancel without saving?", JOptionPane.YES_NO_OPTION,
							JOptionPane.WARNING_MESSAGE, null, options, options[1]);
					if (result == 1) {
						loadFromFile();
						closeDialog();
					}
				}
			});
		} else {
			closeDialog();
		}
	}

	
	private void closeDialog() {
		dialog.removeAll();
		dialog.dispose();
	}


	/*
	 * UTILITY METHODS
	 */
	private File getPrefsFile() {
		return new File(SystemPreferences.systemPreferencesDir, "TemplateDesignerPreferences.xml");
	}
	
	
	public JDialog getDialog() {
		return dialog;
	}

	
	/**
	 * True only after the first show has made the LoginShortcut and its session reports that it is
	 * valid.
	 */
	public boolean isReady() {
		boolean ready = false;
		if (dialogController != null) {
			ready = dialogController.getSession().isValid();
		}
		return ready;
	}
}
