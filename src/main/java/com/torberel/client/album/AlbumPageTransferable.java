/*
 * Packages a dragged album page for Swing data transfer, offering two flavors: a JVM-local list of
 * keys and the MatPage object itself. The list is built once in the constructor and the same
 * instance is returned on each request for that flavor.
 */
package com.torberel.client.album;

import com.torberel.utils.ImageData;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.util.ArrayList;

/**
 * Class to represent the data transferred during the album page drag and drop.
 * 
 */

public class AlbumPageTransferable implements Transferable {

	private static Class albumImageType = ImageData.class, albumPageType = MatPage.class;

	private DataFlavor[] flavors = null;
	private ArrayList items = null;
	private MatPage mat = null;

	public AlbumPageTransferable(ImageData image, MatPage mat, String id) {
		super();
		items = new ArrayList();
		this.mat = mat;
		// Layout of items: index 0 holds the Integer 2, then the mat key, the image's storage key
		// and the given id, in that order, so receivers read them by position.
		items.add(0, new Integer(2));
		items.add(mat.matKey);
		items.add(image.getStorageKey());
		items.add(id);
		initFlavors(items);
	}

	private void initFlavors(ArrayList items) {

		// declares the array of DataFlavors
		flavors = new DataFlavor[2];
		flavors[0] = new DataFlavor(ArrayList.class, "application/x-java-jvm-local-objectref");
		flavors[1] = new DataFlavor(MatPage.class, "application/x-java-serialized-object");
		
	}

	/**
	 * Any flavor other than the two built in initFlavors yields null rather than an exception.
	 */
	public Object getTransferData(DataFlavor flavor) {
		// The second flavor yields the mat page itself.
		if (flavor.equals(flavors[0]))
			return items;
		else if (flavor.equals(flavors[1]))
			return mat;
		else
			return null;
	}

	public DataFlavor[] getTransferDataFlavors() {
		return flavors;
	}

	public boolean isDataFlavorSupported(DataFlavor flavor) {
		for (int i = 0; i < flavors.length; i++)
			if (flavor.equals(flavors[i]))
				return true;
		return false;
	}
}
