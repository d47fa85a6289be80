package com.torberel.client;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.swing.SwingUtilities;

/**
 * Test support for the viewing and editing tests: a project of real JPEGs, imported the way the
 * program imports them and opened in the main window started by ShellFixture.
 */
public final class ViewFixture {
	private static int count;

	private ViewFixture() {
	}

	/**
	 * A new project holding one JPEG per date (EXIF DateTimeOriginal, "yyyy:MM:dd HH:mm:ss"; null
	 * for none), named IMG_1.jpg, IMG_2.jpg, ... and opened in the main window.
	 */
	public static ImageProject project(String... dates) throws Exception {
		ImageMain main = ShellFixture.start();
		// A project's folder is named after the current second, so two projects need two seconds.
		if (count > 0)
			Thread.sleep(1100);
		String name = "View" + (++count);
		File originals = new File(ShellFixture.home(), name + " originals");
		ImageProject project = ImageProject.createProject(name);
		// Opened first, as the program opens a new project before images are added to it.
		SwingUtilities.invokeAndWait(() -> main.lockProject(project));
		long importId = System.currentTimeMillis();
		for (int i = 0; i < dates.length; i++) {
			File f = ShellFixture.jpeg(originals, "IMG_" + (i + 1) + ".jpg", 300, 200);
			if (dates[i] != null)
				addExifDate(f, dates[i]);
			project.importImage(f, f.getName(), importId, true);
		}
		return project;
	}

	/** Inserts an APP1 Exif segment whose EXIF directory holds DateTimeOriginal. */
	public static void addExifDate(File jpeg, String date) throws Exception {
		ByteArrayOutputStream tiff = new ByteArrayOutputStream();
		tiff.write(new byte[] {'M', 'M', 0, 42, 0, 0, 0, 8});
		// IFD0 at 8: one entry, ExifIFDPointer (34665, LONG) to 26
		short2(tiff, 1);
		entry(tiff, 34665, 4, 1, 26);
		int4(tiff, 0);
		// EXIF IFD at 26: one entry, DateTimeOriginal (36867, ASCII, 20 bytes) at 44
		short2(tiff, 1);
		entry(tiff, 36867, 2, 20, 44);
		int4(tiff, 0);
		tiff.write((date + "\0").getBytes(StandardCharsets.US_ASCII));
		byte[] body = tiff.toByteArray();
		byte[] data = Files.readAllBytes(jpeg.toPath());
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(data, 0, 2);
		out.write(0xFF);
		out.write(0xE1);
		short2(out, 2 + 6 + body.length);
		out.write("Exif\0\0".getBytes(StandardCharsets.US_ASCII));
		out.write(body);
		out.write(data, 2, data.length - 2);
		Files.write(jpeg.toPath(), out.toByteArray());
	}

	private static void entry(ByteArrayOutputStream o, int tag, int type, int n, int value) {
		short2(o, tag);
		short2(o, type);
		int4(o, n);
		int4(o, value);
	}

	private static void short2(ByteArrayOutputStream o, int v) {
		o.write(v >> 8);
		o.write(v);
	}

	private static void int4(ByteArrayOutputStream o, int v) {
		short2(o, v >> 16);
		short2(o, v);
	}
}
