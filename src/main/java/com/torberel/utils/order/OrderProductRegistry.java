/*
 * Keeps order product overlays per image, then per crop set and print size, and writes them back
 * into XML. The outer map goes from an image key to an ImagesProducts. Its own map goes from a
 * "cropSetId:printId" key to a map of product key to overlay. add and addAll create levels on
 * demand, find and remove follow the same path, and remove drops a level once it is empty. addAll
 * builds overlays from XML elements through parseOverlay, and appendTo writes them under an
 * image-products element.
 */
package com.torberel.utils.order;

import com.torberel.client.OrderProcessor;
import com.torberel.utils.CropSet;
import com.torberel.utils.ImageData;
import com.torberel.utils.PrintSize;
import com.torberel.utils.XmlUtils;

import java.util.Collection;
import java.util.HashMap;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class OrderProductRegistry {

	/**
	 * add, find and remove key this map by imageData.getStorageKey(), while addAll and appendTo
	 * take the key directly, so callers must pass the same value for one image to reach one entry.
	 */
	private HashMap productsByKey = new HashMap();

	private OrderProcessor client = null;

	public OrderProductRegistry(OrderProcessor client) {
		this.client = client;
	}

	public void add(ImageData imageData, CropSet crop, PrintSize print,
			OrderProductOverlay product) {
		// find product list based on image data
		ImagesProducts products = (ImagesProducts) productsByKey.get(imageData
				.getStorageKey());
		if (products == null) {
			products = new ImagesProducts();
			productsByKey.put(imageData.getStorageKey(), products);
		}

		// A product with the same key under the same crop and print replaces the earlier one.
		products.put(crop, print, product);
	}

	public OrderProductOverlay find(ImageData imageData, CropSet crop,
			PrintSize print, String productId) {
		ImagesProducts products = (ImagesProducts) productsByKey.get(imageData
				.getStorageKey());

		if (products == null)
			return null;

		return products.get(crop, print, productId);
	}

	public void remove(ImageData imageData, CropSet crop, PrintSize print,
			String productId) {
		ImagesProducts products = (ImagesProducts) productsByKey.get(imageData
				.getStorageKey());

		if (products == null)
			return;

		products.remove(crop, print, productId);
		
		// Dropping the image entry once it is empty keeps the outer map free of images that have
		// no products.
		if (products.isEmpty())
			productsByKey.remove(imageData.getStorageKey());
	}

	public void addAll(String imageKey, NodeList products, CropSet crop,
			PrintSize size) {
		// A null or empty list does nothing, so no image entry is created for it.
		if (products == null || products.getLength() == 0)
			return;

		ImagesProducts imageProducts = (ImagesProducts) productsByKey
				.get(imageKey);
		// When no element parses into an overlay, a new ImagesProducts is still stored, with no
		// entries.
		if (imageProducts == null)
			productsByKey.put(imageKey, new ImagesProducts(products, crop, size));
		else
			imageProducts.putAll(products, crop, size);
	}

	public void appendTo(String imageKey, CropSet crop, PrintSize size,
			Document result, Element resultElement) {
		ImagesProducts imageProducts = (ImagesProducts) productsByKey
				.get(imageKey);

		// Output happens only for a print size whose formatDimensions is exactly "2.5x3.5"; any
		// other size, a null size or an unknown image writes nothing.
		if (imageProducts == null || size == null || !("2.5x3.5".equals(size.formatDimensions())))
			return;

		// The image-products element is appended before the crop and size are looked up, so it
		// stays in the result even when no products match them.
		Element products = result.createElement("image-products");
		resultElement.appendChild(products);
		imageProducts.appendTo(result, products, crop, size);
	}

	/**
	 * Static accessor that lets the inner ImagesProducts pass the registry's client to the
	 * overlays it builds.
	 */
	static OrderProcessor getClient(OrderProductRegistry reg) {
		return reg.client;
	}

	/**
	 * List of OrderProducts appropriate to an ImageData.
	 */
	private class ImagesProducts {

		private HashMap entries = new HashMap();

		public ImagesProducts()
		{
			
		}
		/**
		 * Builds the entries from a list of product elements.
		 */
		public ImagesProducts(NodeList products, CropSet crop, PrintSize print) {
			OrderProductOverlay product = null;

			// Elements that parseOverlay rejects are skipped, and every kept overlay is filed
			// under the same crop and print.
			for(int i = 0; i < products.getLength(); ++i) {
				product = parseOverlay((Element) products.item(i));
				if(product != null)
					put(crop, print, product);
			}
		}

		/**
		 * Starts with a single product.
		 */
		public ImagesProducts(CropSet crop, PrintSize print,
				OrderProductOverlay product) {
			put(crop, print, product);
		}
		
		/**
		 * Only an element whose product-type child text is "image-overlay" becomes an
		 * OverlayOrderForm, built with the enclosing registry's client; any other type, or a
		 * missing product-type child, gives null.
		 */
		private OrderProductOverlay parseOverlay(Element element)
		{
			String type = XmlUtils.getChildText(element, OrderProductOverlay.PRODUCT_TYPE_ATTRIBUTE);
			if(OrderProductOverlay.IMAGE_OVERLAY_TYPE.equals(type))
				return new OverlayOrderForm(getClient(OrderProductRegistry.this), element);
			
			return null;
		}

		public void put(CropSet crop, PrintSize print, OrderProductOverlay product) {
			String key = keyOf(crop, print);
			HashMap productMaps = (HashMap) entries.get(key);
			
			if(productMaps == null)
			{
				productMaps = new HashMap();
				entries.put(key, productMaps);
			}
			
			// The product's own key separates products that share a crop and print.
			productMaps.put(product.getKey(), product);
		}
		
		public void putAll(NodeList overlays, CropSet crop, PrintSize print)
		{
			OrderProductOverlay overlay = null;
			for(int i = 0; i < overlays.getLength(); ++i)
			{
				overlay = parseOverlay((Element) overlays.item(i));
				if(overlay != null)
					put(crop, print, overlay);
			}
		}

		public OrderProductOverlay get(CropSet crop, PrintSize print, String productId) {
			String key = keyOf(crop, print);
			HashMap productMaps = (HashMap) entries.get(key);	
			if(productMaps == null)
				return null;
			
			return (OrderProductOverlay) productMaps.get(productId);
		}

		public void remove(CropSet crop, PrintSize print, String productId) 
		{
			String key = keyOf(crop, print);
			HashMap productMaps = (HashMap) entries.get(key);
			
			if(productMaps == null)
				return;
			
			productMaps.remove(productId);
			
			// Removing an emptied inner map lets isEmpty report true once the last product goes,
			// which lets the registry drop the image.
			if(productMaps.size() == 0)
				entries.remove(key);
		}

		public boolean isEmpty()
		{
			if(entries.size() < 1)
				return true;
			
			return false;
		}

		public void appendTo(Document result, Element resultElement,
				CropSet crop, PrintSize size) {
			String key = keyOf(crop, size);
			HashMap productMaps = (HashMap) entries.get(key);
			
			if(productMaps == null)
				return;
			
			// Products are written in HashMap iteration order, which is not defined and is not
			// insertion order.
			for(OrderProductOverlay product : (Collection<OrderProductOverlay>)productMaps.values())
				resultElement.appendChild(product.toElement(result));
		}

		/**
		 * Both crop and print must be non-null because both are dereferenced; different objects
		 * with the same ids map to the same key.
		 */
		private String keyOf(CropSet crop, PrintSize print) {
			// The key is the crop set id, a ':' separator, then the print id, so crop set 12 with
			// print 7 gives "12:7".
			return new StringBuffer(String.valueOf(crop.getCropSetId())).append(':').append(
					print.getId()).toString();
		}

	}

}
