package com.torberel.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torberel.client.album.flush.LayerHost;
import com.torberel.client.group.ImageGroup;
import com.torberel.client.group.ImageGroupExporter;
import com.torberel.utils.ImageData;
import com.torberel.utils.SystemPreferences;
import com.torberel.utils.XmlUtils;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Window;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicReference;

import javax.imageio.ImageIO;
import javax.swing.JCheckBox;
import javax.swing.JFileChooser;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

/** One test a task of the viewing part, each on a project of JPEGs. */
class ViewingTest {

	private static ImageData[] images(ImageProject project) {
		return (ImageData[]) project.getAllImagesGroup().getImages().toArray(new ImageData[0]);
	}

	private static <T extends Window> T window(Class<T> type) {
		for (Window w : Window.getWindows())
			if (type.isInstance(w) && w.isShowing())
				return type.cast(w);
		return null;
	}

	private static Frame frame(String title) {
		for (Window w : Window.getWindows())
			if (w instanceof Frame && w.isShowing() && title.equals(((Frame) w).getTitle()))
				return (Frame) w;
		return null;
	}

	private static int count(Container c, String simpleName) {
		int n = 0;
		for (Component child : c.getComponents()) {
			if (child.getClass().getSimpleName().equals(simpleName) && child.isShowing())
				n++;
			if (child instanceof Container)
				n += count((Container) child, simpleName);
		}
		return n;
	}

	private static Component component(Container c, String simpleName) {
		for (Component child : c.getComponents()) {
			if (child.getClass().getSimpleName().equals(simpleName))
				return child;
			Component found = child instanceof Container ? component((Container) child, simpleName) : null;
			if (found != null)
				return found;
		}
		return null;
	}

	@Test
	void lightTableRotatesTheSelectedImages() throws Exception {
		ImageProject project = ViewFixture.project(null, null);
		GroupPanel lightTable = ImageMain.instance.getLightTablePanel();
		SwingUtilities.invokeAndWait(() -> {
			lightTable.selectGroup(project.getAllImagesGroup());
			lightTable.getLightTable().selectAllImages();
		});
		ShellFixture.clickIn(lightTable, "rotateright");
		for (ImageData image : images(project))
			ShellFixture.waitFor(() -> image.getRotationDegrees() == 90d, 10000);
	}

	@Test
	void aRecordWithoutAnImageIdKeepsItsRotation() throws Exception {
		ImageProject project = ViewFixture.project((String) null);
		ImageData image = images(project)[0];
		image.rotateClockwise();
		org.w3c.dom.Element record = XmlUtils.parseFile(image.getXmlFile()).getDocumentElement();
		record.removeChild(record.getElementsByTagName(ImageData.IMAGE_ID_TAG).item(0));

		ImageData read = new ImageData(project.getProjectDir(), image.getName3(), image.getImportId(), record, project);
		assertEquals(90d, read.getRotationDegrees());
	}

	@Test
	void anExportedImageIsTurnedByItsRotation() throws Exception {
		ImageProject project = ViewFixture.project((String) null);
		ImageData image = images(project)[0];
		image.rotateClockwise();
		File target = Files.createTempDirectory("exportlowres").toFile();
		image.exportLowRes(target);
		BufferedImage exported = ImageIO.read(new File(target, image.getName3()));
		assertEquals(200, exported.getWidth());
		assertEquals(300, exported.getHeight());
	}

	@Test
	void regeneratingTheLowResKeepsTheRotation() throws Exception {
		ImageProject project = ViewFixture.project((String) null);
		ImageData image = images(project)[0];
		image.rotateClockwise();
		image.regenerateLowResOnly();
		assertEquals(new java.awt.Dimension(200, 300), image.getSize());
		BufferedImage lowRes = ImageIO.read(image.getLowResFile());
		assertTrue(lowRes.getHeight() > lowRes.getWidth());
	}

	@Test
	void regeneratingTheLowResOfAnImageReadFromItsRecordKeepsTheThumbnail() throws Exception {
		ImageProject project = ViewFixture.project((String) null);
		ImageData image = images(project)[0];
		org.w3c.dom.Element record = XmlUtils.parseFile(image.getXmlFile()).getDocumentElement();
		ImageData read = new ImageData(record, project);
		read.regenerateLowResOnly();
		assertNotNull(ImageIO.read(read.getThumbnailFile()));
	}

