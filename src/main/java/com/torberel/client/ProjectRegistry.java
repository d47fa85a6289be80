package com.torberel.client;

import com.torberel.client.network.PathEntry;
import com.torberel.client.network.RemoteFileClient;
import com.torberel.client.network.VolumePathEntry;
import com.torberel.utils.FileUtils;
import com.torberel.utils.Lab;
import com.torberel.utils.SystemPreferences;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/** this class is responsible for managing the catalog of project files. Each project file holds
 * the meta information about one project on its first line. */
public class ProjectRegistry {

    private HashMap entriesByName = new HashMap(); // keys are file names and values are Entrys with project title and location.
    private HashMap entriesByTimestamp = new HashMap(); // values are Entrys, keys are the (unique) last modified times
    private ArrayList projectNames = new ArrayList();
    private List listeners = new ArrayList();
    private boolean searchRemote = false;
    private int maxProjects = -1;
    /**
     * Starts at 0 and counts up once per accepted entry. The cap check runs before each file, so
     * with maxProjects 3 the scan stops after the third accepted entry. It is never reset, so
     * local and remote scans share one count.
     */
    private int projectCount = 0;

    public static class Entry {
        public Entry(String fileName, String title, PathEntry location) {
            this.fileName = fileName;
            this.title = title;
            this.location = location;
            // fileName needs at least 8 characters or substring throws. For example, "abcdefghij"
            // gives "ab/cd/efgh".
            this.folderPath = fileName.substring(0, 2) + "/"
                    + fileName.substring(2, 4) + "/" + fileName.substring(4, 8);
        }

        public String toString() {
            return title;
        }
        public String getFolderPath() { return folderPath; }
        public String getTitle() { return title; }
        public PathEntry getLocation() { return location; }
        public String getLocationName() { return location.getName(); }
        public File getLocationDirectory() { return location.getFile(); }
        /** Return the file of this project in the projects directory */
        public File getFile() {
            // Always resolves against the local projects directory, not against the entry's
            // location.
            return new File(SystemPreferences.getProjectsDir(), this.fileName);
        }

        private String title = null;
        private String fileName = null;
        private String folderPath = null;

        private PathEntry location = null; // remote host
    }

    /** this constructor will search for any project files belonging to the specified labs
     * @param searchRemote true if you want to search remote hosts for additional project files. */
    public ProjectRegistry(ArrayList labs, boolean searchRemote) throws IOException {
        // A maxProjects of -1 (or any value of 0 or less) means no cap.
        this(labs, searchRemote, -1);
    }

    /** this constructor will search for any project files belonging to the specified labs
     * @param searchRemote true if you want to search remote hosts for additional project files. */
    public ProjectRegistry(ArrayList labs, boolean searchRemote, int maxProjects) throws IOException {
        this.searchRemote = searchRemote;
        this.maxProjects = maxProjects;
        loadProjects(labs);
    }

    public void addListener(RemoteProjectListener listener) {
        synchronized(listeners) {
            listeners.add(listener);
            // Wakes the RemoteProjectFinder, which does not scan any host until at least one
            // listener is registered.
            listeners.notify();
        }
    }

    public void removeListener(RemoteProjectListener listener) {
        synchronized(listeners) {
            listeners.remove(listener);
            listeners.notify();
        }
    }

