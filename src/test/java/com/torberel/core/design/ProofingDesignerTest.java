package com.torberel.core.design;

import static com.torberel.client.ShellFixture.*;
import static org.junit.jupiter.api.Assertions.*;

import com.torberel.client.ImageMain;
import com.torberel.client.OrderingFixture;
import com.torberel.client.proofing.ProofingFixture;
import com.torberel.core.ui.WizardDialog;

import java.awt.Window;
import java.lang.reflect.Field;

import javax.swing.JComboBox;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

/**
 * J51 (first step): Tools > Proofing, offered because the shipped catalog has a folio product,
 * opens the folio wizard; a new proof product is created from the name typed on its Product page.
 */
class ProofingDesignerTest {

	@Test
	void proofingWizardOpensAndCreatesAProofProduct() throws Exception {
		ImageMain main = ProofingFixture.start();
		OrderingFixture.project("Folio", 4, null);
		menu("folio-designer");
		Window wizard = waitFor(() -> {
			for (Window w : Window.getWindows())
				if (w instanceof WizardDialog && w.isShowing())
					return w;
			return null;
		}, 30000);
		Field field = ImageMain.class.getDeclaredField("designer");
		field.setAccessible(true);
		ProofingDesigner designer = (ProofingDesigner) field.get(main);
		try {
			assertNotNull(designer);
			assertTrue(designer.getMetadata().hasProofing());
			JComboBox products = waitFor(() -> find(wizard, JComboBox.class, null), 10000);
			SwingUtilities.invokeAndWait(() -> {
				((JTextField) products.getEditor().getEditorComponent()).setText("Smith Proofs");
				products.setSelectedItem("Smith Proofs");
			});
			FolioLayout folio = waitFor(() -> designer.getCurrentFolio(), 10000);
			assertEquals("Smith Proofs", folio.getName());
		} finally {
			SwingUtilities.invokeAndWait(() -> main.confirmDesignerClose());
			SwingUtilities.invokeAndWait(wizard::dispose);
		}
	}
}