	@Test
	void aTemplateRecordGivesBackTheImagesNameSizesAndRotation() throws Exception {
		ImageProject project = ViewFixture.project((String) null);
		ImageData image = images(project)[0];
		image.rotateClockwise();
		org.w3c.dom.Document doc = XmlUtils.parseFile(image.getXmlFile());
		org.w3c.dom.Element area = doc.createElement("ImageArea");
		org.w3c.dom.Element data = doc.createElement("ImageData");
		image.writeTemplateXml(doc, data);
		area.appendChild(data);

		ImageData read = new ImageData(area, project);
		assertEquals(image.getName3(), read.getName3());
		assertEquals(new java.awt.Dimension(300, 200), read.getOrigSize());
		assertEquals(new java.awt.Dimension(200, 300), read.getSize());
		assertEquals(90d, read.getRotationDegrees());
	}

	@Test
	void editTabStepsThroughImagesAndEditsTheCropMask() throws Exception {
		ImageProject project = ViewFixture.project(null, null, null);
		ImageData[] images = images(project);
		ImageEditPanel edit = ImageMain.instance.getEditPanel();
		SwingUtilities.invokeAndWait(() -> edit.setImage(images[0]));
		SwingUtilities.invokeAndWait(() -> edit.getImageNavigator().moveBy(1));
		assertSame(images[1], edit.getImage());

		int masks = images[1].getCropSets().size();
		SwingUtilities.invokeAndWait(() -> {
			edit.addCropMask();
			edit.applyRotation(.05);
		});
		assertEquals(masks + 1, images[1].getCropSets().size());
		// A mask as large as the image cannot turn the whole step and stops short of it.
		assertTrue(edit.getCropMask().isRotated());
		assertTrue(edit.getCropMask().getRotation() <= .05);

		// The crop type buttons switch an ordinary mask without the album crop warning.
		ShellFixture.click(edit.verticalCropButton);
		ShellFixture.waitFor(() -> edit.getCropMask().getType() == 2, 10000);
		ShellFixture.click(edit.squareCropButton);
		ShellFixture.waitFor(() -> edit.getCropMask().getType() == 3, 10000);
		assertEquals(null, ShellFixture.dialog("Create New Crop Set?"));
	}

	@Test
	void compareViewShowsOnePaneAnImage() throws Exception {
		ImageProject project = ViewFixture.project(null, null);
		SwingUtilities.invokeAndWait(() -> new ImageCompareView(images(project), project.getAllImagesGroup()));
		Frame compare = ShellFixture.waitFor(() -> frame("Compare Images"), 10000);
		try {
			assertEquals(2, count(compare, "DisplayPanel"));
		} finally {
			SwingUtilities.invokeAndWait(compare::dispose);
		}
	}

	@Test
	void compareViewLeavesTheRankingsWhenClosed() throws Exception {
		ImageProject project = ViewFixture.project(null, null);
		assertFalse(project.getRankings().isEmpty());
		SwingUtilities.invokeAndWait(() -> new ImageCompareView(images(project), project.getAllImagesGroup()));
		Frame compare = ShellFixture.waitFor(() -> frame("Compare Images"), 10000);
		ImageGroup.ImageGroupListener panel = (ImageGroup.ImageGroupListener) component(compare, "DisplayPanel");
		assertTrue(((ImageGroup) project.getRankings().get(0)).hasListener(panel));
		SwingUtilities.invokeAndWait(compare::dispose);
		ShellFixture.waitFor(() -> project.getRankings().stream().noneMatch(r -> ((ImageGroup) r).hasListener(panel)), 10000);
	}

	@Test
	void slideShowOpensFullScreenOverTheGroup() throws Exception {
		ImageProject project = ViewFixture.project(null, null);
		GroupPanel lightTable = ImageMain.instance.getLightTablePanel();
		SwingUtilities.invokeAndWait(() -> lightTable.selectGroup(project.getAllImagesGroup()));
		ShellFixture.clickIn(lightTable, "slideshow");
		SlideShowFrame show = ShellFixture.waitFor(() -> window(SlideShowFrame.class), 10000);
		try {
			assertTrue(show.getWidth() > 0 && show.getHeight() > 0);
		} finally {
			SwingUtilities.invokeAndWait(show::dispose);
		}
	}

	@Test
	void slideShowOfNoImagesOnlyWarns() throws Exception {
		ShellFixture.start();
		SwingUtilities.invokeLater(() -> new SlideShowFrame(new java.util.ArrayList()));
		Dialog warning = ShellFixture.waitForDialog("Message");
		assertEquals("No images to view in the slideshow!", ShellFixture.message(warning));
		SwingUtilities.invokeAndWait(warning::dispose);
		assertEquals(null, window(SlideShowFrame.class));
	}

