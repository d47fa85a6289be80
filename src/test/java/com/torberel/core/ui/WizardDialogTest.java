package com.torberel.core.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;

import javax.swing.AbstractButton;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

import com.torberel.core.ui.common.WarningDialog;
import com.torberel.utils.ResourceLoader;

class WizardDialogTest {

	private static AbstractButton find(Container c, String textOrCommand) {
		for (Component child : c.getComponents()) {
			if (child instanceof AbstractButton && (textOrCommand.equals(((AbstractButton) child).getText())
					|| textOrCommand.equals(((AbstractButton) child).getActionCommand()))) {
				return (AbstractButton) child;
			}
			if (child instanceof Container) {
				AbstractButton b = find((Container) child, textOrCommand);
				if (b != null) return b;
			}
		}
		return null;
	}

	private static void onEdt(Runnable r) throws Exception {
		SwingUtilities.invokeAndWait(r);
	}

	@Test
	void wizardBuiltLikeTheProofingDesignerStepsForwardAndShowsItsHelp() throws Exception {
		WizardDialog[] holder = new WizardDialog[1];
		TabbedFormPanel[] steps = new TabbedFormPanel[1];
		onEdt(() -> {
			// The order of calls is the one ProofingDesigner.hasPendingWork uses.
			WizardDialog frame = holder[0] = new WizardDialog("Proofing", "icon-designer-folio.gif");
			TabbedFormPanel step = steps[0] = new TabbedFormPanel(frame.stepListener);
			step.addPage(new FormPanel("Product"));
			step.addPage(new FormPanel("Options"));
			frame.setStep(step);
			frame.setMinimumSize(300, 600);
			frame.initComponents();
			frame.addHelpButton(ResourceLoader.loadImageIcon("help-tool.png"), "Show Help", "show-help");
			frame.setDefaultSize(650, 600);
			frame.setBannerSize(650, 500);
			frame.setPreferredSize(650, 600);
			frame.setSize(650, 600);
			frame.layoutButtons();
			frame.layoutControls();
			frame.finishLayout();
			step.showSingle();
			frame.setVisible(true);
		});
		WizardDialog frame = holder[0];
		try {
			onEdt(() -> {
				assertNotNull(frame.getIconImage());
				AbstractButton back = find(frame.getContentPane(), "Back");
				AbstractButton next = find(frame.getContentPane(), "Next");
				assertFalse(back.isVisible());

				next.doClick();
				assertEquals("Options", steps[0].getSelectedPage().getTitle());
				assertTrue(back.isVisible() && back.isEnabled());
				assertFalse(next.isEnabled());

				frame.showHelpPage("folio-wizard-1.htm");
				AbstractButton help = find(frame.getContentPane(), "show-help");
				help.doClick();
				assertTrue(frame.isFullHelpMode());
				// The help pane opens beside the steps, which keep their width.
				assertTrue(steps[0].getWidth() > 300, "step width " + steps[0].getWidth());
				help.doClick();
				assertTrue(frame.isMainMode());
			});
			// The help page loads in the background.
			String[] page = new String[1];
			for (int i = 0; i < 50 && page[0] == null; i++) {
				Thread.sleep(100);
				onEdt(() -> page[0] = frame.helpView.getPage() == null ? null : frame.helpView.getPage().toString());
			}
			assertTrue(page[0].endsWith("help/folio-wizard-1.htm"), page[0]);

			onEdt(() -> {
				// The step's message box: OK accepts, Cancel cancels.
				WarningDialog ok = new WarningDialog(null, frame, "Replace the layout?", "Save");
				assertEquals("WARNING - Save !", ok.getTitle());
				ok.ensureBuilt();
				// OK and Cancel sit side by side below the message, each with its size.
				AbstractButton okButton = find(ok.getContentPane(), "OK"), cancelButton = find(ok.getContentPane(), "Cancel");
				Component bar = okButton.getParent(), content = bar.getParent().getComponent(0);
				assertTrue(okButton.getWidth() > 0 && cancelButton.getWidth() > 0 && okButton.getY() == cancelButton.getY()
						&& bar.getY() >= content.getY() + content.getHeight(), "OK/Cancel bar");
				find(ok.getContentPane(), "OK").doClick();
				assertTrue(ok.isAccepted());
				WarningDialog cancel = new WarningDialog(null, frame, "Replace the layout?", "Save");
				cancel.ensureBuilt();
				find(cancel.getContentPane(), "Cancel").doClick();
				assertTrue(cancel.isCancelled());
				ok.dispose();
				cancel.dispose();
			});
		} finally {
			onEdt(frame::dispose);
		}
	}
}
