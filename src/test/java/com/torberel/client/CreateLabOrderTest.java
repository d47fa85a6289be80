package com.torberel.client;

import static com.torberel.client.OrderingFixture.*;
import static org.junit.jupiter.api.Assertions.*;

import com.torberel.client.millers.LabOrderDetails;
import com.torberel.client.millers.MillersOrderTask;
import com.torberel.utils.ImageData;
import com.torberel.utils.Lab;
import com.torberel.utils.SystemPreferences;
import com.torberel.utils.XmlUtils;
import com.torberel.utils.order.OrderCreator;
import com.torberel.utils.order.OrderDetails;
import com.torberel.utils.order.OrderUploader;

import java.awt.Dialog;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Properties;
import java.util.Set;


import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/** CD order, upload order (lab login, stats calls, order socket), partner-lab order. */
class CreateLabOrderTest {

	private static OrderDetails details(String orderId) {
		OrderDetails details = new OrderDetails();
		HashMap fields = new HashMap();
		fields.put("Order ID", orderId);
		fields.put("Studio Name", "Harbour Studio");
		details.setAttributes(fields);
		return details;
	}

	/** A project of the lab with two images ordered: 2 x 4x6 of the first, 1 x 5x7 of the second. */
	private static ImageProject orderedProject(String name, Lab lab) throws Exception {
		ImageProject project = project(name, 2, lab);
		Lab l = project.getLab();
		ArrayList images = images(project);
		ImageData a = (ImageData) images.get(0), b = (ImageData) images.get(1);
		project.getCurrentOrder().addQuantity(a, crop(project, a), size(l, "4x6"), 2);
		project.getCurrentOrder().addQuantity(b, crop(project, b), size(l, "5x7"), 1);
		return project;
	}

	@Test
	void cdOrderZipHoldsOrderXmlAndTheImages() throws Exception {
		ImageMain main = main();
		ImageProject project = orderedProject("CD Order", null);
		File out = Files.createTempDirectory("cd-orders").toFile();
		SystemPreferences.setOrderFileDir(out);
		// With the extra export on, it carries the ship-to of a recipient kept under the drop-ship keys.
		File photoOne = Files.createTempDirectory("photo-one").toFile();
		SystemPreferences.setOutputToPhotoOne(true);
		PhotoOnePrefs.setPhotoOnePath(photoOne.getPath());
		HashMap recipient = new HashMap();
		recipient.put(OrderProcessor.DROP_SHIP_FIRST_NAME_TAG, "Ann");
		recipient.put(OrderProcessor.DROP_SHIP_LAST_NAME_TAG, "Lee");
		recipient.put(OrderProcessor.DROP_SHIP_RECIPIENT_CITY_TAG, "Port");
		project.getCurrentOrder().addDropShipRecipient(recipient);

		OrderCreator creator = new OrderCreator(main, false, details("CD1001"), main, project.getCurrentOrder());
		creator.start();
		Dialog done = ShellFixture.waitFor(() -> ShellFixture.dialog("Order Created Successfully"), 60000);
		ShellFixture.clickIn(done, "Finish");
		creator.join(30000);
		assertFalse(creator.hasFailed());
		SystemPreferences.setOutputToPhotoOne(false);
		String export = Files.readString(photoOne.listFiles()[0].toPath());
		assertTrue(export.contains("<Ship_Name>Ann Lee</Ship_Name>") && export.contains("<Ship_City>Port</Ship_City>"), export);

		File zip = new File(creator.getOrderFolder(), "CD1001.zip");
		assertTrue(zip.exists(), "order zip in " + creator.getOrderFolder());
		assertTrue(entries(zip).containsAll(Set.of("order.xml", "photo1.jpg", "photo2.jpg")), entries(zip).toString());

		// order.xml: the order's identity and one image-size per ordered size with its quantity.
		Document doc = orderXml(zip);
		assertEquals(OrderCreator.ORDER_ROOT_TAG, doc.getDocumentElement().getTagName());
		NodeList sizes = doc.getElementsByTagName("image-size");
		int total = 0;
		for (int i = 0; i < sizes.getLength(); i++)
			total += Integer.parseInt(XmlUtils.getChildText((Element) sizes.item(i), "qty"));
		assertEquals(2, sizes.getLength());
		assertEquals(3, total);
		assertEquals(project.getProjectName().replaceAll("[^A-Za-z0-9 ]", "").trim(),
				XmlUtils.getChildText(doc.getDocumentElement(), "project-name").replaceAll("[^A-Za-z0-9 ]", "").trim());
	}

