package com.torberel.client;

import static com.torberel.client.OrderingFixture.*;
import static com.torberel.client.ShellFixture.*;
import static org.junit.jupiter.api.Assertions.*;

import com.torberel.client.webalbum.WebAlbumPreferences;
import com.torberel.core.manage.order.MarketOrder;

import com.torberel.client.webalbum.WebTestSupport;
import com.torberel.core.manage.order.MarketOrderList;

import java.awt.Frame;
import java.io.File;
import java.nio.file.Files;
import java.util.Properties;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.tree.TreePath;

import org.junit.jupiter.api.Test;

/**
 * Tools > Manage Orders: the web-store order list from the server, checked against the project,
 * shown in the open window, fetched again with Update and imported into the open project; Close
 * hides the window.
 */
class ManageOrdersTest {

	@Test
	void manageOrdersFetchesTheStoreOrdersAndImportsThemIntoTheOpenProject() throws Exception {
		ImageMain main = main();
		ImageProject project = project("Web Store", 2, null);
		project.saveProjectAsync();
		waitFor(() -> !project.isSaving(), 10000);
		String projectId = project.getProjectId();
		String labId = main.getLab().getLabId();
		// the images as the storefront upload left them in the project for event E1
		for (Object image : images(project))
			com.torberel.client.webalbum.WebAlbumApi.writeCropSetLine("E1", (com.torberel.utils.ImageData) image,
					crop(project, (com.torberel.utils.ImageData) image).serialize(), project.getProjectDir());

		// The photographer's store account and one order for the project at the stand-in.
		File market = new File(labData(), "market");
		market.mkdirs();
		Properties accounts = new Properties();
		accounts.setProperty("P-500", "album-pw");
		try (java.io.FileOutputStream out = new java.io.FileOutputStream(new File(market, "accounts.properties"))) {
			accounts.store(out, null);
		}
		File list = new File(market, "P-500.xml");
		Files.writeString(list.toPath(), "<market-order-list>\n" + item(42, "Ann", "photo1.jpg", projectId, labId)
				+ "</market-order-list>\n");
		FeatureFlags.setPhotographerId("P-500");
		WebAlbumPreferences.setPw("album-pw");

		menu("manage-orders");
		Frame window = waitFor(() -> {
			for (Frame f : Frame.getFrames())
				if (f.isShowing() && f.getTitle().startsWith("Order Management: "))
					return f;
			return null;
		}, 30000);
		MarketOrder order = waitFor(() -> main.orderManager.getOrderList().getOrders().isEmpty() ? null
				: (MarketOrder) main.orderManager.getOrderList().getOrders().iterator().next(), 30000);
		assertEquals("No. 42 Ann Lee", order.getTitle());
		assertEquals(18.5, order.getTotal(), 1e-9);
		assertEquals(projectId, order.getProject().getProjectId());
		assertFalse(order.isUnknownProject());
		assertFalse(order.hasImageIssues());
		// Upload, Import and Close sit side by side at their own sizes.
		for (String button : new String[] { "Upload Order", "Import Order", "Close" })
			assertTrue(find(window, javax.swing.AbstractButton.class, button).getWidth() > 50, button);
		// the open window shows the list when it arrives
		JTree tree = find(window, JTree.class, null);
		waitFor(() -> tree.getModel() instanceof MarketOrderList && ((MarketOrderList) tree.getModel()).getOrders().size() == 1, 30000);
		for (File fd : new File("/proc/self/fd").listFiles())
			assertFalse(fd.getCanonicalPath().endsWith("market-order-list.xml"), "fetched list left open");

		// a second order; the tool bar's Update fetches the list again
		Files.writeString(list.toPath(), "<market-order-list>\n" + item(42, "Ann", "photo1.jpg", projectId, labId)
				+ item(43, "Bo", "photo2.jpg", projectId, labId) + "</market-order-list>\n");
		JButton update = (JButton) WebTestSupport.find(window, c -> c instanceof JButton && "Update Order Manage List".equals(((JButton) c).getToolTipText()));
		assertTrue(update != null && update.isShowing() && update.getWidth() > 0);
		click(update);
		waitFor(() -> ((MarketOrderList) tree.getModel()).getOrders().size() == 2, 30000);

		// both marked and imported into the open project, each with its prints, services and ship-to
		MarketOrderList orders = (MarketOrderList) tree.getModel();
		for (Object o : orders.getOrders()) {
			SwingUtilities.invokeAndWait(() -> {
				Object group = orders.getChild(orders, 0);
				tree.expandPath(new TreePath(new Object[] { orders, group }));
				tree.startEditingAtPath(new TreePath(new Object[] { orders, group, o }));
			});
			click(editedBox(tree));
			waitFor(() -> editedBox(tree) == null, 10000);
		}
		click((JButton) WebTestSupport.find(window, c -> c instanceof JButton && "import-managed-order".equals(((JButton) c).getActionCommand())));
		java.util.List images = images(project);
		com.torberel.utils.PrintSize size = size(main.getLab(), "4x6");
		waitFor(() -> project.getOrders().size() == 3
				&& ((OrderProcessor) project.getOrders().get(1)).getQuantity((com.torberel.utils.ImageData) images.get(0), size)
						+ ((OrderProcessor) project.getOrders().get(1)).getQuantity((com.torberel.utils.ImageData) images.get(1), size) == 2
				&& ((OrderProcessor) project.getOrders().get(2)).getQuantity((com.torberel.utils.ImageData) images.get(0), size)
						+ ((OrderProcessor) project.getOrders().get(2)).getQuantity((com.torberel.utils.ImageData) images.get(1), size) == 2, 60000);
		for (int i = 1; i <= 2; i++) {
			OrderProcessor imported = (OrderProcessor) project.getOrders().get(i);
			assertEquals(1, imported.getDropShipRecipients().size());
			int image = "Ann".equals(((java.util.Map) imported.getDropShipRecipients().get(0)).get("drop-ship-first-name")) ? 0 : 1;
			assertEquals(2, imported.getQuantity((com.torberel.utils.ImageData) images.get(image), size));
			File saved = project.getOrderFile(imported.getOrderNumber());
			waitFor(() -> {
				try {
					return Files.readString(saved.toPath()).contains("<lab-crop-services>BW<");
				} catch (java.io.IOException e) {
					return false;
				}
			}, 10000);
		}
		SwingUtilities.invokeAndWait(() -> main.getTabbedPane().setSelectedComponent(main.getInvoicingPanel()));
		assertEquals(3, main.getInvoicingPanel().orderCombo.getItemCount());
		assertFalse(new File(project.getProjectDir(), "order-1.xml").exists());
		// An order for a project this studio lacks shows its details; fetched again, its new ones.
		for (String shipping : new String[] { "5.0", "6.0" }) {
			Files.writeString(list.toPath(), "<market-order-list>\n" + item(44, "Di", "photo1.jpg", "none", labId)
					.replace("\"5.0\"", "\"" + shipping + "\"") + "</market-order-list>\n");
			Object before = tree.getModel();
			click(update);
			MarketOrderList fetched = (MarketOrderList) waitFor(() -> tree.getModel() != before ? tree.getModel() : null, 30000);
			SwingUtilities.invokeAndWait(() -> {
				Object group = fetched.getChild(fetched, 0);
				tree.expandPath(new TreePath(new Object[] { fetched, group }));
				tree.startEditingAtPath(new TreePath(new Object[] { fetched, group, fetched.getChild(group, 0) }));
			});
			click((JButton) WebTestSupport.find(tree, c -> c instanceof JButton && "view-market-order".equals(((JButton) c).getActionCommand())
					&& SwingUtilities.getAncestorOfClass(javax.swing.CellRendererPane.class, c) == null));
			java.awt.Dialog details = waitForDialog("No. 44 Di Lee");
			waitFor(() -> WebTestSupport.find(details, c -> c instanceof javax.swing.JFormattedTextField
					&& Double.valueOf(shipping).equals(((javax.swing.JFormattedTextField) c).getValue())), 10000);
			SwingUtilities.invokeAndWait(() -> details.setVisible(false));
		}
		// Config opens the preferences beside the list, which keeps its width.
		int treeWidth = tree.getWidth(), windowWidth = window.getWidth();
		click((JButton) WebTestSupport.find(window, c -> c instanceof JButton && "Config Order Manage Tool".equals(((JButton) c).getToolTipText())));
		waitFor(() -> window.getWidth() > windowWidth + 200, 10000);
		assertTrue(tree.getWidth() >= treeWidth);
		// Close hides the window and Tools > Manage Orders shows it again
		click(find(window, javax.swing.AbstractButton.class, "Close"));
		waitFor(() -> !window.isShowing(), 10000);
		menu("manage-orders");
		waitFor(window::isShowing, 10000);
		SwingUtilities.invokeAndWait(window::dispose);
	}

