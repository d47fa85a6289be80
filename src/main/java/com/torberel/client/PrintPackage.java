/*
 * A print size made up of other print sizes, each with a quantity, whose own width, height and
 * minimum resolution come from the contained size whose aspect is nearest 1. setQuantity changes
 * the size map and recomputes those dimensions each time. fromXml rebuilds a package from its
 * document, resolving each stored size against a lab's products and asking the user what to do
 * with sizes the lab no longer offers; sizes kept temporarily go into a static cache keyed by
 * package id. save puts those cached sizes back, writes toXml to the package's file, then takes
 * them out again.
 */
package com.torberel.client;

import com.torberel.utils.Lab;
import com.torberel.utils.PrintSize;
import com.torberel.utils.SystemPreferences;
import com.torberel.utils.XmlUtils;

import java.awt.Dimension;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

import javax.swing.JOptionPane;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.crimson.tree.XmlDocument;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/** 
 * 
 * PrintPackage is a print size made up of several print sizes with quantities,
 * stored in its own package file.
 *
*/
public class PrintPackage extends PrintSize implements Cloneable {

    /**
     * Maps each contained PrintSize to its quantity as an Integer; setQuantity keeps only positive
     * quantities, and the keys decide the package's dimensions.
     */
    private HashMap sizeCounts = null;
    private String labId = null;

    /**
     * Shared by all packages: maps a package id to the sizes the lab no longer offers but that
     * were kept temporarily, each with its quantity, so save can write them back.
     */
    private static HashMap packageCache = new HashMap();

    /**
     * Largest width and height seen among contained sizes; updateDimensions only ever raises them
     * and never resets them.
     */
    private double maxWidth = -1;
    private double maxHeight = -1;

    public final static String TAG_PACKAGE = "package";
    public final static String TAG_IMAGE_SIZE = "image-size";
    public final static String TAG_DESCRIPTION = "description";
    public final static String TAG_QUANTITY = "quantity";
    public final static String TAG_PACK_VISIBLE = "pack-visible";
    public final static String TAG_LAB_ID = "lab-id";

    public static final int STATE_NEW = 1, STATE_DONE = 8;


    /**
     * Constructor for creating a package with a description and the lab this
     * package is intended to register with
     * 
     * @param description
     * @param labId
     */
    public PrintPackage(String description, String labId) {
        // The id is the creation time in milliseconds as a string, and it also names the package
        // file.
        super(description, Long.toString(System.currentTimeMillis()));
        this.labId = labId;
        this.standardPrintSize = false;
        sizeCounts = new HashMap();
    }

    /**
     * Constructor for creating a package with a sizeCounts map, a description
     * and the lab id this package is intended to register with
     * 
     * @param sizeCounts
     * @param description
     * @param labId
     */
    public PrintPackage(HashMap sizeCounts, String description, String labId) {
        super(description, Long.toString(System.currentTimeMillis()));
        // The map passed in is used directly, so later setQuantity calls change the caller's map
        // too.
        this.sizeCounts = sizeCounts;
        this.labId = labId;
        standardPrintSize = false;
    }

    /**
     * Set how many prints of a size the package has, like how many 4x6's
     * the package has, how many 8x10's and so on. A quantity of zero or less
     * removes the size.
     * 
     * @param k
     * @param v
     */
    public void setQuantity(PrintSize k, Integer v) {
    	if(v > 0)
    		sizeCounts.put(k, v);
    	else
    		sizeCounts.remove(k);
        // Every change recomputes the package's dimensions.
        updateDimensions();
    }

    public HashMap getSizeCounts() {
        return sizeCounts;
    }

    /**
     * return the total number of prints that make up the print package.
     */
    public int getTotalQuantity() {
        // Sums every quantity in the map; an empty package gives 0.
        int total = 0;
        ArrayList list = new ArrayList(sizeCounts.values());
        for (int i = 0; i < list.size(); i++)
            total += ((Integer) list.get(i)).intValue();
        return total;
    }

    /**
     * return the id of the object in string format.
     */
    public String getId() {
        return id;
    }

    /** 
     * 
     * Returns the package id, whatever the project.
     */

    public String getIdFor(ImageProject project) {
        // The project is not used; the result equals getId.
        return id;
    }

    public String toString() {
        return this.description;
    }

