/*
 * Turns a layout's image groups and a design into portfolio pages, preview thumbnails and an
 * order, passing every page through one embedded composite editor. collectImages or
 * collectComponents fills the shared component list and pads the base names before any page is
 * named, and createPortfolio and renderPreviews each run one of them first. createPortfolio builds
 * an optional cover plus sheets that each take one or more components, prepares each page's layers
 * and stores its XML document in the layout; renderPreviews renders only the cover and first sheet
 * as thumbnails. createOrder relies on a previous collection, checks the lab account through
 * server calls and login dialogs, then streams the layout's design entries into an OrderExporter.
 * Progress and cancellation run through the ProgressView, whose running state gates each step.
 */
package com.torberel.core.design;

import com.torberel.client.ImageMain;
import com.torberel.client.album.flush.TextLayer;
import com.torberel.client.album.flush.CompositeEditor;
import com.torberel.client.album.flush.AlbumImage;
import com.torberel.client.album.flush.TemplatePanel2;
import com.torberel.client.album.flush.ImageLayer;
import com.torberel.client.group.ImageGroup;
import com.torberel.core.metadata.CatalogArchive;
import com.torberel.core.DesignException;
import com.torberel.utils.MonthNames;
import com.torberel.utils.ImageData;
import com.torberel.utils.WebUtils;
import com.torberel.utils.SystemPreferences;
import com.torberel.utils.CropSet;
import com.torberel.utils.ImageUtils;
import com.torberel.utils.Lab;
import com.torberel.utils.SwingUtils;
import com.torberel.studio.system.OrderImageFiles;
import com.torberel.core.order.OrderExporter;
import com.torberel.core.ui.common.ProgressView;
import com.torberel.ui.LabLoginDialog;

import java.awt.Dimension;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;

public class FolioGenerator
{
    /**
     * Source of image files, project lab settings and page export; every page export and file
     * lookup goes through it.
     */
    private OrderImageFiles studioSystem = null;
    private Lab settings = null;
    /**
     * Exporter from the most recent createOrder call; null until then, and kept even when that
     * order was cancelled.
     */
    private OrderExporter order = null;
    /**
     * Raw list of ComponentItem entries, one per non-trash image in group order; refilled by
     * collectImages or collectComponents, and createOrder does nothing while it is empty.
     */
    private List components = null;
    /**
     * Single embedded editor, 600 by 600, that each page is loaded into with setComposite before
     * rendering or export, so pages are handled one at a time.
     */
    private CompositeEditor folio = null;
    /**
     * Base name padded with trailing zeros by the collectors; buildFileName trims that padding and
     * appends an index, so it must be set before any page is named.
     */
    private volatile String baseName = null;
    /**
     * Padded the same way as baseName and used for the icon names.
     */
    private volatile String altBaseName = null;


    protected OrderImageFiles getStudioSystem()
    {
        return (this.studioSystem);
    }

    protected CompositeEditor getFolio()
    {
        return (this.folio);
    }

    /**
     *
     * @throws DesignException if the embedded editor could not be created
     */
    public FolioGenerator(OrderImageFiles studioSystem)
        throws DesignException
    {
        // Uses the lab settings of the running application instance.
        initialize(studioSystem, ImageMain.instance.getLab());
    }

    /**
     *
     * @param studioSystem OrderImageFiles
     * @param settings Lab settings
     * @throws DesignException if the embedded editor could not be created
     */
    private void initialize(OrderImageFiles studioSystem, Lab settings)
        throws DesignException
    {
            this.studioSystem = studioSystem;
            this.settings = settings;
            this.components = new ArrayList();
            // The editor is built once here and reused for every page this generator exports.
            this.folio = CompositeEditor.newEmbedded(ImageMain.instance, new Dimension(600, 600));

            // Construction fails loudly rather than leaving a generator without an editor.
            if (this.folio == null || this.components == null)
                throw (new DesignException("FolioGenerator failed to construct..."));
    }

    public OrderExporter getOrder()
    {
        return (this.order);
    }

    /**
     * Generates a file name from the padded base name and an index.
     * @param index
     * @param numDigits
     * @return
     */
    private final String buildFileName(final int index, final int numDigits)
    {
        // Drops numDigits trailing zeros, then appends the index; with baseName "ABC00", index 5
        // and numDigits 0 give "ABC005", and index 10 with numDigits 1 gives "ABC0" + "10" =
        // "ABC010", so the width stays fixed while numDigits equals countDigits(index).
        return (new StringBuffer(this.baseName.substring(0, this.baseName.length() - numDigits))
                    .append(index).toString());
    }

    /**
     * Generates a file name from the padded alternate base name and an index.
     * @param index
     * @param numDigits
     * @return
     */
    private final String buildAltFileName(final int index, final int numDigits)
    {
        // Same trimming rule as buildFileName, applied to the alternate base name.
        return (new StringBuffer(this.altBaseName.substring(0, this.altBaseName.length() - numDigits))
                    .append(index).toString());
    }

    //--- ProductRenderer's helper methods ---//

