/*
 * Stand-in for the old com.sun.image.codec.jpeg API: decodes through javax.imageio's JPEG reader
 * alone, so any other format throws as the real codec does.
 */
package com.sun.image.codec.jpeg;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

public class JPEGImageDecoder {
    private final InputStream in;

    JPEGImageDecoder(InputStream in) {
        this.in = in;
    }

    public BufferedImage decodeAsBufferedImage() throws IOException, ImageFormatException {
        ImageReader reader = ImageIO.getImageReadersByFormatName("jpeg").next();
        ImageInputStream iis = ImageIO.createImageInputStream(in);
        try {
            reader.setInput(iis, true, true);
            return reader.read(0);
        } catch (IOException e) {
            throw new ImageFormatException("Not a JPEG file: " + e.getMessage());
        } finally {
            reader.dispose();
            iis.close();
        }
    }
}
