/*
 * Keeps everything the project knows about one image: its name, storage key, original file,
 * rotated and unrotated pixel sizes, net rotation, crop sets, EXIF entries and a cached thumbnail.
 * Instances come from a fresh import, from an XML record, from a template element or from the
 * legacy per-image text files. An import reads EXIF, writes a thumbnail and may turn the image
 * upright. The project's file version picks the storage: below 1.3, sizes, crop sets and events
 * also go to separate text files and rotation is recounted from the event file; from 1.3, rotation
 * and the size event are held in memory. In both modes saveXml rewrites one XML record per storage
 * key after most changes. The thumbnail and low-res JPEGs are rebuilt from the original by the
 * regenerate methods or turned in place by rotate, which also refits every crop set.
 */
package com.torberel.utils;

import com.cytania.reader.ImageReader;
import com.cytania.reader.ReaderFactory;
import com.cytania.reader.exif.ExifParser;
import com.cytania.reader.jpeg.JpegReader;
import com.cytania.reader.marker.JpegMetadataReader;
import com.cytania.reader.tiff.IFDEntry;
import com.cytania.reader.tiff.ImageFileDirectory;
import com.cytania.reader.tiff.TiffReader;
import com.torberel.client.ImageMain;
import com.torberel.client.ImageProject;
import com.torberel.client.OrderProcessor;
import com.torberel.client.SwingReflectionHelper;

import java.awt.Dimension;
import java.awt.Image;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.StringTokenizer;

import javax.media.jai.JAI;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.crimson.tree.XmlDocument;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Instances are ordered by image name through compareTo, so sorting a list of them sorts by name
 * in String's case-sensitive order.
 */
public class ImageData implements Comparable {

    private static final double CLASSIC_ORDER_VERSION = 2.12;

    /**
     * Tag names of the per-image XML record; writeMetadataXml writes the same names the read
     * methods look up, so renaming one stops existing records from being read back.
     */
    public static final String ORIGINAL_SIZE_WIDTH_TAG = "original-size-width";
    public static final String ORIGINAL_SIZE_HEIGHT_TAG = "original-size-height";
    public static final String ROTATED_SIZE_WIDTH_TAG = "rotated-size-width";
    public static final String ROTATED_SIZE_HEIGHT_TAG = "rotated-size-height";
    public static final String IMAGE_ROTATION_TAG = "image-rotation";
    public static final String IMAGE_DATA_TAG = "image-data";
    public static final String IMAGE_NAME_TAG = "image-name";
    public static final String IMAGE_ID_TAG = "image-id";
    public static final String IMAGE_ORIGINAL_FILE_TAG = "image-original-file";
    public static final String IMAGE_IMPORT_ID_TAG = "image-import-id";
    public static final String TRASH_ATTR = "trash";
    public static final String SIZE_TAG = "size";
    public static final String ORIG_SIZE_TAG = "orig-size";
    public static final String CROP_SETS_TAG = "crop-sets";
    public static final String EVENTS_TAG = "events";
    public static final String EVENT_TAG = "event";
    public static final String EXIF_DATA_TAG = "exif-data";
    public static final String EXIF_TAG = "exif";
    /**
     * Sort direction and table column constants; the name sits in column 0 and the EXIF date
     * columns start at FIRST_EXIF_COLUMN.
     */
    public static final int SORT_ASCENDING = 0;
    public static final int SORT_DESCENDING = 1;
    public static final int NAME_COLUMN = 0;
    public static final String IMAGE_NAME_LABEL = "Image Name";
    public static final int FIRST_EXIF_COLUMN = 1;
    public static final int EXIF_DATE_KEY_COUNT = 1;
    /**
     * EXIF_DATE_KEYS and DATE_LABELS are parallel arrays: the label at an index names the EXIF key
     * at the same index.
     */
    public static final String[] EXIF_DATE_KEYS = {"DateTimeOriginal"};
    public static final String[] DATE_LABELS = {"Date and Time Shot"};
    /**
     * With one date key this is 1 + (1 - 1) = 1, the same column as FIRST_EXIF_COLUMN; a second
     * key in EXIF_DATE_KEYS would move it to 2.
     */
    public static final int LAST_EXIF_COLUMN = 1 + (EXIF_DATE_KEYS.length - 1);
    public static final String ORIENTATION_TAG = "Orientation";

    /**
     * Cached thumbnail, filled lazily by getThumbnail and replaced whenever the images are
     * regenerated or rotated.
     */
    private BufferedImage thumbnail = null;
    /**
     * Holds an image only while derived images are being rebuilt or rotated, so saveDerivedImages
     * can write it, and is set back to null afterwards; loadLowResImage reads from disk instead of
     * using it.
     */
    private BufferedImage lowResImage = null;
    private File baseFile = null;
    private String imageName = null;
    /**
     * Pixel size of the rotated low-res image; rotate clears it and getLowResSize recomputes it
     * lazily.
     */
    private Dimension lowResSize = null;
    private boolean template = false;
    private String templatesDir = "Templates";
    /**
     * Stays -1 until a constructor sets it; loadFromElement uses 0 when the record has no import
     * id.
     */
    private long importId = -1;
    /**
     * Names the derived files and the XML record for file version 1.3 and later; getXmlFile writes
     * no record while the key is still the initial "-1".
     */
    private String storageId = "-1";

    /**
     * Project that owns this image; most methods consult its file version to choose between the
     * legacy text files and the XML record, and getStorageKey fills it from the application
     * instance when null.
     */
    public ImageProject context = null;    

    /**
     * Map from EXIF entry name to its printable text, filled by readExif or readExifData and
     * written back by writeMetadataXml.
     */
    private HashMap exifData = null;
    /**
     * Net quarter turns, positive clockwise: each "rotate 90" event adds one and each "rotate -90"
     * subtracts one, and the count is not reduced modulo 4 when stored.
     */
    private int rotationSteps = 0;
    /**
     * The whole last size event, for example "size 4000 3000"; writeEvents writes it first.
     */
    private String sizeEvent = "";

    /**
     * Creates an instance. Only use this if you know what you are doing.
     */
    public ImageData(File baseDirectory, String name, long importId,
            ImageProject context) {
        // Legacy-file constructor: the storage key is the name, and size, crop sets and events
        // come from the per-image text files, so the project must already report its file version.
        this.context = context;
        baseFile = baseDirectory;
        imageName = name;
        this.importId = importId;
        this.storageId = name;
        setOriginalFile(new File(""));
        loadSizeFromFile();
        loadCropSetsFromFile();
        // Legacy files keep no EXIF, so the map starts empty and getExifValue returns the empty
        // string for every key.
        this.exifData = new HashMap();
        // Runs last because the XML record it may save is built from the sizes and crop sets
        // loaded above.
        loadLegacyEvents();
    }

    public ImageData(File baseDirectory, String name, long importId, Node imageDataNode,
            ImageProject context) {
        
        // Builds from an XML record node; a record without an image id takes the name as its key
        // and is rewritten from the events it held.
        this.context = context;
        baseFile = baseDirectory;
        imageName = name;
        this.importId = importId;
        // Must come first, since readImageId sets storageId, which names the record file and the
        // derived images used by every later save.
        boolean conflict = readImageId(imageDataNode);

        // Size, unrotated size, crop sets and EXIF come from child elements; an absent element
        // leaves its field unchanged.
        readSizeFromNode(imageDataNode);
        readOrigSizeFromNode(imageDataNode);
        readCropSets(imageDataNode);

        readExifData(imageDataNode);

        // Below file version 1.3 this replays the legacy event file into rotationSteps; for newer
        // projects it does nothing.
        loadLegacyEvents();
        // Kept so the conflict branch can return rotationSteps to its value from before any XML
        // event was counted.
        int legacySteps = rotationSteps;
        // readEvents adds to rotationSteps rather than replacing it.
        if (context.getFileVersion() >= 1.3) {
            readEvents((Element) imageDataNode);
        }

        if (conflict) {
            File eventDir = SystemPreferences.getImageDataDir(context.getProjectDir());
            // When the storage key is the image name this is the same file getXmlFile uses:
            // "a.jpg" gives "a_jpg.xml".
            File eventFile = 
                    new File(eventDir, getNameWithUnderscore()+".xml");
            ArrayList curEvents = readEvents((Element) imageDataNode);
            // The reads above counted the stored rotations; the replay counts them once.
            rotationSteps = legacySteps;
            // Read first: persistEvents saves the record, which holds the original file's path.
            readOriginalFile(imageDataNode);
            // Saves the record for file version 1.3 and later, or deletes the legacy event file
            // for older projects.
            persistEvents();
            if (eventFile.exists()) {
                // Removing the record makes the next getXmlFile call create a fresh skeleton,
                // which writeMetadataXml then overwrites.
                eventFile.delete();
            }
            try {
                // The first write stores the record with the legacy rotation count; the loop then
                // splits each saved event at its first space, so "rotate 90" becomes event
                // "rotate" and value "90".
                writeMetadataXml(isTrash());
                String e = "";
                for (int i = 0; i < curEvents.size(); i++) {
                    e = (String) curEvents.get(i);
                    // The skip flag keeps the replay out of the legacy event file; each call
                    // updates rotationSteps or sizeEvent and saves the record.
                    addEventWithFlag(e.substring(0, e.indexOf(" ")), 
                            e.substring(e.indexOf(" ") + 1, e.length()), true);
                }
                // Written once more after every event is replayed, so the record ends with the
                // replayed rotation count.
                writeMetadataXml(isTrash());
            } catch (ParserConfigurationException ex) {
                ex.printStackTrace();
            }
        }
    }

    public ImageData(File baseDirectory, String name, long importId,
            String storageId, Node imageDataNode, ImageProject context) {
        // Builds from an XML record with a storage key given by the caller; it reads the events
        // without checking the file version and without touching the legacy event file.
        this.context = context;
        baseFile = baseDirectory;
        imageName = name;
        this.importId = importId;
        this.storageId = storageId;
        
        readSizeFromNode(imageDataNode);        
        readOrigSizeFromNode(imageDataNode);
        readCropSets(imageDataNode);

        readExifData(imageDataNode);

        // rotationSteps starts at 0 here, so afterwards it equals the net number of rotate events
        // in the record.
        readEvents((Element) imageDataNode);
    }

    /**
     * Creates the image data from an image file.
     *
     * @param baseDirectory  the directory where auxilliary files will be put
     * @param name  the exported name of the image
     * @param originalFile  the file that the image was imported from
     * @param importId  the id of the project's import
     * @param context  the ImageProject that contains this image
     * @exception IOException if there is a problem getting files from
     *      <code>originalFile</code>
     */
    public ImageData(File baseDirectory, String name, File originalFile,
            long importId, ImageProject context) throws IOException, NullPointerException {
        this.context = context;
        baseFile = baseDirectory;
        imageName = name;
        this.importId = importId;
        // Must run before createFromImageFile, whose rotate-on-import step looks up the
        // Orientation entry; readExif always leaves a map, empty when nothing could be read.
        readExif(originalFile);
        // Set before the import so saves made during it, such as those from rotate, write the
        // original file's path into the XML record.
        setOriginalFile(originalFile);
        createFromImageFile(originalFile);
    }

    /**
     * A TemplateImageName child marks a template element; any other element is read as a full
     * image record.
     */
    public ImageData(Element infoNode, ImageProject context) {
        this.context = context;
        if (XmlUtils.getChildText(infoNode, "TemplateImageName") != null) {
            readTemplateAttributes(infoNode);
        } else {
            loadFromElement(infoNode);
        }
    }

