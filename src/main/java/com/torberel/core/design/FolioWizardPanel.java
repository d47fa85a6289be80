/*
 * Runs a five-page wizard inside a host WizardDialog: the user picks or names a proof product,
 * moves image groups between the project and the product, and narrows design templates through
 * cascading choosers. The user then sets image and service options and chooses upload or save
 * before generation. Buttons, choosers and the style dialogs report through onAction with a
 * command string; when the handler returns true, removeTabAt rebuilds the current page and
 * updateButtons then resets the host buttons. The integer state and the step index decide together
 * what is enabled: progress callbacks such as onOrdersStarted and onGenerationFinished move the
 * state, and updateButtons reads it. The order and design fields are shared by every page, and
 * needsRefresh carries edits forward until the order page reloads its preview.
 */
package com.torberel.core.design;

import com.torberel.client.ImageMain;
import com.torberel.client.ImageProject;
import com.torberel.client.group.ImageGroup;
import com.torberel.core.CoreEntry;
import com.torberel.core.metadata.FolioCatalog;
import com.torberel.core.system.IntegerId;
import com.torberel.core.system.LabelledArea;
import com.torberel.core.system.ProductType;
import com.torberel.core.ui.FormPanel;
import com.torberel.core.ui.TabbedFormPanel;
import com.torberel.core.ui.UiListener;
import com.torberel.core.ui.WizardDialog;
import com.torberel.core.ui.common.InfoDialog;
import com.torberel.core.ui.common.LineStyleButton;
import com.torberel.core.ui.common.LineStyleDialog;
import com.torberel.core.ui.common.ProgressView;
import com.torberel.core.ui.common.TextStyleButton;
import com.torberel.core.ui.common.TextStyleDialog;
import com.torberel.core.ui.common.WarningDialog;
import com.torberel.core.ui.view.ProjectTreeCellRenderer;
import com.torberel.studio.system.OrderImageFiles;

import info.clearthought.layout.TableLayout;

import java.awt.event.ActionEvent;
import java.awt.event.FocusEvent;
import java.text.DateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.SwingConstants;
import javax.swing.event.DocumentEvent;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

/**
 * Wizard panel that walks through choosing a proof product, its groups,
 * its design, its image options and the order method.
 */
public class FolioWizardPanel extends TabbedFormPanel { 

    private static final long serialVersionUID = 0L;
    
    /**
     * Command strings that onAction matches for wizard-level actions: MAKE_TARGET runs makeTarget,
     * STOP_TARGET runs stopTarget with the current state, and NEXT and BACK move the step by one.
     */
    private static final String MAKE_TARGET_COMMAND     = "make-target";
    private static final String STOP_TARGET_COMMAND     = "stop-target";
    private static final String EXIT_WIZARD_COMMAND     = "exit-wizard";    
    private static final String NEXT_WIZARD_COMMAND     = "next-wizard";
    private static final String BACK_WIZARD_COMMAND     = "back-wizard";
    
    /**
     * Wizard states. removeTabAt, updateButtons and stopTarget switch on the raw values, so these
     * numbers must stay as they are: 1 setup, 2 layout, 3 design, 4 order, 5 upload, 6 closed, 7
     * editing. Idle (0) and setup (1) are the only states in which updateButtons picks buttons
     * page by page.
     */
    private static final int STATE_IDLE    = 0;
    private static final int STATE_SETUP   = STATE_IDLE + 1;
    private static final int STATE_LAYOUT  = STATE_IDLE + 2;
    private static final int STATE_DESIGN  = STATE_IDLE + 3;
    private static final int STATE_ORDER   = STATE_IDLE + 4;
    private static final int STATE_UPLOAD  = STATE_IDLE + 5;
    private static final int STATE_CLOSED  = STATE_IDLE + 6;
    private static final int STATE_EDITING = STATE_IDLE + 7;

    /**
     * Current wizard state. It is changed only by the set*State methods below and read through
     * initState.
     */
    private int state = STATE_IDLE;
    
    protected int initState() { return state; }
    protected void setClosedState()  { state = STATE_CLOSED; }
    protected void setEditingState() { state = STATE_EDITING; }
    protected void setSetupState()   { state = STATE_SETUP; }
    protected void setLayoutState()  { state = STATE_LAYOUT; }
    protected void setDesignState()  { state = STATE_DESIGN; }
    protected void setOrderState()   { state = STATE_ORDER; }
    protected void setUploadState()  { state = STATE_UPLOAD; }

    /**
     * The five page panels. prepare adds them as pages in this order, so a page's position equals
     * the step index used by removeTabAt and updateButtons.
     */
    private FormPanel productPanel = null;
    private FormPanel designPanel = null;
    private FormPanel optionsPanel = null;
    private FormPanel groupsPanel = null;
    private FormPanel orderPanel = null;
        
    /**
     * Product catalog that supplies the templates, the order services and the per-type capability
     * flags read by refreshImageOptions.
     */
    private FolioCatalog metadata = null;
    private OrderImageFiles studioSession = null;
    protected FolioLayout  getOrder()  { return order; }
    protected FolioDesign getDesign() { return design; }
    protected FolioCatalog getMetadata() { return metadata; }   
    /**
     * The client project comes from the studio session, and both designer windows are opened
     * against it.
     */
    protected ImageProject getClientSession() { return getStudioSession().getProject(); }
    protected OrderImageFiles getStudioSession() { return this.studioSession; }
    /**
     * sizes holds each distinct template getProduct value, types each getPageSize value and
     * finishes each getLayerCount value, kept sorted and de-duplicated by TreeSet. All three are
     * filled once, in the constructor.
     */
    SortedSet sizes, types, finishes;
    InfoDialog   messageDialog;
    WarningDialog confirmDialog;
    
    /**
     * Index of the page shown, 0 to 4. It is set by removeTabAt and updateButtons and moved by
     * nextStep and previousStep.
     */
    private int step;
    
    /**
     * The current product's layout and its design, null until a product is chosen.
     * updateCreateButton clears both on every edit of the name text, so later pages can rely on
     * them only after the product page has set them.
     */
    private FolioDesign design = null;
    private FolioLayout order = null;
    /**
     * Set by each change that alters the printed result. refreshOrderForm consumes it to reload
     * the order preview once and then clears it.
     */
    private boolean needsRefresh = false;

    /**
     * The session looks designs up by key or name and lists the template keys. The host is the
     * dialog whose buttons updateButtons drives. The controller supplies the dialog context and
     * the running or stopped progress state.
     */
    private DesignManager session = null;
    private WizardDialog host = null;
    private ProgressView controller = null;
    
    ImageIcon icon = null;
    /**
     * Sets the icon.
     */
    public void setIcon(ImageIcon anIcon) { icon = anIcon; }
            
    /**
     * Creates the wizard panel and collects the styles, page sizes and
     * image counts offered by the product templates.
     */
    public FolioWizardPanel(UiListener aHandler,
    						DesignManager aSession,
                            ProgressView aController,
                            WizardDialog aHost,
                            FolioCatalog aProductTypes,
                            OrderImageFiles aStudioSession) {
        super(aHandler);
        host = aHost;        
        metadata = aProductTypes;
        studioSession = aStudioSession;
        session = aSession;
        controller = aController;
        
        // Reads every template once to collect the distinct product values offered by the first
        // design chooser. TreeSet sorting needs the collected values to be mutually comparable.
        Set templates = metadata.getTemplates();
        sizes = new TreeSet();
        types = new TreeSet();
        finishes = new TreeSet();
        Object[] designArray = templates.toArray();
        // The array copy is indexed up to templates.size(); both come from the same set, so the
        // counts agree.
        for ( int index = 0; index < templates.size(); index++ )
        {
            sizes.add(((DesignTemplate)designArray[index]).getProduct());
            types.add(((DesignTemplate)designArray[index]).getPageSize());
            finishes.add(((DesignTemplate)designArray[index]).getLayerCount());
        }                
    }    

    /**
     * Shows an information dialog and returns whether the user accepted it. The progress callbacks
     * below call it and ignore the answer.
     */
    protected boolean showMessage(String msg, String title) {
        InfoDialog dialog;
        if ( ( dialog = new InfoDialog(this, controller.getContext(), msg, title ) ) != null ) {
                dialog.showSafely();
            }					
            
        if ( dialog != null && dialog.isAccepted() ) {
            return true;
        }
        return false;
    }

    /**
     * Same as showMessage, but with a warning dialog. moveSelectedGroups uses the answer to decide
     * whether a group that holds composite images is still added.
     */
    protected boolean confirmMessage(String msg, String title) {
        WarningDialog dialog;
        if ( ( dialog = new WarningDialog(this, controller.getContext(), msg, title ) ) != null ) {
                dialog.showSafely();
            }					
            
        if ( dialog != null && dialog.isAccepted() ) {
            return true;
        }
        return false;
    }
    
    /**
     * Creates all child panels and constructs the main tabbed pane.
     * 
     * @return true if the panel was prepared.
     */
    public boolean prepare() {
        // Panels are built only when the superclass prepared successfully; otherwise false is
        // returned and no page is added.
        boolean result = super.prepare();
        
        if ( result )
        {
            // All five pages must exist before removeTabAt(0) runs below, because refreshing page
            // 0 touches the order history grid and the product name field.
            buildProductPanel();
            buildGroupsPanel();
            buildDesignPanel();
            buildImageOptionsPanel();
            buildOrderPanel();
            // Pages are added in step order, so the page index equals the step value used by the
            // removeTabAt and updateButtons switches.
            addPage(productPanel);
            addPage(groupsPanel);
            addPage(designPanel);
            addPage(optionsPanel);
            addPage(orderPanel);
            
            // removeTabAt(0) refreshes the product page while order is still null, which empties
            // the history grid and focuses the name field. updateButtons(0) then leaves Next
            // disabled until a product is chosen.
            showSingle();
            removeTabAt(0);
            updateButtons(0);
        }
        
        return result;
    }
    
    /**
     * Releases the open designers and the pages of the panel.
     */
    public boolean release() {
        // Disposes any designer window that is still referenced. The close handlers drop their
        // references, so only editors still held at release time are disposed here.
        if ( coverDesigner != null )
            coverDesigner.dispose();
        if ( sheetDesigner != null )
            sheetDesigner.dispose();
            
        orderPanel = null;
        groupsPanel = null;        
        optionsPanel = null;
        productPanel = null;
        // Returns the session's open flag rather than a fixed value, so the caller learns whether
        // the design session is still open.
        boolean result = session.isOpen();
                    
        return result;
    }
        
    /**
     * Used when the typed text equals a template key. It loads that layout from the session and
     * makes it current. A key that is not among the templates returns false and leaves order null.
     */
    private boolean selectExistingProduct(String key) {
        boolean result = false;
        if ( session.getTemplates().contains(key) ) {
            FolioLayout layout = (FolioLayout) session.getDesignByKey(key);
            result = setCurrentProduct(layout, layout.getDesign());
        }
        return result;
    }

