/*
 * A Swing tool bar, not floatable by default, laid out as a one-row TableLayout whose first column
 * fills the spare width. Buttons appended with addButton therefore line up at the right, and
 * addFirstButton puts one at the left. initLayout must run before either add method, and every
 * button reports its action command to the shared listener.
 */
package com.torberel.core.ui;

import info.clearthought.layout.TableLayout;

import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JToolBar;

class ButtonToolBar
    extends JToolBar {

    private static final long serialVersionUID = 0L;

	public static final int FLOATABLE_FLAG = 1;

	protected info.clearthought.layout.TableLayout layout;
	protected HelpFrame parentDialog;
	protected UiListener listener;

	public ButtonToolBar(HelpFrame parent, UiListener wrapper) {
		init(parent, wrapper, 0);
	}

	public ButtonToolBar(HelpFrame parent, UiListener wrapper, int flags) {
		init(parent, wrapper, flags);
	}

	private void init(HelpFrame parent, UiListener wrapper, int flags) {
		parentDialog = parent;
		listener = wrapper;
		// Any nonzero flag keeps the tool bar's default floatability.
		if (flags == 0) {
			setFloatable(false);
		}
	}

	public boolean initLayout() {
		layout = new info.clearthought.layout.TableLayout();
		if (layout != null) {
			setLayout(layout);
			layout.insertRow(0, TableLayout.PREFERRED);
			layout.insertColumn(0, TableLayout.FILL);
		}
		return(layout != null);
	}

	public void addButton(Icon buttonIcon, String buttonTip, String buttonAction) {
		// Appends a column after the last one. After initLayout there is one column, so the first
		// button goes to "1,0".
		int rightIndex = layout.getNumColumn();
		layout.insertColumn(rightIndex, TableLayout.PREFERRED);
		add(createButton(buttonIcon, buttonTip, buttonAction), String.valueOf(rightIndex) + ",0");
		doLayout();
	}

	public void addFirstButton(Icon buttonIcon, String buttonTip, String buttonAction) {
		layout.insertColumn(0, TableLayout.PREFERRED);
		add(createButton(buttonIcon, buttonTip, buttonAction), "0,0");
		doLayout();
	}
	private JComponent createButton(Icon buttonIcon, String buttonTip, String buttonAction) {
		JComponent button = new JButton(buttonIcon);
		((JButton)button).setBorderPainted(false);
		((JButton)button).setContentAreaFilled(false);
		((JButton)button).setToolTipText(buttonTip);
		((JButton)button).setActionCommand(buttonAction);
		((JButton)button).addActionListener(listener);
		// Non-opaque, with no border or content fill, so only the icon shows.
		button.setOpaque(false);
		return(button);
	}
}
