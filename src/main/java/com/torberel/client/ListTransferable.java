/*
 * Wraps an ArrayList as a Transferable with a single JVM-local object flavor whose class is
 * java.util.ArrayList, so the list reference itself is handed over within the same JVM.
 */
package com.torberel.client;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.util.ArrayList;

/**
 * A Transferable that hands over a list within the same JVM.
 */
public class ListTransferable implements Transferable
{
  private DataFlavor[] flavors = null;
  private ArrayList data = null;

  static {
      // Loads two classes by name when this class initializes; if either is missing,
      // initialization fails with NoClassDefFoundError.
      Class cc = null;
      try { cc = Class.forName("com.torberel.utils.an"); }
      catch( ClassNotFoundException ex ) { throw new NoClassDefFoundError( ex.getMessage() ); }
      cachedItemClass = cc;

      cc = null;
      try { cc = Class.forName("com.torberel.client.album.ai"); }
      catch( ClassNotFoundException ex ) { throw new NoClassDefFoundError( ex.getMessage() ); }

      cachedAlbumItemClass = cc;
  }
  private static Class cachedItemClass;
  private static Class cachedAlbumItemClass;

  public ListTransferable()
  {
    this( null);
  }

  public ListTransferable( ArrayList list)
  {
    // The no-argument constructor passes null, so getTransferData can return null even for the
    // supported flavor.
    this.data = list;
    initFlavors( list);
  }

  private void initFlavors( ArrayList list)
  {
    this.flavors = new DataFlavor[1];
    this.flavors[0] = new DataFlavor( DataFlavor.javaJVMLocalObjectMimeType + ";class=java.util.ArrayList",
                                      "ArrayList");
  }

  public Object getTransferData( DataFlavor flavor)
  {
    // Any flavor other than the single supported one yields null rather than an exception.
    if ( flavor.equals( this.flavors[0]))
      return this.data;
    else
      return null;
  }

  public DataFlavor[] getTransferDataFlavors() { return this.flavors; }

  public boolean isDataFlavorSupported( DataFlavor flavor)
  {
    for ( int i = 0; i < flavors.length; i++)
      if ( flavor.equals( this.flavors[i]))
        return true;
    return false;
  }
}
