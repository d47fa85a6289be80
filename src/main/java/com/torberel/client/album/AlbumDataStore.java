/*
 * Keeps album catalog data in one shared store: named string settings, per-company field maps,
 * GeneralPath outlines, and many groups of field maps, each keyed by a name string. Callers fill
 * the store with the put and add methods and read it back mostly by key prefix. A non-empty prefix
 * gives a new filtered map, while an empty prefix usually gives the live stored map itself. The
 * find methods return one field from the first entry whose key matches, so when several keys
 * match, the winner depends on HashMap order. Outlines are built in two steps: startPath opens and
 * registers a path, then addPathSegment appends segments parsed from x/y fields.
 */
package com.torberel.client.album;

import java.awt.geom.GeneralPath;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.TreeMap;

public class AlbumDataStore {
    /**
     * Created lazily by getInstance and shared by every caller afterwards.
     */
    private static AlbumDataStore instance;
    /**
     * Every map is keyed by a name string. settings holds String values, paths holds GeneralPath
     * objects, and the rest hold a Map of string fields per name.
     */
    private Map companies = new HashMap(), settings = new HashMap();
    private Map prefixMaps = new HashMap(), extras = new HashMap();
    private Map suffixMaps = new HashMap(), underscoreMaps = new HashMap();
    /**
     * These three are TreeMaps, so the whole map returned for an empty prefix iterates in key
     * order; filtered results are HashMaps and carry no order.
     */
    private Map coverDesigns = new TreeMap(), coverTitles = new TreeMap(), coverMaterials = new TreeMap();
    private Map coverSpineTitles = new HashMap(), coverColors = new HashMap(), insertColors = new HashMap();
    private Map paths = new HashMap(), coverTextColors = new HashMap(), pageMaps = new HashMap();
    private Map idTables = new HashMap(), linerColors = new HashMap();
    /**
     * orderedKeys records suffixMaps keys and pageKeys records pageMaps keys, each in the order
     * they were added.
     */
    private ArrayList orderedKeys = new ArrayList(), pageKeys = new ArrayList(), tempList = new ArrayList(); 
    private ArrayList tempList2=new ArrayList();
    /**
     * The path that addPathSegment appends to; null until startPath runs.
     */
    private GeneralPath currentPath;
            
    
    //clear all
    public void clearAll()
    {
    	// Everything is cleared in place, so lists and live maps already handed out become empty
    	// too. currentPath is left set, so segments added later still go to the last started path.
    	orderedKeys.clear();
    	pageKeys.clear();
    	tempList.clear();
    	tempList2.clear();
    	companies.clear();
    	settings.clear();
    	prefixMaps.clear();
    	extras.clear();
    	suffixMaps.clear();
    	underscoreMaps.clear();
        coverDesigns.clear();
        coverTitles.clear();
        coverMaterials.clear();
    	coverSpineTitles.clear();
    	coverColors.clear();
        insertColors.clear();
    	paths.clear();
        coverTextColors.clear();
        pageMaps.clear();
        linerColors.clear();
        idTables.clear();
    }
    
    
    /**
     * Creates the store on the first call and returns that same object on every later call.
     */
    public static AlbumDataStore getInstance() {
        if (instance == null) {
            instance = new AlbumDataStore();
        }
        return instance;
    }

    private void init() {
    }

    public void putSetting(String key, String value) {
        settings.put(key, value);
    }

    public String getSetting(String key) {
        return (String) settings.get(key);
    }

    /**
     * The values map is stored by reference, so later changes the caller makes to it show through.
     */
    public void putCompany(String id, Map values) {
        companies.put(id, values);
    }

    /**
     * The id must already be stored, because the company map is cast and dereferenced without a
     * null check. A field the company lacks gives null.
     */
    public String getCompanyField(String id, String field) {
        return (String) ((Map) companies.get(id)).get(field);
    }

    public List getCompanyNames() {
        Map map;
        List l = new ArrayList();

        // Names come back in HashMap order. A company without a CompanyName entry contributes
        // null.
        for (Iterator i = companies.values().iterator(); i.hasNext(); ) {
            map = (Map) i.next();
            l.add(map.get("CompanyName"));
        }
        return l;
    }

