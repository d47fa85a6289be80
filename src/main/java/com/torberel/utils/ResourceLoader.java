package com.torberel.utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.swing.ImageIcon;

import com.cytania.uio.io.IOutils;

public class ResourceLoader {

  static Class selfClass;
  
  private static ClassLoader classLoader = null;
  
  
  static {
    Class class1;
    if ((class1 = selfClass) == null)
      try {
        class1 = selfClass = Class.forName("com.torberel.utils.ResourceLoader");
      }
      catch (ClassNotFoundException classnotfoundexception) {
        throw new NoClassDefFoundError(classnotfoundexception.getMessage());
      }
    classLoader = class1.getClassLoader();
  }

  /*
     * Gets the bytes inside of an Image and returns an image icon object.
     */
  public static ImageIcon loadImageIcon(String name, String path) {

    StringBuffer buf = new StringBuffer(path);
    buf.append(name);
    byte[] resourceBytes = readResource(buf.toString());
    return resourceBytes != null ? new ImageIcon(resourceBytes) : null;
  } // --- end loadImageIcon();

  public static ImageIcon loadImageIcon(String name) {
    return loadImageIcon(name, "image/");
  } // --- end loadImageIcon(); 


  /**
     * Reads the specified resource and returns its contents as a byte array.
     *
     * @param name the resource name
     * @return byte[] the resource's contents
     */
  private static byte[] readResource(String name) {

    InputStream in = null;
    try {
      in = classLoader.getResourceAsStream(name);
      if (in == null)
        return null;
      ByteArrayOutputStream out = new ByteArrayOutputStream(4096);
      byte[] buffer = new byte[4096];
      int l;
      while ((l = in.read(buffer)) != -1)
        out.write(buffer, 0, l);
      out.flush();
      return out.toByteArray();
    }
    catch (IOException ioexception) {
      // empty catch statement
    }
    finally {
      IOutils.closeStream(in);
    }
    return null;
  }

  public static InputStream openResource(String s) {
    return classLoader.getResourceAsStream(s);
  }
  
} //--- end class;
