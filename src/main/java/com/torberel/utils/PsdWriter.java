/*
 * Exports the page of a CompositeEditor as a layered PSD file on its own thread. run calls
 * writeDocument, which writes the file header, an empty colour-mode section, one resolution
 * resource, the layer and mask section and a flat white composite image, then closes the stream in
 * its finally block. The layer section is built in two passes that share state through instance
 * fields: writeLayers walks the layer list, fills one LayerInfo per layer with pixel rectangles,
 * channel sizes, mask bounds and effect settings, and sums every byte count into sectionLength and
 * layerInfoLength. writeLayerRecords then writes those counts, the records and each layer's
 * channel pixels in the same order. Because every length is written before the bytes it covers,
 * each write step has a compute step that must count the same bytes. Page coordinates become
 * output pixels through the page's print size times the DPI preference, and the nested TdtaWriter
 * renders a text dictionary into a fixed buffer for writeTdta.
 */
package com.torberel.utils;

import com.torberel.client.ImageMain;
import com.torberel.client.FeatureFlags;
import com.torberel.client.album.flush.AlbumImage;
import com.torberel.client.album.flush.AlbumImage2;
import com.torberel.client.album.flush.CompositeEditor;
import com.torberel.client.album.flush.DropShadowLayer;
import com.torberel.client.album.flush.FrameLayer;
import com.torberel.client.album.flush.ImageLayer;
import com.torberel.client.album.flush.TemplatePanel2;
import com.torberel.client.album.flush.TextLayer;
import com.torberel.client.album.flush.TextLayer2;
import com.torberel.utils.order.OrderOption;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Polygon;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Ellipse2D;
import java.awt.geom.GeneralPath;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

/**
 * One instance exports once: the constructor opens the output file, and closeStream, reached from
 * writeDocument's finally block, closes it and sets out to null, so a second run has no stream to
 * write to.
 */
public class PsdWriter extends Thread {
    public static int psdVersion = 2;
    /**
     * Every write helper goes through this stream; the constructor creates it with a 4096-byte
     * buffer and closeStream sets it to null.
     */
    protected BufferedOutputStream out = null;
    public static final int MAX_PIXEL_RUN = 250;
    /**
     * The editor supplies the preferences, project settings and frame used for error messages;
     * page is its composite, read once in the constructor and used for every size conversion.
     */
    private CompositeEditor project = null;
    private TemplatePanel2 page = null;
    /**
     * Holds the last image read for a layer; writeLayerRecords sets it before calling
     * writeLayerChannelImage, and writeLayerChannels replaces it with the mask image for text and
     * frame layers.
     */
    private BufferedImage currentImage = null;
    /**
     * Set by writeHeader and read again by writeWhiteImage, so writeHeader must run before
     * writeImageData for the composite to match the declared size.
     */
    protected int channelCount;
    protected int width;
    protected int height;
    /**
     * Byte count of the image resources section, written first by writeResolutionInfo;
     * initResourceLength must set it before that call.
     */
    protected int resourceBlockLength;

    /**
     * Holder for a resource's uid, name and size, with a one-line toString for debug output.
     */
    protected class ImageResources {
        int uid;
        String name;
        int size;

        protected ImageResources() {
        }

        public String toString() {
            StringBuffer sb = new StringBuffer("ImageResource ");
            sb.append("-uid ").append(this.uid);
            sb.append(" name ").append(this.name);
            sb.append(" size ").append(this.size);
            return sb.toString();
        }
    }

    protected ArrayList layerList = null;
    /**
     * Byte count of the whole layer and mask section after its own length field: 4 for the
     * layer-info length int, layerInfoLength, 4 for the global mask length int and
     * globalMaskLength, summed by writeLayers and computeGlobalMaskLength.
     */
    protected int sectionLength;
    /**
     * Byte count of the layer-info part, starting with the 2-byte layer count; writeLayers adds
     * every record field and all channel data to it.
     */
    protected int layerInfoLength;
    protected int globalMaskLength;
    /**
     * Number of entries in the list given to writeLayers, including the white background layer and
     * any inserted colour layers; written as a short.
     */
    protected int layerCount;
    protected boolean enabled = true;
    /**
     * writeLayers sets this for each layer, and buildLayerList always adds at least the white
     * background, so the 16-byte global mask block is written on every export.
     */
    protected boolean hasGlobalMask = false;
    /**
     * One entry per list element in list order; writeLayerRecords walks the same list with a
     * parallel index, so both passes must see the same list.
     */
    protected LayerInfo[] layerInfos = null;
    protected int spare;

    /**
     * Per-layer values computed by writeLayers and read back by writeLayerRecords and the channel
     * writers; rectangles are in output pixels, and every length field must equal the bytes the
     * matching write method emits.
     */
    protected class LayerInfo {
        /**
         * Bytes after the layer's extra-data length int: the mask block with its length, the
         * blending ranges with their length, the 4-byte name field, the three 16-byte infx, tsly
         * and iOpa blocks for non-text layers, and the lfx2 block when effects are present.
         */
        int extraDataLength = 0;
        int blendingRangesLength = 0;
        int maskLength = 0;
        int effectsLength = 0;
        int textInfoLength = 0;
        int tdtaLength = 0;
        /**
         * Set when the first image area has a user mask file; writeLayerChannels then reads that
         * file for the mask channel instead of drawing the shape.
         */
        boolean hasSourceFile = false;
        File sourceFile = null;
        /**
         * Holds the image area's rotation in degrees, taken from getRotation, and is used to turn
         * the mask file image before scaling; zero skips that turn.
         */
        float sourceScale = 0.0f;
        Shape shape = null;
        /**
         * The image area's CropSet for image layers; text and frame layers get a unit rectangle
         * with type 1 and 2 respectively. writeLayerRecords and writeLayerEffects branch on
         * whether it is null.
         */
        CropSet layerData = null;
        /**
         * Set when one of the area's image services matches the project's BwId (isHiddenMarked) or
         * SepiaId (isLocked); writeLayerChannelImage picks the first or second option filter from
         * them.
         */
        boolean isHiddenMarked = false;
        boolean isLocked = false;
        /**
         * Layer rectangle in output pixels, written as top, left, bottom, right; each colour
         * channel holds width times height bytes.
         */
        int x = 0;
        int y = 0;
        int width = 0;
        int height = 0;
        /**
         * Scaled, unrotated screen bounds of the layer; the mask and solid-colour code rotate this
         * rectangle to size their output.
         */
        int posX = 0;
        int posY = 0;
        int posW = 0;
        int posH = 0;
        /**
         * Fit bounds in page units from computeFitBounds; writeLayerChannelImage scales them to
         * output pixels again. Stays null for image layers without image data.
         */
        Rectangle2D bounds = null;
        /**
         * Always 5 after writeLayers: transparency, red, green, blue and the user mask.
         */
        int channelCount = 0;
        /**
         * Channel ids -1, 0, 1, 2 and -2 in the PSD layer layout; each data length includes the
         * 2-byte compression code and a pad byte when the pixel count is odd.
         */
        int[] channelIds = null;
        int[] channelDataLengths = null;
        int compWhiteSource;
        int compBlackSource;
        int compWhiteDest;
        int compBlackDest;
        int[] chanWhiteSource;
        int[] chanWhiteDest;
        int[] chanBlackSource;
        int[] chanBlackDest;
        Color backgroundColor;
        /**
         * Layer opacity scaled to 0..255 by writeLayers; the constructor's 100 is only a starting
         * value.
         */
        int opacity;
        int effectCount;
        int strokeSize;
        Color strokeColor;
        Color fillColor;
        /**
         * Shadow blur in output pixels once computeLayerEffectsLength has scaled it.
         */
        int shadowLength;
        int shadowOpacity;
        int shadowX;
        int shadowY;
        Color shadowColor;
        /**
         * angle holds the layer's rotation for every layer type and only turns the shadow offset;
         * rotation is zero for text and frame layers and drives how pixels and masks are turned.
         */
        double angle;
        boolean isText;
        TextLayer2 textLayer;
        boolean isAdjustment;
        AlbumImage2 adjustmentLayer;
        int alpha;
        boolean hasMask;
        int maskX;
        int maskY;
        int maskW;
        int maskH;
        double rotation;
        /**
         * Copied from width and height when the record is written; writeLayerChannelImage uses
         * them to force the pixel data to the record size.
         */
        int outputWidth;
        int outputHeight;
        /**
         * The source ImageData of the first image area, read by writeLayerChannelImage for its
         * rotation.
         */
        ImageData layerEffects;

        /**
         * Defaults for a layer with no effects: full shadow opacity, zero offsets and no colours;
         * writeLayers and its helpers overwrite the fields they use.
         */
        protected LayerInfo() {
            this.compWhiteSource = 0;
            this.compBlackSource = 0;
            this.compWhiteDest = 0;
            this.compBlackDest = 0;
            this.chanWhiteSource = null;
            this.chanWhiteDest = null;
            this.chanBlackSource = null;
            this.chanBlackDest = null;
            this.backgroundColor = null;
            this.opacity = 100;
            this.effectCount = 0;
            this.strokeSize = 0;
            this.strokeColor = null;
            this.fillColor = null;
            this.shadowLength = 0;
            this.shadowOpacity = 100;
            this.shadowX = 0;
            this.shadowY = 0;
            this.shadowColor = null;
            this.angle = 0.0d;
            this.isText = false;
            this.textLayer = null;
            this.isAdjustment = false;
            this.adjustmentLayer = null;
            this.alpha = 0;
            this.hasMask = false;
            this.maskX = 0;
            this.maskY = 0;
            this.maskW = 0;
            this.maskH = 0;
            this.rotation = 0.0d;
            this.outputWidth = 0;
            this.outputHeight = 0;
            this.layerEffects = null;
        }

        /**
         * Multi-line debug dump; the int arrays appear as Java's default array strings, not their
         * contents.
         */
        public String toString() {
            StringBuffer sb = new StringBuffer();
            sb.append("\nLayer ************************/n");
            sb.append(new StringBuffer("extraDataFieldLen: ").append(this.extraDataLength).append("\n").toString());
            sb.append(new StringBuffer("layerBlendingRangesLen: ").append(this.blendingRangesLength).append("\n").toString());
            sb.append(new StringBuffer("layerMaskLen: ").append(this.maskLength).append("\n").toString());
            sb.append(new StringBuffer("effectsLayerInfoLen: ").append(this.effectsLength).append("\n").toString());
            sb.append(new StringBuffer("textLayerInfoLen: ").append(this.textInfoLength).append("\n").toString());
            sb.append(new StringBuffer("tdtaLen: ").append(this.tdtaLength).append("\n").toString());
            sb.append(new StringBuffer("x: ").append(this.x).append("\n").toString());
            sb.append(new StringBuffer("y: ").append(this.y).append("\n").toString());
            sb.append(new StringBuffer("w: ").append(this.width).append("\n").toString());
            sb.append(new StringBuffer("h: ").append(this.height).append("\n").toString());
            sb.append(new StringBuffer("posX: ").append(this.posX).append("\n").toString());
            sb.append(new StringBuffer("posY: ").append(this.posY).append("\n").toString());
            sb.append(new StringBuffer("posW: ").append(this.posW).append("\n").toString());
            sb.append(new StringBuffer("posH: ").append(this.posH).append("\n").toString());
            sb.append(new StringBuffer("nChan: ").append(this.channelCount).append("\n").toString());
            sb.append(new StringBuffer("chanID: ").append(this.channelIds).append("\n").toString());
            sb.append(new StringBuffer("chanImgLen: ").append(this.channelDataLengths).append("\n").toString());
            sb.append(new StringBuffer("compWhiteSource: ").append(this.compWhiteSource).append("\n").toString());
            sb.append(new StringBuffer("compBlackSource: ").append(this.compBlackSource).append("\n").toString());
            sb.append(new StringBuffer("compWhiteDest: ").append(this.compWhiteDest).append("\n").toString());
            sb.append(new StringBuffer("compBlackDest: ").append(this.compBlackDest).append("\n").toString());
            sb.append(new StringBuffer("chanWhiteSource: ").append(this.chanWhiteSource).append("\n").toString());
            sb.append(new StringBuffer("chanWhiteDest: ").append(this.chanWhiteDest).append("\n").toString());
            sb.append(new StringBuffer("chanBlackSource: ").append(this.chanBlackSource).append("\n").toString());
            sb.append(new StringBuffer("chanBlackDest: ").append(this.chanBlackDest).append("\n").toString());
            sb.append(new StringBuffer("bgColor: ").append(this.backgroundColor).append("\n").toString());
            sb.append(new StringBuffer("opacity: ").append(this.opacity).append("\n").toString());
            sb.append(new StringBuffer("effectNo: ").append(this.effectCount).append("\n").toString());
            sb.append(new StringBuffer("strokeSize: ").append(this.strokeSize).append("\n").toString());
            sb.append(new StringBuffer("strokeColor: ").append(this.strokeColor).append("\n").toString());
            sb.append(new StringBuffer("shadowLength: ").append(this.shadowLength).append("\n").toString());
            sb.append(new StringBuffer("shadowOpacity: ").append(this.shadowOpacity).append("\n").toString());
            sb.append(new StringBuffer("shadowX: ").append(this.shadowX).append("\n").toString());
            sb.append(new StringBuffer("shadowY: ").append(this.shadowY).append("\n").toString());
            sb.append(new StringBuffer("shadowColor: ").append(this.shadowColor).append("\n").toString());
            sb.append(new StringBuffer("isText: ").append(this.isText).append("\n").toString());
            sb.append(new StringBuffer("textImage: ").append(this.textLayer).append("\n").toString());
            sb.append(new StringBuffer("alpha: ").append(this.alpha).append("\n").toString());
            sb.append(new StringBuffer("hasMask: ").append(this.hasMask).append("\n").toString());
            sb.append(new StringBuffer("maskX: ").append(this.maskX).append("\n").toString());
            sb.append(new StringBuffer("maskY: ").append(this.maskY).append("\n").toString());
            sb.append(new StringBuffer("maskW: ").append(this.maskW).append("\n").toString());
            sb.append(new StringBuffer("maskH: ").append(this.maskH).append("\n").toString());
            sb.append(new StringBuffer("angle: ").append(this.rotation).append("\n").toString());
            sb.append("******************************\n");
            return sb.toString();
        }
    }

    protected BufferedImage[] layerImages = null;
    protected boolean rleEnabled = false;
    /**
     * Longest PackBits segment; encodePackBits cuts each row into pieces of at most this many
     * pixels.
     */
    public static final int RLE_BLOCK_SIZE = 128;
    /**
     * Output of encodePackBits: one count byte per row and channel, and the packed bytes;
     * rowCountPos and rleDataPos tell writeRleImage how many bytes of each to write.
     */
    protected byte[] rleRowCounts;
    protected byte[] rleData;
    protected int rowCountPos;
    protected int rleDataPos;

