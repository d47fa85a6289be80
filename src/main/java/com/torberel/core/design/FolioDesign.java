package com.torberel.core.design;

import com.torberel.client.ImageMain;
import com.torberel.client.ImageProject;
import com.torberel.client.album.flush.CompositeEditor;
import com.torberel.client.album.flush.TemplatePanel2;
import com.torberel.core.design.common.LineStyle;
import com.torberel.core.design.common.TextStyle;
import com.torberel.core.design.proof.ProofInfoReader;
import com.torberel.core.metadata.CatalogArchive;
import com.torberel.core.metadata.FolioCatalog;
import com.torberel.core.metadata.MetadataException;
import com.torberel.core.metadata.MetadataReader;
import com.torberel.core.metadata.SystemCatalog;
import com.torberel.core.metadata.XmlWriter;
import com.torberel.core.system.IntegerId;
import com.torberel.core.system.LabelledArea;
import com.torberel.core.system.ProductType;
import com.torberel.studio.system.OrderImageFiles;
import com.torberel.utils.PrintSize;
import com.sun.image.codec.jpeg.ImageFormatException;
import com.sun.image.codec.jpeg.JPEGCodec;
import com.sun.image.codec.jpeg.JPEGImageDecoder;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.AttributesImpl;

/**
 * Contains all of the information initially read from the DigitalDesign metadata catalog.
 */
