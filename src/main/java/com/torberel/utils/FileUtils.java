package com.torberel.utils;

import com.torberel.core.ui.common.ProgressView;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

/**
 * File, folder, file-name and zip helpers. Several callers name one act differently; each act has
 * one body and the other names call it.
 */
public class FileUtils {

	/** The characters that may not appear in a file name: \ / : * ? " < > | ~ */
	public static final String ILLEGAL_CHARS = "\\/:*?\"<>|~";

	// ---------------------------------------------------------------- copy, delete

	public static void copyFile(File source, File target) throws IOException {
		File parent = target.getAbsoluteFile().getParentFile();
		if (parent != null) parent.mkdirs();
		InputStream in = new FileInputStream(source);
		try {
			OutputStream out = new FileOutputStream(target);
			try {
				copy(in, out);
			} finally {
				out.close();
			}
		} finally {
			in.close();
		}
		target.setLastModified(source.lastModified());
	}

	/** Copies the folder's tree into target, which is created. */
	public static void copyDirectory(File source, File target) throws IOException {
		target.mkdirs();
		File[] files = source.listFiles();
		if (files == null) return;
		for (int i = 0; i < files.length; i++) {
			File dest = new File(target, files[i].getName());
			if (files[i].isDirectory()) copyDirectory(files[i], dest);
			else copyFile(files[i], dest);
		}
	}

	/** Deletes a file, or a folder with everything in it. True when nothing is left. */
	public static boolean deleteAll(File file) {
		if (file == null) return false;
		File[] files = file.listFiles();
		if (files != null) {
			for (int i = 0; i < files.length; i++) deleteAll(files[i]);
		}
		return file.delete() || !file.exists();
	}

	public static boolean deleteFile(File file) { return deleteAll(file); }
	public static boolean delete(File file) { return deleteAll(file); }
	public static boolean deleteTree(File file) { return deleteAll(file); }
	public static boolean deleteDirectory(File dir) { return deleteAll(dir); }
	public static boolean deleteDirectory(String dir) { return deleteAll(new File(dir)); }
	public static boolean deleteRecursively(File dir) { return deleteAll(dir); }
	public static boolean deleteDir(File dir) { return deleteAll(dir); }
	public static boolean cleanUp(File file) { return deleteAll(file); }

	/** Marks the file as changed now. */
	public static void updateFile(File file) {
		if (file != null) file.setLastModified(System.currentTimeMillis());
	}

	public static boolean isWritable(File file) {
		return file != null && file.exists() && file.canWrite();
	}

	public static boolean makeWritable(File file) {
		return file.setWritable(true);
	}

	// ---------------------------------------------------------------- folders

	/** Creates the folder (and its parents) when missing and returns it. */
	public static File ensureDirectory(File dir) {
		if (!dir.exists()) dir.mkdirs();
		return dir;
	}

	public static File ensureDirectory(String dir) { return ensureDirectory(new File(dir)); }
	public static File ensureDir(File dir) { return ensureDirectory(dir); }
	public static File makeDirectory(File dir) { return ensureDirectory(dir); }
	public static File createDirectory(File dir) { return ensureDirectory(dir); }
	public static File prepareDirectory(File dir) { return ensureDirectory(dir); }
	public static File getDirectory(String dir) { return ensureDirectory(dir); }

	/** The user's home folder, where choosers start when nothing else is known. */
	public static File getDefaultDirectory() {
		return new File(System.getProperty("user.home"));
	}

	public static File defaultDirectory() { return getDefaultDirectory(); }
	public static File getLastDirectory() { return getDefaultDirectory(); }
	public static File resolveDirectory() { return getDefaultDirectory(); }

	/**
	 * Returns the file when it exists. Else a file in the same folder whose name differs only in
	 * case is returned when there is one, else the file itself.
	 */
	public static File findExistingFile(File file) {
		if (file.exists()) return file;
		File parent = file.getAbsoluteFile().getParentFile();
		String[] names = parent == null ? null : parent.list();
		if (names != null) {
			for (int i = 0; i < names.length; i++) {
				if (names[i].equalsIgnoreCase(file.getName())) return new File(parent, names[i]);
			}
		}
		return file;
	}