    /**
     * Opens the target file at once, creating or truncating it, so an unwritable path fails here
     * with an IOException before the thread starts.
     */
    public PsdWriter(File file, CompositeEditor project) throws IOException {
        this.project = project;
        this.page = this.project.getComposite();
        this.out = new BufferedOutputStream(new FileOutputStream(file), 4096);
    }

    /**
     * Runs the export; an IOException from any step becomes an HTML error message passed to
     * SwingUtils.showMessageLater for the project's frame, plus a stack trace, while other
     * exceptions are not caught here.
     */
    public void run() {
        // Two System.gc requests precede the export, which allocates full-size images per layer;
        // the JVM may ignore them.
        for (int i = 0; i < 2; i++) {
            System.gc();
        }
        try {
            writeDocument();
        } catch (IOException ioe) {
            StringBuffer sb = new StringBuffer("<html>");
            sb.append("There was an error saving as PSD :<p><p>");
            sb.append(ioe.toString());
            SwingUtils.showMessageLater((Component) this.project.getFrame().getFrame(), (Object) sb.toString(), "Error Saving PSD", 0);
            ioe.printStackTrace();
        }
    }

    /**
     * Sections must be written in this order because the layout holds only lengths, no offsets;
     * buildLayerList writes the whole layer and mask section. closeStream runs in finally even
     * when a step throws.
     */
    protected void writeDocument() throws IOException {
        try {
            writeHeader();
            writeColorMode();
            writeImageResources();
            buildLayerList();
            writeImageData();
            this.out.flush();
        } finally {
            closeStream();
        }
    }

    /**
     * width and height are the page's print size times the DPI, truncated; a print width of 8.5 at
     * 300 DPI gives 2550 pixels. The DPI comes from SystemPreferences when
     * ImageMain.isProductionStudio is set, otherwise from the editor's DefaultDPI preference cast
     * to Integer.
     */
    protected void writeHeader() throws IOException {
        this.channelCount = 3;
        if (!ImageMain.isProductionStudio) {
            this.width = (int) (this.page.getPrintWidth() * ((Integer) this.project.getPreferences().get("DefaultDPI")).intValue());
            this.height = (int) (this.page.getPrintHeight() * ((Integer) this.project.getPreferences().get("DefaultDPI")).intValue());
        } else {
            this.width = (int) (this.page.getPrintWidth() * SystemPreferences.getDefaultDpi());
            this.height = (int) (this.page.getPrintHeight() * SystemPreferences.getDefaultDpi());
        }
        // Header fields in order: signature, version 1, six reserved zero bytes, 3 channels,
        // height before width, 8 bits per channel and colour mode 3 (RGB).
        writeAsciiString("8BPS");
        writeShort(1);
        writePadding(6);
        writeShort(this.channelCount);
        writeInt(this.height);
        writeInt(this.width);
        writeShort(8);
        writeShort(3);
    }

    /**
     * A zero length leaves the colour mode data section empty.
     */
    protected void writeColorMode() throws IOException {
        writeInt(0);
    }

    /**
     * initResourceLength must run first because writeResolutionInfo writes the section length
     * before the resource.
     */
    protected void writeImageResources() throws IOException {
        initResourceLength();
        writeResolutionInfo();
    }

    /**
     * Builds the list to export: a copy of the page layers with a full-page white layer at index
     * 0, and, before each non-text layer whose first area has a user mask file and whose colour is
     * not fully transparent, a plain layer of that colour with the same bounds and rotation.
     * writeLayers must run before writeLayerRecords because it fills the lengths and LayerInfo
     * entries the records are written from.
     */
    protected void buildLayerList() throws IOException {
        ArrayList newList = new ArrayList(this.page.getLayers());
        Rectangle2D.Double normalizedBounds = new Rectangle2D.Double(0.0d, 0.0d, 1.0d, 1.0d);
        // Normalized bounds 0..1 make this layer cover the page; its border width is cleared so no
        // stroke effect is counted for it.
        ImageLayer tempLayer = new ImageLayer(this.page, this.page.getLayers().size(), normalizedBounds, this.project.getImageMain().getProject(), Color.WHITE);
        tempLayer.setAreaBorderWidth(0.0f);
        newList.add(0, tempLayer);
        // count is the layer's index in newList before any insertion, offset by 1 for the white
        // layer, and insertCount shifts it past earlier inserts. For page layers A and B with only
        // B masked, newList starts as W, A, B; B has count 2 and insertCount 0, so its colour
        // layer goes in at 2, giving W, A, C, B.
        int count = 0 + 1;
        int insertCount = 0;
        Iterator it = this.page.getLayers().iterator();
        while (it.hasNext()) {
            ImageLayer il = (ImageLayer) it.next();
            // Non-text layers must have at least one image area whose first element is an
            // AlbumImage, or the cast and next() throw.
            if (!(il instanceof TextLayer) && ((AlbumImage) il.getImageAreas().iterator().next()).getUserMaskFile() != null && il.getColor().getAlpha() != 0) {
                ImageLayer tempLayer2 = new ImageLayer(this.page, count, il.getNormalizedBounds(), ImageMain.instance.getProject(), il.getColor());
                // The rotation is truncated to whole degrees for the inserted layer.
                tempLayer2.setRotationDegrees((int) il.getRotation());
                tempLayer2.setAreaBorderWidth(0.0f);
                newList.add(count + insertCount, tempLayer2);
                insertCount++;
            }
            count++;
        }
        writeLayers(newList);
        writeLayerRecords(newList);
    }

    /**
     * 24 bytes cover the resource: 4 for its signature, 2 for the id, 2 for an empty padded name,
     * 4 for the data size and 12 for the data.
     */
    protected void initResourceLength() {
        this.resourceBlockLength = 24;
    }

    /**
     * Writes the section length, then resource 1005 with an empty name and 12 data bytes: the DPI
     * followed by two shorts of 1, once for each axis.
     */
    protected void writeResolutionInfo() throws IOException {
        writeInt(this.resourceBlockLength);
        writeAsciiString("8BIM");
        writeShort(1005);
        writeShort(0);
        writeInt(12);
        // Same DPI source as writeHeader, so the resolution matches the pixel size computed there.
        int dpi = ImageMain.isProductionStudio ? SystemPreferences.getDefaultDpi() : ((Integer) this.project.getPreferences().get("DefaultDPI")).intValue();
        writeShort(dpi);
        writeShort(1);
        writeShort(1);
        writeShort(dpi);
        writeShort(1);
        writeShort(1);
    }

    /**
     * Rotates the four corners of bounds about the point at bounds' origin plus the centre of the
     * crop rectangle, then returns the axis-aligned box around them. For bounds (0,0,100,50), a
     * crop of (0,0,100,50) and 90 degrees the centre is (50,25) and the result is (25,-25,50,100).
     */
    private Rectangle2D computeRotatedBounds(Rectangle2D bounds, Dimension originalSize, CropSet cropSet, float rotationDegrees, double unusedScale) {
        Rectangle2D cropRect = cropSet.getCropRect();
        Point2D[] bpoints = {new Point2D.Double(bounds.getMinX(), bounds.getMinY()), new Point2D.Double(bounds.getMaxX(), bounds.getMinY()), new Point2D.Double(bounds.getMaxX(), bounds.getMaxY()), new Point2D.Double(bounds.getMinX(), bounds.getMaxY())};
        double marginX1 = bounds.getX() + cropRect.getX() + (cropRect.getWidth() / 2.0d);
        double marginY1 = bounds.getY() + cropRect.getY() + (cropRect.getHeight() / 2.0d);
        AffineTransform rotation = new AffineTransform();
        rotation.rotate(Math.toRadians(rotationDegrees), marginX1, marginY1);
        // Only the first four slots receive points; AffineTransform allocates a new Point2D for
        // each null destination.
        Point2D[] rotPoints = new Point2D[8];
        rotation.transform(bpoints, 0, rotPoints, 0, 4);
        double x1 = rotPoints[0].getX();
        double x2 = rotPoints[1].getX();
        double x3 = rotPoints[2].getX();
        double x4 = rotPoints[3].getX();
        double y1 = rotPoints[0].getY();
        double y2 = rotPoints[1].getY();
        double y3 = rotPoints[2].getY();
        double y4 = rotPoints[3].getY();
        double[] xval = {x1, x2, x3, x4};
        double[] yval = {y1, y2, y3, y4};
        // Sorting each axis on its own puts the minimum at index 0 and the maximum at index 3; a
        // bounding box does not need the x and y of a corner kept together.
        Arrays.sort(xval);
        Arrays.sort(yval);
        double x = xval[0];
        double y = yval[0];
        double width = Math.abs(xval[3] - xval[0]);
        double height = Math.abs(yval[3] - yval[0]);
        return new Rectangle2D.Double(x, y, width, height);
    }

