package com.torberel.client.album.flush;

import static com.torberel.client.ShellFixture.*;
import static com.torberel.client.album.flush.DesignerFixture.*;
import static org.junit.jupiter.api.Assertions.*;

import com.torberel.utils.PsdWriter;

import java.awt.geom.Rectangle2D;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;

/** Save As PSD and Import Background / PSD. */
class ImportPsdDialogTest {

	@Test
	void compositeExportedAsPsdIsImportedIntoAnother() throws Exception {
		open();
		TemplatePanel2 composite = newComposite("4", "3");
		imageLayer(composite, new Rectangle2D.Double(0.1, 0.1, 0.5, 0.5), images.get(0));
		save();

		// Save As PSD sits behind the Production Studio edition and its product 9 check; past
		// them, exportPsd runs this exporter thread and waits for it.
		File psd = new File(Files.createTempDirectory("psd").toFile(), "Composite.PSD");
		PsdWriter exporter = new PsdWriter(psd, editor());
		exporter.start();
		exporter.join(60000);
		try (DataInputStream in = new DataInputStream(new FileInputStream(psd))) {
			byte[] sig = new byte[4];
			in.readFully(sig);
			assertEquals("8BPS", new String(sig, "US-ASCII"));
			assertEquals(1, in.readShort());
			in.skipBytes(6);
			in.readShort();
			// 4 x 3 inches at the designer's default 250 dpi.
			assertEquals(750, in.readInt());
			assertEquals(1000, in.readInt());
		}

		// Templates > Import Background / PSD into a new composite.
		TemplatePanel2 target = newComposite("4", "3");
		int before = target.getLayers().size();
		command("importpsdfile");
		java.awt.Dialog d = waitForDialog("Import Template Files");
		clickIn(d, "Locate...");
		choose("Locate Image File", psd);
		waitFor(() -> find(d, javax.swing.JLabel.class, psd.getName()) != null, 10000);
		clickIn(d, "Import");
		// Every layer of the exported file comes back as a layer, in proportion: the photo sits at
		// a tenth of the page and covers half of it, as in the exported composite.
		waitFor(() -> target.getLayers().size() > before + 1, 60000);
		Thread.sleep(500);
		Rectangle2D page = ((ImageLayer) target.getLayers().get(before)).getNormalizedBounds();
		assertTrue(target.getLayers().subList(before, target.getLayers().size()).stream().anyMatch(l -> {
			Rectangle2D r = ((ImageLayer) l).getNormalizedBounds();
			return Math.abs(r.getX() / page.getWidth() - 0.1) < 0.02 && Math.abs(r.getY() / page.getHeight() - 0.1) < 0.02
					&& Math.abs(r.getWidth() / page.getWidth() - 0.5) < 0.02 && Math.abs(r.getHeight() / page.getHeight() - 0.5) < 0.02;
		}));
	}

	@Test
	void aPhotoWithADropShadowExportedAsPsdIsImportedAgain() throws Exception {
		open();
		TemplatePanel2 composite = newComposite("4", "3");
		ImageLayer photo = imageLayer(composite, new Rectangle2D.Double(0.1, 0.1, 0.5, 0.5), images.get(0));
		shadow(photo);
		javax.swing.SwingUtilities.invokeAndWait(() -> editor().toggleShadowWindow(false));
		save();
		File psd = new File(Files.createTempDirectory("psd").toFile(), "Shadow.PSD");
		PsdWriter exporter = new PsdWriter(psd, editor());
		exporter.start();
		exporter.join(60000);

		// The shadow's effects block must have the length it declares, or the records after it are misread.
		TemplatePanel2 target = newComposite("4", "3");
		int before = target.getLayers().size();
		command("importpsdfile");
		java.awt.Dialog d = waitForDialog("Import Template Files");
		clickIn(d, "Locate...");
		choose("Locate Image File", psd);
		waitFor(() -> find(d, javax.swing.JLabel.class, psd.getName()) != null, 10000);
		clickIn(d, "Import");
		waitFor(() -> target.getLayers().size() > before + 1, 60000);
	}

	@Test
	void aMissingOriginalIsLocatedBeforeThePsdExportGoesOn() throws Exception {
		open();
		TemplatePanel2 composite = newComposite("4", "3");
		imageLayer(composite, new Rectangle2D.Double(0.1, 0.1, 0.5, 0.5), images.get(2));
		File original = images.get(2).getOriginalFile();
		File moved = new File(Files.createTempDirectory("moved").toFile(), original.getName());
		Files.move(original.toPath(), moved.toPath());

		// Save As PSD checks the originals on the event thread before it writes the file.
		java.util.concurrent.atomic.AtomicReference<Boolean> located = new java.util.concurrent.atomic.AtomicReference<Boolean>();
		javax.swing.SwingUtilities.invokeLater(() -> located.set(editor().exportImages(composite)));
		clickIn(waitForDialog("Locate Image"), "Locate Image...");
		choose("Open", moved);
		clickIn(waitForDialog("Check this folder automatically?"), "No");
		waitFor(() -> located.get() != null, 30000);
		assertTrue(located.get());
		assertEquals(moved, images.get(2).getOriginalFile());
	}

	@Test
	void aJpegBackgroundBecomesAFrameLayerWithItsHighAndLowResFiles() throws Exception {
		open();
		TemplatePanel2 target = newComposite("6", "4");
		File jpeg = jpeg(Files.createTempDirectory("background").toFile(), "Background.jpg", 600, 400);
		int before = target.getLayers().size();
		command("importpsdfile");
		java.awt.Dialog d = waitForDialog("Import Template Files");
		// A file that is no image is refused.
		File notes = new File(jpeg.getParentFile(), "notes.txt");
		Files.writeString(notes.toPath(), "not an image");
		clickIn(d, "Locate...");
		choose("Locate Image File", notes);
		clickIn(waitForDialog("Image files only"), "OK");
		clickIn(d, "Locate...");
		choose("Locate Image File", jpeg);
		waitFor(() -> find(d, javax.swing.JLabel.class, jpeg.getName()) != null, 10000);
		clickIn(d, "Import");
		waitFor(() -> target.getLayers().size() == before + 1, 60000);
		FrameLayer frame = (FrameLayer) target.getLayers().get(before);
		AlbumImage2 area = frame.renameMaskFile();
		assertTrue(area.getHighResFile().isFile());
		assertTrue(area.getLowResFile().isFile());
	}
}
