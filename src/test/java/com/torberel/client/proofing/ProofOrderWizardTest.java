package com.torberel.client.proofing;

import static com.torberel.client.OrderingFixture.entries;
import static com.torberel.client.OrderingFixture.orderXml;
import static com.torberel.client.ShellFixture.*;
import static org.junit.jupiter.api.Assertions.*;

import com.torberel.client.ImageMain;
import com.torberel.client.ImageProject;
import com.torberel.client.OrderingFixture;
import com.torberel.utils.SystemPreferences;
import com.torberel.utils.XmlUtils;

import java.awt.Dialog;
import java.io.File;
import java.nio.file.Files;
import java.util.Set;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/** Tools > Loose Proof Ordering, a proof order saved and exported as a zip (CD) or sent to the lab. */
class ProofOrderWizardTest {

	/** Runs the wizard from the Tools menu up to its last screen, on the project's images. */
	private static Dialog orderProofs(String name) throws Exception {
		menu("proof-designer");
		Dialog wizard = waitForDialog("Proof Ordering");
		SwingUtilities.invokeAndWait(() -> find(wizard, JTextField.class, null).setText(name));
		clickIn(wizard, "Create Proof Order >");
		AbstractButton size = waitFor(() -> find(wizard, AbstractButton.class, "4x6?201"), 10000);
		click(size);

		// A harmless mistake: the number of proof sets must be a whole number.
		JTextField copies = waitFor(() -> find(wizard, JTextField.class, null), 10000);
		SwingUtilities.invokeAndWait(() -> copies.setText("two"));
		clickIn(wizard, "Next >");
		clickIn(waitForDialog("Use Whole Numbers"), "OK");
		SwingUtilities.invokeAndWait(() -> copies.setText("2"));
		clickIn(wizard, "Next >");

		click(waitFor(() -> find(wizard, AbstractButton.class, "stdshowselectimages"), 10000));
		JComboBox groups = waitFor(() -> {
			JComboBox combo = find(wizard, JComboBox.class, null);
			return combo != null && "Please Select A Group".equals(combo.getItemAt(0)) ? combo : null;
		}, 10000);
		SwingUtilities.invokeAndWait(() -> groups.setSelectedIndex(1));
		clickIn(wizard, "Next >");
		waitFor(() -> find(wizard, AbstractButton.class, "Complete"), 10000);
		return wizard;
	}

	@Test
	void proofOrderIsSavedAndExportedAsAZipWithOrderXml() throws Exception {
		ImageMain main = ProofingFixture.start();
		ImageProject project = OrderingFixture.project("Proofs", 3, null);
		File out = Files.createTempDirectory("proof-cd").toFile();
		SystemPreferences.setOrderFileDir(out);

		Dialog wizard = orderProofs("Smith proofs");
		clickIn(wizard, "Output compressed order file(s) (to put on CD).");
		clickIn(wizard, "Complete");
		clickIn(waitForDialog("Order Created Successfully"), "Finish");

		// The proof order was saved in the project's proof-orders folder.
		File[] saved = new File(project.getProjectDir(), "proof-orders").listFiles();
		assertEquals(1, saved.length);
		assertTrue(Files.readString(saved[0].toPath()).contains("Smith proofs"));

		File zip = waitFor(() -> {
			File[] dirs = out.listFiles();
			if (dirs == null || dirs.length == 0)
				return null;
			File[] zips = dirs[0].listFiles((d, n) -> n.endsWith(".zip"));
			return zips != null && zips.length == 1 ? zips[0] : null;
		}, 30000);
		assertTrue(entries(zip).containsAll(Set.of("order.xml", "photo1.jpg", "photo2.jpg", "photo3.jpg")), entries(zip).toString());
		// Every image is ordered at the proof size, two sets each.
		Document doc = orderXml(zip);
		Element size = (Element) doc.getElementsByTagName("image-size").item(0);
		assertEquals("201", XmlUtils.getChildText(size, "size-id"));
		assertEquals("2", XmlUtils.getChildText(size, "qty"));
		assertEquals(3, doc.getElementsByTagName("image-size").getLength());
		assertEquals("6", XmlUtils.getChildText(doc.getDocumentElement(), "total-images"));
	}

	@Test
	void proofOrderSentToTheLabArrivesWhole() throws Exception {
		ImageMain main = ProofingFixture.start();
		ImageProject project = OrderingFixture.project("Lab Proofs", 2, OrderingFixture.installLab("2"));
		SystemPreferences.setAccountNumber("A-77");
		project.getLab().setPhotographerPassword("studio");
		project.getLab().setRememberLogin(true);
		File orders = new File(OrderingFixture.labData(), "orders");
		int before = orders.exists() ? orders.list().length : 0;

		Dialog wizard = orderProofs("Lab proofs");
		clickIn(wizard, "Upload through the Internet.");
		clickIn(wizard, "Complete");
		File received = waitFor(() -> {
			File[] zips = orders.listFiles((dir, n) -> n.endsWith(".zip"));
			return zips != null && zips.length > before ? zips[zips.length - 1] : null;
		}, 60000);
		OrderingFixture.dismiss("Upload Successful");
		assertTrue(entries(received).containsAll(Set.of("order.xml", "photo1.jpg", "photo2.jpg")), entries(received).toString());
		assertEquals(2, orderXml(received).getElementsByTagName("image-size").getLength());
	}
}
