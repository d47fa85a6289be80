package com.torberel.client;

import com.torberel.utils.CropSet;
import com.torberel.utils.ImageData;
import com.torberel.utils.Lab;
import com.torberel.utils.PrintSize;
import com.torberel.utils.SystemPreferences;

import java.awt.Dialog;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.swing.SwingUtilities;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;

/**
 * Test support for the ordering tests: the program started by ShellFixture, a project of real
 * JPEGs opened in it as the program opens projects, and labs installed from the lab stand-in.
 */
public final class OrderingFixture {

	private OrderingFixture() {
	}

	public static ImageMain main() throws Exception {
		return ShellFixture.start();
	}

	/** The stand-in's data folder for the lab servers. */
	public static File labData() throws Exception {
		return new File(standin.StandIns.start(), "lab");
	}

	/** Puts the config of stand-in lab id into the lab catalog, as Find More Labs does. */
	public static Lab installLab(String id) throws Exception {
		main();
		File target = new File(SystemPreferences.getLabCatalogDir(), id + ".lab");
		target.getParentFile().mkdirs();
		Files.copy(new File(new File(new File(labData(), "labs"), id), "lab.xml").toPath(), target.toPath(),
				java.nio.file.StandardCopyOption.REPLACE_EXISTING);
		Lab.clearLabCache();
		return Lab.getLabById(id);
	}

	/**
	 * A new project of the given lab (null: the stand-in's lab 2), opened in the main window, with real
	 * images imported into it.
	 */
	public static ImageProject project(String name, int images, Lab lab) throws Exception {
		final ImageMain main = main();
		final ImageProject project = ImageProject.createProject(name + " " + System.nanoTime());
		project.setLab(lab != null ? lab : installLab("2"));
		SwingUtilities.invokeAndWait(() -> {
			main.closeProject();
			main.lockProject(project);
		});
		File dir = Files.createTempDirectory(ShellFixture.home().toPath(), "originals").toFile();
		long importId = System.currentTimeMillis();
		for (int i = 1; i <= images; i++) {
			File f = ShellFixture.jpeg(dir, "photo" + i + ".jpg", 300 + 20 * i, 200);
			project.importImage(f, f.getName(), importId, true);
		}
		return project;
	}

	/** The project's images, in import order of their file names. */
	public static ArrayList images(ImageProject project) {
		ArrayList list = new ArrayList();
		for (Iterator i = project.getImageIds().iterator(); i.hasNext();) {
			list.add(project.getImageById((String) i.next()));
		}
		list.sort((a, b) -> ((ImageData) a).getFileName().compareTo(((ImageData) b).getFileName()));
		return list;
	}

	/** The image's first crop set, made as the importer makes it when there is none. */
	public static CropSet crop(ImageProject project, ImageData image) {
		if (image.getCropSets().isEmpty()) {
			image.addCropSetNow(image.createCropSetOfKind(project.getCurrentOrderNumber()));
		}
		return (CropSet) image.getCropSets().get(0);
	}

	/** The lab product with the given dimensions ("4x6"). */
	public static PrintSize size(Lab lab, String dims) {
		for (Iterator i = lab.getProducts().iterator(); i.hasNext();) {
			PrintSize s = (PrintSize) i.next();
			if (dims.equals(s.formatDimensions())) {
				return s;
			}
		}
		throw new AssertionError("no size " + dims);
	}

	/** Closes the showing dialog with the given title once it appears. */
	public static void dismiss(String title) throws Exception {
		Dialog d = ShellFixture.waitForDialog(title);
		SwingUtilities.invokeAndWait(d::dispose);
	}

	/** The file names (without folders) of the entries of an order zip. */
	public static Set<String> entries(File zip) throws Exception {
		Set<String> names = new HashSet<>();
		try (ZipFile z = new ZipFile(zip)) {
			z.stream().forEach(e -> names.add(new File(e.getName()).getName()));
		}
		return names;
	}

	/** The order.xml of an order zip, parsed. */
	public static Document orderXml(File zip) throws Exception {
		try (ZipFile z = new ZipFile(zip)) {
			for (ZipEntry e : java.util.Collections.list(z.entries()))
				if (e.getName().endsWith("order.xml"))
					return DocumentBuilderFactory.newInstance().newDocumentBuilder()
							.parse(new ByteArrayInputStream(z.getInputStream(e).readAllBytes()));
		}
		throw new AssertionError("no order.xml in " + zip);
	}
}
