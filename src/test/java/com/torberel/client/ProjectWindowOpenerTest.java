package com.torberel.client;

import static com.torberel.client.ShellFixture.*;
import static org.junit.jupiter.api.Assertions.*;

import com.torberel.utils.SystemPreferences;

import java.awt.Dialog;
import java.awt.Window;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;

import javax.imageio.ImageIO;
import javax.swing.JFileChooser;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

/**
 * J5: Project > Add Images imports a folder of JPEGs and a TIFF; a folder without images is
 * refused.
 */
class ProjectWindowOpenerTest {

	@Test
	void addImagesImportsAFolderAndRefusesAnEmptyOne() throws Exception {
		ImageMain main = start();
		assertTrue(main.closeProject());
		ImageProject project = ImageProject.createProject("Import Test");
		main.lockProject(project);
		File folder = Files.createTempDirectory("shoot").toFile();
		for (int i = 1; i <= 3; i++)
			jpeg(folder, "IMG_000" + i + ".jpg", 640, 480);
		// an RGBA TIFF, which only the fallback past the JPEG decoder reads
		ImageIO.write(new BufferedImage(480, 640, BufferedImage.TYPE_INT_ARGB), "tiff", new File(folder, "IMG_0004.tif"));
		File empty = Files.createTempDirectory("empty").toFile();

		menu("addimages");
		Dialog add = waitForDialog("Add Images");
		clickIn(add, "addfolder");
		chooseFolder(empty);
		clickIn(waitForDialog("No images found!"), "OK");

		clickIn(add, "addfolder");
		chooseFolder(folder);
		// the import sorts the new images, then resumes the queue, on a thread of its own
		waitFor(() -> project.getAllImages().size() == 4 && !project.getImportQueue().isSuspended(), 30000);
		clickIn(add, "close");
		waitFor(() -> project.getImportQueue().isQueueEmpty(), 30000);

		File dir = project.getProjectDir();
		// Thumbnails, low-res copies and image XML are written on the importer's threads.
		waitFor(() -> SystemPreferences.getThumbsDir(dir).list().length == 4
				&& SystemPreferences.getLowResDir(dir).list().length == 4
				&& SystemPreferences.getImageDataDir(dir).list().length == 4, 30000);
	}

	private static void chooseFolder(File folder) throws Exception {
		JFileChooser chooser = waitFor(() -> {
			for (Window w : Window.getWindows())
				if (w.isShowing() && w instanceof Dialog) {
					JFileChooser c = find((Dialog) w, JFileChooser.class, null);
					if (c != null)
						return c;
				}
			return null;
		}, 10000);
		SwingUtilities.invokeLater(() -> {
			chooser.setSelectedFile(folder);
			chooser.approveSelection();
		});
	}
}
