package com.torberel.core.design;

import static com.torberel.client.ShellFixture.*;
import static org.junit.jupiter.api.Assertions.*;

import com.torberel.client.ImageMain;
import com.torberel.client.ImageProject;
import com.torberel.client.OrderingFixture;
import com.torberel.client.proofing.ProofingFixture;
import com.torberel.core.ui.WizardDialog;
import com.torberel.utils.XmlUtils;

import java.awt.Dialog;
import java.awt.Window;
import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.imageio.ImageIO;
import javax.swing.AbstractButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Element;

/**
 * Tools > Proofing, offered because the shipped catalog has a folio product, opens the folio
 * wizard. A proof product is created from the typed name, the project's images go into it, the
 * catalog's design is applied, borders and captions are chosen, and "Order" with upload renders the
 * pages, exports the order (with the ship-to entered on the Order step) and sends it to the lab
 * stand-in (lab 2, password "studio"). Close and Cancel end the wizard; Tools > Proofing starts it
 * again at its first step.
 */
class ProofingDesignerTest {

	private static ProofingDesigner designer(ImageMain main) {
		try {
			Field field = ImageMain.class.getDeclaredField("designer");
			field.setAccessible(true);
			return (ProofingDesigner) field.get(main);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Tools > Proofing; the wizard it shows, once the menu has stored its designer. */
	private static WizardDialog openWizard() throws Exception {
		menu("folio-designer");
		WizardDialog wizard = waitFor(() -> {
			for (Window w : Window.getWindows())
				if (w instanceof WizardDialog && w.isShowing())
					return (WizardDialog) w;
			return null;
		}, 30000);
		waitFor(() -> designer(ImageMain.instance), 10000);
		return wizard;
	}

	/** Types the product name on the Product page and picks it. */
	private static void chooseProduct(WizardDialog wizard, String name) throws Exception {
		JComboBox products = waitFor(() -> find(wizard, JComboBox.class, null), 10000);
		waitFor(() -> products.getVisibleRect().width > 100 && products.getVisibleRect().height > 10, 10000);
		SwingUtilities.invokeAndWait(() -> {
			((JTextField) products.getEditor().getEditorComponent()).setText(name);
			products.setSelectedItem(name);
		});
	}

	/** The wizard button with the given text, once it is enabled and shows. */
	private static AbstractButton enabled(Window wizard, String text) throws Exception {
		return waitFor(() -> {
			AbstractButton found = find(wizard, AbstractButton.class, text);
			return found != null && found.isEnabled() && found.isShowing() && !found.getVisibleRect().isEmpty() ? found : null;
		}, 30000);
	}

	/** Clicks the wizard button with the given text once it is enabled. */
	private static void press(Window wizard, String text) throws Exception {
		SwingUtilities.invokeAndWait(enabled(wizard, text)::doClick);
	}

	/**
	 * Opens Tools > Proofing and walks the wizard from its first step to its Order page: product,
	 * groups (the project's images), design (the catalog's template), options (borders and
	 * captions), upload chosen.
	 */
	private static FolioLayout walkToOrder(ImageMain main, WizardDialog[] opened, String product) throws Exception {
		WizardDialog wizard = opened[0] = openWizard();
		ProofingDesigner designer = designer(main);
		assertTrue(designer.getMetadata().hasProofing());
		waitFor(() -> find(wizard, JLabel.class, "Step 1 of 5"), 10000);

		chooseProduct(wizard, product);
		FolioLayout folio = waitFor(() -> designer.getCurrentFolio(), 10000);
		assertEquals(product, folio.getName());
		press(wizard, "Next");

		press(wizard, ">");
		assertEquals(4, folio.getImagePageCount());
		press(wizard, "Next");

		FolioDesign design = designer.getCurrentLayout();
		waitFor(() -> "One Up Proof Sheet".equals(design.getTemplateName()), 10000);
		press(wizard, "Next");

		for (String option : new String[] { "Image Borders", "Image Captions" }) {
			JCheckBox box = waitFor(() -> find(wizard, JCheckBox.class, option), 10000);
			if (!box.isSelected())
				SwingUtilities.invokeAndWait(box::doClick);
		}
		assertTrue(design.isShowBorders() && design.isShowCaption());
		press(wizard, "Next");

		press(wizard, "Upload order to Lab...");
		assertTrue(folio.isUploadMode());
		return folio;
	}

	/** Orders the walked folio and waits for its upload to the lab; returns the zip the lab got. */
	private static File order(WizardDialog wizard, File orders) throws Exception {
		List<File> before = zips(orders);
		press(wizard, "Order");
		SwingUtilities.invokeAndWait(waitFor(() -> dialog("Product Order"), 120000)::dispose);
		SwingUtilities.invokeAndWait(waitFor(() -> dialog("Upload Successful"), 10000)::dispose);
		List<File> received = zips(orders);
		received.removeAll(before);
		assertEquals(1, received.size());
		return received.get(0);
	}

	private static String orderType(File zip) throws Exception {
		return XmlUtils.getChildText(OrderingFixture.orderXml(zip).getDocumentElement(), "order-type");
	}

	private static List<String> entries(File zip) throws Exception {
		List<String> names = new ArrayList<>();
		try (ZipFile z = new ZipFile(zip)) {
			for (Enumeration<? extends ZipEntry> e = z.entries(); e.hasMoreElements();)
				names.add(e.nextElement().getName());
		}
		return names;
	}

	private static List<File> zips(File orders) {
		File[] zips = orders.listFiles((dir, n) -> n.endsWith(".zip"));
		return zips == null ? new ArrayList<>() : new ArrayList<>(Arrays.asList(zips));
	}

	private static void close(ImageMain main, WizardDialog[] wizard) throws Exception {
		SwingUtilities.invokeAndWait(() -> main.confirmDesignerClose());
		if (wizard[0] != null)
			SwingUtilities.invokeAndWait(wizard[0]::dispose);
	}

	@Test
	void folioIsDesignedRenderedExportedAndUploaded() throws Exception {
		ImageMain main = ProofingFixture.start();
		assertEquals("folio_catalog/oneup/sheet.lpt",
				new com.torberel.core.metadata.CatalogArchive().findEntry(null, "sheet.lpt").getName());
		ImageProject project = OrderingFixture.project("Folio", 4, null);
		project.getLab().setPhotographerPassword("studio");
		project.getLab().setRememberLogin(true);
		File orders = new File(OrderingFixture.labData(), "orders");
		WizardDialog[] wizard = new WizardDialog[1];
		try {
			FolioLayout folio = walkToOrder(main, wizard, "Smith Proofs");
			// A ship-to entered on the Order step goes with the order.
			click(enabled(wizard[0], "Drop Shipping Information"));
			Dialog shipTo = waitForDialog("Drop Shipping Information");
			JTextField name = waitFor(() -> find(shipTo, JTextField.class, null), 10000);
			SwingUtilities.invokeAndWait(() -> name.setText("Ann Smith"));
			SwingUtilities.invokeAndWait(() -> ((DropShippingDialog) shipTo).address2Field.setText("Apt 4"));
			clickIn(shipTo, "OK");
			waitFor(() -> find(wizard[0], AbstractButton.class, "Ship To: Ann Smith"), 10000);
			File zip = order(wizard[0], orders);
			Element dropShip = (Element) OrderingFixture.orderXml(zip).getElementsByTagName("drop-ship").item(0);
			assertEquals("Ann Smith", XmlUtils.getChildText(dropShip, "drop-ship-name"));
			assertEquals("Apt 4", XmlUtils.getChildText(dropShip, "drop-ship-address-2"));
			assertEquals("false", XmlUtils.getChildText(OrderingFixture.orderXml(zip).getDocumentElement(), "working-with-low-res"));
			// the saved layout's file is closed once written
			for (File fd : new File("/proc/self/fd").listFiles())
				assertFalse(fd.getCanonicalPath().endsWith("digital-layout.xml"), fd.getCanonicalPath());
			// The order type is the layout's label, with or without a ship-to.
			assertEquals("proof", orderType(zip));
			press(wizard[0], "Close");
			waitFor(() -> !wizard[0].isShowing(), 10000);

			// One page a photo (one-up sheets), each a page template with its caption mask in the
			// layout's output folder; the first page is rendered as the sheet's JPEG preview.
			File[] pages = folio.getOutputDir().listFiles((d, n) -> new File(d, n + "/template.xml").exists()
					&& n.startsWith("photo"));
			assertEquals(4, pages.length, Arrays.toString(pages));
			BufferedImage sheet = ImageIO.read(folio.getSheetThumbFile());
			assertTrue(sheet.getWidth() > sheet.getHeight(), "10x8 sheet");
			assertNotEquals(0xffffff, sheet.getRGB(sheet.getWidth() / 2, sheet.getHeight() / 2) & 0xffffff);
			assertTrue(new File(new File(project.getLayoutsDir(), "Smith Proofs"), "digital-layout.xml").exists());

			// The exported order arrives whole at the lab: a readable zip with order.xml and the photos.
			assertTrue(entries(zip).containsAll(
					List.of("order.xml", "photo1.jpg", "photo2.jpg", "photo3.jpg", "photo4.jpg")),
					entries(zip).toString());
			assertEquals(1, folio.getPages().size());

			// After Close, and after Cancel part-way, Tools > Proofing starts again at the first
			// step: a second product is ordered, without a ship-to.
			wizard[0] = openWizard();
			chooseProduct(wizard[0], "Jones Proofs");
			press(wizard[0], "Next");
			press(wizard[0], "Cancel");
			waitFor(() -> !wizard[0].isShowing(), 10000);
			walkToOrder(main, wizard, "Jones Proofs");
			zip = order(wizard[0], orders);
			assertEquals(0, OrderingFixture.orderXml(zip).getElementsByTagName("drop-ship").getLength());
			assertEquals("proof", orderType(zip));
			press(wizard[0], "Close");
			waitFor(() -> !wizard[0].isShowing(), 10000);

			// Opened again, the product is offered for selection with its group and order history.
			wizard[0] = openWizard();
			chooseProduct(wizard[0], "Smith Proofs");
			FolioLayout saved = designer(main).getCurrentFolio();
			assertEquals(1, saved.getGroupCount());
			assertEquals(1, saved.getPages().size());
		} finally {
			close(main, wizard);
		}
	}

	@Test
	void aNearlySquarePhotoFitsItsProofSheet() throws Exception {
		ImageMain main = ProofingFixture.start();
		ImageProject project = OrderingFixture.project("Folio", 3, null);
		File photo = jpeg(new File(home(), "square"), "photo4.jpg", 220, 200);
		project.importImage(photo, photo.getName(), System.currentTimeMillis(), true);
		project.getLab().setPhotographerPassword("studio");
		project.getLab().setRememberLogin(true);
		WizardDialog[] wizard = new WizardDialog[1];
		try {
			FolioLayout folio = walkToOrder(main, wizard, "Square Proofs");
			order(wizard[0], new File(OrderingFixture.labData(), "orders"));
			press(wizard[0], "Close");
			waitFor(() -> !wizard[0].isShowing(), 10000);
			// In the default full-frame mode the 1.1 photo keeps the sheet's (10x8) height and
			// is centred across it, inside the page.
			Element layer = (Element) XmlUtils.parseFile(new File(folio.getOutputDir(), "photo4.jpg/template.xml"))
					.getElementsByTagName("Layer").item(0);
			assertEquals(1.0, Double.parseDouble(XmlUtils.getChildText(layer, "Height")), 1e-6);
			assertEquals(0.88, Double.parseDouble(XmlUtils.getChildText(layer, "Width")), 1e-6);
		} finally {
			close(main, wizard);
		}
	}

	@Test
	void catalogTemplatesOfOneSizeWithoutADisplayNameSort() throws Exception {
		String xml = "<DigitalTemplate><TemplateWidth>8</TemplateWidth><TemplateHeight>10</TemplateHeight></DigitalTemplate>";
		List<DesignTemplate> templates = new ArrayList<>();
		for (String moniker : new String[] { "one-up", "two-up" }) {
			DesignTemplate template = new DesignTemplate(new com.torberel.core.system.ProductType(1, "Proof"), moniker, moniker, "yes");
			assertTrue(template.loadTemplate("8x10", new java.io.ByteArrayInputStream(xml.getBytes("UTF-8"))));
			templates.add(template);
		}
		assertEquals(0, templates.get(0).compareTo(templates.get(1)));
		templates.get(1).setDisplayName("Two Up");
		assertTrue(templates.get(0).compareTo(templates.get(1)) < 0 && templates.get(1).compareTo(templates.get(0)) > 0);
	}

	@Test
	void aBoldCaptionStyleIsKeptWithTheProduct() throws Exception {
		ImageMain main = ProofingFixture.start();
		OrderingFixture.project("Folio", 4, null);
		WizardDialog[] wizard = new WizardDialog[1];
		try {
			WizardDialog first = wizard[0] = openWizard();
			chooseProduct(first, "Bold Proofs");
			press(first, "Next");
			press(first, ">");
			press(first, "Next");
			waitFor(() -> "One Up Proof Sheet".equals(designer(main).getCurrentLayout().getTemplateName()), 10000);
			press(first, "Next");
			SwingUtilities.invokeAndWait(waitFor(() -> find(first, JCheckBox.class, "Image Captions"), 10000)::doClick);
			SwingUtilities.invokeLater(enabled(first, "Text Style")::doClick);
			Dialog style = waitForDialog("Text Style Editor");
			SwingUtilities.invokeAndWait(find(style, JCheckBox.class, "Bold")::doClick);
			SwingUtilities.invokeAndWait(find(style, AbstractButton.class, "OK")::doClick);
			// Moving on to the Order page saves the product.
			press(first, "Next");
			enabled(first, "Upload order to Lab...");
			press(first, "Cancel");
			waitFor(() -> !first.isShowing(), 10000);

			wizard[0] = openWizard();
			chooseProduct(wizard[0], "Bold Proofs");
			assertTrue(designer(main).getCurrentFolio().getDesign().getCaptionStyle().isBold());
		} finally {
			close(main, wizard);
		}
	}

	@Test
	void aWrongLabPasswordAsksAgainAndCancellingSendsNothing() throws Exception {
		ImageMain main = ProofingFixture.start();
		ImageProject project = OrderingFixture.project("Folio", 4, null);
		project.getLab().setPhotographerPassword("not-the-password");
		project.getLab().setRememberLogin(true);
		File orders = new File(OrderingFixture.labData(), "orders");
		List<File> before = zips(orders);
		WizardDialog[] wizard = new WizardDialog[1];
		try {
			walkToOrder(main, wizard, "Smith Proofs");
			press(wizard[0], "Order");
			// The lab refuses the remembered password, so the login dialog asks for it.
			Dialog login = waitFor(() -> dialog("Lab login"), 60000);
			clickIn(login, "Cancel");
			SwingUtilities.invokeAndWait(waitFor(() -> dialog("Generation Error"), 30000)::dispose);
			// Back on the Order page, ready to try again; nothing reached the lab.
			waitFor(() -> find(wizard[0], AbstractButton.class, "Order").isEnabled(), 10000);
			assertEquals(before, zips(orders));
		} finally {
			close(main, wizard);
		}
	}
}