    /**
     * Runs for MAKE_LAYOUT_COMMAND, which both the chooser and the Create button send. It acts
     * only when the editable chooser holds text that is not one of its entries (selected index -1)
     * and is not the placeholder. The name is trimmed before the session looks the design up by
     * name.
     */
    private boolean createProductFromText(String key) {
        boolean result = false;
        if ( productChooser.getSelectedIndex() == -1 
                && ! key.equals(PRODUCT_NAME_PLACEHOLDER) ) {
            FolioLayout layout = (FolioLayout) session.getDesignByName( key.trim() );
            result = setCurrentProduct(layout, layout.getDesign());        
        }
        
        return result;
    }
    
    /**
     * A null order leaves the current product as it is and returns false. Otherwise the studio's
     * phone number, contact name and email go into the order (the layout, which holds them),
     * before the history is redrawn.
     */
    private boolean setCurrentProduct(FolioLayout theOrder, FolioDesign theDesign) {
        boolean result = false;
        if ( theOrder != null ) {
            order  = theOrder;
            design = theDesign;
            order.setPhoneNumber(getStudioSession().getPhoneNumber());
            order.setStudioContactName(getStudioSession().getContactName());
            order.setPhoneNumber(getStudioSession().getPhoneNumber());
            order.setEmailAddress(getStudioSession().getEmail());            
            // The history is rebuilt after order has been assigned, because refreshOrderHistory
            // reads the order field to choose between listing pages and clearing the grid.
            refreshOrderHistory();
            result = true;
        }
        return result;
    }
    
    /**
     * @return true if previous is allowed.
     */ 
    public boolean canGoBack() {
        boolean result = super.canGoBack();
        
        return result;
    }    

    private static final String PRODUCT_LABEL = "Product";
        
    private FormPanel productSelectPanel = null;
    private FormPanel orderHistoryList = null;
    private FormPanel orderHistoryContainer = null;
    
    private static final String SELECT_PRODUCT_TITLE       = "Select Existing or Create New Proofing Product...";
    /**
     * First chooser entry. Text equal to it never creates a product, and it is fully selected so
     * that typing replaces it.
     */
    private static final String PRODUCT_NAME_PLACEHOLDER   = "<enter name for proof product>";
    private static final String ORDER_HISTORY_TITLE        = "Order History...";

    private static final String CREATE_LABEL                 = "Create";
    /**
     * Shared by the chooser and the Create button, so both an edit confirmed in the chooser and a
     * click reach createProductFromText.
     */
    private static final String MAKE_LAYOUT_COMMAND          = "make-layout";
    
    private JComboBox productChooser = null;
    private JTextField productNameField = null;
    private JButton createButton = null;
        
    /**
     * Takes the chooser's editor component as the name field, which needs an editable chooser
     * whose editor is a JTextField. The placeholder goes first at index 0, followed by each
     * template name in the session set's iteration order.
     */
    private void populateProductChooser() {
        productNameField = (JTextField) productChooser.getEditor().getEditorComponent();
        productChooser.addItem(PRODUCT_NAME_PLACEHOLDER);
        Set theTemplates = session.getTemplates();
        for (Iterator it = theTemplates.iterator(); it.hasNext(); ) 
        {
            productChooser.addItem(it.next().toString());
        }
    }
    
    /**
     * Runs on every edit of the name text. It first drops the current order and design, so Next
     * stays disabled until the text again names an existing template. Example: with a template
     * named Spring, typing Sprin clears the order and enables Create; adding the final g disables
     * Create and makes that product current.
     */
    private void updateCreateButton(String aDesignName) {
        order = null;
        design = null;
        if ( aDesignName != null && aDesignName.length() > 0 ) {
            if ( session.getTemplates().contains(aDesignName) ) {
                createButton.setEnabled(false);            
                selectExistingProduct(aDesignName);
            } else if ( aDesignName.equals(PRODUCT_NAME_PLACEHOLDER) ) {
                createButton.setEnabled(false);                        
                productNameField.selectAll();        
            } else {
                createButton.setEnabled(true);
            }
        } else {
            createButton.setEnabled(false);            
        }        
    }
    
    /**
     * Relative row heights for the history grid as first built. refreshOrderHistory deletes every
     * row of that grid and adds its own rows, so these sizes last only until the first refresh.
     */
    private static final double SMALL_RATIO = 0.05;
    private static final double QUARTER_RATIO = 0.25;    
    private static final double LARGE_RATIO = 0.70;
    
    /**
     * Builds the Product Page of the wizard.
     */    
    private void buildProductPanel() {                                          
        productSelectPanel = createChildTitled(SELECT_PRODUCT_TITLE);
        productSelectPanel.setColumnSize(0, FormPanel.hgap);    
        productSelectPanel.setColumnSize(1, TableLayout.PREFERRED);    
        productSelectPanel.setColumnSize(2, FormPanel.hgap);    
                
        productSelectPanel.setRowSize(0, FormPanel.hgap);
        productSelectPanel.setRowSize(1, TableLayout.FILL);    
        productSelectPanel.setRowSize(2, FormPanel.lineHeight);
        productSelectPanel.setRowSize(3, FormPanel.buttonWidth);
        productSelectPanel.setRowSize(4, FormPanel.hgap);
        
        // populateProductChooser runs right after the chooser is created, so productNameField is
        // set before any text or focus event reads it.
        productChooser = productSelectPanel.addComboBox(null, MAKE_LAYOUT_COMMAND, "1,1", null, 92);
        populateProductChooser();
        createButton = productSelectPanel.addButton(CREATE_LABEL, MAKE_LAYOUT_COMMAND, "3,1,c,c", 0);
        // Create starts disabled. updateCreateButton enables it only for non-empty text that is
        // neither a template name nor the placeholder.
        createButton.setEnabled(false);
                        
        // The history grid sits inside a scroll pane, so a long order history scrolls instead of
        // stretching the page.
        orderHistoryList = createChild();
        orderHistoryList.setRowSize(0, FormPanel.hgap);
        orderHistoryList.setRowSize(1, SMALL_RATIO);    
        orderHistoryList.setRowSize(2, FormPanel.lineHeight);
        orderHistoryList.setRowSize(3, QUARTER_RATIO);
        orderHistoryList.setRowSize(4, FormPanel.lineHeight);
        orderHistoryList.setRowSize(5, LARGE_RATIO);
        orderHistoryList.setRowSize(6, FormPanel.hgap);
        
        orderHistoryContainer = createChild();
        orderHistoryContainer.setColumnSize(0, TableLayout.FILL);    
        orderHistoryContainer.setRowSize(0, TableLayout.FILL);    
        orderHistoryContainer.add(new JScrollPane(orderHistoryList), "0,0");
            
        productPanel = createChildTitled(PRODUCT_LABEL);
        productPanel.setColumnSize(0, FormPanel.hgap);    
        productPanel.setColumnSize(1, TableLayout.PREFERRED);    
        productPanel.setColumnSize(2, FormPanel.lineHeight);
        productPanel.setColumnSize(3, TableLayout.PREFERRED);    
        productPanel.setColumnSize(4, FormPanel.lineHeight);
        productPanel.setColumnSize(5, TableLayout.PREFERRED);    
        productPanel.setColumnSize(6, FormPanel.lineHeight);
        productPanel.setColumnSize(7, TableLayout.FILL);    
        productPanel.setColumnSize(8, FormPanel.hgap);

        productPanel.setRowSize(0, FormPanel.hgap);
        productPanel.setRowSize(1, TableLayout.FILL);    
        productPanel.setRowSize(2, FormPanel.hgap);
            
        productPanel.addTitle(SELECT_PRODUCT_TITLE, "1,1");
        productPanel.add(productSelectPanel, "1,3");
        productPanel.addTitle(ORDER_HISTORY_TITLE, "1,5");
        productPanel.add(orderHistoryContainer, "1,7");
    }
    
    /**
     * Rebuilds the history grid from scratch. The row count is read once and row 0 is deleted that
     * many times, because each deletion shifts the remaining rows up; for example, 5 rows need 5
     * deletions of row 0.
     */
    private void refreshOrderHistory() {
        info.clearthought.layout.TableLayout layout = null;
        
        if ( order != null ) {    
            JLabel entryHIndex = null;
            JLabel entryHDate = null;
            JLabel entryHComments = null;
            
            CoreEntry anOrder = null;
            layout = (info.clearthought.layout.TableLayout) orderHistoryList.getLayout();
            
            orderHistoryList.removeAll();
            
            int rows = layout.getNumRow();                
            for (int i = 0; i < rows; i++) {
                layout.deleteRow(0);
            }
            
            // Each page entry takes two rows: a preferred-height row with its number, date and
            // comment at columns 1, 3 and 5, then a lineHeight spacer row. Three entries therefore
            // produce six rows.
            if ( order.getPages().size() > 0 ) {
                orderHistoryList.setColumnSize(0, FormPanel.lineHeight);
                // count numbers the entries from 1 and advances in the for-update, so it stays in
                // step with the iterator.
                int count = 1;
                for (Iterator it = order.getPages().iterator(); it.hasNext(); ++count ) {
                    anOrder = (CoreEntry) it.next();
                    // The row index that addRow returns is used to build each label's position
                    // string, such as 1,4 for the number in row 4.
                    int row = orderHistoryList.addRow(TableLayout.PREFERRED);
    
                    StringBuffer entryPosition = new StringBuffer();
                    entryPosition.append("1,");
                    entryPosition.append(row);
                    entryHIndex = orderHistoryList.addLabel(null, entryPosition.toString(), 0);
                    entryHIndex.setText(String.valueOf(count));
                    entryHIndex.setHorizontalAlignment(SwingConstants.CENTER);

                    entryPosition = new StringBuffer();                                    
                    entryPosition.append("3,");
                    entryPosition.append(row);
                    entryHDate = orderHistoryList.addLabel(null, entryPosition.toString(), 0);
                    // getIdLong is read as milliseconds since the epoch and shown in the default
                    // locale's long date style.
                    entryHDate.setText(DateFormat.getDateInstance(DateFormat.LONG).format(new Date(anOrder.getIdLong().longValue())));
                    
                    entryPosition = new StringBuffer();                                    
                    entryPosition.append("5,");
                    entryPosition.append(row);
                    entryHComments = orderHistoryList.addLabel(null, entryPosition.toString(), 0);
                    entryHComments.setText(anOrder.getComment());
                    
                    orderHistoryList.addRow((double) FormPanel.lineHeight);
                }
                // The grid is laid out once after all rows are added, not once per entry.
                orderHistoryList.doLayout();
            }
        } else {
            // With no current product, the grid is emptied the same way and focus returns to the
            // name field so the user can type or pick a product.
            layout = (info.clearthought.layout.TableLayout) orderHistoryList.getLayout();
            
            orderHistoryList.removeAll();
            
            int rows = layout.getNumRow();                
            for (int i = 0; i < rows; i++) {
                layout.deleteRow(0);
            }

            orderHistoryList.doLayout();
            productNameField.requestFocusInWindow();
        }        
    }

    private JTree productGroupTree = null;
    private JTree projectGroupTree = null;
    private JButton moveButton = null;

    private static final String GROUPS_LABEL = "Groups";
    private static final String PROJECT_GROUPS_TITLE = "Project Groups...";
    private static final String PRODUCT_GROUPS_TITLE = "Product Groups...";
    private static final String LOAD_GROUP_COMMAND = "load-group";
    
