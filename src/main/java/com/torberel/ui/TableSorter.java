package com.torberel.ui;

import java.awt.event.InputEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableModel;

/**
 * A table model that shows another model's rows in sorted order. A click on a column heading sorts
 * by that column (a second click turns the order round); Control-click adds the column as a
 * further sort key. The rows of the model underneath do not move.
 */
public class TableSorter extends AbstractTableModel implements TableModelListener {

	private final TableModel model;
	/** Sort keys in order: column index, and +1 ascending / -1 descending. */
	private final List keys = new ArrayList();
	private Integer[] viewToModel;
	private JTableHeader header;
	private final MouseAdapter headerListener = new MouseAdapter() {
		public void mouseClicked(MouseEvent e) {
			int viewColumn = header.getColumnModel().getColumnIndexAtX(e.getX());
			if (viewColumn < 0) return;
			int column = header.getTable().convertColumnIndexToModel(viewColumn);
			toggleSort(column, (e.getModifiersEx() & InputEvent.CTRL_DOWN_MASK) != 0);
		}
	};

	public TableSorter(TableModel model) {
		this.model = model;
		model.addTableModelListener(this);
	}

	/** Sorts on clicks on this header. */
	public void setTableHeader(JTableHeader tableHeader) {
		if (header != null) header.removeMouseListener(headerListener);
		header = tableHeader;
		if (header != null) header.addMouseListener(headerListener);
	}

	/**
	 * Sorts by the column: ascending first, descending when it already is the (only or last) key.
	 * With add unset the column becomes the only key.
	 */
	public void toggleSort(int column, boolean add) {
		int direction = 1;
		for (int i = 0; i < keys.size(); i++) {
			int[] k = (int[]) keys.get(i);
			if (k[0] == column) {
				direction = -k[1];
				keys.remove(i);
				break;
			}
		}
		if (!add) keys.clear();
		keys.add(new int[] {column, direction});
		viewToModel = null;
		fireTableDataChanged();
	}

	/** The row of the underlying model shown at the given view row. */
	public int modelIndex(int viewRow) {
		return mapping()[viewRow].intValue();
	}

	private Integer[] mapping() {
		if (viewToModel == null) {
			Integer[] rows = new Integer[model.getRowCount()];
			for (int i = 0; i < rows.length; i++) rows[i] = Integer.valueOf(i);
			if (!keys.isEmpty()) Arrays.sort(rows, new RowComparator());
			viewToModel = rows;
		}
		return viewToModel;
	}

	private class RowComparator implements Comparator {
		public int compare(Object a, Object b) {
			int r1 = ((Integer) a).intValue(), r2 = ((Integer) b).intValue();
			for (int i = 0; i < keys.size(); i++) {
				int[] k = (int[]) keys.get(i);
				int c = compareValues(model.getValueAt(r1, k[0]), model.getValueAt(r2, k[0]));
				if (c != 0) return c * k[1];
			}
			return r1 - r2;
		}
	}

	/** Nulls first; Comparable values of one class by their order; anything else by its text. */
	static int compareValues(Object o1, Object o2) {
		if (o1 == o2) return 0;
		if (o1 == null) return -1;
		if (o2 == null) return 1;
		if (o1 instanceof Comparable && o1.getClass() == o2.getClass()) return ((Comparable) o1).compareTo(o2);
		return o1.toString().compareToIgnoreCase(o2.toString());
	}

	public void tableChanged(TableModelEvent e) {
		viewToModel = null;
		if (e.getFirstRow() == TableModelEvent.HEADER_ROW) fireTableStructureChanged();
		else fireTableDataChanged();
	}

	public int getRowCount() {
		return model.getRowCount();
	}

	public int getColumnCount() {
		return model.getColumnCount();
	}

	public String getColumnName(int column) {
		return model.getColumnName(column);
	}

	public Class getColumnClass(int column) {
		return model.getColumnClass(column);
	}

	public boolean isCellEditable(int row, int column) {
		return model.isCellEditable(modelIndex(row), column);
	}

	public Object getValueAt(int row, int column) {
		return model.getValueAt(modelIndex(row), column);
	}

	public void setValueAt(Object value, int row, int column) {
		model.setValueAt(value, modelIndex(row), column);
	}
}
