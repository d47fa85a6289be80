package com.torberel.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;

import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.JTableHeader;

import org.junit.jupiter.api.Test;

class TableSorterTest {

	private static String names(JTable table) {
		StringBuilder sb = new StringBuilder();
		for (int r = 0; r < table.getRowCount(); r++) sb.append(table.getValueAt(r, 0)).append(' ');
		return sb.toString().trim();
	}

	private static void click(JTableHeader header, int column, boolean control) {
		int x = header.getHeaderRect(column).x + 2;
		MouseEvent e = new MouseEvent(header, MouseEvent.MOUSE_CLICKED, 0, control ? InputEvent.CTRL_DOWN_MASK : 0,
				x, 2, 1, false);
		for (java.awt.event.MouseListener l : header.getMouseListeners()) l.mouseClicked(e);
	}

	@Test
	void headerClicksSortTheViewAndNotTheModel() throws Exception {
		SwingUtilities.invokeAndWait(() -> {
			// Like the project list: name and date columns.
			DefaultTableModel model = new DefaultTableModel(new Object[][] {
				{"Smith", 3}, {"Adams", 1}, {"Brown", 3}, {null, 2}}, new Object[] {"Project", "Date"});
			TableSorter sorter = new TableSorter(model);
			JTable table = new JTable(sorter);
			sorter.setTableHeader(table.getTableHeader());
			table.getTableHeader().setSize(200, 20);
			table.getColumnModel().getColumn(0).setWidth(100);
			table.getColumnModel().getColumn(1).setWidth(100);

			assertEquals("Smith Adams Brown null", names(table));
			click(table.getTableHeader(), 0, false);
			// nulls first
			assertEquals("null Adams Brown Smith", names(table));
			click(table.getTableHeader(), 0, false);
			assertEquals("Smith Brown Adams null", names(table));

			// by date; Control-click adds the name as second key
			click(table.getTableHeader(), 1, false);
			click(table.getTableHeader(), 0, true);
			assertEquals("Adams null Brown Smith", names(table));

			// the model keeps its order, and edits through the view reach the right model row
			assertEquals("Smith", model.getValueAt(0, 0));
			table.setValueAt("Baker", 2, 0);
			assertEquals("Baker", model.getValueAt(2, 0));
			// a change in the model re-sorts the view
			model.addRow(new Object[] {"Able", 1});
			assertEquals("Able Adams null Baker Smith", names(table));
		});
	}
}
