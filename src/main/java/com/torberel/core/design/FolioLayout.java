package com.torberel.core.design;

import com.torberel.client.ImageMain;
import com.torberel.client.ImageProject;
import com.torberel.client.group.ImageGroup;
import com.torberel.core.CoreEntry;
import com.torberel.core.metadata.CatalogArchive;
import com.torberel.core.metadata.MetadataReader;
import com.torberel.core.metadata.XmlWriter;
import com.torberel.utils.CropSet;
import com.torberel.utils.ImageData;
import com.torberel.utils.ImageUtils;
import com.torberel.utils.PrintSize;
import com.torberel.utils.SystemPreferences;
import com.sun.image.codec.jpeg.ImageFormatException;
import com.sun.image.codec.jpeg.JPEGCodec;

import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.AttributesImpl;

/**
 * <p>A FolioLayout wraps a digital design together with the image groups and
 * orders that belong to it, and stores them as metadata in a layout folder.
 */
public class FolioLayout extends Design
{
  /**
   * Element and attribute names of the layout file; readMetadata writes them and FolioLayoutReader
   * matches them, so a rename must change both sides.
   */
  static final String DIGITAL_LAYOUT_TAG = "digital-layout";

  static final String NAME_ATTR = "name";

  static final String IDEN_ATTR = "iden";

  static final String DIGITAL_DESIGN_TAG = "digital-design";

  static final String DESIGN_NAME_ATTR = "name";

  static final String DESIGN_IDEN_ATTR = "iden";

  static final String GROUP_LIST_TAG = "group-list";

  static final String GROUP_TAG = "group";

  static final String GROUP_NAME_ATTR = "name";

  static final String ORDER_LIST_TAG = "order-list";

  static final String ORDER_TAG = "order";

  static final String ORDER_IDEN_ATTR = "iden";

  static final String PROOF_TYPE = "proof";

  /**
   * STATE_LOADED and STATE_OPENED share the value 1.
   */
  static final int STATE_LOADED = 1;

  static final int STATE_UNLOADED = 0;

  static final int STATE_OPENED = 1;

  static final int STATE_ERROR_GROUP = 2;

  static final int STATE_ERROR_ORDER = 3;

  private LayoutModel layoutModel = null;

  private Vector listeners;

  private Map designValues;

  private Map designObjects;

  private Map designFlags;

  private Set groups;

  private int imagePageCount = 0;

  private int sheetCount = 0;

  private File sheetDir = null;

  private File coverDir = null;

  private File sheetDesign = null;

  private File coverDesign = null;

  private BufferedImage sheetThumb = null;

  private BufferedImage coverThumb = null;

  private int loadState = STATE_UNLOADED;

  /**
   * A null account number is never stored by init, so the value can only be null if no init call
   * ever passed a non-null value.
   */
  private String labAccountNumber; // may be null or an empty string

  private String labOrderNumber;

  private String studioContactName;

  private String phoneNumber;

  private String emailAddress;

  private String notesToLab;

  private String layoutIden;

  private String layoutTitle;

  private String layoutDescription;

  private String layoutFileName;

  private String layoutFormat;

  private String layoutStatus;

  /**
   * How the order leaves the program: ORDER_UPLOAD sends it to the lab, ORDER_SAVE writes it to disk.
   */
  static final int ORDER_UPLOAD = 0;

  static final int ORDER_SAVE = 1;

  private int orderMethod = ORDER_UPLOAD;

  /** Copies of each sheet in the order. */
  private int quantity = 1;

  /** Set once the lab account of this layout was checked. */
  private boolean accountVerified = false;

  public void setUploadMode()
  {
    orderMethod = ORDER_UPLOAD;
  }

  public void setSaveMode()
  {
    orderMethod = ORDER_SAVE;
  }

  public boolean isUploadMode()
  {
    return orderMethod == ORDER_UPLOAD;
  }

  public int getOrderMethod()
  {
    return orderMethod;
  }

  public int getQuantity()
  {
    return quantity;
  }