	@Test
	void uploadOrderArrivesWholeAtTheLabAndAWrongPasswordIsRefused() throws Exception {
		ImageMain main = main();
		Lab lab = installLab("2");
		ImageProject project = orderedProject("Upload Order", lab);
		lab = project.getLab();
		SystemPreferences.setAccountNumber("A-77");
		lab.setRememberLogin(true);
		File orders = new File(labData(), "orders");

		// A wrong lab password is refused: the login dialog comes back and, cancelled, stops the order.
		lab.setPhotographerPassword("not-the-password");
		OrderCreator refused = new OrderCreator(main, true, details("UP1"), main, project.getCurrentOrder());
		refused.start();
		Dialog login = ShellFixture.waitForDialog("Lab login");
		ShellFixture.clickIn(login, "Cancel");
		refused.join(30000);
		assertTrue(refused.hasFailed());
		assertFalse(orders.exists() && orders.list().length > 0);
		Dialog terminated = ShellFixture.waitFor(() -> ShellFixture.dialog("Upload Terminated"), 10000);
		javax.swing.SwingUtilities.invokeAndWait(terminated::dispose);

		// The right password: the zip goes over the order socket and arrives whole.
		lab.setPhotographerPassword("studio");
		OrderCreator creator = new OrderCreator(main, true, details("UP2"), main, project.getCurrentOrder());
		File[] sent = new File[1];
		long[] sentLength = new long[1];
		creator.addUploadListener((file, d) -> {
			sent[0] = file;
			sentLength[0] = file.length();
			new OrderUploader(main.getLab(), main, file).start();
		});
		creator.start();
		File received = ShellFixture.waitFor(() -> {
			File[] zips = orders.listFiles((dir, name) -> name.endsWith(".zip"));
			return zips != null && zips.length == 1 ? zips[0] : null;
		}, 60000);
		assertEquals(sentLength[0], received.length());
		assertTrue(entries(received).containsAll(Set.of("order.xml", "photo1.jpg", "photo2.jpg")));
		dismiss("Upload Successful");
		// Once sent, the uploader removes its copy.
		ShellFixture.waitFor(() -> !sent[0].exists(), 10000);

		// The stats API saw this upload start, with its size and lab, and complete.
		File upload = null;
		for (File f : new File(labData(), "uploads").listFiles())
			if (String.valueOf(received.length()).equals(load(f).getProperty("bytes")))
				upload = f;
		assertNotNull(upload);
		assertEquals("2", load(upload).getProperty("lab"));
		File record = upload;
		ShellFixture.waitFor(() -> "true".equals(load(record).getProperty("completed")), 10000);
	}

	@Test
	void partnerLabOrderSendsImagesAndIniFileAndIsRegistered() throws Exception {
		ImageMain main = main();
		ImageProject project = orderedProject("Partner Order", installLab("2"));
		SystemPreferences.setAccountNumber("1001");
		project.getLab().setPhotographerPassword("millers");
		project.getLab().setRememberLogin(true);

		LabOrderDetails details = new LabOrderDetails();
		details.setAttributes(new HashMap());
		details.setOptions(new ArrayList());
		MillersOrderTask task = new MillersOrderTask(main, true, details, main);
		task.addUploadListener((file, d) -> new com.torberel.client.millers.OrderUploader(main.getLab(), main, file,
				(LabOrderDetails) d, project.getCurrentOrder()).start());
		task.start();

		File partnerOrders = new File(labData(), "partner-orders");
		File orderDir = ShellFixture.waitFor(() -> {
			File[] dirs = partnerOrders.listFiles();
			if (dirs == null)
				return null;
			for (File dir : dirs)
				if ("true".equals(load(new File(dir, "order.properties")).getProperty("completed")))
					return dir;
			return null;
		}, 60000);
		assertTrue(new File(orderDir, "photo1.jpg").exists());
		assertTrue(new File(orderDir, "photo2.jpg").exists());
		String ini = Files.readString(new File(orderDir, "1234567.ini").toPath());
		assertTrue(ini.startsWith("[OrderInfo]\r\n"), ini);
		assertTrue(ini.contains("OrderSource=Torberel\r\n"));
		assertTrue(ini.contains("CustomerID=1001\r\n"));
		assertTrue(ini.contains("NumberOfImageInfoBlocks=2\r\n"), ini);
		assertTrue(ini.contains("ImageName=photo1.jpg\r\n"));
		dismiss("Upload Complete");
		// The lab was told that the order was processed.
		File processed = new File(labData(), "processed.log");
		ShellFixture.waitFor(() -> processed.exists(), 10000);
		assertTrue(Files.readString(processed.toPath()).startsWith("1001\t"));
	}

	@Test
	void createLabOrderDialogAsksToRegisterBeforeSubmitting() throws Exception {
		main();
		ImageProject project = orderedProject("Dialog Order", Lab.loadDefaultLab());
		File out = Files.createTempDirectory("dialog-orders").toFile();
		SystemPreferences.setOrderFileDir(out);
		ShellFixture.menu("createlaborder");
		Dialog dialog = ShellFixture.waitForDialog("Create Lab Order");
		javax.swing.JTextField studio = ShellFixture.find(dialog, javax.swing.JTextField.class, null);
		javax.swing.SwingUtilities.invokeAndWait(() -> studio.setText("Harbour Studio"));
		// The default lab asks for the studio's order number.
		javax.swing.JTextField number = (javax.swing.JTextField) com.torberel.client.webalbum.WebTestSupport.find(dialog,
				c -> c instanceof javax.swing.JTextField && "<html>Your order number".equals(((javax.swing.JTextField) c).getToolTipText()));
		javax.swing.SwingUtilities.invokeAndWait(() -> number.setText("A-17"));
		ShellFixture.clickIn(dialog, "Next >");
		ShellFixture.waitFor(() -> ShellFixture.find(dialog, javax.swing.AbstractButton.class,
				"Output compressed order file(s) (to put on CD).") != null, 10000);
		ShellFixture.clickIn(dialog, "Output compressed order file(s) (to put on CD).");
		ShellFixture.clickIn(dialog, "Finish");
		// Unregistered (the licence stand-in refuses), the order is not sent.
		Dialog register = ShellFixture.waitForDialog("Register first.");
		ShellFixture.clickIn(register, "Cancel");
		ShellFixture.waitFor(() -> !register.isShowing(), 10000);
		assertEquals(0, out.list().length);
		javax.swing.SwingUtilities.invokeAndWait(dialog::dispose);
	}

	private static Properties load(File f) {
		Properties p = new Properties();
		try (java.io.FileInputStream in = new java.io.FileInputStream(f)) {
			p.load(in);
		} catch (Exception e) {
		}
		return p;
	}
}
