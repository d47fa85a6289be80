package com.torberel.client.album;

import com.torberel.client.ImageMain;
import com.torberel.client.ImageDropHandler;
import com.torberel.client.OrderProcessor;
import com.torberel.utils.PrintSize;
import com.torberel.utils.DragDropHandler;
import com.torberel.utils.ImageData;
import com.torberel.utils.SystemPreferences;
import com.torberel.utils.CropSet;
import com.torberel.utils.SwingUtils;
import com.torberel.utils.XmlUtils;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.Autoscroll;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DragGestureEvent;
import java.awt.dnd.DragGestureListener;
import java.awt.dnd.DragSource;
import java.awt.dnd.DragSourceDragEvent;
import java.awt.dnd.DragSourceDropEvent;
import java.awt.dnd.DragSourceEvent;
import java.awt.dnd.DragSourceListener;
import java.awt.dnd.DropTarget;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;

import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;
import javax.swing.ToolTipManager;

import org.xml.sax.SAXException;

/** A mat page holds the images and crop sets of a single album mat, and a
 * reference to the parent album panel.
 * It passes album events on to its subviews and keeps the order data of its
 * images up to date.
 */
public class MatPage
    extends AlbumPage
    implements ImageDropHandler.AlbumImageDropped,
               ImageDropHandler.DnDListener,
      CropSet.CropSetSavedNotify,
      DragGestureListener,
      DragSourceListener,
      DragDropHandler.DnDSource,
      Autoscroll {
 	
	final String panoramaWarning = "<html><p>PLEASE NOTE: This operation will cause a panorama to appear on separate pages.</p>"+
		                               "<p> Choose OK to continue the operation, or Cancel to leave the seleted mat in its current location.</p></html>";
	
	final String maxPagesWarning = "<html><p>PLEASE NOTE: This album has reached the maximum number of pages</p>"+
		                                  "<p>recommended by the album company. We allow you to continue adding</p>"+
		                                "<p>pages, but it is up to y to make sure you can fit the additional</p>"+
		                               "<p>pages into the physical album.</p></html>";
	
	final String capacityTitle = "Recommended capacity reached";
	final String insertMatTitle = "Insert Mat Operation";
	final String removeMatTitle = "Remove Mat Operation";
	final String moveMatTitle = "Move Mat Operation";


	
	 /** The album builder that owns the designer frame. */
    protected AlbumBuilderFrame dialogOwner = null;
	
  /** The album panel that contains the album mat pages. */
  protected AlbumPanel controller = null;

  /** The album data store. */
  private AlbumDataStore layout = null;

  /** The id for this mat page. */
  protected String matKey = null;

  /** The map of images keyed by location. */
  public Map imagesByLocation = null;

  /** The map of image and crop bounds keyed by location. */
  public Map boundsByLocation = null;

  /** The page layouts for this page. */
  protected Map pageLayouts = null;

  /** The crop set ids keyed by location. */
  public Map cropSetIds = null;

  /** The currently highlighted location. */
  protected String selectedLocation = null;

  /** The label for this mat. */
  public String matLabel = null;

  /** The context menu shown on mouse right click. */
  public JPopupMenu contextMenu = null;

  /** The clicked point when the menu was shown. */
  public Point menuPoint = null;

  /** The list of subpanels that draw this mat. */
  protected List subPanels = null;

  /** The task for saving page changes to disk. */
  protected SaveMatPage saveTask = null;

  /** The task that applies order changes. */
  protected UpdateOrder orderUpdater = null;

  public MatPage self = null;

  /** The background color to return to when the selection ends. */
  protected Color baseColor = null;

  /** The color used to highlight the selected location. */
  protected Color highlightColor = null;
  
 
  
  /** The human readable id for this mat page. */
  private String matId = null;
 
  /** The image and source page key of a drop that waits for the page
      layout to be reset. */
  protected Object[] pendingDrop = new Object[2];
  
/** keep track if we have dragged a side. */
protected boolean dragInProgress = false;

/** keep track if we have pressed the mouse. */
protected boolean pressed = false;

/** Timestamp when the mouse was pressed. */
private long pressTime = 0;

/** Copies of the crop sets keyed by image, kept while the page is laid out again. */
  private HashMap cropSizes = new HashMap();

  /** The image services keyed by image, kept while the page is laid out again. */
  private HashMap printInfo = new HashMap();

  /** The crop services keyed by image, kept while the page is laid out again. */
  private HashMap resolutionInfo = new HashMap();

  /** The index label of the mat page. */
  private String pageLabel = "";



  /** The unique key for page ids in a mat page. */
  public static final String MAT_ID_KEY = "MatID";

  /** The key for layout id in layout meta data. */
  public static final String LAYOUT_ID_KEY = "LayoutID";

  /** The key for crop set id for page image properties. */
  public static final String CROP_SET_ID_KEY = "CropSetID";

  /** The key for mat image name in layout meta data. */
  public static final String MAT_IMAGE_NAME_KEY = "MatImageName";

  /** The key for x location of image in layout meta data. */
  public static final String IMAGE_X_KEY = "ImageX";

  /** The key for y position of image in layout meta data. */
  public static final String IMAGE_Y_KEY = "ImageY";

  /** The key for width of image in layout meta data. */
  public static final String IMAGE_W_KEY = "ImageW";

  /** The key for height of image in layout meta data. */
  public static final String IMAGE_H_KEY = "ImageH";

  /** The key for mat image in layout meta data. */
  public static final String MAT_IMAGE_KEY = "MatImage";

  /** The key for location id in layout meta data. */
  public static final String LOCATION_ID_KEY = "LocationID";

  /**
   * Constructs a new mat page view with the given content bounds.
   * @param controller the UI that contains this view.
   * @param sizes the shapes of the page layout.
   * @param layoutKey the layout id of the mat view.
   * @param pageSize the display size of the mat page.
   * @param scaledSize the scaled size of the mat page.
   * @param pageOffset the location offset of the mat view to the parent.
   * @param pageColor the background color of the page.
   */
  public MatPage(AlbumPanel controller, Map sizes, String layoutKey, Dimension pageSize, Dimension scaledSize, Dimension pageOffset, Color pageColor) {
		   super(sizes, layoutKey, pageSize, scaledSize, pageOffset);
		   this.controller = controller;
		   this.layout = controller.catalog;
		   // This key identifies the page as a drag source; addImageAt compares it to tell a drop
		   // from this same page.
		   this.matKey = createId();
		   self = this;
		   setBackground(pageColor);
		   baseColor = pageColor;
		   updateHighlightColor();
		   setTitle(layoutKey);
		   // Keys sort in reverse string order, so iteration, painting and saving all run from the
		   // largest key down. For example, keys "1", "9" and "10" iterate as "9", "10", "1".
		   imagesByLocation = new TreeMap(Collections.reverseOrder());
		   boundsByLocation = new HashMap();
		   cropSetIds = new HashMap();
		   subPanels = new ArrayList();
		   addMouseListeners();
		   orderUpdater = new UpdateOrder();
		   saveTask = new SaveMatPage();
		   reset();
		   // The tooltip manager only asks registered components for getToolTipText(MouseEvent).
		   ToolTipManager.sharedInstance().registerComponent(this);
		   dialogOwner = controller.mainWindow.getAlbumPanel();
 }

  /**
   * Constructs a new mat page using the given page layout map.
   * @param controller the UI that contains this view.
   * @param layoutKey the id of the mat view.
   * @param sizes the shapes of the page layout.
   * @param pageSize the display size of the mat page.
   * @param scaledSize the scaled size of the mat page.
   * @param pageOffset the location offset of the mat view to the parent.
   * @param styles the saved page data with the images and crop sets of this page.
   * @param pageColor the background color of the page.
   */
  @SuppressWarnings("unchecked")
public MatPage(AlbumPanel controller, String layoutKey, Map sizes, Dimension pageSize, Dimension scaledSize, Dimension pageOffset, Map styles, Color pageColor) {
		   // The layout id comes from the saved page data, while layoutKey becomes this page's
		   // key.
		   super(sizes, (String)styles.get(LAYOUT_ID_KEY), pageSize, scaledSize, pageOffset);
		   this.matKey = layoutKey;
		   this.controller = controller;
		   this.layout = controller.catalog;
		   self = this;
		   setBackground(pageColor);
		   baseColor = pageColor;
		   updateHighlightColor();
		   orderUpdater = new UpdateOrder();
		   // title was set by the superclass constructor from the saved LayoutID.
		   setTitle(title);
		   subPanels = new ArrayList();
		   imagesByLocation = new TreeMap(Collections.reverseOrder());
		   boundsByLocation = new HashMap();
		   cropSetIds = new HashMap();
		   boolean imageRemoved = false;
		   if (styles.containsKey("NumberOfImages") ) {
		      int imageCount = Integer.valueOf((String)styles.get("NumberOfImages")).intValue();
		      ImageData loadedImage = null;
		      String cropSetId = null;
		      CropSet currentCropSet = null;
		      // Entries are read by index suffix, last index first.
		      for (int i = imageCount - 1; i >= 0; i--) {
		         String sizeId = (String)styles.get(LOCATION_ID_KEY+i);
		         String imageKey = (String)styles.get(MAT_IMAGE_NAME_KEY + i);
		         loadedImage = controller.mainWindow.getProject().getImageById(imageKey);
		         if (loadedImage==null) {
		            // If the key is not found, the lookup is tried again with a leading space.
		            loadedImage = controller.mainWindow.getProject().getImageById(" "+imageKey);
		         }
		         if (null != loadedImage) {
		            // A found image must have a CropSetID entry for its index; new Long on a
		            // missing value throws NumberFormatException.
		            cropSetId = (String)styles.get(CROP_SET_ID_KEY + i);
		            currentCropSet = loadedImage.getCropSetById(new Long(cropSetId));
		         }
		         // Images are restored without calling addImage, so loading a page changes no
		         // order counts.
		         if (loadedImage != null && currentCropSet != null) {
		              putImage(sizeId, loadedImage);
		              currentCropSet.addListener(this);
		              cropSetIds.put(sizeId, new Long(cropSetId));
		              layoutCrop(loadedImage, sizeId, currentCropSet);
		              controller.markDoNotOrder(loadedImage.getStorageKey());
		         } else {
		            imageRemoved = true;
		            System.err.println("REMOVING IMAGE FROM ALBUM BECUASE CROPSET DOES NOT EXIST !!! YOU MIGHT WANT TO CHECK ALBUM MAT PAGE LN ~187 ");
		            System.err.println("IMAGE :"+loadedImage+" crop id "+cropSetId);
		         }
		      }
		   }
		   addMouseListeners();
		   reset();
		   saveTask = new SaveMatPage();
		   // Saving right away drops the skipped images from the page file.
		   if (imageRemoved) {
		      updateView();
		   }
		   ToolTipManager.sharedInstance().registerComponent(this);
		   dialogOwner = controller.mainWindow.getAlbumPanel();
 }

  /** Initialize drag and drop target. */
  private void reset() {
    // The handler needs the drop target it is attached to, so the target is created first and then
    // handed back to it.
    ImageDropHandler dropHandler = new ImageDropHandler(this);
    setDropTarget(new DropTarget(this, dropHandler));
    dropHandler.setDropTarget(getDropTarget());
    dropHandler.setAlbumListener(this);
    // begin dragging when mouse is dragged
    DragSource.getDefaultDragSource().
      createDefaultDragGestureRecognizer(this,
                                         DnDConstants.ACTION_COPY_OR_MOVE,
                                         this);

  }

  /** Handles drop cleanup. */
  public void dragDropEnd(DragSourceDropEvent evt) {
     // Clearing dragInProgress lets the next drag gesture start.
     selectedLocation = null;
     clearChildSelection();
     dragInProgress = false;
     setDraggingChildren(false);
     repaint();
  }

  /** Not used. */
  public void dragEnter(DragSourceDragEvent evt) {}

  /** Not used. */
  public void dragExit(DragSourceEvent evt) {}

  /** Not used. */
  public void dragOver(DragSourceDragEvent evt) {}

  /** Not used. */
  public void dropActionChanged(DragSourceDragEvent evt) {}

  /** Initializes drag and drop when mouse is dragged. */
    public void dragGestureRecognized(DragGestureEvent evt) {
    // only start drag if the source location contains an image
    if (dragInProgress) {
         return;
    }
      String sourceLocation = locationAt(evt.getDragOrigin());
      if (sourceLocation == null) {
          return;
      }
      if (!imagesByLocation.containsKey(sourceLocation)) {
          return;
      }
      ImageData image = (ImageData)imagesByLocation.get(sourceLocation);
      // This is set before startDrag so a second gesture during the drag returns early.
      // dragDropEnd or endDrag clears it.
      dragInProgress = true;
      setDraggingChildren(true);
      // Clearing pressed stops a pending long press from opening the menu once a drag has begun.
      pressed = false;
		if (SystemPreferences.isMacOs && contextMenu!=null) {
			contextMenu.setVisible(false);
		}
      evt.startDrag(DragSource.DefaultMoveDrop, //cursor for drag
        null,
        new Point(0,0), // drag offset
        new AlbumPageTransferable(image, this, sourceLocation), // image to transfer
        this);   // drag/drop event handler
    }

    /**
     * Creates a Transferable object for sending an image to another page.
     * @param dragOrigin pixel location of the pointer pressed event.
     * @return The transferrable image, or null if no image is available.
     */
    public Transferable beginDrag(Point dragOrigin) {
        if (dragInProgress) {
             return null;
        }
          String sourceLocation = locationAt(dragOrigin);
          if (sourceLocation == null) {
              return null;
          }
          if (!imagesByLocation.containsKey(sourceLocation)) {
              return null;
          }
          ImageData image = (ImageData)imagesByLocation.get(sourceLocation);
          dragInProgress = true;
          setDraggingChildren(true);
          pressed = false;
		  if (SystemPreferences.isMacOs && contextMenu!=null) {
				contextMenu.setVisible(false);
		  }
          return new AlbumPageTransferable(image, this, sourceLocation);
    }

  /** Manually clears any images that may be dragging. */
  public void endDrag(Point point) {
    selectedLocation = null;
    clearChildSelection();
    dragInProgress = false;
    setDraggingChildren(false);
    repaint();
  }
  
  public void setDraggingChildren(boolean dragging) {
  	for (AlbumPage subview: (List<AlbumPage>)subPanels) {
	    if (subview instanceof PageDesignPanel) {
	      ((PageDesignPanel) subview).setDragging(dragging);
	    }
	    else if (subview instanceof AlbumSideView) {
	      ((AlbumSideView) subview).setDragging(dragging);
	    }
    } 	
  }

    /** Install the required mouse listeners. */
    protected void addMouseListeners() {
      addMouseListener(new MouseAdapter() {
        final MatPage owner = MatPage.this;
        public void mouseClicked(final MouseEvent evt) {
          owner.setCursorType(Cursor.WAIT_CURSOR);
          // A double click on an image shows the image and opens its crop in the editor, returning
          // once the cursor is reset. On empty space, a double click opens the layout chooser.
          if (evt.getClickCount() == 2) {
          	if (!owner.controller.mainWindow.getAlbumPanel().isFullScreen()) {
          		String sourceLocation = owner.locationAt(evt.getPoint());
				    	if (sourceLocation != null) {
				        if (owner.imagesByLocation.containsKey(sourceLocation)) {
                                            owner.controller.mainWindow.showImage(owner.imagesByLocation.get(sourceLocation));
                              Long styleId = (Long)owner.cropSetIds.get(sourceLocation);

                              CropSet currentStyle = ((ImageData)owner.imagesByLocation.get(sourceLocation)).getCropSetById(styleId);
				          owner.controller.mainWindow.getEditPanel().setCropMask(currentStyle);
				          owner.setCursorType(Cursor.DEFAULT_CURSOR);
                                            return;
				        }
				  	  }
				  	  else {
				  	  	owner.showLayoutChooser();
				  	  }
           	}
           	else {
           		owner.setZoom(2);
           		ImageMain.instance.getAlbumPanel().getDesignerFrame().repaint();
           	}
          }  else if (evt.getClickCount() == 1) {
          	// A shift-click shows both sides: zoomed in when in full screen, otherwise through the
          	// album panel.
          	if (ImageMain.instance.getAlbumPanel().isFullScreen() && evt.isShiftDown()) {
          		owner.setZoom(2);
           		ImageMain.instance.getAlbumPanel().getDesignerFrame().repaint();
          	} else if (!ImageMain.instance.getAlbumPanel().isFullScreen() && evt.isShiftDown()) {
          		owner.controller.displayPage(owner.self, true); // full screen view of both sides
          	}
          }
  		  owner.setCursorType(Cursor.DEFAULT_CURSOR);

        }

        public void mouseReleased(MouseEvent evt) {
            // The popup trigger comes on press on some platforms and on release on others, so both
            // handlers check it. A control-click counts as a menu request unless a drag is
            // running.
            if (evt.isPopupTrigger() || (evt.isControlDown() && !dragInProgress)) {
                handleMouse(evt);
            } else {
                pressed = false;
            }
        }

        public void mousePressed(final MouseEvent evt) {
   		  if (evt.isPopupTrigger() || (evt.isControlDown() && !dragInProgress)) {
    			handleMouse(evt);
    		}
    		else {
    			pressed = true;
    			pressTime  = System.currentTimeMillis();
    			if (SystemPreferences.isMacOs) {
    				// a long press shows the context menu
    				new Thread(new Runnable() {
    					public void run() {
    						try {
    							Thread.sleep(400);
    						} catch(Exception e) {
    							System.err.println("COULD NOT SLEEP "+e);
    					    }
    					    // The menu opens only if the button is still down, since release
    					    // clears pressed, and no drag has started. At least 400 ms must also
    					    // have passed since the latest press, so a sleeper left from an
    					    // earlier press does not fire for a newer one.
    					    // The check and the menu run on the event dispatch thread, where the
    					    // flags are written.
    					    SwingUtilities.invokeLater(new Runnable() {
    					        public void run() {
    					    if (pressed && !dragInProgress && pressTime + 400 < System.currentTimeMillis()) {
						        handleMouse(evt);
						        repaint();
						   }
    					        }
    					    });
    					}
    				}).start();

    			}
    		}
        }
      });
    }

  /** Sets the selection at the mouse point.
   * @param position the mouse location in the window bounds.
   */
  public void moveTo(Point position) {
    boolean restore = true;
    String location = locationAt(position);
    if (null != location) {
      selectedLocation = location;
      updateChildSelection(position);
      setBackground(baseColor);
      setChildrenBackground(baseColor);
      repaint();
      restore = false;
    }
    // The page turns blue when a drop here would switch to a layout with one more location. That
    // is when it has no shapes, or every shape holds an image and page layouts are set, and a next
    // layout exists.
    if (restore && !dragInProgress) {
      if ((getShapes() == null ||
          (imagesByLocation.size() == getShapes().size()
            && pageLayouts != null)) && getLayoutList() != null) {
        setChildrenBackground(Color.blue);
        setBackground(Color.blue);
        repaint();
      }
      if (selectedLocation != null) {
        clearChildSelection();
        selectedLocation = null;
        repaint();
      }
    }
  }

  /** Updates the child views backgrounds to given color. */
  public void setChildrenBackground(Color color) {
      for (AlbumPage subview: (List<AlbumPage>)subPanels) {
        if (subview instanceof PageDesignPanel) {
          ((PageDesignPanel)subview).setBackground(color);
        }
        else if (subview instanceof AlbumSideView) {
          ((AlbumSideView)subview).setBackground(color);
        }
      }
  }

  /** Clears the specified selected location in any child designers. */
  public void clearChildSelection() {
    for (AlbumPage subview: (List<AlbumPage>)subPanels) {
      if (subview instanceof PageDesignPanel) {
        ((PageDesignPanel) subview).selectedLocation = null;
      }
      else if (subview instanceof AlbumSideView) {
        ((AlbumSideView) subview).selectedLocation = null;
      }
      subview.repaint();
    }
  }

  /** Sets the highlight location to selected point in child views. */
  public void updateChildSelection(Point position) {
      for (AlbumPage subview : (List<AlbumPage>)subPanels) {
        if (subview instanceof PageDesignPanel) {
          PageDesignPanel design = ((PageDesignPanel)subview);
          design.selectedLocation = design.locationAt(design.toLocalPoint(position));
        }
        else if (subview instanceof AlbumSideView) {
          AlbumSideView design = ((AlbumSideView)subview);
          design.selectedLocation = design.locationAt(design.toLocalPoint(position));
          design.getModel().selectedLocation = design.selectedLocation;
          design.getModel().repaint();
        }
        subview.repaint();
      }
  }

  /** Checks if the mouse position intersect an image location.
   * @param position The x, y locaiton on the mat page.
   * @return True if the position is over a page image. */
  private boolean isOverImage(Point position) {
      if (getShapes() == null) {
          return false;
      }
      // This returns true over any location shape, whether or not it holds an image.
      for (Iterator loop = getShapes().values().iterator();
          loop.hasNext(); ) {
          Shape anImage = (Shape)loop.next();
          if (anImage.contains(position)) {
              return true;
          }
      }
      return false;
  }

  /** Returns the location containing the pixel xy, searching the order list
  from its end. */
  protected String locationAt(Point xy) {
      if (getShapes() == null) {
          return null;
      }
      if (getShapes().size() ==0) {
          return null;
      }
      // Searching from the end of the order list makes the last listed location win where shapes
      // overlap.
      for (ListIterator loop = keys.listIterator(keys.size());
          loop.hasPrevious(); ) {
          String key = (String)loop.previous();
    	  Shape frame = (Shape)shapes.get(key);
    	  if (frame.contains(xy)) {
    	  	return key;
    	  }
      }
      return null;
  }

  /** Gets the order list for locations on the page. */
  public ArrayList getOrderList() {
	// This returns the live list that locationAt searches, so changes to it change hit testing.
	return keys;
  }

  /** Gets the map that provides reverse lookups for locations.*/
  public Map getLocationMap() {
	return rotations;
  }

    /**
     * Clears the selection and restores the base background colors.
     */
    public void clearContents() {
        selectedLocation = null;
        clearChildSelection();
        setBackground(baseColor);
        setChildrenBackground(baseColor);
        repaint();
    }

  /** Builds a context menu on right mouse click. */
  protected void buildContextMenu(MouseEvent evt) {
 		contextMenu = new JPopupMenu();
	  menuPoint = new Point();
	  JMenuItem item = new JMenuItem("Select Page Layout");

      item.addActionListener(new ActionListener() {
        final MatPage owner = MatPage.this;

        public void actionPerformed(ActionEvent evt) {
          owner.showLayoutChooser();
        }
      });
      contextMenu.add(item);
      String containing = locationAt(evt.getPoint());
	  if (containing != null) {
	    if (null != imagesByLocation) {
           if (imagesByLocation.containsKey(containing)) {
             item = new JMenuItem("Remove Image");
             item.addActionListener(new ActionListener() {
	            final MatPage owner = MatPage.this;
                public void actionPerformed(ActionEvent evt) {
                  owner.removeImageAtPoint(MatPage.this.menuPoint);
                }
	         });
	          contextMenu.add(item);
	        }
        }
	  }
	  item = new JMenuItem("Clear Side");
      item.addActionListener(new ActionListener() {
        final MatPage owner = MatPage.this;

        public void actionPerformed(ActionEvent evt) {
          owner.layoutPage();
        }
      });
      contextMenu.add(item);
      ActionListener insertTask = new ActionListener() {
          final MatPage owner = MatPage.this;

          public void actionPerformed(ActionEvent evt) {
            owner.setCursorType(Cursor.WAIT_CURSOR);
            owner.validateLayout();
            owner.setCursorType(Cursor.DEFAULT_CURSOR);
        }
      };
	  JMenuItem insertMat = new JMenuItem("Insert Side");
      insertMat.addActionListener(insertTask);
      contextMenu.add(insertMat);
      ActionListener removeTask = new ActionListener() {
        final MatPage owner = MatPage.this;
        public void actionPerformed(ActionEvent evt) {
          owner.setCursorType(Cursor.WAIT_CURSOR);
          owner.repaintAll();
          owner.setCursorType(Cursor.DEFAULT_CURSOR);
        }
      };
	  JMenuItem removeMat = new JMenuItem("Remove Side");
      removeMat.addActionListener(removeTask);
      contextMenu.add(removeMat);
	  if (ImageMain.labFlag) {
            JMenuItem composite = new JMenuItem("Composite Designer");
            composite.addActionListener(new ActionListener() {
        			final MatPage owner = MatPage.this;
              public void actionPerformed(ActionEvent evt) {
                owner.controller.mainWindow.openProofOrdering();
              }
      		});
            contextMenu.add(composite);
      }
      JMenu fullScreenItem = new JMenu("View Full Screen");
      JMenuItem fullSingle = new JMenuItem("Selected Side");
      fullSingle.addActionListener(new ActionListener() {
				final MatPage owner = MatPage.this;

        public void actionPerformed(ActionEvent evt) {
          owner.controller.displayPage(owner.self, false);
        }
      });
      fullScreenItem.add(fullSingle);
      JMenuItem fullDouble = new JMenuItem("Both Sides (Shift + Click)");
      fullDouble.addActionListener(new ActionListener() {
				final MatPage owner = MatPage.this;

        public void actionPerformed(ActionEvent evt) {
          owner.controller.displayPage(owner.self, true);
        }
      });
      fullScreenItem.add(fullDouble);
      contextMenu.add(fullScreenItem);
	  JMenuItem pageMenu = new JMenuItem("Move To");
	  pageMenu.addActionListener(new ActionListener() {
		   final MatPage owner = MatPage.this;
		   public void actionPerformed(ActionEvent evt) {
		   	owner.controller.processLastPage();
		   }
      });
      contextMenu.add(pageMenu);
  }

    /**
     * Shows the context menu for a mouse event.
     * @param e the mouse event that triggered the menu.
     */
    public void handleMouse(MouseEvent e) {
        synchronized(controller) {
            // The menu is rebuilt for each event so its items match the location under the
            // pointer. menuPoint is set after the build because the build replaces it, and Remove
            // Image reads it when chosen.
            buildContextMenu(e);
            contextMenu.show(e.getComponent(), e.getX(), e.getY());
            menuPoint.setLocation(e.getX(), e.getY());
            controller.selectedPage = this;
        }
    }

  /** Handles drawing shape outlines and images.*/
  public void drawShapes(Graphics2D g2) {
    if (getShapes() != null) {
      Rectangle visible = getVisibleRect();
      Rectangle bounds = new Rectangle(getPageSize());
      Shape innerShape = null;
      g2.setColor(Color.lightGray);
      Shape imageBounds = null;
      AffineTransform oldTransform = null;
      // fill areas with no selected images in background color
      if (imagesByLocation.size() != getShapes().size()) {
        // Each empty location is filled light gray under its own rotation.
        for (Iterator loop = getShapes().entrySet().iterator(); loop.hasNext(); ) {
          Map.Entry mapEntry = (Map.Entry)loop.next();
          if (!imagesByLocation.containsKey(mapEntry.getKey())) {
            imageBounds = (Shape)mapEntry.getValue();
            oldTransform = applyRotation((String)mapEntry.getKey(), imageBounds.getBounds(), g2);
            g2.fill(imageBounds);
            if (oldTransform != null) {
              g2.setTransform(oldTransform);
            }
          }
        }
      }
      // fill selected area in selection color
      if (selectedLocation != null) {
        innerShape = (Shape)getShapes().get(selectedLocation);
        if (innerShape != null) {
          g2.setColor(highlightColor);
          oldTransform = applyRotation(selectedLocation, innerShape.getBounds(), g2);
          g2.fill(innerShape);
          if (oldTransform != null) {
            // restore default state
            g2.setTransform(oldTransform);
          }
        }
      }
      BufferedImage toDraw = null;
      Rectangle2D imageSize = null;

      for(Iterator loop2 = imagesByLocation.entrySet().iterator(); loop2.hasNext(); ) {
        Map.Entry mapEntry = (Map.Entry)loop2.next();
        imageSize = (Rectangle2D)boundsByLocation.get(mapEntry.getKey());
        // reset clip in this graphics context
        g2.setClip(null);
        Shape curShape = (Shape)getShapes().get(mapEntry.getKey());
        if (curShape != null) {
          oldTransform = applyRotation((String)mapEntry.getKey(), curShape.getBounds(), g2);
          // set clip to the bounds of the associated shape
          g2.clip(curShape);
        }
        // The visible-rectangle clip is applied without the rotation, so the transform is restored
        // before it and applied again after it.
        if (oldTransform != null) {
          g2.setTransform(oldTransform);
        }
        // and clip to the visible rectangle
        g2.clip(visible);
        if (oldTransform != null) {
          // apply the rotation again
          applyRotation((String)mapEntry.getKey(), curShape.getBounds(), g2);
        }
        g2.clip(bounds);
        ImageData image = (ImageData)mapEntry.getValue();
          CropSet currentStyle = image.getCropSetById((Long)cropSetIds.get(mapEntry.getKey()));
          // The thumbnail variant shows the crop state: resolution checked takes precedence, then
          // locked, else the plain thumbnail.
          if (currentStyle.isResolutionChecked()) {
          	toDraw = ((ImageData)mapEntry.getValue()).getThumbnailAltA();
          }
          else if (currentStyle.isLocked()) {
            toDraw = ((ImageData)mapEntry.getValue()).getThumbnailAltB();
          }
          else {
             toDraw = ((ImageData)mapEntry.getValue()).getThumbnail();
          }
          // A rotated crop is drawn into the shape's bounds. Any other image is drawn at its
          // whole-thumbnail rectangle and clipped to the shape, so it is not drawn when it has no
          // bounds entry.
          if (currentStyle.isRotated()) {
            double aspectRatio = currentStyle.computeAspectRatio(
            image.getSize());
            BufferedImage rotated = currentStyle.cropImage(toDraw, aspectRatio);
            g2.drawImage(rotated,
                        (int)curShape.getBounds().getX(),
                        (int)curShape.getBounds().getY(),
                        (int)curShape.getBounds().getWidth(),
                        (int)curShape.getBounds().getHeight(),
                         this);
          }
          else {
            if (imageSize != null) {
              g2.drawImage(toDraw,
                        (int)imageSize.getX(),
                        (int)imageSize.getY(),
                        (int)imageSize.getWidth(),
                        (int)imageSize.getHeight(),
                         this);
            }
          }
          if (oldTransform != null) {
            // reset the state of the context to original translation
            g2.setTransform(oldTransform);
          }
      }
      paintHighlights(g2);
        // The selection outline is drawn last so no image covers it.
        if (innerShape != null) {
          oldTransform = applyRotation(selectedLocation, innerShape.getBounds(), g2);
      // fill the selected area on Mac
  	  if (SystemPreferences.isMacOs && this instanceof AlbumMatPage) {
  	    g2.setColor(highlightColor);
  	    g2.fill(innerShape);
  	  }
	  	  g2.setColor(Color.yellow);
	    	  g2.setStroke(new BasicStroke(2.0f));
          g2.draw(innerShape);

          if (oldTransform != null) {
            // restore prior transform
            g2.setTransform(oldTransform);
          }
        }
    }
  }

  /** Draws the bordered locations that have no image. */
  protected void paintHighlights(Graphics2D g2) {
    if (bordered.size() > 0) {
      Iterator iter = bordered.iterator();
      Object key = null;
      Shape border = null;
      while (iter.hasNext()) {
        key = iter.next();
        // Bordered keys without a shape, or already holding an image, are skipped.
        if ((!getShapes().containsKey(key)) ||
            imagesByLocation.containsKey(key)) {
          continue;
        }
        border = (Shape)getShapes().get(key);
        g2.setColor(Color.lightGray);
        g2.fill(border);
        g2.setColor(Color.black);
        g2.draw(border);
      }
    }
  }

  /**
   * Creates a random id for tracking page images.
   * @return an id from a random number and the current clock time.
   */
  public static String createId() {
    return String.valueOf(Math.random() * System.currentTimeMillis());
  }

  /** Lays out this page with the given shapes and layout id.
    @param mats the shapes of the new layout.
    @param layoutId the identifying layout id.*/
  public void addElement(Map mats, String layoutId) {
    addImageWithCrop(mats, layoutId, null);
  }

  /** Lays out this page with the given shapes and layout id, keeping the
    current images and adding the given image.
    @param mats the shapes of the new layout.
    @param layoutId the identifying layout id.
    @param image The image to auto-include, or null if not needed.*/
  public void addImageWithCrop(Map mats, String layoutId, ImageData image) {
    // Only this page is searched for the image. A null image skips the question.
    if (imagesByLocation.values().contains(image)) {
        int optionSel = -1;
        Object[] options = {"Cancel",
                            "OK"};
        // Closing the dialog returns -1, which is not the Cancel index, so the image is still
        // added.
        if (controller.mainWindow.getAlbumPanel().isFullScreen()) {
            optionSel = JOptionPane.showOptionDialog(
                controller.mainWindow.getAlbumPanel().getDesignerFrame(),
                "<html><p>Image: " + image.getName3()
                + " </p><p> has already been used in this album. Press OK to continue </p>"
                + "<p>adding this image, or Cancel if you do not wish to add it.</p></html>",
                "Duplicate Image",
                JOptionPane.YES_NO_OPTION,
                JOptionPane.WARNING_MESSAGE,
                null,
                options,
                options[1]);
        } else {
            optionSel = JOptionPane.showOptionDialog(
                controller.mainWindow,
                "<html><p>Image: " + image.getName3()
                + " </p><p> has already been used in this album. Press OK to continue </p><p>adding this image, "
                + "or Cancel if you do not wish to add it.</p></html>",
                "Duplicate Image",
                JOptionPane.YES_NO_OPTION,
                JOptionPane.WARNING_MESSAGE,
                null,
                options,
                options[1]);
        }
        // the first option is Cancel
        if (optionSel == 0) {
            return;
        }
    }
    // Every image's order is removed here, because setAllLists adds one order for each image it
    // places again.
    updateAllOrders(); // update current orders before adding image
    if (layoutId != null && !layoutId.equals("") && controller != null) {
      String secondPage = controller.getCatalog().findSuffixValue(layoutId,
      "Pages");
      // A layout whose "Pages" value is "2" spans two sides. It is handed to the album panel
      // before any shapes are loaded on this page.
      if (secondPage != null && "2".equals(secondPage)) {
            controller.insertPanorama(this, layoutId, mats, image);
            return;
      }
    }
    loadShapes(mats);
    setTitle(layoutId);
	// The current images go in as the replace list. confirmDuplicateImage checks that list for the
	// image, so placing them again raises no duplicate question.
	ArrayList items = new ArrayList(imagesByLocation.values());
	if (image != null) {
        // The placeholder key only puts the new image into the value list that setAllLists reads
        // when given null. setAllLists clears the map, so the key does not last. The new image has
        // no crop id yet, so it gets a fresh crop.
        putImage("AddThisData", image);
    }
    setAllLists(null, null, items, null, null);
    refreshDisplays();
    repaint();
    updateView();
  }

  /**
   * Sets the layout id of this page and updates the tool tip.
   * @param pageKey the layout id of this view.
   */
  public void setTitle(String pageKey) {
	this.title = pageKey;
	// A null title clears the id only once a controller exists; an empty title keeps the previous
	// id.
	if (title != null) {
	    if (!title.equals("") && controller != null) {
	        matId = controller.getCatalog().findSuffixValue(title, "ID");
	    }
	} else {
	   if (controller != null) {
	       matId = "";
	   }
	}
	// The tooltip is left as it was when the id lookup returns null.
	if (matId != null) {
	  this.setToolTipText(pageLabel + " " + matId);
	}
  }

  /** Gets the human readable id associated with this page or null. */
  public String getMatIdText() {
    return matId;
  }

  /** Sets the one-based index of this page.
   * @param matNum the one-based index of this page within the album.
   */
  public void setIndex(int matNum) {
    // Zero or a negative number leaves the previous label.
    if (matNum > 0) {
      pageLabel = "#" + String.valueOf(matNum);
    }
  }

  /**
   * Gets the text that displays when hovering over this object.
   */
  public String getToolTipText(MouseEvent evt) {
      String imageLoc = null;
      if (evt != null) {
        imageLoc = locationAt(evt.getPoint());
      }
	    String tip = pageLabel;
	    if (this.matId != null && !"".equals(matId)) {
	      tip += " Mat ID: " + matId;
	    }
	    if (evt != null && imageLoc != null ) {
          ImageData currentImage = (ImageData)imagesByLocation.get(imageLoc);
          if (currentImage == null) {
            return tip;
          }
          // Over an image, the tip is the image name alone, without the page label.
          return currentImage.getName3();
        }
	    return tip;
  }

  /**
   * Removes all images and the layout from this page.
   */
  public void layoutPage() {
    setCursorType(Cursor.WAIT_CURSOR);
    clearAllImages(false);
    addElement((Map) null, (String) null);
    repaint();
    setCursorType(Cursor.DEFAULT_CURSOR);
  }

  /**
   * Updates the mouse / graphics cursor to the given type.
   * @param cursorType The mouse cursor type constant.
   */
  protected void setCursorType(int cursorType) {
      if (ImageMain.instance.getAlbumPanel().isFullScreen()) {
      	ImageMain.instance.getAlbumPanel().getDesignerFrame().setCursor(new Cursor(cursorType));
      } else {
      	ImageMain.instance.setCursor(new Cursor(cursorType));
      }
      controller.setCursor(new Cursor(cursorType));
      // Every WAIT call must be followed by a DEFAULT call, because only DEFAULT turns the album
      // builder menus back on.
      if (cursorType == Cursor.WAIT_CURSOR) {
      	ImageMain.instance.getAlbumPanel().setMenusEnabled(false);
      } else if (cursorType == Cursor.DEFAULT_CURSOR) {
      	ImageMain.instance.getAlbumPanel().setMenusEnabled(true);
      }
  }
  
  /**
   * Shows a confirmation message.
   * @param message The dialog message
   * @param title The dialog title
   * @return True if the user chose OK.
   */
 protected boolean confirmDialog(String message, String title) {
 	int result = JOptionPane.showOptionDialog(dialogOwner.activeFrame, 
                                    message,
                                    title, 
                                    JOptionPane.OK_CANCEL_OPTION, 
                                    JOptionPane.WARNING_MESSAGE,
                                    null,
                                    null,
                                    null);
     // Closing the dialog counts as Cancel.
     return (result == JOptionPane.OK_OPTION) ? true : false;
 }

  /**
   * Inserts a side after this page, asking for confirmation when the album
   * is full or a panorama would be split.
   */
  public void validateLayout() {
    boolean confirmInsert = true;
    if (confirmInsert && (controller.isFull())) {
      confirmInsert = confirmDialog(maxPagesWarning, capacityTitle);
    }
    // The panorama question is asked only if the capacity question was confirmed.
    if (confirmInsert && (controller.hasOpenSpreadAfter(this))) {
      confirmInsert = confirmDialog(panoramaWarning, insertMatTitle);
    }
    if (confirmInsert) {
      controller.insertPageAndRefresh(this);
    }
  }

  /**
   * Removes this side from the album, asking for confirmation when a
   * panorama would be split.
   */
  public void repaintAll() {
      boolean confirmRemove = true;
      if (controller.hasOpenSpreadAfter(this)) {
          confirmRemove = confirmDialog(panoramaWarning, removeMatTitle);
      }
      if (confirmRemove) {
          clearAllImages(false);
          controller.selectPage(this);
      }
  }

  /**
   * Constructs or shows the size chooser mat dialog.
   */
  protected void showLayoutChooser() {
    // One chooser is kept on the album panel and reopened for whichever page asks.
    if (controller.settings == null) {
      controller.settings = new MatChooser(
        self, controller, imagesByLocation.size(), getTitle());
    }
    else {
      controller.settings.reopen(imagesByLocation.size(),
        getTitle(), this);
    }
  }

  /**
   * Sets the page layouts, or the defaults of the album panel if none are given.
   * @param pageStyles Page layouts keyed by image count.
   */
  public void setColors(Map pageStyles) {
	  if (pageStyles != null) {
      pageLayouts = pageStyles;
	  } else {
      pageLayouts = controller.getMatDefaults();
	  }
  }

  /**
   * Gets the layout list for one more image than the page holds.
   * @return the layout list, or null if there is none.
   */
  protected List getLayoutList() {
    // Layouts are keyed by image count. Each list holds the layout id at index 0 and the shape map
    // at index 1, as addImageAt reads it.
    if (pageLayouts.containsKey(
          new Integer(imagesByLocation.size() + 1))) {
      return (List)pageLayouts.get(
        new Integer(imagesByLocation.size() + 1));
    }
    return null;
  }

  /** Constructs a new view that shows this mat.
   * @param size The new preview size.
   * @param scale The new scale size.
   * @param isRight True to keep the view as the subpanel of this mat.
   */
  public AlbumPageView resize(Dimension size, Dimension scale, boolean isRight) {
	  MatPanel newView = new MatPanel(controller, this,
	    this.getPreferredSize(), size,
	    new Dimension(scale.width + this.getOffset().width,
	       scale.height + this.getOffset().height),
	   this.getBaseSize(), this.getBackground());
      if (isRight) {
	    // A right view keeps at most one subpanel, replacing the old one.
	    if (subPanels.size() < 1) {
          subPanels.add(newView);
        } else {
		  subPanels.remove(0);
          subPanels.add(newView);
        }
      }
      // The crop id map is shared, not copied, so the new view sees later changes.
      newView.cropSetIds = cropSetIds;
      updateSubPanels(newView);
	  return newView;
  }

  /** Removes a view from this mat's list of subpanels.
   * @param pageView the page view to remove.
   */
  public void removeSubview(AlbumPageView pageView) {
    subPanels.remove(pageView);
  }

  /** Updates the given view or all subviews if none is given.
   * @param subPanel the view to update, or null.
   */
  public void updateSubPanels(AlbumPageView subPanel) {
    Map boundsCopy = new HashMap();
    for (Iterator loop = boundsByLocation.entrySet().iterator();
      loop.hasNext(); ) {
      Map.Entry mapEntry = (Map.Entry)loop.next();
      // getBounds rounds outward to whole pixels. The copies keep subviews from changing
      // boundsByLocation.
      boundsCopy.put(mapEntry.getKey(),
        new Rectangle(
          ((Rectangle2D)mapEntry.getValue()).getBounds()));
    }
    // tell all subpanels about style data
    if (subPanel == null) {
      for (Iterator loop = subPanels.iterator(); loop.hasNext(); ) {
        AlbumPageView aView = (AlbumPageView)loop.next();
        aView.loadStyles(
          controller.lookupMat(getTitle()), imagesByLocation, boundsCopy);
      }
    }
    else {
      subPanel.loadStyles(controller.lookupMat(getTitle()),
        imagesByLocation, boundsCopy);
    }
  }

  /** Notifies the subpanels of this page and a partner page.
   * @param location1 location on this page.
   * @param partner the other page.
   * @param location2 the location on the other page.
   */
  private void notifyPair(String location1, MatPage partner, String location2) {
    notifySubPanels(location1);
    partner.notifySubPanels(location2);
  }

  /** Tells all subpanels about a changed location.
   * @param location the changed location.
   */
  public void notifySubPanels(String location) {
    for (Iterator loop = subPanels.iterator(); loop.hasNext(); ) {
      AlbumPageView aView = (AlbumPageView)loop.next();
      aView.evictCachedImage(location);
    }
  }

  /**
   * Shows this page alone or with its partner page.
   * @param pageSize 1 for a single side, any other value for both sides.
   */
  public void setZoom(int pageSize) {
    if (pageSize == 1) {
    	  controller.displayPagePair(self, false);
    } else {
        controller.displayPagePair(self, true);
    }
  }
  

  /** Updates the highlight color based on the current background. */
  protected void updateHighlightColor() {
    // The check is by reference, so only the Color.gray constant itself selects the dark
    // highlight.
    if (baseColor == Color.gray) {
      highlightColor = Color.darkGray;
    }
    else {
      highlightColor = Color.gray;
    }
  }
  
 
 /**
  * Adds the data at the position in the mat
  * @param data The data to add
  * @param position The mouse position in local coordinates
  */
  public void itemsDropped(ArrayList data, Point position) {
     if (data == null) return;
     // Only the first item is used, and the list must not be empty.
     ImageData image = (ImageData)data.get(0);
     if (image.isTrash() ) {
       SwingUtils.showMessageLater(this, "<html>Please take the image out of the trash "+
		                             "<p>before adding it to an album.", "Remove From Trash", JOptionPane.WARNING_MESSAGE);
		 clearContents();
		 return;
	}
	 addImageAt(image, position, null, null);
  }

  /**
   * Adds an image at the position in the mat page.
   * @param image The dropped image
   * @param position The mouse position in local coordinates
   * @param sourceName The source page id, or null
   * @param location The source location, or null
   */
  public void imageDropped(ImageData image, Point position, String sourceName, String location) {
    addImageAt(image, position, sourceName, location);
  }
  
  /**Adds an image at the position in the mat page. The target location is
   * optional, and is used to move images instead of insert them.
   * @param image The image to add or move
   * @param position The position of the drop point
   * @param sourceKey The source page id, or null, to add as a new image
   * @param targetLocation The source location, or null to add as a new image
   */
  public void addImageAt(ImageData image, Point position, String sourceKey, String targetLocation) {

     boolean samePage = false;
     if (sourceKey != null) {
    	samePage = sourceKey.equals(matKey);
     }
     // The drop switches to the layout for one more image in two cases. One is a page with no
     // shapes. The other is a full page where the drop is not over a location and not from this
     // page. The paired page type never switches.
     if (!(this instanceof AlbumMatPage) && (getShapes() == null || (imagesByLocation.size() == getShapes().size() && !isOverImage(position) && !samePage))) {
        // the page is full, so switch to a layout with one more location
        ArrayList layoutList = (ArrayList)getLayoutList();
        // If no layout exists for one more image, the drop does nothing except clear the
        // selection.
        if (layoutList != null) {
          // An image from a page is held in pendingDrop and null is passed instead. After the new
          // layout is set, setAllLists moves it from its source page rather than adding a copy.
          if (sourceKey != null) {
            pendingDrop[0] = image;
            pendingDrop[1] = sourceKey;
            image = null;
          }
    	  addImageWithCrop((Map)layoutList.get(1), (String)layoutList.get(0), image);
        }
     }
     else if (getShapes() != null) {
       String droppedPos = null;
       // Within this page and with no source location, the image is found by identity. If it sits
       // at several locations, the last one in iteration order is taken.
       if (samePage && targetLocation == null) {	
          for (Iterator loop = this.imagesByLocation.entrySet().iterator();
            loop.hasNext(); ) {
              Map.Entry mapEntry = (Map.Entry)loop.next();
              if ((ImageData)mapEntry.getValue() == image) {
                droppedPos = (String)mapEntry.getKey();
              }
          }
      }
      else {
        droppedPos = targetLocation;
      }
      String containing = locationAt(position);
      if (null != containing) {
        // Dropping an image back on its own location changes nothing.
        if (droppedPos != null && samePage && droppedPos.equals(containing)) {
          if (this instanceof AlbumMatPage) {
            ((AlbumMatPage)this).partner.selectedLocation = null;
          }
          clearChildSelection();
          selectedLocation = null;
          return;
        }
        // A drop from a page moves or swaps the image; a drop from anywhere else adds it as a new
        // image.
        if (sourceKey != null) {
          placeImageFromPage(image, containing, sourceKey, droppedPos);
        }
        else {
          setImage(image, containing);
        }
        controller.onImageUpdateWithMeta(image, 
           image.getCropSetById((Long)cropSetIds.get(containing)));
      }
    }
    clearContents();
  }

  /**
   * Adds an image to a page at the given position
   * @param image The image to add
   * @param position The position drop point reference
   * @param sourceKey The key of the source page
   */
  protected void placeImageAt(ImageData image, String position, String sourceKey) {
      placeImageFromPage(image, position, sourceKey, null);
  }

  /**
   * Adds an image to a page at the given position.
   * @param image The image to add
   * @param position The position drop point reference
   * @param sourceKey The key of the source page
   * @param sourceLocation The key of the location to remove from.
   */
  protected void placeImageFromPage(ImageData image, String position, String sourceKey, String sourceLocation) {
     MatPage sourcePage = controller.findPageById(sourceKey);
     String removeFrom = sourceLocation;
     // Without a source location, the image is found by equals, and the last matching location
     // wins.
     if (removeFrom == null) {
       for (Iterator loop = sourcePage.imagesByLocation.entrySet().iterator();
          loop.hasNext(); ) {
          Map.Entry mapEntry = (Map.Entry)loop.next();
          if (mapEntry.getValue().equals(image)) {
            removeFrom = (String)mapEntry.getKey();
          }
        }
    }
    // An occupied target swaps the two images; an empty one receives the moved image.
    if (imagesByLocation.containsKey(position)) {
      addPageWith(position, image, sourcePage, removeFrom, (ImageData)imagesByLocation.get(position));
    }
    else {
      addPage(position, image, sourcePage, removeFrom, false, false);
    }
  }

  /** Adds an image file to the given location, replacing any image that
   * may exist there.
   * @param image The image to location.
   * @param location The location key to add the image for.
   */
  public void setImage(ImageData image, String location) {
    setImageFlipped(image, location, false);
  }

  public void setImageFlipped(final ImageData image, final String location, boolean corrected) {
    // The resolved size id has three outcomes. Null asks the user to pick a size. "AlreadyInAlbum"
    // asks whether to add a duplicate. Any other value is the size id used for the order.
    String related = controller.resolveImageIdChecked(
        (String)getSizeLabels().get(location),
        matKey, location, image.getStorageKey(), corrected);
    if (null == related) {
        new CorrelateSizeDialog(this, controller,
        (String)getSizeLabels().get(location),
          image, location, matKey, "AddImage", null);
    } else if (related.equals("AlreadyInAlbum")) {
      // show dialog notifying and offering option to continue
      SwingUtilities.invokeLater(new Thread(new Runnable() {
        // OK adds the image again with the corrected flag set. Cancel or closing the dialog leaves
        // the location as it was.
        public void run() {
        Object[] options = {"Cancel",
                            "OK"};
        int optionSel = -1;
        if (controller.mainWindow.getAlbumPanel().isFullScreen()) {
            optionSel = JOptionPane.showOptionDialog(
              controller.mainWindow.getAlbumPanel().getDesignerFrame(),
              "<html><p>This image has already been used in this album. Press OK to continue </p><p>"+
              "adding the image, or Cancel if you do not wish to add this image.</p></html>",
            "Duplicate Image",
            JOptionPane.YES_NO_OPTION,
            JOptionPane.WARNING_MESSAGE,
            null,
            options,
            options[1]);
        } else {
            optionSel = JOptionPane.showOptionDialog(
              controller.mainWindow,
              "<html><p>This image has already been used in this album. Press OK to continue </p><p>"+
              "adding the image, or Cancel if you do not wish to add this image.</p></html>",
              "Duplicate Image",
              JOptionPane.YES_NO_OPTION,
              JOptionPane.WARNING_MESSAGE,
              null,
              options,
              options[1]);
        }
        // the second option is OK
        if (optionSel == 1) {
          setImageFlipped(image, location, true);
          return;
        }
        self.repaint();
        self.updateSubPanels(null);
        }
        }));
    } else {
      if (imagesByLocation.containsKey(location)) {
        // The replaced image's order and crop are removed first. When the location had an
        // uncorrelated order, it is filed again under the new size id.
        if (controller.loadUncorrelatedOrders().containsKey(
              matKey + location)) {
          // copy uncorrelated data to replacing location
          removeImage(location);
          String oldKey = matKey + location;
          controller.putUncorrelated(related, location, matKey);
        }
        else {
          removeImage(location);
        }
      }
      putImage(location, image);
      layoutCropFor(image, location);
      PrintSize info = null;
      // The print size is looked up by the size id first, then by its mirrored key.
      if (controller.getImageMap().containsKey(related)) {
         info = (PrintSize)controller.getImageMap().get(related);
      }
      else {
         info = (PrintSize)controller.getImageMap().get(controller.mirrorSizeKey(related));
      }
      CropSet currentCrop = image.getCropSetById((Long)cropSetIds.get(location));
      // A crop below the minimum resolution returns here without an order. confirmPrintArea later
      // adds the order, resizes the crop, or removes the image, as the user chooses.
      if (currentCrop != null && info != null && !meetsMinimum(currentCrop, info, image.getSize(), image)) {
        confirmPrintArea(info, currentCrop, image, location, related);
        return;
      }
      addImage(image, related, 1, location);
      updateSubPanels(null);
      updateView();
    }
    if (controller.mainWindow.getAlbumPanel().isFullScreen()) {
        controller.refreshCurrentPage();
        controller.mainWindow.getAlbumPanel().getDesignerFrame().repaint();
    }
  }

  /** Checks if the specified crop set meets the minimum resolution of the print size.
   * @return True if no resolution check is required, or the crop meets the minimum. */
  protected boolean meetsMinimum(CropSet cropSet, PrintSize printSize, Dimension imageSize, ImageData image) {
    // When no check is required, or the image is a template, this always passes. Otherwise a
    // missing crop or print size fails the check.
    if (!controller.mainWindow.getProject().shouldCheckResolution() || image.isTemplate()) {
      return true;
    }
    boolean fits = false;
    if (printSize != null && cropSet != null) {
        fits = printSize.fits(cropSet.toPixelSize(imageSize), cropSet.getType());
    }
    return fits;
  }

  /** Builds the minumum resolution warning message. 
   * @param printSize The current print size being ordered.
   * @param cropSet The current crop on the image.
   * @param image The image to check.
   * @return An object array <message, buttons, true if the crop can be set to the minimum size>. */
  private Object[] buildMinResolutionWarning(PrintSize printSize, CropSet cropSet, ImageData image) {
    String message = "";
    String [] buttons = new String[2];
    String pixelSize = "";
    // Crop type 2 shows the minimum as width x height; any other type shows it as height x width.
    if (cropSet.getType() == 2) {
      pixelSize = String.valueOf(printSize.getMinResolution().width) + "x" + String.valueOf(printSize.getMinResolution().height);
    }
    else {
      pixelSize = String.valueOf(printSize.getMinResolution().height) + "x" + String.valueOf(printSize.getMinResolution().width);
    }
    Boolean canResize = null;
    // If the full image meets the minimum, enlarging the crop can reach it, so the first button
    // offers the resize. Otherwise the first button cancels.
    if (printSize.fits(image.getSize(), cropSet.getType())) {
      message = "<html>NOTE: The print area you are attempting to order, specified by <p>"+
                                 "your existing Crop Mask for image " + image.getName3() + "<p>" +
                                 "does not meet the minimum resolution of " + pixelSize + " <p>"+
                                 "recommended by your lab for making the " + printSize.getDescription() + " print used <p>"+
                                 "by this album mat. If you choose to continue adding this image <p>"+
                                 "without enlarging the Crop Mask, there is a chance the print quality <p>"+
                                 "may suffer. You can set the Crop Mask to the recommended minimum <p>"+
                                 "size by pressing the \"Set to min size\" button, or press the <p>"+
                                 "\"Continue\" button to leave the Crop Mask as is currently specified.";
      buttons[0] = "Set to min size";
      buttons[1] = "Continue";
      canResize = new Boolean(true);
    }
    else {
      message = "<html>NOTE: The high resolution file of image " + image.getName3() + "<p>" +
                                 "does not meet the minimum resolution of " + pixelSize + " <p>"+
                                 "recommended by your lab for making the " + printSize.getDescription() + " print used <p>"+
                                 "by this album mat. If you choose to continue adding this image <p>"+
                                 "there is a chance the print quality may suffer. Press the \"Cancel\" <p>"+
                                 "button to cancel adding the image, or press the \"Continue\" button <p>"+
                                 "to add this image.";
      buttons[0] = "Cancel";
      buttons[1] = "Continue";
      canResize = new Boolean(false);
    }
    return new Object[]{message, buttons, canResize};
  }

  /** Warns the user about a low-resolution crop and adds the image as chosen.
   * @param printSize The size of the print effected by the crop.
   * @param cropSet The crop being added.
   * @param image The image being added.
   * @param location The location on the page the image is being added.
   * @param altPage The resolved size id of the location.
   */
  protected void confirmPrintArea(final PrintSize printSize, final CropSet cropSet,
  final ImageData image, final String location, final String altPage) {
    // invokeLater only calls run() on the event dispatch thread; the Thread wrapper is never
    // started.
    SwingUtilities.invokeLater(new Thread(new Runnable() { public void run() {
    Object[] showWarning = buildMinResolutionWarning(printSize, cropSet, image);
    String message = (String)showWarning[0];
    String [] buttons = (String[])showWarning[1];
    boolean canResize = ((Boolean)showWarning[2]).booleanValue();
    JFrame parent = null;
    if (controller.mainWindow.getAlbumPanel().isFullScreen()) {
        parent = controller.mainWindow.getAlbumPanel().getDesignerFrame();
    } else {
        parent = controller.mainWindow;
    }
    // The first button or closing the dialog (-1) has two outcomes. With no resize possible, the
    // image is removed. Otherwise the crop is set to the minimum and laid out again before the
    // order is added.
    int optionSel = SwingUtils.showOptionDialogDontShowProject(parent,
      message,
      "Print area too small",
      JOptionPane.YES_NO_OPTION,
      JOptionPane.INFORMATION_MESSAGE,
      null,
      buttons,
      buttons[1]);
    // the second option is Continue
    if (optionSel == 1) {
      addImage(image, altPage, 1, location);
      repaint();
      updateView();
      controller.onImageUpdateWithMeta(image, image.getCropSetById((Long)cropSetIds.get(location)));
      return;
    }
    else if (!canResize){
      // remove crop and cropset if present
      detachImage(location, true);
      repaint();
      return;
    } 
    else {
      // set the crop to the minimum size
      cropSet.fitToSize(image.getSize(), printSize.getMinResolution());
      // This recomputes the drawn bounds from the resized crop; without it the page would keep
      // drawing the old framing.
      setTextStyle(image.getStorageKey(), cropSet);
      addImage(image, altPage, 1, location);
      repaint();
      updateView();
      controller.onImageUpdateWithMeta(image, image.getCropSetById((Long)cropSetIds.get(location)));
    }
    }
 }));
  }

    /**
     * Lays out again the image that uses the changed crop set.
     * @param imagePath the storage key of the image
     * @param cropSet the changed crop set
     */
    public void setTextStyle(String imagePath, CropSet cropSet) {
        String location = null;
        ImageData image = null;
        for (Iterator loop = this.imagesByLocation.entrySet().iterator();
            loop.hasNext(); ) {
            Map.Entry clickedImage = (Map.Entry)loop.next();
            image = (ImageData)clickedImage.getValue();
            // Both the storage key and the crop set id must match, and only the first match is
            // laid out again. Every image location is expected to have a crop id here.
            if (!image.getStorageKey().equals(imagePath)) continue;
            Long styleId = (Long)this.cropSetIds.get(clickedImage.getKey());
            if (styleId.longValue() != cropSet.getCropSetId()) {
                continue;
            }
            location = (String)clickedImage.getKey();
            // recompute style and repaint
            boundsByLocation.remove(location);
            layoutCrop(image, (String)clickedImage.getKey(), cropSet);
            notifySubPanels(location);
            repaint();
            updateView();
            break;
        }
    }

  /** Generates a crop area map for the specified location, adding an entry
   * to the list of crop bounds.
   * @param image the image to lay out.
   * @param location the location on the page where the image goes.
   */
  protected void layoutCropFor(ImageData image, String location) {
    layoutCrop(image, location, null);
  }

  /**
   * Updates the image location in the image and crop bounds maps.
   * @param image the image to lay out.
   * @param location the location of the image.
   * @param crop the crop to lay out, or null to find or create one.
   */
  protected void layoutCrop(ImageData image, String location, CropSet crop) {
    if (getShapes() == null) {
        return;
    }
    if (getShapes().get(location) == null) {
      return;
    }
    Rectangle2D frame = ((Shape)getShapes().get(location)).getBounds2D();
    double imageWidth = image.getThumbnail().getWidth();
    double imageHeight = image.getThumbnail().getHeight();
    double cropWidth = frame.getWidth();
    double cropHeight = frame.getHeight();
    double cropX = frame.getX();
    double cropY = frame.getY();
    double offsetX = -1;
    double offsetY = -1;
    double scaleX = -1;
    double scaleY = -1;
    // With no crop given, the location's crop set is found or derived. It is then added to the
    // image, saved and recorded in cropSetIds before its rect is read below.
    if (crop == null) {
      crop = findCropSet(image, location);
      applyCropSet(crop, image, location);
    }
    Rectangle2D existingCrop = crop.getCropRect();
    double existingHeight = existingCrop.getHeight();
    double existingWidth = existingCrop.getWidth();
    double fitWidth;
    double fitHeight;
    // The crop is scaled to cover the frame, not to fit inside it. Its pixel aspect is the crop
    // rect's width and height times the thumbnail size, which treats the crop rect as fractions of
    // the thumbnail. When that aspect is narrower than the frame, the width is matched and the
    // height overflows. Otherwise the height is matched and the width overflows. drawShapes clips
    // the overflow to the location shape. All values are doubles, so a zero height gives infinity
    // or NaN rather than an exception.
    if ((existingWidth * imageWidth)/(existingHeight * imageHeight) <
         cropWidth / cropHeight) {
      fitWidth = cropWidth;
      // height by ratio of widths
      fitHeight = cropWidth * ((existingHeight * imageHeight) /
                            (existingWidth * imageWidth));
    }
    else {
      fitWidth = cropHeight * ((existingWidth * imageWidth) /
                               (existingHeight * imageHeight));
      fitHeight = cropHeight;
    }
    // scaleX and scaleY are the drawn size of the whole thumbnail. The offsets place its corner so
    // the crop centre lands on the frame centre. Example: frame at (10,20) with size 100x50,
    // thumbnail 400x300, crop rect (0.25, 0, 0.5, 1.0). The crop aspect is 200/300, below 100/50,
    // so the fit is 100x150. The scale is then 200x150, offsetX = 60 - (50 + 50) = -40 and offsetY
    // = 45 - 75 = -30. The whole thumbnail is drawn at (-40,-30) with size 200x150, and its crop
    // columns fill the frame's 100 pixel width.
    scaleX = fitWidth / existingWidth;
    scaleY = fitHeight / existingHeight;
    offsetX = cropX +
      cropWidth / 2 -
      (scaleX * existingCrop.getMinX() + scaleX * existingWidth / 2);
    offsetY = cropY +
      cropHeight / 2 -
      (scaleY * existingCrop.getMinY() + scaleY * existingHeight / 2);
    // Although this is stored as a Rectangle2D, its width and height are the drawn thumbnail size,
    // not a crop size. drawShapes uses them as the draw size, and finish writes them as ImageW and
    // ImageH.
    boundsByLocation.put(
        location, new Rectangle2D.Double(offsetX, offsetY, scaleX, scaleY));
  }

  /**
   * Gets the crop set of the location, or creates a new one from the
   * image's first crop.
   * @param image The image containing the crops
   * @param location The image location in the mat to apply to.
   * @return The found crop set, or newly created one.
   */
  public CropSet findCropSet(ImageData image, String location) {
    return findOrCreateCropSet(image, location, null, false);
  }

  /**
   * Gets the crop set of the location, or creates a new one for the ratio of
   * the size at the location from the given source crop or the image's first crop.
   * @param image The image containing the crops
   * @param location The image location in the mat to apply to.
   * @param source Source crop set to use as model.
   * @param ignoreNullTypeCrops passed on to the crop creation.
   * @return The found crop set, or newly created one.
   */
  public CropSet findOrCreateCropSet(ImageData image, String location,
      CropSet source, boolean ignoreNullTypeCrops) {
    // An existing crop is returned unchanged even when a source is given; the source only serves
    // as a model for a new crop.
    CropSet existing = image.getCropSetById((Long)cropSetIds.get(location));
    if (existing == null) {
        int sizeId = controller.mainWindow.getProject().getCurrentOrderNumber();
        if (source == null) {
            source = image.getOrCreateFirstCrop(sizeId);
        }
        String sizeText = controller.resolveImageId((String)getSizeLabels().get(location), matKey, location);
        // The resolved size id must read "WxH"; for example, "8x10" gives a ratio of 0.8. An id
        // without "x" throws from substring, and non-numeric parts throw NumberFormatException.
        double ratio = Double.parseDouble(sizeText.substring(0, sizeText.indexOf("x"))) /
          Double.parseDouble(sizeText.substring(sizeText.indexOf("x") + 1));
        // The derived crop is returned without being recorded in cropSetIds. Callers that keep it
        // apply it with applyCropSet.
        return image.deriveCropSetForRatio(source, ratio,
            ignoreNullTypeCrops, 2, sizeId);
    }
    return existing;
  }

  /** Gets the crop set with the given id of the image at the location, or null.
   * @param category the crop set id.
   * @param location the location of the image.
   * @return The crop set, or null if not present.
   */
  public CropSet getCropSetFor(Long category, String location) {
    ImageData image = (ImageData)imagesByLocation.get(location);
    if (image != null) {
        return image.getCropSetById(category);
    }
    return null;
  }

  /** Gets the crop set for the location in this mat, or null if not present.
   * @param location the location to find a crop set.
   * @return The crop set for this location, or null if not present.
   */
  public CropSet getCropSetAt(String location) {
    ImageData image = (ImageData)imagesByLocation.get(location);
    if (image != null) {
        return image.getCropSetById((Long)cropSetIds.get(location));
    }
    return null;
  }

  /**
   * Applies a crop set for an image location, setting the referenced id.
   * @param crop The crop set applying to the image.
   * @param image The image having a crop applied.
   * @param location The location where the image is applied.
   */
  private void applyCropSet(CropSet crop, ImageData image, String location) {
       // With a null image or crop, no id is recorded, and the location keeps whatever crop id it
       // had.
       if (image == null || crop == null) {
           return;
       }
       image.addCropSet(crop, false);
       image.saveCropSets();
       cropSetIds.put(location, new Long(crop.getCropSetId()));
       // register for notification of crop changes
       crop.addListener(this);
  }

  /** Notifies the album panel about all of the current images. */
  private void refreshDisplays() {
    ImageData image;
    for (Iterator loop = imagesByLocation.entrySet().iterator(); loop.hasNext(); ) {
      Map.Entry mapEntry = (Map.Entry)loop.next();
      image = (ImageData)mapEntry.getValue();
      controller.onImageUpdateWithMeta(image, image.getCropSetById((Long)cropSetIds.get(mapEntry.getKey())));
    }
  }

  /**
   * Sets this mat's contents to the given images.
   * @param images the images to add to this page.
   * @param excludeList the locations to leave empty.
   */
  public void setItems(ArrayList images, ArrayList excludeList) {
      setAllLists(images, excludeList, null, null, null);
  }

  /** Sets the page contents from the given lists.
   * @param items an array of lists in the order:
   * {images, exclude, replace, ignore, enforce}. See setAllLists for more details.
   */
  public void setValues(Object[] items) {
      setAllLists((ArrayList)items[0],
                 (ArrayList)items[1],
                 (ArrayList)items[2],
                 (ArrayList)items[3],
                 (ArrayList)items[4]);
  }

  /**
   * Lays out the given images on the page locations.
   * @param images the images to add, or null to lay out the current images again.
   * @param excludeList the locations to leave empty.
   * @param replaceList the locations where an image already in the album is accepted.
   * @param ignoreList the images that skip the minimum resolution check.
   * @param enforceList the images whose crops are set to the minimum resolution.
   */
  @SuppressWarnings("unchecked")
public void setAllLists(ArrayList images, ArrayList excludeList,
    ArrayList replaceList, ArrayList ignoreList, ArrayList enforceList) {
	  // This runs only when there is something to lay out: images already on the page, a new image
	  // list, or a pending drop. An empty page with a null list and no pending drop is left
	  // untouched and is not saved.
	  if (imagesByLocation.size() != 0 || images != null || (pendingDrop[0] != null && pendingDrop[1] != null)){
		  OrderProcessor pageStore = controller.mainWindow.getProject().getCurrentOrder();
		  // A null list means lay out the current images again. clearAll below releases their crop
		  // sets and the orders attached to them. So a copy of each crop and its order strings is
		  // captured first and restored onto the new crops further down.
		  if (images == null) {
		      images = new ArrayList(imagesByLocation.values());
		      if (cropSetIds != null) {
		          // capture settings
		          cropSizes = new HashMap();
		          printInfo = new HashMap();
		          resolutionInfo = new HashMap();
        		  ImageData currentImage = null;
        		  CropSet currentStyle = null;
      			  for (Iterator loop2 = cropSetIds.entrySet().iterator(); loop2.hasNext(); ) {
        				Map.Entry mapEntry = (Map.Entry)loop2.next();
        				currentImage = (ImageData)imagesByLocation.get(mapEntry.getKey());
        				currentStyle = null;
        				// For the paired page type, the crop id is taken from the lowest location
        				// key of this page's crop ids, or of the partner's when this page has
        				// none. That one id is then looked up on every image. An image without
        				// that id captures nothing and gets a fresh crop.
        				if (this instanceof AlbumMatPage) {
                            if (this.getProperties().size() > 0) {
                                currentStyle = currentImage.getCropSetById((Long)this.getProperties().get((new TreeSet(this.getProperties().keySet())).first()));
                            }
                            else if(((AlbumMatPage)this).partner.getProperties().size() > 0) {
                                currentStyle = currentImage.getCropSetById((Long)((AlbumMatPage)this).partner.getProperties().get((new TreeSet(((AlbumMatPage)this).partner.getProperties().keySet())).first()));
                            }
				        } else {
				        	  currentStyle = currentImage.getCropSetById((Long)mapEntry.getValue());
				        }
        				if (currentStyle != null) {
              		cropSizes.put(currentImage, currentStyle.copy());
              		printInfo.put(currentImage, pageStore.getImageServices(currentImage.getStorageKey()+currentStyle.getCropSetId()));
              		resolutionInfo.put(currentImage, pageStore.getCropServicesContaining(
                       currentImage.getStorageKey(), String.valueOf(currentStyle.getCropSetId())));
              	}
              }
		      }
		  }
		  else {
		      repaint();
		  }
		  // cycle through images and set one to each location
		  if (excludeList == null) {
		      excludeList = new ArrayList();
		  }
		  if (replaceList == null) {
		      replaceList = new ArrayList();
		  }
		  if (ignoreList == null) {
		    ignoreList = new ArrayList();
		  }
		  if (enforceList == null) {
		    enforceList = new ArrayList();
		  }
		  // clearAll must run before the maps are cleared, since it finds each image through the
		  // location of its crop id.
		  clearAll();
		  imagesByLocation.clear();
		  boundsByLocation.clear();
		  if (getShapes() != null) {
		  ImageData image = null;
		  Map.Entry mapEntry;
		  int imageCount = images.size();
		  int positionIndex = 0;
		  String resolvedId = null;
		  PrintSize info = null;
          CropSet currentCrop = null;
          String position = null;
          // an excluded location also uses up an image index
          for(Iterator loop = getShapes().entrySet().iterator();
              loop.hasNext() && positionIndex < imageCount; positionIndex++) {
              // Images pair with locations in the iteration order of the shape map, one index per
              // location. The loop ends when either runs out, so extra images are dropped and
              // extra locations stay empty.
              mapEntry = (Map.Entry)loop.next();
              if (excludeList.contains(mapEntry.getKey())) {
                // skip keys to our exclude list
                continue;
              }
              resolvedId = controller.resolveImageIdChecked(
                (String)getSizeLabels().get(mapEntry.getKey()), matKey, (String)mapEntry.getKey(),
                ((ImageData)images.get(positionIndex)).getStorageKey(), false);
              // The dialog receives the lists in the order setValues reads them. This pass stops
              // here with the page only partly filled.
              if (resolvedId == null) {
                  Object[] missingData = new Object[]{images, excludeList, replaceList, ignoreList, enforceList};
                  new CorrelateSizeDialog(this, controller,
                  (String)getSizeLabels().get(mapEntry.getKey()),
                    (ImageData)images.get(positionIndex), (String)mapEntry.getKey(), matKey, "ReplaceImages", missingData);
                  return;
              } else {
                  position = (String)mapEntry.getKey();
                  // A duplicate outside the replace list stops this pass, and
                  // confirmDuplicateImage re-runs the whole layout from the user's answer. Copies
                  // are passed so that answer does not change the lists of this pass.
                  if (resolvedId.equals("AlreadyInAlbum") &&
                   !replaceList.contains(position)) {
                      confirmDuplicateImage((ImageData)images.get(positionIndex), (String)mapEntry.getKey(),
                          new ArrayList(images),
                          new ArrayList(excludeList),
                          new ArrayList(replaceList), ignoreList, enforceList);
                      return;
                  }
                  else if (replaceList.contains(mapEntry.getKey())) {
                      // Positions already accepted in the replace list are resolved again with the
                      // corrected flag set.
                      resolvedId = controller.resolveImageIdChecked(
                        (String)getSizeLabels().get(position),
                        matKey, position, ((ImageData)images.get(positionIndex)).getStorageKey(), true);
                        if (resolvedId == null) {
                            // show dialog and continue
                            Object[] missingData = new Object[]{images, excludeList, replaceList, ignoreList, enforceList};
                            new CorrelateSizeDialog(this, controller,
                                (String)getSizeLabels().get(position),
                                (ImageData)images.get(positionIndex), position, matKey, "ReplaceImages", missingData);
                            return;
                        }
                  }

                  image = (ImageData)images.get(positionIndex);
                  putImage(position, image);
                  // The captured crop is the model for a crop of this location's ratio, so the
                  // framing carries over when the layout changes.
                  CropSet prevStyle = (CropSet)cropSizes.get(image);
                  if (prevStyle != null) {
                    // derive a crop for this location from the previous crop
                    currentCrop = findOrCreateCropSet(
                      image, position, prevStyle, true);
                    applyCropSet(currentCrop, image, position);
                    layoutCrop(image, position, currentCrop);
                  }
                  else {
                    layoutCropFor(image, position);
                  }
                  info = null;

                  if (controller.getImageMap().containsKey(resolvedId)) {
                    info = (PrintSize)controller.getImageMap().get(resolvedId);
                  }
                  else {
                      info = (PrintSize)controller.getImageMap().get(controller.mirrorSizeKey(resolvedId));
                   }

                  currentCrop = image.getCropSetById((Long)cropSetIds.get(position));
                  // Order strings are keyed by storage key followed by crop set id; for example,
                  // "a.jpg" with id 42 gives "a.jpg42". They must therefore be stored again under
                  // the new crop's id.
                  String imageData = (String)printInfo.get(image);
                  if (imageData != null && !"".equals(imageData)) {
                        // add order information if saved.
                        pageStore.setImageServices(image.getStorageKey()+currentCrop.getCropSetId(), imageData);
                  }
                  String cropData = (String)resolutionInfo.get(image);
                  // Restoring crop order data uses the print size id, so info must be non-null
                  // whenever saved crop data exists.
                  if (cropData != null && !"".equals(cropData)) {
                        pageStore.putCropService(image.getStorageKey(),
                           String.valueOf(currentCrop.getCropSetId()),
                           info.getId(),
                           cropData, false);
                  }
                  // meetsMinimum fails when info is null, but the warning needs a print size. So a
                  // location with no print size gets the image added without a warning or
                  // enforcement.
                  if (!this.meetsMinimum(currentCrop, info, image.getSize(), image)
                    && !ignoreList.contains(image) && controller.mainWindow.getProject().shouldCheckResolution()) {
                    if (info != null) {
                      // The dialog re-runs the whole layout with the answer added to the ignore or
                      // enforce list, so this pass stops here.
                      confirmPrintAreaThenRelayout(info, currentCrop, image, position, resolvedId,
                          new ArrayList(images),
                          new ArrayList(excludeList),
                          new ArrayList(replaceList),
                          ignoreList, enforceList);
                      return;
                    }
                  }
                  else if (enforceList.contains(image)) {
                      // set the crop to the minimum resolution
                      currentCrop.fitToSize(image.getSize(), info.getMinResolution());
                  }
                  // Each placed image adds one order. A pass that stops part way has its orders
                  // removed again by updateAllOrders in the dialog before the re-run.
                  addImage(image, resolvedId, 1, position);
                  controller.onImageUpdateWithMeta(image, image.getCropSetById((Long)cropSetIds.get(position)));
              }
          }
          // A pending drop goes to the first empty location in shape-map order, moving the image
          // off its source page. It is cleared whether or not a place was found, so it is never
          // retried.
          if (pendingDrop[0] != null && pendingDrop[1] != null) {
            String firstPosition = null;
            position = null;
            for (Iterator loop = getShapes().keySet().iterator(); loop.hasNext();) {
              position = (String)loop.next();
              if (!imagesByLocation.containsKey(position)) {
                firstPosition = position;
                break;
              }
            }
            if (firstPosition != null) {
              placeImageAt((ImageData)pendingDrop[0], firstPosition, (String)pendingDrop[1]);
            }
            else {
              // no free location for the pending image
              showMoveError();
            }
            pendingDrop[0] = null;
            pendingDrop[1] = null;
          }
		  }
          repaint();
          updateView();
	  }
    }

    /** Shows an error when a pending image could not be placed after the layout was reset. */
    protected void showMoveError() {
      SwingUtilities.invokeLater(
        new Runnable() { public void run() {
        JOptionPane.showMessageDialog(controller.mainWindow,
                       "<html>There was a problem reseting the page layout and we could not move the image to the <p> desired location. Please try to move this image again, and if the problem persists <p> please notify Pixelmark of the issue.",
                       "Could not move image",
                       JOptionPane.WARNING_MESSAGE);
        }
      });
    }

    /** Warns about a low-resolution crop and lays out the page again as chosen.
     * @param info print size info.
     * @param currentCrop current crop being checked.
     * @param image image to layout.
     * @param position image location on page about to be filled.
     * @param sizeKey resolved size id of the location.
     * @param images original set of candidates to work next call.
     * @param excludeList locations to leave empty.
     * @param replaceList locations where duplicates are accepted.
     * @param ignoreList images that skip the resolution check.
     * @param enforceList images whose crops are set to the minimum resolution.
     */
    private void confirmPrintAreaThenRelayout(final PrintSize info,
        final CropSet currentCrop, final ImageData image,
        final String position, final String sizeKey,
        final ArrayList images, final ArrayList excludeList,
        final ArrayList replaceList, final ArrayList ignoreList,
        final ArrayList enforceList) {
      SwingUtilities.invokeLater(new Thread(
            new Runnable() {
            public void run() {
            // This removes the orders the interrupted pass already added, since the re-run adds
            // one for every image it places again.
            updateAllOrders();
            Object[] showWarning = buildMinResolutionWarning(info, currentCrop, image);
            String message = (String)showWarning[0];
            String [] buttons = (String[])showWarning[1];
            boolean canResize = ((Boolean)showWarning[2]).booleanValue();
            JFrame parent = null;
            if (controller.mainWindow.getAlbumPanel().isFullScreen()) {
                parent = controller.mainWindow.getAlbumPanel().getDesignerFrame();
            } else {
                parent = controller.mainWindow;
            }
            // Continue keeps the crop as is. Any other answer, including closing the dialog (-1),
            // sets the crop to the minimum when possible, and otherwise removes the image.
            int optionSel = SwingUtils.showOptionDialogDontShowProject(
              parent,
              message,
              "Print area too small",
              JOptionPane.YES_NO_OPTION,
              JOptionPane.INFORMATION_MESSAGE,
              null,
              buttons,
              buttons[1]);
            // the second option is Continue
            if (optionSel == 1) {
              ignoreList.add(image);
            }
            else if (canResize){
              // set the crop to the minimum size
              enforceList.add(image);
              ignoreList.add(image);
            } else {
              // Removing the image from the list also shifts every later image one location
              // earlier in the re-run.
              image.removeCropSetById(new Long(currentCrop.getCropSetId()));
              cropSetIds.remove(position);
              removeLocationImage(position);
              boundsByLocation.remove(position);
              // pull from list
              images.remove(image);
            }
            setAllLists(images, excludeList, replaceList, ignoreList, enforceList);
            }
        }));
    }

  /**
   * Asks the user whether an image already in the album may be added again,
   * and lays out the page again as chosen.
   * @param image the image that is already in the album.
   * @param position image location on page about to be filled.
   * @param images original set of candidates to work next call.
   * @param excludeList locations to leave empty.
   * @param replaceList locations where duplicates are accepted.
   * @param ignoreList images that skip the resolution check.
   * @param enforceList images whose crops are set to the minimum resolution.
   */
  protected void confirmDuplicateImage(final ImageData image,
     final String position, final ArrayList images, final ArrayList excludeList,
     final ArrayList replaceList, final ArrayList ignoreList, final ArrayList enforceList)
  {
    SwingUtilities.invokeLater(new Thread(
    new Runnable() {
      public void run() {
        // Orders already added by the interrupted pass are removed, because the re-run adds them
        // again.
        updateAllOrders();
        Object[] options = {"Cancel",
                            "OK"};
        int optionSel = -1;
        // The replace list is checked for the image itself here, not for a position.
        // addImageWithCrop passes the current images in that list, so they are placed again
        // without asking.
        if (!replaceList.contains(image)) {
        	if (controller.mainWindow.getAlbumPanel().isFullScreen()) {
        		optionSel = JOptionPane.showOptionDialog(
        			controller.mainWindow.getAlbumPanel().getDesignerFrame(),
        			"<html><p>Image: " + image.getName3()
        			+ " </p><p> has already been used in this album. "
        	        + "Press OK to continue </p><p>adding this image, or Cancel if you do not wish to add it."
        	        + "</p></html>",
        	        "Duplicate Image",
        	        JOptionPane.YES_NO_OPTION,
        	        JOptionPane.WARNING_MESSAGE,
        	        null,
        	        options,
        	        options[1]);
        	} else {
        		optionSel = JOptionPane.showOptionDialog(
        			controller.mainWindow,
        			"<html><p>Image: " + image.getName3()
        			+ " </p><p> has already been used in this album. Press OK to continue </p><p>adding this "
        			+ "image, or Cancel if you do not wish to add it.</p></html>",
        			"Duplicate Image",
        			JOptionPane.YES_NO_OPTION,
        			JOptionPane.WARNING_MESSAGE,
        			null,
        			options,
        			options[1]);
        	}
        }
        else {
        	optionSel = 1;
        }
        // the second option is OK
        if (optionSel == 1) {
    	  	ArrayList newList = new ArrayList(replaceList);
        	newList.add(position);
      		setAllLists(images, excludeList, newList, ignoreList, enforceList);
        }
        else {
      	  	// Cancel or closing the dialog excludes the position. The excluded position still uses
      	  	// up this image's index, so the image is left out rather than moved to the next
      	  	// location.
      	  	ArrayList newList = new ArrayList(excludeList);
      	  	newList.add(position);
      		setAllLists(images, newList, replaceList, ignoreList, enforceList);
        }
      }
        }));
  }

  /** Puts the given image into the images by location map using the given location.
   * @param location the location to place the image on the page.
   * @param image the image to set.
   */
  public void putImage(String location, ImageData image) {
  	imagesByLocation.put(location, image);
  	image.setMarked(true);
  	controller.mainWindow.getCanvasPanel().repaint();
  	if (controller.mainWindow.getAlbumPanel().isFullScreen() ) {
       controller.mainWindow.getAlbumPanel().getDesignerFrame().refreshWorkspace();
    }    
    
  }

  /** Removes all images from the mat page, with an option to update the view
   * @param update If true, the page is updated with the changes.
   */
  protected void clearAllImages(boolean update) {
  	// The keys are copied because detachImage removes each entry from imagesByLocation.
  	List<String> itemsList = new ArrayList<String>(imagesByLocation.keySet());
  	for(String location: itemsList){
    	detachImage(location, false);
  	}
  	if (update) updateView();
  }

  /**
   * Removes an image from the album.
   * @param location the point where the image will be removed.
   */
  protected void removeImageAtPoint(Point2D location) {
    setCursorType(Cursor.WAIT_CURSOR);
    String imageLoc = locationAt((Point)location);
    if(imageLoc == null) {
    	return;
    }
    removeImageAtLocation(imageLoc, location);
  	if (ImageMain.instance.getAlbumPanel().isFullScreen()) {
  	  ImageMain.instance.getAlbumPanel().getDesignerFrame().repaint();
  	}
  	else {
  	  repaint();
  	}
    setCursorType(Cursor.DEFAULT_CURSOR);
  }

  /** Removes an image with the specified key and updates the page view.
   * @param imageKey the key identifying the image to remove.
   */
  protected void removeImage(String imageKey) {
  	detachImage(imageKey, true);
  }

  /** Removes an image with the specified key and updates the page view.
   * @param imageKey the key identifying the image to remove.
   * @param location the point where the image will be removed.
   */
  protected void removeImageAtLocation(String imageKey, Point2D location) {
  	detachImageFromLocation(imageKey, true, location);
  }
  
  /**
   * Detaches the image from the page.
   * @param location The location of the image to detach
   * @param recreateView Saves the page if true
   */
  protected void detachImage(String location, boolean recreateView) {
    detachImageFromLocation(location, recreateView, null);
  }
  
  /** Detaches the image from the page, removing its order and crop set.
   * @param location The location of the image to detach
   * @param recreateView Saves the page if true
   * @param point The point of the image in the child designers, or null.
   */
  protected void detachImageFromLocation(String location, boolean recreateView, Point2D point) {
       // The order is reduced before the crop set is released, because the order update reads this
       // location's crop id.
       String sizeId = controller.resolveImageId((String)getSizeLabels().get(location), matKey, location);
       ImageData image = (ImageData)imagesByLocation.get(location);
       if (sizeId != null ) {
          // "NoOrderList" falls back to the raw size label so the order change still has an id.
          if (sizeId.equals("NoOrderList")) {
            // still resolve image to title
            sizeId = (String)getSizeLabels().get(location);
          }
          addImage(image, sizeId, -1, location);
       }
       removeLocationImage(location);
       if (image!=null) {
         releaseCropSet(location, image);
       }
       boundsByLocation.remove(location);
       if (recreateView) updateView();
       // now clear point in any children
       if (point != null) {
             for (Object subview: subPanels) {
	              if (subview instanceof PageDesignPanel) ((PageDesignPanel)subview).removeAt(point);
            }
       }
  }
  
  /** Removes an image from the image by location list of this mat page.
   * @param location The location key of the image to remove.
   */
  protected ImageData removeLocationImage(String location) {
      return (ImageData)imagesByLocation.remove(location);
  }

  /** Moves an image from another page using the given arguments.
   @param values An array of objects <location, image data, origin page, origin location>.
   */
  public void setChoices(Object[] values) {
    // The array layout matches the "MoveImage" data built in addPage.
    addPage((String)values[0], (ImageData)values[1], (MatPage)values[2], (String)values[3], false, false);
  }

  /**
   * Swaps an image from one mat page with the image at a location of this page.
   * @param location The location in this page to add the image
   * @param image The image to add to this page
   * @param source The source mat page of the image
   * @param currentLocation The location of the image in the source page
   * @param currentImage The image occupying the location in this page
   */
  public void addPageWith(String location, ImageData image, MatPage source, String currentLocation, ImageData currentImage) {
  	addPageFull(location, image, source, currentLocation, currentImage, false, false, false, false);
  }

  /** Swaps images using the given arguments.
   * @param values An array of objects <location, image data, origin page, origin location, current image,
   * ignore shortfall, enforce minimum, ignore origin shortfall, enforce origin minimum>.
   */
  public void setOptions(Object[] values) {
         // The array layout matches the "SwapImage" data built in addPageFull.
         addPageFull((String)values[0], (ImageData)values[1], (MatPage)values[2], (String)values[3],
                     (ImageData)values[4],
                     ((Boolean)values[5]).booleanValue(),
                     ((Boolean)values[6]).booleanValue(),
                     ((Boolean)values[7]).booleanValue(),
                     ((Boolean)values[8]).booleanValue());
  }
  
  /** Swaps images using the given arguments and flags.
   * @param values An array of objects <location, image data, origin page, origin location, current image>.
   * @param ignoreShortfall True to skip the resolution check of the moved image.
   * @param enforceMinimum True to set the crop of the moved image to the minimum resolution.
   * @param ignoreOriginShortfall True to skip the resolution check of the current image.
   * @param enforceOriginMinimum True to set the crop of the current image to the minimum resolution.
   */
  public void setFlags(Object[] values, boolean ignoreShortfall, boolean enforceMinimum, boolean ignoreOriginShortfall, boolean enforceOriginMinimum) {
         // The five entries match the arrays confirmSwap passes back.
         addPageFull((String)values[0], (ImageData)values[1], (MatPage)values[2], (String)values[3],
                     (ImageData)values[4],
                     ignoreShortfall, enforceMinimum, ignoreOriginShortfall, enforceOriginMinimum);

  }

  /** Moves an image from another page to an empty location of this page.
   @param location The location to add the image
   @param image The image data object we are adding.
   @param page The source page of the image
   @param originLocation The location of the image in the source page
   @param ignoreShortfall True to skip the minimum resolution check.
   @param enforceMinimum True to set the crop to the minimum resolution.
   */
  public void addPage(String location, ImageData image, MatPage page, String originLocation,
     boolean ignoreShortfall, boolean enforceMinimum) {

  	String newId = controller.resolveImageId((String)getSizeLabels().get(location), matKey, location);
  	String originId = controller.resolveImageId((String)page.getSizeLabels().get(originLocation),
  	  page.matKey, originLocation);
  	if (null == newId) {
      Object[] missingData = new Object[]{location, image, page, originLocation};
      new CorrelateSizeDialog(this, controller,
        (String)getSizeLabels().get(location),
        image, location, matKey, "MoveImage", missingData);
  	} else {
      ImageData thisImage = image;
            PrintSize printSize = null;
            if (controller.getImageMap().containsKey(newId)) {
                printSize = (PrintSize)controller.getImageMap().get(newId);
            } else {
                printSize = (PrintSize)controller.getImageMap().get(controller.mirrorSizeKey(newId));
            }
      // The check uses the image's crop for this location, found or derived but not applied. A
      // failure asks the user and enters again with the flags set.
      if (!ignoreShortfall && controller.mainWindow.getProject().shouldCheckResolution()) {
            Object[] missingData = new Object[]{page, originLocation};
            CropSet checkCrop = this.findCropSet(thisImage, location);
            if (!meetsMinimum(checkCrop, printSize, thisImage.getSize(), thisImage)) {
                this.confirmMove(printSize, checkCrop, thisImage, missingData,
                    location, true);
                return;
            }
        }
  		OrderProcessor pageStore = controller.getPageStore();
      // The origin's order strings and a copy of its crop are read before removal. Removing the
      // image releases that crop set along with its orders.
      CropSet originStyle = page.getCropSetAt(originLocation);
  	  String cropInfo = pageStore.getCropServicesContaining(
                       thisImage.getStorageKey(), String.valueOf(originStyle.getCropSetId()));
      String printInfo = pageStore.getImageServices(thisImage.getStorageKey()+originStyle.getCropSetId());
  	  CropSet newStyle = originStyle.copy();
  	  // remove image from page, which also removes its order
  	  page.removeImage(originLocation);
  	  page.repaint();
  	  putImage(location, image);
  	  // The copied origin crop is the model for a crop of this location's ratio, so the framing
  	  // carries over.
  	  CropSet adjusted = findOrCreateCropSet(image, location, newStyle, true);
  	  if (printInfo != null && !"".equals(printInfo)) {
  	    pageStore.setImageServices(thisImage.getStorageKey()+adjusted.getCropSetId(), printInfo);
  	  }
  	  // Restoring crop order data needs the print size id, so printSize must be non-null whenever
  	  // crop data exists.
  	  if (cropInfo != null && !"".equals(cropInfo)) {
  	    pageStore.putCropService(thisImage.getStorageKey(),
          String.valueOf(adjusted.getCropSetId()),
          printSize.getId(),
          cropInfo, false);
  	  }
  	  applyCropSet(adjusted, image, location);
      layoutCrop(image, location, adjusted);
      // The minimum is enforced only after the crop is applied, since the crop is looked up
      // through cropSetIds.
      if (enforceMinimum) {
          thisImage.getCropSetById((Long)cropSetIds.get(location)).fitToSize(thisImage.getSize(),
            printSize.getMinResolution());
      }
      setImageAt((ImageData)imagesByLocation.get(location), 1, location);

      repaint();
      updateView();
  	  controller.onImageUpdateWithMeta(thisImage, thisImage.getCropSetById((Long)cropSetIds.get(location)));
  	}
  }

  /** Warns about a low-resolution crop of a moved image and moves it as chosen.
   * @param printSize the print size of the target location.
   * @param checkCrop the crop that was checked.
   * @param thisImage the image being moved.
   * @param missingData the source page and location of the image.
   * @param location the location being moved to.
   */
   private void confirmMove(final PrintSize printSize, final CropSet checkCrop,
   final ImageData thisImage, final Object[] missingData, final String location, final boolean moveData) {
       SwingUtilities.invokeLater(new Thread(new Runnable() {
      public void run() {
      Object[] showWarning = buildMinResolutionWarning(printSize, checkCrop, thisImage);
      String message = (String)showWarning[0];
      String [] buttons = (String[])showWarning[1];
      boolean canResize = ((Boolean)showWarning[2]).booleanValue();
      JFrame parent = null;
      if (controller.mainWindow.getAlbumPanel().isFullScreen()) {
          parent = controller.mainWindow.getAlbumPanel().getDesignerFrame();
      } else {
          parent = controller.mainWindow;
      }
      // Continue moves the image without the check. The first button or closing the dialog moves
      // it with the crop set to the minimum when that is possible. Otherwise the image stays on
      // its source page.
      int optionSel = SwingUtils.showOptionDialogDontShowProject(
        parent,
        message,
        "Print area too small",
        JOptionPane.YES_NO_OPTION,
        JOptionPane.INFORMATION_MESSAGE,
        null,
        buttons,
        buttons[1]);
      // the second option is Continue
      if (optionSel == 1) {
        addPage(location, thisImage, (MatPage)missingData[0], (String)missingData[1],
            true, false);
      }
      else if (!canResize){
        return;
      }
      else {
        addPage(location, thisImage, (MatPage)missingData[0], (String)missingData[1],
            true, true);
      }
    }}));
  }

  /** Warns about a low-resolution crop of a swapped image and swaps as chosen.
   * @param printSize the print size the image is checked against.
   * @param checkCrop the crop that was checked.
   * @param thisImage the image that was checked.
   * @param ignoreShortfall flag passed on for the moved image.
   * @param enforceMinimum flag passed on for the moved image.
   * @param ignoreOriginShortfall True if the current image was checked.
   * @param enforceOriginMinimum flag passed on for the current image.
   * @param missingData the remaining data needed to complete the swap.
   */
  private void confirmSwap(final PrintSize printSize, final CropSet checkCrop,
  final ImageData thisImage, final boolean ignoreShortfall, final boolean enforceMinimum,
  final boolean ignoreOriginShortfall, final boolean enforceOriginMinimum, final Object[] missingData) {
    SwingUtilities.invokeLater(new Thread(new Runnable() {
      public void run() {
      Object[] showWarning = buildMinResolutionWarning(printSize, checkCrop, thisImage);
      String message = (String)showWarning[0];
      String [] buttons = (String[])showWarning[1];
      boolean canResize = ((Boolean)showWarning[2]).booleanValue();
      JFrame parent = null;
      if (controller.mainWindow.getAlbumPanel().isFullScreen()) {
          parent = controller.mainWindow.getAlbumPanel().getDesignerFrame();
      } else {
          parent = controller.mainWindow;
      }
      int optionSel = SwingUtils.showOptionDialogDontShowProject(
            parent,
            message,
            "Print area too small",
            JOptionPane.YES_NO_OPTION,
            JOptionPane.INFORMATION_MESSAGE,
            null,
            buttons,
            buttons[1]);
      // the second option is Continue
      if (optionSel == 1) {
        // ignoreOriginShortfall tells which image was checked. Only that image's flags change; the
        // other image's flags pass through.
        if (ignoreOriginShortfall) {
          setFlags(missingData, ignoreShortfall, enforceMinimum, true, false);
        }
        else {
          setFlags(missingData, true, false, ignoreOriginShortfall, enforceOriginMinimum);
        }
      }
      else if (!canResize){
        return;
      }
      else {

        if (ignoreOriginShortfall) {
          setFlags(missingData, ignoreShortfall, enforceMinimum, true, true);
        }
        else {
          setFlags(missingData, true, true, ignoreOriginShortfall, enforceOriginMinimum);
        }

      }
    }
    }));
  }

  /**
   * Swaps an image from another mat page with the image at a location of this page.
   * @param location The location in this page to add the image
   * @param image The image to add to this page
   * @param page The source mat page of the image
   * @param originLocation The location of the image in the source page
   * @param currentImage The image occupying the location in this page
   * @param ignoreShortfall true to skip the resolution check of the moved image
   * @param enforceMinimum true to set the crop of the moved image to the minimum resolution
   * @param ignoreOriginShortfall true to skip the resolution check of the current image
   * @param enforceOriginMinimum true to set the crop of the current image to the minimum resolution
   */
  public void addPageFull(String location, ImageData image, MatPage page, String originLocation, ImageData currentImage,
  boolean ignoreShortfall, boolean enforceMinimum, boolean ignoreOriginShortfall, boolean enforceOriginMinimum) {
    // Between partner pages of the paired type, a swap of two locations at the same x and y is
    // refused when either location reaches outside its page width.
    if (!(this instanceof AlbumMatPage) || !(page instanceof AlbumMatPage))  {
      // do nothing
    } else {
        if (((AlbumMatPage)this).partner.equals(page) ||
            ((AlbumMatPage)page).partner.equals(this)) {
          Rectangle loc1 = ((Shape)this.getShapes().get(location)).getBounds();
          Rectangle loc2 = ((Shape)this.getShapes().get(originLocation)).getBounds();
          if (loc1.x == loc2.x && loc1.y == loc2.y)  {
              if (loc1.x < 0 || loc2.x < 0 || loc2.x + loc2.width >= page.preferredSize.width ||
               loc1.x + loc1.width >= this.preferredSize.width) {
                // don't allow position move within the same pair
                return;
              }
          }
        }
    }
    String newId = controller.resolveImageId(
      (String)getSizeLabels().get(location), matKey, location);
    String originId = controller.resolveImageId(
      (String)page.getSizeLabels().get(originLocation), page.matKey, originLocation);
    if (null == newId) {
      Object[] missingData = new Object[]{location, image, page, originLocation, currentImage,
        new Boolean(ignoreShortfall), new Boolean(enforceMinimum), new Boolean(ignoreOriginShortfall), new Boolean(enforceOriginMinimum)};
      new CorrelateSizeDialog(this, controller,
        (String)getSizeLabels().get(location),
        (ImageData)imagesByLocation.get(location), location, matKey, "SwapImage", missingData);
    } else if (null == originId) {
      Object[] missingData = new Object[]{location, image, page, originLocation, currentImage,
        new Boolean(ignoreShortfall), new Boolean(enforceMinimum), new Boolean(ignoreOriginShortfall), new Boolean(enforceOriginMinimum)};
      new CorrelateSizeDialog(this, controller,
        (String)page.getSizeLabels().get(originLocation),
        (ImageData)page.imagesByLocation.get(originLocation), originLocation,
        page.matKey, "SwapImage", missingData);
    } else {
      ImageData thisImage = null;
      ImageData originImage = null;
      Map imageMap = controller.getImageMap();
      PrintSize printSize = null;
      if (imageMap.containsKey(newId)) {
          printSize = (PrintSize)imageMap.get(newId);
      } else {
          printSize = (PrintSize)imageMap.get(controller.mirrorSizeKey(newId));
      }
      PrintSize originPrintSize = null;
      if (imageMap.containsKey(originId)) {
        originPrintSize = (PrintSize)imageMap.get(originId);
      } else {
        originPrintSize = (PrintSize)imageMap.get(controller.mirrorSizeKey(originId));
      }
      // The moved image is checked first. Because of that order, ignoreOriginShortfall is still
      // false whenever the moved image fails, and confirmSwap reads false as "the moved image was
      // checked".
      if (!ignoreShortfall && controller.mainWindow.getProject().shouldCheckResolution()) {
        CropSet checkCrop = this.findCropSet(image, location);
        if (!meetsMinimum(checkCrop, printSize, image.getSize(), image)) {
            this.confirmSwap(printSize, checkCrop, image, true, enforceMinimum,
                ignoreOriginShortfall, enforceOriginMinimum, new Object[]{location, image, page, originLocation, currentImage});
            return;
        }
      }
      // The current image is checked only after the moved one passed or was accepted. Passing true
      // tells confirmSwap the current image was the one checked.
      if (!ignoreOriginShortfall && controller.mainWindow.getProject().shouldCheckResolution()) {
        CropSet checkCrop2 = page.findCropSet(currentImage, originLocation);
        if (!meetsMinimum(checkCrop2, originPrintSize, currentImage.getSize(), currentImage)) {
            this.confirmSwap(originPrintSize, checkCrop2, currentImage, ignoreShortfall, enforceMinimum,
                true, false, new Object[]{location, image, page, originLocation, currentImage});
            return;
        }
      }

      thisImage = image;
      originImage = currentImage;
      // The uncorrelated orders are copied before the images are detached. The checks below
      // therefore see the entries as they were before the swap.
      Map workingCopy = new HashMap(controller.getUncorrelated());
      // Both orders are removed when the images are detached; each image gets one order again at
      // its new location at the end.
      OrderProcessor pageStore = controller.mainWindow.getProject().getCurrentOrder();
      CropSet originStyleStart = getCropSetAt(location);
      CropSet newStyleStart = page.getCropSetAt(originLocation);
      // Order strings and crop copies are read here because detachImage releases both crop sets.
      String cropInfo = pageStore.getCropServicesContaining(
                       originImage.getStorageKey(), String.valueOf(originStyleStart.getCropSetId()));
      String printInfo = pageStore.getImageServices(originImage.getStorageKey()+originStyleStart.getCropSetId());
      String originCropInfo = pageStore.getCropServicesContaining(
                       thisImage.getStorageKey(), String.valueOf(newStyleStart.getCropSetId()));
      String originPrintInfo = pageStore.getImageServices(thisImage.getStorageKey()+newStyleStart.getCropSetId());
      CropSet originStyle = originStyleStart.copy();
      CropSet newStyle = newStyleStart.copy();
      detachImage(location, false);
      page.detachImage(originLocation, false);
      if (workingCopy.containsKey(matKey + location)) {
          controller.putUncorrelated(newId, location, matKey);
      }
      if (workingCopy.containsKey(page.matKey + originLocation)) {
          controller.putUncorrelated(originId, originLocation, page.matKey);
      }
      putImage(location, thisImage);
      page.putImage(originLocation, originImage);
      notifyPair(location, page, originLocation);
      // Each image's old crop is the model for its new location, so its framing carries over to
      // the new ratio. The order strings move with the image to its new crop id.
      CropSet adjustedStyle1 = findOrCreateCropSet(thisImage, location, newStyle, true);
      CropSet adjustedStyle2 = page.findOrCreateCropSet(originImage, originLocation, originStyle, true);
      // deal with order metadata
      if (printInfo != null && !"".equals(printInfo)) {
          pageStore.setImageServices(originImage.getStorageKey()+adjustedStyle2.getCropSetId(), printInfo);
      }
      if (cropInfo != null && !"".equals(cropInfo)) {
          pageStore.putCropService(originImage.getStorageKey(),
            String.valueOf(adjustedStyle2.getCropSetId()),
            originPrintSize.getId(),
            cropInfo, false);
      }
      if (originPrintInfo != null && !"".equals(originPrintInfo)) {
          pageStore.setImageServices(thisImage.getStorageKey()+adjustedStyle1.getCropSetId(), originPrintInfo);
      }
      if (originCropInfo != null && !"".equals(originCropInfo)) {
        pageStore.putCropService(thisImage.getStorageKey(),
           String.valueOf(adjustedStyle1.getCropSetId()),
           printSize.getId(),
           originCropInfo, false);
      }
      applyCropSet(adjustedStyle1, thisImage, location);
      page.applyCropSet(adjustedStyle2, originImage, originLocation);
      layoutCrop(thisImage, location, adjustedStyle1);
      page.layoutCrop(originImage, originLocation, adjustedStyle2);
      // do lock after all styles assigned
      try {
          if (enforceMinimum) {
            thisImage.getCropSetById((Long)cropSetIds.get(location)).fitToSize(thisImage.getSize(),
            printSize.getMinResolution());
          }
          if (enforceOriginMinimum) {
            originImage.getCropSetById((Long)page.cropSetIds.get(originLocation)).fitToSize(originImage.getSize(),
            originPrintSize.getMinResolution());
          }
      } catch(Exception e) {
       System.err.println("BIG PROBLEM SWAPPING IMAGES AND SETTING MIN RES. CHECK IT OUT NOW!!!! "+e);
    }
      setImageAt(thisImage, 1, location);
      page.setImageAt(originImage, 1, originLocation);
      page.repaint();
      page.updateView();
      // now update any "other" designers paired with this page.
      if (page instanceof AlbumMatPage) {
        ((AlbumMatPage)page).partner.updateView();
      }

      repaint();
      updateView();
  	controller.onImageUpdateWithMeta(originImage, 
         originImage.getCropSetById((Long) page.cropSetIds.get(originLocation)));
      controller.onImageUpdateWithMeta(thisImage, 
         thisImage.getCropSetById((Long)cropSetIds.get(location)));
    }
  }

  /**
   * Removes the crop set of the location from the image and from the orders.
   * @param location The location of the image
   * @param image The image that was at the location
   */
  public void releaseCropSet(String location, ImageData image) {
    // The id is removed from cropSetIds before the lookup, so it is gone even when no crop set is
    // found. The crop set's orders are removed before the crop set itself.
    CropSet remove = image.getCropSetById((Long)cropSetIds.remove(location));
    if (remove == null) {
        System.out.println("ERROR: Didn't find crop set to remove image.");
        return;
    }
    controller.mainWindow.getProject().getCurrentOrder().removeCropSet(image, remove);
    image.removeCropSet(remove);        
    controller.onImageUpdate(image);
  }

  /** Releases the crop sets of all locations on this page. */
  public void clearAll() {
      // This iterates a copy because releaseCropSet removes each key from cropSetIds during the
      // loop. Iterating the map itself would throw ConcurrentModificationException.
      HashMap locSet = new HashMap(cropSetIds);
      ImageData image = null;
      for (Iterator loop = locSet.entrySet().iterator(); loop.hasNext(); ) {
          Map.Entry mapEntry = (Map.Entry)loop.next();
          image = (ImageData)imagesByLocation.get(mapEntry.getKey());
          releaseCropSet((String)mapEntry.getKey(), image);
      }
      cropSetIds.clear();
  }

  /** Applies an order change for the image at a location.
    @param image the image to order.
    @param layoutId The resolved size id of the location.
    @param addOrder The change of the order count.
    @param location The location of the image on the page.
  */
  public void addImage(
    ImageData image, String layoutId, int addOrder, String location) {
    orderUpdater.setOrderParams(image, addOrder, location, layoutId);
    orderUpdater.run();
  }

  /**
   * Applies an order change for the image at a location, resolving the size id.
   * @param image the image to order.
   * @param addOrder The change of the order count.
   * @param location The location of the image on the page.
   */
  public void setImageAt(ImageData image, int addOrder, String location) {
    // A null location or a zero change does nothing. The size id is resolved during the update.
    if (location != null && addOrder != 0) {
      orderUpdater.setOrderParams(image, addOrder, location, null);
      orderUpdater.run();
    }
  }

  /** Removes the orders of all images on this page. */
  protected void updateAllOrders() {
  	// This removes one order per image; every caller adds them back by placing the images again.
  	for (Iterator loop = imagesByLocation.entrySet().iterator(); loop.hasNext(); ) {
        	Map.Entry mapEntry = (Map.Entry)loop.next();
        	setImageAt((ImageData)mapEntry.getValue(), -1, (String)mapEntry.getKey());
   	}
  }

  /** Updates the page label, the subpanels and the saved page file.
    Call when the mat is changed and needs to be stored.
  */
  public synchronized void updateView() {
    	controller.updatePageLabel(this);
    	if (saveTask == null) {
      		saveTask = new SaveMatPage();
    	}
    	// Saving also pushes the image and bounds maps to every subpanel before the file is
    	// written.
    	saveTask.save();
  }

  /** Stores the the page meta data in an xml file. */
  public void finish() {
    XmlUtils.SaxOut out = null;
    try {
      File path = controller.pageFile(this);
      // No page file means nothing is saved.
      if (path == null) {
        return;
      }
      out = new XmlUtils.SaxOut(path);
      out.writeHeader();
      out.startElement("AlbumPage", null);
  	  out.writeNewline();
  	  out.writeElement(MatPage.MAT_ID_KEY, null, matKey);
      out.writeElement(MatPage.LAYOUT_ID_KEY, null, this.getTitle());
  	  Rectangle2D frame = null;
  	  ImageData currentImage = null;
      // Images are written in reverse key order, one MatImage element each. Every image must have
      // an entry in boundsByLocation here.
      for (Iterator loop = imagesByLocation.entrySet().iterator(); loop.hasNext(); ) {
          Map.Entry mapEntry = (Map.Entry)loop.next();
          frame = (Rectangle2D)boundsByLocation.get(mapEntry.getKey());
        out.startElement(MatPage.MAT_IMAGE_KEY, null);
        out.writeNewline();
        
        currentImage = ((ImageData)mapEntry.getValue());
        String imageName = currentImage.getStorageKey();
        
        out.writeElement(MatPage.MAT_IMAGE_NAME_KEY, null,
           imageName);
        out.writeElement(MatPage.LOCATION_ID_KEY, null,
          (String)mapEntry.getKey());
        out.writeElement(MatPage.CROP_SET_ID_KEY, null,
            String.valueOf(cropSetIds.get(mapEntry.getKey())));
          // X and Y are the offset of the whole thumbnail, and W and H are its drawn size, as
          // computed by layoutCrop.
          out.writeElement(MatPage.IMAGE_X_KEY, null,
          String.valueOf(frame.getX()));
        out.writeElement(MatPage.IMAGE_Y_KEY, null,
          String.valueOf(frame.getY()));
        out.writeElement(MatPage.IMAGE_W_KEY, null,
          String.valueOf(frame.getWidth()));
        out.writeElement(MatPage.IMAGE_H_KEY, null,
          String.valueOf(frame.getHeight()));
        out.endElement(MatPage.MAT_IMAGE_KEY);
      }
      //end the layout element
      out.endElement("AlbumPage");
      out.writeNewline();
      out.close();
      out = null;
    }
    catch (IOException | SAXException ioex) {
        // Write errors are printed and shown to the user.
        System.err.println(" there was an error saving the album mat page "+ioex);
        SwingUtils.showMessageLater(this, "<html>The album page could not be saved."+
            "<p>Your latest changes to this page may be lost.", "Could not save page", JOptionPane.WARNING_MESSAGE);
    }
    finally {
        if (out != null) {
            try {
                out.writer.close();
            } catch (Exception closeEx) {
                System.err.println(" there was an error closing the album mat page "+closeEx);
            }
        }
    }
  }

  public AlbumPanel getController() {
    return controller;
  }

  public String getLabel() {
    return matKey;
  }

  public String getTitle() {
    return title;
  }

  public Map getStyles() {
    return imagesByLocation;
  }

  public Map getLayers() {
    return boundsByLocation;
  }

  public Map getProperties() {
    return cropSetIds;
  }

  public MatPage getPage() {
    return this;
  }

  public Insets getAutoscrollInsets() {
    Rectangle visible = getVisibleRect();
    getSize();
    return new Insets(visible.x + visible.width, visible.y + visible.height, 0, 0);
  }

  /** Passes the autoscroll request on to the album panel, unless this is a designer view. */
  public void autoscroll(Point point) {
    if (!(this instanceof PageDesignPanel) && !(this instanceof AlbumSideView)) {
      // The point is moved into album panel coordinates by adding the parent's offset and this
      // page's offset.
      Point parentLocation = getParent().getLocation();
      Point location = getLocation();
      controller.autoscroll(new Point(parentLocation.x + point.x + location.x,
          parentLocation.y + point.y + location.y));
    }
  }

  /** Inner class to save page information when it changes. */
  private class SaveMatPage {
    final MatPage owner = MatPage.this;

    public void save() {
      owner.updateSubPanels(null);
      owner.finish();
    }
  }

  /** Inner class that applies order changes for an image location; it is
  run directly on the calling thread.
  */
  protected class UpdateOrder extends Thread {
      final MatPage owner = MatPage.this;

      private ImageData image = null;

      private int order = 0;

      private String locationId = null;

      private String layoutId = null;

      /**
       * Creates an idle order updater.
       */
      protected UpdateOrder() {
          super();
      }

      /**
       * Sets the order parameters for this update.
       * @param image The image to order, or null for the image at the location
       * @param order The change of the order count
       * @param locationId The location id on the page
       * @param layoutId The resolved size id, or null to resolve it
       */
      public void setOrderParams(ImageData image, int order, String locationId, String layoutId) {
          this.image = image;
          this.order = order;
          this.locationId = locationId;
          this.layoutId = layoutId;
      }

      /**
       * Applies the order change for the image at the location.
       */
      public synchronized void run() {
          CropSet crop = null;
          String sizeName = (String)owner.getSizeLabels().get(locationId);
          // One instance serves every order call. Each call sets all four fields before run, so a
          // resolved id or a found image lasts only until the next call.
          if (this.layoutId == null) {
            // resolve to id
            layoutId = owner.controller.resolveImageId(sizeName, owner.matKey, locationId);
          }
          if (this.image == null) {
            image = (ImageData)owner.imagesByLocation.get(locationId);
          }
          if (image != null) {
              crop = image.getCropSetById((Long)owner.cropSetIds.get(locationId));
          }
          // Nothing is ordered when the size id or the crop cannot be found.
          if (layoutId != null && crop != null) {
              owner.controller.applyImageOrder(this.image, layoutId, this.order,
                  owner.getLabel(), locationId, crop, sizeName);
          }
      }
  }
}
