/*
 * Reads and writes an album's on-disk data under a project directory. It handles the album
 * preferences as a DOM document whose root holds one text child per map key, one-line name files
 * under Albums/AlbumNames, plain key=value and line-list files, and two XML lists written with
 * XmlUtils.SaxOut and read back by the nested SAX handlers. Writers and readers come in pairs that
 * must agree on tag names, attribute names and key sets: buildAlbumDocument with
 * loadAlbumPreferences, saveUncorrelatedOrders with OpenUncorrelatedOrders, and
 * saveUnorderedImages with OpenUnorderedImages. Saving or replacing an album name, and deleting a
 * name file, notify the listeners in one shared static list. Most I/O failures are printed or
 * shown and then swallowed, so callers get empty, partial or false results rather than exceptions.
 */
package com.torberel.client.album;

import com.torberel.client.ImageProject;
import com.torberel.utils.FileUtils;
import com.torberel.utils.SystemPreferences;
import com.torberel.utils.XmlUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import javax.swing.JOptionPane;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.apache.crimson.tree.XmlDocument;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;
import org.xml.sax.helpers.DefaultHandler;

public class AlbumStorage {

  /**
   * Shared by every caller of this class, and notification follows registration order. The same
   * listener may be added twice; it is then called twice, and remove drops only one copy.
   */
  private static ArrayList listeners = new ArrayList();

  /**
   * Callback for changes to the set of album names; the String passed is the album's display name,
   * not the id used as the name file's name.
   */
  public static interface AlbumListModified {
    public void onAlbumNameRemoved(String name);

    public void onAlbumNameAdded(String name);

  }

  /**
   * Calls each registered listener in turn on the caller's thread. A listener that adds or removes
   * listeners inside the callback makes the ArrayList iterator throw
   * ConcurrentModificationException.
   */
  public static void notifyAlbumNameAdded(String name) {
    for (Iterator iterator = listeners.iterator(); iterator.hasNext();) {
      ((AlbumListModified) iterator.next()).onAlbumNameAdded(name);
    }
  }

  /**
   * Same traversal as notifyAlbumNameAdded; deleteAlbum calls it after a successful delete.
   */
  public static void notifyAlbumNameRemoved(String name) {
    for (Iterator iterator = listeners.iterator(); iterator.hasNext();) {
      ((AlbumListModified) iterator.next()).onAlbumNameRemoved(name);
    }
  }

  public static void addListener(AlbumListModified listener) {
    listeners.add(listener);
  }

  public static void removeListener(AlbumListModified listener) {
    listeners.remove(listener);
  }

  public static boolean containsListener(AlbumListModified listener) {
    return listeners.contains(listener);
  }

  private static final String preferencesElement = "AlbumPreferences";

  /**
   * imageElement and unorderedImageElement are the same tag name, as are SIZE_ATTRIBUTE and
   * sizeElement, so the two XML list formats are told apart by their root element and the handler
   * used, not by these names.
   */
  public static final String imageElement = "image";
  public static final String SIZE_ATTRIBUTE = "size";
  public static final String unorderedImageElement = "image";
  public static final String sizeElement = "size";
  public static final String QTY_ATTRIBUTE = "qty";
  public static final String NAME_ATTRIBUTE = "name";

  // Turns off external entity resolution; parsing goes on if the parser does not know the features.
  private static void disableExternalEntities(SAXParserFactory factory) {
    try {
      factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
      factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
    }
    catch (Exception ex) {
    }
  }

  /**
   * Salts away the file in
   * <project.dir>/Albums/<album.id>/<album.id>.album
   */
  public static File albumFile(
                               ImageProject project,
                               String albumId) {
    File result = new File(project.getProjectDir() + File.separator + "Albums" + File.separator + albumId,
        albumId + ".album");

    // Creates the album directory as a side effect so a caller can open the returned file for
    // writing straight away; the file itself is not created here.
    if (!result.getParentFile().exists()) {
      result.getParentFile()
          .mkdirs();
    }
    return result;
  }

  /**
   * Builds the DOM from the map, then writes it to the path derived from the map's "AlbumID"
   * value. Any failure, including a map value of the wrong type, shows a modal error dialog and
   * returns false instead of throwing.
   */
  public static boolean saveAlbum(ImageProject project, String albumId, Map entries) {
    try {
      Document document = AlbumStorage.buildAlbumDocument(entries);
      File albumFile = AlbumStorage.albumFile(project, (String) entries.get("AlbumID"));
      if (albumFile == null) {
        return false;
      }

      OutputStream out = new FileOutputStream(albumFile);
      // The finally closes the stream even when write fails, and the outer catch still reports
      // that failure.
      try {
        ((XmlDocument) document).write(out);
        out.flush();
      } finally {
        out.close();
      }
      return true;
    } catch (Exception e) {
      JOptionPane.showMessageDialog(null, " There has been an error " + e);
      e.printStackTrace();
      return false;
    }
  }