  public boolean isAccountVerified()
  {
    return accountVerified;
  }

  /** Folder the pages are rendered into (the design's output path). */
  public File getOutputDir()
  {
    return getDesign().getOutputPath();
  }

  /** Folder the page templates and their layer files are kept in (the design's canvas path). */
  public File getWorkFolder()
  {
    return getDesign().getCanvasPath();
  }

  /** The order number is the layout's creation stamp (milliseconds). */
  public long getOrderNumber()
  {
    return Long.parseLong(getStamp());
  }

  /** Page names are the layout name followed by the page number. */
  public String getBaseName()
  {
    return getName();
  }

  /** Page template ids are the layout stamp followed by the page number. */
  public String getAltBaseName()
  {
    return getStamp();
  }

  /**
   * <p>Returns the lab account number of this layout.
   *
   * @return a reference to an account number string or null
   */
  public String getLabAccountNumber()
  {
    return labAccountNumber;
  }

  /**
   * <p>Sets the lab account number of this layout; a null value is ignored.
   *
   * @param value the new account number
   */
  public void init(String value)
  {
    if (value != null)
      labAccountNumber = value;
  }

  public String getLabOrderNumber()
  {
    return labOrderNumber;
  }

  public void setLabOrderNumber(String value)
  {
    if (value != null)
      labOrderNumber = value;
  }

  public String getStudioContactName()
  {
    return studioContactName;
  }

  public void setStudioContactName(String value)
  {
    if (value != null)
      studioContactName = value;
  }

  public String getPhoneNumber()
  {
    return phoneNumber;
  }

  public void setPhoneNumber(String value)
  {
    if (value != null)
      phoneNumber = value;
  }

  public String getEmailAddress()
  {
    return emailAddress;
  }

  public void setEmailAddress(String value)
  {
    if (value != null)
      emailAddress = value;
  }

  public String getNotesToLab()
  {
    return notesToLab;
  }

  public void setNotesToLab(String value)
  {
    if (value != null)
      notesToLab = value;
  }

  public String getLayoutIden()
  {
    return layoutIden;
  }

  public void setLayoutIden(String value)
  {
    layoutIden = value;
  }

  public String getLayoutTitle()
  {
    return layoutTitle;
  }

  public void setLayoutTitle(String value)
  {
    layoutTitle = value;
  }

  public String getLayoutDescription()
  {
    return layoutDescription;
  }

  public void setLayoutDescription(String value)
  {
    layoutDescription = value;
  }

  public String getLayoutFileName()
  {
    return layoutFileName;
  }

  public void setLayoutFileName(String value)
  {
    layoutFileName = value;
  }

  public String getLayoutFormat()
  {
    return layoutFormat;
  }

  public void setLayoutFormat(String value)
  {
    layoutFormat = value;
  }

  public String getLayoutStatus()
  {
    return layoutStatus;
  }

  public void setLayoutStatus(String value)
  {
    layoutStatus = value;
  }

  /**
   * <p>Use this form of constructor when creating a new FolioLayout.
   *
   * @param imageProject a proxy to the ImageProject operations
   */
  public FolioLayout(ImageProject imageProject, DesignManager designManager,
      String name)
  {
    super(name);
    setUp(imageProject, designManager);
    // A new layout gets the folders loadFromFolder gives a saved one: its folder under the
    // project's layouts, and the project's templates folder for the print files.
    File folder = new File(imageProject.getLayoutsDir(), name);
    getDesign().setDesignPath(folder);
    getDesign().setCanvasPath(folder);
    getDesign().setOutputPath(imageProject.getTemplatesDir());
    setDataFile(folder);
    setDesignPath(imageProject.getTemplatesDir());
  }

  /**
   * <p>Use this form of constructor to load an existing FolioLayout from the
   * specified folder.  The metadata file within the folder is parsed immediately.
   *
   * @param imageProject a proxy to the ImageProject operations
   * @param folder specifies the data folder for a layout
   * @param spoolPath specifies the file system root for preparing print files
   */
  public FolioLayout(ImageProject imageProject, DesignManager designManager,
      File folder, File spoolPath)
        throws FileNotFoundException, IOException
  {
    super(folder);
    setUp(imageProject, designManager);
    loadFromFolder(imageProject, folder, spoolPath);
  }

