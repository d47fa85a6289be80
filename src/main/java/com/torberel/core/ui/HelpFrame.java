package com.torberel.core.ui;

import info.clearthought.layout.TableLayout;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.FocusEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.IOException;
import java.net.URL;

import javax.swing.AbstractButton;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JSplitPane;
import javax.swing.JTextPane;
import javax.swing.event.ChangeEvent;
import javax.swing.event.DocumentEvent;

import com.torberel.core.ui.common.ProgressPanel;

/**
 * <code>HelpFrame</code> is a frame made of a primary pane and a
 * secondary help pane that can be switched on and off as the
 * service is running.
 */
public abstract class HelpFrame extends JFrame {
    private static final long serialVersionUID = 1L;

    /**
     * Resources are looked up with the class loader that loaded HelpFrame.
     */
    private static ClassLoader classLoader = null;
    static {
        classLoader = HelpFrame.class.getClassLoader();
    }

    URL resolveHelpUrl(String path) {
        // The path is relative to the help folder, so "index.html" becomes "help/index.html".
        // getResource returns null when no such resource exists.
        StringBuffer buffer = new StringBuffer("help/"); //$NON-NLS-1$
        buffer.append(path);
        String target = buffer.toString();
        return classLoader.getResource(target);
    }

    /**
     * mode starts at 0, which matches none of these, until tryOpen or a show method sets it.
     */
    private static final int MODE_MAIN = 1;
    private static final int MODE_CONTEXT = MODE_MAIN+1;
    private static final int MODE_HELP = MODE_CONTEXT+1;
    private int mode;
    private Frame owner = null;
    private JSplitPane splitPane;
    private ToolBarPanel primaryPane = null;
    private ToolBarPanel helpPane = null;

    /**
     * These listeners are public so that layouts built outside the frame can report to it.
     */
    public ContentPaneListener contentListener;
    public ContextPaneListener contextListener;
    public PaneHandler handler;

    protected Dimension paneSize;
    protected Dimension primaryPrefSize;
    protected Dimension primaryMinSize;
    protected Dimension secondaryPrefSize;
    protected Dimension secondarySize;
    protected Dimension contentPrefSize;
    protected Dimension contentMinSize;
    protected Dimension contentMaxSize;

    protected ImageIcon icon;
    protected String title;
    protected boolean active = false;
    protected boolean dispatching = false;
    protected boolean locked = false;

    protected boolean isMainMode() {
        return (mode == MODE_MAIN ? true : false);
    }

    protected boolean isSplitMode() {
        return (mode == MODE_CONTEXT ? true : false);
    }

    protected boolean isFullHelpMode() {
        return (mode == MODE_HELP ? true : false);
    }


    // the following properties hold the help view
    // shown in the secondary pane.

    ScrollablePanel content = null;
    FormPanel helpLayout = null;
    JTextPane helpView = null;


    /**
     * <code>canOpen</code> determines whether or not a frame
     * can be automatically moved to an active state based on
     * a formal behavior declared for the object.
     *
     * @return Returns <code>true</code> when the underlying
     * frame can be opened by the application.
     */
    protected abstract boolean canOpen();

    /**
     * <code>canClose</code> determines whether or not a frame can
     * be closed based on a formal behavior declared for the object.
     *
     * @return Returns <code>true</code> when the underlying
     * frame can be closed by the application.
     */
    protected abstract boolean canClose();

    /**
     * <code>canDisplay</code> determines whether or not a frame
     * can be moved to a visible state based on a specific property
     * designated for the object.
     *
     * @return Returns <code>true</code> when the underlying
     * frame can be made visible by the application.
     */
    protected abstract boolean canDisplay();

    /**
     * <code>canDismiss</code> determines whether or not a frame
     * can be moved from a visible state to a hidden state without
     * being closed based on a specific property designated for
     * the object.
     *
     * @return Returns <code>true</code> when the underlying
     * frame can be hidden by the application.
     */
    protected abstract boolean canDismiss();

  /**
   * <code>HelpFrame</code> creates a default frame rendered as a
   * content panel or a framed window.
   */
    public HelpFrame() {
        initialize(null, null, null);
    }

    /**
     * <code>HelpFrame</code> creates a default frame rendered as a
     * content panel or a framed window.
     *
     * @param title is the title of the frame window used by the
     * containing application.
     */
    public HelpFrame(String title) {
        super(title);
        initialize(null, title, null);
    }

