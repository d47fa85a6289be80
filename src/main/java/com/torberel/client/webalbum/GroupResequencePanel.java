/*
 * Modal dialog for reordering a list of groups with up and down buttons and handing the new order
 * back. The owner supplies the list, the parent frame and a combo box to position against; the
 * panel reorders the list object it holds and passes it to saveGroups on Save & Close.
 * Construction shows the dialog and blocks until it closes.
 */
package com.torberel.client.webalbum;

import com.torberel.utils.ResourceLoader;
import com.torberel.utils.SwingUtils;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

import info.clearthought.layout.TableLayout;

/**
 * Resequences the groups within a web album.
 */
@SuppressWarnings("serial")
public class GroupResequencePanel extends JPanel {
	
	private JDialog dialog = null;
	private JList list = null;
	/**
	 * The list from owner.getGroups(); moveUp and moveDown reorder this object and then reload the
	 * JList from it.
	 */
	private ArrayList groups = null;
	private ResequenceWebGroups owner = null;
	
	public GroupResequencePanel(ResequenceWebGroups owner) {
		this.owner = owner;
		groups = owner.getGroups();
		buildDialog();
	}
	
	public void buildDialog() {
		double[][] sizes = {{10, TableLayout.FILL, 1, 20, 10},
				{10, 20, 10, 20, TableLayout.FILL, 5, 28, 10}};
		setLayout(new TableLayout(sizes));
		list = new JList(groups.toArray());
		add(new JScrollPane(list), "1, 1, 1, 4");
		JButton button = new JButton(ResourceLoader.loadImageIcon("Up16.gif"));
		button.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent ae) {
				moveUp();
			}
		});
		add(button, "3, 1");
		button = new JButton(ResourceLoader.loadImageIcon("Down16.gif"));
		button.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent ae) {
				moveDown();
			}
		});
		add(button, "3, 3");
		button = new JButton("Save & Close");
		button.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent ae) {
				saveAndClose();
			}
		});
		add(button, "1, 6, 3, 6");
		
		// Modal, so buildDialog returns only after the dialog is disposed or hidden.
		dialog = new JDialog(owner.getParentFrame(), "Sequence Groups", true);
		dialog.getContentPane().add(this);
		dialog.setResizable(false);
		dialog.setSize(270, 240);
		dialog.setLocationRelativeTo(owner.getGroupComboBox());
		dialog.setVisible(true);
	}
	
	private void moveUp() {
		// Selected values arrive in ascending index order; each is located again with indexOf,
		// which matches by equals.
		Object[] objects = list.getSelectedValues();
		if (objects == null || objects.length == 0) {
			SwingUtils.showMessageLater((Component) this, (Object) "Please select a group(s) to move.", "Select group(s)", JOptionPane.WARNING_MESSAGE);
			return;
		}
		int[] newSelection = new int[objects.length];
		for (int i=0; i < objects.length; i++) {
			int loc = groups.indexOf(objects[i]);
			// loc > i means an unselected group sits above this one. Example: [A,B,C,D] with B and
			// D selected becomes [B,A,D,C] with indices 0 and 2 selected; with A and B selected
			// nothing moves.
			if (loc > i) {
				newSelection[i] = loc - 1;
				Object ob = groups.remove(loc);
				groups.add(loc-1, ob);
			} else {
				newSelection[i] = loc;
			}
		}
		list.setListData(groups.toArray());
		list.setSelectedIndices(newSelection);
	}
	
	private void moveDown() {
		Object[] objects = list.getSelectedValues();
		if (objects == null || objects.length == 0) {
			SwingUtils.showMessageLater((Component) this, (Object) "Please select a group(s) to move.", "Select group(s)", JOptionPane.WARNING_MESSAGE);
			return;
		}
		int[] newSelection = new int[objects.length];
		// Walks bottom-up; a group moves only when a free slot remains below it after the selected
		// groups under it. Example: [A,B,C,D] with A and C selected becomes [B,A,D,C]; with C and
		// D selected nothing moves.
		for (int i=objects.length - 1; i >= 0; i--) {
			int loc = groups.indexOf(objects[i]);
			if (loc < groups.size() - objects.length + i) {
				newSelection[i] = loc + 1;
				Object ob = groups.remove(loc);
				groups.add(loc+1, ob);
			} else {
				newSelection[i] = loc;
			}
		}
		list.setListData(groups.toArray());
		list.setSelectedIndices(newSelection);
	}
	
	private void saveAndClose() {
		// Only this button calls saveGroups; closing the window just hides the dialog without
		// saving.
		owner.saveGroups(groups);
		dialog.dispose();
	}
	
	/**
	 * Supplies the groups to resequence and receives their new order.
	 */
	public interface ResequenceWebGroups {
		public void saveGroups(final ArrayList groups);
		public ArrayList getGroups();
		public JFrame getParentFrame();
		public JComboBox getGroupComboBox();
	}
	
}
