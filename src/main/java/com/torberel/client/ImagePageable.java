/*
 * Prints one image across as many pages as it needs, tiling it in a grid where each cell is one
 * page's imageable area. The constructor stores the image and format, then computes the column and
 * row counts. getPrintable turns a page index into a row-major offset and returns a printable that
 * draws the whole image shifted by that offset, so each page shows the part of the image at that
 * offset. Every page uses the same PageFormat.
 */
package com.torberel.client;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.awt.print.PageFormat;
import java.awt.print.Pageable;
import java.awt.print.Printable;
import java.awt.print.PrinterException;

public class ImagePageable implements Pageable {

  private int columns, rows, pageCount;
  private BufferedImage image;
  private PageFormat pageFormat;

  public ImagePageable (BufferedImage image, PageFormat pageFormat) {
    setImage(image);
    setPageFormat(pageFormat);
    computePages(image.getWidth(null), image.getHeight(null));
    
  }

  protected void setImage(BufferedImage image) {
      this.image = image;
  }

  protected void setPageFormat(PageFormat pageFormat) {
      this.pageFormat = pageFormat;
  }

  // splits the image into a grid of pages that each fit the imageable area
  protected void computePages(float iw, float ih) {
      // This is a ceiling division done in floating point: width 1000 with imageable width 468
      // gives 1467 / 468 ≈ 3.13, truncated to 3 columns.
      columns = (int)((iw +  pageFormat.getImageableWidth() - 1) /  pageFormat.getImageableWidth());
      rows    = (int)((ih + pageFormat.getImageableHeight() - 1) / pageFormat.getImageableHeight());

      pageCount = columns*rows;
  }

  public int getNumberOfPages() {
    return pageCount;
  }

  protected PageFormat getFormat() {
    return pageFormat;
  }

  public PageFormat getPageFormat(int pageIndex)
                                         throws IndexOutOfBoundsException {
    // Valid indexes run from 0 to pageCount - 1.
    if (pageIndex >= pageCount) {
      throw new IndexOutOfBoundsException();
    }

    return getFormat();
  }

  public Printable getPrintable(int pageIndex)
                                    throws IndexOutOfBoundsException {
    if (pageIndex >= pageCount) {
      throw new IndexOutOfBoundsException();
    }
     
    // Pages are counted row by row; with 3 columns, page 4 is column 1, row 1, so x is one
    // imageable width and y is one imageable height.
    double x = (pageIndex % columns) * pageFormat.getImageableWidth();
    double y = (pageIndex / columns) * pageFormat.getImageableHeight();
    Point2D offset = new Point2D.Double(x,y);
    return new TranslatedPrintable(image,offset );
  }

  public static final class TranslatedPrintable implements Printable {
      private BufferedImage image;
      private Point2D offset;

      public TranslatedPrintable(BufferedImage image, Point2D offset) {
          this.image = image;
          this.offset = offset;
      }

      /**
       * The pi argument is not read, and PAGE_EXISTS is returned for any index, because
       * getPrintable already bounds the pages.
       */
      public int print( Graphics g, PageFormat pf, int pi )
                        throws PrinterException {

          ((Graphics2D)g).drawImage( this.image, (java.awt.image.BufferedImageOp)null, 
              (int)(pf.getImageableX() - this.offset.getX()),
               (int)(pf.getImageableY() - this.offset.getY()));

          return Printable.PAGE_EXISTS;
      }
  }
}
