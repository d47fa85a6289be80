/*
 * Holds the set of image groups that belong to one ImageProject and shows them to Swing through
 * GroupListModel. That one object serves both as a flat list of groups and as a three-level tree:
 * the project at the root, its groups below it, and each group's images under the group. Adding or
 * removing a group through this class fires a tree-structure event rooted at the project, so
 * attached tree listeners learn that everything under it changed. Group order comes from a
 * HashSet, so list and tree indices follow hash iteration order, not insertion order.
 */
package com.torberel.core.design;

import com.torberel.client.ImageProject;
import com.torberel.client.group.ImageGroup;
import com.torberel.utils.ImageData;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.Vector;

import javax.swing.ListModel;
import javax.swing.event.ListDataListener;
import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

public class CustomerGroups
{
    
    /**
     * An inner class, so it reads groups and customer of its enclosing CustomerGroups directly and
     * holds no copy of the data.
     */
    public class GroupListModel
        implements
            ListModel,
            TreeModel
    {
        
        public GroupListModel()
        {
            
            listeners = new Vector();
            treeListeners = new Vector();
            
        }
        
        public void addListDataListener(ListDataListener theListener)
        {
            
            listeners.add(theListener);
            
        }
        
        public Object getElementAt(int ascendingIndex)
        {
            
            Object rv = null;
            
            if (groups != null)
            {
                
                if ((ascendingIndex >= 0) && (ascendingIndex < groups.size()))
                {
                    
                    int ii = 0;
                    
                    // Snapshotting the set to an array gives it a positional order; the loop then
                    // returns items[ascendingIndex], and any index outside 0..size-1 yields null
                    // instead of throwing.
                    Object[] items = groups.toArray();
                    
                    for (ii = 0; ii < items.length; ++ii)
                    {
                        
                        if (ii == ascendingIndex)
                        {
                            
                            rv = items[ii];
                            break;
                            
                        }
                        
                    }
                    
                }
                
            }
            
            return rv;
            
        }
        
        public int getSize()
        {
            
            // Unlike getElementAt this does not check for a null set; initialize assigns groups
            // before it creates the model, so the set is non-null for every constructed instance.
            return groups.size();
            
        }
        
        public void removeListDataListener(ListDataListener theListener)
        {
            
            listeners.remove(theListener);
            
        }
        
        public void addTreeModelListener(TreeModelListener theListener)
        {
            
            treeListeners.add(theListener);
            
        }
        
        public Object getChild(Object parent, int ascendingIdx)
        {
            
            Object child = null;
            Object[] array = null;
            
            // Only two parent kinds have children: a project yields its groups and a group yields
            // the array from getImages(). Any other parent returns null, and an index outside the
            // array throws ArrayIndexOutOfBoundsException.
            if (parent instanceof ImageProject)
            {
                
                array = groups.toArray();
                
            }
            else if (parent instanceof ImageGroup)
            {
                
                ImageGroup group = (ImageGroup)parent;
                array = group.getImages().toArray();
                
            }
            
            if (array != null)
            {
                
                child = array[ascendingIdx];
                
            }
            
            return child;
            
        }
        
        public int getChildCount(Object parent)
        {
            
            int rv = 0;
            
            if (parent instanceof ImageProject)
            {
                
                rv = groups.size();
                
            }
            else if (parent instanceof ImageGroup)
            {
                
                ImageGroup im = (ImageGroup)parent;
                // Counts an ImageGroup's image names while getChild indexes getImages(), so the
                // tree stays consistent only while both collections have the same size.
                rv = im.getImageNames().size();
                
            }
            
            return rv;
            
        }
        
        /**
         * Returns 0 when parent and child are the same object or when the child is first, and -1
         * when it is absent. The parent must be an ImageProject or ImageGroup unless it equals the child,
         * or the null array throws.
         */
        public int getIndexOfChild(Object parent, Object child)
        {
            
            int idx = 0;
            
            if (parent != child)
            {
                
                Object[] array = null;
                
                if (parent instanceof ImageProject)
                {
                    
                    array = groups.toArray();
                    
                }
                else if (parent instanceof ImageGroup)
                {
                    
                    ImageGroup g = (ImageGroup)parent;
                    array = g.getImages().toArray();
                    
                }
                
                int ii = 0;
                idx = -1;
                
                // The search stops at the first match, because idx is then no longer -1.
                for (; (idx == -1) && (ii < array.length); ++ii)
                {
                    
                    Object testChild = array[ii];
                    
                    if (testChild == child)
                    {
                        
                        idx = ii;
                        
                    }
                    
                }
                
            }
            
            return idx;
            
        }
        
        public Object getRoot()
        {
            
            return customer;
            
        }
        
        public boolean isLeaf(Object node)
        {
            
            boolean rv = false;
            
            // A project or group is a leaf only when it has nothing under it; ImageData is always
            // a leaf, and any other node type counts as a non-leaf.
            if (node instanceof ImageProject)
            {
                
                if (groups.size() == 0)
                {
                    
                    rv = true;
                    
                }
                
            }
            else if (node instanceof ImageGroup)
            {
                
                ImageGroup im = (ImageGroup)node;
                
                if (im.getImageNames().size() == 0)
                {
                    
                    rv = true;
                    
                }
                
            }
            else if (node instanceof ImageData)
            {
                
                rv = true;
                
            }
            
            return rv;
            
        }
        
        public void removeTreeModelListener(TreeModelListener l)
        {
            
            treeListeners.remove(l);
            
        }
        
        public void valueForPathChanged(TreePath path, Object newValue)
        {
            
            // Edits made in the tree are only printed to standard output; no group or image is
            // changed.
            System.out.println("FolioLayout.valueForPathChanged()");
            
            System.out.println("*** valueForPathChanged : " + path + " --> " + newValue);
            
        }
        
        protected void fireTreeStructureChanged(Object oldRoot)
        {
            
            // The event path holds just the given root, so listeners treat everything below it as
            // changed; callers in this class pass the customer, the tree's root.
            final TreeModelEvent event = new TreeModelEvent(this, new Object[] { oldRoot });
            
            // Listeners are notified in the order they registered, because the Vector keeps
            // insertion order.
            Vector listeners = treeListeners;
            Iterator ii = listeners.iterator();
            
            while (ii.hasNext())
            {
                
                ((TreeModelListener)ii.next()).treeStructureChanged(event);
                
            }
            
        }
        
        private Vector listeners;
        private Vector treeListeners;
        
    }
    
