package com.torberel.utils;

import static com.torberel.client.ShellFixture.*;
import static org.junit.jupiter.api.Assertions.*;

import com.torberel.client.ImageMain;
import com.torberel.client.album.flush.MaskSettingsDialog;

import java.awt.Dialog;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.swing.JLabel;

import org.junit.jupiter.api.Test;

/** Tools > Check for Updates reads the update log; the start-up update fetches templates and masks. */
class LabUpdateManagerTest {
	private static final String HOST = "http://www.photo-service.example";

	@Test
	void checkForUpdatesOffersTheLoggedFileAndTheStartUpdateUnpacksTemplatesAndMasks() throws Exception {
		ImageMain main = start();
		File updates = new File(standin.StandIns.start(), "updates/www.photo-service.example/client/updates");
		File log = new File(updates, SystemPreferences.version + "/update_log.php");
		// The program's own updates only: the stand-in's update of the default lab is taken away.
		new File(standin.StandIns.start(), "updates/www.acme-imaging.example/studio/updates/labs/2/update_log.php").delete();
		write(log, "<update-log><description>" + HOST + "/client/updates/notes.html</description>"
				+ "<urgency>not-urgent</urgency><update-file><file-name>readme.txt</file-name>"
				+ "<version>5.7.5</version><file-location>user-home</file-location>"
				+ "<download-path>" + HOST + "/client/updates/files/readme.txt</download-path>"
				+ "<os>all</os></update-file></update-log>");
		write(new File(updates, "notes.html"), "New album styles");
		write(new File(updates, "files/readme.txt"), "read me");

		menu("checkforupdates");
		Dialog offer = waitForDialog("Web Update");
		assertNotNull(find(offer, JLabel.class, "<html>New album styles"));
		clickIn(offer, "Cancel");

		// No program update now: the start-up update goes on to the templates and the masks.
		log.delete();
		write(new File(updates, "serverFile.xml"), "<DigitalTemplateVersion><TEMPLATE><ID>101</ID><VER>1</VER></TEMPLATE></DigitalTemplateVersion>");
		zip(new File(updates, "101"), "101/template.xml", "<template/>");
		write(new File(updates, "maskServerFile.xml"), "<MaskFileVersion><MASKFILE><ID>7</ID><VER>1</VER></MASKFILE></MaskFileVersion>");
		zip(new File(updates, "7"), "7/mask.xml", "<mask/>");

		LabUpdateManager.startUpdate(main);
		File templates = SystemPreferences.getDigitalTemplatesDir();
		waitFor(() -> new File(templates, "101/template.xml").exists(), 20000);
		waitFor(() -> new File(MaskSettingsDialog.getMaskDir(), "7/mask.xml").exists(), 20000);
		waitFor(() -> new File(templates, "localFile.xml").exists(), 5000);
		assertTrue(Files.readString(new File(templates, "localFile.xml").toPath()).contains("<ID>101</ID>"));

		// The next update fetches only the new mask 8; mask 7 is listed in the local mask file.
		File masks = MaskSettingsDialog.getMaskDir(), localMasks = new File(masks, "maskLocalFile.xml");
		waitFor(() -> localMasks.exists() && read(localMasks).contains("<ID>7</ID>"), 5000);
		write(new File(updates, "maskServerFile.xml"), "<MaskFileVersion><MASKFILE><ID>7</ID><VER>1</VER></MASKFILE>"
				+ "<MASKFILE><ID>8</ID><VER>1</VER></MASKFILE></MaskFileVersion>");
		zip(new File(updates, "7"), "7/mask.xml", "<mask again/>");
		zip(new File(updates, "8"), "8/mask.xml", "<mask/>");
		LabUpdateManager.startUpdate(main);
		waitFor(() -> read(localMasks).contains("<ID>8</ID>"), 20000);
		assertTrue(new File(masks, "8/mask.xml").exists());
		assertEquals("<mask/>", read(new File(masks, "7/mask.xml")));
	}

	@Test
	void anUpdateWithOneMoreVersionPartThanTheLoggedFileIsOffered() throws Exception {
		start();
		File updates = new File(standin.StandIns.start(), "updates/www.photo-service.example/client/updates");
		new File(standin.StandIns.start(), "updates/www.acme-imaging.example/studio/updates/labs/2/update_log.php").delete();
		write(new File(updates, SystemPreferences.version + "/update_log.php"), "<update-log><update-file>"
				+ "<file-name>notes.txt</file-name><version>5.7.5</version><file-location>user-home</file-location>"
				+ "<download-path>" + HOST + "/client/updates/files/notes.txt</download-path><os>all</os></update-file></update-log>");
		write(new File(SystemPreferences.userHome, "notes.txt.log"), "5.7");

		menu("checkforupdates");
		clickIn(waitForDialog("Web Update"), "Cancel");
	}

	private static String read(File f) {
		try {
			return Files.readString(f.toPath());
		} catch (Exception e) {
			return "";
		}
	}

	private static void write(File f, String text) throws Exception {
		f.getParentFile().mkdirs();
		Files.writeString(f.toPath(), text);
	}

	private static void zip(File f, String entry, String text) throws Exception {
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(f))) {
			out.putNextEntry(new ZipEntry(entry));
			out.write(text.getBytes());
		}
	}
}