    // Collects the geometry of every layer and precomputes the lengths of the layer section.
    protected void writeLayers(ArrayList list) throws IOException {
        // The initial 4 counts the layer-info length int and the 2 counts the layer count short;
        // both precede the records.
        this.sectionLength = 0;
        this.layerInfoLength = 0;
        this.sectionLength += 4;
        this.layerCount = list.size();
        this.layerInfoLength += 2;
        this.layerInfos = new LayerInfo[this.layerCount];
        Iterator it = list.iterator();
        for (int i = 0; i < this.layerCount; i++) {
            ImageLayer layer = (ImageLayer) it.next();
            this.layerInfos[i] = new LayerInfo();
            // TextLayer is tested before FrameLayer; anything else is treated as an image layer
            // whose first area must be an AlbumImage.
            if (layer instanceof TextLayer) {
                this.layerInfos[i].isText = true;
            } else if (layer instanceof FrameLayer) {
                this.layerInfos[i].isAdjustment = true;
            }
            this.layerInfos[i].backgroundColor = layer.getColor();
            // Only image layers keep their rotation for pixels and masks; text and frame layers
            // are written upright, but angle still turns their shadow offset.
            this.layerInfos[i].rotation = !this.layerInfos[i].isText && !this.layerInfos[i].isAdjustment ? layer.getRotation() : 0.0d;
            this.layerInfos[i].angle = layer.getRotation();
            // The screen bounds are scaled to output pixels in place, then rotatedRect is the box
            // with the same centre sized for the rotated layer.
            Rectangle2D layerBounds = layer.getScreenBounds();
            scaleToDpi(layerBounds);
            Rectangle2D rotatedRect = computeRotatedRect(layerBounds, this.layerInfos[i].rotation);
            ImageData imageData = null;
            if (!this.layerInfos[i].isText && !this.layerInfos[i].isAdjustment) {
                // The first area supplies the mask file, shape, image data, crop and services for
                // the whole layer.
                AlbumImage albumImage = (AlbumImage) layer.getImageAreas().iterator().next();
                File maskFile = albumImage.getUserMaskFile();
                if (maskFile != null) {
                    this.layerInfos[i].hasSourceFile = true;
                    this.layerInfos[i].sourceFile = maskFile;
                    this.layerInfos[i].sourceScale = albumImage.getRotation();
                }
                this.layerInfos[i].shape = albumImage.getShape();
                imageData = albumImage.getSourceImage();
                this.layerInfos[i].layerEffects = imageData;
                this.layerInfos[i].layerData = albumImage.getCropSet();
                // Stops at the first service matching BwId or SepiaId, so at most one of the two
                // flags is set; BwId is checked first within each service.
                ArrayList options = albumImage.getImageServices();
                if (options != null) {
                    Iterator optionIt = options.iterator();
                    while (optionIt.hasNext()) {
                        OrderOption option = (OrderOption) optionIt.next();
                        if (this.project.getProjectSettings().getBwId().equals(option.getId())) {
                            this.layerInfos[i].isHiddenMarked = true;
                            break;
                        }
                        if (this.project.getProjectSettings().getSepiaId().equals(option.getId())) {
                            this.layerInfos[i].isLocked = true;
                            break;
                        }
                    }
                }
                // Fit bounds are only computed when image data exists; with none, bounds stays
                // null and writeLayerRecords uses writeSolidChannel instead of
                // writeLayerChannelImage.
                if (imageData != null) {
                    this.layerInfos[i].bounds = albumImage.computeFitBounds(false);
                }
            } else if (this.layerInfos[i].isText) {
                this.layerInfos[i].shape = ((TextLayer) layer).getTextEditor().getTextShape();
                this.layerInfos[i].layerData = new CropSet(new Rectangle2D.Double(0.0d, 0.0d, 1.0d, 1.0d), 1, 1, 1);
                this.layerInfos[i].textLayer = ((TextLayer) layer).getTextEditor();
                this.layerInfos[i].bounds = this.layerInfos[i].textLayer.computeFitBounds(false);
            } else {
                // The frame's AlbumImage2 from renameMaskFile gets the unit crop before its fit
                // bounds are computed.
                this.layerInfos[i].adjustmentLayer = ((FrameLayer) layer).renameMaskFile();
                this.layerInfos[i].shape = this.layerInfos[i].adjustmentLayer.getShape();
                this.layerInfos[i].layerData = new CropSet(new Rectangle2D.Double(0.0d, 0.0d, 1.0d, 1.0d), 2, 1, 1);
                this.layerInfos[i].adjustmentLayer.setCropSet(this.layerInfos[i].layerData);
                this.layerInfos[i].bounds = this.layerInfos[i].adjustmentLayer.computeFitBounds(false);
            }
            // Unrotated scaled bounds, kept for the mask and solid-colour code.
            this.layerInfos[i].posX = (int) layerBounds.getX();
            this.layerInfos[i].posY = (int) layerBounds.getY();
            this.layerInfos[i].posW = (int) layerBounds.getWidth();
            this.layerInfos[i].posH = (int) layerBounds.getHeight();
            if (!this.layerInfos[i].isText && !this.layerInfos[i].isAdjustment) {
                // Without image data the record uses rotatedRect. Each branch adds 16 for the four
                // rectangle ints and 2 for the channel count short.
                if (imageData == null) {
                    this.layerInfos[i].x = (int) rotatedRect.getX();
                    this.layerInfos[i].y = (int) rotatedRect.getY();
                    this.layerInfos[i].width = (int) rotatedRect.getWidth();
                    this.layerInfos[i].height = (int) rotatedRect.getHeight();
                    this.layerInfoLength += 16;
                    this.layerInfos[i].channelCount = 5;
                    this.layerInfoLength += 2;
                } else {
                    // The fit bounds are scaled to pixels and the crop rectangle, stored as
                    // fractions, becomes pixels of that size: for scaled bounds 200 by 100 and
                    // crop (0.25, 0, 0.5, 1) it is (50, 0, 100, 100), whose centre is the rotation
                    // point inside computeRotatedBounds.
                    Rectangle2D scaledBounds = new Rectangle2D.Double();
                    scaledBounds.setRect(this.layerInfos[i].bounds);
                    scaleToDpi(scaledBounds);
                    Dimension originalSize = new Dimension((int) scaledBounds.getWidth(), (int) scaledBounds.getHeight());
                    Rectangle2D cropRect = new Rectangle2D.Double();
                    cropRect.setRect(this.layerInfos[i].layerData.getCropRect());
                    cropRect.setRect(scaledBounds.getWidth() * cropRect.getX(), scaledBounds.getHeight() * cropRect.getY(), scaledBounds.getWidth() * cropRect.getWidth(), scaledBounds.getHeight() * cropRect.getHeight());
                    int cropType = this.layerInfos[i].layerData.getType();
                    Rectangle2D rotatedBounds = computeRotatedBounds(scaledBounds, originalSize, new CropSet(cropRect, cropType, 1, 1), (float) this.layerInfos[i].rotation, 0.0d);
                    this.layerInfos[i].x = (int) rotatedBounds.getX();
                    this.layerInfos[i].y = (int) rotatedBounds.getY();
                    this.layerInfos[i].width = (int) rotatedBounds.getWidth();
                    this.layerInfos[i].height = (int) rotatedBounds.getHeight();
                    this.layerInfoLength += 16;
                    this.layerInfos[i].channelCount = 5;
                    this.layerInfoLength += 2;
                }
            } else {
                // Text and frame layers use their scaled fit bounds unrotated.
                Rectangle2D scaledBounds = new Rectangle2D.Double();
                scaledBounds.setRect(this.layerInfos[i].bounds);
                scaleToDpi(scaledBounds);
                this.layerInfos[i].x = (int) scaledBounds.getX();
                this.layerInfos[i].y = (int) scaledBounds.getY();
                this.layerInfos[i].width = (int) scaledBounds.getWidth();
                this.layerInfos[i].height = (int) scaledBounds.getHeight();
                this.layerInfoLength += 16;
                this.layerInfos[i].channelCount = 5;
                this.layerInfoLength += 2;
            }
            this.layerInfos[i].channelIds = new int[this.layerInfos[i].channelCount];
            this.layerInfos[i].channelDataLengths = new int[this.layerInfos[i].channelCount];
            this.layerInfos[i].chanBlackSource = new int[4];
            this.layerInfos[i].chanWhiteSource = new int[4];
            this.layerInfos[i].chanBlackDest = new int[4];
            this.layerInfos[i].chanWhiteDest = new int[4];
            // The four colour channels get ids -1, 0, 1, 2, each costing 2 bytes for the id and 4
            // for the length. Each length is the pixel count plus the 2-byte compression code plus
            // one pad byte when the count is odd: a 3 by 3 layer gives 9 + 2 + 1 = 12.
            for (int ch = 0; ch < 4; ch++) {
                this.layerInfos[i].channelIds[ch] = ch - 1;
                this.layerInfoLength += 2;
                int padding = 2;
                if (this.layerInfos[i].width * this.layerInfos[i].height % 2 != 0) {
                    padding++;
                }
                this.layerInfos[i].channelDataLengths[ch] = this.layerInfos[i].width * this.layerInfos[i].height + padding;
                this.layerInfoLength += 4;
            }
            this.hasGlobalMask = true;
            // Channel 4 is the user mask (-2); its id costs 2 bytes here and its length is set
            // once the mask rectangle is known.
            this.layerInfos[i].channelIds[4] = -2;
            this.layerInfoLength += 2;
            if (!this.layerInfos[i].isText && !this.layerInfos[i].isAdjustment) {
                // An unrotated image layer uses rotatedRect as its mask rectangle.
                if (this.layerInfos[i].rotation == 0.0d) {
                    this.layerInfos[i].maskX = (int) rotatedRect.getX();
                    this.layerInfos[i].maskY = (int) rotatedRect.getY();
                    this.layerInfos[i].maskW = (int) rotatedRect.getWidth();
                    this.layerInfos[i].maskH = (int) rotatedRect.getHeight();
                } else {
                    // For a rotated image layer the mask box is the rounded box around the rotated
                    // screen rectangle, widened by how far the rotated shape falls short of the
                    // unrotated extent. The same rectangle is rotated at the origin and shifted so
                    // no corner is negative; its bounds' x and y then give that gap per side. For
                    // a 100 by 10 layer at 45 degrees the rotated box is 78 by 78 with a local x
                    // of 11, so the mask becomes 100 by 78, centred on the layer.
                    Rectangle2D layerRect = new Rectangle2D.Double(this.layerInfos[i].posX, this.layerInfos[i].posY, this.layerInfos[i].posW, this.layerInfos[i].posH);
                    Point2D[] points = {new Point2D.Double(layerRect.getMinX(), layerRect.getMinY()),
                            new Point2D.Double(layerRect.getMaxX(), layerRect.getMinY()),
                            new Point2D.Double(layerRect.getMaxX(), layerRect.getMaxY()),
                            new Point2D.Double(layerRect.getMinX(), layerRect.getMaxY())};
                    double centerX = layerRect.getX() + (layerRect.getWidth() / 2.0d);
                    double centerY = layerRect.getY() + (layerRect.getHeight() / 2.0d);
                    AffineTransform rotation = new AffineTransform();
                    rotation.rotate(Math.toRadians(this.layerInfos[i].rotation), centerX, centerY);
                    Point2D[] rotPoints = new Point2D[8];
                    rotation.transform(points, 0, rotPoints, 0, 4);
                    int[] xs = {Math.round((float) rotPoints[0].getX()), Math.round((float) rotPoints[1].getX()),
                            Math.round((float) rotPoints[2].getX()), Math.round((float) rotPoints[3].getX())};
                    int[] ys = {Math.round((float) rotPoints[0].getY()), Math.round((float) rotPoints[1].getY()),
                            Math.round((float) rotPoints[2].getY()), Math.round((float) rotPoints[3].getY())};
                    Arrays.sort(xs);
                    Arrays.sort(ys);
                    Rectangle2D localRect = new Rectangle2D.Double(0.0d, 0.0d, this.layerInfos[i].posW, this.layerInfos[i].posH);
                    Point2D[] localPoints = {new Point2D.Double(localRect.getMinX(), localRect.getMinY()),
                            new Point2D.Double(localRect.getMaxX(), localRect.getMinY()),
                            new Point2D.Double(localRect.getMaxX(), localRect.getMaxY()),
                            new Point2D.Double(localRect.getMinX(), localRect.getMaxY())};
                    double localCenterX = localRect.getX() + (localRect.getWidth() / 2.0d);
                    double localCenterY = localRect.getY() + (localRect.getHeight() / 2.0d);
                    AffineTransform localRotation = new AffineTransform();
                    localRotation.rotate(Math.toRadians(this.layerInfos[i].rotation), localCenterX, localCenterY);
                    Point2D[] localRotPoints = new Point2D[8];
                    localRotation.transform(localPoints, 0, localRotPoints, 0, 4);
                    int[] localXs = {Math.round((float) localRotPoints[0].getX()), Math.round((float) localRotPoints[1].getX()),
                            Math.round((float) localRotPoints[2].getX()), Math.round((float) localRotPoints[3].getX())};
                    int[] localYs = {Math.round((float) localRotPoints[0].getY()), Math.round((float) localRotPoints[1].getY()),
                            Math.round((float) localRotPoints[2].getY()), Math.round((float) localRotPoints[3].getY())};
                    int[] polyXs = new int[localXs.length];
                    System.arraycopy(localXs, 0, polyXs, 0, localXs.length);
                    int[] polyYs = new int[localYs.length];
                    System.arraycopy(localYs, 0, polyYs, 0, localYs.length);
                    Arrays.sort(localXs);
                    Arrays.sort(localYs);
                    if (localXs[0] < 0) {
                        int offset = Math.abs(localXs[0]);
                        for (int k = 0; k < localXs.length; k++) {
                            localXs[k] += offset;
                            polyXs[k] += offset;
                        }
                    }
                    if (localYs[0] < 0) {
                        int offset = Math.abs(localYs[0]);
                        for (int k = 0; k < localYs.length; k++) {
                            localYs[k] += offset;
                            polyYs[k] += offset;
                        }
                    }
                    // localBounds is the shifted local box; maskBounds is the box at page position
                    // before the widening.
                    Rectangle2D localBounds = new Polygon(polyXs, polyYs, 4).getBounds2D();
                    Rectangle2D maskBounds = new Polygon(xs, ys, 4).getBounds2D();
                    maskBounds.setFrame(maskBounds.getX() - localBounds.getX(), maskBounds.getY() - localBounds.getY(),
                            maskBounds.getWidth() + localBounds.getX() * 2.0d, maskBounds.getHeight() + localBounds.getY() * 2.0d);
                    this.layerInfos[i].maskX = Math.round((float) maskBounds.getX());
                    this.layerInfos[i].maskY = Math.round((float) maskBounds.getY());
                    this.layerInfos[i].maskW = Math.round((float) maskBounds.getWidth());
                    this.layerInfos[i].maskH = Math.round((float) maskBounds.getHeight());
                }
            } else {
                // Text and frame layers use their record rectangle as mask.
                this.layerInfos[i].maskX = this.layerInfos[i].x;
                this.layerInfos[i].maskY = this.layerInfos[i].y;
                this.layerInfos[i].maskW = this.layerInfos[i].width;
                this.layerInfos[i].maskH = this.layerInfos[i].height;
            }
            // Same even-length rule as the colour channels, applied to the mask size.
            int padding = 2;
            if (this.layerInfos[i].maskW * this.layerInfos[i].maskH % 2 != 0) {
                padding++;
            }
            this.layerInfos[i].channelDataLengths[4] = this.layerInfos[i].maskW * this.layerInfos[i].maskH + padding;
            // Four bytes for the mask channel length, then 4 each for the blend signature and the
            // blend mode key.
            this.layerInfoLength += 4;
            this.layerInfoLength += 4;
            this.layerInfoLength += 4;
            this.layerInfos[i].opacity = Math.round(layer.getOpacity() * 255.0f);
            // Opacity, clipping, flags and filler bytes, then 4 for the extra-data length int.
            this.layerInfoLength++;
            this.layerInfoLength++;
            this.layerInfoLength++;
            this.layerInfoLength++;
            this.layerInfoLength += 4;
            this.layerInfos[i].extraDataLength = 0;
            // The compute helpers also add their own 4-byte length fields to extraDataLength, so
            // the total depends on these calls and the additions around them. The 4 added after
            // the blending ranges is the layer name field.
            computeLayerHeader(layer, i);
            this.layerInfos[i].extraDataLength += this.layerInfos[i].maskLength;
            computeBlendingRanges(layer, i);
            this.layerInfos[i].extraDataLength += this.layerInfos[i].blendingRangesLength;
            this.layerInfos[i].extraDataLength += 4;
            computeLayerEffectsLength(layer, i);
            this.layerInfos[i].extraDataLength += this.layerInfos[i].effectsLength;
            this.layerInfoLength += this.layerInfos[i].extraDataLength;
            this.layerInfos[i].posW = (int) layerBounds.getWidth();
            this.layerInfos[i].posH = (int) layerBounds.getHeight();
        }
        // Adds the channel data after all records. The stored lengths are always even (an odd
        // pixel count gets 3 added, an even one 2), so the % 2 term adds nothing for them.
        for (int i = 0; i < this.layerCount; i++) {
            for (int ch = 0; ch < this.layerInfos[i].channelCount; ch++) {
                this.layerInfoLength += this.layerInfos[i].channelDataLengths[ch];
                this.layerInfoLength += this.layerInfos[i].channelDataLengths[ch] % 2;
            }
        }
        // computeGlobalMaskLength adds the 4-byte global mask length field to sectionLength before
        // the totals are combined here.
        computeGlobalMaskLength();
        this.sectionLength += this.layerInfoLength + this.globalMaskLength;
    }

    /**
     * Multiplies x, y, width and height in place by DPI times print size over page size, per axis,
     * and rounds each to a whole number. With 300 DPI, a print width of 10 and a page width of
     * 1000 the factor is 3, so an x of 12.4 becomes 37.
     */
    private void scaleToDpi(Rectangle2D bounds) {
        double widthConvert = 0.0d;
        double heightConvert = 0.0d;
        if (!ImageMain.isProductionStudio) {
            widthConvert = (((Integer) this.project.getPreferences().get("DefaultDPI")).intValue() * this.page.getPrintWidth()) / this.page.getWidth();
            heightConvert = (((Integer) this.project.getPreferences().get("DefaultDPI")).intValue() * this.page.getPrintHeight()) / this.page.getHeight();
        } else {
            widthConvert = (SystemPreferences.getDefaultDpi() * this.page.getPrintWidth()) / this.page.getWidth();
            heightConvert = (SystemPreferences.getDefaultDpi() * this.page.getPrintHeight()) / this.page.getHeight();
        }
        bounds.setRect(Math.round(bounds.getX() * widthConvert), Math.round(bounds.getY() * heightConvert), Math.round(bounds.getWidth() * widthConvert), Math.round(bounds.getHeight() * heightConvert));
    }

    /**
     * Scales a single length by the horizontal factor only, rounding through float; used for
     * stroke widths and shadow distances, which have no axis.
     */
    private int scaleValue(double value) {
        double widthConvert = 0.0d;
        if (!ImageMain.isProductionStudio) {
            widthConvert = (((Integer) this.project.getPreferences().get("DefaultDPI")).intValue() * this.page.getPrintWidth()) / this.page.getWidth();
        } else {
            widthConvert = (SystemPreferences.getDefaultDpi() * this.page.getPrintWidth()) / this.page.getWidth();
        }
        return Math.round((float) (value * widthConvert));
    }

    /**
     * Keeps the centre of rect and uses the rotated size from ImageUtils.rotatedBoundsRounded. The
     * halves are integer divisions, so an odd width such as 101 moves the left edge by 50, half a
     * pixel off centre.
     */
    private Rectangle2D computeRotatedRect(Rectangle2D rect, double degrees) {
        double centerX = rect.getX() + (rect.getWidth() / 2.0d);
        double centerY = rect.getY() + (rect.getHeight() / 2.0d);
        Dimension rotateBounds = ImageUtils.rotatedBoundsRounded(rect.getWidth(), rect.getHeight(), degrees);
        return new Rectangle2D.Double(centerX - (rotateBounds.width / 2), centerY - (rotateBounds.height / 2), rotateBounds.width, rotateBounds.height);
    }

    /**
     * Every layer gets a 20-byte mask block (rectangle 16, default colour 1, flags 1, padding 2)
     * plus the 4-byte length field added to extraDataLength, and hasMask is always set, so
     * writeLayerRecords always writes the mask rectangle.
     */
    protected void computeLayerHeader(ImageLayer layer, int layerIdx) {
        this.layerInfos[layerIdx].maskLength = 0;
        this.layerInfos[layerIdx].extraDataLength += 4;
        this.layerInfos[layerIdx].hasMask = true;
        this.layerInfos[layerIdx].maskLength += 16;
        this.layerInfos[layerIdx].maskLength++;
        this.layerInfos[layerIdx].maskLength++;
        this.layerInfos[layerIdx].maskLength += 2;
    }

