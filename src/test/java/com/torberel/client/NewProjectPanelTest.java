package com.torberel.client;

import static com.torberel.client.ShellFixture.*;
import static org.junit.jupiter.api.Assertions.*;

import com.torberel.utils.Lab;
import com.torberel.utils.ResourceLoader;
import com.torberel.utils.SystemPreferences;

import java.awt.Dialog;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.junit.jupiter.api.Test;

/** J2: File > New Project, refusing an empty name, then the lab choice and Add Images. */
class NewProjectPanelTest {

	@Test
	void newProjectRefusesAnEmptyNameThenCreatesAndOpensTheProject() throws Exception {
		ImageMain main = start();
		// The lab catalog holds the demo lab, as Find More Labs leaves it.
		try (InputStream lab = ResourceLoader.openResource("lab.xml")) {
			Files.copy(lab, new File(SystemPreferences.getLabCatalogDir(), "1.lab").toPath(),
					StandardCopyOption.REPLACE_EXISTING);
		}
		Lab.clearLabCache();

		menu("newproject");
		Dialog panel = waitForDialog("New Project");
		clickIn(panel, "next");
		Dialog refused = waitForDialog("Project Name");
		assertTrue(message(refused).contains("enter a name"));
		clickIn(refused, "OK");
		assertTrue(panel.isShowing());

		setText(panel, "projectname", "Smith Wedding");
		clickIn(panel, "next");
		Dialog labs = waitForDialog("Choose A Lab");
		clickIn(labs, "Add Images >");
		clickIn(waitForDialog("Demo Lab Warning"), "Continue");
		Dialog addImages = waitForDialog("Add Images");
		clickIn(addImages, "close");

		waitFor(() -> main.getProject() != null, 10000);
		assertEquals("Smith Wedding", main.getProject().getProjectName());
		String record = Files.readString(new File(SystemPreferences.getProjectNameFilesDir(),
				main.getProject().getProjectDir().getName()).toPath());
		assertTrue(record.startsWith("Smith Wedding|-|-|1|-|-|"));
	}
}
