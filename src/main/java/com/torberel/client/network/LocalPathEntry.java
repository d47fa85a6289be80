package com.torberel.client.network;

import com.torberel.utils.SystemPreferences;

import java.io.File;

public class LocalPathEntry extends PathEntry {
    public LocalPathEntry(String name) {
        super(name, new File(SystemPreferences.torbeRelDir));
    }
    public String toString() {return name;}
}