    public CustomerGroups(ImageProject aCustomer)
    {
        
        initialize(aCustomer, null);
        
    }
    
    public CustomerGroups(ImageProject aCustomer, ImageGroup[] initImages)
    {
        
        initialize(aCustomer, initImages);
        
    }
    
    private void initialize(ImageProject aCustomer, ImageGroup[] initImages)
    {
        
        customer = aCustomer;
        groups = new HashSet();
        
        // A null array leaves the set empty; duplicate groups, as judged by ImageGroup's equals
        // and hashCode, collapse to one entry.
        if (initImages != null)
        {
            
            for (int ii = 0; ii < initImages.length; ++ii)
            {
                
                groups.add(initImages[ii]);
                
            }
            
        }
        
        // Created after groups is assigned, because the model reads that field directly.
        listModel = new GroupListModel();
        
    }
    
    public int getGroupCount()
    {
        
        return groups.size();
        
    }
    
    public boolean addGroup(ImageGroup aGroup)
    {
        
        boolean added = false;
        added = groups.add(aGroup);
        
        // Listeners hear only about real changes: adding a group already in the set returns false
        // and fires nothing.
        if (added)
        {
            
            getListModel().fireTreeStructureChanged(customer);
            
        }
        
        return added;
        
    }
    
    public boolean removeGroup(Object aGroup)
    {
        
        boolean removed = groups.remove(aGroup);
        
        // Same rule as addGroup: removing a group that is absent returns false and fires no event.
        if (removed)
        {
            
            getListModel().fireTreeStructureChanged(customer);
            
        }
        
        return removed;
        
    }
    
    public ImageGroup findGroup(String named)
    {
        
        Iterator items = groups.iterator();
        
        ImageGroup match = null;
        
        // The loop does not stop at a match, so when several groups share a name the last one in
        // hash iteration order wins. A null name throws NullPointerException, and no match returns
        // null.
        while (items.hasNext())
        {
            
            ImageGroup test = (ImageGroup)items.next();
            
            if (named.equals(test.getName2()))
            {
                
                match = test;
                
            }
            
        }
        
        return match;
        
    }
    
    /**
     * Returns the listModel.
     * 
     * @return ListModel
     */
    GroupListModel getListModel()
    {
        
        return listModel;
        
    }
    
    private Set groups = null;
    private GroupListModel listModel = null;
    private ImageProject customer = null;
    
    /**
     * Hands out the live set itself, so changes made through it bypass addGroup and removeGroup
     * and fire no tree event.
     */
    static Set getGroups(CustomerGroups instance)
    {
        
        return instance.groups;
        
    }
    
    /**
     * Returns the same project that getRoot exposes as the tree root.
     */
    static ImageProject getCustomer(CustomerGroups instance)
    {
        
        return instance.customer;
        
    }
    
}
