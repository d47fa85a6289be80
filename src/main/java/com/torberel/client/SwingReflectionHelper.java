/*
 * Looks up optional AWT, Swing, String and Exception methods once by reflection and wraps each in
 * a static call that does nothing, or returns a default, when the lookup failed. It also
 * configures Synthetica look-and-feel classes that it finds by name at run time. It reads image
 * sizes through ImageIO called by reflection, with an external TIFF reader and a full-decode
 * fallback. The static initializer fills most of the Method fields, so every wrapper tests for
 * null before invoking; the file chooser and maximized-bounds methods are instead looked up when
 * createSyntheticaLookAndFeel or the setters run.
 */
package com.torberel.client;

import com.torberel.utils.SwingUtils;
import com.torberel.utils.SystemPreferences;

import java.awt.Component;
import java.awt.Frame;
import java.awt.Window;
import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.imageio.ImageIO;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JRootPane;
import javax.swing.LookAndFeel;
import javax.swing.plaf.RootPaneUI;

/**
 * Calls Swing and AWT methods through reflection, so the code keeps working where they are missing,
 * and configures Synthetica Look and Feels when they are present.
 */

public class SwingReflectionHelper
{
   /**
    * Each Method field stays null when its lookup failed, and that null is what the wrappers below
    * test.
    */
   private static Method replaceAllMethod = null;    
   private static Method setFocusableMethod = null;
   private static Method setExtendedStateMethod = null;   
   private static Method isActiveMethod = null;
   private static Method isFocusedMethod = null;
   private static Method setUndecoratedMethod = null;
   private static Method setWindowDecorationStyleMethod = null;
   private static Method getStackTraceMethod = null;
   private static Method requestFocusMethod = null;
   private static Method setExtendedFileChooserMethod = null;
   private static Method setRememberFileChooserMethod = null;
   private static Method setMaximizedBoundsMethod = null;
   private static Field maximizedBothField = null;
   /**
    * Shared empty argument and parameter-type arrays for methods that take no arguments.
    */
   private static final Object[] noArgs = new Object[0];
   private static final Class[] noTypes = new Class[0];
   
   /**
    * Null when the platform Application class cannot be loaded; callers can test it to detect that
    * platform.
    */
   public static Class appleApplicationClass = null;            //Apple's application class, if present.
   private static Class syntheticaClass = null;                
   
   static
   {
      // Lookup failures are swallowed, leaving the field null.
      try                               //Apple Application class, which does not exist on non-Mac platforms.
      {  appleApplicationClass = Class.forName("apple.com.eawt.Application");  }    
      catch (Exception e){}
     
      try                               //Replace All Method
      {
         Class strClass = Class.forName("java.lang.String");
         // Also used by replaceAllText; failure sends that method to its literal-search fallback.
         replaceAllMethod = strClass.getMethod("replaceAll", new Class[]{strClass,strClass});
      } catch( Exception e) { replaceAllMethod = null;}
      
      
      try                               //Set Focusable Method
      {
         Class compObj = Class.forName("java.awt.Component");
         setFocusableMethod = compObj.getMethod("setFocusable", new Class[]{boolean.class});
      } catch( Exception e) { setFocusableMethod = null;}
      
      try                               //Request Focus Method
      {
         Class compObj = Class.forName("java.awt.Component");
         requestFocusMethod = compObj.getMethod("requestFocus", new Class[]{boolean.class});
      } catch( Exception e) { requestFocusMethod = null;}
      
      
      try                               //Undecorated Dialog Method
      {
         Class dialogObj = Class.forName("javax.swing.JDialog");
         setUndecoratedMethod = dialogObj.getMethod("setUndecorated", new Class[]{boolean.class});
      } catch( Exception e) { setUndecoratedMethod = null;}
      
      try                               //Window Dialog Decoration
      {
         Class rootPaneObj = Class.forName("javax.swing.JRootPane");
         setWindowDecorationStyleMethod = rootPaneObj.getMethod("setWindowDecorationStyle", new Class[]{int.class});
      } catch( Exception e) { setWindowDecorationStyleMethod = null;}      
      
      try                               //Frame Maximization
      {
         Class frameObj = Class.forName("javax.swing.JFrame");                   
         setExtendedStateMethod = frameObj.getMethod("setExtendedState", new Class[]{int.class});
         // The constant is read reflectively too, so maximizeFrame needs both lookups to succeed;
         // a failure clears both fields.
         maximizedBothField = frameObj.getField("MAXIMIZED_BOTH");
      } catch( Exception e) { setExtendedStateMethod = null; maximizedBothField = null;} 
      
      try                               //Window Focused Method
      {
         Class windowObj = Class.forName("java.awt.Window");                   
         // Both lookups share one try, so if either fails both methods are cleared.
         isActiveMethod = windowObj.getMethod("isActive", noTypes);
         isFocusedMethod = windowObj.getMethod("isFocused", noTypes);
      } catch( Exception e) { isActiveMethod = null; isFocusedMethod = null;} 
           
      
      try                               //Stack Trace
      {
         Class exceptionObj = Class.forName("java.lang.Exception");                   
         getStackTraceMethod = exceptionObj.getMethod("getStackTrace", noTypes);          
      } catch( Exception e) { getStackTraceMethod = null;}             
   }
   
