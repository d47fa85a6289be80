/*
 * Packages a print order into one or more zip parts inside a per-order folder, and writes an
 * order.xml description of the whole order into every part. computeScaleFactors first records a
 * scale factor for each source image used in a template, and startNewPart opens the first zip.
 * addTemplate, addImage and addFile then copy entry files into the current part, opening a new
 * part when the size limit would be reached, and record in orderedEntries which part each entry
 * landed in. finishStreams writes order.xml into each part and closes the streams, while
 * cancelOrder closes the streams and deletes the parts and the folder instead. A ProgressView's
 * running flag is threaded through every step, so a failure or cancellation anywhere stops all
 * later work.
 */
package com.torberel.core.order;

import com.torberel.client.ImageMain;
import com.torberel.client.FeatureFlags;
import com.torberel.client.album.flush.AlbumImage;
import com.torberel.client.album.flush.CompositeEditor;
import com.torberel.client.album.flush.ImageLayer;
import com.torberel.client.album.flush.TemplatePanel2;
import com.torberel.core.CoreEntry;
import com.torberel.core.DesignException;
import com.torberel.core.design.FolioDesign;
import com.torberel.core.design.FolioLayout;
import com.torberel.core.metadata.FolioCatalog;
import com.torberel.core.metadata.XmlWriter;
import com.torberel.core.ui.common.ProgressView;
import com.torberel.studio.system.OrderImageFiles;
import com.torberel.utils.CropSet;
import com.torberel.utils.FileUtils;
import com.torberel.utils.ImageData;
import com.torberel.utils.Lab;
import com.torberel.utils.SystemPreferences;
import com.torberel.utils.XmlUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;

/**
 * Keeps the state of one export in instance fields: the part files, their streams, the current
 * part, the map of ordered entries and the scale factors. One instance therefore serves a single
 * order; the calls must run in the order computeScaleFactors, startNewPart, the add methods, then
 * finishStreams or cancelOrder.
 */
public class OrderExporter extends CoreEntry {

    /**
     * Element and attribute names of the order.xml format; the writer methods below use these so
     * that each tag is spelled in one place.
     */
    private static final String LP_VERSION = "lp-version";
    private static final String ORDER_FILE_VERSION = "order-file-version";
    private static final String LAB_PRINTS_ORDER = "lab-prints-order";
    private static final String ORDER_NUMBER = "order-number";
    private static final String ORDER_NAME = "order-name";
    private static final String ORDER_TIME_STAMP = "order-time-stamp";
    private static final String ORDER_TYPE = "order-type";
    private static final String ORDER_ID = "order-id";
    private static final String UID = "uid";
    private static final String WORKING_WITH_LOW_RES = "working-with-low-res";
    private static final String STUDIO_NAME = "studio-name";
    private static final String ACCOUNT_NUMBER = "account-number";
    private static final String ACCOUNT_PASSWORD = "account-password";
    private static final String STUDIO_CONTACT_NAME = "studio-contact-name";
    private static final String EMAIL_ADDRESS = "email-address";
    private static final String PHONE_NUMBER = "phone-number";
    private static final String NOTES = "notes";
    private static final String DROP_SHIP = "drop-ship";
    private static final String DROP_SHIP_NAME = "drop-ship-name";
    private static final String DROP_SHIP_ADDRESS_1 = "drop-ship-address-1";
    private static final String DROP_SHIP_ADDRESS_2 = "drop-ship-address-2";
    private static final String DROP_SHIP_CITY = "drop-ship-city";
    private static final String DROP_SHIP_STATE = "drop-ship-state";
    private static final String DROP_SHIP_ZIP = "drop-ship-zip";
    private static final String DROP_SHIP_SERVICE = "drop-ship-service";
    private static final String DROP_SHIP_FILE = "drop-ship-file";
    private static final String PROJECT_NAME = "project-name";
    private static final String JOB_TYPE = "job-type";
    private static final String TOTAL_IMAGES = "total-images";
    private static final String SIZE_TOTALS = "size-totals";
    private static final String SIZE = "size";
    private static final String QTY = "qty";
    private static final String LAB_ORDER_SERVICES = "lab-order-services";
    private static final String ORDER_SERVICE = "order-service";
    private static final String ID = "id";
    private static final String DESCRIPTION = "description";
    private static final String ORDER_LEVEL_ONLY = "order-level-only";
    private static final String ORDER_SERVICE_SIZES = "order-service-sizes";
    private static final String IMAGE_INFO = "image-info";
    private static final String NAME = "name";
    private static final String IN_ORDER = "in-order";
    private static final String EVENTS = "events";
    private static final String EVENT = "event";
    private static final String ORIGINAL_SIZE_WIDTH = "original-size-width";
    private static final String ORIGINAL_SIZE_HEIGHT = "original-size-height";
    private static final String ROTATED_SIZE_WIDTH = "rotated-size-width";
    private static final String ROTATED_SIZE_HEIGHT = "rotated-size-height";
    private static final String CROP_SET_LIST = "crop-set-list";
    private static final String CROP_SET = "crop-set";
    private static final String CROP_SET_ID = "crop-set-id";
    private static final String CROP_SET_TYPE = "crop-set-type";
    private static final String CROP_SET_X0 = "crop-set-x0";
    private static final String CROP_SET_Y0 = "crop-set-y0";
    private static final String CROP_SET_WIDTH = "crop-set-width";
    private static final String CROP_SET_HEIGHT = "crop-set-height";
    private static final String CROP_SET_ROTATION = "crop-set-rotation";
    private static final String CROP_SET_PARENT = "crop-set-parent";
    private static final String CROP_SET_IMAGE_SIZE_ID = "crop-set-image-size-id";

    /**
     * Names of the image-sizes block; QTY_ATTR holds the same text as QTY but is used for the
     * per-crop-set quantity element rather than the order total.
     */
    private static final String IMAGE_SIZES = "image-sizes";
    private static final String IMAGE_SIZE = "image-size";
    private static final String SIZE_ID = "size-id";
    private static final String WIDTH = "width";
    private static final String HEIGHT = "height";
    private static final String QTY_ATTR = "qty";
    /**
     * Built once in initialize with external entities and external DTD loading switched off;
     * reused to parse template files in writeImageInfo and to create the scratch documents in
     * writeTemplateInfo.
     */
    private DocumentBuilder documentBuilder = null;
    /**
     * Passed to TemplatePanel2 in computeScaleFactors, where each template is rebuilt as layers so
     * its image areas can be measured.
     */
    private CompositeEditor flushSource = null;
    private OrderImageFiles studioSystem;
    private Lab settings;
    /**
     * When true, writeOrderBody adds a drop-ship block; it is false until setDropShip is called.
     */
    boolean dropShip = false;

    /**
     * Maps an entry name (template key, image getName3() or bare file name) to the 1-based number
     * of the part it was written into. The add methods consult it to avoid copying anything twice,
     * and the image-info writers use it for the in-order element.
     */
    Map orderedEntries = null;
    /**
     * zipFiles, fileStreams and zipStreams are parallel lists: the part at position n is the file
     * title_Part<n>.zip with its file stream and zip stream, added together by startNewPart.
     */
    List zipFiles = null;
    List fileStreams = null;
    List zipStreams = null;

    /**
     * Maps an image storage key to a Double scale factor; filled only by computeScaleFactors, and
     * needsScaling and addImage read it for every image, so that method must succeed before any
     * addImage call.
     */
    Map scaleFactors = null;

    /**
     * Set to partIndex each time addFile copies a file; cancelOrder closes only this many zip
     * streams from the front of zipStreams, so while it is still -1 no zip stream is closed there.
     */
    long committedParts = -1;
    /**
     * Zero-based index of the current part, equal to the number of parts that existed before it
     * was opened; -1 until the first startNewPart.
     */
    long partIndex = -1;
    /**
     * Created lazily by getOrderFolder and reused for every part; cancelOrder deletes it as the
     * last step.
     */
    File orderFolder = null;


    /**
     * The part that new entries are copied into, with its two streams; startNewPart replaces all
     * three together, and only when the new zip stream was opened.
     */
    File currentPartFile = null;
    FileOutputStream currentFileStream = null;
    ZipOutputStream currentZipStream = null;

    /**
     * Size in bytes of the shared copy buffer used by copyFileIntoZip; a file is copied in chunks
     * of at most this many bytes.
     */
    private static final int BUFFER_SIZE = 1024;

    /**
     * A factor below 1.0 means the image is larger than its biggest use in any template and should
     * be shrunk; a factor of exactly 1.0 or above leaves the file as it is. An image whose storage
     * key has no entry in scaleFactors cannot be unboxed here.
     */
    private boolean needsScaling(ImageData image) {
        if (((Double) scaleFactors.get(image.getStorageKey())).doubleValue() < 1.0)
            return true;
        return false;
    }

    public File getPartFile() {
        return currentPartFile;
    }

    protected final OrderImageFiles getStudioSystem() {
        return studioSystem;
    }

    protected final Lab getSettings() {
        return settings;
    }

    protected final CompositeEditor getFlushSource() {
        return flushSource;
    }