    /**
     * <code>HelpFrame</code> creates a frame to be rendered as a
     * content panel or a framed window.
     *
     * @param owner is the parent frame of the depicted window.
     * @param title is the title of the frame window used by the
     * containing application.
     * @param iconName is the file name of the windows specific icon
     * as stored in a resource.
     */
    public HelpFrame(Frame owner, String title, String iconName) {
        super(title);
        initialize(owner, title, iconName);
    }

    /**
     * own may be null, in which case showWindow centres the frame on the screen.
     */
    private void initialize(Frame own, String title, String iconName) {
        owner = own;

        contentListener = new ContentPaneListener();
        contextListener = new ContextPaneListener();

        // Each size object is allocated once; setters and the resize listener write its fields
        // rather than replacing it.
        paneSize = new Dimension();
        primaryPrefSize = new Dimension();
        primaryMinSize = new Dimension();
        secondaryPrefSize = new Dimension();
        secondarySize = new Dimension();
        contentPrefSize = new Dimension();
        contentMinSize = new Dimension();
        contentMaxSize = new Dimension();

        splitPane = new JSplitPane();
        // A weight of 1.0 gives all extra space on resize to the left, primary pane.
        splitPane.setResizeWeight(1.0);

        // The two panes are created alike, each with its own listener.

        primaryPane = createPane(contentListener);
        helpPane = createPane(contextListener);

        // Title and icon are optional; passing null skips them.
        if (title != null)
        setFrameTitle(title);
        if (iconName != null)
        setFrameIcon(iconName);

        // Only the content listener watches the window itself; the context listener serves only
        // the help pane.
        addWindowListener(contentListener);
        addWindowFocusListener(contentListener);
        addWindowStateListener(contentListener);
        addComponentListener(contentListener);

        getContentPane().add(splitPane, BorderLayout.CENTER);
    }

    /**
     * While either flag is set, both listeners drop every event instead of passing it on.
     */
    protected boolean isBlocked() {
        return (dispatching || locked ? true : false);
    }

    protected boolean isOpen() {
        return active;
    }

    /**
     * lock suppresses all dispatch until unlock, independently of dispatching.
     */
    public void lock() {
        locked = true;
    }

    public void unlock() {
        locked = false;
    }

    public void setFrameTitle(String title) {
        this.title = title;
        setTitle(title);
    }

    public void setFrameIcon(String iconName) {
        icon = com.torberel.utils.ResourceLoader.loadImageIcon(iconName);
        setIconImage(icon.getImage());
    }

    public ButtonToolBar getPrimaryPane() {
        return primaryPane.getToolBar();
    }

    public ButtonToolBar getHelpPane() {
        return helpPane.getToolBar();
    }

    public ProgressPanel getPrimaryWidget() {
        return primaryPane.getBottomPanel();
    }

    public ProgressPanel getHelpWidget() {
        return helpPane.getBottomPanel();
    }

    public void clearPanes() {
        primaryPane.showToolBar();
        helpPane.showToolBar();
    }

    public void reloadPanes() {
        primaryPane.showBottomPanel();
        helpPane.showBottomPanel();
    }

    /**
     * <code>tryOpen</code> tests the conditions required to
     * enter the fully functional state of the underlying frame.
     *
     * @return Returns <code>true</code> if the frame is now
     * in a functional state.
     */
    public boolean tryOpen() {
        // dispatching is raised so that events fired while canOpen runs or the layout is packed
        // are dropped.
        dispatching = true;
        // The assignment is intended: active takes canOpen's result, and only an allowed open
        // switches to the single-pane layout.
        if (active = canOpen()) {
            showMainOnly();
        }
        dispatching = false;
        return active;
    }

    /**
     * <code>tryClose</code> tests the conditions required
     * to escape the fully functional state entered by the frame.
     *
     * @return Returns <code>true</code> if the frame is now
     * safely in a non-functional state.
     */
    public boolean tryClose() {
        dispatching = true;
        // A refused close leaves active true even if the frame was not open before. The result is
        // true only when canClose agreed.
        active = !canClose();
        dispatching = false;
        return !active;
    }


    /**
     * <code>showWindow</code> opens the frame if needed and lets it
     * appear on the screen when it can be displayed.
     */
    public final void showWindow() {
        // An already open frame skips tryOpen. Nothing is shown when canDisplay refuses, even
        // after a successful open. The primary pane takes its preferred size first, so that the
        // open packs the frame to it.
        setPaneSize(primaryPrefSize);
        if ((isOpen() || tryOpen()) && canDisplay()) {
            // The secondary size is taken from contentPrefSize, which buildHelpView sets, and not
            // from secondaryPrefSize.
            setSecondarySize(contentPrefSize);
            setLocationRelativeTo(owner);
            setVisible(true);
        }
    }