   /**
    * Used to load the synthetica classes,
    */
   public static Object createSyntheticaLookAndFeel()
   {      
      // Stores the two file-chooser setters for later use by setExtendedFileChooser and returns a
      // new look-and-feel instance, or null if any step fails.
      try{ 
         syntheticaClass = Class.forName("de.javasoft.plaf.synthetica.SyntheticaBlackMoonLookAndFeel");
         setExtendedFileChooserMethod = (syntheticaClass).getMethod("setExtendedFileChooserEnabled", new Class[]{boolean.class});
         setRememberFileChooserMethod = (syntheticaClass).getMethod("setRememberFileChooserPreferences", new Class[]{boolean.class});         
         return (syntheticaClass).newInstance(); 
         }
         catch( Exception e){}
      return null;  
   }
   
   /**
    * Used with Synthetica Look and Feels, sets whether or not to use the extended file chooser 
    */    
   public static void setExtendedFileChooser( LookAndFeel laf, boolean enabled)
   {             
      // Does nothing until createSyntheticaLookAndFeel or setRememberFileChooserPrefs has found
      // the method.
      if( setExtendedFileChooserMethod == null) return;
      
      try
      {
         Object[] args = new Object[]{new Boolean(enabled)};
         setExtendedFileChooserMethod.invoke(laf, args);
      } catch( Exception e){}
   }
   
   /**
    * Used with Synthetica Look and Feels, sets whether or not to remember the directory of the file choosers
    */    
   public static void setRememberFileChooserPrefs( LookAndFeel laf, boolean enabled)
   {            
      // Looks up both setters again from the base look-and-feel class on every call, overwriting
      // the fields set by createSyntheticaLookAndFeel.
      try { 
            Class sa =  Class.forName("de.javasoft.plaf.synthetica.SyntheticaLookAndFeel");
            setExtendedFileChooserMethod = (sa).getMethod("setExtendedFileChooserEnabled", new Class[]{boolean.class});
            setRememberFileChooserMethod = (sa).getMethod("setRememberFileChooserPreferences", new Class[]{boolean.class});         
      }catch(Exception e) { e.printStackTrace();}
      
      if( setRememberFileChooserMethod == null) return;
      
      try
      {
         Object[] args = new Object[]{new Boolean(enabled)};         
         setRememberFileChooserMethod.invoke(laf, args);
      } catch( Exception e){ }
   }
   
   /**
    * Looks the method up on every call; a failed lookup prints the error and keeps any method
    * found earlier.
    */
   public static void setMaximizedBoundsOf( RootPaneUI rui, Frame f)
   {      
      try { 
            setMaximizedBoundsMethod =  Class.forName("de.javasoft.plaf.synthetica.SyntheticaRootPaneUI").getMethod("setMaximizedBounds", new Class[]{Class.forName("java.awt.Frame")});
            
      }catch(Exception e) { e.printStackTrace();}
      
      if( setMaximizedBoundsMethod == null) return;
      
      try
      {
         Object[] args = new Object[]{f};
         // Invoked on the given RootPaneUI; errors are ignored.
         setMaximizedBoundsMethod.invoke(rui, args);
      } catch( Exception e){ }
      
   }
   
   /**
    * Returns the stack trace of an Exception, if possible.
    */
   public Object getStackTraceOf( Exception e)
   {
      // Returns the reflected result, a StackTraceElement array, or null when the method is
      // missing or the call fails.
      if( getStackTraceMethod == null) return null;      
      
      try
      { return getStackTraceMethod.invoke( e, noArgs);          }
      catch( Exception ex) { return null;}
      
   }
   
