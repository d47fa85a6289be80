package com.torberel.client.group;

import com.torberel.client.ImageProject;
import com.torberel.client.OrderProcessor;
import com.torberel.utils.ImageData;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * This dynamic group maintains the images that are part of the current OrderProcessor. If there 
 * is no OrderProcessor, then the group will contain no images. If there are some, then the
 * group will contain only those that are also part of the `All Images` group.
 * 
 */
public class OrderedImageGroup extends ImageGroup implements ImageProject.OrderListener {
	
	/**
	 * The contents are computed on demand, so an order change only needs to tell listeners to
	 * re-read.
	 */
	public void onOrderChanged(OrderProcessor order) {
		notifyListeners();
	}
	
	public OrderedImageGroup(ImageProject manager) {
		super(ImageGroup.ORDERED_IMAGES, manager);
		manager.addOrderListener(this);
	}

	/**
	 * The result follows the All Images order and is empty when there is no current order.
	 */
	public ArrayList getImageNames() {
		ArrayList orderedImages = new ArrayList();
		
		OrderProcessor order = manager.getCurrentOrder();
		ArrayList allImages = manager.getAllImagesGroup().getImageNames();
		Iterator iter = allImages.iterator();
		while (iter.hasNext()) {
			String name = (String)iter.next();
			if (order != null && order.hasSelection(manager.getImageById(name))) { 
				orderedImages.add(name);
			}
		}
		
		return orderedImages;
	}
	
	public ArrayList getImages() {
		ArrayList orderedImages = new ArrayList();
		
		OrderProcessor order = manager.getCurrentOrder();
		if (order != null) {
			Iterator iter = manager.getAllImages().iterator();
			while (iter.hasNext()) {
				ImageData imageData = (ImageData)iter.next();
				// Every image selected in the current order is included in the result.
				if (order.hasSelection(imageData)) { 
					orderedImages.add(imageData);
				}
			}
			return orderedImages;
		}
		return orderedImages;
	}

	/**
	 * Refresh the contents of this group
	 */
	public void refresh() {
		notifyListeners();
	}
	
	/**
	 * Moving changes the All Images order, which is the order this group follows.
	 */
	public void moveImage(ImageData image, ImageData before, ImageData after) {
		manager.getAllImagesGroup().moveImage(image, before, after);
	}
	
	public void moveImages(ArrayList imageList, ImageData before, ImageData after) {
		manager.getAllImagesGroup().moveImages(imageList, before, after);
	}
	
	/**
	 * This group is orderable because its moves reorder All Images.
	 */
	public boolean isOrderable() {
		return true;
	}
}