    /**
     * <code>hideWindowIfAllowed</code> hides an active application
     * service if the frame is found to be allowed for that action.
     *
     * @return Returns <code>true</code> if the window has been
     * hidden.
     */
    public final boolean hideWindowIfAllowed() {
        boolean done = false;
        // Hiding leaves active set, so a later showWindow skips tryOpen and shows the frame again.
        if (isOpen() && canDismiss()) {
            // Prior to allowing the frame to be hidden,
            // the frame's behavior is tested to make sure
            // the action is authorized.
            setVisible(false);
            done = true;
        }
        return done;
    }

    /**
     * <code>createPrimaryLayout</code> creates an activated layout
     * panel bound to the content listener of the frame.
     *
     * @return Returns the newly created panel.
     */
    public FormPanel createPrimaryLayout() {
        FormPanel panel = new FormPanel(contentListener);
        if (panel != null)
        panel.activate();
        return panel;
    }

    /**
     * <code>isSupported</code> determines whether or not the
     * frame provides Help support.
     *
     * @return Returns <code>true</code> if the frame provides
     * the full support for the onscreen Help service.
     */
    public boolean isSupported() {
        return true;
    }

    /**
     * <code>showHelp</code> switches the window to the context-
     * sensitive help mode, showing both panes.
     */
    public void showHelp() {
        // A zero divider size shows no draggable divider. The pane sizes come from paneSize and
        // secondarySize, which componentResized keeps current.
        splitPane.setDividerSize(0);
        splitPane.setLeftComponent(primaryPane);
        splitPane.setRightComponent(helpPane);

        primaryPane.setPreferredSize(paneSize);
        helpPane.setPreferredSize(secondarySize);

        // pack must follow the preferred sizes so the window grows to fit both panes.
        pack();

        helpPane.canGoBack();

        // This is set last; showFullHelp then overwrites it with MODE_HELP.
        mode = MODE_CONTEXT;
    }

    /**
     * <code>showFullHelp</code> puts the help view in the secondary
     * pane and switches the window to the help mode.
     */
    public void showFullHelp() {
        // helpLayout is null until buildHelpView has run, so that call must come first.
        setHelpLayout(helpLayout);

        showHelp();
        // This must follow showHelp, which sets MODE_CONTEXT.
        mode = MODE_HELP;
    }

    /**
     * <code>hideHelp</code> hides the context help window,
     * switching back to the mode where the window is made of a
     * single primary pane.
     */
    public void hideHelp() {
        // The help content is removed before the split drops the right pane.
        helpPane.removeContent();

        showMainOnly();
    }

    /**
     * <code>setPrimaryLayout</code> assigns a new layout
     * panel to the primary section of the window.
     *
     * @param layout is the new layout to be used for computation
     * and data entry.
     */
    public void setPrimaryLayout(FormPanel layout) {
        // Call setPrimaryPrefSize and setPrimaryMinSize before this, since the current values are
        // applied here.
        primaryPane.setContent(layout);
        primaryPane.setPreferredSize(primaryPrefSize);
        primaryPane.setMinimumSize(primaryMinSize);
    }

    /**
     * <code>setHelpLayout</code> assigns a new layout panel to
     * the secondary section of the window used to provide general
     * contextual help.
     *
     * @param layout is the new layout to be used for summarized
     * help, as associated to a hypertext page.
     */
    public void setHelpLayout(FormPanel layout) {
        // Preferred and minimum size are both contentPrefSize, so the help pane is not given less
        // than the size passed to buildHelpView.
        helpPane.setContent(layout);
        helpPane.setPreferredSize(contentPrefSize);
        helpPane.setMinimumSize(contentPrefSize);
        helpPane.invalidate();
    }

    /**
     * <code>showMainOnly</code> hides the secondary pane used in
     * contextual Help, setting the window for normal computation
     * and data entry use.
     */
    public void showMainOnly() {
        splitPane.setDividerSize(0);
        splitPane.setLeftComponent(primaryPane);
        // A null right component leaves only the primary pane in the split.
        splitPane.setRightComponent(null);

        primaryPane.setPreferredSize(paneSize);

        pack();

        // In this mode componentResized stops updating secondarySize.
        mode = MODE_MAIN;
    }