  /**
   * Appends one text child per known key to an AlbumPreferences root in a fixed order. Every value
   * is cast to String except OrderNumber, which must be an Integer; a value of another type throws
   * ClassCastException. The key set must stay in step with loadAlbumPreferences, which reads the
   * same names back.
   */
  public static Document buildAlbumDocument(Map entries)
      throws ParserConfigurationException {
    Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
    Element preferencesRoot = document.createElement(preferencesElement);
    preferencesRoot.appendChild(
        XmlUtils.createTextElement(document, "AlbumID",
            (String) entries.get("AlbumID")
        )
    );
    preferencesRoot.appendChild(
        XmlUtils.createTextElement(document, "AlbumNameID",
            (String) entries.get("AlbumNameID")
        )
    );
    preferencesRoot.appendChild(
        XmlUtils.createTextElement(document, "AlbumNotesID",
            (String) entries.get("AlbumNotesID")
        )
    );
    preferencesRoot.appendChild(
        XmlUtils.createTextElement(document, "AlbumCompanyID",
            (String) entries.get("AlbumCompanyID")
        )
    );
    preferencesRoot.appendChild(
        XmlUtils.createTextElement(document, "AlbumDesignID",
            (String) entries.get("AlbumDesignID")
        )
    );
    preferencesRoot.appendChild(
        XmlUtils.createTextElement(document, "AlbumDirectory",
            (String) entries.get("AlbumDirectory")
        )
    );
    preferencesRoot.appendChild(
        XmlUtils.createTextElement(document, "AlbumSizeID",
            (String) entries.get("AlbumSizeID")
        )
    );
    preferencesRoot.appendChild(
        XmlUtils.createTextElement(document, "CoverMaterialID",
            (String) entries.get("CoverMaterialID")
        )
    );
    preferencesRoot.appendChild(
        XmlUtils.createTextElement(document, "CoverColorID",
            (String) entries.get("CoverColorID")
        )
    );
    preferencesRoot.appendChild(
        XmlUtils.createTextElement(document, "CoverBorderID",
            (String) entries.get("CoverBorderID")
        )
    );
    preferencesRoot.appendChild(
        XmlUtils.createTextElement(document, "CoverImprintingColorID",
            (String) entries.get("CoverImprintingColorID")
        )
    );
    preferencesRoot.appendChild(
        XmlUtils.createTextElement(document, "InsertColorID",
            (String) entries.get("InsertColorID")
        )
    );
    preferencesRoot.appendChild(
        XmlUtils.createTextElement(document, "CoverTitleID",
            (String) entries.get("CoverTitleID")
        )
    );
    preferencesRoot.appendChild(
        XmlUtils.createTextElement(document, "CoverText1ID",
            (String) entries.get("CoverText1ID")
        )
    );
    preferencesRoot.appendChild(
        XmlUtils.createTextElement(document, "CoverText2ID",
            (String) entries.get("CoverText2ID")
        )
    );
    preferencesRoot.appendChild(
        XmlUtils.createTextElement(document, "SpineTitleID",
            (String) entries.get("SpineTitleID")
        )
    );
    preferencesRoot.appendChild(
        XmlUtils.createTextElement(document, "AlbumVolumeID",
            (String) entries.get("AlbumVolumeID")
        )
    );
    preferencesRoot.appendChild(
        XmlUtils.createTextElement(document, "AlbumAssemblyID",
            (String) entries.get("AlbumAssemblyID")
        )
    );
    preferencesRoot.appendChild(
        XmlUtils.createTextElement(document, "StudioImprintsID",
            (String) entries.get("StudioImprintsID")
        )
    );
    preferencesRoot.appendChild(
        XmlUtils.createTextElement(document, "NotesToAlbumCompanyID",
            (String) entries.get("NotesToAlbumCompanyID")
        )
    );
    preferencesRoot.appendChild(
        XmlUtils.createTextElement(document, "OrderNumber",
            (Integer) entries.get("OrderNumber")
        )
    );
    preferencesRoot.appendChild(
        XmlUtils.createTextElement(document, "album-liner-color",
            (String) entries.get("album-liner-color")
        )
    );
    preferencesRoot.appendChild(
        XmlUtils.createTextElement(document, "cover-imprinting-color",
            (String) entries.get("cover-imprinting-color")
        )
    );
    preferencesRoot.appendChild(
        XmlUtils.createTextElement(document, "cover-imprinting-type",
            (String) entries.get("cover-imprinting-type")
        )
    );
    preferencesRoot.appendChild(
        XmlUtils.createTextElement(document, "imprinting-one",
            (String) entries.get("imprinting-one")
        )
    );
    preferencesRoot.appendChild(
        XmlUtils.createTextElement(document, "imprinting-two",
            (String) entries.get("imprinting-two")
        )
    );
    preferencesRoot.appendChild(
        XmlUtils.createTextElement(document, "monogram",
            (String) entries.get("monogram")
        )
    );
    preferencesRoot.appendChild(
        XmlUtils.createTextElement(document, "monogram-size",
            (String) entries.get("monogram-size")
        )
    );
    preferencesRoot.appendChild(
        XmlUtils.createTextElement(document, "studio-logo",
            (String) entries.get("studio-logo")
        )
    );
    preferencesRoot.appendChild(
        XmlUtils.createTextElement(document, "coat",
            (String) entries.get("coat")
        )
    );
    preferencesRoot.appendChild(
        XmlUtils.createTextElement(document, "slip-case",
            (String) entries.get("slip-case")
        )
    );
    preferencesRoot.appendChild(
        XmlUtils.createTextElement(document, "album-hosting-id",
            (String) entries.get("album-hosting-id")
        )
    );
    // The root is attached only after all its children are built; a DOM Document accepts a single
    // document element.
    document.appendChild(preferencesRoot);

    return document;
  }

