package com.torberel.client.album;

import com.torberel.utils.ImageData;
import com.torberel.utils.PrintSize;
import com.torberel.utils.SystemPreferences;

import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

import info.clearthought.layout.TableLayout;

/**
 * Dialog that lets the user correlate a required album size with an order
 * size offered by the lab, then carries out the pending image action.
 */
public class CorrelateSizeDialog extends JPanel {

    /**
     * Values accepted for action. commitAction compares them with equals, and any other value only
     * hides the dialog.
     */
    public static final String ADD_IMAGE = "AddImage";
    public static final String MOVE_IMAGE = "MoveImage";
    public static final String SWAP_IMAGE = "SwapImage";
    public static final String REPLACE_IMAGES = "ReplaceImages";

    private JPanel contentPanel = null;
    public AlbumPanel albumData = null;
    private ImageData image = null;
    private String sideKey = null;
    private String sizeKey = null;
    private Map correlations = null;
    private String action = null;
    public JDialog dialog;
    public String mode = null;
    private String albumSize = null;
    public String orderSize = null;
    private final String placeholder = "Select..";
    private JTextField albumSizeField = null;
    private boolean remembered = false;
    private JComboBox orderSizeCombo = null;
    private MatPage pageCanvas = null;
    private ArrayList layouts = null;
    private Object[] imageArgs = null;

    /**
     * Constructs a CorrelateSizeDialog with the specified parameters and builds
     * its contents accordingly.
     * 
     * @param pageCanvas
     *            the page the action is carried out on
     * @param albumData
     *            the album panel holding the correlations
     * @param albumSize
     *            the album size to correlate
     * @param image
     *            the image being placed
     * @param side
     *            the side key passed on with the image
     * @param annotationKey
     *            the size key passed on with the selection
     * @param action
     *            the constant type action that must be carried out on the
     *            image once the mapping has been completed
     * @param imageArgs
     *            the information required to carry out the action specified
     *            once the mapping has been completed
     */
    public CorrelateSizeDialog(MatPage pageCanvas, AlbumPanel albumData, String albumSize, ImageData image,
            String side, String annotationKey, String action, Object[] imageArgs) {
        this.image = image;
        this.sizeKey = annotationKey;
        this.action = action;
        this.imageArgs = imageArgs;
        this.sideKey = side;
        this.pageCanvas = pageCanvas;
        this.albumData = albumData;
        this.correlations = this.albumData.getCorrelations();
        this.layouts = (ArrayList) this.albumData.getImageList();
        this.albumSize = albumSize;
        // Where the dialog is modal, setVisible(true) in createDialog blocks. This constructor
        // then returns only after OK or Cancel has hidden the dialog.
        createDialog();
    }