    /**
     * Renders a page and writes its low resolution JPEG.
     * @param composite
     * @param template
     * @return
     */
    private BufferedImage renderPageImage(CompositeEditor composite, TemplatePanel2 template)
    {
        BufferedImage page = null;

        if (template != null)
        {
            try
            {
                // The editor's current work is auto-saved before this page's layers are reset and
                // rendered.
                composite.autoSave();
                // Nothing is rendered when a text layer is empty or layer preparation throws; the
                // result is then null.
                if (prepareLayers(template))
                {
                    page = template.renderImage();
                    // The low-resolution JPEG is written at quality 0.95; page is assigned before
                    // the write, so a failed write still returns the rendered image.
                    if (page != null)
                        ImageUtils.writeJpegFile(page, template.getLowResFile(), 0.95f);
                }
            }
            catch (IOException ioe)
            {
                ioe.printStackTrace(System.err);
            }
            catch (Exception ex)
            {
                ex.printStackTrace(System.err);
            }
        }
        // Null when the template is null, preparation fails or rendering throws; exceptions are
        // printed, not rethrown.
        return (page);
    }

    /**
     * Creates a TemplatePanel2 from the design and shows it in the editor.
     * @param xmlName
     * @param iconName
     * @param layout
     * @param design
     * @return
     */
    private TemplatePanel2 createPage(String xmlName, String iconName,
                                      FolioLayout layout,FolioDesign design)
    {
        // The design writes the template under the layout's output directory using the given XML
        // and icon names.
        TemplatePanel2 template = design.exportTemplate(getFolio(), getStudioSystem(), layout.getOutputDir(), xmlName, iconName);

        if (template != null)
        {
            // Design sizes are scaled by 100 and floored for scrolling; a width of 8.5 scrolls to
            // 850.
            getFolio().scrollTo((int)Math.floor((design.getWidth() * 100)),
                                (int)Math.floor((design.getHeight() * 100)));
            getFolio().setComposite(template);
        }
        return (template);
    }

    /**
     * Creates a sheet from the design and fills its layers with the next images.
     * @param xmlName
     * @param iconName
     * @param layout
     * @param design
     * @param imageIter
     * @return
     */
    private CompositeItem createCompositeItem(String xmlName, String iconName,
                                              FolioLayout layout,
                                              FolioDesign design,
                                              Iterator imageIter)
    {
        CompositeItem composite = null;
        // Consumes the next component, so the iterator must have at least one left or next()
        // throws NoSuchElementException.
        ComponentItem comp = (ComponentItem)imageIter.next();

        // The constructor decides rotation before the spread is exported, since exportSpread needs
        // that flag.
        composite = new CompositeItem(layout, design, comp);

        // rotatable designs take the image's name
        if (design.getSpan().getSpanCount() == 1)
        {
          // Single-image pages are named after their photo, replacing the index-based name the
          // caller built.
          xmlName = comp.photo.getName();
        }

        // Exports the spread, rotated or not, to the layout's output directory and keeps it as the
        // item's page.
        composite.page = design.exportSpread(composite.rotated, getFolio(), getStudioSystem
(),layout.getOutputDir(), xmlName, iconName);

        if (composite.page != null)
        {
          // Scrolls by the template's own size times 100, as createPage does with the design size.
          getFolio().scrollTo((int)Math.floor((composite.page.getTemplateWidth() * 100)),
                              (int)Math.floor((composite.page.getTemplateHeight() * 100)));
          getFolio().setComposite(composite.page);

          List layers = composite.page.getLayers();
          // Layers are sorted with ImageLayer's comparator so the first layer and the fill order
          // are fixed before images are assigned.
          Collections.sort(layers, new ImageLayer.LayerComparator());
          Iterator layerIter = layers.iterator();


          // first layer gets the current image
          ImageLayer leftLayer = (ImageLayer)layerIter.next();
          // The page must have at least one layer; the first always receives the component that
          // was just consumed.
          layoutLayer(design, leftLayer, comp);
          if(design.isShowBorders())
          {
              // assign the LEFT branding
              leftLayer.getFirstArea().setBorderColor(design.getBorderStyle().getForeground());
              // Border color and width both come from the design's border style, applied to the
              // layer's first area.
              leftLayer.getFirstArea().setBorderWidth(design.getBorderStyle().getSize());
          }

          if (design.isShowCaption())
          {
            // A caption mask is created with the design's caption style; with group captions on,
            // it is updated with the photo and its group.
            leftLayer.createMask(design.getCaptionStyle(), 1);
            if(design.isShowGroupCaption())
            {
              leftLayer.updateMask(comp.photo, comp.group);
            }
          }


          // remaining layers take the following images
          if(design.getSpan().getSpanCount() > 1)
          {
            // Multi-image spreads fill their remaining layers in sorted order from the same image
            // sequence.
            ImageLayer rightLayer = null;
            ComponentItem comp2 = null;
            // This is the caller's iterator object, so every image taken here is also consumed for
            // the caller's next sheet.
            Iterator imageIter2 = imageIter;

            // Stops when layers or images run out, whichever comes first.
            while(layerIter.hasNext() && imageIter2.hasNext())
            {
              rightLayer = (ImageLayer)layerIter.next();
              comp2 = (ComponentItem)imageIter2.next();

              // Each extra layer gets the same fitting, borders and captions as the first one.
              layoutLayer(design, rightLayer, comp2);

                if(design.isShowBorders())
                {
                    // assign the RIGHT branding
                    rightLayer.getFirstArea().setBorderColor(design.getBorderStyle().getForeground());
                    rightLayer.getFirstArea().setBorderWidth(design.getBorderStyle().getSize());

                }

                if (design.isShowCaption())
                {
                  rightLayer.createMask(design.getCaptionStyle(), 1);
                  if(design.isShowGroupCaption())
                  {
                    rightLayer.updateMask(comp2.photo, comp2.group);
                  }
                }
            }
            // remove any extra layers
            while(layerIter.hasNext())
            {
              // Layers left without an image are removed; a two-layer spread with one image left
              // keeps the first layer and removes the second.
              composite.page.removeLayerAndRefresh((ImageLayer)layerIter.next(), false);
            }
          }
        }



        // The item is always returned; its page is null when the spread export produced nothing.
        return (composite);
    }

