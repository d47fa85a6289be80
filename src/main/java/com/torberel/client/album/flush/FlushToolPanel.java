/*
 * Edits one album image away from the designer: a centred toolbar with Black & White and Sepia
 * toggles, a Services button outside production studio mode and an external-editor button, a
 * preview, and a button back to the designer. bindImage has to run first, since it sets the image,
 * crop set and AlbumImage that every action reads. The toggles are kept exclusive: each apply
 * method clears the other effect's flag, withdraws the other lab service, applies its own and
 * records it as a crop service, then refreshes the preview and the Services border. Black and
 * white is held in the crop set's resolution-checked flag, sepia in its locked flag.
 */
package com.torberel.client.album.flush;

import com.torberel.client.ExternalEditorPanel;
import com.torberel.client.ImageMain;
import com.torberel.client.ImageProject;
import com.torberel.client.OrderProcessor;
import com.torberel.utils.CropSet;
import com.torberel.utils.ImageData;
import com.torberel.utils.Lab;
import com.torberel.utils.PrintSize;
import com.torberel.utils.SystemPreferences;
import com.torberel.utils.order.OrderOption;
import info.clearthought.layout.TableLayout;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.ArrayList;
import java.util.Iterator;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;
import javax.swing.border.Border;
import javax.swing.border.LineBorder;

public class FlushToolPanel extends JPanel implements ActionListener, MouseListener
{
    protected LayerHost parent = null;
    protected ImageMain imageMain = null;
    /**
     * Null until bindImage sets them; the apply, services and return methods all dereference them.
     */
    protected ImageData current = null;
    protected CropSet settings = null;
    protected ScaledImagePanel preview = null;
    protected AlbumImage dataHost = null;
    protected JToggleButton bwButton = null,
                            sepiaButton = null;
    /**
     * Stays null in production studio mode, which is why updateServicesBorder checks it before
     * setting a border.
     */
    protected JButton servicesButton = null;

    /**
     * Taken from the main window at construction and replaced by setProject; updateServicesBorder
     * reads the main window's project instead of this field.
     */
    protected ImageProject project = null;

    public FlushToolPanel(LayerHost parent, ImageMain imageMain)
    {
        super();
        this.imageMain = imageMain;
        this.parent = parent;
        project = imageMain.getProject();
        initLayout();

        // Listening on both the panel and the preview lets a double click on either return to the
        // designer.
        this.addMouseListener(this);
        preview.addMouseListener(this);
    }

    protected void initLayout()
    {
        // The fractional columns share the width left after the two 10-pixel margins, so the
        // preview column gets 80% of it; rows 2, 4 and 6 hold the toolbar, the preview and the
        // return button.
        double[][] border =
        {
            {10, 0.1, 0.8, 0.1, 10},
            {10, 40, 28, 10, TableLayout.FILL, 10, 28, 30,
             10}
        };

        this.setLayout(new TableLayout(border));

        // Two equal side columns centre the toolbar in a 400-pixel middle column.
        double[][] bar =
         {
         {.5, 400, .5},
         {TableLayout.FILL}
        };

        JPanel toolBarPanel = new JPanel(new TableLayout(bar));
        toolBarPanel.add(this.createToolBar(), "1,0");
        add(toolBarPanel, "1,2,3,2");

        preview = new ScaledImagePanel(parent.getCompositeEditor(), this);
        add(preview, "2,4");

        JButton b = new JButton("<< Return To Designer");
        b.addActionListener(this);
        b.setActionCommand("return");
        double[][] layout =
        {
                {.5, 200, .5},
                {TableLayout.FILL}
        };
        JPanel buttonPanel = new JPanel(new TableLayout(layout));
        buttonPanel.add(b, "1,0");
        add(buttonPanel, "1,6,3,6");
    }