    // Takes the minimum resolution of the contained size whose aspect ratio is closest to 1.
    public void updateDimensions() {
        double testAspect = -1;
        double pkgAspect = -1;
        // Width and height start at -1 so that, when no size has a positive quantity, the check at
        // the end can reset everything to zero.
        this.width = -1;
        this.height = -1;
        Iterator i = sizeCounts.keySet().iterator();
        while (i.hasNext()) {
            PrintSize next = (PrintSize) i.next();
            if (((Integer) sizeCounts.get(next)).intValue() > 0) {
                // Aspect is width over height; the size whose aspect is nearest 1 wins and
                // supplies width and height from its minimum resolution in pixels, not from its
                // print dimensions. Example: a 4x6 (aspect 0.667, distance 0.333) against an 8x10
                // (0.8, distance 0.2) picks the 8x10. On a tie the size met first keeps its place,
                // and HashMap iteration order is not fixed.
                testAspect = Math.abs(next.getWidth() / next.getHeight());
                maxWidth = (next.getWidth() > maxWidth) ? next.getWidth()
                        : maxWidth;
                maxHeight = (next.getHeight() > maxHeight) ? next.getHeight()
                        : maxHeight;
                if(pkgAspect<0){
                	pkgAspect = testAspect;
                	this.width = next.getMinResolution().getWidth();
            		this.height = next.getMinResolution().getHeight();
                }
                else {
                	if(Math.abs(1.0 - testAspect) < Math.abs(1.0-pkgAspect)){
                		pkgAspect = testAspect;
                		this.width = next.getMinResolution().getWidth();
                		this.height = next.getMinResolution().getHeight();
                	} 
                } 
            }
        }
        // A positive width and height become minResolution, rounded to whole pixels; an empty
        // package ends with width, height and minResolution all zero. If the chosen minimum
        // resolution has a zero side, neither branch runs and minResolution keeps its old value.
        if (this.width > 0 && this.height > 0) {
            this.minResolution = new Dimension((int) Math.round(width), (int) Math.round(height));
        } else if (width == -1 || height == -1) {
            this.width = 0;
            this.height = 0;
            this.minResolution = new Dimension(0, 0);
        }
    }

    // print packages are never a standard print size.
    public boolean isStandardPrintSize() {
        return false;
    }

    // a private method to access the package file
    private File getPackageFile() {
        // Creates the packages directory with any missing parents before naming the file, which is
        // the id followed by .pkg.
        File dir = SystemPreferences.getPackagesDir();
        if (!dir.exists())
            dir.mkdirs();
        return new File(dir, this.id + ".pkg");
    }

    public static File getPackageDirectory() {
        File dir = SystemPreferences.getPackagesDir();
        if (dir.exists()) {
            return dir;
        } else {
            // mkdir creates only the last level of the path, unlike the mkdirs used in
            // getPackageFile.
            dir.mkdir();
            return dir;
        }   
    }

