/*
 * Holds the shared state of a named design: a dirty flag, a creation timestamp and three file
 * locations. Subclasses supply loading, saving, metadata writing and the editable and printable
 * checks. Both constructors go through initialize, so every instance starts with a timestamp taken
 * at construction and all three paths null until they are set. Equality and toString rest on the
 * name alone.
 */
package com.torberel.core.design;

import com.torberel.core.metadata.MetadataReader;
import com.torberel.core.metadata.XmlWriter;

import java.io.File;
import java.io.IOException;

import org.xml.sax.Attributes;

public abstract class AbstractDesign
{
    /**
     * Only subclasses can change this, through setDirty; isDirty is final, so callers see the
     * stored value and nothing else.
     */
    private boolean dirty = false;

    private String name = null;
    
    private String timestamp = null;
    
    private File designPath = null;
    
    private File canvasPath = null;
    
    private File outputPath = null;
    
    public AbstractDesign()
    {
        
        initialize("");
        
    }
    
    public AbstractDesign(String aName)
    {
        
        initialize(aName);
        
    }
    
    private void initialize(String aName)
    {
        
        name = aName;
            
        // Stores the construction time as the decimal string of System.currentTimeMillis();
        // setTimestamp can later replace it with any string, including null.
        timestamp = String.valueOf(System.currentTimeMillis());
        
    }
    
    public String getTimestamp()
    {
        
        return timestamp;
        
    }
    
    public void setTimestamp(String aTimestamp)
    {
        
        timestamp = aTimestamp;
        
    }
    
    public File getDesignPath()
    {
        
        return designPath;
        
    }
    
    /**
     * Rejects null with a NullPointerException, so once a design path is set it cannot be cleared
     * back to null; the canvas and output setters keep the same rule.
     */
    public void setDesignPath(File aPath) throws NullPointerException
    {
        
        if (aPath == null)
        {
            
            throw new NullPointerException("design-path is null");
            
        }
        
        designPath = aPath;
        
    }
    
   public File getCanvasPath()
   {
       
       return canvasPath;
       
   }
   
   public void setCanvasPath(File aPath) throws NullPointerException
   {
       
       if (aPath == null)
       {
           
           throw new NullPointerException("canvas-path is null");
           
       }
       
       canvasPath = aPath;
       
   }
   
   public File getOutputPath()
   {
       
       return outputPath;
       
   }
   
   public void setOutputPath(File aPath) throws NullPointerException
   {
       
       if (aPath == null)
       {
           
           throw new NullPointerException("canvas-path is null");
           
       }
       
       outputPath = aPath;
       
   }
    
    public String getName()
    {
        
        return name;
        
    }
    
    public void setName(String aName)
    {
        
        name = aName;
        
    }
    
    public abstract boolean loadDesign(File designFile);
    
    /**
     * Receives a tag name, its SAX attributes and the MetadataReader in use; each subclass defines
     * what the returned boolean signals.
     */
    public abstract boolean readElement(String tagName,
                                        Attributes attributes,
                                        MetadataReader metaReader);
    
    public abstract boolean saveDesign(File designFile);
    
    public abstract boolean isEditable();
    
    public abstract boolean isPrintable();
    
    public abstract void writeMetadata(XmlWriter writer) throws IOException;
    
    public final boolean isDirty()
    {
        
        return dirty;
        
    }
    
    protected final boolean setDirty(boolean isDirty)
    {
        
        // Assigns and returns the new value in one expression, so setDirty(true) evaluates to
        // true.
        return dirty = isDirty;
        
    }
    
    public String toString()
    {
        
        return name;
        
    }
    
    /**
     * Matches any object whose toString equals the name, so a plain String with the same text also
     * compares equal. A null argument throws NullPointerException, and a null name makes every
     * comparison false.
     */
    public boolean equals(Object o)
    {
        
        return (o.toString().equals(name));
        
    }
    
}
