package com.torberel.utils;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FileUtilsTest {

	@TempDir
	File tmp;

	private static File write(File f, String text) throws IOException {
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
		return f;
	}

	private static String read(File f) throws IOException {
		return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
	}

	@Test
	void safeNamesReplaceEveryCharacterTheNameChecksRefuse() {
		String name = "a\\b/c:d*e?f\"g<h>i|j~k";
		assertTrue(FileUtils.hasIllegalCharacters(name));
		String safe = FileUtils.toSafeFileName(name, '_');
		assertEquals("a_b_c_d_e_f_g_h_i_j_k", safe);
		assertFalse(FileUtils.containsIllegalCharacters(safe));
		// line breaks cannot be in a file name either
		assertEquals("two-lines", FileUtils.sanitize("two\nlines", '-'));
		assertEquals("Smith Wedding 2009", FileUtils.cleanName("Smith Wedding 2009"));
		assertEquals("", FileUtils.cleanText(null));
		assertEquals("retouch eyes  and teeth", FileUtils.cleanText("retouch eyes\r\n and teeth"));
	}

	@Test
	void aBackupZipRestoresTheProjectFolderAndCountsProgress() throws Exception {
		// Project backup and restore: compressDirectory, then extractArchive into a new folder.
		File project = new File(tmp, "Project");
		write(new File(project, "project.xml"), "<project/>");
		write(new File(project, "ImageData/IMG_1.xml"), "<image/>");
		write(new File(project, "Groups/All/list.txt"), "IMG_1");
		File backup = FileUtils.makeUniqueFile(new File(tmp, "Project.backup"));

		int[] steps = new int[2];
		com.torberel.core.ui.common.ProgressView progress = (com.torberel.core.ui.common.ProgressView) java.lang.reflect.Proxy.newProxyInstance(
				getClass().getClassLoader(), new Class[] {com.torberel.core.ui.common.ProgressView.class}, (p, m, a) -> {
					if (m.getName().equals("stepProgress")) steps[0] = (Integer) a[0];
					if (m.getName().equals("startProgress")) steps[1] = (Integer) a[0];
					return m.getReturnType() == boolean.class ? Boolean.TRUE : m.getReturnType() == int.class ? 0 : null;
				});
		FileUtils.compressDirectory(project, backup, progress);
		assertEquals(3, steps[0]);

		File restored = new File(tmp, "Restored");
		new FileUtils().extractArchive(backup, restored, progress);
		assertEquals(3, steps[1]);
		assertEquals(3, steps[0]);
		assertEquals("<project/>", read(new File(restored, "project.xml")));
		assertEquals("<image/>", read(new File(restored, "ImageData/IMG_1.xml")));
		assertEquals("IMG_1", read(new File(restored, "Groups/All/list.txt")));

		// a second backup beside the first gets a free name
		write(backup, "x");
		assertEquals("Project-1.backup", FileUtils.makeUniqueFile(backup).getName());

		assertTrue(FileUtils.deleteAll(restored));
		assertFalse(restored.exists());
	}

	@Test
	void unzipRefusesAnEntryThatLeavesTheTargetFolder() throws Exception {
		File zip = new File(tmp, "bad.zip");
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
			out.putNextEntry(new ZipEntry("../evil.txt"));
			out.write(1);
			out.closeEntry();
		}
		File target = new File(tmp, "target");
		assertThrows(IOException.class, () -> new FileUtils().unzip(zip, target, null));
		assertFalse(new File(tmp, "evil.txt").exists());
	}

	@Test
	void filesAreListedRecursivelyFolderByFolderAndFoundWhateverTheirCase() throws Exception {
		File a = write(new File(tmp, "b/x.JPG"), "1");
		File b = write(new File(tmp, "a/y.jpg"), "2");
		File c = write(new File(tmp, "a/Z.jpg"), "3");
		write(new File(tmp, "a/notes.txt"), "4");
		File[] jpgs = FileUtils.listFilesRecursive(tmp, (dir, name) -> name.toLowerCase().endsWith(".jpg"));
		assertArrayEquals(new File[] {b, c, a}, jpgs);

		assertEquals(c.getName(), FileUtils.findExistingFile(new File(c.getParentFile(), "z.JPG")).getName());
		File missing = new File(tmp, "nothing-like-this");
		assertEquals(missing, FileUtils.resolveDirectory(missing));
	}
}
