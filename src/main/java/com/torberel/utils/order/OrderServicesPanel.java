/*
 * Builds a Swing panel of toggle buttons for the print-level finishing services of one crop set,
 * and later writes the chosen services back through the OrderProcessor. The constructor queues a
 * task on the event thread that fetches the service options from the session, loads the crop set's
 * ordered quantities, groups the options and then lays out either the button list or a notice.
 * While building buttons, buildItemPanel records in itemImages which ordered sizes each shown
 * option applies to; applySelections later walks that map and stores the active codes for each
 * size, joined with "--". It then replays the overlay forms cached by openDialog. selectedNames,
 * orderImages and packageMode are only filled by the queued task, so calls made before it runs see
 * empty or null state.
 */
package com.torberel.utils.order;

import com.torberel.client.ImageMain;
import com.torberel.client.ImageOrder;
import com.torberel.client.OrderProcessor;
import com.torberel.client.PrintPackage;
import com.torberel.ui.ScrollablePanel;
import com.torberel.utils.CropSet;
import com.torberel.utils.ImageData;
import com.torberel.utils.Lab;
import com.torberel.utils.PrintSize;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.swing.ButtonGroup;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JToggleButton;
import javax.swing.SwingUtilities;

import info.clearthought.layout.TableLayout;

public class OrderServicesPanel extends JPanel implements OrderOption2.ServiceDisplay {

    /**
     * Maps a group name to its options in the order the items list gives them; groupNames keeps
     * the names in first-seen order, because HashMap iteration order is unspecified and the layout
     * must follow the item order.
     */
    private HashMap itemsByGroup = new HashMap();
    private ArrayList groupNames = new ArrayList();
    private ArrayList orderImages = new ArrayList();
    /**
     * Dimension strings of each ordered non-package print size, matched against an option's size
     * list by buildExcludesNote.
     */
    private ArrayList excludedNames = new ArrayList();
    protected ArrayList items = new ArrayList();
    protected Lab session = null;
    protected OrderProcessor serviceManager = null;
    private JScrollPane scrollPane = null;
    private ImageData labOrder = null;
    private CropSet imageInfo = null;
    private ArrayList selectedNames = null;
    /**
     * Maps each option placed in the panel to the ordered sizes it has item state for; filled by
     * collectMatchingImages and read by applySelections.
     */
    private HashMap itemImages = new HashMap();
    private boolean projectionSalesMode = true;
    /**
     * Set by loadExcludes when any ordered quantity is a package, which forces the notice instead
     * of the buttons.
     */
    private boolean packageMode = false;
    private OrderOption2 selectedItem = null;
    /**
     * Option to overlay form, filled by openDialog so repeated opens return the same form, and
     * replayed by applySelections.
     */
    private HashMap cachedSelections = new HashMap();

    public OrderServicesPanel(Lab session, ImageData labOrder, CropSet imageInfo, OrderProcessor serviceManager) {
        this(session, labOrder, imageInfo, serviceManager, false);
    }

    public OrderServicesPanel(Lab session, ImageData labOrder, CropSet imageInfo, OrderProcessor serviceManager, boolean projectionSales) {
        this.session = session;
        this.serviceManager = serviceManager;
        this.labOrder = labOrder;
        this.imageInfo = imageInfo;
        this.projectionSalesMode = projectionSales;

        loadInBackground();
    }