    private void createDialog() {
        // The dialog is not modal on Mac
        boolean modal = true;
        // On Mac the constructor returns at once, and the action runs later from the button
        // handlers.
        if (SystemPreferences.isMacOs)
            modal = false;

        if (!albumData.mainWindow.getAlbumPanel().isFullScreen())
            dialog = new JDialog(albumData.mainWindow, "Correlate Print Sizes", modal);
        else
            dialog = new JDialog(albumData.mainWindow.getAlbumPanel().getDesignerFrame(), "Correlate Print Sizes", modal);
        dialog.setSize(new Dimension(325, 225));
        // Closing the window goes through cancel, so a pending image replacement still runs
        // without the image.
        dialog.addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent e) {
                cancel();
            }
        });
        // Position the dialog relative to the owner frame
        Rectangle ownerBounds = null;
        if (!albumData.mainWindow.getAlbumPanel().isFullScreen()) {
            ownerBounds = albumData.mainWindow.getBounds();
        } else {
            ownerBounds = albumData.mainWindow.getAlbumPanel().getDesignerFrame().getBounds();
        }
        // Puts the dialog's top-left 155 px left of and 175 px above the owner's center. An owner
        // at (100, 50) sized 1000x800 gives (445, 275).
        dialog.setLocation((int) ((ownerBounds.getWidth() / 2) - 155 + ownerBounds.getX()), (int) ((ownerBounds
                .getHeight() / 2) - 175 + ownerBounds.getY()));
        // Content must exist before setVisible, which blocks for a modal dialog.
        buildContent();
        dialog.getContentPane().add(contentPanel);
        dialog.setVisible(true);
    }

    private void buildContent() {
        contentPanel = new JPanel();

        // Define the layout
        double border = 15;
        double buffer = 45;
        if (SystemPreferences.isMacOs)
            buffer = 55;
        // Column 3 is the gap between the two size fields and is widened to 55 on Mac. Rows with
        // height 0 are empty spacers.
        double[][] size = { { border, 40, 20, buffer, 30, 15, 80, 15, 45 },
                { border, 65, 15, 25, 5, 0, 5, 0, 6, 1, 5, 25, border } };
        contentPanel.setLayout(new TableLayout(size));

        String message = "<html>"
                + "Please select an Order Size offered by your lab, shown on the right, to correlate with the required Album Size shown on the left.";
        JLabel label = new JLabel(message);
        contentPanel.add(label, "1,1,8,1");

        mode = "correlate";

        label = new JLabel("Album Size");
        contentPanel.add(label, "2,2,3,2");
        label = new JLabel("Order Size");
        contentPanel.add(label, "6,2");

        // Show the album size with the smaller whole dimension first
        String dimensions = albumSize;
        // Expects "WxH" with numeric parts, and a string without "x" throws from substring.
        // Truncated values are compared, so "8.5x8" stays as is while "10x8" shows as "8x10". Only
        // the displayed text changes; albumSize keeps its order.
        if (dimensions != null) {
            int xIndex = dimensions.indexOf("x");
            int width = (int) Double.parseDouble(dimensions.substring(0, xIndex));
            int height = (int) Double.parseDouble(dimensions.substring(xIndex + 1));
            if (height < width) {
                dimensions = dimensions.substring(xIndex + 1) + "x" + dimensions.substring(0, xIndex);
            }
        }
        albumSizeField = new JTextField(dimensions);
        albumSizeField.setEditable(false);
        contentPanel.add(albumSizeField, "2,3,3,3");

        // Get the combo choices w/ available page sizes
        ArrayList sizeLayouts = albumData.mainWindow.getProject().getSizeLayouts();
        // Fills choices back to front, so the last size layout is listed first: layouts A, B, C
        // give C, B, A.
        String[] choices = new String[sizeLayouts.size()];
        int i = sizeLayouts.size() - 1;
        for (Iterator iter = sizeLayouts.iterator(); iter.hasNext(); i--) {
            PrintSize size_ = (PrintSize) iter.next();
            choices[i] = size_.formatDimensions();
        }

        orderSizeCombo = new JComboBox(choices);
        // The placeholder sits at index 0, and applySelection refuses it until a real size is
        // picked.
        orderSizeCombo.insertItemAt(placeholder, 0);
        orderSizeCombo.setSelectedIndex(0);
        orderSizeCombo.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent ae) {
                orderSize = (String) orderSizeCombo.getSelectedItem();
            }
        });

        contentPanel.add(orderSizeCombo, "6,3,7,3");

        // Needed because setSelectedIndex(0) ran before the listener was added. Without it
        // orderSize stays null and applySelection throws on equals.
        orderSize = placeholder;

        label = new JLabel("     =");
        contentPanel.add(label, "4,3,5,3");

        JButton cancelBtn = new JButton("Cancel");
        cancelBtn.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent ae) {
                cancel();
            }
        });
        contentPanel.add(cancelBtn, "2,11,4,11");

        JButton selectBtn = new JButton("OK");
        selectBtn.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent ae) {
                applySelection();
            }
        });
        contentPanel.add(selectBtn, "6,11,7,11");

        contentPanel.validate();
    }

    /**
     * Reuses the dialog for another album size. The text is shown as given, without the
     * smaller-first reordering done in buildContent, and the selection goes back to the
     * placeholder.
     */
    public void reopen(String size, Map values) {
        albumSize = size;
        albumSizeField.setText(size);
        orderSizeCombo.setSelectedIndex(0);
        orderSize = placeholder;
        dialog.setVisible(true);
    }

    /**
     * Takes the current dialog selection, asks whether the user wants this
     * correlation saved, and then proceeds to the action passed.
     */
    private void applySelection() {
        // Use optionPane to give a yes to remember
        if (!orderSize.equals(placeholder)) {
            // Normalized first, so both the remembered correlation and putUncorrelated get the
            // order size in the album's orientation.
            normalizeSelection();
            Object[] options = { "No", "Yes" };
            // Returns an index into options. Closing the prompt gives -1, which is treated like
            // No; Yes is the default button.
            int n = JOptionPane.showOptionDialog(this.dialog,
                    "<html>" + "<p>Remember your selection for the next time?", "Remember Selection?",
                    JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE, null, options, options[1]);

            // "Yes" is the second option
            if (n == 1) {
                // Save the correlation for next time
                saveCorrelation();
            }
            // Record the correlation and commit the action originally
            // sought by the user
            this.albumData.putUncorrelated(this.orderSize, this.sideKey, this.sizeKey);
            // The correlation is recorded and the action carried out whether or not the user chose
            // to remember it.
            commitAction();
        } else {
            // User has not made a selection yet, throw error message...
            JOptionPane.showMessageDialog(dialog, "Please select an Order Size to correlate with the Album Size.",
                    "Please Select", JOptionPane.WARNING_MESSAGE);
        }
    }

    /**
     * Swaps the orientation of orderSize to match a landscape album size,
     * writing whole numbers without a decimal place.
     */
    private void normalizeSelection() {
        // Both sizes must be "WxH" with numeric parts. Only a landscape album with a portrait or
        // square order size is rewritten: album "10x8" with order "8.0x12.0" gives "12x8".
        // Otherwise orderSize stays exactly as selected.
        double w1 = Double.parseDouble(albumSize.substring(0, albumSize.indexOf("x")));
        double h1 = Double.parseDouble(albumSize.substring(albumSize.indexOf("x") + 1));
        double w2 = Double.parseDouble(orderSize.substring(0, orderSize.indexOf("x")));
        double h2 = Double.parseDouble(orderSize.substring(orderSize.indexOf("x") + 1));
        if ((w1 / h1) > 1 && (w2 / h2) <= 1) {
            int intW2 = (int) w2;
            int intH2 = (int) h2;
            String width = null;
            String height = null;
            // Whole values are written without ".0", so 10.0 becomes "10" while 8.5 stays "8.5".
            if (intW2 == w2)
                width = String.valueOf(intW2);
            else
                width = String.valueOf(w2);
            if (intH2 == h2)
                height = String.valueOf(intH2);
            else
                height = String.valueOf(h2);
            orderSize = height + "x" + width;
        }
    }

    /**
     * Relays the information back to the page so the action can continue
     * with its image.
     */
    private void commitAction() {
        // An unrecognised action carries nothing out and only hides the dialog.
        if (this.action.equals(ADD_IMAGE))
            pageCanvas.setImage(image, sideKey);
        else if (this.action.equals(MOVE_IMAGE))
            pageCanvas.setChoices(this.imageArgs);
        else if (this.action.equals(SWAP_IMAGE))
            pageCanvas.setOptions(this.imageArgs);
        else if (this.action.equals(REPLACE_IMAGES))
            pageCanvas.setValues(this.imageArgs);
        // Hiding comes after the page has received the action, and it releases a blocked modal
        // setVisible.
        dialog.setVisible(false);
    }

    private void saveCorrelation() {
        // The key is albumSize in its passed order, and the value is the normalized order size.
        this.correlations.put(this.albumSize, this.orderSize);
        this.albumData.setImageData(this.correlations, this.layouts);
        this.albumData.saveCorrelations();
        // The stored map is loaded again and written back with the same pair, so the album file
        // holds it as well.
        Map styles = albumData.loadCorrelations();
        styles.put(this.albumSize, this.orderSize);
        AlbumStorage.saveKeyValueMap(styles, this.albumData.getAlbumFile());
    }

    /**
     * Closes the dialog. When images were being replaced, the image is first
     * taken back out of the arguments and the replacement is carried out
     * without it.
     */
    public void cancel() {
        // imageArgs[0] must be an ArrayList. The image is taken out of it, and the replacement
        // still runs for the remaining entries.
        if (action.equals(REPLACE_IMAGES)) {
            ((ArrayList) imageArgs[0]).remove(this.image);
            pageCanvas.setValues(imageArgs);
            dialog.setVisible(false);
        } else
            dialog.setVisible(false);
    }
}