  private void setUp(ImageProject imageProject, DesignManager designManager)
  {
    // getDesign() casts this template to FolioDesign.
    document = designManager.getTemplateByName(null);
    groups = new LinkedHashSet();
    designValues = new LinkedHashMap();
    designObjects = new LinkedHashMap();
    designFlags = new LinkedHashMap();
    layoutModel = new LayoutModel();
    listeners = new Vector();
    setRevision(1);
    setLabel(PROOF_TYPE);
    // The preference account number is applied after the lab's one, so it replaces it whenever it
    // is not null.
    if (isClean())
      init(ImageMain.instance.getLab().getPhotographerUserId());
    setStudioContactName(SystemPreferences.getStudioContactName());
    init(SystemPreferences.getAccountNumber());
    // Starts the order number and notes as empty strings rather than null.
    setLabOrderNumber("");
    setPhoneNumber(SystemPreferences.getPhoneNumber());
    setEmailAddress(SystemPreferences.getEmailAddress());
    setNotesToLab("");
  }

  /**
   * <p>Counts references to {@link ImageGroup ImageGroup}s
   * encapsulated by this FolioLayout.
   *
   * @return the size of the internal list of groups
   */
  public int getGroupCount()
  {
    return groups.size();
  }

  /**
   * True only while loadState is STATE_UNLOADED; once the reader records a missing group or order,
   * every later group and order element is skipped.
   */
  private boolean isIdle()
  {
    if (loadState == STATE_UNLOADED)
      return true;
    else
      return false;
  }

  public TreeModel getTreeModel()
  {
    return layoutModel;
  }

  protected final FolioDesign getDesign()
  {
    return (FolioDesign) document;
  }

  /**
   * <p>Returns the proof size of the current design.
   *
   * @return the proof size
   */
  public PrintSize getSettings()
  {
    return getDesign().getProofSize();
  }

  /**
   * <p>Returns the total number of images in the included groups.
   *
   * @return the total number of image pages in the layout
   */
  public int getImagePageCount()
  {
    return imagePageCount;
  }

  /**
   * <p>Returns the number of sheets this layout requires, as last computed
   * from the included groups and the current design.
   *
   * @return the number of sheets
   */
  public int getSheetCount()
  {
    return sheetCount;
  }

  /**
   * <p>Returns the number of stored design values.
   *
   * @return size of the internal designValues map
   */
  public int getDesignValueCount()
  {
    return designValues.size();
  }

  /**
   * @return true if all design files referenced by the layout pass the archive check
   */
  public boolean isExportable()
  {
    return allDesignFilesExist();
  }

  /**
   * <p>Parses the metadata file in the specified folder and prepares the object
   * graph that represents the layout.
   *
   * @param imageProject a proxy to the ImageProject operations
   * @param folder specifies the data folder for a layout
   * @param spoolPath specifies the file system root for preparing print files
   * @throws FileNotFoundException if the folder holds no layout metadata file
   */
  public void loadFromFolder(ImageProject imageProject, File folder, File spoolPath)
      throws FileNotFoundException, IOException
  {
    // The metadata file is always named "digital-layout.xml" inside the layout folder.
    File file = new File(folder, DIGITAL_LAYOUT_TAG + ".xml");

    if (file.exists() == false)
      throw new FileNotFoundException(folder.getPath());
    else {
      MetadataReader reader = new FolioLayoutReader(imageProject);
      FileInputStream stream = new FileInputStream(file);

      // Paths are set on the design before parsing because the reader hands the digital-design
      // element to the design.
      getDesign().setDesignPath(folder);
      getDesign().setCanvasPath(folder);
      getDesign().setOutputPath(spoolPath);
      if ((reader != null) && (stream != null)
          && reader.parseStream(stream)) {
        setDataFile(folder);
        setDesignPath(spoolPath);
        // Sheet count and page layout are recomputed only when parsing succeeded and the design is
        // dirty.
        if (getDesign().isDirty()) {
          updateSheetCount();
          updatePageLayout();
        }
      }
    }
  }

