/*
 * OrderProcessor keeps the state of one order in an image project: quantities per image and crop
 * set as ImageOrder objects keyed by ImageData, image-level and crop-level service id strings,
 * image notes, drop-ship recipients and an optional master paper type. readOrderDocument rebuilds
 * that state from a saved order document by matching each saved size against the project's lab,
 * then writes it back at once through buildOrderDocument. Most mutators end in notifyChanged,
 * which hands the whole order to project.saveOrder. buildWorkOrderDocument makes a fuller
 * submission document with a header, totals, crop sets, events and resolved service descriptions,
 * and can also call saveOrderXml for a customer-format file. The class also acts as a Comparator
 * that orders image ids by image name.
 */
package com.torberel.client;

import com.torberel.client.album.flush.TemplateFlusher;
import com.torberel.utils.CropSet;
import com.torberel.utils.FileUtils;
import com.torberel.utils.ImageData;
import com.torberel.utils.Lab;
import com.torberel.utils.MonthNames;
import com.torberel.utils.PrintSize;
import com.torberel.utils.SystemPreferences;
import com.torberel.utils.XmlUtils;
import com.torberel.utils.order.OptionToggle;
import com.torberel.utils.order.OrderDetails;
import com.torberel.utils.order.OrderOption;
import com.torberel.utils.order.OrderOption2;
import com.torberel.utils.order.OrderProductRegistry;

import java.awt.Dimension;
import java.awt.geom.Rectangle2D;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.swing.JOptionPane;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.crimson.tree.XmlDocument;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * As a raw Comparator, compare receives image ids, looks up each image in the project and compares
 * the getName3 values; buildWorkOrderDocument passes this object to Collections.sort.
 */
public class OrderProcessor implements Comparator {

    /**
     * 
     * tells the project that this order has changed so it gets saved
     * 
     */
    private void notifyChanged() {
        // Each mutator that reports a change reaches this line, and each call makes one saveOrder
        // call with the whole order, so a caller that makes many edits in a row causes as many
        // saves.
        this.project.saveOrder(this);

    }

    /**
     * 
     * reference to computer installed sizes that were in the order but then removed.
     * 
     * 
     */

    private java.util.List unavailableSizes = null;

    /**
     * 
     * constructor used to make new order processor 
     * 
     * 
     * @param mine
     * @param project
     * 
     */
    public OrderProcessor(String mine, ImageProject project) {
        // This constructor leaves orderNumber at its field default of -1, so callers must set a
        // number before the order is filed under one.
        this.orderName = mine;
        // Double.parseDouble throws NumberFormatException if ImageMain.appVersion is not numeric,
        // so the constructor fails rather than storing a default version.
        this.orderVersion = Double.parseDouble(ImageMain.appVersion);
        this.project = project;
        // The registry gets a back reference to this order; it gathers order products in
        // readOrderDocument through addAll and writes them through appendTo in both document
        // builders.
        this.serviceWriter = new OrderProductRegistry(this);
    }

    /**
     * 
     * constructor used to make an order processor 
     * 
     * with a given order number
     * 
     * 
     * @param newOrder
     * @param mine
     * @param project
     */
    public OrderProcessor(int newOrder, String mine, ImageProject project) {
        // Same as the name-only constructor, but the order number is known at creation, for
        // example when the project assigns the next free number.
        this.orderNumber = newOrder;
        this.orderName = mine;
        this.orderVersion = Double.parseDouble(ImageMain.appVersion);
        this.project = project;
        this.serviceWriter = new OrderProductRegistry(this);
    }

    /**
     * 
     * this constructor used to read project order files 
     * 
     * @param orderFile
     * @param project
     * @throws Exception
     * 
     * 
     */
    public OrderProcessor(File orderFile, ImageProject project) throws Exception {
        // project and serviceWriter must be assigned before readOrderDocument runs, because
        // reading calls project.getLab(), project.getImageById and serviceWriter.addAll; swapping
        // these lines would give a NullPointerException on the first image.
        this.project = project;
        this.serviceWriter = new OrderProductRegistry(this);
        // Parse and read failures are not caught here; they escape the constructor, so no
        // half-loaded OrderProcessor reaches the caller.
        Document document = XmlUtils.parseFile(orderFile);
        readOrderDocument(document);
    }

    /**
     * 
     * function to read an order from an order document.
     * 
     * @param orderDocument
     * @throws Exception
     * 
     * 
     */
    protected void readOrderDocument(Document orderDocument) throws Exception {
        // The list starts empty on every read; for objects made with the other constructors it
        // stays null, so getUnavailableSizes can return null.
        unavailableSizes = new ArrayList();

        String myName = XmlUtils.getRootChildText(orderDocument, ORDER_NAME_TAG);
        // A missing order-name element gives an empty name, so toString and the unavailable-size
        // messages never show the text "null".
        this.orderName = myName == null ? "" : myName;

        String orderNumberStr = XmlUtils.getRootChildText(orderDocument, ORDER_NUMBER_TAG);
        // A missing order-number element gives 0; any other text goes through Integer.parseInt,
        // which throws NumberFormatException for non-numeric text and ends the load.
        this.orderNumber = orderNumberStr == null || orderNumberStr == ""
                    ? 0
                    : Integer.parseInt(orderNumberStr);

        String versionStr = XmlUtils.getRootChildText(orderDocument, ORDER_VERSION_TAG);

        if (versionStr != null) {
            this.orderVersion = Double.parseDouble(versionStr);
        }

        String masterPaperTypeStr = XmlUtils.getRootChildText(orderDocument, MASTER_PAPER_TYPE_TAG);

        // An empty master paper type element counts as absent, so masterPaperTypeId stays null;
        // buildOrderDocument writes null as an empty element, and the next load again reads it as
        // null.
        if (masterPaperTypeStr != null && !("".equals(masterPaperTypeStr))) {
            this.masterPaperTypeId = masterPaperTypeStr;
        }

        // Recipients are appended to dropShipRecipients, which a freshly constructed object holds
        // empty.
        readDropShipRecipients(orderDocument);
        String bwPrice = this.project.getLab().getBwId();
        String sepiaPrice = this.project.getLab().getSepiaId();
        // The black-and-white and sepia handling below runs only when the lab defines both ids; if
        // either is null, no crop set flags are set during the load.
        boolean workflowActive = bwPrice != null && sepiaPrice != null;

        // tells whether crop services are loaded per print or the legacy way
        boolean isCropServicesNeeded = project.getLab().isAllowPrintLevelServices();

        // getElementsByTagName searches the whole tree in document order, so image-info elements
        // are found however deeply they are nested.
        NodeList infos = orderDocument.getElementsByTagName(IMAGE_INFO_TAG);

        for (int i = 0; i < infos.getLength(); ++i) {
            Node node = infos.item(i);

            if (node instanceof Element) {
                Element imageInfo = (Element) node;
                // baseName is the one key shared by imageServices, imageNotes, cropServices and
                // project.getImageById, so all state for an image hangs off this text.
                String baseName = XmlUtils.getChildText(imageInfo, NAME_TAG);

                // Image services and notes are read before the sizes so they load even when every
                // size of the image is later found unavailable.
                readImageServices(baseName, imageInfo);
                // A missing image-notes element passes null, which removes any note held under
                // this name.
                setImageNotes(baseName, XmlUtils.getChildText(imageInfo, IMAGE_NOTES_TAG));

                // The list holds both ordered sizes and the zero-width, zero-height, zero-quantity
                // entries that appendCropSets writes for crop sets that carry only services.
                NodeList sizes = imageInfo.getElementsByTagName(IMAGE_SIZE_TAG);

                for (int j = 0; j < sizes.getLength(); ++j) {

                    // getElementsByTagName returns only Element nodes, so this cast holds for
                    // every item.
                    Element imageSize = (Element) sizes.item(j);
                    boolean pkgRemoved = false;
                    String availWidth = XmlUtils.getChildText(imageSize, "width");
                    String availHeight = XmlUtils.getChildText(imageSize, "height");
                    String sizeCode = XmlUtils.getChildText(imageSize, "size-id");
                    String description = XmlUtils.getChildText(imageSize, "description");

                    // product type: standard or custom package
                    int prodType = 0;
                    // buildOrderDocument writes 1 here for a PrintPackage and 0 otherwise; files
                    // without the element read as 0, the standard product type, and non-numeric
                    // text throws NumberFormatException.
                    String prodTypeStr = XmlUtils.getChildText(imageSize, TYPE_OF_PRODUCT_TAG);
                    if (prodTypeStr != null) {
                        prodType = Integer.parseInt(prodTypeStr);
                    }
                    PrintSize product = null;
                    // Entries without a size-id are matched by dimensions alone: for width 8.0 and
                    // height 10.0 a PrintSize(8.0, 10.0) is built and its formatDimensions() key
                    // is looked up in the lab, which gives null when the lab has no such size.
                    if (sizeCode == null) {

                        //old style product, or product we can't find in the chosen lab
                        PrintSize ps = new PrintSize(Double.parseDouble(availWidth), Double.parseDouble(availHeight));
                        product = project.getLab().getProductByKey(ps.formatDimensions());

                    } else {

                        //new style of product
                        product = project.getLab().getProductByCode(sizeCode);
                        // A code unknown to the lab is either a custom package, looked up among
                        // the project's own layouts, or a standard size that this lab lacks, which
                        // falls back to the dimension lookup.
                        if (product == null) {
                            // package
                            if (prodType == PRODUCT_TYPE_CUSTOM) {
                                PrintSize custom = project.getSizeLayout(sizeCode);
                                if (custom != null) {
                                    product = custom;
                                } else {
                                    // A deleted package sets pkgRemoved, so the whole entry is
                                    // skipped, services included, and since the document is
                                    // rewritten at the end of the load the entry is gone from the
                                    // file; the modal dialog blocks the loading thread until it is
                                    // closed.
                                    pkgRemoved = true;
                                    JOptionPane.showMessageDialog(null, "An order for package " + description + " has been removed\n"
                                                + "as a result of the package being deleted.", "Order Removed", JOptionPane.INFORMATION_MESSAGE);
                                }

                            } else { //chosen lab doesn't have matching product for order
                                // Double.parseDouble throws NullPointerException when the width or
                                // height element is missing, so a size-id entry needs its
                                // dimensions whenever this fallback is reached.
                                PrintSize ps = new PrintSize(Double.parseDouble(availWidth), Double.parseDouble(availHeight));
                                product = project.getLab().getProductByKey(ps.formatDimensions());
                            }
                        }

                    }

                    if (pkgRemoved == false) {
                        // The zero-size entries from appendCropSets have no size-id and usually
                        // match no lab size, so they become PrintSize.EMPTY; this keeps the
                        // services of crop sets that have nothing ordered.
                        if (product == null && "0.0".equals(availWidth) && "0.0".equals(availHeight)) {
                            product = PrintSize.EMPTY;
                        }

                        // The image is looked up before the product check because the
                        // unavailable-size message below uses its getName3 value.
                        ImageData imgData = this.project.getImageById(baseName);

                        if (product != null) {

                            String sizeQty = XmlUtils.getChildText(imageSize, "qty");
                            // A missing qty element counts as 0, which registers no quantity but
                            // still lets services and order products load.
                            sizeQty = sizeQty == null || sizeQty == ""
                                        ? "0"
                                        : sizeQty;

                            // DOM getAttribute returns an empty string when the attribute is
                            // absent, and new Long of an empty string throws
                            // NumberFormatException, so every image-size element needs a
                            // crop-set-id.
                            String cropSet = imageSize.getAttribute("crop-set-id");
                            CropSet aset = imgData.getCropSetById(new Long(cropSet));
                            int quantity = Integer.parseInt(sizeQty);

                            // Quantities are added with notifyChange false so the load does not
                            // start a save for every entry; a crop set id the image no longer has
                            // gives a null aset and the entry's quantity and services are skipped.
                            if (quantity > 0 && aset != null) {
                                this.addQuantity(imgData, aset, product, quantity, false);
                            }

                            // With print-level services the string is stored under baseName and
                            // the key cropSetId + product id; otherwise it goes into imageServices
                            // under baseName + cropSetId, so for image "IMG_1" and crop set "42"
                            // the key is "IMG_142", which getCombinedCropServices reads back.
                            if (isCropServicesNeeded && aset != null) {
                                // loadCropServices calls notifyChanged whenever the entry has a
                                // services element, so this path saves the order once per such
                                // entry during the load.
                                loadCropServices(baseName, cropSet, product.getIdFor(this.project), imageSize);
                            } else {
                                if (aset != null) {
                                    String imgSetServices = null;
                                    imgSetServices = XmlUtils.getChildText(imageSize, LAB_CROP_SERVICES_TAG);
                                    if (imgSetServices != null) {
                                        this.imageServices.put(baseName + cropSet, imgSetServices);
                                    }
                                }

                            }

                            if (workflowActive) {
                                if (aset != null) {
                                    String svcString = XmlUtils.getChildText(imageSize, LAB_CROP_SERVICES_TAG);
                                    // The match is a substring search on the joined id string; the
                                    // black-and-white id is checked first, so when both ids appear
                                    // only resolutionChecked is set and the sepia lock is not
                                    // applied.
                                    if (svcString != null && svcString.indexOf(bwPrice) != -1) {
                                        aset.setResolutionChecked(true);
                                    } else if (svcString != null && svcString.indexOf(sepiaPrice) != -1) {
                                        aset.setLocked(true);
                                    }
                                }
                            }

                            if (aset != null) {
                                // Only the order-product elements under this image-size are
                                // passed, together with the crop set and product they belong to.
                                this.serviceWriter.addAll(baseName, imageSize.getElementsByTagName("order-product"), aset, product);
                            }
                        } else {
                            // For an unknown size the image's quantity and services for this entry
                            // are dropped; the line added, for example "Spring - Portrait, 8.0 x
                            // 10.0", lets the caller show the loss through getUnavailableSizes.
                            System.err.println("A print size that previously existed : \n" + availWidth + "x" + availHeight
                                        + (sizeCode == null ? "" : " lab id: " + sizeCode) + "\nis no longer available.");
                            unavailableSizes.add(this.orderName + " - " + imgData.getName3() + ", " + availWidth + " x " + availHeight);
                            continue;
                        }
                    }
                }
            } // end of node instanceof
        } //end of i<infos.getLength

        // always save whatever was just loaded
        this.project.writeXml(buildOrderDocument(this.project), project.getOrderFile(this.getOrderNumber()));
    } // end of function

