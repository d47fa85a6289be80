package com.torberel.client;

import com.torberel.client.album.AlbumBuilderFrame;
import com.torberel.client.album.AlbumPanel;
import com.torberel.utils.ImageData;

import java.awt.Point;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.dnd.DropTargetListener;
import java.util.ArrayList;
import java.util.Iterator;

public class ImageDropHandler implements DropTargetListener
{
    /**
     * Type tags: the first element of a transferred list holds one of these as an Integer.
     */
    public static final int TYPE_IMAGES = 1;

    public static final int TYPE_ALBUM_IMAGE = 2;

    protected DropTarget dropTarget = null;

    private DnDListener dndListener = null;

    private AlbumImageDropped albumListener = null;

    /**
     * A JVM-local reference flavor, so only ArrayLists dragged within this same JVM are accepted.
     */
    private static DataFlavor localObjectFlavor = new DataFlavor(
            new ArrayList().getClass(), "application/x-java-jvm-local-objectref");

    public ImageDropHandler(final DnDListener listener)
    {
        dndListener = listener;
    }

    public void setAlbumListener(final AlbumImageDropped listener)
    {
        albumListener = listener;
    }

    public void setDropTarget(final DropTarget dropTarget)
    {
        this.dropTarget = dropTarget;
    }

    public DropTarget getDropTarget()
    {
        return dropTarget;
    }

    public void dropActionChanged(final DropTargetDragEvent event)
    {
        acceptIfSupported(event);
    }

    public void dragEnter(final DropTargetDragEvent event)
    {
        acceptIfSupported(event);

    }

    public void dragExit(final DropTargetEvent event)
    {
        // The drag has left the target, so the listener drops any hover state.
        dndListener.clearContents();
    }

    public void dragOver(final DropTargetDragEvent event)
    {
        // moveTo runs before the flavor check, so the listener tracks the pointer even for drags
        // that get rejected.
        dndListener.moveTo(event.getLocation());
        acceptIfSupported(event);
    }

    private ArrayList pendingItems = null;
    
    /**
     * Handles a drop on this target.
     * @param evt the DropTargetDropEvent
     */
    public void drop(final DropTargetDropEvent evt)
    {
        if (evt.isDataFlavorSupported(localObjectFlavor))
        {
            evt.acceptDrop(DnDConstants.ACTION_COPY_OR_MOVE);
           
        }
        else
            evt.rejectDrop();


        final Transferable t = evt.getTransferable();
        // With no Transferable, the drop is rebuilt from the light table or album state.
        if(t == null)
            handleDrop(evt);
        else if(evt.isDataFlavorSupported(localObjectFlavor))
        {
            handleTransfer(evt.getLocation(), t);
            evt.dropComplete(true);
        }
    }

    /**
     * Handles the data of a transferable dropped at the given location.
     * @param location the Point of the drop
     * @param t the Transferable
     */
    public void handleTransfer(final Point location, final Transferable t)
    {
        ArrayList images = null;
        try
        {
            images = (ArrayList)t.getTransferData(localObjectFlavor);
        }
        catch(Exception e)
        {
            System.err.println("WRONG TYPE OF DATA IN DND " + e);
            return;
        }

        // remove(0) strips the tag from the transferred list itself, leaving only the payload for
        // the handlers. Unknown tags are ignored.
        final int type = ((Integer)images.remove(0)).intValue();

        switch(type)
        {
            case TYPE_IMAGES:
                dropImages(location, images);
                break;

            case TYPE_ALBUM_IMAGE:
                dropAlbumImage(location, images);
                break;
        }
    }

    /**
     * Looks up the dropped images by key and passes them to the listener.
     * @param location the Point of the drop
     * @param images the list of image keys being dropped
     */
    private void dropImages(final Point location, final ArrayList images)
    {
    	final ArrayList droppedImages = new ArrayList();
        final ImageProject project = ImageMain.instance.getProject();
        for(final Iterator it = images.iterator(); it.hasNext();)
        {
            // Each element is an image id, looked up in the current project in list order.
            droppedImages.add(project.getImageById((String)it.next()));
        }
        
        dndListener.itemsDropped(droppedImages, location);
    }
   
    /**
     * Handles a drop without transferable data, using the current drag state
     * of the light table or the album.
     * @param dtde the DropTargetDropEvent
     */
    private void handleDrop(final DropTargetDropEvent dtde)
    {
        final LightTable lt = ImageMain.instance.getLightTablePanel().getLightTable();
        // A light table drag is turned into the same list of storage keys that a TYPE_IMAGES
        // transfer carries.
        if(lt.dragging)
        {
            final ImageData[] imagedatas = lt.getSelectedImages();

            new ImageTransferable(imagedatas);
            final ArrayList images = new ArrayList();
            
            for(int i=0; i < imagedatas.length; i++)
                images.add(imagedatas[i].getStorageKey());

            dropImages(dtde.getLocation(), images);
            return;
        }
        else//album panel drop
        {
            final AlbumBuilderFrame albumFrame = ImageMain.instance.getAlbumPanel();
            AlbumPanel ap = null;

            if(albumFrame != null)
                ap = albumFrame.getAlbum();
        
            // Only a read-only album panel handles this fallback.
            if(ap != null && ap.readOnly)
            {
                final ArrayList data = new ArrayList();
                data.add(ap.getOrderName());
                data.add(ap.getOrderLabel());
                // The album keeps no location of the dragged image; null lets the page look it up.
                data.add(null);
                dropAlbumImage(dtde.getLocation(), data);
                return;
            }
        }

        // Reached only when neither the light table nor a read-only album claims the drop.
        dtde.dropComplete(false);
    }


    /**
     * This will handle the drop in the AlbumView
     * @param location the Point for the drop
     * @param data the list of objects for the drop
     */
    private void dropAlbumImage(final Point location, final ArrayList data)
    {
        // Album drops are ignored until setAlbumListener has been called.
        if(albumListener == null)
            return;

        // Layout of data: index 0 is the order name, 1 the image id, 2 the selected group name.
        final String orderName = (String)data.get(0);
       
        final ImageData image = ImageMain.instance.getProject().getImageById((String)data.get(1));
        final String selectedGroup = (String)data.get(2);
        
        albumListener.imageDropped(image, location, orderName, selectedGroup);
    }

    private boolean acceptIfSupported(final DropTargetDragEvent evt)
    {
        final int action = evt.getDropAction();
        boolean ret = false;

        if(evt.isDataFlavorSupported(localObjectFlavor)){
                // Accepts with the user's current drop action, so copy or move follows the
                // modifier keys.
                evt.acceptDrag(action);
                ret = true;
        }
        else
                evt.rejectDrag();

        return ret;
    }

    public static interface DnDListener
    {
        void clearContents();
 
        void itemsDropped(final ArrayList images, final Point location);

        void moveTo(final Point location);
    }

    public static interface AlbumImageDropped
    {
        void imageDropped(final ImageData image, final Point location,
                final String orderName, final String selectedGroupName);
    }
}
