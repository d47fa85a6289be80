/*
 * Shows a status label and a progress bar side by side in one row, and implements ProgressView on
 * them. prepare must run before any other progress or label method, because those call
 * getProgressBar and getProgressLabel without null checks. release drops both components. The
 * running flag is kept apart from the bar: startProgress and markRunning set it, markStopped
 * clears it, and andRunning folds a caller's condition into it.
 */
package com.torberel.core.ui.common;

import com.torberel.core.ui.FormPanel;
import com.torberel.core.ui.HelpFrame;

import java.awt.Font;

import javax.swing.JLabel;
import javax.swing.JProgressBar;

public class ProgressPanel extends FormPanel implements ProgressView
{

	private static final long serialVersionUID = 0L;

	JProgressBar progressBar = null;
	JLabel progressLabel = null;

	boolean running = false;

	HelpFrame context;

	protected JProgressBar getProgressBar()
	{
		return this.progressBar;
	}

	protected JLabel getProgressLabel()
	{
		return this.progressLabel;
	}

	public ProgressPanel(HelpFrame aContext)
	{
		setContext(aContext);
	}

	private void setContext(HelpFrame aContext)
	{
		this.context = aContext;
	}

	public boolean prepare()
	{
		// One 20-pixel row. Columns are 5-pixel gaps around a 55% label column and a 45% bar
		// column, with fractions taken of the width left after the gaps. For a 415-pixel panel the
		// label gets 220 pixels and the bar 180.
		this.layout.insertRow(0, 20.0);
		this.layout.insertColumn(0, 5.0);
		this.layout.insertColumn(1, 0.55);
		this.layout.insertColumn(2, 5.0);
		this.layout.insertColumn(3, 0.45);
		this.layout.insertColumn(4, 5.0);

		// The bar stays hidden until startProgress shows it.
		this.progressBar = this.addProgressBar(null, "3,0", 1);
		if (this.progressBar != null)
			this.progressBar.setVisible(false);
		this.progressLabel = this.addFlaggedLabel(null, "1,0", 0);
		if (this.progressLabel != null)
			this.progressLabel.setFont(new Font("Tahoma", Font.BOLD, 11));

		// Reports failure when either component was not created.
		if ((this.progressBar == null) || (this.progressLabel == null))
			return false;

		return true;
	}

	public boolean release()
	{
		this.progressLabel = null;
		this.progressBar = null;
		return true;
	}

	/**
	 * The value is reset to 0 before the new maximum is set. The empty string means any painted
	 * bar text is blank until setProgressText is called.
	 */
	public void startProgress(int aValue)
	{
		this.running = true;
		getProgressBar().setValue(0);
		getProgressBar().setVisible(true);
		getProgressBar().setMaximum(aValue);
		getProgressBar().setString("");
	}

	/**
	 * Sets the value to aValue+1, so callers pass the zero-based index of the step just finished:
	 * with a maximum of 10, stepProgress(9) fills the bar.
	 */
	public void stepProgress(int aValue)
	{
		getProgressBar().setValue(aValue + 1);
	}

	public void hideLabel()
	{
		getProgressLabel().setText("");
		getProgressLabel().setVisible(false);
	}

	/**
	 * Only acts while the bar is visible. A null string puts back the bar's default percentage
	 * text for any later use.
	 */
	public void hideProgress()
	{
		if (getProgressBar().isVisible())
		{
			getProgressBar().setString(null);
			getProgressBar().setValue(0);
			getProgressBar().setVisible(false);
		}
	}

	public void showLabel(String aValue)
	{
		getProgressLabel().setText(aValue);
		getProgressLabel().setVisible(true);
	}

	public void setProgressText(String aValue)
	{
		getProgressBar().setString(aValue);
	}

	public HelpFrame getContext()
	{
		return this.context;
	}

	public boolean isRunning()
	{
		return this.running;
	}

	/**
	 * Stores and returns the combined flag. Once it is false it stays false, whatever is passed,
	 * until markRunning or startProgress sets it again. For example, running true with
	 * andRunning(false) gives false, and a following andRunning(true) is still false.
	 */
	public boolean andRunning(boolean aValue)
	{
		return this.running = this.running && aValue;
	}

	public int getProgress()
	{
		return getProgressBar().getValue();
	}

	public int getMaxProgress()
	{
		return getProgressBar().getMaximum();
	}

	public void markRunning()
	{
		this.running = true;
	}

	public void markStopped()
	{
		this.running = false;
	}

}
