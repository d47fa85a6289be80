/*
 * Stand-in for the JAI codec package: an encoder writes one image to its stream.
 */
package com.sun.media.jai.codec;

import java.awt.image.RenderedImage;
import java.io.IOException;

public interface ImageEncoder {
    void encode(RenderedImage image) throws IOException;
}
