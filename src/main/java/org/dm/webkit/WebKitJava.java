/*
 * Embeds a natively backed web view in an AWT/Swing browser window and connects Swing controls to
 * it. main, or createNewWebKit for extra windows, builds a Frame, creates the view and hands it
 * the URL field, navigation buttons and status label through setters. addListenersToButtons and
 * addListenersToURLTextField must run after those setters, since they only attach to controls
 * already set. Button clicks become numeric sendMessage codes and URL entry starts a Loader.
 * Methods such as startURLLoading, setURLTitle, setURLIcon and the button-enable setters push page
 * state back into those controls, and two DOM test routines print or rewrite the loaded page.
 */
package org.dm.webkit;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Panel;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.ByteArrayInputStream;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.ByteBuffer;

import javax.imageio.ImageIO;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.border.BevelBorder;

import org.dm.webkit.dom.DOMDocument;
import org.dm.webkit.dom.ElementWrapper;
import org.dm.webkit.dom.NodeWrapper;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;

public class WebKitJava extends DMWebKitView {
    
    /**
     * Window whose title setURLTitle changes; while it is null, title updates are ignored.
     */
    private Frame owner = null;
    
    protected JButton stopButton;
    protected JButton backButton;
    protected JButton forwardButton;
    protected JTextField urlStringTextField;

    public JLabel statusMessageLabel;
    
    /**
     * Shows the page icon; it is created with the view, so it is non-null unless a subclass clears
     * it.
     */
    protected IconHolder iconHolder = new IconHolder ();

    /**
     * Native handle stored by createNSView and returned by createNewWebKit; it stays 0 until
     * createNSView has run.
     */
    int nsObject = 0;
    
    /**
     * Set only by main and read by its Reload listener, so that button drives the main window's
     * view.
     */
    public static WebKitJava webKitView;
    
    public int createNSView ()
    {
        // The handle is kept as well as returned, so createNewWebKit can later read it from a
        // fresh view.
        nsObject = createNSView1 ();
        return nsObject;
    }
    
    public native int createNSView1 ();
    
    public Object notifyObject = new Object ();
    
    public WebKitJava () {
        super ();
        iconHolder.setBackground (new Color (255, 255, 255));
    }
    
    public WebKitJava (Frame owner)
    {
        this ();
        this.owner = owner;
    }
    
    public void setOwner (Frame owner) {
        this.owner = owner;
    }
    
    /**
     * Opens a second, toolbar-less window holding a new view with only a status bar, copying this
     * view's new-window policy. It returns the new view's nsObject, which is 0 unless createNSView
     * ran on it during construction or show.
     */
    public int createNewWebKit ()
    {
        Frame frame = new Frame ("");
        frame.setLayout (new BorderLayout ());
        frame.setBounds (100, 100, 500, 420);
        
        WebKitJava webKitView1 = new WebKitJava (frame);
        frame.add (webKitView1, BorderLayout.CENTER);
        
        //Status bar on bottom of the frame
        Panel statusPanel = new Panel (); 
        statusPanel.setLayout (new BorderLayout ());
        JLabel statusMessageLabel = new JLabel ("", JLabel.LEFT);
        statusMessageLabel.setPreferredSize (new Dimension (frame.getSize ().width, 20));
        statusPanel.add (statusMessageLabel, BorderLayout.CENTER);
        frame.add (statusPanel, BorderLayout.SOUTH);
        webKitView1.setStatusMessageLabel (statusMessageLabel);
        
        // Copying the policy makes windows opened from this new view follow the same rule as this
        // one.
        webKitView1.setNewWebViewCreatingPolicy (getNewWebViewCreatingPolicy ()); 
        
        frame.setVisible(true);
        // Both close events hide and dispose the frame; dispose may fire windowClosed after
        // windowClosing, so the second call just repeats it.
        frame.addWindowListener(new WindowAdapter() {
            public void windowClosed(WindowEvent e) {
                frame.setVisible(false);
                frame.dispose();
            }
            public void windowClosing(WindowEvent e) {
                frame.setVisible(false);
                frame.dispose();
            }
        });
        webKitView1.requestFocusInWindow ();
        // Flags the new view for a resize now that the frame is visible and laid out.
        webKitView1.needResize = true;
        
        return webKitView1.nsObject;
    }
    