   /**
    * Used to set a JDialog to Undecorated, if possible
    */
   public static boolean setUndecorated( JDialog j, boolean undecorated)
   {
      // Returns false if the method is missing or the call throws; otherwise true, even when
      // setting the decoration style then fails.
      if( setUndecoratedMethod == null) return false;
      
      try
      {
         boolean result = true;
         
         setUndecoratedMethod.invoke( j, new Object[]{new Boolean(undecorated)});
         
         // Outside macOS the root pane decoration is also cleared, so no look-and-feel title bar
         // is drawn.
         if(!SystemPreferences.isMacOs && setWindowDecorationStyleMethod != null)
         {         
           try
           {
               setWindowDecorationStyleMethod.invoke( j.getRootPane(), new Object[]{new Integer(JRootPane.NONE)});
           } catch( Exception e) { e.printStackTrace();}
         } 
         
         return result;
      }
      catch( Exception e) { System.err.println("COULD NOT SET DIALOG TO UNDECORATED " + e); return false;}
   }
   
   /**
    * Used to retrieve whether or not a Window is currently active.
    * If the method is not available, true is returned.
    */
   public static boolean isWindowActive( Window w)
   {
      // A missing method or a failed call yields true.
      if( isActiveMethod == null) return true;
      
      boolean result = true;
      
      try
      {
         Object res = isActiveMethod.invoke(w, noArgs);
         if( res instanceof Boolean) result = ((Boolean)res).booleanValue();
      } catch( Exception e){}
      
      return result;
   }
   
   /**
    * Used to retrieve whether or not a Window currently has the focus.
    * If the method is not available, true is returned.
    */
   public static boolean isWindowFocused( Window w)
   {
      // Same defaults as isWindowActive: a missing method or a failed call reports the window as
      // focused.
      if( isFocusedMethod == null) return true;
      
      boolean result = true;
      
      try
      {
         Object res = isFocusedMethod.invoke(w, noArgs);
         if( res instanceof Boolean) result = ((Boolean)res).booleanValue();
      } catch( Exception e){}
      
      return result;
   }
   
   /**
    * If possible, maximizes a JFrame.
    */    
   public static void maximizeFrame( JFrame j)
   {
      // On macOS the frame goes to SwingUtils.scaleAndCenter with 0.98 instead of the
      // extended-state call.
      if( SystemPreferences.isMacOs) 
         { SwingUtils.scaleAndCenter(j, 0.98);  return; }
      if( setExtendedStateMethod == null) return;

      
      try
      {
         // The constant is read through the frame instance, which works because the field is
         // static.
         setExtendedStateMethod.invoke( j, new Object[]{maximizedBothField.get( j)});         
      } catch( Exception e){}
   }
   
   public static void setFocusable( Component c, boolean focusable)
   {
      if( setFocusableMethod == null) return;

      try
      {
         setFocusableMethod.invoke( c, new Object[]{new Boolean(focusable)});
      } catch( Exception e){}
   }
   
   /**
    * The boolean is passed to Component.requestFocus(boolean), which takes it as the
    * temporary-focus flag.
    */
   public static void requestFocus( Component c, boolean temporary)
   {
      if( requestFocusMethod == null) return;

      try
      {
         requestFocusMethod.invoke( c, new Object[]{new Boolean(temporary)});
      } catch( Exception e){e.printStackTrace();}
   }
   
   /**
    * A version of the String.replaceAll method which also works where that method is not available.
    */
   public static String replaceAllText( String s, String regex, String replacement)
   {
      // Any null argument returns null.
      if(s== null || regex == null || replacement == null)
         return null;
      
      // A single backslash is not a valid regular expression, so that case is replaced literally.
      // For "a\b\c" with "/", the first match gives "a/b\c" and the search resumes after the
      // replacement, giving "a/b/c".
      if( regex.equals("\\"))
      {
         int index = s.indexOf("\\");
         while( index != -1)
         {
            s = s.substring(0,index)+replacement+s.substring(index+1);
            index = s.indexOf("\\", index+replacement.length());
         }
         return s;
      }
      
      if( replaceAllMethod != null)
      {         
         try
         {
            // Through String.replaceAll the pattern is a regular expression, and the replacement
            // treats backslashes and dollar signs specially.
            return (String)replaceAllMethod.invoke( s, new Object[]{regex, replacement});
         }catch( Exception e) 
            {e.printStackTrace();}
      }      
      
      // Literal fallback: each occurrence of the pattern text is replaced, and the search restarts
      // after the inserted text so the replacement is never matched again.
      StringBuffer sb = new StringBuffer( s);
      String result = s;
      int length = regex.length();
      int index = result.indexOf( regex);
      while( index >= 0)
      {
         sb.replace( index, index+length, replacement);
         result = sb.toString();         
         index = result.indexOf( regex, index+replacement.length());               
      }         
      
      return result;
   }

