/*
 * Writes a lab order as a text INI file with CRLF line endings. The file starts with an
 * [OrderInfo] header of order, customer, print-size and option lines. One numbered [ImageInfo n]
 * section follows for each selected image. Plain images get their size, retouch services and
 * per-print crop, rotation and color lines; template images get their print sizes plus [ImageInfo
 * nPrint pNode k] sections, one or more per rendered layer, with pixel bounds converted to print
 * units. The fields imageBlockIndex, printIndex and nodeIndex name those sections, the crop
 * offsets shift every converted rectangle, and the header sets trueBlackAndWhite, so the header
 * must be written before the image blocks.
 */
package com.torberel.client.millers;

import com.torberel.client.FeatureFlags;
import com.torberel.client.ImageMain;
import com.torberel.client.ImageOrder;
import com.torberel.client.ImageProject;
import com.torberel.client.PrintPackage;
import com.torberel.client.OrderProcessor;
import com.torberel.client.album.flush.AlbumImage;
import com.torberel.client.album.flush.AlbumImage2;
import com.torberel.client.album.flush.CompositeEditor;
import com.torberel.client.album.flush.DropShadowLayer;
import com.torberel.client.album.flush.FrameLayer;
import com.torberel.client.album.flush.ImageLayer;
import com.torberel.client.album.flush.TemplateFlusher;
import com.torberel.client.album.flush.TemplatePanel2;
import com.torberel.client.album.flush.TextLayer;
import com.torberel.client.album.flush.TextLayer2;
import com.torberel.utils.CropSet;
import com.torberel.utils.FileUtils;
import com.torberel.utils.ImageData;
import com.torberel.utils.ImageLayout;
import com.torberel.utils.Lab;
import com.torberel.utils.PrintSize;
import com.torberel.utils.SystemPreferences;
import com.torberel.utils.XmlUtils;
import com.torberel.utils.order.OptionToggle;
import com.torberel.utils.order.OrderOption;
import com.torberel.utils.order.OrderOption2;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.swing.ButtonGroup;
import javax.swing.JOptionPane;
import javax.swing.JToggleButton;

import org.w3c.dom.Element;

/**
 * Calls on one instance share the block, print and node counters, the crop offsets and the
 * black-and-white flag, so two writes must not run at the same time on the same instance.
 */
public class MillersIniWriter2 {

  private static final String ORDER_INFO_SECTION = "[OrderInfo]";

  private static final String ORDER_ID_KEY = "OrderID";

  private static final String IDENTITY_ID_KEY = "Identity_ID";

  private static final String MILLERS_ID_KEY = "MillersID";

  private static final String CUSTOMER_ID_KEY = "CustomerID";

  private static final String DS_CUSTOMER_NAME_KEY = "dsCustomerName";

  private static final String DS_ADDRESS1_KEY = "dsAddress1";

  private static final String DS_ADDRESS2_KEY = "dsAddress2";

  private static final String DS_CITY_KEY = "dsCity";

  private static final String DS_STATE_KEY = "dsState";

  private static final String DS_ZIP_KEY = "dsZip";

  private static final String ORDER_DESCRIPTION_KEY = "OrderDescription";

  private static final String IMAGE_INFO_BLOCK_COUNT_KEY = "NumberOfImageInfoBlocks";

  private static final String DATE_CREATED_KEY = "DateCreated";

  private static final String MODIFIED_DATE_KEY = "ModifiedDate";

  private static final String ORDER_STATUS_KEY = "OrderStatus";

  private static final String PROCESSED_KEY = "Processed";

  private static final String EQUALS_SIGN = "=";

  private static final String IMAGE_INFO_SECTION_PREFIX = "[ImageInfo";

  private static final String CLOSE_BRACKET = "]";

  /**
   * Every line ends in a carriage return plus line feed on every platform, because each write
   * appends this constant rather than the system line separator.
   */
  private static final String LINE_END = "\r\n";

  private static final String PRINT_SIZE_COUNT_KEY = "NumberOfPrintSizes";

  private static final String IMAGE_NAME_KEY = "ImageName";

  private static final String PRINT_SIZE_KEY = "PrintSize";

  private static final String COLOR_KEY = "Color";

  private static final String QTY_KEY = "Qty";

  private static final String UNIT_CROP_KEY = "UnitCrop";

  private static final String ROTATION_KEY = "Rotation";

  private static final String RETOUCH_KEY = "Retouch";

  private static final String ORDER_SOURCE_LINE = "OrderSource=Torberel";

  public static final String UNIQUE_ID_KEY = "UniqueID";

  public static final String PUBLIC_ORDER_ID_KEY = "OrderID";

  public static final String ADDRESS_KEY = "address";

  public static final String PORT_KEY = "port";

  public static final String LOGO_POSITION_KEY = "LogoPosition";

  private static final String IMG_HEIGHT_KEY = "ImgHeight";

  private static final String IMG_WIDTH_KEY = "ImgWidth";

  private static final String VERSION_KEY = "Version";

  private static final String TYPE_CANVAS_KEY = "TypeCanvas";

  /**
   * Layer and template geometry is in pixels at this many per print-size unit; toPrintRect, stroke
   * widths and Tsize divide by it, and writeTemplateNodes multiplies by it to size the rendering.
   */
  private static final double PIXELS_PER_UNIT = 250.0;

  private OrderProcessor order = null;

  private File outputFile = null;

  /**
   * Supplies the option list for the header lines and the values of OrderID, Identity_ID and the
   * drop-ship keys.
   */
  private LabOrderDetails customer = null;

  private ImageProject project = null;

  /**
   * Stores the four collaborators without checks; write rejects a null order, customer or file,
   * but project must be non-null for the header and image blocks.
   */
  public MillersIniWriter2(
      OrderProcessor order,
      LabOrderDetails customer,
      File outputFile,
      ImageProject project) {
    this.order = order;
    this.customer = customer;
    this.outputFile = outputFile;
    this.project = project;
  }

  /**
   * Returns false without creating anything when order, customer or output file is null. Otherwise
   * it writes the header, then the image blocks, in that order, because the header sets
   * trueBlackAndWhite for the image blocks. The file is deleted only when opening or the final
   * close fails; a failed header or image block leaves a partial file behind and returns false.
   */
  public boolean write() {
    if (order == null) {
      return false;
    }
    if (customer == null) {
      return false;
    }
    if (outputFile == null) {
      return false;
    }
    OutputStreamWriter out = null;
    try {
      // FileWriter truncates an existing file and encodes with the platform default charset.
      out = new FileWriter(outputFile);
    }
    catch (Exception e) {
      System.err
          .println(
              " THERE WAS AN ERROR CREATING THE OUTPUT STREAM FOR MILLERS INI FILE "
                  + e);
      FileUtils.deleteFile(outputFile);
      return false;
    }
    if (out == null) {
      return false;
    }
    // On header failure the stream is closed here; on image-block failure writeImageBlocks has
    // already closed it before returning false.
    if (!writeOrderHeader(out)) {
      try {
        out.close();
      }
      catch (Exception e) {
        ;
      }
      return false;
    }
    if (!writeImageBlocks(out)) {
      return false;
    }
    try {
      // Flushes before closing so buffered text reaches the file; a failure in either step deletes
      // the file and falls through to false.
      out.flush();
      out.close();
      return true;
    }
    catch (Exception e) {
      System.err
          .println(" COULD NOT CLOSE MILLERS INI OUTPUT STREAM " + e);
      FileUtils.deleteFile(outputFile);
    }
    return false;
  }

  /**
   * Builds the [OrderInfo] section in a fixed key order: source, description, version, ids, logo
   * position, print-size lines, TypeCanvas, option lines, drop-ship keys, then the image block
   * count. Returns false only when out is null or a write throws.
   */
  private boolean writeOrderHeader(OutputStreamWriter out) {
    if (out == null) {
      return false;
    }
    String sn = FeatureFlags.getPhotographerId();
    if (sn == null) {
      sn = "";
    }
    // A missing account number writes an empty CustomerID value rather than the text null.
    String customerId = SystemPreferences.getAccountNumber();
    if (customerId == null) {
      customerId = "";
    }
    String description = project.getProjectName();
    // The project name goes through sanitizeName with '-' as the replacement character, then gets
    // the 'LP - ' prefix when written.
    description = FileUtils.sanitizeName(description, '-');
    String orderNumber = customer.getAddress();
    String studioUniqueId = customer.getPort();
    // These calls sit outside the try block, so an exception from them propagates out of write
    // instead of becoming a false result.
    ArrayList printSizes = collectPrintSizeLines();
    ArrayList options = collectOptionLines();
    // Detected by an exact, case-sensitive match on a whole option line; when set, every Color
    // line of plain images is forced to Color<n>=C.
    trueBlackAndWhite = options.indexOf("TrueBlackAndWhite=TRUE") != -1;
    try {
      out.write(ORDER_INFO_SECTION + LINE_END);
      out.write(ORDER_SOURCE_LINE + LINE_END);
      out.write(ORDER_DESCRIPTION_KEY + EQUALS_SIGN + "LP - "
          + description + LINE_END);
      out.write(VERSION_KEY + EQUALS_SIGN
          + ImageMain.fullVersion + LINE_END);
      out.write(ORDER_ID_KEY + EQUALS_SIGN + orderNumber
          + LINE_END);
      out.write(IDENTITY_ID_KEY + EQUALS_SIGN + studioUniqueId
          + LINE_END);
      out.write(CUSTOMER_ID_KEY + EQUALS_SIGN + customerId + LINE_END);
      out.write(LOGO_POSITION_KEY + EQUALS_SIGN + "lr" + LINE_END);
      // the print sizes and their counts
      String line = null;
      // Each entry is a ready 'code=count' line from collectPrintSizeLines.
      for (Iterator i = printSizes.iterator(); i.hasNext();) {
        line = i.next() + LINE_END;
        out.write(line);
      }
      out.write(TYPE_CANVAS_KEY + EQUALS_SIGN + "N" + LINE_END);

      // and the other options
      for (Iterator i = options.iterator(); i.hasNext();) {
        line = i.next() + LINE_END;
        out.write(line);
      }
      // drop shipping info, if available
      if (customer.isExpedited()) {
        out.write(DS_CUSTOMER_NAME_KEY + EQUALS_SIGN
            + customer.getOrderNumber() + LINE_END);
        out.write(DS_ADDRESS1_KEY + EQUALS_SIGN
            + customer.getCustomerName() + LINE_END);
        out.write(DS_ADDRESS2_KEY + EQUALS_SIGN
            + customer.getCustomerEmail() + LINE_END);
        out.write(DS_CITY_KEY + EQUALS_SIGN + customer.getCustomerPhone()
            + LINE_END);
        out.write(DS_STATE_KEY + EQUALS_SIGN + customer.getShippingAddress()
            + LINE_END);
        out.write(DS_ZIP_KEY + EQUALS_SIGN + customer.getBillingAddress()
            + LINE_END);
      }
      else {
        out.write(DS_CUSTOMER_NAME_KEY + EQUALS_SIGN + LINE_END);
        out.write(DS_ADDRESS1_KEY + EQUALS_SIGN + LINE_END);
        out.write(DS_ADDRESS2_KEY + EQUALS_SIGN + LINE_END);
        out.write(DS_CITY_KEY + EQUALS_SIGN + LINE_END);
        out.write(DS_STATE_KEY + EQUALS_SIGN + LINE_END);
        out.write(DS_ZIP_KEY + EQUALS_SIGN + LINE_END);
      }
      // The count comes from countSelectedImages, while writeImageBlocks numbers sections by
      // hasSelection, so both must agree on which images are selected for the header to describe
      // the blocks.
      out.write(IMAGE_INFO_BLOCK_COUNT_KEY + EQUALS_SIGN
          + order.countSelectedImages() + LINE_END);
      return true;
    }
    catch (Exception e) {
      System.err
          .println(
              "THERE WAS AN ERROR WRITING OUT THE HEADER FOR A MILLERS INI FILE "
                  + e);
    }
    return false;
  }