    // --- set the layer image
    private void layoutLayer(FolioDesign design, ImageLayer layer, ComponentItem comp)
    {
        AlbumImage area = layer.getFirstArea();
        CropSet crop = null;
        // Finished designs reuse the photo's first crop set; others get a freshly created default
        // crop.
        if(design.isDone())
        {
          crop = comp.photo.getFirstCropSet();
        }
        else
        {
          crop = comp.photo.createDefaultCropSet();
        }
        Rectangle2D layerBounds = layer.getScreenBounds();
        Dimension iDim = comp.photo.getSize();
        double imageY = 1.0;
        double imageX = 1.0;

        // Both ratios are width over height; the layer ratio comes from its current screen bounds.
        double layerAspectRatio = layerBounds.getWidth() / layerBounds.getHeight();
        double imageAspectRatio = iDim.getWidth() / iDim.getHeight();
        Rectangle2D bounds = layer.getScreenBounds();
        // A copy of the bounds, so the fitted rectangle can be computed without touching the layer
        // until setScreenBounds.
        Rectangle2D newBounds = new Rectangle2D.Double(bounds.getX(),
                                                       bounds.getY(),
                                                       bounds.getWidth(),
                                                       bounds.getHeight());

        if(design.isActive())
        {
          // Active designs fit the crop to the layer's aspect, keeping the layer's bounds and
          // filling it with the cropped image.
          CropSet.fitAspect(layerAspectRatio, 1.0, new double[] {iDim.getWidth(),iDim.getHeight()}, crop, true);
          layer.setScreenBounds(bounds);
        }
        else
        {
          // image as wide as the layer or wider
          if(imageAspectRatio >= layerAspectRatio)
          {
            // Image at least as wide as the layer: full width, centred vertically; a 400x300 layer
            // with a 3000x2000 image gets height 400/1.5 = 266.67, shifted down (300 - 266.67)/2 =
            // 16.67.
            imageY = bounds.getWidth()/imageAspectRatio;
            newBounds.setRect(bounds.getX(),
                              bounds.getY() + (bounds.getHeight() - imageY)/2,
                              bounds.getWidth(),
                              imageY);
          }
          else
          {
            // Taller image: full height, centred horizontally; a 400x300 layer with a 2000x3000
            // image gets width 300 * 0.667 = 200, shifted right (400 - 200)/2 = 100.
            imageX = bounds.getHeight()*imageAspectRatio;
            newBounds.setRect(bounds.getX() + (bounds.getWidth()-imageX)/2,
                              bounds.getY(),
                              imageX,
                              bounds.getHeight());
          }
          layer.setScreenBounds(newBounds);
        }

        // Crop and source image are set on the first area once the layer bounds are final.
        area.setCropSet(crop);
        area.setSourceImage(comp.photo);
    }

    /**
     * Prepares a TemplatePanel2's layer masks for export.
     * @param template
     * @return
     */
    private boolean prepareLayers(TemplatePanel2 template)
    {
        // Starts true, so a null template also returns true; callers check for null before
        // calling.
        boolean prepared = true;

        if(template != null)
        {
            Iterator it = null;

            try
            {
                if (prepared)
                {
                    // Pass one marks every shadow dirty and rescaled so it is rebuilt for the
                    // newly assigned image.
                    it = template.getLayers().iterator();
                    while (prepared && it.hasNext())
                    {
                        ImageLayer layer = (ImageLayer)it.next();
                        if (layer.getShadow() != null)
                        {
                            layer.getShadow().markDirtyAndRescale();//recreate the shadow for the new image!
                        }
                    }
                }
                if (prepared)
                {
                    // Pass two resets the files of every non-text layer's first area so old
                    // renderings are not reused.
                    it = template.getLayers().iterator();
                    while (prepared && it.hasNext())
                    {
                        ImageLayer layer = (ImageLayer)it.next();
                        if(!(layer instanceof TextLayer))
                        {
                          layer.getFirstArea().resetFiles();
                        }//invalidate current files/renderings
                    }
                }
                if (prepared)
                {
                    // Pass three requires every text layer to have content and stops at the first
                    // empty one, returning false.
                    it = template.getLayers().iterator();
                    while (prepared && it.hasNext())
                    {
                        ImageLayer layer = (ImageLayer)it.next();
                        if(layer instanceof TextLayer)
                        {
                          prepared = ((TextLayer)layer).hasContent();
                        }
                    }
                }
                if(prepared)
                {
                    // Pass four saves masks only when all text layers passed, so nothing is saved
                    // for a page that will be skipped.
                    it = template.getLayers().iterator();
                    while(prepared && it.hasNext())
                    {
                        ImageLayer layer = (ImageLayer)it.next();
                        if(!(layer instanceof TextLayer))
                        {
                          layer.saveMask();
                        }
                    }
                }



            }
            catch (Exception ex)
            {
                // Any exception in any pass makes the page unprepared; the trace is printed and
                // false returned.
                prepared = false;
                ex.printStackTrace(System.err);
            }
        }
        return (prepared);
    }

