package com.torberel.client;

import static com.torberel.client.OrderingFixture.*;
import static com.torberel.client.ShellFixture.*;
import static org.junit.jupiter.api.Assertions.*;

import com.torberel.utils.CropSet;
import com.torberel.utils.ImageData;
import com.torberel.utils.Lab;
import com.torberel.utils.PriceList;
import com.torberel.utils.PrintSize;
import com.torberel.utils.SystemPreferences;
import com.torberel.utils.order.ProductGroup;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Hashtable;

import javax.swing.AbstractButton;
import javax.swing.JOptionPane;
import javax.swing.JProgressBar;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

/** Edit/Order quantities, order table totals and Print Order Summary, pricing and packages, removing an ordered crop mask. */
class OrderingTest {

	private static AbstractButton byCommand(Container c, String command) {
		for (Component child : c.getComponents()) {
			if (child instanceof AbstractButton && command.equals(((AbstractButton) child).getActionCommand()))
				return (AbstractButton) child;
			if (child instanceof Container) {
				AbstractButton b = byCommand((Container) child, command);
				if (b != null)
					return b;
			}
		}
		return null;
	}

	/** Answers the showing input dialog with the given title. */
	private static void answer(String title, String text) throws Exception {
		Dialog d = waitForDialog(title);
		JOptionPane pane = find(d, JOptionPane.class, null);
		SwingUtilities.invokeAndWait(() -> {
			pane.setInputValue(text);
			pane.setValue(JOptionPane.OK_OPTION);
		});
	}

	@Test
	void quantityTypedOnTheEditOrderTabGoesIntoTheOrder() throws Exception {
		ImageMain main = main();
		ImageProject project = project("Edit Order", 1, null);
		ImageData image = (ImageData) images(project).get(0);
		PrintSize s5x7 = size(project.getLab(), "5x7");
		SwingUtilities.invokeAndWait(() -> {
			main.getTabbedPane().setSelectedComponent(main.getEditPanel());
			main.getEditPanel().setImage(image);
		});
		OrderPanel orders = main.getEditPanel().getOrderPanel();
		JTextField field = waitFor(() -> {
			for (Object size : orders.fieldsByItem.keySet())
				if ("5x7".equals(((PrintSize) size).formatDimensions()))
					return (JTextField) orders.fieldsByItem.get(size);
			return null;
		}, 10000);
		SwingUtilities.invokeAndWait(() -> field.setText("3"));
		waitFor(() -> project.getCurrentOrder().getQuantity(image, s5x7) == 3, 10000);
		assertTrue(project.getCurrentOrder().hasSelection(image));

		SwingUtilities.invokeAndWait(() -> field.setText("0"));
		waitFor(() -> project.getCurrentOrder().getQuantity(image, s5x7) == 0, 10000);

		// A quantity typed with a space around it counts as well.
		SwingUtilities.invokeAndWait(() -> field.setText(" 2"));
		waitFor(() -> project.getCurrentOrder().getQuantity(image, s5x7) == 2, 10000);
	}

	@Test
	void removingAnOrderedCropMaskAsksAndTakesItsQuantitiesOutOfTheOrder() throws Exception {
		ImageMain main = main();
		ImageProject project = project("Remove Mask", 1, null);
		ImageData image = (ImageData) images(project).get(0);
		CropSet mask = crop(project, image);
		project.getCurrentOrder().addQuantity(image, mask, size(project.getLab(), "5x7"), 2);
		// A second mask, as the button is enabled only while the list holds more than one.
		image.addCropSetNow(image.createCropSetOfKind(project.getCurrentOrderNumber()));
		SwingUtilities.invokeAndWait(() -> {
			main.getTabbedPane().setSelectedComponent(main.getEditPanel());
			main.getEditPanel().setImage(image);
		});
		// As the v3.0 layout's remove-mask button does for the selected mask.
		SwingUtilities.invokeLater(() -> main.getEditPanel().removeCropSetAt(0));
		clickIn(waitForDialog("Remove Crop Mask and the Crop Mask's Orders?"), "OK");
		waitFor(() -> !image.getCropSets().contains(mask), 10000);
		assertEquals(0, project.getCurrentOrder().getCropSetQuantity(image, mask));
	}

