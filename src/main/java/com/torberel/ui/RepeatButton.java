package com.torberel.ui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.Timer;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * A button that keeps firing its action every interval milliseconds while it is held down.
 */
public class RepeatButton extends JButton {

	private final Timer timer;

	public RepeatButton(Icon icon, long interval) {
		super(icon);
		timer = new Timer((int) interval, new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				if (getModel().isArmed() && getModel().isPressed()) {
					fireActionPerformed(new ActionEvent(RepeatButton.this, ActionEvent.ACTION_PERFORMED, getActionCommand()));
				}
			}
		});
		// The first repeat waits a little longer, so a plain click fires once.
		timer.setInitialDelay((int) Math.max(interval * 5, 250));
		getModel().addChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent e) {
				if (getModel().isPressed() && !timer.isRunning()) timer.start();
				else if (!getModel().isPressed() && timer.isRunning()) timer.stop();
			}
		});
	}
}