  /**
   * Parses the file and copies the root's child texts into a map under the same keys
   * buildAlbumDocument writes.
   */
  public static Map loadAlbumPreferences(File albumPreferencesFile) {
    Map entries = new HashMap();
    Document document = null;
    try {
      document = XmlUtils.parseFile(albumPreferencesFile);
    } catch (Exception e) {
      System.err.println(
          "Invalid systems prefs xml file!: "
              + albumPreferencesFile.getAbsolutePath()
              + " "
              + e
      );
    }

    // An unreadable or unparsable file leaves document null, so the caller gets an empty map
    // rather than a partly filled one.
    if ( document == null) {
      return entries;
    }

    entries.put("AlbumID",
        XmlUtils.getRootChildText(document, "AlbumID")
    );
    entries.put("AlbumNameID",
        XmlUtils.getRootChildText(document, "AlbumNameID")
    );
    entries.put("AlbumNotesID",
        XmlUtils.getRootChildText(document, "AlbumNotesID")
    );
    entries.put("AlbumCompanyID",
        XmlUtils.getRootChildText(document, "AlbumCompanyID")
    );
    entries.put("AlbumDesignID",
        XmlUtils.getRootChildText(document, "AlbumDesignID")
    );
    entries.put("AlbumDirectory",
        XmlUtils.getRootChildText(document, "AlbumDirectory")
    );
    entries.put("AlbumSizeID",
        XmlUtils.getRootChildText(document, "AlbumSizeID")
    );
    entries.put("CoverMaterialID",
        XmlUtils.getRootChildText(document, "CoverMaterialID")
    );
    entries.put("CoverColorID",
        XmlUtils.getRootChildText(document, "CoverColorID")
    );
    entries.put("CoverBorderID",
        XmlUtils.getRootChildText(document, "CoverBorderID")
    );
    entries.put("CoverImprintingColorID",
        XmlUtils.getRootChildText(document, "CoverImprintingColorID")
    );
    entries.put("InsertColorID",
        XmlUtils.getRootChildText(document, "InsertColorID")
    );
    entries.put("CoverTitleID",
        XmlUtils.getRootChildText(document, "CoverTitleID")
    );
    entries.put("CoverText1ID",
        XmlUtils.getRootChildText(document, "CoverText1ID")
    );
    entries.put("CoverText2ID",
        XmlUtils.getRootChildText(document, "CoverText2ID")
    );
    entries.put("SpineTitleID",
        XmlUtils.getRootChildText(document, "SpineTitleID")
    );
    entries.put("AlbumVolumeID",
        XmlUtils.getRootChildText(document, "AlbumVolumeID")
    );
    entries.put("AlbumAssemblyID",
        XmlUtils.getRootChildText(document, "AlbumAssemblyID")
    );
    entries.put("StudioImprintsID",
        XmlUtils.getRootChildText(document, "StudioImprintsID")
    );
    entries.put("NotesToAlbumCompanyID",
        XmlUtils.getRootChildText(document, "NotesToAlbumCompanyID")
    );
    // OrderNumber is turned back into an Integer to match what buildAlbumDocument casts to. The
    // conversion sits outside the try, so text that is not a decimal integer throws
    // NumberFormatException to the caller.
    entries.put("OrderNumber",
        new Integer(XmlUtils.getRootChildText(document, "OrderNumber"))
    );
    entries.put("album-liner-color",
        XmlUtils.getRootChildText(document, "album-liner-color")
    );
    entries.put(
        "cover-imprinting-color",
        XmlUtils.getRootChildText(
            document,
            "cover-imprinting-color"
        )
    );
    entries.put(
        "cover-imprinting-type",
        XmlUtils.getRootChildText(
            document,
            "cover-imprinting-type"
        )
    );
    entries.put(
        "imprinting-one",
        XmlUtils.getRootChildText(document,
            "imprinting-one"
        )
    );
    entries.put(
        "imprinting-two",
        XmlUtils.getRootChildText(document, "imprinting-two")
    );
    entries.put(
        "monogram",
        XmlUtils.getRootChildText(document, "monogram")
    );
    entries.put(
        "monogram-size",
        XmlUtils.getRootChildText(document, "monogram-size")
    );
    entries.put(
        "studio-logo",
        XmlUtils.getRootChildText(document, "studio-logo")
    );
    entries.put(
        "coat",
        XmlUtils.getRootChildText(document, "coat")
    );
    entries.put(
        "slip-case",
        XmlUtils.getRootChildText(document, "slip-case")
    );
    entries.put(
        "album-hosting-id",
        XmlUtils.getRootChildText(document, "album-hosting-id")
    );

    return entries;
  }

