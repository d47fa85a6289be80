package com.torberel.client;

import com.torberel.utils.Lab;
import com.torberel.utils.PrintSize;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Iterator;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.AbstractTableModel;

/**
 * Setup > Packages: lists the print packages of the current lab and edits one at a time, its
 * description and how many prints of each lab size it holds. Save writes the package file and puts
 * the package among the lab's products; Delete removes both.
 */
public class PackageDialog implements ActionListener, ListSelectionListener {

	private final ImageMain main;
	private final Lab lab;
	private final JDialog dialog;
	private final JList packageList = new JList();
	private final JTextField descriptionField = new JTextField(20);
	private final SizeTableModel sizeModel = new SizeTableModel();
	private final JTable sizeTable = new JTable(sizeModel);
	private PrintPackage current = null;

	public PackageDialog(ImageMain main) {
		this.main = main;
		this.lab = main.getLab();
		dialog = new JDialog(main, "Print Packages", true);
		dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);

		packageList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		packageList.addListSelectionListener(this);
		JScrollPane listPane = new JScrollPane(packageList);
		listPane.setBorder(BorderFactory.createTitledBorder("Packages"));

		JPanel editor = new JPanel(new BorderLayout(5, 5));
		JPanel descriptionRow = new JPanel(new FlowLayout(FlowLayout.LEFT));
		descriptionRow.add(new JLabel("Description:"));
		descriptionField.setName("description");
		descriptionRow.add(descriptionField);
		editor.add(descriptionRow, BorderLayout.NORTH);
		editor.add(new JScrollPane(sizeTable), BorderLayout.CENTER);

		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		buttons.add(button("New"));
		buttons.add(button("Save"));
		buttons.add(button("Delete"));
		buttons.add(button("Close"));

		JPanel content = new JPanel(new BorderLayout(10, 10));
		content.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
		content.add(listPane, BorderLayout.WEST);
		content.add(editor, BorderLayout.CENTER);
		content.add(buttons, BorderLayout.SOUTH);
		dialog.getContentPane().add(content);

		refreshList(null);
		edit(null);
		dialog.setSize(600, 400);
		dialog.setLocationRelativeTo(main);
		dialog.setVisible(true);
	}

	private JButton button(String text) {
		JButton b = new JButton(text);
		b.setName(text);
		b.addActionListener(this);
		return b;
	}

	/** The packages among the lab's products. */
	private ArrayList getPackages() {
		ArrayList packages = new ArrayList();
		for (Iterator i = lab.getProducts().iterator(); i.hasNext();) {
			Object product = i.next();
			if (product instanceof PrintPackage) {
				packages.add(product);
			}
		}
		return packages;
	}

	private void refreshList(PrintPackage select) {
		packageList.setListData(getPackages().toArray());
		if (select != null) {
			packageList.setSelectedValue(select, true);
		}
	}

	private void edit(PrintPackage pkg) {
		current = pkg;
		descriptionField.setText(pkg == null ? "" : pkg.getDescription());
		sizeModel.fireTableDataChanged();
	}

	public void valueChanged(ListSelectionEvent e) {
		if (!e.getValueIsAdjusting() && packageList.getSelectedValue() != null) {
			edit((PrintPackage) packageList.getSelectedValue());
		}
	}

	public void actionPerformed(ActionEvent e) {
		String command = e.getActionCommand();
		if ("New".equals(command)) {
			packageList.clearSelection();
			edit(new PrintPackage("New Package", lab.getLabId()));
		} else if ("Save".equals(command)) {
			save();
		} else if ("Delete".equals(command)) {
			if (current != null && getPackages().contains(current)) {
				current.deletePackageFile();
				lab.getProducts().remove(current);
				lab.rebuildProductMaps(main.getProject());
				refreshList(null);
				edit(null);
			}
		} else if ("Close".equals(command)) {
			dialog.dispose();
		}
	}

	private void save() {
		if (sizeTable.isEditing()) {
			sizeTable.getCellEditor().stopCellEditing();
		}
		String description = descriptionField.getText().trim();
		if (current == null || description.length() == 0 || current.getTotalQuantity() == 0) {
			JOptionPane.showMessageDialog(dialog,
					"<html>Please give the package a description and at least one print.",
					"Package Incomplete", JOptionPane.WARNING_MESSAGE);
			return;
		}
		current.setDescription(description);
		current.save();
		lab.addOrReplaceProduct(current);
		lab.rebuildProductMaps(main.getProject());
		refreshList(current);
	}

	/** The lab's print sizes (packages left out) with the quantity the edited package holds. */
	private class SizeTableModel extends AbstractTableModel {

		private ArrayList sizes() {
			ArrayList sizes = new ArrayList();
			for (Iterator i = lab.getProducts().iterator(); i.hasNext();) {
				Object product = i.next();
				if (!(product instanceof PrintPackage)) {
					sizes.add(product);
				}
			}
			return sizes;
		}

		public int getRowCount() {
			return current == null ? 0 : sizes().size();
		}

		public int getColumnCount() {
			return 2;
		}

		public String getColumnName(int column) {
			return column == 0 ? "Print Size" : "Quantity";
		}

		public Class getColumnClass(int column) {
			return column == 0 ? String.class : Integer.class;
		}

		public Object getValueAt(int row, int column) {
			PrintSize size = (PrintSize) sizes().get(row);
			if (column == 0) {
				return size.getDescription();
			}
			Integer qty = (Integer) current.getSizeCounts().get(size);
			return qty == null ? Integer.valueOf(0) : qty;
		}

		public boolean isCellEditable(int row, int column) {
			return column == 1;
		}

		public void setValueAt(Object value, int row, int column) {
			if (value instanceof Integer) {
				current.setQuantity((PrintSize) sizes().get(row), (Integer) value);
			}
		}
	}
}