  /**
   * Number of the current [ImageInfo] section, 1-based; it is also embedded in every node section
   * name for that image.
   */
  private int imageBlockIndex = 0;

  /**
   * Writes one block, preceded by a blank line, for each image in sorted order that has a
   * selection. On any exception the stream is flushed and closed, the error is printed and shown
   * in a modal dialog owned by ImageMain.instance, and false is returned, so the caller must not
   * write further.
   */
  private boolean writeImageBlocks(OutputStreamWriter out) {
    project.getLab();
    imageBlockIndex = 0;
    try {
      ArrayList selectedImages = order.getSelectedCropSets();
      // Sorts the list returned by getSelectedCropSets in place, which requires its elements to be
      // mutually Comparable.
      Collections.sort(selectedImages);
      for (Iterator i = selectedImages.iterator(); i.hasNext();) {
        ImageData image = (ImageData) i.next();
        if (order.hasSelection(image)) {
          out.write(LINE_END);
          imageBlockIndex++;
          out
              .write(IMAGE_INFO_SECTION_PREFIX + imageBlockIndex + CLOSE_BRACKET
                  + LINE_END);
          ArrayList qtys = order.getImageSelection(image).getQtys();
          // print packages count once per contained print size
          int numberOfPS = 0;
          for (Iterator j = qtys.iterator(); j.hasNext();) {
            ImageOrder.Qty q = (ImageOrder.Qty) j.next();
            if (q.count > 0 && (q.size instanceof PrintPackage)) {
              numberOfPS += packageSizes((PrintPackage) q.size, project).size();
            }
            else if (q.count > 0) {
              numberOfPS++;
            }
          }
          out
              .write(PRINT_SIZE_COUNT_KEY + EQUALS_SIGN
                  + String.valueOf(numberOfPS) + LINE_END);
          final String name = image.getSafeName();
          out.write(IMAGE_NAME_KEY + EQUALS_SIGN + name + LINE_END);

          // Template images describe their layout as node sections instead of crop lines;
          // CompositeNodes comes from countImageNodes on the same template.
          if (image.isTemplate()) {
            out.write("Composite=TRUE" + LINE_END);
            out.write("CompositeNodes=" + countImageNodes(image) + LINE_END);
            // index numbers the PrintSize and Qty keys from 1 across plain sizes and package sizes
            // together, carried through writeMappedPrintSizes and returned from it.
            int index = 0;
            for (Iterator j = qtys.iterator(); j.hasNext();) {
              ImageOrder.Qty q = (ImageOrder.Qty) j.next();
              if (q.count > 0 && (q.size instanceof PrintPackage)) {
                index = writeMappedPrintSizes(image, project, out, q, index);
              }
              else if (q.count > 0) {
                index++;
                ImageOrder.Qty qty = q;
                PrintSize printSize = qty.size;
                out.write("PrintSize" + String.valueOf(index) + "="
                    + printSize.formatDimensions() + LINE_END);
                out.write("Qty" + String.valueOf(index) + "="
                    + String.valueOf(qty.count) + LINE_END);
              }
            }
            // Node sections follow the print sizes and walk the same qtys list, so Print<n> in the
            // node names lines up with PrintSize<n>.
            writeImageNodes(out, image, qtys);
          }
          else {
            // Plain images report the original pixel size, not any cropped size.
            Dimension d = image.getOrigSize();
            out.write(IMG_WIDTH_KEY + EQUALS_SIGN + d.width + LINE_END);
            out.write(IMG_HEIGHT_KEY + EQUALS_SIGN + d.height + LINE_END);

            // Notes are looked up by storage key and passed through cleanText; the cleaned text
            // becomes RetouchText and also decides whether Retouch starts with SI.
            String retouchValue = FileUtils.cleanText(order
                .getImageNotes(image.getStorageKey()));
            out.write(RETOUCH_KEY + EQUALS_SIGN
                + buildRetouchValue(image.getStorageKey(), retouchValue) + LINE_END);

            out.write("RetouchText=" + retouchValue + LINE_END);
            // Image rotation in degrees, combined below with each print's crop rotation.
            double rot = image.getRotationDegrees();
            int index = 0;
            for (Iterator j = qtys.iterator(); j.hasNext();) {
              ImageOrder.Qty q = (ImageOrder.Qty) j.next();
              if (q.count > 0 && (q.size instanceof PrintPackage)) {
                index = writeMultiPrintSizes(image, project, out, q, index);
              }
              else if (q.count > 0) {
                index++;
                ImageOrder.Qty qty = q;
                PrintSize printSize = qty.size;
                out.write(PRINT_SIZE_KEY + String.valueOf(index) + EQUALS_SIGN
                    + printSize.formatDimensions() + LINE_END);
                out.write(QTY_KEY + String.valueOf(index) + EQUALS_SIGN
                    + String.valueOf(qty.count) + LINE_END);

                // The crop is fetched from the image by the id carried on the quantity, so the
                // image must still hold that crop set.
                CropSet cropSet = image.getCropSetById(new Long(qty.crop.getCropSetId()));
                // Six numbers from toPercentLayout for this print's aspect, written
                // space-separated in array order.
                double[] unitCropRect = cropSet.toPercentLayout(image.getSize(), qty.size.getAspect());
                String SPACE = " ";
                out.write(UNIT_CROP_KEY + String.valueOf(index) + EQUALS_SIGN
                    + unitCropRect[0] + SPACE + unitCropRect[1] + SPACE
                    + unitCropRect[2] + SPACE + unitCropRect[3] + SPACE
                    + unitCropRect[4] + SPACE + unitCropRect[5] + LINE_END);

                // the crop set rotation is written with the opposite sign
                double crotation = cropSet.getRotation() * -1.0;
                // Crop rotation is negated and scaled by 100 before the image rotation is added,
                // then wrapped once. Example: crop rotation 0.05 with image rotation 0 gives -5,
                // written as 355.0.
                double srot = crotation * 100.0 + rot;
                // wrap negative rotation values
                if (srot < 0.0) {
                  srot += 360.0;
                }
                out.write(ROTATION_KEY
                    + String.valueOf(index) + EQUALS_SIGN
                    + String.valueOf(srot) + LINE_END);

                // The color service is keyed by storage key concatenated with the crop set id, so
                // each crop of an image can carry its own color line.
                String colorLine = order
                    .getImageServices(image.getStorageKey()
                        + qty.crop.getCropSetId());
                if (colorLine == null || trueBlackAndWhite) {
                  colorLine = "Color=C";
                }
                // Turns 'Color=C' into 'Color3=C' for index 3.
                colorLine = appendIndexToKey(colorLine, index);
                out.write(colorLine + LINE_END);
              }
            }
          }

        }
      }
      return true;
    }
    catch (Exception e) {
      // Cleanup is best-effort; a close failure is ignored so the log and dialog still happen.
      e.printStackTrace();
      try {
        out.flush();
        out.close();
      }
      catch (Exception e2) {
        ;
      }
      String error = "<html>ERROR: There was an error compiling the order "
          + "information into a format <p>that Miller's Professional Imaging "
          + "could read! Please report this error at <p>once to Brightfield Software "
          + "(see www.brightfield.example for contact information) and <p>we will help "
          + "you determine the problem. For reference, the error is : <p><p>"
          + e.toString();
      // Blocks on a modal dialog, so this path needs a working Swing environment.
      JOptionPane.showMessageDialog(ImageMain.instance, error,
          "Error in order!", JOptionPane.ERROR_MESSAGE);
      System.err
          .println(
              "THERE WAS AN ERROR WRITING OUT THE IMAGES IN MILLERS INI FILE "
                  + e);
    }
    return false;
  }

  /**
   * Expands one package ordered for a plain image into one indexed group per size in the package
   * map, continuing from index and returning the last index used. Each group gets PrintSize, Qty,
   * UnitCrop, Rotation and Color lines like a single print, with the crop refit to that size.
   */
  private int writeMultiPrintSizes(ImageData image,
      ImageProject project,
      OutputStreamWriter out,
      ImageOrder.Qty q,
      int index) throws IOException {
    PrintPackage pack = (PrintPackage) q.size;
    double rotation = image.getRotationDegrees();
    // Uses the same packageSizes lookup that writeImageBlocks counted, so the number of groups
    // written matches this package's share of NumberOfPrintSizes.
    HashMap sizes = packageSizes(pack, project);
    for (Iterator j = sizes.keySet().iterator(); j.hasNext();) {
      PrintSize printSize = (PrintSize) j.next();
      index++;
      out.write(PRINT_SIZE_KEY + String.valueOf(index) + EQUALS_SIGN
          + printSize.formatDimensions() + LINE_END);
      Integer pQty = (Integer) sizes.get(printSize);
      // The quantity multiplies the per-package count by the number of packages ordered, e.g. 4
      // wallets per package with 3 packages gives 12.
      Integer qty = new Integer(pQty.intValue() * q.count);
      out.write(QTY_KEY + String.valueOf(index) + EQUALS_SIGN
          + String.valueOf(qty) + LINE_END);
      // back to crop
      CropSet cropSet = applyCropToPrintSize(image, project, q, printSize);
      double[] unitCropRect = cropSet.toPercentLayout(image.getSize(), printSize.getAspect());

      String SPACE = " ";

      out.write(UNIT_CROP_KEY + String.valueOf(index) + EQUALS_SIGN
          + unitCropRect[0] + SPACE + unitCropRect[1] + SPACE + unitCropRect[2]
          + SPACE + unitCropRect[3] + SPACE + unitCropRect[4] + SPACE
          + unitCropRect[5] + LINE_END);

      double crotation = cropSet.getRotation() * -1.0;
      double srot = crotation * 100.0 + rotation;
      // wrap negative rotation values
      if (srot < 0.0) {
        srot += 360.0;
      }
      out.write(ROTATION_KEY
          + String.valueOf(index) + EQUALS_SIGN
          + String.valueOf(srot) + LINE_END);

      // Color is keyed by the package's crop set id, so all sizes from one package share the same
      // color line.
      String colorLine = order.getImageServices(image.getStorageKey()
          + q.crop.getCropSetId());
      if (colorLine == null || trueBlackAndWhite) {
        colorLine = "Color=C";
      }
      colorLine = appendIndexToKey(colorLine, index);
      out.write(colorLine + LINE_END);
    }
    return index;
  }

