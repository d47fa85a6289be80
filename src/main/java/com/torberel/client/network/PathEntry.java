package com.torberel.client.network;

import java.io.File;

public abstract class PathEntry implements Comparable {
    protected String name = null;
    protected File file = null;    

    public PathEntry(String name, File file) {
        this.name = name;
        this.file = file;
    }

    public String getName() {
        return name;
    }

    public File getFile() {
        return file;
    }
    
    public boolean equals(Object obj) {
        if (!(obj instanceof PathEntry)) return false;
        PathEntry other = (PathEntry) obj;
        
        if (!other.name.equals(name) || !other.file.equals(file))
            return false;
        else
            return true;
    }
    
    public int compareTo(Object other) {
        PathEntry otherPath = (PathEntry) other;
        int rc = name.compareTo(otherPath.name);        
        
        if (rc == 0) {
            rc = file.compareTo(otherPath.file);
        }
        
        return rc;
    }
}
