package com.torberel.client.album.flush;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.awt.image.RescaleOp;
import java.awt.image.WritableRaster;

/**
 * A class that generates an grayscale image from the source image's alpha
 * channel. Opaque alpha values = black, transparent alphas = white.
 */
public class AlphaMaskExtractor {
    private BufferedImage source = null;

    public AlphaMaskExtractor(BufferedImage source, Color maskColor) {
        this.source = source;
    }

    /**
     * Take the image's alpha raster and copy it to a new image.
     *
     * @return a grey-scale modified version of the image, or null if the source
     * image lacks alpha values
     */
    public BufferedImage extract() {
        WritableRaster raster = source.getAlphaRaster();

        // Images with no alpha channel yield null.
        if (raster == null) {
            return null;
        }

        BufferedImage newImage = new BufferedImage(source.getWidth(), source.getHeight(), BufferedImage.TYPE_BYTE_GRAY);

        // Copies the alpha samples into a one-band gray image of the same size.
        newImage.setData(raster);

        // Invert so opaque areas become black
        RescaleOp rop = new RescaleOp(-1f, 255f, null);

        return rop.filter(newImage, null);
    }
}