  /**
   * Returns a copy of the quantity's crop set whose rectangle is recomputed for the print size's
   * aspect; q.crop itself is not modified here. Type 1 uses computeCoverRectChecked and any other
   * type computeFitRectChecked, both given the image size.
   */
  private CropSet applyCropToPrintSize(ImageData image,
      ImageProject project,
      ImageOrder.Qty q,
      PrintSize printSize) {
    int orderNumber = project.getCurrentOrder().getOrderNumber();
    image.isTemplate();
    double pw = printSize.getWidth();
    double ph = printSize.getHeight();
    double aspect = image.getSize().getWidth()
        / image.getSize().getHeight();
    int cropType = q.crop.getType();
    CropSet adjustedCS = q.crop.copy();
    Rectangle2D cropRect = q.crop.getCropRect();
    Dimension cropDim =
        new Dimension(
            (int) image.getSize().getHeight(),
            (int) image.getSize().getWidth());
    if (adjustedCS.getType() == 1) {
      Rectangle2D cropping =
          CropSet.computeCoverRectChecked(
              cropRect,
              printSize.getAspect(),
              image.getSize());
      adjustedCS.setCropRect(cropping);
    }
    else {
      Rectangle2D cropping =
          CropSet.computeFitRectChecked(
              cropRect,
              printSize.getAspect(),
              image.getSize());
      adjustedCS.setCropRect(cropping);
    }
    return adjustedCS;
  }

  /**
   * Template counterpart of writeMultiPrintSizes: writes only the indexed PrintSize and Qty lines
   * for each size in the package, since template crops go into node sections. Returns the last
   * index used.
   */
  private int writeMappedPrintSizes(ImageData image,
      ImageProject project,
      OutputStreamWriter out,
      ImageOrder.Qty q,
      int index) throws IOException {
    PrintPackage pack = (PrintPackage) q.size;
    double rotation = image.getRotationDegrees();
    HashMap sizes = packageSizes(pack, project);
    for (Iterator j = sizes.keySet().iterator(); j.hasNext();) {
      PrintSize printSize = (PrintSize) j.next();
      index++;
      out.write(PRINT_SIZE_KEY + String.valueOf(index) + EQUALS_SIGN
          + printSize.formatDimensions() + LINE_END);
      Integer pQty = (Integer) sizes.get(printSize);
      Integer qty = new Integer(pQty.intValue() * q.count);
      out.write(QTY_KEY + String.valueOf(index) + EQUALS_SIGN
          + String.valueOf(qty) + LINE_END);
    }
    return index;
  }

  /**
   * Same as buildRetouchValue, but first merges the ids of orderServices into the selected image
   * options, skipping ids already present. Example: selected [A] with services whose ids are A and
   * B gives [A, B] before filtering.
   */
  private String buildRetouchValueWithOrder(String imageServices,
      String notes,
      ArrayList orderServices) {
    ArrayList options = selectedOptions(imageServices);
    // add the order services
    if (orderServices != null) {
      for (Iterator i = orderServices.iterator(); i.hasNext();) {
        OrderOption option = (OrderOption) i.next();
        if (!options.contains(option.getId())) {
          options.add(option.getId());
        }
      }
    }
    // "SI" is only used when there are notes
    ArrayList retouches = options;
    // The value starts as SI unless notes is exactly the empty string; null notes also keep SI.
    String value = "SI";
    if ("".equals(notes)) {
      value = "";
    }
    for (Iterator i = retouches.iterator(); i.hasNext();) {
      String line = (String) i.next();
      if (line != null) {
        // Only entries containing 'Retouch' contribute, and only the trimmed text after their
        // first '='. With notes present, 'RetouchA=Eyes' and 'RetouchB=Skin' in list order give
        // 'SI,Eyes,Skin'.
        int eq = line.indexOf("Retouch");
        if (eq != -1) {
          // remove left hand side
          String newOption = line.substring(line.indexOf(EQUALS_SIGN) + 1);
          newOption = newOption.trim();
          if (!"".equals(newOption)) {
            if ("".equals(value)) {
              value += newOption;
            }
            else {
              value += "," + newOption;
            }
          }
        }
      }
    }
    return value.trim();
  }

  /**
   * Builds the Retouch value from the image's selected lab services: the right-hand sides of
   * entries containing Retouch, comma-joined after an optional SI. An entry without '='
   * contributes the whole string, since indexOf returns -1 and the substring starts at 0.
   */
  private String buildRetouchValue(String imageServices, String notes) {
    ArrayList options = selectedOptions(imageServices);
    // "SI" is only used when there are notes
    ArrayList retouches = options;
    String value = "SI";
    if ("".equals(notes)) {
      value = "";
    }
    for (Iterator i = retouches.iterator(); i.hasNext();) {
      String line = (String) i.next();
      if (line != null) {
        int eq = line.indexOf("Retouch");
        if (eq != -1) {
          // remove left hand side
          String newOption = line.substring(line.indexOf(EQUALS_SIGN) + 1);
          newOption = newOption.trim();
          if (!"".equals(newOption)) {
            if ("".equals(value)) {
              value += newOption;
            }
            else {
              value += "," + newOption;
            }
          }
        }
      }
    }
    return value.trim();
  }

  /**
   * 1-based number of the print within the current template image; set by writeImageNodes and
   * embedded in node section names.
   */
  private int printIndex = 0;

  /**
   * The package's sizes, falling back to the project's layout for this package when the package
   * has no map.
   */
  private static HashMap packageSizes(PrintPackage pack, ImageProject project) {
    // Callers cast the keys to PrintSize and the values to Integer counts per package.
    HashMap sizes = pack.getSizeCounts();
    if (sizes == null) {
      sizes = project.getSizeLayout(pack.getId()).getSizeCounts();
    }
    return sizes;
  }

  /**
   * Writes node sections for each print of a template image, advancing printIndex after each. A
   * package expands to one print per size, with the crop refit by applyCropToPrintSize. A single
   * size uses the image's stored crop set for the quantity's id. Zero-count entries are skipped,
   * as in the numbering in writeImageBlocks.
   */
  private void writeImageNodes(OutputStreamWriter out,
      ImageData image,
      ArrayList qtys) throws Exception {
    printIndex = 1;
    for (Iterator i = qtys.iterator(); i.hasNext();) {
      ImageOrder.Qty q = (ImageOrder.Qty) i.next();
      if (q.count > 0) {
        if (q.size instanceof PrintPackage) {
          PrintPackage pack = (PrintPackage) q.size;
          HashMap sizes = packageSizes(pack, project);
          for (Iterator k = sizes.keySet().iterator(); k
              .hasNext();) {
            PrintSize ps = (PrintSize) k.next();
            CropSet patcs = applyCropToPrintSize(image, project, q, ps);
            writeTemplateNodes(patcs, image, out, ps);
            printIndex++;
          }
        }
        else {
          CropSet cs = image.getCropSetById(new Long(q.crop.getCropSetId()));
          writeTemplateNodes(cs, image, out, q.size);
          printIndex++;
        }
      }
    }
  }

  /**
   * Counts node sections for CompositeNodes by building the template at a nominal 1000 by 1000
   * size. It counts one for the empty background node, one per layer and one more per shadow. On
   * canvases newer than version 1.0 it adds one for a bordered non-text layer whose first area has
   * no frame file. Returns 0 when the panel has no layer list; any change to the nodes
   * writeTemplateNodes emits needs a matching change here.
   */
  private int countImageNodes(ImageData image) throws Exception {
    Element tElem = findCompositeTemplate(image);
    TemplatePanel2 tp = null;
    CompositeEditor dg =
        CompositeEditor.newEmbedded(
            ImageMain.instance,
            new Dimension(100, 100));
    try {
      tp = TemplatePanel2.fromElementSized(tElem, dg, 1000.0, 1000.0);
    }
    catch (Exception e) {
      e.printStackTrace();
      throw e;
    }
    ArrayList layers = tp.getLayers();
    if (layers == null) {
      return 0;
    }
    int index = 1;
    // one node per layer, plus overlay and stroke nodes
    for (Iterator i = layers.iterator(); i.hasNext();) {
      // Every layer is cast to ImageLayer, so the list must hold only ImageLayer instances.
      ImageLayer imageLayer = (ImageLayer) i.next();
      index++;
      if (imageLayer.getShadow() != null) {
        index++;
      }
      // extra node for the stroke
      if (imageLayer.getCanvas().getVersionNumber() > 1.0
          && !(imageLayer instanceof TextLayer)) {
        if (imageLayer.getAreaBorderWidth() > 0 && imageLayer.getFirstArea().getFrameFile() == null) {
          index++;
        }
      }
    }
    return index;
  }

  /**
   * 1-based node number within the current print; reset by writeTemplateNodes and advanced by
   * every node writer right after its section header.
   */
  private int nodeIndex = 0;

