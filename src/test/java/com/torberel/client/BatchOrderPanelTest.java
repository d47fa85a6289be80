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

/** Tools > Batch Order Tool. */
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

		// A typed decimal quantity is ordered whole, in place of the earlier batch quantity, and an
		// image whose mask is square gets no order of the rectangular size.
		ImageData square = (ImageData) images(project).get(0);
		crop(project, square).setType(3);
		SwingUtilities.invokeAndWait(() -> {
			quantity.setText("1.5");
			try {
				quantity.commitEdit();
			} catch (java.text.ParseException e) {
				throw new AssertionError(e);
			}
		});
		clickIn(batch, "<html><strong>Generate Batch order</strong></html>");
		JOptionPane again = find(waitForDialog("No Size Selected"), JOptionPane.class, null);
		SwingUtilities.invokeAndWait(() -> again.setValue(JOptionPane.OK_OPTION));
		dismiss("Success!");
		assertEquals(2, project.getCurrentOrder().getQuantity(square, s5x7));
		assertEquals(1, project.getCurrentOrder().getQuantity((ImageData) images(project).get(1), s5x7));
		clickIn(batch, "Close");
		waitFor(() -> !batch.isShowing(), 10000);
	}

	@Test
	void runningTheBatchToolAgainUpdatesItsOrderInsteadOfAddingOne() throws Exception {
		main();
		ImageProject project = project("Batch again", 1, null);
		PrintSize s5x7 = size(project.getLab(), "5x7");
		menu("proofbatchorderingtool");
		Dialog batch = waitForDialog("Batch Order");
		ArrayList<JComboBox> boxes = new ArrayList<>();
		combos(batch, boxes);
		JFormattedTextField quantity = find(batch, JFormattedTextField.class, null);
		SwingUtilities.invokeAndWait(() -> {
			boxes.get(1).setSelectedItem(s5x7);
			boxes.get(2).setSelectedItem(null);
			quantity.setValue(2L);
		});
		for (int run = 0; run < 2; run++) {
			clickIn(batch, "<html><strong>Generate Batch order</strong></html>");
			JOptionPane pane = find(waitForDialog("No Size Selected"), JOptionPane.class, null);
			SwingUtilities.invokeAndWait(() -> pane.setValue(JOptionPane.OK_OPTION));
			dismiss("Success!");
		}
		ImageData image = (ImageData) images(project).get(0);
		assertEquals(2, project.getCurrentOrder().getQuantity(image, s5x7));
		assertEquals(2, image.getCropSets().size());

		// A quantity of 0 removes the batch order and its batch mask, as the tool's FAQ tells.
		SwingUtilities.invokeAndWait(() -> quantity.setValue(0L));
		clickIn(batch, "<html><strong>Generate Batch order</strong></html>");
		JOptionPane pane = find(waitForDialog("No Size Selected"), JOptionPane.class, null);
		SwingUtilities.invokeAndWait(() -> pane.setValue(JOptionPane.OK_OPTION));
		dismiss("Success!");
		assertEquals(0, project.getCurrentOrder().getQuantity(image, s5x7));
		assertEquals(1, image.getCropSets().size());
		clickIn(batch, "Close");
		waitFor(() -> !batch.isShowing(), 10000);
	}
}