  /**
   * Reads every file in Albums/AlbumNames and returns a two-element array. Index 0 is an ArrayList
   * of each file's first line; index 1 is a Hashtable from that line to a File.
   */
  public static Object[] loadAlbumNames(ImageProject project) {
    ArrayList names = new ArrayList();
    Hashtable files = new Hashtable();
    File nameDir = new File(project.getProjectDir()
        .toString() + File.separator + "Albums"
               + File.separator +"AlbumNames");


    File[] dir = nameDir.listFiles();
    // listFiles gives null when the directory is missing or cannot be listed; the caller then gets
    // an empty list and an empty table in the same two-slot shape.
    if (dir == null){
      return new Object[] {new ArrayList(),new Hashtable()};
    }
    else {
      List list = Arrays.asList(dir);
      // Reverses whatever order listFiles returned; listFiles promises no particular order, so the
      // final order of names depends on the platform.
      Collections.reverse(list);
      for (Iterator iterator = list.iterator(); iterator.hasNext();) {
        File albumFile = (File)iterator.next();
        try {
          FileReader fileIn = new FileReader(albumFile);
          BufferedReader in = new BufferedReader(fileIn);
          String currentLine = in.readLine();
          names.add(currentLine);

          // The File is named after the name file itself; e.g. name file "12" maps to
          // Albums/12/12. Duplicate first lines keep both entries in names but only the last File
          // in files.
          files.put(currentLine
                    ,new File(nameDir.getParent()
                        + File.separator + albumFile.getName(),
                    albumFile.getName()));

                in.close();
                fileIn.close();

              } catch (Exception ex) {
                // A file that fails is skipped after printing. An empty file gives a null line,
                // and Hashtable rejects null keys, so that null stays in names with no files
                // entry.
                ex.printStackTrace();
        }
      }
      return new Object[] {names,files};
    }

  }

  /**
   * Writes albumName as the single line of Albums/AlbumNames/<albumClickNumber>, creating the
   * directory if needed, and FileWriter replaces any existing content. An IOException is swallowed
   * and then no notification is sent.
   */
  public static void saveAlbumName(String albumClickNumber, String albumName,
          ImageProject project) {
    try {
      File nameDir = new File(project.getProjectDir().toString() + File.separator      + "Albums"
                      + File.separator +"AlbumNames");
      if (!nameDir.exists()) {
        nameDir.mkdirs();
      }
      File saveOut = new File(nameDir, albumClickNumber);
      FileWriter fileOut = new FileWriter(saveOut);
      PrintWriter out = new PrintWriter(fileOut);
      out.println(albumName);
      out.close();
      fileOut.close();
      notifyAlbumNameAdded(albumName);
    }
    catch (java.io.IOException ex){}
  }

  /**
   * Same file layout as saveAlbumName, but deletes the old file first. Listeners get only an added
   * event for the new name, with no removed event for the old one.
   */
  public static void replaceAlbumName(String albumClickNumber, String albumName,
          ImageProject project) {
    try {
      File nameDir = new File(project.getProjectDir().toString() + File.separator
          + "Albums"
          + File.separator +"AlbumNames");
      if (!nameDir.exists()) {
        nameDir.mkdirs();
      }
      File saveOut = new File(nameDir, albumClickNumber);
      FileUtils.deleteFile(saveOut);
      FileWriter fileOut = new FileWriter(saveOut);
      PrintWriter out = new PrintWriter(fileOut);
      out.println(albumName);
      out.close();
      fileOut.close();
      notifyAlbumNameAdded(albumName);
    }
    catch (java.io.IOException ex){}
  }