  /**
   * Writes one print of a template image as node sections. The template is scaled so the cropped
   * area fills the needed print size and rendered at PIXELS_PER_UNIT. The crop offsets are then
   * set, and an empty background node is written, followed by one node group per layer, each group
   * followed by two blank lines.
   */
  private void writeTemplateNodes(CropSet patcs,
      ImageData image,
      OutputStreamWriter out,
      PrintSize ps) throws Exception {
    Element tElem = findCompositeTemplate(image);
    double baseTemplateWidth =
        Double.parseDouble(XmlUtils.getChildText(tElem, "TemplateWidth"));
    double baseTemplateHeight =
        Double.parseDouble(XmlUtils.getChildText(tElem, "TemplateHeight"));

    // size the print needs, oriented by the crop type
    double neededImageWidth = 0;
    double neededImageHeight = 0;
    // Crop type 1 lays the print out with the longer side as width; any other type uses the
    // shorter side as width. An 8 by 10 size becomes 10 wide by 8 high for type 1.
    if (patcs.getType() == 1) {
      neededImageWidth = Math.max(ps.getWidth(), ps.getHeight());
      neededImageHeight = Math.min(ps.getWidth(), ps.getHeight());
    }
    else {
      neededImageWidth = Math.min(ps.getWidth(), ps.getHeight());
      neededImageHeight = Math.max(ps.getWidth(), ps.getHeight());
    }
    Rectangle2D cropRect = patcs.getCropRect();
    // Worked example: template 10 by 8, crop 0.5 by 0.5, needed size 10 by 8 gives a cropped area
    // of 5 by 4, scales of 2 and 2, a destination of 20 by 16 units and a rendering of 5000 by
    // 4000 pixels.
    double cropFinalWidth = baseTemplateWidth * cropRect.getWidth();
    double cropFinalHeight = baseTemplateHeight * cropRect.getHeight();
    //
    // scale the template so that the cropped area fills the print size
    //
    double sWidth = (neededImageWidth / cropFinalWidth);
    double sHeight = (neededImageHeight / cropFinalHeight);
    double destWidth = baseTemplateWidth * sWidth;
    double destHeight = baseTemplateHeight * sHeight;
    //
    // scale the template to the final dimension
    //
    Dimension finalDim = new Dimension(
        Math.round((float) (baseTemplateWidth * PIXELS_PER_UNIT)),
        Math.round((float) (baseTemplateHeight * PIXELS_PER_UNIT)));
    // The pixel size of the rendering is the destination size times PIXELS_PER_UNIT, rounded to
    // whole pixels.
    finalDim
        .setSize(
            Math.round((float) (destWidth * PIXELS_PER_UNIT)),
            Math.round((float) (destHeight * PIXELS_PER_UNIT)));

    CompositeEditor dg = CompositeEditor.newEmbedded(ImageMain.instance, finalDim);
    TemplatePanel2 tp = null;
    try {
      tp = TemplatePanel2.fromElementSized(tElem, dg, destWidth, destHeight);
    }
    catch (Exception e) {
      e.printStackTrace();
      throw e;
    }
    tp.setSize(finalDim);
    // Offsets must be set before any node writer runs, because toPrintRect applies them to every
    // rectangle written below.
    computeOffsets(patcs, finalDim);
    // Node numbering restarts for each print, and the empty node takes Node1.
    nodeIndex = 1;
    writeEmptyNode(out, neededImageWidth, neededImageHeight, ps);
    ArrayList layers = tp.getLayers();
    for (Iterator i = layers.iterator(); i.hasNext();) {
      ImageLayer imageLayer = (ImageLayer) i.next();
      if (imageLayer instanceof FrameLayer) {
        writeFramedImageNode((FrameLayer) imageLayer, finalDim, out);
      }
      else if (imageLayer instanceof TextLayer) {
        writeTextNode((TextLayer) imageLayer, finalDim, out);
      }
      else {
        writeItemNode(imageLayer, finalDim, out);
      }
      out.write(LINE_END + LINE_END);
    }
    out.flush();
  }

  /**
   * Returns the first DigitalTemplate element of the image's template document, or null if the
   * document has none. Any exception while loading is printed and rethrown as a
   * NullPointerException carrying the image and the cause text.
   */
  private Element findCompositeTemplate(ImageData image) throws Exception {
    try {
      return (Element) TemplateFlusher.loadTemplateDocument(image, project)
          .getElementsByTagName("DigitalTemplate").item(0);
    }
    catch (Exception e) {
      e.printStackTrace();
      throw new NullPointerException(
          "Could not find Composite Template: "
              + image
              + " ERROR: "
              + e);
    }
  }

  /**
   * Writes the first node of a print: a blank white area from 0 0 to the needed print width and
   * height, with every other key present but empty. Unlike the other node writers, it starts with
   * two blank lines.
   */
  private void writeEmptyNode(OutputStreamWriter out,
      double neededImageWidth,
      double neededImageHeight,
      PrintSize ps) throws Exception {
    out.write(LINE_END
        + LINE_END
        + IMAGE_INFO_SECTION_PREFIX
        + imageBlockIndex
        + "Print"
        + printIndex
        + "Node"
        + nodeIndex
        + "]"
        + LINE_END);
    nodeIndex++;
    out.write("Autocrop=" + LINE_END);
    out.write("AutoRotate=" + LINE_END);
    out.write("Autocroprotation=" + LINE_END);
    out.write("Bgcoloropacity=" + LINE_END);
    out.write("Icolor=0 255 255 255" + LINE_END);
    out.write("Ifile=" + LINE_END);
    out.write("Ilocation=0 0 " + neededImageWidth + " " + neededImageHeight
        + LINE_END);
    out.write("Justification=" + LINE_END);
    out.write("Maskfile=" + LINE_END);
    out.write("Minfontsize=" + LINE_END);
    out.write("Overrideimagecrop=" + LINE_END);
    out.write("Strokeimagerect=" + LINE_END);
    out.write("Tlocation=" + LINE_END);
    out.write("Tcolor=" + LINE_END);
    out.write("Tfont=" + LINE_END);
    out.write("Text=" + LINE_END);
    out.write("Tstyle=" + LINE_END);
    out.write("Tsize=" + LINE_END);
    out.write("TextAlignment=" + LINE_END);
    out.write("TLeading=" + LINE_END);
    out.write("Wordwrap=" + LINE_END);
    out.write("Retouch=" + LINE_END);
    out.write("RetouchText=" + LINE_END);
    out.write("Color=" + LINE_END);
    out.write(LINE_END + LINE_END);
  }

  /**
   * Writes a frame layer as one node, preceded by an overlay node when it has a shadow, so the
   * shadow gets the lower node number. The high-res file is written as both Ifile and Framefile,
   * and the mask file, if any, as both Framemask and Maskfile. Names without a dot get .jpg
   * appended.
   */
  private void writeFramedImageNode(FrameLayer imageLayer,
      Dimension finalDim,
      OutputStreamWriter out) throws Exception {
    if (imageLayer.getShadow() != null) {
      writeOverlayNode(
          imageLayer,
          finalDim,
          imageLayer.getRotation(),
          out);
    }
    AlbumImage2 albumImage = imageLayer.renameMaskFile();
    Dimension imgDim = albumImage.getImageDimension();
    Rectangle2D pageBounds = albumImage.getPageBounds();
    // Page bounds are converted to print units with the current offsets; Ilocation has a space
    // after '=' here.
    Rectangle2D ibounds = toPrintRect(pageBounds);
    double aspect = pageBounds.getWidth() / pageBounds.getHeight();
    // The six Autocrop numbers come from computeRectPlacement, using the image bounds, pixel size,
    // page aspect and layer rotation.
    double[] layoutMatrix =
        ImageLayout.computeRectPlacement(
            albumImage.getImageBounds(),
            albumImage.getImageDimension(),
            aspect,
            imageLayer.getRotation());
    double rotationDeg = imageLayer.getRotation();
    if (rotationDeg != 0) {
      rotationDeg *= -1.0;
      if (rotationDeg < 0) {
        rotationDeg += 360.0;
      }
    }
    out.write(IMAGE_INFO_SECTION_PREFIX + imageBlockIndex + "Print"
        + printIndex + "Node" + nodeIndex + CLOSE_BRACKET + LINE_END);
    nodeIndex++;
    out.write("Autocrop=" + layoutMatrix[0] + " " + layoutMatrix[1] + " "
        + layoutMatrix[2] + " " + layoutMatrix[3] + " " + layoutMatrix[4]
        + " " + layoutMatrix[5] + LINE_END);
    out.write("AutoRotate=" + LINE_END);
    out.write("Autocroprotation=" + LINE_END);
    out.write("Bgcoloropacity=" + LINE_END);
    out.write("Icolor=" + LINE_END);
    String imgFile = fileNameOf(albumImage.getHighResFile().getName());
    if (albumImage.getHighResFile().getName().indexOf(".") == -1) {
      out.write("Ifile=" + imgFile + ".jpg" + LINE_END);
    }
    else {
      out.write("Ifile=" + imgFile + LINE_END);
    }
    out.write("Ilocation= " + formatRect(ibounds) + LINE_END);
    if (albumImage.getHighResFile().getName().indexOf(".") == -1) {
      out.write("Framefile=" + imgFile + ".jpg" + LINE_END);
    }
    else {
      out.write("Framefile=" + imgFile + LINE_END);
    }
    if (albumImage.getMaskFile() != null) {
      if (albumImage.getMaskFile().getName().indexOf(".") == -1) {
        String maskFile = fileNameOf(albumImage.getMaskFile().getName());
        out.write("Framemask=" + maskFile + ".jpg" + LINE_END);
      }
      else {
        String maskFile = fileNameOf(albumImage.getMaskFile().getName());
        out.write("Framemask=" + maskFile + LINE_END);
      }
    }
    else {
      out.write("Framemask=" + LINE_END);
    }
    // The frame mask feathering, inside color, tolerance, overlap and resize values are the same
    // fixed constants for every framed layer.
    out.write("Framemaskfeathering=0");
    out.write(LINE_END);
    out.write("Framemaskinsidecolor=0 255 255 255");
    out.write(LINE_END);
    out.write("Framemasktolerance=0");
    out.write(LINE_END);
    out.write("Framerectoverlapx=0");
    out.write(LINE_END);
    out.write("Framerectoverlapy=0");
    out.write(LINE_END);
    out.write("Frameresize=C");
    out.write(LINE_END);
    out.write("Justification=" + LINE_END);
    if (albumImage.getMaskFile() != null) {
      if (albumImage.getMaskFile().getName().indexOf(".") == -1) {
        String maskFile = fileNameOf(albumImage.getMaskFile().getName());
        out.write("Maskfile=" + maskFile + ".jpg" + LINE_END);
      }
      else {
        String maskFile = fileNameOf(albumImage.getMaskFile().getName());
        out.write("Maskfile=" + maskFile + LINE_END);
      }
    }
    else {
      out.write("Maskfile=" + LINE_END);
    }
    out.write("Minfontsize=" + LINE_END);
    out.write("Overrideimagecrop=" + LINE_END);
    out.write("Strokeimagerect=" + LINE_END);
    out.write("Tlocation=" + LINE_END);
    out.write("Tcolor=" + LINE_END);
    out.write("Tfont=" + LINE_END);
    out.write("Text=" + LINE_END);
    out.write("Tstyle=" + LINE_END);
    out.write("Tsize=" + LINE_END);
    out.write("TextAlignment=" + LINE_END);
    out.write("TLeading=" + LINE_END);
    out.write("Wordwrap=" + LINE_END);
    out.write("Retouch=" + LINE_END);
    out.write("RetouchText=" + LINE_END);
    out.write("Color=C");
    out.write(LINE_END);
  }