    /**
     * Convenience method for creating a TemplatePanel2 document.
     * @param composite
     * @param template
     * @param xmlName
     * @return
     */
    private Document exportDocument(CompositeEditor composite, TemplatePanel2 template, String xmlName)
    {
        Document doc = null;

        if(template != null)
        {
            try
            {
                template.setName(xmlName);
                doc = template.toDocument(true, true);
                // The template is marked clean only after the document was built; on failure it
                // keeps its dirty state.
                template.setDirty(false);
            }
            catch (IOException ioe)
            {
                ioe.printStackTrace(System.err);
            }
            catch (ParserConfigurationException pce)
            {
                pce.printStackTrace(System.err);
            }
        }
        // Null for a null template or on an IO or parser configuration failure; other exceptions
        // propagate.
        return (doc);
    }


    /**
     *
     * @param layout FolioLayout
     * @param design FolioDesign
     * @param progress ProgressView
     * @return boolean
     */
    public boolean createOrder(final FolioLayout layout,
                               final FolioDesign design,
                               final ProgressView progress)
    {
        boolean completed = false;

        // Needs components from an earlier collection; with none, no exporter is created and false
        // is returned.
        if (this.components.size() > 0)
        {
            try
            {
                // The exporter is built from the layout's order number, base name and label, with
                // the shared editor and studio system.
                this.order = new OrderExporter(layout.getOrderNumber(),
                                                          layout.getBaseName(),
                                                          layout.getLabel(),
                                                          getFolio(),
                                                          getStudioSystem());
                // Drop-ship when a ship-to name was entered, as the Order step shows it.
                this.order.setDropShip(layout.getLayoutIden() != null && layout.getLayoutIden().length() > 0);
                // The short-circuit skips validateAccount when the layout's account is already
                // verified; the combined result goes through andRunning.
                if (progress.andRunning((this.order != null &&
                        (layout.isAccountVerified() || validateAccount(progress, layout)))))
                {
                    progress.showLabel("Preparing order - inspecting images");
                    // Both phases size their progress by the layout's design value count.
                    progress.startProgress(layout.getDesignValueCount());
                    // Scale factors are computed before a new order part is started; both must
                    // succeed for images to be compressed.
                    if (progress.andRunning(this.order.computeScaleFactors(progress, layout, design) &&
                                            this.order.startNewPart(layout)))
                    {
                        progress.showLabel("Creating order - compressing images");
                        progress.startProgress(layout.getDesignValueCount());
                        Iterator designIterator = layout.designEntryIterator();
                        // Entries are added one by one until they run out or the progress view
                        // stops running.
                        while (progress.isRunning() && designIterator.hasNext())
                        {
                            Map.Entry entry = (Map.Entry)designIterator.next();
                            // Document values are added as templates under their key; every other
                            // value is cast to ImageData and added as an image.
                            if (entry.getValue() instanceof Document)
                                this.order.addTemplate(progress, layout, (String)entry.getKey(), (Document)entry.getValue());
                            else
                                this.order.addImage(progress, layout, (ImageData)entry.getValue());
                        }
                    }
                    // Streams are finished only while still running; a stop or failed step leaves
                    // completed false.
                    completed = progress.isRunning() && this.order.finishStreams(progress, layout, design);
                }
            }
            catch (OutOfMemoryError omerr)
            {
                // Out of memory cancels any started order and is rethrown, not swallowed.
                if (this.order != null)
                    this.order.cancelOrder();
                omerr.printStackTrace(System.err);
                throw (omerr);
            }

            catch (DesignException de)
            {
                // Design and IO failures, including those from account validation, are printed and
                // end with completed false.
                completed = false;
                de.printStackTrace(System.err);
            }
            catch (IOException ioe)
            {
                completed = false;
                ioe.printStackTrace(System.err);
            }
            // A cancelled or failed order is cancelled on the exporter so it does not join the
            // layout.
            if (completed)
            {
                // The finished order joins the layout's order history.
                layout.addPage(this.order);
                // Tree listeners are told about the new order after it is added to the layout.
                layout.fireTreeChanged(this.order);
            }
            else if (this.order != null)
                this.order.cancelOrder();
            // The running state is cleared on every path that reaches here, whether or not the
            // order completed.
            progress.andRunning(false);
        }
        return (completed);
    }

    /**
     * Generates the sheet thumbs.
     * @param layout FolioLayout
     * @param design FolioDesign
     * @param progress ProgressView
     * @return boolean
     */
    public boolean renderPreviews(FolioLayout layout, FolioDesign design,
                                  ProgressView progress)
    {
        boolean completed = false;
        BufferedImage cover = null;
        BufferedImage sheet = null;

        // Only the component list and padded names are needed here; no image files are located or
        // downloaded.
        if (collectComponents(layout, design))
        {
            CompositeItem composite = null;
            TemplatePanel2 template = null;
            String xmlName = null;
            String iconName = null;
            // Index 0 with no extra digits names the first page from the full padded base name.
            int index = 0;
            int numDigits = 0;

            if (design.hasCover())
            {
                try
                {
                    // The cover uses the index 0 names.
                    template = this.createPage(xmlName = buildFileName(index, numDigits),
                                               iconName = buildAltFileName(index, numDigits),
                                               layout, design);
                    if (template != null)
                    {
                        cover = renderPageImage(getFolio(), template);
                        if (cover != null)
                        {
                            layout.setCoverThumb(cover);
                            template.setDirty(false);
                            // The index is advanced past the cover, so the first sheet is named
                            // with index 1.
                            progress.stepProgress(++index);
                            // The rendered template's directory is removed once its thumbnail is
                            // kept on the layout.
                            CatalogArchive.deleteDirectory(template.getDirectory());
                        }
                    }
                }
                catch(IOException ioe)
                {
                    // Clearing cover makes completed false even though the thumbnail may already
                    // be set on the layout.
                    cover.flush();
                    cover = null;
                    ioe.printStackTrace(System.err);
                }
                // The sheet preview is attempted only when the cover preview succeeded.
                completed = (cover != null);
                template = null;
            }

            // Without a cover the sheet is rendered directly.
            if (completed || !design.hasCover())
            {
                try
                {
                    // A fresh iterator is used, so only the first sheet's images are previewed;
                    // the component list must not be empty here.
                    composite = createCompositeItem(xmlName = buildFileName(index, numDigits),
                                                    iconName = buildAltFileName(index, numDigits),
                                                    layout, design, this.components.iterator());
                    if (composite != null)
                    {
                        sheet = renderPageImage(getFolio(), composite.page);
                        if (sheet != null)
                        {
                            layout.setSheetThumb(sheet);
                            composite.page.setDirty(false);
                            progress.stepProgress(index);
                            // numDigits follows the advanced index to keep later names the same
                            // width.
                            numDigits = countDigits(++index);
                            CatalogArchive.deleteDirectory(composite.page.getDirectory());
                        }
                    }
                    // The result reflects only the sheet, since it is reached only after a
                    // successful cover or with no cover.
                    completed = (sheet != null);
                    composite = null;
                }
                catch (IOException ioe)
                {
                    ioe.printStackTrace(System.err);
                }
            }

            if (completed)
            {
                // With no cover, the design's cover image is set to null.
                design.setCoverImage(cover);
                design.setSheetImage(sheet);
            }
        }
        return (completed);
    }