  /**
   * <p>Writes the layout metadata and copies the design folders into the given folder.
   *
   * @return false if writing failed
   */
  public boolean openFile(File folder)
  {
    // On an IOException, files already written into the folder stay in place.
    boolean success = true;

    if (folder.exists() || folder.mkdir()) {
      File layoutFile;
      File designFile;
      XmlWriter writer;

      try {
        // Order of output: metadata XML first, then the cover folder if the design has one, then
        // the sheet folder, both named after the design timestamp.
        layoutFile = new File(folder, DIGITAL_LAYOUT_TAG + ".xml");
        writer = new XmlWriter(layoutFile);
        writer.writeXmlDeclaration();
        readMetadata(writer);
        writer.flushWriter();
        writer.close();
        if (getDesign().hasCover()) {
          designFile = new File(folder, getDesign().getTimestamp() + ".cover");
          designFile.mkdir();
          getDesign().copyRecursive(getDesign().getCoverFile(), designFile);
        }
        designFile = new File(folder, getDesign().getTimestamp() + ".sheet");
        designFile.mkdir();
        getDesign().copyRecursive(getDesign().getSheetFile(), designFile);
      }
      catch (IOException e) {
        success = false;
      }
    }
    else
      success = false;
    return (success);
  }

  /**
   * <p>Writes the layout, its groups and orders as XML to the given writer.
   */
  public void readMetadata(XmlWriter writer) throws IOException
  {
    AttributesImpl atts;
    Iterator iter;
    CoreEntry order;
    ImageGroup group;

    atts = new AttributesImpl();
    atts.addAttribute(null, NAME_ATTR, NAME_ATTR, null,
        writer.urlEncode(getName()));
    atts.addAttribute(null, IDEN_ATTR, IDEN_ATTR, null,
        getStamp());
    writer.startElement(DIGITAL_LAYOUT_TAG, atts);
    // An empty group or order list produces no list element at all.
    if (groups.size() > 0) {
      writer.startElement(GROUP_LIST_TAG, null);
      for (iter = groups.iterator(); iter.hasNext();) {
        group = (ImageGroup) iter.next();
        // One attribute set is reused, so it is cleared before each group or order element.
        atts.clear();
        atts.addAttribute(null, GROUP_NAME_ATTR, GROUP_NAME_ATTR, null,
            writer.urlEncode(group.getName2()));
        writer.writeEmptyElement(GROUP_TAG, atts);
      }
      writer.endElement(GROUP_LIST_TAG);
    }
    if (getPages().size() > 0) {
      writer.startElement(ORDER_LIST_TAG, null);
      for (iter = getPages().iterator(); iter.hasNext();) {
        order = (CoreEntry) iter.next();
        atts.clear();
        atts.addAttribute(null, ORDER_IDEN_ATTR, ORDER_IDEN_ATTR, null,
            order.getIdString());
        // The order comment is the URL-encoded text content of the element; the reader decodes it
        // in handleText.
        writer.writeElement(ORDER_TAG, writer.urlEncode(order.getComment()), atts);
      }
      writer.endElement(ORDER_LIST_TAG);
    }
    getDesign().writeMetadata(writer);
    writer.endElement(DIGITAL_LAYOUT_TAG);
  }

  public void writeMetadata(MetadataReader reader) throws IOException
  {
  }

  /**
   * @return true if the design is dirty and the layout has groups
   */
  public boolean isEditable()
  {
    if (getDesign().isDirty() && groups.isEmpty() == false)
      return (true);
    else
      return (false);
  }

  /**
   * @return true if the layout requires at least one sheet
   */
  public boolean isPrintable()
  {
    if (getSheetCount() > 0)
      return (true);
    else
      return (false);
  }

