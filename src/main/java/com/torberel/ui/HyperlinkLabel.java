package com.torberel.ui;

import com.torberel.utils.BrowserLauncher;

import java.awt.Cursor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;

import javax.swing.JLabel;

/**
 * A label drawn as an underlined link. A click opens its URL (if any) in the system browser and
 * then tells the action listeners, with the label's action command.
 */
public class HyperlinkLabel extends JLabel {

	private String text;
	private String url;
	private String prefix = "";
	private String actionCommand;
	private ArrayList listeners = new ArrayList();

	/** A link that shows its own URL. */
	public HyperlinkLabel(String url) {
		this(url, url);
	}

	/** A link showing text (HTML allowed); url may be null for a link that only fires actions. */
	public HyperlinkLabel(String text, String url) {
		this.text = text;
		this.url = url;
		this.actionCommand = text;
		setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
		updateText();
		addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent e) {
				fireClicked();
			}
		});
	}

	/** HTML put before the link text, e.g. "&lt;font size=3&gt;". */
	public void setPrefix(String prefix) {
		this.prefix = prefix == null ? "" : prefix;
		updateText();
	}

	public void setActionCommand(String command) {
		actionCommand = command;
	}

	public void addActionListener(ActionListener l) {
		listeners.add(l);
	}

	public void removeActionListener(ActionListener l) {
		listeners.remove(l);
	}

	void fireClicked() {
		if (url != null) BrowserLauncher.openUrl(url);
		ActionEvent e = new ActionEvent(this, ActionEvent.ACTION_PERFORMED, actionCommand);
		Object[] ls = listeners.toArray();
		for (int i = 0; i < ls.length; i++) ((ActionListener) ls[i]).actionPerformed(e);
	}

	private void updateText() {
		setText("<html>" + prefix + "<font color=blue><u>" + text + "</u></font>");
	}
}