    /**
     * The composite and the four channel ranges all span 0 to 65535 for source and destination; 8
     * bytes for the composite pair and 8 per channel give 40, plus 4 for the length field.
     */
    protected void computeBlendingRanges(ImageLayer layer, int layerIdx) {
        this.layerInfos[layerIdx].blendingRangesLength = 0;
        this.layerInfos[layerIdx].extraDataLength += 4;
        this.layerInfos[layerIdx].compBlackSource = 0;
        this.layerInfos[layerIdx].compWhiteSource = 65535;
        this.layerInfos[layerIdx].blendingRangesLength += 4;
        this.layerInfos[layerIdx].compBlackDest = 0;
        this.layerInfos[layerIdx].compWhiteDest = 65535;
        this.layerInfos[layerIdx].blendingRangesLength += 4;
        for (int i = 0; i < 4; i++) {
            this.layerInfos[layerIdx].chanBlackSource[i] = 0;
            this.layerInfos[layerIdx].chanWhiteSource[i] = 65535;
            this.layerInfos[layerIdx].blendingRangesLength += 4;
            this.layerInfos[layerIdx].chanBlackDest[i] = 0;
            this.layerInfos[layerIdx].chanWhiteDest[i] = 65535;
            this.layerInfos[layerIdx].blendingRangesLength += 4;
        }
    }

    /**
     * Collects fill, stroke and shadow settings, converts them to output pixels and adds the byte
     * counts of the blocks writeLayerEffects and writeLayerRecords will emit. A colour with zero
     * alpha means no fill effect.
     */
    protected void computeLayerEffectsLength(ImageLayer layer, int layerIdx) {
        this.layerInfos[layerIdx].fillColor = layer.getColor();
        if (layer.getColor().getAlpha() == 0) {
            this.layerInfos[layerIdx].fillColor = null;
        }
        this.layerInfos[layerIdx].effectsLength = 0;
        if (layer instanceof TextLayer) {
            this.layerInfos[layerIdx].textInfoLength = 0;
            // Text layers take the stroke colour from the text editor but never get a stroke size,
            // so no stroke effect is counted for them.
            this.layerInfos[layerIdx].strokeColor = this.layerInfos[layerIdx].textLayer.getBorderColor();
            this.layerInfos[layerIdx].strokeSize = 0;
            DropShadowLayer shadow = ((TextLayer) layer).getShadow();
            if (shadow != null) {
                this.layerInfos[layerIdx].shadowColor = shadow.getShadowColor();
                this.layerInfos[layerIdx].shadowLength = shadow.getRadiusPixels();
                this.layerInfos[layerIdx].shadowOpacity = (int) (shadow.getShadowOpacity() * 100.0f);
                this.layerInfos[layerIdx].shadowX = shadow.getOffsetXPixels();
                this.layerInfos[layerIdx].shadowY = shadow.getOffsetYPixels();
            }
        } else {
            AlbumImage albumImage = (AlbumImage) layer.getImageAreas().iterator().next();
            this.layerInfos[layerIdx].strokeColor = albumImage.getBorderColor();
            // The border width is scaled to page height and then to output pixels; frame layers
            // always get 0, so they carry no stroke effect.
            this.layerInfos[layerIdx].strokeSize = scaleValue(this.page.scaleToHeight(albumImage.getBorderWidth()));
            if (layer instanceof FrameLayer) {
                this.layerInfos[layerIdx].strokeSize = 0;
            }
            if (layer.hasShadow()) {
                DropShadowLayer shadow2 = layer.getShadow();
                this.layerInfos[layerIdx].shadowColor = shadow2.getShadowColor();
                this.layerInfos[layerIdx].shadowLength = shadow2.getRadiusPixels();
                this.layerInfos[layerIdx].shadowOpacity = (int) (shadow2.getShadowOpacity() * 100.0f);
                this.layerInfos[layerIdx].shadowX = shadow2.getOffsetXPixels();
                this.layerInfos[layerIdx].shadowY = shadow2.getOffsetYPixels();
            }
            // Three 16-byte blocks, each signature 4, key 4, length 4, one byte and 3 padding, for
            // the infx, tsly and iOpa blocks written for non-text layers.
            this.layerInfos[layerIdx].extraDataLength += 4;
            this.layerInfos[layerIdx].extraDataLength += 4;
            this.layerInfos[layerIdx].extraDataLength += 4;
            this.layerInfos[layerIdx].extraDataLength++;
            this.layerInfos[layerIdx].extraDataLength += 3;
            this.layerInfos[layerIdx].extraDataLength += 4;
            this.layerInfos[layerIdx].extraDataLength += 4;
            this.layerInfos[layerIdx].extraDataLength += 4;
            this.layerInfos[layerIdx].extraDataLength++;
            this.layerInfos[layerIdx].extraDataLength += 3;
            this.layerInfos[layerIdx].extraDataLength += 4;
            this.layerInfos[layerIdx].extraDataLength += 4;
            this.layerInfos[layerIdx].extraDataLength += 4;
            this.layerInfos[layerIdx].extraDataLength++;
            this.layerInfos[layerIdx].extraDataLength += 3;
        }
        // The shadow offset is rotated by the layer's angle about the origin, so a layer turned by
        // 90 degrees turns an offset of (10, 0) into (0, 10).
        if (this.layerInfos[layerIdx].angle != 0.0d) {
            Point2D[] points = {new Point2D.Double(this.layerInfos[layerIdx].shadowX, this.layerInfos[layerIdx].shadowY)};
            AffineTransform rotation = new AffineTransform();
            rotation.rotate(Math.toRadians(this.layerInfos[layerIdx].angle), 0.0d, 0.0d);
            Point2D[] rotPoints = new Point2D[2];
            rotation.transform(points, 0, rotPoints, 0, 1);
            double x = rotPoints[0].getX();
            double y = rotPoints[0].getY();
            this.layerInfos[layerIdx].shadowX = Math.round((float) x);
            this.layerInfos[layerIdx].shadowY = Math.round((float) y);
        }
        // Offsets and blur are converted to output pixels after the rotation; the blur is first
        // cut to 75 percent, so a radius of 8 is scaled as 6.
        this.layerInfos[layerIdx].shadowX = scaleValue((double) this.layerInfos[layerIdx].shadowX);
        this.layerInfos[layerIdx].shadowY = scaleValue((double) this.layerInfos[layerIdx].shadowY);
        this.layerInfos[layerIdx].shadowLength = scaleValue(this.layerInfos[layerIdx].shadowLength * 0.75d);
        // One effect each for a fill colour, a nonzero stroke and a shadow; with none, no lfx2
        // block is counted or written.
        this.layerInfos[layerIdx].effectCount = 0;
        if (this.layerInfos[layerIdx].fillColor != null) {
            this.layerInfos[layerIdx].effectCount = this.layerInfos[layerIdx].effectCount + 1;
        }
        if (this.layerInfos[layerIdx].strokeSize != 0) {
            this.layerInfos[layerIdx].effectCount = this.layerInfos[layerIdx].effectCount + 1;
        }
        if (layer.hasShadow()) {
            this.layerInfos[layerIdx].effectCount = this.layerInfos[layerIdx].effectCount + 1;
        }
        // Adds the lfx2 block header (signature, key and length int, 12 bytes) to extraDataLength,
        // then the block body to effectsLength.
        if (this.layerInfos[layerIdx].effectCount > 0) {
            this.layerInfos[layerIdx].extraDataLength += 4;
            this.layerInfos[layerIdx].extraDataLength += 4;
            this.layerInfos[layerIdx].effectsLength = 0;
            this.layerInfos[layerIdx].extraDataLength += 4;
            // Each addend matches one field written by writeLayerEffects through the descriptor
            // helpers, where a four-character key costs 8 and a longer one 4 plus its length.
            // Here: version 4, descriptor version 4, the null class 16, the Scl unit double 24 and
            // the masterFXSwitch boolean 4 + 14 + 4 + 1 = 23.
            this.layerInfos[layerIdx].effectsLength += 4;
            this.layerInfos[layerIdx].effectsLength += 4;
            this.layerInfos[layerIdx].effectsLength += 4;
            this.layerInfos[layerIdx].effectsLength += 8;
            this.layerInfos[layerIdx].effectsLength += 4;
            this.layerInfos[layerIdx].effectsLength += 8;
            this.layerInfos[layerIdx].effectsLength += 4;
            this.layerInfos[layerIdx].effectsLength += 4;
            this.layerInfos[layerIdx].effectsLength += 8;
            this.layerInfos[layerIdx].effectsLength += 4;
            this.layerInfos[layerIdx].effectsLength += 14;
            this.layerInfos[layerIdx].effectsLength += 4;
            this.layerInfos[layerIdx].effectsLength++;
            // The shadow block is counted when the layer has a shadow, while writeLayerEffects
            // writes it when shadowColor is non-null, so the two conditions must stay in step for
            // the length to hold.
            if (layer.hasShadow()) {
                this.layerInfos[layerIdx].effectsLength += 8;
                this.layerInfos[layerIdx].effectsLength += 4;
                this.layerInfos[layerIdx].effectsLength += 4;
                this.layerInfos[layerIdx].effectsLength += 8;
                this.layerInfos[layerIdx].effectsLength += 4;
                this.layerInfos[layerIdx].effectsLength += 8;
                this.layerInfos[layerIdx].effectsLength += 4;
                this.layerInfos[layerIdx].effectsLength++;
                this.layerInfos[layerIdx].effectsLength += 8;
                this.layerInfos[layerIdx].effectsLength += 4;
                this.layerInfos[layerIdx].effectsLength += 8;
                this.layerInfos[layerIdx].effectsLength += 8;
                this.layerInfos[layerIdx].effectsLength += 8;
                this.layerInfos[layerIdx].effectsLength += 4;
                this.layerInfos[layerIdx].effectsLength += 4;
                this.layerInfos[layerIdx].effectsLength += 8;
                this.layerInfos[layerIdx].effectsLength += 4;
                for (int i = 0; i < 3; i++) {
                    this.layerInfos[layerIdx].effectsLength += 8;
                    this.layerInfos[layerIdx].effectsLength += 4;
                    this.layerInfos[layerIdx].effectsLength += 8;
                }
                this.layerInfos[layerIdx].effectsLength += 8;
                this.layerInfos[layerIdx].effectsLength += 4;
                this.layerInfos[layerIdx].effectsLength += 4;
                this.layerInfos[layerIdx].effectsLength += 8;
                this.layerInfos[layerIdx].effectsLength += 8;
                this.layerInfos[layerIdx].effectsLength += 4;
                this.layerInfos[layerIdx].effectsLength++;
                this.layerInfos[layerIdx].effectsLength += 8;
                this.layerInfos[layerIdx].effectsLength += 4;
                this.layerInfos[layerIdx].effectsLength += 4;
                this.layerInfos[layerIdx].effectsLength += 8;
                this.layerInfos[layerIdx].effectsLength += 8;
                this.layerInfos[layerIdx].effectsLength += 4;
                this.layerInfos[layerIdx].effectsLength += 4;
                this.layerInfos[layerIdx].effectsLength += 8;
                this.layerInfos[layerIdx].effectsLength += 8;
                this.layerInfos[layerIdx].effectsLength += 4;
                this.layerInfos[layerIdx].effectsLength += 4;
                this.layerInfos[layerIdx].effectsLength += 8;
                this.layerInfos[layerIdx].effectsLength += 8;
                this.layerInfos[layerIdx].effectsLength += 4;
                this.layerInfos[layerIdx].effectsLength += 4;
                this.layerInfos[layerIdx].effectsLength += 8;
                this.layerInfos[layerIdx].effectsLength += 8;
                this.layerInfos[layerIdx].effectsLength += 4;
                this.layerInfos[layerIdx].effectsLength += 4;
                this.layerInfos[layerIdx].effectsLength += 8;
                this.layerInfos[layerIdx].effectsLength += 8;
                this.layerInfos[layerIdx].effectsLength += 4;
                this.layerInfos[layerIdx].effectsLength++;
                this.layerInfos[layerIdx].effectsLength += 8;
                this.layerInfos[layerIdx].effectsLength += 4;
                this.layerInfos[layerIdx].effectsLength += 4;
                this.layerInfos[layerIdx].effectsLength += 8;
                this.layerInfos[layerIdx].effectsLength += 4;
                this.layerInfos[layerIdx].effectsLength += 8;
                this.layerInfos[layerIdx].effectsLength += 4;
                this.layerInfos[layerIdx].effectsLength += 18;
                this.layerInfos[layerIdx].effectsLength += 8;
                this.layerInfos[layerIdx].effectsLength += 4;
                this.layerInfos[layerIdx].effectsLength += 4;
                this.layerInfos[layerIdx].effectsLength += 4;
                this.layerInfos[layerIdx].effectsLength += 4;
                this.layerInfos[layerIdx].effectsLength += 8;
                this.layerInfos[layerIdx].effectsLength += 4;
                this.layerInfos[layerIdx].effectsLength += 8;
                this.layerInfos[layerIdx].effectsLength += 4;
                this.layerInfos[layerIdx].effectsLength += 8;
                this.layerInfos[layerIdx].effectsLength += 8;
                this.layerInfos[layerIdx].effectsLength += 4;
                this.layerInfos[layerIdx].effectsLength += 8;
                this.layerInfos[layerIdx].effectsLength += 4;
                this.layerInfos[layerIdx].effectsLength += 4;
                this.layerInfos[layerIdx].effectsLength += 8;
                this.layerInfos[layerIdx].effectsLength += 4;
                this.layerInfos[layerIdx].effectsLength += 8;
                this.layerInfos[layerIdx].effectsLength += 4;
                this.layerInfos[layerIdx].effectsLength += 8;
                this.layerInfos[layerIdx].effectsLength += 8;
                this.layerInfos[layerIdx].effectsLength += 4;
                this.layerInfos[layerIdx].effectsLength += 8;
                this.layerInfos[layerIdx].effectsLength += 17;
                this.layerInfos[layerIdx].effectsLength += 4;
                this.layerInfos[layerIdx].effectsLength++;
            }
            // Fill block: object key 28, enab 13, blend mode enum 28, opacity 24, colour object 28
            // and three colour doubles of 20 each, 181 bytes in all.
            if (this.layerInfos[layerIdx].fillColor != null) {
                this.layerInfos[layerIdx].effectsLength += 8;
                this.layerInfos[layerIdx].effectsLength += 4;
                this.layerInfos[layerIdx].effectsLength += 4;
                this.layerInfos[layerIdx].effectsLength += 8;
                this.layerInfos[layerIdx].effectsLength += 4;
                this.layerInfos[layerIdx].effectsLength += 8;
                this.layerInfos[layerIdx].effectsLength += 4;
                this.layerInfos[layerIdx].effectsLength++;
                this.layerInfos[layerIdx].effectsLength += 8;
                this.layerInfos[layerIdx].effectsLength += 4;
                this.layerInfos[layerIdx].effectsLength += 8;
                this.layerInfos[layerIdx].effectsLength += 8;
                this.layerInfos[layerIdx].effectsLength += 8;
                this.layerInfos[layerIdx].effectsLength += 4;
                this.layerInfos[layerIdx].effectsLength += 4;
                this.layerInfos[layerIdx].effectsLength += 8;
                this.layerInfos[layerIdx].effectsLength += 8;
                this.layerInfos[layerIdx].effectsLength += 4;
                this.layerInfos[layerIdx].effectsLength += 4;
                this.layerInfos[layerIdx].effectsLength += 8;
                this.layerInfos[layerIdx].effectsLength += 4;
                for (int i = 0; i < 3; i++) {
                    this.layerInfos[layerIdx].effectsLength += 8;
                    this.layerInfos[layerIdx].effectsLength += 4;
                    this.layerInfos[layerIdx].effectsLength += 8;
                }
            }
            // Stroke block: the fill's layout with three enums (style, paint type, blend mode), an
            // opacity and a size unit double before the colour object and its three doubles.
            if (this.layerInfos[layerIdx].strokeSize != 0) {
                this.layerInfos[layerIdx].effectsLength += 8;
                this.layerInfos[layerIdx].effectsLength += 4;
                this.layerInfos[layerIdx].effectsLength += 4;
                this.layerInfos[layerIdx].effectsLength += 8;
                this.layerInfos[layerIdx].effectsLength += 4;
                this.layerInfos[layerIdx].effectsLength += 8;
                this.layerInfos[layerIdx].effectsLength += 4;
                this.layerInfos[layerIdx].effectsLength++;
                this.layerInfos[layerIdx].effectsLength += 8;
                this.layerInfos[layerIdx].effectsLength += 4;
                this.layerInfos[layerIdx].effectsLength += 8;
                this.layerInfos[layerIdx].effectsLength += 8;
                this.layerInfos[layerIdx].effectsLength += 8;
                this.layerInfos[layerIdx].effectsLength += 4;
                this.layerInfos[layerIdx].effectsLength += 8;
                this.layerInfos[layerIdx].effectsLength += 8;
                this.layerInfos[layerIdx].effectsLength += 8;
                this.layerInfos[layerIdx].effectsLength += 4;
                this.layerInfos[layerIdx].effectsLength += 8;
                this.layerInfos[layerIdx].effectsLength += 8;
                this.layerInfos[layerIdx].effectsLength += 8;
                this.layerInfos[layerIdx].effectsLength += 4;
                this.layerInfos[layerIdx].effectsLength += 4;
                this.layerInfos[layerIdx].effectsLength += 8;
                this.layerInfos[layerIdx].effectsLength += 8;
                this.layerInfos[layerIdx].effectsLength += 4;
                this.layerInfos[layerIdx].effectsLength += 4;
                this.layerInfos[layerIdx].effectsLength += 8;
                this.layerInfos[layerIdx].effectsLength += 8;
                this.layerInfos[layerIdx].effectsLength += 4;
                this.layerInfos[layerIdx].effectsLength += 4;
                this.layerInfos[layerIdx].effectsLength += 8;
                this.layerInfos[layerIdx].effectsLength += 4;
                for (int i = 0; i < 3; i++) {
                    this.layerInfos[layerIdx].effectsLength += 8;
                    this.layerInfos[layerIdx].effectsLength += 4;
                    this.layerInfos[layerIdx].effectsLength += 8;
                }
            }
        }
    }

