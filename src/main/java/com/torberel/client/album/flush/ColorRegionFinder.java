/*
 * Finds rectangles of one exact RGB color in an image, ignoring alpha. findRegions copies all
 * pixels into a row-major array and passes each one, top row first, to scanPixel, which needs that
 * array. A matching pixel outside every recorded rectangle is measured right along its row and
 * down its column. The rectangle is kept only if both extents pass the size test. A log file,
 * opened lazily, records each pixel and is closed when the scan ends.
 */
package com.torberel.client.album.flush;

import java.awt.Color;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Iterator;

public class ColorRegionFinder {
    private BufferedImage image = null;
    private int targetRed = -1;
    private int targetBlue = -1;
    private int targetGreen = -1;
    private int imageHeight = -1;
    private int imageWidth = -1;
    private int[] pixels = null;
    /**
     * Holds the kept Rectangle objects; it is never cleared and is returned as is by findRegions.
     */
    private ArrayList regions = new ArrayList();

    public ColorRegionFinder(BufferedImage image2, Color target) {
        this.targetRed = target.getRed();
        this.targetBlue = target.getBlue();
        this.targetGreen = target.getGreen();
        this.imageHeight = image2.getHeight();
        this.imageWidth = image2.getWidth();
        this.image = image2;
    }

    public void scanPixel(int x, int y, int pixel) {
        int r,g,b;
        int[] colors = split_argb(pixel);
        r = colors[0];
        g = colors[1];
        b = colors[2];

        writeLog(new StringBuffer(" x ").append(x).append(" y ").append(y).append(" pixel ").append(pixel).append(" r ").append(r).append(" g ").append(g).append(" b ").append(b).toString());
        if (r == this.targetRed && g == this.targetGreen && b == this.targetBlue) {
            // Skips pixels inside a recorded rectangle, so a block found at its top-left corner is
            // not reported again from its other pixels.
            Iterator iterator = this.regions.iterator();
            while (iterator.hasNext()) {
                Shape r2 = (Shape) iterator.next();
                if (r2.contains((double) x, (double) y)) {
                    return;
                }
            }
            // endx becomes the last matching column: with x 10, columns 11 to 40 matching and 41
            // not, endx is 40.
            int ctx = x + 1;
            int endx = -1;
            int endy = -1;
            while (ctx < this.imageWidth && endx == -1) {
                int pix = this.pixels[(this.imageWidth * y) + ctx];
                int r3,g3,b3;
                int [] colors3;
                colors3 = split_argb(pix);
                r3 = colors3[0];
                g3 = colors3[1];
                b3 = colors3[2];

                writeLog(new StringBuffer(" FINDING END X ct ").append(ctx).append(" r ").append(r3).append(" g ").append(g3).append(" b ").append(b3).toString());
                if (r3 != this.targetRed || g3 != this.targetGreen || b3 != this.targetBlue) {
                    endx = ctx - 1;
                }
                ctx++;
            }
            // A run to the right edge yields imageWidth, one past the last column, rather than an
            // inclusive end.
            if (endx == -1) {
                endx = this.imageWidth;
            }
            writeLog(new StringBuffer(" end x ").append(endx).toString());
            // The downward run checks only column x.
            int cty = y + 1;
            while (cty < this.imageHeight && endy == -1) {
                int pix2 = this.pixels[(this.imageWidth * cty) + x];
                int r4, b4, g4;
                int [] colors4;
                colors4 = split_argb(pix2);
                r4 = colors4[0];
                g4 = colors4[1];
                b4 = colors4[2];
                if (r4 != this.targetRed || g4 != this.targetGreen || b4 != this.targetBlue) {
                    endy = cty - 1;
                }
                cty++;
            }
            if (endy == -1) {
                endy = this.imageHeight;
            }
            writeLog(new StringBuffer(" end y ").append(endy).toString());
            // endx - x and endy - y must both exceed 50; e.g. x 10 with endx 61 is kept, endx 60
            // is dropped.
            if (endx - x > 50 && endy - y > 50) {
                // Inclusive ends get +1 and edge values do not: x 10 and endx 70 give width 61,
                // while x 10 reaching the edge of a 100-wide image gives width 90, covering
                // columns 10 to 99.
                Rectangle r5 = new Rectangle(x, y, endx < this.imageWidth ? endx - x + 1 : endx - x, endy < this.imageHeight ? endy - y + 1 : endy - y);
                this.regions.add(r5);
                writeLog(new StringBuffer(" adding r ").append(r5).toString());
            }
        }
    }

    /**
     * The mask drops the sign bits that >> copies in, so an alpha of 255 comes out as 255, not -1.
     */
    private int [] split_argb ( int argb ) {
        int split[] = new int [4] ;
        //Return r,g,b,a
        split[0] = argb >> 16 & 0xff ;
        split[1] = argb >> 8 & 0xff;
        split[2] = argb & 0xff ;
        split[3] = argb >> 24 & 0xff ;
        return split ;
    }


    public ArrayList findRegions() {
        // getRGB fills the array row by row, so pixel (c, r) is at r * imageWidth + c, the same
        // index scanPixel uses.
        this.pixels = new int[(this.imageHeight * this.imageWidth)];
        this.pixels = this.image.getRGB(0, 0, this.imageWidth, this.imageHeight, this.pixels, 0, this.imageWidth);
        for (int r = 0; r < this.imageHeight; r++) {
            for (int c = 0; c < this.imageWidth; c++) {

                int i = (r * this.imageWidth) + c;
                scanPixel(c, r, this.pixels[i]);
            }
        }
        writeLog(new StringBuffer(" total num pixels ").append(this.pixels.length).toString());
        // FileWriter truncates on open, so a writeLog after this close would start the log over.
        if (osw != null) {
            try {
                osw.close();
            } catch (IOException e3) {
                System.out.println(" err "+e3);
            }
            osw = null;
        }
        return this.regions;
    }


    /**
     * If this path cannot be opened, writeLog prints the error and drops the entry, then tries
     * again on each later call.
     */
    File logFile= new File("c:\\output.txt");
    OutputStreamWriter osw=null;

    private void writeLog(String s) {
        // The writer is opened on first use; each entry ends in CRLF.
        if (osw==null){
            try {
                osw=new FileWriter(logFile);
            } catch (IOException e) {
                System.out.println(" err "+e);
                return;
            }
        }
        try {
            osw.write(s+"\r\n");
            osw.flush();
        } catch (IOException e2) {
            System.out.println(" err "+e2);
        }
    }
}
