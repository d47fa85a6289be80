/*
 * Shows a horizontally scrolling strip of thumbnails, one per image in the project's composite
 * group, and tracks which one is current for next and previous navigation. The panel registers
 * itself on the composite group and the editor, and rebuilds the strip on the event thread
 * whenever either reports a change. Each thumbnail carries the template.xml of the template folder
 * tied to its image, if there is one. A double click loads that file in the editor and makes it
 * current. currentIndex indexes the thumbnails list, which is refilled on each reload.
 */
package com.torberel.client.album.flush;

import com.torberel.client.ImageProject;
import com.torberel.client.group.ImageGroup;
import com.torberel.ui.ScrollablePanel;
import com.torberel.utils.ImageData;
import com.torberel.utils.SystemPreferences;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

import info.clearthought.layout.TableLayout;

public class TemplateListPanel extends JPanel implements ActionListener, MouseListener, CompositeEditor.CompositeUpdated, ImageGroup.ImageGroupListener {
    protected CompositeEditor editor = null;
    protected ImageProject project = null;
    
    protected ScrollablePanel thumbnailContainer = null;
    protected JScrollPane scrollPane = null;
    
    /**
     * Parallel to the components in thumbnailContainer and in the same order; the navigation
     * methods index into it.
     */
    protected ArrayList thumbnails = new ArrayList();
    protected int currentIndex = 0;
    
    public TemplateListPanel() { }
    
    public TemplateListPanel( CompositeEditor edit, ImageProject proj ) {
        editor = edit;
        project = proj;
        
        if( proj != null ) {
            ImageGroup ig = proj.getCompositeGroup();
            
            if( ig != null ) ig.addListener( this );
        }
               
        edit.addCompositeListener( this );
        	
        // The layout is built later on the event thread, so thumbnailContainer and scrollPane stay
        // null until then.
        buildLayoutLater();
    }
    
    /**
     * Queues the layout build on the event thread. An OutOfMemoryError there is passed to the
     * editor.
     */
    private void buildLayoutLater() {
        SwingUtilities.invokeLater( new Runnable() {
            public void run() {
                try { buildLayout(); }
                catch( OutOfMemoryError e ) { editor.handleOutOfMemory(); }
            }
        } );
    }
    
    protected void buildLayout() {
        double F = TableLayout.FILL;
        double P = TableLayout.PREFERRED;
        // Two columns: a 5-pixel margin and the rest. Row 1 holds the button bar, 22 pixels high
        // on macOS and 20 elsewhere, and row 3 holds the thumbnail strip, which fills the
        // remaining height.
        double[][] size = { {
           5,F, 
        }, {
           0, SystemPreferences.isMacOs ? 22 : 20, 0, F // 4
        } };
        
        // A rebuild starts empty, replacing the old button bar, container and scroll pane.
        removeAll();
        setLayout( new TableLayout( size ) );
        
        // Build the button panel at top
        double[][] bsize = { {
           40, P, 40, P, F
        }, {
           F
        } };
        
        JPanel buttonPanel = new JPanel( new TableLayout( bsize ) );
        
        JButton button = new JButton( "Save As Template" );
        button.addActionListener( this );
        button.setActionCommand( "saveastemplate" );
        
        buttonPanel.add( button, "1,0" );
        
        button = new JButton( "<html>Import Photoshop<font size=1>(TM)</font> File" );
        button.addActionListener( this );
        button.setActionCommand( "importphotoshopfile" );
        
        add( buttonPanel, "1,1" );
        
        // Set up out thumbnails container
        thumbnails = new ArrayList();
        
        thumbnailContainer = new ScrollablePanel( new FlowLayout( FlowLayout.LEFT ) );
        // One scroll step equals the 140-pixel thumbnail size used in addThumbnail.
        thumbnailContainer.setScrollIncrement( 140 );
        thumbnailContainer.setBackground( Color.white );
        
        // With no project, the strip is left empty.
        if( project != null )
           loadTemplates();
              
        scrollPane = new JScrollPane( thumbnailContainer );
        scrollPane.setVerticalScrollBarPolicy( JScrollPane.VERTICAL_SCROLLBAR_NEVER );
        scrollPane.setHorizontalScrollBarPolicy( JScrollPane.HORIZONTAL_SCROLLBAR_ALWAYS );
        
        // The strip spans both columns, so it ignores the left margin.
        add( scrollPane, "0,3,1,3" );
        
        validate();
    }
       