    /**
     * Builds a package from its XML document. Sizes the lab no longer offers
     * are either dropped for good or kept aside and written back on save.
     * 
     * @param pkgRoot
     * @param lab
     * @return the package
     * @throws Exception
     */
    public static PrintPackage fromXml(Document pkgRoot, Lab lab)
            throws Exception {

        Element element = null;
        Node node = null;
        String label = null;

        // Each item(0) takes the first element of that tag anywhere in the document, in document
        // order; toXml writes the package's own fields before any image-size, so these reads find
        // the package-level values. A missing tag or an empty element makes this throw.
        element = (Element) pkgRoot.getElementsByTagName("lab-id").item(0);
        node = element.getFirstChild();
        String labId = node.getNodeValue();

        element = (Element) pkgRoot.getElementsByTagName("description").item(0);
        node = element.getFirstChild();
        label = node.getNodeValue();
        String desc = label;

        element = (Element) pkgRoot.getElementsByTagName("id").item(0);
        node = element.getFirstChild();
        String id = node.getNodeValue();

        element = (Element) pkgRoot.getElementsByTagName("price").item(0);
        node = element.getFirstChild();
        label = node.getNodeValue();
        double price = Double.parseDouble(label);

        double width = -1;
        element = (Element) pkgRoot.getElementsByTagName("width").item(0);
        node = element.getFirstChild();
        label = node.getNodeValue();
        width = Double.parseDouble(label);

        double height = -1;
        element = (Element) pkgRoot.getElementsByTagName("height").item(0);
        node = element.getFirstChild();
        label = node.getNodeValue();
        height = Double.parseDouble(label);

        int xPixelMin = -1;
        element = (Element) pkgRoot.getElementsByTagName("x-pixel-min").item(0);
        node = element.getFirstChild();
        label = node.getNodeValue();
        xPixelMin = Integer.parseInt(label);

        int yPixelMin = -1;
        element = (Element) pkgRoot.getElementsByTagName("y-pixel-min").item(0);
        node = element.getFirstChild();
        label = node.getNodeValue();
        yPixelMin = Integer.parseInt(label);

        boolean visible = true;
        element = (Element) pkgRoot.getElementsByTagName("pack-visible").item(0);
        node = element.getFirstChild();
        label = node.getNodeValue();
        visible = Boolean.valueOf(label).booleanValue();

        // create the package item.
        PrintPackage pkg = new PrintPackage(desc, labId);
        pkg.price = price;
        // The constructor gave a new time-based id, which is replaced here by the stored one.
        pkg.id = id;
        // These stored width, height and minimum resolution stand only until the first lab size is
        // added, since setQuantity recomputes them from the sizes.
        pkg.width = width;
        pkg.height = height;
        pkg.setMinResolution(new Dimension(xPixelMin, yPixelMin));
        pkg.visible = visible;
        pkg.standardPrintSize = false;

        HashMap unavailableSizes = new HashMap();
        boolean packageNeedsSaving = false;

        NodeList nList = pkgRoot.getElementsByTagName(TAG_IMAGE_SIZE);
        // match each stored size against the lab's products to get the quantity.
        for (int i = 0; i < nList.getLength(); i++) {

            Element sizeNode = (Element) nList.item(i);

            PrintSize curSize = new PrintSize(sizeNode);
            // Looks the stored size up in the lab by its id; null means the lab no longer offers
            // it.
            PrintSize curPSize = lab.getProductByCode(curSize.getId());

            Element quantityNode = (Element) sizeNode.getElementsByTagName("quantity").item(0);
            String quantityLabel = quantityNode.getFirstChild().getNodeValue();
            Integer quantity = new Integer(quantityLabel);

            int xPMin = -1;
            // Searched within this image-size element only, so each size gets its own minimum
            // resolution.
            element = (Element) sizeNode.getElementsByTagName("x-pixel-min").item(0);
            node = element.getFirstChild();
            label = node.getNodeValue();
            xPMin = Integer.parseInt(label);

            int yPMin = -1;
            element = (Element) sizeNode.getElementsByTagName("y-pixel-min").item(0);
            node = element.getFirstChild();
            label = node.getNodeValue();
            yPMin = Integer.parseInt(label);
            curSize.setMinResolution(new Dimension(xPMin, yPMin));

            if (curPSize == null) {
                System.out.println("labsize == null");
                StringBuffer questionBuffer = new StringBuffer();
                questionBuffer.append(" Package ");
                questionBuffer.append(pkg.getDescription());
                questionBuffer.append(" is supposed to contain the size ");
                questionBuffer.append(curSize.getDescription());
                questionBuffer.append(", but");
                questionBuffer.append("\n this size is no longer available ");
                questionBuffer.append("with the lab you are using.");
                questionBuffer.append("\n Would you like to remove this size ");
                questionBuffer.append("from the package permanently\n or ");
                questionBuffer.append("temporarily omit it from the package?");

                String[] options = { "Remove permanently", "Remove temporarily" };
                // Option 0 is permanent and 1 temporary, with temporary the default; any result
                // other than 1, including -1 from closing the dialog, leaves the size out of the
                // map, so the next save leaves it out of the file.
                int v = JOptionPane.showOptionDialog(ImageMain.instance, questionBuffer.toString(),
                        "Size Unavailable", JOptionPane.DEFAULT_OPTION,
                        JOptionPane.WARNING_MESSAGE, null, options, options[1]);
                // temporary remove size.
                if (v == 1) {
                    unavailableSizes.put(curSize, quantity);
                    packageNeedsSaving = true;
                }
            } else {
                // The lab's own PrintSize is the key, not the one read from the file.
                pkg.setQuantity(curPSize, quantity);
            }
        }
        // The entry for this id is replaced on every load, even with an empty map, so sizes kept
        // aside by an earlier load of the same id are dropped from the cache.
        pkg.packageCache.put(pkg.getId(), unavailableSizes);
        // Saving at once writes the temporarily removed sizes back into the file, since save adds
        // them for the write and removes them again after.
        if (packageNeedsSaving)
            pkg.save();
        return pkg;
    }

    public void deletePackageFile() {
        File f = getPackageFile();
        f.delete();
    }

