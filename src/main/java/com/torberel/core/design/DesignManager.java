/*
 * Abstract contract for a store of designs and templates: lookup by name or key, add operations,
 * and queries for open, undo, redo, save, read-only and change state, plus a hook for pending
 * work.
 */
package com.torberel.core.design;

import java.util.Set;

public abstract class DesignManager
{
    
    protected abstract boolean hasPendingWork();
    
    protected abstract boolean processPending();
    
    public abstract void refresh();
    
    public abstract void close();
    
    public abstract boolean isOpen();
    
    public abstract boolean canUndo();
    
    public abstract boolean canRedo();
    
    public abstract boolean canSave();
    
    public abstract boolean isReadOnly();
    
    public abstract boolean hasChanges();
    
    public abstract Set getDesigns();
    
    public abstract Set getTemplates();
    
    public abstract Design getDesignByName(String aName);
    
    public abstract Design getDesignByKey(String key);
    
    public abstract AbstractDesign getTemplateByName(String aName);
    
    public abstract AbstractDesign getTemplateByKey(String key);
    
    public abstract boolean addDesign(Design aDesign);
    
    public abstract boolean addTemplate(AbstractDesign aTemplate);
    
    public boolean commit(boolean force)
    {
        
        // Processes pending work only when hasChanges reports changes. The force flag and
        // processPending's result play no part, so commit returns true in every case.
        if (hasChanges())
            processPending();
        
        return true;
        
    }
    
    Thread worker = null;
}