    /**
     * <code>addPrimaryItem</code> adds a button to the primary
     * sidebar pane used in the frame.
     *
     * @param buttonIcon is the icon to be displayed on the left
     * side of the button.
     * @param buttonText is the title given to the button.
     * @param command is an optional action command associated with
     * the button.
     */
    public void addPrimaryItem(Icon buttonIcon, String buttonText, String command) {
        getPrimaryPane().addFirstButton(buttonIcon, buttonText, command);
    }

    /**
     * <code>addHelpItem</code> adds a button to the primary
     * sidebar pane used in the frame.
     *
     * @param buttonIcon is the icon to be displayed on the left
     * side of the button.
     * @param buttonText is the title given to the button.
     * @param command is an optional action command associated with
     * the button.
     */
    public void addHelpItem(Icon buttonIcon, String buttonText, String command) {
        getPrimaryPane().addButton(buttonIcon, buttonText, command);
    }

    private ToolBarPanel createPane(UiListener uiListener) {
        ToolBarPanel panel = new ToolBarPanel(this, uiListener);
        if (panel != null)
        panel.activate();
        return panel;
    }

    protected FormPanel createLayout(UiListener uiListener) {
        FormPanel panel = new FormPanel(uiListener);
        if (panel != null)
        panel.activate();
        return panel;
    }

    public FormPanel createNamedLayout(String name) {
        FormPanel panel = new FormPanel(contentListener, name);
        if (panel != null)
        panel.activate();
        return panel;
    }

    /**
     * <code>buildHelpView</code> creates a view used as a display
     * of HTML help pages in the secondary pane.
     *
     * @param width is the containing view width.
     * @param height is the containing view height.
     * @return Returns <code>true</code> if the component has
     * been created.
     */
    public boolean buildHelpView(int width, int height) {
        // Preferred, minimum and maximum sizes are all width by height, which fixes the scroll
        // panel's size.
        content = new ScrollablePanel(contentListener);

        contentPrefSize.width = width;
        contentPrefSize.height = height;

        contentMaxSize.width = width;
        contentMaxSize.height = height;

        contentMinSize.width = width;
        contentMinSize.height = height;

        content.setPreferredSize(contentPrefSize);
        content.setMinimumSize(contentMinSize);
        content.setMaximumSize(contentMaxSize);

        if (content != null) {
            helpLayout = createPrimaryLayout();
            if (helpLayout != null) {
                // Rows and columns 0 and 2 are 2.0 margins, and cell 1,1 takes the remaining space
                // for the text pane.
                helpLayout.setRowSize(0, 2.0);
                helpLayout.setRowSize(1, TableLayout.FILL);
                helpLayout.setRowSize(2, 2.0);
                helpLayout.setColumnSize(0, 2.0);
                helpLayout.setColumnSize(1, TableLayout.FILL);
                helpLayout.setColumnSize(2, 2.0);
                helpView = helpLayout.addTextPane(null, null, "1,1", AbstractButton.CENTER); //$NON-NLS-1$
                helpView.setContentType("text/html"); //$NON-NLS-1$
                // For a 400 by 300 view the text pane prefers 356 by 296.
                helpView.setPreferredSize(new Dimension(width-4-40, height-4));
                helpLayout.add(helpView, "1,1"); //$NON-NLS-1$
                helpLayout.doLayout();
            }
        }
        // Returns true only when the text pane was created.
        return (helpView == null ? false : true);
    }

    /**
     * <code>loadHelpPage</code> loads a help page from the
     * resources into the help view.
     *
     * @param page is the path of the help page, relative to the
     * help resource folder.
     */
    public void loadHelpPage(String page) {
        try {
            // buildHelpView must have run first, since helpView is used here. A path with no
            // matching resource is skipped without loading anything.
            URL address = resolveHelpUrl(page);
            if (address != null)
            helpView.setPage(address);
        } catch (IOException iox) {
            iox.printStackTrace(System.err);
        }
    }


    /**
     * <code>handleAction</code> handles an <code>ActionEvent</code>
     * specific to the underlying component and defined as a
     * special situation for the service offered by the component.
     *
     * @param ev is the action event resulting from a user action,
     * such as a click on a button.
     */
    protected abstract void handleAction(ActionEvent ev);

    /**
     * <code>handleChange</code> handles a <code>ChangeEvent</code>
     * specific to the underlying component and defined as a special
     * situation for the service rendered by the component.
     *
     * @param ev is the change event resulting from the alteration
     * of data displayed on a user interface element.
     */
    protected abstract void handleChange(ChangeEvent ev);

