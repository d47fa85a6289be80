/*
 * Shows and edits one side of a two-page album spread, keeping a primary page and a secondary page
 * in step. The primary page owns the spread. The restoring constructor builds the secondary page
 * from saved data, and most editing calls made on the secondary are forwarded to the primary. The
 * primary then mirrors its image, crop set id and bounds maps onto the secondary. Placing an image
 * resolves its print order through the controller, may ask the user about duplicates or low
 * resolution, and then puts the image on both sides. Each updateView call rewrites the page as XML
 * through finish, and repaints spread to the partner behind a guard flag.
 */
package com.torberel.client.album;

import com.torberel.client.ImageMain;
import com.torberel.utils.CropSet;
import com.torberel.utils.ImageData;
import com.torberel.utils.ImageUtils;
import com.torberel.utils.PrintSize;
import com.torberel.utils.SystemPreferences;
import com.torberel.utils.SwingUtils;
import com.torberel.utils.XmlUtils;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.dnd.DragSourceDropEvent;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.xml.sax.SAXException;

/**
 * Pages are used in pairs linked through partner. The first constructor leaves partner null, so
 * setPartner must be called before any method that reaches the partner.
 */
public class AlbumMatPage
    extends MatPage
{
    /**
     * Values for pageType. A primary page carries out edits for the pair, and a secondary page
     * forwards most of them to its primary.
     */
    public static final int PRIMARY_PAGE = 1;
    public static final int SECONDARY_PAGE = 2;
    /**
     * The other half of the spread. For a primary page it is the secondary page, and for a
     * secondary page it is the primary.
     */
    protected AlbumMatPage partner = null;
    /**
     * Set while this page is repainting, so the partner does not call back into this page's
     * repaint.
     */
    protected boolean repainting = false;
    public Point anchorPoint = null;

    private SaveMatPage saveTask = null;

    /**
     * Stays -1 until a constructor sets it to PRIMARY_PAGE or SECONDARY_PAGE.
     */
    public int pageType = -1;
    /**
     * Maps a location key to an enlarged render made by createScaledImage when the slot is bigger
     * than the thumbnail. drawShapes uses this render in place of the thumbnails.
     */
    public HashMap scaledImages = null;

    public AlbumMatPage(AlbumPanel controller, Map matChooserMapping,
                        String layoutId,
                        Dimension defaultSize,
                        Dimension pageSize,
                        Dimension paperSize,
                        Color bgColor,
                        int pageType)
    {
        super(controller, matChooserMapping, layoutId, defaultSize, pageSize,
              paperSize, bgColor);
        this.pageType = pageType;
        scaledImages = new HashMap();
    }

    /**
     * Repaints this page and then its partner. For example, A.repaint sets A.repainting and calls
     * B.repaint, which sees the flag and stops instead of calling A again.
     */
    public void repaint()
    {

        repainting = true;
        super.repaint();

        if (partner != null && !partner.repainting)
        {
            partner.repaint();
        }
        repainting = false;
    }

    /**
     * Paints the page in layers: empty slots, the selected slot's highlight, each placed image
     * clipped to its slot, the highlights, and finally a yellow outline around the selected slot.
     * Each slot is drawn under its own rotation, and the previous transform is restored
     * afterwards.
     */
    public void drawShapes(Graphics2D g2d)
    {
        if (getShapes() == null)
        {
            return;
        }

        Rectangle clip = getVisibleRect();
        Rectangle allVisible = new Rectangle(getPageSize());

        CropSet c = null;
        ImageData d = null;

        g2d.setColor(Color.lightGray);
        // When the two counts are equal every slot holds an image, so the gray fill for empty
        // slots can be skipped.
        if (imagesByLocation.size() != getShapes().size())
        { //needs to draw all the shapes.//clean up images that were there.
            for (Iterator iter = getShapes().entrySet().iterator();
                             iter.hasNext(); )
            {
                Map.Entry element = (Map.Entry) iter.next();
                if (!imagesByLocation.containsKey(element.getKey()))
                {
                    Shape shape = (Shape) element.getValue();
                    AffineTransform original = null;
                    // When the transform returned by applyRotation is non-null, it is restored
                    // after the fill, so the next slot starts unrotated.
                    original = applyRotation((String) element.getKey(),
                                             shape.getBounds(), g2d);
                    g2d.fill(shape);
                    if (original != null)
                    {
                        g2d.setTransform(original);
                    }
                }
            }
        }
        Shape s = null;

        // The highlight fill is drawn before the images, so a filled selected slot shows it only
        // where its image leaves gaps.
        if (selectedLocation != null)
        {
            s = (Shape) getShapes().get(selectedLocation);
            if (s != null)
            {
                g2d.setColor(highlightColor);

                AffineTransform original = null;
                original = applyRotation(selectedLocation,
                                         s.getBounds(), g2d);
                g2d.fill(s);
                if (original != null)
                {
                    g2d.setTransform(original);
                }

            }
        }

        BufferedImage img2 = null;

        for (Iterator iter = imagesByLocation.entrySet().iterator();
                         iter.hasNext(); )
        {
            Map.Entry element = (Map.Entry) iter.next();

            Rectangle2D loc = (Rectangle2D) boundsByLocation.get(
                element.getKey());

            //set clip for current shape, so image is correctly clipped to
            //its spot

            if (imagesByLocation.keySet().size() > 0)
            {
                // Resetting the clip keeps the previous slot's clip from narrowing this one.
                g2d.setClip(null);
            }

            Shape shape = (Shape) getShapes().get(element.getKey());

            AffineTransform original = null;
            original = applyRotation((String) element.getKey(),
                                     shape.getBounds(), g2d);
            // The slot shape is clipped in rotated coordinates. The visible rectangle is then
            // clipped in plain page coordinates, and the rotation is applied again for the
            // drawing.
            g2d.clip(shape);
            if (original != null)
            {
                g2d.setTransform(original);
            }
            g2d.clip(clip);

            if (original != null)
            {
                applyRotation((String) element.getKey(), shape.getBounds(), g2d);
            }
            g2d.clip(allVisible);

            d = (ImageData) element.getValue();

            // decide to draw the scaled image or thumbnail, plain, alt a or alt b
            c = d.getCropSetById( (Long) cropSetIds.get(element.getKey()));

            img2 = (BufferedImage) scaledImages.get(element.getKey());
            // An enlarged render is used first: it is turned to grayscale when resolution is
            // checked, or run through the lookup table when locked. Otherwise the thumbnail
            // variant that matches those flags is used.
            if (img2 != null)
            {

                if (c.isResolutionChecked())
                {
                    img2 = ImageUtils.toGrayscale(img2);
                }
                else if (c.isLocked())
                {
                    img2 = ImageUtils.applyLookupTable(img2);
                }
            }
            else
            {
                if (c.isResolutionChecked())
                {
                    img2 = ( (ImageData) element.getValue()).getThumbnailAltA();

                }
                else if (c.isLocked())
                {
                    img2 = ( (ImageData) element.getValue()).getThumbnailAltB();

                }
                else
                {
                    img2 = ( (ImageData) element.getValue()).getThumbnail();
                }
            }

            //where to draw the image.

            if (c.isRotated())
            {
                g2d.drawImage(c.cropImage(img2, c.computeAspectRatio(d.getSize())),
                              (int) shape.getBounds().getX(),
                              (int) shape.getBounds().getY(),
                              (int) shape.getBounds().getWidth(),
                              (int) shape.getBounds().getHeight(), this);
            }
            else
            {
                g2d.drawImage(img2, (int) loc.getX(), (int) loc.getY(),
                              (int) loc.getWidth(),
                              (int) loc.getHeight(), this);
            }
            if (original != null)
            {
                g2d.setTransform(original);
            }
        } //for imagesbylocation

        paintHighlights(g2d);

        // On macOS the highlight is filled again on top of the image before the 2 pixel yellow
        // outline is drawn.
        if (s != null)
        {
            AffineTransform original = null;
            original = applyRotation(selectedLocation, s.getBounds(), g2d);

            if (SystemPreferences.isMacOs)
            {
                g2d.setColor(highlightColor);
                g2d.fill(s);
            }
            g2d.setColor(Color.yellow);
            g2d.setStroke(new BasicStroke(2f));

            g2d.draw(s);
            if (original != null)
            {
                g2d.setTransform(original);
            }
        }
    }

    /**
     * Calls the base setTextStyle directly, so the forwarding in setTextStyle makes only one hop
     * to the partner.
     */
    public void assignLayout(String matLabel, CropSet crops)
    {
        super.setTextStyle(matLabel, crops);
    }

    /**
     * Applies the style to the partner first and then to this page. The partner is reached through
     * assignLayout, so the two pages do not keep calling each other.
     */
    public void setTextStyle(String matLabel, CropSet crops)
    {
        this.partner.assignLayout(matLabel, crops);
        super.setTextStyle(matLabel, crops);
    }

    /*
     * Constructor for reconstituting a saved mat page
     */
    public AlbumMatPage(AlbumPanel controller, String matKey,
                        Map matChooserMapping,
                        Dimension defaultSize, Dimension pageDimension,
                        Dimension printSize, Map matData, Color bgColor, int pageType)
    {
        // Restores a saved page from a map of string values. The keys carry an index suffix per
        // image, for example MatImageName0 and CropSetID0.
        super(controller, matChooserMapping, (String) matData.get("LayoutID"),
              defaultSize, pageDimension, printSize, bgColor);

        scaledImages = new HashMap();

        this.pageType = pageType;
        // A secondary page stops here with no images. The primary that builds it fills it in and
        // links it with setPartner.
        if (this.pageType == SECONDARY_PAGE)
        {
            return;
        }

        // The partner gets the remaining width. For example, a 1600 wide page with an 800 wide
        // default size gives an 800 wide partner.
        Dimension partnerSize = new Dimension(pageDimension.width -
                                              defaultSize.width,
                                              pageDimension.height);
        partner = new AlbumMatPage(controller, matChooserMapping, getTitle(),
                                   defaultSize, partnerSize, printSize,
                                   bgColor, AlbumMatPage.SECONDARY_PAGE);

        // Links the pages both ways, because the secondary's constructor returned before setting a
        // partner.
        partner.setPartner(this);

        partner.matKey = (String) matData.get("OppositePageID");
        this.matKey = matKey;

        String imgName = null;
        int numImages = 0;
        ImageData img = null;
        String loc2;
        boolean entriesDropped = false;

        if (matData.containsKey("NumberOfImages"))
        {
            numImages = Integer.valueOf(  (String) matData.get("NumberOfImages")).
                intValue();

            // Entries are read from the highest index down to 0. NumberOfImages must parse as an
            // integer.
            for (int i = numImages - 1; i >= 0; i--)
            {
                loc2 = (String) matData.get("LocationID" + i);

                imgName = (String) matData.get("MatImageName" + i);
                img = controller.mainWindow.getProject().getImageById(imgName);

                String id = (String) matData.get("CropSetID" + i);
                CropSet desiredSet = null;
                // An image the project cannot find is skipped without a flag. A missing crop set
                // is skipped and sets entriesDropped.
                if (img != null)
                {
                    // new Long throws NumberFormatException when the CropSetID value is null or
                    // not numeric.
                    desiredSet = img.getCropSetById(new Long(id));
                    if (desiredSet == null)
                    {
                      entriesDropped = true;
                      System.err.println("REMOVING IMAGE FROM ALBUM BECUASE CROPSET DOES NOT EXIST !!! YOU MIGHT WANT TO CHECK ALBUM MAT PAGE LN ~187 ");
                     continue;
                    }

                    // Both pages listen to the crop set and record the same crop set id, image and
                    // layout, so the two halves stay consistent.
                    img.setMarked(true);
                    desiredSet.addListener(this);
                    desiredSet.addListener(partner);
                    partner.cropSetIds.put(loc2, new Long(id));
                    cropSetIds.put(loc2, new Long(id));

                    imagesByLocation.put(loc2, img);
                    partner.imagesByLocation.put(loc2, img);
                    layoutCrop(img, loc2, desiredSet);
                    partner.layoutCrop(img, loc2, desiredSet);
                    controller.markDoNotOrder(img.getStorageKey());
                    createScaledImage(loc2);
                    partner.createScaledImage(loc2);
                }
            }
        }

        // When entries were dropped, updateView on both pages rewrites the saved file without
        // them.
        if (entriesDropped)
        {
            updateView();
            partner.updateView();
        }

    } //constructor

    /**
     * Stores a larger render only when the slot's bounds are wider or taller than the cropped
     * thumbnail. Otherwise drawShapes falls back to the thumbnails.
     */
    public void createScaledImage(String location)
    {
        ImageData d = (ImageData) imagesByLocation.get(location);

        BufferedImage img2 = d.renderThumbnailCrop( d.
            getCropSetById( (Long) cropSetIds.get(location)));

        Rectangle2D r = (Rectangle2D) boundsByLocation.get(location);

        // A location with no bounds yet gets no render, although the thumbnail crop has already
        // been made.
        if (r == null)
        {
            return;
        }

        // For example, bounds of 300x200 and a 250x250 thumbnail exceed it in width, so a 300x200
        // image is drawn from getImage3 and stored.
        if ( (r.getWidth() > img2.getWidth(null)) ||
            (r.getHeight() > img2.getHeight(null)))
        {
            BufferedImage original = d.getImage3();
            BufferedImage b = new BufferedImage( (int) Math.round(r.getWidth()),
                                                (int) Math.round(r.getHeight()),
                                                original.getType());
            b.getGraphics().drawImage(original, 0, 0, b.getWidth(null),
                                      b.getHeight(null), null);
            scaledImages.put(location, b);
        }
    }

    public void setPartner(AlbumMatPage previousPage)
    {
        partner = previousPage;
    }

    /**
     * Prefers the crop set already recorded by the partner for this location, so both halves show
     * the same crop. It falls back to the base lookup, records the id, and registers this page as
     * a listener.
     */
    public CropSet findCropSet(ImageData img, String locationKey)
    {
      CropSet destSet = partner.getCropSetFor(
            (Long) partner.cropSetIds.get(locationKey), locationKey);

      if (destSet == null)
      {
        destSet = super.findCropSet(img, locationKey);
      }
      cropSetIds.put(locationKey, new Long(destSet.getCropSetId()));
      destSet.addListener(this);
      return destSet;
    }

    public AlbumMatPage getPartner()
    {
        return partner;
    }

    /**
     * Places the image on both halves and then repaints the light table panel.
     */
    public void putImage(String locationString, ImageData img)
    {
        putImageOnThisSide(locationString, img);
        partner.putImageOnThisSide(locationString, img);
        controller.mainWindow.getLightTablePanel().repaint();
    }

    /**
     * Detaches the image in each filled slot that contains the point. The work always goes through
     * the primary page.
     */
    protected void selectImageAt(Point2D loc)
    {

        if (getShapes() == null)
        {
            return;
        }

        Shape s = null;

        for (Iterator iter = getShapes().entrySet().iterator(); iter.hasNext(); )
        {
            Map.Entry element = (Map.Entry) iter.next();
            s = (Shape) element.getValue();
            // The loop does not stop at the first match, so overlapping shapes that contain the
            // point are each detached.
            if (s.contains(loc) && imagesByLocation.containsKey(element.getKey()))
            {
                if (pageType == PRIMARY_PAGE)
                {
                    detachImage( (String) element.getKey(), true);
                }
                else
                {
                    partner.detachImage( (String) element.getKey(), true);
                }

                if (ImageMain.instance.getAlbumPanel().isFullScreen())
                {
                  ImageMain.instance.getAlbumPanel().getDesignerFrame().repaint();
                }
            } //if
        } //for
    }

    /**
     * Takes the image out of a slot on both pages. It returns the image to its print order,
     * releases its crop set and, when asked, refreshes and saves both views.
     */
    protected void detachImage(String locKey, boolean updateView)
    {
        controller.setCursorType(Cursor.WAIT_CURSOR);
        // A secondary page forwards the call, and the primary resets the cursor.
        if (pageType != PRIMARY_PAGE)
        {
            partner.detachImage(locKey, updateView);
            return;
        }

        String sizeTarget = (String) getSizeLabels().get(locKey);
        String fileName = controller.resolveImageId(sizeTarget,
            matKey, locKey);
        ImageData imgData = (ImageData) imagesByLocation.get(locKey);

        if (fileName != null)
        {
            // The NoOrderList result means the size label itself is used as the order key.
            if (fileName.equals("NoOrderList"))
            {
                fileName = (String) getSizeLabels().get(locKey);
            }
            // The count here is -1; the placement path in setImageFlipped passes 1.
            addImage(imgData, fileName, -1, locKey);
        }

        clearSlot(locKey); //from this one
        partner.clearSlot(locKey); //from opposite side

        releaseCropSet(locKey, imgData);

        // clearSlot already removes both pages' bounds. The partner's crop set id is dropped here
        // as well.
        boundsByLocation.remove(locKey);
        partner.boundsByLocation.remove(locKey);
        partner.cropSetIds.remove(locKey);
        scaledImages.remove(locKey);

        repaint();
        if (updateView)
        {
            updateView();
            partner.updateView();
        }
        controller.setCursorType(Cursor.DEFAULT_CURSOR);
    }

    /**
     * The point is not used; the call behaves exactly like detachImage.
     */
    protected void detachImageFromLocation(String locKey, boolean updateView, Point2D point)
    {
        detachImage(locKey, updateView); //returns the image to the order once
    }

    /**
     * Places an image in a slot on both pages. It first resolves the print order for the slot's
     * size label, and override is passed to resolveImageIdChecked. A secondary page forwards the
     * call to its primary.
     */
    public void setImageFlipped(ImageData imgData, String locationKey,
                                boolean override)
    {
        controller.setCursorType(Cursor.WAIT_CURSOR);
        if (partner == null)
        {
            controller.setCursorType(Cursor.DEFAULT_CURSOR);
            return;
        }

        if (pageType == SECONDARY_PAGE)
        {
            partner.setImageFlipped(imgData, locationKey, override);
            return;
        }

        selectedLocation = null;
        partner.selectedLocation = null;

        clearChildSelection();
        partner.clearChildSelection();


        String sizeTarget = (String) getSizeLabels().get(locationKey);

        String fileName = controller.resolveImageIdChecked(sizeTarget,
            matKey, locationKey, imgData.getStorageKey(), override);

        // A null order means the size could not be matched, so the user is asked to correlate it
        // and nothing is placed here.
        if (fileName == null)
        {
            new CorrelateSizeDialog(this, controller, sizeTarget, imgData,
                                    locationKey, matKey, "AddImage", null);
        }
        else if (fileName.equals("AlreadyInAlbum"))
        {
            // The Thread object is only passed as a Runnable, so run executes on the event
            // dispatch thread and is not started as a thread.
            SwingUtilities.invokeLater(new Thread(new Runnable() {
              final AlbumMatPage owner;
                public void run()
                {
                    int result = -1;

                    // Index 1 is OK and is the default button.
                    Object[] options =
                        {
                        "Cancel", "OK"};

                    if (owner.controller.mainWindow.getAlbumPanel()
                        .isFullScreen())
                    {
                        result = JOptionPane
                            .showOptionDialog(
                                owner.controller.mainWindow.getAlbumPanel().getDesignerFrame(),
                                "<html><p>This image has already been used in this album. Press OK to continue </p><p>adding the image, or Cancel if you do not wish to add this image.</p></html>",
                                "Duplicate Image",
                                JOptionPane.YES_NO_OPTION,
                                JOptionPane.WARNING_MESSAGE,
                                null, options, options[1]);
                    }
                    else
                    {
                        result = JOptionPane
                            .showOptionDialog(
                                owner.controller.mainWindow,
                                "<html><p>This image has already been used in this album. Press OK to continue </p><p>adding the image, or Cancel if you do not wish to add this image.</p></html>",
                                "Duplicate Image",
                                JOptionPane.YES_NO_OPTION,
                                JOptionPane.WARNING_MESSAGE,
                                null, options, options[1]);

                    }

                    // OK retries with override set to true. Cancel, or closing the dialog, only
                    // repaints and resets the cursor.
                    if (result == 1)
                    {
                        owner.setImageFlipped(imgData, locationKey, true);
                    }
                    else
                    {
                        owner.self.repaint();
                        owner.controller.setCursorType(Cursor.DEFAULT_CURSOR);
                    }
                }

                {
                    // The instance initializer binds owner to the enclosing page before run can be
                    // called.
                    owner = AlbumMatPage.this;
                }
            }));
        }         else
        { //order well formed.. need to check, if double assigned.
            // An occupied slot is emptied first, without saving, because the views are refreshed
            // once at the end.
            if (imagesByLocation.containsKey(locationKey))
            // is there an image here?
            {
                // When the slot has an uncorrelated order entry under the mat key plus location
                // key, the new order is recorded as uncorrelated for this slot.
                if (controller.loadUncorrelatedOrders()
                    .containsKey(matKey + locationKey))
                {
                    detachImage(locationKey, false);
                    String remaining = matKey + locationKey;
                    controller.putUncorrelated(fileName, locationKey, matKey);
                }
                else
                {
                    detachImage(locationKey, false);
                }

            }
            putImage(locationKey, imgData);

            PrintSize ps = null;
            // The print size is looked up by order id first and then by its mirrored size key.
            if (controller.getImageMap().containsKey(fileName))
            {
                ps = (PrintSize) controller.getImageMap().get(fileName);
            }
            else
            {
                ps = (PrintSize) controller.getImageMap().get(controller.
                    mirrorSizeKey(fileName));
            }
            CropSet crops = null;

            crops = imgData.getCropSetById( (Long) cropSetIds.get(locationKey));

            // if enabled and not below minimum print size, confirm the print area
            if (crops != null && ps != null && controller.mainWindow.getProject().shouldCheckResolution())
            {
                // When resolution checking is on and the crop is below the minimum, the print area
                // is confirmed. The method then returns before the order count is added and before
                // the views are saved.
                if (!meetsMinimum(crops, ps, imgData.getSize(), imgData))
                {
                    confirmPrintArea(ps, crops, imgData, locationKey, fileName);
                    if (ImageMain.instance.getAlbumPanel().isFullScreen())
                    {
                      controller.displayPagePair(self, true);
                    }
                    controller.setCursorType(Cursor.DEFAULT_CURSOR);
                    return;
                }
            }

            addImage(imgData, fileName, 1, locationKey);

            updateView();
            partner.updateView();
        }

        // In full screen the page pair is displayed again whenever an order id was resolved,
        // including the duplicate prompt case.
        if (fileName != null && ImageMain.instance.getAlbumPanel().isFullScreen())
        {
          controller.displayPagePair(self, true);
          ImageMain.instance.getAlbumPanel().getDesignerFrame().repaint();
        }

        controller.setCursorType(Cursor.DEFAULT_CURSOR);
    }


    /**
     * Builds a new canvas for this page. The page offset is added to the page size after scaling
     * it by defSize over the preferred size.
     */
    public AlbumPageView resize(Dimension defSize, Dimension pageSize,
                           boolean saveIt)
    { //changes printsize and pagedimensions
        // For example, an offset width of 20 with a default width of 800 and a preferred width of
        // 400 adds 40 to the page width.
        AlbumImageCanvas newp = new AlbumImageCanvas(controller, this,
            getPreferredSize(), defSize,
            new Dimension(pageSize.width +
                          (int) ( (getOffset().width * defSize.getWidth()) /
                                 preferredSize.getWidth()),
                          pageSize.height +
                          (int) ( (getOffset().height * defSize.getHeight()) /
                                 preferredSize.getHeight())),
            getBaseSize(), getBackground(), pageType);
        if (saveIt)
        {
            // When saving, the new canvas is added, or replaces the first stored sub panel.
            if (subPanels.size() < 1)
            {
                subPanels.add(newp);
            }
            else
            {
                AlbumSideView prevPanel = (AlbumSideView) subPanels.remove(0);
                subPanels.add(newp);
            }
        }

        updateSubPanels(newp);
        return newp;
    } //resize


    /**
     * Updates only this page's maps. Callers mirror the change onto the partner themselves, as
     * putImage does.
     */
    public void putImageOnThisSide(String location, ImageData value)
    {
        imagesByLocation.put(location, value);
        layoutCropFor(value, location);
        value.setMarked(true);
        createScaledImage(location);
        repaint();
    }


    /**
     * Writes the page as XML to the file given by the controller. Without a file nothing is
     * written. Errors are logged and shown to the user.
     */
    public void finish()
    {
        try
        {
            File pageFileName = controller.pageFile(this);
            if (pageFileName == null)
            {
                return;
            }

            // The writer is closed in finally, so the file is released even when a write fails
            // partway.
            XmlUtils.SaxOut out = new XmlUtils.SaxOut(pageFileName);
            try
            {
            out.writeHeader();
            out.startElement("AlbumPage", null);
            out.writeNewline();
            out.writeElement("MatID", null, matKey);
            out.writeElement("LayoutID", null, this.getTitle());
            // The partner must be set. String.valueOf writes the text null when the partner's
            // matKey is null.
            out.writeElement("OppositePageID", null,
                             String.valueOf(partner.matKey));

            Rectangle2D assignedLocation = null;

            // Writes one MatImage element per filled slot, using the bounds stored for that slot.
            for (Iterator iter = imagesByLocation.entrySet().iterator();
                             iter.hasNext(); )
            {
                Map.Entry element = (Map.Entry) iter.next();
                assignedLocation = (Rectangle2D) boundsByLocation.get(element.
                    getKey());

                out.startElement("MatImage", null);
                out.writeNewline();

                String fname = ( (ImageData) element.getValue()).getStorageKey();

                out.writeElement("MatImageName", null, fname);
                out.writeElement("LocationID", null, (String) element.getKey());
                out.writeElement("CropSetID", null,
                                 String.valueOf(cropSetIds.get(element.getKey())));

                out.writeElement("ImageX", null, String.valueOf(assignedLocation.
                    getX()));

                out.writeElement("ImageY", null, String.valueOf(assignedLocation.
                    getY()));

                out.writeElement("ImageW", null,
                                 String.valueOf(assignedLocation.getWidth()));

                out.writeElement("ImageH", null,
                                 String.valueOf(assignedLocation.getHeight()));

                out.endElement("MatImage");
            }
            out.endElement("AlbumPage");
            out.writeNewline();
            }
            finally
            {
                out.close();
            }
        }
        catch (IOException | SAXException t)
        {
            System.err.println(" there was an error saving the album mat page " +
                               t);
            SwingUtils.showMessageLater(this, "<html>The album page could not be saved."+
                "<p>Your latest changes to this page may be lost.", "Could not save page", JOptionPane.WARNING_MESSAGE);
        }
    }


    /**
     * Clicks on a secondary page are handled by the primary. Each filled slot under the point is
     * emptied.
     */
    protected void handleClick(Point2D loc)
    {

        if (pageType == SECONDARY_PAGE)
        {
            partner.handleClick(loc);
            return;
        }

        if (getShapes() == null)
        {
            return;
        }

        Shape s = null;

        for (Iterator iter = getShapes().entrySet().iterator(); iter.hasNext(); )
        {
            Map.Entry element = (Map.Entry) iter.next();
            s = (Shape) element.getValue();
            if (s.contains(loc) && imagesByLocation.containsKey(element.getKey()))
            {
                removeLocationImage( (String) element.getKey());
            } //if
        } //for
    }


    /**
     * Returns the image to its order and empties the slot on both pages. Unlike detachImage, it
     * leaves the crop set registration and crop set ids in place and refreshes only this page's
     * view. It always returns null.
     */
    protected ImageData removeLocationImage(String loc)
    {
        if (pageType == SECONDARY_PAGE)
        {
            partner.removeLocationImage(loc);
            return null;
        }

        String sizeLabel = (String) getSizeLabels().get(loc);

        String fileName = controller.resolveImageId(sizeLabel, matKey, loc);

        if (fileName != null)
        {
            if (fileName.equals("NoOrderList"))
            {
                fileName = (String) getSizeLabels().get(loc);
            }
            addImage( (ImageData) imagesByLocation.get(loc), fileName, -1, loc);
        }

        clearSlot(loc);
        partner.clearSlot(loc);
        updateView();
        return null;
    } //removelocationimage


    /**
     * Clears one side only; callers clear the partner separately.
     */
    protected void clearSlot(String loc)
    {
        imagesByLocation.remove(loc);
        boundsByLocation.remove(loc);
        scaledImages.remove(loc);
    }


    public void addElement(Map matData, String matStyle)
    {
        addImageWithCrop(matData, matStyle, null);
    }


    /**
     * Rebuilds the spread with a new layout. Styles that are not two-page styles are handed to the
     * controller to replace the spread.
     */
    public void addImageWithCrop(Map matData, String matStyle, ImageData img)
    {
        updateAllOrders();

        // The catalog's Pages value for the style must be exactly 2 for the spread to stay.
        if (matStyle == null || matStyle.equals("") || controller == null ||
            !controller.getCatalog().findSuffixValue(matStyle, "Pages").equals("2"))
        {
            controller.removeSpreadAndReplace(this, true, matStyle, img);
            return;
        }
        //if 2 pages mattage, add proper style element to controller...
        ArrayList images = new ArrayList(this.imagesByLocation.values());

        // The current images, plus the new one when given, are redistributed over the new layout's
        // slots.
        if (img != null)
        {
            images.add(img);
        }
        loadShapes(matData);
        partner.loadShapes(matData);
        setTitle(matStyle);
        partner.setTitle(matStyle);
        // setAllLists on the primary clears the partner before the base class fills the slots.
        setAllLists(null, null, images, null, null);

        repaint();
        partner.repaint();
        updateView();
        partner.updateView();
    }

    /**
     * After the base class adds the page, the partner's view is refreshed too. When the opposite
     * page is an album page, its partner is refreshed as well.
     */
    public void addPageFull(String matKey, ImageData img, MatPage opposite,
                        String style, ImageData img2, boolean override,
                        boolean secondPage, boolean putResult, boolean addToOrder)
    {
        super.addPageFull(matKey, img, opposite, style, img2, override, secondPage,
                 putResult, addToOrder);
        partner.updateView();

        if (opposite instanceof AlbumMatPage)
        {
            ( (AlbumMatPage) opposite).partner.updateView();
        }

    }


    /**
     * Only the primary fills the slots, after emptying the partner's images and bounds.
     */
    public void setAllLists(ArrayList loc, ArrayList disp, ArrayList imgs,
                            ArrayList img2s, ArrayList sizes)
    {

        if (pageType == SECONDARY_PAGE)
        {
            partner.setAllLists(loc, disp, imgs, img2s, sizes);
            return;
        }

        partner.clearAll();
        partner.imagesByLocation.clear();
        partner.boundsByLocation.clear();
        super.setAllLists(loc, disp, imgs, img2s, sizes);
    }


    public void addPage(String matKey, ImageData img, MatPage opposite,
                        String style, boolean override, boolean secondPage)
    {
        super.addPage(matKey, img, opposite, style, override, secondPage);
        partner.updateView();
    }


    /**
     * The percentage is ignored; the controller redisplays the page pair.
     */
    public void setZoom(int new_percent)
    {
        controller.displayPagePair(self, true);
    }


    /**
     * Creates the layout chooser once on the controller, and reopens it on later calls with the
     * primary's image count and title.
     */
    protected void showLayoutChooser()
    {
        if (pageType == SECONDARY_PAGE)
        {
            partner.showLayoutChooser();
            return;
        }

        if (controller.settings == null)
        {
            controller.settings = new MatChooser(self, controller,
                imagesByLocation.size(), getTitle());
        }
        else
        {
            controller.settings.reopen(imagesByLocation.size(),
                                                getTitle(),
                                                self);
        }
    }


    /**
     * Ends a drag by clearing the selection on both pages.
     */
    public void dragDropEnd(DragSourceDropEvent e)
    {
        selectedLocation = null;
        partner.selectedLocation = null;

        clearChildSelection();
        partner.clearChildSelection();

        dragInProgress = false;
        setDraggingChildren(false);
        this.repaint();
    }

    /**
     * Tracks the pointer: selecting a slot under the point on both pages, or, when the point is
     * over no slot and no drag is running, turning the pages blue and clearing any selection.
     */
    public void moveTo(Point point)
    {
        boolean over = true;

        if (getShapes() != null)
        {
            for (Iterator i = getShapes().entrySet().iterator(); i.hasNext(); )
            {
                Map.Entry element = (Map.Entry) i.next();
                // Each shape that contains the point becomes the selection in turn, so the last
                // matching shape wins.
                if ( ( (Shape) element.getValue()).contains(point))
                {
                    selectedLocation = (String) element.getKey();
                    partner.selectedLocation = selectedLocation;

                    updateChildSelection(point);

                    setBackground(baseColor);
                    setChildrenBackground(baseColor);
                    partner.setBackground(baseColor);
                    partner.setChildrenBackground(baseColor);
                    repaint();
                    partner.repaint();
                    over = false;
                }
            }
        }

        if (over && !dragInProgress)
        {
            // Blue is used only when the page has no shapes, or when every slot is filled and
            // pageLayouts is set.
            if (getShapes() == null ||
                (imagesByLocation.size() == getShapes().size()
                 && pageLayouts != null))
            {
                // This page turns blue only when it has a layout list, while the partner turns
                // blue in every case.
                if (this.getLayoutList() != null)
                {
                    setBackground(Color.blue);
                }

                partner.setBackground(Color.blue);
                setChildrenBackground(Color.blue);
                partner.setChildrenBackground(Color.blue);
                repaint();
                partner.repaint();
            }

            if (selectedLocation != null)
            {
                selectedLocation = null;
                clearChildSelection();
                partner.selectedLocation = null;
                partner.clearChildSelection();
                this.repaint();
                partner.repaint();
            }

        }
    }

    /**
     * Resets the selection and the backgrounds on both pages.
     */
    public void clearContents()
    {
        selectedLocation = null;
        partner.selectedLocation = null;
        clearChildSelection();
        partner.clearChildSelection();
        setBackground(baseColor);
        partner.setBackground(baseColor);
        setChildrenBackground(baseColor);
        partner.setChildrenBackground(baseColor);
        repaint();
        partner.repaint();

    }

    /**
     * Each call refreshes the sub panels and rewrites the page file through a single SaveMatPage,
     * which is created on first use.
     */
    public synchronized void updateView()
    {
        if (saveTask == null)
        {
            saveTask = new SaveMatPage();
        }
        saveTask.save();
    }

    /**
     * Holds the save step for its enclosing page, through owner.
     */
    private class SaveMatPage
    {

        final AlbumMatPage owner;

        public void save()
        {
          // Passing null makes the sub panels update without a new view.
          owner.updateSubPanels( (AlbumPageView) null);

          Map mp = new HashMap();

          if (owner.imagesByLocation.size() > 0)
          {
            int i = 0;
            Rectangle2D assignedLocation = null;

            for (Iterator it = owner.imagesByLocation.entrySet().iterator(); it.hasNext(); )
            {
              Map.Entry element = (Map.Entry) it.next();
              mp.put("LayoutID" + String.valueOf(i), element.getKey());
              mp.put("MatImageData" + String.valueOf(i),
                     ( (ImageData) element.getValue()).getStorageKey());

              assignedLocation = (Rectangle2D) owner.boundsByLocation.get(element.getKey());

              mp.put("MatImageDimensionsX" + String.valueOf(i),
                     String.valueOf(assignedLocation.getX()));
              mp.put("MatImageDimensionsY" + String.valueOf(i),
                     String.valueOf(assignedLocation.getY()));
              mp.put("MatImageDimensionsW" + String.valueOf(i),
                     String.valueOf(assignedLocation.getWidth()));
              mp.put("MatImageDimensionsH" + String.valueOf(i),
                     String.valueOf(assignedLocation.getHeight()));
              i++;

            }
            mp.put("NumberOfImages", String.valueOf(i));
          }

          mp.put("MatID", owner.matKey);
          mp.put("MatLayoutID", owner.getTitle());
          mp.put("OppositePageID", owner.partner.getLabel());

          // The page is written to disk by finish.
          owner.finish();
        }

        /**
         * Binds owner to the enclosing page.
         */
        private SaveMatPage()
        { owner = AlbumMatPage.this; }
    }

}