    protected final DocumentBuilder getDocumentBuilder() {
        return documentBuilder;
    }

    protected final FileOutputStream getCurrentFileStream() {
        return currentFileStream;
    }

    protected final ZipOutputStream getCurrentZipStream() {
        return currentZipStream;
    }

    protected final File getCurrentFile() {
        return currentPartFile;
    }

    /**
     * Reads the on-disk length of the current part, which is how addFile and addImage decide when
     * to start a new part; it needs startNewPart to have set currentPartFile.
     */
    protected final long getCurrentFileLength() {
        return currentPartFile.length();
    }

    /**
     * Converts the zero-based partIndex into the 1-based part number stored in orderedEntries and
     * written as number-order-files. Before any part is opened, partIndex is -1 and this returns
     * 0; with parts 0, 1 and 2 open it returns 3.
     */
    protected final long getNextPartIndex() {
        return partIndex + 1;
    }

    public void setDropShip(boolean dropShip) {
        this.dropShip = dropShip;

    }

    public boolean isDropShip() {
        return dropShip;
    }

    /**
     * The order header values come from fields inherited from CoreEntry: the order number from
     * ownerId, the time stamp from id and the order type from description.
     */
    private final String getOrderNumber() {
        return String.valueOf(ownerId);
    }

    private final String getOrderName() {
        return title;
    }

    private final String getTimeStamp() {
        return String.valueOf(id);
    }

    private final String getOrderType() {
        return String.valueOf(description);
    }

    private final String getOrderId() {
        return "";
    }

    private final String getFileVersion() {
        return "2.4";
    }

    private final String getLpVersion() {
        return SystemPreferences.versionName;
    }

    /**
     * Encodes the text as a UTF-8 URL form value, so "Smith & Co" becomes "Smith+%26+Co". If the
     * encoding is reported as unsupported, the stack trace is printed and the input is returned
     * unchanged.
     */
    private final String urlEncode(String output) {
        try {
            output = URLEncoder.encode(output, "UTF-8");
        } catch (UnsupportedEncodingException ex) {
            ex.printStackTrace(System.err);
        }
        return output;
    }

    private final String getProjectName() {
        return urlEncode(getStudioSystem().getProjectName());
    }

    private final String getJobType(FolioDesign design) {
        return design.getProductType().getTypeName();
    }

    private final String getUid() {
        return FeatureFlags.getPhotographerId();
    }

    private final String getStudioName() {
        return urlEncode(SystemPreferences.getStudioName());
    }

    private final String getAccountPassword() {
        return getSettings().getPhotographerPassword();
    }

    private final String getAccountNumber(FolioLayout layout) {
        return layout.getLabAccountNumber();
    }

    private final String getContactName(FolioLayout layout) {
        return layout.getStudioContactName();
    }

    private final String getEmail(FolioLayout layout) {
        return layout.getEmailAddress();
    }

    private final String getPhone(FolioLayout layout) {
        return layout.getPhoneNumber();
    }

    private final String getNotes(FolioLayout layout) {
        return layout.getNotesToLab();
    }

    private String getDropShipService() {
        return "";
    }

    private String getDropShipFile() {
        return "";
    }

    /**
     * The pixel count goes through its string form into a Double and back to int, so any
     * fractional part is dropped: 2400.7 becomes 2400. The rotated-size getters below use the same
     * width and height as the original-size ones.
     */
    private String getOriginalWidth(FolioLayout layout, FolioDesign design) {
        return String.valueOf((new Double(String.valueOf(design.getWidthPixels()))).intValue());
    }

    private String getOriginalHeight(FolioLayout layout, FolioDesign design) {
        return String.valueOf((new Double(String.valueOf(design.getHeightPixels()))).intValue());
    }

    private String getRotatedWidth(FolioLayout layout, FolioDesign design) {
        return String.valueOf((new Double(String.valueOf(design.getWidthPixels()))).intValue());
    }

    private String getRotatedHeight(FolioLayout layout, FolioDesign design) {
        return String.valueOf((new Double(String.valueOf(design.getHeightPixels()))).intValue());
    }

    /**
     * Image sizes come from two sources: the original dimensions from getOrigSize() and the
     * rotated dimensions from getSize().
     */
    private String getImageWidth(ImageData image) {
        return String.valueOf(image.getOrigSize().width);
    }

    private String getImageHeight(ImageData image) {
        return String.valueOf(image.getOrigSize().height);
    }

    private String getRotatedImageWidth(ImageData image) {
        return String.valueOf(image.getSize().width);
    }

    private String getRotatedImageHeight(ImageData image) {
        return String.valueOf(image.getSize().height);
    }

    /**
     * initialize runs before flushSource is assigned, so initialize must not read the flush
     * source; the source is only needed later by computeScaleFactors.
     */
    public OrderExporter(long projectId, String orderTitle, String orderDescription, CompositeEditor source, OrderImageFiles files) throws DesignException {
        super(projectId, orderTitle, orderDescription);
        initialize(orderTitle, orderDescription, files);
        flushSource = source;
    }

    /**
     * Sets up the per-order collections and the XML parser; a parser that cannot be configured
     * becomes a DesignException, so the constructor fails instead of returning an exporter that
     * cannot parse templates.
     */
    private final void initialize(String orderTitle, String orderDescription, OrderImageFiles files) throws DesignException {
        description = orderDescription;
        studioSystem = files;
        settings = ImageMain.instance.getLab();

        zipFiles = new LinkedList();
        fileStreams = new LinkedList();
        zipStreams = new LinkedList();
        orderedEntries = new HashMap();

        if (zipFiles == null || fileStreams == null || zipStreams == null || orderedEntries == null)
            throw new DesignException("FolioGenerator failed to construct...");

        // Create the xml item (document) builder.
        try {

            if (false)
                throw new DesignException("DigitalOrder exception: Failed to create scale-image path.");

            // setFeature throws ParserConfigurationException when the JAXP implementation does not
            // recognise a feature name; the catch below turns that into a DesignException.
            DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory.newInstance();
            // Do not resolve external entities or DTDs of parsed templates.
            docBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            docBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            docBuilderFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            documentBuilder = docBuilderFactory.newDocumentBuilder();
        } catch (NullPointerException npe) {
            npe.printStackTrace(System.err);
            throw new DesignException("DigitalOrder exception: " + npe);

        } catch (ParserConfigurationException pce) {
            pce.printStackTrace(System.err);
            throw new DesignException("DigitalOrder exception: " + pce);
        }

    }

    /**
     * Opens the next zip part and makes it the current target. The new index is the number of
     * parts already listed, so parts are numbered 0, 1, 2 in the order they are opened; for title
     * "Smith" and index 2 the file is Smith_Part2.zip inside the order folder.
     */
    public boolean startNewPart(FolioLayout layout) {
        partIndex = zipFiles.size();

        File dataFile = null;
        FileOutputStream fileStream = null;
        ZipOutputStream zipStream = null;
        boolean success = false;


        // getOrderFolder creates the order folder on its first call, so the first part also
        // decides the folder name.
        dataFile = new File(getOrderFolder(layout), title + "_Part" + partIndex + ".zip");
        // The parent folder is created with a single mkdir if it is absent; if that fails, no
        // stream is opened and the method reports failure.
        if (dataFile != null && (dataFile.getParentFile().exists() || dataFile.getParentFile().mkdir())) {
            try {
                fileStream = new FileOutputStream(dataFile);
                if (fileStream != null) {
                    zipStream = new ZipOutputStream(fileStream);
                }
            } catch (FileNotFoundException fnfe) {
                dataFile = null;
                fileStream = null;
                zipStream = null;
                fnfe.printStackTrace(System.err);
            }
        } else {
            dataFile = null;
            fileStream = null;
            zipStream = null;
        }

        // Only a fully opened part replaces the current one and joins the lists, so on failure the
        // caller keeps writing to the previous part, and partIndex already points one past it.
        if (zipStream != null) {
            currentPartFile = dataFile;
            currentFileStream = fileStream;
            currentZipStream = zipStream;

            // Keep the data file and its streams for the final flush.
            zipFiles.add(dataFile);
            fileStreams.add(fileStream);
            zipStreams.add(zipStream);
            success = true;
        }

        return success;
    }

