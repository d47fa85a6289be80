package com.torberel.ui;

import java.awt.Component;
import java.awt.event.ActionListener;

import javax.swing.JColorChooser;
import javax.swing.JDialog;

/**
 * Builds the colour chooser dialog on old (1.4) Java runtimes.
 */
public class ColorDialogFactory {

	public static JDialog createDialog(Component c, String title, boolean modal, JColorChooser chooser,
	                                   ActionListener ok, ActionListener cancel) {
		return JColorChooser.createDialog(c, title, modal, chooser, ok, cancel);
	}
}
