/*
 * Fetches a template zip and unpacks it into a folder, all inside the constructor; callers then
 * read isSuccess. An http or https source is downloaded to a fixed temp zip in the local templates
 * folder, and any other source is opened as a local file. The temp zip path is deleted at the end
 * in either case.
 */
package com.torberel.utils.templatesUpdate;

import com.torberel.utils.WebUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class TemplateZipExtractor{

private String sourcePath  = null;
private String targetDir   = null;
private boolean success = false;

String tempZipPath = TemplatePaths.localDir + File.separator + "tempTemplate.zip";

static final int BUFFER_SIZE = 2048;


	public TemplateZipExtractor(String source, String targetDir){

		try{

			Enumeration entries = null;
			ZipFile zipFile = null;
			File srcFile = null;


			if (source.toLowerCase().startsWith("http:") || source.toLowerCase().startsWith("https:")){

				srcFile = new File(tempZipPath);
				// On a new data folder the templates folder doesn't exist yet.
				srcFile.getParentFile().mkdirs();

				if (!WebUtils.downloadFile(new URL(source), srcFile)){

					success = false;
					return;

				}

			}
			else{
				srcFile = new File(source);

			}

			this.targetDir = targetDir;
			File targetDirStructure = new File(this.targetDir);
			String targetCanonical = targetDirStructure.getCanonicalPath();


			zipFile = new ZipFile(srcFile, ZipFile.OPEN_READ);
			try {
			entries = zipFile.entries();


				while(entries.hasMoreElements()) {
					ZipEntry entry = (ZipEntry)entries.nextElement();
					String eName   = entry.getName();
					File trg       = new File(targetDirStructure, eName);

					// Rejecting any entry whose resolved path leaves the target, such as one named
					// with ../, keeps the archive from writing outside the templates folder. The
					// thrown exception sets success to false, but entries extracted before it
					// remain on disk.
					if (!isInsideDir(trg, targetCanonical)) {
						throw new IOException("Zip entry outside target directory: " + eName);
					}

					// Parent folders are made before the directory check, so a file entry like
					// a/b.xml gets its folder even when the archive has no entry for a/.
					trg.getParentFile().mkdirs();

							if (entry.isDirectory()) {
							    continue;
							}

					try (BufferedInputStream in = new BufferedInputStream(zipFile.getInputStream(entry));
					     BufferedOutputStream out = new BufferedOutputStream(
											new FileOutputStream(trg),
												BUFFER_SIZE)) {
					byte data[] = new byte[BUFFER_SIZE];

					int x;
					while ((x = in.read(data, 0, BUFFER_SIZE)) != -1)
       					out.write(data, 0, x);

					out.flush();
					}
				}

			} finally {
				zipFile.close();
			}

				success = true;

		}
		catch(Exception ee){
			success = false;

		}
		finally{

		deleteTempFile();


		}

	}


	public boolean isSuccess(){

		return success;
	}


	private static boolean isInsideDir(File file, String baseCanonical) throws IOException {
		String path = file.getCanonicalPath();
		// The trailing separator stops a sibling such as /data/tmplX from matching the base
		// /data/tmpl.
		String prefix = baseCanonical.endsWith(File.separator) ? baseCanonical : baseCanonical + File.separator;
		return path.startsWith(prefix);
	}


    private void deleteTempFile(){

    try{

    	File temp2del = new File(tempZipPath);
    	temp2del.delete();
    	temp2del = null;

    }
    catch(Exception eDel){

    }

    }


}