    /**
     * Completes the export: writes order.xml into every part, then closes the zip streams and file
     * streams, and records in the inherited comment field where the order went. Returns whether
     * the progress view is still running, so a failure anywhere here also reports false.
     */
    public boolean finishStreams(ProgressView progressView, FolioLayout layout, FolioDesign design) {

        if (progressView.isRunning()) {

            // Write the order file data to each zip file.

            try {
                for (Iterator zsi = zipStreams.iterator(); zsi.hasNext();) {
                    ZipOutputStream zipOut = (ZipOutputStream) zsi.next();

                    if (progressView.isRunning()) {
                        // Each part receives the same order.xml built from the same layout and
                        // design; a false result from writeOrderXml stops the progress view, and
                        // later parts are then closed without an order.xml.
                        progressView.andRunning(writeOrderXml(zipOut, layout, design));
                        // revision goes up once per part written, and writeImageInfo outputs its
                        // current value as an image's in-order element, so the value seen there
                        // depends on how many parts have already been written.
                        revision++;
                    }

                    // Streams are flushed and closed even after a stop, so that each zip is
                    // finished; an IOException here aborts the loop, leaving the remaining parts
                    // open.
                    zipOut.flush();
                    zipOut.close();

                }

            } catch (IOException ioe) {
                progressView.markStopped();
                System.err.println(" COULD NOT CLOSE DATA OUTPUT STREAM: " + ioe);
            }
        }

        // Runs only when every zip step succeeded; it flushes and closes the file streams and then
        // sets comment to the lab upload message in upload mode or to the order folder's absolute
        // path otherwise.
        if (progressView.isRunning()) {

            // Close all the file streams for final flush.
            try {
                for (Iterator fsi = fileStreams.iterator(); fsi.hasNext();) {
                    FileOutputStream fileOut = (FileOutputStream) fsi.next();
                    fileOut.flush();
                    fileOut.close();
                }


                if (layout.isUploadMode()) {
                    comment = new String("Order posted to " + getSettings().getLabName());
                } else {
                    comment = new String(getOrderFolder(layout).getAbsolutePath());
                }

            } catch (IOException ioe) {
                progressView.markStopped();
                System.err.println(" COULD NOT CLOSE FILE OUTPUT STREAM: " + ioe);

            }
        }

        return progressView.isRunning();
    }

    /**
     * Abandons the order: closes streams, deletes every part file and then the order folder.
     * success becomes false if any delete fails; an IOException while closing skips the deletes
     * and returns the value of success at that point.
     */
    public boolean cancelOrder() {
        boolean success = true;
        try {
            long count = committedParts;

            Iterator osi = zipStreams.iterator();
            // The loop stops at committedParts or at the end of the list, whichever comes first,
            // so with committedParts at 2 only the first two zip streams are closed here.
            for (long index = 0; index < count && osi.hasNext(); index++) {
                ZipOutputStream zipstream = (ZipOutputStream) osi.next();
                zipstream.close();
            }

            for (Iterator fsi = fileStreams.iterator(); fsi.hasNext();) {
                FileOutputStream filestream = (FileOutputStream) fsi.next();
                filestream.close();
            }

            // Part files are deleted only after their file streams were closed above; the folder
            // is deleted last, and File.delete removes only an empty directory.
            for (Iterator fsi = zipFiles.iterator(); fsi.hasNext();) {
                File oldFile = (File) fsi.next();
                success &= oldFile.delete();
            }

            if (orderFolder != null && orderFolder.exists())
                success &= orderFolder.delete();
        } catch (IOException e) {
            e.printStackTrace(System.err);
        }
        return success;

    }

    /**
     * Shared by every copyFileIntoZip call on this instance, so copies must not run concurrently
     * on one exporter.
     */
    private volatile byte[] copyBuffer = new byte[BUFFER_SIZE];
    private volatile int bytesRead;

    /**
     * Copies one file into the zip as an entry named origin. The copy loop checks the progress
     * view before every read, so a cancellation mid-copy still closes the entry, leaving it
     * holding only the bytes copied so far. A missing source file or an I/O error stops the
     * progress view.
     */
    protected void copyFileIntoZip(ProgressView progressView, ZipOutputStream zipOutput, File source, String origin) {
        ZipEntry fileEntry;
        if ((fileEntry = new ZipEntry(origin)) != null) {
            try {
                FileInputStream dataIn = new FileInputStream(source);
                zipOutput.putNextEntry(fileEntry);
                // Read/Write data
                while (progressView.isRunning() && (bytesRead = dataIn.read(copyBuffer)) > 0) {
                    zipOutput.write(copyBuffer, 0, bytesRead);
                }
                // The entry is closed only after the input is read to the end or the copy stopped;
                // the next putNextEntry then starts a fresh entry in the same zip.
                zipOutput.flush();
                dataIn.close();
                zipOutput.closeEntry();
            } catch (FileNotFoundException fnfe) {
                progressView.markStopped();
                fnfe.printStackTrace(System.err);
            } catch (IOException ioe) {
                progressView.markStopped();
                ioe.printStackTrace(System.err);
            }
        }
    }

    /*************  write the order document  ************/
    public boolean writeOrderXml(ZipOutputStream zipOutputStream, FolioLayout layout, FolioDesign design) {
        // Adds one order.xml entry to the given zip and writes the full order document into it
        // through XmlWriter. Any I/O, parse or transform error is printed and reported as false,
        // which finishStreams uses to stop the export.
        boolean success = false;
        ZipEntry xmlEntry;

        try {

            if ((xmlEntry = new ZipEntry("order.xml")) != null) {
                zipOutputStream.putNextEntry(xmlEntry);

                XmlWriter writer = new XmlWriter(zipOutputStream);
                writer.writeXmlDeclaration();
                writeOrderBody(layout, design, writer);
                writer.flushWriter();
                success = true;
            }
        } catch (IOException ioe) {
            ioe.printStackTrace();
        } catch (SAXException se) {
            se.printStackTrace();
        } catch (ParserConfigurationException pce) {
            pce.printStackTrace();
        } catch (TransformerException te) {
            te.printStackTrace();
        }
        return success;
    }

    /**
     * Writes the lab-prints-order root in a fixed order: format versions, order header, studio,
     * user, optional drop-ship, project, size totals, one image-info block per design entry, and
     * finally the order services. All values come from the layout, the design and the exporter
     * state at the time of the call.
     */
    public void writeOrderBody(FolioLayout layout, FolioDesign design, XmlWriter writer) throws IOException, SAXException, ParserConfigurationException, TransformerException {
        writer.startElement(LAB_PRINTS_ORDER, null);
        writer.newLine();
        // Write the document version and format.
        writer.writeElement(ORDER_FILE_VERSION, getFileVersion(), null);
        writer.writeElement(LP_VERSION, getLpVersion(), null);
        // The header includes number-order-files, so order.xml must be written only after the last
        // part has been opened, as finishStreams does.
        writeOrderHeader(writer);
        writeStudioInfo(writer, layout);
        writeUserInfo(writer, layout);
        writeDropShip(writer, layout);
        writeProjectInfo(writer, design);
        writeSizeTotals(layout, design, writer);
        // Write scaled image data and unique components data to the xml document.
        writeImages(layout, design, writer);
        writeOrderServices(layout, design, writer);
        writer.endElement(LAB_PRINTS_ORDER);
    }

    /**
     * The order name is URL-encoded by XmlWriter's own urlEncode, while the project and studio
     * names use this class's urlEncode.
     */
    private void writeOrderHeader(XmlWriter writer) throws IOException {
        writer.writeElement(ORDER_NUMBER, getOrderNumber(), null);
        writer.writeElement(ORDER_NAME, writer.urlEncode(getOrderName()), null);
        writer.writeElement(ORDER_TIME_STAMP, getTimeStamp(), null);
        writer.writeElement(ORDER_TYPE, getOrderType(), null);
        writer.writeElement(ORDER_ID, getOrderId(), null);
        // With parts 0 to 2 open, partIndex is 2 and this element reads 3, the total number of zip
        // parts in the order.
        writer.writeElement("number-order-files", String.valueOf(getNextPartIndex()), null);
    }

    /**
     * Writes a lab-order-services block only when the design has at least one service; each
     * service becomes an order-service with its option id and name, marked order-level-only with
     * an empty sizes element.
     */
    private void writeOrderServices(FolioLayout layout, FolioDesign design, XmlWriter writer) throws IOException {
        // Write order services only if they are found.
        Map orderServices = design.getServices();
        if (orderServices.size() > 0) {

            writer.startElement(LAB_ORDER_SERVICES, null);

            for (Iterator hsi = orderServices.values().iterator(); hsi.hasNext();) {
                writer.startElement(ORDER_SERVICE, null);

                FolioCatalog.FolioServiceItem hoi =
                        (FolioCatalog.FolioServiceItem) hsi.next();
                writer.writeElement(ID, hoi.getOptionId(), null);
                writer.writeElement(DESCRIPTION, hoi.getName(), null);
                writer.writeElement(ORDER_LEVEL_ONLY, "true", null);
                writer.writeElement(ORDER_SERVICE_SIZES, "", null);
                writer.endElement(ORDER_SERVICE);
            }

            writer.endElement(LAB_ORDER_SERVICES);
        }
    }

    private void writeProjectInfo(XmlWriter writer, FolioDesign design) throws IOException {
        writer.writeElement(PROJECT_NAME, getProjectName(), null);
        writer.writeElement(JOB_TYPE, getJobType(design), null);
    }

    /**
     * Studio name is URL-encoded; the account number, contact details and notes come straight from
     * the layout, and the account password from the lab settings.
     */
    private void writeStudioInfo(XmlWriter writer, FolioLayout layout) throws IOException {
        writer.writeElement(STUDIO_NAME, getStudioName(), null);
        writer.writeElement(ACCOUNT_NUMBER, getAccountNumber(layout), null);
        writer.writeElement(ACCOUNT_PASSWORD, getAccountPassword(), null);
        writer.writeElement(STUDIO_CONTACT_NAME, getContactName(layout), null);
        writer.writeElement(EMAIL_ADDRESS, getEmail(layout), null);
        writer.writeElement(PHONE_NUMBER, getPhone(layout), null);
        writer.writeElement(NOTES, getNotes(layout), null);
    }

