package com.torberel.client;

import static com.torberel.client.OrderingFixture.*;
import static com.torberel.client.ShellFixture.*;
import static org.junit.jupiter.api.Assertions.*;

import com.torberel.utils.ImageData;
import com.torberel.utils.PrintSize;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.util.ArrayList;

import javax.swing.JComboBox;
import javax.swing.JFormattedTextField;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

/** J25 Tools > Batch Order Tool. */
class BatchOrderPanelTest {

	private static void combos(Container c, ArrayList<JComboBox> found) {
		for (Component child : c.getComponents()) {
			if (child instanceof JComboBox)
				found.add((JComboBox) child);
			else if (child instanceof Container)
				combos((Container) child, found);
		}
	}

	@Test
	void batchOrderPutsASizeAndQuantityOnEveryImageOfTheGroup() throws Exception {
		ImageMain main = main();
		ImageProject project = project("Batch", 2, null);
		SwingUtilities.invokeAndWait(() -> main.getTabbedPane().setSelectedComponent(main.getInvoicingPanel()));
		PrintSize s5x7 = size(project.getLab(), "5x7");
		menu("proofbatchorderingtool");
		Dialog batch = waitForDialog("Batch Order");
		// The group, rectangular size and square size boxes, in that order.
		ArrayList<JComboBox> boxes = new ArrayList<>();
		combos(batch, boxes);
		JFormattedTextField quantity = find(batch, JFormattedTextField.class, null);
		SwingUtilities.invokeAndWait(() -> {
			boxes.get(0).setSelectedIndex(0);
			boxes.get(1).setSelectedItem(s5x7);
			boxes.get(2).setSelectedItem(null);
			quantity.setValue(2L);
		});
		clickIn(batch, "<html><strong>Generate Batch order</strong></html>");
		// Lab 2 has no square size: the tool asks to confirm that no image is square.
		Dialog confirm = waitForDialog("No Size Selected");
		JOptionPane pane = find(confirm, JOptionPane.class, null);
		SwingUtilities.invokeAndWait(() -> pane.setValue(JOptionPane.OK_OPTION));
		dismiss("Success!");
		for (Object image : images(project))
			assertEquals(2, project.getCurrentOrder().getQuantity((ImageData) image, s5x7));
		clickIn(batch, "Close");
		waitFor(() -> !batch.isShowing(), 10000);
	}
}