    /**
     * Returns null unless the object was built from an order file, and an empty list when every
     * size matched.
     */
    public java.util.List getUnavailableSizes() {
        return unavailableSizes;
    } //accessor for unavailable sizes

    private ImageProject project = null; //main image project we are adding too
    /**
     * Stays -1 only for orders made with the name-only constructor until setOrderNumber is called.
     */
    private int orderNumber = -1; // ID number for this order
    private double orderVersion = 2.0; // version of the order xml format
    private ArrayList dropShipRecipients = new ArrayList(); // drop ship recipient info
    private String masterPaperTypeId = null; // Services code for paper type that applies to all images

    //Note: if ORDER_VERSION_TAG doesn't exist in the xml doc, orderVersion will stay 2.0

    /**
     * 
     * accessor for master paper type id
     * 
     * 
     * 
     */
    public String getMasterPaperTypeId() {
        return masterPaperTypeId;
    }

    /**
     * 
     * setter for master paper type
     * 
     * 
     * @param newMasterPaperTypeId
     * 
     */
    public void setMasterPaperTypeId(String newMasterPaperTypeId) {
        // Setting the master paper type does not save or rewrite crop services; refreshServiceMaps
        // applies it and markChanged saves.
        this.masterPaperTypeId = newMasterPaperTypeId;
    }

    private String orderName = null;

    /**
     * 
     * return the order name
     * 
     * 
     * 
     */
    public String toString() {
        // A null name becomes an empty string, so toString never returns null.
        return this.orderName == null ? "" : this.orderName;
    }

    /**
     * 
     * sets the order number
     * 
     * 
     * 
     * @param orderNumber
     * 
     */
    public void setOrderNumber(int orderNumber) {
        // Changing the number does not call notifyChanged, so it is not saved until some later
        // change or markChanged.
        this.orderNumber = orderNumber;
    }

    /**
     * 
     * gets the order number
     * 
     * 
     * 
     */
    public int getOrderNumber() {
        return orderNumber;
    }

    /**
     * 
     * returns version of the order.xml file
     * 
     * at creation time will be version app is.
     * 
     * When being loaded will be the version of lp order was created in.
     * 
     * 
     */
    public double getOrderVersion() {
        return orderVersion;
    }

    /**
     * 
     * gives the name of the order
     * 
     * 
     * 
     */
    public String getOrderName() {
        return orderName;
    }

    /**
     * 
     * used to add a drop ship destination
     * 
     * 
     * 
     * @param dropShipRecipient
     * 
     */
    public void addDropShipRecipient(HashMap dropShipRecipient) {
        // The recipient map is stored as given; adding does not trigger a save.
        dropShipRecipients.add(dropShipRecipient);
    }

    /**
     * 
     * sets up the array of drop ship recipients
     * 
     * 
     * 
     * @param newDropShipRecipients
     * 
     */
    public void setDropShipRecipients(ArrayList newDropShipRecipients) {
        // The list reference is replaced, not copied; appendDropShipping and saveOrderXml both
        // treat a null list the same as an empty one.
        this.dropShipRecipients = newDropShipRecipients;
    }

    /**
     * 
     * retrieves the drop ship recipient array
     * 
     * 
     * 
     */
    public ArrayList getDropShipRecipients() {
        // This is the live list, so changes made through it show up in the next built document
        // without a notification.
        return dropShipRecipients;
    }

    /**
     * Hashtable rejects null keys and values, so addQuantity needs a non-null ImageData.
     */
    private Hashtable imageSelections = new Hashtable(); // hashtable<ImageData,ImageOrder>

    /**
     * 
     * gets the selections for the given image
     * 
     * 
     * 
     * @param idata
     * 
     */
    public ImageOrder getImageSelection(ImageData idata) {
        return (ImageOrder) this.imageSelections.get(idata); // May be null
    }

    /**
     * 
     * returns the image selections hashtable
     * 
     * 
     * 
     */
    public Hashtable getImageSelections() {
        return this.imageSelections;
    }

    /**
     * 
     * used to get size total count
     * 
     * 
     * 
     * @param unBundle
     * 
     */
    public Hashtable getSizeTotals(boolean unBundle) {
        // Only sizes in the lab's product list are totalled, and for each one the counts over all
        // images are summed; with unBundle a package's count is spread over its contents, so a
        // package holding two 5x7 and four wallets ordered three times adds 6 to 5x7 and 12 to
        // wallets.
        Hashtable answer = new Hashtable();
        ArrayList sizes = this.project.getLab().getProducts();

        for (Iterator all = sizes.iterator(); all.hasNext();) {
            PrintSize size = (PrintSize) all.next();
            int total = 0;

            for (Iterator each = this.imageSelections.values().iterator(); each.hasNext();) {
                ImageOrder order = (ImageOrder) each.next();

                if (order == null) {
                    continue;
                }
                total += order.getCountForSize(size);
            }
            if (total > 0) {
                // Without unBundle, or for a plain size, the package or size itself is the key in
                // the answer.
                if (unBundle && (size instanceof PrintPackage)) {
                    HashMap subSizes = ((PrintPackage) size).getSizeCounts();
                    Iterator sizeIt = subSizes.keySet().iterator();

                    while (sizeIt.hasNext()) {
                        PrintSize subSize = (PrintSize) sizeIt.next();
                        Integer subOrdered = (Integer) subSizes.get(subSize);
                        if (answer.containsKey(subSize)) {
                            // A sub size already present from another package gets the new amount
                            // added to its count rather than replacing it.
                            answer.put(subSize, new Integer(subOrdered.intValue() * total + ((Integer) answer.get(subSize)).intValue()));
                        } else {
                            answer.put(subSize, new Integer(subOrdered.intValue() * total));
                        }
                    }
                } else {
                    answer.put(size, new Integer(total));
                }
            }
        }
        // Sizes with a total of zero never appear, so an empty Hashtable means nothing the lab
        // offers is ordered.
        return answer;
    }

    /**
     * 
     * retrieves the total number of images in the order
     * 
     * 
     * 
     */
    public int getTotalImages() {
        // Sums each ImageOrder's getTotal, so the result counts every ordered item, unlike
        // countSelectedImages, which counts images.
        int total = 0;

        for (Iterator each = this.imageSelections.values().iterator(); each.hasNext();) {
            ImageOrder order = (ImageOrder) each.next();
            if (order == null) {
                continue;
            }
            total += order.getTotal();
        }
        return total;
    }