	@Test
	void orderTableTotalsQuantitiesAndPrices() throws Exception {
		main();
		ImageProject project = project("Invoice", 2, null);
		Lab lab = project.getLab();
		ArrayList images = images(project);
		ImageData a = (ImageData) images.get(0), b = (ImageData) images.get(1);
		PrintSize s4x6 = size(lab, "4x6"), s5x7 = size(lab, "5x7");
		// With nothing ordered the table holds just the Total row, labelled, at $0.00.
		OrderTablePanel[] empty = new OrderTablePanel[1];
		SwingUtilities.invokeAndWait(() -> empty[0] = new OrderTablePanel(project, new JProgressBar()));
		JTable emptyTable = find(empty[0], JTable.class, null);
		assertEquals("Total", emptyTable.getValueAt(0, 0));
		assertEquals("$0.00", emptyTable.getValueAt(0, emptyTable.getColumnCount() - 1));
		project.getCurrentOrder().addQuantity(a, crop(project, a), s4x6, 2);
		project.getCurrentOrder().addQuantity(b, crop(project, b), s4x6, 1);
		project.getCurrentOrder().addQuantity(b, crop(project, b), s5x7, 1);

		OrderTablePanel[] panel = new OrderTablePanel[1];
		SwingUtilities.invokeAndWait(() -> panel[0] = new OrderTablePanel(project, new JProgressBar()));
		JTable table = find(panel[0], JTable.class, null);
		int last = table.getRowCount() - 1;
		while (!"Total".equals(table.getValueAt(last, 0)))
			last--;
		assertEquals(2, last);
		// Row subtotals are price x quantity; the Total row sums quantities per size.
		double expectedA = 2 * s4x6.getPrice(), expectedB = s4x6.getPrice() + s5x7.getPrice();
		String subA = null, subB = null;
		for (int row = 0; row < 2; row++) {
			String sub = String.valueOf(table.getValueAt(row, table.getColumnCount() - 1));
			if (a.getName3().equals(table.getValueAt(row, 0)))
				subA = sub;
			else
				subB = sub;
		}
		assertEquals(String.format("$%.2f", expectedA), subA);
		assertEquals(String.format("$%.2f", expectedB), subB);
		int sizeTotal = 0;
		for (int col = 1; col < table.getColumnCount() - 1; col++) {
			Object v = table.getValueAt(last, col);
			if (v instanceof Integer)
				sizeTotal += (Integer) v;
		}
		assertEquals(4, sizeTotal);
		assertEquals(3, project.getCurrentOrder().getSizeTotals(true).get(s4x6));

		// Invoicing > Print Order Summary opens the print dialog for the order.
		ImageMain main = ImageMain.instance;
		SwingUtilities.invokeAndWait(() -> {
			main.getTabbedPane().setSelectedComponent(main.getInvoicingPanel());
			main.getInvoicingPanel().buildToolBar();
		});
		clickIn(main.getInvoicingPanel(), " Print Order Summary ");
		Dialog print = waitForDialog("Print");
		waitFor(() -> find(print, AbstractButton.class, "Close"), 10000);
		clickIn(print, "Close");
		waitFor(() -> !print.isShowing(), 10000);
	}

	@Test
	void switchingOrdersOnTheInvoicingTabShowsOneOrderTable() throws Exception {
		ImageMain main = main();
		ImageProject project = project("Switch", 1, null);
		OrderPanel2 invoicing = main.getInvoicingPanel();
		SwingUtilities.invokeAndWait(() -> main.getTabbedPane().setSelectedComponent(main.getEditPanel()));
		SwingUtilities.invokeAndWait(() -> main.getTabbedPane().setSelectedComponent(invoicing));
		// As the Batch Order Tool leaves it: the panel rebuilds on the project's order changes too.
		project.addOrderListener(invoicing);
		SwingUtilities.invokeAndWait(() -> invoicing.selectOrder(project.getCurrentOrder()));
		SwingUtilities.invokeAndWait(() -> { });
		project.removeOrderListener(invoicing);
		int tables = 0;
		for (Component c : invoicing.getComponents())
			if (c instanceof OrderTablePanel)
				tables++;
		assertEquals(1, tables);
	}