    public Frame getOwner () {
        return owner;
    }
    
    /**
     * Relaunches the program in a new JVM with extra boot-classpath jars when it runs from a jar
     * file. It returns true only if the process was started. Otherwise it returns false, and main
     * then builds the window in this process.
     */
    protected static boolean restartForApplet () {
        boolean res = false;
        try {
            // file:/tmp/f43.jar!/org/dm/webkit/WebKitJava.class
            String begin = "file:";
            String resName = "/" + WebKitJava.class.getName ().replace ('.', '/') + ".class";
            // The resource path for a class inside a jar has the form
            // "file:/dir/app.jar!/org/dm/webkit/WebKitJava.class"; a class loaded from a plain
            // directory has no "!" and is rejected below.
            String res1 = WebKitJava.class.getResource (resName).getPath ();
            if (!res1.startsWith (begin))
                return res;
            int sep = res1.indexOf ('!');
            if (sep < 0)
                return res;
            // For "file:/dir/my%20app.jar!/..." the cut leaves "file:/dir/my%20app.jar",
            // URL.getPath gives "/dir/my%20app.jar", and decoding gives "/dir/my app.jar".
            res1 = res1.substring (0, sep);
            res1 = new URL (res1).getPath ();
            // decode %20 etc
            res1 = URLDecoder.decode (res1, "US-ASCII");
            
            String java = "java";
            
            String AppleJarDir = "/Library/Java/Home/lib";
            
            // The child runs main with no arguments, so it cannot trigger another restart. Its
            // boot classpath is prefixed with three jars from a fixed library directory.
            String cmd [] = {java,
                    "-Xbootclasspath/p:" + AppleJarDir + "/jaws.jar:" + 
                    AppleJarDir + "/netscape.jar:" + 
                    AppleJarDir + "/ext/apple_provider.jar", 
                    "-cp",
                    res1, 
                    "org.dm.webkit.WebKitJava"
            };
            
            System.out.println ("before " + res1);
            // exec returns once the process is started; its output is not read, and this process
            // does not wait for it.
            Runtime.getRuntime ().exec (cmd);
            System.out.println ("after");
            res = true;
        }
        catch (Throwable ex)
        {
            System.out.println ("restartForApplet Throwable " + ex);
            res = false;
        }
        return res;
    }
    
