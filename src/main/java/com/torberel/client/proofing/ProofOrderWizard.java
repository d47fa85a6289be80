/*
 * A multi-step modal wizard builds and submits one proof order for the open project. The user
 * creates a named order or reopens a saved one, then moves through panels for print size and
 * number of sets, then either portfolio and event details or per-print options, then an image
 * group, and finally a transmit method. Every panel is rebuilt from `currentOrder` each time it is
 * shown, and most control changes write into that order and save it at once. Text fields only
 * update the order in memory. On Complete, a submitter or exporter runs on a background thread and
 * reports back through `onOrderFileReady`, which starts the upload and disposes the dialog.
 * `app.studioMode` switches between fixed studio choices and choices read from the proof catalog.
 */
package com.torberel.client.proofing;

import com.torberel.client.ImageMain;
import com.torberel.client.ImageProject;
import com.torberel.client.group.ImageGroup;
import com.torberel.client.millers.LabOrderDetails;
import com.torberel.client.millers.LabProofSubmission;
import com.torberel.client.millers.LabProofUpload;
import com.torberel.core.design.proof.ProofInfoReader;
import com.torberel.ui.CustomDialog;
import com.torberel.ui.FileChooser;
import com.torberel.utils.ImageData;
import com.torberel.utils.FileUtils;
import com.torberel.utils.MonthNames;
import com.torberel.utils.PrintSize;
import com.torberel.utils.SwingUtils;
import com.torberel.utils.SystemPreferences;
import com.torberel.utils.order.OrderCreator;
import com.torberel.utils.order.OrderDetails;
import com.torberel.utils.order.OrderUploader;

import info.clearthought.layout.TableLayout;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Iterator;

import javax.swing.ButtonGroup;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.border.EtchedBorder;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.BadLocationException;
import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

/**
 * The panel is its own action, document and window listener. Named controls register `this`, and
 * the handlers below tell the sources apart by component name or by the document's "name"
 * property. Controls with their own behaviour use anonymous listeners instead.
 */