    public void addThumbnail( File templateFile, ImageData image ) throws Exception {        
        // templateFile is null when no template folder matched this image, and the thumbnail then
        // holds a null file.
        Thumbnails thumb = new Thumbnails( image, templateFile, 140 );
		thumb.addMouseListener( this );
		thumbnailContainer.add( thumb );
		thumbnails.add( thumb );
    }
    
    protected void loadTemplates() {
        // Only the list is cleared here. Callers supply an empty container: a new one in
        // buildLayout, or one emptied in onCompositeUpdated.
        thumbnails.clear();
        
        File[] children = editor.getTemplatesFolder().listFiles();
        Map imageIdsToTemplates = new HashMap();
        
        if( children != null) {
	        for( int i = 0; i < children.length; i++ ) {
	        	// A folder named Images is skipped.
	        	if( children[i].getName().equals( "Images" ) ) continue;
	        	
                if( children[i].isDirectory() ) {
                    ImageData id = imageForFolder( children[i] );
                    
                    // A folder is mapped only if its image id names a project image that is not in
                    // the trash, and TemplateFlusher accepts the folder as a template. The map is
                    // keyed by that ImageData.
                    if( id != null && TemplateFlusher.isValidTemplate( children[i] ) && !id.isTrash() ) 
                        imageIdsToTemplates.put( id, new File( children[i], "template.xml" ) );
                }
	        }
        }
        
        // Thumbnails follow the group's image order, not the folder order; the map only supplies
        // each image's file.
        ArrayList images = project.getCompositeGroup().getImages();
        
        for( Iterator it = images.iterator(); it.hasNext(); ) {
            ImageData image = (ImageData)it.next();
            
            try {
                File templateFile = (File)imageIdsToTemplates.get( image );
                
                addThumbnail( templateFile, image );
            } catch( Exception e ) {
            	e.printStackTrace();
            }
 		}
    }
    
    private ImageData imageForFolder( File template ) {
        // A folder with no recorded image id has no image.
        if( TemplateFlusher.getImageDataId( template ) == null ) return null;
            
        return project.getImageById( TemplateFlusher.getImageDataId( template ) );
    }
    
    public void onGroupChanged( ImageGroup g ) {
        // Any change to the group is handled as a composite update and reloads the whole strip.
        onCompositeUpdated( (TemplatePanel2)null );
    }
            
    public void actionPerformed( ActionEvent e ) {
        String c = e.getActionCommand();
        
        if( c == null ) return;
        
        if( c.equals( "open" ) ) return;
        
        if( c.equals( "importphotoshopfile" ) )
        	editor.getFrame().repaintAll();
        
        else if( c.equals( "saveastemplate" ) )
            editor.saveAsTemplate();
    }
    
    public void onCompositeUpdated( final TemplatePanel2 c ) {
        // Calls from other threads are re-posted to the event thread and return at once.
        if( !SwingUtilities.isEventDispatchThread() ) {
            SwingUtilities.invokeLater( new Runnable() {
                public void run() { onCompositeUpdated( c ); }
            } );
            return;
        }
        
        // Before the layout is built there is nothing to refresh; the build loads the templates.
        if( thumbnailContainer == null || scrollPane == null ) return;
        
        thumbnailContainer.removeAll();
        
        loadTemplates();
        
        // The strip's contents change size, so the viewport and scroll pane are revalidated before
        // the container relays out and repaints.
        scrollPane.getViewport().revalidate();
        scrollPane.revalidate();
        
        thumbnailContainer.doLayout();
        thumbnailContainer.invalidate();	
        thumbnailContainer.validate();
        thumbnailContainer.repaint();
        
        repaint();
    }
    
    public File next() {
        // Stops at the last thumbnail: it returns null there without moving the index.
        if( currentIndex + 1 >= thumbnails.size() )
            return null;
           
        currentIndex++;
        return ((Thumbnails)thumbnails.get( currentIndex )).getFile();
    }
    
    public File previous() {
        if( currentIndex - 1 < 0 )
            return null;
        
        currentIndex--;
        return ((Thumbnails)thumbnails.get( currentIndex )).getFile();
    }
    