    protected void loadInBackground() {

        // Loading is queued on the event thread, so the panel is empty until that task finishes
        // building it.
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                items = session.buildServiceDisplays(OrderServicesPanel.this, serviceManager);
                loadExcludes();
                groupItems();

                // The buttons are shown only when at least one non-package size is ordered, the
                // parent id is not 5, projection sales is off and no package was seen;
                // loadExcludes must run first because it fills orderImages and packageMode.
                if (orderImages.size() > 0 && imageInfo.getParentId() != 5 && !projectionSalesMode && !packageMode) {
                    buildServicesLayout();
                } else {
                    buildNotice();
                }
                // After the layout is built, every option's state is reset, then the panel is
                // revalidated and repainted so the new children get laid out.
                refresh();
                invalidate();
                validate();
                repaint();
            }
        });

    }

    private void buildNotice() {
        // -1 fills the remaining space
        double[][] cs = {{40, TableLayout.FILL, 40}, {5, 50, TableLayout.FILL, 5}};
        setLayout(new TableLayout(cs));
        String content = "";
        // The branches are checked in priority order: projection sales, then packages, then a
        // composite parent (id 5), and otherwise no prints are ordered.
        if (this.projectionSalesMode) {
            content = "<html>Print services are currently not available within the <p>Projection Sales tool.";
        } else if (packageMode) {
            content = "<html>Services are currently not available for packages on the print level. <p>"
                    + "<p>You can add services to these prints in your package when you are ready to submit your order by:"
                    + "<ol><li>On Step 2 of 2 of the Create Lab Order process, press the Add Order Services button.</li>"
                    + "<li>From here you can apply services to either the whole order, or specific print sizes by selecting the size on the left.</li>"
                    + "</ol>In the future you will be able to order services on the print level for packages.";
        } else if (imageInfo.getParentId() == 5) {
            content = "<html>PLEASE NOTE: You cannot order print services for an image as PART of a composite image.";
        } else {
            content = "<html>PLEASE NOTE: You have not yet ordered any prints for this Crop Mask. You must have an order for this Crop Mask before you can select finishing services for it. <p>"
                    + "<p>Please close this screen and place an order for this Crop Mask.";
        }
        add(new JLabel(content), "1,2,c,t");
    }

    private void buildServicesLayout() {
        // Row 1 holds the 60-pixel notice and row 3 fills the rest with the scrolling button list.
        double[][] cs = {{5, TableLayout.FILL, 5}, {5, 60, 5, TableLayout.FILL, 5}};
        setLayout(new TableLayout(cs));

        // build notice and add it
        JLabel notice = new JLabel("<html>PLEASE NOTE: All the services you select below will be applied to the specific print selected unless otherwise specified.");
        add(notice, "1,1");

        // add the actual buttons
        JScrollPane sp = new JScrollPane(buildItemPanel());
        // The viewport takes the panel's background so the area around the buttons matches the
        // rest of the panel.
        sp.getViewport().setBackground(getBackground());
        add(sp, "1,3");

    }

    private JPanel buildItemPanel() {

        HashMap groups = new HashMap();
        double height = 22;
        double sep = 28;
        // -2 uses the preferred size, -1 fills the remaining space
        double[][] cs = {{10, 15, TableLayout.PREFERRED, TableLayout.FILL, 15}, {0, 10}};
        TableLayout cl = new TableLayout(cs);
        JPanel pg = new ScrollablePanel(cl);
        // Index of the next row to insert; every inserted title, spacer or button row advances it
        // by one.
        int ct = 2;

        // get the id, if there is one...
        String defaultPT = serviceManager.getMasterPaperTypeId();

        // loop through the options and place them into the panel...
        Iterator it = groupNames.iterator();
        while (it.hasNext()) {
            // This local list shadows the items field; groupItems never stores an empty list, so
            // the title branch below always runs.
            ArrayList items = (ArrayList) itemsByGroup.get(it.next());

            // add the group title; it is removed again below when none of
            // the group's options can be shown
            JLabel lTitle = null;
            if (items.size() > 0) {
                OrderOption2 op = (OrderOption2) items.get(0);
                String title = op.getServiceInfo().getGroup();
                lTitle = new JLabel("<html><font size=4><b>" + title);
                cl.insertRow(ct, height);
                pg.add(lTitle, "1," + String.valueOf(ct) + ",2," + String.valueOf(ct));
                ct += 1;
                cl.insertRow(ct, 5.0);
                ct += 1;
            }

            boolean noAdded = true;
            Iterator it2 = items.iterator();
            while (it2.hasNext()) {
                OrderOption2 op = (OrderOption2) it2.next();
                // An option is shown only if it is print-level-only and applies to at least one
                // ordered size; collectMatchingImages also records those sizes, so itemImages
                // holds only options placed here.
                if (op.getServiceInfo().isPrintLevelOnly() && collectMatchingImages(op)) {
                    noAdded = false;
                    cl.insertRow(ct, height);
                    pg.add(op.getButton(), "2," + String.valueOf(ct));

                    // append the excludes note to the button text
                    String excludes = buildExcludesNote(op);
                    if (excludes != null) {
                        String cText = op.getButton().getText();
                        String uText = cText + excludes;
                        op.getButton().setText(uText);
                    }

                    pg.add(op.getButton(), "2," + String.valueOf(ct));

                    // add the button to the group...
                    if (op.getSelectionMode() != 0) {
                        addToButtonGroup(op.getButton(), op.getSelectionMode(), groups);
                    }

                    // auto-mark as selected...
                    if (op.isRequired() || selectedNames.contains(op.getCode())
                            || op.getCode().equals(defaultPT)) {
                        if (OrderOption2.SHOW_OVERLAY.equals(op.getServiceInfo().getAction())) {
                            selectedItem = op;
                        }
                        op.getButton().setSelected(true);
                    }

                    ct += 1;
                }
            }

            // if none added, then skip over this label...
            if (noAdded == false) {
                cl.insertRow(ct, 10.0);
                ct += 1;
            } else {
                // Otherwise the title is undone: with the title at row 2 and its spacer at 3, ct
                // goes from 4 to 3 and then 2, both rows get zero height, and the next group
                // inserts at row 2.
                ct -= 1;
                pg.remove(lTitle);
                cl.setRow(ct, 0.0);
                ct -= 1;
                cl.setRow(ct, 0.0);
            }
        }
        return pg;
    }

    /**
     * Package sizes are swapped for the lab product with the same id before the option is asked
     * for item state; a non-null state counts as a match, and nothing is stored when no size
     * matches.
     */
    private boolean collectMatchingImages(OrderOption2 option) {
        ArrayList im = new ArrayList();
        Iterator it = orderImages.iterator();
        while (it.hasNext()) {
            PrintSize ps = (PrintSize) it.next();
            if (ps instanceof PrintPackage) {
                ps = ImageMain.instance.getLab().getProductByCode(ps.getId());
            }

            if (option.getItemState(ps) != null) {
                im.add(ps);
            }
        }

        if (im.size() > 0) {
            itemImages.put(option, im);
            return true;
        }
        return false;
    }

    public void applySelections() {
        HashMap crops = new HashMap();
        HashMap excludes = new HashMap();
        // Outside the black-and-white crop level, both image flags are cleared first and set again
        // only if the black-and-white or sepia code is selected below.
        boolean isRoot = !session.isBwCropLevel();
        if (isRoot) {
            imageInfo.setResolutionChecked(false);
            imageInfo.setLocked(false);
        }
        String bwValue = session.getBwId();
        String sValue = session.getSepiaId();
        Iterator it = itemImages.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<OrderOption2, ArrayList<PrintSize>> entry = (Map.Entry<OrderOption2, ArrayList<PrintSize>>) it.next();
            OrderOption2 oo = entry.getKey();
            Iterator<PrintSize> sizeIt = entry.getValue().iterator();
            while (sizeIt.hasNext()) {
                PrintSize ps = sizeIt.next();
                // crops holds the joined code string for each size; excludes holds the codes
                // already appended for that size, so an option is never written twice for the same
                // size.
                StringBuffer sb = (StringBuffer) crops.get(ps);
                ArrayList select = (ArrayList) excludes.get(ps);
                if (select == null) {
                    select = new ArrayList();
                    excludes.put(ps, select);
                }

                // Only active options that are neither required nor paper types count; for
                // example, active options A and B on one size give "A--B".
                boolean selected = oo.isActive() && !oo.isRequired() && !oo.getServiceInfo().isPaperType() && !select.contains(oo.getCode());
                if (sb == null && selected == true) {
                    sb = new StringBuffer();
                    crops.put(ps, sb);
                } else if (selected == true) {
                    sb.append("--");
                }

                if (selected == true) {
                    sb.append(oo.getCode());
                    select.add(oo.getCode());
                    if (isRoot) {
                        if (bwValue.equals(oo.getCode())) {
                            imageInfo.setResolutionChecked(true);
                        } else if (sValue.equals(oo.getCode())) {
                            imageInfo.setLocked(true);
                        }

                    }
                }

            }
        }

        // Only sizes with at least one selected code are written; a size whose options are all off
        // gets no putCropService call here.
        it = crops.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry entry = (Map.Entry) it.next();
            PrintSize ps = (PrintSize) entry.getKey();
            serviceManager.putCropService(labOrder.getStorageKey(), String.valueOf(imageInfo.getCropSetId()), ps.getId(), entry.getValue().toString(), false);
        }

        if (serviceManager.getMasterPaperTypeId() != null) {
            serviceManager.refreshServiceMaps();
        }

        // Each cached overlay form is added for every ordered size outside the option's size list
        // while the option is active, and removed by its key otherwise.
        if (cachedSelections.size() > 0) {
            Iterator it2 = cachedSelections.entrySet().iterator();
            while (it2.hasNext()) {
                Map.Entry entry = (Map.Entry) it2.next();
                OrderOption2 oo = (OrderOption2) entry.getKey();

                Iterator iit = orderImages.iterator();
                while (iit.hasNext()) {
                    PrintSize ps = (PrintSize) iit.next();
                    if (!oo.getServiceInfo().getSizes().contains(ps.formatDimensions())) {
                        OrderProductOverlay form = (OrderProductOverlay) entry.getValue();

                        if (oo.isActive()) {
                            serviceManager.getServiceWriter().add(labOrder, imageInfo, ps, form);
                        } else {
                            serviceManager.getServiceWriter().remove(labOrder, imageInfo, ps, form.getKey());
                        }
                    }
                }
            }
        }
        // Flags the processor as changed once all service writes are done.
        serviceManager.markChanged();
    }

    /**
     * The int mode becomes a string key so both overloads share one map of groups.
     */
    private void addToButtonGroup(JToggleButton button, int bGroupId, Map bGroups) {
        String value = String.valueOf(bGroupId);
        addToButtonGroup(button, value, bGroups);
    }

    /**
     * A group is created lazily for the first button with a given key.
     */
    private void addToButtonGroup(JToggleButton button, String value, Map bGroups) {
        ButtonGroup bg = (ButtonGroup) bGroups.get(value);
        if (bg != null) {
            bg.add(button);
        } else {
            bg = new ButtonGroup();
            bg.add(button);
            bGroups.put(value, bg);
        }
    }

    /**
     * Lists the option's sizes that are also ordered sizes: sizes [A, B] with B ordered give "
     * (Excludes: B)"; returns null when none match, so the button text stays unchanged.
     */
    private String buildExcludesNote(OrderOption2 oo) {

        boolean added = false;

        StringBuffer note = new StringBuffer("  (Excludes: ");
        Iterator it = oo.getServiceInfo().getSizes().iterator();
        while (it.hasNext()) {
            String next = (String) it.next();
            if (excludedNames.contains(next)) {
                if (added) {
                    note.append(", ");
                }
                added = true;
                note.append(next);
            }
        }
        note.append(")");

        if (added) {
            return note.toString();
        }
        return null;
    }

    /**
     * Returns options that already have a selection, plus active options that are not
     * print-level-only; print-level-only options without a selection are left out.
     */
    public ArrayList getSelectableItems() {
        ArrayList canSelect = new ArrayList();
        Iterator it = items.iterator();
        while (it.hasNext()) {
            OrderOption2 oo = (OrderOption2) it.next();
            if (oo.hasSelection()) {
                canSelect.add(oo);
            } else if (!oo.getServiceInfo().isPrintLevelOnly() && oo.isActive()) {
                canSelect.add(oo);
            }
        }
        return canSelect;
    }

    /**
     * Options whose group is null are never placed in the panel.
     */
    private void groupItems() {
        Iterator it = items.iterator();
        while (it.hasNext()) {
            OrderOption2 op = (OrderOption2) it.next();
            String key = op.getServiceInfo().getGroup();
            if (key != null) {
                ArrayList group = (ArrayList) itemsByGroup.get(key);
                if (group == null) {
                    group = new ArrayList();
                    itemsByGroup.put(key, group);
                    groupNames.add(key);
                }
                group.add(op);
            }
        }
    }

    /**
     * Packages only set packageMode; other sizes are recorded with their stored service codes, and
     * the joined string is split by the session into the names used for preselection.
     */
    private void loadExcludes() {
        ArrayList qtys = serviceManager.getCropSetQuantities(labOrder, imageInfo);
        StringBuffer xPrint = new StringBuffer();

        Iterator<ImageOrder.Qty> it = qtys.iterator();
        while (it.hasNext()) {
            ImageOrder.Qty qt = it.next();
            PrintSize ps = qt.size;
            CropSet iData = qt.crop;
            if (ps instanceof PrintPackage) {
                packageMode = true;
            } else {
                addImageSelection(ps, iData, xPrint);
            }
        }
        selectedNames = session.splitValues(xPrint.toString());
    }

    private void addImageSelection(PrintSize target, CropSet ci, StringBuffer buffer) {
        orderImages.add(target);
        excludedNames.add(target.formatDimensions());

        String select = serviceManager.getCropService(labOrder.getStorageKey(), String.valueOf(ci.getCropSetId()), target.getId());
        if (select != null) {
            // The separator goes only between stored segments, so stored codes X and Y give
            // "X--Y".
            if (!"".equals(buffer.toString())) {
                buffer.append("--");
            }
            buffer.append(select);
        }
    }

    /**
     * Resets the state of every option the session built for this panel.
     */
    @Override
    public void refresh() {
        Iterator<OrderOption2> it = items.iterator();
        while (it.hasNext()) {
            OrderOption2 oo = it.next();
            oo.resetState();
        }
    }

    /**
     * Passes the changed size to every option so each can update its state for it.
     */
    @Override
    public void onItemChanged(PrintSize target) {
        Iterator<OrderOption2> it = items.iterator();
        while (it.hasNext()) {
            OrderOption2 oo = it.next();
            oo.refreshItem(target);
        }
    }

    /**
     * Called back when an option is chosen; buildItemPanel may also set selectedItem while
     * preselecting.
     */
    public void onOptionSelected(OrderOption2 option) {
        selectedItem = option;
    }

    public OrderOption2 getSelectedOption() {
        return selectedItem;
    }

    /**
     * Returns the cached form first. Otherwise it returns an existing form the service writer
     * finds for cmd on the first ordered size outside the option's size list. Failing that, it
     * creates a new form and caches it. It returns null when every ordered size is in that list or
     * no size is ordered.
     */
    public OrderProductOverlay openDialog(String cmd, OrderOption2 content) {

        if (cachedSelections.containsKey(content)) {
            return (OrderProductOverlay) cachedSelections.get(content);
        }

        Iterator sIt = orderImages.iterator();
        while (sIt.hasNext()) {
            PrintSize ps = (PrintSize) sIt.next();

            if (!content.getServiceInfo().getSizes().contains(ps.formatDimensions())) {
                OrderProductOverlay form = serviceManager.getServiceWriter().find(labOrder,
                        imageInfo, ps, cmd);
                if (form != null) {
                    cachedSelections.put(content, form);
                    return form;
                }
            }
        }

        sIt = orderImages.iterator();
        while (sIt.hasNext()) {
            PrintSize ps = (PrintSize) sIt.next();

            if (!content.getServiceInfo().getSizes().contains(ps.formatDimensions())) {
                OrderProductOverlay form = new OverlayOrderForm(serviceManager, ImageMain.instance);
                cachedSelections.put(content, form);
                return form;
            }
        }
        return null;
    }
}
