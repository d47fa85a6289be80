/*
 * Builds a read-only order summary for the project's current order. It has one row per selected
 * image, one quantity column per chosen print size, a SubTotal column and a closing Total row. The
 * progress bar advances once per image as rows are filled. It also builds a list of unordered
 * images read from the project directory.
 */
package com.torberel.client;

import com.torberel.client.album.AlbumStorage;
import com.torberel.utils.ImageData;
import com.torberel.utils.PrintSize;
import com.torberel.utils.SystemPreferences;

import java.awt.Color;
import java.io.File;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.TableColumn;

import info.clearthought.layout.TableLayout;

public class OrderTablePanel extends JPanel {
  private OrderProcessor order = null;


  private String columnNames[];

  private JProgressBar progressBar = null;

  /**
   * Two decimal places, so 3.5 prints as "3.50".
   */
  public DecimalFormat priceFormat = new DecimalFormat("0.00");

  private ImageProject project = null;;

  public OrderTablePanel(ImageProject project, JProgressBar progressBar) {
    this.progressBar = progressBar;
    progressBar.setString("Building Order Table");
    double width = 1.0;
    // One-pixel outer margins around a filling column and a 150-pixel column. The middle row takes
    // .99 of the leftover height.
    double widths[][] = {
        { width,  TableLayout.FILL , 150,         width},
        {     10,  .99,    width }
    };

    setLayout(new TableLayout(widths));
    setOpaque(true);
    setBackground(Color.white);
    this.order = project.getCurrentOrder();
    this.project = project;

    List sizeColumnNames = new ArrayList();
    Map sizeObjectMaps = new HashMap();
    Map columnTotals = new HashMap();
    // Sizes that have a total in the current order. Earlier sizes get a column only if they appear
    // here.
    List priceSizes = new ArrayList(project.getCurrentOrder().getSizeTotals(true).keySet());

    int i = 0;

    // Sizes whose index is above this bound always get a column. That is the last 12 available
    // sizes; with 15 sizes the bound is 2, so indices 3 to 14 are always shown.
    int largeSizeIdx =
        project.getAvailableSizes(true).size() - 13;

    for (PrintSize ps: (ArrayList<PrintSize>)project.getAvailableSizes(true)) {

      String columnName = ps.getDescription();

      if (i > largeSizeIdx) {
        sizeColumnNames.add(columnName);
        sizeObjectMaps.put(columnName, ps);
      } else {
        if (priceSizes.contains(ps)) {
          sizeColumnNames.add(columnName);
          sizeObjectMaps.put(columnName, ps);
        }
      }
      i++;
    }
    // After the reversal, Name is added first and SubTotal last.
    Collections.reverse(sizeColumnNames);
    sizeColumnNames.add(0, "Name");
    sizeColumnNames.add(sizeColumnNames.size(), "SubTotal");

    List<ImageData> orderCropSets = order.getSelectedCropSets();
    // One row is reserved for the Total line. Rows left over by unselected images stay null at the
    // end.
    Object[][] data =
      new Object[orderCropSets.size() + 1 ][sizeColumnNames.size()];

    int catCount = 0;
    double priceTotal = 0.0;

    int tableRow = 0;
    // Starts at the SubTotal index, so the totals row writes its price there even when no image is
    // selected. Each filled row also ends with the index there.
    int tableColumn = sizeColumnNames.size() - 1;

    double totalPrice;

    progressBar.setMaximum(orderCropSets.size());

    // Sorts the list returned by the order in place, using ImageData's natural ordering.
    Collections.sort(orderCropSets);

    for (ImageData cs: orderCropSets) {

      if (order.hasSelection(cs)) {
        //if crop set is part of order, add to order table
        totalPrice = 0;
        //column zero has name
        data[tableRow][0] = cs.getName3();
        tableColumn = 1;
        for (String columnName: (ArrayList<String>)sizeColumnNames) {
          //skip subtotal column
          if (columnName.equals("SubTotal") || columnName.equals("Name")) {
            continue;
          }
          int quantity = order.getQuantity(cs, (PrintSize)sizeObjectMaps.get(columnName));
          // A zero quantity shows as an empty cell but still adds 0 to the column total.
          data[tableRow][tableColumn] = (quantity == 0) ? "" : String.valueOf(quantity);
          //add to column total

          if (columnTotals.containsKey(columnName)) {
            // Column totals are created lazily per column name and hold Integer values.
            int currentTotal = (Integer) columnTotals.get(columnName);
            columnTotals.put(columnName, new Integer(currentTotal + quantity));
            } else {
            columnTotals.put(columnName, new Integer(quantity));
          }
          //add to row total
          totalPrice += ((PrintSize)sizeObjectMaps.get(columnName)).getPrice() * quantity;
          tableColumn++;
        }
        //add subtotal
        data[tableRow][tableColumn] = new StringBuffer(
            "$").append(priceFormat.format(
            totalPrice)).toString();
        // The grand total is the sum of the row subtotals.
        priceTotal += totalPrice;
      } else {
        //not enabled not part of order
        tableRow--; //reverse row increment at end of for loop
      }

      catCount++;
      progressBar.setValue(catCount);
      // For an unselected image, the decrement above cancels this increment, so it leaves no gap
      // row.
      tableRow++;
    }

    int totalColumns = sizeColumnNames.size();

    // The Total row follows the last filled row, so it sits directly after the selected images.
    data[tableRow][0] = "Total";

    //add column totals
    for (int x = 1; x < (tableColumn); x++) {

      if (x < totalColumns) {
        Integer cTotal = (Integer)columnTotals.get((String)sizeColumnNames.get(x));
        // A column with no quantity shows "-" rather than 0.
        if (cTotal == null || cTotal.intValue() == 0) {
          data[tableRow][x] = "-";
        } else {
          data[tableRow][x] = cTotal;
        }
      } else {
        data[tableRow][x] = "";
      }
    }
    data[tableRow][tableColumn] = new StringBuffer(
        "$").append(priceFormat.format(
        priceTotal)).toString();
    JTable table = new JTable(data, sizeColumnNames.toArray());

    TableColumn col = table.getColumnModel().getColumn(0);
    col.setPreferredWidth(150);
    table.getColumnModel().getColumn(tableColumn).sizeWidthToFit();
    // Disabling the table blocks editing and selection by the user.
    table.setEnabled(false);
    table.setRowSelectionAllowed(true);
    table.setColumnSelectionAllowed(false);
    if (SystemPreferences.isMacOs) {
      table.setGridColor(Color.darkGray);
    }
    JScrollPane scrollPane = new JScrollPane(table);

    add(scrollPane, "1,1,2,1");
    // Each list entry reads "(count) label key".
    JList unorderedList = buildUnorderedList(project);
    JScrollPane unorderedScrollPane = new JScrollPane(unorderedList);
    unorderedScrollPane.setColumnHeaderView(new JLabel("Unordered Album Images"));




    validate();

  }

