package com.torberel.client;

import static com.torberel.client.OrderingFixture.*;
import static com.torberel.client.ShellFixture.*;
import static org.junit.jupiter.api.Assertions.*;

import com.torberel.client.webalbum.WebAlbumPreferences;
import com.torberel.core.manage.order.MarketOrder;

import java.awt.Frame;
import java.io.File;
import java.nio.file.Files;
import java.util.Properties;

import org.junit.jupiter.api.Test;

/** J31 Tools > Manage Orders: the web-store order list from the server, checked against the project. */
class ManageOrdersTest {

	@Test
	void manageOrdersFetchesTheStoreOrdersAndMatchesThemToTheProject() throws Exception {
		ImageMain main = main();
		ImageProject project = project("Web Store", 2, null);
		project.saveProjectAsync();
		waitFor(() -> !project.isSaving(), 10000);
		String projectId = project.getProjectId();
		String labId = main.getLab().getLabId();

		// The photographer's store account and one order for the project at the stand-in.
		File market = new File(labData(), "market");
		market.mkdirs();
		Properties accounts = new Properties();
		accounts.setProperty("P-500", "album-pw");
		try (java.io.FileOutputStream out = new java.io.FileOutputStream(new File(market, "accounts.properties"))) {
			accounts.store(out, null);
		}
		Files.writeString(new File(market, "P-500.xml").toPath(),
				"<market-order-list>\n"
				+ "<market-order-item order-iden=\"42\" order-date=\"1700000000\" event-iden=\"E1\" event-home=\"\""
				+ " event-name=\"Lee Wedding\" subtotal=\"12.5\" salestax=\"1.0\" shipping=\"5.0\""
				+ " project-iden=\"" + projectId + "\" catalog-iden=\"" + labId + "\">\n"
				+ "<bill-info fname=\"Ann\" lname=\"Lee\" address=\"1 Quay St\" city=\"Port\" state=\"ME\" zip=\"04000\""
				+ " phone=\"555\" country=\"US\" email=\"ann@example.org\"/>\n"
				+ "<ship-info fname=\"Ann\" lname=\"Lee\" address=\"1 Quay St\" city=\"Port\" state=\"ME\" zip=\"04000\""
				+ " phone=\"555\" country=\"US\"/>\n"
				+ "<prints><print name=\"photo1.jpg\" size=\"4x6\" qty=\"2\" cost=\"0.29\" custom_size=\"0\"></print></prints>\n"
				+ "</market-order-item>\n"
				+ "</market-order-list>\n");
		FeatureFlags.setPhotographerId("P-500");
		WebAlbumPreferences.setPw("album-pw");
		javax.swing.SwingUtilities.invokeAndWait(main::closeProject);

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
		javax.swing.SwingUtilities.invokeAndWait(window::dispose);
	}
}