    public static void main (String[] args) {
        // The relaunch is tried only for exactly one argument equal to "forapplet"; any other
        // arguments go straight to building the window.
        if (args != null && args.length == 1 && args[0].equals ("forapplet")) {
            if (restartForApplet ()) {
                return;
            }
        }
        //Creating the Frame
        Frame frame = new Frame ("Simple Java web browser");
        frame.setLayout (new BorderLayout ());
        frame.setBounds (100, 100, 500, 420);
        
        webKitView = new WebKitJava (frame);
        // Policy 0 is passed to the native side unchanged; its meaning is not defined here.
        webKitView.setNewWebViewCreatingPolicy (0); 
        Panel buttonsPanel = new Panel ();
        buttonsPanel.setLayout (new BorderLayout ());
        JTextField urlStringTextField = new JTextField ("http://www.start-page.example");
        // The field must be set before addListenersToURLTextField runs, or that method returns
        // without attaching anything.
        webKitView.setURLStringTextField (urlStringTextField);     
        urlStringTextField.setBorder (null);
        
        Box buttonsBox = Box.createVerticalBox ();
        {   // icon
            Box hBox = Box.createHorizontalBox ();
            hBox.add (new JLabel ("URL "));
            JPanel urlPanel = new JPanel ();
            urlPanel.setLayout (new BorderLayout ());
            Box urlBox = Box.createHorizontalBox ();
            urlBox.add (webKitView.iconHolder);        
            urlBox.add (urlStringTextField);
            urlPanel.add (urlBox, BorderLayout.CENTER);
            urlPanel.setBorder (BorderFactory.createBevelBorder (BevelBorder.LOWERED));
            hBox.add (urlPanel);
            buttonsBox.add (hBox);
        }
        
        // top tool bar 
        {
            Box hBox = Box.createHorizontalBox ();
            // browser buttons
            {
                JButton backButton = new JButton ("<");
                // Back and Forward start disabled; setBackButtonEnable and setForwardButtonEnable
                // turn them on when the view reports history.
                backButton.setEnabled (false);
                webKitView.setBackButton (backButton);
                setButtonPreferredSizeWidth (backButton, 40);
                hBox.add (backButton);
                
                JButton forwardButton = new JButton (">");
                forwardButton.setEnabled (false);
                webKitView.setForwardButton (forwardButton);
                setButtonPreferredSizeWidth (forwardButton, 40);
                hBox.add (forwardButton);
            }
            
            
            {
                // reload
                JButton reloadButton = new JButton ("Reload");
                hBox.add (reloadButton);
                
                // Reload calls the view directly instead of sending a numeric code like the other
                // navigation buttons.
                reloadButton.addActionListener (new ActionListener () {
                    public void actionPerformed (ActionEvent e) 
                    {               
                        webKitView.reload ();
                    }
                });
                
            }
            {   // stop
                JButton stopButton = new JButton ("Stop");
                webKitView.setStopButton (stopButton);
                hBox.add (stopButton);
            }
            
            buttonsBox.add (hBox);
        }
        
        buttonsPanel.add (buttonsBox, BorderLayout.CENTER);        
        frame.add (buttonsPanel, BorderLayout.NORTH);
        frame.add (webKitView, BorderLayout.CENTER);
        
        //Status bar on bottom of the frame
        Panel statusPanel = new Panel (); 
        statusPanel.setLayout (new BorderLayout ());
        JLabel statusMessageLabel = new JLabel ("", JLabel.LEFT);
        statusMessageLabel.setPreferredSize (new Dimension (frame.getSize ().width, 20));
        statusPanel.add (statusMessageLabel, BorderLayout.CENTER);
        frame.add (statusPanel, BorderLayout.SOUTH);
        
        //Sets the instance variables to the frame elements
        {
            webKitView.setStatusMessageLabel (statusMessageLabel);
            // The listener setup comes after every setter above, because each listener is attached
            // only to a control that is already non-null.
            webKitView.addListenersToButtons (); 
            webKitView.addListenersToURLTextField ();
        }
        
        frame.show ();
        webKitView.requestFocusInWindow ();
    }
    
    /**
     * Puts the icon holder into a panel at its top-left corner using absolute layout. The scan of
     * children keeps it from being added twice. Calling it again with the same panel changes
     * nothing, including the layout.
     */
    public void setContainerForIconHolder (JPanel iconPanel) {
        if (iconPanel == null || iconHolder == null)
            return;
        for (int i = 0, n = iconPanel.getComponentCount (); i < n; i++) {
            Object c = iconPanel.getComponent (i);
            if (c == iconHolder)
                return;
        }
        iconPanel.setLayout (null);
        iconPanel.add (iconHolder);
        iconHolder.setLocation (0, 0);
    }
    
    public void setStatusMessageLabel (JLabel statusMessageLabel1) {
        statusMessageLabel = statusMessageLabel1;
    }
    
    public void setStopButton (JButton stopButton1) {
        stopButton = stopButton1;
    }
    
    public void setBackButton (JButton backButton1) {
        backButton = backButton1;
    }
    
    public void setForwardButton (JButton button) {
        forwardButton = button;
    }
    
    public void setURLStringTextField (JTextField field) {
        urlStringTextField = field;
    }
    
    /**
     * Maps the buttons to native message codes: 5 for back, 6 for forward and 4 for stop. Any
     * button not set beforehand is skipped.
     */
    public void addListenersToButtons () {
        if (backButton != null) {
            backButton.addActionListener (new ActionListener () {
                public void actionPerformed (ActionEvent e) 
                {               
                    sendMessage (5); // back
                }
            });
        }
        
        if (forwardButton != null) {
            forwardButton.addActionListener (new ActionListener () {
                public void actionPerformed (ActionEvent e) 
                {               
                    sendMessage (6); // forward
                }
            });
        }
        
        if (stopButton != null) {
            stopButton.addActionListener (new ActionListener () {
                public void actionPerformed(ActionEvent e) 
                {               
                    sendMessage (4); // stop
                }
            });
        }
    }
    
    public void addListenersToURLTextField () {
        if (urlStringTextField == null)
            return;
        
        // Enter in the field loads its text exactly as typed; no scheme is added and no trimming
        // is done.
        ActionListener actionListener = new ActionListener () {
            public void actionPerformed(ActionEvent e) 
            {               
                String urlString = urlStringTextField.getText ();
                loadURL (urlString);
            }
        };
        
        urlStringTextField.addActionListener (actionListener);
    }
    
