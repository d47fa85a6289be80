/*
 * Tree selection model that behaves like DefaultTreeSelectionModel but traces its calls to
 * standard output. Every override except getListeners prints its method name, and canPathsBeAdded
 * and the add and set path methods also print each path's last component. All overrides pass
 * through to the superclass except setSelectionPath. That method refuses to select a path whose
 * last node holds an ImageData user object.
 */
package com.torberel.core.ui.view;

import com.torberel.utils.ImageData;

import java.beans.PropertyChangeListener;
import java.util.EventListener;

import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeSelectionModel;
import javax.swing.tree.RowMapper;
import javax.swing.tree.TreePath;

public class LoggingTreeSelectionModel extends DefaultTreeSelectionModel {

    private static final long serialVersionUID = 0L;

    /**
     * Prints one line per candidate path before the superclass decides. A null array throws at
     * paths.length before super is reached.
     */
    @Override
    protected boolean canPathsBeAdded(TreePath[] paths) {
        for (int i = 0; i < paths.length; i++) {
            // The printed text is the last component's toString, which for a
            // DefaultMutableTreeNode is its user object's toString.
            System.out.println("canPathsBeAdded: " + paths[i].getLastPathComponent().toString());
        }
        return super.canPathsBeAdded(paths);
    }
    @Override
    public synchronized void addPropertyChangeListener(PropertyChangeListener listener) {
        System.out.println("addPropertyChangeListener");
        super.addPropertyChangeListener(listener);
    }
    /**
     * The path must be non-null, because its last component is printed before delegating.
     */
    @Override
    public void addSelectionPath(TreePath path) {
        System.out.println("AddSelectionPath: " + path.getLastPathComponent().toString());
        super.addSelectionPath(path);
    }
    @Override
    public void addSelectionPaths(TreePath[] paths) {
        // Same per-path trace as canPathsBeAdded; a null array throws here.
        for (int i = 0; i < paths.length; i++) {
            System.out.println("addSelectionPaths: " + paths[i].getLastPathComponent().toString());
        }
        super.addSelectionPaths(paths);
    }
    @Override
    public void addTreeSelectionListener(TreeSelectionListener x) {
        System.out.println("addTreeSelectionListener");
        super.addTreeSelectionListener(x);
    }
    @Override
    protected boolean arePathsContiguous(TreePath[] paths) {
        System.out.println("arePathsContiguous");
        return super.arePathsContiguous(paths);
    }
    @Override
    protected boolean canPathsBeRemoved(TreePath[] paths) {
        System.out.println("canPathsBeRemoved");
        return super.canPathsBeRemoved(paths);
    }
    /**
     * Traced whenever the selection is emptied through this method; the superclass then notifies
     * listeners only if something was selected.
     */
    @Override
    public void clearSelection() {
        System.out.println("clearSelection");
        super.clearSelection();
    }
    @Override
    public Object clone() throws CloneNotSupportedException {
        System.out.println("clone");
        return super.clone();
    }
    /**
     * Printed on each selection change that reaches listeners. Comparing where this line appears
     * against the add and set traces shows which calls actually changed the selection.
     */
    @Override
    protected void fireValueChanged(TreeSelectionEvent e) {
        System.out.println("fireValueChanged");
        super.fireValueChanged(e);
    }
    @Override
    public TreePath getLeadSelectionPath() {
        System.out.println("getLeadSelectionPath");
        return super.getLeadSelectionPath();
    }
    @Override
    public int getLeadSelectionRow() {
        System.out.println("getLeadSelectionRow");
        return super.getLeadSelectionRow();
    }
    /**
     * The only override without a trace line; it delegates directly.
     */
    @Override
    public EventListener[] getListeners(Class listenerType) {
        return super.getListeners(listenerType);
    }
    @Override
    public int getMaxSelectionRow() {
        System.out.println("getMaxSelectionRow");
        return super.getMaxSelectionRow();
    }
    @Override
    public int getMinSelectionRow() {
        System.out.println("getMinSelectionRow");
        return super.getMinSelectionRow();
    }
    @Override
    public PropertyChangeListener[] getPropertyChangeListeners() {
        System.out.println("getPropertyChangeListeners");
        return super.getPropertyChangeListeners();
    }
    @Override
    public RowMapper getRowMapper() {
        System.out.println("getRowMapper");
        return super.getRowMapper();
    }
    @Override
    public int getSelectionCount() {
        System.out.println("getSelectionCount");
        return super.getSelectionCount();
    }
    @Override
    public int getSelectionMode() {
        System.out.println("getSelectionMode");
        return super.getSelectionMode();
    }
    @Override
    public TreePath getSelectionPath() {
        System.out.println("getSelectionPath");
        return super.getSelectionPath();
    }
    @Override
    public TreePath[] getSelectionPaths() {
        System.out.println("getSelectionPaths");
        return super.getSelectionPaths();
    }
    @Override
    public int[] getSelectionRows() {
        System.out.println("getSelectionRows");
        return super.getSelectionRows();
    }
    @Override
    public TreeSelectionListener[] getTreeSelectionListeners() {
        System.out.println("getTreeSelectionListeners");
        return super.getTreeSelectionListeners();
    }
    @Override
    protected void insureRowContinuity() {
        System.out.println("insureRowContinuity");
        super.insureRowContinuity();
    }
    @Override
    protected void insureUniqueness() {
        System.out.println("insureUniqueness");
        super.insureUniqueness();
    }
    @Override
    public boolean isPathSelected(TreePath path) {
        System.out.println("isPathSelected");
        return super.isPathSelected(path);
    }
    @Override
    public boolean isRowSelected(int row) {
        System.out.println("isRowSelected");
        return super.isRowSelected(row);
    }
    @Override
    public boolean isSelectionEmpty() {
        System.out.println("isSelectionEmpty");
        return super.isSelectionEmpty();
    }
    @Override
    public synchronized void removePropertyChangeListener(PropertyChangeListener listener) {
        System.out.println("removePropertyChangeListener");
        super.removePropertyChangeListener(listener);
    }
    @Override
    public void removeSelectionPath(TreePath path) {
        System.out.println("removeSelectionPath");
        super.removeSelectionPath(path);
    }
    @Override
    public void removeSelectionPaths(TreePath[] paths) {
        // Unlike the add and set methods, the removal traces print only the method name, not the
        // paths.
        System.out.println("removeSelectionPaths");
        super.removeSelectionPaths(paths);
    }
    @Override
    public void removeTreeSelectionListener(TreeSelectionListener x) {
        System.out.println("removeTreeSelectionListener");
        super.removeTreeSelectionListener(x);
    }
    @Override
    public void resetRowSelection() {
        System.out.println("resetRowSelection");
        super.resetRowSelection();
    }
    @Override
    public void setRowMapper(RowMapper newMapper) {
        System.out.println("setRowMapper");
        super.setRowMapper(newMapper);
    }
    @Override
    public void setSelectionMode(int mode) {
        System.out.println("setSelectionMode");
        super.setSelectionMode(mode);
    }
    /**
     * This is the only filtering entry point. The path must be non-null, and its last component
     * must be a DefaultMutableTreeNode, or the cast throws ClassCastException. For an ImageData
     * user object the call is dropped, so the selection stays as it was and this call fires no
     * event.
     */
    @Override
    public void setSelectionPath(TreePath path) {
        System.out.println("setSelectionPath: " + path.getLastPathComponent().toString());
        DefaultMutableTreeNode node = 
            (DefaultMutableTreeNode)path.getLastPathComponent();
        if (node.getUserObject() instanceof ImageData) {
            System.out.println("Not going to do it");
        } else {
            super.setSelectionPath(path);
        }
    }
    /**
     * No ImageData check is made here or in addSelectionPath(s), so image nodes can still be
     * selected through these calls.
     */
    @Override
    public void setSelectionPaths(TreePath[] paths) {
        for (int i = 0; i < paths.length; i++) {
            System.out.println("setSelectionPaths: " + paths[i].getLastPathComponent().toString());
        }
        super.setSelectionPaths(paths);
    }
    @Override
    public String toString() {
        System.out.println("toString");
        return super.toString();
    }
    /**
     * The superclass calls updateLeadIndex itself while changing the selection, so this line
     * appears between the public calls that triggered it.
     */
    @Override
    protected void updateLeadIndex() {
        System.out.println("updateLeadIndex");
        super.updateLeadIndex();
    }
    
}