  /**
   * Writes a text layer as one node, after an overlay node for its shadow. Canvases before version
   * 1.3 describe the text itself: font, size, color and justification. Newer canvases point at
   * rendered bitmap files placed by a bounding box that is rotated when the text is.
   */
  private void writeTextNode(TextLayer textLayer,
      Dimension finalDim,
      OutputStreamWriter out) throws Exception {
    if (textLayer.getShadow() != null) {
      writeOverlayNode(
          textLayer,
          finalDim,
          textLayer.getRotation(),
          out);
    }
    TextLayer2 textLayer2 = textLayer.getTextEditor();
    Rectangle2D tbounds = toPrintRect(textLayer.getScreenBounds());
    File ibitmap = textLayer2.getMaskFile2();
    out.write(IMAGE_INFO_SECTION_PREFIX + imageBlockIndex + "Print"
        + printIndex + "Node" + nodeIndex + CLOSE_BRACKET + LINE_END);
    nodeIndex++;
    if (textLayer.getCanvas().getVersionNumber() < 1.3) {
      out.write("Autocrop=" + LINE_END);
      out.write("AutoRotate=" + LINE_END);
      out.write("Autocroprotation=" + LINE_END);
      out.write("Bgcoloropacity=" + LINE_END);
      out.write("Icolor=" + LINE_END);
      out.write("Ifile=" + LINE_END);
      out.write("Ilocation=" + LINE_END);
      // Alignment 0 is Left, 1 is Center, and any other value is Right.
      int jtype = textLayer2.getAlignment();
      String jstring;
      if (jtype == 0) {
        jstring = "Left";
      }
      else if (jtype == 1) {
        jstring = "Center";
      }
      else {
        jstring = "Right";
      }
      out.write("Justification=" + jstring + LINE_END);
      out.write("Maskfile=" + LINE_END);
      out.write("Minfontsize=" + LINE_END);
      out.write("Overrideimagecrop=" + LINE_END);
      out.write("Strokeimagerect=" + LINE_END);
      out.write("Tlocation=" + formatRect(tbounds) + LINE_END);
      Color color = textLayer2.getTextColor();
      // Opacity becomes a percentage of transparency: opacity 0.75 gives 25, written as the first
      // Tcolor number and, being non-zero, also as Translucenttext.
      int topacity = (int) (100.0F - textLayer.getOpacity() * 100.0F);
      out.write("Tcolor=" + topacity + " " + color.getRed() + " "
          + color.getGreen() + " " + color.getBlue() + LINE_END);
      topacity = (int) (100.0F - textLayer.getOpacity() * 100.0F);
      if (topacity != 0) {
        out.write("Translucenttext=" + topacity + LINE_END);
      }
      out.write("Tfont=" + textLayer2.getFontFamily() + LINE_END);
      out.write("Text=" + escapeLineBreaks(textLayer2.getText()) + LINE_END);
      out.write("Tstyle=" + textLayer2.getStyle() + LINE_END);
      // The font size in pixels is converted to print units and multiplied by 72; a 500 pixel size
      // gives 2 units, written as 144.0.
      out.write("Tsize=" + (textLayer2.getFontSize() / PIXELS_PER_UNIT * 72.0)
          + LINE_END);
      out.write("TextAlignment=Bottom" + LINE_END);
      out.write("TLeading=0.25" + LINE_END);
      out.write("Wordwrap=0" + LINE_END);
      out.write("Retouch=" + LINE_END);
      out.write("RetouchText=" + LINE_END);
      out.write("Color=C" + LINE_END);
      out.write(LINE_END);
    }
    else {
      // Rotated text items
      float rot = textLayer.getRotation();
      // Rotation is brought into range with one adjustment each way: -30 becomes 330 and 400
      // becomes 40.
      if (rot != 0) {
        if (rot < 0) {
          rot += 360;
        }
        if (rot > 360) {
          rot -= 360;
        }
      }
      Rectangle2D trect = textLayer.getScreenBounds();
      // Rotated text is grown by half the border width on each side, then replaced by the
      // axis-aligned box of that rectangle rotated about its own center.
      if (textLayer.getRotation() != 0) {
        float offSet = textLayer.getAreaBorderWidth() / 2;
        double bx = trect.getX() - offSet;
        double by = trect.getY() - offSet;
        double bw = trect.getWidth() + offSet * 2;
        double bh = trect.getHeight() + offSet * 2;
        Rectangle2D.Double trect2 = new Rectangle2D.Double(bx, by, bw, bh);
        trect = rotateBounds(
            trect2,
            rot);

      }
      Rectangle2D tbounds2 = toPrintRect(trect);

      // The bitmap is placed with the same fixed, centered Autocrop used for overlay and stroke
      // nodes.
      out.write("Autocrop=50 50 50 50 100 100" + LINE_END);
      out.write("Autocroprotation=0" + LINE_END);
      // Ifile comes from getMaskFile2 and Maskfile from getMaskFile; each gets .jpg when its name
      // has no dot.
      if (ibitmap.getName().indexOf(".") == -1) {
        String maskFile = fileNameOf(ibitmap.getName());
        out.write("Ifile=" + maskFile + ".jpg" + LINE_END);
      }
      else {
        String maskFile = fileNameOf(ibitmap.getName());
        out.write("Ifile=" + maskFile + LINE_END);
      }
      out.write("Ilocation=" + formatRect(tbounds2) + LINE_END);
      if (textLayer2.getMaskFile().getName().indexOf(".") == -1) {
        String maskFile = fileNameOf(textLayer2.getMaskFile().getName());
        out.write("Maskfile=" + maskFile + ".jpg" + LINE_END);
      }
      else {
        String maskFile = fileNameOf(textLayer2.getMaskFile().getName());
        out.write("Maskfile=" + maskFile + LINE_END);
      }
      out.write("Overrideimagecrop=1" + LINE_END);
      out.write("AutoRotate=0" + LINE_END);
    }

  }