    /**
     * Keeps the preferred height and replaces only the width, so the "<" and ">" buttons are 40
     * pixels wide but keep their normal height.
     */
    static void setButtonPreferredSizeWidth (JButton button, int width) {
        Dimension size = button.getPreferredSize ();
        size.width = width;
        button.setPreferredSize (size);
    }
    
    /**
     * Also used for ordinary status text, such as hovered link URLs and the empty string that
     * clears the bar before each load.
     */
    public synchronized void setError(String error) 
    {
        if (statusMessageLabel == null)
            return;
        statusMessageLabel.setText (error);
    }
    
    public Dimension getMaximumSize () {
        // 32767 is Short.MAX_VALUE, which lets layouts stretch the view as far as they like.
        return new Dimension (32767, 32767);
    }
    
    public Dimension getMinimumSize () {
        // Minimum and preferred sizes share a 16:9 ratio: 160x90 scaled by three is 480x270.
        return new Dimension (160, 90);
    }
    
    public Dimension getPreferredSize () {
        return new Dimension (480, 270);
    }
    
    public void errorOccurred (String url, String msg) {
        setError (url + " " + msg);
    }
    
    public void startURLLoading (String url) {
        // The base class is notified first; the field is then updated only when both it and the
        // URL exist.
        super.startURLLoading (url);
        if (urlStringTextField == null || url == null)
            return;
        urlStringTextField.setText (url);
    }
    
    public void paint (Graphics g) {
        super.paint (g); // draw the native view
    }
    
    /**
     * Highlighting goes through JavaScript built by TestDOMSupport; null or empty text does
     * nothing.
     */
    public void highlightWord (String text) {
        if (text == null || text.length () < 1)
            return;
        runJS (new TestDOMSupport (text).getQuery ());
    }
    
    /**
     * Highlights every text node containing the fixed word inside the body element of the
     * Java-side DOM wrapper.
     */
    protected void testDOM1 () {
        DOMDocument doc = new DOMDocument (this);
        ElementWrapper bodyElement = doc.getBodyElement ();
        System.out.println ("Test DOM. bodyElement " + bodyElement);
        if (bodyElement == null)
            return;
        String word = "Grokker"; 
        processNode (bodyElement, word);
    }
    
    /**
     * Walks the subtree depth-first. Each text node is split around the first match into
     * before-text, a yellow font element holding the match, and after-text, and the original node
     * is then removed. Only the first occurrence in each text node is wrapped, and the pieces come
     * from trimmed text, so leading and trailing whitespace is dropped.
     */
    private void processNode (Node node, String word) {
        if (node == null || word == null)
            return;
        NodeList childNodes = node.getChildNodes ();
        if (childNodes == null)
            return;
        
        for (int i = 0; i < childNodes.getLength () ; ++i) {
            short type = childNodes.item (i).getNodeType ();
            if (type == Node.TEXT_NODE) {
                String text = ((Text)(childNodes.item (i))).getData ().trim ();
                Node[] parents = searchAndHighlight (node.getOwnerDocument (), 
                        text, word);
                if (parents != null) { // index of "<font"    	
                    if (parents[1] != null) // before
                    {
                        // Each insertion shifts the original text node one place right, so i is
                        // advanced to keep pointing at it. With before and after pieces, the
                        // original moves from i to i+3.
                        node.insertBefore (parents[1], childNodes.item (i));
                        ++i;
                    }
                    node.insertBefore (parents[0], childNodes.item (i));
                    // After the insert, item(i) is the new font element, so the matched text
                    // becomes its child.
                    childNodes.item (i).appendChild (parents[2]);
                    ++i;
                    if (parents[3] != null) { // after
                        node.insertBefore (parents[3], childNodes.item (i));
                        ++i;
                    }
                    node.removeChild (childNodes.item (i)); // remove source text
                    // The next sibling now sits at i, so step back for the loop increment.
                    --i;
                    // After the decrement, the loop's increment lands on the sibling that followed
                    // the original node, so the inserted after-text is not scanned again.
                    childNodes = node.getChildNodes ();
                }
            } else processNode (childNodes.item (i), word);
        }
    }
    
