package com.torberel.client;

import static com.torberel.client.ShellFixture.*;
import static org.junit.jupiter.api.Assertions.*;

import com.torberel.client.album.flush.DesignerFixture;
import com.torberel.client.album.flush.FlushEditor;
import com.torberel.client.album.flush.TemplatePanel2;
import com.torberel.utils.ImageData;

import java.awt.Dialog;
import java.awt.Window;
import java.awt.geom.Rectangle2D;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;

import javax.swing.AbstractButton;
import javax.swing.JFileChooser;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

/** Finished tab: saved composites exported to layered PSD files. */
class PsdExportPanelTest {

	/** The number of layers in a PSD file's layer info, or null while the file is incomplete. */
	private static Integer layerCount(File psd) {
		try (DataInputStream in = new DataInputStream(new FileInputStream(psd))) {
			byte[] sig = new byte[4];
			in.readFully(sig);
			if (!"8BPS".equals(new String(sig, "US-ASCII")))
				return null;
			in.skipBytes(22);
			in.skipBytes(in.readInt()); // colour mode data
			in.skipBytes(in.readInt()); // image resources
			in.readInt(); // layer and mask section
			in.readInt(); // layer info
			return Math.abs(in.readShort());
		} catch (Exception e) {
			return null;
		}
	}

	@Test
	void selectedCompositeIsWrittenAsAPsdWithItsLayers() throws Exception {
		DesignerFixture.open();
		ImageMain main = ImageMain.instance;
		TemplatePanel2 composite = DesignerFixture.newComposite("4", "3");
		DesignerFixture.imageLayer(composite, new Rectangle2D.Double(0.1, 0.1, 0.5, 0.5),
				(ImageData) main.getProject().getAllImages().get(0));
		DesignerFixture.textLayer(composite, "Smith Family");
		DesignerFixture.save();
		int layers = composite.getLayers().size();

		// The Production Studio edition builds the designer tab and this tab in ImageMain's
		// constructor; the edition flags stay as they are, so the test builds them the same way.
		Field designer = ImageMain.class.getDeclaredField("designerPanel");
		designer.setAccessible(true);
		FlushEditor[] editor = new FlushEditor[1];
		PsdExportPanel[] panel = new PsdExportPanel[1];
		SwingUtilities.invokeAndWait(() -> {
			editor[0] = new FlushEditor(main);
			panel[0] = new PsdExportPanel(main);
			panel[0].setSize(800, 600);
			panel[0].refresh();
		});
		designer.set(main, editor[0]);
		try {
			export(panel[0], composite, layers);
			// The export ends by closing the composite it loaded into the designer tab.
			waitFor(() -> editor[0].getCompositeEditor().getComposite() == null, 30000);
		} finally {
			designer.set(main, null);
		}
	}

	private static void export(PsdExportPanel panel, TemplatePanel2 composite, int layers) throws Exception {
		AbstractButton export = waitFor(() -> find(panel, AbstractButton.class, "Export Selected Composites to PSD"), 10000);
		click(export);

		File dir = Files.createTempDirectory("finished").toFile();
		JFileChooser chooser = waitFor(() -> {
			for (Window w : Window.getWindows())
				if (w instanceof Dialog && w.isShowing() && "Choose a folder to save PSD".equals(((Dialog) w).getTitle()))
					return find((Dialog) w, JFileChooser.class, null);
			return null;
		}, 30000);
		SwingUtilities.invokeLater(() -> {
			chooser.setSelectedFile(dir);
			chooser.approveSelection();
		});
		File psd = new File(dir, composite.getDescription() + ".PSD");
		waitFor(() -> psd.isFile() && layerCount(psd) != null, 60000);
		// One layer per composite layer, over the transparent page layer the writer puts at the bottom.
		assertEquals(layers + 1, (int) layerCount(psd));
	}
}
