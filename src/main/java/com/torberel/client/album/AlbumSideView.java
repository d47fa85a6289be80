/*
 * A scaled view panel that mirrors one side of an album spread, held in sideTarget, and forwards
 * edits to that model side. Points are scaled from view to model before forwarding, and model
 * rectangles are scaled into the view when styles load. Adding, moving and clearing images only
 * take effect while the album panel is full screen. Double-click opens the designer for the
 * image's crop set, or the layout chooser over an empty spot. Right-click or control-click builds
 * and shows a context menu, and on macOS a press held for 400 ms also opens it unless a drag
 * starts first.
 */
package com.torberel.client.album;

import com.torberel.client.ImageMain;
import com.torberel.utils.CropSet;
import com.torberel.utils.ImageData;
import com.torberel.utils.SystemPreferences;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.dnd.DragGestureEvent;
import java.awt.dnd.DragSource;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;

/**
 * panel showing one side of the open album
 */
public class AlbumSideView extends AlbumMatPage
{
  /** the actual side to get data from */
  private AlbumMatPage sideTarget = null;

  /**
   * Ratios of model page size to this view's page size, one per axis. Both start at 0, so
   * setPageSize must run before toLocal, toLocalPoint or buildRects is used; the constructor does
   * this.
   */
  protected double scaleX = 0, scaleY = 0;
  /** the location for the pop-up menu. */
  public Point menuPoint2 = null;

  public AlbumPanel owner = null;
  public AlbumSideView self3 = null;

  public AlbumSideView( AlbumPanel owner,
                        AlbumMatPage spine,
                        Dimension surfaceModelPageSize,
                        Dimension edges,
                        Dimension weights,
                        Dimension border,
                        Color tint,
                        int index )
  {
    super( owner, null, null, edges, weights, border, tint, index );
    // The partner is taken from the model side, so partner-based code (the crop lookup fallback in
    // mouseClicked, setDragging) reaches the opposite side of the spread.
    setPartner( spine.getPartner() );
    self3 = this;
    this.owner = owner;
    sideTarget = spine;
    // Runs before addMouseListeners so the scale factors are set before any event can convert a
    // point.
    setPageSize( surfaceModelPageSize );
    addMouseListeners();
    self3 = this;
  }

  public void setPageSize( Dimension pageSize )
  {
    // The argument is the model page size and getPageSize is this view's own size, so a 1200-wide
    // model shown 600 wide gives scaleX = 2. This override does not change the size the view
    // reports.
    scaleX = pageSize.getWidth() / getPageSize().getWidth();
    scaleY = pageSize.getHeight() / getPageSize().getHeight();
  }

  //
  // LOADING
  //

  /**
  * Sets the view to a new layout.
  */
  public void loadStyles( Map albumShapes,
                          Map albumImages,
                          Map albumRects )
  {
    // just store for later
    loadShapes( albumShapes );
    // The image map is stored as given, not copied; rectangles are rebuilt and scaled.
    applyProperties( albumImages );
    buildRects( albumRects );

    // make sure the latest goodies get displayed
    repaint();
  }

  /** Sets the map of locations to images. */
  public void applyProperties( Map albumImages )
  {
    imagesByLocation = albumImages;
  }

  private void buildRects( Map albumRects )
  {
    Object key = null;
    boundsByLocation.clear();
    for( Map.Entry item : (Set<Map.Entry>) albumRects.entrySet() )
    {
      Rectangle2D rect = (Rectangle2D) item.getValue();
      // Dividing by the scale maps model rectangles into view space: with scaleX 2, a model rect
      // at x 300 and width 200 becomes x 150 and width 100. Earlier entries are cleared first, so
      // keys absent from the new map disappear.
      boundsByLocation.put( item.getKey(),
                            new Rectangle2D.Double( rect.getX() / scaleX,
                                                    rect.getY() / scaleY,
                                                    rect.getWidth() / scaleX,
                                                    rect.getHeight() / scaleY ) );
    }
  }

  //
  // IMAGE MANAGEMENT
  //

  public void addImageAt( ImageData photo,
                          Point atPoint,
                          String cropRect,
                          String cropMat )
  {

    // Outside full screen the call does nothing; otherwise the drop point is scaled to model
    // coordinates.
    if( owner.mainWindow.getAlbumPanel().isFullScreen() )
      sideTarget.addImageAt( photo, toLocal( atPoint ), cropRect, cropMat );
  }

  /**
  * Converts the point to the model side's coordinates before moving.
  */
  public void moveTo( Point atPoint )
  {
    if( owner.mainWindow.getAlbumPanel().isFullScreen() )
      sideTarget.moveTo( toLocal( atPoint ) );
  }

  /** remove all the page contents */
  public void clearContents()
  {
    if( owner.mainWindow.getAlbumPanel().isFullScreen() )
      sideTarget.clearContents();
  }

  //
  // DRAG SOURCE
  // (super class implements source interface)
  //

