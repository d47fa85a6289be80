/*
 * Holds the market orders loaded from one XML file and exposes them to Swing both as a TreeModel
 * and as a flat ListModel. The tree has this object as root, one MarketEventItem per distinct
 * event id beneath it, and that event's orders beneath each item, all in the order read. loadFile
 * parses with MarketOrderListReader, which builds each MarketOrder, groups it by event id and, at
 * the list's end text, swaps the new groups into eventItems and refills orders; tree listeners are
 * then told the whole structure changed. The store id and subtotal threshold that orders check
 * against come from the Lab preferences.
 */
package com.torberel.core.manage.order;

import com.torberel.core.ProjectCatalog;
import com.torberel.core.metadata.MetadataReader;
import com.torberel.utils.Lab;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import javax.swing.ListModel;
import javax.swing.event.ListDataListener;
import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

import org.xml.sax.Attributes;

public class MarketOrderList implements ListModel, TreeModel {
    private static final String ORDER_LIST_TAG = "market-order-list";
    private static final String ORDER_ITEM_TAG = "market-order-item";

    
    public void addListDataListener(ListDataListener l) {
        listDataListeners.add(l);
    }
    
    
    /**
     * Walks events in order, each taking one row for itself plus one per order. Trace with event A
     * holding 2 orders and B holding 1: index 3 exceeds A's 2, drops by 3 to 0 and returns B;
     * index 4 gives B's order; index 5 or a negative index returns null.
     */
    public Object getElementAt(int index) {
        Object item = null;
        
        if (eventItems != null) {
            int cnt = 0;
            // Flattened view: each event item is followed by its orders.
            while (cnt < eventItems.size() && index >= 0) {
                MarketOrderList.MarketEventItem curr;
                curr = (MarketOrderList.MarketEventItem)eventItems.values().toArray()[cnt];
                Set o = curr.orders;
                if (index <= o.size()) {
                    if (index == 0) {
                        item = eventItems.values().toArray()[cnt];
                    } else {
                        item = o.toArray()[index-1];
                    }
                    break;
                }
                
                index -= (o.size()+1);
                cnt++;
            }
        }
        return item;
    }

    
    /**
     * One row per event plus one per order, matching getElementAt; the example there gives 2 + 3 =
     * 5.
     */
    public int getSize() {
        int sz = eventItems.size();
        
        for (int i=0;i<eventItems.size();i++) {
            Set o = ((MarketOrderList.MarketEventItem)eventItems.values().toArray()[i]).orders;
            sz += o.size();
        }

        return sz;
    }

    
    public void removeListDataListener(ListDataListener l) {
        listDataListeners.remove(l);
    }

    
    public void addTreeModelListener(TreeModelListener l) {
        treeModelListeners.add(l);
    }

    
    /**
     * The index must be in range for the parent, as an out-of-range one throws
     * ArrayIndexOutOfBoundsException; a parent that is neither the list nor an event item, such as
     * an order, yields null.
     */
    public Object getChild(Object parent, int index) {
        Object obj = null;
        
        if (parent instanceof MarketOrderList) {
            obj = (MarketOrderList.MarketEventItem)eventItems.values().toArray()[index];
        } else if (parent instanceof MarketOrderList.MarketEventItem) {
            MarketOrderList.MarketEventItem ev = (MarketOrderList.MarketEventItem)parent;
            obj = (MarketOrder)ev.orders.toArray()[index];
        }
        return obj;
    }

    
    public int getChildCount(Object parent) {
        int sz = 0;
        if (parent instanceof MarketOrderList) {
            sz = eventItems.size();
        } else if (parent instanceof MarketOrderList.MarketEventItem) {
            sz = ((MarketOrderList.MarketEventItem)parent).orders.size();
        }
        return sz;
    }

    
    /**
     * Returns 0 when parent and child are the same object, otherwise the position found by
     * identity, or -1. For differing arguments the parent must be the list or an event item, since
     * any other parent leaves src null.
     */
    public int getIndexOfChild(Object parent, Object child) {
        
        int idx = 0;
        if (parent != child) {
            Object[] src = null;
            idx = -1;
            
            if (parent instanceof MarketOrderList) {
                src = eventItems.values().toArray();
            } else if (parent instanceof MarketOrderList.MarketEventItem) {
                MarketOrderList.MarketEventItem ev = (MarketOrderList.MarketEventItem)parent;
                src = ev.orders.toArray();
            }

            for (int i=0;idx==-1&&i<src.length;i++) {
                if (src[i] == child) idx = i;
            }
        }
        return idx;
    }

    
    public Object getRoot() {
        return this;
    }

    
    /**
     * Orders and any other objects are leaves; the root and event items are leaves only while
     * empty.
     */
    public boolean isLeaf(Object node) {
        boolean leaf = true;
        
        if (node instanceof MarketOrderList) {
            leaf = (eventItems.size() == 0);
        } else if (node instanceof MarketOrderList.MarketEventItem) {
            leaf = (((MarketOrderList.MarketEventItem)node).orders.size() == 0);
        }
        return leaf;
    }

    
    public void removeTreeModelListener(TreeModelListener l) {
        treeModelListeners.remove(l);
    }

    
    /**
     * Only logs the path and value; editing a node changes nothing in the model.
     */
    public void valueForPathChanged(TreePath path, Object newValue) {
        System.out.println("FolioLayout.valueForPathChanged()");
        System.out.println("*** valueForPathChanged : "+path+" --> "+newValue);
    }

    
    /**
     * The event path holds just source, and every registered listener gets treeStructureChanged,
     * so views rebuild everything under that node.
     */
    protected void fireTreeChanged(Object source) {
        TreeModelEvent tme = new TreeModelEvent(MarketOrderList.this,new Object[] { source });
        for (Iterator it = treeModelListeners.iterator();it.hasNext();){
            TreeModelListener l = (TreeModelListener)it.next();
            l.treeStructureChanged(tme);
        }
    }

    
    protected void fireRootChanged() {
        fireTreeChanged(MarketOrderList.this);
    }
    
    
    /**
     * eventItems maps event id to MarketEventItem and is replaced on each completed list read;
     * orders stays the same set object, cleared and refilled by finishList.
     */
    private Map eventItems;
    private Set orders;
    private Vector listDataListeners;
    private Vector treeModelListeners;
    private Lab prefs;
    private ProjectCatalog context;
    
    
    public MarketOrderList(ProjectCatalog context, Lab prefs) {
        initialize(context, prefs);
    }
    
    
    private final void initialize(ProjectCatalog context, Lab prefs) {
        this.context = context;
        this.prefs = prefs;
        eventItems = new LinkedHashMap();
        orders = new LinkedHashSet();
        listDataListeners = new Vector();
        treeModelListeners = new Vector();
    }
    
