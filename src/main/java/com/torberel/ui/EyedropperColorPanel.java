package com.torberel.ui;

import com.torberel.utils.ResourceLoader;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.util.ArrayList;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.colorchooser.AbstractColorChooserPanel;

/**
 * The colour chooser's first panel: a button that starts picking a colour from the screen, a
 * swatch of the chosen colour and, when preview is on, a swatch of the colour under the mouse.
 */
public class EyedropperColorPanel extends AbstractColorChooserPanel {

	/** Told when a colour is chosen through setSelectedColor. */
	public interface ColorSelectionListener {
		public void colorSelected(Color c);
	}

	private final ArrayList listeners = new ArrayList();
	private final JButton eyedropperButton;
	private final JLabel selectedSwatch = swatch();
	private final JLabel previewSwatch = swatch();
	private final JLabel rgbLabel = new JLabel();
	private final JPanel previewPanel = new JPanel(new BorderLayout());
	private boolean previewEnabled = false;

	public EyedropperColorPanel() {
		Icon icon = ResourceLoader.loadImageIcon("eye_dropper.gif");
		eyedropperButton = new JButton("Pick from screen", icon);
		eyedropperButton.setToolTipText("Click, then click anywhere on the screen to take its colour (ESC cancels)");
	}

	private static JLabel swatch() {
		JLabel l = new JLabel();
		l.setOpaque(true);
		l.setPreferredSize(new Dimension(60, 40));
		l.setBorder(BorderFactory.createLineBorder(Color.gray));
		return l;
	}

	protected void buildChooser() {
		setLayout(new FlowLayout(FlowLayout.LEFT, 10, 10));
		add(eyedropperButton);
		JPanel selected = new JPanel(new BorderLayout());
		selected.add(new JLabel("Selected"), BorderLayout.NORTH);
		selected.add(selectedSwatch, BorderLayout.CENTER);
		selected.add(rgbLabel, BorderLayout.SOUTH);
		add(selected);
		previewPanel.add(new JLabel("Preview"), BorderLayout.NORTH);
		previewPanel.add(previewSwatch, BorderLayout.CENTER);
		previewPanel.setVisible(previewEnabled);
		add(previewPanel);
	}

	public void updateChooser() {
		Color c = getColorFromModel();
		if (c == null) return;
		selectedSwatch.setBackground(c);
		rgbLabel.setText("R: " + c.getRed() + "  G: " + c.getGreen() + "  B: " + c.getBlue());
	}

	public String getDisplayName() {
		return "Eyedropper";
	}

	public Icon getSmallDisplayIcon() {
		return null;
	}

	public Icon getLargeDisplayIcon() {
		return null;
	}

	public JButton getEyedropperButton() {
		return eyedropperButton;
	}

	public void setPreviewEnabled(boolean enabled) {
		previewEnabled = enabled;
		previewPanel.setVisible(enabled);
	}

	/** Shows the colour under the mouse while picking. */
	public void setPreviewColor(Color c) {
		previewSwatch.setBackground(c);
	}

	/** Makes c the chooser's colour and tells the listeners. */
	public void setSelectedColor(Color c) {
		if (getColorSelectionModel() != null) getColorSelectionModel().setSelectedColor(c);
		Object[] ls = listeners.toArray();
		for (int i = 0; i < ls.length; i++) ((ColorSelectionListener) ls[i]).colorSelected(c);
	}

	public void addColorSelectionListener(ColorSelectionListener l) {
		if (!listeners.contains(l)) listeners.add(l);
	}

	public void removeColorSelectionListener(ColorSelectionListener l) {
		listeners.remove(l);
	}
}