    /**
     * Reads the name, the unrotated and rotated sizes and the rotation written by
     * writeTemplateXml; the storage key, base directory and original file stay unset.
     */
    private void readTemplateAttributes(Element template) {
        imageName = XmlUtils.getChildText(template, "TemplateImageName");
        String width = XmlUtils.getChildText(template, "TemplateImageOrgWidth");
        String height = XmlUtils.getChildText(template, "TemplateImageOrgHeight");
        origSize = new Dimension(Integer.parseInt(width), Integer.parseInt(height));
        width = XmlUtils.getChildText(template, "TemplateImageWidth");
        height = XmlUtils.getChildText(template, "TemplateImageHeight");
        size = new Dimension(Integer.parseInt(width), Integer.parseInt(height));
        // Degrees become quarter turns by dividing by 90 and truncating: "180.0" gives 2, "-90.0"
        // gives -1 and "45.0" gives 0.
        rotationSteps = (int) (Double.valueOf(
                XmlUtils.getChildText(template, "TemplateImageRotation")).doubleValue() / 90);
    }

    /**
     * Reads a full image record, with the project directory as base directory so derived files
     * resolve inside the project.
     */
    private void loadFromElement(Element image) {
        baseFile = context.getProjectDir();
        originalFile = new File(XmlUtils.getChildText(image, IMAGE_ORIGINAL_FILE_TAG));
        imageName = XmlUtils.getChildText(image, IMAGE_NAME_TAG);
        storageId = XmlUtils.getChildText(image, IMAGE_ID_TAG);
        // The trash flag is a root attribute: "true" in any letter case sets it, and any other
        // value, or none, clears it.
        trash = "true".equalsIgnoreCase(image.getAttribute(TRASH_ATTR));
        String importIdS = XmlUtils.getChildText(image, IMAGE_IMPORT_ID_TAG);
        importId = importIdS == null ? 0 :  Long.parseLong(importIdS);

        readSizeFromNode(image);
        readOrigSizeFromNode(image);
        readCropSets(image);

        readExifData(image);
        // Records from file version 1.3 on carry their events; older projects replay the legacy
        // event file instead.
        if (context.getFileVersion() >= 1.3) {
            readEvents(image);
        } else {
            loadLegacyEvents();
        }
    }