  /**
   * @return true if there are design files referenced by the FolioLayout
   */
  public boolean isLocked()
  {
    return designObjects.isEmpty() == false;
  }

  /**
   * <p>Checks that the group has images and that none of them is a template.
   *
   * @param group a reference to a collection in the ImageProject
   * @return true if the group can be added to the layout
   */
  public boolean isGroupReady(ImageGroup group)
  {
    Iterator iter;
    boolean ready;

    // A group with no image names is never ready; the loop stops at the first template image.
    ready = group.getImageNames().size() > 0;
    for (iter = group.getImages().iterator(); ready && iter.hasNext();) {
      if (((ImageData) iter.next()).isTemplate())
        ready = false;
    }
    return ready;
  }

  /**
   * <p>Adds a {@link ImageGroup ImageGroup} to the internal list.
   *
   * @param group a reference to a collection in the ImageProject
   */
  public void addGroup(ImageGroup group)
  {
    if (groups.add(group) == false)
      return;
    // The page count grows by the group's image count at the moment it is added; removeGroup
    // subtracts the count at the moment of removal.
    imagePageCount += group.getImages().size();
    // The sheet count is only kept current while the design is dirty.
    if (getDesign().isDirty())
      updateSheetCount();
    fireTreeChanged(this);
  }

  /**
   * <p>Remove a {@link ImageGroup ImageGroup} from this layout's
   * internal list.
   *
   * @param group a reference to an image collection managed by the ImageProject
   */
  public void removeGroup(ImageGroup group)
  {
    groups.remove(group);
    imagePageCount -= group.getImages().size();
    if (getDesign().isDirty())
      updateSheetCount();
    fireTreeChanged(this);
  }

  /**
   * <p>Stores a design under its name together with a flag for the design.
   *
   * @param name a name used as a key in the designObjects table
   * @param image the image associated with the named design file
   * @param special a flag identifying a template file as a special case, such as a cover file
   */
  public void putDesign(String name, Object image, Boolean special)
  {
    designObjects.put(name, image);
    designFlags.put(name, special);
  }

  public void putDesignValue(String path, Object value)
  {
    designValues.put(path, value);
  }

  /**
   * <p>Returns the flag previously stored with the named design file.
   *
   * @param designKey a name used as a key in the tables of design values
   * @return the stored flag, or null if none was stored
   */
  public Boolean getDesignFlag(String designKey)
  {
    return (Boolean) designFlags.get(designKey);
  }

  /**
   * <p>Extracts an {@link Iterator} for the collection of groups referenced in this
   * FolioLayout.
   *
   * @return iterator that steps through a collection of {@link ImageGroup} references
   */
  public Iterator groupIterator()
  {
    return (groups.iterator());
  }

  public ArrayList getDesignList()
  {
    ArrayList list;
    Iterator iter;
    ImageData image;

    list = new ArrayList();
    for (iter = designObjects.values().iterator(); iter.hasNext();) {
      // Every value passed to putDesign must be an ImageData, otherwise this cast throws
      // ClassCastException.
      image = (ImageData) iter.next();
      list.add(image.getStorageKey());
    }
    return list;
  }

  public Iterator designNameIterator()
  {
    return designObjects.keySet().iterator();
  }

  public Iterator designIterator()
  {
    return designObjects.values().iterator();
  }

  public Iterator designEntryIterator()
  {
    return designObjects.entrySet().iterator();
  }

  /**
   * Sends treeStructureChanged to each listener with a path made of the given object alone.
   */
  protected void fireTreeChanged(Object object)
  {
    TreeModelEvent event = new TreeModelEvent(this, new Object[] { object });
    int idx;

    for (idx = 0; idx < listeners.size(); idx++)
      ((TreeModelListener) listeners.get(idx)).treeStructureChanged(event);
  }

  /**
   * <p>Returns a reference to the template file for the design identified by the given name.
   *
   * @param name the name of the design listed in the designObjects map
   * @return the Java File object referencing the given design, or null if it does not exist
   */
  public final File getTemplateFile(String name)
  {
    // Looks for <data folder>/<name>/template.xml.
    File file = new File(getDataFile(), name + "/template.xml");

    if (file.exists() == false)
      file = null;
    return file;
  }