    /**
     * Saves a portfolio to disk for editing.
     * @param layout FolioLayout
     * @param design FolioDesign
     * @param progress ProgressView
     * @return boolean
     */
    public boolean createPortfolio(final FolioLayout layout, final FolioDesign design,
                                   final ProgressView progress)
    {

        // Unlike renderPreviews, this collects images and locates or downloads their files first.
        if (collectImages(progress, layout, design))
        {
            int index = 0;
            int numDigits = 0;

            progress.showLabel("Creating portfolio...");
            // Progress is sized by the layout's sheet count.
            progress.startProgress(layout.getSheetCount());

            if(design.hasCover())
            {
                // The cover always takes index 0.
                String xmlName = buildFileName(index, numDigits);
                String iconName = buildAltFileName(index, numDigits);
                Document xml = null;
                progress.setProgressText("Cover");

                TemplatePanel2 template = createPage(xmlName, iconName, layout, design);
                // Export happens only for a non-null template whose layers were prepared; failure
                // goes through andRunning.
                if (progress.andRunning(template != null &&
                                        prepareLayers(template)))
                {
                    xml = exportDocument(getFolio(), template, xmlName);
                    if (progress.andRunning(xml != null))
                    {
                        // The cover's document is stored as not rotated.
                        layout.putDesign(xmlName, xml, Boolean.FALSE);
                        progress.stepProgress(index);
                        // numDigits stays as is, since countDigits(1) is still 0.
                        ++index;
                    }
                }
            }

            // One iterator is shared by all sheets; each createCompositeItem call consumes as many
            // images as the spread fills.
            Iterator it = this.components.iterator();

            while (progress.isRunning() && it.hasNext())
            {
                // Sheets are numbered from 1 either way: with a cover the index is already 1,
                // without one 0 + 1 = 1.
                progress.setProgressText(new StringBuffer("Sheet ")
                   .append(design.hasCover() ? index : (index + 1)).toString());

                String xmlName = buildFileName(index, numDigits);

                // Single-image sheets are stored under their photo's name, since
                // createCompositeItem replaces xmlName.
                CompositeItem composite = createCompositeItem(xmlName, buildAltFileName(index, numDigits),
                                                              layout, design, it);
                if (progress.andRunning(composite != null &&
                                        prepareLayers(composite.page)))
                {
                    Document xml = exportDocument(getFolio(), composite.page, xmlName);
                    if (progress.andRunning(xml != null))
                    {
                        // The sheet's rotation flag is stored with its document.
                        layout.putDesign(xmlName, xml, composite.rotated);
                        progress.stepProgress(index);
                        // numDigits is recomputed after each sheet; index 10 gives 1, so the
                        // padded names stay the same width.
                        numDigits = countDigits(++index);
                    }
                }
            }
        }
        // The result is the progress view's running state, which the earlier steps update through
        // andRunning.
        return (progress.isRunning());
    }


