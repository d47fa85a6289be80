package com.torberel.client;

import com.torberel.utils.SwingUtils;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

import info.clearthought.layout.TableLayout;

/**
 * File > New Project and the Welcome panel's Create. A modal dialog asks for the name of the new
 * project; a name that is empty or already used by a project in the registry is refused. After
 * Next, the open project is closed and a LabSelectionDialog lets the user choose the project's
 * lab; it creates and opens the project and then opens Add Images.
 */
public class NewProjectPanel implements ActionListener {

	private ImageMain owner = null;
	private ProjectRegistry registry = null;
	private JDialog dialog = null;
	private JTextField nameField = new JTextField();
	/** Set when Next closed the dialog with a usable name. */
	private boolean accepted = false;

	/** Signalled once the dialog and, after Next, the lab selection have closed. */
	private CompletionHook finished = new CompletionHook();

	private Runnable finisher = new Runnable() {
		public void run() {
			finished.start();
		}
	};

	/**
	 * Shows the modal dialog; returns once the new project has been made or the dialog cancelled.
	 */
	public NewProjectPanel(ImageMain owner, ProjectRegistry registry) {
		this.owner = owner;
		this.registry = registry;

		dialog = new JDialog(owner, "New Project", true);
		dialog.setResizable(false);
		dialog.setSize(new Dimension(380, 200));
		dialog.getContentPane().add(createContentPanel());
		dialog.setLocation(SwingUtils.getLocationRelativeTo(dialog, owner));
		dialog.setVisible(true);

		String name = nameField.getText().trim();
		if (accepted) {
			if (owner.closeProject()) {
				new LabSelectionDialog(owner, name, true);
			}
		}
		finished.signal();
	}

	private JPanel createContentPanel() {
		double b = 10, c = TableLayout.PREFERRED, f = TableLayout.FILL, h = 28;
		double[][] size = {{b, c, b, f, b}, {b, 40, h, f, h, b}};
		JPanel panel = new JPanel(new TableLayout(size));
		panel.add(new JLabel("<html><font size=+1><b>Create A New Project"), "1,1,3,1");
		panel.add(new JLabel("Project Name :"), "1,2");
		nameField.setName("projectname");
		nameField.setActionCommand("next");
		nameField.addActionListener(this);
		panel.add(nameField, "3,2");

		double[][] bSize = {{f, 80, b, 100}, {f}};
		JPanel buttons = new JPanel(new TableLayout(bSize));
		JButton cancel = new JButton("Cancel");
		cancel.setName("cancel");
		cancel.setActionCommand("cancel");
		cancel.addActionListener(this);
		buttons.add(cancel, "1,0");
		JButton next = new JButton("Next >");
		next.setName("next");
		next.setActionCommand("next");
		next.addActionListener(this);
		buttons.add(next, "3,0");
		panel.add(buttons, "1,4,3,4");
		return panel;
	}

	public void actionPerformed(ActionEvent e) {
		if ("cancel".equals(e.getActionCommand())) {
			dialog.dispose();
		} else if ("next".equals(e.getActionCommand())) {
			String name = nameField.getText().trim();
			String problem = null;
			if (name.length() == 0) {
				problem = "Please enter a name for the new project.";
			} else if (registry != null && registry.getProjectNames().contains(name)) {
				problem = "<html>A project named \"" + name + "\" already exists. <p>Please choose another name.";
			}
			if (problem != null) {
				JOptionPane.showMessageDialog(dialog, problem, "Project Name", JOptionPane.WARNING_MESSAGE);
				return;
			}
			accepted = true;
			dialog.dispose();
		}
	}

	/**
	 * Waits until the new project has been made or the dialog cancelled.
	 */
	public Runnable getFinisher() {
		return finisher;
	}
}
