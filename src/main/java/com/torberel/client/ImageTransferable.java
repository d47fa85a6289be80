package com.torberel.client;

import com.torberel.utils.ImageData;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.util.ArrayList;

/**
 * Carries the storage keys of images as a list in one serialized-object flavor.
 */
public class ImageTransferable implements Transferable
{
	private ArrayList items = new ArrayList();

	/**
	 * The one flavor: an ArrayList as a Java serialized object.
	 */
	private static DataFlavor []flavors = { new DataFlavor( new ArrayList().getClass(), "application/x-java-serialized-object" ) };

	public ImageTransferable( ImageData[] images )
	{
		// first entry is a fixed marker, followed by the image keys
		items.add( 0, new Integer( 1 ) );
		for ( int i = 0; i < images.length; i++ )
		{
			Object key = images[ i ].getStorageKey();
			items.add( key );
		}
	}

	/**
	 * Return the list of image keys in our transfer object
	 * @param flavor Flavor that we like to place our data in
	 * @return List holding the keys of the images that we are storing
	 */
	public Object getTransferData( DataFlavor flavor )
	{
		for ( int cnt = 0; cnt < flavors.length; cnt++ )
		{
			// Returns the live list, not a copy.
			if ( flavors[ cnt ].equals( flavor ) )
				return items;
		}

		// An unsupported flavor yields null rather than an exception.
		return null;
	}

	/**
	 * Return the supported data flavors
	 * @return A single Array List object wrapped in a flavor
	 */
	public DataFlavor[] getTransferDataFlavors()
	{
		// The shared static array itself, so a caller's change reaches every instance.
		return flavors;
	}

	/**
	 * Return if this object is capable of storing the flavor of data
	 * @param flavor Check to see if this flavor is supported.
	 * @return Is the flavor supported.
	 */
	public boolean isDataFlavorSupported( DataFlavor flavor )
	{
		for ( int cnt = 0; cnt < flavors.length; cnt++ )
		{
			if ( flavors[ cnt ].equals( flavor ) )
				return true;
		}

		return false;
	}
}