	/** The check box of the row being edited; rows painted by the renderer are left out. */
	private static JCheckBox editedBox(JTree tree) {
		return (JCheckBox) WebTestSupport.find(tree, c -> c instanceof JCheckBox
				&& SwingUtilities.getAncestorOfClass(javax.swing.CellRendererPane.class, c) == null);
	}

	private static String item(int id, String first, String image, String projectId, String labId) {
		return "<market-order-item order-iden=\"" + id + "\" order-date=\"1700000000\" event-iden=\"E1\" event-home=\"\""
				+ " event-name=\"Lee Wedding\" subtotal=\"12.5\" salestax=\"1.0\" shipping=\"5.0\""
				+ " project-iden=\"" + projectId + "\" catalog-iden=\"" + labId + "\">\n"
				+ "<bill-info fname=\"" + first + "\" lname=\"Lee\" address=\"1 Quay St\" city=\"Port\" state=\"ME\" zip=\"04000\""
				+ " phone=\"555\" country=\"US\" email=\"ann@example.org\"/>\n"
				+ "<ship-info fname=\"" + first + "\" lname=\"Lee\" address=\"1 Quay St\" city=\"Port\" state=\"ME\" zip=\"04000\""
				+ " phone=\"555\" country=\"US\"/>\n"
				+ "<prints><print name=\"" + image + "\" size=\"4x6\" qty=\"2\" cost=\"0.29\" custom_size=\"0\">"
				+ "<services><service code=\"BW\"/></services></print></prints>\n"
				+ "</market-order-item>\n";
	}
}