  /**
   * Writes an image, frame-only or empty layer as one node. It is preceded by an overlay node for
   * a shadow and, on canvases newer than 1.0, followed by a stroke node for a bordered unframed
   * layer. isOS marks a first area with a source image and isFR one with a frame file; these two
   * flags decide which file, color, mask and frame keys are filled.
   */
  private void writeItemNode(ImageLayer imageLayer,
      Dimension finalDim,
      OutputStreamWriter out) throws Exception {
    CropSet cropSet = null;
    AlbumImage albumImage = imageLayer.getFirstArea();
    ImageData imageData = albumImage.getSourceImage();
    boolean isOS = (imageData == null) ? false : true;
    File imageFrame = albumImage.getFrameFile();
    boolean isFR = (imageFrame == null) ? false : true;
    float kDeg = imageLayer.getRotation();
    // If the item is not empty then get the cropset
    if (isOS) {
      // cropSet stays null for an empty area; below it is dereferenced only under isOS, and
      // computeCropBounds has its own branch for null.
      cropSet = albumImage.getCropSet();
    }
    if (imageLayer.getShadow() != null) {
      writeOverlayNode(
          imageLayer,
          finalDim,
          kDeg,
          out);
    }
    out.write(IMAGE_INFO_SECTION_PREFIX + imageBlockIndex + "Print"
        + printIndex + "Node" + nodeIndex + CLOSE_BRACKET + LINE_END);
    nodeIndex++;
    // Layer rotation is wrapped with one adjustment each way, e.g. -90 becomes 270.
    if (kDeg != 0) {
      if (kDeg < 0) {
        kDeg += 360;
      }
      if (kDeg > 360) {
        kDeg -= 360;
      }
    }

    Dimension d = albumImage.getImageDimension();
    Rectangle2D pbounds = albumImage.getPageBounds();
    // Rotation calculations
    if (imageLayer.getRotation() != 0) {
      float amountRect = imageLayer.getAreaBorderWidth() / 2;
      pbounds =
          rotateRectBounds(
              new Rectangle2D.Double(
                  pbounds.getX(),
                  pbounds.getY(),
                  pbounds.getWidth(),
                  pbounds.getHeight()),
              d,
              cropSet,
              kDeg,
              amountRect);
    }
    Rectangle2D rect2 = toPrintRect(pbounds);
    String imgFile = null;
    String colorString = "Color=C";
    // The item is not empty
    if (isOS) {
      // getName3 supplies both the Ifile value and the key for notes and retouch services later in
      // this method.
      imgFile = imageData.getName3();

      // Unrotated images get an Autocrop computed from the crop; rotated ones use the fixed
      // centered value.
      if (imageLayer.getRotation() == 0) {
        double[] gDims =
            ImageLayout.computePlacement(
                d,
                cropSet.computeAspectRatio(d),
                cropSet);
        out.write("Autocrop=" + gDims[0] + " " + gDims[1] + " " + gDims[2]
            + " " + gDims[3] + " " + gDims[4] + " " + gDims[5] + LINE_END);
      }
      else {
        out.write("Autocrop=50 50 50 50 100 100" + LINE_END);
      }
      double rot = imageData.getRotationDegrees();
      double crot = cropSet.getRotation();
      // Combines image rotation, crop rotation scaled by -100 and layer rotation, wraps once and
      // rounds to a whole degree. Example: image 90, crop 0.1 and layer 0 give 80.
      rot = rot + (-100.0 * crot) + imageLayer.getRotation();
      // wrap negative rotation values
      if (rot != 0) {
        if (rot < 0) {
          rot += 360;
        }
      }
      String downSampRot = rot == 0 ? "0" : String.valueOf(Math
          .round((float) rot));
      out.write("Autocroprotation=" + downSampRot + LINE_END);
      out.write("AutoRotate=" + LINE_END);
      // Color letter: B when the crop's resolution was checked, else S when it is locked, else C;
      // it is written later with the retouch lines.
      if (cropSet.isResolutionChecked()) {
        colorString = "Color=B";
      }
      else if (cropSet.isLocked()) {
        colorString = "Color=S";
      }
      else {
        colorString = "Color=C";
      }
      // A fully transparent layer color writes a background opacity of 0.
      if (imageLayer.getColor() != null && imageLayer.getColor().getAlpha() == 0) {
        out.write("Bgcoloropacity=0" + LINE_END);
      }
      else {
        if (!(imageLayer.getOpacity() == 1 || isOS)) {
          out.write("Bgcoloropacity="
              + (int) (imageLayer.getOpacity() * 100) + LINE_END);
        }
      }
      if (imgFile.indexOf(".") == -1) {
        out
            .write("Ifile=" + fileNameOf(imgFile) + ".jpg"
                + LINE_END);
      }
      else {
        out.write("Ifile=" + fileNameOf(imgFile) + LINE_END);
      }
      out.write("Imageresize=C" + LINE_END);
    }
    else {
      // An empty area with partial opacity and no frame writes its background opacity as a whole
      // percentage, e.g. 0.4 gives 40, unless its color is fully transparent, which writes 0.
      if (imageLayer.getOpacity() != 1 && !isFR) {
        out.write("Autocrop=" + LINE_END);
        out.write("AutoRotate=" + LINE_END);
        out.write("Autocroprotation=" + LINE_END);
        if (imageLayer.getColor() != null && imageLayer.getColor().getAlpha() == 0) {
          out.write("Bgcoloropacity=0" + LINE_END);
        }
        else {
          out.write("Bgcoloropacity="
              + (int) (imageLayer.getOpacity() * 100) + LINE_END);
        }
        out.write("Ifile=" + LINE_END);
      }
      else if (isFR) {
        out.write("Autocrop=" + LINE_END);
        out.write("AutoRotate=" + LINE_END);
        out.write("Autocroprotation=" + LINE_END);
        out.write("Bgcoloropacity=" + LINE_END);
        String frameFile = imageFrame.getName();
        if (imageFrame.getName().indexOf(".") == -1) {
          out
              .write("Ifile=" + fileNameOf(frameFile) + ".jpg"
                  + LINE_END);
        }
        else {
          out.write("Ifile=" + fileNameOf(frameFile) + LINE_END);
        }
      }
      else {
        // empty item
        out.write("Autocrop=" + LINE_END);
        out.write("AutoRotate=" + LINE_END);
        out.write("Autocroprotation=" + LINE_END);
        if (imageLayer.getColor() != null && imageLayer.getColor().getAlpha() == 0) {
          out.write("Bgcoloropacity=0" + LINE_END);
        }
        else {
          if (!(imageLayer.getOpacity() == 1 || isOS)) {
            out.write("Bgcoloropacity="
                + (int) (imageLayer.getOpacity() * 100) + LINE_END);
          }
          else {
            out.write("Bgcoloropacity=" + LINE_END);
          }
        }
        out.write("Ifile=" + LINE_END);
      }
    }
    // frames
    if (isFR && isOS) {
      if (albumImage.getFrameFile().getName().indexOf(".") == -1) {
        out
            .write("Framefile="
                + fileNameOf(albumImage.getFrameFile().getName())
                + ".jpg" + LINE_END);
      }
      else {
        out.write("Framefile="
            + fileNameOf(albumImage.getFrameFile().getName()) + LINE_END);
      }
      if (albumImage.getFrameMaskFile().getName().indexOf(".") == -1) {
        out.write("Framemask="
            + fileNameOf(albumImage.getFrameMaskFile().getName())
            + ".jpg" + LINE_END);
      }
      else {
        out.write("Framemask="
            + fileNameOf(albumImage.getFrameMaskFile().getName())
            + LINE_END);
      }
      out.write("Framemaskfeathering=0" + LINE_END);
      out.write("Framemaskinsidecolor=0 255 255 255" + LINE_END);
      out.write("Framemasktolerance=0" + LINE_END);
      out.write("Framerectoverlapx=0" + LINE_END);
      out.write("Framerectoverlapy=0" + LINE_END);
      out.write("Frameresize=C" + LINE_END);
    }
    // Icolor is empty for framed layers, all zeros when there is no color, and otherwise 0
    // followed by the RGB values.
    Color icolor = imageLayer.getColor();
    if (icolor == null && !isFR) {
      out.write("Icolor=0 0 0 0" + LINE_END);
    }
    else {
      if (!isFR) {
        out.write("Icolor=0 " + icolor.getRed() + " " + icolor.getGreen()
            + " " + icolor.getBlue() + LINE_END);
      }
      else {
        out.write("Icolor=" + LINE_END);
      }
    }
    out.write("Ilocation=" + formatRect(rect2) + LINE_END);
    out.write("Justification=" + LINE_END);
    // In both framed cases .jpg is appended whether or not the name has a dot, unlike the other
    // file keys.
    if (isFR && isOS) {
      out.write("Maskfile="
          + fileNameOf(albumImage.getMaskFile().getName()) + ".jpg"
          + LINE_END);
    }
    else if (isFR && !isOS) {
      out.write("Maskfile="
          + fileNameOf(albumImage.getFrameMaskFile().getName())
          + ".jpg" + LINE_END);
    }
    else {
      // An unframed layer's own mask is written only when it exists, the layer is not fully opaque
      // and the layer has an image.
      if (imageLayer.getMaskFile() != null && imageLayer.getOpacity() != 1 && imgFile != null) {
        if (imageLayer.getMaskFile().getName().indexOf(".") == -1) {
          out.write("Maskfile="
              + fileNameOf(imageLayer.getMaskFile().getName()) + ".jpg" + LINE_END);
        }
        else {
          out.write("Maskfile="
              + fileNameOf(imageLayer.getMaskFile().getName()) + LINE_END);
        }
      }
      else {
        out.write("Maskfile=" + LINE_END);
      }
    }
    out.write("Minfontsize=" + LINE_END);
    out.write("Overrideimagecrop=1" + LINE_END);
    // Canvases before version 1.0 carry the stroke inline, with width in print units and a last
    // flag of 1 only when no crop offsets apply, and write no key without a border. Later canvases
    // write a zero stroke here; version exactly 1.0 also gets no separate stroke node.
    if (imageLayer.getCanvas().getVersionNumber() < 1.0) {
      float s = imageLayer.getAreaBorderWidth();
      if (s > 0) {
        Color stcolor = imageLayer.getAreaColor();
        out.write("Strokeimagerect="
            + ((float) (s / PIXELS_PER_UNIT)) + " 0 100 "
            + stcolor.getRed() + " " + stcolor.getGreen() + " "
            + stcolor.getBlue() + (hasNoOffsets() ? " 1" : " 0")
            + LINE_END);
      }
    }
    else {
      out.write("Strokeimagerect=0 0 100 0 0 0 0" + LINE_END);
    }
    out.write("Tlocation=" + LINE_END);
    out.write("Tcolor=" + LINE_END);
    out.write("Tfont=" + LINE_END);
    out.write("Text=" + LINE_END);
    out.write("Tstyle=" + LINE_END);
    out.write("Tsize=" + LINE_END);
    out.write("TextAlignment=" + LINE_END);
    out.write("TLeading=" + LINE_END);
    out.write("Wordwrap=" + LINE_END);
    // Retouch for template items uses notes keyed by the getName3 value, and adds the area's own
    // order services to the selected lab services.
    if (imgFile != null) {
      String notes = order.getImageNotes(imgFile);
      String retoucher = FileUtils.cleanText(notes);
      // include the order services of the album image
      String retouchServices = buildRetouchValueWithOrder(
          imgFile,
          retoucher,
          albumImage.getImageServices());
      out.write(RETOUCH_KEY + EQUALS_SIGN + retouchServices + LINE_END);
      out.write("RetouchText=" + retoucher + LINE_END);
      out.write(colorString + LINE_END);
    }
    else {
      out.write("Retouch=" + LINE_END);
      out.write("RetouchText=" + LINE_END);
      out.write("Color=C" + LINE_END);
    }
    out.write(LINE_END);
    // separate stroke node for newer layouts
    if (imageLayer.getCanvas().getVersionNumber() > 1.0) {
      if ((imageLayer.getAreaBorderWidth() > 0) && (!isFR)) {
        writeStrokeNode(
            imageLayer,
            out);
      }
    }
  }

  /**
   * Writes a shadow layer as its own node with a fixed centered Autocrop and color C. When the
   * layer is rotated, its fit bounds are rotated about the center of the owning layer's screen
   * bounds, then converted to print units.
   */
  private void writeOverlayNode(ImageLayer imageLayer,
      Dimension finalDim,
      float kDeg,
      OutputStreamWriter out) throws Exception {
    DropShadowLayer ol = imageLayer.getShadow();
    Rectangle2D r = ol.getFitBounds();
    if (kDeg != 0) {
      r = rotateBoundsAround(r, imageLayer.getScreenBounds(), kDeg);
    }

    Rectangle2D r2 = toPrintRect(r);
    File imgFile = ol.getHighResFile();
    String iname = imgFile.getName();
    out.write(IMAGE_INFO_SECTION_PREFIX + imageBlockIndex + "Print"
        + printIndex + "Node" + nodeIndex + CLOSE_BRACKET + LINE_END);
    nodeIndex++;
    out.write("Autocrop=50 50 50 50 100 100" + LINE_END);
    out.write("AutoRotate=" + LINE_END);
    out.write("Autocroprotation=0" + LINE_END);
    out.write("Bgcoloropacity=" + LINE_END);
    out.write("Icolor=" + LINE_END);
    if (iname != null) {
      if (iname.indexOf(".") == -1) {
        out.write("Ifile=" + fileNameOf(iname) + ".jpg" + LINE_END);
      }
      else {
        out.write("Ifile=" + fileNameOf(iname) + LINE_END);
      }
    }
    else {
      out.write("Ifile=" + LINE_END);
    }
    out.write("Ilocation=" + formatRect(r2) + LINE_END);
    out.write("Justification=" + LINE_END);
    File maskFile = ol.getHighResMaskFile();
    if (maskFile != null) {
      if (maskFile.getName().indexOf(".") == -1) {
        String maskName = maskFile.getName();
        maskName = fileNameOf(maskName);
        out.write("Maskfile=" + maskName + ".jpg" + LINE_END);
      }
      else {
        String maskName = maskFile.getName();
        maskName = fileNameOf(maskName);
        out.write("Maskfile=" + maskName + LINE_END);
      }
    }
    else {
      out.write("Maskfile=" + LINE_END);
    }
    out.write("Minfontsize=" + LINE_END);
    out.write("Overrideimagecrop=1" + LINE_END);
    out.write("Strokeimagerect=" + LINE_END);
    out.write("Tlocation=" + LINE_END);
    out.write("Tcolor=" + LINE_END);
    out.write("Tfont=" + LINE_END);
    out.write("Text=" + LINE_END);
    out.write("Tstyle=" + LINE_END);
    out.write("Tsize=" + LINE_END);
    out.write("TextAlignment=" + LINE_END);
    out.write("TLeading=" + LINE_END);
    out.write("Wordwrap=" + LINE_END);
    out.write("Retouch=" + LINE_END);
    out.write("RetouchText=" + LINE_END);
    out.write("Color=C" + LINE_END);
    out.write(LINE_END);
  }

  /**
   * Replaces each newline with <LINEBREAK> so multi-line text stays on one INI line; null or empty
   * gives an empty string. 'a', newline, 'b', newline becomes 'a<LINEBREAK>b<LINEBREAK>'. Carriage
   * returns are left in place.
   */
  public static String escapeLineBreaks(String text) {
    if (text == null || "".equals(text)) {
      return "";
    }
    if (text.indexOf("\n") == -1) {
      return text;
    }
    StringBuffer buffer = new StringBuffer();
    while (text.indexOf("\n") != -1) {
      buffer.append(text.substring(0, text.indexOf("\n")) + "<LINEBREAK>");
      text = text.substring(text.indexOf("\n") + 1);
    }
    buffer.append(text);
    return buffer.toString();
  }