    /**
     * Collects the cover and group images, locating or downloading their files.
     * Generates the base file name for all images (i.e. Order Number + Image Number).
     * @param progress ProgressView
     * @param layout FolioLayout
     * @param design FolioDesign
     * @return boolean
     */
    private boolean collectImages(final ProgressView progress,final FolioLayout layout,
                                  final FolioDesign design)
    {
        // Nothing is collected for a missing or non-printable layout.
        if (layout != null && layout.isPrintable())
        {
            this.components.clear();
            int index = 0;
            // Padding is based on the sheet count; 25 sheets give countDigits 1, and the loop then
            // appends two zeros.
            int numDigits = countDigits(layout.getSheetCount());
            this.baseName = new String(layout.getBaseName());
            this.altBaseName = new String(layout.getAltBaseName());

            // Appends numDigits + 1 zeros, which is the number of digits in the sheet count.
            for (int i = 0; i <= numDigits; ++i)
            {
                this.baseName = new StringBuffer(this.baseName).append("0").toString();
                this.altBaseName = new StringBuffer(this.altBaseName).append("0").toString();
            }

            Iterator groupIter = null;
            ImageGroup group = null;
            progress.showLabel("Preparing portfolio - collecting images");
            progress.startProgress(layout.getSheetCount());

            //--- collect the cover's images ---//
            if(design.hasCover())
            {
              // Cover images come from the handles of a cover job built with the shared editor.
              ArrayList images = design.createCoverJob(getFolio(),getStudioSystem()).getHandles();
              ImageData covImg = null;
              File file = null;
              for (Iterator inResIter = images.iterator(); inResIter.hasNext();)
              {
                AlbumImage area = (AlbumImage)inResIter.next();
                // Areas without a source image are skipped.
                if (area.hasSourceImage())
                {
                  covImg = area.getSourceImage();
                  // The local file is tried first; when a remote file is also allowed, the
                  // download runs after it and its file replaces the local one.
                  if (progress.isRunning() && getStudioSystem().canUseLocalFile(covImg))
                  {
                    progress.setProgressText(covImg.getName());
                    file = getStudioSystem().locateImage( covImg, progress);
                    if (progress.andRunning(file != null))
                    {
                      covImg.setOriginalFile(file);
                    }
                  }
                  if (progress.isRunning() && getStudioSystem().canUseRemoteFile(covImg))
                  {
                    progress.setProgressText(covImg.getName());
                    file = getStudioSystem().downloadImage( covImg, progress);
                    if (progress.andRunning(file != null))
                    {
                      covImg.setOriginalFile(file);
                    }
                  }
                  // Each cover image is registered under its storage key even when no file was
                  // found for it.
                  layout.putDesignValue(covImg.getStorageKey(), covImg);
                }
                covImg = null;
                file = null;
              }
              // Steps to the current progress value after the cover, one step for the whole cover.
              progress.stepProgress(progress.getProgress());
              covImg = null;
              file = null;
            }


            for (groupIter = layout.groupIterator(); groupIter.hasNext(); )
            {
                group = (ImageGroup)groupIter.next();
                File file = null;
                // The inner loop stops as soon as the progress view stops running.
                for (Iterator inGrpIter = group.getImages().iterator(); progress.isRunning() && inGrpIter.hasNext(); )
                {
                    ImageData img = (ImageData)inGrpIter.next();
                    if (progress.isRunning() && getStudioSystem().canUseLocalFile(img))
                    {
                        progress.setProgressText(img.getName());
                        file = getStudioSystem().locateImage( img, progress);
                        if (progress.andRunning(file != null))
                        {
                            img.setOriginalFile(file);
                        }
                    }
                    if (progress.isRunning() && getStudioSystem().canUseRemoteFile(img))
                    {
                        progress.setProgressText(img.getName());
                        file = getStudioSystem().downloadImage( img, progress);
                        if (progress.andRunning(file != null))
                        {
                            img.setOriginalFile(file);
                        }
                    }
                    // Trash images still go through the file lookup but are not added as
                    // components or design values.
                    if(!img.isTrash())
                    {
                        this.components.add(new ComponentItem(img, group));
                        // Design values are later read by createOrder, whose loop sends
                        // non-Document values as images.
                        layout.putDesignValue(img.getStorageKey(), img);
                    }
                }
                progress.stepProgress(progress.getProgress());
                file = null;
            }
        }
        return (progress.isRunning());
    }

    /**
     * Collects the group images and generates the base file names.
     * @param layout FolioLayout
     * @param design FolioDesign
     * @return boolean
     */
     private boolean collectComponents(final FolioLayout layout, final FolioDesign design)
     {
         boolean completed = false;

         // Requires at least one sheet; otherwise false is returned and the names and components
         // keep their earlier values.
         if (layout != null && (layout.getSheetCount() > 0))
         {
              this.baseName = new String(layout.getBaseName());
              this.altBaseName = new String(layout.getAltBaseName());
              int index = 0;
              int numDigits = countDigits(layout.getSheetCount());

              // Same zero padding as collectImages, so both collectors produce the same names.
              for (int i = 0; i <= numDigits; ++i)
              {
                  this.baseName = new StringBuffer(this.baseName).append("0").toString();
                  this.altBaseName = new StringBuffer(this.altBaseName).append("0").toString();
              }

             // The list is rebuilt from the groups, skipping trash images, without progress or
             // file lookups.
             this.components.clear();
             Iterator groupIter = layout.groupIterator();
             while(groupIter.hasNext())
             {
               ImageGroup group = (ImageGroup)groupIter.next();
               Iterator components = group.getImages().iterator();
               while (components.hasNext())
               {
                ImageData comp = (ImageData)components.next();
                if(!comp.isTrash())
                {
                  this.components.add(new ComponentItem(comp, group));
                }
               }
             }


             // Reached only after both names were assigned, so a layout with sheets yields true.
             completed = (this.baseName != null && this.altBaseName != null);
         }
         return (completed);
     }

    /**
     * Counts the digits of a number, less one.
     * @param num int
     * @return int
     */
    int countDigits(int num)
    {
        // One less than the digit count: 0 to 9 give 0, 10 to 99 give 1, and 100 gives 2 because
        // 100/10 = 10 > 9 counts once and the final step adds one.
        int digits = 0;
        if (num > 9)
        {
            //find number of zeros needed
            while((num /= 10) > 9)
            {
                ++digits;
            }
            ++digits;
        }
        return (digits);
    }

