/*
 * Keeps the print quantities ordered for one image as a list of Qty entries, each pairing a
 * CropSet and a PrintSize with a count. setQty and removeQty maintain the list by matching both
 * crop and size with equals. The query methods scan the list in insertion order to sum counts or
 * to pick out entries. getTotal looks up a package for each size through the current project of
 * ImageMain.instance, so it needs a project to be loaded.
 */
package com.torberel.client;

import com.torberel.utils.CropSet;
import com.torberel.utils.ImageData;
import com.torberel.utils.PrintSize;

import java.util.ArrayList;
import java.util.Iterator;

public class ImageOrder
{
	private ImageData image = null;
	/**
	 * Raw list of Qty; setQty keeps at most one entry per crop-and-size pair.
	 */
	private ArrayList qtys = new ArrayList();

	public ImageOrder( ImageData image )
	{
		this.image = image;
	}

	/**
	 * Returns the live list, so a caller's changes alter this order directly.
	 */
	public ArrayList getQtys()			{ return this.qtys; }
	public ImageData getImage()			{ return this.image; }

	public boolean hasQty()
	{
		Iterator it = qtys.iterator();
		while ( it.hasNext() )
		{
			Qty qty = (Qty) it.next();
			// An empty list, or one holding only zero counts, gives false.
			if ( qty.count > 0 ) return true;
		}
		return false;
	}

	public int getQty( CropSet crop, PrintSize size )
	{
		Iterator it = qtys.iterator();
		while ( it.hasNext() )
		{
			Qty qty = (Qty) it.next();
			if ( qty.size.equals( size ) && qty.crop.equals( crop ) )
			{
				return qty.count;
			}
		}
		return 0;
	}

	/**
	 * Find the quantity of a certain size order
	 */
	public Qty findQty( PrintSize size )
	{
		return findQty( size, -1 );
	}

	/**
	 * crop is compared against the CropSet's parent id, and -1 matches any crop; the first entry
	 * of that size with a positive count wins, otherwise the result is null.
	 */
	public Qty findQty( PrintSize size, int crop )
	{
		Qty rv = null;
		ArrayList l = getQtysForSize( size );
		Iterator it = l.iterator();
		while ( it.hasNext() )
		{
			Qty qty = (Qty) it.next();
			if ( ( crop == -1 || crop == qty.crop.getParentId() ) && qty.count > 0 )
			{
				rv = qty;
				break;
			}
		}
		return rv;
	}

	public int getTotal()
	{
		int total = 0;
		Iterator it = qtys.iterator();
		while ( it.hasNext() )
		{
			Qty qty = (Qty) it.next();

			// A size with a package counts each copy as that package's total; for example, a count
			// of 3 with a package totalling 4 prints adds 12, and a size without a package adds 3.
			PrintPackage printPackage = ImageMain.instance.getProject().getSizeLayout( qty.size.getId() );
			if ( printPackage != null ) total += qty.count * printPackage.getTotalQuantity();
			else total += qty.count;
		}
		return total;
	}

	public boolean setQty( CropSet crop, PrintSize size, int newQty )
	{
		// A count of zero or less deletes the entry, so setQty never stores a non-positive count.
		if ( newQty <= 0 ) return removeQty( crop, size );

		Iterator it = qtys.iterator();
		while ( it.hasNext() )
		{
			Qty qty = (Qty) it.next();
			if ( qty.size.equals( size ) && qty.crop.equals( crop ) )
			{
				// Returns false when nothing changed, so callers can tell whether the order was
				// modified.
				if ( qty.count == newQty ) return false;
				qty.count = newQty;
				return true;
			}
		}

		if ( newQty > 0 )
		{
			Qty qty = new Qty();
			qty.crop = crop;
			qty.size = size;
			qty.count = newQty;
			qtys.add( qty );
			return true;
		}
		return false;
	}

	public boolean removeQty( CropSet crop, PrintSize size )
	{
		// Iterates over a copy so that removing from qtys does not disturb the iterator.
		Iterator it = new ArrayList( qtys ).iterator();
		while ( it.hasNext() )
		{
			Qty qty = (Qty) it.next();
			if ( qty.size.equals( size ) && qty.crop.equals( crop ) )
			{
				qtys.remove( qty );
				return true;
			}
		}
		return false;
	}

	public int getCountForSize( PrintSize size )
	{
		int count = 0;
		Iterator it = qtys.iterator();
		while ( it.hasNext() )
		{
			Qty qty = (Qty) it.next();
			if ( qty.size.equals( size ) )
			{
				count += qty.count;
			}
		}
		return count;
	}

	public int getCountForCrop( CropSet crop )
	{
		int count = 0;
		Iterator it = qtys.iterator();
		while ( it.hasNext() )
		{
			Qty qty = (Qty) it.next();
			if ( qty.crop.equals( crop ) )
			{
				count += qty.count;
			}
		}
		return count;
	}

	public ArrayList getQtysForCrop( CropSet cs )
	{
		ArrayList l = new ArrayList();
		Iterator it = qtys.iterator();
		while ( it.hasNext() )
		{
			Qty qty = (Qty) it.next();
			if ( qty.crop.equals( cs ) ) l.add( qty );
		}
		return l;
	}

	public boolean removeQtysForCrop( CropSet cs )
	{
		boolean remove = false;
		// Iterating over a copy lets every match be removed from qtys without a
		// ConcurrentModificationException.
		ArrayList l = new ArrayList( qtys );

		Iterator it = l.iterator();
		while ( it.hasNext() )
		{
			Qty qty = (Qty) it.next();
			if ( qty.crop.equals( cs ) )
			{
				qtys.remove( qty );
				remove = true;
			}
		}
		return remove;
	}

	public ArrayList getQtysForSize( PrintSize size )
	{
		ArrayList l = new ArrayList();
		Iterator it = qtys.iterator();
		while ( it.hasNext() )
		{
			Qty qty = (Qty) it.next();
			if ( qty.size.equals( size ) ) l.add( qty );
		}
		return l;
	}

	public class Qty
	{
		public PrintSize size = null;
		public CropSet crop = null;
		public int count = 0;

		public String toString()
		{
			return new StringBuffer(    " Crop ").append(crop.getCropSetId()).append(" Size ").append(size).append(" qty ").append(count).toString();
		}
	}

	public String toString()
	{
		return new StringBuffer(" Image Order ").append(image.getName3()).append(qtys.toString()).toString();
	}
}