	public static File resolveDirectory(File dir) { return findExistingFile(dir); }
	public static File resolveDirectory(String dir) { return findExistingFile(new File(dir)); }

	/** The data root when it lies on another volume than the user's home, else null. */
	public static File getVolumeDirectory() {
		File root = SystemPreferences.getDataRoot();
		if (root == null || root.getAbsolutePath().startsWith(System.getProperty("user.home"))) return null;
		return root;
	}

	/** The file itself when free, else the first free "name-N.ext" beside it. */
	public static File makeUniqueFile(File file) {
		String name = file.getName();
		int dot = name.lastIndexOf('.');
		String base = dot > 0 ? name.substring(0, dot) : name;
		String ext = dot > 0 ? name.substring(dot) : "";
		File out = file;
		for (int i = 1; out.exists(); i++) out = new File(file.getParentFile(), base + "-" + i + ext);
		return out;
	}

	// ---------------------------------------------------------------- listing

	/** All files (not folders) under dir that the filter accepts (null accepts all), sorted. */
	public static File[] listFilesRecursive(File dir, FilenameFilter filter) {
		List out = new ArrayList();
		collectFiles(dir, filter, out);
		java.util.Collections.sort(out, new SubDirectoryFiles());
		return (File[]) out.toArray(new File[out.size()]);
	}

	public static File[] listAllFiles(File dir) { return listFilesRecursive(dir, null); }

	private static void collectFiles(File dir, FilenameFilter filter, List out) {
		File[] files = dir.listFiles();
		if (files == null) return;
		for (int i = 0; i < files.length; i++) {
			if (files[i].isDirectory()) collectFiles(files[i], filter, out);
			else if (filter == null || filter.accept(dir, files[i].getName())) out.add(files[i]);
		}
	}

	/** Accepts files whose name ends with the extension, in any case. */
	public static FileFilter extensionFilter(final String extension) {
		final String ext = extension.toLowerCase();
		return new FileFilter() {
			public boolean accept(File f) {
				return f.isFile() && f.getName().toLowerCase().endsWith(ext);
			}
		};
	}

	/** Orders files by folder, then by name, so a folder's files stay together. */
	public static class SubDirectoryFiles implements Comparator {
		public int compare(Object a, Object b) {
			File fa = (File) a, fb = (File) b;
			String pa = fa.getAbsoluteFile().getParent(), pb = fb.getAbsoluteFile().getParent();
			int c = String.valueOf(pa).compareToIgnoreCase(String.valueOf(pb));
			return c != 0 ? c : fa.getName().compareToIgnoreCase(fb.getName());
		}
	}

	// ---------------------------------------------------------------- names

	public static boolean hasIllegalCharacters(String name) {
		for (int i = 0; i < name.length(); i++) {
			if (ILLEGAL_CHARS.indexOf(name.charAt(i)) >= 0) return true;
		}
		return false;
	}

	public static boolean containsIllegalCharacters(String name) { return hasIllegalCharacters(name); }
	public static boolean containsInvalidChars(String name) { return hasIllegalCharacters(name); }

	/** Replaces each character that may not be in a file name (and each control character) with c. */
	public static String toSafeFileName(String name, char c) {
		if (name == null) return null;
		StringBuffer buf = new StringBuffer(name.length());
		for (int i = 0; i < name.length(); i++) {
			char ch = name.charAt(i);
			buf.append(ILLEGAL_CHARS.indexOf(ch) >= 0 || ch < ' ' ? c : ch);
		}
		return buf.toString();
	}

	public static String toSafeFileName(String name) { return toSafeFileName(name, '_'); }
	public static String cleanName(String name) { return toSafeFileName(name, '_'); }
	public static String makeSafeFileName(String name, char c) { return toSafeFileName(name, c); }
	public static String replaceChar(String name, char c) { return toSafeFileName(name, c); }
	public static String replaceChars(String name, char c) { return toSafeFileName(name, c); }
	public static String replaceIllegalChars(String name, char c) { return toSafeFileName(name, c); }
	public static String sanitize(String name, char c) { return toSafeFileName(name, c); }
	public static String sanitizeName(String name, char c) { return toSafeFileName(name, c); }