  public void dragGestureRecognized( DragGestureEvent event )
  {
    // already dragging
    if( dragInProgress )
      return;

    // no image associated
    String location = locationAt( event.getDragOrigin() );
    // A drag only starts over a location that currently holds an image; empty or unknown spots are
    // ignored.
    if( null == location )
      return;
    else if( !imagesByLocation.containsKey( location ) )
      return;

    // found the image!
    ImageData image = (ImageData) imagesByLocation.get( location );

    // Setting dragInProgress blocks a second gesture, and clearing pressed stops the pending macOS
    // delayed menu from opening during the drag. The transferable names the model side and
    // location, and the model side also receives drag-source events.
    dragInProgress = true;
    pressed = false;

    // hide the context menu before dragging
    if( SystemPreferences.isMacOs )
      if( null != contextMenu )
        contextMenu.setVisible( false );

    // start the drag
    event.startDrag(DragSource.DefaultMoveDrop,
                    null,
                    new Point( 0, 0 ),
                    new AlbumPageTransferable( image, sideTarget, location ),
                    sideTarget );

    // On macOS this records ordering info for this mat key and the dragged image's storage key
    // after the drag has started.
    if( SystemPreferences.isMacOs )
      owner.setOrderInfo( true, matKey, image.getStorageKey() );
  }

  /** scales a point of this view to the model side */
  private Point toLocal( Point point )
  {
    // Casting truncates toward zero: with scale 1.5, view x 101 gives model x 151 (151.5 cut
    // down).
    return new Point( (int)( point.getX() * scaleX ),
                      (int)( point.getY() * scaleY ) );
  }

  /** scales a point of the model side to this view */
  public Point toLocalPoint( Point point )
  {
    return new Point( (int)( point.getX() / scaleX ),
                      (int)( point.getY() / scaleY ) );
  }

  //
  // PAGE INFO
  //

  /** return the album page which this view represents */
  public MatPage getModel() { return sideTarget; }

  //
  // EDITING SUPPORT
  //

  /** clear this side of the page */
  public void layoutPage()
  {
    // ensure it's been empty and then relayed out
    int pageIndex = owner.indexOfPage( sideTarget );
    // pageIndex is read before the contents change. The side is then emptied and addElement is
    // called with nulls to lay it out again.
    sideTarget.clearAllImages( false );
    sideTarget.addElement( (Map)null,
                        (String)null );

    // refresh the displayed page pair
    if( owner.mainWindow.getAlbumPanel().isFullScreen() )
    {
      // In full screen the pair is fetched by index and redisplayed so the cleared side shows at
      // once.
      MatPage page = owner.getPage( pageIndex );
      owner.displayPagePair( page, true );
    }
    sideTarget.repaint();
  }

  //
  // MOUSE MANAGEMENT
  //
  protected void addMouseListeners()
  {
    addMouseListener( new MouseAdapter()
    {
      //-----
      public void mouseClicked( MouseEvent event )
      {
        // Only double-clicks in full screen act; over a location they open the designer, elsewhere
        // the layout chooser.
        if( event.getClickCount() == 2 &&
            owner.mainWindow.getAlbumPanel().isFullScreen() )
        {
          // where did they click
          String location = locationAt( event.getPoint() );
          if( null != location )
          {
            // only works if there is a picture there
            if( !imagesByLocation.containsKey( location ) )
              return;

            // find the crop set id for this location
            Object key = null;
            // Crop set id lookup: use this side's map if it has entries, else the partner's model
            // map. In the chosen map the clicked location wins, and otherwise the entry with the
            // smallest key in natural order is used. With both maps empty nothing happens.
            Map crops =
              sideTarget.cropSetIds;
            Map cross =
              ((AlbumSideView)partner).getModel().cropSetIds;
            Long cropId = null;
            if( crops.size() > 0 )
            {
              cropId = (Long)crops.get( location );
              if( null == cropId )
              {
                cropId = (Long)crops.get
                         ( new TreeSet<>( crops.keySet() ).first() );
              }
            }
            else if( cross.size() > 0 )
            {
              cropId = (Long)cross.get( location );
              if( null == cropId )
              {
                cropId = (Long)cross.get( ( new TreeSet<>( cross.keySet() ) ).first() );
              }
            }
            else
              return;

            // get image
            key = null;
            ImageData image = null;
            // The image follows the same pattern: this side's images, then the partner's, with the
            // smallest key as fallback. The containsKey check above means the first branch
            // normally finds the clicked image.
            if( imagesByLocation.size() > 0 )
            {
              image = (ImageData)imagesByLocation.get( location );
              if( null == image )
              {
                key = ( new TreeSet<>( imagesByLocation.keySet() ) ).first();
                image = (ImageData)imagesByLocation.get( key );
              }
            }
            else if( partner.imagesByLocation.size() > 0 )
            {
              image = (ImageData)partner.imagesByLocation.get( location );
              if( null == image )
              {
                key = ( new TreeSet<>( partner.imagesByLocation.keySet() ) ).first();
                image = (ImageData)partner.imagesByLocation.get( key );
              }
            }
            else
              return;

            // The crop set comes from the image by id and is passed with the model side to the
            // designer frame.
            CropSet crop = image.getCropSetById( cropId );

            // start the designer
            owner.mainWindow.getAlbumPanel()
              .getDesignerFrame()
              .startDesign( image, crop, sideTarget );
          }
          else
          {
            showLayoutChooser();
          }
        }
      }

      //-----
      public void mouseReleased( MouseEvent event )
      {
        // A popup trigger, or control-click when no drag is running, opens the menu. Clearing
        // pressed on every release also cancels a pending macOS delayed menu.
        if( event.isPopupTrigger() ||
            ( event.isControlDown() && !dragInProgress ) )
          handleMouse( event );
        pressed = false;
      }

      //-----
      public void mousePressed( MouseEvent event )
      {
        // single click
        if( !event.isPopupTrigger() &&
            ( !event.isControlDown() || dragInProgress ) )
        {
          // pressed marks a plain press that may become a drag or a long-press menu.
          pressed = true;
          if( SystemPreferences.isMacOs )
          {
            // On macOS a background thread waits 400 ms, then checks on the event thread that the
            // button is still down and no drag began before showing the menu. A release or drag
            // gesture in the meantime clears pressed and suppresses it.
            new Thread
              ( new Runnable()
              {
                public void run( )
                {
                  // potential drag, don't show menu
                  try
                  {
                    Thread.sleep( 400 );
                  }
                  catch( Exception err )
                  {
                    System.err.println( "COULD NOT SLEEP " + err );
                  }

                  SwingUtilities.invokeLater( new Runnable()
                  {
                    public void run( )
                    {
                      if( pressed && !dragInProgress )
                      {
                        handleMouse( pressEvent );
                        repaint();
                      }
                    }
                  } );
                }

                // Captures the original press so the delayed runnable can position the menu where
                // the user pressed.
                private MouseEvent pressEvent = event;
              } ).start();
          }
        }
        else
          handleMouse( event );
      }
    } );
  }