    private void writeUserInfo(XmlWriter writer, FolioLayout layout) throws IOException {
        writer.writeElement(UID, getUid(), null);
        // Writes the SystemPreferences low-res flag as the text true or false.
        writer.writeElement(WORKING_WITH_LOW_RES, String.valueOf(SystemPreferences.getWorkingWithLowRes()), null);
    }

    /**
     * Written only when setDropShip(true) was called; the drop-ship name, address, city, state and
     * zip elements are filled from the layout's identifier, title, description, file name, format
     * and status, and the service and file elements are left empty.
     */
    private void writeDropShip(XmlWriter writer, FolioLayout layout) throws IOException {
        if (isDropShip()) {
            writer.startElement(DROP_SHIP, null);
            writer.writeElement(DROP_SHIP_NAME, layout.getLayoutIden(), null);
            writer.writeElement(DROP_SHIP_ADDRESS_1, layout.getLayoutTitle(), null);
            writer.writeElement(DROP_SHIP_ADDRESS_2, layout.getLayoutDescription(), null);
            writer.writeElement(DROP_SHIP_CITY, layout.getLayoutFileName(), null);
            writer.writeElement(DROP_SHIP_STATE, layout.getLayoutFormat(), null);
            writer.writeElement(DROP_SHIP_ZIP, layout.getLayoutStatus(), null);
            writer.writeElement(DROP_SHIP_SERVICE, getDropShipService(), null);
            writer.writeElement(DROP_SHIP_FILE, getDropShipFile(), null);
            writer.endElement(DROP_SHIP);
        }
    }

    /**
     * total-images and the qty inside size-totals are the same number, sheet count times quantity;
     * the size is the description of the design's proof size.
     */
    private void writeSizeTotals(FolioLayout layout, FolioDesign design, XmlWriter writer) throws IOException {
        writer.writeElement(TOTAL_IMAGES, getTotalImages(layout), null);
        // Write the SIZE-TOTALS data.
        writer.startElement(SIZE_TOTALS, null);
        writer.writeElement(SIZE, getSizeTotal(design), null);
        writer.writeElement(QTY, getQtyTotal(layout), null);
        writer.endElement(SIZE_TOTALS);
    }

    private String getImageName(ImageData image) {
        return image.getName3();
    }

    /**
     * The composite's name is the text of the template's Description child plus ".comp", so "Page
     * 1" becomes "Page 1.comp".
     */
    private String getCompName(Element template) {
        return XmlUtils.getChildText(template, "Description") + ".comp";
    }

    /**
     * Walks the layout's named design entries: an ImageData becomes one image-info block with its
     * layout quantity, a DOM Document becomes the blocks for its component images followed by its
     * own block, and any other value is skipped.
     */
    private void writeImages(FolioLayout layout, FolioDesign design, XmlWriter writer) throws IOException, SAXException, ParserConfigurationException, TransformerException {

        for (Iterator ni = layout.designEntryIterator(); ni.hasNext();) {
            Map.Entry namedEntry = (Map.Entry) ni.next();
            String entryName = (String) namedEntry.getKey();
            Object entryData = namedEntry.getValue();

            if (entryData instanceof ImageData) {
                writeImageInfo(entryName, (ImageData) entryData, layout, design, writer, true);
            } else if (entryData instanceof Document) {
                writeTemplateInfo(entryName, (Document) entryData, layout, design, writer);
            }
        }
    }

    /**
     * Writes one image-info block for an image. isDocument decides whether its image sizes carry
     * the layout quantity or zero. When the image is itself a template, the template file stored
     * for entryName is parsed again from disk, its image links are rewritten, and its
     * DigitalTemplate element is embedded.
     */
    private void writeImageInfo(String entryName, ImageData image, FolioLayout layout, FolioDesign design, XmlWriter writer, boolean isDocument) throws IOException, SAXException, ParserConfigurationException, TransformerException {

        writer.startElement(IMAGE_INFO, null);
        // Write the IMAGE-INFO data.
        writer.writeElement(NAME, getImageName(image), null);
        writer.writeElement(ORIGINAL_SIZE_WIDTH, getImageWidth(image), null);
        writer.writeElement(ORIGINAL_SIZE_HEIGHT, getImageHeight(image), null);
        writer.writeElement(ROTATED_SIZE_WIDTH, getRotatedImageWidth(image), null);
        writer.writeElement(ROTATED_SIZE_HEIGHT, getRotatedImageHeight(image), null);
        // The in-order element appears only if entryName was copied into a part; for an image its
        // value is the revision counter, not the part number kept in orderedEntries.
        if (orderedEntries.containsKey(entryName))
            writer.writeElement(IN_ORDER, String.valueOf(revision), null);
        // Write the CROP-SET-LIST data.
        writeCropSets(image, layout, design, writer);
        // Write the IMAGE-SIZES data.
        writeImageSizes(image, layout, design, writer, isDocument);
        // Write the CROP-EVENTS data.
        writer.startElement(EVENTS, null);
        // Each event string of the image is written as its own event element inside events, in
        // list order; an empty list leaves an empty events element.
        for (Iterator evi = image.getEventList().iterator(); evi.hasNext();) {
            writer.writeElement(EVENT, (String) evi.next(), null);
        }
        writer.endElement(EVENTS);
        if (image.isTemplate()) {
            File layoutFile = layout.getTemplateFile(entryName);

            if (layoutFile != null && layoutFile.exists()) {
                File templatePath = layout.getTemplateFile(entryName);
                if (templatePath != null) {
                    // The template is parsed afresh on every call, so rewriting its links does not
                    // touch the layout's stored data and the next part's order.xml starts again
                    // from the file.
                    Document extrTemplateFile = getDocumentBuilder().parse(templatePath);
                    replaceImageLinks(extrTemplateFile);
                    Element order = (Element) extrTemplateFile.getElementsByTagName("DigitalTemplate").item(0);
                    if (order != null) {
                        writer.writeNode(order);
                    }
                }
            }
        }
        writer.endElement(IMAGE_INFO);
    }

    /**
     * Writes the blocks for one composite: first an image-info for every non-template image its
     * Image elements refer to, then the composite's own image-info using the design's pixel size,
     * the page crop set and the layout quantity, and finally a copy of its DigitalTemplate with
     * rewritten image links.
     */
    private void writeTemplateInfo(String entryName, Document template, FolioLayout layout, FolioDesign design, XmlWriter writer) throws IOException, SAXException, ParserConfigurationException, TransformerException {

        writeImageEntries(entryName, template, layout, design, writer);

        // Only the first DigitalTemplate element of the document is used, both for the composite
        // name and later for the embedded copy.
        Element digitalOrderTemplate = (Element) template.getElementsByTagName("DigitalTemplate").item(0);

        writer.startElement(IMAGE_INFO, null);
        // Write the IMAGE-INFO data.
        writer.writeElement(NAME, getCompName(digitalOrderTemplate), null);

        // A set design flag swaps the axes: a 3000 by 2400 pixel design is written as 2400 wide
        // and 3000 high, matching the crop type swap done in getCropSetType.
        if (layout.getDesignFlag(entryName)) {
            writer.writeElement(ORIGINAL_SIZE_WIDTH, getOriginalHeight(layout, design), null);
            writer.writeElement(ORIGINAL_SIZE_HEIGHT, getOriginalWidth(layout, design), null);
            writer.writeElement(ROTATED_SIZE_WIDTH, getRotatedHeight(layout, design), null);
            writer.writeElement(ROTATED_SIZE_HEIGHT, getRotatedWidth(layout, design), null);
        } else {
            writer.writeElement(ORIGINAL_SIZE_WIDTH, getOriginalWidth(layout, design), null);
            writer.writeElement(ORIGINAL_SIZE_HEIGHT, getOriginalHeight(layout, design), null);
            writer.writeElement(ROTATED_SIZE_WIDTH, getRotatedWidth(layout, design), null);
            writer.writeElement(ROTATED_SIZE_HEIGHT, getRotatedHeight(layout, design), null);
        }
        // Unlike plain images, the composite's in-order value is the 1-based part number that
        // addTemplate recorded for this entry.
        if (orderedEntries.containsKey(entryName))
            writer.writeElement(IN_ORDER, String.valueOf(orderedEntries.get(entryName)), null);
        // Write the CROP-SET data.
        writeTemplateCropSet(entryName, layout, design, writer);
        // Write the IMAGE-SIZES data.
        writeTemplateImageSizes(layout, design, writer);
        // replaceImageLinks rewrites a copy of the layout's Document, and finishStreams writes
        // order.xml once per part. The layout's own Document keeps its image ids, so every pass
        // can look them up again.
        Document linkedTemplate = getDocumentBuilder().newDocument();
        linkedTemplate.appendChild(linkedTemplate.importNode(template.getDocumentElement(), true));
        replaceImageLinks(linkedTemplate);

        Element order = (Element) linkedTemplate.getElementsByTagName("DigitalTemplate").item(0);
        if (order != null) {
            writer.writeNode(order);
        }
        writer.endElement(IMAGE_INFO);
    }