	/** Text for a one-line value: null gives "", line breaks and tabs become spaces. */
	public static String cleanText(String text) {
		if (text == null) return "";
		return text.replace("\r\n", " ").replace('\r', ' ').replace('\n', ' ').replace('\t', ' ').trim();
	}

	// ---------------------------------------------------------------- zip

	/** Writes the file into the zip stream as one entry with the given name. */
	public static void addFileToZip(File file, String entryName, ZipOutputStream zip) throws IOException {
		ZipEntry entry = new ZipEntry(entryName);
		entry.setTime(file.lastModified());
		zip.putNextEntry(entry);
		InputStream in = new FileInputStream(file);
		try {
			copy(in, zip);
		} finally {
			in.close();
		}
		zip.closeEntry();
	}

	public static void addToZip(File file, String entryName, ZipOutputStream zip) throws IOException {
		addFileToZip(file, entryName, zip);
	}

	/**
	 * Zips the files under dir into zipFile, named by their path inside dir ("a/b.jpg"), so that
	 * unzipping into a folder gives back dir's content. The progress view, if any, is set to the count of files done.
	 */
	public static void compressDirectory(File dir, File zipFile, ProgressView progress) throws IOException {
		File[] files = listAllFiles(dir);
		String root = dir.getAbsolutePath() + File.separator;
		ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(zipFile));
		try {
			for (int i = 0; i < files.length; i++) {
				String name = files[i].getAbsolutePath().substring(root.length()).replace(File.separatorChar, '/');
				addFileToZip(files[i], name, zip);
				if (progress != null) progress.stepProgress(i + 1);
			}
		} finally {
			zip.close();
		}
	}

	public static void zipDirectory(File dir, File zipFile) throws IOException { compressDirectory(dir, zipFile, null); }
	public static void exportFolder(File dir, File zipFile) throws IOException { compressDirectory(dir, zipFile, null); }

	/**
	 * Unpacks the zip into dir (created when missing). An entry whose path would leave dir is
	 * refused with an IOException. The progress view, if any, is started with the entry count and
	 * set to the count of entries done.
	 */
	public void unzip(File zipFile, File dir, ProgressView progress) throws IOException {
		ZipFile zip = new ZipFile(zipFile);
		try {
			String root = dir.getCanonicalPath() + File.separator;
			if (progress != null) progress.startProgress(zip.size());
			int count = 0;
			for (Enumeration en = zip.entries(); en.hasMoreElements();) {
				ZipEntry entry = (ZipEntry) en.nextElement();
				File out = new File(dir, entry.getName());
				if (!out.getCanonicalPath().startsWith(root)) throw new IOException("Bad zip entry: " + entry.getName());
				if (entry.isDirectory()) {
					out.mkdirs();
				} else {
					out.getParentFile().mkdirs();
					InputStream in = zip.getInputStream(entry);
					try {
						OutputStream os = new FileOutputStream(out);
						try {
							copy(in, os);
						} finally {
							os.close();
						}
					} finally {
						in.close();
					}
					if (entry.getTime() > 0) out.setLastModified(entry.getTime());
				}
				if (progress != null) progress.stepProgress(++count);
			}
		} finally {
			zip.close();
		}
	}

	public void extractZip(File zipFile, File dir, ProgressView progress) throws IOException { unzip(zipFile, dir, progress); }
	public void extractArchive(File zipFile, File dir, ProgressView progress) throws IOException { unzip(zipFile, dir, progress); }
	public void importFile(File zipFile, File dir, ProgressView progress) throws IOException { unzip(zipFile, dir, progress); }

	private static void copy(InputStream in, OutputStream out) throws IOException {
		byte[] buffer = new byte[8192];
		int n;
		while ((n = in.read(buffer)) != -1) out.write(buffer, 0, n);
	}
}