   /**
    * Returns the pixel size of the first image in the file, or null when every method of reading
    * it fails.
    */
   public static java.awt.Dimension getImageDimensions(File file)
   {
      try
      {
         ImageIO.getReaderFormatNames();       //Force the class to be loaded
         Class imageIOObj = Class.forName("javax.imageio.ImageIO"); 
         Class readerObj = Class.forName("javax.imageio.ImageReader");

         String fileName = file.getName();         
         // With no dot, lastIndexOf gives -1 and the whole name is taken as the extension.
         int extLength = fileName.lastIndexOf(".");
         String ext = fileName.substring( extLength+1);

         // Only the exact extension "TIF" in any case takes this branch; other extensions use
         // ImageIO.
         if( ext.equalsIgnoreCase("TIF"))
         {
            //External Library
            ext = "tiff";
            // Reads the size of image 0 from the external TIFF reader without decoding the pixels.
            com.cytania.reader.tiff.TiffReader tif = new com.cytania.reader.tiff.TiffReader( file);
            int height = tif.getHeight( 0);
            int width = tif.getWidth( 0);   

            return new java.awt.Dimension( width, height);
         }
         else
         {
            //Get file
            Object iInputStream =  (imageIOObj.getMethod("createImageInputStream", new Class[]{Class.forName("java.lang.Object")})).invoke( null, new Object[]{file});

            Object reader = null;
            try
            {
               //Get an ImageReader
               java.util.Iterator readers = ((java.util.Iterator)(imageIOObj.getMethod("getImageReaders", new Class[]{Class.forName("java.lang.Object")})).invoke(null, new Object[]{iInputStream}));
               // Takes the first reader; if none exists, next() throws and control reaches the
               // catch and then the full-decode fallback.
               reader = readers.next();

               //Set input
               readerObj.getMethod("setInput", new Class[]{Class.forName("java.lang.Object"), boolean.class}).invoke( reader, new Object[]{iInputStream, Boolean.TRUE});

               //Get height and width of raster
               Method getWidth = readerObj.getMethod("getWidth", new Class[]{int.class});
               // Only the header is needed for the size, which avoids decoding the raster.
               Method getHeight = readerObj.getMethod("getHeight", new Class[]{int.class});

               //Read the size of the first image
               Object width = getWidth.invoke(reader, new Object[]{new Integer(0)} );
               // The stream is closed and the reader disposed on every path.
               Object height = getHeight.invoke(reader, new Object[]{new Integer(0)} );

               return new java.awt.Dimension( ((Integer)width).intValue(), ((Integer)height).intValue());            
            }
            finally
            {
               // The local class references are reloaded here so they point to the types that
               // declare dispose and close.
               if( reader != null)
               {
                  readerObj = Class.forName("javax.imageio.ImageReader");
                  readerObj.getMethod("dispose").invoke(reader);
               }

               if( iInputStream != null)
               {
                  imageIOObj = Class.forName("javax.imageio.stream.ImageInputStream");
                  imageIOObj.getMethod("close").invoke(iInputStream);
               }
            }
         }
      }
      catch( Exception e){ System.err.println( " THERE WAS AN EXCEPTION WHEN GETTING THE IMAGE DIEMSIONS " + e); e.printStackTrace();}  

      //Fall back to reading the whole image
      try{     
         // Reaches here after any exception above and decodes the whole image to measure it; an
         // IOException gives null.
         BufferedImage image = com.torberel.utils.ImageUtils.readImage( file);
         return new java.awt.Dimension( image.getWidth(), image.getHeight());
      } catch( java.io.IOException e) {e.printStackTrace(); }

      return null;
   }
   
}
