package com.torberel.client;

import com.torberel.utils.SwingUtils;
import com.torberel.utils.SystemPreferences;

import java.awt.Dimension;
import java.util.Iterator;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JToolBar;
import javax.swing.border.Border;

import info.clearthought.layout.TableLayout;

/**  Panel showing the toolbar of the current project's orders, the order table
 * and the image previews.*/

public class OrderPanel2 extends JPanel implements ImageProject.OrderListener {

    private ImageProject project = null;
    private ImageMain main;

    public JToolBar toolBar = null;
    public JComboBox orderCombo = null;
    public boolean built = false;
    public JProgressBar progressBar = null;
    private CreateLabOrderDialog labOrderWindow = null;
    public OrderPanel2 panel = null;
    /**
     * Kept across rebuilds and refreshed rather than recreated; clear() empties it but keeps the
     * instance.
     */
    PreviewPanel thumbnails = null;


    public OrderPanel2(ImageMain main) {
        this.panel = this;
        this.main = main;
        // Row 1 holds the 28 px toolbar. The order table and the previews share the remaining
        // height, about one third to two thirds.
        double border = 10;
        // See layout manager for details.
        double size[][] = {{border, TableLayout.FILL, border},
                {0, 28, 0.33, 0.66, border}};

        setLayout(new TableLayout(size));
    }


    /**  Takes the project from ImageMain and rebuilds the GUI for it.*/
    public synchronized void buildToolBar() {

        // Set even when there is no project and nothing gets built.
        built = true;

        // Set the project to whatever the ImageMain project is...
        if (main.getProject() != null) {
            // A null project in ImageMain keeps the previously shown project.
            this.project = main.getProject();
        }

        if (project != null) {

            toolBar = new JToolBar();
            toolBar.setFloatable(false);
            toolBar.add(Box.createHorizontalGlue());
            toolBar.add(new JLabel("Current Order:"));
            toolBar.addSeparator(new Dimension(5, 0));
            orderCombo = new JComboBox();

            Iterator iter = project.getOrders().iterator();

            // For every work order of this project add it to the combo box...
            while (iter.hasNext()) {
                orderCombo.addItem(iter.next());
            }

            orderCombo.setMaximumSize(new Dimension(225, 50));
            orderCombo.setPreferredSize(new Dimension(150, 50));
            // Order numbers start at 1 and combo indices at 0, so order 3 is index 2. The switch
            // listener is attached only after this, so filling and selecting here do not trigger a
            // switch.
            orderCombo.setSelectedIndex(project.getCurrentOrderNumber() - 1);

            // When the selection changes in the combo box then switch to the selected order
            orderCombo.addActionListener(new OrderSwitchListener(this));
            toolBar.add(orderCombo);

            Border b = null;
            if (!SystemPreferences.isMacOs) {
                try {
                    b = null;
                } catch (Exception x) {
                    System.err.println(" THE BORDER FOR THE BUTTONS ON THE LIGHT TABLE COULD NOT BE CREATED ");
                }
            }

            // Add add order button
            toolBar.add(Box.createHorizontalGlue());
            JButton addOrder = new JButton("Add Order");
            addOrder.addActionListener(new AddOrderListener(this));
            if (b != null) {
                addOrder.setBorder(b);
            }
            toolBar.add(addOrder);

            // Add the create lab order button
            toolBar.add(Box.createHorizontalGlue());
            JButton createLabOrderButton = new JButton(" Create Lab Order");

            // When pressed this opens the lab order dialog
            createLabOrderButton.addActionListener(new java.awt.event.ActionListener() {
                public void actionPerformed(java.awt.event.ActionEvent e) {
                    createLabOrder();
                }
            });
            if (b != null) {
                createLabOrderButton.setBorder(b);
            }
            toolBar.add(createLabOrderButton);

            toolBar.add(Box.createHorizontalGlue());
            JButton printOrderButton = new JButton(" Print Order Summary ");

            // This button will open the print order window so that the user
            // can then print the order summary.
            printOrderButton.addActionListener(new java.awt.event.ActionListener() {
                public void actionPerformed(java.awt.event.ActionEvent e) {
                    showOrderSummary();
                }
            });

            if (b != null) {
                printOrderButton.setBorder(b);
            }
            toolBar.add(printOrderButton);

            // Add a progress bar...
            toolBar.add(Box.createHorizontalGlue());
            progressBar = new JProgressBar();
            progressBar.setBorderPainted(true);
            progressBar.setMaximumSize(new Dimension(220, 19));
            progressBar.setStringPainted(true);
            toolBar.add(progressBar);

            // The old toolbar, table and previews are dropped before the new toolbar goes in. The
            // worker adds the table and previews back in rows 2 and 3, unless a later rebuild has
            // replaced this toolbar before it runs.
            removeAll();
            add(toolBar, "1,1");
            final JToolBar builtToolBar = toolBar;

            new SwingUtils.SwingDeferredWorker() {
                public Object doInBackground() {
                    if (builtToolBar != toolBar)
                        return null;

                    if (thumbnails == null) {
                        thumbnails = new PreviewPanel(getOrder(), progressBar);
                    } else {
                        thumbnails.refresh(getOrder(), progressBar);
                    }

                    // A new OrderTablePanel is built on every rebuild.
                    panel.add(new OrderTablePanel(getOrder(), progressBar), "1,2");
                    panel.add(thumbnails, "1,3");
                    // The progress bar is hidden once the table and previews are in place.
                    progressBar.setVisible(false);
                    panel.validate();
                    panel.repaint();

                    return null;
                }
            }.execute();
        }
    }