    private static final String ADD_LABEL    = ">";
    private static final String REMOVE_LABEL = "<";

    private static final String COMPOSITE_WARNING = "<html><center><p>Group includes one or more composite images.</p><p>Composite images will not be included in portfolio.</p><p></p><p><strong>Do you wish to continue to add this group?</strong></p></center></html>";
    private static final String COMPOSITE_TITLE = "Composite Images Found";

    // Tree the move button currently acts on.
    private static final int PRODUCT_GROUPS_MODE = 0;
    private static final int PROJECT_GROUPS_MODE = 1;
    
    /**
     * Starts in project mode, which matches the move button's initial > label.
     */
    private int activeTree = PROJECT_GROUPS_MODE;

    /**
     * Project groups that are not yet in the order. loadGroupTrees rebuilds this list each time
     * the groups page opens.
     */
    private CustomerGroups groupSelection = null;

    /**
     * Moves the selected group from the focused tree to the other tree. Both trees allow only a
     * single selection, so at most one path is processed. Nodes that are not ImageGroup, such as a
     * root, are skipped. Returns true in every case, so onAction refreshes the page.
     */
    private boolean moveSelectedGroups(ActionEvent evt) {
        TreePath[] selections = null;
        // position is the first selected row before the move. Afterwards the same row is selected
        // again, clamped to the new group count so the selection stays in range.
        int position = 1;
        switch ( activeTree ) {
            case PRODUCT_GROUPS_MODE: 
                selections = productGroupTree.getSelectionPaths();
                position = productGroupTree.getMinSelectionRow();
                break;
            case PROJECT_GROUPS_MODE: 
                selections = projectGroupTree.getSelectionPaths();
                position = projectGroupTree.getMinSelectionRow();
                break;
            default:
                break;
        }
        
        if ( selections != null ) {                                   
            for (int i = 0; i < selections.length; i++){            
                if ( selections[i].getLastPathComponent() instanceof ImageGroup ) {            
                    ImageGroup treeNode = (ImageGroup)(selections[i].getLastPathComponent());                    
                    switch ( activeTree ) {
                        case PRODUCT_GROUPS_MODE: 
                            // Removing a group from the product returns it to the project list.
                            // Example: removing at row 3 when 2 pages remain selects row 2; when
                            // no pages remain, the button is disabled instead.
                            order.removeGroup(treeNode);
                            groupSelection.addGroup(treeNode);
                            if ( order.getImagePageCount() == 0 ) {
                                moveButton.setEnabled(false);                            
                            } else {
                                productGroupTree.setSelectionRow((position > order.getImagePageCount() ? order.getImagePageCount() : position));
                            }
                            break;
                        case PROJECT_GROUPS_MODE: 
                            // A group is added when isGroupReady accepts it, or when the user
                            // confirms the composite-image warning. Declining leaves both trees
                            // unchanged.
                            if ( getOrder().isGroupReady(treeNode) 
									|| confirmMessage(COMPOSITE_WARNING, COMPOSITE_TITLE) ) {
								getOrder().addGroup(treeNode);
	                            groupSelection.removeGroup(treeNode);
	                            if ( groupSelection.getGroupCount() == 0 ) {
	                                moveButton.setEnabled(false);
	                            } else {
	                                projectGroupTree.setSelectionRow((position > groupSelection.getGroupCount() ? groupSelection.getGroupCount() : position));
	                            }                            
                            }
                            break;
                        default:
                            break;                        
                    }
                }
            }            
            return true;
        }    
        return true;
    }

    /**
     * Focus on the project tree clears the product tree's selection so that only one tree drives
     * the move button. The button flips to > and is enabled when project groups remain.
     */
    private void focusProjectGroups(FocusEvent evt) {
        productGroupTree.setSelectionPath(null);
        activeTree = PROJECT_GROUPS_MODE;
        moveButton.setText(ADD_LABEL);            
        if ( groupSelection.getGroupCount() > 0 ) {
            moveButton.setEnabled(true);
        }
        projectGroupTree.getModel().getChild(projectGroupTree.getModel().getRoot(), 0);
    }

    /**
     * Mirror of focusProjectGroups for the product tree: the button becomes < and is enabled when
     * the order has image pages. This needs a non-null order.
     */
    private void focusProductGroups(FocusEvent evt) {
        projectGroupTree.setSelectionPath(null);
        activeTree = PRODUCT_GROUPS_MODE;                    
        moveButton.setText(REMOVE_LABEL);
        if ( order.getImagePageCount() > 0 ) {
            moveButton.setEnabled(true);
        }                 
    }

    private void buildGroupsPanel() {                                          
        groupsPanel = createChildTitled(GROUPS_LABEL);
        groupsPanel.setColumnSize(0, FormPanel.hgap);    
        groupsPanel.setColumnSize(1, TableLayout.PREFERRED);    
        groupsPanel.setColumnSize(2, FormPanel.lineHeight);
        groupsPanel.setColumnSize(3, 0.5);    
        groupsPanel.setColumnSize(4, TableLayout.PREFERRED);
        groupsPanel.setColumnSize(5, TableLayout.FILL);
        groupsPanel.setColumnSize(6, FormPanel.hgap);    

        groupsPanel.setRowSize(0, FormPanel.hgap);
        groupsPanel.setRowSize(1, 0.5);    
        groupsPanel.setRowSize(2, FormPanel.lineHeight);
        groupsPanel.setRowSize(3, TableLayout.PREFERRED);
        groupsPanel.setRowSize(4, FormPanel.lineHeight);
        groupsPanel.setRowSize(5, 0.5);
        groupsPanel.setRowSize(6, FormPanel.hgap);    
                
        // The trees start without a model. loadGroupTrees sets both models when page 1 is shown,
        // after a product has been chosen.
        projectGroupTree = groupsPanel.addTree(PROJECT_GROUPS_TITLE, null, "1,3,1,5", 6145);
        projectGroupTree.setModel(null);
        projectGroupTree.setScrollsOnExpand(false);
        projectGroupTree.setShowsRootHandles(false);
        projectGroupTree.getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION );                
        