    /**
     * Returns null when there is no match. Otherwise it returns four slots: the font element, the
     * optional before text, the matched text and the optional after text. For "see Grokker now"
     * and "Grokker", index is 4, giving "see ", "Grokker" and " now".
     */
    private Node[] searchAndHighlight (Document doc, String str, String word) {
        if (str == null || word == null || str.length () < 1)
            return null;
        
        int index = str.indexOf (word);
        if (index < 0)
            return null;
        Node[] res = new Node[4];
        String before = "";
        String matched = "";
        String after = "";
        
        Element font = doc.createElement ("font");
        font.setAttribute ("color", "yellow");
        res [0] = font; 
        
        // With index 0 there is no before-text, and slot 1 stays null, so processNode inserts
        // nothing ahead of the font element.
        if (index == 0)
            matched = str.substring (0, word.length ());
        else {
            before = str.substring (0, index);
            matched = str.substring (index, index + word.length ());
        }
        if (index + word.length () < str.length ())
            after = str.substring (index + word.length ());
        if (before.length () > 0)
            res [1] = doc.createTextNode (before);
        res [2] = doc.createTextNode (matched);
        if (after.length () > 0)
            res [3] = doc.createTextNode (after);
        return res;
    }
    
    /**
     * Prints the document element tree, runs the wrapper's own node test, asks the view to
     * re-render, then prints the tree again so the two outputs can be compared.
     */
    protected void testDOM () {
        DOMDocument doc = new DOMDocument (this);
        Element rootElement = doc.getDocumentElement ();
        System.out.println ("Test DOM. rootElement " + rootElement);
        if (rootElement instanceof NodeWrapper) {
            ((NodeWrapper) rootElement).printNode ();
            ((NodeWrapper) rootElement).testNode (doc);
            reRenderDocument ();
        }
        
        if (rootElement instanceof NodeWrapper) {
            ((NodeWrapper) rootElement).printNode ();
        }
        
        repaint ();
    }
    
    public void setURLTitle (String title) {
        if (owner == null)
            return;
        owner.setTitle (title);
    }
    
    public void setURLIcon (ByteBuffer buffer) {
        if (iconHolder == null)
            return;
        // The old icon is cleared first, so a null buffer or a failed decode leaves no icon rather
        // than the previous page's.
        iconHolder.setImage (null);
        if (buffer == null)
            return;
        try {
            // The array is sized to the full capacity and get needs that many bytes from the
            // current position. A buffer not at position 0 therefore throws, which is caught
            // below, as is an unreadable image.
            byte[] array = new byte[buffer.capacity ()];
            buffer.get (array);
            ByteArrayInputStream is = new ByteArrayInputStream (array);
            // ImageIO.read returns null when no reader accepts the bytes, which also leaves the
            // icon empty.
            iconHolder.setImage (ImageIO.read (is));
            is.close ();
        }
        catch (Throwable ex) {
            System.out.println ("setURLIcon Throwable " + ex);
        }
    }
    
    public void setBackButtonEnable (boolean enable) {
        if (backButton == null)
            return;
        backButton.setEnabled (enable);
    }
    
    public void setForwardButtonEnable (boolean enable) {
        if (forwardButton == null)
            return;
        forwardButton.setEnabled (enable);
    }
    
    public void updateCursor () {
        // Code 7 asks the native side to refresh the cursor.
        sendMessage (7); // update cursor
    }
    
    public boolean isFocusable () {
        return true;
    }
    
    public void mouseDidMoveOverElement (Object info) {
        super.mouseDidMoveOverElement (info);
        if (!(info instanceof WebKitElementInfo))
            return;
        WebKitElementInfo wkInfo = (WebKitElementInfo) info;
        // Only element info of type WebKitElementInfo reaches the status bar; its link URL may be
        // null, which clears the label.
        setError (wkInfo.linkURLString);
    }
    
    public void loadURL (String url) {
        setError ("");
        // The status bar is cleared before the load starts, so any error from the previous page
        // disappears.
        new Loader (url, this).start ();
    }
    
    public void loadFromString (String text) {
        loadFromString (text, null);
    }
    
    /**
     * Loads markup from a string; baseURL may be null, as the one-argument overload passes.
     */
    public void loadFromString (String text, String baseURL) {
        setError ("");
        new LoaderFromMemory (text, baseURL, this).start ();
    }
}