    /**
     * The global mask block is 16 bytes: colour space 2, four colour components 8, opacity 2, kind
     * 1 and 3 padding. The 4-byte length field is added to sectionLength here.
     */
    protected void computeGlobalMaskLength() {
        this.globalMaskLength = 0;
        this.sectionLength += 4;
        if (this.hasGlobalMask) {
            this.globalMaskLength += 2;
            this.globalMaskLength += 8;
            this.globalMaskLength += 2;
            this.globalMaskLength++;
            this.globalMaskLength += 3;
        }
    }

    /**
     * Writes the section in the order its lengths were computed: section and layer-info lengths,
     * the layer count, every record, then each layer's channel data in list order, then the global
     * mask. Must follow writeLayers with the same list.
     */
    protected void writeLayerRecords(ArrayList list) throws IOException {
        writeInt(this.sectionLength);
        writeInt(this.layerInfoLength);
        writeShort(this.layerCount);
        for (int i = 0; i < this.layerCount; i++) {
            // PSD records store top, left, bottom, right.
            writeInt(this.layerInfos[i].y);
            writeInt(this.layerInfos[i].x);
            writeInt(this.layerInfos[i].y + this.layerInfos[i].height);
            writeInt(this.layerInfos[i].x + this.layerInfos[i].width);
            // Recorded before the pixel data is written, so writeLayerChannelImage can force the
            // image to the record's size.
            this.layerInfos[i].outputWidth = this.layerInfos[i].width;
            this.layerInfos[i].outputHeight = this.layerInfos[i].height;
            writeShort(this.layerInfos[i].channelCount);
            for (int ch = 0; ch < this.layerInfos[i].channelCount; ch++) {
                writeShort(this.layerInfos[i].channelIds[ch]);
                writeInt(this.layerInfos[i].channelDataLengths[ch]);
            }
            // Blend signature and normal mode, then opacity byte 255 (the low eight bits of -1),
            // clipping 0, flags 40 and a filler byte; the LayerInfo opacity goes into the iOpa
            // block instead.
            writeAsciiString("8BIM");
            writeAsciiString("norm");
            writeByte(-1);
            writeByte(0);
            writeByte(40);
            writeByte(0);
            writeInt(this.layerInfos[i].extraDataLength);
            writeInt(this.layerInfos[i].maskLength);
            // Always true after computeLayerHeader; the mask rectangle uses the same top, left,
            // bottom, right order, followed by default colour, flags and 2 padding bytes.
            if (this.layerInfos[i].hasMask) {
                writeInt(this.layerInfos[i].maskY);
                writeInt(this.layerInfos[i].maskX);
                writeInt(this.layerInfos[i].maskY + this.layerInfos[i].maskH);
                writeInt(this.layerInfos[i].maskX + this.layerInfos[i].maskW);
                writeByte(0);
                writeByte(0);
                writePadding(2);
            }
            writeInt(this.layerInfos[i].blendingRangesLength);
            // The composite pair is written twice from the source values, which equal the
            // destination values set by computeBlendingRanges.
            writeShort(this.layerInfos[i].compBlackSource);
            writeShort(this.layerInfos[i].compWhiteSource);
            writeShort(this.layerInfos[i].compBlackSource);
            writeShort(this.layerInfos[i].compWhiteSource);
            for (int ch = 0; ch < 4; ch++) {
                writeShort(this.layerInfos[i].chanBlackSource[ch]);
                writeShort(this.layerInfos[i].chanWhiteSource[ch]);
                writeShort(this.layerInfos[i].chanBlackDest[ch]);
                writeShort(this.layerInfos[i].chanWhiteDest[ch]);
            }
            // A zero int is the layer name field, four bytes for an empty name.
            writeInt(0);
            writeLayerEffects(this.layerInfos[i]);
            // Three 16-byte blocks, counted by computeLayerEffectsLength for every non-text layer.
            if (!this.layerInfos[i].isText) {
                writeAsciiString("8BIM");
                writeAsciiString("infx");
                writeInt(4);
                writeByte(1);
                writePadding(3);
                writeAsciiString("8BIM");
                writeAsciiString("tsly");
                writeInt(4);
                writeByte(0);
                writePadding(3);
                writeAsciiString("8BIM");
                writeAsciiString("iOpa");
                writeInt(4);
                // The iOpa byte is 0 with neither crop data nor fill, the layer opacity with a
                // fill but no crop data, 255 when both exist, and the layer opacity with crop data
                // but no fill; opacity is already 0..255.
                if (this.layerInfos[i].layerData == null && this.layerInfos[i].fillColor == null) {
                    writeByte(0);
                } else if (this.layerInfos[i].layerData == null && this.layerInfos[i].fillColor != null) {
                    writeByte((byte) this.layerInfos[i].opacity);
                } else if (this.layerInfos[i].fillColor != null) {
                    writeByte(-1);
                } else {
                    writeByte((byte) this.layerInfos[i].opacity);
                }
                writePadding(3);
            }
        }
        // Iterates the same list that writeLayers used, so layerIdx lines up with layerInfos.
        int layerIdx = 0;
        for (ImageLayer layer : (ArrayList<ImageLayer>) list) {
            if (layer instanceof TextLayer) {
                // Text layers read their rendered image from getMaskFile2.
                File file = ((TextLayer) layer).getTextEditor().getMaskFile2();
                // When the text image file is absent, a fully transparent block of the record's
                // size is written for this layer.
                if (file.exists()) {
                    this.currentImage = ImageUtils.readImage(file);
                    writeLayerChannelImage(this.currentImage, this.layerInfos[layerIdx]);
                } else {
                    writeTransparentChannels(this.layerInfos[layerIdx]);
                }
            } else if (!(layer instanceof FrameLayer)) {
                // Only the first image area is written, since writeLayers sized the LayerInfo from
                // the first area only. An area without image data is written as a solid block of
                // the layer colour.
                for (AlbumImage albumImage : (ArrayList<AlbumImage>) layer.getImageAreas()) {
                    ImageData imageData = albumImage.getSourceImage();
                    if (imageData == null) {
                        writeSolidChannel(this.layerInfos[layerIdx], layer.getColor());
                        break;
                    }
                    this.currentImage = imageData.getImage();
                    // A null image is written as a fully transparent block of the record's size.
                    if (this.currentImage != null) {
                        writeLayerChannelImage(this.currentImage, this.layerInfos[layerIdx]);
                    } else {
                        writeTransparentChannels(this.layerInfos[layerIdx]);
                    }
                    break;
                }
            } else {
                // Frame layers read the high-res file of the AlbumImage2 returned by
                // renameMaskFile.
                File file = ((FrameLayer) layer).renameMaskFile().getHighResFile();
                if (file.exists()) {
                    this.currentImage = ImageUtils.readImage(file);
                    writeLayerChannelImage(this.currentImage, this.layerInfos[layerIdx]);
                }
            }
            layerIdx++;
        }
        // 16 bytes: colour space 0, components 65535, 0, 0, 0, opacity 50, kind byte 128 and 3
        // padding, matching computeGlobalMaskLength.
        writeInt(this.globalMaskLength);
        if (this.hasGlobalMask) {
            writeShort(0);
            writeShort(65535);
            writeShort(0);
            writeShort(0);
            writeShort(0);
            writeShort(50);
            writeByte(128);
            writePadding(3);
        }
    }

    static int counter = 0;

    /**
     * Writes the lfx2 descriptor: version 0, descriptor version 16, an unnamed null class with 2 +
     * effectCount items (Scl and masterFXSwitch plus one per effect), then the shadow, fill and
     * stroke objects in that order. Colours are written as doubles from 0 to 255. Nothing is
     * written when effectCount is 0, matching the length code.
     */
    protected void writeLayerEffects(LayerInfo layerInfo) throws IOException {
        double angle;
        if (layerInfo.effectCount > 0) {
            writeAsciiString("8BIM");
            writeAsciiString("lfx2");
            writeInt(layerInfo.effectsLength);
            writeInt(0);
            writeInt(16);
            writeNamedInt("", "null", 2 + layerInfo.effectCount);
            writeUnitDouble("Scl ", "#Prc", 100.0d);
            writeBoolean("masterFXSwitch", true);
            if (layerInfo.shadowColor != null) {
                writeObjectKey("DrSh", "", "Drsh", 13);
                writeBoolean("enab", true);
                writeEnum("Md  ", "BlnM", "Nrml");
                writeObjectKey("Clr ", "", "RGBC", 3);
                double R = layerInfo.shadowColor.getRed();
                double G = layerInfo.shadowColor.getGreen();
                double B = layerInfo.shadowColor.getBlue();
                writeDouble("Rd  ", R);
                writeDouble("Grn ", G);
                writeDouble("Bl  ", B);
                writeUnitDouble("Opct", "#Prc", layerInfo.shadowOpacity);
                writeBoolean("uglg", false);
                // Turns the offset into a light angle: atan gives -90 to 90 degrees, and the
                // branches pick the quadrant from the sign of shadowX. Offsets (10, 10) give 135,
                // (10, -10) give -135, (-10, 10) give 45 and (10, 0) give 180.
                double angle2 = Math.toDegrees(Math.atan((double) layerInfo.shadowY / layerInfo.shadowX));
                if (angle2 > 180.0d) {
                    angle = (360.0d - angle2) * (-1.0d);
                } else if (angle2 == 0.0d && layerInfo.shadowX > 0) {
                    angle = 180.0d;
                } else if (layerInfo.shadowX > 0) {
                    boolean isNeg = false;
                    if (angle2 < 0.0d) {
                        isNeg = true;
                    }
                    angle = 180.0d - Math.abs(angle2);
                    if (isNeg) {
                        angle *= -1.0d;
                    }
                } else {
                    angle = layerInfo.shadowX < 0 ? angle2 * (-1.0d) : angle2;
                }
                writeUnitDouble("lagl", "#Ang", angle);
                // Distance is the length of the offset, so (3, 4) gives 5.
                writeUnitDouble("Dstn", "#Pxl", Math.sqrt((layerInfo.shadowX * layerInfo.shadowX) + (layerInfo.shadowY * layerInfo.shadowY)));
                writeUnitDouble("Ckmt", "#Pxl", 0.0d);
                writeUnitDouble("blur", "#Pxl", layerInfo.shadowLength);
                writeUnitDouble("Nose", "#Prc", 0.0d);
                writeBoolean("AntA", false);
                // A linear contour with two points, (0, 0) and (255, 255).
                writeObjectKey("TrnS", "", "ShpC", 2);
                writeText("Nm  ", "Linear ");
                writeListKey("Crv ", 2);
                writeAsciiString("Objc");
                writeNamedInt("", "CrPt", 2);
                writeDouble("Hrzn", 0.0d);
                writeDouble("Vrtc", 0.0d);
                writeAsciiString("Objc");
                writeNamedInt("", "CrPt", 2);
                writeDouble("Hrzn", 255.0d);
                writeDouble("Vrtc", 255.0d);
                writeBoolean("layerConceals", true);
            }
            if (layerInfo.fillColor != null) {
                writeObjectKey("SoFi", "", "SoFi", 4);
                writeBoolean("enab", true);
                writeEnum("Md  ", "BlnM", "Nrml");
                // Converts the 0..255 opacity to percent; with crop data the fill's opacity is its
                // complement, so a layer opacity of 191 (75 percent) gives a fill opacity of 25,
                // and without crop data it is 0.
                int opacity = Math.round((float) ((layerInfo.opacity / 255.0d) * 100.0d));
                if (layerInfo.layerData != null) {
                    writeUnitDouble("Opct", "#Prc", 100 - opacity);
                } else {
                    writeUnitDouble("Opct", "#Prc", 0.0d);
                }
                writeObjectKey("Clr ", "", "RGBC", 3);
                double R2 = layerInfo.fillColor.getRed();
                double G2 = layerInfo.fillColor.getGreen();
                double B2 = layerInfo.fillColor.getBlue();
                writeDouble("Rd  ", R2);
                writeDouble("Grn ", G2);
                writeDouble("Bl  ", B2);
            }
            if (layerInfo.strokeSize != 0) {
                // Seven items: enab, style, paint type, blend mode, opacity, size in output pixels
                // and colour.
                writeObjectKey("FrFX", "", "FrFX", 7);
                writeBoolean("enab", true);
                writeEnum("Styl", "FStl", "CtrF");
                writeEnum("PntT", "FrFl", "SClr");
                writeEnum("Md  ", "BlnM", "Nrml");
                writeUnitDouble("Opct", "#Prc", 100.0d);
                writeUnitDouble("Sz  ", "#Pxl", layerInfo.strokeSize);
                writeObjectKey("Clr ", "", "RGBC", 3);
                double R3 = layerInfo.strokeColor.getRed();
                double G3 = layerInfo.strokeColor.getGreen();
                double B3 = layerInfo.strokeColor.getBlue();
                writeDouble("Rd  ", R3);
                writeDouble("Grn ", G3);
                writeDouble("Bl  ", B3);
            }
        }
    }