	@Test
	void slideShowMusicResumesWithoutErrorAfterItsPlayerHasEnded() throws Exception {
		// A music file that is gone is skipped, and with nothing left to play the player ends.
		PlaylistPlayer player = new PlaylistPlayer();
		player.addFile(new File(Files.createTempDirectory("music").toFile(), "gone.wav"));
		player.play();
		player.join(10000);
		// Resuming the paused show calls play again.
		player.play();
	}

	@Test
	void exportImageGroupCopiesTheImagesInSequence() throws Exception {
		ImageProject project = ViewFixture.project(null, null, null);
		File target = Files.createTempDirectory("export").toFile();
		ImageGroup group = project.getAllImagesGroup();
		SwingUtilities.invokeLater(() -> new ImageGroupExporter(ImageMain.instance, group, project));
		Dialog dialog = ShellFixture.waitForDialog("Export Image Group");
		SwingUtilities.invokeAndWait(() -> ShellFixture.find(dialog, JCheckBox.class,
				"Rename images to retain sequence.").setSelected(true));
		ShellFixture.clickIn(dialog, "Export To...");
		JFileChooser chooser = ShellFixture.waitFor(() -> {
			for (Window w : Window.getWindows())
				if (w instanceof Dialog && w.isShowing() && w != dialog) {
					JFileChooser c = ShellFixture.find((Container) w, JFileChooser.class, null);
					if (c != null)
						return c;
				}
			return null;
		}, 10000);
		SwingUtilities.invokeAndWait(() -> {
			chooser.setSelectedFile(target);
			chooser.approveSelection();
		});
		ShellFixture.waitFor(() -> target.list().length == 3, 20000);
		String[] names = target.list();
		Arrays.sort(names);
		assertEquals(Arrays.asList("001_IMG_1.jpg", "002_IMG_2.jpg", "003_IMG_3.jpg"), Arrays.asList(names));
		assertNotNull(ImageIO.read(new File(target, "002_IMG_2.jpg")));

		// Exported again into that folder, with the overwrite prompt closed: nothing is overwritten.
		ShellFixture.clickIn(ShellFixture.waitForDialog("Export Complete"), "OK");
		Files.writeString(new File(target, "001_IMG_1.jpg").toPath(), "kept");
		ShellFixture.clickIn(dialog, "Export To...");
		JFileChooser again = ShellFixture.find(ShellFixture.waitForDialog("Select Folder"), JFileChooser.class, null);
		SwingUtilities.invokeAndWait(() -> {
			again.setSelectedFile(target);
			again.approveSelection();
		});
		Dialog ask = ShellFixture.waitForDialog("Overwrite existing files?");
		SwingUtilities.invokeLater(() -> ask.dispatchEvent(new java.awt.event.WindowEvent(ask, java.awt.event.WindowEvent.WINDOW_CLOSING)));
		ShellFixture.waitForDialog("Export Canceled");
		assertEquals("kept", Files.readString(new File(target, "001_IMG_1.jpg").toPath()));
		SwingUtilities.invokeAndWait(dialog::dispose);
	}

	@Test
	void externalEditorChangesTheImageAndItIsReadBack() throws Exception {
		ImageProject project = ViewFixture.project(new String[1]);
		ImageData image = images(project)[0];
		File work = Files.createTempDirectory("editor").toFile();
		// The "editor" paints the image red, keeping its size.
		BufferedImage red = new BufferedImage(300, 200, BufferedImage.TYPE_INT_RGB);
		for (int y = 0; y < 200; y++)
			for (int x = 0; x < 300; x++)
				red.setRGB(x, y, 0xE00000);
		File edited = new File(work, "edited.jpg");
		ImageIO.write(red, "jpg", edited);
		File script = new File(work, "editor.sh");
		Files.writeString(script.toPath(), "#!/bin/sh\ncp '" + edited + "' \"$1\"\n");
		script.setExecutable(true);
		SystemPreferences.setExternalEditorPath(script.getPath());

		SwingUtilities.invokeLater(() -> new ExternalEditorPanel(ImageMain.instance, image));
		Dialog wait = ShellFixture.waitForDialog("Please Wait. Opening Image...");
		ShellFixture.waitFor(() -> {
			try {
				return Files.mismatch(edited.toPath(), image.getOriginalFile().toPath()) == -1;
			} catch (Exception e) {
				return false;
			}
		}, 10000);
		ShellFixture.clickIn(wait, "OK");
		ShellFixture.waitForDialog("Success");
		int rgb = image.getImage3().getRGB(10, 10);
		assertTrue((rgb >> 16 & 0xFF) > 180 && (rgb >> 8 & 0xFF) < 60, Integer.toHexString(rgb));
	}

