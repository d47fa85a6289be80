/*
 * Modal dialog for choosing how an album is printed, then printing or previewing it. The combo
 * boxes and check boxes write the imageSize, showStructure, printNames and whiteMats fields
 * through static helper methods. The Print and Print Preview buttons read those fields when
 * pressed and pass them to a new AlbumPrintJob, with 150 for printing and 72 for preview. The
 * constructor builds the layout, centers the dialog over the album's main window and shows it;
 * because the dialog is modal, the constructor returns only after it closes.
 */
package com.torberel.client.album;

import com.torberel.utils.PrintPreviewDialog;
import com.torberel.utils.ResourceLoader;
import com.torberel.utils.SystemPreferences;
import info.clearthought.layout.TableLayout;

import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;

class PrintAlbumDialog extends JDialog {
    private JLabel imageLabel = null;
    private JLabel descriptionLabel = null;
    private AlbumPanel album = null;
    /**
     * Starts at 110 with Structure4.gif shown; these defaults must agree with the first entry of
     * sizeOptions, since changeSize runs only from the combo listener.
     */
    private int imageSize = 110;
    final String[] sizeOptions = {"Thumbnails", "Medium", "Large"};
    /**
     * The check boxes start unchecked and the structure combo starts on Album Layout, matching
     * these false defaults.
     */
    private boolean whiteMats = false;
    private boolean showStructure = false;
    private boolean printNames = false;
    private final String structureDescription = "<html><font size=4><b><u>Description</u></b></font><p>The album structure shows the mats, their layout id's, the location of the images, and the corresponding image names.";
    private final String layoutDescription = "<html><font size=4><b><u>Description</u></b></font><p>The album layout prints the album mats and their images as they are shown in Album Builder.";

    public PrintAlbumDialog(AlbumPanel albumPanel, JFrame parent) {
        super(parent, "Print Album", true);
        album = albumPanel;
        buildUi();
    }

