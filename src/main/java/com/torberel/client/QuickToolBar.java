/*
 * Floating, non-modal tool window shown over the owning ImageMain frame, with two toggles that
 * switch the owner into album-building or filing mode and a button that calls the owner's
 * openProofOrdering. The toggles start in the same state as the owner's matching menu items. Each
 * click is routed by component name to the matching owner call. Closing the window from its title
 * bar also clears the owner's menu checkbox and its reference to this toolbar.
 */
package com.torberel.client;

import com.torberel.utils.SystemPreferences;

import java.awt.Component;
import java.awt.GridLayout;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;

public class QuickToolBar extends JToolBar implements WindowListener, ActionListener
{
	private JDialog dialog = null;
	private ImageMain owner = null;
	
	public JToggleButton buildAlbumButton = null;
	public JToggleButton filingButton = null;
	public JButton templateButton = null;
	
	/**
	 * Holds the three buttons; this separate, non-floatable bar is what goes into the dialog, not
	 * the QuickToolBar instance itself.
	 */
	private JToolBar toolBar = null;
	
	public QuickToolBar(ImageMain own)
	{
		owner = own;
		
		String title = "Quick Tools";
		if(SystemPreferences.isMacOs)
			title = "  Tools";
		
		dialog = new JDialog(owner, title, false);
		dialog.addWindowListener(this);
		dialog.getContentPane().setLayout(new GridLayout(1,1,10,10));
		dialog.setResizable(false);
		
		int pad = 5;
		toolBar = new JToolBar();
		toolBar.setFloatable(false);
		
		buildAlbumButton = new JToggleButton("Album Builder");
		buildAlbumButton.setName("buildalbum");
		buildAlbumButton.addActionListener(this);
		// The starting state copies the owner's album menu item so that toolbar and menu agree
		// when the window opens.
		buildAlbumButton.setSelected(owner.albumItem.isSelected());
		SwingReflectionHelper.setFocusable(buildAlbumButton, false);
		toolBar.add(buildAlbumButton);
		
		filingButton = new JToggleButton("Filing / Grouping");
		filingButton.setName("filinggrouping");
		filingButton.addActionListener(this);
		filingButton.setSelected(owner.filingItem.isSelected());
		SwingReflectionHelper.setFocusable(filingButton, false);
		toolBar.add(filingButton);

		templateButton = new JButton("Composite Designer");
		templateButton.setName("templatedesigner");
		templateButton.addActionListener(this);
		SwingReflectionHelper.setFocusable(templateButton, false);
		toolBar.add(templateButton);
				
		dialog.getContentPane().add(toolBar);
		
		Rectangle parentBounds = owner.getBounds();
		int verticalOffset = 20;
		if(SystemPreferences.isMacOs)
			verticalOffset = 10;
		
		// Places the dialog 320 px left of the owner's right edge and just below its top; e.g. an
		// owner at x=100 with width 1000 gives x = 1000 - 320 + 100 = 780, and y is the owner's y
		// plus 20 (10 on Mac).
		dialog.setLocation((int)(parentBounds.getWidth() - 320 + parentBounds.getX()), (int) (parentBounds.getY() + verticalOffset));
		dialog.pack();
		dialog.setVisible(true);
		
		SwingReflectionHelper.setFocusable(dialog, false);
	}
	
	public void actionPerformed(ActionEvent e)
	{
		Component source = (Component) e.getSource();
		String name = source.getName();
		// Dispatches on the name set in the constructor rather than comparing against the button
		// fields.
		if(name.equals("buildalbum"))
		{
			// Only turning album mode on while the trial is near its end goes through the trial
			// check, and a refused check deselects the toggle instead of entering album mode;
			// turning it off always reaches setAlbumMode(false).
			if(buildAlbumButton.isSelected() && FeatureFlags.isAlbumBuilderTrialNearEnd())
			{
				if(FeatureFlags.checkAlbumBuilderTrial(owner))
					owner.setAlbumMode(buildAlbumButton.isSelected());
				else
					buildAlbumButton.setSelected(false);
			}
			else
			{
				owner.setAlbumMode(buildAlbumButton.isSelected());
			}
		}
		else if(name.equals("filinggrouping"))
		{
			owner.setFilingMode(filingButton.isSelected());
		}
		else if(name.equals("templatedesigner"))
		{
			owner.openProofOrdering();
		}
	}
	
	public void close()
	{
		// Disposes only the dialog; unlike windowClosing, it leaves the owner's menu item and
		// quickTools field as they are.
		dialog.dispose();
	}
	
	public void windowClosing(WindowEvent e)
	{
		// Keeps the owner's menu checkbox and quickTools field in step with the window going away.
		owner.quickToolsItem.setSelected(false);
		owner.quickTools = null;
		dialog.dispose();
	}

	public void windowOpened(WindowEvent e)
	{
	}

	public void windowIconified(WindowEvent e)
	{
	}

	public void windowDeiconified(WindowEvent e)
	{
	}

	public void windowDeactivated(WindowEvent e)
	{
	}

	public void windowClosed(WindowEvent e)
	{		
	}

	public void windowActivated(WindowEvent e)
	{
	}
}