	@Test
	void setupPricingCreatesAPriceListFileAndPackagesAreSavedAndUnbundled() throws Exception {
		ImageMain main = main();
		ImageProject project = project("Pricing", 1, null);
		Lab lab = project.getLab();

		// Setup > Pricing: a new list, saved as <id>.pl with the lab's sizes.
		menu("setuppricing");
		Dialog pricing = waitForDialog("Setup Pricing");
		click(byCommand(pricing, "addpricelist"));
		answer("Choose List Name", "Wedding Prices");
		PriceList list = waitFor(() -> {
			for (Object l : PriceList.getPriceLists(lab).values())
				if ("Wedding Prices".equals(((PriceList) l).getName()))
					return (PriceList) l;
			return null;
		}, 10000);
		assertTrue(list.getFile().exists());
		assertTrue(Files.readString(list.getFile().toPath()).contains("Wedding Prices"));
		assertEquals(lab.getProducts().size(), list.getSizes().size());
		// Each selection rebuilds the list table; the dialog still hears of a selection only once.
		JTable lists = find(pricing, JTable.class, null);
		SwingUtilities.invokeAndWait(() -> lists.setRowSelectionInterval(0, 0));
		SwingUtilities.invokeAndWait(() -> lists.setRowSelectionInterval(lists.getRowCount() - 1, lists.getRowCount() - 1));
		int listeners = 0;
		for (Object l : ((javax.swing.DefaultListSelectionModel) lists.getSelectionModel()).getListSelectionListeners())
			if (l instanceof AddPriceListDialog)
				listeners++;
		assertEquals(1, listeners);
		// Removing the selected list leaves no row selected: a second removal asks for one.
		int rows = lists.getRowCount();
		click(byCommand(pricing, "removepricelist"));
		JOptionPane delete = find(waitForDialog("Delete List?"), JOptionPane.class, null);
		SwingUtilities.invokeAndWait(() -> delete.setValue("Remove"));
		waitFor(() -> lists.getRowCount() < rows, 10000);
		click(byCommand(pricing, "removepricelist"));
		dismiss("Select Price List");
		clickIn(pricing, "Save & Close");
		waitFor(() -> !pricing.isShowing(), 10000);

		// Setup > Packages: two 4x6 and one 5x7 as one product.
		menu("setuppackages");
		Dialog packages = waitForDialog("Print Packages");
		clickIn(packages, "New");
		setText(packages, "description", "Family Pack");
		JTable sizes = find(packages, JTable.class, null);
		SwingUtilities.invokeAndWait(() -> {
			for (int row = 0; row < sizes.getRowCount(); row++) {
				if ("4x6".equals(sizes.getValueAt(row, 0)) || sizes.getValueAt(row, 0).toString().startsWith("4x6"))
					sizes.setValueAt(2, row, 1);
				if (sizes.getValueAt(row, 0).toString().startsWith("5x7"))
					sizes.setValueAt(1, row, 1);
			}
		});
		clickIn(packages, "Save");
		PrintPackage pkg = waitFor(() -> {
			for (Object p : lab.getProducts())
				if (p instanceof PrintPackage && "Family Pack".equals(((PrintPackage) p).getDescription()))
					return (PrintPackage) p;
			return null;
		}, 10000);
		assertEquals(3, pkg.getTotalQuantity());
		assertTrue(new File(SystemPreferences.getPackagesDir(), pkg.getId() + ".pkg").exists());
		clickIn(packages, "Close");

		// Ordering the package twice counts as four 4x6 and two 5x7 prints once unbundled.
		ImageData image = (ImageData) images(project).get(0);
		project.getCurrentOrder().addQuantity(image, crop(project, image), pkg, 2);
		Hashtable totals = project.getCurrentOrder().getSizeTotals(true);
		assertEquals(4, count(totals, size(lab, "4x6")));
		assertEquals(2, count(totals, size(lab, "5x7")));
	}

	@Test
	void aPriceListKeepsTheOrderMultipleAndStandardFlagOfItsSizes() throws Exception {
		ImageProject project = project("Multiples", 0, null);
		ArrayList sizes = new ArrayList();
		sizes.add(new PrintSize(2.5, 3.5, 1.5, "Wallets", 4, "wallets", false, "Standard Products"));
		// The new list is the one kept for the lab, as the storefront's price list import reads it.
		PriceList list = PriceList.create(sizes, project.getLab(), project, "Wallet Prices");
		assertSame(list, PriceList.getPriceList(project.getLab(), list.getId()));
		PrintSize wallets = (PrintSize) list.getSizes().get(0);
		assertEquals(4, wallets.getOrderMultiple());
		assertFalse(wallets.isStandardPrintSize());
	}

	@Test
	void switchingToAnExclusiveGroupListsOnlyTheOrdersItExcludes() throws Exception {
		main();
		ImageProject project = project("Groups", 1, null);
		ImageData image = (ImageData) images(project).get(0);
		project.getCurrentOrder().addQuantity(image, crop(project, image), size(project.getLab(), "4x6"), 1);
		ProductGroup cards = group("<product-group><description>Cards</description><exclusiveto>Wallets</exclusiveto></product-group>");
		ProductGroup wallets = group("<product-group><description>Wallets</description></product-group>");
		// The ordered 4x6 is a standard product, which Cards does not exclude.
		assertEquals(0, cards.findConflicts(wallets, project).size());
	}

	private static ProductGroup group(String xml) throws Exception {
		return new ProductGroup(javax.xml.parsers.DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(new java.io.ByteArrayInputStream(xml.getBytes())).getDocumentElement());
	}

	private static int count(Hashtable totals, PrintSize size) {
		Object n = totals.get(size);
		return n == null ? 0 : ((Integer) n).intValue();
	}
}