  /**
   * The name file is resolved as <deleteDir>/Albums/AlbumNames/<album_ID>, and only that file is
   * passed to FileUtils.deleteFile.
   */
  public static boolean deleteAlbum(File deleteDir, String album_ID, String albumName){
    File nameFile = new File(deleteDir.getAbsolutePath()
                             + File.separator +"Albums"
                             + File.separator +"AlbumNames"
                             ,album_ID);
    boolean result = FileUtils.deleteFile(nameFile);
    // Listeners hear of the removal only when the delete reports success and a name was supplied;
    // a null albumName deletes silently.
    if (result) {
      if (albumName != null) {
        notifyAlbumNameRemoved(albumName);
      }
    }
    return result;
  }

  /**
   * Writes one key=value line per entry from each key's and value's string form, in the map's
   * iteration order. loadMatMap reads this format back by splitting on '=', so neither side may
   * contain '=' or a line break. A null map writes nothing and leaves the file untouched.
   */
  public static void saveStringMap(Map stringMap, File out) {
    if (stringMap == null) {
      return;
    }
    try {
      FileWriter fout = new FileWriter(out);

      for (Iterator iterator = stringMap.entrySet().iterator();
          iterator.hasNext();) {
        Map.Entry entry = (Map.Entry)iterator.next();
        fout.write(entry.getKey() + "=" + entry.getValue()
            + SystemPreferences.lineSeparator);
      }
      fout.flush();
      fout.close();
    }
    catch (IOException ex) {
      System.err.println("THERE WAS AN ERROR WRITING OUT THE DEFUALT MATS! "
          + ex);
    }
  }

  /**
   * Returns null, not an empty map, when the file is null or absent, so callers can tell a missing
   * file from an empty one.
   */
  public static Map loadMatMap(File matsIn) {
    if (matsIn == null) {
      return null;
    }
    if (!matsIn.exists()) {
      return null;
    }
    Map matMap = new HashMap();

    try {
      FileReader freader = new FileReader(matsIn);
      BufferedReader in = new BufferedReader(freader);
      try {
      StringTokenizer tokenizer;
      String line = in.readLine();
      while (line != null) {
        // Each line is split on '='. For example, "3=Black" stores Integer 3 → "Black", while
        // "3=a=b" keeps only "a". A blank line or one with no '=' throws NoSuchElementException,
        // and a non-numeric key throws NumberFormatException. Neither is an IOException, so both
        // escape after the finally closes the reader.
        tokenizer = new StringTokenizer(line, "=");
        matMap.put(new Integer(tokenizer.nextToken()),
            tokenizer.nextToken().toString());

        line = in.readLine();
      }
      return matMap;
      } finally {
        in.close();
      }
    }
    catch (IOException ex) {
      System.err.println(
          "THERE WAS AN ERROR READING IN THE DEFAULT MAT FILE! "
          + ex);
    }
    // Reached only after an IOException; the map holds whatever lines were parsed before it.
    return matMap;
  }

  /**
   * Writes each string on its own line, and a null list leaves the file untouched. Elements must
   * be Strings; otherwise the cast throws ClassCastException, which is not caught here.
   */
  public static void saveMatList(ArrayList mats, File out) {
    if (mats == null) {
      return;
    }
    try {
      FileWriter fout = new FileWriter(out);
      for (Iterator iterator = mats.iterator(); iterator.hasNext();) {
        String mat = (String)iterator.next();
        fout.write(mat + SystemPreferences.lineSeparator);
      }
      fout.flush();
      fout.close();
    }
    catch (IOException ex) {
      System.err.println("THERE WAS AN ERROR WRITING OUT THE DEFUALT MATS! "
          + ex);
    }
  }

  /**
   * Mirror of saveMatList: returns null for a null or missing file, otherwise one element per line
   * with line separators stripped by readLine.
   */
  public static ArrayList loadMatList(File matsIn) {
    if (matsIn == null) {
      return null;
    }
    if (!matsIn.exists()) {
      return null;
    }
    ArrayList matList = new ArrayList();

    try {
      FileReader freader = new FileReader(matsIn);
      BufferedReader in = new BufferedReader(freader);
      String line = in.readLine();
      while (line != null) {
        matList.add(line);
        line = in.readLine();
      }
      in.close();
      freader.close();
      return matList;
    }
    catch (IOException ex) {
      System.err.println(
          "THERE WAS AN ERROR READING IN THE DEFAULT MAT FILE! "
          + ex);
    }
    return matList;
  }

