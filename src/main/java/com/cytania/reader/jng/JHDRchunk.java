/*
 * Header chunk that decodes its first 16 data bytes into image and alpha settings at construction
 * and exposes each one through a getter. Both constructors end in parseHeader. The reader form
 * calls fillData first, since parseHeader reads the data array.
 */
package com.cytania.reader.jng;

import com.cytania.reader.png.AbstractChunk;
import com.cytania.uio.RandomAccessRO;

import java.io.IOException;

/**
 * JHDR-Chunk
 */
public class JHDRchunk extends AbstractChunk {
    public static final String NAME = "";

    int width;
    int height;
    int colorType;
    int colorDepth;
    int compression;
    int interlace;
    int alphaDepth;
    int alphaCompression;
    int alphaFilter;
    int alphaInterlace;

    /**
     * Here the data array must already hold at least 16 bytes for parseHeader to read.
     */
    public JHDRchunk(int length, byte[] data, long offset) {
        super(length, data, offset);
        parseHeader();
    }

    public JHDRchunk(int length, RandomAccessRO ira, long offset,
                     int crc_status) throws IOException {
        super(length, ira, offset, crc_status);
        fillData();
        parseHeader();
    }

    private void parseHeader() {
        // Width and height are four-byte big-endian values, so 00 00 01 00 gives 256; a leading
        // byte of 0x80 or more yields a negative int.
        width = ((data[0] & 0xff) << 24) + ((data[1] & 0xff) << 16)
                + ((data[2] & 0xff) << 8) + (data[3] & 0xff);
        height = ((data[4] & 0xff) << 24) + ((data[5] & 0xff) << 16)
                + ((data[6] & 0xff) << 8) + (data[7] & 0xff);
        // Each remaining field is a single unsigned byte, from 0 to 255.
        colorType = data[8] & 0xff;
        colorDepth = data[9] & 0xff;
        compression = data[10] & 0xff;
        interlace = data[11] & 0xff;
        alphaDepth = data[12] & 0xff;
        alphaCompression = data[13] & 0xff;
        alphaFilter = data[14] & 0xff;
        alphaInterlace = data[15] & 0xff;
    }

    public int getInterlace() {
        return interlace;
    }

    public int getAlphaCompression() {
        return alphaCompression;
    }

    public int getAlphaDepth() {
        return alphaDepth;
    }

    public int getAlphaFilter() {
        return alphaFilter;
    }

    public int getAlphaInterlace() {
        return alphaInterlace;
    }

    public int getColorDepth() {
        return colorDepth;
    }

    public int getColorType() {
        return colorType;
    }

    public int getCompression() {
        return compression;
    }

    public int getHeight() {
        return height;
    }

    public int getWidth() {
        return width;
    }
}
