package com.torberel.client.network;

import java.io.File;

public class VolumePathEntry extends PathEntry {
    public static final String UNC_PREFIX = "\\\\";
    public static final String VOLUMES_PREFIX = "/Volumes";

    public VolumePathEntry(String name, File file) {
        super(name, file);
    }
    
    public String toString() {return new StringBuffer(String.valueOf(name)).append(": ").append(file.getName()).toString();}
}