    protected JComponent createToolBar()
    {
        JToolBar tb = new JToolBar();
        tb.setFloatable(false);
        Border b = null;
        if (!SystemPreferences.isMacOs)
        {
            try
            {
                b = null;
            }
            catch (Exception ex)
            {}
        }

        // Horizontal glue before and after every button spreads the buttons evenly across the
        // toolbar.
        tb.add(Box.createHorizontalGlue());
        bwButton = new JToggleButton("Black & White");
        if (b != null)
        {
            bwButton.setBorder(b);
        }
        bwButton.addActionListener(this);
        bwButton.setActionCommand("bw");
        tb.add(bwButton);
        tb.add(Box.createHorizontalGlue());
        sepiaButton = new JToggleButton("Sepia");
        if (b != null)
        {
            sepiaButton.setBorder(b);
        }
        sepiaButton.addActionListener(this);
        sepiaButton.setActionCommand("sepia");
        tb.add(sepiaButton);
        tb.add(Box.createHorizontalGlue());
        if (!ImageMain.isProductionStudio)
        {
	        servicesButton = new JButton("Services");
	        servicesButton.addActionListener(this);
	        servicesButton.setActionCommand("services");
	        if (b != null)
	        {
	            servicesButton.setBorder(b);
	        }
	        tb.add(servicesButton);
	        tb.add(Box.createHorizontalGlue());
        }

        JButton edit = new JButton("Open in external editor");
        if (b != null)
        {
            edit.setBorder(b);
        }
        edit.addActionListener(this);
        edit.setActionCommand("externaleditor");
        tb.add(edit);
        tb.add(Box.createHorizontalGlue());

        return tb;
    }

    public void bindImage(ImageData id, CropSet crop, AlbumImage albImage)
    {
        current = id;
        settings = crop;
        dataHost = albImage;
        preview.setAlbum(id, crop);

        // The selected effect is applied last so the crop set ends in that state; with neither
        // selected both services are withdrawn and the crop services cleared. If the crop set had
        // both flags, both buttons get selected, applySepia runs first and clears the black and
        // white button, so sepia remains.
        updateToggles();
        if (bwButton.isSelected())
        {
            applySepia();
            applyBlackWhite();
        }
        else
        {
            applyBlackWhite();
            applySepia();
        }

        updateServicesBorder();

        // Services are merged into the order only when the album image has at least one; otherwise
        // the order is left as it is.
        ArrayList tempList = albImage.getImageServices();

        if (tempList != null && tempList.size() > 0)
        {

            ArrayList psList;

            //set image services
            OrderProcessor order = project.getCurrentOrder();
            Lab lab = project.getLab();

            //if there are any orderServices associated with this image,
            //apply them

            psList = new ArrayList();
            // A list holding only PrintSize.EMPTY is what the lab service calls receive here.
            psList.add(PrintSize.EMPTY);

            ArrayList list = lab.splitValues(order.getImageServices(id.getStorageKey()));

            // The crop-level entry uses the storage key with the crop set id appended, so key img
            // and id 2 give img2; a null or empty entry adds nothing.
            String id2 = order.getImageServices(id.getStorageKey() + crop.getCropSetId());

            if (id2 != null && !"".equals(id2))
            {
                list.addAll(lab.splitValues(id2));
            }

            // Each option id not already in the list is appended, so stored options are not added
            // twice; duplicates coming from the stored strings are left as they are.
            for (Iterator iter = tempList.iterator(); iter.hasNext();)
            {
                OrderOption element = (OrderOption) iter.next();
                if (!list.contains(element.getId()))
                {
                    list.add(element.getId());
                }
            }

            // Ids are joined with "--", so a, b and c become a--b--c.
            StringBuffer buf = new StringBuffer();
            for (Iterator iter = list.iterator(); iter.hasNext();)
            {
                String s = (String) iter.next();
                if (buf.length() != 0)
                {
                    buf.append("--");
                }

                buf.append(s);
            }

            // An empty result removes the image's entry from the order instead of storing an empty
            // string.
            if ("".equals(buf.toString()))
            {
                order.removeImageServices(id.getStorageKey());
            }
            else
            {
                order.setImageServices(id.getStorageKey(), buf.toString());
            }

            // The current effect is applied again after the services string changes; black and
            // white takes priority when both flags are set.
            if (crop.isResolutionChecked())
            {
                project.getLab().applyBwService(id, crop, psList, project.getCurrentOrder(),
                                   true);
            }
            else if (crop.isLocked())
            {
                project.getLab().applySepiaService(id, crop, psList, project.getCurrentOrder(),
                                      true);
            }
        }
        parent.getCompositeEditor().getComposite().setLockState(true);

    }

    protected void updateToggles()
    {
        bwButton.setSelected(settings.isResolutionChecked());
        sepiaButton.setSelected(settings.isLocked());
    }

