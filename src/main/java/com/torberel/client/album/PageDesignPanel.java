/*
 * Shows a scaled preview of another MatPage and forwards edits to it, converting points between
 * the two coordinate spaces with the ratios held in scaleX and scaleY. loadStyles loads shapes,
 * takes the image map by reference and rescales the frame rectangles into boundsByLocation. Mouse
 * handling opens a context menu on a popup trigger or control-click, and on macOS also after a 400
 * ms press that neither ends nor turns into a drag; pressed and dragInProgress are the shared
 * flags that cancel it. Double-clicks start a crop design in the designer frame, and drags hand
 * the image, the model page and its location to the drag system. Adding, moving and clearing reach
 * the model only while the album panel is full screen.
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
import java.util.Iterator;
import java.util.Map;

import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;

public class PageDesignPanel extends MatPage {
    /**
     * The model page that edits, drags and designs are forwarded to.
     */
    private MatPage canvas = null;
    private double scaleX = 0.0;
    private double scaleY = 0.0;
    public Point popupPoint = null;
    public AlbumPanel albumData = null;
    public PageDesignPanel self2 = null;

    public PageDesignPanel( AlbumPanel mainWindow, MatPage image, Dimension previewSize, Dimension maxSize, 
    		Dimension minSize, Dimension iconSize, Color defaultColor )
    {
    	super(mainWindow,null, null, maxSize, minSize, iconSize, defaultColor);
    	self2 = this;
	    albumData = mainWindow;
        canvas = image;
        setPageSize(previewSize);
        addMouseListeners();
        self2 = this;
    }
    
    public void setPageSize(Dimension dim) {
    	// Divides the given size by getPageSize(); a 200-wide size over an 800-wide page gives
    	// scaleX 0.25. A zero page dimension gives an infinite or NaN ratio rather than an
    	// exception.
    	scaleX = dim.getWidth() / getPageSize().getWidth();
    	scaleY = dim.getHeight() / getPageSize().getHeight();
    }

    /**
     * scaleFrames needs the ratios from setPageSize, which the constructor sets first.
     */
    public void loadStyles (Map shapes, Map properties, Map frames)
    {
        loadShapes(shapes);
        applyProperties(properties);
        scaleFrames(frames);
    }

    public void applyProperties(Map properties) {
    	// Keeps the caller's map, so later changes on either side are shared.
    	imagesByLocation = properties;
    }

    // Scales the frames down to this preview and stores them by location
    private void scaleFrames( Map frames ) {
        Map scaledFrames = null;
        // Clears old bounds first so locations missing from the new frames do not linger.
        boundsByLocation.clear();
        scaledFrames = null;
        Iterator entries;

        entries = frames.entrySet().iterator();
        while( entries.hasNext()) {
            Map.Entry entry = (Map.Entry) entries.next( );
            Rectangle2D frame = (Rectangle2D) entry.getValue();
            // Changes the caller's rectangles in place; with scaleX 0.25 an x of 40 becomes 160.
            frame.setFrame( frame.getX()/scaleX, frame.getY()/scaleY, 
                                 frame.getWidth()/scaleX, frame.getHeight()/scaleY );
            boundsByLocation.put( entry.getKey(), frame );
        }
    }

    public void addImageAt(ImageData image, Point imageXY,
                       String pageName, String stackKey)
    {
        // Outside full screen the call is ignored.
        if (albumData.mainWindow.getAlbumPanel().isFullScreen())
            canvas.addImageAt(image, toParentPoint(imageXY), pageName, stackKey);
    }

    public void moveTo(Point imageXY) {
        if (albumData.mainWindow.getAlbumPanel().isFullScreen())
            canvas.moveTo(toParentPoint(imageXY));
    }

    public void clearContents() {
    	if (albumData.mainWindow.getAlbumPanel().isFullScreen())
    		canvas.clearContents();
    }

    /**
     * Starts a drag only when none is running and the origin is on a location that holds an image.
     */
    public void dragGestureRecognized( DragGestureEvent dge ) {
        if ( dragInProgress )
            return;

        String hitZone = locationAt( dge.getDragOrigin() );
        if (hitZone == null)
            return;
        
        if (!imagesByLocation.containsKey(hitZone))
            return;

        ImageData image = (ImageData) imagesByLocation.get( hitZone );
        dragInProgress = true;
        // Clearing pressed stops the macOS long-press timer from opening the menu once the drag
        // has begun.
        pressed = false;

        if (SystemPreferences.isMacOs && this.contextMenu != null) {
         this.contextMenu.setVisible(false);
        }
        // The model page, not this preview, is given as the drag source listener and named in the
        // transferable.
        dge.startDrag( DragSource.DefaultMoveDrop,
                       null,
                       new Point(0,0),
                       new AlbumPageTransferable(image, canvas, hitZone),
                       canvas);
        if (SystemPreferences.isMacOs)
          this.albumData.setOrderInfo(true, this.matKey, image.getStorageKey());
    }

    private Point toParentPoint(Point local) {
        // The int cast truncates; with scale 0.25, a local point (10,10) maps to (2,2).
        return new Point((int) (local.getX() * scaleX), (int) (local.getY() * scaleY));
    }

    public Point toLocalPoint(Point parentPoint) {
    	return new Point((int)(parentPoint.getX() / scaleX), (int) (parentPoint.getY() / scaleY));
    }

    public MatPage getModel() {
        return canvas;
    }

    public void setDragging(boolean state) {
       dragInProgress = state;
    }
    
    /** Adds MouseListeners to this component. */
    protected void addMouseListeners() {
        addMouseListener( new MouseAdapter() {
            public void mouseClicked(MouseEvent e) {
            	// A double-click on an image location starts a design with the crop set whose id
            	// is stored for that location.
            	if( e.getClickCount() == 2 && albumData.mainWindow.getAlbumPanel().isFullScreen() ) {
            		String location = locationAt( e.getPoint() );
            		if (location != null) {
	            		if ( imagesByLocation.containsKey(location) ) {
	            			Long styleId = (Long)cropSetIds.get(location);            			
	            			ImageData image = (ImageData) imagesByLocation.get(location);
	            			CropSet cropSet = image.getCropSetById(styleId);            
	            			albumData.mainWindow.getAlbumPanel().getDesignerFrame().startDesign(image, cropSet, canvas );
	            		}
	            	}else{
	            		// Reached only when the click is outside every location; a location that
	            		// holds no image does nothing.
	            		showLayoutChooser();
	            	}
            } 
         }
            public void mouseReleased( MouseEvent me ) {
                // Popup triggers fire on press on some platforms and on release on others, so both
                // handlers check.
                if(  me.isPopupTrigger() || 
                   (me.isControlDown() && dragInProgress == false)){
                  handleMouse(me);
                }
                // Always cleared so a pending long-press check sees the button is up.
                pressed = false;
            }

            public void mousePressed( final MouseEvent me ) {
                if(  me.isPopupTrigger() ||
                   (me.isControlDown() && dragInProgress == false)){
                  handleMouse(me);
                  return;
                }
                pressed = true;
                // The sleep runs off the event thread; the check is posted back to it and opens
                // the menu only if the button is still down and no drag started.
                if ( SystemPreferences.isMacOs ) {
                // Show the menu after a long press
                new Thread( new Runnable() {
                    public void run() {
                        try {
                        Thread.sleep(400);
                        }
                        catch ( Exception ec ){
                           System.err.println("COULD NOT SLEEP "+ec);
                        }
                        SwingUtilities.invokeLater( new Runnable() {
                            public void run() {
                                if ( pressed && !dragInProgress ){
                                  handleMouse(me);
                                  repaint();
                                }
                            }
                        } );
                    }
                } ).start();
                }
            }
        });
    }

    protected void buildContextMenu (MouseEvent e) {
        contextMenu = new JPopupMenu();
        // handleMouse sets this after the menu is shown; Remove Image reads it later, in this
        // panel's coordinates.
        popupPoint = new Point();
        // Item to SHOW LAYOUT CHOOOSER ON RIGHT CLCK OF PAGEPANEL ALL TIMES:
        JMenuItem menuItem = new JMenuItem( "Select Page Layout");
        menuItem.addActionListener( new ActionListener() {
            public void actionPerformed( ActionEvent ae ) {
              showLayoutChooser();
            }
        });
        contextMenu.add( menuItem );
        String hitZone = locationAt(e.getPoint());
        if ( hitZone != null ) {
            // Remove Image is offered only when the clicked location holds an image.
            if ( imagesByLocation != null && imagesByLocation.containsKey(hitZone) ) {
                menuItem = new JMenuItem( "Remove Image");
                menuItem.addActionListener( new ActionListener() {
                    public void actionPerformed( ActionEvent ae ) {
                        removeImageAtPoint((Point2D) popupPoint);
                    }
                });
                contextMenu.add( menuItem );
            }
        }
        menuItem = new JMenuItem( "Clear Side");
        menuItem.addActionListener( new ActionListener() {
            public void actionPerformed( ActionEvent ae ) {
                layoutPage();
            }
        });
        contextMenu.add( menuItem );
        // The Composite Designer item appears only when ImageMain.labFlag is set.
        if (ImageMain.labFlag) {
        	menuItem = new JMenuItem( "Composite Designer");
            menuItem.addActionListener( new ActionListener() {
                public void actionPerformed( ActionEvent ae ) {
                    albumData.mainWindow.openProofOrdering();
                }
            });
           contextMenu.add( menuItem );
        }
    }

    public void handleMouse(MouseEvent me){
        if (albumData.mainWindow.getAlbumPanel().isFullScreen()) {
        	buildContextMenu(me);
        	contextMenu.show(me.getComponent(),me.getX(),me.getY());
        	popupPoint.setLocation(me.getX(),me.getY());
        	// Records this preview as the album's selected page.
        	albumData.selectedPage = this;
        }
    }
    
    protected void showLayoutChooser() {
        canvas.showLayoutChooser();
    }
    
    public void layoutPage(){
        // Clears every image from the model, then adds an element with null arguments and repaints
        // the model.
        canvas.clearAllImages(false);
        canvas.addElement((Map) null, (String) null);
        canvas.repaint();
    }
    
    protected void removeImageAtPoint(Point2D parentPoint) {
        // Converts the stored local point to model coordinates before removing there.
        canvas.removeImageAtPoint( (Point2D) toParentPoint( (Point)parentPoint ) );
        canvas.repaint();
    }
    
    public void removeAt(Point2D thePage) {
    	// Calls the MatPage version directly so the point, converted to local coordinates, removes
    	// from this preview and is not forwarded back to the model.
    	super.removeImageAtPoint((Point2D) toLocalPoint((Point)thePage));
    }
}
