/*
 * Contract for panes that prepare, release and report whether back or next navigation is allowed.
 */
package com.torberel.core.ui;

interface WizardPane {
	public boolean prepare();
	public boolean release();

	public boolean canGoBack();
	public boolean canGoNext();
}