    /**
     * Brings the crop set, lab services and album image in line with the black and white button,
     * then refreshes the preview, notifies the crop set's listeners and updates the Services
     * border.
     */
    protected void applyBlackWhite()
    {
        boolean state = true;

        ArrayList psList = new ArrayList();
        psList.add(PrintSize.EMPTY);

        if (bwButton.isSelected())
        {
            // Turning black and white on first withdraws an active sepia service and clears its
            // flag, keeping the two effects exclusive.
            if (settings.isLocked())
            {
                if (state)
                {
                    project.getLab().applySepiaService(current, settings, psList, project.getCurrentOrder(),
                                                       false);
                }
                settings.setLocked(false);
            }
            sepiaButton.setSelected(false);

            settings.setResolutionChecked(true);

            if (state)
            {
                // In production studio mode the lab service is not applied to the order, but the
                // crop service is still recorded on the album image.
                if (!ImageMain.isProductionStudio)
                {
                    project.getLab().applyBwService(current, settings, psList, project.getCurrentOrder(),
                                                    true);
                }
                ArrayList servicesList = new ArrayList();
                String key = project.getLab().getBwId();
                // The same service id is looked up as an image service or an order service
                // depending on isBwCropLevel.
                if (project.getLab().isBwCropLevel())
                {
                    servicesList.add(project.getLab().getImageServiceByKey(key));
                }
                else
                {
                    servicesList.add(project.getLab().getOrderServiceByKey(key));
                }
                dataHost.setCropServices(servicesList);
            }
        }
        else
        {
            settings.setResolutionChecked(false);
            if (state)
            {
                project.getLab().applyBwService(current, settings, psList, project.getCurrentOrder(),
                                                false);
            }
            // The crop services are cleared only when sepia is off too, since they may still hold
            // the sepia entry.
            if (!sepiaButton.isSelected())
            {
                dataHost.setCropServices( (ArrayList) null);
            }
        }

        // The refresh runs on the calling thread, so the wait cursor is shown only for its
        // duration.
        setCursor(new Cursor(Cursor.WAIT_CURSOR));
        preview.refresh();
        setCursor(new Cursor(Cursor.DEFAULT_CURSOR));

        settings.notifyListeners(current.getStorageKey());
        updateServicesBorder();

    }

