package com.torberel.update;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Installs downloaded program files: each downloaded file takes the place of the file it updates,
 * and the new version is added to that file's ".log" version file, which the next update check
 * compares with the server's update log.
 */
public class Updater {

	/**
	 * @param fileSwaps downloaded file to the file it replaces
	 * @param fileVersions replaced file to its new version
	 */
	public static void runUpdate(HashMap fileSwaps, HashMap fileVersions) {
		for (Iterator i = fileSwaps.entrySet().iterator(); i.hasNext();) {
			Map.Entry entry = (Map.Entry) i.next();
			File downloaded = (File) entry.getKey();
			File target = (File) entry.getValue();
			try {
				Files.move(downloaded.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
				String version = (String) fileVersions.get(target);
				if (version != null) {
					try (FileWriter log = new FileWriter(new File(target.getAbsolutePath() + ".log"), true)) {
						log.write(version + "\n");
					}
				}
			} catch (IOException e) {
				System.err.println("Could not install the update of " + target + ": " + e);
			}
		}
	}
}