  /**
   * The stored images map each key to a map from size string to count. An empty map yields a
   * single placeholder entry.
   */
  private static JList buildUnorderedList(ImageProject project) {
    Map images = loadUnorderedImages(project);
    List l = new ArrayList();
    if (images.size() > 0) {
      Iterator i = images.entrySet().iterator();
      while (i.hasNext()) {
        Map.Entry entry = (Map.Entry)i.next();
        Iterator n = ((Map)entry.getValue()).entrySet().iterator();
        while (n.hasNext()) {
          Map.Entry subEntry = (Map.Entry)n.next();
          StringBuffer sb = new StringBuffer();
          sb.append("(").append((String.valueOf((Integer)subEntry.getValue()))).
              append(") ").append(formatImageSize((String)subEntry.getKey())).
              append(" ").append((String)entry.getKey());
          l.add(sb.toString());
        }
      }
    } else {
      l.add("No unordered images");
    }
    return new JList(l.toArray());
  }

  /**
   * Splits at the first "x" and truncates each side to an int, so "6.5x4" becomes sizeLabel(6, 4).
   * Text without an "x" is returned unchanged.
   */
  public static String formatImageSize(String imageSizeString) {
    String returnString = "";
    if (imageSizeString.indexOf("x") != -1) {
      returnString = sizeLabel((int)Double.parseDouble(
          imageSizeString.substring(0, imageSizeString.indexOf("x"))),
                               (int)Double.parseDouble(
          imageSizeString.substring(imageSizeString.indexOf("x") + 1)));
    } else {
      //no image size string, just return what we got
      returnString = imageSizeString;
    }
    return returnString;
  }

  /**
   * Puts the smaller side first, with H- for wider, V- for taller and S- for equal sides. For
   * example, (6, 4) gives "H-4x6".
   */
  public static String sizeLabel(int width, int height) {
    if (width > height) {
      return new StringBuffer("H-").append(String.valueOf(
          height)).append("x").append(String.valueOf(width)).toString();
    } else if (height > width) {
      return new StringBuffer("V-").append(String.valueOf(
          width)).append("x").append(String.valueOf(height)).toString();
    } else {
      return new StringBuffer("S-").append(String.valueOf(
          width)).append("x").append(String.valueOf(height)).toString();
    }
  }

    /**
     * Reads the unordered images stored in the project directory, or returns
     * an empty map when there are none.
     */
    private static Map loadUnorderedImages(ImageProject project) {
      // The storage file is read only when "UnorderedImages" exists in the project directory.
      // Otherwise an empty map is returned.
      Map returnMap = new HashMap();
      File f = new File(project.getProjectDir(), "UnorderedImages");
      if (f.exists()) {
        returnMap = new AlbumStorage.OpenUnorderedImages(f).getImages();
      }
      return returnMap;
    }

}
