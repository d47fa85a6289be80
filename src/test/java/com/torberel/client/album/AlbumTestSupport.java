package com.torberel.client.album;

import com.torberel.client.ImageMain;
import com.torberel.client.ImageProject;
import com.torberel.utils.ImageData;
import com.torberel.utils.SystemPreferences;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Window;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;
import java.util.stream.Stream;

import javax.imageio.ImageIO;
import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 * Starts the program once (through the shell tests' fixture, behind the registration wizard),
 * opens a project of real JPEGs made here, and installs the shipped album-company catalog into the
 * lab's AlbumCompanies folder, where the lab updates put it. Helpers drive modal dialogs from the
 * test thread.
 */
final class AlbumTestSupport {

	static ImageMain main;
	static ImageProject project;
	static List<ImageData> images = new ArrayList<ImageData>();

	private AlbumTestSupport() {
	}

	static synchronized void start() throws Exception {
		if (main != null)
			return;
		if (System.getProperty("lax.dir") == null) {
			// The install folder: a copy of the working-folder data (lab.zip) the start script
			// puts beside the program.
			Path install = Files.createTempDirectory("albums-install");
			copyTree(dist().toPath(), install);
			System.setProperty("lax.dir", install.toString());
		}
		// The program as the shell tests start it; it stays behind the registration wizard.
		main = com.torberel.client.ShellFixture.start();
		waitFor(() -> main.isShowing(), 60);

		installCatalog();

		project = onEdt(() -> ImageProject.createProject("Album Test Project"));
		onEdt(() -> main.lockProject(project));
		File pictures = Files.createTempDirectory("album-pictures").toFile();
		for (int i = 0; i < 4; i++) {
			File jpeg = new File(pictures, "picture" + i + ".jpg");
			// Large enough for the default lab's minimum resolutions in either
			// orientation; smaller images are not placed or not ordered.
			writeJpeg(jpeg, 4200, 2800, new Color(40 * i, 120, 200 - 40 * i));
			images.add(project.importImage(jpeg, jpeg.getName(), System.currentTimeMillis()));
		}
		waitFor(() -> project.getImportQueue() == null || project.getImportQueue().isQueueEmpty(), 60);
	}

	static File dist() {
		// The tests run in target/run, which holds the start data as the start script lays it.
		File dist = new File("src/main/dist");
		return dist.isDirectory() ? dist : new File("").getAbsoluteFile();
	}

	/** Copies the catalog that ships in src/main/dist into the current lab's folder. */
	static void installCatalog() throws Exception {
		copyTree(new File(dist(), "AlbumCompanies").toPath(), SystemPreferences.getAlbumCompaniesDir().toPath());
	}

	static void copyTree(Path source, Path target) throws Exception {
		try (Stream<Path> walk = Files.walk(source)) {
			for (Path p : (Iterable<Path>) walk::iterator) {
				Path to = target.resolve(source.relativize(p).toString());
				if (Files.isDirectory(p))
					Files.createDirectories(to);
				else
					Files.copy(p, to, StandardCopyOption.REPLACE_EXISTING);
			}
		}
	}

	static void writeJpeg(File file, int w, int h, Color color) throws Exception {
		BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		g.setColor(color);
		g.fillRect(0, 0, w, h);
		g.setColor(Color.white);
		g.fillOval(w / 4, h / 4, w / 2, h / 2);
		g.dispose();
		ImageIO.write(img, "jpg", file);
	}

	static <T> T onEdt(Callable<T> work) throws Exception {
		if (SwingUtilities.isEventDispatchThread())
			return work.call();
		AtomicReference<T> result = new AtomicReference<T>();
		AtomicReference<Exception> failure = new AtomicReference<Exception>();
		SwingUtilities.invokeAndWait(() -> {
			try {
				result.set(work.call());
			} catch (Exception e) {
				failure.set(e);
			}
		});
		if (failure.get() != null)
			throw failure.get();
		return result.get();
	}

	static void onEdt(Runnable work) throws Exception {
		onEdt(() -> {
			work.run();
			return null;
		});
	}

	/** Runs a call that opens a modal dialog on the event thread without waiting for it. */
	static void later(Runnable work) {
		SwingUtilities.invokeLater(work);
	}

	/** Drops the image on the page as a drag from the image list does, and waits for it. */
	static void drop(MatPage page, ImageData image) throws Exception {
		later(() -> page.itemsDropped(new ArrayList(Arrays.asList(image)), new Point(1, 1)));
		onEdt(() -> null);
	}

	static void waitFor(BooleanSupplier condition, int seconds) throws InterruptedException {
		waitFor(condition, seconds, () -> {
		});
	}

	static void waitFor(BooleanSupplier condition, int seconds, Runnable report) throws InterruptedException {
		long end = System.currentTimeMillis() + seconds * 1000L;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				report.run();
				throw new AssertionError("timed out");
			}
			Thread.sleep(100);
		}
	}

	/** Waits for a showing modal dialog whose components hold the given text, and returns it. */
	static JDialog dialogWith(String text) throws InterruptedException {
		AtomicReference<JDialog> found = new AtomicReference<JDialog>();
		waitFor(() -> {
			for (Window w : Window.getWindows()) {
				if (w instanceof JDialog && w.isShowing() && (((JDialog) w).getTitle().contains(text)
						|| find((JDialog) w, c -> c instanceof javax.swing.JLabel
								&& String.valueOf(((javax.swing.JLabel) c).getText()).contains(text)) != null
						|| find((JDialog) w, c -> c instanceof JOptionPane
								&& String.valueOf(((JOptionPane) c).getMessage()).contains(text)) != null)) {
					found.set((JDialog) w);
					return true;
				}
			}
			return false;
		}, 20, () -> {
			for (Window w : Window.getWindows())
				System.out.println("window " + w.getClass().getName() + " showing=" + w.isShowing()
						+ (w instanceof Dialog ? " title=" + ((Dialog) w).getTitle() : ""));
		});
		return found.get();
	}

	/** Closes every showing dialog but the registration wizard the program waits behind. */
	static void closeDialogs() {
		try {
			SwingUtilities.invokeAndWait(() -> {
				for (Window w : Window.getWindows()) {
					if (w instanceof Dialog && w.isShowing()
							&& !"Photographer Registration".equals(((Dialog) w).getTitle()))
						w.dispose();
				}
			});
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	static Component find(Container root, Predicate<Component> match) {
		for (Component c : root.getComponents()) {
			if (match.test(c))
				return c;
			if (c instanceof Container) {
				Component inner = find((Container) c, match);
				if (inner != null)
					return inner;
			}
		}
		if (root instanceof JDialog)
			return find(((JDialog) root).getContentPane(), match);
		return null;
	}

	static AbstractButton button(Container root, String text) {
		return (AbstractButton) find(root, c -> c instanceof AbstractButton && c.isShowing()
				&& text.equals(((AbstractButton) c).getText()));
	}

	/**
	 * Presses the button with the given text, as a later event, so a modal dialog it opens does not
	 * block the test; then waits until the event has run.
	 */
	static void press(Container root, String text) throws Exception {
		AbstractButton b = button(root, text);
		if (b == null)
			throw new AssertionError("no button " + text);
		com.torberel.client.ShellFixture.click(b);
		onEdt(() -> null);
	}

	/** Selects the item in the combo box that fires the given action command. */
	static void choose(Container root, String command, String item) throws Exception {
		javax.swing.JComboBox box = (javax.swing.JComboBox) find(root, c -> c instanceof javax.swing.JComboBox
				&& command.equals(((javax.swing.JComboBox) c).getActionCommand()));
		if (box == null)
			throw new AssertionError("no combo box " + command);
		onEdt(() -> box.setSelectedItem(item));
	}

	/**
	 * Runs File > New Album as the Album Builder does past its trial check: the wizard with the
	 * lab's album-company catalog, filled in for a Generic / Classic / 10 x 8 album of the name.
	 */
	static JDialog startWizard() throws Exception {
		AlbumBuilderFrame frame = main.getAlbumPanel();
		later(() -> new NewAlbumWizard(frame,
				new AlbumCatalog(SystemPreferences.getAlbumCompaniesDir().getAbsolutePath())));
		return dialogWith("New Album");
	}

	/** Step 1: the company, design and size; Next is enabled once a size is chosen. */
	static void chooseAlbum(JDialog wizard) throws Exception {
		choose(wizard, "albumcompanyselect", "Generic");
		choose(wizard, "albumdesignselected", "Classic");
		choose(wizard, "albumsizeselected", "10 x 8");
	}

	static void finishWizard(JDialog wizard, String name) throws Exception {
		javax.swing.JTextField field = (javax.swing.JTextField) find(wizard,
				c -> c instanceof javax.swing.JTextField);
		onEdt(() -> field.setText(name));
		if (!button(wizard, "Next >").isEnabled())
			chooseAlbum(wizard);
		press(wizard, "Next >");
		press(wizard, "Next >");
		press(wizard, "Finish");
		waitFor(() -> !wizard.isShowing(), 20);
	}

	static AlbumPanel createAlbum(String name) throws Exception {
		finishWizard(startWizard(), name);
		waitFor(() -> main.getAlbumPanel().getAlbum() != null, 20);
		return main.getAlbumPanel().getAlbum();
	}
}
