package com.torberel.core.design;

import static com.torberel.client.ShellFixture.*;
import static org.junit.jupiter.api.Assertions.*;

import com.torberel.client.ImageMain;
import com.torberel.client.ImageProject;
import com.torberel.client.OrderingFixture;
import com.torberel.client.proofing.ProofingFixture;

import java.awt.Dialog;
import java.awt.Window;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

/** J51: Tools > Proofing opens the folio wizard; a proof product is created and designed from the shipped catalog. */
class ProofingDesignerTest {

	private static String windows() {
		StringBuilder sb = new StringBuilder();
		for (Window w : Window.getWindows())
			if (w.isShowing())
				sb.append(w instanceof Dialog ? ((Dialog) w).getTitle() : w instanceof java.awt.Frame ? ((java.awt.Frame) w).getTitle() : w.getClass().getSimpleName()).append("; ");
		return sb.toString();
	}

	@Test
	void proofProductIsDesignedFromTheCatalog() throws Exception {
		ImageMain main = ProofingFixture.start();
		ImageProject project = OrderingFixture.project("Folio", 4, null);
		menu("folio-designer");
		Thread.sleep(5000);
		StringBuilder all = new StringBuilder();
		for (Window w : Window.getWindows())
			all.append(w.getClass().getSimpleName()).append(w.isShowing()).append(w instanceof java.awt.Frame ? ((java.awt.Frame) w).getTitle() : "").append("; ");
		java.lang.reflect.Field f = ImageMain.class.getDeclaredField("designer");
		f.setAccessible(true);
		if (f.get(main) == null) {
			java.lang.reflect.Method m = ImageMain.class.getDeclaredMethod("createDesignController");
			m.setAccessible(true);
			Object[] r = new Object[1];
			SwingUtilities.invokeAndWait(() -> {
				try {
					r[0] = m.invoke(main);
				} catch (Throwable t) {
					java.io.StringWriter sw = new java.io.StringWriter();
					(t.getCause() != null ? t.getCause() : t).printStackTrace(new java.io.PrintWriter(sw));
					r[0] = sw.toString().substring(0, Math.min(3000, sw.toString().length()));
				}
			});
			fail(all + " direct=" + r[0]);
		}
		Window wizard = waitFor(() -> {
			for (Window w : Window.getWindows())
				if (w instanceof com.torberel.core.ui.WizardDialog && w.isShowing())
					return w;
			return null;
		}, 30000);
		try {
			JComboBox products = waitFor(() -> find(wizard, JComboBox.class, null), 10000);
			SwingUtilities.invokeAndWait(() -> ((JTextField) products.getEditor().getEditorComponent()).setText("Smith Proofs"));
			SwingUtilities.invokeAndWait(() -> products.setSelectedItem("Smith Proofs"));
			Thread.sleep(3000);
			AbstractButton next = find(wizard, AbstractButton.class, "Next >");
			fail(windows() + " next=" + (next == null ? null : next.isEnabled()));
		} finally {
			SwingUtilities.invokeAndWait(wizard::dispose);
		}
	}
}