public class ProofOrderWizard extends JPanel
    implements
        OrderCreator.OrderFileReadyForUpload,
        ActionListener,
        DocumentListener,
        WindowListener  {


    /**
     * Added to the open-order combo when no saved orders load. The open button compares the
     * selection against this same string to refuse opening it.
     */
    private static final String NO_ORDERS_MESSAGE = " You have no Proof Orders for this project";


    /**
     * The wizard's dialog. `showPanel` swaps its content pane at each step, and disposing it ends
     * the wizard.
     */
    private CustomDialog frame = null;
    private JDialog dropShipDialog = null;
    private JDialog summaryDialog = null;
    /**
     * Last location chosen in the summary save dialog. It is handed to the next `FileChooser` that
     * is built.
     */
    private File summaryFile = null;
    private ImageProject project = null;
    private ProofOrderWizard self = null;
    private JCheckBox dropShipCheckBox = null;

    private PrintSize primaryOptions = null;
    private PrintSize secondaryOptions = null;

    /**
     * The order that every panel reads from and writes to. It is set by the create or open buttons
     * on the start panel, and every later panel dereferences it without a null check.
     */
    private ProofOrder currentOrder = null;

    private int selectedCount = 1;

    private ImageMain app = null;

    /**
     * Proof size, digital frame and print-text choices. It stays null in studio mode, so every use
     * is guarded by a mode check or a null test.
     */
    private ProofInfoReader proofCatalog = null;

    /**
     * The constructor loads the catalog, builds the dialog on the start panel and shows it. It
     * takes the project from the app once, so later project changes are not seen by this wizard.
     */
    public ProofOrderWizard(ImageMain app) {
        this.app = app;
        this.project = app.getProject();
        self = this;

        try {
            // Only non-studio mode needs the catalog. Studio mode uses hard-coded size and frame
            // lists.
            if (!app.studioMode) {
                proofCatalog = new ProofInfoReader();
            }
            // If the catalog fails to load, control jumps to a catch before this line, so no
            // dialog is created or shown and the user sees only the error box.
            frame = new CustomDialog(app, app, "Proof Ordering", true);
            showPanel(buildStartPanel());
            frame.addWindowListener(this);
            frame.setResizable(false);
            frame.setSize(420,425);
            frame.setLocation(SwingUtils.getLocationRelativeTo(frame, app));
            frame.setVisible(true);
        }
        catch (SAXException se) {
            JOptionPane.showMessageDialog(app, "<html><p>SAXException:</p><p>An error occured while loading the proof_info.xml document", "Xml Loading Error", JOptionPane.ERROR_MESSAGE);
            se.printStackTrace(System.out);
        }
        catch (ParserConfigurationException pc) {
            JOptionPane.showMessageDialog(app, "<html><p>ParserConfigurationException:</p><p>An error occured while loading the proof_info.xml document", "Xml Loading Error", JOptionPane.ERROR_MESSAGE);
            pc.printStackTrace(System.out);
        }
        catch (IOException ioe) {
            JOptionPane.showMessageDialog(app, "<html><p>IOException:</p><p>An error occured while loading the proof_info.xml document", "Xml Loading Error", JOptionPane.ERROR_MESSAGE);
            ioe.printStackTrace(System.out);
        }

    }

    // BUILDER PANELS
    private JPanel buildStartPanel() {
        // Two rows at 0.4 and 0.6 of the leftover height hold the "new" and "open" boxes, with a
        // 20-pixel gap between them. The zero-height rows are placeholders that take up no space.
        double[][] startPanelSize =
            {   {10, 220, 10, TableLayout.FILL, 10},
                {10, 0, 0, 0.4, 20, 0.6, 10}};
        JPanel startPanel = new JPanel(new TableLayout(startPanelSize));

        double[][] newSize =
            {   {10, 50, 50, TableLayout.FILL, 50, 50, 10},
                {40, 28, 10, 30}};
        JPanel newOrderPanel = new JPanel(new TableLayout(newSize));
        newOrderPanel.setBorder(new EtchedBorder());
        newOrderPanel.add(new JLabel("<html><font size=5><b>Create a new proof order"), "1,0,4,0");
        newOrderPanel.add(new JLabel("<html><font size=4>Name :"), "1,1");
        JTextField text = new JTextField();
        newOrderPanel.add(text, "2,1,4,1");
        JButton createBtn = new JButton("Create Proof Order >");


        // The text field is captured in a final field of the listener so the anonymous class can
        // read it when clicked.
        createBtn.addActionListener(new ActionListener() {
            private final JTextField inputField = text;
            public void actionPerformed(ActionEvent ae) {
                String newName = inputField.getText();
                // A name that is empty or only spaces gets a warning instead of an order. For
                // example, "  " trims to "" and is refused.
                if (newName != null && !"".equals(newName.trim())) {
                    currentOrder = createProofOrder(newName);
                    // `createProofOrder` returns null after showing its own error, and in that
                    // case the wizard stays on the start panel.
                    if (currentOrder != null) {
                        showPanel(buildProofingOptionsPanel());
                    }
                }
                else {
                    SwingUtils.showMessageLater(frame,
                                     "<html>Please enter a name for the new proof order.",
                                     "Enter Name",
                                     JOptionPane.WARNING_MESSAGE);
                }
            }
        });
        newOrderPanel.add(createBtn, "3,3");

        startPanel.add(newOrderPanel, "1,3,3,3");

        double openButtonWidth  = 40;
        double openPanelMargins = 50;
        // On macOS the open button columns are wider (75 against 40) and the side margins narrower
        // (25 against 50), to fit that platform's buttons.
        if (SystemPreferences.isMacOs) {
            openButtonWidth  = 75;
            openPanelMargins = 25;
        }
        double[][] openSize =
            {   {10, openPanelMargins, openButtonWidth, TableLayout.FILL,openButtonWidth, openPanelMargins, 10},
                {40, 40, 28, 40, 30}};
        JPanel openOrderPanel = new JPanel(new TableLayout(openSize));
        openOrderPanel.setBorder(new EtchedBorder());
        openOrderPanel.add(new JLabel("<html><font size=5><b>Open A Current Proof Order"), "1,0,4,0");
        // This reads every file in the order directory and keeps the ones that parse. The combo
        // then shows the `ProofOrder` objects themselves.
        ArrayList orders = loadExistingOrders();
        // With no orders, the placeholder string becomes the only item, so the combo is never
        // empty and `getSelectedItem` below has something to compare.
        if (orders.size() == 0) {
            orders.add(NO_ORDERS_MESSAGE);
        }
        JComboBox createdOrdersCombo = new JComboBox(orders.toArray());
        openOrderPanel.add(createdOrdersCombo, "2,2,4,2");
        JButton openBtn = new JButton("Open Proof Order >");
        openBtn.addActionListener(new ActionListener() {
            private final JComboBox choices = createdOrdersCombo;
            public void actionPerformed(ActionEvent ae) {
                Object selectedOrder = choices.getSelectedItem();
                // When the placeholder string is selected, the wizard stays on this panel.
                // Otherwise every item is a `ProofOrder`, which makes the cast below valid.
                if (selectedOrder.equals(NO_ORDERS_MESSAGE)) {
                    SwingUtils.showMessageLater(frame,
                                                "You have no orders to open.",
                                                "No Orders",
                                                JOptionPane.WARNING_MESSAGE);
                    return;
                }
                currentOrder = (ProofOrder)selectedOrder;
                showPanel(buildProofingOptionsPanel());
            }
        });
        openOrderPanel.add(openBtn, "3,4");
        startPanel.add(openOrderPanel, "1,5,3,5");


        return startPanel;
    }

    public File getOrderDirectory() {
        // The result is the "proof-orders" folder under the project directory, created if needed
        // through `FileUtils`. New orders and the order list both use this location.
        File proofOrderDir = new File(project.getProjectDir(), "proof-orders");
        return FileUtils.ensureDirectory(proofOrderDir);
    }

    /**
     * Builds and saves a new named order in the order directory. On any exception, it queues an
     * HTML error message and returns null, and the caller treats null as "stay on this panel".
     */
    private ProofOrder createProofOrder(String name) {
        ProofOrder proofOrder = null;
        try {
            proofOrder = new ProofOrder(name, this);
        }
        catch (Exception e) {
            String msg = new StringBuffer("<html>There was a problem saving your new proof order. ")
             .append("<p>Please restart the program and try again. If this ")
             .append("<p>problem persists, please notify Northwind Imaging.<p><p>")
             .append(e).toString();
            SwingUtils.showMessageLater(frame,
                                        msg,
                                        "Could not save new order",
                                        JOptionPane.ERROR_MESSAGE);
        }
        return proofOrder;
    }

    /**
     * Persists `currentOrder` after nearly every control change. Failures are reported in a
     * message box and never rethrown, so the wizard keeps running with unsaved changes in memory.
     */
    private void saveProofOrder() {
        try {
            currentOrder.save();
        }
        catch (Exception e) {
            String msg = new StringBuffer("<html>There was a problem saving your new proof order. ")
             .append("<p>Please restart the program and try again. If this ")
             .append("<p>problem persists, please notify Northwind Imaging.<p><p>")
             .append(e).toString();
            SwingUtils.showMessageLater(frame,
                                        msg,
                                        "Could not save new order",
                                        JOptionPane.ERROR_MESSAGE);
        }
    }

    private ArrayList listProofOrders() {
        ArrayList proofOrders = new ArrayList();
        File[] proofOrderFiles = getOrderDirectory().listFiles();
        for (int i = 0; i < proofOrderFiles.length; i++) {
        }
        return proofOrders;
    }

    /**
     * The size step. In catalog mode it shows one radio button per catalog size inside a scroll
     * pane. In studio mode it shows six fixed choices, the last being a portfolio. The number of
     * sets field is checked by Next, which then routes to the portfolio or the per-print options
     * panel.
     */
    private JPanel buildProofingOptionsPanel() {
        ArrayList _proofSizes = new ArrayList();
        if (!app.studioMode) {
            // The catalog's size list replaces the empty default, so studio mode keeps an empty
            // list and never touches the null catalog.
            _proofSizes = proofCatalog.getProofSizes();
        }

        double TABLE_HEIGHT = 25;
        double TABLE_GAP = 10;
        double TABLE_WIDTH = SystemPreferences.isMacOs ? 220 : 200;

        double[][] proofingPanelSize;
        if (app.studioMode) {
            double[] columnSizes = {10, TABLE_WIDTH, 10, TableLayout.FILL, 10};
            // Studio rows alternate a 10-pixel gap and a 25-pixel row. That puts the six radio
            // buttons at rows 5, 7, 9, 11, 13 and 15, the sets field at 17 and the button bar at
            // 20 (row 19 fills the rest).
            double[] rowSizes = {10,
                                 45,
                                 40,
                                 0,
                                 TABLE_GAP,TABLE_HEIGHT,TABLE_GAP,TABLE_HEIGHT,
                                 TABLE_GAP,TABLE_HEIGHT,TABLE_GAP,TABLE_HEIGHT,
                                 TABLE_GAP,TABLE_HEIGHT,TABLE_GAP,TABLE_HEIGHT,
                                 TABLE_GAP,TABLE_HEIGHT,TABLE_GAP,TableLayout.FILL, 30, 10};
            proofingPanelSize = new double[2][];
            proofingPanelSize[0] = columnSizes;
            proofingPanelSize[1] = rowSizes;
        }
        else {
            double[] columnSizes = {10, TABLE_WIDTH, 10, TableLayout.FILL, 10};
            // Catalog-mode rows: row 4 fills the space and holds the scrolling size list, row 6
            // holds the sets field, and row 8 holds the button bar.
            double[] rowSizes = {10, 45, 40, 0, TableLayout.FILL, 5, 20, 5, 30, 10};
            proofingPanelSize = new double[2][];
            proofingPanelSize[0] = columnSizes;
            proofingPanelSize[1] = rowSizes;
        }
        JPanel proofingPanel = new JPanel(new TableLayout(proofingPanelSize));
        String mainTitle = "<html><font size=5><b>Proofing Options";
        if (SystemPreferences.isMacOs) {
            mainTitle = "<html><font size=4><b>Proofing Options";
        }
        proofingPanel.add(new JLabel(mainTitle), "1,1");
        proofingPanel.add(new JLabel("<html><font size=4>Please select your proofing options below:"), "1,2,3,2");

        ButtonGroup btnGroup = new ButtonGroup();
        if (!app.studioMode) {
            double[][] options = new double[2][];
            // Each size gets a gap row and a button row, plus one closing gap, for 2n+1 rows. With
            // 3 sizes that is gap, row, gap, row, gap, row, gap, and the buttons land in rows 1, 3
            // and 5, as 2*i+1 places them.
            double[] optionsHeight = new double[2*_proofSizes.size()+1];
            double[] optionsWidth = {TableLayout.FILL};
            for (int i = 0; i<_proofSizes.size(); i++) {
                optionsHeight[2*i] = TABLE_GAP;
                optionsHeight[2*i+1] = TABLE_HEIGHT;
            }
            optionsHeight[2*_proofSizes.size()] = TABLE_GAP;
            options[0] = optionsWidth;
            options[1] = optionsHeight;
            JPanel optionsPanel = new JPanel();
            optionsPanel.setLayout(new TableLayout(options));
            ProofInfoReader.ProofSize _dps = null;
            for (int i = 0; i<_proofSizes.size(); i++) {
                _dps = (ProofInfoReader.ProofSize)_proofSizes.get(i);
                JRadioButton tempRdbtn = null;
                if (_dps.getDescription() == null) {
                    tempRdbtn = new JRadioButton(new StringBuffer(String.valueOf(_dps.getSize())).append(" proofs").toString());
                }
                else {
                    tempRdbtn = new JRadioButton(new StringBuffer(String.valueOf(_dps.getSize())).append(" proofs: ").append(_dps.getDescription()).toString());
                }
                tempRdbtn.setActionCommand("radioButton");
                // The size and catalog id are packed into the component name as size, then "?",
                // then id. `actionPerformed` splits at the first "?" to recover both. For example,
                // a name "4x5?12" gives size "4x5" and id "12".
                String rdbName = new StringBuffer(String.valueOf(_dps.getSize())).append("?").append(_dps.getId()).toString();
                tempRdbtn.setName(rdbName);
                tempRdbtn.addActionListener(this);
                btnGroup.add(tempRdbtn);
                // A saved order re-selects the button whose catalog size matches its stored size.
                // An order with no size yet leaves all buttons unselected.
                if (currentOrder.getOrderSize() != null) {
                    tempRdbtn.setSelected(currentOrder.getOrderSize().equals(_dps.getSize()));
                }
                optionsPanel.add(tempRdbtn, "0," + String.valueOf(2*i+1));
            }
            JScrollPane scroller = new JScrollPane(optionsPanel);
            proofingPanel.add(scroller, "1,4,3,4");
        }
        else {
            JRadioButton JRadioButton370x5p = new JRadioButton("3.5x5 proofs");
            JRadioButton tempRdbtn = JRadioButton370x5p;
            tempRdbtn.setName("3.5x5proofs");
            // Each studio button is pre-selected when the stored size equals its literal. The name
            // given to it selects the matching branch in `actionPerformed`.
            if (currentOrder.getOrderSize() != null) {
                tempRdbtn.setSelected(currentOrder.getOrderSize().equals("3.5x5"));
            }
            tempRdbtn.addActionListener(this);
            btnGroup.add(tempRdbtn);
            proofingPanel.add(tempRdbtn, "1,5,3,5");

            JRadioButton b4x5pOption1 = new JRadioButton("4x5 proofs");
            tempRdbtn = b4x5pOption1;
            tempRdbtn.setName("4x5proofs");
            if (currentOrder.getOrderSize() != null) {
                tempRdbtn.setSelected(currentOrder.getOrderSize().equals("4x5"));
            }
            tempRdbtn.addActionListener(this);
            btnGroup.add(tempRdbtn);
            proofingPanel.add(tempRdbtn, "1,7,3,7");

             JRadioButton b4x6pOption1 = new JRadioButton("4x6 proofs");
            tempRdbtn = b4x6pOption1;
            tempRdbtn.setName("4x6proofs");
            if (currentOrder.getOrderSize() != null) {
                tempRdbtn.setSelected(currentOrder.getOrderSize().equals("4x6"));
            }
            tempRdbtn.addActionListener(this);
            btnGroup.add(tempRdbtn);
            proofingPanel.add(tempRdbtn, "1,9,3,9");

             JRadioButton b5x7pOption1 = new JRadioButton("5x7 proofs");
            tempRdbtn = b5x7pOption1;
            tempRdbtn.setName("5x7proofs");
            if (currentOrder.getOrderSize() != null) {
                tempRdbtn.setSelected(currentOrder.getOrderSize().equals("5x7"));
            }
            tempRdbtn.addActionListener(this);
            btnGroup.add(tempRdbtn);
            proofingPanel.add(tempRdbtn, "1,11,3,11");

             JRadioButton b5x5pOption1 = new JRadioButton("5x5 proofs (only available for square images)");
            tempRdbtn = b5x5pOption1;
            tempRdbtn.setName("5x5proofs");
            if (currentOrder.getOrderSize() != null) {
                tempRdbtn.setSelected(currentOrder.getOrderSize().equals("5x5"));
            }
            tempRdbtn.addActionListener(this);
            btnGroup.add(tempRdbtn);
            proofingPanel.add(tempRdbtn, "1,13,3,13");

            JRadioButton portProofsButton = new JRadioButton("Proof Portfolio");
            tempRdbtn = portProofsButton;
            tempRdbtn.setName("portfolioproofs");
            // The portfolio choice is restored from the proof-book flag, not from the stored size,
            // since selecting it sets both.
            tempRdbtn.setSelected(currentOrder.isProofBookOrder());
            tempRdbtn.addActionListener(this);
            btnGroup.add(tempRdbtn);
            proofingPanel.add(tempRdbtn, "1,15,3,15");

        }

        int copiesColumnOffset = SystemPreferences.isMacOs ? 160 : 150;
        double[][] proofcopies = {{copiesColumnOffset, 30, TableLayout.FILL},{TableLayout.FILL}};
        JPanel proofcopiesPanel = new JPanel(new TableLayout(proofcopies));
        proofcopiesPanel.add(new JLabel("<html><font size=4>Number of proof sets : "), "0,0");
        JTextField proofcopiesTxt = new JTextField("1");
        // The "1" passed to the constructor is replaced at once by the order's stored quantity.
        proofcopiesTxt.setText(String.valueOf(currentOrder.getPrintQuantity()));
        proofcopiesPanel.add(proofcopiesTxt, "1,0");
        if (app.studioMode) {
            proofingPanel.add(proofcopiesPanel, "1,17,3,17");
        }
        else {
            proofingPanel.add(proofcopiesPanel, "1,6,3,6");
        }

        double[][] cbd2tableSize = {{TableLayout.FILL,80, 5, 95, 5, 105},{TableLayout.FILL}};
        JPanel cbd2 = new JPanel(new TableLayout(cbd2tableSize));
        JButton closeButton = new JButton("Close");
        closeButton.setName("close");
        closeButton.addActionListener(this);
        cbd2.add(closeButton,"1,0");

        JButton backButton = new JButton("< Back");
        backButton.setName("buildpageone");
        backButton.addActionListener(this);
        cbd2.add(backButton,"3,0");

        JButton nextButton = new JButton("Next >");
        nextButton.addActionListener(new ActionListener() {
            private final JTextField proofcopies = proofcopiesTxt;
            public void actionPerformed(ActionEvent ae) {
                // A non-number leaves count at -1, so "abc", "0" and "-2" all fail the check
                // below, while "3" is stored as the quantity.
                int count = -1;
                try {
                    count = Integer.parseInt(proofcopies.getText());
                }
                catch (Exception e) {

                }
                if (count < 1) {
                    SwingUtils.showMessageLater(getFrame(),
                                                "<html>Please use whole numbers greater than 0 " +
                                                "<p>for the number of sets of proofs you would " +
                                                "<p>like to order.",
                                                "Use Whole Numbers",
                                                JOptionPane.WARNING_MESSAGE);
                    return;
                }
                currentOrder.setPrintQuantity(count);
                // A proof-book (portfolio) order goes on to sheet and album options. Any other
                // order goes to the per-print options panel.
                if (currentOrder.isProofBookOrder()) {
                    showPanel(buildPortfolioOptionsPanel());
                }
                else {
                    showPanel(buildProofOptionsPanel());
                }
            }
        });
        cbd2.add(nextButton, "5,0");
        // The button bar goes in row 20 of the studio layout or row 8 of the catalog layout,
        // matching the row arrays above.
        if (app.studioMode) {
            proofingPanel.add(cbd2, "1,20,3,20");
        }
        else {
            proofingPanel.add(cbd2, "1,8,3,8");
        }

        return proofingPanel;
    }



    /**
     * Disposes the dialog. Closing, finishing and the error path of `submitOrder` all come through
     * here.
     */
    private void closeWindow() {
        frame.dispose();
    }


    /**
     * Portfolio step: sheet size, images per sheet, background colour or image, album style, and
     * file name and border flags. Most controls save the order on change. The 8x10 sheet size
     * offers only three album styles, and the other size offers five.
     */
    private JPanel buildPortfolioOptionsPanel() {
        double TABLE_HEIGHT = 25;
        double TABLE_GAP = 8;
        int FIELD_TABLE_OFFSET = SystemPreferences.isMacOs ? 170 : 150;
        double[][] pfMainSize =
                    {{10, 125, 100, FIELD_TABLE_OFFSET, TableLayout.FILL, 10},
                     {10, 45, 20, TABLE_GAP, TABLE_HEIGHT,TABLE_GAP,TABLE_HEIGHT,TABLE_GAP,TABLE_HEIGHT,TABLE_GAP,TABLE_HEIGHT, TABLE_GAP, TABLE_HEIGHT, 10, TABLE_HEIGHT, TABLE_GAP, TABLE_HEIGHT, TableLayout.FILL, 30, 10}};
        JPanel portfolioMainPanel = new JPanel(new TableLayout(pfMainSize));
        String mainTitle = "<html><font size=5><b>Portfolio Options";
        if (SystemPreferences.isMacOs) {
            mainTitle = "<html><font size=4><b>Portfolio Options";
        }
        portfolioMainPanel.add(new JLabel(mainTitle), "1,1,3,1");

        String[] proofOnlyOptions = {
            "Proof Sheets Only",
            "Spiral Bound",
            "Spiral Bound w/ Slip Cover"};
        String[] proofOptions = {
            "Proof Sheets Only",
            "Proof Sheets w/ Insert Pages",
            "Spiral Bound",
            "Eurohyde Cover w/ Insert Pages",
            "Spiral Bound w/ Slip Cover"};

        String[] tempOptions;
        // The starting album list depends on the stored sheet size. An 8x10 sheet gets the
        // three-item list, while another size or no size gets the full five-item list.
        if (currentOrder.getPortPageSize() != null) {
            if (currentOrder.getPortPageSize().equals("8x10")) {
                tempOptions = proofOnlyOptions;
            }
            else {
                tempOptions = proofOptions;
            }
        }
        else {
            tempOptions = proofOptions;
        }

        JComboBox albumOptionsCombo = new JComboBox(tempOptions);
        String[] pfSheetSize = {"8x10","10x13"};
        JComboBox pbSheetSizeCombo = new JComboBox(pfSheetSize);
        portfolioMainPanel.add(new JLabel("Sheet Size :"), "1,4");
        // The stored sheet size is selected before the listener is added, so building the panel
        // does not trigger the rebuild and save below.
        pbSheetSizeCombo.setSelectedItem(currentOrder.getPortPageSize());

        // A sheet size change stores and saves the size, then refills the album combo from the
        // list for that size. It then re-selects the stored album option, which stays unselected
        // if that option is not in the new list.
        pbSheetSizeCombo.addActionListener(new ActionListener() {
            private final JComboBox choices = albumOptionsCombo;
            private final String[] sheetChoices = proofOnlyOptions;
            private final String[] allChoices = proofOptions;
            public void actionPerformed(ActionEvent ae) {
                JComboBox box = (JComboBox)ae.getSource();
                String selected = (String)box.getSelectedItem();
                currentOrder.setPortPageSize(selected);
                saveProofOrder();
                choices.removeAllItems();
                if (selected.equals("8x10")) {
                    for (int i=0;i<sheetChoices.length;i++) {
                        choices.addItem(sheetChoices[i]);
                    }
                }
                else {
                    for (int i=0;i<allChoices.length;i++) {
                        choices.addItem(allChoices[i]);
                    }
                }
                choices.setSelectedItem(currentOrder.getAlbumOptions());
            }
        });

        portfolioMainPanel.add(pbSheetSizeCombo, "2,4");

        String[] ipp = {
            "6",
            "8",
            "9",
            "12"};
        JComboBox proofbookImagesPerPage = new JComboBox(ipp);
        portfolioMainPanel.add(new JLabel("Images Per Sheet :"), "1,6");
        // Set before `this` is added as listener, so this selection does not fire the
        // images-per-sheet handler.
        proofbookImagesPerPage.setSelectedItem(currentOrder.getImagesPerPage());
        proofbookImagesPerPage.setName("imagespersheet");
        proofbookImagesPerPage.addActionListener(this);
        portfolioMainPanel.add(proofbookImagesPerPage, "2,6");

        Object[] proofbookImageChoices;
        // The background image combo is only filled when the stored colour is "Image". Its items
        // are display names found from the all-images group's ids through `getImageById`.
        if (currentOrder.getBackgroundColor().equals("Image")) {
            proofbookImageChoices = project.getAllImagesGroup().getImageNames().toArray();
        }
        else {
            proofbookImageChoices = new Object[0];
        }


        ArrayList temp = new ArrayList();
        for (int i=0;i<proofbookImageChoices.length;i++) {
            temp.add(project.getImageById((String)proofbookImageChoices[i]).getName3());
        }

        JComboBox proofbookImages = new JComboBox(temp.toArray());
        String[] backgroundColoOptions = {
            "Black",
            "White",
            "Image"};
        JComboBox proofbookBackgroundColor = new JComboBox(backgroundColoOptions);
        portfolioMainPanel.add(new JLabel("Background Color :"), "1,8");
        proofbookBackgroundColor.setSelectedItem(currentOrder.getBackgroundColor());
        // Choosing "Image" enables the combo and appends every image's display name. Choosing a
        // colour empties and disables it. Either way the colour is stored and saved.
        proofbookBackgroundColor.addActionListener(new ActionListener() {
            private final JComboBox imageChoices = proofbookImages;
            public void actionPerformed(ActionEvent ae) {
                JComboBox box = (JComboBox)ae.getSource();
                String selected = (String)box.getSelectedItem();
                if (selected.equals("Image")) {
                    imageChoices.setEnabled(true);
                    ArrayList allImageNames = getProject().getAllImagesGroup().getImageNames();
                    for (Iterator i = allImageNames.iterator();i.hasNext();) {
                        String _imageName = getProject().getImageById((String)i.next()).getName3();
                        imageChoices.addItem(_imageName);
                    }
                    imageChoices.setSelectedItem(getCurrentOrder().getBackgroundImage());
                }
                else {
                    imageChoices.removeAllItems();
                    imageChoices.setEnabled(false);
                }

                getCurrentOrder().setBackgroundColor(selected);
                saveProofOrder();
            }
        });
        portfolioMainPanel.add(proofbookBackgroundColor, "2,8");


        portfolioMainPanel.add(new JLabel("Background Image:"), "1,10");
        proofbookImages.setName("proofbackgroundimage");
        proofbookImages.addActionListener(this);

        // Enabled state follows the stored colour. When enabled, the stored background image id is
        // turned into its display name so it can be selected among the names.
        proofbookImages.setEnabled(currentOrder.getBackgroundColor().equals("Image"));
        if (proofbookImages.isEnabled()) {
            proofbookImages.setSelectedItem(project.getImageById(currentOrder.getBackgroundImage()).getName3());
        }
        portfolioMainPanel.add(proofbookImages, "2,10,3,10");

        portfolioMainPanel.add(new JLabel("Album Options :"), "1,12");
        albumOptionsCombo.setName("proofalbumoptions");
        albumOptionsCombo.addActionListener(this);
        // The listener is attached before this selection, and `JComboBox.setSelectedItem` always
        // fires an action event. So building the panel runs the album options handler once, which
        // writes the shown value back and saves.
        albumOptionsCombo.setSelectedItem(currentOrder.getAlbumOptions());
        portfolioMainPanel.add(albumOptionsCombo, "2,12,3,12");

        JCheckBox pbPrintFilenames = new JCheckBox("<html>Print file names under images.");
        pbPrintFilenames.setName("proofprintfilenames");
        pbPrintFilenames.addActionListener(this);
        pbPrintFilenames.setSelected(currentOrder.isPrintFilenames());
        portfolioMainPanel.add(pbPrintFilenames, "2,14,4,14");

        JCheckBox pbBorders = new JCheckBox("<html>Print border around images.");
        pbBorders.setName("proofprintborder");
        pbBorders.addActionListener(this);
        pbBorders.setSelected(currentOrder.isImageBorder());
        portfolioMainPanel.add(pbBorders, "2,16,4,16");

        // Button bar shared by the steps, with Close, Back and Next. Their component names pick
        // the branch in `actionPerformed`. Here Back returns to the size step and Next goes to
        // event information.
        double[][] cbd2tableSize = {{TableLayout.FILL,80, 5, 95, 5, 105},{TableLayout.FILL}};
        JPanel cbd2 = new JPanel(new TableLayout(cbd2tableSize));
        JButton closeButton = new JButton("Close");
        closeButton.setName("close");
        closeButton.addActionListener(this);
        cbd2.add(closeButton,"1,0");

        JButton backButton = new JButton("< Back");
        backButton.setName("proofshowpagetwo");
        backButton.addActionListener(this);
        cbd2.add(backButton,"3,0");

        JButton nextButton = new JButton("Next >");
        nextButton.setName("showeventinformation");
        nextButton.addActionListener(this);
        cbd2.add(nextButton, "5,0");


        portfolioMainPanel.add(cbd2, "1,18,4,18");

        return portfolioMainPanel;
    }

    /**
     * Event step for portfolio orders. A Wedding or Other choice swaps between a
     * names/date/location sub-panel and a three-text-line sub-panel in the same cell. Text fields
     * update the order in memory through the document listener, and Close and Next save before
     * leaving.
     */
    private JPanel buildEventInfoPanel() {
        double TABLE_HEIGHT = 25;
        double TABLE_GAP = 15;
        double TABLE_GAP_SMALL = 3;


        // Rows 6 to 16 here (gap, small gap, row, row, and so on) are repeated by both sub-panels,
        // which add six zero-height rows in front. A sub-panel placed across "0,6,4,16" then lines
        // its rows 6 to 16 up with these.
        double[][] pfMainSize =
                    {{10, 0.5, 10, 0.5, 10},
                     {10, 45, 0, 10, 40, TABLE_HEIGHT,TABLE_GAP, TABLE_GAP_SMALL, TABLE_HEIGHT,TABLE_HEIGHT,TABLE_GAP,TABLE_GAP_SMALL,TABLE_HEIGHT,TABLE_HEIGHT,TABLE_GAP,TABLE_GAP_SMALL,TABLE_HEIGHT, TableLayout.FILL, 30, 10}};
        JPanel portfolioMainPanel = new JPanel(new TableLayout(pfMainSize));
        String mainTitle = "<html><font size=5><b>Event Information";
        if (SystemPreferences.isMacOs) {
            mainTitle = "<html><font size=4><b>Event Information";
        }
        portfolioMainPanel.add(new JLabel(mainTitle), "1,1,3,1");

        ButtonGroup buttonGroup1 = new ButtonGroup();

        double[][] pfTypeOptionsSize = {{90, 30, 100, TableLayout.FILL},{20,20}};
        JPanel typeOptionsPanel = new JPanel(new TableLayout(pfTypeOptionsSize));
        typeOptionsPanel.add(new JLabel("<html><font size=4><b>Event type :"),"0,0,l,t");


        // Both sub-panels keep the same row indices as the host. The wedding and other fields then
        // sit on matching heights whichever sub-panel is shown.
        double[][] pfWeddingInfoSize = {{10, 0.5, 10, 0.5, 10},{0, 0, 0, 0, 0, 0, TABLE_GAP, TABLE_GAP_SMALL, TABLE_HEIGHT,TABLE_HEIGHT,TABLE_GAP,TABLE_GAP_SMALL,TABLE_HEIGHT,TABLE_HEIGHT,TABLE_GAP,TABLE_GAP_SMALL,TABLE_HEIGHT}};
        JPanel weddingPanel = new JPanel(new TableLayout(pfWeddingInfoSize));


        double[][] pfOtherInfoSize = {{10, 0.5, 10, 0.5, 30},{0, 0, 0, 0, 0, 0, TABLE_GAP, TABLE_GAP_SMALL, TABLE_HEIGHT,TABLE_HEIGHT,TABLE_GAP,TABLE_GAP_SMALL,TABLE_HEIGHT,TABLE_HEIGHT,TABLE_GAP,TABLE_GAP_SMALL,TABLE_HEIGHT}};
        JPanel otherPanel = new JPanel(new TableLayout(pfOtherInfoSize));

        JRadioButton weddingBtn = new JRadioButton("Wedding");
        // Each type button captures the host and both sub-panels, and swaps them in the shared
        // cell.
        weddingBtn.addActionListener(new ActionListener() {
            private final JPanel host = portfolioMainPanel;
            private final JPanel hidden = otherPanel;
            private final JPanel shown = weddingPanel;
            public void actionPerformed(ActionEvent act) {
                // Clicking the already-stored type does nothing. Without this check the shown
                // sub-panel would be added a second time.
                if ("Wedding".equals(currentOrder.getPortType())) {
                    return;
                }

                currentOrder.setPortType("Wedding");
                saveProofOrder();
                // Remove, add, then invalidate, validate and repaint, so the table layout redoes
                // its sizes and the swap appears at once.
                host.remove(hidden);
                host.add(shown, "0,6,4,16");
                host.invalidate();
                host.validate();
                host.repaint();

            }
        });
        buttonGroup1.add(weddingBtn);
        // Neither button is selected when the stored type is neither "Wedding" nor "Other". The
        // code at the end of this method then shows the other sub-panel by default.
        weddingBtn.setSelected("Wedding".equals(currentOrder.getPortType()));
        typeOptionsPanel.add(weddingBtn,"0,1");
        typeOptionsPanel.add(new JLabel("OR"), "1,1");
        JRadioButton otherBtn = new JRadioButton("Other");

        otherBtn.addActionListener(new ActionListener() {
            private final JPanel host = portfolioMainPanel;
            private final JPanel hidden = weddingPanel;
            private final JPanel shown = otherPanel;
            public void actionPerformed(ActionEvent act) {
                if ("Other".equals(currentOrder.getPortType())) {
                    return;
                }
                currentOrder.setPortType("Other");
                saveProofOrder();
                host.remove(hidden);
                host.add(shown, "0,6,4,16");
                host.invalidate();
                host.validate();
                host.repaint();
            }
        });
        buttonGroup1.add(otherBtn);
        otherBtn.setSelected("Other".equals(currentOrder.getPortType()));
        typeOptionsPanel.add(otherBtn,"2,1");
        portfolioMainPanel.add(typeOptionsPanel, "1,4,3,4");

        weddingPanel.add(new JLabel("<html><font size=4><b>Participant Last Name(s) :"), "1,6");
        JTextField lastNameOne = new JTextField(currentOrder.getLastNameOne());
        // `handleDocumentChange` uses this document property to know which order field to update.
        // Every document given this listener needs one, or the handler throws.
        lastNameOne.getDocument().putProperty("name","participantslastnames");
        lastNameOne.getDocument().addDocumentListener(this);
        weddingPanel.add(lastNameOne, "1,8");
        JTextField lastNameTwo = new JTextField(currentOrder.getLastNameTwo());
        lastNameTwo.getDocument().putProperty("name","participantslastnames2");
        lastNameTwo.getDocument().addDocumentListener(this);
        weddingPanel.add(lastNameTwo, "3,8");
        weddingPanel.add(new JLabel("<html><font size=4><b>Event Date :"), "1,10");

        double[][] pfDateTable = {{0,175,5,68,5,90,TableLayout.FILL},{TableLayout.FILL}};
        JPanel dateTablePanel = new JPanel(new TableLayout(pfDateTable));
        JComboBox monthOfYear = new JComboBox(MonthNames.getMonths());
        monthOfYear.setName("eventmonthofyear");
        monthOfYear.addActionListener(this);
        // Added after the listener, so this selection fires the month handler, which stores and
        // saves the shown value. The day, year and state combos below work the same way.
        monthOfYear.setSelectedItem(currentOrder.getEventMonth());
        dateTablePanel.add(monthOfYear,"1,0");
        JComboBox dayOfMonth = new JComboBox(MonthNames.getDays());
        dayOfMonth.setName("eventdayofmonth");
        dayOfMonth.addActionListener(this);
        dayOfMonth.setSelectedItem(currentOrder.getEventDay());
        dateTablePanel.add(dayOfMonth, "3,0");
        String[] eventYears = {"Year","2002","2003","2004","2005","2006","2007","2008"};
        JComboBox yearOfDate = new JComboBox(eventYears);
        yearOfDate.setName("eventyear");
        yearOfDate.addActionListener(this);
        yearOfDate.setSelectedItem(currentOrder.getEventYear());
        dateTablePanel.add(yearOfDate, "5,0");
        weddingPanel.add(dateTablePanel,"1,12,3,12");


        weddingPanel.add(new JLabel("<html><font size=4><b>Event Location :"), "1,14");
        JTextField eventCity = new JTextField();
        double[][] eventLocationTableSize = {{33,0.7,20,43,70,0.3},{TableLayout.FILL}};
        JPanel eventLocationTable = new JPanel(new TableLayout(eventLocationTableSize));
        eventLocationTable.add(new JLabel("City"),"0,0");
        eventCity.setText(currentOrder.getPortCity());
        eventCity.getDocument().putProperty("name","eventcity");
        eventCity.getDocument().addDocumentListener(this);
        eventLocationTable.add(eventCity, "1,0");
        eventLocationTable.add(new JLabel("State"), "3,0");
        JComboBox states = new JComboBox(MonthNames.getStates());
        states.setName("eventstate");
        states.addActionListener(this);
        states.setSelectedItem(currentOrder.getPortState());
        eventLocationTable.add(states,"4,0");
        weddingPanel.add(eventLocationTable, "1,16,3,16");


        otherPanel.add(new JLabel("<html><font size=4><b>Text Line One :"), "1,6");
        JTextField otherTextLine1 = new JTextField(currentOrder.getPortTextLine1());
        otherTextLine1.getDocument().putProperty("name","eventtextline1");
        otherTextLine1.getDocument().addDocumentListener(this);
        otherPanel.add(otherTextLine1, "1,8,3,8");
        otherPanel.add(new JLabel("<html><font size=4><b>Text Line Two"), "1,10");
        JTextField otherTextLine2 = new JTextField(currentOrder.getPortTextLine2());
        otherTextLine2.getDocument().putProperty("name","eventtextline2");
        otherTextLine2.getDocument().addDocumentListener(this);
        otherPanel.add(otherTextLine2, "1,12,3,12");
        otherPanel.add(new JLabel("<html><font size=4><b>Text Line Three:"), "1,14");
        JTextField otherTextLine3 = new JTextField(currentOrder.getPortTextLine3());
        otherTextLine3.getDocument().putProperty("name","eventtextline3");
        otherTextLine3.getDocument().addDocumentListener(this);
        otherPanel.add(otherTextLine3, "1,16,3,16");


        // The starting sub-panel follows the stored type, and anything other than "Wedding" shows
        // the three text lines.
        if ("Wedding".equals(currentOrder.getPortType())) {
            portfolioMainPanel.add(weddingPanel, "0,6,4,16");
        }
        else {
            portfolioMainPanel.add(otherPanel, "0,6,4,16");
        }


        double[][] cbd2tableSize = {{TableLayout.FILL,80, 5, 95, 5, 105},{TableLayout.FILL}};
        JPanel cbd2 = new JPanel(new TableLayout(cbd2tableSize));
        JButton closeButton = new JButton("Close");
        // Named "saveandclose", so the order is saved before the dialog is disposed. This keeps
        // text typed on this step, which is otherwise only held in memory.
        closeButton.setName("saveandclose");
        closeButton.addActionListener(this);
        cbd2.add(closeButton,"1,0");

        JButton backButton = new JButton("< Back");
        backButton.setName("backtoportfoliooptions");
        backButton.addActionListener(this);
        cbd2.add(backButton,"3,0");

        JButton nextButton = new JButton("Next >");
        nextButton.setName("saveordershowselectimages");
        nextButton.addActionListener(this);
        cbd2.add(nextButton, "5,0");

        portfolioMainPanel.add(cbd2, "1,18,3,18");
        return portfolioMainPanel;
    }


    /**
     * Per-print options for non-portfolio orders: digital frame, three print-text checkboxes and,
     * in studio mode only, two finishing options. Back returns to the size step and Next goes to
     * image selection.
     */
    private JPanel buildProofOptionsPanel() {
        double TABLE_HEIGHT = 25;
        double TABLE_GAP = 15;
        double TABLE_GAP_SMALL = 3;
        double[][] pfMainSize =
                    {{10, 45, 80, TableLayout.FILL, 40, 10},
                     {10, 45, TABLE_GAP, TABLE_HEIGHT,TABLE_GAP,TABLE_HEIGHT,TABLE_GAP_SMALL, TABLE_HEIGHT,TABLE_GAP_SMALL,TABLE_HEIGHT,TABLE_GAP_SMALL,TABLE_HEIGHT, TABLE_GAP,TABLE_HEIGHT,TABLE_GAP_SMALL, TABLE_HEIGHT,TABLE_GAP_SMALL,TABLE_HEIGHT, TableLayout.FILL,30,10}};
        JPanel proofingOptionMainPanel = new JPanel(new TableLayout(pfMainSize));
        String mainTitle = "<html><font size=5><b>Proof Options";
        if (SystemPreferences.isMacOs) {
            mainTitle = "<html><font size=4><b>Proof Options";
        }
        proofingOptionMainPanel.add(new JLabel(mainTitle), "1,1,3,1");
        //digital frame options panel.

        
        proofingOptionMainPanel.add(new JLabel("<html><font size=4>Digital Frame :"), "1,3,2,3");
        String[] digiframes = null;
        // Studio mode offers a fixed list of frame names. Catalog mode builds its list from the
        // catalog.
        if (app.studioMode) {
            digiframes = new String[] {
                "No Frame on this order",
                "Gold",
                "Black",
                "Charcoal",
                "Silver",
                "Red",
                "Blue",
                "Torn edged on black",
                "Torn edged on white",
                "1/4 inch Black Border",
                "1/4 inch White Border",
            };
        }
        else {
            ArrayList _digiframes = proofCatalog.getDigitalFrames();
            if (_digiframes != null) {
                // The catalog list gets a leading empty entry. For example, three catalog frames
                // give an array of four: "" and then the three descriptions at indices 1 to 3.
                digiframes = new String[_digiframes.size() + 1];
                digiframes[0] = "";
                for (int i=1;i<digiframes.length;i++) {
                    digiframes[i] = ((ProofInfoReader.DigitalFrame)_digiframes.get(i-1)).getDescription();
                }
            }
            else {
                digiframes = new String[1];
                digiframes[0] = "No Frame Options Available";
            }
        }
        JComboBox digiframesCombo = new JComboBox(digiframes);
        digiframesCombo.setName("digitalframe");
        digiframesCombo.addActionListener(this);
        // The listener is attached first, so this selection fires the digital frame handler and
        // saves whatever the combo then shows.
        digiframesCombo.setSelectedItem(currentOrder.getDigitalFrameType());
        proofingOptionMainPanel.add(digiframesCombo, "3,3");
        proofingOptionMainPanel.add(new JLabel("<html><font size=4>Text On Prints:"), "1,5,2,5");



        JCheckBox textOnPrint1 = new JCheckBox("Insert Studio Logo");
        // `&&` binds tighter than `||`, so a checkbox is usable when the catalog exists and
        // supplies a value, or in studio mode. Otherwise it is shown disabled.
        if (proofCatalog != null && proofCatalog.getStudioLogoId() != null || app.studioMode) {
            textOnPrint1.setName("stdinsertstudiologo");
            textOnPrint1.addActionListener(this);
            textOnPrint1.setSelected(currentOrder.isInsertStudioLogo());
            if (!app.studioMode) {
                // In catalog mode, building this panel copies the catalog's value into the order's
                // extra text field, whether or not the box is ticked. The same happens for the
                // file name and watermark boxes.
                currentOrder.setExtraTextOne(proofCatalog.getStudioLogoId());
            }
        }
        else {
            textOnPrint1.setEnabled(false);
        }
        proofingOptionMainPanel.add(textOnPrint1,"2,7,3,7");

        JCheckBox textOnPrint2 = new JCheckBox("Insert File Name");
        if (proofCatalog != null && proofCatalog.getFileName() != null || app.studioMode) {
            textOnPrint2.setName("stdinsertfilename");
            textOnPrint2.addActionListener(this);
            textOnPrint2.setSelected(currentOrder.isInsertFileName());
            if (!app.studioMode) {
                currentOrder.setExtraTextTwo(proofCatalog.getFileName());
            }
        }
        else {
            textOnPrint2.setEnabled(false);
        }
        proofingOptionMainPanel.add(textOnPrint2,"2,9,3,9");
        JCheckBox proofWatermark = new JCheckBox("Insert \"Proof\" Watermark");
        if (proofCatalog != null && proofCatalog.getProofWatermark() != null || app.studioMode) {
            proofWatermark.setName("stdinsertproofwatermark");
            proofWatermark.addActionListener(this);
            proofWatermark.setSelected(currentOrder.isInsertWaterMark());
            if (!app.studioMode) {
                currentOrder.setExtraTextThree(proofCatalog.getProofWatermark());
            }
        }
        else {
            proofWatermark.setEnabled(false);
        }
        proofingOptionMainPanel.add(proofWatermark,"2,11,3,11");


        // Lustre coating and small print texture appear only in studio mode. Their rows stay empty
        // in catalog mode.
        if (app.studioMode) {
            proofingOptionMainPanel.add(new JLabel("<html><font size=4>Finishing Services :"), "1,13,3,13");
            JCheckBox lustreOption1 = new JCheckBox("Lustre Coating");
            lustreOption1.setName("stdlustrecoating");
            lustreOption1.addActionListener(this);
            lustreOption1.setSelected(currentOrder.isLustreCoating());
            proofingOptionMainPanel.add(lustreOption1,"2,15,3,15");
            JCheckBox lustreTextureBox = new JCheckBox("Small Print Texture");
            lustreTextureBox.setName("stdsmallprinttexture");
            lustreTextureBox.addActionListener(this);
            lustreTextureBox.setSelected(currentOrder.isSmallPrintTexture());
            proofingOptionMainPanel.add(lustreTextureBox,"2,17,3,17");

        }

        double[][] cbd2tableSize = {{TableLayout.FILL,80, 5, 95, 5, 105},{TableLayout.FILL}};
        JPanel cbd2 = new JPanel(new TableLayout(cbd2tableSize));
        JButton closeButton = new JButton("Close");
        closeButton.setName("close");
        closeButton.addActionListener(this);
        cbd2.add(closeButton,"1,0");
        JButton backButton = new JButton("< Back");
        backButton.setName("stdshowbuildpagetwo");
        backButton.addActionListener(this);
        cbd2.add(backButton,"3,0");
        JButton nextButton = new JButton("Next >");
        nextButton.setName("stdshowselectimages");
        nextButton.addActionListener(this);
        cbd2.add(nextButton, "5,0");
        proofingOptionMainPanel.add(cbd2, "1,19,4,19");


        return proofingOptionMainPanel;
    }


    /**
     * Address form shown in its own dialog when drop shipping is ticked. Text fields update the
     * order in memory, the state combo saves at once, and only Save & Close saves the whole form.
     */
    private JPanel buildDropShipPanel() {
        double TABLE_HEIGHT = 25;
        double TABLE_GAP = 20;
        double[][] pfMainSize =
                    {{10, 80, 65, 70, 120, TableLayout.FILL, 10},
                     {10, 45, TABLE_GAP, TABLE_HEIGHT,TABLE_GAP,TABLE_HEIGHT,TABLE_GAP, TABLE_HEIGHT,TABLE_GAP,TABLE_HEIGHT,TABLE_GAP,TABLE_HEIGHT, TableLayout.FILL, 30, 10}};
        JPanel dropShipPanel = new JPanel(new TableLayout(pfMainSize));
        String mainTitle = "<html><font size=5><b>Drop Shipping Information";
        if (SystemPreferences.isMacOs) {
            mainTitle = "<html><font size=4><b>Drop Shipping Information";
        }
        dropShipPanel.add(new JLabel(mainTitle), "1,1,5,1");
        dropShipPanel.add(new JLabel("<html><font size=4>Name :"), "1,3");
        JTextField name = new JTextField(currentOrder.getCustomerName());
        // Each drop-ship text field is tagged with the name its branch in `handleDocumentChange`
        // checks for.
        name.getDocument().putProperty("name","setdsname");
        name.getDocument().addDocumentListener(this);
        dropShipPanel.add(name, "2,3,5,3");

        dropShipPanel.add(new JLabel("<html><font size=4>Address 1 :"), "1,5");
        JTextField address1 = new JTextField(currentOrder.getDsAddress1());
        address1.getDocument().putProperty("name","setdsaddress1");
        address1.getDocument().addDocumentListener(this);
        dropShipPanel.add(address1, "2,5,5,5");

        dropShipPanel.add(new JLabel("<html><font size=4>Address 2 :"), "1,7");
        JTextField address2 = new JTextField(currentOrder.getDsAddress2());
        address2.getDocument().putProperty("name","setdsaddress2");
        address2.getDocument().addDocumentListener(this);
        dropShipPanel.add(address2, "2,7,5,7");

        dropShipPanel.add(new JLabel("<html><font size=4>City :"), "1,9");
        JTextField city = new JTextField(currentOrder.getDsCity());
        city.getDocument().putProperty("name","setdscity");
        city.getDocument().addDocumentListener(this);
        dropShipPanel.add(city, "2,9,5,9");

        dropShipPanel.add(new JLabel("<html><font size=4>State :"), "1,11");
        JComboBox stateComboBox = new JComboBox(MonthNames.getStates());
        // A blank first entry lets the state start unselected. Save & Close refuses that blank
        // value.
        stateComboBox.insertItemAt("", 0);
        stateComboBox.setName("dsstate");
        stateComboBox.addActionListener(this);
        stateComboBox.setSelectedItem(currentOrder.getDsState());
        dropShipPanel.add(stateComboBox, "2,11");


        dropShipPanel.add(new JLabel("<html><font size=4>Zip :"), "3,11,r");
        JTextField zip = new JTextField(currentOrder.getDsZip());
        zip.getDocument().putProperty("name","setdszip");
        zip.getDocument().addDocumentListener(this);
        dropShipPanel.add(zip, "4,11");


        double[][] cbd2tableSize = {{TableLayout.FILL,40, 5, 95, 5, 145},{TableLayout.FILL}};

        JPanel cbd2 = new JPanel(new TableLayout(cbd2tableSize));
        JButton cancelButton = new JButton("Cancel");
        // Cancel turns drop shipping off (which also saves and disposes this dialog) and unticks
        // the checkbox on the complete-order panel.
        cancelButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent ae) {
                disableDropShip();
                getDropShipCheckBox().setSelected(false);
            }
        });
        cbd2.add(cancelButton,"3,0");

        JButton saveButton = new JButton("Save & Close");
        saveButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent ae) {
                // An empty stored state blocks saving and keeps the dialog open. Otherwise the
                // order is saved and the dialog disposed, leaving drop shipping on.
                if ("".equals(currentOrder.getDsState())) {
                    SwingUtils.showMessageLater(getFrame(),
                                                "Please select a State",
                                                "Select State",
                                                JOptionPane.WARNING_MESSAGE);
                    return;
                }
                saveProofOrder();
                getDropShipDialog().dispose();
            }
        });
        cbd2.add(saveButton,"5,0");
        dropShipPanel.add(cbd2, "1,13,5,13");
        return dropShipPanel;
    }


    /**
     * Image step: the user picks one image group, sees its images, optionally crops, and for
     * portfolios picks a cover image. Next checks the group, warns when the last portfolio page is
     * not full, stores the group, and moves to the complete-order panel.
     */
    private JPanel buildSelectImagesPanel() {
        double TABLE_HEIGHT = 25;
        double TABLE_GAP = 10;
        double[][] pfMainSize =
                    {{10, 100, 50, 30, TableLayout.FILL, 30, 50, 100, 10},
                     {10, 45, TABLE_GAP, TABLE_HEIGHT, 8, TABLE_HEIGHT, 8, 20, 1, TableLayout.FILL, 35, 10, 25, 20, 30, 10}};
        JPanel selectImagesPanel = new JPanel(new TableLayout(pfMainSize));
        String mainTitle = "<html><font size=5><b>Proof Image Information";
        if (SystemPreferences.isMacOs) {
            mainTitle = "<html><font size=4><b>Proof Image Information";
        }
        selectImagesPanel.add(new JLabel(mainTitle), "1,1,7,1");
        selectImagesPanel.add(new JLabel("<html><font size=4>Select a group of images to order :"), "1,3,7,3");
        JLabel imagesInGroup = new JLabel("Images in group (0)");
        ArrayList orderableImageGroups = new ArrayList();
        // Groups with no images are left out, so every `ImageGroup` offered after the all-images
        // group has at least one image.
        Object[] _orderableImageGroups = project.getGroupsArray();
        for (int i=0; i<_orderableImageGroups.length;i++) {
            if (((ImageGroup)_orderableImageGroups[i]).getImageNames().size() > 0) {
                orderableImageGroups.add(((ImageGroup)_orderableImageGroups[i]));
            }
        }

        // Slot 0 holds a prompt string, slot 1 the all-images group, and the rest the non-empty
        // groups. For example, four groups with one empty give an array of 2 + 3 = 5.
        Object[] groupChoices = new Object[orderableImageGroups.size() + 2];
        groupChoices[0] = "Please Select A Group";
        groupChoices[1] = project.getAllImagesGroup();
        for (int i=0; i<orderableImageGroups.size();i++) {
            if (((ImageGroup)orderableImageGroups.get(i)).getImageNames().size() > 0) {
                groupChoices[i+2] = orderableImageGroups.get(i);
            }
        }
        String pleaseSelectAGroupFirst = "Please select a group first";
        String noCoverImage = "No cover image";

        final JComboBox coverImagesCombo = new JComboBox();
        JList imagesInGroupList = new JList();
        imagesInGroupList.setEnabled(false);
        JComboBox primaryImagesCombo = new JComboBox(groupChoices);


        // A reopened order re-selects its group and fills the count, the list and the cover combo.
        // No listener is attached yet, so this does not run the group handler.
        if (currentOrder.getGroup() != null) {
            primaryImagesCombo.setSelectedItem(currentOrder.getGroup());
            ArrayList images = currentOrder.getGroup().getImageNames();
            imagesInGroup.setText(new StringBuffer("Images in group (").append(images.size()).append(")").toString());
            ArrayList listViewContent = new ArrayList();
            for (Iterator i=images.iterator() ; i.hasNext(); ) {
                listViewContent.add(project.getImageById((String)i.next()).getName3());
            }
            imagesInGroupList.setListData(listViewContent.toArray());
            ArrayList coverImageOptions = new ArrayList(listViewContent);
            coverImagesCombo.setModel(new DefaultComboBoxModel(coverImageOptions.toArray()));
            // The cover combo always puts "No cover image" at index 0, ahead of the group's images
            // in group order. The cover handler below relies on that offset.
            coverImagesCombo.insertItemAt(noCoverImage, 0);
            // The stored cover is an image id, so it is checked against the group's ids and then
            // turned into a display name to select it. An id not in the group falls back to "No
            // cover image".
            if (images.contains(currentOrder.getCoverImage())) {
                String localId = currentOrder.getCoverImage();
                String imageName = project.getImageById(localId).getName3();
                coverImagesCombo.setSelectedItem(imageName);
            }
            else {
                coverImagesCombo.setSelectedIndex(0);
            }
        }
        else {
            coverImagesCombo.insertItemAt(pleaseSelectAGroupFirst, 0);
            coverImagesCombo.setSelectedItem(pleaseSelectAGroupFirst);
        }
        // Picking a group updates the order, the count label, the image list and the cover
        // choices. Picking the prompt string clears all of them and sets the order's group to
        // null.
        primaryImagesCombo.addActionListener(new ActionListener() {
            private final JComboBox groupChoices = primaryImagesCombo;
            private final JComboBox coverChoices = coverImagesCombo;
            private final JLabel countLabel = imagesInGroup;
            private final JList listView = imagesInGroupList;
            public void actionPerformed(ActionEvent act) {
                Object obj = groupChoices.getSelectedItem();
                if (!(obj instanceof ImageGroup)) {
                    currentOrder.setGroup((ImageGroup)null);
                    ((DefaultComboBoxModel)coverChoices.getModel()).removeAllElements();
                    coverChoices.insertItemAt(pleaseSelectAGroupFirst, 0);
                    coverChoices.setSelectedIndex(0);
                    countLabel.setText("Images in group (0)");
                    ArrayList emptyList = new ArrayList();
                    listView.setListData(emptyList.toArray());
                    return;
                }
                ImageGroup group = (ImageGroup)obj;
                ArrayList images = group.getImageNames();
                // Any template (composite) image in the group rejects the whole group. The combo
                // is reset to the order's current group and nothing else changes.
                for (Iterator i = images.iterator(); i.hasNext(); ) {
                    ImageData data = project.getImageById((String)i.next());
                    if (data.isTemplate()) {
                        SwingUtils.showMessageLater(getFrame(),
                                                    "<html>Warning: You have selected a group that has one or " +
                                                    "<p>more composite images in it. Unfortunately you cannot " +
                                                    "<p>have composite images in a proof order. Please go back " +
                                                    "<p>and remove the composite images from this group or " +
                                                    "<p>select a different group.",
                                                    "No Composites Please",
                                                    JOptionPane.WARNING_MESSAGE);
                        groupChoices.setSelectedItem(currentOrder.getGroup());
                        return;
                    }
                }

                countLabel.setText(new StringBuffer("Images in group (").append(images.size()).append(")").toString());
                ArrayList listViewContent = new ArrayList();
                for (Iterator i=images.iterator() ; i.hasNext(); ) {
                    listViewContent.add(project.getImageById((String)i.next()).getName3());
                }
                listView.setListData(listViewContent.toArray());

                // The group is stored only after the composite check passes, so a rejected group
                // never reaches the order.
                currentOrder.setGroup(group);
                ArrayList coverImageOptions = new ArrayList(listViewContent);
                coverChoices.setModel(new DefaultComboBoxModel(coverImageOptions.toArray()));
                coverChoices.insertItemAt(noCoverImage, 0);

                if (images.contains(currentOrder.getCoverImage())) {
                    coverChoices.setSelectedItem(project.getImageById(currentOrder.getCoverImage()).getName3());
                }
                else {
                    coverChoices.setSelectedIndex(0);
                }


            }
        });
        selectImagesPanel.add(primaryImagesCombo, "2,5,6,5");
        selectImagesPanel.add(imagesInGroup, "1,7,7,7");
        selectImagesPanel.add(new JScrollPane(imagesInGroupList), "1,9,7,9");

        JCheckBox cropCheckbox = new JCheckBox("<html>Crop images best fit around the first crop mask for each image (this includes rotation).");
        cropCheckbox.setName("cropimages");
        cropCheckbox.addActionListener(this);
        cropCheckbox.setSelected(currentOrder.isCropImages());
        selectImagesPanel.add(cropCheckbox, "1,10,7,10");

        // Records the portfolio cover as an image id, using the group currently selected in the
        // group combo.
        coverImagesCombo.addActionListener(new ActionListener() {
            private final JComboBox coverChoices = coverImagesCombo;
            private final JComboBox groupChoices = primaryImagesCombo;
            public void actionPerformed(ActionEvent ae) {
                int selectedIndex = coverChoices.getSelectedIndex();

                // While the combo shows the prompt, no group exists, so there is nothing to store.
                if (pleaseSelectAGroupFirst.equals((String)coverChoices.getSelectedItem())) {
                    return;
                }

                if (currentOrder.isProofBookOrder() && groupChoices.getSelectedItem() instanceof ImageGroup) {
                    ArrayList images = ((ImageGroup)groupChoices.getSelectedItem()).getImageNames();

                    String selectedLocalId = "";
                    if (selectedIndex != 0) {
                        // Index 0 is "No cover image" and stores "". Index k maps to the group's
                        // image k-1, so index 2 stores the id at position 1.
                        selectedLocalId = (String)images.get(selectedIndex - 1);
                    }
                    currentOrder.setCoverImage(selectedLocalId);

                }
            }
        });
        // The cover label and combo are only placed for portfolio orders. For other orders the
        // combo exists but is never shown.
        if (currentOrder.isProofBookOrder()) {
            selectImagesPanel.add(new JLabel("Cover image :"), "1,12,r,f");
            selectImagesPanel.add(coverImagesCombo, "2,12,6,12");
        }

        double[][] cbd2tableSize = {{TableLayout.FILL,80, 5, 95, 5, 105},{TableLayout.FILL}};
        JPanel cbd2 = new JPanel(new TableLayout(cbd2tableSize));
        JButton closeButton = new JButton("Close");
        closeButton.setName("close");
        closeButton.addActionListener(this);
        cbd2.add(closeButton,"1,0");
        JButton backButton = new JButton("< Back");
        backButton.setName("selectimagesback");
        backButton.addActionListener(this);
        cbd2.add(backButton,"3,0");
        JButton nextButton = new JButton("Next >");
        // Both the combo and the order must hold a group. So the prompt entry, or a group that was
        // cleared, shows a warning instead of advancing.
        nextButton.addActionListener(new ActionListener() {
            private final JComboBox groupChoices = primaryImagesCombo;
            public void actionPerformed(ActionEvent ae) {
                Object obj = groupChoices.getSelectedItem();
                if (obj instanceof ImageGroup && currentOrder.getGroup() != null) {
                    ImageGroup group = (ImageGroup)obj;
                    ArrayList images = group.getImageNames();
                    int currentTotal = images.size();
                    // Stays -1 when the stored images-per-page text is missing or not a number.
                    // That skips the page-fill check.
                    int imagesPerPage = -1;
                    try {
                        imagesPerPage = Integer.parseInt(currentOrder.getImagesPerPage());
                    }
                    catch (Exception e) {
                    }

                    if (imagesPerPage != -1 && currentOrder.isProofBookOrder()) {
                        // For 20 images at 6 per sheet, 20 % 6 = 2, so the last sheet has room for
                        // 6 - 2 = 4 more. The user is asked before continuing.
                        int remainder = currentTotal%imagesPerPage;
                        if (remainder != 0) {
                            int extra = imagesPerPage - remainder;
                            String message = new StringBuffer("<html>Please Note: There is room on the last page of the ").append("<p>proof portfolio for ").append(String.valueOf(extra)).append(" more images. Do you want ").append("<p>to continue?").toString();
                            String[] choices = new String[]{
                                "No",
                                "Yes"
                                };
                            int userChoice = JOptionPane.showOptionDialog(getFrame(),
                                     message,
                                     "Room for more",
                                     JOptionPane.YES_NO_OPTION,
                                     JOptionPane.INFORMATION_MESSAGE,
                                     null,
                                     choices,
                                     choices[1]);
                            // Index 0 of the choices array is "No", so that answer keeps the user
                            // on this panel to change the group.
                            if (userChoice == 0) {
                                return;
                            }
                        }
                    }
                    currentOrder.setGroup(group);
                    showPanel(buildCompleteOrderPanel());
                }
                else {
                    SwingUtils.showMessageLater(getFrame(),
                                                "<html>Please select a groups of images to order " +
                                                "<p>from the dropdown box.",
                                                "Select Group",
                                                JOptionPane.WARNING_MESSAGE);
                }
            }
        });
        cbd2.add(nextButton, "5,0");
        selectImagesPanel.add(cbd2, "1,14,7,14");

        return selectImagesPanel;
    }


    /**
     * Read-only HTML view of `currentOrder.describeOrder(true, …)`, one line per entry joined with
     * `<br>`. Its buttons save the text form to a file or close the summary dialog.
     */
    private JPanel buildSummaryPanel() {
        double[][] pfSummarySize =
            {{10, 0.5, 150, 30, 90, 0.5, 10},
             {10, 45, 15, TableLayout.FILL, 15, 30, 10}};
        JPanel summaryPanel = new JPanel(new TableLayout(pfSummarySize));
        summaryPanel.add(new JLabel("<html><font size=5><b>Order Summary"), "1,1,5,1");
        JEditorPane ordersTextArea = new JEditorPane("text/html", "");
        ordersTextArea.setEditable(false);
        StringBuffer sb = new StringBuffer("<html>");


        // The first argument is true here and false when writing the text file. The two callers
        // ask the order for its HTML and plain forms of the same summary.
        ArrayList summary = currentOrder.describeOrder(true, app.studioMode);
        for (Iterator i=summary.iterator(); i.hasNext();) {
            sb.append(new StringBuffer(String.valueOf((String)i.next())).append("<br>").toString());
        }

        ordersTextArea.setText(sb.toString());
        JScrollPane scrollPane = new JScrollPane(ordersTextArea);
        summaryPanel.add(scrollPane, "1,3,5,3");
        JButton saveTextButton = new JButton("Save To Text File");
        saveTextButton.setName("savetotextfile");
        saveTextButton.addActionListener(this);
        summaryPanel.add(saveTextButton, "2,5");
        JButton closeTextButton = new JButton("Close");
        closeTextButton.setName("closesummarydialog");
        closeTextButton.addActionListener(this);
        summaryPanel.add(closeTextButton, "4,5");
        return summaryPanel;
    }

    /**
     * The summary opens in its own dialog over the wizard. It is modal on every platform except
     * macOS.
     */
    private void showSummaryDialog() {
        boolean modalSummary = !SystemPreferences.isMacOs;
        summaryDialog = new JDialog(frame, "Proof Order Summary", modalSummary);
        summaryDialog.addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent we) {
                getSummaryDialog().dispose();
            }
        });
        summaryDialog.getContentPane().add(buildSummaryPanel());
        summaryDialog.setResizable(false);
        summaryDialog.setSize(400,410);
        summaryDialog.setLocationRelativeTo(frame);
        summaryDialog.setVisible(true);
    }


    /**
     * Writes the plain-text summary to a new `.txt` file chosen by the user. A missing name, a
     * folder, or a name that already exists each gives a warning and writes nothing.
     */
    private void saveSummaryToFile() {
        FileChooser summaryFd = new FileChooser(summaryFile);
        summaryFd.enableMultiSelection(false);
        int userChoice = summaryFd.showSaveDialog(getFrame());
        // A result of 0 is taken as the user approving the save, and any other result does
        // nothing.
        if (userChoice == 0) {
            File deFile = summaryFd.getSelectedFile();
            if (deFile == null) {
                SwingUtils.showMessageLater(getFrame(),
                                            "Please enter file name",
                                            "Please select the folder and enter a file name",
                                            JOptionPane.WARNING_MESSAGE);
                return;
            }
            // For a folder, and for an existing file below, the chosen path is kept in
            // `summaryFile` so the next chooser is built from it.
            if (deFile.isDirectory()) {
                SwingUtils.showMessageLater(getFrame(),
                                            "Please select a folder and enter a file name.",
                                            "File name",
                                            JOptionPane.WARNING_MESSAGE);
                this.summaryFile = deFile;
                return;
            }
            else {
                // A name without the suffix gets ".txt" added in the same folder. So "summary"
                // becomes "summary.txt", and "summary.txt" is left unchanged.
                if (!deFile.getAbsolutePath().endsWith(".txt")) {
                    deFile = new File(deFile.getParentFile(), new StringBuffer(String.valueOf(deFile.getName())).append(".txt").toString());
                }
                if (deFile.isFile() && deFile.exists()) {
                    SwingUtils.showMessageLater(getFrame(),
                                                "A file with this name already exists. Please enter a different name.",
                                                "File exists",
                                                JOptionPane.WARNING_MESSAGE);
                    this.summaryFile = deFile;
                    return;
                }
                else {
                    // Each summary line is written with a "\n" ending. A write failure shows an
                    // error, but the flush and close below still run on whatever was opened.
                    OutputStreamWriter out = null;
                    try {
                        out = new FileWriter(deFile);
                        for (Iterator i = currentOrder.describeOrder(false, app.studioMode).iterator(); i.hasNext();) {
                            String line = new StringBuffer(String.valueOf((String)i.next())).append("\n").toString();
                            out.write(line);
                        }

                    }
                    catch(Exception e) {
                        String msg = new StringBuffer("<html>There was a problem writing out the order ").append("<p>summary. Please try again. If this problem persists, ").append("<p>please report it to Northwind Imaging Inc.<p><p>").append(e.toString()).toString();
                        SwingUtils.showMessageLater(getFrame(),
                                               msg,
                                               "Error writing file",
                                               JOptionPane.ERROR_MESSAGE);
                    }
                    // Flush and close run in their own try, so a close failure is ignored after
                    // the error, if any, has already been shown.
                    try {
                        if (out != null) {
                            out.flush();
                            out.close();
                        }
                    }
                    catch (IOException iex) {
                    }
                }
            }
        }
    }


    /**
     * Final step: studio-only drop-ship and colour-correction options, a summary preview button,
     * and a choice between internet upload and compressed files limited to a size. Complete
     * validates the size and calls `submitOrder`.
     */
    private JPanel buildCompleteOrderPanel() {
        double TABLE_HEIGHT = 25;
        double TABLE_GAP = 10;


        double[][] pfMainSize;
        if (app.studioMode) {
            double[] columnSizes = {10, 0.5, 200, 0.5, 10};
            // Studio rows: drop-ship box at 3, colour correction at 5, preview button at 7,
            // transmit label at 9, transmit options at 10 (fills the space) and buttons at 12.
            double[] rowSizes = {
                10,
                45,
                TABLE_GAP,
                TABLE_HEIGHT,
                TABLE_GAP,
                30,
                TABLE_HEIGHT,
                30,
                32,
                TABLE_HEIGHT,
                TableLayout.FILL, 10, 30, 10};
            pfMainSize = new double[2][];
            pfMainSize[0] = columnSizes;
            pfMainSize[1] = rowSizes;
        }
        else {
            double[] columnSizes = {10, 0.5, 200, 0.5, 10};
            // Catalog rows: preview button at 3, transmit label at 5, transmit options at 6 (fills
            // the space) and buttons at 8.
            double[] rowSizes = {
                10,
                45,
                TABLE_GAP,
                30,
                TABLE_GAP,
                32,
                TableLayout.FILL, 10, 30, 10};
            pfMainSize = new double[2][];
            pfMainSize[0] = columnSizes;
            pfMainSize[1] = rowSizes;
        }

        JPanel completeOrderPanel = new JPanel(new TableLayout(pfMainSize));
        String titleString = "<html><font size=5><b>Complete Proof Order";
        if (SystemPreferences.isMacOs) {
            titleString = "<html><font size=4><b>Complete Proof Order";
        }
        completeOrderPanel.add(new JLabel(titleString), "1,1,3,1");

        if (app.studioMode) {
            dropShipCheckBox = new JCheckBox("<html>Ship this order directly to my customer");
            dropShipCheckBox.setName("dropshipcheckbox");
            dropShipCheckBox.addActionListener(this);
            dropShipCheckBox.setSelected(currentOrder.isDropShip());
            completeOrderPanel.add(dropShipCheckBox, "1,3,3,3");
            JCheckBox skipColorCorrection = new JCheckBox("<html>Please print files without additional color / density adjustments by the lab.");
            skipColorCorrection.setName("checkprintwithoutcorrection");
            skipColorCorrection.addActionListener(this);
            skipColorCorrection.setSelected(currentOrder.isSkipColorCorrection());
            completeOrderPanel.add(skipColorCorrection, "1,5,3,5");
        }
        JButton openOrderPreviewButton = new JButton("Preview Order Summary");
        openOrderPreviewButton.setName("showordersummarypreview");
        openOrderPreviewButton.addActionListener(this);
        if (app.studioMode) {
            completeOrderPanel.add(openOrderPreviewButton, "2,7");
            completeOrderPanel.add(new JLabel("<html><font size=4><b>Transmit Order Method :"), "1,9,3,9");
        }
        else {
            completeOrderPanel.add(openOrderPreviewButton, "2,3");
            completeOrderPanel.add(new JLabel("<html><font size=4><b>Transmit Order Method :"), "1,5,3,5");
        }

        double mainGap = 5;
        double fieldWidth = 200;
        double fieldHeight = 30;

        // On older Java or macOS the size field column is 240 wide instead of 200, and its
        // neighbour column 40 instead of 30.
        if (SystemPreferences.isJava13 || SystemPreferences.isMacOs) {
            fieldWidth = 240;
            fieldHeight = 40;
        }
        double[][] mainTableSize = {{mainGap, fieldWidth, 40, fieldHeight, TableLayout.FILL,mainGap},{mainGap, 40, 5, 15, 20, mainGap}};
        JPanel orderFormatPanel = new JPanel(new TableLayout(mainTableSize));
        // Defaults to 700 and is labelled MB. It is read only when the compressed-file option is
        // selected.
        JTextField sizeRestrictionField = new JTextField("700");
        orderFormatPanel.add(sizeRestrictionField, "2,4");
        sizeRestrictionField.setToolTipText("<html>The size of the media (storage device), you are going to put the order file on. " +
                                            "<p>We will create multiple order files if the size of " +
                                            "<p>the order will not fit on the size of the media you specify.");
        String[] restrictionTypes = {"Megabytes" ,"Gigabyte(s)"};
        JComboBox restrictionTypesCombo = new JComboBox(restrictionTypes);
        orderFormatPanel.add(new JLabel("MB"), "3,4");

        orderFormatPanel.add(new JLabel("       Make order files no bigger than: "), "1,4");

        ButtonGroup transmitGroup = new ButtonGroup();
        JRadioButton uploadInternet = new JRadioButton("Upload through the Internet.");
        // The two radio listeners keep the size field enabled only while compressed output is
        // chosen. Selecting internet upload disables it.
        uploadInternet.addActionListener(new ActionListener() {
            private final JTextField sizeInput = sizeRestrictionField;
            private final JRadioButton internetChoice = uploadInternet;

            public void actionPerformed(ActionEvent ae) {
                sizeInput.setEnabled(!internetChoice.isSelected());
            }
        });
        orderFormatPanel.add(uploadInternet, "1,1,4,1");
        transmitGroup.add(uploadInternet);

        JRadioButton outputCompressed = new JRadioButton("Output compressed order file(s) (to put on CD).");
        outputCompressed.addActionListener(new ActionListener() {
            private final JTextField sizeInput = sizeRestrictionField;
            private final JRadioButton discChoice = outputCompressed;

            public void actionPerformed(ActionEvent ae) {
                sizeInput.setEnabled(discChoice.isSelected());
            }
        });
        outputCompressed.setToolTipText("This option will output a compressed order file that you can put on a CD (or other storage device) to bring to your lab");
        orderFormatPanel.add(outputCompressed, "1,3,4,3");
        transmitGroup.add(outputCompressed);

        // Compressed output is the starting choice, so the size field starts enabled to match.
        outputCompressed.setSelected(true);
        sizeRestrictionField.setEnabled(true);
        if (app.studioMode) {
            completeOrderPanel.add(orderFormatPanel, "1,10,3,10");
        }
        else {
            completeOrderPanel.add(orderFormatPanel, "1,6,3,6");
        }
        double[][] cbd2tableSize = {{TableLayout.FILL,80, 5, 95, 5, 105},{TableLayout.FILL}};
        JPanel cbd2 = new JPanel(new TableLayout(cbd2tableSize));
        JButton closeButton = new JButton("Close");
        closeButton.setName("close");
        closeButton.addActionListener(this);
        cbd2.add(closeButton,"1,0");
        JButton backButton = new JButton("< Back");
        backButton.setName("backfromcreateorder");
        backButton.addActionListener(this);
        cbd2.add(backButton,"3,0");

        JButton completeButton = new JButton("Complete");
        completeButton.addActionListener(new ActionListener() {
            private final JRadioButton internetChoice = uploadInternet;
            private final JTextField sizeInput = sizeRestrictionField;
            public void actionPerformed(ActionEvent ae) {
                // Internet upload counts as unlimited and passes -1 without reading the field.
                // Otherwise a value such as "650" must parse as a whole number, and "650.5" or
                // "abc" gives an error and stays on this panel.
                boolean unlimited = internetChoice.isSelected();
                int maxSize = -1;
                if (!unlimited) {
                    try {
                        maxSize = Integer.parseInt(sizeInput.getText());
                    }
                    catch (NumberFormatException nfe) {
                        SwingUtils.showMessageLater(getFrame(),
                                                    "<html>Please use whole numbers only for the storage media size. " +
                                                    "<p>(No letters or decimal points)",
                                                    "Use whole numbers",
                                                    JOptionPane.ERROR_MESSAGE);
                        return;
                    }
                }
                submitOrder(unlimited, maxSize);
            }
        });

        cbd2.add(completeButton, "5,0");
        if (app.studioMode) {
            completeOrderPanel.add(cbd2, "1,12,3,12");
        }
        else {
            completeOrderPanel.add(cbd2, "1,8,3,8");
        }

        return completeOrderPanel;
    }

    /**
     * Replaces everything in the dialog's content pane with the given step panel and re-lays out
     * and repaints it. Each navigation builds a new panel, so no state lives in old widgets.
     */
    private void showPanel(JPanel newPanel){
        Container cp = frame.getContentPane();
        cp.setLayout(new BorderLayout());
        cp.removeAll();
        cp.add(newPanel, BorderLayout.CENTER);
        cp.invalidate();
        cp.validate();
        frame.repaint();
    }

    /**
     * Parses every file in the order directory into a `ProofOrder`. A file that throws is reported
     * on standard error and skipped, so one bad file does not hide the others.
     */
    private ArrayList loadExistingOrders() {
        ArrayList orders = new ArrayList();
        File[] orderFiles = getOrderDirectory().listFiles();
        // This local variable is not the field of the same name. Loading orders leaves the
        // wizard's current order untouched.
        ProofOrder currentOrder = null;
        for (int i=0;i<orderFiles.length;i++) {
            try {
                currentOrder = new ProofOrder(orderFiles[i], this);
                orders.add(currentOrder);
            }
            catch (Exception xe) {
                System.err.println(new StringBuffer("Could not open a proof order file ").append(xe).toString());
            }
        }
        return orders;
    }


    /**
     * Builds order details from the order's values (lab details in studio mode), fills in
     * drop-ship data when it is on, and starts submission on a new thread. That thread starts the
     * submitter or exporter and waits for it, then closes the wizard unless it reports failure.
     */
    private void submitOrder(boolean unlimited, int kitSize) {
        OrderDetails details = null;
        // Studio mode builds `LabOrderDetails`, which the cast in the studio branch below and the
        // one in `onOrderFileReady` depend on.
        if (app.studioMode) {
            details = new LabOrderDetails(currentOrder.getValues());
        }
        else {
            details = new OrderDetails(currentOrder.getValues());
        }
        if (currentOrder.isDropShip()) {
            details.setCustomerName(currentOrder.getDsAddress1());
            details.setCustomerEmail(currentOrder.getDsAddress2());
            details.setCustomerPhone(currentOrder.getDsCity());
            details.setOrderNumber(currentOrder.getCustomerName());
            details.setShippingAddress(currentOrder.getDsState());
            details.setBillingAddress(currentOrder.getDsZip());
        }
        if (!unlimited) {
            details.setPollIntervalMillis(kitSize);
        }
        if (app.studioMode) {
            // The cast holds because details was built as LabOrderDetails in this same mode
            // above.
            final LabProofSubmission submit = new LabProofSubmission(app, unlimited, (LabOrderDetails)details, frame, currentOrder);
            submit.addUploadListener(this);
            // The submitter is started and joined on a separate thread, so the Swing thread
            // returns at once while the work runs. This wizard registered itself as upload
            // listener just above.
            Thread asynchSubmit = new Thread(new Runnable() {
                public void run() {
                    submit.start();
                    try {
                        submit.join();
                    }
                    catch (Exception exc) {
                        String message = new StringBuffer("<html>There was an error creating your order. Please restart the ").append("<p>application and try again. If this problem persists, please ").append("<p>contact Northwind Imaging (see www.northwind-imaging.example for contact info) ").append("<p>and we will assist you in finding and fixing the problem. ").append("<p>Please reference the error : <p><p>").append(exc.toString()).toString();
                        SwingUtils.showMessageLater(getFrame(),
                                                    message,
                                                    "Could Not Create Proof Order!",
                                                    JOptionPane.ERROR_MESSAGE);
                    }
                    // The wizard closes only when the submitter did not fail. On failure it stays
                    // open so the user can try again.
                    if (!submit.hasFailed()) {
                        closeFrame();
                    }
                }
            });
            asynchSubmit.start();
        }
        else {
            try {
                // Only the exporter's construction can throw the `IOException` caught below. In
                // that case no thread starts and the wizard is closed after the error.
                final ProofOrderExporter exporter = new ProofOrderExporter(app, unlimited, details, frame, currentOrder);
                exporter.addUploadListener(this);
                Thread asychUpload = new Thread(new Runnable() {
                    public void run() {
                        exporter.start();
                        try {
                            exporter.join();
                        }
                        catch (Exception exc) {
                            String message = new StringBuffer("<html>There was an error creating your order. Please restart the ").append("<p>application and try again. If this problem persists, please ").append("<p>contact Northwind Imaging (see www.northwind-imaging.example for contact info) ").append("<p>and we will assist you in finding and fixing the problem. ").append("<p>Please reference the error : <p><p>").append(exc.toString()).toString();
                            SwingUtils.showMessageLater(getFrame(),
                                                        message,
                                                        "Could Not Create Proof Order!",
                                                        JOptionPane.ERROR_MESSAGE);
                        }
                        if (!exporter.hasFailed()) {
                            closeFrame();
                        }
                    }
                });
                asychUpload.start();
            }
            catch (IOException ioex) {
                String message = new StringBuffer("<html>There was an error creating your order. Please restart the ").append("<p>application and try again. If this problem persists, please ").append("<p>contact Northwind Imaging (see www.northwind-imaging.example for contact info) ").append("<p>and we will assist you in finding and fixing the problem. ").append("<p>Please reference the error : <p><p>").append(ioex.toString()).toString();
                SwingUtils.showMessageLater(frame,
                                            message,
                                            "Could Not Create Proof Order!",
                                            JOptionPane.ERROR_MESSAGE);
                this.closeWindow();
            }
        }
    }

    /**
     * Called once the order file is written. The wizard is hidden, the upload is started and the
     * dialog is disposed. In studio mode, details must be LabOrderDetails, as submitOrder
     * builds them.
     */
    public void onOrderFileReady(File orderFile, OrderDetails details) {
        // The dialog is hidden first and then disposed after the uploader has been started. The
        // uploader sends the file to the project's lab.
        this.frame.setVisible(false);
        if (app.studioMode) {
            LabOrderDetails studioDetails = (LabOrderDetails)details;
            LabProofUpload upload = new LabProofUpload(project.getLab(), app, orderFile, studioDetails);
            upload.start();
        }
        else {
            OrderUploader uploader = new OrderUploader(project.getLab(), app, orderFile);
            uploader.start();
        }

        closeWindow();
    }



    /**
     * Opens the drop-ship form over the wizard, modal except on macOS. Closing it with the window
     * control cancels drop shipping the same way as the Cancel button.
     */
    private void showDropShipDialog() {
        boolean modalDropShip = !SystemPreferences.isMacOs;
        dropShipDialog = new JDialog(frame, "Drop Ship Information", modalDropShip);
        dropShipDialog.addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent we) {
                disableDropShip();
                getDropShipCheckBox().setSelected(false);
                getDropShipDialog().dispose();
            }
        });
        dropShipDialog.getContentPane().add(buildDropShipPanel());
        dropShipDialog.setResizable(false);
        dropShipDialog.setSize(450,425);
        dropShipDialog.setLocationRelativeTo(frame);
        dropShipDialog.setVisible(true);
    }

    /**
     * Turns drop shipping off, saves, and disposes the drop-ship dialog if one was ever made. Both
     * Cancel and unticking the checkbox route here.
     */
    private void disableDropShip() {
        currentOrder.setDropShip(false);
        saveProofOrder();
        if (dropShipDialog != null) {
            dropShipDialog.dispose();
        }
    }


    /**
     * Lists the all-images group first and then every group from `getGroupsWithUngrouped` except
     * the one whose text is "Ungrouped". All other entries must be `ImageGroup`s for the cast.
     */
    private JComboBox buildGroupComboBox() {
        Object[] groupArray = project.getGroupsWithUngrouped();
        JComboBox groupCombo = new JComboBox();
        groupCombo.addItem(project.getAllImagesGroup());
        for (int i=0; i<groupArray.length; i++) {
            String groupName = groupArray[i].toString();
            if ("Ungrouped".equals(groupName)) {
                continue;
            }
            groupCombo.addItem((ImageGroup)groupArray[i]);
        }
        return groupCombo;
    }





    /**
     * All three document callbacks share one handler, which reads the field's whole text rather
     * than the change.
     */
    public void insertUpdate(DocumentEvent e) {
        handleDocumentChange(e);
    }
    public void removeUpdate(DocumentEvent e) {
        handleDocumentChange(e);
    }

    public void changedUpdate(DocumentEvent e) {
        handleDocumentChange(e);
    }

    /**
     * Copies the full text of the changed field into the order field chosen by the document's
     * "name" property. It does not save, so the value reaches disk only when a later action saves
     * the order.
     */
    private void handleDocumentChange(DocumentEvent e) {
        String name = (String)e.getDocument().getProperty("name");
        // Every document given this listener must carry a name property. An unnamed one fails here
        // on its first edit.
        if (name == null) {
            throw new NullPointerException("THE NAME OF A TEXT FIELD WAS NOT DEFINE FOR A DOCUMENT LISTENER");
        }
        String value = null;
        try {
            // Reading from 0 to the current length gives the whole content after the edit. So
            // typing "Smith" one key at a time ends with "Smith" stored.
            value = e.getDocument().getText(0, e.getDocument().getLength());
        }
        catch (BadLocationException ble) {
            SwingUtils.showMessageLater(frame,
                                        new StringBuffer("<html>There was a problem saving your preferences. ")
                                        .append("<p>Please notify Northwind Imaging of the folloing error : <p><p>")
                                        .append(ble).toString(),
                                        "Error",
                                        JOptionPane.ERROR_MESSAGE);
            return;
        }
        if (name.equals("participantslastnames")) {
            currentOrder.setLastNameOne(value);
        }
        else if (name.equals("participantslastnames2")) {
            currentOrder.setLastNameTwo(value);
        }
        else if (name.equals("eventcity")) {
            currentOrder.setPortCity(value);
        }
        else if (name.equals("eventtextline1")) {
            currentOrder.setPortTextLine1(value);
        }
        else if (name.equals("eventtextline2")) {
            currentOrder.setPortTextLine2(value);
        }
        else if (name.equals("eventtextline3")) {
            currentOrder.setPortTextLine3(value);
        }
        else if (name.equals("setdsname")) {
            currentOrder.setCustomerName(value);
        }
        else if (name.equals("setdsaddress1")) {
            currentOrder.setDsAddress1(value);
        }
        else if (name.equals("setdsaddress2")) {
            currentOrder.setDsAddress2(value);
        }
        else if (name.equals("setdscity")) {
            currentOrder.setDsCity(value);
        }
        // no need for dsstate since the combo box sets the value already
        else if (name.equals("setdszip")) {
            currentOrder.setDsZip(value);
        }
    }


    /**
     * Central handler for every control that registers `this`. It first handles the size choices
     * for the current mode, then dispatches on the component name. Each such control is given a
     * name, because the lookups call `equals` on it.
     */
    public void actionPerformed(ActionEvent ae) {
        String fieldName = ((Component)ae.getSource()).getName();
        String actionCommand = ae.getActionCommand();

        // Studio size buttons set a fixed size and clear the proof-book flag. The portfolio button
        // sets the size to "Portfolio" and sets the flag. Each choice saves at once.
        if (app.studioMode) {
            if (fieldName.equals("4x5proofs")) {
                currentOrder.setProofBookOrder(false);
                currentOrder.setOrderSize("4x5");
                saveProofOrder();
            }
            else if (fieldName.equals("3.5x5proofs")) {
                currentOrder.setProofBookOrder(false);
                currentOrder.setOrderSize("3.5x5");
                saveProofOrder();
            }
            else if (fieldName.equals("4x6proofs")) {
                currentOrder.setProofBookOrder(false);
                currentOrder.setOrderSize("4x6");
                saveProofOrder();
            }
            else if (fieldName.equals("5x7proofs")) {
                currentOrder.setProofBookOrder(false);
                currentOrder.setOrderSize("5x7");
                saveProofOrder();
            }
            else if (fieldName.equals("5x5proofs")) {
                currentOrder.setProofBookOrder(false);
                currentOrder.setOrderSize("5x5");
                saveProofOrder();
            }
            else if (fieldName.equals("portfolioproofs")) {
                currentOrder.setOrderSize("Portfolio");
                currentOrder.setProofBookOrder(true);
                saveProofOrder();
            }
        }
        else {
            // Catalog size buttons share this action command. Their name "4x5?12" is split at the
            // "?" into size "4x5" and catalog id "12", and the proof-book flag is cleared.
            if (actionCommand.equals("radioButton")) {
                String size = fieldName.substring(0, fieldName.indexOf("?"));
                String sizeId = fieldName.substring(fieldName.indexOf("?")+1);
                currentOrder.setOrderSize(size);
                currentOrder.setOrderSizeId(sizeId);
                currentOrder.setProofBookOrder(false);
                saveProofOrder();
            }
        }

        // common events for both studio and regular modes.
        if (fieldName.equals("close")) {
            closeWindow();
        }
        else if (fieldName.equals("buildpageone")) {
            showPanel(buildStartPanel());
        }
        else if (fieldName.equals("imagespersheet")) {
            JComboBox cb = (JComboBox)ae.getSource();
            String ipp = (String)cb.getSelectedItem();
            currentOrder.setImagesPerPage(ipp);
            saveProofOrder();
        }
        else if (fieldName.equals("proofbackgroundimage")) {
            // The combo holds display names, so the storage key is found by matching names across
            // the all-images group. With duplicate names the last match wins, and no match stores
            // "".
            JComboBox cb = (JComboBox)ae.getSource();
            String imageName = (String)cb.getSelectedItem();
            if (imageName != null) {
                String storageKey = "";
                ArrayList all = project.getAllImagesGroup().getImages();
                for (int i=0; i<all.size(); i++) {
                    if (imageName.equals(((ImageData)all.get(i)).getName3())) {
                        storageKey = ((ImageData)all.get(i)).getStorageKey();
                    }
                }
                currentOrder.setBackgroundImage(storageKey);
                saveProofOrder();
            }
        }
        else if (fieldName.equals("proofalbumoptions")) {
            JComboBox cb = (JComboBox)ae.getSource();
            String options = (String)cb.getSelectedItem();
            currentOrder.setAlbumOptions(options);
            saveProofOrder();
        }
        else if (fieldName.equals("proofprintfilenames")) {
            JCheckBox cb = (JCheckBox)ae.getSource();
            boolean printFileName = cb.isSelected();
            currentOrder.setPrintFilenames(printFileName);
            saveProofOrder();
        }
        else if (fieldName.equals("proofprintborder")) {
            JCheckBox cb = (JCheckBox)ae.getSource();
            boolean dropBorder = cb.isSelected();
            currentOrder.setImageBorder(dropBorder);
            saveProofOrder();
        }
        else if (fieldName.equals("proofshowpagetwo")) {
            showPanel(buildProofingOptionsPanel());
        }
        else if (fieldName.equals("showeventinformation")) {
            showPanel(buildEventInfoPanel());
        }
        else if (fieldName.equals("eventmonthofyear")) {
            JComboBox cb = (JComboBox)ae.getSource();
            String monthOfYear = (String)cb.getSelectedItem();
            currentOrder.setEventMonth(monthOfYear);
            saveProofOrder();
        }
        else if (fieldName.equals("eventdayofmonth")) {
            JComboBox cb = (JComboBox)ae.getSource();
            String dayOfMonth = (String)cb.getSelectedItem();
            currentOrder.setEventDay(dayOfMonth);
            saveProofOrder();
        }
        else if (fieldName.equals("eventyear")) {
            JComboBox cb = (JComboBox)ae.getSource();
            String year = (String)cb.getSelectedItem();
            currentOrder.setEventYear(year);
            saveProofOrder();
        }
        else if (fieldName.equals("eventstate")) {
            JComboBox cb = (JComboBox)ae.getSource();
            String state = (String)cb.getSelectedItem();
            currentOrder.setPortState(state);
            saveProofOrder();
        }
        else if (fieldName.equals("saveandclose")) {
            saveProofOrder();
            closeWindow();
        }
        else if (fieldName.equals("backtoportfoliooptions")) {
            saveProofOrder();
            showPanel(buildPortfolioOptionsPanel());
        }
        else if (fieldName.equals("saveordershowselectimages")) {
            saveProofOrder();
            showPanel(buildSelectImagesPanel());
        }
        else if (fieldName.equals("digitalframe")) {
            JComboBox cb = (JComboBox)ae.getSource();
            String frameType = (String)cb.getSelectedItem();
            currentOrder.setDigitalFrameType(frameType);
            saveProofOrder();
        }
        else if (fieldName.equals("stdinsertstudiologo")) {
            JCheckBox box = (JCheckBox)ae.getSource();
            boolean insertLogo = box.isSelected();
            currentOrder.setInsertStudioLogo(insertLogo);
            saveProofOrder();
        }
        else if (fieldName.equals("stdinsertfilename")) {
            JCheckBox box = (JCheckBox)ae.getSource();
            boolean insertFileName = box.isSelected();
            currentOrder.setInsertFileName(insertFileName);
            saveProofOrder();
        }
        else if (fieldName.equals("stdinsertproofwatermark")) {
            JCheckBox box = (JCheckBox)ae.getSource();
            boolean insertWatermark = box.isSelected();
            currentOrder.setInsertWaterMark(insertWatermark);
            saveProofOrder();
        }
        else if (fieldName.equals("stdlustrecoating")) {
            JCheckBox box = (JCheckBox)ae.getSource();
            boolean insertCoating = box.isSelected();
            currentOrder.setLustreCoating(insertCoating);
            saveProofOrder();
        }
        else if (fieldName.equals("stdsmallprinttexture")) {
            JCheckBox box = (JCheckBox)ae.getSource();
            boolean insertSmallPrintTexture = box.isSelected();
            currentOrder.setSmallPrintTexture(insertSmallPrintTexture);
            saveProofOrder();
        }
        else if (fieldName.equals("stdshowbuildpagetwo")) {
            showPanel(buildProofingOptionsPanel());
        }
        else if (fieldName.equals("stdshowselectimages")) {
            showPanel(buildSelectImagesPanel());
        }
        else if (fieldName.equals("dsstate")) {
            JComboBox box = (JComboBox)ae.getSource();
            String state = (String)box.getSelectedItem();
            currentOrder.setDsState(state);
            saveProofOrder();
        }
        else if (fieldName.equals("selectimagesback")) {
            // Back from the image step goes to event information for portfolios, or to per-print
            // options otherwise, mirroring the forward path.
            if (currentOrder.isProofBookOrder()) {
                showPanel(buildEventInfoPanel());
            }
            else {
                showPanel(buildProofOptionsPanel());
            }
        }
        else if (fieldName.equals("savetotextfile")) {
            saveSummaryToFile();
        }
        else if (fieldName.equals("closesummarydialog")) {
            summaryDialog.dispose();
        }
        else if (fieldName.equals("dropshipcheckbox")) {
            // Ticking drop shipping stores and saves it, then opens the address dialog. Unticking
            // goes through `disableDropShip`, which saves again and disposes any open dialog.
            boolean show = ((JCheckBox)ae.getSource()).isSelected();
            currentOrder.setDropShip(show);
            saveProofOrder();
            if (show) {
                showDropShipDialog();
            }
            else {
                disableDropShip();
            }
        }
        else if (fieldName.equals("checkprintwithoutcorrection")) {
            boolean skipColorCorrection = ((JCheckBox)ae.getSource()).isSelected();
            currentOrder.setSkipColorCorrection(skipColorCorrection);
            saveProofOrder();
        }
        else if (fieldName.equals("showordersummarypreview")) {
            showSummaryDialog();
        }
        else if (fieldName.equals("backfromcreateorder")) {
            showPanel(buildSelectImagesPanel());
        }
        else if (fieldName.equals("cropimages")) {
            boolean doCropping = ((JCheckBox)ae.getSource()).isSelected();
            currentOrder.setCropImages(doCropping);
            saveProofOrder();
        }
    }


    /**
     * The dialog's close control disposes it the same way as the Close buttons. None of the other
     * window events do anything.
     */
    public void windowClosing(WindowEvent we) {
        closeWindow();
    }
    public void windowOpened(WindowEvent we) {}
    public void windowIconified(WindowEvent we) {}
    public void windowDeiconified(WindowEvent we) {}
    public void windowDeactivated(WindowEvent we) {}
    public void windowClosed(WindowEvent we) {}
    public void windowActivated(WindowEvent we) {}

    private CustomDialog getFrame() {
        return frame;
    }

    /**
     * Null until `buildCompleteOrderPanel` runs in studio mode. The drop-ship dialog that calls
     * this can only be opened from that panel's checkbox, so the box is set by then.
     */
    private JCheckBox getDropShipCheckBox() {
        return dropShipCheckBox;
    }

    private JDialog getDropShipDialog() {
        return dropShipDialog;
    }

    private JDialog getSummaryDialog() {
        return summaryDialog;
    }

    private ImageProject getProject() {
        return project;
    }

    private ProofOrder getCurrentOrder() {
        return currentOrder;
    }

    /**
     * Called from the submit threads to end the wizard after a successful submission.
     */
    private void closeFrame() {
        closeWindow();
    }
}