    private String getCropSetId(CropSet item) {
        return String.valueOf(item.getCropSetId());
    }

    private String getCropX(CropSet item) {
        return String.valueOf(item.getCropRect().getX());
    }

    private String getCropY(CropSet item) {
        return String.valueOf(item.getCropRect().getY());
    }

    private String getCropWidth(CropSet item) {
        return String.valueOf(item.getCropRect().getWidth());
    }

    private String getCropHeight(CropSet item) {
        return String.valueOf(item.getCropRect().getHeight());
    }

    private String getCropType(CropSet item) {
        return String.valueOf(item.getType());
    }

    /** Page crop type, swapped between 1 and 2 when the entry's design flag is set. */
    private String getCropSetType(String entryKey, FolioLayout layout) {
        // Any type other than 1 becomes 1 when the flag is set, so a type of 3 is written as 1.
        String value = String.valueOf(layout.getPageLayout().getType());
        if (layout.getDesignFlag(entryKey)) {
            if (layout.getPageLayout().getType() == 1)
                value = String.valueOf(2);
            else
                value = String.valueOf(1);
        }
        return value;
    }

    private String getCropRotation(CropSet item) {
        return String.valueOf(item.getRotation());
    }

    private String getCropParent(CropSet item) {
        return String.valueOf(item.getParentId());
    }

    /**
     * Every crop set is written with an order-number of 1.
     */
    private String getCropOrder(CropSet item) {
        return String.valueOf(1);
    }

    /**
     * Size total, size id, size key, width and height all come from the design's proof size, so
     * every crop set and image size in one order refers to the same print size; size id and size
     * key are the same value.
     */
    private String getSizeTotal(FolioDesign design) {
        return String.valueOf(design.getProofSize().getDescription());
    }

    private String getSizeId(FolioDesign design) {
        return String.valueOf(design.getProofSize().getId());
    }

    private String getSizeKey(FolioDesign design) {
        return String.valueOf(design.getProofSize().getId());
    }

    private String getSizeWidth(FolioDesign design) {
        return String.valueOf(design.getProofSize().getWidth());
    }

    private String getSizeHeight(FolioDesign design) {
        return String.valueOf(design.getProofSize().getHeight());
    }

    /**
     * Total number of images to be printed.
     *
     * @param layout
     * @return String - the total number of images to be printed
     */
    private String getTotalImages(FolioLayout layout) {
        // For example 4 sheets at quantity 5 give 20.
        return String.valueOf(layout.getSheetCount() * layout.getQuantity());
    }

    /**
     * Total quantity of images to be printed
     *
     * @param layout
     * @return String The total quantity of images to be printed
     */
    private String getQtyTotal(FolioLayout layout) {
        return String.valueOf(layout.getSheetCount() * layout.getQuantity());
    }

    /**
     * Per-image quantity is the layout quantity alone, without the sheet count, so with 4 sheets
     * at quantity 5 an image size reads 5 while total-images reads 20.
     */
    private String getImageQty(FolioLayout layout) {
        return String.valueOf(layout.getQuantity());
    }

    /**
     * Writes one crop-set element per crop set of the image, with the crop rectangle's origin and
     * size, rotation and parent id, all tied to the design's single proof size id.
     */
    private void writeCropSets(ImageData image, FolioLayout layout, FolioDesign design, XmlWriter writer) throws IOException {

        // Create the crop-set-list element and start writing its crop-set elements.
        writer.startElement(CROP_SET_LIST, null);
        for (Iterator csi = image.getCropSets().iterator(); csi.hasNext();) {
            writer.startElement(CROP_SET, null);
            CropSet item = (CropSet) csi.next();
            writer.writeElement(CROP_SET_ID, getCropSetId(item), null);
            writer.writeElement(CROP_SET_TYPE, getCropType(item), null);
            writer.writeElement(CROP_SET_X0, getCropX(item), null);
            writer.writeElement(CROP_SET_Y0, getCropY(item), null);
            writer.writeElement(CROP_SET_WIDTH, getCropWidth(item), null);
            writer.writeElement(CROP_SET_HEIGHT, getCropHeight(item), null);
            writer.writeElement(CROP_SET_ROTATION, getCropRotation(item), null);
            writer.writeElement(CROP_SET_PARENT, getCropParent(item), null);
            writer.writeElement(ORDER_NUMBER, getCropOrder(item), null);
            writer.writeElement(CROP_SET_IMAGE_SIZE_ID, getSizeId(design), null);
            writer.endElement(CROP_SET);
        }
        // Close the crop-set-list element.
        writer.endElement(CROP_SET_LIST);
    }

    /**
     * A composite gets exactly one crop set, built from the layout's page layout; its type comes
     * from getCropSetType so that it follows the design-flag swap, while the rectangle values are
     * written unchanged.
     */
    private void writeTemplateCropSet(String entryName, FolioLayout layout, FolioDesign design, XmlWriter writer) throws IOException {

        // Create the crop-set-list element and write its single crop-set element.
        writer.startElement(CROP_SET_LIST, null);
        writer.startElement(CROP_SET, null);
        writer.writeElement(CROP_SET_ID, getCropSetId(layout.getPageLayout()), null);
        writer.writeElement(CROP_SET_TYPE, getCropSetType(entryName, layout), null);
        writer.writeElement(CROP_SET_X0, getCropX(layout.getPageLayout()), null);
        writer.writeElement(CROP_SET_Y0, getCropY(layout.getPageLayout()), null);
        writer.writeElement(CROP_SET_WIDTH, getCropWidth(layout.getPageLayout()), null);
        writer.writeElement(CROP_SET_HEIGHT, getCropHeight(layout.getPageLayout()), null);
        writer.writeElement(CROP_SET_ROTATION, getCropRotation(layout.getPageLayout()), null);
        writer.writeElement(CROP_SET_PARENT, getCropParent(layout.getPageLayout()), null);
        writer.writeElement(ORDER_NUMBER, getCropOrder(layout.getPageLayout()), null);
        writer.writeElement(CROP_SET_IMAGE_SIZE_ID, getSizeId(design), null);
        writer.endElement(CROP_SET);
        // Close the crop-set-list element.
        writer.endElement(CROP_SET_LIST);
    }

    /**
     * Writes one image-size element per crop set, keyed by the crop set id attribute, each with
     * the proof size's id, width and height. isLeaf is true for entries ordered on their own and
     * false for images written as parts of a composite, whose quantity is then 0.
     */
    private void writeImageSizes(ImageData image, FolioLayout layout, FolioDesign design, XmlWriter writer, boolean isLeaf) throws IOException {
        // Create the image-sizes element and write an image-size element per crop set.
        writer.startElement(IMAGE_SIZES, null);
        for (Iterator csi = image.getCropSets().iterator(); csi.hasNext();) {

            AttributesImpl imageAttributes = new AttributesImpl();
            CropSet item = (CropSet) csi.next();
            imageAttributes.addAttribute(null, CROP_SET_ID, CROP_SET_ID, null, getCropSetId(item));
            writer.startElement(IMAGE_SIZE, imageAttributes);
            writer.writeElement(SIZE_ID, getSizeKey(design), null);
            writer.writeElement(WIDTH, getSizeWidth(design), null);
            writer.writeElement(HEIGHT, getSizeHeight(design), null);
            // The quantity component always gets written.
            if (isLeaf)
                writer.writeElement(QTY_ATTR, getImageQty(layout), null);
            else
                writer.writeElement(QTY_ATTR, "0", null);
            writer.endElement(IMAGE_SIZE);
        }
        // Close the image-sizes element.
        writer.endElement(IMAGE_SIZES);
    }

    /**
     * The composite's single image-size uses the page layout's crop set id and always carries the
     * layout quantity.
     */
    private void writeTemplateImageSizes(FolioLayout layout, FolioDesign design, XmlWriter writer) throws IOException {
        // Create the image-sizes element and write its single image-size element.
        writer.startElement(IMAGE_SIZES, null);
        AttributesImpl imageAttributes = new AttributesImpl();
        imageAttributes.addAttribute(null, CROP_SET_ID, CROP_SET_ID, null, getCropSetId(layout.getPageLayout()));
        writer.startElement(IMAGE_SIZE, imageAttributes);
        writer.writeElement(SIZE_ID, getSizeKey(design), null);
        writer.writeElement(WIDTH, getSizeWidth(design), null);
        writer.writeElement(HEIGHT, getSizeHeight(design), null);
        writer.writeElement(QTY_ATTR, getImageQty(layout), null);
        writer.endElement(IMAGE_SIZE);
        // Close the image-sizes element.
        writer.endElement(IMAGE_SIZES);
    }