    /**
     * Four-character keys are written as a zero length followed by the four characters, 8 bytes;
     * any other string gets its length and bytes, so masterFXSwitch costs 4 + 14. The length code
     * relies on these sizes.
     */
    protected void writePascalString(String string) throws IOException {
        if (string.length() == 4) {
            writeInt(0);
            writeAsciiString(string);
            return;
        }
        writeInt(string.length());
        writeAsciiString(string);
    }

    /**
     * Key, the Objc type, then the name as a Unicode string, the class id and the item count: 28
     * bytes for a four-character key and class with an empty name.
     */
    protected void writeObjectKey(String key, String name, String classId, int items) throws IOException {
        writePascalString(key);
        writeAsciiString("Objc");
        writeNamedInt(name, classId, items);
    }

    /**
     * Key, the VlLs type and the element count; the caller writes the elements next.
     */
    protected void writeListKey(String key, int count) throws IOException {
        writePascalString(key);
        writeAsciiString("VlLs");
        writeInt(count);
    }

    /**
     * Unicode name, class key and an int: 16 bytes for an empty name and a four-character key.
     */
    protected void writeNamedInt(String string, String key, int value) throws IOException {
        writeUnicodeString(string);
        writePascalString(key);
        writeInt(value);
    }

    /**
     * Key, UntF, the four-character unit and an 8-byte double: 24 bytes for a four-character key.
     */
    protected void writeUnitDouble(String key, String unit, double value) throws IOException {
        writePascalString(key);
        writeAsciiString("UntF");
        writeAsciiString(unit);
        writeDoubleValue(value);
    }

    /**
     * One byte after the bool type: 1 for true, 0 for false.
     */
    protected void writeBoolean(String key, boolean value) throws IOException {
        writePascalString(key);
        writeAsciiString("bool");
        if (value) {
            writeByte(1);
        } else {
            writeByte(0);
        }
    }

    /**
     * Key, enum type, then type id and value, each as a Pascal string.
     */
    protected void writeEnum(String key, String name, String value) throws IOException {
        writePascalString(key);
        writeAsciiString("enum");
        writePascalString(name);
        writePascalString(value);
    }

    protected void writeDouble(String key, double value) throws IOException {
        writePascalString(key);
        writeAsciiString("doub");
        writeDoubleValue(value);
    }

    protected void writeText(String key, String string) throws IOException {
        writePascalString(key);
        writeAsciiString("TEXT");
        writeUnicodeString(string);
    }

    /**
     * After the key, type and length, TdtaWriter.writeDocument writes its full 16384-byte buffer
     * to this writer's stream.
     */
    protected void writeTdta(String key, int tdtaLength, TextLayer2 textLayer) throws IOException {
        writePascalString(key);
        writeAsciiString("tdta");
        writeInt(tdtaLength);
        TdtaWriter tdtaWriter = new TdtaWriter(textLayer, this.out);
        tdtaWriter.writeDocument();
    }

    /**
     * The merged image section is a plain white picture, not a render of the layers.
     */
    protected void writeImageData() throws IOException {
        writeWhiteImage();
    }

    /**
     * Compression 0 (raw), then 255 for every byte of every channel; a 100 by 100 RGB image writes
     * 30000 bytes. Must follow writeHeader, which sets the sizes.
     */
    protected void writeWhiteImage() throws IOException {
        writeShort(0);
        int count = this.width * this.height * this.channelCount;
        for (int i = 0; i < count; i++) {
            writeByte(255);
        }
    }

    /**
     * Same layout as writeWhiteImage with zero bytes.
     */
    protected void writeBlackImage() throws IOException {
        writeShort(0);
        int count = this.width * this.height * this.channelCount;
        for (int i = 0; i < count; i++) {
            writeByte(0);
        }
    }

    // Writes the user mask channel of a layer.
    protected void writeLayerChannels(LayerInfo layerInfo, int chanID, boolean fromImage) throws IOException {
        // For a rotated layer the mask is drawn in the box around the layer turned about its
        // centre, shifted so no corner is negative. Rows and columns run to the box size plus
        // twice the box offset, the same widening writeLayers applied to maskW and maskH.
        if (layerInfo.rotation != 0.0d) {
            Rectangle2D layerRect = new Rectangle2D.Double(0.0d, 0.0d, layerInfo.posW, layerInfo.posH);
            Point2D[] points = {new Point2D.Double(layerRect.getMinX(), layerRect.getMinY()), new Point2D.Double(layerRect.getMaxX(), layerRect.getMinY()),
                    new Point2D.Double(layerRect.getMaxX(), layerRect.getMaxY()), new Point2D.Double(layerRect.getMinX(), layerRect.getMaxY())};
            double centerX = layerRect.getX() + (layerRect.getWidth() / 2.0d);
            double centerY = layerRect.getY() + (layerRect.getHeight() / 2.0d);
            AffineTransform rotation = new AffineTransform();
            rotation.rotate(Math.toRadians(layerInfo.rotation), centerX, centerY);
            Point2D[] rotPoints = new Point2D[8];
            rotation.transform(points, 0, rotPoints, 0, 4);
            int[] xs = {Math.round((float) rotPoints[0].getX()), Math.round((float) rotPoints[1].getX()),
                    Math.round((float) rotPoints[2].getX()), Math.round((float) rotPoints[3].getX())};
            int[] ys = {Math.round((float) rotPoints[0].getY()), Math.round((float) rotPoints[1].getY()),
                    Math.round((float) rotPoints[2].getY()), Math.round((float) rotPoints[3].getY())};
            int[] polyXs = new int[xs.length];
            System.arraycopy(xs, 0, polyXs, 0, xs.length);
            int[] polyYs = new int[ys.length];
            System.arraycopy(ys, 0, polyYs, 0, ys.length);
            Arrays.sort(xs);
            Arrays.sort(ys);
            int offsetX = 0;
            int offsetY = 0;
            if (xs[0] < 0) {
                offsetX = Math.abs(xs[0]);
                for (int i = 0; i < xs.length; i++) {
                    xs[i] += offsetX;
                    polyXs[i] += offsetX;
                }
            }
            if (ys[0] < 0) {
                offsetY = Math.abs(ys[0]);
                for (int i = 0; i < ys.length; i++) {
                    ys[i] += offsetY;
                    polyYs[i] += offsetY;
                }
            }
            Polygon polygon = new Polygon(polyXs, polyYs, 4);
            Rectangle2D polyBounds = polygon.getBounds2D();
            // chanID is 0 here, the raw compression code that starts each channel's data.
            writeShort(chanID);
            // The mask file is turned by sourceScale when nonzero, scaled to the layer size,
            // turned to the box size and drawn at the box offset on a canvas as large as the
            // widened area; pixels past the canvas are written as 0.
            if (layerInfo.hasSourceFile) {
                BufferedImage image = ImageUtils.readImage(layerInfo.sourceFile);
                if (layerInfo.sourceScale != 0.0d) {
                    image = ImageUtils.rotateImageToSize(image, layerInfo.sourceScale, (Dimension) null);
                }
                int width = image.getWidth();
                int height = image.getHeight();
                // The mask image is scaled to the unrotated layer size first, so the rotation
                // works at output resolution.
                BufferedImage scaledImage = ImageUtils.scaleImageXY(image, layerRect.getWidth() / width, layerRect.getHeight() / height);
                Dimension rotatedSize = new Dimension((int) polyBounds.getWidth(), (int) polyBounds.getHeight());
                BufferedImage rotatedImage = ImageUtils.rotateImageToSize(scaledImage, (float) layerInfo.rotation, rotatedSize);
                int canvasW = Math.round((float) (rotatedImage.getWidth() + polyBounds.getX() * 2.0d));
                int canvasH = Math.round((float) (rotatedImage.getHeight() + polyBounds.getY() * 2.0d));
                // Custom-type images are drawn onto TYPE_INT_ARGB, as BufferedImage cannot be
                // created with TYPE_CUSTOM.
                BufferedImage canvas = new BufferedImage(canvasW, canvasH, image.getType() == BufferedImage.TYPE_CUSTOM ? BufferedImage.TYPE_INT_ARGB : image.getType());
                Graphics2D graphics = (Graphics2D) canvas.getGraphics();
                graphics.drawImage(rotatedImage, (int) polyBounds.getX(), (int) polyBounds.getY(), rotatedImage.getWidth(),
                        rotatedImage.getHeight(), null);
                graphics.dispose();
                int canvasWidth = canvas.getWidth();
                int canvasHeight = canvas.getHeight();
                for (int row = 0; row < polyBounds.getHeight() + polyBounds.getY() * 2.0d; row++) {
                    for (int col = 0; col < polyBounds.getWidth() + polyBounds.getX() * 2.0d; col++) {
                        if (col < canvasWidth && row < canvasHeight) {
                            // writeByte keeps the low eight bits, so the mask value is the blue
                            // component of each canvas pixel.
                            writeByte(canvas.getRGB(col, row));
                        } else {
                            writeByte(0);
                        }
                    }
                }
            } else if (layerInfo.shape instanceof Ellipse2D) {
                double ellipseCenterX = layerRect.getX() + (layerRect.getWidth() / 2.0d);
                double ellipseCenterY = layerRect.getY() + (layerRect.getHeight() / 2.0d);
                // The ellipse starts at the shift offsets and is turned about its own centre moved
                // by the same offsets, so it lands where the shifted polygon sits.
                Ellipse2D.Double ellipse = new Ellipse2D.Double(offsetX, offsetY, layerRect.getWidth(), layerRect.getHeight());
                AffineTransform ellipseRotation = new AffineTransform();
                ellipseRotation.rotate(Math.toRadians(layerInfo.rotation), offsetX + ellipseCenterX, offsetY + ellipseCenterY);
                GeneralPath path = new GeneralPath(ellipse);
                path.transform(ellipseRotation);
                for (int row = 0; row < polyBounds.getHeight() + polyBounds.getY() * 2.0d; row++) {
                    for (int col = 0; col < polyBounds.getWidth() + polyBounds.getX() * 2.0d; col++) {
                        if (path.contains(col, row)) {
                            writeByte(255);
                        } else {
                            writeByte(0);
                        }
                    }
                }
            } else if (layerInfo.shape instanceof Rectangle2D) {
                for (int row = 0; row < polyBounds.getHeight() + polyBounds.getY() * 2.0d; row++) {
                    for (int col = 0; col < polyBounds.getWidth() + polyBounds.getX() * 2.0d; col++) {
                        if (polygon.contains((double) col, (double) row)) {
                            writeByte(255);
                        } else {
                            writeByte(0);
                        }
                    }
                }
            }
            // Adds a pad byte when the box area is odd.
            if (polyBounds.getWidth() * polyBounds.getHeight() % 2.0d != 0.0d) {
                writeByte(0);
            }
        } else {
            writeShort(chanID);
            // Text and frame masks come from a file: the text editor's mask file, or the frame's
            // high-res file name with _mask appended in the same folder. When the file is missing,
            // a new TYPE_BYTE_GRAY image (type 10), whose pixels start at 0, is used instead. Each
            // scaled pixel is written as its low byte XOR 0xff, so black becomes 255 and white 0.
            if (layerInfo.isText || layerInfo.isAdjustment) {
                File maskFile;
                if (layerInfo.isText) {
                    maskFile = layerInfo.textLayer.getMaskFile();
                } else {
                    File frameFile = layerInfo.adjustmentLayer.getHighResFile();
                    maskFile = new File(frameFile.getParent(),
                            new StringBuffer(String.valueOf(frameFile.getName())).append("_mask").toString());
                }
                if (maskFile.exists()) {
                    this.currentImage = ImageUtils.readImage(maskFile);
                } else {
                    this.currentImage = new BufferedImage(layerInfo.maskW, layerInfo.maskH, 10);
                    this.currentImage.getGraphics().setColor(Color.BLACK);
                }
                int width = this.currentImage.getWidth();
                int height = this.currentImage.getHeight();
                // Scale factors that bring the image to maskW by maskH; the loop below assumes the
                // scaled image is at least that large.
                double scaleX = (double) layerInfo.maskW / width;
                double scaleY = (double) layerInfo.maskH / height;
                BufferedImage image = ImageUtils.scaleImageXY(this.currentImage, scaleX, scaleY);
                for (int row = 0; row < layerInfo.maskH; row++) {
                    for (int col = 0; col < layerInfo.maskW; col++) {
                        writeByte(image.getRGB(col, row) ^ 0xff);
                    }
                }
            } else if (layerInfo.hasSourceFile) {
                BufferedImage image = ImageUtils.readImage(layerInfo.sourceFile);
                if (layerInfo.sourceScale != 0.0d) {
                    image = ImageUtils.rotateImageToSize(image, layerInfo.sourceScale, (Dimension) null);
                }
                int width = image.getWidth();
                int height = image.getHeight();
                BufferedImage scaledImage = ImageUtils.scaleImageXY(image, (double) layerInfo.maskW / width, (double) layerInfo.maskH / height);
                for (int row = 0; row < layerInfo.maskH; row++) {
                    for (int col = 0; col < layerInfo.maskW; col++) {
                        writeByte(scaledImage.getRGB(col, row));
                    }
                }
            } else if (layerInfo.shape instanceof Ellipse2D) {
                Ellipse2D ellipse = new Ellipse2D.Double(0.0d, 0.0d, layerInfo.maskW, layerInfo.maskH);
                for (int row = 0; row < layerInfo.maskH; row++) {
                    for (int col = 0; col < layerInfo.maskW; col++) {
                        if (ellipse.contains(col, row)) {
                            writeByte(255);
                        } else {
                            writeByte(0);
                        }
                    }
                }
            } else if (layerInfo.shape instanceof Rectangle2D) {
                for (int row = 0; row < layerInfo.maskH; row++) {
                    for (int col = 0; col < layerInfo.maskW; col++) {
                        writeByte(255);
                    }
                }
            }
            // Pad byte for an odd mask area, keeping the data length at the even value counted in
            // writeLayers.
            if (layerInfo.maskW * layerInfo.maskH % 2 != 0) {
                writeByte(0);
            }
        }
    }

