package com.torberel.utils;

import static com.torberel.client.ShellFixture.*;
import static org.junit.jupiter.api.Assertions.*;

import com.torberel.client.ImageMain;
import com.torberel.client.OrderingFixture;
import com.torberel.client.album.AlbumCatalog;
import com.torberel.client.album.AlbumDataStore;
import com.torberel.client.album.flush.TemplateCatalog;
import com.torberel.client.labtemplates.LabTemplateGroup;

import java.io.File;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

/** From a fresh start: Check for Updates on lab 2 brings its album companies and template groups. */
class LabDataUpdateTest {

	@Test
	void labUpdateInstallsTheAlbumCompaniesAndTheTemplateGroups() throws Exception {
		ImageMain main = start();
		Lab lab = OrderingFixture.installLab("2");
		SwingUtilities.invokeAndWait(() -> main.setLab(lab));

		menu("checkforupdates");
		clickIn(waitForDialog("Web Update"), "Update");
		// The program then asks to restart (the lab's settings came too); the test ends before that.
		waitForDialog("Download Complete!");

		// The New Album wizard offers the companies of the lab's AlbumCompanies folder.
		new AlbumCatalog(SystemPreferences.getAlbumCompaniesDir().getAbsolutePath());
		assertTrue(AlbumDataStore.getInstance().getCompanies().containsKey("Generic"));
		assertTrue(new File(SystemPreferences.getAlbumCompaniesDir(), "Generic/Generic_10x8.xml").isFile());
		// The Digital Products tab reads the lab's template groups.
		File group = new File(SystemPreferences.getLabTemplatesDir(), "Groups/Cards.xml");
		assertEquals("Greeting Cards", new LabTemplateGroup(group, new TemplateCatalog("2")).toString());
	}
}
