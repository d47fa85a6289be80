/*
 * Frame whose constructor only passes the application object to CompositeDesignerFrame.
 */
package com.torberel.client.album.flush;

import com.torberel.client.ImageMain;

public class MainFlushPanel extends CompositeDesignerFrame {
	
	public MainFlushPanel (ImageMain app) {
		super (app) ;
	}
	
	

}