    public Map getCompanies() {
        return companies;
    }

    /**
     * Replaces the map rather than clearing it, so a map returned earlier by getCompanies keeps
     * its old contents.
     */
    public void resetCompanies() {
        companies = new HashMap();
    }

    public void putPrefixMap(String cmd, Map data) {
        prefixMaps.put(cmd, data);
    }

    public String findPrefixValue(String command, String key) {
        Map.Entry e;

        // Matches when the stored key starts with command, ignoring case; a key shorter than
        // command never matches. The first matching entry in HashMap order decides, and if it
        // lacks the field the result is null even when another matching entry has it. Example: for
        // command "pg", stored keys "PG1" and "PG2" both match, and which one answers is not
        // fixed.
        for (Iterator i = prefixMaps.entrySet().iterator(); i.hasNext(); ) {
            e = (Map.Entry) i.next();
            if (command.regionMatches(true, 0, (String) e.getKey(), 0, command.length())) {
                if (((Map) e.getValue()).containsKey(key))
                    return (String) ((Map) e.getValue()).get(key);
                else
                    return null;
            }
        }
        return null;
    }

    public Map getPrefixMaps(String prefix) {
        // prefix must not be null. An empty prefix returns the stored map itself; any other prefix
        // gives a new map of entries whose keys start with it, ignoring case.
        if (!prefix.equals("")) {
            Map maps = new HashMap();
            Map.Entry e;

            for (Iterator i = prefixMaps.entrySet().iterator(); i.hasNext(); ) {
                e = (Map.Entry) i.next();
                if (((String) e.getKey()).regionMatches(true, 0, prefix, 0, prefix.length())) {
                    maps.put(e.getKey(), e.getValue());

                }
            }
            return maps;
        } else {
            return prefixMaps;
        }
    }

    public void addPageMap(String cmd, Map data) {
        // First registration wins: a repeated cmd is ignored, which keeps pageKeys free of
        // duplicates and in first-seen order.
        if (pageMaps.get(cmd) != null) {
            return;
        }
        pageMaps.put(cmd, data);
        pageKeys.add(cmd);
    }

    /**
     * Returns the live list, not a copy.
     */
    public ArrayList getPageKeys() {
        return pageKeys;
    }

    public String findPageValue(String prefix, String key) {
        Map.Entry e;

        // Uses a case-sensitive startsWith on the stored key. The first hit in HashMap order
        // answers, and a field missing from it gives null.
        for (Iterator i = pageMaps.entrySet().iterator(); i.hasNext(); ) {
            e = (Map.Entry) i.next();
            if (((String) e.getKey()).startsWith(prefix)) {
                return (String) ((Map) e.getValue()).get(key);
            }
        }
        return null;
    }

    /**
     * Matches case-sensitively in pageKeys order. An empty prefix returns all the page maps.
     */
    public Map getPageMaps(String prefix) {
        if (!prefix.equals("")) {
            Map maps = new HashMap();

            for (Iterator i = pageKeys.iterator(); i.hasNext(); ) {
                String cmd = (String) i.next();
                if (cmd.regionMatches(0, prefix, 0, prefix.length())) {
                    maps.put(cmd, pageMaps.get(cmd));
                }
            }
            return maps;
        } else {
            return pageMaps;
        }
    }

    public void putExtra(String cmd, Map data) {
        // Removing first makes the new key object, not only the new value, the one stored. The net
        // effect is that cmd maps to data.
        extras.remove(cmd);
        extras.put(cmd, data);
    }

    public String findExtraValue(String prefix, String key) {
        Map.Entry e;

        // Same rule as findPageValue: first case-sensitive prefix hit in HashMap order.
        for (Iterator i = extras.entrySet().iterator(); i.hasNext(); ) {
            e = (Map.Entry) i.next();
            if (((String) e.getKey()).startsWith(prefix)) {
                return (String) ((Map) e.getValue()).get(key);


            }
        }
        return null;
    }