public class FolioDesign
  extends AbstractDesign {

  static final String DESIGN_TAG = "digital-design";
  static final String IDEN_ATTR = "iden";
  static final String NAME_ATTR = "name";

  static final String BORDERS_TAG = "image-borders";
  static final String CAPTION_TAG = "image-caption";
  static final String GROUP_CAPTION_TAG = "group-caption";
  static final String CROPSET_TAG = "image-cropset";

  static final String TEMPLATE_TAG = "template";
  static final String ITEM_IDEN_ATTR = "iden";
  static final String ITEM_NAME_ATTR = "name";
  static final String PATH_ATTR = "path";
  static final String TYPE_ATTR = "type";
  static final String SIZE_ATTR = "size";
  static final String SPAN_ATTR = "span";
  static final String TINT_ATTR = "tint";

  static final String COVER_TAG = "cover";
  static final String SHEET_TAG = "sheet";

  static final String WIDTH_ATTR = "width";
  static final String HEIGHT_ATTR = "height";

  static final String SERVICE_TAG = "service";
  static final String LIST_IDEN_ATTR = "iden";
  static final String LIST_NAME_ATTR = "name";
  static final String TEXT_ATTR = "text";

  private static final int STATE_IDLE = 0;
  private static final int STATE_ACTIVE = 1;
  private static final int STATE_DONE = 2;

  public static final String SHEET_SUFFIX = ".sheet";
  public static final String COVER_SUFFIX = ".cover";
  public static final String COPY_SUFFIX = ".copy";

  private FolioCatalog metadata;
  private ProofInfoReader proofCatalog;

  private PrintSize proofSize = null;
  private boolean showBorders = false;
  private boolean showGroupCaption = false;
  private boolean showCaption = false;

  private int cropSet;
  private String sizeName = null;
  private String templateName = null;
  private String templatePath = null;
  private ProductType productType = null;
  private LabelledArea pageSize = null;
  private IntegerId span = null;
  private Color tint = null;

  private File copyFile = null;
  private File sheetFile = null;
  private File coverFile = null;
  private BufferedImage sheetImage = null;
  private BufferedImage coverImage = null;

  private SystemCatalog source;
  private File sheetSourceFile = null;
  private File coverSourceFile = null;

  private LineStyle borderStyle = null;
  private TextStyle captionStyle = null;
  private Map serviceItems = null;

  /**
   * Create a Design for the specified catalog.
   *
   * @param fromSystem The catalog for which the design has been chosen
   * @param fromFolder The path to the design directory
   */
  public FolioDesign(SystemCatalog fromSystem, String fromFolder) {
    super(fromFolder);
    loadSource(fromSystem);
  }

  private void loadSource(SystemCatalog fromSystem) {
    this.source = fromSystem;
    this.metadata = source.getFolioCatalog();
    this.proofCatalog = source.getProofInfo();
    this.cropSet = STATE_IDLE;
    this.borderStyle = new LineStyle();
    this.captionStyle = new TextStyle();
    // LinkedHashMap keeps services in the order they were chosen, which is the order writeMetadata
    // writes them.
    this.serviceItems = new LinkedHashMap();
  }

  /**
   * Get the folio catalog this design was created from.
   *
   * @return The metadata for the item.
   */
  protected FolioCatalog getMetadata() {
    return this.metadata;
  }

  /**
   * Width of the paper.
   *
   * @return The width of the page size.
   */
  public final double getWidth() {
    return this.pageSize.width;
  }

  /**
   * Height of the paper.
   *
   * @return The height of the page size.
   */
  public final double getHeight() {
    return this.pageSize.height;
  }

  /**
   * Width of the paper in pixel space.
   *
   * @return The width in pixels.
   */
  public final double getWidthPixels() {
    // Example: a width of 8.0 gives 760.0 pixels.
    return this.getWidth() * 95.0;
  }

  /**
   * Height of the paper in pixel space.
   *
   * @return The height in pixels.
   */
  public final double getHeightPixels() {
    return this.getHeight() * 95.0;
  }


  /**
   * Style settings used for the image borders.
   */
  public final LineStyle getBorderStyle() {
    return this.borderStyle;
  }


  /**
   * @see #getBorderStyle
   */
  public final void setBorderStyle(LineStyle borderStyle) {
    this.borderStyle = borderStyle;
  }


  /**
   * Style settings used for the image captions.
   */
  public final TextStyle getCaptionStyle() {
    return this.captionStyle;
  }


  /**
   * @see #getCaptionStyle
   */
  public final void setCaptionStyle(TextStyle captionStyle) {
    this.captionStyle = captionStyle;
  }


  public final PrintSize getProofSize() {
    return this.proofSize;
  }

  /**
   * The size id is looked up in the lab's print sizes first, then in the proof catalog. proofSize
   * stays null when neither knows the id. The loop has no break, so if the catalog lists the id
   * twice, the last entry wins.
   */
  final void initialize(String sizeName) {
    this.sizeName = sizeName;
    this.proofSize = ImageMain.instance.getLab().getProductByKey(sizeName);
    // try to find the requested size in the proof catalog
    if (this.proofSize == null && this.proofCatalog != null) {
      ArrayList proofSizes = this.proofCatalog.getProofSizes();
      for (int i = 0; i < proofSizes.size(); i++) {
        ProofInfoReader.ProofSize size = (ProofInfoReader.ProofSize) proofSizes.get(i);
        if (size.getId().equals(this.sizeName)) {
          this.proofSize = new PrintSize(size.getWidth(), size.getHeight(), 0.0, size.getDescription(), 1, size.getId(), true, "Standard Products");
        }
      }
    }
  }

  public final int getType() {
    return this.metadata.getImageQuality();
  }

  public Color getTint() {
    return this.tint;
  }


  /**
   * The tint is pushed into the current border and caption style objects as their background. A
   * style installed later through setBorderStyle or setCaptionStyle does not get it until setTint
   * runs again. Both styles must be non-null here.
   */
  public void setTint(Color tint) {
    this.tint = tint;
    this.borderStyle.setBackground(tint);
    this.captionStyle.setBackground(tint);
  }


  /**
   * Points this design at a chosen template. It resolves the sheet, and the cover when enabled,
   * into working folders named from the timestamp, looks up the proof size and copies the product
   * settings. The result is passed through setDirty.
   */
  public final boolean applyDesign(DesignTemplate info) {
    boolean ok = false;

    // copy the sheet template into a folder that will be used later on, if needed
    try {
      this.sheetSourceFile = new File(this.getOutputPath(), "design." + this.getTimestamp() + SHEET_SUFFIX);
      if (this.sheetSourceFile != null) {
        this.sheetFile = this.metadata.resolveSheetTemplate(this.sheetSourceFile, info.getDefaultName());
        this.sheetImage = info.getFrontImage();
        // The cover is only attempted when the sheet resolved and has a front image.
        ok = this.sheetFile != null && this.sheetImage != null;
      } else {
        this.sheetImage = null;
        this.sheetFile = null;
        this.sheetSourceFile = null;
      }

      // copy the cover template into a folder that will be used later on, if needed
      if (ok && info.isEnabled()) {
        this.coverSourceFile = new File(this.getOutputPath(), "design." + this.getTimestamp() + COVER_SUFFIX);
        this.copyFile = new File(this.getOutputPath(), "design." + this.getTimestamp() + COPY_SUFFIX);
        if (this.coverSourceFile != null && this.copyFile != null) {
          this.coverFile = this.metadata.resolveCoverTemplate(this.coverSourceFile, info.getDefaultName());
          this.coverImage = info.getBackImage();
          ok = this.coverFile != null && this.coverImage != null;
        }
      } else {
        // Cover disabled or sheet failed: all cover state is cleared, so hasCover() and
        // writeMetadata() see no cover.
        this.coverImage = null;
        this.coverFile = null;
        this.copyFile = null;
        this.coverSourceFile = null;
      }

      // load the proof sizes and set this design to use the selected size
      this.initialize(info.getSourcePath());

      // if the size was found, copy the product information from the selected template
      ok = ok && this.proofSize != null;
      if (this.proofSize != null) {
        // a different product resets the services and the border and caption settings
        if (this.productType != null && !this.productType.equals(info.getProduct())) {
          // Only a change of product clears these. Reapplying a template of the same product, or
          // the first template (productType still null), keeps the chosen services, flags and
          // styles.
          this.serviceItems.clear();
          this.showBorders = false;
          this.showGroupCaption = false;
          this.showCaption = false;
          this.borderStyle = new LineStyle();
          this.captionStyle = new TextStyle();
        }
        // set the values from the template
        this.setProductType(info.getProduct());
        this.setTemplateName(info.getDisplayName());
        this.setTemplatePath(info.getDefaultName());
        // The template's number of image layers.
        this.setSpanValue(info.getLayerCount());
        // setPageSize clones the area, so later changes to the template's area do not reach this
        // design.
        this.setPageSize(info.getPageSize());
        // Runs after the styles may have been replaced above, so new styles also receive the
        // template colour as background.
        this.setTint(info.getColor());
      }
    }
    catch (MetadataException e) {
      // On a catalog error the sheet, cover and proof size are all cleared.
      e.printStackTrace(System.err);
      this.coverImage = null;
      this.coverFile = null;
      this.coverSourceFile = null;
      this.sheetImage = null;
      this.sheetFile = null;
      this.sheetSourceFile = null;
      this.proofSize = null;
    }

    return this.setDirty(ok);
  }


  public final boolean isShowBorders() {
    return this.showBorders;
  }


  public final void setShowBorders(boolean showBorders) {
    this.showBorders = showBorders;
  }


  public final boolean isShowCaption() {
    return this.showCaption;
  }


  public final void setShowCaption(boolean showCaption) {
    this.showCaption = showCaption;
  }


  public final boolean isShowGroupCaption() {
    return this.showGroupCaption;
  }


  public final void setShowGroupCaption(boolean showGroupCaption) {
    this.showGroupCaption = showGroupCaption;
  }


  public final int getCropSet() {
    return this.cropSet;
  }

  public final void setCropSet(int cropSet) {
    // Only the three state values 0..2 are kept; anything else becomes idle (0).
    this.cropSet = cropSet >= STATE_IDLE && cropSet <= STATE_DONE ? cropSet : STATE_IDLE;
  }

  public final void resetState() {
    this.cropSet = STATE_IDLE;
  }

  public final boolean isIdle() {
    return this.cropSet == STATE_IDLE;
  }

  public final void setActive() {
    this.cropSet = STATE_ACTIVE;
  }

  public final boolean isActive() {
    return this.cropSet == STATE_ACTIVE;
  }

  public final void setDone() {
    this.cropSet = STATE_DONE;
  }

  public final boolean isDone() {
    return this.cropSet == STATE_DONE;
  }

  /**
   * Depends on the resolved template file, not on whether the working folder exists.
   */
  public boolean hasCover() {
    if (this.coverFile == null)
      return false;
    return true;
  }

  public final void setCoverImage(BufferedImage coverImage) {
    this.coverImage = coverImage;
  }


  public final BufferedImage getCoverImage() {
    return this.coverImage;
  }

  public final void setSheetImage(BufferedImage sheetImage) {
    this.sheetImage = sheetImage;
  }

  public final BufferedImage getSheetImage() {
    return this.sheetImage;
  }

  /**
   * Generate a template to edit in ThumbEditor.
   *
   * @param editor The ThumbEditor class that handles the template
   * @param item The order item whose images will be used in the template
   *
   * @return A template that will be used to edit this item.
   */
  public TemplatePanel2 createCoverJob(CompositeEditor editor, OrderImageFiles item) {
    TemplatePanel2 template = null;
    try {
      if (this.coverFile != null) {
        // Example: name "Wedding" and timestamp "A1" give name and description
        // "design.Wedding.cover" and template id "design.A1.cover".
        String name = "design." + this.getName() + COVER_SUFFIX;
        String desc = "design." + this.getTimestamp() + COVER_SUFFIX;
        template = new TemplatePanel2(editor, item.getProject(), this.coverFile);
        template.setImageDataId("");
        template.setName(name);
        template.setDescription(name);
        template.setTemplateId(desc);
      }
    }
    catch (Exception e2) {
      e2.printStackTrace(System.err);
      template = null;
    }

    return template;
  }



  /**
   * Generate a template to edit in ThumbEditor.  It loads a copy of the original and
   * the template uses the template.xml file in the copied template directory.
   *
   * @param editor The ThumbEditor class that handles the template
   * @param project The project the template belongs to.
   *
   * @return A template that will be used to edit this item.
   */
  public TemplatePanel2 createCoverJobFromTemplate(CompositeEditor editor, ImageProject project) {
    // Edits go to a fresh copy of the cover source folder, which stays untouched until commitCopy
    // renames the copy over it. Null cover fields raise an exception that is caught, giving null.
    TemplatePanel2 template = null;
    try {
      this.copyRecursive(this.coverSourceFile, this.copyFile);
      if (this.copyFile.exists()) {
        File file = new File(this.copyFile, "template.xml");
        if (file != null) {
          if (this.coverFile.exists()) {
            String name = "design." + this.getName() + COVER_SUFFIX;
            String desc = "design." + this.getTimestamp() + COVER_SUFFIX;
            template = new TemplatePanel2(editor, project, file);
            template.setImageDataId("");
            template.setName(name);
            template.setDescription(name);
            template.setTemplateId(desc);
          }
        }
      }
    }
    catch (Exception e2) {
      e2.printStackTrace(System.err);
      template = null;
    }

    return template;
  }


  /**
   * Commit the copy of the cover template, replacing the cover source folder.
   */
  public boolean commitCopy() {
    boolean copied = false;
    if (this.isCoverReady()) {
      copied = this.copyFile.renameTo(this.coverSourceFile);
    }
    return copied;
  }

  /**
   * Copy the cover design into a folder under the root folder and load it as an
   * editor template sized to this design.
   *
   * @param editor The ThumbEditor class that handles the template
   *
   * @return A template that will be used to edit this item.
   */
  public TemplatePanel2 exportTemplate(CompositeEditor editor, OrderImageFiles design, File root, String desc, String group) {
    TemplatePanel2 template = null;
    try {
      if (this.coverSourceFile != null) {
        // copy the entire design to the root folder
        File folder = new File(root, desc);
        if (this.copyRecursive(this.coverSourceFile, folder)) {
          // the folder now contains the files for one of the templates/sheets (open it in the editor)
          File file = new File(folder, "template.xml");
          if (file != null) {
            template = TemplatePanel2.loadFileSized(file, editor, this.getWidth(), this.getHeight(), 100);
            template.setImageDataId("");
            template.setName(desc);
            template.setDescription(desc);
            template.setTemplateId(group);
          }
        }
      }
    }
    catch (IOException e1) {
      e1.printStackTrace(System.err);
      template = null;
    }
    catch (Exception e2) {
      e2.printStackTrace(System.err);
      template = null;
    }

    return template;
  }

  /**
   * Generate a template for the sheet to edit in ThumbEditor.
   *
   * @param editor The ThumbEditor class that handles the template
   * @param project The project the template belongs to.
   *
   * @return A template that will be used to edit the sheet.
   */
  public TemplatePanel2 createSheetJob(CompositeEditor editor, ImageProject project) {
    TemplatePanel2 template = null;
    try {
      if (this.sheetFile != null) {
        String name = "design." + this.getName() + SHEET_SUFFIX;
        String desc = "design." + this.getTimestamp() + SHEET_SUFFIX;
        template = new TemplatePanel2(editor, project, this.sheetFile);
        template.setImageDataId("");
        template.setName(name);
        template.setDescription(name);
        template.setTemplateId(desc);
      }
    }
    catch (Exception e2) {
      e2.printStackTrace(System.err);
      template = null;
    }

    return template;
  }

  /**
   * Copy the sheet design into a folder under the root folder and load it as an
   * editor template sized to this design.
   *
   * @param editor The ThumbEditor class that handles the template
   *
   * @return A template that will be used to edit this item.
   */
  public TemplatePanel2 exportSpread(Boolean leftSide, CompositeEditor editor, OrderImageFiles design, File root, String desc, String group) {
    TemplatePanel2 template = null;
    try {
      // copy the entire design to the root folder
      File folder = new File(root, desc);
      if (this.copyRecursive(this.sheetSourceFile, folder)) {
        // the folder now contains the files for one of the templates/sheets (open it in the editor)
        File file = new File(folder, "template.xml");
        if (file != null) {
          // width and height are swapped for the left side
          if (leftSide.booleanValue()) {
            // Left-hand spreads load with width and height exchanged. A null leftSide throws when
            // unboxed, which the catch below turns into null.
            template = TemplatePanel2.loadFileSized(file, editor, this.getHeight(), this.getWidth(), 100);
          } else {
            template = TemplatePanel2.loadFileSized(file, editor, this.getWidth(), this.getHeight(), 100);
          }
          template.setImageDataId("");
          template.setName(desc);
          template.setDescription(desc);
          template.setTemplateId(group);
        }
      }
    }
    catch (IOException e1) {
      e1.printStackTrace(System.err);
      template = null;
    }
    catch (Exception e2) {
      e2.printStackTrace(System.err);
      template = null;
    }
    return template;
  }


  /**
   * This is a simple recursive copy method.  Both files and
   * directories can be copied.
   *
   * @param source The source file/folder to be copied.
   * @param target The target file/folder.
   *
   * @return true if the copy operation was successful.
   * @throws IOException If a copy operation could not be completed
   */
  public boolean copyRecursive(File source, File target)
    throws IOException {

    // A missing source gives false rather than an exception. Errors while opening or transferring
    // propagate as IOException.
    boolean success = source.exists();
    if (success) {
      if (source.isDirectory()) {
        // mkdir's result is not checked. An existing target folder is merged into. A folder that
        // cannot be created surfaces as an IOException when its first file is opened.
        target.mkdir();
        String[] files = source.list();
        // Children are copied in the order list() returns, which is not guaranteed. The loop stops
        // at the first child that fails and leaves the rest uncopied.
        for (int i = 0; success && i < files.length; ++i) {
          success = this.copyRecursive(new File(source, files[i]), new File(target, files[i]));
        }
      } else {
        target.delete();
        try (FileChannel in = (new FileInputStream(source)).getChannel();
             FileChannel out = (new FileOutputStream(target)).getChannel()) {
          // transferTo may move fewer bytes than asked in one call. Comparing against the size turns
          // a short transfer into a false result instead of a shortened file.
          success = in.transferTo(0, in.size(), out) == in.size();
        }
      }
    }

    // Printed for every false result: a short transfer or a failed child as well as a missing
    // source.
    if (!success) {
      System.err.println("FolioDesign::copy: source does not exist");
    }

    return success;
  }


  /**
   * Releases the preview images and then deletes the working folders. The images are dropped even
   * when a deletion fails; the result is that of areFilesUnlocked.
   */
  public boolean isPrintable() {
    // release the preview images before removing the working folders
    if (this.sheetImage != null) {
      this.sheetImage.flush();
      this.sheetImage = null;
    }
    if (this.coverImage != null) {
      this.coverImage.flush();
      this.coverImage = null;
    }
    return this.areFilesUnlocked();
  }


  public boolean isEditable() {
    return false;
  }


  /**
   * Save this design to the specified location.
   */
  public boolean saveDesign(File dest) {
    // The result only turns false on an IOException from writing or copying; a copy that returns
    // false does not change it.
    boolean okay = true;

    try {
      File fullfile = new File(dest, "digital-design.xml");
      XmlWriter saver = new XmlWriter(fullfile);
      saver.writeXmlDeclaration();
      this.writeMetadata(saver);
      saver.flushWriter();
      saver.close();

      // copy the sheet template folder into the destination
      if (this.sheetSourceFile != null) {
        // Destination folders follow the working-folder naming, for example "design.A1.sheet".
        File destdir = new File(dest, "design." + this.getTimestamp() + SHEET_SUFFIX);
        destdir.mkdir();
        this.copyRecursive(this.sheetSourceFile, destdir);
      }
      // copy the cover template into the destination
      if (this.coverFile != null) {
        File destdir = new File(dest, "design." + this.getTimestamp() + COVER_SUFFIX);
        destdir.mkdir();
        this.copyRecursive(this.coverSourceFile, destdir);
      }
    }
    catch (IOException ex) {
      ex.printStackTrace(System.err);
      okay = false;
    }

    return okay;
  }


  public boolean loadDesign(File src) {
    return false;
  }


  /**
   * Pass the element being read on to a delegate reader.
   */
  public boolean readElement(String name, Attributes attr, MetadataReader reader) {
    // A fresh delegate reader handles the element, and its status decides the dirty flag returned.
    MetadataReader next = new ProofDesignReader(reader);
    next.dispatchStart(name, attr);
    // insert any missing service items here
    for (Iterator iterate = this.getMetadata().getServices().iterator(); iterate.hasNext(); ) {
      FolioCatalog.FolioServiceList list = (FolioCatalog.FolioServiceList) iterate.next();
      // this service group was not set, so default to its first item
      if (!this.serviceItems.containsKey(list.getGroup())) {
        this.serviceItems.put(list.getGroup(), list.getItems().get(0));
      }
    }
    return this.setDirty(next.isOk());
  }


  public String toString() {
    StringBuffer buf = new StringBuffer(String.valueOf(this.getName()));
    buf.append(" - [template: ").append("]");
    return buf.toString();
  }

  final String getSizeName() {
    return this.sizeName;
  }

  final String getTemplateName() {
    return this.templateName;
  }

  final void setTemplateName(String name) {
    this.templateName = name;
  }

  public final void setTemplatePath(String templatePath) {
    this.templatePath = templatePath;
  }

  public final String getTemplatePath() {
    return this.templatePath;
  }

  public final void setProductType(ProductType type) {
    this.productType = type;
  }

  public final void setProductTypeId(Integer value) {
    this.setProductType(this.metadata.getProductType(value));
  }

  public final ProductType getProductType() {
    return this.productType;
  }

  public final LabelledArea getPageSize() {
    return this.pageSize;
  }

  public final String getPageSizeText() {
    return this.pageSize.toString();
  }

  final void setPageSize(LabelledArea size) {
    // Cloned so the design keeps its own copy of the area.
    this.pageSize = (LabelledArea) size.clone();
  }

  final void setPageSizeValues(String name, Double width, Double height) {
    this.pageSize = new LabelledArea(name, width, height);
  }

  final IntegerId getSpan() {
    return this.span;
  }

  final void setSpan(Integer spanId) {
    this.span = new IntegerId(spanId);
  }

  final void setSpanValue(IntegerId spanId) {
    this.span = (IntegerId) spanId.clone();
  }

  /**
   * Returns the sheet working folder, not the template.xml inside it.
   */
  public final File getSheetFile() {
    return this.sheetSourceFile;
  }

  /**
   * Returns the cover working folder, not the template.xml inside it.
   */
  public final File getCoverFile() {
    return this.coverSourceFile;
  }

  /**
   * Removes an existing cover source folder so the rename in commitCopy has nothing in its way. A
   * missing folder counts as ready; false only when the deletion fails. coverSourceFile must be
   * non-null.
   */
  private final boolean isCoverReady() {
    if (this.coverSourceFile.exists()) {
      if (!CatalogArchive.deleteDirectory(this.coverSourceFile)) {
        return false;
      }
    }
    return true;
  }

  /**
   * Same as isCoverReady, for the edit copy folder; copyFile must be non-null.
   */
  public boolean isCopyReady() {
    if (this.copyFile.exists()) {
      if (!CatalogArchive.deleteDirectory(this.copyFile)) {
        return false;
      }
    }
    return true;
  }

  public void addService(FolioCatalog.FolioServiceItem item) {
    this.serviceItems.put(item.getGroup(), item);
  }

  /**
   * Return a map of FolioServiceItem associated with this DigitalDesign.
   */
  public Map getServices() {
    return this.serviceItems;
  }

  /**
   * Generate the metadata that describes this item and its image files.
   *
   * @param writer The XML file build that will generate the file.
   * @throws IOException If IO errors prevent the metadata from being written.
   */
  public void writeMetadata(XmlWriter writer)
    throws IOException {

    // The design flags are written as attributes named by the *_TAG constants, the same names
    // readDesignAttributes looks up.
    AttributesImpl attr = new AttributesImpl();
    attr.addAttribute(null, FolioDesign.NAME_ATTR, FolioDesign.NAME_ATTR, null, this.getName());
    attr.addAttribute(null, FolioDesign.IDEN_ATTR, FolioDesign.IDEN_ATTR, null, this.getTimestamp());
    // add the default design settings for this item
    attr.addAttribute(null, FolioDesign.BORDERS_TAG, FolioDesign.BORDERS_TAG, null, this.showBorders ? "true" : "false");
    attr.addAttribute(null, FolioDesign.CAPTION_TAG, FolioDesign.CAPTION_TAG, null, this.showCaption ? "true" : "false");
    attr.addAttribute(null, FolioDesign.GROUP_CAPTION_TAG, FolioDesign.GROUP_CAPTION_TAG, null, this.showGroupCaption ? "true" : "false");
    attr.addAttribute(null, FolioDesign.CROPSET_TAG, FolioDesign.CROPSET_TAG, null, Integer.toString(this.getCropSet()));
    // begin the design tag
    writer.startElement(FolioDesign.DESIGN_TAG, attr);

    // add the template information for this digital design
    attr.clear();
    // The template element needs productType, tint and pageSize to be set; any of them null throws
    // NullPointerException here.
    attr.addAttribute(null, FolioDesign.TYPE_ATTR, FolioDesign.TYPE_ATTR, null, String.valueOf(this.getProductType().getTypeId()));
    attr.addAttribute(null, FolioDesign.IDEN_ATTR, FolioDesign.IDEN_ATTR, null, this.getSizeName());
    attr.addAttribute(null, FolioDesign.NAME_ATTR, FolioDesign.NAME_ATTR, null, this.getTemplateName());
    attr.addAttribute(null, FolioDesign.PATH_ATTR, FolioDesign.PATH_ATTR, null, this.getTemplatePath());
    attr.addAttribute(null, FolioDesign.SIZE_ATTR, FolioDesign.SIZE_ATTR, null, this.getPageSizeText());
    attr.addAttribute(null, FolioDesign.SPAN_ATTR, FolioDesign.SPAN_ATTR, null, String.valueOf(this.getSpan()));
    // The tint is stored as the packed ARGB int from getRGB; Color.white is written as -1.
    attr.addAttribute(null, FolioDesign.TINT_ATTR, FolioDesign.TINT_ATTR, null, String.valueOf(this.getTint().getRGB()));
    attr.addAttribute(null, FolioDesign.WIDTH_ATTR, FolioDesign.WIDTH_ATTR, null, String.valueOf(this.getWidth()));
    attr.addAttribute(null, FolioDesign.HEIGHT_ATTR, FolioDesign.HEIGHT_ATTR, null, String.valueOf(this.getHeight()));
    writer.startElement(FolioDesign.TEMPLATE_TAG, attr);
    // if there is a cover (it's optional), then write out information about it
    if (this.coverFile != null) {
      attr.clear();
      // Only timestamp and suffix are written, for example "A1.cover" for timestamp "A1".
      attr.addAttribute(null, FolioDesign.PATH_ATTR, FolioDesign.PATH_ATTR, null, this.getTimestamp() + COVER_SUFFIX);
      writer.writeElement(FolioDesign.COVER_TAG, null, attr);
    }
    // write out how the sheet for this design should be constructed
    if (this.sheetFile != null) {
      attr.clear();
      attr.addAttribute(null, FolioDesign.PATH_ATTR, FolioDesign.PATH_ATTR, null, this.getTimestamp() + SHEET_SUFFIX);
      writer.writeElement(FolioDesign.SHEET_TAG, null, attr);
    }
    writer.endElement(FolioDesign.TEMPLATE_TAG);

    // render the border and caption layout, if required
    if (this.isShowBorders()) {
      // Styles are only written while shown, so a hidden style's settings are not saved.
      this.borderStyle.writeXml(writer);
    }
    if (this.isShowCaption()) {
      this.captionStyle.writeXml(writer);
    }

    // the services are handled by mapping the group name to an individual option
    if (this.serviceItems.size() > 0) {
      // Services are written in the map's insertion order, one element per group.
      String group = null;
      FolioCatalog.FolioServiceItem item = null;
      for (Iterator iterate = this.serviceItems.entrySet().iterator(); iterate.hasNext(); ) {
        Map.Entry entry = (Map.Entry) iterate.next();
        group = (String) entry.getKey();
        item = (FolioCatalog.FolioServiceItem) entry.getValue();
        attr.clear();
        attr.addAttribute(null, FolioDesign.LIST_NAME_ATTR, FolioDesign.LIST_NAME_ATTR, null, group);
        attr.addAttribute(null, FolioDesign.TEXT_ATTR, FolioDesign.TEXT_ATTR, null, item.getName());
        attr.addAttribute(null, FolioDesign.LIST_IDEN_ATTR, FolioDesign.LIST_IDEN_ATTR, null, item.getOptionId());
        writer.writeElement(FolioDesign.SERVICE_TAG, null, attr);
      }
    }

    // close off the design tag
    writer.endElement(FolioDesign.DESIGN_TAG);
  }


  /**
   * Delete the working folders of this DigitalDesign that exist.
   *
   * @return true If all existing folders were deleted.
   */
  public final boolean areFilesUnlocked() {
    // &= does not short-circuit, so every existing folder is tried even after an earlier deletion
    // fails.
    boolean ok = true;

    if (this.sheetSourceFile != null && this.sheetSourceFile.exists()) {
      ok &= CatalogArchive.deleteDirectory(this.sheetSourceFile);
    }
    if (this.coverSourceFile != null && this.coverSourceFile.exists()) {
      ok &= CatalogArchive.deleteDirectory(this.coverSourceFile);
    }
    if (this.copyFile != null && this.copyFile.exists()) {
      ok &= CatalogArchive.deleteDirectory(this.copyFile);
    }

    return ok;
  }

  public BufferedImage getPreviewImage() {
    return this.sheetImage;
  }


  /**
   * The root folder is deleted first so no files from an earlier copy remain. If it cannot be
   * deleted, nothing is copied and null is returned. The returned template.xml path is not checked
   * to exist.
   */
  public File prepareCoverTemplate(File root) {
    File template = null;
    if (!root.exists() || CatalogArchive.deleteDirectory(root)) {
      // copy the entire design to the root folder
      try {
        if (this.copyRecursive(this.coverSourceFile, root)) {
          // the folder now contains the files for one of the templates (open it in the editor)
          template = new File(root, "template.xml");
        }
      } catch (IOException e1) {
        e1.printStackTrace();
      }
    }

    return template;
  }


  public File prepareSheetTemplate(File root) {
    File template = null;
    if (!root.exists() || CatalogArchive.deleteDirectory(root)) {
      // copy the entire design to the root folder
      try {
        if (this.copyRecursive(this.sheetSourceFile, root)) {
          // the folder now contains the files for one of the templates (open it in the editor)
          template = new File(root, "template.xml");
        }
      } catch (IOException e1) {
        e1.printStackTrace();
      }
    }

    return template;
  }


  /**
   * Bridge method used only for the ProofDesignReader.  The attributes of all fields of
   * this object are set while they are being read from the metadata catalog for
   * this system.
   */
  static void setCoverSource(FolioDesign bridge, File coverSource) {
    bridge.coverSourceFile = coverSource;
  }


  /**
   * Check that a file resolves to the base folder or to a location below it.
   */
  private static boolean isWithin(File base, File file) {
    // Both paths are made canonical, so "." and ".." segments and links are resolved before the
    // comparison. The separator is appended to the base so that a sibling such as "/out/designs2"
    // is not taken as inside "/out/designs". The base itself counts as within. An IOException
    // counts as outside.
    try {
      String basePath = base.getCanonicalPath();
      String filePath = file.getCanonicalPath();
      String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
      return filePath.equals(basePath) || filePath.startsWith(prefix);
    } catch (IOException e) {
      return false;
    }
  }


  /**
   * Bridge method used only for the ProofDesignReader.  The attributes of all fields of
   * this object are set while they are being read from the metadata catalog for
   * this system.
   */
  static void setCopyFile(FolioDesign bridge, File copyFile) {
    bridge.copyFile = copyFile;
  }


  /**
   * Bridge method used only for the ProofDesignReader.  The attributes of all fields of
   * this object are set while they are being read from the metadata catalog for
   * this system.
   */
  static File getCoverSource(FolioDesign bridge) {
    return bridge.coverSourceFile;
  }


  /**
   * Bridge method used only for the ProofDesignReader.  The attributes of all fields of
   * this object are set while they are being read from the metadata catalog for
   * this system.
   */
  static void setCoverFile(FolioDesign bridge, File coverFile) {
    bridge.coverFile = coverFile;
  }


  /**
   * Bridge method used only for the ProofDesignReader.  The attributes of all fields of
   * this object are set while they are being read from the metadata catalog for
   * this system.
   */
  static void setCoverImageOf(FolioDesign bridge, BufferedImage coverImage) {
    bridge.coverImage = coverImage;
  }


  /**
   * Bridge method used only for the ProofDesignReader.  The attributes of all fields of
   * this object are set while they are being read from the metadata catalog for
   * this system.
   */
  static File getCopyFile(FolioDesign bridge) {
    return bridge.copyFile;
  }


  /**
   * Bridge method used only for the ProofDesignReader.  The attributes of all fields of
   * this object are set while they are being read from the metadata catalog for
   * this system.
   */
  static void setSheetSource(FolioDesign bridge, File sheetSource) {
    bridge.sheetSourceFile = sheetSource;
  }


  /**
   * Bridge method used only for the ProofDesignReader.  The attributes of all fields of
   * this object are set while they are being read from the metadata catalog for
   * this system.
   */
  static File getSheetSource(FolioDesign bridge) {
    return bridge.sheetSourceFile;
  }


  /**
   * Bridge method used only for the ProofDesignReader.  The attributes of all fields of
   * this object are set while they are being read from the metadata catalog for
   * this system.
   */
  static void setSheetFile(FolioDesign bridge, File sheetFile) {
    bridge.sheetFile = sheetFile;
  }


  /**
   * Bridge method used only for the ProofDesignReader.  The attributes of all fields of
   * this object are set while they are being read from the metadata catalog for
   * this system.
   */
  static void setSheetImageOf(FolioDesign bridge, BufferedImage sheetImage) {
    bridge.sheetImage = sheetImage;
  }


  /**
   * Bridge method used only for the ProofDesignReader.  The attributes of all fields of
   * this object are set while they are being read from the metadata catalog for
   * this system.
   */
  static LineStyle getBorderStyleOf(FolioDesign bridge) {
    return bridge.borderStyle;
  }


  /**
   * Bridge method used only for the ProofDesignReader.  The attributes of all fields of
   * this object are set while they are being read from the metadata catalog for
   * this system.
   */
  static TextStyle getCaptionStyleOf(FolioDesign bridge) {
    return bridge.captionStyle;
  }


  /**
   * Delegate reader for the metadata of a design.  The values read are passed
   * back to the owning design.
   */
  class ProofDesignReader extends MetadataReader {

    final FolioDesign owner;


    ProofDesignReader() {
      this.owner = FolioDesign.this;
    }


    ProofDesignReader(MetadataReader old) {
      super(old);
      this.owner = FolioDesign.this;
    }


    /**
     * Any open, format or read error yields null instead of an exception; only JPEG data is
     * decoded.
     */
    BufferedImage loadThumbnail(File file) {
      BufferedImage image = null;

      try {
        FileInputStream fileIn = new FileInputStream(file);
        try {
          JPEGImageDecoder jpegIn = JPEGCodec.createJPEGDecoder(fileIn);
          image = jpegIn.decodeAsBufferedImage();
        } finally {
          fileIn.close();
        }
      } catch (FileNotFoundException e1) {
        e1.printStackTrace(System.err);
      } catch (ImageFormatException e2) {
        e2.printStackTrace(System.err);
      } catch (IOException e3) {
        e3.printStackTrace(System.err);
      }

      return image;
    }


    void readDesignAttributes(Attributes attr) {
      String name = attr.getValue(FolioDesign.NAME_ATTR) == null ? new String("") : attr.getValue(FolioDesign.NAME_ATTR);
      String iden = attr.getValue(FolioDesign.IDEN_ATTR) == null ? new String("") : attr.getValue(FolioDesign.IDEN_ATTR);
      // A missing flag reads as false. Only the exact text "true" turns it on, so "TRUE" or "yes"
      // also read as false.
      boolean borders = attr.getValue(FolioDesign.BORDERS_TAG) == null ? false : "true".equals(attr.getValue(FolioDesign.BORDERS_TAG));
      boolean caption = attr.getValue(FolioDesign.CAPTION_TAG) == null ? false : "true".equals(attr.getValue(FolioDesign.CAPTION_TAG));
      boolean group = attr.getValue(FolioDesign.GROUP_CAPTION_TAG) == null ? false : "true".equals(attr.getValue(FolioDesign.GROUP_CAPTION_TAG));
      // A missing cropset reads as 0, and a non-numeric one throws NumberFormatException.
      // setCropSet stores values outside 0..2 as 0; for example, 7 becomes 0.
      Integer cropset = attr.getValue(FolioDesign.CROPSET_TAG) == null ? new Integer(0) : Integer.valueOf(attr.getValue(FolioDesign.CROPSET_TAG));
      // the iden names the working folders, which have to stay in the output folder
      if (!FolioDesign.isWithin(new File(this.owner.getOutputPath(), "."), new File(this.owner.getOutputPath(), "design." + iden))) {
        this.markFailed();
        return;
      }
      // store the information into the design fields
      this.owner.setName(name);
      this.owner.setTimestamp(iden);
      this.owner.setShowBorders(borders);
      this.owner.setShowCaption(caption);
      this.owner.setShowGroupCaption(group);
      this.owner.setCropSet(cropset.intValue());
    }


    /**
     * An unknown group or option id adds nothing. addService keys by group, so a later service
     * element for the same group replaces the earlier choice.
     */
    void readServices(Attributes attr) {
      String group = attr.getValue(FolioDesign.LIST_NAME_ATTR);
      String iden = attr.getValue(FolioDesign.LIST_IDEN_ATTR);
      // find the service group and iden in the catalog
      for (Iterator iterate = this.owner.getMetadata().getServices().iterator(); iterate.hasNext(); ) {
        FolioCatalog.FolioServiceList list = (FolioCatalog.FolioServiceList) iterate.next();
        if (list.getGroup().equals(group)) {
          // find the item in this list with the specified iden
          for (Iterator next = list.getItems().iterator(); next.hasNext(); ) {
            FolioCatalog.FolioServiceItem item = (FolioCatalog.FolioServiceItem) next.next();
            if (item.getOptionId().equals(iden)) {
              this.owner.addService(item);
            }
          }
        }
      }
    }


    void readTemplateAttributes(Attributes attr) {
      String def = new String("");
      String sizeName = new String("");
      String name = new String("");
      String path = new String("");
      Color tint = Color.white;
      Integer type = new Integer(0);
      Integer span = new Integer(0);
      String iden = new String("");
      String pageSize = new String("");
      Double pageWidth = new Double(0.0);
      Double pageHeight = new Double(0.0);
      // fetch the values from the attributes read from the XML
      iden = attr.getValue(FolioDesign.IDEN_ATTR) == null ? iden : attr.getValue(FolioDesign.IDEN_ATTR);
      name = attr.getValue(FolioDesign.NAME_ATTR) == null ? sizeName : attr.getValue(FolioDesign.NAME_ATTR);
      path = attr.getValue(FolioDesign.PATH_ATTR) == null ? path : attr.getValue(FolioDesign.PATH_ATTR);
      // A non-numeric span, type, width or height throws NumberFormatException out of this method.
      span = attr.getValue(FolioDesign.SPAN_ATTR) == null ? span : Integer.valueOf(attr.getValue(FolioDesign.SPAN_ATTR));
      type = attr.getValue(FolioDesign.TYPE_ATTR) == null ? type : Integer.valueOf(attr.getValue(FolioDesign.TYPE_ATTR));
      tint = this.getColorAttr(attr, FolioDesign.TINT_ATTR, tint);
      pageSize = attr.getValue(FolioDesign.SIZE_ATTR) == null ? pageSize : attr.getValue(FolioDesign.SIZE_ATTR);
      pageWidth = attr.getValue(FolioDesign.WIDTH_ATTR) == null ? pageWidth : Double.valueOf(attr.getValue(FolioDesign.WIDTH_ATTR));
      pageHeight = attr.getValue(FolioDesign.HEIGHT_ATTR) == null ? pageHeight : Double.valueOf(attr.getValue(FolioDesign.HEIGHT_ATTR));
      // set the design attributes
      this.owner.setTemplateName(name);
      this.owner.setProductTypeId(type);
      this.owner.setTemplatePath(path);
      this.owner.setSpan(span);
      this.owner.setPageSizeValues(pageSize, pageWidth, pageHeight);
      // setTint calls setBackground on both current styles. A template element read after a style
      // element therefore replaces that style's background.
      this.owner.setTint(tint);
      // The size id comes from the template's iden and is looked up last, after the other template
      // fields are set.
      this.owner.initialize(iden);
    }


    void readCoverAttributes(Attributes attr) {
      String sample = attr.getValue(FolioDesign.PATH_ATTR);
      // The working folder names are built from the timestamp, so the design element, whose iden
      // sets it, has to be read before any cover element. Example: iden "A1" gives
      // "design.A1.cover" for the source copy and "design.A1.copy" for the edit copy.
      if (sample != null) {
        File sampleFile = new File(this.owner.getCanvasPath(), sample);
        // Cover paths are resolved against the canvas path, while sheet paths are resolved against
        // the design path. A path that leaves that folder fails the element, and nothing is
        // copied.
        if (!FolioDesign.isWithin(new File(this.owner.getCanvasPath(), "."), sampleFile)) {
          this.markFailed();
        } else if (sampleFile != null) {
          // create a copy of this template to edit
          FolioDesign.setCoverSource(this.owner, new File(this.owner.getOutputPath(), "design." + this.owner.getTimestamp() + FolioDesign.COVER_SUFFIX));
          // create a temporary file for use in the ThumbEditor
          FolioDesign.setCopyFile(this.owner, new File(this.owner.getOutputPath(), "design." + this.owner.getTimestamp() + FolioDesign.COPY_SUFFIX));
          // if the master DigitalDesign exists, copy its data to the user's output folder using the file
          try {
            // The whole sample folder is copied into the output folder. The cover file and
            // thumbnail are only recorded when every file copied; otherwise they keep their
            // previous values.
            if (this.owner.copyRecursive(sampleFile, FolioDesign.getCoverSource(this.owner))) {
              // read in the cover template that will be rendered
              FolioDesign.setCoverFile(this.owner, new File(FolioDesign.getCoverSource(this.owner), "template.xml"));
              // read in the cover rendering so it can be used for thumbnails & preview
              FolioDesign.setCoverImageOf(this.owner, this.loadThumbnail(new File(FolioDesign.getCoverSource(this.owner), "thumb.jpg")));
            }
          } catch (IOException e1) {
            e1.printStackTrace(System.err);
          }
          if (FolioDesign.getCoverSource(this.owner) == null || FolioDesign.getCopyFile(this.owner) == null) {
            this.markFailed();
            FolioDesign.setCoverImageOf(this.owner, (BufferedImage)null);
            FolioDesign.setCoverSource(this.owner, (File)null);
            FolioDesign.setCopyFile(this.owner, (File)null);
          }
        }
      }
    }


    /**
     * Same timestamp precondition as the cover: the design element must come first, because the
     * sheet working folder is named from it.
     */
    void readSheetAttributes(Attributes attr) {
      String sample = attr.getValue(FolioDesign.PATH_ATTR);
      if (sample != null) {
        File sampleFile = new File(this.owner.getDesignPath(), sample);
        if (!FolioDesign.isWithin(new File(this.owner.getDesignPath(), "."), sampleFile)) {
          this.markFailed();
        } else if (sampleFile != null) {
          // create a copy of this template to edit
          FolioDesign.setSheetSource(this.owner, new File(this.owner.getOutputPath(), "design." + this.owner.getTimestamp() + FolioDesign.SHEET_SUFFIX));
          // if the base DigitalDesign exists, copy its data to the user's output folder using the file
          try {
            // The sheet file and preview image are only set when the whole sample folder copied.
            if (this.owner.copyRecursive(sampleFile, FolioDesign.getSheetSource(this.owner))) {
              // read in the template that will be rendered
              FolioDesign.setSheetFile(this.owner, new File(FolioDesign.getSheetSource(this.owner), "template.xml"));
              FolioDesign.setSheetImageOf(this.owner, this.loadThumbnail(new File(FolioDesign.getSheetSource(this.owner), "thumb.jpg")));
            }
          } catch (IOException e1) {
            e1.printStackTrace(System.err);
          }
          if (FolioDesign.getSheetSource(this.owner) == null) {
            this.markFailed();
            FolioDesign.setSheetImageOf(this.owner, (BufferedImage)null);
            FolioDesign.setSheetSource(this.owner, (File)null);
          }
        }
      }
    }


    /**
     * Only text inside the design element is passed on; text of other elements is dropped.
     */
    public void handleText(String name, String text) {
      if (name.equals(FolioDesign.DESIGN_TAG)) {
        this.delegateText(name, text);
      }
    }


    /**
     * Every element start resets the status to ok before handling, so the status reports only on
     * the element just handled. Border and caption tag names come from the current style objects,
     * so replacing a style changes which element it claims.
     */
    public void handleElementStart(String name, Attributes attr) {
      this.markOk();
      if (name.equals(FolioDesign.DESIGN_TAG)) {
        this.readDesignAttributes(attr);
      } else if (name.equals(FolioDesign.getBorderStyleOf(this.owner).getTagName())) {
        FolioDesign.getBorderStyleOf(this.owner).readXml(name, attr, this);
      } else if (name.equals(FolioDesign.getCaptionStyleOf(this.owner).getTagName())) {
        FolioDesign.getCaptionStyleOf(this.owner).readXml(name, attr, this);
      } else if (name.equals(FolioDesign.TEMPLATE_TAG)) {
        this.readTemplateAttributes(attr);
      } else if (name.equals(FolioDesign.COVER_TAG)) {
        this.readCoverAttributes(attr);
      } else if (name.equals(FolioDesign.SHEET_TAG)) {
        this.readSheetAttributes(attr);
      } else if (name.equals(FolioDesign.SERVICE_TAG)) {
        this.readServices(attr);
      }
    }

  }


}