  /**
   * Writes a border as a separate node at the area's page bounds, inset by half the stroke width
   * on each side. Example: a 25 pixel border is 0.1 units, so x and y grow by 0.05 and width and
   * height shrink by 0.1.
   */
  private void writeStrokeNode(ImageLayer imageLayer, OutputStreamWriter out)
      throws IOException {
    AlbumImage albumImage = imageLayer.getFirstArea();
    Dimension imageDim = albumImage.getImageDimension();
    Rectangle2D pageBounds = albumImage.getPageBounds();
    Rectangle2D r2 = toPrintRect(pageBounds);
    float ip = (float) (imageLayer.getAreaBorderWidth() / PIXELS_PER_UNIT);
    r2.setRect(r2.getX() + (ip / 2.0f), r2.getY() + (ip / 2.0f), r2.getWidth()
        - ip, r2.getHeight() - ip);
    out.write(IMAGE_INFO_SECTION_PREFIX + imageBlockIndex + "Print"
        + printIndex + "Node" + nodeIndex + CLOSE_BRACKET + LINE_END);
    nodeIndex++;
    out.write("Autocrop=50 50 50 50 100 100" + LINE_END);
    out.write("AutoRotate=" + LINE_END);
    out.write("Autocroprotation=0" + LINE_END);
    out.write("Bgcoloropacity=" + 0 + LINE_END);
    out.write("Icolor=" + LINE_END);
    out.write("Ifile=" + LINE_END);
    out.write("Ilocation=" + formatRect(r2) + LINE_END);
    out.write("Justification=" + LINE_END);
    out.write("Maskfile=" + LINE_END);
    out.write("Minfontsize=" + LINE_END);
    out.write("Overrideimagecrop=1" + LINE_END);
    Color color = imageLayer.getAreaColor();
    // Thickness scales the area's border value by the canvas height over 470, then converts pixels
    // to print units; a value of 2 on a 940 pixel canvas gives 4 pixels, or 0.016 units.
    float thickness =
        (float) ((float) (Double.valueOf(albumImage.getBorderValue())
            * imageLayer.getCanvas().getSize().getHeight() / 470.0)
            / PIXELS_PER_UNIT);
    out.write("Strokeimagerect="
        + thickness + " 0 100 " + color.getRed() + " "
        + color.getGreen() + " " + color.getBlue() + " " + 0 + LINE_END);
    out.write("Tlocation=" + LINE_END);
    out.write("Tcolor=" + LINE_END);
    out.write("Tfont=" + LINE_END);
    out.write("Text=" + LINE_END);
    out.write("Tstyle=" + LINE_END);
    out.write("Tsize=" + LINE_END);
    out.write("TextAlignment=" + LINE_END);
    out.write("TLeading=" + LINE_END);
    out.write("Wordwrap=" + LINE_END);
    out.write("Retouch=" + LINE_END);
    out.write("RetouchText=" + LINE_END);
    out.write("Color=C" + LINE_END);
    out.write(LINE_END);
  }

  /**
   * Formats x, y, width and height as floats separated by spaces; a negative x or y is wrapped in
   * parentheses, e.g. (-0.5) 1.0 2.0 3.0. Width and height are never wrapped.
   */
  private String formatRect(Rectangle2D rect) {
    StringBuffer sbuffer = new StringBuffer();
    sbuffer
        .append((rect.getX() >= 0.0) ? String.valueOf((float) rect.getX())
            : "(" + String.valueOf((float) rect.getX()) + ")");
    sbuffer.append(" ");
    sbuffer
        .append((rect.getY() >= 0.0) ? String.valueOf((float) rect.getY())
            : "(" + String.valueOf((float) rect.getY()) + ")");
    sbuffer.append(" ");
    sbuffer.append((float) rect.getWidth());
    sbuffer.append(" ");
    sbuffer.append((float) rect.getHeight());
    return sbuffer.toString();
  }

  private Rectangle2D toPrintRectFromRect(Rectangle r) {
    return new Rectangle2D.Double(
        (r.getX() + this.leftOffset) / PIXELS_PER_UNIT,
        (r.getY() + this.topOffset) / PIXELS_PER_UNIT,
        (r.getWidth() + this.widthOffset) / PIXELS_PER_UNIT,
        (r.getHeight() + this.heightOffset) / PIXELS_PER_UNIT);
  }

  /**
   * Adds the current offsets to each component in pixels, then divides by PIXELS_PER_UNIT. With
   * leftOffset -100, an x of 500 becomes 1.6.
   */
  private Rectangle2D toPrintRect(Rectangle2D r) {

    return new Rectangle2D.Double(
            (r.getX() + this.leftOffset) / PIXELS_PER_UNIT,
            (r.getY() + this.topOffset) / PIXELS_PER_UNIT,
            (r.getWidth() + this.widthOffset) / PIXELS_PER_UNIT,
            (r.getHeight() + this.heightOffset) / PIXELS_PER_UNIT);
  }

  /**
   * True only when all four offsets are zero; this sets the last flag of the inline stroke.
   */
  private boolean hasNoOffsets() {
    if (leftOffset == 0 && topOffset == 0 && widthOffset == 0
        && heightOffset == 0) {
      return true;
    }
    return false;
  }

  /**
   * Offsets in rendered pixels, added to layer rectangles by toPrintRect; computeOffsets sets the
   * left and top values for each print.
   */
  private int leftOffset = 0;

  private int topOffset = 0;

  private int widthOffset = 0;

  private int heightOffset = 0;

  /**
   * Sets the left and top offsets to minus the crop origin in rendered pixels, treating origins
   * below 0.01 as zero. Example: crop x 0.2 on a 5000 pixel width gives leftOffset -1000. The
   * width and height offsets are not touched here.
   */
  private void computeOffsets(CropSet cropSet, Dimension finalDim) {
    Rectangle2D iCropRect = cropSet.getCropRect();
    double delta = 0.01;
    if (iCropRect.getX() < delta) {
      leftOffset = 0;
    }
    else {
      leftOffset =
          Math.round((float) (iCropRect.getX() * finalDim.getWidth()) * -1.0f);
    }
    if (iCropRect.getY() < delta) {
      topOffset = 0;
    }
    else {
      topOffset =
          Math
              .round((float) (iCropRect.getY() * finalDim.getHeight())
                  * -1.0f);
    }
  }

  private Rectangle2D.Double rotateRectLeft(Rectangle2D r, Dimension d) {
    return new Rectangle2D.Double(
        r.getY(),
        d.getWidth() - r.getMaxX(),
        r.getHeight(),
        r.getWidth());
  }

  private Rectangle2D.Double rotateRectRight(Rectangle2D r, Dimension d) {
    return new Rectangle2D.Double(
        d.getHeight() - r.getMaxY(),
        r.getX(),
        r.getHeight(),
        r.getWidth());
  }

  /**
   * Returns the file name unchanged.
   */
  private String fileNameOf(String fname) {
    return fname;
  }

  /**
   * Finds which lab image services are selected for the image by building a toggle button for each
   * and letting ButtonGroups keep one choice per group. A non-null service string from the current
   * order overrides each option's default: an option is on when its id appears anywhere in that
   * string. Returns the ids of selected options in HashMap iteration order.
   */
  private ArrayList selectedOptions(String imageServices) {
    String serviceString = project.getCurrentOrder()
        .getImageServices(imageServices);
    // Groups are numbered from 1; a getButtonGroup value above getMaxImageServiceWidth would index
    // past the array.
    ButtonGroup[] btnGroups = new ButtonGroup[project.getLab()
        .getMaxImageServiceWidth()];
    for (int i = 0; i < btnGroups.length; i++) {
      btnGroups[i] = new ButtonGroup();
    }
    ArrayList optionList = project.getLab().getImageServices();
    HashMap map = new HashMap();
    for (Iterator i = optionList.iterator(); i.hasNext();) {
      OrderOption option = (OrderOption) i.next();
      // Separator entries are skipped by their text, compared ignoring case.
      if ("SEPERATOR".equalsIgnoreCase(option.toString())) {
        continue;
      }
      JToggleButton button = option.createView(null, order).getButton();
      if (option.getButtonGroup() != 0) {
        btnGroups[option.getButtonGroup() - 1].add(button);
      }
      if (option.isSelected()) {
        button.setSelected(true);
      }
      if (serviceString != null) {
        // This is a plain substring test, so an id contained in a longer id also matches.
        button
            .setSelected(serviceString.indexOf(option.getId()) != -1);
      }
      map.put(option, button);
    }
    ArrayList results = new ArrayList();
    for (Iterator iter = map.entrySet().iterator(); iter.hasNext();) {
      Map.Entry element = (Map.Entry) iter.next();
      JToggleButton button = (JToggleButton) element.getValue();
      if (button.isSelected()) {
        results.add(((OrderOption) element.getKey()).getId());
      }
    }
    return results;
  }

  /**
   * Set by writeOrderHeader and read for every Color line of plain images; it stays false until
   * the header is written.
   */
  private boolean trueBlackAndWhite = false;

  /**
   * Returns 'code=count' lines for paper-type options enabled at order level. The customer's
   * chosen options come first, counted by countPrintUnits, then every remaining such lab order
   * service with count 0. Lab services are matched against the chosen ones by comparing the lab id
   * to the customer code.
   */
  private ArrayList collectPrintSizeLines() {
    Lab lab = project.getLab();
    ArrayList printSizes = customer.getOptions();
    ArrayList lines = new ArrayList();
    ArrayList addedSizes = new ArrayList();
    for (Iterator i = printSizes.iterator(); i.hasNext();) {
      OrderOption2 option = (OrderOption2) i.next();
      OrderOption o = option.getServiceInfo();
      if (o.isPaperType() && (o.isOrderLevelEnabled())) {
        String line = option.getCode() + EQUALS_SIGN + countPrintUnits(option);
        lines.add(line);
        addedSizes.add(option.getCode());
      }
    }
    for (Iterator i = lab.getOrderServices().iterator(); i.hasNext();) {
      OrderOption option = (OrderOption) i.next();
      if (addedSizes.contains(option.getId())) {
        continue;
      }
      if (option.isPaperType() && (option.isOrderLevelEnabled())) {
        String line = option.getId() + EQUALS_SIGN + "0";
        lines.add(line);
      }
    }
    return lines;
  }

  /**
   * Sums LabWebService.getPaperSizeCode over the option's active items; no active items gives 0.
   */
  private String countPrintUnits(OrderOption2 option) {
    ArrayList items = option.getAllItems();
    int count = 0;
    for (Iterator i = items.iterator(); i.hasNext();) {
      OptionToggle o = (OptionToggle) i.next();
      if (o.isActive()) {
        count += LabWebService.getPaperSizeCode(o.getContext());
      }
    }
    return String.valueOf(count);
  }