    public Map getExtras(String prefix) {
        if (!prefix.equals("")) {
            Map m = new HashMap();
            Map.Entry e;

            for (Iterator i = extras.entrySet().iterator(); i.hasNext(); ) {
                e = (Map.Entry) i.next();
                // Unlike most getters here, this prefix test is case-sensitive.
                if (((String) e.getKey()).regionMatches(0, prefix, 0, prefix.length())) {
                    m.put(e.getKey(), e.getValue());
                }
            }
            return m;
        } else {
            return extras;
        }
    }

    /**
     * Checks only the keys of insertColors, ignoring case. An empty prefix always gives false.
     */
    public boolean hasKey(String prefix) {
        Map map = new HashMap();

        if (!prefix.equals("")) {
            for (Iterator i = insertColors.entrySet().iterator(); i.hasNext(); ) {
                if (((String) ((Map.Entry) i.next()).getKey()).regionMatches(true, 0, prefix, 0, prefix.length())) {
                    return true;
                }
            }
        }
        return false;
    }

    //specifically for id tables
    public void putIdTable(String key, Map data) {
        idTables.put(key, data);
    }

    public Map parseIdTable(String key) {
        if (idTables == null || key == null) {
            return null;
        }
        //turn the "number=value" entries into a table keyed by number
        Map map = new HashMap();

        // Picks the first table whose name contains key anywhere, not only as a prefix, in HashMap
        // order. With no match, map stays empty and an empty table is returned.
        for (Iterator i = idTables.entrySet().iterator(); i.hasNext(); ) {
            Map.Entry e = (Map.Entry) i.next();
            if (((String) e.getKey()).indexOf(key) != -1) {
                map = (Map) e.getValue();
                break;
            }
        }
        Map parsedTable = new HashMap();
        StringTokenizer st;

        // Only the table's values are used, each in the form number=value: "3=Blue" becomes 3 ->
        // "Blue", and "3=a=b" keeps only "a". A value without '=' or with a non-integer number
        // throws, and a repeated number keeps the last one iterated.
        for (Iterator i = map.values().iterator(); i.hasNext(); ) {
            st = new StringTokenizer((String) i.next(), "=");
            parsedTable.put(new Integer(st.nextToken()), st.nextToken().toString());
        }

        return parsedTable;
    }

    //the keys are also kept in insertion order

    public void addOrderedMap(String key, Map data) {
        // A key added twice appears twice in orderedKeys, while suffixMaps keeps only the newer
        // data.
        orderedKeys.add(key);
        suffixMaps.put(key, data);
    }

    public ArrayList getOrderedKeys() {
        return orderedKeys;
    }

    public String findSuffixValue(String key, String field) {
        if (key == null || field == null) {
            return null;
        }
        Map.Entry e;

        for (Iterator i = suffixMaps.entrySet().iterator(); i.hasNext(); ) {
            e = (Map.Entry) i.next();
            // Matches by suffix, case-sensitively, taking the first hit in HashMap order. Example:
            // key "3" matches both "Mat_3" and "Mat_13".
            if (((String) e.getKey()).endsWith(key)) {
                return (String) ((Map) e.getValue()).get(field);
            }
        }
        return null;
    }

    public Map getSuffixMaps(String prefix) {
        if (!prefix.equals("")) {
            Map m = new HashMap();
            Map.Entry e;

            for (Iterator i = suffixMaps.entrySet().iterator(); i.hasNext(); ) {
                e = (Map.Entry) i.next();
                if (((String) e.getKey()).regionMatches(true, 0, prefix, 0, prefix.length())) {
                    m.put(e.getKey(), e.getValue());
                }
            }
            return m;
        } else {
            return suffixMaps;
        }
    }

    public Map getSuffixMapsByCount(String prefix, String count) {
        if (count != null) {
            Map m = new HashMap();
            Map.Entry e;

            for (Iterator i = suffixMaps.entrySet().iterator(); i.hasNext(); ) {
                e = (Map.Entry) i.next();
                // NumImages is compared as a string, so "2" does not match "02". An empty prefix
                // passes every entry, giving a new map of all maps with that count.
                if (count.equals((String) ((Map) e.getValue()).get("NumImages"))) {
                    if (((String) e.getKey()).regionMatches(true, 0, prefix, 0, prefix.length())) {
                        m.put(e.getKey(), e.getValue());
                    }

                }
            }
            return m;
        } else {
            // Without a count this is getSuffixMaps, which returns the live map for an empty
            // prefix.
            return getSuffixMaps(prefix);
        }
    }

