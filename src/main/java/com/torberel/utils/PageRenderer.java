/*
 * Declares a Printable that can also render a given page into a Graphics2D with a page format.
 */
package com.torberel.utils;

import java.awt.Graphics2D;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.awt.print.PrinterException;

public interface PageRenderer extends Printable {
  
  public int renderPage(Graphics2D g2D, PageFormat pageFormat, int pageIndex) throws PrinterException;
  
}