  /**
   * <p>Computes the current number of sheets required to print pages in the layout.
   */
  private final void updateSheetCount()
  {
    if (getDesign().getSpan().getSpanCount() == 0)
      sheetCount = 0;
    else
      sheetCount = (imagePageCount / getDesign().getSpan().getSpanCount())
          + ((imagePageCount % getDesign().getSpan().getSpanCount()) > 0 ? 1 : 0)
          + (getDesign().hasCover() ? 1 : 0); // one cover per layout
  }

  public final CropSet getPageLayout()
  {
    return pageLayout;
  }

  CropSet pageLayout = null;

  private final void updatePageLayout()
  {
    double[] max;
    double s;
    max = new double[2];
    max[0] = getDesign().getWidthPixels();
    max[1] = getDesign().getHeightPixels();
    // Width over height, e.g. 3000 by 2000 pixels gives 1.5 and so anchor 1; a value strictly
    // between 0.95 and 1.05 counts as square and takes anchor 3, a value up to 0.95 takes anchor
    // 2.
    s = getDesign().getWidthPixels() / getDesign().getHeightPixels();
    // the anchor depends on whether the page is about square, wide or tall
    pageLayout = new CropSet(new Rectangle2D.Double(0.0d, 0.0d, 1.0d, 1.0d),
        (s > 0.95 && s < 1.05 ? 3 :
            s > 1.0 ? 1 : 2),
        3);
    CropSet.fitAspect(s, 1.0d, max, pageLayout, true);
  }

  /**
   * Tree of three levels: the layout as root, its groups in insertion order, then each group's
   * images.
   */
  class LayoutModel implements TreeModel
  {
    public void addTreeModelListener(TreeModelListener listener)
    {
      listeners.add(listener);
    }

    public Object getChild(Object parent, int index)
    {
      // Children are read by index from a fresh array on every call, so indexes follow the current
      // iteration order of the set or list.
      Object[] array = (Object[]) null;
      Object child = null;
      if (parent instanceof FolioLayout)
        array = groups.toArray();
      else if (parent instanceof ImageGroup)
        array = ((ImageGroup) parent).getImages().toArray();
      if (array != null)
        child = array[index];
      return child;
    }

    public int getChildCount(Object parent)
    {
      int count = 0;
      if (parent instanceof FolioLayout)
        count = groups.size();
      else if (parent instanceof ImageGroup)
        count = ((ImageGroup) parent).getImageNames().size();
      return count;
    }

    public int getIndexOfChild(Object parent, Object child)
    {
      Object[] array = (Object[]) null;
      int index = -1;
      if (parent != child) {
        if (parent instanceof FolioLayout)
          array = groups.toArray();
        else if (parent instanceof ImageGroup)
          array = ((ImageGroup) parent).getImages().toArray();
        for (int j = 0; index == -1 && j < array.length; j++)
          if (array[j] == child)
            index = j;
      }
      return index;
    }

    public Object getRoot()
    {
      return FolioLayout.this;
    }

    public boolean isLeaf(Object node)
    {
      // Any node that is not a layout, group or image is reported as a non-leaf.
      boolean leaf = false;
      if (node instanceof FolioLayout)
        leaf = groups.isEmpty();
      else if (node instanceof ImageGroup)
        leaf = ((ImageGroup) node).getImageNames().size() == 0;
      else if (node instanceof ImageData)
        leaf = true;
      return leaf;
    }

    public void removeTreeModelListener(TreeModelListener listener)
    {
      listeners.remove(listener);
    }

    public void valueForPathChanged(TreePath path, Object value)
    {
    }
  }

  public final boolean allDesignFilesExist()
  {
    File file;
    boolean success = true;

    for (Iterator iter = designObjects.keySet().iterator(); iter.hasNext();) {
      file = new File(getDataFile(), (String) iter.next());
      success &= CatalogArchive.deleteDirectory(file);
    }
    return success;
  }