    public void putUnderscoreMap(String prefix, Map data) {
        underscoreMaps.put(prefix, data);
    }


    //the result is sorted in reverse key order

    public Map getUnderscoreMaps(String prefix) {
        if (!prefix.equals("")) {
            // The underscore is appended before a case-sensitive match. Prefix "A" matches "A_1"
            // and "A_2" but not "AB" or "a_1".
            prefix += "_";
            Map m = new TreeMap(Collections.reverseOrder());
            Map.Entry e;

            for (Iterator i = underscoreMaps.entrySet().iterator(); i.hasNext(); ) {
                e = (Map.Entry) i.next();
                if (((String) e.getKey()).regionMatches(false, 0, prefix, 0, prefix.length())) {
                    m.put(e.getKey(), e.getValue());
                }
            }
            return m;
        } else {
            // An empty prefix gives null here, not the whole map.
            return null;
        }
    }

    public void putCoverDesign(String key, Map data) {

        coverDesigns.put(key, data);


    }

    public Map getCoverDesigns(String prefix) {
        if (!prefix.equals("")) {
            Map m = new HashMap();
            Map.Entry e;

            for (Iterator i = coverDesigns.entrySet().iterator(); i.hasNext(); ) {
                e = (Map.Entry) i.next();
                if (((String) e.getKey()).regionMatches(true, 0, prefix, 0, prefix.length())) {
                    m.put(e.getKey(), e.getValue());
                }
            }
            return m;
        } else {
            return coverDesigns;
        }
    }

    public void putCoverTitle(String key, Map data) {
        coverTitles.put(key, data);
    }

    public Map getCoverTitles(String prefix) {
        if (!prefix.equals("")) {
            Map m = new HashMap();
            Map.Entry e;

            for (Iterator i = coverTitles.entrySet().iterator(); i.hasNext(); ) {
                e = (Map.Entry) i.next();
                if (((String) e.getKey()).regionMatches(true, 0, prefix, 0, prefix.length())) {
                    m.put(e.getKey(), e.getValue());
                }
            }
            return m;
        } else {
            return coverTitles;
        }
    }

    public void putCoverColor(String key, Map data) {
        coverColors.put(key, data);
    }

    public Map getCoverColors(String prefix) {
        // Null is accepted here and treated like an empty prefix.
        if (prefix == null || prefix.equals("")) {
            return coverColors;
        }
        Map m = new HashMap();
        Map.Entry e;

        for (Iterator i = coverColors.entrySet().iterator(); i.hasNext(); ) {
            e = (Map.Entry) i.next();
            if (((String) e.getKey()).regionMatches(true, 0, prefix, 0, prefix.length())) {
                m.put(e.getKey(), e.getValue());
            }
        }
        return m;
    }

    public void putCoverTextColor(String key, Map data) {
        // getCoverTextColors searches this map. An empty prefix returns the whole map.
        coverTextColors.put(key, data);
    }

    public Map getCoverTextColors(String prefix) {
        if (!prefix.equals("")) {
            Map m = new HashMap();
            Map.Entry e;

            for (Iterator i = coverTextColors.entrySet().iterator(); i.hasNext(); ) {
                e = (Map.Entry) i.next();
                if (((String) e.getKey()).regionMatches(true, 0, prefix, 0, prefix.length())) {
                    m.put(e.getKey(), e.getValue());

                }
            }
            return m;
        } else {
            return coverTextColors;
        }
    }

    public void putCoverMaterial(String key, Map data) {

        coverMaterials.put(key, data);
    }

    public Map getCoverMaterials(String prefix) {
        // As in getCoverColors, null counts as empty and returns the key-sorted live map.
        if (prefix == null || prefix.equals("")) {
            return coverMaterials;
        }
        Map m = new HashMap();
        Map.Entry e;

        for (Iterator i = coverMaterials.entrySet().iterator(); i.hasNext(); ) {
            e = (Map.Entry) i.next();
            if (((String) e.getKey()).regionMatches(true, 0, prefix, 0, prefix.length())) {
                m.put(e.getKey(), e.getValue());
            }
        }
        return m;
    }

