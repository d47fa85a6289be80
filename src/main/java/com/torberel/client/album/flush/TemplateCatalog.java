/*
 * Builds the catalog of template folders found in the digital templates directory, filtered by lid
 * and by lists of removed names. A static block reads the removed template and group names once
 * from the lab template; if loading it throws, both lists stay empty. The constructor records the
 * lid and scans the folders, sorted by path. Each folder that holds a template.xml becomes a
 * TemplatePanel, kept both in the inherited list and in a map by folder name. Saving does nothing,
 * so list changes last only in memory.
 */
package com.torberel.client.album.flush;

import com.torberel.utils.Lab;
import com.torberel.utils.SystemPreferences;
import com.torberel.utils.XmlUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class TemplateCatalog extends TemplateGroup {
   private HashMap templatesByName = new HashMap();
   protected String groupName2 = null;
   
   final private static ArrayList removedTemplateNames;
   final private static ArrayList removedGroupNames;
   
   static {
      Document lab = null;
      
      try {
         lab = Lab.loadLabTemplate();
      } catch( Exception e ) { }
      
      if( lab != null ) {
         // Only the first lab-template-info element is read. Its remove-template and remove-group
         // elements supply the names, in document order.
         Element root = (Element)lab.getElementsByTagName( "lab-template-info" ).item( 0 );
         
         removedTemplateNames = new ArrayList();
         NodeList list = root.getElementsByTagName( "remove-template" );
         int length = list.getLength();
         
         for( int i = 0; i < length; i++ )
            removedTemplateNames.add( XmlUtils.getText( (Element)list.item( i ) ) );
         
         
         removedGroupNames = new ArrayList();
         list = root.getElementsByTagName( "remove-group" );
         length = list.getLength();
         
         for( int i = 0; i < length; i++ )
            removedGroupNames.add( XmlUtils.getText( (Element)list.item( i ) ) );
      } else {
         removedTemplateNames = new ArrayList();
         removedGroupNames = new ArrayList();
      }
   }
   
   /**
    * @return all the groups we're suppossed to skip
    */
   public ArrayList getRemovedGroups() {
      // This is the static list shared by every instance, not a copy.
      return removedGroupNames;
   }
   
   /**
    * @param groupLid group's lid - won't include any templates without this lid
    */
   public TemplateCatalog( String groupLid ) {
      // Stored before createGroupFile runs, because addTemplate filters on it.
      this.groupName2 = groupLid;
      
      createGroupFile();
   }
   
   protected void createGroupFile() {
      templates = new ArrayList();
      
      File catalogDir = SystemPreferences.getDigitalTemplatesDir();
      File[] templateDirs = catalogDir.listFiles();
      
      if( templateDirs != null ) {
         Arrays.sort( templateDirs );
      
         for( int i = 0; i < templateDirs.length; i++ ) {
            // Only entries holding a template.xml are loaded. A folder that fails to load is
            // printed and skipped, so the rest still load.
            File templateXml = new File( templateDirs[i], "template.xml" );
         
            if( templateXml.exists() ) { 
               try { 
                  addTemplate( templateDirs[i] );
               } catch( Exception e ) { e.printStackTrace(); }
            }
         }
      }
   }
   
   public void addTemplate( File templateDir ) throws Exception {
      // A name must match the folder name exactly.
      if( removedTemplateNames.contains( templateDir.getName() ) ) return;
      
      TemplatePanel tp = new TemplatePanel( templateDir );
      
      // A template with no lid belongs to every catalog; a template with a lid belongs only to the
      // catalog for that lid.
      if( !tp.hasLid() || tp.getLid().equals( groupName2 ) ) {
         templates.add( tp );
         templatesByName.put( templateDir.getName(), tp );
      }
   }
         
   public String toString() {
      return "All Templates";
   }

   public ArrayList getTemplates() {
      return templates;
   }
   
   public TemplatePanel findTemplate( String name ) {
      return (TemplatePanel)templatesByName.get( name );
   }

   public void addTemplates( Object[] layouts ) throws Exception {
      // Only the list changes here; the name map behind findTemplate is not updated.
      templates.addAll( Arrays.asList( layouts ) );
      
      save();
   }

   public void removeTemplates( Object[] layouts ) throws Exception {
      templates.removeAll( Arrays.asList( layouts ) );
      
      save();      
   }
   
   public void removeTemplate( TemplatePanel tp ) throws Exception {
      templates.remove( tp );
      
      templatesByName.remove( tp.getFolder().getName() );
      
      save();
   }

   public synchronized void save() throws ParserConfigurationException, IOException {
      // nothing worth saving
   }
      
   public Document toXmlDocument() throws ParserConfigurationException {
      Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
      
      return doc;
   }
}
