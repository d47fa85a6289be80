/*
 * Side panel that shows a project as a tree and lets the user manage groups and move images
 * between them. MyTreeModel presents the project as the root, its groups one level down and their
 * images as leaves, and it rebuilds subtrees when groups report changes. Only rebuildTree creates
 * the tree, so setLibrary must run with a non-null project before any tree method is used. A drag
 * that starts in the tree records its source group in dragSourceGroup; itemsDropped reads that
 * field to decide where images come from, and the end of the drag clears it. Popup menus offer
 * restore, delete, export and thumbnail actions on group and trash nodes.
 */
package com.torberel.client.group;

import com.torberel.client.ImageDropHandler;
import com.torberel.client.ImageMain;
import com.torberel.client.ImageProject;
import com.torberel.client.ImageTransferable;
import com.torberel.client.SwingReflectionHelper;
import com.torberel.utils.DragDropHandler;
import com.torberel.utils.ImageData;

import java.awt.Color;
import java.awt.Component;
import java.awt.Point;
import java.awt.datatransfer.Transferable;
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
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.ArrayList;
import java.util.Iterator;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;
import info.clearthought.layout.TableLayout;

public class GroupTreePanel extends JPanel implements ActionListener, MouseListener, 
                                                      DragGestureListener, 
                                                      DragSourceListener, 
                                                      DragDropHandler.DnDSource,
                                                      ImageDropHandler.DnDListener {
  /**
   * Holds the current tree; rebuildTree swaps trees inside its viewport.
   */
  private JScrollPane treeScroll = null;
  private DNDTree tree = null;
  /**
   * Project shown by the tree. It is also passed to the group dialogs and the exporters, and it
   * queues thumbnail updates.
   */
  private ImageProject library = null;
  private MyTreeModel treeModel = null;
  private ImageMain mainWindow = null;
  /**
   * Group that a drag from this tree started in, taken from depth 1 of the dragged path. It is
   * null when no tree drag is in progress, and drops then fall back to the light table's selected
   * group.
   */
  private ImageGroup dragSourceGroup = null;
  protected DragSource dragSource = null;
  
  public GroupTreePanel(ImageMain mainWindow) {
    this.mainWindow = mainWindow; 
    layoutComponents();
  }
  
  private void layoutComponents() {
    // Columns are 2-pixel margins around two button columns that share the width 45/55. The rows
    // end with the 23-pixel button row and a fill row for the tree.
    double[][] colsAndRows = {{2,.45,.55,2}, {0, 3, 23, TableLayout.FILL}};
    setLayout(new TableLayout(colsAndRows));
    
    add(new JLabel("<html><font size=5>Grouping"), "0,0,3,0");
    JButton button = new JButton("Add Group");
    SwingReflectionHelper.setFocusable(button, false);
    // The component name is the key that actionPerformed dispatches on.
    button.setName("addgroup");
    button.addActionListener(this);
    button.setBorder(BorderFactory.createLineBorder(Color.black, 1));
    add(button, "1,2");

    button = new JButton("Remove Group");
    SwingReflectionHelper.setFocusable(button, false);
    button.setName("removegroup");
    button.addActionListener(this);
    button.setBorder(BorderFactory.createLineBorder(Color.black, 1));
    add(button, "2,2");

    treeScroll = new JScrollPane();
    setBorder(BorderFactory.createLineBorder(Color.black));
    add(treeScroll, "1,3,2,3");

  }
  
  /**
   * A null project removes the tree but keeps the previous model. A new project gets a fresh
   * model, which registers itself as a listener on the project and its groups.
   */
  public void setLibrary(ImageProject library) {
    this.library = library;
    if (library != null) {
      this.treeModel = new MyTreeModel(library);
    }
    rebuildTree();
  }
  
  /**
   * Builds a new tree each time, so drag-and-drop, the renderer and the mouse listener are
   * attached again to the replacement. The old tree is taken out of the viewport first, so only
   * one is shown.
   */
  private void rebuildTree() {
    if (tree != null) {
      treeScroll.getViewport().remove(tree);
    }
    if (library == null) {
      treeScroll.repaint();  
    } else {
      tree = new DNDTree(treeModel);
      tree.getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
      setupDragAndDrop();
      tree.setCellRenderer(new MyTreeCellRenderer());
      treeScroll.getViewport().add(tree);
      tree.addMouseListener(this);
    }
  
  }
  
  /**
   * Dispatches on the button name and passes the button as the parent component for the dialog.
   */
  public void actionPerformed(ActionEvent e) {
    String srcString = ((Component) e.getSource()).getName();
    if (srcString.equals("addgroup")) {
      GroupDialogs.promptForNewGroup(library, (JButton) e.getSource());
    } else if (srcString.equals("removegroup")) {
      GroupDialogs.removeGroup(library, (JButton) e.getSource());
    }
  }  

  /**
   * Wires both directions. The ImageDropHandler receives drops on the tree and reports back
   * through the DnDListener methods, and the default gesture recognizer calls
   * dragGestureRecognized for copy or move gestures.
   */
  protected void setupDragAndDrop() {
    ImageDropHandler handler = new ImageDropHandler(this);
    tree.setDropTarget(new DropTarget(tree, handler));
    // The handler gets the DropTarget only after it exists, because the target is built with the
    // handler.
    handler.setDropTarget(tree.getDropTarget());
    dragSource = DragSource.getDefaultDragSource();
    dragSource.createDefaultDragGestureRecognizer(tree, DnDConstants.ACTION_COPY_OR_MOVE, this);
  }
  
  /**
   * Walks the path from the root to the node nearest the drop point and adds the images to each
   * plain group on it. The root, image nodes, and composite, ungrouped and ordered groups are
   * skipped, so a drop onto an image inside a group adds to that group.
   */
  public void itemsDropped(ArrayList items, Point location) {
    TreePath path = tree.getClosestPathForLocation(location.x, location.y);
    Object[] pathObjs = path.getPath();
    
    for (int i=0; i<pathObjs.length; i++) {
      if (!(pathObjs[i] instanceof ImageGroup) || (pathObjs[i] instanceof CompositeGroup) ||
          (pathObjs[i] instanceof UngroupedGroup) || (pathObjs[i] instanceof OrderedImageGroup)) {
        continue;
      }
      
      ImageGroup newGroup = (ImageGroup) pathObjs[i];
      ImageGroup oldGroup = dragSourceGroup;
      
      // A drop from outside the tree has no recorded source, so it is treated as coming from the
      // group selected in the light table panel.
      if (oldGroup == null) {
        oldGroup = mainWindow.getLightTablePanel().getSelectedGroup();
      }
      
      if (newGroup == oldGroup) {
        break; // Dont do anything if user dropped in same group it came out of.
      }
      
      String oldGroupName = null;
      boolean isMove = false;
      
      if (oldGroup != null) {
        oldGroupName = oldGroup.getName2();
        isMove = true;
      }
      
      if ("All Images".equals(oldGroupName) || "Ungrouped".equals(oldGroupName) || "Trash".equals(newGroup.getName2()) || "Composite Images".endsWith(newGroup.getName2())) {
        isMove = false;
      }
      
      if (oldGroup != null && oldGroup.isMutexWith(newGroup)) {
        isMove = false;
      }
      
      // Images dragged out of the trash are removed from it before being added. Images from the
      // composite group are removed from that group as well.
      if ("Trash".equals(oldGroupName)) {
        ImageData[] items2 = (ImageData[]) items.toArray(new ImageData[0]);
        oldGroup.removeImages(items2);
        isMove = false;
      } else if ("Composite Images".equals(oldGroupName)) {
        ImageData[] items2 = (ImageData[]) items.toArray(new ImageData[0]);
        oldGroup.removeImages(items2);
      }

      ImageData[] items2 = (ImageData[]) items.toArray(new ImageData[0]);
      newGroup.addImages(items2);
      // Repaints the selected tab so it reflects the new membership.
      mainWindow.getTabbedPane().getSelectedComponent().repaint();
      
      if (isMove) {
        if (!"Trash".equals(oldGroupName)) {
          
        }
      }
      
    }
    
    // Clears the highlight that moveTo set while the drag passed over the tree.
    tree.setSelectionRow(-1);
    
  }
  
  /**
   * Highlights the group under a drag; if the nearest node is an image, its parent group is
   * highlighted instead. Composite, ungrouped and ordered groups clear the highlight instead of
   * selecting, and so does any drag that started in the trash.
   */
  public void moveTo(Point location) {
    TreePath path = tree.getClosestPathForLocation(location.x, location.y);
    Object[] pathObjs = path.getPath();
    if (pathObjs.length == 1) { // Root node can't hold images!
      return; 
    }
    
    if (pathObjs[pathObjs.length-1] instanceof ImageGroup) {
      if (pathObjs[pathObjs.length-1] instanceof UngroupedGroup ||
          pathObjs[pathObjs.length-1] instanceof CompositeGroup ||
          pathObjs[pathObjs.length-1] instanceof OrderedImageGroup ||
          dragSourceGroup instanceof TrashGroup) {
        tree.setSelectionRow(-1);
        return;
      }
    } else if (pathObjs[pathObjs.length-2] instanceof ImageGroup) {
      if (pathObjs[pathObjs.length-2] instanceof UngroupedGroup ||
          pathObjs[pathObjs.length-2] instanceof CompositeGroup ||
          pathObjs[pathObjs.length-2] instanceof OrderedImageGroup ||
          dragSourceGroup instanceof TrashGroup) {
        tree.setSelectionRow(-1);
        return;        
      } else {
        path = path.getParentPath(); 
      }
    } else {
      // Neither the node nor its parent is a group, so the selection is left as it is.
      return;
    }
    tree.setSelectionPath(path);
  }
  
  /**
   * Drops the drag highlight.
   */
  public void clearContents() {
    tree.setSelectionRow(-1);
  }
  /**
   * <p>Description: This is defined by the DragSourceListener interface and is called whenever 
   *                 a drag operation from this adapter is completed, once completed it is deemed
   *                 appropriate to invalidate any state data.
   * @param dsde DragSourceDropEvent
   */
  public void dragDropEnd(DragSourceDropEvent dsde) {
    dragSourceGroup = null;
  }

  /**
   * <p>Description: This is defined by the DragSourceListener interface; not used.</p>
   * @param dsde DragSourceDragEvent
   */
  public void dragEnter(DragSourceDragEvent dsde) {

  }

  /**
   * <p>Description: This is defined by the DragSourceListener interface; not used.</p>
   * @param dse DragSourceEvent
   */
  public void dragExit(DragSourceEvent dse) {

  }

  /**
   * <p>Description: This is defined by the DragSourceListener interface; not used.</p>
   * @param dsde DragSourceDragEvent
   */
  public void dragOver(DragSourceDragEvent dsde) {

  }
  /**
   * <p>Description: This is defined by the DragSourceListener interface; not used.</p>
   * @param dsde DragSourceDragEvent
   */
  public void dropActionChanged(DragSourceDragEvent dsde) {
  }

  /**
   * Ends a drag that was started through DNDTree, clearing the source group just as dragDropEnd
   * does.
   */
  public void endDrag(Point p) {
    dragSourceGroup = null;
  }

  /**
   * Starts a drag of the image at the given point: remembers the group it
   * came from and returns the Transferable with the dragged image.
   * @param p Point where the drag started.
   * @return The Transferable holding the dragged image, or null if the point is not on an image.
   */
  public Transferable beginDrag(Point p) {
    // A path of at least three elements is root, group, image. Shorter paths point at the root or
    // at a group, and neither can be dragged.
    TreePath path = tree.getClosestPathForLocation (p.x, p.y);
    Object[] pathObjs = path.getPath();
    if (pathObjs.length < 3) {
      return null;
    } 
    // Element 1 is the group level directly under the project root.
    dragSourceGroup = (ImageGroup) pathObjs[1];
    // The transfer carries exactly one image, the node under the point.
    ImageData[] datas = new ImageData[] {(ImageData) pathObjs[pathObjs.length-1] };
    return new ImageTransferable(datas);
  }
  
  
  /**
   * Called when the user begins dragging in the tree. Remembers the group of the
   * dragged image and starts the drag with that image.
   * @param e Event notifying us of beginning of the drag operation.
   */
  public void dragGestureRecognized(DragGestureEvent e) {
    // Same lookup as beginDrag, but it starts the AWT drag directly with this panel as
    // DragSourceListener, so dragDropEnd clears the source group afterwards.
    Point p = e.getDragOrigin ();
    TreePath path = tree.getClosestPathForLocation (p.x, p.y);
    Object[] pathObjs = path.getPath();
    if (pathObjs.length < 3) {
      return;
    } 
    dragSourceGroup = (ImageGroup) pathObjs[1];
    ImageData[] datas = new ImageData[] {(ImageData) pathObjs[pathObjs.length-1] };
    e.startDrag(DragSource.DefaultMoveDrop, new ImageTransferable(datas), this);
  }

  /**
   * Tree that also acts as a DragDropHandler source. It hands beginDrag and endDrag to the
   * enclosing panel, so both drag paths share dragSourceGroup.
   */
  private class DNDTree extends JTree implements DragDropHandler.DnDSource {
    public DNDTree(TreeModel model) {
      super(model);
    }  
    
    public Transferable beginDrag(Point p) {
      return GroupTreePanel.this.beginDrag(p);
    }
    
    public void endDrag(Point p) {
      GroupTreePanel.this.endDrag(p);  
    }

  }
  
  /**
   * A double click on an image node opens it in the main window; clicks on groups or the root do
   * nothing.
   */
  public void mouseClicked(MouseEvent e) {
    if (e.getClickCount() > 1) {
      Object selectedNode =  tree.getLastSelectedPathComponent();
      if (selectedNode instanceof ImageData) {
        mainWindow.showImage(selectedNode);
      }      
    }
  }
  public void mousePressed(MouseEvent e) {
    // Keeps the light table in step with the tree by making the group at depth 1 of the selected
    // path its selected group. If nothing is selected yet, the row under the pointer is selected
    // first; getRowForLocation gives -1 off the rows, which clears the selection.
    if (e.getClickCount() == 1) {
      TreePath path = tree.getSelectionPath();
    if (path == null) {
      tree.setSelectionRow (tree.getRowForLocation(e.getPoint().x, e.getPoint().y));
      path = tree.getSelectionPath(); 
    }
    if (path != null) {
      Object[] pathObjs = path.getPath();
      if (pathObjs.length > 1) {
        if (pathObjs[1] instanceof ImageGroup) {
          mainWindow.getLightTablePanel().getGroupComboBox().setSelectedItem(pathObjs[1]);
        }
      }
    }
    }
  }
  public void mouseReleased(MouseEvent e) {
    // Builds a context menu from the selected node, first selecting the row under the pointer if
    // nothing is selected. A release with Ctrl held opens the menu too, not only the platform
    // popup trigger.
    if (e.isPopupTrigger() || e.isControlDown ()) {
      TreePath path = tree.getSelectionPath();
    if (path == null) {
      tree.setSelectionRow (tree.getRowForLocation(e.getPoint().x, e.getPoint().y));
      path = tree.getSelectionPath(); 
    }
    if (path != null) {
      Object[] pathObjs = path.getPath();
      JPopupMenu p = new JPopupMenu();
      if (pathObjs.length > 1) {
        if (pathObjs[1] instanceof TrashGroup) {
          // More than two path elements means an image inside the trash is selected, so it gets
          // per-image actions.
          if (path.getPathCount() > 2) {
            JMenuItem restoreItem = new JMenuItem("Restore Image");
            p.add(restoreItem); 
            final TrashGroup parent = (TrashGroup) pathObjs[1];
            final ImageData selectedImage = (ImageData) pathObjs[2];
            restoreItem.addActionListener(new ActionListener() {
              public void actionPerformed(ActionEvent ae) {
                parent.restore(new ImageData[] {selectedImage});
              }
            });
            JMenuItem deleteItem = new JMenuItem("Delete Image");
            p.add(deleteItem);
            deleteItem.addActionListener(new ActionListener() {
              public void actionPerformed(ActionEvent ae) {
                // Deletion runs on a new thread, off the event dispatch thread that called this
                // listener.
                new Thread(){
                  public void run() {
                    parent.deleteImage(selectedImage);
                  }
                }.start();
                
              }
            });
          } else {
            // On the trash node itself, the bulk actions appear only when the trash holds at least
            // one image.
            TrashGroup parent = (TrashGroup) pathObjs[1];
            if (parent.getImageNames() != null && parent.getImageNames().size() > 0) {
              JMenuItem restoreItem = new JMenuItem("Restore All Images");
              p.add(restoreItem); 
              final TrashGroup parent2 = parent;
              restoreItem.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent ae) {
                  parent2.restoreAll();
                  // After restoring, the model is rebuilt from the project held by
                  // ImageMain.instance and the tree is replaced, so every group count and subtree
                  // is read again.
                  treeModel = new MyTreeModel(ImageMain.instance.getProject());
                  rebuildTree();
                }
              });
              JMenuItem deleteItem = new JMenuItem("Empty Trash");
              p.add(deleteItem);
              deleteItem.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent ae) {
                  new Thread() {
                    public void run() {
                      parent2.emptyTrash();
                    }
                  }.start();
                }
              });
            }
          }
        }
        // Every group node, the trash included, also offers export and thumbnail refresh; image
        // nodes do not.
        if (pathObjs[1] instanceof ImageGroup && path.getPathCount() <= 2) {
          JMenuItem exportItem = new JMenuItem("Export Images");
          p.add(exportItem);
          final ImageGroup selectedGroup = (ImageGroup) pathObjs[1];
          exportItem.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent ae) {
              // ImageMain.isProductionStudio selects the low-resolution export dialog; otherwise
              // the general exporter opens.
              if (ImageMain.isProductionStudio) {
                new ExportLowResDialog(mainWindow, selectedGroup, library);
              } else {
                new ImageGroupExporter(mainWindow, selectedGroup, library);
              }
            }
          });
          JMenuItem recreateThumbs = new JMenuItem("Update Thumbnails From Originals");
          p.add(recreateThumbs);
          recreateThumbs.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent ae) {
              // Queues every image of the group with the project; getImages is read at click time,
              // not when the menu was built.
              library.queueImages(selectedGroup.getImages());
            }
          });
          
        }

      }
      
      // The menu is shown only when some item was added, so a right click on the root, or on an
      // image outside the trash, shows nothing.
      if (p.getComponentCount() > 0) {
        p.show(tree, e.getX(), e.getY());
      }
    }
    }
  }
  
  public void mouseEntered(MouseEvent e) {
    
  }
  public void mouseExited(MouseEvent e) {
    
  }
  
  /**
   * Labels nodes: the project by its name, images by getName3, and the trash by its name alone.
   * Other groups show their name followed by their image count, so a group named Family holding 12
   * images shows as Family (12).
   */
  private class MyTreeCellRenderer extends DefaultTreeCellRenderer {
    public Component getTreeCellRendererComponent (JTree tree,
                                                   Object value,
                                                   boolean sel,
                                                   boolean expanded,
                                                   boolean leaf,
                                                   int row,
                                                   boolean hasFocus) {
      if (value instanceof ImageProject) {
        value = ((ImageProject) value).getProjectName();
      } else if (value instanceof ImageData) {
        value = ((ImageData) value).getName3();
      } else if (value instanceof ImageGroup) {
        if (value instanceof TrashGroup) {
          value = ((ImageGroup) value).getName2();
        } else {
          int size = ((ImageGroup) value).getImageNames().size();
          value = ((ImageGroup) value).getName2() + " (" + String.valueOf(size) + ")";
        }
      }
     return super.getTreeCellRendererComponent (tree, value, sel, expanded, leaf, row, hasFocus);
    }
  }

  
  /**
   * TreeModel over the project. The project is the root, its children are the fixed and user
   * groups in a computed order, and each group's children are its images. It listens to the
   * project and its groups and turns their changes into treeStructureChanged events for the tree.
   */
  private class MyTreeModel implements TreeModel, ImageProject.ImageGroupListChanged, ImageGroup.ImageGroupListener {
    private ImageProject library = null;
    /**
     * TreeModelListeners registered by the tree; each one receives every structure event.
     */
    private ArrayList listeners = new ArrayList();
    
    public MyTreeModel(ImageProject library) {
      this.library = library;
      library.addGroupListChangedListener(this);
      registerListeners();
    }
    
    public void onProjectChanged(ImageProject newProject) {
      reload();
    }
    
    /**
     * Only the changed group's subtree is rebuilt, through the path of project then group.
     */
    public void onGroupChanged(ImageGroup group) {
      for (int i=0; i<listeners.size(); i++) {
        ((TreeModelListener) listeners.get(i)).treeStructureChanged(
            new TreeModelEvent(library, new Object[] {library, group}));
      }
    }
    
    public Object getRoot() {
      return library;
    }
    
    /**
     * Ranking groups are shown only when ImageMain.isThirdEdition is set. Otherwise the count is
     * zero, and getChild and getIndexOfChild skip them.
     */
    private int countGroups(Object o) {
      if (ImageMain.isThirdEdition)
        return ((ImageProject) o).getRankings().size();
      else 
        return 0;
    }
    
    /**
     * Root children come in this order: all images at 0, then rankings, user groups, ungrouped,
     * unassigned, composite while it has images, and trash. With 2 rankings and 3 groups, 0 is all
     * images, 1-2 are rankings, 3-5 groups, 6 ungrouped, 7 unassigned, 8 composite or else trash,
     * and 9 trash.
     */
    public Object getChild(Object parent, int index) {
      Object child = null;
      if (parent instanceof ImageProject) {
        int ngroups = countGroups(parent);
        int rgroups = ((ImageProject) parent).getGroupsArray().length;
        if (index == 0) {
          child = library.getAllImagesGroup();
        } else  if (index < ngroups+1) {
          child = ((ImageProject) parent).getRankings().get(index-1);
        } else if (index<rgroups+ngroups+1) {
          child = ((ImageProject) parent).getGroupsArray()[index-ngroups-1];
        } else if (index==rgroups+ngroups+1) {
          child = ((ImageProject) parent).getUngroupedImages();  
        } else if (index==rgroups+ngroups+2) {
          child = ((ImageProject) parent).getUnassignedGroup();
        } else if (index==rgroups+ngroups+3) {
          ImageGroup comp = ((ImageProject) parent).getCompositeGroup();
          // While the composite group is empty it is hidden, and this slot is taken by the trash.
          if (comp.getImages().size() > 0) {
            child = comp;
          } else {
            child = library.getTrashGroup();
          }
        } else {
          child = library.getTrashGroup();
        }
      } else if (parent instanceof ImageGroup) {
        // Returns null for an index past the group's name count.
        if (index < ((ImageGroup) parent).getImageNames().size()) {
          child = ((ImageGroup) parent).getImages().get(index);  
        }
      } else if (parent instanceof String) {
        if (((String)parent).equalsIgnoreCase("All Images")) {
          if (index < library.getAllImages().size()) {
            child = library.getAllImages().get(index);  
          }
        }
      }
      return child;
    }
    
    /**
     * Inverse of getChild, following the same order. Continuing the example, base is 6, so
     * ungrouped is 6, unassigned 7, composite 8 and trash 9, or trash is 8 when composite is
     * empty. An unknown child gives -1.
     */
    public int getIndexOfChild(Object parent, Object child) {
      int index = -1;
      if (parent instanceof ImageProject) {
        if (child instanceof String) {
          if (((String)child).equalsIgnoreCase("All Images")) {
            index = 0;
          }
        }
        
        int ngroups = countGroups(parent);

        // The index == -1 test in each loop condition stops the search at a match and skips the
        // later searches.
        for (int i=0; i<ngroups && index == -1; i++) {
          if (child == ((ImageProject) parent).getRankings().get(i)) {
            index = i+1;
          }
        }
        
        for (int i=0; i<((ImageProject) parent).getGroupsArray().length && index == -1; i++) {
          if (child == ((ImageProject) parent).getGroupsArray()[i]) {
            index = i + ngroups + 1;
          }
        }
        
        int base = ((ImageProject) parent).getGroupsArray().length + ngroups + 1;
        boolean hasComposite = ((ImageProject) parent).getCompositeGroup().getImages().size() > 0;
        if (index == -1 && child == ((ImageProject) parent).getAllImagesGroup()) {
          index = 0;
        } else if (index == -1 && child == ((ImageProject) parent).getUngroupedImages()) {
          index = base;
        } else if (index == -1 && child == ((ImageProject) parent).getUnassignedGroup()) {
          index = base + 1;
        } else if (index == -1 && hasComposite && child == ((ImageProject) parent).getCompositeGroup()) {
          index = base + 2;
        } else if (index == -1 && child == ((ImageProject) parent).getTrashGroup()) {
          index = hasComposite ? base + 3 : base + 2;
        }
        
      } else if (parent instanceof ImageGroup) {
        // For a group parent, the result is the child's position in its image list, or -1 when it
        // is absent.
        index = ((ImageGroup) parent).getImages().indexOf(child);
      } else if (parent instanceof String) {
        if (((String)parent).equalsIgnoreCase("All Images")) {
          index = library.getAllImages().indexOf(child);
        }
      }
      return index;
    }
    
    /**
     * The root count is user groups plus rankings plus four fixed nodes (all images, ungrouped,
     * unassigned, trash), plus one when composite has images. In the example that is 9 or 10, one
     * past getChild's last index. Other node types give -1.
     */
    public int getChildCount(Object parent) {
      int childCount = -1;
      if (parent instanceof ImageProject) {
        childCount = ((ImageProject) parent).getGroupsArray().length + countGroups(parent) + 4;
        if (((ImageProject) parent).getCompositeGroup().getImages().size() > 0) {
          childCount++;
        }
      } else if (parent instanceof ImageGroup) {
        childCount = ((ImageGroup) parent).getImageNames().size();
      } else if (parent instanceof String) {
        if (((String)parent).equalsIgnoreCase("All Images")) {
          childCount = library.getAllImages().size();
        }
      }
      return childCount;
    }
    
    /**
     * Only images are leaves, so an empty group still shows as an expandable folder.
     */
    public boolean isLeaf(Object node) {
      if (node instanceof ImageData) {
        return true;
      }
      return false;
    }
    
    public void valueForPathChanged(TreePath path, Object newValue) {
    }
    
    public void addTreeModelListener(TreeModelListener l) {
      listeners.add(l);
    }
    
    public void removeTreeModelListener(TreeModelListener l) {
      listeners.remove(l);
    }
    
    /**
     * Subscribes to each user group, the fixed groups and the ranking groups. reload runs this
     * again, so groups added since construction also report changes.
     */
    public void registerListeners() {
      Object[] groups = library.getGroupsArray();
      for (int i=0; i<groups.length; i++) {
        ((ImageGroup) groups[i]).addListener(this);
      }
      library.getTrashGroup().addListener(this);
      library.getUnassignedGroup().addListener(this);
      library.getUngroupedImages().addListener(this);
      library.getCompositeGroup().addListener(this);
      library.getAllImagesGroup().addListener(this);
      for (Iterator<ImageGroup> it = library.getRankings().iterator(); it.hasNext(); ) {
        ImageGroup curGroup = it.next();
        curGroup.addListener(this);
      }
    }
    
    /**
     * Re-reads the whole tree from the root after the project changes its group list.
     */
    public void reload() {
      registerListeners();
      for (int i=0; i<listeners.size(); i++) {
        ((TreeModelListener) listeners.get(i)).treeStructureChanged(
            new TreeModelEvent(library, new Object[] {library}));
      }
    }
    
  }
  
}
