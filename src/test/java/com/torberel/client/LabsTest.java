package com.torberel.client;

import static com.torberel.client.OrderingFixture.*;
import static com.torberel.client.ShellFixture.*;
import static org.junit.jupiter.api.Assertions.*;

import com.torberel.utils.Lab;
import com.torberel.utils.LabUpdateManager;
import com.torberel.utils.SystemPreferences;
import com.torberel.utils.XmlUtils;

import java.awt.Dialog;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;

import javax.swing.JComboBox;
import javax.swing.JList;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Element;

/** Find More Labs (with the lab's update log), the lab chooser and the lab prefs. */
class LabsTest {

	@Test
	void findMoreLabsDownloadsTheLabAndTheChooserSwitchesToIt() throws Exception {
		ImageMain main = main();
		File labFile = new File(SystemPreferences.getLabCatalogDir(), "2.lab");
		labFile.delete();
		Lab.clearLabCache();

		// The chooser the program shows for a project without a lab.
		Thread chooser = new Thread(() -> new LabChooserDialog(main, "Lab Choice"));
		chooser.start();
		Dialog choose = waitForDialog("Choose A Lab");
		clickIn(choose, "Find More Labs");
		Dialog find = waitForDialog("Find More Labs");
		JList list = find(find, JList.class, null);
		SwingUtilities.invokeAndWait(() -> {
			for (int i = 0; i < list.getModel().getSize(); i++)
				if ("Northwind Photo Lab".equals(String.valueOf(list.getModel().getElementAt(i))))
					list.setSelectedIndex(i);
		});
		assertNotEquals(-1, list.getSelectedIndex(), "the stand-in's lab is listed");
		clickIn(find, "Add Selected Lab");
		waitFor(labFile::exists, 10000);
		assertTrue(Files.readString(labFile.toPath()).contains("<lab-id>2</lab-id>"));
		// The version of the first entry of the lab's update log (the stand-in's: the lab's settings) is logged beside the lab.
		File labLog = new File(labFile.getPath() + ".log");
		waitFor(labLog::exists, 10000);
		assertEquals("1.0", Files.readString(labLog.toPath()));
		waitFor(() -> !find.isShowing(), 10000);

		// Adding the lab again fetches it anew; its update log gets no second entry.
		clickIn(choose, "Find More Labs");
		Dialog again = waitForDialog("Find More Labs");
		JList list2 = find(again, JList.class, null);
		SwingUtilities.invokeAndWait(() -> {
			for (int i = 0; i < list2.getModel().getSize(); i++)
				if ("Northwind Photo Lab".equals(String.valueOf(list2.getModel().getElementAt(i))))
					list2.setSelectedIndex(i);
		});
		clickIn(again, "Add Selected Lab");
		waitFor(() -> !again.isShowing(), 10000);
		assertEquals("1.0", Files.readString(labLog.toPath()));

		JComboBox combo = find(choose, JComboBox.class, null);
		SwingUtilities.invokeAndWait(() -> {
			for (int i = 0; i < combo.getItemCount(); i++)
				if (combo.getItemAt(i) instanceof Lab && "2".equals(((Lab) combo.getItemAt(i)).getLabId()))
					combo.setSelectedIndex(i);
		});
		clickIn(choose, "Set Lab >");
		chooser.join(10000);
		assertEquals("2", main.getLab().getLabId());
		assertEquals("2", SystemPreferences.getLastSelectedLab());
		// So Check for Updates does not offer the lab's settings again.
		ArrayList updates = new LabUpdateManager(main).fetchUpdateList();
		assertFalse(updates != null && updates.stream().anyMatch(u -> "2.lab".equals(XmlUtils.getChildText((Element) u, "file-name"))));

		// The photographer's login for the lab is kept in the lab prefs.
		Lab lab = main.getLab();
		// In the order the lab login stores them (OrderCreator, MillersOrderTask): password, then account.
		lab.setPhotographerPassword("studio");
		lab.setPhotographerUserId("harbour");
		assertTrue(lab.savePrefs());
		File prefs = new File(SystemPreferences.getCurrentLabDir(), "PhotographerLabPrefs.xml");
		File offline = new File(SystemPreferences.getCurrentLabDir(), "PhotographerLabPrefs2.xml");
		File saved = prefs.exists() ? prefs : offline;
		assertTrue(Files.readString(saved.toPath()).contains("harbour"));
	}
}
