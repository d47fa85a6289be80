package com.torberel.core;

import com.torberel.utils.SystemPreferences;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * <p>Title: ProjectCatalog</p>
 * <p>Description: This class maintains a list of all the
 * projects found in the Projects Directory that can be loaded.
 * Projects are identified by their project id and not project name.
 *
 */

public class ProjectCatalog {

  Map projects;
  File projectsDir;
  File cacheDir;

  public ProjectCatalog() {
    initialize();
  }

  private final void initialize() {
    this.cacheDir = SystemPreferences.getProjectsDir();
    this.projectsDir = SystemPreferences.getProjectNameFilesDir();
    this.projects = new HashMap();
    loadProjects();
  }

  private boolean loadProjects() {
    // listFiles returns null if the directory is missing or unreadable, and the loop then throws
    // NullPointerException.
    File[] files = projectsDir.listFiles();
    for (int i = 0; i < files.length; i++) {
      // A name is loaded only if the cache directory has a directory of that name containing
      // project.xml.
      File projDir = new File(cacheDir, files[i].getName());
      File projXml = new File(projDir, "project.xml");
      if (projDir.exists() && projXml.exists()) {
        com.torberel.core.system.ProjectBase openProject = loadProject(projDir, projXml);
        if( openProject != null){
            // getProject looks entries up by the project id. A repeated key replaces the
            // earlier project.
            this.projects.put(openProject.getProjectId(), openProject);
        }
      }
    }
    // initialize ignores this result, so an empty catalog is allowed.
    if( projects.size() > 0 ) {return true;}else{return false;}
  }

  private com.torberel.core.system.ProjectBase loadProject(File projectDir, File projectXml){


      com.torberel.studio.system.OrderImageFiles xmlWriter = new com.torberel.studio.system.OrderImageFiles(projectDir, projectXml);
      if( xmlWriter != null ){
        // A project whose XML fails to load is left out of the catalog.
        if( !xmlWriter.loadProject(projectXml) ){
            xmlWriter = null;
        }
      }
      return xmlWriter;
  }

  public com.torberel.studio.system.OrderImageFiles getProject(String pid){
       com.torberel.studio.system.OrderImageFiles openProject = null;
    if( projects.containsKey(pid)){
       // Every stored value comes from loadProject, which only creates OrderImageFiles, so the
       // cast holds.
       openProject = (com.torberel.studio.system.OrderImageFiles)projects.get(pid);
    }else{
        return null;
    }
    return openProject;
  }

}
