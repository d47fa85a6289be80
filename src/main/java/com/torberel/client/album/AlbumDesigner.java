/*
 * Hosts the album builder view and a preview strip in one frame and switches the frame's content
 * between that layout and a crop workspace. Building the frame takes the album view out of its
 * usual desktop, shows it full screen in the left column and turns studio mode off; closeDesigner
 * reverses each of those steps. startDesign and endDesign swap the content pane between mainPanel
 * and the workspace, and the designing flag keeps a second startDesign from rebinding while one is
 * open. The frame registers itself as its own window listener, so closing and deiconifying drive
 * closeDesigner and restoreAlbumView.
 */
package com.torberel.client.album;

import com.torberel.client.ImageMain;
import com.torberel.client.ImageProject;
import com.torberel.client.SlideShowFrame;
import com.torberel.utils.CropSet;
import com.torberel.utils.ImageData;
import com.torberel.utils.SwingUtils;
import com.torberel.utils.SystemPreferences;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;

import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JToolBar;
import javax.swing.border.LineBorder;

import info.clearthought.layout.TableLayout;

public class AlbumDesigner extends JFrame implements ActionListener, WindowListener {

    public static final String TITLE = "Album Designer";
    /**
     * Every constructor call overwrites this, so it holds the most recently built designer and
     * stays null until one is built.
     */
    public static AlbumDesigner instance = null;

    // local attributes
    protected ImageMain imageMain = null;
    protected AlbumBuilderFrame albumView = null;
	private JPanel previewPanel = null;
	private CropToolPanel workspace = null;
    private JPanel centerPanel = null;
    private JPanel albumHolder = null;

    /**
     * Holds the summed fixed widths and heights of the layout grid, worked out in buildLayout.
     */
    private int[] contentSize = new int[2];

    private boolean designing = false;
    private JPanel mainPanel = null; 

    public AlbumDesigner(ImageMain myService, AlbumBuilderFrame albumFrame) {
        imageMain = myService;
        albumView = albumFrame;
        instance = this;
        init();
    }
    
    public static AlbumDesigner getInstance() {
    	return instance;
    }

    protected void init() {
        if( !SystemPreferences.isMacOs)
        setIconImage( imageMain.getIconImage() );

        workspace = new CropToolPanel(this, imageMain);
        buildLayout();
        addWindowListener( this );
        // With this setting the close box only fires windowClosing, which hides the frame through
        // closeDesigner instead of disposing it.
        setDefaultCloseOperation( JFrame.DO_NOTHING_ON_CLOSE );
            
    }

    
    private void buildLayout() {
    	setTitle( TITLE );
    	double FILL = TableLayout.FILL;
    	double border = 10;
    	double city1 = 252;
    	double city2 = 0;
    	double city3 = 0;
    	double city4 = FILL;
    	double city5 = 10;
    	// Height of the preview row: 220 on macOS, 190 elsewhere.
    	double city6 = SystemPreferences.isMacOs ? 20*11: 190;
        // Columns are border, album column, border, fill, border; rows are border, two empty rows,
        // fill, a 10 spacer, the preview row and border, so centerPanel sits at "3,3", the preview
        // at "3,5" and the album spans "1,3" to "1,5".
        double[][] size = {{border, city1, border, city4, border},
        		           {border, city2, city3, FILL, city5, city6, border}};
    	// Adds only the fixed cells, skipping FILL: width is 10+252+10+10 = 282, and height is
    	// 10+0+0+10+190+10 = 250, or 280 on macOS.
    	contentSize[0] = (int) (border + city1 + border + border);
    	contentSize[1] = (int) (border + city2 + city3 + city5 + city6 + border);
        mainPanel = new JPanel();
        mainPanel.setLayout(new TableLayout(size));
        previewPanel = createPreviewPanel();
        mainPanel.add(previewPanel, "3,5");
        centerPanel = new JPanel();
        centerPanel.setLayout(new BorderLayout());
        mainPanel.add( centerPanel,  "3,3");
        // Studio mode stays off while the designer is up; closeDesigner turns it back on.
        imageMain.setStudioMode(false);
        // place the album view in the left column
        albumView.setFullScreen( true );
        albumHolder = new JPanel();
        albumHolder.add(albumView);
        mainPanel.add(albumHolder,  "1,3,1,5");
        Dimension screenSize = this.getToolkit().getScreenSize();
        int screenWidth = (int) (screenSize.width * .95);
        int screenHeight = (int) (screenSize.height * .95);
        // Takes 95% of the screen capped at 1024x768; a 1280x800 screen gives 1216x760, so the
        // frame becomes 1024x760.
        this.setSize(Math.min(screenWidth, 1024),(Math.min(screenHeight, 768)));
        getContentPane().add(mainPanel);
        this.setLocation(SwingUtils.getLocationRelativeTo(this, imageMain));
        setJMenuBar(albumView.buildMenuBar());
        setVisible(true);
    }
    
