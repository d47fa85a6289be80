package com.torberel.client;

import static com.torberel.client.ShellFixture.*;
import static org.junit.jupiter.api.Assertions.*;

import com.torberel.utils.ImageData;
import com.torberel.utils.SystemPreferences;

import java.awt.Dialog;
import java.awt.Window;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;

import javax.imageio.ImageIO;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.UIDefaults;
import javax.swing.UIManager;

import org.junit.jupiter.api.Test;

/**
 * Project > Add Images imports a folder of JPEGs and a TIFF and leaves out a damaged file
 * after "Image Is Corrupted!"; a folder without images is refused. A folder of one small image
 * imports too, and each "Adding" dialog closes by itself.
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
		Files.writeString(new File(folder, "IMG_0002a.tif").toPath(), "not an image");
		File empty = Files.createTempDirectory("empty").toFile();
		File one = Files.createTempDirectory("one").toFile();
		jpeg(one, "IMG_0005.jpg", 8, 8);

		menu("addimages");
		Dialog add = waitForDialog("Add Images");
		clickIn(add, "addfolder");
		chooseFolder(empty);
		clickIn(waitForDialog("No images found!"), "OK");

		// One quick file can be imported before the dialog's thread has built the dialog; that
		// thread is held here where it builds the progress bar until the import has ended.
		Thread[] builder = new Thread[1];
		UIManager.put("ProgressBar.border", (UIDefaults.ActiveValue) t -> {
			if (builder[0] == null && StackWalker.getInstance()
					.walk(s -> s.anyMatch(f -> f.getClassName().endsWith("ImportTask$MyProgressDialog"))))
				try {
					builder[0] = Thread.currentThread();
					waitFor(() -> project.getAllImages().size() == 1 && !project.getImportQueue().isSuspended(), 30000);
				} catch (InterruptedException e) {
				}
			return UIManager.getLookAndFeelDefaults().getBorder("ProgressBar.border");
		});
		clickIn(add, "addfolder");
		chooseFolder(one);
		// The dialog's thread ends once the dialog is shown and hidden again, or not shown.
		waitFor(() -> builder[0] != null && !builder[0].isAlive(), 30000);
		UIManager.put("ProgressBar.border", null);
		SwingUtilities.invokeAndWait(() -> {
		});
		assertNull(dialog("Adding 1 images"));

		clickIn(add, "addfolder");
		chooseFolder(folder);
		// Whichever thread first needs the damaged file's size asks; the user answers once the
		// importer has resumed, and it waits for the answer.
		Dialog bad = waitForDialog("Image Is Corrupted!");
		waitFor(() -> !project.getImportQueue().isSuspended(), 30000);
		clickIn(bad, (String) find(bad, JOptionPane.class, null).getOptions()[0]);
		// the import sorts the new images, then resumes the queue, on a thread of its own
		waitFor(() -> project.getAllImages().size() == 5 && !project.getImportQueue().isSuspended(), 30000);
		waitFor(() -> dialog("Adding 5 images") == null, 10000);
		clickIn(add, "close");
		waitFor(() -> project.getImportQueue().isQueueEmpty(), 30000);

		File dir = project.getProjectDir();
		// Thumbnails, low-res copies and image XML are written on the importer's threads.
		waitFor(() -> SystemPreferences.getThumbsDir(dir).list().length == 5
				&& SystemPreferences.getLowResDir(dir).list().length == 5
				&& SystemPreferences.getImageDataDir(dir).list().length == 5, 30000);
		// The save after the import keeps the folder's record.
		waitFor(() -> !project.isSaving(), 30000);
		File xml = SystemPreferences.getProjectXmlFile(dir);
		assertTrue(xml.exists() && Files.readString(xml.toPath()).contains(folder.getPath()));

		// A name that becomes one already in the project once cleaned is offered a new name.
		File tilde = Files.createTempDirectory("tilde").toFile();
		jpeg(tilde, "IMG~0001.jpg", 64, 48);
		menu("addimages");
		Dialog again = waitForDialog("Add Images");
		clickIn(again, "addfolder");
		chooseFolder(tilde);
		clickIn(waitForDialog("Rename Image?"), "Rename");
		// One run saw six images before the new name could be read, so the wait covers the name too.
		waitFor(() -> project.getAllImages().size() == 6
				&& project.getAllImages().stream().anyMatch(i -> "IMG_0001_1.jpg".equals(((ImageData) i).getName3())), 30000);
		assertTrue(project.getAllImages().stream().anyMatch(i -> "IMG_0001_1.jpg".equals(((ImageData) i).getName3())));
		clickIn(again, "close");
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
