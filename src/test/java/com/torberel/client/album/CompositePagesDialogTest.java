package com.torberel.client.album;

import static com.torberel.client.album.AlbumTestSupport.*;
import static org.junit.jupiter.api.Assertions.*;

import com.torberel.utils.ImageData;

import java.util.ArrayList;
import java.util.List;

import javax.swing.JDialog;
import javax.swing.JTextField;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** View > Composite Generator makes one composite per album page, named prefix_NN. */
class CompositePagesDialogTest {

	@BeforeAll
	static void startProgram() throws Exception {
		AlbumTestSupport.start();
	}

	static List<JTextField> fields(JDialog dialog) {
		List<JTextField> out = new ArrayList<JTextField>();
		find(dialog, c -> {
			if (c instanceof JTextField)
				out.add((JTextField) c);
			return false;
		});
		return out;
	}

	@Test
	void generatesACompositeForTheFirstPage() throws Exception {
		AlbumPanel album = createAlbum("Composites");
		MatPage page = (MatPage) album.getPages().get(1);
		drop(page, images.get(3));
		// A side emptied with Clear Side is generated as well.
		AlbumPanelTest.menu(page, "Clear Side");
		int before = project.getCompositeGroup().getImages().size();

		later(() -> new CompositePagesDialog(main, project, album));
		JDialog dialog = dialogWith("Generate Composite Pages");
		List<JTextField> f = fields(dialog); // name prefix, start, end, opacity
		assertEquals("Composites", f.get(0).getText());

		// A start page of 0 is refused.
		onEdt(() -> f.get(1).setText("0"));
		press(dialog, "Generate Pages");
		JDialog refused = dialogWith("Incorrect Start Page Value");
		onEdt(() -> refused.dispose());

		onEdt(() -> {
			f.get(1).setText("1");
			f.get(2).setText("1");
		});
		press(dialog, "Generate Pages");
		JDialog done = dialogWith("generated successfully");
		onEdt(() -> done.dispose());
		waitFor(() -> project.getCompositeGroup().getImages().size() == before + 1, 30);
		boolean named = false;
		for (Object o : project.getCompositeGroup().getImages())
			named |= ((ImageData) o).getName3().startsWith("Composites_");
		assertTrue(named);
		closeDialogs();

		// Generating the same first page again would reuse that composite's name, so it is refused.
		later(() -> new CompositePagesDialog(main, project, album));
		JDialog again = dialogWith("Generate Composite Pages");
		List<JTextField> g = fields(again);
		onEdt(() -> {
			g.get(1).setText("1");
			g.get(2).setText("1");
		});
		press(again, "Generate Pages");
		JDialog conflict = dialogWith("would conflict with the name");
		onEdt(() -> conflict.dispose());
		assertEquals(before + 1, project.getCompositeGroup().getImages().size());
		closeDialogs();
		onEdt(() -> main.getAlbumPanel().closeAlbum());
	}
}