  /**
   * <p>Prepares the sheet template and thumbnail and, if the design has a cover,
   * the cover template and thumbnail.
   *
   * @return true if all required files were loaded
   */
  public final boolean loadDesign()
  {
    System.out.println("FolioLayout.loadDesign()");
    // Nothing is loaded unless the design is dirty; success then needs both a template and a
    // thumbnail.
    boolean success = getDesign().isDirty();

    if (success) {
      if (sheetThumb != null) {
        sheetThumb.flush();
        sheetThumb = null;
      }
      sheetDesign = null;
      // The sheet folder is "layout.<stamp>.sheet" under the design path; the cover uses ".cover".
      sheetDir = new File(getDesignPath(), "layout." + getStamp() + ".sheet");
      if (sheetDir != null) {
        sheetDesign = ((FolioDesign) document).prepareSheetTemplate(sheetDir);
        sheetThumb = readThumbnail(new File(sheetDir, "thumb.jpg"));
        success = (sheetDesign != null) && (sheetThumb != null);
      }
      else {
        if (sheetThumb != null) {
          sheetThumb.flush();
          sheetThumb = null;
        }
        sheetDesign = null;
        sheetDir = null;
      }
      // A cover is only prepared after the sheet succeeded; otherwise any earlier cover template
      // and thumbnail are dropped.
      if (success && getDesign().hasCover()) {
        coverDir = new File(getDesignPath(), "layout." + getStamp() + ".cover");
        if (sheetDir != null) {
          coverDesign = ((FolioDesign) document).prepareCoverTemplate(coverDir);
          coverThumb = readThumbnail(new File(coverDir, "thumb.jpg"));
          success &= (coverDesign != null) && (coverThumb != null);
        }
        else {
          if (coverThumb != null) {
            coverThumb.flush();
            coverThumb = null;
          }
          coverDesign = null;
          coverDir = null;
        }
      }
      else {
        if (coverThumb != null) {
          coverThumb.flush();
          coverThumb = null;
        }
        coverDesign = null;
        coverDir = null;
      }
    }
    // Sheet count and page layout are refreshed only after a successful load.
    if (success) {
      updateSheetCount();
      updatePageLayout();
    }
    return success;
  }

  /**
   * <p>Applies the specified {@link DesignTemplate} and loads the files referenced
   * by the design.
   *
   * @param design a DesignTemplate
   * @return true if the design loads successfully
   */
  public final boolean loadFromDesign(DesignTemplate design)
  {
    // loadDesign runs only when applyDesign succeeds.
    if (getDesign().applyDesign(design) && loadDesign())
      return true;
    else
      return false;
  }

  /**
   * <p>Replaces the stored thumbnail file and in-memory image of the sheet design.
   *
   * @param image the new thumbnail image
   */
  public final void setSheetThumb(BufferedImage image)
      throws IOException
  {
    sheetThumb.flush();
    sheetThumb = null;
    // Thumbnails are written at JPEG quality 0.95.
    ImageUtils.writeJpegFile(image, getSheetThumbFile(), 0.95f);
    sheetThumb = image;
  }

  /**
   * <p>Replaces the stored thumbnail file and in-memory image of the cover design.
   *
   * @param image the new thumbnail image
   */
  public final void setCoverThumb(BufferedImage image)
      throws IOException
  {
    coverThumb.flush();
    coverThumb = null;
    ImageUtils.writeJpegFile(image, getCoverThumbFile(), 0.95f);
    coverThumb = image;
  }

  /**
   * @return the thumbnail image of the cover design
   */
  public final BufferedImage getCoverThumb()
  {
    return coverThumb;
  }

  /**
   * @return the thumbnail image of the sheet design
   */
  public final BufferedImage getSheetThumb()
  {
    return sheetThumb;
  }

  public final File getCoverThumbFile()
  {
    return new File(coverDir, "thumb.jpg");
  }