    /**
     * Returns the reader's parse result, and tree listeners are notified only when it is true. A
     * missing or unreadable file prints a stack trace and returns false; once opened, the stream
     * is closed in every case.
     */
    public boolean loadFile(File fname) {
        boolean isOk = false;
        
        try {
            FileInputStream strm = new FileInputStream(fname);
            try {
            if (strm != null) {
                MetadataReader reader = new MarketOrderListReader();
                
                if ((reader != null) && (isOk = reader.parseStream(strm))) {
                    fireTreeChanged(MarketOrderList.this);
                }
            }
            } finally {
                strm.close();
            }
            
        } catch (FileNotFoundException e) {
            e.printStackTrace(System.err);
        } catch (IOException e) {
            e.printStackTrace(System.err);
        }
        return isOk;
    }
    
    
    public String getStoreName() {
        return prefs.getLabName();
    }
    
    
    public String getStoreUrl() {
        return prefs.getLabId();
    }
    
    
    /**
     * Threshold that MarketOrder.parseEvent compares each subtotal against; it comes from the
     * preferences' getSubTotal.
     */
    public double getStoreTaxRate() {
        return prefs.getSubTotal();
    }
    
    
    /**
     * Returns the live set, which finishList clears and refills on the next load.
     */
    public Set getOrders() {
        return orders;
    }
    
    
    /**
     * Groups the orders sharing one event id; home and name come from the first order read for
     * that id.
     */
    public class MarketEventItem {
        public String eventId;
        public String eventHome;
        public String eventName;
        Set orders;
        
        
        public MarketEventItem(String eventId, String eventHome, String eventName) {
            super();
            this.eventId = eventId;
            this.eventHome = eventHome;
            this.eventName = eventName;
            this.orders = new LinkedHashSet();
        }
        
        
        public String getEventHome() { return eventHome; }
        public String getEventName() { return eventName; }
        public String getEventId() { return eventId; }
    }

    
    /**
     * Collects a fresh map and set per parse, so eventItems and orders change only when finishList
     * runs at the list's end text; a parse that stops earlier leaves the previous contents.
     */
    class MarketOrderListReader extends MetadataReader {
        private Map itemsByEvent;
        private Set readOrders = new LinkedHashSet();
        private MarketOrder currentOrder;

        
        MarketOrderListReader() {
            super();
            itemsByEvent = new LinkedHashMap();
        }

        
        /**
         * Builds the order from the item's attributes, then parseEvent runs the catalog and
         * project checks and starts the order's reader with this reader as its parent.
         */
        void startOrder(String elem, Attributes attr) {
            currentOrder = new MarketOrder(MarketOrderList.this, attr);
            currentOrder.parseEvent(context, elem, attr, this);
        }

        
        /**
         * Orders with the same event id share one MarketEventItem; an empty event id groups all
         * orders lacking one together.
         */
        void finishOrder() {
            if (currentOrder != null) {
                readOrders.add(currentOrder);
                if (itemsByEvent.containsKey(currentOrder.getEventId())) {
                    
                    MarketOrderList.MarketEventItem ev = (MarketOrderList.MarketEventItem)itemsByEvent.get(currentOrder.getEventId());
                    ev.orders.add(currentOrder);
                } else {
                    MarketOrderList.MarketEventItem ev = new MarketEventItem(currentOrder.getEventId(),
                            currentOrder.getEventHome(), currentOrder.getEventName());
                    ev.orders.add(currentOrder);
                    itemsByEvent.put(ev.eventId, ev);
                }
            }
        }
        
        
        void finishList() {
            // Replaces eventItems as a whole and refills the shared orders set with this load's
            // orders, so getOrders() matches the tree.
            if (itemsByEvent != null) eventItems = itemsByEvent;
            orders.clear();
            orders.addAll(readOrders);
        }

        
        public void handleText(String elem, String text) {
            if (elem.equals(MarketOrderList.ORDER_ITEM_TAG)) {
                finishOrder();
            } else if (elem.equals(MarketOrderList.ORDER_LIST_TAG)) {
                finishList();
            }
        }


        
        /**
         * Only item starts are matched here; other elements are not acted on by this method.
         */
        public void handleElementStart(String elem, Attributes attr) {
            if (elem.equals(MarketOrderList.ORDER_ITEM_TAG)) {
                startOrder(elem, attr);
            }
        }
    }
}