    /**
     * Fills exifData with the entries of a JPEG's first EXIF block or of every directory of a
     * TIFF, keyed by entry name; any other format leaves the map empty.
     */
    private void readExif(File f) {
        exifData = new HashMap();
        // EXIF entries are read with the Cytania library
        ImageReader reader;
        try {
            // An IOException from either branch ends reading, keeping the entries gathered so far.
            if (ReaderFactory.identify(f).equals("JPEG")) {
                reader = ReaderFactory.createReader(f.getAbsolutePath());
                if (reader instanceof JpegReader) {

                    JpegMetadataReader jpegMetadata =
                            ((JpegReader) reader).getJpegMetadataReader();
                    if (jpegMetadata.hasExif()) {
                        // Only the first EXIF segment is read; its directories are walked in
                        // order, and a name seen again replaces the earlier value in the map.
                        ExifParser exifParser = jpegMetadata.getExif()[0].getExifParser();
                        int numIFD = exifParser.getIfdCount();
                        ImageFileDirectory curImgFileDir = null;
                        IFDEntry curEntry = null;
                        String key = "";
                        String entry = "";

                        try {
                            for (int i = 0; i < numIFD; i++) {
                                curImgFileDir = exifParser.getIFD(i);
                                int numEntry = curImgFileDir.getEntryCount();
                                for (int j = 0; j < numEntry; j++) {
                                    curEntry = curImgFileDir.getEntryAt(j);
                                    key = curEntry.getEntryMeta().getName();
                                    entry = curEntry.toString();
                                    // Removes every character that is neither a visible ASCII
                                    // character nor whitespace, so control bytes and non-ASCII
                                    // text do not reach the XML record; a value ending in a NUL
                                    // keeps everything but the NUL.
                                    key = key.replaceAll(
                                            "[^\\p{Graph}\\s]", "");
                                    entry = entry.replaceAll(
                                            "[^\\p{Graph}\\s]", "");
                                    exifData.put(key, entry);
                                }
                            }
                        } catch (OutOfMemoryError e) {
                            e.printStackTrace();
                        }
                    }
                }
            } else if (ReaderFactory.identify(f).equals("TIFF")) {
                // TIFF directories are read straight from the file, one per image it holds, with
                // the same key and value cleanup as the JPEG branch.
                TiffReader tiffReader = new TiffReader(
                        new File(f.getAbsolutePath()));
                int numFiles = tiffReader.getImageCount();

                ImageFileDirectory curIFDFile = null;
                int numIFDEntry = -1;
                IFDEntry curEntry = null;
                String key = "";
                String entry = "";
                for (int i = 0; i < numFiles; i++) {
                    curIFDFile = tiffReader.getIFD(i);

                    numIFDEntry = curIFDFile.getEntryCount();
                    for (int j = 0; j < numIFDEntry; j++) {
                        curEntry = curIFDFile.getEntryAt(j);
                        key = curEntry.getEntryMeta().getName();
                        entry = curEntry.toString();
                        key = key.replaceAll("[^\\p{Graph}\\s]",
                                "");
                        entry = entry.replaceAll("[^\\p{Graph}\\s]",
                                "");
                        exifData.put(key, entry);
                    }
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    // standard thread safe counter for id generation
    private static long idCounter = 0;

    /**
     * Increments the shared counter and appends the current time in milliseconds without a
     * separator: counter 3 at time 12345 gives "312345". The method is synchronized on the class,
     * so concurrent calls never get the same counter value.
     */
    private static synchronized String nextId() {
        idCounter = idCounter + 1;
        return new StringBuffer().append(idCounter).append(
                String.valueOf(System.currentTimeMillis()))
                .toString();
    }

    /**
     * Imports a new image: takes a fresh storage id, writes a thumbnail, records both sizes as the
     * file's pixel dimensions and may turn the image upright from EXIF. Any exception is printed
     * and swallowed, so the object can be left with only some fields set.
     */
    private void createFromImageFile(File fromFile) throws IOException {
        try {

            // The id is taken first because the thumbnail path and every later save are named by
            // the storage key from file version 1.3 on.
            storageId = nextId();

            BufferedImage loadedImage = null;

            try {
                loadedImage = ImageUtils.createThumbnail(fromFile);
            } catch (Exception err) {
                err.printStackTrace();
            }

            boolean NoPreviewImageUsed = false;

            // A file the thumbnail helper cannot read gets the bundled no-preview image instead.
            if (loadedImage == null) {
                NoPreviewImageUsed = true;
                loadedImage = ImageUtils.toBufferedImage(
                        ResourceLoader.loadImageIcon("NoPreviewAvailableThumb.gif").getImage());
            }

            // the thumbnail is 125 pixels on its longer side
            int imageWidth = loadedImage.getWidth(null);
            int imageHeight = loadedImage.getHeight(null);
            // A -1 dimension keeps the aspect ratio: 800x600 gives a thumbnail 125 wide and about
            // 94 high, 600x800 one about 94 wide and 125 high, and a square image is scaled on its
            // height.
            thumbnail =
                    ImageUtils.toBufferedImage(loadedImage.getScaledInstance(
                            imageWidth > imageHeight ? 125 : -1,
                            imageWidth <= imageHeight ? 125 : -1,
                            Image.SCALE_DEFAULT));

            // A failed thumbnail write is printed and the import continues.
            try {
                float f = (float) SystemPreferences.getThumbResolution();
                ImageUtils.writeJpegFile(thumbnail,
                        new File(getThumbsDir(), getStorageKey()), f);
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            // Size and unrotated size start equal because no rotation has been applied yet.
            Dimension imageDims = SwingReflectionHelper.getImageDimensions(fromFile);
            origSize = imageDims;
            size = imageDims;

            // if < 1.3, save legacy size files
            if (context.getFileVersion() < 1.3) {
                // Writes the legacy size file without the record, reads it back into size, then
                // writes the unrotated size file and saves the record.
                saveSizeFile(false);
                loadSizeFromFile();
                saveOrigSize();
            }

            // Flags a file whose reported dimensions are landscape while the decoded thumbnail is
            // portrait, or the reverse; square dimensions never set it.
            if ((imageDims.width > imageDims.height && imageWidth < imageHeight) ||
                    (imageDims.height > imageDims.width && imageHeight < imageWidth)) {
                orientationMismatch = true;
            }

            // turns the image upright according to its EXIF orientation
            if (SystemPreferences.getRotateOnImport()) {
                int rotate = 0;
                // getExifValue returns the empty string for a missing entry, so the null test does
                // not catch it; the empty last word then matches no case and rotate stays 0.
                String orientCode = (String) getExifValue("Orientation");
                if (orientCode != null) {
                    // Uses the last space-separated word of the entry's text; a value ending in
                    // "right-top" gives one clockwise quarter turn.
                    String code =
                            orientCode.substring(orientCode.lastIndexOf(" ") + 1,
                            orientCode.length());
                    if (code.equals("top-left")) {
                        rotate = 0;
                    } else if (code.equals("bottom-right")) {
                        rotate = 2;
                    } else if (code.equals("left-bottom")) {
                        rotate = 3;
                    } else if (code.equals("right-top")) {
                        rotate = 1;
                    }

                }
                // Each step goes through rotate, so the thumbnail, sizes, events, record and crop
                // sets are all updated per quarter turn: bottom-right makes two clockwise turns
                // and left-bottom three.
                while (rotate > 0) {
                    rotateClockwise();
                    rotate--;
                }
            }

        } catch (Exception err) {
            err.printStackTrace();
        }

    }

    /**
     * Set during import when the file's dimensions and the decoded thumbnail disagree on
     * orientation; this class never clears it.
     */
    public boolean orientationMismatch = false;

    /**
     * Flag is set if image needs to be reexported.
     */
    private boolean marked = false;

    public boolean isMarked() {
        return marked;
    }

    /**
     * Returns true if this image has a finished crop
     * @return true if there is a finished crop, otherwise false
     */
    public boolean hasFinishedCrop() {
        Iterator iter = cropSets.iterator();
        while (iter.hasNext()) {
            if (((CropSet) iter.next()).getParentId() == 5) {
                return true;
            }
        }
        return false;
    }

    /**
     * Sets the flag that the image needs to be reexported.
     * @param m sets true to require reexport, false otherwise
     */
    public void setMarked(boolean m) {
        marked = m;
    }

    /**
     * True when the image was marked or any crop set has parent id 2; with no mark and no crop
     * sets the result is false.
     */
    public boolean needsReprocess() {
        if (marked) {
            return true;
        }
        Iterator iter = cropSets.iterator();
        while (iter.hasNext()) {
            if (((CropSet) iter.next()).getParentId() == 2) {
                return true;
            }
        }
        return false;
    }

    public boolean isTemplate() {
        return template;
    }

    /**
     * Looks in each entry of the project's Templates directory for a template.xml whose first
     * ImageDataID text equals this image's storage key. Returns the first match parsed, or null
     * for a non-template image or when nothing matches. Parse and I/O errors are thrown and stop
     * the scan.
     */
    public Document findTemplateDocument()
            throws ParserConfigurationException, SAXException, IOException {

        Document template = null;
        if (!isTemplate()) {
            return template;
        }

        // This method uses the fixed name Templates, while findTemplateFile uses the templatesDir
        // field.
        File templatesDir = new File(context.getProjectDir(),
                "Templates");

        File[] ftemp = templatesDir.listFiles();
        DocumentBuilderFactory docFactory = null;
        DocumentBuilder docBuilder = null;
        Document doc = null;
        docFactory = DocumentBuilderFactory.newInstance();
        // template files may not pull in external entities
        try {
            docFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            docFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        } catch (ParserConfigurationException ignored) {
            // the parser does not support these features
        }
        docBuilder = docFactory.newDocumentBuilder();

        // The loop ends at the first match because its condition tests template for null.
        for (int i = 0; i < ftemp.length && template == null; i++) {
            doc = docBuilder.parse(new File(ftemp[i],
                    "template.xml"));
            NodeList tempID = doc.getElementsByTagName("ImageDataID");
            Element idElement = (Element) tempID.item(0);
            if (getStorageKey().equals(XmlUtils.getText(idElement))) {
                template = doc;
            }
        }

        return template;

    }

    /**
     * Same scan as findTemplateDocument, but returns the matching template.xml file instead of its
     * parsed document.
     */
    public File findTemplateFile()
            throws ParserConfigurationException, SAXException, IOException {
        File template = null;
        if (!isTemplate()) {
            return template;
        }

        File templatesDir = new File(context.getProjectDir(),
                this.templatesDir);
        File[] ftemp = templatesDir.listFiles();
        DocumentBuilderFactory docFactory = null;
        DocumentBuilder docBuilder = null;
        Document doc = null;
        docFactory = DocumentBuilderFactory.newInstance();
        // template files may not pull in external entities
        try {
            docFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            docFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        } catch (ParserConfigurationException ignored) {
            // the parser does not support these features
        }
        docBuilder = docFactory.newDocumentBuilder();
        for (int i = 0; i < ftemp.length && template == null; i++) {
            // Each candidate is held in template and reset to null when its id does not match, so
            // the loop keeps going only until a match is kept; with no match the result is null.
            template = new File(ftemp[i], "template.xml");
            doc = docBuilder.parse(template);
            NodeList tempID = doc.getElementsByTagName("ImageDataID");
            Element idElement = (Element) tempID.item(0);
            if (!getStorageKey().equals(XmlUtils.getText(idElement))) {
                template = null;
            }
        }

        return template;
    }

    public void setTemplate(boolean b) {
        template = b;
    }

    /**
     * Everything before the last dot: "photo.v2.jpg" gives "photo.v2". The name must contain a
     * dot, since lastIndexOf would return -1 and substring(0, -1) throws.
     */
    public String getBaseName() {
        return imageName.substring(0, imageName.lastIndexOf("."));
    }

    public String getSafeName() {
        return FileUtils.sanitize(imageName, '-');
    }

    public long getImportId() {
        return importId;
    }

    /**
     * Image file the import read; regeneration reloads pixels from it, and the XML record stores
     * its absolute path.
     */
    private File originalFile = null;

    public void setOriginalFile(File of) {
        originalFile = of;
    }

    public File getOriginalFile() {
        return originalFile;
    }

    /**
     * Strips directory parts from the stored name whichever separator they use: "dir\sub/a.jpg"
     * loses everything up to the last backslash, giving "sub/a.jpg", then everything up to the
     * last slash, giving "a.jpg".
     */
    public String getOriginalFileName() {
        String rawName = originalFile.getName();
        if (rawName.indexOf("\\") == -1 && rawName.indexOf("/") == -1) {
            return rawName;
        }
        if (rawName.indexOf("\\") != -1) {
            String leftOvers =
                    rawName.substring(rawName.lastIndexOf("\\") + 1);
            if (leftOvers.indexOf("/") != -1) {
                leftOvers =
                        leftOvers.substring(leftOvers.lastIndexOf("/") + 1);
            }
            return leftOvers;
        } else {
            String leftOvers =
                    rawName.substring(rawName.lastIndexOf("/") + 1);
            if (leftOvers.indexOf("\\") != -1) {
                leftOvers =
                        leftOvers.substring(leftOvers.lastIndexOf("\\") + 1);
            }
            return leftOvers;
        }
    }

    /**
     * Trash flag, written as the trash attribute on the root of the XML record.
     */
    private boolean trash = false;

    public boolean isTrash() {
        return trash;
    }

    /**
     * Saves the record at once; the record is the only place this flag is written, in legacy
     * projects as well.
     */
    public void setTrash(boolean b) {
        trash = b;
        saveXml();
    }

    /**
     * Returns the image name.
     * @return the image name
     */
    public String getName3() {
        return imageName;
    }

    public String getName() {
        return getName3();
    }

    public String getFileName() {
        return getName3();
    }

    public String getDisplayName() {
        return getName3();
    }

    /**
     * Returns the image name.
     * @return the image name
     */
    public String toString() {
        return getName3();
    }

    /**
     * Compares images by name.
     */
    public int compareTo(Object o) {
        // Compares the toString of both objects, which for images is the name; String order is
        // case sensitive, so "B.jpg" sorts before "a.jpg", and a null argument throws.
        return toString().compareTo(o.toString());
    }

    /**
     * Uses the rotated size, so 4000x3000 gives 1.333 before any turn and 0.75 after one quarter
     * turn; throws while getSize returns null.
     */
    public double getAspectRatio() {
        Dimension d = getSize();
        return d.getWidth() / d.getHeight();
    }

    public void setName(String name) {
        imageName = name;
    }

    /**
     * Each low-res getter below reads the low-res file again, because loadLowResImage caches
     * nothing.
     */
    public BufferedImage getImage3() {
        return loadLowResImage(true);
    }

    public BufferedImage getImage() {
        return getImage3();
    }

    public BufferedImage getPrintImage() {
        return getImage3();
    }

    /**
     * Reads the low-res JPEG, or the placeholder resource when getLowResFile gives null. The local
     * variable shadows the field of the same name, so the result is not stored. An IOException
     * returns null and also shows a dialog when ShowError is set.
     */
    public BufferedImage loadLowResImage(boolean ShowError) {
        BufferedImage lowResImage = null;
        // Synchronized on this object, so a read does not interleave with the synchronized
        // regeneration methods that write the same file.
        synchronized (this) {
            try {
                if (getLowResFile() == null) {
                    lowResImage =
                            ImageUtils.toBufferedImage(ResourceLoader.loadImageIcon(getPlaceholderFile().getName()).getImage());
                } else {
                    lowResImage =
                            ImageUtils.readImage(getLowResFile());
                }

            } catch (IOException err) {
                if (ShowError) {
                    SwingUtils.showInfoDialog(null,
                            "<html>There was an error locating the low-resolution image <p><p>" +
                            imageName + "<p><p>" +
                            "Please make sure you have not accidently removed any PhotoDesk <p>" +
                            "program files. If this problem persists, please report the <p>" +
                            "following error to errors@imaging.example <p><p>" + err,
                            "ERROR: Could not locate image");
                }
                System.err.println(" ERROR OPENING LOWRES IMAGE " + err);
            }
        }
        return lowResImage;

    }

    /**
     * Marks the stored low-res image as out of date until the images are
     * regenerated.
     */
    private boolean dirty = false;

    /**
     * Only regenerateImages clears the flag; until then getLowResFile returns null and callers
     * fall back to the placeholder.
     */
    public void markDirty() {
        dirty = true;
    }

    public void attachToContext() {
        context.isImageImported(this);
    }

    /**
     * These variants each read the low-res image anew and apply one or two ImageUtils operations;
     * the flipped form also feeds the high-res renderings below.
     */
    public BufferedImage getLowResFlipped() {
        return ImageUtils.flipImage(getImage3());
    }

    public BufferedImage getLowResMirrored() {
        return ImageUtils.toGrayscale(getImage3());
    }

    public BufferedImage getLowResInverted() {
        return ImageUtils.applyLookupTable(getImage3());
    }

    public BufferedImage getLowResTurned() {
        return ImageUtils.toGrayscale(getLowResFlipped());
    }

    public BufferedImage getLowResTurnedInverted() {
        return ImageUtils.applyLookupTable(getLowResFlipped());
    }

    /**
     * Returns the low-res file when it exists and the image is not dirty. A missing file is still
     * returned when not dirty and the project reports the image as imported. In every other case,
     * and always while dirty, the result is null.
     */
    public File getLowResFile() {
        File lowResFile = new File(getLowResDir(), getStorageKey());


        if (!(lowResFile.exists()) || dirty) {
            if (!(dirty) && context.isImageImported(this)) {
                // the low res has yet to be created; keep the file
            } else {
                lowResFile = null;

            }

        }
        return lowResFile;
    }

    /**
     * Returns the no-preview image path whether or not the image is dirty; callers pass only its
     * file name to the resource loader.
     */
    public File getPlaceholderFile() {
        if (dirty) {
            return (new File("image/NoPreviewAvailable.gif"));
        }


        return (new File("image/NoPreviewAvailable.gif"));




    }

    /**
     * An index outside the crop list, which is any index when the list is empty, gives the whole
     * low-res image.
     */
    public BufferedImage renderCropAt(int index) {
        if (index >= 0 && index < cropSets.size()) {
            return renderCrop((CropSet) cropSets.get(index));
        }
        return getImage3();
    }

    /**
     * The crop set is given the aspect ratio it computes from the rotated full size rather than
     * from the low-res pixels.
     */
    public BufferedImage renderCrop(CropSet cs) {
        if (cs != null) {
            return cs.cropImage(getImage3(),cs.computeAspectRatio(getSize()));
        }
        return getImage3();
    }

    /**
     * Works on the full-resolution original, turned by the current rotation in degrees (for
     * example -90 for one counterclockwise turn) and then cropped. The original is read on every
     * call, and a read failure is thrown.
     */
    public BufferedImage renderFullCrop(CropSet cs) throws IOException {
        BufferedImage result = getOriginalImage();
        double rotate = getRotationDegrees();
        if (rotate != 0) {
            result = ImageUtils.rotateImage(result, (float) rotate);
        }
        if (cs != null) {
            return cs.cropImage(result,cs.computeAspectRatio(getSize()));
        }
        return result;
    }

    /**
     * A resolution-checked crop renders in grayscale, else a locked crop renders through the
     * lookup table; the check wins when both are set.
     */
    public BufferedImage renderCropLowRes(CropSet cs) {
        if (cs != null) {
            BufferedImage image = getImage3();
            if (cs.isResolutionChecked()) {
                image = ImageUtils.toGrayscale(image);
            } else if (cs.isLocked()) {
                image = ImageUtils.applyLookupTable(image);
            }
            return cs.cropImage(image,cs.computeAspectRatio(getSize()));
        }
        return getImage3();
    }

    /**
     * Returns the image that is currently being cropped.
     * @return      an image of this image cropped by the CropSet at
     *              <code>cropIndex</code>
     */
    public BufferedImage getCropImageHighRes(int cropIndex) {
        // Out-of-range indexes give the whole flipped low-res image.
        if (cropIndex >= 0 && cropIndex < cropSets.size()) {
            return renderCropHighRes((CropSet) cropSets.get(cropIndex));
        }
        return getLowResFlipped();
    }

    /**
     * Renders the image cropped by the given CropSet.
     * @param cs      the CropSet to crop by
     * @return      an image of this image cropped by this CropSet
     */
    public BufferedImage renderCropHighRes(CropSet cs) {
        if (cs != null) {
            return cs.cropImage(getLowResFlipped(),cs.computeAspectRatio(getSize()));
        }
        return getLowResFlipped();
    }

    /**
     * Makes the same grayscale or lookup-table choice as renderCropLowRes but returns the whole
     * image uncropped.
     */
    public BufferedImage renderOrientedLowRes(CropSet cs) {
        if (cs != null) {
            BufferedImage image = getImage3();
            if (cs.isResolutionChecked()) {
                image = ImageUtils.toGrayscale(image);
            } else if (cs.isLocked()) {
                image = ImageUtils.applyLookupTable(image);
            }
            return image;
        }
        return getImage3();
    }

    /**
     * Starts from the flipped low-res image; a null crop set instead gives the unflipped low-res
     * image.
     */
    public BufferedImage renderOrientedHighRes(CropSet cs) {
        if (cs != null) {
            BufferedImage image = getLowResFlipped();
            if (cs.isResolutionChecked()) {
                image = ImageUtils.toGrayscale(image);
            } else if (cs.isLocked()) {
                image = ImageUtils.applyLookupTable(image);
            }
            return cs.cropImage(image, cs.computeAspectRatio(getSize()));
        }
        return getImage3();
    }

    /**
     * Read once from the thumbnail directory and cached in the field; a failed read shows a dialog
     * and returns null, and the next call tries again.
     */
    public BufferedImage getThumbnail() {
        if (thumbnail == null) {
            try {
                thumbnail =
                        ImageUtils.readImage(new File(getThumbsDir(), getStorageKey()));
            } catch (IOException err) {
                SwingUtils.showInfoDialog(null,
                        "<html>There was an error locating the thumbnail image <p><p>" +
                        imageName + "<p><p>" +
                        "Please make sure you have not accidently modified PhotoDesk <p>" +
                        "program files. If this problem persists, please report the <p>" +
                        "following error to errors@imaging.example <p><p>" + err,
                        "ERROR: Could not locate image");

                System.err.println(" ERROR OPENING THUMBNAIL IMAGE " + err);
            }
        }
        return thumbnail;
    }

    public File getThumbnailFile() {
        return new File(getThumbsDir(), getStorageKey());
    }

    /**
     * Both alternates filter the result of ImageUtils.copyImage on the cached thumbnail and fail
     * when no thumbnail can be read.
     */
    public BufferedImage getThumbnailAltB() {
        return ImageUtils.applyLookupTable(ImageUtils.copyImage(getThumbnail()));
    }

    public BufferedImage getThumbnailAltA() {
        return ImageUtils.toGrayscale(ImageUtils.copyImage(getThumbnail()));
    }

    /**
     * Requires at least one crop set; an empty list throws from get(0).
     */
    public BufferedImage getDefaultCropImage() {
        return renderThumbnailCrop((CropSet) cropSets.get(0));
    }

    /**
     * A null crop set falls back to the first one, so the same non-empty rule holds; the thumbnail
     * is loaded if not yet cached.
     */
    public BufferedImage renderThumbnailCrop(CropSet usingSet) {
        if (usingSet == null) {
            usingSet = (CropSet) cropSets.get(0);
        }
        if (thumbnail == null) {
            thumbnail = getThumbnail();
        }
        return usingSet.cropImage(thumbnail,
                usingSet.computeAspectRatio(getSize()));
    }

    private File getThumbsDir() {
        return SystemPreferences.getThumbsDir(baseFile);
    }

    private File getLowResDir() {
        return SystemPreferences.getLowResDir(baseFile);
    }

    /**
     * Reads the full original from disk on every call; a large file can raise the declared
     * OutOfMemoryError.
     */
    public BufferedImage getOriginalImage() throws IOException, OutOfMemoryError {
        return ImageUtils.readImage(originalFile);
    }

    /**
     * Reads the legacy (1.2) event information so that we can still display 
     * correct rotation.
     */
    public void loadLegacyEvents() {
        // Does nothing from file version 1.3 on, or when the event file is missing.
        if (context.getFileVersion() < 1.3) {
            File eventFile = getEventFile();
            if (eventFile.exists()) {
                try {
                    FileReader fr = new FileReader(eventFile);
                    BufferedReader br = new BufferedReader(fr);
                    String eventLine = br.readLine();
                    String e = "";
                    // Saves the record first; with xmlOnly set the legacy event file is kept
                    // rather than deleted.
                    resetEventFile(true);
                    while (eventLine != null) {
                        // Each line is split at its first space, so "rotate -90" becomes event
                        // "rotate" and value "-90". The skip flag stops the replay from appending
                        // the line back to the same file, and rotationSteps grows from its current
                        // value.
                        addEventWithFlag(eventLine.substring(0, eventLine.indexOf(" ")),
                                eventLine.substring(eventLine.indexOf(" ") + 1, eventLine.length()), true);
                        eventLine = br.readLine();
                    }
                    br.close();
                    fr.close();
                } catch (java.io.IOException ex) {
                    System.err.println("THERE WAS AN ERROR READING THE EVENT FILES FOR AN" +
                            " IMAGE AND DETERMINING IMAGE ROTATION! " + ex);
                }
            }
        }
    }

    /**
     * Rebuilds the thumbnail and low-res JPEGs from the original with the current rotation, and
     * refreshes origSize, size and the size event. dirty is cleared only after everything is
     * written, so if an exception leaves early, getLowResFile keeps returning null.
     */
    public synchronized void regenerateImages() throws IOException, OutOfMemoryError, NullPointerException {
        double maxSize = SystemPreferences.getLowResSize();
        double thumbSize = SystemPreferences.getThumbSize();
        double orient = getRotationDegrees();
        DocumentBuilderFactory docFactory = null;
        DocumentBuilder docBuilder = null;

        BufferedImage origImage = null;
        try {
            // Any runtime failure while decoding is reported as IOException("corrupt"), so callers
            // handle one exception type.
            origImage = loadOriginalImage();
        } catch (IOException err) {
            throw err;
        } catch (RuntimeException e) {
            throw new IOException("corrupt");
        }

        // Taken before any rotation, so origSize keeps the file's own orientation.
        origSize = new Dimension(origImage.getWidth(), origImage.getHeight());

        synchronized (this) {
            // Scales the longer side to the low-res size: a 4000x3000 original with a low-res size
            // of 1000 gives scale 0.25 and a 1000x750 image.
            double scale = maxSize / Math.max(origImage.getWidth(), origImage.getHeight());
            BufferedImage rotatedImage = null;
            // Fast mode first scales the thumbnail to thumbSize + 70 on its longer side and then
            // resizes to thumbSize: a 1000x750 low-res with thumbSize 100 gives about 170x128,
            // then about 100x75. The other mode resizes straight to thumbSize.
            if (SystemPreferences.getFastScaling()) {
                lowResImage = rotatedImage = ImageUtils.scaleImage(origImage, scale);
                thumbnail = ImageUtils.
                        scaleImage(rotatedImage, (thumbSize + 70) / Math.max(rotatedImage.getWidth(), rotatedImage.getHeight()));
                thumbnail = ImageUtils.resizeImage(thumbnail, thumbSize / Math.max(thumbnail.getWidth(), thumbnail.getHeight()));
            } else {
                lowResImage = rotatedImage = ImageUtils.resizeImage(origImage, scale);
                thumbnail = ImageUtils.resizeImage(rotatedImage,
                        thumbSize / Math.max(rotatedImage.getWidth(), rotatedImage.getHeight()));
            }
            // orient lies between -270 and 270, so at most three quarter turns run, clockwise for
            // positive degrees; the original is turned too so the rotated size can be read from
            // it.
            if (orient != 0) {
                int numSteps = (int) (Math.abs(orient)) / 90;
                for (int i = 0; i < numSteps; i++) {
                    lowResImage = rotatedImage =
                            ImageUtils.rotateQuarter(rotatedImage, (orient > 0));
                    thumbnail = ImageUtils.rotateQuarter(thumbnail, (orient > 0));
                    origImage = ImageUtils.rotateQuarter(origImage, (orient > 0));
                }
            }
            lowResSize = new
                    Dimension(rotatedImage.getWidth(null),
                    rotatedImage.getHeight(null));

            // Holds the rotated full dimensions: one quarter turn of 4000x3000 gives 3000x4000,
            // while origSize stays 4000x3000.
            size = new
                    Dimension(origImage.getWidth(), origImage.getHeight());

            // From file version 1.3 this saves the record with the new sizes; addEvent then stores
            // the size event and saves again, or in legacy projects appends "size W H" to the
            // event file.
            if (context.getFileVersion() >= 1.3) {
                persistEvents();
            }
            addEvent("size",
                    origImage.getWidth() + " " + origImage.getHeight());

            // Writes both JPEGs while lowResImage still holds the new image; the field is cleared
            // right after, so it is only set inside this block.
            saveDerivedImages();
            origImage.flush();
            rotatedImage.flush();
            lowResImage = null;
        }

        // For TIFF names the JAI default tile cache is flushed after the rebuild.
        if (imageName.toUpperCase().endsWith("TIF") || imageName.toUpperCase().endsWith("TIFF")) {
            JAI.getDefaultInstance().getTileCache().flush();
        }

        dirty = false;

    }

    /**
     * Rebuilds only the low-res JPEG and the rotated size from the original and writes the
     * existing thumbnail back unchanged; origSize and dirty are left as they are.
     */
    public synchronized void regenerateLowResOnly() throws IOException, OutOfMemoryError, NullPointerException {
        double maxSize = SystemPreferences.getLowResSize();
        double thumbSize = SystemPreferences.getThumbSize();
        double orient = getRotationDegrees();

        BufferedImage origImage = null;

        try {
            // Unlike regenerateImages, runtime decoding errors are not converted and leave the
            // method unchanged.
            origImage = loadOriginalImage();
        } catch (IOException err) {
            throw err;
        }

        synchronized (this) {
            double scale = maxSize / Math.max(origImage.getWidth(),
                    origImage.getHeight());
            BufferedImage rotatedImage = null;
            if (SystemPreferences.getFastScaling()) {
                lowResImage = rotatedImage = ImageUtils.scaleImage(origImage, scale);
            } else {
                lowResImage = rotatedImage = ImageUtils.resizeImage(origImage, scale);
            }
            // Turned as regenerateImages turns it, so the low-res and size follow the rotation. The
            // original is not turned: an odd number of quarter turns only swaps its sides.
            int numSteps = (int) (Math.abs(orient)) / 90;
            for (int i = 0; i < numSteps; i++) {
                lowResImage = rotatedImage = ImageUtils.rotateQuarter(rotatedImage, (orient > 0));
            }
            lowResSize = new Dimension(rotatedImage.getWidth(null),
                    rotatedImage.getHeight(null));
            // 4000x3000 with one quarter turn gives 3000x4000; with two it stays 4000x3000.
            Dimension turnedSize = (numSteps % 2 == 0)
                    ? new Dimension(origImage.getWidth(), origImage.getHeight())
                    : new Dimension(origImage.getHeight(), origImage.getWidth());
            // setSize also writes the legacy size file below file version 1.3 and saves the
            // record.
            setSize(turnedSize);


            // For newer projects this saves the XML record. Legacy projects keep their event file,
            // which holds the rotation, and the size line is appended to it.
            if (context.getFileVersion() >= 1.3) {
                persistEvents();
            }
            addEvent("size", turnedSize.width + " " +
                    turnedSize.height);

            // Writes the held thumbnail, read from its file first when none is held, because this
            // method neither rebuilds nor rotates the thumbnail.
            getThumbnail();
            saveDerivedImages();

            origImage.flush();
            rotatedImage.flush();
            lowResImage = null;
        }

        if (imageName.toUpperCase().endsWith("TIF") || imageName.toUpperCase().endsWith("TIFF")) {
            JAI.getDefaultInstance().getTileCache().flush();
            System.gc();
        }
        System.gc();
    }

    /**
     * Rebuilds the low-res image and thumbnail from pixels the caller supplies instead of the
     * original file, applies the current rotation and writes both JPEGs; sizes, events and the
     * original file are not changed.
     */
    public synchronized void replaceImage(BufferedImage newContent) throws IOException, OutOfMemoryError, NullPointerException {
        BufferedImage origImage = null;

        double maxSize = SystemPreferences.getLowResSize();
        double thumbSize = SystemPreferences.getThumbSize();

        // Releases the images held from an earlier rebuild before the new ones are made.
        if (lowResImage != null) {
            lowResImage.flush();
            lowResImage = null;
        }
        if (thumbnail != null) {
            thumbnail.flush();
            thumbnail = null;
        }
        // Scaling follows regenerateImages, mapping the longer side of newContent to the low-res
        // size.
        final double scale = maxSize / Math.max(newContent.getWidth(), newContent.getHeight());

        if (SystemPreferences.getFastScaling()) {
            lowResImage = ImageUtils.scaleImage(newContent, scale);
            thumbnail = ImageUtils.
                    scaleImage(lowResImage, (thumbSize + 70) / Math.max(lowResImage.getWidth(), lowResImage.getHeight()));
            thumbnail = ImageUtils.resizeImage(thumbnail, thumbSize / Math.max(thumbnail.getWidth(), thumbnail.getHeight()));
        } else {
            lowResImage = ImageUtils.resizeImage(newContent, scale);
            thumbnail = ImageUtils.resizeImage(lowResImage,
                    thumbSize / Math.max(lowResImage.getWidth(), lowResImage.getHeight()));
        }

        double orient = getRotationDegrees();
        // Turned after scaling, as in regenerateImages; the caller's image itself is not turned.
        if (orient != 0) {
            int numSteps = (int) (Math.abs(orient)) / 90;
            for (int i = 0; i < numSteps; i++) {
                lowResImage =
                        ImageUtils.rotateQuarter(lowResImage, (orient > 0));
                thumbnail = ImageUtils.rotateQuarter(thumbnail, (orient > 0));
            }
        }
        lowResSize = new
                Dimension(lowResImage.getWidth(null),
                lowResImage.getHeight(null));

        saveDerivedImages();

        // The caller's image is flushed here, releasing its cached resources once the call
        // returns.
        newContent.flush();
        lowResImage.flush();
        newContent = null;
        // lowResImage is cleared, but the new thumbnail stays cached in its field.
        lowResImage = null;
        origImage = null;

        if (imageName.toUpperCase().endsWith("TIF") || imageName.toUpperCase().endsWith("TIFF")) {
            JAI.getDefaultInstance().getTileCache().flush();
            System.gc();
        }

    }

    /**
     * Writes the cached thumbnail and lowResImage as JPEGs named by the storage key, at the
     * quality values from SystemPreferences. Any exception is printed, and if the thumbnail write
     * throws, the low-res write does not run.
     */
    private void saveDerivedImages() {
        try {
            float lrf = (float) SystemPreferences.getLowResResolution();
            float tf = (float) SystemPreferences.getThumbResolution();
            ImageUtils.writeJpegFile(thumbnail,
                    new File(getThumbsDir(), getStorageKey()), tf);
            ImageUtils.writeJpegFile(lowResImage,
                    new File(getLowResDir(), getStorageKey()), lrf);

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * A box with a zero or negative side gives the image's own size instead of a fitted one.
     */
    public Dimension getFittedSize(Dimension max) {
        if (max.width > 0 && max.height > 0) {
            double[] d = computeFitSize(max.getWidth(), max.getHeight());
            return new Dimension((int) d[0], (int) d[1]);
        }
        return getSize();
    }

    /**
     * Fits the rotated size inside the box, keeping its aspect ratio. For 4000x3000 in 800x800,
     * 1.333 exceeds 1, so the width is bound and the result is 800x600; for 3000x4000 the height
     * is bound, giving 600x800. Equal ratios take the height branch.
     */
    public double[] computeFitSize(double width, double height) {
        double result[] = new double[2];
        double ar1 = getSize().getWidth() / getSize().getHeight();
        double ar2 = width / height;
        if (ar1 > ar2) {
            result[0] = width;
            result[1] = width * getSize().getHeight() / getSize().getWidth();
        } else {
            result[0] = height * getSize().getWidth() / getSize().getHeight();
            result[1] = height;
        }
        return result;
    }

    /**
     * Computed once from the low-res image, or from the placeholder, and cached until rotate
     * clears it.
     */
    public Dimension getLowResSize() {
        if (lowResSize == null) {
            BufferedImage sized = getImage3();
            lowResSize = new Dimension(sized.getWidth(),
                    sized.getHeight());
        }
        return lowResSize;
    }

    /**
     * Turns the image a quarter turn and updates the derived images, the rotation event, the
     * swapped size and every crop set, then saves the crop sets and the record. Templates are
     * never rotated.
     */
    public void rotate(boolean clockwise) {
        if (!isTemplate()) {
            synchronized (this) {
                // The size before the turn is kept so the crops can be refit from their old aspect
                // ratio and scale basis.
                Dimension oldSize = getSize();
                File lowResFile = new File(getLowResDir(), getStorageKey());
                // The low-res image is turned only when its file exists; otherwise only the
                // thumbnail is turned and written.
                if (lowResFile.exists()) {
                    lowResImage = ImageUtils.rotateQuarter(
                            getImage3(), clockwise);
                }
                thumbnail =
                        ImageUtils.rotateQuarter(getThumbnail(), clockwise);
                // Records the turn: legacy projects append "rotate 90" or "rotate -90" to the
                // event file, while newer ones change rotationSteps and save the record.
                addEvent("rotate", clockwise ? "90" : "-90");
                if (getSize() != null) {
                    // Swapping width and height matches a quarter turn, so 4000x3000 becomes
                    // 3000x4000.
                    setSize(new Dimension(getSize().height, getSize().width));
                }
                // Cleared so getLowResSize reads the turned dimensions on its next call.
                lowResSize = null;
                if (lowResFile.exists()) {
                    saveDerivedImages();
                } else {
                    try {
                        float quality =
                                (float) SystemPreferences.getThumbResolution();
                        ImageUtils.writeJpegFile(thumbnail,
                                new File(getThumbsDir(), getStorageKey()),
                                quality);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
                lowResImage = null;
                // crop types 1 and 2 swap with the orientation
                for (Iterator iter = cropSets.iterator(); iter.hasNext(); ) {
                    CropSet cs = (CropSet) iter.next();
                    if (cs.getType() == 2) {
                        cs.setType(1);
                    } else if (cs.getType() == 1) {
                        cs.setType(2);
                    }
                    // Each crop is refit to the swapped dimensions from the ratio and scale basis
                    // it had under oldSize, then its listeners are told with this image's storage
                    // key.
                    double[] dia = {
                        getSize().getWidth(), getSize().getHeight()
                    };
                    CropSet.fitAspect(cs.computeAspectRatio(oldSize),
                            cs.getScaleBasis(oldSize), dia, cs, false);
                    cs.notifyListeners(getStorageKey());

                }
                // Saved once after the loop: the legacy crop file when below file version 1.3, and
                // the record.
                saveCropSets();
            }
        }
    }

    public void rotateClockwise() {
        rotate(true);
    }

    public void rotateCounterClockwise() {
        rotate(false);
    }

    /**
     * From file version 1.3 the degrees come from rotationSteps; Java's remainder keeps the sign,
     * so 5 steps give 90, -1 gives -90 and -5 gives -90. Legacy projects recount the event file on
     * each call: three "rotate 90" lines and one "rotate -90" give 2 and so 180. A missing or
     * unreadable file gives 0.
     */
    public double getRotationDegrees() {
        if (context.getFileVersion() >= 1.3) {
            double rot = 0d;
            rot = ((double) rotationSteps) % 4d;
            return rot * 90d;
        } else {
            File eventFile = getEventFile();
            if (eventFile.exists()) {
                try {
                    FileReader fr = new FileReader(eventFile);
                    BufferedReader br = new BufferedReader(fr);
                    String eventLine = br.readLine();
                    double rotNum = 0d;
                    while (eventLine != null) {
                        if (eventLine.startsWith("rotate 90")) {
                            rotNum++;
                        } else if (eventLine.startsWith("rotate -90")) {
                            rotNum--;
                        }
                        eventLine = br.readLine();
                    }
                    br.close();
                    fr.close();
                    rotNum = rotNum % 4;
                    return rotNum * 90d;
                } catch (java.io.IOException ex) {
                    System.err.println("THERE WAS AN ERROR READING THE EVENT FILES FOR AN" +
                            " IMAGE AND DETERMINING IMAGE ROTATION! " + ex);
                }
            }
            return 0d;
        }
    }

    /**
     * Lists the events in the order writeEvents writes them: the size event if set, then one
     * "rotate 90" per positive step or one "rotate -90" per negative step. So -2 gives two "rotate
     * -90" entries, and 5 gives five "rotate 90" entries, since the count is not reduced.
     */
    public ArrayList getEventList() {
        ArrayList events = new ArrayList();
        if (sizeEvent != null && !sizeEvent.equals("")) {
            events.add(sizeEvent);
        }
        for (int i = 0; i < rotationSteps; i++) {
            events.add("rotate 90");
        }
        for (int i = 0; i > rotationSteps; i--) {
            events.add("rotate -90");
        }
        return events;
    }

    /**
     * Reads the event texts of the first events element, collapsing whitespace runs to one space,
     * and updates sizeEvent and rotationSteps along the way. Counts are added to the current
     * rotationSteps, so reading the same element twice doubles the rotation. Returns the non-null
     * texts in order, or an empty list when no events element exists.
     */
    public ArrayList readEvents(Element imageDataElement) {
        ArrayList events = new ArrayList();
        if (imageDataElement.getElementsByTagName(EVENTS_TAG).getLength() > 0) {
            NodeList events1 = ((Element) imageDataElement.getElementsByTagName(EVENTS_TAG).item(0)).getElementsByTagName(EVENT_TAG);
            String sizeTag = "size";
            for (int i = 0; i < events1.getLength(); i++) {
                String curEvent = XmlUtils.getText((Element) events1.item(i));

                if (curEvent != null) {
                    curEvent = curEvent.replaceAll("\\s+", " ");
                    events.add(curEvent);
                    // Text longer than "size" that starts with it is the size event, so "size 4000
                    // 3000" matches and a bare "size" does not; a later size event replaces an
                    // earlier one.
                    if (curEvent.length() > sizeTag.length() &&
                            curEvent.substring(0, sizeTag.length()).equals(sizeTag)) {
                        sizeEvent = curEvent;
                    } else if (curEvent.equals("rotate 90")) {
                        rotationSteps++;
                    } else if (curEvent.equals("rotate -90")) {
                        rotationSteps--;
                    }
                }
            }
        }

        return events;

    }

    public void addEvent(String event, String value) {
        addEventWithFlag(event, value, false);
    }

    /**
     * Records an event. Legacy projects append it to the event file unless
     * <code>skipLegacyFile</code> is set; otherwise it is kept in memory and
     * saved to the XML record.
     */
    public void addEventWithFlag(String event, String value, boolean skipLegacyFile) {
        if ((!(context.getFileVersion() >= 1.3)) && !skipLegacyFile) {
            try {
                OutputStreamWriter eventWriter = new FileWriter(
                        getEventFile().getAbsolutePath(), true);
                // The line has the form "event value", for example "rotate -90", which
                // getRotationDegrees and getCropImageAt look for.
                eventWriter.write(event + " " + value);
                eventWriter.write("\n");
                eventWriter.flush();
                eventWriter.close();
            } catch (java.io.IOException ex) {
                ex.printStackTrace();
            }
        } else {
            // Only size events, and rotate events with value "90" or "-90", change state; any
            // other event or value is dropped, but the record is still saved.
            if (event.equals("size")) {
                sizeEvent = event + " " + value;
            } else if (event.equals("rotate")) {
                if (value.equals("90")) {
                    rotationSteps++;
                } else if (value.equals("-90")) {
                    rotationSteps--;
                }
            }
            saveXml();
        }
    }

    /**
     * For legacy projects this deletes the event file; otherwise it saves the record. The
     * regenerate methods call it only from file version 1.3 on.
     */
    public void persistEvents() {
        resetEventFile(false);
    }

    /**
     * Deletes the legacy event file, or saves the XML record instead for
     * newer projects or when <code>xmlOnly</code> is set.
     */
    public void resetEventFile(boolean xmlOnly) {
        if (context.getFileVersion() < 1.3 && !xmlOnly) {
            getEventFile().delete();
        } else {
            saveXml();
        }
    }

    /**
     * Named by the base name without extension inside the event directory under baseFile, so
     * getBaseName's dot rule applies.
     */
    public File getEventFile() {
        return new File(getEventDir(), getBaseName());
    }

    public File getEventDir() {
        return SystemPreferences.getEventDir(baseFile);
    }

    public BufferedImage loadOriginalImage() throws OutOfMemoryError, IOException {
        return ImageUtils.readImage(originalFile);
    }

    public boolean originalExists() {
        return originalFile.exists();
    }

    /**
     * Returns the full-resolution original turned, and for legacy projects also cropped, as the
     * stored events describe; exportLowRes writes its result.
     */
    public BufferedImage getCropImageAt() throws IOException {
        File eventFile = getEventFile();

        BufferedImage nextImage = loadOriginalImage();
        if (context.getFileVersion() >= 1.3) {
            // Projects from 1.3 on hold the rotation in memory and the XML, not in an event file.
            double orient = getRotationDegrees();
            for (int i = 0; i < (int) (Math.abs(orient)) / 90; i++) {
                nextImage = ImageUtils.rotateQuarter(nextImage, (orient > 0));
            }
        } else if (eventFile.exists()) {

            FileReader fr = new FileReader(eventFile);
            BufferedReader br = new BufferedReader(fr);
            String e = br.readLine();

            // Replays the legacy events on the original in file order. Crop lines read "crop x y
            // width height" as relative floats, and size lines are ignored. A legacy project
            // without an event file gets the original unchanged.
            while (e != null) {
                if (e.startsWith("rotate 90")) {
                    nextImage = ImageUtils.rotateQuarter(nextImage, true);
                } else if (e.startsWith("rotate -90")) {
                    nextImage = ImageUtils.rotateQuarter(nextImage, false);
                } else if (e.startsWith("crop")) {
                    StringTokenizer st = new StringTokenizer(e, " ");
                    // Skips the word crop; four float tokens must follow, or nextToken throws.
                    st.nextToken();
                    float x = Float.parseFloat(st.nextToken());
                    float y = Float.parseFloat(st.nextToken());
                    float width = Float.parseFloat(st.nextToken());
                    float height = Float.parseFloat(st.nextToken());
                    nextImage = ImageUtils.cropImageRelative(nextImage, x, y,
                            width, height);

                }
                e = br.readLine();
            }
            br.close();
            fr.close();
            br = null;
            fr = null;
        }
        return nextImage;

    }

    /**
     * Writes the event-replayed full image as a JPEG at quality 1.0 into the chosen directory,
     * under the image name; errors are printed.
     */
    public void exportLowRes(File chosen) {
        try {
            ImageUtils.writeJpegFile(getCropImageAt(),
                    new File(chosen, imageName), 1.0f);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Copies the original file byte for byte into the chosen directory under the image name, 4096
     * bytes at a time; any exception is printed and ends the copy.
     */
    public void copyOriginal(File chosen) {
        try {
            InputStream inStream = null;
            OutputStream outStream = null;

            byte[] buf = new byte[4096];
            int len;
            inStream =
                    new FileInputStream(getOriginalFile());

            outStream =
                    new FileOutputStream(new File(chosen, getName3()));
            // read returns -1 only at end of file, and only the len bytes it filled are written.
            while ((len = inStream.read(buf)) != -1) {
                outStream.write(buf, 0, len);
            }

            inStream.close();
            outStream.flush();
            outStream.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Rotated full-resolution size; origSize holds the unrotated one.
     */
    private Dimension size = null;

    public Dimension getDimensions() {
        return getSize();
    }

    /**
     * Returns the cached size, loading the legacy size file first when below file version 1.3. It
     * still returns null when no size has been read, set or imported, so callers that need a value
     * call ensureSize first, as createCropSetOfKindAndRotation does.
     */
    public Dimension getSize() {
        if (size == null) {
            if (context.getFileVersion() < 1.3) {
                if (getSizeFile().exists()) {
                    loadSizeFromFile();
                }
            }
            if (size == null) {
                if (!(context.isImageImported(this))) {
                    size = null;

                }
            }
        }
        return size;
    }

    /**
     * Same lookup as getSize, but when nothing is found it falls back to the placeholder's pixel
     * size instead of leaving null; the fallback is not saved.
     */
    private void ensureSize() {
        if (size == null) {
            if (context.getFileVersion() < 1.3) {
                if (getSizeFile().exists()) {
                    loadSizeFromFile();
                }
            }
            if (size == null) {
                // falls back to the size of the placeholder image, for an image not imported yet
                // as for a damaged image whose import failed
                BufferedImage sized = ImageUtils.toBufferedImage(
                        ResourceLoader.loadImageIcon(
                        getPlaceholderFile().getName()).getImage());
                size = new Dimension(sized.getWidth(null), sized.getHeight(null));
            }
        }
    }

    /**
     * Size files sit in the size directory under baseFile, named by the base name: "a.jpg" gives
     * "a".
     */
    public File getSizeFile() {
        return new File(SystemPreferences.getSizeDir(baseFile), getBaseName());
    }

    /**
     * Reads the first line as "width height", for example "4000 3000". A missing file is printed
     * and leaves size as it was; a missing token or non-numeric text throws to the caller.
     */
    public void loadSizeFromFile() {
        try {
            FileReader fr = new FileReader(getSizeFile());
            BufferedReader br = new BufferedReader(fr);
            String l = br.readLine();
            StringTokenizer st = new StringTokenizer(l, " ");
            String s = st.nextToken();
            String b = st.nextToken();
            size = new Dimension(Integer.parseInt(s), Integer.parseInt(b));
            fr.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * An absent size child leaves size unchanged; the local name shadows the field, hence
     * this.size.
     */
    public void readSizeFromNode(Node infoNode) {
        String size = XmlUtils.getChildText((Element) infoNode, SIZE_TAG);
        if (size != null) {
            StringTokenizer st = new StringTokenizer(size, " ");
            String s = st.nextToken();
            String b = st.nextToken();
            this.size = new Dimension(Integer.parseInt(s), Integer.parseInt(b));
        }
    }

    /**
     * Each change is saved at once: to the legacy size file below file version 1.3, and to the
     * record in every version.
     */
    public void setSize(Dimension newSize) {
        size = newSize;
        saveSize();

    }

    public void saveSize() {
        saveSizeFile(true);
    }

    /**
     * Does nothing while no size is known; createFromImageFile passes false and saves the record
     * afterwards through saveOrigSize.
     */
    public void saveSizeFile(boolean toXMLtoo) {
        if (getSize() != null) {
            if (context.getFileVersion() < 1.3) {
                try {
                    OutputStreamWriter osw = new FileWriter(getSizeFile());
                    osw.write(getSize().width + " " +
                            getSize().height);
                    osw.flush();
                    osw.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (toXMLtoo) {
                saveXml();
            }
        }

    }

    /**
     * Unrotated pixel size of the original, set on import and by regenerateImages;
     * writeMetadataXml writes no record while it is null.
     */
    private Dimension origSize = null;

    /**
     * Mirrors getSize for the unrotated size, using the _org_size legacy file; it can return null.
     */
    public Dimension getOrigSize() {
        if (origSize == null) {
            if (context.getFileVersion() < 1.3) {
                if (getOrigSizeFile().exists()) {
                    loadOrigSizeFromFile();
                }
            }
            if (origSize == null) {
                if (!(context.isImageImported(this))) {
                    origSize = null;
                }

            }
        }
        return origSize;
    }

    public void readOrigSizeFromNode(Node infoNode) {
        String size = XmlUtils.getChildText((Element) infoNode, ORIG_SIZE_TAG);
        if (size != null) {
            StringTokenizer st = new StringTokenizer(size, " ");
            String s = st.nextToken();
            String b = st.nextToken();
            origSize = new Dimension(Integer.parseInt(s), Integer.parseInt(b));
        }
    }

    /**
     * Same "width height" format as the size file; a missing file is printed and leaves origSize
     * unchanged.
     */
    public void loadOrigSizeFromFile() {
        try {
            FileReader fr = new FileReader(getOrigSizeFile());
            BufferedReader br = new BufferedReader(fr);
            String l = br.readLine();
            StringTokenizer st = new StringTokenizer(l, " ");
            String s = st.nextToken();
            String b = st.nextToken();
            origSize = new Dimension(Integer.parseInt(s), Integer.parseInt(b));
            fr.close();
        } catch (IOException e) {
            e.printStackTrace();
            System.err.println(" COULD NOT LOAD THE ORIGINAL HIGH RES SIZE " + e);
        }
    }

    public void setOrigSize(Dimension no) {
        origSize = no;
        saveOrigSize();

    }

    /**
     * Runs only when the rotated size is known; writes origSize to the legacy file below file
     * version 1.3 and saves the record in every version.
     */
    public void saveOrigSize() {
        if (getSize() != null) {
            if (context.getFileVersion() < 1.3) {
                try {
                    OutputStreamWriter osw = new FileWriter(getOrigSizeFile());
                    osw.write(origSize.width + " " +
                            origSize.height);
                    osw.flush();
                    osw.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            saveXml();
        }

    }

    /**
     * The suffix keeps it apart from the rotated size file in the same directory: "a.jpg" gives
     * "a_org_size".
     */
    public File getOrigSizeFile() {
        return new File(SystemPreferences.getSizeDir(baseFile),
                getBaseName() + "_org_size");
    }

    /**
     * Order number -1 and parent id 1, passed on to createCropSetOfKindAndRotation.
     */
    public CropSet createDefaultCropSet() {
        return createCropSetOfKindAndRotation(-1, 1);
    }

    public CropSet createCropSetOfKind(int orderNumber) {
        return createCropSetOfKindAndRotation(orderNumber, 1);

    }

    /**
     * Creates a new CropSet covering the image with the default aspect
     * ratio.
     *
     * @param orderNumber  the order number of the crop
     * @param parentId  the parent crop id
     */
    public CropSet createCropSetOfKindAndRotation(int orderNumber,
            int parentId) {
        // ensureSize guarantees a size, falling back to the placeholder's, before the dimensions
        // are read.
        if (getSize() == null) {
            ensureSize();

        }
        double[] imageDimensions = {
            getSize().getWidth(), getSize().getHeight()
        };
        double cropRatio = SystemPreferences.getDefaultCropsetAspectRatio();
        // -1 means no preferred ratio: the image's own ratio is used
        if (cropRatio == -1.0) {
            // With no preferred ratio, a 4000x3000 image uses 1.333.
            cropRatio = imageDimensions[0] / imageDimensions[1];
        }
        // Crop type -1 makes the type follow the image's orientation, and with size spec 1.0 and
        // normalized true fitAspect shapes the unit rectangle to the ratio; the new crop set is
        // not added to the image.
        CropSet cs = createCropSetFromSizeFull(imageDimensions, cropRatio,
                1.0, -1, parentId, true, orderNumber);
        cs.getCropRect();

        double imageRatio = imageDimensions[0] / imageDimensions[1];
        return cs;
    }

    public CropSet createCropSetForRatio(double ratio) {
        return createCropSetForRatioAndKind(ratio, 1);
    }

    public CropSet createCropSetForRatioAndKind(double ratio,
            int parentId) {
        // Ratios of 1 or more are created system-locked, ratios below 1 are not.
        return createCropSetForRatioFull(ratio, parentId, -1, (ratio >= 1));
    }

    /**
     * Creates a new CropSet with the given ratio and adds it to this image.
     *
     * @param ratio  the aspect ratio desired
     * @param parentId  the parent crop id
     * @param orderNumber  the order number of the crop
     * @param systemLock  true if this crop is bound to certain specifications
     * @return a new CropSet with the given ratio
     */
    public CropSet createCropSetForRatioFull(double ratio,
            int parentId, int orderNumber, boolean systemLock) {
        // Starts from the default crop set for the parent id, refits its rectangle to the
        // requested ratio, then adds it and saves the crop sets.
        CropSet cs = createCropSetOfKindAndRotation(orderNumber, parentId);
        cs.applyCropFit(cs.getCropRect(), ratio, getSize(), systemLock);
        addCropSetNow(cs);
        return cs;
    }

    /**
     * Creates a new CropSet with the given ratio and size.
     * @param imageSize the size of the image to crop
     * @param ratio the ratio to create the CropSet
     * @param sizeSpecs the fit mode passed to CropSet.fitAspect
     * @param parentId the parent crop id
     * @param orderNumber the order number of the crop
     */
    public CropSet createCropSetFromSize(double[] imageSize, double ratio,
            double sizeSpecs, int parentId, int orderNumber) {
        return createCropSetFromSizeFull(imageSize, ratio, sizeSpecs,
                -1, parentId, true, orderNumber);

    }

    /**
     * Creates a crop set over the unit rectangle (0,0,1,1), so its coordinates are relative to the
     * image. A crop type of -1 is derived from imageSize, and a parent id of -1 becomes 1.
     * imageSize is read only when cropType is -1 or normalized is true, so deriveCropSetForRatio
     * can pass null with a fixed type.
     */
    public CropSet createCropSetFromSizeFull(double[] imageSize, double ratio,
            double sizeSpecs, int cropType, int parentId, boolean normalized,
            int orderNumber) {
        if (cropType == -1) {
            cropType = computeOrientation(new Dimension(
                    (int) imageSize[0], (int) imageSize[1]));
        }
        if (parentId == -1) {
            parentId = 1;
        }
        CropSet cs = new CropSet(new Rectangle2D.Double(0, 0, 1, 1), cropType, parentId, orderNumber);
        if (normalized) {
            CropSet.fitAspect(ratio, sizeSpecs, imageSize, cs, true);
        }
        return cs;

    }

    /**
     * Derives a CropSet from the given CropSet with the same relative crop
     * coordinates.
     *
     * @param source  the CropSet baseline for comparison
     * @param ratio  the ratio desired for the derived CropSet
     * @param systemLocked true if system locked cropset
     * @return a derived CropSet from the source CropSet.
     */
    public CropSet deriveCropSet(CropSet source, double ratio,
            boolean systemLocked) {
        return deriveCropSetOfKind(source, ratio, systemLocked, 1);

    }

    public CropSet deriveCropSetOfKind(CropSet source, double ratio,
            boolean systemLocked, int parentId) {
        return deriveCropSetForRatio(source, ratio, systemLocked, parentId, -1);
    }

    /**
     * Derives a CropSet from the given CropSet with the same relative crop
     * coordinates.
     *
     * @param source  the CropSet baseline for comparison
     * @param ratio  the ratio desired for the derived CropSet
     * @param systemLocked true if the resolution check and lock are copied
     * @param parentId the parent crop id
     * @param orderNumber the order number of the crop
     * @return a derived CropSet from the source CropSet.
     */
    public CropSet deriveCropSetForRatio(CropSet source, double ratio,
            boolean systemLocked, int parentId, int orderNumber) {
        // The ratio picks the crop type: exactly 1 gives 3, above 1 gives 1, and below 1 gives 2
        // with the ratio inverted, so 0.8 becomes 1.25.
        int specCode = 1;
        int cropType;

        if (ratio == 1) {
            cropType = 3;
        } else if (ratio > 1) {
            cropType = 1;
        } else {
            // ratios below 1 are inverted
            cropType = 2;
            ratio = 1 / ratio;
        }

        // Built unnormalized with a null size because the type is already fixed; its rectangle
        // then comes from the source crop's rectangle through applyCropFit.
        CropSet cs = createCropSetFromSizeFull(null, ratio, specCode,
                cropType, parentId, false, orderNumber);


        Dimension scaleBasis = getSize();
        Dimension integerDim = new Dimension(
                Math.round((float) scaleBasis.getWidth()),
                Math.round((float) scaleBasis.getHeight()));
        // Landscape crops, type 1, are fitted with the lock flag set.
        cs.applyCropFit(source.getCropRect(), ratio, integerDim,
                cropType == 1);

        // With systemLocked the resolution check and lock state are copied from the source;
        // otherwise the new set keeps its defaults. The result is not added to the image.
        if (systemLocked) {
            cs.setResolutionChecked(source.isResolutionChecked());
            cs.setLocked(source.isLocked());
        }

        return cs;
    }

    public CropSet getFirstCropSet() {
        return getOrCreateFirstCrop(-1);
    }

    public CropSet getOrCreateFirstCrop(int orderId) {
        CropSet cs;

        // With no crop sets, creates one for the order id, changes its id through jitterId, then
        // adds and saves it; otherwise returns the first set without checking its order.
        if (cropSets.size() == 0) {
            cs = createCropSetOfKind(orderId);
            cs.jitterId();
            addCropSetNow(cs);
        } else {
            cs = (CropSet) cropSets.get(0);
        }
        return cs;
    }

    /**
     * Returns the first crop set with parent id 1, creating and saving a default when the list is
     * empty; when crop sets exist but none has parent id 1, the result is null.
     */
    public CropSet getFirstFullCrop() {
        CropSet result = null;
        if (cropSets.size() == 0) {
            result = createDefaultCropSet();
            result.jitterId();
            addCropSetNow(result);
        } else {
            for (int i = 0; result == null && i < cropSets.size(); i++) {
                CropSet temp = (CropSet) cropSets.get(i);
                if (temp.getParentId() == 1) {
                    result = temp;
                }
            }
        }
        return result;
    }

    public int getOrientationCode() {
        return computeOrientation(null);
    }

    /**
     * Returns 3 for a nearly square size, 1 for landscape and 2 for portrait.
     */
    public int computeOrientation(Dimension size) {
        // A null size uses the image's rotated size. The square band is open: 1000x1000 and
        // 1040x1000 give 3, 1050x1000 gives 1 because 1.05 is not below 1.05, and 950x1000 gives
        // 2.
        if (size == null) {
            size = getSize();
        }
        double aspect = size.getWidth() / size.getHeight();
        if (aspect > .95 && aspect < 1.05) {
            return 3;
        } else if (aspect > 1) {
            return 1;
        } else {
            return 2;
        }
    }

    /**
     * cropSets keeps insertion order for index access and cropSetsById looks sets up by id;
     * addCropSet, removeCropSetById and clearCropSets keep the two in step.
     */
    private ArrayList cropSets = new ArrayList();
    private Map cropSetsById = new HashMap();

    public void clearCropSets() {
        cropSetsById = new HashMap();
        cropSets = new ArrayList();
        saveCropSets();
    }

    public void removeCropSet(CropSet cs) {
        removeCropSetById(new Long(cs.getCropSetId()));
    }

    public void removeCropSetById(Long id) {
        // The map removal comes first; its result, null for an unknown id, is then removed from
        // the list, so an unknown id changes nothing but still triggers a save.
        cropSets.remove(cropSetsById.remove(id));
        saveCropSets();
    }

    public void addCropSet(CropSet cs, boolean saveNow) {
        // Null sets and sets already listed by equals are skipped, so a duplicate does not replace
        // the map entry; saveNow saves even when nothing was added.
        if (cs != null && !cropSets.contains(cs)) {
            cropSets.add(cs);
            cropSetsById.put(new Long(cs.getCropSetId()), cs);
        }
        if (saveNow) {
            saveCropSets();
        }
    }

    public void addCropSetNow(CropSet cs) {
        addCropSet(cs, true);
    }

    public CropSet getCropSetById(Long id) {
        return (CropSet) cropSetsById.get(id);
    }

    /**
     * Returns the live list; changes made through it bypass the id map and are not saved.
     */
    public ArrayList getCropSets() {
        return cropSets;
    }

    /**
     * Returns the crop sets that belong to an order, never an empty list. Below order version 2.12
     * a set belongs when its order number matches or the order has a quantity for it; from 2.12
     * only a matching order number counts.
     */
    public ArrayList findCropSets(OrderProcessor order) {
        ArrayList conforming = new ArrayList();
        boolean classicRead = order.getOrderVersion() < 2.12;

        for (Iterator iter = cropSets.iterator(); iter.hasNext(); ) {
            CropSet cset = (CropSet) iter.next();
            if (classicRead) {
                if (cset.getOrderNumber() != order.getOrderNumber()) {
                    if (!order.hasCropSetQuantity(this, cset)) {
                        continue;
                    }
                }
                conforming.add(cset);
            } else {
                if (cset.getOrderNumber() == order.getOrderNumber()) {
                    conforming.add(cset);
                }
            }
        }

        // With no match, a copy of the first crop set, given this order number and parent id 1, or
        // a new crop set when none exist, is added, saved and returned.
        if (conforming.size() == 0) {
            CropSet added = null;
            if (cropSets.size() > 0) {
                added = ((CropSet) cropSets.get(0)).copy();
                added.setOrderNumber(order.getOrderNumber());
                added.setParentId(1);
            } else {
                added = createCropSetOfKind(order.getOrderNumber());
            }
            addCropSetNow(added);
            conforming.add(added);
        }

        return conforming;
    }

    /**
     * Picks the first conforming crop set with a positive quantity in the order, else the first
     * one; findCropSets always returns at least one.
     */
    public CropSet findBestCropSet(OrderProcessor order) {
        CropSet found = null;
        ArrayList conforming = findCropSets(order);
        for (int i = 0; i < conforming.size() && found == null; i++) {
            if (order.getCropSetQuantity(this, (CropSet) conforming.get(i)) > 0) {
                found = (CropSet) conforming.get(i);
            }
        }

        if (found == null) {
            found = (CropSet) conforming.get(0);
        }
        return found;
    }

    /**
     * Like findCropSets, but a set must also have parent id equal to crop.
     */
    public ArrayList findCropSetsOfKind(OrderProcessor order, int crop) {
        ArrayList conforming = new ArrayList();

        boolean classicRead = order.getOrderVersion() < 2.12;


        for (Iterator iter = cropSets.iterator(); iter.hasNext(); ) {
            CropSet cset = (CropSet) iter.next();
            if (classicRead) {
                int cropID = cset.getParentId();
                if (cset.getOrderNumber() == order.getOrderNumber() &&
                        cropID == crop) {
                    conforming.add(cset);
                } else if (order.hasCropSetQuantity(this, cset) &&
                        cropID == crop) {
                    conforming.add(cset);
                }
            } else {
                if (cset.getOrderNumber() == order.getOrderNumber()) {
                    if (cset.getParentId() == crop) {
                        conforming.add(cset);
                    }
                }
            }
        }

        // With no match, a new crop set for the order is added with parent id 1. For any other
        // requested kind a copy with parent id crop is added as well and only the copy is
        // returned; its id is reset from the time until it differs from the first set's id.
        if (conforming.size() == 0) {
            CropSet added = createCropSetOfKind(order.getOrderNumber());
            addCropSetNow(added);
            if (added.getParentId() != crop) {
                CropSet addedTwo = added.copy();
                addedTwo.setParentId(crop);
                while (addedTwo.getCropSetId() == added.getCropSetId()) {
                    addedTwo.resetIdToTime();
                }
                addCropSetNow(addedTwo);
                conforming.add(addedTwo);
            } else {
                conforming.add(added);
            }


        }

        return conforming;
    }

    /**
     * Below file version 1.3 the crop file is rewritten with one serialized crop set per line; the
     * record is saved in every version.
     */
    public void saveCropSets() {
        if (context.getFileVersion() < 1.3) {
            try {
                FileWriter osw = new FileWriter(getCropSetsFile());
                CropSet cs;
                for (Iterator i = cropSets.iterator(); i.hasNext(); ) {
                    cs = (CropSet) i.next();
                    osw.write(cs.serialize() + "\n");
                }
                osw.flush();
                osw.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        saveXml();
    }

    private File getCropSetsFile() {
        return new File(SystemPreferences.getCropSetDir(baseFile), getStorageBaseName());
    }

    /**
     * Replaces the last dot of the storage key with an underscore: "a.b.jpg" gives "a.b_jpg". Keys
     * from nextId contain no dot and pass unchanged.
     */
    public String getStorageBaseName() {
        String baseName = getStorageKey();
        if (baseName.lastIndexOf(".") != -1) {
            baseName = baseName.substring(0, baseName.lastIndexOf(".")) + "_" +
                    baseName.substring(baseName.lastIndexOf(".") + 1);
        }
        return baseName;
    }

    /**
     * Same replacement applied to the image name, which must contain a dot.
     */
    public String getNameWithUnderscore() {
        String baseName = imageName;
        baseName = baseName.substring(0, baseName.lastIndexOf(".")) + "_" +
                baseName.substring(baseName.lastIndexOf(".") + 1);
        return baseName;
    }

    /**
     * Prefers the file named by the storage base name and falls back to the base name when that
     * file is missing; the fallback is returned whether or not it exists.
     */
    public File getCropFile() throws IOException {
        File cf = new File(SystemPreferences.getCropSetDir(baseFile), getStorageBaseName());
        if (!cf.exists()) {
            cf = new File(SystemPreferences.getCropSetDir(baseFile), getBaseName());
        }
        return cf;
    }

    public void readCropSets(Node imageDataNode) {
        ((Element) imageDataNode).getElementsByTagName(CROP_SETS_TAG).item(0);
        // Collects every crop-set element under the node at any depth and adds each parsed set
        // without saving. An exception stops the loop, so sets after a bad one are not loaded.
        NodeList cropSets = ((Element) imageDataNode).getElementsByTagName("crop-set");

        try {
            for (int j = 0; j < cropSets.getLength(); j++) {
                CropSet cs = CropSet.fromXmlNode(cropSets.item(j));
                if (cs != null) {
                    addCropSet(cs, false);

                }
            }
        } catch (Exception ex) {
            System.err.println(" THERE WAS A PROBLEM LOADING CROPSETS " + ex);
            ex.printStackTrace();

        }
    }

    public void loadCropSetsFromFile() {
        try {
            FileReader cropReader =
                    new FileReader(getCropFile());
            BufferedReader br = new BufferedReader(cropReader);
            String cropLine = br.readLine();

            // A line that fails to parse is reported and skipped, unlike in readCropSets; a
            // missing file is reported and loads nothing.
            while (cropLine != null) {
                try {
                    CropSet cs = CropSet.fromString(cropLine);
                    addCropSet(cs, false);
                } catch (Exception ex) {
                    System.err.println(" THERE WAS A PROBLEM LOADING CROPSETS " + imageName);
                    ex.printStackTrace();
                }
                cropLine = br.readLine();
            }
            br.close();
            cropReader.close();
        } catch (IOException e) {
            System.err.println(" THERE WAS A PROBLEM LOADING CROPSETS " + e);
        }
    }
    
    /**
     * Writes the name, sizes and rotation of this image into a template
     * document. The events are not written.
     *
     * @param xmlTemplateDoc
     * @param docElement
     * @throws java.io.IOException
     */
    public void writeTemplateXml(Document xmlTemplateDoc, Element docElement) throws ParserConfigurationException, IOException {

        docElement.appendChild(XmlUtils.createTextElement(xmlTemplateDoc, "TemplateImageName",
                imageName));
        // Both sizes must be known here; a null size throws when its width is read.
        Dimension unrotated = getOrigSize();
        docElement.appendChild(XmlUtils.createTextElement(xmlTemplateDoc, "TemplateImageOrgWidth",
                String.valueOf(unrotated.width)));
        docElement.appendChild(XmlUtils.createTextElement(xmlTemplateDoc, "TemplateImageOrgHeight",
                String.valueOf(unrotated.height)));
        Dimension rotated = getSize();
        docElement.appendChild(XmlUtils.createTextElement(xmlTemplateDoc, "TemplateImageWidth",
                String.valueOf(rotated.width)));
        docElement.appendChild(XmlUtils.createTextElement(xmlTemplateDoc, "TemplateImageHeight",
                String.valueOf(rotated.height)));
        // Rotation is written in degrees such as "90.0", which readTemplateAttributes divides by
        // 90 back into steps.
        docElement.appendChild(XmlUtils.createTextElement(xmlTemplateDoc, "TemplateImageRotation",
                String.valueOf(getRotationDegrees())));
    }

    public static class NonMatchingRotationException extends Exception {

        public NonMatchingRotationException(String e) {
            super(e);
        }
    }

    /**
     * Lists the thumbnail file, the low-res file only when getLowResFile gives one, and the record
     * file, which getXmlFile creates when it is missing.
     */
    public Object[] getDisplayFiles() {
        ArrayList toDisplay = new ArrayList();
        toDisplay.add(getThumbnailFile());
        if (getLowResFile() != null) {
            toDisplay.add(getLowResFile());
        }
        toDisplay.add(getXmlFile());
        return toDisplay.toArray();
    }

    /**
     * The record sits in the project's image-data directory, named by the storage base name plus
     * ".xml", for example "a_jpg.xml". When the file is missing and the key is not the initial
     * "-1", a skeleton holding only the root element and its trash attribute is written.
     */
    public File getXmlFile() {
        File imageDataDir =
                SystemPreferences.getImageDataDir(context.getProjectDir());
        DocumentBuilderFactory docFactory = null;
        DocumentBuilder docBuilder = null;
        Document infoDoc = null;
        File infoFile = new File(imageDataDir,
                getStorageBaseName() + ".xml");
        if (!infoFile.exists() && !getStorageBaseName().equals("-1")) {
            synchronized (this) {
                try {
                    docFactory = DocumentBuilderFactory.newInstance();
                    docBuilder = docFactory.newDocumentBuilder();
                    infoDoc = docBuilder.newDocument();
                    Element docElement = infoDoc.createElement(IMAGE_DATA_TAG);
                    docElement.setAttribute(TRASH_ATTR,
                            String.valueOf(isTrash()));
                    infoDoc.appendChild(docElement);
                    // The write goes through the parser's XmlDocument class, so the builder must
                    // produce that type.
                    OutputStream os =
                            new FileOutputStream(infoFile);
                    ((XmlDocument) infoDoc).write(os);
                    os.flush();
                    os.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return infoFile;
    }

    /**
     * Returns false only when no parser could be configured; write errors are printed inside
     * writeMetadataXml and still give true.
     */
    public boolean saveXml() {
        boolean result = false;
        try {
            writeMetadataXml(isTrash());
            result = true;
        } catch (ParserConfigurationException ex) {
            ex.printStackTrace();
        }
        return result;
    }

    /**
     * Rebuilds the whole record from memory and overwrites the file with the name, storage key,
     * original file path, import id, both sizes as "width height", crop sets, events and EXIF;
     * trashValue becomes the root's trash attribute.
     */
    public void writeMetadataXml(boolean trashValue) throws ParserConfigurationException {
        // An image whose import fails here (a damaged file, purged from the project) has no
        // original size; it gets no XML.
        if (getOrigSize() == null) {
            return;
        }
        DocumentBuilderFactory docFactory = null;
        DocumentBuilder docBuilder = null;
        Document infoDoc = null;
        docFactory = DocumentBuilderFactory.newInstance();
        docBuilder = docFactory.newDocumentBuilder();
        infoDoc = docBuilder.newDocument();
        Element docElement = infoDoc.createElement(IMAGE_DATA_TAG);
        docElement.setAttribute(TRASH_ATTR, String.valueOf(trashValue));
        docElement.appendChild(XmlUtils.createTextElement(infoDoc, IMAGE_NAME_TAG, getName3()));
        docElement.appendChild(XmlUtils.createTextElement(infoDoc, IMAGE_ID_TAG, getStorageKey()));
        // The original file must be set; its absolute path is what loadFromElement and
        // readOriginalFile read back.
        docElement.appendChild(XmlUtils.createTextElement(infoDoc, IMAGE_ORIGINAL_FILE_TAG,
                getOriginalFile().getAbsolutePath()));
        docElement.appendChild(XmlUtils.createTextElement(infoDoc, IMAGE_IMPORT_ID_TAG,
                String.valueOf(getImportId())));
        docElement.appendChild(XmlUtils.createTextElement(infoDoc, SIZE_TAG,
                getSize().width +
                " " +
                getSize().height));
        docElement.appendChild(XmlUtils.createTextElement(infoDoc, ORIG_SIZE_TAG,
                getOrigSize().width +
                " " +
                getOrigSize().height));

        infoDoc.appendChild(docElement);
        // Crop sets, then events, then EXIF are appended under the root in that order.
        writeCropSets(infoDoc, docElement);

        writeEvents(infoDoc, docElement);

        Element exifElement = infoDoc.createElement(EXIF_DATA_TAG);
        if (exifData != null) {
            for (Iterator it = exifData.keySet().iterator(); it.hasNext();) {
                String entry = (String) it.next();
                Element curEntry = XmlUtils.createTextElement(infoDoc, EXIF_TAG,
                        (String) exifData.get(entry));
                // Each EXIF entry becomes an exif element with the entry name in its type
                // attribute, the form readExifData reads.
                curEntry.setAttribute("type", entry);
                exifElement.appendChild(curEntry);
            }
        }


        docElement.appendChild(exifElement);



        // getXmlFile may first create a skeleton file, which the write below replaces.
        File infoFile = getXmlFile();

        synchronized (this) {
            try {
                OutputStream os = new FileOutputStream(infoFile);
                ((XmlDocument) infoDoc).write(os);
                os.flush();
                os.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public void writeCropSets(Document infoDoc, Element docElement) {
        Element cropNode = infoDoc.createElement(CROP_SETS_TAG);

        for (Iterator i = cropSets.iterator(); i.hasNext(); ) {
            CropSet cs = (CropSet) i.next();
            cropNode.appendChild(CropSet.toXmlNode(cs, infoDoc));
        }

        docElement.appendChild(cropNode);

    }

    /**
     * Writes the size event, even when empty, then as many rotate events as the size of
     * rotationSteps, with its sign; readEvents rebuilds the same values from them.
     */
    public void writeEvents(Document infoDoc, Element docElement) {
        Element eventsNode = infoDoc.createElement(EVENTS_TAG);
        eventsNode.appendChild(XmlUtils.createTextElement(infoDoc, EVENT_TAG, sizeEvent));
        for (int i = 0; i < rotationSteps; i++) {
            eventsNode.appendChild(XmlUtils.createTextElement(infoDoc, EVENT_TAG, "rotate 90"));
        }
        for (int i = 0; i > rotationSteps; i--) {
            eventsNode.appendChild(XmlUtils.createTextElement(infoDoc, EVENT_TAG, "rotate -90"));
        }
        docElement.appendChild(eventsNode);
    }

    /**
     * A missing entry gives the empty string, never null.
     */
    public Object getExifValue(String type) {
        if (exifData.get(type) == null) {
            return "";
        } else {
            return exifData.get(type);
        }

    }

    /**
     * Returns the live map.
     */
    public HashMap getExifData() {
        return exifData;
    }

    /**
     * Replaces the map with the entries of the first exif-data element, leaving it empty when
     * there is none; each exif element needs a type attribute.
     */
    public void readExifData(Node imageDataNode) {
        exifData = new HashMap();
        Element exifElement = (Element) ((Element) imageDataNode).
                getElementsByTagName(EXIF_DATA_TAG).
                item(0);

        if (exifElement != null) {
            NodeList exifList = exifElement.getElementsByTagName(EXIF_TAG);
            Node eEntry = null;
            String type = null;
            String value = null;
            for (int i = 0; i < exifList.getLength(); i++) {
                eEntry = exifList.item(i);
                type = eEntry.getAttributes().getNamedItem("type").
                        getNodeValue();
                value = XmlUtils.getText((Element) eEntry);
                exifData.put(type, value);
            }

        }
    }

    /**
     * Below file version 1.3 the key is the image name, so derived files are named after it; from
     * 1.3 it is storageId. A null context is taken from the application's main instance and kept.
     */
    public String getStorageKey() {
        String result = getName3();

        if (context == null) {
            context = ImageMain.instance.getProject();
        }
        if (context.getFileVersion() >= 1.3) {
            result = storageId;
        }

        return result;
    }

    /**
     * Reads the image id from the image data record. If an id could not
     * be found, then the id is set as the file name.
     * @param imageDataRecord the image data record read from the xml crop
     * file
     * @return true if no id was found
     */
    public boolean readImageId(Node imageDataRecord) {
        boolean conflict = false;
        Element idNode =
                (Element) ((Element) imageDataRecord).getElementsByTagName(IMAGE_ID_TAG).item(0);
        if (idNode != null) {
            storageId = XmlUtils.getText(idNode);
        } else {
            System.err.println("IMAGE HAS NO ID. ASSIGNING NEW IMAGE ID");
            storageId = getName3();
            conflict = true;
        }
        return conflict;
    }

    /**
     * Reads the text of the first image-original-file element under the record into originalFile.
     */
    public void readOriginalFile(Node imageDataRecord) {
        Element originalFileNode = 
                (Element) ((Element) imageDataRecord).getElementsByTagName(
                        IMAGE_ORIGINAL_FILE_TAG).item(0);
        originalFile = new File(XmlUtils.getText(originalFileNode));
    }

    /**
     * Directory name used by findTemplateFile under the project directory; it defaults to
     * Templates.
     */
    public String getTemplatesDir() {
        return templatesDir;
    }

    public void setTemplatesDir(String templatesDir) {
        this.templatesDir = templatesDir;
    }
}