    /**
     * Puts the album view back in a fresh holder in the left column and then leaves any open
     * design, so the frame again shows mainPanel.
     */
    private void restoreAlbumView() {
    	mainPanel.remove(albumHolder);
    	albumView.setFullScreen( true );
        albumHolder = new JPanel();
        albumHolder.add(albumView);
   	 	mainPanel.add(albumHolder, "1,3, 1,5");
        endDesign();
    }
    
    public void repaintPreview(){    	
    	previewPanel.repaint();
    }

    public void reportPaint() {
    	System.out.println("over writing paint");
    }
    
    protected JPanel createPreviewPanel() {
        JPanel panel = null;
    	double FILL = TableLayout.FILL;
        double[][] size = {{FILL},
       		           {FILL}};
        panel = new JPanel( new TableLayout(size) );
        JPanel subPanel = new JPanel( new BorderLayout() );
        LightTablePanel canvas = new LightTablePanel(this, true);
        subPanel.add( canvas, BorderLayout.CENTER );
        panel.add( subPanel,  "0,0");
        
        panel.setBorder(new LineBorder(Color.BLACK)); 
        return panel;
    }

    
    public boolean isDesignReady() {
       // True only while a design is open and the workspace reports itself ready.
       if ( workspace.isReady() && designing )
           return true;
       return false;
    }

    public void startDesign( ImageData currentImage, CropSet alternate, MatPage canvas ) {
       if ( designing )
           return;
       designing = true;
       albumView.rememberPaneSize();
       workspace.bind( currentImage, alternate, canvas );
       getContentPane().remove(mainPanel);
       getContentPane().add( workspace );
       // Swing does not relayout after children are removed or added, so without these calls the
       // old content would stay drawn.
       invalidate();
       validate();
       repaint();
    }

    public void endDesign() {
       designing = false;
       getContentPane().remove( workspace );
       getContentPane().add(mainPanel);
       // The album may be null, so its size is only refreshed when one is loaded.
       if (albumView.getAlbum() != null) {
    	   albumView.getAlbum().refreshSize();
       }
       invalidate();
       validate();
       repaint();
    }

    public void refreshWorkspace() {
       workspace.refreshCrop();
    }



    protected JToolBar createToolBar() {
       JToolBar toolBar = new JToolBar();
       toolBar.setFloatable( false );

       return toolBar;
    }

    /**
     * Undoes buildLayout: hides the frame, moves the album view back from the holder into its
     * desktop in windowed mode and restores studio mode.
     */
    public void closeDesigner() {
        this.setVisible(false);
        albumView.resetBuilderWindow();
        albumHolder.remove(albumView);
        albumView.setFullScreen( false );
        albumView.desktop.add(albumView);
        imageMain.setStudioMode(true);
    }

    public void actionPerformed( ActionEvent e ) {
        String action = e.getActionCommand();
        if ( action == null )
            return;

        // Any other command, or a null one, does nothing; this one opens a slide show of the
        // project's composite group images.
        if ( action.equals("viewslideshow") ) {
            ImageProject project = imageMain.getProject();
            new SlideShowFrame( project.getCompositeGroup().getImages() );
        }
    }

    public JPanel getCenterPanel() {
        return centerPanel;
    }

    /**
     * Returns the field itself, so a caller that writes into the array changes the stored sizes.
     */
    public int[] getContentSize() {
        return contentSize;
    }

    public void windowClosing(WindowEvent e) {
    	closeDesigner();
    }

    public void windowOpened(WindowEvent e) {
    	
    }

    public void windowIconified(WindowEvent e) {
   		
    }

    /**
     * Restoring the window also ends any design that was open.
     */
    public void windowDeiconified(WindowEvent e) {
    	restoreAlbumView();
    }

    public void windowDeactivated(WindowEvent e) {
    	
    }

    public void windowClosed(WindowEvent e) {
    }

    public void windowActivated(WindowEvent e) {

    }
}