    protected boolean validateAccount(ProgressView progress, FolioLayout layout) throws IOException
    {
        boolean valid = true;
        // Validation runs only when the lab needs an authorized login or the application is
        // offline, and only with a network available; otherwise the account counts as valid.
        boolean isAuto = ImageMain.instance.getLab().needsAuthorizedLogin();

        if ((isAuto || ImageMain.instance.isOffline()) && MonthNames.isNetworkAvailable(
                                                               progress.getContext()))
        {
            // The server is probed before any login request is sent.
            if (MonthNames.isReachable("http://www.northwind-imaging.example"))//check the server
            {
                String serverResponse = fetchServerResponse(progress);

                // "decline" and "error" lead to the dialog-driven login; any other response is
                // passed on to loginWithServer.
                if (serverResponse.equals("decline") || serverResponse.equals("error"))
                    valid = promptForLogin(progress);
                else
                    valid = loginWithServer(progress, serverResponse);
            }
            else//notify user
            {
                // The warning does not change the result, so valid stays true here.
                SwingUtils.showMessageSync(progress.getContext(),
                                           (Object)"<html>Could not connect to the Northwind Imaging server to validate " +
                                                   "<p>your password. Please try again in a couple of " +
                                                   "<p>minutes. If this problem persists, please " +
                                                   "notify <p>Northwind Imaging of this problem.<p>",
                                           "Could not connect to server",
                                           JOptionPane.WARNING_MESSAGE);
            }
        }
        return (valid);
    }

    // fetches the server's response for this lab
    private String fetchServerResponse(ProgressView progress) throws IOException
    {
        // The lab used for the login is the project's lab, not the settings field.
        Lab serverSettings = getStudioSystem().getProject().getLab();
        List<String> tokens = null;
        String listenPort = "error";

        try
        {
            // Only the first token of the reply is used.
            tokens = WebUtils.checkUserPasswordRequired(serverSettings.getLabId());
            listenPort = tokens.get(0);
        }
        catch (IOException ioerr)
        {
            // An IO failure becomes "error", which sends validateAccount to promptForLogin.
            listenPort = "error";
        }

        return listenPort;
    }

    // force the user to enter their credentials before the order can be uploaded
    private boolean promptForLogin(ProgressView progress) throws IOException
    {
        boolean isVerifed = false;
        Lab serverSettings = getStudioSystem().getProject().getLab();
        String photogPassword = serverSettings.getPhotographerPassword();
        String photogUser = serverSettings.getPhotographerUserId();
        String savedAccount = SystemPreferences.getAccountNumber();
        // A missing saved account number is treated as empty.
        String accountNumber = savedAccount == null ? "" : savedAccount;
        boolean isRemembered = serverSettings.isRememberLogin();
        LabLoginDialog login = null;

        // The dialog appears first when no password or account number is saved, or when the login
        // is not remembered.
        if (("".equals(photogPassword) && "".equals(accountNumber)) || isRemembered == false)
        {
            // Remember is set before the dialog opens, and showLoginDialog passes that setting to
            // the dialog.
            serverSettings.setRememberLogin(true);
            login = showLoginDialog( progress, serverSettings, accountNumber, null, false, false);

            if (login == null || login.isCancelled())
                return false;

            accountNumber = login.getAccountNumber();
            photogPassword = login.getPassword();
            // A dialog was just shown, so a rejection shows the error text on the next dialog.
            isVerifed = false;
        }
        else
        {
            // Saved credentials are tried silently, so a rejection opens a dialog without the
            // error text.
            isVerifed = true;
        }
        List<String> tokens = null;
        boolean isLoggedin = false;
        try
        {
            // This login sends only the lab id and the password. An IOException is reported to the
            // user as a connection problem and ends the login.
            tokens = WebUtils.photographerLogin( serverSettings.getLabId(), photogPassword);
        }
        catch (IOException ioerr) { return loginUnreachable(progress); }
        // Only a first token of "accept", in any case, counts as logged in.
        if (tokens != null && tokens.size() > 0 && "accept".equalsIgnoreCase( tokens.get(0)))
            isLoggedin = true;
        if(isLoggedin)
            return true;

        // Re-prompts until accepted, cancelled, or the progress view stops running.
        while (progress.isRunning() && isLoggedin == false)
        {
            login = showLoginDialog( progress, serverSettings, accountNumber,
                                    isVerifed ? null : "<html><font color=red>Login incorrect. Please try again.",
                                    false, false);
            // After the first retry dialog, every later one shows the error text.
            isVerifed = false;

            if (login == null || login.isCancelled())
                return false;

            accountNumber = login.getAccountNumber();
            photogPassword = login.getPassword();
            tokens = null;
            try {
              tokens = WebUtils.photographerLogin( serverSettings.getLabId(),
                                                   photogPassword);
            }
            catch (IOException ioerr) { return loginUnreachable(progress); }
            // Each retry sends the newly entered password with the lab id.
            if (tokens != null && tokens.size() > 0 && "accept".equalsIgnoreCase(
                tokens.get(0)))
              isLoggedin = true;
        }
        return isLoggedin;
 }

    // tells the user that the login request could not reach the server; the login ends
    private boolean loginUnreachable(ProgressView progress)
    {
        // Shown synchronously; false ends the login as a failed validation.
        SwingUtils.showMessageSync(progress.getContext(),
                                   (Object)"<html>Could not connect to the server to validate your password. " +
                                           "<p>Please try again in a couple of minutes.",
                                   "Could not connect to server",
                                   JOptionPane.WARNING_MESSAGE);
        return false;
    }

