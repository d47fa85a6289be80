package com.torberel.ui;

import com.torberel.client.ImageMain;
import com.torberel.utils.MonthNames;
import com.torberel.utils.ResourceLoader;
import com.torberel.utils.SwingUtils;
import com.torberel.utils.SystemPreferences;
import com.torberel.utils.KeyboardShortcutQueue;

import java.awt.AWTException;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.awt.image.BufferedImage;

import javax.swing.AbstractAction;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JColorChooser;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JWindow;
import javax.swing.KeyStroke;
import javax.swing.colorchooser.AbstractColorChooserPanel;

import info.clearthought.layout.TableLayout;

/**
 * ColorPickerDialog class.<br>
 * <p/>
 * This class emulates JColorChooser.createDialog, and adds an eyedropper
 * option.
 */
public class ColorPickerDialog
        implements MouseMotionListener, MouseListener, ActionListener,
                   EyedropperColorPanel.ColorSelectionListener, WindowListener
{
    /**
     * fullScreen is never changed in this class, so getMonitorBounds always returns the full
     * screen rather than the owner's bounds.
     */
    private boolean fullScreen = true, previewEnabled = false;
    /**
     * One chooser is shared by every dialog created with share set to true. Its first panel is
     * always the EyedropperColorPanel installed by initChooser, and the reuse branch relies on
     * that.
     */
    private static JColorChooser sharedChooser = null;
    private JColorChooser chooser = null;
    private boolean shareChooser = true;
    private Window owner = null;
  	private JDialog dialog = null;
  	private JWindow eyedropperWindow = null;
    private Robot robot = null;
    /**
     * The screen size is read once, at construction, so a later resolution change does not alter
     * the capture bounds.
     */
    private Dimension screenSize = MonthNames.getScreenSize();
    private BufferedImage screenCapture = null;
  	private ActionListener okListener = null, cancelListener = null;
  	private JWindow previewWindow = null;
    private JButton previewButton = null;
    private JLabel rgbLabel = null;
    private Point savedLocation = null;
  	private Color savedColor = null;
  	private EyedropperColorPanel cp = null;

  	/**
     * Constructor.
     *
     * @param c Component for which to center the dialog.
     * @param title Title for the dialog.
     * @param modal Is this a modal dialog.
     * @param ok Listener to receive OK events.
     * @param cancel Listener to receive Cancel events.
     * @param initialColor Initial color for the chooser.
     * @param owner Owner of the dialog (for eyedropper).
     * @param eyedropper Should eyedropper capabilities be added?
     * @param preview should a preview button be added to the window?
     * @param share should the color chooser be shared between all dialogs?
     */
    public ColorPickerDialog(Component c, String title, boolean modal, ActionListener ok,
                             ActionListener cancel, Color initialColor, Window owner,
                             boolean eyedropper, boolean preview, boolean share)
    {
        this.owner = owner;
        previewEnabled = preview;
        shareChooser = share;
        okListener = ok;
        cancelListener = cancel;

        // This must run before setColor and setupEyedropper, because both use chooser and cp.
        initChooser();

        chooser.setColor(initialColor);

        // A modal dialog would block mouse input to the eyedropper window, so eyedropper mode
        // forces the dialog to be non-modal.
        if (eyedropper) modal = false;

        // This has to happen before the dialog is created so that eyedropperWindow can be its
        // parent. If the Robot cannot be created, eyedropperWindow stays null and c becomes the
        // parent.
        if (eyedropper) setupEyedropper();

        // Java 1.4 builds the dialog through a separate factory
        if (SystemPreferences.getJavaVersion().startsWith("1.4"))
        {
            // This object is both the OK and the Cancel listener, and actionPerformed tells them
            // apart by action command.
            dialog =
                    ColorDialogFactory
                            .createDialog((eyedropperWindow != null ? eyedropperWindow : c), title, modal, chooser, this,
                               this);
        }
        else
        {
            dialog =
                    JColorChooser
                            .createDialog((eyedropperWindow != null ? eyedropperWindow : c), title, modal,
                                          chooser, this, this);
        }

        // The dialog is centered on c's on-screen bounds. c must be showing, or
        // getLocationOnScreen throws IllegalComponentStateException.
        Rectangle parentBounds =
                new Rectangle(c.getLocationOnScreen().x, c.getLocationOnScreen().y,
                              c.getSize().width, c.getSize().height);
        Dimension dialogBounds = dialog.getSize();

        dialog.setLocation(SwingUtils.getCenteredPoint(dialogBounds, parentBounds));

        // When the dialog is closed from its title bar, windowClosing runs cleanup.
        dialog.addWindowListener(this);

        // For a modal dialog (no eyedropper), show() blocks until the dialog closes, so the
        // constructor returns only afterwards.
        dialog.show();
    }

    /**
     * Clean up and remove listeners.
     */
    private void cleanup()
    {
        // The listeners are removed so that a shared chooser's panel does not keep calling back
        // into a closed dialog.
        cp.removeColorSelectionListener(this);
        cp.getEyedropperButton().removeActionListener(this);

        if (eyedropperWindow != null)
        {
            eyedropperWindow.setVisible(false);
            eyedropperWindow.dispose();
        }
    }

    /**
     * Get the color that the chooser is currently set to (regardless of
     * eyedropper mode, etc).
     *
     * @return the currently selected color.
     */
    public Color getSelectedColor()
    {
        return chooser.getColor();
    }

    /**
     * Create the color chooser.
     */
    private void initChooser()
    {
        if (shareChooser && sharedChooser != null)
        {
            chooser = sharedChooser;

            // The cast holds because the shared chooser was built in the else branch with cp as
            // panel 0.
            cp = (EyedropperColorPanel) chooser.getChooserPanels()[0];
        }
        else
        {
            chooser = new JColorChooser();
            cp = new EyedropperColorPanel();

            // Default panels 1 and 2 are kept and panel 0 is replaced by cp. The default chooser
            // must supply at least three panels.
            AbstractColorChooserPanel[] temp = chooser.getChooserPanels();
            AbstractColorChooserPanel[] panels =
                    {
                            cp,
                            temp[1],
                            temp[2]
                    };

            chooser.setChooserPanels(panels);

            if (shareChooser) sharedChooser = chooser;
        }

        // This runs on every dialog, including when the chooser is reused, and cleanup removes it.
        cp.addColorSelectionListener(this);
        cp.setPreviewEnabled(previewEnabled);
    }

    /**
     * Get the rectangular area of screen to monitor.
     *
     * @return Rectangular area to monitor.
     */
    private Rectangle getMonitorBounds()
    {
        Rectangle r = null;

        if (fullScreen)
        {
            // The window is placed at r's origin with r's size, so mouse coordinates in the window
            // equal pixel coordinates in the capture.
            r = new Rectangle(0, 0, screenSize.width, screenSize.height);
        }
        else
        {
            r = owner.getBounds();
        }

        return r;
    }

    /**
     * Capture a screen shot for color picking, and cache it as an Image.
     */
    private void captureScreen()
    {
        // robot is non-null here, because this is reached only after setupEyedropper has created
        // it.
        screenCapture = robot.createScreenCapture(getMonitorBounds());
    }

    /**
     * Setup routine for eyedropper feature.
     */
    private void setupEyedropper()
    {
        try
        {
            robot = new Robot();
        }
        catch (AWTException ae)
        {
            // Without a Robot there is no eyedropper. The button gets no listener,
            // eyedropperWindow stays null, and the dialog acts as a plain chooser.
            ae.printStackTrace();
            return;
        }

        cp.getEyedropperButton().addActionListener(this);
        cp.getEyedropperButton().setActionCommand("eyedroppertoggle");

        // An initial capture gives the panel an image to paint. Each activation captures again.
        captureScreen();

        // The window paints a frozen screenshot, so it looks like the screen while clicks are read
        // from that same image.
        JPanel panel = new JPanel()
        {
            public void paint(Graphics g)
            {
                super.paint(g);
                g.drawImage(screenCapture, 0, 0, null);
            }
        };

        eyedropperWindow = new JWindow(owner);
        eyedropperWindow.setContentPane(panel);

        panel.setBackground(Color.green);
        panel.setOpaque(true);

        eyedropperWindow.setCursor(createEyedropperCursor());
        panel.setCursor(createEyedropperCursor());

        // Mouse events on this full-size window drive hover preview and click selection.
        eyedropperWindow.addMouseListener(this);
        eyedropperWindow.addMouseMotionListener(this);
    }

    /**
     * Bind the ESC key on a window to leave eyedropper mode and restore the
     * saved color.
     *
     * @param w Window to watch for ESC key.
     */
    private void installEscapeAction(Window w)
    {
        // ESC cancels the pick: it leaves eyedropper mode and restores the color saved on entry.
        AbstractAction taskPerformer = new AbstractAction()
        {
            public void actionPerformed(ActionEvent evt)
            {
                setEyedropperActive(false);
                chooser.setColor(savedColor);
            }
        };

        KeyStroke stroke = KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0);

        String key = "CLOSE_WINDOW";

        KeyboardShortcutQueue.getInstance().getInputMap(w).put(stroke, key);
        KeyboardShortcutQueue.getInstance().getActionMap(w).put(key, taskPerformer);
    }

    /**
     * ActionListener interface.
     *
     * @param e ActionEvent that occurred.
     */
    public void actionPerformed(ActionEvent e)
    {
        String s = e.getActionCommand();

        if (s == null) return;

        // OK and Cancel are matched case-insensitively, while the toggle command must match
        // exactly.
        if (s.equalsIgnoreCase("OK"))
        {
            if (okListener != null) okListener.actionPerformed(e);

            cleanup();
        }
        else if (s.equalsIgnoreCase("cancel"))
        {
            if (cancelListener != null) cancelListener.actionPerformed(e);

            cleanup();
        }
        else if (s.equals("eyedroppertoggle"))
        {
            // The button only enters eyedropper mode. A click on the capture or ESC leaves it.
            setEyedropperActive(true);
        }
    }

    /**
     * Toggle eyedropper mode between OFF and ON.
     *
     * @param on if true, enter eyedropper mode, if false, exit eyedropper mode.
     */
    private void setEyedropperActive(boolean on)
    {
        // If the Robot could not be created, eyedropperWindow is null and entering does nothing.
        if (on && eyedropperWindow != null)
        {
            savedColor = chooser.getColor();
            savedLocation = dialog.getLocation();

            // The preview window is built before the dialog moves off screen, so it is positioned
            // relative to the dialog's visible location.
            createPreviewWindow();

            // Move dialog offscreen
            if (SystemPreferences.isMacOs) dialog.setLocation(5000, 5000);
            else dialog.setLocation(-500, -500);

            dialog.setCursor(createEyedropperCursor());
            eyedropperWindow.setCursor(createEyedropperCursor());

            // The windows the dialog covered are repainted so that the capture shows them instead
            // of leftover dialog pixels.
            owner.repaint();
            ImageMain.instance.repaint();

            Rectangle r = getMonitorBounds();

            eyedropperWindow.setLocation(r.x, r.y);
            eyedropperWindow.setSize(r.width, r.height);

            // Give the dialog time to move offscreen before capturing the screen.
            new Thread(new Runnable()
            {
                public void run()
                {
                    try
                    {
                        Thread.sleep(150);
                    }
                    catch (Exception ex)
                    {
                    }

                    captureScreen();
                    eyedropperWindow.setVisible(true);
                    // The preview window shows above the capture without taking focus from the
                    // eyedropper window.
                    previewWindow.setFocusable(false);
                    previewWindow.setCursor(createEyedropperCursor());
                    previewWindow.setVisible(true);
                    eyedropperWindow.requestFocus();
                }
            }).start();
        }
        else if (!on)
        {
            // The preview window is rebuilt on every entry, so it is disposed and nulled here, and
            // updatePreview checks for null.
            if (previewWindow != null)
            {
                previewWindow.setVisible(false);
                previewWindow.dispose();
                previewWindow = null;
            }

            eyedropperWindow.setVisible(false);

            // savedLocation is null only if eyedropper mode was never entered, and then the dialog
            // stays where it is.
            if (savedLocation != null)
            {
                dialog.setLocation(savedLocation);
                dialog.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
            }
        }
    }

    /**
     * Create and initialize the preview window.
     */
    public void createPreviewWindow()
    {
        // Because eyedropperWindow owns this window, it stays above the full-screen capture.
        previewWindow = new JWindow(eyedropperWindow);

        // TableLayout sizes: columns 2, 150, 2 and rows 2, 50, preferred (-2), 2. The window is
        // therefore 154 pixels wide, and the label row takes its preferred height.
        double[][] size =
                {
                        {2, 150, 2 },
                        {2, 50, TableLayout.PREFERRED, 2 }
                };

        previewWindow.getContentPane().setLayout(new TableLayout(size));

        previewButton = new IconTextButton("Preview Color");
        previewButton.setContentAreaFilled(false);
        previewButton.setOpaque(true);
        previewWindow.getContentPane().add(previewButton, "1,1");

        rgbLabel = new JLabel("RGB Value");
        previewWindow.getContentPane().add(rgbLabel, "1,2");

        previewWindow.pack();
        previewWindow.setLocationRelativeTo(dialog);

        // The window is shifted up and left from the centered spot and clamped at 0. For example,
        // a centered point of (100, 40) gives (-60, -15), which becomes (0, 0).
        Point p2 = previewWindow.getLocation();
        int x = p2.x - 160;
        int y = p2.y - 55;

        if (x < 0) x = 0;
        if (y < 0) y = 0;

        previewWindow.setLocation(x, y);

        installEscapeAction(previewWindow);
    }

    /**
     * Update the preview window display.
     *
     * @param c The color to set the preview window to.
     */
    public void updatePreview(Color c)
    {
        if (previewWindow != null)
        {
            previewButton.setBackground(c);

            // For Color(255, 128, 0) this yields "  R: 255  G: 128  B: 0" after the HTML prefix.
            StringBuffer sb = new StringBuffer();

            sb.append("<html><span align=center>");
            sb.append("  R: ");
            sb.append(c.getRed());
            sb.append("  G: ");
            sb.append(c.getGreen());
            sb.append("  B: ");
            sb.append(c.getBlue());

            rgbLabel.setText(sb.toString());
        }
    }

    /**
     * ColorSelectionListener interface.
     *
     * @param c Color that the user selected.
     */
    public void colorSelected(Color c)
    {
    }

    /**
     * MouseListener interface.
     *
     * @param e MouseEvent that occurred.
     */
    public void mouseClicked(MouseEvent e)
    {
        // The pixel comes from the capture taken on entry, not from the live screen.
        cp.setSelectedColor(new Color(screenCapture.getRGB(e.getPoint().x, e.getPoint().y)));
        setEyedropperActive(false);
    }

    /**
     * MouseListener interface.
     *
     * @param e MouseEvent that occurred.
     */
    public void mouseEntered(MouseEvent e)
    {

    }

    /**
     * MouseListener interface.
     *
     * @param e MouseEvent that occurred.
     */
    public void mouseExited(MouseEvent e)
    {
    }

    /**
     * MouseListener interface.
     *
     * @param e MouseEvent that occurred.
     */
    public void mousePressed(MouseEvent e)
    {
    }

    /**
     * MouseListener interface.
     *
     * @param e MouseEvent that occurred.
     */
    public void mouseReleased(MouseEvent e)
    {
    }

    /**
     * MouseMotionListener interface.
     *
     * @param e MouseEvent that occurred.
     */
    public void mouseDragged(MouseEvent e)
    {
    }

    /**
     * MouseMotionListener interface.
     *
     * @param e MouseEvent that occurred.
     */
    public void mouseMoved(MouseEvent e)
    {
        // The hover color is also read from the frozen capture.
        Color c = new Color(screenCapture.getRGB(e.getPoint().x, e.getPoint().y));
        cp.setPreviewColor(c);
        updatePreview(c);
    }

    /**
     * WindowListener interface.
     *
     * @param e WindowEvent that occurred.
     */
    public void windowClosing(WindowEvent e)
    {
        // Closing from the title bar only cleans up; neither okListener nor cancelListener is
        // called.
        cleanup();
    }

    /**
     * WindowListener interface.
     *
     * @param e WindowEvent that occurred.
     */
    public void windowOpened(WindowEvent e)
    {
    }

    /**
     * WindowListener interface.
     *
     * @param e WindowEvent that occurred.
     */
    public void windowIconified(WindowEvent e)
    {
    }

    /**
     * WindowListener interface.
     *
     * @param e WindowEvent that occurred.
     */
    public void windowDeiconified(WindowEvent e)
    {
    }

    /**
     * WindowListener interface.
     *
     * @param e WindowEvent that occurred.
     */
    public void windowDeactivated(WindowEvent e)
    {
    }

    /**
     * WindowListener interface.
     *
     * @param e WindowEvent that occurred.
     */
    public void windowClosed(WindowEvent e)
    {
    }

    /**
     * WindowListener interface.
     *
     * @param e WindowEvent that occurred.
     */
    public void windowActivated(WindowEvent e)
    {
    }

    /**
     * Creates the eyedropper cursor.
     *
     * @return Cursor object representing the eyedropper cursor.
     */
    private Cursor createEyedropperCursor()
    {
        Cursor retVal;
        // If the icon cannot be loaded, the default cursor is returned instead.
        ImageIcon cursorIcon = ResourceLoader.loadImageIcon("eye_dropper.gif");

        if (cursorIcon != null)
        {
            Image cImg = cursorIcon.getImage();

            int x = 1;
            // The hotspot is the icon's bottom-left pixel. For a 32-pixel-high icon it is (1, 31).
            int y = cursorIcon.getIconHeight() - 1;

            Point cTip = new Point(x, y);
            Toolkit tk = Toolkit.getDefaultToolkit();
            Dimension d = tk.getBestCursorSize(cImg.getWidth(null), cImg.getHeight(null));
            // The icon is drawn unscaled into a transparent buffer of the platform's best cursor
            // size. Any area outside the icon stays transparent.
            BufferedImage bImg = new BufferedImage(d.width, d.height, BufferedImage.TYPE_INT_ARGB);
            Graphics g = bImg.getGraphics();

            g.drawImage(cImg, 0, 0, null);

            retVal =
                    Toolkit.getDefaultToolkit().createCustomCursor(bImg, cTip, "EyeDropper");
        }
        else
        {
            retVal = new Cursor(Cursor.DEFAULT_CURSOR);
        }

        return retVal;
    }
}