  /**
   * Writes an UnCorrelatedOrders root holding one image element per entry, with the value in its
   * size attribute and the key as its text. Keys and values must be Strings. A null map throws
   * NullPointerException out of the method, since only IOException and SAXException are caught.
   */
  public static void saveUncorrelatedOrders(Map uncorrelated, File out) {
    try {
      XmlUtils.SaxOut saxout = new XmlUtils.SaxOut(out);
      AttributesImpl attributes = null;

      saxout.writeHeader();
      saxout.startElement("UnCorrelatedOrders", null);
      saxout.writeNewline();
      for (Iterator iterator = uncorrelated.entrySet().iterator();
          iterator.hasNext(); ) {
        Map.Entry entry = (Map.Entry)iterator.next();
        // Entries with a null or empty key are dropped, because an empty element text would read
        // back as the empty key.
        if ( entry.getKey() != null &&
            !"".equals( (String) entry.getKey())) {
          String value = (String) entry.getValue();
          attributes = new AttributesImpl();
          attributes.addAttribute(
              "",
              SIZE_ATTRIBUTE,
              SIZE_ATTRIBUTE,
              "",
              value
          );

          saxout.writeElement(imageElement, attributes,
              (String) entry.getKey());
        }
      }

      saxout.endElement("UnCorrelatedOrders");
      saxout.writeNewline();
      saxout.close();
    } catch (IOException ex) {
      System.err.println(" there was an error the uncorrelated orders " + ex);
    } catch (SAXException sax) {
      System.err.println(" there was an error saving the uncorrelated orders "
                         + sax);
    }
  }

  /**
   * Like loadMatMap, but both sides stay Strings and a missing file gives an empty map instead of
   * null; a null file throws NullPointerException. Malformed lines fail the same way as in
   * loadMatMap.
   */
  public static Map loadDoNotOrderMap(File file) {
    Map map = new HashMap();
    if (!file.exists()) {
      return map;
    }
    try {
      FileReader freader = new FileReader(file);
      BufferedReader in = new BufferedReader(freader);
      try {
      StringTokenizer tokenizer;
      String line = in.readLine();
      while (line != null) {
        tokenizer = new StringTokenizer(line, "=");
        map.put(tokenizer.nextToken().toString(),
            tokenizer.nextToken().toString());
        line = in.readLine();
      }
      return map;
      } finally {
        in.close();
      }
    }
    catch (IOException ex) {
      System.err.println(
          "THERE WAS AN ERROR READING IN THE DO NOT ORDER LIST! "
          + ex);
    }
    return map;
  }

  /**
   * Reads one entry per line from the file AlbumPanel.getPrefsFile returns. saveDoNotOrderList
   * writes that same file, so the two must stay in step.
   */
  public static ArrayList loadDoNotOrderList(ImageProject project) {
    ArrayList list = new ArrayList();

    File file = AlbumPanel.getPrefsFile(project);
    if (!file.exists()) {
      return list;
    }
    try {
      FileReader freader = new FileReader(file);
      BufferedReader in = new BufferedReader(freader);
      String line = in.readLine();
      while (line != null) {
        list.add(line);
        line = in.readLine();
      }
      in.close();
      freader.close();
      return list;
    }
    catch (IOException ex) {
      System.err.println(
          "THERE WAS AN ERROR READING IN THE DO NOT ORDER LIST! "
          + ex);
    }
    return list;
  }

  /**
   * Overwrites the prefs file with one image name per line; a null list leaves the file as it is.
   */
  public static void saveDoNotOrderList(ArrayList list, ImageProject project) {
    if (list == null) {
      return;
    }
    try {
      FileWriter fout = new FileWriter(AlbumPanel.getPrefsFile(project));

      for (Iterator iterator = list.iterator(); iterator.hasNext();) {
        String image = (String)iterator.next();
        fout.write(image + SystemPreferences.lineSeparator);
      }
      fout.flush();
      fout.close();
    }
    catch (IOException ex) {
      ex.printStackTrace();
    }
  }

