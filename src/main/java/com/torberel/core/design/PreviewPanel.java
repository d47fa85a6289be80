/*
 * Shows thumbnails of a folio in a one-column TableLayout. prepare sets the column and five row
 * sizes and creates the two labels. setFolio then drops any earlier images and lays out either the
 * sheet thumbnail alone or a cover and sheet pair. prepare has to run before setFolio, since
 * setFolio adds and removes the labels that prepare creates.
 */
package com.torberel.core.design;

import info.clearthought.layout.TableLayout;

import java.awt.image.BufferedImage;

import javax.swing.ImageIcon;
import javax.swing.JLabel;

import com.torberel.core.ui.FormPanel;

public final class PreviewPanel extends FormPanel {
    private static final long serialVersionUID = 0;

    /**
     * The rightImage.
     */
    private BufferedImage rightImage = null;

    /**
     * The left image.
     */
    private BufferedImage leftImage = null;

    /**
     * The right icon.
     */
    private ImageIcon rightIcon = null;

    /**
     * The left icon.
     */
    private ImageIcon leftIcon = null;

    /**
     * The label for the left image.
     */
    private JLabel leftLabel = null;
    /**
     * The label for the right image.
     */
    private JLabel rightLabel = null;

    /**
     * The folio.
     */
    private FolioLayout folio = null;

    public PreviewPanel() {
    }

    public boolean prepare() {
        // -1.0 fills the remaining space, -2.0 uses the preferred size
        setColumnSize(0, TableLayout.FILL);
        // The rows split as a quarter, preferred height, half, preferred height and a quarter of
        // the leftover space, which centres the two preferred rows with a wide gap between them.
        setRowSize(0, 0.25);
        setRowSize(1, TableLayout.PREFERRED);
        setRowSize(2, 0.5);
        setRowSize(3, TableLayout.PREFERRED);
        setRowSize(4, 0.25);

        leftLabel = new JLabel();
        rightLabel = new JLabel();

        if (leftLabel != null && rightLabel != null)
            return true;
        else
            return false;
    }

    public boolean release() {
        boolean ok = false;

        leftLabel = null;
        rightLabel = null;

        return ok;
    }

    /**
     * Sets the folio.
     */
    public void setFolio(FolioLayout folio) {
        this.folio = folio;

        // An icon is only ever set together with its image, so a non-null icon means there is an
        // image to flush before the old label is taken off the panel.
        if (rightIcon != null) {
            rightImage.flush();
            rightImage = null;

            remove(rightLabel);
            rightIcon = null;
        }

        if (leftIcon != null) {
            leftImage.flush();
            leftImage = null;

            remove(leftLabel);
            leftIcon = null;
        }

        // Without a cover only the sheet is shown, in cell "2,0" in TableLayout's column,row form.
        // In this branch the stored image is the scaled copy.
        if (this.folio.getCoverThumb() == null) {
            setSizeAt(0, 0.25);
            setSizeAt(1, 0.25);
            setSizeAt(2, TableLayout.PREFERRED);
            setSizeAt(3, 0.25);
            setSizeAt(4, 0.25);

            add(rightLabel, "2,0");
            rightImage = scaleImage(this.folio.getSheetThumb(), 180.0);
            rightIcon = new ImageIcon(rightImage);
            rightLabel.setIcon(rightIcon);
            validate();
        } else {
            setSizeAt(0, 0.25);
            setSizeAt(1, TableLayout.PREFERRED);
            setSizeAt(2, 0.5);
            setSizeAt(3, TableLayout.PREFERRED);
            setSizeAt(4, 0.25);

            add(leftLabel, "1,0,c,c");
            add(rightLabel, "3,0,c,c");
            // Here the fields keep the folio's own thumbnails and only the icons get scaled
            // copies, so the next setFolio flushes the folio's thumbnails themselves.
            leftImage = this.folio.getCoverThumb();
            leftIcon = new ImageIcon(scaleImage(leftImage, 180.0));
            leftLabel.setIcon(leftIcon);
            rightImage = this.folio.getSheetThumb();
            rightIcon = new ImageIcon(scaleImage(rightImage, 180.0));
            rightLabel.setIcon(rightIcon);
            validate();
        }
    }
}