    /**
     * Empties the panel and the toolbar and clears the previews; a later buildToolBar fills them
     * again.
     */
    public void clear() {
        if (panel != null)
            panel.removeAll();

        if (thumbnails != null) {
            thumbnails.clearPreviews();
        }

        if (toolBar != null) {
            toolBar.removeAll();
        }
    }

    /**  This action method is invoked whenever the user presses the "Create Lab Order" button.
     * It opens the lab order dialog on a separate thread.*/
    public void createLabOrder() {
        // The dialog is constructed on its own thread, so the button handler returns at once.
        new Thread() {
            public void run() {
                new CreateLabOrderDialog(main);
            }
        }.start();
    }

    public void onOrderChanged(OrderProcessor wo) {
        buildToolBar();
    }

    /**  This is called whenever the user selects an order from the combo box.  It makes the given
     * order the current one, rebuilds the GUI and saves the project.
     * @param o The order that will be made the current order.*/
    public void selectOrder(Object o) {

        // Steps run in order: make the order current, point the image view at it, load its images,
        // rebuild the toolbar from the new current order, then save in the background.
        main.setCursor(new java.awt.Cursor(java.awt.Cursor.WAIT_CURSOR));

        // Set a new order to be the current order in the new project
        project.setCurrentOrder(o);

        main.getEditPanel().getOrderPanel().setOrder(project.getCurrentOrder());

        // Load the images of the newly selected order
        main.getEditPanel().updateView();

        // Build the tool bar again
        buildToolBar();

        project.saveProjectAsync();

        main.setCursor(new java.awt.Cursor(java.awt.Cursor.DEFAULT_CURSOR));
    }

    /**  Brings up a dialog that allows the user to add an order to the active order
     * combo box.*/
    public void addOrder() {
        String imgName = "";

        // Asks again while the name is blank or whitespace. Cancelling the input returns without
        // any change. The name is stored untrimmed.
        do {
            // Bring up a JOptionPane and ask for an order name...
            imgName = JOptionPane.showInputDialog(main, "What would you like to name the new Order?", "Order Name",
                    JOptionPane.QUESTION_MESSAGE);

            if (imgName == null) {
                return;
            }
        } while ("".equals(imgName.trim()));

        main.setCursor(new java.awt.Cursor(java.awt.Cursor.WAIT_CURSOR));
        project.createOrder(imgName);

        // Set a new order to be the current order in the new project
        project.setCurrentOrder((Object) project.getCurrentOrder());

        main.getEditPanel().getOrderPanel().setOrder(project.getCurrentOrder());

        // Load the images of the newly selected order

        main.getEditPanel().updateView();

        // Build the tool bar again
        buildToolBar();

        // Selects the new order in the rebuilt combo. The switch listener ignores this, because
        // the index already matches the current order.
        orderCombo.setSelectedIndex(project.getCurrentOrderNumber() - 1);

        project.saveProjectAsync();

        main.setCursor(new java.awt.Cursor(java.awt.Cursor.DEFAULT_CURSOR));
    }

    private void showOrderSummary() {
        new PrintOrderPanel(main, main.getProject());
    }

    ImageProject getOrder() {
        return project;
    }

    ImageMain getMain() {
        return main;
    }


}
