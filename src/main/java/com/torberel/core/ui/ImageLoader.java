package com.torberel.core.ui;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.swing.ImageIcon;

import com.cytania.uio.io.IOutils;

/**
 * <code>ImageLoader</code> creates icons from images stored as
 * class-path resources.
 */
class ImageLoader {
    private static ClassLoader classLoader = null;
    static {
        classLoader = ImageLoader.class.getClassLoader();
    }

  /**
   * <code>loadIcon</code> creates an icon from an image file
   * stored in the application resource.  It looks for
   * the specified file under the given prefix.
   *
   * @param imageFile identifies the name of the image file
   * stored in the resource.
   * @param prefix is the common prefix for the image resource.
   * @return Returns an icon created from the image stored
   * in the resource, or <code>null</code> if it cannot be read.
   */
    public static ImageIcon loadIcon(String imageFile, String prefix) {
        // prefix must not be null. For example, "image/" plus "logo.png" gives "image/logo.png".
        StringBuffer buffer = new StringBuffer(prefix);
        buffer.append(imageFile);
        byte[] data = readResource(buffer.toString());
        // A missing or unreadable resource gives null rather than an icon.
        return (data != null ? new ImageIcon(data) : null);
    }

  /**
   * <code>loadDefaultIcon</code> creates an icon from an image file
   * stored in the application resource.  It looks for
   * the specified file in the predefined image folder.
   *
   * @param imageFile identifies the name of the image file
   * stored in the resource.
   * @return Returns an icon created from the image stored
   * in the resource, or <code>null</code> if it cannot be read.
   */
    public static ImageIcon loadDefaultIcon(String imageFile) {
        return loadIcon(imageFile, "image/"); //$NON-NLS-1$
    }

    private static byte[] readResource(String file) {
        try {
            InputStream is = classLoader.getResourceAsStream(file);
            if (is == null)
            return null;
            try {

            // Reads in 4096-byte chunks until read returns -1; a 10000-byte image takes reads of
            // 4096, 4096 and 1808 bytes.
            ByteArrayOutputStream baos = new ByteArrayOutputStream(4096);
            byte[] buffer = new byte[4096];
            int bytesRead = -1;
            while ((bytesRead = is.read(buffer)) != -1) {
                baos.write(buffer, 0, bytesRead);
            }
            baos.flush();
            return baos.toByteArray();
            } finally {
                IOutils.closeStream(is);
            }
        } catch (IOException iox) {
            return null;
        }
    }
}
