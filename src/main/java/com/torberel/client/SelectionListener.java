/*
 * Declares callbacks for a CustomDialog being added or removed, plus a switch to enable or disable
 * the implementer.
 */
package com.torberel.client;

import com.torberel.ui.CustomDialog;

public interface SelectionListener {

	  public void onItemAdded(CustomDialog item);

	  public void onItemRemoved(CustomDialog item);
	    
	  public void setEnabled(boolean enabled);

}
