/*
 * Declares how long-running work reports progress: start with a maximum, step, set text or a
 * label, hide them, and keep a running flag that callers can test, set, clear, or combine with
 * andRunning. getContext exposes the HelpFrame the view belongs to.
 */
package com.torberel.core.ui.common;

import com.torberel.core.ui.HelpFrame;

public interface ProgressView
{
	public void startProgress(int aValue);

	public void stepProgress(int aValue);

	public void setProgressText(String aValue);

	public void showLabel(String aValue);

	public void hideProgress();

	public void hideLabel();

	public void markStopped();

	public void markRunning();

	public boolean isRunning();

	public boolean andRunning(boolean aValue);

	public int getProgress();

	public int getMaxProgress();

	public HelpFrame getContext();
}
