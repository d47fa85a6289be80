/*
 * Shows a modal dialog in which the user turns a preview of an image item's stored picture until
 * it matches the current high-resolution file, then applies that turn. The constructor builds the
 * panel and opens the dialog, so it returns only after the dialog is disposed; callers then read
 * confirmed and getRotatedFile. The rotate buttons update the rotation field, the left preview and
 * its size label. On OK, EDITOR_MODE records quarter-turn events on the image item through rotate,
 * which also patches project templates. ORDER_MODE instead writes a turned full-size JPEG under
 * the data root. Closing the window takes the cancel path.
 */
package com.torberel.client;

import com.torberel.utils.ImageData;
import com.torberel.utils.ImageUtils;
import com.torberel.utils.ResourceLoader;
import com.torberel.utils.SwingUtils;
import com.torberel.utils.SystemPreferences;
import com.torberel.utils.XmlUtils;

import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.StringReader;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.WindowConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import info.clearthought.layout.TableLayout;

import org.apache.crimson.tree.XmlDocument;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class ImageRotationPanel extends JPanel implements ActionListener, WindowListener {
    private ImageData imageItem = null;
    private ImagePanel originalPanel = null;
    private ImagePanel currentPanel = null;
    private Window owner = null;
    private JDialog dialog = null;
    private JPanel sizePanel = null;
    private JLabel sizeLabel = null;
    /**
     * Size shown under the left preview; it starts at the recorded original size and has its width
     * and height swapped on every quarter turn.
     */
    private Dimension imageSize = null;
    private JButton rotateLeftButton = null;
    private JButton rotateRightButton = null;
    private JButton cancelButton = null;
    private JButton okButton = null;
    /**
     * Full-resolution image loaded from the original file; it is flushed and set to null on
     * cancel, on OK, and after a memory failure.
     */
    private BufferedImage fullImage = null;
    private File rotatedFile = null;
    /**
     * Net turn chosen by the user in degrees, in steps of 90 and kept within -90..180 by the
     * wrapping in actionPerformed.
     */
    private int rotation = 0;
    private int orderType = -1;

    public static final int EDITOR_MODE = 0;
    public static final int ORDER_MODE = 1;

    /**
     * Read by the caller after the constructor returns: true only once OK was pressed, false after
     * a confirmed cancel.
     */
    public boolean confirmed = false;

    /**
     * owner must be a Frame or a Dialog, because buildLayout casts it to one of them. orderType
     * must be EDITOR_MODE or ORDER_MODE, since only those two values create the cancel button.
     */
    public ImageRotationPanel(Window owner, ImageData imageItem, int orderType) {
        this.owner = owner;
        this.imageItem = imageItem;
        this.orderType = orderType;
        buildLayout();
    }

    private void buildLayout() {
        if (owner instanceof Frame) {
            dialog = new JDialog((Frame) owner, "Image Sizes Do Not Match", true);
        } else {
            dialog = new JDialog((Dialog) owner, "Image Sizes Do Not Match", true);
        }

        // The close box does nothing by itself; windowClosing sends it to the same confirmation
        // the cancel button uses.
        dialog.addWindowListener(this);
        dialog.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);

        ImageIcon rotateLeftIcon = ResourceLoader.loadImageIcon("RotateCropSetLeft.gif");
        ImageIcon rotateRightIcon = ResourceLoader.loadImageIcon("RotateCropSetRight.gif");

        // In TableLayout, values below 1 are fractions of the space, larger values are pixels, and
        // FILL takes what is left. The rotate-button row is twice the icon height. Cell strings
        // below are "col,row" or "col1,row1,col2,row2" spans.
        double[][] layoutConstraints = { {10, 0.2, 10, 0.2, 20, TableLayout.FILL, 10, TableLayout.FILL, 10},
                                         {10, 0.35, 15, 0.15, 5, rotateLeftIcon.getIconHeight() * 2, 5, TableLayout.FILL, 10, 0.1, 15, 28, 10} };
        TableLayout tableLayout = new TableLayout(layoutConstraints);
        setLayout(tableLayout);

        Dimension origImageSize = imageItem.getOrigSize();  // get image size from the image item
        // Compared with the recorded size above: the two labels at the bottom show each, so the
        // user can see which dimensions differ.
        Dimension currentImageSize = SwingReflectionHelper.getImageDimensions(imageItem.getOriginalFile());  // get the image size directly from the file

        Object[] options = null;

        String infoMsg = "";
        if (orderType == ORDER_MODE) {
            infoMsg = "<html><b>This high-resolution image has been rotated since it was first added <p>to the project. <p><p>Rotate the image on the left so that it looks like the image on the right. </b><p>";
        } else {
            infoMsg = "<html><b>This high-resolution image has been rotated since being opened in the <p>external editor. <p><p>Rotate the image on the left so that it looks like the image on the right. </b><p>";
        }

        JLabel infoLabel = new JLabel(infoMsg);
        add(infoLabel, "1,1,7,1");

        // display descriptors for the images
        JPanel origLabelPanel = new JPanel(new GridBagLayout());
        origLabelPanel.add(new JLabel("Original High-Resolution Image"));
        add(origLabelPanel, "1,3,4,3");

        JPanel currentLabelPanel = new JPanel(new GridBagLayout());
        currentLabelPanel.add(new JLabel("Current High-Resolution Image"));
        add(currentLabelPanel, "5,3,7,3");

        rotateLeftButton = new JButton(rotateLeftIcon);
        rotateLeftButton.addActionListener(this);
        add(rotateLeftButton, "1,5");

        rotateRightButton = new JButton(rotateRightIcon);
        rotateRightButton.addActionListener(this);
        add(rotateRightButton, "3,5");

        try {
            // The preview is turned back by the rotation recorded on the item. Only whole
            // multiples of 90 are undone, and each turn passes the negation of rotateRight to
            // rotateQuarter. Example: -180 gives rotateRight false and two calls with true; 45
            // gives no turns; 0 gives no turns.
            int rotation = (int) imageItem.getRotationDegrees();
            boolean rotateRight = rotation > 0 ? true : false;

            // work with the absolute rotation
            if (!rotateRight) {
                rotation = -rotation;
            }

            int numQuarterRotations = 0;
            if (rotation % 90 == 0) {
                numQuarterRotations = rotation / 90;
            }

            BufferedImage orig = imageItem.getImage3();
            for (int i=0; i<numQuarterRotations; i++) {
                orig = ImageUtils.rotateQuarter(orig, (rotateRight == true ? false : true));
            }

            originalPanel = new ImagePanel(orig);
            add(originalPanel, "1,7,3,7");

            // One retry after an OutOfMemoryError and a collection request; a second failure goes
            // to the outer OutOfMemoryError handler.
            try {
                System.gc();  // request garbage collection
                fullImage = imageItem.loadOriginalImage();
            } catch (OutOfMemoryError e) {
                System.gc();  // request garbage collection
                fullImage = imageItem.loadOriginalImage();
            }
            // rescale the image for display
            double scale = ((double) 70 + (double) SystemPreferences.getThumbSize()) / (double) (Math.max(fullImage.getWidth(), fullImage.getHeight()));
            BufferedImage scaledImage = ImageUtils.scaleImage(fullImage, scale);
            currentPanel = new ImagePanel(scaledImage);
            add(currentPanel, "5,7,7,7");

        } catch (IOException e) {
            e.printStackTrace();

            String errorMsg = null;
            if (orderType == ORDER_MODE) {
                errorMsg = "<html>We encountered an error while reading in one of the <p>images. This could be caused by an image being moved, <p>renamed, or corrupted. It is recommended that you cancel <p>the order and try again.";
            } else {
                errorMsg = "<html>We encountered an error while reading in one of the <p>images. This could be caused by an image being moved, <p>renamed, or corrupted. It is recommended that you verify <p>the location of your original images, and if they have <p>changed, use the relinking tool to correct the issue.";                }

            JOptionPane.showMessageDialog(dialog,
                                          errorMsg,
                                          "Unable to Load Image",
                                          JOptionPane.ERROR_MESSAGE);
        } catch (OutOfMemoryError e) {
            // Frees the partly loaded full image before showing the memory warning.
            if (fullImage != null) {
                // dispose of full image to save memory
                fullImage.flush();
                fullImage = null;
                System.gc();  // request garbage collection
            }

            e.printStackTrace();
            showTooBigMessage();
        }

        // The left label starts at the recorded size; actionPerformed replaces sizeLabel on every
        // turn.
        this.imageSize = origImageSize;
        sizePanel = new JPanel(new GridBagLayout());
        sizeLabel = new JLabel(new StringBuffer().append(imageSize.width).append(" x ").append(imageSize.height).toString());
        sizePanel.add(sizeLabel);
        add(sizePanel, "1,9,4,9");

        JPanel currentSizePanel = new JPanel(new GridBagLayout());
        currentSizePanel.add(new JLabel(new StringBuffer().append(currentImageSize.width).append(" x ").append(currentImageSize.height).toString()));
        add(currentSizePanel, "5,9,7,9");

        if (orderType == ORDER_MODE) {
            cancelButton = new JButton("Cancel Order");
        } else if (orderType == EDITOR_MODE) {
            cancelButton = new JButton("Cancel");
        }
        cancelButton.addActionListener(this);
        add(cancelButton, "5,11");

        okButton = new JButton("OK");
        okButton.addActionListener(this);
        add(okButton, "7,11");

        // The panel becomes the dialog's only content. Because the dialog is modal, setVisible
        // blocks until dispose is called from actionPerformed.
        dialog.getContentPane().add(this);
        dialog.setResizable(false);
        if (SystemPreferences.isMacOs) {
            dialog.setSize(505, 400);
        } else {
            dialog.setSize(430, 400);
        }
        dialog.setLocation(WelcomePanel.centerOn(dialog, owner));
        dialog.setVisible(true);
    }

    private void showTooBigMessage() {
        // The second half of the warning depends on the platform and tells the user how to give
        // the application more memory.
        String message = "<html>We were not able to generate the thumbnail for one of the images. <p>The image file was bigger than was possible to hold in memory for <p>generating the thumbnail in " + ImageMain.appName + ". <p>";

        if (!SystemPreferences.isMacOs) {
            message += "You can try to allocate more memory to " + ImageMain.appName + " by going to <p>"
                    + "Preferences under Setup on the main menu, and then selecting System <p>"
                    + "Options.";
        } else {
            message += "If you wish to allocate more memory to " + ImageMain.appName + " and know <p>"
                    + "how to edit a program's Info.plist file,  please do so. For assistance <p>"
                    + "on this topic, please contact our customer support (contact information <p>"
                    + "available at http://www.acmeimaging.example).";
        }

        SwingUtils.showMessageLater(dialog, message, "Image Too Big", JOptionPane.WARNING_MESSAGE);

    }

    /**
     * The source is compared by identity with the four buttons; windowClosing also feeds events
     * into this method, posing as the cancel button.
     */
    public void actionPerformed(ActionEvent e) {
        Object source = e.getSource();
        if (source == rotateLeftButton) {
            originalPanel.rotate(false);
            // Wraps into -90..180. Example: from 0, left gives -90; left again gives -180, which
            // becomes 180. From 180, right gives 270, which becomes -90.
            rotation -= 90;
            if (rotation <= -180)
                rotation += 360;

            // Each quarter turn swaps the width and height, so a 3000x2000 label becomes
            // 2000x3000. The label is replaced and the panel revalidated so the new text is laid
            // out.
            imageSize = new Dimension(imageSize.height, imageSize.width);
            sizePanel.remove(sizeLabel);
            sizeLabel = new JLabel(new StringBuffer().append(imageSize.width).append(" x ").append(imageSize.height).toString());
            sizePanel.add(sizeLabel);
            sizePanel.validate();
            sizePanel.repaint();
        } else if (source == rotateRightButton) {
            originalPanel.rotate(true);
            rotation += 90;
            if (rotation > 180)
                rotation -= 360;

            imageSize = new Dimension(imageSize.height, imageSize.width);
            sizePanel.remove(sizeLabel);
            sizeLabel = new JLabel(new StringBuffer().append(imageSize.width).append(" x ").append(imageSize.height).toString());
            sizePanel.add(sizeLabel);
            sizePanel.validate();
            sizePanel.repaint();
        } else if (source == cancelButton) {
            String msg = "<html>Are you sure you want to cancel updating<p>the image in " + ImageMain.appName + "?";
            Object[] options = {"Yes", "No"};
            // Option index 0 is "Yes". Closing the question box returns -1, which is handled like
            // "No", so the dialog stays open.
            int response = JOptionPane.showOptionDialog(
                                   dialog,
                                   msg,
                                   "Cancel Update",
                                   JOptionPane.OK_CANCEL_OPTION,  // We specified the options
                                   JOptionPane.WARNING_MESSAGE,  // warning icon
                                   null,  // Don't use a custom Icon
                                   options,  // the titles of buttons
                                   options[1]);  // make "No" the default

            if (response == 0) {  // they selected yes
                confirmed = false;

                if (fullImage != null) {
                    // dispose of full image to save memory
                    fullImage.flush();
                    fullImage = null;
                    System.gc();  // request garbage collection
                }

                dialog.dispose();
            }
        } else if (source == okButton) {
            confirmed = true;

            // The quarter-turn count is used only by ORDER_MODE. Example: 180 gives 2 turns with
            // rotateRight true; -90 gives 1 turn with rotateRight false; 0 gives none.
            boolean rotateRight = rotation > 0 ? true : false;

            // work with the absolute rotation
            int modulo = rotateRight ? rotation : -rotation;

            int numQuarterRotations = 0;
            if (modulo % 90 == 0) {
                numQuarterRotations = modulo / 90;
            }

            if (orderType == EDITOR_MODE) {
                // Each 90 degrees adds one rotate(true) call, so 180 makes two calls and 0 makes
                // none. The only negative value that can reach here, -90, makes one rotate(false)
                // call.
                if (rotation >= 0) {
                    // apply the rotation to the image item
                    for (int i=0; i<rotation; i=i+90) {
                        rotate(true);
                    }
                } else {
                    rotate(false);
                }

                if (fullImage != null) {
                    // dispose of full image to save memory
                    fullImage.flush();
                    fullImage = null;
                    System.gc();  // request garbage collection
                }
            } else if (orderType == ORDER_MODE) {
                // The full image is reloaded if an earlier step freed it, turned, and written as a
                // quality-1.0 JPEG named after the storage key in "Rotated Images". The finally
                // block frees it whatever the outcome.
                try {
                    if (fullImage == null) {
                        try {
                            System.gc();  // request garbage collection
                            fullImage = imageItem.loadOriginalImage();
                        } catch (OutOfMemoryError e2) {
                            System.gc();  // request garbage collection
                            fullImage = imageItem.loadOriginalImage();
                        }
                    }

                    for (int i=0; i<numQuarterRotations; i++) {
                        fullImage = ImageUtils.rotateQuarter(fullImage, (rotateRight == true ? false : true));
                    }

                    // mkdirs creates any missing parent directories as well, and is a no-op when
                    // the folder exists.
                    File rotatedImagesDir = new File(SystemPreferences.getDataRoot(), "Rotated Images");
                    rotatedImagesDir.mkdirs();  // create the rotated images directory if it doesn't exist

                    rotatedFile = new File(rotatedImagesDir, imageItem.getStorageKey());

                    ImageUtils.writeJpegFile(fullImage, rotatedFile, 1.0f);

                } catch (IOException e1) {
                    String message = "<html>We were unable to write the rotated high-resolution image <p>out to a temporary file. It is recommended that you cancel <p>the order and try again. If this problem continues, please <p>notify Acme Imaging of the following error: <p><p>"
                            + e1 + " <p>";
                    JOptionPane.showMessageDialog(dialog, message, "Unable to Write Image", JOptionPane.WARNING_MESSAGE);
                } catch (OutOfMemoryError e1) {
                    String message = "<html>There was not enough memory avaialble to write the rotated <p>high-resolution image to a temporary file. It is recommended <p>that you cancel the order and try again. <p>";

                    if (!SystemPreferences.isMacOs) {
                        message += "You can try to allocate more memory to " + ImageMain.appName + " by going to <p>"
                                + "Preferences under Setup on the main menu, and then selecting System <p>"
                                + "Options.";
                    } else {
                        message += "If you wish to allocate more memory to " + ImageMain.appName + " and know <p>"
                                + "how to edit a program's Info.plist file,  please do so. For assistance <p>"
                                + "on this topic, please contact our customer support (contact information <p>"
                                + "available at http://www.acmeimaging.example).";
                    }

                    JOptionPane.showMessageDialog(dialog, message, "Unable to Write Image", JOptionPane.WARNING_MESSAGE);
                } finally {
                    if (fullImage != null) {
                        // dispose of full image to save memory
                        fullImage.flush();
                        fullImage = null;
                        System.gc();  // request garbage collection
                    }
                }
            }

            // pause briefly on Mac before closing the dialog
            if (SystemPreferences.isMacOs) {
                try {
                    Thread.currentThread().sleep(1000);
                } catch (InterruptedException ex) {
                }
            }

            dialog.dispose();
        }
    }

    /**
     * Draws its image scaled to fit a 110-pixel square and centred in the panel, or the word
     * "Preview" when no image is set.
     */
    private class ImagePanel extends JPanel {

        private BufferedImage image = null;

        public ImagePanel(BufferedImage image) {
            this.image = image;
        }
        public void setImage(BufferedImage image) {
            this.image = image;
        }
        public BufferedImage getImage() {
            return image;
        }

        /**
         * The direction is passed straight to rotateQuarter. Invalidating, validating and
         * repainting make the new image appear at once.
         */
        public void rotate(boolean direction) {
            image = ImageUtils.rotateQuarter(image, direction);
            invalidate();
            validate();
            repaint();
        }

        public void paint(Graphics graphics) {
            super.paint(graphics);

            if (image != null) {
                // Example: a 400x300 image becomes 110x82 (110/1.333). A 300x600 image first
                // becomes 110x220, then 55x110 after the height fit.
                int PAD = 110;
                int w = image.getWidth();
                int h = image.getHeight();
                double aspect = (double)w/h;

                // fit image to panel width
                if (w > PAD) {
                    w = PAD;
                    h = (int)(w/aspect);
                }

                // fit image to panel height
                if (h > PAD) {
                    h = PAD;
                    w = (int)(h*aspect);
                }

                int x = getSize().width/2 - w/2;
                int y = getSize().height/2 - h/2;

                Graphics2D g2d = (Graphics2D) graphics;
                g2d.drawImage(image, x, y, w, h, this);
            } else {
                int strLen = graphics.getFontMetrics().stringWidth("Preview");
                graphics.drawString("Preview", getSize().width/2 - strLen/2, getSize().height/2);
            }
        }
    }

    /**
     * Records one quarter turn on the image item: a "rotate" event with "-90" when clockwise and
     * "90" otherwise, and the recorded size swapped. Template images return at once. The item's
     * lock is held across the event, the size swap and the template rewrite.
     */
    public void rotate(boolean clockwise) {
        if (imageItem.isTemplate()) return;  // images in templates are not rotated here

        synchronized(imageItem) {
            imageItem.addEvent("rotate", (clockwise) ? "-90" : "90");

            imageItem.setOrigSize(new Dimension(imageItem.getOrigSize().height,
                                                imageItem.getOrigSize().width));

            // if they have already chosen a crop area, also update the stored template image data
            if (imageItem.hasFinishedCrop()) {
                try {
                    File templatesDir = new File(imageItem.context.getProjectDir(), "Templates");
                    File[] templateDirs = templatesDir.listFiles();
                    Document document = null;

                    // One parser is built once and reused for every template file.
                    DocumentBuilder documentBuilder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
                    // external entities are not resolved
                    documentBuilder.setEntityResolver(new EntityResolver() {
                        // Any external entity or DTD a template refers to is read as empty input.
                        public InputSource resolveEntity(String publicId, String systemId) {
                            return new InputSource(new StringReader(""));
                        }
                    });

                    for (int i=0; i<templateDirs.length; i++) {
                        File templateFile = new File(templateDirs[i], "template.xml");
                        // A folder without a template (such as Images) is skipped, and a template
                        // that fails to parse is printed and skipped, so the others still follow.
                        if (!templateFile.exists()) continue;
                        try {
                            document = documentBuilder.parse(templateFile);
                        } catch (SAXException e) {
                            e.printStackTrace();
                            continue;
                        }

                        // For each ImageData element, the text of the first Image element under
                        // its parent is compared with the item's storage key.
                        NodeList imageDataElements = document.getElementsByTagName("ImageData");
                        for (int j=0; j<imageDataElements.getLength(); j++) {
                            Element imgElem = (Element) ((Element) imageDataElements.item(j).getParentNode()).getElementsByTagName("Image").item(0);
                            if (imageItem.getStorageKey().equals(XmlUtils.getText(imgElem))) {
                                // replace the ImageData child for the template document
                                Element replaceEl = (Element) ((Element) imageDataElements.item(j)).getElementsByTagName("TemplateImageOrgWidth").item(0);
                                Element toEl = XmlUtils.createTextElement(document, "TemplateImageOrgWidth", "" + imageItem.getOrigSize().width);
                                replaceEl.getParentNode().replaceChild(toEl, replaceEl);

                                replaceEl = (Element) ((Element) imageDataElements.item(j)).getElementsByTagName("TemplateImageOrgHeight").item(0);
                                toEl = XmlUtils.createTextElement(document, "TemplateImageOrgHeight", "" + imageItem.getOrigSize().height);
                                replaceEl.getParentNode().replaceChild(toEl, replaceEl);

                                replaceEl = (Element) ((Element) imageDataElements.item(j)).getElementsByTagName("TemplateImageRotation").item(0);
                                toEl = XmlUtils.createTextElement(document, "TemplateImageRotation", "" + imageItem.getRotationDegrees());
                                replaceEl.getParentNode().replaceChild(toEl, replaceEl);
                            }
                        }

                        // Each template that parsed is written back whether or not it matched. The
                        // stream is closed even if the write fails, and the cast requires the
                        // parser to produce that document class.
                        OutputStream out = new FileOutputStream(templateFile);
                        try {
                            ((XmlDocument)document).write(out);
                            out.flush();
                        } finally {
                            out.close();
                        }
                    }
                } catch (ParserConfigurationException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * A synthetic event from the cancel button makes the close box ask the same Yes/No question.
     */
    public void windowClosing(WindowEvent e) {
        actionPerformed(new ActionEvent(cancelButton, 0, ""));
    }
    public void windowActivated(WindowEvent e) {}
    public void windowClosed(WindowEvent e) {}
    public void windowDeactivated(WindowEvent e) {}
    public void windowDeiconified(WindowEvent e) {}
    public void windowIconified(WindowEvent e) {}
    public void windowOpened(WindowEvent e) {}

    /**
     * Set only by OK in ORDER_MODE; null otherwise.
     */
    public File getRotatedFile() {
        return rotatedFile;
    }
}
