package com.torberel.client.album;

import static com.torberel.client.album.AlbumTestSupport.*;
import static org.junit.jupiter.api.Assertions.*;

import java.io.File;

import javax.swing.JDialog;
import javax.swing.JList;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** New Album wizard, Open, Edit, Close Album and Manage Albums (delete) on the Album Builder. */
class AlbumBuilderFrameTest {

	@BeforeAll
	static void startProgram() throws Exception {
		AlbumTestSupport.start();
	}

	@Test
	void newOpenEditCloseAndDeleteAlbum() throws Exception {
		AlbumBuilderFrame frame = main.getAlbumPanel();

		// The wizard refuses to go on without a name.
		JDialog wizard = startWizard();
		chooseAlbum(wizard);
		press(wizard, "Next >");
		JDialog warning = dialogWith("Please enter a name for the album.");
		onEdt(() -> warning.dispose());
		finishWizard(wizard, "Wedding");

		AlbumPanel album = frame.getAlbum();
		assertNotNull(album);
		String id = album.getAlbumProperty("AlbumID");
		File albums = new File(project.getProjectDir(), "Albums");
		assertTrue(new File(albums, "AlbumNames/" + id).isFile());
		File albumFile = new File(albums, id + "/" + id + ".album");
		assertTrue(albumFile.isFile());
		assertEquals("GEN_CL_10x8", album.getAlbumProperty("AlbumSizeID"));

		onEdt(() -> frame.closeAlbum());
		assertNull(frame.getAlbum());

		// File > Open Album lists the album by name and opens it again.
		later(() -> new OpenAlbumPanel(frame));
		JDialog open = dialogWith("Open Album");
		JList list = (JList) find(open, c -> c instanceof JList);
		assertEquals("Wedding", list.getModel().getElementAt(0));
		press(open, "Open");
		waitFor(() -> frame.getAlbum() != null, 20);
		assertEquals(id, frame.getAlbum().getAlbumProperty("AlbumID"));
		assertEquals("Wedding", frame.getAlbum().getAlbumProperty("AlbumNameID"));

		// File > Edit Album reruns the wizard on the album's spec; the new name replaces the old.
		later(() -> new NewAlbumWizard(frame, frame.getAlbum()).showDialog(false));
		finishWizard(dialogWith("New Album"), "Wedding Day");
		waitFor(() -> frame.getAlbum() != null && "Wedding Day".equals(frame.getAlbum().getAlbumProperty("AlbumNameID")), 20);
		assertEquals("Wedding Day", java.nio.file.Files.readAllLines(new File(albums, "AlbumNames/" + id).toPath()).get(0));
		assertEquals(id, frame.getAlbum().getAlbumProperty("AlbumID"));

		// File > Manage Albums deletes it, after the confirmation, and closes it.
		later(() -> new ManageAlbumsPanel(main));
		JDialog manage = dialogWith("Manage Albums");
		JList names = (JList) find(manage, c -> c instanceof JList);
		onEdt(() -> names.setSelectedValue("Wedding Day", false));
		press(manage, "<html>Delete Album");
		JDialog confirm = dialogWith("Are you sure?");
		press(confirm, "Delete Album");
		waitFor(() -> !new File(albums, id).exists(), 20);
		assertFalse(new File(albums, "AlbumNames/" + id).exists());
		waitFor(() -> frame.getAlbum() == null, 20);
		onEdt(() -> manage.dispose());
	}

	@Test
	void anEmptyPrefixGivesAllTheSizeDescriptions() throws Exception {
		JDialog wizard = startWizard();
		chooseAlbum(wizard);
		AlbumDataStore store = AlbumDataStore.getInstance();
		java.util.Map all = store.getPageMaps("");
		assertFalse(store.getPageKeys().isEmpty());
		for (Object key : store.getPageKeys())
			assertNotNull(((java.util.Map) all.get(key)).get("SizeDescription"), (String) key);
		press(wizard, "Cancel");
	}

	@Test
	void albumWithCoverColourAndNotesOpens() throws Exception {
		JDialog wizard = startWizard();
		chooseAlbum(wizard);
		javax.swing.JTextArea notes = (javax.swing.JTextArea) find(wizard, c -> c instanceof javax.swing.JTextArea);
		onEdt(() -> notes.setText("Bride's family first"));
		javax.swing.JTextField name = (javax.swing.JTextField) find(wizard, c -> c instanceof javax.swing.JTextField);
		onEdt(() -> name.setText("Covered"));
		press(wizard, "Next >");
		// Back on step 1, the size prompt takes Next away again until a size is chosen.
		press(wizard, "< Back");
		choose(wizard, "albumsizeselected", "Select...");
		assertFalse(button(wizard, "Next >").isEnabled());
		choose(wizard, "albumsizeselected", "10 x 8");
		press(wizard, "Next >");
		// Step 2: a leather cover in brown with gold gilding.
		choose(wizard, "albumcoverselected", "Leather");
		choose(wizard, "albumcovercolorselected", "Brown");
		choose(wizard, "albumimprintingcolorselected", "Gold");
		press(wizard, "Next >");
		press(wizard, "Finish");
		waitFor(() -> !wizard.isShowing(), 20);

		AlbumPanel album = main.getAlbumPanel().getAlbum();
		assertNotNull(album);
		assertEquals("Covered", album.getAlbumProperty("AlbumNameID"));
		assertEquals("Bride's family first", album.getAlbumProperty("AlbumNotesID"));
		onEdt(() -> main.getAlbumPanel().closeAlbum());
	}
}