  //
  // MOUSE - CONTEXT MENU
  //

  /**
  * Construct the menu dynamically based on what was clicked.
  */
  protected void buildContextMenu( MouseEvent event )
  {
    // The menu is rebuilt on every call so its items reflect the spot clicked.
    contextMenu = new JPopupMenu();
    menuPoint2 = new Point();

    JMenuItem  genItem = new JMenuItem( "Select Page Layout" );
    genItem.addActionListener( new ActionListener()
    {
      public void actionPerformed( ActionEvent event2 )
      {
        showLayoutChooser();
      }
    } );
    contextMenu.add( genItem );

    // remove or see it!
    String location = locationAt( event.getPoint() );
    // Remove Image appears only when the clicked location holds an image.
    if(  ( null != location ) && ( null != imagesByLocation )
         && imagesByLocation.containsKey( location ) )
    {
      genItem = new JMenuItem( "Remove Image" );
      genItem.addActionListener( new ActionListener()
      {
        public void actionPerformed( ActionEvent event2 )
        {
          // menuPoint2 is read when the item fires, after handleMouse has set it to the click
          // point in view coordinates.
          removeImageAtPoint( menuPoint2 );
        }
      } );
      contextMenu.add( genItem );
    }

    genItem = new JMenuItem( "Clear Side" );
    genItem.addActionListener( new ActionListener()
    {
      public void actionPerformed( ActionEvent event2 )
      {
        layoutPage();
      }
    } );
    contextMenu.add( genItem );

    // The Composite Designer item is added only when ImageMain.labFlag is set.
    if( ImageMain.labFlag )
    {
      genItem = new JMenuItem( "Composite Designer" );
      genItem.addActionListener( new ActionListener()
      {
        public void actionPerformed( ActionEvent event2 )
        {
          owner.mainWindow.openProofOrdering();
        }
      } );
      contextMenu.add( genItem );

    }
  }

  /**
  * Create appropriate context menu based on mouse event source, and display it.
  */
  public void handleMouse( MouseEvent event )
  {
    if( owner.mainWindow.getAlbumPanel().isFullScreen() )
    {
      buildContextMenu( event );
      contextMenu.show( event.getComponent(), event.getX(), event.getY() );
      // The point is recorded after showing the menu. This still comes before any item can be
      // chosen, since actions fire on a later event.
      menuPoint2.setLocation( event.getX(), event.getY() );

      // keep track in case we drag and drop from this page
      owner.selectedPage = this;
    }
  }

  protected void removeImageAtPoint( Point2D point )
  {
    // The stored view point is scaled to model coordinates before removal, then the model side
    // repaints.
    sideTarget.removeImageAtPoint(
      (Point2D)toLocal( (Point)point )
    );
    sideTarget.repaint();
  }

  //
  // DRAG STATE
  //

  public void setDragging( boolean flag )
  {
    // The flag is set on both sides of the spread so neither starts a second drag or shows a menu
    // while one is running.
    dragInProgress = flag;
    partner.dragInProgress = flag;
  }

}