    public File current() {
        // Checked because advance and retreat move the index with no bounds check.
        if( currentIndex < 0 || currentIndex >= thumbnails.size() )
            return null;
        
        return ((Thumbnails)thumbnails.get( currentIndex )).getFile();
    }

    public void resetIndex() {
    	// Points at the last thumbnail, or at 0 when the list is empty; for example, 5 thumbnails
    	// give index 4.
    	currentIndex = thumbnails.size() - 1;
    	currentIndex = currentIndex < 0 ? 0 : currentIndex;
    }
    
    public int getThumbnailCount() {
        return thumbnails.size();
    }
    
    public boolean hasNext() {
    	if( currentIndex + 1 < thumbnails.size() )
    		return true;
    	
    	return false;
    }
    
    public boolean hasPrevious() {
        if( currentIndex - 1 >= 0 )
        	return true;
        
        return false;
    }
    
    public void advance() {
    	currentIndex++;
    }
    
    public void retreat() {
    	currentIndex--;
    }
    
    public void mousePressed( MouseEvent evt ) { }
    
    public void mouseReleased( MouseEvent evt ) {
        // Only a double (or more) click on a thumbnail loads its template and makes it current.
        if( evt.getClickCount() > 1 && evt.getSource() instanceof Thumbnails ) {
            currentIndex = thumbnails.indexOf( evt.getSource() );
            editor.loadTemplate( ((Thumbnails)evt.getSource()).getFile() );
        }
    }
    
    public void mouseClicked( MouseEvent evt ) { }
    
    public void mouseEntered( MouseEvent evt ) { }
    
    public void mouseExited( MouseEvent evt ) { }
    
    public void setProject( ImageProject project, CompositeEditor editor ) {
        // A null project only clears the panel; the stored project and editor are kept.
        if( project == null ) {
        	removeAll();
            
            invalidate();
            
            validate();
            
            repaint();
        }
        
        if( project != null ) {
            // The old group and editor are remembered, so the panel registers only on a new group
            // or editor and not twice on the same one.
            ImageGroup oldGroup = this.project != null ? this.project.getCompositeGroup() : null;
            CompositeEditor oldEditor = this.editor;
            
            this.editor = editor;
            this.project = project;
            
            if( project != null ) {
                ImageGroup ig = project.getCompositeGroup();
                
                if( ig != null && ig != oldGroup ) ig.addListener( this );
            }
               
            if( editor != oldEditor ) editor.addCompositeListener( this );
            	
            // Built on the event thread, as in the constructor. Only a new group or editor gets
            // this panel registered as a listener.
            buildLayoutLater();
        }
    }
    
    private class Thumbnails extends JPanel {
		private File file = null;
		private BufferedImage image = null;
		private String caption = "Temlate Name Here";
		
		public Thumbnails( ImageData image, File templateFolder, int size ) {
		   super();
			
		   setOpaque( true );
			
		   file = templateFolder;
		   setPreferredSize( new Dimension( size, size ) );
		   setBackground( Color.black );
			
		   caption = image.getName3();
		   this.image = image.getThumbnail();
		}
		
		public void paint( Graphics g ) {
			super.paint( g );
			
			g.setColor( getBackground() );
			g.fillRect( 0, 0, getSize().width, getSize().height );
			
			if( image != null ) {
				int w = image.getWidth();
				int h = image.getHeight();
				// The image is centred, then drawn 3 pixels higher to leave room for the caption.
				int x = ( getWidth() - w ) / 2;
				int y = ( getHeight() - h ) / 2;
				
				g.drawImage( image, x, y - 3, w, h, this );
				
				if( caption != null ) {
					g.setFont( new Font( "Ariel", Font.PLAIN, 10 ) );
					g.setColor( Color.white );
					
					FontMetrics metrics = g.getFontMetrics();
					
					// The caption is centred horizontally, with its baseline one pixel below the
					// height minus the maximum descent.
					g.drawString( caption, getWidth() / 2 - metrics.stringWidth( caption ) / 2, 
									       getHeight() - metrics.getMaxDescent() + 1 ); 
				}
			}
		}
		
		public File getFile() {
			return file;
		}
	}	
}
