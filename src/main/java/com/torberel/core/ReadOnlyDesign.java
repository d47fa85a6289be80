/*
 * A Design that reports itself not exportable, editable, printable or locked, refuses openFile,
 * and ignores metadata reads and writes, so it keeps only what the inherited constructors load.
 */
package com.torberel.core;

import com.torberel.core.design.Design;
import com.torberel.core.metadata.MetadataReader;
import com.torberel.core.metadata.XmlWriter;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

public class ReadOnlyDesign extends Design {

  public ReadOnlyDesign(String id) {
    super(id);
  }

  public ReadOnlyDesign(File saved) throws FileNotFoundException {
    super(saved);
  }

  public boolean isExportable() {
    return false;
  }

  public boolean openFile(File savedXml){
   return false;
 }

   /**
    * Both metadata methods are empty, so nothing is written or read and neither throws.
    */
   public void writeMetadata(MetadataReader metaFile) throws IOException{
  }

   public void readMetadata(XmlWriter xmlFile) throws IOException {
  }

  public boolean isLocked(){
     return false;
  }

  public boolean isEditable(){
     return false;
  }

  public boolean isPrintable(){
      return false;
  }


}