    /** Writes a fully transparent block of the record's size, for a layer without image data. */
    protected void writeTransparentChannels(LayerInfo layerInfo) throws IOException {
        // A new TYPE_INT_ARGB image starts with every pixel 0, which gives zero alpha and zero
        // colour in all four planes; writeLayerChannels then adds the mask with compression code
        // 0.
        writeImageChannels(new BufferedImage(layerInfo.width, layerInfo.height, BufferedImage.TYPE_INT_ARGB), 4);
        writeLayerChannels(layerInfo, 0, false);
    }

    /**
     * Writes a block of the layer's backgroundColor as the four colour channels, then the mask.
     * Rotated layers fill posW by posH and turn it to its own rotated size; others fill width by
     * height.
     */
    protected void writeSolidChannel(LayerInfo layerInfo, Color color) throws IOException {
        int chanID = 0;
        BufferedImage image;
        if (layerInfo.rotation != 0.0d) {
            // Type 2 is TYPE_INT_ARGB, so the colour's alpha reaches the transparency channel.
            BufferedImage dummyImage = new BufferedImage(layerInfo.posW, layerInfo.posH, 2);
            Graphics2D graphics = dummyImage.createGraphics();
            graphics.setColor(layerInfo.backgroundColor);
            graphics.fillRect(0, 0, dummyImage.getWidth(), dummyImage.getHeight());
            graphics.dispose();
            image = ImageUtils.rotateImageToSize(dummyImage, (float) layerInfo.rotation, (Dimension) null);
        } else {
            image = new BufferedImage(layerInfo.width, layerInfo.height, 2);
            Graphics2D graphics2 = image.createGraphics();
            graphics2.setColor(layerInfo.backgroundColor);
            graphics2.fillRect(0, 0, image.getWidth(), image.getHeight());
            graphics2.dispose();
        }
        writeImageChannels(image, 4);
        writeLayerChannels(layerInfo, chanID, false);
    }

    /**
     * Scales the layer image to output pixels, applies the option filters and marking, and writes
     * its four channels followed by the mask. The scale target is the fit bounds for rotated
     * layers, the record size when it differs from the scaled fit bounds, or the scaled fit bounds
     * otherwise.
     */
    protected void writeLayerChannelImage(BufferedImage image, LayerInfo layerInfo) throws IOException {
        Rectangle2D layerBounds = layerInfo.bounds;
        Rectangle2D scaledBounds = new Rectangle2D.Double();
        scaledBounds.setRect(layerBounds);
        scaleToDpi(scaledBounds);
        // The source image is first turned by its own rotation, before scaling.
        if (layerInfo.layerEffects != null && layerInfo.layerEffects.getRotationDegrees() != 0.0d) {
            image = ImageUtils.rotateImage(image, (float) layerInfo.layerEffects.getRotationDegrees());
        }
        double scaleX;
        double scaleY;
        if (layerInfo.rotation != 0.0d) {
            Rectangle2D rotatedBounds = new Rectangle2D.Double();
            rotatedBounds.setRect(layerInfo.bounds);
            scaleToDpi(rotatedBounds);
            // Rotated layers scale to the fit bounds alone; the record size, which includes the
            // rotation margin, is applied after rotating by reading only its top-left region.
            scaleX = rotatedBounds.getWidth() / image.getWidth();
            scaleY = rotatedBounds.getHeight() / image.getHeight();
        } else if (layerInfo.outputWidth != 0 && layerInfo.outputHeight != 0 && (scaledBounds.getWidth() != layerInfo.outputWidth || scaledBounds.getHeight() != layerInfo.outputHeight)) {
            scaleX = (double) layerInfo.outputWidth / image.getWidth();
            scaleY = (double) layerInfo.outputHeight / image.getHeight();
        } else {
            scaleX = scaledBounds.getWidth() / image.getWidth();
            scaleY = scaledBounds.getHeight() / image.getHeight();
        }
        // Prints the scale factors to standard output on every call.
        System.out.println(new StringBuffer("============================\nPSDWriter.writeChannelImageData(): ")
                .append(scaleX).append(" ").append(scaleY).append("\n=================================").toString());
        BufferedImage scaledImage = ImageUtils.scaleImageXY(image, scaleX, scaleY);
        // isHiddenMarked takes priority over isLocked; only one filter is applied.
        if (layerInfo.isHiddenMarked) {
            scaledImage = ImageUtils.applyFirstOptionFilter(scaledImage);
        } else if (layerInfo.isLocked) {
            scaledImage = ImageUtils.applySecondOptionFilter(scaledImage);
        }
        // Image layers pass through markUnregistered unless FeatureFlags.isProduct9Registered
        // returns true; text and frame layers are left as they are.
        if (!FeatureFlags.isProduct9Registered() && !layerInfo.isText && !layerInfo.isAdjustment) {
            scaledImage = ImageUtils.markUnregistered(scaledImage);
        }
        int[] rgb;
        // The rotated image is read from its top-left corner for exactly width by height pixels,
        // the record size; getRGB throws if the rotated image is smaller.
        if (layerInfo.rotation != 0.0d) {
            BufferedImage rotatedImage = ImageUtils.rotateImageToSize(scaledImage, (float) layerInfo.rotation, (Dimension) null);
            int w = layerInfo.width;
            rgb = rotatedImage.getRGB(0, 0, w, layerInfo.height, null, 0, w);
            rotatedImage.flush();
        } else {
            // Unrotated, the whole scaled image is written, so its size must equal the record size
            // for the lengths to hold.
            int w = scaledImage.getWidth();
            rgb = scaledImage.getRGB(0, 0, w, scaledImage.getHeight(), null, 0, w);
        }
        int chanID = 0;
        // Shifts of 24, 16, 8 and 0 give alpha, red, green and blue in that order, matching
        // channel ids -1, 0, 1 and 2; each channel starts with compression 0 and ends with a pad
        // byte when the pixel count is odd.
        for (int ch = 0; ch < 4; ch++) {
            writeShort(chanID);
            for (int i = 0; i < rgb.length; i++) {
                writeByte((byte) ((rgb[i] >> (8 * (3 - ch))) & 255));
            }
            if (rgb.length % 2 != 0) {
                writeByte(0);
            }
        }
        scaledImage.flush();
        writeLayerChannels(layerInfo, chanID, true);
    }

    /**
     * Writes channelCount planes from the image's ARGB ints, alpha first, each with its own
     * compression short and an odd-count pad byte.
     */
    protected void writeImageChannels(BufferedImage channelImage, int channelCount) throws IOException {
        int w = channelImage.getWidth();
        int[] ip = channelImage.getRGB(0, 0, w, channelImage.getHeight(), null, 0, w);
        int chanID = 0;
        for (int ch = 0; ch < channelCount; ch++) {
            writeShort(chanID);
            for (int i = 0; i < ip.length; i++) {
                writeByte((byte) ((ip[i] >> (8 * (3 - ch))) & 255));
            }
            if (ip.length % 2 != 0) {
                writeByte(0);
            }
        }
    }

    /**
     * Writes one compression short, then channelCount planes starting from red (shifts 16, 8, 0
     * for three channels) with no padding, the layout of the merged image section.
     */
    protected void writeRawChannels(BufferedImage channelImage, int channelCount) throws IOException {
        int w = channelImage.getWidth();
        int[] ip = channelImage.getRGB(0, 0, w, channelImage.getHeight(), null, 0, w);
        writeShort(0);
        for (int ch = 0; ch < channelCount; ch++) {
            for (int i = 0; i < ip.length; i++) {
                writeByte((byte) ((ip[i] >> (8 * (2 - ch))) & 255));
            }
        }
    }

    /**
     * Writes compression code 1, then the row counts and packed bytes that encodePackBits
     * produced, only as many of each as were filled. The data buffer is w times h plus (w times h
     * + 127) mod 128, so 300 pixels get 343 bytes.
     */
    protected void writeRleImage(BufferedImage channelImage, int channelCount) throws IOException {
        int w = channelImage.getWidth();
        int h = channelImage.getHeight();
        int[] pixels = channelImage.getRGB(0, 0, w, h, null, 0, w);
        this.rleRowCounts = new byte[h * channelCount];
        int rleRowCount = w * h;
        this.rleData = new byte[rleRowCount + ((rleRowCount + 128) - 1) % 128];
        encodePackBits(pixels, w, h, channelCount, this.rleRowCounts, this.rleData);
        writeShort(1);
        writeBytesN(this.rleRowCounts, this.rowCountPos);
        writeBytesN(this.rleData, this.rleDataPos);
    }

    // PackBits encoding of each channel row, split into segments of at most 128 pixels.
    protected void encodePackBits(int[] pixels, int width, int height, int channelCount, byte[] rleRowCounts, byte[] rleData) {
        // Positions are reset per call; the caller reads them afterwards to know how many bytes to
        // write.
        this.rowCountPos = 0;
        this.rleDataPos = 0;
        for (int bandIdx = 0; bandIdx < channelCount; bandIdx++) {
            for (int row = 0; row < height; row++) {
                int rleRowCount = 0;
                int[][] sourceColors = (int[][]) null;
                // The segment count rounds up and the last segment takes width % 128 pixels: a
                // 300-pixel row becomes 128, 128 and 44.
                if (width > RLE_BLOCK_SIZE) {
                    int hseg = ((width + RLE_BLOCK_SIZE) - 1) / RLE_BLOCK_SIZE;
                    int hseg2 = width % RLE_BLOCK_SIZE;
                    sourceColors = new int[hseg][];
                    for (int i = 0; i < hseg - 1; i++) {
                        sourceColors[i] = new int[RLE_BLOCK_SIZE];
                        System.arraycopy(pixels, (row * width) + (i * RLE_BLOCK_SIZE), sourceColors[i], 0, RLE_BLOCK_SIZE);
                    }
                    sourceColors[hseg - 1] = new int[hseg2];
                    System.arraycopy(pixels, (row * width) + ((hseg - 1) * RLE_BLOCK_SIZE), sourceColors[hseg - 1], 0, hseg2);
                } else {
                    sourceColors = new int[1][];
                    sourceColors[0] = new int[width];
                    System.arraycopy(pixels, row * width, sourceColors[0], 0, width);
                }
                for (int ss = 0; ss < sourceColors.length; ss++) {
                    boolean match = false;
                    byte referenceByte = 0;
                    boolean runValid = false;
                    // First pass: runData marks each byte's place in a run, negative and falling
                    // for repeats (-1, -2, -3) and positive and rising for literals.
                    int[] runData = new int[RLE_BLOCK_SIZE];
                    for (int j = 0; j < RLE_BLOCK_SIZE; j++) {
                        runData[j] = 0;
                    }
                    for (int i2 = 0; i2 < sourceColors[ss].length; i2++) {
                        // The shift picks the band from the highest used byte down: with three
                        // channels band 0 takes bits 16 to 23, then 8 to 15, then 0 to 7.
                        byte currentByte = (byte) ((sourceColors[ss][i2] >> (8 * ((channelCount - 1) - bandIdx))) & 255);
                        match = currentByte == referenceByte;
                        if (i2 == sourceColors[ss].length - 1) {
                            if (match) {
                                runData[i2] = runData[i2 - 1] - 1;
                            } else if (runValid) {
                                runData[i2] = 1;
                            } else {
                                runData[i2] = runData[i2 - 1] + 1;
                            }
                        } else {
                            boolean nextMatch = (byte) ((sourceColors[ss][i2 + 1] >> (8 * ((channelCount - 1) - bandIdx))) & 255) == currentByte;
                            if (i2 == 0) {
                                if (nextMatch) {
                                    runData[i2] = -1;
                                    runValid = true;
                                } else {
                                    runData[i2] = 1;
                                    runValid = false;
                                }
                                referenceByte = currentByte;
                            } else {
                                if (match) {
                                    runData[i2] = runData[i2 - 1] - 1;
                                } else if (nextMatch) {
                                    runData[i2] = -1;
                                } else if (runValid) {
                                    runData[i2] = 1;
                                } else {
                                    runData[i2] = runData[i2 - 1] + 1;
                                }
                                runValid = currentByte == referenceByte;
                                referenceByte = currentByte;
                            }
                        }
                    }
                    // Second pass: a run is emitted at its last byte, seen when the next entry
                    // restarts at -1 or 1. A repeat of three equal bytes ends at -3 and is written
                    // as header -2 plus the byte, which PackBits expands to three copies; a
                    // literal run of n bytes is written as header n - 1 followed by the bytes.
                    for (int i3 = 0; i3 < sourceColors[ss].length; i3++) {
                        byte sc = (byte) ((sourceColors[ss][i3] >> (8 * ((channelCount - 1) - bandIdx))) & 255);
                        int runLength = runData[i3];
                        if (i3 == sourceColors[ss].length - 1) {
                            if (runData[i3] >= 0) {
                                rleData[this.rleDataPos] = (byte) (runLength - 1);
                                this.rleDataPos++;
                                for (int k = 0; k < sourceColors[ss].length - runLength; k++) {
                                    rleData[this.rleDataPos] = (byte) ((sourceColors[ss][(sourceColors[ss].length - runLength) + k + 1] >> (8 * ((channelCount - 1) - bandIdx))) & 255);
                                    this.rleDataPos++;
                                }
                                rleRowCount = rleRowCount + runLength + 1;
                            } else {
                                rleData[this.rleDataPos] = (byte) (runLength + 1);
                                this.rleDataPos++;
                                rleData[this.rleDataPos] = sc;
                                this.rleDataPos++;
                                rleRowCount += 2;
                            }
                        } else {
                            int nextRunLength = runData[i3 + 1];
                            if (nextRunLength == -1 || nextRunLength == 1) {
                                if (runData[i3] >= 0) {
                                    rleData[this.rleDataPos] = (byte) (runLength - 1);
                                    this.rleDataPos++;
                                    for (int k2 = 0; k2 < runLength; k2++) {
                                        rleData[this.rleDataPos] = (byte) ((sourceColors[ss][((i3 - runLength) + k2) + 1] >> (8 * ((channelCount - 1) - bandIdx))) & 255);
                                        this.rleDataPos++;
                                    }
                                    rleRowCount = rleRowCount + runLength + 1;
                                } else {
                                    rleData[this.rleDataPos] = (byte) (runLength + 1);
                                    this.rleDataPos++;
                                    rleData[this.rleDataPos] = sc;
                                    this.rleDataPos++;
                                    rleRowCount += 2;
                                }
                            }
                        }
                    }
                }
                // The row's packed size is stored in one byte, keeping only its low eight bits.
                rleRowCounts[this.rowCountPos] = (byte) rleRowCount;
                this.rowCountPos++;
            }
        }
    }