    public void putCoverSpineTitle(String key, Map data) {
        // No method shown reads this map back.
        coverSpineTitles.put(key, data);
    }

    public void putInsertColor(String key, Map data) {
        insertColors.put(key, data);
    }

    public Map getInsertColors(String prefix) {
        if (!prefix.equals("")) {
            Map m = new HashMap();
            Map.Entry e;

            for (Iterator i = insertColors.entrySet().iterator(); i.hasNext(); ) {
                e = (Map.Entry) i.next();
                if (((String) e.getKey()).regionMatches(true, 0, prefix, 0, prefix.length())) {
                    m.put(e.getKey(), e.getValue());
                }
            }
            return m;
        } else {
            return insertColors;
        }
    }

    public void putLinerColor(String key, Map data) {
        linerColors.put(key, data);
    }

    public Map getLinerColors(String prefix) {
        if (!prefix.equals("")) {
            Map baseData = new HashMap();
            Map.Entry e;

            for (Iterator i = linerColors.entrySet().iterator(); i.hasNext(); ) {
                e = (Map.Entry) i.next();
                if (((String) e.getKey()).regionMatches(true, 0, prefix, 0, prefix.length())) {
                    baseData.put(e.getKey(), e.getValue());
                }
            }
            return baseData;
        } else {
            return linerColors;
        }
    }

    public void startPath(String pathName) {
        // Each call starts a fresh path and makes it current. Reusing a name replaces the earlier
        // path in paths, but that earlier path object is left unchanged.
        currentPath = new GeneralPath();
        paths.put(pathName, currentPath);
    }

    public GeneralPath getPath(String prefix) {
        if (prefix.equals("")) {
            return null;
        }
        Map.Entry e;

        for (Iterator i = paths.entrySet().iterator(); i.hasNext(); ) {
            e = (Map.Entry) i.next();
            // Returns the first key starting with prefix, ignoring case, in HashMap order.
            if (((String) e.getKey()).regionMatches(true, 0, prefix, 0, prefix.length())) {
                return (GeneralPath) e.getValue();
            }
        }
        return null;
    }

    public void addPathSegment(String pathName, Map data) {
        // Segments always go to the path from the latest startPath call; before any such call they
        // are dropped.
        if (currentPath == null)
            return;
        String type = (String) data.get("Type");
        float[] vals;

        // Type is compared ignoring case, and an unrecognized type adds nothing. The points read
        // match each GeneralPath call: three for curveTo, two for quadTo, one for lineTo and
        // moveTo. GeneralPath throws on a line, quad or curve before any move, so a path should
        // begin with a move.
        if (type.equalsIgnoreCase("curve")) {
            vals = parsePoints(data, 3);
            currentPath.curveTo(vals[0], vals[1], vals[2], vals[3], vals[4], vals[5]);
        } else if (type.equalsIgnoreCase("line")) {
            vals = parsePoints(data, 1);
            currentPath.lineTo(vals[0], vals[1]);
        } else if (type.equalsIgnoreCase("move")) {
            vals = parsePoints(data, 1);
            currentPath.moveTo(vals[0], vals[1]);
        } else if (type.equalsIgnoreCase("quad")) {
            vals = parsePoints(data, 2);
            currentPath.quadTo(vals[0], vals[1], vals[2], vals[3]);
        }
    }

    private static float[] parsePoints(Map data, int number) {
        // Reads fields x1,y1 through xN,yN into an array laid out x1,y1,x2,y2 and so on; for
        // number 2 that is four floats. A missing or non-numeric field throws.
        float[] coord = new float[2 * number];
        for (int i = 0; i < number; i++) {
            coord[2 * i] = Float.parseFloat((String) data.get(new StringBuffer("x").append(String.valueOf(i + 1)).toString()));
            coord[2 * i + 1] = Float.parseFloat((String) data.get(new StringBuffer("y").append(String.valueOf(i + 1)).toString()));
        }
        return coord;
    }
}
