/*
 * Stand-in for Java Advanced Imaging, which no registry serves. Only the members this program
 * calls: the "fileload" operation reads the file through javax.imageio, and the tile cache is
 * empty since nothing is tiled here.
 */
package javax.media.jai;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import javax.imageio.ImageIO;

public class JAI {
    private static final JAI DEFAULT = new JAI();

    public static JAI getDefaultInstance() {
        return DEFAULT;
    }

    public TileCache getTileCache() {
        return new TileCache();
    }

    public static RenderedOp create(String operation, Object parameter) {
        if (!"fileload".equals(operation))
            throw new IllegalArgumentException("Unsupported operation: " + operation);
        return new RenderedOp(new File(String.valueOf(parameter)));
    }

    public static class TileCache {
        public void flush() {
        }
    }

    public static class RenderedOp {
        private final File file;

        RenderedOp(File file) {
            this.file = file;
        }

        public BufferedImage getAsBufferedImage() {
            try {
                BufferedImage image = ImageIO.read(file);
                if (image == null)
                    throw new IllegalArgumentException("Unreadable image: " + file);
                return image;
            } catch (IOException e) {
                throw new IllegalArgumentException("Unreadable image: " + file, e);
            }
        }
    }
}