    public void save() {
        Set set = null;
        Iterator iterator = null;

        // Cached unavailable sizes go back into sizeCounts before updateDimensions and the write,
        // so the file keeps them and the dimensions count them.
        HashMap unavailableSizes = (HashMap) packageCache.get(this.getId());
        if (unavailableSizes != null) {
            set = unavailableSizes.keySet();
            iterator = set.iterator();
            while (iterator.hasNext()) {
                PrintSize curSize = (PrintSize) iterator.next();
                this.setQuantity(curSize, (Integer) unavailableSizes.get(curSize));
            }
        }
        updateDimensions();

        if (this.width != -1 && this.height != -1) {
            try {
                Document document = toXml();
                if (document == null)
                    throw new IOException("package document could not be built");
                File file = getPackageFile();
                OutputStream out = new FileOutputStream(file);
                try {
                    ((XmlDocument) document).write(out);
                    out.flush();
                } finally {
                    out.close();
                }
            } catch (IOException e) {
                // Write failures, including a null document, are only printed; the caller is not
                // told.
                System.err.println(e);
            }
        }
        if (unavailableSizes != null) {
            set = unavailableSizes.keySet();
            iterator = set.iterator();
            while (iterator.hasNext()) {
                PrintSize curSize = (PrintSize) iterator.next();
                // A quantity of zero removes each cached size again, so in memory the package
                // leaves them out once more and its dimensions are recomputed without them.
                this.setQuantity(curSize, new Integer(0));
            }
        }
    }

    public Document toXml() {
        Document document = null;
        PrintSize currentSize = null;
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            DocumentBuilder builder = factory.newDocumentBuilder();
            document = builder.newDocument();

            // Package-level fields are appended before any image-size element; fromXml relies on
            // that order when it takes the first element of each tag.
            Element rootEle = document.createElement(TAG_PACKAGE);

            // the pack labId
            Element labIdEle = XmlUtils.createTextElement(document, TAG_LAB_ID, this.labId);
            rootEle.appendChild(labIdEle);

            // the pack description;
            Element descEle = XmlUtils.createTextElement(document,
                    TAG_DESCRIPTION, this.description);
            rootEle.appendChild(descEle);

            // the pack price;
            Element priceEle = XmlUtils.createTextElement(document,
                    "price", String.valueOf(this.price));
            rootEle.appendChild(priceEle);

            // the pack id;
            Element idEle = XmlUtils.createTextElement(document,
                    "id", this.id);
            rootEle.appendChild(idEle);

            // the pack width
            Element widthEl = XmlUtils.createTextElement(document,
                    "width", String.valueOf(this.width));
            rootEle.appendChild(widthEl);

            // the pack height
            Element heightEle = XmlUtils.createTextElement(document,
                    "height", String.valueOf(this.height));
            rootEle.appendChild(heightEle);

            System.out.println("Package.toXml(), here is the package size " +
                            "we're working with: " + this.getDescription());
			// the pack dimension
            Element xMinEl = XmlUtils.createTextElement(document,
                            "x-pixel-min", String.valueOf(this.getMinResolution().width));
            rootEle.appendChild(xMinEl);
            Element yMinEl = XmlUtils.createTextElement(document,
                    "y-pixel-min", String.valueOf(this.getMinResolution().height));
            rootEle.appendChild(yMinEl);

            // the pack visibility
            Element vizEle = XmlUtils.createTextElement(document,
                    TAG_PACK_VISIBLE, String.valueOf(this.visible));
            rootEle.appendChild(vizEle);

            // the pack standard print size identifier.
            Element standEle = XmlUtils.createTextElement(document,
                    "is-standard-print-size", String.valueOf(false));
            // is-standard-print-size is always written as false for a package.
            rootEle.appendChild(standEle);

            // the package image-size list;
            Set set = this.sizeCounts.keySet();

            Iterator Iterator = set.iterator();

            while (Iterator.hasNext()) {
                currentSize = (PrintSize)(Iterator.next());
                Integer quantity = (Integer) sizeCounts.get(currentSize);
                // Each image-size holds a quantity element followed by whatever the size's
                // appendXml adds.
                Element imageSizeEl = document.createElement(TAG_IMAGE_SIZE);
                Element quantityEl = XmlUtils.createTextElement(document,
                        TAG_QUANTITY, quantity.toString());
                imageSizeEl.appendChild(quantityEl);
                currentSize.appendXml(document, imageSizeEl);
                rootEle.appendChild(imageSizeEl);
                currentSize = null;
            }
            // add it to the document
            document.appendChild(rootEle);
        } catch (Exception e) {
            e.printStackTrace();
            document = null;
        }
        // On an exception the stack trace is printed and null is returned.
        return document;
    }

    /**
     * Equality depends only on the description: two packages with the same description are equal
     * whatever their ids or sizes, and any object that is not a PrintPackage gives false through
     * the caught ClassCastException.
     */
    public boolean equals(Object object) {
        try {
            PrintPackage pkg = (PrintPackage) object;
            return this.description.equals(pkg.getDescription());
        } catch (ClassCastException e) {
            return false;
        }
    }
}
