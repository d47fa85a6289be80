package com.torberel.core.ui;

/**
 * What a wizard step offers: prepare and release around its use, and canGoBack and canGoNext
 * before the wizard moves.
 */
interface Project2 {
	public boolean prepare();
	public boolean release();

	public boolean canGoBack();
	public boolean canGoNext();
}