    private void buildUi() {
        double sp = 10, lp = 120;
        final JComboBox sizeCombo, structureCombo;
        JButton printButton, closeButton, previewButton;

        // Outer TableLayout: columns alternate 10-pixel gaps with content widths. Row 1 holds the
        // option bar, row 3 (200 high) the sample image and description, rows 5 and 6 the check
        // boxes, and row 8 the buttons.
        double[][] size1 = {{sp, 75, sp, lp, sp, 75, sp, 115, sp}, {sp, 25, sp, 200, sp, 25, 25, 2, 28, sp}};
        getContentPane().setLayout(new TableLayout(size1));

        final String optionOne = "Album Layout", optionTwo = "Album Structure";
        
        
        double left = 80, right = 115;
        // On macOS the label columns narrow to 65 and the last column widens to 145.
        if (SystemPreferences.isMacOs) {
            left = 65;
            right = 145;
        }

        double size[][] = {{0, left, sp, 110, sp, left, sp, right, 0}, {25}};
        JPanel matSelect = new JPanel();
        matSelect.setLayout(new TableLayout(size));

        // Constraints are column,row with optional alignment, or a column,row to column,row span;
        // the size combo spans columns 2 to 4, which is 10+110+10 pixels.
        matSelect.add(new JLabel("Size : "), "1,0,r,f");
        sizeCombo = new JComboBox(sizeOptions);
        sizeCombo.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent event) {
                applySizeChoice(PrintAlbumDialog.this, (String) sizeCombo.getSelectedItem());
            }
        });
        matSelect.add(sizeCombo, "2,0,4,0");
        matSelect.add(new JLabel("Print : "), "5,0,r,f");
        String[] sections = {optionOne, optionTwo};
        structureCombo = new JComboBox(sections);
        structureCombo.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent event) {
                // Only two items exist, so anything other than Album Layout means Album Structure.
                if (structureCombo.getSelectedItem().equals(optionOne)) {
                    selectAlbumLayout(PrintAlbumDialog.this);
                } else {
                    selectAlbumStructure(PrintAlbumDialog.this);
                }
            }
        });
        matSelect.add(structureCombo, "6,0,7,0");
        getContentPane().add(matSelect, "0,1,8,1");

        imageLabel = new JLabel(ResourceLoader.loadImageIcon("Structure4.gif"));
        getContentPane().add(imageLabel, "1,3,5,3");

        descriptionLabel = new JLabel(layoutDescription);
        getContentPane().add(descriptionLabel, "7,3");

        final JCheckBox temp = new JCheckBox("Print image names on the mats");
        temp.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent event) {
                setPrintNames(PrintAlbumDialog.this, temp.isSelected());
            }
        });
        getContentPane().add(temp, "1,5,7,5");

        final JCheckBox temp2 = new JCheckBox("Print white mats (to save ink)");
        temp2.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent event) {
                setWhiteMats(PrintAlbumDialog.this, temp2.isSelected());
            }
        });
      
        getContentPane().add(temp2, "1,6,7,6");

        printButton = new JButton("Print");
        printButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent event) {
                startPrint();
            }
        });
        getContentPane().add(printButton, "1,8");
        

        previewButton = new JButton("Print Preview");
        previewButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent event) {
                showPrintPreview();
            }
        });
        getContentPane().add(previewButton, "3,8");

        closeButton = new JButton("Close");
        closeButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent event) {
                closeFromButton(PrintAlbumDialog.this);
            }
        });
        getContentPane().add(closeButton, "5,8");

        setSize(440, 372);
        this.setTitle("Print Album");
        this.setResizable(false);

        // Centers on the main window: with the window at x 0 and 1000 wide, x becomes 500 - 440/2
        // = 280. y is computed the same way.
        Rectangle rec = album.mainWindow.getBounds();
        setLocation((int)(rec.getX()+rec.getWidth()/2 - getSize().getWidth()/2), (int)(rec.getY()+rec.getHeight()/2 - getSize().getHeight()/2));
        getContentPane().validate();
        // The dialog is modal, so this call blocks until it is closed.
        setVisible(true);
    }

    private void showLayoutDescription() {
        descriptionLabel.setText(layoutDescription);
        showStructure = false;
    }

    private void showStructureDescription() {
        descriptionLabel.setText(structureDescription);
        showStructure = true;
    }

    private void closeWindow() {
        dispose();
    }

    private void changeSize(String label) {
        // Medium gives 200 with Structure2.gif, and any label other than Thumbnails or Medium
        // falls through to 300 with Structure1.gif.
        if (label.equals(sizeOptions[0])) { 
            imageSize = 110;
            imageLabel.setIcon(ResourceLoader.loadImageIcon("Structure4.gif"));
        } else if (label.equals(sizeOptions[1])) {
            imageSize = 200;
            imageLabel.setIcon(ResourceLoader.loadImageIcon("Structure2.gif"));
        } else {
            imageSize = 300;
            imageLabel.setIcon(ResourceLoader.loadImageIcon("Structure1.gif"));
        }

        repaint();
    }

    /**
     * Options are read when this runs, so changing them afterwards does not affect a job already
     * created.
     */
    public void startPrint() {
        (new AlbumPrintJob(album, imageSize, whiteMats, showStructure, printNames, 150,this)).start();
    }

    public void showPrintPreview() {
        // Uses the same options as startPrint but with 72 instead of 150, and hands the job to the
        // preview dialog through setPageable.
        AlbumPrintJob job = new AlbumPrintJob(album, imageSize, whiteMats, showStructure, printNames, 72,this);
        new PrintPreviewDialog(
                this, PrintPreviewDialog.MODE_CLOSE).setPageable(
                job);
    }

    /**
     * Package-level entry points used by the anonymous listeners; each forwards to the matching
     * private method or field of the given dialog.
     */
    static void applySizeChoice(PrintAlbumDialog dialog, String label) {
        dialog.changeSize(label);
    }

    static void selectAlbumLayout(PrintAlbumDialog dialog) {
        dialog.showLayoutDescription();
    }

    static void selectAlbumStructure(PrintAlbumDialog dialog) {
        dialog.showStructureDescription();
    }

    static void setPrintNames(PrintAlbumDialog dialog, boolean selected) {
        dialog.printNames = selected;
    }

    static void setWhiteMats(PrintAlbumDialog dialog, boolean selected) {
        dialog.whiteMats = selected;
    }

    static void closeFromButton(PrintAlbumDialog dialog) {
        dialog.closeWindow();
    }

}