  public final File getSheetThumbFile()
  {
    return new File(sheetDir, "thumb.jpg");
  }

  /**
   * Returns null on a missing file or any decode or read error, after printing the stack trace.
   */
  BufferedImage readThumbnail(File file)
  {
    BufferedImage image = null;

    try {
      FileInputStream stream = new FileInputStream(file);
      try {
        image = JPEGCodec.createJPEGDecoder(stream).decodeAsBufferedImage();
      }
      finally {
        stream.close();
      }
    }
    catch (FileNotFoundException e) {
      e.printStackTrace(System.err);
    }
    catch (ImageFormatException e) {
      e.printStackTrace(System.err);
    }
    catch (IOException e) {
      e.printStackTrace(System.err);
    }
    return image;
  }

  /**
   * <p>Parses the metadata file of a FolioLayout and fills the layout from
   * the elements it reads.
   */
  class FolioLayoutReader extends MetadataReader
  {
    private ImageProject client = null;

    /**
     * Holds the last order read so that handleText can attach the element text to it as a comment.
     */
    private volatile CoreEntry currentOrder = null;

    /**
     * <p>Sets up this parser with access to the ImageProject used to look up
     * the groups referenced in the layout.
     *
     * @param client an ImageProject
     */
    FolioLayoutReader(ImageProject client)
    {
      super();
      this.client = client;
    }

    private void markGroupMissing()
    {
      loadState = STATE_ERROR_GROUP;
    }

    private void markOrderMissing()
    {
      loadState = STATE_ERROR_ORDER;
    }

    void readLayout(Attributes attributes)
    {
      setName(urlDecode(attributes.getValue(NAME_ATTR)));
      setStamp(attributes.getValue(IDEN_ATTR));
    }

    void readDesign(Attributes attributes)
    {
      getDesign().readElement(DIGITAL_DESIGN_TAG, attributes, this);
    }

    void resetGroups(Attributes attributes)
    {
      if (groups.isEmpty() == false)
        groups.clear();
    }

    void readGroup(Attributes attributes)
    {
      // Groups are matched by their URL-decoded name in the project; an unknown name marks the
      // load as failed for groups.
      ImageGroup group = client.findGroupByName(urlDecode(attributes.getValue(GROUP_NAME_ATTR)));

      if (group == null)
        markGroupMissing();
      else if (isIdle())
        addGroup(group);
    }

    void resetOrders(Attributes attributes)
    {
      if (pages.isEmpty() == false)
        pages.clear();
    }

    void readOrder(Attributes attributes)
    {
      // An order element without an iden attribute marks the load as failed for orders.
      String value = attributes.getValue(ORDER_IDEN_ATTR);

      if (value == null)
        markOrderMissing();
      else if (isIdle()) {
        currentOrder = null;
        try {
          // The iden must be a decimal long.
          currentOrder = new CoreEntry(Long.valueOf(value).longValue());
        }
        catch (NumberFormatException e) {
          e.printStackTrace(System.err);
        }
        if (currentOrder == null)
          markOrderMissing();
        else
          pages.add(currentOrder);
      }
    }

    public void handleText(String tagName, String value)
    {
      // Blank or whitespace-only text is ignored; only text inside an order element is used.
      if (value != null && value.trim().length() > 0) {
        if (tagName.equals(ORDER_TAG)) {
          if (currentOrder != null)
            currentOrder.setComment(urlDecode(value));
        }
      }
    }

    public void handleElementStart(String name, Attributes attributes)
    {
      // Elements not listed here are ignored.
      if (name.equals(DIGITAL_LAYOUT_TAG))
        readLayout(attributes);
      else if (name.equals(DIGITAL_DESIGN_TAG))
        readDesign(attributes);
      else if (name.equals(GROUP_LIST_TAG))
        resetGroups(attributes);
      else if (name.equals(GROUP_TAG))
        readGroup(attributes);
      else if (name.equals(ORDER_LIST_TAG))
        resetOrders(attributes);
      else if (name.equals(ORDER_TAG))
        readOrder(attributes);
    }
  }
}
