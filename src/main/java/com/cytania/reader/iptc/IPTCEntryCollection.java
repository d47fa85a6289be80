/*
 * Groups IPTC entries by record number, one bag per record, with each bag keyed by the record and
 * dataset numbers joined as text. Every add overload builds an IPTCEntry and passes it to
 * addEntry(IPTCEntry). That method drops earlier entries with the same key unless the entry's
 * metadata marks it repeatable. writeFields streams all stored entries in ascending record order.
 */
package com.cytania.reader.iptc;

import com.cytania.uio.RandomAccessRO;
import com.cytania.util.HashBag;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Enumeration;

public class IPTCEntryCollection {

    /**
     * The array is indexed directly by record number, so records must lie in 0 to 9; a slot stays
     * null until its record gets an entry.
     */
    HashBag[] bags = new HashBag[10];

    // Empty array to return to avoid multiple creation of useless objects
    IPTCEntry[] emptyEntries = new IPTCEntry[0];

    private final static String errorPrefix = "";

    public void addEntry(int record, int dataset, long n) {
        // Rejects records such as 0, 4 or 5 before an entry is built.
        checkRecord(record);
        addEntry(new IPTCEntry(record, dataset, n));
    }

    public void addEntry(int record, int dataset, byte[] bytes) {
        addEntry(new IPTCEntry(record, dataset, bytes));
    }

    public void addEntry(int record, int dataset, long offset, RandomAccessRO is, long dataLength) {
        addEntry(new IPTCEntry(record, dataset, is, offset, dataLength));
    }

    public boolean removeEntry(IPTCEntry entry) {
        HashBag bag = bags[entry.record];
        if (bag != null) {
            // Removes this one entry object only, leaving any other entries under the same key.
            return bag.remove(entry.record + "" + entry.dataset, entry);
        }
        return false;
    }

    public IPTCEntry[] remove(int record, int dataset) {
        String tag = record + "" + dataset;
        HashBag bag = bags[record];
        if (bag != null) {
            Object[] objects = bag.remove(tag);
            IPTCEntry[] ret = new IPTCEntry[objects.length];
            for (int i = 0; i < ret.length; i++) {
                ret[i] = (IPTCEntry) objects[i];
            }
            return ret;
        }
        // Reached when the record never had a bag, and returns one shared empty array instead of
        // allocating a new one.
        return emptyEntries;
    }

    public void addEntry(IPTCEntry entry) {
        IPTCEntryMeta meta = entry.getEntryMeta();
        String key = entry.record + "" + entry.dataset;
        HashBag bag = getOrCreateBag(entry.record);
        // Clearing the key first keeps at most one entry for each non-repeatable dataset.
        if (!meta.repeatable) {
            // remove all entries with this tag
            bag.remove(key);
        }
        bag.put(key, entry);
    }

    private HashBag getOrCreateBag(int idx) {
        if (bags[idx] == null) {
            bags[idx] = new HashBag();
        }
        return bags[idx];
    }

    void checkRecord(int record) {
        switch (record) {
            case 1:
            case 2:
            case 3:
            case 6:
            case 7:
            case 8:
            case 9:
                return;
            default:
                throw new IllegalArgumentException(errorPrefix + record);
        }
    }

    public void writeFields(OutputStream os) throws IOException {
        // Walking the array in order writes records from the lowest number to the highest.
        for (int i = 0; i < bags.length; i++) {
            HashBag bag = bags[i];
            if (bag != null) {
                Enumeration keys = bag.keys();
                while (keys.hasMoreElements()) {
                    Object key = keys.nextElement();
                    int count = bag.getCount(key);
                    for (int j = 0; j < count; j++) {
                        IPTCEntry entry = (IPTCEntry) bag.get(key, j);
                        entry.writeEntry(os);
                    }
                }
            }
        }
    }
}