  /**
   * Writes an UnOrderedImages root with one image element per entry, named by the key. Inside it
   * go size elements built from the value map, each with its count in the qty attribute and its
   * size key as text. Each value must itself be a Map; size keys and quantities go through
   * String.valueOf, so they need not be Strings.
   */
  public static void saveUnorderedImages(Map unordered, File out) {
    try {
      AttributesImpl attributes = new AttributesImpl();
      XmlUtils.SaxOut saxout = new XmlUtils.SaxOut(out);

      saxout.writeHeader();
      saxout.startElement("UnOrderedImages", null);
      saxout.writeNewline();
      for (Iterator iterator = unordered.entrySet().iterator();
          iterator.hasNext();) {
        Map.Entry entry = (Map.Entry)iterator.next();
        // One AttributesImpl is reused for every element, so it is cleared first to keep the name
        // attribute from carrying over into a size element, and the reverse.
        attributes.clear();
        attributes.addAttribute(
            "",
            NAME_ATTRIBUTE,
            NAME_ATTRIBUTE,
            "",
            (String) entry.getKey());
        saxout.startElement(unorderedImageElement, attributes);
        saxout.writeNewline();
        Map sizeMap = (Map) entry.getValue();
        for (Iterator it = sizeMap.entrySet().iterator();
            it.hasNext();) {
          Map.Entry e = (Map.Entry)it.next();
                  attributes.clear();
          attributes.addAttribute("",
              QTY_ATTRIBUTE,
              QTY_ATTRIBUTE,
              "",
              String.valueOf(e.getValue()));
                  saxout.writeElement(
                      sizeElement,
                      attributes,
                      String.valueOf(e.getKey()));
        }
        // Each image element is closed only after all its size children, which is the nesting
        // OpenUnorderedImages relies on.
        saxout.endElement(unorderedImageElement);
      }
      saxout.endElement("UnOrderedImages");
      saxout.writeNewline();
      saxout.close();
    }
    catch (IOException ex) {
      System.err.println(
          " there was an error in outputting the unordered images " +
          ex);
    }
    catch (SAXException sax) {
      System.err.println(
          " there was an error saving the unordered images "
          + sax);
    }
  }

  /**
   * Same key=value format as saveStringMap, but keys and values are cast to String, so a
   * non-String entry throws ClassCastException, which is not caught.
   */
  public static void saveKeyValueMap(Map map, File out) {
    if (map == null) {
      return;
    }
    try {
      FileWriter fout = new FileWriter(out);
      for (Iterator iterator = map.entrySet().iterator(); iterator.hasNext();) {
        Map.Entry entry = (Map.Entry)iterator.next();
        fout.write( (String) entry.getKey()
                   + "="
                   + (String) entry.getValue()
                   + SystemPreferences.lineSeparator);
      }
      fout.flush();
      fout.close();
    }
    catch (IOException ex) {
      ex.printStackTrace();
    }
  }

  /**
   * SAX handler that flattens an album page file into a map from element name to trimmed text.
   * Elements inside a MatImage get the page index appended, so repeated pages don't overwrite each
   * other.
   */
  public static class OpenAlbumPage extends DefaultHandler {
    private int pageIndex = 0;
    private boolean inMatImage = false;
    private Map entries = null;
    private StringBuffer text = new StringBuffer();
    /**
     * Created once and reused by every parseAlbum call; it stays null if parser creation failed.
     */
    private SAXParser parser = null;

    public OpenAlbumPage() {
      SAXParserFactory factory = SAXParserFactory.newInstance();
      disableExternalEntities(factory);
      try {
        parser = factory.newSAXParser();
      }
      catch (Throwable t) {
        t.printStackTrace();
      }
    }

    public Map getEntries() {
      return entries;
    }

    /**
     * Resets all state before each parse, so one instance can read several files in turn. Any
     * error, including a null parser, is printed, and the entries gathered so far are returned.
     */
    public Map parseAlbum(File album) {
      entries = new HashMap();
      text.setLength(0);
      pageIndex = 0;
      inMatImage = false;
      try {
        parser.parse(album, this);
      }
      catch (Throwable t) {
        t.printStackTrace();
        System.out.println("ERROR IN FILE: " + album);
      }
      return entries;
    }

    /**
     * Text may arrive in several chunks, so it is accumulated until the next endElement.
     */
    public void characters(char[] ch, int start, int length) {
      text.append(ch, start, length);
    }

    public void startElement(String namespaceURI,
                             String localName,
                             String qName,
                             Attributes attr) throws SAXException {
      if ("MatImage".equals(qName)) {
        inMatImage = true;
      }
    }

    public void endElement(String namespaceURI, String localName, String name)
        throws SAXException {
      // Example: two MatImage blocks, each holding a Path, yield Path0, MatImage0, Path1 and
      // MatImage1. The MatImage end tag itself is stored with the index because inMatImage is
      // cleared only after this put.
      if (inMatImage) {
        entries.put( ( (Object) (name + String.valueOf(pageIndex))),
                    text.toString().trim());
      } else {
        entries.put(name, text.toString().trim());
      }
      if ("MatImage".equals(name)) {
        inMatImage = false;
        ++pageIndex;
      }
      // Clearing here means a parent element records only the text after its last child, not the
      // text of its children.
      text.setLength(0);
    }