    /**
     * Returns the order folder, creating it on the first call; later calls return the same folder,
     * or retry creation if the earlier attempt left it null.
     */
    public File getOrderFolder(FolioLayout layout) {
        if (orderFolder == null) {
            // Name and number run together and a counter is appended: for name "Smith" and number
            // 42 the first candidate is Smith420, then Smith421 if that exists.
            String orderFolderName = getOrderName() + getOrderNumber();
            int count = 0;
            File addressFolder = null;

            // Get the User's Work Directory
            if (layout.isUploadMode()) {
                addressFolder = SystemPreferences.getUploadsDir();
            } else {
                addressFolder = SystemPreferences.getOrderFileDir();
            }

            // Falls back to the default directory when the preferred upload or order folder is
            // unset, missing or not a directory.
            if (addressFolder == null || !addressFolder.exists() || !addressFolder.isDirectory() || addressFolder.mkdirs()) {
                addressFolder = FileUtils.getDefaultDirectory();
            }

            // Find an unused directory.
            do {
                orderFolder = new File(addressFolder, orderFolderName + count++);
            } while (orderFolder.exists());
            // On failure to create the folder, orderFolder stays null and this call returns null.
            if (!orderFolder.mkdirs()) {
                orderFolder = null;
            }
        }

        return orderFolder;
    }

    /**
     * Adds a composite and every file its layers need. The template key is recorded first with the
     * current part number, so a repeated call with the same key does nothing, and the composite's
     * in-order value is the part that was current when it started even if its files spill into
     * later parts.
     */
    public boolean addTemplate(ProgressView progressView, FolioLayout layout, String entryKey, Document entryData) {
        if (entryData != null && !orderedEntries.containsKey(entryKey)) {

            orderedEntries.put(entryKey, Long.valueOf(String.valueOf(getNextPartIndex())));

            // A null result means a layer file or image was missing; andRunning(false) then stops
            // the progress view, and because the loop tests isRunning before hasNext, the null
            // iterator is never used.
            Collection imageFiles = collectLayerFiles(entryKey, entryData, layout.getWorkFolder());

            for (Iterator i = progressView.andRunning(imageFiles != null) ? imageFiles.iterator() : null; progressView.isRunning() && i.hasNext();) {
                Object entryValue = i.next();
                if (entryValue instanceof ImageData) {
                    ImageData entry = (ImageData) entryValue;
                    // Layer images are skipped by getName3() and plain files by their bare name,
                    // so an image or file already placed by any earlier entry is not copied a
                    // second time.
                    if (!orderedEntries.containsKey(entry.getName3()))
                        progressView.andRunning(addImage(progressView, layout, entry));
                } else if (entryValue instanceof File) {
                    File entry = (File) entryValue;
                    if (!orderedEntries.containsKey(entry.getName()))
                        progressView.andRunning(addFile(progressView, layout, entry));
                }
            }
        }

        return progressView.isRunning();
    }

    /**
     * Copies one plain file into the order under its bare file name, starting a new part first
     * when it would reach the layout's size limit. Two different files with the same name are
     * stored once, because the name is the key.
     */
    private boolean addFile(ProgressView progressView, FolioLayout layout, File entryFile) {
        progressView.setProgressText(entryFile.getName());

        // The test compares the file's length plus the current part's on-disk length with the
        // limit: with a limit of 100 MB, a part at 95 MB and a 6 MB file, 101 is not below 100, so
        // a new part is opened.
        if ((entryFile.length() + getCurrentFileLength()) >= layout.getSizeLimit()) {
            progressView.andRunning(startNewPart(layout));
        }
        if (progressView.isRunning() && !orderedEntries.containsKey(entryFile.getName())) {

            copyFileIntoZip(progressView, getCurrentZipStream(), entryFile, entryFile.getName());

            // Track the order entries.
            if (progressView.isRunning()) {
                // Only a completed copy updates committedParts and records the file, so a
                // cancelled copy leaves the name unrecorded.
                committedParts = partIndex;
                orderedEntries.put(entryFile.getName(), Long.valueOf(String.valueOf(getNextPartIndex())));
            }

        }

        return progressView.isRunning();
    }

    /**
     * Copies one project image into the current part under its getName3() name. The source file
     * goes through up to four steps (local backup, remote download, rotation, scaling); each
     * result is installed as the image's original file before the next step is asked and becomes
     * the file to copy. Afterwards temporary files are deleted and the image's original file is
     * restored.
     */
    public boolean addImage(ProgressView progressView, FolioLayout layout, ImageData imageRef) {
        progressView.setProgressText(imageRef.getName3());

        // The size check uses the original file's length before any substitution, so a scaled copy
        // can be smaller than what was checked.
        if (progressView.isRunning() && (imageRef.getOriginalFile().length() + getCurrentFileLength()) >= layout.getSizeLimit()) {
            progressView.andRunning(startNewPart(layout));
        }

        File originFile = imageRef.getOriginalFile();
        File targFile = originFile;
        File backupFile = null;
        File cachedFile = null;
        File rotatedFile = null;
        File scaledFile = null;

        // A located local backup is kept after the copy and becomes the image's original file at
        // the end.
        if (progressView.isRunning() && getStudioSystem().canUseLocalFile(imageRef)) {
            backupFile = getStudioSystem().locateImage(imageRef, progressView);
            if (progressView.andRunning(backupFile != null)) {
                imageRef.setOriginalFile(backupFile);
                targFile = backupFile;
            }
        }

        // A downloaded copy replaces whatever the previous step chose and is deleted after the
        // copy; a null download stops the export.
        if (progressView.isRunning() && getStudioSystem().canUseRemoteFile(imageRef)) {
            cachedFile = getStudioSystem().downloadImage(imageRef, progressView);
            if (progressView.andRunning(cachedFile != null)) {
                imageRef.setOriginalFile(cachedFile);
                targFile = cachedFile;
            }
        }

        // A rotated file takes over from the backup or download and is deleted after the copy.
        if (progressView.isRunning() && getStudioSystem().isRotatedImage(imageRef)) {
            rotatedFile = getStudioSystem().getRotatedFile(imageRef, progressView);
            if (progressView.andRunning(rotatedFile != null)) {
                imageRef.setOriginalFile(rotatedFile);
                targFile = rotatedFile;
            }
        }

        // Scaling uses the factor that computeScaleFactors recorded for this storage key; the
        // scaled file takes precedence over all earlier steps and is deleted after the copy.
        if (progressView.isRunning() && needsScaling(imageRef)) {
            scaledFile = getStudioSystem().createScaledFile(imageRef, progressView, ((Double) scaleFactors.get(imageRef.getStorageKey())).doubleValue());
            if (progressView.andRunning(scaledFile != null)) {
                imageRef.setOriginalFile(scaledFile);
                targFile = scaledFile;
            }
        }

        // For example, with a local backup B and a rotated file R, R is written into the zip, R is
        // deleted, and the image is left pointing at B.
        if (progressView.isRunning() && !orderedEntries.containsKey(imageRef.getName3())) {

            copyFileIntoZip(progressView, getCurrentZipStream(), targFile, imageRef.getName3());

            // Track the order entries.
            if (progressView.isRunning()) {
                orderedEntries.put(imageRef.getName3(), Long.valueOf(String.valueOf(getNextPartIndex())));
            }

        }

        // The backup file, when found, replaces the starting file as the value restored below, so
        // a later export finds the local copy directly.
        if (backupFile != null) {
            originFile = backupFile;
        }

        if (scaledFile != null) {
            scaledFile.delete();
        }

        if (rotatedFile != null) {
            rotatedFile.delete();
        }

        if (cachedFile != null) {
            cachedFile.delete();
        }

        // Restoring the original file is done even after a failure or cancellation, so the image
        // is never left pointing at a deleted temporary file.
        imageRef.setOriginalFile(originFile);

        // Step the progress bar
        if (progressView.isRunning())
            progressView.stepProgress(progressView.getProgress());
        return progressView.isRunning();
    }