    /**
     * <code>handleAttributeChange</code> handles an
     * <code>DocumentEvent</code> specific to the underlying
     * component and defined as a special situation for the
     * service rendered by the component.
     *
     * @param ev is the document event resulting from the alteration
     * of attributes or contents handled by a document stream.
     */
    protected abstract void handleAttributeChange(DocumentEvent ev);

    /**
     * <code>handleInsert</code> handles a <code>DocumentEvent</code>
     * specific to the underlying component and defined as a
     * situation that can be handled by the component.
     *
     * @param ev is the insert event resulting from an insertion
     * into a text-based document.
     */
    protected abstract void handleInsert(DocumentEvent ev);

    /**
     * <code>handleRemove</code> handles an <code>DocumentEvent</code>
     * specific to the underlying component and defined as a
     * situation that can be handled by the component.
     *
     * @param ev is the remove event resulting from a removal
     * from a text-based document.
     */
    protected abstract void handleRemove(DocumentEvent ev);

    /**
     * <code>handleFocusGained</code> handles a focus-gained
     * event for the main frame.
     *
     * @param ev is the focus event received as the frame is
     * coming in view for use.
     */
    protected abstract void handleFocusGained(FocusEvent ev);

    /**
     * <code>handleFocusLost</code> handles a focus-lost
     * event for the main frame.
     *
     * @param ev is the focus event received as the frame
     * loses the focus.
     */
    protected abstract void handleFocusLost(FocusEvent ev);


  /**
   * <code>setPaneSize</code> sets the width and height
   * of the primary pane size to the specified values.
   *
   * @param dim is the size to be copied.
   */
    private void setPaneSize(Dimension dim) {
        // The fields are copied into the existing object rather than replacing it.
        paneSize.width = dim.width;
        paneSize.height = dim.height;
    }

  /**
   * <code>setSecondarySize</code> sets the width and height
   * of the secondary pane size to the specified values.
   *
   * @param dim is the size to be copied.
   */
    private void setSecondarySize(Dimension dim) {
        secondarySize.width = dim.width;
        secondarySize.height = dim.height;
    }

  /**
   * <code>setPrimaryPrefSize</code> sets the preferred width and
   * height of the primary pane.
   *
   * @param width is the preferred panel width.
   * @param height is the preferred panel height.
   */
    public void setPrimaryPrefSize(int width, int height) {
        // This takes effect at the next showWindow or setPrimaryLayout.
        primaryPrefSize.width = width;
        primaryPrefSize.height = height;
    }

  /**
   * <code>setPrimaryMinSize</code> sets the minimum width and
   * height of the primary pane.
   *
   * @param width reflects the lower-bound value on the panel width.
   * @param height reflects the lower-bound value on the panel height.
   */
    public void setPrimaryMinSize(int width, int height) {
        primaryMinSize.width = width;
        primaryMinSize.height = height;
    }

  /**
   * <code>setSecondaryPrefSize</code> sets the preferred width and
   * height of the secondary pane.
   *
   * @param width is the preferred panel width.
   * @param height is the preferred panel height.
   */
    public void setSecondaryPrefSize(int width, int height) {
        // Nothing here reads secondaryPrefSize.
        secondaryPrefSize.width = width;
        secondaryPrefSize.height = height;
    }


  //===============================================
  // Event dispatchers
  //===============================================

    /**
     * <code>ContentPaneListener</code> is a main window listener,
     * managing the entire frame.
     */
    public class ContentPaneListener extends WindowAdapter implements UiListener, ComponentListener {
        /**
         * The frame reference lets the listener reach the private panes and the dispatching flag.
         */
        final HelpFrame frame;

        ContentPaneListener() {
            frame = HelpFrame.this;
        }

        public void windowActivated(WindowEvent ev) {
        }

        public void windowClosed(WindowEvent ev) {
        }

        public void windowClosing(WindowEvent ev) {
            // The frame is disposed only when canClose agrees. With Swing's default close
            // operation, the window is still hidden when the close is refused.
            if (frame.tryClose())
            frame.dispose();
        }

        public void windowDeactivated(WindowEvent ev) {
        }

        public void windowDeiconified(WindowEvent ev) {
        }

        public void windowIconified(WindowEvent ev) {
        }

        public void windowOpened(WindowEvent ev) {
        }

        public void windowStateChanged(WindowEvent ev) {
        }

        public void windowGainedFocus(WindowEvent ev) {
        }

        public void windowLostFocus(WindowEvent ev) {
        }

        public void componentHidden(ComponentEvent ev) {
        }