    protected void applySepia()
    {
        boolean state = true;

        ArrayList psList = new ArrayList();
        psList.add(PrintSize.EMPTY);

        if (sepiaButton.isSelected())
        {
            if (settings.isResolutionChecked())
            {
                if (state)
                {
                    project.getLab().applyBwService(current, settings, psList, project.getCurrentOrder(),
                                                    false);
                }
                settings.setResolutionChecked(false);
            }

            settings.setLocked(true);
            bwButton.setSelected(false);

            if (state)
            {
                if (!ImageMain.isProductionStudio)
                {
                    project.getLab().applySepiaService(current, settings, psList, project.getCurrentOrder(), true);
                }
                ArrayList servicesList = new ArrayList();
                String key = project.getLab().getSepiaId();
                if (project.getLab().isBwCropLevel())
                {
                    servicesList.add(project.getLab().getImageServiceByKey(key));
                }
                else
                {
                    servicesList.add(project.getLab().getOrderServiceByKey(key));
                }
                dataHost.setCropServices(servicesList);
            }
        }
        else
        {
            settings.setLocked(false);
            if (state)
            {
                project.getLab().applySepiaService(current, settings, psList, project.getCurrentOrder(), false);
                if (!bwButton.isSelected())
                {
                    dataHost.setCropServices( (ArrayList) null);
                }
            }
        }

        this.setCursor(new Cursor(Cursor.WAIT_CURSOR));
        preview.refresh();
        this.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));

        settings.notifyListeners(current.getStorageKey());

        updateServicesBorder();

    }

    /**
     * Opens the lab's order window for the current image, then reapplies the effects in the same
     * order as bindImage and rebuilds the album image's services from what the order now stores.
     */
    protected void loadServiceTags()
    {
        OrderProcessor order = project.getCurrentOrder();
        project.getLab().showOrderWindow(parent.getFrame(), current, settings, order);
        
        if (bwButton.isSelected())
        {
            applySepia();
            applyBlackWhite();
        }
        else
        {
            applyBlackWhite();
            applySepia();
        }
        
        updateServicesBorder();

        //set image services
        //Add selections to dataHost...
        ArrayList psList;

        // Each stored id is mapped back to an option through getImageServiceByKey; an empty list
        // clears the image services with null.
        String key = order.getImageServices(current.getStorageKey());
        ArrayList list = project.getLab().splitValues(key);
        Iterator iter = list.iterator();
        psList = new ArrayList();
        while (iter.hasNext())
        {
            String service = (String) iter.next();
            OrderOption o = project.getLab().getImageServiceByKey(service);
            psList.add(o);
        }

        if (psList == null || psList.size() == 0)
        {
            dataHost.setImageServices( (ArrayList) null);
        }
        else
        {
            dataHost.setImageServices(psList);
        }

        // At crop level the crop services set by the apply methods are replaced by the options
        // stored under the storage key plus crop set id.
        if (project.getLab().isBwCropLevel())
        {
            psList = new ArrayList();

            key = order.getImageServices(current.getStorageKey() + settings.getCropSetId());

            if (key != null && !"".equals(key))
            {
                psList.addAll(project.getLab().splitValues(key));
            }

            ArrayList orderOptions = new ArrayList();
            for (iter = psList.iterator(); iter.hasNext();)
            {
                String service = (String) iter.next();
                OrderOption o = project.getLab().getImageServiceByKey(service);
                orderOptions.add(o);
            }

            if (orderOptions == null || orderOptions.size() == 0)
            {
                dataHost.setCropServices( (ArrayList) null);
            }
            else
            {
                dataHost.setCropServices(orderOptions);
            }
        }
    }

    /**
     * Shows a blue two-pixel border on the Services button when the order holds services for the
     * image, a gray one-pixel border otherwise.
     */
    protected void updateServicesBorder()
    {
        ImageProject project = imageMain.getProject();

        boolean isNull = false;
        String key = project.getCurrentOrder().getImageServices(current.getStorageKey());
        boolean found = false;

        // The crop-level entry is checked only when the image-level entry is null or empty. An
        // empty image entry with no crop entry but a matching crop service gives blue, while empty
        // image and crop entries give gray.
        if ( (key == null && settings != null) || ("".equals(key) && settings != null))
        {
            key = project.getCurrentOrder().getImageServices(current.getStorageKey() +
                settings.getCropSetId());
            found = project.getCurrentOrder().hasCropServiceContaining(current.getStorageKey(),
                settings.getCropSetId() + "");
        }

        if (key == null && !found)
        {
            isNull = true;
        }
        else if (servicesButton != null && !"".equals(key))
        {
            //there are services
            servicesButton.setBorder(new LineBorder(Color.blue, 2, false));
        }
        else
        {
            isNull = true;
        }

        if (isNull && servicesButton != null)
        {
            //there are no services
            servicesButton.setBorder(new LineBorder(Color.gray, 1, false));
        }
    }

    /**
     * The crop rectangle is copied from the preview's mouse handler before saveCropSets, so the
     * saved crop sets hold the latest edit in the preview.
     */
    protected void returnToDesigner()
    {
        settings.setCropRect(preview.getMouseHandler().getCropRect());

        current.saveCropSets();

        parent.getFrame().setCursor(new Cursor(Cursor.WAIT_CURSOR));
        // Swaps the host back to its designer panels under a wait cursor; a CompositeDesignerFrame
        // host also gets its menus enabled.
        parent.clearSelection();

        if (parent instanceof CompositeDesignerFrame)
        {
            ((CompositeDesignerFrame) parent).enableMenus();
        }

        // The album image is marked dirty and rescaled after the host's panels are back.
        dataHost.markDirtyAndRescale();

        parent.getFrame().setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
        parent.getCompositeEditor().getComposite().setLockState(true);
    }

    public void repaintPreview()
    {
        preview.refresh();
    }

    public void setProject(ImageProject p)
    {
        project = p;
    }

    /**
     *  <b>interface</b> java.awt.event.MouseListener
     *  (Inherited from MouseListener -> EventListener)
    ****/

    public void mousePressed(MouseEvent e) {
    }

    public void mouseReleased(MouseEvent e) {
    }

    public void mouseClicked(MouseEvent e) {
        // Any click count above one, such as a double click, returns; single clicks do nothing.
        if(e.getClickCount() > 1) {
            this.returnToDesigner();
        }
    }

    public void mouseExited(MouseEvent e) {
    }

    public void mouseEntered(MouseEvent e) {
    }

    /**
     *  <b>interface</b> java.awt.event.ActionListener
     *  (Inherited from ActionListener -> EventListener)
    ****/

    public void actionPerformed(ActionEvent e)
    {
        String actionCommand = e.getActionCommand();

        // Commands come from the buttons built in initLayout and createToolBar; a null command is
        // ignored.
        if (actionCommand == null)
        {
            return;
        }

        if (actionCommand.equals("return"))
        {
            returnToDesigner();
        }
        else if (actionCommand.equals("bw"))
        {
            applyBlackWhite();
        }
        else if (actionCommand.equals("sepia"))
        {
            applySepia();
        } else if (actionCommand.equals("externaleditor")) {
            new ExternalEditorPanel(imageMain, current, parent);
        } else if(actionCommand.equals("services"))
        {
            this.loadServiceTags();
        }
    }
}