    /**
     * Collects everything a composite's layers reference: ImageData for image areas of type-layer
     * layers and File objects for base images, masks and frames. Each file is searched in three
     * places: next to its recorded path, in destination, and in an Images folder beside
     * destination. Any missing item makes the whole result null. Duplicates are not removed here.
     */
    private ArrayList collectLayerFiles(String entryKey, Document document, File destination) {
        ArrayList results = new ArrayList();
        try {
            if (document != null) {
                // Layers are handled by the text of their LayerType child; a layer with any other
                // type adds nothing.
                NodeList layerNodes = document.getElementsByTagName("Layer");

                NodeList subNodes = null;
                Element layerElement = null;
                for (int n = 0; layerNodes != null && n < layerNodes.getLength(); n++) {
                    layerElement = (Element) layerNodes.item(n);
                    String layerType = XmlUtils.getChildText(layerElement, "LayerType");

                    File layerImage = null;
                    File layerMask = null;
                    File layerFrame = null;

                    // Frame layers contribute, for every FrameImageArea, the high-resolution base
                    // image and the optional alpha mask.
                    if (layerType.equals("type-frame")) {
                        subNodes = layerElement.getElementsByTagName("FrameImageArea");
                        for (int s = 0; s < subNodes.getLength(); s++) {
                            // Get the layer image.
                            String origLayerImage = XmlUtils.getChildText((Element) subNodes.item(s), "Image");
                            if (origLayerImage != null && !"".equals(origLayerImage)) {
                                layerImage = new File(origLayerImage);
                                // The base image is looked up under an HR_ prefix: for Image
                                // "/work/a/pic.jpg" and destination "/work/out" the candidates are
                                // /work/a/HR_pic.jpg, /work/out/HR_pic.jpg and
                                // /work/Images/HR_pic.jpg, in that order.
                                File scaleLayerImage = new File(layerImage.getParentFile(), "HR_" + layerImage.getName());
                                if (!scaleLayerImage.exists()) {
                                    scaleLayerImage = new File(destination, scaleLayerImage.getName());
                                    if (!scaleLayerImage.exists()) {
                                        scaleLayerImage = new File(new File(destination.getParent(), "Images"), scaleLayerImage.getName());
                                    }
                                }
                                // A base image found in none of the places raises DesignException,
                                // which the catch at the end turns into a null result for the
                                // whole template.
                                if (!scaleLayerImage.exists()) {
                                    System.err.println(" MISSING: Composite Frame-Image Layer Base File " + layerImage);
                                    throw new DesignException("Mask file for composite " + entryKey + " is missing.");
                                }
                                results.add(scaleLayerImage);
                            }
                            // Get the alpha mask.
                            String origLayerMask = XmlUtils.getChildText((Element) subNodes.item(s), "ImageMaskFile");
                            if (origLayerMask != null && !"".equals(origLayerMask)) {
                                layerMask = new File(origLayerMask);
                                // Masks keep their own name: the recorded path is tried as is
                                // before destination and the Images folder.
                                File scaleLayerMask = layerMask;
                                if (!scaleLayerMask.exists()) {
                                    scaleLayerMask = new File(destination, scaleLayerMask.getName());
                                    if (!scaleLayerMask.exists()) {
                                        scaleLayerMask = new File(new File(destination.getParent(), "Images"), scaleLayerMask.getName());
                                    }
                                }
                                if (!scaleLayerMask.exists()) {
                                    System.err.println(" MISSING: Composite Frame-Image Layer Mask File " + layerMask);
                                    throw new DesignException("Mask file for composite " + entryKey + " is missing.");
                                }
                                results.add(scaleLayerMask);
                            }
                        }
                    } else if (layerType.equals("type-layer")) {

                        // Image-layer areas contribute the project image itself plus up to four
                        // files: the image mask, the frame file with its _mask companion, and the
                        // opacity mask. Masks and frames are looked at only when the area names an
                        // image.
                        subNodes = layerElement.getElementsByTagName("ImageArea");
                        String imageName = null;
                        ImageData areaImage = null;

                        for (int s = 0; s < subNodes.getLength(); s++) {
                            // Get the layer image.
                            imageName = XmlUtils.getChildText((Element) subNodes.item(s), "Image");
                            if (imageName != null && !"".equals(imageName)) {

                                // Retrieve the proofing image object.
                                areaImage = getStudioSystem().getProject().getImageById(imageName);
                                // Image areas are returned as ImageData rather than files, so
                                // addTemplate sends them through addImage. A name unknown to
                                // getImageById fails the whole template.
                                if (areaImage == null) {
                                    System.err.println(" MISSING: Component Image Layer Image-Area Base Data - " + imageName);
                                    throw new DesignException("Base data for composite " + entryKey + " is missing.");
                                }

                                // The image is added as ImageData, not as a file, so addTemplate
                                // sends it through addImage and its substitution steps.
                                results.add(areaImage);

                                // Get the layer mask.
                                String origLayerMask = XmlUtils.getChildText((Element) subNodes.item(s), "ImageMaskFile");
                                if (origLayerMask != null && !"".equals(origLayerMask)) {
                                    layerMask = new File(origLayerMask);
                                    File scaleLayerMask = layerMask;
                                    if (!scaleLayerMask.exists()) {
                                        scaleLayerMask = new File(destination, scaleLayerMask.getName());
                                        if (!scaleLayerMask.exists()) {
                                            scaleLayerMask = new File(new File(destination.getParent(), "Images"), scaleLayerMask.getName());
                                        }
                                    }
                                    if (!scaleLayerMask.exists()) {
                                        System.err.println(" MISSING: Component Image Layer Image-Area Mask File - " + layerMask);
                                        throw new DesignException("Mask file for composite " + entryKey + " is missing.");
                                    }
                                    results.add(scaleLayerMask);
                                }
                                // Get the image frame.
                                String origLayerImage = XmlUtils.getChildText((Element) subNodes.item(s), "ImageFrameFile");
                                // A frame file always brings a companion named by appending _mask
                                // to its full path; both must exist in one of the three places.
                                if (origLayerImage != null && !"".equals(origLayerImage)) {
                                    layerImage = new File(origLayerImage);
                                    File scaleLayerImage = layerImage;
                                    if (!scaleLayerImage.exists()) {
                                        scaleLayerImage = new File(destination, scaleLayerImage.getName());
                                        if (!scaleLayerImage.exists()) {
                                            scaleLayerImage = new File(new File(destination.getParent(), "Images"), scaleLayerImage.getName());
                                        }
                                    }
                                    if (!scaleLayerImage.exists()) {
                                        System.err.println(" MISSING: Composite Image Layer Image-Frame Base File - " + layerImage);
                                        throw new DesignException("Mask file for composite " + entryKey + " is missing.");
                                    }
                                    results.add(scaleLayerImage);
                                    layerMask = new File(origLayerImage + "_mask");
                                    File scaleLayerMask = layerMask;
                                    if (!scaleLayerMask.exists()) {
                                        scaleLayerMask = new File(destination, scaleLayerMask.getName());
                                        if (!scaleLayerMask.exists()) {
                                            scaleLayerMask = new File(new File(destination.getParent(), "Images"), scaleLayerMask.getName());
                                        }
                                    }
                                    if (!scaleLayerMask.exists()) {
                                        System.err.println(" MISSING: Composite Image Layer Image-Frame Mask File - " + layerMask);
                                        throw new DesignException("Mask file for composite " + entryKey + " is missing.");
                                    }
                                    results.add(scaleLayerMask);
                                }
                                // Get the opacity mask.
                                origLayerMask = XmlUtils.getChildText((Element) subNodes.item(s), "OpacityMaskFile");
                                // origLayerMask is reused for the opacity mask after serving the
                                // image mask above.
                                if (origLayerMask != null && !"".equals(origLayerMask)) {
                                    layerMask = new File(origLayerMask);
                                    File scaleLayerMask = layerMask;
                                    if (!scaleLayerMask.exists()) {
                                        scaleLayerMask = new File(destination, scaleLayerMask.getName());
                                        if (!scaleLayerMask.exists()) {
                                            scaleLayerMask = new File(new File(destination.getParent(), "Images"), scaleLayerMask.getName());
                                        }
                                    }
                                    if (!scaleLayerMask.exists()) {
                                        System.err.println(" MISSING: Composite Image Layer Opacity Mask File - " + layerMask);
                                        throw new DesignException("Mask file for composite " + entryKey + " is missing.");
                                    }
                                    results.add(scaleLayerMask);
                                }
                            }
                        }
                    } else if (layerType.equals("type-text")) {

                        // Text layers contribute an optional text mask file with its _mask
                        // companion, and then every ImageShadow's mask with its own _mask
                        // companion.
                        layerMask = null;
                        String textMask = XmlUtils.getChildText(layerElement, "TextMaskFile");
                        if (textMask != null && !"".equals(textMask)) {
                            layerMask = new File(textMask);
                            File scaleLayerMask = layerMask;
                            if (!scaleLayerMask.exists()) {
                                scaleLayerMask = new File(destination, scaleLayerMask.getName());
                                if (!scaleLayerMask.exists()) {
                                    scaleLayerMask = new File(new File(destination.getParent(), "Images"), scaleLayerMask.getName());
                                }
                            }
                            if (!scaleLayerMask.exists()) {
                                System.err.println(" MISSING: Composite Text Layer Base File - " + layerMask);
                                throw new DesignException("Mask file for composite " + entryKey + " is missing.");
                            }
                            results.add(scaleLayerMask);
                            layerMask = new File(textMask + "_mask");
                            scaleLayerMask = layerMask;
                            if (!scaleLayerMask.exists()) {
                                scaleLayerMask = new File(destination, scaleLayerMask.getName());
                                if (!scaleLayerMask.exists()) {
                                    scaleLayerMask = new File(new File(destination.getParent(), "Images"), scaleLayerMask.getName());
                                }
                            }
                            if (!scaleLayerMask.exists()) {
                                System.err.println(" MISSING: Composite Text-Layer Mask File - " + layerMask);
                                throw new DesignException("Mask file for composite " + entryKey + " is missing.");
                            }
                            results.add(scaleLayerMask);
                        }
                        // Get the shadow mask file list.
                        layerMask = null;
                        subNodes = layerElement.getElementsByTagName("ImageShadow");
                        for (int s = 0; s < subNodes.getLength(); s++) {
                            layerMask = null;
                            textMask = XmlUtils.getChildText((Element) subNodes.item(s), "ImageMaskFile");
                            if (textMask != null && !"".equals(textMask)) {
                                layerMask = new File(textMask);
                                // Shadow masks use the HR_ prefix like frame base images, and so
                                // does the companion: for "/m/s.png" the second file looked for is
                                // /m/HR_s.png_mask.
                                File scaleLayerMask = new File(layerMask.getParentFile(), "HR_" + layerMask.getName());
                                if (!scaleLayerMask.exists()) {
                                    scaleLayerMask = new File(destination, scaleLayerMask.getName());
                                    if (!scaleLayerMask.exists()) {
                                        scaleLayerMask = new File(new File(destination.getParent(), "Images"), scaleLayerMask.getName());
                                    }
                                }
                                if (!scaleLayerMask.exists()) {
                                    System.err.println(" MISSING: Composite Frame-Image Layer Base File " + layerMask);
                                    throw new DesignException("Mask file for composite " + entryKey + " is missing.");
                                }
                                results.add(scaleLayerMask);
                                layerMask = new File(textMask + "_mask");
                                scaleLayerMask = new File(layerMask.getParentFile(), "HR_" + layerMask.getName());
                                if (!scaleLayerMask.exists()) {
                                    scaleLayerMask = new File(destination, scaleLayerMask.getName());
                                    if (!scaleLayerMask.exists()) {
                                        scaleLayerMask = new File(new File(destination.getParent(), "Images"), scaleLayerMask.getName());
                                    }
                                }
                                if (!scaleLayerMask.exists()) {
                                    System.err.println(" MISSING: Composite Frame-Image Layer Base File " + layerMask);
                                    throw new DesignException("Mask file for composite " + entryKey + " is missing.");
                                }
                                results.add(scaleLayerMask);
                            }
                        }
                    }
                }
            }
        } catch (DesignException de) {
            // A null return tells addTemplate to stop the export instead of copying a partial set
            // of layer files.
            results = null;
            System.err.println("DigitalException: " + de);
            de.printStackTrace();
        }

        return results;
    }