        public void componentMoved(ComponentEvent ev) {
        }

        public void componentResized(ComponentEvent ev) {
            // Records the panes' current sizes so that the next showHelp or showMainOnly restores
            // them. The secondary size is skipped in single-pane mode, where the help pane is not
            // on screen.
            frame.paneSize.width = frame.primaryPane.getSize().width;
            frame.paneSize.height = frame.primaryPane.getSize().height;
            if (!frame.isMainMode()) {
                frame.secondarySize.width = frame.helpPane.getSize().width;
                frame.secondarySize.height = frame.helpPane.getSize().height;
            }
        }

        public void componentShown(ComponentEvent ev) {
        }

        public void actionPerformed(ActionEvent ev) {
            if (!frame.isBlocked()) {
                // dispatching drops nested events fired by the handlers until this one returns.
                frame.dispatching = true;

                // "show-help" toggles: from full help it returns to the single pane, and from any
                // other mode it opens full help. handleAction still receives the event afterwards.
                if ("show-help".equals(ev.getActionCommand())) { //$NON-NLS-1$
                    if (frame.isFullHelpMode())
                    frame.hideHelp();
                    else
                    frame.showFullHelp();
                }
                frame.handleAction(ev);
                frame.dispatching = false;
            }
        }

        public void stateChanged(ChangeEvent ev) {
            if (!frame.isBlocked()) {
                frame.dispatching = true;
                frame.handleChange(ev);
                frame.dispatching = false;
            }
        }

        public void changedUpdate(DocumentEvent ev) {
            if (!frame.isBlocked()) {
                frame.dispatching = true;
                frame.handleAttributeChange(ev);
                frame.dispatching = false;
            }
        }

        public void insertUpdate(DocumentEvent ev) {
            if (!frame.isBlocked()) {
                frame.dispatching = true;
                frame.handleInsert(ev);
                frame.dispatching = false;
            }
        }

        public void removeUpdate(DocumentEvent ev) {
            if (!frame.isBlocked()) {
                frame.dispatching = true;
                frame.handleRemove(ev);
                frame.dispatching = false;
            }
        }

        public void focusGained(FocusEvent ev) {
            if (!frame.isBlocked()) {
                frame.dispatching = true;
                frame.handleFocusGained(ev);
                frame.dispatching = false;
            }
        }

        public void focusLost(FocusEvent ev) {
            if (!frame.isBlocked()) {
                frame.dispatching = true;
                frame.handleFocusLost(ev);
                frame.dispatching = false;
            }
        }
    }

    /**
     * <code>ContextPaneListener</code> is a help window listener,
     * managing the help viewport.
     */
    public class ContextPaneListener implements UiListener {
        final HelpFrame frame;

        ContextPaneListener() {
            frame = HelpFrame.this;
        }

        /**
         * Help-pane events go to the help pane itself, not to the frame's handlers. They share the
         * frame's dispatching flag, so they are dropped while a main-pane handler runs, and the
         * reverse also holds.
         */
        public void actionPerformed(ActionEvent ev) {
            if (!frame.isBlocked()) {
                frame.dispatching = true;
                frame.helpPane.onAction(ev);
                frame.dispatching = false;
            }
        }

        public void stateChanged(ChangeEvent ev) {
            if (!frame.isBlocked()) {
                frame.dispatching = true;
                frame.helpPane.onChange(ev);
                frame.dispatching = false;
            }
        }

        public void changedUpdate(DocumentEvent ev) {
            if (!frame.isBlocked()) {
                frame.dispatching = true;
                frame.helpPane.onTextChanged(ev);
                frame.dispatching = false;
            }
        }

        public void insertUpdate(DocumentEvent ev) {
            if (!frame.isBlocked()) {
                frame.dispatching = true;
                frame.helpPane.onTextInserted(ev);
                frame.dispatching = false;
            }
        }

        public void removeUpdate(DocumentEvent ev) {
            if (!frame.isBlocked()) {
                frame.dispatching = true;
                frame.helpPane.onTextRemoved(ev);
                frame.dispatching = false;
            }
        }

        public void focusGained(FocusEvent ev) {
            if (!frame.isBlocked()) {
                frame.dispatching = true;
                frame.helpPane.onFocusGained(ev);
                frame.dispatching = false;
            }
        }

        public void focusLost(FocusEvent ev) {
            if (!frame.isBlocked()) {
                frame.dispatching = true;
                frame.helpPane.onFocusLost(ev);
                frame.dispatching = false;
            }
        }
    }
}
