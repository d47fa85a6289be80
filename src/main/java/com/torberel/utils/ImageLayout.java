/*
 * Converts multi-line text into a single line with a marker between lines, and turns a crop or a
 * rectangle on a page into six placement numbers given as percentages of the page. Both placement
 * methods pick a cover or fit rectangle through CropSet, rotate it and the page size when needed,
 * then report the rectangle's center and size.
 */
package com.torberel.utils;

import com.torberel.client.SwingReflectionHelper;

import java.awt.Dimension;
import java.awt.geom.Rectangle2D;
import java.util.StringTokenizer;

public class ImageLayout {


  /**
   * Each newline becomes the marker <$Chr.CRLF>. StringTokenizer skips empty tokens, so runs of
   * newlines become one marker and leading or trailing newlines vanish: "a\n\nb\n" gives
   * "a<$Chr.CRLF>b".
   */
  public static String encodeLineBreaks(String text) {

    if (text == null || "".equals(text))
      return "";

    if (text.indexOf("\n") == -1)
      return text;

    String token = null;

    // Picks the first of ~, ` and ^ that is absent from the text, so newlines can be swapped for
    // it; if all three occur, token stays null and the tokenizer splits on "\n" itself.
    if (text.indexOf("~") == -1)
      token = "~";
    else if (text.indexOf("`") == -1)
      token = "`";
    else if (text.indexOf("^") == -1)
      token = "^";

    if (token != null)
      text = SwingReflectionHelper.replaceAllText(text, "\n", token);

    StringTokenizer st = new StringTokenizer(text, token != null ? token : "\n");
    StringBuffer newText = new StringBuffer();
    while (st.hasMoreTokens()) {
      newText.append(st.nextToken());
      // The marker is added only between tokens, so none trails the last line.
      if (st.hasMoreTokens())
        newText.append("<$Chr.CRLF>");
    }

    return newText.toString();

  } // --- end encodeLineBreaks();


  /**
   * Type 1 crops use the cover rectangle and any other type the fit rectangle; placeRect holds
   * fractions of the page, since it is later scaled by page width and height.
   */
  public static double[] computePlacement(Dimension pageSize, double marginInches, CropSet cropSet) {
    Rectangle2D placeRect;
    if (cropSet.getType() == 1)
      placeRect = CropSet.computeCoverRect(cropSet.getCropRect(), marginInches, pageSize);
    else
      placeRect = CropSet.computeFitRect(cropSet.getCropRect(), marginInches, pageSize);

    if (cropSet.isRotated()) {
      // placeRect is rotated against the unrotated pageSize before pageSize itself is replaced, so
      // these two calls must keep this order.
      placeRect = CropSet.rotateRectangle(pageSize, placeRect, cropSet.getRotation());
      pageSize = CropSet.getRotatedDimension(pageSize, cropSet.getRotation());
    }

    // Scaling by pageSize and dividing by it again below cancels out, so the results depend only
    // on placeRect's fractions: x=0.1, y=0.2, w=0.8, h=0.5 gives {50, 45, 50, 50, 80, 50}.
    Rectangle2D pixelPos = new Rectangle2D.Double(placeRect.getX()*pageSize.getWidth(),
        placeRect.getY()*pageSize.getHeight(), placeRect.getWidth()*pageSize.getWidth(),
        placeRect.getHeight()*pageSize.getHeight());
    double centerX = pixelPos.getX() + (pixelPos.getWidth() / 2);
    double centerY = pixelPos.getY() + (pixelPos.getHeight() / 2);
    double[] resultSet = new double[6];

    resultSet[0] = (centerX / pageSize.getWidth())*100;
    resultSet[1] = (centerY / pageSize.getHeight())*100;
    resultSet[2] = 50;
    resultSet[3] = 50;
    resultSet[4] = (placeRect.getWidth())*100;
    resultSet[5] = (placeRect.getHeight())*100;

    return resultSet;

  } // --- end computePlacement();


  public static double[] computeRectPlacement(Rectangle2D rect, Dimension pageSize, double margin, double rotation) {

    Rectangle2D placeRect;
    // Compares the rectangle's sides in page units: a 0.5 by 0.5 rect on an 800 by 600 page gives
    // 400 > 300, so it takes the cover rectangle.
    if (rect.getWidth()*pageSize.getWidth() > rect.getHeight()*pageSize.getHeight()) // it's wider.
      placeRect = CropSet.computeCoverRect(rect, margin, pageSize);
    else
      placeRect = CropSet.computeFitRect(rect, margin, pageSize);
    // A rotation of exactly 0 leaves both placeRect and pageSize as they are.
    if (rotation != 0) {
      placeRect = CropSet.rotateRectangle(pageSize, placeRect, rotation);
      pageSize = CropSet.getRotatedDimension(pageSize, rotation);
    }

    Rectangle2D pixelPos = new Rectangle2D.Double(placeRect.getX()*pageSize.getWidth(), placeRect.getY()*pageSize.getHeight(),
      placeRect.getWidth()*pageSize.getWidth(), placeRect.getHeight()*pageSize.getHeight());
    double centerX = pixelPos.getX() + (pixelPos.getWidth() / 2);
    double centerY = pixelPos.getY() + (pixelPos.getHeight() / 2);
    double[] resultSet = new double[6];

    resultSet[0] = (centerX/pageSize.getWidth())*100;
    resultSet[1] = (centerY/pageSize.getHeight())*100;
    resultSet[2] = 50;
    resultSet[3] = 50;
    resultSet[4] = (placeRect.getWidth())*100;
    resultSet[5] = (placeRect.getHeight())*100;

    return resultSet;

  } // --- end computeRectPlacement();


} // --- end class;
