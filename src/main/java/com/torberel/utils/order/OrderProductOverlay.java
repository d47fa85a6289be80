/*
 * An order product that can show itself over a window, write itself as an XML element and give its
 * key.
 */
package com.torberel.utils.order;

import java.awt.Window;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public interface OrderProductOverlay
{
	String IMAGE_OVERLAY_TYPE = "image-overlay";
	String ORDER_PRODUCT_TYPE = "order-product";
	String PRODUCT_TYPE_ATTRIBUTE = "product-type";

	void show(boolean show, Window owner);

	Element toElement(Document result);
	
	String getKey();

}