    public void endDocument() {
      // NumberOfImages is the count of MatImage elements seen; it is absent when there were none.
      if (pageIndex != 0) {
        entries.put("NumberOfImages", String.valueOf(pageIndex));
      }
    }
  }

  /**
   * Reads what saveUncorrelatedOrders writes into a map from image text to size. The file is
   * parsed in the constructor, so getOrders is ready on return; a failure keeps the orders read so
   * far.
   */
  public static class OpenUncorrelatedOrders extends DefaultHandler {

    private StringBuffer text = new StringBuffer();
    private SAXParser parser = null;
    private Map orders = new HashMap();
    private String currentSize = "";

    public OpenUncorrelatedOrders(File file) {
      SAXParserFactory factory = SAXParserFactory.newInstance();
      disableExternalEntities(factory);
      try {
        parser = factory.newSAXParser();
        parseFile(file);
      }
      catch (Throwable t) {
        t.printStackTrace();
      }
    }

    public Map getOrders() {
      return orders;
    }

    public void parseFile(File file) {
      try {
        parser.parse(file, this);
      }
      catch (Throwable t) {
        t.printStackTrace();
      }
    }

    public void characters(char[] ch, int start, int length) {
      text.append(ch, start, length);
    }

    public void startElement(String namespaceURI,
                             String localName,
                             String qName,
                             Attributes attr) throws SAXException {
      if (imageElement.equals(qName)) {
        // getValue returns null when the size attribute is absent, so that image then maps to
        // null.
        currentSize = attr.getValue(SIZE_ATTRIBUTE);
      }
    }

    public void endElement(String namespaceURI, String localName, String name)
        throws SAXException {
      if (imageElement.equals(name)) {
        // A repeated image text keeps the last size seen.
        orders.put(text.toString().trim(), currentSize);
      }
      text.setLength(0);
      // Resetting at every end tag keeps one image's size from leaking into a later image element.
      currentSize = "";
    }

  }

  /**
   * Reads what saveUnorderedImages writes back into a map from image name to a map of size text →
   * Integer quantity, parsing in the constructor.
   */
  public static class OpenUnorderedImages extends DefaultHandler {

    private StringBuffer text = new StringBuffer();
    private SAXParser parser = null;
    private Map images = new HashMap();
    private Map sizes = new HashMap();
    private String currentName = "";
    /**
     * Holds a copy of the attributes of the most recent start tag other than image, which
     * endElement reads for a size element's qty.
     */
    AttributesImpl attributes = null;

    public OpenUnorderedImages(File file) {
      SAXParserFactory factory = SAXParserFactory.newInstance();
      disableExternalEntities(factory);
      try {
        parser = factory.newSAXParser();
        parseFile(file);
      }
      catch (Throwable t) {
        t.printStackTrace();
      }
    }

    public Map getImages() {
      return images;
    }

    public void parseFile(File file) {
      try {
        parser.parse(file, this);
      }
      catch (Throwable t) {
        t.printStackTrace();
      }
    }

    public void characters(char[] ch, int start, int length) {
      text.append(ch, start, length);
    }

    public void startElement(String namespaceURI,
                             String localName,
                             String qName,
                             Attributes attr) throws SAXException {
      // Every other start tag, the root included, replaces the saved attributes. A copy is needed
      // because a SAX parser may reuse the Attributes object after this call returns.
      if (unorderedImageElement.equals(qName)) {
        currentName = attr.getValue(NAME_ATTRIBUTE);
      }
      else {
        attributes = new AttributesImpl(attr);
      }
    }

    public void endElement(String namespaceURI, String localName, String name) throws SAXException {
      // Example: a size element with qty "3" and text "4x6" stores "4x6" → 3. Text gathered since
      // the previous end tag, such as the whitespace after the image start tag, is trimmed away. A
      // missing or non-integer qty throws NumberFormatException, which ends the parse in parseFile
      // with the images completed so far.
      if (sizeElement.equals(name)) {
              Integer qty = new Integer(attributes.getValue(QTY_ATTRIBUTE));
              for (int i = 0; i < attributes.getLength(); i++) {
              }
        sizes.put(text.toString().trim(), Integer.valueOf(attributes.getValue(QTY_ATTRIBUTE)));
      }
      else if (unorderedImageElement.equals(name)) {
              // The filled size map is handed over and a fresh one started, so each image keeps
              // its own map; an image with no size children gets an empty map.
              images.put(currentName, sizes);
              sizes = new HashMap();
              currentName = "";
            }
            text.setLength(0);
      }
      }
}