    private boolean loginWithServer(ProgressView progress, String serverResponse)
        throws IOException
    {
        boolean isVerifed = false;
        Lab serverSettings = getStudioSystem().getProject().getLab();
        String photogPassword = serverSettings.getPhotographerPassword();
        String photogUser = serverSettings.getPhotographerUserId();
        String savedAccount = SystemPreferences.getAccountNumber();
        String accountNumber = savedAccount == null ? "" : savedAccount;
        boolean isRemembered = serverSettings.isRememberLogin();
        LabLoginDialog login = null;

        // Same rule as promptForLogin for when the first dialog appears.
        if (("".equals(photogPassword) && "".equals(accountNumber)) || isRemembered == false)
        {
            serverSettings.setRememberLogin(true);
            // This dialog also saves the account number and is told it logs in through the server.
            login = showLoginDialog( progress, serverSettings, accountNumber, null, true, true);

            if (login == null || login.isCancelled())
                return false;

            accountNumber = login.getAccountNumber();
            photogPassword = login.getPassword();
            isVerifed = false;
        }
        else
        {
            isVerifed = true;
        }
        List<String> tokens = null;
        boolean isLoggedin = false;
        try
        {
          // The account number and password are sent along with the server's response value.
          tokens = WebUtils.fetchWithCredentials( serverResponse, accountNumber,
            photogPassword);
        }
        catch (IOException ioerr) {}
        // An IO failure leaves tokens null, which counts as a rejection and leads to a retry
        // dialog rather than a connection warning.
        if (tokens != null && tokens.size() > 0 && "accept".equalsIgnoreCase( tokens.get(0)))
          isLoggedin = true;
        if(isLoggedin)
            return true;

        while (progress.isRunning() && isLoggedin == false)
        {
            login = showLoginDialog( progress, serverSettings, accountNumber,
                                    isVerifed ? null : "<html><font color=red>Login incorrect. Please try again.", true, true);
            isVerifed = false;

            if (login == null || login.isCancelled())
                return false;

            accountNumber = login.getAccountNumber();
            photogPassword = login.getPassword();
            tokens = null;
            try
            {
              tokens = WebUtils.fetchWithCredentials( serverResponse,
                accountNumber, photogPassword);
            }
            catch (IOException ioerr) {}
            // Same acceptance rule as the first attempt.
            if (tokens != null && tokens.size() > 0 && "accept".equalsIgnoreCase(
                tokens.get(0)))
                isLoggedin = true;
     }
     return isLoggedin;
    }

    protected LabLoginDialog showLoginDialog(ProgressView progress, Lab settings, String accountNumber,
                                             String helpText, boolean saveAccountNumber, boolean withServer)
    {
        // The dialog's remember option starts from the lab's remember-login setting.
        LabLoginDialog login = new LabLoginDialog(accountNumber, helpText,
                                                  progress.getContext(), settings,
                                                  settings.isRememberLogin(),
                                                  true, withServer);
        try
        {
            // Runs the dialog on the event dispatch thread and waits; this method must not itself
            // be called on that thread.
            SwingUtilities.invokeAndWait(login);
        }
        catch (Exception ex)
        {
            // If the dialog can't be run, the user is told and null is returned, which callers
            // treat like a cancel.
            SwingUtils.showMessageSync(ImageMain.instance,
                                        (Object)"<html>There was a problem creating your order. <p>" +
                                                "Please restart the application and try again.",
                                        "Could Not Create Order!",
                                        JOptionPane.ERROR_MESSAGE);
            return null;
        }
        if (!login.isCancelled())
        {
            // The password is kept only when remembered, otherwise stored as empty; the account
            // number becomes the user id.
            settings.setPhotographerPassword(login.isRemembered() ? login.getPassword() : "");
            settings.setPhotographerUserId(login.getAccountNumber());
            settings.setRememberLogin(login.isRemembered());
            settings.savePrefs();
            // Only the server login stores the account number in system preferences.
            if (saveAccountNumber)
            {
                SystemPreferences.setAccountNumber(login.getAccountNumber());
            }
            // System preferences are saved after every confirmed dialog.
            SystemPreferences.saveSettings();
        }
        return (login);
    }


    /**
     * Pairs an image with the group it came from, so captions can use both.
     */
    class ComponentItem
    {
        ImageData photo;
        ImageGroup group;

        ComponentItem(ImageData photo, ImageGroup group)
        {
            assign(photo, group);
        }

        private void assign(ImageData photo, ImageGroup group)
        {
            this.photo = photo;
            this.group = group;
        }
    }

    /**
     * One exported sheet and whether its single image was rotated to match the template's
     * orientation.
     */
    class CompositeItem
    {
        TemplatePanel2 page = null;
        Boolean rotated = Boolean.FALSE;

        CompositeItem(FolioLayout layout, FolioDesign design, ComponentItem comp)
        {
          // Only single-image pages can be rotated; spreads always keep FALSE.
          if(design.getSpan().getSpanCount() == 1)
          {
            double templRatio = (design.getWidth()/design.getHeight());
            double imageRatio = 1.0;
            if(design.isDone())
            {
              // A finished design uses its first crop's ratio, since that crop is what will be
              // placed.
              CropSet ratio = comp.photo.getFirstCropSet();
              imageRatio = ratio.getCropRect().getWidth()/ratio.getCropRect().getHeight();
            }
            else
            {
              imageRatio = comp.photo.getAspectRatio();
            }
            // A square template or square image never triggers rotation.
            if(templRatio != 1.0 && imageRatio != 1.0)
            {
              // Rotation happens when orientations differ: an 8x10 template (0.8) with a 1.5 image
              // is rotated, a 1.5 template with a 1.5 image is not.
              if((templRatio < 1.0 && imageRatio > 1.0) ||
                 (templRatio > 1.0 && imageRatio < 1.0))
              {
                rotated = Boolean.TRUE;
              }
            }
          }
        }
    }
}