    public static ProjectRegistry createDefault() {
        try {
            ArrayList labIds = new ArrayList();
            if (ImageMain.instance.getLab() == null
                    || ImageMain.isProjectionTool
                    || (ImageMain.isSecondEdition && !ImageMain.isAlbumBuilder)) {
                labIds.addAll(Lab.getLabs().keySet());
            } else {
                labIds.add(ImageMain.instance.getLab().getLabId());
            }
            if (ImageMain.isSecondEdition) {
                // In the second edition, this fixed lab id is accepted in addition to the labs
                // chosen above.
                labIds.add("997421");
            }
            return new ProjectRegistry(labIds, true);
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Null is returned only when loading throws an IOException, so callers must check for it.
        return null;
    }

    /** this function gets all of the project files in the local projects directory. it
     * will search remote hosts for additonal projects if searchRemote is true.
     * @param labIds The array of lab names the returned projects must be in. */
    private void loadProjects(List labIds) throws IOException {
        // Only the two maps are replaced; projectNames and projectCount keep their earlier
        // contents.
        entriesByName = new HashMap();
        entriesByTimestamp = new HashMap();

        // get the projects on the local computer
        scanFolder(new File(SystemPreferences.projectNameFilesDir),
                labIds, SystemPreferences.localComputerLocation);

        if (searchRemote) {
            // search the remote hosts in their own thread
            RemoteProjectFinder finder = new RemoteProjectFinder(labIds);
            finder.start();
        }
    }

    private boolean scanFolder(File folder, List labIds, PathEntry location) {
        boolean found = false;
        if (folder != null && folder.exists()) {
            // listFiles returns null when the path is not a directory or cannot be listed, which
            // yields no entries.
            File[] files = (new File(folder.getPath())).listFiles();
            if (files != null) {
                for (int i = 0; i < files.length; i++) {
                    if (maxProjects > 0 && projectCount >= maxProjects) {
                        break;
                    }
                    File file = files[i];
                    String fileName = file.getName();
                    // Dot files are skipped; every other file is expected to be a project file.
                    if (fileName.startsWith(".")) {
                        continue;
                    }

                    String contents = null;
                    BufferedReader b = null;
                    try {
                        FileReader fr = new FileReader(file);
                        b = new BufferedReader(fr);
                        // Only the first line holds the project metadata.
                        contents = b.readLine();
                    } catch (java.io.IOException ioe) {
                        // a file that can't be read is skipped
                        continue;
                    } finally {
                        if (b != null) {
                            try {b.close();} catch (java.io.IOException ioe) {}
                        }
                    }
                    if (contents != null) {
                        // Trailing text after the last delimiter is dropped. The lines written by
                        // writeProjectFile end with the delimiter, so "Title|-|-|lab|-|-|" splits
                        // into ["Title", "lab"].
                        String[] temp = splitOnDelimiter(contents, "|-|-|");
                        Entry e = null;

                        // two or three field format
                        if (temp.length == 2 ||
                                (temp.length == 3 && temp[2].equals(String.valueOf(1.3)))) {
                            String title = temp[0];
                            String labName = temp[1];

                             // Production studio accepts projects from any lab.
                             if (labIds.contains(labName) || ImageMain.isProductionStudio) {
                                e = new Entry(fileName, title, location);
                                entriesByName.put(fileName, e);
                                indexByTimestamp(file.lastModified(), e);
                                projectNames.add(e.getTitle());
                                projectCount++;
                                found = true;
                            }

                        // four field format
                        } else if (temp.length == 4 && ImageMain.isSecondEdition) {
                            String title = temp[0];
                            String labName = temp[1];

                            if (temp[3].equals(String.valueOf(1.1)) && (labIds.contains(labName) || ImageMain.isProductionStudio)) {
                                e= new Entry(fileName, title, location);
                                entriesByName.put(fileName, e);
                                indexByTimestamp(file.lastModified(), e);
                                projectNames.add(e.getTitle());
                                projectCount++;
                                found = true;
                            }
                        }
                    }
                }
            }
        }

        return found;
    }

    /** Add the Entry to the timestamp map. Had to use a value other than timestamp since the timestamp might not
     * be unique. */
    private void indexByTimestamp(long timestamp, Entry e) {
        // make value unique and index it
        while (entriesByTimestamp.containsKey(String.valueOf(timestamp))) {
            timestamp ++;
        }
        entriesByTimestamp.put(String.valueOf(timestamp), e);
    }


    /** This thread class scans the remote hosts for project files and reports each host to the listeners. */
    private class RemoteProjectFinder extends Thread {
        private List labIds = null;

        public RemoteProjectFinder(List labIds) {
            this.labIds = labIds;
        }

        public void run() {
            // scan remote servers for their projects catalogs.

            List remoteHosts = SystemPreferences.getRemoteHosts();

            // wait until someone has registered a listener to this class
            synchronized (listeners) {
                // Interrupts are ignored; the thread keeps waiting until a listener is added.
                while (listeners.size() == 0) {
                    try {
                        listeners.wait();
                    } catch (InterruptedException ie) {}
                }
            }

            // go through each remote host and scan it's folder
            for (int i = 0; i<remoteHosts.size(); i++) {
                // get the volume entry of the remote host
                VolumePathEntry volume = (VolumePathEntry) remoteHosts.get(i);
                File file = null;

                if (SystemPreferences.isMacOs) {
                    // On macOS the share is expected to be mounted under /Volumes. Elsewhere a UNC
                    // path of the form \\name\path is used.
                    file = new File("/Volumes", volume.getFile().getPath());
                } else {
                    file = new File("\\\\" + volume.getName(), volume.getFile().getPath());
                }

                // Stays HOST_UNAVAILABLE when the mounted path does not exist.
                int result = 2;

                // if the file exists then scan it's folder for project file entries
                if (file.exists()) {
                    // find all of the project files at the server location
                    File projectFileLocation = RemoteFileClient.toNetworkPath(new File(SystemPreferences.projectNameFilesDir));
                    String networkPath = projectFileLocation.getPath();
                    // These three steps drop everything up to the colon and the first directory,
                    // keeping the leading separator. For example, "X:\share\data\names" becomes
                    // "\data\names". The path needs at least two separators after the colon or the
                    // last substring throws.
                    networkPath = networkPath.substring(networkPath.indexOf(":") + 1, networkPath.length());
                    networkPath = networkPath.substring(networkPath.indexOf(File.separator) + 1, networkPath.length());
                    networkPath = networkPath.substring(networkPath.indexOf(File.separator), networkPath.length());
                    file = new File(file, networkPath);

                    // Maps to PROJECTS_FOUND or NO_PROJECTS_FOUND.
                    result = scanFolder(file, labIds, volume) ? 0 : 1;
                }

                // update the view to reflect the progress
                synchronized (listeners) {
                    // Callbacks run on this finder thread, not the Swing event thread, while the
                    // listeners lock is held.
                    for (int j=0; j<listeners.size(); j++) {
                        ((RemoteProjectListener) listeners.get(j)).onProjectChecked(volume, result);
                    }
                }

            }

        }
    }

    public interface RemoteProjectListener {
        int PROJECTS_FOUND = 0;
        int NO_PROJECTS_FOUND = 1;
        int HOST_UNAVAILABLE = 2;
        void onProjectChecked(VolumePathEntry remoteHost, int result);
    }

    /**
     * Returns -1 for null input and counts non-overlapping matches. str must not be empty, since
     * indexOf("") is 0 and the loop would never advance.
     */
    private static int countOccurrences(String text, String str) {
        if (text == null || str == null) { return -1; }
        int returnValue = 0;
        while (text.indexOf(str) !=  -1) {
            text = text.substring(text.indexOf(str) + str.length());
            returnValue++;
        }
        return returnValue;
    }

    private static String[] splitOnDelimiter(String text, String delim) {
        // perform a simple split on a delimited string
        int len = countOccurrences(text, delim);
        if (len == -1)
            return null;
        // Returns len pieces and drops any text after the last delimiter. Text with no delimiter
        // comes back whole as one element, and null text returns null.
        String[] result = new String[len];
        if (len == 0) {
            result = new String[1];
            result[0] = text;
        } else {
            for (int i = 0; i < len; i++) {
                result[i] = text.substring(0, text.indexOf(delim));
                text = text.substring((text.indexOf(delim) + delim.length()));
            }
        }
        return result;
    }


    /**
     * These return the live collections, which the remote finder may still be adding to.
     */
    public HashMap getEntriesByName() { return entriesByName; }
    public HashMap getEntriesByTimestamp() { return entriesByTimestamp; }
    public ArrayList getProjectNames() { return projectNames; }


    /**
     * @param labName - some descriptor of your lab
     * @param fileVersion - version of the project file
     */
    public static void writeProjectFile(String projectName, String projectId, String labName, double fileVersion) {
        // -1 means no puzzledit version was given.
        writeProjectFile(projectName, projectId, labName, fileVersion, -1);
    }

    /**
     * @param labName - some descriptor of your lab
     * @param fileVersion - version of the project file
     * @param puzzleditVersion - second version written to the file, 1.1 when -1 is given
     */
    public static void writeProjectFile(String projectName, String projectId, String labName, double fileVersion, double puzzleditVersion) {
        try {
            File tempFile = FileUtils.getDirectory(SystemPreferences.getProjectNameFilesDir().getPath());
            File file = new File(tempFile, projectId);
            OutputStreamWriter f = new FileWriter(file);
            PrintWriter pr = new PrintWriter(f);
            // The exact comparison with -1 selects the two- or three-field format. Production
            // studio, or any explicit puzzledit version, always writes four fields, for example
            // "Name|-|-|lab|-|-|1.3|-|-|1.1|-|-|".
            if (!ImageMain.isProductionStudio && puzzleditVersion == -1) {
                if (fileVersion < 1.3)
                    pr.println(projectName + "|-|-|" + labName + "|-|-|");
                else
                    pr.println(projectName + "|-|-|" + labName + "|-|-|" + fileVersion + "|-|-|");
            } else {
                // If a puzzleEditVersion isn't specified then it will equal 1.1
                if (puzzleditVersion == -1)
                    puzzleditVersion = 1.1;
                pr.println(projectName + "|-|-|" + labName + "|-|-|" + fileVersion + "|-|-|" + puzzleditVersion + "|-|-|");
            }
            // Closing the PrintWriter also closes f.
            pr.close();
            f.close();
        } catch (IOException ioe) {
            System.err.println(" COULD NOT REWRITE THE PROJECT FILE BECAUSE " + ioe);
            ioe.printStackTrace();
        }

    }

    /**
     * @param projectId - Project ID of the project you wish to delete
     * @return - True or False depending on whether or not the delete was successul
     */
    public static boolean deleteProject(String projectId) {
        File tempFile = SystemPreferences.getProjectNameFilesDir();

        File file = new File(tempFile.getPath(), projectId);
        return FileUtils.delete(file);
    }

    /** Replace the second field of a project file's first line with the specified lab name. */
    public static void updateProjectField(String projectName, String labName) {
        try {
            File file = null;
            String temp = null;
            // On a network location the path is trimmed the same way as in RemoteProjectFinder and
            // then appended to the network path.
            if (SystemPreferences.getCurrentLocation().equals(SystemPreferences.localComputerLocation)) {
                // get the projects dir on a local computer
                temp = SystemPreferences.projectNameFilesDir;
            } else {
                // get the project dir from the network location
                File projectFileLocation = RemoteFileClient.toNetworkPath(new File(SystemPreferences.projectNameFilesDir));
                temp = projectFileLocation.getPath();
                temp = temp.substring(temp.indexOf(":") + 1, temp.length());
                temp = temp.substring(temp.indexOf(File.separator) + 1, temp.length());
                temp = temp.substring(temp.indexOf(File.separator), temp.length());
                file = new File(projectFileLocation, temp);
                temp = file.getPath();
            }
            file = new File(temp, projectName);
            String name = null;
            BufferedReader b = null;
            try {
                FileReader fr = new FileReader(file);
                b = new BufferedReader(fr);
                name = b.readLine();
            } catch (IOException ioe) {
                // A missing or unreadable file is left untouched without any message.
                return;
            } finally {
                if (b != null) b.close();
            }
            if (name != null) {
                String[] temp1 = splitOnDelimiter(name, "|-|-|");
                // The reader is closed before FileWriter truncates the same file.
                FileWriter f = new FileWriter(file);
                PrintWriter pr = new PrintWriter(f);
                // Every field is rewritten with its delimiter and only field 1 is replaced. A line
                // with a single field never receives the lab name.
                for (int i = 0; i<temp1.length; i++) {
                    if (i!=1) {
                        pr.print(temp1[i] + "|-|-|");
                    }
                    else
                        pr.print(labName + "|-|-|");
                }
                pr.flush();
                pr.close();
                f.close();
            }
        } catch (IOException ioe) {
            ioe.printStackTrace();
        }

    }

}