    /**
     * Can be called more than once: after the first call out is null and later calls do nothing. A
     * failing close is printed, not thrown.
     */
    protected void closeStream() {
        if (this.out != null) {
            try {
                this.out.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
            this.out = null;
        }
    }

    /**
     * A null array writes nothing; otherwise the first length bytes are written.
     */
    protected void writeBytesN(byte[] bytes, int length) throws IOException {
        if (bytes == null) {
            return;
        }
        this.out.write(bytes, 0, length);
    }

    protected void writeBytes(byte[] bytes) throws IOException {
        this.out.write(bytes, 0, bytes.length);
    }

    /**
     * OutputStream.write keeps the low eight bits, so -1 writes 255.
     */
    protected void writeByte(int val) throws IOException {
        this.out.write(val);
    }

    /**
     * Big-endian: 24 is written as 00 00 00 18.
     */
    protected void writeInt(int val) throws IOException {
        this.out.write((val >> 24) & 255);
        this.out.write((val >> 16) & 255);
        this.out.write((val >> 8) & 255);
        this.out.write(val & 255);
    }

    /**
     * Writes the IEEE 754 bits of the double in big-endian order, 8 bytes.
     */
    protected void writeDoubleValue(double val) throws IOException {
        long bits = Double.doubleToLongBits(val);
        this.out.write((byte) ((bits >> 56) & 255));
        this.out.write((byte) ((bits >> 48) & 255));
        this.out.write((byte) ((bits >> 40) & 255));
        this.out.write((byte) ((bits >> 32) & 255));
        this.out.write((byte) ((bits >> 24) & 255));
        this.out.write((byte) ((bits >> 16) & 255));
        this.out.write((byte) ((bits >> 8) & 255));
        this.out.write((byte) (bits & 255));
    }

    /**
     * Big-endian low 16 bits: 65535 and -1 both give FF FF, and the mask id -2 gives FF FE.
     */
    protected void writeShort(int val) throws IOException {
        this.out.write((val >> 8) & 255);
        this.out.write(val & 255);
    }

    /**
     * Writes the char count, then each char as a zero byte and its low eight bits, so only
     * characters up to U+00FF keep their value.
     */
    protected void writeUnicodeString(String str) throws IOException {
        writeInt(str.length());
        for (int i = 0; i < str.length(); i++) {
            writeByte(0);
            writeByte(str.charAt(i));
        }
    }

    /**
     * Uses the platform default charset; the four-character keys passed here are plain ASCII.
     */
    protected void writeAsciiString(String str) throws IOException {
        writeBytes(str.getBytes());
    }

    protected void writePadding(int padSize) throws IOException {
        for (int i = 0; i < padSize; i++) {
            this.out.write(0);
        }
    }

    /**
     * Returns a new array; a zero fill needs no loop since Java arrays start zeroed.
     */
    protected byte[] createFilledBytes(int size, int fill) {
        byte[] bt = new byte[size];
        if (fill != 0) {
            byte v = (byte) fill;
            for (int i = 0; i < size; i++) {
                bt[i] = v;
            }
        }
        return bt;
    }

    /**
     * Builds a text-engine dictionary as ASCII in a zeroed 16384-byte buffer and writes the whole
     * buffer, unused zeros included, in one call; text past the buffer's end makes writeRaw throw
     * ArrayIndexOutOfBoundsException.
     */
    class TdtaWriter {
        byte[] buffer;
        int position;
        TextLayer2 textLayer = null;
        OutputStream out = null;
        List values;

        TdtaWriter(TextLayer2 textLayer, OutputStream out) {
            this.textLayer = textLayer;
            this.out = out;
            this.position = 0;
            this.buffer = new byte[16384];
            for (int i = 0; i < this.buffer.length; i++) {
                this.buffer[i] = 0;
            }
        }

        /**
         * Outer dictionary holding the engine and resource dictionaries; the entire buffer is
         * written at the end whatever position has reached.
         */
        public void writeDocument() throws IOException {
            writeDictOpen();
            writeEngineDict();
            writeResourceDict();
            writeDictClose();
            this.out.write(this.buffer, 0, this.buffer.length);
        }

        private void writeEngineDict() {
            writeDictOpen();
            writeEditor();
            writeParagraphRun();
            writeStyleRun();
            writeGridInfo();
            writeRendered();
            writeDictClose();
        }

        private void writeResourceDict() {
            writeDictOpen();
            writeRaw("/KinsokuSet [  ] ");
            writeRaw("/MojikumiSet [  ] ");
            writeKeyInt("TheNormalStyleSheet", 0);
            writeKeyInt("TheNormalParagraphSheet", 0);
            writeParagraphSheetSet();
            writeStyleSheetSet();
            writeFontSet();
            writeDictClose();
        }

        private void writeEditor() {
            writeDictOpen();
            writeKey("editor");
            writeDictOpen();
            // The text is wrapped in parentheses after two spaces; writeRaw keeps only the low
            // eight bits of each character.
            writeKeyText("Text", new StringBuffer("(  ").append(this.textLayer.getText()).append(")").toString());
            writeDictClose();
            writeDictClose();
        }

        private void writeParagraphRun() {
            writeDictOpen();
            writeKey("ParagraphRun");
            writeDictOpen();
            writeKey("DefaultRunData");
            writeDictOpen();
            writeKey("ParagraphSheet");
            writeDictOpen();
            writeKey("Properties");
            writeDictOpen();
            writeDictClose();
            writeDictClose();
            writeDictClose();
            writeKey("RunArray");
            openArray();
            writeDictOpen();
            writeKey("ParagraphSheet");
            writeDictOpen();
            writeKey("Properties");
            writeDictOpen();
            // writeKeyList writes its key and an empty array; it does not read the list passed to
            // it.
            writeKeyList("WordSpacing", this.values);
            writeKeyList("LetterSpacing", this.values);
            writeKeyList("GlyphSpacing", this.values);
            writeDictClose();
            writeDictClose();
            writeKey("Adjustments");
            writeDictOpen();
            writeKeyList("Axis", this.values);
            writeKeyList("XY", this.values);
            writeDictClose();
            writeDictClose();
            closeArray();
            writeKeyList("RunLengthArray", this.values);
            writeKeyInt("IsJoinable", 1);
            writeDictClose();
            writeDictClose();
        }

        private void writeStyleRun() {
            writeDictOpen();
            writeKey("StyleRun");
            writeDictOpen();
            writeKey("DefaultRunData");
            writeDictOpen();
            writeKey("StyleSheet");
            writeDictOpen();
            writeKey("StyleSheetData");
            writeDictClose();
            writeDictClose();
            writeDictClose();
            writeDictClose();
            writeKey("RunArray");
            openArray();
            writeDictOpen();
            writeKey("StyleSheet");
            writeDictOpen();
            writeKey("StyleSheetData");
            writeDictOpen();
            // The font size is appended in StringBuffer's double form, such as 12.0.
            writeKeyDouble("FontSize", this.textLayer.getFontSize());
            writeKeyInt("BaselineDirection", 1);
            writeKey("FillColor");
            writeDictOpen();
            writeKeyInt("Type", 1);
            writeKeyList("Values", this.values);
            writeDictClose();
            writeKey("StrokeColor");
            writeDictOpen();
            writeKeyInt("Type", 1);
            writeKeyList("Values", this.values);
            writeDictClose();
            writeKeyBool("FillFlag", true);
            writeKeyDouble("OutlineWidth", 1.0d);
            writeKeyInt("Font", 0);
            writeDictClose();
            writeDictClose();
            writeDictClose();
            closeArray();
            writeKeyList("RunLengthArray", this.values);
            writeKeyInt("IsJoinable", 2);
            writeDictClose();
            writeDictClose();
        }

        private void writeGridInfo() {
            writeDictOpen();
            writeKey("GridInfo");
            writeDictOpen();
            writeKey("GridColor");
            writeDictOpen();
            writeKeyInt("Type", 1);
            writeKeyList("Values", this.values);
            writeDictClose();
            writeKey("GridLeadingFillColor");
            writeDictOpen();
            writeKeyInt("Type", 1);
            writeKeyList("Values", this.values);
            writeDictClose();
            writeDictClose();
            writeDictClose();
        }

        private void writeRendered() {
            writeDictOpen();
            writeKey("Rendered");
            writeDictOpen();
            writeKeyInt("Version", 1);
            writeKey("Shapes");
            writeDictOpen();
            writeKeyInt("WritingDirection", 0);
            writeKey("Children");
            openArray();
            writeDictOpen();
            writeKeyInt("ShapeType", 0);
            writeKeyInt("Procession", 0);
            writeKey("Lines");
            writeDictOpen();
            writeKeyInt("WritingDirection", 0);
            writeKey("Children");
            openArray();
            writeDictOpen();
            writeKeyInt("Procession", 0);
            writeKeyDouble("LineTop", -21.84082d);
            writeKeyDouble("Leading", 36.0d);
            writeKeyList("WordStarts", this.values);
            writeKeyInt("CharacterCount", 6);
            writeKey("Segments");
            writeDictOpen();
            writeKeyInt("WritingDirection", 0);
            writeKey("Children");
            openArray();
            writeDictOpen();
            writeKeyList("Range", this.values);
            writeKey("Words");
            writeDictOpen();
            writeKeyInt("WritingDirection", 0);
            writeKey("Children");
            openArray();
            writeDictOpen();
            writeKeyInt("Type", 0);
            writeKey("Base");
            writeDictOpen();
            writeKeyInt("CharacterCount", 6);
            writeKeyDouble("Advance", 81.67969d);
            writeKeyDouble("TrailingAdvance", 8.33496d);
            writeKeyDouble("Leading", 36.0d);
            writeKeyInt("TrailingCharacterCount", 0);
            writeKeyInt("StyleRunAlignment", 2);
            writeKey("Strikes");
            writeDictOpen();
            writeKeyInt("WritingDirection", 0);
            writeKey("Children");
            openArray();
            writeDictOpen();
            writeKeyInt("Font", 0);
            writeKeyInt("Direction", 0);
            writeKeyInt("GlyphDirection", 0);
            writeKeyList("Scale", this.values);
            writeKeyDouble("Tracking", 0.0d);
            writeKeyInt("AntiAlias", 4);
            writeKeyList("Origin", this.values);
            writeKeyList("GlyphMaps", this.values);
            writeKeyList("LigatureMaps", this.values);
            writeKeyInt("Flags", 68);
            writeKey("FillColor");
            writeDictOpen();
            writeKeyInt("Type", 1);
            writeKeyList("Values", this.values);
            writeDictClose();
            writeKeyList("OriginEnd", this.values);
            writeDictClose();
            closeArray();
            writeDictClose();
            writeDictClose();
            writeDictClose();
            closeArray();
            writeDictClose();
            writeDictClose();
            closeArray();
            writeDictClose();
            writeDictClose();
            closeArray();
            writeDictClose();
            writeKey("Cookie");
            writeDictOpen();
            writeKey("Photoshop");
            writeDictOpen();
            writeKeyInt("ShapeType", 0);
            writeKeyList("PointBase", this.values);
            writeKey("Base");
            writeDictOpen();
            writeKeyInt("ShapeType", 0);
            writeKeyList("TransformPoint0", this.values);
            writeKeyList("TransformPoint1", this.values);
            writeKeyList("TransformPoint2", this.values);
            writeDictClose();
            writeDictClose();
            writeDictClose();
            writeDictClose();
            closeArray();
            writeDictClose();
            writeDictClose();
            writeDictClose();
        }

        private void writeParagraphSheetSet() {
            writeDictOpen();
            writeKey("ParagraphSheetSet");
            openArray();
            writeDictOpen();
            writeKey("Properties");
            writeDictOpen();
            writeDictClose();
            writeDictClose();
            closeArray();
            writeDictClose();
        }

        private void writeStyleSheetSet() {
            writeDictOpen();
            writeKey("StyleSheetSet");
            openArray();
            writeDictOpen();
            writeKey("StyleSheetData");
            writeDictOpen();
            writeDictClose();
            writeDictClose();
            closeArray();
            writeDictClose();
        }

        private void writeFontSet() {
            writeDictOpen();
            writeKey("FontSet");
            openArray();
            writeDictOpen();
            writeKeyText("Name", new StringBuffer("(  ").append(this.textLayer.getFontFamily()).append(")").toString());
            writeKeyInt("FontType", 1);
            writeDictClose();
            closeArray();
            writeDictClose();
        }

        /**
         * Keys are written as a slash name with surrounding spaces; the value helpers put two
         * spaces between key and value.
         */
        private void writeKey(String key) {
            writeRaw(new StringBuffer(" /").append(key).append(" ").toString());
        }

        private void writeKeyList(String key, List values) {
            writeRaw(new StringBuffer(" /").append(key).append(" ").toString());
            openArray();
            closeArray();
        }

        private void writeKeyText(String key, String values) {
            writeRaw(new StringBuffer(" /").append(key).append("  ").append(values).append(" ").toString());
        }

        private void writeKeyInt(String key, int values) {
            writeRaw(new StringBuffer(" /").append(key).append("  ").append(values).append(" ").toString());
        }

        private void writeKeyDouble(String key, double values) {
            writeRaw(new StringBuffer(" /").append(key).append("  ").append(values).append(" ").toString());
        }

        private void writeKeyBool(String key, boolean values) {
            writeRaw(new StringBuffer(" /").append(key).append("  ").append(values).append(" ").toString());
        }

        private void openArray() {
            writeRaw(" [ ");
        }

        private void closeArray() {
            writeRaw(" ] ");
        }

        private void writeDictOpen() {
            writeRaw(" << ");
        }

        private void writeDictClose() {
            writeRaw(" >> ");
        }

        /**
         * Each char is cast to a byte, keeping its low eight bits, and position advances past it.
         */
        private void writeRaw(String val) {
            for (int i = 0; i < val.length(); i++) {
                this.buffer[this.position++] = (byte) val.charAt(i);
            }
        }
    }
}
