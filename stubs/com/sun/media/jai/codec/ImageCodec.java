/*
 * Stand-in for the JAI codec package, which no registry serves: creates encoders that write
 * through javax.imageio (Java 17 writes both TIFF and JPEG).
 */
package com.sun.media.jai.codec;

import java.awt.image.BufferedImage;
import java.awt.image.RenderedImage;
import java.io.IOException;
import java.io.OutputStream;
import javax.imageio.ImageIO;

public class ImageCodec {

    public static ImageEncoder createImageEncoder(String name, OutputStream out, TIFFEncodeParam param) {
        return image -> {
            RenderedImage toWrite = image;
            if ("JPEG".equalsIgnoreCase(name) && image.getColorModel().hasAlpha()) {
                BufferedImage rgb = new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_INT_RGB);
                rgb.createGraphics().drawRenderedImage(image, null);
                toWrite = rgb;
            }
            if (!ImageIO.write(toWrite, name, out))
                throw new IOException("No " + name + " writer");
        };
    }
}