    /**
     * 
     * test to see if crop set has quantity attached to it
     * 
     * 
     * 
     * @param idata
     * @param cropSet
     * 
     */
    public boolean hasCropSetQuantity(ImageData idata, CropSet cropSet) {
        // An image without an ImageOrder, or whose crop set has a zero count, gives false.
        ImageOrder order = (ImageOrder) this.imageSelections.get(idata);

        if (order != null) {
            if (order.getCountForCrop(cropSet) > 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * 
     * tests to see if selection list for order contains given size
     * 
     * 
     * 
     * @param size
     * 
     */
    public boolean isSizeOrdered(PrintSize size) {
        // Returns at the first image with a positive count for the size, so the cost depends on
        // where that image falls in the Hashtable's iteration order.
        for (Iterator each = this.imageSelections.values().iterator(); each.hasNext();) {
            ImageOrder order = (ImageOrder) each.next();

            if (order == null) {
                continue;
            }
            if (order.getCountForSize(size) > 0) {
                return true;
            }
        }

        return false;
    }

    /**
     * 
     * returns arraylist of the images that have quantities selected
     * 
     * 
     * 
     */
    public ArrayList getSelectedCropSets() {
        // Collects order.getImage() for each ImageOrder that still has a quantity, so images whose
        // quantities were all set to zero are left out even though their ImageOrder remains.
        ArrayList answer = new ArrayList();

        for (Iterator each = this.imageSelections.values().iterator(); each.hasNext();) {
            ImageOrder order = (ImageOrder) each.next();

            if (order == null) {
                continue;
            }
            if (order.hasQty()) {
                answer.add(order.getImage());
            }
        }
        return answer;
    }

    /**
     * 
     * adding quantity of items
     * 
     * 
     * @param idata - image
     * @param cropSet - the crop set with the size and quantity
     * @param product - the size
     * @param qty - the quantity
     * 
     */
    public void addQuantity(ImageData idata, CropSet cropSet, PrintSize product, int qty) {
        // Interactive callers use this overload, so a changed quantity is saved at once.
        addQuantity(idata, cropSet, product, qty, true);
    }

    /**
     * An ImageOrder is created on first use and stays in the map even if its quantities later
     * return to zero; setQty reports whether anything changed, and the order is saved only when it
     * did and notifyChange is true.
     */
    public void addQuantity(ImageData idata, CropSet cropSet, PrintSize product, int qty, boolean notifyChange) {
        ImageOrder order = (ImageOrder) this.imageSelections.get(idata);

        if (order == null) {
            order = new ImageOrder(idata);
            this.imageSelections.put(idata, order);
        }

        if (order.setQty(cropSet, product, qty) && notifyChange) {
            notifyChanged();
        }
    }

    /**
     * 
     * remove an image from the selection list
     * 
     * @param idata
     */
    public void removeImage(ImageData idata) {
        // Saves only when the image actually had an entry, so removing an unselected image causes
        // no write.
        if (imageSelections.remove(idata) != null) {
            notifyChanged();
        }
    }

    /**
     * 
     * get the quantity of items ordered for an image in a product type
     * 
     * @param idata - image
     * @param product - the size
     * @return - the quantity ordered
     */
    public int getQuantity(ImageData idata, PrintSize product) {
        // Returns 0 for an image with no ImageOrder instead of failing.
        ImageOrder order = (ImageOrder) this.imageSelections.get(idata);

        if (order == null) {
            return 0;
        }
        return order.getCountForSize(product);
    }

    /**
     * get the quantity set against a specific crop and product type
     * 
     * @param idata - image
     * @param crop - the crop set
     * @param product - the size
     * @return - the quantity ordered
     */
    public int getQuantity(ImageData idata, CropSet crop, PrintSize product) {
        // Unlike the two-argument form, this reads the count for one crop set and size pair only.
        ImageOrder order = (ImageOrder) this.imageSelections.get(idata);

        if (order == null) {
            return 0;
        }
        return order.getQty(crop, product);
    }

    /**
     * checks to see if image has a selection
     * 
     * 
     * 
     * @param idata
     * 
     */
    public boolean hasSelection(ImageData idata) {
        // An image whose ImageOrder exists but holds only zero quantities counts as unselected.
        ImageOrder order = (ImageOrder) this.imageSelections.get(idata);

        if (order == null) {
            return false;
        }
        return order.hasQty();
    }

    /**
     * gets crop set quantity
     * 
     * 
     * @param idata
     * @param aset
     */
    public int getCropSetQuantity(ImageData idata, CropSet aset) {
        // Sums across all sizes of the crop set through getCountForCrop; 0 when the image has no
        // ImageOrder.
        ImageOrder order = (ImageOrder) this.imageSelections.get(idata);

        if (order == null) {
            return 0;
        }
        return order.getCountForCrop(aset);
    }

    /**
     * Gives a new empty list when the image has no ImageOrder, so this branch never returns null.
     */
    public ArrayList getCropSetQuantities(ImageData idata, CropSet aset) {
        ImageOrder order = (ImageOrder) this.imageSelections.get(idata);

        if (order == null) {
            return new ArrayList();
        }
        return order.getQtysForCrop(aset);
    }

    /**
     * find out if in the image selection container there is an image selected with a crop set
     * 
     * 
     * @param idata
     * @param crop
     */
    public boolean isCropSetOrdered(ImageData idata, CropSet crop) {
        // Same test as hasCropSetQuantity, done through getCropSetQuantity.
        if (this.getCropSetQuantity(idata, crop) > 0) {
            return true;
        }
        return false;
    }

    /**
     * get's number of images in the order
     * 
     * 
     * 
     */
    public int countSelectedImages() {
        // Counts images with at least one positive quantity; an image with five prints counts once
        // here but five times in getTotalImages.
        int count = 0;

        for (Iterator each = this.imageSelections.values().iterator(); each.hasNext();) {
            ImageOrder order = (ImageOrder) each.next();

            if (order == null) {
                continue;
            }
            if (order.hasQty()) {
                ++count;
            }
        }
        return count;
    }

    /**
     * Callers that change the live structures from getImageSelections, getCropServices or
     * getDropShipRecipients, or use setters that do not save, call this to get the order saved.
     */
    public void markChanged() {
        notifyChanged();
    }

    /**
     * on cropset removal:
     * 
     * this removes the quantities associated with the cropset id
     * 
     * 
     * @param idata
     * @param aset
     */
    public boolean removeCropSet(ImageData idata, CropSet aset) {
        // Returns false without saving when the image has no ImageOrder or the crop set had no
        // quantities; only an actual removal saves.
        ImageOrder order = (ImageOrder) this.imageSelections.get(idata);

        if (order == null) {
            return false;
        }

        if (order.removeQtysForCrop(aset)) {
            notifyChanged();
            return true;
        }
        return false;
    }

    /**
     * Order products live here rather than in ImageOrder, keyed by image name, crop set and size,
     * and are written beside each size element.
     */
    private OrderProductRegistry serviceWriter = null;

    // like ArrayList, manages order products for order document
    private Map imageServices = new HashMap(); //map ImageData basename, String service list as String
    /**
     * Inner keys are plain concatenations with no delimiter, so crop set "42" with product "S1"
     * gives "42S1"; the ...Containing methods therefore match any key that merely contains the
     * given text.
     */
    private Map cropServices = new HashMap(); //map ImageData basename, Map of cropSetId + product id to service list as String

    /**
     * Holds only non-null notes; getImageNotes turns a missing entry into an empty string.
     */
    private HashMap imageNotes = new HashMap();

    /**
     * Names of the per-project order file and of the work order text file used elsewhere.
     */
    public static final String ORDER_FILE_NAME = "order.xml";
    public static final String WORK_ORDER_FILE_NAME = "WorkOrder.txt";

    public static final String IMAGE_INFO_TAG = "image-info"; // marks an element that describes one image
    public static final String NAME_TAG = "name";
    public static final String IMAGE_SIZES_TAG = "image-sizes"; // marks the list of ordered sizes for an image

    /**
     * The same tag holds both real size entries and the zero-size service-only entries written for
     * crop sets of kind 5.
     */
    public static final String IMAGE_SIZE_TAG = "image-size"; // marks an element that describes one size
    public static final String CROP_SET_LIST_TAG = "crop-set-list"; // marks a list of crop set elements
    public static final String LAB_IMAGE_SERVICES_TAG = "lab-image-services"; // services item for an image
    public static final String LAB_ORDER_SERVICES_TAG = "lab-order-services"; // services item for an order
    public static final String NUMBER_ORDER_FILES_TAG = "number-order-files";
    /**
     * Holds the 1-based product line number computed in buildWorkOrderDocument.
     */
    public static final String IN_ORDER_TAG = "in-order";
    public static final String ORDER_VERSION_TAG = "order-version"; // version of order file created
    public static final String ORDER_TIME_STAMP_TAG = "order-time-stamp";

    /**
     * Joins and splits service id lists, so ids "a" and "b" are stored as "a--b";
     * getCombinedCropServices appends the same two characters as a literal.
     */
    public static final String SEPARATOR = "--";

    /**
     * Written as the order-file-version of every work order document, independent of orderVersion.
     */
    public static final String FILE_VERSION_2_4 = "2.4";
    public static final String ORDER_FILE_VERSION_TAG = "order-file-version";
    public static final String LAB_CROP_SERVICES_TAG = "lab-crop-services";
    public static final String QTY_TAG = "qty";
    public static final String IMAGE_EVENTS_TAG = "image-events";
    public static final String EVENT_TAG = "event";
    public static final String TYPE_OF_PRODUCT_TAG = "type-of-product";
    /**
     * These match the fromBundle value written by buildOrderDocument: 0 for a plain size and 1 for
     * a PrintPackage.
     */
    public static final int PRODUCT_TYPE_STANDARD = 0;
    public static final int PRODUCT_TYPE_CUSTOM = 1;
    public static final String STANDARD_ORDER_TYPE = "standard";
    /**
     * With this order type buildWorkOrderDocument keeps the image ids in the order it was given.
     */
    public static final String PROOFS_ORDER_TYPE = "proofs";

    //keys for digital order.xml
    public static final String ROOT_TAG = "lab-prints-order"; // marks the root element for the entire document
    public static final String ORDER_NUMBER_TAG = "order-number";
    /**
     * Private while the other tags are public, so only this class reads or writes the order name
     * element.
     */
    private static final String ORDER_NAME_TAG = "order-name";
    public static final String TOTAL_IMAGES_TAG = "total-images";
    public static final String SIZE_TOTALS_TAG = "size-totals";
    public static final String TOTAL_TAG = "total";
    public static final String SIZE_TAG = "size";
    /**
     * QTY_TAG and QUANTITY_TAG have the same text, so size entries and size totals both use qty
     * elements.
     */
    public static final String QUANTITY_TAG = "qty";
    public static final String ACCOUNT_NUMBER_TAG = "account-number";
    public static final String NOTES_TAG = "notes";
    public static final String EMAIL_ADDRESS_TAG = "email-address";
    public static final String STUDIO_NAME_TAG = "studio-name";
    public static final String STUDIO_CONTACT_NAME_TAG = "studio-contact-name";
    public static final String ORDER_ID_TAG = "order-id";
    public static final String PHONE_NUMBER_TAG = "phone-number";
    public static final String PROJECT_NAME_TAG = "project-name";
    public static final String UID_TAG = "uid";
    public static final String LP_VERSION_TAG = "lp-version";

    public static final String IMAGE_NOTES_TAG = "image-notes";
    public static final String MASTER_PAPER_TYPE_TAG = "master-paper-type-id";

    public static final String IMAGE_PRODUCTS_TAG = "image-products"; // marks an element that describes one product
    public static final String IMAGE_SERVICE_TAG = "image-service";
    public static final String CROP_SERVICE_TAG = "crop-service";
    public static final String ORDER_LEVEL_ONLY_TAG = "order-level-only";

    /**
     * Written in the work order header from SystemPreferences.getWorkingWithLowRes.
     */
    public static final String WORKING_WITH_LOW_RES_TAG = "working-with-low-res";

    //keys for drop ship addresses

    public static final String DROP_SHIP_TAG = "drop-ship";
    /**
     * appendOrderHeader fills these elements from OrderDetails values, which do not all match the
     * names: the name element gets the order number and the city element the customer phone, for
     * example.
     */
    public static final String DROP_SHIP_NAME_TAG = "drop-ship-name";
    public static final String DROP_SHIP_ADDRESS_1_TAG = "drop-ship-address-1";
    public static final String DROP_SHIP_ADDRESS_2_TAG = "drop-ship-address-2";
    public static final String DROP_SHIP_CITY_TAG = "drop-ship-city";
    public static final String DROP_SHIP_STATE_TAG = "drop-ship-state";
    public static final String DROP_SHIP_ZIP_TAG = "drop-ship-zip";
    public static final String DROP_SHIP_SERVICE_TAG = "drop-ship-service";
    public static final String DROP_SHIP_FILE_TAG = "drop-ship-file";

    public static final String ORDER_TYPE_TAG = "order-type";

    //keys for billing and shipping data
    public static final String BILLING_FIRST_NAME_TAG = "billing-first-name";
    public static final String BILLING_LAST_NAME_TAG = "billing-last-name";
    public static final String BILLING_ADDRESS_1_TAG = "billing-address-1";
    public static final String BILLING_ADDRESS_2_TAG = "billing-address-2";
    public static final String BILLING_CITY_TAG = "billing-city";
    public static final String BILLING_STATE_TAG = "billing-state";
    public static final String BILLING_ZIP_TAG = "billing-zip";
    public static final String BILLING_PHONE_TAG = "billing-phone";
    public static final String BILLING_EMAIL_TAG = "billing-email";

    public static final String SHIPPING_FIRST_NAME_TAG = "shipping-first-name";
    public static final String SHIPPING_LAST_NAME_TAG = "shipping-last-name";
    public static final String SHIPPING_ADDRESS_1_TAG = "shipping-address-1";
    public static final String SHIPPING_ADDRESS_2_TAG = "shipping-address-2";
    public static final String SHIPPING_CITY_TAG = "shipping-city";
    public static final String SHIPPING_STATE_TAG = "shipping-state";
    public static final String SHIPPING_ZIP_TAG = "shipping-zip";
    public static final String SHIPPING_PHONE_TAG = "shipping-phone";
    public static final String SHIPPING_EMAIL_TAG = "shipping-email";

    //keys for assembling drop ship data
    public static final String DROP_SHIPPING_INFO_TAG = "drop-shipping-info";
    public static final String DROP_SHIPPING_RECIPIENT_TAG = "drop-shipping-recipient";
    public static final String DROP_SHIP_TYPE_TAG = "drop-ship-type";

    public static final String DROP_SHIP_FIRST_NAME_TAG = "drop-ship-first-name";
    public static final String DROP_SHIP_LAST_NAME_TAG = "drop-ship-last-name";
    /**
     * These recipient tags have the same text as the DROP_SHIP_ADDRESS, CITY, STATE and ZIP tags
     * above, so recipient fields and the expedited block share element names.
     */
    public static final String DROP_SHIP_RECIPIENT_ADDRESS_1_TAG = "drop-ship-address-1";
    public static final String DROP_SHIP_RECIPIENT_ADDRESS_2_TAG = "drop-ship-address-2";
    public static final String DROP_SHIP_RECIPIENT_CITY_TAG = "drop-ship-city";
    public static final String DROP_SHIP_RECIPIENT_STATE_TAG = "drop-ship-state";
    public static final String DROP_SHIP_RECIPIENT_ZIP_TAG = "drop-ship-zip";
    public static final String DROP_SHIP_RECIPIENT_PHONE_TAG = "drop-ship-phone";
    public static final String DROP_SHIP_RECIPIENT_EMAIL_TAG = "drop-ship-email";

    /**
     * accessor for order product writer
     * 
     */
    public OrderProductRegistry getServiceWriter() {
        return this.serviceWriter;
    }

    private void readImageServices(String baseName, Element imageInfo) {

        // Only a present element is stored; an image without one keeps whatever imageServices held
        // for it, which for a freshly read order is nothing.
        String str = XmlUtils.getChildText(imageInfo, LAB_IMAGE_SERVICES_TAG);

        if (str != null) {
            this.imageServices.put(baseName, str);
        }
    }

    /**
     * reads the crop services of one size element and stores them
     * under the crop set id + print size id key
     * 
     * 
     * @param baseName
     * @param cropSetId
     * @param pSizeId
     * @param imageSize
     * 
     */
    public void loadCropServices(String baseName, String cropSetId, String pSizeId, Element imageSize) {

        // An image-size without a lab-crop-services element leaves cropServices untouched and
        // causes no save.
        String str = XmlUtils.getChildText(imageSize, LAB_CROP_SERVICES_TAG);

        if (str == null) {
            return;
        }

        // For crop set "42" and product id "S1" the key is "42S1", the same key putCropService and
        // getCropService build.
        String key = cropSetId + pSizeId;

        HashMap croppedEntries = (HashMap) this.cropServices.get(baseName);
        if (croppedEntries == null) {
            croppedEntries = new HashMap();
            this.cropServices.put(baseName, croppedEntries);
        } else {
            croppedEntries.remove(key);
        }

        croppedEntries.put(key, str);
        // This runs during readOrderDocument too, so loading an order with print-level services
        // saves once per entry that has services.
        notifyChanged();
    }

    /**
     * sets the string of image services for an image, a null string removes them
     * 
     * 
     * @param imageName
     * @param string
     * 
     */
    public void setImageServices(String imageName, String string) {
        // A null name is ignored without saving; otherwise the old entry is dropped, a non-null
        // string replaces it, and the order is saved even when nothing changed.
        if (imageName == null) {
            return;
        }
        this.imageServices.remove(imageName);
        if (string != null) {
            this.imageServices.put(imageName, string);
        }

        notifyChanged();
    }

    /**
     * Calls a putCropService to add notify of changes.
     * 
     * @param imageName
     * @param cropSetId
     * @param printProductId
     * @param string
     */
    public void putCropService(String imageName, String cropSetId, String printProductId, String string) {

        // The interactive overload, which always saves after storing.
        putCropService(imageName, cropSetId, printProductId, string, true);
    }

    /**
     * Associates the string of AsetId+PrintProductId, then a string of services.
     * 
     * 
     * @param imageName
     * @param cropSetId
     * @param printProductId
     * @param string
     */
    public void putCropService(String imageName, String cropSetId, String printProductId, String string, boolean notify) {

        // Null ids are concatenated as the text "null", so the key is empty only when both ids are
        // empty strings; then the old entry is removed and nothing is stored.
        String key = cropSetId + printProductId;

        HashMap croppedEntries = (HashMap) this.cropServices.get(imageName);
        if (croppedEntries == null) {
            croppedEntries = new HashMap();
            this.cropServices.put(imageName, croppedEntries);
        } else {
            croppedEntries.remove(key);
        }

        if (key != null && !"".equals(key)) {
            // HashMap allows a null value, so a null string is stored as a key with no services:
            // getCropService returns null for it while hasCropServiceContaining still finds the
            // key.
            croppedEntries.put(key, string);
        }

        // Batch callers pass false and then call markChanged once.
        if (notify) {
            notifyChanged();
        }
    }

    /**
     * The key uses ps.getId(), so ps must not be null; a save happens only when an entry was
     * actually removed.
     */
    public String removeCropService(String imageName, String cropSetId, PrintSize ps) {
        HashMap croppedEntries = (HashMap) this.cropServices.get(imageName);
        if (croppedEntries == null) {
            return null;
        }
        String removed = (String) croppedEntries.remove(cropSetId + ps.getId());
        if (removed != null) {
            notifyChanged();
        }
        return removed;
    }

    /**
     * Same removal as above with the size id given directly and the save optional, for callers
     * that remove several entries and save once.
     */
    public String removeCropService(String imageName, String cropSetId, String psId, boolean notifyChange) {
        HashMap croppedEntries = (HashMap) this.cropServices.get(imageName);
        if (croppedEntries == null) {
            return null;
        }
        String removed = (String) croppedEntries.remove(cropSetId + psId);
        if (removed != null && notifyChange) {
            notifyChanged();
        }
        return removed;
    }

    /**
     * this removes the crop service entries whose key contains the given id
     * 
     * 
     * @param baseName
     * @param pSizeId
     * 
     */
    public void removeCropServicesContaining(String baseName, String pSizeId) {

        // A baseName with no crop services returns at once without saving.
        HashMap croppedEntries = (HashMap) this.cropServices.get(baseName);
        if (croppedEntries == null) {
            return;
        }

        ArrayList toRemove = new ArrayList();

        // Matching is by substring, so id "1" also removes key "421S5"; callers should pass ids
        // long enough to be unique inside the concatenated keys.
        for (Iterator i = croppedEntries.keySet().iterator(); i.hasNext();) {
            String key = (String) i.next();
            if (key.indexOf(pSizeId) != -1) {
                toRemove.add(key);
            }
        }
        // Keys are gathered first and removed in a second loop because removing from a HashMap
        // while iterating its keySet throws ConcurrentModificationException.
        for (Iterator i = toRemove.iterator(); i.hasNext();) {
            croppedEntries.remove(i.next());
        }
        if (toRemove.size() > 0) {
            notifyChanged();
        }

    }

    /**
     * 
     * returns all the matching services as one string
     * 
     * 
     * @param baseName
     * @param imageSize
     * 
     */
    public String getCropServicesContaining(String baseName, String imageSize) {

        // An image without crop services gets an empty map, so the method returns an empty string,
        // never null.
        HashMap croppedEntries = (HashMap) this.cropServices.get(baseName);
        if (croppedEntries == null) {
            croppedEntries = new HashMap();
        }
        StringBuffer all = new StringBuffer();
        int count = 0;

        // HashMap gives no defined order, so for matching entries "a" and "b--c" the result may be
        // "a--b--c" or "b--c--a".
        for (Iterator i = croppedEntries.entrySet().iterator(); i.hasNext();) {
            Map.Entry entry = (Map.Entry) i.next();

            if (entry.getKey().toString().indexOf(imageSize) != -1) {
                if (count != 0) {

                    all.append(SEPARATOR);
                }
                all.append(entry.getValue());
                count++;
            }
        }

        return all.toString();
    }

    /**
     * tests whether any crop service key contains the given id
     * 
     * 
     * @param baseName
     * @param imageSize
     * 
     */
    public boolean hasCropServiceContaining(String baseName, String imageSize) {
        // Uses the same substring rule as removeCropServicesContaining, so it returns true for
        // every key the removal would delete.
        HashMap croppedEntries = (HashMap) this.cropServices.get(baseName);
        if (croppedEntries == null) {
            return false;
        }
        for (Iterator i = croppedEntries.keySet().iterator(); i.hasNext();) {
            String key = (String) i.next();
            if (key.indexOf(imageSize) != -1) {
                return true;
            }
        }
        return false;
    }

    /**
     * get the crop service based on crop set and print id
     * 
     * 
     * @param baseName
     * @param cropSetId
     * @param printProductId
     * 
     */
    public String getCropService(String baseName, String cropSetId, String printProductId) {
        // Exact lookup with no image-level fallback; getCombinedCropServices adds the legacy image
        // services.
        String key = cropSetId + printProductId;
        HashMap croppedEntries = (HashMap) this.cropServices.get(baseName);
        if (croppedEntries == null) {
            return null;
        }
        return (String) croppedEntries.get(key);
    }

    /**
     * returns the crop services map
     * 
     * 
     */
    public Map getCropServices() {
        // Returns the live map of maps; callers that change it call markChanged to save.
        return this.cropServices;
    }

    /**
     * combine all the crop services together
     * 
     * 
     * @param baseName
     * @param cropSetId
     * @param printProductId
     * 
     */
    public String getCombinedCropServices(String baseName, String cropSetId, String printProductId) {
        // Puts the print-level entry for this crop set and product first, then the legacy entry
        // stored in imageServices under baseName + cropSetId; with "a--b" in the first and "c" in
        // the second the result is "a--b--c".
        StringBuffer all = new StringBuffer();
        if (printProductId != null && cropSetId != null) {
            HashMap croppedEntries = (HashMap) this.cropServices.get(baseName);

            if (croppedEntries != null && croppedEntries.containsKey(cropSetId + printProductId)) {
                String ser = (String) croppedEntries.get(cropSetId + printProductId);

                if (ser != null && !"".equals(ser)) {
                    all.append(ser);
                }
            }
        }
        // This lookup runs even when the crop or product id is null; a null cropSetId makes the
        // key baseName followed by "null".
        String ser = getImageServices(baseName + cropSetId);

        if (ser == null) {
            return all.toString();
        }

        // An empty legacy string adds nothing, so no trailing separator appears.
        if (ser == null || ser.equals("")) {
            return all.toString();
        }

        // The separator goes in only between two non-empty parts, so either part alone comes back
        // without it.
        if (!"".equals(all.toString())) {
            all.append("--");
        }
        all.append(ser);

        return all.toString();
    }

    /**
     * removes the image services of an image
     * 
     * 
     * @param baseName
     * 
     */
    public void removeImageServices(String baseName) {
        // A null name is ignored; any other name is removed and the order saved even if it had no
        // services.
        if (baseName == null) {
            return;
        }

        this.imageServices.remove(baseName);
        notifyChanged();
    }

    /**
     * does it have an image service
     * 
     * 
     * @param baseName
     * 
     */
    public boolean hasImageServices(String baseName) {
        // True whenever the key is present; setImageServices and readImageServices only ever store
        // non-null strings.
        return this.imageServices.containsKey(baseName);
    }

    /**
     * gets image services
     * 
     * 
     * @param baseName
     * 
     */
    public String getImageServices(String baseName) {
        // Also serves the legacy per-crop entries stored under baseName + cropSetId.
        return (String) this.imageServices.get(baseName);
    }

    /**
     * sets notes for the image, if notes is null then it is removed.
     * 
     * 
     * @param baseName
     * @param notes
     * 
     */
    public void setImageNotes(String baseName, String notes) {
        // Setting notes does not save the order; the notes go out with the next saved or built
        // document.
        if (notes == null) {
            this.imageNotes.remove(baseName);
            return;
        }

        this.imageNotes.put(baseName, notes);
    }

    /**
     * gets image notes, if any
     * 
     * 
     * @param baseName
     * 
     */
    public String getImageNotes(String baseName) {
        // Absent notes come back as an empty string, which the document builders test to decide
        // whether to write a notes element.
        String result = (String) this.imageNotes.get(baseName);
        return result == null ? "" : result;
    }

    /**
     * part of the order save/load stuff
     * 
     * put in list as key in a map
     * 
     * 
     * @param serviceIds
     * @param lab
     * 
     */
    public Map parseServiceMap(String serviceIds, Lab lab) {
        // Each id is looked up first among the lab's image services and then among its order
        // services; ids found in neither stay in the map with a null value, and duplicate ids
        // collapse into one key.
        Map serviceMap = new HashMap();
        if (serviceIds == null) {
            return serviceMap;
        }
        ArrayList list = MonthNames.split(serviceIds, SEPARATOR);
        String each;

        for (Iterator i = list.iterator(); i.hasNext();) {
            each = (String) i.next();

            OrderOption option = lab.getImageServiceByKey(each);
            if (option == null) {
                option = lab.getOrderServiceByKey(each);
            }
            serviceMap.put(each, option);
        }
        return serviceMap;
    }

    /**
     * Same split as parseServiceMap but order services take precedence and an empty string gives
     * an empty map; it is used for crop-level service strings.
     */
    public Map parseServiceMapFallback(String serviceIds, Lab lab) {
        Map serviceMap = new HashMap();
        if (serviceIds == null || "".equals(serviceIds)) {
            return serviceMap;
        }
        ArrayList list = MonthNames.split(serviceIds, SEPARATOR);
        String each;

        for (Iterator i = list.iterator(); i.hasNext();) {
            each = (String) i.next();

            OrderOption option = lab.getOrderServiceByKey(each);
            if (option == null) {
                option = lab.getImageServiceByKey(each);
            }
            serviceMap.put(each, option);
        }
        return serviceMap;
    }

    /**
     * removes from all crop services the paper types other than the master paper type
     * and the services excluded by the master paper type
     * 
     * 
     * 
     */
    public void refreshServiceMaps() {

        // Without a master paper type the crop services are left as they are.
        if (masterPaperTypeId == null) {
            return;
        }
        // The lab comes from ImageMain.instance, not from this order's project.
        Lab lab = ImageMain.instance.getLab();

        //make items to remove from each list
        OrderOption opt = lab.getOrderServiceByKey(masterPaperTypeId);
        // otherPapers collects the options the master paper excludes that are not paper types;
        // these are taken out of every crop service string below.
        ArrayList otherPapers = new ArrayList();
        for (Iterator i = opt.getExclusiveIds().iterator(); i.hasNext();) {
            OrderOption ea = lab.getOrderServiceByKey((String) i.next());
            if (!ea.isPaperType()) {
                otherPapers.add(ea);
            }
        }

        // Each image's inner map is rebuilt: paper types other than the master are dropped, and so
        // are options in otherPapers. With master "P1" excluding non-paper "X", the string
        // "P2--X--Y", where P2 is a paper and Y is not, keeps only "Y".
        for (Iterator i = cropServices.entrySet().iterator(); i.hasNext();) {
            Map.Entry e = (Map.Entry) i.next();
            Map insert = new HashMap();
            for (Iterator j = ((Map) e.getValue()).entrySet().iterator(); j.hasNext();) {
                Map.Entry each = (Map.Entry) j.next();
                Map map = parseServiceMapFallback((String) each.getValue(), lab);
                ArrayList remove = new ArrayList();
                for (Iterator k = map.values().iterator(); k.hasNext();) {
                    OrderOption a = (OrderOption) k.next();
                    // The list named remove holds the options that are kept; its joined ids become
                    // the entry's new value.
                    if (!a.isPaperType() || (a.getId().equals(masterPaperTypeId))) {
                        if (!otherPapers.contains(a)) {
                            remove.add(a);
                        }
                    }
                }

                // joinServiceIds gives null for an empty kept list, so entries left with no
                // services are dropped from the rebuilt map.
                String result = joinServiceIds(remove);
                if (result != null) {
                    insert.put(each.getKey(), result);
                }
            }
            // The new inner map replaces the old one through Map.Entry.setValue, which HashMap
            // allows during iteration; the order is not saved here.
            e.setValue(insert);
        }
    }

    /**
     * 
     * 
     * function to take list of order options and turn it into a string.  if list
     * 
     * is null, return an empty string; if it is empty, return null
     * 
     * @param list
     * 
     */
    public String joinServiceIds(ArrayList list) {

        if (list == null) {
            return "";
        }

        Iterator i;
        StringBuffer newList = null;

        // The separator goes before each id except the first, so options with ids "A" and "B" give
        // "A--B".
        for (i = list.iterator(); i.hasNext();) {
            if (newList == null) {
                newList = new StringBuffer();
            } else {
                newList.append(OrderProcessor.SEPARATOR);
            }
            newList.append(((OrderOption) i.next()).getId());
        }

        if (newList == null) {
            return null;
        }
        return newList.toString();
    }

    /**
     * 
     * builds the order document listing all the images and processing actions setup
     * 
     * for them
     * 
     * 
     */
    public Document buildOrderDocument(ImageProject project) throws ParserConfigurationException {
        // Builds the per-project order document read back by readOrderDocument: header fields,
        // optional drop shipping, then one image-info per image with ordered sizes and crop-set
        // service entries.
        Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
        Element root = document.createElement(ROOT_TAG);
        // The tag order here matches what readOrderDocument looks up as root children: number,
        // version, name and master paper type.
        root.appendChild(XmlUtils.createTextElement(document, ORDER_NUMBER_TAG, String.valueOf(this.orderNumber)));
        root.appendChild(XmlUtils.createTextElement(document, ORDER_VERSION_TAG, String.valueOf(orderVersion)));
        root.appendChild(XmlUtils.createTextElement(document, ORDER_NAME_TAG, this.orderName));
        root.appendChild(XmlUtils.createTextElement(document, MASTER_PAPER_TYPE_TAG, this.masterPaperTypeId == null ? "" : this.masterPaperTypeId));

        document.appendChild(root);

        // the drop shipping block is only written when there are recipients
        appendDropShipping(document, root);

        // Images are taken from the project, not from imageSelections, so selections for images no
        // longer in the project are not written.
        for (Iterator images = project.getImageIds().iterator(); images.hasNext();) {

            String baseName = (String) images.next();
            ImageData idata = project.getImageById(baseName);

            boolean hasActiveCropSets = idata.hasFinishedCrop();
            // hasSelection means the image has a quantity ordered
            boolean hasSels = hasSelection(idata);
            // Images with neither a positive quantity nor a finished crop are skipped before any
            // element is built.
            if (!hasSels && !hasActiveCropSets) {
                continue;
            }

            Element imageInfo = document.createElement(IMAGE_INFO_TAG);
            Element nameElem = document.createElement(NAME_TAG);
            imageInfo.appendChild(nameElem);

            String imgSer = getImageServices(baseName);

            if (hasImageServices(baseName)) {
                imageInfo.appendChild(XmlUtils.createTextElement(document, LAB_IMAGE_SERVICES_TAG, imgSer));
            }

            String imgNotes = getImageNotes(baseName);

            if (!"".equals(imgNotes)) {
                imageInfo.appendChild(XmlUtils.createTextElement(document, IMAGE_NOTES_TAG, imgNotes));
            }

            // The name text is filled in after the services and notes were added, but nameElem was
            // appended first, so name stays the first child.
            nameElem.appendChild(document.createTextNode(baseName));
            Element sizesElem = document.createElement(IMAGE_SIZES_TAG);
            imageInfo.appendChild(sizesElem);

            ImageOrder imgOrder = getImageSelection(idata);
            ArrayList forList = new ArrayList();

            if (imgOrder != null) {
                forList = imgOrder.getQtys();
            }

            for (Iterator ii = forList.iterator(); ii.hasNext();) {
                ImageOrder.Qty buy = (ImageOrder.Qty) ii.next();
                // Zero for plain sizes and one for packages, matching PRODUCT_TYPE_STANDARD and
                // PRODUCT_TYPE_CUSTOM when the file is read back.
                int fromBundle = 0;
                if (buy.size instanceof PrintPackage) {
                    fromBundle = 1;
                }
                // this loop iterates over each of the image crop set combos
                if (buy.count > 0) {
                    Element sizeElem = document.createElement(IMAGE_SIZE_TAG);
                    sizeElem.setAttribute("crop-set-id", String.valueOf(buy.crop.getCropSetId()));

                    sizeElem.appendChild(XmlUtils.createTextElement(document, TYPE_OF_PRODUCT_TAG, new Integer(fromBundle)));
                    sizeElem.appendChild(XmlUtils.createTextElement(document, "description", buy.size.getDescription()));
                    sizeElem.appendChild(XmlUtils.createTextElement(document, "width", new Double(buy.size.getWidth())));
                    sizeElem.appendChild(XmlUtils.createTextElement(document, "height", new Double(buy.size.getHeight())));
                    // The size-id lets readOrderDocument look the product up by code; the width
                    // and height above serve as its fallback.
                    sizeElem.appendChild(XmlUtils.createTextElement(document, "size-id", buy.size.getId()));
                    sizeElem.appendChild(XmlUtils.createTextElement(document, "qty", new Integer(buy.count)));

                    // each size carries its lab service info
                    sizeElem.appendChild(XmlUtils.createTextElement(document, LAB_CROP_SERVICES_TAG,
                                getCombinedCropServices(baseName, String.valueOf(buy.crop.getCropSetId()), buy.size.getId())));

                    // The registry writes this image's order products for the crop set and size
                    // inside the same element, where readOrderDocument finds them as order-product
                    // children.
                    this.serviceWriter.appendTo(baseName, buy.crop, buy.size, document, sizeElem);

                    sizesElem.appendChild(sizeElem);
                } // end sizeQuantity test
            } // end for loop that outputs the order

            // It starts true so images without finished crops are kept; they reach this point only
            // because they have a selection.
            boolean hasSizeServices = true;
            if (hasActiveCropSets) {
                // appendCropSets returns false if no crop set has services
                hasSizeServices = appendCropSets(idata, document, sizesElem, LAB_CROP_SERVICES_TAG);
                // image services alone still count
                if (!hasSizeServices) {
                    if (imgSer != null) {
                        hasSizeServices = true;
                    }
                }
            }
            // the image is written if it has services or ordered quantities
            if (hasSizeServices || hasSels) {
                // An image with finished crops but no quantity, no crop services and no image
                // services is dropped even though it passed the first check.
                root.appendChild(imageInfo);
            }

        } // end for loop
        return document;
    } // end function

    /**
     * 
     * used to add the drop ship address block to the order
     * 
     * 
     * 
     * @param document
     * @param root
     * 
     */
    private void appendDropShipping(Document document, Element root) {
        // A null or empty list writes no drop-shipping-info element at all.
        if (dropShipRecipients == null || dropShipRecipients.size() == 0) {
            return;
        }

        Element dropShippingInfo = document.createElement(DROP_SHIPPING_INFO_TAG);

        for (Iterator it = dropShipRecipients.iterator(); it.hasNext();) {

            Element dropShipRecipient = document.createElement(DROP_SHIPPING_RECIPIENT_TAG);
            // Each recipient map is handed to XmlUtils.appendMap under its own
            // drop-shipping-recipient element; readDropShipRecipients looks children up by the
            // same DROP_SHIP names it uses as map keys.
            XmlUtils.appendMap(document, dropShipRecipient, (HashMap) it.next());
            dropShippingInfo.appendChild(dropShipRecipient);
        }
        root.appendChild(dropShippingInfo);
    }

    /**
     * 
     * function to read drop ship recipients
     * 
     * 
     * 
     * @param document
     * 
     */
    private void readDropShipRecipients(Document document) {

        // Only fields that are present and non-empty are stored, so a recipient map can lack any
        // key and readers must allow for missing fields.
        String tmpXMLval = "";
        NodeList dropshipInfos = document.getElementsByTagName(DROP_SHIPPING_RECIPIENT_TAG);

        for (int ii = 0; ii < dropshipInfos.getLength(); ++ii) {
            Node node = dropshipInfos.item(ii);

            if (node instanceof Element) {
                HashMap ddList = new HashMap();
                Element dropshipInfo = (Element) node;

                tmpXMLval = XmlUtils.getChildText(dropshipInfo, DROP_SHIP_TYPE_TAG);
                if (tmpXMLval != null && !("".equals(tmpXMLval))) {
                    ddList.put(DROP_SHIP_TYPE_TAG, tmpXMLval);
                }

                tmpXMLval = XmlUtils.getChildText(dropshipInfo, DROP_SHIP_FIRST_NAME_TAG);
                if (tmpXMLval != null && !("".equals(tmpXMLval))) {
                    ddList.put(DROP_SHIP_FIRST_NAME_TAG, tmpXMLval);
                }

                tmpXMLval = XmlUtils.getChildText(dropshipInfo, DROP_SHIP_LAST_NAME_TAG);
                if (tmpXMLval != null && !("".equals(tmpXMLval))) {
                    ddList.put(DROP_SHIP_LAST_NAME_TAG, tmpXMLval);
                }

                tmpXMLval = XmlUtils.getChildText(dropshipInfo, DROP_SHIP_RECIPIENT_ADDRESS_1_TAG);
                if (tmpXMLval != null && !("".equals(tmpXMLval))) {
                    ddList.put(DROP_SHIP_RECIPIENT_ADDRESS_1_TAG, tmpXMLval);
                }

                tmpXMLval = XmlUtils.getChildText(dropshipInfo, DROP_SHIP_RECIPIENT_ADDRESS_2_TAG);
                if (tmpXMLval != null && !("".equals(tmpXMLval))) {
                    ddList.put(DROP_SHIP_RECIPIENT_ADDRESS_2_TAG, tmpXMLval);
                }

                tmpXMLval = XmlUtils.getChildText(dropshipInfo, DROP_SHIP_RECIPIENT_CITY_TAG);
                if (tmpXMLval != null && !("".equals(tmpXMLval))) {
                    ddList.put(DROP_SHIP_RECIPIENT_CITY_TAG, tmpXMLval);
                }

                tmpXMLval = XmlUtils.getChildText(dropshipInfo, DROP_SHIP_RECIPIENT_STATE_TAG);
                if (tmpXMLval != null && !("".equals(tmpXMLval))) {
                    ddList.put(DROP_SHIP_RECIPIENT_STATE_TAG, tmpXMLval);
                }

                tmpXMLval = XmlUtils.getChildText(dropshipInfo, DROP_SHIP_RECIPIENT_ZIP_TAG);
                if (tmpXMLval != null && !("".equals(tmpXMLval))) {
                    ddList.put(DROP_SHIP_RECIPIENT_ZIP_TAG, tmpXMLval);
                }

                tmpXMLval = XmlUtils.getChildText(dropshipInfo, DROP_SHIP_RECIPIENT_PHONE_TAG);
                if (tmpXMLval != null && !("".equals(tmpXMLval))) {
                    ddList.put(DROP_SHIP_RECIPIENT_PHONE_TAG, tmpXMLval);
                }

                tmpXMLval = XmlUtils.getChildText(dropshipInfo, DROP_SHIP_RECIPIENT_EMAIL_TAG);
                if (tmpXMLval != null && !("".equals(tmpXMLval))) {
                    ddList.put(DROP_SHIP_RECIPIENT_EMAIL_TAG, tmpXMLval);
                }

                // A recipient element with no usable fields still adds an empty map, so the
                // recipient count matches the element count.
                dropShipRecipients.add(ddList);

            }
        }
    }

    /**
     * 
     * function to add crop sets to order.xml
     * 
     * 
     * 
     * @param idata
     * @param document
     * @param sizesElem
     * @param servicesTag
     * 
     */
    private boolean appendCropSets(ImageData idata, Document document, Element sizesElem, String servicesTag) {
        // Writes one zero-size entry per crop set of kind 5 to carry services that have no ordered
        // size; readOrderDocument maps these entries to PrintSize.EMPTY.
        ArrayList sets = idata.findCropSetsOfKind(this, 5);
        boolean hasSizes = false;

        for (Iterator it = sets.iterator(); it.hasNext();) {
            CropSet one = (CropSet) it.next();

            Element sizeElem = document.createElement(IMAGE_SIZE_TAG);
            sizeElem.setAttribute("crop-set-id", new Long(one.getCropSetId()).toString());

            sizeElem.appendChild(XmlUtils.createTextElement(document, "width", new Double(0.0)));
            sizeElem.appendChild(XmlUtils.createTextElement(document, "height", new Double(0.0)));
            sizeElem.appendChild(XmlUtils.createTextElement(document, "qty", new Integer(0)));

            // Services are looked up with PrintSize.EMPTY's id, the product id such entries get
            // when read back.
            String sers = getCombinedCropServices(idata.getStorageKey(), String.valueOf(one.getCropSetId()), PrintSize.EMPTY.getId());
            if (sers != null && !"".equals(sers)) {
                hasSizes = true;
            }

            // The element is written even when the string is empty; only the returned flag
            // reflects whether any crop set had services.
            sizeElem.appendChild(XmlUtils.createTextElement(document, servicesTag, sers));

            sizesElem.appendChild(sizeElem);
        }
        return hasSizes;
    }

    /**
     * compares two images by name
     * 
     * 
     */
    public int compare(Object obj1, Object obj2) {

        // Both arguments are image ids found through toString; names compare with
        // String.compareTo, so the order is case-sensitive and uppercase sorts before lowercase.
        ImageData image1 = this.project.getImageById(obj1.toString());
        ImageData image2 = this.project.getImageById(obj2.toString());

        return image1.getName3().compareTo(image2.getName3());
    }

    /**
     * function to start build of workorder document
     * 
     * 
     * @param project
     * @param details
     * @throws IOException 
     * 
     */
    public Document buildWorkOrderDocument(ImageProject project, OrderDetails details, String orderType) throws ParserConfigurationException, IOException {
        // Uses all project image ids; the sorting step inside may still replace or reorder them.
        return buildWorkOrderDocument(project, details, project.getImageIds(), orderType);
    }

    /**
     * function to create row items for work order
     * 
     * 
     * @param project
     * @param details
     * @param imageIds
     * @param orderType
     * @throws IOException 
     * 
     */
    public Document buildWorkOrderDocument(ImageProject project, OrderDetails details, Collection imageIds, String orderType) throws ParserConfigurationException, IOException {

        // Builds the submission document: header and totals, then per image its sizes, product
        // line number, services, notes, crop sets, ordered sizes with packages expanded, events
        // and an optional template.
        Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();

        Element root = document.createElement(ROOT_TAG);
        root.appendChild(XmlUtils.createTextElement(document, ORDER_NUMBER_TAG, String.valueOf(this.orderNumber)));
        root.appendChild(XmlUtils.createTextElement(document, ORDER_NAME_TAG, this.orderName));
        root.appendChild(XmlUtils.createTextElement(document, ORDER_FILE_VERSION_TAG, OrderProcessor.FILE_VERSION_2_4));

        // The time stamp is milliseconds since the epoch, as System.currentTimeMillis gives.
        root.appendChild(XmlUtils.createTextElement(document, ORDER_TIME_STAMP_TAG, String.valueOf(System.currentTimeMillis())));
        root.appendChild(XmlUtils.createTextElement(document, PROJECT_NAME_TAG, FileUtils.cleanName(project.getProjectName())));
        root.appendChild(XmlUtils.createTextElement(document, UID_TAG, FeatureFlags.getPhotographerId()));
        root.appendChild(XmlUtils.createTextElement(document, LP_VERSION_TAG, SystemPreferences.versionName));
        root.appendChild(XmlUtils.createTextElement(document, "job-type", project.getSettings().getJobType()));

        // Null and empty order types both write an empty order-type element.
        if (orderType == null || orderType.equals("")) {
            root.appendChild(XmlUtils.createTextElement(document, ORDER_TYPE_TAG, ""));
        } else {
            root.appendChild(XmlUtils.createTextElement(document, ORDER_TYPE_TAG, orderType));
        }

        Lab lab = project.getLab();

        // The header is appended to root before root joins the document, so header fields come
        // before all image-info elements.
        appendOrderHeader(document, root, lab, details);
        document.appendChild(root);

        ArrayList productLines = details.getProductLines();

        // orders other than proofs are either kept in the ordered images sequence
        // or sorted by image name
        boolean sentToTrash = false;
        // Proofs orders and a null order type keep the given ids in their order; other types
        // either switch to the unassigned group's image names or sort a copy by image name.
        if (orderType != null && !(orderType.equals(PROOFS_ORDER_TYPE))) {

            sentToTrash = SystemPreferences.getSortOptionCurrentlySelected().equals("sort_images_via_ordered_images");
            if (sentToTrash == true) {
                imageIds = project.getUnassignedGroup().getImageNames();
            }
            // otherwise, order by image name
            else {
                // Sorting a copy keeps the caller's collection unchanged, and the cast to List is
                // safe because the copy is an ArrayList.
                imageIds = new ArrayList(imageIds);
                Collections.sort((List) imageIds, this);
            }
        }

        for (Iterator images = imageIds.iterator(); images.hasNext();) {

            String baseName = (String) images.next();
            ImageData idata = project.getImageById(baseName);
            boolean hasActiveCropSets = idata.hasFinishedCrop();
            boolean hasSels = hasSelection(idata);

            if (!hasSels && !hasActiveCropSets) {
                continue;
            }

            Element imageInfo = document.createElement(IMAGE_INFO_TAG); //element for this image info
            Element nameElem = document.createElement(NAME_TAG);
            nameElem.appendChild(document.createTextNode(baseName));
            imageInfo.appendChild(nameElem);
            // Both the original size and the size after rotation are written, so the receiver can
            // map crop rectangles in either frame.
            Dimension thisSize = idata.getOrigSize();
            Element imageSize = document.createElement("original-size-width");
            imageSize.appendChild(document.createTextNode(String.valueOf(thisSize.width)));
            imageInfo.appendChild(imageSize);

            imageSize = document.createElement("original-size-height");
            imageSize.appendChild(document.createTextNode(String.valueOf(thisSize.height)));
            imageInfo.appendChild(imageSize);

            Dimension theSize = idata.getSize();
            Element newSize = document.createElement("rotated-size-width");
            newSize.appendChild(document.createTextNode(String.valueOf(theSize.width)));
            imageInfo.appendChild(newSize);

            newSize = document.createElement("rotated-size-height");
            newSize.appendChild(document.createTextNode(String.valueOf(theSize.height)));
            imageInfo.appendChild(newSize);

            // add the product line number, if the image is in no product line then it gets 1

            int outOfOrder = 1;

            // product lines is a list of arraylists of image names
            int productLineNumber = 1;
            ArrayList productLine;
            // Lines are numbered from 1 and the last line holding the image wins: with lines [A],
            // [B, C], [C], image C gets 3, A gets 1, and an image in no line keeps the default 1.
            for (Iterator image = productLines.iterator(); image.hasNext();) {

                productLine = (ArrayList) image.next();

                if (productLine.contains(baseName)) {
                    outOfOrder = productLineNumber;
                }
                productLineNumber++;
            }

            imageInfo.appendChild(XmlUtils.createTextElement(document, IN_ORDER_TAG, String.valueOf(outOfOrder)));

            //services
            String imageSer = null;
            if (hasImageServices(baseName)) {
                imageSer = getImageServices(baseName);
                // Image services are written as resolved id and description elements; imageSer is
                // kept for the inclusion test at the end.
                imageInfo.appendChild(buildImageServicesElement(document, imageSer, lab));
            }

            String imgNotes = getImageNotes(baseName);
            if (!"".equals(imgNotes)) {
                imageInfo.appendChild(XmlUtils.createTextElement(document, IMAGE_NOTES_TAG, imgNotes));
            }

            //crop sets
            Element cropSetList = document.createElement(CROP_SET_LIST_TAG);

            ArrayList myCropSets = idata.getCropSets();
            if (myCropSets != null) {
                for (Iterator sets = myCropSets.iterator(); sets.hasNext();) {
                    CropSet set = (CropSet) sets.next();
                    // A crop set is listed when it has a quantity or its parent id is 5, matching
                    // the crop sets whose services appendCropSetServices writes.
                    if (hasCropSetQuantity(idata, set) || set.getParentId() == 5) {
                        cropSetList.appendChild(CropSet.toXmlNode(set, document));
                    }
                }
            }
            imageInfo.appendChild(cropSetList);

            //sizes
            Element sizesElem = document.createElement(IMAGE_SIZES_TAG);

            imageInfo.appendChild(sizesElem);

            ImageOrder order = getImageSelection(idata);
            ArrayList quantities = order == null ? new ArrayList() : order.getQtys();

            for (Iterator iQuantities = quantities.iterator(); iQuantities.hasNext();) {
                ImageOrder.Qty quantity = (ImageOrder.Qty) iQuantities.next();

                if (quantity.count > 0) {
                    // Packages are expanded into their component sizes by
                    // appendCustomSizeQuantities, which also adds the derived crop sets to
                    // cropSetList.
                    if (quantity.size instanceof PrintPackage) {
                        appendCustomSizeQuantities(idata, project, baseName, (PrintPackage) quantity.size, document, sizesElem, cropSetList, quantity);
                    } else {
                        Element sizeElem = document.createElement(IMAGE_SIZE_TAG);
                        sizeElem.setAttribute("crop-set-id", String.valueOf(quantity.crop.getCropSetId()));
                        sizeElem.appendChild(XmlUtils.createTextElement(document, "width", new Double(quantity.size.getWidth())));
                        sizeElem.appendChild(XmlUtils.createTextElement(document, "height", new Double(quantity.size.getHeight())));
                        sizeElem.appendChild(XmlUtils.createTextElement(document, "size-id", quantity.size.getId()));
                        sizeElem.appendChild(XmlUtils.createTextElement(document, QTY_TAG, new Integer(quantity.count)));

                        String sizeServices = null;
                        // With print-level services only the exact crop set and size entry is
                        // sent; otherwise the combined string also includes the legacy
                        // image-plus-crop services.
                        if (lab.isAllowPrintLevelServices()) {
                            sizeServices = getCropService(baseName, String.valueOf(quantity.crop.getCropSetId()), quantity.size.getId());
                        } else {
                            sizeServices = getCombinedCropServices(baseName, String.valueOf(quantity.crop.getCropSetId()), quantity.size.getId());
                        }
                        sizeElem.appendChild(buildCropServicesElement(document, sizeServices, lab));
                        this.serviceWriter.appendTo(baseName, quantity.crop, quantity.size, document, sizeElem);
                        sizesElem.appendChild(sizeElem);
                    }
                }
            }

            // Projects older than file version 1.3 keep events in a per-image file, read line by
            // line; the events element is written only when that file has at least one line.
            if (project.getFileVersion() < 1.3) {

                File eventFile = idata.getEventFile();
                if (eventFile.exists()) {
                    FileReader fr = new FileReader(eventFile);
                    BufferedReader br = new BufferedReader(fr);

                    try {
                        String line = br.readLine();
                        if (line != null) {
                            Element events = document.createElement(IMAGE_EVENTS_TAG);
                            imageInfo.appendChild(events);
                            while (line != null) {
                                events.appendChild(XmlUtils.createTextElement(document, EVENT_TAG, line));
                                line = br.readLine();
                            }
                        }
                    } finally {
                        // BufferedReader.close also closes the FileReader it wraps, so the second
                        // close is a harmless repeat; the finally releases the file even when
                        // reading fails.
                        br.close();
                        fr.close();
                    }
                }
            } else {

                ArrayList events = idata.getEventList();

                // Newer projects always get an events element, empty when the image has no events.
                Element ev = document.createElement(IMAGE_EVENTS_TAG);
                imageInfo.appendChild(ev);
                for (int i = 0; i < events.size(); i++) {
                    ev.appendChild(XmlUtils.createTextElement(document, EVENT_TAG, events.get(i)));
                }
            }

            // Template images get their DigitalTemplate element copied in; a failure there aborts
            // the whole work order with an unchecked exception.
            if (idata.isTemplate()) {
                appendDigitalTemplate(idata, document, imageInfo);
            }
            //now we want to append the finished crop sets, so images that have
            // only a service and no size are not excluded
            boolean hasSizeServices = true;
            // Only images with finished crops can fail the inclusion test; the others keep true.
            if (hasActiveCropSets) {
                hasSizeServices = this.appendCropSetServices(idata, document, sizesElem, CROP_SERVICE_TAG, lab);
            }
            // the image is written if it has crop set services, ordered quantities
            // or image services
            if (hasSizeServices || (hasSels || imageSer != null)) {
                // Unlike buildOrderDocument, image services recorded for this image also keep an
                // image that has no crop services and no quantities.
                root.appendChild(imageInfo);
            }
        } // end for loop

        // The extra customer-format file is written after the document is complete; its own file
        // errors are caught inside saveOrderXml.
        if (SystemPreferences.getOutputToPhotoOne()) {
            saveOrderXml(project, details);
        }
        return document;
    } // end function

    private void appendCustomSizeQuantities(ImageData idata, ImageProject project, String baseName, PrintPackage pkg, Document document,
                Element sizesElem, Element cropSetList, ImageOrder.Qty quantity) {

        // Services are looked up under the package id, so the same service string is attached to
        // every component size of the package.
        String sizeServices = null;
        if (project.getLab().isAllowPrintLevelServices()) {
            sizeServices = getCropService(baseName, String.valueOf(quantity.crop.getCropSetId()), pkg.getId());
        } else {
            sizeServices = getCombinedCropServices(baseName, String.valueOf(quantity.crop.getCropSetId()), pkg.getId());
        }

        HashMap roster = pkg.getSizeCounts();
        // A package without its own size counts takes them from the project's layout of the same
        // id.
        if (roster == null) {
            roster = project.getSizeLayout(pkg.getId()).getSizeCounts();
        }
        for (Iterator sizes = roster.keySet().iterator(); sizes.hasNext();) {
            PrintSize size = (PrintSize) sizes.next();
            Integer each = (Integer) roster.get(size);
            // Component counts are multiplied by the ordered package count: two 5x7 in a package
            // ordered three times give qty 6.
            Integer count = new Integer(each.intValue() * quantity.count);

            idata.createCropSetOfKind(this.getOrderNumber()).jitterId();

            // Each component gets its own copy of the package crop, recut to the component's
            // aspect ratio within the image size; the copy's id is what the size element
            // references.
            CropSet cropSet = quantity.crop.copy();
            Rectangle2D rect = quantity.crop.getCropRect();

            // type 1 crops cover the size, the others fit inside it
            if (cropSet.getType() == 1) {
                cropSet.setCropRect(CropSet.computeCoverRectChecked(rect, size.getAspect(), idata.getSize()));
            } else {
                cropSet.setCropRect(CropSet.computeFitRectChecked(rect, size.getAspect(), idata.getSize()));
            }

            // The derived crop set goes into the image's crop-set-list so the crop-set-id of the
            // size element below resolves within the same document.
            cropSetList.appendChild(CropSet.toXmlNode(cropSet, document));

            Element sizeElem = document.createElement(IMAGE_SIZE_TAG);
            sizeElem.setAttribute("crop-set-id", String.valueOf(cropSet.getCropSetId()));
            sizeElem.appendChild(XmlUtils.createTextElement(document, "width", new Double(size.getWidth())));
            sizeElem.appendChild(XmlUtils.createTextElement(document, "height", new Double(size.getHeight())));
            sizeElem.appendChild(XmlUtils.createTextElement(document, "size-id", size.getId()));
            sizeElem.appendChild(XmlUtils.createTextElement(document, QTY_TAG, count));
            sizeElem.appendChild(buildCropServicesElement(document, sizeServices, project.getLab()));
            this.serviceWriter.appendTo(baseName, cropSet, size, document, sizeElem);

            sizesElem.appendChild(sizeElem);
        }
    }

    public void saveOrderXml(ImageProject project, OrderDetails details) throws ParserConfigurationException, IOException {
        Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
        // The document is rooted at Customer and holds one Order whose OrderDetails list one entry
        // per positive quantity.
        Element customer = document.createElement("Customer");
        document.appendChild(customer);

        // Customerid and Phone_1 both carry the project's customer phone number.
        customer.appendChild(XmlUtils.createTextElement(document, "Customerid", project.getSettings().getCustomerPhoneNumber()));
        customer.appendChild(XmlUtils.createTextElement(document, "Phone_1", project.getSettings().getCustomerPhoneNumber()));
        customer.appendChild(XmlUtils.createTextElement(document, "Studio", SystemPreferences.getStudioName()));
        customer.appendChild(XmlUtils.createTextElement(document, "Studio_id", SystemPreferences.getAccountNumber()));
        Element orders = document.createElement("Orders");
        customer.appendChild(orders);

        Element order = document.createElement("Order");
        orders.appendChild(order);

        //add shipTo address
        if (dropShipRecipients != null && dropShipRecipients.size() > 0) {
            // this just takes the first entry in drop ship recipients array
            HashMap recipient = (HashMap) dropShipRecipients.get(0);

            // Only the first recipient is used, and its fields are read under the SHIPPING_* keys,
            // or under the drop-ship keys the order file uses when those are absent.
            // Each field is skipped when missing or empty; a missing last name is concatenated as
            // the text "null".
            String tempStr = recipientValue(recipient, SHIPPING_FIRST_NAME_TAG, DROP_SHIP_FIRST_NAME_TAG);
            // The name is written only when a first name is present.
            if (tempStr != null && !("".equals(tempStr))) {
                order.appendChild(XmlUtils.createTextElement(document, "Ship_Name", tempStr + " " + recipientValue(recipient, SHIPPING_LAST_NAME_TAG, DROP_SHIP_LAST_NAME_TAG))); //concat first and last
            }

            tempStr = recipientValue(recipient, SHIPPING_ADDRESS_1_TAG, DROP_SHIP_RECIPIENT_ADDRESS_1_TAG);
            if (tempStr != null && !("".equals(tempStr))) {
                order.appendChild(XmlUtils.createTextElement(document, "Ship_Address", tempStr));
            }

            tempStr = recipientValue(recipient, SHIPPING_CITY_TAG, DROP_SHIP_RECIPIENT_CITY_TAG);
            if (tempStr != null && !("".equals(tempStr))) {
                order.appendChild(XmlUtils.createTextElement(document, "Ship_City", tempStr));
            }

            tempStr = recipientValue(recipient, SHIPPING_STATE_TAG, DROP_SHIP_RECIPIENT_STATE_TAG);
            if (tempStr != null && !("".equals(tempStr))) {
                order.appendChild(XmlUtils.createTextElement(document, "Ship_State", tempStr));
            }

            tempStr = recipientValue(recipient, SHIPPING_ZIP_TAG, DROP_SHIP_RECIPIENT_ZIP_TAG);
            if (tempStr != null && !("".equals(tempStr))) {
                order.appendChild(XmlUtils.createTextElement(document, "Ship_Zip", tempStr));
            }

            tempStr = recipientValue(recipient, SHIPPING_PHONE_TAG, DROP_SHIP_RECIPIENT_PHONE_TAG);
            if (tempStr != null && !("".equals(tempStr))) {
                order.appendChild(XmlUtils.createTextElement(document, "Ship_Phone", tempStr));
            }

        }

        //order notes
        order.appendChild(XmlUtils.createTextElement(document, "Order_Notes", "Job: " + FileUtils.cleanName(project.getProjectName()) + " Order: "
                + orderName + " ID: " + ((String) details.getAttributes().get("Order ID")) + " Order Notes: " + details.getNotes()));

        //order ID
        order.appendChild(XmlUtils.createTextElement(document, "Order_ID", "Job: " + FileUtils.cleanName(project.getProjectName()) + " Order: "
                + orderName + " ID: " + ((String) details.getAttributes().get("Order ID"))));

        // Every order written here gets the status Submitted.
        order.appendChild(XmlUtils.createTextElement(document, "Order_Status", "Submitted"));
        Element orderDetails = document.createElement("OrderDetails");
        order.appendChild(orderDetails);

        Lab lab = project.getLab();
        // OrderDetailID runs from 1 across all images of the order, not per image.
        int count = 0;

        for (Iterator images = project.getImageIds().iterator(); images.hasNext();) {
            String baseName = (String) images.next();
            ImageData idata = project.getImageById(baseName);

            boolean hasSets = idata.hasFinishedCrop();
            boolean hasSels = hasSelection(idata);
            // Same skip rule as the other builders: images with neither a quantity nor a finished
            // crop are left out.
            if (!hasSels && !hasSets) {
                continue;
            }

            ArrayList quantities = null;

            if (idata != null) {
                ImageOrder order2 = getImageSelection(idata);
                if (order2 != null) {
                    quantities = order2.getQtys();
                }
            }

            if (quantities != null) {
                for (Iterator iQuantities = quantities.iterator(); iQuantities.hasNext();) {
                    ImageOrder.Qty quantity2 = (ImageOrder.Qty) iQuantities.next();

                    // Packages are written as single lines here, with the package description and
                    // ordered count, unlike the expansion into component sizes in the work order.
                    if (quantity2.count > 0) {
                        Element orderDetail = document.createElement("OrderDetail");
                        orderDetails.appendChild(orderDetail);
                        count++; //increment

                        orderDetail.appendChild(XmlUtils.createTextElement(document, "OrderDetailID", String.valueOf(count)));
                        orderDetail.appendChild(XmlUtils.createTextElement(document, "description", quantity2.size.getDescription()));
                        orderDetail.appendChild(XmlUtils.createTextElement(document, "Quantity", String.valueOf(quantity2.count)));

                        // The product id comes from the mapping in PhotoOnePrefs for this size,
                        // not from the lab id.
                        orderDetail.appendChild(XmlUtils.createTextElement(document, "Product_ID", PhotoOnePrefs.getPhotoOneId(quantity2.size)));

                        orderDetail.appendChild(XmlUtils.createTextElement(document, "Image_ID", idata.getBaseName()));

                        //get Notes
                        String sizeServices = null;
                        // The same choice as in the work order: the exact print-level entry, or
                        // the combined string with legacy services.
                        if (lab.isAllowPrintLevelServices()) {
                            sizeServices = getCropService(baseName, String.valueOf(quantity2.crop.getCropSetId()), quantity2.size.getId());
                        } else {
                            sizeServices = getCombinedCropServices(baseName, String.valueOf(quantity2.crop.getCropSetId()), quantity2.size.getId());
                        }

                        // check for image notes -- append to Notes if it is there

                        StringBuffer notes = new StringBuffer();
                        // Notes start with the image notes when present, followed by two spaces as
                        // a separator between sections.
                        String imgNotes = getImageNotes(baseName);

                        if (!"".equals(imgNotes)) {
                            notes.append("Image Notes To Lab: " + imgNotes + "  ");
                        }

                        Map map = parseServiceMapFallback(sizeServices, lab);
                        // Removing null from the values view deletes entries whose ids the lab
                        // could not resolve, so only known services are described.
                        map.values().removeAll(Collections.singleton(null));

                        // check size from service map, convert services to descriptions
                        if (map.size() > 0) {
                            notes.append("Services for this print: ");
                        }

                        // Descriptions are joined with commas and the section ends with two
                        // spaces; for services A and B this gives "Services for this print: A, B"
                        // followed by two spaces.
                        for (Iterator iMap = map.values().iterator(); iMap.hasNext();) {
                            notes.append(((OrderOption) iMap.next()).getDescription());

                            if (iMap.hasNext()) {
                                notes.append(", ");
                            } else {
                                notes.append("  ");
                            }
                        }

                        // check image map, convert services to descriptions
                        if (hasImageServices(baseName)) {
                            // The retouching header is written whenever image services are
                            // recorded, even if none of their ids resolve.
                            notes.append("Retouching for this print: ");
                            map = parseServiceMap(getImageServices(baseName), lab);
                            map.values().removeAll(Collections.singleton(null));

                            for (Iterator iMap = map.values().iterator(); iMap.hasNext();) {
                                notes.append(((OrderOption) iMap.next()).getDescription());

                                if (iMap.hasNext()) {
                                    notes.append(", ");
                                } else {
                                    notes.append("  ");
                                }
                            }
                        }

                        orderDetail.appendChild(XmlUtils.createTextElement(document, "Notes", notes));
                    }
                }
            }
        }
        try {

            // The file is named by the current time in milliseconds plus ".xml", so each call
            // writes a new file in that directory.
            File file = new File(PhotoOnePrefs.getPhotoOnePath(), System.currentTimeMillis() + ".xml");
            FileOutputStream file_out = new FileOutputStream(file);
            // The write uses the Crimson XmlDocument write method; any exception from creating or
            // writing the file is printed and not rethrown, so the work order build goes on.
            try {
                ((XmlDocument) document).write(file_out);
                file_out.flush();
            } finally {
                file_out.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The SHIPPING key is tried first and the drop-ship key only when the first is absent, so maps
     * from either source work; the result is null when neither key is present.
     */
    private static String recipientValue(HashMap recipient, String shipKey, String dropKey) {
        Object value = recipient.get(shipKey);
        if (value == null) {
            value = recipient.get(dropKey);
        }
        return (String) value;
    }

    private void appendOrderHeader(Document document, Element root, Lab lab, OrderDetails details) {
        // The product line count and order services come first, then studio settings from
        // SystemPreferences and the order id from the details attributes.
        root.appendChild(XmlUtils.createTextElement(document, NUMBER_ORDER_FILES_TAG, String.valueOf(details.getProductLineCount())));
        root.appendChild(buildOrderServices(document, details.getItems()));

        root.appendChild(XmlUtils.createTextElement(document, STUDIO_NAME_TAG, SystemPreferences.getStudioName()));
        root.appendChild(XmlUtils.createTextElement(document, ACCOUNT_NUMBER_TAG, SystemPreferences.getAccountNumber()));
        root.appendChild(XmlUtils.createTextElement(document, EMAIL_ADDRESS_TAG, SystemPreferences.getEmailAddress()));
        root.appendChild(XmlUtils.createTextElement(document, NOTES_TAG, details.getNotes()));
        root.appendChild(XmlUtils.createTextElement(document, PHONE_NUMBER_TAG, SystemPreferences.getPhoneNumber()));
        root.appendChild(XmlUtils.createTextElement(document, STUDIO_CONTACT_NAME_TAG, SystemPreferences.getStudioContactName()));
        root.appendChild(XmlUtils.createTextElement(document, ORDER_ID_TAG, details.getAttributes().get("Order ID")));
        root.appendChild(XmlUtils.createTextElement(document, WORKING_WITH_LOW_RES_TAG, String.valueOf(SystemPreferences.getWorkingWithLowRes())));
        // The photographer password is written only for labs that require it.
        if (lab.isRequireAccountPassword()) {
            root.appendChild(XmlUtils.createTextElement(document, "account-password", lab.getPhotographerPassword()));
        }

        //saving TOTAL_IMAGES_TAG
        root.appendChild(XmlUtils.createTextElement(document, TOTAL_IMAGES_TAG, String.valueOf(getTotalImages())));

        //add size total information to sizeTotalsElem
        Hashtable totals = getSizeTotals(true);
        if (totals != null && totals.size() > 0) {

            Element sizeTotalsElem = document.createElement(SIZE_TOTALS_TAG);

            Element listElem;

            for (Iterator iTotals = totals.entrySet().iterator(); iTotals.hasNext();) {
                Map.Entry entry = (Map.Entry) iTotals.next();

                listElem = document.createElement(TOTAL_TAG);
                listElem.appendChild(XmlUtils.createTextElement(document, SIZE_TAG, entry.getKey()));
                listElem.appendChild(XmlUtils.createTextElement(document, QUANTITY_TAG, entry.getValue()));
                sizeTotalsElem.appendChild(listElem);
            }
            root.appendChild(sizeTotalsElem);
        }

        // add drop ship information
        if (details.isExpedited()) {
            Element dsElem = document.createElement(DROP_SHIP_TAG);
            dsElem.appendChild(XmlUtils.createTextElement(document, DROP_SHIP_NAME_TAG, details.getOrderNumber()));
            dsElem.appendChild(XmlUtils.createTextElement(document, DROP_SHIP_ADDRESS_1_TAG, details.getCustomerName()));
            dsElem.appendChild(XmlUtils.createTextElement(document, DROP_SHIP_ADDRESS_2_TAG, details.getCustomerEmail()));
            dsElem.appendChild(XmlUtils.createTextElement(document, DROP_SHIP_CITY_TAG, details.getCustomerPhone()));
            dsElem.appendChild(XmlUtils.createTextElement(document, DROP_SHIP_STATE_TAG, details.getShippingAddress()));
            dsElem.appendChild(XmlUtils.createTextElement(document, DROP_SHIP_ZIP_TAG, details.getBillingAddress()));
            dsElem.appendChild(XmlUtils.createTextElement(document, DROP_SHIP_SERVICE_TAG, details.getDescription()));
            // A missing output file writes an empty element instead of failing.
            dsElem.appendChild(XmlUtils.createTextElement(document, DROP_SHIP_FILE_TAG, details.getOutputFile() == null
                        ? ""
                        : details.getOutputFile().getName()));

            root.appendChild(dsElem);
        }
    }

    /**
     * function to build order services
     * 
     * 
     * 
     * @param document
     * @param items
     * 
     */
    public Element buildOrderServices(Document document, ArrayList items) {

        // The master paper type, when set, is written first as an order-level service covering
        // every lab product; paper-type items are then left out so paper is not specified twice.
        Element result = document.createElement(LAB_ORDER_SERVICES_TAG);
        // The count is of all lab products, so a paper service counts as order-level only when it
        // is selected for every one of them.
        int fullListCount = this.project.getLab().getProducts().size(); //not just selected size count
        String mpaperTypeId = getMasterPaperTypeId();

        if (mpaperTypeId != null) {
            // getOrderServiceByKey must find the master paper id in the current lab; the view is
            // created with a null first argument.
            OrderOption2 mpaper = this.project.getLab().getOrderServiceByKey(mpaperTypeId).createView(null, this);
            Element service = document.createElement("order-service");
            service.appendChild(XmlUtils.createTextElement(document, "id", mpaper.getCode()));
            service.appendChild(XmlUtils.createTextElement(document, "description", mpaper.getLabel()));
            service.appendChild(XmlUtils.createTextElement(document, ORDER_LEVEL_ONLY_TAG, "true"));

            Element sizes = document.createElement("order-service-sizes");
            ArrayList allSizes = this.project.getLab().getProducts();
            for (Iterator iSizes = allSizes.iterator(); iSizes.hasNext();) {
                PrintSize each = (PrintSize) iSizes.next();
                sizes.appendChild(XmlUtils.createTextElement(document, "order-service-size", each.getId()));
            }
            service.appendChild(sizes);
            result.appendChild(service);
        }

        if (items != null) {
            for (Iterator i = items.iterator(); i.hasNext();) {
                OrderOption2 option = (OrderOption2) i.next();
                boolean isPaperType = option.getServiceInfo().isPaperType();

                if (isPaperType) {
                    if (mpaperTypeId != null) {
                        continue; //if paper is specified, don't specify again
                    }
                }

                Element service = document.createElement("order-service");
                service.appendChild(XmlUtils.createTextElement(document, "id", option.getCode()));
                service.appendChild(XmlUtils.createTextElement(document, "description", option.getLabel()));
                // Paper types selected for every product write "true"; other services use
                // isPlainService. For a lab with 10 products, a paper selected on 10 gives "true"
                // and on 9 gives isPlainService's answer.
                service.appendChild(XmlUtils.createTextElement(document, ORDER_LEVEL_ONLY_TAG, (isPaperType && (option.getSelectedItems().size() == fullListCount))
                        ? "true"
                        : Boolean.toString(isPlainService(option.getServiceInfo()))));

                Element sizes = document.createElement("order-service-sizes");

                for (Iterator iOptions = option.getSelectedItems().iterator(); iOptions.hasNext();) {
                    OptionToggle each = (OptionToggle) iOptions.next();
                    // Each selected toggle writes the id of its context as a size this service
                    // applies to.
                    sizes.appendChild(XmlUtils.createTextElement(document, "order-service-size", each.getContext().getId()));
                }

                service.appendChild(sizes);
                result.appendChild(service);
            }
        } else {
            // Both branches return the same element, which is empty apart from any master paper
            // service when items is null.
            return result;
        }
        return result;
    }

    private boolean isPlainService(OrderOption o2) {
        // A service is plain, and so order-level only, when none of the size, crop, print or
        // order-level flags is set.
        if (o2.isSizeLevelOnly() || o2.isOfferedOnCropLevel() || o2.isPrintLevelOnly() || o2.isOrderLevelEnabled()) {
            return false;
        }
        return true;
    }

    public Element buildImageServicesElement(Document document, String string, Lab lab) {
        // Image-level strings resolve image services first; unknown ids become null values, which
        // buildServiceElement skips.
        Map map = parseServiceMap(string, lab);
        return buildServiceElement(document, map, lab, LAB_IMAGE_SERVICES_TAG, IMAGE_SERVICE_TAG);
    }

    public Element buildCropServicesElement(Document document, String string, Lab lab) {
        // Crop-level strings resolve order services first, through the fallback parser.
        Map map = parseServiceMapFallback(string, lab);
        return buildServiceElement(document, map, lab, LAB_CROP_SERVICES_TAG, CROP_SERVICE_TAG);
    }

    /**
     * 
     * @param idata
     * @param document
     * @param sizesElem
     * @param servicesTag
     * @param lab
     */

    private boolean appendCropSetServices(ImageData idata, Document document, Element sizesElem, String servicesTag, Lab lab) {
        // Like appendCropSets, but ids are resolved into id and description elements, and the
        // services element is added only when the crop set has services.
        ArrayList sets = idata.findCropSetsOfKind(this, 5);
        boolean hasSizes = false;
        for (Iterator it = sets.iterator(); it.hasNext();) {
            CropSet one = (CropSet) it.next();
            Element sizeElem = document.createElement(IMAGE_SIZE_TAG);
            sizeElem.setAttribute("crop-set-id", new Long(one.getCropSetId()).toString());

            sizeElem.appendChild(XmlUtils.createTextElement(document, "width", new Double(0.0)));
            sizeElem.appendChild(XmlUtils.createTextElement(document, "height", new Double(0.0)));
            sizeElem.appendChild(XmlUtils.createTextElement(document, QTY_TAG, new Integer(0)));
            // The lookup uses PrintSize.EMPTY's id as the product, the same key under which
            // service-only crop sets are stored when read back.
            String allServices = getCombinedCropServices(idata.getStorageKey(), String.valueOf(one.getCropSetId()), PrintSize.EMPTY.getId());

            if (allServices != null && !"".equals(allServices)) {
                hasSizes = true;

                Map imageMap = parseServiceMapFallback(allServices, lab);
                Element services = document.createElement(LAB_CROP_SERVICES_TAG);
                for (Iterator iMap = imageMap.values().iterator(); iMap.hasNext();) {
                    OrderOption option = (OrderOption) iMap.next();

                    // Unknown ids are printed to standard output and skipped, so the written list
                    // can be shorter than the stored string.
                    if (option == null) {
                        //DEBUG system.out
                        System.out.println(" servicesMap " + imageMap + " sers " + allServices + " idata " + idata + " cid " + one.getCropSetId());
                        continue;
                    }
                    Element serviceElem = document.createElement(servicesTag);
                    serviceElem.appendChild(XmlUtils.createTextElement(document, "id", option.getId()));
                    serviceElem.appendChild(XmlUtils.createTextElement(document, "description", option.getDescription()));
                    services.appendChild(serviceElem);
                }

                sizeElem.appendChild(services);
            }
            sizesElem.appendChild(sizeElem);
        }
        // True only when at least one crop set of kind 5 had a non-empty service string.
        return hasSizes;
    }

    /**
     * Writes one tag2 element per resolved map value, with its id and description; unknown ids
     * (null values) are skipped. The map's iteration order decides the element order.
     */
    public Element buildServiceElement(Document document, Map services, Lab lab, String tag, String tag2) {
        Element result = document.createElement(tag);
        for (Iterator k = services.values().iterator(); k.hasNext();) {
            OrderOption option = (OrderOption) k.next();
            if (option == null) {
                continue;
            }
            Element serviceElem = document.createElement(tag2);
            serviceElem.appendChild(XmlUtils.createTextElement(document, "id", option.getId()));
            serviceElem.appendChild(XmlUtils.createTextElement(document, "description", option.getDescription()));
            result.appendChild(serviceElem);
        }
        return result;
    }

    private void appendDigitalTemplate(ImageData idata, Document doc, Element imageInfo) {
        try {
            // The template is loaded as its own document, so its node must go through importNode,
            // as DOM requires, before it can be appended here; the deep import copies the whole
            // subtree.
            Document loadTemplateDocument = TemplateFlusher.loadTemplateDocument(idata, this.project);
            Node element2 = doc.importNode(loadTemplateDocument.getElementsByTagName("DigitalTemplate").item(0), true);
            imageInfo.appendChild(element2);
        } catch (Exception e) {
            e.printStackTrace();
            // Any failure, including a missing DigitalTemplate element, is printed and rethrown as
            // a NullPointerException carrying the cause's text, so it escapes
            // buildWorkOrderDocument as an unchecked exception.
            throw new NullPointerException("Could not find Composite Template: " + e);

        }
    }
}// end of class
