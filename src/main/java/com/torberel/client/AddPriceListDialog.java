/*
 * Shows a modal dialog for managing price lists. The left side is a table of the lab's lists, and
 * the right side is a scrolling grid of the current list's sizes, each with an editable price and
 * a visibility checkbox. Selecting a row, adding a list and removing a list all end in selectList,
 * which in edit mode saves the chosen id to the project settings and the lab preferences, then
 * rebuilds both views. Price and checkbox edits save the current list at once. Save & Close, or
 * closing the window, refreshes the order columns and applies the show-pricing preference.
 */
package com.torberel.client;

import com.torberel.utils.Lab;
import com.torberel.utils.PrintSize;
import com.torberel.utils.PriceList;
import com.torberel.utils.ResourceLoader;
import com.torberel.utils.SwingUtils;
import com.torberel.utils.SystemPreferences;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.Map;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.DefaultTableModel;

import info.clearthought.layout.TableLayout;

public class AddPriceListDialog implements WindowListener, TableModelListener,
		ActionListener, ListSelectionListener {

	// Instance data
	public JDialog dialog = null;

	private ImageMain frame = null;

	/**
	 * Maps list id to PriceList; refreshTable lists the values in the map's iteration order, and
	 * removal falls back to its first value.
	 */
	private Map priceLists = null;

	private JTable table = null;

	private PriceList currentList = null;

	/**
	 * Table row last selected, or -1 for none; set by valueChanged and required by
	 * removePriceList.
	 */
	private int selectedRow = -1;

	private JScrollPane itemsScroll = null;

	private JScrollPane tableScroll = null;

	/**
	 * Id of the current list; in edit mode refreshTable ticks the Show box only on the row whose
	 * id equals it.
	 */
	private String currentListName = null;

	private JPanel itemsPanel = null;

	private TableLayout itemsLayout = null;

	/**
	 * Text a price field held when it gained focus, restored if the typed value fails to parse.
	 */
	private String focusedText = null;

	private JLabel totalLabel = new JLabel();

	/**
	 * Formats prices to two decimals, for example 4 becomes "4.00" and 12.5 becomes "12.50".
	 */
	private DecimalFormat priceFormat = new DecimalFormat("0.00");

	/**
	 * When true, valueChanged skips every selection event.
	 */
	private boolean ignoreSelection = false;

	private Lab project = null;

	private MyTableCheckBoxModel tableModel = null;

	/**
	 * True adds a Boolean "Show*" column, puts the PriceList in column 1 instead of 0, and makes
	 * selectList persist the choice.
	 */
	private boolean editMode = true;

	/**
	 * When false, PrintPackage products are left out of new lists and given no row in the size
	 * grid.
	 */
	private boolean includeExtraItems;

	/**
	 * Set when the show-pricing box is toggled; saveAndClose writes the preference only if this is
	 * set.
	 */
	private boolean showListChanged = false;
	
	private JCheckBox showListBox = null;
	
	/**
	 * Set when the list named in the project settings is removed, so saveAndClose refreshes the
	 * order columns even outside edit mode.
	 */
	private boolean activeListDeleted = false;

	/**
	 * Constructor
	 */
	public AddPriceListDialog(ImageMain frame, boolean addExtraItems) {
		// This form leaves editMode at its default of true.
		this.frame = frame;
		project = this.frame.getLab();
		includeExtraItems = addExtraItems;
		initialize();
	}

	/**
	 * Constructor
	 */
	public AddPriceListDialog(ImageMain frame, boolean editMode,
			boolean addExtraItems) {
		this.frame = frame;
		project = this.frame.getLab();
		this.editMode = editMode;
		includeExtraItems = addExtraItems;
		initialize();
	}

	/**
	 * currentList must be resolved before buildDialog, because refreshItems reads it; an id
	 * missing from the map leaves it null and the grid empty. buildDialog shows a modal dialog, so
	 * the call after it runs only once the dialog is disposed.
	 */
	private void initialize() {

		currentListName = frame.getProject().getSettings().getPriceListId();
		table = new JTable();
		priceLists = PriceList.getPriceLists(project);
		currentList = (PriceList) priceLists.get(currentListName);

		refreshTable();

		buildDialog();

		refreshItems();


	}

	private void buildDialog() {

		// Item grid columns are margin, size label (1), "$" (2), price field (3), spacer and
		// checkbox (5); refreshItems inserts its 22-pixel rows around the FILL row.
		double[][] cols = {{3, 68, 13, 60, 5, 20}, {5, TableLayout.FILL, 5}};
		itemsLayout = new TableLayout(cols);
		itemsPanel = new JPanel(itemsLayout);
		itemsPanel.setBackground(Color.white);

		JPanel mainPanel = new JPanel();
		double gap = 10;
		double pad = -1;
		double buttons = -2;
		// Cells are addressed as "col,row" or as a "col1,row1,col2,row2" span; row 4 (250 px)
		// holds both the list table and the item grid.
		double[][] layout = {{gap, 130, 30, 2, 30, 60, 50, 150, 15},
				{gap, 30, 10, 25, 250, 25, 5, 15, 5, 28, gap}};
		mainPanel.setLayout(new TableLayout(layout));

		mainPanel.add(new JLabel(
				"<html><font size=5><b>Setup Price Lists", JLabel.CENTER),
				"1,1,7,1");
		mainPanel.add(new JLabel("<html><font size=4>Price Lists"), "1,3");
		JButton addButton = new JButton(ResourceLoader
				.loadImageIcon("Plus.gif"));
		addButton.addActionListener(this);
		addButton.setActionCommand("addpricelist");
		mainPanel.add(addButton, "2,3");

		JButton removeButton = new JButton(ResourceLoader
				.loadImageIcon("Minus.gif"));
		removeButton.addActionListener(this);
		removeButton.setActionCommand("removepricelist");
		mainPanel.add(removeButton, "4,3");


		String text = "*The list that will show up on the \"Edit/Order\" panel.";
		if (!editMode) {
			text = "<html>Add/Modify your prices lists above and then press Save & Close.";
		}
		mainPanel.add(new JLabel(text, JLabel.CENTER), "1,5,7,5");

		refreshTable();
		tableScroll = new JScrollPane(table);
		mainPanel.add(tableScroll, "1,4,4,4");
		mainPanel.add(totalLabel, "6,3,7,3");

		itemsScroll = new JScrollPane(itemsPanel);
		mainPanel.add(itemsScroll, "6,4,7,4");
		refreshItems();

		showListBox = new JCheckBox("Show Price List on Edit/Order Screen");
		showListBox.setSelected(SystemPreferences.getShowPricing());
		showListBox.addActionListener(this);
		showListBox.setActionCommand("showPriceList");
		mainPanel.add(showListBox, "2,7,8,7");
		
		
		double[][] buttonsLayout = {{0.5, TableLayout.PREFERRED, 0.5}, {TableLayout.PREFERRED}};
		JPanel buttonsPanel = new JPanel(new TableLayout(buttonsLayout));
		JButton closeButton = new JButton("Save & Close");
		closeButton.addActionListener(this);
		closeButton.setActionCommand("saveandclose");
		buttonsPanel.add(closeButton, "1,0");
		mainPanel.add(buttonsPanel, "0,9,8,9");
		mainPanel.validate();

		// Modal, so setVisible(true) below blocks until saveAndClose disposes the dialog.
		dialog = new JDialog(frame, "Setup Pricing", true);
		dialog.addWindowListener(this);

		dialog.getContentPane().add(mainPanel);
		dialog.setSize(new Dimension(485, 435));
		dialog.setLocation(SwingUtils.getLocationRelativeTo(dialog, frame));
		dialog.setVisible(true);
	}

	/**
	 * Outside edit mode only the in-memory selection changes; in edit mode the id goes to both the
	 * project settings and the lab default, and each is saved.
	 */
	public void selectList(PriceList list) {

		currentList = list;
		currentListName = list.getId();

		if (editMode) {
			frame.getProject().getSettings().setPriceListId(
					currentListName);
			frame.getProject().getSettings().save();
			project.setDefaultPriceListId(currentListName);
			project.savePrefs();
		}

		refreshTable();
		refreshItems();
	}

	/**
	 * Re-prompts until the name is non-blank and is not already a key in priceLists; cancelling
	 * the prompt returns without creating anything.
	 */
	public void addPriceList() {
		String prompt = "<html>Please enter in the name for the new price list.       ";
		String result = "";

		boolean done = false;
		while (result != null && !done) {
			result = JOptionPane.showInputDialog(dialog, prompt,
					"Choose List Name", JOptionPane.QUESTION_MESSAGE);

			if (result == null)
				return;
			if ("".equals(result.trim())) {
				JOptionPane
						.showMessageDialog(dialog,
								"Please enter a name longer than 1 character.");
				continue;
			}

			if (priceLists.containsKey(result)) {
				JOptionPane.showMessageDialog(dialog,
						"A Price List with this name already exists!");
				continue;
			}

			done = true;
		}

		try {
			ArrayList products = project.getProducts();
			// Removing PrintPackage entries in place needs i-- so the element shifted into slot i
			// is still checked.
			if (!includeExtraItems) {
				for (int i = 0; i < products.size(); i++) {
					Object next = products.get(i);
					if (next instanceof PrintPackage) {
						products.remove(i);
						i--;
					}
				}
			}
			// If creation throws, the user is told, the method returns, and the current list and
			// table stay as they were.
			currentList = PriceList.create(products, project, frame
					.getProject(), result);
		} catch (Exception e) {
			e.printStackTrace();
			String text = "<html>There was an error creating your price list. <p>"
					+ "Please close the program and try again. If <p>"
					+ "the problem persists, please report the following <p>"
					+ "error to Acme Photo: <p><p>" + e;

			SwingUtils.showMessageLater(dialog, text,
					"Error Creating Price List", JOptionPane.ERROR_MESSAGE);
			return;
		}

		refreshTable();

		selectList(currentList);
	}

	public void removePriceList() {
		// Removal needs a highlighted row and at least two lists, so one list always remains.
		if (selectedRow == -1) {

			SwingUtils.showMessageLater(dialog,
					"Please highlight a price list to remove",
					"Select Price List",
					JOptionPane.WARNING_MESSAGE);
			return;
		}

		if (priceLists.size() == 1) {
			SwingUtils.showMessageLater(dialog, "<html>You must keep at "
					+ "least 1 Price List.", "Cannot Remove Price List",
					JOptionPane.ERROR_MESSAGE);
			return;
		}

		PriceList list = (PriceList) table.getModel().getValueAt(selectedRow,
				editMode ? 1 : 0);

		String question = "<html>Are you sure you want to delete the price "
				+ "list:<p><p>" + list;

		// Outside edit mode the confirmation warns when the chosen list is the one shown on the
		// Edit/Order screen, and also says when it is the lab default.
		if (!editMode
				&& list.getId().equals(
						frame.getProject().getSettings().getPriceListId())) {
			if (project.getDefaultPriceListId().equals(list.getId())) {
				question += "<p><p>NOTE: This is the price list that is " + "currently <p>" 
				+ "showing on the Edit/Order screen, and is your default"
				+ " price list.";
			} else {
				question += "<p><p>NOTE: This is the price list that is "
						+ "currently <p>" + "showing on the Edit/Order screen.";
			}
		}
		String[] options = {"Cancel", "Remove"};

		int confirm = JOptionPane.showOptionDialog(dialog, question,
				"Delete List?", JOptionPane.DEFAULT_OPTION,
				JOptionPane.WARNING_MESSAGE, null, options, options[1]);

		// "Cancel" is option 0, which equals OK_OPTION, and closing the prompt gives
		// CLOSED_OPTION, so only "Remove" (1) gets past here.
		if (confirm == JOptionPane.OK_OPTION
				|| confirm == JOptionPane.CLOSED_OPTION) {
			return;
		}
		
		// Checked before delete so saveAndClose knows the active list is gone.
		if (list.getId().equals(frame.getProject().getSettings().getPriceListId()))
			activeListDeleted = true;
		list.delete();
		priceLists.remove(list.getId());
		// The rebuilt table shows no selection, so no row is kept for the next removal.
		selectedRow = -1;
		refreshTable();
		// The map still holds at least one list, because a size of 1 was refused above, so the
		// first value in iteration order becomes current.
		selectList((PriceList) priceLists.values().iterator().next());
	}

	private void refreshItems() {

		if (currentList == null) {
			return;
		}

		totalLabel.setText("<html><font size=4>" + currentList.getName());
		itemsPanel.removeAll();

		final ArrayList otherChecks = new ArrayList();
		boolean allChecked = true;

		int row = 2;
		// Sizes are reversed, and each visible one is inserted at the next row index, so the grid
		// lists them top to bottom in reversed order.
		ArrayList sizeList = new ArrayList(currentList.getSizes());
		Collections.reverse(sizeList);
		for (Iterator i = sizeList.iterator(); i.hasNext();) {
			PrintSize size = (PrintSize) i.next();
			// Packages take no row unless extra items are included
			if (size instanceof PrintPackage && !includeExtraItems) {
				// Cancels the row++ below, so a skipped package takes no row index.
				row--;
			} else {

				String label = size.getDescription();
				JLabel sizeLabel = new JLabel(label);
				JTextField priceField = new JTextField("0.00");
				priceField.setText(size.getFormattedPrice());
				priceField.addFocusListener(createFocusListener(size));

				itemsLayout.insertRow(row, 22);
				itemsPanel.add(sizeLabel, "1," + row + ",c,f");
				itemsPanel.add(new JLabel("$"), "2," + row);
				itemsPanel.add(priceField, "3," + row);

				JCheckBox check = new JCheckBox();
				check.setSelected(size.isVisible());
				check.addItemListener(createCheckListener(check, size));
				check.setBackground(Color.white);
				itemsPanel.add(check, "5," + row);
				otherChecks.add(check);
				// allChecked stays true only while every shown size is visible; with no sizes
				// shown the All box starts ticked.
				if (allChecked) {
					allChecked = size.isVisible();
				}
			}

			row++;
		}
		// The header row is inserted at index 1, above the size rows.
		itemsLayout.insertRow(1, 22);
		itemsPanel.add(new JLabel("<html><b>Size"), "1,1,c,f");
		itemsPanel.add(new JLabel("<html><b>Price"), "3,1");


		final JCheckBox allCheck = new JCheckBox("<html><b>All:");
		allCheck.setSelected(allChecked);
		allCheck.addItemListener(new ItemListener() {

			public void itemStateChanged(ItemEvent arg0) {
				boolean select = allCheck.isSelected();
				dialog.setCursor(new Cursor(Cursor.WAIT_CURSOR));

				// Each setSelected that changes a box fires that box's own listener, so the list
				// is saved once per changed box.
				for (Iterator i = otherChecks.iterator(); i.hasNext();) {
					JCheckBox next = (JCheckBox) i.next();
					next.setSelected(select);
				}
				dialog.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
			}
		});
		allCheck.setBackground(Color.white);
		itemsPanel.add(allCheck, "5,1");
		allCheck
				.setToolTipText("Check this box to turn off or on all check boxes");

		// Height is the final row index times 22; for example three shown sizes end at row 5,
		// giving 110 pixels.
		itemsPanel.setPreferredSize(new Dimension(16, row * 22));
		itemsPanel.invalidate();
		itemsPanel.validate();
		itemsPanel.repaint();
		itemsLayout.layoutContainer(itemsPanel);
		itemsScroll.invalidate();
		itemsScroll.validate();
		itemsScroll.repaint();
	}

	private ItemListener createCheckListener(final JCheckBox box,
			final PrintSize size) {

		return new ItemListener() {

			public void itemStateChanged(ItemEvent arg0) {
				// Visibility changes are saved straight away; if the save fails the box keeps its
				// new state and only an error message is shown.
				size.setVisible(box.isSelected());

				try {
					PriceList modified = currentList;
					modified.save();
				} catch (Exception e) {
					e.printStackTrace();
					JOptionPane.showMessageDialog(dialog,
							"<html>Could not save price list:<p><p>" + e
									.toString());
				}
			}
		};
	}

	public void saveAndClose() {

		if ( editMode || activeListDeleted) {
			frame.getEditPanel().getOrderPanel().updateColumns();
			// The invoicing toolbar is rebuilt only when that tab is the one showing.
			if (frame.getTabbedPane().getSelectedComponent().equals(frame.getInvoicingPanel())) {
				frame.getInvoicingPanel().buildToolBar();
			}
		}
		
		if(showListChanged) {
			SystemPreferences.setShowPricing(showListBox.isSelected());
			SystemPreferences.saveSettings(); 
			frame.getEditPanel().refreshOrderColumns();
		}
		
		dialog.dispose();
	}

	private void refreshTable() {
		// Edit-mode rows are {Boolean show flag, PriceList}, with exactly one row ticked when
		// currentListName matches; otherwise the single column holds the PriceList, shown by its
		// toString.
		if (editMode) {
			int index = 0;
			Object[][] songs = new Object[priceLists.size()][2];
			for (Iterator i = priceLists.values().iterator(); i.hasNext();) {

				PriceList next = (PriceList) i.next();

				if (currentListName.equals(next.getId())) {
					songs[index][0] = new Boolean(true);
				} else {
					songs[index][0] = new Boolean(false);
				}
				songs[index][1] = next;

				index++;
			}
			setTableModel(songs, new String[]{"Show*", "Name"});

			return;

		}
		int index = 0;
		Object[][] songs = new Object[priceLists.size()][1];
		for (Iterator i = priceLists.values().iterator(); i.hasNext();) {
			songs[index][0] = i.next();
			index++;

		}
		setTableModel(songs, new String[]{"Name (click to edit)"});
	}

	private void setTableModel(Object[][] data, String[] columnNames) {
		// A fresh model is built on each refresh, so the model listener goes on the new model,
		// while the selection listener is removed first to avoid registering it twice on the
		// table's selection model.
		table.setModel(new MyTableCheckBoxModel(data, columnNames));
		table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		table.getModel().addTableModelListener(this);
		table.getSelectionModel().removeListSelectionListener(this);
		table.getSelectionModel().addListSelectionListener(this);
		if (editMode) {
			table.getColumnModel().getColumn(0).setPreferredWidth(20);
		}
	}

	private class MyTableCheckBoxModel extends DefaultTableModel {

		public MyTableCheckBoxModel(Object[][] data, String[] columnNames) {
			super(data, columnNames);
		}

		public Class getColumnClass(int columnIndex) {
			// The class comes from row 0, so the Boolean column renders as a checkbox; this
			// expects at least one row.
			return getValueAt(0, columnIndex).getClass();
		}

		public boolean isCellEditable(int row, int column) {
			// Only column 0 is editable: the Show box in edit mode, the name column otherwise.
			if (column > 0) {
				return false;
			}
			return true;
		}
	}

	private FocusListener createFocusListener(final PrintSize size) {

		return new FocusListener() {

			public void focusGained(FocusEvent e) {

				// Stores the text before editing so an invalid entry can be rolled back on focus
				// loss.
				focusedText = ((JTextField) e.getSource()).getText();
				((JTextField) e.getSource()).selectAll();
				itemsPanel.scrollRectToVisible(((JTextField) e.getSource())
						.getBounds());
			}

			public void focusLost(FocusEvent e) {
				try {
					// A valid entry is rewritten in two-decimal form, the parsed value is stored
					// on the size and the list is saved; for example "4" becomes "4.00" with price
					// 4.0.
					double price = Double.parseDouble(((JTextField) e
							.getSource()).getText());
					String formatted = priceFormat.format(price);
					((JTextField) e.getSource()).setText(formatted);

					size.setPrice(price);
					PriceList modified = currentList;
					modified.save();

				} catch (NumberFormatException e1) {
					JOptionPane.showMessageDialog(dialog,
							"Please use numbers only.");
					((JTextField) e.getSource()).setText(focusedText);
				} catch (Exception e1) {
					e1.printStackTrace();
					JOptionPane.showMessageDialog(dialog,
							"<html>Could not save price list:<p><p>" + e1
									.toString());
				}
			}
		};
	}

	// ActionListener
	public void actionPerformed(ActionEvent event) {

		String action = event.getActionCommand();
		if (action == null) {
			return;
		}
		if (action.equals("addpricelist")) {
			addPriceList();
		} else if (action.equals("saveandclose")) {
			saveAndClose();
		} else if (action.equals("removepricelist")) {
			removePriceList();
		} else if (action.equals("showPriceList")) {
			// Only flags the change; the preference is applied in saveAndClose.
			showListChanged=true;
		}
	}

	// WindowListeners
	public void windowClosing(WindowEvent e) {
		// Closing the window takes the same path as Save & Close.
		saveAndClose();
	}

	public void windowIconified(WindowEvent e) {
	}

	public void windowDeiconified(WindowEvent e) {
	}

	public void windowOpened(WindowEvent e) {
	}

	public void windowDeactivated(WindowEvent e) {
	}

	public void windowActivated(WindowEvent e) {
	}

	public void windowClosed(WindowEvent e) {
	}

	public void valueChanged(ListSelectionEvent e) {
		if (e.getValueIsAdjusting()) {
			return;
		}
		ListSelectionModel lsm = (ListSelectionModel) e.getSource();
		if (lsm.isSelectionEmpty() || ignoreSelection) {
			// Do nothing
		} else {

			// Find out which indexes are selected.
			int minIndex = lsm.getMinSelectionIndex();

			// Single selection mode means the minimum index is the selected row.
			selectedRow = lsm.getMinSelectionIndex();

			selectList((PriceList) table.getModel().getValueAt(minIndex,
					editMode ? 1 : 0));
		}
	}

	public void tableChanged(TableModelEvent arg0) {
		// Column 1 holds the PriceList in edit mode, so ticking a row's Show box makes that list
		// current.
		Object selectedList = table.getModel().getValueAt(arg0.getFirstRow(),
				1);
		selectList((PriceList) selectedList);
	}
}