  /**
   * Builds header lines for non-paper options enabled at order level. Active options write their
   * full code, and inactive ones with selection mode 0 write only the key up to and including '=',
   * so 'Gloss=TRUE' becomes 'Gloss='. Inactive options with any other mode are left out.
   */
  private ArrayList collectOptionLines() {
    ArrayList options = customer.getOptions();
    ArrayList lines = new ArrayList();
    for (Iterator i = options.iterator(); i.hasNext();) {
      OrderOption2 option = (OrderOption2) i.next();
      if (!option.getServiceInfo().isPaperType()) {
        if (option.getServiceInfo().isOrderLevelEnabled()) {
          if (option.isActive()) {
            String line = option.getCode();
            lines.add(line);
          }
          else {
            if (option.getSelectionMode() != 0) {
              continue;
            }
            // A code with no '=' gives an empty line, since indexOf returns -1 and the substring
            // ends at 0.
            String line = option.getCode()
                .substring(0, option.getCode().indexOf(EQUALS_SIGN) + 1);
            // dieCutBillfolds is written as TRUE even when inactive; the key is compared ignoring
            // case.
            if ("dieCutBillfolds=".equalsIgnoreCase(line)) {
              line = "dieCutBillfolds=TRUE";
            }
            lines.add(line);
          }
        }
      }
    }
    return lines;
  }

  /**
   * Inserts index just before the first '=': 'Color=C' with 3 gives 'Color3=C'. Without '=' the
   * index is appended to the end, and null is returned unchanged.
   */
  public String appendIndexToKey(String colorLine, int index) {
    if (colorLine == null) {
      return colorLine;
    }
    int loc = colorLine.indexOf(EQUALS_SIGN);
    if (loc == -1) {
      return colorLine + String.valueOf(index);
    }
    return colorLine.substring(0, loc) + String.valueOf(index)
        + EQUALS_SIGN + colorLine.substring(loc + 1);
  }

  /**
   * Returns the axis-aligned bounds, in page coordinates, of an area rotated by krot degrees.
   * Without a crop set the page bounds are rotated and recentered on themselves. With one, the
   * source image is laid out so the crop covers the page bounds, grown by amountRect on each side
   * and rotated about the crop's center.
   */
  private Rectangle2D computeCropBounds(
      Rectangle2D pbounds, // Page Bounds
      Dimension idim, // Image Dimension
      CropSet cropSet, // CropSet if picture is image
      float krot, // rotation
      double amountRect) { // Offset

    if (cropSet == null) {
      Rectangle2D r2 = com.torberel.utils.ImageUtils.rotatedBounds(
          pbounds,
          krot);
      return new Rectangle2D.Double(
          pbounds.getX() - (r2.getWidth() / 2)
              + (pbounds.getWidth() / 2),
          pbounds.getY() - (r2.getHeight() / 2)
              + (pbounds.getHeight() / 2),
          r2.getWidth(),
          r2.getHeight());
    }
    else {
      //Image Dimension
      double idx = idim.getWidth();
      double idy = idim.getHeight();

      // Image bounds
      double cropW = pbounds.getWidth();
      double cropH = pbounds.getHeight();
      double cropX = pbounds.getX();
      double cropY = pbounds.getY();

      double minx = -1;
      double miny = -1;
      double statOrigRatio = -1;
      double htBasedRatio = -1;

      // CropSet Dimensions
      Rectangle2D cropRect = cropSet.getCropRect();

      // CropSet Height - For use to fit image
      double csHeight = cropRect.getHeight();
      // CropSet Width - For use to fit image
      double csWidth = cropRect.getWidth();

      double defWidth;
      double defHeight;
      // Picks the scale that makes the crop cover the page: a crop relatively narrower than the
      // page matches width and overflows height, otherwise height matches. Example: page 200 by
      // 100, a 1000 by 1000 image and a 0.5 by 0.5 crop give crop aspect 1, below 2, so 200 by
      // 200.
      if (csWidth * idx / (csHeight * idy) < cropW / cropH) {
        defWidth = cropW;
        defHeight = cropW * (csHeight * idy / (csWidth * idx));
      }
      else {
        defWidth = cropH * (csWidth * idx / (csHeight * idy));
        defHeight = cropH;
      }

      // With the crop rectangle in fractions of the image, these are the full image's size on the
      // page; the example gives 400 by 400.
      double hMult = defWidth / csWidth;
      double vMult = defHeight / csHeight;

      // Offsets that center the crop within the page bounds; in the example, crop x 0.25 with page
      // x 0 gives 100 - (100 + 100) = -100.
      double transX = cropX + cropW / 2.0
          - (hMult * cropRect.getX() + hMult * csWidth / 2.0);
      double transY = cropY + cropH / 2.0
          - (vMult * cropRect.getY() + vMult * csHeight / 2.0);

      Rectangle2D cropBounds = new Rectangle2D.Double(
          cropRect.getX() * hMult + amountRect,
          cropRect.getY() * vMult + amountRect,
          cropRect.getWidth() * hMult,
          cropRect.getHeight() * vMult);
      // The multipliers serve as the full image size here, grown by amountRect on each side, and
      // the origin moves out by the same amount.
      double outerW = hMult + amountRect * 2.0;
      double outerH = vMult + amountRect * 2.0;
      double outerX = transX - amountRect;
      double outerY = transY - amountRect;
      Rectangle2D outerRect = new Rectangle2D.Double(outerX, outerY, outerW, outerH);
      Point2D[] corners = new Point2D[4];
      corners[0] = new Point2D.Double(outerRect.getMinX(), outerRect.getMinY());
      corners[1] = new Point2D.Double(outerRect.getMaxX(), outerRect.getMinY());
      corners[2] = new Point2D.Double(outerRect.getMaxX(), outerRect.getMaxY());
      corners[3] = new Point2D.Double(outerRect.getMinX(), outerRect.getMaxY());

      // Center of the crop, used as point of rotation
      double pointOfRotationX = outerX + cropBounds.getX()
          + cropBounds.getWidth() / 2.0;
      double pointOfRotationY = outerY + cropBounds.getY()
          + cropBounds.getHeight() / 2.0;

      // Rotates the four outer corners about the crop's center, then the sorted x and y values
      // give the enclosing box.
      AffineTransform rot = new AffineTransform();
      rot.rotate(java.lang.Math.toRadians(krot),
          pointOfRotationX, pointOfRotationY);
      Point2D rotPoints2[] = new Point2D[8];
      rot.transform(corners, 0, rotPoints2, 0, 4);

      double[] xarray = new double[4];
      double[] yarray = new double[4];

      xarray[0] = rotPoints2[0].getX();
      xarray[1] = rotPoints2[1].getX();
      xarray[2] = rotPoints2[2].getX();
      xarray[3] = rotPoints2[3].getX();

      yarray[0] = rotPoints2[0].getY();
      yarray[1] = rotPoints2[1].getY();
      yarray[2] = rotPoints2[2].getY();
      yarray[3] = rotPoints2[3].getY();

      Arrays.sort(xarray);
      Arrays.sort(yarray);

      double left = xarray[0];
      double top = yarray[0];
      double width = Math.abs(xarray[3] - xarray[0]);
      double height = Math.abs(yarray[3] - yarray[0]);

      return new Rectangle2D.Double(left, top, width, height);
    }
  }

  /**
   * Rotates rect's corners by krot degrees about the center of bounds and returns their enclosing
   * axis-aligned box; positive angles turn clockwise on screen, because Java2D's y axis points
   * down.
   */
  private Rectangle2D rotateBoundsAround(Rectangle2D rect, Rectangle2D bounds,
      float krot) {

    Point2D[] corners = new Point2D[4];
    corners[0] = new Point2D.Double(rect.getMinX(), rect.getMinY());
    corners[1] = new Point2D.Double(rect.getMaxX(), rect.getMinY());
    corners[2] = new Point2D.Double(rect.getMaxX(), rect.getMaxY());
    corners[3] = new Point2D.Double(rect.getMinX(), rect.getMaxY());
    double px = bounds.getX() + bounds.getWidth() / 2;
    double py = bounds.getY() + bounds.getHeight() / 2;

    AffineTransform rot = new AffineTransform();
    rot.rotate(java.lang.Math.toRadians(krot), px, py);
    Point2D rotPoint[] = new Point2D[8];
    rot.transform(corners, 0, rotPoint, 0, 4);

    double[] xarray = new double[4];
    double[] yarray = new double[4];

    xarray[0] = rotPoint[0].getX();
    xarray[1] = rotPoint[1].getX();
    xarray[2] = rotPoint[2].getX();
    xarray[3] = rotPoint[3].getX();

    yarray[0] = rotPoint[0].getY();
    yarray[1] = rotPoint[1].getY();
    yarray[2] = rotPoint[2].getY();
    yarray[3] = rotPoint[3].getY();

    Arrays.sort(xarray);
    Arrays.sort(yarray);

    double left = xarray[0];
    double top = yarray[0];
    double width = Math.abs(xarray[3] - xarray[0]);
    double height = Math.abs(yarray[3] - yarray[0]);

    return new Rectangle2D.Double(left, top, width, height);

  }

  /**
   * Same as rotateBoundsAround, with rect's own center as the pivot. Example: a 100 by 50 box
   * rotated 90 degrees becomes 50 by 100 with the same center; at 45 degrees both sides grow to
   * about 106.
   */
  private Rectangle2D rotateBounds(Rectangle2D rect, float krot) {

    Point2D[] corners = new Point2D[4];
    corners[0] = new Point2D.Double(rect.getMinX(), rect.getMinY());
    corners[1] = new Point2D.Double(rect.getMaxX(), rect.getMinY());
    corners[2] = new Point2D.Double(rect.getMaxX(), rect.getMaxY());
    corners[3] = new Point2D.Double(rect.getMinX(), rect.getMaxY());

    double px = rect.getX() + rect.getWidth() / 2;
    double py = rect.getY() + rect.getHeight() / 2;

    AffineTransform rot = new AffineTransform();
    rot.rotate(java.lang.Math.toRadians(krot), px, py);
    Point2D rotPoint[] = new Point2D[8];
    rot.transform(corners, 0, rotPoint, 0, 4);

    double[] xarray = new double[4];
    double[] yarray = new double[4];

    xarray[0] = rotPoint[0].getX();
    xarray[1] = rotPoint[1].getX();
    xarray[2] = rotPoint[2].getX();
    xarray[3] = rotPoint[3].getX();

    yarray[0] = rotPoint[0].getY();
    yarray[1] = rotPoint[1].getY();
    yarray[2] = rotPoint[2].getY();
    yarray[3] = rotPoint[3].getY();

    Arrays.sort(xarray);
    Arrays.sort(yarray);

    double left = xarray[0];
    double top = yarray[0];
    double width = Math.abs(xarray[3] - xarray[0]);
    double height = Math.abs(yarray[3] - yarray[0]);

    return new Rectangle2D.Double(left, top, width, height);

  }

  /**
   * Delegates to computeCropBounds; writeItemNode passes half the layer's border width as
   * amountRect.
   */
  private Rectangle2D rotateRectBounds(Rectangle2D r, Dimension d,
      CropSet cropSet, float kDeg, float amountRect) {
    return computeCropBounds(r, d, cropSet, kDeg, amountRect);
  }

}