    /** Records, per source image, the scale factor needed for its largest use in any template. */
    public boolean computeScaleFactors(ProgressView progressView, FolioLayout layout, FolioDesign design) {
        // maxValues holds the largest extent seen per storage key and factors the scale factor
        // that goes with it; both are keyed by getStorageKey, not by getName3.
        Map maxValues = new HashMap();
        Map factors = new HashMap();

        double templateEntry = 0;
        double maxSpan = 0;

        double maxBound = 0;
        double origBound = 0;
        double origValue = 0;
        double origSpan = 0;

        try {
            // Only Document entries are measured; plain images in the design are not given a
            // factor here.
            for (Iterator i = layout.designIterator(); progressView.isRunning() && i.hasNext();) {
                Object designEntry = i.next();

                // Normalized layer bounds are multiplied by the design width or height times
                // design.getType(); the two products do not depend on the entry.
                double pageWidth = design.getWidth() * design.getType();
                double pageHeight = design.getHeight() * design.getType();

                if (designEntry instanceof Document) {
                    // Each template is rebuilt as a TemplatePanel2 so that its layers and their
                    // normalized bounds can be read; only a layer whose first area holds a source
                    // image is measured.
                    Element digitalOrderTemplate = (Element) ((Document) designEntry).getElementsByTagName("DigitalTemplate").item(0);
                    TemplatePanel2 template = new TemplatePanel2(getFlushSource(), getStudioSystem().getProject(), digitalOrderTemplate);
                    ImageLayer layer = null;
                    AlbumImage area = null;
                    for (Iterator layi = template.getLayers().iterator(); progressView.isRunning() && layi.hasNext();) {
                        layer = (ImageLayer) layi.next();

                        area = layer.getFirstArea();
                        if (area != null && area.isHoldsImage() && area.getSourceImage() != null) {
                            String entryKey = area.getSourceImage().getStorageKey();
                            progressView.setProgressText(area.getSourceImage().getName3());

                            // maxBound is the layer's width extent and origBound its height
                            // extent, despite their names.
                            maxBound = layer.getNormalizedBounds().getWidth() * pageWidth;
                            origBound = layer.getNormalizedBounds().getHeight() * pageHeight;

                            // The larger extent decides the axis. With a width product of 3000 and
                            // a height product of 2400, a layer 0.5 wide and 0.5 high gives 1500
                            // and 1200, so width is used; against a 3000-pixel-wide original the
                            // factor is 1500 / 3000 = 0.5.
                            templateEntry = (maxBound > origBound) ? maxBound : origBound;

                            origSpan = (maxBound > origBound) ? (maxBound / area.getSourceImage().loadOriginalImage().getWidth()) : (origBound / area.getSourceImage().loadOriginalImage().getHeight());

                            // The first use of an image records its extent and factor; a later use
                            // replaces both only when its extent is strictly larger, so an equal
                            // extent keeps the first factor.
                            if (!factors.containsKey(entryKey)) {
                                maxValues.put(entryKey, Double.valueOf(String.valueOf(templateEntry)));
                                factors.put(entryKey, Double.valueOf(String.valueOf(origSpan)));
                            }
                            // If the current image is larger then the saved image ...
                            else if (templateEntry > ((Double) maxValues.get(entryKey)).doubleValue()) {
                                // The maximum size must be recorded.
                                maxValues.put(entryKey, Double.valueOf(String.valueOf(templateEntry)));
                                // Save the new resize factor
                                factors.put(entryKey, Double.valueOf(String.valueOf(origSpan)));
                            }

                            // Increment the progress bar.
                            progressView.stepProgress(progressView.getProgress());
                        }
                    }
                    // The panel is disposed after its layers are read, before the next design
                    // entry is handled.
                    template.dispose();
                    template = null;
                }
            }

            // Store the scale factors
            scaleFactors = factors;
        } catch (SAXException saxe) {
            // Any failure stops the progress view; scaleFactors keeps its previous value because
            // the assignment above is skipped.
            progressView.markStopped();
            saxe.printStackTrace(System.err);
        } catch (IOException ioe) {
            progressView.markStopped();
            ioe.printStackTrace(System.err);
        } catch (Exception e) {
            progressView.markStopped();
            e.printStackTrace(System.err);
        }
        return progressView.isRunning();
    }

    /**
     * Rewrites, in place, image references in a template document: a name element whose parent is
     * image-info and an Image element whose parent is ImageArea get the getName3() of the project
     * image with that id. Image elements under other parents, such as FrameImageArea, keep their
     * text.
     */
    protected void replaceImageLinks(Document source) {
        // Replace each local image reference with the matching image's name.
        String elementNames[] = {"name", "Image"};
        // Paired by position with elementNames: name goes with image-info and Image with
        // ImageArea.
        String imageNames[] = {"image-info", "ImageArea"};
        String nameString = null;
        Element imageElement = null;
        NodeList elementList = null;
        Element finishedElement = null;


        for (int index = 0; index < elementNames.length; index++) {
            elementList = source.getDocumentElement().getElementsByTagName(elementNames[index]);
            for (int i = 0; i < elementList.getLength(); i++) {

                imageElement = (Element) elementList.item(i);
                // Only elements whose direct parent has the paired name are changed; empty
                // elements are left as they are.
                if (imageElement.getParentNode().getNodeName().equals(imageNames[index])) {
                    if (imageElement != null && XmlUtils.getText(imageElement) != null && !"".equals(XmlUtils.getText(imageElement))) {
                        // Every non-empty reference under these parents must be known to
                        // getImageById. Its text is replaced by that image's getName3(): an Image
                        // inside ImageArea holding X ends up holding getImageById("X").getName3().
                        nameString = getStudioSystem().getProject().getImageById(XmlUtils.getText(imageElement)).getName3();
                        finishedElement = XmlUtils.createTextElement(source, elementNames[index], nameString);
                        imageElement.getParentNode().replaceChild(finishedElement, imageElement);
                    }
                }
            }
        }
    }

    /**
     * Writes an image-info for each non-template project image referenced by any Image element of
     * the composite, wherever it sits in the document. Each block is written with the composite's
     * key for the in-order check and with isDocument false, so its quantity is 0.
     */
    protected void writeImageEntries(String entryKey, Document source, FolioLayout layout, FolioDesign design, XmlWriter writer) throws IOException, SAXException, ParserConfigurationException, TransformerException {

        String compName = null;
        ImageData compImage = null;
        NodeList compList = source.getDocumentElement().getElementsByTagName("Image");
        for (int i = 0; i < compList.getLength(); i++) {
            compName = XmlUtils.getText((Element) compList.item(i));
            if (compName != null && !"".equals(compName)) {
                compImage = ImageMain.instance.getProject().getImageById(compName);
                // Ids unknown to the project and images that are templates themselves are skipped
                // here without error.
                if (compImage != null && !compImage.isTemplate())
                    writeImageInfo(entryKey, compImage, layout, design, writer, false);
            }
        }
    }
}