        productGroupTree = groupsPanel.addTree(PRODUCT_GROUPS_TITLE, null, "5,3,5,5", 6145);
        productGroupTree.setModel(null);
        productGroupTree.setScrollsOnExpand(false);
        productGroupTree.setShowsRootHandles(false);
        productGroupTree.getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION );    
        
        // One renderer instance draws both trees.
        ProjectTreeCellRenderer proofTreeRenderer = new ProjectTreeCellRenderer();                    
        productGroupTree.setCellRenderer(proofTreeRenderer);                    
        projectGroupTree.setCellRenderer(proofTreeRenderer);                    
        
        // The move button sends LOAD_GROUP_COMMAND. moveSelectedGroups handles it and takes the
        // direction from activeTree.
        moveButton = groupsPanel.addButton(ADD_LABEL, LOAD_GROUP_COMMAND, "3,4,c,c", 2);
    }        
    
    /**
     * Builds a fresh project list from the client project and removes each group the order already
     * holds, so every group appears in one tree only. It reads order, so page 1 needs a current
     * product; updateButtons ensures this by disabling Next on page 0 while order is null.
     */
    private void loadGroupTrees() {
        groupSelection = studioSession.getProject().createDesignForGroups();
        if ( order.getGroupCount() != 0 ) {
            for (Iterator it = order.groupIterator(); it.hasNext(); ) {
                groupSelection.removeGroup((ImageGroup) it.next());
            }
        }
        productGroupTree.setModel(order.getTreeModel());
        projectGroupTree.setModel(groupSelection.getListModel());
        
        projectGroupTree.setSelectionRow(1);                
    }
     
    private static String DESIGN_LABEL = "Design";
    private static String TEMPLATE_LABEL  = "Template";
    private static String STYLE_LABEL  = "Style";
    private static String PAGE_SIZE_LABEL  = "Page Size";
    private static String IMAGES_PER_PAGE_LABEL = "Images Per Page";

    /**
     * Commands of the three filter choosers and the template chooser. Each runs the matching
     * on*Changed handler, which refills the choosers that follow it.
     */
    private static String LOAD_TYPE_FILTER_COMMAND  = "load-type-filter";
    private static String LOAD_SIZE_FILTER_COMMAND  = "load-size-filter";
    private static String LOAD_PAGE_FILTER_COMMAND  = "load-page-filter";
    private static String LOAD_TEMPLATE_COMMAND  = "load-template";
    private static String LOAD_SERVICES_COMMAND  = "load-services";
    
    /**
     * Designer window commands. LOAD opens a window; SAVE and DROP are handed to the window
     * through setSaveCommand and setBackCommand and close it with or without accepting the edits.
     */
    private static String LOAD_COVER_DESIGNER_COMMAND  = "load-cover-designer";
    private static String SAVE_COVER_DESIGNER_COMMAND  = "save-cover-designer";
    private static String DROP_COVER_DESIGNER_COMMAND  = "drop-cover-designer";

    private static String LOAD_SHEET_DESIGNER_COMMAND  = "load-sheet-designer";
    private static String SAVE_SHEET_DESIGNER_COMMAND  = "save-sheet-designer";
    private static String DROP_SHEET_DESIGNER_COMMAND  = "drop-sheet-designer";
            
    private static String CUSTOMIZE_LABEL  = "Customize";
    private static String CUSTOMIZE_TITLE  = "Select and Customize Product Design...";
        
    private FormPanel designSettingsPanel = null;
    private PreviewPanel previewPanel = null; 
    
    private JComboBox sizeChooser = null;        
    private JComboBox typeChooser = null;        
    private JComboBox finishChooser = null;        
    private JComboBox designChooser = null;

    private JButton customizeButton = null;

    /**
     * Values last shown by the four choosers. The on*Changed handlers and syncDesign compare
     * against them to skip refilling when nothing changed. selectedDesign holds the template's
     * display name.
     */
    ProductType selectedSize;
    LabelledArea selectedType;
    IntegerId selectedFinish;
    String selectedDesign;

    private static final String OPTIONS_LABEL = "Options";
    private static final String IMAGE_OPTIONS_TITLE = "Select Image Options...";
    private static final String ORDER_SERVICES_TITLE = "Select Order Services...";
    
    private static final String IMAGE_BORDERS_OPTION_COMMAND = "updt-image-borders-option";
    private static final String IMAGE_CAPTION_OPTION_COMMAND = "updt-image-caption-option";
    private static final String GROUP_CAPTION_OPTION_COMMAND = "updt-group-caption-option";
    
    private static final String LINE_STYLE_LABEL = "Line Style";
    private static final String TEXT_STYLE_LABEL = "Text Style";

    /**
     * Sent by the style buttons, which are built with the same literal strings, to open the
     * matching style dialog.
     */
    private static final String EDIT_IMAGE_BORDERS_FORMAT_COMMAND = "edit-image-borders-format";
    private static final String EDIT_IMAGE_CAPTION_FORMAT_COMMAND = "edit-image-caption-format";

    /**
     * Passed as literal strings to the style dialogs in buildImageOptionsPanel. When a dialog
     * sends its command back, onAction copies the dialog's style into the design.
     */
    private static final String UPDATE_IMAGE_BORDERS_DESIGN_COMMAND = "updt-image-borders-design";
    private static final String UPDATE_IMAGE_CAPTION_DESIGN_COMMAND = "updt-image-caption-design";

    private static final String IMAGE_BORDERS_LABEL  = "Image Borders";
    private static final String IMAGE_CAPTIONS_LABEL = "Image Captions";
    private static final String GROUP_CAPTIONS_LABEL = "Group Captions";

    private static final String FULL_FRAME_CROP_LABEL   = "Full Frame Crop";
    private static final String CENTER_FRAME_CROP_LABEL = "Center Frame Crop";
    private static final String CUSTOM_CROP_LABEL = "First User Defined Crop";

    /**
     * Crop choices map to design states: full frame to isIdle and resetState, center to isActive
     * and setActive, first user-defined crop to isDone and setDone.
     */
    private static final String SIMPLE_CROPSET_COMMAND = "simple-cropset";
    private static final String CENTER_CROPSET_COMMAND = "center-cropset";
    private static final String CUSTOM_CROPSET_COMMAND = "custom-cropset";
    
    /**
     * Refills the first chooser from every collected product value. A value equal to selected is
     * selected; otherwise the combo box keeps its default, the first item added. The chosen item
     * becomes selectedSize, which populateTypes filters on.
     */
    private void populateSizes(ProductType selected) {
        if ( sizeChooser.getItemCount() > 0 )
        {
            sizeChooser.removeAllItems();
        }        
        int index = 0;
        for (Iterator it = sizes.iterator(); it.hasNext(); ++index )
        {
            ProductType next = (ProductType) it.next();
            sizeChooser.addItem(next);
            if ( selected != null && next.equals(selected) ) 
            {
                sizeChooser.setSelectedIndex(index);
            }
        }        
        selectedSize = (ProductType) sizeChooser.getSelectedItem();
    }    
    
    /**
     * Lists each page size of the templates whose product equals selectedSize, sorted and
     * de-duplicated by the TreeSet. Example: templates (A, 8x10), (A, 5x7) and (B, 8x10) with A
     * chosen give two entries; with B chosen they give one.
     */
    private void populateTypes(LabelledArea select) {
        Set localTypes = new TreeSet();        
        
        if ( typeChooser.getItemCount() > 0 )
        {
            typeChooser.removeAllItems();
        }        
        
        Set templates = getMetadata().getTemplates();
        for (Iterator it = templates.iterator(); it.hasNext(); )
        {
            DesignTemplate next = (DesignTemplate) it.next();
            if ( selectedSize.equals(next.getProduct()) && ! localTypes.contains(next.getPageSize()) )
            {
                localTypes.add(next.getPageSize());
            }
        }
        
        int index = 0;
        for (Iterator it = localTypes.iterator(); it.hasNext(); ++index )
        {
            LabelledArea next = (LabelledArea) it.next();
            typeChooser.addItem(next);
            if ( select != null && next.equals(select) ) {
                typeChooser.setSelectedIndex(index);
            }
        }        
        selectedType = (LabelledArea) typeChooser.getSelectedItem();
    }    
    
    /**
     * Lists each layer count of the templates whose page size equals selectedType. The filter
     * looks at the page size alone, not at selectedSize.
     */
    private void populateFinishes(IntegerId select) {
        Set localFinishes = new TreeSet();        
        
        if ( finishChooser.getItemCount() > 0 )
        {
            finishChooser.removeAllItems();
        }        
        
        Set templates = getMetadata().getTemplates();
        for (Iterator it = templates.iterator(); it.hasNext(); )
        {
            DesignTemplate next = (DesignTemplate) it.next();
            if ( selectedType.equals(next.getPageSize()) && ! localFinishes.contains(next.getLayerCount()) )
            {
                localFinishes.add(next.getLayerCount());
            }
        }
        
        int index = 0;
        for (Iterator it = localFinishes.iterator(); it.hasNext(); ++index )
        {
            IntegerId next = (IntegerId) it.next();
            finishChooser.addItem(next);
            if ( select != null && select.equals(next) )
            {
                finishChooser.setSelectedIndex(index);
            }
        }        
        selectedFinish = (IntegerId) finishChooser.getSelectedItem();
    }    
    
    /**
     * Collects the templates that match both selectedType and selectedFinish, in the catalog's
     * iteration order, since LinkedHashSet keeps insertion order. select is compared with each
     * display name, and selectedDesign is read from the chosen item, so at least one template must
     * match.
     */
    private void populateDesigns(String select) {
        Set localDesigns = new LinkedHashSet();
        
        if ( designChooser.getItemCount() > 0 )
        {
            designChooser.removeAllItems();
        }        
        
        Set templates = getMetadata().getTemplates();
        for (Iterator it = templates.iterator(); it.hasNext(); )
        {
            DesignTemplate next = (DesignTemplate) it.next();
            if ( selectedType.equals(next.getPageSize()) 
                    && selectedFinish.equals(next.getLayerCount()) )
            {
                localDesigns.add(next);
            }
        }
        
        int index = 0;
        for (Iterator it = localDesigns.iterator(); it.hasNext(); ++index )
        {
            DesignTemplate next = (DesignTemplate) it.next();
            designChooser.addItem(next);
            if ( select != null && select.equals(next.getDisplayName()) )
            {
                designChooser.setSelectedIndex(index);
            }
        }        
        selectedDesign = ((DesignTemplate) designChooser.getSelectedItem()).getDisplayName();
    }        
          
    /**
     * Reloads the order from a template. Only on success are the border and caption backgrounds
     * set to the design tint, the page preview redrawn and needsRefresh set for the order page.
     */
    private boolean applyDesign(DesignTemplate localDesign) {
        boolean result = order.loadFromDesign(localDesign);        
        if ( result ) {
            design.getBorderStyle().setBackground(getDesign().getTint());
            design.getCaptionStyle().setBackground(getDesign().getTint());
            previewPanel.setFolio(order);    
            needsRefresh = true;
        }
        return result; 
    }
  
    /**
     * Like applyDesign, but reloads the order from its current design instead of a template, and
     * leaves needsRefresh to the caller; syncDesign sets it.
     */
    private boolean applyProductChanges() {
        boolean result = order.loadDesign();
        if ( result ) {
            design.getBorderStyle().setBackground(getDesign().getTint());
            design.getCaptionStyle().setBackground(getDesign().getTint());
            previewPanel.setFolio(order);    
        }
        return result; 
    }
    
    /**
     * A new style refills every later chooser with no preferred value, so each falls back to its
     * first entry, and the first matching template is applied. Choosing the value already selected
     * does nothing and returns false, which skips the page refresh.
     */
    private boolean onSizeChanged() {
        boolean result = false;
                
        ProductType selected = (ProductType) sizeChooser.getSelectedItem();
        if ( ! selected.equals(selectedSize) )
        {
            selectedSize = selected;
            populateTypes((LabelledArea)null);
            populateFinishes((IntegerId)null);            
            populateDesigns(null);
            result = applyDesign((DesignTemplate)designChooser.getSelectedItem());            
        }                
        
        return result;
    }
    
    /**
     * The same cascade from the page-size chooser: images per page and templates are refilled and
     * the first template is applied.
     */
    private boolean onTypeChanged() {
        boolean result = false;
                
        LabelledArea selected = (LabelledArea) typeChooser.getSelectedItem();
        if ( ! selected.equals(selectedType) )
        {
            selectedType = selected;
            populateFinishes((IntegerId)null);            
            populateDesigns(null);
            result = applyDesign((DesignTemplate)designChooser.getSelectedItem());
        }                
        
        return result;
    }

    /**
     * Only the template list depends on images per page, so only that chooser is refilled.
     */
    private boolean onFinishChanged() {
        boolean result = false;
                
        IntegerId selected = (IntegerId) finishChooser.getSelectedItem();
        if ( ! selectedFinish.equals(selected) )
        {
            selectedFinish = selected;
            populateDesigns(null);
            result = applyDesign((DesignTemplate)designChooser.getSelectedItem());
        }                
        
        return result;
    }

    /**
     * Any template pick is applied, even when the same template is picked again, and its result
     * decides whether the page refreshes.
     */
    private boolean onDesignChanged() {
        return applyDesign((DesignTemplate)designChooser.getSelectedItem());
    }
        
    private void buildDesignPanel() {
        designPanel = createChildTitled(DESIGN_LABEL);
        designPanel.setColumnSize(0, FormPanel.hgap);    
        designPanel.setColumnSize(1, TableLayout.PREFERRED);
        designPanel.setColumnSize(2, FormPanel.borderWidth);    
        designPanel.setColumnSize(3, TableLayout.PREFERRED);
        designPanel.setColumnSize(4, 20.0);    
        designPanel.setColumnSize(5, TableLayout.PREFERRED);
        designPanel.setColumnSize(6, FormPanel.lineHeight);    
        designPanel.setColumnSize(7, TableLayout.FILL);
        designPanel.setColumnSize(8, FormPanel.lineHeight);    
        designPanel.setColumnSize(9, TableLayout.PREFERRED);    
        designPanel.setColumnSize(10, FormPanel.hgap);
        
        designPanel.setRowSize(0, FormPanel.hgap);
        designPanel.setRowSize(1, 0.25);    
        designPanel.setRowSize(2, TableLayout.PREFERRED);
        designPanel.setRowSize(3, 0.5);    
        designPanel.setRowSize(4, TableLayout.PREFERRED);
        designPanel.setRowSize(5, 0.25);    
        designPanel.setRowSize(6, FormPanel.hgap);

        designSettingsPanel = createChild();
        designSettingsPanel.setBorderMode(2);
        designSettingsPanel.setColumnSize(0, FormPanel.hgap);    
        designSettingsPanel.setColumnSize(1, TableLayout.PREFERRED);    
        designSettingsPanel.setColumnSize(2, FormPanel.lineHeight);
        designSettingsPanel.setColumnSize(3, TableLayout.PREFERRED);    
        designSettingsPanel.setColumnSize(4, FormPanel.hgap);

        designSettingsPanel.setRowSize(0, FormPanel.hgap);
        designSettingsPanel.setRowSize(1, TableLayout.PREFERRED);    
        designSettingsPanel.setRowSize(2, FormPanel.borderWidth);
        designSettingsPanel.setRowSize(3, 160.0);
        designSettingsPanel.setRowSize(4, 0.4);
        designSettingsPanel.setRowSize(5, TableLayout.PREFERRED);
        designSettingsPanel.setRowSize(6, FormPanel.borderWidth);    
        designSettingsPanel.setRowSize(7, 100.0);
        designSettingsPanel.setRowSize(8, 0.6);
        designSettingsPanel.setRowSize(9, TableLayout.PREFERRED);    
        designSettingsPanel.setRowSize(10, FormPanel.borderWidth);    
        designSettingsPanel.setRowSize(11, 100.0);
        designSettingsPanel.setRowSize(12, FormPanel.hgap);    
                
        // The three filter choosers are labelled Style, Page Size and Images Per Page. They hold
        // the product, page-size and layer-count values, in that order.
        sizeChooser = designSettingsPanel.addComboBox(STYLE_LABEL, LOAD_TYPE_FILTER_COMMAND, "3,1,f,c", "1,1,r,c", 33);
        typeChooser = designSettingsPanel.addComboBox(PAGE_SIZE_LABEL, LOAD_SIZE_FILTER_COMMAND, "7,1,f,c", "5,1,r,c", 33);
        finishChooser = designSettingsPanel.addComboBox(IMAGES_PER_PAGE_LABEL, LOAD_PAGE_FILTER_COMMAND, "11,1,f,c", "9,1,r,c", 33);
                    
        // Template chooser spanning the settings panel, with an empty label.
        designChooser = designSettingsPanel.addComboBox(TEMPLATE_LABEL, LOAD_TEMPLATE_COMMAND, "1,3,11,3,f,c", "", 0);
                
        designPanel.addTitle(CUSTOMIZE_TITLE, "1,1,5,1,L,B");
        designPanel.add(designSettingsPanel, "1,3,5,3");
        // Customize opens the cover designer. syncDesign hides this button when the design has no
        // cover image.
        customizeButton = designPanel.addButton(CUSTOMIZE_LABEL, LOAD_COVER_DESIGNER_COMMAND, "2,9,c,c", 1);        
        // Preview of the whole order. setFolio redraws it after each applied change.
        previewPanel = new PreviewPanel();
        designPanel.add(previewPanel, "1,7,5,7");
        previewPanel.activate();
    }
    
    /**
     * Brings the choosers in line with the current design when page 2 opens. updated starts false,
     * and once any stage refills, every later stage refills too, because its entries depend on the
     * earlier choice. Example: the product matches but the page size differs, so types, finishes
     * and templates are all refilled, each selecting the design's value.
     */
    public void syncDesign() {
        boolean updated = false;
        if ( ( updated || selectedSize == null 
                    || ! selectedSize.equals(getDesign().getProductType()) ) ) {
            populateSizes(getDesign().getProductType());
            updated = true;        
        }
        if ( ( updated || selectedType == null 
                    || ! selectedType.equals(getDesign().getPageSize()) ) ) {
            populateTypes(getDesign().getPageSize());
            updated = true;        
        }
        if ( ( updated || selectedFinish == null 
                    || ! selectedFinish.equals(getDesign().getSpan()) ) ) {
            populateFinishes(getDesign().getSpan());
            updated = true;        
        }
        if ( ( updated || selectedDesign == null 
                    || ! selectedDesign.equals(getDesign().getTemplateName()) ) ) {
            populateDesigns(getDesign().getTemplateName());
            updated = true;        
        }
        
        // A design with no page size, span or template name gets the selected template applied. A
        // design whose choosers had to be refilled is reloaded from itself instead.
        if ( design.getPageSize() == null
                && design.getSpan() == null
                && design.getTemplateName() == null ) { 
            updated = applyDesign((DesignTemplate)designChooser.getSelectedItem());            
        } else if ( updated ) {
            updated = applyProductChanges();
        }
        
        if ( updated ) {
            needsRefresh = true;
            previewPanel.setFolio(order);    
        }
        // The Customize button is left alone while the controller is running. Otherwise it is
        // shown and enabled only for a design that has a cover image.
        if ( ! controller.isRunning() && customizeButton != null ) {
            if ( getDesign().getCoverImage() == null ) {
                customizeButton.setVisible(false);
                customizeButton.setEnabled(false);
            } else {
                customizeButton.setVisible(true);
                customizeButton.setEnabled(true);
            }                
        }
    }

    private FormPanel bordersOptionsPanel = null;
    private FormPanel captionOptionsPanel = null;
    private FormPanel cropOptionsPanel = null;
    private FormPanel imageOptionsPanel = null;
    private FormPanel orderServicesPanel = null;
    
    private JCheckBox bordersCheck = null;
    private JCheckBox groupCaptionsCheck = null;
    private JCheckBox imageCaptionsCheck = null;
    
    private JRadioButton fullFrameRadio, centerFrameRadio, customCropRadio;
    
    private ButtonGroup cropGroup;
    
    private TextStyleButton textStyleControl = null;
    private LineStyleButton lineStyleControl = null;
    
    private TextStyleDialog captionDesignDialog = null;
    private LineStyleDialog borderDesignDialog = null;

    /**
     * Open designer windows, null when closed. While either is set, updateButtons disables Back,
     * Next and Create on page 2, and release disposes any window still set.
     */
    private DesignEditor coverDesigner = null;
    private DesignEditor sheetDesigner = null;
    
    /**
     * Opens the sheet designer with the panel disabled, or brings an open one to the front. The
     * window gets the handler together with SAVE_SHEET_DESIGNER_COMMAND and
     * DROP_SHEET_DESIGNER_COMMAND as its save and back commands.
     */
    private boolean openSheetDesigner() {
        boolean result = false;
        if ( sheetDesigner == null ) {
            setEnabled(false);
            sheetDesigner = new DesignEditor(getClientSession(), handler);
            if ( sheetDesigner.importDesign(getDesign()) ) 
            {
                sheetDesigner.setSaveCommand(SAVE_SHEET_DESIGNER_COMMAND);
                sheetDesigner.setBackCommand(DROP_SHEET_DESIGNER_COMMAND);
                sheetDesigner.setSize(800,800);
                sheetDesigner.setLocationRelativeTo(null);
                sheetDesigner.setVisible(true);
                result = true;
            }
        } else {
            sheetDesigner.toFront();            
        }            
        return result;
    }

    /**
     * Drops the sheet designer reference and re-enables the panel, for both the save and the drop
     * command.
     */
    private boolean closeSheetDesigner(boolean accept) {
        if ( sheetDesigner != null ) {                                        
            sheetDesigner = null;
        }
        setEnabled(true);
        return true;
    }

    /**
     * Enters the editing state before loading, so removeTabAt and updateButtons lock the wizard
     * while the window is open. If loading the design fails, the window is disposed, the panel is
     * re-enabled and the wizard returns to setup state; false then skips the refresh.
     */
    private boolean openCoverDesigner() {
        boolean result = false;
        if ( coverDesigner == null ) {            
            setEditingState();
            setEnabled(false);
            coverDesigner = new DesignEditor(getClientSession(), handler);
            if ( coverDesigner.loadDesign(getDesign()) ) 
            {
                coverDesigner.setSaveCommand(SAVE_COVER_DESIGNER_COMMAND);
                coverDesigner.setBackCommand(DROP_COVER_DESIGNER_COMMAND);
                coverDesigner.setSize(800,800);
                coverDesigner.setLocationRelativeTo(null);
                coverDesigner.setVisible(true);
                result = true;
            } else {
                coverDesigner.dispose();
                coverDesigner = null;
                setEnabled(true);
                setSetupState();
            }
        } else {
            coverDesigner.toFront();
        }
        return result;
    }

    /**
     * Saving calls the design's commitCopy, reloads the order from the design and redraws the
     * preview; dropping keeps the design as it was. Both paths leave the editing state for setup,
     * so the wizard unlocks on the refresh that follows.
     */
    private boolean closeCoverDesigner(boolean accept) {
        if ( accept ) {
            getDesign().commitCopy();
            order.loadDesign();
            needsRefresh = true;
            previewPanel.setFolio(order);        
        }
        
        if ( coverDesigner != null ) {                                        
            coverDesigner = null;
        }
        setEnabled(true);
        setSetupState();
        return true;
    }

    private void buildImageOptionsPanel() {
        bordersOptionsPanel = createChildTitled(IMAGE_OPTIONS_TITLE);
        bordersOptionsPanel.setBorderMode(4);
        bordersOptionsPanel.setColumnSize(0, FormPanel.hgap);
        bordersOptionsPanel.setColumnSize(1, TableLayout.PREFERRED);
        bordersOptionsPanel.setColumnSize(2, FormPanel.hgap);

        bordersOptionsPanel.setRowSize(0, FormPanel.hgap);
        bordersOptionsPanel.setRowSize(1, TableLayout.FILL);
        bordersOptionsPanel.setRowSize(2, FormPanel.lineHeight);
        bordersOptionsPanel.setRowSize(3, TableLayout.PREFERRED);
        bordersOptionsPanel.setRowSize(4, FormPanel.hgap);
        
        bordersCheck = bordersOptionsPanel.addCheckBox("Image Borders", IMAGE_BORDERS_OPTION_COMMAND, "1,1,c,c", 0);
        lineStyleControl = bordersOptionsPanel.addLineStyleButton(LINE_STYLE_LABEL, "edit-image-borders-format", "3,1,c,c", 1);

        captionOptionsPanel = createChild();
        captionOptionsPanel.setBorderMode(4);
        captionOptionsPanel.setColumnSize(0, FormPanel.hgap);
        captionOptionsPanel.setColumnSize(1, TableLayout.PREFERRED);
        captionOptionsPanel.setColumnSize(2, FormPanel.lineHeight);
        captionOptionsPanel.setColumnSize(3, TableLayout.PREFERRED);
        captionOptionsPanel.setColumnSize(4, FormPanel.hgap);

        captionOptionsPanel.setRowSize(0, FormPanel.hgap);
        captionOptionsPanel.setRowSize(1, TableLayout.FILL);
        captionOptionsPanel.setRowSize(2, FormPanel.lineHeight);
        captionOptionsPanel.setRowSize(3, TableLayout.PREFERRED);
        captionOptionsPanel.setRowSize(4, FormPanel.hgap);
        
        imageCaptionsCheck = captionOptionsPanel.addCheckBox("Image Captions", IMAGE_CAPTION_OPTION_COMMAND, "1,1,c,c", 0);
        groupCaptionsCheck = captionOptionsPanel.addCheckBox("Group Captions", GROUP_CAPTION_OPTION_COMMAND, "1,3,c,c", 0);
        textStyleControl = captionOptionsPanel.addTextStyleButton("Text Style", "edit-image-caption-format", "3,1,3,3,c,c", 1);
        
        cropOptionsPanel = createChild();
        cropOptionsPanel.setBorderMode(4);
        cropOptionsPanel.setColumnSize(0, 0.5);
        cropOptionsPanel.setColumnSize(1, TableLayout.PREFERRED);
        cropOptionsPanel.setColumnSize(2, lineHeight);
        cropOptionsPanel.setColumnSize(3, TableLayout.PREFERRED);
        cropOptionsPanel.setColumnSize(4, lineHeight);
        cropOptionsPanel.setColumnSize(5, TableLayout.PREFERRED);
        cropOptionsPanel.setColumnSize(6, 0.5);

        cropOptionsPanel.setRowSize(0, 0.5);
        cropOptionsPanel.setRowSize(1, TableLayout.PREFERRED);
        cropOptionsPanel.setRowSize(2, 0.5);

        // One ButtonGroup keeps a single crop choice selected. refreshImageOptions selects the
        // choice that matches the design state.
        cropGroup = new ButtonGroup();        
        fullFrameRadio = cropOptionsPanel.addRadioButton(FULL_FRAME_CROP_LABEL, SIMPLE_CROPSET_COMMAND, "1,1", 8);
        cropGroup.add(fullFrameRadio);        
        centerFrameRadio = cropOptionsPanel.addRadioButton(CENTER_FRAME_CROP_LABEL, CENTER_CROPSET_COMMAND, "1,3", 8);
        cropGroup.add(centerFrameRadio);        
        customCropRadio = cropOptionsPanel.addRadioButton(CUSTOM_CROP_LABEL, CUSTOM_CROPSET_COMMAND, "1,5", 8);        
        cropGroup.add(customCropRadio);
        
        imageOptionsPanel = createChildTitled(IMAGE_OPTIONS_TITLE);
        imageOptionsPanel.setBorderMode(0);
        imageOptionsPanel.setRowSize(0, FormPanel.hgap);
        imageOptionsPanel.setRowSize(1, 0.5);
        imageOptionsPanel.setRowSize(2, FormPanel.hgap);
        imageOptionsPanel.setRowSize(3, 0.5);
        imageOptionsPanel.setRowSize(4, FormPanel.hgap);
        imageOptionsPanel.setColumnSize(0, FormPanel.hgap);
        imageOptionsPanel.setColumnSize(1, TableLayout.PREFERRED);
        imageOptionsPanel.setColumnSize(2, FormPanel.hgap);
        imageOptionsPanel.setColumnSize(3, TableLayout.PREFERRED);
        imageOptionsPanel.setColumnSize(4, FormPanel.lineHeight);

        imageOptionsPanel.add(bordersOptionsPanel, "1,1");
        imageOptionsPanel.add(captionOptionsPanel, "1,3");
        imageOptionsPanel.add(cropOptionsPanel, "3,1,3,3");

        // Service choosers are added by refreshImageOptions for the current product type, so this
        // panel starts empty.
        orderServicesPanel = createChildTitled(ORDER_SERVICES_TITLE);
        orderServicesPanel.setBorderMode(0);

        optionsPanel = createChildTitled(OPTIONS_LABEL);
        optionsPanel.setColumnSize(0, 10.0);    
        optionsPanel.setColumnSize(1, TableLayout.PREFERRED);    
        optionsPanel.setColumnSize(2, 5.0);
        optionsPanel.setColumnSize(3, TableLayout.PREFERRED);    
        optionsPanel.setColumnSize(4, 20.0);
        optionsPanel.setColumnSize(5, TableLayout.PREFERRED);    
        optionsPanel.setColumnSize(6, 5.0);
        optionsPanel.setColumnSize(7, TableLayout.FILL);    
        optionsPanel.setColumnSize(8, 10.0);

        optionsPanel.setRowSize(0, 10.0);    
        optionsPanel.setRowSize(1, TableLayout.FILL);    
        optionsPanel.setRowSize(2, 10.0);

        optionsPanel.addTitle(IMAGE_OPTIONS_TITLE, "1,1");
        optionsPanel.add(imageOptionsPanel, "1,3");
        optionsPanel.addTitle(ORDER_SERVICES_TITLE, "1,5");
        optionsPanel.add(new JScrollPane(orderServicesPanel), "1,7");

        // The style dialogs are created once and reused. Each is given the update command string
        // that onAction matches to copy its style into the design.
        captionDesignDialog = new TextStyleDialog(this, controller.getContext(), "updt-image-caption-design");
        borderDesignDialog = new LineStyleDialog(this, controller.getContext(), "updt-image-borders-design");
    }
        
    /**
     * Sets each option control from the catalog's flags for the design's product type and from the
     * design itself. A control is usable only where the type supports it, and the group-caption
     * box and the text-style button also need image captions turned on.
     */
    private final void refreshImageOptions() {
        bordersCheck.setEnabled(metadata.hasProofBorder(getDesign().getProductType().getTypeId()));
        imageCaptionsCheck.setEnabled(metadata.hasProofCaption(getDesign().getProductType().getTypeId()));
        groupCaptionsCheck.setEnabled(metadata.hasProofGrouping(getDesign().getProductType().getTypeId()) && getDesign().isShowCaption());
        lineStyleControl.setEnabled(metadata.hasProofBorder(getDesign().getProductType().getTypeId()) && design.isShowBorders());
        textStyleControl.setEnabled(metadata.hasProofCaption(getDesign().getProductType().getTypeId()) && design.isShowCaption());

        bordersCheck.setSelected(metadata.hasProofBorder(getDesign().getProductType().getTypeId()) && design.isShowBorders());
        imageCaptionsCheck.setSelected(metadata.hasProofCaption(getDesign().getProductType().getTypeId()) && design.isShowCaption());
        // Group captions show as checked only when the type supports grouping and both caption
        // flags are on.
        groupCaptionsCheck.setSelected(metadata.hasProofGrouping(getDesign().getProductType().getTypeId()) && design.isShowCaption() && design.isShowGroupCaption());
        
        fullFrameRadio.setSelected(design.isIdle());
        centerFrameRadio.setSelected(design.isActive());
        customCropRadio.setSelected(design.isDone());
        
        lineStyleControl.setStyle(design.getBorderStyle());
        textStyleControl.setStyle(design.getCaptionStyle());
        
        // The services panel is cleared and rebuilt on every visit, with three rows of which the
        // middle one fills.
        orderServicesPanel.clearAll();
        orderServicesPanel.setRowSize(0, 5.0);
        orderServicesPanel.setRowSize(1, TableLayout.FILL);
        orderServicesPanel.setRowSize(2, 5.0);
        
        FolioCatalog.FolioServiceItem selected;
        if ( getMetadata().getServices().size() > 0 )
        {
            // row is a running column index for setColumnSize and also the second number of each
            // position string. Index 0 is a 5-pixel margin. Each matching service list takes four
            // indexes: label, 5-pixel gap, chooser, 10-pixel gap. The first list uses 1 to 4 and
            // the second 5 to 8.
            int row = 0;
            orderServicesPanel.setColumnSize(row, 5.0);
            for (Iterator it = getMetadata().getServices().iterator(); it.hasNext(); )
            {
                FolioCatalog.FolioServiceList group = (FolioCatalog.FolioServiceList)it.next();
                // Lists whose mask does not match the product type id are skipped and take no
                // columns.
                if ( ! group.matchesMask(design.getProductType().getTypeId()))
                {
                    continue;
                }
                
                // The design's services are keyed by the list's group name; null means nothing has
                // been chosen yet for that list.
                selected = (FolioCatalog.FolioServiceItem) design.getServices().get(group.getGroup());
                orderServicesPanel.setColumnSize(++row, TableLayout.PREFERRED);
                orderServicesPanel.setColumnSize(++row, 5.0);
                orderServicesPanel.setColumnSize(++row, TableLayout.PREFERRED);

                // The chooser goes at index row and its label two indexes earlier, for example 3
                // and 1 for the first list.
                JComboBox comboBox = orderServicesPanel.addComboBox(group.getGroup(), 
                        LOAD_SERVICES_COMMAND,              
                        new StringBuffer().append("1,").append(row).toString(),
                        new StringBuffer().append("1,").append(row - 2).toString(),
                        1);             
                orderServicesPanel.setColumnSize(++row, 10.0);
                int index = 0;
                for (Iterator itg = group.getItems().iterator(); itg.hasNext(); ++index )
                {
                    FolioCatalog.FolioServiceItem localItem = (FolioCatalog.FolioServiceItem)itg.next();
                    comboBox.addItem( localItem );
                    // With no saved choice, the first item is recorded in the design as the
                    // default, which matches the combo box's own first-item selection. A saved
                    // choice is selected by its option id.
                    if ( selected == null )
                    {
                        FolioDesign localDesign = getDesign();
                        selected = localItem;                            
                        localDesign.addService(localItem);
                    } else if ( selected.getOptionId().equals(localItem.getOptionId()) ) 
                    {                        
                        comboBox.setSelectedIndex(index);
                    }
                    
                }
            }
            // The last 10-pixel gap becomes a filling column, so spare width goes to the right
            // end. With no matching list, index 0 itself becomes the filling column.
            orderServicesPanel.setColumnSize(row, TableLayout.FILL);
        }
    }

    private static String ORDER_LABEL = "Order"; 
    private static String ORDER_METHOD_TITLE = "Select Order Method...";

    private static String UPLOAD_LABEL = "Upload order to Lab...";
    private static String POST_ORDER_COMMAND = "post-order";
    private static String SAVE_LABEL = "Save order to File...";
    private static String SAVE_ORDER_COMMAND = "save-order";

    private static String MAX_FILE_SIZE_LABEL = "Maximum File Size:";

    private final static String CONTACT_INFO_LABEL = "Contact Information & Notes";
    private final static String DROP_SHIPPING_LABEL = "Drop Shipping Information";

    private final static String STUDIO_INFO_COMMAND = "studio-info";
    private final static String SHIPTO_INFO_COMMAND = "shipto-info";
    
    private FormPanel orderOptionsPanel = null; 
    private JRadioButton uploadRadio = null;
    private JRadioButton saveRadio = null;
    private ButtonGroup orderGroup = null;
    private JButton contactButton, shipToButton;
    private JFormattedTextField maxFileSizeField = null;
    private PreviewPanel orderPreviewPanel = null;
        
    /**
     * Upload mode takes its limit from the lab's maximum upload size and locks the size field,
     * because the user cannot change that limit.
     */
    private boolean selectUploadOrder() {
        getOrder().setSizeLimit(ImageMain.instance.getLab().getMaxUploadBytes());
        getOrder().setUploadMode();
        maxFileSizeField.setEnabled(false);
        return true;
    }
        
    /**
     * 700 × 1,048,576 = 734,003,200 bytes. The size field becomes editable, and applyMaxFileSize
     * later replaces this limit with the field's value.
     */
    private boolean selectSaveOrder() {
        // 700 MB
        getOrder().setSizeLimit(734003200L); 
        getOrder().setSaveMode();
        maxFileSizeField.setEnabled(true);
        return true;
    }

    /**
     * Runs from makeTarget on page 4 just before generation, so a value typed into the size field
     * takes effect then. The field holds megabytes and must hold a Long: 650 gives 650 × 1,048,576
     * = 681,574,400 bytes. Upload mode reads the lab limit again instead.
     */
    private boolean applyMaxFileSize() {
        if ( order.isUploadMode() ) {
            order.setSizeLimit(ImageMain.instance.getLab().getMaxUploadBytes());
        } else {
            order.setSizeLimit(((Long) maxFileSizeField.getValue()).longValue() * 1024L * 1024L); 
        }
        return true;
    }
    
    private void buildOrderPanel() {
        orderOptionsPanel = createChildTitled(ORDER_LABEL);
        orderOptionsPanel.setBorderMode(2);
        orderOptionsPanel.setColumnSize(0, FormPanel.hgap);
        orderOptionsPanel.setColumnSize(1, TableLayout.PREFERRED);
        orderOptionsPanel.setColumnSize(2, FormPanel.lineHeight);
        orderOptionsPanel.setColumnSize(3, TableLayout.PREFERRED);
        orderOptionsPanel.setColumnSize(4, FormPanel.hgap);

        orderOptionsPanel.setRowSize(0, 0.1);
        orderOptionsPanel.setRowSize(1, TableLayout.PREFERRED);
        orderOptionsPanel.setRowSize(2, 0.3);
        orderOptionsPanel.setRowSize(3, TableLayout.PREFERRED);
        orderOptionsPanel.setRowSize(4, FormPanel.lineHeight);
        orderOptionsPanel.setRowSize(5, 0.2);
        orderOptionsPanel.setRowSize(6, 0.3);
        
        orderGroup = new ButtonGroup();        
        uploadRadio = orderOptionsPanel.addRadioButton(UPLOAD_LABEL, POST_ORDER_COMMAND, "1,1", 8);
        orderGroup.add(uploadRadio);        
        saveRadio = orderOptionsPanel.addRadioButton(SAVE_LABEL, SAVE_ORDER_COMMAND, "1,3", 8);
        orderGroup.add(saveRadio);

        // Size field in megabytes. refreshOrderForm fills it, and selectUploadOrder and
        // selectSaveOrder lock or unlock it.
        maxFileSizeField = orderOptionsPanel.addFormattedField(MAX_FILE_SIZE_LABEL, null, "5,3", "3,3", 257);
        
        FormPanel contactPanel = createChild();
        contactPanel.setColumnSize(0, TableLayout.PREFERRED);
        contactPanel.setRowSize(0, FormPanel.hgap);
        contactPanel.setRowSize(1, 0.5);
        contactPanel.setRowSize(2, FormPanel.lineHeight);
        contactPanel.setRowSize(1, 0.5);
        contactPanel.setRowSize(2, FormPanel.hgap);

        // The contact and ship-to buttons open dialogs that edit the order. refreshOrderForm puts
        // the saved names into their captions.
        contactButton = contactPanel.addButton(CONTACT_INFO_LABEL, STUDIO_INFO_COMMAND, "1,0", 0);
        
        shipToButton = contactPanel.addButton(DROP_SHIPPING_LABEL, SHIPTO_INFO_COMMAND, "3,0", 0);
        
        orderPanel = createChildTitled(ORDER_LABEL);
        orderPanel.setColumnSize(0, FormPanel.hgap);    
        orderPanel.setColumnSize(1, TableLayout.PREFERRED);    
        orderPanel.setColumnSize(2, FormPanel.lineHeight);
        orderPanel.setColumnSize(3, TableLayout.PREFERRED);    
        orderPanel.setColumnSize(4, FormPanel.lineHeight);
        orderPanel.setColumnSize(5, TableLayout.PREFERRED);    
        orderPanel.setColumnSize(6, FormPanel.lineHeight);
        orderPanel.setColumnSize(7, TableLayout.FILL);    
        orderPanel.setColumnSize(8, FormPanel.hgap);

        orderPanel.setRowSize(0, FormPanel.hgap);
        orderPanel.setRowSize(1, TableLayout.FILL);    
        orderPanel.setRowSize(2, FormPanel.hgap);
                        
        orderPanel.addTitle(ORDER_METHOD_TITLE, "1,1,L,B");
        orderPanel.add(orderOptionsPanel, "1,3");
        // Second preview, for the order page. It is redrawn only when needsRefresh is set, or by
        // onOrderUpdated.
        orderPreviewPanel = new PreviewPanel();
        orderPreviewPanel.activate();
        orderPanel.add(contactPanel, "1,5");
        orderPanel.add(orderPreviewPanel, "1,7");
    }

    /**
     * Shows the order's method. Method 0 selects upload, with the field showing 700 and locked.
     * Method 1 selects save and shows the limit in whole megabytes, for example 734,003,200 /
     * 1,048,576 = 700. Any other value leaves the radios as they were.
     */
    private final void refreshOrderForm() {
        switch ( order.getOrderMethod() ) {
            case 0:
                maxFileSizeField.setValue(new Long(700));
                uploadRadio.setSelected(true);
                maxFileSizeField.setEnabled(false);
                break;
            case 1:
                maxFileSizeField.setValue(Long.valueOf(String.valueOf(order.getSizeLimit() / 1048576L)));
                saveRadio.setSelected(true);
                maxFileSizeField.setEnabled(true);
                break;
            default:
                break;
        }
        // Captions change only for non-empty names, so an empty name keeps whatever caption the
        // button already had.
        if ( order.getStudioContactName() != null && order.getStudioContactName().length() > 0 ) {
            contactButton.setText(new StringBuffer("Contact: ").append(order.getStudioContactName()).toString());
        }
        if ( order.getLayoutIden() != null && order.getLayoutIden().length() > 0 ) {
            shipToButton.setText(new StringBuffer("Ship To: ").append(order.getLayoutIden()).toString());
        }
        // Pending changes reload the order preview once. The wizard enters design state, which the
        // updateButtons call after this refresh turns into fully disabled host buttons.
        if ( needsRefresh ) {
            this.setDesignState();
            session.canRedo();
            orderPreviewPanel.setFolio(order);
            needsRefresh = false;
        }
    }
        
    /**
     * Single entry point for command strings. A handler that returns true triggers a refresh of
     * the current page, then a host button update and a repaint. EXIT, the style edit and update
     * commands, and handlers that return false skip that refresh.
     */
    public void onAction(ActionEvent evt) {
        boolean result = false;
        if ( EXIT_WIZARD_COMMAND.equals(evt.getActionCommand()) ) {
            // Exit only calls session.hasChanges; the result stays false, so no refresh follows.
            session.hasChanges();
        } else if ( MAKE_TARGET_COMMAND.equals(evt.getActionCommand()) ) {
            result = makeTarget();
        } else if ( STOP_TARGET_COMMAND.equals(evt.getActionCommand()) ) {
            result = stopTarget(initState());
        } else if ( NEXT_WIZARD_COMMAND.equals(evt.getActionCommand()) ) {
            result = nextStep();
        } else if ( BACK_WIZARD_COMMAND.equals(evt.getActionCommand()) ) {
            result = previousStep();
        } else if ( LOAD_GROUP_COMMAND.equals(evt.getActionCommand()) ) {
            // needsRefresh is set even when no group moved.
            result = moveSelectedGroups(evt);
            needsRefresh = true;
        } else if ( LOAD_SERVICES_COMMAND.equals(evt.getActionCommand()) ) {
            // The source is the service chooser that fired; its selected item is recorded in the
            // design.
            FolioCatalog.FolioServiceItem item = (FolioCatalog.FolioServiceItem)((JComboBox)evt.getSource()).getSelectedItem();
            getDesign().addService(item);
            result = true;
        } else if ( LOAD_TYPE_FILTER_COMMAND.equals(evt.getActionCommand()) ) {
            result = onSizeChanged();
        } else if ( LOAD_SIZE_FILTER_COMMAND.equals(evt.getActionCommand()) ) {
            result = onTypeChanged();
        } else if ( LOAD_PAGE_FILTER_COMMAND.equals(evt.getActionCommand()) ) {
            result = onFinishChanged();
        } else if ( LOAD_TEMPLATE_COMMAND.equals(evt.getActionCommand()) ) {
            result = onDesignChanged();
        } else if ( MAKE_LAYOUT_COMMAND.equals(evt.getActionCommand()) ) {
            // The chooser's current item text is passed on, placeholder included;
            // createProductFromText rejects the placeholder.
            result = createProductFromText(productChooser.getSelectedItem().toString());    
        } else if ( IMAGE_BORDERS_OPTION_COMMAND.equals(evt.getActionCommand()) ) {
            // Turning borders on or off also re-decides whether the line-style button is usable;
            // it needs type support for borders.
            getDesign().setShowBorders(bordersCheck.isSelected());
            lineStyleControl.setEnabled(metadata.hasProofBorder(getDesign().getProductType().getTypeId()) && getDesign().isShowBorders());
            needsRefresh = true;
            result = true;
        } else if ( IMAGE_CAPTION_OPTION_COMMAND.equals(evt.getActionCommand()) ) {
            getDesign().setShowCaption(imageCaptionsCheck.isSelected());
            textStyleControl.setEnabled(metadata.hasProofCaption(getDesign().getProductType().getTypeId()) && getDesign().isShowCaption());
            groupCaptionsCheck.setEnabled(metadata.hasProofGrouping(getDesign().getProductType().getTypeId()) && getDesign().isShowCaption());
            // Turning image captions off also clears group captions in the design and in the check
            // box, because group captions depend on image captions.
            if ( ! getDesign().isShowCaption() ) {
                getDesign().setShowGroupCaption(false);
                groupCaptionsCheck.setSelected(false);
            }
            needsRefresh = true;
            result = true;
        } else if ( GROUP_CAPTION_OPTION_COMMAND.equals(evt.getActionCommand()) ) {
            getDesign().setShowGroupCaption(groupCaptionsCheck.isSelected());
            needsRefresh = true;
            result = true;
        } else if ( SIMPLE_CROPSET_COMMAND.equals(evt.getActionCommand()) ) {
            // The crop choice is stored as the design's state: reset for full frame, active for
            // center, done for the first user-defined crop.
            getDesign().resetState();
            needsRefresh = true;
            result = true;
        } else if ( CENTER_CROPSET_COMMAND.equals(evt.getActionCommand()) ) {
            getDesign().setActive();
            needsRefresh = true;
            result = true;
        } else if ( CUSTOM_CROPSET_COMMAND.equals(evt.getActionCommand()) ) {
            getDesign().setDone();
            needsRefresh = true;
            result = true;
        } else if ( EDIT_IMAGE_BORDERS_FORMAT_COMMAND.equals(evt.getActionCommand()) ) {
            // The dialog is primed with the current style. Its result comes back later as
            // UPDATE_IMAGE_BORDERS_DESIGN_COMMAND.
            borderDesignDialog.setStyle(getDesign().getBorderStyle());
            borderDesignDialog.showSafely();
        } else if ( EDIT_IMAGE_CAPTION_FORMAT_COMMAND.equals(evt.getActionCommand()) ) {
            captionDesignDialog.setStyle(getDesign().getCaptionStyle());
            captionDesignDialog.showSafely();
        } else if ( POST_ORDER_COMMAND.equals(evt.getActionCommand()) ) {
            result = selectUploadOrder();
        } else if ( SAVE_ORDER_COMMAND.equals(evt.getActionCommand()) ) {
            result = selectSaveOrder();
        } else if ( LOAD_COVER_DESIGNER_COMMAND.equals(evt.getActionCommand()) ) {
            result = openCoverDesigner();
        } else if ( LOAD_SHEET_DESIGNER_COMMAND.equals(evt.getActionCommand()) ) {
            result = openSheetDesigner();
        } else if ( SAVE_SHEET_DESIGNER_COMMAND.equals(evt.getActionCommand()) ) {
            result = closeSheetDesigner(true);
        } else if ( DROP_SHEET_DESIGNER_COMMAND.equals(evt.getActionCommand()) ) {
            result = closeSheetDesigner(false);
        } else if ( SAVE_COVER_DESIGNER_COMMAND.equals(evt.getActionCommand()) ) {
            result = closeCoverDesigner(true);
        } else if ( DROP_COVER_DESIGNER_COMMAND.equals(evt.getActionCommand()) ) {
            result = closeCoverDesigner(false);
        } else if ( STUDIO_INFO_COMMAND.equals(evt.getActionCommand()) ) {
            result = showStudioInfo();
        } else if ( SHIPTO_INFO_COMMAND.equals(evt.getActionCommand()) ) {
            result = showShipToInfo();        
        } else if ( UPDATE_IMAGE_BORDERS_DESIGN_COMMAND.equals(evt.getActionCommand()) ) {
            // Copies the dialog's style into the design and onto the button. result stays false,
            // so no page refresh happens now, and needsRefresh carries the change to the order
            // page.
            getDesign().setBorderStyle(borderDesignDialog.getStyle());
            lineStyleControl.setStyle(getDesign().getBorderStyle());
            needsRefresh = true;
        } else if ( UPDATE_IMAGE_CAPTION_DESIGN_COMMAND.equals(evt.getActionCommand()) ) {
            // The caption style is set from what the dialog's createButtonPanel returns and is
            // then shown on the text-style button.
            getDesign().setCaptionStyle(captionDesignDialog.createButtonPanel());
            textStyleControl.setStyle(getDesign().getCaptionStyle());
            needsRefresh = true;
        }
        
        // removeTabAt runs before updateButtons, so a state change made during the page refresh is
        // already in place when the buttons are chosen.
        if ( result ) {
            removeTabAt(step);
            updateButtons(step);            
            host.repaint();
        }        
    }
    
    /**
     * A text removal re-checks the typed name, then updates the buttons and refreshes the current
     * page. On the product page, that redraws the history for a product just matched, or clears
     * it.
     */
    public void onTextRemoved(DocumentEvent evt) {
        updateCreateButton(productNameField.getText());        
        updateButtons(step);
        removeTabAt(step);
        host.repaint();
    }
    
    /**
     * Same handling as onTextRemoved, for inserted or changed text.
     */
    public void onTextChanged(DocumentEvent evt) {
        updateCreateButton(productNameField.getText());        
        updateButtons(step);
        removeTabAt(step);
        host.repaint();
    }
    
    /**
     * Tree focus decides the move direction. Focus on the name field selects its text so that
     * typing replaces it.
     */
    public void onFocusGained(FocusEvent evt) {
        if ( evt.getSource().equals(projectGroupTree) ) {
            focusProjectGroups(evt);
        } else if ( evt.getSource().equals(productGroupTree) ) {
            focusProductGroups(evt);
        } else if ( evt.getSource().equals(productNameField) ) {
            productNameField.selectAll();
        }
    }
                
    /**
     * Handles the Create action for the current page. On page 2 it enters design state and calls
     * session.canRedo; on page 4 it applies the size limit, enters layout state and calls
     * session.canUndo. Other pages only refresh. Always returns true, so onAction refreshes.
     */
    private boolean makeTarget() {
        switch ( step ) {
            case 2: 
                this.setDesignState();        
                session.canRedo();
                break;                
            case 4: 
                applyMaxFileSize();
                this.setLayoutState();                
                session.canUndo();
                break;
        }
        return true;
    }
    
    /**
     * action is the current state. In layout (2), order (4) and upload (5) the session is told and
     * the controller is marked stopped. From any other state (Cancel, or Close after an order) the
     * host goes back to its first step and hides the wizard.
     */
    private boolean stopTarget(int action) {
        // Returning true only for the running states lets onAction refresh the page and buttons
        // after stopping. The default branch returns false after the host has reset its steps, so
        // no refresh follows.
        boolean changed = false;
        switch ( action ) {
                case  2 :
                case  4 :
                case  5 :
                    session.hasChanges();
                    controller.markStopped();
                    changed = true;
                    break;
                default :
                    host.resetSteps();
                    host.hideStepButtons();
                    break;
        }
        return changed;
    }
    
    /**
     * step moves by one, and onAction's refresh then loads the new page.
     */
    private boolean nextStep() {
        step++;
        return true;
    }
    
    private boolean previousStep() {
        step--;
        return true;
    }
    
    /**
     * Callback after an upload completes. It shows a message, enters the closed state (Close plus
     * a disabled Order button on the host), stops the controller, then updates the buttons before
     * refreshing the page.
     */
    public void onOrderCreated() {
        showMessage("Product order has been created and uploaded.", "Product Order");
        setClosedState();
        controller.markStopped();
        updateButtons(step);
        removeTabAt(step);
    }
    
    /**
     * Callback after the order changes: back to setup state, with the order preview redrawn and
     * the controller stopped.
     */
    public void onOrderUpdated() {
        setSetupState();
        orderPreviewPanel.setFolio(order);
        controller.markStopped();
        updateButtons(step);
        removeTabAt(step);
    }
    
    /**
     * Callback when generation starts. The order state turns Cancel into a Stop button for orders
     * generation and disables the panel.
     */
    public void onOrdersStarted() {
        setOrderState();
        session.canSave();
        updateButtons(step);
        removeTabAt(step);
    }
    
    /**
     * In save mode, generation ends here with a message and the closed state. In upload mode the
     * wizard enters upload state, whose Cancel reads Stop upload.
     */
    public void onGenerationFinished() {
        if ( ! getOrder().isUploadMode() ) {
            showMessage("Product order has been generated and saved.", "Product Generated");
            setClosedState();
        } else {
            setUploadState();
            session.isReadOnly();
        }
        getOrder().allDesignFilesExist();
        updateButtons(step);
        removeTabAt(step);
    }
    
    /**
     * A generation failure hides the progress display, reports errorMsg and returns to setup
     * state, so the wizard accepts input again.
     */
    public void onGenerationError(String errorMsg) {
        controller.hideProgress();
        showMessage(errorMsg, "Generation Error");
        getOrder().allDesignFilesExist();
        setSetupState();
        updateButtons(step);
        removeTabAt(step);
    }
    
    /**
     * Refreshes the page at index. It stores step, points the host's help at a per-page file
     * (folio-wizard-2.htm for index 2), sets the panel's enablement from the state, then reloads
     * that page's controls. The idle state leaves enablement unchanged.
     */
    void removeTabAt(int index) {
        validate();
        step = index;        
        host.showHelpPage(new StringBuffer("folio-wizard-").append(index).append(".htm").toString());        
        switch ( initState() ) {
                // The setup and closed states allow input; the layout, design, order, upload and
                // editing states block it.
                case  1 :
                case  6 :
                    setEnabled(true);    
                    break;

                case  2 :    
                case  3 :
                case  4 :
                case  5 :
                case  7 :
                    setEnabled(false);                
                    break;

                default :
                    break;
        }
        // Each page reloads from the shared order and design, so pages 1 to 4 need a current
        // product.
        switch ( index ) {
                case  0 :    
                    refreshOrderHistory();
                    break;
                    
                case 1 : 
                    loadGroupTrees();
                    break;
                    
                case 2 : 
                    syncDesign();
                    break;
                    
                case 3 : 
                    refreshImageOptions();
                    break;
                    
                case 4 :    
                    refreshOrderForm();
                    break;
                                        
                default :
                    break;
        }
    }

    /**
     * Sets the host buttons for the state and the page. Running states show Stop with Back
     * disabled, Next disabled or hidden and Create disabled. Design state disables every button.
     * Closed state offers Close with Order disabled. Editing locks the wizard under an Editing
     * design... label.
     */
    void updateButtons(int index) {
        step = index;
        
        switch ( initState() ) {
                case  2 : 
                    host.disableBackButton();
                    host.setCancelButton("Stop", "Stop layout generation.");
                    host.showDisabledCreateButton();
                    host.hideNextButton();
                    break;
                case  3 : 
                    host.disableBackButton();
                    host.disableCancelButton();
                    host.showDisabledCreateButton();
                    host.disableNextButton();
                    break;
                case  4 : 
                    host.disableBackButton();
                    host.setCancelButton("Stop", "Stop orders generation.");
                    host.showDisabledCreateButton();
                    host.disableNextButton();
                    break;
                case  5 : 
                    host.disableBackButton();
                    host.setCancelButton("Stop", "Stop upload.");
                    host.showDisabledCreateButton();
                    host.disableNextButton();
                    break;
                case  6 : 
                    host.disableBackButton();
                    host.setCancelButton("Close", "Close the Designer");
                    host.setCreateButton("Order", "Order the Product");
                    host.disableNextButton();
                    host.disableCreateButton();
                    // The step label counts from 1, so index 4 shows Step 5 of 5.
                    controller.showLabel(( new StringBuffer()).append("Step ").append(index + 1).append(" of 5").toString());
                    break;
                case  7 : 
                    host.disableBackButton();
                    host.showCancelButton();
                    host.showDisabledCreateButton();
                    host.disableNextButton();
                    controller.showLabel("Editing design...");
                    break;
                default :
                    // Idle and setup states land here; for example, index 2 shows Step 3 of 5.
                    controller.showLabel(( new StringBuffer()).append("Step ").append(index + 1).append(" of 5").toString());
                    switch ( step ) {
                        case  0 :    
                            host.showCancelButton();
                            host.setDisabledCreateButton("Order", "Order the Product");
                            // On the product page Next needs a current product. On the groups page
                            // it also needs getImagePageCount above zero.
                            if ( order == null ) {
                                host.disableNextButton();
                            } else {
                                host.enableNextButton(true);
                            }
                            break;
                        case  1 : 
                            host.showCancelButton();
                            host.setDisabledCreateButton("Order", "Order the Product");
                            if ( order == null || order.getImagePageCount()  == 0 ) {
                                host.disableNextButton();
                            } else {
                                host.enableNextButton(true);
                            }
                            break;
                        // Page 2 locks Back, Next and Create while either designer window is open
                        // or the controller is running.
                        case  2 :    
                            host.enableBackButton();
                            host.showCancelButton();
                            host.setDisabledCreateButton("Order", "Order the Product");
                            host.enableNextButton(true);
                            if ( sheetDesigner != null ) {            
                                host.disableBackButton();
                                host.showDisabledCreateButton();
                                host.disableNextButton();
                            }
                            if ( coverDesigner != null ) {            
                                host.disableBackButton();
                                host.showDisabledCreateButton();
                                host.disableNextButton();
                            }
                            if ( controller.isRunning() ) {            
                                host.disableBackButton();
                                host.showDisabledCreateButton();
                                host.disableNextButton();
                            }
                            break;
                        case  3 :    
                            host.enableBackButton();
                            host.showCancelButton();
                            host.setDisabledCreateButton("Order", "Order the Product");
                            host.enableNextButton(true);
                            break;
                        // Only the last page enables the Order button.
                        case  4 :    
                            host.enableBackButton();
                            host.showCancelButton();
                            host.setCreateButton("Order", "Order the Product");
                            break;
                        default :    
                            break;
                    }
                    break;
        }
    }
    
    /**
     * Opens the contact dialog on the order and returns whether it was accepted. True makes
     * onAction refresh page 4, which puts the contact name into the button caption.
     */
    private boolean showStudioInfo() {
        ContactInfoDialog dialog;
        if ( ( dialog = new ContactInfoDialog(this, controller.getContext(), order) ) != null ) {
                dialog.showSafely();
            }					
            
        if ( dialog != null && dialog.isAccepted() ) {
            return true;
        }
        return false;
    }

    /**
     * Same as showStudioInfo, for drop shipping; after an accepted edit, the ship-to caption shows
     * getLayoutIden.
     */
    private boolean showShipToInfo() {
        DropShippingDialog dialog;
        if ( ( dialog = new DropShippingDialog(this, controller.getContext(), order) ) != null ) {
                dialog.showSafely();
            }					
            
        if ( dialog != null && dialog.isAccepted() ) {
            return true;
        }
        return false;
    }    
}