	@Test
	void externalEditorImageOfNewSizeThatCannotBeReadKeepsTheRecord() throws Exception {
		ImageProject project = ViewFixture.project(new String[1]);
		ImageData image = images(project)[0];
		File work = Files.createTempDirectory("editor").toFile();
		// The "editor" widens the image, and the file is broken before Continue is pressed.
		File edited = ShellFixture.jpeg(work, "edited.jpg", 400, 200);
		File script = new File(work, "editor.sh");
		Files.writeString(script.toPath(), "#!/bin/sh\ncp '" + edited + "' \"$1\"\n");
		script.setExecutable(true);
		SystemPreferences.setExternalEditorPath(script.getPath());

		SwingUtilities.invokeLater(() -> new ExternalEditorPanel(ImageMain.instance, image));
		Dialog wait = ShellFixture.waitForDialog("Please Wait. Opening Image...");
		ShellFixture.waitFor(() -> image.getOriginalFile().length() == edited.length(), 10000);
		ShellFixture.clickIn(wait, "OK");
		Dialog changed = ShellFixture.waitForDialog("Image Size Changed");
		Files.writeString(image.getOriginalFile().toPath(), "not an image");
		ShellFixture.clickIn(changed, "Continue");
		ShellFixture.clickIn(ShellFixture.waitForDialog("Bad Image File"), "OK");
		ShellFixture.waitFor(() -> ShellFixture.dialog("Updating") == null, 10000);
		assertEquals(new java.awt.Dimension(300, 200), image.getOrigSize());
		assertNotNull(image.getImage3());
	}

	@Test
	void rotationCheckUpdatesTheTemplatesBesideTheImagesFolder() throws Exception {
		ImageProject project = ViewFixture.project(new String[1]);
		ImageData image = images(project)[0];
		image.addCropSetNow(image.createCropSetOfKindAndRotation(-1, 5));
		File templates = new File(project.getProjectDir(), "Templates");
		new File(templates, "Images").mkdirs();
		File template = new File(new File(templates, "1700000000000"), "template.xml");
		template.getParentFile().mkdirs();
		Files.writeString(template.toPath(), "<Template><Layer><Image>" + image.getStorageKey() + "</Image><ImageData>"
				+ "<TemplateImageOrgWidth>300</TemplateImageOrgWidth><TemplateImageOrgHeight>200</TemplateImageOrgHeight>"
				+ "<TemplateImageRotation>0.0</TemplateImageRotation></ImageData></Layer></Template>");

		SwingUtilities.invokeLater(() -> new ImageRotationPanel(ImageMain.instance, image, ImageRotationPanel.EDITOR_MODE));
		Dialog check = ShellFixture.waitForDialog("Image Sizes Do Not Match");
		// The first button turns the stored image left.
		ShellFixture.click(ShellFixture.find(check, javax.swing.JButton.class, null));
		ShellFixture.clickIn(check, "OK");
		ShellFixture.waitFor(() -> !check.isShowing(), 10000);
		assertTrue(Files.readString(template.toPath()).contains("<TemplateImageOrgWidth>200</TemplateImageOrgWidth>"));
	}

	@Test
	void externalEditorSetupClosedInAnAlbumFallsBackToTheAlbumsFrame() throws Exception {
		ImageProject project = ViewFixture.project(new String[1]);
		ImageData image = images(project)[0];
		SystemPreferences.setExternalEditorPath("");
		// An album entry that is not a window itself, as the flush editor's panel is not.
		LayerHost entry = (LayerHost) java.lang.reflect.Proxy.newProxyInstance(LayerHost.class.getClassLoader(),
				new Class[] { LayerHost.class }, (proxy, method, args) -> "getFrame".equals(method.getName()) ? ImageMain.instance : null);
		AtomicReference<ExternalEditorPanel> panel = new AtomicReference<ExternalEditorPanel>();
		SwingUtilities.invokeLater(() -> panel.set(new ExternalEditorPanel(ImageMain.instance, image, entry)));
		ShellFixture.clickIn(ShellFixture.waitForDialog("External Editor Setup"), "close");
		ShellFixture.waitFor(panel::get, 10000);
		assertSame(ImageMain.instance, panel.get().getDialogParent());
	}
}
