package com.torberel.client.projectionsales;

import static com.torberel.client.ShellFixture.*;
import static org.junit.jupiter.api.Assertions.*;

import com.torberel.client.ImageMain;
import com.torberel.client.ImageProject;
import com.torberel.client.OrderingFixture;
import com.torberel.client.proofing.ProofingFixture;
import com.torberel.utils.ImageData;

import java.awt.Dialog;
import java.awt.Window;

import javax.swing.AbstractButton;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

/**
 * The Light Table's Projection button opens the projection window (during the Projection
 * Sales trial, which the program starts with) on the selected image; its quantity reaches the order.
 */
class ProjectionSalesWindowTest {

	private static ProjectionSalesWindow window() {
		for (Window w : Window.getWindows())
			if (w instanceof ProjectionSalesWindow && w.isShowing())
				return (ProjectionSalesWindow) w;
		return null;
	}

	@Test
	void projectionShowsTheImageAndItsQuantityReachesTheOrder() throws Exception {
		ImageMain main = ProofingFixture.start();
		ImageProject project = OrderingFixture.project("Projection", 2, null);
		ImageData image = (ImageData) OrderingFixture.images(project).get(0);
		SwingUtilities.invokeAndWait(() -> main.getLightTablePanel().selectImage(image));

		click(find(main.getLightTablePanel(), AbstractButton.class, " Projection "));
		ProjectionSalesWindow window = waitFor(() -> {
			for (Window w : Window.getWindows())
				if (w instanceof Dialog && w.isShowing() && message((Dialog) w) != null
						&& message((Dialog) w).contains("Projection Sales"))
					clickIn((Dialog) w, "Continue");
			return window();
		}, 30000);
		try {
			// The projection shows the selected image in the print-size view.
			assertSame(image, waitFor(() -> {
				return window.getCompositeEditor().getComposite() != null
						&& !window.getCompositeEditor().getComposite().getImages().isEmpty()
						? window.getCompositeEditor().getComposite().getImages().get(0) : null;
			}, 20000));
			// ... and that view is on screen, not laid out 0x0.
			waitFor(() -> !window.getCompositeEditor().getComposite().getVisibleRect().isEmpty(), 20000);

			JTextField quantity = waitFor(() -> find(window, JTextField.class, null), 10000);
			// A harmless mistake: a quantity must be a whole number.
			SwingUtilities.invokeAndWait(() -> quantity.setText("two"));
			clickIn(waitForDialog("Invalid Entry"), "OK");
			SwingUtilities.invokeAndWait(() -> quantity.setText("3"));
			assertEquals(3, (int) waitFor(() -> {
				int q = project.getCurrentOrder().getQuantity(image, window.getSelectedProduct());
				return q == 3 ? q : null;
			}, 20000));
		} finally {
			SwingUtilities.invokeAndWait(window::dispose);
		}
	}
}
